package cl.pelnorex.imserver.backup;

import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.db.UsersGetProcedure;
import cl.pelnorex.imserver.db.UsersGetUser;
import cl.pelnorex.imserver.model.ClientService;
import cl.pelnorex.imserver.model.EventType;
import cl.pelnorex.imserver.model.ItemState;
import cl.pelnorex.imserver.model.User;
import cl.pelnorex.imserver.model.UserRegistry;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the XML database file and its backup copies in the server's "database" directory, and
 * syncs the in-memory user registry with the users fetched from the database.
 */
public final class DatabaseBackup {

	private final SimpleDateFormat dateFormat;				// Date format for backups
	
	private final long backupIntervalMs;					// Backup interval in milliseconds
	
	private long lastBackupTime;							// Last backup time in milliseconds
	
	private final int maxBackupFiles;						// Max number of circular backup files
	
	private int backupIndex;								// Last used index in circular backups
	
	private final File databaseFile;							// Current XML database file
	
	private final File databaseDir;							// Database files directory
	
	private final ServerApp server;							// Server app parent
	
	
	/**
	 * Non-numeric interval or file-count properties throw NumberFormatException. An IOException
	 * means the database directory could not be created.
	 */
	public DatabaseBackup(ServerApp server) throws IOException {
		this.server = server;
		this.dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// Minutes become milliseconds: the default of 10 gives 600000. A negative value is clamped
		// to 0, which turns off timed backups.
		this.backupIntervalMs = Math.max(Long.parseLong(server.getProperty("imserver.backup.interval.mins", "10")) * 60 * 1000, 0);
		this.lastBackupTime = 0L;
		// A value of 0 or below turns off backup copies, but the main database file is still
		// written.
		this.maxBackupFiles = Math.max(Integer.parseInt(server.getProperty("imserver.max.backup.files", "10")), 0);
		// Starting at -1 makes the first circular slot index 0, which is written as "circular_1".
		this.backupIndex = -1;
		File dir = new File(server.getServerDir(), "database");
		if (!dir.exists() && !dir.mkdirs())
			throw new IOException("No se pudo crear directorio " + dir);
		this.databaseDir = dir;
		this.databaseFile = new File(databaseDir, "database.xml");
	}
	
	/**
	 * Load the users registry from the XML database, if it exists.
	 * @return True if successful, or false if a fatal problem occurred.
	 */
	public boolean loadUsers() {
		// A missing database file is a normal first start and counts as success.
		if (databaseFile.isFile()) {
			try {
				Document document = Utils.parseXml(databaseFile);
				NodeList userNodes = document.getElementsByTagName("User");
				int count = userNodes.getLength();
				UserRegistry users = server.getUsers();
				for (int i = 0; i < count; i++) {
					Node node = userNodes.item(i);
					User user = User.fromXml(server, node);
					users.add(user);
				}
				return true;
			} catch (Throwable ex) {
				// Any failure returns false. Users added before the failing node stay in the
				// registry.
				server.severe(ex, "Could not load XML file: " + databaseFile);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Sync users from the database.
	 * @throws Exception If an error occurred.
	 */
	public void syncWithDatabase() throws Exception {
		// Fetch users from the database
		UserRegistry dbUserRegistry = new UserRegistry();
		UsersGetUser[] dbUsers = server.execute(connection -> UsersGetProcedure.fetchUsers(connection, "IMSERVER", Utils.DEFAULT_LIMIT, "(IMSERVER)", 9999)).getUsers();
		for (int i = 0, count = dbUsers.length; i < count; i++) {
			UsersGetUser dbUser = dbUsers[i];
			// Create user instance from database
            User user = new User(server);
            
            user.setUserName(dbUser.getUserCode());
            
            user.setGivenNames(dbUser.getGivenNames());
            user.setFatherName(dbUser.getFatherName());
            user.setMotherName(dbUser.getMotherName());
            
            user.setCompanyName(dbUser.getDomain());
            
            user.setJobTitle(dbUser.getPosition());
            user.setWorkStreet(dbUser.getAddress());
            user.setWorkCounty(dbUser.getCommune());
            user.setWorkCity(dbUser.getCity());
            user.setWorkCountry(dbUser.getCountry());
            user.setWorkPhone(dbUser.getPhone1());
            user.setWorkFax(dbUser.getFax());
            
            user.setEmail(dbUser.getEmail());
            
            // Merge user instance into registry
            dbUserRegistry.add(user);
		}
		
		// Update the state of all existing users
		UserRegistry users = server.getUsers();
		// Every user is marked deleted first, so any user the database no longer returns is still
		// DELETED after matching and gets removed below.
		for (Iterator<User> it = users.iterator(); it.hasNext();) {
			User current = it.next();
			
			// By default set all current as deleted
			current.setStatus(ItemState.DELETED);
		}
		
		// Now do a sync: for each DB stored user...
		for (User dbUser : dbUserRegistry) {
			// Find database user in current registry
			User currentUser = users.getUser(dbUser.getUserName());
			
			// If user found, set as identical and merge
			if (currentUser != null) {
				// The status is set before merging, so the action pass sees whatever status
				// mergeFrom leaves.
				currentUser.setStatus(ItemState.IDENTICAL);
				// Merge DB user into current user
				currentUser.mergeFrom(dbUser, dbUserRegistry);
			}
			else {
				// Current user is not in the registry; set as new
				dbUser.setStatus(ItemState.NEW);
				// and add to current registry
				users.add(dbUser);
			}
		}

		// Now issues "actions" for each user
		for (Iterator<User> it = users.iterator(); it.hasNext();) {
			User user = it.next();
			// NEW and IDENTICAL users fall through to the default case.
			switch (user.getStatus()) {
			case DELETED:
				// Disconnect the user
				ClientService cs = user.getService();
				if (cs != null)
					cs.disconnect();
				
				// Remove the user from memory registry
				it.remove();
				break;

			case MODIFIED:
				user.writeTo(null);
				
				// Notify observers
				cs = user.getService();
				if (cs != null)
					cs.notifyAdmins(EventType.MODIFIED);
				break;

			default:
				// Nothing to do for unchanged users
				break;
			}
		}
	}
	
	/**
	 * Backup database if timeout has passed from last backup.
	 * @throws IOException If an I/O exception occurred.
	 */
	public void backupIfDue() throws IOException {
		// Backups are disabled when the interval is not positive
		if (this.backupIntervalMs > 0L) {
			// Check if time has passed from last backup time
			long now = System.currentTimeMillis();
			// lastBackupTime starts at 0, so the first call is always due. backup() sets it again
			// after writing.
			if (now - this.lastBackupTime >= this.backupIntervalMs) {
				// Save last backup time before writing to backup file
				this.lastBackupTime = now;
				
				// Write current database to circular backup file
				this.backup(true);
			}
		}
	}
	
	/**
	 * Backup current XML database in a separated timestamped file, or in the next slot in circular buffer.
	 * @param circular True to write to next free slot in a circular buffer, or false to write to a date stamped file.
	 * @throws IOException If an I/O exception occurred.
	 */
	public void backup(boolean circular) throws IOException {
		// Write the timestamped or circular backup
		this.writeBackupFile(circular);
		
		// Overwrite existing database file
		Utils.writeXml(this.buildXmlDocument(), Utils.UTF8, this.databaseFile);
		
		// Save last backup time after writing the current database
		this.lastBackupTime = System.currentTimeMillis();
	}
	
	/**
	 * Copies the database file as it was before backup() overwrites it. Nothing is copied when
	 * copies are disabled or no database file exists yet.
	 */
	private void writeBackupFile(boolean circular) throws IOException {
		// Doesn't write to backups if disabled
		if (this.maxBackupFiles <= 0)
			return;
		
		// Skip the first time when database file doesn't exist
		if (!this.databaseFile.isFile())
			return;
		
		String timestamp;
		
		// With 10 files, slots run 1 to 10 and then wrap: index 9 becomes 0, giving "circular_1"
		// again.
		if (circular) {
			// Get next backup slot
			timestamp = "circular_" + ((this.backupIndex = (this.backupIndex + 1) % this.maxBackupFiles) + 1);
		} else {
			// Get current date time
			timestamp = this.dateFormat.format(new Date());
		}
		
		// Produces names like "database_circular_3.xml" or "database_yyyyMMdd_HHmmss.xml". Two
		// dated backups in the same second share a name.
		File file = new File(this.databaseDir, "database_" + timestamp + ".xml");
		Utils.copyFile(this.databaseFile, file);
	}
	
	/**
	 * Users are sorted by user name, so the output order does not depend on registry order. A null
	 * user name throws here.
	 */
	private Node buildXmlDocument() {		
		// Create XML owner document
		Document document = Utils.newDocument();

		// Append initial comment
		document.appendChild(document.createComment(" * Copyright (c) ACME SOFTWARE LTD. (Chile). All rights reserved. * * All rights to this product are owned by ACME SOFTWARE LTD. and may only be * used  under  the  terms of its associated license document. You may NOT copy, * modify, sublicense, or distribute this source file or portions of  it  unless * previously  authorized in writing by ACME SOFTWARE LTD. In any event, this * notice and above copyright must always be included verbatim with this file.\n"));
		
		// Create root node
		Node root = document.createElement("ImServer");
		document.appendChild(root);
		
		// Create server version element
		Utils.appendTextElement(root, "Version", this.server.getVersion());
		
		// Write users as child of root
		List<User> users = this.server.getUsers().list();
		
		// Order users by username
		Collections.sort(users, (u1, u2) -> u1.getUserName().compareTo(u2.getUserName()));
		
		for (User user : users) {
			Node userNode = user.toXml(document);
			root.appendChild(userNode);
		}
		
		return document;
	}

}
