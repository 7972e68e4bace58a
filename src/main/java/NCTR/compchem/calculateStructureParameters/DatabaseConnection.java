/*
 * Opens Oracle JDBC connections through DriverManager, either from one of two built-in connection
 * strings or from a string the caller passes in. It also keeps one lazily created connection in
 * static state, so every caller of getSharedConnection gets the same object.
 */
package NCTR.compchem.calculateStructureParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseConnection {
	static String connstr = "jdbc:oracle:thin:tox/PASSWORD@dbhost1.example:1521:devl";
	static String tkbconnstr = "jdbc:oracle:thin:tkb/PASSWORD@dbhost2.example:1528:sciprod";
	static Connection shareConnection = null;

	/**
	 * Does nothing if no shared connection was ever made.
	 */
	public static void CloseConnection() throws SQLException {
		if (shareConnection != null) {
			shareConnection.close();
		}
	}

	/**
	 * Creates the connection on the first call only; later calls return that same object.
	 */
	public static Connection getSharedConnection() throws SQLException {
		if (shareConnection == null) {
			shareConnection = getNewConnection();
		}
		return shareConnection;
	}

	/**
	 * Each call opens a separate connection that the caller must close; it is not the shared one.
	 */
	public static Connection getNewConnection() throws SQLException {
		try {
			// Loads the Oracle driver class so DriverManager can find it; if the class is missing,
			// the error is only printed and getConnection still runs.
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (ClassNotFoundException cnfe) {
			System.out.println("database connection error" + cnfe.getMessage());
		}
		return DriverManager.getConnection(connstr);
	}

	public static Connection getNewConnection(String sconn) throws SQLException {
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (ClassNotFoundException cnfe) {
			System.out.println("database connection error" + cnfe.getMessage());
		}
		return DriverManager.getConnection(sconn);
	}

	public static Connection getNewTKBConnection() throws SQLException {
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (ClassNotFoundException cnfe) {
			System.out.println("database connection error" + cnfe.getMessage());
		}
		return DriverManager.getConnection(tkbconnstr);
	}
}
