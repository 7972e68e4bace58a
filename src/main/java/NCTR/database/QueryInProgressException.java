package NCTR.database;

/**
 *  Thrown by the TableEdit class when a client tries to perform an operation on
 *  the table ModelIO for which a separate thread is not allowed (such as executing
 *  a query/fetch operations) while already doing those operations in the separate
 *  thread.
 */
public class QueryInProgressException extends Exception
{
	/**
	 * Checked exception, so callers of operations that may throw it must catch or declare it.
	 */
	public QueryInProgressException(String msg)
	{
		super(msg);
	} // constructor

} // end class QueryInProgressException
