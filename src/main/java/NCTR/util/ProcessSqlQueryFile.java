package NCTR.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Processes a file of SQL queries by executing each of them and printing its results.
 * The input file contains SQL statements terminated by a semicolon (;) at the end
 * of the line, and the results of each query are printed with values separated
 * by a single space preceding newline.  The JDBC driver and JDBC connect string
 * lines are either read from a separate config file passed on the command-line,
 * or, if none is passed, from lines at the top of the query file itself.
 *
 */
public class ProcessSqlQueryFile {

	/**
	 * Reads the given SQL or SQL query config file and processes all statements
	 * in the file, printing out the results of all query statements.  If no JDBC
	 * connect config filename is passed on the command-line, then the first two
	 * non-empty, non-comment lines of the file are the JDBC driver and JDBC connect
	 * strings, in that order.  Comment lines start with a '#'.
	 */
	public static void main(String[] args) throws Exception {
		
		// Read config from file or part of query file
		if (args.length < 1 || args.length > 2) {
			System.err.println("Usage: java [-cp etc] ProcessSqlFile filename [jdbc_connnect_config_path]");
			System.exit(1);
		}
		String jdbc_config_file = null;
		// With one argument, the same reader supplies the two config lines and then the SQL, so
		// the SQL starts right after the connect string line.
		boolean jdbc_info_above_sql;
		if (args.length == 2) { 
			jdbc_config_file = args[1];
			jdbc_info_above_sql = false;
		}
		else {
			jdbc_config_file = args[0];
			jdbc_info_above_sql = true;
		}
		BufferedReader jdbc_info_rdr = new BufferedReader(new FileReader(jdbc_config_file));
		
		// skip blank lines and comments to get driver and connect string
		String line = null;
		do {
			// '#' comments and blank lines are skipped only here; in the SQL part they become part
			// of the statement. A file with fewer than two such lines ends in a
			// NullPointerException once readLine returns null.
			line = jdbc_info_rdr.readLine().trim();
		} while (line.startsWith("#") || line.length() == 0);
		String jdbc_drvr = line;
		do {
			line = jdbc_info_rdr.readLine().trim();
		} while (line.startsWith("#") || line.length() == 0);
		String connect_string = line;
		// Loading the driver class lets it register itself with DriverManager.
		Class.forName(jdbc_drvr);  // will throw an exception with the error if it fails
		Connection conn = DriverManager.getConnection(connect_string);
		Statement stmt = conn.createStatement();
		
		// figure out where the SQL is coming from
		BufferedReader sql_rdr = null;
		if (jdbc_info_above_sql) sql_rdr = jdbc_info_rdr;
		else sql_rdr = new BufferedReader(new FileReader(args[0]));
		
		// iterate till done, building up a sql statement till we see a line 
		// ending with a semicolon (;) and then print the results of that line
		StringBuffer current_sql = new StringBuffer();
		while ((line = sql_rdr.readLine()) != null) {
			line = line.trim();
			current_sql.append(line);
			current_sql.append('\n');
			// Lines are trimmed, so ';' must be the last non-blank character. Text after the last
			// ';' is never run.
			if (line.endsWith(";")) {
				
				// remove the ';' and trailing newline and process the query
				current_sql.setLength(current_sql.length()-2);
				System.out.println("Processing: \"" + current_sql.toString() + "\"");
				try {
					// Each statement runs as a query. One that yields no result set lands in the
					// catch, is printed as an error, and processing goes on.
					ResultSet rs = stmt.executeQuery(current_sql.toString());
					ResultSetMetaData rsmd = rs.getMetaData();
					int col_count = rsmd.getColumnCount();
					int rcd_count = 0;
					while (rs.next()) {
						rcd_count++;
						for (int cnum = 1; cnum <= col_count; cnum++) {
							// SQL NULL values print as "null".
							System.out.print(rs.getString(cnum));
							System.out.print(" ");
						}
						System.out.println();
					}
					System.out.println("--- " + rcd_count + " rcds returned ---");
				}
				catch (SQLException se) {
					System.out.println("Error: " + se.getMessage());
				}
				System.out.println("\n\n");
				
				// reset for the next sql
				current_sql.setLength(0);
			}
		}
	}
}
