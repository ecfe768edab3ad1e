package cl.pelnorex.imserver.admin;

import cl.netswitch.lib.layout.LayoutField;
import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.RequestContext;
import cl.pelnorex.imserver.model.Admin;
import cl.pelnorex.imserver.model.ChatSession;
import cl.pelnorex.imserver.model.FileTransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Send a list of files (in all sessions)
 */
public final class GetFilesListener extends AbstractUserListListener {

    public GetFilesListener(ServerApp server) {
        super(server);
    }

    @Override
    public final void dispatch(RequestContext context) throws Exception {
        LayoutMessage msgIn = context.getLayoutMessage("IMA_FILES");

        String adminId = msgIn.getString("ADMINID");

        // Get the requested admin
        Admin admin = this.server.getAdmins().getAdmin(adminId);
        if (admin == null)
            throw new AppException("El administrador [" + adminId + "] no existe");

        // Get the fields as LayoutField objects
        LayoutField fldFiles     = msgIn.getField("FILES"    );
        LayoutField fldFileId    = msgIn.getField("FILEID"   );
        LayoutField fldSessionId = msgIn.getField("SESSIONID");
        LayoutField fldFileName  = msgIn.getField("FILENAME" );
        LayoutField fldFileSize  = msgIn.getField("FILESIZE" );
        LayoutField fldStartDate = msgIn.getField("STARTDATE");

        List<FileTransfer>  files = admin.getFiles();
        if (files == null) {
            files = new ArrayList<FileTransfer>();
            for (ChatSession session : this.server.getSessions()) {
                files.addAll(session.getFiles().list());
            }
            admin.setFiles(files);
        }

        // Continue iterating in the last send file
        int xfer = msgIn.getInteger("LASTFILE");
        if (xfer <= 1)
            xfer = 0;

        // Iterate on the occurs, starting from the last file sent
        for (int i = 0, maxOccurs = fldFiles.getOccurs(); i < maxOccurs; i++) {
            // By default this occurrence is null
            fldFiles.setNull(msgIn, i);

            // No more files to send? Go back to the first file
            if (xfer >= files.size()) {
                admin.setFiles(null);
                xfer = 0;
                break;
            }
            // Send the next file in the xfer to the client
            FileTransfer file = files.get(xfer++);
            fldFileId   .setString (msgIn, i, file.getFileId());
            fldSessionId.setString (msgIn, i, file.getSession().getId());
            fldFileName .setString (msgIn, i, file.getFileName());
            fldFileSize .setInteger(msgIn, i, file.getFileSize());
            fldStartDate.setString (msgIn, i, file.getStartDate());
        }
        // Set the occurrence and service states, then send the data
        msgIn.setInteger("LASTFILE", xfer);

        context.sendReply(msgIn);
    }
}
