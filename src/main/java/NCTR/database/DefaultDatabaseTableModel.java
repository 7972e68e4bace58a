package NCTR.database;

import NCTR.database.schema.SchemaUtils;
import NCTR.util.IntVector;
import NCTR.util.Pair;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Base table model for a database table or query, supporting sorting, dynamic columns, QBE (query-by-example)
 * filtering, 'insert mode' and record identification among other things.
 */
public class DefaultDatabaseTableModel extends DatabaseTableModel implements ActionListener
{
	private static final long serialVersionUID = 1L;

	protected enum LookupValueStyle
	{
		DISPLAY_FIELDS_PLUS_RAW_FK_VAL,
		DISPLAY_FIELDS_ONLY,
		RAW_FK_VAL_ONLY
	}

	protected DataSourceType dataSourceType;
	protected String primaryTableName;
	protected String primaryTableAlias;

	// Information about the fields, including the # of fields, their names,
	// the columns they correspond to, and the key-field(s).
	protected Field[] fieldInfo;

	protected final ConnectAbility connectAbility;

	// Data fields.  The QBE rows come first in pageData, followed by the data
	// acquired by querying, followed by any insert rows.
	protected List<Object[]> pageData;
	protected int numQbeRows, numInsertRows;
	protected DataLoadingTask dataLoader;

	// result set kept open for loading further pages
	protected ResultSet processedResultSetForPaging;
	protected int lastQueryId;
	protected String lastExecutedSQLQuery;

	protected static final String[] POSSIBLE_QBE_OPERATORS =
	{
		"AND", "OR", ")AND", "AND(", ")AND(",
		"AND...)", ")OR", "OR(", ")OR(", "OR...)"
	};
	public static final String PREV_PAGE = "prev page";
	public static final String NEXT_PAGE = "next page";

	protected String hint = null;
	/**
	 * Our table's start of an SQL select statement.
	 */
	protected String selectBase;
	protected boolean whereCondPresentInSelectBase;
	protected final List<String> dynamicFilters;
	protected final List<String> filterDescriptions;
	protected int firstUserFilterIndex;
	protected final List<String> qbeRowOperators;

	protected final IntVector sortColIxs;
	protected final IntVector sortDirections;
	protected int[] kColIxs;  // key column indices

	protected Map<PageDataCellIdentifier, Object> keyFieldCellToCurKeyFieldValInDb;

	protected boolean[] isLookupColumn;

	protected Map<String, String[]> mapTableToDisplayFields;

	// data members for controlling which features are active
	protected int tableOptions;
	protected boolean pagingEnabled, backPagingEnabled;
	protected int pageSize;
	protected boolean insertsAllowed, updatesAllowed, deletesAllowed;
	protected DynamicFieldsLocator dynFieldsLocator;
	protected static final boolean USE_ORACLE_CONCAT_OPERATOR = true;

	protected final List<QueryListener> queryListeners;
	protected final QueryEvent queryEvent;
	// shouldCountTotalRecordsInResultSet: computes the total number of
	// matching records (paging aside) in the result set, using a 'SELECT
	// COUNT(*) FROM ( <qry ..."
	protected boolean shouldCountTotalRecordsInResultSet;

	protected long totalRecordsInResultSet; // only valid if countRecordsInResultSet(), and no query in progress, and query finished successfully
	protected boolean moreRecordsMaybeAvailableOnNextPage; // only valid if pagingEnabled

	protected Thread rcdsCountingThread;

	protected long firstRowNumInPageData;

	// template init row data
	protected Object[] newInsertRowTemplate;

	protected static final int INITIAL_FILTERS_SIZE = 20;
	/**
	 * Index of the QBE filter in the dynamic filters.
	 */
	protected static final int QBE_FILTER_LEVEL = 0;
	public static final int DEFAULT_NUM_QBE_ROWS = 1;
	public static final int INSERT_ROWS_TYPICAL_MAX = 200;
	protected static final int MAX_INSERTS_PER_BATCH = 100;
	static final boolean DEBUG = false;

	protected DefaultDatabaseTableModel(int options, int page_size, ConnectAbility connect_ability)
	{
		pageSize = (page_size > 0) ? page_size : 5000;

		pageData = (pageSize != Integer.MAX_VALUE) ?
			new ArrayList<Object[]>(1+pageSize+INSERT_ROWS_TYPICAL_MAX) :
			new ArrayList<Object[]>(2);

		pagingEnabled = true;
		backPagingEnabled = pagingEnabled && (options & 0x10000) != 0;
		connectAbility = connect_ability;

		setShouldCountTotalRecordsInResultSet((options & 0x8000) != 0);
		totalRecordsInResultSet = -1;

		keyFieldCellToCurKeyFieldValInDb = new HashMap<PageDataCellIdentifier, Object>();
		qbeRowOperators = new ArrayList<String>(1);

		// 1st 2 filters are reserved for qbe & extra user restrictions.
		dynamicFilters = new ArrayList<String>(INITIAL_FILTERS_SIZE);
		for (int ix = INITIAL_FILTERS_SIZE-1; ix >= 0; ix--)
			dynamicFilters.add(null);
		filterDescriptions = new ArrayList<String>(dynamicFilters);
		firstUserFilterIndex = 2;

		sortColIxs = new IntVector(10);
		sortDirections = new IntVector(10);

		queryEvent = new QueryEvent(this);
		queryListeners = new ArrayList<QueryListener>();
	}

	public DefaultDatabaseTableModel(
		String sql_qry,
		List<String> col_names,  // may be null
		String primary_table,    // optional
		String primary_table_alias_in_qry,
		int options,
		int page_size,
		ConnectAbility connect_ability)
		throws SQLException
	{
		this(options, page_size, connect_ability);

		dataSourceType = DataSourceType.FREEFORM_QUERY_DATASOURCE;
		primaryTableName = primary_table;
		primaryTableAlias = primary_table_alias_in_qry;

		mapTableToDisplayFields = null;

		tableOptions = (options != -1) ? options : 1423;
		tableOptions &= ~4;
		tableOptions &= ~2;
		tableOptions &= ~8;
		tableOptions &= ~0x800;
		tableOptions &= ~0x8000;
		insertsAllowed = updatesAllowed = deletesAllowed = false;

		try
		{
			Field[] field_info = createFieldInfoForQuery(sql_qry, col_names, connectAbility);
			initColumnDependentMembers(field_info, sql_qry);
		}
		catch (ParseException pe)
		{
			throw new SQLException("Couldn't parse the SQL for the query: " + sql_qry + ".\nParse exception is " + pe.getMessage());
		}
		catch (QueryInProgressException qipe)
		{
			throw new RuntimeException("Huh? Query in progress in constructor?");
		}
	}

	public DefaultDatabaseTableModel(
		String tablename,
		Field[] fields,
		Map<String, String[]> table_to_display_fields,
		DynamicFieldsLocator dyn_fields_locator,
		int options,
		int page_size,
		ConnectAbility connect_ability)
		throws SQLException
	{
		this(options, page_size, connect_ability);

		dataSourceType = DataSourceType.TABLE_DATASOURCE;
		primaryTableName = tablename.toUpperCase();
		primaryTableAlias = "main";
		mapTableToDisplayFields = table_to_display_fields;

		tableOptions = (options != -1) ? options : 1423;
		insertsAllowed = (tableOptions & 4) != 0;
		updatesAllowed = (tableOptions & 2) != 0;
		deletesAllowed = (tableOptions & 8) != 0;

		dynFieldsLocator = dyn_fields_locator;

		if (fields == null)
		{
			fields = SchemaUtils.getFieldsFromDatabase(
				tablename,
				tablename.indexOf('.') != -1,
				connect_ability.getConnection());
		}

		if (dynFieldsLocator == null)
		{
			// the passed-in fields may be changed by client code, so
			// make a deep copy of the fields array.
			fields = (Field[])fields.clone();
			for (int fix = fields.length-1; fix >= 0; fix--)
				fields[fix] = (Field)fields[fix].clone();
		}
		else
		{	// send in fields that combine the Fields that were passed in
			// with the Dynamic fields found in the child table
			List<String> dyn_fieldnames = dynFieldsLocator.getActiveDynamicFields();
			if (dyn_fieldnames != null && dyn_fieldnames.size() > 0)
				fields = appendDynamicFields(fields, dyn_fieldnames);
		}

		try
		{
			initColumnDependentMembers(fields, null);
		}
		catch (QueryInProgressException qipe)
		{
			throw new RuntimeException("Huh? Query in progress in constructor?");
		}

		// Disallow updates and deletes if no key columns were found.
		if (updatesAllowed && kColIxs.length == 0)
		{
			updatesAllowed = deletesAllowed = false;
			tableOptions &= ~2;
			tableOptions &= ~8;
			System.err.println("\n\n\n******************************\nWarning: no key columns found for table " + primaryTableName + ": " +
				"updates and deletes will not be allowed.\n" +
				"******************************\n\n\n");
		}
	}

	protected void initColumnDependentMembers(Field[] field_info, String freeform_qry) throws QueryInProgressException
	{
		if (isQueryInProgress())
			throw new QueryInProgressException("Cannot (re)initialize columns with query in progress.");

		if (field_info == null)
			throw new IllegalArgumentException("Must pass in field information");

		fieldInfo = field_info;

		if (freeform_qry != null && dataSourceType == DataSourceType.TABLE_DATASOURCE)
			throw new IllegalArgumentException("Error: freeform query sql passed for TABLE_DATASOURCE.");

		if (freeform_qry == null && dataSourceType == DataSourceType.FREEFORM_QUERY_DATASOURCE)
			throw new IllegalArgumentException("Error: freeform query sql required for FREEFORM_QUERY_DATASOURCE");

		IntVector kcol_ixs = new IntVector(5);
		for (int cix = 0; cix < fieldInfo.length; cix++)
		{
			if (fieldInfo[cix].isKey())
				kcol_ixs.add(cix);
		}

		kColIxs = kcol_ixs.toArray();

		pageData.clear();

		qbeRowOperators.clear();
		for (int ix = DEFAULT_NUM_QBE_ROWS-1; ix >= 0; ix--)
		{
			pageData.add(new Object[fieldInfo.length]);
			if (qbeRowOperators.isEmpty())
				qbeRowOperators.add("");
			else
				qbeRowOperators.add("OR");
		}
		numQbeRows = DEFAULT_NUM_QBE_ROWS;
		numInsertRows = 0;

		// Start out with one insert row.
		if (insertsAllowed)
			addInsertRow(false);

		isLookupColumn = new boolean[fieldInfo.length];

		sortColIxs.clear();
		sortDirections.clear();

		// set data-related information to null
		processedResultSetForPaging = null;

		newInsertRowTemplate = null;

		if (dataSourceType == DataSourceType.FREEFORM_QUERY_DATASOURCE)
			initSelectSqlBaseForQuery(freeform_qry);
		else
			initSelectSqlBaseForTable();
	}  // end of initColumnDependentMembers()

	protected void initSelectSqlBaseForQuery(String query_str)
	{
		StringBuilder base_select_buf = new StringBuilder();
		int where_keyword_start_ix = SQLUtils.findMainWhereKeywordIn(query_str);
		int order_by_keyword_start_ix = SQLUtils.findMainOrderByKeywordIn(query_str);
		int end_select_base_ix = (order_by_keyword_start_ix == -1) ? query_str.length() : order_by_keyword_start_ix;
		if (where_keyword_start_ix != -1)
		{
			whereCondPresentInSelectBase = true;
			int after_where_keyword_ix = where_keyword_start_ix + "WHERE".length();
			base_select_buf.append(query_str.substring(0, after_where_keyword_ix));
			base_select_buf.append(" ( ");
			base_select_buf.append(query_str.substring(after_where_keyword_ix, end_select_base_ix));
			base_select_buf.append(" ) ");
		}
		else
		{
			whereCondPresentInSelectBase = false;
			base_select_buf.append(query_str.substring(0, end_select_base_ix));
		}

		if (order_by_keyword_start_ix != -1)
		{
			String order_by_clause = query_str.substring(order_by_keyword_start_ix);
			StringTokenizer tkr = new StringTokenizer(order_by_clause, " \t\n\r,");
			try
			{
				while (tkr.hasMoreTokens())
				{
					String tok = tkr.nextToken();
					if (tok.equalsIgnoreCase("ORDER") || tok.equalsIgnoreCase("BY"))
						continue;
					int cnum = Integer.parseInt(tok);
					sortColIxs.add(cnum - 1);
					sortDirections.add(1);
				}
			}
			catch (NumberFormatException nfe)
			{
				System.err.println("Column number not understood when parsing ORDER BY clause: no more sort columns will be set.");
			}
		}

		for (int cix = 0; cix < fieldInfo.length; cix++)
			isLookupColumn[cix] = false;

		selectBase = base_select_buf.toString();
	}

	/**
	 * Create the selectBase field for use within getCompleteQueryString()
	 */
	protected void initSelectSqlBaseForTable()
	{
		StringBuilder select_buf = new StringBuilder();
		StringBuilder from_buf = new StringBuilder(500);

		select_buf.append("SELECT ");
		if (hint != null)
			select_buf.append(" " + hint + " ");

		from_buf.append("\nFROM ");
		from_buf.append(primaryTableName);
		from_buf.append(" ");
		from_buf.append(primaryTableAlias);
		from_buf.append(" ");

		boolean first_col = true;
		for (int cix = 0; cix < fieldInfo.length; cix++)
		{
			String ftable_name = fieldInfo[cix].foreignTableReferenced();
			// if we have a field marked "foreign", check to see if there
			// is format information telling how to print the lookup value.
			String[] display_fields = (mapTableToDisplayFields != null && ftable_name != null) ?
				mapTableToDisplayFields.get(ftable_name) : null;
			// If so, then join the foreign table for this field.
			isLookupColumn[cix] = (display_fields != null);
			if (isLookupColumn[cix])
			{
				String ft_alias = getForeignTableAlias(cix);
				// add left outer join clause
				from_buf.append("\n  LEFT OUTER JOIN ");
				from_buf.append(ftable_name);
				from_buf.append(" ");
				from_buf.append(ft_alias);
				from_buf.append(" ON (");
				from_buf.append("main.");
				from_buf.append(fieldInfo[cix].fieldName());
				from_buf.append(" = ");
				from_buf.append(ft_alias);
				from_buf.append('.');
				from_buf.append(fieldInfo[cix].primaryKeyReferenced());
				from_buf.append(")");
			}
			else if (fieldInfo[cix].isDynamic())
			{
				if (dynFieldsLocator == null)
				{
					throw new IllegalArgumentException(
						"Dynamic fields handler must be specified when dynamic columns are present.");
				}

				if (kColIxs.length != 1)
				{
					throw new IllegalArgumentException("Error: Field "
						+ fieldInfo[cix].fieldName() + " is marked dynamic but main table "
						+ "has no single primary key");
				}

				// implement dynamic column: use column-specific alias for child table,
				// because more than 1 may be present in the query.
				String dynfield_childtable_alias = getForeignTableAlias(cix);
				String main_pk_name = fieldInfo[kColIxs[0]].fieldName();
				from_buf.append("\n  LEFT OUTER JOIN ");
				from_buf.append(dynFieldsLocator.getChildTableName());
				from_buf.append(' ');
				from_buf.append(dynfield_childtable_alias);
				from_buf.append(" ON (");
				from_buf.append("main.");
				from_buf.append(main_pk_name);
				from_buf.append(" = ");
				from_buf.append(dynfield_childtable_alias);
				from_buf.append('.');
				from_buf.append(dynFieldsLocator.getChildTableFkToMainTable());
				from_buf.append(" AND ");
				from_buf.append(dynfield_childtable_alias);
				from_buf.append('.');
				from_buf.append(dynFieldsLocator.getChildTableFieldNameField());
				from_buf.append(" = '");
				from_buf.append(SQLUtils.escapeQuotes(fieldInfo[cix].dynamicFieldName()));
				from_buf.append("'");
				from_buf.append(")");
			}

			if (first_col)
				first_col = false;
			else
				select_buf.append(", ");

			select_buf.append(getSQLExpression(cix, LookupValueStyle.DISPLAY_FIELDS_PLUS_RAW_FK_VAL));
		}
		whereCondPresentInSelectBase = false;
		selectBase = select_buf.toString() + from_buf.toString();
	}

	/**
	 * Builds the field information for the select list of the query, using the meta data of
	 * a variant of the query which returns no rows.
	 */
	protected static Field[] createFieldInfoForQuery(String query_str, // the query from which the fields are derived
		List<String> col_names,  // may be null
		ConnectAbility conn_ability)
		throws SQLException, ParseException
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			List<Pair<String,String>> select_fields = SQLUtils.parseSelectFieldsFromSQL(query_str);
			if (select_fields == null)
				throw new ParseException("Could not parse SELECT fields", 0);

			ResultSetMetaData rs_meta_data = null;
			String no_results_query = null;
			// We make sure the query returns no results when constructing field information.
			try
			{
				Connection conn = conn_ability.getConnection();
				stmt = conn.createStatement();
				int where_keyword_start_ix = SQLUtils.findMainWhereKeywordIn(query_str);
				int order_by_keyword_start_ix = SQLUtils.findMainOrderByKeywordIn(query_str);
				int end_of_main_part_ix = (where_keyword_start_ix != -1) ? where_keyword_start_ix :
					((order_by_keyword_start_ix != -1) ? order_by_keyword_start_ix : query_str.length());

				no_results_query = query_str.substring(0, end_of_main_part_ix) + " WHERE 6 = 9";
				rs = stmt.executeQuery(no_results_query);
				rs_meta_data = rs.getMetaData();
			}
			catch (SQLException se)
			{
				System.err.println("Could not execute meta data query, all columns will be " +
					"considered to be of type VARCHAR.  Dummy query was: " + no_results_query);
			}

			int num_cols = select_fields.size();
			Field[] fields = new Field[num_cols];
			for (int cix = 0; cix < num_cols; cix++)
			{
				String field_expr = select_fields.get(cix).fst();
				String field_alias = select_fields.get(cix).snd();

				String display_name = (col_names != null) ? col_names.get(cix) :
					((rs_meta_data != null) ? rs_meta_data.getColumnLabel(cix+1) :
					((field_alias != null) ? field_alias : field_expr));

				int jdbc_type = (rs_meta_data != null) ?
					rs_meta_data.getColumnType(cix+1) : java.sql.Types.VARCHAR;

				boolean is_numeric = SQLUtils.isJdbcTypeNumeric(jdbc_type);
				int len = (is_numeric) ?
					rs_meta_data.getPrecision(cix+1) :
					((rs_meta_data != null) ? rs_meta_data.getColumnDisplaySize(cix+1) : 0);
				int scale = (is_numeric) ?
					rs_meta_data.getScale(cix+1) : 0;

				fields[cix] = new Field(
					field_expr,  // calculated field name
					display_name,  // field's display name
					false,  // doesn't change query
					((rs_meta_data != null) ?
						rs_meta_data.getColumnType(cix+1) : java.sql.Types.VARCHAR),
					len,
					scale,
					true,  // all fields are calculated
					false, false, false, null, null, null);
			}
			return fields;
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException se)
			{
				System.err.println("Couldn't close database resources: " + se);
			}
		}
	}

	@Override
	public void setHint(String _hint)
	{
		hint = _hint;
	}

	protected void reInitialize(Field[] new_fields, String freeform_qry) throws QueryInProgressException
	{
		if (isQueryInProgress())
			throw new QueryInProgressException("Field structure cannot be changed while a query is in progress.");

		synchronized (pageData)
		{
			Field[] prev_fields = fieldInfo;
			List<String> prev_qbe_row_ops = new ArrayList<String>(qbeRowOperators);
			List<Object[]> prev_qbe_rows = getQbeRowsCopy();
			List<Object[]> prev_insert_rows = getInsertRowsCopy();
			IntVector prev_sort_cixs = (IntVector)sortColIxs.clone();
			IntVector prev_sort_dirs = (IntVector)sortDirections.clone();
			Object[] old_ins_row_template = newInsertRowTemplate;
			newInsertRowTemplate = null;

			initColumnDependentMembers(new_fields, freeform_qry);  // numQbeRows & insertRows cleared out...

			// copy old col data to new columns
			Map<Integer, Integer> newcix_to_prevcix = new HashMap<Integer, Integer>();  // key & value are column indices
			Map<Integer, Integer> prevcix_to_newcix = new HashMap<Integer, Integer>();
			for (int ncix = fieldInfo.length-1; ncix >= 0; ncix--)
				for (int pcix = prev_fields.length-1; pcix >= 0; pcix--)
					if (prev_fields[pcix].displayName() != null && prev_fields[pcix].displayName().equals(fieldInfo[ncix].displayName()))
					{
						newcix_to_prevcix.put(ncix, pcix);
						prevcix_to_newcix.put(pcix, ncix);
						break;
					}

			setNumberOfQbeRows(prev_qbe_rows.size(), false);
			for (int rix = 0; rix < numQbeRows; rix++)
			{
				setQbeRowOperator(rix, prev_qbe_row_ops.get(rix));
				for (int newcix = fieldInfo.length-1; newcix >= 0; newcix--)
				{
					Integer prevcix = newcix_to_prevcix.get(newcix);
					if (prevcix != null)
						pageData.get(rix)[newcix] = prev_qbe_rows.get(rix)[prevcix];
					// otherwise leave null
				}
			}

			setNumberOfInsertRows(prev_insert_rows.size(), false);
			int first_insrix = getFirstInsertRowIndex();
			for (int i = 0; i < prev_insert_rows.size(); i++)
			{
				int new_insrix = first_insrix + i;
				for (int newcix = fieldInfo.length-1; newcix >= 0; newcix--)
				{
					Integer prevcix = newcix_to_prevcix.get(newcix);
					if (prevcix != null)
						pageData.get(new_insrix)[newcix] = prev_insert_rows.get(i)[prevcix];
					// otherwise leave null
				}
			}

			if (old_ins_row_template != null)
			{
				newInsertRowTemplate = new Object[fieldInfo.length];
				for (int newcix = fieldInfo.length-1; newcix >= 0; newcix--)
				{
					Integer prevcix = newcix_to_prevcix.get(newcix);
					if (prevcix != null)
						newInsertRowTemplate[newcix] = old_ins_row_template[prevcix];
				}
			}

			sortColIxs.clear();
			sortDirections.clear();
			for (int i = 0; i < prev_sort_cixs.size(); i++)
			{
				int prev_sortcix = prev_sort_cixs.get(i);
				int prev_sortdir = prev_sort_dirs.get(i);
				Integer newcix = prevcix_to_newcix.get(prev_sortcix);
				if (newcix != null)
				{
					sortColIxs.add(newcix);
					sortDirections.add(prev_sortdir);
				}
			}
		}

		fireTableStructureChanged();
	}  // end of reInitialize()

	/**
	 * Reinitializes the DatabaseTableModel with the given query if this is a table model
	 * with a freeform query.  If the passed-in query can't be parsed, an SQLException
	 * will be thrown and the structure will not be changed.
	 *
	 * @see #getDataSourceType()
	 *
	 * @param col_names Optional (may be null). The display names to use for what would otherwise be the query's columns.  Must be the same length as the query's select list fields, if passed in.
	 */
	@Override
	public void reInitializeWithQuery(String new_qry_sql, List<String> col_names) throws QueryInProgressException, SQLException
	{
		if (dataSourceType != DataSourceType.FREEFORM_QUERY_DATASOURCE)
			throw new RuntimeException("reInitializeWithQuery() not supported for table datasources");

		if (isQueryInProgress())
			throw new QueryInProgressException("Cannot re-initialize while a query is in progress.");

		try
		{
			reInitialize(createFieldInfoForQuery(new_qry_sql, col_names, connectAbility), new_qry_sql);
		}
		catch (ParseException pe)
		{
			throw new SQLException("Error parsing query while trying to re-initialize.");
		}
	}

	@Override
	public DataSourceType getDataSourceType()
	{
		return dataSourceType;
	}

	@Override
	public String getPrimaryTableName()
	{
		return primaryTableName;
	}

	@Override
	public String getPrimaryTableAlias()
	{
		return primaryTableAlias;
	}

	@Override
	public int getOptions()
	{
		return tableOptions;
	}

	@Override
	public ConnectAbility getConnectAbility()
	{
		return connectAbility;
	}

	// DatabaseTableModel interface methods

	@Override
	public int getRowCount()
	{
		if (isQueryInProgress())
			// avoid assimilating changes to the rows until all changes are ready!
			return 0;
		else
			return pageData.size();
	}
	@Override
	public int getColumnCount()
	{
		return fieldInfo.length;
	}
	@Override
	public Object getValueAt(int row_ix, int cix)
	{
		return pageData.get(row_ix)[cix];
	}
	@Override
	public void setValueAt(Object val, int rix, int cix)
	{
		synchronized (pageData)
		{
			if (val instanceof String)
			{
				String str_val = ((String)val).trim();
				if (str_val.length() == 0)
					val = null;
				else
					val = str_val;
			}

			// remember the key value currently in the database for edited key cells
			if (fieldInfo[cix].isKey() && isDataRow(rix))
			{
				PageDataCellIdentifier cell_id = new PageDataCellIdentifier(pageData.get(rix), cix);
				if (keyFieldCellToCurKeyFieldValInDb.get(cell_id) == null)
						keyFieldCellToCurKeyFieldValInDb.put(cell_id, getValueAt(rix, cix));
			}

			pageData.get(rix)[cix] = val;

			fireTableCellUpdated(rix, cix);
		}
	}
	@Override
	public Class<?> getColumnClass(int cix)
	{
		// We return String.class in the case it's a lookup column, regardless
		// of the raw jdbc type of the column.
		if (isLookupColumn(cix))
			return String.class;

		int type = fieldInfo[cix].jdbcType();
		switch(type)
		{
		case java.sql.Types.LONGNVARCHAR:
		case java.sql.Types.NVARCHAR:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
			return String.class;
		case java.sql.Types.BIT:
			return Boolean.class;
		case java.sql.Types.TINYINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
			return Integer.class;
		case java.sql.Types.BIGINT:
			return Long.class;
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
			return BigDecimal.class;
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
		case java.sql.Types.DOUBLE:
			return Double.class;
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
			return java.util.Date.class;
		case java.sql.Types.BLOB:
			return BlobCellValue.class;
		default:
			throw new IllegalArgumentException("Table " + primaryTableName + " Unknown type in getColumnClass(" + cix + "): " + type);
		}
	}
	@Override
	public String getColumnName(int cix)
	{
		return fieldInfo[cix].displayName();
	}

	/**
	 * All fields are editable, except blob fields in qbe rows, calculated fields in data rows,
	 * and data rows when updates aren't allowed.
	 */
	@Override
	public boolean isCellEditable(int row_ix, int cix)
	{
		if (isQbeRow(row_ix))
			// blob columns can't be used for filtering
			if (fieldInfo[cix].jdbcType() != java.sql.Types.BLOB)
				return true;
			else
				return false;
		else if (isInsertRow(row_ix))
			return true;
		else if (fieldInfo[cix].isCalculated())
			return false;
		return updatesAllowed;
	}

	// resource management

	@Override
	public void finalize()
	{
		disposeLoadingResultSetAndStatement();
	}

	// query methods
	/**
	 * Builds complete up-to-the-minute query string.  Reflects all filters and all sort information.  Used by launchQuery() and doQueryAndWaitForCompletion().
	 */
	@Override
	public String getCompleteQueryString()
	{
		if (hint != null)
			initSelectSqlBaseForTable();
		StringBuilder full_select_buf = new StringBuilder(selectBase);

		boolean first_where_cond = !whereCondPresentInSelectBase;
		for (int ix = dynamicFilters.size()-1; ix >= 0; ix--)
		{
			String filter = null;
			if ((filter = dynamicFilters.get(ix)) != null)
			{
				if (first_where_cond)
				{
					full_select_buf.append("\nWHERE\n");
					first_where_cond = false;
				}
				else
				{
					full_select_buf.append(" AND ");
				}
				full_select_buf.append('(');
				full_select_buf.append(filter);
				full_select_buf.append(')');
			}
		}

		if (sortColIxs.getSize() > 0)
		{
			full_select_buf.append("\nORDER BY ");
			boolean first_item = true;
			for (int ix = 0; ix < sortColIxs.getSize(); ix++)
			{
				if (first_item)
					first_item = false;
				else
					full_select_buf.append(',');

				int cix = sortColIxs.get(ix);
				if (isNumericStringValued(cix))
				{
					full_select_buf.append("TO_NUMBER(");
					full_select_buf.append(getSQLExpression(cix, null));
					full_select_buf.append(')');
				}
				else
				{
					// sort by column number
					full_select_buf.append(cix + 1);
				}

				if (sortDirections.get(ix) < 0)
				{
					full_select_buf.append(' ');
					full_select_buf.append("DESC");
				}
			}
		}
		return full_select_buf.toString();
	}

	/**
	 * Builds current Qbe-dependent query string and loads a page of results asynchronously
	 */
	@Override
	public void launchQuery()
	{
		try
		{
			setQbeFilterWithQbeRowsContent();
			if (dataLoader != null)
			{
				dataLoader.removeActionListener(this);
				dataLoader.cancel(false);
				dataLoader.setReleaseDatabaseResourcesUponCompletion();  // set flag for cleanup in event dispatch thread
			}
			else
				disposeLoadingResultSetAndStatement();

			String query_str = getCompleteQueryString();
			dataLoader = new DataLoadingTask(
				query_str, getConnectAbility(), pageSize, fieldInfo,
				backPagingEnabled, getShouldCountTotalRecordsInResultSet(),
				++lastQueryId, connectAbility.isOracleDriver());

			dataLoader.addActionListener(this);
			totalRecordsInResultSet = -1;

			dataLoader.launchAsync();
			fireTableDataChanged();
			fireQueryStarted(query_str, lastQueryId);
		}
		catch (InvalidFilterException ife)
		{
			fireQueryFailed(ife.getMessage(), -1);
			return;
		}
	}

	@Override
	public void doQueryAndWaitForCompletion()
	{
		if (!EventQueue.isDispatchThread())
			throw new RuntimeException("doQueryAndWaitForCompletion() can only be called from the event dispatch thread");
		try
		{
			setQbeFilterWithQbeRowsContent();
			String query_str = getCompleteQueryString();
			if (dataLoader != null)
			{
				dataLoader.removeActionListener(this);
				dataLoader.setReleaseDatabaseResourcesUponCompletion();
				dataLoader.cancel(false);
				dataLoader = null;
			}
			else
				disposeLoadingResultSetAndStatement();

			DataLoadingTask loader = new DataLoadingTask(
				query_str, getConnectAbility(), pageSize, fieldInfo,
				backPagingEnabled, getShouldCountTotalRecordsInResultSet(),
				++lastQueryId, connectAbility.isOracleDriver());
			totalRecordsInResultSet = -1;

			loader.launchAsync();
			fireQueryStarted(query_str, lastQueryId);

			loader.waitForCompletion();
			dataLoaderFinished(loader);
		}
		catch (InvalidFilterException ife)
		{
			fireQueryFailed(ife.getMessage(), -1);
		}
	}

	@Override
	public boolean nextPage()
	{
		if (dataLoader == null && processedResultSetForPaging != null && pagingEnabled &&
			moreRecordsMaybeAvailableOnNextPage)
		{
			dataLoader = new DataLoadingTask(NEXT_PAGE, processedResultSetForPaging,
				getNumberOfDataRows(), pageSize, fieldInfo, ++lastQueryId,
				connectAbility.isOracleDriver());
			dataLoader.addActionListener(this);
			dataLoader.launchAsync();
			fireTableDataChanged();
			fireQueryStarted(NEXT_PAGE, lastQueryId);
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean previousPage()
	{
		if (dataLoader == null && processedResultSetForPaging != null && pagingEnabled &&
			processedResultSetForPaging != null)
		{
			dataLoader = new DataLoadingTask(PREV_PAGE,
				processedResultSetForPaging, getNumberOfDataRows(), pageSize, fieldInfo, ++lastQueryId,
				connectAbility.isOracleDriver());
			dataLoader.addActionListener(this);
			dataLoader.launchAsync();
			fireTableDataChanged();
			fireQueryStarted(PREV_PAGE, lastQueryId);
			return true;
		}
		else	
			return false;
	}

	// query response listener methods
	@Override
	public void actionPerformed(ActionEvent ae)
	{	// we get events fired for query events after the dataLoader finishes.
		// See if the event was fired by the current dataLoader, which is our only
		// query at the time.
		DataLoadingTask loader = (DataLoadingTask)ae.getSource();
		if (loader == dataLoader)
		{
			dataLoader = null;
			dataLoaderFinished(loader);
		}
	}

	/**
	 * Copy data from the data loading object, keeping the current QBE and insert rows,
	 * and notify the query listeners.
	 */
	protected void dataLoaderFinished(DataLoadingTask loader)
	{
		List<Object[]> qbe_rows = getQbeRowsCopy();
		List<Object[]> ins_rows = getInsertRowsCopy();
		pageData = loader.pageData();
		pageData.addAll(0, qbe_rows);
		numQbeRows = qbe_rows.size();
		pageData.addAll(ins_rows);
		numInsertRows = ins_rows.size();

		firstRowNumInPageData = loader.firstRowNumInPageData();
		if (loader.executedQuery() != null)
			lastExecutedSQLQuery = loader.executedQuery();
		keyFieldCellToCurKeyFieldValInDb.clear();
		moreRecordsMaybeAvailableOnNextPage = pagingEnabled && loader.moreRecordsMaybeAvailableOnNextPage();
		if (pagingEnabled)
			processedResultSetForPaging = loader.processedResultSet();
		else
		{
			processedResultSetForPaging = null;
			try
			{
				loader.processedResultSet().close();
			}
			catch (SQLException se)
			{
				System.err.println("Trying to close processed result set in data loader after loading: " + se);
			}
		}
		fireTableDataChanged();

		String compl_msg = (loader.executedQuery() != null) ?
			loader.executedQuery() : loader.pageDirection();
		if (loader.wasInterrupted())
			fireQueryInterrupted(compl_msg, loader.queryId());
		else if (loader.loadingException() != null)
		{
			System.err.println("The data loader reported the following exception:");
			loader.loadingException().printStackTrace();
			System.err.println("Query failed with exception " + loader.loadingException() + "\n" +
				":The loading operation was:\n" + compl_msg);
			System.err.println("numQbeRows = " + numQbeRows);
			System.err.println("numInsertRows = " + numInsertRows);
			System.err.println("pageData.size() = " + pageData.size());

			fireQueryFailed("An error occured during the query, of type " + loader.loadingException() + ".\n" +
				"The specific error message is \"" + loader.loadingException().getMessage() + "\n" +
				"This probably results from a programming error,\n" +
				"please report this to the support staff at NCTR.",
				loader.queryId());
		}
		else
		{
			fireQueryFinished(compl_msg, loader.queryId());
			if (loader.countTotalRecordsInResultSet())
			{
				try
				{
					launchResultsCountingQueryAsync();
				}
				catch (QueryInProgressException qipe)
				{
					System.err.println("dataLoaderFinished(): query is in progress again so skipping counting of current results");
				}
			}

			// while this thread is running, the user may do things to the
			// table or change values etc.
			Thread t =
				new Thread()
				{
					@Override
					public void run()
					{
						coalesceEqualValuesInColumns();
					}
				};
			t.start();
		}
	}
	@Override
	public void stopQuery(boolean immediate)
	{
		if (dataLoader != null)
		{
			fireQueryInterrupted("user-canceled", dataLoader.queryId());
			if (!dataLoader.isCanceled() && !immediate)
			{
				dataLoader.cancel(true);
			}
			else
			{
				dataLoader.removeActionListener(this);
				fireQueryInterrupted("Query cancelled twice, reverting to old data", dataLoader.queryId());
				dataLoader = null;
				fireTableDataChanged();  // revert to old data
			}
		}
	}

	protected void fireQueryInterrupted(String descr, int query_id)
	{
		queryEvent.description = descr;
		queryEvent.queryId = query_id;
		for (int ix = queryListeners.size() - 1; ix >= 0; ix--)
			queryListeners.get(ix).queryInterrupted(queryEvent);
		queryEvent.description = null;
		queryEvent.queryId = -1;
	}
	protected void fireQueryStarted(String descr, int query_id)
	{
		queryEvent.description = descr;
		queryEvent.queryId = query_id;
		for (int ix = queryListeners.size() - 1; ix >= 0; ix--)
			queryListeners.get(ix).queryStarted(queryEvent);
		queryEvent.description = null;
		queryEvent.queryId = -1;
	}
	protected void fireQueryFinished(String descr, int query_id)
	{
		queryEvent.description = descr;
		queryEvent.queryId = query_id;
		for (int ix = queryListeners.size() - 1; ix >= 0; ix--)
			queryListeners.get(ix).queryFinished(queryEvent);
		queryEvent.description = null;
		queryEvent.queryId = -1;
	}
	protected void fireQueryFailed(String failure_str, int query_id)
	{
		queryEvent.description = failure_str;
		queryEvent.queryId = query_id;
		for (int ix = queryListeners.size() - 1; ix >= 0; ix--)
			queryListeners.get(ix).queryFailed(queryEvent);
		queryEvent.description = null;
		queryEvent.queryId = -1;
	}
	protected void fireRecordCountingFinished()
	{
		queryEvent.description = null;
		queryEvent.queryId = -1;
		for (int ix = queryListeners.size() - 1; ix >= 0; ix--)
			queryListeners.get(ix).recordCountingFinished(queryEvent);
	}

	@Override
	public void addQueryListener(QueryListener ql)
	{
		queryListeners.add(ql);
	}

	@Override
	public void removeQueryListener(QueryListener ql)
	{
		queryListeners.remove(ql);
	}

	/**
	 * Replaces equal values within each column of the data rows by a single
	 * shared instance, to cut down on memory usage.  Blob columns, QBE rows and
	 * insert rows are left alone.
	 */
	protected void coalesceEqualValuesInColumns()
	{
		synchronized (pageData)
		{
			int total_dups = 0;

			int first_data_rix = getFirstDataRowIndex();
			int last_data_rix = getLastDataRowIndex();
			if (first_data_rix != -1)
			{
				for (int cix = fieldInfo.length - 1; cix >= 0; cix--)
				{
					// since they're coming from the db, BlobCellValues will be fresh objects!
					if (fieldInfo[cix].jdbcType() == Types.BLOB)
						continue;

					int count = 0;
					Map<Object, Object> canonical_values = new HashMap<Object, Object>(last_data_rix - first_data_rix + 2);
					for (int rix = first_data_rix; rix <= last_data_rix; rix++)
					{
						Object[] row = pageData.get(rix);
						Object val = row[cix];
						if (val != null)
						{
							Object can_val = canonical_values.get(val);
							if (can_val != null)
							{
								row[cix] = can_val;
								count++;
							}
							else
								canonical_values.put(val, val);
						}
					}
					total_dups += count;
				}
			}	// end of if there are any data rows
		}
	}

	@Override
	public void launchResultsCountingQueryAsync()
		throws QueryInProgressException
	{
		if (isQueryInProgress())
			throw new QueryInProgressException("Results counting cannot be initiated while a query is in progress.");
		final String counted_query = getLastCompletedSQLQuery();
		if (counted_query == null)
		{
			System.err.println("Warning: No last query: request to launch record counting query will be ignored.");
			return;
		}
		if (rcdsCountingThread != null)
			rcdsCountingThread.interrupt();
		rcdsCountingThread = new Thread()
		{
			@Override
			public void run()
			{
				final Thread this_counting_thread = this;
				Statement stmt = null;
				ResultSet rs = null;
				try
				{
					stmt = connectAbility.getConnection().createStatement();
					rs = stmt.executeQuery(SQLUtils.countStarQueryFrom(counted_query));
					if (rs.next())
					{
						if (interrupted())
							return;
						final long num_rcds = rs.getLong(1);
						SwingUtilities.invokeLater
						(
							new Runnable()
							{
								@Override
								public void run()
								{
									if (rcdsCountingThread == this_counting_thread &&
											counted_query.equals(getLastCompletedSQLQuery()))
									{
										totalRecordsInResultSet = num_rcds;
										fireRecordCountingFinished();
									}
								}
							}
						);
					}
				}
				catch (SQLException se)
				{
					System.err.println("While trying to count the result set records: " + se);
				}
				finally
				{
					try
					{
						if (rs != null)
							rs.close();
						if (stmt != null)
							stmt.close();
					}
					catch (SQLException se)
					{
						System.err.println(se);
					}
				}
			}	// end of run()
		};
		rcdsCountingThread.start();
	}

	@Override
	public boolean isQueryInProgress()
	{
		if (dataLoader != null)
			return true;
		else
			return false;
	}

	@Override
	public String getLastCompletedSQLQuery()
	{
		return lastExecutedSQLQuery;
	}

	@Override
	public boolean getShouldCountTotalRecordsInResultSet()
	{
		return shouldCountTotalRecordsInResultSet;
	}

	@Override
	public void setShouldCountTotalRecordsInResultSet(boolean do_count)
	{
		shouldCountTotalRecordsInResultSet = do_count;
	}

	@Override
	public boolean moreRecordsMaybeAvailableOnNextPage()
	{
		return moreRecordsMaybeAvailableOnNextPage;
	}

	@Override
	public long totalRecordsInResultSet()
	{
		return totalRecordsInResultSet;
	}

	/**
	 * Sets the QBE filter from the contents of the QBE rows.
	 */
	protected void setQbeFilterWithQbeRowsContent() throws InvalidFilterException
	{
		StringBuilder filter_buf = new StringBuilder();
		boolean nonempty_row_found_already = false;
		int left_parens = 0, right_parens = 0;
		for (int qbe_rix = 0; qbe_rix < numQbeRows; qbe_rix++)
		{
			String row_op = getQbeRowOperator(qbe_rix);
			boolean left_paren_in_op = (row_op.indexOf('(') != -1);
			boolean right_paren_in_op = (row_op.indexOf(')') != -1);
			boolean close_paren_after_row = row_op.endsWith("...)");
			if (close_paren_after_row)
				row_op = row_op.substring(0, row_op.length()-4);

			boolean value_found_on_row_already = false;
			for (int cix = fieldInfo.length-1; cix >= 0; cix--)
			{
				// The conditions of a row are ANDed together, and the rows are
				// joined by their row operators.
				FilterCellValue filter_cell_val = (FilterCellValue)getValueAt(qbe_rix, cix);
				if (filter_cell_val == null)
					continue;

				if (!value_found_on_row_already)
				{
					if (nonempty_row_found_already)
					{
						filter_buf.append(row_op);
						if (left_paren_in_op)
							left_parens++;
						if (right_paren_in_op)
							right_parens++;
					}
					else
						nonempty_row_found_already = true;
					filter_buf.append('(');
					value_found_on_row_already = true;
				}
				else
					filter_buf.append(" AND ");

				try
				{
					filter_buf.append(getSQLConditionFor(filter_cell_val, cix));
				}
				catch (IllegalArgumentException iae)
				{
					// error message for GUI user consumption
					String msg = "The filter \"" + filter_cell_val.toString() +
						"\" in column \"" + getColumnName(cix) + "\" (row " + (qbe_rix + 1) + ")" +
						" is invalid:\n" + iae.getMessage();
					throw new InvalidFilterException(msg);
				}
			}	// end of for each column
			if (value_found_on_row_already)
			{
				filter_buf.append(')');
				if (close_paren_after_row)
					filter_buf.append(')');
			}
		}	// end of for each qbe row

		// This handles a mismatch between left/right parens in operators.
		for (; right_parens < left_parens; right_parens++)
			filter_buf.append(')');

		if (filter_buf.length() > 0)
		{
			String qbe_cond = filter_buf.toString();
			dynamicFilters.set(QBE_FILTER_LEVEL, qbe_cond);
			filterDescriptions.set(QBE_FILTER_LEVEL, qbe_cond);
		}
		else
		{
			dynamicFilters.set(QBE_FILTER_LEVEL, null);
			filterDescriptions.set(QBE_FILTER_LEVEL, null);
		}
	}

	/**
	 * Returns a WHERE clause style SQL filter based on the passed-in
	 * FilterCellValue and the given column index.
	 * @param filter_cell_value cannot be null.
	 */
	public String getSQLConditionFor(FilterCellValue filter_cell_value, int cix)
		throws IllegalArgumentException
	{
		if (filter_cell_value == null)
			throw new IllegalArgumentException("filter cell value is required");

		StringBuilder filter_buf = new StringBuilder(50);
		FilterCellValue.Operator op = filter_cell_value.getOperator();

		if (op == FilterCellValue.Operator.IS_NULL ||
			op == FilterCellValue.Operator.IS_NOT_NULL)
		{
			// null checks on lookup columns use the raw foreign key value
			filter_buf.append(getSQLExpression(cix, LookupValueStyle.RAW_FK_VAL_ONLY));
			filter_buf.append(' ');
			filter_buf.append(op);
		}
		else
		{
			Collection<String> right_operand = filter_cell_value.getRightOperand();
			if (right_operand == null || right_operand.size() == 0)
				throw new IllegalArgumentException("Right operand required for operator " + op);
			Class<?> col_class = getColumnClass(cix);
			boolean numstr_valued = isNumericStringValued(cix);
			boolean treat_col_as_char =
				(col_class == String.class && !numstr_valued) || op.requiresPatternForRightOperand();
			boolean is_num_col = SQLUtils.isJdbcTypeNumeric(fieldInfo[cix].jdbcType());
			boolean treat_col_as_num = !treat_col_as_char && (is_num_col || numstr_valued);
			boolean convert_to_char = treat_col_as_char && col_class != String.class;
			boolean convert_to_num = treat_col_as_num && !is_num_col;
			boolean fold_case = treat_col_as_char && !filter_cell_value.isCaseSensitive();

			if (fold_case)
				filter_buf.append("UPPER(");
			if (convert_to_char)
				filter_buf.append("TO_CHAR(");
			else if (convert_to_num)
				filter_buf.append("TO_NUMBER(");

			filter_buf.append(getSQLExpression(cix, LookupValueStyle.DISPLAY_FIELDS_ONLY));
			if (convert_to_char || convert_to_num)
				filter_buf.append(')');

			if (fold_case)
				filter_buf.append(")");

			filter_buf.append(' ');
			filter_buf.append(op.getSQLOp());
			filter_buf.append(' ');
			// add right operand as SQL expression: single quoted string literal, or number, or
			// reference to another field (which we expand with expandFieldRefsInFilterCellOperand()).
			if (op == FilterCellValue.Operator.IN_LIST)
			{
				// The list items are inserted into the scratch values table, and the
				// filter selects against the values of that set.

				if (!treat_col_as_char && !treat_col_as_num)
					throw new IllegalArgumentException("List filters not supported for columns of class "
						+ col_class);

				Collection<String> items;
				if (fold_case)
				{
					items = new HashSet<String>(right_operand.size());
					for (String item : right_operand)
						items.add(item.toUpperCase());
				}
				else
				{
					// invalid numbers are dropped from the list because they won't match
					// anything anyway.
					if (treat_col_as_num)
					{
						items = new HashSet<String>(right_operand.size());
						for (String item : right_operand)
						{
							try
							{
								new Float(item = item.trim());
								items.add(item);
							}
							catch (NumberFormatException nfe)
							{
								System.err.println("Invalid number \"" + item + "\" in IN_LIST operand, ignoring.");
							}
						}
					}
					else
						items = right_operand;
				}

				long scratch_set_id = -1;
				// reuse the scratch set if the list was already inserted
				if (filter_cell_value.getRightOperandScratchId() == -1)
				{
					try
					{
						Set<String> items_without_dups =
							(items instanceof Set) ? (Set)items : new HashSet<String>(items);
						scratch_set_id = ScratchItems.insertItemSet(
							items_without_dups, !treat_col_as_char, connectAbility, null);
						filter_cell_value.setRightOperandScratchId(scratch_set_id);
					}
					catch (SQLException se)
					{
						throw new RuntimeException("Error: could not insert list values into scratch values table: " + se);
					}
				}
				filter_buf.append("("+ScratchItems.getValuesQuery(filter_cell_value.getRightOperandScratchId(), null)+")");
			}
			else
			{
				String cell_str = ((right_operand != null && right_operand.size() > 0)?
					right_operand.iterator().next() : null);

				if (cell_str == null)
					throw new IllegalArgumentException("Operator " + op +
						" requires a value");

				if (containsFieldRefs(cell_str))
				{
					if (fold_case)
						filter_buf.append("UPPER(");

					if (op == FilterCellValue.Operator.CONTAINS || op == FilterCellValue.Operator.DOESNT_CONTAIN)
						filter_buf.append("'%'||");
					filter_buf.append(expandFieldRefsInFilterCellOperand(cell_str));
					if (op == FilterCellValue.Operator.CONTAINS || op == FilterCellValue.Operator.DOESNT_CONTAIN)
						filter_buf.append("||'%'");

					if (fold_case)
						filter_buf.append(")");
				}
				else
				{
					if (treat_col_as_char)
					{
						if (fold_case)
							cell_str = cell_str.toUpperCase();

						filter_buf.append('\'');
						if (op == FilterCellValue.Operator.CONTAINS || op == FilterCellValue.Operator.DOESNT_CONTAIN)
						{
							boolean contains_sql_wildcards = (cell_str.indexOf('%') != -1 || cell_str.indexOf('_') != -1);
							if (contains_sql_wildcards)
							{
								filter_buf.append('%');
								filter_buf.append(SQLUtils.escapeQuotes(escapeSQLLikeExpressionWildcards(cell_str, '`')));
								filter_buf.append("%' {escape '`'}");
							}
							else
							{
								filter_buf.append('%');
								filter_buf.append(SQLUtils.escapeQuotes(cell_str));
								filter_buf.append('%');
								filter_buf.append('\'');
							}
						}
						else
						{
							filter_buf.append(SQLUtils.escapeQuotes(cell_str));
							filter_buf.append('\'');
						}
					}
					else if (col_class == java.util.Date.class)
					{
						// dates are passed as JDBC timestamp literals
						filter_buf.append("{ts '" + SQLUtils.escapeQuotes(cell_str) + "'}");
					}
					else if (treat_col_as_num)
					{
						try
						{
							Double.parseDouble(cell_str);
						}
						catch (NumberFormatException nfe)
						{
							throw new IllegalArgumentException("Invalid number: \"" + cell_str + "\"");
						}
						filter_buf.append(cell_str);
					}
					else
						throw new IllegalArgumentException("Unsupported column type: " + col_class);
				}
			}	// end of non-inlist case
		}	// end of non-null operand case
		return filter_buf.toString();
	}

	protected boolean containsFieldRefs(String filter_cell_str)
	{
		Matcher fieldref_matcher = FilterCellValue.getFieldRefPattern().matcher(filter_cell_str);
		return fieldref_matcher.find();
	}

	/**
	 * Replaces the field references in a filter cell operand by the SQL expressions
	 * of the referenced columns.  References to unknown columns are left as they are.
	 */
	protected String expandFieldRefsInFilterCellOperand(String filter_cell_str)
	{
		StringBuilder expanded_operand_buf = new StringBuilder();
		Pattern fieldref_pattern = FilterCellValue.getFieldRefPattern();
		Matcher fieldref_matcher = fieldref_pattern.matcher(filter_cell_str);
		int prev_match_end = 0;
		try
		{
			while (fieldref_matcher.find())
			{
				expanded_operand_buf.append(filter_cell_str.substring(prev_match_end, fieldref_matcher.start()));
				String field_ref = filter_cell_str.substring(fieldref_matcher.start(), fieldref_matcher.end());
				int refd_cix = FilterCellValue.modelColumnIndexForFieldRef(field_ref, this);
				if (refd_cix == -1)
					expanded_operand_buf.append(field_ref);
				else
					expanded_operand_buf.append(getSQLExpression(refd_cix, LookupValueStyle.DISPLAY_FIELDS_ONLY));
				prev_match_end = fieldref_matcher.end();
			}
			if (prev_match_end < filter_cell_str.length())
				expanded_operand_buf.append(filter_cell_str.substring(prev_match_end));
		}
		catch (NumberFormatException nfe)
		{
			// should be impossible
			System.err.println("Huh?  Could not extract number from matched |mcix| (should be impossible because of regex).\nFilter string was \"" +
				filter_cell_str + "\"");
		}
		return expanded_operand_buf.toString();
	}

	// insert/update/delete methods

	/**
	 * Inserts the given rows into the table represented by this model.
	 * If no connection is passed in, a new one is created and the inserts are
	 * committed in their own transaction.
	 */
	@Override
	public void doInserts(int[] rixs, Connection conn)
		throws SQLException
	{
		if (!insertsAllowed)
			throw new RuntimeException("Inserts not allowed");

		boolean conn_created_here = (conn == null);
		if (conn == null)
			conn = connectAbility.getNewConnection();

		PreparedStatement ins_pstmt = null;
		Statement seq_stmt = null;
		boolean commit_succeeded = false;
		int first_rixix_in_current_batch = 0;
		try
		{
			int ins_field_count = 0;
			StringBuilder ins_buf = new StringBuilder(500);
			ins_buf.append("INSERT INTO ");
			ins_buf.append(primaryTableName);
			ins_buf.append(" ( ");
			// calculated and dynamic fields aren't columns of the main table.
			boolean first_item = true;
			for (int cix = 0; cix < fieldInfo.length; cix++)
			{
				if (fieldInfo[cix].isCalculated() || fieldInfo[cix].isDynamic())
					continue;
				if (first_item)
					first_item = false;
				else
					ins_buf.append(',');
				ins_field_count++;
				ins_buf.append(fieldInfo[cix].fieldName());
			}
			ins_buf.append(" ) VALUES( ");
			for (int ix = 0; ix < ins_field_count; ix++)
				if (ix == 0)
					ins_buf.append('?');
				else
					ins_buf.append(",?");
			ins_buf.append(')');

			ins_pstmt = conn.prepareStatement(ins_buf.toString());
			// <row_ix, col_ix> of the blob cells whose contents come from a file
			List<int[]> file_valued_blob_row_cols = new ArrayList<int[]>();

			if (conn_created_here)
				conn.setAutoCommit(false);

			// the inserts are executed in batches of at most MAX_INSERTS_PER_BATCH rows.
			for (int rixix = 0; true; /* until statement down below */)
			{
				first_rixix_in_current_batch = rixix;
				while (rixix < rixs.length && (rixix - first_rixix_in_current_batch < MAX_INSERTS_PER_BATCH))
				{
					int rix = rixs[rixix];

					int field_num = 1;
					for (int cix = 0; cix < fieldInfo.length; cix++)
					{
						if (fieldInfo[cix].isCalculated() || fieldInfo[cix].isDynamic())
							continue;
						Object ins_val;

						Object val = getValueAt(rix, cix);
						// for empty sequence-generated columns, get the next value
						// of the sequence.
						if (val == null && fieldInfo[cix].generatingSequence() != null)
						{
							if (seq_stmt == null)
								seq_stmt = conn.createStatement();
							ResultSet rs = null;
							try
							{
								rs = seq_stmt.executeQuery("SELECT " + fieldInfo[cix].generatingSequence() + ".nextval FROM dual");
								rs.next();
								ins_val = rs.getObject(1);
								setValueAt(ins_val, rix, cix);
							}
							finally
							{
								if (rs != null)
									rs.close();
							}
						}
						// file-valued blobs are inserted as null and written
						// after the batch is executed.
						else if (fieldInfo[cix].jdbcType() == Types.BLOB && val != null && (((BlobCellValue)val).getFileValue() != null))
						{
							ins_val = null;
							file_valued_blob_row_cols.add(new int[] {rix, cix});
						}
						// If there is a foreign key reference,
						// we should store the foreign key column's
						// value instead of the full ID string
						else
							ins_val = getRawValueAt(rix, cix);

						try
						{
							if (!(ins_val instanceof Timestamp) && (ins_val != null || fieldInfo[cix].jdbcType() != java.sql.Types.DATE))
								ins_pstmt.setObject(field_num++, ins_val, fieldInfo[cix].jdbcType());
							else
								ins_pstmt.setTimestamp(field_num++, (Timestamp)ins_val);
						}
						catch (Throwable t)
						{
							String msg = "Error while trying to set field \"" +
								fieldInfo[cix].fieldName() + "\" to value \"" +
								ins_val + "\"" +
								((ins_val != null) ? (" of " + ins_val.getClass()) : "") +
								" , where the JDBC type for the column is " +
								SQLUtils.jdbcTypeToString(fieldInfo[cix].jdbcType()) +
								"\nMessage: " + t;
							System.err.println(msg);
							t.printStackTrace();
							throw new SQLException(msg);
						}
					}
					ins_pstmt.addBatch();
					rixix++;
				}

				if (rixix - first_rixix_in_current_batch > 0)
					ins_pstmt.executeBatch();
				if (file_valued_blob_row_cols.size() > 0)
				{
					Statement blob_stmt = null;
					try
					{
						blob_stmt = conn.createStatement();
						for (Iterator<int[]> blob_rc_it = file_valued_blob_row_cols.iterator(); blob_rc_it.hasNext(); /* nt */)
						{
							int[] rc = blob_rc_it.next();
							int rix = rc[0], cix = rc[1];
							File contents_file = ((BlobCellValue)getValueAt(rix, cix)).getFileValue();
							// Set an empty blob, then fetch it for writing the
							// contents of the file into it.
							String row_identity = getRowIdentity(rix, null);
							String empty_blob_upd_str = "UPDATE " + primaryTableName + " SET " + fieldInfo[cix].fieldName() + " = EMPTY_BLOB()" + " WHERE " + row_identity;
							int effected_rcds = blob_stmt.executeUpdate(empty_blob_upd_str);
							if (effected_rcds != 1)
								throw new SQLException("Woa, setting an EMPTY_BLOB() before writing data from file" +
									"effected " + effected_rcds + " record(s) (should have been 1)! Row identity was \"" +
									row_identity + "\". Aborting updates, changes will be rolled back.");

							String blob_fetch_str = "SELECT " + fieldInfo[cix].fieldName() +
								" FROM " + primaryTableName + " WHERE " + row_identity + " FOR UPDATE";
							ResultSet rs = null;
							try
							{
								rs = blob_stmt.executeQuery(blob_fetch_str);
								if (rs.next())
								{
									Blob blob = rs.getBlob(1);
									BlobCellValue blob_cell_val = new BlobCellValue(blob);
									blob_cell_val.writeFileToBlob(contents_file);
								}
								else
									throw new SQLException("Couldn't retrieve empty blob value for writing file contents for row with identity \"" +
										row_identity + "\"");
							}
							finally
							{
								if (rs != null)
									rs.close();
							}
						}
					}
					finally
					{
						if (blob_stmt != null)
							blob_stmt.close();
					}
				}
				ins_pstmt.clearBatch();
				file_valued_blob_row_cols.clear();

				if (rixix == rixs.length)
					break;
			}  // end of inserts batching loop

			Statement stmt = conn.createStatement();
			for (int ix = 0; ix < rixs.length; ix++)
				insertDynamicFieldChildRecordsForRow(rixs[ix], stmt);
			stmt.close();
			if (conn_created_here)
			{
				conn.commit();
				commit_succeeded = true;
			}
		}
		catch (IOException ioe)
		{
			System.err.println("I/O error while trying to write file contents to blob");
			throw new SQLException("I/O error while trying to write file contents to blob: " + ioe.getMessage());
		}
		catch (BatchUpdateException bue)
		{
			throw bue;
		}
		finally
		{
			try
			{
				if (seq_stmt != null)
					seq_stmt.close();
				if (ins_pstmt != null)
					ins_pstmt.close();
			}
			finally
			{
				if (conn_created_here && conn != null)
				{
					if (!commit_succeeded)
						conn.rollback();
					conn.close();
				}
			}
		}  // end of finally
	}
	protected void insertDynamicFieldChildRecordsForRow(int row_ix, Statement stmt) throws SQLException
	{
		if (!insertsAllowed)
			throw new RuntimeException("Inserts not allowed");

		for (int cix = fieldInfo.length-1; cix >= 0; cix--)
		{
			if (!fieldInfo[cix].isDynamic())
				continue;

			String dyn_field_val = (String)getValueAt(row_ix, cix);
			if (dyn_field_val == null)
				continue;

			// insert the new child record:
			// child table (fk to main table, field name, field value).
			int pk_cix = kColIxs[0];
			String child_insert_str =
				"INSERT INTO " + dynFieldsLocator.getChildTableName() + " " +
				"(" + dynFieldsLocator.getChildTableFkToMainTable() + ", " +
					dynFieldsLocator.getChildTableFieldNameField() + ", " +
					dynFieldsLocator.getChildTableFieldValueField() + ")" +
					"\n" +
				" VALUES(" +
					valueAsSQLString(getValueAt(row_ix, pk_cix), pk_cix) + ", " +
					"'" + SQLUtils.escapeQuotes(fieldInfo[cix].dynamicFieldName()) + "', " +
					"'" + SQLUtils.escapeQuotes(dyn_field_val) + "'" +
				")";
			stmt.executeUpdate(child_insert_str);
		}
	}

	/**
	 * Executes the SQL UPDATE statement for all of the row's fields in a new
	 * transaction, and commits it.  On error the transaction is rolled back
	 * and the exception is rethrown.
	 */
	@Override
	public void doUpdate(int row_ix) throws SQLException
	{
		doUpdate(row_ix, -1);
	}
	@Override
	public void doUpdate(int row_ix, int col_ix) throws SQLException
	{
		if (!isDataRow(row_ix))
			throw new IllegalArgumentException("Row " + row_ix + " is not a data row");
		if (!updatesAllowed)
			throw new RuntimeException("Updates not allowed");

		Connection conn = null;
		boolean conn_created_here = true;
		boolean committed = false;
		int first_cix = (col_ix != -1) ? col_ix : 0;
		int last_cix = (col_ix != -1) ? col_ix : fieldInfo.length-1;
		try
		{
			if (conn == null)
			{
				conn = connectAbility.getNewConnection();
				conn.setAutoCommit(false);
			}

			int update_col_count = 0;

			StringBuilder upd_buf = new StringBuilder(500);

			List<Pair<Object, Integer>> paramval_and_cix_list = new ArrayList<Pair<Object, Integer>>();

			// File-valued blob columns are set to EMPTY_BLOB() in the update, and
			// after updating the rest of the columns, we fetch the new blobs and
			// write the file contents to them.
			StringBuilder filevalued_blob_col_names_buf =
				new StringBuilder();
			List<File> filevalued_blob_contents_files =
				new ArrayList<File>();
			List<Integer> filevalued_blob_cixs =
				new ArrayList<Integer>();

			// The new blob cell values are stored into the page data only after the commit.
			List<Pair<BlobCellValue, Integer>> new_blobcellvals_with_cixs = new ArrayList<Pair<BlobCellValue, Integer>>();

			for (int cix = last_cix; cix >= first_cix; cix--)
			{
				Object val = getValueAt(row_ix, cix);

				if (fieldInfo[cix].isCalculated() || fieldInfo[cix].isDynamic())
					continue;

				if (update_col_count == 0)
				{
					upd_buf.append("UPDATE ");
					upd_buf.append(this.primaryTableName);
					upd_buf.append(" SET ");
				}
				else
					upd_buf.append(',');

				upd_buf.append(fieldInfo[cix].fieldName());
				upd_buf.append(" = ");

				if (fieldInfo[cix].jdbcType() == Types.BLOB && (val != null &&
					((BlobCellValue)val).getFileValue() != null))
				{
					BlobCellValue blob_cell_val = (BlobCellValue)val;
					upd_buf.append("EMPTY_BLOB()");

					if (filevalued_blob_col_names_buf.length() != 0)
						filevalued_blob_col_names_buf.append(',');
					// after the update is executed, we'll fetch
					// the blob fields back and set their contents.
					filevalued_blob_col_names_buf.append(fieldInfo[cix].fieldName());
					filevalued_blob_contents_files.add(blob_cell_val.getFileValue());
					filevalued_blob_cixs.add(cix);
				}
				else
				{
					upd_buf.append('?');
					Object param_val = getRawValueAt(row_ix, cix);
					paramval_and_cix_list.add(Pair.make(param_val, new Integer(cix)));
				}
				update_col_count++;
			}

			if (update_col_count > 0)
			{
				upd_buf.append("\nWHERE ");
				upd_buf.append(getRowIdentity(row_ix, null));

				PreparedStatement upd_pstmt = null;
				try
				{
					upd_pstmt = conn.prepareStatement(upd_buf.toString());
					for (int param_num = 1; param_num <= paramval_and_cix_list.size(); param_num++)
					{
						Pair<Object, Integer> param_and_cix = paramval_and_cix_list.get(param_num-1);
						Object param_val = param_and_cix.fst();
						int cix = param_and_cix.snd();

						if (!(param_val instanceof Timestamp) && (param_val != null || fieldInfo[cix].jdbcType() != java.sql.Types.DATE))
							upd_pstmt.setObject(param_num, param_val, fieldInfo[cix].jdbcType());
						else
							upd_pstmt.setTimestamp(param_num, (Timestamp)param_val);
					}
					upd_pstmt.executeUpdate();
				}
				finally
				{
					if (upd_pstmt != null)
						upd_pstmt.close();
				}
			}	// end of if any columns to update

			updateDynamicFieldChildRecords(row_ix, col_ix, conn);

			if (filevalued_blob_contents_files.size() > 0)
			{
				Statement stmt = null;
				ResultSet rs = null;
				try
				{
					stmt = conn.createStatement();
					StringBuilder blob_qry_buf = new StringBuilder(300);
					blob_qry_buf.append("SELECT ");
					blob_qry_buf.append(filevalued_blob_col_names_buf.toString());
					blob_qry_buf.append(" FROM ");
					blob_qry_buf.append(this.primaryTableName);
					blob_qry_buf.append(" WHERE ");
					blob_qry_buf.append(getRowIdentity(row_ix, null));
					blob_qry_buf.append("\nFOR UPDATE");

					rs = stmt.executeQuery(blob_qry_buf.toString());
					if (rs.next())
					{
						// Write the contents of the files into the blobs,
						// and keep the new blob cell values for after the commit.
						for (int ix = 0; ix < filevalued_blob_contents_files.size(); ix++)
						{
							File blob_contents_file = (File)filevalued_blob_contents_files.get(ix);
							Blob blob = rs.getBlob(ix+1);
							BlobCellValue new_blob_cell_val = new BlobCellValue(blob);
							new_blob_cell_val.writeFileToBlob(blob_contents_file);
							new_blobcellvals_with_cixs.add(Pair.make(new_blob_cell_val, filevalued_blob_cixs.get(ix)));
						}
					}
					else
						throw new SQLException("Couldn't retrieve row for filling blobs in doUpdate().  Query was: " +
							blob_qry_buf.toString());
				}
				finally
				{
					if (rs != null)
						rs.close();
					if (stmt != null)
						stmt.close();
				}
			}	// end of if any columns to update with blobs

			if (conn_created_here)
			{
				conn.commit();
				committed = true;
				// store the new blob values into the page data now that the commit succeeded.
				for (Pair<BlobCellValue, Integer> blobcellval_and_cix : new_blobcellvals_with_cixs)
					setValueAt(blobcellval_and_cix.fst(), row_ix, blobcellval_and_cix.snd());

				for (int cix = last_cix; cix >= first_cix; cix--)
				{
					if (fieldInfo[cix].isKey())
					{
						PageDataCellIdentifier cell_id = new PageDataCellIdentifier(pageData.get(row_ix), cix);
						if (keyFieldCellToCurKeyFieldValInDb.containsKey(cell_id))
							keyFieldCellToCurKeyFieldValInDb.remove(cell_id);
					}
				}
			}
		}	// end of try
		catch (IOException ioe)
		{
			throw new SQLException("IOException while writing to blob: " + ioe.getMessage());
		}
		finally
		{
			if (conn_created_here && conn != null)
			{
				if (!committed)
					conn.rollback();
				conn.close();
			}
		}
	}   // end of doUpdate()

	protected void updateDynamicFieldChildRecords(int row_ix, int col_ix, Connection conn) throws SQLException
	{
		if (!updatesAllowed)
			throw new RuntimeException("Updates not allowed");

		Statement stmt = null;
		int first_cix = (col_ix != -1) ? col_ix : 0;
		int last_cix = (col_ix != -1) ? col_ix : fieldInfo.length-1;

		try
		{
			stmt = conn.createStatement();
			for (int cix = last_cix; cix >= first_cix; cix--)
			{
				if (fieldInfo[cix].isDynamic())
				{
					// update the child record for this field, inserting it
					// if it isn't there yet.
					StringBuilder update_buf = new StringBuilder(200);

					int pk_cix = kColIxs[0];
					String pk_sql_val = valueAsSQLString(getValueAt(row_ix, pk_cix), pk_cix);
					String dyn_field_name = fieldInfo[cix].dynamicFieldName();
					String dyn_field_val = (String)getValueAt(row_ix, cix);
					if (dyn_field_val != null)
					{
						update_buf.append("UPDATE ");
						update_buf.append(dynFieldsLocator.getChildTableName());
						update_buf.append(" SET ");
						update_buf.append(dynFieldsLocator.getChildTableFieldValueField());
						update_buf.append(" = '");
						update_buf.append(SQLUtils.escapeQuotes(dyn_field_val));
						update_buf.append("' WHERE ");
						update_buf.append(dynFieldsLocator.getChildTableFkToMainTable());
						update_buf.append(" = ");
						update_buf.append(pk_sql_val);
						update_buf.append(" AND ");
						update_buf.append(dynFieldsLocator.getChildTableFieldNameField());
						update_buf.append(" = '");
						update_buf.append(SQLUtils.escapeQuotes(dyn_field_name));
						update_buf.append("'");

						String upd_str = update_buf.toString();
						int updated_count = stmt.executeUpdate(upd_str);
						// the child record wasn't already there:
						// insert for this field name
						if (updated_count == 0)
						{
							update_buf.setLength(0);
							update_buf.append("INSERT INTO ");
							update_buf.append(dynFieldsLocator.getChildTableName());
							update_buf.append(" (");
							update_buf.append(dynFieldsLocator.getChildTableFkToMainTable());
							update_buf.append(",");
							update_buf.append(dynFieldsLocator.getChildTableFieldNameField());
							update_buf.append(",");
							update_buf.append(dynFieldsLocator.getChildTableFieldValueField());
							update_buf.append(") VALUES(");
							update_buf.append(pk_sql_val);
							update_buf.append(",'");
							update_buf.append(SQLUtils.escapeQuotes(dyn_field_name));
							update_buf.append("','");
							update_buf.append(SQLUtils.escapeQuotes(dyn_field_val));
							update_buf.append("')");

							String ins_str = update_buf.toString();
							stmt.executeUpdate(ins_str);
						}
					}
					else
					{
						update_buf.append("DELETE FROM ");
						update_buf.append(dynFieldsLocator.getChildTableName());
						update_buf.append(" WHERE ");
						update_buf.append(dynFieldsLocator.getChildTableFkToMainTable());
						update_buf.append(" = ");
						update_buf.append(pk_sql_val);
						update_buf.append(" AND ");
						update_buf.append(dynFieldsLocator.getChildTableFieldNameField());
						update_buf.append(" = '");
						update_buf.append(SQLUtils.escapeQuotes(dyn_field_name));
						update_buf.append("'");

						// dynamic field value got set to null...
						// delete the corresponding child record, if there is any...
						stmt.executeUpdate(update_buf.toString());
					}
				}	// end of if dynamic field col
			}	// end of for each column
		}	// end of try
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Deletes the passed-in row.
	 * If the passed-in connection isn't null, then we execute within it.
	 * Otherwise we construct a connection with autocommit false,
	 * and commit the change if the delete succeeds.
	 *
	 * @param row_ix cannot be a qbe or insert row index
	 */
	@Override
	public void doDelete(int row_ix, Connection conn) throws SQLException
	{
		if (!isDataRow(row_ix))
			throw new IllegalArgumentException(row_ix + " is not a data row.");
		if (!deletesAllowed)
			throw new RuntimeException("Deletes not allowed");

		synchronized (pageData)
		{
			boolean conn_created_here = (conn == null);
			Statement stmt = null;
			try
			{
				if (conn == null)
				{
					conn = connectAbility.getNewConnection();
					conn.setAutoCommit(false);
				}

				if (dynFieldsLocator != null)
					deleteDynamicFieldChildRecordsForRow(row_ix, conn);
				stmt = conn.createStatement();
				StringBuilder delete_buf = new StringBuilder();
				delete_buf.append("DELETE FROM ");
				delete_buf.append(primaryTableName);
				delete_buf.append("\nWHERE ");
				delete_buf.append(getRowIdentity(row_ix, null));
				String del_str = delete_buf.toString();
				int rows_effected = stmt.executeUpdate(del_str);
				if (rows_effected == 1)
				{
					pageData.remove(row_ix);
					fireTableRowsDeleted(row_ix, row_ix);
					if (conn_created_here)
						conn.commit();
				}
				else
				{
					System.err.println("WARNING in DatabaseTableModel.doDelete(" + row_ix + ") : executeUpdate() returned " + rows_effected);
					System.err.println("Delete query was :\"" + del_str + "\"");
					if (conn_created_here)
						conn.rollback();
				}
			}
			catch (SQLException se)
			{
				if (conn_created_here)
				{
					System.err.println("------------------------");
					System.err.println("Rolling back DELETE transaction due to SQL exception:");
					System.err.println(se);
					System.err.println("------------------------");
					conn.rollback();
				}
				throw se;
			}
			finally
			{
				if (stmt != null)
					stmt.close();

				try
				{
					if (conn_created_here && conn != null)
						conn.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}	// end of synchronized block
	}
	protected void deleteDynamicFieldChildRecordsForRow(int row_ix, Connection conn) throws SQLException
	{
		if (!deletesAllowed)
			throw new RuntimeException("Deletes not allowed");
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			StringBuilder del_buf = new StringBuilder();

			int pk_cix = kColIxs[0];
			String pk_sql_val = valueAsSQLString(getValueAt(row_ix, pk_cix), pk_cix);
			del_buf.append("DELETE FROM ");
			del_buf.append(dynFieldsLocator.getChildTableName());
			del_buf.append(" WHERE ");
			del_buf.append(dynFieldsLocator.getChildTableFkToMainTable());
			del_buf.append(" = ");
			del_buf.append(pk_sql_val);

			String del_str = del_buf.toString();
			stmt.executeUpdate(del_str);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Returns the value to be stored in the database for the cell: for lookup
	 * columns the raw foreign key value, for blob columns the Blob.
	 * May be null.
	 */
	@Override
	public Object getRawValueAt(int rix, int cix)
	{
		if (isQbeRow(rix))
			throw new IllegalArgumentException("Raw value requested for Qbe cell");
		Object val = getValueAt(rix, cix);

		Object raw_val;
		if (isLookupColumn(cix))
		{
			String raw_fk_val_str = getRawFKStringFromForeignValue((String)val);
			if (raw_fk_val_str == null || raw_fk_val_str.trim().length() == 0)
				raw_val = null;
			else
				if (SQLUtils.isJdbcTypeNumeric(fieldInfo[cix].jdbcType()))
					raw_val = new BigDecimal(raw_fk_val_str);
				else
					raw_val = raw_fk_val_str;
		}
		else if (fieldInfo[cix].jdbcType() == Types.BLOB)
		{
			if (val == null)
				raw_val = null;
			else
			{
				if (((BlobCellValue)val).getFileValue() != null)
					throw new IllegalArgumentException("getRawValueAt(): No way to represent BlobCellValue with file contents as Blob parameter value for a prepared statement");
				raw_val = ((BlobCellValue)val).getBlobValue();
			}
		}
		else
			raw_val = val;
		return raw_val;
	}

	/**
	 * Returns the parameter as a SQL expression, with character fields surrounded by ' '.
	 */
	protected String valueAsSQLString(Object val, int cix)
	{
		Class<?> col_class = null;
		if (isLookupColumn(cix))
		{
			val = getRawFKStringFromForeignValue((String)val);
			if (SQLUtils.isJdbcTypeNumeric(fieldInfo[cix].jdbcType()))
				col_class = java.lang.Number.class;
			else
				col_class = java.lang.String.class;
		}
		else
			col_class = getColumnClass(cix);

		String ret_val;
		if (val == null)
			ret_val = "NULL";
		else if (col_class == java.lang.String.class)
			ret_val = "'" + SQLUtils.escapeQuotes((String)val) + "'";
		else if (col_class == java.util.Date.class)
			ret_val = SQLUtils.sqlTimeStampFromDate((java.util.Date)val);
		else
			ret_val = val.toString();
		return ret_val;
	}

	/**
	 * Returns the cell value as a SQL expression.  Not supported for LOB columns.
	 */
	@Override
	public String getSQLStringValueAt(int rix, int cix)
	{
		if (fieldInfo[cix].jdbcType() == Types.BLOB || fieldInfo[cix].jdbcType() == Types.CLOB)
			throw new IllegalArgumentException("SQL string values not supported for LOB columns");
		return valueAsSQLString(getValueAt(rix, cix), cix);
	}

	@Override
	public String getSQLExpression(int cix)
	{
		return getSQLExpression(cix, LookupValueStyle.DISPLAY_FIELDS_ONLY);
	}

	/**
	 * @param lookup_style for lookup columns, whether the expression gives the display fields,
	 * the display fields plus ':' and the raw foreign key value, or the raw foreign key value only.
	 */
	protected String getSQLExpression(int cix, LookupValueStyle lookup_style)
	{
		String maybe_pk_refd = null;
		if (isLookupColumn(cix))
		{
			if (lookup_style == LookupValueStyle.RAW_FK_VAL_ONLY)
				return "main." + fieldInfo[cix].fieldName();

			if (lookup_style == LookupValueStyle.DISPLAY_FIELDS_PLUS_RAW_FK_VAL)
				maybe_pk_refd = getPrimaryKeyReferenced(cix);
			return buildForeignValueExpression(
				getForeignTableAlias(cix),
				getDisplayFieldsForReferencedTable(cix),
				maybe_pk_refd);
		}

		if (fieldInfo[cix].isDynamic())
		{
			return getForeignTableAlias(cix) + "." +
				dynFieldsLocator.getChildTableFieldValueField();
		}

		if (fieldInfo[cix].isCalculated())
			return fieldInfo[cix].getCalculation();
		else
			return "main." + fieldInfo[cix].fieldName();
	}
	@Override
	public String buildForeignValueExpression(String ft_alias, String[] display_fields, String pk_refd)
	{
		if (display_fields == null || display_fields.length == 0)
			throw new IllegalArgumentException("Display fields required for building foreign value expression");
		StringBuilder concat_buf = new StringBuilder(150);
		boolean first_dsp_fld = true;
		for (int ix = 0; ix < display_fields.length; ix++)
		{
			// display fields starting with a quote are string literals
			String display_field = display_fields[ix];
			boolean is_literal = (display_field.charAt(0) == '\'');
			boolean append_ft_alias = (ft_alias != null && !is_literal);
			if (is_literal)
				display_field = "'" + SQLUtils.escapeQuotes(display_field.substring(1, display_field.length()-1)) + "'";

			if (!first_dsp_fld)
				concat_buf.append("||");
			else
				first_dsp_fld = false;
			if (append_ft_alias)
			{
				concat_buf.append(ft_alias);
				concat_buf.append('.');
			}
			concat_buf.append(display_field);
		}

		if (pk_refd != null)
		{
			concat_buf.append("||':'||");
			if (ft_alias != null)
			{
				concat_buf.append(ft_alias);
				concat_buf.append('.');
			}
			concat_buf.append(pk_refd);
		}

		return concat_buf.toString();
	}

	/**
	 * Extracts the raw foreign key value following the last ':' of a lookup value.
	 * @return null if the foreign key value is empty
	 */
	protected String getRawFKStringFromForeignValue(String fk_dsp_str)
	{
		String ret_val = null;
		if (fk_dsp_str != null)
		{
			int colon_ix = fk_dsp_str.lastIndexOf(':');
			if (colon_ix == -1)
				throw new IllegalArgumentException("Bad value passed in getRawFKStringFromForeignValue(): \"" +
					fk_dsp_str + "\"");
			if (colon_ix == fk_dsp_str.length()-1)
				ret_val = null;
			else
				ret_val = fk_dsp_str.substring(colon_ix+1);
		}
		if (ret_val != null && ret_val.length() == 0)
			ret_val = null;
		return ret_val;
	}

	/**
	 * @throws IndexOutOfBoundsException if col_ix is out of bounds.
	 */
	@Override
	public Field getField(int col_ix)
	{
		return fieldInfo[col_ix];
	}

	/**
	 * Alias for getSQLExpression()
	 */
	@Override
	public String getColumnSQLExpression(int cix)
	{
		return getSQLExpression(cix, LookupValueStyle.DISPLAY_FIELDS_ONLY);
	}
	@Override
	public int getColumnIndex(String col_name)
	{
		return findColumn(col_name);
	}
	@Override
	public int getColumnIndexIgnoreCase(String col_name)
	{
		for (int cix = fieldInfo.length-1; cix >= 0; cix--)
			if (col_name.equalsIgnoreCase(getColumnName(cix)))
				return cix;
		return -1;
	}
	@Override
	public int getColumnIndexForFieldName(String field_name_or_calc)
	{
		for (int cix = 0; cix < fieldInfo.length; cix++)
			if (fieldInfo[cix].fieldName().equals(field_name_or_calc))
				return cix;
		return -1;
	}

	/**
	 * Returns true if this column shows display fields of a foreign table.
	 */
	@Override
	public boolean isLookupColumn(int col_ix)
	{
		return isLookupColumn[col_ix];
	}
	public boolean isHiddenColumn(int col_ix)
	{
		return fieldInfo[col_ix].isHidden();
	}

	@Override
	public String getLookupTable(int col_ix)
	{
		return isLookupColumn(col_ix) ? getForeignTableReferenced(col_ix) : null;
	}
	public String getForeignTableReferenced(int cix)
	{
		return fieldInfo[cix].foreignTableReferenced();
	}
	public String getPrimaryKeyReferenced(int cix)
	{
		return fieldInfo[cix].primaryKeyReferenced();
	}
	@Override
	public String[] getDisplayFieldsForReferencedTable(int cix)
	{
		String ftable_name = getForeignTableReferenced(cix);
		if (ftable_name != null && mapTableToDisplayFields != null)
			return mapTableToDisplayFields.get(ftable_name);
		else
			return null;
	}

	@Override
	public String getForeignTableAlias(int cix)
	{
		if (getLookupTable(cix) != null)
			return "ft_" + fieldInfo[cix].fieldName();
		else if (fieldInfo[cix].isDynamic())
			return "dynfield_" + cix;
		else
			return null;
	}
	@Override
	public IntVector getKeyColumns()
	{
		IntVector key_cixs = new IntVector();
		int num_cols = getColumnCount();
		for (int cix = 0; cix < num_cols; cix++)
			if (fieldInfo[cix].isKey())
				key_cixs.add(cix);
		return key_cixs;
	}
	public int getJdbcColumnType(int cix)
	{
		return fieldInfo[cix].jdbcType();
	}

	// Dynamic fields methods

	@Override
	public int addCalculatedColumn(String value_expression, String display_name, int java_sql_typecode) throws QueryInProgressException
	{
		if (isQueryInProgress())
			throw new QueryInProgressException("Cannot add calculated column while query is in progress.");
		if (dataSourceType == DataSourceType.FREEFORM_QUERY_DATASOURCE)
			throw new IllegalArgumentException("Adding calculated columns not supported for freeform query data sources.");

		Field[] new_fields = new Field[fieldInfo.length+1];
		for (int cix = fieldInfo.length-1; cix >= 0; cix--)
			new_fields[cix] = fieldInfo[cix];
		int mcix = fieldInfo.length;
		new_fields[mcix] = new Field(
			value_expression,
			display_name,
			false,  // doesn't change query
			java_sql_typecode,
			2000,
			0,  // scale
			true,  // is calculated
			false,  // is hidden
			false,  // dynamic: false
			false,  // key
			null, null, null);
		reInitialize(new_fields, null);
		return mcix;
	}

	/**
	 * Causes the table's dynamic field columns to exactly reflect
	 * the active dynamic fields of the DynamicFieldsLocator.
	 */
	@Override
	public void rebuildDynamicFieldColumns()
		throws DynamicFieldException, QueryInProgressException
	{
		if (dynFieldsLocator == null)
			throw new DynamicFieldException("Dynamic fields locator is required for dynamic field operations.");
		if (isQueryInProgress())
			throw new QueryInProgressException("Cannot add dynamic field while query is in progress.");

		List<Field> new_fields = new ArrayList<Field>();
		for (Field f : fieldInfo)
			if (!f.isDynamic())
				new_fields.add(f);
		for (String dyn_field_name : dynFieldsLocator.getActiveDynamicFields())
		{
			// dynamic fields are character valued
			new_fields.add(new Field(dyn_field_name, dyn_field_name, false, java.sql.Types.VARCHAR, 2000, 0,
				false,  // not calculated
				false,  // not hidden
				true,  // dynamic
				false,  // key
				null, null, null));
		}
		Field[] new_fields_ = new Field[new_fields.size()];
		new_fields.toArray(new_fields_);
		reInitialize(new_fields_, null);
	}

	/**
	 * A dynamic field column is joined from the child table of the main table, where the
	 * field's value is stored as a varchar.
	 * @throws DynamicFieldException if there is no dynamic fields locator, or the names contain duplicates
	 * or names of existing dynamic columns.
	 * @return the column indices of the new dynamic columns
	 */
	@Override
	public IntVector addDynamicFieldColumns(List<String> col_names) throws DynamicFieldException, QueryInProgressException
	{
		if (dynFieldsLocator == null)
			throw new DynamicFieldException("Dynamic fields locator is required for dynamic field operations.");
		if (isQueryInProgress())
			throw new QueryInProgressException("Cannot add dynamic field while query is in progress.");
		Set<String> existing_dyn_col_names = new HashSet<String>(getDynamicFieldNames());
		Set<String> new_dyn_col_names = new HashSet<String>(col_names);
		if (new_dyn_col_names.size() != col_names.size())
			throw new DynamicFieldException("List of new dynamic columns should not contain duplicate members");
		if (!Collections.disjoint(new_dyn_col_names, existing_dyn_col_names))
			throw new DynamicFieldException("Cannot add a duplicate dynamic column");

		IntVector new_mcixs = new IntVector(col_names.size());
		new_mcixs.setSize(col_names.size());

		Field[] new_fields = new Field[fieldInfo.length+col_names.size()];
		for (int cix = fieldInfo.length-1; cix >= 0; cix--)
			new_fields[cix] = fieldInfo[cix];
		for (int i = col_names.size()-1; i >= 0; i--)
		{
			int mcix = fieldInfo.length + i;
			String col_name = col_names.get(i);
			new_fields[mcix] = new Field(col_name, col_name, false, java.sql.Types.VARCHAR, 2000, 0,
				false,  // not calculated
				false,  // not hidden
				true,  // dynamic
				false,  // key
				null, null, null);
			new_mcixs.set(i, mcix);
		}
		reInitialize(new_fields, null);
		return new_mcixs;
	}

	@Override
	public List<String> getDynamicFieldNames()
	{
		List<String> dynamic_col_names = new ArrayList<String>();
		for (Field f : fieldInfo)
			if (f.isDynamic())
				dynamic_col_names.add(f.dynamicFieldName());
		return dynamic_col_names;
	}

	@Override
	public boolean isNumericStringValued(int cix)
	{
		Field f = fieldInfo[cix];
		if (!f.isDynamic() || dynFieldsLocator == null)
			return false;
		if (dynFieldsLocator.isKnownToBeNumericStringValued(f.dynamicFieldName()))
			return true;
		return false;
	}

	@Override
	public DynamicFieldsLocator getDynamicFieldsLocator()
	{
		return dynFieldsLocator;
	}

	// Sorting methods
	@Override
	public int getNumberOfSortColumns()
	{
		return sortColIxs.size();
	}

	/**
	 * Takes column numbers!  Blob columns are skipped.
	 * @param cixs may be null, which clears the sorting
	 * @param sort_dirs if null, then we assume the sort directions are all ascending.
	 * Note that calling this function just sets the order we use next
	 * time we query.
	 */
	@Override
	public void setOrderByColumns(IntVector cixs, IntVector sort_dirs)
	{
		sortColIxs.clear();
		sortDirections.clear();
		if (cixs != null)
		{
			for (int ix = 0; ix < cixs.getSize(); ix++)
			{
				int cix = cixs.get(ix);
				if (fieldInfo[cix].jdbcType() == Types.BLOB)
					continue;
				sortColIxs.add(cix);
				if (sort_dirs != null)
					sortDirections.add(sort_dirs.get(ix));
				else
					sortDirections.add(1);
			}
		}
	}
	@Override
	public void setSortingForColumn(int cix, int sorting)
	{
		if (getColumnClass(cix) == BlobCellValue.class)
			throw new IllegalArgumentException("Can't sort by blob column");
		int sort_ix = sortColIxs.indexOf(cix);
		if (sort_ix != -1)
			if (sorting == 0)
			{
				sortColIxs.removeAt(sort_ix);
				sortDirections.removeAt(sort_ix);
			}
			else
				sortDirections.set(sort_ix, sorting);
		else
		{
			if (sorting != 0)
			{
				sortColIxs.add(cix);
				sortDirections.add(sorting);
			}
		}
	}

	@Override
	public int getSortingForColumn(int cix)
	{
		int i = sortColIxs.indexOf(cix);
		if (i != -1)
			return sortDirections.get(i);
		else
			return 0;
	}

	@Override
	public int getSortRankForColumn(int cix)
	{
		return sortColIxs.indexOf(cix) + 1;
	}

	@Override
	public TableRecordIdentifiers getRecordIdentifiers(IntVector rixs)
	{
		IntVector key_cixs = getKeyColumns();
		if (key_cixs.size() == 0)
			return null;

		int num_kfields = key_cixs.size();
		List<String> kfield_names = new ArrayList<String>(num_kfields);
		for (Integer key_cix : key_cixs)
			kfield_names.add(fieldInfo[key_cix].fieldName());
		List<List<Object>> kvals = new ArrayList<List<Object>>(rixs.size());
		for (int rix : rixs)
		{
			if (!isDataRow(rix))
				continue;
			List<Object> kval_tuple = new ArrayList<Object>(num_kfields);
			for (int key_cix : key_cixs)
				kval_tuple.add(getRawValueAt(rix, key_cix));
			kvals.add(kval_tuple);
		}
		return new TableRecordIdentifiers(getPrimaryTableName(), kfield_names, kvals);
	}

	protected String getRowIdentity(int row_ix, String table_alias)
	{
		StringBuilder id_buf = new StringBuilder(100);
		appendRowIdentity(id_buf, row_ix, table_alias);
		return id_buf.toString();
	}

	protected void appendRowIdentity(StringBuilder id_buf, int row_ix, String table_alias)
	{
		boolean first_item = true;
		id_buf.append('(');

		PageDataCellIdentifier cell_id = new PageDataCellIdentifier(pageData.get(row_ix), -1);
		for (int ix = kColIxs.length-1; ix >= 0; ix--)
		{
			int kcix = kColIxs[ix];

			if (first_item)
				first_item = false;
			else
				id_buf.append(" AND ");

			if (table_alias != null)
			{
				id_buf.append(table_alias);
				id_buf.append('.');
			}

			id_buf.append(fieldInfo[kcix].fieldName());
			// if the key field was edited, use the key value that is still in the
			// database, otherwise the current value.
			cell_id.cix = kcix;
			Object saved_key_val = isDataRow(row_ix) ? keyFieldCellToCurKeyFieldValInDb.get(cell_id) : null;
			String kval_db_str = valueAsSQLString(
				(saved_key_val != null) ? saved_key_val : getValueAt(row_ix, kcix), kcix);

			if (kval_db_str.equals("NULL"))
			{
				id_buf.append(" is NULL");
			}
			else
			{
				id_buf.append(" = ");
				id_buf.append(kval_db_str);
			}
		}
		id_buf.append(')');
	}

	@Override
	public boolean isRowEmpty(int rix)
	{
		boolean found_data = false;
		for (int cix = fieldInfo.length-1; cix >= 0; cix--)
			if (getValueAt(rix, cix) != null)
			{
				found_data = true;
				break;
			}
		return !found_data;
	}

	/**
	 * Resets all values in the row whose index is passed in to null, or for
	 * insert rows to the insert row default values if there are any.
	 */
	@Override
	public void clearRow(int row_ix)
	{
		synchronized (pageData)
		{
			Object[] row = pageData.get(row_ix);
			if (isInsertRow(row_ix) && newInsertRowTemplate != null)
			{
				for (int i = fieldInfo.length-1; i >= 0; i--)
					row[i] = newInsertRowTemplate[i];
			}
			else
			{
				for (int cix = fieldInfo.length-1; cix >= 0; cix--)
					row[cix] = null;
			}
			fireTableRowsUpdated(row_ix, row_ix);
		}
	}

	// QBE row manglers

	@Override
	public boolean isQbeRow(int row_ix)
	{
		if (row_ix < 0 || row_ix >= numQbeRows)
			return false;
		else
			return true;
	}

	/**
	 * Returns copies of the QBE rows; empty if there are none.
	 */
	public List<Object[]> getQbeRowsCopy()
	{
		List<Object[]> qbe_rows = new ArrayList<Object[]>(numQbeRows);
		if (numQbeRows > 0)
		{
			for (int ix = getFirstQbeRowIndex(); ix <= getLastQbeRowIndex(); ix++)
				qbe_rows.add((Object[])pageData.get(ix).clone());
			return qbe_rows;
		}
		else
			return qbe_rows;
	}
	@Override
	public int getNumberOfQbeRows()
	{
		return numQbeRows;
	}
	@Override
	public int getFirstQbeRowIndex()
	{
		return (numQbeRows > 0) ? 0 : -1;
	}
	@Override
	public int getLastQbeRowIndex()
	{
		return (numQbeRows > 0) ? numQbeRows-1 : -1;
	}
	@Override
	public String getQbeRowOperator(int rix)
	{
		return qbeRowOperators.get(rix);
	}
	/**
	 * @param op may be null, which is set to ""
	 */
	@Override
	public void setQbeRowOperator(int rix, String op)
	{
		if (op == null)
			op = "";
		if (!(op instanceof String))
		{
			System.err.println("Bad argument to setQbeRowOperator() : \"" + op + "\"");
			throw new IllegalArgumentException();
		}
		qbeRowOperators.set(rix, op);
	}

	/**
	 * Can be used in call to setQbeRowOperator().
	 */
	@Override
	public String[] getPossibleQbeRowOperators()
	{
		return POSSIBLE_QBE_OPERATORS;
	}

	@Override
	public String getQbeFilter()
	{
		return dynamicFilters.get(QBE_FILTER_LEVEL);
	}
	@Override
	public String getQbeFilterDescription()
	{
		return filterDescriptions.get(QBE_FILTER_LEVEL);
	}

	@Override
	public void setNumberOfQbeRows(int num_qbe_rows)
	{
		setNumberOfQbeRows(num_qbe_rows, true);
	}
	protected void setNumberOfQbeRows(int num_qbe_rows, boolean fire_change_events)
	{
		synchronized (pageData)
		{
			int orig_num_qbe_rows = numQbeRows;
			if (num_qbe_rows > orig_num_qbe_rows)
			{
				for (int ix = num_qbe_rows-orig_num_qbe_rows-1; ix >= 0; ix--)
				{
					pageData.add(orig_num_qbe_rows, new Object[fieldInfo.length]);
					if (qbeRowOperators.isEmpty())
						qbeRowOperators.add("");
					else
						qbeRowOperators.add("AND");
				}
				numQbeRows = num_qbe_rows;
				if (fire_change_events)
					fireTableRowsInserted(orig_num_qbe_rows, numQbeRows-1);
			}
			else if (num_qbe_rows < numQbeRows)
			{
				while (numQbeRows > num_qbe_rows)
				{
					numQbeRows--;
					pageData.remove(numQbeRows);
					qbeRowOperators.remove(numQbeRows);
				}
				if (fire_change_events)
					fireTableRowsDeleted(numQbeRows, orig_num_qbe_rows-1);
			}
		}
	}
	@Override
	public int addQbeRow()
	{
		setNumberOfQbeRows(getNumberOfQbeRows()+1);
		return getLastQbeRowIndex();
	}
	/**
	 * @throws IllegalArgumentException
	 */
	@Override
	public void removeQbeRow(int qbe_rix)
	{
		synchronized (pageData)
		{
			if (!isQbeRow(qbe_rix))
				throw new IllegalArgumentException(qbe_rix + " not a qbe row");
			numQbeRows--;
			qbeRowOperators.remove(qbe_rix);
			pageData.remove(qbe_rix);
			fireTableRowsDeleted(qbe_rix, qbe_rix);
		}
	}

	// insert row manglers...

	/**
	 * The insert rows are the last rows of the pageData.
	 */
	@Override
	public boolean isInsertRow(int row_ix)
	{
		if (numInsertRows > 0 && row_ix >= pageData.size() - numInsertRows && row_ix < pageData.size())
			return true;
		else
			return false;
	}

	/**
	 * Returns copies of the insert rows; empty if there are none.
	 */
	public List<Object[]> getInsertRowsCopy()
	{
		List<Object[]> insert_rows = new ArrayList<Object[]>(numInsertRows);
		if (numInsertRows > 0)
		{
			for (int ix = getFirstInsertRowIndex(); ix <= getLastInsertRowIndex(); ix++)
				insert_rows.add((Object[])pageData.get(ix).clone());
			return insert_rows;
		}
		else
			return insert_rows;
	}
	@Override
	public int getNumberOfInsertRows()
	{
		return numInsertRows;
	}
	@Override
	public int getFirstInsertRowIndex()
	{
		if (numInsertRows == 0)
			return -1;
		else
			return pageData.size() - numInsertRows;
	}
	@Override
	public int getLastInsertRowIndex()
	{
		if (numInsertRows == 0)
			return -1;
		else
			return pageData.size() - 1;
	}

	/**
	 * Adds an insert row filled with the insert row default values, if any.
	 * @return the index of the new row
	 */
	@Override
	public int addInsertRow()
	{
		return addInsertRow(true);
	}
	public int addInsertRow(boolean fire_table_rows_inserted)
	{
		synchronized (pageData)
		{
			int new_row_ix;
			if (!insertsAllowed)
				throw new RuntimeException("Inserts not allowed");
			Object[] new_ins_row = new Object[fieldInfo.length];
			if (newInsertRowTemplate != null)
				for (int i = fieldInfo.length-1; i >= 0; i--)
					new_ins_row[i] = newInsertRowTemplate[i];

			pageData.add(new_ins_row);
			new_row_ix = pageData.size()-1;
			numInsertRows++;
			if (fire_table_rows_inserted)
				fireTableRowsInserted(new_row_ix, new_row_ix);
			return new_row_ix;
		}
	}

	/**
	 * Sets the default value of the column for new insert rows, and fills it into
	 * the empty cells of the column in the existing insert rows.
	 */
	@Override
	public void setInsertRowDefaultValue(int cix, Object val)
	{
		if (newInsertRowTemplate == null)
			newInsertRowTemplate = new Object[fieldInfo.length];
		newInsertRowTemplate[cix] = val;

		// fill in any blank fields in the insert rows with the
		// non-null default!
		if (val != null && getFirstInsertRowIndex() != -1)
		{
			for (int rix = getFirstInsertRowIndex(); rix <= getLastInsertRowIndex(); rix++)
				if (getValueAt(rix, cix) == null)
					setValueAt(val, rix, cix);
		}
	}

	/**
	 * Clears all insert row default values.
	 */
	@Override
	public void clearInsertRowDefaultValues()
	{
		newInsertRowTemplate = null;
	}

	@Override
	public void removeInsertRow(int row_ix) throws IllegalArgumentException
	{
		removeInsertRow(row_ix, true);
	}
	public void removeInsertRow(int row_ix, boolean fire_change_event) throws IllegalArgumentException
	{
		synchronized (pageData)
		{
			if (!isInsertRow(row_ix))
				throw new IllegalArgumentException(row_ix + " not an insert row");
			pageData.remove(row_ix);
			numInsertRows--;
			if (fire_change_event)
				fireTableRowsDeleted(row_ix, row_ix);
		}
	}
	@Override
	public void setNumberOfInsertRows(int desired_num)
	{
		setNumberOfInsertRows(desired_num, true);
	}
	protected void setNumberOfInsertRows(int desired_num, boolean first_change_events)
	{
		synchronized (pageData)
		{
			int orig_num_insert_rows = numInsertRows;
			int orig_last_insrix = getLastInsertRowIndex();
			if (desired_num > orig_num_insert_rows)
			{
				for (int ix = desired_num - orig_num_insert_rows-1; ix >= 0; ix--)
					addInsertRow(false);
				if (first_change_events)
					fireTableRowsInserted(orig_last_insrix + 1, getLastInsertRowIndex());
			}
			else if (desired_num < numInsertRows)
			{
				while (numInsertRows > desired_num)
					removeInsertRow(getLastInsertRowIndex(), false);
				if (first_change_events)
					fireTableRowsDeleted(getLastInsertRowIndex()+1, orig_last_insrix);
			}
		}
	}

	// data row methods

	@Override
	public boolean isDataRow(int row_ix)
	{
		if (row_ix >= numQbeRows && row_ix < pageData.size() - numInsertRows)
			return true;
		else
			return false;
	}

	@Override
	public int getFirstDataRowIndex()
	{
		int row_count = getRowCount();
		if (row_count > numQbeRows + numInsertRows)
			return numQbeRows;
		else
			return -1;
	}
	@Override
	public int getLastDataRowIndex()
	{
		int row_count = getRowCount();
		if (row_count > getNumberOfQbeRows() + numInsertRows)
			return row_count-1-numInsertRows;
		else
			return -1;
	}
	public int getNumberOfDataRows()
	{
		int last_ix = getLastDataRowIndex();
		if (last_ix == -1)
			return 0;
		else
			return last_ix - getFirstDataRowIndex() + 1;
	}

	// Page size data methods

	@Override
	public int getPageSize()
	{
		return pageSize;
	}
	@Override
	public void setPageSize(int page_size)
	{
		pageSize = page_size;
	}
	@Override
	public long getFirstRowNumberInResultSet()
	{
		return firstRowNumInPageData;
	}

	// filter methods

	@Override
	public String getFilter(int level)
	{
		if ((firstUserFilterIndex + level) >= dynamicFilters.size())
			return null;
		else
			return dynamicFilters.get(firstUserFilterIndex + level);
	}
	@Override
	public String getFilterDescription(int level)
	{
		if ((firstUserFilterIndex + level) >= dynamicFilters.size())
			return null;
		else
			return filterDescriptions.get(firstUserFilterIndex + level);
	}
	@Override
	public void setFilter(int level, String filter_source, String description)
	{
		level += firstUserFilterIndex;
		int growth_needed = level - dynamicFilters.size() + 1;
		while (growth_needed > 0)
		{
			dynamicFilters.add(null);
			filterDescriptions.add(null);
			growth_needed--;
		}

		if (filter_source != null && filter_source.trim().length() == 0)
			filter_source = null;
		dynamicFilters.set(level, filter_source);
		filterDescriptions.set(level, description);
	}
	@Override
	public final void setFilter(int level, String filter_source)
	{
		setFilter(level, filter_source, null);
	}
	@Override
	public int getNumberOfFilterLevels()
	{
		return dynamicFilters.size() - firstUserFilterIndex;
	}
	/**
	 * Returns a WHERE clause filter matching the column against any of the
	 * given strings.
	 * @param fold_case whether the comparison ignores case.
	 * @throws SQLException if there is a problem inserting the items
	 * into the scratch values table.
	 */
	@Override
	public String createAlternativesFilter(int cix, Set<String> alternative_strs, boolean fold_case) throws SQLException
	{
		boolean case_sensitive = !fold_case;
		FilterCellValue filter_cell_value =
			new FilterCellValue(FilterCellValue.Operator.IN_LIST, alternative_strs, case_sensitive);
		return getSQLConditionFor(filter_cell_value, cix);
	}

	// Protected helper funcs

	/**
	 * Escapes the LIKE wildcards '%' and '_' with the given escape character.
	 */
	protected String escapeSQLLikeExpressionWildcards(String string_val, char escape_char)
	{
		string_val = string_val.replaceAll("%", escape_char + "%");
		return string_val.replaceAll("_", escape_char + "_");
	}

	protected void disposeLoadingResultSetAndStatement()
	{
		if (processedResultSetForPaging != null)
		{
			try
			{
				processedResultSetForPaging.close();
			}
			catch (SQLException se)
			{
			}
			try
			{
				if (processedResultSetForPaging.getStatement() != null)
					processedResultSetForPaging.getStatement().close();
			}
			catch (SQLException se)
			{
			}
		}
	}

	protected static Field[] appendDynamicFields(Field[] fields, List<String> dyn_fieldnames)
	{
		dyn_fieldnames = new ArrayList<String>(dyn_fieldnames);
		// skip dynamic field names that are already present in the fields.
		for (int cix = fields.length-1; cix >= 0; cix--)
			if (fields[cix].isDynamic())
				if (dyn_fieldnames.contains(fields[cix].dynamicFieldName()))
					dyn_fieldnames.remove(fields[cix].dynamicFieldName());
		// deep copy of the passed-in fields
		Field[] new_field_info = new Field[fields.length + dyn_fieldnames.size()];
		for (int cix = fields.length-1; cix >= 0; cix--)
			new_field_info[cix] = (Field)fields[cix].clone();
		Iterator<String> dyn_fieldname_it = dyn_fieldnames.iterator();
		for (int i = 0; i < dyn_fieldnames.size(); i++)
		{
			String dyn_fieldname = dyn_fieldname_it.next();
			new_field_info[i+fields.length] =
				new Field(dyn_fieldname, dyn_fieldname, false, java.sql.Types.VARCHAR, 2000, 0,
					false,  // not calculated
					false,  // not hidden
					true,  // dynamic
					false,  // key
					null, null, null);
		}
		return new_field_info;
	}
}  // end of DefaultDatabaseTableModel
