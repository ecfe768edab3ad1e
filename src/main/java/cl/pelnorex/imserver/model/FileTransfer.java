package cl.pelnorex.imserver.model;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AppException;
import cl.pelnorex.imserver.backup.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

/**
 * This class manages a file transfer within an IM session.
 */
public final class FileTransfer {

  
  /**
   * Server application that supplies the file ID, the server directory, logging and the multicasts
   * to administrators.
   */
  private final ServerApp app;

  
  /**
   * The chat-session that this file belongs to.
   */
  private final ChatSession session;


  /**
   * The unique ID of this file transfer.
   */
  private final String fileId;


  /**
   * The time this file transfer started.
   */
  private final String startDate;


  /**
   * The name of the file to transfer.
   */
  private final String fileName;

  
  /**
   * The size of the file to transfer.
   */
  private final int fileSize;
  
  
  /**
   * The XOR key to encrypt/decrypt data.
   */
  private final int xorKey;
  
  
  /**
   * The temporary file used to store the received parts until
   * all parts are received.
   */
  private final File tempFile;
  

  /**
   * A handle to the temporary file that holds the received parts.
   */
  private final RandomAccessFile accessFile;
  
  
  /**
   * The number of bytes received so far.
   */

  private int receivedBytes;


  /**
   * Indicates whether all data of the file has been received.
   */
  private boolean complete;



  /**
   * Creates a new FileTransfer object.
   */
  public FileTransfer(ServerApp app, ChatSession session, String fileName, int fileSize)
      throws IOException {
    this.app = app;
    this.session = session;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.fileId = app.genUniqueID('F');
    this.startDate = Utils.currentTimestamp();
    
    // Generate a pseudo-random number for use with XOR operations:
    SecureRandom rand = new SecureRandom();
    // Only the lowest 8 bits of this key change the data, because applyXor casts each result back
    // to a byte.
    this.xorKey = rand.nextInt();
    
    // Create the temporary file in the server's "transfer" directory:
    File transfers = new File(app.getServerDir(), "transfer");
    // mkdirs() returns false for a directory that already exists, so it is only called when the
    // directory is missing.
    if (!transfers.exists() && !transfers.mkdirs()) {
      throw new IOException("No se pudo crear directorio: " + transfers.getCanonicalPath());
    }
    // The file is named after this transfer's file ID, so each transfer writes to its own file.
    tempFile = new File(transfers, this.fileId + ".transfer");
    try {
      accessFile = new RandomAccessFile(tempFile, "rw");

    }
    catch (FileNotFoundException ex) {
      throw new AppException("No se pudo recibir el archivo", ex);
    }
    this.receivedBytes = 0;
    // A file size of zero or less makes the transfer complete at once, and appendData then always
    // throws.
    this.complete = (this.receivedBytes >= fileSize);
  } // constructor



  /**
   * Returns the chat-session that this file transfer belongs to.
   */
  public final ChatSession getSession() {
    return session;
  }



  /**
   * Returns the unique ID of this file transfer.
   */
  public final String getFileId() {
    return fileId;
  }



  /**
   * Returns the date this file-transfer was created.
   */
  public final String getStartDate() {
    return startDate;
  }



  /**
   * Returns the name of the file to transfer.
   */
  public final String getFileName() {
    return fileName;
  }
  
  
  /**
   * Returns the size of the file to transfer.
   */
  public final int getFileSize() {
    return fileSize;
  }
  
  
  /**
   * Returns true if all data has been received.
   */
  public final boolean isComplete() {
    return complete;
  }



  /**
   * Appends the specified data to this file transfer.
   */
  public final void appendData(byte[] data) {
    // Data is written at the current file pointer, so parts must arrive in order. Appends are
    // allowed only before completion and reads only after it, so the seek in readData never moves
    // a pointer that an append relies on.
    if (complete) {
      throw new AppException("Ya se recibi\u00f3 toda la data del archivo");
    }
    else if (receivedBytes + data.length > fileSize) {
      throw new AppException("Se recibi\u00f3 m\u00e1s data que la especificada");
    }
    try {
      // The caller's array is XORed in place, so after this call it holds the encoded bytes.
      accessFile.write(applyXor(data));
    }
    catch (IOException ex) {
      throw new AppException("No se pudo grabar la data del archivo", ex);
    }
    // The count advances only after the write succeeded.
    this.receivedBytes += data.length;
    this.complete = (this.receivedBytes >= fileSize);
  } // appendData()



  /**
   * Reads the file's data.
   */
  public final byte[] readData(int fileOffset, int maxPartLength) {
    byte[] result;
    if (!complete) {
      throw new AppException("No se ha recibido toda la data del archivo");
    }
    else if ((receivedBytes - fileOffset > 0) && (maxPartLength > 0)) {
      if (maxPartLength > receivedBytes - fileOffset)
        maxPartLength = receivedBytes - fileOffset;
      result = new byte[maxPartLength];
      try {
        accessFile.seek(fileOffset);
        accessFile.readFully(result);
      }
      catch (IOException ex) {
        throw new AppException("No se pudo leer la data del archivo", ex);
      }
      // The fresh buffer is decoded in place and returned, while the file keeps the encoded bytes.
      return applyXor(result);
    }
    else {
      throw new AppException("Los par\u00e1metros de lectura son inv\u00e1lidos");
    }
  } // readData()



  /**
   * Closes this file transfer and deletes its temporary file.
   */
  public final void discard() {
    // The handle is closed before the delete is attempted. A failure of either is logged rather
    // than thrown.
    try {
      accessFile.close();
    }
    catch (Throwable ex) {
      app.severe(ex, "No se pudo cerrar archivo");
    }
    if (!tempFile.delete()) {
      app.severe("No se pudo borrar archivo");
    }
  } // discard()

  
  
  /**
   * Applies the XOR operator on all bytes in the specified array, 
   * using the XOR key of this file-transfer.  The semantics of this 
   * method are as follows:
   * 
   * Assuming that the values in the <code>b</code> array are encrypted,
   * this method will decrypt its contents.  If the values in the 
   * array are NOT encrypted, this method will encrypt those values!
   * 
   * @param b  the byte array to apply the key to.
   * 
   * @return the same <code>b</code> array, after its contents have been
   * applied with the XOR key.
   */
  private byte[] applyXor(byte[] b) {
    for (int i = b.length-1; i >= 0; i--) {
      // Applying the same key twice restores the original byte.
      b[i] = (byte)(b[i] ^ xorKey); 
    }
    return b;
  }
  
  

  /**
   * Notifies all administrators of a file-related event.
   * 
   * @param eventType  the type of event.
   */
  public final void notifyAdmins(EventType eventType) throws Exception {
    // The message is built only for the first active admin and then reused. With no active admin,
    // nothing is built or sent.
    LayoutMessage m = null;
    for (Admin a: app.getAdmins()) {
      if (a.isActive()) {
        if (m == null) {
          m = new LayoutMessage();
          m.setLayout(app.getLayout("IMA_FILES"));
          m.setString("STARTDATE", startDate);
          m.setInteger("FILESIZE", fileSize);
          m.setString("FILENAME", fileName);
          m.setString("SESSIONID", session.getId());
          m.setString("FILEID", fileId);
          m.setInteger("LASTFILE", eventType.getId());
        }
        app.sendMulticast(a.getMcastName(), m);
      }
    }
  } // notifyAdmins()



} // class FileTransfer
