/*
 * Checks the exact error texts the server returns. It covers unknown ids, wrong layouts, invalid
 * state and privacy values, file-transfer misuse, and upload limits. Each error is read from the
 * "error <service>" output block. The setup starts the server and logs ana in, so each test has
 * one live service.
 */
package cl.pelnorex.imserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Las respuestas de error de las solicitudes inválidas y de las transferencias de archivos. */
class ErrorRepliesTest extends ServerTestBase {

    /**
     * ana's service id, set anew before each test.
     */
    String ana;

    @BeforeEach
    void startServer() throws Exception {
        start();
        ana = login("ana");
    }

    @Test
    void unknownServiceSessionMemberGroupOrUser() {
        assertEquals("El servicio [x] no existe", error(send("NewSession", "IMS_NEWSESSION", "SERVICEID=x"), "NewSession"));
        assertEquals("el servicio [x] no existe", error(send("EndService", "IMS_ENDSERVICE", "SERVICEID=x"), "EndService"));
        assertEquals("La sesión [x] no existe", error(send("SessionText", "IMC_SESSIONTEXT", "SESSIONID=x", "TEXT=hola"), "SessionText"));
        String session = newSession(ana);
        assertEquals("El miembro [beto] no existe",
            error(send("EndSession", "IMC_ENDSESSION", "SESSIONID=" + session, "MEMBERNAME=beto"), "EndSession"));
        assertEquals("El grupo [x] no existe",
            error(send("GetContacts", "IMS_GETCONTACTS", "SERVICEID=" + ana, "GROUPID=x"), "GetContacts"));
        assertEquals("El usuario [carla] no existe", error(send("NewService", "IMS_NEWSERVICE", "USERNAME=carla"), "NewService"));
        assertEquals("El contacto [carla] no existe", error(addContact(ana, addGroup(ana, "Amigos"), "carla"), "AddContact"));
        // A known service sent with the wrong layout is refused, and the error names the layout it
        // requires.
        assertEquals("Service [NewService] requieres layout [IMS_NEWSERVICE]",
            error(send("NewService", "IMS_USER", "USERNAME=ana"), "NewService"));
    }

    @Test
    void changeStateRefusesUnknownStateOrPrivacy() {
        // 7 is not the id of either UserState constant, which are 0 and 1.
        assertEquals("El estado de usuario es inválido: 7",
            error(send("ChangeState", "IMS_USER", "SERVICEID=" + ana, "USERSTATE=7"), "ChangeState"));
        assertEquals("La privacidad de usuario es inválida: 3",
            error(send("ChangeState", "IMS_USER", "SERVICEID=" + ana, "PRIVACY=3"), "ChangeState"));
    }

    @Test
    void fileTransferRefusesTooMuchDataEarlyReadsAndBadRanges() {
        // The file is declared at 4 bytes. The steps below depend on their order: refused parts,
        // then the full 4 bytes, then reads against the completed file.
        String session = newSession(ana);
        String file = newFile(session, "nota.txt", 4);
        // A read is refused until all 4 declared bytes have arrived.
        assertEquals("No se ha recibido toda la data del archivo", error(receive(session, file, 0, 4), "ReceiveFile"));
        assertEquals("Se recibió más data que la especificada",
            error(sendPart(session, file, "hola!".getBytes(StandardCharsets.UTF_8)), "SendFile"));
        assertEquals("El tamaño de la decodificación es inválido", error(send("SendFile", "IMC_FILETRANSFER",
            "SESSIONID=" + session, "FILEID=" + file, "FILEDATA=*", "PARTSIZE=4"), "SendFile"));
        // This sends exactly the 4 declared bytes, which completes the file for the remaining
        // checks.
        sendPart(session, file, "hola".getBytes(StandardCharsets.UTF_8));
        assertEquals("Ya se recibió toda la data del archivo", error(sendPart(session, file, new byte[] {1}), "SendFile"));
        // An offset of 5 lies past the 4-byte file, while an offset of 4 (next check) gets a
        // different error about the read parameters.
        assertEquals("Rango inválido para el archivo [" + file + "]", error(receive(session, file, 5, 1), "ReceiveFile"));
        assertEquals("Los parámetros de lectura son inválidos", error(receive(session, file, 4, 1), "ReceiveFile"));
        assertEquals("El archivo [x] no existe", error(receive(session, "x", 0, 1), "ReceiveFile"));
    }

    @Test
    void uploadRefusesLargeFilesAndBadExtensions() throws Exception {
        String session = newSession(ana);
        // The name is upper case but the error reports "exe", so the extension check ignores case.
        assertEquals("No se puede transferir archivos con extensión [exe]", error(send("NewSendFile", "IMC_FILETRANSFER",
            "SESSIONID=" + session, "FILEDATA=setup.EXE", "FILESIZE=1"), "NewSendFile"));
        // The server restarts with a 1 KB limit and its own bad-extension setting. After the
        // restart "exe" is accepted, and 1024 bytes, exactly 1 KB, is allowed.
        start("imserver.max.transfer.size.kb=1", "imserver.bad.extension.1=TXT.doc");
        session = newSession(login("ana"));
        newFile(session, "setup.exe", 1024);
        // 1025 bytes is one over the 1 × 1024 limit and is refused.
        assertEquals("Archivo es demasiado grande: foto.png", error(send("NewSendFile", "IMC_FILETRANSFER",
            "SESSIONID=" + session, "FILEDATA=foto.png", "FILESIZE=1025"), "NewSendFile"));
        assertEquals("No se puede transferir archivos con extensión [txt]", error(send("NewSendFile", "IMC_FILETRANSFER",
            "SESSIONID=" + session, "FILEDATA=nota.txt", "FILESIZE=1"), "NewSendFile"));
    }
}
