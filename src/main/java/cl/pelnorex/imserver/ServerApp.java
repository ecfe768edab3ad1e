/*
 * Runs the IM server as a ServerChannel and holds the state its request handlers share.
 * handleInitialize reads the configuration properties and creates the layout loader, the server
 * directory, the registries and the database manager. It then maps each request name to a handler
 * built with this instance, loads and syncs users, and starts the timer. Handlers reach the shared
 * registries and database through the getters, which return null until handleInitialize has run.
 * Each timer tick attempts a due backup, and handleStop backs up before ending all services and
 * admins.
 */
package cl.pelnorex.imserver;

import cl.netswitch.lib.layout.Layout;
import cl.netswitch.lib.layout.LayoutLoader;
import cl.netswitch.lib.server.SQLExecutor;
import cl.netswitch.lib.server.ServerChannel;
import cl.pelnorex.imserver.admin.AutoRefreshListener;
import cl.pelnorex.imserver.admin.EndAdminListener;
import cl.pelnorex.imserver.admin.GetFilesListener;
import cl.pelnorex.imserver.admin.GetServicesListener;
import cl.pelnorex.imserver.admin.GetSessionsListener;
import cl.pelnorex.imserver.admin.GetUniqueIdListener;
import cl.pelnorex.imserver.admin.NewAdminListener;
import cl.pelnorex.imserver.admin.ReloadUsersListener;
import cl.pelnorex.imserver.admin.StopServiceListener;
import cl.pelnorex.imserver.backup.DatabaseBackup;
import cl.pelnorex.imserver.group.ContactAddHandler;
import cl.pelnorex.imserver.group.ContactBlockHandler;
import cl.pelnorex.imserver.group.ContactRemoveHandler;
import cl.pelnorex.imserver.group.EndServiceHandler;
import cl.pelnorex.imserver.group.GetContactsHandler;
import cl.pelnorex.imserver.group.GetGroupsHandler;
import cl.pelnorex.imserver.group.GroupAddHandler;
import cl.pelnorex.imserver.group.GroupRemoveHandler;
import cl.pelnorex.imserver.group.InvitationRejectHandler;
import cl.pelnorex.imserver.group.ListServiceUsers;
import cl.pelnorex.imserver.group.NewServiceHandler;
import cl.pelnorex.imserver.group.RenameGroup;
import cl.pelnorex.imserver.group.SearchUsers;
import cl.pelnorex.imserver.group.UserPrivateHandler;
import cl.pelnorex.imserver.group.UserUpdateHandler;
import cl.pelnorex.imserver.handlers.DownloadFilePart;
import cl.pelnorex.imserver.handlers.EndSession;
import cl.pelnorex.imserver.handlers.FileTransferHandler;
import cl.pelnorex.imserver.handlers.FileTransferInfo;
import cl.pelnorex.imserver.handlers.InviteGroup;
import cl.pelnorex.imserver.handlers.JoinSession;
import cl.pelnorex.imserver.handlers.NewSession;
import cl.pelnorex.imserver.handlers.SearchMembersHandler;
import cl.pelnorex.imserver.handlers.SendInvitation;
import cl.pelnorex.imserver.handlers.SessionMessageHandler;
import cl.pelnorex.imserver.handlers.SessionTextHandler;
import cl.pelnorex.imserver.handlers.SessionUsersHandler;
import cl.pelnorex.imserver.handlers.UploadFile;
import cl.pelnorex.imserver.model.AdminRegistry;
import cl.pelnorex.imserver.model.ServiceRegistry;
import cl.pelnorex.imserver.model.SessionRegistry;
import cl.pelnorex.imserver.model.UserRegistry;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Main class of the IM Server application.
 */
public final class ServerApp extends ServerChannel {

    /**
     * Shared by every genUniqueID call; incrementAndGet gives concurrent callers distinct values,
     * starting at 1.
     */
    private final AtomicLong     uniqueCounter = new AtomicLong(0);
    /**
     * Fixed at construction and used as the prefix of every generated ID.
     */
    private final String uniqueId;

    private       LayoutLoader       layoutLoader;

    private       boolean            loggingEnabled;

    private       File               serverDir;
    private       String             poolName;

    private       DatabaseBackup     databaseManager;

    private       ServiceRegistry    services;
    private       SessionRegistry    sessions;
    private       AdminRegistry      admins;

    private       UserRegistry       users;

    /**
     * Creates an empty Server object
     */
    public ServerApp() {
        // Last three base-36 digits of the current time
        String id = "000" + Long.toString(System.currentTimeMillis() % 46656L, 36);
        // 46656 is 36^3, so the remainder has at most three base-36 digits; padding with "000" and
        // keeping the last three always yields exactly three characters, e.g. remainder 35 gives
        // "z", then "000z", then "00Z".
        this.uniqueId = id.substring(id.length() - 3).toUpperCase();
    }

    public final String getUniqueId() {
        return this.uniqueId;
    }

    public final boolean isLoggingEnabled() {
        return this.loggingEnabled;
    }

    /**
     * The registry getters return null before handleInitialize has created them.
     */
    public final AdminRegistry getAdmins() {
        return this.admins;
    }

    public final ServiceRegistry getServices() {
        return this.services;
    }

    public final SessionRegistry getSessions() {
        return this.sessions;
    }

    public final UserRegistry getUsers() {
        return this.users;
    }

    public final File getServerDir() {
        return this.serverDir;
    }

    @Override
    public final String getFullMcastName(String mcastName) {
        // Names are used as given, so the startup notice goes to "IMSERVER" unchanged.
        return mcastName;
    }

    @Override
    public final Layout getLayout(String name) throws Exception {
        // Relies on layoutLoader, which handleInitialize creates; calling this earlier fails with
        // a NullPointerException.
        return this.layoutLoader.getLayout(name);
    }

    public final void mergeDatabaseUsers() throws Exception {
        // Runs the same sync as the last step of startup, on demand from the ReloadUsers admin
        // request.
        this.databaseManager.syncWithDatabase();
    }

    @Override
    public final <T> T execute(SQLExecutor<T> execution) throws SQLException, Exception {
        // Every SQL execution goes through the pool named in handleInitialize.
        return executeSQL(this.poolName, execution);
    }

    public final String genUniqueID(char letter) {
        // Last six base-36 digits of the counter
        String counter = "000000" + Long.toString(this.uniqueCounter.incrementAndGet() % 2176782336L, 36);
        // 2176782336 is 36^6, so the counter part wraps after that many calls; with prefix "00Z",
        // letter 'S' and counter 1 the result is "00ZS000001", always ten characters.
        return this.uniqueId + letter + counter.substring(counter.length() - 6).toUpperCase();
    }

    @Override
    protected final void handleInitialize() throws Exception {
        // Boolean.parseBoolean yields true only for "true" in any case; anything else disables
        // logging.
        this.loggingEnabled = Boolean.parseBoolean(getProperty("imserver.logging", "false"));

        this.poolName = getProperty("imserver.jdbc.pool.name", "default");
        // Also covers a null or empty value coming back from getProperty, so a pool name is always
        // set.
        if (this.poolName == null || this.poolName.isEmpty())
            this.poolName = "default";

        // Configure layout loading via URL
        String layoutsUrl = getProperty("imserver.layouts.url", "file:///./layouts/*.asp");
        // A malformed URL throws URISyntaxException here and aborts initialization.
        this.layoutLoader = new LayoutLoader(new URI(layoutsUrl));

        // Check the server directory and create it if needed
        String serverPath = getProperty("imserver.dir.path", "./imserver");
        this.serverDir = new File(serverPath);
        // If the path exists but is not a directory, mkdirs returns false and initialization stops
        // with the IOException.
        if (this.serverDir.isDirectory() == false && this.serverDir.mkdirs() == false)
            throw new IOException("Could not create directory " + this.serverDir);

        // Setup the registries
        this.admins   = new AdminRegistry(this);
        // The registries are built before the database manager and the listeners, which all
        // receive this instance and read the registries through its getters.
        this.services = new ServiceRegistry(this);
        this.sessions = new SessionRegistry(this);

        this.users = new UserRegistry();

        // Reloads the user database at startup and on demand
        this.databaseManager = new DatabaseBackup(this);

        // Add the listeners for admin messages
        addRequestListener("NewAdmin",      new NewAdminListener(this));
        // Each key is the request name routed to that handler; every admin handler shares this
        // instance.
        addRequestListener("AutoRefresh",   new AutoRefreshListener(this));
        addRequestListener("ReloadUsers",   new ReloadUsersListener(this));
        addRequestListener("StopService",   new StopServiceListener(this));
        addRequestListener("GetServices",   new GetServicesListener(this));
        addRequestListener("GetSessions",   new GetSessionsListener(this));
        addRequestListener("GetFiles",      new GetFilesListener   (this));
        addRequestListener("EndAdmin",      new EndAdminListener(this));
        addRequestListener("GetUniqueId",   new GetUniqueIdListener(this));

        // Add the listeners for service messages
        addRequestListener("NewService",    new NewServiceHandler       (this));
        addRequestListener("GetContacts",   new GetContactsHandler      (this));
        addRequestListener("GetGroups",     new GetGroupsHandler        (this));
        addRequestListener("GetUserPrivate",new UserPrivateHandler      (this));
        addRequestListener("SearchUsers",   new SearchUsers             (this));
        addRequestListener("ServiceUsers",  new ListServiceUsers        (this));
        addRequestListener("AddGroup",      new GroupAddHandler         (this));
        addRequestListener("RenameGroup",   new RenameGroup             (this));
        addRequestListener("RemoveGroup",   new GroupRemoveHandler      (this));
        addRequestListener("AddContact",    new ContactAddHandler       (this));
        addRequestListener("AllowBlock",    new ContactBlockHandler     (this));
        addRequestListener("RemoveContact", new ContactRemoveHandler    (this));
        addRequestListener("ChangeState",   new UserUpdateHandler       (this));
        addRequestListener("RejectInvitation",  new InvitationRejectHandler(this));
        addRequestListener("EndService",    new EndServiceHandler       (this));

        // Chat session and file transfer requests: joining, inviting, text, messages and file
        // upload/download.
        addRequestListener("NewSession",    new NewSession    (this));
        addRequestListener("JoinSession",   new JoinSession   (this));
        addRequestListener("InviteGroup",   new InviteGroup   (this));
        addRequestListener("InviteMember",  new SendInvitation(this));
        addRequestListener("SearchMembers", new SearchMembersHandler(this));
        addRequestListener("SessionUsers",  new SessionUsersHandler(this));
        addRequestListener("SessionText",   new SessionTextHandler(this));
        addRequestListener("NewSendFile",   new UploadFile         (this));
        addRequestListener("SendFile",      new FileTransferHandler(this));
        addRequestListener("NewReceiveFile",new FileTransferInfo(this));
        addRequestListener("ReceiveFile",   new DownloadFilePart(this));
        addRequestListener("SessionMessage",new SessionMessageHandler(this));
        addRequestListener("EndSession",    new EndSession(this));

        // Users are loaded and then synced with the database only after all handlers are
        // registered, so the count logged below reflects both steps.
        this.databaseManager.loadUsers();
        this.databaseManager.syncWithDatabase();

        // Timer for database backups, at least every 60 seconds
        int timerIntervalSec = Math.max(Integer.parseInt(getProperty("imserver.timer.interval.secs", "60")), 60);
        // The interval never drops below 60 seconds: a property of "30" gives max(30, 60) = 60, so
        // 60000 ms, while "120" gives 120000 ms; a non-numeric value throws NumberFormatException
        // and aborts startup.
        startTimer(timerIntervalSec * 1000);

        sendMulticast(getFullMcastName("IMSERVER"), "IM Server " + getVersion() + " is starting");
        info("Starting with %d users and unique id %s", getUsers().count(), this.uniqueId);
    }

    @Override
    public final void handleTimer() throws Exception {
        try {
            // Catching Throwable keeps a failed backup from escaping the timer callback; the error
            // is only logged.
            this.databaseManager.backupIfDue();
        }
        catch (Throwable e) {
            severe(e, "Error performing IM database backup");
        }
    }

    @Override
    public final void handleStop(String message) throws Exception {
        // The backup runs before services and admins are ended.
        this.databaseManager.backup(false);

        getServices().endAllServices();
        getAdmins  ().endAllAdmins();
    }
}
