/*
 * Handles the rejection of a chat invitation sent as an IMC_INVITATION message. It resolves the
 * rejecting service and the chat session, throwing AppException when either is unknown, and then
 * confirms to the sender with an OK reply. The same message, marked REJECTED and refilled with the
 * rejecting user's state and names, is multicast to the session so its members learn who declined.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.User;

/**
 * Rechaza una invitaci&oacute;n anteriormente recibida mediante el mensaje
 * IMC_INVITATION.
 */
public final class InvitationRejectHandler extends AbstractUserListListener {

    /**
     * Inicializa este manejador.
     *
     * @param server Servidor de IM.
     */
    public InvitationRejectHandler(final ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(final RequestContext context) throws Exception {

        final LayoutMessage invitation;
        final String serviceId, sessionId;
        final ClientService client;
        final User clientUser;
        final ChatSession session;

        invitation = context.getLayoutMessage("IMC_INVITATION");
        serviceId = invitation.getString("SERVICEID");
        client = server.getServices().getById(serviceId);
        if (client == null) {
            throw new AppException("El servicio [" + serviceId + "] no existe");
        }
        clientUser = client.getUser();

        sessionId = invitation.getString("SESSIONID");
        // The session is looked up in the server-wide session list by the id the client sent.
        session = server.getSessions().getById(sessionId);
        if (session == null) {
            throw new AppException("La sesi\u00f3n [" + sessionId + "] no existe");
        }
        // Enviar confirmaci\u00f3n a la interfaz del usuario.
        context.sendReply(context.getServiceName() + " OK");

        // Enviar el rechazo de la invitaci\u00f3n a los clientes registrados en
        // la sesi\u00f3n.
        invitation.setInteger("REJECTED", 1);
        // getPresence gives one state for every receiver, unlike the presenceFor calls used by the
        // contact handlers.
        invitation.setInteger("USERSTATE", clientUser.getPresence().getId());
        invitation.setString("COMPANYNAME", clientUser.getCompanyName());
        invitation.setString("MOTHERNAME", clientUser.getMotherName());
        invitation.setString("FATHERNAME", clientUser.getFatherName());
        invitation.setString("GIVENNAMES", clientUser.getGivenNames());
        invitation.setString("USERNAME", clientUser.getUserName());
        // Fields not set here, such as SERVICEID and SESSIONID, reach the session members exactly
        // as the rejecting client sent them.
        server.sendMulticast(session.getMcastName(), invitation);
    }
}
