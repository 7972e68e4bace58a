package NCTR.database;

import java.util.EventListener;

/**
	Interface for receiving the <tt>QueryEvent</tt>s a TableEdit issues while it
	runs its queries.
*/
public interface QueryListener extends EventListener
{
	/**
	 invoked when a query has been launched
	*/
	public void queryStarted( QueryEvent ev ) ;

	/**
	 invoked when a query has completed and its data has been loaded
	*/
	public void queryFinished( QueryEvent ev ) ;

	/**
	 invoked when a query has failed
	*/
	public void queryFailed( QueryEvent ev ) ;

	/**
	 invoked when a query has been stopped before completion
	*/
	public void queryInterrupted( QueryEvent ev ) ;

	/**
	 invoked when the counting of the records of a query has completed
	*/
	public void recordCountingFinished( QueryEvent ev ) ;
}
