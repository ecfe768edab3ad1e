package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.backup.Utils;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.MemberRegistry;
import cl.pelnorex.imserver.model.SessionMember;
import cl.pelnorex.imserver.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Este comando es usado por el lado cliente para buscar un grupo de 
 * nuevos miembros para una sesión de chat. Cada parámetro de búsqueda
 * es un patrón. El servidor busca usuarios con estas restricciones
 * y los envía como es hecho con el método processSessionMembers.
 */
public final class SearchMembersHandler extends AbstractUserListListener {

    public SearchMembersHandler(ServerApp aServer) {
        super(aServer);
    }

    @Override
    public final void dispatch(final RequestContext aContext) throws Exception {

        // Get the message parameters
        LayoutMessage message = aContext.getLayoutMessage("IMC_SEARCHMEMBERS");
        String sessionID = message.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionID);

        // Validate parameters
        if (session == null) {
            throw new AppException("La sesión [" + sessionID + "] no existe");
        }
        MemberRegistry members = session.getMembers();

        String memberName = message.getString("MEMBERNAME");
        SessionMember member = members.getMember(memberName);
        if (member == null) {
            throw new AppException("El miembro [" + memberName + "] no existe");
        }
        String sessionUser = member.getUser().getUserName();

        // Convert the search parameters into patterns
        Pattern uid = Utils.wildcardToPattern(message.getString("USERNAME"));
        Pattern given = Utils.wildcardToPattern(message.getString("GIVENNAMES"));
        Pattern father = Utils.wildcardToPattern(message.getString("FATHERNAME"));
        Pattern mother = Utils.wildcardToPattern(message.getString("MOTHERNAME"));
        Pattern company = Utils.wildcardToPattern(message.getString("COMPANYNAME"));

        // Perform search on users currently connected
        List<User> foundUsers = new ArrayList<User>();
        for (User user : server.getUsers()) {
            if (user.getService() == null) {
                continue;   // Not currently connected
            }
            if (members.contains(user.getUserName())) {
                continue;   // Already a session member
            }
            if (user.isBlocked(sessionUser)) {
                continue;   // Blocked with respect to the searching member
            }
            boolean matches = true;
            if (uid != null) {
                matches = uid.matcher(user.getUserName()).matches();
            }
            if (matches && (given != null)) {
                matches = given.matcher(user.getGivenNames()).matches();
            }
            if (matches && (father != null)) {
                matches = father.matcher(user.getFatherName()).matches();
            }
            if (matches && (mother != null)) {
                matches = mother.matcher(user.getMotherName()).matches();
            }
            if (matches && (company != null)) {
                matches = company.matcher(user.getCompanyName()).matches();
            }
            if (matches) {
                foundUsers.add(user);
            }
        }
        
        // Save search results in member and start sending back to client
        member.setSearchResults(foundUsers);
        message = new LayoutMessage();
        message.setLayout(server.getLayout("IMC_SESSIONUSERS"));
        message.setString("SESSIONID", session.getId());
        message.setString("MEMBERNAME", memberName);
        message.setInteger("LASTUSER", 0);
        processSessionMembers(aContext, message);
    }
}
