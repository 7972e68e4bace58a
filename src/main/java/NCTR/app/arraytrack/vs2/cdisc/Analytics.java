/*
 * Builds layered SQL that turns two domains' observations into one numeric value per study,
 * subject and grouping value, joins the two sides on study and subject, and computes a correlation
 * for each pair of grouping values. It also holds the Swing screens that drive and show this.
 * promptCorrelateObs gathers the user's choices and calls createCorrelationsTES. That nests
 * getSubjectValueCorrelationsQuery around getSubjectValuePairsQuery, which nests two
 * getSubjectValuesQuery calls over Obs.getObsQuery. The result table's Plot and Detail Data
 * buttons rerun the pairs query limited to the selected grouping values. Its HCA menu pivots the
 * correlations through exportColumnVsColumnDataToRowColumnTSVFile into a temp file for clustering.
 */
package NCTR.app.arraytrack.vs2.cdisc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.DefaultVariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Variable;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.VariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers.ObsViewer;
import NCTR.app.arraytrack.vs2.viewers.GenericScatterPlot;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.DoubleVector;
import NCTR.util.Func;
import NCTR.util.IntVector;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.math.Common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * The outer class has no fields and only static methods, so each query builder returns a fresh
 * string from its arguments alone; the nested types carry the per-domain variable choices, plot
 * points and grouping choosers.
 */
public class Analytics {
    
    /**
     * Produces SQL with one row per study, subject and combination of grouping values, with
     * columns STUDYID, SUBJ, GROUPING_VAL and VAL, where VAL is the chosen aggregate of the value
     * variable after TO_NUMBER. study_ids, the obs id filter, the value predicate and the name
     * adjuster are handed unchanged to Obs.getObsQuery; in this class the predicate is always
     * passed as null by the callers.
     */
    public static String getSubjectValuesQuery(Domain dom,
                                               AnalysisVariables analysis_vars,
                                               Set<Long> study_ids,
                                               String obsids_filter_qry,
                                               String var_vals_predicate,
                                               String within_grping_subj_vals_aggr_func,
                                               Func<String,String> db_obj_name_adjuster) {
        if (dom == null) {
            throw new IllegalArgumentException("Domain is required.");
        }
        if (analysis_vars == null) {
            throw new IllegalArgumentException("Analysis variables are required.");
        }
        // For an AnalysisVariables built by either constructor shown here, getTestVariables is
        // never null, because both replace null with an empty list, so the loop below can iterate
        // it without a check.
        Variable subj_var = analysis_vars.getSubjectVariable();
        List<Variable> grouping_vars = analysis_vars.getTestVariables();
        Variable value_var = analysis_vars.getNumericValueVariable();
        // A variable whose name is null is rejected too, since the name is what is requested from
        // the domain query.
        if (subj_var == null || subj_var.getName() == null) {
            throw new IllegalArgumentException("Subject analysis variable is required.");
        }
        if (value_var == null || value_var.getName() == null) {
            throw new IllegalArgumentException("Value analysis variable is required.");
        }
        // The order of these names matters: the selection fields returned below are read back by
        // position as subject, value, then one per grouping variable, so reordering here would
        // mislabel the output columns.
        List<String> dom_qry_output_varnames = new ArrayList<String>();
        dom_qry_output_varnames.add(subj_var.getName());
        dom_qry_output_varnames.add(value_var.getName());
        for (Variable grouping_var : grouping_vars) {
            dom_qry_output_varnames.add(grouping_var.getName());
        }
        // The returned pair holds the inner query and its selection field expressions; the reads
        // below assume the field list follows the requested order and has a study id field right
        // after the grouping fields, taking exactly three plus the number of grouping variables
        // from it.
        Pair<String,List<String>> dom_qry_and_selflds = Obs.getObsQuery(dom_qry_output_varnames,
                                                                        dom,
                                                                        study_ids,
                                                                        obsids_filter_qry,
                                                                        var_vals_predicate,
                                                                        false,
                                                                        true,
                                                                        false,
                                                                        false,
                                                                        false,
                                                                        db_obj_name_adjuster);
        String dom_qry = dom_qry_and_selflds.fst();
        Iterator<String> selflds_it = dom_qry_and_selflds.snd().iterator();
        // Subject and value fields are taken first, matching the first two names requested above.
        String subj_selfld = selflds_it.next();
        String val_selfld = selflds_it.next();
        List<String> grouping_val_selflds = new ArrayList<String>();
        // The loop only counts off grouping_vars.size() steps; fields come from the iterator in
        // order, so grouping_val_selflds keeps the same order as grouping_vars.
        for (int i=grouping_vars.size()-1; i>=0; --i) {
            grouping_val_selflds.add(selflds_it.next());
        }
        String studyid_selfld = selflds_it.next();
        StringBuilder qry = new StringBuilder();
        qry.append("SELECT ");
        qry.append(studyid_selfld); 
        qry.append(" AS STUDYID,");
        qry.append(subj_selfld); 
        qry.append(" AS SUBJ,");
        // Several grouping fields are joined with the SQL || operator and a ' | ' separator, so
        // fields holding x and y give 'x | y'; with no grouping variables the column is NULL, so
        // each subject has a single group.
        qry.append(grouping_val_selflds.size() > 0 ? StringUtilities.stringFrom(grouping_val_selflds, "||' | '||") : "NULL"); 
        qry.append(" AS GROUPING_VAL,");
        // A null aggregate name falls back to AVG. The name goes into the SQL as written, so it
        // must be an aggregate function name; for a subject with values 2 and 4 in one group, AVG
        // gives 3, MIN 2, MAX 4 and SUM 6.
        qry.append(within_grping_subj_vals_aggr_func != null ? within_grping_subj_vals_aggr_func : "AVG"); 
        qry.append("(TO_NUMBER(");
        qry.append(val_selfld);
        qry.append(")) AS VAL ");
        // The domain query becomes an unnamed derived table so its selection field expressions can
        // be used in the outer SELECT and GROUP BY.
        qry.append("\nFROM\n(\n");
        qry.append(dom_qry);
        qry.append("\n)\n");
        // Grouping uses the separate grouping fields rather than the joined string, together with
        // study and subject, so each distinct combination of grouping values gets its own VAL per
        // subject.
        qry.append("GROUP BY ");
        qry.append(studyid_selfld);
        qry.append(",");
        qry.append(subj_selfld);
        if (grouping_val_selflds.size() > 0) {
            qry.append(",");
            qry.append(StringUtilities.stringFrom(grouping_val_selflds, ","));
        }
        // For grouping fields G1 and G2 the result has the shape SELECT study AS STUDYID, subj AS
        // SUBJ, G1||' | '||G2 AS GROUPING_VAL, AVG(TO_NUMBER(val)) AS VAL FROM (domain query)
        // GROUP BY study, subj, G1, G2.
        return qry.toString();
    }
    
    /**
     * Prompts user for options for correlating observations.
     */
    public static void promptCorrelateObs(final ObsViewer ovwr,
                                          Func<Domain,AnalysisVariables> def_analysis_vars_fun) { // accepts a domain and returns default analysis variables, may be null
        // Without a current domain there is no first side to correlate, so the user is told and no
        // dialog is built.
        if (ovwr.getDomain() == null) {
            JOptionPane.showMessageDialog(ovwr,
                                          "A domain must be selected to use this function.",
                                          "Domain Required",
                                          JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The dialog body stacks the correlation method chooser above two side-by-side columns,
        // one per domain.
        JPanel opts_pnl = new JPanel(null);
        opts_pnl.setLayout(new BoxLayout(opts_pnl, BoxLayout.Y_AXIS));
        JPanel corr_method_pnl = new JPanel(new FlowLayout());
        corr_method_pnl.add(new JLabel("Correlation Method: "));
        // The chosen item is cast back to CorrelationMethod after OK, so this combo must hold only
        // the objects from getCommmonMethods.
        JComboBox corr_method_choice = new JComboBox(CorrelationMethod.getCommmonMethods().toArray());
        corr_method_pnl.add(corr_method_choice); 
        opts_pnl.add(corr_method_pnl);
        JPanel doms_pnl = new JPanel(null);
        doms_pnl.setLayout(new BoxLayout(doms_pnl, BoxLayout.X_AXIS));
        opts_pnl.add(doms_pnl);
        JPanel dom1_pnl = new JPanel(null);
        dom1_pnl.setLayout(new BoxLayout(dom1_pnl, BoxLayout.Y_AXIS));
        JPanel dom2_pnl = new JPanel(null);
        dom2_pnl.setLayout(new BoxLayout(dom2_pnl, BoxLayout.Y_AXIS));
        doms_pnl.add(dom1_pnl);
        doms_pnl.add(Box.createHorizontalStrut(40));
        doms_pnl.add(dom2_pnl);
        // These two colors tag every label and border of domain 1 and domain 2, so the user can
        // tell which column a control belongs to.
        final Color dom1_color = Color.BLUE.darker();
        final Color dom2_color = Color.PINK.darker();
        JPanel dom1_title_pnl = new JPanel(new FlowLayout());
        JLabel dom1_lbl = new JLabel("Domain 1: "+ovwr.getDomain().getDomainCode(),
                                     SwingConstants.CENTER);
        dom1_lbl.setForeground(dom1_color);
        dom1_title_pnl.add(dom1_lbl);
        dom1_pnl.add(dom1_title_pnl);
        JPanel dom2_title_pnl = new JPanel(new FlowLayout());
        JLabel dom2_lbl = new JLabel("Domain 2:");
        dom2_lbl.setForeground(dom2_color);
        dom2_title_pnl.add(dom2_lbl);
        // The second domain is picked from the viewer's active domains in sorted order and starts
        // on the current domain, so by default both sides come from the same domain.
        JComboBox other_dom_choice = new JComboBox(ListUtilities.toSortedList(ovwr.getActiveDomains()).toArray());
        other_dom_choice.setSelectedItem(ovwr.getDomain());
        other_dom_choice.setForeground(dom2_color);
        dom2_title_pnl.add(other_dom_choice);
        dom2_pnl.add(dom2_title_pnl);
        // Giving the fixed label the combo's preferred size keeps the two column titles the same
        // height.
        dom1_lbl.setPreferredSize(other_dom_choice.getPreferredSize());
        // Allow choosing whether to use "all" or "selected" observations.
        dom1_pnl.add(Box.createVerticalStrut(10));
        dom2_pnl.add(Box.createVerticalStrut(10));
        JPanel all_or_sel_this_dom_pnl = new JPanel(new FlowLayout());
        all_or_sel_this_dom_pnl.setBorder(BorderFactory.createTitledBorder(null,
                "Observations",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null,
                dom1_color));
        // The current domain's selection is captured once, when the dialog is built; its ids
        // become the filter only if 'selected' is chosen at OK time.
        final Set<Obs> sel_obs_this_dom = ovwr.getSelectedObs();
        ButtonGroup bg = new ButtonGroup();
        JRadioButton all_obs_this_dom_rbtn = new JRadioButton("all");
        JRadioButton sel_obs_only_this_dom_rbtn = new JRadioButton("selected");
        bg.add(all_obs_this_dom_rbtn);
        bg.add(sel_obs_only_this_dom_rbtn);
        // Default is 'selected' when more than one observation is selected, otherwise 'all'. With
        // none selected both buttons are disabled and 'all' stays chosen; with exactly one
        // selected 'all' is chosen but 'selected' can still be picked.
        sel_obs_only_this_dom_rbtn.setSelected(sel_obs_this_dom.size() > 1);
        all_obs_this_dom_rbtn.setSelected(sel_obs_this_dom.size() <= 1);
        all_or_sel_this_dom_pnl.add(all_obs_this_dom_rbtn);
        all_or_sel_this_dom_pnl.add(sel_obs_only_this_dom_rbtn);
        all_obs_this_dom_rbtn.setEnabled(sel_obs_this_dom.size() > 0);
        sel_obs_only_this_dom_rbtn.setEnabled(sel_obs_this_dom.size() > 0);
        dom1_pnl.add(all_or_sel_this_dom_pnl);
        
        // A new ButtonGroup makes the second domain's buttons exclusive among themselves only, not
        // with the first pair.
        bg = new ButtonGroup();
        JPanel all_or_sel_other_dom_pnl = new JPanel(new FlowLayout());
        all_or_sel_other_dom_pnl.setBorder(BorderFactory.createTitledBorder(null,
                "Observations",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null,
                dom2_color));
        JRadioButton all_obs_other_dom_rbtn = new JRadioButton("all");
        JRadioButton sel_obs_only_other_dom_rbtn = new JRadioButton("selected");
        bg.add(all_obs_other_dom_rbtn);
        bg.add(sel_obs_only_other_dom_rbtn);
        // The other domain always starts on 'all'; whether it has a selection is checked only
        // after OK, because the chosen domain may still change.
        sel_obs_only_other_dom_rbtn.setSelected(false);
        all_obs_other_dom_rbtn.setSelected(true);
        all_or_sel_other_dom_pnl.add(all_obs_other_dom_rbtn);
        all_or_sel_other_dom_pnl.add(sel_obs_only_other_dom_rbtn);
        dom2_pnl.add(all_or_sel_other_dom_pnl);
        // Variables
        dom1_pnl.add(Box.createVerticalStrut(10));
        dom2_pnl.add(Box.createVerticalStrut(10));
        // A leading null entry gives every variable chooser an empty choice, which later reads as
        // no variable.
        List<Variable> this_dom_active_vars_plus_null = new ArrayList<Variable>();
        this_dom_active_vars_plus_null.add(null);
        this_dom_active_vars_plus_null.addAll(ovwr.getActiveVariables(ovwr.getDomain()));
        // Subject choices keep the active variable order, while the value chooser reorders with
        // numericFirst so numeric variables follow the null entry.
        Object[] this_dom_vars_choices = this_dom_active_vars_plus_null.toArray();
        final JComboBox value_var_this_dom_choice = new JComboBox(numericFirst(this_dom_active_vars_plus_null).toArray());
        value_var_this_dom_choice.setBorder(BorderFactory.createTitledBorder(null,
                "Numeric Value Variable",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null,
                dom1_color));
        dom1_pnl.add(value_var_this_dom_choice);
        // Second-domain choosers start empty; the other-domain listener fills their models once a
        // domain is known.
        final JComboBox value_var_other_dom_choice = new JComboBox();
        value_var_other_dom_choice.setBorder(BorderFactory.createTitledBorder(null,
                "Numeric Value Variable",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null,
                dom2_color));
        dom2_pnl.add(value_var_other_dom_choice);
        dom1_pnl.add(Box.createVerticalStrut(10));
        dom2_pnl.add(Box.createVerticalStrut(10));
        // Three grouping choosers and no '+' button, so at most three grouping variables per
        // domain can be picked by hand here.
        final MultipleVariableChoicePanel gvs1_pnl = new MultipleVariableChoicePanel(this_dom_active_vars_plus_null,
                                                                                     3, false);
        gvs1_pnl.setBorder(BorderFactory.createTitledBorder(null,
                                                            "Grouping Variables",
                                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                                            TitledBorder.DEFAULT_POSITION,
                                                            null,
                                                            dom1_color));
        dom1_pnl.add(gvs1_pnl);
        // With null choice variables its combos are empty until the other-domain listener calls
        // setChoiceVariables.
        final MultipleVariableChoicePanel gvs2_pnl = new MultipleVariableChoicePanel(null, 3, false);
        gvs2_pnl.setBorder(BorderFactory.createTitledBorder(null,
                                                            "Grouping Variables",
                                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                                            TitledBorder.DEFAULT_POSITION,
                                                            null,
                                                            dom2_color));
        dom2_pnl.add(gvs2_pnl);
        dom1_pnl.add(Box.createVerticalStrut(10));
        dom2_pnl.add(Box.createVerticalStrut(10));
        final JComboBox subj_var_this_dom_choice = new JComboBox(this_dom_vars_choices);
        subj_var_this_dom_choice.setBorder(BorderFactory.createTitledBorder(null,
                                                                            "Subject Variable",
                                                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                                                            TitledBorder.DEFAULT_POSITION,
                                                                            null,
                                                                            dom1_color));
        dom1_pnl.add(subj_var_this_dom_choice);
        final JComboBox subj_var_other_dom_choice = new JComboBox();
        subj_var_other_dom_choice.setBorder(BorderFactory.createTitledBorder(null,
                "Subject Variable",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null,
                dom2_color));
        dom2_pnl.add(subj_var_other_dom_choice);
        dom1_pnl.add(Box.createVerticalStrut(10));
        dom2_pnl.add(Box.createVerticalStrut(10));
        // Only these four names can reach the SQL from this dialog as within-group aggregates, so
        // the text placed into the query comes from this fixed list.
        String[] aggr_sql_funcs = new String[] {"AVG","MIN","MAX","SUM"};
        final JComboBox within_grping_aggr_func_this_dom_choice = new JComboBox(aggr_sql_funcs);
        within_grping_aggr_func_this_dom_choice.setBorder(BorderFactory.createTitledBorder(null,
                "Within-Group Aggregation Function",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null,
                dom1_color));
        // One tooltip text explains both aggregate choosers.
        String aggr_func_tooltip = "Determines how duplicate values for a given subject within a group "+
                                   "as defined by the grouping variables should be combined to form a single value.";
        within_grping_aggr_func_this_dom_choice.setToolTipText(aggr_func_tooltip);
        dom1_pnl.add(within_grping_aggr_func_this_dom_choice);
        final JComboBox within_grping_aggr_func_other_dom_choice = new JComboBox(aggr_sql_funcs);
        within_grping_aggr_func_other_dom_choice.setBorder(BorderFactory.createTitledBorder(null,
                "Within-Group Aggregation Function",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null,
                dom2_color));
        within_grping_aggr_func_other_dom_choice.setToolTipText(aggr_func_tooltip);
        dom2_pnl.add(within_grping_aggr_func_other_dom_choice);
        // Rebuilds every second-domain chooser when the domain combo changes: each gets the new
        // domain's active variables after a leading null, the value chooser in numericFirst order,
        // and then the caller's defaults for that domain where given. A null domain empties the
        // subject and value choosers and clears the grouping selections.
        ActionListener other_dom_change_al
        = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Domain other_dom = (Domain) other_dom_choice.getSelectedItem();
                if (other_dom != null) {
                    List<Variable> other_dom_active_vars_plus_null = new ArrayList<Variable>();
                    other_dom_active_vars_plus_null.add(null);
                    other_dom_active_vars_plus_null.addAll(ovwr.getActiveVariables(other_dom));
                    Object[] other_dom_var_choices = other_dom_active_vars_plus_null.toArray();
                    subj_var_other_dom_choice.setModel(new DefaultComboBoxModel(other_dom_var_choices));
                    value_var_other_dom_choice.setModel(new DefaultComboBoxModel(numericFirst(other_dom_active_vars_plus_null).toArray()));
                    gvs2_pnl.setChoiceVariables(other_dom_active_vars_plus_null);
                    // The defaults function and its result may both be null; then the fresh models
                    // stay on their first item, the null choice, and the grouping combos stay
                    // cleared.
                    if (def_analysis_vars_fun != null) {
                        AnalysisVariables analysis_vars = def_analysis_vars_fun.apply(other_dom);
                        if (analysis_vars != null) {
                            if (analysis_vars.getSubjectVariable() != null) {
                                subj_var_other_dom_choice.setSelectedItem(analysis_vars.getSubjectVariable());
                            }
                            if (analysis_vars.getNumericValueVariable() != null) {
                                value_var_other_dom_choice.setSelectedItem(analysis_vars.getNumericValueVariable());
                            }
                            // setSelectedVariables adds combos if the defaults name more than
                            // three grouping variables and clears any combo beyond the list.
                            gvs2_pnl.setSelectedVariables(analysis_vars.getTestVariables());
                        }
                    }
                }
                else {
                    subj_var_other_dom_choice.removeAllItems();
                    value_var_other_dom_choice.removeAllItems();
                    gvs2_pnl.setSelectedVariables(null);
                }
            }
        };
        other_dom_choice.addActionListener(other_dom_change_al);
        // The listener never reads its event, so calling it once with null fills the second
        // domain's choosers before the dialog opens.
        other_dom_change_al.actionPerformed(null); // set to defaults
        if (def_analysis_vars_fun != null) { // set to given defaults
            // The first domain's defaults are applied after its choosers exist, and the subject
            // and value choosers change only when the default is non-null.
            AnalysisVariables analysis_vars = def_analysis_vars_fun.apply(ovwr.getDomain());
            if (analysis_vars != null) {
                if (analysis_vars.getSubjectVariable() != null) {
                    subj_var_this_dom_choice.setSelectedItem(analysis_vars.getSubjectVariable());
                }
                if (analysis_vars.getNumericValueVariable() != null) {
                    value_var_this_dom_choice.setSelectedItem(analysis_vars.getNumericValueVariable());
                }
                gvs1_pnl.setSelectedVariables(analysis_vars.getTestVariables());
            }
        }
        // showConfirmDialog blocks until the dialog closes; anything other than OK, including
        // closing the window, leaves without building a query.
        int choice = JOptionPane.showConfirmDialog(ovwr,
                                                   opts_pnl,
                                                   "Correlate Observations",
                                                   JOptionPane.OK_CANCEL_OPTION);
        if (choice == JOptionPane.OK_OPTION) {
            // sqlLiteralListFrom turns the captured observation ids into a literal list used as
            // the filter; null means no id filter for this domain.
            String obsids_filter_qry_this_dom = sel_obs_only_this_dom_rbtn.isSelected() ? SQLUtils.sqlLiteralListFrom(Obs.toIds(sel_obs_this_dom)) : null;
            Domain other_dom = (Domain) other_dom_choice.getSelectedItem();
            String obsids_filter_qry_other_dom;
            if (sel_obs_only_other_dom_rbtn.isSelected()) {
                // The second domain's selection is read now, for whichever domain ended up chosen,
                // and an empty selection stops here with a message.
                Set<Obs> sel_obs_other_dom = ovwr.getSelectedObs(other_dom);
                if (sel_obs_other_dom.size() > 0) {
                    obsids_filter_qry_other_dom = SQLUtils.sqlLiteralListFrom(Obs.toIds(sel_obs_other_dom));
                }
                else {
                    JOptionPane.showMessageDialog(ovwr,
                                                  "No observations are selected in the other domain "+other_dom+".",
                                                  "No Selection",
                                                  JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            }
            else {
                obsids_filter_qry_other_dom = null;
            }
            // Both casts hold because the aggregate combos contain only the Strings from
            // aggr_sql_funcs.
            String within_grping_aggr_func_this_dom = (String) within_grping_aggr_func_this_dom_choice.getSelectedItem();            
            String within_grping_aggr_func_other_dom = (String) within_grping_aggr_func_other_dom_choice.getSelectedItem();            
            Variable subj_var_this_dom = (Variable) subj_var_this_dom_choice.getSelectedItem();
            // getSelectedVariables skips empty choosers, so an empty list means no grouping and
            // one group per subject.
            List<Variable> grouping_vars_this_dom = gvs1_pnl.getSelectedVariables();
            Variable value_var_this_dom = (Variable) value_var_this_dom_choice.getSelectedItem();
            Variable subj_var_other_dom = (Variable) subj_var_other_dom_choice.getSelectedItem();
            List<Variable> grouping_vars_other_dom = gvs2_pnl.getSelectedVariables();
            Variable value_var_other_dom = (Variable) value_var_other_dom_choice.getSelectedItem();
            String complaint_msg = null;
            // The subject check comes first: if a subject and a value are both missing, only the
            // subject message is shown.
            if (subj_var_this_dom == null || subj_var_other_dom == null) {
                complaint_msg = "Subject variable is required for both domains.";
            }
            else if (value_var_this_dom == null || value_var_other_dom == null) {
                complaint_msg = "Numeric value variable is required for both domains.";
            }
            if (complaint_msg != null) {
                JOptionPane.showMessageDialog(ovwr,
                                              complaint_msg,
                                              "Variable Choices Required",
                                              JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The list constructor keeps any number of grouping variables, including none.
            AnalysisVariables analysis_vars_this_dom = new AnalysisVariables(subj_var_this_dom,
                                                                             grouping_vars_this_dom,
                                                                             value_var_this_dom);
            AnalysisVariables analysis_vars_other_dom = new AnalysisVariables(subj_var_other_dom,
                                                                              grouping_vars_other_dom,
                                                                              value_var_other_dom);
            // The chosen method decides both the SQL correlation function and whether a
            // significance column exists.
            CorrelationMethod corr_method = (CorrelationMethod) corr_method_choice.getSelectedItem();
            try {
                // Any SQLException from building the table or launching its query is reported in a
                // dialog below instead of leaving this method.
                TableEditScroller corrs_tes = createCorrelationsTES(corr_method,
                                                                    ovwr.getDomain(),
                                                                    analysis_vars_this_dom,
                                                                    obsids_filter_qry_this_dom,
                                                                    within_grping_aggr_func_this_dom,
                                                                    other_dom,
                                                                    analysis_vars_other_dom,
                                                                    obsids_filter_qry_other_dom,
                                                                    within_grping_aggr_func_other_dom,
                                                                    ovwr.getStudyIds(),
                                                                    ovwr.getConnectAbility(),
                                                                    ovwr.getDatabaseObjectNameAdjuster());
                // Each result is its own top-level window disposed on close, so several
                // correlation results can be open at once; the query is launched after the frame
                // is shown.
                JFrame f = new JFrame("Correlations "+ovwr.getDomain()+" vs. "+other_dom.getDomainCode());
                corrs_tes.embedIn(f);
                f.pack();
                f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                f.setVisible(true);
                corrs_tes.launchQuery();
            } catch (SQLException se) {
                JOptionPane.showMessageDialog(ovwr,
                                              "Error while trying to do correlations: "+se.getMessage(),
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Inner-joins the two per-subject value queries on study and subject, giving one row for each
     * pairing of a subject's domain-1 group with its domain-2 group. A subject with 3 grouping
     * values in domain 1 and 2 in domain 2 yields 3 x 2 = 6 rows; a subject missing from either
     * side yields none. Both sides share study_ids and the name adjuster.
     */
    public static String getSubjectValuePairsQuery(Domain dom1,
                                                   AnalysisVariables analysis_vars_dom1,
                                                   String obsids_filter_qry_dom1,
                                                   String var_vals_predicate_dom1,
                                                   String within_grping_subj_vals_aggr_func_dom1,
                                                   Domain dom2,
                                                   AnalysisVariables analysis_vars_dom2,
                                                   String obsids_filter_qry_dom2,
                                                   String var_vals_predicate_dom2,
                                                   String within_grping_subj_vals_aggr_func_dom2,
                                                   Set<Long> study_ids,
                                                   Func<String,String> db_obj_name_adjuster) {
        StringBuilder qry = new StringBuilder();
        // The wrapping queries refer to these six output names (STUDYID, SUBJ, GROUPING_VAL_1,
        // VAL_1, GROUPING_VAL_2, VAL_2) by name, so they must stay in step.
        qry.append("SELECT D1.STUDYID AS STUDYID, D1.SUBJ AS SUBJ, D1.GROUPING_VAL AS GROUPING_VAL_1, D1.VAL AS VAL_1, D2.GROUPING_VAL AS GROUPING_VAL_2, D2.VAL AS VAL_2"); 
        qry.append("\nFROM\n");                         
        qry.append("\n(\n");
        qry.append(getSubjectValuesQuery(dom1,
                                         analysis_vars_dom1,
                                         study_ids,
                                         obsids_filter_qry_dom1,
                                         var_vals_predicate_dom1,
                                         within_grping_subj_vals_aggr_func_dom1,
                                         db_obj_name_adjuster));
        qry.append("\n) D1\n");
        qry.append("INNER JOIN"); 
        qry.append("\n(\n");
        qry.append(getSubjectValuesQuery(dom2,
                                         analysis_vars_dom2,
                                         study_ids,
                                         obsids_filter_qry_dom2,
                                         var_vals_predicate_dom2,
                                         within_grping_subj_vals_aggr_func_dom2,
                                         db_obj_name_adjuster));
        // Only study and subject are join keys; grouping values are not matched, which is why
        // every group pair of a subject appears.
        qry.append("\n) D2 ON (D1.STUDYID = D2.STUDYID AND D1.SUBJ = D2.SUBJ)"); 
        return qry.toString();
    }
    
    /**
     * Returns a query of correlations for subject-specific values of two vars.  
     * The vars can be in different domains.  Values are paired by study and subject
     * and correlated within each combination of grouping values.  For a single
     * grouping variable the grouping value is that variable's value.  If multiple
     * grouping variables are specified, the grouping values are the concatenation
     * of values for all grouping variables.
     * 
     * Duplicate values for a subject within a group are combined by the given
     * within-group aggregation function for each domain.
     * 
     * Observations that are not selected can be ignored via the obs ids filter
     * query arguments for each of the domains.
     */
    public static String getSubjectValueCorrelationsQuery(CorrelationMethod corr_method,
                                                          Domain dom1,
                                                          AnalysisVariables analysis_vars_dom1,
                                                          String obsids_filter_qry_dom1,
                                                          String var_vals_predicate_dom1,
                                                          String within_grping_subj_vals_aggr_func_dom1,
                                                          Domain dom2,
                                                          AnalysisVariables analysis_vars_dom2,
                                                          String obsids_filter_qry_dom2,
                                                          String var_vals_predicate_dom2,
                                                          String within_grping_subj_vals_aggr_func_dom2,
                                                          Set<Long> study_ids,
                                                          Func<String,String> db_obj_name_adjuster) {
        // SIGNIFICANCE exists only when the method has a significance argument: the same SQL
        // function is called with that argument as a quoted third parameter and rounded to 5
        // places, while the correlation is rounded to 3. createCorrelationsTES tests the same
        // condition to select the column.
        StringBuilder qry = new StringBuilder();
        String sig_arg = corr_method.getSignficanceArg();
        String maybe_significance = sig_arg != null ? new StringBuilder("ROUND(").append(corr_method.getSQLFunction())
                                                                                 .append("(VAL_1,VAL_2,'")
                                                                                 .append(SQLUtils.escapeQuotes(sig_arg))
                                                                                 .append("'),5)  SIGNIFICANCE,")
                                                                                 .toString()
                                                               : "";
        // Each domain code is emitted as a constant column so output rows say which domain each
        // side came from. COUNT(*) counts every paired row in a group, including pairs where a VAL
        // is null.
        qry.append("SELECT '"+SQLUtils.escapeQuotes(dom1.getDomainCode())+"' AS DOM_1, GROUPING_VAL_1, '"+SQLUtils.escapeQuotes(dom2.getDomainCode())+"' AS DOM_2, GROUPING_VAL_2, "+
                   "ROUND("+corr_method.getSQLFunction()+"(VAL_1,VAL_2),3) AS CORRELATION, "+maybe_significance+"COUNT(*) AS SAMPLE_COUNT");
        qry.append("\nFROM");
        qry.append("\n(\n");
        qry.append(getSubjectValuePairsQuery(dom1,
                                             analysis_vars_dom1,
                                             obsids_filter_qry_dom1,
                                             var_vals_predicate_dom1,
                                             within_grping_subj_vals_aggr_func_dom1,
                                             dom2,
                                             analysis_vars_dom2,
                                             obsids_filter_qry_dom2,
                                             var_vals_predicate_dom2,
                                             within_grping_subj_vals_aggr_func_dom2,
                                             study_ids,
                                             db_obj_name_adjuster));
        qry.append("\n)\n");
        // One row per pair of grouping values; domain-1 groups {A, B} and domain-2 group {X} give
        // at most rows A/X and B/X, each correlating the subjects present on both sides.
        qry.append("GROUP BY GROUPING_VAL_1, GROUPING_VAL_2");
        return qry.toString();
    }
    
    /**
     * Wraps the correlation query in an outer SELECT with display column names and returns a
     * TableEditScroller whose menu and toolbar add HCA, Plot and Detail Data actions; the caller
     * embeds it and calls launchQuery. Value predicates are passed as null, so only the obs id
     * filters narrow the rows. The listeners capture these arguments and build their own queries
     * from them when clicked.
     */
    public static TableEditScroller createCorrelationsTES(CorrelationMethod corr_method,
                                                          Domain dom1,
                                                          AnalysisVariables analysis_vars_dom1,
                                                          String obsids_filter_qry_dom1,
                                                          String within_grping_aggr_func_dom1,
                                                          Domain dom2,
                                                          AnalysisVariables analysis_vars_dom2,
                                                          String obsids_filter_qry_dom2,
                                                          String within_grping_aggr_func_dom2,
                                                          Set<Long> study_ids,
                                                          ConnectAbility conn_ability,
                                                          Func<String,String> db_obj_name_adjuster) throws SQLException {
        // gvs1 and gvs2 decide whether HCA is offered and which grouping columns enter the detail
        // filter.
        final List<Variable> gvs1 = analysis_vars_dom1.getTestVariables();
        final List<Variable> gvs2 = analysis_vars_dom2.getTestVariables();
        // Each name is both a quoted alias in the SQL and the key findColumn uses in the
        // listeners, so keeping it in one constant ties the two together.
        final String gv1_col_name = "Grouping Value 1";
        final String gv1_sql_expr = "GROUPING_VAL_1";
        final String gv2_col_name = "Grouping Value 2";
        final String gv2_sql_expr = "GROUPING_VAL_2";
        // SIGNIFICANCE is selected only under the same test that adds it in
        // getSubjectValueCorrelationsQuery; if the two tests differed the outer query would name a
        // column the inner one lacks.
        String corrs_qry = new StringBuilder("SELECT '").append(SQLUtils.escapeQuotes(dom1.getDomainCode())).append("' AS \"Domain 1\",")
                                            .append(gv1_sql_expr).append(" AS \"").append(gv1_col_name).append("\",")
                                            .append("'").append(SQLUtils.escapeQuotes(dom2.getDomainCode())).append("' AS \"Domain 2\",")
                                            .append(gv2_sql_expr).append(" AS \"").append(gv2_col_name).append("\",")
                                            .append("CORRELATION,")
                                            .append(corr_method.getSignficanceArg() != null ? "SIGNIFICANCE," : "")
                                            .append("SAMPLE_COUNT ")
                                            .append("FROM (")
                                            .append(getSubjectValueCorrelationsQuery(corr_method, 
                                                                                     dom1,
                                                                                     analysis_vars_dom1,
                                                                                     obsids_filter_qry_dom1,
                                                                                     null,
                                                                                     within_grping_aggr_func_dom1,
                                                                                     dom2,
                                                                                     analysis_vars_dom2,
                                                                                     obsids_filter_qry_dom2,
                                                                                     null,
                                                                                     within_grping_aggr_func_dom2,
                                                                                     study_ids,
                                                                                     db_obj_name_adjuster)).append(")")
                                            .toString();
        // corrs_tes is final so the listeners below can reach its table when clicked.
        final TableEditScroller corrs_tes = new TableEditScroller(corrs_qry, 
                                                    "Correlations "+dom1.getDomainCode()+" vs. "+dom2.getDomainCode(), 
                                                    conn_ability);
        JMenuBar mb = corrs_tes.getTable().getMenuBar();
        JMenu analysis_menu = new JMenu("Analysis");
        mb.add(analysis_menu);
        // HCA is offered only when both sides have grouping variables; otherwise one grouping
        // column is NULL everywhere, and the pivot skips rows with a null row or column id,
        // leaving no data.
        if (gvs1.size() > 0 && gvs2.size() > 0) {
            JMenuItem hca_mi = new JMenuItem("HCA...");
            analysis_menu.add(hca_mi);
            hca_mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    TableEdit corrs_te = corrs_tes.getTable();
                    // Pivots the correlation table with domain-1 grouping values as HCA rows,
                    // domain-2 grouping values as columns and CORRELATION as cell values. Only the
                    // selected rows are used when more than two are selected, otherwise all rows.
                    Analytics.launchColumnVsColumnHCA(corrs_te,
                                           corrs_te.getSelectedDataRowIndexes().size() > 2, // selected rows only, if applicable
                                           gv1_col_name, 
                                           null, // no qualifier, grouping already labeled by domain 
                                           false,
                                           gv2_col_name,
                                           null, // no qualifier, grouping already labeled by domain 
                                           false,
                                           "CORRELATION");
                }
            });
        }
        // Plot and Detail Data share one listener that builds the subject-level query and then
        // branches on the event source.
        JButton plot_btn = new JButton("Plot");
        corrs_tes.getToolBar().add(plot_btn);
        JButton subj_level_data_btn = new JButton("Detail Data");
        corrs_tes.getToolBar().add(subj_level_data_btn);
        ActionListener subj_lvl_data_al = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                TableEdit corrs_te = corrs_tes.getTable();
                IntVector sel_data_rixs = corrs_te.getSelectedDataRowIndexes();
                // At least one correlation row must be selected; with none the user is told and
                // nothing runs.
                if (sel_data_rixs.size() == 0) {
                    JOptionPane.showMessageDialog(corrs_tes,
                                                  "You must choose one or more correlation rows for which to view data.",
                                                  "No Selection",
                                                  JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                final String subj_lvl_data_title = new StringBuilder("Subject Data for ").append(dom1.getDomainCode())
                                                                                          .append(" vs. ")
                                                                                          .append(dom2.getDomainCode())
                                                                                          .toString();
                StringBuilder grouping_values_cond = new StringBuilder();
                // Builds a filter limiting the pairs query to the selected grouping values. With
                // grouping on both sides it is a row-value test such as
                // (GROUPING_VAL_1,GROUPING_VAL_2) IN (('A','X'),('B','Y')); with grouping on one
                // side only, such as GROUPING_VAL_1 IN ('A','B'). With no grouping variables it
                // stays empty and every pair is shown.
                if (sel_data_rixs.size() > 0 && (gvs1.size() > 0 || gvs2.size() > 0)) {
                    // Column indexes are looked up only for sides that have grouping variables; -1
                    // marks a side left out of the condition.
                    int gv1_mcix = gvs1.size() > 0 ? corrs_te.getModel().findColumn(gv1_col_name) : -1;
                    int gv2_mcix = gvs2.size() > 0 ? corrs_te.getModel().findColumn(gv2_col_name) : -1;
                    if (gvs1.size() > 0 && gvs2.size() > 0) {
                        grouping_values_cond.append('(');
                    }
                    if (gvs1.size() > 0) {
                        grouping_values_cond.append(gv1_sql_expr);
                    }
                    if (gvs1.size() > 0 && gvs2.size() > 0) {
                        grouping_values_cond.append(',');
                    }
                    if (gvs2.size() > 0) {
                        grouping_values_cond.append(gv2_sql_expr);
                    }
                    if (gvs1.size() > 0 && gvs2.size() > 0) {
                        grouping_values_cond.append(')');
                    }
                    grouping_values_cond.append(" IN (");
                    boolean past_first = false;
                    // One tuple or literal per selected row, comma-separated, with past_first
                    // suppressing the comma before the first. Each cell value is cast to String
                    // and quote-escaped before going between quotes.
                    for (int drix : sel_data_rixs) { // build up sel grouping values list
                        if (past_first) {
                            grouping_values_cond.append(',');
                        }
                        else {
                            past_first = true;
                        }
                        if (gvs1.size() > 0 && gvs2.size() > 0) {
                            grouping_values_cond.append('(');
                        }
                        if (gvs1.size() > 0) {
                            grouping_values_cond.append("'")
                                                .append(SQLUtils.escapeQuotes((String) corrs_te.getValueAt(drix, gv1_mcix)))
                                                .append("'");
                        }
                        if (gvs1.size() > 0 && gvs2.size() > 0) {
                            grouping_values_cond.append(',');
                        }
                        if (gvs2.size() > 0) {
                            grouping_values_cond.append("'")
                                                .append(SQLUtils.escapeQuotes((String) corrs_te.getValueAt(drix, gv2_mcix)))
                                                .append("'");
                        }
                        if (gvs1.size() > 0 && gvs2.size() > 0) {
                            grouping_values_cond.append(')');
                        }
                    }
                    grouping_values_cond.append(")");
                }
                
                // 1-based result set column numbers matching the select list below: STUDYID, SUBJ,
                // Domain 1, Grouping Value 1, VAL_1, Domain 2, Grouping Value 2, VAL_2. Columns 3
                // and 6 hold the constant domain codes and are not read. Changing the select list
                // means renumbering these.
                final int study_cnum = 1;
                final int subj_cnum = 2;
                final int gv1_cnum = 4;
                final int val1_cnum = 5;
                final int gv2_cnum = 7;
                final int  val2_cnum = 8;
                // The same pairs query the correlations use, with the same obs filters and
                // aggregates, so the rows are exactly the pairs behind the selected correlations,
                // narrowed by the WHERE built above.
                final String subj_lvl_data_qry 
                = new StringBuilder("SELECT STUDYID, SUBJ, '").append(SQLUtils.escapeQuotes(dom1.getDomainCode())).append("' AS \"Domain 1\",")
                                                                            .append(gv1_sql_expr).append(" AS \"").append(gv1_col_name).append("\",")
                                                                            .append("VAL_1,")
                                                                            .append("'").append(SQLUtils.escapeQuotes(dom2.getDomainCode())).append("' AS \"Domain 2\",")
                                                                            .append(gv2_sql_expr).append(" AS \"").append(gv2_col_name).append("\",")
                                                                            .append("VAL_2 ")
                                                                            .append("FROM (")
                                                                            .append(getSubjectValuePairsQuery(dom1,
                                                                                                              analysis_vars_dom1,
                                                                                                              obsids_filter_qry_dom1,
                                                                                                              null,
                                                                                                              within_grping_aggr_func_dom1,
                                                                                                              dom2,
                                                                                                              analysis_vars_dom2,
                                                                                                              obsids_filter_qry_dom2,
                                                                                                              null,
                                                                                                              within_grping_aggr_func_dom2,
                                                                                                              study_ids,
                                                                                                              db_obj_name_adjuster)).append(")")
                                                                            .append(grouping_values_cond.length() > 0 ? new StringBuilder("\nWHERE ").append(grouping_values_cond.toString()).toString()
                                                                                                                      : "")
                                                                            .toString();
                try {
                    if (ae.getSource() == plot_btn) {
                        // The plot query runs on the desktop's shared connection rather than
                        // conn_ability, and each row becomes a SubjDomValsPair with its values
                        // kept as strings. An SQLException inside the mapper is wrapped in a
                        // RuntimeException so it can leave apply.
                        Iterator<SubjDomValsPair> xy_data_it = SQLUtils.queryResultsIterator(subj_lvl_data_qry, 
                                                                                             new Func<ResultSet,SubjDomValsPair>() {
                                                                                                public SubjDomValsPair apply(ResultSet rs) {
                                                                                                    try {
                                                                                                        return new SubjDomValsPair(rs.getLong(study_cnum),
                                                                                                                                   rs.getString(subj_cnum),
                                                                                                                                   dom1,
                                                                                                                                   rs.getString(gv1_cnum),
                                                                                                                                   rs.getString(val1_cnum),
                                                                                                                                   dom2,
                                                                                                                                   rs.getString(gv2_cnum),
                                                                                                                                   rs.getString(val2_cnum));
                                                                                                    } catch (SQLException se) { throw new RuntimeException(se); }
                                                                                                }
                                                                                            }, 
                                                                                            ArrayTrackDesk.getSharedInstance().getConnection());
                        DoubleVector x_data = new DoubleVector();
                        DoubleVector y_data = new DoubleVector();
                        List<SubjDomValsPair> point_ids = new ArrayList<SubjDomValsPair>();
                        Set<String> gv1_vals = new HashSet<String>();
                        Set<String> gv2_vals = new HashSet<String>();
                        // Pairs with a null value on either side are left out; each kept pair adds
                        // x from domain 1, y from domain 2 and itself as the point id at the same
                        // index, so a selected point maps back to its subject.
                        while (xy_data_it.hasNext()) {
                            SubjDomValsPair subj_vals = xy_data_it.next();
                            try {
                                if (subj_vals.getValue1() != null && subj_vals.getValue2() != null) {
                                    x_data.add(Double.parseDouble(subj_vals.getValue1()));
                                    y_data.add(Double.parseDouble(subj_vals.getValue2()));
                                    point_ids.add(subj_vals);
                                    // Grouping values are collected only from plotted pairs, to
                                    // label the axes.
                                    if (subj_vals.getGroupingVal1() != null) {
                                        gv1_vals.add(subj_vals.getGroupingVal1());
                                    }
                                    if (subj_vals.getGroupingVal2() != null) {
                                        gv2_vals.add(subj_vals.getGroupingVal2());
                                    }
                                }
                            }
                            catch (NumberFormatException nfe) {
                                // A single non-numeric value abandons the whole plot after naming
                                // the bad pair.
                                JOptionPane.showMessageDialog(corrs_tes, 
                                                              "Invalide number encountered for "+subj_vals,
                                                              "Number Expected",
                                                              JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                        // Each axis label is the domain code followed by the set of grouping
                        // values seen, printed by the set's toString in HashSet order, e.g. [A,
                        // B].
                        final GenericScatterPlot<SubjDomValsPair> splot 
                            = new GenericScatterPlot<SubjDomValsPair>(x_data.toArray(), 
                                                                      dom1.getDomainCode()+" "+gv1_vals, 
                                                                      y_data.toArray(), 
                                                                      dom2.getDomainCode()+" "+gv2_vals,  
                                                                      point_ids); 
                        splot.setShowXYCoordsWithPointIdentifier(false);
                        JMenu sel_points_menu = new JMenu("Selected Points");
                        JMenuItem view_obss_mi = new JMenuItem("View Observations");
                        sel_points_menu.add(view_obss_mi);
                        // Opens an observation viewer limited to the subjects of the selected plot
                        // points; each subject id is keyed by study and a single USUBJID level, so
                        // the SUBJ column is taken as USUBJID.
                        view_obss_mi.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent ae) {
                                // get subj ids from the selected plot points and put them in a new OV
                                Set<Long> study_ids = new HashSet<Long>();
                                // Sets drop repeats, such as one subject plotted under two group
                                // pairs.
                                Set<MultiLevelId> subj_ids = new HashSet<MultiLevelId>();
                                for (SubjDomValsPair subj_vals : splot.getSelectedPointIds()) {
                                    subj_ids.add(new MultiLevelId(subj_vals.getStudyId(), 
                                                                  Collections.singletonList(Pair.make("USUBJID", 
                                                                                                      subj_vals.getUSubjId()))));
                                    study_ids.add(subj_vals.getStudyId());
                                }
                                try {
                                    // Built for the selected points' studies; the filter function
                                    // uses it to check which domains have USUBJID among their
                                    // active variables.
                                    final VariablesManager vars_mgr = new DefaultVariablesManager(study_ids, conn_ability, db_obj_name_adjuster);
                                    Func<Domain,Pair<String,String>> obsids_filter_func // OV can use to filter by domains to obs if applicable
                                    = new Func<Domain,Pair<String,String>>() {
                                        // For each domain asked about, returns a query of
                                        // observation ids referencing the chosen subjects together
                                        // with a description, or null when the domain lacks an
                                        // active USUBJID or no referencing query came back.
                                        public Pair<String,String> apply(final Domain dom) {
                                            List<String> act_dom_vars = vars_mgr.getActiveVariableNames(dom);
                                            if (act_dom_vars.contains("USUBJID")) {
                                                // get all the obsids involving the subjects in the OV 
                                                String rel_obs_qry = MultiLevelId.getReferencingObsIdsQuery(subj_ids, dom, ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier());
                                                String filter_descr = new StringBuilder("Obs referencing one of ")
                                                                              .append(subj_ids.size())
                                                                              .append(" subjects").toString();
                                                Pair<String,String> rel_obs_qry_and_descr = rel_obs_qry != null ? Pair.make(rel_obs_qry, filter_descr) : null;
                                                return rel_obs_qry_and_descr;
                                            }
                                            else { // domain doesn't have USUBJID
                                                return null;
                                            }
                                        }
                                    };
                                    final ObsViewer obs_vwr = new ATObsViewer(study_ids, 
                                                                              obsids_filter_func, 
                                                                              null, // no filter vars
                                                                              null, // no filter choices
                                                                              null, // no filter obsids qry
                                                                              0);
                                    // The title shows the subject count and the study id set, e.g.
                                    // 2 Subjects from Studies [5].
                                    String title = new StringBuilder(String.valueOf(subj_ids.size())).append(" Subjects from Studies ").append(study_ids).toString();
                                    // The viewer's own menu bar is attached to the internal frame
                                    // that hosts it.
                                    final JInternalFrame f = ArrayTrackDesk.getSharedInstance().showComponentInFrame(obs_vwr, title);
                                    f.setJMenuBar(obs_vwr.getMenuBar());
                                }
                                catch (SQLException se) {
                                    JOptionPane.showMessageDialog(corrs_tes,
                                                                  "Couldn't launch obs viewer for selected subjects: "+se,
                                                                  "Error",
                                                                  JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        });
                        // Inserting at index 0 puts this menu first in the plot's popup menu.
                        splot.getPopupMenu().add(sel_points_menu, 0);
                        splot.setPreferredSize(new Dimension(500,500));
                        // The plot gets its own frame disposed on close.
                        JFrame f = new JFrame(subj_lvl_data_title);
                        f.getContentPane().add(splot);
                        f.pack();
                        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        f.setVisible(true);
                    }
                    else if (ae.getSource() == subj_level_data_btn) {
                        // Detail Data shows the same subject-level query as a table in its own
                        // frame, launched after the frame is visible.
                        TableEditScroller subj_lvl_data_tes = new TableEditScroller(subj_lvl_data_qry, 
                                                                                    subj_lvl_data_title, 
                                                                                    conn_ability);
                        final JFrame subj_lvl_data_f = new JFrame(subj_lvl_data_title);
                        subj_lvl_data_tes.embedIn(subj_lvl_data_f);
                        subj_lvl_data_f.pack();
                        subj_lvl_data_f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        subj_lvl_data_f.setVisible(true);
                        subj_lvl_data_tes.launchQuery();
                    }
                }
                catch (SQLException se) {
                    // A null parent centers the error dialog on the screen rather than over the
                    // table.
                    JOptionPane.showMessageDialog(null,
                                                  "Unexpected database error: "+se.getMessage(),
                                                  "Database Error",
                                                  JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };
        // One listener instance serves both buttons; ae.getSource decides which output is
        // produced.
        subj_level_data_btn.addActionListener(subj_lvl_data_al);
        plot_btn.addActionListener(subj_lvl_data_al);
        return corrs_tes;
    }
    
    /**
     * This method does basic hierarchical clustering analysis (HCA) on a row vs. column dataframe. 
     * It provides convenient way to use the HCA viewer to analyze the results of queries or other table
     * or tabular data sets where there are two dimensions along which one wants clustering analysis of
     * another column dimension (usually where one dimension's identifiers map to rows and the other
     * has an identifer that determines which column to put it in while the actual value bears an
     * alphanumeric value, typically a number).
     */
    public static void launchColumnVsColumnHCA(final TableEdit te,
                                        final boolean selected_rows_only,
                                        String subj_col_display_name,
                                        String subj_qualifier_col_display_name,
                                        boolean omit_subjs_having_missing_val,
                                        String dim_col_display_name,
                                        String dim_qualifier_col_display_name,
                                        boolean omit_dims_having_missing_val,
                                        String val_col_display_name) {
        try {
            // Writes the pivoted table to a temp file and hands it to the desktop's HCA with
            // column 1 as the row id. The mean aggregator averages duplicate cells; a non-numeric
            // cell raises IllegalArgumentException, which only IOException handling here does not
            // catch.
            File data_file = ArrayTrackDesk.getSharedInstance().createTempFile("tox_hca");
            List<String> output_col_names = exportColumnVsColumnDataToRowColumnTSVFile(te, 
                                                                                       data_file, 
                                                                                       subj_col_display_name,
                                                                                       subj_qualifier_col_display_name,
                                                                                       omit_subjs_having_missing_val,
                                                                                       dim_col_display_name,
                                                                                       dim_qualifier_col_display_name,
                                                                                       omit_dims_having_missing_val,
                                                                                       val_col_display_name,
                                                                                       getMeanAggregator(), 
                                                                                       selected_rows_only);
            // The name list always starts with the row id header, so one or fewer names means no
            // data columns remained, for example when every column was dropped for missing values.
            if (output_col_names.size() <= 1) {
                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                              "The variable choices made resulted in no data.",
                                              "No Data",
                                              JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Data columns are numbered from 2 in 1-based terms because column 1 holds the row
            // ids; with 4 output names the array is {2, 3, 4}.
            int[] data_cnums = new int[output_col_names.size()-1];
            for (int i=data_cnums.length-1; i >=0; --i) {
                data_cnums[i] = i+2;
            }
            ArrayTrackDesk.getSharedInstance().doHCA(data_file, 1, data_cnums);
        }
        catch (IOException ioe) {
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                          "Input/Output error occurred: "+ioe.getMessage(),
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Returns a list of the column header names used in the file.
     */
    public static List<String> exportColumnVsColumnDataToRowColumnTSVFile(TableEdit te,
                                                                  File output_file, 
                                                                  String rowid_col_display_name,
                                                                  String rowid_qualifier_col_display_name,
                                                                  boolean omit_rows_having_missing_vals,
                                                                  String colid_col_display_name,
                                                                  String colid_qualifier_col_display_name,
                                                                  boolean omit_cols_having_missing_vals,
                                                                  String val_col_display_name,
                                                                  Func<List<Object>,String> val_aggregator_and_formatter,
                                                                  boolean sel_rows_only) throws IOException {
        // Pivots a long table into a tab-separated matrix: each distinct row id becomes a line,
        // each distinct column id a column, and the value column fills the cells. Every named
        // column must exist in the model, else IllegalArgumentException; qualifier columns are
        // optional and checked only when named.
        DatabaseTableModel tmod = te.getModel();
        int rowid_mcix = tmod.findColumn(rowid_col_display_name);
        if (rowid_mcix == -1) {
            throw new IllegalArgumentException("Column \""+rowid_col_display_name+"\" not found in table.");
        }
        int rowid_qualifier_mcix = -1;
        if (rowid_qualifier_col_display_name != null) {
            rowid_qualifier_mcix = tmod.findColumn(rowid_qualifier_col_display_name);
            if (rowid_qualifier_mcix == -1) {
                throw new IllegalArgumentException("Column \""+rowid_qualifier_col_display_name+"\" not found in table.");
            }
        }
        int colid_mcix = tmod.findColumn(colid_col_display_name);
        if (colid_mcix == -1) {
            throw new IllegalArgumentException("Column \""+colid_col_display_name+"\" not found in table.");
        }
        int colid_qualifier_mcix = -1;
        if (colid_qualifier_col_display_name != null) {
            colid_qualifier_mcix = tmod.findColumn(colid_qualifier_col_display_name);
            if (colid_qualifier_mcix == -1) {
                throw new IllegalArgumentException("Column \""+colid_qualifier_col_display_name+"\" not found in table.");
            }
        }
        int val_mcix = tmod.findColumn(val_col_display_name);
        if (val_mcix == -1) {
            throw new IllegalArgumentException("Column \""+val_col_display_name+"\" not found in table.");
        }
        // Rows come from the table's selection or from the full data range between the first and
        // last data row index.
        IntVector data_rixs;
        if (sel_rows_only) {
            data_rixs = te.getSelectedDataRowIndexes();
        }
        else {
            // Otherwise every index from the first to the last data row is taken; when the first
            // index is -1 the loop is skipped and no index is added.
            data_rixs = new IntVector(te.getLastDataRowIndex()-te.getFirstDataRowIndex()+1);
            if (te.getFirstDataRowIndex() != -1) { // -1 when there is no data
                int last_data_rix = te.getLastDataRowIndex();
                for (int rix=te.getFirstDataRowIndex(); rix <=last_data_rix; ++rix) {
                    data_rixs.add(rix);
                }
            }
        }
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(output_file));
            // rowid_to_colid_to_vals keeps every value for a cell so duplicates can be aggregated
            // later; colid_to_rowids_with_vals is filled only when columns with missing values are
            // to be dropped.
            Map<Object,Map<Object,List<Object>>> rowid_to_colid_to_vals 
            = new HashMap<Object,Map<Object,List<Object>>>();
            Map<Object,Set<Object>> colid_to_rowids_with_vals = new HashMap<Object,Set<Object>>();
            Set<Object> colids = new HashSet<Object>();
            for (int rix : data_rixs) {
                Object rowid = tmod.getValueAt(rix, rowid_mcix);
                Object colid = tmod.getValueAt(rix, colid_mcix);
                Object val = tmod.getValueAt(rix, val_mcix);
                // Rows with a null row id or column id are skipped, adding nothing to the header
                // or cells.
                if (rowid != null && colid != null) {
                    // A qualifier is appended in brackets, e.g. row id ALT with qualifier U/L
                    // becomes ALT[U/L]; a null qualifier gives ALT[null] by string concatenation,
                    // and the qualified string is then the key.
                    if (rowid_qualifier_mcix != -1) { // qualifier given
                        rowid = rowid+"["+tmod.getValueAt(rix, rowid_qualifier_mcix)+"]";
                    }
                    if (colid_qualifier_mcix != -1) { // qualifier given
                        colid = colid+"["+tmod.getValueAt(rix, colid_qualifier_mcix)+"]";
                    }
                    colids.add(colid);
                    Map<Object,List<Object>> colid_to_vals = rowid_to_colid_to_vals.get(rowid);
                    if (colid_to_vals == null) {
                        rowid_to_colid_to_vals.put(rowid, colid_to_vals = new HashMap<Object,List<Object>>());
                    }
                    List<Object> vals = colid_to_vals.get(colid);
                    if (vals == null) {
                        colid_to_vals.put(colid, vals = new ArrayList<Object>());
                    }
                    vals.add(val);
                    // Only non-null values count toward a column being complete.
                    if (omit_cols_having_missing_vals && val != null) {
                        Set<Object> rowids_with_val_for_col = colid_to_rowids_with_vals.get(colid);
                        if (rowids_with_val_for_col == null) {
                            colid_to_rowids_with_vals.put(colid, rowids_with_val_for_col = new HashSet<Object>());
                        }
                        rowids_with_val_for_col.add(rowid);
                    }
                }
            }
            // A column stays only if the number of row ids with a non-null value equals the total
            // count of row ids. With 3 row ids, a column with values for 2 is dropped; a column
            // whose values are all null never enters colid_to_rowids_with_vals and is dropped too.
            if (omit_cols_having_missing_vals) { // remove colids with missing values
                Set<Object> full_valued_colids = new HashSet<Object>();
                int orig_row_count = rowid_to_colid_to_vals.keySet().size();
                for (Object colid : colid_to_rowids_with_vals.keySet()) {
                    Set<Object> rowids_with_val_for_col = colid_to_rowids_with_vals.get(colid);
                    if (rowids_with_val_for_col != null
                            && rowids_with_val_for_col.size() == orig_row_count) { // fully valued
                        full_valued_colids.add(colid);
                    }
                }
                colids.retainAll(full_valued_colids);
            }
            // Column order comes from HashSet iteration and is not sorted, but the same list
            // drives the header and every row, so cells line up. Row order likewise follows
            // HashMap iteration.
            List<Object> colids_seq = new ArrayList<Object>(colids);
            bw.write(rowid_col_display_name);
            for (Object colid : colids_seq) {
                bw.write('\t');
                bw.write(colid != null ? colid.toString() : "");
            }
            bw.write('\n');
            StringBuilder row_buf = new StringBuilder();
            rows:
            for (Object rowid : rowid_to_colid_to_vals.keySet()) {
                // The buffer is reused per row and written only after all its cells are built, so
                // a discarded row leaves nothing in the file.
                row_buf.setLength(0);
                row_buf.append(rowid.toString());
                Map<Object,List<Object>> colid_to_vals = rowid_to_colid_to_vals.get(rowid);
                String str_val;
                for (Object colid : colids_seq) {
                    // Cell text: no values means missing; a given aggregator formats the whole
                    // list; a single value uses its toString; several values with no aggregator
                    // throw IllegalArgumentException, leaving a partly written file.
                    List<Object> vals = colid_to_vals.get(colid);
                    if (vals == null) {
                        str_val = null;
                    }
                    else if (val_aggregator_and_formatter != null) {
                        str_val = val_aggregator_and_formatter.apply(vals);
                    }
                    else if (vals.size() == 1) {
                        Object val = vals.get(0);
                        str_val = val != null ? val.toString() : null;
                    }
                    else {
                        throw new IllegalArgumentException("Multiple values found for ("+rowid+","+colid+") but "+
                                                           "no aggregation function was provided.");
                    }
                    // The tab is appended before the missing check, so a kept row with a missing
                    // cell gets an empty field and later columns stay aligned.
                    row_buf.append('\t');
                    if (str_val == null) {
                        // Discarded rows are printed to standard output with the cells built so
                        // far.
                        if (omit_rows_having_missing_vals) { // omit rows with missing values
                            System.out.println("Discarding row: "+row_buf.toString());
                            continue rows; // discard rows with missing values
                        }
                        else { // keep with missing value
                            continue;
                        }
                    }
                    else {
                        row_buf.append(str_val);
                    }
                }
                bw.write(row_buf.toString());
                bw.write('\n');
            }
            // The returned names mirror the header: the row id display name, then each kept column
            // id, with a null id as null rather than the empty text written to the file.
            List<String> output_col_names = new ArrayList<String>(colids_seq.size()+1);
            output_col_names.add(rowid_col_display_name);
            for (Object colid : colids_seq) {
                output_col_names.add(colid != null ? colid.toString() : null);
            }
            return output_col_names;
        }
        finally {
            // The writer is closed on normal return and on exception; it is null only when opening
            // the file failed.
            if (bw != null) {
                bw.close();
            }
        }
    }

    /**
     * Returns an aggregation function that takes the mean of the presumed numeric values given as objects.
     * If the mean is not a number, then null is returned.  All values are presumed to be numbers.
     */
    public static Func<List<Object>,String> getMeanAggregator() {
        // Each call parses every element's toString as a double and averages the array with
        // Common.mean.
        return new Func<List<Object>,String>() {
            public String apply(List<Object> obj_vals) {
                try {
                    double vals[] = new double[obj_vals.size()];
                    for (int i=obj_vals.size()-1; i>=0; --i) {
                        Object obj_val = obj_vals.get(i);
                        // A null element becomes NaN instead of being skipped; for ["1","3"] the
                        // array is {1.0, 3.0}.
                        vals[i] = obj_val != null ? Double.parseDouble(obj_val.toString()) : Double.NaN;
                    }
                    double mean = Common.mean(vals);
                    // A NaN mean comes back as null, which the export treats as a missing cell;
                    // otherwise String.valueOf gives text such as 2.0.
                    return Double.isNaN(mean) ? null : String.valueOf(mean);
                }
                catch (NumberFormatException nfe) {
                    // Parse failures are rethrown as IllegalArgumentException carrying the
                    // parser's message.
                    throw new IllegalArgumentException("Invalid number encountered: "+nfe.getMessage());
                }
            }
        };
    }
    
    /**
     * Orders variables null first, then numeric before non-numeric, then by name within each kind;
     * [null, B(text), D(numeric), C(numeric)] becomes [null, C, D, B]. Used so numeric value
     * choices lead the combo list. Non-null variables need non-null names for the final
     * comparison.
     */
    public static List<Variable> numericFirst(List<Variable> vars) {
        return ListUtilities.toSortedList(vars, 
                                          new Comparator<Variable>() {
                                              public int compare(Variable v1, Variable v2) {
                                                  // A null left side is placed first without looking
                                                  // at the right side.
                                                  if (v1 == null) {
                                                      return -1;
                                                  }
                                                  if (v2 == null) {
                                                      return 1;
                                                  }
                                                  if (v1.isNumeric() && !v2.isNumeric()) {
                                                      return -1;
                                                  }
                                                  if (v2.isNumeric() && !v1.isNumeric()) {
                                                      return 1;
                                                  }
                                                  return v1.getName().compareTo(v2.getName());
                                              }
                                          });
    }
    
    /**
     * Bundles the subject variable, the grouping (test) variables and the numeric value variable
     * for one domain; both constructors give a non-null test variable list, which
     * getSubjectValuesQuery iterates without a check.
     */
    public static class AnalysisVariables {
        Variable subjVar;
        List<Variable> testVars;
        Variable numValVar;
        
        public AnalysisVariables(Variable subj_var,
                                 Variable test_type_var,
                                 Variable num_val_var) {
            subjVar = subj_var;
            // One variable becomes an immutable one-element list; null becomes an empty mutable
            // list.
            testVars = test_type_var != null ? Collections.singletonList(test_type_var)
                                             : new ArrayList<Variable>();
            numValVar = num_val_var;
        }

        public AnalysisVariables(Variable subj_var,
                                 List<Variable> test_type_vars,
                                 Variable num_val_var) {
            subjVar = subj_var;
            // The given list is stored itself, not copied, so later changes to the caller's list
            // show through.
            testVars = test_type_vars != null ? test_type_vars 
                                              : new ArrayList<Variable>();
            numValVar = num_val_var;
        }
        
        public Variable getSubjectVariable() { return subjVar; }
        public List<Variable> getTestVariables() { return testVars; }
        public Variable getNumericValueVariable() { return numValVar; }
    }
    
    /**
     * One joined row for plotting: study, subject, and each domain's grouping value and value as
     * strings. Instances are the plot's point ids, and the observation viewer reads study id and
     * subject back from the selected ones.
     */
    protected static class SubjDomValsPair {
        long studyId;
        String uSubjId;
        Domain dom1;
        String groupingVal1;
        String val1;
        Domain dom2;
        String groupingVal2;
        String val2;
        /**
         * Shared US-locale formatter used by toString, showing at most three fraction digits.
         */
        static NumberFormat nFmt = NumberFormat.getInstance(Locale.US);
        static {
            nFmt.setMaximumFractionDigits(3);
        }
        
        public SubjDomValsPair(long study_id,
                               String subj,
                               Domain dom_1,
                               String grouping_val_1,
                               String val_1,
                               Domain dom_2,
                               String grouping_val_2,
                               String val_2) {
            studyId = study_id;
            uSubjId = subj;
            dom1 = dom_1;
            groupingVal1 = grouping_val_1;
            val1 = val_1;
            dom2 = dom_2;
            groupingVal2 = grouping_val_2;
            val2 = val_2;
        }
        
        public Domain getDomain1() { return dom1; }
        
        public Domain getDomain2() { return dom2; }
        
        public String getGroupingVal1() { return groupingVal1; }
        
        public String getGroupingVal2() { return groupingVal2; }
        
        public long getStudyId() { return studyId; }
        
        public String getUSubjId() { return uSubjId; }
        
        public String getValue1() { return val1; }
        
        public String getValue2() { return val2; }
        
        /**
         * Produces a point label such as SUBJ S1: D1/A = 1.235  D2 = 3, where the /group part
         * appears only when that side's grouping value is non-null.
         */
        public String toString() {
            return new StringBuilder().append("SUBJ ").append(uSubjId)
                                      .append(": ")
                                      .append(dom1.getDomainCode())
                                      .append(groupingVal1 != null ? new StringBuilder("/").append(groupingVal1)
                                                                                           .toString()
                                                                   : "")
                                      .append(" = ")
                                      .append(fmtNumStr(getValue1()))
                                      .append("  ")
                                      .append(dom2.getDomainCode())
                                      .append(groupingVal2 != null ? new StringBuilder("/").append(groupingVal2)
                                                                                           .toString()
                                                                   : "")
                                      .append(" = ") 
                                      .append(fmtNumStr(getValue2()))
                                      .toString();
        }
        
        /**
         * Parses the text and formats it with nFmt, e.g. 1234.56789 gives 1,234.568 because
         * grouping separators are on by default; text that is not a number gives <Invalid number:
         * text>.
         */
        protected static String fmtNumStr(String num_str) {
            try {
                Double dbl = Double.parseDouble(num_str);
                return nFmt.format(dbl);
            }
            catch (NumberFormatException nfe) {
                return new StringBuilder("<Invalid number: ").append(num_str).append(">").toString();
            }
        }
    }
    
    /**
     * A vertical stack of variable combos sharing one choice list, with an optional '+' button to
     * add one more. Selections are read by position, skipping empty combos, and the choice list
     * can be swapped for all combos at once.
     */
    static class MultipleVariableChoicePanel extends JPanel {
        List<Variable> choiceVars;
        List<JComboBox> varCombos;
        JPanel varCombosPnl;
        
        public MultipleVariableChoicePanel(final List<Variable> choice_vars,
                                           int initial_num_var_choices,
                                           boolean allow_adding_var_choices) {
            super(new BorderLayout());
            // choiceVars may be null, giving empty combos until setChoiceVariables supplies a
            // list.
            choiceVars = choice_vars;
            add(varCombosPnl = new JPanel(null), BorderLayout.CENTER);
            varCombosPnl.setLayout(new BoxLayout(varCombosPnl, BoxLayout.Y_AXIS));
            varCombos = new ArrayList<JComboBox>();
            // The '+' button exists only when allowed; promptCorrelateObs builds both of its
            // panels with it off.
            if (allow_adding_var_choices) {
                JButton add_gv_btn = new JButton("+");
                add_gv_btn.setToolTipText("Add another grouping variable.");
                JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
                flow_pnl.add(add_gv_btn);
                add(flow_pnl, BorderLayout.SOUTH);
                add_gv_btn.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        addCombo();
                    }
                });
            }
            // Creates the starting combos; with a non-null choice list each starts on that list's
            // first entry.
            for (int i=0; i < initial_num_var_choices; ++i) {
                addCombo();
            }
        }
        
        /**
         * Null selections are skipped, so positions collapse: combos showing A, none and B give
         * [A, B].
         */
        public List<Variable> getSelectedVariables() {
            List<Variable> sel_vars = new ArrayList<Variable>();
            for (JComboBox var_combo : varCombos) {
                if (var_combo.getSelectedItem() != null) {
                    sel_vars.add((Variable) var_combo.getSelectedItem());
                }
            }
            return sel_vars;
        }
        
        public void setSelectedVariables(List<Variable> sel_vars) {
            // Adds combos when more variables are given than exist, e.g. 5 variables and 3 combos
            // adds 2; combo i then shows the i-th variable and combos past the list are cleared. A
            // null or empty list clears every combo without removing any.
            if (sel_vars != null && sel_vars.size() > 0) {
                for (int n=sel_vars.size()-varCombos.size(); n > 0; --n) {
                    addCombo();
                }
                for (int i=0; i < varCombos.size(); ++i) {
                    varCombos.get(i).setSelectedItem(i < sel_vars.size() ? (Variable) sel_vars.get(i) : null);
                }
            }
            else {
                for (JComboBox combo : varCombos) {
                    combo.setSelectedItem(null);
                }
            }
        }
        
        /**
         * Replaces every combo's model with a fresh one over the new list and clears its
         * selection; combos added later use the new list as well.
         */
        protected void setChoiceVariables(List<Variable> vars) {
            choiceVars = vars;
            for (JComboBox combo : varCombos) {
                combo.setModel(choiceVars != null ? new DefaultComboBoxModel(choiceVars.toArray())
                                                  : new DefaultComboBoxModel());
                combo.setSelectedItem(null);
            }
        }
        
        /**
         * revalidate lays the panel out again so a combo added after display becomes visible.
         */
        protected JComboBox addCombo() {
            JComboBox gv_choice = choiceVars != null ? new JComboBox(choiceVars.toArray())
                                                     : new JComboBox();
            varCombos.add(gv_choice);
            varCombosPnl.add(gv_choice);
            revalidate();
            return gv_choice;
        }
    }
}
