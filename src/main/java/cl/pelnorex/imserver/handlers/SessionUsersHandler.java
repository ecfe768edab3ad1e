package cl.pelnorex.imserver.handlers;

import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.RequestContext;

/**
 * Este comando es usado por el lado cliente para recibir una lista de 
 * todos los miembros actuales para una sesión de chat.
 * 
 * El código para esta función está dentro del método 
 * processSessionMembers de la clase base para que pueda ser utilizado
 * por otros comandos cuyas respuestas son listas de usuarios.
 */
public final class SessionUsersHandler extends AbstractUserListListener {

    public SessionUsersHandler(ServerApp aServer) {
        super(aServer);
    }

    @Override
    public final void dispatch(final RequestContext aContext) throws Exception {

        // Perform common verifications and start sending reply back to client
        processSessionMembers(aContext, aContext.getLayoutMessage("IMC_SESSIONUSERS"));
    }
}
