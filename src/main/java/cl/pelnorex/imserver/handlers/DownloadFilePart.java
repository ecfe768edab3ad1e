/*
 * Serves one chunk of a file in a chat session. It locates the FileTransfer through the session,
 * reads the requested byte range, and sends the same IMC_FILETRANSFER message back. In the reply,
 * FILEDATA holds the bytes encoded by Utils.encodeBytes and PARTSIZE holds the number of bytes
 * actually read.
 */
package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.backup.Utils;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.FileTransfer;

/** Procesador de {@code IMC_FILETRANSFER.FILEDATA}. */
public final class DownloadFilePart extends AbstractUserListListener {
    public DownloadFilePart(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMC_FILETRANSFER");
        String sessionId = data.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionId);
        if (session == null) throw new AppException("La sesión [" + sessionId + "] no existe");

        String fileId = data.getString("FILEID");
        FileTransfer file = session.getFiles().getTransfer(fileId);
        if (file == null) throw new AppException("El archivo [" + fileId + "] no existe");
        // In this request FILESIZE carries the start offset rather than a size, and PARTSIZE
        // carries the requested length.
        int offset = data.getInteger("FILESIZE");
        int length = data.getInteger("PARTSIZE");
        int fileSize = file.getFileSize();
        // An offset equal to the file size is accepted and produces an empty chunk.
        if ((offset < 0) || (length < 0) || (offset > fileSize)) throw new AppException(
                        "Rango inválido para el archivo [" + fileId + "]");
        // The length is clamped to the bytes that remain. For example, a 5000-byte file read at
        // offset 3072 with PARTSIZE 3072 yields 1928 bytes.
        byte[] filePart = file.readData(offset, Math.min(length, fileSize - offset));

        data.setString("FILEDATA", Utils.encodeBytes(filePart));
        // PARTSIZE is rewritten with the real count, which is shorter than the request for the
        // last chunk of a file.
        data.setInteger("PARTSIZE", filePart.length);
        context.sendReply(data);
    }
}
