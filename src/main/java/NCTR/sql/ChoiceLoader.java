package NCTR.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * Used to load a Choice (combo box) with the results of an SQL Query.
 * 
 * It loads the first column of data from the query into the Choice.
 * 
 * The results are cached in DBSession, keyed by the query text, so the same
 * query is only run against the database once.
 * 
 * Implements DBObjLoader so that a specific JComboBox instance does not need to be passed into the Constructor.
 *
 */
public class ChoiceLoader extends Thread implements DBObjLoader
{
	String alt = null;
	JComboBox choice = null;
	String def = null;
	String query = null;
	/**
	 * Cache key in DBSession: the prefix plus the exact query text. It must be rebuilt whenever
	 * query changes, as setSQL and both constructors do.
	 */
	String queryResultsKey;
	Vector queryRows;
	

	/**
	 * Construct a ChoiceLoader.
	 */
	public ChoiceLoader()
	{
		super();
	}

	/**
	 * Construct a loader for the specified SQL query to put values into
	 * the specified Choice list
	 */
	public ChoiceLoader(
		JComboBox myChoice,
		String queryString)
	{
		this();
		choice = myChoice;
		query = queryString;
		
		alt = null;
		def = null;
		queryResultsKey = DBSession.getCachedQueryResultsKeyPrefix() + query;
	}

	/**
	 * Construct a loader for the specified SQL query to put values into
	 * the specified Choice list
	 */
	public ChoiceLoader(
		JComboBox myChoice,
		String queryString,
		String alternate,
		String selection)
	{
		this();
		choice = myChoice;
		query = queryString;
		alt = alternate;
		def = selection;	
		queryResultsKey = DBSession.getCachedQueryResultsKeyPrefix() + query;
	}

	/**
	 * Load the rows of the query (from the cache or the database).
	 * When a choice is attached, the load is synchronized on the query text so
	 * that several loaders for the same query do not load it at the same time.
	 */
	public void loadQueryRows() {
		if (choice == null) {
			loadQueryRowsUnsync();
		} else {
			// The lock is the String object itself. Two loaders share it only when they hold the
			// same String instance; equal texts built separately do not block each other.
			synchronized (query) {
				loadQueryRowsUnsync();
			}
		}
	}

	private void loadQueryRowsUnsync()
	{
		queryRows = (Vector) DBSession.retrieveObject(queryResultsKey);
		// A cached Vector already holds the alt entry of whichever loader stored it first. This
		// loader's alt is not added again.
		if (queryRows != null) return;
		
		queryRows = new Vector(50);

		// Puts alt first, so it becomes item 0 of the combo box.
		if (alt != null)
			queryRows.addElement(alt);

		Connection load_connection = null;
		Statement load_statement = null;

		try
		{
			load_connection = DBSession.getNewConnection();
			load_statement = load_connection.createStatement();
			DBTableDesc.logSQL(query);
			load_statement.executeQuery(query);
			ResultSet load_set = load_statement.getResultSet();
			ResultSetMetaData meta_data = load_set.getMetaData();
			int columns = meta_data.getColumnCount();
			// Only column 1 is read; extra columns just produce this message.
			if (columns > 1) System.out.println("SQLChoice all "+columns+" but first column ignored.");
			int r = 1;
			while ( load_set.next() )
			{
				String val = load_set.getString(1);
				// Null values are skipped, so the Vector can hold fewer entries than the result
				// has rows.
				if (val != null) queryRows.addElement( val );
				++r;
			}
			load_set.close();
		} catch (SQLException e)
		{
			System.out.println("SQL Error: " + e.toString());
		} finally {
			try {
				if (load_statement != null) load_statement.close();
				if (load_connection != null) load_connection.close();
			} catch (SQLException e) {
				//ignore
			}
		}
		// Stored even after an SQL error. The partial Vector, possibly only alt, is cached, and
		// the query is not run again for this key.
		DBSession.storeObject(queryResultsKey, queryRows);
	}

	public Vector getQueryRows() {
		return queryRows;
	}

	/**
	 * Loads the query rows on this thread, then fills the choice on the event dispatch thread.
	 */
	public void run() {
		// Without a choice there is nothing to fill, so nothing is loaded.
		if (choice == null) return;
		loadQueryRows();
		// The combo box is only touched on the event dispatch thread, after loading finished on
		// this thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fillChoice();
			}
		});
	}

	/* ========== DBObjLoader Methods ============================================================================ */

	//FIXME: to be interface compatible
	public void setConnection(Connection conn) {
		
	}
	//FIXME: to be interface compatible
	public void setDestination(Object dest) throws InstantiationException {
		// Any other type is ignored and the current choice is kept.
		if (dest instanceof JComboBox) {
			choice = (JComboBox)dest;
		}
	}

	public Object setDestName(String destName)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// The named class needs an accessible no-argument constructor.
		Object obj = Class.forName (destName).newInstance();
		setDestination(obj);
		return obj;
	}

	public boolean setSecondaryDestinations(String listofone) {
		return true;
	}

	public boolean setSecondaryDestinations(String[] list) {
		return true;
	}

	public void setSQL(String sql) {
		query = sql;		
		queryResultsKey = DBSession.getCachedQueryResultsKeyPrefix() + query;
	}
	
	/* ========== End ========== DBObjLoader Methods ============================================================================ */		

	//Update the JComboBox with the data in the queryRows collection.
	public void fillChoice() {
		choice.setModel(new DefaultComboBoxModel(queryRows));
		String s = def;
		if (def == null)
			s = alt;
		// Selection order: def, else alt, else the first item if there is one.
		if (s != null)
			choice.setSelectedItem(s);
		else if (choice.getItemCount() > 0)
			choice.setSelectedIndex(0);
	}

	@Override
	public void startLoading() {
		// A Thread can only be started once, so calling this twice throws
		// IllegalThreadStateException.
		start();
		
	}



}
