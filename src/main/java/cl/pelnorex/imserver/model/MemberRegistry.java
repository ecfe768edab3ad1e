package cl.pelnorex.imserver.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class represents the list of current users in a specific chat
 * session, mapped by user name to {@link SessionMember}.
 */
public final class MemberRegistry implements Iterable<SessionMember> {

    private final Map<String, SessionMember> byName = new HashMap<String, SessionMember>();

    /**
     * @return Number of session members.
     */
    public final int size() {
        return byName.size();
    }

    /**
     * @param aUserName Name of a possible user in a session.
     * @return Whether the user exists in the session.
     */
    public final boolean contains(final String aUserName) {
        return byName.containsKey(aUserName);
    }

    /**
     * @param aUserName Name of a possible user in a session.
     * @return {@link SessionMember} found or null if not a member.
     */
    public final SessionMember getMember(final String aUserName) {
        return byName.get(aUserName);
    }

    /**
     * This method adds an {@link SessionMember} object to this registry if such 
     * an instance does not exist. Then it returns the member entry at the end.
     * 
     * @param aUser A {@link User} object.
     * @return Existing or newly created {@link SessionMember} instance.
     */
    public final SessionMember getOrAddMember(final User aUser) {
        String name = aUser.getUserName();
        SessionMember member = byName.get(name);

        if (member == null) {
            member = new SessionMember(aUser);
            byName.put(name, member);
        }
        return member;
    }

    /**
     * @param aUserName Name of a current session member.
     * @return Member removed from session or null if not found.
     */
    public final SessionMember removeMember(final String aUserName) {
        return byName.remove(aUserName);
    }

    @Override
    public final Iterator<SessionMember> iterator() {
        return byName.values().iterator();
    }

    /**
     * @return A comma-separated list of all member user names.
     */
    public final String getMemberNames() {
        StringBuilder result = new StringBuilder(100);
        for (SessionMember member : this) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(member.getUser().getUserName());
        }
        return result.toString();
    }
}
