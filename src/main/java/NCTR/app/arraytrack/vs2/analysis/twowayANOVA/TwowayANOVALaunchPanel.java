/*
 * Runs a two-way ANOVA on expression data through a two-screen Swing wizard. The first screen
 * hosts a grouping panel, and the second collects gene-id, gene-list, naming and data options. "Do
 * Tests" checks for a local BioConductor install, then launchTests exports expression data to a
 * temp file on a background thread and maps every exported column to a group and a slot within it.
 * doTestsR reads the export back, writes a numeric matrix (two factor-level rows, then one row per
 * spot) plus an R script into a work directory, and runs R. It fills each TwowayANOVAResult, by
 * row order, from the 15 values per line in out.dat, and the results panel is then built on the
 * event thread.
 */
package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ExprDataColDescr;
import NCTR.app.arraytrack.vs2.ExpressionDataWriter;
import NCTR.app.arraytrack.vs2.ParsedExpressionValue;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.classification.knn.RCaller;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;
import NCTR.util.FileUtilities;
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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Both screens sit in the CENTER slot of this panel's BorderLayout; the Next and Back buttons
 * remove one and add the other.
 */
public class TwowayANOVALaunchPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set once in the constructor; it supplies the group selections, the data sets needing channel
	 * swap and the two factor-level rows used by doTestsR.
	 */
	TwowayANOVASampleSelectPanel dsetGrpsSelPnl;
    
    /**
     * Names of the gene-id types to export when only one array type is involved; the check-box
     * listener edits it, and getGeneIdTypesToLoadForSingleArrayType turns it into an ordered list.
     */
    Set<String> geneIdTypesToLoadForSingleArrayType = new HashSet<String>();
    String matchFieldForMultipleArrayTypes;

    /**
     * The gene list used to restrict the export and the field it matches on; setGeneListFilter
     * always sets them as a pair, and null means all genes.
     */
    SigGeneList geneListFilter;
    String geneListFilterMatchField;
    
    boolean twoGroupMethodPreferenceIsWelch;
    
    JButton geneListFilterButton;
    JLabel geneListFilterMatchFieldLabel;
    JButton doTestsBtn;
    JButton nextScreenBtn;
    JPanel tTestOptionsPanel;
    JMenuBar menuBar;
    JCheckBox includeSampleNamesCheck, includeLabelNamesCheck, subtractBackgroundsCheck, applyLogCheck, 
        excludeNegativelyFlaggedSpotsCheck;
    JPanel geneIdTypesToLoadForSingleArrayTypePanel;
    JComboBox crossArrayTypeMatchFieldCombo;
    JPanel crossArrayTypeMatchingPanel;
    
    public TwowayANOVALaunchPanel(List<DbDataSetDescr> dset_descrs) throws SQLException,
            NCTR.app.arraytrack.vs2.cdisc.HybObsMatcher.NoSampleIdFoundException {
    	super(new BorderLayout());
    	
    	// Seeded before createSingleArrayTypeGeneIdsSelectionPanel runs, because that method
    	// pre-selects a check box only when its type is already in this set.
    	geneIdTypesToLoadForSingleArrayType.add("GENEBANKACC");
    	geneIdTypesToLoadForSingleArrayType.add("GEN_ID_MFR");
    	geneIdTypesToLoadForSingleArrayType.add("LOCUSID");
		geneIdTypesToLoadForSingleArrayType.add("SPOTID");
		geneIdTypesToLoadForSingleArrayType.add("GENENAME");
    	geneIdTypesToLoadForSingleArrayType.add("REFSEQ");
    	
        Set<String> leading_sampleid_varnames = DbDataSetDescr.getLeadingSDTMSampleIDVariableNames(dset_descrs);
        
        // The count of leading SDTM sample-id variable names picks the grouping panel: exactly
        // one, more than one, or none.
        if (leading_sampleid_varnames.size() == 1) { //standard SDTM dataset
	        dsetGrpsSelPnl = new TwowayANOVASubjectAggregatesDataSetSelectionPanel(dset_descrs, leading_sampleid_varnames.iterator().next());
        } else if (leading_sampleid_varnames.size() > 1) { //coordinated SDTM datasets
        	// A failure while building the coordinated-SDTM panel is only printed here; the
        	// constructor carries on.
        	try {
        		dsetGrpsSelPnl = new TwowayANOVASDTMDataSetSelectionPanel(dset_descrs);
        	} catch (Exception e) {
        		System.out.println(e.getMessage());
        	}
        } else { //old tox datasets
        	dsetGrpsSelPnl = new TwowayANOVAOldToxDataSelectionPanel(dset_descrs);
        }
        
        final JPanel screen1_pnl = new JPanel(new BorderLayout());
        add(screen1_pnl, BorderLayout.CENTER);
        
        JLabel screen1_msg = new JLabel("<html><body><center><font size=+1>" + "Assign Data Sets Into Groups"
                + "</font></center></body></html>", SwingConstants.CENTER);
        screen1_msg.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        screen1_pnl.add(screen1_msg, BorderLayout.NORTH);
        
        JPanel grps_chooser_pnl = new JPanel(new BorderLayout());
        screen1_pnl.add(grps_chooser_pnl, BorderLayout.CENTER);
        
        grps_chooser_pnl.add(dsetGrpsSelPnl, BorderLayout.CENTER);
        
        JPanel screen1_south_pnl = new JPanel();
        screen1_south_pnl.setLayout(new BoxLayout(screen1_south_pnl, BoxLayout.Y_AXIS));
        
        grps_chooser_pnl.add(screen1_south_pnl, BorderLayout.SOUTH);
        
        // Created before the Next listener so that listener can capture it and swap it in.
        final JPanel screen2_pnl = new JPanel(new BorderLayout());
        
        JPanel screen1_btns_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
        screen1_pnl.add(screen1_btns_pnl, BorderLayout.SOUTH);
        nextScreenBtn = new JButton("Next >");
        nextScreenBtn.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent ae) {
        	   // The grouping panel must accept the factor levels before the wizard moves to the
        	   // second screen.
        	   if (!dsetGrpsSelPnl.isFactorLevelOk()) {
                   return;
        	   }
        	   
               // Swapping children needs revalidate and repaint, or the old screen stays on
               // display until some later layout pass.
               remove(screen1_pnl);
               add(screen2_pnl, BorderLayout.CENTER);
               screen2_pnl.revalidate();
               TwowayANOVALaunchPanel.this.repaint();
           }
        });
        screen1_btns_pnl.add(nextScreenBtn);
        
        JPanel optpnls_pnl = new JPanel();
        screen2_pnl.add(optpnls_pnl, BorderLayout.CENTER);
        optpnls_pnl.setLayout(new BoxLayout(optpnls_pnl, BoxLayout.Y_AXIS));
        
        // A copy of the matchable spot fields is taken so SPOTID can be dropped from the
        // cross-array choices without touching the array that SpotGeneIds returns.
        List<String> cross_array_matchfields = new ArrayList<String>(Arrays.asList(SpotGeneIds.getMatchableSpotFields()));
        cross_array_matchfields.remove("SPOTID");
        crossArrayTypeMatchFieldCombo = new JComboBox(cross_array_matchfields.toArray());
        // The initial selection is the type name SpotGeneIds gives for code 7.
        crossArrayTypeMatchFieldCombo.setSelectedItem(SpotGeneIds.getGeneIdTypeNameForCode(7));
        crossArrayTypeMatchingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        crossArrayTypeMatchingPanel.add(new JLabel("Match spots across different array types using gene id type: "));
        crossArrayTypeMatchingPanel.add(crossArrayTypeMatchFieldCombo);
        optpnls_pnl.add(crossArrayTypeMatchingPanel);
        
        JPanel gl_filter_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        gl_filter_pnl.setBorder(BorderFactory.createTitledBorder("Filtering with a gene list"));
        gl_filter_pnl.add(new JLabel("Only include genes from gene list"));
        // "<all genes>" matches the text setGeneListFilter shows when the filter is null.
        gl_filter_pnl.add(geneListFilterButton = new JButton("<all genes>"));
        gl_filter_pnl.add(geneListFilterMatchFieldLabel = new JLabel(""));
        geneListFilterButton.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent ae) {
               promptSetGeneListFilter(dset_descrs);
           }
        });
        optpnls_pnl.add(gl_filter_pnl);
        
        // The field is assigned inline because enableDisableOptions later toggles the visibility
        // of this panel.
        optpnls_pnl.add(geneIdTypesToLoadForSingleArrayTypePanel = createSingleArrayTypeGeneIdsSelectionPanel());
        
        JPanel dset_opts_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dset_opts_pnl.add(createDataSetNamingPanel(dset_descrs));
        dset_opts_pnl.add(createDataOptionsPanel(dset_descrs));
        optpnls_pnl.add(dset_opts_pnl);

        JPanel screen2_btns_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
        screen2_pnl.add(screen2_btns_pnl, BorderLayout.SOUTH);
        JButton prev_screen_btn = new JButton("< Back");
        prev_screen_btn.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent ae) {
            TwowayANOVALaunchPanel.this.remove(screen2_pnl);
            TwowayANOVALaunchPanel.this.add(screen1_pnl, BorderLayout.CENTER);
            screen1_pnl.revalidate();
            TwowayANOVALaunchPanel.this.repaint();
           }
        });
        screen2_btns_pnl.add(prev_screen_btn);
        doTestsBtn = new JButton("Do Tests");
        doTestsBtn.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent ae) {
              // When checkRStatus returns false, nothing runs. NumberFormatException can come from
              // getTestOptions, and IOException from creating the temp data file in launchTests.
              // Errors that arise later on the worker thread are reported there instead.
              try {
				if (!checkRStatus()) {
					return;
				}
                        launchTests();
              } catch (NumberFormatException nfe) {
                 JOptionPane.showMessageDialog(
                 ArrayTrackDesk.getSharedInstance(),
                 "One or more of the numeric values could not be understood:\n" + "Please check the numeric fields for proper formatting.",
                 "Invalid Number Entered",
                 JOptionPane.INFORMATION_MESSAGE);
              } catch (IOException ioe) {
                 JOptionPane.showMessageDialog(
                 ArrayTrackDesk.getSharedInstance(),
                 "There was an error creating the data file: " + ioe,
                 "I/O Error",
                 JOptionPane.ERROR_MESSAGE);
              }
           }
        });
        screen2_btns_pnl.add(doTestsBtn);

        // Must run after both option panels exist, since it calls setVisible on each. Only one of
        // them is shown, depending on whether the groups span several array types.
        enableDisableOptions();
    }
    
    protected JPanel createSingleArrayTypeGeneIdsSelectionPanel() {
        // Five check boxes per row, with as many rows as needed.
        JPanel gene_ids_sel_pnl = new JPanel(new GridLayout(-1, 5));
        gene_ids_sel_pnl.setBorder(BorderFactory.createTitledBorder("Gene identifiers to include"));

        // Removing and then re-adding when selected keeps the set equal to the box state, whatever
        // it held before. Each box's action command carries its gene-id type name.
        ActionListener spot_geneid_toggle_al = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String gene_id_type = ae.getActionCommand();
                geneIdTypesToLoadForSingleArrayType.remove(gene_id_type);
                if (((JCheckBox)ae.getSource()).isSelected()) {
                    geneIdTypesToLoadForSingleArrayType.add(gene_id_type);
                }
            }
        };
        
        // The loop runs one step past GENEID_NAMES so that a SPOTID box is added last.
        for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length + 1; i++) {
            String spot_geneid_type = i < SpotGeneIds.GENEID_NAMES.length ? SpotGeneIds.GENEID_NAMES[i] : "SPOTID";
            String type_descr = SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
            JCheckBox geneid_check = new JCheckBox(type_descr);
            if (geneIdTypesToLoadForSingleArrayType.contains(spot_geneid_type)) {
                geneid_check.setSelected(true);
            }
            geneid_check.setActionCommand(spot_geneid_type);
            geneid_check.addActionListener(spot_geneid_toggle_al);
            gene_ids_sel_pnl.add(geneid_check);
            // These three boxes cannot be changed. LOCUSID and GENENAME stay at their seeded
            // selected state, and SPOTID is appended by getGeneIdTypesToLoadForSingleArrayType
            // whether or not it is ticked.
            if (spot_geneid_type.equals("LOCUSID") 
                    || spot_geneid_type.equals("GENENAME")
                    || spot_geneid_type.equals("SPOTID")
                    ) {
                    geneid_check.setEnabled(false);
            }
        }
        
        return gene_ids_sel_pnl;
    }
    
    /**
     * Both check boxes are read on the worker thread and passed to ExpressionDataWriter, which
     * decides how they change the column names.
     */
    protected JPanel createDataSetNamingPanel(List<DbDataSetDescr> all_dset_descrs) {
    	JPanel dset_naming_opts_pnl = new JPanel(null);
        dset_naming_opts_pnl.setLayout(new BoxLayout(dset_naming_opts_pnl, BoxLayout.Y_AXIS));
        dset_naming_opts_pnl.setBorder(BorderFactory.createTitledBorder("Dataset Naming"));
        dset_naming_opts_pnl.add(new JLabel("Hybridization names are always included."));
        includeSampleNamesCheck = new JCheckBox("add sample name(s) to hybridization names", true);
        includeLabelNamesCheck = new JCheckBox("add dye name(s) to hybridization names");
        dset_naming_opts_pnl.add(includeSampleNamesCheck);
        dset_naming_opts_pnl.add(includeLabelNamesCheck);
        return dset_naming_opts_pnl;
    }
    
    /**
     * Background subtraction is pre-selected only when at least one data set has dataType() 0;
     * otherwise it is cleared and disabled, so launchTests reads false.
     */
    protected JPanel createDataOptionsPanel(List<DbDataSetDescr> all_dset_descrs) {
    	JPanel data_opts_pnl = new JPanel(new GridLayout(-1, 1));
        data_opts_pnl.setBorder(BorderFactory.createTitledBorder("Data options"));
        boolean raw_dset_found = false;
        for (DbDataSetDescr dset : all_dset_descrs) {
        	if (dset.dataType() == 0) {
        		raw_dset_found = true;
        		break;
        	}
        }
        subtractBackgroundsCheck = new JCheckBox("Subtract backgrounds when present (raw datasets only)");
        data_opts_pnl.add(subtractBackgroundsCheck);
        if (raw_dset_found) {
            subtractBackgroundsCheck.setSelected(true);
        } else {
            subtractBackgroundsCheck.setSelected(false);
            subtractBackgroundsCheck.setEnabled(false);
        }
        applyLogCheck = new JCheckBox("Apply log (base 2) to expression values");
        data_opts_pnl.add(applyLogCheck);
        // Log is on by default, which makes launchTests pass a log base of 2.
        applyLogCheck.setSelected(true);
        excludeNegativelyFlaggedSpotsCheck = new JCheckBox("Exclude spots flagged as bad");
        data_opts_pnl.add(excludeNegativelyFlaggedSpotsCheck);
        excludeNegativelyFlaggedSpotsCheck.setSelected(false);
        return data_opts_pnl;
    }
    
    /**
     * Collects every input on the event thread, shows the progress dialog, and hands all the slow
     * work to a new thread. The method returns before any test finishes.
     */
    public void launchTests() throws NumberFormatException, IOException {
        List<Set<DbDataSetDescr>> dset_grps = dsetGrpsSelPnl.getGroupSelections();
        final Set<DbDataSetDescr> channel_swap_dsets = dsetGrpsSelPnl.getDataSetsNeedingChannelSwap();
        int num_grps = dset_grps.size();
        
        String tests_type_descr = getTestTypeDescription();
        
        final Map<String, Object> test_opts = getTestOptions();
        
        final ProgressDialog prog_dlg = 
            new ProgressDialog(ArrayTrackDesk.getSharedInstance(), tests_type_descr, false);
        prog_dlg.setLocationRelativeTo(this);
        prog_dlg.setVisible(true);
        
        // The groups are flattened in group order; this list is what the exporter writes columns
        // for.
        List<DbDataSetDescr> dset_descrs = new ArrayList<DbDataSetDescr>();
        for (Set<DbDataSetDescr> grp : dset_grps) {
            dset_descrs.addAll(grp);
        }
        
        // null means no log transform; otherwise the values are logged to base 2.
        final Double log_base = applyLogCheck.isSelected() ? new Double(2) : null;
        final boolean sub_bgs = subtractBackgroundsCheck.isSelected();
        final boolean multiple_arraytypes_involved = areMultipleArrayTypesInvolved();
        // When several array types are involved, only the chosen cross-array match field is
        // exported. Otherwise the ordered list of selected types, ending with SPOTID, is exported.
        final List<String> sel_geneid_types = multiple_arraytypes_involved ? 
                Collections.singletonList(getCrossArrayTypeMatchField()) : getGeneIdTypesToLoadForSingleArrayType();
        final boolean exclude_negatively_flagged_spots = excludeNegativelyFlaggedSpotsCheck.isSelected();
        // The gene-list filter is copied into finals so the worker uses the filter that was set
        // when the tests started.
        final SigGeneList gl_filter = geneListFilter;
        final String gl_filter_matchfield = geneListFilterMatchField;
        
        // The temp file is created on the event thread, so a failure here reaches the Do Tests
        // handler as an IOException.
        final File data_file = ArrayTrackDesk.getSharedInstance().createTempFile(tests_type_descr);
        new Thread() {
            public void run() {
               try {
                   prog_dlg.post("Retrieving data...");
                   ExpressionDataWriter expr_data_writer = new ExpressionDataWriter(
                           dset_descrs, gl_filter, gl_filter_matchfield,
                           sel_geneid_types, log_base, null, sub_bgs, 
                           exclude_negatively_flagged_spots, includeLabelNamesCheck.isSelected(), 
                           includeSampleNamesCheck.isSelected());
                   // The stream is closed before doTestsR reopens the file for reading.
                   OutputStream os = new FileOutputStream(data_file);
                   List<? extends ExprDataColDescr> output_col_specs = 
                       expr_data_writer.writeExpressionData(os, prog_dlg);
                   os.close();
                   // A cancel during the export ends the thread; the finally block still closes
                   // the dialog.
                   if (prog_dlg != null && prog_dlg.isCanceled()) {
                      return;
                   }
                   
                   prog_dlg.post("Performing tests...");
                   
                   //set up stuff needed to actually carry out tests:
                   List<String> output_col_names = new ArrayList<String>(output_col_specs.size());
                   for (ExprDataColDescr col_spec : output_col_specs) {
                       output_col_names.add(col_spec.getColumnName());
                   }
                   // One empty list per group. The descending counter only sets how many lists are
                   // added, so group i still maps to list i.
                   List<List<DataSetCixs>> grps_cixs = new ArrayList<java.util.List<DataSetCixs>>();
                   List<List<DbDataSetDescr>> grps_dsets = new ArrayList<>();
                   for (int grp_ix = num_grps - 1; grp_ix >= 0; grp_ix--) {
                      grps_cixs.add(new ArrayList<DataSetCixs>());
                      grps_dsets.add(new ArrayList<DbDataSetDescr>());
                   }
                   Set<Integer> negate_cixs = new HashSet<Integer>();
                   Set<Integer> geneid_cixs = new HashSet<Integer>();
                   int num_cols = output_col_specs.size();
                   Map<DbDataSetDescr, Integer> dset_to_nctrflag_cix = new HashMap<DbDataSetDescr, Integer>();
                   Map<DbDataSetDescr, Integer> dset_to_origflag_cix = new HashMap<DbDataSetDescr, Integer>();
                   // First pass: record each data set's NCTR and manufacturer flag column indexes.
                   // The second pass can then attach flags to data columns whatever their order in
                   // the file.
                   for (int cix = 0; cix < num_cols; cix++) {
                       ExprDataColDescr col_spec = output_col_specs.get(cix);
                       DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
                       if (dset != null) {
                          if (col_spec.getColumnCategory() 
                                 == ExprDataColDescr.ColumnCategory.FLAG_MFR) {
                             dset_to_origflag_cix.put(dset, cix);
                          } else if (col_spec.getColumnCategory() 
                                == ExprDataColDescr.ColumnCategory.FLAG_NCTR) {
                              dset_to_nctrflag_cix.put(dset, cix);
                          }
                       }
                   }
                   
                   // Second pass: each non-flag column with a source data set goes to one group.
                   // The search runs from the last group down and stops at the first match, so a
                   // data set found in groups 0 and 1 lands in group 1.
                   for (int col_ix = 0; col_ix < num_cols; col_ix++) {
                       ExprDataColDescr col_spec = output_col_specs.get(col_ix);
                       DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
                       if (dset != null) {
                           if (!col_spec.isFlagColumn()) {
                               for (int grp_ix = num_grps - 1; grp_ix >= 0; grp_ix--) {
                                   if (dset_grps.get(grp_ix).contains(dset)) {
                                       DataSetCixs dset_cixs = new DataSetCixs();
                                       dset_cixs.dataCix = col_ix;
                                       // -1 marks a data set with no flag column of that kind;
                                       // doTestsR then skips adding that column to its flag maps.
                                       Integer flag_cix = dset_to_nctrflag_cix.get(dset);
                                       dset_cixs.intFlagCix = flag_cix != null 
                                              ? flag_cix.intValue() : -1;
                                       Integer origflag_cix = dset_to_origflag_cix.get(dset);
                                       dset_cixs.origFlagCix = origflag_cix != null 
                                              ? origflag_cix.intValue() : -1;
                                       grps_cixs.get(grp_ix).add(dset_cixs);
                                       grps_dsets.get(grp_ix).add(dset);
                                       
                                       // Columns from channel-swap data sets are recorded so that
                                       // doTestsR negates their values.
                                       if (channel_swap_dsets.contains(dset)) {
                                           negate_cixs.add(col_ix);
                                       }
                                       
                                       break;
                                   }
                               }
                           }
                       } else if (SpotGeneIds.getGeneIdTypeCodeForName(col_spec.getColumnName()) != -1) {
                           geneid_cixs.add(col_ix);
                       }
                   }

                   if (prog_dlg != null && prog_dlg.isCanceled()) {
                      return;
                   }

                   // Flattened in the same group and slot order as the data columns, so it lines
                   // up with the group column names given to the result panel.
                   List<DbDataSetDescr> dset_descrs_info = new ArrayList<DbDataSetDescr>();
                   for (List<DbDataSetDescr> grp_dsets : grps_dsets) {
                       dset_descrs_info.addAll(grp_dsets);
                   }
                   
                   //run the tests:
                   final List<ISignificanceTestResult> test_results = 
                       doTestsR(data_file, output_col_names, grps_cixs, log_base,
                          negate_cixs, geneid_cixs, new HashSet<String>(sel_geneid_types),
                          exclude_negatively_flagged_spots, test_opts);
                   final List<String> testresult_attrs = TwowayANOVAResult.getAttributes();
                   
                   // The result panel is built and shown on the event dispatch thread.
                   SwingUtilities.invokeLater(new Runnable() {
                      public void run() {
                          // With no results, the message offers gene-list matching and cross-array
                          // matching as possible causes. When both apply, the second sentence
                          // starts with "Or perhaps".
                          if (test_results.size() == 0) {
                              String maybe_gl_explanation = geneListFilter != null ? 
                                      "\n\nPerhaps there were no matches against the selected gene list using " +
                                      geneListFilterMatchField + " as the match field." : "";
                              String maybe_matching_explanation = multiple_arraytypes_involved ?
                                      "\n\n" +
                                      (maybe_gl_explanation.length() > 0 ? "Or perhaps" : "Perhaps") + 
                                      " there were no matches between the different arraytypes using " +
                                      sel_geneid_types.get(0) + " as the match field." : "";
                              JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                      "There are no test results to display." +
                                              maybe_gl_explanation + maybe_matching_explanation,
                                      "No Results",
                                      JOptionPane.INFORMATION_MESSAGE);
                              return;
                          }
                          
                          List<List<String>> grps_col_names = getGroupsColumnNames(output_col_names, grps_cixs);
                          TwowayANOVAResultPanel res_pnl = new TwowayANOVAResultPanel(test_results,
                                log_base, testresult_attrs, grps_col_names, sel_geneid_types, dset_descrs_info);
                          res_pnl.setInputDataSetDescriptions(grps_dsets);
                          // Set only when all data sets share one array type.
                          String common_array_type = Utils.getCommonArrayTypeIfAny(dset_descrs);
                          if (common_array_type != null) {
                             res_pnl.setSourceArrayType(common_array_type);
                          }
                          ArrayTrackDesk.getSharedInstance().showComponentInFrame(
                                res_pnl,
                                tests_type_descr + " Results");
                      }
                   });
               } catch (UserCanceledException uce) {

               } catch (IOException ioe) {
                   Utils.postDialog("Error reading temporary data file:\n" + ioe.getMessage(),
                           "Error Reading File", JOptionPane.ERROR_MESSAGE);
               } catch (SQLException se) {
                   Utils.postDialog("Database access error:\n" + se.getMessage(),
                           "Error Fetching Data", JOptionPane.ERROR_MESSAGE);
               } finally {
                   // Runs on every exit path, including the early returns after a cancel, so the
                   // progress dialog always closes.
                   if (prog_dlg != null) {
                      prog_dlg.postClose();
                   }
               }
            }
        }.start();
    }
    
    /**
     * Turns the exported file into one TwowayANOVAResult per data row, then fills in the
     * statistics computed by R. Returns null if the work directory cannot be created, and an empty
     * list when writing the script fails or R's output cannot be used.
     */
    public List<ISignificanceTestResult> doTestsR(File data_file, 
            List<String> all_file_col_names,
            List<List<DataSetCixs>> grps_cixs, Double log_base,
            Set<Integer> negate_cixs, Set<Integer> geneid_cixs,
            Set<String> gene_id_types_to_load, boolean exclude_negatively_flagged_spots,
            Map<String, Object> test_opts)
        throws IOException, NumberFormatException {
    	//get col_ixs for data:
        int num_cols = all_file_col_names.size();
        int num_grps = grps_cixs.size();
        // Two rows of factor-level codes, A then B, written as the first two matrix rows. Their
        // length must equal the number of values written per spot row, or R's column count will
        // not match.
        int[][] ABLevels = dsetGrpsSelPnl.getFactorsLevels();
        Map<Integer, IntPair> datacix_to_grpassignment = new HashMap<Integer, IntPair>();
        Map<Integer, IntPair> flagcix_to_grpassignment = new HashMap<Integer, IntPair>();
        Map<Integer, IntPair> origflagcix_to_grpassignment = new HashMap<Integer, IntPair>();
        // Maps each data or flag column index to a (group, slot) pair. The slot is the data set's
        // position in grps_cixs, which is also its position in grp_datas.
        for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
           for (int dset_ix_within_grp = grps_cixs.get(grp_ix).size() - 1; dset_ix_within_grp >= 0; dset_ix_within_grp--) {
              DataSetCixs dset_cixs = grps_cixs.get(grp_ix).get(dset_ix_within_grp);
              IntPair grp_assignment = new IntPair(grp_ix, dset_ix_within_grp);
              datacix_to_grpassignment.put(dset_cixs.dataCix, grp_assignment);
              if (dset_cixs.intFlagCix != -1) {
                 flagcix_to_grpassignment.put(dset_cixs.intFlagCix, grp_assignment);
              }
              if (dset_cixs.origFlagCix != -1) {
                 origflagcix_to_grpassignment.put(dset_cixs.origFlagCix, grp_assignment);
              }
           }
        }
        boolean[] is_geneid_cix = new boolean[num_cols];
        for (int cix : geneid_cixs) {
            is_geneid_cix[cix] = true;
        }

        //data from each group stored in here for a single row:
        double[][] grp_datas = new double[Math.max(num_grps, 2)][];
        
        for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
            grp_datas[grp_ix] = new double[grps_cixs.get(grp_ix).size()];
        }
        int[][] grp_flags = new int[num_grps][];
        String[][] grp_origflags = new String[num_grps][];
        for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
            grp_flags[grp_ix] = new int[grps_cixs.get(grp_ix).size()];    
            grp_origflags[grp_ix] = new String[grps_cixs.get(grp_ix).size()];
        }
        boolean[] negate_col = new boolean[num_cols];
        if (negate_cixs != null) {
            for (int cix : negate_cixs) {
                negate_col[cix] = true;
            }
        }
        // Per-slot average channel intensity for the current row, reduced to a per-group mean for
        // each result.
        double[][] avg_channels = new double[num_grps][];
        for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
            avg_channels[grp_ix] = new double[grps_cixs.get(grp_ix).size()];
        }
        int i=0;

		// create a temp work directory
		File workDir = createWorkDir();
		if (workDir == null) {
		    return null;
		}
    	
    	// data.dat holds the whole matrix, tab separated: factor A codes, factor B codes, then one
    	// line of values per spot. cols counts the entries in the first line.
    	BufferedWriter os = new BufferedWriter(new FileWriter(new File(workDir, "data.dat")));
    	
    	//write header 
        int cols=0;
        for (i=0; i<ABLevels[0].length-1; i++) {
			os.write(ABLevels[0][i] + "\t");
        	cols++;
        }
		os.write(ABLevels[0][i] + "\n");
    	cols++;
    	// The B row is written with the length of the A row as its bound.
    	for (i=0; i<ABLevels[0].length-1; i++) { 
			os.write(ABLevels[1][i] + "\t");
        }
		os.write(ABLevels[1][i] + "\n");

        // The first line of the export is its column header and is not data.
        BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(data_file)));
        
        //read and ignore the header:
        String line = is.readLine();
        
        char delim = '\t';
        String delims = String.valueOf(delim);
		
		int rows=0;
        List<ISignificanceTestResult> test_results = new ArrayList<ISignificanceTestResult>(5000);
     
        // Each data line produces exactly one result, in file order. This order is what later lets
        // line k of out.dat update result k.
        while ((line = is.readLine()) != null) {
        	rows++;
            SpotGeneIds spot_gene_ids = new SpotGeneIds();
            // Buffers are reset for each row, so a column that is empty in this row yields NaN
            // instead of the previous row's value.
            for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
                Arrays.fill(grp_datas[grp_ix], Double.NaN);
                Arrays.fill(grp_flags[grp_ix], 0);
                Arrays.fill(grp_origflags[grp_ix], null);
                Arrays.fill(avg_channels[grp_ix], Double.NaN);
            }
            int negative_flag_count_this_row = 0;

            //split tokens by delim; the column index advances on each delimiter:
            StringTokenizer tkr = new StringTokenizer(line, delims, true);
            for (int cix = 0; tkr.hasMoreTokens(); ) {
                String tok = tkr.nextToken();
                if ((tok.length() == 1) && (delim == tok.charAt(0))) {
                    cix++;
                    continue;
                }
                IntPair grp_assignment;
                // The data map is checked first, then gene-id columns, then NCTR flags, then
                // manufacturer flags; each column matches at most one branch.
                if ((grp_assignment = (IntPair)datacix_to_grpassignment.get(cix)) != null) {
                	
                    String val_str = tok.trim();
                    double embedded_numerator = Double.NaN, embedded_denominator = Double.NaN;
                    double parsed_val;
                    try {
                        // An unparsable value becomes NaN and leaves the embedded ratio parts as
                        // NaN.
                        ParsedExpressionValue parsed_expr = ParsedExpressionValue.fromString(val_str);
                        parsed_val = parsed_expr.getExpressionValue();
                        embedded_numerator = parsed_expr.getEmbeddedRatioNumerator();
                        embedded_denominator = parsed_expr.getEmbeddedRatioDenominator();
                    } catch (NumberFormatException nfe) {
                        parsed_val = Double.NaN;
                    }
                    boolean negate = negate_col[cix];
                    double val = negate ? -parsed_val : parsed_val;

                    int grp_ix = grp_assignment.first;
                    int dset_ix_within_grp = grp_assignment.second;
                    grp_datas[grp_ix][dset_ix_within_grp] = val;
                    // For a finite value, the slot's channel intensity is the mean of the embedded
                    // numerator and denominator. For example, 100 and 300 give 200. With no
                    // denominator the numerator alone is used, and a non-finite value gives NaN.
                    if (Common.isFiniteNum(val)) {
                    	//if single (ie not a ratio):
                        avg_channels[grp_ix][dset_ix_within_grp] = Double.isNaN(embedded_denominator) ? 
                        		embedded_numerator : (embedded_numerator + embedded_denominator) / 2;
                    } else {
                        avg_channels[grp_ix][dset_ix_within_grp] = Double.NaN;
                    }
                    
                } else if (is_geneid_cix[cix]) {
                    String geneid_val = tok.trim();
                    // Only the gene-id types requested for this run are kept on the spot's
                    // SpotGeneIds.
                    if ((geneid_val != null) && gene_id_types_to_load.contains(all_file_col_names.get(cix))) {
                        spot_gene_ids.set
                        (SpotGeneIds.getGeneIdTypeCodeForName(all_file_col_names.get(cix)), geneid_val);
                    }
                } else if ((grp_assignment = (IntPair)flagcix_to_grpassignment.get(cix)) != null) {
                    int grp_ix = grp_assignment.first;
                    int dset_ix_within_grp = grp_assignment.second;
                    String flag_val = tok.trim();
                    // Negative flags mark bad spots. An unparsable flag leaves the slot at 0 and
                    // is reported on stderr.
                    try {
                        int flag = Integer.parseInt(flag_val);
                        grp_flags[grp_ix][dset_ix_within_grp] = flag;
                        if (flag < 0) {
                            negative_flag_count_this_row++;
                        }
                    } catch (NumberFormatException nfe) {
                      System.err.println("Couldn't parse flag value \"" + flag_val + "\" - not a valid number");
                    }
                } else if ((grp_assignment = (IntPair)origflagcix_to_grpassignment.get(cix)) != null) {
                   int grp_ix = grp_assignment.first;
                   int dset_ix_within_grp = grp_assignment.second;
                   String flag_val = tok.trim();
                   // Manufacturer flags are kept as their raw trimmed text.
                   grp_origflags[grp_ix][dset_ix_within_grp] = flag_val;
                }
            }
            
            // Excluded spots become NaN, which the R script reads as NA.
            if (exclude_negatively_flagged_spots) {
                for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
                    for (int dset_ix_within_grp = grp_flags[grp_ix].length - 1; dset_ix_within_grp >= 0; dset_ix_within_grp--) {
                        if (grp_flags[grp_ix][dset_ix_within_grp] < 0) {
                            grp_datas[grp_ix][dset_ix_within_grp] = Double.NaN;
                        }
                    }
                }
            }
            int j;
            // Writes every group's values for the row on one line, tab separated, ending with a
            // newline after the last group. With group sizes 2 and 3, the line is
            // v0\tv1\tv2\tv3\tv4. Double.toString writes NaN and infinities as the strings the
            // script maps to NA.
            for(i=0; i<grp_datas.length-1; i++) 
				for(j=0; j<grp_datas[i].length; j++) 
					os.write(grp_datas[i][j] + "\t");
			for(j=0; j<grp_datas[i].length-1; j++) 
				os.write(grp_datas[i][j] + "\t");
			os.write(grp_datas[i][j] + "\n");

			TwowayANOVAResult test_res = new TwowayANOVAResult(spot_gene_ids,grp_datas);
            
            test_res.setInputDataFlags(grp_flags);
            for (int grp_ix = 0; grp_ix < num_grps; grp_ix++) {
                int grp_bad_flag_count = 0;
                for (int flagval : grp_flags[grp_ix]) {
                    if (flagval < 0) {
                        grp_bad_flag_count++;
                    }
                }
            	// Each group records its count of negative flags and the mean of its slots'
            	// channel intensities.
            	test_res.setBadFlagCount(grp_ix, grp_bad_flag_count);
                test_res.setMeanChannelIntensity(grp_ix, Common.mean(avg_channels[grp_ix]));
            }
            test_results.add(test_res);
        }
		os.close();
        
		//create cmd.R file
		if (!createCmd(workDir, rows+2, cols)) {
			test_results.clear();
		}
		//call R
		try {
			RCaller.runRcmd(workDir);

			//check output
			if (isGoodState(workDir)) {
		        //read analysis results			
		        BufferedReader in = new BufferedReader(new FileReader(new File(workDir, "out.dat")));
	        
		        //process genes
				float pA, pB, pAB, pModel, fA, fB, fAB, dfA, dfB, dfAB, dfE, msA, msB, msAB, msEr;
				
				int cc = 0;
		        while ((line = in.readLine()) != null) {
		        	String[] ret = line.split("\t", 0);
		        	
		        	// Each out.dat line must have the 15 columns of the script's result matrix;
		        	// the first line with a different count stops reading.
		        	if (ret.length != 15) {		        			        		
						JOptionPane.showMessageDialog(this,"Number of genes is not consistent!");
		        		break;
		        	}
					
					// Fields 0 to 2 are the p-values for A, B and AB, field 3 is the whole-model
					// p-value, 4 to 6 are F values, 7 to 10 are degrees of freedom for A, B, AB
					// and residual, and 11 to 14 are the matching mean squares. "NA" in any case
					// becomes NaN.
					pA 		= ret[0].trim().toUpperCase().equals("NA") 	?  Float.NaN 	: Float.parseFloat(ret[0]);
					pB 		= ret[1].trim().toUpperCase().equals("NA") 	?  Float.NaN 	: Float.parseFloat(ret[1]);
					pAB 	= ret[2].trim().toUpperCase().equals("NA") 	?  Float.NaN 	: Float.parseFloat(ret[2]);
					pModel 	= ret[3].trim().toUpperCase().equals("NA") 	?  Float.NaN 	: Float.parseFloat(ret[3]);
					fA 		= ret[4].trim().toUpperCase().equals("NA") 	?  Float.NaN 	: Float.parseFloat(ret[4]);
					fB 		= ret[5].trim().toUpperCase().equals("NA") 	?  Float.NaN 	: Float.parseFloat(ret[5]);
					fAB 	= ret[6].trim().toUpperCase().equals("NA") 	?  Float.NaN 	: Float.parseFloat(ret[6]);
					dfA 	= ret[7].trim().toUpperCase().equals("NA") 	?  Float.NaN 	: Float.parseFloat(ret[7]);
					dfB 	= ret[8].trim().toUpperCase().equals("NA") 	?  Float.NaN 	: Float.parseFloat(ret[8]);
					dfAB 	= ret[9].trim().toUpperCase().equals("NA") 	?  Float.NaN 	: Float.parseFloat(ret[9]);
					dfE 	= ret[10].trim().toUpperCase().equals("NA") ?  Float.NaN 	: Float.parseFloat(ret[10]);
					msA 	= ret[11].trim().toUpperCase().equals("NA") ?  Float.NaN 	: Float.parseFloat(ret[11]);
					msB 	= ret[12].trim().toUpperCase().equals("NA") ?  Float.NaN 	: Float.parseFloat(ret[12]);
					msAB 	= ret[13].trim().toUpperCase().equals("NA") ?  Float.NaN 	: Float.parseFloat(ret[13]);
					msEr 	= ret[14].trim().toUpperCase().equals("NA") ?  Float.NaN 	: Float.parseFloat(ret[14]);
					
					// Relies on line k of out.dat belonging to the k-th spot row written to
					// data.dat.
					TwowayANOVAResult tempResult = (TwowayANOVAResult)test_results.get(cc++);
					tempResult.setValue(pA, pB, pAB, pModel, fA, fB, fAB, dfA, dfB, dfAB, dfE, msA, msB, msAB, msEr);
	            }
		        if (cc != test_results.size()) {		        			        		
					JOptionPane.showMessageDialog(this,"Number of genes is not consistent!");
		        }
			}
			else {
				// On failure, the R log is shown so the user can see what R reported.
				String message = getRout(workDir);
				
				JOptionPane.showMessageDialog(this,message);
				test_results.clear();
			}
		}
		catch (IOException ex) {
			JOptionPane.showMessageDialog(this,"Can not read out.dat file!");
			test_results.clear();
		}
        finally {
	        // The work directory is deleted on every path, after its output has been read.
	        FileUtilities.deleteDir(workDir);
        }
        
        return test_results;    	
    }

	/**
	 * Returns the "cmd.Rout:" heading followed by every line of the R log. If the log cannot be
	 * read, a dialog is shown and only the lines read so far are returned.
	 */
	private String getRout(File workDir) {
		String message = "cmd.Rout:\n";
		try {
	        BufferedReader in = new BufferedReader(new FileReader(new File(workDir, "cmd.Rout")));
	        String line;
	        while ((line = in.readLine()) != null) {
	        	message += line;
	        	message += "\n";
	        }
	        
		} 
		catch (IOException e) {
			JOptionPane.showMessageDialog(this,"Can not read cmd.Rout file!");
		}
		return message;
	}
    
    /**
     * True only when both the R log and out.dat are present in the directory.
     */
    private static boolean isGoodState(File path) throws IOException {
    	File flog = new File(path, "cmd.Rout");
		File fret = new File(path, "out.dat");

    	if (flog.exists() && fret.exists()) {
    		return true;
    	}
    	else {
    		return false;
    	}
	}
    
	/**
	 * Writes cmd.R, which fits a two-way model with interaction on every spot row. Returns false,
	 * after showing a dialog, when the file cannot be written.
	 */
	public boolean createCmd(File workDir, int rows, int cols) {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(new File(workDir, "cmd.R")));
			String cmd="";
			
			// Reads rows*cols numbers row by row into a matrix, with Infinity, -Infinity and NaN
			// turned into NA. For example, 100 spots with 12 samples give rows 102 and n = 1224.
			cmd = "Data <- matrix(scan(\"data.dat\", n = " + rows + "*" + cols + ", na.strings=c(\"Infinity\",\"-Infinity\",\"NaN\")),"+rows+"," +cols+", byrow = TRUE);\n";
		    cmd += "g1 <- factor(Data[1,]);\n";
		    cmd += "g2 <- factor(Data[2,]);\n";
		    cmd += "dm <- dim(Data);\n";
		    cmd += "PFDf <- matrix(0, (dm[1] - 2), 15);\n";
		    cmd +="for (i in 3:dm[1]) {\n";
		    // g1 * g2 expands to both main effects plus their interaction, so the anova table has
		    // rows A, B, AB and Residuals. A failed fit leaves the whole output row as NA.
		    cmd +="  ret <- try(anova(lm(Data[i,] ~ g1 + g2 + g1 * g2)));\n";
		    cmd +="  if(inherits(ret, \"try-error\")){\n    PFDf[(i - 2), ] <- NA;\n  }else{\n";
		    cmd +="    PFDf[(i - 2), 1:3] <- ret[1:3, 5];\n";
		    // Model p-value: F is the summed sum of squares of the three terms, divided by their
		    // summed df, divided by the residual mean square. For SS 4, 2, 1 with df 1 each and
		    // residual MS 0.5, F = (7/3)/0.5 ≈ 4.67 on 3 and residual df.
		    cmd +="    PFDf[(i - 2), 4] <- 1 - pf(sum(ret[1:3,2]) / sum(ret[1:3,1]) / ret[4, 3], sum(ret[1:3, 1]), ret[4,1]);\n";
		    cmd +="    PFDf[(i - 2), 5:7] <- ret[1:3, 4];\n";
		    cmd +="    PFDf[(i - 2), 8:11] <- ret[1:4, 1];\n";
		    cmd +="    PFDf[(i - 2), 12:15] <- ret[1:4, 3];\n  }\n";
		    cmd +="}\n";
		    // formatC with "g" writes the numbers as text, and the table is saved tab separated
		    // with no quotes, row names or header, matching the parser in doTestsR.
		    cmd +="write.table(formatC(PFDf, format = \"g\"), quote = FALSE, file = \"out.dat\", append = FALSE, sep = \"\\t\", row.names = FALSE, col.names = FALSE);\n";

			out.write(cmd);
			out.close();
			
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this,"Cannot create R cmd for two-way ANOVA!");
			return false;
		}
	}
	
    /**
     * createTempFile reserves a unique name, which is then deleted and recreated as a directory.
     * Any failure shows a dialog and returns null.
     */
    public static File createWorkDir() {
    	File workDir = null;
		try {
			workDir = File.createTempFile("TwowayANOVA", "");
			workDir.delete();
			workDir.mkdirs();
			return workDir;
		} catch (Exception ex) {
	        JOptionPane.showMessageDialog(null, "Can't create work dir!");
			return null;
		}    
    }
    
    /**
     * Shows the cross-array match-field chooser when several array types are involved; otherwise
     * it shows the single-array gene-id check boxes.
     */
    protected void enableDisableOptions() {
        boolean multiple_arraytypes_involved = areMultipleArrayTypesInvolved();
        crossArrayTypeMatchingPanel.setVisible(multiple_arraytypes_involved);
        geneIdTypesToLoadForSingleArrayTypePanel.setVisible(!multiple_arraytypes_involved);
    }
    
    /**
     * Returns as soon as a second distinct array type is seen; empty groups give false.
     */
    protected boolean areMultipleArrayTypesInvolved() {
        List<Set<DbDataSetDescr>> dset_grps = dsetGrpsSelPnl.getGroupSelections();
        Set<String> arraytypes = new HashSet<String>();
        for (Set<DbDataSetDescr> dset_grp : dset_grps) {
            for (DbDataSetDescr dset : dset_grp) {
                arraytypes.add(dset.arrayType());
                if (arraytypes.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * For example, groups of 3 and 4 data sets give "2 groups, sizes = [3, 4]".
     */
    public String getGroupCountsDescription() {
        List<Set<DbDataSetDescr>> grp_sels = dsetGrpsSelPnl.getGroupSelections();
        StringBuilder grps_descr_str = new StringBuilder();
        grps_descr_str.append(grp_sels.size() + " groups, sizes = [");
        for (int grp_ix = 0; grp_ix < grp_sels.size(); grp_ix++) {
            if (grp_ix != 0) {
                grps_descr_str.append(", ");
            }
            grps_descr_str.append(grp_sels.get(grp_ix).size());
        }
        grps_descr_str.append("]");
        return grps_descr_str.toString();
    }

    public JMenuBar getMenuBar() {
       return menuBar;
    }

    /**
     * The order follows GENEID_NAMES, not the set's iteration order, and SPOTID is always appended
     * last.
     */
    public List<String> getGeneIdTypesToLoadForSingleArrayType() {
        List<String> geneid_types = new ArrayList<String>(Arrays.asList(SpotGeneIds.GENEID_NAMES));
        geneid_types.retainAll(geneIdTypesToLoadForSingleArrayType);
        geneid_types.add("SPOTID");
        return geneid_types;
    }
    
    public String getCrossArrayTypeMatchField() {
        return (String)crossArrayTypeMatchFieldCombo.getSelectedItem();
    }
    
    /**
     * No options are collected for this test, so the returned map is empty.
     */
    public Map<String, Object> getTestOptions() throws NumberFormatException {
        Map<String, Object> opts = new HashMap<String, Object>();
        return opts;
    }

    /**
     * A null result from the prompt, such as after a cancel, leaves the current filter as it is.
     */
    protected void promptSetGeneListFilter(List<DbDataSetDescr> dset_descrs) {
        Pair<SigGeneList, String> gl_and_matchfield = 
            SigGeneListFilterPanel.promptGetGeneListAndMatchField(dset_descrs, geneListFilter,
                    geneListFilterMatchField, 
                    SigGeneListFilterPanel.SourcesOption.FILE_OR_DB);
        if (gl_and_matchfield == null) {
            return;
        }
        setGeneListFilter(gl_and_matchfield.fst(), gl_and_matchfield.snd());
    }
    
    /**
     * The button text and match-field label are refreshed from the new values; a null list
     * restores "<all genes>" and clears the label.
     */
    public void setGeneListFilter(SigGeneList gl, String match_field) {
        geneListFilter = gl;
        geneListFilterMatchField = match_field;
        geneListFilterButton.setText(geneListFilter == null ? "<all genes>" : 
            geneListFilter.getBriefIdentifyingString());
        geneListFilterMatchFieldLabel.setText(geneListFilter == null ? "" : 
            ", matching on " + geneListFilterMatchField);
    }
    
    /**
     * Replaces each group's data-column indexes with their names. For example, groups [[0], [2,
     * 3]] with names [a, b, c, d] give [[a], [c, d]].
     */
    public static List<List<String>> getGroupsColumnNames(List<String> all_col_names,
            List<List<DataSetCixs>> grps_cixs) {
        List<List<String>> grps_col_names = new ArrayList<java.util.List<String>>(grps_cixs.size());
        for (List<DataSetCixs> cixs : grps_cixs) {
            List<String> col_names = new ArrayList<String>(cixs.size());
            for (DataSetCixs data_col_sel : cixs) {
                col_names.add(all_col_names.get(data_col_sel.dataCix));
            }
            grps_col_names.add(col_names);
        }
        return grps_col_names;
    }

    protected String getTestTypeDescription() {
        return "Two-way ANOVA";
    }    

    /**
     * Column indexes for one data set's value column and its two flag columns in the exported
     * file; -1 means the file has no such column.
     */
    public static class DataSetCixs {
        public int dataCix = -1;
        public int intFlagCix = -1;
        public int origFlagCix = -1;
    }
    
    /**
     * Returns false whenever BioConductor is missing, even if the user starts the installer, so Do
     * Tests has to be pressed again once the install is done.
     */
    public boolean checkRStatus(){
    	boolean bInstalled = BioCInstaller.isLocalBioCInstalled();
    	if(!bInstalled){
			int opt = JOptionPane.showConfirmDialog(null, "A local copy of BioConductor needs to be installed.\nClick OK to install BioConductor locally now (~130Mb download).","Install BioConductor", JOptionPane.OK_CANCEL_OPTION);
			if(opt==JOptionPane.OK_OPTION){
				BioCInstaller.launchBioCInstaller();
			}
    	}
    	return bInstalled;
    }    	 
}
