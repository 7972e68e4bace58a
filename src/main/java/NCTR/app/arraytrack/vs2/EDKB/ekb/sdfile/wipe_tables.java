/*
 * A command-line tool that loads the Oracle JDBC driver and connects with args[0] as the URL. It
 * then runs an unconditional DELETE on each table named in the remaining arguments, in order, and
 * prints each row count. With only a URL given, it deletes nothing.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/*******************************************************************************
 * Wipes the records in the specified tables.
 ******************************************************************************/
public class wipe_tables
   {
   public static void main(String[] args)
           throws Exception
      {
      Class.forName("oracle.jdbc.driver.OracleDriver");
      Connection conn = DriverManager.getConnection(args[0]);
      Statement stmt = conn.createStatement();

      int rcds_effected;
      for (int ix = 1; ix < args.length; ix++)
         {
         // Each table is emptied in its own statement, and the count printed is the number of rows
         // executeUpdate reports deleted.
         rcds_effected = stmt.executeUpdate("DELETE FROM " + args[ix]);
         System.out.println(rcds_effected +
                 " records deleted from table " + args[ix]);
         }
      }
   }
