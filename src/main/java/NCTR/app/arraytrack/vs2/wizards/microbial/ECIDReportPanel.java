/*
 * Swing panel that lets the user pick one experiment run on the ECID chip type and builds a report
 * from its datasets. goFocused builds the experiment table and search bar and shows them in a
 * modal Continue/Cancel dialog. On Continue, getSelectedExp copies the chosen row into ref_exp,
 * and getSelectedDatasets loads that experiment's raw and normalized datasets. If every dataset is
 * of the ECID chip type, exportDatasets writes them to a file on a background thread and fires a
 * listener; that listener calls run_Report, whose listener in turn calls show_report to open the
 * HTML result. expTES, ref_exp and report_dir are shared state; expTES is null until goFocused has
 * run, so doValidate, goHide and the search panel depend on that order.
 */
package NCTR.app.arraytrack.vs2.wizards.microbial;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.MixedArrayTypesException;
import NCTR.app.arraytrack.vs2.PostProcessedSQL;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.WideDataSQLFactory;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.app.arraytrack.vs2.deskSubMgr.DataIOManager;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.Experiment;
import NCTR.database.ConnectAbility;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.Pair;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/** Reference selection panel */
public class ECIDReportPanel extends JPanel
{
	/**
	 * Compared case-insensitively in isECIDChiptype, and pasted literally into the experiment
	 * filter SQL in createExpsTES.
	 */
	public static final String ECID_CHIPTYPE_NAME = "Affy_FDA_ECID_Ecoli";
	/**
	 * Action command that exportDatasets fires after the file is written; data_export_listener in
	 * goFocused matches it ignoring case.
	 */
	public static final String ECID_EXPORT_DATASET_CMD = "Export_Datasets_Done";
	/**
	 * Relative path that getFirefoxPath appends to the PROGRAMFILES(X86) directory.
	 */
	public static final String FIREFOX_APP_NAME = "Mozilla Firefox" + File.separatorChar + "firefox.exe";
	/**
	 * File name passed to show_report, which looks for it inside report_dir.
	 */
	public static final String REPORT_ECID = "ECID_Report.html";
	
	/**
	 * sel_dset is set by the constructors; ref_dset is filled in goFocused only after the user
	 * presses Continue.
	 */
	List<DbDataSetDescr> sel_dset, ref_dset;
	private File report_dir;
	/**
	 * Starts with id -1 and null fields; getSelectedExp updates this object in place rather than
	 * replacing it.
	 */
	private Experiment ref_exp = new Experiment(-1L, null, null);
	/**
	 * #WHERE_0# is replaced in createExpsTES. The LEFT JOIN keeps experiments with no image or raw
	 * data, leaving their counts null, and the DISTINCT counts stop the joins from inflating
	 * totals. getSelectedExp reads columns by position: 0 owner, 1 title, 5 expid.
	 */
	final String sql_sel_exps = 
		 "SELECT e.ownerid AS User_Group, e.exptitle AS \"Experiment Name\", \n" +
		 "counts.hyb_count, counts.raw_count, counts.norm_count, \n" +
		 "e.expid, e.description, e.arrayplatform \n" +
		 "FROM exp e \n" +
		 "LEFT JOIN \n" +
		 "( \n" +
		 "SELECT h.expid, COUNT(DISTINCT h.hybid) hyb_count, COUNT(DISTINCT ard.arrayrawdataid) raw_count, COUNT(DISTINCT n.normid) norm_count \n" +
		 "FROM hybridization h \n" +
		 "JOIN image i on i.hybid = h.hybid \n" +
		 "JOIN arrayrawdata ard on ard.imageid = i.imageid \n" +
		 "LEFT JOIN normalization n on n.arrayrawdataid = ard.arrayrawdataid \n" +
		 "GROUP BY h.expid \n" +
		 ") counts ON e.expid = counts.expid \n" +
		 "WHERE #WHERE_0#";

	
	/**
	 * Each raw dataset appears once with normid -1 and empty normalization text, plus once per
	 * normalization. For example, a raw dataset with two normalizations yields three rows. Both
	 * #EXPID# markers are replaced in getSelectedDatasets, which reads the columns by their
	 * 1-based position.
	 */
	final String sql_sel_dsets = 
		"SELECT hybname, hybid, arraytype,sample1, sample2, StudyID, SubjectID, Subject,channels, imageid, arrayrawdataid, rawdatadesc, normid, normdescr, normmethod FROM( " +
		"SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype,s1.samplename AS sample1, s2.samplename AS sample2, s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject,t.channels AS channels," +
		"i.imageid AS imageid, r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc,-1 AS normid, '' AS normdescr, '' AS normmethod \n" +
	    "FROM arrayrawdata r  \n" +
	    "INNER JOIN image i on (r.imageid=i.imageid)  \n" +
	    "INNER JOIN hybridization h on (i.hybid=h.hybid) \n" +
	    "INNER JOIN exp e on (e.expid=h.expid) \n" +
	    "INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n" +
	    "LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1)  \n" +
	    "LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n" +
	    "WHERE e.expid=#EXPID# \n" +	    
	    "UNION ALL \n" + 
	    "SELECT h.hybname AS hybname, h.hybid AS hybid, h.arraytypename AS arraytype,s1.samplename AS sample1, s2.samplename AS sample2, s1.sdtmStudyID AS StudyID, s1.sdtmSubjectIDVar AS SubjectID, s1.subjectID AS Subject,t.channels AS channels," +
	    "i.imageid AS imageid, r.arrayrawdataid AS arrayrawdataid, r.description AS rawdatadesc, n.normid AS normid, n.normdescr AS normdescr, n.normmethod AS normmethod \n" +
	    "FROM normalization n  \n" +
	    "INNER JOIN arrayrawdata r on (n.arrayrawdataid = r.arrayrawdataid) \n" +
	    "INNER JOIN image i on (r.imageid=i.imageid)  \n" +
	    "INNER JOIN hybridization h on (i.hybid=h.hybid) \n" +
	    "INNER JOIN exp e on (e.expid=h.expid) \n" +
	    "INNER JOIN arraytype t on (t.arraytypename=h.arraytypename) \n" +
	    "LEFT OUTER JOIN sample s1 on (s1.sampleid=h.sampleid1)  \n" +
	    "LEFT OUTER JOIN sample s2 on (s2.sampleid=h.sampleid2) \n" +
	    "WHERE e.expid=#EXPID# \n" +
	    ")";
	
	JLabel lab_notes = new JLabel(notes, SwingConstants.CENTER);
	/**
	 * Holds the notes label only after init() has run; goFocused adds this panel either way.
	 */
	JPanel jp_notes = new JPanel();
	/**
	 * Null until goFocused assigns it; the methods that read its table assume that call already
	 * happened.
	 */
	TableEditScroller expTES = null;
	
	static final String notes = "<html><body><font color=blue>" +
		"The analysis will be based on the datasets within the " +
		"selected experiment. " +
		"Currently only one experiment can be selected to do analysis."+
	"</font></body></html>";
	
	/**
	 * report_dir stays null with this constructor, so setReport_dir must be called before the
	 * export and report steps use it.
	 */
	public ECIDReportPanel(List<DbDataSetDescr> sel_dset_descrs)
	{
		setLayout(new BoxLayout(ECIDReportPanel.this, BoxLayout.Y_AXIS));
	    this.sel_dset = sel_dset_descrs;
	}

	public ECIDReportPanel(List<DbDataSetDescr> sel_dset_descrs, File output_dir)
	{
		setLayout(new BoxLayout(ECIDReportPanel.this, BoxLayout.Y_AXIS));
	    this.sel_dset = sel_dset_descrs;
	    setReport_dir(output_dir);
	}

	/**
	 * Must be called for the notes text to appear under the table.
	 */
	public void init() 
	{
		jp_notes.add(lab_notes);
	}
	
	
	/**
	 * Builds the experiment list limited to experiments that have at least one ECID-chip
	 * hybridization and that the current user may read. The table uses single selection and is
	 * sorted by owner, then title, both ascending.
	 */
	protected TableEditScroller createExpsTES() throws SQLException 
	{
		
		// INTERSECT requires the readable-experiments query to return a single expid-compatible
		// column.
		String str_where =
			" e.expid IN (SELECT DISTINCT hy.expid " +
			"FROM hybridization hy " +
			"WHERE hy.arraytypename='" +  ECID_CHIPTYPE_NAME + "'" + " \n" +
						 " INTERSECT \n" +
	 	   		      ArrayTrackDesk.getSharedInstance().getReadableExpIdsQuery() +
	 	   		      ") ";
 
		ConnectAbility conn_ability =
			new ConnectAbility(ArrayTrackDesk.getSharedInstance().getNewConnection(),
					ArrayTrackDesk.getSharedInstance().getConnStr());

		String query_str = sql_sel_exps.replaceAll("#WHERE_0#", str_where);
		Utils.println_debug("sql_sel_exps query_str=" + query_str);
		
		TableEditScroller tes = 
			new TableEditScroller(query_str,
					"Exp info Query",
					conn_ability);
		
		TableEdit te = tes.getTable();
        // Single selection matches getSelectedExp, which reads just one row.
        te.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        te.setOrderByColumns(new int[] {0,1},
        		new boolean[] {true, true});
        te.setHideEmptyColumnsAfterQueries(true);
		return tes;		
	}
	
	/**
	 * Leaves ref_exp untouched when nothing is selected, so its id stays at its previous value
	 * (initially -1).
	 */
	protected void getSelectedExp()
	{
		TableModel tmod = expTES.getTable().getModel();
		int rix = expTES.getTable().getSelectedRow();
		if(rix > -1)
		{
			// Column 5 is e.expid in sql_sel_exps; the cast relies on the driver returning that
			// number as BigDecimal.
			long exp_id = ((BigDecimal)tmod.getValueAt(rix, 5)).longValue();
			String owner_id = (String)tmod.getValueAt(rix, 0).toString();
			String exp_name = (String)tmod.getValueAt(rix, 1).toString();
			ref_exp.setEXPID(exp_id);
			ref_exp.setOWNERID(owner_id);
			ref_exp.setEXPTITLE(exp_name);
		
		}		
	}
	
    private JPanel createSearchPanel()
    {
		// Reserving a free filter level keeps the search filter from overwriting other filters on
		// the same table.
		final int searchFilterSlot = expTES.getTable().getUnusedFilterLevel();
        expTES.getTable().reserveFilterLevel(searchFilterSlot);

    	JPanel search_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
    	JToolBar tb = expTES.getToolBar();
    	search_pnl.add(tb);
    	final JTextField search_text = new JTextField(15);
    	search_pnl.add(search_text);
    	final JButton search_btn = new JButton("Search");
    	search_pnl.add(search_btn);
    	final JCheckBox case_sensitive_check = new JCheckBox("case sensitive");
    	search_pnl.add(case_sensitive_check);
    	
    	search_btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String search_str = search_text.getText().trim();
                boolean case_sensitive = case_sensitive_check.isSelected();
        		// An empty or all-blank entry clears this filter slot instead of matching
        		// everything with LIKE '%%'.
        		if (search_str.length() == 0)
        			expTES.setFilter(searchFilterSlot, null, null);
        		else {
        			// Matches the text anywhere in the title or the owner. Case-insensitive mode
        			// upper-cases both the column and the text, so "abc" becomes UPPER(e.exptitle)
        			// LIKE '%ABC%' OR UPPER(e.ownerid) LIKE '%ABC%'.
        			String filter =
        				(case_sensitive ? "e.exptitle" : "UPPER(e.exptitle)") +
        				" LIKE '%" + SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) + "%'" +
						" OR \n" + 
						(case_sensitive ? "e.ownerid" : "UPPER(e.ownerid)") +
        				" LIKE '%" + SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase()) + "%'"
						;
        			expTES.setFilter(searchFilterSlot, filter,
        					"Hyb parameters search for \"" + search_str + "\"");
        		}
        		// Re-runs the query after either branch so the table reflects the new or cleared
        		// filter.
        		expTES.launchQuery();
			}});

    	search_text.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Pressing Enter in the text field behaves like clicking Search.
				search_btn.doClick();
			}});

	
		return search_pnl;
    }
	
	/**
	 * Returns true only when a row is selected; otherwise it shows a prompt and returns false.
	 */
	public boolean doValidate() 
	{
		if(ref_exp==null || expTES.getTable().getSelectedRowCount()<1)
		{	
		     JOptionPane.showMessageDialog(this,
		    		 "Please select one experiment.");		    
		}
		else return true;

		return false;
	}	

	protected List<DbDataSetDescr> getSelectedDatasets() throws SQLException {
		// String.replace is literal and covers both #EXPID# markers. With no selection the id is
		// -1, which matches no experiment, so the list comes back empty.
		final String sql_all_sel_datasets = sql_sel_dsets.replace("#EXPID#", Long.toString(ref_exp.getEXPID()));
		// 1-based JDBC positions in the select list of sql_sel_dsets: 1 hybname, 2 hybid, 3
		// arraytype, 4–5 samples, 6–8 study/subject, 9 channels, 11 arrayrawdataid, 12 raw
		// description, 13 normid, 14 normalization description.
		int hybid_mcix = 2; 
		int ardid_mcix =11;
		int normid_mcix=13;
		int hybname_mcix=1;
		int sample1_mcix = 4,sample2_mcix=5;
		int arddesc_mcix = 12, normdesc_mcix=14;
		int at_mcix = 3, ch_mcix=9;
		int studyid_mcix =6, subjid_mcix=7, subj_mcix=8;

		List<DbDataSetDescr> sel_dset_descrs =
			new ArrayList<DbDataSetDescr>();

		String p_sql = sql_all_sel_datasets ;
		
		PreparedStatement stmt =
			ArrayTrackDesk.getSharedInstance().getNewConnection().prepareStatement(p_sql);
		ResultSet rs = stmt.executeQuery();

		while (rs.next()) {
			long hyb_id = -1L;
			String hyb_name = null, ard_desc=null;
			String sample_1 = null, sample_2 = null;
			long ard_id = -1L, norm_id = -1L;
			String norm_desc=null,at_type=null;
			int at_channels = -1, data_type=-1;
			hyb_id = rs.getLong(hybid_mcix);

			ard_id = rs.getLong(ardid_mcix);
			norm_id = rs.getLong(normid_mcix);
			// Type 0 marks a raw-data row (normid -1 from the first UNION branch); type 1 marks a
			// normalized row.
			data_type = norm_id==-1L?0:1;

			hyb_name = rs.getString(hybname_mcix);
			sample_1 = rs.getString(sample1_mcix);
			sample_2 = rs.getString(sample2_mcix);
			ard_desc = rs.getString(arddesc_mcix);
			norm_desc = rs.getString(normdesc_mcix);
			at_type = rs.getString(at_mcix);
			at_channels = rs.getInt(ch_mcix);

			MultiLevelId ch1_sdtm_subjid = null, ch2_sdtm_subjid = null;
			for(int ch = 1; ch <= 2; ch++) {
				long ch_studyid = rs.getLong(studyid_mcix);
				// rs.getLong returns 0 for SQL NULL, so a null study id still passes this test;
				// only the two subject strings then decide whether an id is built.
				boolean ch_studyid_present = ch_studyid != -1;
				String subjid_var = rs.getString(subjid_mcix);
				String subjid_val = rs.getString(subj_mcix);

				// A subject id is built only when the study id is not -1 and both the variable
				// name and the value are non-null; otherwise the channel's id stays null.
				if(ch_studyid_present && (subjid_var != null && subjid_val != null)) {
					MultiLevelId subj_id =
						new MultiLevelId(ch_studyid,
								Collections.singletonList(Pair.make(subjid_var, subjid_val)));
					if(ch == 1)
						ch1_sdtm_subjid = subj_id;
					else
						ch2_sdtm_subjid = subj_id;
				}
					
			}
			
			// The dataset id is the normalization id for normalized rows and the raw-data id
			// otherwise. For example, normid 57 with raw id 12 gives id 57 and type 1, while
			// normid -1 with raw id 12 gives id 12 and type 0.
			sel_dset_descrs.add(
					new DbDataSetDescr(
							(norm_id==-1L?ard_id : norm_id) ,data_type, ard_desc, norm_desc, ref_exp
							.getEXPID(), ref_exp.getEXPTITLE(), hyb_id,
							hyb_name, null, null, sample_1, sample_2,
							ch1_sdtm_subjid, ch2_sdtm_subjid, 
							at_type, at_channels,
							false));
		}

		Utils.println_debug("get sel_dset_descrs=" + sel_dset_descrs.size() + "," + sel_dset_descrs);
		Utils.println_debug("get final sel_dset_descrs=" + sel_dset_descrs.size() + "," + sel_dset_descrs);
		return sel_dset_descrs;
	}
	
	/**
	 * Runs the whole flow from table display to export. It throws CancellationException if the
	 * user cancels or closes the dialog.
	 */
	public void goFocused()
	{
		try {
			expTES = createExpsTES();
			// Clearing first stops repeated calls from stacking duplicate search bars and tables.
			removeAll();
			
			// The layout is a vertical BoxLayout, so components stack in the order they are added.
			add(createSearchPanel(), BorderLayout.NORTH);
			add(expTES, BorderLayout.CENTER);
            add(jp_notes, BorderLayout.SOUTH);
			
			TableEdit te = expTES.getTable();

	        /** Set preferred column widths */
	        ArrayList<Integer> wide_cols = new ArrayList<Integer>();
	        // View column 6 gets a fixed width of 100; all other columns use the default sizer.
	        wide_cols.add(6);
	        te.setColumnSizer(new TableEdit.ColumnSizer() {
	        	public Integer sizeColumn(int vcix, TableEdit te) {
		        	TableEdit.DefaultColumnSizer dcs = new TableEdit.DefaultColumnSizer();
		        	int width = wide_cols.contains(vcix) ? 100 : dcs.sizeColumn(vcix, te);
	        		return width;
	        	}});
			te.launchQuery();
			te.repaint();
			revalidate();
			repaint();						
			
		} catch (SQLException e) {
			e.printStackTrace();
		}

		setBorder(BorderFactory.createTitledBorder("Experiments for Reference Datasets"));		
		String[] options = {"Continue", "Cancel"};
		// The panel itself is the dialog's content, and the call blocks until the user chooses.
		// Continue returns 0; Cancel returns 1 and closing returns -1, and both of those go to the
		// else branch.
		int choice = JOptionPane.showOptionDialog(ArrayTrackDesk.getSharedInstance(), this,
				"Select Reference Datasets", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
        if(choice==0)
        {
			System.out.println("Continue....");
			// Reads the row chosen while the dialog was open.
			getSelectedExp();
			try {
				ref_dset = getSelectedDatasets();
				// An empty dataset list passes this check, because isECIDChiptype finds no
				// mismatch.
				if(!isECIDChiptype(ref_dset))
				{
					JOptionPane.showMessageDialog(ECIDReportPanel.this,
							  "Reference datasets are not ALL for the chiptype "+ECID_CHIPTYPE_NAME+".");
				}
				else
				{
					System.out.println("ref_dset="+ref_dset);
					// Declared before the export listener, which captures it; the chain runs
					// export, then the R script, then the browser.
					ActionListener R_cmd_listener = new ActionListener(){
						public void actionPerformed(ActionEvent e)
						{
							if(e.getActionCommand().equalsIgnoreCase("R_Scripts_Running_Succ"))
							{
								System.out.println("Done with report....");
							    JOptionPane.showMessageDialog(ECIDReportPanel.this.getRootPane(), "Report has been saved to folder:\n " + getReport_dir().getPath());
							    
							    show_report(REPORT_ECID);
							}
						}
					};
					
					ActionListener data_export_listener = new ActionListener(){
						public void actionPerformed(ActionEvent e)
						{
							if(e.getActionCommand().equalsIgnoreCase(ECID_EXPORT_DATASET_CMD))
							{
								System.out.println("Generate report....");
								run_Report(R_cmd_listener);
							}
						}
					};
					
					// Writes referenceSamples.txt into report_dir and shows a completion message.
					exportDatasets(ref_dset,"referenceSamples",getReport_dir(),true, data_export_listener);					
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (MixedArrayTypesException e) {
				e.printStackTrace();
			}
			
        }
        else
        {
			System.out.println("Cancel....");
			throw new CancellationException();        	
        }		
	}
	
	/**
	 * Only warns when nothing is selected; it does not prevent moving on.
	 */
	public void goHide() 
	{
		  if(ref_exp==null || expTES.getTable().getSelectedRowCount()<1)
			{	
			     JOptionPane.showMessageDialog(this,
			    		 "Please select one experiment.");		    
			}
	}

	public void goNext() 
	{
		getSelectedExp();
	}
	
	/**
	 * Expects Reports.R inside report_dir; the listener receives the launcher's result events.
	 */
	public void run_Report(ActionListener listener)
	{
		RLauncher rl = new RLauncher(getReport_dir());
		rl.run_script(getReport_dir().getPath() + File.separatorChar + "Reports.R",listener);
	}
	
	public void show_report(String report_name)
	{
		try
		{
		   // Both paths are wrapped in double quotes so that spaces in the directories stay inside
		   // each argument.
		   String cmd="\""+getFirefoxPath() + "\" "+"\"" + getReport_dir().getPath()+ File.separatorChar + report_name + "\"";
		   System.out.println("CMD="+cmd);
		   Process p = Runtime.getRuntime().exec(cmd);
		   InputStream lsOut = p.getInputStream();
		   InputStreamReader r = new InputStreamReader(lsOut);
		   BufferedReader in = new BufferedReader(r);
		   String line;
		   // Echoes the browser's standard output and blocks the calling thread until that stream
		   // closes.
		   while ((line = in.readLine()) != null)
		   {
			   System.out.println(line);
		   }
		}
		catch( IOException e )
		{
		   e.printStackTrace();
		}
		catch( Exception e )
		{
		   e.printStackTrace();
		}        	    	
	}
	
	/**
	 * Returns false at the first dataset whose array type differs, ignoring case; an empty list
	 * returns true.
	 */
	public static boolean isECIDChiptype(List<DbDataSetDescr> sel_dset_descrs)
	{
		for(DbDataSetDescr ds:sel_dset_descrs)
		{
			System.out.println("Chiptype="+ds.arrayType());
			if(!ECID_CHIPTYPE_NAME.equalsIgnoreCase(ds.arrayType()))
			{
				return false;
			}			
		}
		return true;
	}
	
	/**
	 * Builds the export options passed to WideDataSQLFactory; exportDatasets also reads "digits
	 * after decimals" back from this map.
	 */
	protected Map<String,Object> getDefaultViewerOptions()
	{
		Map<String,Object> dset_opts =
			new HashMap<String,Object>();
		dset_opts.put("include int", new Boolean(false));
		dset_opts.put("sub bgs in int", new Boolean(false));
		dset_opts.put("include log int", new Boolean(true));
		dset_opts.put("sub bgs in log int", new Boolean(true));
		dset_opts.put("include ratios", new Boolean(false));
		dset_opts.put("sub bgs in ratios", new Boolean(true));
		dset_opts.put("include log ratios", new Boolean(false));
		dset_opts.put("sub bgs in log ratios", new Boolean(true));
		dset_opts.put("log base", "2");
		dset_opts.put("digits after decimals", new Integer(4));
		dset_opts.put("include sep bgs", new Boolean(true));
		dset_opts.put("include flag", new Boolean(false));
		dset_opts.put("include orig flag string", new Boolean(true));
		dset_opts.put("exclude neg nctr flagged data", new Boolean(false));		
		dset_opts.put("include avg spot intensities", new Boolean(false));
		dset_opts.put("sub bgs in avg spot intensities", new Boolean(false));
		dset_opts.put("include spot pixel stats", new Boolean(false));
		dset_opts.put("include probe pvals", new Boolean(false));
		dset_opts.put("(ch1/ch2)", new Boolean(true));
		dset_opts.put("(ch2/ch1)", new Boolean(false));
		dset_opts.put("group cols by dataset", new Boolean(false));
		dset_opts.put("group cols by label calc", new Boolean(false));
		dset_opts.put("group cols by sample calc", new Boolean(true));
		dset_opts.put("include hyb name",new Boolean(true));
		dset_opts.put("braces around hybridization name",new Boolean(false));
		dset_opts.put("include raw dataset descr",new Boolean(false));
		dset_opts.put("include norm descr",new Boolean(false));
		dset_opts.put("label calculation in expr val col names",new Boolean(false));
		dset_opts.put("samples in expr val col names",new Boolean(false));
		Set<String> spot_fields = new HashSet<String>();
		spot_fields.add("ANNOTATION");
		spot_fields.add("DESCRIPTION");
		spot_fields.add("DESIGNATION");
		spot_fields.add("GEN_DESCR_MFR");
		spot_fields.add("GEN_ID_MFR");
		dset_opts.put("spot fields", spot_fields);
		return dset_opts;
	}
	
	/**
	 * Does nothing when dset is null. Otherwise it builds the export SQL, removes any old file,
	 * shows a non-modal progress dialog and writes the file on a new thread. That thread then
	 * shows the message and calls the listener.
	 */
	public void exportDatasets(List<DbDataSetDescr> dset, final String sample_name, 
			final File output_dir,final boolean show_completion_msg,final ActionListener listener) throws MixedArrayTypesException {
		DataIOManager myDataIOMgr= new DataIOManager(ArrayTrackDesk.getSharedInstance(),
					ArrayTrackDesk.getSharedInstance().getConnectAbility());
		
		Map<String,Object> opts = getDefaultViewerOptions();

		if(dset != null) {
			WideDataSQLFactory qry_factory = new WideDataSQLFactory(opts);
			qry_factory.setCalculationMode(1);

			final PostProcessedSQL pp_sql =
				qry_factory.sqlQueryForDataSetDescrs(dset);

			Integer digits_after_decimal =
				(Integer)opts.get("digits after decimals");
			final SQLUtils.ValueProcessor post_processor =								
				myDataIOMgr.getNumericsPostProcessor(pp_sql, (digits_after_decimal != null ? 4 : 4));
			
			// Output path is <output_dir>/<sample_name>.txt.
			final File sel_file = new File(output_dir.getPath() + File.separatorChar +sample_name+ ".txt");
			
			// Removes any earlier export so the file holds only this run's data.
			if(sel_file.exists())
				sel_file.delete();
		
		final	 ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Exporting Data",
					false);
			prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance());
			prog_dlg.setVisible(true);
			
			(new Thread() {
				public void run() {
					try {
						BufferedWriter bw =new BufferedWriter(new FileWriter(sel_file));
					// Writes tab-separated values with the given column names and formats dates as
					// MM/dd/yyyy HH:mm. Each value passes through the numeric post-processor, and
					// progress is reported to the dialog.
					SQLUtils.exportSQLResultsPlainText(pp_sql.getQuery(),
							ArrayTrackDesk.getSharedInstance().getNewConnection(),
							pp_sql.getColumnNames(), 
							null,
							bw,
							"\t",
							(new SimpleDateFormat("MM/dd/yyyy HH:mm")),
							post_processor,
							prog_dlg);					
					bw.close();					
								
					if(show_completion_msg) {
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"Export to file " + sel_file.getName() + " completed.",
								"Export Done", JOptionPane.INFORMATION_MESSAGE);						
					}
					if(listener!=null) {						
						// The event's source is the dataset list. The listener runs on this worker
						// thread, so run_Report starts from here as well.
						listener.actionPerformed(new ActionEvent(
								dset, ActionEvent.ACTION_PERFORMED, ECID_EXPORT_DATASET_CMD));
					}
					} catch(final Throwable t) {
						t.printStackTrace();
						// Errors are reported on the Swing event thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
										"There was an error during export:\n"+ t.getMessage(),
										"Error During Export", JOptionPane.ERROR_MESSAGE);
							}});
					} finally {
						if(prog_dlg != null) {
							// Runs on success and on failure, so the progress dialog always
							// closes.
							prog_dlg.postClose();
						}
					}
				}}).start();
		}
	}
	
	
	/**
	 * Returns the report_dir.
	 *
	 * @return Returns the Reportdir.
	 */
	public File getReport_dir() {
		return report_dir;
	}

	/**
	 * Sets the report init_dir.
	 *
	 * @param report_dir The ReportDir to set.
	 */
	public void setReport_dir(File report_dir) {
		this.report_dir = report_dir;
	}

	/**
	 * Only the PROGRAMFILES(X86) location is tried; PROGRAMFILES is printed but not used. It
	 * returns null when the file is missing or not executable, including when the variable is
	 * unset and the path begins with "null".
	 */
	public static String getFirefoxPath() {

		String prg = System.getenv("PROGRAMFILES");
		System.out.println("Prg="+prg);

		String prg_86 = System.getenv("PROGRAMFILES(X86)");
		System.out.println("Prg_86="+prg_86);

		 String firefox = prg_86 + File.separatorChar + FIREFOX_APP_NAME;

		File file_firefox = new File(firefox);
		if (!file_firefox.exists() || !file_firefox.canExecute()) {
			return null;
		} else {
			return firefox;
		}
	}
}
