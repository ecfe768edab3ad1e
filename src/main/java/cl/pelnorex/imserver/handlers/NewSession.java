/*
 * Creates a chat session on behalf of a client service. The service's user becomes the first
 * member, and the new session id is written into SESSIONID of the received IMS_NEWSESSION message,
 * which is sent back as the reply. Admins are then notified that a session was created.
 */
package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.EventType;

/** Procesador de {@code IMS_NEWSESSION}. */
public final class NewSession extends AbstractUserListListener {
    public NewSession(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMS_NEWSESSION");
        String serviceId = data.getString("SERVICEID");
        ClientService service = server.getServices().getById(serviceId);
        if (service == null) throw new AppException("El servicio [" + serviceId + "] no existe");

        // The session is created only after the service check passes, so an unknown SERVICEID
        // throws without creating a session.
        ChatSession session = server.getSessions().createSession();
        session.getMembers().getOrAddMember(service.getUser());
        data.setString("SESSIONID", session.getId());
        context.sendReply(data);
        session.notifyAdmins(EventType.CREATED);
    }
}
