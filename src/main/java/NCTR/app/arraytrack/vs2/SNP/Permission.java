/*
 * Reads and writes per-experiment user rights in the snptrack.SNPTRACK_PERMISSION table, where
 * each row pairs a user id and an experiment id with a string of single-letter rights codes.
 * Instances hold one such triple and are passed in arrays to the grant and revoke methods, which
 * build one SQL command per element and run them together through SQLHelper. Privilege names and
 * codes are translated with a caller-supplied list of name/code pairs, so reads and writes need
 * the same list. CheckPermission tests the current desktop user against both granted rows and
 * experiment ownership.
 */
package NCTR.app.arraytrack.vs2.SNP;

import NCTR.app.arraytrack.vs2.SNPTrackDesk;
import NCTR.database.SQLUtils;
import NCTR.util.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class Permission {
	
		
	long Exp_ID;	//experiment id
	String User_ID;	//user id
	String Rights;	//permission rights
	
	public Permission(long exp_ID, String user_ID, String right) {
		Exp_ID = exp_ID;
		User_ID = user_ID;
		Rights = right;
	}
	
	public HashMap GetRightsForUser(String uid){
		HashMap hm = new HashMap();
		return hm;
	}
	
	
	/**
	 * Maps each user id to its rights string for one experiment; if a user has several rows, put
	 * keeps the last one read. An empty map comes back when the query result is null, and on
	 * SQLException the message is printed and the partly filled map is returned without closing
	 * the connection.
	 */
	public static HashMap<String, String> GetRightsForExp(long exp_id){
		HashMap<String, String> hm = new HashMap<String, String>();
		String sqlCmd = "SELECT USER_ID, RIGHTS FROM snptrack.SNPTRACK_PERMISSION WHERE EXP_ID=" + exp_id;
		ResultSet rs = SQLHelper.getInstance().ExecuteQuery(sqlCmd);
		
		try	{
			if(rs != null)	{
				while(rs.next())	{
					String u = rs.getString("USER_ID");
					String r = rs.getString("RIGHTS");
					hm.put(u, r);
				}
				SQLHelper.getInstance().CloseConn();
			}
		}
		catch(SQLException ex)	{
			System.out.println("Get rights for experiment error, exp_id=" + exp_id);
		}
		
		return hm;
	}
	
	/**
	 * Reads every permission row, not only this experiment's, so every user with any row appears,
	 * keyed upper-case. A row on exp_id stores that user's privilege names and overwrites any
	 * earlier null placeholder, while rows on other experiments never replace a match. Example:
	 * rows (bob,'RW',5) and (bob,'R',7) with exp_id 5 give BOB mapped to the names for R and W.
	 */
	public static Map<String/*user*/, /*privs*/List<String>> getAllUserPrivsVersusExp(long exp_id, List<Pair<String /*priv name*/, String /*priv code*/>> privNameCodePairs) throws SQLException
	{
		Map<String /*user*/, List<String> /*priv names*/> user_privs = 
			new HashMap<String, List<String>>();
		ResultSet rs = SQLHelper.getInstance().ExecuteQuery("SELECT USER_ID, RIGHTS, EXP_ID FROM snptrack.SNPTRACK_PERMISSION");
		while (rs.next())
		{
			String some_user_upper = rs.getString(1 /*user*/);
			some_user_upper = some_user_upper.toUpperCase();
			String privcodes_str = rs.getString(2 /*priv codes*/);
			long exp_id_res = rs.getLong(3/*exp id*/);
			if (exp_id_res == exp_id)
			{
				user_privs.put(some_user_upper, privNamesListFromPrivCodesString(privcodes_str, privNameCodePairs));
			}
			else
			{
				if (!user_privs.containsKey(some_user_upper))
				{
					// if the user has privileges only on a DIFFERENT experiment,
					// nevertheless put that user in the map with a null list of priv names
					user_privs.put(some_user_upper, null);
				}
			}
		}
		return user_privs;
	}
	
	/**
	 * Null rights give null; otherwise the string is upper-cased and each pair whose code occurs
	 * anywhere in it adds its name, in the order of privNameCodePairs, so 'RW' yields the names
	 * for both R and W.
	 */
	private static List<String> privNamesListFromPrivCodesString(String privcodes_str, List<Pair<String, String>> privNameCodePairs)
	{
		List<String> priv_names = null;
		if (privcodes_str != null)
		{
			priv_names = new ArrayList<String>();
			privcodes_str = privcodes_str.toUpperCase();
			// wade through string for priv codes and make a list of priv names
			for (Pair<String, String> privname_privcode : privNameCodePairs)
			{
				String privname = privname_privcode.fst();
				String privcode = privname_privcode.snd();

				if (privcodes_str.contains(privcode))
					priv_names.add(privname);
			}
			return priv_names;
		}
		return priv_names;
	}
	

	/**
	 * Replaces all rows for exp_id inside one transaction: delete first, then insert one row per
	 * user whose list is non-empty, so users mapped to null or an empty list end with no row.
	 */
	public static void setUserPrivsOnExp(Map<String /*user*/, /*priv names*/List<String>> user_privs, long exp_id, List<Pair<String, String>> privNameCodePairs) throws SQLException
	{
		Connection conn = null;
		Statement del_stmt = null;
		PreparedStatement ins_pstmt = null;
		boolean committed = false;
		try
		{
			conn = SNP_Utils.getNewConnection();
			conn.setAutoCommit(false);
			
			del_stmt = conn.createStatement();
			// delete the old privileges for this experiment
			String delSqlCmd = "DELETE FROM snptrack.SNPTRACK_PERMISSION WHERE EXP_ID = " + exp_id;
			del_stmt.executeUpdate(delSqlCmd);
			String insSqlCmd = "INSERT INTO snptrack.SNPTRACK_PERMISSION (USER_ID, EXP_ID, RIGHTS) VALUES(?," + exp_id + ",?)";
			ins_pstmt = conn.prepareStatement(insSqlCmd);
			// insert back the new privileges for this experiment
			for (String user : user_privs.keySet())
			{
				List<String> priv_names = user_privs.get(user);
				if (priv_names != null && priv_names.size() > 0)
				{
					StringBuilder privcodes_str = new StringBuilder();

					// build privcodes_str;
					for (String priv_name : priv_names)
					{
						privcodes_str.append(privCodeForName(priv_name, 
								privNameCodePairs));
					}
					ins_pstmt.setString(1, user);
					// make sure that the more privileged privileges imply the other ones
					// e.g P implies W and R; W implies R
					if (privcodes_str.toString().indexOf(MANAGEPERMISSIONS_PRIVCODE) >= 0)
					{
						privcodes_str = new StringBuilder();
						privcodes_str.append(READ_PRIVCODE);
						privcodes_str.append(WRITE_PRIVCODE);
						privcodes_str.append(MANAGEPERMISSIONS_PRIVCODE);
					}
					else if (privcodes_str.toString().indexOf(WRITE_PRIVCODE) >= 0)
					{
						privcodes_str = new StringBuilder();
						privcodes_str.append(READ_PRIVCODE);
						privcodes_str.append(WRITE_PRIVCODE);
					}
					ins_pstmt.setString(2, privcodes_str.toString());
					int count = ins_pstmt.executeUpdate();
					if (count != 1)
					{
						System.err.println("huh? Insert into snptrack.SNPTRACK_PERMISSION table yielded " + count + " count of changed rows.");
					}
				}
			}
			// committed turns true only after commit succeeds, so any exception before it leads
			// the finally block to roll back and the old rows survive.
			conn.commit();
			committed = true;
		}
		finally
		{
			// Statements close before the connection, and any rollback happens before
			// conn.close().
			if (del_stmt != null) del_stmt.close();
			if (ins_pstmt != null) ins_pstmt.close();
			if (conn != null)
			{
				if (!committed)
				{
					System.err.println("Rolling back changes...");
					conn.rollback();
					System.err.println("Done rolling back changes");
				}
				conn.close();
			}
		}
	}
	
	/**
	 * An empty array counts as success without touching the database; otherwise each element
	 * becomes its own INSERT with quotes escaped, and ExecuteTrans's result is returned.
	 */
	public static boolean GrantPermissions(Permission[] p){
		boolean result = false;
		
		if(p.length < 1)	return true;
		
		String sqlCmd = "INSERT INTO snptrack.SNPTRACK_PERMISSION (EXP_ID, USER_ID, RIGHTS) VALUES(";
		String[] sqlCmds = new String[p.length];
		
		for(int i = 0; i < p.length; i++){
			sqlCmds[i] = sqlCmd + p[i].Exp_ID + ",'" + SQLUtils.escapeQuotes(String.valueOf(p[i].User_ID)) + "','" + SQLUtils.escapeQuotes(String.valueOf(p[i].Rights)) + "')";
		}
		
		result = SQLHelper.getInstance().ExecuteTrans(sqlCmds);
		return result;
	}
	
	/* Check permission, 
       if true, returns true;
       Else, returns false, and displays error message
    */
	
	public static boolean CheckPermission(Permission p, String errMsg){
		// The dialog has no parent component, and only a failed check shows it.
		if(!CheckPermission(p)){
			JOptionPane.showMessageDialog(null, errMsg);
			return false;
		}
		return true;
	}
	
	/* Check permission, 
       If ok, returns true;
       Else, returns false
    */
	
	public static boolean CheckPermission(Permission p){
		
		// Only p.Exp_ID and p.Rights are read; the user comes from SNPTrackDesk and is compared
		// upper-case. Rights match by substring, so asking for 'R' passes on a row storing 'RW',
		// and a '*ALL*' row applies to every user. The UNION adds experiments owned by this user
		// or by ANONYMOUS, which pass whatever rights are asked. Any SQLException leaves the
		// result false.
		boolean result = false;
		
		String user_upper = SNPTrackDesk.getSharedInstance_2().getUserNameUpper();
		StringBuilder rights_buf = new StringBuilder();
		rights_buf.append("RIGHTS LIKE '%" + SQLUtils.escapeQuotes(String.valueOf(p.Rights)) + "%'");
			
		// experiments the user (or everyone) has the rights on, plus those the user or ANONYMOUS owns
		String sqlCmd = "SELECT EXP_ID FROM snptrack.SNPTRACK_PERMISSION" + 
		                      " WHERE (UPPER(USER_ID) = '" + SQLUtils.escapeQuotes(user_upper)             + "' OR " +
		                            "USER_ID = '*ALL*') "    + 
		                     "AND (" +  rights_buf.toString() + 				
		                         ")" + 
									"\nUNION\n" +
							  "SELECT EXP_ID FROM snptrack.SNPEXP" + 
								 " WHERE UPPER(OWNER_ID) IN ('" + SQLUtils.escapeQuotes(user_upper) + "','ANONYMOUS')" 
								;				
		
		ResultSet rs;
			try {
				rs = SQLHelper.getInstance().ExecuteQuery(sqlCmd);
				while(rs.next()){
					if(rs.getLong(1) == p.Exp_ID){
						result = true;
					}
				}//:while
				SQLHelper.getInstance().CloseConn();
			} catch (SQLException se) {
				System.err.println(se);
			}
		return result;
	}
	
	/**
	 * Each element deletes only rows whose user, experiment and whole rights string are equal, so
	 * a Permission carrying 'R' leaves a row holding 'RW' in place; an empty array still goes to
	 * ExecuteTrans.
	 */
	public static boolean RevokePermissions(Permission[] p){
		boolean result = false;
		
		String sqlCmd = "DELETE FROM snptrack.SNPTRACK_PERMISSION";
		String[] sqlCmds = new String[p.length];
		
		for(int i = 0; i < p.length; i++){
			sqlCmds[i] = sqlCmd + " WHERE USER_ID='" + SQLUtils.escapeQuotes(String.valueOf(p[i].User_ID)) + 
			"' AND EXP_ID=" + p[i].Exp_ID + 
			" AND RIGHTS='" + SQLUtils.escapeQuotes(String.valueOf(p[i].Rights)) + "'";
		}
		
		result = SQLHelper.getInstance().ExecuteTrans(sqlCmds);		
		return result;
	}
	
	/**
	 * Removes this user's rows on every experiment, matching USER_ID by plain equality rather than
	 * the UPPER comparison used in CheckPermission.
	 */
	public static boolean RevokePermissionsByUID(String uID){

			boolean result = false;
			String sqlCmd = "DELETE FROM snptrack.SNPTRACK_PERMISSION" + 
			                          " WHERE USER_ID='" + SQLUtils.escapeQuotes(String.valueOf(uID)) + "'";
			result = SQLHelper.getInstance().ExecuteUpdate(sqlCmd);
			return result;
	}
	
	public static boolean RevokePermissionsByExpID(long expID){

		boolean result = false;
		// The statement text comes from DeletePermissionByExpID, which returns the same SQL
		// without running it.
		String sqlCmd = DeletePermissionByExpID(expID);
		result = SQLHelper.getInstance().ExecuteUpdate(sqlCmd);
		return result;
	}
	

	/**
	* Get SQL statement for deleting all permissions on an experiment
	* @param expID the id of the experiment
	* @return the SQL statement for deletion
	*/
	public static String DeletePermissionByExpID(long expID){
		return "DELETE FROM snptrack.SNPTRACK_PERMISSION" + 
		              " WHERE EXP_ID=" + expID;
	}
	
	/**
	 * Returns the name of the first pair whose code equals priv_code, or null when none matches.
	 */
	private static String nameForPrivCode(String priv_code, List<Pair<String, String>> privNameCodePairs)
	{
		for (Pair<String, String> name_code_pair : privNameCodePairs)
		{
			if (name_code_pair.snd().equals(priv_code))
				return name_code_pair.fst();
		}
		return null;
	}
	
	/**
	 * Returns the code of the first pair whose name equals priv_name, or null when none matches;
	 * setUserPrivsOnExp concatenates these codes.
	 */
	private static String privCodeForName(String priv_name, List<Pair<String, String>> privNameCodePairs)
	{
		for (Pair<String, String> name_code_pair : privNameCodePairs)
		{
			if (name_code_pair.fst().equals(priv_name))
				return name_code_pair.snd();
		}
		return null;
	}
	
	/**
	 * Single-letter codes stored in RIGHTS; R, W and P form the hierarchy that setUserPrivsOnExp
	 * enforces on write.
	 */
	public static final char READ_PRIVCODE = 'R';
	public static final char WRITE_PRIVCODE = 'W';
	public static final char MANAGEPERMISSIONS_PRIVCODE = 'P';
	public static final char NORMALIZE_PRIVCODE = 'N';
	public static final char GENELIST_PRIVCODE = 'G';
	/**
	 * Collects the name half of each pair, keeping the list's order.
	 */
	private static List<String> getPrivNames(List<Pair<String, String>> privNameCodePairs)
	{
		List<String> names = new ArrayList<String>();
		for (Pair<String, String> name_code_pair : privNameCodePairs)
		{
			names.add(name_code_pair.fst());
		}
		return names;
	}

}
