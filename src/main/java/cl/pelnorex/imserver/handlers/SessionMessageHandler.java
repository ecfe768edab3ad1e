package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.MemberRegistry;

/**
 * Este comando es usado por el lado cliente para enviar un mensaje a
 * una sesión de chat. Si un cliente quiere enviar un mensaje 
 * específicamente a un miembro, entonces establece el TARGETNAME con 
 * el nombre del objetivo. Sino este campo se deja vacío.
 * 
 * Esta función retorna una respuesta simple al comando que sirve como
 * confirmación para el cliente que el mensaje fue recibido por el 
 * servidor.
 */
public final class SessionMessageHandler extends AbstractUserListListener {

    public SessionMessageHandler(ServerApp aServer) {
        super(aServer);
    }

    @Override
    public final void dispatch(final RequestContext aContext) throws Exception {

        // Get the message parameters
        LayoutMessage message =
                aContext.getLayoutMessage("IMC_SESSIONMESSAGE");
        String sessionID = message.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionID);

        // Validate parameters
        if (session == null) {
            throw new AppException("La sesión [" + sessionID + "] no existe");
        }
        MemberRegistry members = session.getMembers();

        String memberName = message.getString("MEMBERNAME");
        if (members.getMember(memberName) == null) {
            throw new AppException("El miembro [" + memberName + "] no existe");
        }
        String targetName = message.getString("TARGETNAME");
        if ((targetName != null) && (targetName.length() > 0)) {
            if (members.getMember(targetName) == null) {
                throw new AppException("El usuario [" + targetName + "] no existe");
            }
        }

        // Multicast the message to the session
        server.sendMulticast(session.getMcastName(), message);

        // Send a dummy reply back to the client
        aContext.sendReply(aContext.getServiceName() + " OK");
    }
}
