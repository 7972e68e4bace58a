/*
 * Shows SAM test results in a sortable table and lets the user narrow them by target false
 * discovery rate, by delta, or by a gene count, with extra threshold filters on top. The
 * constructor first reads a delta table from a temporary file named by the first result. FDR and
 * delta are converted into each other through that table in the text fields, in applyFilters, in
 * setThrelod and in the SAM plot. Every control reports to actionPerformed through an
 * action-command string. Applying filters rebuilds the list from allTestResults and pushes it into
 * the table model through setCurrentTestResults, and later actions read the rows back through
 * getCurrentTestResults.
 */
package NCTR.app.arraytrack.vs2.analysis.sam;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.PFATestResultFilter;
import NCTR.app.arraytrack.vs2.analysis.SignificanceTestResults;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.analysis.clustering.DataObjForKmeansBarchart;
import NCTR.app.arraytrack.vs2.viewers.SAMPlot;
import NCTR.compchem.genego.genegoConnection;
import NCTR.compchem.geneontology.createGeneOntologyInterface;
import NCTR.compchem.ingenuity.ingenuityConnection;
import NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMap;
import NCTR.compchem.keymolnet.KeyMolNetAdaptor;
import NCTR.compchem.pathart.pathway.PathArtMap;
import NCTR.util.DoubleVector;
import NCTR.util.Filter;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.math.Common;
import NCTR.util.swing.RowHeadersTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Provides GUI for viewing (tabular) and refining results of a
 * SAM (significance analysis of microarray) analysis.
 */
public class SAMSignificanceTestResultsPanel extends JPanel implements ActionListener
{

	/**
	 * Dataset descriptors given to the constructor; they are passed unchanged to the PCA launch.
	 */
	protected List<DbDataSetDescr> dset = null;
	// All tests results
	protected List<ISignificanceTestResult> allTestResults;
	/**
	 * Attribute names of the results; their presence decides which filter controls are built and
	 * which filter passes run.
	 */
	protected List<String> testResultAttrNames;
	/**
	 * Table and model work as a pair: the model holds the currently displayed (filtered) results,
	 * and the table maps view selection and ID-column visibility onto it.
	 */
	protected SAMTestResultsTable currentTestResultsTable;
	protected SAMTestResultsTableModel currentTestResultsTableModel;
	/**
	 * Grouped dataset descriptors set through setInputDataSetDescriptions; k-means and the bar
	 * chart use them for hybridization ids and to pick raw or normalized data.
	 */
	protected List<List<DbDataSetDescr>> inputDataSetDescrs;
	/**
	 * Experiment name to id map. Both setInputDataSetDescriptions and setSourceExperiments replace
	 * it, so the later call wins. launchBarChart and doMAQCCombinations iterate its keys, so it
	 * must be set before they run.
	 */
	protected Map<String, Long> sourceExpIdsByName;
	protected String sourceArrayType;
	protected Double testInputDataLogBase; // null if linear scale data
	/**
	 * One double[16] per data line of the delta table file, with only columns 0-14 filled.
	 * fdr_transfer reads column 1 as delta and column 2 as FDR.
	 */
	protected List<double[]> delta_table;

	protected JComboBox alphaAdjustmentMethodCombo;
	/**
	 * The three radios share one ButtonGroup, so exactly one of FDR, delta or gene-count mode is
	 * active; applyFilters branches on that choice.
	 */
	protected JTextField targetFDRText;
	protected JTextField targetDeltaText;
	protected JRadioButton targetFDRRadio;
	protected JRadioButton targetDeltaRadio;
	protected JRadioButton numGenesRadio;
	protected JTextField numGenesText;

	/**
	 * The selected item text is passed as the method name to
	 * SignificanceTestResults.extractSignificantTests in gene-count mode.
	 */
	protected JComboBox numGenesCriteriaChoice;
	/**
	 * The threshold fields stay null when their control is not built, which is why later code
	 * null-checks some of them before use.
	 */
	protected JTextField avgChannelValueThresholdText;
	protected JTextField flagCountThresholdText;
	protected JTextField absDiffMeansThresholdText;
	protected JTextField absFoldChangeThresholdText;
	/**
	 * Built only when ratio12AttrPresent; the panel starts hidden behind an "Advanced>>" toggle.
	 */
	protected JPanel ratio12Panel;
	protected JTextField ratio12LowerThresholdText;
	protected JTextField ratio12UpperThresholdText;
	protected JComboBox ratio12LogicalOpCombo;

	/**
	 * Assigned the caller's gene_id_types list directly, so showing or hiding columns changes that
	 * same list object.
	 */
	protected List<String> spotGeneIdColumnNamesToShow;
	/**
	 * Copy of the gene id types at construction; it drives the checkbox list in
	 * createSpotGeneIdChoicesPanel.
	 */
	protected Set<String> availableGeneIdTypes;
	protected JPanel spotGeneIdChoicePanel;

	/**
	 * Shows "<n> genes" for the current table row count, updated by setCurrentTestResults.
	 */
	protected JLabel tableSummaryLabel;
	/**
	 * Per-group input column names. Null hides the HCA, PCA and k-means buttons and menu items.
	 * Element 0 is indexed by transColNameSAMGrps, and doMAQCCombinations reads every group.
	 */
	protected List<List<String>> testInputDataColNames;
	// Records whether test results have the named attribute.
	protected boolean absFoldChangeAttrPresent;
	/**
	 * Set when the results carry the per-group ratio attribute; it enables the ratio panel and the
	 * ratio requirement in applyFilters.
	 */
	protected boolean ratio12AttrPresent;
	/**
	 * Set when the results carry group mean differences; the |Diff Group Means| field is built
	 * only when fold change is absent.
	 */
	protected boolean diffMeansAttrPresent;
	// To reflect current filtering status
	protected static final String ALPHA_SIGLEVEL = "P-value <=";
	protected static final String FDR_SIGLEVEL = "False Discovery Rate ~";
	protected static final String NUMGENES_SIGLEVEL = "Number of genes =";
	/**
	 * Action commands. actionPerformed matches them with ==, so a control must be given the same
	 * constant object through setActionCommand for its branch to be found.
	 */
	public final static String EXPORT_TO_FILE_CMD = "export to file";
	public final static String PVAL_PLOT_CMD = "pval plot";
	public final static String APPLY_SIGNIFICANCE_METHOD_CMD = "apply sig method";
	public final static String CLEAR_FILTERS_CMD = "clear filters";
	public final static String CREATE_SIGNIFICANT_GENE_LIST_CMD = "create gene list";
	public final static String LAUNCH_HCA_CMD = "launch hca";
	public final static String LAUNCH_PCA_CMD = "launch pca";
	public final static String LAUNCH_KMEANS_CMD = "launch kmeans";
	public final static String LAUNCH_KNN_CMD = "Build KNN";
	public final static String LAUNCH_LDA_CMD = "Build LDA";

	public final static String SAM_PLOT_CMD = "SAM plot";

	/**
	 * Every library command starts with this prefix, which is how actionPerformed sends all of
	 * them to launchLibrary with one startsWith test.
	 */
	public final static String LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD = "launch lib:";
	public final static String LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD = "launch lib: genelib";
	public final static String LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD = "launch lib: proteinlib";
	public final static String LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD = "launch lib: pathartlib";
	public final static String LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD = "launch lib: kegglib";
	public final static String LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD = "launch lib: ingenuitylib";
	public final static String LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD = "launch lib: genegolib";
	public final static String LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD = 
		"launch lib: keymolnetlib";
	public final static String LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD = "launch lib: goffalib";

	public final static String SELECT_CURRENT_SPOTS_IN_ALL_VIEWS_CMD = "selectinothers";

	public final static String BARCHART_CMD = "barchart";
	public final static String DO_MAQC_COMBINATIONS_CMD = "maqc combs";

	
	/**
	 * Delta value handed to the SAM plot; setThrelod sets it at the end of construction.
	 */
	double d_score = 0;
	/**
	 * Per-sample entries; transColNameSAMGrps reads element 0 and element 1 of each to assign
	 * samples to groups.
	 */
	protected List<List<Double>> samGroupsInfo = null;
	/**
	 * Compared by reference against string literals in the constructor and in transColNameSAMGrps,
	 * so only the same interned literal text matches a branch.
	 */
	protected String SAM_TYPE = "NONE";

	
	/**
	 * 
	 * @param test_input_data_log_base log base of input data values, or null for input values are in linear scale
	 * @param sam_groupInfo  // rows 0-2, grp#,grp_index,sample_index(if SAM_TYPE == "Survival") , 
	 * @param sam_type  // SAM type: "One class" , etc
	  */
	public SAMSignificanceTestResultsPanel(
			List<ISignificanceTestResult> sig_test_results,
			Double test_input_data_log_base,
			List<String> test_result_attr_names,
			List<List<String>> grp_col_names,
			List<String> gene_id_types,    //gene id type names
			List<List<Double>> sam_groupInfo, //rows 0-2, grp#,grp_index,sample_index(if SAM_TYPE == "Survival"),
			String sam_type ,
			List<DbDataSetDescr> dset
			)
	throws InterruptedException
	{	
		// Layout places the menu bar at the top, the results table in the centre and the filter
		// and launch controls at the bottom.
		super(new BorderLayout());
		this.dset = dset;
		// Runs before the emptiness check below. inputDeltaResults reads element 0, so a null or
		// empty list fails inside that call rather than with the IllegalArgumentException.
		delta_table = inputDeltaResults(sig_test_results);
		
		
		if (sig_test_results == null || sig_test_results.size() == 0) {
			throw new IllegalArgumentException("Non-empty test results required");
		}

		// US locale keeps a dot as the decimal separator. nFmt6 writes converted FDR and delta
		// values into the text fields with up to six fraction digits, so that Double.parseDouble
		// can read them back.
		nFmt0 = NumberFormat.getInstance(Locale.US);
		nFmt0.setMaximumFractionDigits(0);
		nFmt3 = NumberFormat.getInstance(Locale.US);
		nFmt3.setMaximumFractionDigits(3);
		nFmt6 = NumberFormat.getInstance(Locale.US);
		nFmt6.setMaximumFractionDigits(6);

		allTestResults = sig_test_results;
		testInputDataLogBase = test_input_data_log_base;
		testResultAttrNames = test_result_attr_names;
		testInputDataColNames = grp_col_names;
		samGroupsInfo = sam_groupInfo;
		SAM_TYPE = sam_type;
		
		// The two timecourse types turn fold-change support off even when the attribute exists,
		// which removes the fold-change count method, field and filter pass.
		absFoldChangeAttrPresent = testResultAttrNames.contains("Abs Fold Change");
		if(SAM_TYPE == "Two class unpaired timecourse" || SAM_TYPE == "Two class paired timecourse"){
			absFoldChangeAttrPresent = false;
		}
		ratio12AttrPresent = testResultAttrNames.contains("Fold Change grp1/grp2");
		diffMeansAttrPresent = testResultAttrNames.contains("Diff Means grp1-grp2");

		// Must follow the assignment of testInputDataColNames, because createCurrentSpotsMenu
		// checks it to decide whether to add the analysis items.
		add(createMenuBar(), "North");

		currentTestResultsTableModel =
			new SAMTestResultsTableModel(test_result_attr_names, gene_id_types);

		currentTestResultsTable = new SAMTestResultsTable(currentTestResultsTableModel);
		// Auto-resize is off so wide attribute tables scroll horizontally; the row-header table
		// adds row labels to the same scroller.
		currentTestResultsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		currentTestResultsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane tbl_scroller = new JScrollPane(currentTestResultsTable);
		RowHeadersTable row_hdrs_table = new RowHeadersTable(currentTestResultsTable);
		row_hdrs_table.addToScroller(tbl_scroller);

		add(tbl_scroller, "Center");
		tbl_scroller.setPreferredSize(new Dimension(600, 300));

		JPanel lower_pnl = new JPanel();
		add(lower_pnl, "South");
		lower_pnl.setLayout(new BoxLayout(lower_pnl, BoxLayout.Y_AXIS));

		// The label must exist before setCurrentTestResults runs at the end of the constructor,
		// since that method writes the gene count into it.
		lower_pnl.add(tableSummaryLabel = new JLabel());

		JPanel filtering_pnl = new JPanel();
		filtering_pnl.setBorder(BorderFactory.createTitledBorder("Significance Filtering"));
		lower_pnl.add(filtering_pnl);

		//
		// First filter source
		//
		filtering_pnl.setLayout(new BoxLayout(filtering_pnl, BoxLayout.Y_AXIS));

		JPanel tgt_fdr_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tgt_fdr_pnl.add(targetFDRRadio = new JRadioButton("Target False Discovery Rate (FDR):"));
		tgt_fdr_pnl.add(targetFDRText = new JTextField(7));
		targetFDRText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		targetFDRText.addActionListener(this);
		// Typing any key other than Backspace or Delete selects the matching radio, so a later
		// Enter or Apply takes this field's mode in applyFilters.
		targetFDRText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				if ((ke.getKeyCode() != KeyEvent.VK_BACK_SPACE)
						&& (ke.getKeyCode() != KeyEvent.VK_DELETE)
						&& !targetFDRRadio.isSelected()) {
					targetFDRRadio.doClick();
				}
			}
		});

		tgt_fdr_pnl.add(targetDeltaRadio = new JRadioButton("Delta ="));
		tgt_fdr_pnl.add(targetDeltaText = new JTextField(7));
		targetDeltaText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		targetDeltaText.addActionListener(this);
		targetDeltaText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				if ((ke.getKeyCode() != KeyEvent.VK_BACK_SPACE)
						&& (ke.getKeyCode() != KeyEvent.VK_DELETE)
						&& !targetDeltaRadio.isSelected()) {
					targetDeltaRadio.doClick();
				}
			}
		});

		// Each state change of the delta or FDR radio calls enableDisableOptions.
		ItemListener enable_disable_il = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				enableDisableOptions();
			}
		};

		targetDeltaRadio.addItemListener(enable_disable_il);
		targetFDRRadio.addItemListener(enable_disable_il);
		filtering_pnl.add(tgt_fdr_pnl);

		JPanel num_genes_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		num_genes_pnl.add(numGenesRadio = new JRadioButton("Select # genes "));
		num_genes_pnl.add(numGenesText = new JTextField(4));

		String[] genecount_methods;
		// The count methods offered depend on the attributes: three with p-values and fold change,
		// two with fold change only, otherwise only the SAM absolute score.
		if (test_result_attr_names.contains("P value") && absFoldChangeAttrPresent) {
			genecount_methods = new String[] {
					"by largest SAM absolute score",
					"by largest fold change",
					"by lowest p-values"};
		} else if (absFoldChangeAttrPresent) {
			genecount_methods = new String[] {
					"by largest SAM absolute score",
					"by largest fold change"};
		} else {
			genecount_methods = new String[] {
			"by largest SAM absolute score"};
		}

		num_genes_pnl.add(numGenesCriteriaChoice = new JComboBox(genecount_methods));
		numGenesCriteriaChoice.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		numGenesCriteriaChoice.addActionListener(this);

		numGenesText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		numGenesText.addActionListener(this);
		numGenesText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				if ((ke.getKeyCode() != KeyEvent.VK_BACK_SPACE)
						&& (ke.getKeyCode() != KeyEvent.VK_DELETE)
						&& !numGenesRadio.isSelected()) {
					numGenesRadio.doClick();
				}
			}
		});

		// Grey out the gene count text unless selecting by number of genes.
		ItemListener text_color_il = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				numGenesText.setForeground((numGenesRadio.isSelected()? Color.BLACK : Color.GRAY));
			}
		};

		// Only the FDR and gene-count radios carry this listener, but the ButtonGroup deselects
		// the gene-count radio whenever the delta radio is chosen, which also fires it.
		targetFDRRadio.addItemListener(text_color_il);
		numGenesRadio.addItemListener(text_color_il);
		filtering_pnl.add(num_genes_pnl);

		ButtonGroup bg = new ButtonGroup();
		bg.add(numGenesRadio);
		bg.add(targetDeltaRadio);
		bg.add(targetFDRRadio);

		// FDR mode is the default. With an empty FDR field, applyFilters in this mode keeps all
		// results.
		targetFDRRadio.setSelected(true);

		//
		// Other possible filters
		//
		JPanel other_filters_pnl = new JPanel();
		other_filters_pnl.setLayout(new BoxLayout(other_filters_pnl, BoxLayout.Y_AXIS));
		JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		other_filters_pnl.add(flow_pnl);
		flow_pnl.add(new JLabel("Mean Channel Intensities > "));
		flow_pnl.add(avgChannelValueThresholdText = new JTextField(4));
		avgChannelValueThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		avgChannelValueThresholdText.addActionListener(this);
		flow_pnl.add(new JLabel("Bad Flags <= "));
		flow_pnl.add(flagCountThresholdText = new JTextField(2));
		flagCountThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		flagCountThresholdText.addActionListener(this);

		// At most one of the fold-change and group-mean-difference fields is created; the other
		// stays null.
		if (absFoldChangeAttrPresent) {
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			other_filters_pnl.add(flow_pnl);
			flow_pnl.add(new JLabel("Abs Fold Change > "));
			flow_pnl.add(absFoldChangeThresholdText = new JTextField(4));
			absFoldChangeThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
			absFoldChangeThresholdText.addActionListener(this);
		} else if (diffMeansAttrPresent) {
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			other_filters_pnl.add(flow_pnl);
			flow_pnl.add(new JLabel("|Diff Group Means| > "));
			flow_pnl.add(absDiffMeansThresholdText = new JTextField(4));
			absDiffMeansThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
			absDiffMeansThresholdText.addActionListener(this);
		}

		// The toggle and the ratio panel go into whichever row panel was created last, so they sit
		// next to the fold-change or mean-difference field when one exists.
		if (ratio12AttrPresent) {
			final JToggleButton ratio12panel_toggle_btn = new JToggleButton("Advanced>>");
			flow_pnl.add(ratio12panel_toggle_btn);
			ratio12Panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			ratio12Panel.setVisible(false);
			flow_pnl.add(ratio12Panel);
			ratio12Panel.add(new JLabel("Fold Change grp1/grp2   > "));
			ratio12Panel.add(ratio12LowerThresholdText = new JTextField(4));
			// The OR/AND choice is passed as the logical operator of the ratio requirement built
			// in applyFilters.
			ratio12LogicalOpCombo = new JComboBox(
					new PFATestResultFilter.Ratio12Requirement.LogicalOp[] {
							PFATestResultFilter.Ratio12Requirement.LogicalOp.OR,
					PFATestResultFilter.Ratio12Requirement.LogicalOp.AND});
			ratio12Panel.add(ratio12LogicalOpCombo);
			ratio12Panel.add(new JLabel(" < "));
			ratio12Panel.add(ratio12UpperThresholdText = new JTextField(4));
			ratio12LowerThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
			ratio12LowerThresholdText.addActionListener(this);
			ratio12LogicalOpCombo.addActionListener(this);
			ratio12LogicalOpCombo.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);

			ratio12UpperThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
			ratio12UpperThresholdText.addActionListener(this);
			ratio12panel_toggle_btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					ratio12Panel.setVisible(ratio12panel_toggle_btn.isSelected());        
				}
			});
		}

		filtering_pnl.add(other_filters_pnl);

		// Enter in any filter field and this button share APPLY_SIGNIFICANCE_METHOD_CMD. Only
		// events whose source is the FDR, delta, gene-count or fold-change field get special
		// syncing before filtering.
		JButton apply_sig_method_btn = new JButton("Apply Filters");
		apply_sig_method_btn.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		apply_sig_method_btn.addActionListener(this);

		JPanel filters_btn_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		filters_btn_pnl.add(apply_sig_method_btn);

		JButton clear_filters_btn = new JButton("Clear Filters");
		clear_filters_btn.setActionCommand(CLEAR_FILTERS_CMD);
		clear_filters_btn.addActionListener(this);
		filters_btn_pnl.add(clear_filters_btn);

		JButton create_genelist_btn = new JButton("Create Sig. Gene List");
		create_genelist_btn.setActionCommand(CREATE_SIGNIFICANT_GENE_LIST_CMD);
		create_genelist_btn.addActionListener(this);
		filters_btn_pnl.add(create_genelist_btn);

		filtering_pnl.add(filters_btn_pnl);

		JPanel btn_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		lower_pnl.add(btn_pnl);

		// Analysis launchers are added only when input column names exist, because each one writes
		// those columns to a temporary file.
		if (testInputDataColNames != null)
		{
		JButton launch_hca_btn = new JButton("HCA", ImageIcons.getHCAIcon());
		launch_hca_btn.setActionCommand(LAUNCH_HCA_CMD);
		launch_hca_btn.addActionListener(this);
		btn_pnl.add(launch_hca_btn);
		JButton launch_pca_btn = new JButton("PCA", ImageIcons.getPCAIcon());
		launch_pca_btn.setActionCommand(LAUNCH_PCA_CMD);
		launch_pca_btn.addActionListener(this);
		btn_pnl.add(launch_pca_btn);
		JButton launch_kmeans_btn = new JButton("K-Means", ImageIcons.getKmeansIcon());
		launch_kmeans_btn.setActionCommand(LAUNCH_KMEANS_CMD);
		launch_kmeans_btn.addActionListener(this);
		btn_pnl.add(launch_kmeans_btn);
		JButton launch_knn_btn = new JButton("KNN", ImageIcons.getKnnIcon());
		launch_knn_btn.setActionCommand(LAUNCH_KNN_CMD);
		launch_knn_btn.addActionListener(this);
		JButton launch_lda_btn = new JButton("LDA", ImageIcons.getLdaIcon());
		launch_lda_btn.setActionCommand(LAUNCH_LDA_CMD);
		launch_lda_btn.addActionListener(this);
		}
		// The SAM plot button is added in every case; it needs the delta table and results but not
		// the input column names.
		JButton volcano_btn = new JButton("SAM Plot", ImageIcons.getSAMPlotIcon());
		volcano_btn.setActionCommand(SAM_PLOT_CMD);
		volcano_btn.addActionListener(this);
		btn_pnl.add(volcano_btn);

		// Starts with every result shown and no sort forced; the false flag leaves sorting off
		// when none is set.
		setCurrentTestResults(allTestResults, false);

		// Set up spot gene id column choices
		spotGeneIdColumnNamesToShow = gene_id_types;  // Initially all are available and visible
		// A copy, so later changes to the visible-column list do not change the set of available
		// types.
		availableGeneIdTypes = new HashSet<String>(gene_id_types);
		currentTestResultsTable.setVisibleSpotGeneIdColumnNames(spotGeneIdColumnNamesToShow);

		// Must run after the table model is filled, because it reads getCurrentTestResults; it
		// leaves the delta used by the SAM plot in d_score.
		setThrelod();
	}

	/**
	 * creat the menu bar.
	 * @return a menu bar
	 */
	protected JMenuBar createMenuBar() 
	{
		// Holds File export, a Selected-Spot menu with the bar chart, and the All-Spots menu.
		JMenuBar menu_bar = new JMenuBar();

		JMenu file_menu = new JMenu("File");
		menu_bar.add(file_menu);
		JMenuItem export_mi = new JMenuItem("Export spreadsheet to file...");
		export_mi.setActionCommand(EXPORT_TO_FILE_CMD);
		export_mi.addActionListener(this);
		file_menu.add(export_mi);

		JMenu sel_spot_menu = new JMenu("Selected-Spot");
		JMenuItem barchart_mi = 
			new JMenuItem("Bar Chart", ImageIcons.getBarChartIcon());
		barchart_mi.setActionCommand(BARCHART_CMD);
		barchart_mi.addActionListener(this);
		sel_spot_menu.add(barchart_mi);
		menu_bar.add(sel_spot_menu);

		menu_bar.add(createCurrentSpotsMenu());

		JMenu advanced_menu = new JMenu("Advanced");
		JMenuItem maqc_combs_mi = new JMenuItem("Generate report with combinations of multiple filter values...");
		maqc_combs_mi.setActionCommand(DO_MAQC_COMBINATIONS_CMD);
		maqc_combs_mi.addActionListener(this);
		advanced_menu.add(maqc_combs_mi);

		return menu_bar;
	}

	/**
	 * Create the 'All-Spots' menu.
	 * @return menu of 'All-Spots'.
	 */
	protected JMenu createCurrentSpotsMenu()
	{
		// Items here act on all rows now in the table, not on the selected rows.
		JMenu current_spots_menu = new JMenu("All-Spots");

		JMenuItem create_genelist_mi = new JMenuItem("Create significant gene list...");
		create_genelist_mi.setActionCommand(CREATE_SIGNIFICANT_GENE_LIST_CMD);
		create_genelist_mi.addActionListener(this);
		current_spots_menu.add(create_genelist_mi);

		// Same rule as the buttons: the analysis items need the input column names.
		if (testInputDataColNames != null) {
			JMenuItem hca_mi = new JMenuItem("Hierarchical Clustering Analysis", ImageIcons.getHCAIcon());
			hca_mi.setActionCommand(LAUNCH_HCA_CMD);
			hca_mi.addActionListener(this);
			current_spots_menu.add(hca_mi);

			JMenuItem pca_mi = new JMenuItem("Principal Component Analysis", ImageIcons.getPCAIcon());
			pca_mi.setActionCommand(LAUNCH_PCA_CMD);
			pca_mi.addActionListener(this);
			current_spots_menu.add(pca_mi);

			JMenuItem kmeans_mi = new JMenuItem("K-Means", ImageIcons.getKmeansIcon());
			kmeans_mi.setActionCommand(LAUNCH_KMEANS_CMD);
			kmeans_mi.addActionListener(this);
			current_spots_menu.add(kmeans_mi);
		}

		// All library items send commands beginning with LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD, so any
		// new library item must keep that prefix to be routed.
		JMenu libs_menu = new JMenu("Library searches");
		current_spots_menu.add(libs_menu);

		JMenuItem gene_lib_mi = new JMenuItem("Gene Library");
		gene_lib_mi.setIcon(ImageIcons.getGeneLibIcon());
		gene_lib_mi.setActionCommand(LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD);
		gene_lib_mi.addActionListener(this);
		libs_menu.add(gene_lib_mi);

		JMenuItem protein_lib_mi = new JMenuItem("Protein Library");
		protein_lib_mi.setIcon(ImageIcons.getProteinLibIcon());
		protein_lib_mi.addActionListener(this);
		protein_lib_mi.setActionCommand(LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD);
		libs_menu.add(protein_lib_mi);

		JMenu pathway_lib_menu = new JMenu("Pathway Library");

		JMenuItem keggLibItem = new JMenuItem("KEGG", ImageIcons.getKeggIcon());
		keggLibItem.setActionCommand(LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD);
		keggLibItem.addActionListener(this);

		JMenuItem pathartLibItem = new JMenuItem("Path Art", ImageIcons.getPathartIcon());
		pathartLibItem.setActionCommand(LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD);
		pathartLibItem.addActionListener(this);

		JMenuItem ingenuityLibItem = new JMenuItem("Ingenuity", ImageIcons.getIngenuityIcon());
		ingenuityLibItem.setActionCommand(LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD);
		ingenuityLibItem.addActionListener(this);

		JMenuItem genegoLibItem = new JMenuItem("GeneGo MetaCore", ImageIcons.getGeneGoIcon());
		genegoLibItem.setActionCommand(LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD);
		genegoLibItem.addActionListener(this);

		JMenuItem kmLibItem = new JMenuItem("Keymolnet", ImageIcons.getKeymolnetIcon());
		kmLibItem.setActionCommand(LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD);
		kmLibItem.addActionListener(this);

		pathway_lib_menu.add(keggLibItem);
		pathway_lib_menu.add(pathartLibItem);
		pathway_lib_menu.add(ingenuityLibItem);
		pathway_lib_menu.add(genegoLibItem);
		libs_menu.add(pathway_lib_menu);

		JMenuItem goffaLibItem = new JMenuItem("GOFFA Library", ImageIcons.getGOFFAIcon());
		goffaLibItem.setActionCommand(LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD);
		goffaLibItem.addActionListener(this);
		libs_menu.add(goffaLibItem);

		JMenuItem select_same_in_others_mi = 
			new JMenuItem("Select in all open viewers");
		select_same_in_others_mi.setActionCommand(SELECT_CURRENT_SPOTS_IN_ALL_VIEWS_CMD);
		select_same_in_others_mi.addActionListener(this);
		current_spots_menu.add(select_same_in_others_mi);

		return current_spots_menu;
	}

	/**
	 * Lets the user choose which ID columns to show at the left of
	 * each row.
	 */
	protected JPanel createSpotGeneIdChoicesPanel()
	{
		// One checkbox per available ID type, checked when that type is currently shown.
		JPanel spot_geneid_columns_pnl  =
			new JPanel(new GridLayout(-1, 1));
		ActionListener spot_geneid_toggle_al = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String gene_id_type = ae.getActionCommand();
				// Removing before re-adding keeps each type in the list at most once; a re-enabled
				// type moves to the end of the list order.
				spotGeneIdColumnNamesToShow.remove(gene_id_type);
				if(((JCheckBox)ae.getSource()).isSelected())
					spotGeneIdColumnNamesToShow.add(gene_id_type);
				currentTestResultsTable.setVisibleSpotGeneIdColumnNames(spotGeneIdColumnNamesToShow);
			}
		};
		for(String spot_geneid_type : availableGeneIdTypes) {
			String type_descr =
				SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
			JCheckBox geneid_check = new JCheckBox(type_descr);
			if(spotGeneIdColumnNamesToShow.contains(spot_geneid_type)) {
				geneid_check.setSelected(true);
			}
			geneid_check.setActionCommand(spot_geneid_type);
			geneid_check.addActionListener(spot_geneid_toggle_al);
			spot_geneid_columns_pnl.add(geneid_check);
		}
		spot_geneid_columns_pnl.setBorder(new EtchedBorder());
		return(spot_geneid_columns_pnl);
	}

	/**
	 * Takes |D score - expected D score| for each current result and sorts them. It picks the
	 * value at index floor(n*9/10), for example index 18 of 20, and then replaces d_score with the
	 * delta that fdr_transfer gives for an FDR of 0.05, a fold change of 1.0 and isdelta false.
	 * Each result must be a SAMTestResult.
	 */
	protected void setThrelod()
	{
		
			d_score= 0.3;

		double d_score_sum = 0;
		int d_index = 0;
		List<Double> dscoreList = new ArrayList<Double>();
		
		for (ISignificanceTestResult test : getCurrentTestResults())
		{
			SAMTestResult stest = (SAMTestResult)test;
			Number ds = (Number) stest.getValue(SAMTestResult.D_SCORE);
			Number dse = (Number) stest.getValue(SAMTestResult.E_DSCORE);
			d_score = ds.doubleValue()-dse.doubleValue();
			d_score = Math.abs(d_score); 
			d_score_sum = d_score_sum+d_score;
			d_index++;
			dscoreList.add(d_score);
		}

		Collections.sort(dscoreList);
		int index = Math.round(d_index*9/10);
		d_score = dscoreList.get(index);
		d_score = fdr_transfer(0.05,delta_table,1.0,false);
	}
	  /**
	   * Builds a delta list from column 1 of each table row and an FDR list from column 2. The FDR
	   * list comes from SAMPlot.findFDR_FC instead when fold_change exceeds 1 and the launch
	   * panel's flag is set. isdelta picks which list x0 belongs to: true passes the delta list
	   * first and the FDR list second to SAMPlot.findvalue, and false passes them in reverse. The
	   * delta and FDR minima and maxima are computed but not used in the result.
	   */
	  public static double  fdr_transfer(double x0, List<double[]> delta_table, double fold_change,boolean isdelta) 
			throws NumberFormatException
	  {
		 
		double y0 = Double.NaN;   
		double deltaMax = Double.MIN_VALUE; 
		double fdrMax = 0; 
		double deltaMin = 0; 
		double fdrMin = 1.0; 
		List<Double> deltaList = new ArrayList<Double>(); 
		
		for (double[] dd : delta_table){  
		   deltaList.add(dd[1]);
		   if ( dd[1] > deltaMax) {
		       deltaMax = dd[1];
		   }
		   if ( dd[1] < deltaMin ){
		       deltaMin =  dd[1]; 
		   }
		}
		List<Double> FDRList = new ArrayList<Double>();
		int indexFDR = 2;
		// With fold_change at 1.0 or less the flag is not consulted, and the FDR values come
		// straight from the table.
		if (fold_change>1.0 &&SAMToxDataSignificanceTestLaunchPanel.getIs_FCEffectFDR()){
		    
			FDRList = SAMPlot.findFDR_FC(fold_change,delta_table);
			
		}else{
			for (double[] dd : delta_table){
		     
			FDRList.add(dd[2]);
		    
			}
			
		}
	
		
		for (Double dd : FDRList){
	            if ( dd > fdrMax ){
	                fdrMax = dd;
	                
			}
			if (dd < fdrMin) {
	               fdrMin = dd;
			}
		}
	  		
			     if (isdelta){
					    y0 = SAMPlot.findvalue(x0, deltaList,FDRList);
			      }
			      else{
					 y0 = SAMPlot.findvalue(x0, FDRList,deltaList);
			       }
		  
		return y0;
	 }
	  
	  

	/**
	 * Builds the name-to-id map from every dataset in every group; a repeated experiment name
	 * keeps the id of its last occurrence. Null clears both the descriptors and the map.
	 */
	public void setInputDataSetDescriptions(List<List<DbDataSetDescr>> dset_grps) {
		inputDataSetDescrs = dset_grps;
		if (dset_grps != null) {
			sourceExpIdsByName = new HashMap<String, Long>();
			for(List<DbDataSetDescr> grp : dset_grps) {
				for(DbDataSetDescr dset : grp) {
					sourceExpIdsByName.put(dset.expName(), new Long(dset.expId()));
				}
			}
		} else {
			sourceExpIdsByName = null;
		}
	}

	/**
	 * Copies the given map, replacing any map built from dataset descriptors; null clears it.
	 */
	public void setSourceExperiments(Map<String, Long> exp_ids_by_name) {
		sourceExpIdsByName =
			(exp_ids_by_name != null? new HashMap<String, Long>(exp_ids_by_name) : null);
	}

	/**
	 * Sets the array type, so that it may be recorded with exported data, for example.
	 */
	public void setSourceArrayType(String array_type) {
		sourceArrayType = array_type;
	}

	/**
	 * Reapplies the filters from the current contents of the fields.
	 */
	public void setPThreshold(Number p) {
		applyFilters();
	}

	/**
	 * Has no effect when fold-change support is off. A null value blanks the field, and
	 * applyFilters then skips the fold-change pass.
	 */
	public void setFoldChangeThreshold(Number fc) {
		if (absFoldChangeAttrPresent) {
			if (absFoldChangeThresholdText == null) {
				throw new IllegalArgumentException(
				"Cannot set fold change threshold, fold change support is not enabled for this dataset");
			}
			absFoldChangeThresholdText.setText(fc != null ? fc.toString() : "");
			applyFilters();
		}
	}

	/**
	 * A null value blanks the field, and the mean-intensity pass is then skipped.
	 */
	public void setAverageChannelIntensityThreshold(Number avg_chs) {
		if (avgChannelValueThresholdText == null) {
			throw new IllegalArgumentException(
			"Cannot set avg channel intensity threshold, it is not enabled for this dataset");
		}
		avgChannelValueThresholdText.setText(avg_chs != null ? avg_chs.toString() : "");
		applyFilters();
	}

	/**
	 * Hands the list to the model, then revalidates the table and repaints the header so sort
	 * markers and size follow the new rows, and refreshes the gene count label.
	 */
	public void setCurrentTestResults(
			List<ISignificanceTestResult> test_results,
			boolean activate_sorting_if_none)
	{
		currentTestResultsTableModel.setTestResults(test_results, activate_sorting_if_none);
		currentTestResultsTable.revalidate();
		currentTestResultsTable.getTableHeader().repaint();
		tableSummaryLabel.setText(
				new StringBuilder().append(currentTestResultsTableModel.getRowCount())
				.append(" genes").toString());
	}

	public void sortByColumnWithName(String col_name, boolean asc) {
		currentTestResultsTableModel.sortByColumnWithName(col_name, asc);
	}

	public List<ISignificanceTestResult> getCurrentTestResults()
	{
		return(currentTestResultsTableModel.getTestResults());
	}

	/**
	 * Maps each selected view row to its model result in selection order.
	 */
	public List<ISignificanceTestResult> getSelectedTestResults()
	{
		List<ISignificanceTestResult> sel_test_results = new ArrayList<ISignificanceTestResult>();
		int[] rixs = currentTestResultsTable.getSelectedRows();
		for(int i = 0; i < rixs.length; i++) {
			sel_test_results.add(currentTestResultsTableModel.getTestResult(rixs[i]));
		}
		return(sel_test_results);
	}

	/** Returns the ids of spots in the currently displayed test results. */
	public Set<Long> getCurrentSpotIds()
	{
		Set<Long> spot_ids = new HashSet<Long>();
		for(ISignificanceTestResult test : getCurrentTestResults()) {
			spot_ids.add(((SpotGeneIds) test.getTestId()).getSpotId());
		}
		return(spot_ids);
	}

	public Set<Long> getSelectedSpotIds()
	{
		Set<Long> spot_ids = new HashSet<Long>();
		for(ISignificanceTestResult test : getSelectedTestResults()) {
			spot_ids.add(((SpotGeneIds) test.getTestId()).getSpotId());
		}
		return(spot_ids);
	}

	/** Returns all SpotGeneId objects (not just the spot ids) of currently displayed test
	 *  results. */
	public Set getCurrentSpotGeneIds()
	{
		List<ISignificanceTestResult> tests = getCurrentTestResults();
		// The initial capacity of 0.75 times the row count only sizes the set; duplicate ids still
		// collapse.
		Set<SpotGeneIds> gene_ids = new HashSet<SpotGeneIds>((int) (0.75 * tests.size()));
		for(ISignificanceTestResult test : tests) {
			gene_ids.add((SpotGeneIds) test.getTestId());
		}
		return(gene_ids);
	}

	/** Returns all SpotGeneId objects (not just the spot ids) of currently selected test
	 *  results. */
	public Set<SpotGeneIds> getSelectedSpotGeneIds()
	{
		List<ISignificanceTestResult> tests = getSelectedTestResults();
		Set<SpotGeneIds> gene_ids = new HashSet<SpotGeneIds>((int) (0.75 * tests.size()));
		for(ISignificanceTestResult test : tests) {
			gene_ids.add((SpotGeneIds) test.getTestId());
		}
		return(gene_ids);
	}

	/** Prompt for user options for gene list creation.
	 *  Warn if there are no filters currently in effect or if current results are
	 *  not sorted by increasing p-value.
	 */
	protected void promptCreateSignificantGeneList()
	{
		int choice;
		// Equal sizes mean no filter removed anything, so the user must confirm putting every gene
		// into the list. No or Cancel aborts.
		if (getCurrentTestResults().size() == allTestResults.size()) {
			choice = JOptionPane.showConfirmDialog(
					this,
					"No filters are in effect: Do you really want to include every gene in the new list?",
					"Include All Genes?",
					JOptionPane.YES_NO_CANCEL_OPTION);
			if (choice != JOptionPane.YES_OPTION) return;
		}
		// The table order becomes the gene ranking, so a table not sorted by p-value needs
		// confirmation; anything but Yes aborts.
		if (!currentTestResultsTable.isSortingByPValues()) {
			choice = JOptionPane.showConfirmDialog(
					this,
					"Currently the table is not sorted by increasing p-values.\n"
					+ "The sorting determines the rank of the genes in the gene list.\n"
					+ "Is the current gene sorting in the table OK for the new gene list?",
					"Sort Order OK?",
					JOptionPane.YES_NO_CANCEL_OPTION);
			if (choice != JOptionPane.YES_OPTION) return;
		}
		// Passes the current rows in table order together with the experiment map, which may be
		// null.
		SignificanceTestResults.promptCreateSignificantGeneListAsync(getCurrentTestResults(), sourceExpIdsByName);
	}

	protected void enableDisableOptions()
	{
	}

	public void actionPerformed(ActionEvent ae)
	{
		String acmd = ae.getActionCommand();
		// Compares by reference against the constants, in the same way as every branch below.
		if (acmd == EXPORT_TO_FILE_CMD) {
			Utils.exportTableToUserFile(currentTestResultsTable);
		}
		else if (acmd == APPLY_SIGNIFICANCE_METHOD_CMD) {
			// These locals only feed the FDR and delta conversion for the sync below; the
			// filtering itself is redone by applyFilters from the field texts.
			double dscore = 0;
			double fdrscore = 1.0;
			double diff_grp_means_threshold = 1.0;
			
			// Entering an FDR writes the matching delta into the delta field and clears the gene
			// count. For example, 0.05 with no fold-change text converts with threshold 1.0 and
			// SAMPlot.delta_fdr_transfer(0.05, delta_table, 1.0, false). Non-numeric text throws
			// here, so applyFilters is not reached for this event.
			if (ae.getSource() == targetFDRText) {
				targetFDRRadio.setSelected(true);
				if (targetFDRText.getText().trim().length() > 0) {
					fdrscore = Double.parseDouble(targetFDRText.getText().trim());
					if (absFoldChangeAttrPresent &&
						absFoldChangeThresholdText.getText().trim().length() > 0) {
						diff_grp_means_threshold =
							Double.parseDouble(absFoldChangeThresholdText.getText().trim());
					}
					dscore = SAMPlot.delta_fdr_transfer(
						fdrscore,delta_table,diff_grp_means_threshold,false);
					targetDeltaText.setText(nFmt6.format(dscore));
					numGenesText.setText("");
				}
			} else if (ae.getSource() == targetDeltaText) {
				if (targetDeltaText.getText().trim().length() > 0) {
					targetDeltaRadio.setSelected(true);
					dscore=  Double.parseDouble(targetDeltaText.getText().trim());
					if (absFoldChangeAttrPresent &&
						absFoldChangeThresholdText.getText().trim().length() > 0) {
						diff_grp_means_threshold = 
							Double.parseDouble(absFoldChangeThresholdText.getText().trim());
					}
					fdrscore= SAMPlot.delta_fdr_transfer(
						dscore,delta_table,diff_grp_means_threshold,true);
					targetFDRText.setText(nFmt6.format(fdrscore));
					numGenesText.setText("");
				}
				
			} else if (ae.getSource() == numGenesText) {
				numGenesRadio.setSelected(true);
				targetFDRText.setText("");
				targetDeltaText.setText("");
			}else if (ae.getSource() == absFoldChangeThresholdText ) {
				if(absFoldChangeThresholdText.getText().trim().length() > 0){
					diff_grp_means_threshold = 
							Double.parseDouble(absFoldChangeThresholdText.getText().trim());
						
					if(diff_grp_means_threshold < 1.0){
						JOptionPane.showMessageDialog(
								ArrayTrackDesk.getSharedInstance(),
								"Your abs fold change input is less than 1.0, it is illegal!",
								"Bad Number",
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					
				}
			}
			applyFilters();
		} else if (acmd == CLEAR_FILTERS_CMD) {
			targetDeltaText.setText("");
			targetFDRText.setText("");
			numGenesText.setText("");
			if (avgChannelValueThresholdText != null) {
				avgChannelValueThresholdText.setText("");
			}
			if (flagCountThresholdText != null) {
				flagCountThresholdText.setText("");
			}
			if (absDiffMeansThresholdText != null) {
				absDiffMeansThresholdText.setText("");
			}
			if (absFoldChangeThresholdText != null) {
				absFoldChangeThresholdText.setText("");
			}
			if (ratio12LowerThresholdText != null) {
				ratio12LowerThresholdText.setText("");
			}
			if (ratio12UpperThresholdText != null) {
				ratio12UpperThresholdText.setText("");
			}
			applyFilters();
		} else if (acmd == CREATE_SIGNIFICANT_GENE_LIST_CMD) {
			promptCreateSignificantGeneList();
		} else if (acmd == LAUNCH_KNN_CMD || acmd == LAUNCH_LDA_CMD){
			{
                try {
                    
                    File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("knn");
                    
                    SignificanceTestResults.OutputColInfo output_col_info = 
                        SignificanceTestResults.writeSAMTestInputDataToFile(getCurrentTestResults(),
                                                                            testInputDataColNames,
                                                                            tmp_file,
                                                                            null);
                    ArrayTrackDesk.getSharedInstance().doCmd(	tmp_file,
                    							output_col_info.row_label_col_num,
                    							output_col_info.data_col_nums,
                    							null,
                    							null,
                    							acmd);
                        } 
                    catch(IOException ioe) {
                    JOptionPane.showMessageDialog(this,
                    		"Error writing data to temporary file:\n" + ioe.getMessage(),
                    		"Error Writing To File",
                    		JOptionPane.ERROR_MESSAGE);
                }
            }
		}
		else if (acmd == LAUNCH_HCA_CMD) {
			try {
				File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("hca");
				// The parameter dialog gets a panel when the first current row has input data
				// flags, and null otherwise. This reads row 0, so it needs at least one current
				// row.
				if(getCurrentTestResults().get(0).getInputDataFlags() != null){
					if(!AppFrame.setParameters(new JPanel(),AppFrame.NameOfMethod.HCA_BY_TTEST)){
						return;
					}
				}else
				{	
					if(!AppFrame.setParameters(null,AppFrame.NameOfMethod.HCA_BY_TTEST)){
						return;
					}
				}
			
				// The data file is written only after the parameters are accepted; a cancel
				// returns earlier.
				SignificanceTestResults.OutputColInfo output_col_info = 
					SignificanceTestResults.writeSAMTestInputDataToFile(getCurrentTestResults(),
							testInputDataColNames,
							tmp_file,
							null);
				ArrayTrackDesk.getSharedInstance().doHCA(tmp_file,
						output_col_info.row_label_col_num,
						output_col_info.data_col_nums);
			} catch(IOException ioe) {
				JOptionPane.showMessageDialog(this,
						"Error writing data to temporary file:\n" + ioe.getMessage(),
						"Error Writing To File",
						JOptionPane.ERROR_MESSAGE);
			}
		} 
		else if (acmd == LAUNCH_PCA_CMD) {
			try {
				File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("pca");
				// For PCA the data file is written before the parameter dialog, and the columns
				// are regrouped by SAM groups for the plot.
				SignificanceTestResults.OutputColInfo output_col_info = 
					SignificanceTestResults.writeSAMTestInputDataToFile(getCurrentTestResults(),
							testInputDataColNames,
							tmp_file,
							null);
				List<List<String>> grpsSAMColNames = new ArrayList<List<String>>(); 
				grpsSAMColNames = transColNameSAMGrps(testInputDataColNames);
				if(AppFrame.setParameters(null,AppFrame.NameOfMethod.PCA)){
					ArrayTrackDesk.getSharedInstance().doPCA(tmp_file,
						output_col_info.row_label_col_num,
						output_col_info.data_col_nums,grpsSAMColNames,this.dset);
				}else{
					return;
				}
					
			}
			catch(IOException ioe) {
				JOptionPane.showMessageDialog(this,
						"Error writing data to temporary file:\n" + ioe.getMessage(),
						"Error Writing To File",
						JOptionPane.ERROR_MESSAGE);
			}
		} 
		else if (acmd == LAUNCH_KMEANS_CMD) {
			try {
				File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("kmeans");
				SignificanceTestResults.OutputColInfo output_col_info = 
					SignificanceTestResults.writeSAMTestInputDataToFile(getCurrentTestResults(),
							testInputDataColNames,
							tmp_file,
							null);
				List<List<String>> grpsSAMColNames = new ArrayList<List<String>>(); 
				grpsSAMColNames = transColNameSAMGrps(testInputDataColNames); 
				
				if(AppFrame.setParameters(null,AppFrame.NameOfMethod.KMEANS)){
					// Becomes "raw" when any input dataset has data type 0, and stays "normalized"
					// otherwise. The hybridization ids follow group order, then dataset order.
					String data_type = "normalized";
					ArrayList<Long> hyb_ids = null;
					if(inputDataSetDescrs != null) {
						hyb_ids = new ArrayList<Long>();
						for(List<DbDataSetDescr> grp : inputDataSetDescrs) {
							for(DbDataSetDescr dset : grp) {
								hyb_ids.add(new Long(dset.hybId()));
								if(dset.dataType() == 0) {
									data_type = "raw";
								}
							}
						}
					}
					DataObjForKmeansBarchart dataObjBarchart = new DataObjForKmeansBarchart(data_type, sourceExpIdsByName, hyb_ids);
					ArrayTrackDesk.getSharedInstance().doKmeans(tmp_file,
							output_col_info.row_label_col_num,
							output_col_info.data_col_nums,grpsSAMColNames,dataObjBarchart);
				}else{
					return;
				}
			}
			catch(IOException ioe) {
				JOptionPane.showMessageDialog(this,
						"Error writing data to temporary file:\n" + ioe.getMessage(),
						"Error Writing To File",
						JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (acmd == SAM_PLOT_CMD) {
			
			// The plot gets a fixed alpha of 0.05, a fold threshold of 1, and the d_score from
			// setThrelod, together with both the current and the full result lists.
			double alpha = 0.05;
			SAMTestResult TT = (SAMTestResult) getCurrentTestResults().get(0);
			double diff_grp_means_threshold = 1;
			SAMPlot SAM_plot = 
				new SAMPlot(
						getCurrentTestResults(), allTestResults, testInputDataLogBase,
						alpha,diff_grp_means_threshold,d_score,delta_table,sourceArrayType,
						testResultAttrNames, testInputDataColNames, sourceExpIdsByName,
						absFoldChangeAttrPresent);
			JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(SAM_plot, "SAM Plot");
			ArrayTrackDesk.getSharedInstance().registerViewer(SAM_plot, fr);
		}
		else if (acmd == SELECT_CURRENT_SPOTS_IN_ALL_VIEWS_CMD) {
			// Uses every spot now in the table, not just the selected rows; an empty table gets
			// the no-spots message.
			Set<Long> sel_spot_ids = getCurrentSpotIds();
			if(sel_spot_ids.size() == 0) {
				complainNoSpotsSelected();
			} else {
				ArrayTrackDesk.getSharedInstance().selectSpotsInArrayDataViewers(
						sel_spot_ids,
						sourceArrayType,
						null);
			}
		} else if (acmd.startsWith(LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD)) {
			launchLibrary(acmd);
		} else if (acmd == BARCHART_CMD) {
			launchBarChart();
		} else if (acmd == DO_MAQC_COMBINATIONS_CMD) {
			doMAQCCombinations();
		}
	}
	
	/**
	 * Regroups column names from all_col_name.get(0) by a key per sample taken from samGroupsInfo.
	 * When samGroupsInfo is null, the input list is returned as it is. For a SAM_TYPE with no
	 * branch below, no keys are added, so an empty list comes back.
	 */
	public List<List<String>> transColNameSAMGrps(List<List<String>> all_col_name)
	{ 	
	List<List<Double>> grp = samGroupsInfo;
	List<List<String>> grps_samcolnames = new ArrayList<List<String>>();
	// The list arguments here are sizes of an empty list, so they only set initial capacity.
	List<Double> grp_source = new ArrayList<Double>(grps_samcolnames.size());
	List<Double> cpGrp_source = new ArrayList<Double>(grps_samcolnames.size());
	List<Double> grp_index = new ArrayList<Double>();
	List<List<Double>> combineList = new ArrayList<List<Double>>(grps_samcolnames.size());
	
	if (samGroupsInfo != null){
		
		// One class timecourse uses element 1 of each entry as the key.
		if(SAM_TYPE == "One class timecourse"){

			for (List<Double> gg: grp)
			{
			grp_source.add(gg.get(1));
			}	
		}else if (SAM_TYPE == "Two class paired timecourse" || SAM_TYPE == "Two class unpaired timecourse") //row 0: sample index*1000
			{
			for (List<Double> gg: grp)
				{
					if (gg.get(0).doubleValue() < 0){
						grp_source.add(gg.get(1));
					} 
					else {
						grp_source.add(gg.get(1)+1000);
					}
				}
			}	else if (SAM_TYPE == "Survival")	{
					for (List<Double> gg: grp)
						{
						grp_source.add(gg.get(0));
						}	
					}else if (SAM_TYPE == "Two class paired") //row 0: 1 -1
						{
						for (List<Double> gg: grp)
							{
								if (gg.get(0).doubleValue() < 0){
									grp_source.add(-1.0);
								} 
								else {
									grp_source.add(1.0);
								}
							}
						}	
			Collections.copy(grp_source, cpGrp_source);
			
			// Pairs each key with its sample position so that sorting by key keeps track of where
			// each sample came from.
			for (int i = 0; i < grp_source.size(); i++){
					List<Double> g1 = new ArrayList<Double>();
						g1.add(grp_source.get(i));
						g1.add((double)i);
						combineList.add(g1);					
			}

			// Ascending by key; Collections.sort is stable, so samples with equal keys keep their
			// original order.
			Collections.sort(combineList,new Comparator<List<Double>>() { 
					@Override  
					public int compare(List<Double> o1, List<Double> o2) {  
					if (o1.get(0) == o2.get(0)){
						return 0;
					}else if (o1.get(0)<o2.get(0)){
							return -1;
					}else 	{
							return 1;
						}
					}  
				});
				List<Integer> Index = new ArrayList<Integer>();
				for (List<Double> gg: combineList){
					Index.add((int) Math.round(gg.get(1)));
				}
				
				// At step i the key at position i and the column at sorted position i are used.
				// The first sighting of a key opens a new group list. Example with keys 1,-1,1,-1:
				// the sorted positions are 1,3,0,2, and the result is [[c1,c0],[c3,c2]].
				for (int i = 0; i< grp_source.size(); i++){	 
					double ggValue = grp_source.get(i);
					if (!grp_index.contains(ggValue)){
						grp_index.add(ggValue);
						List<String> L1 = new ArrayList<String>();
						L1.add(all_col_name.get(0).get(Index.get(i)));
						grps_samcolnames.add(L1);			
					}else {
						grps_samcolnames.get(grp_index.indexOf(ggValue)).add(all_col_name.get(0).get(Index.get(i)));
					}
				}
		return grps_samcolnames;
	}else{
		grps_samcolnames = all_col_name;
	}
	return grps_samcolnames;
}

	public Dimension getPreferredSize()
	{
		// Fixed size large enough for the table plus the filter and launcher panels.
		return(new Dimension(700, 575));
	}

	// Applies filters based on user-set values.
	// If none have been set, applies no significance filter, leaving all
	// test results in place.
	public void applyFilters()
	{
		// Stays null when a number fails to parse; the table update at the end is then skipped,
		// and the table keeps its previous rows.
		List<ISignificanceTestResult> filtered_test_results = null;
		double dscore = 0;
		double fdrdcore = 1.0;
		double diff_grp_means_threshold = 1.0;
		// Delta mode converts the delta to an FDR for display (flag true). In both FDR and delta
		// modes, the number handed to extractSignificantTests under the "FDR" key is a delta.
		if (targetDeltaRadio.isSelected()) {
			numGenesText.setText("");
			String tgt_delta_str = targetDeltaText.getText().trim();
			if (tgt_delta_str.length() == 0) {
				filtered_test_results = allTestResults;
			} else {
				try {
					float tgt_fdr = Float.parseFloat(tgt_delta_str);
					if (absFoldChangeAttrPresent &&
						absFoldChangeThresholdText.getText().trim().length() > 0) {
						// A fold-change threshold also shifts the FDR-to-delta conversion, so the
						// same target FDR can give a different delta once a fold change is
						// entered.
						diff_grp_means_threshold =
							Double.parseDouble(absFoldChangeThresholdText.getText().trim());
					}
					fdrdcore = SAMPlot.delta_fdr_transfer(
						tgt_fdr,delta_table,diff_grp_means_threshold,true);
					targetFDRText.setText(nFmt6.format(fdrdcore));
					filtered_test_results =
						SignificanceTestResults.extractSignificantTests(
								allTestResults, "FDR", new Float(tgt_fdr));
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(
							this,
							"Invalid number entered for target Delta",
							"Invalid Number",
							JOptionPane.ERROR_MESSAGE);
					Toolkit.getDefaultToolkit().beep();
				}
			}
		} else if (targetFDRRadio.isSelected()) {
			numGenesText.setText("");
			String tgt_fdr_str = targetFDRText.getText().trim();
			if (tgt_fdr_str.length() == 0) {
				filtered_test_results = allTestResults;
			} else {
				try {
					float fdr = Float.parseFloat(tgt_fdr_str);
					if (absFoldChangeAttrPresent &&
						absFoldChangeThresholdText.getText().trim().length() > 0) {
						diff_grp_means_threshold =
							Double.parseDouble(absFoldChangeThresholdText.getText().trim());
					}
					// FDR mode converts the FDR to a delta (flag false), shows it in the delta
					// field, and filters by that delta.
					float tgt_fdr = (float) 
					SAMPlot.delta_fdr_transfer(
						fdr,delta_table,diff_grp_means_threshold,false);
					targetDeltaText.setText(nFmt6.format(tgt_fdr));
					filtered_test_results = 
						SignificanceTestResults.extractSignificantTests(
							allTestResults, "FDR", new Float(tgt_fdr));
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(this,
							"Invalid number of genes entered.",
							"Invalid Number",
							JOptionPane.ERROR_MESSAGE);
					Toolkit.getDefaultToolkit().beep();
				}
			}
		} else {
			// Gene-count mode keeps the top N by the combo's method; a blank count keeps all
			// results.
			targetFDRText.setText("");
			targetDeltaText.setText("");
			String num_genes_str = numGenesText.getText().trim();
			if (num_genes_str.length() == 0) {
				filtered_test_results = allTestResults;
			} else {
				try {
					int num_genes = Integer.parseInt(num_genes_str);
					String method = (String) numGenesCriteriaChoice.getSelectedItem();
					filtered_test_results = 
						SignificanceTestResults.extractSignificantTests(
							allTestResults, method, new Integer(num_genes));
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(this,
							"Invalid number of genes entered.",
							"Invalid Number",
							JOptionPane.ERROR_MESSAGE);
					Toolkit.getDefaultToolkit().beep();
				}
			}
		}

		if (filtered_test_results != null) {
			// The passes below narrow the list in order: the ratio requirement, absolute fold
			// change (kept at or above the threshold), mean intensity (at or above), absolute
			// group mean difference (strictly above) and bad-flag count (at or below). Any
			// unparsable threshold stops all of them with one dialog.
			try {
				Number abs_fold_thresh = null;
				Number ratio12_lower_thresh, ratio12_upper_thresh;
				PFATestResultFilter.Ratio12Requirement ratio_req;

				// Prepare ratio analysis thresholds
				if (ratio12AttrPresent &&
						ratio12LowerThresholdText != null &&
						ratio12LowerThresholdText.getText().trim().length() > 0) {
					ratio12_lower_thresh =
						new Double(Double.parseDouble(ratio12LowerThresholdText.getText().trim()));
				} else {
					ratio12_lower_thresh = null;
				}
				if (ratio12AttrPresent &&
						ratio12UpperThresholdText != null &&
						ratio12UpperThresholdText.getText().trim().length() > 0) {
					ratio12_upper_thresh =
						new Double(Double.parseDouble(ratio12UpperThresholdText.getText().trim()));
				} else {
					ratio12_upper_thresh = null;
				}
				// Only the ratio requirement is non-null among the filter arguments here; the fold
				// change and channel thresholds are applied by their own passes below.
				ratio_req =
					ratio12AttrPresent ?
							new PFATestResultFilter.Ratio12Requirement(
									ratio12_lower_thresh,
									ratio12_upper_thresh,
									(PFATestResultFilter.Ratio12Requirement.LogicalOp) ratio12LogicalOpCombo.getSelectedItem()) :
										null;

						// **** Apply all filters

						Number avg_chs_thresh = null;
						PFATestResultFilter fa_filter =
							new PFATestResultFilter(
									null,
									abs_fold_thresh,
									ratio_req,
									avg_chs_thresh);
						filtered_test_results = ListUtilities.filter(filtered_test_results, fa_filter);

				// Abs fold change thresh
				if (absFoldChangeAttrPresent && absFoldChangeThresholdText.getText().trim().length() > 0) {
					float abs_foldchange_thresh = Float.parseFloat(absFoldChangeThresholdText.getText().trim());
					final float abs_foldchange_thresh_ = abs_foldchange_thresh;
					Filter<ISignificanceTestResult> abs_foldchange_filter = 
						new Filter<ISignificanceTestResult>() {
						public boolean passes(ISignificanceTestResult test) {
							Float abs_foldchange = ((Number) test.getValue("Abs Fold Change")).floatValue();
							if (abs_foldchange != null &&
								abs_foldchange >= abs_foldchange_thresh_) return true;
							else return false;
						}
					};
					filtered_test_results = ListUtilities.filter(filtered_test_results, abs_foldchange_filter);
				}

				// The mean-intensity pass runs only when the results carry that attribute and the
				// field is not blank.
				if (testResultAttrNames.contains("Mean All Intensities") &&
						avgChannelValueThresholdText.getText().trim().length() > 0) {
					float channel_value_thresh = Float.parseFloat(avgChannelValueThresholdText.getText().trim());
					final float channel_value_thresh_ = channel_value_thresh;
					Filter<ISignificanceTestResult> channel_value_filter = 
						new Filter<ISignificanceTestResult>() {
						public boolean passes(ISignificanceTestResult test) {
							Float channel_value = ((Number) test.getValue("Mean All Intensities")).floatValue();
							if (channel_value != null &&
								channel_value >= channel_value_thresh_) return true;
							else return false;
						}
					};
					filtered_test_results = ListUtilities.filter(filtered_test_results, channel_value_filter);
				}

				// Diff group means thresh
				if (diffMeansAttrPresent &&
						absDiffMeansThresholdText != null &&
						absDiffMeansThresholdText.getText().trim().length() > 0) {
					double diff_means_thresh = Double.parseDouble(absDiffMeansThresholdText.getText().trim());
					final double diff_means_thresh_ = diff_means_thresh;
					Filter<ISignificanceTestResult> diff_means_filter = 
						new Filter<ISignificanceTestResult>() {
						public boolean passes(ISignificanceTestResult test) {
							Float diff_means = (Float) test.getValue("Diff Means grp1-grp2");
							if (diff_means != null &&
								Math.abs(diff_means.floatValue()) > diff_means_thresh_) return true;
							else return false;
						}
					};
					filtered_test_results = ListUtilities.filter(filtered_test_results, diff_means_filter);
				}

				// Flag count thresh
				if (testResultAttrNames.contains("Total Bad Flags") &&
						flagCountThresholdText.getText().trim().length() > 0) {
					int flag_count_thresh = Integer.parseInt(flagCountThresholdText.getText().trim());
					final int flag_count_thresh_ = flag_count_thresh;
					Filter<ISignificanceTestResult> flag_count_filter = 
						new Filter<ISignificanceTestResult>() {
						public boolean passes(ISignificanceTestResult test) {
							Integer flag_count = ((Number) test.getValue("Total Bad Flags")).intValue();
							if (flag_count != null &&
								flag_count.intValue() <= flag_count_thresh_) return true;
							else return false;
						}
					};
					filtered_test_results = ListUtilities.filter(filtered_test_results, flag_count_filter);
				}

				// Finally, update the table
				setCurrentTestResults(filtered_test_results, true);
			} catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this,
						"Invalid threshold number entered.",
						"Invalid Number",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Displays number of 'significant' tests for various filter settings.
	 */
	public void doMAQCCombinations()
	{
		// TreeMap keys are filter descriptions, so the report lists them alphabetically, and
		// combinations with identical descriptions overwrite each other.
		Map<String, Pair<Integer, Double>> summary_results =
			new TreeMap<String, Pair<Integer, Double>>();

		List<String> flagcount_vals = new ArrayList<String>();
		List<String> alpha_vals = new ArrayList<String>();
		List<String> foldchg_vals = new ArrayList<String>();
		List<String> fdr_vals = new ArrayList<String>();

		JTextField flagcount_vals_text = new JTextField(20);
		JTextField alpha_vals_text = new JTextField(20);
		JTextField foldchg_vals_text = new JTextField(20);
		JTextField fdr_vals_text = new JTextField(20);

		JPanel panel = new JPanel(new BorderLayout());

		JPanel form = new JPanel(new GridLayout(-1, 2));
		panel.add(form, BorderLayout.CENTER);

		form.add(new JLabel("Flag counts:"));
		flagcount_vals_text.setText("none, 0");
		form.add(flagcount_vals_text);

		form.add(new JLabel("P-Val Cuttoffs:"));
		alpha_vals_text.setText("none, 0.01, 0.001");
		form.add(alpha_vals_text);

		form.add(new JLabel("FDR's:"));
		fdr_vals_text.setText("none, 0.05");
		form.add(fdr_vals_text);

		form.add(new JLabel("Fold Changes:"));
		foldchg_vals_text.setText("none, 2, 1.414213");
		form.add(foldchg_vals_text);

		form.add(new JSeparator());    // Line separation

		JCheckBox row_oriented_output_style_check =
			new JCheckBox("Row-oriented Output Style");
		row_oriented_output_style_check.setSelected(false);
		form.add(row_oriented_output_style_check);

		form.setPreferredSize(new Dimension(450, 300));

		String msg = null;     // Not used yet

		if (msg != null) {
			panel.add(new JLabel(msg), BorderLayout.NORTH);
		} else {
			msg = null;
		}

		int accept_option =
			JOptionPane.showOptionDialog(
					ArrayTrackDesk.getSharedInstance(),
					panel,
					"Enter Filter Values",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,   // Icon
					null,   // No option labels
					null);   // No default

		if (accept_option != JOptionPane.OK_OPTION) {
			return;
		}

		String flagcount_vals_str = flagcount_vals_text.getText().trim();

		// Tokens may be split by commas, spaces, semicolons, colons or bars. "none" in any letter
		// case becomes null, meaning no filter. A blank field, or one with no tokens, becomes a
		// single null.
		if (flagcount_vals_str.length() != 0) {
			StringTokenizer tkr = new StringTokenizer(flagcount_vals_str, ", ;:|");
			while (tkr.hasMoreTokens()) {
				String tok = tkr.nextToken();
				if (tok.equalsIgnoreCase("none")) {
					flagcount_vals.add(null);
				} else {
					flagcount_vals.add(tok);
				}
			}
		} else {
			flagcount_vals.add(null);  // Entry for "none", i.e. no flag count based filter
		}

		if (flagcount_vals.size() == 0) {   // in case user typed in things that
			// were not tokens
			flagcount_vals.add(null);  // Entry for "none", i.e. no flag count based filter
		}

		String alpha_vals_str = alpha_vals_text.getText().trim();

		if (alpha_vals_str.length() != 0) {
			StringTokenizer tkr = new StringTokenizer(alpha_vals_str, ", ;:|");
			while (tkr.hasMoreTokens()) {
				String tok = tkr.nextToken();
				if (tok.equalsIgnoreCase("none")) {
					alpha_vals.add(null);
				} else {
					alpha_vals.add(tok);
				}
			}
		} else {
			alpha_vals.add(null);  // Entry for "none", i.e. no Alpha sig filter
		}

		if (alpha_vals.size() == 0) {   // in case user typed in things that
			// were not tokens
			alpha_vals.add(null);  // Entry for "none", i.e. no Alpha sig filter
		}

		String fdr_vals_str = fdr_vals_text.getText().trim();
		if (fdr_vals_str.length() != 0) {
			StringTokenizer tkr = new StringTokenizer(fdr_vals_str, ", ;:|");
			while (tkr.hasMoreTokens()) {
				String tok = tkr.nextToken();
				if (tok.equalsIgnoreCase("none")) {
					fdr_vals.add(null);
				} else {
					fdr_vals.add(tok);
				}
			}
		} else {
			fdr_vals.add(null);  // Entry for "none", i.e. no FDR sig filter
		}
		if (fdr_vals.size() == 0) {   // in case user typed in things that
			// were not tokens
			fdr_vals.add(null);  // Entry for "none", i.e. no FDR sig filter
		}

		String foldchg_vals_str = foldchg_vals_text.getText().trim();
		if (foldchg_vals_str.length() != 0) {
			StringTokenizer tkr = new StringTokenizer(foldchg_vals_str, ", ;:|");
			while (tkr.hasMoreTokens()) {
				String tok = tkr.nextToken();
				if (tok.equalsIgnoreCase("none")) {
					foldchg_vals.add(null);
				} else {
					foldchg_vals.add(tok);
				}
			}
		} else {
			foldchg_vals.add(null);  // Entry for "none", i.e. no fold change sig filter
		}
		if (foldchg_vals.size() == 0) {   // in case user typed in things that
			// were not tokens
			foldchg_vals.add(null);  // Entry for "none", i.e. no fold change sig filter
		}

		// The loops require the flag-count and fold-change fields to exist, which means
		// fold-change support must be on. Pairs with both a p-value and an FDR are skipped. With
		// the defaults, 2 flag values × 4 allowed p/FDR pairs × 3 fold values give 24 filter runs.
		int longest_filter_descr_len = 0;
		for (String flagcount_val : flagcount_vals) {
			flagCountThresholdText.setText(flagcount_val);

			for (String alpha_val : alpha_vals) {
				for (String fdr_val : fdr_vals) {
					if (alpha_val == null || fdr_val == null) {    // Skip combining a p-value with an FDR filter.
						targetFDRText.setText(fdr_val);

						for (String foldchg_val : foldchg_vals) {
							absFoldChangeThresholdText.setText(foldchg_val);

							StringBuilder filter_buf = new StringBuilder();
							if (flagcount_val != null) {
								if (filter_buf.length() > 0) filter_buf.append(", ");
								filter_buf.append("flags=").append(flagcount_val);
							}
							if (alpha_val != null) {
								if (filter_buf.length() > 0) filter_buf.append(", ");
								filter_buf.append("p<").append(alpha_val);
							} else if (fdr_val != null) {
								if (filter_buf.length() > 0) filter_buf.append(", ");
								filter_buf.append("fdr=").append(fdr_val);
								// Selecting FDR mode makes applyFilters read the FDR field just
								// set. With a null FDR, the field is blank and that mode keeps all
								// results before the other thresholds apply.
								targetFDRRadio.setSelected(true);
							}
							if (foldchg_val != null) {
								if (filter_buf.length() > 0) filter_buf.append(", ");
								filter_buf.append("fold>").append(foldchg_val);
							}

							// The current field values drive this run, and the table is updated as
							// a side effect; the row count and group mean differences are read
							// back from it.
							applyFilters();
							String filter_descr =
								filter_buf.length() > 0 ?
										filter_buf.toString() : "No filters";
								if (filter_descr.length() > longest_filter_descr_len) {
									longest_filter_descr_len = filter_descr.length();
								}

								// Calc std dev of the group mean differences
								double diff_means_sd = Double.NaN;
								DoubleVector diff_means = new DoubleVector();
								List<ISignificanceTestResult> test_results = getCurrentTestResults();
								// The standard deviation is the square root of the sample variance
								// of the non-null group mean differences among the remaining rows.
								// It stays NaN when no rows remain or the first row lacks that
								// attribute.
								if ((test_results.size() > 0) &&
										test_results.get(0).hasAttribute("Diff Means grp1-grp2")) {
									for (ISignificanceTestResult test_res : test_results) {
										Number dm = (Number) test_res.getValue("Diff Means grp1-grp2");
										if (dm != null) {
											diff_means.add(dm.doubleValue());
										}
									}
									diff_means_sd = Math.sqrt(Common.sampleVariance(diff_means.toArray()));
								}

								int num_genes = currentTestResultsTableModel.getRowCount();
								summary_results.put(
										filter_descr,
										Pair.make(num_genes, new Double(diff_means_sd)));
						}
					}
				}
			}
		}

		// Set filters back to default state
		flagCountThresholdText.setText(null);
		// Blanks the fields again and reapplies, so the table reflects whatever mode radio is now
		// selected with empty thresholds.
		absFoldChangeThresholdText.setText(null);
		targetFDRText.setText(null);
		applyFilters();

		// Display the results
		JTextArea results_text = new JTextArea(60, 30);
		results_text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		JScrollPane results_sp = new JScrollPane(results_text);
		results_sp.setPreferredSize(new Dimension(400, 300));
		Document results_doc = results_text.getDocument();

		String blanks;

		// Doubled until at least as long as the longest description, so substring padding always
		// has enough blanks.
		blanks = "                                                                           ";
		while (blanks.length() < longest_filter_descr_len) {
			blanks += blanks;
		}

		// get the experiment name: 
		String exp_names =
			StringUtilities.stringFrom(sourceExpIdsByName.keySet());

		// Get the dataset names
		boolean after_first = false;
		StringBuilder dataset_names_buf = new StringBuilder();
		// Each group's dataset names become one entry, and groups are separated by " | ".
		for (List<String> grp_dataset_names : testInputDataColNames) {
			if (after_first) {
				dataset_names_buf.append(" | ");
			}
			dataset_names_buf.append(StringUtilities.stringFrom(grp_dataset_names));
			if (!after_first) {
				after_first = true;
			}
		}
		String dataset_names = dataset_names_buf.toString();

		// Gather the (replicate set) sample names
		after_first = false;
		StringBuilder sample_names_buf = new StringBuilder();
		Set<String> samples_this_grp = new HashSet<String>();
		// The set is reused and cleared between groups, so each group lists only its own samples.
		for (List<String> grp_dataset_names : testInputDataColNames) {
			if (after_first) {
				sample_names_buf.append(" | ");
				samples_this_grp.clear();
			}
			for (String dset_name : grp_dataset_names) {
				// Find the last [] pair in dataset name
				int bracket1_ix = dset_name.lastIndexOf('[');
				int bracket2_ix = dset_name.lastIndexOf(']');
				if (bracket1_ix != -1 &&
						bracket2_ix != -1 &&
						bracket2_ix > bracket1_ix) {
					samples_this_grp.add(dset_name.substring(bracket1_ix + 1, bracket2_ix));
				}
			}
			sample_names_buf.append(StringUtilities.stringFrom(samples_this_grp));
			if (!after_first) {
				after_first = true;
			}
		}
		String sample_names = sample_names_buf.toString();

		// The percentage is significant genes over all results, with up to four fraction digits;
		// for example 150 of 10000 prints as 1.5%.
		NumberFormat pct_nfmt = NumberFormat.getPercentInstance(Locale.US);
		pct_nfmt.setMaximumFractionDigits(4);

		int tot_num_genes = allTestResults.size();
		// Row style writes one header line with three columns per filter and one data line; column
		// style writes one aligned line per filter.
		if (row_oriented_output_style_check.isSelected()) {
			// Print as one set of labels across the top and all data results on one line
			try {
				// Print column labels
				results_doc.insertString(results_doc.getLength(), "Exp(s)\t", null);
				results_doc.insertString(results_doc.getLength(), "Datasets\t", null);
				results_doc.insertString(results_doc.getLength(), "Samples", null);

				Set<String> filter_descrs = summary_results.keySet();
				for (String filter_descr : filter_descrs) {
					results_doc.insertString(results_doc.getLength(),
							new StringBuilder()
							.append("\t").append(filter_descr).append(" % Sig")
							.append("\t").append(filter_descr).append(" # Sig")
							.append("\t").append(filter_descr).append(" diff grp means SD among Sig")
							.toString(),
							null);
				}
				results_doc.insertString(results_doc.getLength(), "\n", null);

				// Print the data on one line
				results_doc.insertString(results_doc.getLength(), exp_names + "\t", null);
				results_doc.insertString(results_doc.getLength(), dataset_names + "\t", null);
				results_doc.insertString(results_doc.getLength(), sample_names, null);

				for (String filter_descr : filter_descrs) {
					Pair<Integer, Double> numgenes_and_sd = summary_results.get(filter_descr);
					int num_genes = numgenes_and_sd.fst().intValue();
					double diff_means_sd = numgenes_and_sd.snd().doubleValue();
					results_doc.insertString(
							results_doc.getLength(),
							new StringBuilder()
							.append("\t")
							.append(pct_nfmt.format((double) num_genes / (double) tot_num_genes))
							.append("\t").append(num_genes)
							.append("\t").append(diff_means_sd).toString(),
							null);
				}
			} catch (BadLocationException ble) {
				// Inserts always go at the current document length, so this exception is not
				// expected in practice.
				throw new RuntimeException("Huh? Couldn't insert at end of document.");
			}
		} else {  // column-oriented output style
			try {
				results_doc.insertString(results_doc.getLength(), "Exp(s): " + exp_names + "\n", null);
				results_doc.insertString(results_doc.getLength(), "Datasets: " + dataset_names + "\n", null);
				results_doc.insertString(results_doc.getLength(), "Samples: " + sample_names + "\n", null);
				results_doc.insertString(results_doc.getLength(), "-----------------------------------\n", null);
				Set<String> filter_descrs = summary_results.keySet();
				for (String filter_descr : filter_descrs) {
					Pair<Integer, Double> numgenes_and_sd = summary_results.get(filter_descr);
					String filter_descr_padded;  // Used to align data columns
					// Pads shorter descriptions to the longest length so that the "==>" markers
					// line up in the monospaced area.
					if (filter_descr.length() < longest_filter_descr_len) {
						filter_descr_padded = filter_descr +
						blanks.substring(0, (longest_filter_descr_len - filter_descr.length()));
					} else {
						filter_descr_padded = filter_descr;
					}
					Integer num_genes = numgenes_and_sd.fst();
					Double diff_means_sd = numgenes_and_sd.snd();
					results_doc.insertString(results_doc.getLength(), 
							filter_descr_padded + " ==>  " +
							pct_nfmt.format((double) num_genes.intValue() / (double) tot_num_genes) +
							" (" + num_genes + ") Sig. Genes, " +
							"log fold chg sd = " + diff_means_sd + "\n",
							null);
				}
			} catch (BadLocationException ble) {
				throw new RuntimeException("Huh? Couldn't insert at end of document.");
			}
		}

		JOptionPane.showMessageDialog(this, results_sp);
	}

	protected void complainNoSpotsSelected()
	{
		JOptionPane.showMessageDialog(
				ArrayTrackDesk.getSharedInstance(),
				"For this function you must first select some spots.");
	}

	public Map getBarChartMap()
	{
		return(currentTestResultsTable.getBarChartMap());
	}

	/**
	 * Functions for launching library searches with genes (their locus id's)
	 * of the currently displayed test results.
	 */
	protected void launchLibrary(String acmd)
	{
		// Acts on every row now in the table. An empty table gets the no-spots message; rows
		// without usable ids open nothing.
		List<ISignificanceTestResult> tests = getCurrentTestResults();
		if(tests.size() != 0) {

			Set<String> gene_ids = new HashSet<String>((int) (0.75 * tests.size()));
			Set<Float> fold_set = new HashSet<Float>((int) (0.75 * tests.size()));
			for(ISignificanceTestResult test : tests) {
				// The two pathway-map commands collect gene names that also have a fold change;
				// the other commands collect locus ids. Genes and fold values are kept in separate
				// sets, so duplicates in each collapse on their own.
				if (acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD ||
						acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD) {
					String gn = ((SpotGeneIds) test.getTestId()).getGenename();
					Float fold = (Float)test.getValue("Fold Change grp1/grp2");
					if(gn != null && fold != null) {
						gene_ids.add(gn);
						fold_set.add(fold);
					}
				} else {
					Long locus_id = ((SpotGeneIds) test.getTestId()).getLocusId();
					if(locus_id != null) {
						gene_ids.add(locus_id.toString());
					}
				}
			}
			if(gene_ids.size() > 0) {
				if(acmd == LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD) {
					LibraryTableAction ps =
                                            new LibraryTableAction(
                                            false,
                                            ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
                                            LibraryTableAction.GENE_LIB,
                                            false);
					ps.doSearch("LOCUSID", gene_ids);

				} else if(acmd == LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD) {
					LibraryTableAction ps =
                                            new LibraryTableAction(
                                            false,
                                            ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
                                            LibraryTableAction.PROTEIN_LIB,
                                            false);
					ps.doSearch("LOCUSID", gene_ids);
				}
				else if(acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD ||
						acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD){
					String[] genes = new String[gene_ids.size()];
					double[] folds = new double[fold_set.size()];

					int j =0; 
					for (Iterator it = gene_ids.iterator();it.hasNext();){
						genes[j++] = (String)it.next();
					}
					j = 0;
					for (Iterator it = fold_set.iterator(); it.hasNext();){
						folds[j++] = ((Float)it.next()).doubleValue();
					}

					if (acmd ==LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD){
						new PathArtMap(genes,
								ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
								ArrayTrackDesk.getSharedInstance().getPathartServerURL(),
								folds);
					} else if (acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD) {
						new ConnectPathwayMap(
								genes,
								ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
								folds);
					}
				}
				else if(acmd == LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD) {
					// This upload sends the table itself along with its p-value column; the
					// collected ids only decide whether it runs.
					ingenuityConnection.dataUpload(
							currentTestResultsTable,
							currentTestResultsTableModel.getPValueColumnIndex());
				}
				else if(acmd == LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD ||
						acmd == LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD ||
						acmd == LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD) {
					// Locus ids are parsed back as int, so an id beyond the int range throws
					// NumberFormatException.
					int[] locusids = new int[gene_ids.size()];
					int j = 0;
					for (Iterator it = gene_ids.iterator(); it.hasNext();){
						locusids[j] = Integer.parseInt(it.next().toString());
						j++;
					}
					if(acmd == LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD) {
						new createGeneOntologyInterface(
								locusids,
								ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
								ArrayTrackDesk.getSharedInstance().getConnStr(),
								sourceArrayType,
								0);
					} else if (acmd == LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD) {
						new genegoConnection(locusids, null, null, "T-TestResult");
					} else {
						new KeyMolNetAdaptor(
								locusids,
								ArrayTrackDesk.getSharedInstance().getKeyMolNetServerURL());
					}
				}
			}

		} else {
			complainNoSpotsSelected();
		}
	}

	/**
	 * Uses the selected rows, not all current rows, and allows one to five spots. It opens one
	 * chart per experiment and spot; the bar chart map keeps the last frame opened for each spot
	 * id.
	 */
	protected void launchBarChart()
	{
		String data_type = "normalized";
		Set<SpotGeneIds> gene_ids = getSelectedSpotGeneIds();
		if(gene_ids.size() == 0) {
			complainNoSpotsSelected();
			return;
		} else if (gene_ids.size() > 5) { 
			JOptionPane.showMessageDialog(
					ArrayTrackDesk.getSharedInstance(),
					"Please choose 5 genes or less for the Bar Chart.");
			return;
		}   
		for(String exp_name : sourceExpIdsByName.keySet()) {
			for(SpotGeneIds spot_gene_ids : gene_ids) {
				// A modeless splash shows during each chart build and is disposed once the frame
				// exists.
				Window loading_splash_window =
					Utils.showModelessMessageWindow(
							ArrayTrackDesk.getSharedInstance().getContentPane(),
					"Loading Bar Chart...");
				ArrayList<Long> hyb_ids =null;
				// Hybridization ids and the data type are rebuilt on each pass in the same way as
				// for k-means.
				if(inputDataSetDescrs != null)
				{
					hyb_ids = new ArrayList<Long>();
					for(List<DbDataSetDescr> grp : inputDataSetDescrs) {
						for(DbDataSetDescr dset : grp) {
							hyb_ids.add(new Long(dset.hybId())); 
							if(dset.dataType() == 0) {
								data_type = "raw";
							}
						}
					}
				}
				GeneBarChartInternalFrame gbcif =
					new GeneBarChartInternalFrame(
							spot_gene_ids,
							spot_gene_ids.getSpotId(),
							exp_name,
							data_type,
							hyb_ids);
				loading_splash_window.dispose();
				currentTestResultsTable.getBarChartMap().put(spot_gene_ids.getSpotId(), gbcif);
			}
		}
	}
	
	/**
	 * Formats set up in the constructor with the US locale and 0, 3 and 6 maximum fraction digits.
	 */
	NumberFormat nFmt0;
	NumberFormat nFmt3;
	NumberFormat nFmt6;

	
	/**
	 * Reads the delta table whose file name the first result carries, joined directly onto the
	 * temporary directory path. The header line is skipped, and the file is registered for
	 * deletion when the JVM exits. A missing file shows a dialog and throws InterruptedException,
	 * which aborts construction. Other read errors print a message and return the rows read so
	 * far.
	 */
	public List<double[]> inputDeltaResults(List<ISignificanceTestResult> samResult) 
		throws InterruptedException {
		List<double[]> SAMDeltaTable =  new ArrayList<double[]>();
		
		String user_home = ArrayTrackDesk.getSharedInstance().getTempFileDir(true);
		String DeltaTableFile = ((SAMTestResult)samResult.get(0)).getDeltaTableFileName();
		File data_file = new File(user_home+DeltaTableFile); 
		data_file.deleteOnExit();
		BufferedReader in = null;
		try{
			System.out.println("user_home+File.separator+DeltaTableFile=" + data_file.getCanonicalPath());
			in = new BufferedReader(new InputStreamReader(new FileInputStream(data_file)));
			char delim = '\t';
			String delims = String.valueOf(delim);
			int iter = 1;	
    		String line;
			in.readLine();
			while ((line = in.readLine()) != null)
			{	
            	// StringTokenizer drops empty fields, so adjacent tabs collapse and later values
            	// shift left.
            	StringTokenizer tkr = new StringTokenizer(line, delims);
        		int cix = 0;    				
        		double[] SAM_delta = new double[16];
        		while (tkr.hasMoreTokens())
        		{
            		String tok = tkr.nextToken();
            		String val_str = tok.trim();
            		val_str = StringUtilities.stripQuotes(val_str);
            		if (val_str.equals("NA")){
            			val_str = "0";
            		}
            		// Columns from index 15 on are ignored, and element 15 of each row stays 0.
            		if (cix < 15){   //only get delta table 0-14 column 
            			SAM_delta[cix] = Double.parseDouble(val_str);
            		}
            		cix++;
            	}
                SAMDeltaTable.add(SAM_delta);
			}
	}
			catch (FileNotFoundException ex)
		    {
			JOptionPane.showMessageDialog(
					ArrayTrackDesk.getSharedInstance(),     // parent_comp,
					"Sorry! The current version of SAM can not handle your data, " +
					"please report it to your administrator. ",
					"Error",     // message dialog frame title
					JOptionPane.ERROR_MESSAGE);
			throw new InterruptedException("SAM did not finish!");
        } catch (IOException ex) {
          System.err.println("Problems opening/reading SAMDeltaTable.txt, please check it!");
        }
		return SAMDeltaTable;	
	}	
	
}
