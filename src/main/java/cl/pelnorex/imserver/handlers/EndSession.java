/*
 * Ends a member's part in a chat session. After checking that the session and the named member
 * exist, it replies with the service name and OK, then passes the session to notifyEndSession on
 * that member's user.
 */
package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.MemberRegistry;
import cl.pelnorex.imserver.model.SessionMember;
import cl.pelnorex.imserver.model.User;

/** Procesador de {@code IMC_ENDSESSION}. */
public final class EndSession extends AbstractUserListListener {
    public EndSession(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMC_ENDSESSION");
        String sessionId = data.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionId);
        if (session == null) throw new AppException("La sesión [" + sessionId + "] no existe");

        MemberRegistry members = session.getMembers();
        String memberName = data.getString("MEMBERNAME");
        SessionMember member = members.getMember(memberName);
        if (member == null) throw new AppException("El miembro [" + memberName + "] no existe");

        User user = member.getUser();
        // The OK reply goes out before notifyEndSession runs. Any exception raised by the
        // notification therefore happens after the requester has already been told the request
        // succeeded.
        context.sendReply(context.getServiceName() + " OK");
        user.notifyEndSession(session);
    }
}
