/*
 * Test base that runs ServerApp inside a Host whose output goes to an in-memory buffer. A request
 * goes out through send(); take() then parses only the output produced since the previous call
 * into Out blocks. find() and error() pick blocks by their head line, such as "reply X L", "error
 * X" or "multicast T L". start() resets the user table's effect by restarting over the same
 * folder. The helpers wrap the common requests and return the ids taken from the replies.
 */
package cl.pelnorex.imserver;

import cl.netswitch.lib.server.Host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Arranca ServerApp como lo hace el host de stubs/, con los usuarios de la base de datos de
 * pruebas, y le entrega solicitudes; cada salida (reply, error, multicast) se devuelve separada.
 */
abstract class ServerTestBase {

    /** Una salida del host: su encabezado, sus campos y su texto. */
    record Out(String head, Map<String, String> fields, String text) {
        /**
         * Returns null for a field the block lacks. The tests use this to detect the end of an
         * indexed list such as SERVICEID[2].
         */
        String get(String name) {
            return fields.get(name);
        }
    }

    /**
     * A fresh temporary folder for each test. It stays the same across restarts within a test, so
     * database files carry over.
     */
    @TempDir
    Path dir;

    ServerApp app;
    private Host host;
    /**
     * bytes collects all host output since the last start. seen is the number of characters of it
     * already parsed by take().
     */
    private ByteArrayOutputStream bytes;
    private int seen;

    /** Usuarios de la base de datos: "código;nombres;paterno;materno;empresa". */
    static void setUsers(String... users) throws Exception {
        // The table is emptied before inserting. Appending ";;;;" and splitting with limit −1
        // supplies empty strings for missing fields. For example, "ana" gives ["ana", "", "", "",
        // ""], and extra trailing elements are ignored.
        sql("DELETE FROM users");
        for (String user : users) {
            String[] values = (user + ";;;;").split(";", -1);
            sql("INSERT INTO users (user_code, given_names, father_name, mother_name, domain, email) VALUES (?, ?, ?, ?, ?, ?)",
                values[0], values[1], values[2], values[3], values[4], values[0] + "@acme.cl");
        }
    }

    /**
     * Opens a new JDBC connection from test.properties on every call. The values are bound as
     * strings to the placeholders in order, starting at index 1.
     */
    static void sql(String sql, String... values) throws Exception {
        Properties settings = settings();
        try (Connection connection = DriverManager.getConnection(settings.getProperty("jdbc.default.url"),
                settings.getProperty("jdbc.default.user"), settings.getProperty("jdbc.default.password"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private static Properties settings() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = ServerTestBase.class.getResourceAsStream("/test.properties")) {
            settings.load(in);
        }
        return settings;
    }

    @BeforeEach
    void defaultUsers() throws Exception {
        setUsers("ana;ana maría;pérez;soto;Acme (Chile)", "beto;alberto;núñez;;Acme");
    }

    /**
     * Skipped when stop() has already cleared host, so a stopped host is not stopped twice.
     */
    @AfterEach
    void stopHost() throws Exception {
        if (host != null) {
            host.stop("fin");
        }
    }

    /** Arranca (o vuelve a arrancar) el servidor sobre la misma carpeta, con ajustes "nombre=valor". */
    List<Out> start(String... extraSettings) throws Exception {
        // Stopping first lets start() act as a restart over the same folder.
        stopHost();
        Properties settings = settings();
        settings.setProperty("imserver.dir.path", dir.toString());
        for (String setting : extraSettings) {
            // The split is at the first '=' only, so a value may itself contain '='.
            settings.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        bytes = new ByteArrayOutputStream();
        // The output buffer is new, so the parse offset must start again at 0.
        seen = 0;
        host = new Host(settings, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        app = (ServerApp) host.start(ServerApp.class.getName());
        return take();
    }

    List<Out> stop() throws Exception {
        host.stop("fin");
        host = null;
        return take();
    }

    List<Out> send(String service, String layout, String... fields) {
        // Fields go as "NAME=value" lines joined by newlines in one request body. The layout may
        // be null.
        host.request(service, layout, String.join("\n", fields));
        return take();
    }

    private List<Out> take() {
        String all = bytes.toString(StandardCharsets.UTF_8);
        // Only the text after offset seen is parsed, so each call returns just the output of the
        // last action.
        String text = all.substring(seen);
        seen = all.length();
        List<Out> outs = new ArrayList<>();
        // Blocks are separated by a blank line. A block with an empty first line is skipped.
        for (String block : text.split("\n\n")) {
            String[] lines = block.split("\n");
            if (lines[0].isEmpty()) {
                continue;
            }
            Map<String, String> fields = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                // A line needs '=' after at least one character to count as a field, and it is
                // split at the first '='. If a name repeats, the later line wins.
                if (lines[i].indexOf('=') > 0) {
                    fields.put(lines[i].substring(0, lines[i].indexOf('=')), lines[i].substring(lines[i].indexOf('=') + 1));
                }
            }
            // The text is the block without its head line, trimmed. Replies such as "NewAdmin OK"
            // are read from here.
            outs.add(new Out(lines[0], fields, block.substring(lines[0].length()).strip()));
        }
        return outs;
    }

    static Out find(List<Out> outs, String head) {
        // Returns the first block whose head matches exactly. If none matches, the test fails with
        // a message listing every block.
        return outs.stream().filter(out -> out.head().equals(head)).findFirst()
            .orElseThrow(() -> new AssertionError(head + " no está en " + outs));
    }

    static boolean has(List<Out> outs, String head) {
        return outs.stream().anyMatch(out -> out.head().equals(head));
    }

    /** El texto del error que respondió el servicio. */
    static String error(List<Out> outs, String service) {
        return find(outs, "error " + service).text();
    }

    String login(String user) {
        return find(send("NewService", "IMS_NEWSERVICE", "USERNAME=" + user), "reply NewService IMS_USER").get("SERVICEID");
    }

    String admin() {
        // The admin is subscribed with AutoRefresh at once, so later events are multicast to its
        // id.
        String adminId = find(send("NewAdmin", "IMA_NEWADMIN", "USERNAME=root"), "reply NewAdmin IMA_NEWADMIN").get("ADMINID");
        send("AutoRefresh", "IMA_AUTOREFRESH", "ADMINID=" + adminId, "AUTOREFRESH=1");
        return adminId;
    }

    String addGroup(String serviceId, String title) {
        return find(send("AddGroup", "IMS_GROUP", "SERVICEID=" + serviceId, "GROUPTITLE=" + title), "reply AddGroup IMS_GROUP").get("GROUPID");
    }

    List<Out> addContact(String serviceId, String groupId, String user) {
        return send("AddContact", "IMS_CONTACT", "SERVICEID=" + serviceId, "GROUPID=" + groupId, "USERNAME=" + user);
    }

    String newSession(String serviceId) {
        return find(send("NewSession", "IMS_NEWSESSION", "SERVICEID=" + serviceId), "reply NewSession IMS_NEWSESSION").get("SESSIONID");
    }

    List<Out> join(String sessionId, String user) {
        return send("JoinSession", "IMC_JOINSESSION", "SESSIONID=" + sessionId, "MEMBERNAME=" + user);
    }

    String newFile(String sessionId, String name, int size) {
        // On NewSendFile the FILEDATA field carries the file name, not content.
        return find(send("NewSendFile", "IMC_FILETRANSFER", "SESSIONID=" + sessionId, "FILEDATA=" + name, "FILESIZE=" + size),
            "reply NewSendFile IMC_FILETRANSFER").get("FILEID");
    }

    List<Out> sendPart(String sessionId, String fileId, byte[] part) {
        // The part is encoded with Utils.encodeBytes, and PARTSIZE gives the raw byte count before
        // encoding.
        return send("SendFile", "IMC_FILETRANSFER", "SESSIONID=" + sessionId, "FILEID=" + fileId,
            "FILEDATA=" + cl.pelnorex.imserver.backup.Utils.encodeBytes(part), "PARTSIZE=" + part.length);
    }

    List<Out> receive(String sessionId, String fileId, int offset, int length) {
        // For ReceiveFile, FILESIZE carries the read offset and PARTSIZE the requested length.
        return send("ReceiveFile", "IMC_FILETRANSFER", "SESSIONID=" + sessionId, "FILEID=" + fileId,
            "FILESIZE=" + offset, "PARTSIZE=" + length);
    }
}
