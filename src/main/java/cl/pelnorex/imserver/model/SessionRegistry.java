package cl.pelnorex.imserver.model;

import cl.pelnorex.imserver.ServerApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents the list of current chat sessions hosted 
 * by the server, mapped by session ID.
 */
public final class SessionRegistry implements Iterable<ChatSession> {

    private final Map<String, ChatSession> byId;
    private final ServerApp app;

    public SessionRegistry(final ServerApp aServer) {
        app = aServer;
        byId = new HashMap<String, ChatSession>();
    }

    /**
     * @param anId Identifier of a possible session in this server.
     * @return {@link ChatSession} found or null if it does not exist.
     */
    public final ChatSession getById(final String anId) {
        return byId.get(anId);
    }

    /**
     * Creates a new {@link ChatSession} instance and stores it in the server.
     * 
     * @return Newly created {@link ChatSession} instance.
     */
    public final ChatSession createSession() {
        ChatSession session = new ChatSession(app);
        byId.put(session.getId(), session);
        return session;
    }

    /**
     * @param anId Identifier of a registered chat session.
     * @return Instance removed from registry or null if not found.
     */
    public final ChatSession removeSession(final String anId) {
        return byId.remove(anId);
    }

    /**
     * @return A non-reactive copy of the list of all sessions.
     */
    public final List<ChatSession> getAllSessions() {
        return new ArrayList<ChatSession>(byId.values());
    }

    @Override
    public final Iterator<ChatSession> iterator() {
        return byId.values().iterator();
    }
}
