package NCTR.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * This class provides some useful generic functions for clients to do database
 * transactions. In particular functions for executing SQL. Some of the
 * conventions are: SQL statements executed with executeQuery() and not closed. The
 * owner of this object should call closeQuery() in a 'finally' block to ensure
 * the database connection is closed if synchronous requests are performed.
 * Must be closed if created but never issus a request.
 * 
 * If a timeout is set for the DBQuery, the Thread will call closeQuery() for the 
 * results and/or connections which remain open after that time.
 * 
 */

public final class DBQuery extends Thread
{
	/**
	 * Stands in for null because Properties, being a Hashtable, rejects null values. It is not
	 * final, so any change affects every DBQuery.
	 */
	public static String EMPTY = ""; // user for putting null values in
										// Properties objects.

	public String LastSQL = null; //the last SQL executed by this DBQuery instance.
	
	private Statement queryStmt = null;
	private ResultSet querySet = null;
	private Connection conn = null;

	/**
	 * 0 means no timeout. Otherwise this is the idle time, in milliseconds, before the connection
	 * is closed.
	 */
	private long max_wait = 0;
	private long time_left = 0; //decremented by the elapsed time of each nap while a timeout is active.
	private Object semiphore = new Object();
	
	/**
	 * The watcher wakes at least this often, so the timeout is checked to within about one second.
	 */
	static final long sleep_time = 1000; // milliseconds

	/**
	 * Construct a DBQuery. Created empty to referenced object can be
	 * synchronized before a valid Query is created in this owning it (open
	 * connection and query in process.
	 * 
	 * The Thread will manage the state of the reference to the Connection and
	 * set the connection reference to null after it has been idle for the
	 * maximum time.
	 */
	public DBQuery()
	{
		super();
		// Daemon, so this never-ending watcher does not keep the JVM alive. Every DBQuery holds
		// its own thread from construction on.
		this.setDaemon(true);
		start();
	}

	public String DisplaySQL() {
		return DisplaySQL(this.LastSQL);
	}

	/**
	 * Prints a 100-column ruler, then the SQL in 100-character lines. For 250 characters, that
	 * gives lines of 100, 100 and 50; for exactly 100, one line.
	 */
	public static String DisplaySQL(String sql) {
		String ruler = "0         1         2         3         4         5         6         7         8         9         |\n"
				+ "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789|\n";

		if (sql == null) sql = "Cannot display: sql was null";

		String s = ruler;
		int i = 0;
		for (int len = sql.length(); i < len - 100; i += 100)
			s = s.concat(sql.substring(i, i + 100) + "\n");
		s = s.concat(sql.substring(i) + "\n");
		return s;
	}

	public void setTimeout(long milliSeconds) {
		this.max_wait = milliSeconds;
		// Restarts the countdown; a value of 0 turns the timeout off.
		this.resetWait();
	}

	private synchronized void resetWait() {
		this.time_left = this.max_wait ;
	}
	
	/**
	 * Execute this thread and monitor for if timeout has expired. If the time
	 * has expired, then it closes the connection.
	 */
	public void run() {
		long nap;
		while (true) {
			// Sleeps only what is left when under one second. For example, time_left 300 gives nap
			// 300; time_left 0 gives 1000.
			nap = (time_left != 0 && sleep_time >= time_left) ? time_left : sleep_time;
			long start_time = System.currentTimeMillis();
			try {
				sleep(nap); //will wake from sleep when interupted by external call.
			} catch (InterruptedException e) {
				//expected
			}
			// Measured rather than assumed, because an interrupt can end the sleep early.
			long delta = System.currentTimeMillis() - start_time;
			if (time_left > 0) {
				// Strictly greater. After closing, time_left stays 0 until execPrep calls
				// resetWait again.
				if (delta > time_left) {
					try {
						System.out
								.println("Closing Connection due to inactivity timeout.");
						this.closeQuery();
					} catch (SQLException e) {
						System.out
								.println("ERROR Closing Connection due to inactivity timeout.");
					}
					time_left = 0;
				} else {
					time_left -= delta;
				}
			}
		}
	}


	// setup for the execution of a SQL statement.
	private Statement execPrep(String sql) throws SQLException	{
		// Every statement restarts the idle countdown.
		this.resetWait();
		// Reopens after a timeout or closeQuery has dropped or closed the connection.
		if (this.conn == null || this.conn.isClosed()) this.conn = DBSession.getConnection();
		Statement stmt = null;
		// One retry with a fresh connection. A second failure propagates to the caller.
		try {
			stmt = this.conn.createStatement();
		} catch (SQLException e) {
			System.out.println("ERROR '" + e + "' with DB Connection -- attempting reconnect");
			this.conn = DBSession.getConnection();
			stmt = this.conn.createStatement();
		}
		this.LastSQL = sql;
		return stmt;
	}

	/**
	 * Perform a SQL update statement defined in command. This creates a new
	 * Statement in the current connection and then closes that statement prior
	 * to completion.
	 * 
	 * @param command the SQL update command
	 * @return integer result per update commands interface.
	 */
	public int executeUpdate(String command) throws SQLException {
		Statement stmt = execPrep(command);
		int rowcnt = -1;
		try {
			DBTableDesc.logSQL(command);
			rowcnt = stmt.executeUpdate(command);
			// Commits everything pending on this connection, not only this update.
			this.conn.commit();
		} catch (SQLException e) {
			// The statement is closed before rethrowing; no rollback is issued here.
			stmt.close();
			throw e;
		}
		stmt.close();
		return rowcnt;
	}

	/** 
	 * Perform a SQL query from the SQL statement defined in select.
	 * Closes the Statement of any previous query contained in this DBQuery instance.
	 * 
	 * The Statement is left open by this method. The caller should call closeQuery.
	 * 
	 * @param select: The SQL query.
	 * @return ResultSet: The result of the sql statement: select.
	 * @throws SQLException If there are problems with the SQL or DB errors.
	 */
	public ResultSet executeQuery(String select) throws SQLException	{
		// Closing the previous Statement also closes its ResultSet. A ResultSet from an earlier
		// call is unusable after the next call.
		if (this.queryStmt != null) this.queryStmt.close();
		this.queryStmt = execPrep(select);
		try {
			DBTableDesc.logSQL(select);
			this.queryStmt.executeQuery(select); 
			this.querySet = this.queryStmt.getResultSet();
		} catch (SQLException e) {
			this.queryStmt.close();
			this.queryStmt = null;
			throw e;
		}
		// Left open; the caller must call closeQuery, which also releases the connection.
		return this.querySet ;
	}

	//Close executeQuery()'s result set and the Statement this.queryStmt, where they are not null. The connection stays open.
	private void closeStatement() throws SQLException {
		if (this.querySet != null) {
			this.querySet.close();
			this.querySet = null;
		}
		if (this.queryStmt != null) {
			this.queryStmt.close();
			this.queryStmt = null;
		}
	}

	/**
	 * Expects that all closes are synchronized so that they all execute
	 * sequentially.
	 * 
	 * The Thread will manage the state of the reference to the Connection and
	 * set the connection reference to null after it has been idle for the
	 * maximum time.
	 */
	public synchronized void closeQuery() throws SQLException {
		// Closes in order: result set, statement, then connection. Shares its monitor with
		// resetWait, so the watcher thread and callers do not interleave.
		if (this.querySet != null) {
			this.querySet.close();
			this.querySet = null;
		}
		if (this.queryStmt != null) {
			this.queryStmt.close();
			this.queryStmt = null;
		}
		if (this.conn != null) {
			boolean wasClosed = DBSession.closeOneConnection(this.conn);
			if (!wasClosed) System.out.println("\nDB Connection was not closed.\n");
			// Cleared so the next execPrep fetches a new connection.
			this.conn = null;
		}
	}

	/**
	 * Create a table in the database with the specified table name and table
	 * definition string.
	 * If the table already exists it is first dropped before then create it is issued.
	 * 
	 * @param table: the table name
	 * @param def:   the SQL fields definition of table.
	 */
	public void create(String table, String def) throws SQLException
	{
		try
		{
			// A failed drop, for example when the table does not exist, is ignored. A failed
			// create still throws.
			executeUpdate("drop table " + table);
		} catch (SQLException e)
		{
			// ignore SQLException during attempt to delete.
		}
		executeUpdate("create table " + table + " (" + def + ")");
	}

	/**
	 * Insert a row of values in the database
	 * 
	 * @param table:
	 *            the table name
	 * @param def:
	 *            the SQL values of the row.
	 */
	public void insert(String table, String def) throws SQLException
	{
		// def is inserted verbatim, so it must already be comma-separated SQL literals, e.g. 1,
		// 'abc'.
		String sql = "insert into " + table + " values (" + def + ")";
		executeUpdate(sql);
	}

	/**
	 * Return the first field from the result of the specifed SQL string. An
	 * empty string is returned if the field is null. If the query has no record
	 * rows then substitute is returned.
	 * 
	 * @param sql
	 *            the SQL query
	 * @param substitute:
	 *            value to be returned if there are no rows
	 */
	public String getFirstField(String sql, String substitute) throws SQLException
	{
		ResultSet mySet = executeQuery(sql);
		String val;

		// Only the first row is read. Statement and result set are closed here, but the connection
		// stays open.
		if (mySet.next())
		{
			val = mySet.getString( 1 ); //index 1 is start column
			if (val == null) {
				// "" for a null field keeps it distinct from substitute, which means no rows.
				val = new String( "" );
			}
		} else {
			val = substitute;
		}

		closeStatement();
		return val;
	}

	/**
	 * Return the first row from the result of the specifed SQL string.
	 * Null column values are stored as EMPTY.
	 * 
	 * @param sql
	 *            the SQL query
	 * @return: Property collection with a name, value entry for each column
	 *          retrieved corresponding to the first row of the query.
	 */
	public Properties getFirstRow(String sql) throws SQLException
	{
		// Uses a separate connection from DBSession, not this.conn. The idle timeout and
		// closeQuery do not cover it, and only the statement and result set are closed here.
		Connection conn = DBSession.getConnection();
		this.LastSQL = sql;
		Statement myStatement = conn.createStatement();
		DBTableDesc.logSQL(sql);
		myStatement.executeQuery(sql);
		ResultSet mySet = myStatement.getResultSet();
		ResultSetMetaData meta = mySet.getMetaData();
		int columns = meta.getColumnCount();
		Properties prop = new Properties();
		if (prop == null) throw new SQLException( "Unable to create Properties() to store record" );

		// With no rows, the getObject call below throws SQLException instead of returning an empty
		// Properties.
		mySet.next();
		for (int c = 1; c <= columns; c++)
		{
			// Keys are column names; for duplicate names, the last column wins.
			String name = meta.getColumnName( c );
			Object value = mySet.getObject( c );
			if (value == null)
			{
				value = EMPTY;
			}
			prop.put(name, value);
		}

		mySet.close();
		myStatement.close();
		return prop;
	}
	/**
	 * Create the graphical view of the given "loaderName" object maybe in a spreadsheet and
	 * the corresponding table shown below leading to item selection.
	 * @param loaderName: class of loader
	 * @param sql: SQL query to get the object(s) of loaderName
	 * @param tabViewName: spreadsheet object to use as the view if the loaderName retrieve 1+ objects 
	 * @param recViewName: record object to use as the view if the loaderName retrieve 1 objects 
	 */
	public Object createDBObj(String loaderName, String sql, String tabViewName,
			String recViewName) throws Exception
	{
		Object obj = null;
		try {
			// The class needs a no-argument constructor and must implement DBObjLoader; otherwise
			// the ClassCastException below is thrown. IllegalAccessException is not caught here
			// and passes through the throws clause.
			DBObjLoader loader = (DBObjLoader) Class.forName( loaderName ).newInstance();
			loader.setSQL( sql );
			obj = loader.setDestName(tabViewName); //the object being loaded
			loader.setSecondaryDestinations(recViewName); //the record view of one element of this object

			loader.setConnection(DBSession.getLastConnection()); //The connection used previously ...
			loader.startLoading();
			return obj;
		} catch (InstantiationException e)
		{
			System.out.println( "createDBObj newInstance Error: " + e.toString() );
			throw e;
		} catch (ClassNotFoundException e)
		{
			System.out.println( "createDBObj unknown class: " + e.toString() );
			throw e;
		} catch (ClassCastException e)
		{
			System.out.println( "Malformed Worksheet, class " + loaderName + " does not implement DBObjLoader: " + e.toString() );
			throw e;
		}
	}
}
