package cl.pelnorex.imserver.admin;

import cl.netswitch.lib.layout.LayoutField;
import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.Admin;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.User;

import java.util.List;

/**
 * Send a list of services to an admin. Each time the method is called, a few services are sent to the admin. While there
 * are services that are not yet sent to a particular admin, these services will be reserved for that admin (so if other
 * services end or start for example, these new/removed services won't be reported to that admin)
 */
public final class GetServicesListener extends AbstractUserListListener {

    public GetServicesListener(ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage msgIn = context.getLayoutMessage("IMA_SERVICES");

        String adminId = msgIn.getString("ADMINID");

        // Get the requested admin
        Admin admin = this.server.getAdmins().getAdmin(adminId);
        if (admin == null)
            throw new AppException("El administrador [" + adminId + "] no existe");

        // Get the fields as LayoutField objects
        LayoutField fldServices   = msgIn.getField("SERVICES"  );
        LayoutField fldServiceId  = msgIn.getField("SERVICEID" );
        LayoutField fldUserName   = msgIn.getField("USERNAME"  );
        LayoutField fldUserCode   = msgIn.getField("USERCODE"  );
        LayoutField fldTerminal   = msgIn.getField("TERMINAL"  );
        LayoutField fldHostname   = msgIn.getField("HOSTNAME"  );
        LayoutField fldFullName   = msgIn.getField("FULLNAME"  );
        LayoutField fldUserState  = msgIn.getField("USERSTATE" );
        LayoutField fldStartDate  = msgIn.getField("STARTDATE" );

        List<ClientService> services = admin.getServices();
        if (services == null) {
            services = this.server.getServices().getAllServices();
            admin.setServices(services);
        }

        // Continue iterating in the last send service
        int serv = msgIn.getInteger("LASTSERVICE");
        if (serv <= 1)
            serv = 0;

        // Iterate on the occurrences, starting from the last service sent
        for (int i = 0, maxOccurs = fldServices.getOccurs(); i < maxOccurs; i++) {
            // By default this occurrence is null
            fldServices.setNull(msgIn, i);

            // No more services to send? Go back to the first service
            if (serv >= services.size()) {
                admin.setServices(null);
                serv = 0;
                break;
            }
            // Send the next service in the serv to the client
            ClientService service = services.get(serv++);
            User user = service.getUser();

            fldServiceId .setString (msgIn, i, service.getId());
            fldUserName  .setString (msgIn, i, user.getUserName());
            fldUserCode  .setInteger(msgIn, i, service.getUserCode());
            fldTerminal  .setString (msgIn, i, service.getTerminal());
            fldHostname  .setString (msgIn, i, service.getHostname());
            fldFullName  .setString (msgIn, i, user.displayName());
            fldUserState .setInteger(msgIn, i, user.getPresence().getId());
            fldStartDate .setString (msgIn, i, service.getStartDate());
        }
        // Set the occurrence and service states, then send the data
        msgIn.setInteger("LASTSERVICE", serv);

        context.sendReply(msgIn);
    }
}
