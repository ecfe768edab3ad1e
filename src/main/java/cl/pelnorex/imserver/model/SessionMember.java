package cl.pelnorex.imserver.model;

import java.util.List;

/**
 * Instances of this class represent a user in a chat session. A member
 * object keeps track of the user it represents and the results of the
 * last user search executed by the member.
 */
public final class SessionMember {

    private final User user;
    private List<User> searchResults;

    public SessionMember(User aUser) {
        user = aUser;
    }

    /**
     * @return Returns the user represented by the session member.
     */
    public final User getUser() {
        return user;
    }

    /**
     * @return Returns the last user search results.
     */
    public final List<User> getSearchResults() {
        return searchResults;
    }

    /**
     * @param someResults Sets the last user search results.
     */
    public final void setSearchResults(List<User> someResults) {
        searchResults = someResults;
    }
}
