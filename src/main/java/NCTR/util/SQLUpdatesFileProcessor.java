package NCTR.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Processes a file of SQL statements by just executing them and then printing out 
 * the number of records affected in a results List of SQLUpdateResult objects.  <br><br>
 * The input files contains SQL statements terminated by a single semicolon (';') at 
 * the end of the line.  
 * <br><br>
 * 
 * The JDBC driver and JDBC connect string, user and password for the database are 
 * passed as the last four arguments on the command-line.  There is an optional command-line 
 * argument "-rollback_on_error" that allows all the sql updates to be in a single
 * transaction where if any SQL statement throws an SQLException all statements
 * executed so far are rolled back and a Connection.rollback() performed.  Otherwise,
 * a try/catch is around each SQL statement execution and all matching SQLException get
 * captured in the returned SQLUpdateResult objects and processing continues.
 * <br><br>
 * 
 * The output of this program are lines to standard output for every SQL statement 
 * executed (SQL text followed by records affected) or the SQLException captured by 
 * the statement.
 * 
 */
public class SQLUpdatesFileProcessor {

	/**
	 * Reads the given SQL file, executes all statements in the file and prints
	 * the updated record counts of each.
	 */
	public static void main(String[] args) throws Exception {
		
		// Read config from file
		if (args.length < 5 || args.length > 6) {
			System.err.println(
					"Usage: java [-cp etc] SQLUpdatesFileProcessor " +
				    "[-rollback_on_error]  " +
					"sql_file jdbc_driver jdbc_connect_str jdbc_user jdbc_password");
			System.exit(1);
		}
		int arg_ix = 0;
		boolean rollback_on_error = false;
		// The flag is recognized only as the first argument; with it present, six arguments are
		// needed.
		if (args[arg_ix].equals("-rollback_on_error")) {
			rollback_on_error = true;
			++arg_ix;
		}
		String sql_file = args[arg_ix++];
		String jdbc_driver = args[arg_ix++];
		String jdbc_connect_string = args[arg_ix++];
		String jdbc_user = args[arg_ix++];
		String jdbc_password = args[arg_ix++];
		
		// establish the connection and process the SQL in the file
		Class.forName(jdbc_driver);  // will throw an exception if it fails
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(jdbc_connect_string, jdbc_user, jdbc_password);
			// With auto-commit off, the whole file is one transaction: it is committed after all
			// statements succeed, or rolled back in the catch.
			if (rollback_on_error) conn.setAutoCommit(false);
			// rollback_on_error doubles as abort_if_error, so the first failing statement throws
			// out to the rollback.
			List<SQLUpdateResults> results = process(new File(sql_file), rollback_on_error, conn);
			// Results are printed only after the whole file has run.
			System.out.println(StringUtilities.stringFrom(results, "\n\n"));
			if (rollback_on_error) conn.commit();
		}
		catch (Exception e) {
			// Without the flag, statement errors are kept in the results, so this catch sees only
			// driver, connection or file errors, and nothing is rolled back.
			System.err.println(e);
			if (rollback_on_error && conn != null) conn.rollback();
		}
	}
	
	/**
	 * Reads the given SQL file and executes all update statements in the file,
	 * returning the updated record counts in a List of SQLUpdateResults.
	 * @param abort_if_error If true, then an SQLExepction is thrown out of the method
	 * 		  if any statement throws an SQLException.  Otherwise, all SQLExceptions
	 * 		  are captured in the returned results.
	 * @param sql_file The file containing each SQL statement terminated by a single
	 * 		  semicolon (';').  
	 * @param conn	   The connection to use for the execution
	 * @return A List of SQLUpdateResults objects, one for each SQL statement executed
	 */
	public static List<SQLUpdateResults> process(File sql_file, 
												 	boolean abort_if_error, 
												 	Connection conn) 
			throws SQLException, IOException {
	
		List<SQLUpdateResults> results = new ArrayList<SQLUpdateResults>();
		Statement stmt = conn.createStatement();
		
		BufferedReader sql_rdr = new BufferedReader(new FileReader(sql_file));
		
		// iterate till done, building up a sql statement till we see a line 
		// ending with a semicolon (;) and then execute the SQL statement
		String line;
		StringBuffer current_sql = new StringBuffer();
		// A statement ends at a trimmed line ending in ';'. Text after the last ';' is never
		// executed.
		while ((line = sql_rdr.readLine()) != null) {
			line = line.trim();
			current_sql.append(line);
			current_sql.append('\n');
			if (line.endsWith(";")) {
				
				// remove the ';' and trailing newline and process the statement
				current_sql.setLength(current_sql.length()-2);
				String sql = current_sql.toString().trim();
				try {
					int rows_affected = stmt.executeUpdate(current_sql.toString().trim());
					results.add(new SQLUpdateResults(sql, rows_affected, null));
				}
				catch (SQLException se) {
					// if we selected to abort if any error, we either do so here or we
					// just continue on and capture the SQLException in the results
					if (abort_if_error) throw se;
					else results.add(new SQLUpdateResults(sql, 0, se));
				}
				// Only blank lines are printed per statement; the results themselves are printed
				// by the caller.
				System.out.println("\n\n");
				current_sql.setLength(0);
			}
		}

		return results;
	}
	
	/**
	 * Captures the SQL text that was just executed and the number of records affected (or
	 * the SQLException generated if any).
	 */
	public static class SQLUpdateResults {
		
		String executedSQL;
		int rcdsAffected;
		SQLException sqlException;
		
		/**
		 * e is null for a statement that succeeded.
		 */
		public SQLUpdateResults(String sql, int rcds_affected, SQLException e) {
			executedSQL = sql;
			rcdsAffected = rcds_affected;
			sqlException = e;
		}
		
		/**
		 * @return The SQL statement this result represents
		 */
		public String getExecutedSQL() { return executedSQL; }
		
		/**
		 * @return The number of records affected
		 */
		public int getAffectedRecordCount() { return rcdsAffected; }
	
		/**
		 * @return The SQLException generated or null if none
		 */
		public SQLException getSQLException() { return sqlException; }
	
		/**
		 * Prints out whether the statement succeeded, the SQL statement and the
		 * affected record count
		 */
		@Override
		public String toString() { 
			// An error result still reads "0 records affected", and the exception text is not part
			// of this string.
			return (sqlException == null ? "Success:\n" : "Error:\n") +
				    executedSQL + "\n" + 
				    rcdsAffected + " records affected";
		}
	}
}
