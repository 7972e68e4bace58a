package NCTR.compchem.kegg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens JDBC connections to the pathway database from the URL the caller gives.
 */
public class DatabaseConnection {

  static public Connection getNewConnection(String sconn) throws SQLException  {
    try {
        Class.forName("oracle.jdbc.driver.OracleDriver");
      } catch (ClassNotFoundException cnfe) {
        System.out.println("database connection error" + cnfe.getMessage());
     }
    return DriverManager.getConnection(sconn);
  }

}
