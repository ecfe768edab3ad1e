/*
 * Rethrows each warning, error and fatal error reported by a transformer unchanged, so every
 * reported problem, even a warning, surfaces as a thrown exception.
 */
package cl.pelnorex.imserver.backup;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public final class ThrowingErrorListener implements ErrorListener {
	
	/**
	 * Warnings get the same strict treatment as fatal errors.
	 */
	@Override
	public final void warning(TransformerException e) throws TransformerException {
		// Inmediatly throw exception
		throw e;
	}

	@Override
	public final void error(TransformerException e) throws TransformerException {
		// Inmediatly throw exception
		throw e;		
	}

	@Override
	public final void fatalError(TransformerException e) throws TransformerException {
		// Inmediatly throw exception
		throw e;		
	}

}
