/*
 * Keeps JDBC connection strings for three Oracle databases (primary, pathway and EKB) and serves
 * connections to them in one of two modes. In shared mode one long-lived connection per database
 * is opened up front and handed out on every request. In temporary mode each request opens a fresh
 * connection. One constructor adopts caller-supplied connections and strings; the other parses
 * command-line arguments. Shared connections have auto-commit off and are closed together by
 * dispose, which should come after all use.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.database.ConnectAbility;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

public class ConnectionHandler {

  protected String schemaName;
  protected String connStr;
  protected String pathwayConnStr;
  protected String ekbConnStr;
  /**
   * Static, so the most recently constructed handler sets the value that the static getter returns
   * for every caller.
   */
  protected static String pathartServerURL;
  /**
   * Built only when shared connections are opened; it stays null in temporary mode.
   */
  protected ConnectAbility connectAbility;

  /**
   * Null in temporary mode; in shared mode they are owned by this handler and closed by dispose.
   */
  protected Connection sharedConn, sharedPathwayConn, sharedEkbConn;
  protected boolean isExternalDatabase, useTemporaryConnectionsOnly;
  /**
   * title and userDirTableName may stay null, depending on how the handler was built.
   */
  protected String userNameUpper, userDirTableName, title;

  /** Constructor to reuse existing connection objects, where shared_conn is the connection to the
      primary database, shared_pathway_conn is the connection to the pathway database
      and shared_ekb_conn the connection to the EKB database. Missing shared connections are opened
      unless only temporary connections are used.
  */
  public ConnectionHandler(Connection shared_conn, Connection shared_pathway_conn, Connection shared_ekb_conn, String schema_name, String connstr, String pathway_connstr, 
    String ekb_connstr, String pathart_url, String userdir_tablename, boolean is_slow_conn, boolean use_temp_conn)
    throws Exception {
    // Passed-in connections are kept as given, and dispose closes them too.
    sharedConn = shared_conn;
    sharedPathwayConn = shared_pathway_conn;
    sharedEkbConn = shared_ekb_conn;
    schemaName = schema_name;
    connStr = connstr;
    pathwayConnStr = pathway_connstr;
    ekbConnStr = ekb_connstr;
    pathartServerURL = pathart_url;
    userDirTableName = userdir_tablename;
    useTemporaryConnectionsOnly = use_temp_conn;

    // Upper-casing the login name lets isUserNctrDeveloper compare against upper-case names only.
    userNameUpper = System.getProperty("user.name").toUpperCase(); 

    // Loads the Oracle driver class before any DriverManager.getConnection call needs it.
    Class.forName("oracle.jdbc.driver.OracleDriver");

    // Only connections the caller did not supply are opened. The EKB connection is optional and is
    // opened only when an EKB string is given, so sharedEkbConn can stay null.
    if (!useTemporaryConnectionsOnly) {
      if (sharedConn == null) {
        sharedConn = getNewConnection();
      }
      if (sharedPathwayConn == null) {
        sharedPathwayConn = getNewPathwayConnection();
      }
      if (sharedEkbConn == null && ekbConnStr != null) {
        sharedEkbConn = getNewEkbConnection();
      }
      // Auto-commit is switched off even on caller-supplied connections, so writes need an
      // explicit commit.
      sharedConn.setAutoCommit(false);
      sharedPathwayConn.setAutoCommit(false);
      if (sharedEkbConn != null) {
        sharedEkbConn.setAutoCommit(false);
      }

      connectAbility = new ConnectAbility(sharedConn, connStr);
    }
  }

  public String getSchemaName() {
    return schemaName;
  }
  
  /**
   * Expects args[0] as the schema and args[1] as "laptop", "ext" or a jdbc: string. A jdbc: string
   * may be followed by pathway, EKB, PathArt URL, optional userdir table and optional
   * "tmp_conns_only", e.g. {"S", "jdbc:a", "jdbc:b", "jdbc:c", "none"}.
   */
  public ConnectionHandler(String[] args) throws Exception {
    if (args == null) {
      throw new IllegalArgumentException("args required");
    }

    userNameUpper = System.getProperty("user.name").toUpperCase(); 

    Class.forName("oracle.jdbc.driver.OracleDriver");

    // get Oracle schema name
    schemaName = args[0].trim();
    
    // determine the connection method;
    // options are laptop (i.e., local database), ext (i.e., external network)
    // or JDBC connection strings.
    if (args[1].toLowerCase().equals("laptop")) { 
      // Laptop mode uses three different accounts on one local instance and opens shared
      // connections.
      connStr = "jdbc:oracle:thin:arraytrackdev/YOUR_PASSWORD@localhost:1521:ibmarray";
      pathwayConnStr = "jdbc:oracle:thin:pathwayuser/YOUR_PASSWORD@localhost:1521:ibmarray";
      ekbConnStr = "jdbc:oracle:thin:tkb/YOUR_PASSWORD@localhost:1521:ibmarray";

      useTemporaryConnectionsOnly = false;
    }  
    else if (args[1].toLowerCase().equals("ext")) {
      // Java connection string for connecting from the external network
      connStr = "jdbc:oracle:thin:arraytrackro/YOUR_PASSWORD@(description=" +
          "(address_list=(address=(protocol=tcp)(host=bridge.example)(port=1610))" +
          "(address=(protocol=tcp)(host=dbserver.example)(port=1528)))" + 
          "(source_route=yes)(connect_data=(sid=sciprod)))";
      
      // All three databases share one connection string in this mode.
      pathwayConnStr = connStr;
      ekbConnStr = connStr;
        
      userDirTableName = "userdir@userdir_link";
      // The fixed name "ANONYMOUS" never matches in isUserNctrDeveloper, so it returns false.
      userNameUpper = "ANONYMOUS";
      title = "- Non-FDA network";
      // No connections are opened here; each getter opens its own.
      useTemporaryConnectionsOnly = true;
    }
    else {
      if (!args[1].startsWith("jdbc:")) {
        throw new IllegalArgumentException("No connection method recognized in command line arguments.");
      }
            
      // arg_ix walks forward through the optional trailing arguments.
      int arg_ix = 1;
      connStr = args[arg_ix++];

      // With exactly two arguments, the single string is reused for the pathway and EKB databases.
      if (args.length <= arg_ix) {
        // only one connection string given; use it for the pathway and EKB databases too
        pathwayConnStr = connStr;
        ekbConnStr = connStr;
        useTemporaryConnectionsOnly = true;
      }
      else {
        // Once a pathway string is given, the EKB string and URL are read without length checks,
        // so at least five arguments are required.
        pathwayConnStr = args[arg_ix++];  // assume if pathway db is provided then so is an EKB db
        ekbConnStr = args[arg_ix++];

        // PathArt server URL
        pathartServerURL = args[arg_ix++];
        // The literal "none" turns the URL into null.
        if (pathartServerURL.equalsIgnoreCase("none")) {  // optional value
          pathartServerURL = null;
        }

        // get userdir table name
        if (args.length > arg_ix) {  // optional
          userDirTableName = args[arg_ix++];
          if (userDirTableName.equalsIgnoreCase("none")) {  // optional value
            userDirTableName = null;
          }
        }
                
        if (args.length > arg_ix) {
          // Any value other than "tmp_conns_only" gives false.
          useTemporaryConnectionsOnly = args[arg_ix].equals("tmp_conns_only");
        }
        else {
          useTemporaryConnectionsOnly = false;
        }
      }
      title = "- FDA network";

      useTemporaryConnectionsOnly = false;
    }

    // Unlike the other constructor, all three connections are opened here, including EKB.
    if (!useTemporaryConnectionsOnly) {
      sharedConn = getNewConnection();  
      sharedPathwayConn = getNewPathwayConnection();  
      sharedEkbConn = getNewEkbConnection();  
      sharedConn.setAutoCommit(false);
      sharedPathwayConn.setAutoCommit(false);
      sharedEkbConn.setAutoCommit(false);

      connectAbility = new ConnectAbility(sharedConn, connStr);
    }
  }

  public boolean isUserNctrDeveloper() {
    // True only when the login name equals one of seven fixed upper-case names.
    if (!userNameUpper.equals("DEVUSER1") && 
      !userNameUpper.equals("DEVUSER2") && 
      !userNameUpper.equals("DEVUSER3") &&
      !userNameUpper.equals("DEVUSER4") &&
      !userNameUpper.equals("DEVUSER5") &&
      !userNameUpper.equals("DEVUSER6") &&
      !userNameUpper.equals("DEVUSER7")) {
      return false;
    }
    else {
      return true;
    }
  }
  
  public String getUserNameUpper() {
    return userNameUpper;
  }

  public boolean getUseTemporaryConnectionsOnly() {
    return useTemporaryConnectionsOnly;    
  }

  /** @return true only if only temporary connections are used, as when connecting from the external network.
   */
  public boolean isExternalUser() {
    // Returns the same flag as isUseTemporaryConnectionsOnly.
    return isUseTemporaryConnectionsOnly();
  }
  
  public boolean isExternalDatabase() {
    return isExternalDatabase;
  }  

  /** Opens a new connection to the primary database with auto-commit off.
  */
  public Connection getNewConnection() throws SQLException {
    // Every call opens a new physical connection. The caller owns it and must close it; dispose
    // does not.
    Connection new_conn = DriverManager.getConnection(connStr);    
    new_conn.setAutoCommit(false);  

    // Prefetch of 250 rows per round trip is applied only when the driver returns an
    // OracleConnection.
    if (new_conn instanceof OracleConnection) {
      ((OracleConnection) new_conn).setDefaultRowPrefetch(250);
    }
    return new_conn;
  }

  public Connection getSharedConnection() {
    return sharedConn;
  }
  
  public Connection getConnection() throws SQLException {
    // In temporary mode each call yields a new connection the caller must close. In shared mode
    // the same object comes back every time, so closing it would break later callers.
    if (useTemporaryConnectionsOnly) {
      return getNewConnection();
    }
    else {
      return sharedConn;
    }
  }
  
  public ConnectAbility getConnectAbility() {
    return connectAbility;
  }

  public String getConnStr() {
    return connStr;
  }
    
  public Connection getNewPathwayConnection() throws SQLException {
    // Same setup as getNewConnection, but against the pathway connection string.
    Connection new_conn = DriverManager.getConnection(pathwayConnStr);    
    new_conn.setAutoCommit(false);  
    if (new_conn instanceof OracleConnection) {
      ((OracleConnection) new_conn).setDefaultRowPrefetch(250);
    }
    return new_conn;
  }

  public Connection getSharedPathwayConnection() {
    return sharedPathwayConn;
  }
  
  /**
   * Chooses between a new and the shared pathway connection, as getConnection does.
   */
  public Connection getPathwayConnection() throws SQLException {
    if (useTemporaryConnectionsOnly) {
      return getNewPathwayConnection();
    }
    else {
      return sharedPathwayConn;
    }
  }
  
  public String getPathwayConnectString() {
    return pathwayConnStr;
  }

    /** @return URL for remote PathArt server. Returns null if not using PathArt server.
   */
  public static String getPathartServerURL() {
    return pathartServerURL;
  }

  public Connection getSharedEkbConnection() {
    return sharedEkbConn;
  }

  public Connection getNewEkbConnection() throws SQLException {
    // Same setup as getNewConnection, but against the EKB connection string.
    Connection new_conn = DriverManager.getConnection(ekbConnStr);    
    new_conn.setAutoCommit(false);  
    if (new_conn instanceof OracleConnection) {
      ((OracleConnection) new_conn).setDefaultRowPrefetch(250);
    }
    return new_conn;
  }
  
  public Connection getEkbConnection() throws SQLException {
    if (useTemporaryConnectionsOnly) {
      return getNewEkbConnection();
    }
    else {
      // In shared mode this can be null when the first constructor received no EKB string.
      return getSharedEkbConnection();
    }
  }
  
  public String getEkbConnStr() {
    return ekbConnStr;
  }

  public String getUserDirTableName() {
    return userDirTableName;
  }

  public boolean isUseTemporaryConnectionsOnly() {
    return useTemporaryConnectionsOnly;
  }

  public String getTitle() {
    return title;
  }

  public void dispose() {
    // All closes share one try, so an SQLException from an earlier close skips the later ones; it
    // is printed, not rethrown.
    try {
      if (sharedConn != null) {
        sharedConn.close();
      }
      if (sharedPathwayConn != null) {
        sharedPathwayConn.close();
      }
      if (sharedEkbConn != null) {
        sharedEkbConn.close();
      }
    }
    catch (SQLException sqle) {
      System.err.println(sqle);
    }
  }

}
