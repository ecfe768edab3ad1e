/*
 * Stand-in for the cl.netswitch.lib middleware, which no registry serves: only what imserver
 * calls (see README).
 */
package cl.netswitch.lib.server;

/** Handles the requests sent to one service. */
public interface RequestListener {
    void handleRequest(RequestEvent event) throws Exception;
}
