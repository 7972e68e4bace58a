package NCTR.app.arraytrack.vs2.cdisc;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.DbDataSetId;
import NCTR.app.arraytrack.vs2.IDataSetGroupsSelectionPanel;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.database.DatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.IntVector;
import NCTR.util.swing.MultiIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 *	Displays a subject-aggregates table ({@link ATSubjectAggregatesViewer}) for subjects that are members of 
 *	the experimental datasets ({@linkplain DbDataSetDescr}) specified at definition time. Supports dataset 
 *	group selection functions, according to {@link IDataSetGroupsSelectionPanel}.
 */
public class SubjectAggregatesDataSetSelectionPanel extends JPanel 
implements IDataSetGroupsSelectionPanel
{
	final ATSubjectAggregatesViewer subjAggrsVwr;
	int dataSetIdModColIx, dataSetTypeModColIx;
	
	List<DbDataSetDescr> contextDataSets;
	Map<DbDataSetId,DbDataSetDescr> dataSetsById;
	Map<DbDataSetDescr,Integer> dataSetToGrpMap;
	int maxSelGrps;
	Map<String,Integer> colValToGrpMap;
	Set<DbDataSetDescr> dataSetsNeedingChannelSwap;
	List<ChangeListener> changeListeners;
	
	JPopupMenu assignToGrpPopup;
	Action assignToNewGroupAction, assignToExistingGroupAction, assignGroupByColumnAction,
	       clearGroupAction, clearAllGroupsAction, unassignAction, swapChannelsAction, selectAllAction;
	
	public static final int FIRST_GROUP_NUM = 1;
	
	static final String DSET_TYPE_FIELDNAME = "DSET_TYPE", DSET_ID_FIELDNAME = "DSET_ID";
	static final String RAW_DSET_TYPE = "R", NORMD_DSET_TYPE = "N"; 
	
	/**
	 *	Creates an instance of a {@linkplain SubjectAggregatesDataSetSelectionPanel}.
	 *
	 *	@param dset_descrs data set descriptions
	 *	@param subjid_varname subject id variable name (e.g., Subject)
	 *	@param max_sel_grps maximum number of groups that can be selected
	 *	@throws SQLException on database error
	 */
	public SubjectAggregatesDataSetSelectionPanel(Collection<DbDataSetDescr> dset_descrs, 
	String subjid_varname, int max_sel_grps) 
	throws SQLException, HybObsMatcher.NoSampleIdFoundException
	{
		super(new BorderLayout());
		
		if (dset_descrs==null || dset_descrs.size()==0)
			throw new IllegalArgumentException("Datasets required");
		if (subjid_varname==null)
			throw new IllegalArgumentException("Subject id variable name is required.");
		
		// The copy keeps caller changes out; its order sets the order of the sets in
		// getGroupSelections and of the rows in getSampleInfo.
		this.contextDataSets = new ArrayList<DbDataSetDescr>(dset_descrs);
		dataSetsById = new HashMap<DbDataSetId,DbDataSetDescr>();
		// If two descriptions share an id, the later one replaces the earlier in this map.
		for (DbDataSetDescr dset : contextDataSets)
			dataSetsById.put(dset.dbDataSetId(), dset);
		this.maxSelGrps = max_sel_grps;
		dataSetToGrpMap = new HashMap<DbDataSetDescr,Integer>();
		colValToGrpMap = new HashMap<String,Integer>();
		dataSetsNeedingChannelSwap = new HashSet<DbDataSetDescr>();
		changeListeners = new ArrayList<ChangeListener>();
		// The -1 values are replaced below only if the query has DSET_ID and DSET_TYPE columns;
		// getDataSetForRow reads the model at these indexes.
		dataSetIdModColIx = dataSetTypeModColIx = -1;
		
		// getStudyIds reads contextDataSets, so that list must be filled before this call.
		subjAggrsVwr = ATSubjectAggregatesViewer.createSubjectAggregatesViewer(getStudyIds(), 
			getDataSetsQuery(dset_descrs), subjid_varname, StudyAccess.AccessLevel.READ_ONLY);
		TableEdit te = subjAggrsVwr.getTableEditScroller().getTable();
		te.setSortingForColumn(0, 1); 
		te.setHideEmptyColumnsAfterQueries(true);

		// Hide the dataset id and type columns; their model indexes are kept for row lookups
		List<String> subjs_qry_colnames = subjAggrsVwr.getSubjectsQuerySpec().getColumnNames();
		// Columns are removed from the highest index down, so removing one never shifts the lower
		// indexes still to be visited. This assumes view and query column order still match here.
		// Only the view column goes; the model keeps the values that getDataSetForRow reads.
		for (int cix=subjs_qry_colnames.size()-1; cix>=0; cix--) {
			String colname = (String) subjs_qry_colnames.get(cix);
			if (colname.equals(DSET_ID_FIELDNAME)) {
				dataSetIdModColIx = cix;
				te.removeColumn(te.getColumnModel().getColumn(cix));
			} else if (colname.equals(DSET_TYPE_FIELDNAME)) {
				dataSetTypeModColIx = cix;
				te.removeColumn(te.getColumnModel().getColumn(cix));
			}
		}
		
		subjAggrsVwr.getTableEditScroller().setRowHeaderProducer(createRowHeaderProducer());
		// Listeners get a change event after each finished query, so they see the new rows before
		// any group is assigned.
		subjAggrsVwr.getTableEditScroller().getTable().addQueryListener(new QueryListener() {
			public void	recordCountingFinished(QueryEvent qe) {}
			public void	queryFinished(QueryEvent qe) {fireStateChanged();}
			public void	queryStarted(QueryEvent qe) {}
			public void	queryFailed(QueryEvent qe) {}
			public void queryInterrupted(QueryEvent qe) {}
		});
		
		// The query is launched only after the row header producer and the listener are installed,
		// so the first result already uses both.
		subjAggrsVwr.launchQuery();
		
		add(subjAggrsVwr, BorderLayout.CENTER);
		subjAggrsVwr.setPreferredSize(new Dimension(700, 550));
		customizeToolBar();
		add(getToolBar(), BorderLayout.NORTH);
	}
	
	/**
	 *	Assigns all datasets to the first group and returns the table contents for them.
	 */
	public TableModel getSampleInfo(){
		
		// This replaces the user's row selection and overwrites every earlier group number with
		// FIRST_GROUP_NUM.
		subjAggrsVwr.getTableEditScroller().getTable().selectAll();
		for(DbDataSetDescr dset : getSelectedDataSets()){
			
			dataSetToGrpMap.put(dset, FIRST_GROUP_NUM);
		}
		
		TableEdit te = subjAggrsVwr.getTableEditScroller().getTable();
		List<Set<DbDataSetDescr>> dset_grps = getGroupSelections();
		
		int rows = te.getRowCount();
		int cols = te.getColumnCount();
		String[] cl = new String[cols];
		List<Class<?>> col_classes = new ArrayList<Class<?>>(cols);
		for(int j = 0; j<cols; j++){
			
			cl[j] = te.getColumnName(j);
			col_classes.add(te.getColumnClass(j));
		}
		
		int selRows = 0;
		for(Set<DbDataSetDescr> grp : dset_grps)
				selRows += grp.size();
		
		int j = 0;
		Map<DbDataSetDescr, Integer> lineMap = new HashMap<DbDataSetDescr, Integer>();
		for(DbDataSetDescr db : contextDataSets)
			lineMap.put(db, j++);
		
		// One output row per dataset in the groups, no matter how many table rows it has.
		Object[][] data = new Object[selRows][cols];
		for(Set<DbDataSetDescr> grp : dset_grps){
			
			for(int i = 0; i<rows; i++){
				
				DbDataSetDescr db = getDataSetForRow(i);
				if(grp.contains(db)){
					
					// The output row is the dataset's position in contextDataSets, so rows follow
					// creation order, not the table's sort order. A dataset seen on several table
					// rows keeps the values of the last one.
					int row = lineMap.get(db);
					for(int m = 0; m<cols; m++)
						data[row][m] = te.getValueAt(i, m);
			
					
				}
			}
		}
		
		// getColumnClass is overridden so renderers and sorting see the table's column types
		// instead of Object.
		return new DefaultTableModel(data, cl){
			public Class<?> getColumnClass(int cix){
				return col_classes.get(cix);
			}	
				
		};
						
	}
		
	
	/**
	 *	Returns query string for selecting raw and normalized datasets.
	 *	@param dset_descrs data set descriptions
	 */
	protected String getDataSetsQuery(Collection<DbDataSetDescr> dset_descrs) {
		// Two-channel columns are used for both parts as soon as any dataset has two channels.
		// Both UNION ALL branches must then have the same columns in the same order, and the outer
		// SELECT names Label_1 etc.
		Boolean two_ch_data_present = null;
		Set<Long> raw_data_ids = new HashSet<Long>(), norm_data_ids = new HashSet<Long>();
		for (DbDataSetDescr dset : dset_descrs) {
			// 0 means raw here, the same code getDataSetForRow uses when it rebuilds the id from
			// the DSET_TYPE column.
			if (dset.dataType()==0) {
				raw_data_ids.add(dset.dataId());
			} else {
				norm_data_ids.add(dset.dataId());
			}
			if (dset.numChannels()==2) {
				two_ch_data_present = true;
			}
		}
		if (two_ch_data_present==null) {
			two_ch_data_present = false;  // all datasets are single channel
		}
		
		// An empty id set yields no branch. The constructor rejects an empty collection, so at
		// least one branch is always present.
		String raw_data_qry = (raw_data_ids.size()==0) ? null : 
			(two_ch_data_present ? getRawDataSetsQueryForMultiChannelData(raw_data_ids) :
				                   getRawDataSetsQueryForOneChannelData(raw_data_ids));
		String norm_data_qry = (norm_data_ids.size()==0) ? null : 
			(two_ch_data_present ? getNormalizedDataSetsQueryForMultiChannelData(norm_data_ids) :
				                   getNormalizedDataSetsQueryForOneChannelData(norm_data_ids));
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT Hybridization, HybDate, ");
		sb.append(two_ch_data_present ? "Label_1, Sample_1, Label_2, Sample_2" : "Label, SampleName").append(",");
		sb.append("Subject, TimePoint, Organ, Tissue, Cell, AssayType, StudyID, ");
		// The constructor finds and hides these two columns by name, so the aliases in every
		// branch must stay equal to these constants.
		sb.append("BioRepl, TechRepl, DataSet,").append(DSET_TYPE_FIELDNAME);
		sb.append(", Owner, Exp, ").append(DSET_ID_FIELDNAME).append("\nFROM (");
		sb.append(raw_data_qry!=null ? raw_data_qry : "");
		// UNION ALL only when both branches exist; a lone branch is wrapped as is.
		sb.append( (raw_data_qry!=null && norm_data_qry!=null) ? "\nUNION ALL\n" : "");
		sb.append(norm_data_qry!=null ? norm_data_qry : "");
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 *	Returns query string for selecting single-channel raw datasets.
	 *	@param raw_data_ids {@code Long} raw data ids
	 */
	protected String getRawDataSetsQueryForOneChannelData(Set<Long> raw_data_ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT h.hybname AS Hybridization, h.hybdate AS HybDate, h.bio_replicate AS BioRepl, h.tech_replicate AS TechRepl,");
		sb.append("h.labelName1 AS Label, s1.samplename AS SampleName, s1.subjectID AS Subject, s1.timepoint AS TimePoint,");
		sb.append("s1.organ AS Organ, s1.tissue AS Tissue, s1.celltype AS Cell, s1.assay AS AssayType, s1.sdtmStudyID AS StudyID,");
		// 'R' must equal RAW_DSET_TYPE; any other type value is read back as normalized.
		sb.append("ard.description AS DataSet, 'R' AS DSET_TYPE,ard.arrayrawdataid AS DSET_ID,");
		sb.append("e.ownerid AS Owner, e.exptitle AS Exp\n");
		sb.append("FROM HYBRIDIZATION h\n");
		sb.append("INNER JOIN Exp e ON (e.expid = h.expid )\n");
		sb.append("INNER JOIN Image i ON (h.hybid = i.hybid)\n");
		sb.append("INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n");
		// LEFT JOIN keeps hybridizations with no sample; their subject fields come back null. The
		// inner joins drop hybridizations with no image or raw data.
		sb.append("LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n");
		sb.append("WHERE ").append(SQLUtils.sqlInList("ard.arrayrawdataid", raw_data_ids));
		
		return sb.toString();
	}
	
	/**
	 *	Returns query string for selecting single-channel normalized datasets.
	 *	@param norm_data_ids {@code Long} normalization ids
	 */
	protected String getNormalizedDataSetsQueryForOneChannelData(Set<Long> norm_data_ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT h.hybname AS Hybridization, h.hybdate AS HybDate, h.bio_replicate AS BioRepl, ");
		sb.append("h.tech_replicate AS TechRepl,h.labelName1 AS Label, s1.samplename AS SampleName, s1.subjectID AS Subject, ");
		sb.append("s1.timepoint AS TimePoint,s1.organ AS Organ, s1.tissue AS Tissue, s1.celltype AS Cell, s1.assay AS AssayType, ");
		// The name joins the two descriptions, e.g. raw "Chip A" and normalization "Lowess" give
		// "Chip A - Lowess".
		sb.append("s1.sdtmStudyID AS StudyID,ard.description || ' - ' || n.normdescr AS DataSet, 'N' AS DSET_TYPE,");
		sb.append("n.normid AS DSET_ID,e.ownerid AS Owner, e.exptitle AS Exp\n");
		sb.append("FROM HYBRIDIZATION h\n");
		sb.append("INNER JOIN Exp e ON (e.expid = h.expid )\n");
		sb.append("INNER JOIN Image i ON (h.hybid = i.hybid)\n");
		sb.append("INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n");
		sb.append("INNER JOIN Normalization n ON (ard.ARRAYRAWDATAID = n.ARRAYRAWDATAID)\n");
		sb.append("LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n");
		sb.append("WHERE ").append(SQLUtils.sqlInList("n.normid", norm_data_ids));
				
		return sb.toString();
	}
	
	/**
	 *	Returns query string for selecting multi-channel raw datasets.
	 *	@param raw_data_ids {@code Long} raw data ids
	 */
	protected String getRawDataSetsQueryForMultiChannelData(Set<Long> raw_data_ids) {
		StringBuilder sb = new StringBuilder();
		// Subject attributes come from the first sample when it has a subject, else from the second
		sb.append("SELECT h.hybname AS Hybridization, h.hybdate AS HybDate, h.bio_replicate AS BioRepl, ");
		sb.append("h.tech_replicate AS TechRepl,");
		sb.append("h.labelName1 AS Label_1, s1.samplename AS Sample_1, h.labelName2 as Label_2, s2.samplename as Sample_2,");
		// Each attribute follows the same test on s1.subjectId, so all subject fields come from
		// one sample. A first sample with no subject switches every field to the second.
		sb.append("case when s1.subjectId is not null then s1.subjectId else s2.subjectId end AS Subject,");
		sb.append("case when s1.subjectId is not null then s1.timepoint else s2.timepoint end AS TimePoint,");
		sb.append("case when s1.subjectId is not null then s1.organ else s2.organ end AS Organ,");
		sb.append("case when s1.subjectId is not null then s1.tissue else s2.tissue end AS Tissue,");
		sb.append("case when s1.subjectId is not null then s1.celltype else s2.celltype end AS Cell,");
		sb.append("case when s1.subjectId is not null then s1.assay else s2.assay end AS AssayType,");
		sb.append("case when s1.subjectId is not null then s1.sdtmStudyId else s2.sdtmStudyId end AS StudyID,");
		sb.append("ard.description AS DataSet, 'R' AS DSET_TYPE,ard.arrayrawdataid AS DSET_ID,");
		sb.append("e.ownerid AS Owner, e.exptitle AS Exp\n");
		sb.append("FROM HYBRIDIZATION h\n");
		sb.append("INNER JOIN Exp e ON (e.expid = h.expid )\n");
		sb.append("INNER JOIN Image i ON (h.hybid = i.hybid)\n");
		sb.append("INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n");
		sb.append("LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n");
		sb.append("LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n");
		sb.append("WHERE ").append(SQLUtils.sqlInList("ard.arrayrawdataid", raw_data_ids));
		
		
		return sb.toString();
	}
	
	/**
	 *	Returns query string for selecting multi-channel normalized datasets.
	 *	@param norm_data_ids {@code Long} normalization ids
	 */
	protected String getNormalizedDataSetsQueryForMultiChannelData(Set<Long> norm_data_ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT h.hybname AS Hybridization, h.hybdate AS HybDate, h.bio_replicate AS BioRepl, ");
		sb.append("h.tech_replicate AS TechRepl,");
		sb.append("h.labelName1 AS Label_1, s1.samplename AS Sample_1, h.labelName2 as Label_2, s2.samplename as Sample_2,");
		// Same sample choice and column order as the raw multi-channel query; both are joined by
		// UNION ALL.
		sb.append("case when s1.subjectId is not null then s1.subjectId else s2.subjectId end AS Subject,");
		sb.append("case when s1.subjectId is not null then s1.timepoint else s2.timepoint end AS TimePoint,");
		sb.append("case when s1.subjectId is not null then s1.organ else s2.organ end AS Organ,");
		sb.append("case when s1.subjectId is not null then s1.tissue else s2.tissue end AS Tissue,");
		sb.append("case when s1.subjectId is not null then s1.celltype else s2.celltype end AS Cell,");
		sb.append("case when s1.subjectId is not null then s1.assay else s2.assay end AS AssayType,");
		sb.append("case when s1.subjectId is not null then s1.sdtmStudyId else s2.sdtmStudyId end AS StudyID,");
		sb.append("ard.description || ' - ' || n.normdescr AS DataSet, 'N' AS DSET_TYPE,");
		sb.append("n.normid AS DSET_ID,e.ownerid AS Owner, e.exptitle AS Exp\n");
		sb.append("FROM HYBRIDIZATION h\n");
		sb.append("INNER JOIN Exp e ON (e.expid = h.expid )\n");
		sb.append("INNER JOIN Image i ON (h.hybid = i.hybid)\n");
		sb.append("INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n");
		sb.append("INNER JOIN Normalization n ON (ard.ARRAYRAWDATAID = n.ARRAYRAWDATAID)\n");
		sb.append("LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n");
		sb.append("LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n");
		sb.append("WHERE ").append(SQLUtils.sqlInList("n.normid", norm_data_ids));
		
		
		
		
		return sb.toString();
	}
	
	/**
	 *	Creates the row header producer for the subjects table. Each data row header shows the
	 *	row number, plus the assigned group number and/or a channel swap mark.
	 */
	protected TableEditScroller.RowHeaderProducer createRowHeaderProducer() {
		final TableEditScroller tes = subjAggrsVwr.getTableEditScroller();
		TableEditScroller.RowHeaderProducer hdr_prod = new TableEditScroller.RowHeaderProducer(){
			// rix is a model row index; non-data rows get no header.
			public TableEditScroller.RowHeader getHeaderForRow(int rix) {
				DbDataSetDescr dset = getDataSetForRow(rix);
				if (dset!=null) {
					TableEditScroller.RowHeader hdr = new TableEditScroller.RowHeader();
					// The number counts from the first data row, e.g. first data row at index 2
					// shows "1" on that row.
					hdr.text = String.valueOf(rix - tes.getTable().getFirstDataRowIndex() + 1);
					Icon grp_icon = null;
					Integer grp = dataSetToGrpMap.get(dset);
					if (grp!=null) {
						grp_icon = ImageIcons.getMultipleDigitIcon(grp.intValue());
					}
					Icon swap_ch_icon =
						(dataSetsNeedingChannelSwap.contains(dset)) ? ImageIcons.getChannelSwapIcon() : null;
					// A row both grouped and marked for swap shows both icons, group number first.
					if (grp_icon!=null && swap_ch_icon!=null) {
						MultiIcon multi_icon = new MultiIcon();
						multi_icon.addIcon(grp_icon);
						multi_icon.addIcon(swap_ch_icon);
						hdr.icon = multi_icon;
					} else {
						hdr.icon = (grp_icon!=null) ? grp_icon : swap_ch_icon;
					}
					
					return hdr;
				} else {
					return null;
				}
			}
		};
		return hdr_prod;
	}
	
	/**
	 *	Returns a data set description corresponding to the specified data set row 
	 *	in the subjects table model.
	 *	@param rix {@code int} row index in the subjects table model
	 */
	public DbDataSetDescr getDataSetForRow(int rix) {
		DatabaseTableModel tmod = subjAggrsVwr.getTableEditScroller().getTable().getModel();
		if (!tmod.isDataRow(rix)) {
			return null;
		}
		
		// DSET_TYPE holds 'R' or 'N' from the query; only 'R' is tested, anything else counts as
		// normalized.
		String dset_type_str = ((String) tmod.getValueAt(rix, dataSetTypeModColIx));
		int dset_type_code = dset_type_str.equals(RAW_DSET_TYPE) ? 0 : 1;
		// The id is read as BigDecimal; a column of another type makes this cast throw
		// ClassCastException.
		long dset_id = ((BigDecimal) tmod.getValueAt(rix, dataSetIdModColIx)).longValue();
		DbDataSetDescr dset = dataSetsById.get(new DbDataSetId(dset_id, dset_type_code));
		// A row whose dataset is not among those passed at creation ends here with an exception
		// rather than null.
		if (dset==null) {
			throw new IllegalArgumentException("Huh? Could not convert (" + dset_type_str + "," +
			  dset_id + ") to a data set description.");
		}
		return dset;
	}
	
	/** 
	 *	Returns an Action which assigns all selected datasets in the subject aggregates table 
	 *	to a new group. The new group number will be the lowest group number not currently
	 *	in use.
	 */
	public Action getAssignToNewGroupAction() {
		// The icon is looked up on every call but used only when the action is first created.
		Icon icon = subjAggrsVwr.getTableEditScroller().getTable().getInsertAllIcon();
		if (assignToNewGroupAction==null) {
			assignToNewGroupAction = new AbstractAction("Add selected to new group", icon) {
				public void actionPerformed(ActionEvent ae) {
					// No check against maxSelGrps here; groupSelectionsChanged disables this
					// action once the lowest free number exceeds it.
					int grp_num = getLowestEmptyGroupNumber();			
	
					for (DbDataSetDescr ds : getSelectedDataSets()) {
						dataSetToGrpMap.put(ds, grp_num);
					}
					groupSelectionsChanged();
				}  
			};
		}
		return assignToNewGroupAction;
	}
	
	/** 
	 *	Returns an Action which assigns all selected datasets in the subject aggregates table 
	 *	to an existing group. The user will be prompted for the group number to assign.
	 */
	public Action getAssignToExistingGroupAction() {
		Icon icon = subjAggrsVwr.getTableEditScroller().getTable().getInsertAllIcon();
		if (assignToExistingGroupAction==null) {
			assignToExistingGroupAction = new AbstractAction("Assign selected to existing group...", icon) {
				public void actionPerformed(ActionEvent ae) {
					String grp_str = JOptionPane.showInputDialog(SubjectAggregatesDataSetSelectionPanel.this,
						"Assign to group # ", null);
					if (grp_str!=null) {
						try {
							int grp = Integer.parseInt(grp_str);
							// Only the lower bound is checked; numbers above maxSelGrps are
							// accepted. Throwing reuses the "Bad Number" dialog below.
							if (grp < FIRST_GROUP_NUM) {
								throw new NumberFormatException();
							}
							for (DbDataSetDescr ds : getSelectedDataSets()) {
								dataSetToGrpMap.put(ds, grp);
							}
							groupSelectionsChanged(); 
						} catch (NumberFormatException nfe) {
							JOptionPane.showMessageDialog(SubjectAggregatesDataSetSelectionPanel.this,
								"Number not understood: " + grp_str, "Bad Number", JOptionPane.ERROR_MESSAGE);
						}
					}
				}  
			};
		}
		return assignToExistingGroupAction;
	}
	
	/**
	 *	Returns an Action that assigns all datasets in the table to groups based on the
	 *	selected column value. One distinct group will be created for each unique value 
	 *	found in the selected column.
	 */
	public Action getAssignGroupByColumnAction() {
		if (assignGroupByColumnAction==null) {
			assignGroupByColumnAction = new AbstractAction("Assign group by colomn", 
				ImageIcons.getGroupByColumnIcon()) 
			{
				public void actionPerformed(ActionEvent e) {
					TableEdit te = subjAggrsVwr.getTableEditScroller().getTable();
					int sel_col_ix = te.getSelectedColumn();
					if (sel_col_ix<0) {
						JOptionPane.showMessageDialog(subjAggrsVwr, "Please select a column.");
					} else {
						assignGroupByColumn(sel_col_ix);
					}
					// Runs even when no column was selected, so listeners still get an event.
					groupSelectionsChanged();
				}
			};
		}
		return assignGroupByColumnAction;
	}  
	
	/**
	 *	Returns an Action that removes all selected datasets from assigned groups. 
	 */
	public Action getUnassignAction() {
		if (unassignAction==null) {
			unassignAction = new AbstractAction("Unassign selected", ImageIcons.getMinusIcon()) {
				public void actionPerformed(ActionEvent ae) {
					for (DbDataSetDescr ds : getSelectedDataSets()) {
						dataSetToGrpMap.remove(ds);
					}
					groupSelectionsChanged();
				}  
			};
		}
		return unassignAction;
	}
	
	/** 
	 *	Returns an Action which prompts the user for a group number then removes 
	 *	all datasets from that group.
	 */
	public Action getClearGroupAction() {
		Icon icon = ImageIcons.getMinusIcon();
		if (clearGroupAction==null) {
			clearGroupAction = new AbstractAction("Clear group...", icon) {
				public void actionPerformed(ActionEvent ae) {
					String default_grp_str = null;
					List<DbDataSetDescr> dsets = getSelectedDataSets();
					if (dsets.size()>0) {
						// The prompt is prefilled with the group of the first selected dataset, if
						// it has one.
						Integer grp = dataSetToGrpMap.get(dsets.get(0));
						if (grp!=null) {
							default_grp_str = grp.toString();
						}
					}
					
					String grp_str = JOptionPane.showInputDialog(SubjectAggregatesDataSetSelectionPanel.this,
						"Clear group # ", default_grp_str);
					if (grp_str!=null) {
						try {
							int grp = Integer.parseInt(grp_str);
							// Keys are gathered first and removed after, since removing from the
							// map while iterating its entry set throws
							// ConcurrentModificationException.
							Set<DbDataSetDescr> dsets_to_unassign = new HashSet<DbDataSetDescr>();
							for (Map.Entry<DbDataSetDescr,Integer> entry : dataSetToGrpMap.entrySet()) {
								if (entry.getValue().intValue()==grp) {
									dsets_to_unassign.add(entry.getKey());
								}
							}
							for (DbDataSetDescr ds : dsets_to_unassign) {
									dataSetToGrpMap.remove(ds);
							}
							groupSelectionsChanged(); 
						} catch (NumberFormatException nfe) {
							JOptionPane.showMessageDialog(SubjectAggregatesDataSetSelectionPanel.this,
								"Number not understood: " + grp_str, "Bad Number", 
								JOptionPane.ERROR_MESSAGE);
						} catch (Exception e) {
							System.err.println(e);
						}
					}
				}  
			};
		}
		return clearGroupAction;
	}

	/** 
	 *	Returns an Action which removes all groups.
	 */
	public Action getClearAllGroupsAction() {
		MultiIcon icon = new MultiIcon();
		icon.addIcon(ImageIcons.getMinusIcon());  
		icon.addIcon(ImageIcons.getMinusIcon());  
		if (clearAllGroupsAction==null) {
			clearAllGroupsAction = new AbstractAction("Clear all groups", icon) {
				public void actionPerformed(ActionEvent ae) {
					dataSetToGrpMap.clear();
					groupSelectionsChanged();
				}
			};
		}
		return clearAllGroupsAction;
	}  
	
	/**
	 *	Returns an Action which marks all selected datasets as dyeswap.
	 *	(Or removes an existing dyeswap mark.)
	 */
	public Action getSwapChannelsAction() {
		Icon icon = ImageIcons.getChannelSwapIcon();
		if (swapChannelsAction==null) {
			swapChannelsAction = new AbstractAction("Swap Channels on Selected Datasets", icon) {
				public void actionPerformed(ActionEvent ae) {
					for (DbDataSetDescr ds : getSelectedDataSets()) {
						if (dataSetsNeedingChannelSwap.contains(ds)) {
							dataSetsNeedingChannelSwap.remove(ds);
						} else 
							dataSetsNeedingChannelSwap.add(ds);
					}
					// A swap only repaints the headers; unlike group changes, no change event is
					// fired.
					subjAggrsVwr.getTableEditScroller().getRowHeadersTable().repaint();
				}  
			};
		}
		return swapChannelsAction;
	}
	
	/**
	 *	Returns an Action which selects all rows in the subjects table.
	 */
	public Action getSelectAllAction() {
		if (selectAllAction==null) {
			selectAllAction = new AbstractAction("Select All", null) {
				public void actionPerformed(ActionEvent ae) {
					subjAggrsVwr.getTableEditScroller().getTable().selectAll();
				}
			};
		}
		return selectAllAction;
	}
	
	/**
	 *	Returns all assigned group selections according to the current group assignments
	 *	as a {@code List} of {@link Set}'s of {@link DbDataSetDescr}s.
	 */
	public List<Set<DbDataSetDescr>> getGroupSelections() {
		List<Set<DbDataSetDescr>> grps = new ArrayList<Set<DbDataSetDescr>>();
		if (dataSetToGrpMap.size()==0) {
			// An empty list, not null, when nothing is assigned.
			return grps;   // no assigned datasets
		} 
				
		int max_grp_num = 0;
		for (int grp_num : dataSetToGrpMap.values()) {
			if (grp_num > max_grp_num) {
				max_grp_num = grp_num;	
			}
		}
		
		// Initialize grps
		for (int i=0; i<max_grp_num; i++) {
			grps.add(new HashSet<DbDataSetDescr>());
		}
		
		// Populate grps
		for (DbDataSetDescr dset : contextDataSets) {
			Integer grp_num = dataSetToGrpMap.get(dset);
			if (grp_num!=null) { // group assigned
				grps.get(grp_num - FIRST_GROUP_NUM).add(dset);
			}
		}
		
		// Remove empty groups
		for (int grp_ix=grps.size()-1; grp_ix>=0; grp_ix--) {
			if (grps.get(grp_ix).size()==0) {
				grps.remove(grp_ix);
			}
		}
		return grps;
	}
	
	/**
	 *	Returns the {@linkplain DbDataSetDescr} objects used at creation time.
	 */
	public List<DbDataSetDescr> getAllDataSetDescriptions() {
		// The internal list itself; changes by the caller change this panel's state.
		return contextDataSets;
	}
	
	/**
	 *	Returns the set of dataset descriptions for all marked as dyeswap.
	 */
	public Set<DbDataSetDescr> getDataSetsNeedingChannelSwap() {
		// The internal set itself, which the swap action keeps editing.
		return dataSetsNeedingChannelSwap;
	}
	
	/**
	 *	Returns a {@code Set} of unique study ids found in the subject ids of both channels
	 *	of all datasets used at creation time.
	 */
	public Set<Long> getStudyIds() {
		Set<Long> study_ids = new HashSet<Long>();
		for (DbDataSetDescr dset : contextDataSets) {
			// Both channels are read, so two-channel datasets can add two study ids.
			for (int ch=1; ch<=2; ch++) {
				if (dset.sdtmSubjectId(ch)!=null) {
					study_ids.add(dset.sdtmSubjectId(ch).getStudyId());
				}
			}
		}
		return study_ids;
	}
	
	/**
	 *	Returns the subject-aggregates viewer.
	 */
	public ATSubjectAggregatesViewer getSubjectAggregatesViewer() {
		return subjAggrsVwr;
	}
	
	/**
	 *	Returns a list of the currently selected data sets in the subject aggregates table.
	 */
	public List<DbDataSetDescr> getSelectedDataSets() {
		List<DbDataSetDescr> dsets = new ArrayList<DbDataSetDescr>();
		IntVector rixs = subjAggrsVwr.getTableEditScroller().getTable().getSelectedDataRowIndexes();
		for (int i=0; i<rixs.size(); i++) {
		    int rix = rixs.get(i);
			dsets.add(getDataSetForRow(rix));
		}
		return dsets;
	}
	
	/**
	 *	Returns the lowest group number not currently assigned to any dataset.
	 */
	protected int getLowestEmptyGroupNumber() {
		Set<Integer> assigned_grps = new HashSet<Integer>(dataSetToGrpMap.values());
		int grp_num;
		// The loop body is empty; it stops at the first unused number. E.g. groups {1,2,4} give 3,
		// and no groups give FIRST_GROUP_NUM.
		for (grp_num=FIRST_GROUP_NUM; assigned_grps.contains(grp_num); grp_num++);
		return grp_num;
	}
	
	/**
	 *	Assigns datasets to groups based on the selected column's value.
	 *	A new group number is assigned for each unique column value encountered;
	 *	rows without a value in the selected column are grouped together under the key "NULL".
	 *
	 *	@param sel_col_ix column index in the current subject aggregates table
	 */
	public void assignGroupByColumn(int sel_col_ix) {		
		TableEdit te = subjAggrsVwr.getTableEditScroller().getTable();
		// grp_num restarts at FIRST_GROUP_NUM on every call, but colValToGrpMap is a field and is
		// not cleared here. A value seen in an earlier call keeps its earlier number. Datasets on
		// rows read here are reassigned; no assignment is removed.
		int grp_num = FIRST_GROUP_NUM;
		for (int rix=0, rixs=te.getRowCount(); rix<rixs; rix++) {
			if (!te.isDataRow(rix)) {
				continue;  // skip non-data rows
			}
			Object val = te.getRawValueAt(rix, sel_col_ix);
			// A null cell and the text "NULL" fall into the same group.
			String key = (val==null) ? "NULL" : val.toString();
			// New values get numbers in order of first appearance, e.g. values A, B, A, null give
			// groups 1, 2, 1, 3.
			if (colValToGrpMap.get(key)==null) {
				colValToGrpMap.put(key, grp_num);
				dataSetToGrpMap.put(getDataSetForRow(rix), grp_num);
				grp_num++;
			} else {
				dataSetToGrpMap.put(getDataSetForRow(rix), colValToGrpMap.get(key));
			}
		}		
	}
	
	/**
	 *	Returns a menubar with the dataset selection panel menus and actions.
	 */
	public JMenuBar getMenuBar() {
		JMenuBar mb = new JMenuBar();
		
		// Edit Menu
		JMenu edit_menu = new JMenu("Edit"); 
		edit_menu.add(getSelectAllAction());
		mb.add(edit_menu);
		
		// Groups Menu
		JMenu grps_menu = new JMenu("Groups");
		grps_menu.add(getAssignToNewGroupAction());
		grps_menu.add(getAssignToExistingGroupAction());
		grps_menu.addSeparator();
		grps_menu.add(getUnassignAction());
		grps_menu.add(getClearGroupAction());
		grps_menu.addSeparator();
		grps_menu.add(getClearAllGroupsAction());
		
		// Datasets Menu
		JMenu dsets_menu = new JMenu("Datasets");
		dsets_menu.add(getSwapChannelsAction());
		mb.add(dsets_menu);
		
		// Added after the Datasets menu, so the bar reads Edit, Datasets, Groups.
		mb.add(grps_menu);
		return mb;
	}
	
	/**
	 *	Returns the subjects table toolbar, to which the group selection actions are added
	 *	at construction time.
	 */
	public JToolBar getToolBar() {
		return subjAggrsVwr.getTableEditScroller().getToolBar();
	}
	
	/**
	 * Adds buttons to the viewer's own toolbar; it runs once from the constructor, and another
	 * call would add a second set of buttons.
	 */
	protected void customizeToolBar() {
		JToolBar tb = getToolBar();
		
		tb.addSeparator();
		
		JButton new_grp_btn = tb.add(getAssignToNewGroupAction());
		new_grp_btn.setText("Assign to New Group");
		new_grp_btn.setVerticalTextPosition(SwingConstants.CENTER);
		new_grp_btn.setHorizontalTextPosition(SwingConstants.RIGHT);
		JButton unassign_btn = tb.add(getUnassignAction());
		unassign_btn.setText("Unassign");
		unassign_btn.setVerticalTextPosition(SwingConstants.CENTER);
		unassign_btn.setHorizontalTextPosition(SwingConstants.RIGHT);
		
		tb.addSeparator();
		
		JButton assign_to_existing_btn = tb.add(getAssignToExistingGroupAction());
		assign_to_existing_btn.setText("Assign to...");
		assign_to_existing_btn.setVerticalTextPosition(SwingConstants.CENTER);
		assign_to_existing_btn.setHorizontalTextPosition(SwingConstants.RIGHT);
		JButton clear_all_btn = tb.add(getClearAllGroupsAction());
		clear_all_btn.setText("Clear Groups");
		clear_all_btn.setVerticalTextPosition(SwingConstants.CENTER);
		clear_all_btn.setHorizontalTextPosition(SwingConstants.RIGHT);
		
		tb.addSeparator();
		
		JButton group_by_col_btn = tb.add(getAssignGroupByColumnAction());
		group_by_col_btn.setText("Group By Column");
		group_by_col_btn.setVerticalTextPosition(SwingConstants.CENTER);
		group_by_col_btn.setHorizontalTextPosition(SwingConstants.RIGHT);

		tb.addSeparator();
		
		JButton swap_samples_btn = tb.add(getSwapChannelsAction());
		swap_samples_btn.setText("Swap Dyes");
		swap_samples_btn.setVerticalTextPosition(SwingConstants.CENTER);
		swap_samples_btn.setHorizontalTextPosition(SwingConstants.RIGHT);
	}
	
	/**
	 *	Updates action states, repaints the subjects row header, and fires a change 
	 *	event when run following any operation that modifies dataset group assignments.
	 */
	public void groupSelectionsChanged() {
		// Repaints first so group icons match the map before listeners are told.
		subjAggrsVwr.getTableEditScroller().getRowHeadersTable().repaint();

		int lowest_empty_grp = getLowestEmptyGroupNumber();
		if (assignToNewGroupAction!=null) {
			// E.g. maxSelGrps 2 with groups 1 and 2 in use: the lowest free number is 3, so the
			// action is disabled.
			assignToNewGroupAction.setEnabled(lowest_empty_grp<=maxSelGrps);
		}
		if (clearGroupAction!=null) {
			clearGroupAction.setEnabled(dataSetToGrpMap.size()>0);
		}
		fireStateChanged();	
	}
	
	/**
	 *	Adds a change listener.
	 *	@param cl {@linkplain ChangeListener}
	 */
	public void addChangeListener(ChangeListener cl) {
		// The same listener is never added twice.
		if (!changeListeners.contains(cl)) {
			changeListeners.add(cl);
		}
	}
	
	/**
	 *	Removes a change listener.
	 *	@param cl {@linkplain ChangeListener}
	 */
	public void removeChangeListener(ChangeListener cl) {
		changeListeners.remove(cl);
	}
	
	protected void fireStateChanged() {
		ChangeEvent ce = new ChangeEvent(this);
		// Listeners run in the order added. Adding or removing a listener from inside stateChanged
		// changes the list during iteration, and ArrayList then throws
		// ConcurrentModificationException.
		for (ChangeListener cl : changeListeners) {
			cl.stateChanged(ce);
		}
	}
    
	/**
	 *	Returns an empty map; this panel does not provide hybridization-to-group mappings.
	 */
	public Map<Long, List<Double>> getHybToGrpMap() {
		
		// A new empty map on every call.
		Map<Long, List<Double>> nothing = new HashMap<Long, List<Double>>();
		return nothing;
	}

}
