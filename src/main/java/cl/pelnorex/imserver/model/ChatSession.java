package cl.pelnorex.imserver.model;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.Utils;

/**
 * This class represents a chat session in the server. Each session
 * is assigned a unique ID within the server, has its own multicast
 * name, a set of members and a set of file transfers.
 */
public final class ChatSession {

    private final ServerApp app;
    private final FileTransfers files;
    private final MemberRegistry members;
    private final String startDate;
    private final String mcastName;
    private final String id;

    public ChatSession(final ServerApp aServer) {
        app = aServer;
        id = aServer.genUniqueID('C');
        files = new FileTransfers(aServer, this);
        members = new MemberRegistry();
        startDate = Utils.currentTimestamp();
        mcastName = aServer.getFullMcastName(id);
    }

    /**
     * @return Returns the ID of the chat session.
     */
    public final String getId() {
        return id;
    }

    /**
     * @return Returns the start time for this chat session.
     */
    public final String getStartDate() {
        return startDate;
    }

    /**
     * @return Returns the list of active transfers in this chat session.
     */
    public final FileTransfers getFiles() {
        return files;
    }

    /**
     * @return Returns a reference to the members of this chat session.
     */
    public final MemberRegistry getMembers() {
        return members;
    }

    /**
     * @return Multicast name for this chat session.
     */
    public final String getMcastName () {
        return mcastName;
    }

    /**
     * Send an IMA_SESSIONS message to all active administration clients.
     * The message reflects the current state of the chat session and
     * the type of event triggering this notification.
     */
    public final void notifyAdmins(final EventType anEvent) throws Exception {

        LayoutMessage message = null;
        for (Admin admin : app.getAdmins()) {
            
            // Only active admins are notified
            if (!admin.isActive()) {
                continue;
            }
            // Do not rebuild the message for every administrator
            if (message == null) {
                message = new LayoutMessage();
                message.setLayout(app.getLayout("IMA_SESSIONS"));

                message.setString("SESSIONID", id);
                message.setInteger("FILECOUNT", files.count());
                message.setInteger("MEMCOUNT", members.size());
                message.setString("MEMNAMES", members.getMemberNames());
                message.setString("STARTDATE", startDate);
                message.setInteger("LASTSESSION", anEvent.getId());
            }
            app.sendMulticast(admin.getMcastName(), message);
        }
    }
}
