/*
 * Answers a query about a file in a chat session. It fills the received IMC_FILETRANSFER message
 * with the file name in FILEDATA, the total size in FILESIZE and a fixed part size in PARTSIZE,
 * then sends it back. A missing session or file raises AppException.
 */
package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.FileTransfer;

/** Procesador de metadatos para {@code IMC_FILETRANSFER}. */
public final class FileTransferInfo extends AbstractUserListListener {
    public FileTransferInfo(ServerApp server) { super(server); }

    @Override public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage data = context.getLayoutMessage("IMC_FILETRANSFER");
        String sessionId = data.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionId);
        if (session == null) throw new AppException("La sesión [" + sessionId + "] no existe");

        String fileId = data.getString("FILEID");
        FileTransfer file = session.getFiles().getTransfer(fileId);
        if (file == null) throw new AppException("El archivo [" + fileId + "] no existe");

        data.setString("FILEDATA", file.getFileName());
        data.setInteger("FILESIZE", file.getFileSize());
        // The part size is always 3072, whatever the file. DownloadFilePart does not enforce this
        // value: it serves whatever PARTSIZE a request names, clamped to the bytes left.
        data.setInteger("PARTSIZE", 3072);
        context.sendReply(data);
    }
}
