/*
 * Normalizes raw array datasets the user has selected and stores the results in the database.
 * promptNormalizeData splits the selection into raw datasets (dataType 0) and already-normalized
 * ones. It checks permission, asks whether to go on past normalized ones, works out which channel
 * types the method must handle, and gets a method choice. It then hands only the raw descriptors
 * to launchWritingNormalizations. That method starts one background thread, which either gives a
 * batch-capable method a GeneMatchedDataProducer over every dataset, or loads, normalizes and
 * writes each dataset in turn through writeNormalizedDataSet, which stores one Normalization row
 * and its Intensity rows in a single transaction. instantiateNormMethodImpl builds a method object
 * by reflection from a descriptor.
 */
package NCTR.app.arraytrack.vs2.normalization;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DatabaseDataLoadingTask;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.DbDataSetId;
import NCTR.app.arraytrack.vs2.GeneMatchedDataProducer;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.util.Filter;
import NCTR.util.ListUtilities;
import NCTR.util.swing.ProgressDialog;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Utilities for normalization utils.
 */
public class Normalizations {
  
  /**
   * Prompts the user to select a normalization method and writes a normalized 
   *   Normalization and Intensity rows for each of the passed DbDataSetDescr's.
   * If one or more of the passed data set descriptions indicate that the 
   *   dataset is already normalized, a warning is posted to as much that these 
   *   datasets will be ignored.  User can continue at this point or abort.
   * If the user selectes a normalization method that does not apply to one of 
   *   the data sets (e.g. a one-channel-only norm method is selected but some 
   *   of the selected data sets are two-channel), an error is posted and the
   *   method returns without writing anything.
   */
  public static void promptNormalizeData(List<DbDataSetDescr> dset_descrs,
                                         String default_norm_method_name)
  {
    // Only descriptors with dataType 0 go in here, and only they are passed on for normalization;
    // the list is sized to the input because at most every entry lands here.
    List<DbDataSetDescr> raw_dset_descrs = new ArrayList<DbDataSetDescr>(dset_descrs.size());
    Set<Long> ard_ids = new HashSet<Long>();  // ArrayRawData ids (as opposed to normalization ids)
    Set<Long> norm_ids = new HashSet<Long>();
    // Experiment ids are gathered from every descriptor, normalized ones included, so the
    // permission check covers the whole selection.
    Set<Long> exp_ids = new HashSet<Long>();
    for(DbDataSetDescr dset: dset_descrs) {
      exp_ids.add(dset.expId());
      if(dset.dataType() == 0) {
        ard_ids.add(dset.dataId());
        raw_dset_descrs.add(dset);
      }
      else {
        // Any non-zero dataType counts as already normalized; being a set, a repeated id is
        // counted once in the warning below.
        norm_ids.add(dset.dataId()); } }
    
    ArrayTrackDesk desk = ArrayTrackDesk.getSharedInstance();
    
    
    // Permission is checked before any other prompt, and a refusal returns with nothing written.
    if(!desk.canUserNormalizeAll(exp_ids)) {
      JOptionPane.showMessageDialog(
        desk, "You do not have permission to normalize data in one or more of the selected experiments.\n" +
        "Contact the experiment owner to request this privilege.",
        "Permission Denied", JOptionPane.INFORMATION_MESSAGE);
      return; }
    
    // The message compares distinct normalized ids with the total selection, e.g. "2 of the 5
    // selected datasets"; No, Cancel or closing the dialog all abort.
    if(norm_ids.size() > 0) {
      if(JOptionPane.showConfirmDialog(
          desk, new StringBuilder().append(norm_ids.size()).append(" of the ").append(dset_descrs.size()).
            append(" selected datasets are already normalized and so will ").
            append("be ignored.\n").append("Do you want to continue?").toString(),
          "Some Datasets Already-Normalized", JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) 
      {
        return; }}
    
    ApplyableNormMethod applyable_nm = null;
    
    try {
      // The returned count sets both flags: 1 needs one-channel support, 2 needs two-channel
      // support, and 3 sets both, so the chosen method must handle both kinds.
      int num_chs = Utils.numChannelsForRawDataSets(new ArrayList<Long>(ard_ids));
      boolean must_apply_to_one_ch_data = num_chs == 1 || num_chs == 3;
      boolean must_apply_to_two_ch_data = num_chs == 2 || num_chs == 3;
      
      // The whole selection, not just the raw part, is passed to the prompt; a null result means
      // no method was chosen, and nothing is launched.
      applyable_nm = NormMethodSelectionPanel.promptGetNormMethodSelection(
                                                 default_norm_method_name,
                                                 must_apply_to_one_ch_data,
                                                 must_apply_to_two_ch_data, true,
                                                 dset_descrs);
      if(applyable_nm != null) {
        // Returns right after the worker thread starts; all loading and writing happens in the
        // background.
        launchWritingNormalizations(applyable_nm, raw_dset_descrs);
      }
      
    }
    catch(SQLException se) {
      // Reached when the channel-count lookup or the selection step raises SQLException; no
      // normalization has started at this point.
      System.err.println(se);
      JOptionPane.showMessageDialog(
        desk, new StringBuilder("Error fetching number of channels for datasets: ").append(se).
          append("\nThis is probably a programming error, please report it ").append("to the NCTR staff.").toString(),
        "Error", JOptionPane.ERROR_MESSAGE); }
    
    catch(NormalizationException ne) {
      System.err.println(ne);
      // NormalizationException here means the chosen method does not fit the channel types of the
      // selection, so nothing is written.
      JOptionPane.showMessageDialog(
        desk, "The selected method does not apply to one or more of the selected data sets.",
        "Method Not Applicable", JOptionPane.ERROR_MESSAGE); }
    
  }
  
  
  
  

  
  /**
   * Applies the passed norm method to the passed dataset descr's in a
   *   background thread and writes the normalized data to the database.
   */
  public static void launchWritingNormalizations(
          ApplyableNormMethod applyable_nm,
          List<DbDataSetDescr> raw_dset_descrs)
  {
    // Values are copied into finals so the anonymous Thread classes below can read them.
    final NormMethodDescr method_descr = applyable_nm.normMethodDescr;
    final INormMethod norm_method = applyable_nm.normMethod;
    // The dialog is created and shown on the calling thread; the workers only post text to it and
    // close it through postClose.
    final ProgressDialog prog_dlg = 
                  new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Normalizing", false);
    prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
    prog_dlg.setVisible(true);
    // Suffix added to every stored description, e.g. ", gl = <list id> matched by <field>", or
    // empty when no filtering gene list was chosen.
    final String maybe_gl_descr = 
            applyable_nm.filteringGeneList != null ? 
            new StringBuilder(", gl = ").
                append(applyable_nm.filteringGeneList.getBriefIdentifyingString()).
                append(" matched by ").append(applyable_nm.filteringGeneListMatchField).toString() : 
            "";

    // Batch-capable methods get all datasets at once and do their own writing; other methods are
    // driven dataset by dataset below.
    if(applyable_nm.normMethod.supportsBatchWriting()) {
      // One producer covers every raw dataset, matched on "SPOTID", and applies the filtering gene
      // list if one was chosen.
      final GeneMatchedDataProducer batch_data_producer =
              new GeneMatchedDataProducer(raw_dset_descrs, "SPOTID");

      if(applyable_nm.filteringGeneList != null) {
        batch_data_producer.setFilteringGeneList(
            applyable_nm.filteringGeneList, applyable_nm.filteringGeneListMatchField);
      }

      Thread norm_thread = new Thread() {
        public void run() {
          try {
            // The description combines the short description, the parameter values and the
            // gene-list suffix; the method reports progress through prog_dlg.
            norm_method.normalizeAndWriteBatch(
                batch_data_producer, method_descr.methodName(),
                new StringBuilder(String.valueOf(method_descr.methodShortDescr())).append(", ").
                  append(method_descr.getParamValuesDescription()).
                  append(maybe_gl_descr).toString(), prog_dlg);

            // Success closes the dialog, reports, and refreshes the contents tree; the failure
            // path only reports the error.
            prog_dlg.postClose();
            Utils.postDialog("Normalization finished successfully.", "Normalizations Finished", JOptionPane.INFORMATION_MESSAGE);
            ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
          }
          catch(NormalizationException ne) {
            prog_dlg.postClose();
            System.err.println(ne);
            Utils.postDialog("Error normalizing data:\n" + ne.getMessage(), 
                             "Normalization Error", JOptionPane.ERROR_MESSAGE); }
        }
      };
      norm_thread.start();
    }
    else {  // !applyable_nm.normMethod.supportsBatchWriting()
      // When asked, auxiliary datasets are dropped from the list by DbDataSetId, e.g. raw A, B, C
      // with auxiliary B leaves A and C to normalize.
      if(applyable_nm.auxDataSetDescrs != null && applyable_nm.excludeAuxDatasetsFromNormalization) {
        final Set<DbDataSetId> aux_dset_ids = new HashSet<DbDataSetId>();
        for(DbDataSetDescr aux_dset: applyable_nm.auxDataSetDescrs) aux_dset_ids.add(aux_dset.dbDataSetId());
        raw_dset_descrs = ListUtilities.filter(
            raw_dset_descrs, new Filter<DbDataSetDescr>() {
              public boolean passes(DbDataSetDescr dset_descr) { return !aux_dset_ids.contains(dset_descr.dbDataSetId()); }}); } 
      
      // Null when there are no auxiliary datasets, and normalize then receives null.
      final GeneMatchedDataProducer aux_data_producer = 
            applyable_nm.auxDataSetDescrs != null && applyable_nm.auxDataSetDescrs.size() > 0 ? 
            new GeneMatchedDataProducer(applyable_nm.auxDataSetDescrs, "SPOTID") : null;
      if(applyable_nm.filteringGeneList != null && aux_data_producer != null) {
        aux_data_producer.setFilteringGeneList(
          applyable_nm.filteringGeneList, applyable_nm.filteringGeneListMatchField);
      }
      // A final alias is needed because raw_dset_descrs may have been reassigned by the filter
      // above.
      final List<DbDataSetDescr> raw_dataset_descrs_ = raw_dset_descrs;
      
      Thread norm_thread = new Thread() {
        // The counters are fields of the anonymous thread and are touched only by that thread.
        int finished_count = 0;
        int success_count = 0;
        int loading_errors = 0;
        // Without an initializer this int field still starts at 0.
        int writing_errors;
        int norm_errors = 0;
        StringBuilder err_buf = new StringBuilder();

        public void run() {
          for(DbDataSetDescr dset_descr: raw_dataset_descrs_) {
            // Cancellation is checked once per dataset before loading; a dataset already underway
            // runs to completion, and after a cancel the thread exits without a summary.
            if(prog_dlg.isCanceled()) return;
            
            // Loads one dataset by type and id, synchronously on this thread through doWork, with
            // the gene-list filter if present.
            DatabaseDataLoadingTask loading_task = 
                    new DatabaseDataLoadingTask(dset_descr.dataType(), dset_descr.dataId());
            if(applyable_nm.filteringGeneList != null) {
              loading_task.setFilteringGeneList(
                applyable_nm.filteringGeneList, applyable_nm.filteringGeneListMatchField);
            }

            prog_dlg.post(new StringBuilder().append("Normalizing data set ").append(dset_descr).toString());
            loading_task.doWork();
            prog_dlg.post(new StringBuilder().append("Loading raw data set ").append(dset_descr).toString());

            // A non-null error message marks a failed load; the dataset is skipped but still
            // counts as finished.
            if(loading_task.errorMessage() != null) {
              loading_errors++;
              err_buf.append(new StringBuilder().append("Couldn't load dataset ").append(dset_descr).
                               append("\n").toString()); }
            else {
              ArrayData raw_data = loading_task.arrayData();
            
              prog_dlg.post(new StringBuilder().append("Normalizing raw data set ").
                              append(raw_data.dataSetName()).toString());
              try {
                // Each dataset is normalized on its own, sharing the same auxiliary producer,
                // which may be null.
                ArrayData normd_data = norm_method.normalize(raw_data, aux_data_producer);
                
                prog_dlg.post(new StringBuilder().append("Writing normalized data for ").
                                append(raw_data.dataSetName()).toString());
                
                String norm_descr =
                  new StringBuilder(String.valueOf(method_descr.methodShortDescr())).append(", ").
                    append(method_descr.getParamValuesDescription()).
                    append(maybe_gl_descr).toString();
                // The Normalization row is keyed to the raw data's database id; success is counted
                // only after the write returns.
                writeNormalizedDataSet(
                  normd_data, raw_data.databaseDataSetId(), method_descr.methodName(), norm_descr);
                success_count++;
              }
              catch(NormalizationException ne) { 
                System.err.println(ne);
                err_buf.append(new StringBuilder().append("Couldn't normalize dataset ").
                                 append(dset_descr).append(": ").append(ne.getMessage()).
                                 append("\n").toString());
                // A normalization failure is recorded, and the loop moves on to the next dataset.
                norm_errors++; }
              catch(SQLException se) {
                se.printStackTrace();
                System.err.println(se);
                // A write failure is rolled back inside writeNormalizedDataSet and counted
                // separately from load and normalization errors.
                writing_errors++;
                err_buf.append(new StringBuilder().append("Couldn't write normalized data for dataset").
                                 append(dset_descr).append(": ").append(se.getMessage()).
                                 append("\n").toString()); }
            
            }

            // Every dataset counts as finished whatever its outcome, so the summary fires on the
            // last one; e.g. 3 datasets with one load error end with "2 successes, 1 errors" plus
            // the message lines.
            finished_count++;
            if(finished_count == raw_dataset_descrs_.size()) {
              prog_dlg.postClose();
              Utils.postDialog(
                new StringBuilder().append(success_count).append(" successes, ").
                append(loading_errors + norm_errors + writing_errors > 0 ? 
                       new StringBuilder().append(loading_errors + norm_errors + writing_errors).
                         append(" errors\n").append(err_buf.toString()).toString() :
                       "no errors").toString(),
                "Normalizations Finished", JOptionPane.INFORMATION_MESSAGE);
              ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree(); }
            
            else {
              // Between datasets the dialog shows a running tally and the errors so far.
              prog_dlg.post(new StringBuilder().append(success_count).append(" successes ").
                append(loading_errors + norm_errors + writing_errors > 0 ? 
                       new StringBuilder(", ").append(loading_errors + norm_errors + writing_errors).
                         append(" errors\n").append(err_buf.toString()).toString() : "").toString()); }
            }
            
          }
          
      };
      norm_thread.start();
    }
    
  }
  
  
  
  /**
   * Writes a single row into NORMALIZATION and the data's rows into
   *   INTENSITY.
   */
  protected static void writeNormalizedDataSet(
          ArrayData normd_array_data, DbDataSetId raw_data_id,
          String norm_method_name, String norm_brief_descr)
    throws SQLException
  {
    // This unchecked exception is not caught by the SQLException handler in the caller.
    if(!normd_array_data.hasSpotIds()) {
      throw new IllegalArgumentException(
        "ArrayData's must have spot id's to be written into the database as " + 
          "normalized data sets"); }
    
    Connection conn = null;
    Statement stmt = null;
    ResultSet seq_rs = null;
    PreparedStatement ins_pstmt = null;
    boolean success = false;
    try {
      // Auto-commit is turned off so the Normalization row and all of its Intensity rows are
      // committed together or rolled back together.
      conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
      conn.setAutoCommit(false);
      stmt = conn.createStatement();
      // The next sequence value becomes the norm id that links the Normalization row to its
      // Intensity rows.
      seq_rs = stmt.executeQuery("SELECT S_NORMALIZATION.nextval FROM DUAL");
      seq_rs.next();
      long norm_id = seq_rs.getLong(1);
      // Values are placed into the SQL text, with string values passed through Utils.escapeQuotes;
      // the date is the current time, and normnotes is an empty string.
      stmt.executeUpdate(
        new StringBuilder("INSERT INTO Normalization (normid, arrayrawdataid, normdescr, normmethod, normbywho, normdate, normnotes)\n").
          append("VALUES(").append(norm_id).append(",").append(raw_data_id.dataId()).
          append(",").append("'").append(Utils.escapeQuotes(norm_brief_descr)).append("',").
          append("'").append(Utils.escapeQuotes(norm_method_name)).append("',").
          append("'").append(Utils.escapeQuotes(ArrayTrackDesk.getSharedInstance().getUserNameUpper())).append("',").
          append(Utils.sqlDateFromDateObject(new Date())).append(",").append("''").append(")").toString());
      
      // The norm id is built into the statement text; the seven placeholders are bound per spot,
      // and notes is always NULL.
      ins_pstmt = conn.prepareStatement(
        new StringBuilder("INSERT /* APPEND */ INTO INTENSITY (normid, spotid, intensity1, intensity2,").
          append("background1, background2, flag, flag_orig, notes) VALUES (").append(norm_id).
          append(",?,?,?,?,?,?,?,NULL)").toString());
      
      // Rows are queued in batches of at most 500, e.g. 1200 valid spots run as batches of 500,
      // 500 and 200.
      int stmts_per_batch = 500;
      int spot_ix = 0;
      while(spot_ix < normd_array_data.numSpots()) {
        int stmt_count = 0;
        while(spot_ix < normd_array_data.numSpots() && stmt_count < stmts_per_batch) {
          long spot_id = normd_array_data.spotId(spot_ix);
          // A spot id of -1 writes no row and does not count toward the batch size.
          if(spot_id != -1l) {
            // A missing channel or a NaN binds SQL NULL; new BigDecimal(float) keeps the exact
            // binary value, e.g. 0.1f gives 0.100000001490116119384765625 (scale 27), which the
            // rounding below cuts to 0.10000000.
            BigDecimal i1 = normd_array_data.hasChannel(1) && !Float.isNaN(normd_array_data.channel(1, spot_ix)) ? 
                            new BigDecimal(normd_array_data.channel(1, spot_ix)) : null;
            BigDecimal i2 = normd_array_data.hasChannel(2) && !Float.isNaN(normd_array_data.channel(2, spot_ix)) ? 
                            new BigDecimal(normd_array_data.channel(2, spot_ix)) : null;
            BigDecimal b1 = normd_array_data.hasBackground(1) && 
                            !Float.isNaN(normd_array_data.background(1, spot_ix)) ? 
                            new BigDecimal(normd_array_data.background(1, spot_ix)) : null;
            BigDecimal b2 = normd_array_data.hasBackground(2) && 
                            !Float.isNaN(normd_array_data.background(2, spot_ix)) ?
                            new BigDecimal(normd_array_data.background(2, spot_ix)) : null;
            BigDecimal flag = new BigDecimal(normd_array_data.flags(spot_ix));
            String orig_flag = normd_array_data.origFlag(spot_ix);
            
            // Round values to at most 8 decimal places
            if(i1 != null && i1.scale() > 8) i1 = i1.setScale(8, BigDecimal.ROUND_HALF_EVEN);
            if(i2 != null && i2.scale() > 8) i2 = i2.setScale(8, BigDecimal.ROUND_HALF_EVEN);
            if(b1 != null && b1.scale() > 8) b1 = b1.setScale(8, BigDecimal.ROUND_HALF_EVEN);
            if(b2 != null && b2.scale() > 8) b2 = b2.setScale(8, BigDecimal.ROUND_HALF_EVEN);
              
            ins_pstmt.setLong(1, spot_id);
            ins_pstmt.setBigDecimal(2, i1);
            ins_pstmt.setBigDecimal(3, i2);
            ins_pstmt.setBigDecimal(4, b1);
            ins_pstmt.setBigDecimal(5, b2);
            ins_pstmt.setBigDecimal(6, flag);
            ins_pstmt.setString(7, orig_flag);
            ins_pstmt.addBatch();
            stmt_count++;
          }
          spot_ix++;
        }
        // The last, shorter batch is run here; an empty batch, e.g. when every remaining spot id
        // is -1, is not executed.
        if(stmt_count > 0) ins_pstmt.executeBatch();
        
      }
      // The commit happens only after every batch has run, and success is set only once it
      // succeeds.
      conn.commit();
      success = true;
    }
    finally {
      // The nested finally makes sure the connection is rolled back and closed even if closing a
      // statement throws.
      try {
        if(seq_rs != null) seq_rs.close();
        if(stmt != null) stmt.close();
        if(ins_pstmt != null) ins_pstmt.close();
      }
      finally {
        if(conn != null) {
          // Any exception before the commit leaves success false, so every insert of this call is
          // rolled back.
          if(!success) conn.rollback();
          conn.close(); }}}
  }

  
  /**
   * Instantiates, initializes and returns the INormMethod implementation
   *   described by the NormMethodDescr.  Throws an exception if the
   *   instantiation is unsuccessful.
   */
  public static INormMethod instantiateNormMethodImpl(NormMethodDescr method_descr) throws InstantiationException {
    // The implementation class is looked up by its unqualified name inside the normalization
    // methods package.
    String uq_impl_class_name = method_descr.unqualifiedMethodImplClassName();
    Map<String, Object> param_vals = method_descr.paramValues();
    try {
      Class norm_method_class = Class.forName("NCTR.app.arraytrack.vs2.normalization.methods." + uq_impl_class_name);
      // The class needs an accessible no-arg constructor; an InstantiationException from
      // newInstance propagates unchanged.
      INormMethod norm_method = (INormMethod)norm_method_class.newInstance();
      // Parameters are applied only when the descriptor has a map; otherwise the instance keeps
      // its own defaults.
      if(param_vals != null) norm_method.setParams(param_vals);
      return norm_method; }
    catch(ClassNotFoundException cnfe) {
      System.err.println(cnfe);
      // Missing classes and access failures are both rethrown as InstantiationException carrying
      // the cause's message, so callers handle one checked type.
      throw new InstantiationException(new StringBuilder().append("Couldn't find norm method's class to instantiate: ").
                                         append(cnfe.getMessage()).toString()); }
    catch(IllegalAccessException iae) {
      System.err.println(iae);
      throw new InstantiationException(new StringBuilder().append("Got IllegalAccessException while trying to instantiate ").
                                         append("norm method: ").append(iae.getMessage()).toString()); }
  }
  
  
  
}
