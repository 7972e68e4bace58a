/*
 * Writes an SD file for one reference number. It queries a view for compound, assay and endpoint
 * rows. For each row it copies that compound's molfile from the molecules directory and appends
 * tagged data items, then the "$$$$" record terminator. mapFieldName must run before exportSdfile,
 * because the column-to-tag Properties map is shared static state. The output path, host and
 * instance come from the command-line arguments.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

import NCTR.sql.DBSession;
import NCTR.util.SessionEnv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public final class Export {
	private static Connection dbConn;
  private static Statement  existsQStmt;
  private static Writer wr = null;
  private static int colnum = 0;
  private static ResultSet rs;
  private static ResultSetMetaData rsmd;
  /**
   * Maps a column name to its full SD data header line, for example "CAS_NUMBER" to "> <CAS>" plus
   * a newline.
   */
  private static Properties p;
  private static String sdfile;
  public static void main(String[] args) {
         String db_host = null;
         String db_name = null;
         sdfile = args[0];
         db_host = args[1];
         db_name = args[2];
    SessionEnv.setProperty("db.username", "TKB");
    SessionEnv.setProperty("db.userpass", "<db-password>");
    SessionEnv.setProperty("db.instance", db_name);
    SessionEnv.setProperty("host.name", db_host);
    p = new Properties();
    // Fills the tag map first; exportSdfile looks every column up in it.
    mapFieldName();
    exportSdfile();
  }
  
  protected static void exportSdfile() { 
    String class_text="not found";
    String trtName = "unknown";
    String trtValue = "unknown";
    String sdValue = "";
    try {
        dbConn = DBSession.getConnection();
        existsQStmt = dbConn.createStatement();       
        String molfileLine = null; 
        try {
           wr = new BufferedWriter(new FileWriter(sdfile));
       // On the first call rs is still null, so nothing is closed.
       if (rs != null) rs.close();
        String reference_no = "6842";
        String LabName_str = "ENDPT_VALUES_NEW_VIEW";
        String fieldNames =  "COMPOUND_CODE, "
                                   + "NCTR_COMPOUND_ID, "
                                   + "SMILES, "
                                   + "FORMULA, "
                                   + "MOLECULAR_WEIGHT, "
                                   + "CAS_NUMBER, "
                                   + "COMPOUND_NAME, "
                                   + "CLASS_SHORT_TEXT, "
                                   + "ASSAY_CLASS_NAME, "
                                   + "ASSAY_NAME, "
                                   + "LAB_UNIVERSITY, "
                                   + "TITLE, "  
                                   + "SPECIES_STRAIN_LONG_TEXT, "
                                   + "NAME, "
                                   + "VALUE, "
                                   + "ENDPOINT_VALUE, "
                                   + "ENDPOINT_NAME";
        String query = "SELECT " + fieldNames + " FROM " 
        								 + LabName_str + " " + "WHERE REFERENCE_NUMBER = " +  reference_no;
        rs = existsQStmt.executeQuery(query); // executeQuery()performs a single query, returning a ResultSet object.
        rsmd = rs.getMetaData();
        colnum = rsmd.getColumnCount();
        while (rs.next()) { 
          // Column 1 is used only to pick the molfile. For example, code 42 reads
          // molecules/mf42.mol, and that code is never written as a data item.
          int cmpdCode = rs.getInt(1);  // compound code
          String molfileName = "mf" + cmpdCode + ".mol";
          System.out.println("molfileName = " + molfileName); //for debug
          BufferedReader br = null;
          br = new BufferedReader (new FileReader ("molecules" + File.separatorChar + molfileName));
          // build structure text/(mol file)
          while ((molfileLine = br.readLine()) != null) {
            wr.write(molfileLine + "\n");
          }
          // A blank line separates the copied molfile block from the first data item.
          wr.write("\n");
            // Walks columns 2 to 17 of the select list, from NCTR_COMPOUND_ID to ENDPOINT_NAME.
            for (int i = 2; i <= 17; ++i) {
              String sdName;
              // Column 14 (NAME) supplies the tag, and the ++i reads column 15 (VALUE) as its
              // value, so the loop resumes at 16. For example, NAME "LD50" with VALUE "3.2" writes
              // "> <LD50>", then "3.2", then a blank line.
              if (i == 14) { // NAME column gives the tag, VALUE column the value
                sdName = "> <" + rs.getString(i) + ">" + "\n";
                sdValue =  rs.getString(++i);
              }
              else {
                String colName = rsmd.getColumnName(i);
                // Every column reached here other than NAME and VALUE has an entry in p, including
                // ENDPOINT_VALUE as Activity and ENDPOINT_NAME as Units.
                sdName = p.getProperty(colName);
                sdValue = rs.getString(i);
               }
              // wasNull checks the last getString, which is the VALUE column in the NAME/VALUE
              // case. A null value drops both the header line and the value.
              if (!rs.wasNull()) { // do not write null value out.
                 wr.write(sdName);
                 wr.write(sdValue + "\n\n");
              }
            } //end for loop          
          // Ends the SD record for this row. Each result row becomes its own record, even when
          // rows repeat a compound.
          wr.write("$$$$" + "\n\n");                    
        } //end of -- while (rs.next()) loop
        wr.close();
        rs.close();
      } catch (IOException e) {}
      dbConn.close();
    } // end: try - catch 
    catch (SQLException e) {
      System.out.println("\n--SQLException caught--\n");
      // Walks the chain of SQLExceptions so each linked error's message, state and code is
      // printed.
      while (e != null) {
        System.out.println("Message:\t" + e.getMessage());
        System.out.println("SQLState:\t" + e.getSQLState());
        System.out.println("ErrorCode:\t" + e.getErrorCode());
        e = e.getNextException();
      } // end: while-loop
    } // end catch    
  } // end: exportSdfile()
   
  /**
   * COMPOUND_CODE, NAME and VALUE have no entries, because exportSdfile handles those columns
   * without this map.
   */
  protected static void mapFieldName() {

    p.put("NCTR_COMPOUND_ID", "> <ID>" + "\n");
    p.put("SMILES", "> <STRUCTURE_smiles>" + "\n");
    p.put("FORMULA", "> <fmla_STRUCTURE>" + "\n");
    p.put("MOLECULAR_WEIGHT", "> <mol_weight_STRUCTURE>" + "\n");
    p.put("CAS_NUMBER", "> <CAS>" + "\n");
    p.put("COMPOUND_NAME", "> <Name>" + "\n");
    p.put("CLASS_SHORT_TEXT", "> <StructCategory>" + "\n");
    p.put("ASSAY_CLASS_NAME", "> <Condition>" + "\n");	
    p.put("ASSAY_NAME", "> <Assay>" + "\n");
    p.put("LAB_UNIVERSITY", "> <Lab>" + "\n");			
    p.put("TITLE", "> <Reference>" + "\n");
    p.put("SPECIES_STRAIN_LONG_TEXT", "> <Species>" + "\n");
    p.put("ENDPOINT_VALUE", "> <Activity>" + "\n");
    p.put("ENDPOINT_NAME", "> <Units>" + "\n");		

 } //    end:  mapFieldName()
} // end: Class
