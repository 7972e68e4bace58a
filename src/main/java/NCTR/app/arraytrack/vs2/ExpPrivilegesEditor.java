/*
 * Provides a Swing action that shows and edits each user's privileges on a saved experiment, which
 * are stored as strings of one-letter codes in the Permission table. actionPerformed loads every
 * user's privilege names for the experiment and checks that the current user may manage
 * permissions. It hides that user's own entry from the dialog, then writes the edited map back by
 * deleting and reinserting the experiment's rows. Users who gain Read through the edit then get
 * read-only StudyAccess rows for each study referenced by the experiment's hybridization samples.
 * Name-to-code conversions in both directions go through the table built in the constructor.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.cdisc.StudyAccess;
import NCTR.util.Pair;
import NCTR.util.PrivsDialog;
import NCTR.util.StringUtilities;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class ExpPrivilegesEditor extends AbstractAction {
	private static final long serialVersionUID = 1L;

	InputForm inputPage;
	/**
	 * Ordered display-name/code table; its order is the order of names given to the dialog and the
	 * order names come out when a code string is parsed.
	 */
	List<Pair<String,String>> privNameCodePairs;
	
	/**
	 * The dialog, the parser and the Read and Manage Permissions checks all compare against these
	 * exact strings.
	 */
	public static String READ_PRIVNAME = "Read";
	public static String WRITE_PRIVNAME = "Write";
	public static String NORMALIZE_PRIVNAME = "Normalize";
	public static String GENELIST_PRIVNAME = "Create Genelists";
	public static String MANAGEPERMISSIONS_PRIVNAME = "Manage Permissions";
	
	public ExpPrivilegesEditor(InputForm input_page) {
		super("Edit Privileges", ImageIcons.getPersonChooserIcon());
		
		inputPage = input_page;
		
		privNameCodePairs = new ArrayList<Pair<String,String>>();
		
		privNameCodePairs.add(Pair.make(READ_PRIVNAME, String.valueOf('R')));
		privNameCodePairs.add(Pair.make(WRITE_PRIVNAME, String.valueOf('W')));
		privNameCodePairs.add(Pair.make(NORMALIZE_PRIVNAME, String.valueOf('N')));
		privNameCodePairs.add(Pair.make(GENELIST_PRIVNAME, String.valueOf('G')));
		privNameCodePairs.add(Pair.make(MANAGEPERMISSIONS_PRIVNAME, String.valueOf('P')));
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// An id of -1 means the experiment has no saved row yet, so it has no Permission rows to
		// edit.
		long exp_id = inputPage.getExpId();
		if (exp_id == -1) {
			JOptionPane.showMessageDialog(inputPage.getFrame(), 
					"You must save the experiment before setting the permissions.", 
					"Save Experiment First", JOptionPane.ERROR_MESSAGE);
			return;
		}

		PrivsDialog privs_dlg;
		try {
			
			// Keys cover every user with any Permission row; users with no row for this experiment
			// map to null instead of a list.
			Map<String,List<String>> orig_user_privs = getAllUserPrivNamesVersusExp(exp_id);
			Pair<String,String> p = getExpTitleAndOwner(exp_id);
			String exp_title = p.fst();
			String exp_owner = p.snd();
			
			if (!ArrayTrackDesk.getSharedInstance().canUserManagePermissions(exp_id)) {
				List<String> managing_users = new ArrayList<String>();
				for (Map.Entry<String,List<String>> user_privs : orig_user_privs.entrySet())
					if (user_privs.getValue() != null && user_privs.getValue().contains(MANAGEPERMISSIONS_PRIVNAME))
						managing_users.add(user_privs.getKey());
				// With twelve managers, for example, subList(0,9) keeps the first nine names
				// shown.
				if (managing_users.size() > 10)
					managing_users = managing_users.subList(0,9);
				
				JOptionPane.showMessageDialog(inputPage.getFrame(), 
						"You don't have authority to alter permissions on this experiment.\nTo do so, one of " +
						"the following users would have to grant you the ability to manage its permissions:\n"+
						  StringUtilities.stringFrom(managing_users, "\n", "          - ", null, null), 
						  "No authority", 
						  JOptionPane.ERROR_MESSAGE);

				return;
			}
			
			// We don't let them turn off privs on our self (management, that is), so we remove that from
			//   presentation. We do this by taking out public data pertaining to ourselves, remember it,
			//   and modify our set if applicable
			String current_user = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
			List<String> current_user_privs = orig_user_privs.get(current_user);
			// Because the current user is also dropped from orig_user_privs, which later serves as
			// the read baseline, a current user holding Read is counted as newly read-capable.
			orig_user_privs.remove(current_user);
			
			List<String> default_new_user_privs = Arrays.asList(READ_PRIVNAME, NORMALIZE_PRIVNAME);
			privs_dlg = new PrivsDialog(ArrayTrackDesk.getSharedInstance(), "Privileges on "+exp_owner+"'s "+exp_title+" ["+
					current_user+"]", getPrivNames(), orig_user_privs, default_new_user_privs); 
			
			privs_dlg.setVisible(true);
			if (privs_dlg.wasAccepted()) {
				
				Map<String,List<String>> new_user_privs = privs_dlg.getUserPrivilegesMap();
				// Puts back the hidden entry so the delete-and-reinsert in setUserPrivsOnExp does
				// not drop the current user's row; a user with no list gets no row.
				if (current_user_privs != null)
					new_user_privs.put(current_user, current_user_privs);
				
				// Permissions commit in their own transaction before study grants run, so a
				// failure while granting leaves the new permissions saved.
				setUserPrivsOnExp(new_user_privs, exp_id);
				
				// Set difference; for example, readers {A,B} before and {B,C} after give {C}.
				// Users who lose Read keep any StudyAccess rows they already have.
				Set<String> new_read_capable_users = getReadCapableUsers(new_user_privs);
				new_read_capable_users.removeAll(getReadCapableUsers(orig_user_privs));
				
				// In this we now have the users that were granted study-read-access by this particular
				//   (our) experiment, and we therefore need to grant them access to all studies referenced
				//   by this experiment
				grantReadAccessToReferencedStudies(exp_id, new_read_capable_users);

			}
		}
		catch (SQLException se) {
			// Reached by a failure in loading, saving or granting; steps already committed are not
			// undone.
			JOptionPane.showMessageDialog(inputPage.getFrame(), 
				    "There was an error setting the permissions:\n"+se.getMessage(), 
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Linear scan of the table; returns null when no pair has this code.
	 */
	protected String nameForPrivCode(String priv_code) {
		for (Pair<String,String> name_code_pair : privNameCodePairs)
			if (name_code_pair.snd().equals(priv_code))
				return name_code_pair.fst();
		return null;
	}

	protected String privCodeForName(String priv_name) {
		for (Pair<String,String> name_code_pair : privNameCodePairs)
			if (name_code_pair.fst().equals(priv_name))
				return name_code_pair.snd();
		return null;
	}

	protected List<String> getPrivNames() {
		List<String> names = new ArrayList<String>();
		for (Pair<String,String> name_code_pair : privNameCodePairs)
			names.add(name_code_pair.fst());
		return names;
	}

	/**
	 * Returns null when no exp row has this id.
	 */
	public static final Pair<String,String> getExpTitleAndOwner(long exp_id) throws SQLException {
		Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
		String qry;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			qry = "SELECT e.exptitle, e.ownerid From exp e WHERE e.expid = "+exp_id;
			ResultSet rs = stmt.executeQuery(qry);
			if (rs.next())
				return Pair.make(rs.getString(1), rs.getString(2));
			return null;
		}
		finally {
			// Closing the statement also closes its ResultSet. The shared connection from
			// getConnection stays open.
			if (stmt != null) stmt.close();	
		}
	}

	protected Set<String> getReadCapableUsers(Map<String,List<String>> user_privs) {
		Set<String> read_capable_users = new HashSet<String>();
		for (String user : user_privs.keySet()) {
			List<String> privs = user_privs.get(user);
			// Null lists, used for users with no row on this experiment, never count as
			// read-capable.
			if (privs != null && privs.contains(READ_PRIVNAME))
				read_capable_users.add(user);
		}
		return read_capable_users;
	}

	protected void grantReadAccessToReferencedStudies(long exp_id, Set<String> users) throws SQLException {
		
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement ins_pstmt = null;;
		ResultSet rs = null;
		boolean committed = false;
		try {
			// A fresh connection with auto-commit off makes all inserts commit together or roll
			// back together in the finally block.
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);
		
			Set<Long> refd_studyids = new HashSet<Long>();
			stmt = conn.createStatement();
			// Collects studies reached through either sample slot of each hybridization in the
			// experiment; UNION also drops duplicate ids.
			String refd_studyids_qry = 
				"SELECT DISTINCT sdtmstudyid FROM\n(\n"+
				"    SELECT DISTINCT sdtmstudyid FROM Sample INNER JOIN Hybridization h ON (" +
				"h.sampleid1 = sampleid) WHERE h.expid = "+exp_id+"\n"+
				"    UNION\n"+
				"    SELECT DISTINCT sdtmstudyid FROM Sample INNER JOIN Hybridization h ON (" +
				"h.sampleid2 = sampleid) WHERE h.expid = "+exp_id+"\n"+
				")";
			rs = stmt.executeQuery(refd_studyids_qry);
			while (rs.next()) {
				long studyid = rs.getLong(1);
				// getLong returns 0 for SQL NULL, so without this check a study id of 0 would be
				// granted.
				if (! rs.wasNull())
					refd_studyids.add(studyid);
			}
			rs.close(); rs = null;
			
				// Stores the ordinal of READ_ONLY, so reordering StudyAccess.AccessLevel changes
				// the value written.
				ins_pstmt = conn.prepareStatement(
			"INSERT INTO StudyAccess (username, studyid, accesslevel) VALUES(?,?," +
			StudyAccess.AccessLevel.READ_ONLY.ordinal() + ")");
		
			// One insert per user and study pair; for example, 2 users and 3 studies give 6
			// inserts. With no users or no studies nothing is inserted, but the commit still runs.
			for (String user : users)
				for (long studyid : refd_studyids)
					try {
						ins_pstmt.setString(1, user);
						ins_pstmt.setLong(2, studyid);
						ins_pstmt.executeUpdate();
					}
					catch (SQLException se) {
						// Any error whose message contains "constraint", in any case, is treated
						// as an existing row and skipped. Other errors propagate and trigger the
						// rollback below.
						if (se.getMessage() != null && 
								se.getMessage().toLowerCase().indexOf("constraint") != -1) {
							// got a constraint violation. We'll charitably ignore it. Proper SQL might have 
							//  allowed for a "insert if not already there" form of query, but we don't have that
							continue;
						}
						throw se;
					}
			
			conn.commit(); committed = true;
		}
		finally {
			if (conn != null) {
				// committed is still false only when an exception escaped the try block.
				if (!committed) {
					System.err.println("Rolling back changes...");
					conn.rollback();
					System.err.println("Done rolling back changes");
				}
				if (stmt != null) stmt.close( );
				conn.close();
			}
		}
	}
	
	/**
	 * Reads the whole table so every known user becomes a key. A row for this experiment
	 * overwrites an earlier null, and a later row for another experiment never replaces an
	 * existing entry, whether that entry is null or a list.
	 */
	protected Map<String,List<String>> getAllUserPrivNamesVersusExp(long exp_id) throws SQLException {
		Map<String,List<String>> user_privs = new HashMap<String,List<String>>();
		Statement stmt = null;
		try {
			stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			ResultSet rs = stmt.executeQuery("SELECT user_name, rights, expid FROM Permission");
			while (rs.next()) {
				String some_user_upper = rs.getString(1).toUpperCase();
				String privcodes_str = rs.getString(2);
				long exp_id_res = rs.getLong(3);
				if (exp_id_res == exp_id)
					user_privs.put(some_user_upper, privNamesListFromPermissionRecordPrivCodesString(privcodes_str));
				else if (!user_privs.containsKey(some_user_upper))
					user_privs.put(some_user_upper, null);
			}
			return user_privs;
		}
		finally {
			if (stmt != null) stmt.close();
		}
	}
	
	/**
	 * Each code is matched as a substring after upper-casing; for example "wn" gives [Write,
	 * Normalize, Read]. Unknown characters are ignored, and null or empty input gives [Read].
	 */
	protected List<String> privNamesListFromPermissionRecordPrivCodesString(String privcodes_str) {
		List<String> priv_names = new ArrayList<String>();
		if (privcodes_str != null) {
			privcodes_str = privcodes_str.toUpperCase();
			for (Pair<String,String> privname_privcode : privNameCodePairs) {
				String privname = privname_privcode.fst();
				String privcode = privname_privcode.snd();
				if (privcodes_str.contains(privcode))
					priv_names.add(privname);
			}
		}
		if (!priv_names.contains(READ_PRIVNAME)) // Read is the implied and inexorable baseline for any P level
			priv_names.add(READ_PRIVNAME);
		return priv_names;
	}
	
	/**
	 * Replaces every row for this experiment inside one transaction. Users whose list is null or
	 * empty get no row, and codes follow list order, so [Read, Write] is stored as "RW".
	 */
	protected void setUserPrivsOnExp(Map<String,List<String>> user_privs, long exp_id) throws SQLException {
		
		Connection conn = null;
		Statement del_stmt = null;
		PreparedStatement ins_pstmt = null;;
		boolean committed = false;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);
			
			del_stmt = conn.createStatement();
			// The delete shares the transaction with the inserts, so a failure partway through
			// restores the old rows on rollback.
			del_stmt.executeUpdate("DELETE FROM Permission WHERE expid = "+exp_id);
			
			ins_pstmt = conn.prepareStatement(
			"INSERT INTO Permission (user_name, expid, rights) VALUES(?,?,?)");
		
			for (String user : user_privs.keySet()) {
				List<String> priv_names = user_privs.get(user);
				if (priv_names != null && priv_names.size() > 0) {
					StringBuilder privcodes_str = new StringBuilder();
					for (String priv_name : priv_names)
						privcodes_str.append(privCodeForName(priv_name));
					
					ins_pstmt.setString(1, user);
					ins_pstmt.setLong(2, exp_id);
					ins_pstmt.setString(3, privcodes_str.toString());
					int count = ins_pstmt.executeUpdate();
					// A count other than one is only logged and does not abort the transaction.
					if (count != 1)
						System.err.println("huh? Insert into Permission table yielded "+count+
								" count of changed rows.");
				}
			}
			
			conn.commit(); committed = true;
		}
		finally {
			if (del_stmt != null) 
				del_stmt.close( );
			if (ins_pstmt != null) 
				ins_pstmt.close();
			// Rollback has to run before close, while the connection is still open.
			if (conn != null) {
				if (!committed) {
					System.err.println("Rolling back changes...");
					conn.rollback();
					System.err.println("Done rolling back changes");
				}
				conn.close();
			}
		}
	}
	
}
