/*
 * Answers an IMS_USERPRIVATE request with the private contact and work details of the user named
 * in USERNAME. The requester is identified through the service given by SERVICEID. The requested
 * user's canSee, checked against the requester's user name, decides whether the details are
 * filled. Either way, the same message is sent back as the reply.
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
 * Obtiene los datos detallados de un usuario. Los datos se entregan solo si
 * el usuario consultado permite que el solicitante los vea.
 */
public final class UserPrivateHandler extends AbstractUserListListener {

    /**
     * Inicializa este manejador.
     *
     * @param server Servidor de IM.
     */
    public UserPrivateHandler(final ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(final RequestContext context) throws Exception {

        final LayoutMessage userPrivate;
        final String serviceId, requestedId, userName;
        final ClientService client;
        final User clientUser, requestedUser;

        // Obtener el nombre del usuario que solicita la informaci\u00f3n.
        userPrivate = context.getLayoutMessage("IMS_USERPRIVATE");
        serviceId = userPrivate.getString("SERVICEID");
        client = server.getServices().getById(serviceId);
        if (client == null) {
            throw new AppException("El servicio [" + serviceId + "] no existe");
        }
        clientUser = client.getUser();
        // The visibility check below uses the requester's user name, not the service id.
        userName = clientUser.getUserName();

        // Verificar que el usuario pedido existe.
        requestedId = userPrivate.getString("USERNAME");
        requestedUser = server.getUsers().getUser(requestedId);
        if (requestedUser == null) {
            // An unknown requested user is an error rather than an empty reply.
            throw new AppException("El usuario [" + requestedId + "] no existe");
        }
        userPrivate.setText("");
        // When canSee is false, none of the eight fields is written, so they go back holding
        // whatever the request carried.
        if (requestedUser.canSee(userName)) {
            userPrivate.setString("EMAIL", requestedUser.getEmail());
            userPrivate.setString("WORKFAX", requestedUser.getWorkFax());
            userPrivate.setString("WORKPHONE", requestedUser.getWorkPhone());
            userPrivate.setString("WORKCOUNTRY", requestedUser.getWorkCountry());
            userPrivate.setString("WORKCITY", requestedUser.getWorkCity());
            userPrivate.setString("WORKCOUNTY", requestedUser.getWorkCounty());
            userPrivate.setString("WORKSTREET", requestedUser.getWorkStreet());
            userPrivate.setString("JOBTITLE", requestedUser.getJobTitle());
        }
        // The reply is the request message itself, so fields not set above are returned as they
        // came.
        context.sendReply(userPrivate);
    }
}
