package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ChatSession;

/**
 * Este comando es usado por el lado cliente para enviar texto
 * a una sesión de chat.
 * 
 * Esta función retorna una respuesta simple al comando que sirve como
 * confirmación para el cliente que el mensaje fue recibido por el 
 * servidor.
 */
public final class SessionTextHandler extends AbstractUserListListener {

    public SessionTextHandler(ServerApp aServer) {
        super(aServer);
    }

    @Override
    public final void dispatch(final RequestContext aContext) throws Exception {

        // Get the message parameters
        LayoutMessage message =
                aContext.getLayoutMessage("IMC_SESSIONTEXT");
        String sessionID = message.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionID);

        // Validate parameters
        if (session == null) {
            throw new AppException("La sesión [" + sessionID + "] no existe");
        }

        // Multicast the message to the session
        server.sendMulticast(session.getMcastName(), message);

        // Send a dummy reply back to the client
        aContext.sendReply(aContext.getServiceName() + " OK");
    }
}
