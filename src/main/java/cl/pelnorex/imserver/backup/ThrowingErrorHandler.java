package cl.pelnorex.imserver.backup;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Treats warnings and recoverable errors like fatal ones, so any problem
 * aborts the parse.
 */
public final class ThrowingErrorHandler implements ErrorHandler {
	
	@Override
	public final void warning(SAXParseException e) throws SAXException {
		// Inmediatly throw exception
		throw e;
	}

	@Override
	public final void error(SAXParseException e) throws SAXException {
		// Inmediatly throw exception
		throw e;		
	}

	@Override
	public final void fatalError(SAXParseException e) throws SAXException {
		// Inmediatly throw exception
		throw e;		
	}

}
