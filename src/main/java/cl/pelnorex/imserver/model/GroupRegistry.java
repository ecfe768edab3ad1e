package cl.pelnorex.imserver.model;

import cl.pelnorex.imserver.ServerApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class keeps track of contact groups. Its main function is to
 * allow fast access through the unique group ID or the group title.
 */
public final class GroupRegistry implements Iterable<ContactGroup> {

    private final Map<String, ContactGroup> byName;
    private final Map<String, ContactGroup> byId;
    private final ServerApp app;

    public GroupRegistry(ServerApp aServer) {
        app = aServer;
        byId = new HashMap<String, ContactGroup>();
        byName = new HashMap<String, ContactGroup>();
    }

    /**
     * @param anId Internal object identifier.
     * @return Contact group defined by {@code anId} or null.
     */
    public final ContactGroup getById(String anId) {
        return byId.get(anId);
    }

    /**
     * @param aTitle Group title.
     * @return Contact group defined by {@code aTitle} or null.
     */
    public final ContactGroup getByName(String aTitle) {
        return byName.get(aTitle);
    }

    /**
     * Replaces a contact group on the registry with a new one. This is
     * used to replace existing groups, or add new ones if there is no older
     * entry with the same name. The older entry is found by title and
     * removed by its ID.
     * 
     * @param newGroup A new contact group instance to replace an existing one.
     * @return Previous contact group or null if there was no one.
     */
    public final ContactGroup replaceGroup(final ContactGroup newGroup) {
        String title = newGroup.getTitle();
        ContactGroup oldGroup = byName.remove(title);
        if (oldGroup != null) {
            byId.remove(oldGroup.getId());
        }
        byId.put(newGroup.getId(), newGroup);
        byName.put(title, newGroup);
        return oldGroup;
    }

    /**
     * @param aTitle Title of a contact group.
     * @return An existing or newly created contact group.
     */
    public final ContactGroup getOrCreateGroup(String aTitle) {
        ContactGroup group = getByName(aTitle);
        if (group == null) {
            group = new ContactGroup(app);
            group.setTitle(aTitle);
            byId.put(group.getId(), group);
            byName.put(aTitle, group);
        }
        return group;
    }

    /**
     * @param anId Internal group ID.
     * @return Group removed from registry or null.
     */
    public final ContactGroup removeById(String anId) {
        ContactGroup group = byId.remove(anId);
        if (group != null) {
            byName.remove(group.getTitle());
        }
        return group;
    }

    /**
     * @return A non-reactive copy of the list of all groups.
     */
    public final List<ContactGroup> getAllGroups() {
        return new ArrayList<ContactGroup>(byId.values());
    }

    /**
     * @return An iterator over all contact groups within internal registry.
     */
    @Override
    public final Iterator<ContactGroup> iterator() {
        return new GroupIterator();
    }

    /**
     * Iterator over the groups that, when used to remove an entry, also
     * removes it from the title map of the registry.
     */
    private final class GroupIterator implements Iterator<ContactGroup> {

        private final Iterator<ContactGroup> iterator;
        private ContactGroup current;

        GroupIterator() {
            iterator = byId.values().iterator();
        }

        @Override
        public final boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public final void remove() {
            iterator.remove();
            byName.remove(current.getTitle());
        }

        @Override
        public final ContactGroup next() {
            return (current = iterator.next());
        }
    }
}
