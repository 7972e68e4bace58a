/*
 * Handles experiment permissions, deletion and copying of microarray data in a relational database
 * reached through the owning ArrayTrackDesk. Every privilege check is built from one SQL text: it
 * selects experiment ids from the Permission rows for the user or for *ALL* whose rights string
 * contains a requested code. The check methods, the map loaders and the updatability test either
 * run that text or embed it in a larger query. Each delete method opens a fresh connection, and
 * the hybridization and data-set deletes remove child rows before parents in one transaction,
 * reporting any failure in a dialog. The copy methods duplicate rows with INSERT ... SELECT under
 * sequence-generated keys, either in their own transaction or inside one the caller passes in, and
 * two static lists hold ids and a gene list staged for a later copy.
 */
package NCTR.app.arraytrack.vs2.deskSubMgr;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetId;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.database.Field;
import NCTR.database.SQLUtils;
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
 * Instance state is only the desk reference; the staged copy lists are static and so shared by
 * every instance.
 */
public class ExpManager {

    /**
     * Codes are single characters searched for anywhere in Permission.rights with LIKE '%c%', so a
     * rights value of 'RW' grants both read and write.
     */
    public static final char READ_PRIVCODE = 'R';
    public static final char WRITE_PRIVCODE = 'W';
    public static final char MANAGEPERMISSIONS_PRIVCODE = 'P';
    public static final char NORMALIZE_PRIVCODE = 'N';
    public static final char GENELIST_PRIVCODE = 'G';

    /**
     * Static fields, so a selection staged through one ExpManager can be read back through any
     * other; they are null until a setter stores a list.
     */
    protected static List rawDataIdsForCopying;
    protected static List genelistForCopying;

    /**
     * Source of connections, the upper-cased user name, the schema metadata, the read-only flag
     * and the contents-tree refresh used throughout.
     */
    private ArrayTrackDesk atDesk;

    public ExpManager(ArrayTrackDesk parent) { atDesk = parent; }

    /**
    * Gets a SELECT statement which will select the experiment IDs
    * for which the given user (or *ALL*) has one of the listed privileges.
    */
    public String getQueryForExpIdsEnablingSomePrivInList(String user, List<Character> alt_priv_codes) {
        // User names are matched in upper case, and a row with user_name '*ALL*' grants its rights
        // to everyone.
        String user_upper = user.toUpperCase();

        StringBuilder rights_buf = new StringBuilder();
        Iterator priv_it = alt_priv_codes.iterator();
        while (priv_it.hasNext()) {
            char priv_code = ((Character)priv_it.next()).charValue();
            // The separator goes only between terms, so [G, W] becomes "per.rights LIKE '%G%' OR
            // per.rights LIKE '%W%'". An empty list leaves the final group as "AND ()", so at
            // least one code is expected.
            if (rights_buf.length() > 0)
                rights_buf.append(" OR ");
            rights_buf.append("per.rights LIKE '%")
                    .append(SQLUtils.escapeQuotes(String.valueOf(priv_code)))
                    .append("%'");
        }

        return "SELECT per.expid " +
            " FROM Permission per WHERE (per.user_name = '"+SQLUtils.escapeQuotes(user_upper)+"' OR per.user_name = '*ALL*') " +
            "AND ("+rights_buf.toString()+")";
    }

    /**
     * Has one '?' placeholder for the user name, to be bound by the caller; nothing here
     * upper-cases the bound value, unlike the string-built variants. There is no rights filter, so
     * any Permission row counts.
     */
    public String getUserParameterizedReadableExpIdsQuery() {
        return "SELECT per.expid " +
                " FROM Permission per WHERE (per.user_name = ? OR per.user_name = '*ALL*')";
    }

    /**
    * Gets a SELECT statement which will select the experiment IDs
    * for which the given user (or *ALL*) has the given privilege.
    */
    public String getQueryForExpIdsEnablingPriv(String user, char priv_code) {
        // Arrays.asList autoboxes the single char into a one-element List<Character>.
        return getQueryForExpIdsEnablingSomePrivInList(user, Arrays.asList(priv_code));
    }

    /**Checks to see if the user has one of the listed privileges for the experiment*/
    public boolean checkUserHasSomePrivInList(long exp_id, List<Character> alt_priv_codes) {
        // A read-only user is refused at once unless read is among the acceptable codes, so the
        // database is not queried in that case.
        if (!alt_priv_codes.contains(READ_PRIVCODE) && atDesk.isReadOnlyUser())
            return false;

        Statement stmt = null;
        // Any SQLException is printed and yields false, so a database failure denies the privilege
        // rather than granting it.
        try {
            stmt = atDesk.getConnection().createStatement();
            // The query returns every qualifying experiment for the user, and the loop scans it
            // for exp_id; closing the statement in finally also closes this result set.
            ResultSet rs = stmt.executeQuery(getQueryForExpIdsEnablingSomePrivInList(atDesk.getUserNameUpper(), alt_priv_codes));
            while (rs.next())
                if (rs.getLong(1) == exp_id) return true;
            return false;
        }
        catch (SQLException se) { System.err.println(se); return false; }
        finally { try { if (stmt!=null) stmt.close(); } catch (Exception e){System.err.println(e);} }
    }

    /**Checks to see if the user has the given privilege on the experiment*/
    public boolean checkUserHasPrivilege(long exp_id, char priv_code) {
        return checkUserHasSomePrivInList(exp_id, Arrays.asList(priv_code));
    }

    /**
     * Answers true only if every listed experiment grants at least one of the codes. It uses one
     * query for the whole collection rather than one query per experiment.
     */
    public boolean checkUserHasSomePrivilegeInListOnEachExp(Collection<Long> exp_ids, List<Character> priv_codes) {
        if (!priv_codes.contains(READ_PRIVCODE) && atDesk.isReadOnlyUser())
            return false;

        // Starts from all requested ids and strikes out each one the query returns. For {5, 7}
        // with query rows 5 and 9, 7 is left, so the result is false. An empty collection leaves
        // nothing to strike and gives true, and duplicate ids collapse in the set.
        Set<Long> noaccess_expids = new HashSet<Long>(exp_ids);

        Statement stmt = null;
        try {
            stmt = atDesk.getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(getQueryForExpIdsEnablingSomePrivInList(atDesk.getUserNameUpper(), priv_codes));
            while (rs.next())
                noaccess_expids.remove(rs.getLong(1));

            if (noaccess_expids.size() > 0)
                return false;
            else return true;
        }
        catch (SQLException se) { System.err.println(se); return false; }
        finally { try { if (stmt!=null) stmt.close(); } catch (Exception e){System.err.println(e);} }
    }

    public String getReadableExpIdsQuery() {
        // Takes the user from ArrayTrackDesk.getSharedInstance() rather than from atDesk.
        return getReadableExpIdsQuery(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
    }

    /**
     * Has no rights condition: any Permission row for the user or *ALL* makes an experiment
     * readable, whatever its codes.
     */
    public String getReadableExpIdsQuery(String user) {
        String user_upper = user.toUpperCase();
        return "SELECT per.expid " +
            " FROM Permission per WHERE (per.user_name = '"+SQLUtils.escapeQuotes(user_upper)+"' OR per.user_name = '*ALL*') ";
    }

    public String getWritableExpIdsQuery() {
        return getWritableExpIdsQuery(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
    }

    public String getWritableExpIdsQuery(String user) {
        String user_upper = user.toUpperCase();
        return getQueryForExpIdsEnablingPriv(user_upper, WRITE_PRIVCODE);
    }

    /**
     * Maps experiment title to id for the experiments that grant any of the codes. When two
     * experiments share a title, the row read later overwrites the earlier one. SQLExceptions
     * propagate to the caller here, unlike in the check methods.
     */
    public Map<String, Long> getExpIdsByNameEnablingSomePrivInList(String user, List<Character> alt_priv_codes) throws SQLException {
        String user_upper = user.toUpperCase();
        Map<String, Long> exp_ids_by_name = new HashMap<String, Long>();
        Statement stmt = atDesk.getConnection().createStatement();
        ResultSet rs = stmt.executeQuery("SELECT exptitle, expid FROM Exp WHERE expid IN ("
                +getQueryForExpIdsEnablingSomePrivInList(user_upper, alt_priv_codes)
                + ")");
        while (rs.next())
            exp_ids_by_name.put(rs.getString(1), rs.getLong(2));
        return exp_ids_by_name;
    }

    /**
     * Same shape as getExpIdsByNameEnablingSomePrivInList with write privilege, but the user comes
     * from the shared desk instance through getWritableExpIdsQuery().
     */
    public Map<String, Long> loadUpdateableExpIdsByName() throws SQLException {
        Map<String, Long> updateable_exp_ids_by_name = new HashMap<String, Long>();
        Statement stmt = atDesk.getConnection().createStatement();
        ResultSet rs = stmt.executeQuery("SELECT exptitle, expid FROM Exp WHERE expid IN ("
                +getWritableExpIdsQuery()
                + ")");
        while (rs.next())
            updateable_exp_ids_by_name.put(rs.getString(1), rs.getLong(2));
        return updateable_exp_ids_by_name;
    }

    public Map<String, Long> getExpIdsByNameEnablingGenelistCreation() throws SQLException {
        // Either the gene-list code or write privilege is enough to create gene lists.
        return getExpIdsByNameEnablingSomePrivInList(atDesk.getUserNameUpper(), Arrays.asList(GENELIST_PRIVCODE, WRITE_PRIVCODE));
    }

    public boolean canUserUpdateDataSet(DbDataSetId dset_id) {
        // Read-only users are refused before any query runs.
        if (atDesk.isReadOnlyUser()) return false;

        Statement stmt = null;
        try {
            stmt = atDesk.getConnection().createStatement();
            ResultSet rs;
            String qry;
            // type 0 is a raw intensity data set, anything else a normalized one
            if (dset_id.dataSetType() == 0) {
                // Walks from the writable experiments through hybridization and image to the raw
                // data set. The id test is appended with AND to the last ON clause, so only the
                // chain ending at this raw data set can produce a row.
                qry = "SELECT e.expid FROM ("+getWritableExpIdsQuery()+") e " +
                    "INNER JOIN Hybridization h ON (h.expid = e.expid) " +
                    "INNER JOIN Image img ON (img.hybid = h.hybid) " +
                    "INNER JOIN ArrayRawData ard ON (ard.imageid = img.imageid) " +
                    "AND ard.arrayrawdataid = "+dset_id.dataId();
            }
            else {
                // Normalized sets take one more join, from the raw data set to Normalization, and
                // test the normalization id instead.
                qry = "SELECT e.expid FROM ("+getWritableExpIdsQuery()+") e " +
                    "INNER JOIN Hybridization h ON (h.expid = e.expid) " +
                    "INNER JOIN Image img ON (img.hybid = h.hybid) " +
                    "INNER JOIN ArrayRawData ard ON (ard.imageid = img.imageid) " +
                    "INNER JOIN Normalization n ON (ard.arrayrawdataid = n.arrayrawdataid) " +
                    "AND n.normid = "+dset_id.dataId();
            }
            rs = stmt.executeQuery(qry);

            // One returned row is enough; an SQLException is printed and treated as not updatable.
            if (rs.next()) return true;
            else return false;
        }
        catch (SQLException se) { System.err.println(se); return false; }
        finally { try { if (stmt!=null) stmt.close(); } catch (Exception e){System.err.println(e);} }
    }

    /**
    Deletes the experiment, showing an error dialog if that fails.
    */
    public void deleteExpOrComplain(long exp_id) {
        // Runs on its own new connection, with no explicit transaction and only the one DELETE on
        // Exp. On any exception the error goes to a dialog, and the connection is closed in every
        // case.
        Connection conn = null;
        try {
            conn = atDesk.getNewConnection();
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("DELETE FROM Exp WHERE expid = "+exp_id);
        } catch (Exception e) {
            Utils.postDialog("Could not delete the experiment "+exp_id+":\n"+(e.getMessage())+"\nNo changes took effect.", "Records Not Deleted", JOptionPane.ERROR_MESSAGE);
        } finally { try { if (conn!=null) conn.close(); } catch (SQLException se){ System.err.println(se); } }
    }

    /**
    Deletes the hybridization and its dependent records in one transaction,
    rolling back and showing an error dialog if that fails.
    */
    public void deleteHybOrComplain(long hyb_id) {
        Connection conn = null;
        try {
            conn = atDesk.getNewConnection();
            // Turning off auto-commit makes the six deletes one unit, so either all take effect at
            // commit or the rollback below undoes them all.
            conn.setAutoCommit(false);
            Statement stmt = conn.createStatement();

            // Deletes run from the deepest table up. Each subquery finds its rows by joining
            // through parent rows that are still present, so deleting ArrayRawData first, for
            // example, would leave the Intensity and Normalization subqueries matching nothing.
            stmt.executeUpdate("DELETE FROM Intensity i WHERE i.normid IN "+
                "(SELECT n.normid FROM Normalization n, ArrayRawData ard, Image img " +
                "WHERE n.arrayrawdataid = ard.arrayrawdataid AND ard.imageid = img.imageid " +
                "AND img.hybid = "+ hyb_id
                +")");

            stmt.executeUpdate("DELETE FROM Normalization n WHERE n.arrayrawdataid IN "+
                "(SELECT ard.arrayrawdataid FROM ArrayRawData ard, Image img " +
                "WHERE ard.imageid = img.imageid " +
                "AND img.hybid = "+ hyb_id
                +")");

            stmt.executeUpdate("DELETE FROM RawIntensity ri WHERE ri.arrayrawdataid IN "+
                "(SELECT ard.arrayrawdataid FROM ArrayRawData ard, Image img " +
                "WHERE ard.imageid = img.imageid " +
                "AND img.hybid = "+ hyb_id
                +")");

            // RawIntensity and Normalization have already been cleared, so only the raw data set
            // rows themselves remain under the hybridization's images.
            stmt.executeUpdate("DELETE FROM ArrayRawData ard WHERE ard.imageid IN "+
                "(SELECT img.imageid FROM Image img " +
                "WHERE img.hybid = "+ hyb_id
                +")");

            stmt.executeUpdate("DELETE FROM Image WHERE hybid = "+hyb_id);

            stmt.executeUpdate("DELETE FROM Hybridization WHERE hybid = "+hyb_id);

            // Nothing is visible to other connections until this commit.
            conn.commit();
        } catch (Exception e) {
            try {
                System.err.println(e);
                System.err.print("rolling back...");
                // Rollback discards every delete done so far in this transaction, which is what
                // the dialog's "No changes took effect" relies on.
                conn.rollback();
                System.err.println("done");

                Utils.postDialog("Could not delete hybridization "+hyb_id+":\n"+(e.getMessage())+"\nNo changes took effect.", "Records Not Deleted", JOptionPane.ERROR_MESSAGE);
            }
            catch (SQLException se) { se.printStackTrace(); Utils.postDialog("Unexpected Database Access Error:\n"+se.getMessage()+"\nCould not rollback transactions.", "Error While Executing Query", JOptionPane.ERROR_MESSAGE); }
        } finally { try { if (conn!=null) conn.close(); } catch (SQLException se){ System.err.println("Trying to cleanup statements: "+se); se.printStackTrace(); }  }
    }

    /**
    Deletes the raw data set and its dependent records in one transaction,
    rolling back and showing an error dialog if that fails.
    */
    public void deleteRawDataSetOrComplain(long ard_id) {
        Connection conn = null;
        try {
            conn = atDesk.getNewConnection();
            conn.setAutoCommit(false);
            Statement stmt = conn.createStatement();

            // Uses a separate statement for the query because running an update on the same
            // Statement would close its open ResultSet and end the loop early.
            Statement norm_stmt = conn.createStatement();
            ResultSet norm_rs = norm_stmt.executeQuery("SELECT normid from Normalization where arrayrawdataid = "+ard_id);
            while(norm_rs.next()) {
                long norm_id = norm_rs.getLong(1);
                stmt.executeUpdate("DELETE FROM Intensity WHERE normid = "+norm_id);
            }

            // Intensity rows for every normalization of this set are gone by now, so the
            // Normalization rows can follow, and then the raw intensities and the set itself.
            stmt.executeUpdate("DELETE FROM Normalization WHERE arrayrawdataid = "+ard_id);

            stmt.executeUpdate("DELETE FROM RawIntensity WHERE arrayrawdataid = "+ard_id);

            stmt.executeUpdate("DELETE FROM ArrayRawData WHERE arrayrawdataid = "+ard_id);

            conn.commit();
        } catch (Exception e) {
            try {
                System.err.println(e);
                System.err.print("rolling back...");
                conn.rollback();
                System.err.println("done");

                Utils.postDialog("Could not delete raw data set "+ard_id+":\n"+(e.getMessage())+"\nNo changes took effect.", "Records Not Deleted", JOptionPane.ERROR_MESSAGE);
            }
            catch (SQLException se) { se.printStackTrace(); Utils.postDialog("Unexpected Database Access Error:\n"+se.getMessage()+"\nCould not rollback transactions.", "Error While Executing Query", JOptionPane.ERROR_MESSAGE); }
        } finally { try { if (conn!=null) conn.close(); } catch (SQLException se){ System.err.println(se); } }
    }

    /**
    Deletes the normalized data set and its intensities in one transaction,
    rolling back and showing an error dialog if that fails.
    */
    public void deleteNormDataSetOrComplain(long norm_id) {
        Connection conn = null;
        try {
            conn = atDesk.getNewConnection();
            conn.setAutoCommit(false);
            Statement stmt = conn.createStatement();

            // Intensity rows go before their Normalization row, in the same child-first order as
            // the other deletes.
            stmt.executeUpdate("DELETE FROM Intensity WHERE normid = "+norm_id);

            stmt.executeUpdate("DELETE FROM Normalization WHERE normid = "+norm_id);

            stmt.close();
            conn.commit();
        } catch (Exception e) {
            try {
                System.err.println(e);
                System.err.print("rolling back...");
                conn.rollback();
                System.err.println("done");

                Utils.postDialog("Could not delete norm data set "+norm_id+":\n"+(e.getMessage())+"\nNo changes took effect.", "Records Not Deleted", JOptionPane.ERROR_MESSAGE);
            }
            catch (SQLException se) { se.printStackTrace(); Utils.postDialog("Unexpected Database Access Error:\n"+se.getMessage()+"\nCould not rollback transactions.", "Error While Executing Query", JOptionPane.ERROR_MESSAGE); }
        } finally { try { if (conn!=null) conn.close(); } catch (SQLException se){ System.err.println(se); } }
    }

    public void copyRawDataSetsAsync(final Collection ard_ids) {
        // Adds an "s" to the prompt when more than one set is selected.
        String maybe_s = ard_ids.size() > 1 ? "s" : "";
        final String prefix = JOptionPane.showInputDialog("You can enter something to prepend to the existing description"+maybe_s+" for the copied dataset"+maybe_s, "copy");

        // The input dialog returns null on cancel, and then nothing is copied.
        if (prefix !=null) {
            new Thread() {
                public void run() {
                    //copy each set in turn
                    int successes = 0;
                    // Each set is copied in its own transaction because a null connection is
                    // passed. Sets copied before a failure stay committed, and successes reports
                    // how many there were.
                    try {
                        Iterator ardid_it = ard_ids.iterator();
                        while (ardid_it.hasNext()) {
                            long ard_id = ((Long)ardid_it.next()).longValue();
                            // A blank prefix becomes null, which keeps the old description
                            // unchanged. Otherwise the trimmed prefix is put before the old
                            // description, so "copy" and "Liver 1" give "copy Liver 1". The ids
                            // are cast to Long, so the collection must hold Longs.
                            copyRawDataSet(
                                    ard_id,
                                    prefix.trim().length() == 0 ? null : prefix.trim(),
                                    true,
                                    -1L, //keep the old image ID
                                    null); //no already-existing transaction
                            successes++;
                        }

                        Utils.postDialog("Success: "+successes+" datasets copied.",
                            "Success",
                            JOptionPane.INFORMATION_MESSAGE);

                        // Refreshes the desk's contents tree only after every copy has succeeded.
                        atDesk.postUpdateDatabaseContentsTree();
                    }
                    catch (SQLException se) {
                        Utils.postDialog("There was an error while trying to copy the dataset(s):\n"+se.getMessage()+"\n"+successes+" datasets were copied before the error.",
                            "Error Copying Datasets",
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            }.start();
        }
    }

    /**Copies the given raw intensity data set, preserving all but the primary IDs.
    @param src_ard_id the ID of the data set to copy
    @param new_descr the description for the new data set
    @param append_old_descr whether to append the old description
    @param tgt_img_id the image ID to use for the new data set (-1 to preserve old one)
    @param conn a Connection to use if a new transaction is already in progress (null to create a new transaction)
    @return the array-raw-data-ID of the new data set
    */
    public long copyRawDataSet(long src_ard_id, String new_descr, boolean append_old_descr, long tgt_img_id, Connection conn) throws SQLException {
        // When no connection is passed, this method owns the transaction: it opens, commits, rolls
        // back and closes it. Otherwise all of that is left to the caller.
        boolean own_conn = conn == null;
        try {
            //create new tx if older one not given to use
            if (own_conn) {
                conn = atDesk.getNewConnection();
                conn.setAutoCommit(false);
            }

            Statement stmt = conn.createStatement();
            //get the sequence value for later use    =========================
            ResultSet newid_rs = stmt.executeQuery("SELECT S_ARRAYRAWDATA.nextval FROM DUAL");
            newid_rs.next();
            long new_ard_id = newid_rs.getLong(1);
            newid_rs.close();
            stmt.close();

            //get field names except for PKEY, DESCR and IMAGEID =========
            StringBuilder rest_to_fields_buf = new StringBuilder();
            StringBuilder rest_from_fields_buf = new StringBuilder();
            // Column lists come from schema metadata, so columns added to the table are copied
            // without changes here. The three skipped columns are the ones given explicit values
            // below.
            Field[] ard_fields = atDesk.getSchema().getFieldsForTable(atDesk.getSchemaName()+".ARRAYRAWDATA");
            for (int i=0; i<ard_fields.length; ++i) {
                Field f = ard_fields[i];
                if (f.fieldName().equals("ARRAYRAWDATAID")
                    || f.fieldName().equals("DESCRIPTION")
                    || f.fieldName().equals("IMAGEID"))
                    continue;
                // Both buffers are appended in the same loop, which keeps target and source
                // columns in the same order.
                rest_to_fields_buf.append(',').append(f.fieldName());
                rest_from_fields_buf.append(", old.").append(f.fieldName());
            }

            //populate ARD record =======================
            String new_descr_sqlval = (new_descr != null)
                    ? "'"+Utils.escapeQuotes(new_descr)+"'"+(append_old_descr ? "||' '||old.description" : "")
                    : "old.description";
            String imgid_sqlval = tgt_img_id != -1 ? String.valueOf(tgt_img_id) : "old.imageid";
            // Description: given "copy" with append_old_descr true, the SQL is 'copy'||'
            // '||old.description. With append false it is just 'copy', and with a null new_descr
            // it is old.description. An image id of -1 keeps old.imageid.
            String ard_ins_str = "INSERT INTO ArrayRawData (arrayrawdataid, description, imageid"+rest_to_fields_buf.toString()+")\n"
                    + "SELECT "+new_ard_id+","+new_descr_sqlval+","+imgid_sqlval+rest_from_fields_buf.toString()+"\n"
                    + "FROM ArrayRawData old\n"
                    + "WHERE old.arrayrawdataid = "+src_ard_id;

            //get RawIntensity field names except for PKEY ===========
            rest_to_fields_buf.setLength(0);
            // The buffers are reused after clearing so the RawIntensity lists do not carry the
            // ArrayRawData columns.
            rest_from_fields_buf.setLength(0);
            Field[] ri_fields = atDesk.getSchema().getFieldsForTable(atDesk.getSchemaName()+".RAWINTENSITY");
            for (int i=0; i<ri_fields.length; ++i) {
                Field f = ri_fields[i];
                // Only the parent key is replaced; all other RawIntensity columns are copied as
                // they are, so every intensity row of the source set gets a twin under new_ard_id.
                if (f.fieldName().equals("ARRAYRAWDATAID"))
                    continue;
                rest_to_fields_buf.append(',').append(f.fieldName());
                rest_from_fields_buf.append(", old.").append(f.fieldName());
            }

            //populate RI record =======================
            String ri_ins_str = "INSERT INTO RawIntensity (arrayrawdataid"+rest_to_fields_buf.toString()+")\n"
                    + "SELECT "+new_ard_id+rest_from_fields_buf.toString()+"\n"
                    + "FROM RawIntensity old\n"
                    + "WHERE old.arrayrawdataid = "+src_ard_id;
            System.out.println(ard_ins_str);
            stmt = conn.createStatement();
            // The ArrayRawData row is inserted before its RawIntensity rows, which refer to
            // new_ard_id.
            stmt.executeUpdate(ard_ins_str);
            stmt.close();
            System.out.println(ri_ins_str);
            stmt = conn.createStatement();
            stmt.executeUpdate(ri_ins_str);
            stmt.close();
            System.out.println("");

            //if new tx, commit
            if (own_conn)
                conn.commit();

            //return ARD pkey
            return new_ard_id;
        } catch (SQLException se) {
            // On an owned transaction both inserts are rolled back. A borrowed connection is left
            // for the caller to roll back, and in both cases the exception is rethrown.
            se.printStackTrace();
            try {
                //if new tx, rollback on error
                if (own_conn && conn != null)
                    conn.rollback();
            }
            catch (SQLException se2) { System.err.println("Error while trying to rollback() copy of ard-set: "+se2.getMessage()); }
            throw se;
        } finally {
            // Closes only a connection this method opened; a caller's connection stays open for
            // its later work.
            try {
                //if new tx, close conn
                if (own_conn && conn != null)
                    conn.close();
            }
            catch (SQLException se3) { System.err.println("Error while trying to close connection: "+se3.getMessage()); }
        }
    }

    public void copyRawDataSetsWithHybsToExpAsync(final List ard_ids, final long tgt_exp_id) {
        // The dialog is shown before the worker thread starts and is closed by
        // copyRawDataSetsWithHybsToExp when it finishes.
        final ProgressDialog prog_dlg = new ProgressDialog(atDesk, "Copying data sets", false);
        prog_dlg.setLocationRelativeTo(atDesk.getDesktopPane());
        prog_dlg.setVisible(true);

        new Thread() {
            public void run() {
                try {
                    copyRawDataSetsWithHybsToExp(ard_ids, tgt_exp_id, prog_dlg);

                    Utils.postDialog("Success: "+ard_ids.size()+" datasets copied.",
                            "Success",
                            JOptionPane.INFORMATION_MESSAGE);

                    atDesk.postUpdateDatabaseContentsTree();
                }
                catch (SQLException se) {
                    String msg;
                    // An error message naming the sample_u01 constraint is reported as a duplicate
                    // sample name in the target experiment. All other errors show the raw message;
                    // in every case the whole copy was rolled back.
                    if (se.getMessage().toLowerCase().indexOf("sample_u01") != -1) {
                        msg = "One of the samples to be copied has the same name as an existing sample\n"
                            + "in this experiment, which is not allowed.  No changes took effect.";
                    }
                    else {
                        msg = "There was an error while trying to copy the dataset(s):\n"
                            + se.getMessage()+"\n"
                            + "No changes took effect.";
                    }

                    Utils.postDialog(msg, "Error Copying Datasets",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.start();
    }

    /**
     * Copies the listed raw data sets into the target experiment, together with new copies of
     * their hybridizations, images and samples. Everything runs in one transaction, so a failure
     * or cancel leaves nothing behind. SQLExceptions are rethrown after rollback, while a cancel
     * returns normally.
     */
    public void copyRawDataSetsWithHybsToExp(List ard_ids, long tgt_exp_id, ProgressDialog prog_dlg) throws SQLException {
        Connection conn = null;
        try {
            int dsets_inserted = 0;
            // A cancel before starting returns from inside the try, so the finally still closes
            // the dialog.
            if (prog_dlg != null && prog_dlg.isCanceled()) return;

            conn = atDesk.getNewConnection();
            conn.setAutoCommit(false);

            //go through each raw intens data set in increasing order of hyb, img, ard
            long cur_src_hyb_id = -1;
            long cur_src_img_id = -1;
            long cur_tgt_hyb_id = -1;
            long cur_tgt_img_id = -1;
            Map<Number, Number> new_sampleids_by_orig_sampleid = new HashMap<Number, Number>();
            // Rows are ordered by hybridization, image and raw data set, so rows sharing a parent
            // are adjacent and a change of id marks a new parent. For rows (h1,i1,a1), (h1,i1,a2),
            // (h1,i2,a3), (h2,i4,a5), the hybridization is copied at rows 1 and 4, the image at
            // rows 1, 3 and 4, and every raw set once.
            ResultSet hyb_img_ard_rs = conn.createStatement().executeQuery(
                    "SELECT img.hybid, img.imageid, ard.arrayrawdataid,h.sampleid1, h.sampleid2"
                    +"\nFROM Hybridization h, Image img, ArrayRawData ard\n"
                    +"WHERE img.hybid = h.hybid"
                    + " AND img.imageid = ard.imageid AND ("
                    +SQLUtils.sqlInList("ard.arrayrawdataid", ard_ids)+")\n"
                    + "ORDER BY 1,2,3");
            while (hyb_img_ard_rs.next()) {
                // The -1 starting values never match a real id, so the first row always copies its
                // hybridization.
                if (hyb_img_ard_rs.getLong(1) != cur_src_hyb_id) {
                    //copy this hyb's samples
                    Number orig_sample1_id = hyb_img_ard_rs.getBigDecimal(4);
                    // The map keeps a sample used by several hybridizations, or by both channels,
                    // from being copied more than once. Columns are read with getBigDecimal so
                    // that a SQL NULL sample id comes back as null.
                    Number new_sample1_id = orig_sample1_id != null ? new_sampleids_by_orig_sampleid.get(orig_sample1_id) : null;
                    if (orig_sample1_id != null && new_sample1_id == null) {
                        //copy sample
                        new_sample1_id = copySampleToExp(orig_sample1_id.longValue(), tgt_exp_id, conn);
                        new_sampleids_by_orig_sampleid.put(orig_sample1_id, new_sample1_id);
                    }
                    Number orig_sample2_id = hyb_img_ard_rs.getBigDecimal(5);
                    Number new_sample2_id = orig_sample2_id != null ? new_sampleids_by_orig_sampleid.get(orig_sample2_id) : null;
                    if (orig_sample2_id != null && new_sample2_id == null) {
                        //copy sample
                        new_sample2_id = copySampleToExp(orig_sample2_id.longValue(), tgt_exp_id, conn);
                        new_sampleids_by_orig_sampleid.put(orig_sample2_id, new_sample2_id);
                    }

                    // cur_tgt_hyb_id is set before any image of this hybridization is copied, and
                    // the image insert uses it as its parent.
                    cur_src_hyb_id = hyb_img_ard_rs.getLong(1);
                    
                    //get the sequence value for later use    =========================
                    Statement seq_stmt = conn.createStatement();
                    ResultSet newid_rs = seq_stmt.executeQuery("SELECT S_HYBRIDIZATION.nextval FROM DUAL");
                    newid_rs.next();
                    cur_tgt_hyb_id = newid_rs.getLong(1);
                    newid_rs.close();
                    seq_stmt.close();

                    //get field names except for PKEY, EXPID, NOTES3 and the sample IDs =========
                    StringBuilder rest_to_fields_buf = new StringBuilder();
                    StringBuilder rest_from_fields_buf = new StringBuilder();
                    // Skips the key, the experiment, NOTES3 and every SAMPLEID* column, since
                    // these get new values in the insert.
                    for (Field f : atDesk.getSchema().getFieldsForTable(atDesk.getSchemaName()+".HYBRIDIZATION")) {
                        if (f.fieldName().equals("HYBID")
                            || f.fieldName().equals("EXPID")
                            || f.fieldName().equals("NOTES3")
                            || f.fieldName().startsWith("SAMPLEID"))
                            continue;
                        rest_to_fields_buf.append(',').append(f.fieldName());
                        rest_from_fields_buf.append(",old.").append(f.fieldName());
                    }

                    //populate hyb record
                    String notes3 = "Copied by "+ArrayTrackDesk.getSharedInstance().getUserNameUpper()+" - "+(new Date());
                    // A null sample id becomes the text null in the concatenated SQL, so the new
                    // hybridization stores NULL for that channel. notes3 records who made the copy
                    // and when.
                    String hyb_ins_str = "INSERT INTO Hybridization (hybid, expid, sampleid1, sampleid2, notes3"+rest_to_fields_buf.toString()+")\n" +
                            "SELECT "+cur_tgt_hyb_id+","+tgt_exp_id+","+new_sample1_id+","+new_sample2_id+",'"+SQLUtils.escapeQuotes(notes3)+"'"+rest_from_fields_buf.toString()+"\n" +
                            "FROM Hybridization old\n" +
                            "WHERE old.hybid = "+cur_src_hyb_id;

                    //if progress display(s) are active, post their updates
                    if (prog_dlg != null)
                        prog_dlg.post("Copying hybridization "+cur_src_hyb_id, dsets_inserted);

                    //if canceled, throw exception so the transaction is rolled back
                    if (prog_dlg!=null && prog_dlg.isCanceled()) throw new UserCanceledException();

                    //do actual insert
                    Statement ins_stmt = conn.createStatement();
                    ins_stmt.executeUpdate(hyb_ins_str);
                    ins_stmt.close();
                }
                // Each image row has one hybid, so a new hybridization always comes with a new
                // image id, and this block runs after the hybridization block for that row.
                if (hyb_img_ard_rs.getLong(2) != cur_src_img_id) {
                    //copy this image
                    cur_src_img_id = hyb_img_ard_rs.getLong(2);

                    //get the sequence value for later use    =========================
                    Statement seq_stmt = conn.createStatement();
                    ResultSet newid_rs = seq_stmt.executeQuery("SELECT S_IMAGE.nextval FROM DUAL");
                    newid_rs.next();
                    cur_tgt_img_id = newid_rs.getLong(1);
                    newid_rs.close();
                    seq_stmt.close();

                    //get field names except for PKEY and HYBID
                    StringBuilder rest_to_fields_buf = new StringBuilder();
                    StringBuilder rest_from_fields_buf = new StringBuilder();
                    Field[] img_fields = atDesk.getSchema().getFieldsForTable(atDesk.getSchemaName()+".IMAGE");
                    for (int i=0; i<img_fields.length; ++i) {
                        Field f = img_fields[i];
                        if (f.fieldName().equals("IMAGEID")
                            || f.fieldName().equals("HYBID"))
                            continue;
                        // Only the key and the parent hybid are replaced; the copy hangs under the
                        // new hybridization.
                        rest_to_fields_buf.append(',').append(f.fieldName());
                        rest_from_fields_buf.append(",old.").append(f.fieldName());
                    }

                    //populate img record
                    String img_ins_str = "INSERT INTO Image (imageid, hybid"+rest_to_fields_buf.toString()+")\n"
                            + "SELECT "+cur_tgt_img_id+","+cur_tgt_hyb_id+rest_from_fields_buf.toString()+"\n"
                            + "FROM Image old\n"
                            + "WHERE old.imageid = "+cur_src_img_id;

                    //if progress display(s) are active, post their updates
                    if (prog_dlg != null)
                        prog_dlg.post("Copying image "+cur_src_img_id, dsets_inserted);

                    //if canceled, throw exception so the transaction is rolled back
                    if (prog_dlg!=null && prog_dlg.isCanceled()) throw new UserCanceledException();

                    //do actual insert
                    Statement ins_stmt = conn.createStatement();
                    ins_stmt.executeUpdate(img_ins_str);
                    ins_stmt.close();
                }

                //copy this ard (new img-id will have been set)
                long src_ard_id = hyb_img_ard_rs.getLong(3);
                //if progress display(s) are active, post their updates
                if (prog_dlg != null)
                    prog_dlg.post("Copying dataset "+src_ard_id, dsets_inserted);

                //if canceled, throw exception so the transaction is rolled back
                if (prog_dlg!=null && prog_dlg.isCanceled()) throw new UserCanceledException();

                // Passes the shared connection, so the raw set copy joins this transaction instead
                // of committing on its own. The old description is kept and the set is pointed at
                // the new image.
                copyRawDataSet(
                        src_ard_id,
                        null, //old descr used instead of new one
                        false, //old descr used instead of new one
                        cur_tgt_img_id,
                        conn);
            }

            // A single commit covers every sample, hybridization, image and raw set copied above.
            conn.commit();
        } catch (SQLException se) {
            try {
                if (conn != null)
                    conn.rollback();
            }
            catch (SQLException se2) { System.err.println("Error while trying to rollback() copy of ard-set: "+se2.getMessage()); }
            throw se;
        } catch (UserCanceledException uce) {
            // A cancel rolls back and is not rethrown, so callers see a normal return.
            try {
                if (conn != null)
                    conn.rollback();
            }
            catch (SQLException se2) { System.err.println("Error while trying to rollback() copy of ard-set: "+se2.getMessage()); }
        } finally {
            // The dialog is closed whether the copy succeeded, failed or was canceled.
            if (prog_dlg!=null) prog_dlg.postClose();
            try { if (conn!=null) conn.close(); }
            catch (SQLException se2) { System.err.println("Error while trying to close connection: "+se2.getMessage()); }
        }
    }

    /**
     * Copies one Sample row under a new id into the target experiment, using the caller's
     * connection without committing. The statement is closed here and SQL errors propagate.
     */
    public long copySampleToExp(long sample_id, long tgt_exp_id, Connection conn) throws SQLException {
        Statement stmt = null;
        try {
            StringBuilder rest_to_fields_buf = new StringBuilder();
            StringBuilder rest_from_fields_buf = new StringBuilder();
            for (Field f : atDesk.getSchema().getFieldsForTable(atDesk.getSchemaName()+".SAMPLE")) {
                if (f.fieldName().equals("SAMPLEID")
                    || f.fieldName().equals("EXPID"))
                    continue;
                rest_to_fields_buf.append(',').append(f.fieldName());
                rest_from_fields_buf.append(",old.").append(f.fieldName());
            }

            stmt = conn.createStatement();
            // The new key comes from Utils.nextSeqVal with SAMPLEID_GENERATOR, drawn on the same
            // connection as the insert.
            long new_sample_id = Utils.nextSeqVal("SAMPLEID_GENERATOR", conn);

            String ins_str = "INSERT INTO Sample (sampleid,expid"+rest_to_fields_buf.toString()+")\n" +
                    "SELECT "+new_sample_id+","+tgt_exp_id+rest_from_fields_buf.toString()+"\n" +
                    "FROM Sample old\n" +
                    "WHERE old.sampleid = "+sample_id;
            
            stmt.executeUpdate(ins_str);

            return new_sample_id;
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Stores a copy of the list, so later changes to the caller's list do not affect the staged
     * selection; null clears it.
     */
    public void setRawDataSetsToCopy(List ard_ids) {
        if (ard_ids == null)
            rawDataIdsForCopying = null;
        else {
            rawDataIdsForCopying = new ArrayList(ard_ids);
        }
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by every instance.
     */
    public List getRawDataSetsToCopy() {
        return rawDataIdsForCopying;
    }

    /**
     * Behaves like setRawDataSetsToCopy: the list is copied, and null clears it.
     */
    public void setSigGeneListToCopy(List genelist) {
        if (genelist == null)
            genelistForCopying = null;
        else {
            genelistForCopying = new ArrayList(genelist);
        }
    }

    public List getSigGeneListToCopy() {
        return genelistForCopying;
    }
}
