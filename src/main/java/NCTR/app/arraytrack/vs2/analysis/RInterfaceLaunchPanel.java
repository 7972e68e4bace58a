/*
 * Builds a Swing panel where the user assigns microarray data sets into groups and then exports
 * their expression values into an R session, under a variable name the user types. The export
 * button stores that name in the static Rvariable and calls launchTests. launchTests writes the
 * selected data to a temporary file on a background thread, works out which file columns belong to
 * which group, and hands off to doSAMTests. doSAMTests rewrites the data as a tab-separated table
 * with a class row of 1-based group numbers. startprocessSAMR then writes an R script that reads
 * this table, runs it with R in batch mode so the workspace is saved, and opens an interactive R
 * that restores that workspace.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ExprDataColDescr;
import NCTR.app.arraytrack.vs2.ExpressionDataWriter;
import NCTR.app.arraytrack.vs2.IDataSetGroupsSelectionPanel;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.OldToxDataSelectionPanel;
import NCTR.app.arraytrack.vs2.ParsedExpressionValue;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.sam.SAMToxDataSelectionPanel;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;
import NCTR.app.arraytrack.vs2.cdisc.HybObsMatcher;
import NCTR.app.arraytrack.vs2.cdisc.SDTMDataSetSelectionPanel;
import NCTR.app.arraytrack.vs2.cdisc.SubjectAggregatesDataSetSelectionPanel;
import NCTR.util.IntPair;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Instance fields are read by launchTests at the moment it runs. Rvariable, NUM_ROW_DATA,
 * NUM_COL_DATA and isSAMdsetGrpsSelected are static, so every open panel shares them.
 */
public class RInterfaceLaunchPanel
        extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * A panel that will allow the user to select data sets and place them into groups
     */
    IDataSetGroupsSelectionPanel dsetGrpsSelPnl;

    /**
     * Possible types of tests: T-Test, T-Test (one sample mode), ANOVA, or no tests for 0 groups
     */
    ToxDataSignificanceTestLaunchPanel.TestType testType = ToxDataSignificanceTestLaunchPanel.TestType.NONE;
    /**
     * Holds the chosen SAM method name. updateSAMType, updateSAMMethod and setGrpAssign compare it
     * with ==, so a match needs the very same String instance as the literal or constant it is
     * compared with; string literals and compile-time constants share one interned instance.
     */
    String SAM_TYPE = "None";
    /**
     * updateSAMType and updateSAMMethod set this false for the two-class unpaired, one-class and
     * multiclass methods and true for every other name. Because it is static, the last panel to
     * update it wins.
     */
    static boolean isSAMdsetGrpsSelected = true;
    /**
     * The gene id types whose values should be loaded for zero or one array types
     */
    Set<String> geneIdTypesToLoadForSingleArrayType;

    /**
     * The gene id type on which to match rows of multiple (2 or more) array types
     */
    String matchFieldForMultipleArrayTypes;

    /**
     * The gene list to use for filtering data
     */
    SigGeneList geneListFilter;
    /**
     * Gene id type used to match entries of geneListFilter against spots. It matters only while
     * geneListFilter is non-null, and setGeneListFilter sets both together.
     */
    String geneListFilterMatchField;

    /**
     * Which method the user prefers to use for comparing two groups, standard t-test (false)
     * or Welch t-test (true)
     */
    boolean twoGroupMethodPreferenceIsWelch;

    JButton geneListFilterButton;
    JLabel geneListFilterMatchFieldLabel;
    /**
     * Export button; enableDisableOptions disables it and changes its label while no group is
     * selected.
     */
    JButton doTestsBtn;
    JButton nextScreenBtn;
    JLabel groupCountsLabel;
    JLabel pnl1_msgLabel;
    //SAM_Method
    JComboBox samMethodsChoice;

    JPanel testTypeIndicatorPanel;
    JRadioButton pairwiseTestsRadio;
    JRadioButton anovaRadio;
    JLabel fixedTestTypeIndicatorLabel;
    JRadioButton oneSampleTestRadio;
    JRadioButton tTestRadio;
    JRadioButton SAMTestsRadio;
    JPanel tTestOptionsPanel;
    JRadioButton standardRadio;
    JRadioButton rankRadio;
    JRadioButton signedAreaRadio;
    JRadioButton slopRadio;
    JTextField permsLimitText;
    JLabel pFromPermsLabel;

    JLabel s0Label;
    JLabel imputLabel;
    JLabel neighborNumberLabel;
    JLabel randNumLabel;
    JLabel limitPermsLabel;
    JLabel pFromTDistLabel;
    JLabel samProblemLabel;
    JButton randNumGenButton;
    JRadioButton wilcoxonRadio;
    JRadioButton tstatRadio;
    JRadioButton singleGrpRadio;
    JRadioButton s0Radio;
    JRadioButton autos0Radio;
    JRadioButton fixpers0Radio;
    JTextField singleGrpMeanText;
    JTextField fixpers0Text;
    JTextField neighborNumText;
    JTextField randseedText;
    JMenuBar menuBar;
    JCheckBox includeSampleNamesCheck;
    JCheckBox includeLabelNamesCheck;
    JCheckBox subtractBackgroundsCheck;
    JCheckBox applyLogCheck;
    JCheckBox excludeNegativelyFlaggedSpotsCheck;
    /**
     * enableDisableOptions shows exactly one of this panel and crossArrayTypeMatchingPanel,
     * depending on whether the groups mix array types.
     */
    JPanel geneIdTypesToLoadForSingleArrayTypePanel;
    JComboBox crossArrayTypeMatchFieldCombo;
    JPanel crossArrayTypeMatchingPanel;

    private static final int DEFAULT_NUM_PERMS = 100;
    private static final int DEFAULT_NUM_S0PER = 50;
    private static final int DEFAULT_NUM_NEIGHBORNUM = 10;
    private static final int DEFAULT_NUM_RANDNUM = 1234567;
    private static String TEST_STATISTIC = "Test Statistic";
    private static String S0 = "s0";
    private static String S0_PERC = "s0.perc";
    private static String NPERMS = "number of permutation";
    private static String KNN_NEIGHBOUR = "number of KNN neighbour";
    private static String RAND_SEED = "random seed";
    private static String LOG2BASE = "log2 base";
    public static String TIME_SUMMARY_TYPE = " time summary type";
    public static String REGRESSION_METHOD = "regression method";
    public static final String SET_SAM_OPTION_CMD = "set SAM options";
    public static final String ONE_CLASS = "One class";
    public static final String TWO_CLASS_UNPAIRED = "Two class unpaired";
    public static final String TWO_CLASS_PAIRED = "Two class paired";
    public static final String MULTICLASS = "Multiclass";
    public static final String SURVIVAL = "Survival";
    public static final String ONE_CLASS_TIMECOURSE = "One class timecourse";
    public static final String TWO_CLASS_UNPAIRED_TIMECOURSE = "Two class unpaired timecourse";
    public static final String TWO_CLASS_PAIRED_TIMECOURSE = "Two class paired timecourse";
    public static final String QUANTITATIVE = "Quantitative";
    public static final String PATTERN_DISCOVERY = "Pattern discovery";
    public static final String LAUNCH_SAMMETHOD_CMD = "launch a SAM Method";
    public static final String LAUNCH_DOTEST_CMD = "launch a do test command";
    /**
     * Both counters are written at the end of doSAMTests. NUM_COL_DATA gets the number of data
     * columns placed into groups, and NUM_ROW_DATA gets the number of spot rows read plus three.
     */
    private static int NUM_ROW_DATA = 0;
    private static int NUM_COL_DATA = 0;
    /**
     * SAM method names with "None" first. The named entries are the constants above, so they are
     * the same String instances that the == comparisons in setGrpAssign expect.
     */
    private static final String[] sam_methods = {"None", TWO_CLASS_UNPAIRED, ONE_CLASS, MULTICLASS, TWO_CLASS_PAIRED, QUANTITATIVE, SURVIVAL, ONE_CLASS_TIMECOURSE, TWO_CLASS_UNPAIRED_TIMECOURSE, TWO_CLASS_PAIRED_TIMECOURSE};
    static Map<String, String> SAM_opts = new HashMap<String, String>();
    static List<String> testresult_attrs_sp = new ArrayList<String>();
    /**
     * R variable name the user types when exporting; it is null until the first export.
     * createRCommandFile writes it into the R script as typed, so it must be set before
     * launchTests runs.
     */
    static String Rvariable = null;

    /**
     * @param dset_descrs The data sets to place into groups.
     */
    public RInterfaceLaunchPanel(final List<DbDataSetDescr> dset_descrs)
            throws SQLException, HybObsMatcher.NoSampleIdFoundException {
        super(new BorderLayout());
        // No upper bound on the number of groups is passed to whichever selection panel is built
        // below.
        int max_grps = Integer.MAX_VALUE;
        // Default gene id types for single-array-type exports. LOCUSID, GENENAME and SPOTID stay
        // in the set because their checkboxes are created disabled.
        this.geneIdTypesToLoadForSingleArrayType = new HashSet<String>();
        geneIdTypesToLoadForSingleArrayType.add("GENEBANKACC");
        geneIdTypesToLoadForSingleArrayType.add("GEN_ID_MFR");
        geneIdTypesToLoadForSingleArrayType.add("LOCUSID");
        geneIdTypesToLoadForSingleArrayType.add("SPOTID");
        geneIdTypesToLoadForSingleArrayType.add("GENENAME");
        geneIdTypesToLoadForSingleArrayType.add("REFSEQ");
        Set<String> leading_sampleid_varnames = DbDataSetDescr.getLeadingSDTMSampleIDVariableNames(dset_descrs);
        // The selection panel depends on how many distinct leading SDTM sample id variable names
        // the data sets have. Exactly one gives a subject-aggregates panel keyed on that name,
        // several give an SDTM panel, and none falls back to the older panel.
        if (leading_sampleid_varnames.size() == 1) {    // compare the sample ids of the data sets
            this.dsetGrpsSelPnl = new SubjectAggregatesDataSetSelectionPanel(dset_descrs, leading_sampleid_varnames.iterator().next(), max_grps);
        } else if (leading_sampleid_varnames.size() > 1) {
            this.dsetGrpsSelPnl = new SDTMDataSetSelectionPanel(dset_descrs, max_grps);
        } else {                    // do old way instead
            this.dsetGrpsSelPnl = new OldToxDataSelectionPanel(dset_descrs, max_grps);
        }

        JPanel screen1_pnl = new JPanel(new BorderLayout());
        add(screen1_pnl, BorderLayout.CENTER);

        JLabel screen1_msg = new JLabel(
                "<html><body><center><font size=+1>Assign Data Sets Into Groups</font></center></body></html>", SwingConstants.CENTER);
        screen1_msg.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        screen1_pnl.add(screen1_msg, BorderLayout.NORTH);

        JPanel grps_chooser_pnl = new JPanel(new BorderLayout());
        screen1_pnl.add(grps_chooser_pnl, BorderLayout.CENTER);
        grps_chooser_pnl.add((JPanel) this.dsetGrpsSelPnl, BorderLayout.CENTER);

        JPanel screen1_south_pnl = new JPanel();
        screen1_south_pnl.setLayout(new BoxLayout(screen1_south_pnl, BoxLayout.Y_AXIS));
        grps_chooser_pnl.add(screen1_south_pnl, BorderLayout.SOUTH);

        // label showing how many groups & group sizes
        JPanel grp_counts_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // The initial text is wrapped in braces, while the change listener below replaces it with
        // the bare description.
        grp_counts_pnl.add(this.groupCountsLabel = new JLabel("{" + getGroupCountsDescription() + "}",
                SwingConstants.CENTER));
        screen1_south_pnl.add(grp_counts_pnl);

        // Each change to the group assignments re-runs enableDisableOptions and refreshes the
        // count label, so the export button and the gene id panels follow the current selection.
        this.dsetGrpsSelPnl.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                enableDisableOptions();
                groupCountsLabel.setText(getGroupCountsDescription());
                System.out.println("sm happens!");

            }
        });

        ItemListener option_il = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                enableDisableOptions();
            }
        };

        // field on which to match spots
        List<String> cross_array_matchfields = new ArrayList<String>(Arrays.<String>asList(SpotGeneIds.getMatchableSpotFields()));
        // This remove works only because the list was copied into an ArrayList, since a list from
        // Arrays.asList is fixed-size. As a result, spot ids are never offered for matching across
        // array types.
        cross_array_matchfields.remove("SPOTID");
        this.crossArrayTypeMatchFieldCombo = new JComboBox(cross_array_matchfields.toArray());
        // Preselects whatever type name SpotGeneIds returns for code 7. If that name is not among
        // the items of this non-editable combo, the selection is left unchanged.
        this.crossArrayTypeMatchFieldCombo.setSelectedItem(SpotGeneIds.getGeneIdTypeNameForCode(7));
        this.crossArrayTypeMatchingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        this.crossArrayTypeMatchingPanel.add(new JLabel("Match spots across different array types using gene id type: "));
        this.crossArrayTypeMatchingPanel.add(this.crossArrayTypeMatchFieldCombo);
        screen1_south_pnl.add(this.crossArrayTypeMatchingPanel);

        // gene list filter
        JPanel gl_filter_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        gl_filter_pnl.setBorder(BorderFactory.createTitledBorder("Filtering with a gene list"));
        gl_filter_pnl.add(new JLabel("Only include genes from gene list"));
        gl_filter_pnl.add(this.geneListFilterButton = new JButton("<all genes>"));
        gl_filter_pnl.add(this.geneListFilterMatchFieldLabel = new JLabel(""));
        // The constructor's data set list is handed to the prompt, which is why that parameter is
        // declared final.
        this.geneListFilterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                promptSetGeneListFilter(dset_descrs);
            }
        });
        screen1_south_pnl.add(gl_filter_pnl);

        // Built after the gene id set is filled, because the checkboxes take their initial state
        // from that set.
        this.geneIdTypesToLoadForSingleArrayTypePanel = createSingleArrayTypeGeneIdsSelectionPanel();

        this.doTestsBtn = new JButton("Export data to R .....", ImageIcons.getRInterfaceIcon());
        this.doTestsBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    // Cancel returns null and an empty entry gives an empty string; in both cases
                    // Rvariable is left untouched and nothing is exported.
                    String grp_str = JOptionPane.showInputDialog(RInterfaceLaunchPanel.this,
                            "Please assign R variable name.", null);
                    if (grp_str != null && grp_str.length() != 0) {
                        Rvariable = grp_str;
                        launchTests();

                    }
                } catch (NumberFormatException nfe) {

                    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "One or more of the numeric values could not be understood:\n"
                                    + "Please check the numeric fields for proper formatting.", "Invalid Number Entered",
                            JOptionPane.INFORMATION_MESSAGE);


                } catch (IOException ioe) {
                    // An IOException here comes from launchTests creating the temporary data file
                    // before its thread starts. Errors inside the export thread are reported by
                    // that thread's own handlers.
                    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "There was an error creating the data file: " + ioe,
                            "I/O Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel optpnls_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
        screen1_pnl.add(optpnls_pnl, BorderLayout.SOUTH);
        optpnls_pnl.add(this.doTestsBtn);

        // Runs once at the end, after doTestsBtn and both gene id panels exist, because
        // enableDisableOptions touches all of them.
        enableDisableOptions();
    }

    /**
     * Builds one checkbox per type in SpotGeneIds.GENEID_NAMES plus one for SPOTID. Each checkbox
     * shows, and toggles, membership of its type in geneIdTypesToLoadForSingleArrayType.
     */
    protected JPanel createSingleArrayTypeGeneIdsSelectionPanel() {
        // A non-positive row count makes GridLayout derive the rows from the five columns. For
        // example, 8 checkboxes give (8 + 4) / 5 = 2 rows.
        JPanel gene_ids_sel_pnl = new JPanel(new GridLayout(-1, 5));
        gene_ids_sel_pnl.setBorder(BorderFactory.createTitledBorder("Gene identifiers to include"));
        ActionListener spot_geneid_toggle_al = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String gene_id_type = ae.getActionCommand();
                // Removing first and re-adding only when checked keeps the set in step with the
                // checkbox, whether it was just ticked or cleared. The action command carries the
                // type name, not the display text.
                RInterfaceLaunchPanel.this.geneIdTypesToLoadForSingleArrayType.remove(gene_id_type);
                if (((JCheckBox) ae.getSource()).isSelected())
                    RInterfaceLaunchPanel.this.geneIdTypesToLoadForSingleArrayType.add(gene_id_type);
            }
        };
        for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length + 1; i++) { // one extra entry for SPOTID
            String spot_geneid_type = i < SpotGeneIds.GENEID_NAMES.length ?
                    SpotGeneIds.GENEID_NAMES[i] : "SPOTID";
            String type_descr = SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
            JCheckBox geneid_check = new JCheckBox(type_descr);
            if (this.geneIdTypesToLoadForSingleArrayType.contains(spot_geneid_type))
                geneid_check.setSelected(true);
            geneid_check.setActionCommand(spot_geneid_type);
            geneid_check.addActionListener(spot_geneid_toggle_al);
            gene_ids_sel_pnl.add(geneid_check);
            // these can't be toggled by the user
            if (spot_geneid_type.equals("LOCUSID") ||
                    spot_geneid_type.equals("GENENAME") ||
                    spot_geneid_type.equals("SPOTID"))
                geneid_check.setEnabled(false);
        }
        return gene_ids_sel_pnl;
    }

    /**
     * Gathers what the export needs on the calling thread. Data retrieval, column-to-group mapping
     * and doSAMTests then run on a new thread while the progress dialog is up.
     */
    public void launchTests() throws IOException {
        final List<Set<DbDataSetDescr>> dset_grps = this.dsetGrpsSelPnl.getGroupSelections();
        final Set<DbDataSetDescr> channel_swap_dsets = this.dsetGrpsSelPnl.getDataSetsNeedingChannelSwap();
        final int num_grps = dset_grps.size();
        final ToxDataSignificanceTestLaunchPanel.TestType test_type = RInterfaceLaunchPanel.this.testType;
        final boolean is_ttest_involved = test_type == ToxDataSignificanceTestLaunchPanel.TestType.T_TEST ||
                test_type == ToxDataSignificanceTestLaunchPanel.TestType.ONE_SAMPLE_T_TEST ||
                test_type == ToxDataSignificanceTestLaunchPanel.TestType.PAIRWISE_T_TESTS;
        // The worker thread posts its progress into this dialog and closes it in its finally
        // block.
        final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "importing data into R", false);
        prog_dlg.setLocationRelativeTo(this); // position dialog
        prog_dlg.setVisible(true);
        System.out.println("1!");

        // Flattens the groups into one list for ExpressionDataWriter; a data set placed in two
        // groups appears in it twice.
        List<DbDataSetDescr> dset_descrs = new ArrayList<DbDataSetDescr>();
        for (Set<DbDataSetDescr> grp : dset_grps) {
            dset_descrs.addAll(grp);
        }

        // Log base handed both to the writer and to doSAMTests, fixed at 2 here.
        final Double log_base = new Double(2);

        final boolean sub_bgs = true;

        // When more than one array type is involved, only the single cross-array match field is
        // loaded. Otherwise the user's gene id choices are loaded, and that list always ends with
        // SPOTID.
        final boolean multiple_arraytypes_involved = areMultipleArrayTypesInvolved();
        final List<String> sel_geneid_types = multiple_arraytypes_involved ?
                Collections.singletonList(getCrossArrayTypeMatchField()) :
                getGeneIdTypesToLoadForSingleArrayType();
        final boolean exclude_negatively_flagged_spots = false;

        final SigGeneList gl_filter = RInterfaceLaunchPanel.this.geneListFilter;
        final String gl_filter_matchfield = RInterfaceLaunchPanel.this.geneListFilterMatchField;
        // Created before the thread starts, so a failure here reaches the export button's
        // IOException handler.
        final File data_file =
                ArrayTrackDesk.getSharedInstance().createTempFile("RInterface");
        System.out.println("2!");

        Thread t = new Thread() {
            public void run() {
                try {
                    prog_dlg.post("Retrieving data...");
                    ExpressionDataWriter expr_data_writer =

                            new ExpressionDataWriter(dset_descrs, gl_filter, gl_filter_matchfield,
                                    sel_geneid_types, log_base, null,
                                    true, false, false, false);
                    // The code that follows treats entry i of the returned column list as column i
                    // of the written file.
                    OutputStream os = new FileOutputStream(data_file);
                    List<? extends ExprDataColDescr> output_col_specs = expr_data_writer.writeExpressionData(os, prog_dlg);
                    os.close();
                    // A cancel during writing ends the thread here, and the finally block still
                    // closes the dialog.
                    if (prog_dlg != null && prog_dlg.isCanceled())
                        return;
                    prog_dlg.post("Importing data ......");

                    final List<String> output_col_names = new ArrayList<String>(output_col_specs.size());
                    for (ExprDataColDescr col_spec : output_col_specs) {
                        output_col_names.add(col_spec.getColumnName());
                    }
                    final List<List<DataSetCixs>> grps_cixs = new ArrayList<List<DataSetCixs>>();
                    final List<List<DbDataSetDescr>> grps_dsets = new ArrayList<List<DbDataSetDescr>>();
                    // One empty list per group, so list indices line up with dset_grps.
                    for (int i = num_grps - 1; i >= 0; i--) { // fill in grps_cixs & grps_dsets lists with one list per group
                        grps_cixs.add(new ArrayList<DataSetCixs>());
                        grps_dsets.add(new ArrayList<DbDataSetDescr>());
                    }
                    final Set<Integer> negate_cixs = new HashSet<Integer>(); // columns to negate
                    final Set<Integer> geneid_cixs = new HashSet<Integer>();
                    int num_cols = output_col_specs.size();
                    Map<DbDataSetDescr, Integer> dset_to_nctrflag_cix = new HashMap<DbDataSetDescr, Integer>();
                    Map<DbDataSetDescr, Integer> dset_to_origflag_cix = new HashMap<DbDataSetDescr, Integer>();
                    // Columns with no source data set are gene id columns and are skipped. If a
                    // data set has more than one flag column of the same category, the last one
                    // wins because put overwrites.
                    for (int cix = 0; cix < num_cols; cix++) {    // setup flag mappings
                        ExprDataColDescr col_spec = output_col_specs.get(cix);
                        DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
                        if (dset == null)    // gene id column?
                            continue;
                        if (col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.FLAG_MFR)
                            dset_to_origflag_cix.put(dset, Integer.valueOf(cix));
                        else if (col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.FLAG_NCTR)
                            dset_to_nctrflag_cix.put(dset, Integer.valueOf(cix));
                    }
                    // Each non-flag column from a data set becomes a DataSetCixs carrying its flag
                    // column indexes, or -1 when a flag column is absent. Columns without a data
                    // set are kept as gene id columns only when SpotGeneIds knows their name.
                    for (int cix = 0; cix < num_cols; cix++) {
                        ExprDataColDescr col_spec = output_col_specs.get(cix);
                        DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
                        if (dset != null) {
                            if (col_spec.isFlagColumn())
                                continue;   // skip flag column            
                            // Groups are searched from last to first and the loop stops at the
                            // first hit. For example, a data set in groups 0 and 2 is assigned
                            // only to group 2.
                            for (int grp_ix = num_grps - 1; grp_ix >= 0; grp_ix--) {
                                if (dset_grps.get(grp_ix).contains(dset)) {
                                    DataSetCixs dset_cixs = new DataSetCixs();
                                    dset_cixs.dataCix = cix;
                                    Integer flag_cix = dset_to_nctrflag_cix.get(dset);
                                    dset_cixs.intFlagCix = flag_cix != null ? flag_cix.intValue() : -1;
                                    Integer origflag_cix = dset_to_origflag_cix.get(dset);
                                    dset_cixs.origFlagCix = origflag_cix != null ? origflag_cix.intValue() : -1;
                                    grps_cixs.get(grp_ix).add(dset_cixs);
                                    grps_dsets.get(grp_ix).add(dset);
                                    // Columns of data sets that need a channel swap are negated
                                    // when doSAMTests reads their values.
                                    if (channel_swap_dsets.contains(dset))
                                        negate_cixs.add(Integer.valueOf(cix));
                                    break;
                                }
                            }
                        } else if (SpotGeneIds.getGeneIdTypeCodeForName(col_spec.getColumnName()) != -1)
                            geneid_cixs.add(Integer.valueOf(cix));
                    }

                    if (prog_dlg != null && prog_dlg.isCanceled())
                        return;

                    // The final false keeps negatively flagged spots in the output.
                    doSAMTests(data_file, output_col_names, grps_cixs, log_base, negate_cixs, geneid_cixs, new HashSet<String>(sel_geneid_types), false);

                } catch (UserCanceledException e) {
                } catch (IOException ioe) {
                    Utils.postDialog("Error reading temporary data file:\n" + ioe.getMessage(),
                            "Error Reading File", JOptionPane.ERROR_MESSAGE);
                } catch (NumberFormatException e) {
                    // Number format and interruption errors are only printed. Interruption is how
                    // startprocessSAMR reports that R was missing, being installed, or could not
                    // process the data, after it has already shown its own message.
                    System.out.println(e.getMessage());
                } catch (InterruptedException e) {
                    System.out.println(e.getMessage());
                } catch (OutOfMemoryError e) {
                    // An out-of-memory error while reading or writing the data ends the export
                    // with this message.
                    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "The data size is too big, please quit your other software or report it to your administrator. ",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                } catch (SQLException se) {
                    Utils.postDialog("Database access error:\n" + se.getMessage(), "Error Fetching Data", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Runs on every exit path, including the early returns after a cancel.
                    if (prog_dlg != null)
                        prog_dlg.postClose();
                }
            }
        };
        t.start(); // launch the fetch data thread
    }

    /**
     * Reads the written data file line by line and writes a second temp file for R. That file
     * holds a header row, a class row of 1-based group numbers, and one row per spot. Each spot
     * row has the gene id from column 5 followed by every group's values in group order, with NaN
     * and infinite values written as NAN. The method then records the table size in the static
     * counters and starts R on the file.
     */
    public void doSAMTests(File data_file, List<String> all_file_col_names, List<List<DataSetCixs>> grps_cixs,
                           Double log_base, Set<Integer> negate_cixs, Set<Integer> geneid_cixs, Set<String> gene_id_types_to_load,
                           boolean exclude_negatively_flagged_spots)
            throws IOException, NumberFormatException, InterruptedException, OutOfMemoryError {

        // Two or fewer groups select the t-test engine; more select ANOVA.
        final boolean is_ttest = grps_cixs.size() <= 2;
        final String tests_type = is_ttest ? "T-Test" : "ANOVA";
        int num_cols = all_file_col_names.size();
        int num_grps = grps_cixs.size();
        // Sized by all columns, but only the first ix entries get filled, one per data column
        // placed in a group.
        int[] grp_assign_SAM = new int[num_cols];
        int ix = 0;
        // map column indexes to group assignments
        Map<Integer, IntPair> datacix_to_grpassignment = new HashMap<Integer, IntPair>(); // map: data-column-indexes -> (group, position within group)
        Map<Integer, IntPair> flagcix_to_grpassignment = new HashMap<Integer, IntPair>(); // map: flag-column-indexes -> (group, position within group)
        Map<Integer, IntPair> origflagcix_to_grpassignment = new HashMap<Integer, IntPair>(); // map: original-flag-column-indexes -> (group, position within group)
        // Records (group, position within group) for each data column, and the same pair for its
        // flag columns. grp_assign_SAM gets the group index in group-major order; for example,
        // groups of sizes 2 and 3 give 0, 0, 1, 1, 1.
        for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
            for (int dset_ix_within_grp = grps_cixs.get(grp_ix).size() - 1;
                 dset_ix_within_grp >= 0; dset_ix_within_grp--) {
                DataSetCixs dset_cixs = grps_cixs.get(grp_ix).get(dset_ix_within_grp);
                IntPair grp_assignment = new IntPair(grp_ix, dset_ix_within_grp);
                datacix_to_grpassignment.put(Integer.valueOf(dset_cixs.dataCix), grp_assignment);
                if (dset_cixs.intFlagCix != -1)
                    flagcix_to_grpassignment.put(Integer.valueOf(dset_cixs.intFlagCix), grp_assignment);
                if (dset_cixs.origFlagCix != -1)
                    origflagcix_to_grpassignment.put(Integer.valueOf(dset_cixs.origFlagCix), grp_assignment);
                grp_assign_SAM[ix] = grp_ix;
                ix++;
            }
        }

        boolean[] is_geneid_cix = new boolean[num_cols];
        for (int cix : geneid_cixs)
            is_geneid_cix[cix] = true;
        // With zero or one group the extra slots stay null. Every loop below stops at num_grps, so
        // those slots are never read.
        double[][] grp_datas = new double[Math.max(num_grps, 2)][]; // at least two slots
        for (int grp_ix = 0; grp_ix < num_grps; grp_ix++)
            grp_datas[grp_ix] = new double[grps_cixs.get(grp_ix).size()];
        int[][] grp_flags = new int[num_grps][];
        String[][] grp_origflags = new String[num_grps][];
        for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
            grp_flags[grp_ix] = new int[grps_cixs.get(grp_ix).size()];
            grp_origflags[grp_ix] = new String[grps_cixs.get(grp_ix).size()];
        }
        boolean[] negate_col = new boolean[num_cols];
        if (negate_cixs != null)
            for (int cix : negate_cixs)
                negate_col[cix] = true;
        double[][] avg_channels = new double[num_grps][];
        for (int grp_ix = 0; grp_ix < num_grps; grp_ix++)
            avg_channels[grp_ix] = new double[grps_cixs.get(grp_ix).size()];
        List<Object[]> row_datas = new ArrayList<Object[]>(5000);
        ISignificanceTestEngine test_engine = is_ttest ?
                (ISignificanceTestEngine) new TTestEngine() : (ISignificanceTestEngine) new ANOVAEngine();
        // The first line of the data file is a header and is skipped. Every later line is one spot
        // row of tab-separated fields.
        BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(data_file)));

        is.readLine();  // skip column names
        char delim = '\t';
        String delims = String.valueOf(delim);
        int col_cix;
        File sam_data_file = null;

        // Created in the default temp directory and removed when the JVM exits. Only its name is
        // passed on to R, and R resolves that name against the working directory chosen in
        // startprocessSAMR.
        sam_data_file = File.createTempFile("RInterface", ".txt");

        sam_data_file.deleteOnExit();
        File doSAMOutput_file = sam_data_file;


        PrintWriter output_SAM = new PrintWriter(new FileWriter(doSAMOutput_file));
        col_cix = 0;
        // Header row: each column contributes one trailing tab. The gene id column at index 5 also
        // writes its name first, and each data column placed in a group writes its name with the
        // first and last character removed.
        for (String col_name : all_file_col_names) {
            String hN = "";
            String hydNameCol = "";
            if (is_geneid_cix[col_cix]) {
                if (col_cix == 5)
                    if (all_file_col_names.get(col_cix) != null)
                        output_SAM.print(all_file_col_names.get(col_cix) + "\t");
            } else {
                IntPair grp_assignment;
                if ((grp_assignment = datacix_to_grpassignment.get(Integer.valueOf(col_cix))) != null) {
                    hN = all_file_col_names.get(col_cix);

                }
            }
            // Names of length zero or one are written unchanged.
            if (hN.length() > 1) {
                hydNameCol = hN.substring(1, hN.length() - 1);
                output_SAM.print(hydNameCol + "\t");
            } else {
                output_SAM.print(hN + "\t");
            }

            col_cix++;
        }
        output_SAM.print("\n");
        // Shifts the group numbers to start at 1 for the class row. For example, groups of sizes 2
        // and 3 give class 1 1 2 2 2.
        for (int ix_SAM = 0; ix_SAM < ix; ix_SAM++) {
            grp_assign_SAM[ix_SAM] = grp_assign_SAM[ix_SAM] + 1;
        }
        output_SAM.print("class\t");
        for (int ix_SAM = 0; ix_SAM < ix; ix_SAM++) {
            output_SAM.print(grp_assign_SAM[ix_SAM] + "\t");
        }
        output_SAM.print("\n");
        int num_genes = 0;
        String line;
        while ((line = is.readLine()) != null) {
            SpotGeneIds spot_gene_ids = new SpotGeneIds();
            // The per-group arrays are reset to NaN, 0 and null for each line, so a column missing
            // from a row reads as NaN rather than the previous row's value.
            for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
                Arrays.fill(grp_datas[grp_ix], Double.NaN);
                Arrays.fill(grp_flags[grp_ix], 0);
                Arrays.fill(grp_origflags[grp_ix], null);
                Arrays.fill(avg_channels[grp_ix], Double.NaN);
            }
            int negative_flag_count_this_row = 0;
            // Delimiters come back as tokens so that empty fields still advance the column index.
            // For a\t\t3 the tokens are a, tab, tab, 3, so a lands in column 0 and 3 in column 2.
            StringTokenizer tkr = new StringTokenizer(line, delims, true);
            int cix = 0;
            while (tkr.hasMoreTokens()) {
                String tok = tkr.nextToken();
                if (tok.length() == 1 && delim == tok.charAt(0)) {  // delimiter: advance to next column
                    cix++;
                    continue;
                }

                // A gene id value is stored only for types the caller asked to load, and only
                // column 5 is copied into the output row.
                if (is_geneid_cix[cix]) {
                    String geneid_val = tok.trim();
                    if (geneid_val != null && gene_id_types_to_load.contains(all_file_col_names.get(cix)))
                        spot_gene_ids.set(SpotGeneIds.getGeneIdTypeCodeForName(all_file_col_names.get(cix)), geneid_val);
                    if (geneid_val != null && cix == 5)
                        output_SAM.print(geneid_val + "\t");
                } else {
                    IntPair grp_assignment;
                    // Data columns are looked up before flag columns, and a column found in none
                    // of the three maps is ignored.
                    if ((grp_assignment = datacix_to_grpassignment.get(Integer.valueOf(cix))) != null) {
                        String val_str = tok.trim();
                        double parsed_val;
                        double embedded_numerator = Double.NaN, embedded_denominator = Double.NaN;
                        // An unparsable value becomes NaN instead of failing the whole row.
                        try {
                            ParsedExpressionValue parsed_expr = ParsedExpressionValue.fromString(val_str);
                            parsed_val = parsed_expr.getExpressionValue();
                            embedded_numerator = parsed_expr.getEmbeddedRatioNumerator();
                            embedded_denominator = parsed_expr.getEmbeddedRatioDenominator();
                        } catch (NumberFormatException nfe) {
                            parsed_val = Double.NaN;
                        }
                        boolean negate = negate_col[cix];
                        // For example, 1.5 in a swapped column is stored as -1.5, while NaN stays
                        // NaN.
                        final double val = negate ? -parsed_val : parsed_val;
                        final int grp_ix = grp_assignment.first;
                        final int dset_ix_within_grp = grp_assignment.second;
                        grp_datas[grp_ix][dset_ix_within_grp] = val;
                        // For a finite value, the channel average is the mean of the embedded
                        // numerator and denominator (100 and 300 give 200). When there is no
                        // denominator, it is the numerator alone.
                        if (Common.isFiniteNum(val))
                            avg_channels[grp_ix][dset_ix_within_grp] = Double.isNaN(embedded_denominator) ?
                                    embedded_numerator : (embedded_numerator + embedded_denominator) / 2D;
                        else
                            avg_channels[grp_ix][dset_ix_within_grp] = Double.NaN;
                    } else if ((grp_assignment = flagcix_to_grpassignment.get(Integer.valueOf(cix))) != null) {
                        int grp_ix = grp_assignment.first;
                        int dset_ix_within_grp = grp_assignment.second;
                        String flag_val = tok.trim();
                        try {
                            // A flag that does not parse is reported, and the reset value 0 stays
                            // in place.
                            int flag = Integer.parseInt(flag_val);
                            grp_flags[grp_ix][dset_ix_within_grp] = flag;
                            if (flag < 0)
                                negative_flag_count_this_row++;
                        } catch (NumberFormatException nfe) {
                            System.err.println("Couldn't parse flag value \"" + flag_val + "\" - not a valid number");
                        }
                    } else if ((grp_assignment = origflagcix_to_grpassignment.get(Integer.valueOf(cix))) != null) {
                        int grp_ix = grp_assignment.first;
                        int dset_ix_within_grp = grp_assignment.second;
                        String flag_val = tok.trim();
                        grp_origflags[grp_ix][dset_ix_within_grp] = flag_val;
                    }
                }
            }
            // Negatively flagged spots become missing values only when the caller asks for it.
            if (exclude_negatively_flagged_spots)
                for (int grp_ix = 0; grp_ix < num_grps; grp_ix++)
                    for (int dset_ix_within_grp = grp_flags[grp_ix].length - 1;
                         dset_ix_within_grp >= 0; dset_ix_within_grp--)
                        if (grp_flags[grp_ix][dset_ix_within_grp] < 0)
                            grp_datas[grp_ix][dset_ix_within_grp] = Double.NaN;  // if negative spot flag, exclude this data
            // Values are written group by group and by position within each group, matching the
            // class row: all of group 1 first, then group 2, and so on.
            for (int grp_ix = 0; grp_ix < num_grps; grp_ix++)
                for (int dset_ix_within_grp = 0; dset_ix_within_grp < grp_datas[grp_ix].length; dset_ix_within_grp++) {
                    double tmp_SAM = grp_datas[grp_ix][dset_ix_within_grp];
                    // NaN and infinite values, which include unparsed entries and excluded spots,
                    // are written as the text NAN.
                    if (Double.isNaN(tmp_SAM) || Double.isInfinite(tmp_SAM))
                        output_SAM.print("NAN" + "\t");
                    else
                        output_SAM.print(tmp_SAM + "\t");
                }
            output_SAM.print("\n");

            num_genes++;
        }
        // Closing flushes the PrintWriter, and the file must be complete before R reads it.
        output_SAM.close();


        NUM_COL_DATA = ix;

        NUM_ROW_DATA = num_genes + 3;
        // When R cannot be used, startprocessSAMR throws InterruptedException, which propagates to
        // the caller.
        if (sam_data_file != null) {
            startprocessSAMR(sam_data_file.getName());
        }
    }

    /**
     * Maps the current group count to a test type: three or more give ANOVA, two a t-test, one a
     * one-sample t-test, and none NONE. In every case the indicator label is set to the SAM text.
     */
    protected void updateTestType() {
        int num_grps = this.dsetGrpsSelPnl.getGroupSelections().size();
        if (num_grps >= 3)
            this.testType = ToxDataSignificanceTestLaunchPanel.TestType.ANOVA;
        else if (num_grps == 2)
            this.testType = ToxDataSignificanceTestLaunchPanel.TestType.T_TEST;
        else if (num_grps == 1)
            this.testType = ToxDataSignificanceTestLaunchPanel.TestType.ONE_SAMPLE_T_TEST;
        else
            this.testType = ToxDataSignificanceTestLaunchPanel.TestType.NONE;
        this.fixedTestTypeIndicatorLabel.setText("Significance analysis of microarrays (SAM)");
    }

    //SAM_Method
    protected void updateSAMType() {
        int num_grps = this.dsetGrpsSelPnl.getGroupSelections().size();
        // The flag below is false for two-class unpaired, one-class and multiclass, and true for
        // every other choice, including None.
        this.SAM_TYPE = (String) this.samMethodsChoice.getSelectedItem();
        if ((SAM_TYPE == "Two class unpaired") || (SAM_TYPE == "One class") || (SAM_TYPE == "Multiclass"))
            isSAMdsetGrpsSelected = false;
        else
            isSAMdsetGrpsSelected = true;
        this.fixedTestTypeIndicatorLabel.setText("Significance analysis of microarrays (SAM)");
    }

    /**
     * Follows the same rule as updateSAMType, but takes the method name from the caller instead of
     * the combo box.
     */
    protected void updateSAMMethod(String SAMMethodName) {
        this.SAM_TYPE = SAMMethodName;
        if ((SAM_TYPE == "Two class unpaired") || (SAM_TYPE == "One class") || (SAM_TYPE == "Multiclass"))
            isSAMdsetGrpsSelected = false;
        else
            isSAMdsetGrpsSelected = true;
    }


    /**
     * Brings the controls in line with the current groups. The export button needs at least one
     * group. The cross-array match panel is shown when the groups mix array types, and the
     * single-array-type checkboxes are shown otherwise. Every call also resets the Welch
     * preference to true.
     */
    protected void enableDisableOptions() {
        this.twoGroupMethodPreferenceIsWelch = true;
        int num_grps = this.dsetGrpsSelPnl.getGroupSelections().size();
        this.doTestsBtn.setEnabled(num_grps > 0);
        this.doTestsBtn.setText(num_grps > 0 ? "Export data to R ....." : "<<Must select data!>>");
        boolean multiple_arraytypes_involved = areMultipleArrayTypesInvolved();
        this.crossArrayTypeMatchingPanel.setVisible(multiple_arraytypes_involved);
        this.geneIdTypesToLoadForSingleArrayTypePanel.setVisible(!multiple_arraytypes_involved);
    }

    /**
     * Returns true as soon as a second distinct array type is seen across all groups. No groups,
     * or a single array type, give false.
     */
    protected boolean areMultipleArrayTypesInvolved() {
        List<Set<DbDataSetDescr>> dset_grps = this.dsetGrpsSelPnl.getGroupSelections();
        Set<String> arraytypes = new HashSet<String>();
        for (Set<DbDataSetDescr> dset_grp : dset_grps) {
            for (DbDataSetDescr dset : dset_grp) {
                arraytypes.add(dset.arrayType());
                if (arraytypes.size() > 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * For two groups of 3 and 4 data sets this returns "2 groups, sizes = [3, 4]". With no groups
     * it returns "0 groups, sizes = []".
     */
    public String getGroupCountsDescription() {
        List<Set<DbDataSetDescr>> grp_sels = this.dsetGrpsSelPnl.getGroupSelections();
        StringBuilder grps_descr_str = new StringBuilder();
        grps_descr_str.append(grp_sels.size() + " groups, sizes = [");
        for (int grp_ix = 0; grp_ix < grp_sels.size(); grp_ix++) {
            if (grp_ix != 0)
                grps_descr_str.append(", ");
            grps_descr_str.append(grp_sels.get(grp_ix).size());
        }
        grps_descr_str.append("]");
        return grps_descr_str.toString();
    }

    public JMenuBar getMenuBar() {
        return this.menuBar;
    }

    /**
     * Returns the selected types in the order of SpotGeneIds.GENEID_NAMES, keeping only those in
     * the selection set. SPOTID is then appended whatever the set holds.
     */
    public List<String> getGeneIdTypesToLoadForSingleArrayType() {
        List<String> geneid_types = new ArrayList<String>(Arrays.asList(SpotGeneIds.GENEID_NAMES));
        geneid_types.retainAll(this.geneIdTypesToLoadForSingleArrayType);
        // always include spot id
        geneid_types.add("SPOTID");
        return geneid_types;
    }

    public String getCrossArrayTypeMatchField() {
        return (String) this.crossArrayTypeMatchFieldCombo.getSelectedItem();
    }

    /**
     * Return a map of settings for the current statistical test type.
     *
     * @return A map of settings for the current statistical test type.
     */
    public Map<String, Object> getTestOptions()
            throws NumberFormatException {
        Map<String, Object> opts = new HashMap<String, Object>();
        // Two-group and pairwise t-tests get the theoretical t-distribution p-value method
        // together with the Welch test. A one-sample test compares against a mean of 0, and every
        // other type returns an empty map.
        if (this.testType == ToxDataSignificanceTestLaunchPanel.TestType.T_TEST
                || this.testType == ToxDataSignificanceTestLaunchPanel.TestType.PAIRWISE_T_TESTS) {
            TTestEngine.PValueMethod pvals_method = TTestEngine.PValueMethod.THEORETICAL_TDIST;
            opts.put(TTestEngine.OPT_PVALMETHOD, pvals_method);
            if (pvals_method == TTestEngine.PValueMethod.PERMUTATIONS) {
                long perms_limit = 200;
                opts.put(TTestEngine.OPT_PERMS_LIMIT, Long.valueOf(perms_limit));
            } else
                opts.put(TTestEngine.OPT_TESTMETHOD, TTestEngine.TestMethod.WELCH);
        } else if (this.testType == ToxDataSignificanceTestLaunchPanel.TestType.ONE_SAMPLE_T_TEST) {
            opts.put(TTestEngine.OPT_SINGLE_GROUP_COMPARISON_MEAN, Double.valueOf(0));
        }
        return opts;
    }

    /**
     * A null result from the prompt means the user cancelled, and the current filter is kept.
     */
    protected void promptSetGeneListFilter(List<DbDataSetDescr> dset_descrs) {
        Pair<SigGeneList, String> gl_and_matchfield =
                SigGeneListFilterPanel.promptGetGeneListAndMatchField(dset_descrs,
                        this.geneListFilter, this.geneListFilterMatchField, SigGeneListFilterPanel.SourcesOption.FILE_OR_DB);
        if (gl_and_matchfield == null)
            return;
        setGeneListFilter(gl_and_matchfield.fst(), gl_and_matchfield.snd());
    }

    /**
     * A null list clears the filter: the button shows <all genes> and the match field label is
     * emptied. Otherwise the label shows the match field after a comma.
     */
    public void setGeneListFilter(SigGeneList gl, String match_field) {
        this.geneListFilter = gl;
        this.geneListFilterMatchField = match_field;
        this.geneListFilterButton.setText(this.geneListFilter == null ? "<all genes>" :
                this.geneListFilter.getBriefIdentifyingString());
        if (this.geneListFilter == null)
            this.geneListFilterMatchFieldLabel.setText("");
        else
            this.geneListFilterMatchFieldLabel.setText(", matching on " + this.geneListFilterMatchField);
    }

    /**
     * Gets list of groups, each of which is a list of the column names for the values associated
     * with that group in the given list of all columns
     *
     * @param all_col_names shared list for all columns
     * @param grps_cixs     map of group assignment to column indexes in <code>all_col_names</code>
     *                      that group values
     */
    public static List<List<String>> getGroupsColumnNames(List<String> all_col_names, List<List<DataSetCixs>> grps_cixs) {
        // For example, data columns 3 and 5 in group 0 and column 7 in group 1 give [[name3,
        // name5], [name7]].
        List<List<String>> grps_col_names = new ArrayList<List<String>>(grps_cixs.size());
        for (List<DataSetCixs> cixs : grps_cixs) {
            List<String> col_names = new ArrayList<String>(cixs.size());
            for (DataSetCixs data_col_sel : cixs)
                col_names.add(all_col_names.get(data_col_sel.dataCix));
            grps_col_names.add(col_names);
        }
        return grps_col_names;
    }

    /**
     * Unlike getGroupsColumnNames, the grouping here comes from setGrpAssign, and grps_cixs is one
     * flat list. Each index from setGrpAssign picks an entry of that list and takes the name of
     * its data column. When setGrpAssign returns no groups, the result is empty.
     */
    public List<List<String>> getSAMGroupsColumnNames(List<String> all_col_names, List<DataSetCixs> grps_cixs) {
        List<List<Integer>> grpMat = setGrpAssign();
        List<List<String>> grps_col_names = new ArrayList<List<String>>(grpMat.size());

        for (List<Integer> LI : grpMat) {
            List<String> col_names = new ArrayList<String>(LI.size());
            for (Integer int_mat : LI)
                col_names.add(all_col_names.get(grps_cixs.get(int_mat).dataCix));
            grps_col_names.add(col_names);
        }
        return grps_col_names;
    }

    /**
     * Applies the setGrpAssign index groups to a flat list of data set descriptors. For example,
     * indices [[0, 2], [1]] over [A, B, C] give [[A, C], [B]].
     */
    public List<List<DbDataSetDescr>> grpAssignTransfer(List<DbDataSetDescr> grps_cixx) {

        List<List<Integer>> grpMat = setGrpAssign();


        List<List<DbDataSetDescr>> grps_col_names = new ArrayList<List<DbDataSetDescr>>(grps_cixx.size());

        for (List<Integer> LI : grpMat) {
            List<DbDataSetDescr> col_names = new ArrayList<DbDataSetDescr>(LI.size());
            for (Integer int_mat : LI)
                col_names.add(grps_cixx.get(int_mat));
            grps_col_names.add(col_names);
        }
        return grps_col_names;
    }


    /**
     * Derives index groups from the SAM selection panel's rows, using each row's first value and
     * the current SAM_TYPE. The cast throws ClassCastException unless the selection panel is a
     * SAMToxDataSelectionPanel. No selections, or a method not handled below, give an empty list.
     */
    protected List<List<Integer>> setGrpAssign() {
        List<List<Integer>> grpMat = new ArrayList<List<Integer>>();
        List<List<Double>> grp = ((SAMToxDataSelectionPanel) this.dsetGrpsSelPnl).getSAMGroupSelections();

        if (grp.size() != 0) {
            // Quantitative and one-class timecourse produce a single group of every index except
            // 0; for example, four rows give [1, 2, 3].
            if ((SAM_TYPE == QUANTITATIVE) || (SAM_TYPE == ONE_CLASS_TIMECOURSE)) {
                List<Integer> ID = new ArrayList<Integer>();
                for (int i = 1; i < grp.size(); i++)
                    ID.add(i);
                grpMat.add(ID);
            }
            // Survival and two-class unpaired timecourse split rows by whether their first value
            // equals row 0's first value. For example, first values 1, 2, 1 give [[0, 2], [1]].
            // The == below unboxes to double, so the comparison is numeric.
            if ((SAM_TYPE == SURVIVAL) || (SAM_TYPE == TWO_CLASS_UNPAIRED_TIMECOURSE)) {
                double dds0 = grp.get(0).get(0);
                List<Integer> DD1 = new ArrayList<Integer>();
                List<Integer> DD2 = new ArrayList<Integer>();
                int index = 0;
                for (List<Double> dds1 : grp) {
                    if (dds1.get(0) == dds0) {
                        DD1.add(index);
                    } else {
                        DD2.add(index);
                    }
                    index++;
                }
                grpMat.add(DD1);
                grpMat.add(DD2);
            }
            // Two-class paired and paired timecourse put rows with a positive first value in the
            // first group and all others in the second. For example, 1, -1, 2, -2 give [[0, 2],
            // [1, 3]], and a zero falls into the second group.
            if ((SAM_TYPE == TWO_CLASS_PAIRED) || (SAM_TYPE == TWO_CLASS_PAIRED_TIMECOURSE)) {
                int index = 0;
                List<Integer> DDT1 = new ArrayList<Integer>();
                List<Integer> DDT2 = new ArrayList<Integer>();
                for (List<Double> ddt1 : grp) {
                    if (ddt1.get(0) > 0)
                        DDT1.add(index);
                    else
                        DDT2.add(index);
                    index++;
                }
                grpMat.add(DDT1);
                grpMat.add(DDT2);
                return grpMat;
            }

        }
        return grpMat;

    }

    /**
     * Maps each known test type to display text, and throws IllegalArgumentException for any other
     * value.
     */
    protected String getTestTypeDescription() {
        if (this.testType == ToxDataSignificanceTestLaunchPanel.TestType.NONE)
            return "T-Test/ANOVA/Pairwise T-Tests: No group selections";
        else if (this.testType == ToxDataSignificanceTestLaunchPanel.TestType.ANOVA)
            return "ANOVA";
        else if (this.testType == ToxDataSignificanceTestLaunchPanel.TestType.ONE_SAMPLE_T_TEST)
            return "One Sample T-Test";
        else if (this.testType == ToxDataSignificanceTestLaunchPanel.TestType.T_TEST)
            return "T-Test";
        else if (this.testType == ToxDataSignificanceTestLaunchPanel.TestType.PAIRWISE_T_TESTS)
            return "Pairwise T-Tests";
        else if (this.testType == ToxDataSignificanceTestLaunchPanel.TestType.SAM_TESTS)
            return "SAM-Tests";
        else
            throw new IllegalArgumentException("Unrecognized test type: " + this.testType);
    }

    /**
     * Column indexes in the exported data file for one data set's values and its two flag columns.
     * A value of -1 means the column does not exist, and doSAMTests registers only flag indexes
     * that are not -1.
     */
    public static class DataSetCixs {
        public int dataCix = -1;
        public int intFlagCix = -1;
        public int origFlagCix = -1;
    }

    /**
     * Checks for a local R install, writes the R script into the desk's temp directory, runs it,
     * and opens R there. Each failure handled here ends in an InterruptedException after a message
     * to the user.
     */
    public void startprocessSAMR(String sam_dataFile) throws InterruptedException {
        final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "start to process data using SAMR", false);
        String r_home = BioCInstaller.getLocalBioCHome().getPath();
        try {
            boolean is_local_BioCInstalled = BioCInstaller.isLocalBioCInstalled();
            // The install offer is made only on Windows; elsewhere the method carries on with
            // whatever is at the local R home.
            if (!is_local_BioCInstalled
                    && ArrayTrackDesk.getSharedInstance().getPlatform() == ArrayTrackDesk.Platform.Windows) {
                int opt = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
                        "This function requires a BioConductor & SAM installation.\n" +
                                "Click OK to install them locally now (~130Mb download).\n" +
                                "After the install completes you can retry the current function.");
                if (opt == JOptionPane.OK_OPTION) {
                    BioCInstaller.launchBioCInstaller();
                    // Thrown after starting the installer so that the caller stops here and the
                    // user can retry once the install is done. None of the handlers below catches
                    // it.
                    throw new InterruptedException("R is installed and processing can continue");
                } else {
                    // Signals a declined install. It is caught below and turned into a message
                    // plus an InterruptedException.
                    throw new java.lang.ArrayIndexOutOfBoundsException("R is not installed and processing can not continue");
                }
            }

            // Paths of the batch runner and the GUI under the R home's bin directory.
            String r_cmd = r_home + File.separator + "bin" + File.separator + "Rcmd";
            String rgui_cmd = r_home + File.separator + "bin" + File.separator + "Rgui";
            // This directory becomes R's working directory. The script, the saved .RData, and the
            // data file name given to read.table are all resolved relative to it.
            String temp = ArrayTrackDesk.getSharedInstance().getTempFileDir(true);
            File work_dir = new File(temp);
            String SAMTP = this.SAM_TYPE;

            String cmdRFile = createRCommandFile(work_dir, SAMTP, sam_dataFile);
            processFilesInDir(work_dir, r_cmd, rgui_cmd, r_home, cmdRFile);

        } catch (IOException ex) {

            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Sorry! The current version of SAM can not handle your data, please report it to your administrator. ",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            throw new InterruptedException("The current version of SAM can not handle your data");

        } catch (java.lang.ArrayIndexOutOfBoundsException ex1) {
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Sorry! R/SAM was not installed in your computer, please report it to your administrator. ",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            throw new InterruptedException("R/SAM was not installed in your computer");
        }

    }

    /**
     * Writes a small R script into path and returns only its file name. The script sets the user's
     * variable to 0, reads the data file into it with a header row, and catches a read error so
     * the variable keeps the 0. It then calls q() unless the variable holds a matrix. Any failure
     * is rethrown as an IOException with a fixed message.
     */
    public static String createRCommandFile(File path, String SAMTYPE, String sam_dataFile) throws IOException {

        try {
            // createTempFile is used only to obtain a unique name. The file it creates sits in the
            // default temp directory, and the script itself is written to a file of that name
            // inside path.
            String sam_RFile = File.createTempFile("cmd", ".R").getName();
            File cmdf = new File(path, sam_RFile);
            cmdf.deleteOnExit();
            FileWriter cmdw = new FileWriter(cmdf);
            String Rcmd = Rvariable + "=0 ;\n";
            Rcmd += "tryCatch(" + Rvariable + "<-read.table(\"" + sam_dataFile + "\",header =TRUE),";
            Rcmd += "error = function(e) e);if (is.matrix(" + Rvariable + ")) a=0 else q();\n";
            Rcmd += "rm(a);\n";
            cmdw.write(Rcmd);
            cmdw.close();
            // .RData in path is the workspace that R BATCH saves under --save; it is marked for
            // deletion when the JVM exits.
            File Rworkspace = new File(path, ".RData");
            Rworkspace.deleteOnExit();
            System.out.println("RFile:" + Rworkspace);
            return sam_RFile;
        } catch (Exception ex) {
            throw new IOException("cmd.R create failed!");
        }
    }


    /**
     * Runs the script with R BATCH in work_dir and blocks until it finishes, then starts an
     * interactive R in the same directory without waiting. --save makes the batch run write .RData
     * and --restore makes the runs load it, which is how the variable reaches the interactive
     * session.
     */
    public static void processFilesInDir(File work_dir, String r_cmd, String rgui_cmd, String r_home, String cmdFile)
            throws IOException {
        try {
            String[] env = null;
            boolean is_win = ArrayTrackDesk.getSharedInstance().getPlatform() == ArrayTrackDesk.Platform.Windows;

            // Outside Windows the batch run gets an explicit environment with HOME, R_HOME and
            // R_SHARE_DIR, and passing an array replaces the whole inherited environment. On
            // Windows env stays null, so the child inherits the JVM's environment.
            if (!is_win) {
                env = r_home != null ? new String[]{"HOME=" + System.getProperty("user.home"),
                        "R_HOME=" + r_home, "R_SHARE_DIR=" + r_home + File.separator + "share"}
                        : null;
            }
            Process p = Runtime.getRuntime().exec(new String[]{r_cmd, "BATCH", "--slave", "--vanilla", "--internet2",
                    "--save", "--restore", cmdFile,}, env, work_dir);
            // Blocking here means .RData has been written before the interactive R tries to
            // restore it.
            p.waitFor();
            // Rgui is started without waiting, so this method returns while the GUI is still open.
            // Outside Windows there is no Rgui: R opens in a terminal window (with the desk's
            // environment, for the display) and restores the same .RData.
            Runtime.getRuntime().exec(is_win ? new String[]{rgui_cmd} : new String[]{"x-terminal-emulator", "-e", r_home + File.separator + "bin" + File.separator + "R", "--restore"}, is_win ? env : null, work_dir);
        } catch (InterruptedException e) {
            // An interrupted wait is only printed, and the interactive R is then not started.
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty .txt temp file with the given prefix in the default temp directory, removed
     * when the JVM exits. File.createTempFile throws IllegalArgumentException for a prefix shorter
     * than three characters.
     */
    public static File createTempTxtFile(String descr) throws IOException {
        File f = File.createTempFile(descr, ".txt");
        f.deleteOnExit();
        return f;
    }

    /**
     * Returns its argument unchanged.
     */
    private String getSAMMethod(String SAMTYPE) {


        return SAMTYPE;

    }


}
