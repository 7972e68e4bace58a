/*
 * Holds JDBC login parameters and fills in what is missing: the driver class from the connect
 * string prefix, Oracle user and schema from each other, a default PostgreSQL schema, and a
 * connect string built on first request from host, port and database. The static
 * fromJdbcConnectString factories parse host, port and database out of an existing connect string,
 * then go through the same constructor. Empty strings are stored as null, so later code only has
 * to test for null.
 */
package NCTR.database.browser;

import java.util.Properties;
import java.util.StringTokenizer;

/**
* Class that holds a JDBC connect string and/or the component params with
* which a JDBC connect string is constructed.  Knows how to construct a
* JDBC connect string from the componant parts.
*
*/

public class LoginInfo {
	/////////////////////////////
	// Data members
	/////////////////////////////
	String database;
	String schema;
	String user;
	String password;
	String host;
	String port;
	String jdbcDriverClassName;
	String jdbcConnectString;

	public LoginInfo(String jdbc_driver_class_name, String database, String schema,
							String user, String password, String host, String port) {
		// With a null connect string, getJdbcConnectString builds one from the parts on its first
		// call.
		this(jdbc_driver_class_name, null, database, schema, user, password, host, port);
	}

	public LoginInfo(String jdbc_driver_class_name, String jdbc_connect_string,
							String database, String schema,
							String user, String password, String host, String port) {
		jdbcDriverClassName = jdbc_driver_class_name;
		jdbcConnectString = jdbc_connect_string;
		// An empty string is treated exactly like an absent value from here on.
		this.database = (database != null && database.length() > 0) ? database : null;
		this.schema = (schema != null && schema.length() > 0) ? schema : null;
		this.user = (user != null && user.length() > 0) ? user : null;
		this.password = (password != null && password.length() > 0) ? password : null;
		this.host = (host != null && host.length() > 0) ? host : null;
		this.port = (port != null && port.length() > 0) ? port : null;
		// If both the driver name and the connect string are null, driverLookup fails when it
		// calls indexOf on the null string.
		if (jdbcDriverClassName == null)
			jdbcDriverClassName = driverLookup(jdbcConnectString);
		// For Oracle, a missing user is taken from the schema argument and a missing schema from
		// the user argument.
		if (jdbcDriverClassName.equals("oracle.jdbc.driver.OracleDriver")) {
			if (this.user == null) this.user = schema;
			else if (this.schema == null) this.schema = user;
		} else if (jdbcDriverClassName.equals("org.postgresql.Driver")) {
			// PostgreSQL falls back to the "public" schema when none is given.
			if (this.schema == null) this.schema = "public";
		}

	}
	public String getDatabase() {return database;}
	public String getSchema() {return schema;}
	public String getUser() {return user;}
	public String getPassword() {return password;}
	public String getHost() {return host;}
	public String getPort() {return port;}
	public String getJdbcDriverClassName() {return jdbcDriverClassName;}
	public String getJdbcConnectString() {
		// A built string is cached. A null result, from an unknown driver, is not cached, so the
		// build is retried on each call.
		if (jdbcConnectString == null) jdbcConnectString = buildJdbcConnectString();
		return jdbcConnectString;
	}

	private String buildJdbcConnectString() {
		String jdbc = null;
		if (jdbcDriverClassName == null) throw new IllegalArgumentException(
			"Can not build connect string without knowing driver class name.");
		// Try to build a jdbc connect string
		if (jdbcDriverClassName.startsWith("oracle.jdbc.")) {
			// For example, host db1, port 1521 and database ORCL give
			// jdbc:oracle:thin:@db1:1521:ORCL.
			jdbc = "jdbc:oracle:thin:@"+host+":"+port+":"+database;
		} else if (jdbcDriverClassName.equals("org.postgresql.Driver")) {
			StringBuffer buf = new StringBuffer("jdbc:postgresql:");
			if (host == null && port != null) host = "127.0.0.1";
			if (host != null) {
				buf.append("//");
				buf.append(host);
				if (port != null) {buf.append(":");buf.append(port);}
				buf.append("/");
			}
			buf.append(database);
			jdbc = buf.toString();
		} else {
			System.err.println("LoginInfo.getJdbcConnectString(): "+
				"don't recognize jdbc driver so can't create connect string.");
			jdbc = null;
		}
		return jdbc;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("schema="+schema);
		buf.append("\nuser="+user);
		buf.append("\npassword="+password);
		buf.append("\nhost="+host);
		buf.append("\nport="+port);
		buf.append("\ndatabase="+database);
		buf.append("\njdbcDriverClassName="+jdbcDriverClassName);
		buf.append("\njdbcConnectString="+jdbcConnectString);

		return buf.toString();
	}

	public static String driverLookup(String jdbc_str) {
		Properties p = new Properties( );
		p.setProperty("jdbc:cloudscape:","COM.cloudscape.core.JDBCDriver");
		p.setProperty("jdbc:db2:","COM.ibm.db2.jdbc.net.DB2Driver");
		p.setProperty("jdbc:hsqldb:","org.hsqldb.jdbcDriver");
		p.setProperty("jdbc:idb:","org.enhydra.instantdb.idbDriver");
		p.setProperty("jdbc:microsoft:","com.microsoft.jdbc.sqlserver.SQLServerDriver");
		p.setProperty("jdbc:mysql:","com.mysql.jdbc.Driver");
		p.setProperty("jdbc:oracle:","oracle.jdbc.driver.OracleDriver");
		p.setProperty("jdbc:pointbase:","com.pointbase.jdbc.jdbcUniversalDriver");
		p.setProperty("jdbc:postgresql:","org.postgresql.Driver");
		p.setProperty("jdbc:sybase:","com.sybase.jdbc.SybDriver");
		p.setProperty("jdbc:derby:","org.apache.derby.jdbc.EmbeddedDriver");
		p.setProperty("jdbc:h2:","org.h2.Driver");
		p.setProperty("jdbc:standin:","standin.oracle.StandInDriver");
		// Searching from index 5 skips the leading "jdbc:", so idx is the colon that ends the
		// subprotocol. For example, "jdbc:h2:mem:x" gives idx 7 and the key "jdbc:h2:".
		int idx = jdbc_str.indexOf(':', 5);
		if (idx == -1)
			throw new IllegalArgumentException("Bad jdbc connect string format -- not jdbc:name: ");
		String s = jdbc_str.substring(0, idx+1);
		String driver = p.getProperty(s);
		// lookup did not work for derby network server so check
		if (jdbc_str.startsWith("jdbc:derby://")) {
			driver = "org.apache.derby.jdbc.ClientDriver";
		}
		if (driver == null)
			throw new IllegalArgumentException(
				"Unknown default driver class name for '"+jdbc_str+"'");
		return driver;
	}
/**
* Create a LoginInfo instance from a jdbc connect string.
*/
	public static LoginInfo fromJdbcConnectString(String jdbc_str, String schema,
														String user, String password) {
		return fromJdbcConnectString(null, jdbc_str, schema, user, password);
	}
/**
* Create a LoginInfo instance from a jdbc connect string.
*/
	public static LoginInfo fromJdbcConnectString(String driver_classname,
			String jdbc_str, String schema, String user, String password) {
		String host = null, port = null, database = null; // must parse

		// Splitting "jdbc:oracle:thin:@h:1521:db" on ':', '@' and '/' yields jdbc, oracle, thin,
		// h, 1521, db. A string with fewer tokens throws NoSuchElementException.
		if (jdbc_str.startsWith("jdbc:oracle:thin")) {
			StringTokenizer tkr = new StringTokenizer(jdbc_str, ":@/");
			tkr.nextToken(); // jdbc
			tkr.nextToken(); // oracle
			tkr.nextToken(); // thin
			host = tkr.nextToken();
			port = tkr.nextToken();
			database = tkr.nextToken();
		} else if (jdbc_str.startsWith("jdbc:postgresql:")) {
			database = "postgresql"; // just need something
		} else if (jdbc_str.startsWith("jdbc:hsqldb:")) {
			database = "hsqldb"; // just need something
		}
		// Because jdbc_str is passed through, getJdbcConnectString returns it unchanged and never
		// builds one. A null driver_classname is resolved from it by driverLookup.
		return new LoginInfo(driver_classname, jdbc_str,
				   database, schema, user, password, host, port);
	}

}
