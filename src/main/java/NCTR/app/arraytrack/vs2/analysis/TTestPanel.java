/*
 * Lets the user assign columns of a delimited data file to group 1, group 2, gene-identifier and
 * flag roles, choose t-test options, and then runs one test per data row and shows the results in
 * an internal frame. The one-argument constructor leaves the file choice to the user. The dataset
 * constructor builds an SQL query and starts a background thread that exports its rows to a
 * tab-delimited temp file, which the chooser points at. "Do Tests" checks the form on the event
 * thread, then a worker thread waits for the export, streams the file through doTests and hands
 * the results back to the event thread. Toolbar actions edit fileCixsToNegate and
 * geneIdTypesToLoad, which doTests reads; both sets are created in buildGUI, so it must run before
 * any action or test.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LogBaseChoice;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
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
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * GUI - specifies groupings of datasets, parameter choices needed for the
 * call to TTestEngine.doTest().
 *
 * Note this class does not actually perform the tests, (that's done by a
 * separate instance of TTestEngine).
 */
public class TTestPanel extends JPanel implements ActionListener {
	/**
	 * Set once in buildGUI; supplies the data file, column names, delimiter, header line count and
	 * the group assignments that the test methods read.
	 */
	FileColumnGroupsChooserPanel fileColGrpsChooser;
	/**
	 * Filled only by the dataset constructor and keyed by experiment name; it stays null
	 * otherwise, and the results panel then gets no source experiments.
	 */
	Map<String, Long /*experiment_id*/> sourceExpIdsByName;
	/**
	 * Taken from the first dataset descriptor; null in the file-based constructor, so the results
	 * panel receives an array type only on the dataset path.
	 */
	String arrayType;

	/**
	 * Zero-based file column positions whose values are negated before testing; doTests uses them
	 * as indexes into an array sized to the column count, so each must be below that count.
	 */
	Set<Integer> /*file column indexes*/ fileCixsToNegate;
	/**
	 * Type names matched against gene-id column types during doTests; seeded in buildGUI, edited
	 * by the check boxes, and doTests adds "OTHER" the first time it meets an unrecognized gene-id
	 * column.
	 */
	Set<String> /*SpotGeneIds types*/ geneIdTypesToLoad;
	/**
	 * Null in the file-based constructor; when set, the worker thread joins it before reading the
	 * temp file.
	 */
	Thread dataSetsExportThread;
	/**
	 * Written by the export thread when the query or file write fails, holding the exception
	 * message.
	 */
	String dataSetsLoadingErrorMessage;
	/**
	 * initOwner sets ownerDialog for a Dialog argument and this field for a Frame or null
	 * argument.
	 */
	Frame ownerFrame;
	Dialog ownerDialog;

	/**
	 * Built on the first "Gene Id's..." click and reused, so check-box states carry over between
	 * openings.
	 */
	JPanel spotGeneIdsChoicePanel;
	JRadioButton pFromTDistRadio;
	JRadioButton unequalVariancesRadio;
	JRadioButton equalVariancesRadio;
	JRadioButton allPermsRadio;
	JRadioButton limitPermsRadio;
	/**
	 * Parsed as a long only when permutation p-values and a limited count are chosen.
	 */
	JTextField permsLimitText;
	/**
	 * Parsed as a double only when group 2 is empty; starts at "0".
	 */
	JTextField singleGroupComparisonMeanText;
	JLabel singleGroupMeanLabel;
	JLabel testTypeLabel;

	/**
	 * Tells the engine and results panel which log the data already carries; sourceDataFileChanged
	 * may preselect it from column names.
	 */
	LogBaseChoice logBaseChoice;

	private static final String GROUP_1 = "group 1";
	private static final String GROUP_2 = "group 2";
	private static final String GENE_ID_GROUP = "gene or other identifiers";
	private static final String FLAG_GROUP = "flags";
	/**
	 * Group keys passed to the chooser and later used to fetch each group's column indexes, so the
	 * constants here and in those calls must match exactly.
	 */
	private static final List<String> GROUP_NAMES =
			Arrays.asList(GROUP_1, GROUP_2, GENE_ID_GROUP, FLAG_GROUP);

	/**
	 * actionPerformed compares commands with ==, so a command matches only when the event carries
	 * the same String instance given to setActionCommand.
	 */
	public static final String
			DO_TESTS_CMD = "do tests",
			TOGGLE_NEGATE_SELECTED_DATASETS_CMD = "toggle negate datasets",
			CONFIGURE_GENE_ID_COLUMNS_CMD = "config gene id cols",
			CHECK_SELECTED_CELLS_CMD = "check sel",
			UNCHECK_SELECTED_CELLS_CMD = "uncheck sel";

	/**
	 * Initial text of the permutation limit field.
	 */
	private static final int DEFAULT_NUM_PERMS = 200;
	/**
	 * Use this constructor when no data has been selected yet. In this case
	 * everything must be input.
	 * @param dlg_or_frame - is contained inside this component
	 */
	public TTestPanel(Object dlg_or_frame) {
		// Runs first so an owner that is neither Dialog, Frame nor null throws before any
		// component is built.
		initOwner(dlg_or_frame);
		FileColumnGroupsChooserPanel grps_chooser =
				new FileColumnGroupsChooserPanel(dlg_or_frame, GROUP_NAMES, true);
		// Patterns are registered here so they can classify columns once the user loads a file.
		addAutoClassificationPatterns(grps_chooser);
		buildGUI(grps_chooser);
	}

	/**
	 * Use this constructor when input data has already been selected; it
	 * will be exported to a tab-delimited file for processing by the t-test
	 * routine.
	 *
	 * @param dlg_or_frame
	 * @param output_opts if null, output opts will be built based on db_dset_descrs
	 */
	public TTestPanel(Object dlg_or_frame, final List<DbDataSetDescr> db_dset_descrs,
		Map<String, Object> output_opts) throws MixedArrayTypesException, IOException {
		initOwner(dlg_or_frame);
		// Captured so the results panel can be told which experiments the columns came from.
		sourceExpIdsByName = getSourceExpIdsByName(db_dset_descrs);
		// Without caller options, simple expression output options are derived from the
		// descriptors themselves.
		if (output_opts == null)
			output_opts = WideDataSQLFactory.getSimpleExpressionDataOutputOptions(db_dset_descrs);

		// configure the query that will supply data to this object
		WideDataSQLFactory qry_factory = new WideDataSQLFactory(output_opts);
		qry_factory.setCalculationMode(2);
		final PostProcessedSQL pp_sql =
			qry_factory.sqlQueryForDataSetDescrs(db_dset_descrs);
       // Taken from element 0, so an empty descriptor list fails here with an
       // IndexOutOfBoundsException.
       arrayType = db_dset_descrs.get(0).arrayType();
		// The query's column names become the chooser's columns before the temp file has any
		// content.
		List<String> col_names = pp_sql.getColumnNames();

		// The file is created now so the chooser can reference it; the export thread fills it
		// later.
		final File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile(
			"ttest");
		// The '\t' delimiter matches the separator the export thread writes into the same temp
		// file.
		FileColumnGroupsChooserPanel grps_chooser =
			new FileColumnGroupsChooserPanel(dlg_or_frame, GROUP_NAMES, col_names,
																		 tmp_file,
																		 1,
																		 '\t', false);
		addAutoClassificationPatterns(grps_chooser);
		// Applying the patterns now assigns gene-id and flag columns before those groups are
		// hidden below.
		grps_chooser.applyAutoClassificationPatterns();
		// Hides the gene-id and flag groups and the columns auto-assigned to them, so the user
		// sees only dataset columns to place in groups 1 and 2.
		grps_chooser.hideGroup(GENE_ID_GROUP);
		grps_chooser.hideFileColumns(grps_chooser.getFileColumnIndexesForGroup(
			GENE_ID_GROUP));
		grps_chooser.hideGroup(FLAG_GROUP);
		grps_chooser.hideFileColumns(grps_chooser.getFileColumnIndexesForGroup(
			FLAG_GROUP));
		// Writes the query results to the temp file off the event thread; the FileWriter truncates
		// whatever the file held.
		dataSetsExportThread = new Thread() {
			public void run() {
				try {
					BufferedWriter bw = new BufferedWriter(new FileWriter(tmp_file));
					SQLUtils.exportSQLResultsPlainText(pp_sql.getQuery(),
						 ArrayTrackDesk.getSharedInstance().getConnection(), pp_sql.getColumnNames(),
						 null, bw, "\t", new SimpleDateFormat("MM/dd/yyyy HH:mm"), null, null);
					bw.close();
				}
				catch(Exception e) {
					// The failure is printed and its message stored; the thread still ends
					// normally, so a later join returns and doTests reads whatever was written.
					e.printStackTrace();
					dataSetsLoadingErrorMessage = "There was an error retrieving the" +
						" data :\n" + e.getMessage();
				}
			}
		};
		// the export runs in the background; the tests wait for it to finish
		dataSetsExportThread.start();

		// Shared with the other constructor, so both paths get the same toolbar, options and
		// listeners.
		buildGUI(grps_chooser);
	}

	/**
	 *
	 * @param col_grps_chooser the chooser used to assign file columns to groups
	 */
	protected void buildGUI(FileColumnGroupsChooserPanel col_grps_chooser) {
		// Builds the toolbar (north), option area (center) and Do Tests button (south), and resets
		// geneIdTypesToLoad and fileCixsToNegate to their starting contents.
		setLayout(new BorderLayout());

		JToolBar tb = new JToolBar();
		add(tb, BorderLayout.NORTH);

		// Flips negation for the selected columns through actionPerformed; negated columns get a
		// minus icon.
		JButton negate_dataset_btn = new JButton("-x", ImageIcons.getChannelSwapIcon());
		negate_dataset_btn.setToolTipText(
			"Negate values in selected dataset(s), x -> -x");
		negate_dataset_btn.setActionCommand(TOGGLE_NEGATE_SELECTED_DATASETS_CMD);
		negate_dataset_btn.addActionListener(this);
		tb.add(negate_dataset_btn);

		// Default gene-id types to load; LOCUSID and GENENAME are disabled in the choice panel, so
		// they stay in this set.
		geneIdTypesToLoad = new HashSet<String>();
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

		// These buttons call the chooser's checkSelectedCells with true or false for the current
		// selection.
		JButton check_sel_btn = new JButton("Check cells");
		check_sel_btn.setActionCommand(CHECK_SELECTED_CELLS_CMD);
		check_sel_btn.addActionListener(this);
		tb.add(check_sel_btn);
		JButton uncheck_sel_btn = new JButton("Uncheck cells");
		uncheck_sel_btn.setActionCommand(UNCHECK_SELECTED_CELLS_CMD);
		uncheck_sel_btn.addActionListener(this);
		tb.add(uncheck_sel_btn);

		// Starts empty, so no column is negated until the toolbar button is used.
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

		// Every center component is pinned by NORTH and WEST springs to the panel or to the
		// component above it.
		SpringLayout sl = new SpringLayout();
		center_pnl.setLayout(sl);

		// file column groups chooser...
		fileColGrpsChooser = col_grps_chooser;
		center_pnl.add(col_grps_chooser);
		fileColGrpsChooser.setHeaderValueForFileColumnNames("Dataset");

		// log base choice
		JPanel log_pnl = new JPanel(new FlowLayout());
		log_pnl.setBorder(BorderFactory.createTitledBorder("Logarithm"));
		log_pnl.add(new JLabel("Data already has "));
		log_pnl.add(logBaseChoice = new LogBaseChoice());
		logBaseChoice.setSelectedItem(LogBaseChoice.NO_LOG_ITEM);
		log_pnl.add(new JLabel(" applied."));
		center_pnl.add(log_pnl);

		// Paired with p_from_perms_radio below; this choice enables the Welch/simple method and
		// the single-group mean.
		center_pnl.add(pFromTDistRadio = new JRadioButton(
				"P values from theoretical t-distribution"));
		testTypeLabel = new JLabel("Method: ");
		center_pnl.add(testTypeLabel);
		center_pnl.add(
				unequalVariancesRadio = new JRadioButton("Welch t-test"));
		center_pnl.add(equalVariancesRadio = new JRadioButton("Simple t-test"));
		// Makes Welch and simple t-test mutually exclusive; the variable is reused for the next
		// two groups.
		ButtonGroup bg = new ButtonGroup();
		bg.add(unequalVariancesRadio);
		bg.add(equalVariancesRadio);

		JPanel single_grp_mean_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		center_pnl.add(single_grp_mean_pnl);
		singleGroupMeanLabel = new JLabel(
				"Comparison mean for single-group test");
		single_grp_mean_pnl.add(singleGroupMeanLabel);
		single_grp_mean_pnl.add(singleGroupComparisonMeanText = new JTextField(4));
		singleGroupComparisonMeanText.setText("0");

		JRadioButton p_from_perms_radio = new JRadioButton(
				"P values from permutations of group assignments");
		center_pnl.add(p_from_perms_radio);

		// Mutually exclusive choice between theoretical t-distribution and permutation p-values.
		bg = new ButtonGroup();
		bg.add(pFromTDistRadio);
		bg.add(p_from_perms_radio);
		center_pnl.add(allPermsRadio = new JRadioButton("All permutations"));
		limitPermsRadio = new JRadioButton("Limit # perms to: ");
		center_pnl.add(limitPermsRadio);
		center_pnl.add(permsLimitText = new JTextField(10));
		permsLimitText.setText(String.valueOf(DEFAULT_NUM_PERMS));
		// Mutually exclusive choice between all permutations and a limited count.
		bg = new ButtonGroup();
		bg.add(allPermsRadio);
		bg.add(limitPermsRadio);

		// The chooser spans the panel width with 30-pixel margins; its height comes from the
		// preferred size set in doLayout.
		sl.putConstraint(SpringLayout.NORTH, fileColGrpsChooser, 30,
										 SpringLayout.NORTH, center_pnl);
		sl.putConstraint(SpringLayout.WEST, fileColGrpsChooser, 30,
										 SpringLayout.WEST, center_pnl);
		sl.putConstraint(SpringLayout.EAST, fileColGrpsChooser, -30,
										 SpringLayout.EAST, center_pnl);

		// The log panel sits 10 pixels under the chooser, and each later row is placed below the
		// one above it.
		sl.putConstraint(SpringLayout.NORTH, log_pnl, 10,
										 SpringLayout.SOUTH, fileColGrpsChooser);
		sl.putConstraint(SpringLayout.WEST, log_pnl, 30,
										 SpringLayout.WEST, center_pnl);

		sl.putConstraint(SpringLayout.NORTH, pFromTDistRadio, 30,
										 SpringLayout.SOUTH, log_pnl);
		sl.putConstraint(SpringLayout.WEST, pFromTDistRadio, 30,
										 SpringLayout.WEST, center_pnl);
		// Indents the method label 30 pixels from the t-distribution radio, marking it as that
		// choice's sub-option.
		sl.putConstraint(SpringLayout.NORTH, testTypeLabel, 5,
										 SpringLayout.SOUTH, pFromTDistRadio);
		sl.putConstraint(SpringLayout.WEST, testTypeLabel, 30,
										 SpringLayout.WEST, pFromTDistRadio);
		// Both method radios share the label's top edge so they read as one row.
		sl.putConstraint(SpringLayout.NORTH, unequalVariancesRadio, 0,
										 SpringLayout.NORTH, testTypeLabel);
		sl.putConstraint(SpringLayout.WEST, unequalVariancesRadio, 10,
										 SpringLayout.EAST, testTypeLabel);
		sl.putConstraint(SpringLayout.NORTH, equalVariancesRadio, 0,
										 SpringLayout.NORTH, testTypeLabel);
		sl.putConstraint(SpringLayout.WEST, equalVariancesRadio, 10,
										 SpringLayout.EAST, unequalVariancesRadio);
		sl.putConstraint(SpringLayout.NORTH, single_grp_mean_pnl, 5,
										 SpringLayout.SOUTH, testTypeLabel);
		sl.putConstraint(SpringLayout.WEST, single_grp_mean_pnl, 0,
										 SpringLayout.WEST, testTypeLabel);

		// Permutation options start back at the 30-pixel left margin, with their radios indented
		// another 30 pixels.
		sl.putConstraint(SpringLayout.NORTH, p_from_perms_radio, 10,
										 SpringLayout.SOUTH, single_grp_mean_pnl);
		sl.putConstraint(SpringLayout.WEST, p_from_perms_radio, 30,
										 SpringLayout.WEST, center_pnl);
		sl.putConstraint(SpringLayout.NORTH, allPermsRadio, 5,
										 SpringLayout.SOUTH, p_from_perms_radio);
		sl.putConstraint(SpringLayout.WEST, allPermsRadio, 30, SpringLayout.WEST,
										 p_from_perms_radio);
		sl.putConstraint(SpringLayout.NORTH, limitPermsRadio, 5,
										 SpringLayout.SOUTH, allPermsRadio);
		sl.putConstraint(SpringLayout.WEST, limitPermsRadio, 0, SpringLayout.WEST,
										 allPermsRadio);
		// The limit field shares the top edge of its radio and sits 10 pixels to its right.
		sl.putConstraint(SpringLayout.NORTH, permsLimitText, 0, SpringLayout.NORTH,
										 limitPermsRadio);
		sl.putConstraint(SpringLayout.WEST, permsLimitText, 10, SpringLayout.EAST,
										 limitPermsRadio);
		// Defaults are Welch, limited permutations and t-distribution p-values; the call at the
		// end of this method then enables the matching controls.
		unequalVariancesRadio.setSelected(true);
		limitPermsRadio.setSelected(true);
		pFromTDistRadio.setSelected(true);
		singleGroupComparisonMeanText.setEnabled(false);

		// One shared listener re-evaluates all enabled states on any relevant change.
		ItemListener enable_disable_il = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				enableDisableOptions();
			}
		};
		// Only one radio of each pair is listened to; selecting its partner deselects it and fires
		// an item event, so both choices still trigger a refresh.
		allPermsRadio.addItemListener(enable_disable_il);
		pFromTDistRadio.addItemListener(enable_disable_il);
		// A file or assignment change may update the log base from the column names, then
		// re-evaluates options since single-group status depends on group 2 being empty.
		fileColGrpsChooser.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				sourceDataFileChanged();
				enableDisableOptions(); // for file column index group assignments.
			}
		});
		// Syncs enabled states with the defaults set above.
		enableDisableOptions();
	}

	/**
	 * Builds one check box per gene-id type plus SPOTID, in a single column whose non-positive row
	 * count lets the rows grow with the number of boxes.
	 */
	protected JPanel createSpotGeneIdChoicesPanel() {
		JPanel spot_geneid_columns_pnl = new JPanel(new GridLayout(-1, 1));

		// Removing then re-adding on selection keeps geneIdTypesToLoad equal to the check box
		// state; the action command carries the type name.
		ActionListener spot_geneid_toggle_al = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String gene_id_type = ae.getActionCommand();
				geneIdTypesToLoad.remove(gene_id_type);
				if ( ((JCheckBox)ae.getSource()).isSelected())
					geneIdTypesToLoad.add(gene_id_type);
			}
		};

		// Runs one step past GENEID_NAMES; for a five-name array, i runs 0 to 4 over the names and
		// i = 5 adds "SPOTID".
		for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length + 1; i++) {
			String spot_geneid_type =
					i < SpotGeneIds.GENEID_NAMES.length ?
					SpotGeneIds.GENEID_NAMES[i] :
					"SPOTID";
			String type_descr =
					SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
			JCheckBox geneid_check = new JCheckBox(type_descr);
			// Starts each box from the current set, so reopened or default choices show as
			// checked.
			if (geneIdTypesToLoad.contains(spot_geneid_type))
				geneid_check.setSelected(true);
			geneid_check.setActionCommand(spot_geneid_type);
			geneid_check.addActionListener(spot_geneid_toggle_al);
			spot_geneid_columns_pnl.add(geneid_check);
			// these types can't be toggled here
			if (spot_geneid_type.equals("LOCUSID") ||
					spot_geneid_type.equals("GENENAME"))
				geneid_check.setEnabled(false);
		}
		// Border separates the boxes inside the message dialog that shows this panel.
		spot_geneid_columns_pnl.setBorder(new EtchedBorder());

		return spot_geneid_columns_pnl;
	}

	/**
	 * Maps experiment name to id; when two descriptors share a name, the later id wins.
	 */
	protected Map<String, Long> getSourceExpIdsByName(List<DbDataSetDescr> db_dset_descrs) {
		Map<String, Long> exp_ids_by_name = new HashMap<String, Long>();
		for (DbDataSetDescr dset : db_dset_descrs)
			exp_ids_by_name.put(dset.expName(), new Long(dset.expId()));
		return exp_ids_by_name;
	}

	/**
	 * A Dialog sets ownerDialog; a Frame or null sets ownerFrame, so null leaves both fields null;
	 * anything else throws IllegalArgumentException.
	 */
	protected void initOwner(Object dlg_or_frame) {
		if (dlg_or_frame instanceof Dialog)
			ownerDialog = (Dialog)dlg_or_frame;
		else if (dlg_or_frame == null || dlg_or_frame instanceof Frame)
			ownerFrame = (Frame)dlg_or_frame;
		else throw new IllegalArgumentException("Expected dialog or frame");
	}

	/**
	 * Returns the first descriptor's array type after checking every descriptor against it; for
	 * types A, A, B it throws MixedArrayTypesException, and an empty list throws
	 * IllegalArgumentException.
	 */
	protected String getCommonArrayType(
		List<DbDataSetDescr> db_dset_descrs) throws MixedArrayTypesException {
		if (db_dset_descrs.size() == 0)
			throw new IllegalArgumentException("No datasets passed");
		String first_arraytype = db_dset_descrs.get(0).arrayType();
			for (DbDataSetDescr dset : db_dset_descrs) {
				if (! first_arraytype.equals(dset.arrayType()) )
					throw new MixedArrayTypesException(
						"T-Test expects datasets to have common array type.");
			}
		return first_arraytype;
	}

	/**
	 * Registers regex patterns that send ID-like, IPI accession and supported spot-field columns
	 * to the gene-id group and names ending in " Flag" to the flag group.
	 */
	protected void addAutoClassificationPatterns(
		FileColumnGroupsChooserPanel grps_chooser) {
		grps_chooser.setColumnAutoClassificationPattern(Pattern.compile(
				"\"ID\""), GENE_ID_GROUP);
		grps_chooser.setColumnAutoClassificationPattern(Pattern.compile(
				"IPI Acc.*"), GENE_ID_GROUP);
		grps_chooser.setColumnAutoClassificationPattern(Pattern.compile(
				".* Flag"), FLAG_GROUP);

		// Each supported spot field name is compiled as a regex, so any metacharacters in a name
		// act as pattern syntax.
		List<String> spot_fields = SpotGeneIds.getSupportedSpotFields();
		for (String spot_field : spot_fields) {
			grps_chooser.setColumnAutoClassificationPattern(Pattern.compile(
					spot_field), GENE_ID_GROUP);
		}
	}

	/**
	 * Reads the data file row by row and runs one test per row: group columns become the two value
	 * arrays, gene-id columns fill a SpotGeneIds, and flag columns are collected and counted.
	 * Results come back in file row order, one per data line.
	 */
	protected List<ISignificanceTestResult> doTests(File complete_data_file, List<String> all_file_col_names,
		char delim, boolean assume_equal_variances, Double test_input_data_log_base,
		TTestEngine.PValueMethod pvals_method, long permutations_limit,
		NCTR.util.IntVector grp1_cixs, NCTR.util.IntVector grp2_cixs, double single_grp_comp_mean,
		NCTR.util.IntVector geneid_cixs, NCTR.util.IntVector flag_cixs) throws IOException, NumberFormatException {
		// Sizes the per-column lookup arrays; any group, gene-id, flag or negated index at or
		// above this count throws ArrayIndexOutOfBoundsException.
		int num_cols = all_file_col_names.size();

		// Copies the negation set into an array for a direct per-token lookup.
		boolean[] negate_col = new boolean[num_cols];
		for (int cix : fileCixsToNegate)
			negate_col[cix] = true;

		TTestEngine ttest_engine = new TTestEngine();
		ttest_engine.setTestMethod(assume_equal_variances ?
				TTestEngine.TestMethod.SIMPLE_POOLED_VARIANCES :
				TTestEngine.TestMethod.WELCH);
		ttest_engine.setPValueMethod(pvals_method);
		// The count is set only for permutation p-values; the caller passes 0 when "All
		// permutations" is chosen.
		if (ttest_engine.getPValueMethod() == TTestEngine.PValueMethod.PERMUTATIONS)
		  ttest_engine.setNumberOfPermutations(permutations_limit);

		if (grp1_cixs == null || grp1_cixs.size() == 0 || geneid_cixs == null ||
			geneid_cixs.size() == 0)
			throw new IllegalArgumentException(
					"No columns selected for group 1 or no gene id selected");
		// Holds each gene-id column's type by column index; non-gene columns stay null.
		String geneidtype_for_cix[] = getGeneIdTypes(all_file_col_names, geneid_cixs);
		boolean added_other_geneid_type = false;
		// Maps a column to (group, position in group); with group 1 = [3, 5] and group 2 = [7] it
		// holds 3→(0,0), 5→(0,1), 7→(1,0), and a column in both groups keeps the group 2 entry.
		Map<Integer, IntPair> cix_to_grpassignment = new HashMap<Integer, IntPair>();

		// first group datasets...
		for (int ix_within_grp = 0; ix_within_grp < grp1_cixs.size(); ix_within_grp++)
			cix_to_grpassignment.put(grp1_cixs.get(ix_within_grp),
					new IntPair(0, ix_within_grp));
		if (grp2_cixs != null) {
			for (int ix_within_grp = 0; ix_within_grp < grp2_cixs.size(); ix_within_grp++)
				cix_to_grpassignment.put(grp2_cixs.get(ix_within_grp),
					new IntPair(1, ix_within_grp));
		}

		// Boolean lookups let each token be classified by its column index without searching the
		// vectors.
		boolean is_geneid[] = new boolean[num_cols];
		boolean is_flag[] = new boolean[num_cols];
		for (int i = geneid_cixs.size() - 1; i >= 0; i--)
			is_geneid[geneid_cixs.get(i)] = true;
		for (int i = flag_cixs.size() - 1; i >= 0; i--)
			is_flag[flag_cixs.get(i)] = true;

		List<ISignificanceTestResult> test_results = new ArrayList<ISignificanceTestResult>(5000);
		// grp2 is null when group 2 is null or empty, which switches the engine call below to the
		// single-group form.
		double[] grp1 = new double[grp1_cixs.size()], grp2 = grp2_cixs != null &&
			grp2_cixs.size() > 0 ? new double[grp2_cixs.size()] : null;

		// avg_channels_grp2 exists whenever grp2_cixs is non-null, even if it is empty.
		double[] avg_channels_grp1 = new double[grp1_cixs.size()],
			avg_channels_grp2 = grp2_cixs != null ? new double[grp2_cixs.size()] : null;

		BufferedReader is = new BufferedReader(new InputStreamReader(
				new FileInputStream(complete_data_file)));
		// Skips as many leading lines as the chooser reports for the column headers, so only data
		// rows are tested.
		int skip = fileColGrpsChooser.getColumnHeadersLineNumber();
		while (skip-- > 0) {
			// Skip column description lines
			is.readLine();
		}
		String line, delims = String.valueOf(delim), tok;
		int cix;
		ArrayList<Integer> flags = new ArrayList<Integer>();
		while( (line = is.readLine()) != null) {
			// A fresh SpotGeneIds per row keeps one row's identifiers from leaking into the next.
			SpotGeneIds spot_gene_ids = new SpotGeneIds();

			// Reset to NaN so a row missing a group column reports NaN rather than the previous
			// row's value.
			Arrays.fill(grp1, Double.NaN);
			if (grp2 != null) Arrays.fill(grp2, Double.NaN);

			Arrays.fill(avg_channels_grp1, Double.NaN);
			if (avg_channels_grp2 != null)
				Arrays.fill(avg_channels_grp2, Double.NaN);

			int negative_flag_count_this_row = 0;

			// Delimiters are returned as tokens so empty fields still advance the column: "a\t\tb"
			// yields "a", "\t", "\t", "b", placing b at column 2.
			StringTokenizer tkr = new StringTokenizer(line, delims, true);
			cix = 0;
			flags.clear();
			while(tkr.hasMoreTokens()) {
				tok = tkr.nextToken();
				// Only a single-character token equal to the delimiter counts as a separator and
				// moves to the next column.
				if (tok.length() == 1 && delim == tok.charAt(0)) {
					cix++;
					continue;
				}
				// Group columns are handled first, so a column also marked as gene id or flag is
				// read only as a group value.
				IntPair grp_assignment = cix_to_grpassignment.get(cix);
				if (grp_assignment != null) {
					String val_str = tok.trim();
					double parsed_val, embedded_numerator = Double.NaN,
						embedded_denominator = Double.NaN;
					// An unparsable value becomes NaN, and its embedded numerator and denominator
					// stay NaN.
					try {
						ParsedExpressionValue parsed_expr =
								ParsedExpressionValue.fromString(val_str);
						parsed_val = parsed_expr.getExpressionValue();
						embedded_numerator = parsed_expr.getEmbeddedRatioNumerator();
						embedded_denominator = parsed_expr.getEmbeddedRatioDenominator();
					}
					catch(NumberFormatException nfe) {
						parsed_val = Double.NaN;
					}
					// Negation applies to the tested value only; the channel averages keep the
					// parsed numerator and denominator.
					boolean negate = negate_col[cix];
					double val = negate ? -parsed_val : parsed_val;

					int grp_ix = grp_assignment.first,
						dset_ix_within_grp = grp_assignment.second;
					if (grp_ix == 0) {
						grp1[dset_ix_within_grp] = val;

						// With no denominator the numerator is the channel value; with both, their
						// mean is used, so 200 and 100 give 150.
						if (Double.isNaN(embedded_denominator)) {
							// single channel intensity (or log ratio)
							avg_channels_grp1[dset_ix_within_grp] = embedded_numerator;
						}
						else {
							// ratio output (arithmetic channel intensities)
							avg_channels_grp1[dset_ix_within_grp] = (embedded_numerator + embedded_denominator) / 2;
						}
					}
					else if (grp_ix == 1){
						grp2[dset_ix_within_grp] = val;

						if (Double.isNaN(embedded_denominator))
							avg_channels_grp2[dset_ix_within_grp] = embedded_numerator;
						else
							// ratio output (arithmetic channel intensities)
							avg_channels_grp2[dset_ix_within_grp] = (embedded_numerator + embedded_denominator) / 2;
					}
					continue;
				}
				else if (is_geneid[cix]) {
					String geneid_val = tok.trim();
					if (geneid_val != null) {
						// Reference comparison works because getGeneIdTypes stores the "OTHER"
						// literal, and equal string literals share one instance.
						if (geneidtype_for_cix[cix] != "OTHER") {
							// Recognized types are stored only when the user has that type
							// selected.
							if (geneIdTypesToLoad.contains(geneidtype_for_cix[cix]))
								spot_gene_ids.set(SpotGeneIds.getGeneIdTypeCodeForName(
									geneidtype_for_cix[cix]), geneid_val);
						}
						else {
							// Unrecognized columns use type code -1, the same code
							// getGeneIdTypeCodeForName returns for an unknown name.
							spot_gene_ids.set(-1,
								geneid_val);
							// make user-supplied gene ids part of the loaded types
							if ( ! added_other_geneid_type) {
								geneIdTypesToLoad.add("OTHER");
								added_other_geneid_type = true;
							}
						}
					}
					continue;
				}
				else if (is_flag[cix]) {
					String flag_val = tok.trim();
					// Flags must be integers; unparsable ones are reported and skipped, and
					// negative ones count as bad.
					try {
						int flag = Integer.parseInt(flag_val);
						flags.add(flag);
						if (flag < 0)
							negative_flag_count_this_row++;
					}
					catch(NumberFormatException nfe) {
						System.err.println("Couldn't parse flag value \"" + flag_val +
															 "\" - not a valid number");
					}
				}
			}

		  // Without group 2 the second array holds only the comparison mean, e.g. {{x1, x2, x3},
		  // {0.0}} for a mean of 0.
		  TTestResult test_res = ttest_engine.doTest(
		      new double[][] { grp1,
		    		  grp2 != null ? grp2 : new double[] { single_grp_comp_mean }
		      },
		      spot_gene_ids, test_input_data_log_base);
		  // Collects every flag column's value for this row into a single-row array.
		  int[][] ia = new int[1][flags.size()];
		  for (int ii = 0; ii < flags.size(); ii++)
			  ia[0][ii] = flags.get(ii);
		  test_res.setInputDataFlags(ia);

      // Each group's channel figure is the mean of its per-dataset channel values for this row.
      if (avg_channels_grp1 != null) {
        double avg_avg_chs = Common.mean(avg_channels_grp1);
        test_res.grp1MeanChannels = avg_avg_chs;
      }
      if (avg_channels_grp2 != null) {
      	double avg_avg_chs = Common.mean(avg_channels_grp2);
        test_res.grp2MeanChannels = avg_avg_chs;
      }
      // Counts negative flags over all flag columns of the row, not only those of group 1.
      test_res.grp1BadFlagCount = negative_flag_count_this_row;
		  test_results.add(test_res);
		}

		return test_results;
	}

	/**
	 * Checks file and form on the event thread, then tests and shows results from a worker thread.
	 * Any validation failure shows a message and returns before the progress dialog appears.
	 */
	protected void doTestsAndShowResultsAsync() {
		final File data_file;
		final List<String> all_file_col_names;
		final char delim;
		final boolean assume_eq_variances;
		final Double test_input_data_log_base;
		final TTestEngine.PValueMethod pvals_method;
		final long permutations_limit;
		final int num_grps;

		final NCTR.util.IntVector grp1_cixs, grp2_cixs, geneid_cixs, flag_cixs;

		// NB comparison mean isn't guaranteed to be needed, e.g. if 2 groups
		// are chosen.
		final double single_grp_comp_mean;

    // Created up front so the worker thread can post to it; it is shown only after validation
    // passes.
    final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "T-Test", false);
		try {
			// With no file, or a file missing on disk, it only beeps.
			if (fileColGrpsChooser.getFile() == null || ! fileColGrpsChooser.getFile().exists()) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}

			data_file = fileColGrpsChooser.getFile();
			all_file_col_names = fileColGrpsChooser.getFileColumnNames();

			delim = fileColGrpsChooser.getDelimiter();
			assume_eq_variances = equalVariancesRadio.isSelected();
			pvals_method = pFromTDistRadio.isSelected() ?
					TTestEngine.PValueMethod.THEORETICAL_TDIST :
					TTestEngine.PValueMethod.PERMUTATIONS;
			// A blank or non-numeric limit throws NumberFormatException here, which leads to the
			// "Invalid Number Entered" message below.
			permutations_limit = pvals_method == TTestEngine.PValueMethod.PERMUTATIONS &&
				! allPermsRadio.isSelected() ?
				Long.parseLong(permsLimitText.getText()) : 0;

			grp1_cixs = fileColGrpsChooser.getFileColumnIndexesForGroup(GROUP_1);
			grp2_cixs = fileColGrpsChooser.getFileColumnIndexesForGroup(GROUP_2);
			geneid_cixs = fileColGrpsChooser.getFileColumnIndexesForGroup(
				GENE_ID_GROUP);
			flag_cixs = fileColGrpsChooser.getFileColumnIndexesForGroup(FLAG_GROUP);
			test_input_data_log_base = new Double(logBaseChoice.getLogBase());

			// Requires at least two group 1 datasets before anything runs.
			if (grp1_cixs == null || grp1_cixs.size() < 2) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"You must assign at least 2 datasets to group 1.",
						"Invalid Assignments",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Group 2 must be empty (single-group test) or hold at least two datasets; exactly one
			// is rejected.
			if (grp2_cixs != null && grp2_cixs.size() == 1) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"You must assign either 0 or at least 2 datasets to group 2.",
						"Invalid Group Assignments",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// At least one gene-id column is required so each result row can be identified.
			if (geneid_cixs == null ||  geneid_cixs.size() == 0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"No gene id's were selected, so the tests cannot be run\n" +
						":There's no way to identify the tests without at least one gene " +
						"id column.",
						"No Gene Columns Selected",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// One group exactly when group 2 is null or empty, the same test doTests uses to
			// choose the single-group form.
			num_grps = grp2_cixs != null && grp2_cixs.size() > 0 ? 2 : 1;
			if (num_grps == 1 && singleGroupComparisonMeanText.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"The comparison mean must be provided when only one group is " +
						"chosen.",
						"Missing Comparison Mean",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// NaN for two groups is never used, since doTests reads the mean only when group 2 is
			// empty.
			single_grp_comp_mean =  num_grps == 1 ?
					Double.parseDouble(singleGroupComparisonMeanText.getText().trim()) :
					Double.NaN;
		}
		catch(NumberFormatException nfe) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"One or more of the numeric values could not be understood:\n" +
				"Please check the numeric fields for proper formatting.",
				"Invalid Number Entered",
				JOptionPane.ERROR_MESSAGE);
			return;
		}


		// Shown before the worker starts so it is visible during export waiting and testing.
		prog_dlg.setLocationRelativeTo(TTestPanel.this);
		prog_dlg.setVisible(true);

		// wait for data export thread to finish, if it's not done yet.
		(new Thread() {
			public void run() {
				// Null on the file-based path; otherwise it keeps joining until the export ends,
				// retrying after each interruption.
				if (dataSetsExportThread != null) {
					for(;;) {
						try {
							prog_dlg.post("Retrieving data...");
							dataSetsExportThread.join();
							break;
						} catch (InterruptedException ie) {
							System.err.println("huh? Interrupted waiting for data export for t-test to finish!" + ie);
						}
					}
				}
				try {
					// Tests run on this worker thread so the event thread stays responsive.
					prog_dlg.post("Performing tests...");

					final List<ISignificanceTestResult> test_results =
						doTests(data_file, all_file_col_names, delim, assume_eq_variances,
							test_input_data_log_base, pvals_method,
							permutations_limit, grp1_cixs, grp2_cixs, single_grp_comp_mean, geneid_cixs,
							flag_cixs);

					// build lists of column names for each group and show the results
					final List<List<String>> grp_col_names = getGroupColNames(
									all_file_col_names, grp1_cixs, grp2_cixs);
					// The results panel is built and shown on the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// The attribute list depends on whether one or two groups were tested.
							List<String> ttest_result_attrs =
								TTestResult.getAttributes(num_grps);
							SignificanceTestResultsPanel res_pnl = new SignificanceTestResultsPanel(
								test_results, test_input_data_log_base,
								ttest_result_attrs, grp_col_names,
								getSelectedGeneIdTypes(), null);
							// Source array type and experiments are passed only on the dataset
							// path, where they were set.
							if (arrayType != null)
								res_pnl.setSourceArrayType(arrayType);
							if (sourceExpIdsByName != null)
								res_pnl.setSourceExperiments(sourceExpIdsByName);
							// Shows the results maximized; a vetoed maximize is only printed.
							JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(res_pnl, "T-Test Results");
							try {
								fr.setMaximum(true);
							} catch (PropertyVetoException pve) {
								System.err.println(pve);
							}
						}
					});
			}
			catch(IOException ioe) {
			  // A read failure of the data file is reported in an error dialog.
			  JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				    "Error reading temporary data file:\n" + ioe.getMessage(),
				     "Error Reading File", JOptionPane.ERROR_MESSAGE);
			  return;
			}
			finally {
				// Closes the progress dialog on success, failure or early return.
				if (prog_dlg != null)
					prog_dlg.postClose();
			}
		}}).start();
	}

	/**
	 * Enables controls for the chosen mode: t-distribution with two groups enables Welch/simple;
	 * permutations with two groups enables the permutation radios and the limit field only when
	 * limited; one group with t-distribution enables only the comparison mean.
	 */
	protected void enableDisableOptions() {
		boolean from_t_dist = pFromTDistRadio.isSelected();
		// Single-group means group 1 has columns and group 2 has none.
		boolean single_grp = fileColGrpsChooser.getFileColumnIndexesForGroup(GROUP_1).size() > 0 &&
		fileColGrpsChooser.getFileColumnIndexesForGroup(GROUP_2).size() == 0;
		testTypeLabel.setEnabled(from_t_dist && ! single_grp);
		unequalVariancesRadio.setEnabled(from_t_dist && ! single_grp);
		equalVariancesRadio.setEnabled(from_t_dist && ! single_grp);
		allPermsRadio.setEnabled(! from_t_dist && ! single_grp);
		limitPermsRadio.setEnabled(! from_t_dist && ! single_grp);
		permsLimitText.setEnabled(! from_t_dist && ! single_grp &&
				! allPermsRadio.isSelected());
		singleGroupComparisonMeanText.setEnabled(single_grp && from_t_dist);
		singleGroupMeanLabel.setEnabled(single_grp && from_t_dist);
	}

	/**
	 * Preselects the log base from the first column name, in column order, that contains "log2",
	 * "log10" or " ln "; with no match the selection is left unchanged.
	 */
	protected void sourceDataFileChanged() {
		// Returns early when called before logBaseChoice exists or the chooser has no column
		// names.
		if (logBaseChoice == null)
			return;
		if (fileColGrpsChooser == null || fileColGrpsChooser.getFileColumnNames() == null)
			return;
		for (String col_name : fileColGrpsChooser.getFileColumnNames()) {
			// derive log base from the first column name that mentions one
			if (col_name.indexOf("log2") != -1) {
				logBaseChoice.setSelectedItem(LogBaseChoice.LOG2_ITEM);
				return;
			}
			else if (col_name.indexOf("log10") != -1) {
				logBaseChoice.setSelectedItem(LogBaseChoice.LOG10_ITEM);
				return;
			}
			else if (col_name.indexOf(" ln ") != -1) {
				logBaseChoice.setSelectedItem(LogBaseChoice.LN_ITEM);
				return;
			}
		}
	}

	/**
	 * Keeps GENEID_NAMES order plus "OTHER", filters to the types in geneIdTypesToLoad, then
	 * appends SPOTID regardless of the check box.
	 */
	public List<String> getSelectedGeneIdTypes() {
		List<String> geneid_types = new ArrayList<String>(Arrays.asList(SpotGeneIds.GENEID_NAMES));
		geneid_types.add("OTHER");
		geneid_types.retainAll(geneIdTypesToLoad);
		geneid_types.add("SPOTID"); // always
		return geneid_types;
	}

	public void actionPerformed(ActionEvent ae) {
		String acmd = ae.getActionCommand();
		if (acmd == DO_TESTS_CMD)
			doTestsAndShowResultsAsync();
		else if (acmd == TOGGLE_NEGATE_SELECTED_DATASETS_CMD) {
			ImageIcon icon;
			// Each selected column flips its negation: if columns 2 and 4 are selected and 2 is
			// already negated, 2 is cleared and 4 gains the minus icon.
			int[] sel_fcixs = fileColGrpsChooser.getSelectedFileColumnIndexes();
			for (int i = 0; i < sel_fcixs.length; i++) {
				Integer cix = sel_fcixs[i];
				if (fileCixsToNegate.contains(cix)) {
					fileCixsToNegate.remove(cix);
					icon = null;
				}
				else {
					fileCixsToNegate.add(cix);
					icon = ImageIcons.getMinusIcon();
				}
				fileColGrpsChooser.setIconForFileColumn(sel_fcixs[i], icon);
			}
		}
		else if (acmd == CONFIGURE_GENE_ID_COLUMNS_CMD) {
			// Reusing the panel keeps earlier check-box choices visible.
			if (spotGeneIdsChoicePanel == null)
				spotGeneIdsChoicePanel = createSpotGeneIdChoicesPanel();

			// Check boxes update geneIdTypesToLoad as they are clicked, so the dialog's return
			// value is not needed.
			JOptionPane.showMessageDialog(this,
					spotGeneIdsChoicePanel,
					"Choose Gene ID Columns", JOptionPane.QUESTION_MESSAGE,
					ImageIcons.getGeneIcon());
		}
		else if (acmd == CHECK_SELECTED_CELLS_CMD) {
			fileColGrpsChooser.checkSelectedCells(true);
		}
		else if (acmd == UNCHECK_SELECTED_CELLS_CMD) {
			fileColGrpsChooser.checkSelectedCells(false);
		}
	}

	/**
	 * Sizes the chooser to the panel width minus its two 30-pixel margins and the height minus 390
	 * for the controls below; at 620 x 600 that is 560 x 210.
	 */
	public void doLayout() {
		Dimension size = getSize();
		fileColGrpsChooser.setPreferredSize(new Dimension(size.width - 60, size.height - 390));
		// The preferred size is set first so the layout pass below uses it.
		super.doLayout();
	}

	/**
	 * Fixed preferred size, matching the worked example in doLayout.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(620, 600);
	}

	/**
	 * Returns an array indexed by column: each gene-id column holds its own name when SpotGeneIds
	 * recognizes it, otherwise "OTHER"; other columns stay null.
	 */
	protected String[] getGeneIdTypes(
		List<String> col_names, NCTR.util.IntVector geneid_cixs) {
		int num_cols = col_names.size();
		String[] geneid_types = new String[num_cols];
		for (int i = geneid_cixs.size() - 1; i >= 0; i--) {
			int cix = geneid_cixs.get(i);
			String col_name = col_names.get(cix);
			int geneid_typecode = SpotGeneIds.getGeneIdTypeCodeForName(
					col_name);
			if (geneid_typecode == -1)
				geneid_types[cix] = "OTHER";
			else
				geneid_types[cix] = col_name;
		}
		return geneid_types;
	}

	/**
	 * Builds the lists of file column names for group 1 and group 2.
	 * @param all_file_col_names
	 * @param grp1_cixs
	 * @param grp2_cixs
	 * @return list holding the group 1 column names, then the group 2 ones
	 */
	public List<List<String>> getGroupColNames(List<String> all_file_col_names,
		NCTR.util.IntVector grp1_cixs, NCTR.util.IntVector grp2_cixs) {
		// Lists follow the order of the index vectors, and the result holds two lists, group 1
		// first.
		List<String> grp1_col_names = new ArrayList<String>(),
			grp2_col_names = new ArrayList<String>();
		for(int cix : grp1_cixs)
			grp1_col_names.add(all_file_col_names.get(cix));
		for(int cix : grp2_cixs)
			grp2_col_names.add(all_file_col_names.get(cix));

		// The group 2 list is still added when empty, so the result size is two in every case.
		List<List<String>> grp_col_names = new ArrayList<List<String>>();
		grp_col_names.add(grp1_col_names);
		grp_col_names.add(grp2_col_names);

		return grp_col_names;
	}
}
