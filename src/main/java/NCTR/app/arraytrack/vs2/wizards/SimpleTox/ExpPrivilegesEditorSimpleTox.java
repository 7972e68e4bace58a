/*
 * Swing action that lets a user who may manage an experiment's permissions edit the per-user
 * privilege matrix for that experiment. actionPerformed loads every user's privileges from the
 * Permission table, checks the caller's authority, hides the caller's own entry, and shows a
 * PrivsDialog. On acceptance it rewrites the experiment's Permission rows and grants read-only
 * StudyAccess on the experiment's referenced studies to users who newly gained Read. Names shown
 * in the dialog and the one-letter codes stored in the rights column are translated through the
 * table that init builds, so init runs in both constructors before any lookup.
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.cdisc.StudyAccess;
import NCTR.util.Pair;
import NCTR.util.PrivsDialog;
import NCTR.util.StringUtilities;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Experiment Privileges Editor for Simple Tox wizard.  Handles the "Edit Privileges" button.
 */
public class ExpPrivilegesEditorSimpleTox extends AbstractAction {
	/** @serial */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Experiment whose permissions are edited; actionPerformed stops before any database access
	 * when this is null or its id is -1.
	 */
	Experiment exp;
	/**
	 * Ordered name-to-code table: Read/R, Write/W, Normalize/N, Create Genelists/G, Manage
	 * Permissions/P. Its order fixes the dialog's column order and the order in which names are
	 * parsed from a rights string.
	 */
	List<Pair<String,String>> privNameCodePairs;
	
	static final String READ_PRIVNAME = "Read";
	static final String WRITE_PRIVNAME = "Write";
	static final String NORMALIZE_PRIVNAME = "Normalize";
	static final String GENELIST_PRIVNAME = "Create Genelists";
	static final String MANAGEPERMISSIONS_PRIVNAME = "Manage Permissions";
	
	/**
	 * Wraps an existing experiment without touching the database; this variant sets the label but
	 * no icon.
	 */
	public ExpPrivilegesEditorSimpleTox(Experiment experiment) {
		super("Edit Privileges");
		this.exp = experiment;
		init();
	}
	
	/**
	 * Builds the experiment from its id alone and loads its details through the desktop's shared
	 * connection, so a database failure surfaces here as SQLException.
	 */
	public ExpPrivilegesEditorSimpleTox(long exp_id) throws SQLException {
		super("Edit privileges", ImageIcons.getPersonChooserIcon());
		this.exp = new Experiment(exp_id, null, null);
		this.exp.loadExpFromDB(ArrayTrackDesk.getSharedInstance().getConnection());
		init();
	}
	
	private void init() {
		this.privNameCodePairs = new ArrayList<Pair<String,String>>();
		this.privNameCodePairs.add(Pair.make(READ_PRIVNAME, String.valueOf('R')));
		this.privNameCodePairs.add(Pair.make(WRITE_PRIVNAME, String.valueOf('W')));
		this.privNameCodePairs.add(Pair.make(NORMALIZE_PRIVNAME, String.valueOf('N')));
		this.privNameCodePairs.add(Pair.make(GENELIST_PRIVNAME, String.valueOf('G')));
		this.privNameCodePairs.add(Pair.make(MANAGEPERMISSIONS_PRIVNAME, String.valueOf('P')));
	}
	
    public void actionPerformed(ActionEvent ae) {
    	
    	if (exp == null) {
    		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "You must assign the experiment to set the permissions for it.", "Assign Experiment First", JOptionPane.INFORMATION_MESSAGE);
    		return;
    	}

    	long exp_id = exp.getEXPID();
    	if (exp_id == -1) {
    		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "You must save the experiment before setting the permissions.", "Save Experiment First", JOptionPane.ERROR_MESSAGE);
    		return;
    	}

    	try {
    		
	    	// Keys are the upper-cased names of every user with any Permission row; users with no
	    	// row for this experiment map to null rather than to a list.
	    	Map<String,List<String>> orig_user_privs = getAllUserPrivNamesVersusExp(exp_id);
	
	    	Pair<String,String> p = exp.getExpTitleAndOwner();
	    	String exp_title = p.fst();
	    	String exp_owner = p.snd();
	
	    	// Users without manage rights only see who could grant it: users whose list contains
	    	// Manage Permissions, capped at the first 10 in HashMap iteration order.
	    	if (!ArrayTrackDesk.getSharedInstance().canUserManagePermissions(exp_id)) {
	    		List<String> managing_users = new ArrayList<String>();
	    		for (Map.Entry<String, List<String>> user_privs : orig_user_privs.entrySet()) {
	    			if (user_privs.getValue() != null) {
		    			if (user_privs.getValue().contains(ExpPrivilegesEditorSimpleTox.MANAGEPERMISSIONS_PRIVNAME)) {
		    				managing_users.add(user_privs.getKey());
		    			}
	    			}
	    		}
	    		if (managing_users.size() > 10)
	    			managing_users = managing_users.subList(0, 10);
	    		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "You don't have authority to alter permissions on this experiment.\n"+
	    				"To do so, one of the following users would have to grant you the ability to manage its permissions:\n" +
	    				StringUtilities.stringFrom(managing_users, "\n", "          - ", null, null), "No authority", JOptionPane.ERROR_MESSAGE);
	    		return;
	    	}
	
	    	// The current user's own privileges are kept out of the dialog
	    	// and written back unchanged afterwards.
	    	String current_user = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
	    	List<String> current_user_privs = orig_user_privs.get(current_user);
	    	orig_user_privs.remove(current_user);
	
	    	// Preselected privileges for users added in the dialog, stored later as codes R and N.
	    	List<String> default_new_user_privs = Arrays.asList(new String[] { READ_PRIVNAME, NORMALIZE_PRIVNAME });
	
	    	PrivsDialog privs_dlg = new PrivsDialog(ArrayTrackDesk.getSharedInstance(),
	    			"Privileges on "+exp_owner+"/"+exp_title+" ["+current_user+"]", getPrivNames(), orig_user_privs, default_new_user_privs);
	
	    	// Snapshot taken before the dialog opens so the accepted result can be compared with
	    	// it; only the map is copied, not its lists.
	    	HashMap<String,List<String>> old_privs = new HashMap<String,List<String>>(privs_dlg.getUserPrivilegesMap());
	
	    	privs_dlg.setVisible(true);
	    	if (privs_dlg.wasAccepted()) {
	    		Map<String,List<String>> new_user_privs = privs_dlg.getUserPrivilegesMap();
	    		// Copied before the current user's privileges are put back, so this map, like the
	    		// snapshot, leaves out the current user and the comparison reflects only dialog
	    		// edits.
	    		HashMap<String,List<String>> new_privs = new HashMap<String,List<String>>(new_user_privs);
	    		// Apply unchangeable rights for current user.
	    		if (current_user_privs != null)
	    			new_user_privs.put(current_user, current_user_privs);

	    		// Replaces every Permission row for the experiment in one transaction; users whose
	    		// list is null or empty end up with no row.
	    		setUserPrivsOnExp(new_user_privs, exp_id);
	    		// Grant 'read' access to every study referenced by the experiment
	    		// for each user who newly got Read access on this experiment.
	    		Set<String> new_read_capable_users = getReadCapableUsers(new_user_privs);
	    		// Every parsed rights string includes Read, so anyone who already had a row here
	    		// was read-capable before; what remains is mostly users added in the dialog or
	    		// previously mapped to null. Because the current user was removed from
	    		// orig_user_privs, a current user holding Read also remains, and the grant step
	    		// tolerates re-inserting an existing row.
	    		new_read_capable_users.removeAll(getReadCapableUsers(orig_user_privs));
	    		grantReadAccessToReferencedStudies(exp_id, new_read_capable_users);
	
	    		// A list that is null on either side counts as unchanged, so the notice appears
	    		// only for changed users or changed lists.
	    		if (!arePrivsSetsEqual(new_privs, old_privs))
	    			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Privileges matrix has been updated for experiment "+exp_title, "Finished", JOptionPane.INFORMATION_MESSAGE);
	    	}

    	}
    	catch (SQLException se)
    	{
    		// The write and grant steps each roll back their own transaction first, but a failed
    		// grant leaves the already committed Permission changes in place.
    		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "There was an error setting the permissions:\n"+se.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    }

    /**
     * Linear search of the table; an unknown code such as "X" gives null.
     */
    protected String nameForPrivCode(String priv_code) {
    	for (Pair<String,String> name_code_pair : this.privNameCodePairs)
    		if (name_code_pair.snd().equals(priv_code))
    			return name_code_pair.fst();
    	return null;
    }

    /**
     * Inverse lookup, e.g. "Normalize" gives "N"; an unknown name gives null.
     */
    protected String privCodeForName(String priv_name) {
    	for (Pair<String,String> name_code_pair : this.privNameCodePairs)
    		if (name_code_pair.fst().equals(priv_name))
    			return name_code_pair.snd();
    	return null;
    }

    /**
     * Fresh list of names in table order, used as the dialog's privilege columns.
     */
    protected List<String> getPrivNames() {
    	List<String> names = new ArrayList<String>();
    	for (Pair<String,String> name_code_pair : this.privNameCodePairs) {
    		names.add(name_code_pair.fst());
    	}
	return names;
    }

    /**
     * Null lists are skipped, so users known only from other experiments are never counted.
     */
    protected Set<String> getReadCapableUsers(Map<String,List<String>> user_privs) {
    	Set<String> read_capable_users = new HashSet<String>();
    	for (String user : user_privs.keySet()) {
    		List<String> privs = user_privs.get(user);
    		if (privs != null)
    			if (privs.contains(READ_PRIVNAME))
    				read_capable_users.add(user);
    	}
    	return read_capable_users;
    }

    /**
     * Uses its own new connection with auto-commit off, so every insert commits together or is
     * rolled back in finally.
     */
    protected void grantReadAccessToReferencedStudies(long exp_id, Set<String> users) throws SQLException {
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	boolean committed = false;
    	try {
    		conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
    		conn.setAutoCommit(false);

    		// get the list of referenced studyids
    		Set<Long> refd_studyids = new HashSet<Long>();
			// Studies are reached through both sample slots of each hybridization in the
			// experiment; UNION removes duplicates across the two, and null study ids are dropped
			// below via wasNull.
			String refd_studyids_qry
			= "SELECT DISTINCT sdtmstudyid FROM\n"
			+ "(\n"
			+ "    SELECT DISTINCT sdtmstudyid FROM Sample INNER JOIN Hybridization h ON (h.sampleid1 = sampleid) WHERE h.expid = ?\n"
			+ "    UNION\n"
			+ "    SELECT DISTINCT sdtmstudyid FROM Sample INNER JOIN Hybridization h ON (h.sampleid2 = sampleid) WHERE h.expid = ?\n"
			+ ")";
			stmt = conn.prepareStatement(refd_studyids_qry);
			stmt.setLong(1, exp_id);
			stmt.setLong(2, exp_id);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				long studyid = rs.getLong(1);
				if (!rs.wasNull()) {
					refd_studyids.add(studyid);
				}
			}
			rs.close();

    		// grant READ access to each referenced studyid for each user
    		PreparedStatement ins_pstmt = conn.prepareStatement("INSERT INTO StudyAccess (username, studyid, accesslevel) VALUES(?,?,?)");
    		// One insert per user and study pair, e.g. 2 users and 3 studies give 6 inserts; an
    		// empty user set or no studies inserts nothing but still commits.
    		for (String user : users) {
    			for (long studyid : refd_studyids) {
    				ins_pstmt.setString(1, user);
    				ins_pstmt.setLong(2, studyid);
    				// The level is stored as the enum's ordinal, so it depends on the declaration
    				// order of StudyAccess.AccessLevel.
    				ins_pstmt.setInt(3, StudyAccess.AccessLevel.READ_ONLY.ordinal());
    				try {
    					ins_pstmt.executeUpdate();
    				}
    				catch (SQLException se) {
    					// A failure whose message mentions "constraint" is taken as an existing
    					// row and skipped; any other failure, or one without a message, propagates
    					// and triggers rollback.
    					if (se.getMessage() == null || se.getMessage().toLowerCase().indexOf("constraint") == -1) // allow for the possibility that the record was already there
    						throw se;
    				}
    			}
    		}

    		conn.commit();
    		committed = true;
    	}
    	finally {
    		// Rollback runs when anything threw before commit; the exception reaches the caller
    		// after the connection closes.
    		if (conn != null) {
    			if (!committed) {
    				System.err.println("Rolling back changes...");
    				conn.rollback();
    				System.err.println("Done rolling back changes");
    			}
    			if (stmt != null)
    				stmt.close();
    			conn.close();
    		}
    	}
    }

    /**
     * Reads the whole Permission table through the shared connection. A row for exp_id always
     * stores its parsed names, replacing an earlier null; a row for another experiment adds the
     * user with null only if absent, so row order cannot erase a real entry.
     */
    protected Map<String,List<String>> getAllUserPrivNamesVersusExp(long exp_id) throws SQLException {
    	Map<String,List<String>> user_privs = new HashMap<String,List<String>>();

    	PreparedStatement stmt = null;
    	try {
    		String sql = "SELECT user_name, rights, expid FROM Permission";
    		stmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(sql);
    		ResultSet rs = stmt.executeQuery();
    		while (rs.next()) {
    			// Upper-casing lets actionPerformed match these keys against getUserNameUpper.
    			String some_user_upper = rs.getString(1).toUpperCase();
    			String privcodes_str = rs.getString(2);
    			long exp_id_res = rs.getLong(3);
    			if (exp_id_res == exp_id)
    				user_privs.put(some_user_upper, privNamesListFromPermissionRecordPrivCodesString(privcodes_str));
    			else if (!user_privs.containsKey(some_user_upper))
    				user_privs.put(some_user_upper, null);
    		}
    	} finally {
    		if (stmt != null)
    			stmt.close();
    	}

		return user_privs;
    }

    /**
     * Matches each code anywhere in the upper-cased string, emits names in table order, then
     * appends Read if missing: "nr" gives [Read, Normalize], "W" gives [Write, Read], and null
     * gives [Read].
     */
    protected List<String> privNamesListFromPermissionRecordPrivCodesString(String privcodes_str) {
    	List<String> priv_names = new ArrayList<String>();

    	if (privcodes_str != null) {
    		privcodes_str = privcodes_str.toUpperCase();
    		for (Pair<String,String> privname_privcode : this.privNameCodePairs) {
    			final String privname = privname_privcode.fst();
    			final String privcode = privname_privcode.snd();
    			if (privcodes_str.contains(privcode))
    				priv_names.add(privname);
    		}
    	}

    	if (!priv_names.contains(READ_PRIVNAME))
    		priv_names.add(READ_PRIVNAME);

    	return priv_names;
    }

    /**
     * Deletes all rows for the experiment, then inserts one row per user with a non-empty list,
     * all in one transaction on a new connection; a failure rolls back and the old rows survive.
     * Codes follow list order, so [Read, Normalize] is stored as "RN".
     */
    protected void setUserPrivsOnExp(Map<String, List<String>> user_privs, long exp_id) throws SQLException {
		Connection conn = null;
		PreparedStatement del_stmt = null;
		PreparedStatement ins_pstmt = null;
		boolean committed = false;
		try {

			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);

			del_stmt = conn.prepareStatement("DELETE FROM Permission WHERE expid = ?");
			del_stmt.setLong(1, exp_id);
			del_stmt.executeUpdate();
			
			ins_pstmt = conn.prepareStatement("INSERT INTO Permission (user_name, expid, rights) VALUES(?,?,?)");
			for (String user: user_privs.keySet()) {
			
				List<String> priv_names = user_privs.get(user);
				if (priv_names != null)  if (priv_names.size() > 0) {
					StringBuilder privcodes_str = new StringBuilder();
					for (String priv_name : priv_names) {
						privcodes_str.append(privCodeForName(priv_name));
					}
			
					ins_pstmt.setString(1, user);
					ins_pstmt.setLong(2, exp_id);
					ins_pstmt.setString(3, privcodes_str.toString());
					int count = ins_pstmt.executeUpdate();
					// A count other than 1 is only logged; the transaction still commits.
					if (count != 1) {
						System.err.println("huh? Insert into Permission table yielded "+count+" count of changed rows.");
					}
				}
			}

			conn.commit();
			committed = true;
		}
		finally {
			if (del_stmt != null)
				del_stmt.close();
			if (ins_pstmt != null)
				ins_pstmt.close();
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
	
	/**
	 * Equal when both maps have the same users and, wherever both lists are non-null, the lists
	 * match in order: {A=[Read]} and {A=null} are equal, while [Read, Write] and [Write, Read] are
	 * not.
	 */
	protected boolean arePrivsSetsEqual(HashMap<String,List<String>> p1, HashMap<String,List<String>> p2) {
		if (!p1.keySet().equals(p2.keySet()))
			return false;
		
		// If both sets have same keyset, then the question is:
		// do all values have the same values?
		
		for (String k : p1.keySet()) {
			List<String> v1 = p1.get(k);
			List<String> v2 = p2.get(k);
			if (v1 != null && v2 != null)
				if (!v1.equals(v2))
					return false;
		}
		
		return true;
		
	}
	
}
