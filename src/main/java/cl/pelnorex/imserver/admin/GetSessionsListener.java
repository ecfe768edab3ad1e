package cl.pelnorex.imserver.admin;

import cl.netswitch.lib.layout.LayoutField;
import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.Admin;
import cl.pelnorex.imserver.model.ChatSession;

import java.util.List;

/**
 * Send a list of sessions to an admin. Each time the method is called, a few sessions are sent to the admin. While there
 * are sessions that are not yet sent to a particular admin, these sessions will be reserved for that admin (so if other
 * sessions end or start for example, these new/removed sessions won't be reported to that admin)
 */
public final class GetSessionsListener extends AbstractUserListListener {

    public GetSessionsListener(ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage msgIn = context.getLayoutMessage("IMA_SESSIONS");

        String adminId = msgIn.getString("ADMINID");

        // Get the requested admin
        Admin admin = this.server.getAdmins().getAdmin(adminId);
        if (admin == null)
            throw new AppException("El administrador [" + adminId + "] no existe");

        // Get the fields as LayoutField objects
        LayoutField fldSessions   = msgIn.getField("SESSIONS"  );
        LayoutField fldSessionId  = msgIn.getField("SESSIONID" );
        LayoutField fldFileCount  = msgIn.getField("FILECOUNT" );
        LayoutField fldMemCount   = msgIn.getField("MEMCOUNT"  );
        LayoutField fldMemNames   = msgIn.getField("MEMNAMES"  );
        LayoutField fldStartDate  = msgIn.getField("STARTDATE" );

        List<ChatSession> sessions = admin.getSessions();
        if (sessions == null) {
            sessions = this.server.getSessions().getAllSessions();
            admin.setSessions(sessions);
        }

        // Continue iterating in the last send session
        int sess = msgIn.getInteger("LASTSESSION");
        if (sess <= 1)
            sess = 0;

        // Iterate on the occurrences, starting from the last session sent
        for (int i = 0, maxOccurs = fldSessions.getOccurs(); i < maxOccurs; i++) {
            // By default this occurrence is null
            fldSessions.setNull(msgIn, i);

            // No more sessions to send? Go back to the first session
            if (sess >= sessions.size()) {
                admin.setSessions(null);
                sess = 0;
                break;
            }
            // Send the next session in the sess to the client
            ChatSession session = sessions.get(sess++);
            fldSessionId .setString (msgIn, i, session.getId());
            fldFileCount .setInteger(msgIn, i, session.getFiles().count());
            fldMemCount  .setInteger(msgIn, i, session.getMembers().size());
            fldMemNames  .setString (msgIn, i, session.getMembers().getMemberNames());
            fldStartDate .setString (msgIn, i, session.getStartDate());
        }
        // Set the occurrence and service states, then send the data
        msgIn.setInteger("LASTSESSION", sess);

        context.sendReply(msgIn);
    }
}
