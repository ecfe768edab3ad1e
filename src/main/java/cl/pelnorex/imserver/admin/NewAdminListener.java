package cl.pelnorex.imserver.admin;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.Admin;

/**
 * Adds a new administrator and returns its id
 */
public final class NewAdminListener extends AbstractUserListListener {

    public NewAdminListener(ServerApp server ) {
        super(server);
    }

    @Override
    public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage msgIn = context.getLayoutMessage("IMA_NEWADMIN");

        Admin admin = this.server.getAdmins().createAdmin();

        // Return the id of the new admin
        msgIn.setString("ADMINID", admin.getId());

        // The remaining fields are read but not used
        String userName  = msgIn.getString ("USERNAME");
        int    userCode  = msgIn.getInteger("USERCODE");
        String terminal  = msgIn.getString ("TERMINAL");
        String hostname  = msgIn.getString ("HOSTNAME");

        // Return the modified LayoutMessage
        context.sendReply(msgIn);
    }
}
