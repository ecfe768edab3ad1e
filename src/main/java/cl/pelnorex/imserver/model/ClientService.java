package cl.pelnorex.imserver.model;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.Utils;

import java.util.List;

/**
 * Each ClientService object represents the active connection of a
 * single user within this server. The server keeps track of all 
 * these services and notifies active administration clients about
 * service events.
 */
public final class ClientService {

    private final ServerApp app;
    private final User user;
    private final String startDate;
    private final String mcastName;
    private final String id;

    private List<String> subscriptions;
    private String hostname;
    private String terminal;
    private int userCode;

    public ClientService(final ServerApp aServer, final User aUser) {
        user = aUser;
        app = aServer;
        id = aServer.genUniqueID('S');
        startDate = Utils.currentTimestamp();
        mcastName = aServer.getFullMcastName(id);
    }

    /**
     * @return Internal identifier for this service.
     */
    public final String getId() {
        return id;
    }

    /**
     * @return Returns service start date.
     */
    public final String getStartDate() {
        return startDate;
    }

    /**
     * @return Reference to registered client user.
     */
    public final User getUser() {
        return user;
    }

    /**
     * @return A user defined code information for this client service.
     */
    public final int getUserCode() {
        return userCode;
    }
    /**
     * @param aUserCode Code to set to this client service.
     */
    public final void setUserCode(final int aUserCode) {
        userCode = aUserCode;
    }

    /**
     * @return Terminal identifier of this active service.
     */
    public final String getTerminal() {
        return terminal;
    }
    /**
     * @param aTerminal Terminal identifier for this active service.
     */
    public final void setTerminal(final String aTerminal) {
        terminal = aTerminal;
    }

    /**
     * @return Hostname where this client is currently operating.
     */
    public final String getHostname() {
        return hostname;
    }
    
    /**
     * @param aHostname Hostname where this client is currently operating.
     */
    public final void setHostname(final String aHostname) {
        hostname = aHostname;
    }

    /**
     * @return Multicast name for this service.
     */
    public final String getMcastName() {
        return mcastName;
    }

    /**
     * @return Returns the list of client subscriptions for the service.
     */
    public final List<String> getSubscriptions() {
        return subscriptions;
    }

    /**
     * @param someEvents List of subscriptions for this service.
     */
    public final void setSubscriptions(final List<String> someEvents) {
        subscriptions = someEvents;
    }

    /**
     * Send an IMA_SERVICES message to all active administration clients.
     * The message reflects the current state of the client service and 
     * the type of event triggering this notification.
     */
    public final void notifyAdmins(final EventType anEvent) throws Exception {

        LayoutMessage message = null;
        for (Admin admin : app.getAdmins()) {
            
            // Only active admins are notified
            if (!admin.isActive()) {
                continue;
            }
            // Do not rebuild the message for every administrator
            if (message == null) {
                message = new LayoutMessage();
                message.setLayout(app.getLayout("IMA_SERVICES"));
                message.setString("STARTDATE", startDate);
                message.setInteger("USERSTATE", user.getPresence().getId());
                message.setString("FULLNAME", user.displayName());
                message.setString("HOSTNAME", hostname);
                message.setString("TERMINAL", terminal);
                message.setInteger("USERCODE", userCode);
                message.setString("USERNAME", user.getUserName());
                message.setString("SERVICEID", id);
                message.setInteger("LASTSERVICE", anEvent.getId());
            }
            app.sendMulticast(admin.getMcastName(), message);
        }
    }

    /**
     * Ends this service: the user is set offline and detached, the service
     * is removed from the server registry and administrators are notified.
     */
    public final void disconnect() throws Exception {
        user.setPresence(UserState.OFFLINE);
        user.writeTo(null);
        app.getServices().removeService(this);
        notifyAdmins(EventType.DELETED);
    }
}
