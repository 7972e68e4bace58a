/*
 * Checked exception that carries only a caller-supplied message.
 */
package NCTR.app.arraytrack.vs2.cdisc.sdtm;

public class DomainNotFoundException extends Exception {

    public DomainNotFoundException(String msg) {
	super(msg);
    }
}
