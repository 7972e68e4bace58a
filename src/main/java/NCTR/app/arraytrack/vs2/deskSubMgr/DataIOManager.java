/*
 * Moves microarray data between the database behind a ConnectAbility and the user's files and
 * analysis tools. It opens data-source and option dialogs, and exports query results, XML records
 * and paired JMP tables, reporting completion or errors through dialogs. Most exports build SQL,
 * either with WideDataSQLFactory or as a narrow hybridization query, then run it through
 * SQLUtils.exportSQLResultsPlainText with a ValueProcessor that formats or inspects each value.
 * Database and file work runs on new threads so the Swing event thread stays free, and progress
 * dialogs are closed in finally blocks. The lastExportDir field is shared state: file choosers
 * write it, and the JMP export falls back to it.
 */
package NCTR.app.arraytrack.vs2.deskSubMgr;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DataSetsLoadingListener;
import NCTR.app.arraytrack.vs2.DataSourceSelectionDialog;
import NCTR.app.arraytrack.vs2.DataSourceSelections;
import NCTR.app.arraytrack.vs2.DatabaseDataSelections;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ExprDataColDescr;
import NCTR.app.arraytrack.vs2.ExpressionDataWriter;
import NCTR.app.arraytrack.vs2.FilesExportingListener;
import NCTR.app.arraytrack.vs2.HybToxDataPanel;
import NCTR.app.arraytrack.vs2.MixedArrayTypesException;
import NCTR.app.arraytrack.vs2.OriginalFilesExporter;
import NCTR.app.arraytrack.vs2.PostProcessedSQL;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.WideDataSQLFactory;
import NCTR.app.arraytrack.vs2.analysis.classification.knn.SigGeneListFilterPanelForClassification;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.analysis.clustering.DataObjForKmeansBarchart;
import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.database.ConnectAbility;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.schema.DataExporter;
import NCTR.util.Pair;
import NCTR.util.swing.ProgressDialog;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Holds the frame that owns and centers most of the dialogs it opens, and the connection source
 * that each export queries.
 */
public class DataIOManager {
    public static int DMVS_APP_PORT_NUM = 7806;

    private ConnectAbility connectAbility;
    private JFrame parentFrame;
    /**
     * Written by the SQL-result file chooser, as the chosen file's parent, and by the JMP Browse
     * button. It is read only as the JMP folder fallback, and may still be null there; new
     * File(null, name) then resolves the name against the working directory.
     */
    protected File lastExportDir;

    public DataIOManager(JFrame parent, ConnectAbility connAbility) {
        connectAbility = connAbility;
        parentFrame = parent;
    }

    /**
     * Opens the data-source dialog and, if the user accepts and picks database datasets, passes
     * their descriptors and the command to userExportWideDataDoCmd. Any other outcome does
     * nothing.
     */
    public void importDataDoCmd(String cmd) {
        DataSourceSelectionDialog dlg =
                new DataSourceSelectionDialog(parentFrame, "Choose Data Source", 3, false, false, false, false, null, null, 6, true);
        dlg.setVisible(true);
        // The result is read right after setVisible, so this relies on the dialog blocking until
        // it closes.
        if (dlg.wasAccepted()) {
            DatabaseDataSelections db_data_sels = dlg.getDatabaseDataSelections();
            if (db_data_sels != null) {
                List<DbDataSetDescr> db_dset_descrs = db_data_sels.dbDataSetDescrs();
                if (db_dset_descrs != null) {
                    // AppFrame sends "HCA" for its HCA windows; the export and doCmd know it as HCA_BY_DATASETS.
                    userExportWideDataDoCmd(db_dset_descrs, cmd.equals("HCA") ? AppFrame.NameOfMethod.HCA_BY_DATASETS.toString() : cmd);
                }
            }
        }
    }

    /**
     * Returns as soon as the dialog is shown. Loading starts only from the dialog's accept action,
     * and the loaded data reaches the caller through dsll rather than a return value. The channel,
     * column and source-type arguments are passed to the dialog unchanged.
     */
    public void letUserChooseDataSetsAsync(String title, final String msg_while_loading, int channels_requirement,
                                                  boolean include_coord_cols, boolean include_background_cols, boolean include_gene_col, boolean include_pval_col,
                                                  String channel1_descr, String channel2_descr, int allowed_source_types, final DataSetsLoadingListener dsll) {

        final DataSourceSelectionDialog dlg =
                new DataSourceSelectionDialog(parentFrame, "Choose Data Source", channels_requirement, include_coord_cols, include_background_cols,
                        include_gene_col, include_pval_col, channel1_descr, channel2_descr, allowed_source_types, false);
        // Runs when the user accepts. It reads the selections at that moment and starts the
        // asynchronous load, with msg_while_loading as the text shown while it runs.
        dlg.setModelessAcceptAction(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DataSourceSelections data_sels = dlg.getDataSourceSelections();
                data_sels.loadArrayDatasAsync(dsll, msg_while_loading);
            }
        });
        // Shown only after the accept action is registered, so an accept can't happen before its
        // handler exists.
        dlg.setVisible(true);
    }

    /**
     * Writes the table's records (all, or the selected rows only) with their related records as XML
     * to a file the user chooses, and the XML Schema of that document as schema.xsd beside it.
     */
    public void userExportRecordsToXMLAsync(final TableEdit te) {
        final JCheckBox sel_rows_only_check = new JCheckBox("selected rows only");
        // Checked by default only when getSelectedRow returns something other than -1. The user
        // can still change it in the chooser.
        sel_rows_only_check.setSelected(te.getSelectedRow() != -1);
        final JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
        // The checkbox sits inside the save dialog, and its state is read later on the worker
        // thread to choose between all records and the selected ones.
        file_dlg.setAccessory(sel_rows_only_check);
        // Cancelling the chooser ends the call with nothing written and the browsing folder
        // unchanged.
        if (file_dlg.showSaveDialog(parentFrame) != JFileChooser.APPROVE_OPTION) return;
        final File xml_file = file_dlg.getSelectedFile();
        ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(xml_file.getParentFile());
        new Thread() {
            public void run() {
                try {
                    // A fresh exporter and connection are taken on the worker thread. The same
                    // exporter writes both the records and the schema, so both come from one
                    // primary table name.
                    DataExporter exporter = new DataExporter(ArrayTrackDesk.getSharedInstance().getSchema(), connectAbility.getConnection(), null);
                    Writer w = new BufferedWriter(new FileWriter(xml_file));
                    // The table's record identifiers, all or selected only, are turned into an SQL
                    // condition that limits which primary-table records are exported.
                    exporter.exportRecords(te.getPrimaryTableName(), te.getRecordIdentifiers(sel_rows_only_check.isSelected()).asSQLCondition(null), null, w);
                    w.close();
                    // schema.xsd goes into the same folder as the XML file and replaces any file
                    // of that name there.
                    Writer xsd_w = new BufferedWriter(new FileWriter(new File(xml_file.getParentFile(), "schema.xsd")));
                    exporter.writeW3CXSchema(te.getPrimaryTableName(), null, xsd_w);
                    xsd_w.close();
                    Utils.postDialog("Export to file " + xml_file.getName() + " completed.", "Export Done", JOptionPane.INFORMATION_MESSAGE);
                } catch (final Exception e) {
                    // Any exception from either write ends the export and shows its message in an
                    // error dialog. If the XML file failed, the schema step is not reached.
                    e.printStackTrace();
                    Utils.postDialog("Error exporting XML data:\n" + e.getMessage(), "Error During Export", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.start();
    }

    /**
     * Asks for a target file, adds default_file_ext when the typed name has no dot and doesn't
     * exist, then delegates to the File overload. The extension is concatenated as given, so it
     * must include its dot, as ".txt" does in userExportWideData.
     */
    public void userExportSQLResultsAsync(String sql, List<String> col_names, SQLUtils.ValueProcessor post_processor, String default_file_ext, boolean show_completion_msg) {
        StatefulFileChooser file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory, null);
        if (file_dlg.showSaveDialog(parentFrame) == JFileChooser.APPROVE_OPTION) {
            File sel_file;
            // Example: the user types "results" with ".txt" as default. No dot and no such file
            // gives "results.txt"; if "results.txt" already exists, the plain "results" is used
            // instead, so the existing file is not the target.
            if (default_file_ext != null && file_dlg.getSelectedFile().getName().indexOf('.') == -1 && !file_dlg.getSelectedFile().exists()) {
                File sel_file_with_ext = new File(file_dlg.getSelectedFile().getPath() + default_file_ext);
                if (!sel_file_with_ext.exists()) {
                    sel_file = sel_file_with_ext;
                } else {
                    sel_file = file_dlg.getSelectedFile();
                }
            } else {
                sel_file = file_dlg.getSelectedFile();
            }
            // Remembered before the export starts, whether or not it later succeeds.
            lastExportDir = file_dlg.getSelectedFile().getParentFile();
            userExportSQLResultsAsync(sel_file, sql, col_names, post_processor, show_completion_msg);
        }
    }

    /**
     * Shows a progress dialog, then writes the query's rows as tab-separated text on a background
     * thread. col_names supplies the header, dates use the MM/dd/yyyy HH:mm pattern, and
     * post_processor may replace any value before it is written. The method returns before the
     * export finishes.
     */
    public void userExportSQLResultsAsync(final File file, final String sql, final List<String> col_names, final SQLUtils.ValueProcessor post_processor,
                                                 final boolean show_completion_msg) {
        final ProgressDialog prog_dlg = new ProgressDialog(parentFrame, "Exporting Data", false);
        prog_dlg.setLocationRelativeTo(parentFrame);
        prog_dlg.setVisible(true);

        new Thread() {
            public void run() {
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                    // The progress dialog is passed to the exporter along with the writer, so the
                    // export can report to it while rows are written.
                    SQLUtils.exportSQLResultsPlainText(sql, connectAbility.getConnection(), col_names, null, bw, "\t", new SimpleDateFormat("MM/dd/yyyy HH:mm"), post_processor, prog_dlg);
                    bw.close();
                    if (show_completion_msg) {
                        // Closes the progress dialog before the completion message so it doesn't
                        // stay over it. The finally block calls postClose again on this path.
                        if (prog_dlg != null) prog_dlg.postClose();
                        JOptionPane.showMessageDialog(parentFrame, "Export to file " + file.getName() + " completed.", "Export Done", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                catch (final Throwable t) {
                    t.printStackTrace();
                    // Catches Throwable, so errors as well as exceptions end in a message. The
                    // dialog is posted with invokeLater so it is built on the Swing event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(parentFrame, "There was an error during export:\n" + t.getMessage(),
                                    "Error During Export", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
                finally {
                    if (prog_dlg != null) prog_dlg.postClose();
                }
            }
        }.start();
    }

    /**
     * Builds the experiment-design (hybridization) table for JMP in two passes. First the query
     * goes to a temporary file while the columns that ever hold a non-null value are recorded.
     * Then that file is read back: headers are renamed, all-empty columns are dropped, and derived
     * columns are added that name each row's intensity, background and flag columns in the data
     * file data_file_name.
     */
    public void userExportSQLResultsAsync_HYB_JMP(final File hyb_file, final String sql, final String data_file_name, final int channel_num, final boolean has_background,
                                                         final boolean show_completion_msg) {
        final ProgressDialog prog_dlg = new ProgressDialog(parentFrame, "Exporting Data", false);
        prog_dlg.setLocationRelativeTo(parentFrame);
        prog_dlg.setVisible(true);
        new Thread() {
            public void run() {
                try {
                    // The temporary ".exp" file holds the raw export. Only the rewritten text
                    // reaches hyb_file.
                    File tmp_exp_file = File.createTempFile("temp_exp", ".exp");
                    BufferedWriter bw = new BufferedWriter(new FileWriter(tmp_exp_file));
                    // Filled by the post-processor during the export with the column indexes that
                    // have at least one non-null value; the rewrite keeps only those columns.
                    ArrayList none_emp_colix_list = new ArrayList();
                    // No column names are passed, so the header comes from the query itself. The
                    // first line read back is treated as that header row.
                    SQLUtils.ValueProcessor post_processor = getNoneEmptyColPostProcessor(none_emp_colix_list);
                    SQLUtils.exportSQLResultsPlainText(sql, connectAbility.getConnection(), null, null, bw, "\t", new SimpleDateFormat("MM/dd/yyyy HH:mm"), post_processor, prog_dlg);
                    bw.close();
                    BufferedReader br = new BufferedReader(new FileReader(tmp_exp_file));
                    StringBuffer content = new StringBuffer();
                    String line = br.readLine();
                    // The tab delimiters are returned as tokens so empty fields still advance the
                    // column index. Example: "A\t\tC" yields A, tab, tab, C, which puts C at index
                    // 2 rather than 1.
                    StringTokenizer tkr = new StringTokenizer(line, "\t", true);
                    String tok = null;
                    int cix = 0;
                    int hyb_cix = -1;
                    int label_cix = -1;
                    while (tkr.hasMoreTokens()) {
                        tok = tkr.nextToken();
                        if (tok.length() == 1 && "\t".indexOf(tok.charAt(0)) != -1) {
                            ++cix;
                            continue;
                        }
                        tok = tok.trim();
                        // HYBID becomes "Array". For two-channel data LABEL becomes "CHANNEL", and
                        // an existing CHANNEL header becomes "CHANNEL_NUM", so the two names can't
                        // clash. The HYBRIDIZATION and LABEL positions are kept for building each
                        // row's column names.
                        if (tok.equals("HYBID")) {
                            tok = "Array";
                        } else if (tok.equals("HYBRIDIZATION")) {
                            hyb_cix = cix;
                        } else if (tok.equals("LABEL")) {
                            label_cix = cix;
                            if (channel_num == 2) {
                                tok = "CHANNEL";
                            }
                        } else if (tok.equals("CHANNEL")) {
                            tok = "CHANNEL_NUM";
                        }
                        // Only columns seen with data are written. A tab goes before each kept
                        // header except at index 0.
                        if (none_emp_colix_list.contains(cix)) {
                            if (cix != 0) content.append("\t");
                            content.append(tok);
                        }
                    }
                    // append the additional columns:
                    content.append("\tColumnName\tIntensity\t");
                    // The header gains ColumnName and Intensity, plus BackGround only when the
                    // datasets have background values, then Flag and File. Each data row below
                    // gets a matching field for each of these.
                    if (has_background) {
                        content.append("BackGround\t");
                    }
                    content.append("Flag\tFile\n");
                    String hyb_name = "";
                    String label = "";
                    // Each data row is tokenized as the header was. A tab is written whenever the
                    // next column index is a kept one, so values of dropped columns and their
                    // separators vanish together.
                    while ((line = br.readLine()) != null) {
                        tkr = new StringTokenizer(line, "\t", true);
                        cix = 0;
                        while (tkr.hasMoreTokens()) {
                            tok = tkr.nextToken();
                            if (tok.length() == 1 && "\t".indexOf(tok.charAt(0)) != -1) {
                                ++cix;
                                if (none_emp_colix_list.contains(cix)) content.append("\t");
                                continue;
                            }
                            tok = tok.trim();
                            if (none_emp_colix_list.contains(cix)) {
                                // The hybridization name has each run of whitespace replaced by
                                // "_". Both values are declared outside the row loop, so a row
                                // whose HYBRIDIZATION or LABEL field is empty keeps the previous
                                // row's value.
                                if (cix == hyb_cix) {
                                    hyb_name = tok.replaceAll("\\s+", "_");
                                }
                                if (cix == label_cix) {
                                    label = tok;
                                }
                                content.append(tok);
                            }
                        }
                        // Example: HYBRIDIZATION "Liver 24h" and LABEL "Cy5" give "Liver_24h_Cy5"
                        // in both ColumnName and Intensity, "Liver_24h_Cy5_BGnd" when there is
                        // background, then "Liver_24h_Flag" and the data file name.
                        String col_name = hyb_name + "_" + label;
                        content.append("\t" + col_name + "\t" + col_name);
                        if (has_background) {
                            content.append("\t" + col_name + "_BGnd");
                        }
                        content.append("\t" + hyb_name.trim() + "_Flag\t" + data_file_name + "\n");
                    }
                    br.close();
                    br = null;
                    // The whole rewritten table is held in memory in content, written to hyb_file
                    // in one step, and then the temporary file is deleted.
                    bw = new BufferedWriter(new FileWriter(hyb_file));
                    bw.write(content.toString());
                    bw.flush();
                    bw.close();
                    bw = null;
                    tmp_exp_file.delete();
                    tmp_exp_file = null;

                    if (show_completion_msg) {
                        if (prog_dlg != null) prog_dlg.postClose();
                        Utils.postDialog("Export to file " + hyb_file.getName() + " completed.",
                                "Export Done", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Throwable t) {
                    // Any failure, in the query, the temporary file or the rewrite, is reported in
                    // one error dialog, and the finally block closes the progress dialog.
                    t.printStackTrace();
                    Utils.postDialog("There was an error during export:\n" + t.getMessage(),
                            "Error During Export", JOptionPane.ERROR_MESSAGE);
                } finally {
                    if (prog_dlg != null) prog_dlg.postClose();
                }
            }
        }.start();
    }

    /**
     * Exports the original files of raw datasets for a few rat array types, then rewrites each
     * exported file's header and renames it with the dataset's hybridization name as a prefix. A
     * non-raw dataset throws a RuntimeException, not a dialog. An empty list, or an array type
     * outside the allowed three, shows a message and stops.
     */
    public void userExportDataToDrugMetrix(final List<DbDataSetDescr> dset_descrs){
        for(DbDataSetDescr dset:dset_descrs){
            if (dset.dataType() != 0) {
                throw new RuntimeException("Only raw datasets supported for export to Drug Matrix.");
            }
        }
        if(dset_descrs == null || dset_descrs.size()<1){
            JOptionPane.showMessageDialog(parentFrame, "Raw data sets must be selected for this function");
            return;
        }
        for(Iterator<DbDataSetDescr> dset_iter = dset_descrs.iterator();dset_iter.hasNext();){
            DbDataSetDescr dset_des = dset_iter.next();
            // Upper-cased first, so the array-type check ignores case.
            String arraytype = dset_des.arrayType().toUpperCase();
            if(!(arraytype.equals("AFFY_RAE230A")||arraytype.equals("AFFY_RG230_2")||arraytype.equals("GEHC_RAT_WHOLEGENOME300031"))){
                JOptionPane.showMessageDialog(parentFrame, "Only AFFY_RAE230A, AFFY_RG230_2 and GEHC_RAT_WHOLEGENOME300031 array can have this function now .", "Unsatisfied Array Type", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }

        if(dset_descrs.size()>0){
            OriginalFilesExporter.promptExportAsync(new FilesExportingListener(){

                // Called with the exported files. Each one is read fully, given a rewritten
                // header, deleted, and written again under a prefixed name in the same folder.
                public void filesExportingFinished(Object src,List<File> file_list){
                    try{
                        for( int i=0;i<file_list.size();i++ ){
                            File file = file_list.get(i);
                            String file_parent = file.getParent();
                            String file_name = file.getName();
                            BufferedReader br = new BufferedReader(new FileReader(file));
                            // "Probe Set Name" is prepended to the first header field. Example:
                            // "\tINTENSITY\tFLAG" becomes "Probe Set Name\tINTENSITY\tFLAG", and
                            // column 1 is then renamed "Signal".
                            String line = "Probe Set Name" + br.readLine();
                            // If the header holds "AffyID", that text is removed but its tabs
                            // remain, leaving column 1 empty. Example: "\tAffyID\tINTENSITY"
                            // becomes "Probe Set Name\t\tINTENSITY", so "Signal" goes at column 2
                            // instead of 1.
                            boolean at_convert = line.indexOf("AffyID") != -1;
                            line = line.replace("AffyID","");
                            String tok = null;
                            int cix = 0;
                            StringBuffer content = new StringBuffer();
                            StringTokenizer tkr = new StringTokenizer(line, "\t", true);
                            while (tkr.hasMoreTokens()) {
                                tok = tkr.nextToken();
                                if (tok.length() == 1 && "\t".indexOf(tok.charAt(0)) != -1) {
                                    ++cix;
                                } else {
                                    // The other header fields are trimmed and kept. The tab tokens
                                    // are appended as they are, so the column count doesn't
                                    // change.
                                    if(at_convert && cix == 2 || !at_convert && cix == 1){
                                        tok = "Signal";
                                    }
                                    tok = tok.trim();
                                }
                                content.append(tok);
                            }
                            content.append("\n");
                            // Data lines are copied unchanged. Only the header is rewritten.
                            while ((line = br.readLine()) != null) {
                                content.append(line);
                                content.append("\n");
                            }
                            br.close();
                            br = null;
                            file.delete();
                            String hyb_name = "";
                            // A file belongs to the dataset whose name starts with "ard", its
                            // dataId and "_". The underscore keeps dataId 1 from matching
                            // "ard15_x.txt". With several matches the last wins; with none, the
                            // new name starts with "_".
                            for(int j = 0;j<dset_descrs.size();j++){
                                if(file_name.startsWith("ard"+dset_descrs.get(j).dataId()+"_")){
                                    hyb_name = dset_descrs.get(j).hybName();
                                }
                            }
                            // Example: dataId 15, hybName "H1" and file "ard15_x.txt" give
                            // "H1_ard15_x.txt" beside the original.
                            File new_file = new File(file_parent,hyb_name + "_"+file_name);
                            BufferedWriter bw = new BufferedWriter(new FileWriter(new_file));
                            bw.write(content.toString());
                            bw.flush();
                            bw.close();
                            bw = null;
                        }
                    }catch(IOException e){
                            // An IOException is only printed. Because the loop sits inside the
                            // try, the files after the failing one are left unprocessed.
                            e.printStackTrace();
                        }

                }

            },dset_descrs,true,false,false,false);
        }else{
             JOptionPane.showMessageDialog(parentFrame, "First choose one or more raw datasets in the tree on the left!",
                                                                 "Choose Data Sets", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Asks for two table names and a folder, then lets the user confirm the datasets and viewer
     * options. It starts two independent background exports: the wide expression data into the
     * data table, and the matching hybridization design table that names that data file. Each
     * export has its own progress dialog and completion message.
     */
    public void userExportWideDataToJMP(final List<DbDataSetDescr> dset_descrs) {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;

        JPanel options_panel = new JPanel();
        options_panel.setLayout(gridbag);
        // Each row pairs a label anchored east, one cell wide, with a west-anchored field panel
        // whose REMAINDER width ends the row.
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        JLabel hl = new JLabel("Name for Exp Design Table: ");
        gridbag.setConstraints(hl, c);
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        final JTextField hname_field = new JTextField(20);
        JPanel h_p = new JPanel();
        h_p.add(hname_field);
        gridbag.setConstraints(h_p, c);

        options_panel.add(hl);
        options_panel.add(h_p);

        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        JLabel dl = new JLabel("Name for Data Table:  ");
        gridbag.setConstraints(dl, c);
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        final JTextField dname_field = new JTextField(20);
        JPanel d_p = new JPanel();
        d_p.add(dname_field);
        gridbag.setConstraints(d_p, c);
        options_panel.add(dl);
        options_panel.add(d_p);

        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        JLabel fl = new JLabel("Save to Folder:");
        gridbag.setConstraints(fl, c);
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        JPanel fb_p = new JPanel();
        final JTextField folder_field = new JTextField(20);
        // Starts at the user's home folder, so the lastExportDir fallback below applies only if
        // the field is cleared.
        folder_field.setText(System.getProperty("user.home"));
        JButton browse_btn = new JButton("Browse");
        // Opens a folder-only chooser. Choosing a folder updates both lastExportDir and the field
        // text.
        browse_btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                StatefulFileChooser file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory, null);
                file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                file_dlg.setDialogTitle("Select Folder for Exporting Hybinfo and DataInfo Into");
                if (file_dlg.showSaveDialog(parentFrame) == JFileChooser.APPROVE_OPTION) {
                    lastExportDir = file_dlg.getSelectedFile();
                    folder_field.setText(lastExportDir.getPath());
                }
            }
        });

        fb_p.add(folder_field);
        fb_p.add(browse_btn);
        gridbag.setConstraints(fb_p, c);
        options_panel.add(fl);
        options_panel.add(fb_p);

        final int answer = JOptionPane.showConfirmDialog(parentFrame, options_panel, "Export Files", JOptionPane.OK_CANCEL_OPTION);

        if (answer == JOptionPane.OK_OPTION) {
            // An empty name for either table cancels the whole export without a message.
            if (hname_field.getText().length() < 1 || dname_field.getText().length() < 1) {
                return;
            }

            // the folder shown in the dialog is the one to save into
            File export_dir = folder_field.getText().trim().length() > 0 ? new File(folder_field.getText().trim()) : lastExportDir;
            // ".txt" is added unless the name already ends with it, case-sensitively. Example:
            // "design" becomes "design.txt", and "design.TXT" becomes "design.TXT.txt".
            final File hyb_file = new File(export_dir, hname_field.getText().endsWith(".txt") ? hname_field.getText() : (hname_field.getText() + ".txt"));
            final File data_file = new File(export_dir, dname_field.getText().endsWith(".txt") ? dname_field.getText() : (dname_field.getText() + ".txt"));

            try {
                // Starts from the viewer defaults, with flag strings, brace-wrapped names, dataset
                // and normalization descriptions and sample names turned off, and label
                // calculations in the column names turned on. The prompt then lets the user adjust
                // the options and the dataset list; null means the user cancelled.
                Map<String, Object> jmp_opts = WideDataSQLFactory.getDefaultViewerOptions();
                jmp_opts.put("include orig flag string", false);
                jmp_opts.put("group cols by dataset", true);
                jmp_opts.put("braces around hybridization name", false);
                jmp_opts.put("include raw dataset descr", false);
                jmp_opts.put("include norm descr", false);
                jmp_opts.put("label calculation in expr val col names", true);
                jmp_opts.put("samples in expr val col names", false);
                Pair<List<DbDataSetDescr>, Map<String, Object>> dsets_and_opts = WideDataSQLFactory.promptGetDataSetsAndOptions(jmp_opts, dset_descrs, true);
                if (dsets_and_opts != null) {
                    // save wide data params
                    ArrayTrackDesk.getSharedInstance().setWideDataViewerOpts(dsets_and_opts.snd());
                    WideDataSQLFactory qry_factory = new WideDataSQLFactory(dsets_and_opts.snd());
                    qry_factory.setCalculationMode(1);
                    PostProcessedSQL pp_sql = qry_factory.sqlQueryForDataSetDescrs(dsets_and_opts.fst());
                    // Read from jmp_opts; when the key is absent, 4 digits are used.
                    Integer digits_after_decimal = (Integer) jmp_opts.get("digits after decimals");
                    SQLUtils.ValueProcessor post_processor = getNumericsPostProcessor(pp_sql, digits_after_decimal != null ? digits_after_decimal : 4);
                    ArrayList new_col_list = new ArrayList();
                    for (String col_name : pp_sql.getColumnNames()) {
                        // Removes bracketed text, trims, then turns whitespace runs into "_".
                        // Example: "Liver 24h [Cy5] log2" becomes "Liver_24h_log2". The match is
                        // greedy, so everything from the first "[" to the last "]" goes.
                        new_col_list.add(col_name.replaceAll("\\[.*\\]", "").trim().replaceAll("\\s+", "_"));
                    }
                    // Starts the data-table export on its own thread and returns at once, so the
                    // design-table export below runs at the same time.
                    userExportSQLResultsAsync(data_file, pp_sql.getQuery(), new_col_list, post_processor, true);

                    // ch_num ends as the channel count of the last dataset in the list, not the
                    // largest. Example: datasets with 1 then 2 channels give 2, and 2 then 1 give
                    // 1. bgnd is true if any dataset has background values.
                    int ch_num = 1;
                    boolean bgnd = false;
                    List<Long> sel_hyb_ids = new ArrayList();
                    for (DbDataSetDescr dset_des : dset_descrs) {
                        sel_hyb_ids.add(dset_des.hybId());
                        if (ch_num != dset_des.numChannels()) {
                            ch_num = dset_des.numChannels();
                        }
                        if (dset_des.hasBackground()) {
                            bgnd = true;
                        }
                    }
                    // The hybridization ids become an SQL IN list. The flag passed is true only
                    // for two-channel data.
                    String sql = HybToxDataPanel.buildNarrowQuery(SQLUtils.sqlInList("h.hybid", sel_hyb_ids), ch_num == 2);
                    userExportSQLResultsAsync_HYB_JMP(hyb_file, sql, data_file.getName(), ch_num, bgnd, true);
                }
            } catch (MixedArrayTypesException mate) {
                // Each error type gets its own message dialog, and neither file export is started.
                JOptionPane.showMessageDialog(parentFrame, "The datasets must have the same array type for this function.", "Mixed Array Types", JOptionPane.INFORMATION_MESSAGE);
            } catch (java.lang.NumberFormatException nfe) {
                JOptionPane.showMessageDialog(parentFrame, "One or more of the numeric parameters entered were not valid numbers,\n" +
                        "or were of the improper type (integer vs. decimal).\n" +
                        "Please try again.",
                        "Invalid Number", JOptionPane.ERROR_MESSAGE);

            } catch (SQLException se) {
                JOptionPane.showMessageDialog(parentFrame, "There was an error when querying the database for tox data:\n" + se.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Collects, for the k-means bar chart, a map from experiment name to id, where a repeated name
     * keeps the last id; the hybridization ids in list order; and a data type of "raw" if any
     * dataset has type 0, otherwise "normalized". A null list gives a null map and a null id list.
     */
    private DataObjForKmeansBarchart getDataForBarchart(List<DbDataSetDescr> dset_descrs){
        Map<String,Long> sourceExpIdsByName = null;
        ArrayList<Long> hyb_ids = null;
        String data_type = "normalized";
        if(dset_descrs!=null){
            hyb_ids = new ArrayList<Long>();
            sourceExpIdsByName = new HashMap<String,Long>();
            for(DbDataSetDescr dset:dset_descrs){
                sourceExpIdsByName.put(dset.expName(), new Long(dset.expId()));
                hyb_ids.add(dset.hybId());
                if(dset.dataType() == 0){
                    data_type = "raw";
                }
            }
        }else{
            sourceExpIdsByName = null;
        }
        return new DataObjForKmeansBarchart(data_type,sourceExpIdsByName,hyb_ids);
    }

    /**
     * Gathers options in a panel: a cross-array gene-id match field, a gene-list filter, gene-id
     * columns and data options. It shows the panel through AppFrame.setParameters for cmd, then on
     * a background thread writes the expression data to a temporary file and hands that file's
     * column layout to the desk's doCmd.
     */
    public void userExportWideDataDoCmd(final List<DbDataSetDescr> dataset_descrs,final String cmd) {
        try {
            // The number of distinct array types decides the spot-matching mode. With more than
            // one, spots are matched by the chosen gene-id field.
            Set<String> arraytypes = new HashSet<String>();
            for(DbDataSetDescr dset:dataset_descrs){
               arraytypes.add(dset.arrayType());
            }

            final JPanel optpnls_pnl = new JPanel();
            optpnls_pnl.setLayout(new BoxLayout(optpnls_pnl,BoxLayout.Y_AXIS));


            // SPOTID is left out of the choices for matching across array types.
            List<String> cross_array_matchfields = new ArrayList<String>(Arrays.asList(SpotGeneIds.getMatchableSpotFields()));
            cross_array_matchfields.remove("SPOTID");
            final JComboBox crossArrayTypeMatchFieldCombo = new JComboBox(cross_array_matchfields.toArray());
            crossArrayTypeMatchFieldCombo.setSelectedItem(SpotGeneIds.getGeneIdTypeNameForCode(7));
            JPanel crossArrayTypeMatchingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            crossArrayTypeMatchingPanel.add(new JLabel("Match spots across different array types using gene id type: "));
            crossArrayTypeMatchingPanel.add(crossArrayTypeMatchFieldCombo);
            // Shown only when the datasets span more than one array type. The combo's value is
            // read only in that case.
            crossArrayTypeMatchingPanel.setVisible(arraytypes.size() > 1);
            optpnls_pnl.add(crossArrayTypeMatchingPanel);


            // One-element lists act as holders the worker thread can fill, since local variables
            // used in inner classes can't be reassigned. Their initial null means the filter panel
            // starts with no list selected.
            final List<SigGeneList> selectedGList = new ArrayList<SigGeneList>(); //just for storing selected Gene List
            final List<String> selectedGListMatchField = new ArrayList<String>();
            selectedGList.add(null);
            selectedGListMatchField.add(null);
            SigGeneListFilterPanel gl_filter_pnl;

            // special version of the gene list panel for the classification commands
            if (cmd.equals("Build KNN") || cmd.equals("Build LDA") || cmd.equals("SVM_HSUN")){
                gl_filter_pnl = new SigGeneListFilterPanelForClassification(dataset_descrs, SigGeneListFilterPanel.SourcesOption.FILE_OR_DB, selectedGList.get(0), selectedGListMatchField.get(0), true);
            }else{
                gl_filter_pnl = new SigGeneListFilterPanel(dataset_descrs, SigGeneListFilterPanel.SourcesOption.FILE_OR_DB, selectedGList.get(0), selectedGListMatchField.get(0), true);

            }

            gl_filter_pnl.setBorder(BorderFactory.createTitledBorder("Filtering with a gene list"));
            optpnls_pnl.add(gl_filter_pnl);

            //button panel:
            JPanel advancedBtn_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
            // Toggles the gene-id and dataset option panels, which start hidden.
            final JButton btn_advanced = new JButton("Advanced Options",TableEdit.loadIcon("down_arrow.gif"));
            advancedBtn_pnl.add(btn_advanced);
            optpnls_pnl.add(advancedBtn_pnl);

            
            // Its checkboxes decide which gene-id columns are written when all datasets share one
            // array type.
            final JPanel geneIdTypesToLoadForSingleArrayTypePanel = new JPanel(new GridLayout(-1,5));
            geneIdTypesToLoadForSingleArrayTypePanel.setBorder(BorderFactory.createTitledBorder("Gene identifiers to include"));
            // The preselected gene-id types. Each checkbox below starts checked if its type is in
            // this set.
            final Set<String> geneIdTypesToLoadForSingleArrayType =
                    new HashSet<String>();
            geneIdTypesToLoadForSingleArrayType.add("GENEBANKACC");
            geneIdTypesToLoadForSingleArrayType.add("GEN_ID_MFR");
            geneIdTypesToLoadForSingleArrayType.add("LOCUSID");
            geneIdTypesToLoadForSingleArrayType.add("SPOTID");
            geneIdTypesToLoadForSingleArrayType.add("GENENAME");
            geneIdTypesToLoadForSingleArrayType.add("REFSEQ");
            // Keyed by each checkbox's action command, its type name. Removing first and re-adding
            // only when checked keeps the set free of duplicates.
            ActionListener spot_geneid_toggle_al = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    String gene_id_type = ae.getActionCommand();
                    geneIdTypesToLoadForSingleArrayType.remove(gene_id_type);
                    if (((JCheckBox) ae.getSource()).isSelected()) {
                        geneIdTypesToLoadForSingleArrayType.add(gene_id_type);
                    }
                }
            };
            // One pass more than GENEID_NAMES has entries adds a final SPOTID checkbox.
            for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length + 1; i++) {
                String spot_geneid_type = (i < SpotGeneIds.GENEID_NAMES.length) ? SpotGeneIds.GENEID_NAMES[i] : "SPOTID";
                String type_descr = SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
                JCheckBox geneid_check = new JCheckBox(type_descr);
                if (geneIdTypesToLoadForSingleArrayType.contains(spot_geneid_type))
                    geneid_check.setSelected(true);
                geneid_check.setActionCommand(spot_geneid_type);
                geneid_check.addActionListener(spot_geneid_toggle_al);
                geneIdTypesToLoadForSingleArrayTypePanel.add(geneid_check);
                if (spot_geneid_type.equals("LOCUSID") ||
                    spot_geneid_type.equals("GENENAME") ||
                    spot_geneid_type.equals("SPOTID")) {
                    // These checkboxes are disabled, so they keep their initial state and the user
                    // can't drop these types.
                    geneid_check.setEnabled(false);
                }
            }

            optpnls_pnl.add(geneIdTypesToLoadForSingleArrayTypePanel);


            JPanel dset_opts_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JPanel dset_naming_opts_pnl = new JPanel(null);
            dset_naming_opts_pnl.setLayout(new BoxLayout(dset_naming_opts_pnl, BoxLayout.Y_AXIS));
            dset_naming_opts_pnl.setBorder(BorderFactory.createTitledBorder("Dataset Naming"));
            dset_naming_opts_pnl.add(new JLabel("Hybridization names are always included."));
            final JCheckBox includeSampleNamesCheck = new JCheckBox("add sample name(s) to hybridization names", false);
            final JCheckBox includeLabelNamesCheck = new JCheckBox("add dye name(s) to hybridization names");
            dset_naming_opts_pnl.add(includeSampleNamesCheck);
            dset_naming_opts_pnl.add(includeLabelNamesCheck);
            dset_opts_pnl.add(dset_naming_opts_pnl);

            JPanel data_opts_pnl = new JPanel(new GridLayout(-1, 1));
            data_opts_pnl.setBorder(BorderFactory.createTitledBorder("Data options"));
            // Disabled and unchecked by default. The first raw dataset, type 0, enables and checks
            // it.
            final JCheckBox subtractBackgroundsCheck = new JCheckBox("Subtract backgrounds when present (raw datasets only)");
            data_opts_pnl.add(subtractBackgroundsCheck);
            subtractBackgroundsCheck.setEnabled(false);
            for (DbDataSetDescr dset : dataset_descrs) {
                if (dset.dataType() == 0) {
                    subtractBackgroundsCheck.setSelected(true);
                    subtractBackgroundsCheck.setEnabled(true);
                    break;
                }
            }

            // Checked by default. A checked box becomes a log base of 2.0 for the writer, and an
            // unchecked one becomes null.
            final JCheckBox applyLogCheck = new JCheckBox("Apply log (base 2) to expression values");
            data_opts_pnl.add(applyLogCheck);
            applyLogCheck.setSelected(true);

            final JCheckBox excludeNegativelyFlaggedSpotsCheck = new JCheckBox("Exclude spots flagged as bad");
            data_opts_pnl.add(excludeNegativelyFlaggedSpotsCheck);
            excludeNegativelyFlaggedSpotsCheck.setSelected(false);



            dset_opts_pnl.add(data_opts_pnl);
            optpnls_pnl.add(dset_opts_pnl);

            // the advanced options are by default hidden
            geneIdTypesToLoadForSingleArrayTypePanel.setVisible(false);
            dset_opts_pnl.setVisible(false);

            // After showing or hiding the two panels, it walks up the containers to the JRootPane
            // and packs the JDialog that holds it, so the window resizes to fit. This depends on
            // the panel being shown in a JDialog; otherwise the cast fails.
            btn_advanced.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    if(geneIdTypesToLoadForSingleArrayTypePanel.isVisible()){
                        geneIdTypesToLoadForSingleArrayTypePanel.setVisible(false);
                        dset_opts_pnl.setVisible(false);
                    }else{
                        geneIdTypesToLoadForSingleArrayTypePanel.setVisible(true);
                        dset_opts_pnl.setVisible(true);
                    }
                    Container parent;
                    for(parent = optpnls_pnl.getParent();!parent.getClass().isInstance(new JRootPane());parent = parent.getParent());
                    ((JDialog)parent.getParent()).pack();
                }
            });


            // Shows the options for cmd. A false result ends the command with nothing written.
            if (!AppFrame.setParameters(optpnls_pnl,cmd)) {
                return;
             }



            // Read after the options dialog is done, so the user's final choice is used.
            final Double log_base = (applyLogCheck.isSelected()) ? new Double(2.0) : null;

             final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Export data to do "+cmd, false);
            new Thread() {
                public void run() {
                    try {
                        List<String> sel_geneid_types = null;
                        // With mixed array types, only the chosen match field is written as a
                        // gene-id column.
                        if (arraytypes.size() > 1) {
                            // using user-selected spot gene id matching field to select spots
                            sel_geneid_types = Collections.singletonList(crossArrayTypeMatchFieldCombo.getSelectedItem().toString());
                        } else {
                            // retainAll keeps GENEID_NAMES order but only the checked types, and
                            // SPOTID is added last whatever its checkbox shows.
                            sel_geneid_types = new ArrayList<String>(Arrays.asList(SpotGeneIds.GENEID_NAMES));
                            // keep only the gene id types the user selected
                            sel_geneid_types.retainAll(geneIdTypesToLoadForSingleArrayType);
                            sel_geneid_types.add("SPOTID");
                        }
                        // store the chosen gene list filter
                        selectedGList.set(0,gl_filter_pnl.getSelectedGeneList());
                        // The gene list and its match field are read from the panel only now,
                        // after the options dialog has closed.
                        selectedGListMatchField.set(0,gl_filter_pnl.getSelectedMatchField());
                        ExpressionDataWriter expr_data_writer = new ExpressionDataWriter(dataset_descrs, selectedGList.get(0), selectedGListMatchField.get(0), sel_geneid_types,
                                                             log_base, null, subtractBackgroundsCheck.isSelected(), excludeNegativelyFlaggedSpotsCheck.isSelected(), includeLabelNamesCheck.isSelected(), includeSampleNamesCheck.isSelected());

                        // cmd is the temporary file's suffix. Example: "Build KNN" gives a name
                        // starting "Do_" and ending "Build KNN".
                        File data_file = File.createTempFile("Do_",cmd);
                        OutputStream os = new FileOutputStream(data_file);
                        prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance());
                        prog_dlg.setVisible(true);
                        // Returns a descriptor for each written column, in file order. The column
                        // positions below are taken from it.
                        List<? extends ExprDataColDescr> output_col_specs = expr_data_writer.writeExpressionData(os, prog_dlg);
                        os.close();
                        prog_dlg.setTitle("Performing "+cmd+"...");
                        // A cancelled progress dialog stops the command before doCmd. The finally
                        // block still disposes the dialog.
                        if (prog_dlg != null && prog_dlg.isCanceled()) {
                            return;
                        }

                        // Column numbers are 1-based. GENEBANKACC is the row-label column, and
                        // each expression column adds its number and its source dataset in the
                        // same order, so dset and data_cnums line up. Example: SPOTID, GENEBANKACC
                        // and two expression columns give a row label of 2 and data columns {3,
                        // 4}. Without GENEBANKACC the row label stays -1.
                        List<DbDataSetDescr> dset = new ArrayList<DbDataSetDescr>();
                        int row_label_col_num = -1;
                        List<Integer> data_col_nums = new ArrayList();
                        for(int i=0;i<output_col_specs.size();i++){
                            if(output_col_specs.get(i).getColumnName().equals("GENEBANKACC")){
                                row_label_col_num = i+1;
                            }else if(output_col_specs.get(i).getColumnCategory() == ExprDataColDescr.ColumnCategory.EXPR_DATA){
                                data_col_nums.add(new Integer(i+1));
                                dset.add(output_col_specs.get(i).getSourceDataSetDescr());
                            }
                        }
                        int[] data_cnums = new int[data_col_nums.size()];
                        for(int i=0;i<data_col_nums.size();i++){
                            data_cnums[i] = data_col_nums.get(i);
                        }

                        // The progress dialog is disposed before doCmd so it doesn't stay open
                        // during the analysis, and the finally block disposes it again.
                        prog_dlg.dispose();
                        ArrayTrackDesk.getSharedInstance().doCmd(data_file,row_label_col_num,data_cnums,getDataForBarchart(dataset_descrs),dset,cmd);
                        

                    } catch (Exception ex) {
                        // Any failure while writing or starting the command is only printed. No
                        // dialog tells the user.
                        ex.printStackTrace();
                    } finally {
                        prog_dlg.dispose();
                    }
                }
            }.start();




        } catch (java.lang.NumberFormatException nfe) {
            // Only NumberFormatException from building the panel or reading its parameters is
            // reported here. Errors in the worker thread are not.
            JOptionPane.showMessageDialog(parentFrame, "One or more of the numeric parameters entered were not valid numbers,\n" +
                    "or were of the improper type (integer vs. decimal).\n" +
                    "Please try again.",
                    "Invalid Number", JOptionPane.ERROR_MESSAGE);

        }
    }
    /**
     * Exports the wide data for the chosen datasets to a file the user picks, adding ".txt" when
     * the name has none. It works on a copy of the desk's viewer options, with "include log
     * ratios" forced on for the prompt.
     */
    public void userExportWideData(List<DbDataSetDescr> dset_descrs) {
        try {
            Map<String, Object> curr_opts = new HashMap<String, Object>(ArrayTrackDesk.getSharedInstance().getWideDataViewerOpts());
            Boolean incl_log_ratios = (Boolean) curr_opts.get("include log ratios");
            curr_opts.put("include log ratios", true);
            Pair<List<DbDataSetDescr>, Map<String, Object>> dsets_and_opts = WideDataSQLFactory.promptGetDataSetsAndOptions(curr_opts, dset_descrs, true);
            if (dsets_and_opts != null) {
                // save wide data params
                ArrayTrackDesk.getSharedInstance().setWideDataViewerOpts(dsets_and_opts.snd());
                // The earlier "include log ratios" value is put back into the local copy only
                // after the user's options have been saved to the desk.
                curr_opts.put("include log ratios", incl_log_ratios);
                WideDataSQLFactory qry_factory = new WideDataSQLFactory(dsets_and_opts.snd());
                qry_factory.setCalculationMode(1);
                PostProcessedSQL pp_sql = qry_factory.sqlQueryForDataSetDescrs(dsets_and_opts.fst());
                Integer digits_after_decimal = (Integer) curr_opts.get("digits after decimals");
                SQLUtils.ValueProcessor post_processor = getNumericsPostProcessor(pp_sql, digits_after_decimal != null ? digits_after_decimal : 4);
                userExportSQLResultsAsync(pp_sql.getQuery(), pp_sql.getColumnNames(), post_processor, ".txt", true);
            }
        } catch (MixedArrayTypesException mate) {
            JOptionPane.showMessageDialog(parentFrame, "The datasets must have the same array type for this function.", "Mixed Array Types", JOptionPane.INFORMATION_MESSAGE);
        } catch (java.lang.NumberFormatException nfe) {
            JOptionPane.showMessageDialog(parentFrame, "One or more of the numeric parameters entered were not valid numbers,\n" +
                    "or were of the improper type (integer vs. decimal).\n" +
                    "Please try again.",
                    "Invalid Number", JOptionPane.ERROR_MESSAGE);

        } catch (SQLException se) {
            JOptionPane.showMessageDialog(parentFrame, "There was an error when querying the database for tox data:\n" + se.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds a value processor from per-column post-processing codes. A column can have its "a/b"
     * text turned into a ratio, a log applied, or both, and each result is formatted to
     * digits_after_decimals places, or 4 when -1 is given. A query without codes gives null, so
     * values are exported unchanged.
     */
    public SQLUtils.ValueProcessor getNumericsPostProcessor(PostProcessedSQL sql_qry, final int digits_after_decimals) {
        List<List<PostProcessedSQL.PostProcessingCode>> pp_codes_list = sql_qry.getPostProcessingCodes();
        if (pp_codes_list == null) {
            return (null);
        }
        // One flag per column. The cix passed to processValue indexes these arrays, so the
        // exported columns must line up with the code lists. A null code list leaves both flags
        // false for that column.
        final boolean[] parse_ratio = new boolean[pp_codes_list.size()];
        final boolean[] apply_log = new boolean[pp_codes_list.size()];
        int cix = 0;

        for (List<PostProcessedSQL.PostProcessingCode> pp_codes : pp_codes_list) {
            if (pp_codes != null) {
                if (pp_codes.contains(PostProcessedSQL.PostProcessingCode.POSTPROCESS_PARSE_PERFORM_RATIO)) {
                    parse_ratio[cix] = true;
                }
                if (pp_codes.contains(PostProcessedSQL.PostProcessingCode.POSTPROCESS_APPLY_LOG)) {
                    apply_log[cix] = true;
                }
            }
            ++cix;
        }

        // Taken from the desk's saved viewer options, not from the query. "e" means natural log;
        // any other value must parse as an integer base.
        final String log_base_str = (String) ArrayTrackDesk.getSharedInstance().getWideDataViewerOpts().get("log base");
        final double log_divisor;
        // Example: base "2" gives a divisor of ln 2, so a value of 8 becomes ln 8 / ln 2 = 3,
        // written as "3.0000" with 4 digits.
        if (log_base_str.equals("e")) {
            log_divisor = 1.0; // ln natural log
        } else {
            log_divisor = Math.log(Integer.parseInt(log_base_str)); // non-natural bases
        }
        // US locale gives a "." decimal point and "," grouping. Example: 1234.5 with 4 digits
        // becomes "1,234.5000".
        final NumberFormat nfmt = NumberFormat.getNumberInstance(Locale.US);
        nfmt.setMaximumFractionDigits((digits_after_decimals != -1) ? digits_after_decimals : 4);
        nfmt.setMinimumFractionDigits((digits_after_decimals != -1) ? digits_after_decimals : 4);
        return (new SQLUtils.ValueProcessor() {
            public Object processValue(Object val, int rnum, int cix) {
                // Null values and columns with no codes pass through unchanged.
                if (val != null && (parse_ratio[cix] || apply_log[cix])) {
                    double dval;
                    if (parse_ratio[cix]) {
                        String val_str = (String) val;
                        int slash_ix = val_str.indexOf('/');
                        // A slash at the very start or end leaves an empty side, so the value
                        // becomes null.
                        if (slash_ix == 0 || slash_ix == (val_str.length() - 1)) { // really shouldn't happen
                            return (null);
                        }
                        // Example: "6/3" gives 2.0, and with the log flag and base 2 that is
                        // written as "1.0000". A zero denominator gives NaN, which is returned as
                        // null.
                        double num = Double.parseDouble(val_str.substring(0, slash_ix));
                        double denom = Double.parseDouble(val_str.substring(slash_ix + 1));
                        dval = (denom == 0) ? Double.NaN : num / denom;
                    } else {
                        // Columns that are only logged must hold BigDecimal values.
                        dval = ((BigDecimal) val).doubleValue();
                    }
                    if (Double.isNaN(dval)) {
                        return (null);
                    } else if (apply_log[cix]) {
                        // A log of zero or a negative value returns null instead of a number.
                        return (dval > 0) ? nfmt.format(Math.log(dval) / log_divisor) : null;
                    } else {
                        return (nfmt.format(dval));
                    }

                } else {
                    return (val);
                }
            }
        });
    }

    /**
     * Returns a processor that passes each value through unchanged and records, in noneEmpColList,
     * each column index that has a non-null value. The contains check keeps every index once. The
     * list is shared with the caller and is complete only after the export ends.
     */
    private SQLUtils.ValueProcessor getNoneEmptyColPostProcessor(final ArrayList noneEmpColList) {
        return (new SQLUtils.ValueProcessor() {
            public Object processValue(Object val, int rnum, int cix) {
                if (val != null && !noneEmpColList.contains(cix)) {
                    noneEmpColList.add(cix);
                }
                return (val);
            }
        });
    }

}
