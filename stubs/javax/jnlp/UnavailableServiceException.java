package javax.jnlp;

/**
 * Stand-in for the Java Web Start (JNLP) API's UnavailableServiceException, which no registry
 * serves. Thrown by ServiceManager.lookup when the program does not run under Web Start.
 */
public class UnavailableServiceException extends Exception {
	public UnavailableServiceException() {
	}

	public UnavailableServiceException(String message) {
		super(message);
	}
}
