/*
 * Drives the user services end to end: each test starts a server with ana logged in, sends
 * requests by service and layout name, and checks the reply and the multicasts they produce.
 * Outputs are looked up by a header such as "reply SERVICE LAYOUT" or "multicast TARGET LAYOUT"
 * and read field by field, with occurs rows as NAME[row]. The service, group and session ids the
 * helpers return are fed back as SERVICEID, GROUPID and SESSIONID, so the order of calls within a
 * test matters. Some tests also read server state through app to confirm presence, groups,
 * sessions and services.
 */
package cl.pelnorex.imserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.imserver.model.UserState;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Los servicios de usuario. */
class UserJobsTest extends ServerTestBase {

    /**
     * The id that login returns for ana's service; requests send it as SERVICEID and it names
     * ana's multicast target.
     */
    String ana;

    @BeforeEach
    void startServer() throws Exception {
        // A fresh server and a fresh login before every test, so no groups, contacts or sessions
        // carry over between tests.
        start();
        ana = login("ana");
    }

    @Test
    void newServiceSetsTheUserOnlineAndReplies() {
        String beto = login("beto");
        addContact(beto, addGroup(beto, "Amigos"), "ana");
        // Ana's setup service is ended first so NewService opens a new one; beto already lists her
        // in a group, so he must hear of her coming online.
        send("EndService", "IMS_ENDSERVICE", "SERVICEID=" + ana);
        List<Out> outs = send("NewService", "IMS_NEWSERVICE", "USERNAME=ana", "USERCODE=3", "TERMINAL=t1", "HOSTNAME=pc");
        Out reply = find(outs, "reply NewService IMS_USER");
        assertEquals("1", reply.get("USERSTATE"));
        assertEquals("Ana María", reply.get("GIVENNAMES"));
        // Service ids are the server's unique id followed by "S", just as group ids use "G".
        assertTrue(reply.get("SERVICEID").startsWith(app.getUniqueId() + "S"));
        assertEquals("1", find(outs, "multicast " + beto + " IMS_USER").get("USERSTATE"));
        assertEquals(UserState.ONLINE, app.getUsers().getUser("ana").getPresence());
    }

    @Test
    void getContactsListsTheGroup() {
        String group = addGroup(ana, "Amigos");
        addContact(ana, group, "beto");
        Out reply = find(send("GetContacts", "IMS_GETCONTACTS", "SERVICEID=" + ana, "GROUPID=" + group), "reply GetContacts IMS_SERVICEUSERS");
        assertEquals("beto", reply.get("USERNAME[0]"));
        assertEquals("Núñez", reply.get("FATHERNAME[0]"));
        // Beto never logged in during this test, so he is listed with state 0.
        assertEquals("0", reply.get("USERSTATE[0]"));
        assertNull(reply.get("USERNAME[1]"));
        // With a single contact the reply has no further page, so LASTUSER is 0; compare
        // serviceUsersSendsTheNextPage, where it is 10.
        assertEquals("0", reply.get("LASTUSER"));
    }

    @Test
    void getGroupsListsIdsAndTitles() {
        String group = addGroup(ana, "Amigos");
        addGroup(ana, "Trabajo");
        Out reply = find(send("GetGroups", "IMS_GETGROUPS", "SERVICEID=" + ana), "reply GetGroups IMS_GETGROUPS");
        // The order of the groups in the reply is not fixed, so titles are compared as a set and
        // the id is looked for in either row.
        assertEquals(Set.of("Amigos", "Trabajo"), Set.of(reply.get("GROUPTITLE[0]"), reply.get("GROUPTITLE[1]")));
        assertTrue(group.equals(reply.get("GROUPID[0]")) || group.equals(reply.get("GROUPID[1]")));
    }

    @Test
    void getUserPrivateGivesDataToWhomTheUserAllows() {
        String beto = login("beto");
        // Beto is in none of ana's groups, so whether he gets her EMAIL rests only on the privacy
        // level set here.
        send("ChangeState", "IMS_USER", "SERVICEID=" + ana, "PRIVACY=2");
        Out reply = find(send("GetUserPrivate", "IMS_USERPRIVATE", "SERVICEID=" + beto, "USERNAME=ana"), "reply GetUserPrivate IMS_USERPRIVATE");
        assertEquals("ana@acme.cl", reply.get("EMAIL"));
    }

    @Test
    void searchUsersFindsByWildcardsOutsideTheGroup() {
        String beto = login("beto");
        String group = addGroup(beto, "Trabajo");
        // Parentheses in the pattern are taken literally and the match ignores case; the reply
        // holds ana alone.
        Out reply = find(send("SearchUsers", "IMS_SEARCHUSERS", "SERVICEID=" + beto, "GROUPID=" + group, "COMPANYNAME=acme (chile)"),
            "reply SearchUsers IMS_SERVICEUSERS");
        assertEquals("ana", reply.get("USERNAME[0]"));
        assertNull(reply.get("USERNAME[1]"));
        addContact(beto, group, "ana");
        // Once ana is in GROUPID, even "*" returns nobody, so users already in the searched group
        // are left out.
        reply = find(send("SearchUsers", "IMS_SEARCHUSERS", "SERVICEID=" + beto, "GROUPID=" + group, "USERNAME=*"), "reply SearchUsers IMS_SERVICEUSERS");
        assertNull(reply.get("USERNAME[0]"));
    }

    @Test
    void serviceUsersSendsTheNextPage() throws Exception {
        setUsers("ana", "u10", "u11", "u12", "u13", "u14", "u15", "u16", "u17", "u18", "u19", "u20");
        // The user set is replaced, so the server is started again and ana logs in anew to get a
        // service of the restarted server.
        start();
        ana = login("ana");
        String group = addGroup(ana, "Todos");
        for (int i = 10; i <= 20; i++) {
            addContact(ana, group, "u" + i);
        }
        Out first = find(send("GetContacts", "IMS_GETCONTACTS", "SERVICEID=" + ana, "GROUPID=" + group), "reply GetContacts IMS_SERVICEUSERS");
        // Eleven contacts: the first page ends with LASTUSER 10, and asking from 10 gives the one
        // user left with LASTUSER 0, so the first page held ten.
        assertEquals("10", first.get("LASTUSER"));
        Out next = find(send("ServiceUsers", "IMS_SERVICEUSERS", "SERVICEID=" + ana, "LASTUSER=10"), "reply ServiceUsers IMS_SERVICEUSERS");
        // Which user lands on the second page is not fixed, so only the name's form is checked.
        assertTrue(next.get("USERNAME[0]").matches("u\\d\\d"));
        assertNull(next.get("USERNAME[1]"));
        assertEquals("0", next.get("LASTUSER"));
    }

    @Test
    void addGroupReturnsTheGroupOfThatTitle() {
        String group = addGroup(ana, "Amigos");
        assertTrue(group.startsWith(app.getUniqueId() + "G"));
        // Adding a title that already exists returns the existing group rather than a second one.
        assertEquals(group, addGroup(ana, "Amigos"));
    }

    @Test
    void renameGroupRekeysItsTitle() {
        String group = addGroup(ana, "Amigos");
        List<Out> outs = send("RenameGroup", "IMS_GROUP", "SERVICEID=" + ana, "GROUPID=" + group, "GROUPTITLE=Trabajo");
        assertEquals("RenameGroup OK", find(outs, "reply RenameGroup").text());
        // After the rename the group is found under "Trabajo", and "Amigos" makes a new group,
        // which the last request then collides with.
        assertEquals(group, addGroup(ana, "Trabajo"));
        assertNotEquals(group, addGroup(ana, "Amigos"));
        assertEquals("Ya existe otro grupo llamado [Amigos]",
            error(send("RenameGroup", "IMS_GROUP", "SERVICEID=" + ana, "GROUPID=" + group, "GROUPTITLE=Amigos"), "RenameGroup"));
    }

    @Test
    void removeGroupDeletesIt() {
        String group = addGroup(ana, "Amigos");
        assertEquals("RemoveGroup OK", find(send("RemoveGroup", "IMS_GROUP", "SERVICEID=" + ana, "GROUPID=" + group), "reply RemoveGroup").text());
        assertNull(find(send("GetGroups", "IMS_GETGROUPS", "SERVICEID=" + ana), "reply GetGroups IMS_GETGROUPS").get("GROUPID[0]"));
        // Adding the removed title again gives a different id from the removed group.
        assertNotEquals(group, addGroup(ana, "Amigos"));
    }

    @Test
    void addContactRepliesTheContactAndTellsHim() {
        String beto = login("beto");
        List<Out> outs = addContact(ana, addGroup(ana, "Amigos"), "beto");
        Out reply = find(outs, "reply AddContact IMS_USER");
        assertEquals("beto", reply.get("USERNAME"));
        // The reply describes the added contact but carries the requester's own SERVICEID.
        assertEquals(ana, reply.get("SERVICEID"));
        assertEquals("ana", find(outs, "multicast " + beto + " IMS_USER").get("USERNAME"));
    }

    @Test
    void allowBlockHidesThePresenceOfTheBlocker() {
        String beto = login("beto");
        addContact(ana, addGroup(ana, "Amigos"), "beto");
        // Beto blocks ana; she then sees him offline (state 0) although he is logged in, and
        // unblocking shows him online (1) again.
        List<Out> outs = send("AllowBlock", "IMS_CONTACT", "SERVICEID=" + beto, "USERNAME=ana", "BLOCKED=1");
        assertEquals("1", find(outs, "reply AllowBlock IMS_USER").get("BLOCKED"));
        Out event = find(outs, "multicast " + ana + " IMS_USER");
        assertEquals("beto", event.get("USERNAME"));
        assertEquals("0", event.get("USERSTATE"));
        outs = send("AllowBlock", "IMS_CONTACT", "SERVICEID=" + beto, "USERNAME=ana", "BLOCKED=0");
        assertEquals("1", find(outs, "multicast " + ana + " IMS_USER").get("USERSTATE"));
    }

    @Test
    void removeContactTakesHimOutOfTheGroup() {
        String beto = login("beto");
        String group = addGroup(ana, "Amigos");
        addContact(ana, group, "beto");
        List<Out> outs = send("RemoveContact", "IMS_CONTACT", "SERVICEID=" + ana, "GROUPID=" + group, "USERNAME=beto");
        assertEquals("RemoveContact OK", find(outs, "reply RemoveContact").text());
        assertEquals("ana", find(outs, "multicast " + beto + " IMS_USER").get("USERNAME"));
        // The user record is checked directly to confirm beto left every group, not only the one
        // named.
        assertFalse(app.getUsers().getUser("ana").isInAnyGroup("beto"));
    }

    @Test
    void changeStateTellsTheContacts() {
        String beto = login("beto");
        addContact(beto, addGroup(beto, "Amigos"), "ana");
        List<Out> outs = send("ChangeState", "IMS_USER", "SERVICEID=" + ana, "USERSTATE=0");
        assertEquals("0", find(outs, "reply ChangeState IMS_USER").get("USERSTATE"));
        assertEquals("0", find(outs, "multicast " + beto + " IMS_USER").get("USERSTATE"));
        // USERSTATE 0 from the client maps to UserState.OFFLINE in the model.
        assertEquals(UserState.OFFLINE, app.getUsers().getUser("ana").getPresence());
    }

    @Test
    void rejectInvitationTellsTheSession() {
        String session = newSession(ana);
        // Beto was never invited; the rejection is still announced to the session, with the
        // session id as the multicast target.
        List<Out> outs = send("RejectInvitation", "IMC_INVITATION", "SERVICEID=" + login("beto"), "SESSIONID=" + session);
        assertEquals("RejectInvitation OK", find(outs, "reply RejectInvitation").text());
        Out event = find(outs, "multicast " + session + " IMC_INVITATION");
        assertEquals("beto", event.get("USERNAME"));
        assertEquals("1", event.get("REJECTED"));
    }

    @Test
    void endServiceDisconnectsAndLeavesEverySession() {
        String first = newSession(ana);
        String second = newSession(ana);
        List<Out> outs = send("EndService", "IMS_ENDSERVICE", "SERVICEID=" + ana);
        assertEquals("EndService OK", find(outs, "reply EndService").text());
        // Both sessions had only ana, so each gets IMC_ENDSESSION and the session registry ends up
        // empty.
        assertTrue(has(outs, "multicast " + first + " IMC_ENDSESSION") && has(outs, "multicast " + second + " IMC_ENDSESSION"));
        assertTrue(app.getSessions().getAllSessions().isEmpty());
        assertNull(app.getServices().getById(ana));
        assertEquals(UserState.OFFLINE, app.getUsers().getUser("ana").getPresence());
    }
}
