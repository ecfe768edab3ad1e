/*
 * Ends the service named by SERVICEID in an IMS_ENDSERVICE request. An unknown id is answered with
 * an error reply instead of an AppException, and a warning is logged only when server logging is
 * on. For a known service, the OK reply is sent before client.disconnect() is called.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.server.RequestEvent;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ClientService;

/**
 * Finaliza el servicio de un usuario.
 */
public final class EndServiceHandler extends AbstractUserListListener {

    /**
     * Inicializa este manejador.
     *
     * @param server Servidor de IM.
     */
    public EndServiceHandler(final ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(final RequestContext context) throws Exception {

        final String serviceId;
        final ClientService client;

        serviceId = context
                .getLayoutMessage("IMS_ENDSERVICE")
                .getString("SERVICEID");
        client = server.getServices().getById(serviceId);
        if (client == null) {
            final String message;
            final RequestEvent event;

            message = "el servicio [" + serviceId + "] no existe";
            event = context.getRequestEvent();
            if (server.isLoggingEnabled()) {
                event.warning(event.getServiceName() + ": " + message);
            }
            // The error reply is sent whether or not logging is enabled, and the handler returns
            // normally afterwards.
            event.sendErrorReply(message);
        } else {
            // Enviar confirmaci\u00f3n del comando al emisor del mensaje.
            context.sendReply(context.getServiceName() + " OK");

            // Finalizar el servicio, desconectando al usuario.
            client.disconnect();
        }
    }
}
