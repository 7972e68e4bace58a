package NCTR.database;

import NCTR.util.Func;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for building SQL text (literals, IN lists, timestamps, names),
 * for taking apart the main clauses of a SELECT statement, and for running a
 * query and writing its results to text or Excel files.
 */
public class SQLUtils
{
	/** Most values Oracle allows in one IN list. */
	private static final int MAX_IN_LIST_VALUES = 1000;

	/** Most characters Oracle allows in an identifier. */
	private static final int MAX_IDENTIFIER_LENGTH = 30;

	private SQLUtils() {}

	/**
	 * Doubles each single quote, so the text can be placed between single quotes
	 * as an SQL string literal.
	 */
	public static String escapeQuotes(String str)
	{
		if (str == null || str.indexOf('\'') == -1)
			return str;
		return str.replace("'", "''");
	}

	/**
	 * Returns a condition that is true when the field expression has one of the
	 * given values, e.g. "h.expid IN (1,2,3)". String values are quoted, other
	 * values written as they are. Lists longer than Oracle allows are split into
	 * several IN lists joined by OR; callers put the condition in parentheses.
	 */
	public static String sqlInList(String field_expr, Collection<?> vals)
	{
		return sqlInList(field_expr, vals, null);
	}

	/**
	 * As sqlInList(String,Collection), with every value quoted (quote true) or
	 * none (quote false).
	 */
	public static String sqlInList(String field_expr, Collection<?> vals, boolean quote)
	{
		return sqlInList(field_expr, vals, Boolean.valueOf(quote));
	}

	private static String sqlInList(String field_expr, Collection<?> vals, Boolean quote)
	{
		StringBuilder buf = new StringBuilder();
		List<Object> chunk = new ArrayList<Object>(Math.min(vals.size(), MAX_IN_LIST_VALUES));
		Iterator<?> it = vals.iterator();
		do
		{
			chunk.clear();
			while (it.hasNext() && chunk.size() < MAX_IN_LIST_VALUES)
				chunk.add(it.next());
			if (buf.length() > 0)
				buf.append(" OR ");
			buf.append(field_expr).append(" IN ").append(sqlLiteralListFrom(chunk, quote));
		} while (it.hasNext());
		return buf.toString();
	}

	/**
	 * Returns a parenthesised list of SQL literals for the values, e.g. "(1,2,3)"
	 * or "('a','b')": String values are quoted, other values written as they are.
	 */
	public static String sqlLiteralListFrom(Collection<?> vals)
	{
		return sqlLiteralListFrom(vals, null);
	}

	/**
	 * As sqlLiteralListFrom(Collection), with every value quoted (quote true) or
	 * none (quote false).
	 */
	public static String sqlLiteralListFrom(Collection<?> vals, boolean quote)
	{
		return sqlLiteralListFrom(vals, Boolean.valueOf(quote));
	}

	private static String sqlLiteralListFrom(Collection<?> vals, Boolean quote)
	{
		StringBuilder buf = new StringBuilder("(");
		boolean first = true;
		for (Object val : vals)
		{
			if (first)
				first = false;
			else
				buf.append(',');
			if (val == null)
				buf.append("NULL");
			else if (quote != null ? quote.booleanValue() : val instanceof CharSequence || val instanceof Character)
				buf.append('\'').append(escapeQuotes(val.toString())).append('\'');
			else
				buf.append(val.toString());
		}
		buf.append(')');
		return buf.toString();
	}

	/** Whether the java.sql.Types type is a numeric one. */
	public static boolean isJdbcTypeNumeric(int jdbc_type)
	{
		switch (jdbc_type)
		{
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.INTEGER:
			case Types.NUMERIC:
			case Types.REAL:
			case Types.SMALLINT:
			case Types.TINYINT:
				return true;
			default:
				return false;
		}
	}

	/** Whether the java.sql.Types type is a character one. */
	public static boolean isJdbcTypeChar(int jdbc_type)
	{
		switch (jdbc_type)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
				return true;
			default:
				return false;
		}
	}

	/** The SQL name of the java.sql.Types type, e.g. "VARCHAR". */
	public static String jdbcTypeToString(int jdbc_type)
	{
		try
		{
			return JDBCType.valueOf(jdbc_type).getName();
		}
		catch (IllegalArgumentException iae)
		{
			return "UNKNOWN(" + jdbc_type + ")";
		}
	}

	/** The name without any qualifier, e.g. "name" for "s.name" or "schema.table.name". */
	public static String unqualify(String name)
	{
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** The name without its first qualifier, e.g. "table" for "schema.table". */
	public static String chopSchemaFromFront(String name)
	{
		return name.substring(name.indexOf('.') + 1);
	}

	/** A JDBC timestamp escape for the date, e.g. "{ts '2024-01-31 13:05:00.000'}". */
	public static String jdbcTimeStampStringFromDate(Date date)
	{
		return "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) + "'}";
	}

	/** An SQL timestamp literal for the date, e.g. "TIMESTAMP '2024-01-31 13:05:00.000'". */
	public static String sqlTimeStampFromDate(Date date)
	{
		return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) + "'";
	}

	/**
	 * Returns a column name usable in SQL made from any text: quoted (quote true)
	 * the text between double quotes, without double quotes of its own; else an
	 * unquoted identifier, with each run of characters other than letters, digits
	 * and '_' replaced by one '_' and a leading non-letter preceded by "C".
	 * Either way at most 30 characters of name are kept.
	 */
	public static String toLegalColumnName(String name, boolean quote)
	{
		String legal;
		if (quote)
			legal = name.replace("\"", "");
		else
		{
			legal = name.trim().replaceAll("[^A-Za-z0-9_]+", "_");
			if (legal.length() == 0 || !Character.isLetter(legal.charAt(0)))
				legal = "C" + legal;
		}
		if (legal.length() > MAX_IDENTIFIER_LENGTH)
			legal = legal.substring(0, MAX_IDENTIFIER_LENGTH);
		return quote ? "\"" + legal + "\"" : legal;
	}

	/** Whether the data source text is a query (as opposed to a table name). */
	public static boolean isQuery(String data_source)
	{
		return QUERY_START_PATTERN.matcher(data_source).lookingAt();
	}

	private static final Pattern QUERY_START_PATTERN = Pattern.compile("\\s*\\(?\\s*(SELECT|WITH)\\b", Pattern.CASE_INSENSITIVE);

	/** A query counting the rows of the given query. */
	public static String countStarQueryFrom(String query)
	{
		return "SELECT COUNT(*) FROM (" + query + ")";
	}

	/**
	 * Runs the (single value) query of the prepared statement, e.g. the next value
	 * of a sequence, and returns the value of its first row.
	 */
	public static long fetchSingleLong(PreparedStatement pstmt) throws SQLException
	{
		ResultSet rs = pstmt.executeQuery();
		try
		{
			if (!rs.next())
				throw new SQLException("Query returned no rows, a single value was expected.");
			return rs.getLong(1);
		}
		finally
		{
			rs.close();
		}
	}

	/**
	 * Runs the query and returns an iterator over its rows, each turned into a
	 * value by the row mapper as the iterator reaches it. The statement is closed
	 * when the last row has been read.
	 */
	public static <T> Iterator<T> queryResultsIterator(String sql, final Func<ResultSet,T> row_mapper, Connection conn)
		throws SQLException
	{
		final Statement stmt = conn.createStatement();
		final ResultSet rs;
		try
		{
			rs = stmt.executeQuery(sql);
		}
		catch (SQLException se)
		{
			stmt.close();
			throw se;
		}
		return new Iterator<T>() {
			Boolean hasNextRow = null;

			public boolean hasNext()
			{
				if (hasNextRow == null)
				{
					try
					{
						hasNextRow = Boolean.valueOf(rs.next());
						if (!hasNextRow.booleanValue())
							stmt.close();
					}
					catch (SQLException se)
					{
						throw new RuntimeException(se);
					}
				}
				return hasNextRow.booleanValue();
			}

			public T next()
			{
				if (!hasNext())
					throw new NoSuchElementException();
				hasNextRow = null;
				return row_mapper.apply(rs);
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/////////////////////////////////////////////////////////////////
	// Taking apart a SELECT statement

	/**
	 * Index of the WHERE keyword of the main (outermost) query, or -1 when the
	 * main query has none. Keywords in subqueries, string literals, quoted names
	 * and comments are not counted.
	 */
	public static int findMainWhereKeywordIn(String sql)
	{
		List<Integer> ixs = topLevelKeywordIndexes(sql, "WHERE");
		return ixs.isEmpty() ? -1 : ixs.get(0).intValue();
	}

	/**
	 * Index of the ORDER (BY) keyword of the main (outermost) query, or -1 when the
	 * main query has no ORDER BY clause.
	 */
	public static int findMainOrderByKeywordIn(String sql)
	{
		List<Integer> ixs = topLevelKeywordIndexes(sql, "ORDER");
		for (int i = ixs.size() - 1; i >= 0; i--)
		{
			int after_order = ixs.get(i).intValue() + "ORDER".length();
			Matcher m = ORDER_BY_REST_PATTERN.matcher(sql);
			m.region(after_order, sql.length());
			if (m.lookingAt())
				return ixs.get(i).intValue();
		}
		return -1;
	}

	private static final Pattern ORDER_BY_REST_PATTERN = Pattern.compile("\\s+BY\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * Returns the (expression, alias) pair of each field of the select list of the
	 * main query, the alias null when the field has none; aliases are given as
	 * written, with any double quotes. Returns null when the text is not a SELECT
	 * statement with a FROM clause.
	 * @exception ParseException when the parentheses are unbalanced
	 */
	public static List<Pair<String,String>> parseSelectFieldsFromSQL(String sql) throws ParseException
	{
		return parseSelectFieldsFromSQL(sql, true);
	}

	/**
	 * As parseSelectFieldsFromSQL(String); when retain_alias_quotes is false, the
	 * double quotes around quoted aliases are removed.
	 */
	public static List<Pair<String,String>> parseSelectFieldsFromSQL(String sql, boolean retain_alias_quotes) throws ParseException
	{
		if (!parenthesesBalanced(sql))
			throw new ParseException("Unbalanced parentheses", 0);
		List<Integer> select_ixs = topLevelKeywordIndexes(sql, "SELECT");
		List<Integer> from_ixs = topLevelKeywordIndexes(sql, "FROM");
		if (select_ixs.isEmpty())
			return null;
		int start_ix = select_ixs.get(0).intValue() + "SELECT".length();
		int end_ix = -1;
		for (Integer from_ix : from_ixs)
		{
			if (from_ix.intValue() > start_ix)
			{
				end_ix = from_ix.intValue();
				break;
			}
		}
		if (end_ix == -1)
			return null;

		// split the select list at its top level commas
		List<String> field_specs = new ArrayList<String>();
		int depth = 0, field_start = start_ix;
		for (int ix = start_ix; ix < end_ix; ix++)
		{
			int skip_to = skipQuotedOrComment(sql, ix);
			if (skip_to != ix)
			{
				ix = skip_to - 1;
				continue;
			}
			char c = sql.charAt(ix);
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (c == ',' && depth == 0)
			{
				field_specs.add(sql.substring(field_start, ix));
				field_start = ix + 1;
			}
		}
		field_specs.add(sql.substring(field_start, end_ix));

		List<Pair<String,String>> fields = new ArrayList<Pair<String,String>>(field_specs.size());
		for (int i = 0; i < field_specs.size(); i++)
		{
			String spec = stripComments(field_specs.get(i)).trim();
			if (i == 0)
			{
				Matcher m = SELECT_QUANTIFIER_PATTERN.matcher(spec);
				if (m.lookingAt())
					spec = spec.substring(m.end()).trim();
			}
			if (spec.length() == 0)
				throw new ParseException("Empty field in select list", start_ix);
			String expr = spec, alias = null;
			Matcher m = AS_ALIAS_PATTERN.matcher(spec);
			if (m.matches())
			{
				expr = m.group(1).trim();
				alias = m.group(2);
			}
			else
			{
				m = BARE_ALIAS_PATTERN.matcher(spec);
				if (m.matches() && !NOT_AN_ALIAS.contains(m.group(2).toUpperCase()) &&
					!m.group(1).trim().matches(".*(\\|\\||[-+*/=<>,(]|\\b(?i:AND|OR|NOT|IS|IN|LIKE|CASE|WHEN|THEN|ELSE|DISTINCT|UNIQUE|ALL|PRIOR))$"))
				{
					expr = m.group(1).trim();
					alias = m.group(2);
				}
			}
			if (alias != null && !retain_alias_quotes && alias.startsWith("\""))
				alias = alias.substring(1, alias.length() - 1);
			fields.add(Pair.make(expr, alias));
		}
		return fields;
	}

	private static final Pattern SELECT_QUANTIFIER_PATTERN = Pattern.compile("(DISTINCT|UNIQUE|ALL)\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern AS_ALIAS_PATTERN = Pattern.compile("(.*\\S)\\s+AS\\s*(\"[^\"]*\"|[A-Za-z_][\\w$#]*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern BARE_ALIAS_PATTERN = Pattern.compile("(.*[\\w)\"'*])\\s+(\"[^\"]*\"|[A-Za-z_][\\w$#]*)", Pattern.DOTALL);
	private static final List<String> NOT_AN_ALIAS = java.util.Arrays.asList("END", "NULL", "AND", "OR", "NOT", "ELSE", "THEN", "DESC", "ASC");

	/** The text without its comments (each comment replaced by a space). */
	private static String stripComments(String s)
	{
		StringBuilder buf = new StringBuilder();
		for (int ix = 0; ix < s.length(); ix++)
		{
			int skip_to = skipQuotedOrComment(s, ix);
			if (skip_to != ix)
			{
				if (s.charAt(ix) == '-' || s.charAt(ix) == '/')
					buf.append(' ');
				else
					buf.append(s, ix, skip_to);
				ix = skip_to - 1;
			}
			else
				buf.append(s.charAt(ix));
		}
		return buf.toString();
	}

	/**
	 * When a string literal, quoted name or comment starts at ix, the index just
	 * past its end (the text length when it is not closed); else ix.
	 */
	private static int skipQuotedOrComment(String s, int ix)
	{
		char c = s.charAt(ix);
		if (c == '\'' || c == '"')
		{
			int end = s.indexOf(c, ix + 1);
			return (end == -1) ? s.length() : end + 1;
		}
		if (c == '-' && s.startsWith("--", ix))
		{
			int end = s.indexOf('\n', ix);
			return (end == -1) ? s.length() : end + 1;
		}
		if (c == '/' && s.startsWith("/*", ix))
		{
			int end = s.indexOf("*/", ix + 2);
			return (end == -1) ? s.length() : end + 2;
		}
		return ix;
	}

	/** Whether each '(' outside literals, quoted names and comments has its ')'. */
	private static boolean parenthesesBalanced(String sql)
	{
		int depth = 0;
		for (int ix = 0; ix < sql.length() && depth >= 0; ix++)
		{
			int skip_to = skipQuotedOrComment(sql, ix);
			if (skip_to != ix)
				ix = skip_to - 1;
			else if (sql.charAt(ix) == '(')
				depth++;
			else if (sql.charAt(ix) == ')')
				depth--;
		}
		return depth == 0;
	}

	/**
	 * Indexes of the whole-word, case-insensitive occurrences of the keyword
	 * outside parentheses, literals, quoted names and comments, in text order.
	 */
	private static List<Integer> topLevelKeywordIndexes(String sql, String keyword)
	{
		List<Integer> ixs = new ArrayList<Integer>();
		int depth = 0, len = sql.length(), kw_len = keyword.length();
		for (int ix = 0; ix < len; ix++)
		{
			int skip_to = skipQuotedOrComment(sql, ix);
			if (skip_to != ix)
			{
				ix = skip_to - 1;
				continue;
			}
			char c = sql.charAt(ix);
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (depth == 0 && sql.regionMatches(true, ix, keyword, 0, kw_len) &&
					 (ix == 0 || !isIdentifierChar(sql.charAt(ix - 1))) &&
					 (ix + kw_len == len || !isIdentifierChar(sql.charAt(ix + kw_len))))
			{
				ixs.add(Integer.valueOf(ix));
				ix += kw_len - 1;
			}
		}
		return ixs;
	}

	private static boolean isIdentifierChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.';
	}

	/////////////////////////////////////////////////////////////////
	// Correlations

	/**
	 * Returns a query of the correlations between the values of two queries. The
	 * rows of the two queries are paired by equal values of the paired columns
	 * (first of each pair from query 1, second from query 2); before pairing, each
	 * query's values are averaged over the rows having the same values of its
	 * correlation generating columns and paired columns. One correlation is made
	 * for each combination of values of the correlation generating columns of both
	 * queries, which come first in the result, named by the given prefix and the
	 * column name without quotes (e.g. "AT/geneid"), followed by CORRELATION, a
	 * SIGNIFICANCE column when the method has a significance argument, and
	 * SAMPLE_COUNT, the number of value pairs.
	 * The correlation generating columns of query 2 may be null.
	 */
	public static String makeCorrelationQuery(String qry1,
	                                          List<String> corr_gen_cols1,
	                                          String output_cols_prefix1,
	                                          String val_col1,
	                                          String qry2,
	                                          List<String> corr_gen_cols2,
	                                          String output_cols_prefix2,
	                                          String val_col2,
	                                          List<Pair<String,String>> paired_cols,
	                                          CorrelationMethod corr_method)
	{
		List<String> paired_cols1 = new ArrayList<String>(), paired_cols2 = new ArrayList<String>();
		for (Pair<String,String> pc : paired_cols)
		{
			paired_cols1.add(pc.fst());
			paired_cols2.add(pc.snd());
		}
		StringBuilder qry = new StringBuilder("SELECT\n");
		List<String> group_by = new ArrayList<String>();
		for (String col : corr_gen_cols1)
		{
			qry.append("Q1.").append(col).append(" AS \"").append(output_cols_prefix1).append(stripDoubleQuotes(col)).append("\",\n");
			group_by.add("Q1." + col);
		}
		if (corr_gen_cols2 != null)
		{
			for (String col : corr_gen_cols2)
			{
				qry.append("Q2.").append(col).append(" AS \"").append(output_cols_prefix2).append(stripDoubleQuotes(col)).append("\",\n");
				group_by.add("Q2." + col);
			}
		}
		String sql_func = corr_method.getSQLFunction();
		qry.append("ROUND(").append(sql_func).append("(Q1.val,Q2.val),3) AS CORRELATION,\n");
		if (corr_method.getSignficanceArg() != null)
			qry.append("ROUND(").append(sql_func).append("(Q1.val,Q2.val,'").append(escapeQuotes(corr_method.getSignficanceArg())).append("'),5) AS SIGNIFICANCE,\n");
		qry.append("COUNT(*) AS SAMPLE_COUNT\n");
		qry.append("FROM\n");
		qry.append(averagedValuesQuery(qry1, corr_gen_cols1, paired_cols1, val_col1)).append(" Q1\n");
		qry.append("INNER JOIN\n");
		qry.append(averagedValuesQuery(qry2, corr_gen_cols2, paired_cols2, val_col2)).append(" Q2\n");
		qry.append("ON (");
		for (int i = 0; i < paired_cols1.size(); i++)
		{
			if (i > 0)
				qry.append(" AND ");
			qry.append("Q1.").append(paired_cols1.get(i)).append(" = Q2.").append(paired_cols2.get(i));
		}
		qry.append(")\n");
		if (!group_by.isEmpty())
		{
			qry.append("GROUP BY ");
			for (int i = 0; i < group_by.size(); i++)
				qry.append(i > 0 ? "," : "").append(group_by.get(i));
			qry.append('\n');
		}
		return qry.toString();
	}

	/** "(SELECT cols, AVG(val_col) val FROM (qry) GROUP BY cols)" */
	private static String averagedValuesQuery(String qry, List<String> corr_gen_cols, List<String> paired_cols, String val_col)
	{
		List<String> cols = new ArrayList<String>();
		if (corr_gen_cols != null)
			cols.addAll(corr_gen_cols);
		for (String col : paired_cols)
		{
			if (!cols.contains(col))
				cols.add(col);
		}
		StringBuilder cols_buf = new StringBuilder();
		for (int i = 0; i < cols.size(); i++)
			cols_buf.append(i > 0 ? "," : "").append(cols.get(i));
		return "(SELECT " + cols_buf + ", AVG(" + val_col + ") val\n" +
			"  FROM\n" +
			"  (" + qry.replaceAll("\n", "\n    ") + "  )\n" +
			"  GROUP BY " + cols_buf + "\n" +
			")";
	}

	private static String stripDoubleQuotes(String s)
	{
		return (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) ? s.substring(1, s.length() - 1) : s;
	}

	/////////////////////////////////////////////////////////////////
	// Exporting query results

	/**
	 * Runs the query and writes its results as lines of text, a line of column
	 * names first.
	 *
	 * @param col_names the names for the header line; null for the result's column names
	 * @param col_nums the (1 based) result columns to write, in order; null for all
	 * @param sep_str the separator between values; its first character is replaced by
	 *        a space within values, as are line breaks
	 * @param dfmt formats date values
	 * @param post_processor if not null, gives the value to write for each value
	 *        (with its 1 based row number and index within the written columns)
	 * @param prog_dlg if not null, told of the progress; when it is cancelled the
	 *        export stops
	 */
	public static void exportSQLResultsPlainText(String sql_query,
	                                             Connection conn,
	                                             List<String> col_names,
	                                             int[] col_nums,
	                                             BufferedWriter os,
	                                             String sep_str,
	                                             DateFormat dfmt,
	                                             ValueProcessor post_processor,
	                                             ProgressDialog prog_dlg)
		throws SQLException, IOException
	{
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql_query);
			ResultSetMetaData rsmd = rs.getMetaData();
			if (col_nums == null)
			{
				col_nums = new int[rsmd.getColumnCount()];
				for (int ix = 0; ix < col_nums.length; ix++)
					col_nums[ix] = ix + 1;
			}
			if (col_names == null)
			{
				col_names = new ArrayList<String>(col_nums.length);
				for (int cnum : col_nums)
					col_names.add(rsmd.getColumnLabel(cnum));
			}
			if (prog_dlg != null && prog_dlg.isCanceled())
				return;
			writeLine(col_names, os, sep_str, dfmt);

			List<Object> vals = new ArrayList<Object>(col_nums.length);
			int row_num = 1;
			while (rs.next())
			{
				if (row_num % 10 == 0 && prog_dlg != null)
				{
					if (prog_dlg.isCanceled())
						return;
					prog_dlg.post("Exported: " + row_num + " rows");
				}
				vals.clear();
				for (int vcix = 0; vcix < col_nums.length; vcix++)
				{
					Object val = rs.getObject(col_nums[vcix]);
					if (post_processor != null)
						val = post_processor.processValue(val, row_num, vcix);
					vals.add(val);
				}
				writeLine(vals, os, sep_str, dfmt);
				row_num++;
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
			os.flush();
		}
	}

	/**
	 * Runs the query and writes its results as lines of text, a line of the given
	 * column names first. Each row of values (all result columns) is first given to
	 * the row processor, if any, and the values it returns are written.
	 */
	public static void exportSQLResultsPlainText(String sql_query,
	                                             Connection conn,
	                                             List<String> col_names,
	                                             BufferedWriter os,
	                                             String sep_str,
	                                             DateFormat dfmt,
	                                             RowProcessor row_processor,
	                                             ProgressDialog prog_dlg)
		throws SQLException, IOException
	{
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql_query);
			int num_cols = rs.getMetaData().getColumnCount();
			if (col_names == null)
			{
				col_names = new ArrayList<String>(num_cols);
				for (int cnum = 1; cnum <= num_cols; cnum++)
					col_names.add(rs.getMetaData().getColumnLabel(cnum));
			}
			if (prog_dlg != null && prog_dlg.isCanceled())
				return;
			writeLine(col_names, os, sep_str, dfmt);

			int row_num = 1;
			while (rs.next())
			{
				if (row_num % 10 == 0 && prog_dlg != null)
				{
					if (prog_dlg.isCanceled())
						return;
					prog_dlg.post("Exported: " + row_num + " rows");
				}
				List<Object> vals = new ArrayList<Object>(num_cols);
				for (int cnum = 1; cnum <= num_cols; cnum++)
					vals.add(rs.getObject(cnum));
				if (row_processor != null)
					vals = row_processor.processRow(vals, row_num);
				writeLine(vals, os, sep_str, dfmt);
				row_num++;
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
			os.flush();
		}
	}

	private static void writeLine(List<?> vals, BufferedWriter os, String sep_str, DateFormat dfmt)
		throws IOException
	{
		for (int ix = 0; ix < vals.size(); ix++)
		{
			if (ix > 0)
				os.write(sep_str);
			Object val = vals.get(ix);
			if (val == null)
				continue;
			String str_val;
			if (val instanceof Date)
				str_val = (dfmt != null) ? dfmt.format((Date)val) : val.toString();
			else
				str_val = val.toString();
			str_val = str_val.replace('\r', ' ').replace('\n', ' ');
			if (sep_str.length() > 0)
				str_val = str_val.replace(sep_str.charAt(0), ' ');
			os.write(str_val);
		}
		os.write('\n');
	}

	/**
	 * Runs the query and writes its results as an Excel workbook (one sheet, a row
	 * of column names first when col_names is not null) to the stream, which is
	 * closed afterwards.
	 *
	 * @param col_nums the (1 based) result columns to write, in order
	 * @param separator_str not used (kept for symmetry with the plain text export)
	 * @param dfmt not used: dates are written as Excel dates
	 */
	public static void exportSQLResultsToExcel(String sql_query,
	                                           Connection conn,
	                                           String[] col_names,
	                                           int[] col_nums,
	                                           OutputStream os,
	                                           String separator_str,
	                                           DateFormat dfmt,
	                                           ProgressDialog prog_dlg)
		throws SQLException, IOException, UserCanceledException
	{
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			stmt.setFetchSize(200);
			ResultSet rs = stmt.executeQuery(sql_query);
			if (prog_dlg != null)
				prog_dlg.post("Exporting data");
			new ExcelWriterDelegate().writeExcelOutput(rs, col_names, col_nums, os, prog_dlg);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/////////////////////////////////////////////////////////////////
	// Nested types

	/** Replaces the values of a result row before they are exported. */
	public interface RowProcessor
	{
		/** Given one row's values and its (1 based) row number, returns the values to write. */
		List<Object> processRow(List<Object> row_vals, int row_num);
	}

	/** Replaces single values of a result before they are exported. */
	public interface ValueProcessor
	{
		/** Returns the value to write in place of the given value of that row and column. */
		Object processValue(Object val, int row_num, int col_ix);
	}

	/**
	 * A correlation method: the SQL aggregate function computing it, its name for
	 * display and the argument (if any) making the function return the
	 * significance of the correlation instead.
	 */
	public static class CorrelationMethod
	{
		String sqlFunction;
		String methodName;
		String sigSupplArg;

		public CorrelationMethod(String sql_func, String name, String sig_suppl_arg)
		{
			sqlFunction = sql_func;
			methodName = name;
			sigSupplArg = sig_suppl_arg;
		}

		public String getSQLFunction()
		{
			return sqlFunction;
		}

		public String getSignficanceArg()
		{
			return sigSupplArg;
		}

		public String toString()
		{
			return methodName;
		}

		/** Pearson, Spearman and Kendall correlations (Oracle's CORR, CORR_S, CORR_K). */
		public static List<CorrelationMethod> getCommmonMethods()
		{
			List<CorrelationMethod> methods = new ArrayList<CorrelationMethod>();
			methods.add(new CorrelationMethod("CORR", "Pearson Correlation (Parametric)", null));
			methods.add(new CorrelationMethod("CORR_S", "Spearman rho correlation (Non-Parametric)", "TWO_SIDED_SIG"));
			methods.add(new CorrelationMethod("CORR_K", "Kendall tau-b correlation (Non-Parametric)", "TWO_SIDED_SIG"));
			return methods;
		}
	}
}
