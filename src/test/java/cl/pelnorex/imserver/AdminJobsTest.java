/*
 * Tests the administrator services against a running server. An admin is created and optionally
 * subscribed to events with AutoRefresh. Each test then sends requests and checks the replies and
 * the multicasts addressed to the admin id: service lists, reloads, stopped services, sessions,
 * files and admin removal. The superclass loads the users ana and beto before this class's setup
 * starts the server.
 */
package cl.pelnorex.imserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Los servicios de administración. */
class AdminJobsTest extends ServerTestBase {

    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    @Test
    void newAdminRepliesItsId() {
        // The ADMINID in the reply must resolve in the server's admin registry.
        Out reply = find(send("NewAdmin", "IMA_NEWADMIN", "USERNAME=root", "USERCODE=7"), "reply NewAdmin IMA_NEWADMIN");
        assertNotNull(app.getAdmins().getAdmin(reply.get("ADMINID")));
    }

    @Test
    void autoRefreshSendsServiceEventsToTheAdmin() {
        String admin = find(send("NewAdmin", "IMA_NEWADMIN"), "reply NewAdmin IMA_NEWADMIN").get("ADMINID");
        // With AUTOREFRESH=1 the admin is subscribed, so the service created next is announced as
        // an IMA_SERVICES multicast addressed to the admin id.
        assertEquals("AutoRefresh Enabled OK",
            find(send("AutoRefresh", "IMA_AUTOREFRESH", "ADMINID=" + admin, "AUTOREFRESH=1"), "reply AutoRefresh").text());
        Out event = find(send("NewService", "IMS_NEWSERVICE", "USERNAME=ana"), "multicast " + admin + " IMA_SERVICES");
        assertEquals("ana", event.get("USERNAME[0]"));
        // A LASTSERVICE of 0 is what the last page of a list carries, as the paging test below
        // shows.
        assertEquals("0", event.get("LASTSERVICE"));
    }

    @Test
    void reloadUsersTellsTheAdmins() {
        String admin = admin();
        List<Out> outs = send("ReloadUsers", "IMA_RELOADUSERS", "ADMINID=" + admin);
        assertEquals("ReloadUsers OK", find(outs, "reply ReloadUsers").text());
        // The message counts the two users that the superclass loaded.
        assertTrue(find(outs, "multicast " + admin + " IMA_ASYNCMESSAGE").get("MESSAGE").startsWith("La recarga de usuarios mantuvo 2 usuarios"));
    }

    @Test
    void stopServiceEndsOneServiceOrAll() {
        String ana = login("ana");
        String beto = login("beto");
        String admin = admin();
        // A concrete SERVICEID ends only that service. The service's owner receives
        // IMS_ENDSERVICE, and beto's service survives.
        List<Out> outs = send("StopService", "IMA_STOPSERVICE", "ADMINID=" + admin, "SERVICEID=" + ana);
        assertEquals(ana, find(outs, "multicast " + ana + " IMS_ENDSERVICE").get("SERVICEID"));
        assertEquals("StopService OK", find(outs, "reply StopService").text());
        assertNull(app.getServices().getById(ana));
        assertNotNull(app.getServices().getById(beto));
        // SERVICEID=* ends every remaining service, so the registry ends up empty.
        find(send("StopService", "IMA_STOPSERVICE", "ADMINID=" + admin, "SERVICEID=*"), "multicast " + beto + " IMS_ENDSERVICE");
        assertTrue(app.getServices().getAllServices().isEmpty());
    }

    @Test
    void getServicesListsTheServices() {
        String ana = login("ana");
        Out reply = find(send("GetServices", "IMA_SERVICES", "ADMINID=" + admin()), "reply GetServices IMA_SERVICES");
        assertEquals(ana, reply.get("SERVICEID[0]"));
        // The full name is built from the stored lower-case names "ana maría", "pérez" and "soto".
        // It comes out capitalised as "Father Mother, Given".
        assertEquals("Pérez Soto, Ana María", reply.get("FULLNAME[0]"));
        // USERSTATE 1 is the id of UserState.ONLINE.
        assertEquals("1", reply.get("USERSTATE[0]"));
        assertNull(reply.get("SERVICEID[1]"));
        assertEquals("0", reply.get("LASTSERVICE"));
    }

    @Test
    void getServicesPagesOverMoreServicesThanOneReplyHolds() throws Exception {
        // This creates twelve users, u10 to u21. The server is restarted so that it syncs them
        // from the database.
        String[] users = new String[12];
        for (int i = 0; i < users.length; i++) {
            users[i] = "u" + (10 + i);
        }
        setUsers(users);
        start();
        for (String user : users) {
            login(user);
        }
        String admin = admin();
        Out first = find(send("GetServices", "IMA_SERVICES", "ADMINID=" + admin), "reply GetServices IMA_SERVICES");
        // The first page holds ten services, indices 0 to 9, and LASTSERVICE=10 points to where
        // the next page starts.
        assertEquals("10", first.get("LASTSERVICE"));
        assertNotNull(first.get("SERVICEID[9]"));
        // Sending LASTSERVICE=10 back returns the remaining 12 − 10 = 2 services at indices 0 and
        // 1. LASTSERVICE drops to 0 because nothing is left.
        Out second = find(send("GetServices", "IMA_SERVICES", "ADMINID=" + admin, "LASTSERVICE=10"), "reply GetServices IMA_SERVICES");
        assertNotNull(second.get("SERVICEID[1]"));
        assertNull(second.get("SERVICEID[2]"));
        assertEquals("0", second.get("LASTSERVICE"));
    }

    @Test
    void getSessionsListsTheSessions() {
        String session = newSession(login("ana"));
        Out reply = find(send("GetSessions", "IMA_SESSIONS", "ADMINID=" + admin()), "reply GetSessions IMA_SESSIONS");
        assertEquals(session, reply.get("SESSIONID[0]"));
        assertEquals("1", reply.get("MEMCOUNT[0]"));
        assertEquals("ana", reply.get("MEMNAMES[0]"));
        assertEquals("0", reply.get("FILECOUNT[0]"));
    }

    @Test
    void getFilesListsTheFiles() {
        String session = newSession(login("ana"));
        // The file is declared at 5 bytes and no data is sent. The listing reports the declared
        // size.
        String file = newFile(session, "nota.txt", 5);
        Out reply = find(send("GetFiles", "IMA_FILES", "ADMINID=" + admin()), "reply GetFiles IMA_FILES");
        assertEquals(file, reply.get("FILEID[0]"));
        assertEquals(session, reply.get("SESSIONID[0]"));
        assertEquals("nota.txt", reply.get("FILENAME[0]"));
        assertEquals("5", reply.get("FILESIZE[0]"));
    }

    @Test
    void endAdminRemovesTheAdmin() {
        String admin = admin();
        assertEquals("EndAdmin OK", find(send("EndAdmin", "IMA_ENDADMIN", "ADMINID=" + admin), "reply EndAdmin").text());
        // Once the admin has ended, its id is unknown to the other admin services.
        assertEquals("El administrador [" + admin + "] no existe",
            error(send("AutoRefresh", "IMA_AUTOREFRESH", "ADMINID=" + admin, "AUTOREFRESH=1"), "AutoRefresh"));
    }

    @Test
    void getUniqueIdRepliesTheServerId() {
        // This request has no layout. The reply text is the server's unique id itself.
        assertEquals(app.getUniqueId(), find(send("GetUniqueId", null), "reply GetUniqueId").text());
    }
}
