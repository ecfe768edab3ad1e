/*
 * Handles one session member inviting a single user to a chat session. After checking the session,
 * the inviting member and the target user, it answers in one of three ways using the same
 * IMC_INVITATION message. The invitation is refused if the target has blocked the inviter, or
 * refused if the target has no service. Otherwise the message is filled with the inviter's
 * details, multicast to the target's service channel and also returned to the requester.
 */
package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.MemberRegistry;
import cl.pelnorex.imserver.model.SessionMember;
import cl.pelnorex.imserver.model.User;

/** Procesador de {@code IMC_INVITATION}. */
public final class SendInvitation extends AbstractUserListListener {
    public SendInvitation(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMC_INVITATION");
        String sessionId = data.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionId);
        if (session == null) throw new AppException("La sesión [" + sessionId + "] no existe");

        MemberRegistry members = session.getMembers();
        String memberName = data.getString("MEMBERNAME");
        SessionMember member = members.getMember(memberName);
        if (member == null) throw new AppException("El miembro [" + memberName + "] no existe");

        User user = member.getUser();
        String userName = data.getString("USERNAME");
        User contact = server.getUsers().getUser(userName);
        if (contact == null) throw new AppException("El usuario [" + userName + "] no existe");
        // Inviting a user who is already a session member is treated as an error.
        if (members.contains(userName)) throw new AppException(
                        "El contacto ya es un miembro de la sesión");
        // The block check comes before the connection check, so a blocked inviter gets the "no
        // está disponible" reason even when the target is also offline.
        if (contact.isBlocked(user.getUserName())) {
            data.setString("REASON", "no está disponible");
            data.setInteger("REJECTED", 1);
            // Both rejections describe the invited contact, giving the requester that contact's
            // presence and names.
            data.setInteger("USERSTATE", contact.getPresence().getId());
            data.setString("COMPANYNAME", contact.getCompanyName());
            data.setString("MOTHERNAME", contact.getMotherName());
            data.setString("FATHERNAME", contact.getFatherName());
            data.setString("GIVENNAMES", contact.getGivenNames());
            data.setString("USERNAME", contact.getUserName());
            context.sendReply(data);
            return;
        }
        ClientService contactService = contact.getService();
        if (contactService == null) {
            data.setString("REASON", "está desconectado");
            data.setInteger("REJECTED", 1);
            data.setInteger("USERSTATE", contact.getPresence().getId());
            data.setString("COMPANYNAME", contact.getCompanyName());
            data.setString("MOTHERNAME", contact.getMotherName());
            data.setString("FATHERNAME", contact.getFatherName());
            data.setString("GIVENNAMES", contact.getGivenNames());
            data.setString("USERNAME", contact.getUserName());
            context.sendReply(data);
        } else {
            // On success the fields describe the inviter instead, because the same message is
            // delivered to the contact. REASON is set empty since no refusal applies.
            data.setString("REASON", "");
            data.setInteger("REJECTED", 0);
            data.setInteger("USERSTATE", user.getPresence().getId());
            data.setString("COMPANYNAME", user.getCompanyName());
            data.setString("MOTHERNAME", user.getMotherName());
            data.setString("FATHERNAME", user.getFatherName());
            data.setString("GIVENNAMES", user.getGivenNames());
            data.setString("USERNAME", user.getUserName());
            server.sendMulticast(contactService.getMcastName(), data);
            // The requester receives exactly the message sent to the contact, so its USERNAME is
            // the inviter's own name rather than the invited user's.
            context.sendReply(data);
        }
    }
}
