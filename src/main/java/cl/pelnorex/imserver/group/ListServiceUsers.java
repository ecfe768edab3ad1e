package cl.pelnorex.imserver.group;

import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.RequestContext;

/**
 * Procesador para pedir nuevamente la lista de usuarios de un servicio.
 */
public final class ListServiceUsers extends AbstractUserListListener {
    /** Construye un {@code ListServiceUsers} inyectando dependencias. */
    public ListServiceUsers(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        processServiceUsers(context, context.getLayoutMessage("IMS_SERVICEUSERS"));
    }
}
