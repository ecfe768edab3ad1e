/*
 * Handles an IMS_GROUP request by getting or creating a group titled GROUPTITLE for the requesting
 * service's user. It writes that group's id into GROUPID and returns the same message as the
 * reply. An unknown SERVICEID raises AppException before any group is touched.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ClientService;

/**
 * Agrega un nuevo grupo de contactos al servicio.
 */
public final class GroupAddHandler extends AbstractUserListListener {

    /**
     * Inicializa este manejador.
     *
     * @param server Servidor de IM.
     */
    public GroupAddHandler(final ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(final RequestContext context) throws Exception {

        final LayoutMessage group;
        final String serviceId, title;
        final ClientService client;

        group = context.getLayoutMessage("IMS_GROUP");
        serviceId = group.getString("SERVICEID");
        client = server.getServices().getById(serviceId);
        if (client == null) {
            throw new AppException("El servicio [" + serviceId + "] no existe");
        }
        title = group.getString("GROUPTITLE");
        // The id comes from whatever group getOrCreateGroup returns for the title, and it is the
        // only field changed before the echo.
        group.setString("GROUPID", client.getUser().getGroups().getOrCreateGroup(title).getId());
        context.sendReply(group);
    }
}
