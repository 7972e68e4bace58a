/*
 * Builds a panel where the user tags hybridizations from chosen microarray data sets with SAM
 * class values. The constructor turns the data sets into one SQL query and hands it to a subject
 * aggregates viewer. It then hides the data set type and id columns and adds group buttons to the
 * viewer's toolbar. Each action reads the selected table rows and maps them back to data set
 * descriptions through dataSetsById. It then writes a class vector and a display label per
 * hybridization into hybToGrpMap and hybToGrpNameMap. groupSelectionsChanged then repaints the row
 * headers that show those labels and notifies change listeners, and callers read the result
 * through getSAMSelectedData, getSAMGroupSelections or getHybToGrpMap.
 */
package NCTR.app.arraytrack.vs2.analysis.sam;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.DbDataSetId;
import NCTR.app.arraytrack.vs2.IDataSetGroupsSelectionPanel;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.cdisc.ATSubjectAggregatesViewer;
import NCTR.app.arraytrack.vs2.cdisc.HybObsMatcher;
import NCTR.app.arraytrack.vs2.cdisc.StudyAccess;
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
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

/**
 *	Panel for selecting subject data sets and assigning them to SAM groups.
 *
 */
@SuppressWarnings("serial")
public class SAMSubjectAggregatesDataSetSelectionPanel
	extends JPanel implements IDataSetGroupsSelectionPanel {

	/**
	 * Viewer that runs the data set query and owns the table, toolbar and row header component
	 * that the actions here work on.
	 */
	final ATSubjectAggregatesViewer subjAggrsVwr;

	/**
	 * Model column indexes of the hidden DSET_ID and DSET_TYPE columns, read by getDataSetForRow;
	 * they stay -1 if the query spec has no such column.
	 */
	int dataSetIdModColIx, dataSetTypeModColIx;

	/**
	 * Lookup from (id, type code) back to a description, built once from the constructor's data
	 * sets so that table rows can be turned into descriptions.
	 */
	Map<DbDataSetId, DbDataSetDescr> dataSetsById;

	/**
	 * Data set to integer group number, read by getLowestEmptyGroupNumber and
	 * groupSelectionsChanged to enable or disable group actions.
	 */
	Map<DbDataSetDescr, Integer> dataSetToGrpMap;

	/**
	 * Upper bound on group numbers; the new-group action stays enabled only while the lowest free
	 * number is at most this value.
	 */
	int maxSelGrps;

	/**
	 * Data sets whose channels are marked for swapping, toggled by the swap action and returned as
	 * is by getDataSetsNeedingChannelSwap.
	 */
	Set<DbDataSetDescr> dataSetsNeedingChannelSwap;

	/**
	 * Listeners that fireStateChanged notifies; addChangeListener keeps a listener from being
	 * added twice.
	 */
	List<ChangeListener> changeListeners;

	/**
	 * Actions are built lazily by their getters and cached here, so the menu bar and toolbar share
	 * one instance each; the getters for assignGroupByColumnAction and clearGroupAction build
	 * nothing and return the field unchanged.
	 */
	JPopupMenu assignToGrpPopup;
	Action
		assignToNewGroupAction,
		assignToExistingGroupAction,
		assignGroupByColumnAction,
		clearGroupAction,
		clearAllGroupsAction,
		unassignAction,
		swapChannelsAction,
		selectAllAction;

	// For SAM
	List<DbDataSetDescr> choiceDataSets;
	/**
	 * Rebuilt by getSAMGroupSelections with the class vectors of assigned hybridizations, in
	 * choiceDataSets order.
	 */
	List<List<Double>> classInfo;
	List<Map<Long, List<Double>>> choiceClassInfo;
	/**
	 * Hybridization id to class vector. Slot 0 holds the class or response. getGrpName reads slot
	 * 1 as a time for survival and time-course methods, and slot 2 as a start/end marker for
	 * time-course methods.
	 */
	Map<Long, List<Double>> hybToGrpMap;
	/**
	 * Hybridization id to the label the row header shows; every assign, unassign and clear action
	 * updates it together with hybToGrpMap.
	 */
	Map<Long, String> hybToGrpNameMap;
	/**
	 * Name of the chosen SAM method; it picks the input dialog, the label format and which buttons
	 * appear, and "None" blocks assignment and unassignment.
	 */
	String samMethodName;
	/**
	 * Integral value for the first group number
	 */
	public static final int FIRST_GROUP_NUM = 1;

	/**
	 * Column alias the query gives the data set type code, used to find and hide that column.
	 */
	static final String DSET_TYPE_FIELDNAME = "DSET_TYPE";
	/**
	 * Column alias the query gives the raw data id or normalization id, used to find and hide that
	 * column.
	 */
	static final String DSET_ID_FIELDNAME = "DSET_ID";

	/**
	 * Data set type code for raw data.
	 */
	static final String RAW_DSET_TYPE = "R";

	/**
	 * Data set type code for normalized data.
	 */
	static final String NORMD_DSET_TYPE = "N";

	/**
	 * Rejects a null or empty data set collection and a null subject variable name with
	 * IllegalArgumentException. It fills the lookup maps before the viewer is created, because
	 * getStudyIds and the row header producer read them. The declared SQLException and
	 * HybObsMatcher.NoSampleIdFoundException are not caught here.
	 */
	public SAMSubjectAggregatesDataSetSelectionPanel(Collection<DbDataSetDescr> dset_descrs, String subjid_varname, int max_sel_grps, String SAMMethodName)
		throws SQLException, HybObsMatcher.NoSampleIdFoundException {

		super(new BorderLayout());

		if((dset_descrs == null) || (dset_descrs.size() == 0)) {
			throw new IllegalArgumentException("Datasets required");
		}

		if(subjid_varname == null) {
			throw new IllegalArgumentException("Subject id variable name is required.");
		}

		// initialize vars for SubjectAggregatesDataSetSelectionPanel
		samMethodName = SAMMethodName;
		// Copies the collection so the order used by getSAMSelectedData and getSAMGroupSelections
		// is fixed by this list, not by the caller's collection.
		choiceDataSets = new ArrayList<DbDataSetDescr>(dset_descrs);
		hybToGrpMap = new HashMap<Long, List<Double>>();
		hybToGrpNameMap = new HashMap<Long, String>();
		dataSetsById = new HashMap<DbDataSetId, DbDataSetDescr>();

		// Keys each description by its DbDataSetId; if two descriptions share an id, the later one
		// replaces the earlier.
		for(DbDataSetDescr dset : choiceDataSets) {
			dataSetsById.put(dset.dbDataSetId(), dset);
		}

		maxSelGrps = max_sel_grps;
		dataSetToGrpMap = new HashMap<DbDataSetDescr, Integer>();
		dataSetsNeedingChannelSwap = new HashSet<DbDataSetDescr>();
		changeListeners = new ArrayList<ChangeListener>();
		// -1 marks the hidden columns as not yet found by the loop below.
		dataSetIdModColIx = -1;
		dataSetTypeModColIx = -1;

		// create the ATSubjectAggregatesViewer
		subjAggrsVwr = ATSubjectAggregatesViewer.createSubjectAggregatesViewer(getStudyIds(), getDataSetsQuery(dset_descrs), subjid_varname, StudyAccess.AccessLevel.READ_ONLY);

		// get subjAggrsVwr's table component
		final TableEdit te = subjAggrsVwr.getTableEditScroller().getTable();

		// apply sort by column 0 - the hybridization name
		te.setSortingForColumn(0, 1);

		// remove DSET_TYPE and DSET_ID columns from subjAggrsVwr's table
		// but record their column indexes in the proper vars
		List<String> subjs_qry_colnames = subjAggrsVwr.getSubjectsQuerySpec().getColumnNames();
		// Walks the query spec's column names from last to first, so removing a view column does
		// not shift the indexes of columns still to be visited. This assumes the view columns
		// still follow the spec order here. Example: with DSET_TYPE at 14 and DSET_ID at 17,
		// column 17 is removed first and index 14 still points at DSET_TYPE.
		for(int cix = subjs_qry_colnames.size() - 1; cix >= 0; cix--) {
			String colname = subjs_qry_colnames.get(cix);
			if(colname.equals(DSET_ID_FIELDNAME)) {
				dataSetIdModColIx = cix;
				te.removeColumn(te.getColumnModel().getColumn(cix));
			} else if(colname.equals(DSET_TYPE_FIELDNAME)) {
				dataSetTypeModColIx = cix;
				te.removeColumn(te.getColumnModel().getColumn(cix));
			}
		}

		// set the modified row header producer
		subjAggrsVwr.getTableEditScroller().setRowHeaderProducer(createRowHeaderProducer());

		// install a QueryListener that, once the table has loaded its data,
		// moves the columns holding a single repeated value to the end
		subjAggrsVwr.getTableEditScroller().getTable().addQueryListener(
			new QueryListener() {

				// Runs after each finished load, so the column reordering applies to the freshly
				// loaded rows.
				public void queryFinished(QueryEvent qe) {
					subjAggrsVwr.getTableEditScroller().getTable().moveSingleRepeatedValueColumnsToEnd();
				}

				// Other query events need no handling in this panel.
				public void queryStarted(QueryEvent qe) {}
				public void queryFailed(QueryEvent qe) {}
				public void recordCountingFinished(QueryEvent qe) {}
				public void queryInterrupted(QueryEvent qe) {}
			});

		// launch subjAggrsVwr's query
		subjAggrsVwr.launchQuery();

		// build the global widget
		add(subjAggrsVwr, BorderLayout.CENTER);
		// Preferred size of the viewer, which fills the center of the border layout.
		subjAggrsVwr.setPreferredSize(new Dimension(700, 550));

		// build global actions
		customizeToolBar();
		// customizeToolBar runs first so the group buttons are already on the toolbar when it is
		// placed at the top.
		add(getToolBar(), BorderLayout.NORTH);
	}

	/**
	 * Supplies no sample table; callers of this panel receive null here and get the class data
	 * through the group getters.
	 */
	public TableModel getSampleInfo() {

		return null;
	}

	/*
	 * Convenience function to query for all selected datasets ids
	 */
	protected String getDataSetsQuery(Collection<DbDataSetDescr> dset_descrs) {

		// Splits the chosen ids by kind: dataType 0 counts as raw data, any other value as
		// normalized data.
		Set<Long> raw_data_ids = new HashSet<Long>();
		Set<Long> norm_data_ids = new HashSet<Long>();

		for(DbDataSetDescr dset : dset_descrs) {
			if(dset.dataType() == 0) {
				raw_data_ids.add(dset.dataId());
			} else {
				norm_data_ids.add(dset.dataId());
			}
		}

		// Raw-data part, or null when no raw data set was chosen. The first SELECT takes channel
		// 1's label and sample. The second, joined by UNION ALL, takes channel 2 and keeps only
		// rows whose channel 2 sample has a subject id, so a one-channel hybridization gives one
		// row and a two-channel one gives two. The R literal and the raw data id let
		// getDataSetForRow map each row back.
		String raw_data_qry = (raw_data_ids.size() == 0) ? null :
			new StringBuilder()
				.append("SELECT ")
				.append("h.hybname AS Hybridization, ")
				.append("h.hybdate AS HybDate, ")
				.append("h.bio_replicate AS BioRepl, ")
				.append("h.tech_replicate AS TechRepl, ")
				.append("h.labelName1 AS Label, ")
				.append("s1.samplename AS SampleName, ")
				.append("s1.subjectID AS Subject, ")
				.append("s1.organ AS Organ, ")
				.append("s1.tissue AS Tissue, ")
				.append("s1.celltype AS Cell, ")
				.append("s1.assay AS AssayType, ")
				.append("s1.sdtmStudyID AS StudyID, ")
				.append("st1.studyName AS StudyName, ")
				.append("ard.description AS DataSet, ")
				.append("'")
				.append(RAW_DSET_TYPE)
				.append("' AS ")
				.append(DSET_TYPE_FIELDNAME)
				.append(",")
				.append("ard.arrayrawdataid AS ")
				.append(DSET_ID_FIELDNAME)
				.append(",")
				.append("e.ownerid AS Owner, ")
				.append("e.exptitle AS Exp\n")
				.append("FROM HYBRIDIZATION h\n")
				.append("INNER JOIN Exp e ON (e.expid = h.expid )\n")
				.append("INNER JOIN Image i ON (h.hybid = i.hybid)\n")
				.append("INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n")
				.append("LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n")
				.append("LEFT JOIN SDTM.Study st1 ON (s1.sdtmStudyID = st1.studyId)\n")
				.append("WHERE ")
				.append(SQLUtils.sqlInList("ard.arrayrawdataid", raw_data_ids))
				.append("\nUNION ALL\n")
				.append("SELECT ")
				.append("h.hybname AS Hybridization, ")
				.append("h.hybdate AS HybDate, ")
				.append("h.bio_replicate AS BioRepl, ")
				.append("h.tech_replicate AS TechRepl, ")
				.append("h.labelName2 AS Label, ")
				.append("s2.samplename AS SampleName, ")
				.append("s2.subjectID AS Subject, ")
				.append("s2.organ AS Organ, ")
				.append("s2.tissue AS Tissue, ")
				.append("s2.celltype AS Cell, ")
				.append("s2.assay AS AssayType, ")
				.append("s2.sdtmStudyID AS StudyID, ")
				.append("st2.studyName AS StudyName, ")
				.append("ard.description AS DataSet, ")
				.append("'")
				.append(RAW_DSET_TYPE)
				.append("' AS ")
				.append(DSET_TYPE_FIELDNAME)
				.append(",")
				.append("ard.arrayrawdataid AS ")
				.append(DSET_ID_FIELDNAME)
				.append(",")
				.append("e.ownerid AS Owner, ")
				.append("e.exptitle AS Exp\n")
				.append("FROM HYBRIDIZATION h\n")
				.append("INNER JOIN Exp e ON (e.expid = h.expid )\n")
				.append("INNER JOIN Image i ON (h.hybid = i.hybid)\n")
				.append("INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n")
				.append("LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n")
				.append("LEFT JOIN SDTM.Study st2 ON (s2.sdtmStudyID = st2.studyId)\n")
				.append("WHERE ")
				.append(SQLUtils.sqlInList("ard.arrayrawdataid", raw_data_ids))
				.append(" AND s2.subjectID IS NOT NULL")
				.toString();

		// Normalized-data part with the same two-channel shape, joined through Normalization,
		// tagged with the N code and keyed by normid. DataSet joins the raw and normalization
		// descriptions with a dash, so the two kinds can be told apart in the table.
		String norm_data_qry = (norm_data_ids.size() == 0) ? null :
			new StringBuilder()
				.append("SELECT ")
				.append("h.hybname AS Hybridization, ")
				.append("h.hybdate AS HybDate, ")
				.append("h.bio_replicate AS BioRepl, ")
				.append("h.tech_replicate AS TechRepl, ")
				.append("h.labelName1 AS Label, ")
				.append("s1.samplename AS SampleName, ")
				.append("s1.subjectID AS Subject, ")
				.append("s1.organ AS Organ, ")
				.append("s1.tissue AS Tissue, ")
				.append("s1.celltype AS Cell, ")
				.append("s1.assay AS AssayType, ")
				.append("s1.sdtmStudyID AS StudyID, ")
				.append("st1.studyName AS StudyName, ")
				.append("ard.description || ' - ' || n.normdescr AS DataSet, ")
				.append("'")
				.append(NORMD_DSET_TYPE)
				.append("' AS ")
				.append(DSET_TYPE_FIELDNAME)
				.append(",")
				.append("n.normid AS ")
				.append(DSET_ID_FIELDNAME)
				.append(",")
				.append("e.ownerid AS Owner, ")
				.append("e.exptitle AS Exp\n")
				.append("FROM HYBRIDIZATION h\n")
				.append("INNER JOIN Exp e ON (e.expid = h.expid )\n")
				.append("INNER JOIN Image i ON (h.hybid = i.hybid)\n")
				.append("INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n")
				.append("INNER JOIN Normalization n ON (ard.ARRAYRAWDATAID = n.ARRAYRAWDATAID)\n")
				.append("LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n")
				.append("LEFT JOIN SDTM.Study st1 ON (s1.sdtmStudyID = st1.studyId)\n")
				.append("WHERE ")
				.append(SQLUtils.sqlInList("n.normid", norm_data_ids))
				.append("\nUNION ALL\n")
				.append("SELECT ")
				.append("h.hybname AS Hybridization, ")
				.append("h.hybdate AS HybDate, ")
				.append("h.bio_replicate AS BioRepl, ")
				.append("h.tech_replicate AS TechRepl, ")
				.append("h.labelName2 AS Label, ")
				.append("s2.samplename AS SampleName, ")
				.append("s2.subjectID AS Subject, ")
				.append("s2.organ AS Organ, ")
				.append("s2.tissue AS Tissue, ")
				.append("s2.celltype AS Cell, ")
				.append("s2.assay AS AssayType, ")
				.append("s2.sdtmStudyID AS StudyID, ")
				.append("st2.studyName AS StudyName, ")
				.append("ard.description || ' - ' || n.normdescr AS DataSet, ")
				.append("'")
				.append(NORMD_DSET_TYPE)
				.append("' AS ")
				.append(DSET_TYPE_FIELDNAME)
				.append(",")
				.append("n.normid AS ")
				.append(DSET_ID_FIELDNAME)
				.append(",")
				.append("e.ownerid AS Owner, ")
				.append("e.exptitle AS Exp\n")
				.append("FROM HYBRIDIZATION h\n")
				.append("INNER JOIN Exp e ON (e.expid = h.expid )\n")
				.append("INNER JOIN Image i ON (h.hybid = i.hybid)\n")
				.append("INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n")
				.append("INNER JOIN Normalization n ON (ard.ARRAYRAWDATAID = n.ARRAYRAWDATAID)\n")
				.append("LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n")
				.append("LEFT JOIN SDTM.Study st2 ON (s2.sdtmStudyID = st2.studyId)\n")
				.append("WHERE ")
				.append(SQLUtils.sqlInList("n.normid", norm_data_ids))
				.append(" AND s2.subjectID IS NOT NULL")
				.toString();

		// The outer SELECT fixes one column order over both parts, and an absent part adds an
		// empty string. The two parts are joined with UNION, which also drops duplicate rows. The
		// constructor's non-empty check means at least one part is always present.
		return new StringBuilder()
			.append("SELECT Hybridization, HybDate, Label, SampleName, Subject, Organ, Tissue, Cell, AssayType, StudyID, StudyName, BioRepl, TechRepl, DataSet,")
			.append(DSET_TYPE_FIELDNAME)
			.append(", Owner, Exp, ")
			.append(DSET_ID_FIELDNAME)
			.append("\n")
			.append("FROM (")
			.append((raw_data_qry != null) ? raw_data_qry : "")
			.append((raw_data_qry != null && norm_data_qry != null) ? "\nUNION\n" : "")
			.append((norm_data_qry != null) ? norm_data_qry : "")
			.append(")")
			.toString();
	}

	/**
	 * Row headers show each data row's 1-based position among data rows. That text is replaced by
	 * the assigned group label in blue when hybToGrpNameMap has one for the row's hybridization.
	 * Rows that are not data rows get no header.
	 */
	protected TableEditScroller.RowHeaderProducer createRowHeaderProducer() {

		TableEditScroller tbl_wgt = subjAggrsVwr.getTableEditScroller();

		TableEditScroller.RowHeaderProducer hdr_prod =
			new TableEditScroller.RowHeaderProducer() {

				@Override
				public TableEditScroller.RowHeader getHeaderForRow(int rix) {

					DbDataSetDescr dset = getDataSetForRow(rix);

					if(dset != null) {
						long hyb_id = dset.hybId();
						TableEditScroller.RowHeader hdr = new TableEditScroller.RowHeader();
						String grp_lbl;
						// The label is looked up by hybridization, so every row of the same
						// hybridization shows the same label.
						grp_lbl = (String)hybToGrpNameMap.get(hyb_id);
						// Subtracting the first data row index makes numbering start at 1 below
						// any rows above the data. Example: with the first data row at model index
						// 2, row 4 shows 3.
						hdr.text = String.valueOf(rix - subjAggrsVwr.getTableEditScroller().getTable().getFirstDataRowIndex() + 1);
						if(grp_lbl != null) {
							hdr.text =
								new StringBuilder()
									.append("<html><body><center><font color=blue size=4>")
									.append(grp_lbl)
									.append("</font></center></body></html>")
									.toString();
						}

						hdr.icon = null;
						return hdr;
					}

					return null;
				}
			};

		return hdr_prod;
	}

	/**
	 * Maps a model row to its description through the hidden type and id columns; non-data rows
	 * give null. The type string R becomes code 0 and anything else 1, matching the split in
	 * getDataSetsQuery. The id arrives as a BigDecimal. A pair with no entry in dataSetsById
	 * throws IllegalArgumentException.
	 */
	public DbDataSetDescr getDataSetForRow(int rix) {

		DatabaseTableModel tmod = subjAggrsVwr.getTableEditScroller().getTable().getModel();

		if(!tmod.isDataRow(rix)) {
			return null;
		} else {
			String dset_type_str = (String)tmod.getValueAt(rix, dataSetTypeModColIx);
			int dset_type_code = dset_type_str.equals(RAW_DSET_TYPE) ?
				0 : 1;
			long dset_id = ((BigDecimal)tmod.getValueAt(rix, dataSetIdModColIx)).longValue();
			DbDataSetDescr dset = dataSetsById.get(new DbDataSetId(dset_id, dset_type_code));
			if(dset == null) {
				throw new IllegalArgumentException("Huh? Could not convert ("+dset_type_str+","+dset_id+") to a data set description.");
			}
			return dset;
		}
	}

	/**
	 * Lazily builds the action that assigns class values to the hybridizations of the selected
	 * rows; samMethodName chooses the dialog. The icon is fetched on every call but used only when
	 * the action is first built.
	 */
	@Override
	public Action getAssignToNewGroupAction() {

		Icon icon = subjAggrsVwr.getTableEditScroller().getTable().getInsertAllIcon();

		if(assignToNewGroupAction == null) {
			assignToNewGroupAction = new AbstractAction("Add selected to new group", icon) {

				@Override
				public void actionPerformed(ActionEvent ae) {

					String grp_str = null;
					List<Double> Grp1;
					List<Double> Grp;
					int response;

					// Check Analysis Type
					if(samMethodName == "None") {
						// No class values can be assigned until an analysis type has been chosen.
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please select the analysis type firstly !", "Invalid Analysis Type",
						                              JOptionPane.INFORMATION_MESSAGE);
						return;
					}

					// Response to the selected analysis method
					if(samMethodName == "Quantitative") {
						if(samMethodName == "Quantitative") {
							grp_str = JOptionPane.showInputDialog(SAMSubjectAggregatesDataSetSelectionPanel.this, "Assign quantitative response.", null);
						} else {
							grp_str =
								JOptionPane.showInputDialog(SAMSubjectAggregatesDataSetSelectionPanel.this, "Assign number before(-)/after(+) treatment.", null);
						}

						// A cancelled input dialog returns null and nothing changes.
						if(grp_str != null) {
							try {
								Double grp;

								if(samMethodName == "Quantitative") {
									// Any decimal is accepted. Bad text raises
									// NumberFormatException, which is reported below and leaves
									// both maps unchanged.
									grp = Double.parseDouble(grp_str);
								} else {
									int grpI;
									grpI = Integer.parseInt(grp_str);
									grp = Double.valueOf(grpI);
								}

								// The response goes into slot 0 of a fresh NaN vector, and all
								// selected hybridizations share this one list. Example: input 2.5
								// gives [2.5, NaN, NaN, NaN, NaN] and the label 2.5.
								Grp = getNaNGrp();
								Grp.set(0, grp);
								String grpName = getGrpName(Grp);

								// NONE means slot 0 is NaN, for example when the input was the
								// text NaN, so nothing is assigned.
								if(!(grpName.equals("NONE"))) {
									for(Long hyb_id : getSelectedHybIds()) {
										hybToGrpMap.put(hyb_id, Grp);
										hybToGrpNameMap.put(hyb_id, grpName);
									}
								}

								// Repaints and notifies listeners whether or not anything was
								// assigned.
								groupSelectionsChanged();
							} catch(NumberFormatException nfe) {
								JOptionPane.showMessageDialog(SAMSubjectAggregatesDataSetSelectionPanel.this, "Number not understood: " + grp_str, "Bad Number",
								                              JOptionPane.ERROR_MESSAGE);
							}
						}
					}
					// Two class paired
					else if(samMethodName == "Two class paired") {
						Grp1 = null;
						// The dialog's values are read back through the static
						// SAMClassInputFrame.getDoubleData once the user presses OK.
						SAMClassInputFrame CIP = new SAMClassInputFrame(samMethodName, false);

						response = JOptionPane.showConfirmDialog(SAMSubjectAggregatesDataSetSelectionPanel.this,
						                                         CIP,
						                                         samMethodName, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

						if(response == JOptionPane.OK_OPTION) {
							// A null result from getDoubleData leaves both maps unchanged and
							// sends no notification.
							Grp1 = SAMClassInputFrame.getDoubleData();

							if(Grp1 != null) {
								String grpName = getGrpName(Grp1);

								if(!(grpName.equals("NONE"))) {
									// Each selected hybridization gets its own label, and slot 0
									// moves one step away from zero after each row, so pairs get
									// consecutive numbers. Example: a start of -1 over three rows
									// gives -1, -2, -3; a start of 1 gives 1, 2, 3.
									for(Long hyb_id : getSelectedHybIds()) {
										hybToGrpMap.put(hyb_id, Grp1);
										grpName = getGrpName(Grp1);
										hybToGrpNameMap.put(hyb_id, grpName);
										Grp1 = newGrpNumPlusOne(Grp1);
									}
								}

								groupSelectionsChanged();
							}
						}
					}
					// Survival
					else if(samMethodName == "Survival") {
						Grp1 = null;
						SAMClassInputFrame CIP = new SAMClassInputFrame(samMethodName, false);

						response = JOptionPane.showConfirmDialog(SAMSubjectAggregatesDataSetSelectionPanel.this,
						                                         CIP,
						                                         samMethodName, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

						if(response == JOptionPane.OK_OPTION) {
							Grp1 = SAMClassInputFrame.getDoubleData();

							if(Grp1 != null) {
								String grpName = getGrpName(Grp1);

								if(!(grpName.equals("NONE"))) {
									// All selected hybridizations share one vector and so one
									// label. Example: slot 0 of 1 and slot 1 of 12 give (1,12.0).
									for(Long hyb_id : getSelectedHybIds()) {
										hybToGrpMap.put(hyb_id, Grp1);
										grpName = getGrpName(Grp1);
										hybToGrpNameMap.put(hyb_id, grpName);
									}
								}

								groupSelectionsChanged();
							}
						}
					}
					// All other analysis methods
					else {
						Grp1 = null;
						SAMClassInputFrame CIP = new SAMClassInputFrame(samMethodName, false);

						response = JOptionPane.showConfirmDialog(SAMSubjectAggregatesDataSetSelectionPanel.this,
						                                         CIP,
						                                         samMethodName, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

						if(response == JOptionPane.OK_OPTION) {
							Grp1 = SAMClassInputFrame.getDoubleData();

							if(Grp1 != null) {
								String grpName = getGrpName(Grp1);

								if(!(grpName.equals("NONE"))) {
									// As in the paired case, slot 0 advances per row. For
									// time-course methods the label shows that number after the
									// dash, or before the T for two class paired time course.
									for(Long hyb_id : getSelectedHybIds()) {
										hybToGrpMap.put(hyb_id, Grp1);
										grpName = getGrpName(Grp1);
										hybToGrpNameMap.put(hyb_id, grpName);
										Grp1 = newGrpNumPlusOne(Grp1);
									}
								}

								groupSelectionsChanged();
							}
						}
					}
				}
			};

		}

		return assignToNewGroupAction;
	}

	/**
	 * Lazily builds the action that puts the selected hybridizations into a class entered in a
	 * dialog opened with true. Unlike the new-group action, slot 0 is not advanced, so every
	 * selected row gets the same vector and label. getMenuBar adds it only for time-course
	 * methods, while customizeToolBar also adds it for two class paired.
	 */
	@Override
	public Action getAssignToExistingGroupAction() {

		Icon icon = subjAggrsVwr.getTableEditScroller().getTable().getInsertAllIcon();

		if(assignToExistingGroupAction == null) {
			assignToExistingGroupAction = new AbstractAction("Assign selected to existing group...", icon) {

				@Override
				public void actionPerformed(ActionEvent ae) {

					List<Double> Grp1;
					int response;

					// Response to the selected analysis method
					if(samMethodName == "Two class paired") {
						Grp1 = null;
						SAMClassInputFrame CIP = new SAMClassInputFrame(samMethodName, true);

						response = JOptionPane.showConfirmDialog(SAMSubjectAggregatesDataSetSelectionPanel.this,
						                                         CIP,
						                                         samMethodName, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

						if(response == JOptionPane.OK_OPTION) {
							Grp1 = SAMClassInputFrame.getDoubleData();

							if(Grp1 != null) {
								String grpName = getGrpName(Grp1);

								if(!(grpName.equals("NONE"))) {
									for(Long hyb_id : getSelectedHybIds()) {
										hybToGrpMap.put(hyb_id, Grp1);
										grpName = getGrpName(Grp1);
										hybToGrpNameMap.put(hyb_id, grpName);
									}
								}

								groupSelectionsChanged();
							}
						}
					} else {
						Grp1 = null;
						SAMClassInputFrame CIP = new SAMClassInputFrame(samMethodName, true);

						response = JOptionPane.showConfirmDialog(SAMSubjectAggregatesDataSetSelectionPanel.this,
						                                         CIP,
						                                         samMethodName, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

						//parse group information
						if(response == JOptionPane.OK_OPTION) {
							Grp1 = SAMClassInputFrame.getDoubleData();

							if(Grp1 != null) {
								String grpName = getGrpName(Grp1);

								if(!(grpName.equals("NONE"))) {
									for(Long hyb_id : getSelectedHybIds()) {
										hybToGrpMap.put(hyb_id, Grp1);
										grpName = getGrpName(Grp1);
										hybToGrpNameMap.put(hyb_id, grpName);
									}
								}

								groupSelectionsChanged();
							}
						}
					}
				}
			};

		}

		return assignToExistingGroupAction;
	}

	/**
	 * Action for assigning groups by a column; this panel does not create one.
	 */
	@Override
	public Action getAssignGroupByColumnAction() {

		return assignGroupByColumnAction;
	}

	/**
	 * Removes only the selected hybridizations from both maps, keeping the maps in step; other
	 * rows keep their labels.
	 */
	@Override
	public Action getUnassignAction() {

		if(unassignAction == null) {
			unassignAction = new AbstractAction("Unassign selected", ImageIcons.getMinusIcon()) {

				@Override
				public void actionPerformed(ActionEvent ae) {

					// If the analysis type is not selected then give alert
					if((samMethodName == "None")) {
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please select the analysis type firstly !", "Invalid Analysis Type",
						                              JOptionPane.INFORMATION_MESSAGE);
						return;
					}

					for(Long hyb_id : getSelectedHybIds()) {
						hybToGrpMap.remove(hyb_id);
						hybToGrpNameMap.remove(hyb_id);
					}

					groupSelectionsChanged();
				}
			};
		}

		return unassignAction;
	}

	/**
	 * Action for clearing a group. not yet implemented.
	 */
	@Override
	public Action getClearGroupAction() {

		return clearGroupAction;
	}

	/**
	 * The two-minus icon is built on every call but used only when the action is first built.
	 * Clearing empties both maps for all rows, not only selected ones, and does not check the
	 * analysis type.
	 */
	@Override
	public Action getClearAllGroupsAction() {

		MultiIcon icon = new MultiIcon();

		icon.addIcon(ImageIcons.getMinusIcon());
		icon.addIcon(ImageIcons.getMinusIcon());

		if(clearAllGroupsAction == null) {
			clearAllGroupsAction = new AbstractAction("Clear all groups", icon) {

				@Override
				public void actionPerformed(ActionEvent ae) {

					hybToGrpMap.clear();
					hybToGrpNameMap.clear();
					groupSelectionsChanged();
				}
			};
		}

		return clearAllGroupsAction;
	}

	/**
	 * Each activation toggles the selected data sets in or out of the swap set. A data set listed
	 * twice in one selection, once per channel row, is toggled twice. Only the row headers are
	 * repainted, and no change event is sent.
	 */
	@Override
	public Action getSwapChannelsAction() {

		Icon icon = ImageIcons.getChannelSwapIcon();

		if(swapChannelsAction == null) {
			swapChannelsAction = new AbstractAction("Swap Channels on Selected Datasets", icon) {

				@Override
				public void actionPerformed(ActionEvent ae) {

					for(DbDataSetDescr dset : getSelectedDataSets()) {
						if(dataSetsNeedingChannelSwap.contains(dset)) {
							dataSetsNeedingChannelSwap.remove(dset);
						} else {
							dataSetsNeedingChannelSwap.add(dset);
						}
					}

					subjAggrsVwr.getTableEditScroller().getRowHeadersTable().repaint();
				}
			};
		}

		return swapChannelsAction;
	}

	@Override
	public Action getSelectAllAction() {

		if(selectAllAction == null) {
			selectAllAction =
				new AbstractAction("Select All", null) {

					@Override
					public void actionPerformed(ActionEvent ae) {

						subjAggrsVwr.getTableEditScroller().getTable().selectAll();
					}
				};
		}

		return selectAllAction;
	}

	// ########################################################################
	// # Java Bean Property Access Methods
	// ########################################################################
	@Override
	public List<Set<DbDataSetDescr>> getGroupSelections() {

		// Returns either an empty list or a list with one set holding every data set whose
		// hybridization has a class vector; the class values themselves come from
		// getSAMGroupSelections or getHybToGrpMap.
		List<Set<DbDataSetDescr>> grps = new ArrayList<Set<DbDataSetDescr>>();
		List<DbDataSetDescr> samData = getSAMSelectedData();

		// no groups assigned yet, so return an empty list
		if(hybToGrpMap.size() == 0) {
			return grps;
		}

		// Code to append all the values to a class
		grps.add(new HashSet<DbDataSetDescr>());

		for(DbDataSetDescr dset : samData) {
			grps.get(0).add(dset);
		}

		return grps;
	}

	/**
	 * Keeps choiceDataSets order and includes a data set when its hybridization has a class
	 * vector, so a raw and a normalized data set of one hybridization both appear.
	 */
	public List<DbDataSetDescr> getSAMSelectedData() {

		List<DbDataSetDescr> grps = new ArrayList<DbDataSetDescr>();

		// no groups assigned yet, so return an empty list
		if(hybToGrpMap.size() == 0) {
			return grps;
		}

		for(DbDataSetDescr dset : choiceDataSets) {
			List<Double> grp_num = hybToGrpMap.get(dset.hybId());

			if(grp_num != null) {
				grps.add(dset);
			}
		}

		return grps;
	}

	/**
	 * Rebuilds classInfo on each call, with one vector per data set whose hybridization is
	 * assigned, in choiceDataSets order, so positions line up with getSAMSelectedData. Data sets
	 * that share a hybridization repeat the same vector.
	 */
	public List<List<Double>> getSAMGroupSelections() {

		List<List<Double>> grps = new ArrayList<List<Double>>();

		classInfo = new ArrayList<List<Double>>();

		// no groups assigned yet, so return an empty list
		if(hybToGrpMap.size() == 0) {
			return classInfo;
		}

		List<Long> selectedID = new ArrayList<Long>();

		for(DbDataSetDescr dset : choiceDataSets) {
			selectedID.add(dset.hybId());
		}

		for(Long id : selectedID) {
			List<Double> grp_num = hybToGrpMap.get(id);

			if(grp_num != null) {
				classInfo.add(grp_num);
			}
		}

		return classInfo;
	}

	/**
	 * Returns the field itself, so changes by the caller show up in this panel and the reverse.
	 */
	@Override
	public Map<Long, List<Double>> getHybToGrpMap() {

		return hybToGrpMap;
	}

	// ########################################################################
	// # Miscellaneous Methods
	// ########################################################################
	@Override
	public List<DbDataSetDescr> getAllDataSetDescriptions() {

		// Returns the panel's own list in constructor order, not a copy.
		return choiceDataSets;
	}

	@Override
	public Set<DbDataSetDescr> getDataSetsNeedingChannelSwap() {

		return dataSetsNeedingChannelSwap;
	}

	/*
	 * Collects the SDTM study ids of the subjects on both channels of the chosen data sets
	 */
	public Set<Long> getStudyIds() {

		// Looks at channels 1 and 2 of each data set and skips a channel without an SDTM subject;
		// the set removes repeats across data sets.
		Set<Long> study_ids = new HashSet<Long>();

		for(DbDataSetDescr dset : choiceDataSets) {
			for(int ch = 1; ch <= 2; ch++) {
				if(dset.sdtmSubjectId(ch) != null) {
					study_ids.add(dset.sdtmSubjectId(ch).getStudyId());
				}
			}
		}

		return study_ids;
	}

	public ATSubjectAggregatesViewer getSubjectAggregatesViewer() {

		return subjAggrsVwr;
	}

	/**
	 * Returns descriptions of the selected data rows in index order. One data set can appear twice
	 * when two rows point to it, such as the two channel rows of one hybridization.
	 */
	public List<DbDataSetDescr> getSelectedDataSets() {

		List<DbDataSetDescr> dsets = new ArrayList<DbDataSetDescr>();
		IntVector rixs = subjAggrsVwr.getTableEditScroller().getTable().getSelectedDataRowIndexes();

		for(int i = 0; i < rixs.size(); i++) {
			dsets.add(getDataSetForRow(rixs.get(i)));
		}

		return dsets;
	}

	/**
	 * Counts up from FIRST_GROUP_NUM until it reaches a number not among dataSetToGrpMap's values.
	 * Example: values {1, 2, 4} give 3, and an empty map gives 1.
	 */
	protected int getLowestEmptyGroupNumber() {

		Set<Integer> assigned_grps = new HashSet<Integer>(dataSetToGrpMap.values());
		int grp_num;

		for(grp_num = FIRST_GROUP_NUM; assigned_grps.contains(grp_num); grp_num++) {}

		return grp_num;
	}

	/**
	 * Builds a new menu bar on each call from the cached actions, with menus in the order Edit,
	 * Datasets, Groups. The existing-group item appears only for the three time-course methods.
	 */
	@Override
	public JMenuBar getMenuBar() {

		JMenuBar mb = new JMenuBar();
		JMenu edit_menu = new JMenu("Edit");

		edit_menu.add(getSelectAllAction());
		mb.add(edit_menu);

		JMenu grps_menu = new JMenu("Groups");

		grps_menu.add(getAssignToNewGroupAction());

		if(samMethodName == "One class timecourse" || samMethodName == "Two class unpaired timecourse" || samMethodName == "Two class paired timecourse") {
			grps_menu.add(getAssignToExistingGroupAction());
		}

		grps_menu.addSeparator();
		grps_menu.add(getUnassignAction());
		grps_menu.add(getClearGroupAction());
		grps_menu.addSeparator();
		grps_menu.add(getClearAllGroupsAction());

		JMenu dsets_menu = new JMenu("Datasets");

		dsets_menu.add(getSwapChannelsAction());
		mb.add(dsets_menu);
		mb.add(grps_menu);

		return mb;
	}

	@Override
	public JToolBar getToolBar() {

		return subjAggrsVwr.getTableEditScroller().getToolBar();
	}

	/**
	 * Adds the group and swap buttons to the viewer's toolbar, with button texts that replace the
	 * action names. The Assign to... button is added for two class paired and the three
	 * time-course methods. The constructor calls this once; a second call would add a second set
	 * of buttons.
	 */
	protected void customizeToolBar() {

		JToolBar tb = getToolBar();

		tb.addSeparator();
		tb.add(new JLabel("Groups: "));

		JButton assign_to_new_btn = tb.add(getAssignToNewGroupAction());

		assign_to_new_btn.setText("Assign to New Group");

		JButton unassign_btn = tb.add(getUnassignAction());

		unassign_btn.setText("Unassign");

		tb.addSeparator();

		if(samMethodName == "Two class paired" ||
		        samMethodName == "One class timecourse" || samMethodName == "Two class unpaired timecourse" || samMethodName == "Two class paired timecourse") {
			JButton assign_to_existing_btn = tb.add(getAssignToExistingGroupAction());

			assign_to_existing_btn.setText("Assign to...");
		}

		JButton clear_all_btn = tb.add(getClearAllGroupsAction());

		clear_all_btn.setText("Clear All Groups");
		tb.addSeparator();

		JButton swap_samples_btn = tb.add(getSwapChannelsAction());

		swap_samples_btn.setText("Swap Dyes");

		tb.addSeparator();

		// padding at the end of the toolbar
		tb.addSeparator();
		tb.addSeparator();
		tb.addSeparator();
		tb.addSeparator();
		tb.addSeparator();
		tb.addSeparator();
		tb.add(Box.createHorizontalGlue());
		tb.add(Box.createHorizontalGlue());
		tb.add(Box.createHorizontalGlue());
		tb.add(Box.createHorizontalGlue());
		tb.add(Box.createHorizontalGlue());
		tb.add(Box.createHorizontalGlue());
		tb.add(Box.createHorizontalGlue());
		tb.add(Box.createHorizontalGlue());
		tb.addSeparator();
	}

	/**
	 * Repaints the row headers so new labels show. It enables the new-group action only while the
	 * lowest free number is within maxSelGrps, and the clear-group action only when
	 * dataSetToGrpMap has entries, skipping actions not yet built. It then notifies listeners.
	 */
	public void groupSelectionsChanged() {

		subjAggrsVwr.getTableEditScroller().getRowHeadersTable().repaint();

		int lowest_empty_grp = getLowestEmptyGroupNumber();

		if(assignToNewGroupAction != null) {
			assignToNewGroupAction.setEnabled(lowest_empty_grp <= maxSelGrps);
		}

		if(clearGroupAction != null) {
			clearGroupAction.setEnabled(dataSetToGrpMap.size() > 0);
		}

		fireStateChanged();
	}

	/**
	 * A listener already registered is ignored, so each one is notified once per event.
	 */
	@Override
	public void addChangeListener(ChangeListener cl) {

		if(!changeListeners.contains(cl)) {
			changeListeners.add(cl);
		}
	}

	@Override
	public void removeChangeListener(ChangeListener cl) {

		changeListeners.remove(cl);
	}

	/**
	 * Sends one shared ChangeEvent, with this panel as source, to the listeners in registration
	 * order.
	 */
	protected void fireStateChanged() {

		ChangeEvent ce = new ChangeEvent(this);

		for(ChangeListener cl : changeListeners) {
			cl.stateChanged(ce);
		}
	}

	/*
	 *	Returns a copy of the group whose first number is moved one step
	 *	further from zero (positive numbers up, others down).
	 */
	public List<Double> newGrpNumPlusOne(List<Double> GG) {

		// Zero counts as non-positive, so it moves to -1. Example: 3 becomes 4 and -2 becomes -3.
		Double grpNN = GG.get(0);

		if(grpNN > 0) {
			grpNN += 1;
		} else {
			grpNN -= 1;
		}

		// Copies every slot into a new list, so the vector already stored for the previous row
		// keeps its number.
		int count = GG.size();
		List<Double> n = new ArrayList<Double>();

		for(int i = 0; i < count; i++) {
			n.add(GG.get(i));
		}

		n.set(0, grpNN);

		return n;
	}

	// Get hybrization Ids for selected dataset
	public List<Long> getSelectedHybIds() {

		// One id per selected row, with repeats when several rows share a hybridization; a repeat
		// just rewrites the same map entries.
		List<Long> hyb_ids = new ArrayList<Long>();

		for(DbDataSetDescr dset : getSelectedDataSets()) {
			hyb_ids.add(dset.hybId());
		}

		return hyb_ids;
	}

	/**
	 * Five NaN slots mark values not yet given; getGrpName treats NaN in slot 0 as no group and
	 * returns NONE.
	 */
	protected List<Double> getNaNGrp() {

		List<Double> gg = new ArrayList<Double>();

		gg.add(Double.NaN);
		gg.add(Double.NaN);
		gg.add(Double.NaN);
		gg.add(Double.NaN);
		gg.add(Double.NaN);

		return gg;
	}

	/**
	 * Builds the row header label from slot 0 and, depending on the method, slots 1 and 2. It
	 * returns NONE when slot 0 is NaN or the method has no branch here.
	 */
	protected String getGrpName(List<Double> grp) {

		String groupName;
		groupName = "NONE";
		int grpN;

		// Double.equals, unlike ==, treats NaN as equal to NaN, which is what lets this test catch
		// a NaN slot 0.
		if(!(grp.get(0).equals(Double.NaN)) && (grp != null)) {
			if(samMethodName == "Two class paired") {
				// Two class paired drops any fraction: a slot 0 of 2.0 shows as 2.
				grpN = grp.get(0).intValue();
				groupName = ((Integer) grpN).toString();
			} else if(samMethodName == "Quantitative") {
				// The quantitative label is the double's own text, so 3 shows as 3.0.
				groupName = ((Number) grp.get(0)).toString();
			} else if(samMethodName == "Survival") {
				grpN = grp.get(0).intValue();
				String time = ((Number) grp.get(1)).toString();
				groupName = "(" + ((Integer) grpN).toString() + "," + time + ")";
			} else if(samMethodName == "One class timecourse" || samMethodName == "Two class unpaired timecourse" || samMethodName == "Two class paired timecourse") {
				grpN = grp.get(0).intValue();

				// Class prefix: 1 for one class, and for two class unpaired 2 when slot 0 is
				// positive and 1 otherwise.
				int grpNN = 1;

				if(samMethodName == "One class timecourse") {
					grpNN = 1;
				} else if(samMethodName == "Two class unpaired timecourse") {
					if(grpN > 0) {
						grpNN = 2;
					} else {
						grpNN = 1;
					}
				}

				String time = ((Number) grp.get(1)).toString();
				// Slot 2 is a marker: 1 adds S, -1 adds E, and any other value adds nothing.
				int sign = ((Number) grp.get(2)).intValue();
				String signName;

				if(sign == 1) {
					signName = "S";
				} else if(sign == -1) {
					signName = "E";
				} else {
					signName = "";
				}

				// Example: two class unpaired with slots -3, 6.0 and 1 gives 1T6.0S-3, while two
				// class paired time course with 4, 6.0 and -1 gives 4T6.0E.
				if(samMethodName == "Two class paired timecourse") {
					groupName = ((Integer) grpN).toString() + "T" + time + signName;
				} else {
					groupName = ((Integer) grpNN).toString() + "T" + time + signName + "-" + Math.abs(grpN);
				}
			}
		}

		return groupName;
	}
}
