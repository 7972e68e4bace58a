/*
 * Hands out JDBC connections through DriverManager after loading the Oracle thin driver class.
 * getSharedConnection creates one static connection from the built-in string on first use and
 * returns it on later calls. getNewConnection makes a fresh connection from that string or from
 * one the caller supplies. A missing driver class is only printed, so the failure then shows up as
 * the SQLException from getConnection.
 */
package NCTR.compchem.pathart.pathway;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseConnection {

  static String connstr = "jdbc:oracle:thin:USERNAME/PASSWORD@db.example:1528:sciprod";

  static Connection shareConnection = null;

  static public void CloseConnection() throws SQLException
  {
    if (shareConnection != null) {
      shareConnection.close();
    }
    
  }

  static public Connection getSharedConnection() throws SQLException
  {
    if (shareConnection == null) {
      shareConnection = getNewConnection();
    }
    
    return shareConnection;
  }

  static public Connection getNewConnection() throws SQLException
  {
    try {
        Class.forName("oracle.jdbc.driver.OracleDriver");
      } catch (ClassNotFoundException cnfe) {
        System.out.println("database connection error" + cnfe.getMessage());
     }
    return DriverManager.getConnection(connstr);
  }
  
  static public Connection getNewConnection(String sconn) throws SQLException  {
    try {
        Class.forName("oracle.jdbc.driver.OracleDriver");
      } catch (ClassNotFoundException cnfe) {
        System.out.println("database connection error" + cnfe.getMessage());
     }
    return DriverManager.getConnection(sconn);
  }

}
