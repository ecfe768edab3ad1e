/*
 * Handles the StopService admin request after checking that the admin in ADMINID exists. A
 * SERVICEID of "*" disconnects every service, and any other value disconnects only the matching
 * one. For each stopped service, an IMS_ENDSERVICE message carrying its id is multicast on that
 * service's own name. The reply is OK either way.
 */
package cl.pelnorex.imserver.admin;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.Admin;
import cl.pelnorex.imserver.model.ClientService;

/**
 * Ends a service given an adminId and an serviceId ("*" ends all services)
 */
public final class StopServiceListener extends AbstractUserListListener {

    public StopServiceListener(ServerApp server ) {
        super(server);
    }

    @Override
    public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage msgIn = context.getLayoutMessage("IMA_STOPSERVICE");

        String adminId = msgIn.getString("ADMINID");

        // Get the requested admin
        Admin admin = this.server.getAdmins().getAdmin(adminId);
        if (admin == null)
            throw new AppException("El administrador [" + adminId + "] no existe");

        LayoutMessage msgOut = new LayoutMessage();
        // One outgoing message is reused; SERVICEID is overwritten before each send.
        msgOut.setLayout(context.getLayout("IMS_ENDSERVICE"));

        // Stops a service by id
        String serviceId = msgIn.getString("SERVICEID");
        if ("*".equals(serviceId)) {
            for (ClientService service : this.server.getServices().getAllServices()) {
                // Each service is disconnected before its end notice is multicast.
                service.disconnect();
                msgOut.setString("SERVICEID", service.getId());
                this.server.sendMulticast(service.getMcastName(), msgOut);
            }
        }
        else {
            ClientService service = this.server.getServices().getById(serviceId);
            // An id that matches no service is skipped silently, and the OK reply is still sent.
            if (service != null) {
                service.disconnect();
                msgOut.setString("SERVICEID", service.getId());
                this.server.sendMulticast(service.getMcastName(), msgOut);
            }
        }

        context.sendReply(context.getServiceName() + " OK");
    }
}
