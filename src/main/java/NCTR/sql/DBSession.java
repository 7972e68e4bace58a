package NCTR.sql;


import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The database session of the NCTR.sql forms framework: the JDBC connect string
 * (built by DBnetInfo_NCTR from the session properties, or given by the
 * "db.jdbcString" property), the shared connection, the cache of table
 * descriptions and the cache of query results used by the choice loaders.
 */
public final class DBSession {

  /** The last SQL statement run by a client, for error messages. */
  public static String LastSQL = null;

  private static final String CACHED_QUERY_RESULTS_KEY_PREFIX = "DBSession.QueryResults:";

  private static DBnetInfo netInfo = new DBnetInfo_NCTR();
  private static boolean cacheConnectString = false;
  private static String cachedJDBCstr = null;
  private static Connection sharedConnection = null;
  private static Connection lastConnection = null;
  private static final Hashtable tableDescs = new Hashtable();
  private static final ObjectCache objectCache = new ObjectCache(50);

  private DBSession() {
  }

  /** Whether the connect string is built once and then reused. */
  public static void setCacheConnectString(boolean cache) {
    cacheConnectString = cache;
    if (!cache)
      cachedJDBCstr = null;
  }

  /** The connect string from the session properties. */
  public static String getJDBCstr() {
    if (cacheConnectString && cachedJDBCstr != null)
      return cachedJDBCstr;
    String jdbc_str = netInfo.getJDBCString();
    if (cacheConnectString)
      cachedJDBCstr = jdbc_str;
    return jdbc_str;
  }

  /** The connect string for the given user, password, instance and host; it
   *  becomes the session's connect string when connect strings are cached. */
  public static String getJDBCstr(String user, String pass, String inst, String host) {
    String jdbc_str = netInfo.getJDBCString(user, pass, inst, host);
    if (cacheConnectString)
      cachedJDBCstr = jdbc_str;
    return jdbc_str;
  }

  /** Makes sure a JDBC driver for the session's connect string is loaded. */
  public static void loadDBDriver() throws SQLException {
    loadDriverFor(getJDBCstr());
  }

  public static void loadDBDriver(String user, String pass, String inst, String host) throws SQLException {
    loadDriverFor(getJDBCstr(user, pass, inst, host));
  }

  private static void loadDriverFor(String jdbc_str) throws SQLException {
    if (jdbc_str.startsWith("jdbc:oracle:thin") || jdbc_str.startsWith("jdbc:vortex:"))
      netInfo.loadDriver(jdbc_str);
    else
      DriverManager.getDriver(jdbc_str);  // drivers on the class path register themselves
  }

  /** The shared connection, opened when there is none or it has been closed. */
  public static synchronized Connection getConnection() throws SQLException {
    if (sharedConnection == null || sharedConnection.isClosed())
      sharedConnection = DriverManager.getConnection(getJDBCstr());
    lastConnection = sharedConnection;
    return sharedConnection;
  }

  /** The shared connection; the listener is told ("DBSession Error") when it
   *  cannot be had. */
  public static Connection getConnection(ActionListener notify) throws SQLException {
    try {
      return getConnection();
    }
    catch (SQLException se) {
      if (notify != null)
        notify.actionPerformed(new ActionEvent(se, ActionEvent.ACTION_PERFORMED, "DBSession Error"));
      throw se;
    }
  }

  /** A new connection of the caller's own. */
  public static synchronized Connection getNewConnection() throws SQLException {
    lastConnection = DriverManager.getConnection(getJDBCstr());
    return lastConnection;
  }

  /** The connection handed out last, or null. */
  public static synchronized Connection getLastConnection() {
    return lastConnection;
  }

  /** Closes the given connection; true when it is closed afterwards. */
  public static synchronized boolean closeOneConnection(Connection conn) {
    if (conn == null)
      return false;
    try {
      conn.close();
      if (conn == sharedConnection)
        sharedConnection = null;
      if (conn == lastConnection)
        lastConnection = null;
      return conn.isClosed();
    }
    catch (SQLException se) {
      System.err.println("Closing connection: " + se);
      return false;
    }
  }

  /** The description of the given table, made once and then taken from the
   *  cache; null when it cannot be read from the database. */
  public static DBTableDesc getDBTableDesc(String table) {
    String key = table.toUpperCase();
    DBTableDesc desc = (DBTableDesc)tableDescs.get(key);
    if (desc == null) {
      try {
        desc = new DBTableDesc(table);
        tableDescs.put(key, desc);
      }
      catch (SQLException se) {
        System.err.println("Could not describe table " + table + ": " + se);
      }
    }
    return desc;
  }

  /** The schema holding a table of the given (unqualified) name, preferring the
   *  connected user's own schema; null when no such table is found. */
  public static String getDBSchema(String table) {
    try {
      Connection conn = getConnection();
      DatabaseMetaData md = conn.getMetaData();
      String user = md.getUserName();
      String tbl = md.storesLowerCaseIdentifiers() ? table.toLowerCase() : (md.storesUpperCaseIdentifiers() ? table.toUpperCase() : table);
      String found = null;
      ResultSet rs = md.getTables(null, null, tbl, new String[] {"TABLE", "VIEW", "SYNONYM"});
      try {
        while (rs.next()) {
          String schema = rs.getString("TABLE_SCHEM");
          if (schema != null && schema.equalsIgnoreCase(user))
            return schema;
          if (found == null)
            found = schema;
        }
      }
      finally {
        rs.close();
      }
      return found;
    }
    catch (SQLException se) {
      System.err.println("Could not find the schema of table " + table + ": " + se);
      return null;
    }
  }

  /** Prefix of the keys under which query results are cached. */
  public static String getCachedQueryResultsKeyPrefix() {
    return CACHED_QUERY_RESULTS_KEY_PREFIX;
  }

  public static void storeObject(String key, Object obj) {
    objectCache.put(key, obj);
  }

  public static Object retrieveObject(String key) {
    return objectCache.get(key);
  }

  /** Drops every cached query result (table data has changed). */
  public static void removeCachedQueryResults() {
    objectCache.removeObjectsWithKeysStarting(CACHED_QUERY_RESULTS_KEY_PREFIX);
  }
}
