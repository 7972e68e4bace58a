package NCTR.app.arraytrack.vs2.analysis;

/**
 * Indicates a failure to correctly store or 
 * retrieve a {@link SignificanceTestResults} object. 
 */
public class StorageException extends Exception
{
	/**
	 * Creates a new exception with the given message.
	 */
	public StorageException(String msg) 
	{
		super(msg);
	}
	
	/**
	 * Creates a new exception with the given cause.
	 */
	public StorageException(Throwable cause)
	{
		// Keeps the underlying failure as the cause, so its stack trace is preserved.
		super(cause);
	}
}
