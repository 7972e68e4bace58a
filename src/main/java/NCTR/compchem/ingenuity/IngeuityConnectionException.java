/*
 * Checked exception carrying the reason an IPA upload page could not be built or opened.
 */
package NCTR.compchem.ingenuity;

public class IngeuityConnectionException extends Exception {

	public IngeuityConnectionException () {
        super ();
    }
    
    public IngeuityConnectionException (String msg) {
        super (msg);
    }

}
