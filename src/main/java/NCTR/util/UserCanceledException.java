package NCTR.util;

/**
 * Thrown when the user cancels a running operation.
 */
public class UserCanceledException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserCanceledException() {
	super("Canceled by user.");
    }
}
