package NCTR.app.arraytrack.vs2.importing;

/** Used when an invalid column-name-to-field-name association is encountered. */
@SuppressWarnings("serial")
public class ColumnFieldAssociationException extends Exception {
    /**
     * Carries a message only; no cause is attached.
     */
    public ColumnFieldAssociationException(String msg) {
        super(msg);
    }
}
