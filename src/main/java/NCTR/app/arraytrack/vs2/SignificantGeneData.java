/*
 * Imports, copies, renames, moves, deletes, exports and displays significant gene lists. Each list
 * is stored as one header row in SIGNIFICANT_GENELIST_FILE (name, experiment id, notes, folder,
 * optional stored source file) plus gene rows in SIGNIFICANT_GENELIST that carry the same
 * experiment id and list name. Editing entry points check the experiment permission, open their
 * own connection with auto-commit off, and commit header and gene-row changes together at the end.
 * File import maps columns on the calling thread, starts one worker thread per file, and uses a
 * final thread that joins the workers and refreshes the database contents tree. The display
 * methods wrap gene rows in a TableEdit with library, pathway, bar chart and annotation actions,
 * and the Venn methods compare lists by a chosen id column, optionally signed by fold direction.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.analysis.SignificanceTestResults;
import NCTR.app.arraytrack.vs2.log.LogExport;
import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.app.arraytrack.vs2.viewers.IArrayDataView;
import NCTR.app.arraytrack.vs2.viewers.venn.SysToxVennDiagram;
import NCTR.app.arraytrack.vs2.viewers.venn.VennDiagram;
import NCTR.app.arraytrack.vs2.viewers.venn.VennDiagramPanel;
import NCTR.compchem.LibraryHelper;
import NCTR.compchem.genego.genegoConnection;
import NCTR.compchem.geneontology.createGeneOntologyInterface;
import NCTR.compchem.ingenuity.ingenuityConnection;
import NCTR.compchem.kegg.PathwayMap;
import NCTR.compchem.keymolnet.KeyMolNetAdaptor;
import NCTR.compchem.pathart.pathway.PathArtMap;
import NCTR.database.Field;
import NCTR.database.TableEdit;
import NCTR.database.schema.Schema;
import NCTR.util.FileColumnsChooserDialog;
import NCTR.util.FileUtilities;
import NCTR.util.IntVector;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
* Contains methods for entering and querying the significant gene list file and significant gene list tables in the database.
*/
public class SignificantGeneData {

	/**
	 * Preference key under which the import chooser in importFromUser stores its last path in a
	 * local user file; separate from the static fileBrowsingDir below.
	 */
	private static final String PREFKEY_IMPORT_GENE_LIST_PATH = "ImportGeneListPath";
	/**
	 * Preference key for the export chooser, which userExport creates with in-memory path storage
	 * rather than a user file.
	 */
	public static final String PREFKEY_EXPORT_GENE_LIST_PATH = "ExportGeneListPath";
	/**
	 * Array type name cached per instance by the Chip_Library action when the list has no spot
	 * ids; it is looked up once from the experiment's first hybridization and reused for later
	 * searches on the same display.
	 */
	String arrayName = null;
	static final String GENE_LIST_STR = "gene list";
	static final String GENE_LIST_STR_FC = "Gene List";
	static final String SIG_GENE_LIST_STR = "sig. gene list";
	static final String SIG_GENE_LIST_STR_FC = "Sig. Gene List";
	/**
	 * Operation codes compared with equals() in userSaveAsNewSig: RENAME_GENELIST relabels the
	 * existing gene rows and deletes the old header row, NEW_GENELIST copies the gene rows and
	 * leaves the original list in place.
	 */
	static final String RENAME_GENELIST = "rename genelist";
	static final String NEW_GENELIST = "new genelist";
	
	static final int pstmt_per_batch = 500;
	/**
	 * Parameter 1 is the list name, 2 the experiment id, and 3 to 24 follow the column order
	 * listed here; insertData binds them by these positions, so adding or moving a column means
	 * changing this SQL and the setString indexes together.
	 */
	static final String PREPARED_INSERT_SQL_SIGNIFICANT_GENELIST =
		"INSERT INTO Significant_Genelist (GENELIST_NAME, EXPID,GENEBANKACC,GENENAME,LOCUSID,UNIGENEID,SWISSPROT_ACC_NUMBER,DESCRIPTION, "+
		"EXPRESSION_LEVEL1, EXPRESSION_LEVEL2, EXPRESSION_LEVEL3, EXPRESSION_LEVEL4, FOLD, PVALUE, RANKING_ORDER, NOTES, GEN_ID_MFR, CLONEID, SPOTID, REFSEQ, COMPOUND_CAS, COMPOUND_NAME, IPI, SNP_ID) "+
		"VALUES(?, ?, ?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Bar chart frames opened from the table's context menu, keyed by spot id; created lazily by
	 * the bar chart action and read by a left click so that clicking a row brings that spot's
	 * chart to the front.
	 */
	protected Map<Long,GeneBarChartInternalFrame> barchartMap = null;
	/** The last directory that the file chooser was used upon */
	protected static String fileBrowsingDir;
	/** Maximum string length of a line we'll accept (randomly chosen as "sufficient") */
	protected static final int MAX_LINE_LEN = 4096;
	/** Minimum delimiters expected in each data line (0 means none reqd) */
	protected static final int MIN_DELIMS_IN_DATA_ROW = 0;

	/**
	* Copies each of the given gene lists into the target experiment in a background thread.
	*
	* @param glist_to_copy gene lists to copy
	* @param exp_id target experiment id
	* @param folder_name folder for the new gene lists, can be null
	* @param operation either RENAME_GENELIST or NEW_GENELIST
	*/
	public static void userSaveBatchAsNewSigAsync(final List<SigGeneList> glist_to_copy, final long exp_id, final String folder_name,
					final String operation) {
		// A null or empty list returns before any permission check, dialog or thread is created.
		if (glist_to_copy == null || glist_to_copy.size() < 1) return;

		// Check for permissions to create gene lists in the target experiment
		if (!ArrayTrackDesk.getSharedInstance().canUserCreateGenelists(exp_id)) {
			Utils.postDialog("You do not currently have permission to create gene lists in this experiment.\n"+
				"Please contact the experiment owner to obtain the necessary permission.",
				"Insufficient Privileges", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// One non-modal progress dialog is shared by all copies in the batch; userSaveAsNewSig
		// makes it visible and it is closed only after the last list has been processed.
		final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Create new genelist data", false);
		prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());

		// A single background thread copies the lists one after another, so copies never overlap
		// and each commits in its own transaction; an SQL error in one copy is shown as a dialog
		// inside userSaveAsNewSig and the loop goes on with the next list.
		new Thread() {
			public void run() {
				for (int i = 0; i < glist_to_copy.size(); i++) {
					SigGeneList sgl = glist_to_copy.get(i);
					// Each copy keeps its source name; if that name already exists in the target
					// experiment, userSaveAsNewSig appends "_copy" once.
					userSaveAsNewSig(sgl.expId(), sgl.name(), exp_id, sgl.name(), folder_name, operation, prog_dlg);
				}
				if (prog_dlg != null) prog_dlg.postClose();
			}
		}.start();
	}

	/**
	* Let user pick several files for a group import of data from each
	* @param exp_id <code>long</code>
	*/
	public static void importFromUser( long exp_id) {
		// Check for permissions to create gene lists in this experiment
		if (!ArrayTrackDesk.getSharedInstance().canUserCreateGenelists(exp_id)) {
			Utils.postDialog("You do not currently have permission to create gene lists in this experiment.\n"+
				"Please contact the experiment owner to obtain the necessary permission.",
				"Insufficient Privileges", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// fileBrowsingDir is static and also written by userExport, so it holds whichever
		// directory the last import or export used, starting from the user's home directory the
		// first time.
		if (fileBrowsingDir == null)	fileBrowsingDir = System.getProperty("user.home");

		// display file dlg and options to user, choose file(s)
		StatefulFileChooser file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.LocalUserFile,
				PREFKEY_IMPORT_GENE_LIST_PATH);
		// Multi-selection lets several files be imported in one pass; the name field then acts as
		// a prefix for each file's list name.
		file_dlg.setDialogTitle("Choose GeneList File(s) for Importing");
		file_dlg.setMultiSelectionEnabled(true);
		// create widgets for the user to choose gene list name and notes
		JPanel options_panel = new JPanel();
		JTextField name_field = new JTextField(10);
		JTextArea descr_text = new JTextArea();
		descr_text.setLineWrap(true);
		descr_text.setWrapStyleWord(true);
		JScrollPane descr_sp = new JScrollPane(descr_text);
		descr_sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		descr_sp.setPreferredSize(new Dimension(120,150));
		descr_sp.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Gene List Note:"));
		JLabel name_lbl = new JLabel("<html><font color=red><strong>Gene List Name, or Name Prefix (if multiple files):</strong></font></html>");
		JPanel glp = new JPanel(new FlowLayout(FlowLayout.LEFT));
		glp.add(name_lbl);
		options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
		options_panel.add(glp);
		options_panel.add(name_field);
		options_panel.add(descr_sp);
		file_dlg.setAccessory(options_panel);

		if (file_dlg.showOpenDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {

			// Worker threads are collected so the final thread can join them all; failures_buf
			// gathers their error messages for the closing report.
			File[] sel_files = file_dlg.getSelectedFiles();
			List<Thread> threads = new ArrayList<Thread>();
			final StringBuilder failures_buf = new StringBuilder();

			// Column mappings chosen for one file are merged into this map and offered as
			// candidates for the next file of the same selection, so similarly laid-out files need
			// their columns picked only once.
			Map<String, String> col_id_to_filecolname = new HashMap<String, String>();
			
			for (File data_file : sel_files) {
				String user_entered_name = name_field.getText().trim();
				// With several files, or an empty name field, the list name is the entered text
				// plus the file name; e.g. prefix "run1_" with a.txt and b.txt gives "run1_a.txt"
				// and "run1_b.txt", while one file with name "X" gives just "X".
				final String gl_name = sel_files.length > 1 || user_entered_name.length() == 0 ? user_entered_name + data_file.getName() : user_entered_name;
				// check if exists this gene list
				ArrayList genelist_expid = Utils.getArrayListFromSql(
						"select genelist_name from significant_genelist_file where expid =" + exp_id, 50);
				// Existing names of the target experiment are re-read for every file; a clash
				// returns from the whole method, skipping later files, while workers already
				// started for earlier files keep running.
				if (genelist_expid != null && genelist_expid.contains(gl_name)) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"A gene list named \""+gl_name+"\" already exists, please reimport this one using another name.");
					return;
				}
				// The note gets the upper-case user name and the current date-time appended in
				// square brackets, separated by " - ".
				final String gl_notes = descr_text.getText().trim()+" [" + ArrayTrackDesk.getSharedInstance().getUserNameUpper()
						+ " - " + new Date() + "]";
				// Remembers the selected file's folder as the starting directory for the next
				// import or export.
				fileBrowsingDir = data_file.getParent();
		
				// A selection that is not a regular file is reported and the loop continues with
				// the next file.
				if (data_file != null && data_file.isFile()) {
					// convert Excel, CSV to tab text if need be
					final File text_data_file;
					final File data_file_ = data_file;

					final String data_file_name = data_file.getName().toLowerCase();
					// Spreadsheet and CSV files are converted to a temporary tab-delimited text
					// file for parsing, while data_file_ keeps the user's original file so
					// insertData stores that file in the header row's blob; a failed conversion
					// ends the import of this and any later files.
					if (data_file_name.endsWith(".xls") || data_file_name.endsWith(".xlsx")) {
						try {
							text_data_file = FileUtilities.tempTextFileFromExcelFile(data_file, '\t');
						} catch (Exception e) {
							System.err.println("Trying to convert Excel file to tmp text file: " + e);
							JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
										"Couldn't convert Excel file to text: " + e.getMessage() + "\nThe import cannot continue.", "Couldn't Convert From Excel",
										JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
					else if (data_file_name.endsWith(".csv")) {
						// Same conversion route as the spreadsheet case, with the same consequence
						// on failure: this file and the remaining selection are abandoned.
						try {
							text_data_file = Utils.tempTextFileFromCSVFile(data_file, '\t');
						} catch (Exception e) {
							System.err.println("Trying to convert CSV file to tmp txt file: " + e);
							JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
										"Couldn't convert CSV file to txt: " + e.getMessage() + "\nThe import cannot continue.", "Couldn't Convert From CSV",
										JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
					else
						text_data_file = data_file;
					// Final copies are needed because the anonymous worker thread below captures
					// these locals.
					final File text_data_file_ = text_data_file;
		
					try {
						// The column dialog runs here on the calling thread, one file at a time,
						// before that file's worker starts; a null result means the user
						// cancelled, which ends the whole loop.
						final ColChoices col_choices = getColumnChoicesFromUser(text_data_file, col_id_to_filecolname);
						if (col_choices != null) {
								// Remember the user choices for next time
								if (col_choices.colIdToFileColName != null)			col_id_to_filecolname.putAll(col_choices.colIdToFileColName);
							// The worker does the database work off the calling thread; a user
							// cancel and any other exception become a line in failures_buf rather
							// than a dialog, so all failures appear together in the final report.
							Thread thread = new Thread() {
								public void run() {
									try {
										insertData(exp_id, gl_name, gl_notes, data_file_, text_data_file_, col_choices);
									}
									catch (UserCanceledException uce) {
										failures_buf.append("Creation of gene list \"" + gl_name + "\" was aborted");
									}
									catch (Exception e) {
										failures_buf.append("Could not create gene list \"" + gl_name + "\": " + e.getMessage() + "\n");
									}
								}
							};
							// Started immediately, so several files can be inserting at the same
							// time on separate connections.
							threads.add(thread); // add to list of threads to join() when done
							thread.start();
						} else return; // user canceled the column choice
					} catch (FileNotFoundException fnfe) {
						// A missing or unreadable file is reported on its own and the loop moves
						// to the next file.
						System.err.println(fnfe);
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
									"The data file could not be found.", "Bad Data File Selection",
									JOptionPane.ERROR_MESSAGE);
					} catch (IOException ioe) {
						System.err.println(ioe);
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
									"The data file could not be read: " + ioe.getMessage(), "Input Output Error on Data File",
									JOptionPane.ERROR_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
									"Gene List file does not exist", "Bad File Selection",
									JOptionPane.ERROR_MESSAGE);
				}
		}
		
		// join with the threads
		new Thread() {
			// This joining thread lets importFromUser return at once; the report is posted only
			// after every worker has finished, so failures_buf is read after all appends are done.
			public void run() {
				for (Thread t : threads) {
					try {
						t.join();
					} catch (InterruptedException ie) {
						System.err.println("Huh? Gene list importing thread was interrupted during join().");
					}
				}
				// show general report and update dbcontents tree
				Utils.postDialog("Gene list imports finished" + (failures_buf.length() > 0 ? " with failures:\n" + failures_buf.toString() : " successfully."),
						"Finished", JOptionPane.INFORMATION_MESSAGE);
				// Refreshes the database contents tree once for the whole batch, showing all lists
				// that were committed.
				ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
			}
		}.start();
		} //end of files selection
	}
		
	/**
	 * Builds one UPDATE that fills the annotation columns the user did not map from the spot
	 * table, matched on SPOTID; returns null when no spot column was mapped or every fillable
	 * column was mapped. For example, with only SPOTID and GENENAME mapped, the set list is
	 * SWISSPROT_ACC_NUMBER, UNIGENEID, DESCRIPTION, LOCUSID. The expid argument is not used in the
	 * SQL.
	 */
	protected static String updateListBySpotId(ColChoices col_choices, String gl_name, int expid){
		String update_col = "";
		String ref_col = null;
		if (col_choices.spotidCix != -1){
			ref_col = "SPOTID";
			if (col_choices.swissCix == -1)
				update_col = update_col + ", SWISSPROT_ACC_NUMBER";
			if (col_choices.genenameCix == -1)
				update_col = update_col + ", GENENAME";
			if (col_choices.unigeneCix == -1)
				update_col = update_col + ", UNIGENEID";
			if (col_choices.descrCix == -1)
				update_col = update_col + ", DESCRIPTION";
			if (col_choices.locusCix == -1)
				update_col = update_col + ", LOCUSID";
			
			// substring(1) drops only the leading comma, leaving a leading space that SQL ignores;
			// e.g. ", GENENAME, LOCUSID" becomes " GENENAME, LOCUSID".
			if (update_col.length()> 0){
				update_col = update_col.substring(1);
				// The subquery takes the first spot row (rownum = 1) with the same SPOTID, so one
				// gene row never receives values from more than one spot row.
				String complete_sql = "update SIGNIFICANT_GENELIST s set ("+
						update_col + ") = (select " + update_col +" from spot "+
						" where s."+ref_col +"="+ref_col +" and rownum = 1) "+
						"where s.genelist_name='"+Utils.escapeQuotes(gl_name)+"'";
				return complete_sql;
			}
		}
		return null;
	}
	
	/**
	 * generate query sql for completing the gene annotation
	 * @param col_choices
	 * @param gl_name
	 * @return the update sql, or null if nothing to complete
	 */
	protected static String buildCompletionSQL(ColChoices col_choices, String gl_name){
		String update_col = "";
		String ref_col = null;
		// The reference column is the last mapped one in this order: GENEBANKACC,
		// SWISSPROT_ACC_NUMBER, GENENAME, UNIGENEID, LOCUSID, then SPOTID overriding all. E.g.
		// with GENEBANKACC and LOCUSID mapped, LOCUSID is the key and SWISSPROT_ACC_NUMBER,
		// GENENAME, UNIGENEID and DESCRIPTION are filled.
		if (col_choices.genebankCix != -1){
			ref_col = "GENEBANKACC";
		}
			
		// Each unmapped column is added to the fill list; DESCRIPTION can only be filled, never
		// used as the key, and GENEBANKACC is never filled because it only serves as a key.
		if (col_choices.swissCix == -1)
			update_col = update_col + ", SWISSPROT_ACC_NUMBER";
		else
			ref_col = "SWISSPROT_ACC_NUMBER";
		
		if (col_choices.genenameCix == -1)
			update_col = update_col + ", GENENAME";
		else
			ref_col = "GENENAME";
		
		if (col_choices.unigeneCix == -1)
			update_col = update_col + ", UNIGENEID";
		else
			ref_col = "UNIGENEID";
		
		if (col_choices.descrCix == -1)
			update_col = update_col + ", DESCRIPTION";
		
		if (col_choices.locusCix == -1)
			update_col = update_col + ", LOCUSID";
		else
			ref_col = "LOCUSID";
		
		if (col_choices.spotidCix != -1)
			ref_col = "SPOTID";
		
		// Returns null when nothing was mapped to key on, or when every fillable column was
		// already mapped, so the caller has no statement to run.
		if (ref_col != null && update_col.length()> 0){
			update_col = update_col.substring(1);
			String complete_sql = "";
			// Without a spot id the values come from locusallacc; with one they come from spot,
			// matched on SPOTID, as in updateListBySpotId.
			if (col_choices.spotidCix == -1)
				complete_sql = "update SIGNIFICANT_GENELIST s set ("+
						update_col + ") = (select " + update_col +" from locusallacc "+
						" where s."+ref_col +"="+ref_col +" and rownum = 1) "+
						"where s.genelist_name='"+Utils.escapeQuotes(gl_name)+"'";
			else
				complete_sql = "update SIGNIFICANT_GENELIST s set ("+
					update_col + ") = (select " + update_col +" from spot "+
					" where s."+ref_col +"="+ref_col +" and rownum = 1) "+
					"where s.genelist_name='"+Utils.escapeQuotes(gl_name)+"'";
			return complete_sql;
		}
		return null;
	}

	/**
	* Gets the column choices from user. In addition to creation of choices for the import, will search for imported column names and fill
	* in appropriate matches in the choices.
	*
	* @param text_data_file file to import from
	* @param col_id_to_filecolname a map where we'll try and match up column names with internal ids like GENEBANKACC, LOCUSID etc.
	* @return a ColChoices object filled with the user's choice data
	* @throws FileNotFoundException if data file missing
	* @throws IOException if i/o problem with the data file
	*/
	protected static ColChoices getColumnChoicesFromUser(File text_data_file, Map<String, String> col_id_to_filecolname) throws FileNotFoundException, IOException {
		// The dialog previews the text file; a minimum of zero delimiters per row accepts
		// single-column files.
		FileColumnsChooserDialog cols_chooser_dlg  = new FileColumnsChooserDialog(ArrayTrackDesk.getSharedInstance(), "Choose Columns", text_data_file, false);
		cols_chooser_dlg.getColumnsChooserPanel().getColumnChoicesScroller().setPreferredSize(new Dimension(400, 200));
		cols_chooser_dlg.getColumnsChooserPanel().setMinDelimsExpectedInDataRow(MIN_DELIMS_IN_DATA_ROW);

		// Set up constants for names of the columns
		String SPOTID_COL_DESCR = "ArrayTrack SPOT ID";
		String MANUFACTUREID_COL_DESCR = "Manufacture ID";
		String CLONEID_COL_DESCR = "Clone ID (image id)";
		String COMPOUNDCAS_COL_DESCR = "Compound Cas";
		String COMPOUNDNAME_COL_DESCR = "Compound Name";
		String GENEBANK_COL_DESCR = "GeneBankAcc";
		String REFSEQ_COL_DESCR = "Ref Seq";
		String GENENAME_COL_DESCR = "GeneName";
		String LOCUS_COL_DESCR = "LocusID";
		String UNIGENE_COL_DESCR = "UnigeneID";
		String SWISS_COL_DESCR = "SwissProtAcc";
		String DESCRIPTION_COL_DESCR = "Description";
		String NOTES_COL_DESCR = "Notes";
		String EXPRESS_COL_DESCR1 = "ExpressionLevel1";
		String EXPRESS_COL_DESCR2 = "ExpressionLevel2";
		String EXPRESS_COL_DESCR3 = "ExpressionLevel3";
		String EXPRESS_COL_DESCR4 = "ExpressionLevel4";
		String RANKING_ORDER = "Ranking Order";
		String PVALUE = "P Value";
		String FOLD = "fold";
		String IPI_COL_DESCR = "IPI";
		String SNP_ID_COL_DESCR = "SNP_ID";

		// Get the column choices out of the dialog based on candidate matching names from previous loads and from the gene list table
		cols_chooser_dlg
				.addColumnForUserToIdentify(SPOTID_COL_DESCR, false, false, patternsFor(col_id_to_filecolname, SPOTID_COL_DESCR, "spotid"), null, null);
		// As for the spot id column above, each entry gets as candidates the matching
		// SIGNIFICANT_GENELIST column name first and then the header name the user chose for it in
		// the previous file.
		cols_chooser_dlg
			.addColumnForUserToIdentify(MANUFACTUREID_COL_DESCR, false, false, patternsFor(col_id_to_filecolname, MANUFACTUREID_COL_DESCR, "gen_id_mfr"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(GENEBANK_COL_DESCR, false, false, 
						patternsFor(col_id_to_filecolname, GENEBANK_COL_DESCR, "genebankacc"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(REFSEQ_COL_DESCR, false, false, 
							patternsFor(col_id_to_filecolname, REFSEQ_COL_DESCR, "refseq"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(GENENAME_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, GENENAME_COL_DESCR, "genename"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(LOCUS_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, LOCUS_COL_DESCR, "locusid"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(UNIGENE_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, UNIGENE_COL_DESCR, "unigeneid"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(SWISS_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, SWISS_COL_DESCR, "swissprot_acc_number"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(CLONEID_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, CLONEID_COL_DESCR, "cloneid"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(COMPOUNDCAS_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, COMPOUNDCAS_COL_DESCR, "compound_cas"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(COMPOUNDNAME_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, COMPOUNDNAME_COL_DESCR, "compound_name"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(DESCRIPTION_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, DESCRIPTION_COL_DESCR, "description"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(EXPRESS_COL_DESCR1, false, false, 
				patternsFor(col_id_to_filecolname, EXPRESS_COL_DESCR1, "expression_level1"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(EXPRESS_COL_DESCR2, false, false, 
				patternsFor(col_id_to_filecolname, EXPRESS_COL_DESCR2, "expression_level2"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(EXPRESS_COL_DESCR3, false, false, 
				patternsFor(col_id_to_filecolname, EXPRESS_COL_DESCR3, "expression_level3"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(EXPRESS_COL_DESCR4, false, false, 
				patternsFor(col_id_to_filecolname, EXPRESS_COL_DESCR4, "expression_level4"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(PVALUE, false, false, 
				patternsFor(col_id_to_filecolname, PVALUE, "pvalue"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(FOLD, false, false, 
				patternsFor(col_id_to_filecolname, FOLD, "fold"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(RANKING_ORDER, false, false, 
				patternsFor(col_id_to_filecolname, RANKING_ORDER, "ranking_order"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(NOTES_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, NOTES_COL_DESCR, "notes"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(IPI_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, IPI_COL_DESCR, "IPI"), null, null);
		cols_chooser_dlg
			.addColumnForUserToIdentify(SNP_ID_COL_DESCR, false, false, 
				patternsFor(col_id_to_filecolname, SNP_ID_COL_DESCR, "SNP_ID"), null, null);

		// Results are read right after setVisible returns; a rejected dialog yields null, which
		// importFromUser treats as a cancel.
		cols_chooser_dlg.setVisible(true);

		if (cols_chooser_dlg.wasAccepted()) {

			// retrieve user column choices and field delimiters
			String[] col_names = cols_chooser_dlg.getFileColumnNames();
			ColChoices col_choices = new ColChoices();
			col_choices.colIdToFileColName = new HashMap<String, String>();
			

			// -1 marks an unassigned column, and insertData compares every token index against
			// these values; the header name is remembered only when the index falls inside the
			// header, so an index beyond it is kept for parsing but not carried to the next file.
			col_choices.spotidCix = cols_chooser_dlg.getAssignedIndexForColumn(SPOTID_COL_DESCR);
			if ((col_choices.spotidCix != -1) && (col_choices.spotidCix < col_names.length))
				col_choices.colIdToFileColName.put(SPOTID_COL_DESCR, col_names[col_choices.spotidCix]);
			col_choices.mfridCix = cols_chooser_dlg.getAssignedIndexForColumn(MANUFACTUREID_COL_DESCR);
			if ((col_choices.mfridCix != -1) && (col_choices.mfridCix < col_names.length))
				col_choices.colIdToFileColName.put(MANUFACTUREID_COL_DESCR, col_names[col_choices.mfridCix]);
			col_choices.cloneidCix = cols_chooser_dlg.getAssignedIndexForColumn(CLONEID_COL_DESCR);
			if ((col_choices.cloneidCix != -1) && (col_choices.cloneidCix < col_names.length))
				col_choices.colIdToFileColName.put(CLONEID_COL_DESCR, col_names[col_choices.cloneidCix]);
			col_choices.casCix = cols_chooser_dlg.getAssignedIndexForColumn(COMPOUNDCAS_COL_DESCR);
			if ((col_choices.casCix != -1) && (col_choices.casCix < col_names.length))
				col_choices.colIdToFileColName.put(COMPOUNDCAS_COL_DESCR, col_names[col_choices.casCix]);
			col_choices.cmpNameCix = cols_chooser_dlg.getAssignedIndexForColumn(COMPOUNDNAME_COL_DESCR);
			if ((col_choices.cmpNameCix != -1) && (col_choices.cmpNameCix < col_names.length))
				col_choices.colIdToFileColName.put(COMPOUNDNAME_COL_DESCR, col_names[col_choices.cmpNameCix]);
			col_choices.genebankCix = cols_chooser_dlg.getAssignedIndexForColumn(GENEBANK_COL_DESCR);
			if ((col_choices.genebankCix != -1) && (col_choices.genebankCix < col_names.length))
				col_choices.colIdToFileColName.put(GENEBANK_COL_DESCR, col_names[col_choices.genebankCix]);
			col_choices.refseqCix = cols_chooser_dlg.getAssignedIndexForColumn(REFSEQ_COL_DESCR);
			if ((col_choices.refseqCix != -1) && (col_choices.refseqCix < col_names.length))
				col_choices.colIdToFileColName.put(REFSEQ_COL_DESCR, col_names[col_choices.refseqCix]);
			col_choices.genenameCix = cols_chooser_dlg.getAssignedIndexForColumn(GENENAME_COL_DESCR);
			if ((col_choices.genenameCix != -1) && (col_choices.genenameCix < col_names.length))
				col_choices.colIdToFileColName.put(GENENAME_COL_DESCR, col_names[col_choices.genenameCix]);
			col_choices.locusCix = cols_chooser_dlg.getAssignedIndexForColumn(LOCUS_COL_DESCR);
			if ((col_choices.locusCix != -1) && (col_choices.locusCix < col_names.length))
				col_choices.colIdToFileColName.put(LOCUS_COL_DESCR, col_names[col_choices.locusCix]);
			col_choices.unigeneCix = cols_chooser_dlg.getAssignedIndexForColumn(UNIGENE_COL_DESCR);
			if ((col_choices.unigeneCix != -1) && (col_choices.unigeneCix < col_names.length))
				col_choices.colIdToFileColName.put(UNIGENE_COL_DESCR, col_names[col_choices.unigeneCix]);
			col_choices.swissCix = cols_chooser_dlg.getAssignedIndexForColumn(SWISS_COL_DESCR);
			if ((col_choices.swissCix != -1) && (col_choices.swissCix < col_names.length))
				col_choices.colIdToFileColName.put(SWISS_COL_DESCR, col_names[col_choices.swissCix]);
			col_choices.xsCix1 = cols_chooser_dlg.getAssignedIndexForColumn(EXPRESS_COL_DESCR1);
			if ((col_choices.xsCix1 != -1) && (col_choices.xsCix1 < col_names.length))
				col_choices.colIdToFileColName.put(EXPRESS_COL_DESCR1, col_names[col_choices.xsCix1]);
			col_choices.xsCix2 = cols_chooser_dlg.getAssignedIndexForColumn(EXPRESS_COL_DESCR2);
			if ((col_choices.xsCix2 != -1) && (col_choices.xsCix2 < col_names.length))
				col_choices.colIdToFileColName.put(EXPRESS_COL_DESCR2, col_names[col_choices.xsCix2]);
			col_choices.xsCix3 = cols_chooser_dlg.getAssignedIndexForColumn(EXPRESS_COL_DESCR3);
			if ((col_choices.xsCix3 != -1) && (col_choices.xsCix3 < col_names.length))
				col_choices.colIdToFileColName.put(EXPRESS_COL_DESCR3, col_names[col_choices.xsCix3]);
			col_choices.xsCix4 = cols_chooser_dlg.getAssignedIndexForColumn(EXPRESS_COL_DESCR4);
			if ((col_choices.xsCix4 != -1) && (col_choices.xsCix4 < col_names.length))
				col_choices.colIdToFileColName.put(EXPRESS_COL_DESCR4, col_names[col_choices.xsCix4]);
			col_choices.pCix = cols_chooser_dlg.getAssignedIndexForColumn(PVALUE);
			if ((col_choices.pCix != -1) && (col_choices.pCix < col_names.length))
				col_choices.colIdToFileColName.put(PVALUE, col_names[col_choices.pCix]);
			col_choices.rankCix = cols_chooser_dlg.getAssignedIndexForColumn(RANKING_ORDER);
			if ((col_choices.rankCix != -1) && (col_choices.rankCix < col_names.length))
				col_choices.colIdToFileColName.put(RANKING_ORDER, col_names[col_choices.rankCix]);
			col_choices.foldCix = cols_chooser_dlg.getAssignedIndexForColumn(FOLD);
			if ((col_choices.foldCix != -1) && (col_choices.foldCix < col_names.length))
				col_choices.colIdToFileColName.put(FOLD, col_names[col_choices.foldCix]);
			col_choices.descrCix = cols_chooser_dlg.getAssignedIndexForColumn(DESCRIPTION_COL_DESCR);
			if ((col_choices.descrCix != -1) && (col_choices.descrCix < col_names.length))
				col_choices.colIdToFileColName.put(DESCRIPTION_COL_DESCR, col_names[col_choices.descrCix]);
			col_choices.notesCix = cols_chooser_dlg.getAssignedIndexForColumn(NOTES_COL_DESCR);
			if ((col_choices.notesCix != -1) && (col_choices.notesCix < col_names.length))
				col_choices.colIdToFileColName.put(NOTES_COL_DESCR, col_names[col_choices.notesCix]);
			col_choices.ipiCix = cols_chooser_dlg.getAssignedIndexForColumn(IPI_COL_DESCR);
			if ((col_choices.ipiCix != -1) && (col_choices.ipiCix < col_names.length))
				col_choices.colIdToFileColName.put(IPI_COL_DESCR, col_names[col_choices.ipiCix]);
			col_choices.snpidCix = cols_chooser_dlg.getAssignedIndexForColumn(SNP_ID_COL_DESCR);
			if ((col_choices.snpidCix != -1) && (col_choices.snpidCix < col_names.length))
				col_choices.colIdToFileColName.put(SNP_ID_COL_DESCR, col_names[col_choices.snpidCix]);
			// Every character of this string is a separate delimiter when insertData tokenizes
			// each data line.
			col_choices.fieldDelimiters = cols_chooser_dlg.getFieldDelimiterString();
			// Stored on the choices, but insertData re-reads and skips the header line from the
			// file itself.
			col_choices.columnHeadersLine = cols_chooser_dlg.getColumnHeadersLine();
			return col_choices;
		} else {
			return null;
		}
	}

	/**
	* Own method for creating patterns list. The order of preference hardcoded here is
	*
	*	1. Given default and
	*	2. Previous assignment done by user.
	*
	* @param col_id_to_filecolname
	* @param col_id such as GENEBANKACC, LOCUSID etc.
	* @param at_default_name patterns to try first (can be null)
	* @return list consisting of single union <@code at_default_name) and, if there, previous assignment
	*/
	private static String[] patternsFor(Map<String, String> col_id_to_filecolname, String col_id, String at_default_name) {
		// Builds the candidate list in preference order: the default name, then the previous
		// choice as typed and in upper case. E.g. default "genename" with previous choice "Gene
		// Symbol" gives {"genename", "Gene Symbol", "GENE SYMBOL"}; null is returned only when
		// both are missing.
		List<String> patterns = new ArrayList<String>();
		if (at_default_name != null)	patterns.add(at_default_name);
		String prev_assigment = col_id_to_filecolname == null ? null : col_id_to_filecolname.get(col_id);
		if (prev_assigment != null) {
			patterns.add(prev_assigment); // default
			patterns.add(prev_assigment.toUpperCase()); // caps version default

		}
		return (patterns.size() > 0) ? patterns.toArray(new String[patterns.size()]) : null;
	}
	
	/**
	 * Sets the folder (group_name) of one or more lists in an experiment. genelist_name may
	 * already be a quoted, comma-separated list, such as the output of getListOfName, or one bare
	 * name.
	 */
	private static void userMoveToFolder(long exp_id, String genelist_name, String folder_name){
		// Check if user can alter gene lists in this experiment
		if (!ArrayTrackDesk.getSharedInstance().canUserCreateGenelists(exp_id)) {
			Utils.postDialog("You do not currently have permission to alter gene lists in the this experiment.\n"+
				"Please contact the experiment owner to obtain the necessary permission.\n"+
				"The gene list you are trying to alter is named "+genelist_name+".",
				"Insufficient Privileges", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Connection conn = null;
		try{
			ArrayTrackDesk.getSharedInstance().setCursor(Cursor.WAIT_CURSOR);
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);
				
			Statement stmt = conn.createStatement();

			// check
			if (!genelist_name.trim().startsWith("'"))
				genelist_name = "'"+Utils.escapeQuotes(genelist_name)+"'";
			// A name that does not start with a quote is escaped and quoted here, e.g. abc becomes
			// 'abc', so both forms can go straight into the IN clause.
			String update_sql = "update SIGNIFICANT_GENELIST_FILE set group_name = '"+Utils.escapeQuotes(folder_name)+"'"+
				" WHERE EXPID = "+exp_id+
				" AND genelist_name in (" + genelist_name+")";
			stmt.executeUpdate(update_sql);

			stmt.close();

			// commit changes to database
			conn.commit();
			// The wait cursor is reset here on success and again in finally, so an error path also
			// restores the default cursor.
			ArrayTrackDesk.getSharedInstance().setCursor(Cursor.DEFAULT_CURSOR);
			// redraw the tree nodes
			ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
		} catch (SQLException se) {
			se.printStackTrace();
			Utils.postDialog("Error during  " + se.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				System.err.println("Trying to close connection: " + se);
				se.printStackTrace();
			}
			ArrayTrackDesk.getSharedInstance().setCursor(Cursor.DEFAULT_CURSOR);
		}
	}
	
	/**
	 * Each list is moved by a separate call, so each does its own permission check, commits on its
	 * own and refreshes the tree; an error stops only that list's move.
	 */
	public static void userMoveToFolder(List<SigGeneList> genelist, String folder_name){
		for(SigGeneList gl:genelist){
			userMoveToFolder(gl.expId(), gl.name(), folder_name);
		}
	}
	
	/**
	* Saves a new genelist
	*
	* @param old_exp_id experiment id of the gene list to copy
	* @param old_glist_name the gene list name we're going to save
	* @param new_exp_id target experiment id
	* @param new_glist_name
	* @param folder can be null
	* @param operation either RENAME_GENELIST or NEW_GENELIST
	* @param prog_dlg progress dialog shown while saving
	*/
	public static void userSaveAsNewSig(long old_exp_id, String old_glist_name, long new_exp_id, String new_glist_name, String folder, 
					final String operation, final ProgressDialog prog_dlg) {
		// Check if user can alter gene lists in this experiment
		if (!ArrayTrackDesk.getSharedInstance().canUserCreateGenelists(new_exp_id)) {
			// The permission check is on the target experiment; the source list is only read from.
			Utils.postDialog("You do not currently have permission to create gene lists in the target experiment.\n"+
				"Please contact the experiment owner to obtain the necessary permission.",
				"Insufficient Privileges", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// All statements below run on one fresh connection with auto-commit off, so the new header
		// row, copied attributes and gene rows become visible together at the commit.
		Connection conn = null;
		long gene_list_seq = -1;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);
				
			Statement stmt = conn.createStatement();

			// check
			ResultSet rs = stmt.executeQuery("SELECT * FROM SIGNIFICANT_GENELIST_FILE " +
					" WHERE EXPID = "+new_exp_id+
					" AND genelist_name = '" + Utils.escapeQuotes(new_glist_name) + "'");
			// The name sits in a mutable buffer because the renaming below may run inside a
			// Runnable on the event thread, which cannot assign the local variable.
			final StringBuffer new_name_buff = new StringBuffer(new_glist_name);
			// An existing target name gets "_copy" appended once, e.g. "liver" becomes
			// "liver_copy"; the new name is not checked again before the insert.
			if (rs.next()) { // already exists
				// Off the event thread, invokeAndWait runs the rename and shows the dialog on the
				// event thread and blocks, so new_glist_name below reads the updated buffer.
				if (SwingUtilities.isEventDispatchThread()) {
					String s = new_name_buff.toString() + "_copy";
					new_name_buff.delete(0, new_name_buff.length());
					new_name_buff.append(s);	
					prog_dlg.setVisible(true);				
				}else{
					try{
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								String s = new_name_buff.toString() + "_copy";
								new_name_buff.delete(0, new_name_buff.length());
								new_name_buff.append(s);	
								prog_dlg.setVisible(true);	
							}
							} );
					}catch (Exception e){
						e.printStackTrace();
					}
				}				
				new_glist_name = new_name_buff.toString();
			}
			rs.close();
			// Shows the progress dialog on the event thread; from a background thread invokeLater
			// is used and the database work does not wait for it.
			if(SwingUtilities.isEventDispatchThread())
				prog_dlg.setVisible(true);
			else
				SwingUtilities.invokeLater(new Runnable(){ public void run(){prog_dlg.setVisible(true);} });
			// The header row is inserted with only its key columns; its other attributes are
			// copied from the source row by the update that follows.
			String insert_sql = "insert into SIGNIFICANT_GENELIST_FILE (expid, genelist_name) "+
				" values ("+new_exp_id+", '"+Utils.escapeQuotes(new_glist_name)+"')";
			
			// Set description, genelist_filename, genelist_file, group_name
			String update_sql = "update SIGNIFICANT_GENELIST_FILE set "+
					"(description, genelist_filename, genelist_file, group_name) = "+
					" (select description, genelist_filename, genelist_file, group_name"+
					" from  SIGNIFICANT_GENELIST_FILE " +
					" WHERE genelist_name = '" + Utils.escapeQuotes(old_glist_name) + "'" +
					" AND expid=" + old_exp_id + ")"+
					" WHERE genelist_name = '" + Utils.escapeQuotes(new_glist_name) + "'" +
					" AND expid="+ new_exp_id;

			// The insert must run before the update so the correlated update finds the new row; if
			// the source header row does not exist, its scalar subquery yields no row and the
			// copied columns are set to null.
			stmt.executeUpdate(insert_sql);
			stmt.executeUpdate(update_sql);
			// check
			if (folder != null){
				// An explicit folder replaces the group name just copied from the source list.
				update_sql = "update SIGNIFICANT_GENELIST_FILE set group_name = '" + Utils.escapeQuotes(folder) + "'" +
						" WHERE genelist_name = '" + Utils.escapeQuotes(new_glist_name) + "'" +
						" AND expid="+ new_exp_id;
				stmt.executeUpdate(update_sql);
			}
			if (operation.equals(RENAME_GENELIST)) {
				update_sql = "UPDATE SIGNIFICANT_GENELIST " +
					" SET GENELIST_NAME= '" + Utils.escapeQuotes(new_glist_name) + "'" +
					" WHERE genelist_name = '" + Utils.escapeQuotes(old_glist_name) + "'" +
					" AND expid=" + old_exp_id;
				stmt.executeUpdate(update_sql);

				String delete_sql = "DELETE from SIGNIFICANT_GENELIST_FILE " +
						" WHERE genelist_name = '" + Utils.escapeQuotes(old_glist_name) + "'"+
						"AND expid=" + old_exp_id;
				stmt.executeUpdate(delete_sql);
			} else if (operation.equals(NEW_GENELIST) && new_exp_id != -1) {
				// The new header row gets copies of all gene rows through one INSERT ... SELECT;
				// the list name and experiment id are bound as selected constants, so the rows
				// move to the new name and experiment.
				String nonkey_fields = "GENEBANKACC,GENENAME,LOCUSID,UNIGENEID,SWISSPROT_ACC_NUMBER,DESCRIPTION, "+
					"EXPRESSION_LEVEL1, EXPRESSION_LEVEL2, EXPRESSION_LEVEL3, EXPRESSION_LEVEL4, FOLD, PVALUE, RANKING_ORDER, NOTES, GEN_ID_MFR, CLONEID, SPOTID, REFSEQ, COMPOUND_CAS, COMPOUND_NAME, IPI, SNP_ID";
				PreparedStatement pstmt = conn.prepareStatement(
					"INSERT INTO Significant_Genelist (GENELIST_NAME, EXPID, "+nonkey_fields+")\n" +
					"select ? glname, ? expid, "+nonkey_fields+"\n" +
					"from Significant_Genelist\n" +
					"where genelist_name = ? and expid = ?");
				pstmt.setString(1, new_glist_name);
				pstmt.setLong(2, new_exp_id);
				pstmt.setString(3, old_glist_name);
				pstmt.setLong(4, old_exp_id);
				pstmt.executeUpdate();
				pstmt.close();
			}
			stmt.close();

			// commit changes to database
			conn.commit();
			// Reached only when every statement succeeded, so the copy or rename is committed as
			// one unit before the tree is refreshed.
			ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
		} catch (SQLException se) {
			se.printStackTrace();
			Utils.postDialog("Error during  " + se.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				System.err.println("Trying to close connection: " + se);
				se.printStackTrace();
			}
		}
	}
	
	/**
	* Rename has been moved to use  <CODE>userSaveAsNewSig</CODE>, so this just calls that one.
	*
	* @param exp_id
	* @param old_glist_name
	* @param new_glist_name
	* @param operation should be <CODE>RENAME_GENELIST</CODE>
	*/
	public static void userSaveAsNewSig(long exp_id, String old_glist_name, String new_glist_name, final String operation) {
		// Check if user can alter gene lists in this experiment
		if (!ArrayTrackDesk.getSharedInstance().canUserCreateGenelists(exp_id)) {
			// Renames within one experiment by delegating to the general method with the same
			// source and target experiment and no folder.
			Utils.postDialog("You do not currently have permission to alter gene lists in the this experiment.\n"+
				"Please contact the experiment owner to obtain the necessary permission.",
				"Insufficient Privileges", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// The dialog is passed in for the general method to show and is closed here, after the
		// synchronous call returns on the calling thread.
		final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Rename genelist data", false);
		prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());	
		
		userSaveAsNewSig(exp_id, old_glist_name, exp_id, new_glist_name, 
				null, operation, prog_dlg);
		if (prog_dlg != null) prog_dlg.postClose();
	
	}

	/**
	* Imports the significant gene list data into the SIGNIFICANT_GENELIST_FILE and SIGNIFICANT_GENELIST tables.
	*
	* @param exp_id <code>long</code> experiment id
	* @param gl_name gene list name
	* @param gl_notes notes on the gene list
	* @param orig_data_file original file given by the user (excel or text)
	* @param text_data_file original file given by the user or a temporary file created from the original file
	* @param col_choices the column choices from the user
	* @throws SQLException from database
	* @throws IOException on reading data file
	* @throws UserCanceledException if user cancels
	*/
	private static void insertData(long exp_id, String gl_name, String gl_notes, File orig_data_file, File text_data_file, ColChoices col_choices) throws SQLException, IOException, UserCanceledException {
		// The whole import runs in one transaction; committed records whether the commit happened
		// so finally knows whether to roll back.
		Connection conn = null;
		boolean committed = false;
		Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
				"Importing data ....");
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);
				
			Statement stmt = conn.createStatement();

			// check sql
			PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM SIGNIFICANT_GENELIST_FILE " +
					" WHERE EXPID = ? AND genelist_name = ? ");
			// The name is checked again on this connection, since another import may have created
			// it after importFromUser's check.
			pstmt.setLong(1, exp_id);
			pstmt.setString(2, gl_name);
			ResultSet rs = pstmt.executeQuery();
			// A clashing name gets "-" plus the next value of SIGNIFICANT_GENELIST_GENERATOR, e.g.
			// "liver" becomes "liver-57"; if the sequence read fails, getNextVal returns -1 and
			// the name becomes "liver--1".
			if (rs.next()) { // already exists
				long gene_list_seq = getNextVal(stmt, "SIGNIFICANT_GENELIST_GENERATOR");
				gl_name += "-" + gene_list_seq;
			}
			rs.close();
			pstmt.close();
			// The experiment's array category is read from its first hybridization but only
			// printed; it does not affect the insert.
			rs = stmt.executeQuery("select category from arraytype where arraytypename = "+
					"(select h.arraytypename from hybridization h, "+
					"exp e where e.expid="+exp_id+" and e.expid = h.expid and rownum=1) ");
			String species = null;
			if (rs.next()) {
				species =  rs.getString(1);
			}
			System.out.println("genelist belongs to " + species);
			// The header row is inserted with an empty blob because the file bytes are streamed in
			// afterwards through the locator selected below.
			pstmt = conn.prepareStatement(
				"INSERT /*APPEND*/ INTO SIGNIFICANT_GENELIST_FILE (GENELIST_NAME, EXPID, DESCRIPTION, GENELIST_FILENAME, GENELIST_FILE) " +
				"VALUES(?,?,?,?,EMPTY_BLOB())");
			pstmt.setString(1, gl_name);
			pstmt.setLong(2, exp_id);
			// Notes and file name are passed through escapeQuotes even though these are bound
			// parameters.
			pstmt.setString(3, Utils.escapeQuotes(gl_notes));
			pstmt.setString(4, Utils.escapeQuotes(orig_data_file.getName()));
			pstmt.executeUpdate(); // insert record without genelist_file field
			pstmt.close();
			// get the genelist_file field as a blob and write to it
			PreparedStatement select_blob_pstmt = conn.prepareStatement(
				"SELECT GENELIST_FILE FROM SIGNIFICANT_GENELIST_FILE " +
				" WHERE EXPID = ?  AND GENELIST_NAME = ? for update");
			// FOR UPDATE locks the new header row and returns its writable blob locator; the row
			// is certain to exist because this transaction just inserted it, which is why
			// rs.next() is not checked.
			select_blob_pstmt.setBigDecimal(1, new BigDecimal(exp_id));
			select_blob_pstmt.setString(2, gl_name);
			rs = select_blob_pstmt.executeQuery();
			rs.next();
			// Stores the user's original file, not the converted text copy, so userExport later
			// returns exactly what was imported.
			FileUtilities.writeFileToBlob(rs.getBlob(1), orig_data_file, /* as_compressed = */false);
			rs.close();
			if (select_blob_pstmt != null)	select_blob_pstmt.close();
			// then prepare insert statement for populating one row at a time
			PreparedStatement insert_pstmt = conn.prepareStatement(PREPARED_INSERT_SQL_SIGNIFICANT_GENELIST);
			// Read as ISO-8859-1, which maps every byte to a character, so any byte in the file
			// decodes without error.
			BufferedReader is = new BufferedReader(
				new InputStreamReader(new FileInputStream(text_data_file), "ISO-8859-1"));
			// Consumes the header line so the loop below sees only data lines; MAX_LINE_LEN bounds
			// the line accepted as header.
			FileUtilities.readColumnHeadersLine(is, col_choices.fieldDelimiters, MAX_LINE_LEN, MIN_DELIMS_IN_DATA_ROW);
			String line = null;
			int dataline_count = 0;
			int processed_dataline_count = 0;
			int good_dataline_count = 0;
			// Blank lines are skipped by nextNonBlankLineFrom and do not count as data lines.
			while ((line = FileUtilities.nextNonBlankLineFrom(is)) != null) {
				dataline_count++;

				// cix is the current column number, advanced on each delimiter token, so empty
				// fields still occupy a column.
				int cix = 0; // index of item in line

				String tok = null;

				// Columns not mapped or missing on this line are inserted as empty strings rather
				// than nulls.
				String genebank = "";
				String refseq = "";
				String genename = "";
				String locus = "";
				String unigene = "";
				String swiss = "";
				String notes = "";
				String descr = "";
				String xs1 = "";
				String xs2 = "";
				String xs3 = "";
				String xs4 = "";
				String fold = "";
				String pvalue = "";
				String rank = "";
				String mfrid = "";
				String cloneid = "";
				String spotid = "";
				String cas = "";
				String cmp_name = "";
				String ipi = "";
				String snpid = "";

				// split the line into tokens and pick up the chosen columns by index
				StringTokenizer tkr = new StringTokenizer(line, col_choices.fieldDelimiters, true);
				// The tokenizer is created with returnDelims = true, so "a\t\tb" gives "a", "\t",
				// "\t", "b": "a" lands in column 0 and "b" in column 2, leaving column 1 empty.
				while (tkr.hasMoreTokens()) {
					tok = tkr.nextToken();
					// Check for delimiter item
					if (tok.length() == 1 && col_choices.fieldDelimiters.indexOf(tok.charAt(0)) != -1) {
						// A one-character token that is a delimiter only advances the column;
						// every other token is a value for the current column.
						cix++;
						continue;
					} // else is an actual token, so handle according to item index
					// If the user mapped two roles to the same file column, only the first
					// matching role in this chain receives the value.
					if (cix == col_choices.mfridCix)
						mfrid = tok.trim();
					else if (cix == col_choices.spotidCix)
						spotid = tok.trim();	
					else if (cix == col_choices.cloneidCix)
						cloneid = tok.trim();
					else if (cix == col_choices.genebankCix)
						genebank = tok.trim();
					else if (cix == col_choices.refseqCix)
						refseq = tok.trim();
					else if (cix == col_choices.genenameCix)
						genename = tok.trim();
					else if (cix == col_choices.locusCix)
						locus = tok.trim();
					else if (cix == col_choices.unigeneCix)
						unigene = tok.trim();
					else if (cix == col_choices.swissCix)
						swiss = tok.trim();
					else if (cix == col_choices.casCix)
						cas = tok.trim();
					else if (cix == col_choices.cmpNameCix)
						cmp_name = tok.trim();
					else if (cix == col_choices.descrCix)
						descr = tok.trim();
					else if (cix == col_choices.xsCix1)
						xs1 = tok.trim();
					else if (cix == col_choices.xsCix2)
						xs2 = tok.trim();
					else if (cix == col_choices.xsCix3)
						xs3 = tok.trim();
					else if (cix == col_choices.xsCix4)
						xs4 = tok.trim();
					else if (cix == col_choices.pCix)
						pvalue = tok.trim();
					else if (cix == col_choices.foldCix)
						fold = tok.trim();
					else if (cix == col_choices.rankCix)
						rank = tok.trim();
					else if (cix == col_choices.notesCix)
						notes = tok.trim();
					else if (cix == col_choices.ipiCix)
						ipi = tok.trim();
					else if (cix == col_choices.snpidCix)
						snpid = tok.trim();
					// others ignored
				}	// end parse each line

				// store the individual values to the significant genelist table
				insert_pstmt.setString(1, gl_name);
				// Values are bound in the positional order of
				// PREPARED_INSERT_SQL_SIGNIFICANT_GENELIST.
				insert_pstmt.setBigDecimal(2, new BigDecimal(exp_id));
				// Long values are cut to limit minus one characters, e.g. a 300-character
				// accession keeps its first 254; unigene ids are cut at 99 with no minus one.
				if (genebank.length() > 255)		genebank = genebank.substring(0, 255 - 1);
				insert_pstmt.setString(3, genebank);
				if (genename.length() > 100)		genename = genename.substring(0, 100 - 1);
				insert_pstmt.setString(4, genename);
				insert_pstmt.setString(5, locus);
				if (unigene.length() > 99)		unigene = unigene.substring(0, 99);
				insert_pstmt.setString(6, unigene);
				if (swiss.length() > 500)		swiss = swiss.substring(0, 500 - 1);
				insert_pstmt.setString(7, swiss);
				// Truncate the description field to be a max of 2k chars.
				if (descr.length() > 2000)		descr = descr.substring(0, 2000 - 1);
				insert_pstmt.setString(8, descr);
				insert_pstmt.setString(9, xs1);
				insert_pstmt.setString(10, xs2);
				insert_pstmt.setString(11, xs3);
				insert_pstmt.setString(12, xs4);
				insert_pstmt.setString(13, fold);
				insert_pstmt.setString(14, pvalue);
				insert_pstmt.setString(15, rank);
				if (notes.length() > 1000)		notes = notes.substring(0, 1000 - 1);
				insert_pstmt.setString(16,notes);
				if (mfrid.length() > 200)		mfrid = mfrid.substring(0, 200 - 1);
				insert_pstmt.setString(17,mfrid);
				if (cloneid.length() > 100)		cloneid = cloneid.substring(0, 100 - 1);
				insert_pstmt.setString(18,cloneid);
				insert_pstmt.setString(19,spotid);
				if (refseq.length() > 40)		refseq = refseq.substring(0, 40 - 1);
				insert_pstmt.setString(20,refseq);
				if (cas.length() > 200)		cas = cas.substring(0, 200 - 1);
				insert_pstmt.setString(21,cas);
				if (cmp_name.length() > 1000)		cmp_name = cmp_name.substring(0, 1000 - 1);
				insert_pstmt.setString(22,cmp_name);
				if (ipi.length() > 20)		ipi = ipi.substring(0, 20 - 1);
				insert_pstmt.setString(23, ipi);
				insert_pstmt.setString(24, snpid);

				// Rows are queued rather than executed one at a time; the batch size constant
				// decides when they go to the database.
				insert_pstmt.addBatch(); // save for later exec

				// execute pstmts in batches
				processed_dataline_count++;
				// Flushes after every 500 queued rows; good_dataline_count then rises by the full
				// batch size.
				if ((processed_dataline_count % pstmt_per_batch) == 0) { // execute every pstmt_per_batch lines
					insert_pstmt.executeBatch();
					good_dataline_count += pstmt_per_batch;
				}
			} // end parse input file

			// update remaining executes that are less than	pstmt_per_batch
			insert_pstmt.executeBatch();
			// Adds the rows of the last partial batch, e.g. 1234 lines give 1000 from two flushes
			// plus 234 here, so it ends equal to dataline_count whenever no executeBatch throws.
			good_dataline_count +=	processed_dataline_count % pstmt_per_batch;

			// clean up
			if (insert_pstmt != null)	insert_pstmt.close();
			if (is != null)		is.close();
			if (stmt != null)		stmt.close();
			// commit changes to database
			if (dataline_count == 0 || (dataline_count != good_dataline_count)) {
				// Throwing from here skips the commit, and finally rolls back the header row, blob
				// and gene rows; an empty data file fails with "No input data found".
				if (dataline_count != good_dataline_count)
					throw new SQLException("Some bad lines encountered");
				if (dataline_count == 0)
					throw new SQLException("No input data found");
			} else {
				conn.commit();
				committed = true;
			}
			// The splash closes before the question below so it does not cover the dialog.
			loading_splash_window.dispose();
			// Auto-fill runs only after the commit and uses its own connection, so a failure there
			// is shown as a message while the imported list remains.
			int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), // update the locus_id etc
					"Auto-Fill Gene IDs.  Click Cancel to Skip.");
				if (answer == JOptionPane.OK_OPTION){
					try{
						updateGeneListAnnotation(exp_id, gl_name);
					} catch(SQLException sqle){
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"Updating gene annotation reports sql error:"+sqle.getMessage());
					}
				}
		} finally {
			// On any exception before the commit the header row, blob and gene rows are rolled
			// back together.
			if (conn != null) {
				if (!committed){
					conn.rollback();
				}
				conn.close();
			}
		}
	}

	/**
	 * Update Locus_ID etc. for SIGNIFICANT_GENELIST table
	 * @param exp_id
	 * @param gl_name
	 */
	public static void updateGeneListAnnotation(long exp_id, String gl_name) throws SQLException{
		// Check if user can alter gene lists in this experiment
		if (!ArrayTrackDesk.getSharedInstance().canUserCreateGenelists(exp_id)) {
			// The same permission check applies when this is called right after an import, so a
			// user who could import can also auto-fill.
			Utils.postDialog("You do not currently have permission to alter gene lists in the this experiment.\n"+
				"Please contact the experiment owner to obtain the necessary permission.",
				"Insufficient Privileges", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Final because the Runnables that dispose the splash on the event thread capture it.
		final Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
				"Completing gene information, please wait...");

		Connection con = null;
		Statement stmt = null;
		try {
			con = ArrayTrackDesk.getSharedInstance().getNewConnection();
			// count(spotid) counts only non-null spot ids, so a list whose SPOTID column is empty
			// on every row is refused before any update runs.
			String sql_spotid_existing = "SELECT count(spotid) from SIGNIFICANT_GENELIST where genelist_name = ? and expid = ?";
			PreparedStatement stmt_spotid = con.prepareStatement(sql_spotid_existing);
			stmt_spotid.setString(1, gl_name);
			stmt_spotid.setLong(2, exp_id);
			ResultSet rs_spotid = stmt_spotid.executeQuery();
				
			if (rs_spotid.next()){
				int spot_count = rs_spotid.getInt(1);
				// If no SpotID
				if (spot_count < 1){
					loading_splash_window.dispose();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Sorry, the autofilling cannot be finished for Gene List '"+gl_name+"'\n"+
							" without SPOT ID (Feature ID) ");
					return;
				}
			}
			String org = "";
			
			stmt = con.createStatement();
			// The organism comes from the category of the array type of the experiment's first
			// hybridization; with no row org stays "".
			ResultSet rs = stmt.executeQuery("select category from arraytype where arraytypename = "+
						"(select h.arraytypename from hybridization h where h.expid="+exp_id+" and rownum=1) ");
			if (rs.next()) {
				org =  rs.getString(1);
			}
			// Categories are matched on their first letter, e.g. "RAT" becomes "Rattus
			// norvegicus"; any other value is used as it stands in the gene-name lookup below.
			if (org.toUpperCase().startsWith("H"))
				org = "Homo sapiens";
			else if (org.toUpperCase().startsWith("M"))
				org = "Mus musculus";
			else if (org.toUpperCase().startsWith("R"))
				org = "Rattus norvegicus";
			// Each statement fills one column only where it is null and its key column is present,
			// so running auto-fill again does not overwrite values already filled or imported.
			String updateLocus_spotid = "update significant_genelist s "+
				"set s.locusid = "+
				"(select ss.locusid from spot ss "+
				"where s.spotid = ss.spotid and rownum=1) "+
				" where s.genelist_name = ? and s.expid = ? "+
				" and s.locusid is null and s.spotid is not null";
			// Unlike the locus update, this subquery has no rownum limit and relies on the spot
			// table returning at most one row per spot id.
			String updateGeneName_spotid = "update significant_genelist s "+
				"set s.genename = "+
				"(select ss.genename from spot ss "+
				"where s.spotid = ss.spotid) "+
				" where s.genelist_name = ? and s.expid = ? "+
				" and s.genename is null and s.spotid is not null";
			String updateAcc_spotid = "update significant_genelist s "+
				"set s.genebankacc = "+
				"(select ss.genebankacc from spot ss "+
				"where s.spotid = ss.spotid) "+
				" where s.genelist_name = ? and s.expid = ? "+
				" and s.genebankacc is null and s.spotid is not null";
			String updateRefseq_spotid = "update significant_genelist s "+
				"set s.refseq = "+
				"(select ss.refseq from spot ss "+
				"where s.spotid = ss.spotid) "+
				" where s.genelist_name = ? and s.expid = ? "+
				" and s.refseq is null and s.spotid is not null";
			String updateSwiss_spotid = "update significant_genelist s "+
				"set s.SWISSPROT_ACC_NUMBER = "+
				"(select ss.SWISSPROT_ACC_NUMBER from spot ss "+
				"where s.spotid = ss.spotid) "+
				" where s.genelist_name = ? and s.expid = ? "+
				" and s.SWISSPROT_ACC_NUMBER is null and s.spotid is not null";
			
			// Accessions listed in GENEBANK_MULTI_LOCUS are left out so that an accession mapping
			// to several loci is not given one of them arbitrarily.
			String updateLocus_locAcc = " update significant_genelist s "+
				"set s.locusid = "+
				"(select la.locusid "+
				" from locusallacc la "+
				" where s.genebankacc = la.genebankacc "+
				" and rownum=1) "+
				" where s.genelist_name = ? and s.expid = ? "+
				" and s.locusid is null and s.genebankacc is not null "+
				" and NOT EXISTS (select t.genebankacc from GENEBANK_MULTI_LOCUS t "+
				" where t.genebankacc = s.genebankacc)";
			
			// Fills the locus id from the protein accession for rows still without one after the
			// accession lookup.
			String updateLocus_swiss =  " update significant_genelist s "+
				"set s.locusid = "+
				"(select lgs.locusid "+
				" from LOCUS_SWISS lgs "+
				" where s.SWISSPROT_ACC_NUMBER = lgs.SWISSPROT_ACC_NUMBER "+
				" and rownum=1) "+
				" where s.genelist_name = ? and s.expid = ? "+
				" and s.swissprot_acc_number is not null and s.locusid is null";
			// The gene-name match is limited to the experiment's organism, since the same symbol
			// can name genes in several species; org is spliced into the SQL as text.
			String updateLocus_genename = " update significant_genelist s "+
				"set s.locusid = "+
				"(select lg.locusid "+
				" from LOCUSALL lg "+
				" where s.genename = lg.genename"+
				" and lg.ORGANISM='"+org+"' " +
				" and rownum=1) "+
				" where s.genelist_name = ? and s.expid = ? " +
				" and s.genename is not null and s.locusid is null ";
			
			// These updates run after the locus-filling ones, so they also use locus ids that were
			// only filled moments earlier.
			String updateGeneName_loc = " update significant_genelist s "+
				"set s.genename = (select l.genename"+
				" from locusall l where s.locusid = l.locusid and rownum=1) "+
				" where s.genelist_name = ? and s.expid = ? "+
				" and s.genename is null and s.locusid is not null";
			String updateSwiss_loc = " update significant_genelist s "+
				"set s.SWISSPROT_ACC_NUMBER = "+
				"(select l.SWISSPROT_ACC_NUMBER from LOCUS_SWISS l where s.locusid = l.locusid "+
				"and rownum=1) "+
				" where s.genelist_name = ? and s.expid = ? "+
				" and s.SWISSPROT_ACC_NUMBER is null and s.locusid is not null ";
			String updateDesc_loc = " update significant_genelist s "+
				"set s.description = "+
				"(select la.description from locusall la where s.locusid = la.locusid and rownum=1) "+
				" where s.genelist_name = ? and s.expid = ? "+
				" and s.locusid is not null and s.description is not null";
			// Copies the accession into refseq for rows whose accession matches the NM_ pattern
			// and that have no refseq yet.
			String updateRefSeq_acc = "update significant_genelist set refseq = genebankacc "+
				" where genelist_name = ? and expid = ? " +
				" and genebankacc like 'NM_%' and refseq is null";
			
			// always try several times to update all the gene id, from spotid, genebankacc, genename and locusid
			String[] sql = {updateLocus_spotid, updateGeneName_spotid, updateAcc_spotid,updateRefseq_spotid,
					updateSwiss_spotid,
					updateLocus_locAcc, updateLocus_swiss,updateLocus_genename, 
					updateGeneName_loc, updateSwiss_loc, updateDesc_loc, updateRefSeq_acc};
			// Order matters: spot-based fills first, then locus from accession, protein and gene
			// name, then fields derived from the locus, so each later statement can use what
			// earlier ones filled.
			PreparedStatement update_pst = null;
			// Each statement is prepared, run and committed separately, so an error part way
			// through keeps the fills already committed.
			for (int i=0; i < sql.length; i++){
				update_pst = con.prepareStatement(sql[i]);
				update_pst.setString(1, gl_name);
				update_pst.setString(2, ""+exp_id);	
				update_pst.executeUpdate();
				update_pst.getUpdateCount();
				update_pst.close();
				// Commits after each statement, so every completed fill stays in place if a later
				// one fails.
				con.commit();
			}
			
			con.close();
			// The splash is disposed on the event thread, since this method may run from the
			// import worker thread.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					if (loading_splash_window != null)		loading_splash_window.dispose();
				} });
		} catch (SQLException sqle) {
			// On error the statement and connection are closed, the splash is disposed and the
			// exception is rethrown so callers can show the message.
			sqle.printStackTrace();
			System.out.println("error calling procedure "+sqle.getMessage());
			try{
			  if (stmt != null) stmt.close();
			  if (con != null) con.close();
			}
			  catch(Exception e){System.err.println(e); }
			SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						if (loading_splash_window != null)		loading_splash_window.dispose();
					} });
			throw sqle;
		}
	}
	/*
	* This is the method that runs through the process to create a new signficant gene list inside the db.
	* 
	* @param exp_id <code>long</code>
	* @param genelist_name <code>String</code>
	* @param genelist_group <code>String</code>
	* @param genelist_description <code>String</code>
	* @param geneList <code>List<String></code>
	* @param locusHash map from gene to locus id, can be null
	* @param conn <code>Connection</code>
	* @param prog_dlg <code>ProgressDialog</code>
	* @throws SQLException 
	*/
	public static void createSignificantGeneList(long exp_id, String genelist_name, String genelist_group, String genelist_description,
					List<String> geneList, HashMap locusHash, Connection conn, ProgressDialog prog_dlg) throws SQLException, UserCanceledException  {
		// Builds the two-column array the other overload expects: column 0 is the gene name and
		// column 1 its locus id from locusHash, or null when the map is null or has no entry for
		// that name.
		String[][] gene_list = new String[geneList.size()][2];
		try {
      if (locusHash != null) {
        for (int i = 0; i < geneList.size(); i++) {
              gene_list[i][0] = geneList.get(i);
              gene_list[i][1] = (String) locusHash.get(geneList.get(i));
        }
      } else {
        for (int i = 0; i < geneList.size(); i++) {
            gene_list[i][0] = geneList.get(i);
            gene_list[i][1] = null;
        }
      }
		} catch (IndexOutOfBoundsException ioobe) {
			// Returns without creating anything, so no header row is written.
			System.out.println("Index out of bound exception when accessing the gene list! \nAborting gene list creation!");
			return;
		}
		// Both overloads share the caller's connection; commit and rollback are left to the
		// caller.
		createSignificantGeneList(exp_id, genelist_name, genelist_group, genelist_description, gene_list, conn, prog_dlg);
	}
	/**
	* This is the method that runs through the process to create a new signficant gene list inside the db.
	*
	* @param exp_id <code>long</code>
	* @param genelist_name <code>String</code>
	* @param genelist_group <code>String</code>
	* @param genelist_description <code>String</code>
	* @param geneList a 2-d array of Strings where the first column is the gene name and the second col is the locus id
	* @param conn <code>Connection</code>
	* @throws SQLException 
	*/
	public static void createSignificantGeneList(long exp_id, String genelist_name, String genelist_group, String genelist_description, String[][] geneList,
					Connection conn, ProgressDialog prog_dlg) throws SQLException, UserCanceledException  {
		// Inserts the header row and one gene row per array entry with only gene name and locus id
		// set; it neither commits nor rolls back, so the caller's transaction decides whether the
		// list survives.
		Statement stmt = null;
		PreparedStatement insert_pstmt = null; 
		try {
			// A cancel before starting throws before anything is inserted.
			if (prog_dlg != null && prog_dlg.isCanceled()) throw new UserCanceledException();
			stmt = conn.createStatement();

			// make an insert in the significant_genelist_file table
			stmt.executeUpdate("INSERT INTO Significant_genelist_file (genelist_name, expid, description, group_name) " +
							   "VALUES('" +  Utils.escapeQuotes(genelist_name) + "', " + exp_id + ", " +
								"'" + (genelist_description != null ? Utils.escapeQuotes(genelist_description) : "") + "'," +
								(genelist_group != null ? "'"+Utils.escapeQuotes(genelist_group)+"'" : "NULL") + ")");

			// then prepare insert statement for populating one row at a time
			insert_pstmt = conn.prepareStatement(
				"INSERT INTO Significant_Genelist " +
					"(genelist_name, expid, genebankacc, genename, locusid, unigeneid, swissprot_acc_number, description, " +
					"expression_level1, expression_level2, expression_level3, expression_level4, pvalue, fold, ranking_order, notes, gen_id_mfr, cloneid, spotid, refseq) " +
				"VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// Columns 3 and 6 to 20 are bound as null; only gene name (4) and locus id (5) come
			// from the array.
			for (int i = 0; i < geneList.length; i++) {
				// Cancel is polled every 100 rows, e.g. at rows 0, 100, 200; the exception leaves
				// earlier inserts for the caller to roll back.
				if ((i % 100) == 0 && prog_dlg != null && prog_dlg.isCanceled()) throw new UserCanceledException();
				insert_pstmt.setString(1, genelist_name);
				insert_pstmt.setLong(2, exp_id);
				insert_pstmt.setString(3, null);
				insert_pstmt.setString(4, geneList[i][0]);
				insert_pstmt.setString(5, geneList[i][1]);
				insert_pstmt.setString(6, null);
				insert_pstmt.setString(7, null);
				insert_pstmt.setString(8, null);
				insert_pstmt.setString(9, null);
				insert_pstmt.setString(10, null);
				insert_pstmt.setString(11, null);
				insert_pstmt.setString(12, null);
				insert_pstmt.setString(13, null);
				insert_pstmt.setString(14, null);
				insert_pstmt.setString(15, null);
				insert_pstmt.setString(16, null);
				insert_pstmt.setString(17, null);
				insert_pstmt.setString(18, null);
				insert_pstmt.setString(19, null);
				insert_pstmt.setString(20, null);
				insert_pstmt.addBatch(); 
	
				// Flushes at i = 0, 500, 1000, ..., so the first flush sends one row and each
				// later one 500.
				if ((i % 500) == 0) insert_pstmt.executeBatch();
			}

			// Sends rows queued since the last flush, e.g. 1234 rows leave 233 here after flushes
			// at 0, 500 and 1000.
			insert_pstmt.executeBatch(); //  exec remaining executes that are less than 500
	    	// A cancel during the final flush also throws, after the rows were sent, so the caller
	    	// must roll back to discard them.
	    	if (prog_dlg != null && prog_dlg.isCanceled()) throw new UserCanceledException();
		} finally {
			// cleanup
			if (stmt != null) stmt.close();
			// Only statements are closed here; the connection belongs to the caller.
			if (insert_pstmt != null) insert_pstmt.close();
		}
	}

	/**
	* this method is used to edit the notes in SIGNIFICANT_GENELIST_FILE
	*
	* @param exp_id
	* @param list_name
	* @param notes the new text for the notes
	*/
	public static void editNotes(long exp_id, String list_name, String notes) {
		// Check if user can alter gene lists in this experiment
		if (!ArrayTrackDesk.getSharedInstance().canUserCreateGenelists(exp_id)) {
			Utils.postDialog("You do not currently have permission to alter gene lists in the this experiment.\n"+
				"Please contact the experiment owner to obtain the necessary permission.",
				"Insufficient Privileges", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		Connection conn = null;
		try {
			// A null name returns before a connection is opened.
			if (list_name == null) return; 
			// Notes are trimmed; null notes are bound as a null description.
			if (notes != null) notes = notes.trim();
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);
				
			// An empty name skips the update, and the commit then has nothing to write.
			if (list_name.length() > 0) {
				PreparedStatement pstmt = conn.prepareStatement("update SIGNIFICANT_GENELIST_FILE set description = ?" +
						" where expid = ? and GENELIST_NAME = ?");
				pstmt.setString(1, notes);
				pstmt.setLong(2, exp_id);
				pstmt.setString(3, list_name);
				pstmt.executeUpdate(); 
				pstmt.close();
			}
			conn.commit();
			conn.close();
		} catch (SQLException se) {
				// Errors are only printed, so the caller gets no sign that the notes were not
				// saved.
				System.out.println(" update notes has error=" + se.getMessage());
		} 
	}

	 /** 
	 * Allows the user to delete a Sig. Gene List from file or table 
	 * @param exp_id <code>long</code>
	 * @param list_name <code>String</code>
	 */

	public static void userDelete(long exp_id, String list_name) {
		// Check if user can delete genelists in this experiment
		if (!ArrayTrackDesk.getSharedInstance().canUserUpdate(exp_id)) {
			// Deletion uses canUserUpdate, a different permission from the canUserCreateGenelists
			// check used for creating, renaming and moving.
			Utils.postDialog("You do not currently have permission to delete gene lists in the this experiment.\n"+
				"Please contact the experiment owner to obtain the necessary permission.",
				"Insufficient Privileges", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
	
		// prompt user with the gene lists of the selected exp if none given, then delete from db
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);
				
			stmt = conn.createStatement();
			// With no name the user picks lists via getListOfName, which returns quoted names
			// joined by commas; a single given name is escaped and quoted to fit the same IN
			// clause.
			if (list_name == null) list_name = getListOfName(exp_id);
			else list_name = "'"+Utils.escapeQuotes(list_name)+"'";
			// An empty selection, such as a cancelled prompt, deletes nothing; the commit then has
			// nothing to write.
			if (list_name.length() > 0) {
				// Gene rows are deleted before the header rows in the same transaction, so both
				// tables change together at the commit.
				String delete_sql = "DELETE from SIGNIFICANT_GENELIST" +
						" where expid="+exp_id+" AND genelist_name in (" + list_name+")";
				stmt.executeUpdate(delete_sql);

				delete_sql = "DELETE from SIGNIFICANT_GENELIST_FILE" +
						" where expid="+exp_id+" AND genelist_name in (" + list_name+")";
				stmt.executeUpdate(delete_sql);

				stmt.close();
			}
			// commit changes to database
			conn.commit();
			ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
		} catch (SQLException se) {
			se.printStackTrace();
			Utils.postDialog("Error during  " + se.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if (stmt != null) stmt.close();
				if (conn != null) conn.close();
			} catch (SQLException se) {
				System.err.println("Trying to close connection: " + se);
				se.printStackTrace();
			}
		}
	}

/** 
	 *  Gets the name of a list from user so we can find it in the db
	 *  @param exp_id <code>long</code>
	 *  @return list_names string
	 */

	public static String getListOfName(long exp_id) throws SQLException{
		// Lets the user tick lists of an experiment and returns them as an SQL IN-list fragment,
		// or "" on cancel or no selection.
		String list_names = "";
		ArrayList sig_list_checks = new ArrayList(20);
		
		JPanel list_panel = new JPanel();
		list_panel.setLayout(new GridLayout(0,1));
		
		// Uses the shared desktop connection rather than a new one; only statement and result set
		// are closed.
		Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
		ResultSet rs = stmt.executeQuery("SELECT genelist_name FROM SIGNIFICANT_GENELIST_FILE " +
					" WHERE EXPID = "+exp_id);
		while (rs.next()) {
			// Every box starts ticked, so accepting the dialog unchanged selects all lists.
			JCheckBox ch = new JCheckBox(rs.getString(1), true);
			sig_list_checks.add(ch);
			list_panel.add(ch);
		}
		rs.close();
		stmt.close();
		
		// With no saved lists the dialog shows a label, and the result is "" whichever button is
		// pressed.
		if (sig_list_checks.size() < 1) list_panel.add(new JLabel("No significant gene list has been saved for this experiment"));

		int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),list_panel,
					"Select significant list",JOptionPane.OK_CANCEL_OPTION);
		if (answer == JOptionPane.OK_OPTION) {
			Iterator it = sig_list_checks.iterator();
			while (it.hasNext()) {
				JCheckBox jc = (JCheckBox) it.next();
				String jcname = jc.getText();
				if (jc.isSelected()) {
					// Builds e.g. ", 'a', 'b'"; substring(1) below removes the first comma, giving
					// " 'a', 'b'" for an IN clause.
					list_names += ", '" + Utils.escapeQuotes(jcname)+"'";
				}
			}
			if (list_names.length()>0) list_names = list_names.substring(1);
			return list_names;
		}
		return list_names;
	}
	
	public static ArrayList getArrayListOfName(long exp_id) throws SQLException{
		// Same dialog as getListOfName but returns the raw names, unescaped, in a list; an empty
		// list on cancel.
		ArrayList al = new ArrayList();
		ArrayList sig_list_checks = new ArrayList(20);
		
		JPanel list_panel = new JPanel();
		list_panel.setLayout(new GridLayout(0,1));
		
		PreparedStatement pstmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement("SELECT genelist_name FROM SIGNIFICANT_GENELIST_FILE " +
					" WHERE EXPID = ?");
		pstmt.setLong(1,exp_id);
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			JCheckBox ch = new JCheckBox(rs.getString(1), true);
			sig_list_checks.add(ch);
			list_panel.add(ch);
		}
		rs.close();
		pstmt.close();
		
		if (sig_list_checks.size() < 1) list_panel.add(new JLabel("No significant gene list has been saved for this experiment"));

		int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),list_panel,
					"Select significant list",JOptionPane.OK_CANCEL_OPTION);
		if (answer == JOptionPane.OK_OPTION) {
			Iterator it = sig_list_checks.iterator();
			while (it.hasNext()) {
				JCheckBox jc = (JCheckBox) it.next();
				String jcname = jc.getText();
				if (jc.isSelected()) {
					al.add(jcname);
				}
			}
			return al;
		}
		return al;
	}
	
	/**
	 * Reads the next value of the named sequence with a one-row select from dual; returns -1 when
	 * no row comes back or the query fails.
	 */
	private static long getNextVal(Statement stmt, String generatorName) {
		try {
			ResultSet rs = stmt.executeQuery("SELECT "+generatorName+".nextval from dual");
			if (rs.next()) {
				long val = rs.getLong(1);
				rs.close();
				return val;
			}
			rs.close();
			return -1;
		} catch (SQLException sqle) {
			System.out.println("error 1 when getting next val from generator " + sqle.getMessage());
			return -1;
		}
	}

	/**
	 *  Allows the user to export a single gene list to a file
	 *  @param exp_id <code>long</code>
	 *  @param list_name <code>String</code>
	 */

	public static void userExport(long exp_id, String list_name) {
		// Writes each chosen list either as its stored original file or, when none was stored, as
		// tab-separated rows from the table.
		if (fileBrowsingDir == null)	fileBrowsingDir = System.getProperty("user.home");
		// Memory path storage means the chooser's remembered path lasts only for this session.
		StatefulFileChooser file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory, PREFKEY_EXPORT_GENE_LIST_PATH);
		try {
			// With no name the user picks lists and then a folder; each list gets its own file in
			// that folder.
			if (list_name == null){  
				list_name = getListOfName(exp_id);
				file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				file_dlg.setDialogTitle("Select folder for Exporting genelist");
			}else{
				// Characters < > " | : / * ? are replaced with "_" for the suggested file name,
				// e.g. "a/b:c" becomes "a_b_c"; the database name itself is unchanged.
				String valid_list_name = list_name.replaceAll("[\\<\\>\"\\|\\:\\/\\*\\?]", "_");
				File demo_file = new File(valid_list_name);
				file_dlg.setSelectedFile(demo_file);
				file_dlg.setDialogTitle("Select file for Exporting genelist");
				// The single name is quoted so it fits the IN clause in the query below.
				list_name = "'"+Utils.escapeQuotes(list_name)+"'";
			}
			if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
				
				// The selection mode tells the two paths apart below: file selection means a
				// single named list, directory-only means several lists into one folder.
				if (file_dlg.isFileSelectionEnabled())
					System.out.println("all file select");
				else System.out.println("dir only");
				File sel_dir = file_dlg.getSelectedFile();
				// Shares the remembered directory with imports.
				fileBrowsingDir = sel_dir.getParent();
				
				String genelist_name = "";
				String file_name = "";
				
				Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
				Statement stmt = conn.createStatement();
				// Fetches name, stored file name and blob for every requested list of the
				// experiment.
				ResultSet rs = stmt.executeQuery("select genelist_name, genelist_filename, genelist_file "+
						"from significant_genelist_file where expid = "+exp_id +
						" AND genelist_name in (" + list_name+")");
				while (rs.next()){
					genelist_name = rs.getString(1);
					file_name = rs.getString(2);
					Blob blob = rs.getBlob(3);
					
					try {
						// Lists created from a table selection have no stored file name, so the
						// list name is used as the file name.
						if (file_name == null) file_name = genelist_name;
						File genelist_file = null;
						// In file mode the chosen path is used for every returned row; in folder
						// mode each list goes to its own file inside the folder.
						if (file_dlg.isFileSelectionEnabled()){
							String fname = sel_dir.getAbsolutePath();
							genelist_file = new File(fname);
						}else{
							genelist_file = new File(sel_dir, file_name);
						}
						
						// No stored blob, or an empty one, falls back to writing the table rows;
						// otherwise the stored bytes are written back uncompressed.
						if (blob == null || blob.length() == 0){
							exportFromTable(exp_id, genelist_name,genelist_file);	
						}else { // stored as file in the blob
							FileUtilities.writeBlobToFile(blob, genelist_file, /* decompressFlag= */false);
						}
					} catch (Exception ioe) {
						// A failure on one list is reported and the loop continues with the
						// remaining lists.
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"genelist document failed to export");
					}
				}
				rs.close();
			    if (stmt != null) stmt.close();
			}
		} catch (SQLException sqle) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"Couldn't export genelist file", "Export error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Writes the gene list rows from the SIGNIFICANT_GENELIST table to a tab separated file.
	 * 
	 * @param exp_id
	 * @param list_name
	 * @param genelist_file
	 */		
	public static void exportFromTable(long exp_id, String list_name, File genelist_file) throws Exception {
		// Writes a header of lower-case column names from the schema, then one line per gene row
		// with tab-separated values and empty text for nulls; lines end in '\n'.
		String separator_str = "\t";
		Schema schema = ArrayTrackDesk.getSharedInstance().getSchema(); 
		String schema_name = schema.getName().toUpperCase();
		// The column list comes from the schema description, not from the query result.
		Field[] fields = schema.getFieldsForTable(schema_name + ".SIGNIFICANT_GENELIST");
		String sql = "select * from SIGNIFICANT_GENELIST";
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(genelist_file));
		for (int i=0; i<fields.length; i++){
			String f_name = fields[i].fieldName().toLowerCase();
			if (i != 0)	bw.write(separator_str);
			bw.write(f_name);
		}
		bw.write('\n');

		Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
		Statement stmt = conn.createStatement();
		// Rows of just this list and experiment; the name is escaped and placed in a one-item IN
		// list.
		ResultSet rs = stmt.executeQuery(sql+" where expid = "+exp_id +" AND genelist_name in ('" + Utils.escapeQuotes(list_name)+"')");
		System.out.println("Query for genelist data: " + sql + " where expid = "+exp_id +" AND genelist_name in ('" + Utils.escapeQuotes(list_name)+"')");
		while (rs.next()){
			// Values are read by position 1..fields.length, so this relies on SELECT * returning
			// columns in the schema's field order.
			for (int i=1; i<=fields.length; i++){
				if (i != 1)	bw.write(separator_str);				
				String s = rs.getString(i);
				if (s != null)
					bw.write(s);
				else
					bw.write("");
			}
			bw.write('\n');
		}
		
		rs.close();
		stmt.close();
		bw.close();
	}

	/**
	 *  Get from the db all the information concerning the table
	 *  @param exp_id <code>long</code>
	 *  @param list_name <code>String</code>
	 */
		
	public void displayGeneList(long exp_id, String list_name) {
		// Opens one table window per list: the named list, or each list the user picks when no
		// name is given.
		try {
			Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
			if (list_name == null) {
				// Each picked list gets its own window with a splash shown while it loads.
				ArrayList<String> list = getArrayListOfName(exp_id);
				if (list != null && list.size() > 0) {
					for (String name : list) {
						Window loading_splash_window = 
							Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
									"Loading data....");
						TableEdit te = createTable(null, conn, exp_id, name, "SIGNIFICANT_GENELIST", null);
						buildTable(null, conn, exp_id, name, "SIGNIFICANT_GENELIST", null,te);
						loading_splash_window.dispose();
					}
				} else return; // no gene lists for this experiment
				 
				
			} else {
				// The name is escaped before it reaches createTable, which applies escapeQuotes
				// again when building its filter.
				list_name = Utils.escapeQuotes(list_name);
				// An empty name opens nothing.
				if (list_name.length() < 1) return; // empty name
						
				TableEdit te = createTable(null, conn, exp_id, list_name, "SIGNIFICANT_GENELIST", null);
				buildTable(null, conn, exp_id, list_name, "SIGNIFICANT_GENELIST", null, te);
				
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
	}
	
	protected TableEdit createTable(String filter, Connection conn, 
			final long exp_id, final String list_name, final String title, final String _hint){
		 // Opens a SIGNIFICANT_GENELIST table window through the table manager, sizes it and sets
		 // its filter, sort order and hidden columns; buildTable then runs the query and adds the
		 // menus.
		 TableEdit table = null;
			ArrayTrackTableManager tblMgr = ArrayTrackDesk.getSharedInstance().getTableManager();
			String schema_name = ArrayTrackDesk.getSharedInstance().getSchemaName();
			// The flag string passed to addTable is used as it stands.
			TableEdit tbl = tblMgr.addTable(schema_name +
					".SIGNIFICANT_GENELIST", "-u-d", true).getTable();
			// An optional hint is passed through to the table; the Venn data view passes one.
			if (_hint != null) tbl.setHint(_hint);
			
			// The table keeps using the given connection for its queries instead of opening its
			// own.
			tbl.getConnectAbility().setPermanentConnection(conn);
			// find the internal frame that contains the table and set its bounds
			Container jif = tbl.getParent();
			// Climbs the parent chain to the enclosing internal frame so the window, not just the
			// table, is positioned; this relies on the table being inside a JInternalFrame.
			while (!(jif instanceof JInternalFrame)) {
				jif = jif.getParent();
			}
			jif.setBounds(100, 100, 750, 450);

			table = tbl;
			// A caller's filter replaces the default, which restricts the table to one experiment
			// id and list name.
			if (filter != null) {
				table.setFilter(0, filter, filter);
			} else {
				table.setFilter(0, "main.expid=" + exp_id+ " AND genelist_name ='"+Utils.escapeQuotes(list_name)+"'", 
					"Exp id is " + exp_id + " and gene list is  " + list_name);
			}
			final TableEdit te =  table;
			// always display all records in gene table
			te.setPageSize(Integer.MAX_VALUE);
			// Together with the unlimited page size, all rows of the list are loaded on one page
			// and the total is counted.
			te.setShouldCountTotalRecordsInResultSet(true);
			// Sorts by p-value when that column exists.
			int p_cix = te.getColumnIndex("PVALUE");
			if (p_cix != -1) te.setSortingForColumn(p_cix, 1);
			// The ranking column is removed from the view only; the model still holds it.
			int ranking_cix = te.getColumnIndex("RANKING_ORDER");
			if (ranking_cix != -1) {
				TableColumn tab_col = te.getColumnModel().getColumn(ranking_cix);
				te.removeColumn(tab_col);
			}
			return te;
	}
	
	protected TableEdit buildTable(String filter, Connection conn, final long exp_id,
			final String list_name, final String title, final String _hint, final TableEdit te){
		// Escaped user name used below to keep the fold-flip item from anonymous users.
		String userNameUpper = Utils.escapeQuotes(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
		// When te is null a table is created but its result is not kept; the calls below use te.
		if(te == null)
			createTable(filter, conn, exp_id, list_name, title, _hint);
		// Maps column header names to their TableColumn; the library, bar chart and viewer actions
		// look up model indexes through it.
		HashMap col_map = Utils.getAllHeaderColMap(te);
		// Runs the query before the menus are trimmed and extended.
		te.launchQuery();
		te.setHideEmptyColumnsAfterQueries(true);
		// Removes the second menu and then the first, in this order so removing one does not shift
		// the index of the other.
		te.getMenuBar().remove(1);
		te.getMenuBar().remove(0);
		
		// Check if the experiment has normalized data
		String check_norm_sql = "select h.hybname from hybridization h, image i, arrayrawdata a, normalization n "+
				" where h.expid = ? "+
				" and h.hybid = i.hybid "+
				" and i.imageid = a.imageid "+
				" and a.arrayrawdataid = n.arrayrawdataid ";
		// Any row linking the experiment to normalization data sets the flag; bar charts then open
		// in "normalized" instead of "raw" mode.
		boolean has_normalized_data = getStringFromSql(check_norm_sql, exp_id) != null;
			
		// Inverts fold values (e.g. 4 becomes 0.25) and toggles a "FLIPPED" marker in the list's
		// description, so flipping twice restores both the values and the description.
		ActionListener flip_fold_action = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {				
				String sel_sql = "select description from SIGNIFICANT_GENELIST_FILE where expid =? and GENELIST_NAME=? ";
				String desc = getStringFromSql(sel_sql, exp_id, Utils.escapeQuotes(list_name));
				String flip_info = "";
				// A marker in the description means the list was flipped before; the prompt then
				// warns, and the marker is removed below.
				if (desc != null && desc.indexOf("FLIPPED") != -1) flip_info = "This significant genelist is flipped already! ";
				int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), 
										flip_info+"Are you sure to flip the fold value like 1/fold", 
										"Flip Fold",JOptionPane.OK_CANCEL_OPTION  );
				if (answer == JOptionPane.OK_OPTION) {
					// Rows with null or zero fold are left out, so no division by zero happens.
					String update_sql = "update SIGNIFICANT_GENELIST set fold = 1/fold where expid = "+exp_id+
							" and GENELIST_NAME='"+Utils.escapeQuotes(list_name)+"'" +
							" and fold is not null and fold!=0 ";
					// Adds " FLIPPED" on the first flip; on the second, String.replace removes
					// every occurrence of the marker.
					if (flip_info.length()<1){
						desc = (desc == null) ? " FLIPPED" : desc + " FLIPPED";
					}else
						desc = desc.replace("FLIPPED", "");
					String update_notes_sql = "update SIGNIFICANT_GENELIST_FILE set description= '"+Utils.escapeQuotes(desc)+"'" +
								" where expid = "+exp_id+
								" and GENELIST_NAME='"+Utils.escapeQuotes(list_name)+"'";
					try{
						// Fold update and description change use a fresh connection and commit
						// together.
						Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
						conn.setAutoCommit(false);
						Statement stmt = conn.createStatement();
						stmt.executeUpdate(update_sql);
						stmt.executeUpdate(update_notes_sql);
						stmt.close();
						conn.commit();
						conn.close();
						te.launchQuery();
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
								"Fold is flipped.");
					}catch (SQLException se){
						System.out.println(" flip fold has error=" + se.getMessage());
				} 
					
				}		
			} };
		// Runs the same auto-fill as after an import and then requeries so the filled columns
		// appear.
		ActionListener annotation_action = new ActionListener() {   // prompt action
			public void actionPerformed(ActionEvent ae) {
				int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), 
						"Automatically fill out other gene id types", 
						"Auto-fill gene ids",JOptionPane.OK_CANCEL_OPTION  );
				if (answer == JOptionPane.OK_OPTION) {
					try{
						updateGeneListAnnotation(exp_id, Utils.escapeQuotes(list_name));
					}catch (SQLException sqle){
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"Updating gene annotation reports sql error:"+sqle.getMessage());
					}
					te.launchQuery();
				}
			} };
			
		// Shows the list's description; it can be edited and saved through editNotes only when the
		// experiment is among the user's updateable ones.
		ActionListener notes_action = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String sql = "select description from SIGNIFICANT_GENELIST_FILE where expid =? and GENELIST_NAME=?";
				String notes = getStringFromSql(sql, exp_id, Utils.escapeQuotes(list_name));
				JEditorPane descr_text = new JEditorPane();
				descr_text.setContentType("text/plain");
				descr_text.setEditable(false);
				descr_text.setPreferredSize(new Dimension(200,200));
				descr_text.setText(notes);
				JScrollPane descr_sp = new JScrollPane(descr_text);
				// An editable pane with a plain OK option saves the edited text through editNotes;
				// otherwise the text is shown read-only.
				if (ArrayTrackDesk.getSharedInstance().getUpdateableExpIds().contains(exp_id)) {
					descr_text.setEditable(true);
					int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), 
							descr_sp, "Significant Gene List Description", JOptionPane.DEFAULT_OPTION);
					if (answer == JOptionPane.OK_OPTION) {
						String new_notes = descr_text.getText();
						if (new_notes != null) editNotes(exp_id, list_name, new_notes);	
					}
				} else {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
							descr_sp, "Significant Gene List Description", JOptionPane.PLAIN_MESSAGE);
				}
				
			} };
		// One listener serves every library, pathway and upload command; the action command string
		// chooses the branch.
		ActionListener lib_action = new ActionListener() {   // prompt action
			public void actionPerformed(ActionEvent ae) {
				Window loading_splash_window = null;
				if (ae == null) return;
				String action = ae.getActionCommand();
				// Both pathway-map commands read locus ids and fold values from the selected rows.
				if (action.equals("TableToPathway") || action.equals("PathArt")) {
					ArrayList<String[]> list = null;
					String[] ids_str = null, fold_str = null;
					String[] col_names = new String[] {"LOCUSID", "FOLD"}; // usually geneid and fold change
					PathwayMap.PathwayCategory cat = PathwayMap.PathwayCategory.GENE;
					// With a non-empty COMPOUND_CAS column the map is built from compound ids
					// instead of locus ids.
					if (action.equals("TableToPathway")) { // check for COMPOUND_CAS column
						ArrayList<String> ids_list = Utils.getListFromTableByCol("COMPOUND_CAS", col_map, te, false);
						if (ids_list != null && ids_list.size()>0) {
							col_names = new String[] {"COMPOUND_CAS", "FOLD"};
							cat = PathwayMap.PathwayCategory.COMPOUND;
						}
					}
					// A null result means the user cancelled, and the action ends without opening
					// anything.
					list = Utils.getSelectedListFromTableByCol(col_names, col_map, te, false, false);
					if (list != null) {
						ids_str = list.get(0);
						fold_str =  list.get(1);
					} else return; // end if user canceled
					loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
							"Loading data...");
					if (action.equals("PathArt")) {
						// Locus ids are parsed as integers; a non-numeric value throws
						// NumberFormatException.
						int[] locusid = new int[ids_str.length];
						int ix = 0;
						for (String l:ids_str)
							locusid[ix++] = new Integer(l);
						// A missing fold (null, empty or the text "null") becomes NaN rather than
						// zero.
						double[] fold = new double[fold_str.length];
						ix = 0;
						for (String f:fold_str)
							fold[ix++] = (f==null
									||f.length()<=0||f.equals("null"))?Double.NaN:new Double(f);
								
						PathArtMap pvm = new PathArtMap(locusid, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
								ArrayTrackDesk.getSharedInstance().getPathartServerURL(), fold);
					} else {
						PathwayMap pvm = new PathwayMap(ids_str, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(), fold_str, cat);
					}
					loading_splash_window.dispose();
				} else if (action.equals("Ingenuity")){
					ingenuityConnection.dataUpload(te, col_map);
					
				}else if (action.equals("Genego")){
					// Picks LOCUSID plus whichever of FOLD and PVALUE exist; the flags record
					// which list index holds which column, e.g. with only PVALUE present index 1
					// holds p-values.
					String[] col_names = new String[] {"LOCUSID"};
					boolean hasFV = false, hasPV = false;
					if (te.getColumnIndex("FOLD") != -1 && te.getColumnIndex("PVALUE") != -1 ){
						col_names = new String[] {"LOCUSID", "FOLD", "PVALUE"};
						hasPV = true;
						hasFV = true;
					}else 
						if (te.getColumnIndex("FOLD") != -1){
						col_names = new String[] {"LOCUSID", "FOLD"};
						hasFV = true;
					}else 
						if (te.getColumnIndex("PVALUE") != -1){
						hasPV = true;
						col_names = new String[] {"LOCUSID", "PVALUE"};
					}
					ArrayList<String[]> list = Utils.getSelectedListFromTableByCol(col_names, col_map, te, true, false);		
					if (list != null){
						String[] locus_s = list.get(0);
						String[] fold_s = null;
						String[] pvalue_s = null;
						if (hasFV && hasPV){
							fold_s = list.get(1);
							pvalue_s = list.get(2);
						}else if (hasFV){
							fold_s = list.get(1);
						}else if (hasPV){
							pvalue_s = list.get(1);
						}
						
						// Locus ids are converted to integers as in the pathway branch.
						int[] locusid = new int[locus_s.length];
						int ix = 0;
						for (String l:locus_s)
							locusid[ix++] = new Integer(l);
						double[] fold = null;
						if (hasFV){
							 fold = new double[fold_s.length];
							 ix = 0;
							for (String f:fold_s)
								fold[ix++] = (f==null
										||f.length()<=0||f.equals("null"))?Double.NaN:new Double(f);
						}
						double[] pvalue = null;
						if (hasPV){
							pvalue = new double[pvalue_s.length];
							 ix = 0;
							for (String p:pvalue_s)
								pvalue[ix++] = new Double(p);
						}
						System.out.println("genelist name ="+list_name);
						genegoConnection  gconn = new genegoConnection(locusid, fold, pvalue, list_name);
					} else return;
					
				}else {
					
					// Looking for spotid in the gene list
					int f_ix = te.getFirstDataRowIndex();
					int spotid_cix = ((TableColumn) col_map.get("SPOTID")).getModelIndex();
					Object spot_o = (f_ix != -1) ? te.getModel().getValueAt(f_ix, spotid_cix) : null;
					boolean has_spotid = spot_o != null;
					
					// Get the gene list from the table
					String col_name = "LOCUSID";
					String lib_name = "";
					// Maps the command to a library name; Chip_Library instead picks the id
					// column, SPOTID when the first row has one and LOCUSID otherwise.
					if (action.equals("Protein_Library"))
						lib_name = LibraryTableAction.PROTEIN_LIB;
					else if (action.equals("Gene_Library"))
						lib_name = LibraryTableAction.GENE_LIB;
					else if (action.equals("Pathway_Library"))
						lib_name = LibraryTableAction.PATHWAY_LIB;
					else if (action.equals("Orthologene_Library"))
						lib_name = LibraryTableAction.HOMO_LIB;
					else if (action.equals("Chip_Library")){
						if (has_spotid)
							col_name = "SPOTID";
						else
							col_name = "LOCUSID";
					}

					Set gene_set = null;
					// With rows selected only those are used; otherwise every row of the table.
					int num = te.getSelectedRowCount();
					if(num > 0){
						gene_set = Utils.getSelectedSetFromTableByCol(col_name, col_map, te);
					}else{
						gene_set = Utils.getAllSetFromTableByCol(col_name, col_map, te);
					}
					// An empty id set stops the action with a message naming the column.
					if (gene_set == null || gene_set.size()<1){
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), col_name+" are empty for selected records");
						return;
					}
					// The chip search by spot id needs no array name; by locus id it is restricted
					// to the experiment's array type, cached in arrayName.
					if (action.equals("Chip_Library")){
						loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
								"Loading data...");
						ChipLibraryTableAction ps = new ChipLibraryTableAction(false,ArrayTrackDesk.getSharedInstance().getConnectionHandler(),false);
						ps.actionPerformed(null);
						
						if (has_spotid)
							ps.doSearch(col_name, gene_set);
						else{
							if (arrayName == null)
								arrayName = Utils.getStringFromSql("select arraytypename from hybridization where expid="+
										exp_id+" and rownum=1");
							ps.doSearch(col_name, gene_set, arrayName);
						}
						loading_splash_window.dispose();
					}else if (action.equals("Keymolnet") || action.equals("Goffa")){

						// With nothing selected all rows are selected for the read below and the
						// selection is cleared again afterwards.
						boolean selected_all = false;
						if (te.getSelectedRowCount() == 0){
							te.selectAll();
							selected_all = true;
						}
						String[] col_names = new String[] {col_name, "FOLD"};
						ArrayList<String[]> list = Utils.getSelectedListFromTableByCol(col_names, col_map, te, false, false);		
						if (list != null && list.get(0)!=null){
							String[] geneid_strs = list.get(0);
							String[] fold_strs = list.get(1);
							// Fold and id arrays must line up one to one; a length mismatch
							// throws.
							if (fold_strs != null && fold_strs.length != geneid_strs.length)
									throw new IllegalArgumentException("Got mismatched fold and geneid arrays");
							// Ids are parsed as integers, so this branch needs numeric ids in the
							// chosen column.
							int[] locusids = new int[geneid_strs.length];
							for (int ix = 0; ix < geneid_strs.length; ix++)
								locusids[ix] = Integer.parseInt(geneid_strs[ix]);
							if (action.equals("Keymolnet")) {
								KeyMolNetAdaptor kmna = new KeyMolNetAdaptor(locusids, ArrayTrackDesk.getSharedInstance().getKeyMolNetServerURL());
							}else {
								loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
										"Loading input data...");
								LibraryHelper.pd("Start getting Arraytype name ..");
								String array_name = null;
								// The array type comes from the first row's spot when there is
								// one, otherwise from the experiment's first hybridization.
								if (has_spotid)
									array_name = Utils.getStringFromSql("select arraytypename from spot where spotid="+spot_o.toString()+" and rownum=1");
								else
									array_name = Utils.getStringFromSql("select arraytypename from hybridization where expid="+exp_id+" and rownum=1");
								LibraryHelper.pd("Finish getting Arraytype name ..");
								double[] folds = null;
								if (fold_strs != null){
									folds = new double[fold_strs.length];
									for (int ix = 0; ix < fold_strs.length; ix++)
										folds[ix] = (fold_strs[ix] == null
											||fold_strs[ix].length()<=0||fold_strs[ix].equals("null"))?Double.NaN:new Double(fold_strs[ix]);
								}
								LibraryHelper.pd("Get fold value ..");
								loading_splash_window.dispose();
								new createGeneOntologyInterface(locusids, 
										ArrayTrackDesk.getSharedInstance().getPathwayConnectString(), 
										ArrayTrackDesk.getSharedInstance().getConnStr(),array_name, folds);
							}
							if (selected_all) te.clearSelection();
						} else return; // if user canceled
						
					} 
					else {
						// Remaining library commands search the chosen library by the id set.
						loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
								"Loading data...");
						LibraryTableAction lta = new LibraryTableAction(false,ArrayTrackDesk.getSharedInstance().getConnectionHandler(), lib_name, false);
						lta.doSearch(col_name, gene_set);
						loading_splash_window.dispose();
					}

					// A second dispose after the branch; all branches reaching here share this
					// final cleanup.
					if (loading_splash_window != null)	loading_splash_window.dispose();

					return;
					
				}
			} };
			// Library menu added to the table's menu bar; a separate instance is built below for
			// the right-click menu.
			JMenu library_menu = createLibMenu(lib_action);
			te.getMenuBar().add(library_menu);
			
			JMenu genelist_menu = new JMenu("GeneList");
			te.getMenuBar().add(genelist_menu);
			
			// Copies the selected rows into a new list through
			// promptCreateNewGeneListFromSelected.
			JMenuItem new_genelist_from_selected_mi = new JMenuItem("Create new genelist from selected rows");
			genelist_menu.add(new_genelist_from_selected_mi);
			
			// The experiment id and list name are captured for the listener.
			final long old_exp_id = exp_id;
			final String old_list_name = list_name;
			new_genelist_from_selected_mi.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						promptCreateNewGeneListFromSelected(te, old_exp_id, old_list_name);
					} } );
	
			JMenuItem genelist_annot_mi = new JMenuItem("Autofill Gene Annotation");
			genelist_annot_mi.setActionCommand("Sig_Annotation");
			genelist_annot_mi.addActionListener(annotation_action);
			genelist_menu.add(genelist_annot_mi);
			
			JMenuItem genelist_notes_mi = new JMenuItem("GeneList Notes");
			genelist_notes_mi.setActionCommand("Sig_Notes");
			genelist_notes_mi.addActionListener(notes_action);
			genelist_menu.add(genelist_notes_mi);
				
			// Log info is offered only for schema version 16.0 or later.
			if (ArrayTrackDesk.getSharedInstance().getSchemaVersion().compareTo(new BigDecimal("16.0"))>=0){
				JMenuItem sigLogViewItem = new JMenuItem("Log Info");
	 			sigLogViewItem.addActionListener(new ActionListener() {
	  					public void actionPerformed(ActionEvent ae) {
	  						LogExport.ShowGeneListLogInfo(exp_id, Utils.escapeQuotes(list_name), 
	  								/*readOnly=*/false);											
	  		}} );
	 			// The read-only call decides whether the item is added at all; the item itself
	 			// opens the log in editable mode.
	 			if (LogExport.ShowGeneListLogInfo(exp_id, Utils.escapeQuotes(list_name), /*readOnly=*/true))
	 				genelist_menu.add(sigLogViewItem);
			}
	 			
	 		JMenuItem flip_fold_mi = new JMenuItem("Inverse Fold Change");
	 		flip_fold_mi.addActionListener(flip_fold_action);
	 		// Flip fold is offered only to named users with update rights on this experiment.
	 		if (!userNameUpper.equals("ANONYMOUS")
	 				&& ArrayTrackDesk.getSharedInstance().getUpdateableExpIds().contains(exp_id)) {
	 			genelist_menu.add(flip_fold_mi);
			}
			
			JToolBar toolbar = te.getToolBar();
			int num = toolbar.getComponentCount();
			// Removes toolbar components from the end down to index 2, keeping the first two and
			// replacing the rest with the buttons below.
			for (int i=num-1; i>1; i--)
				toolbar.remove(i);
			JButton chiplib_button = new JButton("Chip Lib", ImageIcons.getChipCompIcon());
			chiplib_button.setActionCommand("Chip_Library");
			chiplib_button.addActionListener(lib_action);
			JButton genelib_button = new JButton("Genes", ImageIcons.getGeneIcon());
			genelib_button.setActionCommand("Gene_Library");
			genelib_button.addActionListener(lib_action);
			JButton proteinlib_button = new JButton("Proteins", ImageIcons.getProteinIcon());
			proteinlib_button.setActionCommand("Protein_Library");
			proteinlib_button.addActionListener(lib_action);
			JButton pathwaylib_button = new JButton("Pathways", ImageIcons.getPathwayIcon());
			// Narrow arrow button beside the pathway button; both toggle the same popup.
			JButton da_button = new JButton(ImageIcons.getDownArrowIcon());
			da_button.setPreferredSize(new Dimension(15,28));
			da_button.setMaximumSize(new Dimension(15,28));
			da_button.setMinimumSize(new Dimension(15,28));
			da_button.revalidate();
			JLabel sep = new JLabel("");
			sep.setPreferredSize(new Dimension(10,28));
			sep.setMaximumSize(new Dimension(10,28));
			sep.setMinimumSize(new Dimension(10,28));
			sep.revalidate();
			final JPopupMenu pathway_popup = new JPopupMenu("Pathway");
			// Shows the popup under the pathway button, or hides it if it is already visible.
			ActionListener popaction = new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					if (!pathway_popup.isVisible())
						pathway_popup.show(pathwaylib_button, pathwaylib_button.getWidth()/2, pathwaylib_button.getHeight());
					else
						pathway_popup.setVisible(false);
				}
			};
			da_button.addActionListener(popaction);
			pathwaylib_button.addActionListener(popaction);
			JMenuItem kegg_button = new JMenuItem("KEGG", ImageIcons.getKeggIcon());
			kegg_button.setActionCommand("TableToPathway");
			kegg_button.addActionListener(lib_action);
			pathway_popup.add(kegg_button);
			JMenuItem pathart_button = new JMenuItem("PathArt", ImageIcons.getPathartIcon());
			pathart_button.setActionCommand("PathArt");
			pathart_button.addActionListener(lib_action);
			pathway_popup.add(pathart_button);
			JMenuItem ingenuityButton = new JMenuItem("Ingenuity", ImageIcons.getIngenuityIcon());
			ingenuityButton.setActionCommand("Ingenuity");
			ingenuityButton.addActionListener(lib_action);
			pathway_popup.add(ingenuityButton);
			JMenuItem genegoButton = new JMenuItem("GeneGo MetaCore", ImageIcons.getGeneGoIcon());
			genegoButton.setActionCommand("Genego");
			genegoButton.addActionListener(lib_action);
			pathway_popup.add(genegoButton);
			JMenuItem km_button = new JMenuItem("Keymolnet", ImageIcons.getKeymolnetIcon());
			km_button.setActionCommand("Keymolnet");
			km_button.addActionListener(lib_action);
			JButton goffa_button = new JButton("GOFFA", ImageIcons.getGOFFAIcon());
			goffa_button.setActionCommand("Goffa");
			goffa_button.addActionListener(lib_action);		
			JButton ortholib_button = new JButton("Orthologene", ImageIcons.getHomoIcon());
			ortholib_button.setActionCommand("Orthologene_Library");
			ortholib_button.addActionListener(lib_action);
			
			JButton notes_button = new JButton("GeneList Notes");
			notes_button.setActionCommand("Sig_Notes");
			notes_button.addActionListener(notes_action);
			
			toolbar.add(chiplib_button);
			toolbar.add(genelib_button);
			toolbar.add(proteinlib_button);
			toolbar.add(pathwaylib_button);
			toolbar.add(da_button);
			toolbar.add(sep);
			toolbar.add(goffa_button);
			toolbar.add(ortholib_button);

			// A distinct menu instance is needed because a Swing menu can sit in only one parent.
			final JMenu libMenu = createLibMenu(lib_action);

			// Left click raises an open bar chart for the clicked spot; right click extends the
			// table's context menu with library, bar chart, viewer-highlighting and notes items.
			te.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					int f_ix = te.getFirstDataRowIndex();
					// An empty table ignores clicks.
					if (f_ix == -1)	return; // no contents
					int spotid_cix = ((TableColumn) col_map.get("SPOTID")).getModelIndex();
					Object o = te.getModel().getValueAt(f_ix, spotid_cix);
					boolean has_spotid = o != null;
					if (SwingUtilities.isLeftMouseButton(me)) {
						// Only acts when bar charts are open and the list has spot ids; the
						// selected row's spot id is the map key.
						if (barchartMap != null && barchartMap.size() > 0) {
							if (has_spotid) {
								int sel_row_ix = te.getSelectedRow();
								o = te.getModel().getValueAt(sel_row_ix, spotid_cix);
								if (o != null) {
									Long spot_id = new Long(o.toString());
									if (barchartMap.containsKey(spot_id)) {
										GeneBarChartInternalFrame gbci = barchartMap.get(spot_id);
										if (gbci != null) gbci.toFront();
									}
								}
							}
						}
					} else if (SwingUtilities.isRightMouseButton(me)) {
						// Items are added to the table's own context menu each time it is opened
						// by a right click.
						JPopupMenu popup=te.getMainContextMenu();
						if (popup==null)
							return;
						final JMenuItem bar_item=new JMenuItem("Bar Chart",ImageIcons.getBarChartIcon());
						JMenuItem viewer_item=new JMenuItem("Mark selected spots in open viewers",ImageIcons.getViewerIcon());
						JMenuItem sigNotesItem = new JMenuItem("GeneList Notes");
						sigNotesItem.setActionCommand("Sig_Notes");
						sigNotesItem.addActionListener(notes_action);
						// The library menu instance moves here from wherever it was last shown.
						popup.add(libMenu); // right click add library
						popup.add(bar_item);
						popup.add(viewer_item);
						popup.add(sigNotesItem);
						popup.show((Component) me.getSource(), (int) me.getX(), (int) me.getY());
						// Sends the spot ids of the selected rows to every open array data viewer
						// to highlight; lists without spot ids get a message instead.
						viewer_item.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent ae){
								if (!has_spotid) {
									JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),"This function can't run without spotid infomation.");
									return;
								}
								// Rows without a spot id are skipped; an empty result ends the
								// action without calling the viewers.
								int[] sel_rows_ix = te.getSelectedRows();
								Set<Long> spotid_set = new HashSet<Long>(sel_rows_ix.length);
								for (int i=0; i < sel_rows_ix.length;i++) {
									Object o = te.getModel().getValueAt(sel_rows_ix[i], spotid_cix);
									if (o != null)
										spotid_set.add(new Long(o.toString()));
								}
								if (spotid_set != null && spotid_set.size() >  0) {
									List vwrs = ArrayTrackDesk.getSharedInstance().getOpenArrayDataViewers(null);
									Iterator it = vwrs.iterator();
									while (it.hasNext()) {
										IArrayDataView vwr = (IArrayDataView) it.next();
										vwr.hilightSpotIds(spotid_set);
									}
								} else return;
							}
						});
						
						// Opens one bar chart per selected row, at most five rows.
						bar_item.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent ae){
								int[] sel_rows_ix = te.getSelectedRows();
								// More than five selected rows stops the action with a message.
								if (sel_rows_ix != null && sel_rows_ix.length > 5) {
									JOptionPane.showMessageDialog(te,"Please select 5 genes at the most");
									return;
								}
								int locusid_cix = ((TableColumn) col_map.get("LOCUSID")).getModelIndex();
								int gene_name_cix = ((TableColumn) col_map.get("GENENAME")).getModelIndex();
								int gene_bank_cix = ((TableColumn) col_map.get("GENEBANKACC")).getModelIndex();
								// The action returns only when all four id columns are missing
								// from the table.
								if (locusid_cix == -1 && gene_name_cix == -1 && gene_bank_cix == -1  && spotid_cix == -1) return;
								for (int i=0; i < sel_rows_ix.length;i++) {
									long spot_id = -1;
									Object o = te.getModel().getValueAt(sel_rows_ix[i], spotid_cix);
									if(o != null)
										spot_id = new Long(o.toString());
									String locusid = null;
									o = te.getModel().getValueAt(sel_rows_ix[i],locusid_cix);
									if (o != null)
										locusid = o.toString();
									String gene_name = null;
									o = te.getModel().getValueAt(sel_rows_ix[i],gene_name_cix);
									if (o != null)
										gene_name = o.toString();
									String gene_bank = null;
									o = te.getModel().getValueAt(sel_rows_ix[i],gene_bank_cix);
									if (o != null)
										gene_bank = o.toString();	
									String gene_type = null;
									String gene_id = null;
									// Picks the id to chart in this order: gene name unless it is
									// "NA" in any case, then locus id, accession, and finally spot
									// id; a row with none stops the loop with a message.
									if (gene_name != null && !gene_name.toUpperCase().equals("NA")){
										gene_type = "GENENAME";
										gene_id = gene_name;
									}else if (locusid != null){
										gene_type = "LOCUSID";
										gene_id = locusid;
									}else if(gene_bank != null){
										gene_type = "GENEBANKACC";
										gene_id = gene_bank;
									}else if (spot_id != -1){
										gene_type = "SPOTID";
										gene_id = spot_id+"";
									}
									if (gene_id == null){
										JOptionPane.showMessageDialog(te,"No gene ID is specified.");
										return;
									}
									Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
											"Loading Bar Chart...");
									GeneBarChartInternalFrame gcif = null;
									// The experiment title labels the chart.
									String exp_name = Utils.getStringFromSql("select exptitle from exp where expid = "+exp_id);
									// Charts with a spot id use the normalized or raw data mode
									// and are stored in barchartMap so a later left click can
									// raise them; charts without one are not stored.
									if (spot_id != -1) {
										gcif = new GeneBarChartInternalFrame(gene_type, gene_id, spot_id,
												exp_name, ((has_normalized_data) ? "normalized" : "raw"));
										if (barchartMap == null) barchartMap = new HashMap<Long,GeneBarChartInternalFrame>();
										barchartMap.put(spot_id, gcif);
									} else {
										gcif = new GeneBarChartInternalFrame(gene_type, gene_id, null, exp_name);
									}
									loading_splash_window.dispose();
								}
							}
						});
					}
				}
			});

			return te;
	} // end display gene list

	// This displays the SysTox far differently then all the other methods
	@SuppressWarnings(value="unchecked")
	public void displaySysToxVennDiagram(String mode, List<SigGeneList> genelist){
		
		// Opens the comparison view for the KEGG, PATHART and GeneOntology modes; the first two
		// lists, and a third if there is one, are loaded into preview tables, and each gets an
		// array type and organism.
		JInternalFrame vennFrame = new JInternalFrame("Venn Diagram", true, true, true, true);
		ArrayTrackDesk.getSharedInstance().getDesktopPane().add(vennFrame);
		ArrayTrackDesk.getSharedInstance().toFront();
		SysToxVennDiagram vd = new SysToxVennDiagram(vennFrame);
		// Tab index 1 is selected before the lists are loaded.
		vd.getTabbedPane().setSelectedIndex(1);
		vd.setMode(mode);
		String sel_sql = "select * from significant_genelist where expid=? and genelist_name=?";
		// Reads lists 0 and 1 unconditionally, so the list must hold at least two entries.
		SigGeneList gl = genelist.get(0);
		long expid_a = gl.expId();
		String list_name_a = gl.name();
		vd.getATextField().setText(list_name_a);
		vd.getATable().setName(list_name_a);
		vd.a_SigListType = gl.getSigListType();
		ArrayList spotid_a = new ArrayList();
		// getTableModel also records the list's first non-null spot id in spotid_a, which decides
		// how the array type is found below.
		TableModel model_a = getTableModel(sel_sql, 
				expid_a, list_name_a, spotid_a);  
		if (model_a != null)
			vd.loadPreviewTable("A", vd.getATable(), model_a);	
		
		gl = genelist.get(1);
		long expid_b = gl.expId();
		String list_name_b = gl.name();
		vd.getBTextField().setText(list_name_b);
		vd.getBTable().setName(list_name_b);
		vd.b_SigListType = gl.getSigListType();
		ArrayList spotid_b = new ArrayList();
		TableModel model_b = getTableModel(sel_sql, expid_b, list_name_b, spotid_b);  
		if (model_b != null)
			vd.loadPreviewTable("B", vd.getBTable(), model_b);
		
		long expid_c=-1;
		ArrayList spotid_c = new ArrayList();
		// The third list is loaded only when exactly three are given.
		if (genelist.size() == 3) {
			gl = genelist.get(2);
			expid_c = gl.expId();
			String list_name_c = gl.name();
			vd.getCTextField().setText(list_name_c);
			vd.getCTable().setName(list_name_c);
			vd.c_SigListType = gl.getSigListType();
			TableModel model_c = getTableModel(sel_sql, expid_c, list_name_c, spotid_c);  
			if (model_c != null)
				vd.loadPreviewTable("C", vd.getCTable(), model_c);
		}
		// With a spot id the array type comes from that spot; otherwise from the experiment's
		// first hybridization.
		String spot_sql = "select s.arraytypename, upper(a.category) "+
				"from spot s, arraytype a  where s.arraytypename = a.arraytypename and s.spotid= ? ";
		String hyb_sql = "select h.arraytypename, upper(a.category) "+
				"from hybridization h, arraytype a  where h.arraytypename = a.arraytypename and h.expid= ? and rownum=1 ";
		try{
			String[] a_o;
			// Each list's type and organism are set independently, so lists from different arrays
			// keep their own types.
			if (spotid_a.size()  > 0)
				a_o = getArrayTypeAndOrg(spot_sql, new Long(spotid_a.get(0).toString()));
			else
				a_o = getArrayTypeAndOrg(hyb_sql, expid_a);
			vd.setAArrayType(a_o[0], a_o[1]);
			String[] b_o;
			if (spotid_b.size()  > 0)
				b_o = getArrayTypeAndOrg(spot_sql, new Long(spotid_b.get(0).toString()));
			else
				b_o = getArrayTypeAndOrg(hyb_sql, expid_b);
			vd.setBArrayType(b_o[0], b_o[1]);
			if (genelist.size() == 3){
				String[] c_o;
				if (spotid_c.size()  > 0)
					c_o = getArrayTypeAndOrg(spot_sql, new Long(spotid_c.get(0).toString()));
				else
					c_o = getArrayTypeAndOrg(hyb_sql, expid_c);
				vd.setCArrayType(c_o[0], c_o[1]);
			}
		}catch (SQLException sqle){
			System.out.println("get arraytype and organism, error:"+sqle.getMessage());
		}
	}
	
	private String[] getArrayTypeAndOrg(String sql, long v) throws SQLException{
		// Returns {array type name, organism}; HUMAN, RAT and MOUSE become species names and any
		// other category becomes "OTHERS". With no row both entries stay null, and a null category
		// leaves the organism null.
		String[] val=new String[2];
		PreparedStatement pstmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(sql);
		pstmt.setLong(1,v);
		ResultSet rs = pstmt.executeQuery();
		if (rs.next()){
			val[0] = rs.getString(1);
			String org = rs.getString(2);
			if (org != null){
				org = org.trim();
				if (org.equals("HUMAN"))
					val[1] = "Homo sapiens";
				else if (org.equals("RAT"))
					val[1] = "Rattus norvegicus";
				else if (org.equals("MOUSE"))
					val[1] = "Mus musculus";
				else
					val[1] = "OTHERS";
			}
		}
		rs.close();
		pstmt.close();
		return val;
	}
	
	/**
	 * Brings up the Venn Diagram with data. The KEGG, PATHART and GeneOntology modes are shown by the SysTox Venn diagram instead.
	 *
	 * @param cmd the name of the field to base the venn diagram on e.g. GENENAME or LOCUSID, or one of the SysTox modes
	 * @param genelist the two or three gene lists to compare
	 */
	
	public void displayVennDiagram(String cmd, List<SigGeneList> genelist) {
		// The three comparison modes are routed by reference comparison (==) on the command
		// string.
		if (cmd == "By KEGG" || cmd == "By PATHART" || cmd == "By GeneOntology"){
			displaySysToxVennDiagram(cmd, genelist);
			return;
		}

		// Any other command names the id column to compare on, e.g. LOCUSID or GENENAME.
		String by_id = cmd;
		try {
			// A wrong list count only shows a warning; the method then continues with the lists it
			// has.
			if (genelist.size() != 2 && genelist.size() != 3){
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"You must select two or three genelist for drawing Venn Diagram.",
					"Requirements", JOptionPane.INFORMATION_MESSAGE);
				
			}
			JInternalFrame vennFrame = new JInternalFrame("Venn Diagram on "+by_id, true, true, true, true);
			ArrayTrackDesk.getSharedInstance().getDesktopPane().add(vennFrame);
			final VennDiagram vd = new VennDiagram(vennFrame);
			JPanel north_panel = vd.getNorthVennPanel();
			north_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			final JCheckBox fold_ck = new JCheckBox("Consider fold change direction",false);
			north_panel.add(fold_ck);
			// Remove the table tabs.
			JTabbedPane jtp = vd.getTabbedPane();
			// Removes every tab but the first, leaving only the diagram.
			for (int i=jtp.getTabCount()-1; i>0; i--)
				jtp.remove(i);
			
			final VennDiagramPanel vdp = vd.getVennPanel();
			
			// Numeric ids (LOCUSID, SPOTID) use the numeric scratch table and all others the
			// character one, so the EXISTS filters compare like types.
			final String temp_table = (by_id.toUpperCase().equals("LOCUSID") || by_id.toUpperCase().equals("SPOTID")) ? 
					"SCRATCH_NUM_GENEIDS" : "SCRATCH_CHAR_GENEIDS"; 
			
			final Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
			// The shared desktop connection is switched to manual commit for the scratch-table
			// work below.
			conn.setAutoCommit(false);

			// One query returns each list's ids prefixed with "+" or "-" by fold direction.
			HashMap<SigGeneList, Set> map = getSetsForGeneLists(by_id, genelist);
			
			SigGeneList gl = genelist.get(0);
			final long expid_a = gl.expId();
			final String list_name_a = gl.name();
			final Set a = map.get(gl);
			// Selects the list's rows whose id is in the scratch table; GENENAME is compared in
			// upper case because the sets hold upper-cased names.
			String filter_a = "expid = " + expid_a +" and genelist_name = '" + Utils.escapeQuotes(list_name_a)+"'"+
				" and EXISTS (select t.geneid from "+temp_table+" t where "+
				(by_id.toUpperCase().equals("GENENAME") ? "UPPER(" + by_id+")" : by_id) +
				"=t.geneid) ";

			gl = genelist.get(1);
			final long expid_b = gl.expId();
			final String list_name_b = gl.name();
			final Set b = map.get(gl);
			String filter_b = "expid = " + expid_b +" and genelist_name = '" + Utils.escapeQuotes(list_name_b)+"'"+
				" and EXISTS (select t.geneid from "+temp_table+" t where "+
				(by_id.toUpperCase().equals("GENENAME") ? "UPPER(" + by_id+")" : by_id) +
				"=t.geneid) ";
			
			final Set c;
			final String list_name_c;
			final long expid_c;
			final String filter_c;
			
			if (genelist.size() == 3){
				gl = genelist.get(2);
				expid_c = gl.expId();
				list_name_c = gl.name();
				c = map.get(gl);
				filter_c ="expid = " + expid_c +" and genelist_name = '" + Utils.escapeQuotes(list_name_c)+"'"+
					" and EXISTS (select t.geneid from "+temp_table+" t where "+
					(by_id.toUpperCase().equals("GENENAME") ? "UPPER(" + by_id+")" : by_id) +
					"=t.geneid) ";
			}else {
				c = null;
				expid_c = -1;
				list_name_c = null;
				filter_c = null;
			}
			
			// Lists with no ids for the chosen column are named in a single warning.
			String msg = "";
			if (a == null)	msg += " " + list_name_a;
			if (b == null)	msg += " " + list_name_b;
			if (genelist.size() == 3 && c == null)	msg += " " + list_name_c;					
				
			if (msg.length() > 1) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"For the specified ID, data set " + msg + " is/are empty.");
			}
			// The diagram starts with signs stripped, so an id counts as shared whatever its fold
			// direction.
			if (a != null) vdp.setA(removeSignalOnSet(a), list_name_a); // if sets are null an error message is displayed in the panel.
			if (b != null) vdp.setB(removeSignalOnSet(b), list_name_b);

			if (c != null) vdp.setC(removeSignalOnSet(c), list_name_c);

			vdp.drawVenn();

			final String by_id_ = by_id;


			JPopupMenu popup = vdp.getVennPopupMenu();
			JMenu data_view_menu = new JMenu("Highlighted Data View");
			JMenuItem id_mi = new JMenuItem("ID only");
			JMenuItem data_mi = new JMenuItem("Original data");
			id_mi.setActionCommand("ID");
			data_mi.setActionCommand("DATA");
			data_view_menu.add(id_mi);
			data_view_menu.add(data_mi);

			// Redraws from the original signed sets; with the box ticked "+123" and "-123" stay
			// distinct, so shared ids must also agree on fold direction.
			fold_ck.addChangeListener(new ChangeListener(){
					public void stateChanged(ChangeEvent ae) {
						// Copies are made so the original signed sets stay intact for the next
						// toggle.
						HashSet a_set = new HashSet(a);
						HashSet b_set = new HashSet(b);
                                                HashSet c_set = null;
                                                if (c != null)  c_set = new HashSet(c);
						if (!fold_ck.isSelected()) {
							a_set = removeSignalOnSet(a_set);
							b_set = removeSignalOnSet(b_set);
                                                        if (c_set != null)  c_set = removeSignalOnSet(c_set);
						}
						vdp.clearPanel();
						if (a_set != null) vdp.setA(a_set, list_name_a);
						if (b_set != null)  vdp.setB(b_set, list_name_b);
                                                if (c_set != null)  vdp.setC(c_set, list_name_c);
						vdp.drawVenn();
					} });
			// Writes the ids of the highlighted region into the scratch table, then shows either
			// the ids alone or the full rows of each list that takes part in that region.
			ActionListener data_view = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					String sql = "";
					// A null selection means no region was clicked, and the action stops with a
					// message.
					HashSet set = (HashSet) vdp.getSelectedSet();
					Set<String> field = vdp.getSelectedFields();
					if (set == null){
						JOptionPane.showMessageDialog(vdp, "Need to highlight area first by mouse click.");
						return;
					}
					try {
						set = removeSignalOnSet(set);
						conn.commit(); // release the lock on Scratch table
						// The ids are stripped of signs before insertion, matching the unsigned
						// columns in the filters.
						Utils.insertIntoTempTable(temp_table, set, conn);
						String cmd = ae.getActionCommand();
						if (!cmd.equals("ID")) {			// original data view	
							// Each table is built in a task that this dialog runs, tracks and can
							// cancel.
							final ProgressDialogEx prog_dlg = new ProgressDialogEx(ArrayTrackDesk.getSharedInstance(), "Loading Data", false);
							prog_dlg.setShowLogPanel(false);
							prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350,100));
							// The executor is handed to the dialog, which submits the queued
							// tasks.
							ExecutorService executor = Executors.newCachedThreadPool();
							prog_dlg.setVisible(true);
							prog_dlg.setExecutor(executor);
							FutureTask<TableEdit> task = null;
							// One table per list (A, B or C) in the highlighted region.
							for (final String c:field){														
								try{
									// Pauses one second before each table, and checks for a cancel
									// after each pause.
									Thread.currentThread().sleep(1000);
								}catch (InterruptedException e){
									e.printStackTrace();
								}
								if (prog_dlg.isCanceled()){
									
									prog_dlg.cancel();
									break;
								}
								// The window is created here, on the listener's thread; only the
								// query and menus run in the task.
								TableEdit te = null;
								if (c.equals("A")) {
									System.out.println("filter_a="+filter_a);
									te = createTable(filter_a, conn, expid_a, list_name_a, list_name_a,"/*+ rule */");
								}else if (c.equals("B")) {	
									System.out.println("filter_b="+filter_b);
									te = createTable(filter_b, conn, expid_b, list_name_b, list_name_b,"/*+ rule */");
								}else if (c.equals("C")) {
									System.out.println("filter_c="+filter_c);
									te = createTable(filter_c, conn, expid_c, list_name_c, list_name_c,"/*+ rule */");
								}
								final TableEdit tbet = te;
							    // The task runs buildTable for the matching list with its filter
							    // and hint.
							    task = new FutureTask<TableEdit>(new Callable<TableEdit>(){
									public TableEdit call() throws Exception{
										TableEdit t = null;
										if (c.equals("A")) {
											t = buildTable(filter_a, conn, expid_a, list_name_a, list_name_a,"/*+ rule */", tbet);
										}else if (c.equals("B")) {
											t = buildTable(filter_b, conn, expid_b, list_name_b, list_name_b,"/*+ rule */", tbet);
										}else if (c.equals("C")) {
											t = buildTable(filter_c, conn, expid_c, list_name_c, list_name_c, "/*+ rule */",tbet);
										}
										return t;
									}
								}){ // override FutureTask's cancel method
									// A cancel first fires an action event on the table with
									// command "b", then cancels the task normally.
									public boolean cancel(boolean b){
									System.out.println("cancel future override....");
									tbet.actionPerformed(new ActionEvent(tbet, ActionEvent.ACTION_PERFORMED, "b"));
									return super.cancel(b);
								}
									// On finish, cancelled or not, the dialog is told the task is
									// done.
									protected void done(){
										System.out.println("C = " + c + " is done"
												+isDone()+" is cancelled "+isCancelled());	
										super.done();
										System.out.println("C = " + c + " is done"
												+isDone()+" is cancelled "+isCancelled());												
										prog_dlg.done();
									
										System.out.println("C = " + c + " is done"
												+isDone()+" is cancelled "+isCancelled());
									}
								};
								// Tasks are queued in the dialog and started together after the
								// loop.
								prog_dlg.addFuture(task);
							}
							// Starts all queued tasks on the executor.
							prog_dlg.submitTasks();
						} else {
							// The ID view shows the scratch table contents labelled by the id
							// column.
							Utils.displaySqlTable("select * from "+temp_table, by_id_, conn, ArrayTrackDesk.getSharedInstance().getConnStr());
						}
					} catch (SQLException se) {
						System.out.println("SQL error:" + se.getMessage());
					}
				}
			};
			id_mi.addActionListener(data_view);
			data_mi.addActionListener(data_view);
			popup.add(data_view_menu);
		} catch (SQLException sqle) {
			System.out.println("SQL error:" + sqle.getMessage());
		}
	}	
		
	/**
	* given a list of floats as strings or other non geneid values, removes the leading
	* signal strings such as - and +, as we don't need those for comparison.
	*
	* @param set the list of geneid's.
	* @return a new <code>HashSet</code> containing the trimmed values
	*/
	protected HashSet removeSignalOnSet(Set set) {
		// Strips one leading "+" or "-" from each value, e.g. "-123" becomes "123", so "+123" and
		// "-123" merge into one entry; values without a sign pass through unchanged.
		HashSet new_set = new HashSet(set.size());
		Iterator it = set.iterator();
		while (it.hasNext()) {
			String s = it.next().toString();
			if (s != null) {
				// Only the first character is examined, so "--5" becomes "-5".
				if (s.startsWith("+") || s.startsWith("-")) s = s.substring(1);
			}
			new_set.add(s);
		}
		return new_set;
	}
	
	private void writeSelectedRowsToFile(TableEdit te, File file) {
        try {
        	// Writes a tab-separated header of visible column names, then each selected row on its
        	// own line; the file does not end with a newline.
        	BufferedWriter out = new BufferedWriter(new FileWriter(file));
        	int[] rows = te.getSelectedRows();
        	int col = 0;
        	out.write(te.getColumnName(col));
        	for (col=1; col < te.getColumnCount(); col++)
        		out.write("\t" + te.getColumnName(col));
        	for (int row : rows) {
        		for (col=0; col < te.getColumnCount(); col++)
        			if (col == 0) out.write("\n" + te.getValueAt(row, col).toString());
        			else out.write("\t" + te.getValueAt(row, col).toString());
        	}
        	out.close();
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
		}
	}
	
	/**
	 * Copies the selected rows into a new list in the same experiment, or into a file, depending
	 * on what the user enters in the dialog.
	 */
	protected void promptCreateNewGeneListFromSelected(TableEdit te, long exp_id, String parent_genelist_name) {
		if (te.getSelectedDataRowIndexes().size() == 0) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"You must first select one or more rows that you want in the new gene list.",
					"Select Rows", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// This lets the user choose the name of the new gene list
		Connection conn = null;
		Statement stmt = null;
		boolean committed = false; 
		try {
			Map<String, Long> all_permissible_exp_ids_by_name = ArrayTrackDesk.getSharedInstance().getExpIdsByNameEnablingGenelistCreation();
			// Only the current experiment is passed to the dialog, so it is the one target
			// offered.
			Map<String, Long> map = new HashMap<String, Long>();
			for (String str: all_permissible_exp_ids_by_name.keySet())	
				if (all_permissible_exp_ids_by_name.get(str).equals(exp_id)) {
					map.put(str, exp_id);
					break;
				}
			// A null result is a cancel; a one-entry map holds only FILEPATH and means export to a
			// file.
			Map<String, String> input = SignificanceTestResults.getUserInputForGeneList(map); // allows creating a genelist from current experiment or writing to a file
			if (input == null) return;
			// The file gets the visible columns of the selected rows, not database columns.
			if (input.size()==1)	writeSelectedRowsToFile(te, new File(input.get("FILEPATH")));
			else {
				conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
				conn.setAutoCommit(false);
				// The new header row records the source list in its description; an empty group
				// name stores NULL.
				String ins_str = "INSERT INTO Significant_genelist_file (genelist_name, expid, description, group_name)\n" +
					"VALUES('" +  Utils.escapeQuotes(input.get("LISTNAME")) + "', " + input.get("EXPID") + ", " +
					"'Selected items from " + Utils.escapeQuotes(parent_genelist_name) + "'," +
					(input.get("GROUPNAME") != "" ? "'"+Utils.escapeQuotes(input.get("GROUPNAME"))+"'" : "NULL") + ")";
				stmt = conn.createStatement();
				stmt.executeUpdate(ins_str);
				// Model indexes of the selected data rows, used to duplicate them below.
				IntVector data_rixs = te.getSelectedDataRowIndexes();			
				// use the insert row feature to duplicate the selected rows, set their gene list name to the new list
				// and finally do the actual db insert of the new recs
				while (te.getLastInsertRowIndex() != -1) te.removeInsertRow(te.getLastInsertRowIndex()); // ensure no insert rows
				// Each selected row becomes a pending insert row; leftover insert rows were
				// removed just before so none from earlier edits get inserted.
				for (int i=0; i < data_rixs.size(); i++)	te.duplicateRowToInsertRow(data_rixs.get(i));
				// Every pending row gets the new list name, so the copies land in the new list
				// while the originals stay unchanged.
				int listname_mcix = te.getModel().getColumnIndexIgnoreCase("GENELIST_NAME");
				if (te.getFirstInsertRowIndex() != -1) {
					for (int rix = te.getFirstInsertRowIndex(); rix <= te.getLastInsertRowIndex(); rix++)
						te.getModel().setValueAt(input.get("LISTNAME"), rix, listname_mcix);
				}
				// Inserts the pending rows on this transaction's connection, so header and gene
				// rows commit together.
				te.insertAll(conn); // insert the duplicated rows into the database
				conn.commit();
				committed = true;
				ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
			}
		} catch (SQLException se) {
			se.printStackTrace();
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"Error accessing the database: " + se, "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if (stmt != null) stmt.close();
				if (conn != null) {
					// Any failure before the commit rolls back the header row and any copied rows.
					if (!committed) {
						conn.rollback();
					}
					conn.close();
				}
			} catch (SQLException se) {
				System.err.println(se);
			}
		}
	}
	protected JMenu createLibMenu(ActionListener lib_action){
		// Builds the library menu; each item sends its action command to lib_action, which does
		// the work.
		JMenu libMenu = new JMenu("Library");
		JMenuItem geneLibItem = new JMenuItem("Gene Library", ImageIcons.getGeneIcon());
		geneLibItem.setActionCommand("Gene_Library");
		geneLibItem.addActionListener(lib_action);
		JMenuItem proteinLibItem = new JMenuItem("Protein Library", ImageIcons.getProteinIcon());
		proteinLibItem.setActionCommand("Protein_Library");
		proteinLibItem.addActionListener(lib_action);
		JMenu pathwayLibMenu = new JMenu("Pathway Library");
		JMenuItem keggLibItem = new JMenuItem("KEGG", ImageIcons.getKeggIcon());
		keggLibItem.setActionCommand("TableToPathway");
		keggLibItem.addActionListener(lib_action);
		JMenuItem pathartLibItem = new JMenuItem("Path Art",ImageIcons.getPathartIcon());
		pathartLibItem.setActionCommand("PathArt");
		pathartLibItem.addActionListener(lib_action);
		JMenuItem ingenuityLibItem = new JMenuItem("Ingenuity",ImageIcons.getIngenuityIcon());
		ingenuityLibItem.setActionCommand("Ingenuity");
		ingenuityLibItem.addActionListener(lib_action);
		JMenuItem genegoLibItem = new JMenuItem("GeneGo MetaCore",ImageIcons.getGeneGoIcon());
		genegoLibItem.setActionCommand("Genego");
		genegoLibItem.addActionListener(lib_action);
		JMenuItem kmLibItem = new JMenuItem("Keymolnet", ImageIcons.getKeymolnetIcon());
		kmLibItem.setActionCommand("Keymolnet");
		kmLibItem.addActionListener(lib_action);
		
		pathwayLibMenu.add(keggLibItem);
		pathwayLibMenu.add(pathartLibItem);
		pathwayLibMenu.add(ingenuityLibItem);
		pathwayLibMenu.add(genegoLibItem);
		
		JMenuItem goffaLibItem = new JMenuItem("GOFFA Library", ImageIcons.getGOFFAIcon());
		goffaLibItem.setActionCommand("Goffa");
		goffaLibItem.addActionListener(lib_action);
		
		JMenuItem homoLibItem = new JMenuItem("Orthologene Library", ImageIcons.getHomoIcon());
		homoLibItem.setActionCommand("Orthologene_Library");
		homoLibItem.addActionListener(lib_action);
		JMenuItem chipLibItem = new JMenuItem("Chip Library", ImageIcons.getChipCompIcon());
		chipLibItem.setActionCommand("Chip_Library");
		chipLibItem.addActionListener(lib_action);
		// Top-level order: chip, gene, protein, pathway submenu, gene ontology, orthologue.
		libMenu.add(chipLibItem);
		libMenu.add(geneLibItem);
		libMenu.add(proteinLibItem);
		libMenu.add(pathwayLibMenu);
		libMenu.add(goffaLibItem);
		libMenu.add(homoLibItem);
		return libMenu;
	}

		public HashMap getSetsForGeneLists(String gene_id, List<SigGeneList> genelist) {
			try {
				// Returns a map from list to a set of signed ids, "+" or "-" by fold direction;
				// GENENAME values are upper-cased. Returns null on an SQL error.
				HashMap map = new HashMap(genelist.size());
				SigGeneList gl = genelist.get(0);
				long expid = gl.expId();
				String list_name =  gl.name();

				String es = "";


				// One "(expid = ? and genelist_name = ?)" clause per list, joined with "or".
				for (SigGeneList sp:genelist){
					es += " or (expid = ? and genelist_name = ?)";
				}

				// Dropping " or" from the start leaves " (expid = ? ...) or (...)" for the WHERE
				// clause.
				if (es.length()>0) es = es.substring(3);
				// The id column is spliced in as text, so it must be a valid column name of
				// SIGNIFICANT_GENELIST.
				String sql = "select "+gene_id+", expid, genelist_name, fold from significant_genelist where "+ es;
				Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql);
				int pix = 1;
				// Parameters are bound in pairs in the same order as the clauses were built.
				for (SigGeneList sp:genelist){
					stmt.setLong(pix++, sp.expId());
					stmt.setString(pix++, sp.name());
				}
				ResultSet rs = stmt.executeQuery();
				Set set=null;
				double fold = 0;
				// Rows of all lists come back mixed; each row is sorted into its list's set by
				// experiment id and list name.
				while (rs.next()) {
					String s = rs.getString(1);
					expid = rs.getLong(2);
					list_name = rs.getString(3);
					fold = rs.getDouble(4);
					// A fold below 1 and not 0 gives "-", any other fold, including a null read as
					// 0, gives "+"; e.g. id 123 with fold 0.5 gives "-123" after removing "+123".
					if (s != null) {
						String r_s = "+" + s;
						if (fold < 1 && fold!=0){
							s = "-" +s;
						} else {
							s = "+" + s;
							r_s = "-" + s;
						}	
						// A new key object is built from the row's experiment id and name, so the
						// caller's lookups with its own list objects rely on SigGeneList equality.
						SigGeneList sp = new SigGeneList(expid,"",list_name);
						set = (Set) map.get(sp);
						if (set == null) {
							set = new HashSet();
							map.put(sp, set);
						}
						// The opposite-signed string is removed before the new one is added;
						// GENENAME values are upper-cased in both calls so the comparison matches.
						set.remove(gene_id.equals("GENENAME")?r_s.toUpperCase():r_s);
						set.add(gene_id.equals("GENENAME")?s.toUpperCase():s);
						
					}
				}
				rs.close();
				stmt.close();
				return map;
			} catch (SQLException sqle) {
				System.out.println("getSetsForArrays has sql error:"+sqle.getMessage());
			}
			// Also reached on an SQL error, after printing the message.
			return null;
	}
		
		protected final static String getStringFromSql(String prepare_sql, long expid){
			// Runs a one-parameter query bound to the experiment id and returns the first column
			// of the first row, or null when there is no row or the query fails.
			String val = null;
			try{
				PreparedStatement pstmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(prepare_sql);
				pstmt.setLong(1,expid);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					val=  rs.getString(1);
				}
				rs.close();
				pstmt.close();
			}catch (SQLException sqle){
				System.out.println("********* ClUtils.error when getStringFromSql "+sqle.getMessage());						
			}
			return val;
		}
		protected final static String getStringFromSql(String prepare_sql, long expid,String name){
			// Same as the one-parameter version with the name bound as the second parameter.
			String val = null;
			try{
				PreparedStatement pstmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(prepare_sql);
				pstmt.setLong(1,expid);
				pstmt.setString(2,name);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					val=  rs.getString(1);
				}
				rs.close();
				pstmt.close();
			}catch (SQLException sqle){
				System.out.println("********* ClUtils.error when getStringFromSql "+sqle.getMessage());						
			}
			return val;
		}
		
		
	/**
	* Generates a DefaultTableModel with the results of the sql statement. Will check for 'spotid' value and store
	* into <@code spot_list> if so.
	*
	* @prepare_sql prepared statement assumes two slots - expid (long) and name (String)
	* @return a new <@code DefaultTableModel> or null on error
	*/
	public TableModel getTableModel(String sql, long id, String name, ArrayList spot_list) {
		try {
			// Runs on the shared desktop connection; the statement is not closed here.
			Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1,id);
			pstmt.setString(2,name);
			ResultSet rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();

			// SPOTID's 1-based position, -1 when the query has no such column.
			int spotid_cix = -1;
			int col_num = rsmd.getColumnCount();
			String[] cols = new String[col_num];
			for (int i=0; i < col_num; i++) {
				 cols[i] = rsmd.getColumnName(i+1);
				 if (cols[i].equals("SPOTID")) spotid_cix = i+1;
			 }
			ArrayList<ArrayList> all = new ArrayList<ArrayList>();
			while (rs.next()) {
				   ArrayList al = new ArrayList(col_num);
				   for (int i=1; i<=col_num; i++) {
					   String s = rs.getString(i);
					   // Only the first non-null spot id is recorded; afterwards spot_list is no
					   // longer empty and this test fails.
					   if (spot_list.size() == 0 && i == spotid_cix && s != null) spot_list.add(s);
					   al.add(s == null ? "" : s);
				   }
				   all.add(al);
			}
			
			Object[][] rows_array = Utils.getObjectMatrix(all);
			// An empty result yields a zero-row model that still carries the column names.
			if (rows_array == null) rows_array =  new Object[0][col_num];
			
			rs.close();
			return new DefaultTableModel(rows_array,cols);
			
		} catch (SQLException sqle) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"SQL error:" + sqle.getMessage(),"Retrive Data",JOptionPane.INFORMATION_MESSAGE);
				System.out.println("SQL error:" + sqle.getMessage());
				return null;
		}
		
	}  
}
