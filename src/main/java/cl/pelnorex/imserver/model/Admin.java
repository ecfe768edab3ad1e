/*
 * Records one administration client: the constructor takes a unique ID prefixed 'A' from the
 * server, a start timestamp and a multicast name built from that ID, and none of these change
 * afterwards. Notifiers address the client by its multicast name, while the activity flag and the
 * lists are set later through plain setters.
 */
package cl.pelnorex.imserver.model;

import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.Utils;

import java.util.List;

/**
 * This class is used to keep track of administration clients within 
 * a specific server. Each admin has a unique ID and a multicast name
 * derived from it.
 */
public final class Admin {

    private final String startDate;
    private final String mcastName;
    private final String id;

    /**
     * These lists stay null until their setters run, and each setter keeps the list reference it
     * is given.
     */
    private List<FileTransfer> files;
    private List<ClientService> services;
    private List<ChatSession> sessions;
    /**
     * Starts false, so ChatSession and ClientService skip this admin when notifying until
     * setActive(true) is called.
     */
    private boolean active;

    public Admin(final ServerApp aServer) {
        id = aServer.genUniqueID('A');
        startDate = Utils.currentTimestamp();
        mcastName = aServer.getFullMcastName(id);
    }

    /*
     * Getter/setter methods
     */
    public final String getId() {
        return id;
    }

    public final String getMcastName() {
        return mcastName;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean anActive) {
        active = anActive;
    }

    public final List<ClientService> getServices() {
        return services;
    }

    public final void setServices(List<ClientService> someServices) {
        services = someServices;
    }

    public final List<ChatSession> getSessions() {
        return sessions;
    }

    public final void setSessions(List<ChatSession> someSessions) {
        sessions = someSessions;
    }

    public final List<FileTransfer> getFiles() {
        return files;
    }

    public final void setFiles(List<FileTransfer> someTransfers) {
        files = someTransfers;
    }
}
