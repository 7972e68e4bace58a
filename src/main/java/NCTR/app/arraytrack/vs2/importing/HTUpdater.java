/*
 * Updates the existing hybridizations of one experiment from an import file. The file is first
 * imported into a freshly created temporary experiment, and the result is then merged back into
 * the original experiment, all within a single transaction on one connection. launchUpdates runs
 * the steps on a background thread in a fixed order: createTempExp, then doTempHybImports, then an
 * optional prompt when there were import errors, then mergeTempExpIntoOrig, then a summary prompt,
 * and it commits only when the user confirms. A cancel or any Throwable rolls the transaction back
 * instead. Each imported hybridization is matched to an original one by findOrigHybId, and the
 * updateOnly flag decides whether imported hybridizations that match nothing are inserted or
 * discarded.
 */
package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.database.SQLUtils;
import NCTR.util.FileFormatException;
import NCTR.util.Func;
import NCTR.util.Holder;
import NCTR.util.StringUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This class is capable of updating hybridizations using data from an import file.
 */
public class HTUpdater
{
    /**
     * Id of the experiment being updated. The merge SQL and the three findOrigHybIdBy* lookups use
     * it directly, and getPreImportErrors passes it to createImporter.
     */
    long expId;
    /**
     * This field and the four below are set once by the constructor and handed, unchanged, to
     * every HybsOnlyHTImporter that createImporter builds.
     */
    File hybsFile;
    Map<String,Object> fixedVals;
    Map<String,List<String>> fieldValSrcComponents;
    Map<String,Func<Object,Object>> valStoragePrepFuncs;
    Map<String,Object> options;
    /**
     * Defaults to true. When true, the merge moves only the matched new hybridizations into the
     * original experiment and deletes the unmatched ones along with the temporary experiment. When
     * false, every new hybridization is moved. The summary text reads "ignored" or "inserted" to
     * match.
     */
    boolean updateOnly = true;

    /**
     * Constructor
     * @param exp_id the experiment id of the experiment the hybridizations are to be updated in
     * @param hybs_file file containing hybridization information and respective new hybridization names
     * @param fixed_vals fixed field values
     * @param field_val_src_components values data source specifications
     * @param val_storage_prep_funcs functions to prepare the values for their placement in the database
     * @param opts any options that can affect the import process
     */
    public HTUpdater(long exp_id, File hybs_file,
                     Map<String,Object> fixed_vals,
                     Map<String,List<String>> field_val_src_components,
                     Map<String,Func<Object,Object>> val_storage_prep_funcs,
                     Map<String,Object> opts) throws IOException
    {
        // Only stores the arguments. The hybridization file is read later, when createImporter
        // constructs an importer from it.
        expId = exp_id;
        hybsFile = hybs_file;
        fixedVals = fixed_vals;
        fieldValSrcComponents = field_val_src_components;
        valStoragePrepFuncs = val_storage_prep_funcs;
        options = opts;
    }

    /**
     * Launch updates.
     * This method is non-blocking; the updates run in a separate thread.
     */
    public void launchUpdates()
    {
        // The dialog is built and shown on the calling thread before the worker starts. The worker
        // then drives it through its post* methods and the log text.
        final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Updating Hybridizations", false);
        prog_dlg.setShowLogPanel(true);
        prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350,100));
        prog_dlg.setVisible(true);
        // The whole update runs on this thread, so launchUpdates returns at once. The user prompts
        // are handed to the Swing event thread by promptShouldContinue.
        new Thread()
        {
            public void run()
            {
                Connection conn = null;
                try
                {
                    conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
                    // With auto-commit off, creating the temporary experiment, the imports and the
                    // merge form one transaction. It ends either in the commit below or in one of
                    // the rollbacks in the catch blocks, so a cancel leaves no temporary
                    // experiment or partial merge behind.
                    conn.setAutoCommit(false);
                    // The temporary experiment must exist before the imports, because the importer
                    // is created with its id as the target.
                    long tmp_exp_id = createTempExp(conn);
                    List<HybImportResults> imp_results = doTempHybImports(tmp_exp_id, conn, prog_dlg);
                    HybImportResults.Summary res_summary = HybImportResults.summarize(imp_results);
                    // Only the failed data set import errors from the summary decide whether the
                    // first prompt appears. With no such errors, the code goes straight to the
                    // merge without asking.
                    boolean have_errors = (res_summary.getFailedDataSetImportErrors().size() > 0);
                    // Answering no here throws UserCanceledException, which reaches the rollback
                    // handler below. The prompt lists the failing hybridizations and the escaped
                    // progress log.
                    if
                    (
                        have_errors
                        &&
                        !promptShouldContinue
                        (
                            "<html><body>" +
                                "Initial scanning of update information for " + imp_results.size() +
                                " hybridizations completed with some errors.<br>" +
                                "The following hybridizations had errors that will prevent them from being updated:" +
                                "<ul>" +
                                    "<li>" + StringUtilities.stringFrom(res_summary.getFailedDataSetImportErrors(), "</li><li>") + "</li>" +
                                "</ul>" +
                                "<br><hr>" +
                                "<H2>Import Log</H2><br>" +
                                StringUtilities.escapeForHTML(prog_dlg.getLogText()) +
                            "</body></html>",
                            "<html><body>" +
                                "<b>Do you want to continue with the updates despite the errors?</b><br>" +
                                "If you answer NO, then no changes will take effect." +
                            "</body></html>"
                        )
                    )
                    {
                        throw new UserCanceledException();
                    }
                    // Runs on the same uncommitted connection, so the merge is still undoable when
                    // the summary prompt appears.
                    MergeResults merge_res = mergeTempExpIntoOrig(tmp_exp_id,
                                                                  imp_results, conn, prog_dlg);
                    // The progress dialog is closed before the summary prompt so it does not stay
                    // open behind it. The finally block calls postClose again on every exit path.
                    prog_dlg.postClose();
                    // Built from the three name lists in MergeResults. The counts in the first
                    // list are the sizes of the same lists shown in full under Details.
                    String summary_html =
                        "<html><body>" +
                            "<H2>Results Summary</H2>" +
                            "<ul>" +
                                "<li>" + "<b>" + merge_res.getUpdatedHybsNames().size() + "</b> hybridizations <b>updated</b></li>" +
                                "<li>" + "<b>" + merge_res.getUnmatchedOldHybsNames().size() + "</b> existing hybridizations <b>not updated</b> (not matched)</li>" +
                                "<li>" + "<b>" + merge_res.getUnmatchedNewHybsNames().size() + "</b> new hybridizations <b>" +
                                    (updateOnly ? "ignored" : "inserted") +
                                    "</b> (not matched)" +
                                "</li>" +
                            "</ul>" +
                            "<p><hr>" +
                            "<H2>Details</H2>" +
                            "<H3>" +
                                "Updated Hybridizations" +
                            "</H3>" +
                            "<ul>" +
                                "<li>" + StringUtilities.stringFrom(merge_res.getUpdatedHybsNames(), "</li><li>") + "</li>" +
                            "</ul>" +
                            "<hr>" +
                            "<H3>" +
                                "Existing Hybridizations Which Were Not Updated" +
                            "</H3>" +
                            "<ul>" +
                                "<li>" + StringUtilities.stringFrom(merge_res.getUnmatchedOldHybsNames(), "</li><li>") + "</li>" +
                            "</ul>" +
                            "<hr>" +
                            "<H3>" +
                                "New / Unrecognized Hybridizations Which Were " + (updateOnly ? "Ignored" : "Inserted") +
                            "</H3>" +
                            "<ul>" +
                                "<li>" + StringUtilities.stringFrom(merge_res.getUnmatchedNewHybsNames(), "</li><li>") + "</li>" +
                            "</ul>" +
                        "</body></html>";
                    // Second and final confirmation. Only a yes answer reaches conn.commit(). No,
                    // or closing the dialog, throws UserCanceledException and rolls everything
                    // back.
                    if
                    (
                        !promptShouldContinue
                        (
                            summary_html,
                            "<html><body>" +
                                "<b>Do you want to make these changes permanent?</b><br>" +
                                "If you answer NO, then no changes will take effect." +
                            "</body></html>"
                        )
                    )
                    {
                        throw new UserCanceledException();
                    }
                    // Commit
                    conn.commit();
                    // Asks the desktop to refresh its database contents tree, only after a
                    // successful commit.
                    ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
                }
                catch (UserCanceledException uce)
                {
                    // abort
                    try
                    {
                        // Discards everything done on this connection, including the temporary
                        // experiment and all merge changes.
                        conn.rollback();
                    }
                    catch (SQLException se)
                    {
                        // A failed rollback is only logged. The user still gets the "Canceled"
                        // message.
                        System.err.println("Error during rollback(): " + se.getMessage());
                    }
                    Utils.postDialog("Canceled: no changes took effect.", "Canceled", JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Throwable t)
                {
                    // Any other failure ends here, including SQL errors, import errors and
                    // MultipleMatchesException from the hybridization matching. The stack trace
                    // goes to stderr, and the transaction is rolled back if a connection was
                    // obtained.
                    t.printStackTrace(); // dump error info to stderr
                    if (conn != null)
                    {
                        try
                        {
                            conn.rollback();
                        }
                        catch (SQLException se)
                        {
                            System.err.println("Error during rollback(): " + se.getMessage());
                        }
                    }
                    // The exception message is shown to the user in an error dialog posted through
                    // Utils.
                    Utils.postDialog("Error: " + t.getMessage() + "\nNo changes will take effect.",
                                     "Error", JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    // Runs on every exit path: success, cancel or error. It closes the dialog and
                    // the connection, and only logs a failed close.
                    prog_dlg.postClose();
                    if (conn != null)
                    {
                        try { conn.close(); }
                        catch (SQLException se)
                        {
                            System.err.println("While trying to close connection: " + se);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Import the hybridizations and all their child objects into a temporary experiment.
     * <p>The import process is blocking.</p>
     * @param tmp_exp_id database identifier to be assigned to the temporary experiment
     * @param conn database connection
     * @param prog_dlg optional progress dialog
     * @return the import results
     * @throws SQLException if a database error occurs
     * @throws IOException if a file error occurs
     * @throws NoSuitableCoordsConverterException if there is no suitable coordinates converter
     * @throws ColumnFieldAssociationException if invalid field - column associations are specified
     * @throws UserCanceledException if the user cancelled the import
     * @throws FileFormatException if a file format problem occurs
     */
    public List<HybImportResults> doTempHybImports(long tmp_exp_id, Connection conn,
                                                   ProgressDialog prog_dlg)
        throws SQLException, IOException, NoSuitableCoordsConverterException,
               ColumnFieldAssociationException, UserCanceledException, FileFormatException
    {
        // The importer is created for tmp_exp_id, not expId, so every imported hybridization and
        // sample lands in the temporary experiment until the merge moves it.
        HybsOnlyHTImporter ht_importer = createImporter(tmp_exp_id);
        return ht_importer.doImports(conn, prog_dlg);
    }
    
    /**
     * Performs the merge as a strict sequence. For each imported hybridization it finds the
     * original, moves its images to the new one and copies study and subject ids onto the new
     * samples. It then deletes the matched originals and records the originals that are left. It
     * repoints those hybridizations' samples to same-named new samples and deletes the old
     * same-named samples with their child rows. Finally it moves new hybridizations and samples
     * into the original experiment and drops the temporary experiment.
     */
    protected MergeResults mergeTempExpIntoOrig(long tmp_exp_id,
                                                List<HybImportResults> hyb_import_results, Connection conn,
                                                ProgressDialog prog_dlg) throws SQLException, MultipleMatchesException
    {
        // The range is 0 to 100. Later steps post fixed milestones of 20, 55, 60, 80, 90 and 95,
        // with the per-hybridization loop filling 20 to 55.
        if (prog_dlg != null) prog_dlg.postSetRange(0, 100);
        // *** Reassign data to new hybridizations ***
        // Since this statement is a bit complicated, and executed repeatedly,
        // use a PreparedStatement object that can be reused.
        List<String> unmatched_new_hybs_names = new ArrayList<String>();
        // The parameters are the temporary experiment id, the new hybridization name and the
        // original hybridization id. The subquery picks the same-named hybridization in the
        // temporary experiment, so every image of the original is attached to its replacement.
        PreparedStatement img_reassign_pstmt = conn.prepareStatement(
            "UPDATE Image i SET i.hybid = " +
                "(" +
                    "SELECT h_new.hybid " +
                    "FROM Hybridization h_new " +
                    "WHERE h_new.expid = ? AND h_new.hybname = ?" +
                ")\n" +
            "WHERE i.hybid = ?"
        );
        // Copy the study and subject ids from the original hyb's samples onto the new hyb's samples.
        PreparedStatement sample_studyid_upd_pstmt =
            conn.prepareStatement
            (
                "update sample s " +
                "set s.sdtmstudyid = " +
                    "(select max(so.sdtmstudyid) from sample so, hybridization h where h.hybid = ? and (h.sampleid1 = so.sampleid or h.sampleid2 = so.sampleid))," +
                    "s.sdtmsubjectidvar = " + 
                    "(select max(so.sdtmsubjectidvar) from sample so, hybridization h where h.hybid = ? and (h.sampleid1 = so.sampleid or h.sampleid2 = so.sampleid)) " +
                "where s.sampleid in (" +
                    "select h.sampleid1 from hybridization h where h.expid = ? and h.hybname = ? and h.sampleid1 is not null " +
                    "union all " + 
                    "select h.sampleid2 from hybridization h where h.expid = ? and h.hybname = ? and h.sampleid2 is not null" +
                ")"
            );
        // These two lists grow together, only for matched hybridizations, so entry i of each
        // belongs to the same original/new pair.
        List<Long> matched_orig_hyb_ids = new ArrayList<Long>();
        List<String> matched_new_hyb_names = new ArrayList<String>();
        // The loop spreads 35 progress points over the results. For example, 7 results give 35.0/7
        // = 5, so the bar advances 20, 25, 30 and so on, while 8 results give 4.375, truncated to
        // 4. For an empty list the division gives infinity and the cast yields Integer.MAX_VALUE,
        // but the loop body never runs.
        int prog_incr = (int)(35.0 / hyb_import_results.size());
        int prog_val = 20;
        if (prog_dlg != null)
            prog_dlg.post("Reassigning existing data to new hybridizations", prog_val);
        for (HybImportResults hyb_imp_res : hyb_import_results)
        {
            String new_hyb_name = hyb_imp_res.getHybName();
            // Returns -1 when nothing in the original experiment matches. A
            // MultipleMatchesException thrown here leaves this method, and launchUpdates rolls
            // back.
            long orig_hyb_id = findOrigHybId(hyb_imp_res, conn);
            if (prog_dlg != null)
            {
                prog_dlg.post("Reassigning existing data to " + new_hyb_name, prog_val);
                prog_val += prog_incr;
            }
            // Only matched hybridizations get their images moved and sample ids copied. Unmatched
            // ones are just recorded by name.
            if (orig_hyb_id != -1)
            {
                // Point the images of the original hyb at the
                // new hyb of the same name in the temporary experiment.
                img_reassign_pstmt.setLong(1, tmp_exp_id);
                img_reassign_pstmt.setString(2, new_hyb_name);
                img_reassign_pstmt.setLong(3, orig_hyb_id);
                // This must happen before the matched originals are deleted further down,
                // otherwise the images would still point at hybridizations that no longer exist.
                img_reassign_pstmt.executeUpdate();

                matched_new_hyb_names.add(new_hyb_name);
                matched_orig_hyb_ids.add(orig_hyb_id);
                // Parameters 1 and 2 select the original hybridization's samples; parameters 3 to
                // 6 select both samples of the new one, skipping a null sample id. Each value is
                // the max over the original's one or two samples, so when they differ the larger
                // value is copied.
                sample_studyid_upd_pstmt.setLong(1, orig_hyb_id);
                sample_studyid_upd_pstmt.setLong(2, orig_hyb_id);
                sample_studyid_upd_pstmt.setLong(3, tmp_exp_id);
                sample_studyid_upd_pstmt.setString(4, new_hyb_name);
                sample_studyid_upd_pstmt.setLong(5, tmp_exp_id);
                sample_studyid_upd_pstmt.setString(6, new_hyb_name);
                sample_studyid_upd_pstmt.executeUpdate();
            }
            else
            {
                // Whether these names end up inserted or deleted depends on updateOnly at the move
                // and cleanup steps below.
                unmatched_new_hybs_names.add(hyb_imp_res.getHybName());
            }
        }
        // The prepared statements are closed after the loop, because each one is reused for every
        // matched hybridization.
        img_reassign_pstmt.close();
        sample_studyid_upd_pstmt.close();
        if (prog_dlg != null)
            prog_dlg.post("Deleting old hybridizations", 55);
        // Delete matched original experiment hybs.
        Statement stmt;
        // The delete is issued only when at least one original was matched.
        if (matched_orig_hyb_ids.size() > 0)
        {
            stmt = conn.createStatement();
            stmt.executeUpdate
            (
                "DELETE FROM Hybridization h WHERE " +
                SQLUtils.sqlInList("h.hybid", matched_orig_hyb_ids)
            );
            stmt.close();
        }
        // Because the matched originals were just deleted, every hybridization still in the
        // original experiment is one that no imported row matched, and these names become the
        // unmatched-old list.
        stmt = conn.createStatement();
        ResultSet unmatched_old_rs =
            stmt.executeQuery("SELECT hybname FROM Hybridization WHERE expid = " + expId);
        List<String> unmatched_old_hyb_names = new ArrayList<String>();
        while (unmatched_old_rs.next())
        {
            unmatched_old_hyb_names.add(unmatched_old_rs.getString(1));
        }
        unmatched_old_rs.close();
        stmt.close();
        // Match samples based on sample name
        if (prog_dlg != null)
            prog_dlg.post("Assigning new samples to existing hybridizations where names match", 60);
        // For the remaining original hybridizations, sampleid1 is repointed to the temporary
        // experiment's sample of the same name, but only where such a same-named new sample
        // exists. Other sample links are left unchanged.
        stmt = conn.createStatement();
        stmt.executeUpdate
        (
            "UPDATE Hybridization h SET h.sampleid1 = " +
                "( " +
                    "SELECT s_new.sampleid " +
                    "FROM Sample s_new " +
                    "WHERE s_new.expid = " + tmp_exp_id +
                    " AND s_new.samplename = " +
                        "(SELECT s_orig.samplename FROM Sample s_orig WHERE s_orig.sampleid = h.sampleid1) " +
                ") " +
            "WHERE h.expid = " + expId + " AND h.sampleid1 IN " +
            "(" +
                " SELECT s_old.sampleid " +
                "FROM Sample s_old " +
                "WHERE s_old.expid = " + expId +
                "  AND s_old.samplename IN " +
                    "(SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = " + tmp_exp_id + ")" +
            ")"
        );
        stmt.close();
        // Same repointing for sampleid2. Both updates must finish before the old same-named
        // samples are deleted below.
        stmt = conn.createStatement();
        stmt.executeUpdate
        (
            "UPDATE Hybridization h SET h.sampleid2 = " +
                "( " +
                    "SELECT s_new.sampleid " +
                    "FROM Sample s_new " +
                    "WHERE s_new.expid = " + tmp_exp_id +
                    " AND s_new.samplename = " +
                        "(SELECT s_orig.samplename FROM Sample s_orig WHERE s_orig.sampleid = h.sampleid2) " +
                ") " +
            "WHERE h.expid = " + expId + " AND h.sampleid2 IN " +
            "(" +
                " SELECT s_old.sampleid " +
                "FROM Sample s_old " +
                "WHERE s_old.expid = " + expId +
                "  AND s_old.samplename IN " +
                    "(SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = " + tmp_exp_id + ")" +
            ")"
        );
        stmt.close();
        
        // Delete old samples.
        if (prog_dlg != null)
            prog_dlg.post("Removing old samples", 80);
        // Child rows are deleted first, then the samples. These are the old samples in the
        // original experiment whose names also appear among the new samples. Old samples with no
        // same-named new sample are kept.
        stmt = conn.createStatement();
        stmt.executeUpdate
        (
            "DELETE FROM RodentInfo ri " +
            "WHERE ri.sampleid IN " +
            "( " +
                "SELECT s.sampleid " +
                "FROM Sample s " +
                "WHERE s.expid = " + expId +
                " AND s.samplename IN " +
                    " (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = " + tmp_exp_id + ")" +
            ")"
        );
        stmt.close();
        // Same removal for HumanInfo rows of the replaced old samples.
        stmt = conn.createStatement();
        stmt.executeUpdate
        (
            "DELETE FROM HumanInfo hi " +
            "WHERE hi.sampleid IN " +
            "( " +
                "SELECT s.sampleid " +
                "FROM Sample s " +
                "WHERE s.expid = " + expId +
                " AND s.samplename IN " +
                    " (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = " + tmp_exp_id + ")" +
            ")"
        );
        stmt.close();
        // Doses are deleted before the treatments they are selected through, because the next
        // statement removes those VivoTrt rows.
        stmt = conn.createStatement();
        stmt.executeUpdate
        (
            "DELETE FROM VivoDose d " +
            "WHERE d.vivotrtid IN " +
                "(" +
                    "SELECT t.vivotrtid " +
                    "FROM VivoTrt t " +
                    "WHERE t.sampleid IN " +
                    "( " +
                        "SELECT s.sampleid " +
                        "FROM Sample s " +
                        "WHERE s.expid = " + expId +
                        " AND s.samplename IN " +
                            " (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = " + tmp_exp_id + ")" +
                    ")" +
            ")"
        );
        stmt.close();
        // Treatment rows of the replaced samples go only after their doses are gone.
        stmt = conn.createStatement();
        stmt.executeUpdate
        (
            "DELETE FROM VivoTrt t " +
            "WHERE t.sampleid IN " +
            "( " +
                "SELECT s.sampleid " +
                "FROM Sample s " +
                "WHERE s.expid = " + expId +
                " AND s.samplename IN " +
                    " (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = " + tmp_exp_id + ")" +
            ")"
        );
        stmt.close();
        // Same dose-then-treatment order for the in vitro tables.
        stmt = conn.createStatement();
        stmt.executeUpdate
        (
            "DELETE FROM VitroDose d " +
            "WHERE d.vitrotrtid IN " +
                "(" +
                    "SELECT t.vitrotrtid " +
                    "FROM VitroTrt t " +
                    "WHERE t.sampleid IN " +
                    "( " +
                        "SELECT s.sampleid " +
                        "FROM Sample s " +
                        "WHERE s.expid = " + expId +
                        " AND s.samplename IN " +
                            " (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = " + tmp_exp_id + ")" +
                    ")" +
            ")"
        );
        stmt.close();
        // In vitro treatments of the replaced samples, deleted after their doses.
        stmt = conn.createStatement();
        stmt.executeUpdate
        (
            "DELETE FROM VitroTrt t " +
            "WHERE t.sampleid IN " +
            "( " +
                "SELECT s.sampleid " +
                "FROM Sample s " +
                "WHERE s.expid = " + expId +
                " AND s.samplename IN " +
                    " (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = " + tmp_exp_id + ")" +
            ")"
        );
        stmt.close();
        stmt = conn.createStatement();
        // The old same-named samples go last. By now their child rows are gone, and the two
        // updates above have moved the remaining original hybridizations off them.
        stmt.executeUpdate
        (
            "DELETE FROM Sample s " +
            "WHERE s.expid = " + expId +
            " AND s.samplename IN " +
                "(SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = " + tmp_exp_id + ")"

        );
        stmt.close();

        if (prog_dlg != null)
            prog_dlg.post("Moving new hybridizations into experiment", 90);
        // The strategy of moving new hyb data into the orig. experiment relies on the new
        // hybs being uniquely named.
        if (!updateOnly || matched_new_hyb_names.size() > 0)
        {
            stmt = conn.createStatement();
            stmt.executeUpdate
            (
                "UPDATE Hybridization SET expid = " + expId + " " +
                "WHERE expid = " + tmp_exp_id +
                (updateOnly ?
                     " AND (" + SQLUtils.sqlInList("hybname", matched_new_hyb_names, true) + ")" :
                     ""
                )
            );
            stmt.close();
        }
        if (prog_dlg != null)
            prog_dlg.post("Moving new samples into experiment");
        // All new samples move regardless of updateOnly, including samples imported for
        // hybridizations that are about to be deleted.
        stmt = conn.createStatement();
        stmt.executeUpdate
        (
            "UPDATE Sample SET expid = " + expId + " " +
            "WHERE expid = " + tmp_exp_id
        );
        stmt.close();

        if (prog_dlg != null)
            prog_dlg.post("Cleaning up temporary experiment", 95);
        // At this point the only hybridizations left in the temporary experiment are the unmatched
        // new ones.
        if (updateOnly)
        {
            // Delete any of the new hybridizations we didn't match.
            stmt = conn.createStatement();
            stmt.executeUpdate
            (
                "DELETE FROM Hybridization " +
                "WHERE expid = " + tmp_exp_id
            );
            stmt.close();
        }
        // The temporary experiment row is deleted last, after its hybridizations and samples have
        // been moved out or deleted.
        stmt = conn.createStatement();
        stmt.executeUpdate
        (
            "DELETE FROM Exp " +
            "WHERE expid = " + tmp_exp_id
        );
        stmt.close();

        // The matched new names are reported as the updated hybridizations.
        return new MergeResults(matched_new_hyb_names, unmatched_new_hybs_names, unmatched_old_hyb_names);
    }
    
    /**
     * Tries three identifiers in order: hybridization name, then cel file name, then data file
     * name. It moves to the next one only when the identifier is null or finds no match. A
     * multiple match at any stage throws rather than falling through. For example, with a null
     * name and a cel file name that matches one hybridization, that hybridization's id is
     * returned.
     */
    protected long findOrigHybId(HybImportResults hyb_imp_res, Connection conn)
        throws SQLException, MultipleMatchesException
    {
        // [*] First identifier = hyb. name
        if (hyb_imp_res.getHybName() != null)
        {
            long hybid = findOrigHybIdByHybName(hyb_imp_res.getHybName(), conn);
            if (hybid != -1) return hybid;
        }
        // [*] 2nd identifier = cel file name
        if (hyb_imp_res.getCelFileName() != null)
        {
            long hybid = findOrigHybIdByCelFileName(hyb_imp_res.getCelFileName(), conn);
            if (hybid != -1) return hybid;
        }
        // [*] 3rd identifier = data file name
        if (hyb_imp_res.getDataFileName() != null)
        {
            long hybid = findOrigHybIdByDataFileName(hyb_imp_res.getDataFileName(), conn);
            if (hybid != -1) return hybid;
        }
        return -1;
    }
    
    /**
     * Exact, case-sensitive name match, limited to the original experiment. Quotes in the name are
     * escaped before it is put into the SQL text.
     */
    protected long findOrigHybIdByHybName(String hyb_name, Connection conn)
        throws SQLException, MultipleMatchesException
    {
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery
            (
                "SELECT h.hybid " +
                "FROM Hybridization h " +
                "WHERE h.expid = " + expId +
                 " AND h.hybname = '" + SQLUtils.escapeQuotes(hyb_name) + "'"
            );
            // Zero rows means no match, one row gives the id, and a second row is treated as an
            // error.
            if (!rs.next())
            {
                return -1;
            }
            long hybid = rs.getLong(1);
            if (rs.next())
            {
                throw new MultipleMatchesException
                (
                    "Multiple hybridizations have name \"" + hyb_name + "\" in experiment " + expId + "!\n" +
                    "This should not be possible, and indicates database misconfigureation.\n" +
                    "Please contact ArrayTrack support."
                );
            }
            return hybid;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
    }
    
    /**
     * Matches through the hybridization's images and their raw data rows, ignoring case by
     * upper-casing both sides. DISTINCT makes several raw data rows of one hybridization count as
     * a single match, so only two different hybridizations trigger the exception.
     */
    protected long findOrigHybIdByCelFileName(String celfile_name, Connection conn)
        throws SQLException, MultipleMatchesException
    {
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery
            (
                "SELECT DISTINCT h.hybid " +
                "FROM Hybridization h, Image i, ArrayRawData ard " +
                "WHERE i.hybid = h.hybid AND ard.imageid = i.imageid " +
                        "AND h.expid = " + expId +
                 " AND UPPER(ard.celldatafilename) = '" + SQLUtils.escapeQuotes(celfile_name.toUpperCase()) + "'"
            );
            if (!rs.next())
            {
                return -1;
            }
            long hybid = rs.getLong(1);
            // A second distinct hybridization id means the cel file name is ambiguous within the
            // experiment.
            if (rs.next())
            {
                throw new MultipleMatchesException
                (
                    "Multiple hybridizations have cel file named \"" + celfile_name + "\"."
                );
            }
            return hybid;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
    }
    
    /**
     * Same lookup as the cel file variant, but on the raw data file name column.
     */
    protected long findOrigHybIdByDataFileName(String datafile_name, Connection conn)
        throws SQLException, MultipleMatchesException
    {
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery
            (
                "SELECT DISTINCT h.hybid " +
                "FROM Hybridization h, Image i, ArrayRawData ard " +
                "WHERE i.hybid = h.hybid AND ard.imageid = i.imageid " +
                        "AND h.expid = " + expId +
                 " AND UPPER(ard.rawdatafilename) = '" + SQLUtils.escapeQuotes(datafile_name.toUpperCase()) + "'"
            );
            if (!rs.next())
            {
                return -1;
            }
            long hybid = rs.getLong(1);
            // A second distinct hybridization id means the data file name is ambiguous within the
            // experiment.
            if (rs.next())
            {
                throw new MultipleMatchesException
                (
                    "Multiple hybridizations have data file named \"" + datafile_name + "\"."
                );
            }
            return hybid;
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
    }
    /**
     * Create an empty temporary experiment for the hybridizations.
     * @param conn database connection
     * @return assigned experiment id
     * @throws SQLException if any database errors occur
     */
    protected static long createTempExp(Connection conn) throws SQLException
    {
        PreparedStatement stmt = null;
        try
        {
            // The id is drawn from the experiment sequence first, so both creation paths below use
            // it and the caller gets it back.
            long tmp_exp_id = Utils.nextSeqVal("S_EXP", conn);
            // The title is "tmp_", the upper-cased user name, "_" and the current time in
            // milliseconds.
            String tmp_exp_title = "tmp_" + ArrayTrackDesk.getSharedInstance().getUserNameUpper() + "_" +
                          System.currentTimeMillis();
            // The stored procedure is used only when the schema version is at least 18.0 and the
            // connection is to a user-specific schema. Otherwise a plain insert into Exp is done.
            boolean exp_creation_proc_usable =
                (ArrayTrackDesk.isSchemaVersionAtLeast(new BigDecimal("18.0")) && ArrayTrackDesk.isConnectionToUserSpecificSchema());
            if (exp_creation_proc_usable)
            {
                // Make the temporary experiment by calling secureops.create_exp_with_mgt_perm
                stmt = conn.prepareCall("{call secureops.create_exp_with_mgt_perm(?,?)}");
                stmt.setLong(1, tmp_exp_id);
                stmt.setString(2, tmp_exp_title);
                stmt.executeUpdate();
            }
            else
            {
                // Insert new experiment manually
                stmt = conn.prepareStatement("INSERT INTO Exp(expid, exptitle) VALUES(?,?)");
                stmt.setLong(1, tmp_exp_id);
                stmt.setString(2, tmp_exp_title);
                stmt.executeUpdate();
            }
            return tmp_exp_id;
        }
        finally
        {
            // The statement is closed whether creation succeeds or throws.
            if (stmt != null) stmt.close();
        }
    }
    
    /**
     * Prompt for whether the operation should continue or be interrupted.
     * <p>Optionally, details may be provided.</p>
     * @param details_html HTML with the details, or null if none
     * @param yes_no_question_html HTML with the yes/no question
     * @return true if operations should continue, false if they should stop
     * @throws InvocationTargetException shouldn't happen
     * @throws InterruptedException shouldn't happen
     */
    protected boolean promptShouldContinue(String details_html, String yes_no_question_html)
        throws InvocationTargetException, InterruptedException
    {
        // Final copies so the anonymous Runnable can read the arguments.
        final String f_details_html = details_html;
        final String f_yes_no_question_html = yes_no_question_html;
        // Carries the answer out of the Runnable. It starts as false, so only an explicit yes
        // makes the method return true.
        final Holder<Boolean> should_continue_holder = new Holder<Boolean>(false);
        Runnable r = new Runnable()
                     {
                         public void run()
                         {
                            JComponent ed_comp;
                            try
                            {
                                // If constructing the editor pane throws IOException, the same
                                // HTML is shown in a JLabel instead.
                                JEditorPane ed_pane = new JEditorPane(f_details_html);
                                ed_pane.setEditable(false);
                                ed_pane.setEnabled(true);
                                ed_comp = ed_pane;
                            }
                            catch (IOException ioe)
                            {
                                ed_comp = new JLabel(f_details_html);
                            }
                            JScrollPane msg_scroller = new JScrollPane(ed_comp);
                            msg_scroller.setPreferredSize(new Dimension(400, 300));
                            // Starts the details view scrolled to the top.
                            msg_scroller.getVerticalScrollBar().setValue(0);
                            JPanel msg_pnl = new JPanel(new BorderLayout());
                            msg_pnl.add(msg_scroller, BorderLayout.CENTER);
                            msg_pnl.add(new JLabel(f_yes_no_question_html), BorderLayout.SOUTH);
                            // Closing the dialog yields an answer other than YES_OPTION, which is
                            // treated as "stop".
                            int continue_answer = JOptionPane.showConfirmDialog
                                                     (
                                                        ArrayTrackDesk.getSharedInstance(),
                                                        msg_pnl,
                                                        "Continue?",
                                                        JOptionPane.YES_NO_OPTION
                                                     );
                            should_continue_holder.set(continue_answer == JOptionPane.YES_OPTION);
                         }
                     };
        // On the event thread the dialog is shown directly, because SwingUtilities.invokeAndWait
        // cannot be called from that thread. From the worker, invokeAndWait blocks until the user
        // answers.
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
        }
        else
        {
            SwingUtilities.invokeAndWait(r);
        }
        // Read after the Runnable has completed on either path, so the stored answer is final.
        return should_continue_holder.get();
    }
    
    /**
     * Get any pre-import errors.
     * <p>If there are any errors, then they should be displayed to the user if possible.</p>
     * <p>If there are any errors, no import should be attempted.</p>
     * @return list of errors, or null
     */
    public List<String> getPreImportErrors()
    {
        try
        {
            // Builds a throwaway importer against the original experiment id, because no temporary
            // experiment exists yet at this stage. File format and read failures are each turned
            // into a single-message list.
            return createImporter(expId).getPreImportErrors();
        }
        catch (FileFormatException ffe)
        {
            return Arrays.asList("The input file format is not valid.");
        }
        catch (IOException ioe)
        {
            return Arrays.asList("The input file could not be read.");
        }
    }
    
    /**
     * Get any pre-import warnings.
     * @return list of warnings, or null
     */
    public List<String> getPreImportWarnings()
    {
        // No warnings are produced; callers always get null.
        return null;
    }
    
    /**
     * Create an importer for the import profile.
     * @param exp_id the id of an existing (or temporary) experiment to import the hybridizations into
     * @return importer
     * @throws IOException if a problem occurs while reading the file
     * @throws FileFormatException if the file is the wrong format
     */
    public HybsOnlyHTImporter createImporter(long exp_id)
        throws IOException, FileFormatException
    {
        // Each call builds a new importer over the same file and settings, so the pre-import check
        // and the temporary import use separate instances.
        return new HybsOnlyHTImporter(exp_id,         // experiment ID
                                      hybsFile,       // hyb data file
                                      fixedVals,
                                      fieldValSrcComponents,
                                      valStoragePrepFuncs,
                                      options,
                                      ArrayTrackDesk.getSharedInstance());
    }
    
    public long getExpId()
    {
        // The id of the experiment being updated, not that of any temporary experiment.
        return expId;
    }

}
