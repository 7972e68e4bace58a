/*
 * Builds a per-subject table of aggregated values drawn from SDTM domains, one column group per
 * domain. For each domain, active variables are sorted into roles (subject id, ARMCD, test code,
 * result, DY, ETORD, gene id). Those roles choose the separation variables and the column specs,
 * which are wrapped in DomColGrp objects that the base viewer requests through the
 * ColumnGroupsProducer callbacks. A domain with no subject variable but with ARMCD joins onto an
 * ARMCD column from an earlier group, so the order in which groups are made matters. The static
 * factory seeds groups in a fixed order, and a toolbar action opens an observations viewer for all
 * subjects or only the selected ones.
 */
package NCTR.app.arraytrack.vs2.cdisc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.cdisc.StudyAccess.AccessLevel;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.DefaultVariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.SubjectAggregatesQueryFactory.ColSpec;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.SubjectAggregatesQueryFactory.DomColGrp;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Variable;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.VariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers.SubjectAggregatesViewer;
import NCTR.database.ConnectAbility;
import NCTR.database.SQLUtils;
import NCTR.util.Func;
import NCTR.util.Func2;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.swing.ListEditorPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.BevelBorder;

/**
 * The viewer registers itself as the column groups producer in its constructor, so the base class
 * calls back getColumnGroupsForDomain and editColumnGroup on this same object.
 */
public class ATSubjectAggregatesViewer extends SubjectAggregatesViewer implements SubjectAggregatesViewer.ColumnGroupsProducer {

	/**
	 * When true, output column names start with the domain code and a slash, as in "LB/ALT". The
	 * factory turns this off for single-domain views and before adding the nst domain.
	 */
	boolean prependDomCodesToColNames;
	/**
	 * Gene identifier names matched in getActivePivotalVars, either bare or prefixed with the
	 * domain code. The last active variable matching any of them becomes prefGid.
	 */
	List<String> preferredGeneIds = Arrays.asList(new String[]{"GIDMFR", "GENBNK", "GNAME", "LOCUS", "REFSEQ", "PROBE"});
	AccessLevel studyAccessLvl;
	/**
	 * Required subject variable name. It pairs with study ids to form MultiLevelIds, and it marks
	 * the subject column in each domain.
	 */
	String mainSubjectIDVarName;


	public ATSubjectAggregatesViewer(
					Set<Long> study_ids,
					String main_subjid_varname,
					String subjs_query,
					List<DomColGrp> initial_domcolgrps,
					VariablesManager vars_mgr,
					AccessLevel access_lvl
  ) throws SQLException {
		// The connection source and schema name qualifier come from the shared desk instance, so
		// that instance must exist before a viewer is built.
		super(study_ids, subjs_query, initial_domcolgrps, null, vars_mgr,
						ArrayTrackDesk.getSharedInstance().getConnectAbility(),
						ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier());
		// This check runs only after the base constructor has finished, because super() must come
		// first.
		if (main_subjid_varname == null)
			throw new IllegalArgumentException("Subject variable name is required.");
		mainSubjectIDVarName = main_subjid_varname;
		prependDomCodesToColNames = true;
		studyAccessLvl = access_lvl;
		// setColumnGroupsProducer and customizeToolBar both act on base-class state that exists
		// once super() returns.
		setColumnGroupsProducer(this);
		customizeToolBar();
	}


	public void setPrependDomainCodesToColumnNames(boolean prepend) {
		prependDomCodesToColNames = prepend;
	}

	public boolean getPrependDomainCodesToColumnNames() {
		return prependDomCodesToColNames;
	}

	/**
	 * Wraps each selected (study id, subject value) pair as a one-level MultiLevelId keyed by
	 * mainSubjectIDVarName. For example, (7, "S01") gives study 7 with the level
	 * [mainSubjectIDVarName -> "S01"].
	 */
	public Set<MultiLevelId> getSelectedSubjectIds() {
		Set<MultiLevelId> subj_ids = new HashSet<MultiLevelId>();
		for (Pair<Long, String> study_subj : getSelectedStudySubjects())
			subj_ids.add(new MultiLevelId(study_subj.fst(), Collections.singletonList(Pair.make(mainSubjectIDVarName, study_subj.snd()))));
		return subj_ids;
	}

	public AccessLevel getStudyAccessLevel() {
		return studyAccessLvl;
	}

	/**
	 * With separation variables, the value variable is the first non-null of stresn, stresc and
	 * orres. If none exists, every active variable except the group subject variable and the
	 * separation variables becomes a value variable. One column is made per distinct separation
	 * tuple per value variable, using AVG for numeric variables and MAX for others. Without
	 * separation variables, every active variable except pv.mainsubjvar gets its own column.
	 */
	protected List<ColSpec> getDefaultColumnSpecs(
          final Domain dom,
          Variable colgrp_subj_var,
					PivotalVars pv,
					List<Variable> aggr_extent_vars) throws SQLException {
		if (aggr_extent_vars != null && aggr_extent_vars.size() > 0) {
			List<Variable> value_vars = new ArrayList<Variable>();
			Variable std_value_var = pv.stresn != null ? pv.stresn : pv.stresc != null ? pv.stresc : pv.orres;
			if (std_value_var == null) {
				for (Variable v : getVariablesManager().getActiveVariables(dom))
					if (!v.equals(colgrp_subj_var) && !aggr_extent_vars.contains(v))
						value_vars.add(v);
			} else
				value_vars.add(std_value_var);
			// Distinct value combinations are read from the database across all of the viewer's
			// studies. The number of columns therefore grows with the data.
			Collection<List<String>> extent_tuples = Obs.getDistinctValueTuples(aggr_extent_vars, dom, getStudyIds(),
							getDatabaseObjectNameAdjuster(), getConnectAbility().getConnection());
			List<List<String>> sorted_extent_tuples = new ArrayList<List<String>>(extent_tuples);
			// Sorting the tuples makes the default columns come out in a repeatable order.
			Collections.sort(sorted_extent_tuples, ListUtilities.<String>listComparator(""));
			List<ColSpec> col_specs = new ArrayList<ColSpec>();
			// The tuple loop is outer, so the columns for one tuple sit next to each other when
			// there are several value variables.
			for (List<String> aggr_extent_var_vals : sorted_extent_tuples)
				for (Variable value_var : value_vars)
					col_specs.add(new ColSpec(getColumnNameForAggregate(dom, value_var, aggr_extent_vars, aggr_extent_var_vals),
									value_var, aggr_extent_var_vals, value_var.isNumeric() ? "AVG" : "MAX"));
			return col_specs;
		} else {
			List<ColSpec> col_specs = new ArrayList<ColSpec>();
			for (Variable v : getVariablesManager().getActiveVariables(dom))
				if (!v.equals(pv.mainsubjvar))
					col_specs.add(new ColSpec(getColumnNameForAggregate(dom, v, null, null), v, null, v.isNumeric() ? "AVG" : "MAX"));
			return col_specs;
		}
	}

	/**
	 * Order here is test code, gene id, DY, then ETORD, with ETORD used for the TA domain only.
	 * This order sets both the order of values in each tuple and the order of the parts of each
	 * column name.
	 */
	protected List<Variable> getDefaultAggregateExtentVariables(Domain dom, PivotalVars pv) {
		List<Variable> aggr_extent_vars = new ArrayList<Variable>();
		if (pv.testcd != null) aggr_extent_vars.add(pv.testcd);
		if (pv.prefGid != null) aggr_extent_vars.add(pv.prefGid);
		if (pv.dy != null) aggr_extent_vars.add(pv.dy);
		if (dom.getDomainCode().equals("TA") && pv.etord != null)
			aggr_extent_vars.add(pv.etord);
		return aggr_extent_vars;
	}

	/**
	 * Joins the optional domain prefix, the value variable name, and one part per separation
	 * variable into a single name. aggr_extent_var_vals must hold at least as many values as
	 * aggr_extent_vars. Example: prefix on, value LBSTRESN, separators [LBTESTCD, DY] with values
	 * [ALT, 8] gives "LB/ ALT DY=8" before legalisation.
	 */
	protected String getColumnNameForAggregate(
					Domain dom,
					Variable value_var,
					List<Variable> aggr_extent_vars,
					List<String> aggr_extent_var_vals) {
		StringBuilder colname_buf = new StringBuilder();
		if (prependDomCodesToColNames) {
			colname_buf.append(dom.getDomainCode());
			colname_buf.append('/');
		}
		if (aggr_extent_vars != null && aggr_extent_vars.size() > 0) {
			// Standardized result variables are left out, so the name is carried by the separation
			// values alone.
			if (value_var != null && !value_var.getName().endsWith("STRESN") && !value_var.getName().endsWith("STRESC"))
				colname_buf.append(value_var.getName());
			for (int i = 0;  i < aggr_extent_vars.size();  i++) {
				colname_buf.append(' ');
				// Test code values appear bare, because a value such as "ALT" already names
				// itself. Every other separator is written as NAME=value.
				if (!aggr_extent_vars.get(i).getName().endsWith("TESTCD")) {
					colname_buf.append(aggr_extent_vars.get(i).getName());
					colname_buf.append('=');
				}
				colname_buf.append(aggr_extent_var_vals.get(i));
			}
		} else if (value_var != null)
			colname_buf.append(value_var.getName());
		else
		 throw new IllegalArgumentException(
				 "Cannot create column name: neither value variable nor aggregate extent  variables/values were supplied.");
		// The raw text goes through SQLUtils.toLegalColumnName, so the stored column name may
		// differ from the text built above.
		return SQLUtils.toLegalColumnName(colname_buf.toString(), false);
	}


	/**
	 * Each active variable fills at most one role: it is checked against the subject name first,
	 * then against the suffixes in the order shown, and the gene id list last. A later variable
	 * with the same role overwrites an earlier one. DY matches only by exact name, while the other
	 * roles match by suffix, so LBDY is not taken as dy.
	 */
	protected PivotalVars getActivePivotalVars(Domain dom) {
		PivotalVars pv = new PivotalVars();
		VariablesManager vars_mgr = getVariablesManager();
		List<Variable> active_vars_cpy = vars_mgr.getActiveVariables(dom);
		for (Variable v : active_vars_cpy) {
			String vname = v.getName();
			if (vname.equals(mainSubjectIDVarName))
				pv.mainsubjvar = v;
			else if (vname.endsWith("TESTCD"))
				pv.testcd = v;
			else if (vname.endsWith("STRESN"))
				pv.stresn = v;
			else if (vname.endsWith("STRESC"))
				pv.stresc = v;
			else if (vname.endsWith("ORRES"))
				pv.orres = v;
			else if (vname.endsWith("ARMCD"))
				pv.armcd = v;
			else if (vname.equals("DY"))
				pv.dy = v;
			else if (vname.endsWith("ETORD"))
				pv.etord = v;
			else
				for (String gid : preferredGeneIds)
					if (vname.equals(gid) | vname.equals(dom.getDomainCode() + gid)) {
						pv.prefGid = v;
						break;
					}
		}
		return pv;
	}

	/**
	 * Scans groups in list order and returns the first column whose value variable is named
	 * exactly "ARMCD", together with that column's output name. Returns null if there is none.
	 */
	protected Pair<DomColGrp, String> getFirstArmcdOutputColumn(List<DomColGrp> colgrps) {
	 for (DomColGrp colgrp : colgrps)
		 for (ColSpec colspec : colgrp.getColSpecs())
			 if (colspec.getValueVariable().getName().equals("ARMCD"))
				return Pair.make(colgrp, colspec.getOutputColumnName());
	 return null;
	}


	protected boolean hasOutputColumnWithValueVariable(DomColGrp colgrp, Variable v) {
	 for (ColSpec cspec : colgrp.getColSpecs())
		 if (cspec.getValueVariable().equals(v))
			 return true;
	 return false;
	}



	/**
	 * The subject variable is the main subject variable if present, else ARMCD. An ARMCD-keyed
	 * domain must join to an earlier ARMCD column; if none exists, the user is told which domains
	 * could link and an empty list is returned. An empty list is also returned when there are no
	 * column specs, no subject variable, or an SQL error, with a message shown in the last two
	 * cases.
	 */
	@Override
	public List<DomColGrp> getColumnGroupsForDomain(Domain dom, List<DomColGrp> preceeding_colgrps) {
		try {
			PivotalVars pv = getActivePivotalVars(dom);
			List<Variable> aggr_extent_vars = getDefaultAggregateExtentVariables(dom, pv);
			Variable colgrp_subj_var = pv.mainsubjvar != null ? pv.mainsubjvar : pv.armcd;
			List<ColSpec> col_specs = getDefaultColumnSpecs(dom, colgrp_subj_var, pv, aggr_extent_vars);
			if (colgrp_subj_var != null) {
				Pair<DomColGrp, String> join_to_col = null;
				// The identity comparison works because both references come from the same
				// PivotalVars object.
				if (colgrp_subj_var == pv.armcd) {
					join_to_col = preceeding_colgrps != null ? getFirstArmcdOutputColumn(preceeding_colgrps) : null;
					if (join_to_col == null)  {
						complainNoPreceedingArmcdProvider();
						return Collections.emptyList();
					}
				}
				DomColGrp colgrp;
				if (col_specs != null && col_specs.size() > 0)
					colgrp = new DomColGrp(dom, colgrp_subj_var, aggr_extent_vars, col_specs, join_to_col);
				else
					colgrp = null;
				if (colgrp != null) {
					List<DomColGrp> colgrps = new ArrayList<DomColGrp>();
					colgrps.add(colgrp);
					// The extra ARMCD group lets domains added later, which have only ARMCD, find
					// a column to join to through getFirstArmcdOutputColumn.
					if (colgrp_subj_var == pv.mainsubjvar && pv.armcd != null && !hasOutputColumnWithValueVariable(colgrp, pv.armcd)) {
						// include ARMCD from the domain the subject varible was taken from
						String armcd_colname = SQLUtils.toLegalColumnName((prependDomCodesToColNames ? dom.getDomainCode() + "/" : "") + "ARMCD", false);
						colgrps.add(new DomColGrp(dom, pv.mainsubjvar, null, Collections.singletonList(new ColSpec(armcd_colname, pv.armcd, null, "MAX")), null));
					}
					return colgrps;
				} else
					return Collections.emptyList();
			} else {
				JOptionPane.showMessageDialog(this, "No subject variable could be recognized for domain " + dom.getDomainCode() + ".\n" +
								"A domain must have either a " + mainSubjectIDVarName + " or ARMCD variable to be joined into this view.",
								"No Subject Variable", JOptionPane.INFORMATION_MESSAGE);
				return Collections.emptyList();
			}
		} catch (SQLException se) {
			JOptionPane.showMessageDialog(this, "Error querying for domain columns: " + se.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
			return Collections.emptyList();
		}
	}


	/**
	 * Shows a dialog with two list editors: value variables, preloaded from the original specs,
	 * and separation variables. It rebuilds the column specs the same way the defaults are built,
	 * except the value-variable loop is outer and the tuples are not sorted. Returns null on
	 * cancel or on a database error.
	 */
	@Override
	public DomColGrp editColumnGroup(
					Domain dom,
					Variable subj_var,
					List<Variable> orig_aggr_extent_vars,
					final List<ColSpec> orig_col_specs,
					Pair<DomColGrp, String> join_to_col,
					List<DomColGrp> context_colgrps) {
		// presently not acting on context_colgrps
		if (dom == null | subj_var == null)
			throw new IllegalArgumentException("Domain and subject variable are required to edit a domain column group.");
		/* I. instruct the user on the concepts behind how the different inputs interact. */
		JPanel pnl = new JPanel(null);
		pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
		pnl.setPreferredSize(new Dimension(700, 600));
		final List<Variable> active_vars = getVariablesManager().getActiveVariables(dom);
		Func<Variable, String> var_str_fun = new Func<Variable, String>() {
				public String apply(Variable v) {
					return v.getName();
				}
		};
		JPanel value_vars_pnl = new JPanel(new BorderLayout()), aggr_extent_vars_pnl = new JPanel(new BorderLayout());
		value_vars_pnl.add(new JLabel(
						"<html><body>" +
						"<font color=blue size=+1>Value Variables</font>" +
						"  - <em>Required</em>" +
						"<p>These variables provide the values to be aggregated together by subject." +
						"<br>For generic value variables (e.g. \"lab test result\"), separation variables should also be specified (below), " +
						"else results of different types (e.g. different lab tests) may be aggregated together." +
						"</body></html>"), BorderLayout.CENTER);
		// Duplicates are dropped in first-seen order, because the original specs repeat a value
		// variable once per separation tuple.
		List<Variable> orig_value_vars = new java.util.ArrayList<Variable>();
		if (orig_col_specs != null)
			for (ColSpec col_spec : orig_col_specs)
				if (!orig_value_vars.contains(col_spec.getValueVariable()))
					orig_value_vars.add(col_spec.getValueVariable());
		final ListEditorPanel<Variable> value_vars_editor_pnl =
			new ListEditorPanel<Variable>(orig_value_vars, active_vars, null, var_str_fun);
		value_vars_editor_pnl.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		value_vars_pnl.add(value_vars_editor_pnl, BorderLayout.SOUTH);
		aggr_extent_vars_pnl.add(new JLabel(
						"<html><body>" +
						"<font color=blue size=+1>Separation Variables</font>" +
						"  - <em>optional</em>" +
						"<p>These variables are used to separate the values of each value variable entered above into groups to from output columns.  " +
						"The resulting groups will have separate aggregate computations and separate output columns, with one group per combined value of the separation variables." +
						"<br>Usually variables representing the test type and/or experimental factors such as day in study would go here." +
						"</body></html>"), BorderLayout.CENTER);
		final ListEditorPanel<Variable> aggr_extent_vars_editor_pnl =
			new ListEditorPanel<Variable>(orig_aggr_extent_vars, active_vars, null, var_str_fun);
		aggr_extent_vars_editor_pnl.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		aggr_extent_vars_pnl.add(aggr_extent_vars_editor_pnl, BorderLayout.SOUTH);
		JPanel flow_pnl = new JPanel(new FlowLayout());
		flow_pnl.add(new JLabel(dom.toString()));
		pnl.add(flow_pnl);
		flow_pnl = new JPanel(new FlowLayout());
		flow_pnl.add(new JLabel("Subject Variable = " + subj_var));
		pnl.add(flow_pnl);
		pnl.add(Box.createVerticalStrut(20));
		pnl.add(value_vars_pnl);
		pnl.add(Box.createVerticalStrut(30));
		pnl.add(Box.createVerticalGlue());
		pnl.add(aggr_extent_vars_pnl);
		/* II. Let the user interact. */
		while (true) { // loop until the user gets it right
			int choice = JOptionPane.showConfirmDialog(this, pnl, "Edit Domain Column Group", JOptionPane.OK_CANCEL_OPTION);
			if (choice == JOptionPane.OK_OPTION) {
				try {
					/* III. Use values edited by the user to produce new column specs. */
					List<Variable> vvs = value_vars_editor_pnl.getElements();
					if (vvs.size() == 0) {
						JOptionPane.showMessageDialog(this, "You must enter at least one value variable in the top list editor.",
										"Value Variable Required", JOptionPane.INFORMATION_MESSAGE);
						continue;
					}
					List<ColSpec> col_specs = new ArrayList<ColSpec>();
					List<Variable> aevs = aggr_extent_vars_editor_pnl.getElements();
					if (aevs.size() > 0) {
						// Tuples are re-queried for the newly chosen separation variables, so the
						// column set reflects the data at the time of the edit.
						Collection<List<String>> aevs_vals_set = Obs.getDistinctValueTuples(aevs, dom, getStudyIds(),
										getDatabaseObjectNameAdjuster(), getConnectAbility().getConnection());
					 for (Variable vv : vvs)
						for (List<String> aevs_vals : aevs_vals_set) {
									String col_name = getColumnNameForAggregate(dom, vv, aevs, aevs_vals);
									col_specs.add(new ColSpec(col_name, vv, aevs_vals, vv.isNumeric() ? "AVG" : "MAX"));
							}
					 } else
						for (Variable vv : vvs)
							col_specs.add(new ColSpec(getColumnNameForAggregate(dom, vv, null, null), vv, null, vv.isNumeric() ? "AVG" : "MAX"));
					// The join target is passed through unchanged; the subject variable cannot be
					// changed in this dialog.
					return new DomColGrp(dom, subj_var, aevs, col_specs, join_to_col);
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(this, "Unexpected database access error: " + se.getMessage(),
									"Error", JOptionPane.ERROR_MESSAGE);
					return null;
				}
			} else
				return null;
		}
	}


	/**
	 * Opens the viewer in a desk frame with its own menu bar. On an SQL error it shows a message
	 * and returns null instead of throwing.
	 */
	public Pair<ATObsViewer, JInternalFrame> showObsViewerOrComplain(boolean for_selected_subjs_only) {
		try {
			ATObsViewer obs_vwr = createObsViewer(for_selected_subjs_only);
			JInternalFrame f = ArrayTrackDesk.getSharedInstance().showComponentInFrame(obs_vwr, "Obs Viewer");
			f.setJMenuBar(obs_vwr.getMenuBar());
			return Pair.make(obs_vwr, f);
		} catch (SQLException se) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Error while trying to launch observations viewer: " + se.getMessage(),
				"Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}


	/**
	 * In selected-subjects mode, the study ids are narrowed to those of the selected subjects, and
	 * a per-domain filter restricts observations to those subjects. Otherwise all studies are used
	 * with no filter.
	 */
	public ATObsViewer createObsViewer(boolean for_selected_subjs_only) throws SQLException {
		final Set<MultiLevelId> subj_ids;
		Set<Long> involved_study_ids;
		Func<Domain, Pair<String, String>> obsids_filter_func;
		if (for_selected_subjs_only) {
			subj_ids = getSelectedSubjectIds();
			involved_study_ids = new HashSet<Long>();
			for (MultiLevelId subj_id : subj_ids)
				involved_study_ids.add(subj_id.getStudyId());
			// The filter returns null for domains without an active subject variable, or when no
			// referencing query is produced, so those domains are left unfiltered.
			obsids_filter_func = new Func<Domain, Pair<String, String>>() { // (domain, filter_query/descr)
				public Pair<String, String> apply(Domain dom) {
					List<String> active_varnames = getVariablesManager().getActiveVariableNames(dom);
					if (active_varnames != null && active_varnames.contains(mainSubjectIDVarName)) {
						String rel_obs_qry = MultiLevelId.getReferencingObsIdsQuery(subj_ids, dom, ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier());
						String filter_descr = "Filter for " + subj_ids.size() + " subjects.";
						Pair<String, String> rel_obs_qry_and_descr = rel_obs_qry != null ? Pair.make(rel_obs_qry, filter_descr) : null;
						return rel_obs_qry_and_descr;
					} else
						return null;
				}
			};
		} else {
			involved_study_ids = getStudyIds();
			obsids_filter_func = null;
		}
		int vwr_opts = 0;
		// The observations viewer opens on the domain of the first column group, or with no
		// initial domain when there are no groups.
		Domain initial_dom = getColumnGroups().size() > 0 ? getColumnGroups().get(0).getDomain() : null;
		return new ATObsViewer(involved_study_ids, obsids_filter_func, getVariablesManager(), null, initial_dom, vwr_opts);
	}



	/**
	 * Adds the observations action to the base toolbar. revalidate refreshes the layout after the
	 * button is added.
	 */
	protected void customizeToolBar() {
		JToolBar tb = getToolBar();
		tb.setFloatable(false); // this toolbar is static
		tb.add(getObsViewerAction());
		tb.revalidate();
	}



	/**
	 * A new action is created on each call. Its filtering mode is decided when it fires, not when
	 * it is created.
	 */
	public Action getObsViewerAction() {
		return new AbstractAction("View Study Data", null) {
			public void actionPerformed(ActionEvent ae) {
				// The viewer is restricted to selected subjects only when at least one data row is
				// selected.
				showObsViewerOrComplain(getSelectedDataRowIndexes().size() > 0);
			}
		};
	}


	/**
	 * The hint lists every domain whose active variables include both ARMCD and the subject
	 * variable, since such a domain can supply the missing link.
	 */
	protected void complainNoPreceedingArmcdProvider() {
		List<String> armcd_linking_domcodes = new ArrayList<String>();
		for (Domain d : getVariablesManager().getDomainsHavingActiveVariables()) {
			Set<String> d_varnames = new HashSet<String>(getVariablesManager().getActiveVariableNames(d));
			if (d_varnames.contains("ARMCD") && d_varnames.contains(mainSubjectIDVarName))
				armcd_linking_domcodes.add(d.getDomainCode());
		}
		String armcd_doms_hint =
			armcd_linking_domcodes.size() > 0 ?
							("One of the following domains could provide such a link:\n" + StringUtilities.stringFrom(armcd_linking_domcodes, ", ")) :
							("No domains appear to provide such a link in " + (getStudyIds().size() > 1 ? "these studies." : "this study."));
		JOptionPane.showMessageDialog(ATSubjectAggregatesViewer.this,
			"A domain linking subjects to arms must be added before this one.\n" + armcd_doms_hint,
			"SUBJECT/ARMCD Domain Required", JOptionPane.INFORMATION_MESSAGE);
	}


	/**
	 * Builds a variables manager for the studies and, when no subject query is given, a default
	 * one whose subject column is named "subject". With a single active domain it adds that domain
	 * unprefixed and hides the groups panel. Otherwise it adds SC, DM and nst in that order, each
	 * seeing the groups made before it.
	 */
	public static ATSubjectAggregatesViewer createSubjectAggregatesViewer(
					final Set<Long> study_ids,
					String subjs_qry,
					final String main_subjid_varname,
					AccessLevel access_lvl) throws SQLException {
		Func<String, String> sdtm_name_qualifier = ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier();
		ConnectAbility conn_ability = ArrayTrackDesk.getSharedInstance().getConnectAbility();
		VariablesManager vars_mgr = new DefaultVariablesManager(study_ids, conn_ability, sdtm_name_qualifier);
		if (subjs_qry == null) {
			Func2<String, Integer, String> col_naming_func = new Func2<String, Integer, String>() {
				public String apply(String var_name, Integer colnum) {
					return var_name.equals(main_subjid_varname) ? "subject" : var_name;
				}
			};
			subjs_qry = Obs.getObsQuery(Collections.singletonList(vars_mgr.getVariable(main_subjid_varname)), study_ids,
							null, null, null, false, true, false, true, true, col_naming_func, sdtm_name_qualifier);
		}
		ATSubjectAggregatesViewer sav = new ATSubjectAggregatesViewer(study_ids, main_subjid_varname, subjs_qry, null, vars_mgr, access_lvl);
		Set<Domain> active_doms = vars_mgr.getDomainsHavingActiveVariables();
		Domain sc_dom = Domain.fromCode("SC"), dm_dom = Domain.fromCode("DM"), gc_dom = Domain.fromCode("GC"),
						ta_dom = Domain.fromCode("TA"), nst_dom = Domain.fromCode("nst");
		List<DomColGrp> colgrps = new ArrayList<DomColGrp>();
		if (active_doms.size() == 1) {
			sav.setPrependDomainCodesToColumnNames(false);
			// Passing colgrps as the preceding groups lets each domain join to an ARMCD column
			// produced by an earlier one.
			colgrps.addAll(sav.getColumnGroupsForDomain(active_doms.iterator().next(), colgrps));
			sav.showColumnGroupsControlPanel(false);
		} else {
			if (active_doms.contains(sc_dom))
				colgrps.addAll(sav.getColumnGroupsForDomain(sc_dom, colgrps));
			if (active_doms.contains(dm_dom))
				colgrps.addAll(sav.getColumnGroupsForDomain(dm_dom, colgrps));
			if (active_doms.contains(nst_dom)) {
				// Prefixing stays off after this, so GC and TA columns added later are also
				// unprefixed.
				sav.setPrependDomainCodesToColumnNames(false);
				colgrps.addAll(sav.getColumnGroupsForDomain(nst_dom, colgrps));
				// The control panel is hidden only when nst and SS are the only two active
				// domains.
				if (active_doms.contains(Domain.fromCode("SS")) && active_doms.size() == 2)
					sav.showColumnGroupsControlPanel(false);
			}
		}
		// GC and TA are added only after other groups exist, with those groups as context, so an
		// ARMCD-keyed domain among them can find a column to join. When no groups were made, the
		// base viewer's groups are left unset.
		if (colgrps.size() > 0) {
			if (vars_mgr.getDomainsHavingActiveVariables().contains(gc_dom))
				colgrps.addAll(sav.getColumnGroupsForDomain(gc_dom, colgrps));
			if (vars_mgr.getDomainsHavingActiveVariables().contains(ta_dom))
				colgrps.addAll(sav.getColumnGroupsForDomain(ta_dom, colgrps));
			sav.setColumnGroups(colgrps);
		}
		return sav;
	}


	/**
	 * Filled by getActivePivotalVars; a null field means no active variable plays that role in the
	 * domain.
	 */
	static class PivotalVars {
		public Variable mainsubjvar, armcd, testcd, stresc, stresn, orres, dy, prefGid, etord;
	}



}
