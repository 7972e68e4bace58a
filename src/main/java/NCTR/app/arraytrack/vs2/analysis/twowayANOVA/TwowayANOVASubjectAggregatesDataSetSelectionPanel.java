/*
 * Shows the rows of a set of raw and normalized microarray data sets, one per hybridization
 * channel with a subject, in a subject-aggregates table, and turns the user's row selection into
 * hybridization ids for two-way ANOVA. The constructor builds SQL with getDataSetsQuery and study
 * ids with getStudyIds, then hands both to ATSubjectAggregatesViewer. It hides the DSET_ID and
 * DSET_TYPE columns but records their model indexes before launching the query. Later,
 * getSelectedSamples sends each selected row through getSampleForRow, which uses those indexes and
 * dataSetsById to find the matching descriptor. The indexes must be found before any row is read,
 * and they stay -1 if the query spec lacks those columns.
 */
package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.DbDataSetId;
import NCTR.app.arraytrack.vs2.cdisc.ATSubjectAggregatesViewer;
import NCTR.app.arraytrack.vs2.cdisc.HybObsMatcher;
import NCTR.app.arraytrack.vs2.cdisc.StudyAccess;
import NCTR.database.DatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.util.IntVector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JToolBar;

/**
 * A component for viewing and selecting data sets.
 * This uses ATSubjectAggregatesViewer to show aggregate table of subjects and datasets.
 */
public class TwowayANOVASubjectAggregatesDataSetSelectionPanel extends TwowayANOVASampleSelectPanel {
	/**
	 * Owns the table, scroller and toolbar; every table read in this class goes through its
	 * scroller.
	 */
	final ATSubjectAggregatesViewer subjAggrsVwr;
	/**
	 * Model (not view) column indexes, so they stay valid for tmod.getValueAt after the columns
	 * are removed from the view.
	 */
	int dataSetIdModColIx, dataSetTypeModColIx;
	/**
	 * Maps each descriptor's (id, type code) to the descriptor, filled from the inherited
	 * choiceDataSets; a later descriptor with an equal key replaces an earlier one.
	 */
	Map<DbDataSetId, DbDataSetDescr> dataSetsById;

	/**
	 * constructor
	 * @param dset_descrs source datasets that will be drawn from
	 * @param subjid_varname Subject id variable name.
	 * @throws SQLException
	 */
	public TwowayANOVASubjectAggregatesDataSetSelectionPanel(Collection<DbDataSetDescr> dset_descrs,
													String subjid_varname)
		throws SQLException, HybObsMatcher.NoSampleIdFoundException {
		super(dset_descrs, new BorderLayout());
		// The arguments can only be checked after super runs, because Java requires the super call
		// first.
		if (dset_descrs == null  ||  dset_descrs.size() == 0)
			throw new IllegalArgumentException("Datasets required");
		if (subjid_varname == null)
			throw new IllegalArgumentException ("Subject id variable name is required.");
		dataSetsById = new HashMap<DbDataSetId, DbDataSetDescr> ();
		for (DbDataSetDescr dset : choiceDataSets)
			dataSetsById.put(dset.dbDataSetId(), dset);
		// -1 marks a column that was not found in the query spec.
		dataSetIdModColIx = dataSetTypeModColIx = -1;
		subjAggrsVwr = ATSubjectAggregatesViewer.createSubjectAggregatesViewer (
			getStudyIds(), getDataSetsQuery(dset_descrs), subjid_varname, StudyAccess.AccessLevel.READ_ONLY);
		TableEdit te = subjAggrsVwr.getTableEditScroller().getTable();
		te.setSortingForColumn(0, 1);
		List<String> subjs_qry_colnames = subjAggrsVwr.getSubjectsQuerySpec().getColumnNames();
		// Walks backwards so removing view column cix does not shift the columns still to be
		// checked; if DSET_TYPE were at 15 and DSET_ID at 18, removing 18 first leaves 15 in
		// place. This relies on view order equalling query-spec order here.
		for (int cix=subjs_qry_colnames.size() -1;  cix >= 0;  cix--) {
			String colname = subjs_qry_colnames.get(cix);
			if (colname.equals(DSET_ID_FIELDNAME)) {
				dataSetIdModColIx = cix;
				te.removeColumn (te.getColumnModel().getColumn(cix));
			} else if (colname.equals(DSET_TYPE_FIELDNAME)) {
				dataSetTypeModColIx = cix;
				te.removeColumn (te.getColumnModel().getColumn(cix));
			}
		}
		subjAggrsVwr.getTableEditScroller().setRowHeaderProducer (createRowHeaderProducer());
		// Only queryFinished acts: after every completed query, columns holding a single repeated
		// value are moved to the end.
		subjAggrsVwr.getTableEditScroller().getTable().addQueryListener (new QueryListener() {
			public void queryStarted (QueryEvent qe) {}
			public void queryFailed (QueryEvent qe) {}
			public void recordCountingFinished (QueryEvent qe) {}
			public void queryInterrupted (QueryEvent qe) {}
			public void queryFinished (QueryEvent qe) {
				subjAggrsVwr.getTableEditScroller().getTable().moveSingleRepeatedValueColumnsToEnd();
			}
		});
		// Launched after the listener is registered, so the first finished query is also handled.
		subjAggrsVwr.launchQuery();
		add (subjAggrsVwr, BorderLayout.CENTER);
		subjAggrsVwr.setPreferredSize (new Dimension(700,550));
		customizeToolBar();
		add (getToolBar(), BorderLayout.NORTH);
	}

	/**
	 * These names and type codes appear in the generated SQL and are read back in the constructor
	 * and getSampleForRow, so both sides must use the same values.
	 */
	static final String DSET_TYPE_FIELDNAME = "DSET_TYPE";
	static final String DSET_ID_FIELDNAME = "DSET_ID";
	static final String RAW_DSET_TYPE = "R";
	static final String NORMD_DSET_TYPE = "N";
	/**
	 * Splits ids by dataType (0 goes to raw, anything else to normalized) so each kind joins its
	 * own id column. Each block is a UNION ALL of a channel-1 and a channel-2 select. Only the
	 * channel-2 half requires a non-null subjectID, so a hybridization whose second sample has no
	 * subject yields one row.
	 */
	protected String getDataSetsQuery (Collection<DbDataSetDescr> dset_descrs) {
		Set<Long> raw_data_ids = new HashSet<Long> (), norm_data_ids = new HashSet<Long> ();
		for (DbDataSetDescr dset : dset_descrs) {
			// data type 0 is raw data, anything else is normalized
			if (dset.dataType() == 0)
				raw_data_ids.add (dset.dataId());
			else
				norm_data_ids.add (dset.dataId());
		}
		// Raw rows carry type 'R' and ard.arrayrawdataid as DSET_ID; null when there are no raw
		// ids, so no empty IN list is built.
		String raw_data_qry = (raw_data_ids.size() == 0) ? null :
			"SELECT h.hybname AS Hybridization, h.hybdate AS HybDate, " +
			  "h.bio_replicate AS BioRepl, h.tech_replicate AS TechRepl, " +
			  "h.labelName1 AS Label, " +
			  "s1.samplename AS SampleName, s1.subjectID AS Subject, s1.timepoint AS TimePoint," +
			  "s1.organ AS Organ, s1.tissue AS Tissue, s1.celltype AS Cell, s1.assay AS AssayType, " +
			  "s1.sdtmStudyID AS StudyID, st1.studyName AS StudyName, " +
			  "ard.description AS DataSet, '" + RAW_DSET_TYPE + "' AS " + DSET_TYPE_FIELDNAME +
				",ard.arrayrawdataid AS " + DSET_ID_FIELDNAME + "," +
			  "e.ownerid AS Owner, e.exptitle AS Exp\n" +
			"FROM HYBRIDIZATION h\n" +
			"INNER JOIN Exp e ON (e.expid = h.expid )\n" +
			"INNER JOIN Image i ON (h.hybid = i.hybid)\n" +
			"INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n" +
			"LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n" +
			"LEFT JOIN SDTM.Study st1 ON (s1.sdtmStudyID = st1.studyId)\n" +
			"WHERE " + SQLUtils.sqlInList ("ard.arrayrawdataid", raw_data_ids) + "\n" +
			"UNION ALL\n" +
			"SELECT h.hybname AS Hybridization, h.hybdate AS HybDate, " +
			  "h.bio_replicate AS BioRepl, h.tech_replicate AS TechRepl, " +
			  "h.labelName2 AS Label, s2.samplename AS SampleName, s2.subjectID AS Subject, s2.timepoint AS TimePoint," +
			  "s2.organ AS Organ, s2.tissue AS Tissue, s2.celltype AS Cell, s2.assay AS AssayType, " +
			  "s2.sdtmStudyID AS StudyID, st2.studyName AS StudyName, " +
			  "ard.description AS DataSet, '" + RAW_DSET_TYPE + "' AS " + DSET_TYPE_FIELDNAME + "," +
			    "ard.arrayrawdataid AS " + DSET_ID_FIELDNAME + "," +
			  "e.ownerid AS Owner, e.exptitle AS Exp\n" +
			"FROM HYBRIDIZATION h\n" +
			"INNER JOIN Exp e ON (e.expid = h.expid )\n" +
			"INNER JOIN Image i ON (h.hybid = i.hybid)\n" +
			"INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n" +
			"LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n" +
			"LEFT JOIN SDTM.Study st2 ON (s2.sdtmStudyID = st2.studyId)\n" +
			"WHERE " + SQLUtils.sqlInList ("ard.arrayrawdataid", raw_data_ids) + " AND s2.subjectID IS NOT NULL";
		// Normalized rows carry type 'N', n.normid as DSET_ID, and a DataSet label made of the raw
		// description, " - " and normdescr.
		String norm_data_qry = (norm_data_ids.size() == 0) ? null :
			"SELECT h.hybname AS Hybridization, h.hybdate AS HybDate, " +
			  "h.bio_replicate AS BioRepl, h.tech_replicate AS TechRepl, " +
			  "h.labelName1 AS Label, " +
			  "s1.samplename AS SampleName, s1.subjectID AS Subject, s1.timepoint AS TimePoint," +
			  "s1.organ AS Organ, s1.tissue AS Tissue, s1.celltype AS Cell, s1.assay AS AssayType, " +
			  "s1.sdtmStudyID AS StudyID, st1.studyName AS StudyName, " +
			  "ard.description || ' - ' || n.normdescr AS DataSet, '" + NORMD_DSET_TYPE + "' AS " + DSET_TYPE_FIELDNAME +
			    ",n.normid AS " + DSET_ID_FIELDNAME + "," +
			  "e.ownerid AS Owner, e.exptitle AS Exp\n" +
			"FROM HYBRIDIZATION h\n" +
			"INNER JOIN Exp e ON (e.expid = h.expid )\n" +
			"INNER JOIN Image i ON (h.hybid = i.hybid)\n" +
			"INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n" +
			"INNER JOIN Normalization n ON (ard.ARRAYRAWDATAID = n.ARRAYRAWDATAID)\n" +
			"LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n" +
			"LEFT JOIN SDTM.Study st1 ON (s1.sdtmStudyID = st1.studyId)\n" +
			"WHERE " + SQLUtils.sqlInList ("n.normid", norm_data_ids) + "\n" +
			"UNION ALL\n" +
			"SELECT h.hybname AS Hybridization, h.hybdate AS HybDate, " +
			  "h.bio_replicate AS BioRepl, h.tech_replicate AS TechRepl, " +
			  "h.labelName2 AS Label, s2.samplename AS SampleName, s2.subjectID AS Subject, s2.timepoint AS TimePoint," +
			  "s2.organ AS Organ, s2.tissue AS Tissue, s2.celltype AS Cell, s2.assay AS AssayType, " +
			  "s2.sdtmStudyID AS StudyID, st2.studyName AS StudyName, " +
			  "ard.description || ' - ' || n.normdescr AS DataSet, '" + NORMD_DSET_TYPE + "' AS " + DSET_TYPE_FIELDNAME + "," +
			    "n.normid AS " + DSET_ID_FIELDNAME + "," +
			  "e.ownerid AS Owner, e.exptitle AS Exp\n" +
			"FROM HYBRIDIZATION h\n" +
			"INNER JOIN Exp e ON (e.expid = h.expid )\n" +
			"INNER JOIN Image i ON (h.hybid = i.hybid)\n" +
			"INNER JOIN ArrayRawData ard ON (i.imageid = ard.imageid)\n" +
			"INNER JOIN Normalization n ON (ard.ARRAYRAWDATAID = n.ARRAYRAWDATAID)\n" +
			"LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n" +
			"LEFT JOIN SDTM.Study st2 ON (s2.sdtmStudyID = st2.studyId)\n" +
			"WHERE " + SQLUtils.sqlInList ("n.normid", norm_data_ids) + " AND s2.subjectID IS NOT NULL";
		// The outer SELECT fixes one column order for both blocks. With only raw ids this gives
		// "SELECT ... FROM (raw query)", with no UNION. A non-empty input always fills at least
		// one id set, so the parentheses are never empty.
		return "SELECT Hybridization, HybDate, Label, SampleName, Subject, TimePoint, Organ, Tissue, Cell, " +
			  "AssayType, StudyID, StudyName, BioRepl, TechRepl, DataSet,DSET_TYPE, Owner, Exp, DSET_ID\nFROM (" +
			((raw_data_qry != null) ? raw_data_qry : "") +
			((raw_data_qry != null  &&  norm_data_qry != null) ? "\nUNION ALL\n" : "") +
			((norm_data_qry != null) ? norm_data_qry : "") +
			")";
	}

	/**
	 * Gathers the study id of the SDTM subject on channels 1 and 2 of each data set, skipping
	 * channels with no subject; the set drops duplicates.
	 */
	public Set<Long> getStudyIds() {
		Set<Long> study_ids = new HashSet<Long> ();
		for (DbDataSetDescr dset : choiceDataSets) {
			for (int ch=1;  ch <= 2;  ch++) {
				if (dset.sdtmSubjectId(ch) != null)
					study_ids.add (dset.sdtmSubjectId(ch).getStudyId());
			}
		}
		return study_ids;
    }

	/**
	 * Returns null for non-data rows. For a data row it rebuilds the DbDataSetId key from the
	 * hidden columns and returns that data set's hybId rather than the descriptor.
	 */
	protected Object getSampleForRow (int rix) {
		DatabaseTableModel tmod = subjAggrsVwr.getTableEditScroller().getTable().getModel();
		if (!tmod.isDataRow(rix))
			return null;
		String dset_type_str = (String) tmod.getValueAt (rix, dataSetTypeModColIx);
		// 0 = raw data set, 1 = normalized data set
		int dset_type_code = dset_type_str.equals(RAW_DSET_TYPE) ? 0 : 1;
		// The id column is cast to BigDecimal, so a different numeric type from the driver would
		// throw ClassCastException.
		long dset_id = ((BigDecimal) tmod.getValueAt(rix, dataSetIdModColIx)).longValue();
		DbDataSetDescr dset = dataSetsById.get(new DbDataSetId(dset_id, dset_type_code));
		// A row whose key is not in dataSetsById fails loudly instead of returning null.
		if (dset == null)
			throw new IllegalArgumentException("Huh? Could not convert (" + dset_type_str + "," +
				dset_id + ") to a data set description.");
		return dset.hybId();
	}
	/**
	 * Numbers data rows from 1: with the first data row at index 2, row 2 shows "1" and row 5
	 * shows "4".
	 */
	protected String getRowHeaderText (int rix) {
		return String.valueOf(rix - subjAggrsVwr.getTableEditScroller().getTable().getFirstDataRowIndex() + 1);
	}

	/**
	 * Results keep the order of the table's selected data-row indexes, one entry per index.
	 */
	protected List<Object> getSelectedSamples() {
		List<Object> sel = new ArrayList<Object> ();
		IntVector rixs = subjAggrsVwr.getTableEditScroller().getTable().getSelectedDataRowIndexes();
		for (int i=0;  i < rixs.size();  i++)
			sel.add (getSampleForRow (rixs.get(i)));
		return sel;
	}

	/**
	 * Only the row-header table is repainted, not the whole panel.
	 */
	protected void selectPanelRepaint() {
		subjAggrsVwr.getTableEditScroller().getRowHeadersTable().repaint();
	}

	/**
	 * Returns the viewer scroller's own toolbar, the one the constructor customizes and places at
	 * the panel's north edge.
	 */
	public JToolBar getToolBar() {
		return subjAggrsVwr.getTableEditScroller().getToolBar();
	}
}
