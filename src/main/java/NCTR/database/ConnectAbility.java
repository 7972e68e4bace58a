package NCTR.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

/** Keeps track of a database connection and the parameters needed to open
 *  new connections.
 */

public class ConnectAbility
{
    Connection permanentConnection;
    String connectString;
    String loginUser;
    String loginPassword;

    /**
     * Rows fetched per round trip; applied only to Oracle connections.
     */
    int DEFAULT_FETCH_SIZE = 250;

    /** Initialize this ConnectAbility to have a particular connection (probably being
     *  used elsewhere, perhaps by something else that uses this ConnectAbility).
     */
    public ConnectAbility (Connection perm_conn, String conn_str) throws SQLException
    {
	// No credentials are stored, so getNewConnection uses the connect string alone.
	this (perm_conn, conn_str, null, null);
    }

    public ConnectAbility (String conn_str, String db_login_user, String db_login_password) throws SQLException
    {
	if (conn_str == null) throw new IllegalArgumentException ("Must pass connect string to ConnectAbility");

	// Opens the connection immediately; a failure propagates as SQLException and no object is
	// created.
	permanentConnection = DriverManager.getConnection (conn_str, db_login_user, db_login_password);

        if (permanentConnection instanceof OracleConnection)
            ((OracleConnection)permanentConnection).setDefaultRowPrefetch (DEFAULT_FETCH_SIZE);

        connectString = conn_str;
        loginUser = db_login_user;
        loginPassword = db_login_password;
    }

    /** Initialize this ConnectAbility to have a particular connection (probably being
     *  used elsewhere, perhaps by something else that uses this ConnectAbility).
     */
    public ConnectAbility (Connection perm_conn, String conn_str, String db_login_user, String db_login_password) throws SQLException
    {
	if (conn_str == null) throw new IllegalArgumentException ("Must pass connect string to ConnectAbility");

	// perm_conn may be null. In that case every getConnection call opens a fresh connection.
	permanentConnection = perm_conn;

	// set the row prefetch size on Oracle connections
        if (permanentConnection instanceof OracleConnection)
            ((OracleConnection)permanentConnection).setDefaultRowPrefetch (DEFAULT_FETCH_SIZE);

        connectString = conn_str;
        loginUser = db_login_user;
        loginPassword = db_login_password;
    }

    public Connection getConnection() throws SQLException
    {
	// reuse the permanent connection if there is one, otherwise open a new one.
	if (permanentConnection != null)
	    return permanentConnection;

	// A connection opened here is not kept, so the caller owns it and must close it.
	return getNewConnection();
    }

    public String getConnectionString() { return connectString; }

    public void setPermanentConnection (Connection conn)
    {
        permanentConnection = conn;

	// set the row prefetch size on Oracle connections
        try
        {
            if (permanentConnection instanceof OracleConnection)
                ((OracleConnection)permanentConnection).setDefaultRowPrefetch (DEFAULT_FETCH_SIZE);
        }
        catch (SQLException e)
        {
            // A prefetch failure is only logged; the connection is still kept as the permanent
            // one.
            System.out.println ("ConnectAbility.setPermanentConnection: \n\tFailed to set the fetch size of this connection!");
        }
    }

    /** Returns the permanent connection, which may be null.
     */
    public Connection getPermanentConnection()
    {
	return permanentConnection;
    }

    public Connection getNewConnection() throws SQLException
    {
	Connection conn = null;
        // The credential-less overload is used only when both values are null. If just one is
        // null, null is passed to the three-argument overload.
        if (loginUser == null && loginPassword == null)
            conn = DriverManager.getConnection (connectString);
        else
            conn = DriverManager.getConnection (connectString, loginUser, loginPassword);

	// set the row prefetch size on Oracle connections
        if (conn instanceof OracleConnection)
            ((OracleConnection)conn).setDefaultRowPrefetch (DEFAULT_FETCH_SIZE);

        return conn;
    }

    public boolean isOracleDriver()
    {
	// When a connect string is present, it alone decides, and only a thin-driver URL counts as
	// Oracle.
	if (connectString != null)
	{
	    // use the connect string to make the determination
	    if (connectString.indexOf ("jdbc:oracle:thin") != -1)
		return true;
            return false;
	}

	// otherwise guess from the connection's class name
	if (permanentConnection != null && permanentConnection.getClass().getName().indexOf ("oracle.") != -1)
	    return true;
        return false;
    }

}
