package javax.jnlp;

import java.net.URL;

/**
 * Stand-in for the Java Web Start (JNLP) API's BasicService, which no registry serves. Only the
 * members the program calls. Outside Web Start no service exists: ServiceManager.lookup throws
 * UnavailableServiceException, and the callers fall back to their own handling.
 */
public interface BasicService {
	URL getCodeBase();

	boolean showDocument(URL url);
}
