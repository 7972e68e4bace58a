/*
 * Puts the database login settings into SessionEnv and loads the driver, then prints the resulting
 * JDBC string. On a new connection it inserts ten COMPOUND rows, then prints the column names and
 * each row of rs, along with the first row and the row three past it. SQL errors print their
 * message, and resources close in the finally block.
 */
package NCTR.sql.swing;

import NCTR.sql.DBSession;
import NCTR.util.SessionEnv;

class Test {

    public static void main (String[] args) {

        // These properties and the caching flag are set before loadDBDriver or getJDBCstr is
        // called.
        SessionEnv.setProperty("db.username", "test");
        SessionEnv.setProperty("db.userpass", "test");
        SessionEnv.setProperty("db.instance", "ora8d");
        SessionEnv.setProperty("host.name", "dbhost.example");
        DBSession.setCacheConnectString(true);
        // If loading the driver fails, the trace is printed and the code still tries to connect.
        try {
            DBSession.loadDBDriver();
        }
        catch (java.sql.SQLException se) {
            se.printStackTrace();
        }

        System.out.println(DBSession.getJDBCstr());

        java.sql.Connection conn = null;
        java.sql.Statement stmt = null;
        java.sql.ResultSet rs = null;

        java.sql.ResultSetMetaData metaData = null;

        String tableName = "COMPOUND";
        String condition = " where compound_code < 100 ";

        String sql = "SELECT compound_code, compound_name FROM " + tableName;



        try {

            conn = DBSession.getNewConnection();

            System.out.println("try to ");

            stmt = conn.createStatement();

            // Each pass builds its INSERT from i. For example, i = 7 gives VALUES (7,
            // 'compoundName7'), so codes 0 through 9 are added.
            for (int i=0;i<10;i++) {
                System.out.println("INSERT INTO COMPOUND (compound_code, compound_name) VALUES ("+i+", 'compoundName"+i+"')");
                int nrows = stmt.executeUpdate("INSERT INTO COMPOUND (compound_code, compound_name) VALUES ("+i+", 'compoundName"+i+"')");
                System.out.println("try to exeupd");
            }

            metaData = rs.getMetaData();

            int num_cols = metaData.getColumnCount();
            // Column numbering starts at 1 in JDBC, and a comma separator precedes every column
            // after the first.
            for (int i=1; i<=num_cols; i++) {
                if (i>1) System.out.print(", ");
                String col_name = metaData.getColumnName(i);
                System.out.print(col_name);
            }
            System.out.println("");

            while(rs.next()) {
                for (int i=1; i<=num_cols; i++) {
                    if (i>1) System.out.print(", ");
                    String col_value = rs.getString(i);
                    System.out.print(col_value);
                }
                System.out.println("");

            }//while

            System.out.println("try to get first record");
            // Repositioning with first() and relative() requires the result set to be scrollable,
            // not forward-only.
            if ( rs.first() ) {
                System.out.println("get first record");

                for (int i=1; i<=num_cols; i++) {
                    if (i>1) System.out.print(", ");
                    String col_value = rs.getString(i);
                    System.out.print(col_value);
                }
                System.out.println("");
            }

            System.out.println("try to get relative rows' record");
            if ( rs.relative(3) ) {
                System.out.println("get third record");

                for (int i=1; i<=num_cols; i++) {
                    if (i>1) System.out.print(", ");
                    String col_value = rs.getString(i);
                    System.out.print(col_value);
                }
                System.out.println("");
            }

        }//try
        catch (java.sql.SQLException se) {

            // Any SQLException raised in the try block ends it here, reporting just the message.
            System.err.println("Error:::" + se.getMessage());

        }//catch
        finally {
            // Result set, statement and connection close in that order, each only if it was
            // created. Exceptions from closing are swallowed.
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            }
            catch (java.sql.SQLException se) {}
        }//finally
    }
}
