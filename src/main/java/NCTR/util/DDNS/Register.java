/*
 * Command-line tool that writes or lists host entries in a DDNS table over JDBC. With four
 * arguments it stores one row keyed by full name, trying an update first and inserting when no row
 * matched or the update threw. With "-l" it prints every row. main loads the driver, opens one
 * connection and statement, hands the statement to a helper, then closes both.
 */
package NCTR.util.DDNS;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Register {

    /**
     * When true, each step echoes its SQL text and row counts to standard output.
     */
    private static boolean debug = false;

    private static String driver = "oracle.jdbc.driver.OracleDriver";
    private static String jdbc   = "jdbc:oracle:thin:@db.example:1528:appdb";
    private static String user   = "USERNAME";
    private static String pass   = "PASSWORD";

    /**
     * Prints each row as IP, full name, host and description, tab-separated, with the description
     * after a '#'; SQL NULL columns print as "null".
     */
    private static void listInfo(Statement stmt) throws SQLException {

	String selectSql = "select IP_ADDRESS, " +
	    "FULL_NAME, HOST_NAME, DESCRIPTION from DDNS";

	if (debug) System.out.println("select: " + selectSql);
	ResultSet rs = stmt.executeQuery(selectSql);
	while (rs.next()) {
	    String ip = rs.getString(1);
	    String full = rs.getString(2);
	    String host = rs.getString(3);
	    String desc = rs.getString(4);
	    System.out.println(ip+" \t "+full+" \t "+host+" \t # "+desc);
	}
    }

    // runs the parameterized insert for one DDNS row
    private static int executeInsert(Connection conn, String insertSql,
				     String full, String ip,
				     String desc, String box)
	throws SQLException {
	// Parameter order follows the insertSql column list: full name, IP, description, host name;
	// finally closes the statement whether executeUpdate returns or throws.
	PreparedStatement insert = conn.prepareStatement(insertSql);
	try {
	    insert.setString(1, full);
	    insert.setString(2, ip);
	    insert.setString(3, desc);
	    insert.setString(4, box);
	    return insert.executeUpdate();
	} finally {
	    insert.close();
	}
    }

    /**
     * Uses stmt only for its connection and returns the rows changed; an existing name updates
     * every matching row, so two rows sharing a full name give 2.
     */
    private static int submitInfo(Statement stmt, String full, String ip,
				  String desc, String box)
	throws SQLException {

	int cnt = 0;

	String insertSql = "insert into DDNS(FULL_NAME, IP_ADDRESS," +
	    " DESCRIPTION, HOST_NAME) Values (?, ?, ?, ?)";

	// FULL_NAME is the last parameter here because it is the where key, unlike its first place in
	// the insert.
	String updateSql ="update DDNS set IP_ADDRESS = ?, "+
	    "DESCRIPTION = ?, HOST_NAME = ? "+
	    "where FULL_NAME = ?";

	Connection conn = stmt.getConnection();

	try {
	    if (debug) System.out.println("update: " + updateSql);
	    PreparedStatement update = conn.prepareStatement(updateSql);
	    try {
		update.setString(1, ip);
		update.setString(2, desc);
		update.setString(3, box);
		update.setString(4, full);
		cnt = update.executeUpdate();
	    } finally {
		update.close();
	    }
	    if (debug) System.out.println("update ok. (" + cnt + " records)");
	    if (cnt == 0) {
		if (debug) System.out.println("insert: " + insertSql);
		cnt = executeInsert(conn, insertSql, full, ip, desc, box);
		if (debug) System.out.println("insert ok. (" +cnt+ " records)");
	    }
	} catch (SQLException e) {
	    if (debug) System.out.println("insert: " + insertSql);
	    cnt = executeInsert(conn, insertSql, full, ip, desc, box);
	    if (debug) System.out.println("insert ok. (" + cnt + " records)");
	}

	return cnt;
    }

    public static void main(String args[]) {

	// List mode needs exactly the single argument -l; any other call needs exactly four.
	boolean listMode = args.length == 1 && "-l".equals(args[0]);

	if (!listMode && args.length != 4) {
	    System.out.println("HOWTO: java NCTR.util.DDNS.Register {box name} {description} {IP Address} {full name} ");
	    System.out.println("   or  java NCTR.util.DDNS.Register -l ");
	    System.exit(-1);
	}

	// load the driver class 
	try {	      
	    Class.forName(driver).newInstance();
	} catch (Exception e) {
	    System.out.println("Error loading driver class: '"+driver+"' ");
	    return;
	}	       

	try {
	    Connection conn = DriverManager.getConnection(jdbc, user, pass);
	    if (debug) {
		System.out.println("Connected to " + jdbc);
	    }

	    int cnt=0;
	    Statement stmt = conn.createStatement();

	    if (listMode) {
		listInfo(stmt);
	    } else {
		// Arguments arrive as box, description, IP, full name and are mapped by name to
		// submitInfo's different parameter order.
		String box  = args[0];
		String desc = args[1];
		String ip   = args[2];
		String full = args[3];
		cnt = submitInfo(stmt, full, ip, desc, box);
	    }

	    if (debug) System.out.println("closing...");

	    stmt.close();
	    conn.close();
	    if (debug) System.out.println("db closed.");
	} catch (SQLException e) {
	    System.out.println("Database Error: " + e);
	    e.printStackTrace(System.out);
	}

	if (debug) System.out.println("All done.");
    }
}
