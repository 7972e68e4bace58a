package NCTR.app.arraytrack.vs2;

/**
 * Checked exception; it carries a message, or the cause it was built with.
 */
public class MixedArrayTypesException extends Exception {

    public MixedArrayTypesException(String errMessage) {
	super(errMessage);
    }

    public MixedArrayTypesException(Throwable cause) {
	super(cause);
    }
    
}
