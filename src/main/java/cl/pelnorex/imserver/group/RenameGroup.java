/*
 * Renames a contact group owned by the user of a client service and replies with the service name
 * followed by OK. The IMS_GROUP request names the service, the group id and the new title. It
 * throws AppException before changing anything if the service or the group does not exist, or if
 * the title already belongs to a different group of the same user.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.ContactGroup;
import cl.pelnorex.imserver.model.GroupRegistry;

/** Procesador de {@code IMS_GROUP}. */
public final class RenameGroup extends AbstractUserListListener {
    public RenameGroup(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMS_GROUP");
        String serviceId = data.getString("SERVICEID");
        ClientService service = server.getServices().getById(serviceId);
        if (service == null) throw new AppException("El servicio [" + serviceId + "] no existe");

        GroupRegistry groups = service.getUser().getGroups();
        String groupId = data.getString("GROUPID");
        ContactGroup group = groups.getById(groupId);
        if (group == null) throw new AppException("El grupo [" + groupId + "] no existe");

        String groupTitle = data.getString("GROUPTITLE");
        ContactGroup existing = groups.getByName(groupTitle);
        if ((existing != null) && !existing.equals(group)) throw new AppException(
                        "Ya existe otro grupo llamado [" + groupTitle + "]");

        // The group is taken out by id before its title changes and is then stored again through
        // replaceGroup. A request that keeps the current title passes the check above, because
        // getByName then returns the same group and existing.equals(group) is true.
        groups.removeById(groupId);
        group.setTitle(groupTitle);
        groups.replaceGroup(group);
        context.sendReply(context.getServiceName() + " OK");
    }
}
