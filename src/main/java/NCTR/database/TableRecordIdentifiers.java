package NCTR.database;

import java.util.Date;
import java.util.List;

/** Class used to externalize table record identification data for passing around
	 *	to functions that have to identify records apart from those currrently being
	 *	viewed in a TableEdit.
	 */
public class TableRecordIdentifiers
{
	/**
	 * Each tuple holds one value per key field, in the same order as keyFieldNames.
	 */
	protected String tableName;
	protected List<String> keyFieldNames;
	protected List<List<Object>> keyValueTuples;

	public TableRecordIdentifiers(String table_name, List<String> key_field_names, List<List<Object>> key_val_tuples)
	{
		tableName = table_name;
		keyFieldNames = key_field_names;
		keyValueTuples = key_val_tuples;
	} // constructor

	public String getTableName()
	{
		return tableName;
	} // getTableName()

	public List<String> getKeyFieldNames()
	{
		return keyFieldNames;
	} // getKeyFieldNames()

	public List<List<Object>> getKeyValueTuples()
	{
		return keyValueTuples;
	} // getKeyValueTuples()

	public int getRecordCount()
	{
		return keyValueTuples.size();
	} // getRecordCount()

	/** Creates a SQL search condition for this instance identifying the rows
	 *	being modified.  If the table alias is specified, each key field name
	 *	will be prefaced with the alias; otherwise the field name will be used
	 *	alone.  Returns null if there are no records.
	 */
	public String asSQLCondition(String table_alias)
	{
		// With alias "t", keys (id, seq) and tuples [1, 5] and [2, null], the result is "(t.seq =
		// 5 AND t.id = 1) OR (t.seq IS NULL AND t.id = 2)".
		if(keyValueTuples.size() > 0)
		{
			StringBuilder str_buf = new StringBuilder();

			// conditions referring to parent table
			int num_rcds = getRecordCount();
			appendSQLConditionForTuple(str_buf, keyValueTuples.get(0), table_alias);
			// Pre-sizes the buffer from the first tuple's text: 10 records with a 20-character
			// first condition reserve 0.75 × 10 × 20 = 150 characters.
			int guess_buf_size = (int) (0.75 * num_rcds *str_buf.length());
			str_buf.ensureCapacity(guess_buf_size);
			for(int tix = 1; tix < num_rcds; tix++)
			{
				str_buf.append(" OR ");
				appendSQLConditionForTuple(str_buf, keyValueTuples.get(tix), table_alias);
			} // for each row having key of interest

			return str_buf.toString();
		} // if have any rows to identify
		else
		{
			return null;
		} // else no rows to identify
	} // asSQLCondition()

	protected void appendSQLConditionForTuple(StringBuilder id_buf, List<Object> tup, String table_alias)
	{
	  boolean first_item = true;
		
		id_buf.append('(');
		
		// Key fields are written last to first.
		for (int fix = tup.size() - 1; fix >= 0; --fix)
		{
			if(first_item)
			{
				first_item = false;
			} // if is first item
			else
			{
				id_buf.append(" AND ");
			} // else we have to "AND" items

			if(table_alias != null)
			{
				id_buf.append(table_alias);
				id_buf.append('.');
			} // if should include table reference in condition

			id_buf.append(keyFieldNames.get(fix));

			Object kval = tup.get(fix);
			// A null key becomes IS NULL, because "= NULL" never matches in SQL.
			if(kval == null)
			{
				id_buf.append(" IS NULL");
			} // if value is null
			else
			{
				id_buf.append(" = ");
				id_buf.append(valueAsSQLString(kval));
			} // get sql string for value
		} // for each key field of each record of interest

	  id_buf.append(')');
	} // appendSQLConditionForTuple()

	/**
	 * Null gives the literal NULL. Strings pass through SQLUtils.escapeQuotes and are wrapped in
	 * single quotes. Numbers use toString, and dates go through SQLUtils. Any other class throws
	 * IllegalArgumentException.
	 */
	public static String valueAsSQLString(Object val)
	{
		String ret_val;

		if(val == null)
		{
			ret_val = "NULL";
		} // if value is null
		else if(val instanceof String)
		{
			ret_val = "'" + SQLUtils.escapeQuotes((String) val) + "'";
		} // handle string
		else if(val instanceof Number)
		{
			ret_val = val.toString();
		} // handle number
		else if(val instanceof java.util.Date)
		{
			ret_val = SQLUtils.sqlTimeStampFromDate((java.util.Date) val);
		} // if value is a date
		else
		{
			// unhandled value class
			throw new IllegalArgumentException("SQL representation not supported for keys having class " + val.getClass());
		} // unrecognized class exception

		return ret_val;
	} // valueAsSQLString()

} // end class TableRecordIdentifiers
