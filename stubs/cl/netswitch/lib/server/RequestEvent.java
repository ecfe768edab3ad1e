/*
 * Stand-in for the cl.netswitch.lib middleware, which no registry serves: only what imserver
 * calls (see README).
 */
package cl.netswitch.lib.server;

import cl.netswitch.lib.message.Message;

import java.io.Serializable;

/** One request handed by the host to the listener of its service. */
public final class RequestEvent {
    private final Host host;
    private final String serviceName;
    private final Message message;

    RequestEvent(Host host, String serviceName, Message message) {
        this.host = host;
        this.serviceName = serviceName;
        this.message = message;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Message getMessage() {
        return message;
    }

    public void sendReply(Serializable reply) {
        host.print("reply " + serviceName, reply);
    }

    public void sendErrorReply(String error) {
        host.print("error " + serviceName, error);
    }

    public void warning(String format, Object... args) {
        host.channel().warning(format, args);
    }
}
