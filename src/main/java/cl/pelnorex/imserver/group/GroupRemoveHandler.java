/*
 * Handles a request to delete one of the requester's contact groups. It looks up the service by
 * SERVICEID, removes the group by GROUPID from that user's registry, and replies OK. An unknown
 * service or group ends the request with an AppException.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.GroupRegistry;

/** Procesador de {@code IMS_GROUP}. */
public final class GroupRemoveHandler extends AbstractUserListListener {
    public GroupRemoveHandler(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMS_GROUP");
        String serviceId = data.getString("SERVICEID");
        ClientService service = server.getServices().getById(serviceId);
        if (service == null) throw new AppException("El servicio [" + serviceId + "] no existe");

        GroupRegistry groups = service.getUser().getGroups();
        String groupId = data.getString("GROUPID");
        // A null result from removeById means no group had that id. The removal has already been
        // attempted when the error is raised.
        if (groups.removeById(groupId) == null) throw new AppException("El grupo [" + groupId
                        + "] no existe");

        context.sendReply(context.getServiceName() + " OK");
    }
}
