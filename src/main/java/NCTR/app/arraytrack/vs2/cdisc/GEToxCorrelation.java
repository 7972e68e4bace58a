/*
 * Drives a correlation between microarray expression values and one numeric SDTM study variable,
 * from the options dialog through to a results table with plot and detail views.
 * promptCorrelateVersusStudyData gathers options, then builds two CorrelationInputQuery objects,
 * one for expression data and one for study data, each naming its study id, subject id, value and
 * grouping columns. SQLUtils.makeCorrelationQuery combines them into one correlation query.
 * createCorrelationsTES shows that query's results and, for selected result rows, reuses both
 * input queries to fetch per-subject averaged values. The static helpers supply the dialog
 * choices: non-empty sample fields, study ids, whether backgrounds exist, and numeric variables
 * per domain.
 */
package NCTR.app.arraytrack.vs2.cdisc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.DefaultVariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Variable;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.VariablesManager;
import NCTR.app.arraytrack.vs2.viewers.GenericScatterPlot;
import NCTR.database.DatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.DoubleVector;
import NCTR.util.Func;
import NCTR.util.Func2;
import NCTR.util.IntVector;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Class for handling correlations between gene expression data
 * (AT/ table columns) and study data (TOX/ table columns). 
 *
 */
public class GEToxCorrelation {
  
  /**
   * Prefixes on the correlation query's output grouping columns, marking each as expression-side
   * or study-side; createCorrelationsTES looks up result columns by these same prefixes, so the
   * two places must agree.
   */
  private final static String EXPR_DATA_OUTPUT_COLS_PREFIX = "AT/";
  private final static String STUDY_DATA_OUTPUT_COLS_PREFIX = "TOX/";
  
	/**
	 * Builds a modal options dialog, then on OK composes and launches the correlation query in a
	 * new internal frame while a cancelable progress dialog is shown. SQLExceptions raised while
	 * preparing the dialog are reported in a message box; failures after the progress dialog opens
	 * only close that dialog.
	 */
	public static void promptCorrelateVersusStudyData(List<DbDataSetDescr> dset_descrs) {
	  try {
  	  if (dset_descrs == null || dset_descrs.size() == 0) {
  	    Utils.postDialog("One or more datasets must be selected for this function.", "Datasets Required", JOptionPane.INFORMATION_MESSAGE);
  	    return;
  	  }
  	  // All chosen datasets must share exactly one leading SDTM subject id variable name, since a
  	  // single study-data query is built keyed on that variable; zero names means no study data
  	  // and several means mixed formats.
  	  Set<String> subj_id_varnames = DbDataSetDescr.getLeadingSDTMSampleIDVariableNames(dset_descrs);
  	  if (subj_id_varnames.size() != 1) {
  	    if (subj_id_varnames.size() > 1) {
  	      Utils.postDialog("Mixed study data formats are not supported for this function.", "Mixed Study Data Formats", JOptionPane.INFORMATION_MESSAGE);
        }
        else {
          Utils.postDialog("No study data was found for the specified datasets.", "No Study Data", JOptionPane.INFORMATION_MESSAGE);
        }
  	    return;
  	  }
      String subj_id_varname = subj_id_varnames.iterator().next();
  	  JPanel opts_pnl = new JPanel(null);
  	  opts_pnl.setLayout(new BoxLayout(opts_pnl, BoxLayout.Y_AXIS));
  	  JPanel exprdata_pnl = new JPanel(null);
  	  exprdata_pnl.setLayout(new BoxLayout(exprdata_pnl, BoxLayout.Y_AXIS));
  	  exprdata_pnl.setBorder(BorderFactory.createTitledBorder("Expression Data"));
  	  opts_pnl.add(exprdata_pnl);
  	  JPanel data_opts_pnl = new JPanel(new FlowLayout());
  	  JCheckBox apply_log_check = new JCheckBox("Apply Log");
  	  data_opts_pnl.add(apply_log_check);
  	  JCheckBox sub_bgs_check = new JCheckBox("Subtract Backgrounds When Present (Raw Data Only)");
  	  if (someBackgroundValuesPresent(dset_descrs)) {
        data_opts_pnl.add(sub_bgs_check);
        sub_bgs_check.setSelected(true);
  	  }
  	  exprdata_pnl.add(data_opts_pnl);
  	  JPanel geneid_pnl = new JPanel(new FlowLayout());
      geneid_pnl.add(new JLabel("Gene Identifier: "));
      JComboBox geneid_choice = new JComboBox(new String[]{
              "GEN_ID_MFR",
              "GENENAME",
              "GENEBANKACC",
              "REFSEQ",
              "LOCUSID",
              "POS_DESCR_MFR",
              "SPOTID"
          });
      geneid_pnl.add(geneid_choice);
      geneid_choice.setSelectedIndex(0);
      exprdata_pnl.add(geneid_pnl);
      
      SigGeneListFilterPanel gl_filter_pnl = new SigGeneListFilterPanel(dset_descrs, SigGeneListFilterPanel.SourcesOption.DB_ONLY, null, null, true);
      gl_filter_pnl.setBorder(BorderFactory.createTitledBorder("Gene List"));        
      exprdata_pnl.add(gl_filter_pnl);
      
      JPanel samplefields_pnl = new JPanel(new FlowLayout());
      samplefields_pnl.setBorder(BorderFactory.createTitledBorder("Correlations"));        
      // Offers only Sample columns that hold a value for at least one involved sample, minus
      // identifier columns that are already used for joining.
      Set<String> sample_col_choices = getNonEmptySampleFields(dset_descrs);
      sample_col_choices.removeAll(Arrays.asList("SAMPLEID", "SAMPLENAME", "SUBJECTID", "SDTMSTUDYID", "SDTMSUBJECTIDVAR"));
      JList sample_cols_jlist = new JList(sample_col_choices.toArray());
      JScrollPane sample_cols_sp = new JScrollPane(sample_cols_jlist);
      sample_cols_sp.setPreferredSize(new Dimension(200, 75));
      if (sample_col_choices.contains("TIMEPOINT")) { 
        sample_cols_jlist.setSelectedValue("TIMEPOINT", true);
      }
      samplefields_pnl.add(new JLabel("Do separate correlations for each: "));
      samplefields_pnl.add(sample_cols_sp);
      samplefields_pnl.add(new JLabel("(Optional, multiple choices OK)"));
      exprdata_pnl.add(samplefields_pnl);
      opts_pnl.add(Box.createVerticalStrut(20));
      JPanel studydata_pnl = new JPanel(null);
      studydata_pnl.setBorder(BorderFactory.createTitledBorder("Study Data"));
      studydata_pnl.setLayout(new BoxLayout(studydata_pnl, BoxLayout.Y_AXIS));
      opts_pnl.add(studydata_pnl);
      JPanel dom_var_pnl = new JPanel(new FlowLayout());
      Set<Long> study_ids = getStudyIds(dset_descrs);
      // Only domains having at least one active numeric variable become keys here, so each domain
      // in the combo has a possible endpoint.
      final Map<Domain, Set<Variable>> numvars_by_dom = getActiveNumericVariablesByDomain(study_ids);
      final JComboBox dom_combo = new JComboBox(numvars_by_dom.keySet().toArray());
      dom_var_pnl.add(new JLabel("Study Domain: "));
      dom_var_pnl.add(dom_combo);
      dom_var_pnl.add(Box.createHorizontalStrut(10));
      dom_var_pnl.add(new JLabel("Numeric Study Column / Endpoint: "));
      final JComboBox numvar_combo = new JComboBox();
      dom_var_pnl.add(numvar_combo);
      if (numvars_by_dom.containsKey(Domain.fromCode("nst"))) {
        dom_combo.setSelectedItem(Domain.fromCode("nst"));
      }
      studydata_pnl.add(dom_var_pnl);
      JPanel studycorrgencols_pnl = new JPanel(new FlowLayout());
      studycorrgencols_pnl.setBorder(BorderFactory.createTitledBorder("Correlations"));        
      final JList studydom_cols_jlist = new JList();
      JScrollPane studydom_cols_sp = new JScrollPane(studydom_cols_jlist);
      studydom_cols_sp.setPreferredSize(new Dimension(200, 75));
      studycorrgencols_pnl.add(new JLabel("Do separate correlations for each: "));
      studycorrgencols_pnl.add(studydom_cols_sp);
      studycorrgencols_pnl.add(new JLabel("(Optional, multiple choices OK)"));
      studydata_pnl.add(studycorrgencols_pnl);
      opts_pnl.add(Box.createVerticalStrut(10));
  	  JPanel corr_method_pnl = new JPanel(new FlowLayout());
  	  corr_method_pnl.add(new JLabel("Correlation Method: "));
  	  JComboBox corr_method_choice = new JComboBox(SQLUtils.CorrelationMethod.getCommmonMethods().toArray());
  	  corr_method_pnl.add(corr_method_choice);
  	  opts_pnl.add(corr_method_pnl);
  	  final VariablesManager vars_mgr = new DefaultVariablesManager(study_ids, ArrayTrackDesk.getSharedInstance().getConnectAbility(), ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier());
  	  dom_combo.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent ie) {
          if (ie.getStateChange() == ItemEvent.SELECTED) {
            DefaultComboBoxModel numvars_combomodel = new DefaultComboBoxModel();
            DefaultListModel lmod = new DefaultListModel();
            Domain dom = (Domain)dom_combo.getSelectedItem();
            if (dom != null) {
              for (Variable v : numvars_by_dom.get(dom)) {
                numvars_combomodel.addElement(v);
              }
              for (Variable v : vars_mgr.getActiveVariables(dom)) {
                lmod.addElement(v);
              }
            }
            numvar_combo.setModel(numvars_combomodel);
            numvar_combo.revalidate();
            studydom_cols_jlist.setModel(lmod);
            studydom_cols_jlist.revalidate();
          }
        }
      });
  	  // The listener is attached after the combo already has a selection, so clearing it and then
  	  // selecting index 0 makes a SELECTED event fire and fill both dependent lists.
  	  dom_combo.setSelectedItem(null);
  	  if (dom_combo.getItemCount() > 0) {
  	    dom_combo.setSelectedIndex(0);
  	  }
  	  final int choice = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), opts_pnl, "Correlate Gene Expression Data vs. Study Data", JOptionPane.OK_CANCEL_OPTION);
  	  if (choice != JOptionPane.OK_OPTION) {
  	    return;
      }
  	  ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Correlating Data", false);
      prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance());
      prog_dlg.setVisible(true);
  	  try {
  	    // From here every value comes from the dialog controls after OK, so any change in the
  	    // dialog before OK is reflected.
  	    String geneid_colname = (String)geneid_choice.getSelectedItem();
        boolean apply_log = apply_log_check.isSelected();
        boolean sub_bgs_generally = sub_bgs_check.isSelected();
        List<String> sample_corrgen_fields = new ArrayList<String>();
        for (Object val : sample_cols_jlist.getSelectedValues()) {
          sample_corrgen_fields.add(val.toString());
        }
        List<String> studydata_corrgen_varnames = new ArrayList<String>();
        for (Object val : studydom_cols_jlist.getSelectedValues()) {
          studydata_corrgen_varnames.add(((Variable)val).getName());
        }
        Domain dom = (Domain)dom_combo.getSelectedItem();
        Variable corr_value_var = (Variable)numvar_combo.getSelectedItem();
        if (corr_value_var == null || dom == null) {
          prog_dlg.dispose();
          Utils.postDialog("A " + (dom == null ? "study domain and " : "") + "numeric study column must be chosen to correlate expression values with.", "Value Variable Required", JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        // The value variable cannot also split the correlations, because getStudyDataQuery already
        // maps it to the value column and it would be selected twice.
        if (studydata_corrgen_varnames.contains(corr_value_var.getName())) {
          prog_dlg.dispose();
          Utils.postDialog("Separate correlations cannot be generated for values of \"" + corr_value_var.getName() + "\", because this is the correlation value variable.", "Invalid Choice", JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        final SigGeneList gl = gl_filter_pnl.getSelectedGeneList();
        // The match field says which Spot column is compared with the gene list;
        // getExpressionDataQuery rejects a list given without one.
        Pair<SigGeneList,String> gl_filter = (gl != null ? Pair.make(gl, gl_filter_pnl.getSelectedMatchField()) : null); 
        SQLUtils.CorrelationMethod corr_method = (SQLUtils.CorrelationMethod)corr_method_choice.getSelectedItem();
        CorrelationInputQuery edata_qry = getExpressionDataQuery(dset_descrs, geneid_colname, sample_corrgen_fields, apply_log, sub_bgs_generally, gl_filter);
        CorrelationInputQuery sdata_qry = getStudyDataQuery(study_ids, dom, subj_id_varname, studydata_corrgen_varnames, corr_value_var.getName());
        // These pairs tell the correlation query which expression column matches which study
        // column, so values are paired per study and subject.
        List<Pair<String,String>> paired_corr_var_cols = new ArrayList<Pair<String,String>>();
        paired_corr_var_cols.add(Pair.make(edata_qry.studyIdColName, sdata_qry.studyIdColName));
        paired_corr_var_cols.add(Pair.make(edata_qry.subjectIdColName, sdata_qry.subjectIdColName));
        String corr_qry = SQLUtils.makeCorrelationQuery(edata_qry.query, edata_qry.corrGenColNames, EXPR_DATA_OUTPUT_COLS_PREFIX, edata_qry.valueColName, sdata_qry.query, sdata_qry.corrGenColNames, STUDY_DATA_OUTPUT_COLS_PREFIX, sdata_qry.valueColName, paired_corr_var_cols, corr_method);
        System.out.println("Correlations query: " + corr_qry);
        final TableEditScroller corrs_tes = createCorrelationsTES(corr_qry, edata_qry, sdata_qry);
        String title = "Correlations: " + dset_descrs.size() + " Array Datasets vs. " + dom.getDomainCode() + "/" + corr_value_var.getName();
        JInternalFrame f = ArrayTrackDesk.getSharedInstance().showComponentInFrame(corrs_tes, title);
        f.setJMenuBar(corrs_tes.getTable().getMenuBar());
        f.getContentPane().add(corrs_tes.getToolBar(), BorderLayout.NORTH);
        // Cancellation is checked only when the query starts and finishes: a cancel seen at start
        // stops the query and closes the frame, one seen at finish closes the frame. Every end
        // state closes the progress dialog.
        corrs_tes.getTable().addQueryListener(new QueryListener() {
          public void queryStarted(QueryEvent qe) {
            if (prog_dlg.isCanceled()) {
              corrs_tes.getTable().stopQuery(false);
              f.dispose();
            }
          }
          public void queryFinished(QueryEvent qe) {
            if (prog_dlg.isCanceled()) {
              f.dispose();
            }
            prog_dlg.dispose();            
          }
          public void queryInterrupted(QueryEvent qe) {
            prog_dlg.dispose();            
          }
          public void queryFailed(QueryEvent qe) {
            prog_dlg.dispose();            
          }
          public void recordCountingFinished(QueryEvent qe) {
            ;
          }
        });
        corrs_tes.launchQuery(); 
      }
      catch (Throwable t) {
        prog_dlg.dispose();
      }
    }
    catch (SQLException se) {
      JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Unexpected error occurred: " + se, "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
	}
	
	/**
	 * Returns one SQL text yielding rows of geneid, studyid, subjectid, the chosen sample fields
	 * and value, one row per spot per hybridization. Datasets are split into groups by channel
	 * count, subject channel and raw versus normalized data, because each group needs different
	 * joins and a different value expression; each non-empty group adds one SELECT and the results
	 * are joined by UNION ALL.
	 */
	public static CorrelationInputQuery getExpressionDataQuery(List<DbDataSetDescr> dset_descrs, String geneid_colname, List<String> corrgen_sample_cols, boolean apply_log, boolean sub_bgs_generally, Pair<SigGeneList,String> gl_filter) {
	  CorrelationInputQuery qry = new CorrelationInputQuery();
    qry.studyIdColName = "studyid";
    qry.subjectIdColName = "subjectid";
    qry.valueColName = "value";
    List<String> corrgen_colnames = new ArrayList<String>();
    // geneid is always the first grouping column, so correlations are always per gene, optionally
    // further split by sample fields.
    corrgen_colnames.add("geneid");
    if (corrgen_sample_cols != null) {
      corrgen_colnames.addAll(corrgen_sample_cols);
    }
    qry.corrGenColNames = corrgen_colnames;
	  SigGeneList gl = (gl_filter != null ? gl_filter.fst() : null);
	  String gl_match_field = (gl_filter != null ? gl_filter.snd() : null);
	  // A gene list without a match field cannot be turned into the IN subquery below, so it is
	  // rejected before any SQL is built.
	  if (gl != null && gl_match_field == null) {
	    throw new IllegalArgumentException("Match field is required when gene list filter is specified.");
    }
    List<String> sub_queries = new ArrayList<String>();
    // Up to eight groups are tried (2 channel counts times 2 subject channels times 2 data types).
    // For example, one raw single-channel dataset with the subject on channel 1 plus one
    // normalized two-channel dataset with the subject on channel 2 give two sub-queries.
    for (int num_chs = 1; num_chs <= 2; num_chs++) {
      for (int subjid_ch = 1; subjid_ch <= 2; subjid_ch++) {
        // data type 0 is raw data, 1 is normalized data
        for (int dtype : new int[]{0, 1}) {
          List<Long> data_ids = new ArrayList<Long>();
          Set<String> involved_array_types = new HashSet<String>();
          boolean sub_bgs_here = false;
          for (DbDataSetDescr dset : dset_descrs) {
            // The subject channel is the first channel carrying an SDTM subject id. A dataset with
            // neither gets -1, matches no group and adds no rows.
            int dset_subjid_ch = (dset.sdtmSubjectId(1) != null ? 1 : (dset.sdtmSubjectId(2) != null ? 2 : -1));
            if (dset.dataType() == dtype && dset.numChannels() == num_chs && dset_subjid_ch == subjid_ch) {
              data_ids.add(dset.dataId());
              involved_array_types.add(dset.arrayType());
              // Subtraction is decided per group: one dataset in the group with backgrounds, plus
              // the user option, makes the subtracted expression apply to every dataset in that
              // group.
              if (dset.hasBackground() && sub_bgs_generally) {
                sub_bgs_here = true;
              }
            }
          }
          if (data_ids.size() > 0) {
            String ch1 = (sub_bgs_here ? "(i.intensity1 - i.background1)" : "i.intensity1");
            String expr_val_sqle;
            if (num_chs == 1) {
              if (apply_log) {
                // Values of zero or less would make log undefined, so they become NULL rather than
                // failing the query.
                expr_val_sqle = "(CASE WHEN " + ch1 + " > 0 THEN log(2," + ch1 + ") ELSE NULL END)";
              }
              else {
                expr_val_sqle = ch1;
              }
            }
            else {
              String ch2 = (sub_bgs_here ? "(i.intensity2 - i.background2)" : "i.intensity2");
              // For two-channel data the subject's channel is the numerator; with the subject on
              // channel 2 and logging on, the value is log2(intensity2/intensity1), NULL unless
              // both are positive.
              String num_ch = (subjid_ch == 1 ? ch1 : ch2);
              String den_ch = (subjid_ch == 1 ? ch2 : ch1);
              if (apply_log) {
                expr_val_sqle = "(CASE WHEN " + num_ch + " > 0 AND " + den_ch + " > 0 " + 
                                "THEN log(2," + num_ch + "/" + den_ch + ") ELSE NULL END)";
              }
              else {
                // Without logging only the denominator must be positive, which prevents division
                // by zero; a negative numerator still gives a negative ratio.
                expr_val_sqle = "(CASE WHEN " + den_ch + " > 0 " + 
                                "THEN " + num_ch + "/" + den_ch + " ELSE NULL END)";
              }
            }
            boolean have_cgen_sample_cols = (corrgen_sample_cols != null && corrgen_sample_cols.size() > 0);
            // The Sample alias s1 or s2 is joined through h.sampleid1 or h.sampleid2, so study,
            // subject and sample grouping fields come from the sample on the subject's channel;
            // the alias s alone is the Spot table.
            String sample_alias = "s" + String.valueOf(subjid_ch);
            sub_queries.add(
                "SELECT s." + geneid_colname + " AS geneid," + sample_alias + ".sdtmstudyid AS " + qry.studyIdColName + "," + sample_alias + ".subjectid AS " + qry.subjectIdColName + "," + 
                (have_cgen_sample_cols ? StringUtilities.stringFrom(corrgen_sample_cols, ",", sample_alias + ".", null, null) + "," : "") +
                expr_val_sqle + " AS " + qry.valueColName + "\n" +
                "FROM Hybridization h\n" + 
                "LEFT JOIN Sample " + sample_alias + " ON (h.sampleid" + subjid_ch + " = " + sample_alias + ".sampleid)\n" +
                "INNER JOIN Image img ON (h.hybid = img.hybid)\n" + 
                "INNER JOIN ArrayRawData ard ON (ard.imageid = img.imageid)\n" +
                (dtype == 0 ? 
                  "INNER JOIN RawIntensity i ON (i.arrayrawdataid = ard.arrayrawdataid)\n" :
                  "INNER JOIN Normalization n ON (ard.arrayrawdataid = n.arrayrawdataid)\n" + 
                  "INNER JOIN Intensity i ON (i.normid = n.normid)\n"
                  ) +
                "INNER JOIN Spot s ON (i.spotid = s.spotid)\n" +
                "WHERE\n" +
                SQLUtils.sqlInList(dtype == 0 ? "ard.arrayrawdataid" : "n.normid", data_ids) +
                (gl == null ? "" : 
                  " AND s." + gl_match_field + " IN " +
                     "(SELECT sgl." + gl_match_field + " FROM Significant_GeneList sgl" + 
                      " WHERE sgl.expid = " + gl.expId() + 
                      " AND sgl.genelist_name = '" + 
                      SQLUtils.escapeQuotes(gl.name()) + "')")
            );
          }
        }
      }
    }
    // UNION ALL keeps duplicate rows, so repeated spots for a gene still each contribute a value.
    qry.query = StringUtilities.stringFrom(sub_queries, "\nUNION ALL\n");
    return qry;
	}
	
	/**
	 * Builds the study-side input: one row per observation of the chosen domain with subject id,
	 * value and grouping variables, column-named to match the expression side. Grouping names are
	 * quoted in corrGenColNames so they match the quoted aliases that colname_func gives those
	 * variables; an empty or null list leaves corrGenColNames null, which callers check for.
	 */
	public static CorrelationInputQuery getStudyDataQuery(Set<Long> study_ids, Domain dom, final String subj_id_varname, List<String> corrgen_varnames, final String corr_value_varname) {
	  CorrelationInputQuery qry = new CorrelationInputQuery();
	  qry.studyIdColName = "studyid";
    qry.subjectIdColName = "subjectid";
    qry.valueColName = "value";
    qry.corrGenColNames = (corrgen_varnames == null || corrgen_varnames.size() == 0 ? 
                null : 
                ListUtilities.map(StringUtilities.quoteF, corrgen_varnames) );
    // Renames the subject id variable to subjectid and the value variable to value so both input
    // queries expose the same column names; any other variable keeps its own name in double
    // quotes.
    Func2<String,Integer,String> colname_func = new Func2<String,Integer,String>() {
      public String apply(String varname, Integer fnum) {
        if (varname.equals(subj_id_varname)) {
          return qry.subjectIdColName;
        }
        if (varname.equals(corr_value_varname)) {
          return qry.valueColName;
        }
        return "\"" + varname + "\"";
      }
    };
    // Order matters only for building the select list: subject id, then value, then the optional
    // grouping variables.
    List<String> varnames = new ArrayList<String>();
    varnames.add(subj_id_varname);
    varnames.add(corr_value_varname);
    if (corrgen_varnames != null) {
      varnames.addAll(corrgen_varnames);
    }
    qry.query = Obs.getJoinStyleObsQuery(
                  varnames, 
                  dom, 
                  study_ids, 
                  null, 
                  null, 
                  false, 
                  true, 
                  false, 
                  false, 
                  true, 
                  colname_func, 
                  ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier()
                );
    return qry;	 
	}

	
  /**
   * Wraps the correlation query in a table with a Plot button, a Detail Data button and an empty
   * Analysis menu. Both buttons share one listener that turns the selected result rows into a
   * filter on the grouping columns and then either plots or tabulates the matching per-subject
   * averaged values.
   */
  public static TableEditScroller createCorrelationsTES(String corrs_qry, final CorrelationInputQuery edata_qry, final CorrelationInputQuery sdata_qry) throws SQLException {
    TableEditScroller corrs_tes = new TableEditScroller(corrs_qry, "Correlation Results", ArrayTrackDesk.getSharedInstance().getConnectAbility());
    TableEdit corrs_te = corrs_tes.getTable();
    final DatabaseTableModel corrs_tmodel = corrs_te.getModel();
    List<String> corr_gen_cols = new ArrayList<String>();
    final List<Integer> corr_gen_cols_te_mcixs = new ArrayList<Integer>();
    // Pairs each grouping column's name qualified for the detail query (Q1 expression side, Q2
    // study side) with its model column index in the results, found by prefix and unquoted name,
    // for example "AT/geneid". Both lists keep the same order, so position i names and locates one
    // column.
    for (String corr_gen_col : edata_qry.corrGenColNames) {
      corr_gen_cols.add("Q1." + corr_gen_col);
      corr_gen_cols_te_mcixs.add(corrs_tmodel.findColumn(EXPR_DATA_OUTPUT_COLS_PREFIX + StringUtilities.stripQuotes(corr_gen_col)));
    }
    if (sdata_qry.corrGenColNames != null) {
      for (String corr_gen_col : sdata_qry.corrGenColNames) {
        corr_gen_cols.add("Q2." + corr_gen_col);
        corr_gen_cols_te_mcixs.add(corrs_tmodel.findColumn(STUDY_DATA_OUTPUT_COLS_PREFIX + StringUtilities.stripQuotes(corr_gen_col)));
      }
    }
    JMenuBar mb = corrs_tes.getTable().getMenuBar();
    JMenu analysis_menu = new JMenu("Analysis");
    mb.add(analysis_menu);
    JButton plot_btn = new JButton("Plot");
    corrs_tes.getToolBar().add(plot_btn);
    JButton subj_level_data_btn = new JButton("Detail Data");
    corrs_tes.getToolBar().add(subj_level_data_btn);
    final ActionListener subj_lvl_data_al = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        final TableEdit corrs_te = corrs_tes.getTable();
        // Indexes are data row indexes, used below against the model with getValueAt.
        IntVector sel_data_rixs = corrs_te.getSelectedDataRowIndexes();
        if (sel_data_rixs.size() == 0) {
          JOptionPane.showMessageDialog(corrs_tes, "You must choose one or more correlation rows for which to view data.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        final String STUDY_COL = "study", SUBJECT_COL = "subject", VAL1_COL = "val1", VAL2_COL = "val2";
        String subj_lvl_data_title = "Detail - Gene Expression vs. Study Data";
        StringBuilder corr_gen_cols_cond = new StringBuilder();
        if (sel_data_rixs.size() > 0) {
          // Multiple grouping columns need tuple syntax. With geneid and TIMEPOINT and two rows
          // selected this gives (Q1.geneid,Q1.TIMEPOINT) IN (('g1','24'),('g2','24')); with geneid
          // alone, Q1.geneid IN ('g1','g2').
          if (corr_gen_cols.size() > 1) {
            corr_gen_cols_cond.append('(');
          }
          corr_gen_cols_cond.append(StringUtilities.stringFrom(corr_gen_cols, ","));
          if (corr_gen_cols.size() > 1) {
            corr_gen_cols_cond.append(')');
          }
          corr_gen_cols_cond.append(" IN (");
          boolean past_first_row = false;
          for (final int drix : sel_data_rixs) {
            if (past_first_row) {
              corr_gen_cols_cond.append(',');
            }
            else {
              past_first_row = true;
            }
            if (corr_gen_cols.size() > 1) {
              corr_gen_cols_cond.append('(');
            }
            // Each selected row's grouping values are written as quoted literals with embedded
            // quotes escaped, or as the keyword NULL for missing values.
            corr_gen_cols_cond.append(StringUtilities.stringFrom(corr_gen_cols_te_mcixs, ",", null, new Func<Integer,String>() {
              public String apply(Integer mcix) {
                Object val = corrs_tmodel.getValueAt(drix, mcix);
                if (val == null) {
                  return "NULL";
                } 
                return "'" + SQLUtils.escapeQuotes(val.toString()) + "'";
              }
            }));
            if (corr_gen_cols.size() > 1) {
              corr_gen_cols_cond.append(')');
            }
          }
          corr_gen_cols_cond.append(")");        
        }
        // Q1 averages expression values per grouping columns, study and subject, and Q2 does the
        // same for study values. The two are joined on study and subject, so each output row is
        // one subject's averaged pair within one selected correlation.
        String subj_lvl_data_qry = 
            "SELECT\n" +
            "Q1." + STUDY_COL + ", Q1." + SUBJECT_COL + ",\n" +
            "Q1.val AS " + VAL1_COL + ", Q2.val AS " + VAL2_COL + ",\n" +
            StringUtilities.stringFrom(edata_qry.corrGenColNames, ",", "Q1.", " AS $el", null) +
            (sdata_qry.corrGenColNames == null ? "" : ",\n" + StringUtilities.stringFrom(sdata_qry.corrGenColNames, ",", "Q2.", " AS $el", null)) + "\n" +
            "FROM\n" +
            "(SELECT " + StringUtilities.stringFrom(edata_qry.corrGenColNames, ",") + "," + edata_qry.studyIdColName + " " + STUDY_COL + "," + edata_qry.subjectIdColName + " " + SUBJECT_COL + "," +  
            "AVG(" + edata_qry.valueColName + ") val\n" + 
            "  FROM\n" +
            "  (" + edata_qry.query.replaceAll("\n", "\n    ") + "  )\n" + 
            "  GROUP BY " + StringUtilities.stringFrom(edata_qry.corrGenColNames, ",") + "," + edata_qry.studyIdColName + "," + edata_qry.subjectIdColName + "\n" +
            ") Q1\n" + 
            "INNER JOIN\n" +
            "(SELECT " + (sdata_qry.corrGenColNames == null ? "" : StringUtilities.stringFrom(sdata_qry.corrGenColNames, ",") + ",") + sdata_qry.studyIdColName + " " + STUDY_COL + "," + sdata_qry.subjectIdColName + " " + SUBJECT_COL + "," + 
            "AVG(" + sdata_qry.valueColName + ") val\n" + 
            "  FROM\n" +
            "  (" + sdata_qry.query.replaceAll("\n", "\n    ") + "  )\n" + 
            "  GROUP BY " + (sdata_qry.corrGenColNames == null ? "" : StringUtilities.stringFrom(sdata_qry.corrGenColNames, ",") + ",") + sdata_qry.studyIdColName + "," + sdata_qry.subjectIdColName + "\n" +
            ") Q2 ON (Q1." + STUDY_COL + " = Q2." + STUDY_COL + " and Q1." + SUBJECT_COL + " = Q2." + SUBJECT_COL + ")\n" +
            ((corr_gen_cols_cond.length() > 0) ? "WHERE " + corr_gen_cols_cond.toString() : "");
        System.out.println("\n\n\nCorrelation detail query:\n" + subj_lvl_data_qry);
        // Column numbers follow the detail SELECT order: study, subject, the two averages, then
        // expression grouping columns followed by study grouping columns from position 5.
        final int study_cnum = 1, subj_cnum = 2, val1_cnum = 3, val2_cnum = 4, first_corr_id_cnum = 5;
        try {
          if (ae.getSource() == plot_btn) {
            Iterator<CorrelationValuesPair> xy_data_it = SQLUtils.queryResultsIterator(
                    subj_lvl_data_qry, 
                    new Func<ResultSet,CorrelationValuesPair>() {
                      public CorrelationValuesPair apply(ResultSet rs) {
                        try {
                          // The point label joins all grouping values with "/", for example
                          // "g1/24" for geneid and TIMEPOINT, so points from different
                          // correlations can be told apart.
                          StringBuilder corr_id = new StringBuilder();
                          int num_corr_id_cols = edata_qry.corrGenColNames.size() + (sdata_qry.corrGenColNames != null ? sdata_qry.corrGenColNames.size() : 0);
                          for (int i = 0; i < num_corr_id_cols; i++) {
                            corr_id.append((i != 0 ? "/" : "") + rs.getString(first_corr_id_cnum + i));
                          }
                          return new CorrelationValuesPair(corr_id.toString(), rs.getLong(study_cnum), rs.getString(subj_cnum), rs.getBigDecimal(val1_cnum), rs.getBigDecimal(val2_cnum));
                        }
                        catch (SQLException se) {
                          // Wrapped because Func.apply cannot throw the checked SQLException.
                          throw new RuntimeException(se);
                        }
                      }
                    },
                    ArrayTrackDesk.getSharedInstance().getConnection()
                  );
            final DoubleVector x_data = new DoubleVector(), y_data = new DoubleVector();
            final List<CorrelationValuesPair> point_ids = new ArrayList<CorrelationValuesPair>();
            while (xy_data_it.hasNext()) {
              CorrelationValuesPair subj_vals = xy_data_it.next();
              Number n1 = subj_vals.getVal1();
              Number n2 = subj_vals.getVal2();
              // A subject missing either average cannot be placed on the plot, so it is left out;
              // x_data, y_data and point_ids stay aligned index by index.
              if (n1 != null && n2 != null) {
                x_data.add(n1.doubleValue());
                y_data.add(n2.doubleValue());
                point_ids.add(subj_vals);
              }
            }
            // X is the expression average and Y the study average.
            GenericScatterPlot<CorrelationValuesPair> splot = new GenericScatterPlot<CorrelationValuesPair>(x_data.toArray(), "Gene Expression Data", y_data.toArray(), "Subject Study Data", point_ids);
            splot.setShowXYCoordsWithPointIdentifier(false);
            splot.setPreferredSize(new Dimension(500, 500));
            JFrame f = new JFrame(subj_lvl_data_title);
            f.getContentPane().add(splot);
            f.pack();
            f.setVisible(true);
          }
          else if (ae.getSource() == subj_level_data_btn) {
            // The detail table opens in its own top-level frame and runs the same detail query the
            // plot uses.
            TableEditScroller subj_lvl_data_tes = new TableEditScroller(subj_lvl_data_qry, subj_lvl_data_title, ArrayTrackDesk.getSharedInstance().getConnectAbility());
            JFrame subj_lvl_data_f = new JFrame(subj_lvl_data_title);
            subj_lvl_data_tes.embedIn(subj_lvl_data_f);
            subj_lvl_data_f.pack();
            subj_lvl_data_f.setVisible(true);            
            subj_lvl_data_tes.launchQuery();
          }
        }
        catch (SQLException se) {
          JOptionPane.showMessageDialog(null, "Unexpected database error: " + se.getMessage(), "Database Error", JOptionPane.INFORMATION_MESSAGE);
        }
      }
    };
    // One listener serves both buttons and branches on the event source.
    subj_level_data_btn.addActionListener(subj_lvl_data_al);
    plot_btn.addActionListener(subj_lvl_data_al);
    return corrs_tes;
  }
  
  /**
   * Returns the upper-cased names of Sample columns that are non-null in at least one sample used
   * by the given datasets on either channel of their hybridizations. The UNION merges channel 1
   * and channel 2 sample ids, so each sample is read once.
   */
  protected static Set<String> getNonEmptySampleFields(List<DbDataSetDescr> dset_descrs) throws SQLException {
    Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
    Statement stmt = conn.createStatement();
    try {
      Set<Long> hyb_ids = new HashSet<Long>();
      for (DbDataSetDescr dset : dset_descrs) {
        hyb_ids.add(dset.hybId());
      }
      String hybid_cond = SQLUtils.sqlInList("h.hybid", hyb_ids);
      ResultSet rs = stmt.executeQuery("SELECT * FROM Sample WHERE sampleid IN (SELECT h.sampleid1 FROM Hybridization h WHERE " + hybid_cond + "\nUNION\n" +
                                       "SELECT h.sampleid2 FROM Hybridization h WHERE " + hybid_cond + ")");
      ResultSetMetaData rsmd = rs.getMetaData();
      int num_cols = rsmd.getColumnCount();
      String[] col_names = new String[num_cols];
      for (int i = 0; i < num_cols; i++) {
        col_names[i] = rsmd.getColumnName(i + 1).toUpperCase();
      }
      Set<String> nonempty_fields = new HashSet<String>();
      while (rs.next()) {
        for (int i = 0; i < num_cols; i++) {
          Object val = rs.getObject(i + 1);
          if (val != null) {
            nonempty_fields.add(col_names[i]);
          }
        }
      }
      return nonempty_fields;
    }
    finally {
      if (stmt != null) stmt.close();
    }
  }
  
  /**
   * Collects the distinct study ids of every subject id found on either channel of the datasets;
   * datasets without subject ids add nothing.
   */
  public static Set<Long> getStudyIds(List<DbDataSetDescr> dset_descrs) {
    Set<Long> study_ids = new HashSet<Long>();
    for (DbDataSetDescr dset : dset_descrs) {
      for (int ch = 1; ch <= 2; ch++) {
        MultiLevelId subj = dset.sdtmSubjectId(ch);
        if (subj != null) {
          study_ids.add(subj.getStudyId());
        }
      }
    }
    return study_ids;
  }
  
  /**
   * Stops at the first dataset with background values; an empty list gives false.
   */
  public static boolean someBackgroundValuesPresent(List<DbDataSetDescr> dset_descrs) {
    for (DbDataSetDescr dset : dset_descrs) {
      if (dset.hasBackground()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Groups active numeric variables by domain using its own VariablesManager; a domain whose
   * active variables are all non-numeric gets no entry, so callers never see an empty set.
   */
  public static Map<Domain, Set<Variable>> getActiveNumericVariablesByDomain(Set<Long> study_ids) throws SQLException {
    VariablesManager vars_mgr = new DefaultVariablesManager(study_ids, ArrayTrackDesk.getSharedInstance().getConnectAbility(), ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier());
    Map<Domain, Set<Variable>> active_numvars_by_dom = new HashMap<Domain, Set<Variable>>();
    for (Domain dom : vars_mgr.getDomainsHavingActiveVariables()) {
      for (Variable v : vars_mgr.getActiveVariables(dom)) {
        if (v.isNumeric()) {
          Set<Variable> active_numvars = active_numvars_by_dom.get(dom);
          if (active_numvars == null) {
            active_numvars_by_dom.put(dom, active_numvars = new HashSet<Variable>());
          }
          active_numvars.add(v);
        }
      }
    }
    return active_numvars_by_dom;
  }
}
