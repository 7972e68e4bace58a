package NCTR.sql.swing;

/**
 * action interface to formatting a length fixed text field.
 *
 */
public interface FixedLength {
    /**
     * Length limit for the field's data, read back by getDataLimit.
     */
    public void setDataLimit(int limit);
    public int getDataLimit();
}
