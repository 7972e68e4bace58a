package NCTR.database;

import java.util.EventObject;

/**
 *  This class is used by TableEdit when issuing start/stop of query notifications
 *  and possibly other query related messages.  It carries a query id and a
 *  description of the notification.
 */
public class QueryEvent extends EventObject
{
	/**
	 * Package-private, so only classes in this package can set them; until set they stay 0 and
	 * null.
	 */
	int queryId;
	String description;
	
	public QueryEvent(Object src)
	{
		super(src);
	} // constructor
	
	public String getDescription()
	{
		return description;
	} // getDescription()
	
	public int getQueryId()
	{
		return queryId;
	} // getQueryId()
	
} // end class QueryEvent
