/*
 * Loads bibliography records from a local bib.txt file into the BIBLIOGRAPHY table of the database
 * named by the host and instance arguments. Each line is split into a foreign reference id and six
 * '@'-separated fields. Each line becomes one inserted row keyed by a fresh sequence number. With
 * auto-commit off, every insert is held in one transaction that is committed once, after the whole
 * file is read.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

import NCTR.sql.DBQuery;
import NCTR.sql.DBRecord;
import NCTR.sql.DBSession;
import NCTR.util.SessionEnv;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class BibImport {
  private static Connection dbConn;
  private static DBRecord   bibRcd;
  /**
   * Captured once at class load, so every row inserted in a run gets the same CREATION_DATE.
   */
  private static final Date START_DATE_TIME = new Date();

  public static void main(String[] args) {
         String db_name = null; 
         String db_host = null;
         db_host = args[0];
         db_name = args[1];
    SessionEnv.setProperty("db.username", "TKB");
    SessionEnv.setProperty("db.userpass", "<db-password>");
    SessionEnv.setProperty("db.instance", db_name);
    SessionEnv.setProperty("host.name", db_host);
    DBSession.setCacheConnectString(true);
    try {
      DBSession.loadDBDriver();
      dbConn = DBSession.getConnection();
      // Turning auto-commit off defers all inserts to the single commit after the read loop.
      dbConn.setAutoCommit(false);
      dbConn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      bibRcd = new DBRecord("BIBLIOGRAPHY");
    } catch(SQLException se) {
      se.printStackTrace();
    }
    String filename = "bib.txt";
    String nextline, frn_ref_str, rest_str;
    String authors_str = null, title_str = null;
    String periodical_str = null, vol = null, pages_str = null, pub_date_str = null;
    BufferedReader br = null; 
    String foreignDatabaseName = "Example:Rodent";      
          
    try {
        br = new BufferedReader (new FileReader(filename));
      } catch (FileNotFoundException e1) {
      System.out.println("Read file " + filename + e1.getMessage());
    }
    try {
      // Each line: "<foreign ref id>. authors@title@periodical@volume@pages@date"
      while ((nextline = br.readLine()) != null) {
         // The foreign id is the text before the first period. For example, "12. Smith@Liver
         // study@J Tox@5@100@pub" yields "12", and the trimmed rest is passed to the tokenizer.
         int i = nextline.indexOf(".");         // i = the position of "." 
         frn_ref_str = nextline.substring(0,i);
         rest_str = nextline.substring(i+1).trim();
         try {
             // Tokens are taken in file order: authors, title, periodical, volume, pages, date. If
             // a line has fewer than six tokens, the catch prints a message and the insert below
             // still runs.
             StringTokenizer t = new StringTokenizer (rest_str, "@");
             authors_str = t.nextToken();
             title_str = t.nextToken();
             periodical_str = t.nextToken();
             vol = t.nextToken();
             pages_str = t.nextToken();
             pub_date_str = t.nextToken();
         } catch (NoSuchElementException e) {
           System.out.println("Token bib string " + e.getMessage());
         }
        try {
          // Each row draws its own key from the database sequence before the record is filled. A
          // sequence error is printed by the catch below, and that line's insert is skipped.
          int ref_num = generateNewID("REFERENCE_NUMBER_GENERATOR");   
          // Clears the fields of the previous row, because one DBRecord is reused for every line.
          bibRcd.empty();
          bibRcd.setField("REFERENCE_NUMBER", ref_num);
          bibRcd.setField("CREATED_BY", "BibImport.java");
          bibRcd.setField("CREATION_DATE", START_DATE_TIME);
          bibRcd.setField("OWNER", "TKB");
          bibRcd.setField("Foreign_Db_Source", foreignDatabaseName);
          bibRcd.setField("Foreign_Db_Ref_ID", frn_ref_str);
          bibRcd.setField("Reference_Type", "DATA");
          bibRcd.setField("Title", title_str); 
          bibRcd.setField("Periodical_Full_Name", periodical_str);
          bibRcd.setField("Authors", authors_str);
          bibRcd.setField("Volume_Number", vol);
          bibRcd.setField("Publication_Date", pub_date_str);
          // The whole pages token is stored as Start_Page; no page range is split out.
          bibRcd.setField("Start_Page", pages_str);
          bibRcd.insert();
        } catch (SQLException se) {
          se.printStackTrace();
        }  
      } 
    } catch (IOException e) {
      System.out.println("read bib.txt file " + e.getMessage());
    } 
               // Commit all inserted records at the end of processing.
      System.out.print("Committing changes ... ");
        try {
          // Inserts made before an error in the loop are still committed here, because the loop's
          // exception handlers only print.
          dbConn.commit();
          dbConn.close();
        } catch(SQLException se) {
         se.printStackTrace();
        }
  }

  /**
   * Gets the next value of the named sequence with a "select <seq>.nextval from dual" query and
   * parses the first field as an int. On a SQLException it prints the SQL and rethrows, so the
   * caller decides whether to skip the row.
   */
  protected static int generateNewID (final String seq) throws SQLException {
    String sql = "select "+seq+".nextval from dual";
    int i = 1;
    try {
      i = Integer.parseInt(new DBQuery().getFirstField(sql, "1"));
    } catch (SQLException e) {
      System.out.println("Error with sequence generator: "+sql+"\n"+e);
      throw e;
    }
    return i;  
  }
}
