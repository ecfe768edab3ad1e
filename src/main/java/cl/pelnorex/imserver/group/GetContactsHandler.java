package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.ContactGroup;

/**
 * Obtiene la lista de todos los contactos de un grupo espec&iacute;fico del
 * usuario que emitió el mensaje.
 */
public final class GetContactsHandler extends AbstractUserListListener {

    /**
     * Inicializa este manejador.
     *
     * @param server Servidor de IM.
     */
    public GetContactsHandler(final ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(final RequestContext context) throws Exception {

        final LayoutMessage contacts;
        final String serviceId, groupId;
        final ClientService client;
        final ContactGroup group;
        final LayoutMessage list;

        contacts = context.getLayoutMessage("IMS_GETCONTACTS");
        serviceId = contacts.getString("SERVICEID");
        client = server.getServices().getById(serviceId);
        if (client == null) {
            throw new AppException("El servicio [" + serviceId + "] no existe");
        }
        groupId = contacts.getString("GROUPID");
        group = client.getUser().getGroups().getById(groupId);
        if (group == null) {
            throw new AppException("El grupo [" + groupId + "] no existe");
        }
        // Indicar los contactos de los cuales se desean recibir cambios de
        // estado de usuario.
        client.setSubscriptions(group.getContacts());

        // Iniciar el env\u00edo de los usuarios del servicio.
        list = new LayoutMessage();
        list.setLayout(server.getLayout("IMS_SERVICEUSERS"));
        list.setString("SERVICEID", client.getId());
        list.setInteger("LASTUSER", 0);
        processServiceUsers(context, list);
    }
}
