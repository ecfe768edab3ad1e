/*
 * Handles an IMS_CONTACT request that adds the named user to one of the requester's contact
 * groups. It resolves the requesting service by SERVICEID, the contact by USERNAME and the group
 * by GROUPID. A missing item, or an attempt to add oneself, raises AppException before anything
 * changes. After storing the contact it replies with an IMS_USER message describing the contact as
 * the requester sees it. When the contact has an active service, it then refills the same message
 * with the requester's data and multicasts it to that service.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.ContactGroup;
import cl.pelnorex.imserver.model.User;

/**
 * Agrega un nuevo contacto al men&uacute; de contactos del usuario.
 */
public final class ContactAddHandler extends AbstractUserListListener {

    /**
     * Inicializa este manejador.
     *
     * @param server Servidor de IM.
     */
    public ContactAddHandler(final ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(final RequestContext context) throws Exception {

        final LayoutMessage contact, user;
        final String serviceId, contactName, userName, groupId;
        final ClientService client, contactClient;
        final User contactUser, clientUser;
        final ContactGroup group;

        contact = context.getLayoutMessage("IMS_CONTACT");
        serviceId = contact.getString("SERVICEID");
        client = server.getServices().getById(serviceId);
        if (client == null) {
            throw new AppException("El servicio [" + serviceId + "] no existe");
        }
        clientUser = client.getUser();
        userName = clientUser.getUserName();

        contactName = contact.getString("USERNAME");
        contactUser = server.getUsers().getUser(contactName);
        if (contactUser == null) {
            throw new AppException("El contacto [" + contactName + "] no existe");
        }
        // Validar conflictos de identidad
        if (contactUser.equals(clientUser)) {
            throw new AppException("El usuario no puede ser contacto de si mismo");
        }
        groupId = contact.getString("GROUPID");
        // Groups are looked up only among the requester's own groups, so a GROUPID that is not one
        // of them is reported as missing.
        group = clientUser.getGroups().getById(groupId);
        if (group == null) {
            throw new AppException("El grupo [" + groupId + "] no existe");
        }
        // This is the only state change; every check above runs first, so a rejected request
        // leaves the group untouched.
        group.addContact(contactName);

        // Enviar datos completos del contacto al propietario del servicio.
        user = new LayoutMessage();
        user.setLayout(server.getLayout("IMS_USER"));
        user.setNull("CONTACTSONLY");
        // Both values are computed from the requester's side: whether the requester has blocked
        // the contact, and the state the contact shows to this requester.
        user.setInteger("BLOCKED", clientUser.isBlocked(contactName) ? 1 : 0);
        user.setInteger("USERSTATE", contactUser.presenceFor(userName).getId());
        user.setString("COMPANYNAME", contactUser.getCompanyName());
        user.setString("MOTHERNAME", contactUser.getMotherName());
        user.setString("FATHERNAME", contactUser.getFatherName());
        user.setString("GIVENNAMES", contactUser.getGivenNames());
        user.setString("USERNAME", contactUser.getUserName());
        // The reply carries the requester's service id, whereas the copy sent to the contact below
        // carries an empty one.
        user.setString("SERVICEID", client.getId());
        context.sendReply(user);

        // Enviar los datos del propietario del servicio al contacto si este
        // tiene un servicio activo.
        contactClient = contactUser.getService();
        // The contact receives the requester's data only when it has a service; the reply above is
        // sent either way.
        if (contactClient != null) {
            user.setNull("CONTACTSONLY");
            user.setInteger("BLOCKED", contactUser.isBlocked(userName) ? 1 : 0);
            user.setInteger("USERSTATE", clientUser.presenceFor(contactName).getId());
            user.setString("COMPANYNAME", clientUser.getCompanyName());
            user.setString("MOTHERNAME", clientUser.getMotherName());
            user.setString("FATHERNAME", clientUser.getFatherName());
            user.setString("GIVENNAMES", clientUser.getGivenNames());
            user.setString("USERNAME", clientUser.getUserName());
            user.setString("SERVICEID", "");
            // Delivered through the contact service's multicast name rather than as a reply,
            // because the contact did not make this request.
            server.sendMulticast(contactClient.getMcastName(), user);
        }
    }
}
