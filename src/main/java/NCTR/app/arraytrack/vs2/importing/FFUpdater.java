/*
 * Updates the hybridizations of an existing experiment from a hybridization file by loading the
 * file into a temporary experiment and then merging that into the target experiment. launchUpdates
 * shows a progress dialog and starts a worker thread that does all the work on one connection with
 * autocommit off. The steps run in order: createTempExp, then doTempHybImports through
 * createImporter, then an error prompt, then mergeTempExpIntoOrig, then a summary prompt that
 * decides between commit and rollback. During the merge, findOrigHybId and its three helpers match
 * each imported hybridization to one in expId. Because the steps share one transaction, a cancel
 * or a failure rolls back the work done on that connection.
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
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class FFUpdater {

  /**
   * Id of the existing experiment being updated, which every lookup and merge statement targets;
   * the temporary experiment's id is passed around separately.
   */
  long expId;
  /**
   * This field and the next four are only held here so that createImporter can pass them to
   * HybsOnlyFFImporter.
   */
  File hybsFile;
  Map<String, Object> fixedVals;
  Map<String, List<String>> fieldValSrcComponents;
  Map<String, Func<Object, Object>> valStoragePrepFuncs;
  Map<String, Object> options;
  /**
   * When true, imported hybridizations without a match are deleted along with the temporary
   * experiment instead of being moved into expId; the summary wording switches between ignored and
   * inserted to match.
   */
  boolean updateOnly = true;


  /**
   * Stores the arguments as given; the file is not read until createImporter builds the importer.
   */
  public FFUpdater(long exp_id, File hybs_file, Map<String, Object> fixed_vals,
                   Map<String, List<String>> field_val_src_components,
                   Map<String, Func<Object, Object>> val_storage_prep_funcs,
                   Map<String, Object> opts) throws IOException {
    expId = exp_id;
    hybsFile = hybs_file;
    fixedVals = fixed_vals;
    fieldValSrcComponents = field_val_src_components;
    valStoragePrepFuncs = val_storage_prep_funcs;
    options = opts;
  }


  /**
   * Returns as soon as the worker thread starts; outcomes and errors reach the user through posted
   * dialogs, not through the caller.
   */
  public void launchUpdates() {
    ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(),
            "Updating Hybridizations", false);
    prog_dlg.setShowLogPanel(true);
    prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350, 100));
    prog_dlg.setVisible(true);
    // The database work runs off the calling thread so that the progress dialog can keep updating;
    // prompts come back to the Swing thread through promptShouldContinue.
    Thread updates_thr = new Thread() {
      @Override
      public void run() {
        Connection conn = null;
        try {
          conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
          // With autocommit off, the temporary experiment, the imports and the merge all stay
          // pending until the commit below or the rollbacks in the catch blocks.
          conn.setAutoCommit(false);

          // create a temporary experiment we will use for loading:
          long tmp_exp_id = createTempExp(conn);

          // load the hyb data into special temporary experiment:
          List<HybImportResults> imp_results;
          // Data loads into tmp_exp_id rather than expId, so existing rows are not touched until
          // the merge step.
          imp_results = doTempHybImports(tmp_exp_id, conn, prog_dlg);

          // if there were errors importing hybridizations, let the user decide whether to go on:
          HybImportResults.Summary res_summary = HybImportResults.summarize(imp_results);
          // Any failed data set import error triggers a prompt that shows those errors plus the
          // HTML-escaped progress log; answering No throws UserCanceledException, which leads to a
          // rollback.
          boolean have_errors = res_summary.getFailedDataSetImportErrors().size() > 0;
          if(have_errors && !promptShouldContinue(
                  new StringBuilder("<html><body>Initial scanning of update information for ")
                          .append(imp_results.size()).append(" hybridizations completed with some errors.<br>")
                          .append("The following hybridizations had errors that will prevent them from being updated:")
                          .append("<ul><li>").append(StringUtilities.stringFrom(
                                  res_summary.getFailedDataSetImportErrors(), "</li><li>"))
                          .append("</li></ul>").append("<br><hr><H2>Import Log</H2><br>")
                          .append(StringUtilities.escapeForHTML(prog_dlg.getLogText()))
                          .append("</body></html>").toString(),
                  "<html><body><b>Do you want to continue with the updates despite the errors?</b><br>If you answer NO, then no changes will take effect.</body></html>")) {
            throw new UserCanceledException();
          }

          // merge the data:
          MergeResults2 merge_res = mergeTempExpIntoOrig(tmp_exp_id, imp_results, conn, prog_dlg);

          // prompt the user to check if they want to make the changes perminant:
          prog_dlg.postClose();
          // The progress dialog is closed first so that the summary prompt stands alone. For
          // example, 5 matched, 2 untouched existing and 1 unmatched new give "5 updated", "2 not
          // updated" and "1 ignored" while updateOnly is true.
          String summary_html = new StringBuilder("<html><body><H2>Results Summary</H2>")
                  .append("<ul>").append("<li><b>").append(merge_res.getUpdatedHybsNames().size())
                  .append("</b> hybridizations <b>updated</b></li>")
                  .append("<li><b>").append(merge_res.getUnmatchedOldHybsNames().size())
                  .append("</b> existing hybridizations <b>not updated</b> (not matched)</li>")
                  .append("<li><b>").append(merge_res.getUnmatchedNewHybsNames().size())
                  .append("</b> new hybridizations <b>").append(updateOnly ? "ignored" : "inserted").append("</b> (not matched)</li>")
                  .append("</ul>")
                  .append("<p><hr>").append("<H2>Details</H2>")
                  .append("<H3>Updated Hybridizations</H3>")
                  .append("<ul><li>")
                  .append(StringUtilities.stringFrom(merge_res.getUpdatedHybsNames(),
                          "</li><li>")).append("</li></ul>")
                  .append("<hr>")
                  .append("<H3>Existing Hybridizations Which Were Not Updated</H3>")
                  .append("<ul><li>")
                  .append(StringUtilities.stringFrom(merge_res.getUnmatchedOldHybsNames(),
                          "</li><li>")).append("</li></ul>")
                  .append("<hr>")
                  .append("<H3>New / Unrecognized Hybridizations Which Were ")
                  .append(updateOnly ? "Ignored" : "Inserted").append("</H3>")

                  .append("<ul><li>")
                  .append(StringUtilities.stringFrom(merge_res.getUnmatchedNewHybsNames(),
                          "</li><li>")).append("</li></ul>")
                  .append("</body></html>")
                  .toString();
          // Only a Yes answer reaches the commit; No throws, and the catch below undoes the merge
          // and the temporary experiment.
          if(!promptShouldContinue(summary_html,
                  "<html><body><b>Do you want to make these changes permanent?</b><br>If you answer NO, then no changes will take effect.</body></html>")) {
            throw new UserCanceledException();
          }
          conn.commit();
          // The content tree is refreshed only after a successful commit, so it shows the new
          // state.
          ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
        } catch(UserCanceledException uce) {
          // A rollback failure is only logged to stderr; the user still gets the cancellation
          // message.
          try {
            conn.rollback();
          } catch(SQLException se) {
            System.err.println(new StringBuilder("Error during rollback(): ")
                    .append(se.getMessage()).toString());
          }
          Utils.postDialog("Canceled: no changes took effect.", "Canceled",
                  JOptionPane.INFORMATION_MESSAGE);
        } catch(Throwable t) {
          t.printStackTrace();
          if(conn != null) {
            try {
              conn.rollback();
            } catch(SQLException se) {
              System.err.println(new StringBuilder("Error during rollback(): ")
                      .append(se.getMessage()).toString());
            }
          }
          Utils.postDialog(new StringBuilder("Error: ").append(t.getMessage())
                  .append("\nNo changes will take effect.").toString(),
                  "Error", JOptionPane.ERROR_MESSAGE);
        } finally {
          // The close is repeated here so the dialog also closes on the error and cancel paths; on
          // success it was already closed before the summary.
          prog_dlg.postClose();
          if(conn != null) {
            try {
              conn.close();
            } catch(SQLException se) {
              System.err.println(new StringBuilder("While trying to close connection: ")
                      .append(se).toString());
            }
          }
        }
      }
    };
    updates_thr.start();
  }


  /**
   * The importer is bound to the temporary experiment and runs on the shared connection, so its
   * inserts join the pending transaction; launchUpdates reports the size of the returned list as
   * the number of hybridizations scanned.
   */
  public List<HybImportResults> doTempHybImports(
          long tmp_exp_id,
          Connection conn,
          ProgressDialog prog_dlg)
          throws SQLException, IOException, NoSuitableCoordsConverterException,
          ColumnFieldAssociationException, UserCanceledException, FileFormatException
  {
    HybsOnlyFFImporter ht_importer = createImporter(tmp_exp_id);
    return ht_importer.doImports(conn, prog_dlg);
  }


  /** Locates existing hybridizations which match newly imported ones, and replaces
   *  the hybridization, sample, and related details of the original with the
   *  newly loaded ones.  In update-only mode, hybridizations which do not match are ignored.
   *  @return The names of updated hybridizations, of unmatched new ones, and of unmatched existing ones. */
  protected MergeResults2 mergeTempExpIntoOrig(
          long tmp_exp_id, List<HybImportResults> hyb_import_results,
          Connection conn, ProgressDialog prog_dlg) throws SQLException, MultipleMatchesException2
  {
    // The bar uses fixed points: the matching loop spans from 20 to about 55, followed by steps at
    // 55, 60, 80, 90 and 95.
    if(prog_dlg != null) prog_dlg.postSetRange(0, 100);
    List<String> unmatched_new_hybs_names = new ArrayList<String>();
    Statement stmt = conn.createStatement();
    List<Long> matched_orig_hyb_ids = new ArrayList<Long>();
    List<String> matched_new_hyb_names = new ArrayList<String>();
    // The 35-point share is truncated per result: 10 results give 3 each, ending the loop at 50;
    // more than 35 results give 0. With an empty list the value is Integer.MAX_VALUE, but the loop
    // never uses it.
    int prog_incr = (int) (35.0/hyb_import_results.size());
    int prog_val = 20;
    if(prog_dlg != null) prog_dlg.post("Reassigning existing data to new hybridizations", prog_val);
    for(HybImportResults hyb_imp_res : hyb_import_results) {
      String new_hyb_name = hyb_imp_res.getHybName();
      // A MultipleMatchesException2 from any lookup aborts the whole merge, and the caller rolls
      // back.
      long orig_hyb_id = findOrigHybId(hyb_imp_res, conn);
      if(prog_dlg != null) {
        prog_dlg.post(new StringBuilder("Reassigning existing data to ").append(new_hyb_name).toString(), prog_val);
        prog_val += prog_incr;
      }

      // The images of the matched original are repointed to the temporary hybridization with the
      // imported name. This must happen before the originals are deleted below, so that image data
      // survives the swap.
      if(orig_hyb_id != -1) {  // UPDATE imgs for each matching import result
        stmt.executeUpdate(new StringBuilder("UPDATE Image i SET i.hybid = (")
                .append("SELECT h_new.hybid FROM Hybridization h_new ")
                .append("WHERE h_new.expid = ").append(tmp_exp_id)
                .append(" AND h_new.hybname = '").append(SQLUtils.escapeQuotes(new_hyb_name)).append("'")
                .append(")\n")
                .append("WHERE i.hybid = ").append(orig_hyb_id).toString());
        matched_new_hyb_names.add(new_hyb_name);
        matched_orig_hyb_ids.add(orig_hyb_id);
      } else {
        // Unmatched imports are reported; in update-only mode they are deleted with the temporary
        // experiment later.
        unmatched_new_hybs_names.add(hyb_imp_res.getHybName());
      }
    }

    if(prog_dlg != null) prog_dlg.post("Deleting old hybridizations", 55);
    // The originals are removed while the replacements are still in the temporary experiment, so
    // the query below sees only the existing hybridizations that were not matched.
    if(matched_orig_hyb_ids.size() > 0) {
      stmt.executeUpdate(new StringBuilder("DELETE FROM Hybridization h ")
              .append("WHERE ").append(SQLUtils.sqlInList("h.hybid", matched_orig_hyb_ids)).toString());
    }

    // hyb names still left in the original experiment are the ones which were not matched:
    ResultSet unmatched_old_rs = stmt.executeQuery(
            new StringBuilder("SELECT hybname FROM Hybridization WHERE expid = ")
                    .append(expId).toString());
    List<String> unmatched_old_hyb_names = new ArrayList<String>();
    while(unmatched_old_rs.next()) {
      unmatched_old_hyb_names.add(unmatched_old_rs.getString(1));
    }

    // the samples are a bit trickier, because we need to use the old names of the samples
    // to associated with new ids.  This is because updated samples will have the same
    // names in the file, whereas their ids will change:
    if(prog_dlg != null) {
      prog_dlg.post("Assigning new samples to existing hybridizations where names match", 60);
    }
    // This affects the hybridizations still in expId. When a hybridization's first sample has a
    // namesake in the temporary experiment, it is repointed to that namesake; for example, old
    // "S1" id 10 becomes new "S1" id 57. The IN filter leaves other samples alone, because for
    // them the subquery would yield null.
    stmt.executeUpdate(new StringBuilder("UPDATE Hybridization h SET h.sampleid1 = ( ")
            .append("SELECT s_new.sampleid FROM Sample s_new ")
            .append("WHERE s_new.expid = ").append(tmp_exp_id)
            .append(" AND s_new.samplename = (")
            .append("SELECT s_orig.samplename FROM Sample s_orig ")
            .append("WHERE s_orig.sampleid = h.sampleid1) ")
            .append(") ")
            .append("WHERE h.expid = ").append(expId).append(" AND h.sampleid1 IN ")
            .append("(")
            .append(" SELECT s_old.sampleid FROM Sample s_old ")
            .append("WHERE s_old.expid = ").append(expId)
            .append("  AND s_old.samplename IN (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = ")
            .append(tmp_exp_id).append(")")
            .append(")").toString());
    // Applies the same repointing as above to the second sample column.
    stmt.executeUpdate(new StringBuilder("UPDATE Hybridization h SET h.sampleid2 = ( ")
            .append("SELECT s_new.sampleid FROM Sample s_new ")
            .append("WHERE s_new.expid = ").append(tmp_exp_id)
            .append(" AND s_new.samplename = (")
            .append("SELECT s_orig.samplename FROM Sample s_orig ")
            .append("WHERE s_orig.sampleid = h.sampleid2) ")
            .append(") ")
            .append("WHERE h.expid = ").append(expId).append(" AND h.sampleid2 IN ")
            .append("(")
            .append(" SELECT s_old.sampleid FROM Sample s_old ")
            .append("WHERE s_old.expid = ").append(expId)
            .append("  AND s_old.samplename IN (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = ")
            .append(tmp_exp_id).append(")")
            .append(")").toString());

    if(prog_dlg != null) prog_dlg.post("Removing old samples", 80);
    // Child rows of the old samples being replaced are deleted before the samples themselves,
    // starting here with RodentInfo and HumanInfo.
    stmt.executeUpdate(new StringBuilder("DELETE FROM RodentInfo ri WHERE ri.sampleid IN (")
            .append(" SELECT s.sampleid FROM Sample s ")
            .append("WHERE s.expid = ").append(expId).append(" AND s.samplename IN ")
            .append(" (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = ").append(tmp_exp_id).append(")")
            .append(")").toString());
    stmt.executeUpdate(new StringBuilder("DELETE FROM HumanInfo hi WHERE hi.sampleid IN (")
            .append(" SELECT s.sampleid FROM Sample s ")
            .append("WHERE s.expid = ").append(expId).append(" AND s.samplename IN ")
            .append(" (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = ").append(tmp_exp_id).append(")")
            .append(")").toString());

    // Doses are found through their treatment ids, so they must be deleted before VivoTrt;
    // reversing the order would leave this subquery empty and the doses in place.
    stmt.executeUpdate(new StringBuilder("DELETE FROM VivoDose d ")
        .append("WHERE d.vivotrtid IN (")
        .append("SELECT t.vivotrtid FROM VivoTrt t WHERE t.sampleid IN (")
        .append(" SELECT s.sampleid FROM Sample s ")
        .append("WHERE s.expid = ").append(expId).append(" AND s.samplename IN ")
        .append(" (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = ").append(tmp_exp_id).append(")")
        .append(")")
        .append(")").toString());
    stmt.executeUpdate(new StringBuilder("DELETE FROM VivoTrt t WHERE t.sampleid IN (")
          .append(" SELECT s.sampleid FROM Sample s ")
          .append("WHERE s.expid = ").append(expId).append(" AND s.samplename IN ")
          .append(" (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = ").append(tmp_exp_id).append(")")
          .append(")").toString());
    // Uses the same dose-before-treatment order for the in-vitro tables.
    stmt.executeUpdate(new StringBuilder("DELETE FROM VitroDose d ")
        .append("WHERE d.vitrotrtid IN (")
        .append("SELECT t.vitrotrtid FROM VitroTrt t WHERE t.sampleid IN (")
        .append(" SELECT s.sampleid FROM Sample s ")
        .append("WHERE s.expid = ").append(expId).append(" AND s.samplename IN ")
        .append(" (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = ").append(tmp_exp_id).append(")")
        .append(")")
        .append(")").toString());
    stmt.executeUpdate(new StringBuilder("DELETE FROM VitroTrt t WHERE t.sampleid IN (")
            .append(" SELECT s.sampleid FROM Sample s ")
            .append("WHERE s.expid = ").append(expId).append(" AND s.samplename IN ")
            .append(" (SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = ").append(tmp_exp_id).append(")")
            .append(")").toString());
    // The old samples go last, once their children are gone and no remaining hybridization in
    // expId refers to them.
    stmt.executeUpdate(new StringBuilder("DELETE FROM Sample s WHERE s.expid = ").append(expId)
            .append(" AND s.samplename IN ")
            .append("(SELECT s_new.samplename FROM Sample s_new WHERE s_new.expid = ").append(tmp_exp_id).append(")")
            .toString());

    if(prog_dlg != null) prog_dlg.post("Moving new hybridizations into experiment", 90);
    // In update-only mode, only the temporary hybridizations whose names matched are moved, and
    // the statement is skipped when none matched; otherwise every temporary hybridization is
    // moved.
    if(!updateOnly || matched_new_hyb_names.size() > 0) {
      stmt.executeUpdate(new StringBuilder("UPDATE Hybridization SET expid = ").append(expId)
              .append(" WHERE expid = ").append(tmp_exp_id)
              .append(updateOnly ? new StringBuilder(" AND (")
                      .append(SQLUtils.sqlInList("hybname", matched_new_hyb_names, true)).append(")").toString() : "").toString());
    }

    if(prog_dlg != null) prog_dlg.post("Moving new samples into experiment");
    // Every sample in the temporary experiment is moved, whether or not a moved hybridization uses
    // it.
    stmt.executeUpdate(new StringBuilder("UPDATE Sample SET expid = ").append(expId)
            .append(" WHERE expid = ").append(tmp_exp_id).toString());


    if(prog_dlg != null) prog_dlg.post("Cleaning up temporary experiment", 95);
    // Empties the temporary experiment of hybridizations before the experiment row itself is
    // deleted.
    if(updateOnly) {  // for strictly update-only mode, we will delete all remaining hyb's, if any:
      stmt.executeUpdate(new StringBuilder("DELETE FROM Hybridization WHERE expid = ")
              .append(tmp_exp_id).toString());
    }
    stmt.executeUpdate(new StringBuilder("DELETE FROM Exp WHERE expid = ")
            .append(tmp_exp_id).toString());
    stmt.close();
    return new MergeResults2(matched_new_hyb_names, unmatched_new_hybs_names, unmatched_old_hyb_names);
  }


  /** Determines the id of the existing hybridization matching given hyb import results, trying
   *  the hyb name, then the CEL file name, then the data file name.
   *  @param  hyb_imp_res Result of importing a hybridization which might or might not already exist in the database.
   *  @return The Hyb id of existing hybridization matching imported hyb, else -1 if no match found. */
  protected long findOrigHybId(HybImportResults hyb_imp_res, Connection conn)
          throws SQLException, MultipleMatchesException2
  {
    // try finding by hyb name:
    if(hyb_imp_res.getHybName() != null) {
      // The first key that finds a match wins, and later keys are not tried; a duplicate match at
      // any tried key throws instead of falling through.
      long hybid = findOrigHybIdByHybName(hyb_imp_res.getHybName(), conn);
      if(hybid != -1) return hybid;
    }
    // try finding by CEL file name:
    if(hyb_imp_res.getCelFileName() != null) {
      long hybid = findOrigHybIdByCelFileName(hyb_imp_res.getCelFileName(), conn);
      if(hybid != -1) return hybid;
    }
    if(hyb_imp_res.getDataFileName() != null) {
      long hybid = findOrigHybIdByDataFileName(hyb_imp_res.getDataFileName(), conn);
      if(hybid != -1) return hybid;
    }
    // -1 means all three keys were null or matched nothing.
    return -1;
  }

  /** Determines the Hyb id for given hyb name, else -1 if hybridization with same name not found.
   *  @param  hyb_name A hybridization name.
   *  @return The Hyb id of existing hybridization with name == hyb_name, else -1 if hybridization with same name not found. */
  protected long findOrigHybIdByHybName(String hyb_name, Connection conn)
          throws SQLException, MultipleMatchesException2
  {
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      // Compares names exactly (case-sensitive) within expId; the name is concatenated into the
      // SQL, hence the quote escaping.
      ResultSet rs = stmt.executeQuery(new StringBuilder("SELECT h.hybid FROM Hybridization h WHERE h.expid = ")
              .append(expId)
              .append(" AND h.hybname = '").append(SQLUtils.escapeQuotes(hyb_name))
              .append("'").toString());
      if(!rs.next()) return -1;
      long hybid = rs.getLong(1);
      // A second row means duplicate names, so the method throws rather than picking one.
      if(rs.next()) {
        throw new MultipleMatchesException2(new StringBuilder("Multiple hybridizations have name \"")
                .append(hyb_name).append("\" in experiment ").append(expId).append("!\n")
                .append("This should not be possible, and indicates database misconfigureation.\n")
                .append("Please contact ArrayTrack support.").toString());
      }
      return hybid;
    } finally {
      if(stmt != null)  stmt.close();
    }
  }


  /** Determines the Hyb id for given CEL file name, else -1 if hybridization with CEL not found.
   *  @param  celfile_name A CEL file name.
   *  @return The Hyb id of existing hybridization with CEL file name == celfile_name, else -1. */
  protected long findOrigHybIdByCelFileName(String celfile_name, Connection conn)
          throws SQLException, MultipleMatchesException2
  {
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      // Both sides are upper-cased, so "chip1.CEL" matches a stored "CHIP1.cel". DISTINCT counts
      // one hybridization once even across several images or raw data rows, and the inner joins
      // mean only hybridizations with image and raw data rows can match.
      ResultSet rs = stmt.executeQuery(new StringBuilder("SELECT DISTINCT h.hybid FROM Hybridization h, Image i, ArrayRawData ard ")
              .append("WHERE i.hybid = h.hybid AND ard.imageid = i.imageid ")
              .append("AND h.expid = ").append(expId)
              .append(" AND UPPER(ard.celldatafilename) = '").append(SQLUtils.escapeQuotes(celfile_name.toUpperCase()))
              .append("'").toString());
      if(!rs.next()) return -1;

      long hybid = rs.getLong(1);
      // A second distinct hybridization with this CEL name throws rather than picking one.
      if(rs.next()) {
        throw new MultipleMatchesException2(new StringBuilder("Multiple hybridizations have cel file named \"")
                .append(celfile_name).append("\".").toString());
      }
      return hybid;
    } finally {
      if(stmt != null)  stmt.close();
    }
  }

  /**
   * Works like the CEL lookup but checks rawdatafilename; it returns -1 when no hybridization in
   * expId has that file.
   */
  protected long findOrigHybIdByDataFileName(String datafile_name, Connection conn)
          throws SQLException, MultipleMatchesException2
  {
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(new StringBuilder("SELECT DISTINCT h.hybid FROM Hybridization h, Image i, ArrayRawData ard ")
              .append("WHERE i.hybid = h.hybid AND ard.imageid = i.imageid ")
              .append("AND h.expid = ").append(expId)
              .append(" AND UPPER(ard.rawdatafilename) = '").append(SQLUtils.escapeQuotes(datafile_name.toUpperCase()))
              .append("'").toString());
      if(!rs.next()) return -1;

      long hybid = rs.getLong(1);
      if(rs.next()) {
        throw new MultipleMatchesException2(new StringBuilder("Multiple hybridizations have data file named \"")
                .append(datafile_name).append("\".").toString());
      }
      return hybid;
    } finally {
      if(stmt != null)  stmt.close();
    }
  }
  
  /** Creates an experiment and returns its id, which will be unique within in this particular database. 
   *  @return The value for the newly created experiment id. */
  protected static long createTempExp(Connection conn) throws SQLException {
    PreparedStatement stmt = null;
    try {
      // The id comes from the S_EXP sequence. The title is "tmp_", the upper-cased user name, "_"
      // and the current epoch milliseconds.
      long tmp_exp_id = Utils.nextSeqVal("S_EXP", conn);
      String tmp_exp_title = new StringBuilder("tmp_").append(ArrayTrackDesk.getSharedInstance().getUserNameUpper())
              .append("_").append(System.currentTimeMillis()).toString();
      // The stored procedure is used only for schema version 18.0 or later on a user-specific
      // schema connection; otherwise a plain insert is used.
      boolean exp_creation_proc_usable =
              ArrayTrackDesk.isSchemaVersionAtLeast(new BigDecimal("18.0")) &&
                      ArrayTrackDesk.isConnectionToUserSpecificSchema();
      if(exp_creation_proc_usable) {  // use the stored procedure where the schema supports it:
        // prepareCall returns a CallableStatement, which is a PreparedStatement, so one variable
        // and one finally block serve both branches.
        stmt = conn.prepareCall("{call secureops.create_exp_with_mgt_perm(?,?)}");
        stmt.setLong(1, tmp_exp_id);
        stmt.setString(2, tmp_exp_title);
        stmt.executeUpdate();
      } else {
        stmt = conn.prepareStatement("INSERT INTO Exp(expid, exptitle) VALUES(?,?)");
        stmt.setLong(1, tmp_exp_id);
        stmt.setString(2, tmp_exp_title);
        stmt.executeUpdate();
      }
      return tmp_exp_id;
    } finally {
      if(stmt != null) stmt.close();
    }
  }


  /** Prompts the user with request to continue operation.
   *  @param  details_html Additional details which will be displayed in formatted HTML in a scrollable area.
   *  @param  yes_no_question_html A description of the operation and the question the user will answer "Yes" or "No" to.
   *  @return true IFF the user chooses "Yes".
   *  @throws InvocationTargetException, InterruptedException  */
  protected boolean promptShouldContinue(final String details_html, final String yes_no_question_html)
          throws InvocationTargetException, InterruptedException
  {
    // The holder lets the Runnable hand its answer back to the calling thread and starts as false.
    final Holder<Boolean> should_continue_holder = new Holder<Boolean>(false);
    Runnable r = new Runnable() {
      @Override
      public void run() {
        JComponent ed_comp;
        try {
          JEditorPane ed_pane = new JEditorPane(details_html);
          ed_pane.setEditable(false);
          ed_pane.setEnabled(true);
          ed_comp = ed_pane;
        }
        catch(IOException ioe) {
          // If the editor pane constructor throws IOException, a JLabel displays the same HTML
          // string instead.
          ed_comp = new JLabel(details_html);
        }
        JScrollPane msg_scroller = new JScrollPane(ed_comp);
        msg_scroller.setPreferredSize(new Dimension(400, 300));
        // Keeps the view at the top so the summary is seen first.
        msg_scroller.getVerticalScrollBar().setValue(0);
        JPanel msg_pnl = new JPanel(new BorderLayout());
        msg_pnl.add(msg_scroller, BorderLayout.CENTER);
        msg_pnl.add(new JLabel(yes_no_question_html), BorderLayout.SOUTH);
        // Blocks until the user answers; only Yes yields true, while No or closing the dialog
        // yields false.
        int continue_answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), msg_pnl, "Continue?", JOptionPane.YES_NO_OPTION);
        should_continue_holder.set(continue_answer == JOptionPane.YES_OPTION);
      }
    };
    // invokeAndWait cannot be called from the event dispatch thread, so it is run directly there;
    // from the worker thread, invokeAndWait blocks until the user answers.
    if (SwingUtilities.isEventDispatchThread()) r.run();
    else SwingUtilities.invokeAndWait(r);
    return should_continue_holder.get();
  }
  
  
  /**
   * Builds a fresh importer for the given experiment id with the stored settings; launchUpdates
   * passes the temporary id.
   */
  public HybsOnlyFFImporter createImporter(long exp_id) throws IOException, FileFormatException {
    return new HybsOnlyFFImporter(
            exp_id, hybsFile, fixedVals, fieldValSrcComponents, valStoragePrepFuncs, options,
            ArrayTrackDesk.getSharedInstance());
  }

  public long getExpId() { return expId; }
}
