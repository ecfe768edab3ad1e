/*
 * Handles an IMS_CONTACT request that blocks or unblocks a user on behalf of the requesting
 * service's user. After resolving the service and target user and refusing a self-block, it
 * updates the requester's block list from the BLOCKED flag. It then replies with an IMS_USER
 * message showing the target as the requester now sees it. When the target lists the requester in
 * any group and has an active service, the same message is refilled with the requester's data and
 * multicast to the target.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.User;

/**
 * Bloquea o desbloquea un contacto del usuario.
 */
public final class ContactBlockHandler extends AbstractUserListListener {

    /**
     * Inicializa este manejador.
     *
     * @param server Servidor de IM.
     */
    public ContactBlockHandler(final ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(final RequestContext context) throws Exception {

        final LayoutMessage contact, user;
        final String serviceId, contactId, userId;
        final ClientService client, contactClient;
        final User contactUser, clientUser;

        contact = context.getLayoutMessage("IMS_CONTACT");
        serviceId = contact.getString("SERVICEID");
        client = server.getServices().getById(serviceId);
        if (client == null) {
            throw new AppException("El servicio [" + serviceId + "] no existe");
        }
        clientUser = client.getUser();
        userId = clientUser.getUserName();

        contactId = contact.getString("USERNAME");
        contactUser = server.getUsers().getUser(contactId);
        if (contactUser == null) {
            throw new AppException("El usuario [" + contactId + "] no existe");
        }
        // Validar conflictos de identidad
        if (contactUser.equals(clientUser)) {
            throw new AppException("El usuario no se puede bloquear a si mismo");
        }
        // Bloquear o desbloquear al contacto en esta cuenta.
        if (contact.getInteger("BLOCKED") == 1) {
            clientUser.addBlocked(contactId);
        } else {
            clientUser.removeBlocked(contactId);
        }
        // Devolver al programa cliente los nuevos datos del contacto.
        user = new LayoutMessage();
        user.setLayout(server.getLayout("IMS_USER"));
        user.setNull("CONTACTSONLY");
        // Read back after the change, so the reply shows the stored state instead of echoing the
        // request.
        user.setInteger("BLOCKED", clientUser.isBlocked(contactId) ? 1 : 0);
        // presenceFor(userId) gives the state the target presents to this particular requester.
        user.setInteger("USERSTATE", contactUser.presenceFor(userId).getId());
        user.setString("COMPANYNAME", contactUser.getCompanyName());
        user.setString("MOTHERNAME", contactUser.getMotherName());
        user.setString("FATHERNAME", contactUser.getFatherName());
        user.setString("GIVENNAMES", contactUser.getGivenNames());
        user.setString("USERNAME", contactUser.getUserName());
        user.setString("SERVICEID", "");
        context.sendReply(user);

        // Si el contacto tiene al usuario en sus grupos y un servicio activo,
        // enviarle los nuevos datos del usuario.
        if (contactUser.isInAnyGroup(userId)) {
            contactClient = contactUser.getService();
            if (contactClient != null) {
                user.setNull("CONTACTSONLY");
                // From the target's side: whether the target blocks the requester, and the
                // presence the requester shows to the target.
                user.setInteger("BLOCKED", contactUser.isBlocked(userId) ? 1 : 0);
                user.setInteger("USERSTATE", clientUser.presenceFor(contactId).getId());
                user.setString("COMPANYNAME", clientUser.getCompanyName());
                user.setString("MOTHERNAME", clientUser.getMotherName());
                user.setString("FATHERNAME", clientUser.getFatherName());
                user.setString("GIVENNAMES", clientUser.getGivenNames());
                user.setString("USERNAME", clientUser.getUserName());
                // Empty because this copy goes to the target's service and not back to the
                // requester's.
                user.setString("SERVICEID", "");
                server.sendMulticast(contactClient.getMcastName(), user);
            }
        }
    }
}
