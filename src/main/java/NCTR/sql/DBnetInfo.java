/*
 * Declares methods returning a JDBC string, built from host, port, schema and database values,
 * from Properties, or from no arguments, plus a loadDriver method.
 */
package NCTR.sql;

import java.sql.SQLException;
import java.util.Properties;

interface DBnetInfo {


	abstract public String getJDBCString(String host, 
										String port, 
										String schema, 
										String database);

	abstract public String getJDBCString(Properties props);

	abstract public String getJDBCString ();
	
	abstract public void  loadDriver (String driver)
			throws SQLException;

} // end of DBnetInfo
