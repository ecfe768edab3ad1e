package cl.pelnorex.imserver.model;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class AdminRegistry implements Iterable<Admin> {

    private final Map<String, Admin> admins;
    private final ServerApp app;

    public AdminRegistry(final ServerApp aServer) {
        app = aServer;
        admins = new HashMap<String, Admin>();
    }

    /**
     * @return Number of administration clients.
     */
    private int size() {
        return admins.size();
    }

    /**
     * @param anId A client administration ID.
     * @return {@link Admin} instance found or null if it does not exist.
     */
    public final Admin getAdmin(final String anId) {
        return admins.get(anId);
    }

    /**
     * Creates a new {@link Admin} instance and stores it in the server.
     * 
     * @return Newly created {@link Admin} instance.
     */
    public final Admin createAdmin() {
        Admin admin = new Admin(app);
        admins.put(admin.getId(), admin);
        return admin;
    }

    /**
     * @param anId Identifier of a registered client administrator.
     * @return Instance removed from registry or null if not found.
     */
    public final Admin removeAdmin(final String anId) {
        return admins.remove(anId);
    }

    @Override
    public final Iterator<Admin> iterator() {
        return admins.values().iterator();
    }

    /**
     * Send an asynchronous IMA_ASYNCMESSAGE message to ALL administration
     * clients in the server.
     *  
     * @param aMessage A message describing the event.
     */
    public final void broadcastMessage(final String aMessage) throws Exception {
        if (size() <= 0) {
            return;
        }
        LayoutMessage message = new LayoutMessage();
        message.setLayout(app.getLayout("IMA_ASYNCMESSAGE"));
        message.setInteger("SEVERITY", 0);
        message.setString("MESSAGE", aMessage);

        for (Admin admin : this) {
            app.sendMulticast(admin.getMcastName(), message);
        }
    }

    /**
     * Sends an IMA_ENDADMIN multicast to every administration client.
     */
    public final void endAllAdmins() throws Exception {
        if (size() <= 0) {
            return;
        }
        LayoutMessage message = new LayoutMessage();
        message.setLayout(app.getLayout("IMA_ENDADMIN"));
        for (Admin admin : this) {
            message.setString("ADMINID", admin.getId());
            app.sendMulticast(admin.getMcastName(), message);
        }
    }
}
