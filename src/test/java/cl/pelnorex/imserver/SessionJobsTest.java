/*
 * Tests the chat-session and file-transfer services. Before each test the server starts with ana
 * and beto logged in, and ana opens a session. The tests drive joins, invitations, searches and
 * messages through requests, and check the reply blocks and the multicasts to the session id or to
 * a member's service id. File tests upload through NewSendFile and SendFile, then read back
 * through NewReceiveFile and ReceiveFile.
 */
package cl.pelnorex.imserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.imserver.backup.Utils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Los servicios de sesiones de chat y de transferencia de archivos. */
class SessionJobsTest extends ServerTestBase {

    /**
     * Service ids of ana and beto and the id of ana's session, set anew before each test.
     */
    String ana;
    String beto;
    String session;

    @BeforeEach
    void startServer() throws Exception {
        start();
        ana = login("ana");
        beto = login("beto");
        session = newSession(ana);
    }

    /**
     * Declares the file at its exact length and sends all its bytes in one part, which completes
     * the upload.
     */
    private String uploaded(String name, byte[] data) {
        String file = newFile(session, name, data.length);
        sendPart(session, file, data);
        return file;
    }

    @Test
    void newSessionMakesTheUserItsMember() {
        // A session id starts with the server's unique id followed by "C".
        assertTrue(session.startsWith(app.getUniqueId() + "C"));
        assertTrue(app.getSessions().getById(session).getMembers().contains("ana"));
    }

    @Test
    void joinSessionRepliesTheMembersAndTellsTheSession() {
        List<Out> outs = join(session, "beto");
        Out reply = find(outs, "reply JoinSession IMC_SESSIONUSERS");
        // The order of the two names is not fixed, so they are compared as a set.
        assertEquals(Set.of("ana", "beto"), Set.of(reply.get("USERNAME[0]"), reply.get("USERNAME[1]")));
        Out event = find(outs, "multicast " + session + " IMC_INVITATION");
        assertEquals("beto", event.get("USERNAME"));
        // REJECTED 0 marks the join as accepted.
        assertEquals("0", event.get("REJECTED"));
    }

    @Test
    void inviteGroupInvitesTheContactsOnline() {
        String group = addGroup(ana, "Amigos");
        addContact(ana, group, "beto");
        List<Out> outs = send("InviteGroup", "IMC_INVITEGROUP", "SESSIONID=" + session, "MEMBERNAME=ana", "GROUPID=" + group);
        assertEquals("InviteGroup OK", find(outs, "reply InviteGroup").text());
        // beto is an online contact in ana's group, so the invitation goes to his service id.
        Out invitation = find(outs, "multicast " + beto + " IMC_INVITATION");
        assertEquals("ana", invitation.get("USERNAME"));
        assertEquals(session, invitation.get("SESSIONID"));
    }

    @Test
    void inviteMemberSendsTheInvitation() {
        List<Out> outs = send("InviteMember", "IMC_INVITATION", "SESSIONID=" + session, "MEMBERNAME=ana", "USERNAME=beto");
        assertEquals("0", find(outs, "reply InviteMember IMC_INVITATION").get("REJECTED"));
        assertEquals("ana", find(outs, "multicast " + beto + " IMC_INVITATION").get("USERNAME"));
    }

    @Test
    void inviteMemberIsRefusedWhenBlockedOfflineOrMember() {
        send("AllowBlock", "IMS_CONTACT", "SERVICEID=" + beto, "USERNAME=ana", "BLOCKED=1");
        // beto has blocked ana, so the invitation is refused with a reason and never reaches his
        // service.
        List<Out> outs = send("InviteMember", "IMC_INVITATION", "SESSIONID=" + session, "MEMBERNAME=ana", "USERNAME=beto");
        assertEquals("no está disponible", find(outs, "reply InviteMember IMC_INVITATION").get("REASON"));
        assertFalse(has(outs, "multicast " + beto + " IMC_INVITATION"));
        send("AllowBlock", "IMS_CONTACT", "SERVICEID=" + beto, "USERNAME=ana", "BLOCKED=0");
        // After the unblock, beto's service is ended, so the refusal now reports him as
        // disconnected, with REJECTED 1.
        send("EndService", "IMS_ENDSERVICE", "SERVICEID=" + beto);
        Out reply = find(send("InviteMember", "IMC_INVITATION", "SESSIONID=" + session, "MEMBERNAME=ana", "USERNAME=beto"),
            "reply InviteMember IMC_INVITATION");
        assertEquals("está desconectado", reply.get("REASON"));
        assertEquals("1", reply.get("REJECTED"));
        // Once beto is a member, inviting him is an error instead of a refusal reply.
        join(session, "beto");
        assertEquals("El contacto ya es un miembro de la sesión",
            error(send("InviteMember", "IMC_INVITATION", "SESSIONID=" + session, "MEMBERNAME=ana", "USERNAME=beto"), "InviteMember"));
    }

    @Test
    void searchMembersFindsUsersOnlineOutsideTheSession() {
        // "NÚÑ*" matches "núñez", so the search treats a trailing asterisk as a prefix match and
        // ignores case. ana is left out because she is a session member, leaving only beto.
        Out reply = find(send("SearchMembers", "IMC_SEARCHMEMBERS", "SESSIONID=" + session, "MEMBERNAME=ana", "FATHERNAME=NÚÑ*"),
            "reply SearchMembers IMC_SESSIONUSERS");
        assertEquals("beto", reply.get("USERNAME[0]"));
        assertNull(reply.get("USERNAME[1]"));
    }

    @Test
    void sessionUsersSendsTheNextPage() throws Exception {
        // ana plus eleven users, u10 to u20.
        setUsers("ana", "u10", "u11", "u12", "u13", "u14", "u15", "u16", "u17", "u18", "u19", "u20");
        start();
        session = newSession(login("ana"));
        for (int i = 10; i <= 20; i++) {
            login("u" + i);
        }
        // Eleven online users are outside the session. The first page holds ten of them and
        // reports LASTUSER=10.
        Out first = find(send("SearchMembers", "IMC_SEARCHMEMBERS", "SESSIONID=" + session, "MEMBERNAME=ana"), "reply SearchMembers IMC_SESSIONUSERS");
        assertEquals("10", first.get("LASTUSER"));
        Out next = find(send("SessionUsers", "IMC_SESSIONUSERS", "SESSIONID=" + session, "MEMBERNAME=ana", "LASTUSER=10"),
            "reply SessionUsers IMC_SESSIONUSERS");
        assertNotNull(next.get("USERNAME[0]"));
        assertNull(next.get("USERNAME[1]"));
        assertEquals("0", next.get("LASTUSER"));
    }

    @Test
    void sessionTextGoesToTheSession() {
        List<Out> outs = send("SessionText", "IMC_SESSIONTEXT", "SESSIONID=" + session, "MEMBERNAME=ana", "TEXT=Hola Beto");
        assertEquals("Hola Beto", find(outs, "multicast " + session + " IMC_SESSIONTEXT").get("TEXT"));
        assertEquals("SessionText OK", find(outs, "reply SessionText").text());
    }

    @Test
    void sessionMessageGoesToTheSessionForAMember() {
        join(session, "beto");
        List<Out> outs = send("SessionMessage", "IMC_SESSIONMESSAGE", "SESSIONID=" + session, "MEMBERNAME=ana", "TARGETNAME=beto", "TEXT=Solo a ti");
        Out message = find(outs, "multicast " + session + " IMC_SESSIONMESSAGE");
        assertEquals("beto", message.get("TARGETNAME"));
        assertEquals("Solo a ti", message.get("TEXT"));
        // A target that is not a known user is an error.
        assertEquals("El usuario [carla] no existe", error(send("SessionMessage", "IMC_SESSIONMESSAGE",
            "SESSIONID=" + session, "MEMBERNAME=ana", "TARGETNAME=carla", "TEXT=x"), "SessionMessage"));
    }

    @Test
    void newSendFileOpensATransfer() {
        String file = newFile(session, "nota.txt", 5);
        assertEquals("nota.txt", app.getSessions().getById(session).getFiles().getTransfer(file).getFileName());
    }

    @Test
    void sendFileTellsTheSessionWhenComplete() {
        String file = newFile(session, "nota.txt", 4);
        // Only 2 of the 4 declared bytes arrive. The sender gets a reply, but the session is not
        // told yet.
        List<Out> outs = sendPart(session, file, "ho".getBytes(StandardCharsets.UTF_8));
        assertEquals(file, find(outs, "reply SendFile IMC_FILETRANSFER").get("FILEID"));
        assertFalse(has(outs, "multicast " + session + " IMC_FILETRANSFER"));
        // The last 2 bytes complete the file. The session then gets a multicast with the name and
        // the declared size.
        Out done = find(sendPart(session, file, "la".getBytes(StandardCharsets.UTF_8)), "multicast " + session + " IMC_FILETRANSFER");
        assertEquals("nota.txt", done.get("FILEDATA"));
        assertEquals("4", done.get("FILESIZE"));
    }

    @Test
    void newReceiveFileRepliesNameSizeAndPartSize() {
        String file = uploaded("nota.txt", new byte[] {1, 2, 3});
        Out reply = find(send("NewReceiveFile", "IMC_FILETRANSFER", "SESSIONID=" + session, "FILEID=" + file), "reply NewReceiveFile IMC_FILETRANSFER");
        assertEquals("nota.txt", reply.get("FILEDATA"));
        assertEquals("3", reply.get("FILESIZE"));
        // The part size the server offers for reading is 3072, even though the file is only 3
        // bytes.
        assertEquals("3072", reply.get("PARTSIZE"));
    }

    @Test
    void receiveFileRepliesTheRequestedPart() {
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String file = uploaded("datos.bin", data);
        // The read is clipped to the file's end: from offset 250 in a 256-byte file only 256 − 250
        // = 6 bytes come back, holding the values 250 to 255.
        Out part = find(receive(session, file, 250, 100), "reply ReceiveFile IMC_FILETRANSFER");
        assertEquals("6", part.get("PARTSIZE"));
        assertArrayEquals(new byte[] {(byte) 250, (byte) 251, (byte) 252, (byte) 253, (byte) 254, (byte) 255}, Utils.decodeBytes(part.get("FILEDATA")));
    }

    @Test
    void endSessionRemovesTheMemberAndTheEmptiedSession() {
        join(session, "beto");
        uploaded("nota.txt", new byte[] {1});
        List<Out> outs = send("EndSession", "IMC_ENDSESSION", "SESSIONID=" + session, "MEMBERNAME=ana");
        assertEquals("ana", find(outs, "multicast " + session + " IMC_ENDSESSION").get("MEMBERNAME"));
        // The session survives while beto is still a member.
        assertFalse(app.getSessions().getById(session).getMembers().contains("ana"));
        send("EndSession", "IMC_ENDSESSION", "SESSIONID=" + session, "MEMBERNAME=beto");
        // The last member's leaving removes the session and deletes its uploaded file from the
        // transfer folder.
        assertNull(app.getSessions().getById(session));
        assertEquals(0, dir.resolve("transfer").toFile().list().length);
    }
}
