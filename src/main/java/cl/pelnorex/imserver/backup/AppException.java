/*
 * Application-level failure built on the server library's exception, thrown when a lookup or
 * layout check fails.
 */
package cl.pelnorex.imserver.backup;

import cl.netswitch.lib.server.ServerException;

/**
 * Excepción en la aplicación IMServer
 * 
 */
public final class AppException extends ServerException {
	private static final long serialVersionUID = 1L;

	public AppException() {
		super();
	}

	public AppException(String msg) {
		super(msg);
	}

	public AppException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
