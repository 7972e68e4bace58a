package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.PFATestResultFilter;
import NCTR.app.arraytrack.vs2.analysis.PValuePlot;
import NCTR.app.arraytrack.vs2.analysis.SignificanceTestResults;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.analysis.clustering.DataObjForKmeansBarchart;
import NCTR.app.arraytrack.vs2.viewers.VolcanoPlot;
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
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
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
 * A panel that shows two-way ANOVA results in a table, with significance and threshold filters
 * below it. Its buttons and menus pass the shown results on to plots, clustering, classifiers and
 * library searches.
 */
public class TwowayANOVAResultPanel extends JPanel implements ActionListener {

	//----------------------------- "PRIVATE" MEMBERS --------------------------------------
	
	protected List<DbDataSetDescr> dset = null;    
	
	/**
	 * All the two-way ANOVA test results
	 */
	protected List<ISignificanceTestResult> allTestResults;

	
	/**
	 * A list of the interesting attributes of the test result objects
	 */
	protected List<String> testResultAttrNames;
	

	/**
	 * A table to display the test results
	 */
	protected TestResultsTable currentTestResultsTable;
	

	/**
	 * The model for {@link #currentTestResultsTable} that puts the list of test results into a table. 
	 */
	protected TestResultsTableModel currentTestResultsTableModel;

	
	/**
	 * The exact data and (col names), as input to the significance testing, may be made available to this object so that they can 
	 * be passed along to viewer objects launched from this display
	 */
	protected List<List<DbDataSetDescr>> inputDataSetDescrs;
	

	/**
	 * The source experiment names and ID's
	 */
	protected Map<String,Long> sourceExpIdsByName;
	
	
	/**
	 * The source array type for these tests
	 */
	protected String sourceArrayType;

	
	/**
	 * The log base loged on the test input data by the test, or <code>null</code> if raw, untransformed data 
	 * was input.<br><br>
	 * 
	 * <strong>NOTE:</strong> We make the assumption that, if logging was carried out, the entire set of data was
	 * subject to the same logging.<br><br>

     * You can access {@link Double#NaN} to obtain the "NaN" constant.
	 */
	protected Double testInputDataLogBase;
	
	
	/**
	 * A radiobutton that, when selected, enables the use of the alpha text field to filter results, d
	 * disables the use of the FDR text field
	 */
	protected JRadioButton alphaRadio;
	
	
	/**
	 * A textfield for entering a new alpha value
	 */
	protected JTextField alphaText;
	

	/**
	 * A combo for choose p-value adjustment method
	 */
	protected JComboBox alphaAdjustmentMethodCombo;
	
	
	/**
	 * A combo for choosing which of the ANOVA p-values (A, B, A*B or Model) the table is sorted by
	 */
	protected JComboBox alphaAdjustPValueIDCombo;
	
	
	/**
	 * A textfield for entering a new FDR value
	 */
	protected JTextField targetFDRText;
	
	
	/**
	 * A radiobutton that, when selected, enables the use of the FDR text field to filter results, disables 
	 * the use of the alpha text field
	 */
	protected JRadioButton targetFDRRadio;
	
	
	/**
	 * A radiobutton that, when selected, enables the use of the textfield indicating the target number 
	 * of genes to inspect
	 */
	protected JRadioButton numGenesRadio;
	
	
	/**
	 * A textfield for entering the number of genes to inspect
	 */
	protected JTextField numGenesText;
	
	
	/**
	 * A combo box for choosing the gene selection method when numGenesText field is active
	 */
	protected JComboBox numGenesCriteriaChoice;
	
	
	/**
	 * A textfield for entering a number that serves as a threshold on the mean channel values.  All tests 
	 * not passing this threshold are filtered out of the view.
	 */
	protected JTextField avgChannelValueThresholdText;
	
	
	/**
	 * A textfield for entering a number that serves as a threshold on the total bad flag count.
	 * All tests not passing this threshold are filtered out of the view.
	 */
	protected JTextField flagCountThresholdText;
	
	
	/**
	 * A textfield for entering a number that serves as a threshold on the absolute difference between the 
	 * group column means.  All tests not passing this threshold are filtered out of the view.<br><br>
	 * 
	 * It is only available if the difference in group means attribute is present
	 * in the test result attribute names.
	 */
	protected JTextField absDiffMeansThresholdText;
	

	/**
	 * A textfield for entering a number that serves as a threshold on the absolute fold change
	 * difference. All tests not passing this threshold are filtered out of the view.<br><br>
	 * 
	 * It is only available if the abs fold change attribute is present
	 * in the test result attribute names.
	 */
	protected JTextField absFoldChangeThresholdText;
		
	
	/**
	 * A panel that contains a couple of fold-change criteria.
	 * 
	 * It is only available if the grp1/grp2 fold change attribute is present
	 * in the test result attribute names.
	 */
	protected JPanel ratio12Panel;


	/**
	 * A textfield for entering a number that serves as a lower threshold on the grp1/grp2 fold change.
	 * All tests not passing this threshold are filtered out of the view.<br><br>
	 * 
	 * It is only available if the grp1/grp2 fold change attribute is present
	 * in the test result attribute names.
	 */
	protected JTextField ratio12LowerThresholdText;


	/**
	 * A textfield for entering a number that serves as an upper threshold on the grp1/grp2 fold change.
	 * All tests not passing this threshold are filtered out of the view.<br><br>
	 * 
	 * It is only available if the grp1/grp2 fold change attribute is present
	 * in the test result attribute names.
	 */
	protected JTextField ratio12UpperThresholdText;
	
	
	/**
	 * A combo box for choosing the logical connection type when ratio12LowerThresholdText and ratio12UpperThresholdText
	 * fields is active
	 */
	protected JComboBox ratio12LogicalOpCombo;
	

	/**
	 * The gene id (column) names of the spot gene id's 
	 */
	protected List<String> spotGeneIdColumnNamesToShow;
	
	
	/**
	 * The complete set of available spot gene id's 
	 */
	protected Set<String> availableGeneIdTypes;
	
	
	/**
	 * The panel that contains the spotGeneIdColumnNamesToShow
	 */
	protected JPanel spotGeneIdChoicePanel;
	
	
	/**
	 * A label that reads the number of genes being shown in the table
	 */
	protected JLabel tableSummaryLabel;
	
	
	/**
	 * The column names of the input data for this test.  This is used to put in sufficient information
	 * for a barchart to be generated for a given gene
	 */
	protected List<List<String>> testInputDataColNames;
	
	
	/**
	 * True if the abs fold change attr is present
	 * in the test result attribute names.
	 */
	protected boolean absFoldChangeAttrPresent;


	/**
	 * True if the grp1/grp2 attr is present
	 * in the test result attribute names.
	 */
	protected boolean ratio12AttrPresent;

	
	/**
	 * True if the diff in group means attr is present 
	 * in the test result attribute names.
	 */
	protected boolean diffMeansAttrPresent;
	


	//---------------------------------- CONSTANTS ------------------------------------------
	
	// index of the p-value chosen in alphaAdjustPValueIDCombo at the last filtering
	public int selectedPID = 0;
	
	protected static final String ALPHA_SIGLEVEL = "P-value <=";

	
	protected static final String FDR_SIGLEVEL = "False Discovery Rate ~";

	
	protected static final String NUMGENES_SIGLEVEL = "Number of genes =";

	
	public static final String EXPORT_TO_FILE_CMD = "export to file";

	
	public static final String PVAL_PLOT_CMD = "pval plot";

	
	public static final String APPLY_SIGNIFICANCE_METHOD_CMD = "apply sig method";

	
	public static final String CLEAR_FILTERS_CMD = "clear filters";

	
	public static final String CREATE_SIGNIFICANT_GENE_LIST_CMD = "create gene list";

	
	public static final String LAUNCH_HCA_CMD = "launch hca";

	
	public static final String LAUNCH_PCA_CMD = "launch pca";
	
	
	public static final String LAUNCH_KNN_CMD = "Build KNN";

	
	public static final String LAUNCH_LDA_CMD = "Build LDA";

	
	public static final String LAUNCH_KMEANS_CMD = "launch k-means";

	
	public static final String VOLCANO_PLOT_CMD = "volcano plot";
	

	public static final String LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD = "launch lib:";

	
	public static final String LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD = LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD + " genelib";

	
	public static final String LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD = LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD + " proteinlib";

	
	public static final String LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD = LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD + " pathartlib";

	
	public static final String LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD = LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD + " kegglib";

	
	public static final String LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD = LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD + " ingenuitylib";

	
	public static final String LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD = LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD + " genegolib";

	
	public static final String LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD = LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD + " keymolnetlib";

	
	/**
	 * Launches GOFFA
	 */
	public static final String LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD = LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD + " goffalib";

	
	public static final String SELECT_CURRENT_SPOTS_IN_ALL_VIEWS_CMD = "selectinothers";

	
	public static final String BARCHART_CMD = "barchart";

	
	/**
	 * A command that generates a report on the results of applying a combination of filters.  The report summarizes the
	 * number of surviving genes for the associate combination of filter type and threshold value
	 */
	public static final String DO_MAQC_COMBINATIONS_CMD = "maqc combs";

	
        /**
         * A command that generates a "sources of variation" plot for the ANOVA results.
         */
	public static final String SV_PLOT_CMD = "SV Plot";
	

	
	
	
	//------------------------------ CONSTRUCTORS -------------------------------------------
	
	/**
	 * Creates a new <code>TwowayANOVAResultPanel</code> object
	 * 
	 * @param sig_test_results The results of the two-way ANOVA tests; must be non-empty
	 */
	public TwowayANOVAResultPanel(List<ISignificanceTestResult> sig_test_results, 
								  Double test_input_data_log_base, 
								  List<String> test_result_attr_names,
								  List<List<String>> grp_col_names,
								  List<String> gene_id_types,
								  List<DbDataSetDescr> dset) {
		super(new BorderLayout());
		this.dset = dset;
		// The results must be non-null and non-empty, and test_result_attr_names must be non-null
		// because it is searched right after. dset is stored before this check.
		if (sig_test_results == null || sig_test_results.size() == 0) {
			throw new IllegalArgumentException("Non-empty test results required");
		}
		// nonempty test results assured, proceed
		allTestResults = sig_test_results;
		testInputDataLogBase = test_input_data_log_base;
		testResultAttrNames = test_result_attr_names;
		// This must be set before createMenuBar() below, which reads it to decide whether the HCA,
		// PCA and K-Means items are added.
		testInputDataColNames = grp_col_names;

		// These flags decide which filter fields and buttons exist at all; attribute names must
		// match exactly.
		absFoldChangeAttrPresent = testResultAttrNames.contains("Abs Fold Change");
		ratio12AttrPresent = testResultAttrNames.contains("Fold Change grp1/grp2");

		diffMeansAttrPresent = testResultAttrNames.contains("Diff Means grp1-grp2");
		add(createMenuBar(), BorderLayout.NORTH);
		// setup controls above table and the table itself
		currentTestResultsTableModel = new TestResultsTableModel(test_result_attr_names, gene_id_types, this);
		currentTestResultsTable = new TestResultsTable(currentTestResultsTableModel);
		currentTestResultsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// allow selection of rows, but not individual cells
		currentTestResultsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// add the table to this panel
		JScrollPane tbl_scroller = new JScrollPane(currentTestResultsTable);
		RowHeadersTable row_hdrs_table = new RowHeadersTable(currentTestResultsTable);
		row_hdrs_table.addToScroller(tbl_scroller);
		add(tbl_scroller, BorderLayout.CENTER);

		tbl_scroller.setPreferredSize(new Dimension(600,300));
				
		// context panel at bottom
		JPanel lower_pnl = new JPanel();
		add(lower_pnl, BorderLayout.SOUTH);
		lower_pnl.setLayout(new BoxLayout(lower_pnl, BoxLayout.Y_AXIS));

		lower_pnl.add(tableSummaryLabel = new JLabel());

		// upper filters panel
		JPanel filtering_pnl = new JPanel();
		filtering_pnl.setBorder(BorderFactory.createTitledBorder("Significance Filtering"));
		lower_pnl.add(filtering_pnl);
		filtering_pnl.setLayout(new BoxLayout(filtering_pnl, BoxLayout.Y_AXIS));
		JPanel sig_level_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		sig_level_pnl.add(alphaRadio = new JRadioButton("P Values < "));
		sig_level_pnl.add(alphaText = new JTextField(4));
		// Any key other than Backspace or Delete switches to alpha mode, so typing a value also
		// selects its mode while clearing the field does not. doClick fires the radio's listeners,
		// which recolour the fields.
		alphaText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() != KeyEvent.VK_BACK_SPACE && ke.getKeyCode() != KeyEvent.VK_DELETE && !alphaRadio.isSelected()) {
					alphaRadio.doClick();
				}
			}
		});
		
		// Pressing Enter in the field applies the filters.
		alphaText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		alphaText.addActionListener(this);
		
		// which of the ANOVA p-values is used
		alphaAdjustPValueIDCombo = new JComboBox(new String[]{"p (A)", "p (B)", "p (A*B)", "p (Model)"});
		
		// Changing the chosen p-value re-runs filtering and resorts the table on that column.
		alphaAdjustPValueIDCombo.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		alphaAdjustPValueIDCombo.addActionListener(this);
		
		sig_level_pnl.add(alphaAdjustPValueIDCombo);
		
		alphaAdjustmentMethodCombo = new JComboBox(new String[] {"without adjustment", "with Bonferroni adjustment", "with Adjusted Bonferroni adjustment"});
		alphaAdjustmentMethodCombo.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		alphaAdjustmentMethodCombo.addActionListener(this);
		filtering_pnl.add(sig_level_pnl);
		JPanel tgt_fdr_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tgt_fdr_pnl.add(targetFDRRadio = new JRadioButton("Target False Discovery Rate (FDR):"));
		tgt_fdr_pnl.add(targetFDRText = new JTextField(4));
		targetFDRText.setToolTipText("Enter the target FDR, for use in the Benjamini-Hochberg selection method");
		targetFDRText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		targetFDRText.addActionListener(this);
		targetFDRText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() != KeyEvent.VK_BACK_SPACE && ke.getKeyCode() != KeyEvent.VK_DELETE && !targetFDRRadio.isSelected()) {
					targetFDRRadio.doClick();
				}
			}
		});
		filtering_pnl.add(tgt_fdr_pnl);
		JPanel num_genes_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		num_genes_pnl.add(numGenesRadio = new JRadioButton("Select # genes "));
		num_genes_pnl.add(numGenesText = new JTextField(4));
		// Fold-change based gene-count methods are offered only when the grp1/grp2 fold change
		// attribute exists.
		String[] genecount_methods = test_result_attr_names.contains("Fold Change grp1/grp2")?
										new String[] { "by lowest p-values", 
													   "by lowest p-values with equal # up and down regulated", 
													   "by largest fold change",
													   "by largest fold change with equal # up and down regulated"
												  }:
											 	  new String[] { "by lowest p-values" };
		numGenesCriteriaChoice = new JComboBox(genecount_methods);
		numGenesCriteriaChoice.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		numGenesCriteriaChoice.addActionListener(this);
		numGenesText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		numGenesText.addActionListener(this);
		numGenesText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() != KeyEvent.VK_BACK_SPACE && ke.getKeyCode() != KeyEvent.VK_DELETE && !numGenesRadio.isSelected()) {
					numGenesRadio.doClick();
				}
			}
		});
		// Grey text marks the fields whose mode is not selected; their text is kept but ignored by
		// applyFilters.
		ItemListener text_color_il = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				alphaText.setForeground(alphaRadio.isSelected()? Color.BLACK: Color.GRAY);
				targetFDRText.setForeground(targetFDRRadio.isSelected()? Color.BLACK: Color.GRAY);
				numGenesText.setForeground(numGenesRadio.isSelected()? Color.BLACK: Color.GRAY);
			}
		};
		alphaRadio.addItemListener(text_color_il);
		targetFDRRadio.addItemListener(text_color_il);
		numGenesRadio.addItemListener(text_color_il);
		filtering_pnl.add(num_genes_pnl);
		// to get the radiobuttons to interact
		ButtonGroup bg = new ButtonGroup();
		bg.add(alphaRadio);
		bg.add(targetFDRRadio);
		bg.add(numGenesRadio);
		// additional filters panel
		JPanel other_filters_pnl = new JPanel();
		other_filters_pnl.setLayout(new BoxLayout(other_filters_pnl, BoxLayout.Y_AXIS));
		JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flow_pnl.add(new JLabel("Mean Channel Intensities > "));
		flow_pnl.add(avgChannelValueThresholdText = new JTextField(4));
		avgChannelValueThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		avgChannelValueThresholdText.addActionListener(this);
		flow_pnl.add(new JLabel("Bad Flags <= "));
		flow_pnl.add(flagCountThresholdText = new JTextField(2));
		flagCountThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		flagCountThresholdText.addActionListener(this);
		if (absFoldChangeAttrPresent) {
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			other_filters_pnl.add(flow_pnl);
			flow_pnl.add(new JLabel("Abs Fold Change > "));
			flow_pnl.add(absFoldChangeThresholdText = new JTextField(4));
			absFoldChangeThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
			absFoldChangeThresholdText.addActionListener(this);
		}
		else if (diffMeansAttrPresent) {
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			other_filters_pnl.add(flow_pnl);
			flow_pnl.add(new JLabel("|Diff Group Means| > "));
			flow_pnl.add(absDiffMeansThresholdText = new JTextField(4));
			absDiffMeansThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
			absDiffMeansThresholdText.addActionListener(this);
		}
		// The ratio fields sit in a panel hidden by default and shown by the toggle. Hiding it
		// does not clear them, so values typed there still filter while the panel is hidden.
		if (ratio12AttrPresent) {
			final JToggleButton ratio12panel_toggle_btn = new JToggleButton("Advanced>>");
			flow_pnl.add(ratio12panel_toggle_btn);			
			ratio12Panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			ratio12Panel.setVisible(false);
			flow_pnl.add(ratio12Panel);
			ratio12Panel.add(new JLabel("Fold Change grp1/grp2   > "));
			ratio12Panel.add(ratio12LowerThresholdText = new JTextField(4));
			ratio12LogicalOpCombo = new JComboBox(new Object[] {PFATestResultFilter.Ratio12Requirement.LogicalOp.OR, PFATestResultFilter.Ratio12Requirement.LogicalOp.AND});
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
		

		// the main filters
		filtering_pnl.add(other_filters_pnl);
		// the Apply button
		JButton apply_sig_method_btn = new JButton("Apply Filters");
		apply_sig_method_btn.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
		apply_sig_method_btn.addActionListener(this);
		JPanel filters_btn_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		filters_btn_pnl.add(apply_sig_method_btn);
		JButton clear_filters_btn = new JButton("Clear Filters");
		clear_filters_btn.setActionCommand(CLEAR_FILTERS_CMD);
		clear_filters_btn.addActionListener(this);
		filtering_pnl.add(filters_btn_pnl);		
		filters_btn_pnl.add(clear_filters_btn);
		JButton create_genelist_btn = new JButton("Create Sig. Gene List");
		create_genelist_btn.setActionCommand(CREATE_SIGNIFICANT_GENE_LIST_CMD);
		create_genelist_btn.addActionListener(this);
		filters_btn_pnl.add(create_genelist_btn);

		// and the action buttons
		JPanel btn_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		lower_pnl.add(btn_pnl);
		btn_pnl.add(Box.createHorizontalStrut(20));
		
		JButton sv_plot_btn = new JButton("SV Plot");
		sv_plot_btn.setActionCommand(SV_PLOT_CMD);
		sv_plot_btn.addActionListener(this);
		sv_plot_btn.setToolTipText("Show sources of variation plot");
		btn_pnl.add(sv_plot_btn);
		
		JButton pval_plot_btn = new JButton("P-Value Plot");
		pval_plot_btn.setActionCommand(PVAL_PLOT_CMD);
		pval_plot_btn.addActionListener(this);
		btn_pnl.add(pval_plot_btn);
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

		// only if difference of group means attribute present
		if (diffMeansAttrPresent) {
			JButton volcano_btn = new JButton("Volcano Plot", ImageIcons.getVolcanoPlotIcon());
			volcano_btn.setActionCommand(VOLCANO_PLOT_CMD);
			volcano_btn.addActionListener(this);
			btn_pnl.add(volcano_btn);
		}
		JButton launch_lda_btn = new JButton("LDA", ImageIcons.getLdaIcon());
		launch_lda_btn.setActionCommand(LAUNCH_LDA_CMD);
		launch_lda_btn.addActionListener(this);
		JButton launch_knn_btn = new JButton("KNN", ImageIcons.getKnnIcon());
		launch_knn_btn.setActionCommand(LAUNCH_KNN_CMD);
		launch_knn_btn.addActionListener(this);
		btn_pnl.add(Box.createHorizontalStrut(20));
		
		// fill the table
		setCurrentTestResults(allTestResults, false);

		// set up the initial options in the filtering, showing everything
		alphaRadio.setSelected(true);		

		// the visible sample gene ids
		spotGeneIdColumnNamesToShow = gene_id_types;
		// The caller's gene_id_types list itself becomes the visible-column list and is edited in
		// place by the checkbox listener. availableGeneIdTypes is a separate copy and keeps every
		// type.
		availableGeneIdTypes = new HashSet<String>(gene_id_types);
		currentTestResultsTable.setVisibleSpotGeneIdColumnNames(spotGeneIdColumnNamesToShow);
	}
	

	
	//----------------------------- PUBLIC API ---------------------------------------
		
	protected JMenuBar createMenuBar() {
		JMenuBar menu_bar = new JMenuBar();

		// file menu
		JMenu file_menu = new JMenu("File");
		menu_bar.add(file_menu);
		JMenuItem export_mi = new JMenuItem("Export spreadsheet to file...");
		export_mi.setActionCommand(EXPORT_TO_FILE_CMD);
		export_mi.addActionListener(this);
		file_menu.add(export_mi);

		JMenu sel_spot_menu = new JMenu("Selected-Spot");
		JMenuItem barchart_mi = new JMenuItem("Bar Chart", ImageIcons.getBarChartIcon());
		barchart_mi.setActionCommand(BARCHART_CMD);
		barchart_mi.addActionListener(this);
		sel_spot_menu.add(barchart_mi);
		menu_bar.add(sel_spot_menu);
		
		// current spots menu
		menu_bar.add(createCurrentSpotsMenu());

		// advanced menu
		JMenu advanced_menu = new JMenu("Advanced");
		menu_bar.add(advanced_menu);
		JMenuItem maqc_combs_mi = new JMenuItem("Generate report with combinations of multiple filter values...");
		maqc_combs_mi.setActionCommand(DO_MAQC_COMBINATIONS_CMD);
		maqc_combs_mi.addActionListener(this);
		advanced_menu.add(maqc_combs_mi);
		
		return menu_bar;
	}
	
	
	protected JMenu createCurrentSpotsMenu() {
		JMenu current_spots_menu = new JMenu("All-Spots");

		JMenuItem create_genelist_mi = new JMenuItem("Create significant gene list...");
		create_genelist_mi.setActionCommand(CREATE_SIGNIFICANT_GENE_LIST_CMD);
		create_genelist_mi.addActionListener(this);
		current_spots_menu.add(create_genelist_mi);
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
		
		JMenuItem select_same_in_others_mi = new JMenuItem("Select in all open viewers");
		select_same_in_others_mi.setActionCommand(SELECT_CURRENT_SPOTS_IN_ALL_VIEWS_CMD);
		select_same_in_others_mi.addActionListener(this);
		current_spots_menu.add(select_same_in_others_mi);
		
		return current_spots_menu;
	}
	
	
	/**
	 * Creates the Spot GeneId toggle (i.e. column visibility) control panel
	 */
	protected JPanel createSpotGeneIdChoicesPanel() {
		// One column with as many rows as checkboxes, since a non-positive row count lets
		// GridLayout derive the rows. The checkboxes come from a HashSet, so their order is
		// unspecified.
		JPanel spot_geneid_columns_pnl = new JPanel(new GridLayout(-1, 1));
		ActionListener spot_geneid_toggle_al = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String gene_id_type = ae.getActionCommand(); // LOCUSIDXREF or whatever
				// Removing first and re-adding only when checked keeps each type at most once; a
				// re-checked type moves to the end of the list.
				spotGeneIdColumnNamesToShow.remove(gene_id_type);
				if (((JCheckBox) ae.getSource()).isSelected()) {
					spotGeneIdColumnNamesToShow.add(gene_id_type);					
				}
				currentTestResultsTable.setVisibleSpotGeneIdColumnNames(spotGeneIdColumnNamesToShow);
			}
		};
		for (String spot_geneid_type : availableGeneIdTypes) {
			String type_descr = SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
			JCheckBox geneid_check = new JCheckBox(type_descr);
			if (spotGeneIdColumnNamesToShow.contains(spot_geneid_type)) {
				geneid_check.setSelected(true);
			}
			geneid_check.setActionCommand(spot_geneid_type);
			geneid_check.addActionListener(spot_geneid_toggle_al);
			spot_geneid_columns_pnl.add(geneid_check);
		}
		spot_geneid_columns_pnl.setBorder(new EtchedBorder());
		
		return spot_geneid_columns_pnl;
	}

	
	/**
	 * As part of its function, the GUI allows the data in this test to be passed to other GUI items.  To support this
	 * function, this panel must be given the actual DbDataSetDescr objects used in constructing this test.
	 * 
	 * @param dset_grps The data set descriptions of each data set in each (typically) data set group in the test
	 */
	public void setInputDataSetDescriptions(List<List<DbDataSetDescr>> dset_grps) {
		// Rebuilds sourceExpIdsByName from the data sets, replacing anything given to
		// setSourceExperiments, so whichever setter runs last wins. A name seen twice keeps the
		// last id, and null clears both fields.
		inputDataSetDescrs = dset_grps;
		if (dset_grps != null) {
			sourceExpIdsByName = new HashMap<String,Long>();
			for (List<DbDataSetDescr> grp : dset_grps) {
				for (DbDataSetDescr dset : grp) {
					sourceExpIdsByName.put(dset.expName(), new Long(dset.expId()));
				}
			}
		}
		else {
			sourceExpIdsByName = null;
		}
	}


	/**
	 * The source experiments from which the input data to the test is derived.
	 *  
	 * @param exp_ids_by_name The experiments names (as keys) and ID's (as values)
	 */
	public void setSourceExperiments(Map<String,Long> exp_ids_by_name) {
		// The map is copied, so later changes to the caller's map do not reach this panel.
		sourceExpIdsByName = exp_ids_by_name != null? new HashMap<String,Long>(exp_ids_by_name): null;		
	}


	/**
	 * The source array type from which the input data to the test is derived.
	 *  
	 * @param array_type The array_type
	 */
	public void setSourceArrayType(String array_type) {
		sourceArrayType = array_type;
	}

	
	/**
	 * Sets the P-value threshold to this level and applies the threshold in the filtering
	 */
	public void setPThreshold(Number p) {
		// Null or an empty value removes the alpha cut. Selecting the radio fires no action event,
		// so applyFilters is called explicitly.
		alphaText.setText(p != null? p.toString(): "");
		alphaRadio.setSelected(true);
		applyFilters();
	}


	/**
	 * Sets the fold change threshold to this level and applies the threshold in the filtering.
	 * Only meaningful if this factor is presently available in the displayed data, i.e. 
	 * in the test results.
	 */
	public void setFoldChangeThreshold(Number fc) {
		// This field exists only when "Abs Fold Change" is an attribute.
		if (absFoldChangeThresholdText == null) {
			throw new IllegalArgumentException("Cannot set fold change threshold, fold change support is not enabled for this dataset");
		}
		absFoldChangeThresholdText.setText(fc != null? fc.toString(): "");
		applyFilters();
	}
	
	
	/**
	 * Sets the average channel intensity threshold to this level and applies the threshold in the filtering.
	 * Only meaningful if this factor is presently available in the displayed data, i.e. 
	 * in the test results.
	 */
	public void setAverageChannelIntensityThreshold(Number avg_chs) {
		// The constructor always creates this field, so this check never trips for a panel it
		// built.
		if (avgChannelValueThresholdText == null) {
			throw new IllegalArgumentException("Cannot set avg channel intensity threshold, it is not enabled for this dataset");
		}		
		avgChannelValueThresholdText.setText(avg_chs != null? avg_chs.toString(): "");
		applyFilters();
	}
	
	
	/**
	 * The current, "active" set of Two-WaysANOVA test results which may be a 
	 * subset of the complete set of Two-WaysANOVA test results.
	 * 
	 * @param test_results The Two-WaysANOVA test results.  If of size 0 or null,
	 * all results are removed from the view (table).
	 * @param activate_sorting_if_none <code>true</code> if the sorting should be activated
	 * if no sort has been applied
	 */
	public void setCurrentTestResults(List<ISignificanceTestResult> test_results, boolean activate_sorting_if_none) {
		// update table as well
		currentTestResultsTableModel.setTestResults(test_results, activate_sorting_if_none);
		currentTestResultsTable.revalidate();
		currentTestResultsTable.getTableHeader().repaint();
		// The count is read from the model after the update, so it reflects the rows actually
		// shown.
		tableSummaryLabel.setText(currentTestResultsTableModel.getRowCount() + " genes");
	}

	
	public void sortByColumnWithName(String col_name, boolean asc) {
		currentTestResultsTableModel.sortByColumnWithName(col_name, asc);
	}
	

	public List<ISignificanceTestResult> getCurrentTestResults() {
		return currentTestResultsTableModel.getTestResults();
	}
	
	
	/**
	 * @return The selected rows of tests in the displayed tests, or an empty
	 * list if none selected.
	 */
	public List<ISignificanceTestResult> getSelectedTestResults() {
		List<ISignificanceTestResult> sel_test_results = new ArrayList<ISignificanceTestResult>();
		// Row indices from the table are passed straight to the model, with no view-to-model
		// conversion.
		int[] rixs = currentTestResultsTable.getSelectedRows();
		for (int i = 0; i < rixs.length; i++) {
			sel_test_results.add(currentTestResultsTableModel.getTestResult(rixs[i]));
		}
		
		return sel_test_results;
	}
	
	
	/**
	 * @return The spot ids (which are generally also the gene ids) of the currently 
	 * displayed tests. The ids are Long objects.
	 */
	public Set<Long> getCurrentSpotIds() {
		Set<Long> spot_ids = new HashSet<Long>();
		for (ISignificanceTestResult test : getCurrentTestResults()) {
			// Every test id must be a SpotGeneIds; duplicate spot ids collapse into one entry.
			spot_ids.add(((SpotGeneIds) test.getTestId()).getSpotId());
		}
		
		return spot_ids;
	}
	

	/**
	 * @return The spot ids (which are generally also the gene ids) of the selected 
	 * displayed tests. The ids are Long objects.
	 */
        public Set<Long> getSelectedSpotIds() {
                Set<Long> spot_ids = new HashSet<Long>();
                for (ISignificanceTestResult test : getSelectedTestResults()) {
                        spot_ids.add(((SpotGeneIds) test.getTestId()).getSpotId());
                }

                return spot_ids;
        }

	/**
	 * @return The gene ids of the currently displayed tests
	 */
	public Set getCurrentSpotGeneIds() {
		List<ISignificanceTestResult> tests = getCurrentTestResults();
		// The capacity is only a sizing hint; the set grows as needed.
		Set<SpotGeneIds> gene_ids = new HashSet<SpotGeneIds>((int)(0.75 * tests.size()));
		for (ISignificanceTestResult test : tests) {
			gene_ids.add((SpotGeneIds) test.getTestId());
		}
		
		return gene_ids;
	}

	
	/**
	 * @return The gene ids of the selected rows of tests or an empty
         * list if none selected
	 */
	public Set<SpotGeneIds> getSelectedSpotGeneIds() {
		List<ISignificanceTestResult> tests = getSelectedTestResults();
		Set<SpotGeneIds> gene_ids = new HashSet<SpotGeneIds>((int)(0.75 * tests.size()));
		for (ISignificanceTestResult test : tests) {
			gene_ids.add((SpotGeneIds) test.getTestId());
		}
		
		return gene_ids;
	}

	
	
	protected void promptCreateSignificantGeneList() {
		// Equal sizes are taken to mean no filter is in effect. Any answer but Yes aborts,
		// including closing the dialog.
		if (getCurrentTestResults().size() == allTestResults.size()) {
			int choice = JOptionPane.showConfirmDialog(this, "No filters are in effect: Do you really want to include every gene in the new list?", "Include All Genes?", JOptionPane.YES_NO_CANCEL_OPTION);
			if (choice != JOptionPane.YES_OPTION) {
				return;
			}
		}		
		// The table's current order becomes the rank order of genes in the new list.
		if (!currentTestResultsTable.isSortingByPValues()) {
			int choice = JOptionPane.showConfirmDialog(this, "Currently the table is not sorted by increasing p-values.\nThe sorting determines the rank of the genes in the gene list.\nIs the current gene sorting in the table OK for the new gene list?", "Sort Order OK?", JOptionPane.YES_NO_CANCEL_OPTION);
			if (choice != JOptionPane.YES_OPTION) {
				return;
			}				
		}
		// ok, populate
		SignificanceTestResults.promptCreateSignificantGeneListAsync(getCurrentTestResults(), sourceExpIdsByName);
	}
	
	
	//-------------------------------- ACTIONLISTENER IMPLEMENTATION ------------------------------------------------------------
	
	public void actionPerformed(ActionEvent ae) {     
		String acmd = ae.getActionCommand();		
		// Commands are compared by reference, not with equals(). This works only because every
		// component's action command is set from these same constant objects. A command built at
		// runtime, by concatenation or read from elsewhere, would match no branch and be ignored
		// silently. The library constants are compile-time concatenations of constants, so they
		// are interned and also compare equal by reference.
		if (acmd == EXPORT_TO_FILE_CMD) {
			//  Write spreadsheet data to a file
			Utils.exportTableToUserFile(currentTestResultsTable);                		
		} else if (acmd == SV_PLOT_CMD) {        
			
			// We are assuming here that all the tests have been performed with
                        // 2-way ANOVA and all have MS terms.
                	List<ISignificanceTestResult> filtered_tests = getCurrentTestResults();
			// Averages each mean-square term over the current, filtered results. Every result must
			// hold a Double under "MS (A)", "MS (B)", "MS (A*B)" and "MS (E)": a missing value
			// fails on unboxing and another type fails the cast. The sums are kept in float.
			float msA=0f, msB=0f, msAB=0f, msEr=0f;
			int count=0;
                	for (ISignificanceTestResult obj : filtered_tests)
				{
				msA  += (Double) obj.getValue("MS (A)");
				msB  += (Double) obj.getValue("MS (B)");
				msAB += (Double) obj.getValue("MS (A*B)");
				msEr += (Double) obj.getValue("MS (E)");
				count++;
				}
			msA = msA/count;
			msB = msB/count;
			msAB = msAB/count;
			msEr = msEr/count;
			
			if (filtered_tests.size() < 1) {
				JOptionPane.showMessageDialog(this, "No genes", "Error", JOptionPane.WARNING_MESSAGE);
			}
			SVariationPlot sv_plot = new SVariationPlot(msA, msB, msAB, msEr);			
			JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(sv_plot, "Sources of Variation Plot");
			fr.setSize(new Dimension(575, 500));
			
			
        }
		else if (acmd == PVAL_PLOT_CMD) {
			List filtered_tests = getCurrentTestResults();
			// This only warns; the plot is still built from the filtered results.
			if (filtered_tests.size() != allTestResults.size()) {
				JOptionPane.showMessageDialog(this, "Warning: the error-rate estimation features of the p-value plot\nare only valid when launched with the full, unfiltered test results.", "P-Value Plot on Filtered Results", JOptionPane.WARNING_MESSAGE);
			}
			PValuePlot pv_plot = new PValuePlot(getCurrentTestResults(), 
					testInputDataLogBase, testResultAttrNames, testInputDataColNames, sourceExpIdsByName, sourceArrayType);
			JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(pv_plot, "P-Value Plot");
			fr.setSize(new Dimension(575,500));
			
		} else if (acmd == APPLY_SIGNIFICANCE_METHOD_CMD) { // either from apply button or from Enter key on appropriate textfield
			// just apply the selected significance method / filtration
			if (ae.getSource() == alphaText) {
				// Enter also selects the field's mode, which covers text entered without a key
				// press, such as a mouse paste.
				alphaRadio.setSelected(true);
			}
			else if (ae.getSource() == targetFDRText) {
				targetFDRRadio.setSelected(true);
			}
			else if (ae.getSource() == numGenesText) {
				numGenesRadio.setSelected(true);
			}
			applyFilters();        		    			
		} else if (acmd == CLEAR_FILTERS_CMD) {        	      	
			alphaText.setText("");
			targetFDRText.setText("");
			numGenesText.setText("");
			// Optional fields are null when their attribute is absent, hence the checks. The
			// selected mode and combos stay as they are, and with every field empty each mode
			// passes all results.
			if (avgChannelValueThresholdText != null) avgChannelValueThresholdText.setText("");
			if (flagCountThresholdText != null) flagCountThresholdText.setText("");
			if (absDiffMeansThresholdText != null) absDiffMeansThresholdText.setText("");
			if (absFoldChangeThresholdText != null) absFoldChangeThresholdText.setText("");
			if (ratio12LowerThresholdText != null) ratio12LowerThresholdText.setText("");
			if (ratio12UpperThresholdText != null) ratio12UpperThresholdText.setText("");		
			applyFilters();
		}  else if (acmd == CREATE_SIGNIFICANT_GENE_LIST_CMD) {
			promptCreateSignificantGeneList();
		} else if (acmd == LAUNCH_KNN_CMD) {
			try {
				File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("knn");
				SignificanceTestResults.OutputColInfo output_col_info = SignificanceTestResults.
														writeTestInputDataToFile(getCurrentTestResults(), testInputDataColNames, tmp_file, null);
				// acmd is passed on so the desk can tell KNN from LDA. Both first write the
				// current results' input data to a temporary file.
				ArrayTrackDesk.getSharedInstance().doCmd(tmp_file, output_col_info.row_label_col_num, output_col_info.data_col_nums, null, null, acmd);
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, "Error writing data to temporary file:\n" + ioe.getMessage(), "Error Writing To File", JOptionPane.ERROR_MESSAGE);
			}
		} else if (acmd == LAUNCH_LDA_CMD) {
			try {
				File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("knn");
				SignificanceTestResults.OutputColInfo output_col_info = SignificanceTestResults.
														writeTestInputDataToFile(getCurrentTestResults(), testInputDataColNames, tmp_file, null);
				ArrayTrackDesk.getSharedInstance().doCmd(tmp_file, output_col_info.row_label_col_num, output_col_info.data_col_nums, null, null, acmd);
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, "Error writing data to temporary file:\n" + ioe.getMessage(), "Error Writing To File", JOptionPane.ERROR_MESSAGE);
			}
		} else if (acmd == LAUNCH_HCA_CMD) {
			try {
				// Write out the gene expression data
				File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("hca");
				
                                // Only the first current result is checked for input data flags,
                                // so an empty current list throws IndexOutOfBoundsException here.
                                // A false return from setParameters cancels before any data is
                                // written.
                                if(getCurrentTestResults().get(0).getInputDataFlags() != null)
                                {
                                        if(!AppFrame.setParameters(new JPanel(), AppFrame.NameOfMethod.HCA_BY_TTEST))
                                                return;
                                }
                                else
                                {
                                        if(!AppFrame.setParameters(null, AppFrame.NameOfMethod.HCA_BY_TTEST))
                                                return;
                                }

				SignificanceTestResults.OutputColInfo output_col_info = SignificanceTestResults.
														writeTestInputDataToFile(getCurrentTestResults(), testInputDataColNames, tmp_file, null);

                                ArrayTrackDesk.getSharedInstance().doHCA(tmp_file, output_col_info.row_label_col_num, output_col_info.data_col_nums, testInputDataColNames);
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, "Error writing data to temporary file:\n" + ioe.getMessage(), "Error Writing To File", JOptionPane.ERROR_MESSAGE);
			}                                
		} else if (acmd == LAUNCH_PCA_CMD) {
			try {
				// Write out the gene expression data
				File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("pca");
				SignificanceTestResults.OutputColInfo output_col_info = SignificanceTestResults.
														writeTestInputDataToFile(getCurrentTestResults(), testInputDataColNames, tmp_file, null);
                                // Here the data file is written before the parameters dialog, and
                                // declining skips the PCA run.
                                if(AppFrame.setParameters(null, AppFrame.NameOfMethod.PCA))
					ArrayTrackDesk.getSharedInstance().doPCA(tmp_file, output_col_info.row_label_col_num, output_col_info.data_col_nums, testInputDataColNames, dset);
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, "Error writing data to temporary file:\n" + ioe.getMessage(), "Error Writing To File", JOptionPane.ERROR_MESSAGE);
			}                                
		} else if (acmd == LAUNCH_KMEANS_CMD) {
			try {
				// Write out the gene expression data
				File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("kmeans");
				SignificanceTestResults.OutputColInfo output_col_info = SignificanceTestResults.
														writeTestInputDataToFile(getCurrentTestResults(), testInputDataColNames, tmp_file, null);
                                if(AppFrame.setParameters(null, AppFrame.NameOfMethod.KMEANS))
				{
					// Becomes "raw" if any input data set has data type 0, otherwise stays
					// "normalized". hyb_ids stays null when no data sets were supplied.
					String data_type = "normalized";

					ArrayList<Long> hyb_ids = null;
					if (inputDataSetDescrs != null) {
						hyb_ids = new ArrayList<Long>();
						for (List<DbDataSetDescr> grp : inputDataSetDescrs) {
							for (DbDataSetDescr dset : grp) {
								hyb_ids.add(dset.hybId());
								if (dset.dataType() == 0) {
									data_type = "raw";
								}
							}
						}
					}
                                        DataObjForKmeansBarchart dataObjBarchart = 
                                                        new DataObjForKmeansBarchart(data_type, sourceExpIdsByName, hyb_ids);
					ArrayTrackDesk.getSharedInstance().doKmeans(tmp_file, output_col_info.row_label_col_num, output_col_info.data_col_nums, testInputDataColNames, dataObjBarchart);
				}
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, "Error writing data to temporary file:\n" + ioe.getMessage(), "Error Writing To File", JOptionPane.ERROR_MESSAGE);
			}                                
		} else if (acmd == VOLCANO_PLOT_CMD) {
			double alpha;
			try {
				// An empty or non-numeric alpha field falls back to 0.05 for the plot only; the
				// table's filtering is not changed.
				alpha = Float.parseFloat(alphaText.getText().trim());
			} catch (NumberFormatException nfe) {
				alpha = 0.05;
			}
			
			// 1.5 is the abs fold change cutoff; convert it in case the data is logged, in order to compare to the logged means difference
			double diff_grp_means_threshold;
			if (testInputDataLogBase != null && !testInputDataLogBase.isNaN()) {
				// Converts the 1.5 fold-change cutoff to the scale of the logged data. Base 2
				// gives log(1.5)/log(2) ≈ 0.585 and base 10 gives ≈ 0.176. A null or NaN base
				// means raw data, so the cutoff stays 1.5.
				diff_grp_means_threshold = Math.log(1.5) / Math.log(testInputDataLogBase.doubleValue());
			}
			else {
				diff_grp_means_threshold = 1.5;
			}
			VolcanoPlot volcano_plot = new VolcanoPlot(getCurrentTestResults(), testInputDataLogBase, alpha, diff_grp_means_threshold, sourceArrayType, testResultAttrNames, testInputDataColNames, sourceExpIdsByName);			
			JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(volcano_plot, "Volcano Plot");
			ArrayTrackDesk.getSharedInstance().registerViewer(volcano_plot, fr);
		} else if (acmd == SELECT_CURRENT_SPOTS_IN_ALL_VIEWS_CMD) {
			// Uses every currently shown spot, not just the selected rows.
			Set<Long> sel_spot_ids = getCurrentSpotIds();
			if (sel_spot_ids.size() == 0) {
				complainNoSpotsSelected();
			}
			else {
				ArrayTrackDesk.getSharedInstance().selectSpotsInArrayDataViewers(sel_spot_ids, sourceArrayType, null);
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
	 * Applies the selected significance method and the other thresholds, then sorts the table by the selected p-value column.
	 */
	public void applyFilters() {
		// Filtering has two stages. First the selected mode (alpha, target FDR or fixed gene
		// count) picks from allTestResults, always starting from the full list; then the threshold
		// filters narrow that pick. An empty field in the active mode passes everything. If a
		// number fails to parse, an error is shown and the table keeps its previous contents.
		List<ISignificanceTestResult> filtered_test_results = null;
		// This is recorded before any parsing, so selectedPID follows the combo even when
		// filtering is abandoned below.
		selectedPID = alphaAdjustPValueIDCombo.getSelectedIndex();
		if (alphaRadio.isSelected()) {
			String alpha_adj_method = (String) alphaAdjustmentMethodCombo.getSelectedItem();

			// alpha
			String unadj_alpha_str = alphaText.getText().trim();
			if (unadj_alpha_str.length() == 0) {
				filtered_test_results = allTestResults;
			}
			else if (alpha_adj_method != null) {
				try {
					float unadj_alpha = Float.parseFloat(unadj_alpha_str);
					filtered_test_results = SignificanceTestResults.extractSignificantTests(allTestResults, alpha_adj_method, new Float(unadj_alpha));
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(this, "Invalid number entered for alpha", "Invalid Number", JOptionPane.ERROR_MESSAGE);
				}
			}

		} else if (targetFDRRadio.isSelected()) {

			// test with fdr
			String tgt_fdr_str = targetFDRText.getText().trim();
			if (tgt_fdr_str.length() == 0) {
				filtered_test_results = allTestResults;
			}
			else {
				try {
					float tgt_fdr = Float.parseFloat(tgt_fdr_str);
					filtered_test_results = SignificanceTestResults.extractSignificantTests(allTestResults, "Target FDR", new Float(tgt_fdr));
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(this, "Invalid number entered for target FDR", "Invalid Number", JOptionPane.ERROR_MESSAGE);
				}
			}
		} else {
			// fixed # genes
			String num_genes_str = numGenesText.getText().trim();
			if (num_genes_str.length() == 0) {
				filtered_test_results = allTestResults;
			}
			else {
				try {
					int num_genes = Integer.parseInt(num_genes_str);
					String method = (String) (numGenesCriteriaChoice.getSelectedItem());
					filtered_test_results = SignificanceTestResults.extractSignificantTests(allTestResults, method, new Integer(num_genes));
						
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(this, "Invalid number of genes entered.", "Invalid Number", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		// filter by other thresholds
		if (filtered_test_results != null) {
			try {
				// abs fold change threshold and grp1/grp2 thresholds
				Number abs_fold_thresh;
				if (absFoldChangeAttrPresent && absFoldChangeThresholdText != null && absFoldChangeThresholdText.getText().trim().length() > 0) {
					abs_fold_thresh = new Double(Double.parseDouble(absFoldChangeThresholdText.getText().trim()));
				}
				else abs_fold_thresh = null;

				Number ratio12_lower_thresh;
				if (ratio12AttrPresent && ratio12LowerThresholdText!= null && ratio12LowerThresholdText.getText().trim().length() > 0) {
					ratio12_lower_thresh = new Double(Double.parseDouble(ratio12LowerThresholdText.getText().trim()));
				}
				else ratio12_lower_thresh = null;
				
				Number ratio12_upper_thresh;
				if (ratio12AttrPresent && ratio12UpperThresholdText != null && ratio12UpperThresholdText.getText().trim().length() > 0) {
					ratio12_upper_thresh = new Double(Double.parseDouble(ratio12UpperThresholdText.getText().trim()));
				}
				else ratio12_upper_thresh = null;
				
				// The combo holds only LogicalOp values, so the cast holds; the selected op joins
				// the lower and upper ratio bounds. ratio_req is null when the grp1/grp2 attribute
				// is absent.
				PFATestResultFilter.Ratio12Requirement ratio_req = ratio12AttrPresent?
																		new PFATestResultFilter.Ratio12Requirement(ratio12_lower_thresh, ratio12_upper_thresh, 
																									   (PFATestResultFilter.Ratio12Requirement.LogicalOp) ratio12LogicalOpCombo.getSelectedItem()): 
																	   null;
				
				Number avg_chs_thresh;
				// There is no null check here because the constructor always creates this field
				// and the flag-count field, unlike the fold-change and diff-means fields.
				if (avgChannelValueThresholdText.getText().trim().length() > 0) {
					avg_chs_thresh = new Double(Double.parseDouble(avgChannelValueThresholdText.getText().trim()));
				}
				else  avg_chs_thresh = null;
				
				// A threshold is passed as null when its field is empty or its attribute is
				// absent.
				PFATestResultFilter fa_filter = new PFATestResultFilter(null, abs_fold_thresh, ratio_req, avg_chs_thresh);

				filtered_test_results = ListUtilities.filter(filtered_test_results, fa_filter);

				// difference in group means
				if (diffMeansAttrPresent && absDiffMeansThresholdText != null && absDiffMeansThresholdText.getText().trim().length() > 0) {
					// The diff-means field is built only when "Abs Fold Change" is absent, so this
					// filter and the fold-change filter never both apply. A result passes only
					// when its "Diff Means grp1-grp2" value is a non-null Float whose absolute
					// value is strictly greater than the threshold. For example, a threshold of 1
					// keeps -1.2 and drops 1.0.
					double diff_means_thresh = Double.parseDouble(absDiffMeansThresholdText.getText().trim());
					final double diff_means_thresh_ = diff_means_thresh;					
					Filter<ISignificanceTestResult> diff_means_filter = new Filter<ISignificanceTestResult>() {
						public boolean passes(ISignificanceTestResult test) {					
							Float diff_means = (Float) test.getValue("Diff Means grp1-grp2");
							if (diff_means != null && Math.abs(diff_means.floatValue()) > diff_means_thresh_) {
								return true;
							}
							return false;
						}
					};
					filtered_test_results = ListUtilities.filter(filtered_test_results, diff_means_filter);
				}

				// flag count (better be 0!)
				if (testResultAttrNames.contains("Total Bad Flags") && flagCountThresholdText.getText().trim().length() > 0) {
					// This runs only when "Total Bad Flags" is an attribute. A result passes when
					// its Integer count is non-null and <= the threshold, so 0 keeps only
					// flag-free genes, and a missing count is dropped.
					int flag_count_thresh = Integer.parseInt(flagCountThresholdText.getText().trim());
					final int flag_count_thresh_ = flag_count_thresh;	
					
					Filter<ISignificanceTestResult> flag_count_filter = new Filter<ISignificanceTestResult>() {
						public boolean passes(ISignificanceTestResult test) {							
							Integer flag_count = (Integer) test.getValue("Total Bad Flags");
							if (flag_count != null && flag_count.intValue() <= flag_count_thresh_) {
								return true;
							}
							return false;
						}
					};
					filtered_test_results = ListUtilities.filter(filtered_test_results, flag_count_filter);									
				}
				// true lets the model turn on sorting if none is active.
				setCurrentTestResults(filtered_test_results, true);
				// Sorting follows the update, ascending on the column whose name equals the
				// selected combo text ("p (A)", "p (B)", "p (A*B)" or "p (Model)"). It relies on
				// the model having a column with that exact name.
				currentTestResultsTableModel.sortByColumnWithName((String)alphaAdjustPValueIDCombo.getSelectedItem(), true);

			} catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this, "Invalid threshold number entered.", "Invalid Number", JOptionPane.ERROR_MESSAGE);
			}
		}
	}



	/**
	 * Called when user desires to see the How Many Sig. Genes report for
	 * combinations of filter values.
	 */
	public void doMAQCCombinations() {
		// The TreeMap orders the report by description text, so "fdr=..." sorts before
		// "flags=...". Identical descriptions, from repeated entries, overwrite each other.
		Map<String, Pair<Integer,Double>> summary_results = new TreeMap<String, Pair<Integer,Double>>();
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
		// In every list, "none" means that filter is left off for that pass.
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
		form.add(new JSeparator());
		
		JCheckBox row_oriented_output_style_check = new JCheckBox("Row-oriented Output Style");
		row_oriented_output_style_check.setSelected(false);
		form.add(row_oriented_output_style_check);
		
		form.setPreferredSize(new Dimension(450, 300));

		
		String msg;
		msg = null;
		if (msg != null) {
			panel.add(new JLabel(msg), BorderLayout.NORTH);
		}
		else {
			msg = null;
		}
		int accept_option = JOptionPane.showOptionDialog(ArrayTrackDesk.getSharedInstance(), panel, "Enter Filter Values", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (accept_option != JOptionPane.OK_OPTION) {
			return;
		}
		
		String flagcount_vals_str = flagcount_vals_text.getText().trim();
		if (flagcount_vals_str.length() != 0) {
			// Tokens are split on comma, space, semicolon, colon and pipe, and "none" in any case
			// becomes null. Values are not parsed here, so a bad number brings up applyFilters'
			// error dialog during the loop.
			StringTokenizer tkr = new StringTokenizer(flagcount_vals_str, ", ;:|");
			while (tkr.hasMoreTokens()) {
				String tok = tkr.nextToken();
				if (tok.equalsIgnoreCase("none")) {
					flagcount_vals.add(null);
				}
				else {
					flagcount_vals.add(tok);
				}
			}
		}
		else flagcount_vals.add(null);
		// This is reached when the field holds only separators; one null entry keeps the loops
		// below running once.
		if (flagcount_vals.size() == 0) flagcount_vals.add(null);

		String alpha_vals_str = alpha_vals_text.getText().trim();
		if (alpha_vals_str.length() != 0) {
			StringTokenizer tkr = new StringTokenizer(alpha_vals_str, ", ;:|");
			while (tkr.hasMoreTokens()) {
				String tok = tkr.nextToken();
				if (tok.equalsIgnoreCase("none")) {
					alpha_vals.add(null);
				}
				else {
					alpha_vals.add(tok);
				}
			}
		}
		else alpha_vals.add(null);
		if (alpha_vals.size() == 0) alpha_vals.add(null);

		String fdr_vals_str = fdr_vals_text.getText().trim();
		if (fdr_vals_str.length() != 0) {
			StringTokenizer tkr = new StringTokenizer(fdr_vals_str, ", ;:|");
			while (tkr.hasMoreTokens()) {
				String tok = tkr.nextToken();
				if (tok.equalsIgnoreCase("none")) {
					fdr_vals.add(null);
				}
				else {
					fdr_vals.add(tok);
				}
			}
		}
		else fdr_vals.add(null);
		if (fdr_vals.size() == 0) fdr_vals.add(null);

		String foldchg_vals_str = foldchg_vals_text.getText().trim();
		if (foldchg_vals_str.length() != 0) {
			StringTokenizer tkr = new StringTokenizer(foldchg_vals_str, ", ;:|");
			while (tkr.hasMoreTokens()) {
				String tok = tkr.nextToken();
				if (tok.equalsIgnoreCase("none")) {
					foldchg_vals.add(null);
				}
				else {
					foldchg_vals.add(tok);
				}
			}
		}
		else foldchg_vals.add(null);
		if (foldchg_vals.size() == 0) foldchg_vals.add(null);
		

		// the complex loop that tries all the combos
		int longest_filter_descr_len = 0;
		// Every combination is run through the live controls and applyFilters, so the user's own
		// filter text is overwritten. This needs absFoldChangeThresholdText, which exists only
		// with the "Abs Fold Change" attribute; without it the fold loop's setText throws
		// NullPointerException.
		for (String flagcount_val : flagcount_vals) {
			flagCountThresholdText.setText(flagcount_val);
			for (String alpha_val : alpha_vals) {
				alphaText.setText(alpha_val);
				for (String fdr_val : fdr_vals) {
					// Alpha and FDR are alternative modes, so combinations with both set are
					// skipped. With the defaults this gives 4 alpha/FDR pairs × 3 fold values × 2
					// flag values = 24 runs. When both are null no radio is set and the previous
					// pass's mode stays; with both fields empty, either of those modes passes all
					// results.
					if (alpha_val == null || fdr_val == null) {
						targetFDRText.setText(fdr_val);
						for (String foldchg_val : foldchg_vals) {
							absFoldChangeThresholdText.setText(foldchg_val);
							// build the filter description
							StringBuilder filter_buf = new StringBuilder();
							if (flagcount_val != null) {
								if (filter_buf.length() > 0) filter_buf.append(", ");
								filter_buf.append("flags=").append(flagcount_val);
							}
							if (alpha_val != null) {
								if (filter_buf.length() > 0) filter_buf.append(", ");
								filter_buf.append("p<").append(alpha_val);
								alphaRadio.setSelected(true);
							}
							else if (fdr_val != null) {
								if (filter_buf.length() > 0) filter_buf.append(", ");
								filter_buf.append("fdr=").append(fdr_val);
								targetFDRRadio.setSelected(true);
							}
							if (foldchg_val != null) {
								if (filter_buf.length() > 0) filter_buf.append(", ");
								filter_buf.append("fold>").append(foldchg_val);
							}
							applyFilters();                			
							String filter_descr = filter_buf.length() > 0? filter_buf.toString(): "No filters";                			
							if (filter_descr.length() > longest_filter_descr_len) {
								longest_filter_descr_len = filter_descr.length();
							}

							// get the sd of the difference in group means, if it's there
							double diff_means_sd = Double.NaN;
							DoubleVector diff_means = new DoubleVector();
							List<ISignificanceTestResult> test_results = getCurrentTestResults();
							// Attribute presence is checked on the first result only. The SD stays
							// NaN when no genes remain or the attribute is absent, and null
							// differences are skipped.
							if (test_results.size() > 0 && test_results.get(0).hasAttribute("Diff Means grp1-grp2")) {
								for (ISignificanceTestResult test_res : test_results) {
									Number dm = (Number) test_res.getValue("Diff Means grp1-grp2");
									if (dm != null) diff_means.add(dm.doubleValue());                		
								}
								diff_means_sd = Math.sqrt(Common.sampleVariance(diff_means.toArray()));
							}

							// collect the # genes remaining for the filing
							int num_genes = currentTestResultsTableModel.getRowCount();

							// all done, collect the data for this filter combo
							summary_results.put(filter_descr, Pair.make(num_genes, new Double(diff_means_sd)));
						}
					}
				}
			}
		}

		// restore the original (unfiltered) state
		flagCountThresholdText.setText(null);
		// setText(null) empties a field. The earlier values are not put back: flags, alpha, fold
		// and FDR are left empty and the table is refiltered with whatever mode and gene-count
		// text remain.
		alphaText.setText(null);
		absFoldChangeThresholdText.setText(null);
		targetFDRText.setText(null);
		applyFilters();            	
		
		// pop up the results so the user can copy and paste if he likes
		JTextArea results_text = new JTextArea(60, 30);
		results_text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		JScrollPane results_sp = new JScrollPane(results_text);
		results_sp.setPreferredSize(new Dimension(400, 300));
		// The padding string below is doubled until it is at least as long as the longest
		// description, so the padding substring cannot run past its end. For a 100-character
		// description, 75 blanks double to 150. sourceExpIdsByName must be non-null at this point.
		Document results_doc = results_text.getDocument();
		// construct a blanks string
		String blanks = "                                                                           ";
		while (blanks.length() < longest_filter_descr_len) blanks += blanks;
		// exp names
		String exp_names = StringUtilities.stringFrom(sourceExpIdsByName.keySet());

		// construct Dataset line
		boolean after_first = false;
		StringBuilder dataset_names_buf = new StringBuilder();
		for (List<String> grp_dataset_names : testInputDataColNames) {
			if (after_first) dataset_names_buf.append(" | ");
			dataset_names_buf.append(StringUtilities.stringFrom(grp_dataset_names));
			if (!after_first) after_first = true;
		}
		String dataset_names = dataset_names_buf.toString();

		// construct Sample line
		int bracket1_ix, bracket2_ix;
		after_first = false;
		StringBuilder sample_names_buf = new StringBuilder();
		Set<String> samples_this_grp = new HashSet<String>();
		for (List<String> grp_dataset_names : testInputDataColNames) {
			if (after_first) {
				sample_names_buf.append(" | ");
				samples_this_grp.clear();
			}
			for (String dset_name : grp_dataset_names) {
				// A sample name is the text between the last '[' and the last ']' of a column
				// name, so "slide7[liver]" gives "liver". Names without such a pair add nothing.
				// Names are deduplicated per group, and the set is emptied between groups, which
				// are separated by " | ".
				bracket1_ix = dset_name.lastIndexOf('[');
				bracket2_ix = dset_name.lastIndexOf(']');
				if (bracket1_ix != -1 && bracket2_ix != -1 && bracket2_ix > bracket1_ix) {					
					samples_this_grp.add(dset_name.substring(bracket1_ix + 1, bracket2_ix));
				}
			}
			sample_names_buf.append(StringUtilities.stringFrom(samples_this_grp));
			if (!after_first) after_first = true;
		}
		String sample_names = sample_names_buf.toString();
		
		// go
		String lead;
		Integer num_genes;
		Double diff_means_sd;
		NumberFormat pct_nfmt = NumberFormat.getPercentInstance();
		pct_nfmt.setMaximumFractionDigits(4);
		// Percentages are taken against all results, not against the count before filtering. For
		// example, 120 of 12000 prints as 1%, and 7 of 12000 as 0.0583%, with up to four fraction
		// digits.
		int tot_num_genes = allTestResults.size();
		// The row style writes one header line and one value line, with three tab-separated
		// columns per filter combination. The default style writes one padded line per
		// combination.
		if (row_oriented_output_style_check.isSelected()) {			
			try {
				// build the header line
				results_doc.insertString(results_doc.getLength(), "Exp(s)\t", null);                	
				results_doc.insertString(results_doc.getLength(), "Datasets\t", null);
				results_doc.insertString(results_doc.getLength(), "Samples", null);
				Set<String> filter_descrs = summary_results.keySet();
				for (String fd : filter_descrs) {
					results_doc.insertString(results_doc.getLength(), "\t" + fd + " % Sig" + "\t" + fd + " # Sig" + "\t" + fd + " diff grp means SD among Sig", null);
				}
				results_doc.insertString(results_doc.getLength(), "\n", null);

				// add the representative line of values
				results_doc.insertString(results_doc.getLength(), exp_names + "\t", null);                	
				results_doc.insertString(results_doc.getLength(), dataset_names + "\t", null);
				results_doc.insertString(results_doc.getLength(), sample_names, null);
				for (String fd : filter_descrs) {
					Pair<Integer,Double> numgenes_and_sd = summary_results.get(fd);
					int num_genes_ = numgenes_and_sd.fst();
					double diff_means_sd_ = numgenes_and_sd.snd();
					results_doc.insertString(results_doc.getLength(), "\t" + pct_nfmt.format(((double) num_genes_) / tot_num_genes) + "\t" + num_genes_ + "\t" + diff_means_sd_, null);
				}
			} catch (BadLocationException ble) {
				throw new RuntimeException("Huh? Couldn't insert at end of document.");
			}
		} else {
			try {                    
				results_doc.insertString(results_doc.getLength(), "Exp(s): " + exp_names + "\n", null);                	
				results_doc.insertString(results_doc.getLength(), "Datasets: " + dataset_names + "\n", null);
				results_doc.insertString(results_doc.getLength(), "Samples: " + sample_names + "\n", null);
				results_doc.insertString(results_doc.getLength(), "-----------------------------------\n", null);                	
				for (String fd : summary_results.keySet()) {		                	
					Pair<Integer,Double> numgenes_and_sd = summary_results.get(fd);

					// filter description
					if (fd.length() < longest_filter_descr_len) {
						// Each description is padded to the longest one so the "==>" parts line
						// up.
						lead = fd + blanks.substring(0, longest_filter_descr_len - fd.length());
					}
					else {
						lead = fd;
					}
					
					// the rest
					num_genes = numgenes_and_sd.fst();
					diff_means_sd = numgenes_and_sd.snd();
					results_doc.insertString(results_doc.getLength(), lead + " ==>  " + pct_nfmt.format(((double) num_genes) / tot_num_genes) + " (" + num_genes + ") Sig. Genes, " + "log fold chg sd = " + diff_means_sd + "\n", null);                
				}                
			} catch (BadLocationException ble) {
				throw new RuntimeException("Huh? Couldn't insert at end of document.");
			}
		}
		
		JOptionPane.showMessageDialog(this, results_sp);
	}
	
	
	protected void complainNoSpotsSelected() {
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "For this function you must first select some spots.");
	}
	
	
	public Map getBarChartMap() {
		return currentTestResultsTable.getBarChartMap();
	}


	protected void launchLibrary(String acmd) {
		// Works on all shown results, not the selection. An empty table brings up the no-spots
		// message; if results exist but none yields an id, nothing happens.
		List<ISignificanceTestResult> tests = getCurrentTestResults();
		if(tests.size() != 0) {

                        Set<String> gene_ids = new HashSet<String>((int)(0.75 * tests.size()));
                        Set<Float> fold_set = new HashSet<Float>((int)(0.75 * tests.size()));

                        for (ISignificanceTestResult test : tests) {
                                // KEGG and PathArt need both a gene name and a Float "Fold Change
                                // grp1/grp2", and results lacking either are skipped. The other
                                // libraries use locus ids as strings.
                                if ((acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD) || (acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD)) {
                                        String gn = ((SpotGeneIds) test.getTestId()).getGenename();
                                        Float fold = (Float)test.getValue("Fold Change grp1/grp2");
                                        if(gn != null && fold != null)
					{
                                                gene_ids.add(gn);
                                                fold_set.add(fold);
					}
                                } else {
                                        Long id = ((SpotGeneIds) test.getTestId()).getLocusId();
                                        if (id != null) {
                                                gene_ids.add(id.toString());
                                        }
                                }
                        }

			if (gene_ids.size() > 0) {
				if (acmd == LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD) {
					LibraryTableAction ps = new LibraryTableAction(false, ArrayTrackDesk.getSharedInstance().getConnectionHandler(), LibraryTableAction.GENE_LIB, false);
					ps.doSearch("LOCUSID", gene_ids);
				} else if (acmd == LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD) {
					LibraryTableAction ps = new LibraryTableAction(false, ArrayTrackDesk.getSharedInstance().getConnectionHandler(), LibraryTableAction.PROTEIN_LIB, false);
					ps.doSearch("LOCUSID", gene_ids);
				} else if ((acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD) || (acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD)) {
					String[] genes = new String[gene_ids.size()];
					double[] folds = new double[fold_set.size()];
					Iterator it = gene_ids.iterator();
					int j = 0;
					while (it.hasNext()) {
						genes[j++] = (String)it.next();
					}
					j=0;
					it = fold_set.iterator();
					while (it.hasNext()) {
						folds[j++] = ((Float)it.next()).doubleValue();
					}
					if (acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD) {
						new PathArtMap(genes, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(), ArrayTrackDesk.getSharedInstance().getPathartServerURL(), folds);
					} else if (acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD) {
						new ConnectPathwayMap(genes, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(), folds);
					}
				} else if (acmd == LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD) {
					// Ingenuity reads the table and its p-value column directly; gene_ids only
					// decides whether it runs.
					ingenuityConnection.dataUpload(currentTestResultsTable, currentTestResultsTableModel.getPValueColumnIndex());
				} else if ((acmd == LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD) || (acmd == LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD) || (acmd == LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD)) {
					int[] locusids = new int[gene_ids.size()];
					int j=0;
					Iterator it = gene_ids.iterator();
					while(it.hasNext()) {
						// Locus ids are parsed back to int, and one outside the int range throws
						// NumberFormatException.
						locusids[j] = Integer.parseInt(it.next().toString());
						j++;
					}       	
					if (acmd == LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD) {
						new createGeneOntologyInterface(locusids, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(), 
																ArrayTrackDesk.getSharedInstance().getConnStr(), sourceArrayType, 0);
					} else if (acmd == LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD) {
						new genegoConnection(locusids, null, null, "T-TestResult");
					} else { // keymolnet
						new KeyMolNetAdaptor(locusids, ArrayTrackDesk.getSharedInstance().getKeyMolNetServerURL());
					}
				}
			}
		}
		else {
			complainNoSpotsSelected();
		}

	}
	
	
	protected void launchBarChart() {
		// Bar charts need 1 to 5 selected genes. One frame is built per experiment and gene, so 2
		// experiments × 3 genes give 6 frames. sourceExpIdsByName must be non-null.
		String data_type = "normalized";
		Set<SpotGeneIds> gene_ids = getSelectedSpotGeneIds();
		if(gene_ids.size() == 0) {
			complainNoSpotsSelected();          	
			return;         	
		} 
		else if (gene_ids.size() > 5) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please choose 5 genes or less for the Bar Chart.");
			return;
		}

		for (String exp_name : sourceExpIdsByName.keySet()) {
			for (SpotGeneIds spot_gene_ids : gene_ids) {
				Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading Bar Chart...");

				// data_type becomes "raw" once any data set has type 0, and then stays raw for all
				// later frames.
				ArrayList<Long> hyb_ids = null;
				if (inputDataSetDescrs != null) {
					hyb_ids = new ArrayList<Long>();
					for (List<DbDataSetDescr> grp : inputDataSetDescrs) {
						for (DbDataSetDescr dset : grp) {
							hyb_ids.add(dset.hybId());
							if (dset.dataType() == 0) {
								data_type = "raw";
							}
						}
					}
				}

				GeneBarChartInternalFrame gbcif = new GeneBarChartInternalFrame(spot_gene_ids, spot_gene_ids.getSpotId().longValue(), exp_name, data_type, hyb_ids); 					
				// done loading
				loading_splash_window.dispose();

				// The map is keyed by spot id, so with several experiments the last frame built
				// for a spot replaces the earlier ones.
				currentTestResultsTable.getBarChartMap().put(spot_gene_ids.getSpotId(), gbcif); // registered in the table's bar chart map, not shown here
			}
		}
	}	
	
	
	

}
