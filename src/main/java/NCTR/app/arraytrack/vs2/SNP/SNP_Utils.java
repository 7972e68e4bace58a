/*
 * Shared constants and helpers for SNP data. They cover qualified table names in the snptrack
 * schema, a local data folder that can be set through a system property, and JDBC connections
 * built from the desk's connect string. They also provide sequence lookups and conversion between
 * an experiment's owner and title and its data-folder path. getPlinkDataPath ends the path with
 * owner_title, and the three parse methods split the last path segment at its first underscore to
 * recover those parts. getExpIdFromPlinkDataPath then looks that pair up in the experiment table.
 */
package NCTR.app.arraytrack.vs2.SNP;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.SNPTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.database.ConnectAbility;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

import oracle.jdbc.OracleConnection;

public class SNP_Utils 
{
  final public static String schema_name = "snptrack";
  final public static String jdbc_connStr = "null";
  final public static String jdbc_user_id = "null";
  final public static String jdbc_user_pwd = "null";

  final public static String snp_list_table = schema_name + ".SNP_LIST_SUMMARY";
  final public static String snp_list_records = schema_name + ".SNP_LIST";
  
  final public static String snp_exp_table = schema_name + ".SNPEXP";
  final public static String snp_expData_table = schema_name + ".SNPEXP_DATA";

  final public static String snp_perm_table = schema_name + ".SNPTRACK_PERMISSION";
  
  final public static String APP_DIR_NAME = "SNPTrack";

  final public static String PLINK_DATA_FOLDER_KEY = "SNPTrack.Plink.Data";
  final public static String PLINK_DATA_FOLDER_DFLT = "C:\\SNPTrack";
  /**
   * When this equals the default, ignoring case, getPlinkDataPath uses the application config
   * directory instead of this folder.
   */
  public static String PLINK_DATA_FOLDER = System.getProperty(PLINK_DATA_FOLDER_KEY, PLINK_DATA_FOLDER_DFLT);
  
  final public static String PLINK_DATA_COMPRESS = "SNPTrack.Plink.Data.Compress";
  final public static String PLINK_DATA_COMPRESS_DFLT = "false";
  /**
   * Boolean.getBoolean is true only when the system property's value is "true", ignoring case; an
   * unset property gives false.
   */
  public static boolean compressData = Boolean.getBoolean(PLINK_DATA_COMPRESS);

  public static Connection getNewConnection() throws SQLException {
	    Connection conn = DriverManager.getConnection(ArrayTrackDesk.getSharedInstance().getSNPTrackConnectString());
	    
	    if (conn instanceof OracleConnection) {
	      ((OracleConnection) conn).setDefaultRowPrefetch(250);	
	    }
	    return conn;
  }

  public static ConnectAbility getConnectAbility() throws SQLException {
	    // Each call opens a new connection, which the returned object then holds.
	    return new ConnectAbility(getNewConnection(), ArrayTrackDesk.getSharedInstance().getSNPTrackConnectString());
  }
  
  // Returns the next value of the given sequence, or -1 on failure
  public static long getNextSeqVal(Statement stmt, String generatorName) {
    try {
      // Uses Oracle's sequence syntax against dual; an empty result and an SQL error both give -1,
      // so callers cannot tell them apart.
      ResultSet rs = stmt.executeQuery("SELECT " + generatorName + ".nextval from dual");
      if (rs.next()) {
        long val = rs.getLong(1);
        rs.close();
        return val;
      }
      else {
    	rs.close();
        return -1;
      }
    }
    catch (SQLException sqle) {
      return -1;
    }
  }

  public static String getPlinkDataPath(String exp_owner, String exp_title) {
	  String userName = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
	  String path = "";   
	  // Example: with the default folder, user "USER1", owner "OWN" and title "T1", the result is
	  // <appConfigDir>/DATA.PLINK/USER1/OWN_T1.
	  if (PLINK_DATA_FOLDER.equalsIgnoreCase(PLINK_DATA_FOLDER_DFLT)) {
		  path = "" + SNPTrackDesk.getSharedInstance_2().getAppConfigDir();
	  }
	  else {
		  path = PLINK_DATA_FOLDER;
	  }
	  path += File.separator + "DATA.PLINK" + File.separator + userName + File.separator + exp_owner + "_" + exp_title;
	  return path;
  }
  
  public static String getExpOwnerFromPlinkDataPath(String dataPath) {
	  int pos1 = dataPath.lastIndexOf(File.separator);
	  if (pos1 == -1) return null;
	  
	  // The first underscore after the last separator ends the owner, so an owner cannot contain
	  // '_' but a title can: ".../OWN_my_exp" gives owner "OWN" and title "my_exp".
	  int pos2 = dataPath.indexOf("_", pos1);
	  if (pos2 == -1) return null;
	  
	  return dataPath.substring(pos1+1, pos2).toUpperCase();
  }
  
  public static String getExpTitleFromPlinkDataPath(String dataPath) {
	  int pos1 = dataPath.lastIndexOf(File.separator);
	  if (pos1 == -1) return null;
	  
	  int pos2 = dataPath.indexOf("_", pos1);
	  if (pos2 == -1) return null;
	  
	  // The title keeps its original case, while the owner above is upper-cased.
	  return dataPath.substring(pos2+1);
  }
  
  public static long getExpIdFromPlinkDataPath(String dataPath) {
	  long exp_id = -1;
	  
	  int pos1 = dataPath.lastIndexOf(File.separator);
	  if (pos1 == -1) return exp_id;
	  
	  int pos2 = dataPath.indexOf("_", pos1);
	  if (pos2 == -1) return exp_id;
	  
	  String exp_owner = dataPath.substring(pos1+1, pos2);
	  String exp_title = dataPath.substring(pos2+1);

      Connection conn_snp = null;
	  Statement stmt = null;
	  ResultSet rs = null;
	  
	  try {
        conn_snp = SNP_Utils.getNewConnection();
        //get a reference to database statement
        conn_snp.setAutoCommit(false);		         
        stmt = conn_snp.createStatement();
	    // The owner is upper-cased to match the owner IDs stored in the table, and both values
	    // pass through escapeQuotes before being quoted in the SQL.
	    String query = "SELECT UNIQUE(EXP_ID) FROM " + snp_exp_table + " where OWNER_ID = '" 
	                       + Utils.escapeQuotes(exp_owner.toUpperCase()) + "' and EXP_TITLE = '" + Utils.escapeQuotes(exp_title) + "'";
        rs = stmt.executeQuery(query);
        // Only the first matching row is used; if there is no match, the result stays -1.
        if (rs.next()) {
          exp_id = rs.getLong(1);  
        }
        rs.close();
	  }
	  catch (Exception e) {
	  }
	  finally {
		  try {
			  if (rs != null) {
				  rs.close();
			  }
			  if (conn_snp != null) {
				  conn_snp.close();
			  }
		  } 
		  catch (SQLException e) {
		  }
	  }
	  return exp_id;
  }
  
  public static URL getJnlpCodebase() {
      BasicService bs = null;
      try {
          // The JNLP BasicService is present only under Java Web Start; elsewhere the lookup fails
          // and the method returns null.
          bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
      }
      catch (UnavailableServiceException e) {
          e.printStackTrace();
      }
      if (bs != null) {
    	  try {
		      return bs.getCodeBase();
    	  }
    	  catch (Exception e) {
    		  e.printStackTrace();
		      return null;
    	  }
      }
      else {
    	  return null;
      }
  }
}
