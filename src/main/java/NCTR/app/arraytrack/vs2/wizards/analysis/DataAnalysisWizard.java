/*
 * Runs a wizard that takes the user from one experiment to a set of hybridizations, then to one
 * dataset per hybridization, and then launches a chosen analysis on those datasets. The inner page
 * classes share state through wizard fields: exp holds the chosen experiment, sel_hyb_ids the
 * marked hybridizations, conflict_hyb_ids those with more than one dataset (raw and normalized
 * counted together), selectable_data_types the raw/normalized choice, and sel_dset_descrs the
 * resulting descriptors that the analysis page reads. Dataset queries are SQL templates whose
 * #HYBID# and #FILTER# markers are filled by buildQueryStr. Their 15 output columns must stay in
 * the order given by the *_mcix index fields. The hybridization page decides whether the conflict
 * page is shown, and each analysis button records its type and calls the analysis page's goNext,
 * which dispatches to a launch_ method.
 */
package NCTR.app.arraytrack.vs2.wizards.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.MixedArrayTypesException;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.CorrelationMatrixLaunchPanel;
import NCTR.app.arraytrack.vs2.analysis.GeneDifferencePanel;
import NCTR.app.arraytrack.vs2.analysis.GenePresencePanel;
import NCTR.app.arraytrack.vs2.analysis.ToxDataSignificanceTestLaunchPanel;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.cdisc.HybObsMatcher;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.app.arraytrack.vs2.importing.IntensityDataImporter;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardButton;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardContentPanelEx;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardEx;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardFooter;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardHeader;
import NCTR.app.arraytrack.vs2.utilities.wizard.WizardSectionEx;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.Experiment;
import NCTR.app.arraytrack.vs2.wizards.microbial.ECIDReportPanel;
import NCTR.app.arraytrack.vs2.wizards.microbial.MicrobialReport;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.Pair;
import NCTR.util.swing.MultiIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * The wizard handles its own Next, Back, Cancel and Finish events in actionPerformed. Pages are
 * registered under pageNames strings in setContentPages and then arranged as windows by
 * initWindowPages. That order is required because the windows refer to the pages by those names.
 */
public class DataAnalysisWizard extends WizardEx
{
	/**
	 * Progress labels given to every section's WizardHeader. The header numbers 1 to 4 passed in
	 * initWindowPages, and the 3 passed in showSelDatasetsPage, line up with these entries, so
	 * entry 3 is the dataset step.
	 */
	static final String[] headerSteps =
	{
			
		"Start:  ",			
		"1. Select Experiment    ",
		"2. Select Hybridization    ",
		"3. Select Dataset    ",
		"4. Analysis    " 
	};
	
	/**
	 * Analysis names that the button actions use as their names, which become the button texts,
	 * and that are also embedded in the help tooltips. Changing one string changes both places.
	 */
	static final String  desc_ttest = "T-Test/ANOVA";
	static final String  desc_hca = "HCA";
	static final String  desc_pca = "PCA";
	static final String desc_gene_diff ="Gene Difference Matrix";
	static final String  desc_gene_presence = "Gene Presence Table";
	static final String desc_correlation_matrix="Correlation Matrix";
	static final String desc_ecid_report = "ECID Report";
	
	
	
	/**
	 * Section mode. setContentPages and initWindowPages switch on wizardStatus, and only NewExp
	 * builds pages and windows there.
	 */
	private enum WizardSectionsType
	{
		NewExp,
		UPDATE, 
		DELETE,
		ADMIN,
		NewExpByConfig
		
	}
	/**
	 * Stays NewExp in the shown code, so both switches take the NewExp branch.
	 */
	WizardSectionsType wizardStatus = WizardSectionsType.NewExp;
	/**
	 * Analysis to run. do_Analysis_Action sets it immediately before calling
	 * doAnalysisPage.goNext, whose switch reads it.
	 */
	private enum AnalysisType
	{
		T_Test,
		HCA,
		PCA,
		GeneDiff,
		GenePresence,
		CorrelationMatrix,
		ECIDReport
	}
	/**
	 * Read only by doAnalysisPage.goNext. Its default matters only if goNext is reached without a
	 * button having set it.
	 */
	AnalysisType do_analysis_type = AnalysisType.T_Test;
	
	
	/**
	 * Navigation buttons. setButtons registers nextBtn, backBtn, cancelBtn and finishBtn with
	 * actionPerformed, which dispatches on their action command strings. coverNextBtn is not
	 * registered there; selExpsPage.init gives it its own listener that advances the current
	 * section.
	 */
	WizardButton backBtn = new WizardButton(1,
			"Back", null);
	WizardButton nextBtn = new WizardButton(2,
			"Next", "Next");
	WizardButton coverNextBtn = new WizardButton(2,
			"Next", "Next");
	WizardButton cancelBtn = new WizardButton(3,
			"Cancel", "Cancel");
	WizardButton saveBtn = new WizardButton(4, "Save",
			null);
	WizardButton finishBtn = new WizardButton(6,
			"Finish", "Close");
	
	// import intensity data
	WizardButton importBtn = new WizardButton(0, "Unknown", "Import");
	
	/**
	 * Holds all four pages. It is created in the constructor before setContentPages fills it.
	 */
	private WizardSectionEx sectionNewExp;
	
	/**
	 * Analysis buttons placed on doAnalysisPage. The text given here is replaced when
	 * addActionListeners installs an action, because setAction takes the button text from the
	 * action's name.
	 */
	WizardButton ttestBtn= new WizardButton(0, "Unknown", desc_ttest);
	WizardButton hcaBtn= new WizardButton(0, "Unknown", desc_hca);
	WizardButton pcaBtn= new WizardButton(0, "Unknown", desc_pca);
	WizardButton  geneDiffBtn = new WizardButton(0, "Unknown", "Gene Diff");
	WizardButton  geneListBtn = new WizardButton(0, "Unknown", "Gene List");
	
	WizardButton corrMatrixBtn = new WizardButton(0, "Unknown", "Correlation Matrix");
	
	WizardButton ECIDReportBtn = new WizardButton(0, "Unknown", "ECID Report");	
	
	/**
	 * Page keys. The same strings name each page in putPage and each window in addWindow,
	 * insert2Window and removeFromWindow, so every use must match exactly.
	 */
	private enum pageNames
	{
		CoverPage, SelExpsPage, SelHybPage, SelDatasetPage, ExpPage , DoAnalysisPage
	}	
	
	/**
	 * First window. It lists the experiments the user may read, with hybridization and dataset
	 * counts, and copies the highlighted row into exp on Next.
	 */
	private class selExpsPage extends WizardContentPanelEx
	{
		/**
		 * Counts come from a per-experiment subquery. The outer LEFT JOIN keeps experiments
		 * without data, whose counts are null. The inner joins count only hybridizations that have
		 * an image with raw data, and COUNT(DISTINCT) avoids double counting caused by the
		 * normalization join. #WHERE_0# is filled in createExpsTES. getSelectedExp reads columns 0
		 * (owner), 1 (title) and 7 (expid), so the select list order must be kept.
		 */
		final String sql_sel_exps = 
		 "SELECT e.ownerid AS User_Group, e.exptitle AS \"Experiment Name\", \n" 
		+ "counts.hyb_count, counts.raw_count, counts.norm_count, \n"
		+ "e.expdate, e.description, e.expid, e.exptype, e.arrayplatform \n"
		+ "FROM exp e \n"
		+ "LEFT JOIN \n"
		+"( \n"
		+"SELECT h.expid, COUNT(DISTINCT h.hybid) hyb_count, COUNT(DISTINCT ard.arrayrawdataid) raw_count, COUNT(DISTINCT n.normid) norm_count \n"
		+"FROM hybridization h \n"
		+"JOIN image i on i.hybid = h.hybid \n"
		+"JOIN arrayrawdata ard on ard.imageid = i.imageid \n"
		+"LEFT JOIN normalization n on n.arrayrawdataid = ard.arrayrawdataid \n"
		+"GROUP BY h.expid \n"
		+ ") counts ON e.expid = counts.expid \n"
		+ "WHERE #WHERE_0#";
		
		static final String notes = "<html><body><font color=blue>The analysis will be based on the datasets within the selected experiment. Currently only one experiment can be selected to do analysis.</font></body></html>";
		
		JLabel lab_notes = new JLabel(notes, JLabel.CENTER);
		
		JPanel jp_notes = new JPanel();
		
		/**
		 * Recreated on every goFocused, so any filter or listener attached to it lasts only until
		 * the page is shown again.
		 */
		TableEditScroller expTES = null;
		
		
		/**
		 * The panel uses BoxLayout, so components stack in the order they are added. The
		 * BorderLayout constants passed to add in goFocused do not place them.
		 */
		public selExpsPage(String name)
		{
			super(name, "Select Experiment");
			
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			
			init();
		}
		/**
		 * Registers the cover Next listener once, at construction. It bypasses actionPerformed and
		 * calls nextWindow on the current section directly.
		 */
		public void init ()
		{
			jp_notes.add(lab_notes);
			
			coverNextBtn.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{					
					getCurWizardSection().nextWindow();					
				}
			});
		}
		
		/**
		 * Restricts the list to experiment ids returned by the desk's readable-experiments
		 * subquery and opens the table on a new connection. Single selection enforces the
		 * one-experiment rule stated in the notes. Rows are ordered by columns 0 and 1 (owner,
		 * then title), and empty columns are hidden after each query.
		 */
		protected TableEditScroller createExpsTES(long exp_id) throws SQLException
		{			
			String str_where= " e.expid IN ("
				+ ArrayTrackDesk.getSharedInstance().getReadableExpIdsQuery() + ") ";
	
			ConnectAbility conn_ability = new   ConnectAbility(ArrayTrackDesk.getSharedInstance().getNewConnection(), ArrayTrackDesk.getSharedInstance().getConnStr());
			
			String query_str = sql_sel_exps.replaceAll("#WHERE_0#", str_where);
			
	
			Utils.println_debug("sql_sel_exps query_str=" + query_str);
			TableEditScroller tes = new TableEditScroller(query_str, "Exp info Query", conn_ability);
	
			TableEdit te = tes.getTable();
			te.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			te.setOrderByColumns(new int[]{ 0,1}, new boolean[]{true, true} );
			te.setHideEmptyColumnsAfterQueries(true);
			
			return tes;
		}
		/**
		 * With no highlighted row, exp keeps its earlier values. The id cell is cast to BigDecimal
		 * and narrowed with longValue, as the other numeric cells in this class are.
		 */
		protected void getSelectedExp() 
		{
			TableModel tmod = expTES.getTable().getModel();
			
			int rix =	expTES.getTable().getSelectedRow();
			
			if (rix > -1)
			{
				long exp_id = ((BigDecimal) tmod.getValueAt(rix, 7)).longValue();
				String owner_id = tmod.getValueAt(rix, 0).toString(); 
				String exp_name =   tmod.getValueAt(rix, 1).toString();
				exp.setEXPID(exp_id);
				exp.setOWNERID(owner_id);
				exp.setEXPTITLE(exp_name);
			}
			
			
		}
		
		/**
		 * Claims a free filter level of the table, so the search condition sits in its own slot
		 * beside any other filters and can be replaced or cleared alone.
		 */
		private JPanel createSearchPanel()
		{
			final int searchFilterSlot = expTES.getTable().getUnusedFilterLevel();
			expTES.getTable().reserveFilterLevel(searchFilterSlot);
			
			JPanel search_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
			
			JToolBar  tb = expTES.getToolBar();
			search_pnl.add(tb);			
			
			final JTextField search_text = new JTextField(15);
			search_pnl.add(search_text);
			
			final JButton search_btn = new JButton("Search");
			search_pnl.add(search_btn);
			
			final JCheckBox case_sensitive_check = new JCheckBox("case sensitive");
			search_pnl.add(case_sensitive_check);
			
			search_btn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					String search_str = search_text.getText().trim();
					boolean case_sensitive = case_sensitive_check.isSelected();

					// Empty text clears the search slot, and the query is then relaunched
					// unfiltered.
					if (search_str.length() == 0)
					{
						expTES.setFilter(searchFilterSlot, null, null);
					}
					else
					{
						// For a case-insensitive search both sides are uppercased, and the text is
						// quote-escaped and wrapped in % wildcards. Example: "tox" with the box
						// unticked gives UPPER(e.exptitle) LIKE '%TOX%' OR UPPER(e.ownerid) LIKE
						// '%TOX%'.
						String filter = ((case_sensitive) ? "e.exptitle" : "UPPER(e.exptitle)")
								+ " LIKE '%" + SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) + "%'"
								+ " OR \n"
								+ ((case_sensitive) ? "e.ownerid" :  "UPPER(e.ownerid)")
								+ " LIKE '%" + SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) + "%'"
								;
						expTES.setFilter(searchFilterSlot, filter, "Hyb parameters search for \"" + search_str + "\"");
					}

					expTES.launchQuery();
				}
			});

			// Pressing Enter in the field runs the same search as the button.
			search_text.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					search_btn.doClick();
				}
			});

			return search_pnl;
		}
		
		/**
		 * exp is created with the wizard and not replaced in the shown code, so in practice the
		 * highlighted row count decides.
		 */
		public boolean doValidate()
		{
			if (exp == null || expTES.getTable().getSelectedRowCount() < 1)
			{
				JOptionPane.showMessageDialog(this, "Please select one experiment.");
				return false;
			}
			
			return true;
		}
		public void goBack() {}
		public void goCommit() {}
		/**
		 * Rebuilds the table and search panel on every visit, relaunches the query and repacks the
		 * wizard. If creating the table fails, the error is printed and removeAll has not run yet,
		 * so the page keeps its previous contents.
		 */
		public void goFocused()
		{
			setClosingOption(CLOSING_OPTION.DISABLE_PROMPT_CLOSING);
			try
			{
				expTES = createExpsTES(exp.getEXPID());

				removeAll();
				add(createSearchPanel(), BorderLayout.NORTH);
				add(expTES, BorderLayout.CENTER);
				add(jp_notes, BorderLayout.SOUTH);
				TableEdit te = expTES.getTable();

				// View column 6 is held at a width of 100, and every other column uses the default
				// sizer.
				final ArrayList<Integer> al = new ArrayList<Integer>();
				al.add(6);

				te.setColumnSizer(new TableEdit.ColumnSizer()
				{
					public Integer sizeColumn(int vcix, TableEdit te)
					{
						TableEdit.DefaultColumnSizer dcs = new TableEdit.DefaultColumnSizer();
						int width = (al.contains(vcix) ? 100 : dcs.sizeColumn(vcix, te));
						
						return width;
					}
				});


				te.launchQuery();
				te.repaint();
				
				
				revalidate();
				repaint();
				DataAnalysisWizard.this.pack();
			}
			catch (SQLException se1)
			{
				se1.printStackTrace();
			}
			
		}
		/**
		 * Only warns the user. It does not stop the page from hiding.
		 */
		public void goHide()
		{
			if (exp == null || expTES.getTable().getSelectedRowCount() < 1)
			{
				JOptionPane.showMessageDialog(this, "Please select one experiment.");
			}
		}
		
		public void loadConfig() throws Exception
		{
			
		}
		public void putConfig()
		{
		}
		/**
		 * Copies the highlighted experiment into exp and drops all hybridization, conflict and
		 * dataset choices from an earlier pass. It also resets the data type to All, so the
		 * following pages start from a clean state.
		 */
		public void goNext() 
		{
			getSelectedExp();
			clearSelections(true);
			selectable_data_types =  SelectableDataNodeType.All;
			
		}
		public void goUpdate() {}
	}
	
	
	/**
	 * Shared by all pages. The id is -1 until an experiment is chosen, and selHybPage queries
	 * hybridizations by this id.
	 */
	Experiment exp = new Experiment (-1, null, null);
	
	/**
	 * Outer column list for the conflict queries. Its order is the contract for the *_mcix indexes
	 * below, and every subquery placed after it must return the same 15 columns in this order.
	 */
	static final String sel_cols = "SELECT hybname, hybid, arraytype, \n" 
		+ " sample1, sample2, \n"
		+ " StudyID, SubjectID, Subject, \n"
		+ " channels, \n "
		+ " imageid, \n"
		+ " arrayrawdataid, rawdatadesc, \n "
		+ " normid, normdescr, normmethod FROM \n"
	;
	
		static final String sel_cols_hyb =  "SELECT hybname, hybid, arraytype, \n" 
			+ " sample1, sample2, \n"
			+ " StudyID, SubjectID, Subject, \n"
			+ " channels, \n"
			+ " -2 AS imageid, \n"
			+ " -2 AS arrayrawdataid, '' AS rawdatadesc, \n"
			+ " -2 AS normid, '' AS normdescr, '' AS normmethod \n";
			
	/**
	 * One row per raw dataset of the listed hybridizations. normid is the literal -1, which is how
	 * getNormIdForRow and getDatasetsNoConflicts recognise a raw row. #FILTER# must be empty or
	 * begin with AND.
	 */
	static final String     sql_sel_raw = 
		 " SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype, \n" 
		+ " s1.samplename AS sample1, s2.samplename AS sample2, \n"
		+ " s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject, \n"
		+ " t.channels AS channels, \n"
		+ " i.imageid AS imageid, \n"
		+ " r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, \n"
		+ " -1 AS normid, '' AS normdescr, '' AS normmethod \n"
		+ " FROM arrayrawdata r \n"
		+ " INNER JOIN image i on (r.imageid=i.imageid) \n"
		+ " INNER JOIN hybridization h on (i.hybid=h.hybid) \n"
		+ " INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n"
		+ " LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1) \n"
		+ " LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n"
		
		+ " WHERE h.hybid in (#HYBID#) #FILTER# \n"
	;
		
	/**
	 * One row per normalized dataset, carrying the id and description of the raw dataset it
	 * belongs to.
	 */
	static final String sql_sel_norm = 		
		" SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype, \n" 
		+ " s1.samplename AS sample1, s2.samplename AS sample2, \n"
		+ " s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject, \n"
		+ " t.channels AS channels, \n"
		+ " i.imageid AS imageid, \n"
		+ " r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, \n"
	+ " n.normid AS normid, n.normdescr AS normdescr, n.normmethod AS normmethod \n"
+ " FROM normalization n \n"
+ " INNER JOIN arrayrawdata r on (n.arrayrawdataid = r.arrayrawdataid) \n"
		+ " INNER JOIN image i on (r.imageid=i.imageid) \n"
		+ " INNER JOIN hybridization h on (i.hybid=h.hybid) \n"
		+ " INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n"
		+ " LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1) \n"
		+ " LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n"
		+ " WHERE h.hybid in (#HYBID#) #FILTER# \n"
	;	
		
	/**
	 * Produces one header row per hybridization. It lists every raw and normalized row, then
	 * replaces the dataset columns with -2 and empty strings. All rows of one hybridization thus
	 * become identical, and the UNION in sql_with_conflicts collapses them to one. The -2 normid
	 * marks the row as a header.
	 */
	static final String sql_sel_hyb =
			 "SELECT hybname, hybid, arraytype, \n" 
			+ " sample1, sample2, \n"
			+ " StudyID, SubjectID, Subject, \n"
			+ " channels, \n"
			+ " -2 AS imageid, \n"
			+ " -2 AS arrayrawdataid, '' AS rawdatadesc, \n"
			+ " -2 AS normid, '' AS normdescr, '' AS normmethod \n"
			+ " FROM \n"
			+ " (\n" +
			"( \n"+
			 " SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype, \n" 
			+ " s1.samplename AS sample1, s2.samplename AS sample2, \n"
			+ " s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject, \n"
			+ " t.channels AS channels, \n"
			+ " i.imageid AS imageid, \n"
			+ " r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, \n"
			+ " -1 AS normid, '' AS normdescr, '' AS normmethod \n"
			+ " FROM arrayrawdata r \n"
			+ " INNER JOIN image i on (r.imageid=i.imageid) \n"
			+ " INNER JOIN hybridization h on (i.hybid=h.hybid) \n"
			+ " INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n"
			+ " LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1) \n"
			+ " LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n"
			+ " WHERE h.hybid in (#HYBID#) #FILTER# \n"
			+ " )\n"
			+ " UNION ALL\n"
			+ "( \n"+
			" SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype, \n" 
			+ " s1.samplename AS sample1, s2.samplename AS sample2, \n"
			+ " s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject, \n"
			+ " t.channels AS channels, \n"
			+ " i.imageid AS imageid, \n"
			+ " r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, \n"
        	+ " n.normid AS normid, n.normdescr AS normdescr, n.normmethod AS normmethod \n"
			+ " FROM normalization n \n"
			+ " INNER JOIN arrayrawdata r on (n.arrayrawdataid = r.arrayrawdataid) \n"
			+ " INNER JOIN image i on (r.imageid=i.imageid) \n"
			+ " INNER JOIN hybridization h on (i.hybid=h.hybid) \n"
			+ " INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n"
			+ " LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1) \n"
			+ " LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n"
			+ " WHERE h.hybid in (#HYBID#) #FILTER# \n"
			+ " )\n"
			+ " )"
			
		;
	
	
	/**
	 * Header rows built only from raw datasets, used with sql_sel_raw when the Raw type is chosen.
	 */
	static final String sql_sel_hyb_nonorm =
			 "SELECT hybname, hybid, arraytype, \n" 
			+ " sample1, sample2, \n"
			+ " StudyID, SubjectID, Subject, \n"
			+ " channels, \n"
			+ " -2 AS imageid, \n"
			+ " -2 AS arrayrawdataid, '' AS rawdatadesc, \n"
			+ " -2 AS normid, '' AS normdescr, '' AS normmethod \n"
			+ " FROM \n"
			+ " ( \n"
			+ " SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype, \n" 
			+ " s1.samplename AS sample1, s2.samplename AS sample2, \n"
			+ " s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject, \n"
			+ " t.channels AS channels, \n"
			+ " i.imageid AS imageid, \n"
			+ " r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, \n"
			+ " -1 AS normid, '' AS normdescr, '' AS normmethod \n"
			+ " FROM arrayrawdata r \n"
			+ " INNER JOIN image i on (r.imageid=i.imageid) \n"
			+ " INNER JOIN hybridization h on (i.hybid=h.hybid) \n"
			+ " INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n"
			+ " LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1) \n"
			+ " LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n"
			+ " WHERE h.hybid in (#HYBID#) #FILTER# \n"
			+ " )\n"

		;
	
	/**
	 * Header rows built only from normalized datasets, used with sql_sel_norm when the Normalized
	 * type is chosen.
	 */
	static final String sql_sel_hyb_noraw =
			 "SELECT hybname, hybid, arraytype, \n" 
			+ " sample1, sample2, \n"
			+ " StudyID, SubjectID, Subject, \n"
			+ " channels, \n"
			+ " -2 AS imageid, \n"
			+ " -2 AS arrayrawdataid, '' AS rawdatadesc, \n"
			+ " -2 AS normid, '' AS normdescr, '' AS normmethod \n"
			+ " FROM \n"
			+ " ( \n"
			+ " SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype, \n" 
			+ " s1.samplename AS sample1, s2.samplename AS sample2, \n"
			+ " s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject, \n"
			+ " t.channels AS channels, \n"
			+ " i.imageid AS imageid, \n"
			+ " r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, \n"
        	+ " n.normid AS normid, n.normdescr AS normdescr, n.normmethod AS normmethod \n"
			+ " FROM normalization n \n"
			+ " INNER JOIN arrayrawdata r on (n.arrayrawdataid = r.arrayrawdataid) \n"
			+ " INNER JOIN image i on (r.imageid=i.imageid) \n"
			+ " INNER JOIN hybridization h on (i.hybid=h.hybid) \n"
			+ " INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n"
			+ " LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1) \n"
			+ " LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n"
			+ " WHERE h.hybid in (#HYBID#) #FILTER# \n"
			+ " )\n"

		;
	
	/**
	 * Header, raw and normalized rows together. Plain UNION, not UNION ALL, is what removes the
	 * duplicate header rows that sql_sel_hyb produces.
	 */
	static final String sql_with_conflicts = sel_cols
			+ "( \n"
			+ sql_sel_hyb
			+" UNION\n" 
			+ sql_sel_raw
			+" UNION\n" 
			+ sql_sel_norm
			+ " ) \n"			
	;
	
	
	/**
	 * Raw-only variant: raw header rows plus raw dataset rows.
	 */
	static final String sql_with_conflicts_nonorm = sel_cols
			+ "(" 
			+ sql_sel_hyb_nonorm
			+" UNION \n" 		
			+ sql_sel_raw
			+ " ) \n"
	;
	
	
	
	/**
	 * Normalized-only variant: normalized header rows plus normalized dataset rows.
	 */
	static final String sql_with_conflicts_noraw = sel_cols
		+ "(" 
		+ sql_sel_hyb_noraw
		+" UNION \n" 
		+ sql_sel_norm
		+ " ) \n"
	;
	
	/**
	 * Raw and normalized dataset rows without header rows, for hybridizations that need no choice.
	 * UNION ALL keeps every dataset row.
	 */
	static final String sql_no_conflicts = sel_cols
		+"( \n"+
		" SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype, \n" 
		+ " s1.samplename AS sample1, s2.samplename AS sample2, \n"
		+ " s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject, \n"
		+ " t.channels AS channels, \n"
		+ " i.imageid AS imageid, \n"
		+ " r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, \n"
		+ " -1 AS normid, '' AS normdescr, '' AS normmethod \n"
		+ " FROM arrayrawdata r \n"
		+ " INNER JOIN image i on (r.imageid=i.imageid) \n"
		+ " INNER JOIN hybridization h on (i.hybid=h.hybid) \n"
		+ " INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n"
		+ " LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1) \n"
		+ " LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n"
		+ " WHERE h.hybid in (#HYBID#) #FILTER# \n"

		+ " UNION ALL\n"	
		+ " SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype, \n" 
		+ " s1.samplename AS sample1, s2.samplename AS sample2, \n"
		+ " s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject, \n"
		+ " t.channels AS channels, \n"
		+ " i.imageid AS imageid, \n"
		+ " r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, \n"
    	+ " n.normid AS normid, n.normdescr AS normdescr, n.normmethod AS normmethod \n"
		+ " FROM normalization n \n"
		+ " INNER JOIN arrayrawdata r on (n.arrayrawdataid = r.arrayrawdataid) \n"
		+ " INNER JOIN image i on (r.imageid=i.imageid) \n"
		+ " INNER JOIN hybridization h on (i.hybid=h.hybid) \n"
		+ " INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n"
		+ " LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1) \n"
		+ " LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n"
		+ " WHERE h.hybid in (#HYBID#) #FILTER# \n"
		+ ")"
	;
	
	/**
	 * Raw rows only, chosen by buildQueryStr for the Raw type when no header rows are wanted.
	 */
	static final String sql_no_conflicts_raw = 
		 " SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype, \n" 
		+ " s1.samplename AS sample1, s2.samplename AS sample2, \n"
		+ " s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject, \n"
		+ " t.channels AS channels, \n"
		+ " i.imageid AS imageid, \n"
		+ " r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, \n"
		+ " -1 AS normid, '' AS normdescr, '' AS normmethod \n"
		+ " FROM arrayrawdata r \n"
		+ " INNER JOIN image i on (r.imageid=i.imageid) \n"
		+ " INNER JOIN hybridization h on (i.hybid=h.hybid) \n"
		+ " INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n"
		+ " LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1) \n"
		+ " LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n"
		+ " WHERE h.hybid in (#HYBID#) #FILTER# \n"
	;
	
	/**
	 * Normalized rows only, chosen for the Normalized type when no header rows are wanted.
	 */
	static final String sql_no_conflicts_norm = 	
		 " SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype, \n" 
		+ " s1.samplename AS sample1, s2.samplename AS sample2, \n"
		+ " s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject, \n"
		+ " t.channels AS channels, \n"
		+ " i.imageid AS imageid, \n"
		+ " r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, \n"
		+ " n.normid AS normid, n.normdescr AS normdescr, n.normmethod AS normmethod \n"
		+ " FROM normalization n \n"
		+ " INNER JOIN arrayrawdata r on (n.arrayrawdataid = r.arrayrawdataid) \n"
		+ " INNER JOIN image i on (r.imageid=i.imageid) \n"
		+ " INNER JOIN hybridization h on (i.hybid=h.hybid) \n"
		+ " INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n"
		+ " LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1) \n"
		+ " LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n"
		+ " WHERE h.hybid in (#HYBID#) #FILTER# \n"
	;	
	/**
	 * Running counter that gives consecutive zero-based column indexes in the order of sel_cols:
	 * hybname 0, hybid 1, up to normmethod 14. JDBC readers add 1 to these indexes. Reordering
	 * either list breaks every reader of these indexes.
	 */
	int idx_col = 0;
	
	int hybname_mcix = idx_col++;
	int hybid_mcix = idx_col++;
	int at_mcix = idx_col++;
	
	
	int sample1_mcix = idx_col++;
	int sample2_mcix = idx_col++;
	
	int studyid_mcix = idx_col++;
	int subjid_mcix = idx_col++;		
	int subj_mcix = idx_col++;
	
	int ch_mcix = idx_col++;
	
	int imgid_mcix = idx_col++;
	
	int ardid_mcix = idx_col++;
	int arddesc_mcix = idx_col++;
	
	int normid_mcix = idx_col++;
	int normdesc_mcix = idx_col++;
	int normmethod_mcix = idx_col++;
	
	/**
	 * Hybridizations marked on the hybridization page. It stays null until something is first
	 * added, and getDatasetsNoConflicts removes the conflict ids from it in place.
	 */
	Set<Long> sel_hyb_ids;
	/**
	 * Size of the marked set when Next was pressed on the hybridization page. It is recorded
	 * before conflict ids can be removed and is shown on the analysis page.
	 */
	int sel_hybs_count = 0;
	
	/**
	 * Second window. It lists the experiment's hybridizations and lets the user mark them. On Next
	 * it decides whether datasets can be read directly or must be chosen on the dataset page.
	 */
	private class selHybPage extends WizardContentPanelEx 
	{
		/**
		 * The experiment id is appended directly after expid=. Column 1 is hybid, which every row
		 * reader on this page depends on.
		 */
		final String sel_hybs_by_exp=
				"SELECT hybname, hybid, arraytypename, channel,\n" 
				+ " hybprotocol, hybbywho, hybdate, hybnotes,\n"
				+ " sampleid1, sampleid2, labelname1, labelname2, labelnotes,\n"
				+ " notes1, notes2, notes3 \n"
				+ " FROM HYBRIDIZATION h WHERE expid=";
		
		/**
		 * Counts hybridizations that have exactly one raw dataset and, separately, exactly one
		 * normalization; the WHERE pairs the two lists. Example: for selected ids 10 and 11, where
		 * 11 has two normalizations, the count is 1. That is not the 2 selected, so
		 * isHybsWithOneRawOneNorm returns false.
		 */
		final String  count_one_raw_one_norm_hybs = "SELECT count(raw_data.hybid) FROM \n"
				+"(\n"
				+"SELECT hybid \n"
				+"FROM image i \n"
				+"JOIN arrayrawdata r on (r.imageid=i.imageid) \n"
				+"WHERE hybid in (#HYBID#) \n"  
				+"GROUP BY hybid HAVING count(*)=1 ) raw_data, \n"
				
				+"(\n" 
				+"SELECT hybid \n" 
				+"FROM normalization n \n" 
				+"JOIN arrayrawdata r on (n.arrayrawdataid= r.arrayrawdataid) \n" 
				+"JOIN image i on (r.imageid=i.imageid) \n" 
				+"WHERE hybid in (#HYBID#) \n" 
				+"GROUP BY hybid HAVING count(*)=1 ) norm_data \n"
				+"WHERE raw_data.hybid=norm_data.hybid";
		
		/**
		 * A hybridization counts as a conflict when its distinct raw count plus distinct
		 * normalization count exceeds 1; nulls from the left join are not counted. Example: one
		 * raw plus one normalization gives 1 + 1 = 2, so it is listed, while a lone raw dataset
		 * gives 1 and is not.
		 */
		final String sql_sel_multiple_ds=
				"SELECT i.HYBID FROM IMAGE i \n"    
			+	"JOIN ARRAYRAWDATA ard ON ard.IMAGEID = i.IMAGEID \n"    
			+	"LEFT JOIN NORMALIZATION n ON n.ARRAYRAWDATAID = ard.ARRAYRAWDATAID \n"    
			+	"WHERE i.HYBID IN (#HYBID#) \n"  
			+   "GROUP BY i.HYBID \n"    
			+	"HAVING COUNT(DISTINCT ard.ARRAYRAWDATAID) + COUNT(DISTINCT n.NORMID) > 1"
		;
		
		
		
		/**
		 * Distinct array type names of the listed hybridizations, which isHybsAffy checks one by
		 * one.
		 */
		final String sql_is_hyb_affy = 
			"SELECT DISTINCT(arraytypename) from hybridization \n"
				+"WHERE hybid in (#HYBID#)"
			;
		
		/**
		 * Recreated in goFocused on every visit.
		 */
		TableEditScroller hybTES = null;
		
		String notes = "<html><font color=blue><UL>Number of selected hybridizations / Total is : "   
			+ " #NUMBER_HYB# / #TOTAL_HYB# "
		+  "</UL></font></html>";

		JLabel notes_label = new JLabel(notes);
		
		/**
		 * Set to false when the raw/normalized prompt is cancelled or when validation finds
		 * nothing marked. It is reset to true at the start of goNext.
		 */
		boolean isInputValid = true;
		/**
		 * Whether the dataset window is currently in the section. It starts true because
		 * initWindowPages adds that window, and it keeps showSelDatasetsPage from inserting the
		 * window twice.
		 */
		boolean hasSelDatasetPageShown = true;
		
		public selHybPage(String name)
		{
			super(name, "Select Hybridization");
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		}

		public void init() {}
		
		/**
		 * c counts marked hybridizations (0 while the set is null), and t counts the rows that
		 * getAllHybs reads.
		 */
		private void setNotes()
		{	
			int c = sel_hyb_ids == null ? 0 : sel_hyb_ids.size();		
			
			int t = getAllHybs().size();
	
			String notes_inst = notes.replaceFirst("#NUMBER_HYB#", Integer.toString(c));
			notes_inst  = notes_inst.replaceFirst("#TOTAL_HYB#",   Integer.toString(t));

			notes_label.setText(notes_inst);
			
		}
		
		/**
		 * Each column gets twice its default width. The query listener refreshes the notes after
		 * every finished query, so the total follows the new row count.
		 */
		protected TableEditScroller createHybsTES(long exp_id) throws SQLException
		{
			ConnectAbility conn_ability = new   ConnectAbility(ArrayTrackDesk.getSharedInstance().getNewConnection(), ArrayTrackDesk.getSharedInstance().getConnStr());
			String query_str = sel_hybs_by_exp + exp_id; 

			Utils.println_debug("list hybs for exp query_str=" + query_str);
			TableEditScroller tes = new TableEditScroller(query_str, "Tox Data Query", conn_ability);

			tes.setRowHeaderProducer(createRowHeaderProducer());
			TableEdit te = tes.getTable();
			
			te.setOrderByColumns(new int[]{0}, new boolean[]{true} );
			te.setHideEmptyColumnsAfterQueries(true);
			
			te.setColumnSizer(new TableEdit.ColumnSizer()
			{
				public Integer sizeColumn(int vcix, TableEdit te)
				{
					TableEdit.DefaultColumnSizer dcs = new TableEdit.DefaultColumnSizer();
					int width =  2*dcs.sizeColumn(vcix, te);
					return width;
				}
			});
			
			te.addQueryListener(new QueryListener()
			{
				public void queryFinished(QueryEvent qe)
				{
					setNotes();
				}
				public void queryFailed(QueryEvent qe) {}
				public void queryInterrupted(QueryEvent qe) {}
				public void queryStarted(QueryEvent qe) {}
				public void recordCountingFinished(QueryEvent qe) {}
			});
			
			return tes;
		}
		
		/**
		 * Reads hybid from each highlighted data row. The Select and Remove buttons pass this set
		 * on.
		 */
		protected Set<Long> getSelectedHybs() 
		{
			Set<Long> hyb_ids = new HashSet<Long>();
	
			TableModel tmod = hybTES.getTable().getModel();
	
			for (int rix : hybTES.getTable().getSelectedDataRowIndexes())
			{
				hyb_ids.add(((BigDecimal) tmod.getValueAt(rix, 1)).longValue());
			}
	
			return hyb_ids;
		}
		
		/**
		 * Reads hybid from row index 1 up to the row count, so row 0 is never read. Repeated ids
		 * collapse in the set.
		 */
		protected Set<Long> getAllHybs() 
		{
			Set<Long> hyb_ids = new HashSet<Long>();
	
			TableModel tmod = hybTES.getTable().getModel();
	
			for (int rix = 1; rix < hybTES.getTable().getRowCount(); rix++)
			{
				hyb_ids.add(((BigDecimal) tmod.getValueAt(rix, 1)).longValue());
			}
	
			return hyb_ids;
		}
		
		/**
		 * Fallback used when nothing is marked. With two or more rows highlighted it takes those
		 * rows. Otherwise, including when exactly one row is highlighted, it takes every
		 * hybridization that getAllHybs reads.
		 */
		protected Set<Long> getAllSelectedHybs() 
		{
			
			
			Set<Long> hyb_ids = new HashSet<Long>();
	
			TableModel tmod = hybTES.getTable().getModel();
	
			int sel_row_count = hybTES.getTable().getSelectedRowCount(); 
			
			if ( sel_row_count > 1)
			{
				int[] idxs =  hybTES.getTable().getSelectedRows();
				for (int rix = 0; rix < idxs.length; rix++)
					hyb_ids.add(((BigDecimal) tmod.getValueAt(idxs[rix], 1)).longValue());
				return hyb_ids;
			}
			else
				return getAllHybs();// return all hybs.
		}
		
		
		/**
		 * Joins the ids into a comma list (for example {4, 7} gives "4,7", in set order),
		 * substitutes it into sql_sel_multiple_ds and collects the returned hybids. The ids are
		 * written into the SQL text, and the statement has no parameters.
		 */
		protected Set<Long> getHybsWithMultipleDatasets(Set<Long> sel_hyb_ids) throws SQLException
		{
			// result of the query.
			Set<Long> mp_hyb_ids = new HashSet<Long>();
			String str_hybids="";
			
			if(sel_hyb_ids.size()> 0)
			{
				for ( Long l: sel_hyb_ids) str_hybids += (l.toString() + ",");
			}
			
			str_hybids = (str_hybids.length() > 0) ? str_hybids.substring(0, str_hybids.length()-1): "";
			
			Utils.println_debug("sel_hyb_ids=" + sel_hyb_ids +"\nstr_hybids=" + str_hybids );
		
			String query_str = sql_sel_multiple_ds.replaceAll("#HYBID#", str_hybids); 
			
			Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			
			PreparedStatement stmt = conn.prepareStatement(query_str);
			
			

			Utils.println_debug("getHybsWithMultipleDatasets query_str=" + query_str + "\nmp_hyb_ids=" + mp_hyb_ids);
			ResultSet rs = stmt.executeQuery();
			while(rs.next())
			{
				mp_hyb_ids.add(rs.getBigDecimal(1).longValue());
			}
			Utils.println_debug("getHybsWithMultipleDatasets query_str=" + query_str + "\nmp_hyb_ids=" + mp_hyb_ids);
			
			return mp_hyb_ids;
		}
		
	/**
	 * Asks which dataset kind to use when every hybridization has one of each. Raw is preselected
	 * when isAffy is true, normalized otherwise. The radio listeners and the check after the
	 * dialog both write selectable_data_types, which buildQueryStr reads later.
	 */
	private void promptRawOrNorm(boolean isAffy)
	{
		JLabel msg = new JLabel("<html><body>These hybridizations have one raw dataset and one normalized dataset each.<br>" + 
				" Which do you want to use?" 
				+"</body><html>"); 
		
		JPanel jp_raw_norm = new JPanel(new BorderLayout()); 
		final JRadioButton jrb_raw =  new JRadioButton("Raw Datasets", isAffy); 
				final JRadioButton jrb_norm =  new JRadioButton("Normalized Datasets", !isAffy); 
				
				ButtonGroup jbg = new ButtonGroup();
				jbg.add(jrb_raw); jbg.add(jrb_norm); 
		
		jp_raw_norm.add(msg, BorderLayout.NORTH);jp_raw_norm.add(jrb_raw, BorderLayout.CENTER);jp_raw_norm.add(jrb_norm, BorderLayout.SOUTH);
		
		jrb_raw.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (jrb_raw.isSelected())
				{
					selectable_data_types  = SelectableDataNodeType.Raw;
				}
			}
		});
				
		jrb_norm.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (jrb_norm.isSelected())
				{
					selectable_data_types  = SelectableDataNodeType.Normalized;
				}
			}
		});
		
		String[] op = { "Continue", "Cancel" };
		
		int n = JOptionPane.showOptionDialog(this, jp_raw_norm, "Raw or Normalized ?", JOptionPane.OK_CANCEL_OPTION,
		JOptionPane.INFORMATION_MESSAGE, null, op, op[0]);

		// Continue is option index 0, which equals YES_OPTION. Cancel or closing the dialog marks
		// the input invalid and unmarks everything, so the following getDatasetsNoConflicts call
		// finds no ids and returns an empty list.
		if (n == JOptionPane.YES_OPTION)
		{
			if (jrb_raw.isSelected()) selectable_data_types  = SelectableDataNodeType.Raw;
			else if (jrb_norm.isSelected()) selectable_data_types  = SelectableDataNodeType.Normalized;
		}
		else
		{
			isInputValid=false;
			removeAllSelectedHybIds();
			Utils.println_debug("Cancel....");
		}
	}
		/**
		 * True only when the count equals the number of selected ids, meaning every selected
		 * hybridization has exactly one raw and exactly one normalized dataset. The query returns
		 * a single row.
		 */
		protected boolean isHybsWithOneRawOneNorm(Set<Long> sel_hyb_ids) throws SQLException
		{
			boolean ret = false;
			String str_hybids="";
			
			if(sel_hyb_ids.size()> 0)
			{
				for ( Long l: sel_hyb_ids) str_hybids += (l.toString() + ",");
			}
			
			str_hybids = (str_hybids.length() > 0) ? str_hybids.substring(0, str_hybids.length()-1): "";
			
			Utils.println_debug("sel_hyb_ids=" + sel_hyb_ids +"\nstr_hybids=" + str_hybids );
		
			String query_str = count_one_raw_one_norm_hybs.replaceAll("#HYBID#", str_hybids);
			
			Utils.println_debug("isHybsWithOneRawOneNorm query_str=" + query_str);
			
			Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			
			PreparedStatement stmt = conn.prepareStatement(query_str);
			
			ResultSet rs = stmt.executeQuery();
			
			while (rs.next())
			{
				if(rs.getInt(1) == sel_hyb_ids.size()) ret = true;
			}
			
			conn.close();
			
			return ret;
		}
		
		/**
		 * Starts true and becomes false as soon as any listed array type is not an affy type
		 * according to IntensityDataImporter. A query that returns no rows leaves it true.
		 */
		protected boolean isHybsAffy(Set<Long> sel_hyb_ids) throws SQLException
		{
			boolean ret = true;
			String str_hybids="";
			
			if(sel_hyb_ids.size()> 0)
			{
				for ( Long l: sel_hyb_ids) str_hybids += (l.toString() + ",");
			}
			
			str_hybids = (str_hybids.length() > 0) ? str_hybids.substring(0, str_hybids.length()-1): "";
			
			Utils.println_debug("sel_hyb_ids=" + sel_hyb_ids +"\nstr_hybids=" + str_hybids );
		
			String query_str = sql_is_hyb_affy.replaceAll("#HYBID#", str_hybids);
			
			Utils.println_debug("isHybsAffy query_str=" + query_str);
			
			Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			
			PreparedStatement stmt = conn.prepareStatement(query_str);
			
			ResultSet rs = stmt.executeQuery();
			
			while (rs.next())
			{
				if(!IntensityDataImporter.isAffyArrayType(rs.getString(1))) ret = false;
			}
			
			conn.close();
			return ret;
		}
		
		

		/**
		 * Places the four marking buttons ahead of the table toolbar and search controls. The
		 * search filter uses the h alias of sel_hybs_by_exp and matches hybridization name or
		 * array type name, with the same case handling as the experiment search.
		 */
		JPanel createSearchPanel()
		{
			final int searchFilterSlot = hybTES.getTable().getUnusedFilterLevel();
			hybTES.getTable().reserveFilterLevel(searchFilterSlot);

			JPanel search_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
			
			search_pnl.add(getSelectingButton());
			search_pnl.add(getSelectingAllButton());		
			search_pnl.add(getUnSelectingButton());
			search_pnl.add(getUnSelectingAllButton());
			
			JToolBar  tb = hybTES.getToolBar();
			search_pnl.add(tb);			
			
			final JTextField search_text = new JTextField(15);
			search_pnl.add(search_text);

			final JButton search_btn = new JButton("Search");
			search_pnl.add(search_btn);
			
			final JCheckBox case_sensitive_check = new JCheckBox("case sensitive");
			search_pnl.add(case_sensitive_check);
			
			
			search_btn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					String search_str = search_text.getText().trim();
					boolean case_sensitive = case_sensitive_check.isSelected();

					if (search_str.length() == 0)
					{
						hybTES.setFilter(searchFilterSlot, null, null);
					}
					else
					{
						String filter = ((case_sensitive) ? "h.hybname" : "UPPER(h.hybname)")
								+ " LIKE '%" + SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) + "%'"
								+ " OR \n"
								+ ((case_sensitive) ? "h.arraytypename" :  "UPPER(h.arraytypename)")
								+ " LIKE '%" + SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) + "%'"
								;
						hybTES.setFilter(searchFilterSlot, filter, "Hyb parameters search for \"" + search_str + "\"");
					}

					hybTES.launchQuery();
				}
			});
			

			search_text.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					search_btn.doClick();
				}
			});

			return search_pnl;
		}
		/**
		 * Marks the highlighted rows. Row headers are produced when painted, so repainting the
		 * header table is what shows the new check marks.
		 */
		public JButton getSelectingButton()
		{
			Icon icon =  TableEdit.loadIcon("plus.gif");

			AbstractAction selectingAction = new AbstractAction("Select", icon)
			{
				public void actionPerformed(ActionEvent ae)
				{
					addToSelectedHybIds(getSelectedHybs());
					hybTES.getRowHeadersTable().repaint();
					
					setNotes();
				}
			};
			
			JButton jb = new JButton(selectingAction);
			jb.setVerticalTextPosition(SwingConstants.BOTTOM);
			jb.setHorizontalTextPosition(SwingConstants.CENTER);
			return jb;
		}
		/**
		 * Marks every hybridization that getAllHybs reads, then repaints the headers and refreshes
		 * the count.
		 */
		public JButton getSelectingAllButton()
		{
			MultiIcon icon = new MultiIcon();
			icon.addIcon(TableEdit.loadIcon("plus.gif"));
			icon.addIcon(TableEdit.loadIcon("plus.gif"));

			AbstractAction selectingAction = new AbstractAction("Select All", icon)
			{
				public void actionPerformed(ActionEvent ae)
				{
					addToSelectedHybIds(getAllHybs());
					hybTES.getRowHeadersTable().repaint();
					setNotes();
				}
			};
			
			JButton jb = new JButton(selectingAction);
			jb.setVerticalTextPosition(SwingConstants.BOTTOM);
			jb.setHorizontalTextPosition(SwingConstants.CENTER);
			return jb;
		}

		/**
		 * Unmarks only the highlighted rows. Ids that are not marked are ignored.
		 */
		public JButton getUnSelectingButton()
		{
			AbstractAction unselectAction = new AbstractAction("Remove", ImageIcons.getMinusIcon())
			{
				public void actionPerformed(ActionEvent ae)
				{
					removeFromSelectedHybIds(getSelectedHybs());
					hybTES.getRowHeadersTable().repaint();
					setNotes();
				}
			};
			
			JButton jb = new JButton(unselectAction);
			jb.setVerticalTextPosition(SwingConstants.BOTTOM);
			jb.setHorizontalTextPosition(SwingConstants.CENTER);
			return jb;
		}

		/**
		 * Unmarks everything but keeps the set object.
		 */
		public JButton getUnSelectingAllButton()
		{
			MultiIcon icon = new MultiIcon();
			icon.addIcon(ImageIcons.getMinusIcon());
			icon.addIcon(ImageIcons.getMinusIcon());

			AbstractAction unselectAction = new AbstractAction("Remove All", icon)
			{
				public void actionPerformed(ActionEvent ae)
				{
					removeAllSelectedHybIds();
					hybTES.getRowHeadersTable().repaint();
					setNotes();
				}
			};
			
			JButton jb = new JButton(unselectAction);
			jb.setVerticalTextPosition(SwingConstants.BOTTOM);
			jb.setHorizontalTextPosition(SwingConstants.CENTER);
			
			return jb;
		}
		
		/**
		 * Reads sel_hyb_ids each time a header is painted, so check marks follow marking without
		 * rebuilding the table. The number is relative to the first data row; for example, with
		 * the first data row at index 1, row 3 is labelled 3 - 1 + 1 = 3.
		 */
		protected TableEditScroller.RowHeaderProducer createRowHeaderProducer()
		{
			TableEditScroller.RowHeaderProducer hdr_prod = new TableEditScroller.RowHeaderProducer()
			{
				public TableEditScroller.RowHeader getHeaderForRow(int rix)
				{
					long hyb_id = getHybIdForRow(rix); 
					TableEditScroller.RowHeader hdr = new TableEditScroller.RowHeader();
					
					hdr.background = Color.WHITE;
					 
					hdr.text = String.valueOf(rix - hybTES.getTable().getFirstDataRowIndex() + 1);
					
					if (sel_hyb_ids != null && sel_hyb_ids.contains(hyb_id))
					{
						hdr.icon = ImageIcons.getSmallGreenCheckIcon();
					}
					else hdr.icon = null;
					
					return hdr;
				}
			};
			
			return hdr_prod;
		}
		/**
		 * Returns -1 for rows that are not data rows or that have no hybid.
		 */
		protected long getHybIdForRow(int rix)
		{
			TableEdit te = hybTES.getTable(); 

			if (te.isDataRow(rix))
			{
				if(te.getModel().getValueAt(rix, 1)!=null) return ((BigDecimal) te.getModel().getValueAt(rix, 1)).longValue();
			}

			return -1;
		}
		
		
		
		/**
		 * Adds or removes the dataset window. Header step 3 matches the one initWindowPages gives
		 * this window, and the button set matches the other middle window. Removal runs whenever
		 * show_it is false, even if the window is already gone.
		 */
		private void showSelDatasetsPage(boolean show_it)
		{
			String[] pages = { pageNames.SelDatasetPage.toString() };
			int[] headers = {					
					3
			};


			WizardSectionEx ws = getWizardSection();
			
			if (ws != null)
			{
				if (show_it && ! hasSelDatasetPageShown)
				{
					WizardButton[] btns = {
							backBtn, nextBtn, cancelBtn
					};
					
					ws.insert2Window(pages, 2,  headers, btns);
					hasSelDatasetPageShown = true;
				}
				else if ( ! show_it)
				{
					ws.removeFromWindow(pages);
					hasSelDatasetPageShown = false;
				}
			}
		}
		
		/**
		 * The "select at least one" message appears only while isInputValid is still true, so
		 * after a cancelled prompt the page fails without a second message. The result is
		 * isInputValid, which goNext and the prompt also set.
		 */
		public boolean doValidate()
		{			
			if (sel_hyb_ids == null || (sel_hyb_ids.size() < 1))
			{
				if (isInputValid)
				{
					JOptionPane.showMessageDialog(this, "Please select at least one hybridization.");
				}
				
				isInputValid=false;
			}
			
			return isInputValid;
		}
		
		public void goBack() {}
		public void goCommit() {}
		/**
		 * Drops marks and conflicts from an earlier visit but keeps the dataset list, then
		 * rebuilds the table for the current experiment id.
		 */
		public void goFocused()
		{
			clearSelections(false);
			try
			{
				hybTES = createHybsTES(exp.getEXPID());

				removeAll();
				add(createSearchPanel(), BorderLayout.NORTH);
				add(hybTES, BorderLayout.CENTER);
				add(notes_label, BorderLayout.SOUTH);
				hybTES.getTable().launchQuery();
				
				
				revalidate();
				repaint();
				DataAnalysisWizard.this.pack();
			}
			catch (SQLException se1)
			{
				se1.printStackTrace();
			}
		}
		public void goHide() {}
		public void goNext()
		{
			// The splash window is disposed before the raw/normalized dialog can open and again at
			// the end of the method.
			Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading data ...");
	
			// Resetting isInputValid keeps a cancel from an earlier pass from blocking this one.
			// Setting goBackSelDatasets to false makes the dataset page rebuild the next time it
			// gets focus.
			isInputValid=true;
			goBackSelDatasets = false;
			
			// With nothing marked, the highlighted rows, or failing that all hybridizations,
			// become the selection.
			if (sel_hyb_ids == null || (sel_hyb_ids.size() < 1))
			{
				addToSelectedHybIds(getAllSelectedHybs());
			}
			
			if ( sel_hyb_ids != null && sel_hyb_ids.size() > 0)
			{
				// Recorded before getDatasetsNoConflicts can remove conflict ids from sel_hyb_ids.
				sel_hybs_count =  sel_hyb_ids.size();
				try
				{
					// Case one: every hybridization has exactly one raw and one normalized
					// dataset. The user picks a kind, the dataset window is removed, and datasets
					// are read directly with that kind. goFocused has already emptied
					// conflict_hyb_ids, so no hybridization is excluded.
					if (isHybsWithOneRawOneNorm(sel_hyb_ids))
					{
						if(loading_splash_window != null) loading_splash_window.dispose();
						boolean isAffy = isHybsAffy(sel_hyb_ids);
						promptRawOrNorm(isAffy);
						
						showSelDatasetsPage(false);
						
						sel_dset_descrs = getDatasetsNoConflicts();
					}
					else
					{
						// Case two: if any hybridization has more than one dataset, the dataset
						// window stays so the user can choose. If none has, the datasets are read
						// directly with the current data type.
						conflict_hyb_ids = getHybsWithMultipleDatasets(sel_hyb_ids);
						
						if ( conflict_hyb_ids != null && conflict_hyb_ids.size() >= 1)
						{
							showSelDatasetsPage(true);
						}
						else
						{
							showSelDatasetsPage(false);
							
							sel_dset_descrs = getDatasetsNoConflicts();
							
							Utils.println_debug("conflict_hyb_ids=" + conflict_hyb_ids +",\nsel_dset_descrs=" + sel_dset_descrs);
						}
					}
					
				}
				catch (SQLException e)
				{					
					// A query failure is only printed, so sel_dset_descrs keeps whatever it held
					// before.
					e.printStackTrace();
				}
			
			
			}
			if(loading_splash_window != null) loading_splash_window.dispose();
			
			Utils.println_debug("getSelectedHybs=" + sel_hyb_ids );
		}
		public void goUpdate() {}
		public void loadConfig() throws Exception {}
		public void putConfig() {}
		
		
	
	}
	
	/**
	 * Last window: a grid of analysis buttons, each with a help icon, and a summary line. The
	 * buttons start the analyses themselves rather than the wizard's Next.
	 */
	private class doAnalysisPage extends WizardContentPanelEx
	{
		public static final String SELECT = "--Select--";
		
		/**
		 * The placeholders are filled in goFocused from exp, sel_hybs_count and sel_dset_descrs.
		 */
		String notes = "<html><font color=blue><UL><LI>The selected experiment is: #EXP_NAME# "   
			+ "<br>Number of selected hybridizations is: #NUMBER_HYB# <br>"   
			+ "Number of selected datasets is: #NUMBER_DATASETS# <br>" 
			
			+  "</UL></font></html>";
		
		String tooltip_ttest ="<html><font color=blue><UL><LI>"+desc_ttest+"</UL></font></html>";
		String tooltip_hca ="<html><font color=blue><UL><LI>"+ desc_hca+"</UL></font></html>";
		String tooltip_pca ="<html><font color=blue><UL><LI>"+ desc_pca+"</UL></font></html>";
		String tooltip_correlation_matrix ="<html><font color=blue><UL><LI>"+ desc_correlation_matrix+"</UL></font></html>";
		String  tooltip_gene_diff= "<html><font color=blue><UL><LI>"+ desc_gene_diff +"</UL></font></html>";
		
		String  tooltip_gene_presence= "<html><font color=blue><UL><LI>"+ desc_gene_presence +"</UL></font></html>";
		
		
		String  tooltip_ecid_report= "<html><font color=blue><UL><LI>"+ desc_ecid_report +"</UL></font></html>";
		
		JLabel lab_genediff_help ;
		JLabel lab_genelist_help ;
		JLabel lab_ecidreport_help ;
		
	
		JLabel notes_label = new JLabel(notes);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		
		/**
		 * Each grid row holds a button in column 0 and its help icon in column 1, and the last row
		 * spans both columns for the summary. The actions are installed after layout, which
		 * replaces the button texts with the action names.
		 */
		public doAnalysisPage(String name)
		{
			super(name, "Analysis");
			
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.CENTER;
			c.insets = new Insets(0, 4, 10, 0);
			
			setLayout(gridbag);
			
			int grid_y = 0; 	
			
			JLabel  lab_ttest_help = new JLabel(ImageIcons.getHelpIcon());
			lab_ttest_help.setToolTipText(tooltip_ttest);
			
			c.gridwidth = 1;
			c.gridy = grid_y++; c.gridx = 0; add(ttestBtn,c); 
			c.gridx = 1; add(lab_ttest_help);
			
			
			JLabel lab_hca_help = new JLabel(ImageIcons.getHelpIcon());
			lab_hca_help.setToolTipText(tooltip_hca);
			c.gridy = grid_y++; c.gridx = 0; add(hcaBtn,c);	
			
			c.gridx = 1; add(lab_hca_help, c);
			
			
			JLabel lab_pca_help = new JLabel(ImageIcons.getHelpIcon());
			lab_pca_help.setToolTipText(tooltip_pca);
			c.gridy = grid_y++; c.gridx = 0; add(pcaBtn, c);	
			c.gridx = 1; add(lab_pca_help, c);
			
			
			JLabel lab_correlation_matrix_help = new JLabel(ImageIcons.getHelpIcon());
			lab_correlation_matrix_help.setToolTipText(tooltip_correlation_matrix);
			
			c.gridy = grid_y++; c.gridx = 0; add(corrMatrixBtn, c);
			c.gridx = 1; add(lab_correlation_matrix_help, c);
			
			
			
			
			lab_genediff_help = new JLabel(ImageIcons.getHelpIcon());
			lab_genediff_help.setToolTipText(tooltip_gene_diff);
			
			c.gridy = grid_y++; c.gridx = 0; add(geneDiffBtn,c); 
			c.gridx = 1; add(lab_genediff_help, c);
			
			
			lab_genelist_help = new JLabel(ImageIcons.getHelpIcon());
			lab_genelist_help.setToolTipText(tooltip_gene_presence);
			
			c.gridy = grid_y++; c.gridx = 0; add(geneListBtn,c);			
			c.gridx = 1; add(lab_genelist_help, c);
			
			
			lab_ecidreport_help = new JLabel(ImageIcons.getHelpIcon());
			lab_ecidreport_help.setToolTipText(tooltip_ecid_report);
			
			c.gridy = grid_y++; c.gridx = 0; add(ECIDReportBtn,c);			
			c.gridx = 1; add(lab_ecidreport_help, c);
			
			c.gridwidth = 2;
			c.gridy = grid_y++; c.gridx = 0; add(notes_label, c);

			
			
			validate();
			repaint();
			
				DataAnalysisWizard.this.pack();
				addActionListeners();
				init();
		}
		
		
		public void init() {}
		/**
		 * The actions are installed on the wizard-level button fields, so the analysis choice
		 * passes through do_analysis_type rather than through the button objects.
		 */
		private void addActionListeners() 
		
				{					
				
					ttestBtn.setAction(new do_T_Test_Action());
					hcaBtn.setAction(new do_HCA_Action());
					pcaBtn.setAction(new do_PCA_Action());
					geneDiffBtn.setAction(new do_Gene_Diff_Action());
					geneListBtn.setAction(new do_Gene_List_Action());
					corrMatrixBtn.setAction(new do_Correlation_Matrix_Action());
					
					ECIDReportBtn.setAction(new do_ECID_Report_Action());
				}

		/**
		 * Each button's action names the analysis and launches it through goNext.
		 */
		private class do_Analysis_Action extends AbstractAction
		{
			AnalysisType type;
			
			do_Analysis_Action(String name, AnalysisType type)
			{
				super(name);
				this.type = type;
			}
			
			public void actionPerformed(ActionEvent e)
			{
				do_analysis_type = type;
				goNext();
			}
		}
		
		private class do_T_Test_Action extends do_Analysis_Action
		{
			do_T_Test_Action() { super(desc_ttest, AnalysisType.T_Test); }
		}
		
		private class do_HCA_Action extends do_Analysis_Action
		{
			do_HCA_Action() { super(desc_hca, AnalysisType.HCA); }
		}
		
		private class do_PCA_Action extends do_Analysis_Action
		{
			do_PCA_Action() { super(desc_pca, AnalysisType.PCA); }
		}
		
		private class do_Gene_Diff_Action extends do_Analysis_Action
		{
			do_Gene_Diff_Action() { super("Gene Diff", AnalysisType.GeneDiff); }
		}
		
		private class do_Gene_List_Action extends do_Analysis_Action
		{
			do_Gene_List_Action() { super("Gene List", AnalysisType.GenePresence); }
		}
		
		private class do_Correlation_Matrix_Action extends do_Analysis_Action
		{
			do_Correlation_Matrix_Action() { super(desc_correlation_matrix, AnalysisType.CorrelationMatrix); }
		}
		
		private class do_ECID_Report_Action extends do_Analysis_Action
		{
			do_ECID_Report_Action() { super(desc_ecid_report, AnalysisType.ECIDReport); }
		}
		
		
		/**
		 * Reports false in every case. The analyses are started from the buttons, which call
		 * goNext directly.
		 */
		public boolean doValidate() {
			return false;
		}


		/**
		 * Tells selDatasetPage.goFocused to keep its table and selections when the user steps back
		 * to it.
		 */
		public void goBack()
		{
			goBackSelDatasets = true;
		}


		public void goCommit() {}


		/**
		 * The gene difference and gene list controls are shown only when the experiment owner is
		 * MICROBIAL_DATABASE, compared without case. The ECID report controls are shown only when
		 * ECIDReportPanel recognises the chip type of the chosen datasets.
		 */
		public void goFocused() 
		{
			if(exp != null && exp.getOWNERID().equalsIgnoreCase("MICROBIAL_DATABASE"))
					{
				geneDiffBtn.setVisible(true);				
				geneListBtn.setVisible(true);
				lab_genediff_help.setVisible(true);
				lab_genelist_help.setVisible(true);
					}
					
			else 
			{ 
				geneDiffBtn.setVisible(false);	geneListBtn.setVisible(false);				
				lab_genediff_help.setVisible(false);
				lab_genelist_help.setVisible(false);
			}
			
			if((exp != null) && ECIDReportPanel.isECIDChiptype(sel_dset_descrs) ) 
			{
				ECIDReportBtn.setVisible(true);
				lab_ecidreport_help.setVisible(true);
			}
			else
			{
				ECIDReportBtn.setVisible(false);
				lab_ecidreport_help.setVisible(false);
			}
			
		
			setClosingOption(CLOSING_OPTION.DISABLE_PROMPT_CLOSING);
			
			// The dataset count is left blank when sel_dset_descrs is null and shows 0 when the
			// list is empty.
			String notes_inst = notes.replaceFirst("#EXP_NAME#", (exp == null) ? "" : exp.getEXPTITLE());
			notes_inst =  notes_inst.replaceFirst("#NUMBER_HYB#", Integer.toString(sel_hybs_count));
			notes_inst =  notes_inst.replaceFirst("#NUMBER_DATASETS#", (sel_dset_descrs== null) ? "" : Integer.toString(sel_dset_descrs.size()));
			notes_label.setText( notes_inst);
		}


		public void goHide() {}


		/**
		 * Each case hands the current sel_dset_descrs to its launcher. The default branch runs the
		 * T-test.
		 */
		public void goNext()
		{					
			switch(do_analysis_type)
			{
				case T_Test:					
					launch_T_Test(this, sel_dset_descrs);
					 break;
					 
				case HCA:
					
					launch_HCA(this, sel_dset_descrs);
							
							break;
						
				case PCA:
					
					launch_PCA(this, sel_dset_descrs);
					break;
				
				case GeneDiff:
					
				launch_GeneDiff(this, sel_dset_descrs);					
					break;
					
				case GenePresence:
					
					launch_GeneList(this, sel_dset_descrs);
					
					break;
					
				case CorrelationMatrix:
					
					launch_CorrelationMatrix(this, sel_dset_descrs);
					break;
					
				case ECIDReport:
				
					launch_ECIDReport(this,  sel_dset_descrs);
					
					break;
				default:
					
					launch_T_Test(this, sel_dset_descrs);
					break;
						
			}
		}


		public void goUpdate() {}


		public void loadConfig() throws Exception {}


		public void putConfig() 
		{
		}
		
	}
	
	
	
	/**
	 * Conflict-resolution window. Each conflicting hybridization appears as a header row followed
	 * by its raw and normalized datasets, and the user highlights the datasets to use. Smart
	 * selection can copy a choice to matching datasets of the other hybridizations. On Next the
	 * highlighted datasets are combined with those of the non-conflicting hybridizations.
	 */
	private class selDatasetPage extends WizardContentPanelEx 
	{
		/**
		 * Row indexes of header rows, appended whenever their row headers are painted, so repeats
		 * can occur.
		 */
		List<Integer> hybs_rix = new ArrayList<Integer>();
		/**
		 * Maps a hybridization id to its dataset row indexes. It is filled during header painting
		 * and emptied by clearRixs.
		 */
		Map<Long, ArrayList<Integer>> hyb_datasets_rix = new HashMap<Long, ArrayList<Integer>>();
		/**
		 * Rows picked by the last smart selection, mapped to their hybridization. It lets at most
		 * one row per hybridization be added.
		 */
		Map<Integer, Long> sel_rixs_hybs = new HashMap<Integer, Long>();

		/**
		 * Created on the first goUpdate and reused across table rebuilds. Its listeners reach the
		 * table through the datasetTES field, so they act on whichever table is current.
		 */
		JPanel jp_search;
		JPanel jp_table = new JPanel() ;
		
		/**
		 * Rebuilt when the page gets focus, on every search and on every data type change.
		 */
		TableEditScroller datasetTES = null;
		
		ListSelectionListener list_sel_listerner;
		KeyListener key_listener;
		
		final JCheckBox smart_sel_check = new JCheckBox("Smart selection", true);
		
		/**
		 * True while code changes the selection (during smart selection, table reloads, or while
		 * the checkbox is unticked). The selection listener then skips starting another smart
		 * selection.
		 */
		boolean is_doing_smart_selection = false;
		
		String notes = "<html><font color=blue><UL>Number of selected datasets / Total is "  
			+ ": " +  " #NUMBER_DATASETS# / #TOTAL_DATASETS# "
		+  "</UL></font></html>";

		JLabel notes_label = new JLabel(notes);
		
		
		/**
		 * init must run here, because createConflictHybsTES attaches key_listener to each new
		 * table.
		 */
		public selDatasetPage(String name)
		{
			super(name, "Resolve Conflicts");
						
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			
			jp_table.setLayout(new BoxLayout(jp_table, BoxLayout.Y_AXIS));	
			
			init();
			
			revalidate();
			repaint();
			
			DataAnalysisWizard.this.pack();
		}
		
		/**
		 * The null checks create each listener only once, so tables built later share the same
		 * listener objects.
		 */
		public void init() 
		{
			if (key_listener == null)
			{
				key_listener = new KeyListener()
				{

					public void keyPressed(KeyEvent e)
					{
						// Pressing Ctrl or Shift while smart selection is on unticks the box
						// through doClick. That fires the checkbox listener, which locks smart
						// selection, so a manual multi-row selection is not expanded.
						if(( e.isControlDown() || e.isShiftDown()) && smart_sel_check.isSelected()) smart_sel_check.doClick();	
					}

					public void keyReleased(KeyEvent e) {}

					public void keyTyped(KeyEvent e) {}					
					
				};
			}
			
			if (list_sel_listerner == null)
			{				
				list_sel_listerner = new ListSelectionListener()
				{
					// First removes header rows and non-data rows (norm id -2) in the changed
					// range from the selection, so only dataset rows stay highlighted. Then, when
					// the listener is not locked and the change has settled, smart selection
					// expands from the lowest highlighted row. The notes are refreshed in every
					// case.
					public void valueChanged(ListSelectionEvent e)
					{
						TableEdit te = datasetTES.getTable();
						
						ListSelectionModel lsm = datasetTES.getTable().getSelectionModel();

						for ( int i = e.getFirstIndex(); i <= e.getLastIndex(); i++ )
						{
							long norm_id = getNormIdForRow(i);

							if ( norm_id == -2 && lsm.isSelectedIndex(i))
							{
								lsm.removeSelectionInterval(i, i);
							}
						}
						
						if (! is_doing_smart_selection &&  !e.getValueIsAdjusting())
						{
							if ( isSmartSelection( ) )
							{
								int idx = te.getSelectedRow();
								if ( idx >= 0)
								{
									selSimilarRows(idx);
								}
							}
							
							setNotes();
						}
						else  setNotes();
					}
				};
			}
		}
		
	
		/**
		 * Turns each highlighted data row into a descriptor, then appends the descriptors of the
		 * non-conflicting hybridizations. That second call also strips the conflict ids from
		 * sel_hyb_ids. The local list has the same name as the wizard field but is separate from
		 * it.
		 */
		protected List<DbDataSetDescr> getSelectedDatasets() throws SQLException
		{
			// result of the query.
			List<DbDataSetDescr> sel_dset_descrs = new ArrayList<DbDataSetDescr>();
			
						
			if ( datasetTES != null)
			{
				DatabaseTableModel tmod = datasetTES.getTable().getModel();
				
				for ( int rix : datasetTES.getTable().getSelectedDataRowIndexes())
				{
					long hyb_id = -1;
					String hyb_name = null, sample_1 = null, sample_2 = null;
					long ard_id = -1;
					String ard_desc = null, norm_desc = null;
					long norm_id = -1;
					String at_type = null;
					int at_channels = -1;
					int data_type = -1;
					
					hyb_id = ((BigDecimal) tmod.getValueAt(rix, hybid_mcix)).longValue();
					ard_id = ((BigDecimal) tmod.getValueAt(rix, ardid_mcix)).longValue();
					// A null normid counts as raw; raw rows already carry -1 from the query text.
					norm_id = (tmod.getValueAt(rix, normid_mcix) == null) ? -1 :  ((BigDecimal) tmod.getValueAt(rix, normid_mcix)).longValue();

					// 0 = raw dataset, 1 = normalized dataset
					data_type = (norm_id == -1) ? 0 : 1;
					hyb_name = (tmod.getValueAt(rix, hybname_mcix) == null) ? null : tmod.getValueAt(rix, hybname_mcix).toString();
					sample_1 = (tmod.getValueAt(rix, sample1_mcix) == null) ? null : tmod.getValueAt(rix, sample1_mcix).toString();
					sample_2 = (tmod.getValueAt(rix, sample2_mcix) == null) ? null : tmod.getValueAt(rix, sample2_mcix).toString();
					ard_desc = (tmod.getValueAt(rix, arddesc_mcix) == null) ? null : tmod.getValueAt(rix, arddesc_mcix).toString(); 
					norm_desc = (tmod.getValueAt(rix, normdesc_mcix) == null) ? null : tmod.getValueAt(rix, normdesc_mcix).toString(); 
					at_type = (tmod.getValueAt(rix, at_mcix) == null) ? null : tmod.getValueAt(rix, at_mcix).toString();				
					at_channels = ((BigDecimal) tmod.getValueAt(rix, ch_mcix)).intValue();
					
					MultiLevelId ch1_sdtm_subjid = null;
					MultiLevelId ch2_sdtm_subjid = null;
					
					// Both passes read the same StudyID, SubjectID and Subject columns, which the
					// queries take from sample 1. When all three are present, both channel ids are
					// built from the same values; otherwise both stay null.
					for (int ch = 1; ch <= 2; ch++)
					{
						long ch_studyid = (tmod.getValueAt(rix, studyid_mcix) == null) ? -1 : ((BigDecimal) tmod.getValueAt(rix, studyid_mcix)).longValue();
						
						boolean ch_studyid_present = (ch_studyid != -1);
						
						String subjid_var = (tmod.getValueAt(rix, subjid_mcix) == null) ? null :  tmod.getValueAt(rix, subjid_mcix).toString();
						String subjid_val = (tmod.getValueAt(rix,   subj_mcix) == null) ? null :  tmod.getValueAt(rix,   subj_mcix).toString();
						
						if (ch_studyid_present && subjid_var != null && subjid_val != null)
						{
							MultiLevelId subj_id = new MultiLevelId(ch_studyid, Collections.singletonList(Pair.make(subjid_var, subjid_val)));
						
							if (ch == 1) ch1_sdtm_subjid = subj_id;
							else ch2_sdtm_subjid = subj_id ;
						}
					}
					
					// The descriptor id is the normalization id for normalized rows and the raw
					// dataset id for raw rows.
					sel_dset_descrs.add(new DbDataSetDescr(((norm_id == -1) ? ard_id : norm_id),
							data_type, 
							ard_desc, norm_desc, 
							exp.getEXPID(), exp.getEXPTITLE(), hyb_id, hyb_name, 
							null, null, 
							sample_1, sample_2, ch1_sdtm_subjid, ch2_sdtm_subjid, at_type, at_channels, false));
				}
			}
			
			List<DbDataSetDescr>  no_cof_ds =  getDatasetsNoConflicts();
			Utils.println_debug("get sel_dset_descrs=" + sel_dset_descrs.size() +"," + sel_dset_descrs);
			Utils.println_debug("get getDatasetsNoConflicts=" + no_cof_ds.size() +"," + no_cof_ds);
			sel_dset_descrs.addAll(no_cof_ds);
			
			Utils.println_debug("get final sel_dset_descrs=" + sel_dset_descrs.size() +"," + sel_dset_descrs);
			
			return sel_dset_descrs;
			
		}
		
		/**
		 * Queries header and dataset rows of the conflicting hybridizations for the current
		 * selectable_data_types, with str_filter spliced in at #FILTER#.
		 */
		private TableEditScroller createConflictHybsTES( Set<Long> hybids, String str_filter ) throws SQLException
		{
			ConnectAbility conn_ability = new   ConnectAbility(ArrayTrackDesk.getSharedInstance().getNewConnection(), ArrayTrackDesk.getSharedInstance().getConnStr());
			
			String query_str = buildQueryStr( hybids, true, null, str_filter);
			
			TableEditScroller tes = new TableEditScroller(query_str, "Tox Data Query", conn_ability);
			
			tes.setRowHeaderProducer(createRowHeaderProducer());

			TableEdit te = tes.getTable();
			
			tes.getScrollPane().setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, new JButton(te.getNewFilterRowIcon()));
			
			te.addKeyListener(key_listener);
			
			

			// Sorting by hybridization name, raw id and norm id groups each hybridization's rows.
			// The -2 and -1 markers are lower than any real id. User sorting is switched off so
			// this order cannot be changed from the column headers.
			te.setOrderByColumns(new int[]{hybname_mcix, ardid_mcix, normid_mcix},
					new boolean[]{true, true, true});
			
			te.setUserSortingEnabled(false);
			
			te.removeQbeRow(te.getFirstQbeRowIndex());
			
			te.setHideEmptyColumnsAfterQueries(true);
			
			// The id and sample columns stay in the model, where the row readers need them, but
			// are hidden from view.
			te.hideColumn(normid_mcix);
			te.hideColumn(ardid_mcix);
			te.hideColumn(imgid_mcix);
			te.hideColumn(sample2_mcix);
			te.hideColumn(sample1_mcix);
			te.hideColumn(hybid_mcix);
			te.addQueryListener(new QueryListener()
			{
				public void queryFinished(QueryEvent qe)
				{
					setNotes();
				}
				public void queryFailed(QueryEvent qe) {}
				public void queryInterrupted(QueryEvent qe) {}
				public void queryStarted(QueryEvent qe) {}
				public void recordCountingFinished(QueryEvent qe) {}
			});

			
			return tes;
		}
		
		/**
		 * The search here rebuilds the table with the condition written into the query text,
		 * matching array type, raw dataset description or hybridization name. The panel also
		 * carries the data type combo and the smart selection box.
		 */
		private JPanel createSearchPanel()
		{
			final int searchFilterSlot = datasetTES.getTable().getUnusedFilterLevel();
			datasetTES.getTable().reserveFilterLevel(searchFilterSlot);

			JPanel search_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
			
			
			JToolBar  tb = datasetTES.getToolBar();
			search_pnl.add(tb);			
			
			final JTextField search_text = new JTextField(15);
			search_pnl.add(search_text);

			final JButton search_btn = new JButton("Search");
			search_pnl.add(search_btn);
			
			final JCheckBox case_sensitive_check = new JCheckBox("case sensitive");
			search_pnl.add(case_sensitive_check);
			
			search_pnl.add(new JSeparator(JSeparator.VERTICAL));
			
			search_pnl.add(new JLabel("Dataset:"));
			
			final JComboBox jcb_ds_types = getDatasetTypesCombo();
			search_pnl.add(jcb_ds_types);
			
			search_pnl.add(smart_sel_check);
			
			search_btn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					String search_str = search_text.getText().trim();
					boolean case_sensitive = case_sensitive_check.isSelected();

					// The filter stays empty or becomes a complete AND (...) clause, which is the
					// form #FILTER# requires.
					String filter= "";
					if (search_str.length() > 0)
					{
						filter= " AND (" + ((case_sensitive) ? "h.arraytypename" : "UPPER(h.arraytypename)")
							+ " LIKE '%" + SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) + "%'"
							+ " OR \n"
							+ ((case_sensitive) ? "r.description" :  "UPPER(r.description)")
							+ " LIKE '%" + SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) + "%'"
							+ " OR \n"
							+ ((case_sensitive) ? "h.hybname" :  "UPPER(h.hybname)")
							+ " LIKE '%" + SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) + "%' ) \n"
							;
					}
					
					try
					{
						datasetTES = createConflictHybsTES( conflict_hyb_ids, filter);
					
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
				
					// Smart selection is locked while goUpdate reloads the table, so selection
					// events caused by the reload are ignored.
					lockListSelectionListener();
					
					goUpdate();
					unlockListSelectionListener();
					
					Utils.println_debug("Searching sql= " + datasetTES.getTable().getModel().getCompleteQueryString());
				}
			});
			

			search_text.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					search_btn.doClick();
				}
			});
			
			// A JComboBox reports a deselect of the old item and then a select of the new one, and
			// each event writes selectable_data_types, leaving the new type. The table rebuild is
			// deferred with invokeLater, drops the search filter, and reads the field when it
			// runs. The Thread object serves only as a Runnable.
			jcb_ds_types.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					selectable_data_types = (SelectableDataNodeType) e.getItem();
					
					SwingUtilities.invokeLater(new Thread()
					{
						public void run() 
						{
							
							try
							{
								datasetTES =  createConflictHybsTES( conflict_hyb_ids, "");
							}										
							catch (SQLException e1)
							{
								e1.printStackTrace();
							}
							
							
							goUpdate();
						}
					});
					
				}
			});
			
			// Unticking locks the selection listener, and ticking unlocks it.
			smart_sel_check.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					if ( smart_sel_check.isSelected() ) unlockListSelectionListener();
					else lockListSelectionListener();					
					
				}
			});

			return search_pnl;
		}
		
		/**
		 * Header painting also fills hyb_datasets_rix and hybs_rix, so those collections reflect
		 * only rows painted since the last clearRixs. The icon shows the row kind: an array icon
		 * for header rows (-2), a spreadsheet icon for raw rows (-1), and the norm icon otherwise.
		 */
		protected TableEditScroller.RowHeaderProducer createRowHeaderProducer()
		{
			TableEditScroller.RowHeaderProducer hdr_prod = new TableEditScroller.RowHeaderProducer()
			{
				public TableEditScroller.RowHeader getHeaderForRow(int rix)
				{
					long norm_id = getNormIdForRow(rix); 
					long hyb_id = getHybIdForRow(rix);
					
					if ( norm_id != -2 ) addToHybIdDatasetRIXMap(hyb_id, rix);
					
					 
					TableEditScroller.RowHeader hdr = new TableEditScroller.RowHeader();
					
					hdr.background = Color.WHITE;
					
					if ( norm_id == -2 ) 
					{ 
						hdr.icon = ImageIcons.getAffyArrayIconIndent();
						hybs_rix.add(rix);
					}
					else if ( norm_id == -1) hdr.icon = ImageIcons.getSpreadsheetDataIconIndent();// raw data
					else hdr.icon = ImageIcons.getNormIconIndent();
					
					return hdr;
				}
			};
			
			return hdr_prod;
		}
		
		/**
		 * Returns -1 for non-data rows or a null hybid.
		 */
		protected long getHybIdForRow(int rix)
		{
			TableEdit te = datasetTES.getTable(); 

			if (te.isDataRow(rix))
			{
				if (te.getModel().getValueAt(rix, hybid_mcix) != null)
				return ((BigDecimal) te.getModel().getValueAt(rix, hybid_mcix)).longValue();
			}

			return -1;
		}
		// Returns the normalization id, -1 for a raw dataset row, -2 for a hybridization row.
		protected long getNormIdForRow(int rix)
		{
			TableEdit te = datasetTES.getTable(); 
			
			// Header rows carry the literal -2 and raw rows -1 in normid, so both return straight
			// from the cell. The fallbacks apply to non-data rows or null cells: a positive raw id
			// means raw, and anything else counts as a header. A non-data row therefore gets -2,
			// and the selection listener deselects it.
			if (te.isDataRow(rix) && te.getModel().getValueAt(rix, normid_mcix) != null)
			{
				return ((BigDecimal) te.getModel().getValueAt(rix, normid_mcix)).longValue();
			}
			if (getRawIdForRow(rix) > 0) return -1;
				
			return -2;
		}
		
		/**
		 * Returns -1 for non-data rows or a null cell. Header rows return their literal -2.
		 */
		protected long getRawIdForRow(int rix)
		{
			TableEdit te = datasetTES.getTable(); 
			
			if (te.isDataRow(rix))
			{
				if (te.getModel().getValueAt(rix, ardid_mcix) != null)
				return ((BigDecimal) te.getModel().getValueAt(rix, ardid_mcix)).longValue();
			}
			else return -1;
				
			return -1;
		}		
		
		/**
		 * Raw dataset rows are those with a positive raw id and norm id -1. Both row scans test
		 * every table row on each call.
		 */
		private  List<Integer> getRawDatasetsRIX()
		{		
			List<Integer> rawDatasets_rix = new ArrayList<Integer>();
			
			TableEdit te = datasetTES.getTable();
			
			for (int i = 0; i < te.getRowCount(); i++)
			{
				if (getRawIdForRow( i )  > 0 && getNormIdForRow( i ) == -1) rawDatasets_rix.add(i);
			}
			
			return rawDatasets_rix;
		}
		/**
		 * Normalized dataset rows are those with a positive norm id. Header (-2) and raw (-1) rows
		 * fail the test.
		 */
		private  List<Integer> getNormDatasetsRIX()
		{		
			List<Integer> normDatasets_rix = new ArrayList<Integer>();
			
			TableEdit te = datasetTES.getTable();
			
			for (int i = 0; i < te.getRowCount(); i++)
			{
				if (getNormIdForRow( i ) > 0) normDatasets_rix.add(i);
			}
			
			return normDatasets_rix;
		}

		
		
		/**
		 * Keeps each list free of repeats. For example, painting row 5 of hybridization 10 twice
		 * stores 5 once under 10.
		 */
		private void addToHybIdDatasetRIXMap(long hyb_id, int rix)
		{
			ArrayList<Integer> al =  hyb_datasets_rix.get(hyb_id);
			if (al == null)
			{
				al = new ArrayList<Integer>();
				al.add(rix);
			}
			else if (! al.contains(rix))
			{
				al.add(rix);
			}
			
			hyb_datasets_rix.put(hyb_id, al);
		}
		
		
		/**
		 * For each other hybridization, highlights the first row of the same kind as rix that
		 * areRowsSimilar accepts, adding to the existing selection. Example: clicking raw row 3 of
		 * hybridization 10, with similar raw rows 7 and 9 of hybridization 11 and row 12 of
		 * hybridization 12, highlights 3, 7 and 12. Row 9 is skipped because hybridization 11 is
		 * already represented. The lock keeps these additions from starting another round.
		 */
		private void selSimilarRows(int rix)
		{
			sel_rixs_hybs.clear();
			
			ListSelectionModel lsm = datasetTES.getTable().getSelectionModel();
			lockListSelectionListener();
			
			long norm_id = getNormIdForRow( rix );
			Utils.println_debug("norm_id="+ norm_id + "\n rowCount=" + datasetTES.getTable().getRowCount());
			
			List<Integer> ds_rix;		
			
			long hyb_id = getHybIdForRow( rix );
			sel_rixs_hybs.put(rix, hyb_id);
			
			// A raw click compares against raw rows only; any other row kind compares against
			// normalized rows.
			if ( norm_id == -1) ds_rix = getRawDatasetsRIX();
			else ds_rix = getNormDatasetsRIX();
			
			if (ds_rix != null && ds_rix.size() > 0)
			{
				for (int i:ds_rix)
				{
					if (areRowsSimilar(rix, i, norm_id))
					{	
						long hyb_id2 = getHybIdForRow( i );
						
						if ( ! sel_rixs_hybs.containsKey(i) && ! sel_rixs_hybs.containsValue( hyb_id2 ))
							 sel_rixs_hybs.put(i, hyb_id2);
					}
				}
				
				for (int i:sel_rixs_hybs.keySet())
				{					
					lsm.addSelectionInterval(i, i);					
				}	
			}
			unlockListSelectionListener();
		
		}
		
		/**
		 * Two rows match when they belong to different hybridizations and share channel count,
		 * array type and raw dataset description, with text compared trimmed and without case.
		 * Normalized rows (norm_id above -1) must also share normalization method and description.
		 * A null in any compared text rejects the pair.
		 */
		private boolean areRowsSimilar(int r1, int r2, long norm_id )
		{
			long hyb_id1 = getHybIdForRow( r1 );
			long hyb_id2 = getHybIdForRow( r2 );
			
			if ( hyb_id1 == hyb_id2) return false;
			
			// Must be the same channels. 
			DatabaseTableModel tmod = datasetTES.getTable().getModel();
			
			int at_ch1 = ((BigDecimal) tmod.getValueAt(r1, ch_mcix)).intValue(); 
			int at_ch2 = ((BigDecimal) tmod.getValueAt(r2, ch_mcix)).intValue(); 
			
			if ( at_ch1 != at_ch2) return false;
			
			// The same array type.
			String at_type1 =  (tmod.getValueAt(r1, at_mcix) == null) ? null : tmod.getValueAt(r1, at_mcix).toString();			
			String at_type2 =  (tmod.getValueAt(r2, at_mcix) == null) ? null : tmod.getValueAt(r2, at_mcix).toString();
			
			if (at_type1 == null || at_type2 == null) return false;
		
			if ( ! at_type1.trim().equalsIgnoreCase(at_type2.trim()) ) return false;
			
			// The same raw dataset description.
			String ard_desc1 =  (tmod.getValueAt(r1, arddesc_mcix) == null) ? null : tmod.getValueAt(r1, arddesc_mcix).toString();
			String ard_desc2 =  (tmod.getValueAt(r2, arddesc_mcix) == null) ? null : tmod.getValueAt(r2, arddesc_mcix).toString(); 
					
			if (ard_desc1 == null || ard_desc2 == null) return false;
			
			if ( ! ard_desc1.trim().equalsIgnoreCase(ard_desc2.trim()) ) return false;
			
			// Normalized datasets must also share the normalization method and description.
			if (norm_id > -1)
			{
				String norm_method1 =  (tmod.getValueAt(r1, normmethod_mcix) == null) ? null : tmod.getValueAt(r1, normmethod_mcix).toString();
				String norm_method2 =  (tmod.getValueAt(r2, normmethod_mcix) == null) ? null : tmod.getValueAt(r2, normmethod_mcix).toString();
				
				
				if (norm_method1 == null || norm_method2 == null) return false;
				
				if ( ! norm_method1.trim().equalsIgnoreCase(norm_method2.trim()) ) return false;
				
				String norm_desc1 =  (tmod.getValueAt(r1, normdesc_mcix) == null) ? null : tmod.getValueAt(r1, normdesc_mcix).toString();					
				String norm_desc2 =  (tmod.getValueAt(r2, normdesc_mcix) == null) ? null : tmod.getValueAt(r2, normdesc_mcix).toString();
				
				if (norm_desc1 == null || norm_desc2 == null) return false;
				
				if ( ! norm_desc1.trim().equalsIgnoreCase(norm_desc2.trim()) ) return false;
			}
			
			return true;
		}
		/**
		 * Empties the row bookkeeping, which header painting then refills for the rows currently
		 * shown.
		 */
		private void clearRixs()
		{
			hybs_rix.clear();
			hyb_datasets_rix.clear();	
			sel_rixs_hybs.clear();
		}
		/**
		 * Ctrl or Shift key presses untick the box, which turns smart selection off.
		 */
		private boolean isSmartSelection()
		{
			return smart_sel_check.isSelected();
		}
		private void lockListSelectionListener()
		{
			is_doing_smart_selection = true;
		}
		private void unlockListSelectionListener()
		{
			is_doing_smart_selection  = false;
		}
		/**
		 * The selected count is the number of highlighted rows. The total counts raw plus
		 * normalized dataset rows and leaves out header rows; for example, three conflicting
		 * hybridizations with one raw and one normalized dataset each give a total of 6.
		 */
		private void setNotes()
		{			
			int c = datasetTES == null ? 0 : datasetTES.getTable().getSelectedRows().length;
			int t = getRawDatasetsRIX().size() + getNormDatasetsRIX().size();
			
			String notes_inst = notes.replaceFirst("#NUMBER_DATASETS#", Integer.toString(c));
			notes_inst  = notes_inst.replaceFirst("#TOTAL_DATASETS#", Integer.toString(t));

			notes_label.setText(notes_inst);
			
		}
				
		public boolean doValidate() {	return true;}
		public void goBack() {}
		public void goCommit() {}
		/**
		 * Coming back from the analysis page keeps the table and selections. With conflicts, it
		 * clears the row bookkeeping, shows the explanation after the page appears via
		 * invokeLater, and rebuilds the table. Without conflicts, it presses Next so the page is
		 * passed through.
		 */
		public void goFocused() 
		{	
			if (goBackSelDatasets ) 
			{
				return;
			}
			
			if ( conflict_hyb_ids != null && conflict_hyb_ids.size() > 0)
				{
					
				clearRixs();
				
				SwingUtilities.invokeLater(new Thread()
				{
					public void run() 
					{
						JOptionPane.showMessageDialog(getRootPane(), "Two or more of the selected hybridizations have multiple datasets.\nPlease select only one dataset for each hybridization.");
					}
				});
				
				try
				{
		
					datasetTES =  createConflictHybsTES(conflict_hyb_ids, "");
				
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			
				
				goUpdate();
				}
				else 
				{
					nextBtn.doClick();
				}	
		}
		public void goHide() {}
		/**
		 * On a query failure the error is printed and the previous dataset list is kept.
		 */
		public void goNext() 
		{
			try
			{
				sel_dset_descrs =  getSelectedDatasets();
			}
			catch (SQLException e)
			{
			
				e.printStackTrace();
			}
		}
			

		/**
		 * Replaces the panel contents with the shared search panel and the current table, runs the
		 * query, and attaches the selection listener to the new table's selection model. Row
		 * bookkeeping is cleared so header painting refills it for the new rows.
		 */
		public void goUpdate()
		{			
			removeAll();
			
			if(jp_search ==  null) jp_search=createSearchPanel();

			add(jp_search, BorderLayout.NORTH);		
			add(datasetTES, BorderLayout.CENTER);
			add(notes_label, BorderLayout.SOUTH);
			
			TableEdit te = datasetTES.getTable(); 
			te.launchQuery();
			
			clearRixs();
			
			te.getSelectionModel().addListSelectionListener(list_sel_listerner);
			
			
			revalidate();

			repaint();

			DataAnalysisWizard.this.pack();

		}
		public void loadConfig() throws Exception {}
		public void putConfig() {}
		
		
	}
	
	

	
	/**
	 * Base sizes read by setSize. The content areas subtract DIALOG_INDENT from the width.
	 */
	public static int DIALOG_WIDTH = 960;
	public static int DIALOG_HEIGHT = 720;
	public static int DIALOG_INDENT = 100;
	
	/**
	 * Filled by getHybsWithMultipleDatasets. These hybridizations are shown on the dataset page
	 * and excluded by getDatasetsNoConflicts.
	 */
	Set<Long> conflict_hyb_ids;
	/**
	 * Datasets handed to the analysis launchers. They are written by the hybridization page's
	 * goNext or by the dataset page's goNext.
	 */
	List<DbDataSetDescr> sel_dset_descrs;
	
	/**
	 * Dataset kind used by buildQueryStr when no type is passed. It is set by the raw/normalized
	 * prompt and the dataset page combo, and reset to All when a new experiment is chosen.
	 */
	SelectableDataNodeType selectable_data_types = SelectableDataNodeType.All;
	
	/**
	 * Set by doAnalysisPage.goBack and cleared by selHybPage.goNext. While true,
	 * selDatasetPage.goFocused returns without rebuilding.
	 */
	private boolean goBackSelDatasets = false;

	/**
	 * Order matters here. setContentPages makes NewExp the current section and creates the pages;
	 * initWindowPages then reads that section, lays windows over the named pages and displays the
	 * first window.
	 */
	public DataAnalysisWizard()
	{
		super(ArrayTrackDesk.getSharedInstance(), "Data Analysis Wizard", true);		
		

		sectionNewExp = new WizardSectionEx(this, "NewExp");
		sectionNewExpByConfig = new WizardSectionEx(this, "NewExpByConfig");
				
		addWizardSection(sectionNewExp);
		addWizardSection(sectionNewExpByConfig);		
		
		setHeaders();
		setContentPages();
		setButtons();
		setFooters();
		
		initWindowPages();
		
		setCurWizardSection(WizardSectionsType.NewExp.toString());
	}
	
	/**
	 * Second section. It gets a header and footer, but setContentPages and initWindowPages add
	 * pages and windows only to sectionNewExp under the current wizardStatus.
	 */
	private WizardSectionEx sectionNewExpByConfig;
	

	
	/**
	 * Every registered section receives the same progress header.
	 */
	private void setHeaders() 
	{		
		for (WizardSectionEx ws : getWizardSections()) 
		{						
					ws.setHeader(new WizardHeader("Progress", headerSteps));	
		}
	}		
	
	/**
	 * clearPages removes earlier pages before the four pages are registered under their pageNames
	 * strings. Building doAnalysisPage also installs the analysis actions on the wizard's buttons.
	 */
	private void setContentPages()
	{
		switch (wizardStatus)
		{
		case NewExp:
			setCurWizardSection(WizardSectionsType.NewExp.toString());
			sectionNewExp.clearPages();
			
			selExpsPage p_selexp = new selExpsPage(pageNames.SelExpsPage.toString());
			sectionNewExp.putPage(p_selexp);
			
			selHybPage p_selhyb = new selHybPage(pageNames.SelHybPage.toString());
			sectionNewExp.putPage(p_selhyb);
			
			selDatasetPage p_selDataset = new selDatasetPage(pageNames.SelDatasetPage.toString());
			sectionNewExp.putPage(p_selDataset);
			
			doAnalysisPage p_doAnalysis = new doAnalysisPage(pageNames.DoAnalysisPage.toString());
			sectionNewExp.putPage(p_doAnalysis);		
			

			break;	

		}
	}
	
	private void setFooters() 
	{
		for (WizardSectionEx ws : getWizardSections())
		{
			ws.setFooter(new WizardFooter());
		}
	}	
	
	/**
	 * Only these four buttons are routed through actionPerformed; coverNextBtn and the analysis
	 * buttons have their own handlers.
	 */
	private void setButtons() 
	{
		nextBtn.addActionListener(this);
		backBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		finishBtn.addActionListener(this);
	}
	
	
	
	/**
	 * Defines the four windows with their header steps and footers. The first window has only
	 * coverNextBtn, the middle two have Back, Next and Cancel, and the last has Back and Finish.
	 * It then hides all windows, applies the sizes and shows window 0. ws must be non-null at the
	 * end, which setContentPages ensures.
	 */
	private void initWindowPages()
	{
		WizardButton[] btns0 = {coverNextBtn};
		WizardButton[] btns1 = {backBtn, nextBtn, cancelBtn};
		WizardButton[] btns4 = {backBtn, finishBtn};
		
		WizardSectionEx ws = getCurWizardSection();
		Utils.println_debug("Init window pages...." + wizardStatus.toString() +", curWizardSection=" + ws.getSectionName()   );
		
		switch (wizardStatus)
		{

			case NewExp:

				
				sectionNewExp.clearWindows();
				sectionNewExp.addWindow(sectionNewExp, pageNames.SelExpsPage.toString(), 1, new WizardFooter(btns0));
				sectionNewExp.addWindow(sectionNewExp, pageNames.SelHybPage.toString(), 2, new WizardFooter(btns1));
				sectionNewExp.addWindow(sectionNewExp, pageNames.SelDatasetPage.toString(), 3, new WizardFooter(btns1));						
				sectionNewExp.addWindow(sectionNewExp, pageNames.DoAnalysisPage.toString(), 4, new WizardFooter(btns4));
				
				
				if (ws != null)
				{
					ws.setCurWinIndex(0);					
				}

			
				break;
			
			
			case NewExpByConfig:
				
				sectionNewExpByConfig.clearWindows();
				break;
		}
		hideAllWindows();
			
		setSize();
		
		ws.displayCurWindow();
	}
	
	/**
	 * With 960 by 720 and an indent of 100, the sizes are: header 940 x 60, content 860 x 600,
	 * pages 860 x 560, footer 860 x 50.
	 */
	private void setSize()
	{
		
		getCurWizardSection().setHeaderSize(DIALOG_WIDTH - 20, 60);
		getCurWizardSection().setContentSize(DIALOG_WIDTH - DIALOG_INDENT,
				DIALOG_HEIGHT - 120);
		getCurWizardSection().setContentPagesSize(DIALOG_WIDTH - DIALOG_INDENT,
				DIALOG_HEIGHT - 160);
		getCurWizardSection().setFooterSize(DIALOG_WIDTH - DIALOG_INDENT,
				50);
	}	

	
	/**
	 * Command strings are compared ignoring case. Cancel and Finish both close the wizard through
	 * setClosed, and a veto is only printed.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		
				if (cmd.equalsIgnoreCase("Next_Button_Cmd")) 
				{
					getCurWizardSection().nextWindow();
				} else if (cmd.equalsIgnoreCase("Back_Button_Cmd")) 
				{
					getCurWizardSection().backWindow();
				} else if (cmd.equalsIgnoreCase("Cancel_Button_Cmd")
						|| cmd.equalsIgnoreCase("Finish_Button_Cmd"))
				{
					Utils.println_debug("cmd =" + cmd);

					try
					{
						setClosed(true);
					}
					catch (PropertyVetoException e1)
					{
						e1.printStackTrace();
					}
				}
	}
	
	
	/**
	 * All is listed first, so a new combo starts on All, matching the default of
	 * selectable_data_types.
	 */
	private  JComboBox getDatasetTypesCombo()
	{
		
		SelectableDataNodeType[] ds_types = {SelectableDataNodeType.All, SelectableDataNodeType.Raw, SelectableDataNodeType.Normalized};
		JComboBox j = new JComboBox(ds_types);
		
		return j;
	}
	
	
	
	/**
	 * A null argument is ignored. The shared set is created on first use.
	 */
	private void addToSelectedHybIds(Set<Long> hyb_ids)
	{
		if (hyb_ids != null)
		{
			if (sel_hyb_ids == null) sel_hyb_ids = new HashSet<Long> ();
		
			sel_hyb_ids.addAll(hyb_ids);
		}
	}
	
	/**
	 * Empties the existing collections in place instead of replacing them, so fields that were
	 * non-null stay non-null. The dataset list is cleared only when clear_all is true.
	 */
	private void clearSelections(boolean clear_all)
	{
		if ( sel_hyb_ids != null) sel_hyb_ids.clear();
		if ( conflict_hyb_ids != null) conflict_hyb_ids.clear();
		if ( clear_all && sel_dset_descrs != null) sel_dset_descrs.clear();
	}
	
	/**
	 * Does nothing while either set is null. Ids that are not marked are ignored.
	 */
	private void removeFromSelectedHybIds(Set<Long> hyb_ids)
	{
		if (hyb_ids != null &&  sel_hyb_ids != null)
		{
			for (long id : hyb_ids) sel_hyb_ids.remove(id);
		}
	}
	
	private void removeAllSelectedHybIds()
	{
		if (sel_hyb_ids != null)
		{					
			sel_hyb_ids.clear();
		}
	}
	
	/**
	 * Joins the ids into a comma list (for example {3, 8} gives "3,8", in set order). It then
	 * picks a template from the data type and whether header rows are wanted, and fills #HYBID#
	 * and #FILTER#. A null type falls back to selectable_data_types; filter must be "" or an AND
	 * clause.
	 */
	private String buildQueryStr(Set<Long> hybids, boolean with_conflicts, SelectableDataNodeType t, String filter)
	{
		String str_hybids = "";
		String query_str = "";
		
		if(hybids.size()> 0)
		{
			for ( Long l: hybids) str_hybids += (l.toString() + ",");
		}
		
		str_hybids = (str_hybids.length() > 0) ? str_hybids.substring(0, str_hybids.length()-1): "";
		
		Utils.println_debug("hybids=" + hybids +"\nstr_hybids=" + str_hybids );
		
		if (t == null)  t = selectable_data_types;
		
		switch(t)
		{
			case  All : query_str = (with_conflicts) ? sql_with_conflicts : sql_no_conflicts; break;
			
			case  Raw : query_str = (with_conflicts) ? sql_with_conflicts_nonorm : sql_no_conflicts_raw; break;			
			case Normalized: query_str = (with_conflicts) ? sql_with_conflicts_noraw : sql_no_conflicts_norm; break;				
			default: break;
		}
		
		query_str = query_str.replaceAll("#HYBID#", str_hybids);
		query_str = query_str.replaceAll("#FILTER#", filter);
		
		Utils.println_debug("build query_str= "  + query_str);
		
		return query_str;
	}
	
	/**
	 * Removes the conflict ids from sel_hyb_ids in place, so later callers see the reduced set; if
	 * nothing is left it returns an empty list without querying. Otherwise each row becomes a
	 * descriptor. Columns are read at *_mcix + 1 because JDBC numbers columns from 1; for example,
	 * hybid_mcix 1 is column 2.
	 */
	protected List<DbDataSetDescr> getDatasetsNoConflicts() throws SQLException
	{
			// result of the query.
			List<DbDataSetDescr> sel_dset_descrs = new ArrayList<DbDataSetDescr>();
			
			Utils.println_debug("before remove: sel_hyb_ids=" + sel_hyb_ids +"\nconflict_hyb_ids=" + conflict_hyb_ids );
			
			if ( conflict_hyb_ids != null ) // remove all the hyb_ids contained in conflicts
			{
				sel_hyb_ids.removeAll(conflict_hyb_ids);
			}
			
			Utils.println_debug("after remove: sel_hyb_ids=" + sel_hyb_ids +"\nconflict_hyb_ids=" + conflict_hyb_ids );
			
			if (sel_hyb_ids.size() < 1) return sel_dset_descrs;
			
			Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();		
			PreparedStatement stmt = conn.prepareStatement(buildQueryStr(sel_hyb_ids, false, null, ""));		
			ResultSet rs = stmt.executeQuery();
			
			while (rs.next())
			{
				long hyb_id = -1;
				String hyb_name = null, sample_1 = null, sample_2 = null;
				long ard_id = -1;
				String ard_desc = null, norm_desc = null;
				long norm_id = -1;
				String at_type = null;
				int at_channels = -1;
				int data_type = -1;
				
				hyb_id = rs.getLong(1 + hybid_mcix);
				ard_id = rs.getLong(1 + ardid_mcix);
				// Raw rows carry normid -1 from the query text, so the raw test below does not
				// rely on getLong returning 0 for SQL NULL.
				norm_id = rs.getLong(1 + normid_mcix);
				
					// 0 = raw dataset, 1 = normalized dataset
					data_type = (norm_id == -1) ? 0 : 1;
					
					hyb_name = rs.getString(1 + hybname_mcix); if (rs.wasNull()) hyb_name = null;
					sample_1 = rs.getString(1 + sample1_mcix); if (rs.wasNull()) sample_1 = null;
					sample_2 = rs.getString(1 + sample2_mcix); if (rs.wasNull())  sample_2 = null;
					
					ard_desc = rs.getString(1 + arddesc_mcix); if (rs.wasNull())  ard_desc = null;
					norm_desc = rs.getString(1 + normdesc_mcix); if (rs.wasNull()) norm_desc = null;
					at_type = rs.getString(1 + at_mcix); if (rs.wasNull())  at_type = null;				
					at_channels = rs.getInt(1 + ch_mcix);	
					
					MultiLevelId ch1_sdtm_subjid = null;
					MultiLevelId ch2_sdtm_subjid = null;
					
					for (int ch = 1; ch <= 2; ch++)
					{
						long ch_studyid = rs.getLong(1 + studyid_mcix);
						
						// wasNull is checked right after the StudyID read, before the string reads
						// change its answer. Both passes read the same columns, as in
						// getSelectedDatasets.
						boolean ch_studyid_present = ! rs.wasNull();
						
							String subjid_var = rs.getString(1 +subjid_mcix);
							String 	subjid_val = rs.getString(1 + subj_mcix);
					
							if(ch_studyid_present && subjid_var != null && subjid_val != null) 
							{
								MultiLevelId subj_id = new MultiLevelId(ch_studyid, Collections.singletonList(Pair.make(subjid_var, subjid_val)));
							
								if (ch == 1) ch1_sdtm_subjid = subj_id;
								else ch2_sdtm_subjid = subj_id ;	
							}
							
					}						
					
				
				 sel_dset_descrs.add(
							new DbDataSetDescr(( (norm_id == -1) ? ard_id : norm_id), data_type, 
							ard_desc, norm_desc, exp.getEXPID(), exp.getEXPTITLE(), hyb_id, hyb_name, 
							null, null, sample_1, sample_2, ch1_sdtm_subjid, ch2_sdtm_subjid, at_type, at_channels,
							false)
					
					);	
			}		
			
		return sel_dset_descrs;
	}
	/**
	 * Warns when two datasets share a hybridization, because the grouping step selects by
	 * hybridization. Any answer other than Yes (0, the same value as OK_OPTION) returns. The panel
	 * opens in an internal frame sized to the desktop pane, with the panel's own menu bar.
	 */
	protected void launch_T_Test(WizardContentPanelEx page, List<DbDataSetDescr> sel_dset_descrs )
	{
		
		boolean common_hyb_found = false;
		Set<Long> hyb_ids = new HashSet<Long>();
		try
		{
			for ( DbDataSetDescr dset : sel_dset_descrs )
			{
				if (hyb_ids.contains(dset.hybId())) 
				{
					common_hyb_found = true;
					break;
				}
				hyb_ids.add(dset.hybId());
			}
			
			if (common_hyb_found)
			{
				int proceed =  JOptionPane.showConfirmDialog(this,
						"Two or more of the selected datasets have the same hybridization.\n"
						+ "If this was on purpose, be aware that the current groups chooser\n"
						+ "must assign these into the same group (if any), since selections\n"
						+ "are done based on the hybridization information alone.\n"
						+ "Do you want to proceed?"
						, "Common Hybridization Found" , JOptionPane.YES_NO_CANCEL_OPTION);
				
				if ( proceed != JOptionPane.OK_OPTION) 
				{
					return;
				}
			}
			
			Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading Data...");
			ToxDataSignificanceTestLaunchPanel ttest_pnl = new ToxDataSignificanceTestLaunchPanel( sel_dset_descrs, null,  null);
			
			JInternalFrame ifr = new  JInternalFrame("Select Dataset Group Assignments for T-Test / ANOVA / Pairwise Tests", true, true, true, true);
			ifr.getContentPane().add(ttest_pnl, BorderLayout.CENTER);
			
			JMenuBar mb = ttest_pnl.getMenuBar();
			ifr.getRootPane().setJMenuBar(mb);
			loading_splash_window.dispose();
			ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
			ifr.pack();
			ifr.setBounds(ArrayTrackDesk.getSharedInstance().getDesktopPane().getBounds());
			ifr.setVisible(true);
			
		} catch (SQLException e)
		{			
			e.printStackTrace();
		} catch (HybObsMatcher.NoSampleIdFoundException e)
		{				
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the datasets to the desk's export command with the HCA_BY_DATASETS method name.
	 */
	protected void launch_HCA(WizardContentPanelEx page, List<DbDataSetDescr> sel_dset_descrs )
	{
		ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs, AppFrame.NameOfMethod.HCA_BY_DATASETS.toString());
	}
	
	/**
	 * Passes the datasets to the desk's export command with the PCA method name.
	 */
	protected void  launch_PCA(WizardContentPanelEx page, List<DbDataSetDescr> sel_dset_descrs )
	{
		ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs, AppFrame.NameOfMethod.PCA.toString());
	}
	
	
	
	/**
	 * Asks for a gene list from database sources, starting from SPOTID as the match field; a null
	 * answer ends here. The frame is shown first, then the matrix is computed behind a splash
	 * window. Errors are printed only.
	 */
	protected void launch_GeneDiff(WizardContentPanelEx page, List<DbDataSetDescr> sel_dset_descrs )
	{
		SigGeneList sig_genelist = null;
		
		String genelist_match_field = "SPOTID";
		
		
		try 
		{	
						
			Pair<SigGeneList, String> gl_and_matchfield = SigGeneListFilterPanel
					.promptGetGeneListAndMatchField(sel_dset_descrs,  sig_genelist, genelist_match_field, SigGeneListFilterPanel.SourcesOption.DB_ONLY);
			
			if (gl_and_matchfield != null)
			{
				sig_genelist = gl_and_matchfield.fst();
				
				GeneDifferencePanel gdp = new GeneDifferencePanel(sel_dset_descrs,
						sig_genelist );
				
			
				JScrollPane scrollPane = new JScrollPane(gdp);
				JInternalFrame ifr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(scrollPane, "Gene Difference");
				
				
				ifr.setJMenuBar(gdp.createMenuBar());
				ifr.setAutoscrolls(true);
				
				ifr.setSize(1024, 768);
	
				Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Generating gene difference matrix...." );
				try
				{
					gdp.getGeneDifference( );
				} catch (Exception  e)
				{					
					e.printStackTrace();
				} 
				
				loading_splash_window.dispose();
			}
		} catch (Exception  e1)
		{			
			e1.printStackTrace();
		}	
	}
	
	/**
	 * Allows at most 32 datasets. The panel is only constructed here, and nothing else is done
	 * with it in this method.
	 */
	protected void launch_GeneList(WizardContentPanelEx page, List<DbDataSetDescr> sel_dset_descrs )
	{
		
		if(sel_dset_descrs.size()> 32)
		{
			JOptionPane.showMessageDialog(this, "Too many datasets !\n\n"
					+ "Please select at most 32 datasets to display gene presence view.");
		}
		else
		{		
			new GenePresencePanel(sel_dset_descrs);
		}
	}
	
	/**
	 * An empty list shows a hint. Otherwise it runs the same shared-hybridization check as the
	 * T-test and opens a 600 x 600 frame at the desktop origin. SQL errors are shown in a dialog.
	 */
	protected void launch_CorrelationMatrix(WizardContentPanelEx page, List<DbDataSetDescr> sel_dset_descrs )
	{
		if ( sel_dset_descrs.size() != 0 )
		{						
			try
			{
			
				boolean common_hyb_found = false;
				Set<Long> hyb_ids = new HashSet<Long>();
				
				for ( DbDataSetDescr dset : sel_dset_descrs )
				{
					if (hyb_ids.contains(dset.hybId()))
					{
						common_hyb_found = true;
						break;
					}
					hyb_ids.add(dset.hybId());
				}
				
				if (common_hyb_found)
				{
					int proceed =  JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
							"Two or more of the selected datasets have the same hybridization.\n"
							+ "If this was on purpose, be aware that the current groups chooser\n"
							+ "must assign these into the same group (if any), since selections\n"
							+ "are done based on the hybridization information alone.\n"
							+ "Do you want to proceed?"
							, "Common Hybridization Found" , JOptionPane.YES_NO_CANCEL_OPTION);
					
					if ( proceed != JOptionPane.OK_OPTION) 
					{
						return;
					}
				}
				
				CorrelationMatrixLaunchPanel cm_pnl = new CorrelationMatrixLaunchPanel( sel_dset_descrs);
				
				JInternalFrame ifr = new  JInternalFrame("Create Correlation Matrix", true, true, true, true);
				ifr.getContentPane().add(cm_pnl, BorderLayout.CENTER);
				
				JMenuBar mb = cm_pnl.getMenuBar();
				ifr.getRootPane().setJMenuBar(mb);
				
				
				ifr.setBounds(0, 0, 600, 600 );
				ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
				ifr.setVisible(true);
			}
			catch (SQLException se)
			{
				se.printStackTrace();
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
						"Error querying for hybridization information:\n" + se.getMessage(),
						"Error During Query",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
		}
		else 
		{
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "First choose datasets from the tree on the left!",
					"Choose Datasets", JOptionPane.INFORMATION_MESSAGE);
		}
			
	}
	/**
	 * Uses the same 32-dataset limit and message as the gene list. Otherwise it exports the
	 * datasets as querySamples into the report's local directory and then calls goFocused on the
	 * report panel. Mixed array types and I/O errors are printed, and a cancellation is logged.
	 */
	protected void launch_ECIDReport(WizardContentPanelEx page, List<DbDataSetDescr> sel_dset_descrs )
	{
		if(sel_dset_descrs.size()> 32)
		{
			JOptionPane.showMessageDialog(this, "Too many datasets !\n\n"
					+ "Please select at most 32 datasets to display gene presence view.");
		}
		else
		{		
			MicrobialReport mr;
			
			try
			{
				mr = new MicrobialReport();
			
				ECIDReportPanel erp = new ECIDReportPanel( sel_dset_descrs, mr.getLocalReportDir());
				
				erp.exportDatasets(sel_dset_descrs, "querySamples", mr.getLocalReportDir(), false, null); 
				
				erp.goFocused();
			}
			catch (MixedArrayTypesException e)
			{				
				e.printStackTrace();
			} catch (IOException e)
			{				
				e.printStackTrace();
			}
			catch(CancellationException cex)
			{
				System.out.println("User cancelled: " + cex.getMessage());
			}
		}
		
	}
	
	

}
