/*
 * Invites the contacts in one of a session member's groups to that chat session. After validating
 * the session, the member and the group, it replies OK to the requester. It then builds a single
 * IMC_INVITATION message with the inviter's presence and names and multicasts that message to the
 * service channel of each eligible contact.
 */
package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.ContactGroup;
import cl.pelnorex.imserver.model.MemberRegistry;
import cl.pelnorex.imserver.model.SessionMember;
import cl.pelnorex.imserver.model.User;

/** Procesador de {@code IMC_INVITEGROUP}. */
public final class InviteGroup extends AbstractUserListListener {
    public InviteGroup(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMC_INVITEGROUP");
        String sessionId = data.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionId);
        if (session == null) throw new AppException("La sesión [" + sessionId + "] no existe");

        MemberRegistry members = session.getMembers();
        String memberName = data.getString("MEMBERNAME");
        SessionMember member = members.getMember(memberName);
        if (member == null) throw new AppException("El miembro [" + memberName + "] no existe");

        User user = member.getUser();
        String groupId = data.getString("GROUPID");
        ContactGroup group = user.getGroups().getById(groupId);
        if (group == null) throw new AppException("El grupo [" + groupId + "] no existe");

        String userName = user.getUserName();
        // The requester gets OK before any invitation is sent, so the reply does not depend on how
        // many contacts are reached.
        context.sendReply(context.getServiceName() + " OK");

        // A new message replaces the request, so the invitation carries only the fields set here.
        // One instance is reused for every contact.
        data = new LayoutMessage();
        data.setLayout(server.getLayout("IMC_INVITATION"));
        data.setInteger("REJECTED", 0);
        data.setInteger("USERSTATE", user.getPresence().getId());
        data.setString("COMPANYNAME", user.getCompanyName());
        data.setString("MOTHERNAME", user.getMotherName());
        data.setString("FATHERNAME", user.getFatherName());
        data.setString("GIVENNAMES", user.getGivenNames());
        data.setString("USERNAME", userName);
        data.setString("SESSIONID", session.getId());

        User contact;
        ClientService contactService;

        // Iterating the group yields contact user names, which are resolved to users through the
        // server's user registry.
        for (String contactName : group) {
            contact = server.getUsers().getUser(contactName);
            contactService = contact.getService();
            // A contact is skipped if it has no service, if it has blocked the inviter, or if it
            // is already a session member. Unlike in SendInvitation, a skipped contact produces no
            // rejection reply.
            if ((contactService != null) && !contact.isBlocked(userName) && !members
                            .contains(contactName)) server.sendMulticast(contactService
                            .getMcastName(), data);
        }
    }
}
