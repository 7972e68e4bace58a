/*
 * Collects ANOVA settings by letting the user assign file columns (datasets) to numbered test
 * groups, plus gene-id and flag groups, in a FileColumnGroupsChooserPanel. When it is built from
 * database dataset descriptions, a background thread writes the query results to a tab-delimited
 * temporary file while the user works. The Do Tests button runs doTestsAndShowResultsAsync, which
 * checks the group assignments, then on a worker thread waits for that export and calls doTests.
 * doTests reads the file row by row and runs one ANOVAEngine test per row, and the results panel
 * is then built on the Swing event thread. Toolbar actions change fileCixsToNegate,
 * geneIdTypesToLoad and numTestGroupChoices, and doTests later reads them.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.MixedArrayTypesException;
import NCTR.app.arraytrack.vs2.ParsedExpressionValue;
import NCTR.app.arraytrack.vs2.PostProcessedSQL;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.WideDataSQLFactory;
import NCTR.database.SQLUtils;
import NCTR.util.FileColumnGroupsChooserPanel;
import NCTR.util.IntPair;
import NCTR.util.IntVector;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
	GUI for collecting ANOVA options and assignment of groups.
	Call doTests() to perform the tests.
*/
public class ANOVAPanel extends JPanel implements ActionListener {
	/**
	 * Assigned in buildGUI; it supplies the data file, column names, delimiter, header line number
	 * and the column indexes assigned to each group.
	 */
	FileColumnGroupsChooserPanel fileColGrpsChooser;
	/**
	 * Number of "group N" columns offered; it starts at DEFAULT_NUM_DATASET_GROUPS and grows by
	 * one per Add Group. doTestsAndShowResultsAsync reads groups 0 to this count minus one.
	 */
	int numTestGroupChoices;
	/**
	 * Experiment id by experiment name; it stays null with the empty constructor and is then not
	 * passed to the results panel.
	 */
	Map<String,Long> sourceExpIdsByName;
	String arrayType;
	/**
	 * File column indexes whose parsed values doTests negates; the "-x" toolbar button toggles
	 * membership.
	 */
	Set<Integer> fileCixsToNegate;
	/**
	 * Gene id type names whose columns doTests stores into SpotGeneIds; doTests may also add
	 * "OTHER" to it while reading rows.
	 */
	Set<String> geneIdTypesToLoad;
	/**
	 * Null unless datasets came from the database; the test worker joins it before reading the
	 * file.
	 */
	Thread dataSetsExportThread;
	/**
	 * Set by the export thread when writing the temporary file fails.
	 */
	String dataSetsLoadingErrorMessage;
	Frame ownerFrame;
	Dialog ownerDialog;
	/**
	 * Created on the first gene-id configuration command and then reused, so checkbox states
	 * persist between openings.
	 */
	JPanel spotGeneIdsChoicePanel;

	private static final int DEFAULT_NUM_DATASET_GROUPS = 3;
	/**
	 * Group names are this prefix plus a 1-based index, e.g. "group 1".
	 */
	private static final String DATASET_GROUP_PREFIX = "group ";
	private static final String GENE_ID_GROUP = "gene or other identifiers";
	private static final String FLAG_GROUP = "flags";

	/**
	 * actionPerformed compares commands with ==, which matches only because the buttons are given
	 * these same constant objects.
	 */
	public static final String DO_TESTS_CMD = "do tests";
	public static final String TOGGLE_NEGATE_SELECTED_DATASETS_CMD = "toggle negate datasets";
	public static final String CONFIGURE_GENE_ID_COLUMNS_CMD = "config gene id cols";
	public static final String ADD_GROUP_CMD = "add group";
	public static final String CHECK_SELECTED_CELLS_CMD = "check sel";
	public static final String UNCHECK_SELECTED_CELLS_CMD = "uncheck sel";

	/**
		Creates a new empty ANOVAPanel with the default number of empty groups
		for assigning datasets.
	*/
	public ANOVAPanel(Object dlg_or_frame) {
		// Sets exactly one of ownerDialog or ownerFrame, or throws for other owner types.
		initOwner(dlg_or_frame);
		numTestGroupChoices = DEFAULT_NUM_DATASET_GROUPS;
		FileColumnGroupsChooserPanel grps_chooser =
			new FileColumnGroupsChooserPanel(dlg_or_frame,
			getDefaultColumnGroups(), true);
		// The patterns are registered, but with no data file here there are no columns yet to
		// classify.
		addAutoClassificationPatterns(grps_chooser);
		buildGUI(grps_chooser);
	}

	/**
		Creates an ANOVAPanel prefilled with datasets
	*/
	public ANOVAPanel(Object dlg_or_frame,
		List<DbDataSetDescr> db_dset_descrs, Map<String,Object> output_opts)
		throws MixedArrayTypesException, IOException
	{
		initOwner(dlg_or_frame);
		numTestGroupChoices = DEFAULT_NUM_DATASET_GROUPS;
		// Built before the query so the results panel can later be linked back to the source
		// experiments.
		sourceExpIdsByName = getSourceExpIdsByName(db_dset_descrs);
		// With no caller-supplied options, defaults are derived from the dataset descriptions
		// themselves.
		if (output_opts == null)
			output_opts = WideDataSQLFactory
				.getSimpleExpressionDataOutputOptions(db_dset_descrs);
		WideDataSQLFactory qry_factory = new WideDataSQLFactory(output_opts);
		qry_factory.setCalculationMode(2);
		PostProcessedSQL pp_sql =
			qry_factory.sqlQueryForDataSetDescrs(db_dset_descrs);
		// Array type comes from the first descriptor, so the list must not be empty.
		arrayType = db_dset_descrs.get(0).arrayType();
		// Column names come from the query definition, so the chooser can list the columns before
		// any data has been exported.
		List<String> all_file_col_names = pp_sql.getColumnNames();

		final File tmp_file =
			ArrayTrackDesk.getSharedInstance().createTempFile("anova");
		// The tab delimiter given here matches the "\t" separator the export thread writes into
		// the same temporary file.
		FileColumnGroupsChooserPanel grps_chooser =
			new FileColumnGroupsChooserPanel(dlg_or_frame,
			getDefaultColumnGroups(), all_file_col_names, tmp_file,
			1, '\t', false);
		addAutoClassificationPatterns(grps_chooser);
		// Gene-id and flag columns are classified first and hidden afterwards; they keep their
		// group assignment, so doTests still reads them.
		grps_chooser.applyAutoClassificationPatterns();
		grps_chooser.hideGroup(GENE_ID_GROUP);
		grps_chooser.hideFileColumns(
			grps_chooser.getFileColumnIndexesForGroup(GENE_ID_GROUP));
		grps_chooser.hideGroup(FLAG_GROUP);
		grps_chooser.hideFileColumns(
			grps_chooser.getFileColumnIndexesForGroup(FLAG_GROUP));

		/* start retrieving data for the attached db datasets */
		dataSetsExportThread = new Thread() {
			public void run() {
				try {
					BufferedWriter bw = new BufferedWriter(new FileWriter(tmp_file));
					SQLUtils.exportSQLResultsPlainText(pp_sql.getQuery(),
						ArrayTrackDesk.getSharedInstance().getConnection(),
						pp_sql.getColumnNames(), null, bw, "\t",
						new SimpleDateFormat("MM/dd/yyyy HH:mm"), null, null);
					bw.close();
				} catch (Exception e) {
					e.printStackTrace();
					dataSetsLoadingErrorMessage =
						"There was an error retrieving the data :\n" + e.getMessage();
				}
			}
		};
		// Started before the GUI is built, so the export overlaps with the user's group
		// assignments.
		dataSetsExportThread.start();

		buildGUI(grps_chooser);
	}

	protected void buildGUI(FileColumnGroupsChooserPanel col_grps_chooser) {
		setLayout(new BorderLayout());

		JToolBar tb = new JToolBar();
		add(tb, BorderLayout.NORTH);

		JButton off_btn = new JButton("-x");
		off_btn.setToolTipText("Negate values in selected dataset(s), x -> -x");
		off_btn.setActionCommand(TOGGLE_NEGATE_SELECTED_DATASETS_CMD);
		off_btn.addActionListener(this);
		tb.add(off_btn);

		// initially selected gene id types
		geneIdTypesToLoad = new HashSet<String>();
		// Default selections; they must exist before createSpotGeneIdChoicesPanel reads this set
		// to pre-check its boxes.
		geneIdTypesToLoad.add("GENEBANKACC");
		geneIdTypesToLoad.add("GEN_ID_MFR");
		geneIdTypesToLoad.add("LOCUSID");
		geneIdTypesToLoad.add("SPOTID");
		geneIdTypesToLoad.add("GENENAME");
		geneIdTypesToLoad.add("REFSEQ");
		JButton choose_geneids_btn = new JButton("Gene Id's...");
		choose_geneids_btn.setToolTipText("Choose which gene id's to load");
		choose_geneids_btn.setActionCommand(CONFIGURE_GENE_ID_COLUMNS_CMD);
		choose_geneids_btn.addActionListener(this);
		tb.add(choose_geneids_btn);

		JButton add_grp_btn = new JButton("Add Group");
		add_grp_btn.setToolTipText("Add a new test group");
		add_grp_btn.setActionCommand(ADD_GROUP_CMD);
		add_grp_btn.addActionListener(this);
		tb.add(add_grp_btn);

		JButton check_sel_btn = new JButton("Check cells");
		check_sel_btn.setActionCommand(CHECK_SELECTED_CELLS_CMD);
		check_sel_btn.addActionListener(this);
		tb.add(check_sel_btn);

		JButton uncheck_sel_btn = new JButton("Uncheck cells");
		uncheck_sel_btn.setActionCommand(UNCHECK_SELECTED_CELLS_CMD);
		uncheck_sel_btn.addActionListener(this);
		tb.add(uncheck_sel_btn);

		// Rebuilt on every buildGUI call, so no column starts out negated.
		fileCixsToNegate = new HashSet<Integer>();

		JPanel btns_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		add(btns_pnl, BorderLayout.SOUTH);

		JButton do_tests_btn = new JButton("Do Tests");
		do_tests_btn.setActionCommand(DO_TESTS_CMD);
		do_tests_btn.addActionListener(this);
		btns_pnl.add(do_tests_btn);

		JPanel center_pnl = new JPanel();
		add(center_pnl, BorderLayout.CENTER);
		center_pnl.setBorder(BorderFactory.createEtchedBorder());

		// The constraints pin the chooser 30 pixels from the top, left and right edges; its height
		// comes from the preferred size set in doLayout.
		SpringLayout sl = new SpringLayout();
		center_pnl.setLayout(sl);

		this.fileColGrpsChooser = col_grps_chooser;

		center_pnl.add(fileColGrpsChooser);
		fileColGrpsChooser.setHeaderValueForFileColumnNames("Dataset");
		sl.putConstraint(SpringLayout.NORTH, fileColGrpsChooser, 30,
			SpringLayout.NORTH, center_pnl);
		sl.putConstraint(SpringLayout.WEST, fileColGrpsChooser, 30,
			SpringLayout.WEST, center_pnl);
		sl.putConstraint(SpringLayout.EAST, fileColGrpsChooser, -30,
			SpringLayout.EAST, center_pnl);

		// Every change in the chooser calls enableDisableOptions, whose body here is empty.
		fileColGrpsChooser.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				enableDisableOptions();
			}
		});

		enableDisableOptions();
	}

	/**
	 * Builds one checkbox per gene id type; each toggle updates geneIdTypesToLoad immediately, so
	 * the change takes effect in the next doTests run without any confirm step.
	 */
	protected JPanel createSpotGeneIdChoicesPanel() {
		JPanel spot_geneid_columns_pnl = new JPanel(new GridLayout(-1, 1));
		ActionListener spot_geneid_toggle_al = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String gene_id_type = ae.getActionCommand();
				// Removing first and then re-adding only when checked keeps the set equal to the
				// checkbox state whether it was toggled on or off.
				geneIdTypesToLoad.remove(gene_id_type); // remove, then add if checked
				if (((JCheckBox)ae.getSource()).isSelected())
					geneIdTypesToLoad.add(gene_id_type);
			}
		};

		/*
		create a checkbox for each external spot geneid type, and one for
		SPOTID; the LOCUSID and GENENAME boxes are disabled.
		*/
		for (int i = 0 ; i < SpotGeneIds.GENEID_NAMES.length+1 ; i++) {
			String spot_geneid_type = i < SpotGeneIds.GENEID_NAMES.length?
				SpotGeneIds.GENEID_NAMES[i] : "SPOTID";
			String type_descr =
				SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
			JCheckBox geneid_check = new JCheckBox(type_descr);
			if (geneIdTypesToLoad.contains(spot_geneid_type))
				geneid_check.setSelected(true);
			geneid_check.setActionCommand(spot_geneid_type);
			geneid_check.addActionListener(spot_geneid_toggle_al);
			spot_geneid_columns_pnl.add(geneid_check);

			// These two boxes cannot be toggled, so their inclusion stays as it is in
			// geneIdTypesToLoad (both are in the defaults).
			if (spot_geneid_type.equals("LOCUSID") ||
				spot_geneid_type.equals("GENENAME"))
				geneid_check.setEnabled(false);
		}
		spot_geneid_columns_pnl.setBorder(new EtchedBorder());
		return spot_geneid_columns_pnl;
	}

	protected Map<String,Long> getSourceExpIdsByName(
		List<DbDataSetDescr> db_dset_descrs)
	{
		// If two descriptors share an experiment name, the later one's id replaces the earlier.
		Map<String,Long> exp_ids_by_name = new HashMap<String,Long>();
		for (DbDataSetDescr dset : db_dset_descrs)
			exp_ids_by_name.put(dset.expName(), new Long(dset.expId()));
		return exp_ids_by_name;
	}

	/**
	 * A null owner takes the Frame branch and leaves both owner fields null; any non-Dialog,
	 * non-Frame object throws.
	 */
	protected void initOwner(Object dlg_or_frame) {
		if (dlg_or_frame instanceof Dialog)
			ownerDialog= (Dialog)dlg_or_frame;
		else if (dlg_or_frame == null || dlg_or_frame instanceof Frame)
			ownerFrame = (Frame)dlg_or_frame;
		else
			throw new IllegalArgumentException("Expected dialog or frame");
	}

	protected String getCommonArrayType(List<DbDataSetDescr> db_dset_descrs)
		throws MixedArrayTypesException
	{
		// Each descriptor's array type is compared with equals against the first, e.g. types A, A,
		// B throw MixedArrayTypesException on the third.
		if (db_dset_descrs.size() == 0)
			throw new IllegalArgumentException("No datasets passed");
		String first_arraytype = db_dset_descrs.get(0).arrayType();
		for (DbDataSetDescr dset : db_dset_descrs) {
			if (!first_arraytype.equals(dset.arrayType()))
				throw new MixedArrayTypesException(
					"ANOVA expects datasets to have common array type.");
		}
		return first_arraytype;
	}

	protected void addAutoClassificationPatterns(
		FileColumnGroupsChooserPanel grps_chooser)
	{
		// Maps column-name patterns to groups: a quoted "ID", SPOTID and each known gene id name
		// to the gene id group, and names ending in " Flag" to the flag group.
		grps_chooser.setColumnAutoClassificationPattern(
			Pattern.compile("\"ID\""), GENE_ID_GROUP);
		grps_chooser.setColumnAutoClassificationPattern(
			Pattern.compile("SPOTID"), GENE_ID_GROUP);
		grps_chooser.setColumnAutoClassificationPattern(
			Pattern.compile(".* Flag"), FLAG_GROUP);
		for (int i=SpotGeneIds.GENEID_NAMES.length-1; i>=0; i--)
			grps_chooser.setColumnAutoClassificationPattern(
				Pattern.compile(SpotGeneIds.GENEID_NAMES[i]), GENE_ID_GROUP);
	}

	/**
		Performs the tests using the parameters of this ANOVAPanel.
		Displays the analysis results in the application desktop in a
		SignificanceTestResultsPanel.
	*/
	protected void doTestsAndShowResultsAsync() {
		// Created before the checks below, but shown only once they pass.
		final ProgressDialog prog_dlg =
			new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "ANOVA", false);
		try {
			// No chooser file, or one that is not on disk, aborts silently with a beep.
			if (fileColGrpsChooser.getFile() == null ||
				!fileColGrpsChooser.getFile().exists())
			{
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			final File data_file = fileColGrpsChooser.getFile();
			final List<String> all_file_col_names = fileColGrpsChooser.getFileColumnNames();
			final char delim = fileColGrpsChooser.getDelimiter();

			// Groups with no columns are skipped; a group with exactly one column aborts. For
			// groups of sizes 3, 0 and 1, group 2 is skipped and group 3 stops the run.
			List<IntVector> grps_cixs = new ArrayList<IntVector>();
			for (int grp_ix=0 ; grp_ix<numTestGroupChoices; grp_ix++) {
				IntVector cixs = fileColGrpsChooser.getFileColumnIndexesForGroup(
					getGroupNameForIndex(grp_ix));
				if (cixs != null && cixs.size() > 0) {
					if (cixs.size() < 2) {
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"You must assign at least 2 datasets to each group.",
							"Invalid Group Assignments", JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					grps_cixs.add(cixs);
				}
			}
			// At least one gene id column is needed to label each row's result.
			final IntVector geneid_cixs =
				fileColGrpsChooser.getFileColumnIndexesForGroup(GENE_ID_GROUP);
			final IntVector flag_cixs =
				fileColGrpsChooser.getFileColumnIndexesForGroup(FLAG_GROUP);
			if (geneid_cixs == null || geneid_cixs.size() == 0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"No gene id's were selected, so the tests cannot be run\n"
					+ ":There's no way to identify the tests without at least one gene id column.",
					"No Gene Columns Selected", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// Captured here for use by the event-thread runnable below.
			int num_grps = grps_cixs.size();

			prog_dlg.setLocationRelativeTo(this);
			prog_dlg.setVisible(true);
			// Keeps file reading and testing off the event thread so the progress dialog can
			// update.
			new Thread() {
				public void run() {
					/*
					if we exported dataset info from a database, wait for the export
					to complete.
					*/
					if (dataSetsExportThread != null) {
						// Retries the join after each interrupt, so tests never start until the
						// export thread has ended.
						while (true)
							try {
								prog_dlg.post("Retrieving data...");
								dataSetsExportThread.join();
								break;
							} catch (InterruptedException ie) {
								System.err.println(
									"huh? Interrupted waiting for data export for ANOVA to finish!" + ie);
							}
					}

					try {
						prog_dlg.post("Performing tests...");
						// The log base is guessed only from the names of the grouped columns.
						final Double input_data_log_base =
							SignificanceTestResults.guessLogBaseFromColumnNames(
							getGroupsColumnNames(all_file_col_names, grps_cixs));
						final List<ISignificanceTestResult> test_results =
							doTests(data_file, input_data_log_base, all_file_col_names,
							delim, grps_cixs, geneid_cixs, flag_cixs);
						final List<List<String>> grps_col_names =
							getColNamesForIndexes(all_file_col_names, grps_cixs);

						// The results panel is built and shown on the Swing event thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								List<String> anova_result_attrs =
									ANOVAResult.getAttributes(num_grps);
								SignificanceTestResultsPanel res_pnl =
									new SignificanceTestResultsPanel(test_results,
									input_data_log_base, anova_result_attrs, grps_col_names,
									getSelectedGeneIdTypes(), /*loaded_intensity_keys=*/null);
								if (arrayType != null)
									res_pnl.setSourceArrayType(arrayType);
								if (sourceExpIdsByName != null)
									res_pnl.setSourceExperiments(sourceExpIdsByName);
								JInternalFrame fr = ArrayTrackDesk.getSharedInstance()
									.showComponentInFrame(res_pnl, "ANOVA Results");
								fr.pack();
							}
						});
					} catch (IOException ioe) {
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error reading temporary data file:\n" + ioe.getMessage(),
							"Error Reading File", JOptionPane.ERROR_MESSAGE);
					} finally {
						// Runs on success and on IOException, so the progress dialog is always
						// asked to close.
						if (prog_dlg != null)
							prog_dlg.postClose();
					}
				}
			}.start();
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"One or more of the numeric values could not be understood:\n"
				+"Please check the numeric fields for proper formatting.",
				"Invalid Number Entered", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}

	/**
		Like doTestsAndShowResultsAsync(), but performs the tests synchronously
		and does not display a result panel.
		@param grps_cixs the 0-based indexes of each file group in the
		analysis
		@param geneid_cixs the 0-based indexes of gene id information in each
		input row
		@param flag_cixs the 0-based indexes of flag information in each
		input row
		@param all_file_col_names the column names for the file
		@return one test result per data row of the file
		*/
	protected List<ISignificanceTestResult> doTests(File complete_data_file,
		Double input_data_log_base, List<String> all_file_col_names, char delim,
		List<IntVector> grps_cixs, IntVector geneid_cixs, IntVector flag_cixs)
		throws IOException, NumberFormatException
	{
		// Enforces at least two groups with at least two columns each, even when called directly
		// rather than from the GUI.
		if (grps_cixs == null)
			throw new IllegalArgumentException(
				"Group information must be provided for ANOVA");
		if (grps_cixs.size() <= 1)
			throw new IllegalArgumentException(
				"Must have at least two non-empty groups for ANOVA");
		for (IntVector cixs : grps_cixs)
			if (cixs == null || cixs.size() < 2)
				throw new IllegalArgumentException(
					"Each group must contain at least 2 datasets for ANOVA");

		int num_cols = all_file_col_names.size();
		int num_grps = grps_cixs.size();

		/*
		prepare some information that can be used to 'quickly' parse each row
		*/
		String[] geneidtype_for_cix = getGeneIdTypes(all_file_col_names, geneid_cixs);
		boolean added_other_geneid_type = false;
		// Maps a file column to (group index, position within group). For grps_cixs
		// [[2,3],[4,5,6]], column 5 maps to (1,1).
		Map<Integer,IntPair> cix_to_grpassignment = new HashMap<Integer,IntPair>();
		for (int grp_ix=0 ; grp_ix<num_grps ; grp_ix++) {
			IntVector cixs = grps_cixs.get(grp_ix);
			for (int ix_within_grp=0 ; ix_within_grp<cixs.size() ; ix_within_grp++)
				cix_to_grpassignment.put(cixs.get(ix_within_grp),
					new IntPair(grp_ix, ix_within_grp));
		}

		// Per-column lookups, so each token is classified without searching the index vectors.
		boolean[] is_geneid_cix = new boolean[num_cols];
		boolean[] is_flag_cix = new boolean[num_cols];
		for (int i=geneid_cixs.size()-1 ; i >= 0 ; i--)
			is_geneid_cix[geneid_cixs.get(i)] = true;
		for (int i=flag_cixs.size()-1 ; i >= 0 ; i--)
			is_flag_cix[flag_cixs.get(i)] = true;

		// These arrays are reused for every row and refilled with NaN each time, so a missing or
		// short field leaves NaN for that dataset.
		final double[][] grp_datas = new double[num_grps][];
		for (int grp_ix=0 ; grp_ix<num_grps ; grp_ix++)
			grp_datas[grp_ix] = new double[grps_cixs.get(grp_ix).size()];
		// Also keep track of the channel intensities for each group.
		double[][] avg_channels = new double[num_grps][];
		for (int grp_ix=0 ; grp_ix<num_grps ; grp_ix++)
			avg_channels[grp_ix] = new double[grps_cixs.get(grp_ix).size()];

		// Each index in fileCixsToNegate must be below the file's column count.
		boolean[] negate_col = new boolean[num_cols];
		for (int cix : fileCixsToNegate)
			negate_col[cix] = true;
		List<ISignificanceTestResult> test_results =
			new ArrayList<ISignificanceTestResult>(5000); // pre-allocate anticipatory size
		ANOVAEngine anova_engine = new ANOVAEngine();
		BufferedReader is = new BufferedReader(new InputStreamReader(
			new FileInputStream(complete_data_file)));
		// Skips as many lines as the chooser's header line number before reading data rows.
		for (int skip=fileColGrpsChooser.getColumnHeadersLineNumber(); skip>0; skip--)
			is.readLine();
		String line, delims = String.valueOf(delim);
		ArrayList<Integer> flags = new ArrayList<Integer>();
		// Every line read after the header, blank ones included, yields one test result.
		while ((line = is.readLine()) != null) {
			SpotGeneIds spot_gene_ids = new SpotGeneIds();
			for (int grp_ix=0 ; grp_ix<num_grps ; grp_ix++) {
				Arrays.fill(grp_datas[grp_ix], Double.NaN);
				Arrays.fill(avg_channels[grp_ix], Double.NaN);
			}
			int negative_flag_count_this_row = 0;

			// Returning delimiters lets empty fields be counted: in "a\t\tb", the token "b" is at
			// column 2.
			StringTokenizer tkr = new StringTokenizer(line, delims, /*returnDelims=*/true);
			int cix = 0;
			flags.clear();
			while (tkr.hasMoreTokens()) {
				String tok = tkr.nextToken();

				/* handle the delim tokens, and keep 'cix' updated */
				if (tok.length() == 1 && delim == tok.charAt(0)) {
					cix++;
					continue;
				}

				IntPair grp_assignment = cix_to_grpassignment.get(cix);
				if (grp_assignment != null) {
					// ParsedExpressionValue may also expose an embedded ratio numerator and
					// denominator; unparsable text becomes NaN.
					String val_str = tok.trim();
					// check if we have a complex value with embedded numerator/denominator
					double val;
					double embedded_numerator = Double.NaN, embedded_denominator = Double.NaN;
					try {
						ParsedExpressionValue parsed_expr = ParsedExpressionValue.fromString(val_str);
						val = parsed_expr.getExpressionValue();
						embedded_numerator = parsed_expr.getEmbeddedRatioNumerator();
						embedded_denominator = parsed_expr.getEmbeddedRatioDenominator();
					} catch (NumberFormatException nfe) {
						val = Double.NaN;
					}

					boolean negate = negate_col[cix];
					double datum = negate? -val : val;
					int grp_ix = grp_assignment.first;
					int dset_ix_within_grp = grp_assignment.second;
					grp_datas[grp_ix][dset_ix_within_grp] = datum;
					// Channel value is the numerator alone when the denominator is NaN, otherwise
					// their mean; numerator 100 and denominator 300 give 200.
					avg_channels[grp_ix][dset_ix_within_grp] =
						Double.isNaN(embedded_denominator)?
							embedded_numerator : (embedded_numerator+embedded_denominator)/2.;
				} else if (is_geneid_cix[cix]) {
					String geneid_val = tok.trim();
					if (geneid_val != null) {
						// Reference comparison works because getGeneIdTypes stores this same
						// "OTHER" literal.
						if (geneidtype_for_cix[cix] != "OTHER") {
							if (geneIdTypesToLoad.contains(geneidtype_for_cix[cix]))
								spot_gene_ids.set(
									SpotGeneIds.getGeneIdTypeCodeForName(geneidtype_for_cix[cix]),
									geneid_val);
						} else {
							// Unrecognised id columns are stored under code -1, and "OTHER" is
							// added to geneIdTypesToLoad only once, so getSelectedGeneIdTypes then
							// reports it.
							spot_gene_ids.set(-1, geneid_val);
							if (!added_other_geneid_type) {
								geneIdTypesToLoad.add("OTHER");
								added_other_geneid_type = true;
							}
						}
					}
				} else if (is_flag_cix[cix]) {
					// Non-integer flags are logged and skipped; every negative flag on the row
					// adds to the bad-flag count.
					String flag_val = tok.trim();
					try {
						int flag = Integer.parseInt(flag_val);
						flags.add(Integer.valueOf(flag));
						if (flag < 0)
							negative_flag_count_this_row++;
					} catch (NumberFormatException nfe) {
						System.err.println("Couldn't parse flag value \""
							+flag_val+"\" - not a valid number");
					}
				}
			}
			// perform the actual test using the tokenized info
			ANOVAResult test_res = anova_engine.doTest(grp_datas, spot_gene_ids,
				input_data_log_base);
			// All flags of the row go into a single-row matrix in column order.
			int[][] ia = new int[1][flags.size()];
			for (int ii=0; ii<flags.size(); ii++)
				ia[0][ii] = flags.get(ii);
			test_res.setInputDataFlags(ia);
			double[] mean_avg_channels = new double[num_grps];
			for (int grp_ix=0 ; grp_ix<num_grps ; grp_ix++) {
				// One mean channel value per group, taken over that group's datasets.
				mean_avg_channels[grp_ix] = Common.mean(avg_channels[grp_ix]);
			}
			test_res.grpMeanChannelVals = mean_avg_channels;
			// this is imperfect (since we don't know how many flags we have). set it anyway.
			test_res.setBadFlagCount(/*flag_ix=*/0, negative_flag_count_this_row);
			test_results.add(test_res);
		}
		is.close();
		return test_results;
	}

	/**
	 * Returns, for each group, the names of its columns in group order; it yields the same lists
	 * as getGroupsColumnNames.
	 */
	protected List<List<String>> getColNamesForIndexes(
		List<String> all_file_col_names, List<IntVector> grps_cixs)
	{
		List<List<String>> grps_col_names =
			new ArrayList<List<String>>(grps_cixs.size());
		for (IntVector cixs : grps_cixs) {
			List<String> col_names = new ArrayList<String>(cixs.size());
			for (int cix : cixs)
				col_names.add(all_file_col_names.get(cix));
			grps_col_names.add(col_names);
		}
		return grps_col_names;
	}

	/**
		Returns a List of List's of String's representing column names for each
		grouped index.
		@param all_col_names the full list of column names that the indexes refer to
		@param grps_cixs the 0-based indexes to extract as column names from all_col_names
		@return a List of List's of column names selected as passed from all_col_names
	*/
	public static List<List<String>> getGroupsColumnNames(
		List<String> all_col_names, List<IntVector> grps_cixs)
	{
		List<List<String>> grps_col_names =
			new ArrayList<List<String>>(grps_cixs.size());
		for (IntVector grp_cixs : grps_cixs) {
			List<String> col_names = new ArrayList<String>(grp_cixs.size());
			for (int cix : grp_cixs)
				col_names.add(all_col_names.get(cix));
			grps_col_names.add(col_names);
		}
		return grps_col_names;
	}

	/**
	 * Called from the chooser's change listener and at the end of buildGUI; it has no effect here.
	 */
	protected void enableDisableOptions() {
	}

	/**
		@return the list of gene id types that the user has enabled for display
	*/
	public List<String> getSelectedGeneIdTypes() {
		List<String> geneid_types =
			new ArrayList<String>(Arrays.asList(SpotGeneIds.GENEID_NAMES));
		geneid_types.add("OTHER");
		geneid_types.retainAll(geneIdTypesToLoad);
		geneid_types.add("SPOTID");
		return geneid_types;
	}

	protected List<String> getDefaultColumnGroups() {
		// Gene id and flag groups come first, then "group 1" to "group N" for the current count.
		List<String> grp_names = new ArrayList<String>();
		grp_names.add(GENE_ID_GROUP);
		grp_names.add(FLAG_GROUP);
		for (int grp_ix=0 ; grp_ix<numTestGroupChoices; grp_ix++)
			grp_names.add(getGroupNameForIndex(grp_ix));
		return grp_names;
	}

	/**
	 * Dispatches toolbar and Do Tests commands; it relies on == matching the shared command
	 * constants.
	 */
	public void actionPerformed(ActionEvent ae) {
		String acmd = ae.getActionCommand();

		if (acmd == DO_TESTS_CMD)
			doTestsAndShowResultsAsync();
		else if (acmd == TOGGLE_NEGATE_SELECTED_DATASETS_CMD) {
			// Each selected column flips between negated (minus icon) and normal (no icon).
			int[] sel_fcixs = fileColGrpsChooser.getSelectedFileColumnIndexes();
			for (int i=0; i<sel_fcixs.length; i++) {
				Integer cix = sel_fcixs[i];
				ImageIcon icon;
				if (fileCixsToNegate.contains(cix)) {
					fileCixsToNegate.remove(cix);
					icon = null;
				} else {
					fileCixsToNegate.add(cix);
					icon = ImageIcons.getMinusIcon();
				}
				fileColGrpsChooser.setIconForFileColumn(sel_fcixs[i], icon);
			}
		} else if (acmd == CONFIGURE_GENE_ID_COLUMNS_CMD) {
			if (spotGeneIdsChoicePanel == null)
				spotGeneIdsChoicePanel = createSpotGeneIdChoicesPanel();
			JOptionPane.showMessageDialog(this, spotGeneIdsChoicePanel,
				"Choose Gene ID Columns",
				JOptionPane.QUESTION_MESSAGE, ImageIcons.getGeneIcon());
		} else if (acmd == ADD_GROUP_CMD) {
			// The name uses the count before incrementing, so with three groups this adds "group
			// 4".
			fileColGrpsChooser.addGroup(getGroupNameForIndex(numTestGroupChoices));
			numTestGroupChoices++;
		} else if (acmd == CHECK_SELECTED_CELLS_CMD) {
			fileColGrpsChooser.checkSelectedCells(true);
		} else if (acmd == UNCHECK_SELECTED_CELLS_CMD) {
			fileColGrpsChooser.checkSelectedCells(false);
		}
	}

	/**
	 * The chooser's preferred size is set 60 pixels narrower (30-pixel side margins) and 320
	 * pixels shorter than the panel, before super.doLayout lays it out.
	 */
	public void doLayout() {
		Dimension size = getSize();
		fileColGrpsChooser.setPreferredSize(new Dimension(
			/*width=*/size.width - 60, /*height=*/size.height - 320));
		super.doLayout();
	}

	/**
	 * Fixed preferred size regardless of content.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(620, 500);
	}

	/**
	 * Returns an array indexed by file column: a gene-id column holds its own name if SpotGeneIds
	 * recognises it, otherwise "OTHER"; every other column holds null.
	 */
	protected String[] getGeneIdTypes(List<String> col_names, IntVector geneid_cixs) {
		int num_cols = col_names.size();
		String[] geneid_types = new String[num_cols];
		for (int i=geneid_cixs.size()-1 ; i >= 0 ; i--) {
			int cix = geneid_cixs.get(i);
			String col_name = col_names.get(cix);
			int geneid_typecode = SpotGeneIds.getGeneIdTypeCodeForName(col_name);
			if (geneid_typecode == -1)
				geneid_types[cix] = "OTHER";
			else
				geneid_types[cix] = col_name;
		}
		return geneid_types;
	}

	/**
	 * Converts a 0-based index to a 1-based display name, so index 0 becomes "group 1".
	 */
	protected String getGroupNameForIndex(int grp_ix) {
		return DATASET_GROUP_PREFIX+String.valueOf(grp_ix+1);
	}
}
