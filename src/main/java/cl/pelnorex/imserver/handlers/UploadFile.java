/*
 * Registers a file offered for transfer in a chat session and rejects files that are too large or
 * have a blocked extension. The constructor reads the extension set and the size limit from server
 * properties once. dispatch checks each request against them, creates the FileTransfer and replies
 * with its FILEID. If the file is already complete, it is announced on the session's multicast
 * channel. Admins are then notified of the session change and of the new file.
 */
package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.EventType;
import cl.pelnorex.imserver.model.FileTransfer;

import java.util.HashSet;
import java.util.Set;

/** Procesador de {@code IMC_FILETRANSFER}. */
public final class UploadFile extends AbstractUserListListener {
    /**
     * Holds extensions without the dot. It is filled only in the constructor and read by dispatch.
     */
    private final Set<String> badExtensions = new HashSet<String>();
    private final int maxTransferSize;

    public UploadFile(ServerApp server) {
        super(server);
        String value;

        // Reads imserver.bad.extension.1, then .2 and so on, stopping at the first number that is
        // missing. Each value holds dot-separated extensions, so "EXE.bat" adds exe and bat after
        // lower-casing.
        for (int cont = 1; (value = server.getProperty("imserver.bad.extension." + (cont++), null))
                        != null; ) for (String extension : value.split("\\."))
            badExtensions.add(extension.toLowerCase());

        // The built-in list is used only when the properties supplied no extensions at all.
        // Configured extensions replace the list rather than adding to it.
        if (badExtensions.size() == 0) {
            for (String extension : (
            // @formatter:off
"ade.adp.bas.bat.chm.cmd.com.cpl.crt.exe.hlp.hta.inf.ins.isp.js.jse.lnk.mdb.mde.msc.msi.msp.mst.pcd.pif.reg.scr.sct.shb.shs.url.vb.vbe.vbs.wsc.wsf.wsh"
            // @formatter:on
            ).split("\\."))
                badExtensions.add(extension);
        }
        // Shifting left by 10 converts kilobytes to bytes, so the default of 1000 gives 1024000
        // bytes. A non-numeric property value makes the constructor throw NumberFormatException.
        maxTransferSize = Integer.parseInt(server.getProperty("imserver.max.transfer.size.kb",
                        "1000")) << 10;
    }

    @Override public final void dispatch(RequestContext context) throws Exception {
        int dot;
        LayoutMessage data = context.getLayoutMessage("IMC_FILETRANSFER");
        String sessionId = data.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionId);
        if (session == null) throw new AppException("La sesión [" + sessionId + "] no existe");
        String fileName = data.getString("FILEDATA");
        int fileSize = data.getInteger("FILESIZE");
        if (fileSize > maxTransferSize) throw new AppException("Archivo es demasiado grande: "
                        + fileName);
        // Only the text after the last dot is checked, so "a.exe.txt" is judged as txt. A name
        // without a dot is never refused for its extension.
        if ((dot = fileName.lastIndexOf('.')) != -1) {
            String extension = fileName.substring(dot + 1).toLowerCase();
            if (badExtensions.contains(extension)) throw new AppException(
                            "No se puede transferir archivos con extensión [" + extension + "]");
        }

        FileTransfer file = session.getFiles().create(fileName, fileSize);
        data.setString("FILEID", file.getFileId());
        // FILEDATA carried the file name in the request and is emptied in the reply, which returns
        // the new FILEID instead.
        data.setString("FILEDATA", "");
        context.sendReply(data);

        // Only a file that is already complete is announced. Members receive its name and size
        // with PARTSIZE set to 0.
        if (file.isComplete()) {
            data.setString("FILEDATA", file.getFileName());
            data.setInteger("FILESIZE", file.getFileSize());
            data.setInteger("PARTSIZE", 0);
            server.sendMulticast(session.getMcastName(), data);
        }
        session.notifyAdmins(EventType.MODIFIED);
        file.notifyAdmins(EventType.CREATED);
    }
}
