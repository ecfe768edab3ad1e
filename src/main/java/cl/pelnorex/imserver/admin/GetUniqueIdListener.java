/*
 * Answers GetUniqueId with the server's three-character instance prefix, without reading any field
 * of the request.
 */
package cl.pelnorex.imserver.admin;

import cl.pelnorex.imserver.ServerApp;
import cl.pelnorex.imserver.backup.AbstractUserListListener;
import cl.pelnorex.imserver.backup.RequestContext;

/**
 * Return the unique ID to the admin
 */
public final class GetUniqueIdListener extends AbstractUserListListener {

    public GetUniqueIdListener(ServerApp server ) {
        super(server);
    }

    @Override
    public final void dispatch(RequestContext context) throws Exception {
        context.sendReply(this.server.getUniqueId());
    }
}
