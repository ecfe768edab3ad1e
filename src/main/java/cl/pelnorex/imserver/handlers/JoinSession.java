/*
 * Adds a user to a chat session and updates everyone involved. It adds the user named by
 * MEMBERNAME through getOrAddMember and records a list of all current members as that member's
 * search results. The first page of that list goes out through processSessionMembers. The same
 * message object is then turned into an IMC_INVITATION announcing the user on the session's
 * multicast channel, and the session's admins are told it was modified.
 */
package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.EventType;
import cl.pelnorex.imserver.model.MemberRegistry;
import cl.pelnorex.imserver.model.SessionMember;
import cl.pelnorex.imserver.model.User;

import java.util.ArrayList;
import java.util.List;

/** Procesador de {@code IMC_JOINSESSION}. */
public final class JoinSession extends AbstractUserListListener {
    public JoinSession(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMC_JOINSESSION");
        String sessionId = data.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionId);
        if (session == null) throw new AppException("La sesión [" + sessionId + "] no existe");

        String memberName = data.getString("MEMBERNAME");
        // The user is looked up among all server users, not among the session's members.
        User user = server.getUsers().getUser(memberName);
        if (user == null) throw new AppException("El miembro [" + memberName + "] no existe");

        MemberRegistry members = session.getMembers();
        SessionMember newMember = members.getOrAddMember(user);
        List<User> results = new ArrayList<User>(members.size());

        // The list is built after the add, so it includes the joining user.
        for (SessionMember cursor : members)
            results.add(cursor.getUser());
        newMember.setSearchResults(results);

        data = new LayoutMessage();
        data.setLayout(server.getLayout("IMC_SESSIONUSERS"));
        data.setString("SESSIONID", session.getId());
        data.setString("MEMBERNAME", memberName);
        data.setInteger("LASTUSER", 0);
        processSessionMembers(context, data);

        // The message that processSessionMembers received is reused for the announcement. It gets
        // a new layout and empty text, and REJECTED is 0 because it reports a join rather than a
        // refusal.
        data.setLayout(server.getLayout("IMC_INVITATION"));
        data.setText("");
        data.setInteger("REJECTED", 0);
        data.setInteger("USERSTATE", user.getPresence().getId());
        data.setString("COMPANYNAME", user.getCompanyName());
        data.setString("MOTHERNAME", user.getMotherName());
        data.setString("FATHERNAME", user.getFatherName());
        data.setString("GIVENNAMES", user.getGivenNames());
        data.setString("USERNAME", user.getUserName());
        server.sendMulticast(session.getMcastName(), data);
        session.notifyAdmins(EventType.MODIFIED);
    }
}
