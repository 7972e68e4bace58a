package NCTR.app.arraytrack.vs2.SNP;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetId;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.database.Field;
import NCTR.database.SQLUtils;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * A collection of proprietary rules and methods concerning the internals of
 * experiments.
 */
public class SNP_Experiment {
    String ExpName;
    long ExpID;
	
    /**
     * The constant <code>READ_PRIVCODE='R'</code> corresponds to the R privilege
     * record in the DB.
     */
    public final static char READ_PRIVCODE ='R';

    /**
     * The constant <code>WRITE_PRIVCODE='W'</code> corresponds to the W privilege
     * record in the DB.
     */
    public final static char WRITE_PRIVCODE ='W';

    /**
     * The constant <code>MANAGEPERMISSIONS_PRIVCODE='P'</code> corresponds to 
	 * the "Can manage experiment permissions" privilege record in the DB.
     */
    public final static char MANAGEPERMISSIONS_PRIVCODE ='P';

    /**
     * The constant <code>NORMALIZE_PRIVCODE='N'</code> corresponds to the N privilege
     * record in the DB.
     */
    public final static char NORMALIZE_PRIVCODE ='N';

    /**
     * The constant <code>GENELIST_PRIVCODE='G'</code> corresponds to the G privilege
     * record in the DB.
     */
    public final static char GENELIST_PRIVCODE ='G';

    // values used with the copy (a.k.a. paste) action
    protected static List rawDataIdsForCopying;
    protected static List genelistForCopying;
	
    // app locator
    private ArrayTrackDesk atDesk;
	
    /**
     * Constructs a new <code>SNP_Experiment</code> object for use owned by parent.
     * 
     * @param parent the parent <code>ArrayTrackDesk</code> object.
     */
    public SNP_Experiment(ArrayTrackDesk parent) {
        atDesk = parent;
    }
	
    /**
     * Returns a query that nukes the records in <code>SNPEXP</code> table for a 
     * specified experiment.
     */
    public static String DeleteSNPExp(long exp_id) {	
		// Only builds the SQL text; the caller executes it.
		return "DELETE FROM snptrack.SNPEXP WHERE EXP_ID=" + exp_id;
	}

    /**
     * Returns a query that nukes the records in <code>SNPEXP_DATA</code> table for a 
     * specified experiment.
     */
    public static String DeleteSNPExpData(long exp_id) {
        return "DELETE FROM snptrack.SNPEXP_DATA WHERE EXP_ID=" + exp_id;
    }
	
    /**
     * Returns a pair of items containing experiment title and owner ID, if
     * found, for the given exp_id.
     */
    public static Pair<String,String> getExpTitleAndOwner(long exp_id)
		throws SQLException
    {
        // Returns null when no SNPEXP row has this exp_id.
        ResultSet rs = SQLHelper.getInstance().ExecuteQuery(
			"SELECT EXP_TITLE, OWNER_ID From snptrack.SNPEXP WHERE EXP_ID = " + exp_id);
        if (rs.next()) {
            return Pair.make(rs.getString(1),rs.getString(2));
        } else {
            return null;
        }		
    }
	
    // ---------------------------------------------------------------
    // ----- methods concerned with access privileges and rights -----
    // ---------------------------------------------------------------

    /**
     * Returns a query that will produce the list of expids on which the
     * specified user has any of the specified privileges.
     */
    public String getQueryForExpIdsEnablingSomePrivInList(String user, List<Character> alt_priv_codes) {
		
        // The name is upper-cased to match UPPER(per.user_id). Rows for user '*ALL*' grant their
        // rights to everyone.
        String user_upper = user.toUpperCase();	
		
        StringBuilder rights_buf = new StringBuilder();
        for (char priv_code : alt_priv_codes) {
            if (rights_buf.length() > 0) {
                rights_buf.append(" OR ");
            }				
            // LIKE '%X%' matches when the code appears anywhere in the rights string; e.g. rights
            // "RWN" satisfies R, W and N. The codes are ORed, so alt_priv_codes must hold at least
            // one code, or the rights clause is left as an empty "()".
            rights_buf.append("per.rights LIKE '%" + SQLUtils.escapeQuotes(String.valueOf(priv_code)) + "%'");		
        }
		
        // The UNION's second branch returns experiments owned by the user or by ANONYMOUS whatever
        // codes were asked for. Ownership implies every privilege.
        return "SELECT per.exp_id " +
		" FROM snptrack.SNPTRACK_PERMISSION per"+
		" WHERE (UPPER(per.user_id) = '" + SQLUtils.escapeQuotes(user_upper)  + "' OR per.user_id = '*ALL*') " +
            "AND (" + rights_buf.toString() + ")" +
		"\nUNION\n" +
		"SELECT ex.exp_id FROM snptrack.SNPEXP ex " +
            "WHERE UPPER(ex.owner_id) IN ('" + SQLUtils.escapeQuotes(user_upper) + "','ANONYMOUS')";
    } 
	
    /**
     * Returns a query that will produce the list of expids having the
     * specified access privileges for the specified user.
     *
     * @param user       generally the value of
     *                   <code>ArrayTrackDesk().getUserNameUpper()</code>.
     */
    public String getQueryForExpIdsEnablingPriv(String user, char priv_code) {
        return getQueryForExpIdsEnablingSomePrivInList(user, Arrays.asList(new Character[] {priv_code}));
    } 
	
    /**
     * Evaluates whether a user has one of the access privileges indicated.
     */
    public boolean checkUserHasSomePrivInList(long exp_id, List<Character> alt_priv_codes) {
        // A read-only user passes only when R is among the codes; otherwise the result is false
        // without a query. A SQLException also yields false.
        if (alt_priv_codes.contains(READ_PRIVCODE) || ! atDesk.isReadOnlyUser()) {
            Statement stmt = null;
            try {
                stmt = atDesk.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(
					getQueryForExpIdsEnablingSomePrivInList(atDesk.getUserNameUpper(),alt_priv_codes));
                // Every permitted expid is fetched and scanned here, rather than filtered in SQL.
                while (rs.next()) {
                    if (rs.getLong(1) == exp_id) {
                        return true;
                    }
                }
            } catch (SQLException se) {
                System.err.println(se);
            } finally {
                try {
                    if (stmt != null) { stmt.close(); }
                } catch (Exception e) {
                    System.err.println(e);
                }				
            }
        }
        return false;
    }
	
    /**
     * Evaluates whether a user has a particular access privileges.
     */
    public boolean checkUserHasPrivilege(long exp_id, char priv_code) {
        return checkUserHasSomePrivInList(exp_id, Arrays.asList(new Character[] {priv_code}));
    }
	
    /**
     * Evaluates whether a user has one of the specified privileges on
     * each of the specified experiments.
     *
     * @param exp_ids  the <code>Long exp_ids</code>s to be checked.
     * @param priv_codes the <code>List Characters</code>s to be checked.
     */
    public boolean checkUserHasSomePrivilegeInListOnEachExp(Collection<Long> exp_ids, List<Character> priv_codes) {
        // Same read-only gate as checkUserHasSomePrivInList.
        if (priv_codes.contains(READ_PRIVCODE) || ! atDesk.isReadOnlyUser()) {
            // A copy is used, so the caller's collection is not modified. Duplicate ids collapse.
            // An empty collection yields true if the query succeeds.
            Set<Long> noaccess_expids = new HashSet<Long>(exp_ids);
            Statement stmt = null;
            try {
                stmt = atDesk.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(
					getQueryForExpIdsEnablingSomePrivInList(atDesk.getUserNameUpper(),priv_codes));
                while (rs.next()) {
                    noaccess_expids.remove(rs.getLong(1));
                }
                if (noaccess_expids.size() > 0) {
                    return false;
                } else {
                    return true;
                }
            } catch (SQLException se) {
                System.err.println(se);
            } finally {
                try {
                    if (stmt != null) { stmt.close(); }
                } catch (Exception e) {
                    System.err.println(e);
                }				
            }
        }
        // Reached when the read-only gate fails or a SQLException occurred.
        return false;
    }	
	
    /**
     * Returns a query that will produce the list of readable expids given a
     * default user, i.e. ArrayTrackDesk.getSharedInstance().getUserNameUpper().
     */
    public String getReadableExpIdsQuery() {
        return getReadableExpIdsQuery(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
    }

    /**
     * Returns a query that will produce the list of readable expids given a
     * one-time user ID that might not be the default user.
     */
    public String getReadableExpIdsQuery(String user) {
        // Upper-casing again is harmless because upper-casing an already upper-cased name leaves
        // it unchanged.
        String user_upper = user.toUpperCase();
        return getQueryForExpIdsEnablingPriv(user_upper, READ_PRIVCODE);
    }

    /**
     * Returns a query that will produce the list of writable (a.k.a.
     * updatable) expids given a default user, i.e.
     * ArrayTrackDesk.getSharedInstance().getUserNameUpper().
     */
    public String getWritableExpIdsQuery() {
        return getWritableExpIdsQuery(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
    }

    /**
     * Returns a query that will produce the list of writable (a.k.a.
     * updatable) expids given a one-time user ID that might not be the
     * default user.
     */
    public String getWritableExpIdsQuery(String user) {	
        String user_upper = user.toUpperCase();	
        return getQueryForExpIdsEnablingPriv(user_upper, WRITE_PRIVCODE);
    }

    /**
     * Returns an map of exp_names to exp_ids having any of the privileges
     * specified by the alt_priv_codes list for the specified user.  Recommended
     * when a small but arbitrary number of different rights need to be
     * retrieved, and uses one DB round trip.
     *
     * @param user       generally the value of
     *                   <code>ArrayTrackDesk().getUserNameUpper()</code>.
     * @param alt_priv_codes  the privilege codes, any of which qualifies.
     */
    public Map<String,Long> getExpIdsByNameEnablingSomePrivInList(String user, List<Character> alt_priv_codes)
		throws SQLException
    {
        String user_upper = user.toUpperCase();
        Map<String,Long> exp_ids_by_name = new HashMap<String,Long>();

        Statement stmt = atDesk.getConnection().createStatement();
        ResultSet rs = stmt.executeQuery(
			"SELECT exptitle, expid FROM Exp WHERE expid IN (" +
			getQueryForExpIdsEnablingSomePrivInList(user_upper, alt_priv_codes) +
			")");
        while (rs.next()) {
            // Experiments sharing a title collide. The later row's id overwrites the earlier one.
            exp_ids_by_name.put(rs.getString(1),rs.getLong(2));
        }
        return exp_ids_by_name;
    }
	
    public Map<String,Long> loadUpdateableExpIdsByName()
		throws SQLException
    {
        Map<String,Long> updateable_exp_ids_by_name = new HashMap<String,Long>();

        Statement stmt = atDesk.getConnection().createStatement();
        ResultSet rs = stmt.executeQuery(
			"SELECT exp_title, exp_id FROM snptrack.SNPEXP WHERE exp_id IN (" +
			getWritableExpIdsQuery() + ")");
        while (rs.next()) {
            updateable_exp_ids_by_name.put(rs.getString(1),rs.getLong(2));
        }
        return updateable_exp_ids_by_name;
    }
	
    public Map<String,Long> getExpIdsByNameEnablingGenelistCreation() throws SQLException {
        // Either the G or the W privilege qualifies.
        return getExpIdsByNameEnablingSomePrivInList(atDesk.getUserNameUpper(),
													 Arrays.asList(new Character[] {GENELIST_PRIVCODE, WRITE_PRIVCODE}));
    }
	
    /**
     * Returns true if the current user has write privileges on at least one
     * experiment that the specified dataset is related to.
     */
    public boolean canUserUpdateDataSet(DbDataSetId dset_id) {
        // Read-only users can never update, so no query is run for them.
        if (! atDesk.isReadOnlyUser()) {
            Statement stmt = null;
            try {
                stmt = atDesk.getConnection().createStatement();
                // data set type 0 is a raw data set, anything else a normalized one
                String qry = ( (dset_id.dataSetType() == 0)
							   ? ("SELECT e.expid FROM (" + getWritableExpIdsQuery() + ") e " +
								  "INNER JOIN Hybridization h ON (h.expid = e.expid) " +
								  "INNER JOIN Image img ON (img.hybid = h.hybid) " +
								  "INNER JOIN ArrayRawData ard ON (ard.imageid = img.imageid) " +
								  "AND ard.arrayrawdataid = " + dset_id.dataId())
							   : ("SELECT e.expid FROM (" + getWritableExpIdsQuery() + ") e " +
								  "INNER JOIN Hybridization h ON (h.expid = e.expid) " +
								  "INNER JOIN Image img ON (img.hybid = h.hybid) " +
								  "INNER JOIN ArrayRawData ard ON (ard.imageid = img.imageid) " +
								  "INNER JOIN Normalization n ON (ard.arrayrawdataid = n.arrayrawdataid) " +
								  "AND n.normid = " + dset_id.dataId()) );
                ResultSet rs = stmt.executeQuery(qry);
                // True when at least one writable experiment reaches the dataset.
                return rs.next();
            } catch (SQLException se) {
                System.err.println(se);
            } finally {
                try {
                    if (stmt != null) { stmt.close(); }
                } catch (Exception e) {
                    System.err.println(e);
                }				
            }			
        }
        return false;
    }
	
    /**
     * Nukes the specified experiment from the database.
     */	
    public void deleteExpOrComplain(long exp_id) {
        Connection conn = null;
        try {
            conn = atDesk.getNewConnection();
            Statement stmt = conn.createStatement();
            // Failures are reported in a dialog rather than thrown.
            stmt.executeUpdate("DELETE FROM Exp WHERE expid = " + exp_id);
        } catch (Exception e) {
            Utils.postDialog("Could not delete the experiment " + exp_id + ":\n" +
							 e.getMessage() + "\nNo changes took effect.",
							 "Records Not Deleted", JOptionPane.ERROR_MESSAGE);
        } finally {
            try {
                if (conn != null) { conn.close(); }
            } catch (SQLException se) {
                System.err.println(se);
            }
        }
    }
	
    /**
     * Nukes the specified hyb and its images, raw and normalized data from the DB.
     */
    public void deleteHybOrComplain(long hyb_id) {
        Connection conn = null;
        try {
            conn = atDesk.getNewConnection();
            conn.setAutoCommit(false);
            Statement stmt = conn.createStatement();
            // Deletes run child tables first: Intensity, Normalization, RawIntensity,
            // ArrayRawData, Image, Hybridization. Each subquery walks the join chain through
            // tables that are deleted later, so moving a parent delete earlier would make the
            // child subqueries match nothing. Auto-commit is off, so all six deletes commit
            // together or roll back together.
            stmt.executeUpdate("DELETE FROM Intensity i WHERE i.normid IN (SELECT n.normid FROM Normalization n, ArrayRawData ard, Image img WHERE n.arrayrawdataid = ard.arrayrawdataid AND ard.imageid = img.imageid AND img.hybid = " +
							   hyb_id + ")");
            stmt.executeUpdate("DELETE FROM Normalization n WHERE n.arrayrawdataid IN (SELECT ard.arrayrawdataid FROM ArrayRawData ard, Image img WHERE ard.imageid = img.imageid AND img.hybid = " +
							   hyb_id + ")");
            stmt.executeUpdate("DELETE FROM RawIntensity ri WHERE ri.arrayrawdataid IN (SELECT ard.arrayrawdataid FROM ArrayRawData ard, Image img WHERE ard.imageid = img.imageid AND img.hybid = " +
							   hyb_id + ")");
            stmt.executeUpdate("DELETE FROM ArrayRawData ard WHERE ard.imageid IN (SELECT img.imageid FROM Image img WHERE img.hybid = " +
							   hyb_id + ")");
            stmt.executeUpdate("DELETE FROM Image WHERE hybid = " + hyb_id);
            stmt.executeUpdate("DELETE FROM Hybridization WHERE hybid = " + hyb_id);
            conn.commit();
        } catch (Exception e) {
            try {
                System.err.println(e);
                System.err.print("rolling back...");
                conn.rollback();
                System.err.println("done");
                Utils.postDialog("Could not delete hybridization " + hyb_id + ":\n" +
								 e.getMessage() + "\nNo changes took effect.",
								 "Records Not Deleted", JOptionPane.ERROR_MESSAGE);
            } catch (SQLException se) {
                se.printStackTrace();
                Utils.postDialog("Unexpected Database Access Error:\n" + se.getMessage() +
								 "\nCould not rollback transactions.",
								 "Error While Executing Query", JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            try {
                if (conn != null) { conn.close(); }
            } catch (SQLException se) {
                System.err.println("Trying to cleanup statements: " + se);
                se.printStackTrace();
            }
        }
    }
	
    /**
     * Nukes the specified raw data set, its raw intensities and its
     * normalized data sets from the DB.
     */
    public void deleteRawDataSetOrComplain(long ard_id) {
        Connection conn = null;
        try {
            conn = atDesk.getNewConnection();
            conn.setAutoCommit(false);
            Statement stmt = conn.createStatement();
            // A second Statement is needed because executing another statement on stmt would close
            // norm_rs while it is still being iterated.
            Statement norm_stmt = conn.createStatement();
            ResultSet norm_rs = norm_stmt.executeQuery(
				"SELECT normid from Normalization where arrayrawdataid = " + ard_id);
            // Each normalization's Intensity rows are removed first, before the Normalization rows
            // that they reference.
            while (norm_rs.next()) {
                long norm_id = norm_rs.getLong(1);
                stmt.executeUpdate("DELETE FROM Intensity WHERE normid = " + norm_id);
            }
            stmt.executeUpdate("DELETE FROM Normalization WHERE arrayrawdataid = " + ard_id);
            stmt.executeUpdate("DELETE FROM RawIntensity WHERE arrayrawdataid = " + ard_id);
            stmt.executeUpdate("DELETE FROM ArrayRawData WHERE arrayrawdataid = " + ard_id);
            conn.commit();
        } catch (Exception e) {
            try {
                System.err.println(e);
                System.err.print("rolling back...");
                conn.rollback();
                System.err.println("done");
                Utils.postDialog("Could not delete raw data set " + ard_id + ":\n" +
								 e.getMessage() + "\nNo changes took effect.",
								 "Records Not Deleted", JOptionPane.ERROR_MESSAGE);
            } catch (SQLException se) {
                se.printStackTrace();
                Utils.postDialog("Unexpected Database Access Error:\n" + se.getMessage() +
								 "\nCould not rollback transactions.",
								 "Error While Executing Query", JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException se) {
                    System.err.println(se);
                }
            }
        }
    }
	
    /**
     * Nukes the specified normalized data set and its intensities from the DB.
     */
    public void deleteNormDataSetOrComplain(long norm_id) {
        Connection conn = null;
        try {
            conn = atDesk.getNewConnection();
            conn.setAutoCommit(false);
            Statement stmt = conn.createStatement();
            // Intensity rows go before their Normalization row. Both deletes commit together.
            stmt.executeUpdate("DELETE FROM Intensity WHERE normid = " + norm_id);
            stmt.executeUpdate("DELETE FROM Normalization WHERE normid = " + norm_id);
            stmt.close();
            conn.commit();
        } catch (Exception e) {
            try {
                System.err.println(e);
                System.err.print("rolling back...");
                conn.rollback();
                System.err.println("done");
                Utils.postDialog("Could not delete norm data set " + norm_id + ":\n" +
								 e.getMessage() + "\nNo changes took effect.",
								 "Records Not Deleted", JOptionPane.ERROR_MESSAGE);
            } catch (SQLException se) {
                se.printStackTrace();
                Utils.postDialog("Unexpected Database Access Error:\n" + se.getMessage() +
								 "\nCould not rollback transactions.",
								 "Error While Executing Query", JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException se) {
                    System.err.println(se);
                }
            }
        }
    }
	
    // ---------------------------------------------------------------
    // ---- methods concerned with copying and pasting datasets ------
    // ---------------------------------------------------------------
	
    /**
     * Makes a set of copies of a set of Raw DataSets, to appear in the same
     * setting (i.e. exp/img/hyb/sample) with a modified description.
     * Runs asynchronously, posting result to a modal dialog.
     */	
    public void copyRawDataSetsAsync(final Collection ard_ids) {
        // Used only to pluralize the prompt text.
        String maybe_s = (ard_ids.size() > 1) ? "s" : "";
        final String prefix = JOptionPane.showInputDialog(
			"You can enter something to prepend to the existing description" + maybe_s +
			" for the copied dataset" + maybe_s, "copy");
        // A null prefix means the user dismissed the dialog, and nothing is copied.
        if (prefix != null) {
            (new Thread() {
                    public void run() {
                        int successes = 0;
                        try {
                            Iterator ardid_it = ard_ids.iterator();
                            while (ardid_it.hasNext()) {
                                long ard_id = (Long)ardid_it.next();
                                // A blank prefix becomes null, which keeps the old description.
                                // Otherwise the trimmed prefix is prepended to the old
                                // description. Each copy commits on its own connection, so an
                                // error stops the loop but earlier copies remain. The error dialog
                                // reports how many were copied.
                                copyRawDataSet(ard_id,
											   (prefix.trim().length() == 0) ? null : prefix.trim(),
											   true, -1, null);
                                successes++;
                            }
                            Utils.postDialog("Success: " + successes + " datasets copied.",
											 "Success", JOptionPane.INFORMATION_MESSAGE);
                            atDesk.postUpdateDatabaseContentsTree();
                        } catch (SQLException se) {
                            Utils.postDialog("There was an error while trying to copy the dataset(s):\n" +
											 se.getMessage() + "\n" + successes +
											 " datasets were copied before the error.",
											 "Error Copying Datasets", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }).start();
        }
    }

    /**
     * Inserts a new raw data row, with its raw intensities, having the same
     * owner and settings as the specified arrayrawdataid.
     *
     * @param ard_id the data set to mimic.
     * @param new_descr the value to prepend to the new description, or
     *        null to re-use the old description.
     * @param append_old_descr iff true, the existing description will be
     *        added to the tail of the prepended description.
     * @param tgt_img_id a image ID to use in the new record, rather than
     *        the one in the specified record, or -1 to keep it.
     * @param conn the connection to work in, or null to use (and commit) a
     *        new one.
     * @return the primary key (arrayrawdataid).
     */
	public long copyRawDataSet(long ard_id, final String new_descr,
			boolean append_old_descr, long tgt_img_id, Connection conn) throws SQLException {

		// With a caller's connection, this method never commits, rolls back or closes it. The
		// caller owns the transaction.
		boolean own_conn = (conn == null);

		try {
			if (own_conn) {
				conn = atDesk.getNewConnection();
				conn.setAutoCommit(false);
			}

			// The new key is drawn from the sequence before any insert. In Oracle a sequence value
			// is not returned on rollback, so a failed copy leaves a gap in the ids.
			ResultSet newid_rs = conn.createStatement().executeQuery(
					"SELECT S_ARRAYRAWDATA.nextval FROM DUAL");
			newid_rs.next();
			long new_ard_id = newid_rs.getLong(1);
			newid_rs.close();
			
			StringBuilder rest_to_fields_buf = new StringBuilder();
			StringBuilder rest_from_fields_buf = new StringBuilder();
			
			Field[] ard_fields = atDesk.getSchema().getFieldsForTable(
					atDesk.getSchemaName() + ".ARRAYRAWDATA");
			// ARRAYRAWDATAID, DESCRIPTION and IMAGEID are set explicitly in the INSERT, so they
			// are skipped here. Every other column is copied from the old row in matching order.
			for (int i = 0; i < ard_fields.length; i++) {
				Field f = ard_fields[i];
				if (f.fieldName().equals("ARRAYRAWDATAID")
						|| f.fieldName().equals("DESCRIPTION")
						|| f.fieldName().equals("IMAGEID")) {
					continue;
				}
				rest_to_fields_buf.append(',');
				rest_to_fields_buf.append(f.fieldName());
				rest_from_fields_buf.append(", old.");
				rest_from_fields_buf.append(f.fieldName());
			}
			// Examples: with new_descr "copy" and append_old_descr true, the value is 'copy'||'
			// '||old.description, e.g. "copy Liver rep1". With append_old_descr false, it is just
			// 'copy'. With new_descr null, the old description is kept unchanged.
			String new_descr_sqlval = (new_descr != null) ? ("'"
					+ Utils.escapeQuotes(new_descr) + "'" + (append_old_descr ? "||' '||old.description"
					: "")) : ("old.description");
			// -1 is the sentinel for keeping the source image, so image id -1 can never be chosen
			// as a target.
			String imgid_sqlval = (tgt_img_id != -1) ? String
					.valueOf(tgt_img_id) : "old.imageid";
			String ard_ins_str = "INSERT INTO ArrayRawData (arrayrawdataid, description, imageid"
					+ rest_to_fields_buf.toString()
					+ ")\n"
					+ "SELECT "
					+ new_ard_id
					+ ","
					+ new_descr_sqlval
					+ ","
					+ imgid_sqlval
					+ rest_from_fields_buf.toString()
					+ "\n"
					+ "FROM ArrayRawData old\n"
					+ "WHERE old.arrayrawdataid = " + ard_id;

			// The buffers are emptied so they can be reused for the RawIntensity column lists.
			rest_to_fields_buf.setLength(0);
			rest_from_fields_buf.setLength(0);
			Field[] ri_fields = atDesk.getSchema().getFieldsForTable(
					atDesk.getSchemaName() + ".RAWINTENSITY");
			for (int i = 0; i < ri_fields.length; i++) {
				Field f = ri_fields[i];
				if (f.fieldName().equals("ARRAYRAWDATAID")) {
					continue;
				}
				rest_to_fields_buf.append(',');
				rest_to_fields_buf.append(f.fieldName());
				rest_from_fields_buf.append(", old.");
				rest_from_fields_buf.append(f.fieldName());
			}
			String ri_ins_str = "INSERT INTO RawIntensity (arrayrawdataid"
					+ rest_to_fields_buf.toString() + ")\n" + "SELECT "
					+ new_ard_id + rest_from_fields_buf.toString() + "\n"
					+ "FROM RawIntensity old\n"
					+ "WHERE old.arrayrawdataid = " + ard_id;

			Statement stmt = conn.createStatement();
			// The ArrayRawData row must be inserted before the RawIntensity rows that carry
			// new_ard_id.
			stmt.executeUpdate(ard_ins_str);
			
			stmt.executeUpdate(ri_ins_str);

			if (own_conn) {
				conn.commit();
			}

			return new_ard_id;
		} catch (SQLException se) {
			se.printStackTrace();
			try {
				// Only a connection opened here is rolled back. A caller's connection is left for
				// the caller to roll back.
				if (own_conn && conn != null) {
					conn.rollback();
				}
			} catch (SQLException se2) {
				System.err
						.println("Error while trying to rollback() copy of ard-set: "
								+ se2.getMessage());
			} finally {
			}
			// Rethrown so callers see the failure after local cleanup.
			throw se;
		} finally {
			try {
				if (own_conn && conn != null) {
					conn.close();
				}
			} catch (SQLException se2) {
				System.err.println("Error while trying to close connection: " + se2.getMessage());
			}
		}
	}

    /**
     * Copies the specified datasets and associated
     * hyb/img/sample/experiment information to the specified target
     * experiment, in a new thread, postModal result.
     */
    public void copyRawDataSetsWithHybsToExpAsync(final List ard_ids,
												  final long tgt_exp_id) {
	
        // The dialog is created and shown on the calling thread, while the copy runs on a new
        // thread.
        final ProgressDialog prog_dlg = new ProgressDialog(atDesk, "Copying data sets", false);
        prog_dlg.setLocationRelativeTo(atDesk.getDesktopPane());
        prog_dlg.setVisible(true);

        (new Thread() {
                public void run() {
                    try {
                        copyRawDataSetsWithHybsToExp(ard_ids, tgt_exp_id, prog_dlg);
                        Utils.postDialog("Success: " + ard_ids.size() + " datasets copied.",
										 "Success", JOptionPane.INFORMATION_MESSAGE);
                        atDesk.postUpdateDatabaseContentsTree();
                    } catch (SQLException se) {
						String msg;
						// A violation of the constraint whose name contains "sample_u01" is
						// reported as a duplicate sample name in the target experiment. The name
						// is matched case-insensitively within the driver's message text.
						if (se.getMessage().toLowerCase().indexOf("sample_u01") != -1) {
							msg = "One of the samples to be copied has the same name as an existing sample\n" +
								"in this experiment, which is not allowed.  No changes took effect.";
						} else {
							msg = "There was an error while trying to copy the dataset(s):\n" +
								se.getMessage() + "\n" +
								"No changes took effect.";
						}
						
						Utils.postDialog(msg, "Error Copying Datasets", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }).start();		
	
    }

    /**
     * Copies the specified datasets and associated
     * hyb/img/sample/experiment information to the specified target
     * experiment.
     */
    public void copyRawDataSetsWithHybsToExp(List ard_ids,
											 long tgt_exp_id,
											 ProgressDialog prog_dlg)
		throws SQLException
    {
        Connection conn = null;

        try {
            int dsets_inserted = 0;
			
            // A cancel that arrives before any work returns before a connection is opened, so
            // there is nothing to roll back.
            if (prog_dlg != null && prog_dlg.isCanceled()) {
                return;
            }

            conn = atDesk.getNewConnection();
            conn.setAutoCommit(false);
            Statement seq_stmt = conn.createStatement();
            Statement ins_stmt = conn.createStatement();

            long cur_src_hyb_id = -1;
            long cur_src_img_id = -1;
            long cur_tgt_hyb_id = -1;
            long cur_tgt_img_id = -1;

            // Maps each source sample id to its copy in the target experiment, so a sample shared
            // by several hybs in this call is copied only once. The map lives only for one call.
            Map<Number,Number> new_sampleids_by_orig_sampleid = new HashMap<Number,Number>();
			
            // get the joined record info
            ResultSet hyb_img_ard_rs = conn.createStatement().executeQuery(
				"SELECT img.hybid, img.imageid, ard.arrayrawdataid," +
					"h.sampleid1, h.sampleid2\n" +
					"FROM Hybridization h, Image img, ArrayRawData ard\n" +
					"WHERE img.hybid = h.hybid AND img.imageid = ard.imageid AND (" +
					SQLUtils.sqlInList("ard.arrayrawdataid", ard_ids) + ")\n" +
					"ORDER BY 1,2,3");
	
            while (hyb_img_ard_rs.next()) {
                // Rows arrive ordered by hybid, then imageid, then arrayrawdataid. A change in
                // hybid therefore starts a new target hybridization, and a change in imageid
                // starts a new target image under the current one. Every later row with the same
                // ids reuses those targets. If the ORDER BY is changed, a hyb or image could be
                // copied more than once.
                if (hyb_img_ard_rs.getLong(1) != cur_src_hyb_id) {
					
                    // if this hyb's samples haven't been copied, copy them, and store their corresponding new ids
                    Number orig_sample1_id = (Number)hyb_img_ard_rs.getBigDecimal(4);
                    Number new_sample1_id = (orig_sample1_id != null)
						? (Number)new_sampleids_by_orig_sampleid.get(orig_sample1_id)
						: null;
                    if (orig_sample1_id != null && new_sample1_id == null) {
                        new_sample1_id = copySampleToExp(orig_sample1_id.longValue(), tgt_exp_id, conn);
                        new_sampleids_by_orig_sampleid.put(orig_sample1_id,new_sample1_id);
                    }

                    Number orig_sample2_id = (Number)hyb_img_ard_rs.getBigDecimal(5);
                    Number new_sample2_id = (orig_sample2_id != null)
						? (Number)new_sampleids_by_orig_sampleid.get(orig_sample2_id) : null;
                    if (orig_sample2_id != null && new_sample2_id == null) {
                        new_sample2_id = copySampleToExp(orig_sample2_id.longValue(), tgt_exp_id, conn);
                        new_sampleids_by_orig_sampleid.put(orig_sample2_id,new_sample2_id);
                    }

                    // insert a newly keyed hyb with a new notes3 marking it as a copy
                    cur_src_hyb_id = hyb_img_ard_rs.getLong(1);

                    ResultSet newid_rs = seq_stmt.executeQuery("SELECT S_HYBRIDIZATION.nextval FROM DUAL");
                    newid_rs.next();
                    cur_tgt_hyb_id = newid_rs.getLong(1);
                    newid_rs.close();
					
                    StringBuilder rest_to_fields_buf = new StringBuilder();
                    StringBuilder rest_from_fields_buf = new StringBuilder();
					
                    for (Field f : atDesk.getSchema().getFieldsForTable(
																		atDesk.getSchemaName() + ".HYBRIDIZATION")) {
						
                        // HYBID, EXPID, NOTES3 and every column starting with SAMPLEID (sampleid1,
                        // sampleid2) are given explicit values in the INSERT. All other columns
                        // are copied from the old row. Both buffers are filled in the same loop,
                        // so target and source column lists stay in the same order.
                        if (! f.fieldName().equals("HYBID")
							&& ! f.fieldName().equals("EXPID")
							&& ! f.fieldName().equals("NOTES3")
							&& ! f.fieldName().startsWith("SAMPLEID")) {
                            rest_to_fields_buf.append(',');
                            rest_to_fields_buf.append(f.fieldName());
                            rest_from_fields_buf.append(",old.");
                            rest_from_fields_buf.append(f.fieldName());
                        }
                    }

                    // Marks the hyb as a copy, e.g. "Copied by JSMITH - " followed by the current
                    // Date in its default toString form.
                    String notes3 = "Copied by " + ArrayTrackDesk.getSharedInstance().getUserNameUpper()
						+ " - " + new Date();

                    // A null new sample id is concatenated as the text "null", which the database
                    // reads as SQL NULL. The new hyb keeps the empty sample slot of the source.
                    String hyb_ins_str = "INSERT INTO Hybridization (hybid, expid, sampleid1, sampleid2, notes3" +
						rest_to_fields_buf.toString() +
						")\n" +
						"SELECT " + cur_tgt_hyb_id + "," +
						tgt_exp_id + "," +
						new_sample1_id + "," +
						new_sample2_id + "," +
						"'" + SQLUtils.escapeQuotes(notes3) + "'" +
						rest_from_fields_buf.toString() + "\n" +
						"FROM Hybridization old\n" +
						"WHERE old.hybid = " + cur_src_hyb_id;

                    // Cancellation is checked before each insert. Throwing UserCanceledException
                    // routes to the rollback branch, which discards everything copied so far
                    // without rethrowing.
                    if (prog_dlg != null) {
                        prog_dlg.post("Copying hybridization " + cur_src_hyb_id, dsets_inserted);
                    }
                    if (prog_dlg != null && prog_dlg.isCanceled()) {
                        throw new UserCanceledException();
                    }
                    ins_stmt.executeUpdate(hyb_ins_str);					
                }
				
                if (hyb_img_ard_rs.getLong(2) != cur_src_img_id) {
                    cur_src_img_id = hyb_img_ard_rs.getLong(2);

                    ResultSet newid_rs = seq_stmt.executeQuery("SELECT S_IMAGE.nextval FROM DUAL");
                    newid_rs.next();
                    cur_tgt_img_id = newid_rs.getLong(1);
                    newid_rs.close();
					
                    StringBuilder rest_to_fields_buf = new StringBuilder();
                    StringBuilder rest_from_fields_buf = new StringBuilder();
                    for (Field f : atDesk.getSchema().getFieldsForTable(
																		atDesk.getSchemaName() + ".IMAGE")) {
                        if (! f.fieldName().equals("IMAGEID")
							&& ! f.fieldName().equals("HYBID")) {							
                            rest_to_fields_buf.append(',');
                            rest_to_fields_buf.append(f.fieldName());
                            rest_from_fields_buf.append(",old.");							
                            rest_from_fields_buf.append(f.fieldName());
                        }
                    }

                    String img_ins_str = "INSERT INTO Image (imageid, hybid" +
						rest_to_fields_buf.toString() + ")\n" +
						"SELECT " + cur_tgt_img_id + "," +
						cur_tgt_hyb_id +
						rest_from_fields_buf.toString() + "\n" +
						"FROM Image old\n" +
						"WHERE old.imageid = " + cur_src_img_id;

                    if (prog_dlg != null) {
                        prog_dlg.post("Copying image " + cur_src_img_id, dsets_inserted);
                    }
                    if (prog_dlg != null && prog_dlg.isCanceled()) {
                        throw new UserCanceledException();
                    }

                    ins_stmt.executeUpdate(img_ins_str);
                }
				
                // finally copy the array raw data
                long src_ard_id = hyb_img_ard_rs.getLong(3);
	
                if (prog_dlg != null) {
                    prog_dlg.post("Copying dataset " + src_ard_id, dsets_inserted);
                }
                if (prog_dlg != null && prog_dlg.isCanceled()) {
                    throw new UserCanceledException();
                }
				
                // Passing conn means copyRawDataSet neither commits nor closes. Every hyb, image,
                // sample and dataset copy becomes part of the single commit below, so the whole
                // copy takes effect or none of it does.
                copyRawDataSet(src_ard_id, null, false, cur_tgt_img_id, conn);				
            }

            // Reached only after every row is copied. Any SQLException or cancel before this point
            // rolls back all inserts made on this connection.
            conn.commit();
        } catch (SQLException se) {
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException se2) {
                System.err.println("Error while trying to rollback() copy of ard-set: "
								   + se2.getMessage());
            } finally {
            }
            throw se;
        } catch (UserCanceledException uce) {
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                System.err.println("Error while trying to rollback() copy of ard-set: "
								   + se.getMessage());
            } finally {
            }
        } finally {
            if (prog_dlg != null) {
                prog_dlg.postClose();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException se2) {
                System.err.println("Error while trying to close connection: "
								   + se2.getMessage());
            }
        }
    }

    /**
     * Inserts a copy of the specified sample into the specified experiment.
     *
     * @return the new sample ID.
     */
    public long copySampleToExp(long sample_id, long tgt_exp_id, Connection conn)
		throws SQLException
    {
        Statement stmt = null;
		
        try {
            // prepare INSERT statement
            StringBuilder rest_to_fields_buf = new StringBuilder();
            StringBuilder rest_from_fields_buf = new StringBuilder();
            for (Field f : atDesk.getSchema().getFieldsForTable(
																atDesk.getSchemaName() + ".SAMPLE")) {
                // SAMPLEID and EXPID are supplied explicitly. All other columns come from the old
                // row.
                if (! f.fieldName().equals("SAMPLEID")
					&& ! f.fieldName().equals("EXPID")) {
                    rest_to_fields_buf.append(',');
                    rest_to_fields_buf.append(f.fieldName());
                    rest_from_fields_buf.append(",old.");
                    rest_from_fields_buf.append(f.fieldName());
                }
            }
			
            stmt = conn.createStatement();

            // get ID
            long new_sample_id = Utils.nextSeqVal("SAMPLEID_GENERATOR", conn);
			
            String ins_str = "INSERT INTO Sample (sampleid,expid" +
				rest_to_fields_buf.toString() + ")\n" +
				"SELECT " + new_sample_id + "," +
				tgt_exp_id +
				rest_from_fields_buf.toString() + "\n" +
				"FROM Sample old\n" +
				"WHERE old.sampleid = " + sample_id;
			
            stmt.executeUpdate(ins_str);
			
            return new_sample_id;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }
	
    /**
     * The list is copied so later changes to the caller's list do not alter the pending copy. Null
     * clears it. The field is static, so the copy buffer is shared by every SNP_Experiment.
     */
    public void setRawDataSetsToCopy(List ard_ids) {
        if (ard_ids == null) {
            rawDataIdsForCopying = null;
        } else {
            rawDataIdsForCopying = new ArrayList(ard_ids);
        }
    }
	
    public List getRawDataSetsToCopy() {
        return rawDataIdsForCopying;
    }
	
    /**
     * Same rules as setRawDataSetsToCopy: copied on set, cleared by null, shared across instances.
     */
    public void setSigGeneListToCopy(List genelist) {
        if (genelist == null) {
            genelistForCopying = null;
        } else {
            genelistForCopying = new ArrayList(genelist);
        }
    }

    public List getSigGeneListToCopy() {
        return genelistForCopying;
    }
}
