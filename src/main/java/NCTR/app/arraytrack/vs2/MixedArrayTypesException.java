package NCTR.app.arraytrack.vs2;

/**
 * Checked exception; its message is the only detail it carries.
 */
public class MixedArrayTypesException extends Exception {

    public MixedArrayTypesException(String errMessage) {
	super(errMessage);
    }
    
}
