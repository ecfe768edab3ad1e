package cl.pelnorex.imserver.model;

import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a contact grouping with a title. The members
 * of the group are stored as a set of user names.
 */
public final class ContactGroup implements Iterable<String> {

    private final Set<String> contacts;
    private final String id;
    private String title;

    public ContactGroup(ServerApp aServer) {
        id = aServer.genUniqueID('G');
        contacts = new HashSet<String>();
    }

    /**
     * @return Internal identifier for this contact group.
     */
    public final String getId() {
        return id;
    }

    /**
     * @return Title for this group.
     */
    public final String getTitle() {
        return title;
    }
    /**
     * @param aTitle Title for this group.
     */
    public final void setTitle(String aTitle) {
        title = aTitle;
    }

    /**
     * @param aUserName User name to search within this group.
     */
    public final boolean containsContact(String aUserName) {
        return contacts.contains(aUserName);
    }

    /**
     * @param aUserName User name to add to the contact list.
     */
    public final void addContact(String aUserName) {
        contacts.add(aUserName);
    }

    /**
     * @param aUserName User name to remove from the contact list.
     */
    public final void removeContact(String aUserName) {
        contacts.remove(aUserName);
    }

    /**
     * @return List of user names currently in the group.
     */
    public final List<String> getContacts() {
        return new ArrayList<String>(contacts);
    }

    @Override
    public final Iterator<String> iterator() {
        return contacts.iterator();
    }

    /**
     * Creates a XML element representing this group.
     * 
     * @param aDocument A DOM document reference.
     * @return A XML element containing group information.
     */
    public final Node toXml(final Document aDocument) {
        Element element = aDocument.createElement("Group");
        Utils.appendTextElement(element, "Title", title);

        List<String> list = new ArrayList<String>(contacts);
        Collections.sort(list);
        for (String contact : list) {
            Utils.appendTextElement(element, "Contact", contact);
        }
        return element;
    }

    /**
     * Creates a new {@link ContactGroup} instance from a stored XML
     * element. See the method {@link #toXml} to obtain the 
     * XML structure for the element.
     * 
     * @param aServer A reference to server instance.
     * @param aNode Node containing the XML structure.
     * @return New {@link ContactGroup} instance.
     */
    public static ContactGroup fromXml(final ServerApp aServer,
            final Node aNode) {

        ContactGroup group = new ContactGroup(aServer);
        for (Node node = aNode.getFirstChild();
                node != null;
                node = node.getNextSibling()) {

            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = node.getNodeName();
            if ("Title".equals(name)) {
                group.title = node.getTextContent();
            } else if ("Contact".equals(name)) {
                group.addContact(node.getTextContent());
            } else {
                aServer.warning("Unknown group element: <" + name + ">");
            }
        }
        return group;
    }
}
