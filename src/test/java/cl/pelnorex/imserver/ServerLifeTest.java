/*
 * Tests the server's lifecycle against its data folder. It covers the startup announcement and
 * user sync, the timer backup into circular slots, the dated backup written on stop, a round trip
 * of the XML database, and reloading users after the database changes. Tests restart the server
 * over the same temporary folder, so files written by one start are read by the next.
 */
package cl.pelnorex.imserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.imserver.backup.DatabaseBackup;
import cl.pelnorex.imserver.model.ItemState;
import cl.pelnorex.imserver.model.User;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Arranque, respaldo por timer, detención, base de datos XML y sincronización de usuarios. */
class ServerLifeTest extends ServerTestBase {

    /**
     * The main XML database file inside the server folder.
     */
    private Path database() {
        return dir.resolve("database").resolve("database.xml");
    }

    /**
     * File names are sorted so that a listing can be compared to an ordered list. The directory
     * stream is closed by try-with-resources.
     */
    private List<String> databaseFiles() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("database"))) {
            return files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void startSyncsUsersAndAnnouncesItself() throws Exception {
        // The startup output includes a multicast to IMSERVER whose text carries a three-part
        // numeric version.
        String text = find(start(), "multicast IMSERVER").text();
        assertTrue(text.matches("IM Server \\d+\\.\\d+\\.\\d+ is starting"), text);
        assertTrue(Files.isDirectory(dir.resolve("database")));
        assertEquals(2, app.getUsers().count());
        // The stored "ana maría" is loaded as "Ana María", so names are capitalised during the
        // sync.
        assertEquals("Ana María", app.getUsers().getUser("ana").getGivenNames());
    }

    @Test
    void timerCopiesDatabaseToCircularSlotAndRewritesIt() throws Exception {
        start();
        // The database is overwritten with a marker before the timer runs. The backup slot must
        // then hold the marker, and the main file must hold freshly written users.
        Files.writeString(database(), "<ImServer/>");
        app.handleTimer();
        assertEquals("<ImServer/>", Files.readString(dir.resolve("database").resolve("database_circular_1.xml")));
        assertTrue(Files.readString(database()).contains("<UserName>ana</UserName>"));
    }

    @Test
    void circularBackupSlotsWrapAtMaxFiles() throws Exception {
        // Only two backup slots are allowed. Four backups write slots 1 and 2, then reuse them, so
        // no third circular file appears.
        start("imserver.max.backup.files=2");
        DatabaseBackup backup = new DatabaseBackup(app);
        for (int i = 0; i < 4; i++) {
            backup.backup(true);
        }
        assertEquals(List.of("database.xml", "database_circular_1.xml", "database_circular_2.xml"), databaseFiles());
    }

    @Test
    void stopWritesDatedBackupAndEndsServicesAndAdmins() throws Exception {
        start();
        String service = login("ana");
        String admin = admin();
        app.handleTimer();
        List<Out> outs = stop();
        assertEquals(service, find(outs, "multicast " + service + " IMS_ENDSERVICE").get("SERVICEID"));
        assertEquals(admin, find(outs, "multicast " + admin + " IMA_ENDADMIN").get("ADMINID"));
        // The stop backup's name is "database_" followed by eight digits, an underscore and six
        // digits.
        assertTrue(databaseFiles().stream().anyMatch(name -> name.matches("database_\\d{8}_\\d{6}\\.xml")));
        // Stopping also rewrites the main database, which still lists beto.
        assertTrue(Files.readString(database()).contains("<UserName>beto</UserName>"));
    }

    @Test
    void xmlDatabaseKeepsGroupsBlocksPrivacyAndContactsOnly() throws Exception {
        // A group with a contact, a block, a privacy setting and contacts-only are set up so that
        // the XML can be checked for each of them.
        start();
        String service = login("ana");
        addContact(service, addGroup(service, "Amigos"), "beto");
        send("AllowBlock", "IMS_CONTACT", "SERVICEID=" + service, "USERNAME=beto", "BLOCKED=1");
        send("ChangeState", "IMS_USER", "SERVICEID=" + service, "PRIVACY=1", "CONTACTSONLY=1");
        stop();
        String written = Files.readString(database());
        for (String element : List.of("<Title>Amigos</Title>", "<Contact>beto</Contact>", "<Blocked>beto</Blocked>",
                "<UserPrivacy>CONTACTS</UserPrivacy>", "<ContactsOnly>true</ContactsOnly>")) {
            assertTrue(written.contains(element), element);
        }
        // This restarts from the written file and stops again. An identical file shows that
        // reading and rewriting keep every element unchanged.
        start();
        stop();
        assertEquals(written, Files.readString(database()));
    }

    @Test
    void reloadUsersAddsChangesAndRemovesUsers() throws Exception {
        start();
        String ana = login("ana");
        String beto = login("beto");
        String group = addGroup(ana, "Amigos");
        addContact(ana, group, "beto");
        String admin = admin();
        // These three statements edit the user table behind the running server: beto is deleted,
        // ana is changed and carla is added. Only the ReloadUsers request makes the server see the
        // edits.
        sql("DELETE FROM users WHERE user_code = 'beto'");
        sql("UPDATE users SET father_name = ? WHERE user_code = 'ana'", "pérez de la cruz");
        sql("INSERT INTO users (user_code, given_names) VALUES ('carla', ?)", "carla");
        List<Out> outs = send("ReloadUsers", "IMA_RELOADUSERS", "ADMINID=" + admin);

        User changed = app.getUsers().getUser("ana");
        // The stored "pérez de la cruz" is loaded as "Pérez De La Cruz", with each word
        // capitalised.
        assertEquals("Pérez De La Cruz", changed.getFatherName());
        assertEquals(ItemState.MODIFIED, changed.getStatus());
        // The admin receives IMA_SERVICES events for both affected services: ana's with
        // LASTSERVICE 1 and beto's with LASTSERVICE 2.
        assertTrue(outs.stream().anyMatch(out -> out.head().equals("multicast " + admin + " IMA_SERVICES")
            && ana.equals(out.get("SERVICEID[0]")) && "1".equals(out.get("LASTSERVICE"))));
        assertTrue(outs.stream().anyMatch(out -> out.head().equals("multicast " + admin + " IMA_SERVICES")
            && beto.equals(out.get("SERVICEID[0]")) && "2".equals(out.get("LASTSERVICE"))));
        // The deleted user loses its user entry and its service, and is removed from ana's group.
        assertNull(app.getUsers().getUser("beto"));
        assertNull(app.getServices().getById(beto));
        assertFalse(changed.getGroups().getById(group).containsContact("beto"));
        assertEquals("Carla", app.getUsers().getUser("carla").getGivenNames());
    }
}
