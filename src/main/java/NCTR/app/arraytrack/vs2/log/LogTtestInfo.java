/*
 * Records one t-test run in the database and links gene lists to it. Callers set the test settings
 * and add samples first, then logTestInfoToDatabase takes a log id from a sequence and writes one
 * row to log_ttest plus one row per sample to log_ttest_sampleInfo in a single transaction. It
 * marks the instance as logged only after the commit. logCreateSignificantGeneList writes a
 * gene-list row under that id, logging the test first if needed. Both logging methods do nothing
 * when enabled is false, and the schema name is read once when the instance is created.
 */
package NCTR.app.arraytrack.vs2.log;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

/*
 * This class is used to log t test information to database.
 */
public class LogTtestInfo {

   /**
    * These settings are bound through String.valueOf, so a setting left unset is stored as the
    * text "null" rather than as SQL NULL.
    */
   String m_TestType;
   String m_TestOptions;
   String m_FilteringGeneList;
   String m_IdentifierList;
   String m_DatasetNaming;
   String m_DataOptions;
   String m_FilterMode;

   String m_UserID;
   /**
    * Formatted as MM/dd/yyyy HH:mm:ss, which matches the to_date mask in the log_ttest insert.
    */
   String m_Date;   // generated and logged

   /**
    * Counts addSampleInfo calls and so stays equal to the size of m_sampleInfo; the sample insert
    * loop uses it as its bound.
    */
   int m_SampleSize = 0;
   boolean m_isLogged = false;
   /**
    * Stays -1 until a sequence value is fetched. After a rollback it keeps the fetched id even
    * though m_isLogged stays false.
    */
   long m_LogID = -1;
   List<SampleInfo> m_sampleInfo = new ArrayList<SampleInfo>();
   /**
    * Both values are read from the shared desk when an instance is created, so the desk and its
    * connection details must already be set up. Read-only users and schemas older than 16.0
    * disable every logging method.
    */
   final boolean enabled = supported();
   final String schema = ArrayTrackDesk.getSharedInstance().getSchemaName();

   /**
    * Both checks must pass. BigDecimal.compareTo ignores scale, so a version of 16 or 16.00
    * passes, while 15.9 fails.
    */
   public static boolean supported() { return !ArrayTrackDesk.getSharedInstance().isReadOnlyUser()&&
                                   ArrayTrackDesk.getSharedInstance().getSchemaVersion().compareTo(new BigDecimal("16.0")) >= 0; }

   public void addSampleInfo(String expName, String hybName, String sampleName, int gid, boolean dyeSwapped){
     m_sampleInfo.add(new SampleInfo(expName, hybName, sampleName, gid, dyeSwapped));
     m_SampleSize ++;
   }


   public boolean isLogged() {
     return m_isLogged;
   }


   public String getUserID() {
     return m_UserID;
   }

   public long getLogID() {
     return m_LogID;
   }


   public String getDateTime() {
     return m_Date;
   }

  /**
   * The caller owns conn, and this method does not close it. If the test cannot be logged, no row
   * is written and no exception is raised, because logTestInfoToDatabase handles its own SQL
   * errors.
   */
  public void logCreateSignificantGeneList(String genelist_name, String genelist_group, String exp_name,
          Connection conn) throws SQLException {
    if (!enabled) return;
    
    // Logs the test lazily, so several gene lists created for one test share a single log id.
    if(!isLogged())
      logTestInfoToDatabase();

    if(isLogged()){
      // The values are bound in the order log id, filter mode, list name, experiment name, list
      // group, which must match the column order of log_ttest_genelistinfo.
      String insert_sql = "INSERT /* APPEND */ INTO "+schema+".log_ttest_genelistinfo " +
                          "VALUES ( ?, ?, ?, ?, ?)";
      PreparedStatement stmt = conn.prepareStatement(insert_sql);
      stmt.setString(1, String.valueOf(getLogID()));
      stmt.setString(2, String.valueOf(getFilterMode()));
      stmt.setString(3, String.valueOf(genelist_name));
      stmt.setString(4, String.valueOf(exp_name));
      stmt.setString(5, String.valueOf(genelist_group));
      stmt.executeUpdate();
      stmt.close();
    }
  }

  public String getFilterMode(){
      return m_FilterMode;
  }

  public void setFilterMode(String mode){
      m_FilterMode = mode;
  }

 /**
  * Uses its own new connection with auto-commit off, so the header row and the sample rows commit
  * or roll back together. It does not check isLogged, so calling it again logs the test again
  * under a new id.
  */
 public void logTestInfoToDatabase(){
   System.out.println("logTestInfoToDatabase(): enabled => " + enabled);
   if (!enabled) return;

   // The user and timestamp are captured on every call, just before the rows are written.
   m_UserID = ArrayTrackDesk.getSharedInstance().getUserNameUpper();

   DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
   m_Date =  dateFormat.format(new Date());


   Connection conn = null;
   Statement stmt = null;
   try {
     conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
     conn.setAutoCommit(false);

     stmt = conn.createStatement();

     // Takes the next value of the sequence from dual, which is Oracle syntax, and uses it as the
     // key that joins all of the test's rows.
     ResultSet rs = stmt.executeQuery("SELECT "+schema+".S_LOG_TTEST.nextval from dual");
     if(rs.next()){
        m_LogID = rs.getLong(1);
        rs.close();

       // The second column always receives an empty string literal, and the third is the timestamp
       // parsed with a mask that matches the format on the line that builds m_Date.
       String insert_sql = "INSERT /* APPEND */ INTO "+schema+".log_ttest " +
                           "VALUES(?, " +
                                         "''," +
                                         "?," +
                                         "to_date(?, 'mm/dd/yyyy hh24:mi:ss')," +
                                         "?, ?, ?, ?, ?, ?)";
       PreparedStatement logStmt = conn.prepareStatement(insert_sql);
       logStmt.setLong(1, getLogID());
       logStmt.setString(2, String.valueOf(getUserID()));
       logStmt.setString(3, String.valueOf(getDateTime()));
       logStmt.setString(4, String.valueOf(getTestType()));
       logStmt.setString(5, String.valueOf(getTestOption()));
       logStmt.setString(6, String.valueOf(getFilteringGeneList()));
       logStmt.setString(7, String.valueOf(getIdentifierList()));
       logStmt.setString(8, String.valueOf(getDatasetNaming()));
       logStmt.setString(9, String.valueOf(getDataOptions()));
       logStmt.executeUpdate();
       logStmt.close();
       stmt.close();


       // All sample rows go in a single batch under the same log id, with one row per
       // addSampleInfo call.
       insert_sql = "INSERT /* APPEND */ INTO "+schema+".log_ttest_sampleInfo VALUES(?, ?, ?, ?, ?, ?)";
       PreparedStatement pstmt = conn.prepareStatement(insert_sql);
       for(int i=0; i<getSampleSize(); i++){
         pstmt.setLong(1, getLogID());
         pstmt.setString(2, getSampleName(i));
         pstmt.setInt(3, getGroupID(i));
         pstmt.setBoolean(4, getDyeSwap(i));
         pstmt.setString(5, getHybName(i));
         pstmt.setString(6, getExpName(i));
         pstmt.addBatch();
       }
       pstmt.executeBatch();
       pstmt.close();

       conn.commit();
       // Set only after the commit succeeds, so a failed insert leaves the test unlogged and lets
       // logCreateSignificantGeneList skip its own insert.
       m_isLogged = true;
     }else{
        rs.close();
        // This branch is reached when the sequence query returns no row; the user is told and
        // nothing is written.
        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Can not log test info!");
        conn.close();
     }

   }catch(SQLException se){
     // SQL errors are printed and rolled back here, never thrown to the caller.
     se.printStackTrace();
     System.out.println("Exception in logging test info to database: " + se.getMessage());
     if(conn!=null){
       try{
         conn.rollback();
       }catch(SQLException se2){
         System.err.println("While trying to rollback(): " + se2);
       }
     }
   }finally{
        // Closes the connection on every path, including after a commit or a rollback.
        if(conn!=null)
          try{ conn.close(); }catch(SQLException se){System.err.println("While trying to close() a connection: " + se);}

   }
 }

  /**
   * The index must be between 0 and getSampleSize() - 1; List.get throws IndexOutOfBoundsException
   * otherwise.
   */
  public String getExpName(int idx){
    return m_sampleInfo.get(idx).getExpName();
  }

  public String getHybName(int idx){
    return m_sampleInfo.get(idx).getHybName();
  }

  public String getSampleName(int idx){
    return m_sampleInfo.get(idx).getSampleName();
  }

  public int getGroupID(int idx){
    return m_sampleInfo.get(idx).getGroupID();
  }

  public boolean getDyeSwap(int idx){
    return m_sampleInfo.get(idx).getDyeSwap();
  }

  public int getSampleSize(){
    return (m_SampleSize);
  }

  public void setTestType(String testType){
    m_TestType = testType;
  }

  public void setTestOption(String testOptions){
    m_TestOptions = testOptions;
  }

  public void setFilteringGeneList(String filteringGeneList){
    m_FilteringGeneList = filteringGeneList;
  }

  public void setIdentifierList(String identifierList){
    m_IdentifierList= identifierList;
  }

  public void setDatasetNaming(String datasetNaming){
    m_DatasetNaming = datasetNaming;
  }

  public void setDataOptions(String dataOptions){
    m_DataOptions = dataOptions;
  }

  public String getTestType(){
    return m_TestType;
  }

  public String getTestOption(){
    return m_TestOptions;
  }

  public String getFilteringGeneList(){
    return m_FilteringGeneList;
  }

  public String getIdentifierList(){
    return m_IdentifierList;
  }

  public String getDatasetNaming(){
    return m_DatasetNaming;
  }

  public String getDataOptions(){
    return m_DataOptions;
  }


  /**
   * Holds one sample's values exactly as passed to addSampleInfo. It has no setters, so the values
   * do not change after construction.
   */
  class SampleInfo{
    String m_ExpName;
    String m_HybName;
    String m_SampleName;
    int m_GroupID;
    boolean m_DyeSwapped;

    public SampleInfo(String expName, String hybName, String sampleName, int gid, boolean dyeSwapped){
      m_ExpName = expName;
      m_HybName = hybName;
      m_SampleName = sampleName;
      m_GroupID = gid;
      m_DyeSwapped = dyeSwapped;
    }

    public String getExpName(){ return m_ExpName;}

    public String getHybName(){ return m_HybName;}

    public String getSampleName(){ return m_SampleName;}

    public int getGroupID(){ return m_GroupID;}

    public boolean getDyeSwap(){ return m_DyeSwapped;}
  }

}
