/*
 * Pairs one request event with the server application so handlers can reply, resolve layouts and
 * read the message text as a LayoutMessage. getLayoutMessage refuses messages whose layout label
 * doesn't match the layout the service expects.
 */
package cl.pelnorex.imserver.backup;

import cl.netswitch.lib.layout.Layout;
import cl.netswitch.lib.layout.LayoutMessage;
import cl.netswitch.lib.message.Message;
import cl.netswitch.lib.server.RequestEvent;
import cl.pelnorex.imserver.ServerApp;

import java.io.Serializable;

/**
 * Información en una solicitud de servicio
 * 
 */
public final class RequestContext {
	private final RequestEvent requestEvent;
	private final ServerApp server;

	public RequestContext(ServerApp server, RequestEvent requestEvent) {
		this.server = server;
		this.requestEvent = requestEvent;
	}

	public final RequestEvent getRequestEvent() {
		return this.requestEvent;
	}
	
	public final String getServiceName() {
		return this.requestEvent.getServiceName();
	}
	
	public final void sendReply(Serializable obj) throws Exception {
		this.requestEvent.sendReply(obj);
	}
	
	public final Layout getLayout(String layoutName) throws Exception {
		return this.server.getLayout(layoutName);
	}
	
	public final LayoutMessage getLayoutMessage(String requiredLayoutName) throws Exception {
		Layout layout;
		String actualLayoutName;
		
		// Only the label is normalized, so callers must pass requiredLayoutName already in
		// normalized form or the check always fails.
		actualLayoutName = Layout.normalizeName(
			this.requestEvent.getMessage().getLabel(Message.Label.LayoutName));
		
		if (!requiredLayoutName.equals(actualLayoutName)) {
			throw new AppException("Service [" + getServiceName() + "] requieres layout [" + requiredLayoutName + "]");
		}
		
		layout = getLayout(requiredLayoutName);
		
		// Built from the raw message text and the server's layout for that name.
		return new LayoutMessage(this.requestEvent.getMessage().getText(), layout);
	}
}
