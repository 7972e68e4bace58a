/*
 * Imports hybridization records and their intensity data from a tab-separated sheet into the
 * database. The constructor reads every row of the sheet up front. For each row, getFieldValue
 * derives a value per qualified field name, optionally with a sample suffix such as "<1>". It
 * takes it from source components (column names, single-quoted literals or the row index), or else
 * from fixed values, then applies an optional prep function. launchImports runs doImports on a
 * background thread over one non-autocommit connection, then on the event thread shows a summary
 * and commits or rolls back. doImports inserts samples, their side records and the hybridization,
 * then calls insertIntensityDataForHyb, which resolves and converts data files, picks column
 * selections and hands off to IntensityDataImporter.
 */
package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.FileColumnSelections;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.clustering.CallRServerException;
import NCTR.app.arraytrack.vs2.analysis.clustering.CelToTxt;
import NCTR.app.arraytrack.vs2.bioc.ClientRCelProcessor;
import NCTR.app.arraytrack.vs2.locconversion.ArrayTypeLocConverter;
import NCTR.database.Field;
import NCTR.database.schema.Schema;
import NCTR.tablelib.TableSorter;
import NCTR.util.FileFormatException;
import NCTR.util.FileUtilities;
import NCTR.util.Func;
import NCTR.util.Holder;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Holds one parsed sheet and the rules for deriving field values from it; dFmt and wrkCal are
 * reused by every insertRecord call, so all inserts made through one instance share them.
 */
public class HTImporter {
	
	
	/****************************************************************************
	 * Attributes and initialization
	 ****************************************************************************/
	
	long expId;
	
	/**
	 * Fallback values used when a field has no source components; keys are either bare qualified
	 * names or names with a sample coordinate, and getFieldValue tries the coordinate key first.
	 */
	Map<String, Object> fixedFieldValues;
	
	File hybsFile;
	/**
	 * Header names of the sheet, in column order; colIxForColName searches this list, so its
	 * positions must line up with each row in hybsFileRowData.
	 */
	List<String> hybsFileColNames;  	 
	/**
	 * One list of cell strings per data row, indexed by the same column positions as
	 * hybsFileColNames; the row index here is what lineIndex components and result row numbers
	 * (plus one) refer to.
	 */
	List<List<String>> hybsFileRowData;
	
	/**
	 * Keys may carry a sample suffix such as "<2>"; each list element is a sheet column name, a
	 * single-quoted literal or LINEINDEX_SRC_COMP, in the order they are joined.
	 */
	Map<String, List<String>> fieldValSrcComps; 
  // maps, qualified RDBMS field names => the source file columns that need to be joined to determine the
  // value we want to put in the field
	
	Map<String, Func<Object, Object>> valStoragePrepFuncs;
									//   maps fields with coords (eg. "SAMPLE.SAMPLENAME<1>") =>
									//  function to apply to value in this cell to get it ready for insertion into the db
								
	
	File dataFilesDir;
	/**
	 * When non-null, every non-CEL data file uses a clone of these selections, bypassing header
	 * matching, remembered choices and prompting.
	 */
	FileColumnSelections typicalDataFileColSels;
	/**
	 * Copied at construction; read for the three property-name constants below and
	 * "intensity_data_insert_batch_size", and passed whole to IntensityDataImporter.insertData.
	 */
	Map<String, Object> importOptions;
	
	/**
	 * Taken from the shared desk at construction; the field order it returns fixes both the column
	 * list in prepareInsertStatements and the parameter positions bound in insertRecord, so both
	 * must read the same schema.
	 */
	Schema atSchema;
	
	/**
	 * Pattern is switched between four- and two-digit years inside insertRecord and reset to four
	 * digits at the start of each date field.
	 */
	SimpleDateFormat dFmt;
	Calendar wrkCal;
	
	/**
	 * Parent for every dialog opened here; falls back to the shared desk window when none is
	 * given.
	 */
	Window owningWindow;


	/**
	 * Compared with equals before any column lookup, so a sheet column literally named lineIndex
	 * can never be referenced as a component.
	 */
	static final String LINEINDEX_SRC_COMP = "lineIndex"; 
     // source component standing for the row index

	static final int MAX_EXPECTED_COL_HDR_LINES = 200;  
       // number of leading lines searched for a known column headers line
  
	public static final String SINGLE_COMMON_INTENSITY_FILE_FORMAT_PROPERTYNAME = "common int file fmt";
    
	/**
	 * Option holding an Integer; the CEL conversion path unboxes it and, when it is positive and
	 * differs from CelToTxt.DEFAULT_NORM_TGT, tags the dataset description with it.
	 */
	public static final String NORM_TGT_VALUE_PROPERTYNAME = "norm tgt val";
	
    /**
     * Option holding a String passed to CEL conversion, except for rows whose
     * ARRAYRAWDATA.DESCRIPTION is "fRMA", which use the default microbial string instead.
     */
    public static final String NORM_USER_PARAMETERS_FOR_MAS5CALLS_PROPERTYNAME = "parameters for mas5 calls";
   
  /** Instantiate an importer for data that needs to be inserted into
    * the ArrayTrack DB, using the current shared schema of the application.
    * @param exp_id
    * @param fixed_vals
    * @param hybs_file
    * @param field_val_src_components
    * @param val_storage_prep_funcs Can pass null, otherwise maps fully qualified field names with
    *  coordinates to functions converting input values to the database values to insert.
    * @param data_files_dir
    * @param options
    * @param owning_win
    * @throws IOException
    * @throws FileFormatException
    */
  public HTImporter(long exp_id, 
  		            Map<String, Object> fixed_vals,
                    File hybs_file,
                    Map<String, List<String>> field_val_src_components,
                    Map<String, Func<Object, Object>> val_storage_prep_funcs,
                    File data_files_dir,
                    Map<String, Object> options,
                    Window owning_win)
  		throws IOException, FileFormatException {

    expId = exp_id;
    // The caller's map is copied, so the EXPID entries added below do not leak into it.
    fixedFieldValues = (fixed_vals != null ? new HashMap<String, Object>(fixed_vals) : new HashMap<String, Object>());
    hybsFile = hybs_file;
    
    // The whole sheet is read here, so an unreadable or malformed file fails construction rather
    // than the later import.
    FileUtilities.TabularStringData file_data = FileUtilities.readTabularStringData(hybs_file, true);
    hybsFileColNames = file_data.getColumnNames();
    hybsFileRowData = file_data.getRowData();
        
    // Stored by reference, so later edits the caller makes to this map change what subsequent
    // derivations and previews produce.
    fieldValSrcComps = field_val_src_components;
    
    // A null argument becomes an empty map so setStoragePrepFunction and getStoragePrepFunction
    // always have a map to use.
    valStoragePrepFuncs = (val_storage_prep_funcs != null ? val_storage_prep_funcs : new HashMap<String, Func<Object, Object>>());
    
    
    dataFilesDir = data_files_dir;
    importOptions = (options != null ? new HashMap<String, Object>(options) : new HashMap<String, Object>());
    
    atSchema = ArrayTrackDesk.getSharedInstance().getSchema();
    Long expid = new Long(expId);
    // Put after the copy, so these override any caller-supplied EXPID; they reach every row
    // through the fixed-value fallback unless a source mapping exists for the same field.
    fixedFieldValues.put("HYBRIDIZATION.EXPID", expid);
    fixedFieldValues.put("SAMPLE.EXPID", expid);
    
    dFmt = new SimpleDateFormat("MM/dd/yyyy");
    wrkCal = Calendar.getInstance();

    owningWindow = (owning_win != null ? owning_win : ArrayTrackDesk.getSharedInstance());
  }


  /****************************************************************************
   * Functions exposed for a GUI to commence data importing
   ****************************************************************************/

  public void launchImports() {
    // Modeless so the user can press cancel while the worker thread runs; postStatus turns that
    // into a UserCanceledException.
    final ProgressDialog prog_dlg = new ProgressDialog(owningWindow, "Importing Hybridizations", false);  // modeless
    prog_dlg.setShowLogPanel(true);
    prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350, 100));  // tweak
    prog_dlg.setVisible(true);
    
    // All database work runs on this thread so the event thread stays free for the progress dialog
    // and for column prompts sent back with invokeAndWait.
    Thread t = new Thread() {
      public void run() {
        Connection conn = null;
        try {
          ArrayTrackDesk atd = ArrayTrackDesk.getSharedInstance(); 
          conn = atd.getNewConnection();
          // With autocommit off, every row's inserts form one transaction, committed or rolled
          // back only after the user has seen the summary.
          conn.setAutoCommit(false);
          
          long startTimeInMillis = System.currentTimeMillis();
          
          final List<HybImportResults> imp_results = doImports(conn, prog_dlg);
          
          final HybImportResults.Summary res_summary = HybImportResults.summarize(imp_results);
          
          // Final copy so the event-thread runnable can commit, roll back and close the same
          // connection.
          final Connection conn_ = conn;
          
          // now that import is finished, continue with closing operations
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // Any failed row, bad intensity line or unconvertible flag counts as an error and
              // forces the commit question instead of an automatic commit.
              boolean have_errors = (res_summary.getFailedDataSetImportErrors().size() > 0 ||
                                     res_summary.getNumBadLines() > 0 ||
                                     res_summary.getNumFlagConversionFailureLines() > 0);
              
              String bad_datasets_msg = (res_summary.getFailedDataSetImportErrors().size() > 0 ? 
                  "The following hybridizations had errors that prevented data<br>" +
                  "being imported to them:<ul><li>" +
                  StringUtilities.stringFrom(res_summary.getFailedDataSetImportErrors(), "</li><li>") + "</li></ul>" :
                  "");
              
              String bad_lines_msg = (res_summary.getNumBadLines() > 0 ? 
                  "There were " + res_summary.getNumBadLines() + " intensity data lines encountered that had errors.<br>" +
                  "These occurred in the following hybridizations:<ul><li>" +
                  StringUtilities.stringFrom(res_summary.getBadLinesHybNames(), "</li><li>") + "</li></ul>" :
                  "");
              
              String flag_conv_failures_msg = (res_summary.getNumFlagConversionFailureLines() > 0 ? 
                  "Flag values could not be understood on " + res_summary.getNumFlagConversionFailureLines() + " lines.<br>" +
                  "See the log below for details." :
                  "");
              
              long currentTimeInMillis = System.currentTimeMillis();
              long elapsed = currentTimeInMillis - startTimeInMillis;
              Date startImportTimestamp = new Date(startTimeInMillis);
              Date endImportTimestamp = new Date(currentTimeInMillis);
              // Splits elapsed milliseconds into minutes and leftover seconds: 125300 ms gives 2
              // minutes and (125300 - 120000) / 1000 = 5 seconds.
              long elapsedMin = elapsed/60000;
              long elapsedSec = (elapsed-(elapsedMin*60000))/1000;
              
              JEditorPane ed_pane = new JEditorPane("text/html", 
                  "<html><body><H2>Import Summary</H2>" +
            	  "[Start importing: " +
            	     startImportTimestamp.toString() + "]<br>" +
                  "Import of " + imp_results.size() + " hybridizations completed " + 
                  (have_errors ? "with errors." : "without error.") + "<br>" + 
                  bad_datasets_msg + "<br>" +
                  bad_lines_msg + "<br>" +
                  flag_conv_failures_msg + 
                  "[End importing: " +
                      endImportTimestamp.toString() + "]<br><br>" +
                  "Total time elapsed: "+ elapsedMin + " Minutes and "+ elapsedSec + " Seconds<br>" +
                  "<hr><H2>Detailed Import Log</H2><br>" +
                  StringUtilities.escapeForHTML(prog_dlg.getLogText()) +
                  "</body></html>");
              ed_pane.setEditable(false);
              final JScrollPane msg_scroller = new JScrollPane(ed_pane);
              // Closes the progress dialog before the summary dialog is shown; the log text has
              // already been copied into the pane above.
              prog_dlg.postClose();
              
              boolean commit_attempted = false;
              
              try {
                msg_scroller.setPreferredSize(new Dimension(400, 300));  // tweak
                // Deferred so the scroll reset happens after the pane has been laid out, leaving
                // the summary scrolled to its top.
                SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    ed_pane.setCaretPosition(0);
                    msg_scroller.getVerticalScrollBar().setValue(0);
                  }
                });
                
                if (have_errors) {
                  JPanel msg_pnl = new JPanel(new BorderLayout());
                  msg_pnl.add(msg_scroller, BorderLayout.CENTER);
                  msg_pnl.add(new JLabel("<html><body><b>Do you want to commit the " +
                                         "data that was imported?</b><br>" +
                                         "If you answer NO, then no changes will take effect.<br>" +
                                         "(You can save the log above before you choose.)</body></html>"), BorderLayout.SOUTH);
                  Object[] options = new Object[]{"Yes", "No", "Save Log"};
                  
                  boolean isDone = false;
                  // Save Log keeps the dialog open; only Yes, No or closing the window ends the
                  // loop.
                  while (!isDone) {
                    int commit_answer = JOptionPane.showOptionDialog(owningWindow, 
                        msg_pnl, 
                        "Errors", JOptionPane.DEFAULT_OPTION,
                        JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
                    
                    // Index 2 is the third option, "Save Log"; option 0 is "Yes".
                    if (commit_answer == 2) { 
                      //User wants to save the log
                      if (Utils.promptSaveLogFile(ed_pane.getText())) {
                        JOptionPane.showMessageDialog(owningWindow, "Log saved successfully!", "Success",
                            JOptionPane.INFORMATION_MESSAGE);
                      }
                    } else if (commit_answer==0) { // commit
                      isDone = true;
                      commit_attempted = true;
                      conn_.commit();
                      ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
                    } else { // don't commit  
                      // Closing the dialog returns JOptionPane.CLOSED_OPTION (-1), which also
                      // lands here and rolls back.
                      isDone = true;
                      conn_.rollback();
                    }
                  }
                  
                } else {
                  // Set before commit so a failing commit is reported as a commit failure rather
                  // than a rollback failure.
                  commit_attempted = true;
                  conn_.commit();
                  // Closed early here; the finally block checks isClosed so it does not close
                  // twice.
                  conn_.close();
                  ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
                  Object[] options = new Object[]{"Save Log", "Close"};
                  boolean isDone = false;
                  while(!isDone){
                	  int commit_answer =
                        JOptionPane.showOptionDialog(owningWindow, msg_scroller, "Success", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                	  if(commit_answer == 0){
                		  // The loop ends once the log has been saved; if promptSaveLogFile
                		  // returns false the success dialog is shown again.
                		  isDone = Utils.promptSaveLogFile(ed_pane.getText()); 
                	  }
                	  else{
                		  isDone=true;
                	  }
                  }
                }
              } catch (SQLException se) {
                // commit_attempted picks the verb, so a failure in the rollback branch reads
                // "could not rollback".
                JOptionPane.showMessageDialog(owningWindow, 
                    "Error, could not " + (commit_attempted ? "commit" : "rollback") + " changes:\n" +
                    se.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
              } finally {
                try {
                  if (conn_ != null && (! conn_.isClosed())) {
                    conn_.close();
                  }
                } catch (SQLException se) {
                  System.err.println("While trying to close connection: " + se);
                }
              }
            }
          });
         
        } catch (UserCanceledException uce) {
          try {
            // Nothing from this run is kept: the whole transaction is undone before the cancel
            // notice is shown.
            conn.rollback();
            conn.close();
          } catch (SQLException se) {
            System.err.println("Error during rollback() or close(): " + se.getMessage());
          }
          Utils.postDialog("Canceled: no changes took effect.", "Canceled", JOptionPane.INFORMATION_MESSAGE);
          return;
        } catch (Throwable t) {
          t.printStackTrace();
          try {
            // conn stays null when getNewConnection itself failed, so there is nothing to roll
            // back.
            if (conn != null) {
              conn.rollback();
              conn.close();
            }
          } catch (SQLException se) {
            System.err.println("Error during rollback() or close(): " + se.getMessage());
          }
          Utils.postDialog("Error: " + t.getMessage() + "\nNo changes will take effect.", "Error", JOptionPane.ERROR_MESSAGE);
          return;
        } finally {
          // Runs on every exit of the worker thread, including right after the summary runnable
          // has been queued.
          prog_dlg.dispose();
        }
      }
    };
    t.start();
  }
  
  /****************************************************************************
   * Functions for sanity-checking prior to import
   ****************************************************************************/
  
  /** Check for situations in which, if this data is imported, the database 
   * will end up not making sense/ violating data integrity rules.  
   * The one issue to check at this level at the moment is precluding duplicate 
   * hybridization records
   * @return A list of message strings about things that might be wrong, due 
   * to commonly-seen causes, with the data as it stands (or null if no such problem found):
   */
  public List<String> getPreImportErrors() {
    List<String> warnings = new ArrayList<String>();
    
    Set<String> hyb_names = new HashSet<String>();
    
    int empty_hybnames_count = 0;
    int dup_hybnames_count = 0;
    for (int rix = 0, num_data_rows = hybsFileRowData.size(); rix < num_data_rows ; rix++) {
      List<String> row_str_vals = hybsFileRowData.get(rix);
      // Uses the same derivation as doImports, so names are judged after source joining and prep
      // functions.
      Map<String, Object> hyb_field_vals = getFieldValuesByName("HYBRIDIZATION", null, row_str_vals, rix);
      
      String hyb_name = (String)hyb_field_vals.get("HYBNAME");
      // A name of only whitespace counts as empty here.
      if (hyb_name == null || hyb_name.trim().length() == 0) {
        empty_hybnames_count++;
      } else if (hyb_names.contains(hyb_name)) {
        // Every repeat after the first occurrence is counted: a name on three rows adds 2.
        dup_hybnames_count++;
      } else {
        hyb_names.add(hyb_name);
      }
    }
    if (empty_hybnames_count > 0) {
      warnings.add("Empty hybridization names detected on " + empty_hybnames_count + " rows.");
    }
    if (dup_hybnames_count > 0) {
      warnings.add("Duplicate hybridization names detected on " + dup_hybnames_count + " rows.");
    }
    // Callers get null rather than an empty list when no problem is found.
    return (warnings.size() > 0 ? warnings : null);
  }
  
  /** Check for conditions in the data that may not be seriously wrong, or may be, but are unusual, 
   * that the user should be alerted about before they begin 
   * the data import process
   * @return A list of message strings about things that might be wrong, due 
   * to commonly-seen causes, with the data as it stands (or null if no such problem found):
   */
  public List<String> getPreImportWarnings() {
    return null; // unimplemented
  }
  
  
  /****************************************************************************
   *  The core import function aspect
   ****************************************************************************/
  
  
  public final List<HybImportResults> doImports(Connection conn, ProgressDialog prog_dlg)
  		throws SQLException, IOException, UserCanceledException, ColumnFieldAssociationException,
  		NoSuitableCoordsConverterException {
    
    List<HybImportResults> hyb_import_results = new ArrayList<HybImportResults>();
    
    final Date import_date_time = new Date(); // appended to Notes3 hyb field if none exists
    
    int hyb_count = 0;
    
    // One INSERT statement per table, prepared once and reused for every row.
    Map<String, PreparedStatement> ins_pstmts =
      prepareInsertStatements(Arrays.asList("HYBRIDIZATION", "SAMPLE", "HUMANINFO", "RODENTINFO", "VIVOTRT", "VITROTRT", "VIVODOSE", "VITRODOSE"), 
               conn);
    
    // expId is built into the SQL text and only the name is bound, so a name is looked up within
    // this experiment only.
    PreparedStatement sampleid_lookup_pstmt =
    		conn.prepareStatement("SELECT s.sampleid FROM Sample s WHERE s.samplename = ? and s.expid = " + expId);
    
    PreparedStatement hybid_lookup_pstmt =
    		conn.prepareStatement("SELECT hybid FROM Hybridization WHERE hybname = ? and expid = " + expId);
       
    // Caches ids created or found earlier in this run, so a sample or hybridization named on
    // several rows is reused rather than looked up or inserted again.
    Map<String, Long> known_sample_ids_by_name = new HashMap<String, Long>();
    Map<String, Long> known_hyb_ids_by_name = new HashMap<String, Long>();
    
    final int num_data_rows = hybsFileRowData.size();
    
    if (prog_dlg != null) {
      // Range is rows plus one and position 1 is posted first; with 3 rows, positions go 1, then
      // 1, 2, 3 after each row out of a maximum of 4.
      prog_dlg.postSetRange(0, num_data_rows + 1);
      prog_dlg.post(1);
    }
    
    // Shared across all rows, so a header line identified for one data file is recognized in every
    // later file without prompting.
    ColumnChoicesHistory col_choices_hist = new ColumnChoicesHistory();
    col_choices_hist.colSelsByHdrLines = new HashMap<String, FileColumnSelections>();
    col_choices_hist.fixedColSelsForRemainingUnrecognized = null;
    
    for (int rix = 0 ; rix < num_data_rows ; rix++) {
      List<String> row_str_vals = hybsFileRowData.get(rix);

      Map<String, Object> hyb_field_vals = getFieldValuesByName("HYBRIDIZATION", null, row_str_vals, rix);
      String hyb_name = (String)hyb_field_vals.get("HYBNAME");
      // postStatus can throw UserCanceledException, which none of the per-row catches below
      // handle, so a cancel aborts the whole run.
      postStatus(prog_dlg, hyb_name, "");
      
      if (prog_dlg != null) {
        prog_dlg.appendToLog("\n-----------------------------------------------\n" +
                     "Processing hybridization " + hyb_name, true);
      }
      
      // Only the exceptions caught below are recorded per row and skipped; column association,
      // coordinate converter, cancel and other IO or runtime exceptions leave doImports and abort
      // the whole run.
      try {
        // Each row may describe two samples, read through field keys suffixed "<1>" and "<2>".
        for (int samp_num = 1; samp_num <= 2 ; samp_num++) {
          String sampnum_bracketed = "<" + samp_num + ">";

          String sample_name = (String)getFieldValue("SAMPLE.SAMPLENAME", sampnum_bracketed, row_str_vals, rix);
          
          if (sample_name != null) {
            Long known_sample_id = known_sample_ids_by_name.get(sample_name);        

            // The run's cache is consulted first and the database only on a miss; -1 from the
            // lookup means neither knows the name.
            long sample_id = (known_sample_id != null ? known_sample_id.longValue() :
                                                         lookupSampleId(sample_name, sampleid_lookup_pstmt));
            
            if (sample_id == -1) { // not found in this import or in the database
              postStatus(prog_dlg, hyb_name, "Inserting sample <b>" + sample_name+"</b>");
              if (prog_dlg != null) {
                prog_dlg.appendToLog("   Inserting sample \"" + sample_name + "\" for hybridization " + hyb_name + " ...");
              }
              Map<String, Object> sample_field_vals = getFieldValuesByName("SAMPLE", sampnum_bracketed, row_str_vals, rix);
              // The id comes from the sequence before the insert so the child records below can
              // reference it.
              sample_id = Utils.nextSeqVal("SAMPLEID_GENERATOR", conn);
              sample_field_vals.put("SAMPLEID", new Long(sample_id));
              insertRecord("SAMPLE", sample_field_vals, ins_pstmts.get("SAMPLE"));
              if (prog_dlg != null) {
                prog_dlg.appendToLog("   OK Inserted sample \"" + sample_name);
              }
              
              // Species is only used to warn when human or rodent details appear without it.
              String species = (String)getFieldValue("SAMPLE.SPECIES", sampnum_bracketed, row_str_vals, rix);
              
              Map<String, Object> humaninfo_field_vals = getFieldValuesByName("HUMANINFO", sampnum_bracketed, row_str_vals, rix);
              // An empty map means no field of this table is mapped or fixed for this sample, so
              // no row is inserted.
              if (humaninfo_field_vals.size() > 0) {
                if (species == null) {
                  System.err.println("Warning: species not set in hyb record but human info is present");
                }
                postStatus(prog_dlg, hyb_name, "Inserting human info");
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   Inserting human info for sample \""+sample_name+"\"...");
                }
                humaninfo_field_vals.put("HUMANINFOID", Utils.nextSeqVal("HUMANINFOID_GENERATOR", conn));
                humaninfo_field_vals.put("SAMPLEID", sample_id);
                insertRecord("HUMANINFO", humaninfo_field_vals, ins_pstmts.get("HUMANINFO"));
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   OK Inserted human info for sample \""+sample_name+"\"");
                }
              }

              Map<String, Object> rodentinfo_field_vals = getFieldValuesByName("RODENTINFO", sampnum_bracketed, row_str_vals, rix);
              if (rodentinfo_field_vals.size() > 0) {
                if (species == null) {
                  System.err.println("Warning: species not set in hyb record but rodent info is present");
                }
                postStatus(prog_dlg, hyb_name, "Inserting rodent info");
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   Inserting rodent info for sample \""+sample_name+"\"...");
                }
                rodentinfo_field_vals.put("RODENTINFOID", Utils.nextSeqVal("RODENTINFOID_GENERATOR", conn));
                rodentinfo_field_vals.put("SAMPLEID", sample_id);
                insertRecord("RODENTINFO", rodentinfo_field_vals, ins_pstmts.get("RODENTINFO"));
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   OK Inserted rodent info for sample \""+sample_name+"\"");
                }
              }

              Map<String, Object> vivotrt_field_vals = getFieldValuesByName("VIVOTRT", sampnum_bracketed, row_str_vals, rix);
              Map<String, Object> vivodose_field_vals = getFieldValuesByName("VIVODOSE", sampnum_bracketed, row_str_vals, rix);
              // A treatment row is created when either treatment or dose values exist, so a dose
              // always has a VIVOTRTID to point to.
              if (vivotrt_field_vals.size() > 0 || vivodose_field_vals.size() > 0) {
                postStatus(prog_dlg, hyb_name, "Inserting in-vivo treatment information");
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   Inserting in-vivo treatment info for sample \""+sample_name+"\"...");
                }
                vivotrt_field_vals.put("VIVOTRTID", Utils.nextSeqVal("VIVOTRTID_GENERATOR", conn));
                vivotrt_field_vals.put("SAMPLEID", sample_id);
                insertRecord("VIVOTRT", vivotrt_field_vals, ins_pstmts.get("VIVOTRT"));
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   OK Inserted in-vivo treatment info for sample \""+sample_name+"\"");
                }
              }
              if (vivodose_field_vals.size() > 0) {
                postStatus(prog_dlg, hyb_name, "Inserting in-vivo dosing information");
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   Inserting in-vivo dosing info for sample \""+sample_name+"\"...");
                }
                Long vivotrt_id = (Long)vivotrt_field_vals.get("VIVOTRTID");
                if (vivotrt_id == null) {
                  throw new ColumnFieldAssociationException("In-vivo dosing information specified without any treatment information to which it can be attached.");
                }
                vivodose_field_vals.put("VIVODOSEID", Utils.nextSeqVal("VIVODOSEID_GENERATOR", conn));
                vivodose_field_vals.put("VIVOTRTID", vivotrt_id);
                insertRecord("VIVODOSE", vivodose_field_vals, ins_pstmts.get("VIVODOSE"));
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   OK Inserted in-vivo dosing info for sample \""+sample_name+"\"");
                }
              }

              Map<String, Object> vitrotrt_field_vals = getFieldValuesByName("VITROTRT", sampnum_bracketed, row_str_vals, rix);
              Map<String, Object> vitrodose_field_vals = getFieldValuesByName("VITRODOSE", sampnum_bracketed, row_str_vals, rix);
              // Same rule as for in-vivo data: dose values alone still create a treatment row for
              // the dose to reference.
              if (vitrotrt_field_vals.size() > 0 || vitrodose_field_vals.size() > 0) {
                postStatus(prog_dlg, hyb_name, "Inserting in-vitro treatment information");
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   Inserting in-vitro treatment info for sample \""+sample_name+"\"...");
                }
                vitrotrt_field_vals.put("VITROTRTID", Utils.nextSeqVal("VITROTRTID_GENERATOR", conn));
                vitrotrt_field_vals.put("SAMPLEID", sample_id);
                insertRecord("VITROTRT", vitrotrt_field_vals, ins_pstmts.get("VITROTRT"));
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   OK Inserted in-vitro treatment info for sample \""+sample_name+"\"");
                }
              }
              if (vitrodose_field_vals.size() > 0) {
                postStatus(prog_dlg, hyb_name, "Inserting in-vitro dosing information");
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   Inserting in-vitro dosing info for sample \""+sample_name+"\"...");
                }
                Long vitrotrt_id = (Long)vitrotrt_field_vals.get("VITROTRTID");
                if (vitrotrt_id == null) {
                  throw new ColumnFieldAssociationException("In-vitro dosing information specified without any treatment information to which it can be attached.");
                }
                vitrodose_field_vals.put("VITRODOSEID", Utils.nextSeqVal("VITRODOSEID_GENERATOR", conn));
                vitrodose_field_vals.put("VITROTRTID", vitrotrt_id);
                insertRecord("VITRODOSE", vitrodose_field_vals, ins_pstmts.get("VITRODOSE"));
                if (prog_dlg != null) {
                  prog_dlg.appendToLog("   OK Inserted in-vitro dosing info for sample \""+sample_name+"\"");
                }
              }
            } else if (prog_dlg != null) { // sample already exists with this name
              prog_dlg.appendToLog("   OK, sample " + sample_name + " already exists, reusing it as is.");
            }
            
            known_sample_ids_by_name.put(sample_name, sample_id);
            
            // Fills HYBRIDIZATION.SAMPLEID1 or SAMPLEID2 according to the sample number.
            hyb_field_vals.put("SAMPLEID" + samp_num, sample_id);
          } else if (prog_dlg != null) {
            prog_dlg.appendToLog("   No sample # " + samp_num + " specified");
          }
        }
        
        long hyb_id;
        
        if (hyb_name != null) {
          postStatus(prog_dlg, hyb_name, "   Looking for hybridization record for \"" + hyb_name + "\" ...");
          if (prog_dlg != null) {
            prog_dlg.appendToLog("   Looking for existing hybridization record for \"" + hyb_name + "\" ...");
          }
          
          Long known_hyb_id = known_hyb_ids_by_name.get(hyb_name);
          
          // Same cache-then-database lookup as for samples; -1 means the name is new to both.
          hyb_id = (known_hyb_id != null ? known_hyb_id.longValue() : lookupHybId(hyb_name, hybid_lookup_pstmt));

          if (hyb_id == -1) { // not found in this import or in the database
            postStatus(prog_dlg, hyb_name, "   Inserting hybridization record for \"" + hyb_name + "\" ...");
            if (prog_dlg != null) {
              prog_dlg.appendToLog("   Inserting hybridization record for \"" + hyb_name + "\" ...");
            }
            hyb_id = Utils.nextSeqVal("S_HYBRIDIZATION", conn);
            hyb_field_vals.put("HYBID", hyb_id);
                
            // Only filled when no value was derived, e.g. "SMITH - " followed by the Date captured
            // once for the whole run.
            if (hyb_field_vals.get("NOTES3") == null) {
      	    hyb_field_vals.put("NOTES3", ArrayTrackDesk.getSharedInstance().getUserNameUpper() + " - " + import_date_time);
            }
            
            insertRecord("HYBRIDIZATION", hyb_field_vals, ins_pstmts.get("HYBRIDIZATION"));
            if (prog_dlg != null) {
              prog_dlg.appendToLog("   OK, inserted new hybridization \"" + hyb_name + "\".");
            }
            postStatus(prog_dlg, hyb_name, "   OK, inserted new hybridization \"" + hyb_name + "\".");
          } else {
            postStatus(prog_dlg, hyb_name, "   OK, found existing hybridization for \"" + hyb_name + "\".");
            if (prog_dlg != null) {
              prog_dlg.appendToLog("   OK, found existing hybridization record for \"" + hyb_name + "\".");
            }
          }
          known_hyb_ids_by_name.put(hyb_name, hyb_id);
          hyb_count++;
        } else { // no hyb name found on this row
          // -1 tells insertIntensityDataForHyb there is no hybridization; it then throws if the
          // row names any data file.
          hyb_id = -1;
          postStatus(prog_dlg, hyb_name, "   No hybridization name specified for row " + (rix+1) + ", no hybridization will be created for this row.");
        }
        
        HybImportResults hyb_import_res = insertIntensityDataForHyb(row_str_vals, rix, hyb_id, hyb_name, 
                                                                    (String)hyb_field_vals.get("ARRAYTYPENAME"),
                                                                    (String)hyb_field_vals.get("LABELNAME1"),
                                                                    (String)hyb_field_vals.get("LABELNAME2"),
                                                                    col_choices_hist,
                                                                    conn, prog_dlg);
        hyb_import_results.add(hyb_import_res);
        
      } catch (FileNotFoundException fnfe) {
        System.err.println(fnfe);
        hyb_import_results.add(new HybImportResults(rix+1, hyb_name, null, null, null, null, fnfe.getMessage(), 
      		  fnfe));
        if (prog_dlg != null) {
          prog_dlg.appendToLog("Could not find data file for hybridization \"" + hyb_name + "\": " + fnfe.getMessage());
        }
      } catch (SQLException se) {
        System.err.println(se);
        hyb_import_results.add(new HybImportResults(rix+1, hyb_name, null, null, null, null, 
      		  "Database complained: " + se.getMessage(), se));
        if (prog_dlg != null) {
          prog_dlg.appendToLog("Error: Database complained: " + se);
        }
      } catch(CallRServerException crse){
      	crse.printStackTrace();
      	String msg = crse.getMessage();
      	// Rewrites the R server's wording before the message reaches the log and summary.
      	if(msg!=null){msg=msg.replaceAll("is not exist!", "not found.");}
      	if(msg!=null && msg.indexOf("Error processing Cell Files with R:")>-1){
      		crse.reportErrorFromR();
      	}
      	hyb_import_results.add(new HybImportResults(rix+1, hyb_name, null, null, null, null, 
      		  "Could not convert cel file: " + msg, crse));
      	if (prog_dlg != null) {
      		prog_dlg.appendToLog("Error: Could not convert cel file: " + msg);
      	}
      }catch (FileFormatException be) {
        System.err.println(be);
        hyb_import_results.add(new HybImportResults(rix+1, hyb_name, null, null, null, null, 
      		  "While trying to convert from Excel format: " + be.getMessage(), be));
        if (prog_dlg != null) {
          prog_dlg.appendToLog("Error: Could not convert xls file: " + be);
        }
      } catch (ParseException pe) {
        System.err.println(pe);
        hyb_import_results.add(new HybImportResults(rix+1, hyb_name, null, null, null, null, 
      		  "Parsing Error: " + pe.getMessage(), pe));
        if (prog_dlg != null) {
          prog_dlg.appendToLog("Error: Parsing error: " + pe);
        }
      } catch (InterruptedException ie){
      	System.err.println(ie);
          hyb_import_results.add(new HybImportResults(rix+1, hyb_name, null, null, null, null, 
            		  "Unexpected error: " + ie.getMessage(), ie));
          if (prog_dlg != null) {
            prog_dlg.appendToLog("Error: Unexpected interruption : " + ie);
          }
      } catch (InvocationTargetException ite){
      	System.err.println(ite);
          hyb_import_results.add(new HybImportResults(rix+1, hyb_name, null, null, null, null, 
            		  "Unexpected error: " + ite.getMessage(), ite));
          if (prog_dlg != null) {
            prog_dlg.appendToLog("Error: Unexpected error: " + ite);
          }	
      }
      if (prog_dlg != null) {
        // Advances the progress bar after each row, whether the row succeeded or failed.
        prog_dlg.post(rix + 1);
      }
    }
    return hyb_import_results;
  }
  
  /**
   * Resolves the row's data, CEL and auxiliary files relative to dataFilesDir, converts them to a
   * tab-separated text file, settles which columns hold what, and inserts the intensity data
   * through IntensityDataImporter. Returns a result with no data when the row names neither a data
   * file nor a CEL file.
   */
  protected HybImportResults insertIntensityDataForHyb(List<String> row_str_vals,
                                                       int rix,
                                                       long hyb_id,
                                                       String hyb_name,
                                                       String array_type,
                                                       String lbl1, String lbl2,
                                                       ColumnChoicesHistory col_choices_hist,
                                                       Connection conn,
                                                       ProgressDialog prog_dlg)
  throws SQLException, IOException, ColumnFieldAssociationException, CallRServerException, InterruptedException,
  InvocationTargetException, ColumnFieldAssociationException, NoSuitableCoordsConverterException,
  UserCanceledException, FileFormatException {
    File data_file, data_file2, joined_data_file, cel_file;
    boolean sep_2ch_data;
    {
      String data_file_rpath = (String)getFieldValue("ARRAYRAWDATA.RAWDATAFILENAME", null, row_str_vals, rix);
      data_file = (data_file_rpath != null ? new File(dataFilesDir, data_file_rpath) : null);
      sep_2ch_data = false;
      String data_file_rpath2 = (String)getFieldValue("ARRAYRAWDATA.RAWDATAFILENAME2", null, row_str_vals, rix);
      data_file2 = null;
      joined_data_file = null;
      // Separate two-channel files are only used when a second label exists and both file names
      // are present and differ; they are merged into a temp file that becomes the text source.
      if ( (lbl2 != null) &&
            (data_file_rpath != null) && (data_file_rpath2 != null) && 
             (! data_file_rpath.equals(data_file_rpath2)) ) {
        data_file2 = new File(dataFilesDir, data_file_rpath2);
        joined_data_file = File.createTempFile("HTImporter_", "_joined");
        Utils.merge(data_file, data_file2, joined_data_file);
        sep_2ch_data = true;
      }
      
      String cel_file_rpath = (String)getFieldValue("ARRAYRAWDATA.CELLDATAFILENAME", null, row_str_vals, rix);
      cel_file = (cel_file_rpath != null ? new File(dataFilesDir, cel_file_rpath) : null);
    }
    String scaleString = "";
    // A row without data or CEL files is not an error; it yields a result with only the row number
    // and name.
    if (data_file == null && cel_file == null) {
      return new HybImportResults(rix+1, hyb_name, null, null, null, null, null, null);
    }
    if (hyb_id == -1) { // but there's data to insert
      throw new ColumnFieldAssociationException("Data file(s) specified without any hybridization to which it can be attached.");
    }
    // Existence is checked before any conversion, so a missing file is reported as
    // FileNotFoundException and caught per row by doImports.
    if (data_file != null && (! data_file.isFile())) {
      throw new FileNotFoundException("Data file not found: " + data_file.getPath());
    }

    if (cel_file != null && (! cel_file.isFile())) {
      throw new FileNotFoundException("Cel file not found: " + cel_file.getPath());
    }

    String chp_file_rpath = (String)getFieldValue("ARRAYRAWDATA.CHPDATAFILENAME", null, row_str_vals, rix);
    String settings_file_rpath = (String)getFieldValue("ARRAYRAWDATA.SETTINGSFILENAME", null, row_str_vals, rix);
    String img1_file_rpath = (String)getFieldValue("IMAGE.IMAGE1FILENAME", null, row_str_vals, rix);
    String img2_file_rpath = (String)getFieldValue("IMAGE.IMAGE2FILENAME", null, row_str_vals, rix);

    File chp_file = (chp_file_rpath != null ? new File(dataFilesDir, chp_file_rpath) : null);
    File settings_file = (settings_file_rpath != null ? new File(dataFilesDir, settings_file_rpath) : null);
    File img1_file = (img1_file_rpath != null ? new File(dataFilesDir, img1_file_rpath) : null);
    File img2_file = (img2_file_rpath != null ? new File(dataFilesDir, img2_file_rpath) : null);        
    
    postStatus(prog_dlg, hyb_name, "Inserting intensity data...");
    
    // The progress dialog, when present, owns the importer's dialogs so they appear above it.
    IntensityDataImporter int_importer=
      new IntensityDataImporter((prog_dlg != null ? prog_dlg : owningWindow));
    
    ArrayTypeLocConverter coords_converter =
      IntensityDataImporter.getCoordsConverter(array_type);
    
    boolean data_file_is_temp;
    FileColumnSelections col_sels=null;   
    // The CEL path is taken only when there is no data file; when both are named the data file is
    // read and the CEL file is only passed along to insertData.
    if (cel_file != null && data_file == null) {
    	data_file_is_temp = true;
    	if (prog_dlg != null) {
    		prog_dlg.appendToLog("   Converting cel file \""+cel_file.getName()+"\" to probe-set file ...");
    	}
    	
    	Integer norm_tgt = (Integer)importOptions.get(NORM_TGT_VALUE_PROPERTYNAME);
    	
    	String userParametersFormas5calls = 
    		(String)importOptions.get(NORM_USER_PARAMETERS_FOR_MAS5CALLS_PROPERTYNAME);

    	// A row whose description is "fRMA" is converted with a fixed argument of 5 and the
    	// default microbial MAS5 call string instead of the user's parameters.
    	if(((String)getFieldValue("ARRAYRAWDATA.DESCRIPTION", null, row_str_vals, rix)).
      	  equalsIgnoreCase("fRMA")){
    		col_sels = int_importer.convertAffyCellFileToProbeFile(cel_file, 5, norm_tgt, 
    				ClientRCelProcessor.getDefaultMicrobialMas5callString());
    	}
    	else col_sels = int_importer.convertAffyCellFileToProbeFile(cel_file, norm_tgt, userParametersFormas5calls);
    	
    	// a non-default normalization target is recorded in the dataset description
    	if(norm_tgt.intValue()!=CelToTxt.DEFAULT_NORM_TGT.intValue() && norm_tgt.intValue() >0){
    	  scaleString = "_Scale"+norm_tgt.toString();
    	}
    	if (prog_dlg != null) {
    		prog_dlg.appendToLog("   OK Cell file converted");
    	}
    	// The converted probe-set file replaces data_file and is deleted after insertData, as
    	// data_file_is_temp records.
    	data_file = col_sels.textDataFile;
    	File text_data_file = col_sels.textDataFile;
    } else {
      data_file_is_temp = false;
      File text_data_file;
      // Extension checks are case-insensitive, so "DATA.XLSX" and "run.Csv" are converted too.
      if (data_file.getName().toLowerCase().endsWith(".xls") || data_file.getName().toLowerCase().endsWith(".xlsx")) {
        if (prog_dlg != null) {
          prog_dlg.appendToLog("   Converting xls file \"" + data_file.getName() + "\" to text file ...");
        }
        text_data_file = FileUtilities.tempTextFileFromExcelFile(data_file, '\t');
        if (prog_dlg != null) {
          prog_dlg.appendToLog("   OK Converted xls file to text file");
        }
      } else if(data_file.getName().toLowerCase().endsWith(".csv")){
        if (prog_dlg != null) {
          prog_dlg.appendToLog("   Converting csv file \"" + data_file.getName() + "\" to txt file ...");
        }
        text_data_file = Utils.tempTextFileFromCSVFile(data_file, '\t');
        if (prog_dlg != null) {
          prog_dlg.appendToLog("   OK Converted csv file to text file");
        }
      } else {
        // No format conversion necessary
        text_data_file = (sep_2ch_data ? joined_data_file : data_file);
      }

      // Selections are chosen in priority order: preset selections, then any remembered selection
      // when the single-format option is on, then a header-line match, then the keep-for-the-rest
      // choice, and only then a prompt.
      if (typicalDataFileColSels != null) {
        col_sels = (FileColumnSelections)typicalDataFileColSels.clone();
        col_sels.textDataFile = text_data_file;
      } else if (isSingleCommonIntensityFileFormatOptionOn() &&
          col_choices_hist.colSelsByHdrLines.size() != 0) {
        // Takes whichever remembered selection the HashMap iterates first.
        col_sels = (FileColumnSelections)col_choices_hist.colSelsByHdrLines.values().iterator().next().clone();
        col_sels.textDataFile = text_data_file;
        col_sels.columnHeadersLine = null;  // don't double-use the previous file's header line
      } else {
        // find out if it's the same as any previously described header-line sort of pattern && use that
        Pair<String, Integer> hdrsline_and_rownum =
          FileUtilities.findFirstFileLineInSet(text_data_file, col_choices_hist.colSelsByHdrLines.keySet(), MAX_EXPECTED_COL_HDR_LINES+1);
      
        if (hdrsline_and_rownum != null) {
          col_sels = (FileColumnSelections)col_choices_hist.colSelsByHdrLines.get(hdrsline_and_rownum.fst()).clone();
          col_sels.textDataFile = text_data_file;
          // Data starts on the line after the matched header: a header found at row 7 makes row 8
          // the first data line.
          col_sels.firstDataLineNumber = hdrsline_and_rownum.snd() + 1;
        } else {
          // find out if there was any remember-this-for-the-rest decision made: if so, apply those settings
          if (col_choices_hist.fixedColSelsForRemainingUnrecognized != null) {
            col_sels = (FileColumnSelections)col_choices_hist.fixedColSelsForRemainingUnrecognized.clone();
            col_sels.textDataFile = text_data_file;
          } else {
            // Channel labels are offered only when the first label exists; the second may still be
            // null.
            final String[] labels = (lbl1 != null ? new String[]{lbl1, lbl2} : null);
            final String[] coord_labels = coords_converter.getDataCoordsLabels();
            final String msg = (col_choices_hist.colSelsByHdrLines.size() == 0 ?
                                "Please help to identify relevant columns in this sample data file:" :
                                "Another data file format has been encountered, please help to identify relevant columns:");
            
            final Holder<Boolean> suppress_further_prompting_holder = new Holder<Boolean>(false);
            
            col_sels = promptForFileColumnChoices(msg, text_data_file, labels, coord_labels, array_type,
                                                  suppress_further_prompting_holder, (prog_dlg != null ? prog_dlg : owningWindow));
            // A null result means the user dismissed the column dialog, which cancels the whole
            // import.
            if (col_sels == null) {
              throw new UserCanceledException();
            }
            if (suppress_further_prompting_holder.get()) {
              // Stored without a file or header line so it can be applied to any later file whose
              // header is not recognized.
              col_choices_hist.fixedColSelsForRemainingUnrecognized = (FileColumnSelections)col_sels.clone();
              col_choices_hist.fixedColSelsForRemainingUnrecognized.textDataFile = null;
              col_choices_hist.fixedColSelsForRemainingUnrecognized.columnHeadersLine = null;
            }
            if (col_sels.columnHeadersLine != null) {
              // Remembered by header text, so a later file with the same header line reuses these
              // columns without prompting.
              col_choices_hist.colSelsByHdrLines.put(col_sels.columnHeadersLine, col_sels);
            }
          }
        }
      }
    }
    if (prog_dlg != null) {
      prog_dlg.appendToLog("   Parsing and inserting intensity data...");
    }
    // The row's description is extended by the scale tag and by any description string
    // ClientRCelProcessor currently holds.
    String dataset_descr_str = (String)getFieldValue("ARRAYRAWDATA.DESCRIPTION", null, row_str_vals, rix);
    if(scaleString.length()>0){
      dataset_descr_str = dataset_descr_str+scaleString;
    }
    if(ClientRCelProcessor.getDataSetDescString()!=null && ClientRCelProcessor.getDataSetDescString().length()>0){
      dataset_descr_str = dataset_descr_str + ClientRCelProcessor.getDataSetDescString();
    }
    IntensityDataImportResults imp_res =
      int_importer.insertData(col_sels,
                              data_file, data_file2, cel_file,
                              chp_file, settings_file, img1_file, img2_file,
                              dataset_descr_str,
                              hyb_id, array_type, coords_converter,
                              conn, importOptions, prog_dlg);
    if (data_file_is_temp) {
      data_file.delete();
    }
    // Logs at most five distinct flags and then a total: 8 flags give five names followed by " ...
    // (8 total)".
    if (imp_res.getUnconvertableFlags() != null && imp_res.getUnconvertableFlags().size() > 0) {
      List<String> bad_flags_shortlist = new ArrayList<String>();
      int i = 0;
      for (String f : imp_res.getUnconvertableFlags()) {
        if (i++ >= 5) {
          bad_flags_shortlist.add(" ... (" + imp_res.getUnconvertableFlags().size() + " total)");
          break;
        }
        bad_flags_shortlist.add(f);
      }
      
      if (prog_dlg != null) {
        prog_dlg.appendToLog(imp_res.getUnconvertableFlags().size() + " distinct unrecognized flags encountered " +
            "on " + imp_res.getUnconvertableFlagsLineCount() + " lines.");
        prog_dlg.appendToLog("Unrecognized flags: " + StringUtilities.stringFrom(bad_flags_shortlist));
      }
    }
    if (imp_res.getBadLines().size() > 0) {
      if (prog_dlg != null) {
        // The batch size defaults to 200; with batches larger than one the bad-line count is
        // logged as a lower bound.
        int batch_size = (importOptions.get("intensity_data_insert_batch_size") != null ?
                          ((Integer)importOptions.get("intensity_data_insert_batch_size")).intValue() :
                          200);
        prog_dlg.appendToLog("Batch size for intensity data insertion is " + batch_size);
        if (batch_size > 1) {
          prog_dlg.appendToLog("At least" + imp_res.getBadLines().size() + " bad lines encountered that could not be inserted.");
        } else {
          prog_dlg.appendToLog("    " + imp_res.getBadLines().size() + " bad lines encountered that could not be inserted.");
        }
        
        // Shows up to the first ten bad lines in the log.
        int few = Math.min(10, imp_res.getBadLines().size());
        prog_dlg.appendToLog("First few bad lines: " +
                             StringUtilities.stringFrom(imp_res.getBadLines().subList(0, few), "\n\t") +
                             "\n..."
                             );
      }
    } else {
      if (prog_dlg != null) {
        prog_dlg.appendToLog("   OK All lines inserted", true);
      }
    }
    // Called only after the bad lines have been logged above.
    imp_res.disposeBadLines();
    String data_file_name = (data_file != null ? data_file.getName() : null);
    String data_file2_name = (data_file2 != null ? data_file2.getName() : null);
    String cel_file_name = (cel_file != null ? cel_file.getName() : null);
    
    // Row numbers in results are one-based: the first data row is reported as 1.
    return new HybImportResults(rix+1, hyb_name, imp_res, data_file_name, data_file2_name, cel_file_name, null, null);
  }
  
  
  protected Map<String, Object> getFieldValuesByName(String table, String parent_child_coords_from_hyb, 
      List<String> row_str_vals, int rix) {
    // Walks every field the schema lists for the table and keeps only non-null values, keyed by
    // bare field name, so an empty map means nothing was mapped or fixed.
    Field[] table_fields = atSchema.getFieldsForTable(fullyQualified(table));
    
    Map<String, Object> vals_map = new HashMap<String, Object>();
    for (Field f : table_fields) {
      Object field_val = getFieldValue(table + "." + f.fieldName(), parent_child_coords_from_hyb, row_str_vals, rix);
      if (field_val != null) {
        vals_map.put(f.fieldName(), field_val);
      }
    }
    return vals_map;
  }

  
  protected Object getFieldValue(String fq_field_name, String parent_child_coords_from_hyb, List<String> row_str_vals, int rix) {
    // The coordinate suffix is appended to form the lookup key, e.g. "SAMPLE.SAMPLENAME" with
    // "<2>" becomes "SAMPLE.SAMPLENAME<2>".
    String fq_fieldname_c = fq_field_name + (parent_child_coords_from_hyb != null ? parent_child_coords_from_hyb : "");

    List<String> src_comps = fieldValSrcComps.get(fq_fieldname_c);
    
    Object val;
    
    if (src_comps != null && src_comps.size() > 0) {
      // Only names ending exactly in NOTES use the tagged multi-line form; "HYBRIDIZATION.NOTES3"
      // does not, so it is concatenated.
      val = (fq_field_name.endsWith("NOTES") ? 
             taggedValues(row_str_vals, src_comps, rix) :
             concatenatedValues(row_str_vals, src_comps, rix));
    } else {
      // Without source components the fixed value under the coordinate key wins, then the bare
      // key, so one fixed EXPID serves both samples.
      val = fixedFieldValues.get(fq_fieldname_c);
      if (val == null) {
        val = fixedFieldValues.get(fq_field_name);
      }
    }
     // the prep function is looked up by the full name with coordinates
    Func<Object, Object> prep_func = getStoragePrepFunction(fq_fieldname_c);
    
    // The prep function is applied even to a null value, so it can supply a default.
    return (prep_func != null ? prep_func.apply(val) : val);
  }

  
  /**
   * Joins components with no separator. A single-quoted literal loses its quotes, and lineIndex
   * gives the zero-based row index. Example: 'S', lineIndex, ID on row 4 with ID "x" gives "S4x".
   * A null cell is skipped, and an unknown column name throws IllegalArgumentException, which
   * doImports does not catch. Nothing at all (e.g. only empty cells) gives null.
   */
  protected String concatenatedValues(List<String> row_str_vals, List<String> src_comps, int rix) {
    StringBuilder buf = new StringBuilder();
    for (String src_comp : src_comps) {
      String val;
      if (src_comp.startsWith("'")) {
        val = src_comp.substring(1, src_comp.length()-1);
      } else if (src_comp.equals(LINEINDEX_SRC_COMP)) {
        val = String.valueOf(rix);
      } else {
        // Exact, case-sensitive match against the sheet header; the first matching column wins.
        int cix = colIxForColName(src_comp); 
        if (cix == -1) {
          throw new IllegalArgumentException("Couldn't find file column: \"" + src_comp + "\"");
        }
        val = row_str_vals.get(cix);
      }
      if (val != null) {
        buf.append(val);
      }
    }
    return (buf.length() > 0 ? buf.toString() : null);
  }

  /**
   * Builds a multi-line note with one line per component: literals as is, lineIndex as the row
   * index, and columns as name = 'value'. Example: 'Run A', Lab with Lab "north" gives "Run A\nLab
   * = 'north'". An empty result is "" rather than null.
   */
  protected String taggedValues(List<String> row_str_vals, List<String> src_comps, int rix) {
    StringBuilder buf = new StringBuilder();
    for (String src_comp : src_comps) {
      // The separator is added before every component after the first, even when that column's
      // cell turns out to be null.
      if (buf.length() > 0) {
        buf.append('\n');
      }
      if (src_comp.startsWith("'")) {
        buf.append(src_comp.substring(1, src_comp.length()-1));
        continue;
      } else if (src_comp.equals(LINEINDEX_SRC_COMP)) {
        buf.append(String.valueOf(rix));
        continue;
      }
      String col_name = (String)src_comp;
      String val = row_str_vals.get(colIxForColName(col_name));
      if (val != null) {
        buf.append(col_name);
        buf.append(" = '");
        // Quotes inside the cell are escaped so the quoted form stays readable.
        buf.append(Utils.escapeQuotes(val));
        buf.append("'");
      }
    }
    return buf.toString();
  }
  
  protected void insertRecord(String table, Map<String, Object> rcd_field_vals, 
  		PreparedStatement ins_pstmt) throws SQLException, ParseException {  	
    // Binds every schema field in schema order, matching the column list built by
    // prepareInsertStatements; fields absent from the map become SQL NULL.
    Field[] table_fields = atSchema.getFieldsForTable(fullyQualified(table));

    for (int i = 0 ; i < table_fields.length ; i++) {      
      Object val = rcd_field_vals.get(table_fields[i].fieldName());
      if (val == null) {
        ins_pstmt.setNull(i+1, table_fields[i].jdbcType());
      } else if (table_fields[i].jdbcType() == Types.TIMESTAMP) {
      	if(val.toString().trim().length()==0) {
      		ins_pstmt.setNull(i+1, table_fields[i].jdbcType());
      	} else {
	        dFmt.applyPattern("MM/dd/yyyy");
	        Timestamp ts = new Timestamp(dFmt.parse((String)val).getTime());
	        wrkCal.setTime(ts);
	        // A two-digit year read under MM/dd/yyyy, e.g. "03/15/07", comes out as year 7;
	        // reparsing with MM/dd/yy maps it into the century window SimpleDateFormat uses, such
	        // as 2007.
	        if (wrkCal.get(Calendar.YEAR) < 1900) {
	          // year came out before 1900: parse again with a two-digit year pattern
	          dFmt.applyPattern("MM/dd/yy");
	          ts.setTime(dFmt.parse(val.toString()).getTime());
	        }
	        ins_pstmt.setTimestamp(i+1, ts);
      	}
      } else if (table_fields[i].jdbcType() == Types.DATE) {
      	if(val.toString().trim().length()==0) {
      		ins_pstmt.setNull(i+1, table_fields[i].jdbcType());
      	} else {	        
	        dFmt.applyPattern("MM/dd/yyyy");      			        
	        java.sql.Date date = new java.sql.Date(dFmt.parse((String)val).getTime());
	        wrkCal.setTime(date);
	        if (wrkCal.get(Calendar.YEAR) < 1900) {
	          // year came out before 1900: parse again with a two-digit year pattern
	          dFmt.applyPattern("MM/dd/yy");
	          date.setTime(dFmt.parse(val.toString()).getTime());
	        }
	        ins_pstmt.setDate(i+1, date);
      	}	  	      
      } else {
        // Other types are handed to the driver unchanged for conversion.
        ins_pstmt.setObject(i+1, val);
      }
    }
    ins_pstmt.executeUpdate();
  }
  
  protected long lookupSampleId(String sample_name, PreparedStatement lookup_pstmt) throws SQLException {
    lookup_pstmt.setString(1, sample_name);
    ResultSet rs = lookup_pstmt.executeQuery();
    // Returns the first matching id; -1 means no sample with this name exists in the experiment.
    if (rs.next()) {
      return rs.getLong(1);
    }
    return -1;
  }
  
  protected long lookupHybId(String hyb_name, PreparedStatement lookup_pstmt) throws SQLException {
    lookup_pstmt.setString(1, hyb_name);
    ResultSet rs = lookup_pstmt.executeQuery();
    // Returns the first matching id; -1 means no hybridization with this name exists in the
    // experiment.
    if (rs.next()) {
      return rs.getLong(1);
    }
    return -1;
  }
 
  protected int colIxForColName(String col_name) {
    // Returns -1 when the sheet has no column with exactly this name.
    return hybsFileColNames.indexOf(col_name);
  }
  
  
  protected Map<String, PreparedStatement> prepareInsertStatements(List<String> uq_table_names, Connection conn) throws SQLException {
    Map<String, PreparedStatement> ins_pstmts = new HashMap<String, PreparedStatement>();
    for (String table : uq_table_names) {
      Field[] fields = atSchema.getFieldsForTable(fullyQualified(table));
      // Fields are looked up under the schema-qualified name but the SQL names the table
      // unqualified; the placeholder count equals the field count, e.g. three fields give three
      // "?" markers.
      PreparedStatement ins_pstmt = conn.prepareStatement("INSERT INTO " + table + "\n" +
                                                           "(" + StringUtilities.stringFrom(toNames(fields)) +")\n" +
                                                           "VALUES(" + qMarks(fields.length) + ")");
      ins_pstmts.put(table, ins_pstmt);
    }
    return ins_pstmts;
  }
  
  static List<String> toNames(Field[] fields) {
    List<String> field_names = new ArrayList<String>(fields.length);
    for (Field f : fields) {
      field_names.add(f.fieldName());
    }
    return field_names;
  }

  static String qMarks(int count) {
    // Joined with the same StringUtilities.stringFrom default separator as the column names.
    return StringUtilities.stringFrom(Collections.nCopies(count, "?"));
  }
  
  
  protected String fullyQualified(String table) {
    // "SAMPLE" becomes the schema name, a dot and "SAMPLE"; a name already containing a dot is
    // returned unchanged.
    return (table.indexOf('.') != -1 ? table : atSchema.getName() + "." + table);
  }

  
  /**
   * Reads lines of the form FIELD = comp, comp, ...; e.g. "HYBRIDIZATION.HYBNAME = 'H_',
   * lineIndex, ID" maps to ["'H_'", "lineIndex", "ID"]. Blank and #-prefixed lines are skipped, a
   * later line for the same field replaces an earlier one, and a line without components adds
   * nothing.
   */
  static Map<String, List<String>> readColumnFieldAssociations(BufferedReader is) throws IOException, ParseException {
    Map<String, List<String>> field_col_mapping = new HashMap<String, List<String>>();
    
    String line;
    while ( (line = is.readLine()) != null) {
      line = line.trim();
      if (line.length() > 0 && line.charAt(0) != '#') { // don't bother if blank or commented-out
        int eq_ix = line.indexOf('=');
        // An equals sign is required and may not be the first or last character, so "A=" and "=B"
        // both raise ParseException.
        if (eq_ix != -1 && eq_ix != 0 && eq_ix != line.length()-1) {
          String field_name = line.substring(0, eq_ix).trim();        
          // Only the right side is tokenized, so keys can carry sample suffixes such as "<1>"
          // untouched.
          String field_val_comps_str = line.substring(eq_ix+1);
          
          StreamTokenizer tkr = new StreamTokenizer(new StringReader(field_val_comps_str));
          
          List<String> field_val_comps = new ArrayList<String>();
          
          tkr.wordChars('_', '_'); // otherwise these are treated as separators
          tkr.whitespaceChars(',', ','); // commas separate the components
          while (tkr.nextToken() != StreamTokenizer.TT_EOF) {
            String tok = null;
            if (tkr.ttype == '\'') { // string
              tok = "'" + tkr.sval + "'"; // distinguish from ordinary word in a way that preserves whitespace
            } else { // number or word
              tok = tkr.sval;
            }
            field_val_comps.add(tok);
          }
          if (field_val_comps.size() > 0) {
            field_col_mapping.put(field_name, field_val_comps);
          }
        } else {
          throw new java.text.ParseException("Error reading column field associations, bad line: " + line, 0);
        }
      }
    }
    return field_col_mapping;
  }

  protected void postStatus(ProgressDialog prog_dlg, String hyb_name, String msg) throws UserCanceledException {
    if (prog_dlg != null) {
      // Cancel is checked at every status post, so a cancel takes effect at the next status point,
      // before anything more is posted.
      if (prog_dlg.isCanceled()) {
        throw new UserCanceledException();
      }
      prog_dlg.post("<html><body>" +
                    "Importing hybridization <b>" + hyb_name + "</b>..." +
                    "<br>" + msg +
                    "</body></html>");
    }
  }

  protected FileColumnSelections promptForFileColumnChoices(
          final String msg,
          final File text_data_file,
          final String[] labels,
          final String[] coord_labels,
          final String array_type,
          final Holder<Boolean> suppress_further_prompting_holder,
          final Window owning_win)
  throws IOException, SQLException, FileNotFoundException, InvocationTargetException, InterruptedException {
    // The column dialog must run on the event thread; called there, it is shown directly.
    if (SwingUtilities.isEventDispatchThread()) {
      return IntensityDataImporter.getColumnChoicesFromUser(msg, text_data_file, labels, coord_labels, array_type, 
                                                            suppress_further_prompting_holder, owning_win);
    } else {
      final Holder<FileColumnSelections> file_col_choices_holder = new Holder<FileColumnSelections>();
      final Holder<Exception> exception_holder = new Holder<Exception>();
      // From the import thread, invokeAndWait blocks until the dialog closes and carries its
      // result or exception back through the holders.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            file_col_choices_holder.set(IntensityDataImporter.getColumnChoicesFromUser(msg, text_data_file, labels, coord_labels, array_type, 
                                                                                       suppress_further_prompting_holder, owning_win));
          } catch (Exception e) {
            exception_holder.set(e);
          }
        }
      });
      Exception e = exception_holder.get();
      if (e != null) {
        if (e instanceof IOException) {
          throw (IOException)e;
        } else if (e instanceof SQLException) {
          throw (SQLException)e;
        } else if (e instanceof FileNotFoundException) {
          throw (FileNotFoundException)e;
        }
        // do nothing for all other cases
      }
      // Null here, from a dismissed dialog or an exception not rethrown above, makes
      // insertIntensityDataForHyb throw UserCanceledException.
      return file_col_choices_holder.get();
    }
  }
  
  /****************************************************************************
   * Some additional support functions
   ****************************************************************************/      

  /** 
   * Creates a data preview table (without inserting anything).
   * Called from the import wizard
   */
  public JTable getPreviewTable(List<String> cols_list){

  	JTable preview_table = new JTable() {
  		public boolean isCellEditable(int rix, int cix) {
  			return false;
  		}
  	};
  	preview_table.setColumnSelectionAllowed(false);
  	preview_table.setRowSelectionAllowed(true);
  	preview_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  	preview_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

  	try{
  		String[] field_names = null;
  		int cix=0;
  		if(cols_list!=null) {
  			
  			// get the contents of the list passed
  			field_names = new String[cols_list.size()];   	   		

  			Iterator<String> f_it = cols_list.iterator();
  			while(f_it.hasNext()) {
  				field_names[cix++] = f_it.next();
  			}
  		}else{
  			
  			//Not passed a list of columns, so we'll use 
  			//all the fields with source components
  			field_names = new String[fieldValSrcComps.size()];

  			// With no list given, columns follow the HashMap's key order of fieldValSrcComps.
  			Iterator<String> f_it = fieldValSrcComps.keySet().iterator();
  			while(f_it.hasNext()) {
  				field_names[cix] = f_it.next().toString();
  				cix++;
  			}        	
  		}

  		// read in all rows for data preview
  		List<List<Object>> rows = new ArrayList<List<Object>>();

  		int num_rows = hybsFileRowData.size();

  		for (int rix = 0 ; rix < num_rows ; rix++) {
  			List<Object> row = new ArrayList<Object>();	        
  			List<String> row_str_vals = hybsFileRowData.get(rix);

  			for(cix=0;cix<field_names.length;cix++) {
  				Object field_val;
  				List<String> src_comps = fieldValSrcComps.get(field_names[cix]);
  				if (src_comps != null && src_comps.size() > 0) {
  					// Same NOTES rule as getFieldValue, so notes preview in their tagged
  					// multi-line form.
  					field_val = (field_names[cix].endsWith("NOTES") ? 
  							taggedValues(row_str_vals, src_comps, rix) :
  								concatenatedValues(row_str_vals, src_comps, rix));
  				} else
  					field_val = fixedFieldValues.get(field_names[cix]);
  				row.add(field_val);
  			}
  			rows.add(row);
  		}
  		// Copies the row lists into the two-dimensional array DefaultTableModel takes.
  		Object[][] rows_array = new Object[rows.size()][field_names.length];
  		for (int ix = 0 ; ix < rows_array.length ; ix++) {
  			Object[] row = new Object[field_names.length];
  			rows_array[ix] = row;
  			int c_ix = 0;
  			for (Iterator<Object> r_it  = rows.get(ix).iterator() ; r_it.hasNext() ; ) {
  				row[c_ix++] = r_it.next();
  			}
  		}
  		DefaultTableModel tbl_model = new DefaultTableModel(rows_array, field_names);

  		TableSorter sorter = new TableSorter(tbl_model);
  		// The sorter, not the plain model, becomes the table's model and is tied to the table
  		// header.
  		preview_table.setModel(sorter);
  		sorter.setTableHeader(preview_table.getTableHeader());

  		preview_table.revalidate();	        
  		return preview_table;
  	} catch (Exception e){
  		e.printStackTrace();
  		System.err.println("In getPreviewTable(): " + e);
  		JOptionPane.showMessageDialog(owningWindow, 
  				"Error:\n" + e + ".",
  				"Invalid assignment",
  				JOptionPane.ERROR_MESSAGE);
  	}
  	return null;
  }

  
  /****************************************************************************
   * Getters/Setters
   ****************************************************************************/      

  

  public long getExpId()                                   { return expId; }
  
  public File getHybsFile()                                    { return hybsFile; }
  public List<String> getHybsFileColumnNames() {	  return hybsFileColNames; }
  
  public File getDataFilesDir()                                { return dataFilesDir; }
  
  /**
   * Returns the live map, so changes through it affect later derivations and previews.
   */
  public Map<String, List<String>> getFieldValueSourceComponents() {
    return fieldValSrcComps;
  }
  
  /**
   * Returns the live map, including the EXPID entries added by the constructor.
   */
  public Map<String, Object> getFixedFieldValues() {
    return fixedFieldValues;
  }
  
  public Map<String, Object> getImportOptions() {
    return importOptions;
  }
  
  /**
   *   Sets the specified import option for this session
   */
  public void setImportOption(String property, Object val) {
    // Takes effect for imports started afterwards, since options are read while each row is
    // processed.
    importOptions.put(property, val);
  }
  
  /**
   * An absent option counts as off.
   */
  public boolean isSingleCommonIntensityFileFormatOptionOn() {
    Boolean v = (Boolean)importOptions.get(SINGLE_COMMON_INTENSITY_FILE_FORMAT_PROPERTYNAME);
    if (v == null) return false;
    return v.booleanValue();
  }
  
  public FileColumnSelections getDataFileColumnSelections() {
    return typicalDataFileColSels;
  }
  
  /**
   * Passing non-null makes every non-CEL data file use a clone of these selections; null restores
   * header matching and prompting.
   */
  public void setDataFileColumnSelections(FileColumnSelections col_sels) {
    typicalDataFileColSels = col_sels;
  }
  
  /**
   * Replaces any function already set for the key; getFieldValue applies it, getPreviewTable does
   * not.
   */
  public void setStoragePrepFunction(String fq_field_with_coords, Func<Object, Object> f) {
    valStoragePrepFuncs.put(fq_field_with_coords, f);
  }
  
  /**
   * Returns null when no function is set, in which case values are stored as derived.
   */
  public Func<Object, Object> getStoragePrepFunction(String fq_field_with_coords) {
    return valStoragePrepFuncs.get(fq_field_with_coords);
  }
}
