package cl.pelnorex.imserver.handlers;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.backup.Utils;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.FileTransfer;

/**
 * This command is used to continue a file transfer in progress. Every
 * part is acknowledged with a reply back to the client. When the last
 * part of the file is transferred, this handler also sends a multicast
 * of this message to all members of the session.
 */
public final class FileTransferHandler extends AbstractUserListListener {

    public FileTransferHandler(ServerApp aServer) {
        super(aServer);
    }

    @Override
    public final void dispatch(final RequestContext aContext) throws Exception {

        // Get the message parameters
        LayoutMessage message = aContext.getLayoutMessage("IMC_FILETRANSFER");
        String sessionID = message.getString("SESSIONID");
        ChatSession session = server.getSessions().getById(sessionID);

        // Validate parameters
        if (session == null) {
            throw new AppException("La sesión [" + sessionID + "] no existe");
        }
        String fileID = message.getString("FILEID");
        FileTransfer transfer = session.getFiles().getTransfer(fileID);
        if (transfer == null) {
            throw new AppException("El archivo [" + fileID + "] no existe");
        }
        String encodedData = message.getString("FILEDATA");
        int partSize = message.getInteger("PARTSIZE");
        byte[] data = Utils.decodeBytes(encodedData);
        if (data.length != partSize) {
            throw new AppException("El tamaño de la decodificación es inválido");
        }

        // Append part to the transfer and send reply back to client
        transfer.appendData(data);
        message.setString("FILEDATA", "");
        aContext.sendReply(message);

        // If this is the last part, notify ALL session members
        if (transfer.isComplete()) {
            message.setString("FILEDATA", transfer.getFileName());
            message.setInteger("FILESIZE", transfer.getFileSize());
            message.setInteger("PARTSIZE", 0);
            server.sendMulticast(session.getMcastName(), message);
        }
    }
}
