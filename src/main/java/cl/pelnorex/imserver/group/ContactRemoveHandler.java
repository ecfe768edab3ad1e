/*
 * Handles a request to remove a user from one of the requester's contact groups. It resolves the
 * requesting service, the group and the contact in turn, and stops with an AppException at the
 * first one that is missing. It then removes the contact by name and replies OK. If the removed
 * contact has a service, the same request message is relaid as IMS_USER, filled with the
 * requester's data, and multicast to that contact's service.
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

/** Procesador de {@code IMS_CONTACT}. */
public final class ContactRemoveHandler extends AbstractUserListListener {
    public ContactRemoveHandler(ServerApp server) { super(server); }

    /**
     * The three lookups run before any change, so a request naming an unknown service, group or
     * contact leaves every group untouched.
     */
    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMS_CONTACT");
        String serviceId = data.getString("SERVICEID");
        ClientService service = server.getServices().getById(serviceId);
        if (service == null) throw new AppException("El servicio [" + serviceId + "] no existe");

        User user = service.getUser();
        String userName = user.getUserName();
        String groupId = data.getString("GROUPID");
        ContactGroup group = user.getGroups().getById(groupId);
        if (group == null) throw new AppException("El grupo [" + groupId + "] no existe");

        String memberName = data.getString("USERNAME");
        User contact = server.getUsers().getUser(memberName);
        if (contact == null) throw new AppException("El contacto [" + memberName + "] no existe");

        group.removeContact(memberName);
        // The reply is sent before the message object is relaid and overwritten below, so the
        // reply does not carry the IMS_USER fields.
        context.sendReply(context.getServiceName() + " OK");

        ClientService contactService = contact.getService();
        if (contactService != null) {
            // The request message is reused: setLayout switches it to IMS_USER, and every field
            // the notification needs is set again. CONTACTSONLY is cleared and SERVICEID is
            // blanked, so no request value passes through.
            data.setLayout(context.getLayout("IMS_USER"));
            data.setNull("CONTACTSONLY");
            // This takes the block flag from the contact's side: whether the contact blocks the
            // requester, sent as 1 or 0.
            data.setInteger("BLOCKED", contact.isBlocked(userName) ? 1 : 0);
            // This is the presence the requester shows to this particular member, as a UserState
            // id.
            data.setInteger("USERSTATE", user.presenceFor(memberName).getId());
            data.setString("COMPANYNAME", user.getCompanyName());
            data.setString("MOTHERNAME", user.getMotherName());
            data.setString("FATHERNAME", user.getFatherName());
            data.setString("GIVENNAMES", user.getGivenNames());
            data.setString("USERNAME", user.getUserName());
            data.setString("SERVICEID", "");
            server.sendMulticast(contactService.getMcastName(), data);
        }
    }
}
