/*
 * Handles the EndAdmin request by reading ADMINID from IMA_ENDADMIN, removing that admin from the
 * registry and replying with the service name plus OK.
 */
package cl.pelnorex.imserver.admin;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.RequestContext;

/**
 * Ends an administrator. The admin is identified by "adminId"
 */
public final class EndAdminListener extends AbstractUserListListener {

    public EndAdminListener(ServerApp server ) {
        super(server);
    }

    @Override
    public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage msgIn = context.getLayoutMessage("IMA_ENDADMIN");

        String adminId = msgIn.getString("ADMINID");

        // No lookup comes before the removal, so the OK reply does not confirm the id existed.
        this.server.getAdmins().removeAdmin(adminId);

        context.sendReply(context.getServiceName() + " OK");
    }
}
