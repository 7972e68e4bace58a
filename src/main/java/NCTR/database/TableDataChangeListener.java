package NCTR.database;

/** Interface for listener that SHOULD be notified of changes to a table's
	 *	models, including those involving records not in the current page.
	 */
public interface TableDataChangeListener
{
	/**
	 * Receives the changed row range, the view column and the change type.
	 */
	public void tableEditDataChanged(TableDataChangeEvent tdce);
	
} // end interface TableDataChangeListener
