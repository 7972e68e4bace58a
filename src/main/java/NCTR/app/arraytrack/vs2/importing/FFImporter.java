/*
 * Imports a tab-separated hybridization file into the ArrayTrack database in one transaction, both
 * array data and per-subject toxicological observations. The constructor reads the file, turns
 * blank cells into null, and runs consistency checks that throw FileFormatException. It then
 * builds a map from database fields to file columns and hands it to an HTImporter, which does the
 * array data import. promptLaunchFFImporter prepares the SDTM tables, resolves unknown columns and
 * array types with the user, and then calls launchImports. launchImports runs createStudies,
 * doToxObsImports and HTImporter.doImports on one non-autocommit connection in a worker thread,
 * then shows a summary and commits or rolls back on the Swing event thread.
 */
package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.bioc.ClientRCelProcessor;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.DefaultVariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Variable;
import NCTR.database.SQLUtils;
import NCTR.util.FileFormatException;
import NCTR.util.FileUtilities;
import NCTR.util.Func;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * <code>FFImporter</code> is a flat file importer; it reads tab-separated
 * hybridization files of a pre-defined format and stores the data found in
 * them into an ArrayTrack database.  This includes array data as well as
 * non-standard SDTM toxicological data.
 * <p/>
 * The simplest usage is through one of the promptLaunchFFImporter() static
 * methods, which verify a variety of conditions through interaction with the
 * user, then configure and launch an FFImporter object.
 * <p/>
 * The constructor checks the file format and throws on the errors it finds.
 */
public class FFImporter {

    /**
     * Does the array data import. It receives the field-to-column map from the constructor and the
     * storage prep functions that setArrayTypeNameTranslationMap and createStudies register before
     * doImports runs.
     */
    HTImporter atDataImporter;
    File hybsFile;
    /**
     * Header names of the input file. Cells in rowData are addressed by these positions, and
     * indexOf lookups return the first column with a matching name.
     */
    List<String> colNames;
    /**
     * One list per file row, aligned with colNames; the constructor replaces each empty cell with
     * null, so later code treats null as "no value".
     */
    List<List<String>> rowData;
    /**
     * Column indexes of the channel 1 subject column ("SubjectID" or "SubjectID[1]") and of
     * "SubjectID[2]"; each is null when the column is absent.
     */
    Integer subj1Cix, subj2Cix;
    /**
     * Extra subject-level variables taken from otherwise unrecognized columns;
     * getStudySubjectObservations appends them after the standard variables when reading row
     * values.
     */
    List<SDTMVar> recognizedNonStdSubjDepSDTMVars;
    /**
     * Read at storage time by the function that setArrayTypeNameTranslationMap registers, so
     * lookups see whatever map this field holds when the import runs.
     */
    Map<String, String> atArrayTypesByFileArrayType; // e.g. HG-U133plus -> HG-U133_Plus_2
    /**
     * Parent for every dialog this importer opens; the constructor falls back to the shared desk
     * window when none is given.
     */
    Window owningWindow;

    /**
     * How complete a column must be for getPopulatedColumns: NONEMPTY needs a value on at least
     * one non-empty row, FULLY_POPULATED needs a value on every non-empty row.
     */
    enum ColPopReq {
        NONEMPTY,
        FULLY_POPULATED
    }

    /**
     * Domain code under which toxicological observations are inserted; doSDTMSetupIfNecessary
     * creates this domain and its variables when it is missing.
     */
    static final String TOX_DOM_CODE = "nst";
    static final String STUDYTITLE_COL_NAME = "StudyTitle";
    /**
     * Columns that define a study. createStudies reads tuples in this order and pairs tuple slot i
     * with entry i, so the order matters.
     */
    static final List<String> STUDY_COLS = Arrays.asList(
            new String[]{STUDYTITLE_COL_NAME, "Institution", "StudyType"});
    /**
     * Study Summary variables; doSDTMSetupIfNecessary registers them only when its insert of the
     * SS domain succeeds.
     */
    static final List<SDTMVar> STUDY_VARS = 
            Arrays.asList(new SDTMVar[]{
                        new SDTMVar("SSPARMCD", "Parameter Short Name", "Char"),
                        new SDTMVar("SSPARM", "Parameter Name", "Char"),
                        new SDTMVar("SSVAL", "Parameter Value", "Char"),
                        new SDTMVar("SSSEQ", "Sequence Number", "Num")
                    });
    /**
     * Concatenated summary values of this length or more are cut to the first 1985 characters plus
     * the 14-character "...<truncated>", giving 1999 characters.
     */
    static final int MAX_SSVAL_LENGTH = 2000;
    static final String COMPOUND_VAR_NAME = "Compound";
    static final String COMPOUND_CLASS_VAR_NAME = "CompoundClass";
    static final String SPECIES_VAR_NAME = "Species";
    static final String STRAIN_VAR_NAME = "Strain";
    static final String SEX_VAR_NAME = "Sex";
    static final String ROUTE_VAR_NAME = "Route";
    static final String HYBNAME_COL_NAME = "HybName";
    static final String ARRAYTYPE_COL_NAME = "ArrayType";
    static final String HYBDATE_COL_NAME = "HybDate";
    static final String ARRAYID_COL_NAME = "Array_ID";
    static final String TECHREP_COL_BASENAME = "Tech_Rep";
    static final String BIOREP_COL_BASENAME = "Bio_Rep";
    static final String LABEL_COL_BASENAME = "Label";
    static final String SAMPLENAME_COL_BASENAME = "SampleName";
    static final String ORGAN_COL_BASENAME = "Organ";
    static final String TISSUE_COL_BASENAME = "Tissue";
    static final String CELL_COL_BASENAME = "Cell";
    static final String ASSAYTYPE_COL_BASENAME = "AssayType";
    static final String TIMEPOINT_COL_BASENAME = "SampleTimePoint";
    static final String TIMEUNIT_COL_BASENAME = "TimeUnit";
    static final String SUBJECT_ID_COL_BASENAME = "SubjectID";
    static final String SUBJECT_ID_VAR_NAME = "SubjectID";
    /**
     * Sample-dependent base names, checked per channel. checkSampleNamesDetermineSampleAttributes
     * uses the first entry, SampleName, as the key and reports conflicts by position, so
     * SampleName must stay first.
     */
    List<String> SAMPLE_DEP_COLS = Arrays.asList(
            new String[]{SAMPLENAME_COL_BASENAME,
                ORGAN_COL_BASENAME, TISSUE_COL_BASENAME,
                CELL_COL_BASENAME, ASSAYTYPE_COL_BASENAME,
                TIMEPOINT_COL_BASENAME, TIMEUNIT_COL_BASENAME,
                SUBJECT_ID_COL_BASENAME});
    static final String IMAGEFILE_COL_NAME = "ImageFile";
    static final String IMAGEFILE2_COL_NAME = "ImageFile2";
    static final String DATAFILE_COL_NAME = "DataFile";
    static final String DATAFILE2_COL_NAME = "DataFile2";
    static final String CELDATAFILE_COL_NAME = "CelDataFile";
    static final String DATAFILE_DESCR_COL_NAME = "DataFileDescription";
    /**
     * Standard subject-level variables; a file column with the same name supplies each value. The
     * optional fourth argument is a regex that a value must match in full, so for example Control
     * accepts only "Y" or "N". The order here fixes tuple positions used in error messages.
     */
    static final List<SDTMVar> STD_SUBJ_DEP_SDTM_VARS = Arrays.asList(
            new SDTMVar[]{
                new SDTMVar(COMPOUND_VAR_NAME, "Compound", "Char"),
                new SDTMVar("CAS", "Compound CAS", "Char"),
                new SDTMVar(COMPOUND_CLASS_VAR_NAME, "Compound Class", "Char"),
                new SDTMVar("ClassReference",
                "Reference/Authority for Class", "Char"),
                new SDTMVar("Control", "Is Control Y/N", "Y/N", "Y|N"),
                new SDTMVar("TreatmentGroup",
                "Treatment Group Name", "Char"),
                new SDTMVar("Dose", "Dose per Admin.", "Num"),
                new SDTMVar("DoseRegimen", "Dose Regimen", "Char"),
                new SDTMVar("DoseUnit", "Unit for Dose", "Char"),
                new SDTMVar(SPECIES_VAR_NAME, "Species", "Char"),
                new SDTMVar(STRAIN_VAR_NAME, "Strain", "Char"),
                new SDTMVar(SEX_VAR_NAME, "Sex M/F/U",
                "Char", "M|F|U"),
                new SDTMVar("Age", "Age", "Num"),
                new SDTMVar("AgeUnit", "Unit for Age", "Char"),
                new SDTMVar(ROUTE_VAR_NAME, "Route of Admin.", "Char"),
                new SDTMVar("Vehicle", "Vehicle", "Char"),
                new SDTMVar("DoseDuration", "Dose Duration", "Num"),
                new SDTMVar("DurationUnit",
                "Unit for Dose Duration", "Char"),
                new SDTMVar("DoseFrequency", "Dose Frequency", "Char")
            });
    /**
     * Standard variables plus SubjectID in front, the full set linked to the toxicology domain
     * during SDTM setup and excluded from the unrecognized columns.
     */
    static final List<SDTMVar> ALL_SDTM_VARS = ListUtilities.cons(
            new SDTMVar(SUBJECT_ID_VAR_NAME, "Subject Identifier", "Char"),
            STD_SUBJ_DEP_SDTM_VARS);

    /**
     * Columns whose distinct values, gathered over all rows of a study, createStudies stores as
     * one Study Summary record per column.
     */
    static List<String> SUMMARIZABLE_FILE_COL_NAMES =
            Arrays.asList(new String[]{COMPOUND_VAR_NAME,
                        COMPOUND_CLASS_VAR_NAME,
                        SPECIES_VAR_NAME,
                        STRAIN_VAR_NAME,
                        SEX_VAR_NAME,
                        TISSUE_COL_BASENAME,
                        ORGAN_COL_BASENAME,
                        ROUTE_VAR_NAME
                    });

    /**
     * Options key under which promptLaunchFFImporter stores the normalization scaling target read
     * from ClientRCelProcessor.
     */
    public static String NORM_TGT_VALUE_PROPERTYNAME="norm tgt val";

    /**
     * Checks arguments, loads the file, runs the format checks and builds the HTImporter. Any
     * failing check throws before the HTImporter exists, so a constructed object has passed every
     * check.
     */
    public FFImporter( long exp_id, File hybs_file, File data_files_dir,
                       Map<String, Object> options, Window owning_win )
            throws FileFormatException, IOException {

        // check for required values:
        if( exp_id==-1 )
            throw new IllegalArgumentException( "Exp ID is required." );
        if( hybs_file==null )
            throw new IllegalArgumentException(
                    "Hybridizations file is required." );

        this.hybsFile = hybs_file;
        // Loads the whole file into memory as header names plus string rows; all later checks and
        // lookups work on these lists, not on the file.
        FileUtilities.TabularStringData file_data =
                FileUtilities.readTabularStringData( hybs_file, true );
        colNames = file_data.getColumnNames();
        rowData = file_data.getRowData();
        // Collections.replaceAll turns each "" cell into null. Every later null test therefore
        // also catches blank cells, while cells holding only spaces stay non-null strings.
        for( List<String> row : rowData ) java.util.Collections.replaceAll( row, "", null ); // empty cells are null

        // Subject column indexes must be set before the checks below, since
        // checkSubjectsDetermineSubjectToxVarValues calls getSubjectId, which reads them.
        Pair<Integer, Integer> subj_cixs = findSubjectColumnIndexes();
        subj1Cix = subj_cixs.fst();
        subj2Cix = subj_cixs.snd();

        // Starts empty so getStudySubjectObservations can run even when
        // setRecognizedNonStandardToxVariables is never called.
        this.recognizedNonStdSubjDepSDTMVars = new ArrayList();

        // Perform checks that may lead to errors:
        checkForRequiredValues( hybs_file );
        checkUniqueHybNames( hybs_file );
        checkAtMostOneSubjectIdSpecifiedPerRow( hybs_file );
        checkHybDatesProperlyFormatted( hybs_file );
        checkSampleNamesDetermineSampleAttributes( hybs_file );
        checkSubjectsDetermineSubjectToxVarValues( hybs_file );

        // Built from the columns that have at least one value, so a header with no values on any
        // row maps to no database field.
        Map<String, List<String>> at_field_to_file_cols_mapping =
                getATFieldToFileColumnsMapping();

        this.owningWindow = owning_win != null ? owning_win
                                               : ArrayTrackDesk.getSharedInstance();

        // The HTImporter gets the same file, the field map, the data file directory and the
        // options; exp_id selects the experiment that receives the hybridizations.
        this.atDataImporter = new HTImporter( exp_id,
                                              null,
                                              hybs_file,
                                              at_field_to_file_cols_mapping,
                                              null,
                                              data_files_dir,
                                              options,
                                              this.owningWindow );
    }

    public void setRecognizedNonStandardToxVariables( List<SDTMVar>
                                                            sdtm_vars ) {
        // Replaces the list rather than adding to it; it must be called before launchImports for
        // these variables to be read from the file.
        this.recognizedNonStdSubjDepSDTMVars = sdtm_vars;
    }

    /**
     * Gives a map that translates values found in the ArrayType column in the
     * input file to the proper values as expected in the ArrayTrack database.
     */
    public void setArrayTypeNameTranslationMap( Map<String, String>
                                                        arraytypename_map ) {
        this.atArrayTypesByFileArrayType = arraytypename_map;
        // Looks up each raw ArrayType cell in the translation map. A blank or whitespace-only
        // value becomes a null key, and any value missing from the map yields null. For example
        // "HG-U133plus" maps to "HG-U133_Plus_2" with the map shown on the field.
        Func<Object, Object> filearraytype_to_atarraytype_func = new Func<Object, Object>() {
            public Object apply( Object file_arraytypename_obj ) {
                String file_arraytypename =
                        (String) file_arraytypename_obj;
                if( file_arraytypename!=null &&
                        file_arraytypename.trim().length()==0 )
                    file_arraytypename = null;
                return atArrayTypesByFileArrayType.get(
                        file_arraytypename );
            }
        };
        // Registered under the hybridization array type field, so HTImporter passes each row's
        // file value through the lookup before storing it.
        atDataImporter.setStoragePrepFunction( "HYBRIDIZATION.ARRAYTYPENAME",
                                               filearraytype_to_atarraytype_func );
    }

    public void launchImports() {
        // Same as launchImports(callback) with no listener to notify.
        launchImports( null );
    }

    /**
     * Launches the import process in a newly created thread.
     * <p/>
     * An ArrayType translation may be provided beforehand using the
     * setArrayTypeNameTranslationMap() method.
     *
     * @param callback a listener that can learn when the processing succeeded
     */
    public synchronized void launchImports( final ImportEvent.Listener callback ) {
        // service this import in a new thread, but first get
        // a ProgressDialog to monitor and report on it:
        final ProgressDialog prog_dlg = new ProgressDialog( owningWindow,
                                                            "Importing Data",
                                                            false );
        // The dialog shows a log panel and is made visible before the worker thread starts, so the
        // steps below can report progress and log text into it. launchImports returns as soon as
        // the thread starts.
        prog_dlg.setShowLogPanel( true );
        prog_dlg.getMessageLabel().setPreferredSize( new Dimension( 350, 100 ) );
        prog_dlg.setVisible( true );

        // launch the import, notifying the completion callback
        // of success or failure when the import actually finishes:
        Thread import_thread = new Thread() {
            public void run() {
                Connection conn = null;
                try {
                    // This connection belongs to the worker and is closed on every path: in the
                    // event-thread finally block on success, or in the catch blocks on cancel or
                    // failure.
                    conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
                    // Autocommit is off so studies, toxicological observations and hybridization
                    // data are committed or rolled back together.
                    conn.setAutoCommit( false );

                    // createStudies must run first: it returns the study id for each row index and
                    // registers the title-to-study-id function that doImports uses for the sample
                    // study fields.
                    Map<Integer, Long> studyids_by_drix = createStudies( conn,
                                                                         prog_dlg );
                    // Uses the per-row study ids to attach each subject's observation to the study
                    // of its rows; it returns the inserted count for the summary.
                    int obs_inserted =
                            doToxObsImports( studyids_by_drix, conn, prog_dlg );

                    // Taken after studies and toxicological observations are stored, so the
                    // "Import started" time and the elapsed time cover only the hybridization
                    // import.
                    long startTimeInMillis = System.currentTimeMillis();
                    final List<HybImportResults> at_import_results =
                            atDataImporter.doImports( conn, prog_dlg );
                    final HybImportResults.Summary at_imp_res_summary =
                            HybImportResults.summarize( at_import_results );
                    // The import counts as having errors when any dataset failed, any intensity
                    // line was bad, or any flag value could not be converted; this decides commit
                    // handling and which callback method runs.
                    final boolean have_errors = (
                            at_imp_res_summary.getFailedDataSetImportErrors()
                                    .size()>0 ||
                                    at_imp_res_summary.getNumBadLines()>0 ||
                                    at_imp_res_summary.getNumFlagConversionFailureLines()>0 );
                    final Connection conn_ = conn;
                    // Summary and commit decision run on the Swing event thread; the connection
                    // stays open until the finally block there closes it.
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            // Each of the three messages is an HTML fragment, or the empty string
                            // when its count is zero.
                            String bad_datasets_msg =
                                    at_imp_res_summary.getFailedDataSetImportErrors().size()>0 ?
                                            new StringBuilder(
                                                    "The following hybridizations had errors that prevented any data from being imported for them:<br><ul><li>" )
                                                    .append(
                                                            StringUtilities.stringFrom(
                                                                    at_imp_res_summary.getFailedDataSetImportErrors(),
                                                                    "</li><li>" ) )
                                                    .append(
                                                            "</li></ul>" )
                                                    .toString() : "";
                            String bad_lines_msg =
                                    at_imp_res_summary.getNumBadLines()>0 ?
                                            new StringBuilder(
                                                    "There were " )
                                                    .append(
                                                            at_imp_res_summary.getNumBadLines() )
                                                    .append(
                                                            " intensity data lines encountered that had errors." )
                                                    .append(
                                                            "<br>These occurred in the following hybridizations:<ul><li>" )
                                                    .append(
                                                            StringUtilities.stringFrom(
                                                                    at_imp_res_summary.getBadLinesHybNames(),
                                                                    "</li><li>" ) )
                                                    .append(
                                                            "</li></ul>" )
                                                    .toString() : "";
                            String flag_conv_failures_msg =
                                    at_imp_res_summary.getNumFlagConversionFailureLines()>0 ?
                                            new StringBuilder(
                                                    "Flag values could not be understood on " )
                                                    .append(
                                                            at_imp_res_summary.getNumFlagConversionFailureLines() )
                                                    .append(
                                                            " lines.<br>See the log below for details." )
                                                    .toString() : "";

                            long currentTimeInMillis =
                                    System.currentTimeMillis();
                            long elapsed =
                                    currentTimeInMillis - startTimeInMillis;

                            Date startImportTimestamp =
                                    new Date( startTimeInMillis );
                            Date endImportTimestamp =
                                    new Date( currentTimeInMillis );

                            // Splits elapsed milliseconds into whole minutes and leftover seconds;
                            // for example 125500 ms gives 2 minutes and (125500 - 120000) / 1000 =
                            // 5 seconds.
                            long elapsedMin = elapsed / 60000;
                            long elapsedSec =
                                    (elapsed - elapsedMin*60000) / 1000;

                            // The summary pane holds the counts, the error fragments, the
                            // timestamps and the full progress log. The log is HTML-escaped so its
                            // text cannot break the markup.
                            final JEditorPane ed_pane =
                                    new JEditorPane( "text/html",
                                                     new StringBuilder(
                                                    "<html><body><H2>Import Summary</H2>[Import started: " )
                                            .append(
                                                    startImportTimestamp.toString() )
                                            .append(
                                                    "]<br>" )
                                            .append( "Import of " )
                                            .append(
                                                    at_import_results.size() )
                                            .append(
                                                    " hybridizations and " )
                                            .append(
                                                    obs_inserted )
                                            .append(
                                                    " toxicological observations completed " )
                                            .append(
                                                    have_errors ?
                                                            "with errors." :
                                                            "without error." )
                                            .append( "<br>" )
                                            .append(
                                                    bad_datasets_msg ).append( "<br>" )
                                            .append(
                                                    bad_lines_msg ).append( "<br>" )
                                            .append(
                                                    flag_conv_failures_msg )
                                            .append(
                                                    "<br>" )
                                            .append(
                                                    "[End of import process: " )
                                            .append(
                                                    endImportTimestamp.toString() )
                                            .append(
                                                    "]<br><br>Total time elapsed: " )
                                            .append(
                                                    elapsedMin )
                                            .append(
                                                    " Minutes and " )
                                            .append(
                                                    elapsedSec )
                                            .append(
                                                    " Seconds<br>" )
                                            .append(
                                                    "<hr><H2>Detailed Import Log</H2><br>" )
                                            .append(
                                                    StringUtilities.escapeForHTML(
                                                            prog_dlg.getLogText() ) )
                                            .append(
                                                    "</body></html>" )
                                            .toString() );
                            ed_pane.setEditable( false );
                            final JScrollPane msg_scroller =
                                    new JScrollPane( ed_pane );
                            msg_scroller.setPreferredSize(
                                    new Dimension( 400, 300 ) );

                            // whack the caret back to the top of the doc:
                            SwingUtilities.invokeLater( new Runnable() {
                                public void run() {
                                    ed_pane.setCaretPosition( 0 );
                                    msg_scroller.getVerticalScrollBar()
                                            .setValue( 0 );
                                }
                            } );

                            // Tells the SQLException handler whether commit or rollback failed
                            // when it builds its message.
                            boolean commit_attempted = false;
                            try {
                                // With errors, the user decides whether the partly imported data
                                // is committed; nothing is committed until "Yes" is chosen.
                                if( have_errors ) {
                                    prog_dlg.postClose();
                                    JPanel msg_pnl =
                                            new JPanel( new BorderLayout() );
                                    msg_pnl.add( msg_scroller,
                                                 BorderLayout.CENTER );
                                    msg_pnl.add( new JLabel(
                                            "<html><body><b>Do you want to commit the data that was imported?</b><br>If you answer NO, then no changes will take effect.<br>(You can save the log above before you choose.)</body></html>" ),
                                                 BorderLayout.SOUTH );
                                    Object[] options =
                                            {"Yes", "No", "Save Log"};
                                    boolean isDone = false;
                                    // Repeats while the user picks "Save Log". "Yes" (index 0,
                                    // equal to YES_OPTION) commits, and any other answer,
                                    // including closing the dialog with CLOSED_OPTION, rolls back.
                                    while( !isDone ) {
                                        int commit_answer =
                                                JOptionPane.showOptionDialog(
                                                        owningWindow,
                                                        msg_pnl,
                                                        "Data errors",
                                                        JOptionPane.DEFAULT_OPTION,
                                                        JOptionPane.INFORMATION_MESSAGE,
                                                        null,
                                                        options,
                                                        options[1] );
                                        if( commit_answer==2 ) {
                                            if( Utils.promptSaveLogFile(
                                                    ed_pane.getText() ) )
                                                JOptionPane.showMessageDialog(
                                                        owningWindow,
                                                        "Log saved successfully!",
                                                        "Success",
                                                        JOptionPane.INFORMATION_MESSAGE );
                                        } else {
                                            if( commit_answer==JOptionPane.YES_OPTION ) {
                                                isDone = true;
                                                commit_attempted = true;
                                                conn_.commit();
                                                // The database contents tree is refreshed only after
                                                // a successful commit so it shows the new data.
                                                ArrayTrackDesk.getSharedInstance()
                                                        .postUpdateDatabaseContentsTree();
                                            } else {
                                                isDone = true;
                                                conn_.rollback();
                                            }
                                        }
                                    }
                                } else {
                                    // Without errors the data is committed before the success
                                    // dialog appears, so the dialog only offers saving the log.
                                    commit_attempted = true;
                                    conn_.commit();
                                    ArrayTrackDesk.getSharedInstance()
                                            .postUpdateDatabaseContentsTree();
                                    prog_dlg.postClose();

                                    // if there are no problems, then just commit right
                                    // away and show a success message;
                                    // don't force the user to pick up the slack;
                                    Object[] options = {"Save Log", "Close"};
                                    boolean isDone = false;
                                    // Loops until the user presses Close or closes the dialog, or
                                    // a log save succeeds; a cancelled or failed save shows the
                                    // dialog again.
                                    while( !isDone ) {
                                        boolean do_save_log =
                                                JOptionPane.showOptionDialog(
                                                        owningWindow,
                                                        msg_scroller,
                                                        "Success",
                                                        JOptionPane.DEFAULT_OPTION,
                                                        JOptionPane.INFORMATION_MESSAGE,
                                                        null,
                                                        options,
                                                        options[0] )==0;
                                        if( do_save_log ) {
                                            isDone = Utils.promptSaveLogFile(
                                                    ed_pane.getText() );
                                        } else
                                            isDone = true;
                                    }
                                }

                            } catch( SQLException se ) {
                                JOptionPane.showMessageDialog( owningWindow,
                                                               "Error, could not "
                                                                       + (commit_attempted ?
                                                                       "commit" :
                                                                       "rollback")
                                                                       + " changes:\n"
                                                                       + se.getMessage(),
                                                               "Error",
                                                               JOptionPane.ERROR_MESSAGE );
                            } finally {
                                // Closes the connection once the commit or rollback decision is
                                // made, then notifies the callback. importFailed runs whenever
                                // errors occurred, even if the user chose to commit.
                                if( conn_!=null ) {
                                    try {
                                        conn_.close();
                                    } catch( SQLException se ) {
                                        System.err.println(
                                                "While trying to close connection: " +
                                                        se );
                                    }
                                }
                                if( !have_errors ) {
                                    if( callback!=null )
                                        callback.importSucceeded();
                                } else {
                                    if( callback!=null )
                                        callback.importFailed();
                                }
                            }
                        }
                    } );
                } catch( UserCanceledException uce ) {
                    // A user cancel rolls back everything the transaction inserted so far and
                    // closes the connection before telling the callback and the user.
                    try {
                        conn.rollback();
                        conn.close();
                    } catch( SQLException se ) {
                        System.err.println( "Error during rollback() or close(): " +
                                                    se.getMessage() );
                    }
                    if( callback!=null )
                        postImportCanceled( callback );
                    Utils.postDialog(
                            "Canceled: no changes took effect.",
                            "Canceled",
                            JOptionPane.INFORMATION_MESSAGE );
                } catch( Throwable t ) {
                    // Any other failure, including FileFormatException, ObsValidationException or
                    // SQLException from the steps above, rolls back the whole transaction; conn
                    // can be null here when getting the connection itself failed.
                    t.printStackTrace();
                    if( conn!=null ) {
                        try {
                            conn.rollback();
                            conn.close();
                        } catch( SQLException se ) {
                            System.err.println( "Error during rollback() or close(): " +
                                                        se.getMessage() );
                        }
                    }
                    if( callback!=null )
                        postImportFailed( callback );
                    Utils.postDialog( "Error: " + t.getMessage() +
                                              "\nNo changes will take effect.",
                                      "Error",
                                      JOptionPane.ERROR_MESSAGE );
                } finally {
                    // The progress dialog belonging to the worker thread is disposed on every
                    // worker outcome.
                    prog_dlg.dispose();
                }
            }
        };
        import_thread.start();
    }

    protected Map<Integer, Long> createStudies( Connection conn,
                                                ProgressDialog prog_dlg )
            throws SQLException, UserCanceledException, IOException {
        // create one study for each distinct study title in the file
        final Map<String, Long> studyids_by_title = new HashMap();
        Map<Integer, Long> studyids_by_drix = new HashMap();

        // The upper-case user name is stored as creator of each study, its summary records and its
        // access row.
        String user_uc = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
        DateFormat dfmt = DateFormat.getInstance();
        // Built as the user name, " - ", and the current date and time in the default DateFormat;
        // used for rows with no title and to make clashing titles distinct.
        String default_study_title =
                new StringBuilder( String.valueOf( user_uc ) ).append( " - " )
                        .append( dfmt.format( new Date() ) )
                        .toString();
        // Position of the title within each study tuple, matching STUDY_COLS; the title is null
        // when that column is absent from the list.
        int studytitle_ix = STUDY_COLS.indexOf( STUDYTITLE_COL_NAME );

        Statement stmt = null;

        try {
            stmt = conn.createStatement();
            Domain ss_dom = Domain.fromCode( "SS" );
            List<Obs> ss_obss = new ArrayList();

            Func<String, String> sdtm_qualifier =
                    ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier();
            // When the desk supplies a qualifier for SDTM schema objects, the sequence and table
            // names pass through it; otherwise the plain names are used.
            String studyid_seq_name = sdtm_qualifier!=null ?
                    sdtm_qualifier.apply( "S_STUDY" ) : "S_STUDY";
            String study_table_name =
                    sdtm_qualifier!=null ? sdtm_qualifier.apply( "STUDY" ) :
                            "STUDY";

            // perform a lookup on the distinct row values:
            List<String[]> col_val_tuples =
                    getColumnStringValues( findFileColumnIndexes( STUDY_COLS ) );
            for( int drix = 0; drix<col_val_tuples.size(); drix++ ) {
                String[] col_val_tuple = col_val_tuples.get( drix );
                String title =
                        studytitle_ix!=-1 ? col_val_tuple[studytitle_ix] :
                                null;
                // The first row with a given title creates the study and later rows reuse its id,
                // so SS parameter records come only from that first row's values.
                Long studyid = studyids_by_title.get( title );
                if( studyid==null ) {
                    studyid = Utils.nextSeqVal( studyid_seq_name, conn );
                    studyids_by_title.put( title, studyid );
                    String db_title = title!=null ? title :
                            default_study_title;
                    try {
                        // The title is embedded after SQLUtils.escapeQuotes. documentionzip starts
                        // as EMPTY_BLOB() so the file can be streamed into it below.
                        stmt.executeUpdate(
                                new StringBuilder(
                                        "INSERT INTO " )
                                        .append(
                                                study_table_name )
                                        .append(
                                                " " )
                                        .append( "(studyid, studyname, creationdate, createdby, subjectvariable, documentionzip) " )
                                        .append( "VALUES(" )
                                        .append( studyid )
                                        .append(
                                                ", '" )
                                        .append( SQLUtils.escapeQuotes(
                                                db_title ) )
                                        .append(
                                                "', " )
                                        .append(
                                                SQLUtils.jdbcTimeStampStringFromDate(
                                                        new Date() ) )
                                        .append( ", " )
                                        .append(
                                                "'" )
                                        .append( SQLUtils.escapeQuotes(
                                                user_uc ) )
                                        .append(
                                                "', '" )
                                        .append( SUBJECT_ID_VAR_NAME )
                                        .append(
                                                "', EMPTY_BLOB())" )
                                        .toString() );
                    } catch( SQLException se ) {
                        // retry with a study name made distinct
                        if( !db_title.equals( default_study_title ) )
                            db_title = db_title + " " +
                                    default_study_title;
                        else
                            db_title = db_title + " - " + studyid;
                        stmt.executeUpdate(
                                new StringBuilder(
                                        "INSERT INTO " )
                                        .append(
                                                study_table_name )
                                        .append(
                                                " " )
                                        .append( "(studyid, studyname, creationdate, createdby, subjectvariable, documentionzip) " )
                                        .append( "VALUES(" )
                                        .append( studyid )
                                        .append(
                                                ", '" )
                                        .append( SQLUtils.escapeQuotes(
                                                db_title ) )
                                        .append(
                                                "', " )
                                        .append(
                                                SQLUtils.jdbcTimeStampStringFromDate(
                                                        new Date() ) )
                                        .append( ", " )
                                        .append(
                                                "'" )
                                        .append( SQLUtils.escapeQuotes(
                                                user_uc ) )
                                        .append(
                                                "', '" )
                                        .append( SUBJECT_ID_VAR_NAME )
                                        .append(
                                                "', EMPTY_BLOB())" )
                                        .toString() );
                    }
                    // store the file in that blob:
                    ResultSet rs = stmt.executeQuery(
                            new StringBuilder(
                                    "SELECT DOCUMENTIONZIP FROM " )
                                    .append( study_table_name )
                                    .append(
                                            " WHERE STUDYID=" )
                                    .append( studyid )
                                    .append( " FOR UPDATE" )
                                    .toString() );
                    rs.next();
                    Blob blob = rs.getBlob( 1 );
                    FileUtilities.writeFileToBlob( blob, hybsFile );
                    // Gives the importing user an access row for the new study with access level
                    // 2.
                    stmt.executeUpdate(
                            new StringBuilder(
                                    "INSERT INTO StudyAccess (username, studyid, accesslevel) VALUES('" )
                                    .append(
                                            SQLUtils.escapeQuotes(
                                                    user_uc ) )
                                    .append( "', " )
                                    .append( studyid )
                                    .append(
                                            ", 2)" ).toString() );

                    // add an SS record for each study column that has a
                    // value on the row that created the study
                    for( int i = 0; i<STUDY_COLS.size(); i++ ) {
                        // Parameter names derive from column names, so "StudyTitle" becomes "Study
                        // Title" and "Institution" becomes "Laboratory Name"; the same string is
                        // used as both SSPARM and SSPARMCD.
                        String param =
                                studyParmNameForFileColumnName(
                                        STUDY_COLS.get( i ) );
                        String param_val = col_val_tuple[i];
                        if( param_val!=null ) {
                            Map<String, String> bindings = new HashMap();
                            bindings.put( "SSPARM", param );
                            bindings.put( "SSPARMCD", param );
                            bindings.put( "SSVAL", param_val );
                            ss_obss.add(
                                    new Obs( -1, studyid, ss_dom, bindings ) );
                        }
                    }
                }
                // Every row gets a study id, including rows without a title, so later per-row
                // lookups of this map never miss.
                studyids_by_drix.put( drix, studyid );
            }

            // create SS records summarizing the distinct values of certain
            // columns over all rows of each study; values are sorted and
            // joined, and truncated when too long
            List<String[]> summarizable_val_tuples =
                    getColumnStringValues( findFileColumnIndexes(
                            SUMMARIZABLE_FILE_COL_NAMES ) );
            // Visits each distinct study once and scans all rows for it; the cost is studies times
            // rows, which is small for typical files.
            for( long studyid : new HashSet<Long>( studyids_by_drix.values() ) ) {
                Map<String, Set<String>> vals_by_param = new HashMap();
                for( int drix = 0; drix<summarizable_val_tuples.size();
                     drix++ ) {
                    // The stored Long is unboxed for a numeric comparison with studyid, so rows of
                    // other studies are skipped.
                    if( studyids_by_drix.get( drix )!=studyid )
                        continue; // skip over non-matching
                    String[] summarizable_val_tuple =
                            summarizable_val_tuples.get( drix );
                    for( int param_ix = SUMMARIZABLE_FILE_COL_NAMES.size() - 1;
                         param_ix>=0; param_ix-- ) {
                        String param =
                                SUMMARIZABLE_FILE_COL_NAMES.get(
                                        param_ix );
                        String val = summarizable_val_tuple[param_ix];
                        if( val!=null ) {
                            Set<String> vals = vals_by_param.get( param );
                            if( vals==null )
                                vals_by_param.put( param,
                                                   (vals = new HashSet<String>()) );
                            vals.add( val );
                        }
                    }
                }
                for( String param : vals_by_param.keySet() ) {
                    // Values are sorted, then joined with " | "; for example the species values
                    // {"Rat","Mouse"} become "Mouse | Rat".
                    List<String> sorted_vals = ListUtilities.toSortedList(
                            vals_by_param.get( param ) );
                    String concatenated_vals = StringUtilities.stringFrom(
                            sorted_vals, " | " );

                    Map<String, String> bindings = new HashMap();
                    bindings.put( "SSPARM", param );
                    bindings.put( "SSPARMCD", param );
                    String ssval_val = concatenated_vals;
                    // Keeps the stored SSVAL under MAX_SSVAL_LENGTH; a 2500-character join becomes
                    // its first 1985 characters plus "...<truncated>".
                    if( concatenated_vals.length()>=MAX_SSVAL_LENGTH ) {
                        ssval_val = new StringBuilder(
                                concatenated_vals.substring(
                                        0, MAX_SSVAL_LENGTH - 15 ) ).append(
                                "...<truncated>" )
                                .toString();
                    }
                    bindings.put( "SSVAL", ssval_val );
                    ss_obss.add(
                            new Obs( -1, studyid, ss_dom, bindings ) );
                }
            }

            // Both kinds of SS records are inserted in one batch on the import connection, so they
            // roll back with everything else.
            if( ss_obss.size()>0 )
                Obs.insert( ss_obss.iterator(), user_uc, conn,
                            sdtm_qualifier, prog_dlg );
        } finally {
            if( stmt!=null )
                stmt.close();
        }

        // In the context of the import connection, return the ID of the
        // generated study for a given study title:
        Func<Object, Object> studytitle_to_studyid_func = new Func<Object, Object>() {
            // A blank or whitespace-only title becomes the null key, which matches the study
            // created for rows with no title.
            public Object apply( Object title_obj ) {
                String title = (String) title_obj;
                if( title!=null && title.trim().length()==0 )
                    title = null;
                return studyids_by_title.get( title );
            }
        };

        // And then let the HTImporter know to use it during the import:
        for( int chnum = 1; chnum<=2; chnum++ )
            atDataImporter.setStoragePrepFunction(
                    "SAMPLE.SDTMSTUDYID<" + chnum + ">",
                    studytitle_to_studyid_func );

        return studyids_by_drix;
    }

    public int doToxObsImports(
            Map<Integer, Long> studyids_by_drix, Connection conn,
            ProgressDialog prog_dlg )
            throws SQLException, ObsValidationException, UserCanceledException {
        // Builds at most one observation per study and subject, then inserts them all in one
        // Obs.insert call on the import connection.
        Map<Pair<Long, String>, Obs> obss_by_studysubj =
                getStudySubjectObservations( studyids_by_drix );
        // Returns the count reported by Obs.insert, or 0 when the file yields no observations.
        if( obss_by_studysubj.size()>0 )
            return Obs.insert( obss_by_studysubj.values().iterator(),
                               ArrayTrackDesk.getSharedInstance().getUserNameUpper(),
                               conn,
                               ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier(),
                               prog_dlg );
        // 0 means none were inserted
        else
            return 0;
    }

    protected Map<Pair<Long, String>, Obs> getStudySubjectObservations(
            Map<Integer, Long> studyids_by_drix )
            throws ObsValidationException {
        // Keyed by (study id, subject id); a subject seen under two studies gets one observation
        // in each.
        Map<Pair<Long, String>, Obs> obss_by_studysubj = new HashMap();
        Domain toxdom = Domain.fromCode( TOX_DOM_CODE );
        // The standard variables come first and any recognized non-standard variables follow,
        // matching the column tuple read below slot by slot.
        List<SDTMVar> subj_dep_vars =
                new ArrayList<SDTMVar>( STD_SUBJ_DEP_SDTM_VARS );
        if( this.recognizedNonStdSubjDepSDTMVars!=null )
            subj_dep_vars.addAll( this.recognizedNonStdSubjDepSDTMVars );
        List<String[]> subj_dep_val_tuples =
                getColumnStringValues(
                        findFileColumnIndexesForVars( subj_dep_vars ) );

        for( int drix = 0; drix<subj_dep_val_tuples.size(); drix++ ) {
            String[] subj_dep_vals = subj_dep_val_tuples.get( drix );
            // Every row must name a subject, since even rows without toxicological values reach
            // this check; a single row without one aborts the import.
            String subject_id = getSubjectId( drix );
            if( subject_id==null )
                throw new ObsValidationException(
                        "A subject is required for rows having toxicological data." );
            // Binds SubjectID plus every non-null column value and throws ObsValidationException
            // when a value fails its variable's pattern.
            Map<String, String> var_val_bindings =
                    makeSDTMVarValBindings( subject_id, subj_dep_vars,
                                            subj_dep_vals );

            long studyid = studyids_by_drix.get( drix );
            Pair<Long, String> study_subj = Pair.make( studyid, subject_id );
            Obs existing_obs = obss_by_studysubj.get( study_subj );
            // Merging keeps the first value bound for each variable and only adds variables still
            // missing. For example a first row with Dose=5 and a second with Dose=5, Age=8 give
            // Dose=5, Age=8. The Obs is rebuilt because a new binding map is needed.
            if( existing_obs!=null ) {
                Map<String, String> merged_bindings =
                        new HashMap<String, String>(
                                existing_obs.getVariableValueBindings() );
                // values already bound for this study subject are kept
                for( String var : var_val_bindings.keySet() ) {
                    if( !merged_bindings.containsKey( var ) )
                        merged_bindings.put( var,
                                             var_val_bindings.get( var ) );
                }
                obss_by_studysubj.put(
                        study_subj,
                        new Obs( -1, studyid, toxdom,
                                 merged_bindings ) );
            } else {
                obss_by_studysubj.put( study_subj,
                                       new Obs( -1, studyid, toxdom,
                                                var_val_bindings ) );
            }
        }
        return obss_by_studysubj;
    }

    /**
     * Maps ArrayTrack database fields to the populated file columns (or
     * quoted literal values) that supply their values.
     */
    protected Map<String, List<String>> getATFieldToFileColumnsMapping() {

        // Map values are lists of components; each one is either a file column name or a
        // single-quoted literal such as "'MAS5'", which getUnrecognizedFileColumns tells apart by
        // its leading quote.
        Map<String, List<String>> field_map = new HashMap();

        Set<String> pop_file_cols = getPopulatedColumns( ColPopReq.NONEMPTY );
        // The hybridization name comes from HybName when it has values, otherwise from Array_ID;
        // the list is empty when neither is populated.
        field_map.put( "HYBRIDIZATION.HYBNAME", getHybNameComponents(
                pop_file_cols ) );

        addEntryIfColumnInSet( field_map,
                               "HYBRIDIZATION.TECH_REPLICATE",
                               TECHREP_COL_BASENAME, pop_file_cols );
        addEntryIfColumnInSet( field_map,
                               "HYBRIDIZATION.BIO_REPLICATE",
                               BIOREP_COL_BASENAME, pop_file_cols );

        addEntryIfColumnInSet( field_map,
                               "HYBRIDIZATION.HYBDATE",
                               HYBDATE_COL_NAME, pop_file_cols );
        addEntryIfColumnInSet( field_map,
                               "HYBRIDIZATION.ARRAYID",
                               ARRAYID_COL_NAME, pop_file_cols );
        addEntryIfColumnInSet( field_map, "HYBRIDIZATION.ARRAYTYPENAME",
                               ARRAYTYPE_COL_NAME, pop_file_cols );

        addEntryIfColumnInSet( field_map,
                               "IMAGE.IMAGE1FILENAME",
                               IMAGEFILE_COL_NAME, pop_file_cols );
        addEntryIfColumnInSet( field_map,
                               "IMAGE.IMAGE2FILENAME",
                               IMAGEFILE2_COL_NAME, pop_file_cols );

        addEntryIfColumnInSet( field_map, "ARRAYRAWDATA.DESCRIPTION",
                               "DataFileDescription", pop_file_cols );

        // CEL files put DataFile into the CEL file name field and default the description to the
        // literal 'MAS5'; other files map DataFile, DataFile2 and CelDataFile to their own fields
        // with default 'raw'. An explicit DataFileDescription column overrides either default.
        if( areDataFilesAffyCelFiles() ) {

            addEntryIfColumnInSet(
                    field_map, "ARRAYRAWDATA.CELLDATAFILENAME",
                    DATAFILE_COL_NAME, pop_file_cols );

            if( !field_map.containsKey( "ARRAYRAWDATA.DESCRIPTION" ) ) {
                field_map.put( "ARRAYRAWDATA.DESCRIPTION",
                               Arrays.asList( new String[]{"'MAS5'"} ) );
            }
        } else {

            addEntryIfColumnInSet(
                    field_map, "ARRAYRAWDATA.RAWDATAFILENAME",
                    DATAFILE_COL_NAME, pop_file_cols );

            addEntryIfColumnInSet(
                    field_map, "ARRAYRAWDATA.RAWDATAFILENAME2",
                    DATAFILE2_COL_NAME, pop_file_cols );

            addEntryIfColumnInSet(
                    field_map, "ARRAYRAWDATA.CELLDATAFILENAME",
                    CELDATAFILE_COL_NAME, pop_file_cols );

            if( !field_map.containsKey( "ARRAYRAWDATA.DESCRIPTION" ) ) {
                field_map.put( "ARRAYRAWDATA.DESCRIPTION",
                               Arrays.asList( new String[]{"'raw'"} ) );
            }

        }

        for( int ch = 1; ch<=2; ch++ ) {

            // Label columns use the channel number directly in the field name, while sample fields
            // use a "<n>" suffix.
            addEntryIfColumnInSet(
                    field_map, "HYBRIDIZATION.LABELNAME" + ch,
                    LABEL_COL_BASENAME, Integer.valueOf( ch ),
                    pop_file_cols );

            String chnum_sfx = "<" + ch + ">";

            addEntryIfColumnInSet( field_map, "SAMPLE.SAMPLENAME" + chnum_sfx,
                                   SAMPLENAME_COL_BASENAME,
                                   Integer.valueOf( ch ), pop_file_cols );

            // Returns whether a SubjectID column exists for this channel; the study and
            // subject-variable fields are mapped only then.
            boolean subjid_present = addEntryIfColumnInSet(
                    field_map,
                    "SAMPLE.SUBJECTID" + chnum_sfx,
                    SUBJECT_ID_COL_BASENAME,
                    Integer.valueOf( ch ), pop_file_cols );

            if( subjid_present ) {

                // The channel is null, so only a column named exactly "StudyTitle" matches;
                // createStudies later registers the function that turns that title into a study
                // id.
                addEntryIfColumnInSet(
                        field_map,
                        "SAMPLE.SDTMSTUDYID" + chnum_sfx, STUDYTITLE_COL_NAME, null,
                        pop_file_cols );

                // Each sample records which variable holds its subject, stored as the literal
                // 'SubjectID'.
                field_map.put( "SAMPLE.SDTMSUBJECTIDVAR" + chnum_sfx,
                               Arrays.asList( new String[]{"'" +
                                       SUBJECT_ID_VAR_NAME + "'"} ) );

            }

            addEntryIfColumnInSet(
                    field_map, "SAMPLE.ORGAN" + chnum_sfx,
                    ORGAN_COL_BASENAME,
                    Integer.valueOf( ch ), pop_file_cols );
            addEntryIfColumnInSet(
                    field_map, "SAMPLE.TISSUE" + chnum_sfx,
                    TISSUE_COL_BASENAME,
                    Integer.valueOf( ch ), pop_file_cols );
            addEntryIfColumnInSet(
                    field_map, "SAMPLE.CELLTYPE" + chnum_sfx,
                    CELL_COL_BASENAME,
                    Integer.valueOf( ch ), pop_file_cols );
            addEntryIfColumnInSet( field_map, "SAMPLE.ASSAY" + chnum_sfx,
                                   ASSAYTYPE_COL_BASENAME,
                                   Integer.valueOf( ch ), pop_file_cols );

            // The time point is stored as one value, optionally followed by its unit; for example
            // "24" and "h" map to the components [SampleTimePoint, "' '", TimeUnit].
            String timept_col =
                    findActualColumnName( TIMEPOINT_COL_BASENAME,
                                          Integer.valueOf( ch ),
                                          pop_file_cols );
            if( timept_col!=null ) {

                String timeptunit_col =
                        findActualColumnName( TIMEUNIT_COL_BASENAME,
                                              Integer.valueOf( ch ),
                                              pop_file_cols );
                field_map.put( "SAMPLE.TIMEPOINT" + chnum_sfx,
                               timeptunit_col!=null ?
                                       Arrays.asList(
                                               new String[]{timept_col,
                                                       "' '", timeptunit_col} ) :
                                       Arrays.asList( new String[]{timept_col} ) );
            }

        }

        return field_map;
    }


    /**
     * Goes through the process of gathering information from the user about
     * the situation at hand and launches an FFImporter to perform the
     * import.
     *
     * @param owning_window        a Window that should own any windows opened at
     *                             this time
     * @param exp_id               the id of the experiment to hold the new data
     * @param hybs_file            the hybridization information file for the import
     * @param data_files_dir       the data files directory
     * @param norm_scaling_tgt     not used; the normalization scaling target is
     *                             taken from ClientRCelProcessor
     * @param callback             the callback to notify of success or failure of
     *                             the import
     * @return whether the import was successfully launched
     */
    public static boolean promptLaunchFFImporter(
            Window owning_window, long exp_id, final File hybs_file,
            File data_files_dir,
            Integer norm_scaling_tgt,
            final ImportEvent.Listener callback ) {
        // Uses an intensity insert batch size of 200.
        return promptLaunchFFImporter( owning_window, exp_id, hybs_file,
                                       data_files_dir, norm_scaling_tgt, callback,
                                       200 );
    }

    /**
     * @param intensity_insertion_batch_size  the batch size for inserting
     *                             intensity data into the ArrayTrack database
     */
    public static boolean promptLaunchFFImporter(
            Window owning_window, long exp_id, final File hybs_file,
            File data_files_dir,
            Integer norm_scaling_tgt,
            final ImportEvent.Listener callback,
            int intensity_insertion_batch_size ) {
        if( owning_window==null )
            owning_window = ArrayTrackDesk.getSharedInstance();

        try {

            // The permission, file and directory checks each notify the callback of failure, show
            // a message and return false before anything is read or written.
            if( !ArrayTrackDesk.getSharedInstance().canUserUpdate( exp_id ) ) {
                if( callback!=null )
                    postImportFailed( callback );
                JOptionPane.showMessageDialog( owning_window,
                                               "You do not have write permission on the selected experiment.\n"
                                                       + "The experiment owner must grant you write permission "
                                                       + "on the experiment before importing data into it.",
                                               "Insufficient Privileges",
                                               JOptionPane.INFORMATION_MESSAGE );
                return false;
            }
            if( !hybs_file.exists() ) {
                if( callback!=null )
                    postImportFailed( callback );
                JOptionPane.showMessageDialog( owning_window,
                                               "The indicated hybridizations file was not found.",
                                               "File Not Found",
                                               JOptionPane.INFORMATION_MESSAGE );
                return false;
            }
            if( !data_files_dir.exists() ) {
                if( callback!=null )
                    postImportFailed( callback );
                JOptionPane.showMessageDialog( owning_window,
                                               "The indicated data files directory was not found.",
                                               "Directory Not Found",
                                               JOptionPane.INFORMATION_MESSAGE );
                return false;
            }

            // SDTM setup uses its own connection and commits on its own, so its changes remain
            // even if the import is later cancelled or rolled back.
            doSDTMSetupIfNecessary();

            Map<String, Object> options = new HashMap();
            options.put( "intensity_data_insert_batch_size",
                         intensity_insertion_batch_size );
            // The constructor's format checks can throw here; the catch below reports the error
            // and returns false.
            final FFImporter ff_importer = new FFImporter( exp_id, hybs_file,
                                                           data_files_dir,
                                                           options,
                                                           owning_window );

            Set<String> unrecognized_file_cols =
                    ff_importer.getUnrecognizedFileColumns();
            List<SDTMVar> nonstd_vars = new ArrayList<SDTMVar>();
            if( unrecognized_file_cols.size()>0 ) {

                // unrecognized columns that name existing variables
                // are used as non-standard toxicological variables
                Pair<List<SDTMVar>, List<String>> existing_nonExisting =
                        partitionExistingNonExistingVariables(
                                unrecognized_file_cols );
                nonstd_vars.addAll( existing_nonExisting.fst() );

                // the remaining columns may get new variables:
                List<String> remaining_unrecognized =
                        existing_nonExisting.snd();
                if( remaining_unrecognized.size()>0 ) {

                    // Only columns with no matching variable are offered for creation. A null
                    // result means the user cancelled, and the method returns false without
                    // calling the callback.
                    Set<SDTMVar> created_vars =
                            ff_importer.promptMaybeCreateVariablesForColumns(
                                    remaining_unrecognized );
                    if( created_vars==null ) // then the user canceled
                        return false;
                    nonstd_vars.addAll( created_vars );
                }
            }
            if( nonstd_vars.size()>0 )
                ff_importer.setRecognizedNonStandardToxVariables( nonstd_vars );

            // Array types are compared with the database list by exact string; any file value not
            // found there needs a translation from the user.
            Set<String> file_arraytypes =
                    ff_importer.getArrayTypesAsSpecifiedInInputFile();
            Set<String> all_at_arraytypes = getAllValidArrayTypes();
            Set<String> unrecognized_arraytypes =
                    setMinus( file_arraytypes, all_at_arraytypes );

            Map<String, String> filearraytype_to_atarraytype;

            // no unrecognized types, so simply map them to themselves
            if( unrecognized_arraytypes.size()<=0 ) {
                filearraytype_to_atarraytype = new HashMap();
                for( String file_arraytype : file_arraytypes )
                    filearraytype_to_atarraytype.put( file_arraytype,
                                                      file_arraytype );

                // there are unrecognized types, so let the user translate
                // those values to standard ArrayType values
            } else {
                filearraytype_to_atarraytype =
                        promptTranslateArrayTypeNames( file_arraytypes,
                                                       unrecognized_arraytypes,
                                                       all_at_arraytypes,
                                                       owning_window );
                // A cancelled translation dialog returns false before anything is written to the
                // database.
                if( filearraytype_to_atarraytype==null )
                    return false;
                ff_importer.setArrayTypeNameTranslationMap(
                        filearraytype_to_atarraytype );
            }

            // data of this array type is described as fRMA
            if( filearraytype_to_atarraytype.containsValue( "Affy_FDA_ECID_Ecoli" ) ) {
                Map<String, List<String>> map = ff_importer.getATDataImporter().fieldValSrcComps;
                if( map.containsKey( "ARRAYRAWDATA.DESCRIPTION" ) ) {
                    map.remove( "ARRAYRAWDATA.DESCRIPTION" );
                    map.put( "ARRAYRAWDATA.DESCRIPTION", Arrays.asList( new String[]{"'fRMA'"} ) );
                }
            }

            // The norm_scaling_tgt argument is overwritten by the value from ClientRCelProcessor
            // and stored in the options only when that value is non-null.
            norm_scaling_tgt = ClientRCelProcessor.getNormalScalingTarget();
            if( norm_scaling_tgt!=null )
                options.put( FFImporter.NORM_TGT_VALUE_PROPERTYNAME, norm_scaling_tgt );
            options.put( "parameters for mas5 calls", ClientRCelProcessor.getCustomizedMas5callString() );
            // The same options map, now holding the batch size, normalization target and MAS5 call
            // settings, is copied into the importer right before the launch.
            ff_importer.setImportOptions( options );
            ff_importer.launchImports( callback );
            return true;

        } catch( Exception e ) {
            if( callback!=null )
                postImportFailed( callback );
            e.printStackTrace();
            JOptionPane.showMessageDialog(
                    owning_window,
                    "There was an error while launching the import process: " + e.getMessage() + "\n" +
                            "No changes were made to the database.", "Unexpected Error",
                    JOptionPane.ERROR_MESSAGE );
            return false;
        }
    }

    /**
     * Proposes new variables for the given file columns, lets the user confirm
     * them, and inserts the confirmed ones into the database.
     *
     * @param new_var_col_names a list of the names of new columns read from
     *                          the input file
     * @return the confirmed variables, or null if the user canceled
     */
    protected Set<SDTMVar> promptMaybeCreateVariablesForColumns(
            List<String> new_var_col_names )
            throws SQLException {
        // One proposed Variable per column; name and label both equal the column name, and the
        // comment records the time, the file name and the local user name.
        Set<Variable> vars_to_create = new HashSet();

        for( String var_name : new_var_col_names ) {
            // lastIndexOf picks the last column when a header name repeats; a name with no column
            // is a caller error and throws.
            int cix = colNames.lastIndexOf( var_name );
            if( cix==-1 ) {
                throw new IllegalArgumentException(
                        "File column for new variable candidate \"" +
                                var_name +
                                "\" + not found." );
            }
            String user =
                    System.getProperty( "user.name", "unknown user" );
            String comment =
                    (new Date()) + ": Auto generated during import of file " +
                            hybsFile.getName() + " by " + user;
            // A column is proposed as Num only when it has at least one value and every value
            // parses as a float; otherwise it is Char.
            String var_type_name =
                    isCandidateNumericColumn( cix ) ? "Num" : "Char";
            String origin_name = "AUTOCREATED by " + user;

            vars_to_create.add(
                    new Variable( var_name, var_name, comment, origin_name,
                                  var_type_name ) );

        }
        // A null result means cancel and is passed on as null; an empty set, from "Ignore These
        // Columns" or all boxes ticked, inserts nothing and returns an empty set.
        Set<Variable> confirmed_vars_to_create =
                promptConfirmCreateVariables( vars_to_create, false );
        if( confirmed_vars_to_create!=null ) {
            if( confirmed_vars_to_create.size()>0 ) {
                // New variables are inserted through the desk's own connection support, not the
                // import transaction, so they stay even if the import is rolled back.
                Variable.insertNewVariables( confirmed_vars_to_create,
                                             ArrayTrackDesk.getSharedInstance().getConnectAbility(),
                                             ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier() );
            }
            Set<SDTMVar> sdtm_vars = new HashSet<SDTMVar>();
            for( Variable v : confirmed_vars_to_create ) {
                sdtm_vars.add(
                        new SDTMVar( v.getName(), v.getLabel(),
                                     v.getTypeName() ) );
            }
            return sdtm_vars;
        } else
            return null;
    }

    /**
     * Allows the user to confirm creation of new variables wherein each
     * variable's data type and ignore status can be edited.
     * Returns a set of the confirmed new Variable objects if they have not been
     * set to be ignored; or null if user canceled the dialog.
     */
    protected Set<Variable> promptConfirmCreateVariables(
            Set<Variable> vars, boolean allow_nonum_to_num_type_change ) {
        // Builds a header, a three-column grid of name, type box and ignore box per variable, and
        // a question, then shows them in one option dialog.
        JPanel pnl = new JPanel( new BorderLayout() );
        JPanel flow_pnl = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
        flow_pnl.add( new JLabel(
                "<html><body>" +
                        "<center><h2>Some columns from the file currently have no definition in the database.</h2></center>" +
                        "To import data from these columns, a definition for them must be created.<br>" +
                        "Please review the following column definitions for these unrecognized columns.<ul>" +
                        "<li>You may choose to ignore some or all of these columns using the \"Ignore\" checkboxes.</li>" +
                        "<li>You may also adjust which columns are numeric, which would mean their values must <em>always</em> be numeric when not blank, on this and future imports.</li>" +
                        "</ul><hr><br>" +
                        "</body></html>"
                ) );
        pnl.add( flow_pnl, BorderLayout.NORTH );
        flow_pnl =
                new JPanel( new FlowLayout() );
        flow_pnl.add( new JLabel( (
                "<html><body><H2>Do you want to define these new columns and import data from them?</H2></body></html>" ) ) );
        flow_pnl.setBorder( BorderFactory.createEmptyBorder( 20, 20, 20, 20 ) );
        pnl.add( flow_pnl, BorderLayout.SOUTH );

        JPanel vars_pnl = new JPanel( new GridLayout( -1, 3 ) );
        vars_pnl.add( new JLabel( "<html><body><font color=blue>Column Name</font></body></html>" ) );
        vars_pnl.add( new JLabel( "<html><body><font color=blue>Data Type</font></body></html>" ) );
        vars_pnl.add( new JLabel( "<html><body><font color=blue>Ignore?</font></body></html>" ) );
        vars_pnl.add( new JSeparator() );
        vars_pnl.add( new JSeparator() );
        vars_pnl.add( new JSeparator() );
        Map<Variable, JCheckBox> isnumcheckboxes_by_var = new HashMap();
        Map<Variable, JCheckBox> ignorevarcheckboxes_by_var = new HashMap();
        // Rows are shown sorted, while the result is built from the unsorted input set using the
        // check boxes stored per variable.
        for( Variable v : ListUtilities.toSortedList( vars ) ) {

            vars_pnl.add( new JLabel( v.getName() ) );

            // Numeric variables get a checked "Numeric" box that can be cleared. Non-numeric ones
            // get a box only when allow_nonum_to_num_type_change is true, otherwise a "-" label,
            // so with false a Char column cannot become Num.
            if( v.isNumeric() ) {
                JCheckBox isnum_cb = new JCheckBox( "Numeric", true );
                isnumcheckboxes_by_var.put( v, isnum_cb );
                vars_pnl.add( isnum_cb );
            } else if( allow_nonum_to_num_type_change ) {
                JCheckBox isnum_cb = new JCheckBox( "Numeric", false );
                isnumcheckboxes_by_var.put( v, isnum_cb );
                vars_pnl.add( isnum_cb );
            } else
                vars_pnl.add( new JLabel( "-" ) );

            JCheckBox ignore_cb = new JCheckBox( "Ignore" );
            ignorevarcheckboxes_by_var.put( v, ignore_cb );
            vars_pnl.add( ignore_cb );
        }
        JScrollPane vars_scroller = new JScrollPane( vars_pnl );
        pnl.add( vars_scroller, BorderLayout.CENTER );
        // Past ten variables the grid scrolls inside a fixed 350 by 300 area so the dialog stays
        // on screen.
        if( vars.size()>10 )
            vars_scroller.setPreferredSize( new Dimension( 350, 300 ) );

        int confirmation = JOptionPane.showOptionDialog(
                owningWindow,
                pnl,
                "Define New Columns?",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                new String[]{
                        "Accept New Columns", "Ignore These Columns", "Cancel"},
                // button names
                "Define These Columns" // initial focus
        );

        // The buttons map by position: "Accept New Columns" returns 0 (OK/YES), "Ignore These
        // Columns" returns 1 (NO_OPTION), "Cancel" returns 2 (CANCEL_OPTION), and closing the
        // window returns CLOSED_OPTION.
        if( confirmation==JOptionPane.CANCEL_OPTION ||
                confirmation==JOptionPane.CLOSED_OPTION )
            return null;
        else if( confirmation==JOptionPane.NO_OPTION ) // ignore them
            return new HashSet<Variable>();
        else { // confirmed
            Set<Variable> confirmed_vars = new HashSet<Variable>();
            for( Variable v : vars ) {
                JCheckBox ignore_cb =
                        ignorevarcheckboxes_by_var.get( v );
                if( !ignore_cb.isSelected() ) {
                    JCheckBox isnum_cb =
                            isnumcheckboxes_by_var.get( v );
                    // A changed Numeric box yields a new Variable that copies every other
                    // attribute and only swaps the type name between "Num" and "Char".
                    if( isnum_cb!=null && (isnum_cb.isSelected()!=
                            v.isNumeric()) ) {
                        String new_type =
                                isnum_cb.isSelected() ? "Num" : "Char";
                        confirmed_vars.add(
                                new Variable( v.getName(),
                                              v.getLabel(), v.getDescription(),
                                              v.getComments(), v.getOriginName(), v.getRoleName(),
                                              v.getQualifierCategoryName(),
                                              v.getAllowedValuesRegex(),
                                              new_type, v.isLimitedToStandardValues(),
                                              v.getControlledTermsOrFormatDescription() ) );
                    } else
                        confirmed_vars.add( v );
                }
            }
            return confirmed_vars;
        }
    }

    /**
     * Allows the user to choose translations for file arraytype values to those
     * stored in the ArrayTrack database.
     *
     * @param all_input_file_arraytypes all unique arraytype values found in the
     *                                  ArrayType column of the input file; all
     *                                  of them will get an associated value in
     *                                  the return value map
     * @param unrec_arraytypes          those unique arraytype values found in the
     *                                  ArrayType column of the input file that
     *                                  are not recognized
     * @param available_arraytpes       recognized arraytype values from the
     *                                  ArrayTrack database
     * @param owning_window             a window to own any new windows opened by
     *                                  this method
     * @return a mapping of file arraytype values to standard ArrayType values,
     * or null if the user canceled
     */
    protected static Map<String, String> promptTranslateArrayTypeNames(
            Set<String> all_input_file_arraytypes,
            Set<String> unrec_arraytypes, Set<String> available_arraytpes,
            Window owning_window ) {
        // A leading null entry makes each combo start blank, so the user has to pick a type
        // explicitly for each unrecognized value.
        List<String> sorted_available_arraytypes =
                ListUtilities.toSortedList( available_arraytpes );
        sorted_available_arraytypes.add( 0, null ); // leading blank
        JPanel msg_pnl = new JPanel( new BorderLayout() );
        msg_pnl.add( new JLabel( "Please select a valid arraytype for each unrecognized arraytype from the file." ),
                     BorderLayout.NORTH );
        JPanel grid_pnl = new JPanel( new GridLayout( -1, 2 ) );
        msg_pnl.add( grid_pnl, BorderLayout.CENTER );
        grid_pnl.setBorder( BorderFactory.createEmptyBorder( 50, 10, 10, 10 ) );
        JLabel file_lbl = new JLabel( "ArrayType In File" );
        file_lbl.setForeground( Color.BLUE );
        grid_pnl.add( file_lbl );
        JLabel at_lbl = new JLabel( "Standard ArrayType Name in ArrayTrack" );
        at_lbl.setForeground( Color.BLUE );
        grid_pnl.add( at_lbl );
        // Holds the MAS5 customization button, hidden until some combo selects an Affymetrix array
        // type.
        final JPanel mas5_pnl = new JPanel();
        mas5_pnl.setLayout( new BoxLayout( mas5_pnl, BoxLayout.X_AXIS ));
        mas5_pnl.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        msg_pnl.add(mas5_pnl, BorderLayout.SOUTH);
        final JButton mas5 = ClientRCelProcessor.getCustomizeMas5callButton("Customize Mas5 settings");
        mas5_pnl.add(Box.createHorizontalStrut(350));
        mas5_pnl.add(mas5);
        mas5_pnl.add(Box.createVerticalStrut(60));
        mas5.setVisible(false);

        Map<String, JComboBox> user_choices = new HashMap();
        for( final String unrec_arraytype : unrec_arraytypes ) {
            grid_pnl.add( new JLabel( unrec_arraytype ) );
            final JComboBox at_arraytype_combo =
                    new JComboBox( sorted_available_arraytypes.toArray() );
            grid_pnl.add( at_arraytype_combo );
            user_choices.put( unrec_arraytype, at_arraytype_combo );
            // the Mas5 settings button is shown only for Affymetrix array types
            at_arraytype_combo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                   String s = (String) at_arraytype_combo.getSelectedItem();
                   if ( (s!=null) && IntensityDataImporter.isAffyArrayType(s) ) {
                      mas5.setVisible(true);
                      mas5_pnl.revalidate();
                      mas5_pnl.repaint();
                   } else {
                      mas5.setVisible(false);
                      mas5_pnl.add(Box.createVerticalStrut(mas5.getHeight()));
                      mas5_pnl.revalidate();
                      mas5_pnl.repaint();
                   }
                }
            });
        }

        // The same panel is shown again until every combo has a choice or the user cancels, so
        // earlier choices and red markers stay in place between rounds.
        while( true ) {
            int dlg_result = JOptionPane.showConfirmDialog(
                    owning_window, msg_pnl, "Translate ArrayType Names",
                    JOptionPane.OK_CANCEL_OPTION );
            if( dlg_result==JOptionPane.OK_OPTION ) {
                Map<String, String> names_map = new HashMap();
                boolean found_missing = false;
                for( String unrec_arraytype : user_choices.keySet() ) {
                    JComboBox at_arraytype_combo =
                            user_choices.get( unrec_arraytype );
                    String sel_at_arraytype = (String) at_arraytype_combo.getSelectedItem();
                    // An unanswered combo beeps and gets a red border; the remaining combos are
                    // still checked so every missing one is marked in the same round.
                    if( sel_at_arraytype==null ) {
                        Toolkit.getDefaultToolkit().beep();
                        at_arraytype_combo.setBorder( BorderFactory
                                .createLineBorder( Color.RED ) );
                        found_missing = true;
                        continue;
                    }
                    names_map.put( unrec_arraytype, sel_at_arraytype );
                    at_arraytype_combo.setBorder( null );
                }

                // any other file arraytype values not present in
                // unrec_arraytypes set just map to themselves
                if( !found_missing ) {
                    // Recognized file types map to themselves, so the result covers every value in
                    // the ArrayType column.
                    for( String file_arraytype : all_input_file_arraytypes ) {
                        if( !names_map.containsKey( file_arraytype ) )
                            names_map.put( file_arraytype, file_arraytype );
                    }
                    return names_map;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Performs some initialization for SDTM support in the case that the
     * ArrayTrack schema doesn't support SDTM yet.
     */
    public static void doSDTMSetupIfNecessary()
            throws SQLException {
        Connection conn = null;
        boolean committed = false;
        Statement stmt = null;
        PreparedStatement var_pstmt = null;
        PreparedStatement domvar_pstmt = null;
        PreparedStatement stdval_pstmt = null;
        try {
            // Runs as its own transaction: it commits only when every required insert succeeded,
            // and the finally block rolls back otherwise.
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit( false );

            String now_sql = SQLUtils.jdbcTimeStampStringFromDate( new Date() );
            stmt = conn.createStatement();

            Func<String, String> sdtm_qualifier =
                    ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier();
            // Each table name passes through the SDTM qualifier when one is present, matching how
            // createStudies names its tables.
            String var_tname =
                    sdtm_qualifier!=null ? sdtm_qualifier.apply( "Variable" ) :
                            "Variable";
            String domvar_tname =
                    sdtm_qualifier!=null ? sdtm_qualifier.apply( "Domain_Variable" ) :
                            "Domain_Variable";
            String dom_tname =
                    sdtm_qualifier!=null ? sdtm_qualifier.apply( "Domain" ) :
                            "Domain";
            String class_tname =
                    sdtm_qualifier!=null ? sdtm_qualifier.apply( "Class" ) :
                            "Class";
            String origin_tname =
                    sdtm_qualifier!=null ? sdtm_qualifier.apply( "Origin" ) :
                            "Origin";
            String vartype_tname =
                    sdtm_qualifier!=null ? sdtm_qualifier.apply( "VarType" ) :
                            "VarType";

            // statement objects to create SDTM vars
            var_pstmt = conn.prepareStatement(
                    "INSERT INTO " + var_tname + " (varname,varlabel,vartypename,originname) " +
                            "VALUES (?,?,?,?)" );

            domvar_pstmt = conn.prepareStatement(
                    "INSERT INTO " + domvar_tname + " (varname, domaincode, seqnum) " +
                            "VALUES (?,?,?)" );

            // The presence of the toxicology domain row decides between full setup and only adding
            // missing variables.
            ResultSet dom_rs = stmt.executeQuery( "SELECT 1 FROM " + dom_tname +
                                                          " WHERE domaincode = '" + TOX_DOM_CODE + "'" );

            if( !dom_rs.next() ) { // we have not yet added our domain

                // the class may already exist, so its insert may fail
                tryUpdate( stmt,
                           "INSERT INTO " + class_tname +
                                   " (classcode, classname, creationdate, createdby) " +
                                   "VALUES('F', 'Findings', " + now_sql + ", 'FFImporter')" );
                stmt.executeUpdate( "INSERT INTO " + dom_tname +
                                            " (domaincode, domainname, classcode, creationdate, createdby) " +
                                            "VALUES('" + TOX_DOM_CODE + "', 'NCTR Simple Tox Data', 'F', " + now_sql +
                                            ", 'FFImporter')" );

                tryUpdate( stmt,
                           "INSERT INTO " + class_tname +
                                   " (classcode, classname, creationdate, createdby) " +
                                   "VALUES('SP', 'Special Purpose', " + now_sql + ", 'FFImporter')" );
                // The SS domain insert succeeding is taken as a sign that SS is new; only then are
                // its variables and their origin added.
                boolean ss_created = tryUpdate( stmt,
                                                "INSERT INTO " + dom_tname +
                                                        " (domaincode, domainname, classcode, creationdate, createdby) " +
                                                        "VALUES('SS', 'Study Summary', 'SP', " + now_sql + ", 'FFImporter')" );

                // done setting up the classes and domains - now insert the
                // SDTM variables that are needed for these
                Map<String, List<SDTMVar>> newvars_by_domcode =
                        new HashMap<String, List<SDTMVar>>();
                newvars_by_domcode.put( TOX_DOM_CODE, ALL_SDTM_VARS );

                // now insert the origins
                tryUpdate( stmt,
                           "INSERT INTO " + origin_tname +
                                   " (originname) VALUES('NCTR')" );
                if( ss_created ) {
                    newvars_by_domcode.put( "SS", STUDY_VARS );
                    tryUpdate( stmt, "INSERT INTO " + origin_tname +
                            " (originname) VALUES('SDTM - Domain Specific')" );
                }

                // now insert the VarTypes - 'Char', 'Num', 'Y/N'
                for( String vtype : new String[]{"Char", "Num", "Y/N"} )
                    tryUpdate( stmt,
                               "INSERT INTO " + vartype_tname +
                                       " (vartypename) VALUES('" + vtype + "')" );

                // add the vars and initialize, recording the domain codes:
                for( String domcode :
                        newvars_by_domcode.keySet() ) {
                    List<SDTMVar> vars = newvars_by_domcode.get( domcode );
                    // SS variables get origin "SDTM - Domain Specific" and toxicology variables
                    // get "NCTR", matching the origins inserted above.
                    String vars_origin = domcode.equals( "SS" ) ?
                            "SDTM - Domain Specific" : "NCTR";
                    // Sequence numbers within a domain run 10, 20, 30 in list order, so SubjectID
                    // gets 10 for the toxicology domain.
                    int var_seq_num = 10;
                    for( SDTMVar var : vars ) {
                        var_pstmt.setString( 1, var.getName() );
                        var_pstmt.setString( 2, var.getLabel() );
                        var_pstmt.setString( 3, var.getType() );
                        var_pstmt.setString( 4, vars_origin );
                        // During full setup each variable insert must succeed; a failure throws
                        // and the whole setup rolls back.
                        var_pstmt.executeUpdate();

                        domvar_pstmt.setString( 1, var.getName() );
                        domvar_pstmt.setString( 2, domcode );
                        domvar_pstmt.setInt( 3, var_seq_num );
                        domvar_pstmt.executeUpdate();

                        var_seq_num += 10;
                    }
                }
            } else {

                // our domain is present, make sure we have all the vars
                // that we would need, and add the missing ones

                List<String> std_tox_var_names =
                        ListUtilities.map(
                                new Func<SDTMVar, String>() {
                                    public String apply( SDTMVar v ) {
                                        return v.getName();
                                    }
                                },
                                ALL_SDTM_VARS );

                // Finds which standard variables are already linked to the toxicology domain, so
                // only the missing links are added.
                ResultSet existing_vars_rs = stmt.executeQuery(
                        "SELECT varname FROM " + domvar_tname +
                                " WHERE domaincode = '" + TOX_DOM_CODE + "'" );

                Set<String> existing_var_names = new HashSet();
                while( existing_vars_rs.next() )
                    existing_var_names.add( existing_vars_rs.getString( 1 ) );

                Set<String> missing_var_names =
                        new HashSet<String>( std_tox_var_names );
                missing_var_names.removeAll( existing_var_names );

                // Missing variables are numbered 10, 20, 30 in ALL_SDTM_VARS order, counting only
                // the missing ones.
                int var_seq_num = 10;
                for( SDTMVar var : ALL_SDTM_VARS ) {
                    if( missing_var_names.contains( var.getName() ) ) {

                        // the variable may already be defined without being
                        // linked to the domain, so its insert may fail
                        try {
                            var_pstmt.setString( 1, var.getName() );
                            var_pstmt.setString( 2, var.getLabel() );
                            var_pstmt.setString( 3, var.getType() );
                            var_pstmt.setString( 4, "NCTR" );
                            var_pstmt.executeUpdate();
                        } catch( SQLException se ) {
                            // ignore
                        }

                        // The domain link insert is not guarded, so a failure here aborts and
                        // rolls back the whole setup.
                        domvar_pstmt.setString( 1, var.getName() );
                        domvar_pstmt.setString( 2, TOX_DOM_CODE );
                        domvar_pstmt.setInt( 3, var_seq_num );
                        domvar_pstmt.executeUpdate();

                        var_seq_num += 10;
                    }
                }
            }

            conn.commit();
            committed = true;

        } finally {
            if( conn!=null ) {
                if( stmt!=null )
                    stmt.close();
                if( var_pstmt!=null )
                    var_pstmt.close();
                if( domvar_pstmt!=null )
                    domvar_pstmt.close();
                if( stdval_pstmt!=null )
                    stdval_pstmt.close();
                if( !committed )
                    conn.rollback();
                conn.close();
            }
        }
    }

    protected void checkForRequiredValues( File hybs_file )
            throws FileFormatException {
        // Fully populated means a value on every row that is not empty, so wholly blank rows do
        // not make a required column fail.
        Set<String> fully_pop_cols =
                getPopulatedColumns( ColPopReq.FULLY_POPULATED );

        List<String> missing_col_msgs = new ArrayList();

        // these columns must have a value on every non-empty row
        if( !fully_pop_cols.contains( ARRAYTYPE_COL_NAME ) )
            missing_col_msgs.add( ARRAYTYPE_COL_NAME );

        if( !fully_pop_cols.contains( HYBNAME_COL_NAME ) )
            missing_col_msgs.add( HYBNAME_COL_NAME );

        // channel [2] columns are required only when some column
        // ending in [2] has a value
        boolean ch2_data_found = false;
        Set<String> pop_cols = getPopulatedColumns( ColPopReq.NONEMPTY );
        for( String pop_col : pop_cols ) {
            if( pop_col.endsWith( "[2]" ) ) {
                ch2_data_found = true;
                break;
            }
        }

        // Channel 1 always needs SampleName and Label, as either the plain name or the "[1]" name.
        // Channel 2 needs SampleName[2] and Label[2] only when some populated column ends in
        // "[2]".
        for( int ch = 1; ch<=2; ch++ ) {
            if( ch==2 && !ch2_data_found )
                break; // from the for loop
            for( String reqd_col_basename : Arrays.asList(
                    new String[]{SAMPLENAME_COL_BASENAME,
                            LABEL_COL_BASENAME} ) ) {
                String file_col_name = findActualColumnName(
                        reqd_col_basename, ch, fully_pop_cols );
                if( file_col_name==null )
                    missing_col_msgs.add(
                            ch==1 ? reqd_col_basename + " or " +
                                    reqd_col_basename + "[1]" :
                                    reqd_col_basename + "[2]" );
            }
        }
        // All missing columns are gathered first and reported together in one exception.
        if( missing_col_msgs.size()>0 ) {
            throw new FileFormatException(
                    hybs_file,
                    "\n\nThe following columns are required and must be fully filled:\n" +
                            "<html><body><font color=blue>" + StringUtilities.stringFrom( missing_col_msgs, ",<br>" ) +
                            "</font><br><br></body></html>" );
        }
    }

    /**
     * Make sure that no hybridization name was used more then once on the rows
     * of the import file.
     */
    protected void checkUniqueHybNames( File hybs_file )
            throws FileFormatException {
        Set<String> hybnames = new HashSet();
        // Names are compared exactly and case-sensitively; the second row that repeats a name
        // throws.
        int[] wrapped_hybname_cix =
                findFileColumnIndexes( Arrays.asList( new String[]{HYBNAME_COL_NAME} ) );
        List<String[]> hybname_rows =
                getColumnStringValues( wrapped_hybname_cix );
        for( String[] row : hybname_rows ) {
            String hybname = row[0];
            if( hybnames.contains( hybname ) ) {
                throw new FileFormatException( hybs_file,
                                               "Hybridization \"" +
                                                       hybname +
                                                       "\" occurs on more than one row of the file.\n" +
                                                       "A hybridization name may only be used on one row of the file." );
            } else
                hybnames.add( hybname );
        }
    }

    protected void checkAtMostOneSubjectIdSpecifiedPerRow( File hybs_file )
            throws FileFormatException {
        // The check applies only when both channel subject columns exist; with one column a row
        // cannot give two subjects.
        if( subj1Cix==null || subj2Cix==null )
            return;
        List<String[]> ch1_subjids =
                getColumnStringValues( new int[]{subj1Cix} );
        List<String[]> ch2_subjids =
                getColumnStringValues( new int[]{subj2Cix} );
        for( int drix = 0; drix<ch1_subjids.size(); drix++ ) {
            if( ch1_subjids.get( drix )[0]!=null &&
                    ch2_subjids.get( drix )[0]!=null ) {
                throw new FileFormatException( hybs_file,
                                               "At most one SubjectID may be specified per hybridization." );
            }
        }
    }

    protected void checkHybDatesProperlyFormatted( File hybs_file )
            throws FileFormatException {
        int[] wrapped_datafile_cix =
                findFileColumnIndexes( Arrays.asList( new String[]{HYBDATE_COL_NAME} ) );
        if( wrapped_datafile_cix[0]!=-1 ) {
            // The pattern is used only for parsing, where single-digit months and days such as
            // "7/30/2007" are accepted; blank cells are skipped.
            SimpleDateFormat dFmt = new SimpleDateFormat( "MM/dd/yyyy" );
            List<String[]> hybdate_rows =
                    getColumnStringValues( wrapped_datafile_cix );
            for( String[] row : hybdate_rows ) {
                String date_str = row[0];
                if( date_str!=null && date_str.trim().length()>0 ) {
                    try {
                        dFmt.parse( date_str );
                    } catch( ParseException pe ) {
                        throw new FileFormatException
                                ( hybs_file, "Invalid date \"" + date_str +
                                "\": dates should be in m/d/y format, e.g. 7/30/2007." );
                    }
                }
            }
        }
    }

    /**
     * Checks that all rows for the same subject have consistent values for
     * the standard subject-dependent SDTM variables.
     */
    protected void checkSubjectsDetermineSubjectToxVarValues( File hybs_file )
            throws FileFormatException {
        Map<String, String[]> toxvals_by_subjid = new HashMap();
        List<String[]> tox_val_rows =
                getColumnStringValues( findFileColumnIndexesForVars( STD_SUBJ_DEP_SDTM_VARS ) );
        for( int rix = 0; rix<tox_val_rows.size(); rix++ ) {
            String[] tox_val_row = tox_val_rows.get( rix );
            // Rows without a subject are skipped. For other rows, the first row of each subject is
            // the reference tuple.
            String subjid = getSubjectId( rix );
            if( subjid==null ||
                    subjid.trim().length()==0 )
                continue;
            if( toxvals_by_subjid.containsKey( subjid ) ) {
                String[] prev_vals =
                        toxvals_by_subjid.get( subjid );
                // A later non-null value must equal the reference slot. A reference that is null
                // also fails against any later value, so if a subject's first row leaves Dose
                // blank, a later Dose of 5 throws.
                for( int i = 0; i<tox_val_row.length; i++ ) {
                    if( tox_val_row[i]!=null &&
                            !tox_val_row[i].equals( prev_vals[i] ) )
                        throw new FileFormatException(
                                hybs_file, "Iconsistent values were found in the " +
                                STD_SUBJ_DEP_SDTM_VARS.get(
                                        i ).getName() +
                                " field\nfor subject \"" +
                                subjid +
                                "\" on two or more rows.\nPlease check your hybridization file for consistency." );
                }
            } else
                toxvals_by_subjid.put( subjid, tox_val_row );
        }
    }

    /**
     * Checks that all rows for the same sample have consistent values in the
     * sample-dependent columns, for each channel.
     */
    protected void checkSampleNamesDetermineSampleAttributes( File hybs_file )
            throws FileFormatException {
        // Each channel is checked separately with its own map, because the two channels' sample
        // names are independent.
        for( int ch = 1; ch<=2; ch++ ) {
            Map<String, String[]> sampleattrs_by_samplename = new HashMap();
            List<String[]> sample_attrs_rows =
                    getColumnStringValues( findFileColumnIndexes(
                            SAMPLE_DEP_COLS, Integer.valueOf( ch ) ) );
            for( int rix = 0; rix<sample_attrs_rows.size(); rix++ ) {
                String[] sampleattrs_row = sample_attrs_rows.get( rix );
                String samplename = sampleattrs_row[0];
                if( samplename==null ||
                        samplename.trim().length()==0 )
                    continue;
                // As with subjects, the first row naming a sample is the reference, and any later
                // non-null attribute that differs from it throws, with the column named by its
                // SAMPLE_DEP_COLS position.
                if( sampleattrs_by_samplename.containsKey( samplename ) ) {
                    String[] prev_vals =
                            sampleattrs_by_samplename.get( samplename );
                    for( int i = 0; i<sampleattrs_row.length; i++ ) {
                        if( sampleattrs_row[i]!=null )
                            if( !sampleattrs_row[i].equals( prev_vals[i] ) )
                                throw new FileFormatException(
                                        hybs_file, "Inconsistent " +
                                        "values were found in the " +
                                        SAMPLE_DEP_COLS.get( i ) +
                                        " field\nfor sample \"" +
                                        samplename +
                                        "\" on two or more rows.\nPlease check your hybridization file for consistency." );
                    }
                } else
                    sampleattrs_by_samplename.put( samplename, sampleattrs_row );
            }
        }
    }

    protected String getSubjectId( int rix ) {
        System.out.println( "rowData rix=" + rix );
        // Looks up the row by index and delegates.
        return getSubjectId( rowData.get( rix ) );
    }

    protected String getSubjectId( List<String> row ) {
        System.out.println( "row list=" + row );
        System.out.println( "subj1Cix=" + subj1Cix );
        if( row==null )
            return null;
        // The channel 1 subject is preferred; the channel 2 column is used only when channel 1 is
        // absent or blank on the row.
        if( subj1Cix!=null && row.get( subj1Cix )!=null )
            return row.get( subj1Cix );
        else
            return subj2Cix!=null ? row.get( subj2Cix ) : null;
    }

    /**
     * Find values for specific columns on all rows.
     */
    protected List<String[]> getColumnStringValues( int[] cixs ) {
        // Returns one tuple per file row, in row order and index-aligned with cixs; a -1 index
        // leaves its slot null, so a missing column reads as blank on every row.
        int num_rows = rowData.size();
        List<String[]> col_val_tuples = new ArrayList( num_rows );
        for( int rix = 0; rix<num_rows; rix++ ) {
            List<String> row = rowData.get( rix );
            String[] tup = new String[cixs.length];
            for( int i = cixs.length - 1; i>=0; i-- ) {
                if( cixs[i]!=-1 )
                    tup[i] = row.get( cixs[i] );
            }
            col_val_tuples.add( tup );
        }
        return col_val_tuples;
    }

    /**
     * Find the column indexes for the named file columns.
     */
    protected int[] findFileColumnIndexes( List<String> col_names ) {
        // Exact-name lookup with no channel suffix.
        return findFileColumnIndexes( col_names, null );
    }

    protected int[] findFileColumnIndexesForVars( List<SDTMVar> vars ) {
        // Variable names double as file column names.
        List<String> col_names = toNamesList( vars );
        return findFileColumnIndexes( col_names, null );
    }

    /**
     * Find the column indexes for the named file columns of a channel.
     */
    protected int[] findFileColumnIndexes( List<String> base_col_names,
                                           Integer ch_num ) {
        // Channel null needs the exact name; channel 1 tries the plain name, then "[1]"; channel 2
        // needs "[2]". Each missing column gives -1. For example SampleName on channel 1 with only
        // "SampleName[1]" present resolves to that column.
        int[] cixs = new int[base_col_names.size()];
        for( int i = cixs.length - 1; i>=0; i-- ) {
            if( ch_num==null ) {
                cixs[i] = colNames.indexOf(
                        base_col_names.get( i ) );
            } else if( ch_num.intValue()==1 ) {
                cixs[i] = colNames.indexOf(
                        base_col_names.get( i ) );
                if( cixs[i]==-1 )
                    cixs[i] = colNames.indexOf(
                            base_col_names.get( i ) + "[1]" );
            } else if( ch_num.intValue()==2 ) {
                cixs[i] = colNames.indexOf(
                        base_col_names.get( i ) + "[2]" );
            }
        }
        return cixs;
    }

    /**
     * Gives the actual name of a file column when the base name and channel
     * number are provided.
     */
    protected static String findActualColumnName( String col_basename,
                                                  Integer ch_num,
                                                  Set<String> col_names ) {
        // Uses the same naming rule as findFileColumnIndexes but against a set of names, returning
        // the matching name or null; any channel other than null or 1 is treated as 2.
        if( ch_num==null )
            return col_names.contains( col_basename ) ? col_basename : null;
        else if( ch_num.intValue()==1 )
            return col_names.contains( col_basename ) ? col_basename :
                    col_names.contains( col_basename + "[1]" ) ?
                            col_basename + "[1]" : null;
        else
            return col_names.contains( col_basename + "[2]" ) ?
                    col_basename + "[2]" : null;
    }

    /**
     * @param row the row to check
     * @return whether the given list of strings represents an empty row in the
     * import file
     */
    protected boolean isRowEmpty( List<String> row ) {
        // A row is empty when every cell is null or only whitespace.
        boolean found_val_on_row = false;
        for( int cix = row.size() - 1; cix>=0; cix-- ) {
            // blank strings count as empty
            if( row.get( cix )!=null &&
                    row.get( cix ).trim().length()>0 ) {
                found_val_on_row = true;
                break;
            }
        }
        return !found_val_on_row;
    }

    /**
     * Returns a set of column names in the import file, having at least a
     * certain level of population with values.
     *
     * @param pop_req a qualifier for the desired level of population or
     *                completeness in order for a column to get a mention here
     * @return the set of names in the import file of columns having the
     * prescribed level of completeness
     */
    protected Set<String> getPopulatedColumns( ColPopReq pop_req ) {
        // note for each column whether non-empty rows had a value
        // and whether they had a blank in it
        boolean[] found_nonempty_cell = new boolean[colNames.size()];
        // Only non-empty rows count. A row shorter than the header counts as blank for its missing
        // cells. Cell values are tested untrimmed, so a whitespace cell counts as a value. For
        // example a column filled on 3 of 4 non-empty rows is in the NONEMPTY set but not in the
        // FULLY_POPULATED set.
        boolean[] found_empty_cell = new boolean[colNames.size()];
        String val;
        int num_rows = rowData.size();
        for( int rix = 0; rix<num_rows; rix++ ) {
            List<String> row = rowData.get( rix );
            if( !isRowEmpty( row ) ) {
                for( int cix = colNames.size() - 1; cix>=0; cix-- ) {
                    val = cix<row.size() ? row.get( cix ) : null;
                    if( val!=null && val.length()>0 )
                        found_nonempty_cell[cix] = true;
                    else
                        found_empty_cell[cix] = true;
                }
            }
        }
        Set<String> pop_file_cols = new HashSet();
        for( int cix = colNames.size() - 1; cix>=0; cix-- ) {
            // a fully populated column had no blanks on the nonblank rows:
            if( found_nonempty_cell[cix] &&
                    (pop_req==ColPopReq.NONEMPTY || !found_empty_cell[cix]) ) {
                pop_file_cols.add( colNames.get( cix ) );
            }

        }
        return pop_file_cols;
    }


    protected List<String> getHybNameComponents(
            Set<String> file_col_names ) {
        // either HybName if it is populated, or Array_ID if it is populated

        List<String> hybname_cmps = new ArrayList();
        // HybName takes precedence; Array_ID is used only when HybName has no values.
        if( file_col_names.contains( HYBNAME_COL_NAME ) )
            hybname_cmps.add( HYBNAME_COL_NAME );
        else if( file_col_names.contains( ARRAYID_COL_NAME ) )
            hybname_cmps.add( ARRAYID_COL_NAME );

        return hybname_cmps;
    }

    /**
     * Constructs and returns the map that binds SDTM variables to values using
     * the provided subject primary key and bindings of values to SDTM variables
     * passed in as parameters.
     *
     * @param subject_id the identifying value
     * @param vars       variables for which we are to establish values
     * @param vals       values that correspond in order to the vars list
     * @return a map from SDTM variable codes to their values
     */
    protected Map<String, String> makeSDTMVarValBindings(
            String subject_id, List<SDTMVar> vars, String[] vals )
            throws ObsValidationException {
        // SubjectID is always bound. vals and vars correspond by position, and null values are
        // left out of the map. A value must match its pattern in full, so Sex "M" passes and
        // "Male" throws.
        Map<String, String> var_val_bindings = new HashMap();
        var_val_bindings.put( SUBJECT_ID_VAR_NAME, subject_id );
        for( int i = 0; i<vals.length; i++ ) {
            SDTMVar var = vars.get( i );
            String val = vals[i];
            if( val!=null ) {
                if( var.getValidPattern()!=null &&
                        !var.getValidPattern().matcher( val ).matches() ) {
                    throw new ObsValidationException(
                            "\"" + val + "\" not allowed for " +
                                    var.getName() + ",\nshould match pattern " +
                                    var.getValidPattern() );
                } else
                    var_val_bindings.put( var.getName(), val );
            }
        }
        return var_val_bindings;
    }

    /**
     * Find the columns in the input file with subject IDs for either of the
     * channels.
     */
    protected Pair<Integer, Integer> findSubjectColumnIndexes() {
        // Channel 1 accepts "SubjectID" or "SubjectID[1]"; channel 2 needs "SubjectID[2]".
        List<String> subj_col_singleton = Arrays.asList(
                new String[]{SUBJECT_ID_COL_BASENAME} );
        int subj1_cix = findFileColumnIndexes( subj_col_singleton,
                                               Integer.valueOf( 1 ) )[0];
        int subj2_cix = findFileColumnIndexes( subj_col_singleton,
                                               Integer.valueOf( 2 ) )[0];
        return Pair.make( subj1_cix!=-1 ? Integer.valueOf( subj1_cix ) : null,
                          subj2_cix!=-1 ? Integer.valueOf( subj2_cix ) : null );
    }


    /**
     * Tells whether the data files are Affymetrix CEL files, judged by the
     * first data file name given in the file.
     */
    protected boolean areDataFilesAffyCelFiles() {
        // The first non-null DataFile value decides. It counts as CEL when it ends in ".cel" or
        // ".cell" in any letter case, so "A1.CEL" returns true even if later rows name other
        // files.
        int[] wrapped_datafile_cix =
                findFileColumnIndexes( Arrays.asList( new String[]{DATAFILE_COL_NAME} ) );
        if( wrapped_datafile_cix[0]==-1 )
            return false;
        else {
            List<String[]> datafile_name_rows =
                    getColumnStringValues( wrapped_datafile_cix );
            for( String[] row : datafile_name_rows ) {
                String datafile_name = row[0];
                if( datafile_name!=null ) {
                    String lc_filename = datafile_name.toLowerCase();
                    if( lc_filename.endsWith( ".cel" ) ||
                            lc_filename.endsWith( ".cell" ) )
                        return true;
                    else
                        return false;
                }
            }
            return false; // in case all file names were null
        }
    }


    /**
     * Returns a set of unique arrayTYPENAME values found in the ArrayType
     * column of the input file.  Note that they are not necessarily known to
     * be recognized in the ArrayTrack database.
     */
    public Set<String> getArrayTypesAsSpecifiedInInputFile() {
        // Returns an empty set when there is no ArrayType column; blank cells are null and
        // skipped.
        Set<String> file_arraytypes = new HashSet();
        int[] wrapped_arraytype_cix =
                findFileColumnIndexes( Arrays.asList( new String[]{ARRAYTYPE_COL_NAME} ) );
        for( String[] arraytype_row : getColumnStringValues( wrapped_arraytype_cix ) ) {
            if( arraytype_row[0]!=null )
                file_arraytypes.add( arraytype_row[0] );
        }
        return file_arraytypes;
    }


    /**
     * Returns a set of valid array type names as stored in an ArrayTrack
     * database.
     */
    public static Set<String> getAllValidArrayTypes()
            throws SQLException {
        // Uses the desk's shared connection, which stays open; only the statement is closed, and
        // JDBC closes its ResultSet with it.
        Connection conn =
                ArrayTrackDesk.getSharedInstance().getConnection();
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            ResultSet rs =
                    stmt.executeQuery( "SELECT arraytypename FROM ArrayType" );
            Set<String> arraytypes = new HashSet();
            while( rs.next() ) {
                arraytypes.add( rs.getString( 1 ) );
            }
            return arraytypes;
        } finally {
            if( stmt!=null ) stmt.close();
        }
    }


    /**
     * Returns a set of unrecognized columns in the import file, being those
     * which have not been targeted at recognized fields in the ArrayTrack
     * database and whose names have not been recognized as something else.
     */
    public Set<String> getUnrecognizedFileColumns() {
        // Starts from every column with a value, then removes columns already mapped to database
        // fields, the study columns, and the per-channel names of standard variables. For example
        // a populated "Weight" column used by none of these stays in the result.
        Set<String> unrecognized_cols =
                new HashSet( getPopulatedColumns( ColPopReq.NONEMPTY ) );

        for( List<String> src_cmps :
                atDataImporter.getFieldValueSourceComponents().values() ) {
            for( String src_cmp : src_cmps ) {
                // Components starting with a single quote are literals, not column names, so they
                // are not removed from the set.
                if( src_cmp.charAt( 0 )!='\'' ) {
                    unrecognized_cols.remove( src_cmp );
                }
            }
        }
        unrecognized_cols.removeAll( STUDY_COLS );
        for( SDTMVar std_tox_var :
                ALL_SDTM_VARS ) {
            for( int ch = 1; ch<=2; ch++ ) {
                String col_name =
                        findActualColumnName( std_tox_var.getName(),
                                              Integer.valueOf( ch ),
                                              unrecognized_cols );
                if( col_name!=null )
                    unrecognized_cols.remove( col_name );
            }
        }
        return unrecognized_cols;
    }

    /**
     * Gives a pair containing two lists, the first being a list of SDTMVar
     * objects and the second being a list of unrecognized names.
     *
     * @param var_names a list of names of variables
     * @return a pair, whose first component is a List of SDTMVar objects
     * representing variables that are present in the ArrayTrack database and
     * whose second component is a List of Strings containing names which do
     * not represent variables recognizable in the ArrayTrack database.
     */
    public static Pair<List<SDTMVar>, List<String>>
    partitionExistingNonExistingVariables(
            Collection<String> var_names )
            throws SQLException {
        Connection conn = null;
        try {
            // Uses a separate connection, closed in the finally block. Names are matched exactly
            // against all known variables, and both result lists keep the input order.
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();

            Map<String, Variable> all_vars_by_name =
                    DefaultVariablesManager.loadAllVariablesByName(
                            conn, ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier() );
            List<String> nonvars = new ArrayList();
            nonvars.addAll( var_names );
            nonvars.removeAll( all_vars_by_name.keySet() );
            List<SDTMVar> sdtm_vars = new ArrayList();
            for( String var_name : var_names ) {
                Variable v = all_vars_by_name.get( var_name );
                if( v!=null )
                    sdtm_vars.add( new SDTMVar(
                            v.getName(), v.getLabel(), v.getTypeName() ) );
            }

            return Pair.make( sdtm_vars, nonvars );
        } finally {
            if( conn!=null ) conn.close();
        }
    }


    /**
     * The regex inserts a space wherever a lowercase letter is followed by an uppercase one, so
     * "StudyType" becomes "Study Type".
     */
    protected String studyParmNameForFileColumnName( String col_name ) {
        // the institution is stored as the laboratory name; other names
        // get spaces between their camel-case words
        if( col_name.equals(
                "Institution" ) )
            return "Laboratory Name";
        else
            return col_name.replaceAll( "([a-z])([A-Z])", "$1 $2" );
    }

    /**
     * Tells whether the given column has at least one numeric value and no
     * non-numeric values.
     *
     * @param cix a column index
     * @return whether the column is a candidate for a numeric variable
     */
    protected boolean isCandidateNumericColumn( int cix ) {
        Pair<Integer, Integer> num_nonnum_counts =
                getNumericNonNumericValueCountsForColumn( cix );
        // Needs at least one numeric value and no non-numeric ones, so a column of only blanks is
        // not numeric.
        if( num_nonnum_counts.fst()>0 &&
                num_nonnum_counts.snd()==0 )
            return true;
        else
            return false;
    }

    /**
     * Gives pair containing float and non float value counts for the values
     * present in the file and stored in the given column index.  (Null
     * values are ignored.)
     *
     * @param cix a column index
     * @return a Pair of Integer objects, such that the first component will
     * correspond to the number of numeric values for the column and the second
     * will correspond to the number of non-numeric values
     */
    protected Pair<Integer, Integer> getNumericNonNumericValueCountsForColumn(
            int cix ) {
        // Blank cells are skipped, and rows shorter than the column index count as neither.
        // Float.parseFloat decides, so values such as "1e3" or "NaN" count as numeric.
        int num_count = 0;
        int non_num_count = 0;
        String val;
        for( int rix = rowData.size() - 1; rix>=0; rix-- ) {
            List<String> row = rowData.get( rix );
            if( cix<row.size() ) {
                val = row.get( cix );
                if( val==null )
                    continue;
                try {
                    Float.parseFloat( val );
                    num_count++;
                } catch( NumberFormatException nfe ) {
                    non_num_count++;
                }
            }
        }
        return Pair.make( num_count, non_num_count );
    }

    /**
     * Returns false instead of throwing when the statement fails.
     */
    protected static boolean tryUpdate( Statement stmt,
                                        String sql ) {
        try {
            stmt.executeUpdate( sql );
            return true;
        } catch( SQLException se ) {
            // e.g. the row already exists
            return false;
        }
    }

    /**
     * Interrogates the input file column names and adds an entry to the
     * provided field-to-file-columns map if the given column name exists among
     * the columns.
     *
     * @param field_to_file_cols the provided field-to-file-columns map, to which
     *                           an entry may be added
     * @param db_field_c         the database field to map to the file column
     * @param col_name_base      the unmodified name of the column
     */
    protected static void addEntryIfColumnInSet(
            Map<String, List<String>> field_to_file_cols,
            String db_field_c, String col_name_base,
            Set<String> col_set ) {
        // Uses the exact column name with no channel suffix.
        addEntryIfColumnInSet(
                field_to_file_cols, db_field_c, col_name_base,
                null, col_set );
    }

    /**
     * Interrogates the input file column names and adds an entry to the
     * provided field-to-file-columns map if the given column name exists among
     * the columns.
     *
     * @param field_to_file_cols the provided field-to-file-columns map, to which
     *                           an entry may be added
     * @param db_field_c         the database field to map to the file column
     * @param col_name_base      the unmodified name of the column
     * @param ch_num             the number of the column's applicable channel, or
     *                           null if no such applicability exists
     * @return true if an entry was added, false otherwise
     */
    protected static boolean addEntryIfColumnInSet(
            Map<String, List<String>> field_to_file_cols,
            String db_field_c,
            String col_name_base,
            Integer ch_num,
            Set<String> col_set ) {
        // When found, the field maps to a one-element list holding the actual file column name,
        // replacing any earlier entry for the same field.
        String actual_file_col_name =
                findActualColumnName( col_name_base, ch_num,
                                      col_set );
        if( actual_file_col_name!=null ) {
            field_to_file_cols.put( db_field_c,
                                    Arrays.asList( new String[]{actual_file_col_name} ) );
            return true;
        } else
            return false;
    }

    protected static void postImportFailed(
            final ImportEvent.Listener callback ) {
        // Calls the listener directly on the Swing event thread, otherwise queues it there, so
        // listeners always run on that thread.
        if( SwingUtilities.isEventDispatchThread() ) {
            callback.importFailed();
        } else {
            SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                            callback.importFailed();
                        }
                    } );
        }
    }

    protected static void postImportCanceled(
            final ImportEvent.Listener callback ) {
        // Same threading rule as postImportFailed, for the cancel notification.
        if( SwingUtilities.isEventDispatchThread() ) {
            callback.importCanceled();
        } else {
            SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                            callback.importCanceled();
                        }
                    } );
        }
    }

    /**
     * Returns the elements of x that are not in y.
     */
    protected static <A> Set<A> setMinus( Set<A> x, Set<A> y ) {
        // Copies x first, so neither argument set is changed.
        HashSet<A> retval = new HashSet( x );
        retval.removeAll( y );
        return retval;
    }

    private static List<String> toNamesList( List<SDTMVar> sdtm_vars ) {
        // Keeps the order of the variables, so the names line up with tuples built from them.
        List<String> names = new ArrayList( sdtm_vars.size() );
        for( SDTMVar v : sdtm_vars )
            names.add( v.getName() );
        return names;
    }


    // getters delegating to the atDataImporter

    public long getExpId() {
        return atDataImporter.getExpId();
    }

    public File getHybsFile() {
        return atDataImporter.getHybsFile();
    }

    public List<String> getHybsFileColumnNames() {
        return atDataImporter.getHybsFileColumnNames();
    }

    public File getDataFilesDir() {
        return atDataImporter.getDataFilesDir();
    }

    public Map<String, Object> getImportOptions() {
        return atDataImporter.getImportOptions();
    }
    
    public void setImportOptions(Map<String, Object> options) {
       // Replaces the importer's options with a copy of the given map, or an empty map for null,
       // so later changes to the caller's map do not reach the import.
       atDataImporter.importOptions = options != null ? new HashMap<String, Object>(options) : new HashMap<String, Object>();
    }

    public HTImporter getATDataImporter() {
        return atDataImporter;
    }

    static class SDTMVar {
        /**
         * A variable's name, label, SDTM type name ("Char", "Num" or "Y/N") and optional
         * validation pattern.
         */
        String name;
        String label;
        String type;
        Pattern validPattern;

        public SDTMVar( String name, String label, String type ) {
            this( name, label, type, null );
        }

        public SDTMVar( String name, String label, String type, String regex ) {
            this.name = name;
            this.label = label;
            this.type = type;
            // The regex is compiled once here; a null regex leaves validPattern null, so
            // makeSDTMVarValBindings accepts any value.
            if( regex!=null )
                this.validPattern = Pattern.compile( regex );
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public String getType() {
            return type;
        }

        public Pattern getValidPattern() {
            return validPattern;
        }
    }


    static class ToxObsImportResults {
        /**
         * Holds one row's result: its row number and hybridization name with an error message and
         * the captured exception.
         */
        int rowNum;
        String hybName;
        String errorMessage;
        Exception capturedException;

        public ToxObsImportResults( int row_num, String hyb_name,
                                    String err_msg, Exception e ) {
            this.rowNum = row_num;
            this.hybName = hyb_name;
            this.errorMessage = err_msg;
            this.capturedException = e;
        }

        public int getRowNum() {
            return rowNum;
        }

        public String getHybName() {
            return hybName;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public Exception getException() {
            return capturedException;
        }
    }


    public static class ObsValidationException extends Exception {
        /**
         * Thrown while building toxicological observations when a row lacks a subject or a value
         * fails its pattern; the import worker's general handler shows its message and rolls back.
         */
        public ObsValidationException( String msg ) {
            super( msg );
        }
    }

    public static class ImportEvent extends EventObject {
        public ImportEvent( Object importer ) {
            super( importer );
        }

        /**
         * launchImports calls importSucceeded when no errors were found, importFailed when errors
         * occurred or an exception was thrown, and importCanceled when the user cancelled.
         */
        public interface Listener {
            public void importSucceeded();

            public void importFailed();

            public void importCanceled();
        }
    }

}
