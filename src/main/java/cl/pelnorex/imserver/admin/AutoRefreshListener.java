/*
 * Handles the AutoRefresh admin request. It finds the admin named by ADMINID in the
 * IMA_AUTOREFRESH message, sets its active flag from AUTOREFRESH and replies with the service name
 * followed by an Enabled or Disabled status.
 */
package cl.pelnorex.imserver.admin;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.Admin;

/**
 * Enables or disables the auto refresh of an admin. The admin is identified by "ADMINID"
 */
public final class AutoRefreshListener extends AbstractUserListListener {

    public AutoRefreshListener(ServerApp server ) {
        super(server);
    }

    @Override
    public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage msgIn = context.getLayoutMessage("IMA_AUTOREFRESH");

        String adminId   = msgIn.getString ("ADMINID");

        // Get the requested admin
        Admin admin = this.server.getAdmins().getAdmin(adminId);
        // An unknown admin raises AppException, so the flag is not changed and no OK reply is
        // sent.
        if (admin == null)
            throw new AppException("El administrador [" + adminId + "] no existe");

        // Any nonzero value enables refresh, e.g. 2 counts as true and only 0 disables it.
        boolean autoRefresh = msgIn.getInteger("AUTOREFRESH") != 0;
        admin.setActive(autoRefresh);

        String suffix = autoRefresh ? " Enabled OK" : " Disabled OK";

        context.sendReply(context.getServiceName() + suffix);
    }
}
