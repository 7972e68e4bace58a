package javax.jnlp;

/**
 * Stand-in for the Java Web Start (JNLP) API's ServiceManager, which no registry serves. The
 * program never runs under Web Start here, so no service is available: lookup always throws
 * UnavailableServiceException, as the real one does outside Web Start.
 */
public final class ServiceManager {
	private ServiceManager() {
	}

	public static Object lookup(String name) throws UnavailableServiceException {
		throw new UnavailableServiceException("uninitialized");
	}
}
