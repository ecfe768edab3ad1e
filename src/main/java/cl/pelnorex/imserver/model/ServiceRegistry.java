package cl.pelnorex.imserver.model;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.pelnorex.imserver.ServerApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents the list of current client services hosted 
 * by the server, accessible by service ID and by user name.
 */
public final class ServiceRegistry implements Iterable<ClientService> {

    private final Map<String,ClientService> byUser;   // User name -> Service
    private final Map<String,ClientService> byId;     // Service ID -> Service
    private final ServerApp app;

    public ServiceRegistry(final ServerApp aServer) {
        app = aServer;
        byId = new HashMap<String, ClientService>();
        byUser = new HashMap<String, ClientService>();
    }

    /**
     * @param anId Identifier of a possible service in this server.
     * @return {@link ClientService} found or null if it does not exist.
     */
    public final ClientService getById(final String anId) {
        return byId.get(anId);
    }

    /**
     * This method adds an {@link ClientService} object to this registry if such 
     * an instance does not exist. Then it returns the service entry at the end.
     * 
     * @param aUser A {@link User} object that is currently connected.
     * @return Existing or newly created {@link ClientService} instance.
     */
    public final ClientService getOrCreateService(final User aUser) {
        String name = aUser.getUserName();
        ClientService service = byUser.get(name);

        if (service == null) {
            service = new ClientService(app, aUser);
            byId.put(service.getId(), service);
            byUser.put(name, service);

            // Link the new service to its user
            aUser.setService(service);
        }
        return service;
    }

    /**
     * This method removes a service from this registry and detaches it
     * from the user associated to the service.
     */
    public final void removeService(final ClientService aService) {
        User user = aService.getUser();
        byId.remove(aService.getId());
        byUser.remove(user.getUserName());
        user.setService(null);
    }

    /**
     * @return A non-reactive copy of the list of all services.
     */
    public final List<ClientService> getAllServices() {
        return new ArrayList<ClientService>(byId.values());
    }

    /**
     * Sends an IMS_ENDSERVICE multicast to every service currently registered.
     */
    public final void endAllServices() throws Exception {
        LayoutMessage message = new LayoutMessage();
        message.setLayout(app.getLayout("IMS_ENDSERVICE"));

        for (ClientService service : this) {
            message.setString("SERVICEID", service.getId());
            app.sendMulticast(service.getMcastName(), message);
        }
    }

    /**
     * @return An iterator over all service within this server.
     */
    @Override
    public final Iterator<ClientService> iterator() {
        return new ServiceIterator();
    }

    /**
     * Iterator over the services that, when used to remove an entry, also
     * removes it from the user name map of the registry.
     */
    private final class ServiceIterator implements Iterator<ClientService> {

        private final Iterator<ClientService> iterator;
        private ClientService current;

        ServiceIterator() {
            iterator = byId.values().iterator();
        }

        @Override
        public final boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public final void remove() {
            iterator.remove();
            User user = current.getUser();
            byUser.remove(user.getUserName());
        }

        @Override
        public final ClientService next() {
            return (current = iterator.next());
        }
    }
}
