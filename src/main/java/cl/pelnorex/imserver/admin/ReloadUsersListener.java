package cl.pelnorex.imserver.admin;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.Admin;

/**
 * Reloads the users from the database and reports the result to the admins
 */
public final class ReloadUsersListener extends AbstractUserListListener {

    public ReloadUsersListener(ServerApp server ) {
        super(server);
    }

    @Override
    public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage msgIn = context.getLayoutMessage("IMA_RELOADUSERS");

        String adminId = msgIn.getString("ADMINID");

        // Get the requested admin
        Admin admin = this.server.getAdmins().getAdmin(adminId);
        if (admin == null)
            throw new AppException("El administrador [" + adminId + "] no existe");

        long    startTime = System.currentTimeMillis();

        this.server.mergeDatabaseUsers();

        long    endTime   = System.currentTimeMillis();

        // Measure and broadcast the user reloading result
        String result = String.format("La recarga de usuarios mantuvo %d usuarios en %d ms", this.server.getUsers  ().count(), (endTime - startTime));
        this.server.info(result);

        // Tells the admin that the user reload finished
        context.sendReply(context.getServiceName() + " OK");

        // Tells other admins the same thing
        this.server.getAdmins().broadcastMessage(result);
    }
}
