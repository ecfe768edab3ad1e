/*
 * Starts a client service for the user named in an IMS_NEWSERVICE request. It looks up the user,
 * throwing AppException when the user is unknown, then gets or creates that user's ClientService
 * and stores the request's user code, terminal and host name in it. The user is then set ONLINE,
 * described back through user.writeTo(context), and administrators are notified with
 * EventType.CREATED.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.EventType;
import cl.pelnorex.imserver.model.User;
import cl.pelnorex.imserver.model.UserState;

/**
 * Inicia una nueva sesi&oacute;n de servicio de usuario.
 */
public final class NewServiceHandler extends AbstractUserListListener {

    /**
     * Inicializa este manejador.
     *
     * @param server Servidor de IM.
     * @see cl.pelnorex.imserver.model.ClientService
     */
    public NewServiceHandler(final ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(final RequestContext context) throws Exception {

        final LayoutMessage request;
        final String userName;
        final User user;
        final ClientService newService;

        request = context.getLayoutMessage("IMS_NEWSERVICE");
        userName = request.getString("USERNAME");
        user = server.getUsers().getUser(userName);
        if (user == null) {
            throw new AppException("El usuario [" + userName + "] no existe");
        }
        newService = server.getServices().getOrCreateService(user);
        newService.setUserCode(request.getInteger("USERCODE"));
        newService.setTerminal(request.getString("TERMINAL"));
        newService.setHostname(request.getString("HOSTNAME"));

        // Cambiar el estado del usuario a disponible.
        user.setPresence(UserState.ONLINE);

        // Notificar la creaci\u00f3n del servicio.
        user.writeTo(context);
        // Runs after the reply, so the presence and service fields set above are already in place
        // when administrators are notified.
        newService.notifyAdmins(EventType.CREATED);
    }
}
