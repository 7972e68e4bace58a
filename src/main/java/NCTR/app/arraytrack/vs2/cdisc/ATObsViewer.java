/*
 * Shows SDTM observations inside ArrayTrackDesk by extending ObsViewer. The shared ArrayTrackDesk
 * instance supplies the database connection and the schema qualifier. The inherited menubar loses
 * or renames File import items and gains an Analysis menu. The search panel gains a Studies
 * button, which fires study selection events to registered listeners or, when none are registered,
 * opens a studies window itself. HCA and PCA follow the same path: require a domain, show a
 * ComparisonVariablesPanel through AppFrame.setParameters, check the three chosen variables,
 * export the current table to a temporary TSV file through Analytics, then pass the file and its
 * column numbers to ArrayTrackDesk. Default analysis variables for a domain are derived from its
 * active variable names; they feed both the correlation prompt and the panel's initial selections.
 */
package NCTR.app.arraytrack.vs2.cdisc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.CrossDomainFilterGenerator;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Variable;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.VariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers.ObsViewer;
import NCTR.database.SQLUtils;
import NCTR.util.Func;
import NCTR.util.Pair;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.event.EventListenerList;

/** This customized ObsViewer is relative to the ArrayTrackDesk and provides access to additional functionality. */
public class ATObsViewer extends ObsViewer {
	/**
	 * Holds StudySelectionListener registrations as class/listener pairs. Its listener count
	 * decides what the Studies button does.
	 */
	protected EventListenerList listenerList = new EventListenerList(); // object to manage events sending 
	private static final long serialVersionUID = 1L;
	
	
	/** Constructor, which opens a ArrayTrack ObsViewer. */
	public ATObsViewer(final Set<Long> study_ids, 
			final Func<Domain, Pair<String/*sql_query*/, String/*description*/>> dom_to_obsids_limit_qry_and_descr,
			final VariablesManager vars_mgr, 
			final CrossDomainFilterGenerator cross_dom_filter_gen, 
			Domain initial_domain, 
			int opts) throws SQLException {		
		// Callers do not pass the connect ability or the SDTM schema qualifier; both come from the
		// shared ArrayTrackDesk instance at construction time.
		super(study_ids, 
		      dom_to_obsids_limit_qry_and_descr,
			  vars_mgr, 
			  cross_dom_filter_gen, 
              initial_domain, 
              opts,
              ArrayTrackDesk
                .getSharedInstance()
                .getConnectAbility(),
              ArrayTrackDesk
                .getSharedInstance()          
                .getSDTMSchemaObjectNameQualifier()
            );
	}
	
	
	/** Returns the ObsViewer's menubar, which may be customized. */
	public JMenuBar createMenuBar() {
		// The base menubar is built first and then edited, so the base class keeps its other menus
		// and items.
		JMenuBar mb = super.createMenuBar();

		// In some cases change the base class' default menubar.
		for (int menu_ix=0; menu_ix < mb.getMenuCount(); menu_ix++) {
			JMenu menu = mb.getMenu(menu_ix);
			// Only the first menu whose text is exactly "File" is edited, because of the break
			// below.
			if (menu.getText().equals("File")) {
				// The loop walks backwards so that removing the item at item_ix does not shift the
				// indexes of items still to be visited.
				for (int item_ix=menu.getItemCount()-1; item_ix >= 0; item_ix--) {
					JMenuItem item = menu.getItem(item_ix);
					// The match is case-insensitive, since the item text is lowercased before
					// comparing.
					if (item.getText().toLowerCase().equals("import from compliant file"))
						menu.remove(item_ix);
					if (item.getText().toLowerCase().equals("import from any file"))
						item.setText("Import Data from File");
				}
				break;
			}
		}
		
		// Analysis
		JMenu analysis_menu = new JMenu("Analysis");
		// -- Correlation
	    JMenuItem corr_mi = new JMenuItem("Correlate...");
	    corr_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { 
				// Analytics receives the per-domain default variables function so it can preselect
				// subject, test and value variables for whichever domain it works on.
				Analytics.promptCorrelateObs(ATObsViewer.this, getDefaultAnalysisVariablesByDomainFunction());
			}
		});
		analysis_menu.add(corr_mi);
		// -- HCA - hierarchical clustering analysis
		JMenuItem hca_mi = new JMenuItem("HCA...");
		hca_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { 
				promptLaunchHCA();
			}
		});
		analysis_menu.add(hca_mi);
		// -- PCA - principal components analysis
		JMenuItem pca_mi = new JMenuItem("PCA...");
		pca_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { 
				promptLaunchPCA();
			}
		});
		analysis_menu.add(pca_mi);
		mb.add(analysis_menu);

		
		return mb;
	}

	
	// Override parent method to provide an ArrayTrackDesk-relative customized navigation pane.
	protected JPanel createSearchPanel() {
		// The base search panel is added first inside a centered flow panel, so its controls stay
		// on the left, followed by a separator and the Studies button.
		JPanel search_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER)); // will hold search capabilities
		search_pnl.add(super.createSearchPanel());
		// --- new components for ArrayTrackDesk ---
		search_pnl.add(new JSeparator(JSeparator.VERTICAL));

		// Open Study Sashes panel button
		JButton open_study_btn = new JButton("Studies");
		search_pnl.add(open_study_btn);
		// The event is built once, when the panel is created, around the set returned by
		// getStudyIds() at that time. Every click reuses this same event object.
		final ATStudySelectionEvent at_study_sel_evt = new ATStudySelectionEvent(this, getStudyIds());
		open_study_btn.addActionListener(
        		new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                        	// With no registered listeners, open a studies panel window directly.
                        	if (listenerList.getListenerCount() < 1) {
                        		// The modeless message stays up only while
                        		// showNewStudiesPanelWindow runs and is disposed right after it
                        		// returns.
                        		Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading Studies...");
                        		StudiesPanel.showNewStudiesPanelWindow(at_study_sel_evt.getSelectedStudyIds(), false, true);
                        		loading_splash_window.dispose();
                        	}
                        	else
                                fireStudySelectionEvent(at_study_sel_evt);
                        }
		       });
		// -----------------------------------------------
		return search_pnl;
	}
	
	
	/** Prompts the user to select comparisont variables and do hierarchical cluster analysis. */
	public void promptLaunchHCA() {
		// A domain is required because ComparisonVariablesPanel fills its choices from the active
		// variables of getDomain().
		if (getDomain()==null) {
			JOptionPane.showMessageDialog(this, "A domain must be selected to use this function.", "Domain Required", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		ComparisonVariablesPanel vars_pnl = new ComparisonVariablesPanel();
		// The analysis continues only when setParameters returns true for the HCA_BY_DATASETS
		// method with this panel.
		if (AppFrame.setParameters(
				vars_pnl, 
				AppFrame.NameOfMethod.HCA_BY_DATASETS
				)) {
			// Every combo starts on a null entry, so any variable the user leaves unchosen comes
			// back as null here.
			if (vars_pnl.getSubjectVariable()==null || vars_pnl.getDimensionVariable()==null || vars_pnl.getValueVariable()==null) {
				JOptionPane.showMessageDialog(this, "Comparison variables and numeric value variable are all required.", "Variable Choices Required", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			try {
				// The temporary file, named with the prefix "tox_hca", receives the exported TSV
				// data that doHCA reads.
				File data_file = ArrayTrackDesk.getSharedInstance().createTempFile("tox_hca"); 
				         
				// HCA: subjects are qualified by study when separated by study
				String subj_qualifier_col_name = vars_pnl.getSeparateSubjectsByStudy() ? "STUDYID" : null;

				// Export raw comparison data to a tab separated values (TSV) data file.
				List<String> output_col_names = Analytics.exportColumnVsColumnDataToRowColumnTSVFile(getCurrentTableEditScroller().getTable(), 
						data_file,
						vars_pnl.getSubjectVariable().getName(), subj_qualifier_col_name, vars_pnl.getOmitSubjectsWithMissingValues(), // HCA only: STUDYID
						vars_pnl.getDimensionVariable().getName(), null, vars_pnl.getOmitDimensionsWithMissingValues(),
						vars_pnl.getValueVariable().getName(), Analytics.getMeanAggregator(),
						vars_pnl.getIncludeSelectedObsOnly()
						);
				// The first output name belongs to the row-names column, so a size above one means
				// at least one data column exists. For example, 4 names give data_cnums = {2, 3,
				// 4}, with column 1 passed as the row names.
				if (output_col_names.size() > 1) {
					// data column indexes, not counting any row names column
					int[] data_cnums = new int[output_col_names.size()-1];
					for (int i=data_cnums.length-1; i >= 0; i--)
						data_cnums[i] = i+2;
					// Launch the analysis
					ArrayTrackDesk.getSharedInstance().doHCA(data_file, 1, data_cnums);
				}
				else
					JOptionPane.showMessageDialog(this, "The variable choices made resulted in no data.", "No Data", JOptionPane.INFORMATION_MESSAGE);
			}
			catch (Exception e) {
				// Any failure during export or launch, whether SQL, file or other, ends up in this
				// error dialog rather than propagating.
				JOptionPane.showMessageDialog(this, "Error while trying to do HCA: "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	
	/** Prompts the user to select comparisont variables and do principal component analysis. */
	public void promptLaunchPCA() {
		// PCA has the same precondition as HCA: the panel lists the active variables of the
		// current domain.
		if (getDomain()==null) {
			JOptionPane.showMessageDialog(this, "A domain must be selected to use this function.", "Domain Required", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		ComparisonVariablesPanel vars_pnl = new ComparisonVariablesPanel();
		// Unlike HCA, the export below puts the dimension variable first and the subject variable
		// second. The optional STUDYID qualifier therefore attaches to the second exported
		// variable.
		if (AppFrame.setParameters(
				vars_pnl, 
				AppFrame.NameOfMethod.PCA
				)) {
			if (vars_pnl.getSubjectVariable()==null || vars_pnl.getDimensionVariable()==null || vars_pnl.getValueVariable()==null) {
				JOptionPane.showMessageDialog(this, "Comparison variables and numeric value variable are all required.", "Variable Choices Required", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			try {
				File data_file = ArrayTrackDesk.getSharedInstance().createTempFile("tox_pca"); 
				         
				// For PCA, the study qualifier goes with the subject variable, which is the second dimension here
				String subj_qualifier_col_name = vars_pnl.getSeparateSubjectsByStudy() ? "STUDYID" : null;

				// Export raw comparison data to a tab separated values (TSV) data file.
				List<String> output_col_names = Analytics.exportColumnVsColumnDataToRowColumnTSVFile(getCurrentTableEditScroller().getTable(), 
						data_file,
						vars_pnl.getDimensionVariable().getName(), null, vars_pnl.getOmitDimensionsWithMissingValues(),
						vars_pnl.getSubjectVariable().getName(), subj_qualifier_col_name, vars_pnl.getOmitSubjectsWithMissingValues(),
						vars_pnl.getValueVariable().getName(), Analytics.getMeanAggregator(),
						vars_pnl.getIncludeSelectedObsOnly() 
						);
				// The column numbering matches the HCA case: with n output names, data columns 2
				// through n are analysed and column 1 holds the row names.
				if (output_col_names.size() > 1) {
					// data column indexes, not counting any row names column
					int[] data_cnums = new int[output_col_names.size()-1];
					for (int i=data_cnums.length-1; i >= 0; i--)
						data_cnums[i] = i+2;
					// Launch the analysis
					ArrayTrackDesk.getSharedInstance().doPCA(data_file, 1, data_cnums);
				}
				else
					JOptionPane.showMessageDialog(this, "The variable choices made resulted in no data.", "No Data", JOptionPane.INFORMATION_MESSAGE);
			}
			catch (Exception e) {
				// The temporary file is not used further once an error is shown.
				JOptionPane.showMessageDialog(this, "Error while trying to do PCA: "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	
	// Gets pertinent, default analysis variables by domain.
	protected Func<Domain, Analytics.AnalysisVariables> getDefaultAnalysisVariablesByDomainFunction() {
		// The returned function consults getVariablesManager() on every apply call, so it reflects
		// the variables active at that moment rather than when the function was made.
		return new Func<Domain, Analytics.AnalysisVariables>() {
			@Override
			public Analytics.AnalysisVariables apply(Domain dom) {
				VariablesManager vars_mgr = getVariablesManager();
				// The names are copied into a HashSet so that the repeated contains checks below
				// are cheap.
				Set<String> active_varnames = new HashSet<String>(vars_mgr.getActiveVariableNames(dom));
				String subj_varname = active_varnames.contains("USUBJID") ? "USUBJID" : null;
				String domcode = dom.getDomainCode();
				// The domain-prefixed name wins over the plain one. For domain code "LB", LBSTRESN
				// is taken if active, otherwise STRESN, otherwise null.
				String val_varname = active_varnames.contains(domcode+"STRESN") ? domcode+"STRESN" : (active_varnames.contains("STRESN") ? "STRESN" : null);
				
				// If marker domain variable, take the best testcd variable container we have.
				List<String> test_varnames = new ArrayList<String>();
				// For the "pg" and "pp" domain codes (matched case-sensitively), at most one
				// identifier variable is taken, the first active one in the fixed order below. It
				// lands ahead of any TESTCD variable, so it becomes the default dimension in
				// ComparisonVariablesPanel.
				if (dom.getDomainCode().equals("pg")) {
					if (active_varnames.contains("pgGIDMFR"))
						test_varnames.add("pgGIDMFR");
					else if (active_varnames.contains("pgGNAME"))
						test_varnames.add("pgGNAME");
					else if (active_varnames.contains("pgGENBNK"))
						test_varnames.add("pgGENBNK");
					else if (active_varnames.contains("pgLOCUS"))
						test_varnames.add("pgLOCUS");
					else if (active_varnames.contains("pgREFSEQ"))
						test_varnames.add("pgREFSEQ");
					else if (active_varnames.contains("pgPROBE"))
						test_varnames.add("pgPROBE");
				}
				else if (dom.getDomainCode().equals("pp")) {
					if (active_varnames.contains("ppSPACC"))
						test_varnames.add("ppSPACC");
					else if (active_varnames.contains("ppPIDMFR"))
						test_varnames.add("ppPIDMFR");
					else if (active_varnames.contains("ppPNAME"))
						test_varnames.add("ppPNAME");
					else if (active_varnames.contains("ppLOCUS"))
						test_varnames.add("ppLOCUS");
					else if (active_varnames.contains("ppREFSEQ"))
						test_varnames.add("ppREFSEQ");
					else if (active_varnames.contains("ppPROBE"))
						test_varnames.add("ppPROBE");
				}
				// The TESTCD candidate is chosen with the same prefixed-then-plain rule as STRESN
				// and is appended after any marker identifier.
				String testcd_varname = active_varnames.contains(domcode+"TESTCD") ? domcode+"TESTCD" : (active_varnames.contains("TESTCD") ? "TESTCD" : null);
				if (testcd_varname != null)
					test_varnames.add(testcd_varname);
				List<Variable> test_vars = new ArrayList<Variable>();
				// Names that getVariable cannot resolve are dropped, so test_vars may end up
				// empty.
				for (String var_name : test_varnames) {
					Variable var = vars_mgr.getVariable(var_name);
					if (var != null)
						test_vars.add(var);
				}
				
				// The subject and value variables are null whenever USUBJID or a STRESN variable
				// is not active in the domain.
				return new Analytics.AnalysisVariables(subj_varname != null ? vars_mgr.getVariable(subj_varname) : null,
						                     test_vars, 
						                     val_varname != null ? vars_mgr.getVariable(val_varname) : null);
			}
		};
	}
	
	
	/** Returns true if there is at least one study to which the user has any access, else false. */
	public static boolean existAccessibleStudies(Connection conn) throws SQLException {
		// The query checks StudyAccess for any row with accessLevel >= 0 whose userName is the
		// upper-cased current user or the wildcard '*ALL*'.
		Statement stmt = null;
		ResultSet rs = null;

		try {
			// The user name is quote-escaped through SQLUtils before being concatenated into the
			// SQL text.
			String username_uc = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(
					"SELECT 1 FROM DUAL WHERE EXISTS(SELECT sa.studyId FROM StudyAccess sa "+
                              		 " WHERE sa.accessLevel >= 0"+
                              		 " AND sa.userName IN ('"+SQLUtils.escapeQuotes(username_uc)+"','*ALL*'))"
					);
			// SELECT 1 FROM DUAL WHERE EXISTS yields either one row or none, so a single next()
			// call gives the answer.
			if (rs.next())
				return true;
			else
				return false;
		}
		finally {
			// The result set and statement are closed even if the query throws. The connection is
			// left open for the caller.
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		}
	}


	/** Adds the specified study selection listener to receive study selection events from this
	  * viewer. */
	public void addStudySelectionListener(StudySelectionListener listener) {
Utils.println_debug("StudySelectionListener="+listener+", is StudySelectionListener or not?"+(listener instanceof StudySelectionListener));
		// Listeners are registered under the StudySelectionListener.class key, which is the key
		// fireStudySelectionEvent looks for.
		listenerList.add(StudySelectionListener.class, listener);
	}

    
	/** Removes the specified study selection listener so that it no longer receives study selection events
	 * from this viewer. */
	public void removeStudySelectionListener(StudySelectionListener listener) {
		listenerList.remove(StudySelectionListener.class, listener);
	}

    
	/** Notifies all registered study selection listeners that a study or group of studies have been selected in this
	  * viewer. */
	void fireStudySelectionEvent(StudySelectionEvent evt) {
		// getListenerList returns alternating class and listener entries, hence the step of 2 and
		// the cast of element i+1.
		Object[] listeners = listenerList.getListenerList();
		for (int i=0; i < listeners.length; i+=2) {
Utils.println_debug("listener[i]="+listeners[i]);
			// Walking the array forward notifies listeners in the order they were added.
			if (listeners[i] == StudySelectionListener.class)
				((StudySelectionListener)listeners[i+1]).studySelectionChanged(evt);
		}
	}

	
	/**
	 * Holds the parameter controls shown by AppFrame.setParameters for HCA and PCA. It is built
	 * from the current domain's active variables, and its getters read the user's choices after
	 * the dialog returns.
	 */
	class ComparisonVariablesPanel extends JPanel {
		JComboBox subjVarChoice, 
		          dimVarChoice, 
		          valueVarChoice, 
		          sepSubjectsByStudyCombo, 
		          missingValuesPolicyCombo;
		JRadioButton selObsOnlyRadio;
		JCheckBox subjVarExclCheck, dimVarExclCheck;
		/**
		 * getSeparateSubjectsByStudy compares against these exact String instances by identity.
		 * This works because the combo holds these same objects.
		 */
		final String SUBJECTS_QUALIFIED_BY_STUDY = "separated by study",
                     SUBJECTS_NOT_QUALIFIED_BY_STUDY = "combined across studies";
		private static final long serialVersionUID = 1L;
		
		public ComparisonVariablesPanel() {
			super(new BorderLayout());
			JPanel opts_pnl = new JPanel(null);
			opts_pnl.setLayout(new BoxLayout(opts_pnl, BoxLayout.Y_AXIS));
			
			List<Variable> active_vars_plus_null = new ArrayList<Variable>();
			// A leading null entry lets each variable combo express "no choice". Because JComboBox
			// selects its first entry by default, it is also the starting selection.
			active_vars_plus_null.add(null);
			active_vars_plus_null.addAll(getActiveVariables(getDomain()));
			Object[] vars_choices = active_vars_plus_null.toArray();
			JPanel comparison_vars_pnl = new JPanel(null);
			comparison_vars_pnl.setLayout(new BoxLayout(comparison_vars_pnl, BoxLayout.Y_AXIS));
			comparison_vars_pnl.setBorder(BorderFactory.createTitledBorder("Comparison Variables"));
			JPanel subj_var_pnl = new JPanel(new FlowLayout());
			subj_var_pnl.add(subjVarChoice = new JComboBox(vars_choices));
			sepSubjectsByStudyCombo = new JComboBox(new String[] { SUBJECTS_QUALIFIED_BY_STUDY, SUBJECTS_NOT_QUALIFIED_BY_STUDY } );
            // The study separation choice is only offered when more than one study is present.
            if (getStudyIds().size() > 1) {
                sepSubjectsByStudyCombo.setSelectedItem(SUBJECTS_QUALIFIED_BY_STUDY);
                subj_var_pnl.add(sepSubjectsByStudyCombo);
            }
            else {
            	// The hidden combo is still read by getSeparateSubjectsByStudy. With one study or
            	// none, it always yields false and no STUDYID qualifier is exported.
            	sepSubjectsByStudyCombo.setSelectedItem(SUBJECTS_NOT_QUALIFIED_BY_STUDY);
            }
            comparison_vars_pnl.add(subj_var_pnl);
			comparison_vars_pnl.add(new JLabel("versus"));
			JPanel dim_var_pnl = new JPanel(new FlowLayout());
			dim_var_pnl.add(dimVarChoice = new JComboBox(vars_choices));
            comparison_vars_pnl.add(dim_var_pnl);
            opts_pnl.add(comparison_vars_pnl);
            JPanel val_vars_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			val_vars_pnl.add(new JLabel(" with values from "));
			// The value combo's entries come from Analytics.numericFirst over the same list,
			// including the null entry, rather than in plain active-variable order.
			valueVarChoice = new JComboBox(Analytics.numericFirst(active_vars_plus_null).toArray());
			val_vars_pnl.add(valueVarChoice);
			comparison_vars_pnl.add(val_vars_pnl);
			
			// Set the initial comparison variable selections - simplistic approach for now
			Func<Domain, Analytics.AnalysisVariables> def_analysis_vars_fun = getDefaultAnalysisVariablesByDomainFunction();
			if (def_analysis_vars_fun != null) {
				// getDomain() is non-null here because both callers check it first.
				// setSelectedItem only changes the selection when the default variable matches an
				// entry already in the combo.
				Analytics.AnalysisVariables analysis_vars = def_analysis_vars_fun.apply(getDomain());
				if (analysis_vars != null) {
					if (analysis_vars.getSubjectVariable() != null)
						subjVarChoice.setSelectedItem(analysis_vars.getSubjectVariable());
					// Only the first test variable is used; for "pg" and "pp" domains that is the
					// marker identifier when one was found.
					if (analysis_vars.getTestVariables().size() > 0)
						dimVarChoice.setSelectedItem(analysis_vars.getTestVariables().get(0));
					if (analysis_vars.getNumericValueVariable() != null)
						valueVarChoice.setSelectedItem(analysis_vars.getNumericValueVariable());
				}
			}
			
			Set<Obs> sel_obs = getSelectedObs(); 
			ButtonGroup bg = new ButtonGroup();
			JPanel all_or_sel_pnl = new JPanel(new FlowLayout());
			all_or_sel_pnl.setBorder(BorderFactory.createEtchedBorder());
			JRadioButton all_obs_rbtn = new JRadioButton("all");
			selObsOnlyRadio = new JRadioButton("selected");
            bg.add(all_obs_rbtn);
            bg.add(selObsOnlyRadio);
            selObsOnlyRadio.setSelected(false);
            all_obs_rbtn.setSelected(true);
            all_or_sel_pnl.add(all_obs_rbtn);
            all_or_sel_pnl.add(selObsOnlyRadio);
            // The all/selected choice appears only when observations are selected. Otherwise "all"
            // stays selected and getIncludeSelectedObsOnly returns false.
            if (sel_obs.size() > 0) {
                JPanel obs_sel_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
                obs_sel_pnl.add(new JLabel("including "));
                obs_sel_pnl.add(all_or_sel_pnl);
                obs_sel_pnl.add(new JLabel(" observations in "+getDomain()+"."));
                opts_pnl.add(obs_sel_pnl);
            }
            
            JPanel subj_excl_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
            subj_excl_pnl.add(subjVarExclCheck = new JCheckBox("Drop any first variable value having a missing data value."));
			opts_pnl.add(subj_excl_pnl);
			JPanel dim_excl_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			dim_excl_pnl.add(dimVarExclCheck = new JCheckBox("Drop any second variable value having a missing data value."));
			opts_pnl.add(dim_excl_pnl);
			
			// Keep the exclusion check box wording in line with the chosen variables.
			ActionListener excl_wording_al = new ActionListener() {
				// The check box texts are rebuilt with the chosen variable names, falling back to
				// generic wording when a combo holds null.
				public void actionPerformed(ActionEvent ae) {
					Variable subj_var = (Variable)subjVarChoice.getSelectedItem();
					subjVarExclCheck.setText("Drop any " +(subj_var!=null?subj_var.getName():"first variable value")+" having a missing data value.");
					Variable dim_var = (Variable)dimVarChoice.getSelectedItem();
					dimVarExclCheck.setText("Drop any " +(dim_var!=null?dim_var.getName():"second variable value")+" having a missing data value.");
				}
			};
            subjVarChoice.addActionListener(excl_wording_al);
            dimVarChoice.addActionListener(excl_wording_al);
            // Calling the listener once with a null event sets the initial wording to match the
            // default selections made above.
            excl_wording_al.actionPerformed(null);
            add(opts_pnl, BorderLayout.CENTER);
		}
		public Variable getSubjectVariable() {
			return (Variable)subjVarChoice.getSelectedItem();
		}
		public Variable getDimensionVariable() {
			return (Variable)dimVarChoice.getSelectedItem();
		}
		public Variable getValueVariable() {
			return (Variable)valueVarChoice.getSelectedItem();
		}
		public boolean getSeparateSubjectsByStudy() {
			return sepSubjectsByStudyCombo.getSelectedItem()==SUBJECTS_QUALIFIED_BY_STUDY;
		}
		public boolean getOmitSubjectsWithMissingValues() {
			return subjVarExclCheck.isSelected();
		}
		public boolean getOmitDimensionsWithMissingValues() {
			return dimVarExclCheck.isSelected();
		}
		public boolean getIncludeSelectedObsOnly() {
            return selObsOnlyRadio.isSelected();			
		}
	}
	
		
	/**
	 * Carries a set of study ids for study selection listeners. The constructor stores the given
	 * set reference as is.
	 */
	public class ATStudySelectionEvent extends StudySelectionEvent { 
        private Set<Long> sel_study_ids;
        
        public ATStudySelectionEvent(Object source, Set<Long> initial_sel_study_ids) {
        	super(source);
        	sel_study_ids = initial_sel_study_ids;
        }
        
        public Set<Long> getSelectedStudyIds() {
        	return sel_study_ids;
        }
    }
}
