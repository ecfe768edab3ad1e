package cl.pelnorex.imserver.model;

import cl.pelnorex.imserver.ServerApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A list of zero or more file-transfers that are currently active in one
 * IM session (or "chat").
 */
public final class FileTransfers implements Iterable<FileTransfer> {


  /**
   * Passed to every FileTransfer created here.
   */
  private final ServerApp app;
  
  
  /**
   * The chat session that this list belongs to.
   */
  private final ChatSession session;
  
  
  /**
   * The list of file transfers in this IM session.
   */
  private final Map<String,FileTransfer> transfers;
  

  /**
   * Creates an empty list.
   */
  public FileTransfers(ServerApp app, ChatSession session) {
    this.app = app;
    this.session = session;
    // Keyed by file ID. This class only adds entries and never removes them.
    this.transfers = new HashMap<String,FileTransfer>();
  }



  /**
   * Returns the number of active file-transfers in this session.
   */
  public final int count() {
    return transfers.size();
  }
  
  
  
  /**
   * Returns the existing FileTransfer instance, with the 
   * given file-ID.  Returns null if a file with that ID
   * was not found.
   */
  public final FileTransfer getTransfer(String fileId) {
    return transfers.get(fileId);
  }



  /**
   * Creates a new FileTransfer object, and adds it to the
   * list of file-transfers in this IM chat-session.
   * 
   * @param fileName  the name of the file to transfer.
   * @param fileSize  the size of the file to transfer.
   */
  public final FileTransfer create(String fileName, int fileSize)
      throws IOException {
    // If the constructor throws, nothing is added to the map.
    FileTransfer ft = new FileTransfer(app, session, fileName, fileSize);
    transfers.put(ft.getFileId(), ft);
    return ft;
  } // create()



  /**
   * Returns the list of file-transfers, as a List collection.
   */
  public final List<FileTransfer> list() {
    // Returns a copy, so changing the returned list does not affect this registry.
    return new ArrayList<FileTransfer>(transfers.values());
  }
  
  
  
  /**
   * Returns an iterator over the file transfers in this session.
   */
  @Override
  public final Iterator<FileTransfer> iterator() {
    // The iterator is backed by the map, so its order is unspecified and its remove() removes the
    // transfer.
    return transfers.values().iterator();
  }



} // class FileTransfers
