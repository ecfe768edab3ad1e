/*
 * Searches all server users for candidates to add to one of the requesting user's contact groups.
 * Five request fields are each turned into a pattern by Utils.wildcardToPattern, and every other
 * user is tested against them. The matching user names become the service's subscriptions.
 * processServiceUsers then runs with a fresh IMS_SERVICEUSERS message starting at LASTUSER 0, the
 * same method ListServiceUsers calls with the client's own IMS_SERVICEUSERS message.
 */
package cl.pelnorex.imserver.group;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.backup.Utils;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.ContactGroup;
import cl.pelnorex.imserver.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Procesador de {@code IMS_SEARCHUSERS}. */
public final class SearchUsers extends AbstractUserListListener {
    public SearchUsers(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMS_SEARCHUSERS");
        String serviceId = data.getString("SERVICEID");
        ClientService service = server.getServices().getById(serviceId);
        if (service == null) throw new AppException("El servicio [" + serviceId + "] no existe");

        String groupId = data.getString("GROUPID");
        ContactGroup group = service.getUser().getGroups().getById(groupId);
        if (group == null) throw new AppException("El grupo [" + groupId + "] no existe");

        Pattern userName = Utils.wildcardToPattern(data.getString("USERNAME"));
        Pattern givenNames = Utils.wildcardToPattern(data.getString("GIVENNAMES"));
        Pattern fatherName = Utils.wildcardToPattern(data.getString("FATHERNAME"));
        Pattern motherName = Utils.wildcardToPattern(data.getString("MOTHERNAME"));
        Pattern companyName = Utils.wildcardToPattern(data.getString("COMPANYNAME"));
        boolean match;
        User user = service.getUser();
        List<String> results = new ArrayList<String>();

        for (User cursor : server.getUsers()) {
            // The requesting user and anyone whose user name is already in the target group are
            // never candidates.
            if (!user.equals(cursor) && !group.containsContact(cursor.getUserName())) {
                // A null pattern puts no limit on its field, so when all five are null every
                // remaining user matches. Each test runs only while match is still true, so the
                // first field that fails skips the rest.
                match = true;
                // matches() succeeds only when the pattern covers the whole field, not just part
                // of it.
                if (userName != null) match = userName.matcher(cursor.getUserName()).matches();
                if (match && (givenNames != null)) match = givenNames.matcher(cursor
                                .getGivenNames()).matches();
                if (match && (fatherName != null)) match = fatherName.matcher(cursor.getFatherName())
                                .matches();
                if (match && (motherName != null)) match = motherName.matcher(cursor.getMotherName())
                                .matches();
                if (match && (companyName != null)) match = companyName.matcher(
                                cursor.getCompanyName()).matches();
                if (match) results.add(cursor.getUserName());
            }
        }

        // The results are stored on the service before processServiceUsers is called, because that
        // method is handed only the context and a message holding the service id and LASTUSER.
        service.setSubscriptions(results);
        LayoutMessage message = new LayoutMessage();
        message.setLayout(server.getLayout("IMS_SERVICEUSERS"));
        message.setString("SERVICEID", service.getId());
        message.setInteger("LASTUSER", 0);
        processServiceUsers(context, message);
    }
}
