package NCTR.app.arraytrack.vs2.analysis.sam;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ExprDataColDescr;
import NCTR.app.arraytrack.vs2.ExpressionDataWriter;
import NCTR.app.arraytrack.vs2.IDataSetGroupsSelectionPanel;
import NCTR.app.arraytrack.vs2.OldToxDataSelectionPanel;
import NCTR.app.arraytrack.vs2.ParsedExpressionValue;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.ANOVAEngine;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestEngine;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.TTestEngine;
import NCTR.app.arraytrack.vs2.analysis.ToxDataSignificanceTestLaunchPanel;
import NCTR.app.arraytrack.vs2.analysis.ToxDataSignificanceTestLaunchPanel.TestType;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;
import NCTR.app.arraytrack.vs2.cdisc.HybObsMatcher;
import NCTR.app.arraytrack.vs2.cdisc.SDTMDataSetSelectionPanel;
import NCTR.app.arraytrack.vs2.cdisc.SubjectAggregatesDataSetSelectionPanel;
import NCTR.util.IntPair;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel's own CENTER slot shows one screen at a time; the Next and Back listeners remove one
 * screen panel and add the other, and both stay referenced by the constructor's listeners, so
 * their contents survive the swap.
 */
public class SAMToxDataSignificanceTestLaunchPanel extends JPanel 
{
    /**
     * Replaced by creatGrpSelectionPanl each time the analysis type changes; every group read in
     * this class (getGroupSelections, getHybToGrpMap, getDataSetsNeedingChannelSwap) goes to
     * whichever panel is current.
     */
    IDataSetGroupsSelectionPanel dsetGrpsSelPnl;
	/**
	 * Derived from the number of groups by updateTestType: three or more give ANOVA, two a T-test,
	 * one a one-sample test and none NONE; getTestOptions and launchTests branch on it.
	 */
	ToxDataSignificanceTestLaunchPanel.TestType testType;
	/**
	 * Holds one of the sam_methods strings or "None" and is compared with == against those
	 * constants, which matches because it is set from the combo's own items or the "None" literal,
	 * so any value set elsewhere must be one of those same string objects. Its text is also
	 * written verbatim into the R script as samr's resp.type.
	 */
	String SAM_TYPE;
	/**
	 * Static, so shared by every instance of this panel. True selects the per-sample SAM selection
	 * panels, checkGrpAssign and launchSAMTests; false, set by updateSAMType for One class, Two
	 * class unpaired and Multiclass, selects the group-set panels, checkGrpNum and launchTests. It
	 * starts true, so the first group panel is built for the per-sample path while the type is
	 * still "None".
	 */
	static boolean isSAMdsetGrpsSelected=true;
   
	 
	/**
	 * Names of the gene id types to export when every dataset shares one array type; kept in step
	 * with the checkboxes of createSingleArrayTypeGeneIdsSelectionPanel and filtered into
	 * GENEID_NAMES order by getGeneIdTypesToLoadForSingleArrayType.
	 */
	Set<String> geneIdTypesToLoadForSingleArrayType;
	String matchFieldForMultipleArrayTypes;
	/**
	 * Optional gene list limiting which genes are exported, null meaning all genes; set together
	 * with geneListFilterMatchField by setGeneListFilter and copied into finals before a
	 * background thread starts.
	 */
	SigGeneList geneListFilter;

	String geneListFilterMatchField;
	boolean twoGroupMethodPreferenceIsWelch;

	JButton geneListFilterButton;
	JLabel geneListFilterMatchFieldLabel;
	JButton doTestsBtn;
	JButton nextScreenBtn;
	JLabel groupCountsLabel;
	JLabel pnl1_msgLabel;
	/**
	 * Choosing an item runs the listener in the constructor, which rebuilds the group panel;
	 * updateSAMType reads the selection back into SAM_TYPE.
	 */
	JComboBox samMethodsChoice;
	JPanel testTypeIndicatorPanel;
	JRadioButton pairwiseTestsRadio;
	JRadioButton anovaRadio;
	JLabel fixedTestTypeIndicatorLabel;
	JRadioButton oneSampleTestRadio;
	JRadioButton tTestRadio;
	JRadioButton SAMTestsRadio;

	JRadioButton standardRadio;
	JRadioButton rankRadio;
	
	JRadioButton signedAreaRadio;
	JRadioButton slopRadio;
	/**
	 * Rebuilt by creatSAMTestOptionPanel on every Next click, together with the radios and text
	 * fields it holds, so setSAMTestOpt reads the controls of the panel currently shown.
	 */
	JPanel tTestOptionsPanel;
	JLabel s0Label;

	JLabel imputLabel;
	JLabel randNumLabel;
	JLabel fcFDRLabel;
	JLabel pFromTDistLabel;
 
	JLabel pFromPermsLabel;
	JLabel neighborNumberLabel;
	JLabel limitPermsLabel;
	JLabel samProblemLabel;
	
	JButton randNumGenButton;
	JRadioButton wilcoxonRadio; 
	JRadioButton tstatRadio;
	JRadioButton singleGrpRadio; 
	JRadioButton s0Radio;
	JRadioButton autos0Radio;
	JRadioButton fixpers0Radio;
	JRadioButton fcFDRYesRadio;
	JRadioButton fcFDRNoRadio;
	JTextField permsLimitText;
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
	JPanel geneIdTypesToLoadForSingleArrayTypePanel;
	JComboBox crossArrayTypeMatchFieldCombo;
	JPanel crossArrayTypeMatchingPanel;
	
	/**
	 * Initial values shown in the permutations, s0 percentile, KNN neighbours and random seed
	 * fields; they reach R only as the text those fields hold when setSAMTestOpt runs.
	 */
	private static final int DEFAULT_NUM_PERMS = 100;
	private static final int DEFAULT_NUM_S0PER = 50;
	private static final int DEFAULT_NUM_NEIGHBORNUM = 10;
	private static final int DEFAULT_NUM_RANDNUM = 1234567;
	/**
	 * Keys into SAM_opts; setSAMTestOpt stores a text value under each and createRCommandFile
	 * splices those values, some inside quotes, into the samr call.
	 */
	private static String TEST_STATISTIC ="Test Statistic";
    private static String S0 = "s0";
    private static String S0_PERC = "s0.perc";
    private static String NPERMS="number of permutation";
   	private static String KNN_NEIGHBOUR="number of KNN neighbour";
    private static String RAND_SEED = "random seed";
    private static String LOG2BASE = "log2 base";	
    public static String TIME_SUMMARY_TYPE = " time summary type";
    public static String REGRESSION_METHOD = "regression method";
    
    /**
     * The type names below double as samr resp.type values: createRCommandFile writes SAM_TYPE
     * verbatim into the R call, so their spelling has to stay as samr expects.
     */
    public static final String SET_SAM_OPTION_CMD = "set SAM options";
    public static final String ONE_CLASS="One class";
    public static final String TWO_CLASS_UNPAIRED="Two class unpaired"; 
    public static final String TWO_CLASS_PAIRED="Two class paired";
    public static final String MULTICLASS="Multiclass";
    public static final String SURVIVAL="Survival";
    public static final String ONE_CLASS_TIMECOURSE="One class timecourse";
    public static final String TWO_CLASS_UNPAIRED_TIMECOURSE="Two class unpaired timecourse";
    public static final String TWO_CLASS_PAIRED_TIMECOURSE="Two class paired timecourse"; 
    public static final String QUANTITATIVE="Quantitative";
    public static final String PATTERN_DISCOVERY="Pattern discovery";
    
	public static final String LAUNCH_SAMMETHOD_CMD = "launch a SAM Method";
	public static final String LAUNCH_DOTEST_CMD = "launch a do test command";
	
	/**
	 * Size of the matrix last exported for R, written by saveSAMData or doSAMTests and read by
	 * createRCommandFile to reshape the scanned numbers: rows are the genes plus five header rows,
	 * columns the samples. Being static, they describe whichever export ran last.
	 */
	private static int NUM_ROW_DATA = 0;
	private static int NUM_COL_DATA = 0;
	/**
	 * Combo items in display order; "None" comes first and is the initial selection, which keeps
	 * Next and Do Tests disabled until a real type is chosen.
	 */
	private static final String[] sam_methods = { "None", TWO_CLASS_UNPAIRED,ONE_CLASS, MULTICLASS, TWO_CLASS_PAIRED,
			QUANTITATIVE ,SURVIVAL ,ONE_CLASS_TIMECOURSE, TWO_CLASS_UNPAIRED_TIMECOURSE, TWO_CLASS_PAIRED_TIMECOURSE};
   	
	/**
	 * samr argument texts keyed by the constants above; static, so each setSAMTestOpt call
	 * overwrites the previous run's values for every instance.
	 */
	static Map<String, String> SAM_opts = new HashMap<String, String>();
    /**
     * Column headers of the last SAM run, rebuilt at the end of saveSAMData or doSAMTests and
     * passed to the results panel; same order as each result's attribute values, except that "Fold
     * Change" is shown as "Abs Fold Change".
     */
    static List<String> testresult_attrs_sp;
    
    /**
     * Whether the R script adds delta-table columns for fold-change cut-offs; set by setSAMTestOpt
     * from the Yes/No radios and read by createRCommandFile and getIs_FCEffectFDR.
     */
    static boolean is_FCEffectFDR=false;
    /**
     * One five-value assignment list per exported data column, in data-file column order; filled
     * by launchSAMTests, written as the header rows by saveSAMData, sized for setGrpAssign and
     * reset to empty by updateSAMType.
     */
    public List<List<Double>> sam_SelectGrp;
    /**
     * R's batch transcript of the last run, named after the command file plus "out";
     * startprocessSAMR offers to show it when samr produced no output.
     */
    public File R_logFile;

	/**
	 * Builds both screens up front but shows only screen one; screen two's option panel is rebuilt
	 * on Next because its rows depend on the chosen type. Exceptions from building the first group
	 * panel propagate to the caller.
	 */
	@SuppressWarnings("unchecked")
	public SAMToxDataSignificanceTestLaunchPanel(List<DbDataSetDescr> dset_descrs) 
    throws SQLException, HybObsMatcher.NoSampleIdFoundException
    {
        super(new BorderLayout());
        // Starting from "None" keeps Next and Do Tests disabled in enableDisableOptions until a
        // type is chosen.
        testType = ToxDataSignificanceTestLaunchPanel.TestType.NONE;
        SAM_TYPE ="None";
        // Default gene id types; LOCUSID, GENENAME and SPOTID are also disabled in the checkbox
        // panel, so they stay selected.
        geneIdTypesToLoadForSingleArrayType = new HashSet<String>();
		geneIdTypesToLoadForSingleArrayType.add("GENEBANKACC");
		geneIdTypesToLoadForSingleArrayType.add("GEN_ID_MFR");
		geneIdTypesToLoadForSingleArrayType.add("LOCUSID");
		geneIdTypesToLoadForSingleArrayType.add("SPOTID");
		geneIdTypesToLoadForSingleArrayType.add("GENENAME");
		 geneIdTypesToLoadForSingleArrayType.add("REFSEQ");
		// Screen two is assembled now but only added to this panel by the Next listener.
		JPanel screen2_pnl = new JPanel(new BorderLayout());
		JPanel screen1_pnl = new JPanel(new BorderLayout());
		
		add(screen1_pnl, BorderLayout.CENTER);
		
		JLabel screen1_msg = new JLabel("<html><body><center><font size=+1>Assign Data Sets Into Groups</font></center></body></html>", 
		                                SwingConstants.CENTER);
		screen1_msg.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		screen1_pnl.add(screen1_msg, BorderLayout.NORTH);
		
		// Built while SAM_TYPE is "None" and isSAMdsetGrpsSelected is true; the combo listener
		// replaces it once a type is picked.
		JPanel grps_chooser_pnl=creatGrpSelectionPanl(dset_descrs);	
		
		screen1_pnl.setMaximumSize(this.getSize());
 		
		JPanel screen1_btns_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		 samProblemLabel = new JLabel();
		screen1_btns_pnl.add(samProblemLabel);
		samProblemLabel.setFont(samProblemLabel.getFont().deriveFont(Float.valueOf(13)));
		samProblemLabel.setText("Analysis type:");
		samMethodsChoice = new JComboBox(sam_methods);
		samMethodsChoice.setSelectedItem("None");
		samMethodsChoice.setActionCommand(LAUNCH_SAMMETHOD_CMD);
		// Both the panel class and its SAM_TYPE argument depend on the type, so a new selection
		// builds a new group panel and the assignments made in the old one go with it.
		samMethodsChoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JComboBox cb = (JComboBox) ae.getSource();
				SAM_TYPE = (String) cb.getSelectedItem();
				updateSAMType();
				try {
					// replace the group selection panel to match the chosen analysis type
					screen1_pnl.remove(2);
					JPanel grps_chooser_pnl =creatGrpSelectionPanl(dset_descrs);
					screen1_pnl.add(grps_chooser_pnl, BorderLayout.CENTER);
					// pnl1_msgLabel now refers to the label just created inside
					// creatGrpSelectionPanl, so this text lands on the visible panel.
					pnl1_msgLabel.setText("<html><body><font color=red>  Please assign the group information now !   </font></body></html>");;
					screen1_pnl.validate();
					SAMToxDataSignificanceTestLaunchPanel.this.repaint();
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (HybObsMatcher.NoSampleIdFoundException e) {
					e.printStackTrace();
				}
			}
		});		
		screen1_btns_pnl.add(samMethodsChoice);

		screen1_pnl.add(screen1_btns_pnl, BorderLayout.SOUTH);
		
		nextScreenBtn = new JButton("Next >");
		// Moving to screen two first validates the assignments; a broken rule arrives as an
		// InterruptedException whose message is shown in a dialog, and screen one stays in place.
		nextScreenBtn.addActionListener(new ActionListener() 
		{
	        public void actionPerformed(ActionEvent ae) 
	        {
				try {
					// Per-sample types need their assignment values checked, group-set types only
					// their group count.
					if (isSAMdsetGrpsSelected)
						checkGrpAssign();
					else
							checkGrpNum(); 
			 
				remove(screen1_pnl);
				// Refreshes SAM_TYPE and the path flag from the combo before the option panel is
				// rebuilt for that type.
				updateSAMType();
				// Index 2 is the previous option panel: screen2_pnl received the option stack, the
				// button row and then that panel, in that order.
				screen2_pnl.remove(2);
				JPanel testTypePanel = creatSAMTestOptionPanel();
				screen2_pnl.add(testTypePanel, BorderLayout.NORTH);

				add(screen2_pnl, BorderLayout.CENTER);
				screen2_pnl.revalidate();
				SAMToxDataSignificanceTestLaunchPanel.this.repaint();
				screen2_pnl.setPreferredSize(SAMToxDataSignificanceTestLaunchPanel.this.getSize());
				} catch (InterruptedException ex) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
	        	}
	        	
	        }
	    });
	    
		screen1_btns_pnl.add(nextScreenBtn);

		screen1_pnl.add(grps_chooser_pnl, BorderLayout.CENTER);
		
		//screen 2 
 
		JPanel optpnls_pnl = new JPanel();
		screen2_pnl.add(optpnls_pnl, BorderLayout.CENTER);
		optpnls_pnl.setLayout(new BoxLayout(optpnls_pnl, BoxLayout.Y_AXIS));
		
		// Cross-array matching offers every matchable spot field except SPOTID.
		List<String> cross_array_matchfields = new ArrayList<String>(Arrays.asList(SpotGeneIds.getMatchableSpotFields()));
		cross_array_matchfields.remove("SPOTID");
		crossArrayTypeMatchFieldCombo = new JComboBox(cross_array_matchfields.toArray());
		crossArrayTypeMatchFieldCombo.setSelectedItem(SpotGeneIds.getGeneIdTypeNameForCode(7));
		crossArrayTypeMatchingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		crossArrayTypeMatchingPanel.add(new JLabel("Match spots across different array types using gene id type: "));
		crossArrayTypeMatchingPanel.add(crossArrayTypeMatchFieldCombo);
		// Visible only when the groups span several array types; enableDisableOptions shows it or
		// the single-type gene id panel, never both.
		optpnls_pnl.add(crossArrayTypeMatchingPanel);

		JPanel gl_filter_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		gl_filter_pnl.setBorder(BorderFactory.createTitledBorder("Filtering with a gene list"));
		gl_filter_pnl.add(new JLabel("Only include genes from gene list"));
		gl_filter_pnl.add(geneListFilterButton = new JButton("<all genes>"));
		gl_filter_pnl.add(geneListFilterMatchFieldLabel = new JLabel(""));
		geneListFilterButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent ae) 
			{
				// Uses the dataset list given to the constructor, not the current group selection.
				promptSetGeneListFilter(dset_descrs);
			}
		});
		optpnls_pnl.add(gl_filter_pnl);
		
		optpnls_pnl.add(geneIdTypesToLoadForSingleArrayTypePanel = createSingleArrayTypeGeneIdsSelectionPanel());
		
		JPanel dset_opts_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Both panels create checkboxes stored in fields that the launch methods read.
		dset_opts_pnl.add(createDataSetNamingPanel(dset_descrs));
		dset_opts_pnl.add(createDataOptionsPanel(dset_descrs));
		optpnls_pnl.add(dset_opts_pnl);
			
		JPanel screen2_btns_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		screen2_pnl.add(screen2_btns_pnl, BorderLayout.SOUTH);
		 
		
		// Placeholder built for "None"; the Next listener swaps it for one built for the chosen
		// type.
		JPanel testTypePanel = creatSAMTestOptionPanel();
		screen2_pnl.add(testTypePanel, BorderLayout.NORTH);
		JButton prev_screen_btn = new JButton("< Back");
		// Back re-adds the same screen-one panel, so the group panel and its assignments are kept.
		prev_screen_btn.addActionListener(new ActionListener() 
		{
	        public void actionPerformed(ActionEvent ae) 
	        {
	        	remove(screen2_pnl);
	        	
	        	add(screen1_pnl, BorderLayout.CENTER);
				screen1_pnl.revalidate();
				SAMToxDataSignificanceTestLaunchPanel.this.repaint();
	        }
	    });
		 
		screen2_btns_pnl.add(prev_screen_btn);
		doTestsBtn = new JButton("Do Tests");
		// Dispatches on the same flag as Next: per-sample types go to launchSAMTests, group-set
		// types to launchTests. Both return once the background thread starts, so this handler
		// only sees failures raised before that, such as creating the temp data file.
		doTestsBtn.addActionListener(new ActionListener() 
		{
	        public void actionPerformed(ActionEvent ae) 
	        {
	        	try {
					if (isSAMdsetGrpsSelected)
					launchSAMTests();
					else
						launchTests();
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(
							ArrayTrackDesk.getSharedInstance(),
							"One or more of the numeric values could not be understood:\n" +
							"Please check the numeric fields for proper formatting.", "Invalid Number Entered",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException ioe) {
					JOptionPane.showMessageDialog(
					    ArrayTrackDesk.getSharedInstance(), 
					    "There was an error creating the data file: " + ioe, 
					    "I/O Error", JOptionPane.ERROR_MESSAGE);
	        	}
	        }
	    });
		screen2_btns_pnl.add(doTestsBtn);
		// Has to come last, because it reads controls created above: the s0 radios, both buttons,
		// the message label and the two gene id panels.
		enableDisableOptions();
		
    }
	/**
	 * Picks the group panel class from the datasets' leading SDTM sample-id variable names and the
	 * path flag: exactly one name gives a subject-aggregates panel, more than one an SDTM panel,
	 * none a tox-data panel, with SAM variants on the per-sample path. It reassigns
	 * dsetGrpsSelPnl, groupCountsLabel and pnl1_msgLabel, so callers must put the returned panel
	 * in place of the previous one.
	 */
	protected JPanel  creatGrpSelectionPanl(List<DbDataSetDescr> dset_descrs) throws SQLException, HybObsMatcher.NoSampleIdFoundException
	{
		// No upper limit on the number of groups the panel accepts.
		int max_grps = Integer.MAX_VALUE;
 	 
		Set<String> leading_sampleid_varnames = DbDataSetDescr.getLeadingSDTMSampleIDVariableNames(dset_descrs);
		if (leading_sampleid_varnames.size() == 1) 
	    {
	    	if(isSAMdsetGrpsSelected)
	    		dsetGrpsSelPnl = new SAMSubjectAggregatesDataSetSelectionPanel(dset_descrs, 
	    			leading_sampleid_varnames.iterator().next(), max_grps, SAM_TYPE);
	    	else
	    	dsetGrpsSelPnl =
    			new SubjectAggregatesDataSetSelectionPanel(dset_descrs, leading_sampleid_varnames.iterator().next(), max_grps);
	    }
	    else if (leading_sampleid_varnames.size() > 1) 
	    {
	    	dsetGrpsSelPnl = new SDTMDataSetSelectionPanel(dset_descrs, max_grps);
	    }
	    else {
	    	if(isSAMdsetGrpsSelected)
	    		dsetGrpsSelPnl = new SAMToxDataSelectionPanel(dset_descrs, max_grps, SAM_TYPE);
	    	else
	    	dsetGrpsSelPnl = new OldToxDataSelectionPanel(dset_descrs, max_grps);
	    }
		JPanel grps_chooser_pnl = new JPanel(new BorderLayout());
		grps_chooser_pnl.add((JPanel)dsetGrpsSelPnl, BorderLayout.CENTER);
		
		JPanel screen1_south_pnl = new JPanel();
		screen1_south_pnl.setLayout(new BoxLayout(screen1_south_pnl, BoxLayout.Y_AXIS));
		grps_chooser_pnl.add(screen1_south_pnl, BorderLayout.SOUTH);
		
		JPanel grp_counts_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
	    // The count label is created on both paths but only shown for group-set types, where the
	    // number of groups decides the test; the listener below updates it either way.
	    grp_counts_pnl.add(groupCountsLabel = new JLabel("{" + getGroupCountsDescription() + "}", SwingConstants.CENTER));
	    	if(!isSAMdsetGrpsSelected)
	    	screen1_south_pnl.add(grp_counts_pnl);
	    
	    
	    JPanel fold_msg_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
	    pnl1_msgLabel = new JLabel("<html><body><font color=red>  SAM-Test problem type should be selected firstly  </font></body></html>", SwingConstants.LEFT);
	    fold_msg_pnl.add(pnl1_msgLabel);
	    screen1_south_pnl.add(fold_msg_pnl);
		
	    // Runs on every assignment change: recomputes the test type, SAM type, button states and
	    // counts, and warns while the type is still "None".
	    dsetGrpsSelPnl.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
            	updateTestType();
            	updateSAMType();
            	SAMToxDataSignificanceTestLaunchPanel.this.enableDisableOptions();
            	groupCountsLabel.setText(getGroupCountsDescription());
            	String SAMproblem = (String) samMethodsChoice.getSelectedItem();
           	 // == on "None" matches because the combo holds that same literal; the dialog appears
           	 // on every change until a type is chosen.
           	 if (SAMproblem == "None"){
           		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),  
						"Please select the analysis type firstly !", 
           				"Invalid Analysis Type", JOptionPane.INFORMATION_MESSAGE);
           		return;
           	 }
            }
        });
		return grps_chooser_pnl;
		
}
	 /**
	  * Creates a titled screen panel and adds it to this panel's CENTER straight away, before
	  * returning it.
	  */
	 protected  JPanel creatScreenPanel()
	{	
		JPanel screen_pnl = new JPanel(new BorderLayout());
		
		add(screen_pnl, BorderLayout.CENTER);
		 
		JLabel screen1_msg = new JLabel("<html><body><center><font size=+1>Assign Data Sets Into Groups</font></center></body></html>", 
		                                SwingConstants.CENTER);
		screen1_msg.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		screen_pnl.add(screen1_msg, BorderLayout.NORTH);
	  return screen_pnl;
	}
	/**
	 * Builds a fresh option panel and reassigns every option control field, so only the controls
	 * of the latest panel are read later. The test statistic row appears for the two unpaired
	 * two-class types, the regression row for Quantitative and the time summary row for the three
	 * timecourse types; the remaining rows appear for every type. Hidden radios are still created
	 * with their defaults, which setSAMTestOpt then sends to R.
	 */
	protected JPanel creatSAMTestOptionPanel()
	{ 
		JPanel testTypePanel = new JPanel();
		testTypePanel.setLayout(new BoxLayout(testTypePanel, BoxLayout.Y_AXIS));
		
		testTypeIndicatorPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		testTypeIndicatorPanel.setBorder(BorderFactory.createTitledBorder(SAM_TYPE+" problem"));
		testTypeIndicatorPanel.add(fixedTestTypeIndicatorLabel = new JLabel());
		fixedTestTypeIndicatorLabel.setFont(fixedTestTypeIndicatorLabel.getFont().deriveFont(Float.valueOf(15)));
		fixedTestTypeIndicatorLabel.setForeground(Color.BLUE);
		fixedTestTypeIndicatorLabel.setText("Significance Analysis of Microarrays (SAM)");
		
		//Options available for SAM-Test
 		tTestOptionsPanel = new JPanel();
		tTestOptionsPanel.setBorder(BorderFactory.createTitledBorder(SAM_TYPE+" problem"));
		tTestOptionsPanel.setLayout(new BoxLayout(tTestOptionsPanel, BoxLayout.Y_AXIS));
		testTypePanel.add(tTestOptionsPanel);
		JPanel testStat_LabelPnl=new JPanel(new FlowLayout(FlowLayout.LEFT));		 
		testStat_LabelPnl.add(pFromTDistLabel = new JLabel("Test statistics:                   "));
		JPanel fromdist_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		
		fromdist_pnl.add(tstatRadio = new JRadioButton("T-statistic"));
		fromdist_pnl.add(wilcoxonRadio = new JRadioButton("Wilcoxon"));
		tstatRadio.setSelected(true);
		ButtonGroup bg = new ButtonGroup();
		bg.add(tstatRadio);
		bg.add(wilcoxonRadio);
		fromdist_pnl.setBorder(BorderFactory.createEtchedBorder());
		testStat_LabelPnl.add(fromdist_pnl);
		
		// For any other type tstatRadio keeps its default selection, so "standard" is sent as the
		// test statistic.
		if (SAM_TYPE ==TWO_CLASS_UNPAIRED|| SAM_TYPE == TWO_CLASS_UNPAIRED_TIMECOURSE)
		 tTestOptionsPanel.add(testStat_LabelPnl);
		
		JLabel regressionMethodLabel=new JLabel("Regression method:         ");	
    	
    	JPanel regression_Pnl=new JPanel(new FlowLayout(FlowLayout.LEFT));    	
    	regression_Pnl.add(regressionMethodLabel);
    			
    	JPanel regressionMethod_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));    	
    	regressionMethod_pnl.add(standardRadio = new JRadioButton("Standard"));
    	regressionMethod_pnl.add(rankRadio  = new JRadioButton("Rank"));
    	standardRadio.setSelected(true);
    	 bg = new ButtonGroup();
    	 bg.add(standardRadio);
    	 bg.add(rankRadio);
    	 regressionMethod_pnl.setBorder(BorderFactory.createEtchedBorder());
    	 regression_Pnl.add(regressionMethod_pnl);
    	
		// "Rank" is sent as samr's "ranks" by setSAMTestOpt.
		if (SAM_TYPE ==QUANTITATIVE) 
		  tTestOptionsPanel.add(regression_Pnl);
		
		
		 JLabel timeSummaryMethodLabel=new JLabel("Time summary method:  ");
			
        	JPanel time_Pnl=new JPanel(new FlowLayout(FlowLayout.LEFT));
        	time_Pnl.add(timeSummaryMethodLabel);
    			
        	JPanel timeSummaryMethod_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));    	
        	timeSummaryMethod_pnl.add(slopRadio = new JRadioButton("Slop"));
        	timeSummaryMethod_pnl.add(signedAreaRadio = new JRadioButton("Signed area"));
        	slopRadio.setSelected(true);
    	 bg = new ButtonGroup();
    	 bg.add(slopRadio);
    	 bg.add(signedAreaRadio);
    	 timeSummaryMethod_pnl.setBorder(BorderFactory.createEtchedBorder());
    	 time_Pnl.add(timeSummaryMethod_pnl);
    	
		// "Slop" is sent as "slope" and "Signed area" as "signed.area" by setSAMTestOpt.
		if (SAM_TYPE ==ONE_CLASS_TIMECOURSE ||SAM_TYPE== TWO_CLASS_UNPAIRED_TIMECOURSE || SAM_TYPE ==TWO_CLASS_PAIRED_TIMECOURSE) 
		  tTestOptionsPanel.add(time_Pnl);
		JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flow_pnl.add(pFromPermsLabel = new JLabel("Number of permutations:"));
		tTestOptionsPanel.add(flow_pnl);
		JPanel fromperms_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		limitPermsLabel=new JLabel("Limit to(100~1000):") ;
		fromperms_pnl.add(limitPermsLabel);
		// The typed text goes to R as nperms as entered; the 100 to 1000 range in the label is not
		// checked anywhere in this class.
		fromperms_pnl.add(permsLimitText=new JFormattedTextField(new Integer(DEFAULT_NUM_PERMS)));	
		permsLimitText.setColumns(5);
		permsLimitText.setToolTipText("Larger number, more time!");
    	fromperms_pnl.setBorder(BorderFactory.createEtchedBorder());
		flow_pnl.add(fromperms_pnl);
		flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flow_pnl.add(s0Label = new JLabel("Estimation of s0 factor:   "));	
		tTestOptionsPanel.add(flow_pnl);
		JPanel froms0_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		froms0_pnl.add(autos0Radio = new JRadioButton("Automatic"));
		fixpers0Radio = new JRadioButton("Used fixed percentile(%)");
		froms0_pnl.add(fixpers0Radio);
		// Used only when the fixed-percentile radio is selected; enableDisableOptions disables the
		// field otherwise.
		froms0_pnl.add(fixpers0Text=new JFormattedTextField(new Integer(DEFAULT_NUM_S0PER)));		 
		fixpers0Text.setColumns(5);
		fixpers0Text.setToolTipText("-1 implies s0 is zero!");
		autos0Radio.setSelected(true);
    	 bg = new ButtonGroup();
    	 bg.add(autos0Radio);
    	 bg.add(fixpers0Radio);
    	 froms0_pnl.setBorder(BorderFactory.createEtchedBorder());
		flow_pnl.add(froms0_pnl);
    	 flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flow_pnl.add(imputLabel = new JLabel("Imputation engine:            "));		
		tTestOptionsPanel.add(flow_pnl);

		JPanel fromNB_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
    	fromNB_pnl.add(neighborNumberLabel = new JLabel("Number of neighbors of KNN")); 	
    	// Sent to samr as knn.neighbors, the neighbour count for its missing-value imputation.
    	fromNB_pnl.add(neighborNumText = new JTextField(5));
    	neighborNumText.setText(String.valueOf(DEFAULT_NUM_NEIGHBORNUM));
    	neighborNumText.setColumns(5);
    	fromNB_pnl.setBorder(BorderFactory.createEtchedBorder());
		flow_pnl.add(fromNB_pnl);
		flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flow_pnl.add(randNumLabel = new JLabel("Random number seed:  "));		
		tTestOptionsPanel.add(flow_pnl);
			
		JPanel fromRand_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
    	
    	fromRand_pnl.add(randseedText=new JTextField(15));   	
    	randseedText.setText(String.valueOf(DEFAULT_NUM_RANDNUM));
    	randseedText.setColumns(15);
    	fromRand_pnl.add(randNumGenButton = new JButton("Generate Random Seed"));
 		// Seeds Random with the current field value and shows the absolute value of its first
 		// output, so the same text gives the same new seed each time; non-integer text makes
 		// parseInt throw and leaves the field unchanged.
 		randNumGenButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
  				Random rnd=new Random();
                rnd.setSeed(Integer.parseInt(randseedText.getText()));
                randseedText.setText(""+Math.abs(rnd.nextInt()));
			}
		});
 		flow_pnl.add(fromRand_pnl);
		flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flow_pnl.add(fcFDRLabel = new JLabel("Calculate the fold change's effect on FDR (may take more time)?"));		
		tTestOptionsPanel.add(flow_pnl);
		
		JPanel fcFDR_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
 	 
		fcFDR_pnl.add(fcFDRNoRadio = new JRadioButton("No"));
		fcFDR_pnl.add(fcFDRYesRadio = new JRadioButton("Yes"));
		fcFDRNoRadio.setSelected(true);
    
    	 bg = new ButtonGroup();
    	 bg.add(fcFDRNoRadio);
    	 bg.add(fcFDRYesRadio);
    	 fcFDR_pnl.setBorder(BorderFactory.createEtchedBorder());
		flow_pnl.add(fcFDR_pnl);
		// Only the s0 radios change which other controls are enabled, so only they get this
		// listener.
		ItemListener enable_disable_il = new ItemListener() 
    	{
    		public void itemStateChanged(ItemEvent ie) 
    		{
    			enableDisableOptions();
    		}
    	};
    	autos0Radio.addItemListener(enable_disable_il);
    	fixpers0Radio.addItemListener(enable_disable_il);
    	
    
	   return testTypePanel;
	}
	/**
	 * One checkbox per GENEID_NAMES entry plus SPOTID; with a row count of -1, GridLayout derives
	 * the rows from the five columns. Each box's action command is its type name, which the
	 * listener uses to mirror the box into geneIdTypesToLoadForSingleArrayType.
	 */
	protected JPanel createSingleArrayTypeGeneIdsSelectionPanel() 
    {
        JPanel gene_ids_sel_pnl = new JPanel(new GridLayout(-1, 5));
        gene_ids_sel_pnl.setBorder(BorderFactory.createTitledBorder("Gene identifiers to include"));

        ActionListener spot_geneid_toggle_al = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String gene_id_type = ae.getActionCommand();
                // Removing first and re-adding only when checked keeps the set equal to the box's
                // state whichever way it was toggled.
                geneIdTypesToLoadForSingleArrayType.remove(gene_id_type);
                if (((JCheckBox) ae.getSource()).isSelected())
                    geneIdTypesToLoadForSingleArrayType.add(gene_id_type);
            }
        };
        // One extra iteration adds SPOTID after the named types.
        for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length + 1; i++) {
            String spot_geneid_type = i < SpotGeneIds.GENEID_NAMES.length ? SpotGeneIds.GENEID_NAMES[i] : "SPOTID";
            String type_descr = SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
            JCheckBox geneid_check = new JCheckBox(type_descr);
            if (geneIdTypesToLoadForSingleArrayType.contains(spot_geneid_type))
                geneid_check.setSelected(true);
            geneid_check.setActionCommand(spot_geneid_type);
            geneid_check.addActionListener(spot_geneid_toggle_al);
            gene_ids_sel_pnl.add(geneid_check);
            
            // These three are in the default set and cannot be unchecked, so they are exported in
            // every single-array-type run.
            if (spot_geneid_type.equals("LOCUSID") || 
            	spot_geneid_type.equals("GENENAME") || 
            	spot_geneid_type.equals("SPOTID")){
            	 geneid_check.setEnabled(false);
            }
        }
        return gene_ids_sel_pnl;
    }
    /**
     * Two naming checkboxes whose state the launch methods pass to ExpressionDataWriter; sample
     * names are on by default, dye names off.
     */
    protected JPanel createDataSetNamingPanel(List<DbDataSetDescr> all_dset_descrs)
    {
        JPanel dset_naming_opts_pnl = new JPanel(null);
        dset_naming_opts_pnl.setLayout(new BoxLayout(dset_naming_opts_pnl, BoxLayout.Y_AXIS));
        dset_naming_opts_pnl.setBorder(BorderFactory.createTitledBorder("Dataset Naming"));

        includeSampleNamesCheck = new JCheckBox("add sample name(s) to hybridization names", true);
        includeLabelNamesCheck  = new JCheckBox("add dye name(s) to hybridization names");

        dset_naming_opts_pnl.add(includeSampleNamesCheck);
        dset_naming_opts_pnl.add(includeLabelNamesCheck);

        return dset_naming_opts_pnl;
    }
	/**
	 * Data option checkboxes read by the launch methods. Background subtraction is offered only
	 * when some dataset has dataType 0 (raw); otherwise the box is unchecked and disabled, so
	 * sub_bgs is false.
	 */
	protected JPanel createDataOptionsPanel(List<DbDataSetDescr> all_dset_descrs) 
	{
	    JPanel data_opts_pnl = new JPanel(new GridLayout(-1, 1));
	    data_opts_pnl.setBorder(BorderFactory.createTitledBorder("Data options"));

	    boolean raw_dset_found = false;
	    for (DbDataSetDescr dset : all_dset_descrs) 
	        if (dset.dataType() == 0) // raw data set
	        {
	            raw_dset_found = true;
	            break;
	        }

        subtractBackgroundsCheck = new JCheckBox("Subtract backgrounds(raw datasets only)");
        data_opts_pnl.add(subtractBackgroundsCheck);
        if (raw_dset_found)
            subtractBackgroundsCheck.setSelected(true);
        else {
            subtractBackgroundsCheck.setSelected(false);
            subtractBackgroundsCheck.setEnabled(false);
        }

        // Checked, the launch methods pass a log base of 2 to the writer and the R script sets
        // logged2=TRUE; unchecked gives null and logged2=FALSE.
        applyLogCheck = new JCheckBox("Apply log (base 2) to expression values");
        data_opts_pnl.add(applyLogCheck);
        applyLogCheck.setSelected(true);
        
        // Checked, every value in a gene row whose flag parsed below zero is replaced by NaN
        // before export.
        excludeNegativelyFlaggedSpotsCheck = new JCheckBox("Exclude spots flagged as bad");
        data_opts_pnl.add(excludeNegativelyFlaggedSpotsCheck);
        excludeNegativelyFlaggedSpotsCheck.setSelected(false);
        
	    return data_opts_pnl;
	}
	/**
	 * Group-set validation: One class needs exactly one group, Two class unpaired exactly two and
	 * Multiclass more than two; any other type or count throws, and the Next listener shows the
	 * message. For example Multiclass with two groups throws.
	 */
	protected void checkGrpNum() throws InterruptedException {
		boolean flag=false;
		int num_grps = dsetGrpsSelPnl.getGroupSelections().size();
		if(SAM_TYPE==ONE_CLASS&(num_grps==1)){flag=true;};
		if(SAM_TYPE==TWO_CLASS_UNPAIRED&(num_grps==2)){flag=true;};
		if(SAM_TYPE==MULTICLASS&(num_grps>2)){flag=true;};
		if(!flag) throw new InterruptedException("Group assignment did not match the problem type");
	  	 
	}
	
	/**
	 * Collects the five-value assignment list of each selected dataset from getHybToGrpMap,
	 * walking the groups in order; datasets whose hyb id has no entry are skipped, so the result
	 * can be shorter than the selection.
	 */
	@SuppressWarnings("unchecked")
	 
	protected List<List<Double>> getSAMGroupInfo(){
		
		Map<Long, List<Double>> samHybToGrpMap=dsetGrpsSelPnl.getHybToGrpMap();
		List<Set<DbDataSetDescr>> dset_grps = dsetGrpsSelPnl.getGroupSelections();
		List<DbDataSetDescr> dset_descrs = new ArrayList<DbDataSetDescr>();
		for(Set<DbDataSetDescr> grp_set : dset_grps)
			for(DbDataSetDescr dd : grp_set)
			dset_descrs.add(dd);
		List<Long> selectedID=new ArrayList<Long>();
		
		for (DbDataSetDescr dset : dset_descrs){
			selectedID.add(dset.hybId());
		}
		
		List<List<Double>> sam_Grp=new ArrayList<List<Double>>();					
		for (Long id:selectedID){
			List<Double> grp_num = samHybToGrpMap.get(id);
			if(grp_num!=null){
			sam_Grp.add(grp_num);
			}
		}
		
	return sam_Grp;
		
	}
	/**
	 * Per-sample validation of the assignment lists. The first block sets flag when columns 0 to 2
	 * are filled or partly empty as the type needs: Quantitative and Two class paired need column
	 * 0 free of NaN and at least one NaN in each of columns 1 and 2, Survival columns 0 and 1 free
	 * of NaN and a NaN in column 2, the timecourse types all three free of NaN. The type-specific
	 * checks below run before the final flag test, so their messages win; an empty list leaves
	 * flag false.
	 */
	protected void checkGrpAssign() throws InterruptedException{
		List<List<Double>> grp=getSAMGroupInfo();
 		boolean flag=false;
		if (!grp.isEmpty()){
		// Example for Survival: lists [0, 5, NaN, ...] and [1, 8, NaN, ...] have no NaN in columns
		// 0 and 1 and a NaN in column 2, so that line sets flag.
		if((SAM_TYPE==QUANTITATIVE&(checkListNoNaN(grp,0)))&!(checkListNoNaN(grp,1))&!(checkListNoNaN(grp,2))){flag=true;}; 
		if((SAM_TYPE==TWO_CLASS_PAIRED&(checkListNoNaN(grp,0)))&!(checkListNoNaN(grp,1))&!(checkListNoNaN(grp,2))){flag=true;}; 
		if((SAM_TYPE==SURVIVAL&(checkListNoNaN(grp,0)))&(checkListNoNaN(grp,1))&!(checkListNoNaN(grp,2))){flag=true;}; 
		if((SAM_TYPE==ONE_CLASS_TIMECOURSE&(checkListNoNaN(grp,0)))&(checkListNoNaN(grp,1))&(checkListNoNaN(grp,2))){flag=true;};
		if((SAM_TYPE==TWO_CLASS_UNPAIRED_TIMECOURSE&(checkListNoNaN(grp,0)))&(checkListNoNaN(grp,1))&(checkListNoNaN(grp,2))){flag=true;};
		if((SAM_TYPE==TWO_CLASS_PAIRED_TIMECOURSE&(checkListNoNaN(grp,0)))&(checkListNoNaN(grp,1))&(checkListNoNaN(grp,2))){flag=true;}
	}
		
		// Timecourse checks in order: balanced starts and ends, no duplicate lists, equal group
		// sizes, then at least one middle time point.
		if(SAM_TYPE ==TWO_CLASS_UNPAIRED_TIMECOURSE ||SAM_TYPE ==TWO_CLASS_PAIRED_TIMECOURSE||SAM_TYPE==ONE_CLASS_TIMECOURSE){ 
				if(isTimeCourseNotIntegral(grp)) throw new InterruptedException("One START status should match one END status, please check it again!");
	    		if(isDuplicateSample(grp)) throw new InterruptedException("Some group assignment is duplicate, please check it again!");
	    	    	if(isTimeCouseGroupNotEqual(grp)) throw new InterruptedException("Each time course group should has the same number of samples, please check it again!");
	    	    	if(isTimeCouseLessThreePoints(grp)) throw new InterruptedException("SAM only can handle the dataset with at least 3 time points!");}
		// && means isPairedDataNotCorrect is only evaluated for the two paired types.
		if((SAM_TYPE ==TWO_CLASS_PAIRED|| SAM_TYPE ==TWO_CLASS_PAIRED_TIMECOURSE)&&isPairedDataNotCorrect(grp))
 	   		throw new InterruptedException("The group assignment should be paired, please check it again!");
		if(SAM_TYPE ==TWO_CLASS_UNPAIRED_TIMECOURSE&&isTwoClassNotAssign(grp))
	   		throw new InterruptedException("The group assignment should include two classes, please check it again!");
		if(SAM_TYPE ==SURVIVAL&&isSurvivalLessTwoPoints(grp))
	   		throw new InterruptedException("Each status of survival data has at least two time points!");
		
		if(!flag)
	   		throw new InterruptedException("Group assignment did not match the problem type, please check it again!");
		
	}
	/**
	 * Returns true when no list holds NaN at position num; Double.equals treats NaN as equal to
	 * NaN, unlike ==, which is what lets this detect NaN. An empty outer list gives true, and
	 * every inner list needs more than num elements.
	 */
	protected static boolean  checkListNoNaN(List<List<Double>> Lt,int num) {
		boolean flag=true;
		List<List<Double>> TT=Lt;
			if(!TT.isEmpty())
	{	
				for(List<Double>  g:TT){
					if(g.get(num).equals(java.lang.Double.NaN)) flag=false;
		   }
		return flag;	
	}
			else
		return flag;
		   
		}

	/**
	 * Sums position 2 over all lists and returns false only when the sum is exactly 0; the R
	 * script reads 1 there as Start and -1 as End, so matched starts and ends cancel, e.g. 1, 0,
	 * -1, 1, 0, -1 sums to 0. An empty list returns true.
	 */
	protected static boolean isTimeCourseNotIntegral(List<List<Double>> Lt)
	{
		boolean flag=true;
		List<List<Double>> TT=Lt;

			if(!TT.isEmpty())
	{
		Double Sum = 0.0;
		
		for(List<Double>  g:TT){
			Sum=Sum+g.get(2);
				   }
		
		if(Sum==0)
		{flag=false;}
		return flag;	
	}
			else
		return flag;

		}
	
	/**
	 * Splits the lists by position 0 being 0 or not and, on each side, counts how often position 1
	 * differs from the previous value on that side; returns false only when both counts exceed 1.
	 * Changes are counted, not distinct times: times 5, 8, 5 on one side count 3. Example: status
	 * 0 with times 5, 5, 8 gives N1 = 2 and status 1 with times 3, 4 gives N2 = 2, so the check
	 * passes.
	 */
	protected static boolean isSurvivalLessTwoPoints(List<List<Double>> Lt) {
		boolean flag=true;
		List<List<Double>> TT=Lt;
		int N1=0;
		int N2=0;
		
			if(!TT.isEmpty())
	{
	 		double t1=Double.MAX_VALUE;
			double t2=Double.MAX_VALUE;
		for(List<Double>  tt:TT){
			 if(tt.get(0)==0){
				 if(tt.get(1)!=t1){
					  t1=tt.get(1);N1=N1+1;
				 } 
			 }
			 
			 else
			 {	 if(tt.get(1)!=t2){
				  t2=tt.get(1);N2=N2+1;}
				 }
			   }
		  
		}
			if(N1>1&N2>1)flag=false;
			return flag;
	}
	/**
	 * Counts lists per position-0 value and returns true when the counts differ, e.g. values 1, 1,
	 * 2, 2, 2 give {1: 2, 2: 3} and true. checkGrpAssign reaches it only after
	 * isTimeCourseNotIntegral, which returns true and so throws for an empty list, so grpList has
	 * a first element.
	 */
	protected static boolean isTimeCouseGroupNotEqual(List<List<Double>> Lt) {
		boolean flag=false;
		List<List<Double>> TT=Lt;
		List<Double> grpList=new ArrayList<Double>();
			if(!TT.isEmpty())
	{	
		for(List<Double>  g:TT){
				grpList.add(g.get(0));
		   }	
	}
		Collections.sort(grpList);
		Map<Double, Integer> m = new HashMap<Double, Integer>();
		 
		for (int i=0;i<grpList.size();i++) {
	 	if (m.containsKey(grpList.get(i))) {
	            m.put(grpList.get(i), m.get(grpList.get(i)) + 1);
	        } else {
	            m.put(grpList.get(i), 1);
	        }
	    }
		Integer value=m.get(grpList.get(0));
		for(Integer g :m.values()){
			if(!g.equals(value)){
				flag=true;
			}
		}
			return flag;
	}
	/**
	 * Returns false as soon as one list has 0 at position 2, true otherwise; with 1 marking Start
	 * and -1 End, true means every sample is a start or an end and no middle point was assigned.
	 */
	protected static boolean isTimeCouseLessThreePoints(List<List<Double>> Lt) {
		boolean flag=true;
		List<List<Double>> TT=Lt;
		List<Double> grpList=new ArrayList<Double>();
		for(List<Double>  tt:TT){			 
			 if(tt.get(2)==0) {
		            	flag=false;
		 }  	 
		 }
		 return flag;
	}

	/**
	 * Compares every pair of lists with List.equals and returns true if any two match in all
	 * positions; Double.equals makes NaN positions match as well. The work grows with the square
	 * of the number of samples.
	 */
	protected static boolean isDuplicateSample(List<List<Double>> Lt) {
		boolean flag=false;
		List<List<Double>> TT=Lt;
		int listLength=TT.size();
		
		for(int i=0;i<listLength-1;i++) {
			List<Double>  tt=TT.get(i);
			for(int j=i+1;j<listLength;j++){
				List<Double>  ttp=TT.get(j);
				if(tt.equals(ttp)) flag=true;
			}
		}
		
		return flag;
	}
	/**
	 * Returns false only when position 0 sums to exactly 0, e.g. -1, 1, -2, 2 passes while -1, 1,
	 * 2 sums to 2 and fails. An empty list sums to 0 and passes here; checkGrpAssign then rejects
	 * it through flag.
	 */
	protected static boolean isPairedDataNotCorrect(List<List<Double>> Lt){
		boolean flag=true;
		List<List<Double>> TT=Lt;
		Double Sum=0.0;
		if (TT.size() != 0){
		for(List<Double>  g:TT){
			Sum=Sum+g.get(0);
				   }
		}
			if(Sum==0)
			flag=false;
			return flag;
			
	}
	/**
	 * Returns false only when at least one list has a positive position 0 and at least one has
	 * zero or a negative value there, e.g. -1, -1, 1 passes while 1, 2 fails.
	 */
	protected static boolean isTwoClassNotAssign(List<List<Double>> Lt){
		boolean flag=true;
		List<List<Double>> TT=Lt;
		int c1=0;
		int c2=0;
		if (TT.size() != 0){
			for(List<Double>  g:TT){
				if(g.get(0)>0) {c1=1;}
				else {c2=1;}
					   }
			}
		if((c1+c2)==2)
			flag=false;
			return flag;
		
	}

/**
 * Reports the fold-change-FDR choice from the last setSAMTestOpt call of any instance.
 */
public static boolean getIs_FCEffectFDR(){
	return is_FCEffectFDR;
	
}
/**
 * Group-set path. On the calling event thread it validates the groups, copies the options and
 * creates the temp file; a background thread then writes the expression data, maps each data
 * column to its group, runs doSAMTests and hands the results to the event thread for display.
 */
public void launchTests() throws IOException
{
	List<Set<DbDataSetDescr>> dset_grps = dsetGrpsSelPnl.getGroupSelections();
	Set<DbDataSetDescr> channel_swap_dsets = dsetGrpsSelPnl.getDataSetsNeedingChannelSwap();
	int num_grps = dset_grps.size(); 
	TestType test_type = testType;
	
	String tests_type_descr = getTestTypeDescription();
	Map<String, Object> test_opts = getTestOptions();
	
	// Validation failures show a dialog and return before any thread starts.
	if (num_grps == 0) {
		JOptionPane.showMessageDialog(
				ArrayTrackDesk.getSharedInstance(), 
				"No group assignments were made.", "Invalid Groups Assignments", JOptionPane.INFORMATION_MESSAGE);
		return;
	}
	for (Set<DbDataSetDescr> grp : dset_grps) {
		if (grp.size() < 2) {
			JOptionPane.showMessageDialog(
					ArrayTrackDesk.getSharedInstance(), 
					"Each group must have 2 or more members.", "Invalid Groups Assignments", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
	}
	if (test_type == TestType.ONE_SAMPLE_T_TEST && 
			test_opts.get(TTestEngine.OPT_SINGLE_GROUP_COMPARISON_MEAN) == null) {
		JOptionPane.showMessageDialog(
				ArrayTrackDesk.getSharedInstance(), 
				"The comparison mean must be provided when only one group is chosen.", "Missing Comparison Mean", JOptionPane.INFORMATION_MESSAGE);
		return;
	}
	// && binds tighter than ||, so each clause pairs one test type with its allowed count: one
	// group for the one-sample test, two for the T-test, three or more for pairwise tests and
	// ANOVA.
	if (test_type == TestType.ONE_SAMPLE_T_TEST && num_grps != 1 || 
			test_type == TestType.T_TEST && num_grps != 2 || 
			(test_type == TestType.PAIRWISE_T_TESTS || test_type == TestType.ANOVA) && num_grps <= 2) {
		throw new RuntimeException("Number of groups is not consistent with the test type : this is a programming error.");
	}
	
	// Non-modal, so the desk stays usable; the worker posts progress to it and closes it in its
	// finally block.
	final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "SAM Tests", false);
	prog_dlg.setLocationRelativeTo(this);
	prog_dlg.setVisible(true);

	List<DbDataSetDescr> dset_descrs = new ArrayList<DbDataSetDescr>();
	for (Set<DbDataSetDescr> grp : dset_grps)
		dset_descrs.addAll(grp);
	// UI values are copied into finals before the thread starts, so the worker does not read these
	// Swing controls later; only the two naming checkboxes are read inside run.
	final Double log_base = applyLogCheck.isSelected() ? new Double(2) : null;
	final boolean sub_bgs = subtractBackgroundsCheck.isSelected();
	final boolean multiple_arraytypes_involved = areMultipleArrayTypesInvolved();
	// With several array types only the chosen cross-array field is loaded and used for matching;
	// otherwise the checked gene id types plus SPOTID.
	final List<String> sel_geneid_types = multiple_arraytypes_involved ? 
		Collections.singletonList(getCrossArrayTypeMatchField()) : getGeneIdTypesToLoadForSingleArrayType();
	final boolean exclude_negatively_flagged_spots = excludeNegativelyFlaggedSpotsCheck.isSelected();
	final SigGeneList gl_filter = geneListFilter;
	final String gl_filter_matchfield = geneListFilterMatchField;
	final File data_file = ArrayTrackDesk.getSharedInstance().createTempFile(tests_type_descr);
	// Fills SAM_opts on the event thread before the worker builds the R script from it.
	setSAMTestOpt();
	(new Thread()
	 {
		public void run()  {
	try {
		prog_dlg.post("Retrieving data...");
		Map<String, Boolean> custom_opts = new HashMap<String, Boolean>();
		
		ExpressionDataWriter expr_data_writer =
			new ExpressionDataWriter(dset_descrs, gl_filter, gl_filter_matchfield, sel_geneid_types, log_base, null, sub_bgs, 
					exclude_negatively_flagged_spots, includeLabelNamesCheck.isSelected(), includeSampleNamesCheck.isSelected());
		OutputStream os = new FileOutputStream(data_file);
		List<? extends ExprDataColDescr> output_col_specs = expr_data_writer.writeExpressionData(os, prog_dlg);		
		os.close();

		// A cancel during writing ends the worker here; the finally block still closes the dialog.
		if (prog_dlg != null && prog_dlg.isCanceled()) return;

		prog_dlg.post("time depends on gene number, please wait......");
		List<String> output_col_names = new ArrayList<String>(output_col_specs.size());
		for (ExprDataColDescr col_spec : output_col_specs) 
			 output_col_names.add(col_spec.getColumnName());
		
		// One column list per group, indexed by group number; the loop only creates empty lists,
		// so its direction does not matter.
		List<List<DataSetCixs>> grps_cixs = new ArrayList<List<DataSetCixs>>();
                List<List<DbDataSetDescr>> grps_dsets = new ArrayList<List<DbDataSetDescr>>();
		for (int grp_ix = num_grps - 1; grp_ix >= 0; grp_ix--) 
		{
			grps_cixs.add(new ArrayList<DataSetCixs>());
                        grps_dsets.add(new ArrayList<DbDataSetDescr>());
		}
		
		Set<Integer> negate_cixs = new HashSet<Integer>();
		Set<Integer> geneid_cixs = new HashSet<Integer>();
		int num_cols = output_col_specs.size();

		// First pass records each dataset's flag columns, so the second pass can attach them
		// whatever their position relative to the data column.
		Map<DbDataSetDescr, Integer> dset_to_nctrflag_cix = new HashMap<DbDataSetDescr, Integer>();
		Map<DbDataSetDescr, Integer> dset_to_origflag_cix = new HashMap<DbDataSetDescr, Integer>();
		for (int cix = 0; cix < num_cols; cix++) 
		{
			ExprDataColDescr col_spec = output_col_specs.get(cix);
			DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
			if (dset != null) {
				if (col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.FLAG_MFR) 
					dset_to_origflag_cix.put(dset, cix);
				else if (col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.FLAG_NCTR) 
					dset_to_nctrflag_cix.put(dset, cix);
			}
		}
		// Second pass: each non-flag column with a dataset goes to the first group, scanning from
		// the last, whose set contains that dataset; columns without a dataset whose name is a
		// gene id type become gene id columns.
		for (int cix = 0; cix < num_cols; cix++) 
		{
			ExprDataColDescr col_spec = output_col_specs.get(cix);
			DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
			if (dset != null) {
				if (!col_spec.isFlagColumn()) 
				{
					for (int grp_ix = num_grps - 1; grp_ix >= 0; grp_ix--) 
					{
						if (dset_grps.get(grp_ix).contains(dset)) 
						{
							DataSetCixs dset_cixs = new DataSetCixs();
							dset_cixs.dataCix = cix;
							Integer flag_cix = dset_to_nctrflag_cix.get(dset);
							dset_cixs.intFlagCix = flag_cix != null ? flag_cix.intValue() : -1;
							Integer origflag_cix = dset_to_origflag_cix.get(dset);
							dset_cixs.origFlagCix = origflag_cix != null ? origflag_cix.intValue() : -1;
							grps_cixs.get(grp_ix).add(dset_cixs);
                            grps_dsets.get(grp_ix).add(dset);
							// Columns of datasets needing a channel swap go into negate_cixs, and
							// doSAMTests flips their sign while reading.
							if (channel_swap_dsets.contains(dset)) {
								negate_cixs.add(cix);
							}
							break;
						}
					}
				}
			}
			else if (SpotGeneIds.getGeneIdTypeCodeForName(col_spec.getColumnName()) != -1)
				geneid_cixs.add(cix);
		}
		if (prog_dlg != null && prog_dlg.isCanceled()) return;
		// Runs R inside doSAMTests and blocks this worker until R exits.
		final List<ISignificanceTestResult> test_results = doSAMTests(data_file, output_col_names, 
			grps_cixs, log_base, negate_cixs,geneid_cixs, new HashSet<String>(sel_geneid_types),
			exclude_negatively_flagged_spots, test_opts);
		
		// Swing components are built on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (test_results.size() == 0) {
					String maybe_gl_explanation = geneListFilter != null ? 
						"\n\nPerhaps there were no matches against the selected gene list using " + 
						geneListFilterMatchField + " as the match field." : "";
					String maybe_matching_explanation = multiple_arraytypes_involved ? "\n\n" + 
						(maybe_gl_explanation.length() > 0 ? "Or perhaps" : "Perhaps") + 
						" there were no matches between the different arraytypes using " + sel_geneid_types.get(0) + " as the match field."	: ""; 
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
						"There are no test results to display." + maybe_gl_explanation + maybe_matching_explanation, 
						 "No Results", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				List<List<String>> grps_col_names = getGroupsColumnNames(output_col_names, grps_cixs);
                List<DbDataSetDescr> dset_descrs_info = new ArrayList<DbDataSetDescr>();
                for (List<DbDataSetDescr> grp : grps_dsets) dset_descrs_info.addAll(grp);

				try {
				SAMSignificanceTestResultsPanel res_pnl = new SAMSignificanceTestResultsPanel(
					test_results, log_base , testresult_attrs_sp, 
					grps_col_names, sel_geneid_types,null,SAM_TYPE,dset_descrs_info 
					  );
				
                res_pnl.setInputDataSetDescriptions(grps_dsets);
		String common_array_type = Utils.getCommonArrayTypeIfAny(dset_descrs);
		if (common_array_type != null)
			res_pnl.setSourceArrayType(common_array_type);

				JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(res_pnl, "SAM-Tests Results");
				fr.pack(); 
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}
	catch (UserCanceledException uce) { }
	catch (IOException ioe) {
		Utils.postDialog("Error reading temporary data file:\n" + ioe.getMessage(), "Error Reading File", JOptionPane.ERROR_MESSAGE);
	}
	catch (java.sql.SQLException se) {
		Utils.postDialog("Database access error:\n" + se.getMessage(), "Error Fetching Data", JOptionPane.ERROR_MESSAGE);
	}
	catch (NumberFormatException e) {
		System.out.println(e.getMessage());
	}
	
	catch (InterruptedException e) {
		System.out.println(e.getMessage());
	}
	catch (OutOfMemoryError e) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
					"The data size is too big, please quit your other software or report it to your administrator. ", 
					"Error", JOptionPane.ERROR_MESSAGE);
	}
	finally {
		// Runs on every exit, including the early return after a cancel.
		if (prog_dlg != null) prog_dlg.postClose();
	}
}
}).start();

}
/**
 * Per-sample path. Unlike launchTests it keeps one flat column list, and it records each data
 * column's hyb id so that sam_SelectGrp is built in data-file column order, the order in which
 * saveSAMData writes the header rows.
 */
public void launchSAMTests() throws IOException
{
	List<Set<DbDataSetDescr>> dset_grps = dsetGrpsSelPnl.getGroupSelections();
	List<DbDataSetDescr> dset_descrs = new ArrayList<DbDataSetDescr>();

	for (Set<DbDataSetDescr> grp : dset_grps)	dset_descrs.addAll(grp);
	final Map<String, Object> test_opts = getTestOptions(); 
	final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "SAM Tests now", false);
	prog_dlg.setLocationRelativeTo(this);
	prog_dlg.setVisible(true);

	final Double log_base = applyLogCheck.isSelected() ? new Double(2) : null;
	final boolean sub_bgs = subtractBackgroundsCheck.isSelected();
	final boolean multiple_arraytypes_involved = areMultipleArrayTypesInvolved();
	final List<String> sel_geneid_types = multiple_arraytypes_involved ? 
		Collections.singletonList(getCrossArrayTypeMatchField()) : getGeneIdTypesToLoadForSingleArrayType();
	final boolean exclude_negatively_flagged_spots = excludeNegativelyFlaggedSpotsCheck.isSelected();
	final SigGeneList gl_filter = geneListFilter;
	final String gl_filter_matchfield = geneListFilterMatchField;
	
	final File data_file = ArrayTrackDesk.getSharedInstance().createTempFile("SAM");
	setSAMTestOpt();

	 
	(new Thread()
	 {
		public void run()  {
	try {
		prog_dlg.post("Retrieving data...");
		Map<String, Boolean> custom_opts = new HashMap<String, Boolean>();
		custom_opts.put("label calculation in expr val col names", includeLabelNamesCheck.isSelected());
		custom_opts.put("samples in expr val col names", includeSampleNamesCheck.isSelected());

		ExpressionDataWriter expr_data_writer =
			new ExpressionDataWriter(dset_descrs, gl_filter, gl_filter_matchfield, sel_geneid_types, log_base, null, sub_bgs, 
					exclude_negatively_flagged_spots, includeLabelNamesCheck.isSelected(), includeSampleNamesCheck.isSelected());
		
		OutputStream os = new FileOutputStream(data_file);
		List<? extends ExprDataColDescr> output_col_specs = expr_data_writer.writeExpressionData(os, prog_dlg);
		os.close();
		if (prog_dlg != null && prog_dlg.isCanceled()) return;
        	prog_dlg.post("Time depends on gene number, please wait......");
		List<String> output_col_names = new ArrayList<String>(output_col_specs.size());
		for (ExprDataColDescr col_spec : output_col_specs) output_col_names.add(col_spec.getColumnName());
		List<DataSetCixs> grps_cixs = new ArrayList<DataSetCixs>();
                List<DbDataSetDescr> grps_dsets = new ArrayList<DbDataSetDescr>();
		Set<Integer> negate_cixs = new HashSet<Integer>();        	
		Set<Integer> geneid_cixs = new HashSet<Integer>();
		int num_cols = output_col_specs.size();

		Map<DbDataSetDescr, Integer> dset_to_nctrflag_cix = new HashMap<DbDataSetDescr, Integer>();
		Map<DbDataSetDescr, Integer> dset_to_origflag_cix = new HashMap<DbDataSetDescr, Integer>();
		
		List<DbDataSetDescr> SAM_SelectedDataset=new ArrayList<DbDataSetDescr>();
	
		for (int cix = 0; cix < num_cols; cix++) 
		{
			ExprDataColDescr col_spec = output_col_specs.get(cix);
			DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
			SAM_SelectedDataset.add(dset);
			if (dset != null) {
				if (col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.FLAG_MFR) 
					dset_to_origflag_cix.put(dset, cix);
				else if (col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.FLAG_NCTR) 
					dset_to_nctrflag_cix.put(dset, cix);
			}
		}
		// Hyb id of each data column in file order, looked up through the dataset's position in
		// the flattened selection.
		List<Long> tempFileHybId=new ArrayList<Long>();
		for (int cix = 0; cix < num_cols; cix++) 
		{
			ExprDataColDescr col_spec = output_col_specs.get(cix);
			DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
			if (dset != null) {
				if (!col_spec.isFlagColumn()) 
				{
					tempFileHybId.add(dset_descrs.get(dset_descrs.indexOf(dset)).hybId());
					if (dset_descrs.contains(dset)) 
					{
        						
						DataSetCixs dset_cixs = new DataSetCixs();
						dset_cixs.dataCix = cix;
						Integer flag_cix = dset_to_nctrflag_cix.get(dset);
						dset_cixs.intFlagCix = flag_cix != null ? flag_cix.intValue() : -1;
						Integer origflag_cix = dset_to_origflag_cix.get(dset);
						dset_cixs.origFlagCix = origflag_cix != null ? origflag_cix.intValue() : -1;
						grps_cixs.add(dset_cixs);
						grps_dsets.add(dset);
						
					}					
				}
			}
			 
			else  if (SpotGeneIds.getGeneIdTypeCodeForName(col_spec.getColumnName()) != -1)
				geneid_cixs.add(cix);
		}
		// A cancel here raises InterruptedException, which the catch below only prints, before R
		// is started.
		if (prog_dlg != null && prog_dlg.isCanceled()) throw new InterruptedException("processing was interrupt!");
   		Map<Long, List<Double>> samHybToGrpMap=dsetGrpsSelPnl.getHybToGrpMap();
   		
   		// group assignment values in the column order of the data file
   		sam_SelectGrp=new ArrayList<List<Double>>();					
		// Lists are appended in data-column order, so position k of sam_SelectGrp describes the
		// k-th exported sample.
		for (Long id:tempFileHybId){
			List<Double> grp_num = samHybToGrpMap.get(id);
			if(grp_num!=null)
				sam_SelectGrp.add(grp_num);
		}
		
	final List<ISignificanceTestResult> SAM_results = saveSAMData(data_file, output_col_names, 
			grps_cixs, log_base, negate_cixs,geneid_cixs, new HashSet<String>(sel_geneid_types),
			exclude_negatively_flagged_spots, test_opts);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (SAM_results.size() == 0) {
					String maybe_gl_explanation = geneListFilter != null ? 
						"\n\nPerhaps there were no matches against the selected gene list using " + 
						geneListFilterMatchField + " as the match field." : "";
					String maybe_matching_explanation = multiple_arraytypes_involved ? "\n\n" + 
						(maybe_gl_explanation.length() > 0 ? "Or perhaps" : "Perhaps") + 
						" there were no matches between the different arraytypes using " + sel_geneid_types.get(0) + " as the match field."	: ""; 
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
						"There are no test results to display." + maybe_gl_explanation + maybe_matching_explanation, 
						 "No Results", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// setGrpAssign yields one group of all samples, so the results panel gets a single
				// list of data column names.
				List<List<String>> grps_col_names = getSAMGroupsColumnNames(output_col_names, grps_cixs);

				try {
				SAMSignificanceTestResultsPanel res_pnl = new SAMSignificanceTestResultsPanel(
					SAM_results, log_base, testresult_attrs_sp,
					grps_col_names, sel_geneid_types, sam_SelectGrp, SAM_TYPE,grps_dsets);
				
                // Regroups the datasets the same way: one list holding all of them.
                List<List<DbDataSetDescr>> grpsSet_dsets=grpAssignTransfer(grps_dsets);
				res_pnl.setInputDataSetDescriptions(grpsSet_dsets);
				String common_array_type = Utils.getCommonArrayTypeIfAny(dset_descrs);
				if (common_array_type != null)
					res_pnl.setSourceArrayType(common_array_type);

				JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(res_pnl, "SAM-Tests Results");
				fr.pack(); 
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}
	catch (UserCanceledException uce) { }
	catch (IOException ioe) {
		Utils.postDialog("Error reading temporary data file:\n" + ioe.getMessage(), "Error Reading File", JOptionPane.ERROR_MESSAGE);
	}
	catch (java.sql.SQLException se) {
		Utils.postDialog("Database access error:\n" + se.getMessage(), "Error Fetching Data", JOptionPane.ERROR_MESSAGE);
	}
	catch (NumberFormatException e) {
		System.out.println(e.getMessage());
	}
	
	catch (InterruptedException e) {
		System.out.println(e.getMessage());
			}
	catch (OutOfMemoryError e) {
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
				"The dataset size is too big, please try to use the gene filter to cut some uninteresting genes and try again! ", 
				"Error", JOptionPane.ERROR_MESSAGE);
	
}		
	finally {
		if (prog_dlg != null) prog_dlg.postClose();
	}
		}
}).start();

}
 /**
  * Per-sample exporter. Every data column is assigned group 1 at its list position; the five
  * assignment rows from sam_SelectGrp are written first, then each gene row's values in that same
  * order, and after R runs its significant-genes table is read back into the SAMTestResult created
  * for each gene row. ix ends as the number of data columns and becomes NUM_COL_DATA.
  */
 public  List<ISignificanceTestResult> saveSAMData(File data_file, List<String> all_file_col_names,             						
 			List<DataSetCixs> grps_cixs,Double log_base,
 			Set<Integer> negate_cixs, Set<Integer> geneid_cixs, Set<String> gene_id_types_to_load, 
 			boolean exclude_negatively_flagged_spots, Map<String, Object> test_opts)
 													throws IOException, NumberFormatException, InterruptedException, OutOfMemoryError    
 					{
      int num_cols = all_file_col_names.size();   		// # of columns in the file to be read
      int ix = 0;
    
      Map<Integer, IntPair> datacix_to_grpassignment = new HashMap<Integer, IntPair>();    // data column index to group index and index within group
  	  Map<Integer, IntPair> flagcix_to_grpassignment = new HashMap<Integer, IntPair>();
  	  Map<Integer, IntPair> origflagcix_to_grpassignment = new HashMap<Integer, IntPair>();
   	 
  	  // The group number is fixed at 1; only the position within the list is used below.
  	  for (int dset_ix_within_grp = grps_cixs.size() - 1; dset_ix_within_grp >= 0 ; dset_ix_within_grp--)
		{
			DataSetCixs dset_cixs = grps_cixs.get(dset_ix_within_grp);
			IntPair grp_assignment = new IntPair(1, dset_ix_within_grp);
			datacix_to_grpassignment.put(dset_cixs.dataCix, grp_assignment);
			if (dset_cixs.intFlagCix != -1)
				flagcix_to_grpassignment.put(dset_cixs.intFlagCix, grp_assignment);
			 
			if (dset_cixs.origFlagCix != -1)
				origflagcix_to_grpassignment.put(dset_cixs.origFlagCix, grp_assignment);
			ix++;
		}
  
  
		boolean negate_col[] = new boolean[num_cols];	// negate mask
		// Boolean masks give a constant-time check per token.
		if (negate_cixs != null) for (int cix : negate_cixs) negate_col[cix] = true;
		boolean is_geneid_cix[] = new boolean[num_cols];
		for (int cix : geneid_cixs) is_geneid_cix[cix] = true;
     
		double grp_datas[] = new double[grps_cixs.size()];		// group master data array, reused across rows
		int grp_flags[] = new int[grps_cixs.size()];        		// flags
		String grp_origflags[] = new String[grps_cixs.size()];        		// flags
		double avg_channels[] = new double[grps_cixs.size()];	// average channels
		List<ISignificanceTestResult> test_results = new ArrayList<ISignificanceTestResult>();
	
		BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(data_file)));
		is.readLine();	// discard column names
		final char delim = '\t';		// delimiter
		String delims = String.valueOf(delim);
//      Export data for SAM-test: five rows of group assignment values, then one row per gene
            File sam_data_file=null;
      
             // Created in the JVM's default temp directory; only its name reaches R, which runs in
             // the desk's temp directory, so the two directories have to be the same.
             sam_data_file=File.createTempFile("SAM", ".txt");
             sam_data_file.deleteOnExit();    
        File doSAMOutput_file =sam_data_file;               
        PrintWriter output_SAM = new PrintWriter(new FileWriter(doSAMOutput_file));
		List<List<Double>> grp=sam_SelectGrp;
		
		// Each list needs at least five values; the five rows carry positions 0 to 4 of every
		// sample's list, one column per sample, and their column count has to equal grps_cixs'
		// size for the R matrix to line up with the gene rows.
		int length_sample=grp.size();
		double[][] grp_assign_SAM1=new double[5][length_sample];
		
		int kk=0;
		 for (List<Double> gg:grp){
			 grp_assign_SAM1[0][kk]=gg.get(0);
			 grp_assign_SAM1[1][kk]=gg.get(1);
			 grp_assign_SAM1[2][kk]=gg.get(2);
			 grp_assign_SAM1[3][kk]=gg.get(3);
			 grp_assign_SAM1[4][kk]=gg.get(4);
			 kk=kk+1;
		 };
		 
		for (int ix_k=0;ix_k<5;ix_k++){			 
			 for (int ix_SAM1=0;ix_SAM1<length_sample;ix_SAM1++){

					 output_SAM.print(grp_assign_SAM1[ix_k][ix_SAM1]+"\t"); }
			output_SAM.print("\n");
		 }
	   
		int num_genes = 0;
		// Each line read yields one exported row and one result, and num_genes counts them.
		for (String line; (line = is.readLine()) != null; num_genes++) 
		{
			SpotGeneIds spot_gene_ids = new SpotGeneIds();
			
			Arrays.fill(grp_datas, Double.NaN);
			Arrays.fill(grp_flags, 0);
			Arrays.fill(grp_origflags, null);
			Arrays.fill(avg_channels, Double.NaN);
			
			int negative_flag_count_this_row = 0;
			// With returnDelims true, every tab token advances cix and a value token does not, so
			// empty fields still count: "a\t\tb" gives a, tab, tab, b and places b at column 2.
			StringTokenizer tkr = new StringTokenizer(line, delims, true);
			
			int cix = 0;
			while (true) 
			{	
				// End of row: apply flag exclusion, write the row and record a result; columns
				// with no value on this row stay NaN from the fills above.
				if (!tkr.hasMoreTokens()) 
				{
					if (exclude_negatively_flagged_spots) {
						for (int dset_ix_within_grp = grp_flags.length - 1; dset_ix_within_grp >= 0; dset_ix_within_grp--) {
							if (grp_flags[dset_ix_within_grp] < 0) 
								grp_datas[dset_ix_within_grp] = Double.NaN;
						}
					}
				
					for (int dset_ix_within_grp = 0; dset_ix_within_grp < grp_datas.length; dset_ix_within_grp++)
					{
						double tmp_SAM=grp_datas[dset_ix_within_grp]; 
						// NaN and infinities are written as NAN, the token the R script declares
						// in na.strings.
						if ((Double.isNaN(tmp_SAM)) ||(Double.isInfinite(tmp_SAM)))
						 {output_SAM.print("NAN"+"\t");}
						else{
						output_SAM.print(tmp_SAM+"\t");
						}
					}
					 
					output_SAM.print("\n");			
					SAMTestResult test_res = new SAMTestResult(spot_gene_ids, 2);
					test_res.setInputDataFlags(new int[][] { grp_flags });
					test_results.add(test_res);
					int grp_bad_flag_count = 0;
					for (int flagval : grp_flags) if (flagval < 0) grp_bad_flag_count++;
					// Index -1 holds the total across the whole row.
					test_res.setBadFlagCount(-1,grp_bad_flag_count);
					// Mean over each column's average channel; columns without a finite value hold
					// NaN.
					test_res.setMeanChannelIntensity(-1, Common.mean(avg_channels));
					test_res.setInputData(new double[][] { grp_datas });
					break;
				}
				String tok = tkr.nextToken();
				if (tok.length() == 1 && delim == tok.charAt(0)) { cix++; continue; }		// is the nextoken the delimiter?
				IntPair grp_assignment;	// will contain group index and index within group if there's any group selection for the column at cix
			 
				// Checked in order: data, gene id, flag, original flag; a column matching none of
				// these is skipped.
				if ((grp_assignment = datacix_to_grpassignment.get(cix)) != null) {
					String val_str = tok.trim();
					double embedded_numerator = Double.NaN, embedded_denominator = Double.NaN;
					double parsed_val;
					try {
						// A value that fails to parse becomes NaN instead of ending the row.
						ParsedExpressionValue parsed_expr = ParsedExpressionValue.fromString(val_str);
						parsed_val =  parsed_expr.getExpressionValue();
						embedded_numerator = parsed_expr.getEmbeddedRatioNumerator();
						embedded_denominator = parsed_expr.getEmbeddedRatioDenominator();
					}
					catch (NumberFormatException nfe) { parsed_val = Double.NaN; }
					boolean negate = negate_col[cix];
					double val = negate ? -parsed_val : parsed_val;
					int dset_ix_within_grp = grp_assignment.second;
                                        grp_datas[dset_ix_within_grp] = val;
					if (Common.isFiniteNum(val)) {
						// The average channel is the embedded numerator alone when there is no
						// denominator, else the mean of both, e.g. 200 and 100 give 150.
						avg_channels[dset_ix_within_grp] = 
							Double.isNaN(embedded_denominator) ? embedded_numerator : ((embedded_numerator + embedded_denominator)/2);
					}
					else avg_channels[dset_ix_within_grp] = Double.NaN;
				}
				else if (is_geneid_cix[cix]) {
					String geneid_val = tok.trim();
					if (geneid_val != null && gene_id_types_to_load.contains(all_file_col_names.get(cix))) 					
						spot_gene_ids.set(SpotGeneIds.getGeneIdTypeCodeForName(all_file_col_names.get(cix)), geneid_val);					
				}
				else if ((grp_assignment = flagcix_to_grpassignment.get(cix)) != null) {
					int dset_ix_within_grp = grp_assignment.second;	
					String flag_val = tok.trim();
					try { 
                        // An unparseable flag is reported and leaves the flag at 0.
                        int flag = Integer.parseInt(flag_val);
                        grp_flags[dset_ix_within_grp] = flag;
                        if (flag < 0) negative_flag_count_this_row++;
                    }
                    catch (NumberFormatException nfe) { System.err.println("Couldn't parse flag value \"" + flag_val + "\" - not a valid number"); }
				}
				else if ((grp_assignment = origflagcix_to_grpassignment.get(cix)) != null) {
					int dset_ix_within_grp = grp_assignment.second;	
					String flag_val = tok.trim();
					grp_origflags[dset_ix_within_grp] = flag_val;					
				}
			}
		}
		 
		// Has to be closed, flushing all rows, before R reads the file.
		output_SAM.close();

		// Both sizes are static and read by createRCommandFile through startprocessSAMR below, so
		// they must be set first; e.g. 4 samples and 1000 genes give a 4 by 1005 reshape before
		// transposing.
		NUM_COL_DATA=ix;
		NUM_ROW_DATA=num_genes+5;

		//		start processed SAM with the exported dataFile(in tab delimited format)			
		if (sam_data_file!=null) {
			// Returns the command, significant-genes and delta-table file names, in that order.
			List<String> r_file = startprocessSAMR(sam_data_file.getName(), log_base);
                String user_home_temp=ArrayTrackDesk.getSharedInstance().getTempFileDir(true);
                // getTempFileDir(true) is concatenated with a bare file name, so it has to end in
                // a separator.
                File siggenes_data_file = new File(user_home_temp+ r_file.get(1));
                   
                data_file.deleteOnExit();
				BufferedReader in = null;
				try {

					in = new BufferedReader(new InputStreamReader(new FileInputStream(siggenes_data_file)));
					
					final char delim_t = '\t';		// delimiter
					String delims_t = String.valueOf(delim_t);
					String line_t=in.readLine();
					List<String> SAM_attr=new ArrayList<String>();
					
					if (line_t != null)
						{
						// R's write.table leaves the row-name column out of the header line, so
						// header tokens sit one place left of data tokens; skipping three header
						// tokens here and four data tokens below keeps names aligned with values.
						StringTokenizer tkr = new StringTokenizer(line_t, delims_t);
						for (int cix=1;tkr.hasMoreTokens() ; cix++)	
						{ 
							String tok = tkr.nextToken();
 							String val_str = tok.trim();
							String val_strs= StringUtilities.stripQuotes(val_str);
							if(cix>4-1)								
								SAM_attr.add(val_strs);
						}
					}
					int SAM_attr_size=SAM_attr.size();
					if(SAM_attr_size>0){
						 
						// The last column is samr.obj$evo, added by the R script's cbind, hence
						// Expected score; the first kept column is renamed to the observed score.
						SAM_attr.set(SAM_attr_size-1,"Expected score");
						 
						// These two names match the two values appended to every row below.
						SAM_attr.add("Total Bad Flags");
						SAM_attr.add("Mean All Intensities");
						
						SAM_attr.set(0,"Observed score (d= delta)");
						 

					}
					if(SAM_attr.contains("q-value(%)"))

					 
						SAM_attr.set(SAM_attr.indexOf("q-value(%)"), "q-value(%,FDR)") ;
					
					int iter = 0;
					int rix = 0;
					// Table row rix is paired with the rix-th gene result, that is, the rix-th
					// gene row written to the export file.
					for (String line_1; ((line_1 = in.readLine()) != null); ) 
					{
						StringTokenizer tkr = new StringTokenizer(line_1, delims_t);
						List<Float> SAM_str=new ArrayList<Float>();
						int inx_SAM=0;
						for (int cix=0;tkr.hasMoreTokens() ; cix++)	{
							String tok = tkr.nextToken();
 							String val_str = tok.trim();
							String val_strs= StringUtilities.stripQuotes(val_str);
							if(cix>4-1)
							{
								// values containing "I" (infinite) are stored as 1E20
								if ((val_strs.contains("I"))){
									SAM_str.add(1E20F);
								}
								else{
									// Quotes are stripped first; any other non-numeric token makes
									// parseFloat throw NumberFormatException out of this method.
									SAM_str.add(Float.parseFloat(val_strs));
								 
								}
								inx_SAM=inx_SAM+1;
								 
							}  
						}
						iter++;
						ISignificanceTestResult sig_res =test_results.get(rix);
								
						// Appended in the same order as the two extra header names.
						SAM_str.add((float) sig_res.getBadFlagCount(-1));
						
						SAM_str.add((float)sig_res.getMeanChannelIntensity(-1));
						// Fold change is taken by header position, which lines up because names
						// and values were trimmed the same way.
						if(SAM_attr.contains("Fold Change")){
							int index=SAM_attr.indexOf("Fold Change");
							((SAMTestResult)sig_res).setRatioGrp1OverGrp2(SAM_str.get(index));
							((SAMTestResult)sig_res).setAbsFoldChange(SAM_str.get(index));
						}
						((SAMTestResult)sig_res).setAttr_value(SAM_str);
						((SAMTestResult)sig_res).setAttr_name(SAM_attr);
						 
						((SAMTestResult)sig_res).setDscore(SAM_str.get(SAM_str.size()-1));
						((SAMTestResult)sig_res).setDscore(SAM_str.get(0));
						((SAMTestResult)sig_res).setInputData(sig_res.getInputData());
						((SAMTestResult)sig_res).setDeltaTableFileName(r_file.get(2));
						
						// The same object was updated in place, so set leaves the list unchanged.
						test_results.set(rix, sig_res);							
						rix=rix+1;
 					}
				
				// Display copy rebuilt on each run; only the copy gets "Abs Fold Change".
				testresult_attrs_sp=new ArrayList<String>();
				
				for(String attr:SAM_attr){
					testresult_attrs_sp.add(attr);
				}
					 
				if(testresult_attrs_sp.contains("Fold Change")){
					int index=testresult_attrs_sp.indexOf("Fold Change");
					testresult_attrs_sp.set(index, "Abs Fold Change");
				}
				}
				catch (FileNotFoundException ex) {
					// A missing or unreadable table only prints a message, and the results are
					// returned without SAM attributes.
					System.err.println("SAMSigGenes.txt was not found, please check it!");

	 			}
				catch (IOException ex) {
					System.err.println("Problems opening/reading SAMSigGenes.txt, please check it!");

	 			}
				finally { if (in != null) try { in.close(); } catch (Exception e) { } }
				
				
			}
		return test_results;

	}
	/**
	 * Reads a samr output file, named by rFile's second entry, from the desk temp directory into
	 * rows of strings. The header line drops its first two tokens and data lines their first
	 * three, which with write.table's header lacking the row-name entry keeps columns aligned.
	 * Not-found and read errors are printed and the rows read so far are returned.
	 */
	public static  List<List<String>> inputSAMResults(List<String>rFile){
		List<List<String>> SAMResult=new ArrayList<List<String>>();
		String user_home=ArrayTrackDesk.getSharedInstance().getTempFileDir(true);
		
		File data_file=new File(user_home+ rFile.get(1));
		 
		data_file.deleteOnExit(); 
		BufferedReader in = null;		 
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(data_file)));
			final char delim = '\t';		// delimiter
			String delims = String.valueOf(delim);
			
			int iter=1;
			for (String line; ((line = in.readLine()) != null); iter++) 
			{
				StringTokenizer tkr = new StringTokenizer(line, delims);
				int cix=(iter == 1)?1:0;
				List<String> SAM_str=new ArrayList<String>();
				int inx_SAM=0;
				while(tkr.hasMoreTokens())
				{
					String tok = tkr.nextToken();
					String val_str = tok.trim();
					String val_strs= StringUtilities.stripQuotes(val_str);
					
					if(cix>3-1)
					{
						SAM_str.add(val_strs);
						inx_SAM=inx_SAM+1;
					}  
					cix=cix+1;				
				}
				SAMResult.add(SAM_str);
			}
		}
		catch (FileNotFoundException ex) {
			System.err.println("SAMSigGenes.txt was not found, please check it!");

		}
		catch (IOException ex) {
			System.err.println("Problems opening/reading SAMSigGenes.txt, please check it!");

		}
		finally { if (in != null) try { in.close(); } catch (Exception e) { } }
		return SAMResult;   
		}
	
	/**
	 * Group-set exporter and tester. For each gene row it runs a t-test (one or two groups) or
	 * ANOVA for a p-value and writes the row for samr under one class-label row and four NaN rows;
	 * after R runs it merges samr's table into each SAMTestResult with the p-value inserted after
	 * the observed score.
	 */
	@SuppressWarnings("unchecked")
	public   List<ISignificanceTestResult> doSAMTests(File data_file, List<String> all_file_col_names,             						
 			List<List<DataSetCixs>> grps_cixs,
 			Double log_base,
 			Set<Integer> negate_cixs, Set<Integer> geneid_cixs, Set<String> gene_id_types_to_load, 
 			boolean exclude_negatively_flagged_spots, Map<String, Object> test_opts)
 													throws IOException, NumberFormatException, InterruptedException, OutOfMemoryError    
	{ 
  	
  	 // Decided by group count: up to two groups use TTestEngine, more use ANOVAEngine.
  	 boolean is_ttest = grps_cixs.size() <= 2;
  	 String tests_type = is_ttest ? "T-Test" : "ANOVA";
    
  	 if (grps_cixs == null || grps_cixs.size() == 0) 
  	 {
  		throw new IllegalArgumentException("Group information must be provided for " + tests_type);
  	 }
   	for (List<DataSetCixs> cixs : grps_cixs) {
  			if (cixs == null || cixs.size() < 2) 
  				throw new IllegalArgumentException("Each group must contain at least 2 datasets for " + tests_type);
  	}
    
      int num_cols = all_file_col_names.size();   		// # of columns in the file to be read
      int num_grps = grps_cixs.size();					// # of groups
 	  
  	 // Class label of each exported column, filled in the same loop as the column maps.
  	 int grp_assign_SAM[]=new int[num_cols];
  	  
      int ix = 0;
    
      Map<Integer, IntPair> datacix_to_grpassignment = new HashMap<Integer, IntPair>();    // data column index to group index and index within group
  	  Map<Integer, IntPair> flagcix_to_grpassignment = new HashMap<Integer, IntPair>();
  	  Map<Integer, IntPair> origflagcix_to_grpassignment = new HashMap<Integer, IntPair>();
  	  // Labels follow group order and, within a group, descending position, while the value rows
  	  // below use ascending position; all columns of one group share one label, so the label row
  	  // still matches the values.
  	  for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) 
  	  {
  		  for (int dset_ix_within_grp = grps_cixs.get(grp_ix).size() - 1; dset_ix_within_grp >= 0 ; dset_ix_within_grp--)
  		  {
  			DataSetCixs dset_cixs = grps_cixs.get(grp_ix).get(dset_ix_within_grp);
  			IntPair grp_assignment = new IntPair(grp_ix, dset_ix_within_grp);
  			datacix_to_grpassignment.put(dset_cixs.dataCix, grp_assignment);
   			if (dset_cixs.intFlagCix != -1)
  				flagcix_to_grpassignment.put(dset_cixs.intFlagCix, grp_assignment);
   			 
  			if (dset_cixs.origFlagCix != -1) 
  				origflagcix_to_grpassignment.put(dset_cixs.origFlagCix, grp_assignment);
  			
  			grp_assign_SAM[ix]=grp_ix;
  			
  			ix++;
  		  }	
  	  }
  
		boolean negate_col[] = new boolean[num_cols];	// negate mask
		if (negate_cixs != null) for (int cix : negate_cixs) negate_col[cix] = true;
		boolean is_geneid_cix[] = new boolean[num_cols];
		for (int cix : geneid_cixs) is_geneid_cix[cix] = true;

		// At least two rows, so a single group can be compared with the fixed mean held in row 1;
		// that row is not exported, since the export loops stop at num_grps.
		double grp_datas[][] = new double[Math.max(num_grps, 2)][];  // group master data array, reused across rows
		for (int grp_ix = 0; grp_ix < num_grps; grp_ix++)
			grp_datas[grp_ix] = new double[grps_cixs.get(grp_ix).size()];
		if (num_grps == 1) 
			grp_datas[1] = new double[] {(Double)test_opts.get(TTestEngine.OPT_SINGLE_GROUP_COMPARISON_MEAN)};
		
		int grp_flags[][] = new int[num_grps][];        		// flags
		String grp_origflags[][] = new String[num_grps][];        		// flags
		for (int grp_ix = 0; grp_ix < grp_flags.length; grp_ix++) { 
			grp_flags[grp_ix] = new int[grps_cixs.get(grp_ix).size()];
			grp_origflags[grp_ix] = new String[grps_cixs.get(grp_ix).size()];
		}
		
		double avg_channels[][] = new double[num_grps][];	// average channels
		for (int grp_ix = 0; grp_ix < num_grps; grp_ix++)
			avg_channels[grp_ix] = new double[grps_cixs.get(grp_ix).size()];
		List<ISignificanceTestResult> test_results = new ArrayList<ISignificanceTestResult>(5000);
		ISignificanceTestEngine test_engine = is_ttest ? new TTestEngine() : new ANOVAEngine();
		// Options from getTestOptions, e.g. Welch's test with theoretical t-distribution p-values
		// for two groups.
		test_engine.setOptions(test_opts);
		BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(data_file)));
		is.readLine();	// discard column names
		final char delim = '\t';		// delimiter
		String delims = String.valueOf(delim);
//      Export data for SAM-test: one row of class labels, four NaN rows, then one row per gene
            File sam_data_file=null;
      
             sam_data_file=File.createTempFile("SAM", ".txt");
             sam_data_file.deleteOnExit();    
        File doSAMOutput_file =sam_data_file;               
        PrintWriter output_SAM = new PrintWriter(new FileWriter(doSAMOutput_file));
        
		// class labels start at 1
		for (int ix_SAM=0;ix_SAM<ix;ix_SAM++)
        	grp_assign_SAM[ix_SAM]++;
        	
        // For Two class unpaired the labels are swapped, e.g. 1, 1, 2, 2 becomes 2, 2, 1, 1,
        // making the first selected group samr's class 2: min and max are found first, then every
        // label equal to the max becomes the min and every other label the max.
        if(SAM_TYPE==TWO_CLASS_UNPAIRED)
        {
        	// swap the two class labels
        	int MAX=-1000;
        	int MIN=1000;
         	for(int ix_SAM1=0;ix_SAM1<ix;ix_SAM1++){
        		 
        		if (grp_assign_SAM[ix_SAM1]>=MAX) MAX=grp_assign_SAM[ix_SAM1];
        		if (grp_assign_SAM[ix_SAM1]<=MIN) MIN=grp_assign_SAM[ix_SAM1] ;}
        		for(int ix_SAM1=0;ix_SAM1<ix;ix_SAM1++)
        		{
        			if(grp_assign_SAM[ix_SAM1]==MAX){ grp_assign_SAM[ix_SAM1]=MIN;} 
                	else {grp_assign_SAM[ix_SAM1]=MAX;}    
                	}
			 
        }
       
        for(int ix_SAM1=0;ix_SAM1<ix;ix_SAM1++)
			 output_SAM.print(grp_assign_SAM[ix_SAM1]+"\t"); 
         
		
		output_SAM.print("\n");
		// Four NaN rows bring the header to five rows, the same shape saveSAMData writes, so the R
		// script takes genes from row 6 for every type.
		for (int ii=0;ii<4;ii++){

			for (int ix_SAM1=0;ix_SAM1<ix;ix_SAM1++)	
				
				output_SAM.print("NaN"+"\t");
					 
			output_SAM.print("\n");
		 
		}		
		int num_genes = 0;
		for (String line; (line = is.readLine()) != null; ) 
		{
			SpotGeneIds spot_gene_ids = new SpotGeneIds();
			for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) 
			{
				Arrays.fill(grp_datas[grp_ix], Double.NaN);
				Arrays.fill(grp_flags[grp_ix], 0);
				Arrays.fill(grp_origflags[grp_ix], null);
				Arrays.fill(avg_channels[grp_ix], Double.NaN);
			}
			int negative_flag_count_this_row = 0;
			StringTokenizer tkr = new StringTokenizer(line, delims, true);
			int cix = 0;
			while (true) 
			{	
				if (!tkr.hasMoreTokens()) 
				{
					if (exclude_negatively_flagged_spots) {
						for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) 
							for (int dset_ix_within_grp = grp_flags[grp_ix].length - 1; dset_ix_within_grp >= 0; dset_ix_within_grp--) {
								if (grp_flags[grp_ix][dset_ix_within_grp] < 0) 
									grp_datas[grp_ix][dset_ix_within_grp] = Double.NaN;
							}
					}
					
					for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
						  for (int dset_ix_within_grp = 0; dset_ix_within_grp < grp_datas[grp_ix].length; dset_ix_within_grp++)
						  {
						  double tmp_SAM=grp_datas[grp_ix][dset_ix_within_grp];
						   
						  if ((Double.isNaN(tmp_SAM)) ||(Double.isInfinite(tmp_SAM)))
						   {output_SAM.print("NAN"+"\t");}
						  else{
						  output_SAM.print(tmp_SAM+"\t");
						  
						  } }
						   }
					 
					output_SAM.print("\n");			
					// Only the p-value and input data of this result are copied into the
					// SAMTestResult below.
					ISignificanceTestResult res = test_engine.doTest(grp_datas, spot_gene_ids, log_base); // just setting pvalue
					int totalBadFlagCount = 0;
					double meanChannelIntensity = 0;
				
					for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) 
					{
						int grp_bad_flag_count = 0;
						for (int flagval : grp_flags[grp_ix]) if (flagval < 0) grp_bad_flag_count++;
						res.setBadFlagCount(grp_ix,grp_bad_flag_count);
						res.setMeanChannelIntensity(grp_ix, Common.mean(avg_channels[grp_ix]));
						totalBadFlagCount += grp_bad_flag_count;
						meanChannelIntensity += Common.mean(avg_channels[grp_ix]);
					}
					// Average of the group means, e.g. group means 100 and 300 give 200.
					meanChannelIntensity /= (double)num_grps;
					SAMTestResult test_res = new SAMTestResult(spot_gene_ids, 2);
					test_res.setInputDataFlags(grp_flags);
					test_res.setPValue(res.getPValue());
					test_res.setInputData(res.getInputData());
					// to get all bad flags
					test_res.setBadFlagCount(-1,totalBadFlagCount);
					test_res.setMeanChannelIntensity(-1, meanChannelIntensity);
					
					num_genes++;
					test_results.add(test_res);
					break;
				}
				String tok = tkr.nextToken();
				if (tok.length() == 1 && delim == tok.charAt(0)) { cix++; continue; }		// is the nextoken the delimiter?
				IntPair grp_assignment;	// will contain group index and index within group if there's any group selection for the column at cix
				if ((grp_assignment = datacix_to_grpassignment.get(cix)) != null) {
					String val_str = tok.trim();
					double embedded_numerator = Double.NaN, embedded_denominator = Double.NaN;
					double parsed_val;

					try {
						ParsedExpressionValue parsed_expr = ParsedExpressionValue.fromString(val_str);
						parsed_val =  parsed_expr.getExpressionValue();
						embedded_numerator = parsed_expr.getEmbeddedRatioNumerator();
						embedded_denominator = parsed_expr.getEmbeddedRatioDenominator();
					}
					catch (NumberFormatException nfe) { parsed_val = Double.NaN; }
					boolean negate = negate_col[cix];
					double val = negate ? -parsed_val : parsed_val;
					int grp_ix = grp_assignment.first;
					int dset_ix_within_grp = grp_assignment.second;
					grp_datas[grp_ix][dset_ix_within_grp] = val;
					if (Common.isFiniteNum(val)) {
						avg_channels[grp_ix][dset_ix_within_grp] = 
							Double.isNaN(embedded_denominator) ? embedded_numerator : ((embedded_numerator + embedded_denominator)/2);
					}
					else avg_channels[grp_ix][dset_ix_within_grp] = Double.NaN;
				}
				else if (is_geneid_cix[cix]) {
					String geneid_val = tok.trim();
					if (geneid_val != null && gene_id_types_to_load.contains(all_file_col_names.get(cix))) 					
						spot_gene_ids.set(SpotGeneIds.getGeneIdTypeCodeForName(all_file_col_names.get(cix)), geneid_val);					
				}
				else if ((grp_assignment = flagcix_to_grpassignment.get(cix)) != null) {
					int grp_ix = grp_assignment.first;
					int dset_ix_within_grp = grp_assignment.second;	
					String flag_val = tok.trim();
					try { 
                        int flag = Integer.parseInt(flag_val);
                        grp_flags[grp_ix][dset_ix_within_grp] = flag;
                        if (flag < 0) negative_flag_count_this_row++;
                    }
                    catch (NumberFormatException nfe) { System.err.println("Couldn't parse flag value \"" + flag_val + "\" - not a valid number"); }
				}
				else if ((grp_assignment = origflagcix_to_grpassignment.get(cix)) != null) {
					int grp_ix = grp_assignment.first;
					int dset_ix_within_grp = grp_assignment.second;	
					String flag_val = tok.trim();
					grp_origflags[grp_ix][dset_ix_within_grp] = flag_val;					
				}
			}
		}
		 
		output_SAM.close();
		 
		// Same sizes as in saveSAMData: ix data columns, and the genes plus five header rows.
		NUM_COL_DATA=ix;
		NUM_ROW_DATA=num_genes+5;
		//		start processed SAM with the exported dataFile(in tab delimited format)			
		if (sam_data_file!=null) {
			List<String> r_file = startprocessSAMR(sam_data_file.getName(), log_base);
                String user_home_temp=ArrayTrackDesk.getSharedInstance().getTempFileDir(true);
                File siggenes_data_file = new File(user_home_temp+ r_file.get(1));
                   
                data_file.deleteOnExit();
        		BufferedReader in = null;
        		try {

        			in = new BufferedReader(new InputStreamReader(new FileInputStream(siggenes_data_file)));
					
					final char delim_t = '\t';		// delimiter
					String delims_t = String.valueOf(delim_t);
					String line_t=in.readLine();

					List<String> SAM_attr=new ArrayList<String>();
					
					// Same header alignment as in saveSAMData; "P value" is then inserted at index
					// 1 to match the value inserted in each row.
					if (line_t != null)
						{
						StringTokenizer tkr = new StringTokenizer(line_t, delims_t);
						for (int cix=1;tkr.hasMoreTokens() ; cix++)	
						{ 
							String tok = tkr.nextToken();
 							String val_str = tok.trim();
							String val_strs= StringUtilities.stripQuotes(val_str);
							if(cix>4-1)								
								SAM_attr.add(val_strs);
						}
					}
					int SAM_attr_size=SAM_attr.size();
					if(SAM_attr_size>0){
						 
						SAM_attr.set(SAM_attr_size-1,"Expected score");
						 
						SAM_attr.add("Total Bad Flags");
						SAM_attr.add("Mean All Intensities");
						SAM_attr.set(0,"Observed score (d= delta)");
						SAM_attr.add(1,"P value");
					}
					if(SAM_attr.contains("q-value(%)"))					 
					 	SAM_attr.set(SAM_attr.indexOf("q-value(%)"), "q-value(%,FDR)") ;
 					
					int iter=0;
					int rix=0;
					for (String line_1; ((line_1 = in.readLine()) != null); ) 
					{
						StringTokenizer tkr = new StringTokenizer(line_1, delims_t);
						List<Float> SAM_str=new ArrayList<Float>();
						int inx_SAM=0;
						for (int cix=0;tkr.hasMoreTokens() ; cix++)	{
							String tok = tkr.nextToken();
 							String val_str = tok.trim();
							String val_strs= StringUtilities.stripQuotes(val_str);
							if(cix>4-1)
							{								
								// There is no 1E20 case here, so every kept token goes through
								// parseFloat.
								SAM_str.add(Float.parseFloat(val_strs));							 
								inx_SAM=inx_SAM+1;								 
							}  
						}
						iter++;
						ISignificanceTestResult sig_res =test_results.get(rix);
						 
						// Inserted at index 1, right after the observed score, matching the "P
						// value" header.
						SAM_str.add(1,(float)sig_res.getPValue());								 
						 
						if(SAM_attr.contains("Fold Change")){
						int index=SAM_attr.indexOf("Fold Change");
						((SAMTestResult)sig_res).setRatioGrp1OverGrp2(SAM_str.get(index));
						((SAMTestResult)sig_res).setAbsFoldChange(SAM_str.get(index));}
						 
						SAM_str.add((float) sig_res.getBadFlagCount(-1));
							
						SAM_str.add((float)sig_res.getMeanChannelIntensity(-1));
						
						((SAMTestResult)sig_res).setAttr_value(SAM_str);
						((SAMTestResult)sig_res).setAttr_name(SAM_attr);
						//  to sort the gene list
						((SAMTestResult)sig_res).setDscore(SAM_str.get(SAM_str.size()-1));
						((SAMTestResult)sig_res).setDscore(SAM_str.get(0));
						((SAMTestResult)sig_res).setDeltaTableFileName(r_file.get(2));
						
						test_results.set(rix, sig_res);
						rix=rix+1;
 					}
				
				testresult_attrs_sp=new ArrayList<String>();
				
				for(String attr:SAM_attr){
					testresult_attrs_sp.add(attr);
				}
				if(testresult_attrs_sp.contains("Fold Change")){
					int index=testresult_attrs_sp.indexOf("Fold Change");
					testresult_attrs_sp.set(index, "Abs Fold Change");
				}
				}
				catch (FileNotFoundException ex) {
					System.err.println("SAMSigGenes.txt was not found, please check it!");

	 			}
				catch (IOException ex) {
					System.err.println("Problems opening/reading SAMSigGenes.txt, please check it!");

	 			}
				finally { if (in != null) try { in.close(); } catch (Exception e) { } }
				
			}
		return test_results;
	 	
	 	}

	/**
	 * On Windows, makes sure R with samr and impute is installed, then writes and runs the R
	 * script and checks that R produced both output files with at least one line. Accepting an
	 * install ends the run with an InterruptedException so the user can retry afterwards;
	 * declining, a missing or empty output, or an I/O error each show a dialog and also end in an
	 * InterruptedException, which the launch methods catch and print.
	 */
	public List<String> startprocessSAMR(String sam_dataFile, Double log_base) throws   InterruptedException 
{
	String r_home = BioCInstaller.getLocalBioCHome().getPath();
	try {

		boolean is_local_BioCInstalled = BioCInstaller.isLocalBioCInstalled();
   		// & evaluates both library checks.
   		boolean is_local_SAM_Installed = BioCInstaller.isLocalLibraryInstalled("impute")& BioCInstaller.isLocalLibraryInstalled("samr");
   		boolean is_samr_newestVersion =BioCInstaller.isLibraryNewestVersion("samr", "1.25");
   		// On other platforms no install checks run and R is taken from the PATH by
   		// processFilesInDir.
   		if(ArrayTrackDesk.getSharedInstance().getPlatform()==ArrayTrackDesk.Platform.Windows){
   			// Declining an install throws ArrayIndexOutOfBoundsException, used here only to reach
   			// the last catch, which reports R/SAM as missing.
   			if(!is_local_BioCInstalled ){
   				int opt = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), 
   				"This function requires a BioConductor & SAM installation.\nClick OK to install them locally now (~130Mb download).\nAfter the install completes you can retry the current function.");
   				if (opt == JOptionPane.OK_OPTION) 
   				{ 
   					BioCInstaller.launchBioCInstaller();
   					throw new InterruptedException("R is installed and processing can continue");
   				} 
   				else
   				{	throw new ArrayIndexOutOfBoundsException("R is not installed and processing can not continue");
   				}
   			}
   			else if(!is_local_SAM_Installed){
   				int opt = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), 
	   				"This function needs SAM and impute package.\nClick OK to install them now .\n");
	   				if (opt == JOptionPane.OK_OPTION) 
	   				{  
	   					BioCInstaller.launchLibraryInstaller("impute");
	   					BioCInstaller.launchLibraryInstaller("samr");
	   					throw new InterruptedException("SAM is installed and processing can continue");
	   				} 
	   				else
	   				{
	   					throw new ArrayIndexOutOfBoundsException("SAM is not installed and processing can not continue");
	   				}
   			}
   			else if(!is_samr_newestVersion){
   				// Declining the update carries on with the installed samr.
   				int opt = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), 
   				"Do you want to update the newest verion of SAM.\nClick OK to install them now .\n");
   				if (opt == JOptionPane.OK_OPTION) 
   				{  
   						BioCInstaller.launchNewestLibraryInstaller("samr", "1.25");
   						throw new InterruptedException("SAM is installed and processing can continue");   					 
   				} 
   			}
   		}
	    	// Windows runner; other platforms do not use it.
	    	String r_cmd = r_home + File.separator + "bin" + File.separator + "Rcmd";   	 
	    	String temp=ArrayTrackDesk.getSharedInstance().getTempFileDir(true);
	    	File work_dir = new File(temp);
	    	 
	        String SAMTP=SAM_TYPE;
			List<String> rFileList = createRCommandFile(work_dir,SAMTP, sam_dataFile, log_base);
         
			// Blocks until R exits; the exit code is not examined, only the files below.
			processFilesInDir(work_dir, r_cmd, r_home, rFileList.get(0));

	        // R CMD BATCH names its transcript after the input with .R replaced by .Rout, which
	        // equals the command file name plus "out", e.g. cmd123.R gives cmd123.Rout.
	        R_logFile=new File(temp+rFileList.get(0)+"out");
	          
	                File R_out_file=new File(temp+rFileList.get(2));
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(R_out_file)));
			 
			
			// An empty file means the script quit before writing it, since its tryCatch guards
			// call q() on failure; a missing file throws FileNotFoundException when opened. Either
			// way the catch below offers the log.
			if( (in.readLine())==null)
			{
				throw new FileNotFoundException();
			}
	 
	               File R_out_file_1=new File(temp+rFileList.get(1));
			BufferedReader in1 = new BufferedReader(new InputStreamReader(new FileInputStream(R_out_file_1)));
			 
	

			if( (in1.readLine())==null)
			{
				throw new FileNotFoundException();
			}
	 
			R_out_file.deleteOnExit();
			R_out_file_1.deleteOnExit();
			 if((!R_out_file.exists())|| (!R_out_file_1.exists())){
				 throw new IOException("SAM did not finish its job!");}
 
			return rFileList;
			}	
		
	catch (FileNotFoundException ex) {
		// FileNotFoundException is caught before the general IOException because it is a subclass
		// of it.
		Object[] options = { "OK", "View SAM's report >>" };
		int response = JOptionPane.showOptionDialog(ArrayTrackDesk.getSharedInstance(), 
				"Sorry! SAM did not finish the analysis, please check your group assign or report it to your administrator. ",
			 "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);

			// The second option button returns NO_OPTION.
			if (response == JOptionPane.NO_OPTION) 
			{
				try {
					viewSAMLogFile  veiwSAMLog_pnl = new viewSAMLogFile(R_logFile);
					JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(veiwSAMLog_pnl, "SAM logFile");
					veiwSAMLog_pnl.setOpaque(true);
					fr.pack();
					fr.setVisible(true);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		throw new InterruptedException("SAM did not finish!");
	}
	catch(IOException ex){	
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
				"Sorry! The current version of SAM can not handle your data, please report it to your administrator. ", 
				"Error", JOptionPane.ERROR_MESSAGE);
		throw new InterruptedException("The current version of SAM can not handle your data");
	}
	catch (ArrayIndexOutOfBoundsException ex1)
	{ 
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
				"Sorry! R/SAM was not installed in your computer, please report it to your administrator. ", 
				"Error", JOptionPane.ERROR_MESSAGE);
	throw new InterruptedException("R/SAM was not installed in your computer");
	}
}
	
// writes the R command file that runs SAM on the exported data file
public static List<String> createRCommandFile(File path, String SAMTYPE,String sam_dataFile, Double log_base) 
	throws IOException
	{
		try{	
			// Three unique names come from temp files in the default temp directory; only the
			// command file is written into path, while R writes the other two into its working
			// directory under the same names. The list holds command, significant-genes and
			// delta-table names, in that order.
			List<String> rFileNameList = new ArrayList<String>(); 
			
			String sam_RFile = File.createTempFile("cmd", ".R").getName();
			String sam_SigGeneFile = File.createTempFile("SigGene", ".txt").getName();
			String sam_DeltaTableFile = File.createTempFile("DeltaTable", ".txt").getName();
			
			rFileNameList.add(sam_RFile);
			rFileNameList.add(sam_SigGeneFile);
			rFileNameList.add(sam_DeltaTableFile);
			File cmdf = new File(path,sam_RFile);
			cmdf.deleteOnExit();
			
			FileWriter cmdw = new FileWriter(cmdf);
			
			// del is the delta passed to samr.compute.siggenes.table; lo, samr.obj and
			// siggenes.table start as 0, so when a guarded call fails the is.matrix and is.list
			// checks fail and q() ends the script.
			String Rcmd = "library(samr);library(impute);lo =0 ;del<- 0.01; samr.obj =0; siggenes.table =0;\n";
		    // scan reads the whole export as one numeric vector; matrix fills NUM_COL_DATA rows
		    // column by column, so each file line becomes a column, and t turns lines back into
		    // rows. E.g. 3 samples and 2 genes give 21 numbers, a 3 by 7 matrix, then 7 rows by 3
		    // columns.
		    Rcmd +="tryCatch(lo<-t(matrix(scan(\""+sam_dataFile+"\",what=numeric(10),na.strings=\"NAN\")," ;
		    Rcmd +=NUM_COL_DATA+",";
		    Rcmd +=NUM_ROW_DATA+")), error = function(e) e);";		    
		    Rcmd +="if (is.matrix(lo)) a=0 else q();";
			// Rows 6 onward are the genes, one column per sample.
			Rcmd +="x=lo[6:nrow(lo),1:ncol(lo)];\n";
			 
			// These types take the class or response vector from header row 1 alone.
			if (SAMTYPE==TWO_CLASS_UNPAIRED||SAMTYPE==ONE_CLASS|| SAMTYPE==MULTICLASS|| SAMTYPE==QUANTITATIVE|| SAMTYPE ==TWO_CLASS_PAIRED)
			{
				Rcmd +="y=lo[1:1,1:ncol(lo)];\n";
				Rcmd +="data=list(x=x,y=y, geneid=as.character(1:nrow(x)),genenames=paste(\"g\",as.character(1:nrow(x)),sep=\"\")";
				if (log_base != null && !log_base.isNaN()) 
					Rcmd += ",logged2=TRUE);\n";
				else Rcmd += ",logged2=FALSE);\n";
				
			}
			else if(SAMTYPE ==TWO_CLASS_UNPAIRED_TIMECOURSE){ 
				// Unpaired timecourse: class 1 for a negative row-1 value, else 2, and labels such
				// as 1Time3Start built from class, row-2 time and row-3 status (1 Start, -1 End).
				Rcmd +="y1=lo[1:3,1:ncol(lo)]; yclass<-NULL; for (i in 1:ncol(lo)){ yclass<-c(yclass, ifelse(y1[1,i]<0,1,2));} \n";
				Rcmd +="y=paste(yclass,\"Time\",y1[2,1:ncol(lo)],sep=\"\"); for(i in 1:ncol(lo)){ if (y1[3,i]==1) y[i]=paste(y[i],\"Start\",sep=\"\"); if (y1[3,i]==-1) y[i]=paste(y[i],\"End\",sep=\"\");};\n";
				// Columns are ordered by row 1, then by descending row 3, so within each row-1
				// value a Start comes first and an End last.
				Rcmd +="K1 <- order(lo[1,],-lo[3,]); x <-x[,K1]; y <-y[K1]; \n";
				Rcmd +="data=list(x=x,y=y, geneid=as.character(1:nrow(x)),genenames=paste(\"g\",as.character(1:nrow(x)),sep=\"\")";
				if (log_base != null && !log_base.isNaN()) 
					Rcmd += ",logged2=TRUE);\n";
				else Rcmd += ",logged2=FALSE);\n";
			}	
			else if(SAMTYPE ==TWO_CLASS_PAIRED_TIMECOURSE){ 
				// Paired timecourse labels use row 1 itself as the prefix.
				Rcmd +=" y1=lo[1:3,1:ncol(lo)];y=paste(y1[1,1:ncol(lo)],\"Time\",y1[2,1:ncol(lo)],sep=\"\"); for(i in 1:ncol(lo)){ if (y1[3,i]==1) y[i]=paste(y[i],\"Start\",sep=\"\"); if (y1[3,i]==-1) y[i]=paste(y[i],\"End\",sep=\"\");}; \n";
				Rcmd +="K1 <- order(lo[1,],-lo[3,]); x <-x[,K1]; y <-y[K1]; \n";
				Rcmd +="data=list(x=x,y=y, geneid=as.character(1:nrow(x)),genenames=paste(\"g\",as.character(1:nrow(x)),sep=\"\")";
				if (log_base != null && !log_base.isNaN()) 
					Rcmd += ",logged2=TRUE);\n";
				else Rcmd += ",logged2=FALSE);\n";
			}
			else if(SAMTYPE ==ONE_CLASS_TIMECOURSE){ 
				// One class timecourse labels all start with 1.
				Rcmd +=" y1=lo[1:3,1:ncol(lo)];y=paste(rep(1,ncol(lo)),\"Time\",y1[2,1:ncol(lo)],sep=\"\"); for(i in 1:ncol(lo)){ if (y1[3,i]==1) y[i]=paste(y[i],\"Start\",sep=\"\"); if (y1[3,i]==-1) y[i]=paste(y[i],\"End\",sep=\"\");}; \n";
				Rcmd +="K1 <- order(lo[1,],-lo[3,]); x <-x[,K1]; y <-y[K1]; \n";
				Rcmd +="data=list(x=x,y=y, geneid=as.character(1:nrow(x)),genenames=paste(\"g\",as.character(1:nrow(x)),sep=\"\")";
				if (log_base != null && !log_base.isNaN()) 
					Rcmd += ",logged2=TRUE);\n";
				else Rcmd += ",logged2=FALSE);\n";
			}
			else if(SAMTYPE ==SURVIVAL){
				// Survival takes times from row 2 and censoring status from row 1.
				Rcmd +="y =lo[2:2, 1:ncol(lo)]; censoring.status=lo[1:1,1:ncol(lo)]; \n";
				Rcmd +="data=list(x=x,y=y,  censoring.status = censoring.status, geneid=as.character(1:nrow(x)),genenames=paste(\"g\",as.character(1:nrow(x)),sep=\"\")";
				if (log_base != null && !log_base.isNaN()) 
					Rcmd += ",logged2=TRUE);\n";
				else Rcmd += ",logged2=FALSE);\n";
			}
			// Option values are inserted as text; "NULL" from setSAMTestOpt becomes R's NULL.
			Rcmd +="tryCatch(samr.obj<-samr(data, "; 
			Rcmd +=" resp.type=\"";
			Rcmd +=SAMTYPE;
			Rcmd +="\" ," ;
			Rcmd +=" s0= ";
			Rcmd +=SAM_opts.get(S0);
		    Rcmd +=", s0.perc= ";
		    Rcmd +=SAM_opts.get(S0_PERC);
		    Rcmd +=", nperms= ";
		    Rcmd +=SAM_opts.get(NPERMS);
		    Rcmd +=", testStatistic= \"";		    
		    Rcmd +=SAM_opts.get(TEST_STATISTIC);
		    Rcmd +="\", time.summary.type=\"";
		    Rcmd +=SAM_opts.get(TIME_SUMMARY_TYPE);
		    Rcmd +="\", regression.method=\"";
		    Rcmd +=SAM_opts.get(REGRESSION_METHOD);
		    Rcmd +="\" , knn.neighbors= ";
		    Rcmd +=SAM_opts.get(KNN_NEIGHBOUR);
		    Rcmd +=", random.seed= ";
		    Rcmd +=SAM_opts.get(RAND_SEED);
		    Rcmd +="), error = function(e) e);if (is.list(samr.obj)) a=0 else q();\n";
		    
		    // Delta table over 101 delta values with no fold-change cut-off.
		    Rcmd +="delta.table<-samr.compute.delta.table(samr.obj,min.foldchange= 0,nvals = 101);\n";
			Rcmd += "tryCatch(siggenes.table<- samr.compute.siggenes.table(samr.obj, del, data, delta.table,all.genes=TRUE,"
					+ "compute.localfdr = TRUE),error = function(e) e);if (is.list(siggenes.table)) a=0 else q();\n";
		
   			// Up-regulated genes are ordered by their fourth column and stacked under the
   			// down-regulated ones, samr.obj$evo is bound as the last column, and the whole table
   			// is then ordered by its third column.
   			Rcmd +="SigUp<-siggenes.table$genes.up; SigUp<-SigUp[order(as.numeric(SigUp[,4])),];\n";
   			Rcmd +="SigGenesCom<-cbind(rbind(siggenes.table$genes.lo,SigUp),samr.obj$evo); \n";
   			Rcmd +="SigGenesCom<-SigGenesCom[order(as.numeric(SigGenesCom[,3])),];\n";
			Rcmd +="write.table(SigGenesCom,\""+ sam_SigGeneFile +"\",sep=\"\t\");\n";
			// The written table keeps columns 1 and 5 of samr's delta table. With the fold-change
			// option each INN value i adds column 5 at min.foldchange 1 + i/10, giving cut-offs
			// 1.25, 1.5, 1.6 through 2, then 2.5, 3, 3.5, 4 and 5.
			Rcmd +="delta_tab = cbind(delta.table[1:101,1],delta.table[1:101,5]); INN= c(2.5,5:10,15,20,25,30,40); \n";
			if(is_FCEffectFDR)
				Rcmd +="for (i in INN){ delta.table<-samr.compute.delta.table(samr.obj, min.foldchange= 1+i/10, nvals = 101); delta_tab =cbind(delta_tab, delta.table[1:101,5]);};\n";
			Rcmd +="write.table(delta_tab,\""+ sam_DeltaTableFile +"\",sep=\"\t\");\n";
			   
			Rcmd +="q(); \n";
			
			Utils.println_debug("Rcmd="+Rcmd);
			cmdw.write(Rcmd);    
			cmdw.close();

		return rFileNameList; 
		}
		catch (Exception ex) {
			// Any failure while building or writing the script is reported as this one
			// IOException.
			throw new IOException("cmd.R create failed!");
			}
   
	}

// runs R in batch mode on the given command file inside work_dir
public static void processFilesInDir(File work_dir, String r_cmd, String r_home,String cmdFile) throws IOException 
	{
		// Runs R CMD BATCH on cmdFile with work_dir as the working directory and waits for it. Off
		// Windows, R comes from the PATH and, when r_home is given, the child gets only HOME,
		// R_HOME and R_SHARE_DIR as its environment; with a null env it inherits this process's
		// environment. An interrupted wait is printed and the method returns.
		try {
			 
	  				String[] env = null;
	  				String[] r_runner = null;
	  				boolean is_win = (ArrayTrackDesk.getSharedInstance().getPlatform() == ArrayTrackDesk.Platform.Windows);
  				if (!is_win) 
  				{
  					env = r_home != null 
  						? new String[] { "HOME=" + System.getProperty("user.home"), 
        										 "R_HOME=" + r_home, "R_SHARE_DIR=" + r_home + File.separator + "share" } 
  						: null;
  					r_runner = new String[] { "R", "CMD", "BATCH", "--slave", "--vanilla", "--internet2", cmdFile };
  					Utils.println_debug("Env == HOME=" + System.getProperty("user.home")  + ", R_HOME=" + r_home + 
  						", R_SHARE_DIR=" + r_home + File.separator + "share");
  				} 
  				else 
  				{
  					r_runner = new String[] {r_cmd, "BATCH", "--slave", "--vanilla", "--internet2", cmdFile };
  				}
				Utils.println_debug("cmdarray=" + Arrays.toString(r_runner) + " " + work_dir);
  				Process p = Runtime.getRuntime().exec(r_runner, env, work_dir);
  				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	
	}

 
	/**
	 * Temp .txt file that the JVM deletes on exit.
	 */
	public static File createTempTxtFile(String descr) throws IOException {
		File f = File.createTempFile(descr, ".txt");
		f.deleteOnExit();
		return f;
	}
	/**
	 * Translates the current option controls into samr argument texts in the static SAM_opts; it
	 * reads Swing state, so it runs on the event thread before the worker starts. s0 is sent as
	 * NULL in every case; only s0.perc varies, NULL for automatic or the typed percentile
	 * otherwise.
	 */
	private void setSAMTestOpt(){
		
	     // Read even for types without this row, where the radio holds its default.
	     if (tstatRadio.isSelected())		
		     SAM_opts.put(TEST_STATISTIC, "standard");
	     else
		     SAM_opts.put(TEST_STATISTIC, "wilcoxon");
 		 
// set number of permutation 
		 
		SAM_opts.put(NPERMS, permsLimitText.getText().trim());

// set s0
		 
		 SAM_opts.put(S0, "NULL");
		 
		 if (autos0Radio.isSelected())
		 SAM_opts.put(S0_PERC, "NULL");
		 else
		 SAM_opts.put(S0_PERC, fixpers0Text.getText().trim());
 
	     if (slopRadio.isSelected()) 
	    	 SAM_opts.put(TIME_SUMMARY_TYPE, "slope");
        else
	    	 SAM_opts.put(TIME_SUMMARY_TYPE, "signed.area");
	     
	     if (standardRadio.isSelected()) 
	    	 SAM_opts.put(REGRESSION_METHOD, "standard");
        else
	    	 SAM_opts.put(REGRESSION_METHOD, "ranks");
        SAM_opts.put(KNN_NEIGHBOUR, neighborNumText.getText().trim()); 
  
        SAM_opts.put(RAND_SEED, randseedText.getText().trim());
        // The script's logged2 value is set by createRCommandFile from log_base.
        SAM_opts.put(LOG2BASE, "TRUE");
       
        if(fcFDRYesRadio.isSelected())
        	is_FCEffectFDR=true;
        else
        	is_FCEffectFDR=false;
        
	}
	/**
	 * Splits the rows at the first one whose position 1 parses above zero (index): rows before it
	 * are kept, rows from it on lose their last element and are sorted ascending by position 1,
	 * then each gets the last element of the row that held its place, and everything is finally
	 * sorted by position 0 as integers. subList returns views, so appending to vl also writes into
	 * the input row behind it. Example: position-1 values -2, -1, 3, 1 give index 2, and the last
	 * two rows are reordered as 1, 3.
	 */
	public static List<List<String>>  transSAMresValue(List<List<String>> SAMValue){
		List<List<String>> PSAM=new ArrayList<List<String>>();
        List<List<String>> Value =new ArrayList<List<String>>();
	    
        List<String> vf = new ArrayList<String>();
       	List<String> vl = new ArrayList<String>();
	  
       int index=0;
       for (List<String> LF : SAMValue){

    	   // If no row is positive, index equals the row count and nothing is reordered.
    	   if(Float.parseFloat(LF.get(1))>0) {break;}
    	   
    	   index=index+1;
       }
       int index_LF1=0;
       for (List<String> LF1 : SAMValue){

    		if(index_LF1>index-1) {
    		    vf = LF1.subList(0, LF1.size()-1);
    			PSAM.add(vf);}  	
    		index_LF1=index_LF1+1;
    	   }
  
       Collections.sort(PSAM, new Comparator<List<String>>(){
    	   public int compare(List<String> o1, List<String> o2) {
     if (Float.parseFloat(o1.get(1)) == Float.parseFloat(o2.get(1))) {return 0;}
     else
    	 if (Float.parseFloat(o1.get(1)) < Float.parseFloat(o2.get(1)))
    		 return -1;
    	 else
       return 1;}});

   int indexLL  = 0;
   for (List<String> LL : SAMValue) {
	   if (indexLL< index )
		   Value.add(LL);
       else
       {  vl = PSAM.get(indexLL-index);
         vl.add(LL.get(LL.size()-1));
         Value.add(vl);
       }
	   indexLL=indexLL+1;
   }
  Collections.sort(Value, new Comparator<List<String>>(){
	   public int compare(List<String> o1, List<String> o2) {
    if (Integer.parseInt(o1.get(0)) == Integer.parseInt(o2.get(0))) {return 0;}
    else
   	 if (Integer.parseInt(o1.get(0)) > Integer.parseInt(o2.get(0)))
   		 return 1;
   	 else
      return -1;}
  	}); 
  
	return Value;
	}
  /**
   * Also resets the indicator label text.
   */
  protected void updateTestType() 
	{
		int num_grps = dsetGrpsSelPnl.getGroupSelections().size();
		if (num_grps >= 3) {
			testType = TestType.ANOVA;
		}

		else if (num_grps == 2) {
			testType = TestType.T_TEST;
		} 
		
		else if (num_grps == 1) {
			testType = TestType.ONE_SAMPLE_T_TEST;
		} else {
			testType = TestType.NONE;
		}
		fixedTestTypeIndicatorLabel.setText("Significance analysis of microarrays (SAM)");
	}
  
  /**
   * Called before panels are rebuilt, so the new group panel and the launch path use the fresh
   * flag; clearing sam_SelectGrp drops assignments gathered for the previous type.
   */
  protected void updateSAMType() {
	SAM_TYPE = (String) samMethodsChoice.getSelectedItem();
	if ((SAM_TYPE == TWO_CLASS_UNPAIRED) || (SAM_TYPE == ONE_CLASS)
			|| (SAM_TYPE == MULTICLASS)) {
		isSAMdsetGrpsSelected = false;
	} else {
		isSAMdsetGrpsSelected = true;
	}
	sam_SelectGrp=new ArrayList<List<Double>>();	
	fixedTestTypeIndicatorLabel.setText("Significance analysis of microarrays (SAM)");
}
  
  /**
   * Same flag rule as updateSAMType for a given name, without reading the combo or clearing
   * sam_SelectGrp; the name must be one of the constants for the == checks to match.
   */
  protected void updateSAMMethod(String SAMMethodName)
	{
  	SAM_TYPE=SAMMethodName;
  	if (SAM_TYPE == TWO_CLASS_UNPAIRED||SAM_TYPE==ONE_CLASS|| SAM_TYPE==MULTICLASS)
  		isSAMdsetGrpsSelected=false;
  	else
  		isSAMdsetGrpsSelected=true;
  	}
  

	/**
	 * Syncs controls with the current type and selection; called from the constructor, on group
	 * changes and on s0 radio changes. Both launch buttons stay disabled while the type is "None".
	 */
	protected void enableDisableOptions() 
	{
		twoGroupMethodPreferenceIsWelch = true;
		 
		fixpers0Text.setEnabled(!autos0Radio.isSelected());
		doTestsBtn.setEnabled(!SAM_TYPE.equals("None"));
	    nextScreenBtn.setEnabled(!SAM_TYPE.equals("None"));
	    if (SAM_TYPE.equals("None")){
	     nextScreenBtn.setText("<<Must assign groups!>>");
	    }
   		else 
   		{
	     	 
	    	 nextScreenBtn.setText("Next >");
	  	    pnl1_msgLabel.setText("<html><body><font color=red> Before click 'next >', Please check the group assignment again!   </font></body></html>");;
			 
   	}
		doTestsBtn.setText(!SAM_TYPE.equals("None") ? "Do Tests" : "<<Must assign groups!>>");
		
		// Only one gene id panel is visible: the cross-array match field with several array types,
		// the checkbox grid otherwise.
		boolean multiple_arraytypes_involved = areMultipleArrayTypesInvolved();
		crossArrayTypeMatchingPanel.setVisible(multiple_arraytypes_involved);
		geneIdTypesToLoadForSingleArrayTypePanel.setVisible(!multiple_arraytypes_involved);
		
	}
	  
	/**
	 * Returns at the second distinct array type; no datasets or a single type give false.
	 */
	protected boolean areMultipleArrayTypesInvolved() 
	{
		List<Set<DbDataSetDescr>> dset_grps = dsetGrpsSelPnl.getGroupSelections();
		Set<String> arraytypes = new HashSet<String>();
		for (Set<DbDataSetDescr> dset_grp : dset_grps) {
			for (DbDataSetDescr dset : dset_grp) {
				arraytypes.add(dset.arrayType());
				if (arraytypes.size() > 1) return true;
			}
		}
		return false;
	}

	/**
	 * E.g. groups of 3 and 4 datasets give "2 groups, sizes = [3, 4]".
	 */
	public String getGroupCountsDescription() 
	{
		List<Set<DbDataSetDescr>> grp_sels = dsetGrpsSelPnl.getGroupSelections();
		StringBuilder grps_descr_str = new StringBuilder();
		
		grps_descr_str.append(grp_sels.size() + " groups, sizes = [");
		for (int grp_ix = 0; grp_ix < grp_sels.size(); grp_ix++) 
		{
			if (grp_ix != 0) grps_descr_str.append(", ");
			grps_descr_str.append(grp_sels.get(grp_ix).size());
		}
		grps_descr_str.append("]");
		return grps_descr_str.toString();
	}
	
	public JMenuBar getMenuBar() {
		return menuBar;
	}

	/**
	 * Keeps GENEID_NAMES order, retains the checked types and appends SPOTID.
	 */
	public List<String> getGeneIdTypesToLoadForSingleArrayType() 
	{ 
		List<String> geneid_types = new ArrayList<String>(Arrays.asList(SpotGeneIds.GENEID_NAMES));
		geneid_types.retainAll(geneIdTypesToLoadForSingleArrayType);
		geneid_types.add("SPOTID");
		return geneid_types;
	}
	public String getCrossArrayTypeMatchField() {
		return (String)crossArrayTypeMatchFieldCombo.getSelectedItem();
	}

	 
    /**
     * T-tests get theoretical t-distribution p-values with Welch's test, a one-sample test a
     * comparison mean of 0.0, and ANOVA or NONE an empty map. doSAMTests unboxes the comparison
     * mean from this map when there is a single group.
     */
    public Map<String, Object> getTestOptions() throws NumberFormatException 
    {
        Map<String, Object> opts = new HashMap<String, Object>();
        if (testType == TestType.T_TEST || testType == TestType.PAIRWISE_T_TESTS) 
        {
            TTestEngine.PValueMethod pvals_method = 
                	TTestEngine.PValueMethod.THEORETICAL_TDIST;
            
            opts.put(TTestEngine.OPT_PVALMETHOD, pvals_method);
            
            if (pvals_method == TTestEngine.PValueMethod.PERMUTATIONS) {
                long perms_limit = 200;
                opts.put(TTestEngine.OPT_PERMS_LIMIT, perms_limit);
            }
            else {
                opts.put(TTestEngine.OPT_TESTMETHOD, TTestEngine.TestMethod.WELCH);
            }
        }
        else if (testType == TestType.ONE_SAMPLE_T_TEST) {
        	double compare_mean = 0.0;
        	opts.put(TTestEngine.OPT_SINGLE_GROUP_COMPARISON_MEAN, compare_mean);
        }
        return opts;
    }
    
    
    /**
     * A cancelled prompt returns null and leaves the current filter in place.
     */
    protected void promptSetGeneListFilter(List<DbDataSetDescr> dset_descrs)
    {
        Pair<SigGeneList, String> gl_and_matchfield = SigGeneListFilterPanel.promptGetGeneListAndMatchField(
            dset_descrs, geneListFilter, geneListFilterMatchField, SigGeneListFilterPanel.SourcesOption.FILE_OR_DB);
        if (gl_and_matchfield == null) return;
        setGeneListFilter(gl_and_matchfield.fst(), gl_and_matchfield.snd());
    }

    /**
     * null clears the filter and restores "<all genes>".
     */
    public void setGeneListFilter(SigGeneList gl, String match_field)
    {
        this.geneListFilter = gl;
        this.geneListFilterMatchField = match_field;
        geneListFilterButton.setText(geneListFilter == null ? "<all genes>" : geneListFilter.getBriefIdentifyingString());
        if (geneListFilter == null) geneListFilterMatchFieldLabel.setText("");
        else                        geneListFilterMatchFieldLabel.setText(", matching on " + this.geneListFilterMatchField);
    }

	/**
	 * One name list per group, in the group's column order.
	 */
	public static List<List<String>> getGroupsColumnNames(
		List<String> all_col_names, List<List<DataSetCixs>> grps_cixs) 
	{ 
		List<List<String>> grps_col_names = new ArrayList<List<String>>(grps_cixs.size());
		for (List<DataSetCixs> cixs : grps_cixs) 
		{
			List<String> col_names = new ArrayList<String>(cixs.size());
			for (DataSetCixs data_col_sel : cixs) {
				col_names.add(all_col_names.get(data_col_sel.dataCix));
			}
			grps_col_names.add(col_names);
		}
		return grps_col_names;
	}
	/**
	 * setGrpAssign gives one group of positions 0 to n-1, n being the size of sam_SelectGrp, so
	 * the result is one list naming the first n data columns; it is empty when sam_SelectGrp is.
	 */
	public  List<List<String>> getSAMGroupsColumnNames(
			List<String> all_col_names, List<DataSetCixs> grps_cixs)
	{
		List<List<Integer>> grpMat = setGrpAssign();
		
		List<List<String>> grps_col_names = new ArrayList<List<String>>(grpMat.size());		
		for (List<Integer> LI : grpMat)  
			{
			List<String> col_names = new ArrayList<String>(LI.size());		
			for (Integer int_mat : LI) {
			col_names.add(all_col_names.get(grps_cixs.get(int_mat).dataCix));
			}
		grps_col_names.add(col_names);
			 
		}
		return grps_col_names;
	}
/**
 * Same shape for datasets: one list holding the first n entries of grps_cixx.
 */
public  List<List<DbDataSetDescr>> grpAssignTransfer(List<DbDataSetDescr> grps_cixx)
	{
		List<List<Integer>> grpMat = setGrpAssign();
		
		List<List<DbDataSetDescr>> grps_col_names = new ArrayList<List<DbDataSetDescr>>(grps_cixx.size());		
		for (List<Integer> LI : grpMat)  
			{
			List<DbDataSetDescr> col_names = new ArrayList<DbDataSetDescr>(LI.size());		
			for (Integer int_mat : LI) {
			col_names.add(grps_cixx.get(int_mat));
			}
		grps_col_names.add(col_names);
			 
		}
		return grps_col_names;
	}
	
	/**
	 * Puts every sample in one group of positions, e.g. three samples give [[0, 1, 2]]; no samples
	 * give an empty outer list.
	 */
	protected  List<List<Integer>> setGrpAssign(){
		
		List<List<Integer>> grpMat = new ArrayList<List<Integer>>();
		List<List<Double>> grp=sam_SelectGrp;
		if (grp.size()!=0){
		List<Integer> ID=new ArrayList<Integer>();
		for (int i=0;i<grp.size();i++) ID.add(i);
			grpMat.add(ID);  
		 
		  return grpMat;
		}
		
		else
			return grpMat;
			 
		
	}
	/**
	 * Used as the temp-file prefix in launchTests; a type not listed here throws.
	 */
	protected String getTestTypeDescription() 
	{
		if (testType == TestType.NONE) return "T-Test/ANOVA/Pairwise T-Tests: No group selections";
		else if (testType == TestType.ANOVA)			return "ANOVA";
		else if (testType == TestType.ONE_SAMPLE_T_TEST) return "One Sample T-Test";
		else if (testType == TestType.T_TEST) 			return "T-Test";
		else if (testType == TestType.PAIRWISE_T_TESTS) return "Pairwise T-Tests";
		else if (testType == TestType.SAM_TESTS) 			return "SAM-Tests";
		else throw new IllegalArgumentException("Unrecognized test type: " + testType);
	}

	/**
	 * Column indices of one dataset in the exported file: its data column and its two flag
	 * columns, -1 meaning the file has none; the exporters skip -1 when building the flag maps.
	 */
	public static class DataSetCixs 
	{
		public int dataCix = -1;
		public int intFlagCix = -1;
		public int origFlagCix = -1;
	}
	 
    
}
