package NCTR.sql;

import java.sql.Connection;

/**
 * Interface for a loaders which store information into an object from some SQL query result set.
 * 
 * The classes involved in spreadsheet and table views must be de-coupled from the implementations
 * of the loader they use. The SQL must be set.
 *
 */
public interface DBObjLoader
{

	/**
	 * Set the SQL query to use for this loader.
	 * @param sql: the text used to retrieve the objects value.
	 */
	void setSQL(String sql);

	/**
	 * Set the connection to the database for the loader.
	 * 
	 * @param conn: the connection to use.
	 */
	void setConnection(Connection conn);

	/**
	 * Creates the destination from a class name and passes it to setDestination.
	 * DBQuery.createDBObj returns this object to its caller.
	 */
	Object setDestName(String destName)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException;

	//FIXME: use destName and connection? leave in interface?
	void setDestination(Object dest) throws InstantiationException;

	/**
	 * Set the other views related to the source object. E.g. records views related to the spreadsheet loaded.
	 * @return true if at least one object was set, else false
	 */
	boolean setSecondaryDestinations(String[] list);

	/**
	 * Set the other views related to the source object. E.g. records views related to the spreadsheet loaded.
	 * @param listofone: (may be null)
	 * @return true if a record view was set, else false
	 */
	boolean setSecondaryDestinations(String listofone);

	/**
	 * DBQuery.createDBObj calls this last, after setSQL, setDestName, setSecondaryDestinations and
	 * setConnection.
	 */
	void startLoading();

}
