/*
 * Shows the SDTM studies the current user may access in a sortable, searchable spreadsheet, with
 * tabs below listing the experiments and hybridizations whose samples reference the selected
 * studies. The constructor builds the studies query with getStudiesQuery, runs it synchronously,
 * and caches each study's access level, name and subject variable in maps keyed by study ID. The
 * search panel, the exps and hybs scrollers and both actions must be created after studiesTES,
 * because each registers a listener on its selection model. Those listeners narrow reserved filter
 * slots and relaunch queries. Static helpers open new panel windows, delete studies in one
 * transaction, and fetch minimum access levels; an instance method exports each study's stored
 * blob to a file.
 */
package NCTR.app.arraytrack.vs2.cdisc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DatabaseContentsTree;
import NCTR.app.arraytrack.vs2.HybToxDataPanel;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.DefaultVariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.VariablesManager;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.database.schema.Schema;
import NCTR.util.FileUtilities;
import NCTR.util.Func;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * Also acts as a StudySelectionListener, so an observation viewer opened from this panel can open
 * a fresh studies window showing whatever the viewer selects.
 */
public class StudiesPanel extends JPanel implements StudySelectionListener
{
	// table edit scroller callers use to view and modify the list of studies
	// the user is currently allowed to access and manipulate
	TableEditScroller studiesTES;

	/**
	 * Experiments whose hybridizations use samples from the selected studies; refiltered and
	 * requeried on each completed studies selection change.
	 */
	TableEditScroller expsTES;
	/**
	 * Hybridizations whose first or second sample belongs to a selected study; refiltered the same
	 * way as expsTES.
	 */
	TableEditScroller hybsTES;
	/**
	 * Tab 0 holds the experiments and tab 1 the hybridizations; the query listeners rewrite these
	 * titles by those fixed indexes to show loading state and row counts.
	 */
	JTabbedPane expHybsTabbedPane;

	/**
	 * Model column positions of the study name, ID, access level and subject variable, as fixed by
	 * getStudiesQuery; every model read in this class goes through these indexes.
	 */
	ModelColumnIxs modColIxs;

	/**
	 * Filled only once, in the constructor, from the rows loaded then; a later requery of
	 * studiesTES does not change these three maps.
	 */
	Map<Long,StudyAccess.AccessLevel> accessLevelsByStudyId;
	Map<Long,String> studyNamesByStudyId;
	Map<Long,String> subjIdVarsByStudyId;

	/**
	 * Both actions start disabled and are enabled by selection listeners; the studies context menu
	 * shows them when the table has data rows.
	 */
	Action deleteStudiesAction;
	Action exportOriginalStudiesAction;

	/**
	 * Filter levels reserved on each table so the search and selection filters own their slots and
	 * can be replaced or cleared by setFilter without touching other filters.
	 */
	int searchFilterSlot;
	int expStudiesFilterSlot;
	int hybStudiesFilterSlot;



	/**
	 * Lists every study the user can at least read and allows multiple rows to be selected.
	 */
	public StudiesPanel() throws SQLException
	{
		this(StudyAccess.AccessLevel.READ_ONLY, true);
	}

	/**
	 * Construct an instance of the panel that lists studies in a table edit scroller's
	 * spreadsheet.  The current user's access level to each listed study is shown, and
	 * only studies for which the user has an access level equal to or greater than
	 * access_lvl_threshold are included in the list.
	 * @param access_lvl_threshold see above
	 * @param allow_multiple_selection whether more than one study may be selected at a time
	 * @throws SQLException
	 */
	public StudiesPanel(StudyAccess.AccessLevel access_lvl_threshold, boolean allow_multiple_selection) throws SQLException
	{
		// The splitter holds the studies spreadsheet on top (index 0) and the exps/hybs tabs below
		// (index 1).
		super(new BorderLayout());

		JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		add(splitter, BorderLayout.CENTER);

		// Study ID column in results set must be 1
		Pair<String,ModelColumnIxs> studies_qry_pair = getStudiesQuery(access_lvl_threshold);
		String studies_qry = studies_qry_pair.fst();
		modColIxs = studies_qry_pair.snd();

		// The context menu is built when it is shown, after the constructor has assigned both
		// action fields, so the actions added here are never null; they are offered only when
		// getDataRowsRange reports a first data row other than -1.
		TableEdit studies_te =
			new TableEdit(studies_qry, "Studies", ArrayTrackDesk.getSharedInstance().getConnectAbility())
			{
				@Override
				public JPopupMenu getMainContextMenu()
				{
					JPopupMenu menu = super.getMainContextMenu();

					if(getDataRowsRange().fst() != -1)
					{
						menu.add(deleteStudiesAction);
						menu.add(exportOriginalStudiesAction);
					}

					return menu;
				}
			};

		// Make sure the studies are initially sorted
		// by Study ID (which is always in column 1)
		int idx = studies_te.getColumnIndex("STUDY_ID");
		// If the column is not found (-1), the table keeps the query's own row order; new
		// boolean[1] passes a single false flag for the one ordered column.
		if(-1 != idx)
		{
			studies_te.setSortingForColumn(idx, 1);
			studies_te.setOrderByColumns(new int[]{idx}, new boolean[1]);
		}

		studiesTES = new TableEditScroller(studies_te);
		if(!allow_multiple_selection)
		{
			// With single selection, getSelectedStudies returns at most one ID.
			studiesTES.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		// Hides the access level column only in the view; the model keeps it, so accessLvlModColIx
		// still reads it below. This uses the view column at the model index, which matches only
		// while no earlier column has been removed or moved.
		studiesTES.getTable().removeColumn(studiesTES.getTable().getColumnModel().getColumn(modColIxs.accessLvlModColIx));
		studiesTES.setPreferredSize(new Dimension(650, 275));

		// Runs synchronously so the loop below can read every loaded row.
		studiesTES.getTable().doQueryAndWaitForCompletion();

		splitter.add(studiesTES, 0);


		// Save all access levels by study ID, for later.
		//
		TableModel tmod = studiesTES.getTable().getModel();
		accessLevelsByStudyId = new HashMap<Long,StudyAccess.AccessLevel>();
		studyNamesByStudyId = new HashMap<Long,String>();
		subjIdVarsByStudyId = new HashMap<Long,String>();
		// Numeric columns arrive as BigDecimal, so IDs and levels are converted with longValue and
		// intValue. Q1 groups by study ID, so each ID appears once and no map entry is
		// overwritten.
		int first_data_rix = studiesTES.getTable().getFirstDataRowIndex();
		int last_data_rix = studiesTES.getTable().getLastDataRowIndex();
		// -1 means the query returned no rows, leaving all three maps empty.
		if(first_data_rix != -1)
		{
			for(int rix = first_data_rix; rix <= last_data_rix; ++rix)
			{
				long study_id = ((BigDecimal)tmod.getValueAt(rix, modColIxs.studyIdModColIx)).longValue();
				StudyAccess.AccessLevel access_lvl =
					StudyAccess.accessLevelFromInt(((BigDecimal)tmod.getValueAt(rix, modColIxs.accessLvlModColIx)).intValue());
				String study_name = (String)tmod.getValueAt(rix, modColIxs.studyNameModColIx);
				String subj_var = (String)tmod.getValueAt(rix, modColIxs.subjectVarModColIx);
				accessLevelsByStudyId.put(study_id, access_lvl);
				studyNamesByStudyId.put(study_id, study_name);
				subjIdVarsByStudyId.put(study_id, subj_var);
			}
		}



		// createSearchPanel reserves a filter slot on studiesTES and embeds its toolbar, so
		// studiesTES must already exist.
		add(createSearchPanel(), BorderLayout.NORTH);


		// set up delete studies action
		deleteStudiesAction = createDeleteStudiesAction();
		// set up export original file action
		exportOriginalStudiesAction = createExportOriginalStudiesAction();




		// createExpsTES and createHybsTES assign the scroller fields themselves and return them.
		// Their query listeners write to expHybsTabbedPane, assigned a few lines below, so neither
		// table may start a query before that assignment.
		expsTES = createExpsTES();
		expsTES.setPreferredSize(new Dimension(650, 200));
		JPanel exps_pnl = new JPanel(new BorderLayout());
		exps_pnl.setBorder(BorderFactory.createTitledBorder("Experiments Referencing Selected Studies Above"));
		exps_pnl.add(createExpsToolBarPanel(), BorderLayout.NORTH);
		exps_pnl.add(expsTES, BorderLayout.CENTER);

		hybsTES = createHybsTES();
		hybsTES.setPreferredSize(new Dimension(650, 200));
		JPanel hybs_pnl = new JPanel(new BorderLayout());
		hybs_pnl.setBorder(BorderFactory.createTitledBorder("Hybridizations Referencing Selected Studies Above"));
		hybs_pnl.add(hybsTES, BorderLayout.CENTER);

		expHybsTabbedPane = new JTabbedPane();
		expHybsTabbedPane.setPreferredSize(new Dimension(655, 210));
		// Tab order here must match the fixed indexes 0 and 1 used in the query listeners'
		// setTitleAt calls.
		expHybsTabbedPane.insertTab("Exps", null, exps_pnl, null, 0);
		expHybsTabbedPane.insertTab("Hybs", null, hybs_pnl, null, 1);
		splitter.add(expHybsTabbedPane, 1);



		listenerList = new EventListenerList();
	}

	/**
	 * Create a panel with the studies toolbar, a search text field, a "Search" button,
	 * and "case sensitive" and "search individual observations" checkboxes.
	 * Return the completed panel.
	 */
	JPanel createSearchPanel()
	{
		// Takes a free filter level and reserves it so the search filter does not collide with
		// filters set on other levels.
		searchFilterSlot = studiesTES.getTable().getUnusedFilterLevel();
		studiesTES.getTable().reserveFilterLevel(searchFilterSlot);

		final JPanel search_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		search_pnl.setBorder(BorderFactory.createTitledBorder("Search Studies"));
		search_pnl.add(studiesTES.getToolBar());
		final JTextField search_text = new JTextField(15);
		search_pnl.add(search_text);
		final JButton search_btn = new JButton("Search");
		search_pnl.add(search_btn);
		final JCheckBox case_sensitive_check = new JCheckBox("case sensitive");
		final JCheckBox search_obs_check = new JCheckBox("search individual observations");
		search_pnl.add(case_sensitive_check);
		search_pnl.add(search_obs_check);

		search_btn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// If the user did not enter anything, clear the filter.  Otherwise, get the
					// text entered by the user and use it in a wild-card style search.
					//
					String search_str = search_text.getText().trim();
					boolean case_sensitive = case_sensitive_check.isSelected();
					boolean search_obs = search_obs_check.isSelected();
					// Blank or whitespace-only text removes the search filter, and the relaunched
					// query then shows every accessible study.
					if(search_str.length() == 0)
					{
						studiesTES.setFilter(searchFilterSlot, null, null);
					}
					else
					{
						// The qualifier, when configured, maps a bare SDTM table name to its
						// qualified form; without one the bare names are used.
						Func<String,String> sdtm_name_qualifier =
							ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier();
						String obs_tname = sdtm_name_qualifier != null ? sdtm_name_qualifier.apply("Observation") : "Observation";
						String obsvar_tname = sdtm_name_qualifier != null ? sdtm_name_qualifier.apply("Observation_Variable") :
							"Observation_Variable";


						// Match the study name, the study parameter values, and optionally
						// the values of all other observations.
						String filter =
							(case_sensitive ? "Q1.Study_Name" : "UPPER(Q1.Study_Name)") +
							" LIKE '%" +
							SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) +
							"%'" +
							" OR Q1.Study_ID IN\n" +
							"(SELECT o.studyid AS studyid\n" +
							"FROM " + obs_tname + " o\n" +
							"INNER JOIN " + obsvar_tname + " ov ON (o.obsId = ov.obsId)\n" +
							"WHERE\n" +
							"(o.domainCode = 'SS' AND ov.varName = 'SSVAL'" +
							(search_obs ? " OR o.domainCode <> 'SS'" : "") +
							")" +
							"\nAND " +
							(case_sensitive ? "ov.varValue" : "UPPER(ov.varValue)") +
							" LIKE '%" +
							SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) +
							"%')";

						studiesTES.setFilter(
							searchFilterSlot, filter, "Study parameters " + (search_obs ? "and observations " : "") + "search for \"" + search_str + "\"");
					}
					// Relaunches in both branches so the table reflects the new or cleared filter.
					studiesTES.launchQuery();
				}
			});
		search_text.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Pressing Enter in the text field runs the same search as the button.
					search_btn.doClick();
				}
			});

		return search_pnl;
	}

	/**
	 * Builds the experiments toolbar whose button selects, in the database contents tree, the
	 * datasets of the chosen type belonging to the selected experiments.
	 */
	protected JPanel createExpsToolBarPanel()
	{
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));

		JButton sel_dsets_btn = new JButton("Select Exp Datasets", ImageIcons.getArrayIcon());
		pnl.add(sel_dsets_btn);
		pnl.add(new JLabel("of type"));
		final JComboBox dset_types_combo = new JComboBox(new String[]{"any", "raw", "normalized"});
		pnl.add(dset_types_combo);

		sel_dsets_btn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// The selection is read from the loaded rows, so a running query would give
					// partial results; the user is told to wait instead.
					if(!expsTES.getTable().isQueryInProgress())
					{
						DatabaseContentsTree tree = ArrayTrackDesk.getSharedInstance().getDatabaseContentsTree();
						// Clears any previous tree selection so only the datasets chosen here end
						// up selected.
						tree.clearSelection();

						String dset_type = (String)dset_types_combo.getSelectedItem();
						if(dset_type == null)
						{
							// The combo always starts with "any" selected, so null arises only if
							// nothing is selected; "raw" is then used.
							dset_type = "raw";
						}

						// With no experiment rows selected, every loaded row is selected, so the
						// tree receives all listed experiments.
						if(expsTES.getTable().getSelectedDataRowIndexes().size() == 0)
						{
							expsTES.getTable().selectAll();
						}

						tree.selectDataSetsInExps(getSelectedExps(), dset_type);
					}
					else
					{
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Please wait for the experiments spreadsheet to finish loading before " +
							"invoking this function.",
							"Experiments Spreadsheet Loading", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});

		return pnl;
	}

	protected TableEditScroller createExpsTES() throws SQLException
	{
		Schema schema = ArrayTrackDesk.getSharedInstance().getSchema();
		// Builds the experiments scroller over the schema's EXP fields with the shared connection;
		// the field assignment here is what the query listeners below read.
		expsTES = new TableEditScroller(
			"EXP",
			schema.getFieldsForTable(schema.getName() + ".EXP"),
			schema.getTableToDisplayFieldsMap(),
			null,
			1409,
			Integer.MAX_VALUE, ArrayTrackDesk.getSharedInstance().getConnectAbility());

		expStudiesFilterSlot = expsTES.getTable().getUnusedFilterLevel();
		expsTES.getTable().reserveFilterLevel(expStudiesFilterSlot);
		// Starts with the same placeholder filter the listener applies when nothing is selected,
		// so the tab begins in the "no studies selected" state.
		expsTES.setFilter(expStudiesFilterSlot, "main.expid IS NULL", "no studies selected");

		expsTES.getTable().addQueryListener(new QueryListener()
			{
				public void queryStarted(QueryEvent qe)
				{
					expHybsTabbedPane.setTitleAt(0, "Exps ( Loading... )");
				}
				public void queryFinished(QueryEvent qe)
				{
					Pair<Integer,Integer> range = expsTES.getTable().getDataRowsRange();
					// The title count is the difference of the range ends; for example a range of
					// (3, 10) gives "Exps ( 7 )".
					expHybsTabbedPane.setTitleAt(0, "Exps ( " + (range.snd() - range.fst()) + " )");
				}
				public void queryInterrupted(QueryEvent qe){}
				public void queryFailed(QueryEvent qe){}
				public void recordCountingFinished(QueryEvent qe){}
			});

		ListSelectionListener studies_sel_listener = new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent lse)
				{
					// Skips intermediate events while a selection is being dragged, so the filter
					// is rebuilt and the query launched once per finished change.
					if(!lse.getValueIsAdjusting())
					{
						Set<Long> sel_studies = getSelectedStudies();
						if(sel_studies.size() == 0)
						{
							expsTES.setFilter(expStudiesFilterSlot, "main.expid IS NULL", "no studies selected");
						}
						else
						{
							// Collects experiment IDs through either sample slot of each
							// hybridization, limited to experiments the user can read; for
							// selected studies 5 and 7, each branch tests s.sdtmstudyid against
							// the list built by sqlInList from {5, 7}, and UNION merges
							// duplicates.
							String sel_studies_filter =
								"main.expid IN (\n" +
									"SELECT h.expid FROM Hybridization h INNER JOIN Sample s ON (s.sampleid = h.sampleid1)\n" +
									" WHERE h.expid IN (" + ArrayTrackDesk.getSharedInstance().getReadableExpIdsQuery() + ")\n" +
									" AND " + SQLUtils.sqlInList("s.sdtmstudyid", sel_studies) + "\n" +
									"UNION\n" +
									"SELECT h.expid FROM Hybridization h INNER JOIN Sample s ON (s.sampleid = h.sampleid2)\n" +
									" WHERE h.expid IN (" + ArrayTrackDesk.getSharedInstance().getReadableExpIdsQuery() + ")\n" +
									" AND " + SQLUtils.sqlInList("s.sdtmstudyid", sel_studies) + "\n" +
								")";
							expsTES.setFilter(expStudiesFilterSlot, sel_studies_filter,
								"Experiments referencing " + sel_studies.size() + " selected studies");
						}

						expsTES.launchQuery();
					}
				}
			};

		studiesTES.getTable().getSelectionModel().addListSelectionListener(studies_sel_listener);


		return expsTES;
	}

	/**
	 * Convenience function to create the hybridizations table edit scroller
	 * showing the hybs that reference the currently selected studies.
	 *
	 * @return the newly-created hybridizations table edit scroller
	 * @throws SQLException
	 */
	protected TableEditScroller createHybsTES() throws SQLException
	{
		// The hybridizations scroller runs on its own newly opened connection rather than the
		// shared ConnectAbility used by the studies and experiments tables.
		ConnectAbility conn_ability =
			new ConnectAbility(ArrayTrackDesk.getSharedInstance().getNewConnection(), ArrayTrackDesk.getSharedInstance().getConnStr());
		hybsTES = HybToxDataPanel.createHybsTES(conn_ability, HybToxDataPanel.SampleInformationExtent.SAMPLES_ONLY);
		// The filters below refer to the outer hybridization table by this alias; inside the
		// subqueries "h" names the subquery's own table.
		String hybalias = "h";

		hybStudiesFilterSlot = hybsTES.getTable().getUnusedFilterLevel();
		hybsTES.getTable().reserveFilterLevel(hybStudiesFilterSlot);
		hybsTES.setFilter(hybStudiesFilterSlot, hybalias + ".hybid IS NULL", "no studies selected");

		hybsTES.getTable().addQueryListener(new QueryListener()
			{
				public void queryStarted(QueryEvent qe)
				{
					expHybsTabbedPane.setTitleAt(1, "Hybs ( Loading... )");
				}
				public void queryFinished(QueryEvent qe)
				{
					Pair<Integer,Integer> range = hybsTES.getTable().getDataRowsRange();
					// Same count arithmetic as the experiments tab, written into tab 1.
					expHybsTabbedPane.setTitleAt(1, "Hybs ( " + (range.snd() - range.fst()) + " )");
				}
				public void queryInterrupted(QueryEvent qe){}
				public void queryFailed(QueryEvent qe){}
				public void recordCountingFinished(QueryEvent qe){}
			});

		ListSelectionListener studies_sel_listener = new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent lse)
				{
					if(!lse.getValueIsAdjusting())
					{
						Set<Long> sel_studies = getSelectedStudies();
						if(sel_studies.size() == 0)
						{
							hybsTES.setFilter(hybStudiesFilterSlot, hybalias + ".hybid IS NULL", "no studies selected");
						}
						else
						{
							// Selects hybridization IDs whose first or second sample belongs to a
							// selected study, with UNION removing hybs found through both slots.
							String sel_studies_filter =
								hybalias + ".hybid IN (\n" +
									"SELECT h.hybid FROM Hybridization h INNER JOIN Sample s ON (s.sampleid = h.sampleid1)\n" +
									" WHERE " + SQLUtils.sqlInList("s.sdtmstudyid", sel_studies) + "\n" +
									"UNION\n" +
									"SELECT h.hybid FROM Hybridization h INNER JOIN Sample s ON (s.sampleid = h.sampleid2)\n" +
									" WHERE " + SQLUtils.sqlInList("s.sdtmstudyid", sel_studies) + ")";
							hybsTES.setFilter(hybStudiesFilterSlot, sel_studies_filter,
								"Hybridizations referencing " + sel_studies.size() + " selected studies");
						}

						hybsTES.launchQuery();
					}
				}
			};

		studiesTES.getTable().getSelectionModel().addListSelectionListener(studies_sel_listener);


		return hybsTES;
	}

	/**
	 * Returns the map's key view: every study ID loaded at construction, whatever its level, and
	 * removing from it removes the map entry.
	 */
	public Set<Long> getAccessibleStudies()
	{
		return accessLevelsByStudyId.keySet();
	}

	/**
	 * Builds a new set on each call from the selected data rows' study ID cells; empty when
	 * nothing is selected.
	 */
	public Set<Long> getSelectedStudies()
	{
		Set<Long> study_ids = new HashSet<Long>();
		TableModel tmod = studiesTES.getTable().getModel();
		for(int rix : studiesTES.getTable().getSelectedDataRowIndexes())
		{
			study_ids.add(((BigDecimal)tmod.getValueAt(rix, modColIxs.studyIdModColIx)).longValue());
		}
		return study_ids;
	}

	/**
	 * Replaces the selection with the rows whose study ID is in study_ids; IDs not in the table
	 * are ignored, and nothing happens when the table has no data rows. Each added row changes the
	 * selection model, so the selection listeners registered by this class react to each one.
	 */
	public void setSelectedStudies(Set<Long> study_ids)
	{
		TableEdit studies_te = studiesTES.getTable();
		if(studies_te.getFirstDataRowIndex() != -1)
		{
			studies_te.clearSelection();
			int last_data_rix = studies_te.getLastDataRowIndex();
			TableModel tmod = studies_te.getModel();
			for(int rix = studies_te.getFirstDataRowIndex(); rix <= last_data_rix; ++rix)
			{
				long study_id = ((BigDecimal)tmod.getValueAt(rix, modColIxs.studyIdModColIx)).longValue();
				if(study_ids.contains(study_id))
				{
					studies_te.addRowSelectionInterval(rix, rix);
				}
			}
		}
	}

	/**
	 * Returns null for an ID that was not loaded at construction.
	 */
	public String getStudyName(long study_id)
	{
		return studyNamesByStudyId.get(study_id);
	}

	public StudyAccess.AccessLevel getAccessLevel(long study_id)
	{
		return accessLevelsByStudyId.get(study_id);
	}

	public String getSubjectVariableName(long study_id)
	{
		return subjIdVarsByStudyId.get(study_id);
	}

	/**
	 * Names are collected in a set, so two selected studies with the same name yield one entry,
	 * and a study with no cached name contributes null.
	 */
	public Set<String> getSelectedStudyNames()
	{
		Set<String> study_names = new HashSet<String>();
		for(long study_id : getSelectedStudies())
		{
			study_names.add(getStudyName(study_id));
		}
		return study_names;
	}

	public Set<Long> getSelectedExps()
	{
		Set<Long> exp_ids = new HashSet<Long>();
		DatabaseTableModel tmod = expsTES.getTable().getModel();
		// The EXPID model column is found by field name, since its position depends on the
		// schema's field list.
		int expid_mcix = tmod.getColumnIndexForFieldName("EXPID");
		for(int rix : expsTES.getTable().getSelectedDataRowIndexes())
		{
			exp_ids.add(((BigDecimal)tmod.getValueAt(rix, expid_mcix)).longValue());
		}
		return exp_ids;
	}

	/**
	 * Finds the minimum access level for all selected studies.  Returns {@code NONE}
	 * as soon as any study with no access level assigned is found.  If no studies
	 * are selected, returns {@code NONE}.  Otherwise, compares all access levels and
	 * returns the lowest level found.
	 * @return see above
	 */
	public StudyAccess.AccessLevel getMinimumAccessLevelForSelectedStudies()
	{
		StudyAccess.AccessLevel min_access_lvl = null;
		// Enum compareTo follows declaration order, so the smallest level among the selected
		// studies wins; for example selecting one READ_WRITE study and one READ_ONLY study gives
		// whichever is declared first. A null level (study not in the map) or NONE ends the loop
		// at once.
		for(long study_id : getSelectedStudies())
		{
			StudyAccess.AccessLevel access_lvl = getAccessLevel(study_id);
			if(access_lvl == null || access_lvl == StudyAccess.AccessLevel.NONE)
			{
				return StudyAccess.AccessLevel.NONE;
			}
			else if(min_access_lvl == null || access_lvl.compareTo(min_access_lvl) < 0)
			{
				min_access_lvl = access_lvl;
			}
		}
		return min_access_lvl != null ? min_access_lvl : StudyAccess.AccessLevel.NONE;
	}

	/**
	 * Computes, for the given studies, the lowest of each study's highest StudyAccess level
	 * granted to the current user or to '*ALL*'. Studies with no matching rows produce no group
	 * and so do not affect the minimum; null is returned when no rows come back at all.
	 */
	public static StudyAccess.AccessLevel fetchMinimumAccessLevelForStudies(Set<Long> study_ids) throws SQLException
	{
		String username_uc = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
		String access_lvl_by_study_qry =
			"SELECT MAX(sa.accessLevel) access_level\n" +
			"FROM StudyAccess sa\n" +
			"WHERE sa.userName IN ('" + SQLUtils.escapeQuotes(username_uc) + "','*ALL*')\n" +
			"  and " + SQLUtils.sqlInList("sa.studyid", study_ids) + "\n" +
			"GROUP BY sa.studyid";

		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			stmt = conn.createStatement();
			ResultSet access_lvl_by_study_rs = stmt.executeQuery(access_lvl_by_study_qry);
			Integer min = null;
			// Each row is one study's maximum level; the loop keeps the smallest. For example,
			// study 5 with levels 1 (user) and 2 ('*ALL*') yields 2, study 7 yields 1, and the
			// result is the level for 1.
			while(access_lvl_by_study_rs.next())
			{
				int lvl = access_lvl_by_study_rs.getInt(1);
				if(min == null)
				{
					min = lvl;
				}
				else if(lvl < min)
				{
					min = lvl;
				}
			}
			return min != null ? StudyAccess.accessLevelFromInt(min) : null;
		}
		finally
		{
			// Close all connections and statements.
			//
			try { if(stmt != null) stmt.close(); } catch(SQLException se){System.err.println(se);}
			// The connection was opened by this method, so it is closed here; closing the
			// statement also closes its result set under JDBC.
			try { if(conn != null) conn.close(); } catch(SQLException se){System.err.println(se);}
		}

	}

	/**
	 * Returns the selected study IDs grouped by subject variable name.
	 * @return see above
	 */
	public Map<String,Set<Long>> partitionSelectedStudiesBySubjectVariableName()
	{
		// Studies whose cached subject variable is null are grouped under a null key, which
		// HashMap allows.
		Map<String,Set<Long>> studyids_by_subjvar = new HashMap<String,Set<Long>>();
		for(long study_id : getSelectedStudies())
		{
			String subjvar = getSubjectVariableName(study_id);
			Set<Long> study_ids = studyids_by_subjvar.get(subjvar);
			if(study_ids == null)
			{
				studyids_by_subjvar.put(subjvar, study_ids = new HashSet<Long>());
			}
			study_ids.add(study_id);
		}

		return studyids_by_subjvar;
	}

	/**
	 * Shows a new studies panel window without the observation viewer.
	 * @param initial_sel_study_ids studies to select initially - may be null
	 */
	public static void showNewStudiesPanelWindow(Set<Long> initial_sel_study_ids)
	{
		// Opens only the studies window, without the observation viewer.
		showNewStudiesPanelWindow(initial_sel_study_ids, false, true);
	}

	/**
	 * Creates a new studies panel and optionally shows it and an observation viewer.
	 * @param initial_sel_study_ids studies to select initially - may be null
	 * @param showObsViewer whether to show the observation viewer for the selected studies
	 * @param showStudyPnl whether to show the studies panel in a frame
	 */
	public static void showNewStudiesPanelWindow(
		Set<Long> initial_sel_study_ids, boolean showObsViewer, boolean showStudyPnl)
	{
		try
		{
			// The constructor runs the studies query synchronously, so rows are present before
			// setSelectedStudies is called.
			final StudiesPanel studies_pnl = new StudiesPanel();

			// Select the specified studies only, if given.
			//
			Utils.println_debug("Sel studies=" + initial_sel_study_ids);
			if(initial_sel_study_ids != null)
			{
				studies_pnl.setSelectedStudies(initial_sel_study_ids);
			}

			JPanel studies_pnl_wrapper = new JPanel(new BorderLayout());
			studies_pnl_wrapper.add(studies_pnl, BorderLayout.CENTER);
			JToolBar tb = new JToolBar();
			studies_pnl_wrapper.add(tb, BorderLayout.NORTH);
			final JButton view_obs_btn = new JButton("Observations");
			tb.add(view_obs_btn);
			view_obs_btn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						try
						{
							// Passing the panel as listener lets selections made in the viewer
							// open a new studies window through studySelectionChanged.
							studies_pnl.showObsViewer(studies_pnl);
						}
						catch(NoSelectedStudiesException nsse)
						{
							JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"You must select one or more studies for this feature.",
								"Select Studies", JOptionPane.INFORMATION_MESSAGE);
						}
						catch(SQLException se)
						{
							JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"Error while trying to launch observations viewer: " + se.getMessage(),
								"Error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
			tb.addSeparator();

			if(showStudyPnl)
			{
				ArrayTrackDesk.getSharedInstance().showComponentInFrame(studies_pnl_wrapper, "Studies");
				// Scrolls after the frame is shown so the first preselected study is visible.
				studies_pnl.studiesTES.scrollFirstSelectedRowToVisible();
			}

			if(showObsViewer)
			{
				// Throws NoSelectedStudiesException when no initial studies matched, which the
				// catch below reports to the user.
				studies_pnl.showObsViewer(studies_pnl);
			}
		}
		catch(SQLException se)
		{
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"Error while trying to launch studies viewer: " + se.getMessage(),
				"Error", JOptionPane.ERROR_MESSAGE);
		}
		catch(NoSelectedStudiesException e)
		{
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"You must select one or more studies for this feature.",
				"Select Studies", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Display the ATObsViewer armed with the currently selected studies from
	 * the studies panel.
	 * @param listener optional listener to hear about changes in study selection
	 * - may be null
	 * @return the new observation viewer and frame as a Pair object
	 * @throws SQLException
	 * @throws NoSelectedStudiesException if there are no studies currently selected
	 * in the studies panel
	 */
	public Pair<ATObsViewer,JInternalFrame> showObsViewer(StudySelectionListener listener)
		throws SQLException, NoSelectedStudiesException
	{
		// Show the currently selected studies in the observation viewer.
		//
		Set<Long> sel_studies = getSelectedStudies();
		// The viewer needs at least one study, so an empty selection is reported to the caller
		// instead of opening a window.
		if(sel_studies.size() == 0)
		{
			throw new NoSelectedStudiesException();
		}

		Func<String,String> sdtm_name_qualifier = ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier();
		VariablesManager vars_mgr =
			new DefaultVariablesManager(
				sel_studies, ArrayTrackDesk.getSharedInstance().getConnectAbility(), sdtm_name_qualifier);

		StudyAccess.AccessLevel min_acc_lvl = getMinimumAccessLevelForSelectedStudies();
		// getMinimumAccessLevelForSelectedStudies never returns null, so ordinal is always
		// available. Levels below READ_WRITE give option value 0 and READ_WRITE or higher give 1;
		// for example a selection whose minimum is READ_ONLY gives 0.
		int vwr_opts = (min_acc_lvl.ordinal() < StudyAccess.AccessLevel.READ_WRITE.ordinal() ? 0 : 1);
		ATObsViewer obs_vwr = new ATObsViewer(sel_studies, null, vars_mgr, null, null, vwr_opts);
		// Picks the first active domain whose code equals "nst" exactly; if none matches, the
		// viewer's initial domain is kept.
		for(Domain dom : obs_vwr.getActiveDomains())
		{
			if(dom.getDomainCode().equals("nst"))
			{
				obs_vwr.setDomain(dom, true);
				break;
			}
		}

		JInternalFrame f = ArrayTrackDesk.getSharedInstance().showComponentInFrame(obs_vwr, "Obs Viewer");
		// The viewer's own menu bar is installed on its internal frame.
		f.setJMenuBar(obs_vwr.getMenuBar());

		if(listener != null)
		{
			obs_vwr.addStudySelectionListener(listener);
		}

		return Pair.make(obs_vwr, f);
	}

	/**
	 * Delete the specified studies and any referencing observations from the database.  Also delete
	 * any assigned entries in the StudyAccess table.
	 * </p>
	 * If any current ArrayTrack experiment references samples in the specified studies, then the
	 * studies and access assignments are not deleted.
	 * @param sel_studies the studies to be deleted
	 * @return true if the studies were deleted successfully, false otherwise
	 */
	public static boolean promptDeleteStudies(Set<Long> sel_studies)
	{
		// First, make sure the current user has write access.
		//
		StudyAccess.AccessLevel min_acc_lvl = null;
		try
		{
			// Any SQL failure while reading levels cancels the deletion.
			min_acc_lvl = fetchMinimumAccessLevelForStudies(sel_studies);
		}
		catch(SQLException se)
		{
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"Could not fetch access permissions for studies: " + se.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// A null minimum (no StudyAccess rows for the user) is treated the same as insufficient
		// access.
		if(min_acc_lvl != null && min_acc_lvl.ordinal() >= StudyAccess.AccessLevel.READ_WRITE.ordinal())
		{
			Connection conn = null;
			Statement stmt = null;
			boolean committed = false;
			try
			{
				conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
				// Autocommit is off so the three deletes below succeed or fail together; the
				// finally block rolls back whenever commit was not reached.
				conn.setAutoCommit(false);
				stmt = conn.createStatement();

				// Both sample slots are left-joined, so a hybridization counts as referencing when
				// either its first or second sample belongs to a deleted study.
				ResultSet ref_exps_rs = stmt.executeQuery(
					"SELECT DISTINCT e.exptitle \n" +
					"FROM Exp e\n" +
					"INNER JOIN Hybridization h ON (h.expid = e.expid)\n" +
					"LEFT JOIN Sample s1 ON (s1.sampleid = h.sampleid1)\n" +
					"LEFT JOIN Sample s2 ON (s2.sampleid = h.sampleid2)\n" +
					"WHERE " + SQLUtils.sqlInList("s1.sdtmstudyid", sel_studies) +
					" OR " + SQLUtils.sqlInList("s2.sdtmstudyid", sel_studies));
				Set<String> ref_exp_titles = new HashSet<String>();
				while(ref_exps_rs.next())
				{
					ref_exp_titles.add(ref_exps_rs.getString(1));
				}
				if(ref_exp_titles.size() > 0)
				{
					// At most five referencing experiment titles are listed, each on its own
					// indented line.
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"The selected studies cannot be deleted; they are referenced by one or more experiments:\n  " +
						StringUtilities.stringFrom(ListUtilities.take(5, new ArrayList<String>(ref_exp_titles)), "\n  "),
						"Not Deleted", JOptionPane.INFORMATION_MESSAGE);
					return false;
				}

				// Get SDTM schema object names.
				//
				Func<String,String> sdtm_name_qualifier = ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier();
				String obs_tname = sdtm_name_qualifier != null ? sdtm_name_qualifier.apply("Observation") : "Observation";
				String study_tname = sdtm_name_qualifier != null ? sdtm_name_qualifier.apply("Study") : "Study";

				// Wording follows the count: one study gives "Delete Study?", two or more give
				// "Delete Studies?".
				int commit_answer =
					JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
						"Delete the selected stud" + (sel_studies.size() > 1 ? "ies" : "y") + " and contained observations?",
						"Delete Stud" + (sel_studies.size() > 1 ? "ies" : "y") + "?",
						JOptionPane.OK_CANCEL_OPTION);

				if(commit_answer == JOptionPane.OK_OPTION)
				{
					// The three deletes use the same studyid condition and run in this order
					// inside the one transaction.
					String studyid_cond = SQLUtils.sqlInList("studyid", sel_studies);
					stmt.executeUpdate("DELETE FROM StudyAccess WHERE " + studyid_cond);
					stmt.executeUpdate("DELETE FROM " + obs_tname + " WHERE " + studyid_cond);
					stmt.executeUpdate("DELETE FROM " + study_tname + " WHERE " + studyid_cond);
					conn.commit();
					committed = true;
					return true;
				}
			}
			catch(SQLException se)
			{
				se.printStackTrace();
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"Could not delete studies: " + se.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			finally
			{
				// Close all connections and statements.
				//
				try { if(stmt != null) stmt.close(); } catch(SQLException se){System.err.println(se);}
				if(conn != null)
				{
					// Reached without a commit after cancel, the referenced-experiments return or
					// an SQL error; the rollback then discards any partial deletes.
					if(!committed)
					{
						try { conn.rollback(); } catch(SQLException se){JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Could not roll back attempt to delete studies: " + se.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);}
					}
					try { conn.close(); } catch(SQLException se){System.err.println("Trying to close connection: " + se);}
				}
			}
		}
		else
		{
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"You do not have write access to one or more of the selected studies.",
				"Insufficient Access Rights", JOptionPane.INFORMATION_MESSAGE);
		}

		// Reached after a cancelled confirmation or when access is insufficient.
		return false;
	}

	/**
	 * Prompt user to confirm, and if the user agrees, delete the currently-selected studies.
	 * Reload the studies TableEdit if any studies are actually deleted.
	 *
	 */
	public void promptDeleteSelectedStudies()
	{
		// Does nothing with no selection; the studies table is requeried only when
		// promptDeleteStudies reports success.
		Set<Long> sel_studies = getSelectedStudies();
		if(sel_studies.size() > 0)
		{
			boolean studies_deleted = promptDeleteStudies(sel_studies);
			if(studies_deleted)
			{
				studiesTES.launchQuery();
			}
		}
	}

	/**
	 * Writes each selected study's stored DOCUMENTIONZIP blob to a .txt file named after the study
	 * in a directory the user picks.
	 */
	public void promptExportOriginalStudyFiles()
	{
		Set<Long> sel_studies = getSelectedStudies();
		if(sel_studies.size() < 1)
		{
			JOptionPane.showMessageDialog(
				this,
				"There are no studies selected for exporting:",
				"No studies are currently selected - please select one or more studies and try again.",
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Prompt user to enter name of directory to save the original study files to.
		//
		JFileChooser file_dlg = new JFileChooser();
		file_dlg.setDialogTitle("Export to Files");
		file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		Connection conn = null;
		PreparedStatement pstmt = null;
		if(file_dlg.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				// The separator is appended so each file name can be concatenated directly onto
				// the directory path.
				String dir = file_dlg.getSelectedFile().getCanonicalPath() + File.separator;

				conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
				Func<String,String> sdtm_qualifier = ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier();
				String study_table_name = sdtm_qualifier != null ? sdtm_qualifier.apply("STUDY") : "STUDY";
				// One prepared statement is reused, rebinding the study ID for each selected
				// study.
				pstmt = conn.prepareStatement("SELECT STUDYNAME, DOCUMENTIONZIP FROM " + study_table_name + " WHERE STUDYID = ?");
				ResultSet rs = null;

				for(long study_id : sel_studies)
				{
					pstmt.setLong(1, study_id);

					rs = pstmt.executeQuery();
					rs.next();
					String study_name = rs.getString("STUDYNAME");
					Blob blob = rs.getBlob("DOCUMENTIONZIP");

					if(blob == null)
					{
						JOptionPane.showMessageDialog(
							this,
							"No original file saved by earlier study: \n" + study_name,
							"Error Reading Original File",
							JOptionPane.ERROR_MESSAGE);
					}
					else
					{
						// The study name is made into a legal file name and given a .txt
						// extension.
						File file = new File(dir + FileUtilities.toLegalFileName(study_name) + ".txt");

						if(file.exists())
						{
							// 1 is JOptionPane.NO_OPTION; answering No skips this study and leaves
							// the existing file as it is.
							if(1 == JOptionPane.showConfirmDialog(
								this,
								file.getName() + " exists. Overwrite?",
								"Confirm Save as", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
							{
								continue;
							}
						}

						FileUtilities.writeBlobToFile(blob, file, false);
					}
				}
			}
			catch(Throwable t)
			{
				JOptionPane.showMessageDialog(
					this,
					"There was an error writing to the file:\n" + t.getMessage(),
					"Error Writing File",
					JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				// Close all used resources and connections.
				//
				if(pstmt != null){ try { pstmt.close(); } catch(SQLException se){System.err.println(se);} }
				if(conn != null){ try { conn.close(); } catch(SQLException se){System.err.println("Trying to close connection: " + se);} }
			}
		}
	}

	/**
	 * Return an action that, when invoked, prompts for and deletes the currently
	 * selected studies from the database.
	 * @return see above
	 */
	public Action createDeleteStudiesAction()
	{
		// Runs promptDeleteSelectedStudies, which does nothing when no study is selected.
		Action action = new AbstractAction("Delete Studies")
		{
			public void actionPerformed(ActionEvent ae)
			{
				promptDeleteSelectedStudies();
			}
		};

		action.setEnabled(false);
		studiesTES.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent lse)
				{
					// Enabled exactly when at least one data row is selected; this listener does
					// not skip adjusting events, so it tracks a drag as it happens.
					action.setEnabled(studiesTES.getTable().getSelectedDataRowIndexes().size() > 0);
				}
			});

		return action;
	}

	public Action createExportOriginalStudiesAction()
	{
		Action action = new AbstractAction("Export Original Studies Files")
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Runs promptExportOriginalStudyFiles, which reports an empty selection itself.
				promptExportOriginalStudyFiles();
			}
		};

		action.setEnabled(false);
		studiesTES.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent lse)
				{
					action.setEnabled(studiesTES.getTable().getSelectedDataRowIndexes().size() > 0);
				}
			});

		return action;
	}

///////////////////////////////////
//// StudySelectionListener methods

	public void studySelectionChanged(StudySelectionEvent evt)
	{
		// Only ATObsViewer.ATStudySelectionEvent carries study IDs; any other event type opens a
		// window with nothing preselected.
		Utils.println_debug("studySelectionChanged" + evt.getClass());

		Set<Long> initial_sel_study_ids = null;

		if(evt instanceof ATObsViewer.ATStudySelectionEvent)
		{
			initial_sel_study_ids = ((ATObsViewer.ATStudySelectionEvent)evt).getSelectedStudyIds();
		}

		// Show a studies panel with the studies from the selection event selected.
		//
		showNewStudiesPanelWindow(initial_sel_study_ids, false, true);
	}

	/**
	 * Builds the studies query and the model column positions of its first four columns. A first
	 * query gathers the distinct SSPARM names across the user's accessible studies; each becomes a
	 * pivoted column of the main query, so the column set varies with the data.
	 */
	public Pair<String,ModelColumnIxs> getStudiesQuery(StudyAccess.AccessLevel access_lvl_threshold) throws SQLException
	{
		// Save username in all uppercase, since this is the way it's needed for the IN clause below.
		//
		String username_uc = ArrayTrackDesk.getSharedInstance().getUserNameUpper();

		// Resolve the SDTM table names, qualified if a qualifier is configured.
		//
		Func<String,String> sdtm_name_qualifier =
			ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier();
		String study_tname = sdtm_name_qualifier != null ? sdtm_name_qualifier.apply("Study") : "Study";
		String obs_tname = sdtm_name_qualifier != null ? sdtm_name_qualifier.apply("Observation") : "Observation";
		String obsvar_tname = sdtm_name_qualifier != null ? sdtm_name_qualifier.apply("Observation_Variable") :
			"Observation_Variable";

		// See if there are any study parameters recorded for the accessible studies.
		//
		Set<String> ssparams_set = new HashSet<String>();
		// Uses the connection from getConnection rather than a new one; the finally block closes
		// only the statement.
		Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
		Statement stmt = conn.createStatement();
		try
		{
			// The access test compares the stored level with the threshold's ordinal, and '*ALL*'
			// rows grant access to every user.
			ResultSet params_rs = stmt.executeQuery(
				"SELECT ov.varValue FROM " + obsvar_tname + " ov " +
				"WHERE ov.varName = 'SSPARM' " +
				"AND ov.obsid IN " +
				  "(SELECT o.obsid FROM " + obs_tname + " o WHERE o.studyid IN" +
				    " (SELECT DISTINCT s.studyId FROM StudyAccess sa" +
				    " INNER JOIN " + study_tname + " s ON (sa.studyId = s.studyId) " +
				    " WHERE sa.accessLevel >= " + access_lvl_threshold.ordinal() +
				    " AND sa.userName IN ('" + SQLUtils.escapeQuotes(username_uc) + "','*ALL*')" +
					"))");
			while(params_rs.next())
			{
				ssparams_set.add(params_rs.getString(1));
			}

			// Make a sorted list.
			//
			List<String> ssparams = ListUtilities.toSortedList(ssparams_set);

			// Build the pivoted parameter column expressions, quoting each parameter
			// name as an identifier and as a string literal where appropriate.
			//
			List<String> ssparam_sel_cols = new ArrayList<String>();
			List<String> ssparam_pivot_cols = new ArrayList<String>();
			for(String ssparam : ssparams)
			{
				// String.valueOf turns a null parameter value into the text "null".
				String param_name = String.valueOf(ssparam);
				String param_ident = quoteIdentifier(param_name);
				ssparam_sel_cols.add("Q2." + param_ident);
				// For each parameter, MAX over CASE keeps its SSVAL for the study; for example
				// parameter DOSE with value '10' in study 5 becomes column "DOSE" holding '10' on
				// that study's row.
				ssparam_pivot_cols.add("MAX(CASE WHEN ssparm='" + SQLUtils.escapeQuotes(param_name) +
					"' THEN ssval ELSE NULL END) AS " + param_ident);
			}

			// Create the studies query.
			//
			String studies_qry =
				"SELECT Q1.Study_Name, Q1.Study_ID, Q1.Access_Level, Q1.subjvar, CASE WHEN Q1.Access_Level = 1 THEN 'View Only' WHEN Q1.Access_Level = 2 THEN 'View & Modify' WHEN Q1.Access_Level >= 3 THEN 'Administrator' ELSE 'No Access' END  AS \"Allowed Access\", Q1.createdby, Q1.creationdate" +
				(ssparams.size() > 0 ? "," : "\n") +
				StringUtilities.stringFrom(ssparam_sel_cols, ", ") + "\n" +
				"FROM\n" +
				"(\n" +
				"SELECT MAX(sa.accessLevel) AS Access_Level, MAX(s.studyName) AS Study_Name, s.studyId AS Study_ID, " +
				"MAX(s.subjectVariable) AS subjvar, MAX(s.createdBy) AS createdby, MAX(s.creationdate) AS creationdate\n" +
				"FROM StudyAccess sa INNER JOIN " + study_tname + " s ON (sa.studyId = s.studyId)\n" +
				"WHERE sa.accessLevel >= " + access_lvl_threshold.ordinal() +
				" AND sa.userName IN ('" + SQLUtils.escapeQuotes(username_uc) + "','*ALL*')\n" +
				"GROUP BY s.studyId" +
				")  Q1\n" +
				"LEFT OUTER JOIN\n" +
				"(\n" +
				" SELECT studyid" +
				(ssparams.size() > 0 ? "," : "") +
				StringUtilities.stringFrom(ssparam_pivot_cols, ",\n") + "\n" +
				"FROM\n" +
				" (\n" +
				"  SELECT o.studyid AS studyid, ov1.varValue AS ssparm, MIN(ov2.varValue) AS ssval\n" +
				"  FROM " + obs_tname + " o \n" +
				"  LEFT OUTER JOIN " + obsvar_tname + " ov1 ON (o.obsId = ov1.obsId AND ov1.varName = 'SSPARM')\n" +
				"  LEFT OUTER JOIN " + obsvar_tname + " ov2 ON (o.obsId = ov2.obsId AND ov2.varName = 'SSVAL')\n" +
				"  WHERE o.domainCode = 'SS'\n" +
				"  GROUP BY o.studyid, ov1.varValue\n" +
				" )\n" +
				" GROUP BY studyid\n" +
				") Q2 ON (Q1.Study_ID = Q2.studyid)";

			ModelColumnIxs mcixs = new ModelColumnIxs();
			mcixs.studyNameModColIx = 0;
			mcixs.studyIdModColIx = 1;
			mcixs.accessLvlModColIx = 2;
			mcixs.subjectVarModColIx = 3;

			return Pair.make(studies_qry, mcixs);
		}
		finally
		{
			// The connection came from getConnection and is left open by this method, unlike the
			// getNewConnection connections elsewhere in this file.
			if(stmt != null){ stmt.close(); }
		}
	}

	/**
	 * Wraps a name in double quotes and doubles any embedded double quote, so my"param becomes
	 * "my""param", usable as a column alias.
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
