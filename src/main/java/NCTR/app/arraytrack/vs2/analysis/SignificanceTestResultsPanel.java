/*
 * Shows per-gene significance test results in a sortable table and lets the user narrow them with
 * filters and send the remaining rows to analyses and viewers. The constructor keeps the full
 * result list, builds the menus and filter controls, and loads every result into the table model.
 * Each filter text field, filter combo box and the Apply button fires one command that
 * actionPerformed routes to applyFilters, which always restarts from the full list and pushes the
 * narrowed list back into the table. Analysis, export and library commands then read the table's
 * current rows through getCurrentTestResults. sourceExpIdsByName and logTestInfo are set by
 * separate setters and are dereferenced by the bar chart, the combination report and the
 * clear-filters command.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.analysis.clustering.DataObjForKmeansBarchart;
import NCTR.app.arraytrack.vs2.log.LogTtestInfo;
import NCTR.app.arraytrack.vs2.viewers.VolcanoPlot;
import NCTR.compchem.genego.genegoConnection;
import NCTR.compchem.geneontology.createGeneOntologyInterface;
import NCTR.compchem.ingenuity.ingenuityConnection;
import NCTR.compchem.kegg.PathwayMap;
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
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Panel that owns the results table, its model and all filter inputs; it is its own
 * ActionListener, so every button, menu item, text field and combo box that gets one of the
 * command constants below is dispatched through the single actionPerformed method.
 */
public class SignificanceTestResultsPanel extends JPanel implements ActionListener {
    /**
     * Dataset descriptors given to the constructor; they are passed unchanged to the PCA launch.
     */
    protected List<DbDataSetDescr> dset;
    // All test results
    protected List<ISignificanceTestResult> allTestResults;
    /**
     * Attribute (column) names of the test results; the exact names "Abs Fold Change", "Fold
     * Change grp1/grp2", "Diff Means grp1-grp2" and "Total Bad Flags" decide which filter controls
     * are built and which filters applyFilters runs.
     */
    protected List<String> testResultAttrNames;
    /**
     * Table showing the current, possibly filtered, rows; its model below holds the list that
     * every analysis command reads.
     */
    protected TestResultsTable currentTestResultsTable;
    protected TestResultsTableModel currentTestResultsTableModel;
    /**
     * Dataset descriptors grouped as in the test; they supply hybridization ids and the
     * raw/normalized data type for k-means and bar charts, and null means no ids are passed.
     */
    protected List<List<DbDataSetDescr>> inputDataSetDescrs;
    /**
     * Experiment name to id map; its keys drive the bar chart loop and the report header, and it
     * is passed to gene list creation and the plots; either setter below replaces it, so the last
     * one called wins.
     */
    protected Map<String, Long> sourceExpIdsByName;
    protected String sourceArrayType;
    /**
     * Log base of the test input data; null or NaN means the volcano plot uses an unlogged fold
     * change threshold of 1.5.
     */
    protected Double testInputDataLogBase;

    // Filters
    protected JRadioButton alphaRadio;
    /**
     * P-value cutoff text; blank means the p-value mode keeps every result.
     */
    protected JTextField alphaText;
    /**
     * Adjustment choice whose selected text is passed verbatim to extractSignificantTests as the
     * method name.
     */
    protected JComboBox alphaAdjustmentMethodCombo;
    /**
     * Target false discovery rate text, used only when its radio button is selected; blank keeps
     * every result.
     */
    protected JTextField targetFDRText;
    protected JRadioButton targetFDRRadio;
    protected JRadioButton numGenesRadio;
    /**
     * Gene count text for the count-based selection; it must parse as an int or applyFilters shows
     * an error and leaves the table unchanged.
     */
    protected JTextField numGenesText;
    /**
     * Criteria for the gene count selection; its selected text is the method name handed to
     * extractSignificantTests.
     */
    protected JComboBox numGenesCriteriaChoice;
    /**
     * Minimum mean channel intensity; always created, so applyFilters reads it without a null
     * check.
     */
    protected JTextField avgChannelValueThresholdText;
    /**
     * Maximum bad-flag count; applied only when the results carry a "Total Bad Flags" attribute.
     */
    protected JTextField flagCountThresholdText;
    /**
     * Absolute difference of group means threshold; created only when the diff means attribute
     * exists and abs fold change does not, otherwise it stays null.
     */
    protected JTextField absDiffMeansThresholdText;
    /**
     * Absolute fold change threshold; null unless the "Abs Fold Change" attribute exists, which is
     * why setFoldChangeThreshold throws when it is absent.
     */
    protected JTextField absFoldChangeThresholdText;
    /**
     * Hidden-by-default panel holding the grp1/grp2 ratio bounds and the AND/OR operator joining
     * them; all four ratio fields stay null without the ratio attribute.
     */
    protected JPanel ratio12Panel;
    protected JTextField ratio12LowerThresholdText;
    protected JTextField ratio12UpperThresholdText;
    protected JComboBox ratio12LogicalOpCombo;
    /**
     * Gene id column names currently shown; this is the very list passed to the constructor, so
     * the checkbox listener's edits also change the caller's list.
     */
    protected List<String> spotGeneIdColumnNamesToShow;
    /**
     * Test log record; its filter mode is updated after each filter pass, and it is written to the
     * database when set.
     */
    protected LogTtestInfo logTestInfo;

    /**
     * Every gene id type the results can show; the checkbox panel makes one box per entry.
     */
    protected Set<String> availableGeneIdTypes;
    protected JPanel spotGeneIdChoicePanel;

    // Component for displaying # genes in current table
    protected JLabel tableSummaryLabel;

    /**
     * Input data column names, one inner list per test group; they are written to temporary files
     * for clustering and joined into the report's dataset and sample headers.
     */
    protected List<List<String>> testInputDataColNames;

    /**
     * Presence flags for three optional attributes, computed once in the constructor from the
     * attribute names.
     */
    protected boolean absFoldChangeAttrPresent;
    protected boolean ratio12AttrPresent;
    protected boolean diffMeansAttrPresent;

    protected static final String ALPHA_SIGLEVEL = "P-value <=";
    protected static final String FDR_SIGLEVEL = "False Discovery Rate ~";
    protected static final String NUMGENES_SIGLEVEL = "Number of genes =";

    // Test result commands
    public static final String EXPORT_TO_FILE_CMD = "export to file";
    /**
     * Action commands shared by buttons and menu items; actionPerformed compares the incoming
     * command with these constants to choose a branch.
     */
    public static final String PVAL_PLOT_CMD = "pval plot";
    public static final String APPLY_SIGNIFICANCE_METHOD_CMD = "apply sig method";
    public static final String CLEAR_FILTERS_CMD = "clear filters";
    public static final String CREATE_SIGNIFICANT_GENE_LIST_CMD = "create gene list";
    public static final String LAUNCH_HCA_CMD = "launch hca";
    public static final String LAUNCH_PCA_CMD = "launch pca";
    public static final String LAUNCH_KMEANS_CMD = "launch k-means";
    public static final String VOLCANO_PLOT_CMD = "volcano plot";
    public static final String LAUNCH_KNN_CMD = "Build KNN";
    public static final String LAUNCH_LDA_CMD = "Build LDA";

    // NOTE: constant must be same as prefix to other lib cmd
    public static final String LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD = "launch lib:";
    /**
     * Each library command starts with LAUNCH_LIB_FOR_CURRENT_SPOTS_CMD, so the startsWith test in
     * actionPerformed sends all of them to launchLibrary, which then tells them apart.
     */
    public static final String LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD = "launch lib: genelib";
    public static final String LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD = "launch lib: proteinlib";
    public static final String LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD = "launch lib: pathartlib";
    public static final String LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD = "launch lib: kegglib";
    public static final String LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD = "launch lib: ingenuitylib";
    public static final String LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD = "launch lib: genegolib";
    public static final String LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD = "launch lib: keymolnetlib";
    public static final String LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD = "launch lib: goffalib";

    /**
     * Commands for highlighting the current spots in other viewers, drawing bar charts of selected
     * rows and generating the filter-combination report.
     */
    public static final String SELECT_CURRENT_SPOTS_IN_ALL_VIEWS_CMD = "selectinothers";
    public static final String BARCHART_CMD = "barchart";
    public static final String DO_MAQC_COMBINATIONS_CMD = "maqc combs";

    /**
     * Convenience constructor that shows at most 4 fraction digits in numeric cells.
     */
    public SignificanceTestResultsPanel(List<ISignificanceTestResult> sig_test_results,
            Double test_input_data_log_base, List<String> test_result_attr_names,
            List<List<String>> grp_col_names,
            List<String> gene_id_types, List<DbDataSetDescr> dset) {
        this(sig_test_results, test_input_data_log_base, test_result_attr_names, grp_col_names, gene_id_types, dset,
                4);
    }

    /**
     * Builds the whole panel: a menu bar on top, the results table in the center, and below it the
     * row count label, the filter controls and the analysis buttons, then loads all results
     * unsorted and selects the p-value filter mode.
     */
    public SignificanceTestResultsPanel(List<ISignificanceTestResult> sig_test_results,
            Double test_input_data_log_base, List<String> test_result_attr_names,
            List<List<String>> grp_col_names,
            List<String> gene_id_types, List<DbDataSetDescr> dset,
            int maxFractionDigits) {
        super(new BorderLayout());
        // Null or empty results are rejected with IllegalArgumentException before any component is
        // built.
        if (sig_test_results == null || sig_test_results.size() == 0) {
            throw new IllegalArgumentException("Non-empty test results required");
        }

        // Keep a list of all test results (unfiltered)
        allTestResults = sig_test_results;
        testInputDataLogBase = test_input_data_log_base;
        testResultAttrNames = test_result_attr_names;
        testInputDataColNames = grp_col_names;
        // These flags come from exact attribute name matches and decide which threshold fields,
        // which gene count criteria and whether the volcano button are created.
        absFoldChangeAttrPresent = testResultAttrNames.contains(
                "Abs Fold Change");
        ratio12AttrPresent = testResultAttrNames.contains("Fold Change grp1/grp2");
        diffMeansAttrPresent = testResultAttrNames.contains("Diff Means grp1-grp2");
        // The menu bar is built after testInputDataColNames is set, because createCurrentSpotsMenu
        // only adds the clustering items when that field is non-null; moving this call earlier
        // would drop them.
        add(createMenuBar(), BorderLayout.NORTH);

        // Create table for current (may be filtered) set of results
        currentTestResultsTableModel = new TestResultsTableModel(test_result_attr_names, gene_id_types,
                maxFractionDigits);
        currentTestResultsTable = new TestResultsTable(currentTestResultsTableModel);
        // With auto-resize off, columns keep their own widths and the scroll pane scrolls
        // horizontally instead of squeezing many attribute columns.
        currentTestResultsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        currentTestResultsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane tbl_scroller = new JScrollPane(currentTestResultsTable);
        // Adds a frozen row header column to the same scroll pane, tied to the results table.
        RowHeadersTable row_hdrs_table = new RowHeadersTable(currentTestResultsTable);
        row_hdrs_table.addToScroller(tbl_scroller);
        add(tbl_scroller, BorderLayout.CENTER);
        tbl_scroller.setPreferredSize(new Dimension(600, 300));

        // Panel of buttons at the bottom
        JPanel lower_pnl = new JPanel();
        add(lower_pnl, BorderLayout.SOUTH);
        lower_pnl.setLayout(new BoxLayout(lower_pnl, BoxLayout.Y_AXIS));

        // Label showing the number of genes in the table
        tableSummaryLabel = new JLabel();
        lower_pnl.add(tableSummaryLabel);

        // Add "apply significance level" controls
        JPanel filtering_pnl = new JPanel();
        TitledBorder title = BorderFactory.createTitledBorder("Significance Filtering");
        filtering_pnl.setBorder(title);
        lower_pnl.add(filtering_pnl);
        filtering_pnl.setLayout(new BoxLayout(filtering_pnl, BoxLayout.Y_AXIS));

        // First primary selection mode: p-value cutoff with an optional multiple-testing
        // adjustment.
        JPanel sig_level_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sig_level_pnl.add(alphaRadio = new JRadioButton("P Values < "));
        sig_level_pnl.add(alphaText = new JTextField(4));
        // Typing any key other than Backspace or Delete selects this mode's radio button via
        // doClick, so starting to type a cutoff switches modes without applying it; Enter then
        // fires the apply command.
        alphaText.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() != KeyEvent.VK_BACK_SPACE && ke.getKeyCode() != KeyEvent.VK_DELETE
                        && !alphaRadio.isSelected()) {
                    alphaRadio.doClick();
                }
            }
        });
        // Enter in the field fires the apply command, and actionPerformed also selects this
        // field's radio button in case it was filled without typing.
        alphaText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
        alphaText.addActionListener(this);
        alphaAdjustmentMethodCombo = new JComboBox(new String[]{
            "without adjustment",
            "with Bonferroni adjustment",
            "with Adjusted Bonferroni adjustment"});
        // A combo box fires its action event on every selection change, so choosing an adjustment
        // method re-filters at once.
        alphaAdjustmentMethodCombo.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
        alphaAdjustmentMethodCombo.addActionListener(this);
        sig_level_pnl.add(alphaAdjustmentMethodCombo);
        filtering_pnl.add(sig_level_pnl);

        // Second primary mode: select by target false discovery rate.
        JPanel tgt_fdr_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        tgt_fdr_pnl.add(targetFDRRadio = new JRadioButton("Target False Discovery Rate (FDR):"));
        tgt_fdr_pnl.add(targetFDRText = new JTextField(4));
        targetFDRText.setToolTipText("Enter the target FDR, for use in the Benjamini-Hochberg selection method");
        targetFDRText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
        targetFDRText.addActionListener(this);
        targetFDRText.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() != KeyEvent.VK_BACK_SPACE && ke.getKeyCode() != KeyEvent.VK_DELETE
                        && !targetFDRRadio.isSelected()) {
                    targetFDRRadio.doClick();
                }
            }
        });
        filtering_pnl.add(tgt_fdr_pnl);

        // Third primary mode: keep a given number of genes chosen by the criterion in the combo
        // box.
        JPanel num_genes_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        num_genes_pnl.add(numGenesRadio = new JRadioButton("Select # genes "));
        num_genes_pnl.add(numGenesText = new JTextField(4));
        // The four criteria are offered only when the grp1/grp2 ratio attribute exists; otherwise
        // only the p-value ranking is offered.
        String genecount_methods[] = test_result_attr_names.contains("Fold Change grp1/grp2")
                ? new String[]{"by lowest p-values",
                    "by lowest p-values with equal # up and down regulated",
                    "by largest fold change",
                    "by largest fold change with equal # up and down regulated"}
                : new String[]{"by lowest p-values"};
        num_genes_pnl.add(numGenesCriteriaChoice = new JComboBox(genecount_methods));
        numGenesCriteriaChoice.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
        numGenesCriteriaChoice.addActionListener(this);
        numGenesText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
        numGenesText.addActionListener(this);
        // Same auto-select behavior as the other two mode fields: a typed character activates this
        // mode's radio button.
        numGenesText.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() != KeyEvent.VK_BACK_SPACE && ke.getKeyCode() != KeyEvent.VK_DELETE
                        && !numGenesRadio.isSelected()) {
                    numGenesRadio.doClick();
                }
            }
        });
        // One listener shared by the three radio buttons; it fires on select and deselect,
        // recolouring all three fields so only the active mode's text is black and the rest gray.
        ItemListener text_color_il = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                // Highlight the selected filter method text entry
                alphaText.setForeground(alphaRadio.isSelected() ? Color.BLACK
                        : Color.GRAY);
                targetFDRText.setForeground(targetFDRRadio.isSelected() ? Color.BLACK
                        : Color.GRAY);
                numGenesText.setForeground(numGenesRadio.isSelected() ? Color.BLACK
                        : Color.GRAY);
            }
        };
        alphaRadio.addItemListener(text_color_il);
        targetFDRRadio.addItemListener(text_color_il);
        numGenesRadio.addItemListener(text_color_il);
        filtering_pnl.add(num_genes_pnl);

        // The group makes the three modes mutually exclusive; applyFilters tests p-value, then
        // FDR, and falls to the gene count branch otherwise.
        ButtonGroup bg = new ButtonGroup();
        bg.add(alphaRadio);
        bg.add(targetFDRRadio);
        bg.add(numGenesRadio);

        // Add other filtering options
        JPanel other_filters_pnl = new JPanel();
        other_filters_pnl.setLayout(new BoxLayout(other_filters_pnl, BoxLayout.Y_AXIS));
        JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        other_filters_pnl.add(flow_pnl);
        flow_pnl.add(new JLabel("Mean Channel Intensities > "));
        // Mean intensity and bad-flag fields are always created; both fire the apply command on
        // Enter.
        flow_pnl.add(avgChannelValueThresholdText = new JTextField(4));
        avgChannelValueThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
        avgChannelValueThresholdText.addActionListener(this);
        flow_pnl.add(new JLabel("Bad Flags <= "));
        flow_pnl.add(flagCountThresholdText = new JTextField(2));
        flagCountThresholdText.setActionCommand(APPLY_SIGNIFICANCE_METHOD_CMD);
        flagCountThresholdText.addActionListener(this);
        // At most one of the abs fold change and diff means fields is created, with abs fold
        // change taking precedence; the other stays null, so the clear handler and applyFilters
        // null-check them.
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
        // The ratio controls join whichever row was created last, which is the intensity/flags row
        // when neither fold change nor diff means applies.
        if (ratio12AttrPresent) {
            final JToggleButton ratio12panel_toggle_btn = new JToggleButton("Advanced>>");
            flow_pnl.add(ratio12panel_toggle_btn);
            ratio12Panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            // The panel starts hidden, but applyFilters reads its fields whether or not they are
            // visible, so values typed before hiding still filter.
            ratio12Panel.setVisible(false);
            flow_pnl.add(ratio12Panel);
            ratio12Panel.add(new JLabel("Fold Change grp1/grp2 " + "  > "));
            ratio12Panel.add(ratio12LowerThresholdText = new JTextField(4));
            // The combo holds the enum values themselves; applyFilters casts the selected item
            // back to LogicalOp.
            ratio12LogicalOpCombo = new JComboBox(new Object[]{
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
            // The toggle only shows or hides the ratio panel; it does not re-apply filters.
            ratio12panel_toggle_btn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    ratio12Panel.setVisible(ratio12panel_toggle_btn.isSelected());
                }
            });
        }

        filtering_pnl.add(other_filters_pnl);

        // Apply re-runs the full filter pass; Clear empties every threshold field and re-runs it;
        // the gene list button asks for confirmations first.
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

        // Analysis launchers; each reads the current filtered rows when pressed.
        JPanel btn_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
        lower_pnl.add(btn_pnl);
        btn_pnl.add(Box.createHorizontalStrut(20));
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

        // The volcano plot button exists only when the results carry the diff means attribute.
        if (diffMeansAttrPresent) {
            JButton volcano_btn = new JButton("Volcano Plot", ImageIcons.getVolcanoPlotIcon());
            volcano_btn.setActionCommand(VOLCANO_PLOT_CMD);
            volcano_btn.addActionListener(this);
            btn_pnl.add(volcano_btn);
        }

        JButton launch_knn_btn = new JButton("KNN", ImageIcons.getKnnIcon());
        launch_knn_btn.setActionCommand(LAUNCH_KNN_CMD);
        launch_knn_btn.addActionListener(this);

        JButton launch_lda_btn = new JButton("LDA", ImageIcons.getLdaIcon());
        launch_lda_btn.setActionCommand(LAUNCH_LDA_CMD);
        launch_lda_btn.addActionListener(this);
        btn_pnl.add(Box.createHorizontalStrut(20));

        // Install all test results into spreadsheet
        setCurrentTestResults(allTestResults, false);
        // Selecting the radio fires the item listener, which grays the FDR and gene count fields
        // from the start.
        alphaRadio.setSelected(true); // activate

        // The table is told which gene id columns to show; the set copy holds every available
        // type, and its iteration order sets the checkbox order.
        spotGeneIdColumnNamesToShow = gene_id_types;
        availableGeneIdTypes = new HashSet<String>(gene_id_types);
        currentTestResultsTable.setVisibleSpotGeneIdColumnNames(spotGeneIdColumnNamesToShow);
        this.dset = dset;
    }

    /**
     * Builds the File, Selected-Spot, All-Spots and Advanced menus, wiring every item to this
     * panel's actionPerformed.
     */
    protected JMenuBar createMenuBar() {
        JMenuBar menu_bar = new JMenuBar();
        JMenu file_menu = new JMenu("File");
        menu_bar.add(file_menu);
        JMenuItem export_mi = new JMenuItem("Export spreadsheet to file...");
        export_mi.setActionCommand(EXPORT_TO_FILE_CMD);
        export_mi.addActionListener(this);
        file_menu.add(export_mi);

        // Selected spot menu
        JMenu sel_spot_menu = new JMenu("Selected-Spot");
        JMenuItem barchart_mi = new JMenuItem("Bar Chart", ImageIcons.getBarChartIcon());
        barchart_mi.setActionCommand(BARCHART_CMD);
        barchart_mi.addActionListener(this);
        sel_spot_menu.add(barchart_mi);
        menu_bar.add(sel_spot_menu);

        // Current spots menu
        menu_bar.add(createCurrentSpotsMenu());

        JMenu advanced_menu = new JMenu("Advanced");
        menu_bar.add(advanced_menu);

        JMenuItem maqc_combs_mi = new JMenuItem("Generate report "
                + "with combinations of multiple filter values...");
        maqc_combs_mi.setActionCommand(DO_MAQC_COMBINATIONS_CMD);
        maqc_combs_mi.addActionListener(this);
        advanced_menu.add(maqc_combs_mi);

        return menu_bar;
    }

    /**
     * All-Spots menu; its items use every current row, and the clustering entries appear only when
     * input column names exist because those commands write input data columns to a file.
     */
    protected JMenu createCurrentSpotsMenu() {
        JMenu current_spots_menu = new JMenu("All-Spots");

        JMenuItem create_genelist_mi = new JMenuItem("Create significant gene list...");
        create_genelist_mi.setActionCommand(CREATE_SIGNIFICANT_GENE_LIST_CMD);
        create_genelist_mi.addActionListener(this);
        current_spots_menu.add(create_genelist_mi);

        if (testInputDataColNames != null) {
            JMenuItem hca_mi = new JMenuItem("Hierarchical Clustering Analysis",
                    ImageIcons.getHCAIcon());
            hca_mi.setActionCommand(LAUNCH_HCA_CMD);
            hca_mi.addActionListener(this);
            current_spots_menu.add(hca_mi);

            JMenuItem pca_mi = new JMenuItem("Principal Component Analysis",
                    ImageIcons.getPCAIcon());
            pca_mi.setActionCommand(LAUNCH_PCA_CMD);
            pca_mi.addActionListener(this);
            current_spots_menu.add(pca_mi);

            JMenuItem kmeans_mi = new JMenuItem("K-Means",
                    ImageIcons.getKmeansIcon());
            kmeans_mi.setActionCommand(LAUNCH_KMEANS_CMD);
            kmeans_mi.addActionListener(this);
            current_spots_menu.add(kmeans_mi);
        }

        // Library searches send the current rows' gene identifiers to gene, protein, pathway and
        // ontology tools through launchLibrary.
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

        // Pathway submenu; each item carries a library command sharing the common prefix.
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

        // Highlights all current spots, not only selected rows, in the other open data viewers.
        JMenuItem select_same_in_others_mi = new JMenuItem("Select in all open viewers");
        select_same_in_others_mi.setActionCommand(SELECT_CURRENT_SPOTS_IN_ALL_VIEWS_CMD);
        select_same_in_others_mi.addActionListener(this);
        current_spots_menu.add(select_same_in_others_mi);
        return current_spots_menu;
    }

    /**
     * Builds one checkbox per available gene id type, pre-checked when that type is currently
     * shown, with the type code as action command.
     */
    protected JPanel createSpotGeneIdChoicesPanel() {
        JPanel spot_geneid_columns_pnl = new JPanel(new GridLayout(-1, 1));

        ActionListener spot_geneid_toggle_al = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The type is removed first and re-added only when checked, so the list never
                // holds duplicates and a newly checked type goes to the end.
                String gene_id_type = ae.getActionCommand();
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
     * Stores the grouped descriptors and rebuilds the experiment map from every descriptor, so a
     * name seen twice keeps the id of its last descriptor; null clears both fields.
     */
    public void setInputDataSetDescriptions(List<List<DbDataSetDescr>> dset_grps) {
        inputDataSetDescrs = dset_grps;
        if (dset_grps != null) {
            sourceExpIdsByName = new HashMap<String, Long>();
            for (List<DbDataSetDescr> grp : dset_grps) {
                for (DbDataSetDescr dset : grp) {
                    sourceExpIdsByName.put(dset.expName(),
                            new Long(dset.expId()));
                }
            }
        } else {
            sourceExpIdsByName = null;
        }
    }

    /**
     * Replaces the experiment map with a copy of the given map, or with null when given null.
     */
    public void setSourceExperiments(Map<String, Long> exp_ids_by_name) {
        sourceExpIdsByName = (exp_ids_by_name != null)
                ? new HashMap(exp_ids_by_name) : null;
    }

    public void setSourceArrayType(String array_type) {
        sourceArrayType = array_type;
    }

    /**
     * Writes the cutoff into the p-value field, switches to p-value mode and filters at once; null
     * leaves the field blank, which keeps every result.
     */
    public void setPThreshold(Number p) {
        alphaText.setText(p != null ? p.toString() : "");
        alphaRadio.setSelected(true);
        applyFilters();
    }

    /**
     * Saving the log info immediately writes it to the database; a null argument would throw on
     * that call.
     */
    public void setTestLogInfo(LogTtestInfo info) {
        logTestInfo = info;
        logTestInfo.logTestInfoToDatabase();
    }

    /**
     * Programmatic fold change threshold; throws when the results lack the "Abs Fold Change"
     * attribute, and null clears the threshold before re-filtering.
     */
    public void setFoldChangeThreshold(Number fc) {
        if (absFoldChangeThresholdText == null) {
            throw new IllegalArgumentException("Cannot set fold change threshold, fold change"
                    + " support is not enabled for this dataset");
        }
        absFoldChangeThresholdText.setText(fc != null ? fc.toString() : "");
        applyFilters();
    }

    /**
     * Programmatic intensity threshold; null clears it, and the filters are re-applied right away.
     */
    public void setAverageChannelIntensityThreshold(Number avg_chs) {
        if (avgChannelValueThresholdText == null) {
            throw new IllegalArgumentException("Cannot set avg channel intensity threshold,"
                    + " it is not enabled for this dataset");
        }
        avgChannelValueThresholdText.setText(
                avg_chs != null ? avg_chs.toString() : "");
        applyFilters();
    }

    // Used to set the current test results in the tables
    public void setCurrentTestResults(List<ISignificanceTestResult> test_results,
            boolean activate_sorting_if_none) {
        currentTestResultsTableModel.setTestResults(test_results, activate_sorting_if_none);

        currentTestResultsTable.revalidate();
        currentTestResultsTable.getTableHeader().repaint();
        tableSummaryLabel.setText(currentTestResultsTableModel.getRowCount() + " genes");
    }

    // Reorder the table by the sorting value for the specified attribute
    public void sortByColumnWithName(String col_name, boolean asc) {
        currentTestResultsTableModel.sortByColumnWithName(col_name, asc);
    }

    /**
     * The model's current list in table order; every analysis command uses it, so its order is the
     * gene rank in new gene lists.
     */
    public List<ISignificanceTestResult> getCurrentTestResults() {
        return currentTestResultsTableModel.getTestResults();
    }

    /**
     * Maps each selected row index through the model to its test result, keeping selection order.
     */
    public List<ISignificanceTestResult> getSelectedTestResults() {
        List<ISignificanceTestResult> sel_test_results = new ArrayList<ISignificanceTestResult>();
        int[] rixs = currentTestResultsTable.getSelectedRows();
        for (int i = 0; i < rixs.length; i++) {
            sel_test_results.add(currentTestResultsTableModel.getTestResult(rixs[i]));
        }
        return sel_test_results;
    }

    /**
     * Each test id is cast to SpotGeneIds; the set drops duplicate spot ids.
     */
    public Set<Long> getCurrentSpotIds() {
        Set<Long> spot_ids = new HashSet<Long>();
        for (ISignificanceTestResult test : getCurrentTestResults()) {
            spot_ids.add(((SpotGeneIds) test.getTestId()).getSpotId());
        }
        return spot_ids;
    }

    public Set<Long> getSelectedSpotIds() {
        Set<Long> spot_ids = new HashSet<Long>();
        for (ISignificanceTestResult test : getSelectedTestResults()) {
            spot_ids.add(((SpotGeneIds) test.getTestId()).getSpotId());
        }
        return spot_ids;
    }

    /**
     * Initial capacity is 75% of the row count; the set still grows if needed.
     */
    public Set<SpotGeneIds> getCurrentSpotGeneIds() {
        List<ISignificanceTestResult> tests = getCurrentTestResults();
        Set<SpotGeneIds> gene_ids = new HashSet<SpotGeneIds>((int) (0.75 * tests.size()));
        for (ISignificanceTestResult test : tests) {
            gene_ids.add((SpotGeneIds) test.getTestId());
        }
        return gene_ids;
    }

    public Set<SpotGeneIds> getSelectedSpotGeneIds() {
        List<ISignificanceTestResult> tests = getSelectedTestResults();
        Set<SpotGeneIds> gene_ids = new HashSet<SpotGeneIds>((int) (0.75 * tests.size()));
        for (ISignificanceTestResult test : tests) {
            gene_ids.add((SpotGeneIds) test.getTestId());
        }
        return gene_ids;
    }

    /**
     * Writes the test log once; a second request only shows a message.
     */
    protected void createTestLog() {
        if (logTestInfo.isLogged()) {
            JOptionPane.showMessageDialog(this,
                    "Test info has already been logged!");
        } else {
            logTestInfo.logTestInfoToDatabase();
        }
    }

    /**
     * Asks before making a list from every gene, which happens whenever the current row count
     * equals the full count, even if filters were entered but removed nothing.
     */
    protected void promptCreateSignificantGeneList() {
        if (getCurrentTestResults().size() == allTestResults.size()) {
            int choice = JOptionPane.showConfirmDialog(this,
                    "No filters are in effect: Do you really want to include every gene"
                    + " in the new list?", "Include All Genes?",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (choice != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The table order becomes the gene rank in the list, so a non p-value sort needs
        // confirmation; any answer but Yes cancels.
        if (!currentTestResultsTable.isSortingByPValues()) {
            int choice = JOptionPane.showConfirmDialog(this, "Currently the table is not sorted by increasing p-values.\n" + "The sorting determines the rank of the genes in the gene list.\n" + "Is the current gene sorting in the table OK for the new gene list?", "Sort Order OK?", JOptionPane.YES_NO_CANCEL_OPTION);
            if (choice != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The list itself is created asynchronously from the current rows, experiment map and log
        // info.
        SignificanceTestResults.promptCreateSignificantGeneListAsync(getCurrentTestResults(),
                sourceExpIdsByName, logTestInfo);
    }

    /**
     * Dispatches every command from the panel's buttons, menu items, text fields and combo boxes;
     * the string startsWith check for library commands comes after the exact matches.
     */
    public void actionPerformed(ActionEvent ae) {
        String acmd = ae.getActionCommand();
        if (acmd == EXPORT_TO_FILE_CMD) {
            // Exports the table as displayed, so only the current filtered rows are written.
            Utils.exportTableToUserFile(currentTestResultsTable);
        } else if (acmd == PVAL_PLOT_CMD) {
            // If the tests are filtered, explain to the user that estimating
            // the number of false errors can be inaccurate
            List<ISignificanceTestResult> filtered_tests = getCurrentTestResults();
            // The warning is informational; the plot still opens on the filtered rows.
            if (filtered_tests.size() != allTestResults.size()) {
                JOptionPane.showMessageDialog(this,
                        "Warning: the error-rate estimation features of the p-value plot\n"
                        + "are only valid when launched with the full, unfiltered test results.",
                        "P-Value Plot on Filtered Results", JOptionPane.WARNING_MESSAGE);
            }
            PValuePlot pv_plot = new PValuePlot(getCurrentTestResults(),
                    testInputDataLogBase,
                    testResultAttrNames, testInputDataColNames, sourceExpIdsByName,
                    sourceArrayType);
            // The plot opens in a desktop internal frame, sized after creation.
            JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(pv_plot,
                    "P-Value Plot");
            fr.setSize(new Dimension(575, 500));
        } else if (acmd == APPLY_SIGNIFICANCE_METHOD_CMD) {
            // If any of the filter text fields was used to invoke this command,
            // turn on the corresponding filter radio button.
            if (ae.getSource() == alphaText) {
                alphaRadio.setSelected(true);
            } else if (ae.getSource() == targetFDRText) {
                targetFDRRadio.setSelected(true);
            } else if (ae.getSource() == numGenesText) {
                numGenesRadio.setSelected(true);
            }
            applyFilters();
        } else if (acmd == CLEAR_FILTERS_CMD) {
            // Every threshold field is emptied while the selected mode stays, so the re-applied
            // pass returns all results; the log's filter mode is reset to empty afterwards,
            // replacing the text applyFilters recorded.
            alphaText.setText("");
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
            logTestInfo.setFilterMode("");
        } else if (acmd == CREATE_SIGNIFICANT_GENE_LIST_CMD) {
            promptCreateSignificantGeneList();
        } else if (acmd == LAUNCH_LDA_CMD || acmd == LAUNCH_KNN_CMD) {
            try {
                File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("lda");
                SignificanceTestResults.OutputColInfo output_col_info
                        = SignificanceTestResults.writeTestInputDataToFile(getCurrentTestResults(),
                                testInputDataColNames, tmp_file, null);
                ArrayTrackDesk.getSharedInstance().doCmd(tmp_file, output_col_info.row_label_col_num,
                        output_col_info.data_col_nums, null, null,
                        acmd);
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this,
                        "Error writing data to temporary file:\n" + ioe.getMessage(),
                        "Error Writing To File", JOptionPane.ERROR_MESSAGE);
            }
        } else if (acmd == LAUNCH_HCA_CMD) {
            try {
                File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile(
                        "hca");
                // The parameter dialog gets an extra panel when the first current row carries
                // input data flags; cancelling it returns before the temporary file is written.
                if (getCurrentTestResults().get(0).getInputDataFlags() != null) {
                    if (!AppFrame.setParameters(new JPanel(), AppFrame.NameOfMethod.HCA_BY_TTEST)) {
                        return;
                    }
                } else {
                    if (!AppFrame.setParameters(null, AppFrame.NameOfMethod.HCA_BY_TTEST)) {
                        return;
                    }
                }
                SignificanceTestResults.OutputColInfo output_col_info
                        = SignificanceTestResults.writeTestInputDataToFile(getCurrentTestResults(),
                                testInputDataColNames, tmp_file, null);
                // The group column names are passed so the clustering can label its columns.
                ArrayTrackDesk.getSharedInstance().doHCA(tmp_file,
                        output_col_info.row_label_col_num,
                        output_col_info.data_col_nums, testInputDataColNames);
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this,
                        "Error writing data to temporary file:\n" + ioe.getMessage(),
                        "Error Writing To File", JOptionPane.ERROR_MESSAGE);
            }
        } else if (acmd == LAUNCH_PCA_CMD) {
            try {
                File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile(
                        "pca");

                // Unlike HCA, the data file is written before the parameter prompt, so cancelling
                // the prompt still leaves the written temporary file.
                SignificanceTestResults.OutputColInfo output_col_info
                        = SignificanceTestResults.writeTestInputDataToFile(getCurrentTestResults(),
                                testInputDataColNames, tmp_file, null);
                if (AppFrame.setParameters(null, AppFrame.NameOfMethod.PCA)) {
                    ArrayTrackDesk.getSharedInstance().doPCA(tmp_file,
                            output_col_info.row_label_col_num,
                            output_col_info.data_col_nums, testInputDataColNames, dset);
                }
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this,
                        "Error writing data to temporary file:\n" + ioe.getMessage(),
                        "Error Writing To File", JOptionPane.ERROR_MESSAGE);
            }
        } else if (acmd == LAUNCH_KMEANS_CMD) {
            try {
                File tmp_file = ArrayTrackDesk.getSharedInstance().createTempFile("kmeans");
                SignificanceTestResults.OutputColInfo output_col_info
                        = SignificanceTestResults.writeTestInputDataToFile(getCurrentTestResults(),
                                testInputDataColNames, tmp_file, null);
                // Data type starts as "normalized" and becomes "raw" if any input dataset has type
                // 0; hybridization ids are gathered in group order for the bar charts shown from
                // k-means clusters.
                if (AppFrame.setParameters(null, AppFrame.NameOfMethod.KMEANS)) {
                    String data_type = "normalized";
                    ArrayList<Long> hyb_ids = null;
                    if (inputDataSetDescrs != null) {
                        hyb_ids = new ArrayList<Long>();
                        for (List<DbDataSetDescr> grp : inputDataSetDescrs) {
                            for (DbDataSetDescr dset : grp) {
                                hyb_ids.add(new Long(dset.hybId()));

                                // HACK: assuming all dsets have same data type
                                if (dset.dataType() == 0) {
                                    data_type = "raw";
                                }
                            }
                        }
                    }
                    DataObjForKmeansBarchart dataObjBarchart
                            = new DataObjForKmeansBarchart(data_type, sourceExpIdsByName, hyb_ids);
                    ArrayTrackDesk.getSharedInstance().doKmeans(tmp_file,
                            output_col_info.row_label_col_num,
                            output_col_info.data_col_nums, testInputDataColNames,
                            dataObjBarchart);
                }
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this,
                        "Error writing data to temporary file:\n" + ioe.getMessage(),
                        "Error Writing To File", JOptionPane.ERROR_MESSAGE);
            }
        } else if (acmd == VOLCANO_PLOT_CMD) {
            // Alpha comes from the p-value field, falling back to 0.05 when it is blank or
            // unparseable.
            double alpha;
            try {
                alpha = Float.parseFloat(alphaText.getText().trim());
            } catch (NumberFormatException nfe) {
                alpha = 0.05;
            }
            double diff_grp_means_threshold;
            // A 1.5-fold change expressed in the data's log base: base 2 gives log(1.5)/log(2) ≈
            // 0.585, base 10 gives ≈ 0.176; unlogged data use 1.5 directly.
            if (testInputDataLogBase != null
                    && !testInputDataLogBase.isNaN()) {
                diff_grp_means_threshold = Math.log(1.5)
                        / Math.log(testInputDataLogBase);
            } else {
                diff_grp_means_threshold = 1.5;
            }
            VolcanoPlot volcano_plot = new VolcanoPlot(getCurrentTestResults(),
                    testInputDataLogBase, alpha, diff_grp_means_threshold, sourceArrayType,
                    testResultAttrNames, testInputDataColNames, sourceExpIdsByName);
            JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(
                    volcano_plot, "Volcano Plot");
            // The plot is registered with the desktop together with its frame.
            ArrayTrackDesk.getSharedInstance().registerViewer(volcano_plot, fr);
        } else if (acmd == SELECT_CURRENT_SPOTS_IN_ALL_VIEWS_CMD) {
            // Uses every current spot id; an empty table shows the no-spots message instead.
            Set<Long> sel_spot_ids = getCurrentSpotIds();
            if (sel_spot_ids.size() == 0) {
                complainNoSpotsSelected();
            } else {
                ArrayTrackDesk.getSharedInstance().selectSpotsInArrayDataViewers(
                        sel_spot_ids, sourceArrayType, null);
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
     * Runs one filter pass from the full list: the selected mode picks the primary subset, then
     * fold change, ratio, intensity, diff means and flag thresholds narrow it, and the table is
     * refreshed; a mode description such as "P values < 0.01 with Bonferroni adjustment: Abs Fold
     * Change > 2" is built alongside and stored in the log.
     */
    public void applyFilters() {
        List<ISignificanceTestResult> filtered_test_results = null;
        String mode = "";
        if (alphaRadio.isSelected()) {
            String alpha_adj_method = (String) alphaAdjustmentMethodCombo.getSelectedItem();
            String unadj_alpha_str = alphaText.getText().trim();
            mode = mode + "P values < ";
            // A blank cutoff means no primary filtering; the secondary thresholds still apply.
            if (unadj_alpha_str.length() == 0) {
                // No filtering to perform because p-value empty
                filtered_test_results = allTestResults;
                mode = mode + " (all)";
            } else if (alpha_adj_method != null) {
                // Filter with alpha and the specified adjustment method
                try {
                    float unadj_alpha = Float.parseFloat(unadj_alpha_str);
                    filtered_test_results = SignificanceTestResults.extractSignificantTests(allTestResults, alpha_adj_method, new Float(unadj_alpha));
                    mode = mode + unadj_alpha_str + " " + alpha_adj_method;
                } catch (NumberFormatException nfe) {
                    // A bad number leaves the result null, so the secondary filters and the table
                    // update are skipped, though the partial mode text is still logged.
                    JOptionPane.showMessageDialog(this, "Invalid number entered for alpha",
                            "Invalid Number", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (targetFDRRadio.isSelected()) {
            String tgt_fdr_str = targetFDRText.getText().trim();
            mode = mode + "Target False Discovery Rate (FDR) ";
            if (tgt_fdr_str.length() == 0) {
                filtered_test_results = allTestResults;
                mode = mode + "(all)";
            } else {
                try {
                    float tgt_fdr = Float.parseFloat(tgt_fdr_str);
                    filtered_test_results = SignificanceTestResults.extractSignificantTests(allTestResults, "Target FDR", new Float(tgt_fdr));
                    mode = mode + tgt_fdr_str;
                } catch (NumberFormatException nfe) {
                    JOptionPane.showMessageDialog(this, "Invalid number entered for target FDR",
                            "Invalid Number", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else {
            // Filter by selecting the specified number of genes
            String num_genes_str = numGenesText.getText().trim();
            mode = mode + "Select ";
            if (num_genes_str.length() == 0) {
                filtered_test_results = allTestResults;
                mode = mode + "all genes";
            } else {
                try {
                    int num_genes = Integer.parseInt(num_genes_str);
                    String method = (String) numGenesCriteriaChoice.getSelectedItem();
                    filtered_test_results = SignificanceTestResults.extractSignificantTests(allTestResults, method, new Integer(num_genes));
                    mode = mode + num_genes_str + " genes " + method;
                } catch (NumberFormatException nfe) {
                    JOptionPane.showMessageDialog(this, "Invalid number of genes entered.",
                            "Invalid Number", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        // Apply the additional threshold filters
        if (filtered_test_results != null) {
            try {
                Number abs_fold_thresh;
                // Each threshold is null when its field is absent or blank; only non-blank
                // thresholds add text to the mode description.
                if (absFoldChangeAttrPresent
                        && absFoldChangeThresholdText != null
                        && absFoldChangeThresholdText.getText().trim().length() > 0) {
                    abs_fold_thresh = new Double(Double.parseDouble(absFoldChangeThresholdText.getText().trim()));

                    // Add filter threshold to the mode string description 
                    mode = mode + ": Abs Fold Change > " + absFoldChangeThresholdText.getText().trim();
                } else {
                    abs_fold_thresh = null;
                }

                Number ratio12_lower_thresh;
                if (ratio12AttrPresent
                        && ratio12LowerThresholdText != null
                        && ratio12LowerThresholdText.getText().trim().length() > 0) {
                    ratio12_lower_thresh = new Double(Double.parseDouble(ratio12LowerThresholdText.getText().trim()));
                    mode = mode + ": Fold Change grp1/grp2 > " + ratio12LowerThresholdText.getText().trim();
                } else {
                    ratio12_lower_thresh = null;
                }
                Number ratio12_upper_thresh;
                if (ratio12AttrPresent
                        && ratio12UpperThresholdText != null
                        && ratio12UpperThresholdText.getText().trim().length() > 0) {
                    ratio12_upper_thresh = new Double(Double.parseDouble(ratio12UpperThresholdText.getText().trim()));
                    mode = mode + " " + ratio12LogicalOpCombo.getSelectedItem()
                            + " Fold Change grp1/grp2 < " + ratio12UpperThresholdText.getText().trim();
                } else {
                    ratio12_upper_thresh = null;
                }
                // The ratio requirement is built whenever the ratio attribute exists, even when
                // both bounds are null, and carries the chosen AND/OR operator.
                PFATestResultFilter.Ratio12Requirement ratio_req = ratio12AttrPresent
                        ? new PFATestResultFilter.Ratio12Requirement(ratio12_lower_thresh, ratio12_upper_thresh,
                                (PFATestResultFilter.Ratio12Requirement.LogicalOp) ratio12LogicalOpCombo.getSelectedItem())
                        : null;
                Number avg_chs_thresh;
                if (avgChannelValueThresholdText.getText().trim().length() > 0) {
                    avg_chs_thresh = new Double(Double.parseDouble(avgChannelValueThresholdText.getText().trim()));
                    mode = mode + ": Mean Channel Intensities > " + avgChannelValueThresholdText.getText().trim();
                } else {
                    avg_chs_thresh = null;
                }
                // Fold change, ratio and intensity thresholds are checked together by one filter
                // in a single pass over the list.
                PFATestResultFilter fa_filter = new PFATestResultFilter(null,
                        abs_fold_thresh, ratio_req, avg_chs_thresh);
                filtered_test_results = ListUtilities.filter(filtered_test_results,
                        fa_filter);
                if (diffMeansAttrPresent
                        && absDiffMeansThresholdText != null
                        && absDiffMeansThresholdText.getText().trim().length() > 0) {
                    final double diff_means_thresh
                            = Double.parseDouble(absDiffMeansThresholdText.getText().trim());
                    mode = mode + ": Diff Means > " + absDiffMeansThresholdText.getText().trim();
                    Filter<ISignificanceTestResult> diff_means_filter
                            = new Filter<ISignificanceTestResult>() {
                        // Keeps a test only when its diff means value exists and its absolute
                        // value is strictly above the threshold: with threshold 1, -1.2 passes,
                        // while 0.8 and missing values are dropped.
                        public boolean passes(ISignificanceTestResult test) {
                            Float diff_means = (Float) test.getValue("Diff Means grp1-grp2");
                            if (diff_means != null
                                    && Math.abs(diff_means) > diff_means_thresh) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    };
                    filtered_test_results
                            = ListUtilities.filter(filtered_test_results, diff_means_filter);
                }

                // Apply flag count filtering
                if (testResultAttrNames.contains("Total Bad Flags")
                        && flagCountThresholdText.getText().trim().length() > 0) {
                    final int flag_count_thresh
                            = Integer.parseInt(flagCountThresholdText.getText().trim());
                    mode = mode + ":Bad Flags <= " + flagCountThresholdText.getText().trim();
                    Filter<ISignificanceTestResult> flag_count_filter
                            = new Filter<ISignificanceTestResult>() {
                        public boolean passes(ISignificanceTestResult test) {
                            Integer flag_count = (Integer) test.getValue("Total Bad Flags");
                            if (flag_count != null && flag_count <= flag_count_thresh) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    };
                    filtered_test_results
                            = ListUtilities.filter(filtered_test_results, flag_count_filter);
                }
                // Passing true applies a default sort when the table has none, so filtered rows
                // come out ordered.
                setCurrentTestResults(filtered_test_results, true); // activate sorting if none

            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(this, "Invalid threshold number entered.",
                        "Invalid Number", JOptionPane.ERROR_MESSAGE);
            }
        }

        // Unlike the clear command, this tolerates a null log.
        if (logTestInfo != null) {
            logTestInfo.setFilterMode(mode);
        }

    }

    /**
     * Builds a report over every combination of entered flag count, p cutoff, FDR and fold change
     * values by writing each combination into the panel's own filter fields and running
     * applyFilters, recording the row count and the standard deviation of diff means; the fields
     * are then reset and the report is shown as text.
     */
    public void doMAQCCombinations() {
        // TreeMap orders report lines by filter description; two combinations with the same
        // description would share one entry.
        Map<String, Pair<Integer, Double>> summary_results = new TreeMap<String, Pair<Integer, Double>>();
        List<String> flagcount_vals = new ArrayList<String>();
        List<String> alpha_vals = new ArrayList<String>();
        List<String> foldchg_vals = new ArrayList<String>();
        List<String> fdr_vals = new ArrayList<String>();
        JTextField flagcount_vals_text = new JTextField(20);
        JTextField alpha_vals_text = new JTextField(20);
        JTextField foldchg_vals_text = new JTextField(20);
        JTextField fdr_vals_text = new JTextField(20);

        // Panel with fields for setting different extents for MAQC combination filters
        JPanel panel = new JPanel(new BorderLayout());
        JPanel form = new JPanel(new GridLayout(-1, 2));
        panel.add(form, BorderLayout.CENTER);

        form.add(new JLabel("Flag counts:"));
        // Defaults pre-fill each field; "none" stands for leaving that filter off.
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
        JCheckBox row_oriented_output_style_check
                = new JCheckBox("Row-oriented Output Style");
        row_oriented_output_style_check.setSelected(false); // default
        form.add(row_oriented_output_style_check);
        form.setPreferredSize(new Dimension(450, 300));

        String msg = null;
        if (msg != null) {
            panel.add(new JLabel(msg), BorderLayout.NORTH);
        } else {
            msg = null;
        }
        int accept_option = JOptionPane.showOptionDialog(ArrayTrackDesk.getSharedInstance(),
                panel, "Enter Filter Values",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                null, null);
        // Any choice other than OK, including closing the dialog, ends without changing the
        // filters.
        if (accept_option != 0) {
            return;
        }

        String flagcount_vals_str = flagcount_vals_text.getText().trim();
        if (flagcount_vals_str.length() != 0) {
            // Values may be separated by commas, spaces, semicolons, colons or pipes, and "none"
            // in any case becomes null: "none, 0.01" yields [null, "0.01"].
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
            // An empty field, or one holding only separators, becomes a single null so the nested
            // loops still run once at this level.
            flagcount_vals.add(null);
        }
        if (flagcount_vals.size() == 0) {
            flagcount_vals.add(null);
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
            alpha_vals.add(null);
        }
        if (alpha_vals.size() == 0) {
            alpha_vals.add(null);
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
            fdr_vals.add(null);
        }
        if (fdr_vals.size() == 0) {
            fdr_vals.add(null);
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
            foldchg_vals.add(null);
        }
        if (foldchg_vals.size() == 0) {
            foldchg_vals.add(null);
        }

        // With the defaults this runs 2 flag values × 4 usable p/FDR pairs × 3 fold values = 24
        // filter passes, since 2 of the 6 p/FDR pairs set both and are skipped.
        int longest_filter_descr_len = 0;
        for (String flagcount_val : flagcount_vals) {
            // Setting null text clears the field, which turns that threshold off.
            flagCountThresholdText.setText(flagcount_val);
            for (String alpha_val : alpha_vals) {
                alphaText.setText(alpha_val);
                for (String fdr_val : fdr_vals) {
                    // Only one primary mode can be active, so combinations with both a p cutoff
                    // and an FDR are skipped.
                    if (alpha_val != null && fdr_val != null) {
                        continue;
                    }
                    targetFDRText.setText(fdr_val);
                    for (String foldchg_val : foldchg_vals) {
                        // This writes to the abs fold change field, which the constructor creates
                        // only when the "Abs Fold Change" attribute is present.
                        absFoldChangeThresholdText.setText(foldchg_val);

                        // Apply combination of filter settings and summarize the 
                        // result.
                        StringBuilder filter_buf = new StringBuilder();
                        if (flagcount_val != null) {
                            if (filter_buf.length() > 0) {
                                filter_buf.append(", ");
                            }
                            filter_buf.append("flags=" + flagcount_val);
                        }
                        // The description parts are joined with ", ", e.g. "flags=0, p<0.01,
                        // fold>2"; when neither p nor FDR is set, the selected radio is left alone
                        // and both fields are empty.
                        if (alpha_val != null) {
                            if (filter_buf.length() > 0) {
                                filter_buf.append(", ");
                            }
                            filter_buf.append("p<" + alpha_val);
                            alphaRadio.setSelected(true);
                        } else if (fdr_val != null) {
                            if (filter_buf.length() > 0) {
                                filter_buf.append(", ");
                            }
                            filter_buf.append("fdr=" + fdr_val);
                            targetFDRRadio.setSelected(true);
                        }
                        if (foldchg_val != null) {
                            if (filter_buf.length() > 0) {
                                filter_buf.append(", ");
                            }
                            filter_buf.append("fold>" + foldchg_val);
                        }
                        applyFilters(); // Apply filters based on current settings

                        // "No filters" labels the combination where every value is none; the
                        // longest description sets the column padding used later.
                        String filter_descr = filter_buf.length() > 0
                                ? filter_buf.toString() : "No filters";
                        if (filter_descr.length() > longest_filter_descr_len) {
                            longest_filter_descr_len = filter_descr.length();
                        }

                        // The standard deviation is NaN when no rows remain or the first row lacks
                        // the diff means attribute; otherwise it is the square root of the sample
                        // variance of the non-null diff means.
                        double diff_means_sd = Double.NaN;
                        DoubleVector diff_means = new DoubleVector();
                        List<ISignificanceTestResult> test_results = getCurrentTestResults();
                        if (test_results.size() > 0
                                && test_results.get(0).hasAttribute("Diff Means grp1-grp2")) {
                            for (ISignificanceTestResult test_res : test_results) {
                                Number dm
                                        = (Number) test_res.getValue("Diff Means grp1-grp2");
                                if (dm != null) {
                                    diff_means.add(dm.doubleValue());
                                }
                            }
                            diff_means_sd = Math.sqrt(Common.sampleVariance(diff_means.toArray()));
                        }

                        // The count is read from the model after the pass, i.e. the rows the table
                        // actually shows.
                        int num_genes = currentTestResultsTableModel.getRowCount();
                        summary_results.put(filter_descr,
                                Pair.make(new Integer(num_genes),
                                new Double(diff_means_sd)));
                    }
                }
            }
        }

        // Resets only the four fields the loop changed and re-filters; intensity, ratio and diff
        // means thresholds keep the user's values, and the last selected radio stays selected.
        flagCountThresholdText.setText(null); // reset
        alphaText.setText(null); // reset
        absFoldChangeThresholdText.setText(null); // reset
        targetFDRText.setText(null); // reset
        applyFilters(); // reapply filters (will reenable view to orig state)

        // Display results
        JTextArea results_text = new JTextArea(60, 30);
        results_text.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane results_sp = new JScrollPane(results_text);
        results_sp.setPreferredSize(new Dimension(400, 300));
        Document results_doc = results_text.getDocument();
        // Padding source of 75 blanks, doubled until it reaches the longest description: a longest
        // length of 100 grows it to 150.
        String blanks = "                                                                           ";

        // Extend blanks to length 
        while (blanks.length() < longest_filter_descr_len) {
            blanks = blanks + blanks;
        }

        // Assemble strings representing top-level header info about datasets
        String exp_names = StringUtilities.stringFrom(sourceExpIdsByName.keySet());
        boolean after_first = false;
        StringBuilder dataset_names_buf = new StringBuilder();
        // Dataset names of each group are joined with " | " between groups.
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

        // Assume samples are included in the datasets using bracketed identifiers
        after_first = false;
        StringBuilder sample_names_buf = new StringBuilder();
        Set<String> samples_this_grp = new HashSet<String>();
        for (List<String> grp_dataset_names : testInputDataColNames) {
            if (after_first) {
                sample_names_buf.append(" | ");
                samples_this_grp.clear();
            }
            for (String dset_name : grp_dataset_names) {
                // Extract the text in the last brackets, if present
                int bracket1_ix = dset_name.lastIndexOf('[');
                int bracket2_ix = dset_name.lastIndexOf(']');
                if (bracket1_ix != -1 && bracket2_ix != -1 && bracket2_ix > bracket1_ix) {
                    samples_this_grp.add(dset_name.substring(bracket1_ix + 1, bracket2_ix));
                }
            }
            sample_names_buf.append(StringUtilities.stringFrom(samples_this_grp));
            if (!after_first) {
                after_first = true;
            }
        }
        String sample_names = sample_names_buf.toString();

        // Percent format with up to four fraction digits: 37 of 1000 genes prints as "3.7%".
        NumberFormat pct_nfmt = NumberFormat.getPercentInstance();
        pct_nfmt.setMaximumFractionDigits(4);
        int tot_num_genes = allTestResults.size();
        // Row style writes one tab-separated header line and one data line, three columns per
        // combination (percent, count, diff means SD), for pasting into a spreadsheet.
        if (row_oriented_output_style_check.isSelected()) {
            // Display as a multi-column row
            try {
                results_doc.insertString(results_doc.getLength(), "Exp(s)\t", null);
                results_doc.insertString(results_doc.getLength(), "Datasets\t", null);
                results_doc.insertString(results_doc.getLength(), "Samples", null);
                Set<String> filter_descrs = summary_results.keySet();
                for (String filter_descr : filter_descrs) {
                    results_doc.insertString(results_doc.getLength(), "\t" + filter_descr
                            + " % Sig" + "\t" + filter_descr + " # Sig" + "\t"
                            + filter_descr + " diff grp means SD among Sig",
                            null);
                }
                results_doc.insertString(results_doc.getLength(), "\n", null);
                results_doc.insertString(results_doc.getLength(), exp_names + "\t", null);
                results_doc.insertString(results_doc.getLength(), dataset_names + "\t", null);
                results_doc.insertString(results_doc.getLength(), sample_names, null);
                for (String filter_descr : filter_descrs) {
                    Pair<Integer, Double> numgenes_and_sd = summary_results.get(filter_descr);
                    int num_genes = numgenes_and_sd.fst().intValue();
                    double diff_means_sd = numgenes_and_sd.snd().doubleValue();
                    // Percent is the combination's count over every test result, not over the
                    // current rows.
                    results_doc.insertString(results_doc.getLength(), "\t" + pct_nfmt.format(num_genes
                            / (double) tot_num_genes) + "\t" + num_genes + "\t" + diff_means_sd, null);
                }
            } catch (BadLocationException ble) {
                // Inserting at the document's current length is always a valid position, so this
                // branch is not expected to run.
                throw new RuntimeException("Huh? Couldn't insert at end of document.");
            }
        } else {
            // Create column-oriented formatted text output
            try {
                results_doc.insertString(results_doc.getLength(),
                        "Exp(s): " + exp_names + "\n", null);
                results_doc.insertString(results_doc.getLength(),
                        "Datasets: " + dataset_names + "\n", null);
                results_doc.insertString(results_doc.getLength(),
                        "Samples: " + sample_names + "\n", null);
                results_doc.insertString(results_doc.getLength(),
                        "-----------------------------------\n", null);
                // Column style writes one line per combination, padding descriptions with blanks
                // so the "==>" markers line up.
                for (String filter_descr : summary_results.keySet()) {
                    Pair<Integer, Double> numgenes_and_sd
                            = summary_results.get(filter_descr);
                    String filter_descr_padded;
                    if (filter_descr.length() < longest_filter_descr_len) {
                        filter_descr_padded = filter_descr + blanks.substring(0,
                                longest_filter_descr_len - filter_descr.length());
                    } else {
                        filter_descr_padded = filter_descr;
                    }
                    Integer num_genes = numgenes_and_sd.fst();
                    Double diff_means_sd = numgenes_and_sd.snd();
                    results_doc.insertString(results_doc.getLength(),
                            filter_descr_padded + " ==>  "
                            + pct_nfmt.format(num_genes.intValue() / (double) tot_num_genes)
                            + " (" + num_genes + ") Sig. Genes, log fold chg sd = " + diff_means_sd + "\n",
                            null);
                }
            } catch (BadLocationException ble) {
                throw new RuntimeException("Huh? Couldn't insert at end of document.");
            }
        }

        JOptionPane.showMessageDialog(this, results_sp);
    }

    /**
     * Shared message for commands that found no spots or no rows to work on.
     */
    protected void complainNoSpotsSelected() {
        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "For this function you must first select some spots.");
    }

    /**
     * The table's map from spot id to open bar chart frame, filled by launchBarChart.
     */
    public Map getBarChartMap() {
        return currentTestResultsTable.getBarChartMap();
    }

    /**
     * Collects identifiers from every current row, not only the selected ones, then opens the
     * library tool named by the command; an empty table only shows a message.
     */
    protected void launchLibrary(String acmd) {
        List<ISignificanceTestResult> tests = getCurrentTestResults();
        if (tests.size() == 0) {
            complainNoSpotsSelected();
            return;
        }

        Set<String> gene_ids = new HashSet<String>((int) (0.75 * tests.size()));
        Set<Float> fold_set = new HashSet<Float>((int) (0.75 * tests.size()));
        PathwayMap.PathwayCategory cat = PathwayMap.PathwayCategory.GENE;
        for (ISignificanceTestResult test : tests) {
            // The two pathway map commands use a gene name, falling back to the compound CAS
            // number, and keep it only with a grp1/grp2 fold value; the category ends as the one
            // set by the last row processed.
            if (acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD
                    || acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD) {
                String gn = ((SpotGeneIds) test.getTestId()).getGenename();
                if ((gn != null) && (gn.length() > 0)) {
                    cat = PathwayMap.PathwayCategory.GENE;
                } else {
                    gn = ((SpotGeneIds) test.getTestId()).getCompoundCas();
                    if ((gn != null) && (gn.length() > 0)) {
                        cat = PathwayMap.PathwayCategory.COMPOUND;
                    }
                }
                Float fold = (Float) test.getValue("Fold Change grp1/grp2");
                if ((gn != null) && (fold != null)) {
                    gene_ids.add(gn);
                    fold_set.add(fold);
                }
            } else {
                // All other library commands use the Entrez-style locus id, skipping rows without
                // one.
                Long locus_id = ((SpotGeneIds) test.getTestId()).getLocusId();
                if (locus_id != null) {
                    gene_ids.add(locus_id.toString());
                }
            }
        }

        // When no row yields an identifier, nothing opens and no message is shown.
        if (gene_ids.size() > 0) {

            if (acmd == LAUNCH_GENELIB_FOR_CURRENT_SPOTS_CMD) {
                LibraryTableAction ps = new LibraryTableAction(false, ArrayTrackDesk.getSharedInstance().
                        getConnectionHandler(), LibraryTableAction.GENE_LIB, false);
                ps.doSearch("LOCUSID", gene_ids);
            } else if (acmd == LAUNCH_PROTEINLIB_FOR_CURRENT_SPOTS_CMD) {
                LibraryTableAction ps = new LibraryTableAction(false, ArrayTrackDesk.getSharedInstance().
                        getConnectionHandler(), LibraryTableAction.PROTEIN_LIB, false);
                ps.doSearch("LOCUSID", gene_ids);
            } else if (acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD
                    || acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD) {
                // Sets become arrays for the map viewers; the iteration order is the HashSet's
                // own.
                String[] genes = new String[gene_ids.size()];
                double[] folds = new double[fold_set.size()];
                int j = 0;
                Iterator it = gene_ids.iterator();
                while (it.hasNext()) {
                    genes[j++] = (String) it.next();
                }
                j = 0;
                it = fold_set.iterator();
                while (it.hasNext()) {
                    folds[j++] = ((Float) it.next()).doubleValue();
                }

                // PathArt takes the gene names with numeric folds; the KEGG branch uses the gene
                // map for gene names and the compound map, with folds as strings, for CAS numbers.
                if (acmd == LAUNCH_PATHART_FOR_CURRENT_SPOTS_CMD) {
                    new PathArtMap(genes, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
                            ArrayTrackDesk.getSharedInstance().getPathartServerURL(), folds);
                } else if (acmd == LAUNCH_KEGG_FOR_CURRENT_SPOTS_CMD) {
                    if (cat == PathwayMap.PathwayCategory.GENE) {
                        new ConnectPathwayMap(genes, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
                                folds);
                    } else if (cat == PathwayMap.PathwayCategory.COMPOUND) {
                        String[] fold_str = new String[fold_set.size()];
                        j = 0;
                        it = fold_set.iterator();
                        while (it.hasNext()) {
                            fold_str[j++] = ((Float) it.next()).toString();
                        }
                        new PathwayMap(genes, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
                                fold_str, cat);
                    }
                }

            } else if (acmd == LAUNCH_INGENUITY_FOR_CURRENT_SPOTS_CMD) {
                // This upload reads straight from the table and its p-value column rather than the
                // collected ids.
                ingenuityConnection.dataUpload(currentTestResultsTable, currentTestResultsTableModel.getPValueColumnIndex());
            } else if (acmd == LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD
                    || acmd == LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD
                    || acmd == LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD) {
                // Locus ids were stored as strings, so they are parsed back to int for these
                // tools.
                int[] locusids = new int[gene_ids.size()];
                int j = 0;
                Iterator it = gene_ids.iterator();
                while (it.hasNext()) {
                    locusids[j] = Integer.parseInt(it.next().toString());
                    j++;
                }
                if (acmd == LAUNCH_GOFFA_FOR_CURRENT_SPOTS_CMD) {
                    new createGeneOntologyInterface(locusids,
                            ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
                            ArrayTrackDesk.getSharedInstance().getConnStr(), sourceArrayType,
                            0);
                } else if (acmd == LAUNCH_GENEGO_FOR_CURRENT_SPOTS_CMD) {
                    new genegoConnection(locusids, null, null, "T-TestResult");
                } else // LAUNCH_KEYMOLNET_FOR_CURRENT_SPOTS_CMD
                {
                    new KeyMolNetAdaptor(locusids, ArrayTrackDesk.getSharedInstance().
                            getKeyMolNetServerURL());
                }
            }
        }
    }

    /**
     * Opens one bar chart per selected gene per source experiment, allowing 1 to 5 selected genes;
     * 3 genes across 2 experiments open 6 frames.
     */
    protected void launchBarChart() {
        String data_type = "normalized";
        Set<SpotGeneIds> gene_ids = getSelectedSpotGeneIds();
        if (gene_ids.size() == 0) {
            complainNoSpotsSelected();
        } else if (gene_ids.size() > 5) {
            JOptionPane.showMessageDialog(
                    ArrayTrackDesk.getSharedInstance(),
                    "Please choose 5 genes or less for the Bar Chart.");
        } else {
            // Create a Bar Chart for each selected gene in each source experiment
            for (String exp_name : sourceExpIdsByName.keySet()) {
                for (SpotGeneIds spot_gene_ids : gene_ids) {
                    // A modeless "Loading" window stays up while each frame is built and is
                    // disposed right after.
                    Window loading_splash_window = Utils.showModelessMessageWindow(
                            ArrayTrackDesk.getSharedInstance().getContentPane(),
                            "Loading Bar Chart...");

                    // Hybridization ids and the data type are rebuilt for each frame the same way
                    // as for k-means: "raw" when any dataset has type 0.
                    ArrayList<Long> hyb_ids;
                    if (inputDataSetDescrs != null) {
                        hyb_ids = new ArrayList<Long>();
                        for (List<DbDataSetDescr> grp : inputDataSetDescrs) {
                            for (DbDataSetDescr dset : grp) {
                                hyb_ids.add(new Long(dset.hybId()));

                                // HACK: assuming all dsets have same data type
                                if (dset.dataType() == 0) {
                                    data_type = "raw";
                                }
                            }
                        }
                    } else {
                        hyb_ids = null;
                    }

                    GeneBarChartInternalFrame gbcif
                            = new GeneBarChartInternalFrame(spot_gene_ids, spot_gene_ids.getSpotId(),
                                    exp_name, data_type, hyb_ids);
                    loading_splash_window.dispose();
                    // Frames are keyed by spot id, so with several experiments the map keeps the
                    // last experiment's frame for each gene.
                    currentTestResultsTable.getBarChartMap().put(spot_gene_ids.getSpotId(), gbcif);
                }
            }
        }
    }
}
