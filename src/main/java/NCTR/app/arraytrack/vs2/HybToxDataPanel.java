/*
 * Builds SQL that joins each hybridization with its two samples (and, optionally, the samples'
 * human, rodent and treatment rows) and shows the result in a TableEditScroller. The panel sits on
 * top of it with the scroller's toolbar above. The factory methods go through the private
 * constructor, which calls createHybsTES; that method gets its SQL from buildQuery, hides the
 * leading hyb id column and sorts on it, and then the constructor launches the query.
 * getHybIdForRow and getSelectedHybIds read that hidden column back. getStudyParams and
 * buildNarrowQuery are separate static helpers that query the same tables for study parameter
 * values and for one row per channel.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.wizards.SimpleTox.ExpPrivilegesEditorSimpleTox;
import NCTR.database.ConnectAbility;
import NCTR.database.Field;
import NCTR.database.QueryListener;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.database.schema.Schema;
import NCTR.util.Filter;
import NCTR.util.Func;
import NCTR.util.IntVector;
import NCTR.util.ListUtilities;
import NCTR.util.StringUtilities;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * A panel which displays tox data in a tabular format using a TableEditScroller.
 */
public class HybToxDataPanel extends JPanel
{
	/**
	 * Created once in the constructor and never replaced; every table accessor and listener method
	 * delegates to its inner TableEdit.
	 */
	protected TableEditScroller hybsTableScroller;
	/**
	 * The scroller's own toolbar, held here so the constructor can add the privileges button to
	 * it.
	 */
	protected JToolBar toolBar;
	
	/**
	 * SQL alias for the Hybridization table in both query builders. Any filter condition spliced
	 * into their WHERE clauses must refer to hybridization columns through this alias, for example
	 * "h.expid".
	 */
	public static final String HYBALIAS = "h";
	
	/**
	 * Model column holding the hyb id. It matches the first SELECT item of both query builders, so
	 * it must move if that select order changes.
	 */
	public static final int HYBID_MODEL_CIX = 0;
	
	/**
	 * SAMPLES_ONLY leaves out the HumanInfo, RodentInfo, VivoTrt and VitroTrt joins and the four
	 * dosing columns; FULL includes them.
	 */
	public static enum SampleInformationExtent
	{SAMPLES_ONLY, FULL}
	
	//experiment id's and hybridizations.
	//at least one will be non-null.
	Collection<Long> expIds;
	/**
	 * Kept from construction; only expIds is read again, to pick the experiment for the privileges
	 * button.
	 */
	Collection<Long> hybIds;
	
	/**
	 * Creates a panel showing all hybs from the specified experiments.
	 * 
	 * @throws SQLException 
	 */
	public static HybToxDataPanel createForExps(Collection<Long> exp_ids) throws SQLException
	{
		// A null hyb id collection means buildQuery adds no hybid condition, so every hyb of the
		// given experiments is listed.
		return new HybToxDataPanel(exp_ids, null);
	}
	
	/**
	 * Creates a panel showing the specified hyb ids only.
	 * 
	 * @throws SQLException 
	 */
	public static HybToxDataPanel createForHybs(Collection<Long> hyb_ids) throws SQLException
	{
		// A null experiment collection means buildQuery adds no expid condition and no privileges
		// button is added.
		return new HybToxDataPanel(null, hyb_ids);
	}
	
	
	/**
	 * If exp ids not null, the panel is limited to hybs from
	 * the specified experiments.<br/>
	 * If hyb ids not null, the panel is limited to those hyb ids.
	 * 
	 * If both are specified, both conditions apply.
	 * 
	 * @throws SQLException 
	 */
	private HybToxDataPanel(Collection<Long> exp_ids, Collection<Long> hyb_ids) throws SQLException
	{
		super(new BorderLayout());
		
		// At least one filter is required so the panel never lists every hybridization in the
		// database; an empty but non-null collection still passes this check.
		if (exp_ids == null && hyb_ids == null)
			throw new IllegalArgumentException("Either exp id's or hyb id's are required.");
		
		expIds = exp_ids;
		hybIds = hyb_ids;

		// Always uses FULL extent and the shared desk's connection source.
		hybsTableScroller =	createHybsTES(ArrayTrackDesk.getSharedInstance().getConnectAbility(), exp_ids, hyb_ids, SampleInformationExtent.FULL);
		add(hybsTableScroller, BorderLayout.CENTER);
		add(toolBar = hybsTableScroller.getToolBar(), BorderLayout.NORTH);

		// The privileges editor is built for only one experiment, the first returned by the
		// collection's iterator, even when several ids are given.
		if (expIds != null && !expIds.isEmpty())
		{
			ExpPrivilegesEditorSimpleTox epest = new ExpPrivilegesEditorSimpleTox(expIds.iterator().next());
			toolBar.add(new JButton(epest));
		}
		
		// Runs last, after the scroller and toolbar are in place, so the panel is populated as
		// soon as it is constructed.
		hybsTableScroller.launchQuery();
		
	}
	
	public static TableEditScroller createHybsTES(ConnectAbility conn_ability,
			SampleInformationExtent sample_info_extent) throws SQLException
	{
		// Both filters are null here, so the query has no WHERE clause and covers all
		// hybridizations.
		return createHybsTES(conn_ability, null, null, sample_info_extent);
	}

	/**
	 * If exp ids not null, the table is limited to hybs from
	 * the specified experiments.<br/>
	 * If hyb ids not null, the table is limited to those hyb ids.
	 * 
	 * If both are specified, both conditions apply.
	 * 
	 * @throws SQLException 
	 */
	public static TableEditScroller createHybsTES(ConnectAbility conn_ability, 
			Collection<Long> exp_ids, Collection<Long> hyb_ids,
			SampleInformationExtent sample_info_extent) throws SQLException
	{
		String query_str = buildQuery(exp_ids, hyb_ids, sample_info_extent);
		
		TableEditScroller tes = new TableEditScroller(query_str, 
			"Tox Data Query", conn_ability);
		
		TableEdit te = tes.getTable();
		// Model column 0 (the hyb id) is converted to its view index before hiding, since view
		// order can differ from model order.
		te.hideColumn(te.convertColumnIndexToView(0));
		// new int[1] is the array {0}, so the table orders on column 0, the hyb id, with the
		// single flag set to true.
		te.setOrderByColumns(new int[1], new boolean[] {true});
		te.setHideEmptyColumnsAfterQueries(true);
		
		return tes;
	}
	
	public TableEditScroller getTableEditScroller()
	{
		return hybsTableScroller;
	}
	
	public void addQueryListener(QueryListener ql)
	{
		hybsTableScroller.getTable().addQueryListener(ql);
	}
	
	public void removeQueryListener(QueryListener ql)
	{
		hybsTableScroller.getTable().removeQueryListener(ql);
	}
	
	public void selectAll()
	{
		hybsTableScroller.getTable().selectAll();
	}
	
	/**
	 * Builds an appropriate query for HybToxDataPanel.  If both 
	 * exp_ids and hyb_ids are non-null, both conditions apply.
	 * 
	 * @param exp_ids	If not null, the query will be limited to these experiment ids
	 * @param hyb_ids	If not null, the query will be limited to these hybridization ids
	 * @param sample_info_extent	Specifies how much sample information to add into the query	
	 *
	 * @return a query which is formatted for display by a TableEdit.
	 * The first column is always the hyb id, which should not be displayed.
	 * 
	 * @throws SQLException 
	 */
	public static String buildQuery(Collection<Long> exp_ids, 
			Collection<Long> hyb_ids, SampleInformationExtent sample_info_extent) throws SQLException
	{
		Schema at_schema = ArrayTrackDesk.getSharedInstance().getSchema();
		
		// These columns are already selected explicitly at the front of the query, so the filter
		// drops them to avoid selecting them twice.
		final List<String> front_fields = Arrays.asList("HYBNAME", "LABELNAME1", "LABELNAME2", "SAMPLENAME");
		Filter<Field> rest_nonid_fields = new Filter<Field>()
		{
			public boolean passes(Field field)
			{
				if (front_fields.contains(field.fieldName()))
					return false;
				// Drops key columns by suffix: HYBID, SAMPLEID1 and SAMPLEID2 are all removed, as
				// is any other column whose name ends this way.
				if (field.fieldName().endsWith("ID") || field.fieldName().endsWith("ID1") || field.fieldName().endsWith("ID2"))
					return false;
				return true;
			}
		};
		
		// Table names are qualified with the schema name before the field lookup; the remaining
		// fields are appended after the explicit front columns.
		List<Field> hyb_fields = new ArrayList<Field>(Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".HYBRIDIZATION")));
		hyb_fields = ListUtilities.filter(hyb_fields, rest_nonid_fields);
		
		List<Field> sample_fields =
			new ArrayList<Field>(Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".SAMPLE")));
		sample_fields = ListUtilities.filter(sample_fields, rest_nonid_fields);
		
		List<Field> humaninfo_fields = Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".HUMANINFO"));
		humaninfo_fields = ListUtilities.filter(humaninfo_fields, rest_nonid_fields);
		List<Field> rodentinfo_fields = Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".RODENTINFO"));
		rodentinfo_fields = ListUtilities.filter(rodentinfo_fields, rest_nonid_fields);

		List<Field> vivotrt_fields = Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".VIVOTRT"));
		vivotrt_fields = ListUtilities.filter(vivotrt_fields, rest_nonid_fields);
		List<Field> vitrotrt_fields = Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".VITROTRT"));
		vitrotrt_fields = ListUtilities.filter(vitrotrt_fields, rest_nonid_fields);
		
		//build filter_cond
		StringBuilder filter_cond_buf = new StringBuilder();
		// With exp_ids {1,2} and hyb_ids {5}, the condition becomes the h.expid in-list and the
		// h.hybid in-list, each parenthesised and joined with AND.
		if (exp_ids != null)
			filter_cond_buf.append("(" + SQLUtils.sqlInList(HYBALIAS + ".expid", exp_ids) + ")");
		if (hyb_ids != null)
		{
			if (filter_cond_buf.length() > 0)
				filter_cond_buf.append(" AND ");
			filter_cond_buf.append("(" + SQLUtils.sqlInList(HYBALIAS + ".hybid", hyb_ids) + ")");
		}
		// Null when neither collection was given, which later suppresses the WHERE keyword
		// entirely.
		final String filter_cond = ((filter_cond_buf.length() > 0) ? filter_cond_buf.toString() : null);

		// Each sample and info field list is emitted twice, once per channel (aliases s1/s2,
		// hi1/hi2 and so on), with alias patterns ending " 1" and " 2" so the two copies get
		// separate labels. Every block ends with a comma because the Datafile column is always the
		// last item. LEFT OUTER JOINs keep hybs that lack a second sample or info rows. A sample
		// with several matching treatment rows yields several result rows for that hyb.
		String query_str =
			"SELECT " + HYBALIAS + ".hybid, " + HYBALIAS + ".hybname AS \"Hybridization\", " +
				"s1.samplename AS \"SAMPLE 1\", " + HYBALIAS + ".labelname1 AS \"LABEL 1\", " +
				"s2.samplename AS \"SAMPLE 2\", " + HYBALIAS + ".labelname2 AS \"LABEL 2\", " +
			StringUtilities.stringFrom(hyb_fields, ",", HYBALIAS + ".", null, null) + ",\n" +
			StringUtilities.stringFrom(sample_fields, ",", "s1.", " AS \"$el 1\"", null) + ",\n" +
			StringUtilities.stringFrom(sample_fields, ",", "s2.", " AS \"$el 2\"", null) + ",\n" +
			(sample_info_extent == SampleInformationExtent.FULL ?
			StringUtilities.stringFrom(humaninfo_fields, ",", "hi1.", " AS \"$el 1\"", null) + ",\n" +
			StringUtilities.stringFrom(humaninfo_fields, ",", "hi2.", " AS \"$el 2\"", null) + ",\n" +
			StringUtilities.stringFrom(rodentinfo_fields, ",", "ri1.", " AS \"$el 1\"", null) + ",\n" +
			StringUtilities.stringFrom(rodentinfo_fields, ",", "ri2.", " AS \"$el 2\"", null) + ",\n" +
			StringUtilities.stringFrom(vivotrt_fields, ",", "vivotrt1.", " AS \"$el 1\"", null) + ",\n" +
			StringUtilities.stringFrom(vivotrt_fields, ",", "vivotrt2.", " AS \"$el 2\"", null) + ",\n" +
			StringUtilities.stringFrom(vitrotrt_fields, ",", "vitrotrt1.", " AS \"$el 1\"", null) + ",\n" +
			StringUtilities.stringFrom(vitrotrt_fields, ",", "vitrotrt2.", " AS \"$el 2\"", null) + ",\n" +
			"catenated_vivodoses(vivotrt1.vivotrtid) AS \"VIVO DOSING 1\",\n" +
			"catenated_vivodoses(vivotrt2.vivotrtid) AS \"VIVO DOSING 2\",\n" +
			"catenated_vitrodoses(vitrotrt1.vitrotrtid) AS \"VITRO DOSING 1\",\n" +
			"catenated_vitrodoses(vitrotrt2.vitrotrtid) AS \"VITRO DOSING 2\",\n"
			: "") +
			"catenated_datafile_names(" + HYBALIAS + ".hybid) AS \"Datafile\"\n" +
			"\nFROM Hybridization " + HYBALIAS + "\n" +
			"LEFT OUTER JOIN Sample s1 ON (" + HYBALIAS + ".sampleid1 = s1.sampleid )\n" +
			"LEFT OUTER JOIN Sample s2 ON (" + HYBALIAS + ".sampleid2 = s2.sampleid )\n " +
			(sample_info_extent == SampleInformationExtent.FULL ?
			"LEFT OUTER JOIN HumanInfo hi1 ON ( hi1.sampleid = s1.sampleid )\n" +
			"LEFT OUTER JOIN HumanInfo hi2 ON ( hi2.sampleid = s2.sampleid )\n" +
			"LEFT OUTER JOIN RodentInfo ri1 ON ( ri1.sampleid = s1.sampleid )\n" +
			"LEFT OUTER JOIN RodentInfo ri2 ON ( ri2.sampleid = s2.sampleid )\n" +
			"LEFT OUTER JOIN VivoTrt vivotrt1 ON ( vivotrt1.sampleid = s1.sampleid )\n" +
			"LEFT OUTER JOIN VivoTrt vivotrt2 ON ( vivotrt2.sampleid = s2.sampleid )\n" +
			"LEFT OUTER JOIN VitroTrt vitrotrt1 ON ( vitrotrt1.sampleid = s1.sampleid )\n" +
			"LEFT OUTER JOIN VitroTrt vitrotrt2 ON ( vitrotrt2.sampleid = s2.sampleid )\n" : "") +
			(filter_cond != null ? "WHERE " + filter_cond : "");

		return query_str;
	}
	
	/**
	 * @return all the study parameter (SSPARM) values found for the 
	 * hybridizations whose id's are provided in exp_ids and hyb_id's.
	 * 
	 * @throws SQLException If there is a problem searching the database
	 */
	public static List<String> getStudyParams(Collection<Long> exp_ids, 
		Collection<Long> hyb_ids) throws SQLException
	{
		// A set removes repeated parameter values, which are expected because many observations
		// can carry the same value.
		Set<String> ssparams_set = new HashSet<String>();
		Connection conn = null;
		Statement stmt = null;
		
		try
		{
			conn = ArrayTrackDesk.getSharedInstance().getConnection();
			stmt = conn.createStatement();
			// When the desk supplies a qualifier, the SDTM table names are passed through it;
			// otherwise the bare names are used.
			Func<String, String> sdtm_name_qualifier =
				ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier();
			String obs_tname = sdtm_name_qualifier != null ? sdtm_name_qualifier.apply("Observation") : "Observation";
			String obsvar_tname = sdtm_name_qualifier != null ? sdtm_name_qualifier.apply("Observation_Variable") : "Observation_Variable";
			long millis = System.currentTimeMillis();
			// Selects SSPARM values of observations whose study id belongs to a sample on either
			// channel of the chosen hybs. The UNION covers sampleid1 and sampleid2, and when both
			// id collections are given the two study id subqueries are ANDed.
			ResultSet params_rs = stmt.executeQuery(
					"SELECT ov.varValue FROM " + obsvar_tname + " ov " +
					"WHERE ov.varName = 'SSPARM' " +
					"AND ov.obsid IN (" + "SELECT o.obsid FROM " + obs_tname + " o\n" +
							"WHERE\n" +
							(exp_ids != null ? "" +
							"  o.studyid IN\n" +
							"  (SELECT s.sdtmstudyid FROM Sample s " +
							"   INNER JOIN Hybridization h ON (h.sampleid1 = s.sampleid)\n" +
							"   WHERE " + SQLUtils.sqlInList("h.expid", exp_ids) + "\n" +
							"   UNION\n" +
							"   SELECT s.sdtmstudyid FROM Sample s " +
							"   INNER JOIN Hybridization h ON (h.sampleid2 = s.sampleid)\n" +
							"   WHERE " + SQLUtils.sqlInList("h.expid", exp_ids) + "\n" +
							"  )\n" : "") +
							(hyb_ids != null ? 
							(exp_ids != null ? "\nAND\n" : "") +
							"  o.studyid IN\n" +
							"  (SELECT s.sdtmstudyid FROM Sample s " +
							"   INNER JOIN Hybridization h ON (h.sampleid1 = s.sampleid)\n" +
							"   WHERE " + SQLUtils.sqlInList("h.hybid", hyb_ids) + "\n" +
							"   UNION\n" +
							"   SELECT s.sdtmstudyid FROM Sample s " +
							"   INNER JOIN Hybridization h ON (h.sampleid2 = s.sampleid)\n" +
							"   WHERE " + SQLUtils.sqlInList("h.hybid", hyb_ids) + "\n" +
							"  )\n" : "") +
							")"
				);
			while (params_rs.next())
			{
				ssparams_set.add(params_rs.getString(1));
			}
			
			// Elapsed time is written to standard output only, as seconds with fractions (e.g.
			// 2500 ms prints 2.5).
			System.out.println((System.currentTimeMillis() - millis)/1000.0 + " secs elapsed searching for study params.");
			
			// Returned sorted, so callers get a stable order regardless of the hash set's
			// iteration.
			return ListUtilities.toSortedList(ssparams_set);
		}
		finally
		{
			// The statement is closed before the connection; closing a JDBC statement also closes
			// its open result set.
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * @return the hybridization id in the row specified from the table
	 * model of the tox data panel, or -1 if the row is not a data row
	 * 
	 * @param rix The row from which to retrieve the hybridization id.
	 */
	public long getHybIdForRow(int rix)
	{
		TableEdit te = getTableScroller().getTable();
		// Non-data rows (as judged by the table) yield -1 instead of a cast failure.
		if (!te.isDataRow(rix))
			return -1;
		
		// rix is used directly as a model row index. The hyb id column is read as a BigDecimal,
		// the type this code expects the database driver to return for that numeric column.
		return ((BigDecimal)te.getModel().getValueAt(rix, HYBID_MODEL_CIX)).longValue();
	}

	/**
	 * @return the hybridization id's of the selected data rows
	 */
	public List<Long> getSelectedHybIds()
	{
		List<Long> hyb_ids = new ArrayList<Long>();
		
		// Each index is passed to getHybIdForRow, so a row the table does not treat as a data row
		// would add -1 to the list.
		NCTR.util.IntVector rixs = getTableScroller().getTable().getSelectedDataRowIndexes();
		
		for (int i = 0 ; i < rixs.size() ; i++)
			hyb_ids.add(getHybIdForRow(rixs.get(i)));
		
		return hyb_ids;
	}
	
	public TableEditScroller getTableScroller()
	{
		return hybsTableScroller;
	}
	
	public JToolBar getToolBar()
	{
		return toolBar;
	}

	/**
	 * Builds one row per hybridization channel instead of one wide row: the first block joins
	 * sample 1 with labelname1, and include_ch2 appends a matching block for sample 2 with
	 * labelname2. filter_cond is raw SQL placed after WHERE in each block.
	 */
	public static String buildNarrowQuery(String filter_cond, boolean include_ch2)
	{
		Schema at_schema = ArrayTrackDesk.getSharedInstance().getSchema();
		
		final List<String> front_fields = Arrays.asList("HYBNAME", "LABELNAME1", "LABELNAME2", "SAMPLENAME");
		Filter<Field> rest_nonid_fields = new Filter<Field>()
		{
			public boolean passes(Field field)
			{
				if (front_fields.contains(field.fieldName()))
					return false;
				if (field.fieldName().endsWith("ID") || field.fieldName().endsWith("ID1") || field.fieldName().endsWith("ID2"))
					return false;
				return true;
			}
		};
		
		List<Field> hyb_fields = new ArrayList<Field>(Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".HYBRIDIZATION")));
		hyb_fields = ListUtilities.filter(hyb_fields, rest_nonid_fields);
		
		List<Field> sample_fields =
			new ArrayList<Field>(Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".SAMPLE")));
		sample_fields = ListUtilities.filter(sample_fields, rest_nonid_fields);
		
		List<Field> humaninfo_fields = Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".HUMANINFO"));
		humaninfo_fields = ListUtilities.filter(humaninfo_fields, rest_nonid_fields);
		List<Field> rodentinfo_fields = Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".RODENTINFO"));
		rodentinfo_fields = ListUtilities.filter(rodentinfo_fields, rest_nonid_fields);

		List<Field> vivotrt_fields = Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".VIVOTRT"));
		vivotrt_fields = ListUtilities.filter(vivotrt_fields, rest_nonid_fields);
		List<Field> vitrotrt_fields = Arrays.asList(at_schema.getFieldsForTable(at_schema.getName() + ".VITROTRT"));
		vitrotrt_fields = ListUtilities.filter(vitrotrt_fields, rest_nonid_fields);

		//Oracle optimizer hint
		String ora_hint = 
		" /*+ FIRST_ROWS ORDERED USE_HASH (s) USE_HASH (vitrotrt)\n" +
		"USE_HASH (ri) INDEX (h HYBRIDIZATION_I_SAMPLEI_2) */ ";
		String query_str =
			"SELECT " + ora_hint + HYBALIAS + ".hybid, " + HYBALIAS + ".hybname AS \"HYBRIDIZATION\", " +
				"s.samplename AS \"SAMPLE \", " + HYBALIAS + ".labelname1 AS \"LABEL \", " +
			StringUtilities.stringFrom(hyb_fields, ",", HYBALIAS + ".", null, null) + ",\n" +
			StringUtilities.stringFrom(sample_fields, ",", "s.", null, null) + ",\n" +
			StringUtilities.stringFrom(humaninfo_fields, ",", "hi.", null, null) + ",\n" +
			StringUtilities.stringFrom(rodentinfo_fields, ",", "ri.", null, null) + ",\n" +
			StringUtilities.stringFrom(vivotrt_fields, ",", "vivotrt.", null, null) + ",\n" +
			StringUtilities.stringFrom(vitrotrt_fields, ",", "vitrotrt.", null, null) + ",\n" +
			"catenated_vivodoses(vivotrt.vivotrtid) AS \"VIVO DOSING \",\n" +
			"catenated_vitrodoses(vitrotrt.vitrotrtid) AS \"VITRO DOSING \"\n" +
			"\nFROM Hybridization " + HYBALIAS + "\n" +
			"LEFT OUTER JOIN Sample s ON (" + HYBALIAS + ".sampleid1 = s.sampleid )\n" +
			"LEFT OUTER JOIN HumanInfo hi ON ( hi.sampleid = s.sampleid )\n" +
			"LEFT OUTER JOIN RodentInfo ri ON ( ri.sampleid = s.sampleid )\n" +
			"LEFT OUTER JOIN VivoTrt vivotrt ON ( vivotrt.sampleid = s.sampleid )\n" +
			"LEFT OUTER JOIN VitroTrt vitrotrt ON ( vitrotrt.sampleid = s.sampleid )\n" +
			(filter_cond != null ? "WHERE " + filter_cond : "");
		
		// The second block selects the same number and order of columns as the first, which UNION
		// ALL requires; rows are not de-duplicated.
		if (include_ch2)
		{
			query_str += " UNION ALL " +
			"SELECT " + ora_hint + HYBALIAS + ".hybid, " + HYBALIAS + ".hybname AS \"Hybridization\", " +
				"s.samplename AS \"SAMPLE \", " + HYBALIAS + ".labelname2 AS \"LABEL \", " +
			StringUtilities.stringFrom(hyb_fields, ",", HYBALIAS + ".", null, null) + ",\n" +
			StringUtilities.stringFrom(sample_fields, ",", "s.", null, null) + ",\n" +
			StringUtilities.stringFrom(humaninfo_fields, ",", "hi.", null, null) + ",\n" +
			StringUtilities.stringFrom(rodentinfo_fields, ",", "ri.", null, null) + ",\n" +
			StringUtilities.stringFrom(vivotrt_fields, ",", "vivotrt.", null, null) + ",\n" +
			StringUtilities.stringFrom(vitrotrt_fields, ",", "vitrotrt.", null, null) + ",\n" +
			"catenated_vivodoses(vivotrt.vivotrtid) AS \"VIVO DOSING \",\n" +
			"catenated_vitrodoses(vitrotrt.vitrotrtid) AS \"VITRO DOSING \"\n" +
			"\nFROM Hybridization " + HYBALIAS + "\n" +
			"LEFT OUTER JOIN Sample s ON (" + HYBALIAS + ".sampleid2 = s.sampleid )\n" +
			"LEFT OUTER JOIN HumanInfo hi ON ( hi.sampleid = s.sampleid )\n" +
			"LEFT OUTER JOIN RodentInfo ri ON ( ri.sampleid = s.sampleid )\n" +
			"LEFT OUTER JOIN VivoTrt vivotrt ON ( vivotrt.sampleid = s.sampleid )\n" +
			"LEFT OUTER JOIN VitroTrt vitrotrt ON ( vitrotrt.sampleid = s.sampleid )\n" +
			(filter_cond != null ? "WHERE " + filter_cond : "");
		}
		// Appended after the optional union, so it sorts the combined result and each hyb's
		// channel rows end up adjacent.
		query_str += " ORDER BY hybid ";
		
		return query_str;
	}
}
