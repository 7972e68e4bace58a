/*
 * Checks SQLUtils against a small expression table and a dose table, recreated before each test in
 * a fresh H2 in-memory database in Oracle mode. The tests cover IN-list building and chunking,
 * splitting SELECT fields with their aliases, locating the main WHERE and ORDER BY, a generated
 * per-gene correlation query run on the data, and plain-text, Excel and timestamp output.
 */
package NCTR.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import NCTR.util.Pair;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SQLUtilsTest
{
	Connection conn;

	@Before
	public void createData() throws Exception
	{
		// Without DB_CLOSE_DELAY the in-memory database disappears when the connection closes in
		// @After, so each test starts with fresh tables; NON_KEYWORDS=VALUE allows VALUE as a
		// column name.
		conn = DriverManager.getConnection("jdbc:h2:mem:sqlutils;MODE=Oracle;NON_KEYWORDS=VALUE");
		Statement stmt = conn.createStatement();
		stmt.execute("CREATE TABLE EXPR (GENEID VARCHAR2(10), STUDYID NUMBER(5), SUBJECTID VARCHAR2(10), VALUE NUMBER(10,3))");
		stmt.execute("CREATE TABLE TOX (STUDYID NUMBER(5), SUBJ VARCHAR2(10), DOSE NUMBER(10,3))");
		// gene G1 rises with the dose, G2 falls; subject S1 has two arrays (averaged)
		stmt.execute("INSERT INTO EXPR VALUES ('G1',1,'S1',1),('G1',1,'S1',3),('G1',1,'S2',4),('G1',1,'S3',6)," +
			"('G2',1,'S1',9),('G2',1,'S2',5),('G2',1,'S3',1)");
		// Study 2's subject S1 has a dose but no expression rows, so it joins nothing and the
		// sample count stays 3.
		stmt.execute("INSERT INTO TOX VALUES (1,'S1',10),(1,'S2',20),(1,'S3',30),(2,'S1',99)");
		stmt.close();
	}

	@After
	public void close() throws Exception
	{
		conn.close();
	}

	@Test
	public void inListsQuoteStringsAndSplitLongListsForOracle()
	{
		// Numbers are written bare; strings are quoted, with an embedded single quote doubled.
		assertEquals("h.expid IN (1,2,3)", SQLUtils.sqlInList("h.expid", Arrays.asList(1L, 2L, 3L)));
		assertEquals("hybname IN ('a','o''k')", SQLUtils.sqlInList("hybname", Arrays.asList("a", "o'k")));
		// The boolean alone decides quoting, whatever the element type.
		assertEquals("(1,2)", SQLUtils.sqlLiteralListFrom(Arrays.asList("1", "2"), false));
		assertEquals("('1','2')", SQLUtils.sqlLiteralListFrom(Arrays.asList(1, 2), true));

		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < 2500; i++)
			ids.add(i);
		// Oracle accepts at most 1000 items in one IN list, so 2500 ids become three OR-joined
		// lists: 0–999, 1000–1999 and 2000–2499.
		String cond = SQLUtils.sqlInList("id", ids);
		String[] parts = cond.split(" OR ");
		assertEquals(3, parts.length);
		assertTrue(parts[1].startsWith("id IN (1000,") && parts[1].endsWith(",1999)"));
		assertEquals("id IN (2000", parts[2].substring(0, 11));
	}

	@Test
	public void selectFieldsAreSplitAtTopLevelCommasWithTheirAliases() throws ParseException
	{
		// Each field comes back as an (expression, alias or null) pair. The hint and DISTINCT are
		// dropped; commas inside parentheses, quotes and CASE do not split fields; the alias is
		// found with or without AS, and a quoted alias keeps its quotes. Parsing ends at the first
		// top-level FROM, so the 'FROM' literal later has no effect.
		List<Pair<String,String>> flds = SQLUtils.parseSelectFieldsFromSQL(
			"SELECT /*+ FIRST_ROWS */ DISTINCT s.name, NVL(a, 'x,y') AS \"A b\", count(*) cnt, e.expid,\n" +
			" (SELECT max(v) FROM t WHERE t.id = s.id) mx, a || b, CASE WHEN q > 1 THEN 1 ELSE 0 END\n" +
			"FROM sample s, exp e WHERE s.x = 'FROM' ORDER BY 1");
		assertEquals(Arrays.asList(
			Pair.make("s.name", null),
			Pair.make("NVL(a, 'x,y')", "\"A b\""),
			Pair.make("count(*)", "cnt"),
			Pair.make("e.expid", null),
			Pair.make("(SELECT max(v) FROM t WHERE t.id = s.id)", "mx"),
			Pair.make("a || b", null),
			Pair.make("CASE WHEN q > 1 THEN 1 ELSE 0 END", null)), flds);

		// With false, the quoted alias comes back without its quotes; text that is not a SELECT
		// yields null.
		assertEquals("subject", SQLUtils.parseSelectFieldsFromSQL("select o.x as \"subject\" from o", false).get(0).snd());
		assertNull(SQLUtils.parseSelectFieldsFromSQL("EXP"));
		// An unbalanced parenthesis must raise ParseException; if parsing succeeds, the
		// AssertionError fails the test.
		try {
			SQLUtils.parseSelectFieldsFromSQL("select f(a, b from t");
			throw new AssertionError("unbalanced parentheses accepted");
		} catch (ParseException expected) {}
	}

	@Test
	public void mainWhereAndOrderBySkipSubqueriesLiteralsAndComments()
	{
		// Decoys include WHERE and ORDER BY inside subqueries, a line comment, and a string
		// literal; only the outer keywords count, and "order  by" with two spaces is still found.
		String sql = "select a, (select b from t2 where c = 1 order by b) from t -- where not\n" +
			"where name = 'x where y' and id in (select id from t3 where z > 0) order  by a";
		assertEquals(sql.indexOf("where name"), SQLUtils.findMainWhereKeywordIn(sql));
		assertEquals(sql.indexOf("order  by a"), SQLUtils.findMainOrderByKeywordIn(sql));
		// A keyword inside an identifier (where_col, ordered) does not match.
		assertEquals(-1, SQLUtils.findMainWhereKeywordIn("select x.where_col from t"));
		assertEquals(-1, SQLUtils.findMainOrderByKeywordIn("select ordered from t"));
		// A run of illegal characters becomes one underscore and a leading digit gets a C prefix:
		// "01 LB/ ALT DY=15" becomes C01_LB_ALT_DY_15.
		assertEquals("C01_LB_ALT_DY_15", SQLUtils.toLegalColumnName("01 LB/ ALT DY=15", false));
	}

	@Test
	public void correlationQueryCorrelatesAveragedValuesPerGene() throws Exception
	{
		SQLUtils.CorrelationMethod pearson = SQLUtils.CorrelationMethod.getCommmonMethods().get(0);
		// Expression rows are averaged per subject, then joined to dose rows on studyid = studyid
		// and subjectid = subj, and correlated per geneid. Output columns carry the prefixes, so
		// the label is "AT/geneid".
		String qry = SQLUtils.makeCorrelationQuery(
			"SELECT geneid, studyid, subjectid, value FROM EXPR", Collections.singletonList("geneid"), "AT/", "value",
			"SELECT studyid, subj, dose FROM TOX", null, "TOX/", "dose",
			Arrays.asList(Pair.make("studyid", "studyid"), Pair.make("subjectid", "subj")), pearson);
		// ORDER BY 1 fixes the gene order, G1 then G2.
		ResultSet rs = conn.createStatement().executeQuery(qry + " ORDER BY 1");
		assertEquals("AT/geneid", rs.getMetaData().getColumnLabel(1));
		assertTrue(rs.next());
		assertEquals("G1", rs.getString("AT/geneid"));
		// S1 averages to 2: (2,10) (4,20) (6,30) lie on a line
		assertEquals(1.0, rs.getDouble("CORRELATION"), 1e-9);
		assertEquals(3, rs.getInt("SAMPLE_COUNT"));
		assertTrue(rs.next());
		assertEquals("G2", rs.getString(1));
		// G2's values 9, 5, 1 against doses 10, 20, 30 fall on a straight line, giving −1.
		assertEquals(-1.0, rs.getDouble("CORRELATION"), 1e-9);
		assertTrue(!rs.next());
	}

	@Test
	public void exportWritesProcessedValuesAsTextAndRowsToExcel() throws Exception
	{
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);
		// Columns 1 and 2 (subj, dose) are exported under the given headers and studyid is left
		// out. The processor prefixes column 0 with the row number, which starts at 1, as "1:S1"
		// shows.
		SQLUtils.exportSQLResultsPlainText("SELECT subj, dose, studyid FROM TOX ORDER BY dose", conn,
			Arrays.asList("Subject", "Dose"), new int[] {1, 2}, bw, "\t", new SimpleDateFormat("MM/dd/yyyy"),
			new SQLUtils.ValueProcessor() {
				public Object processValue(Object val, int row_num, int col_ix) {
					return (col_ix == 0) ? row_num + ":" + val : val;
				}
			}, null);
		assertEquals("Subject\tDose\n1:S1\t10\n2:S2\t20\n3:S3\t30\n4:S1\t99\n", sw.toString());

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SQLUtils.exportSQLResultsToExcel("SELECT subj, dose FROM TOX ORDER BY dose", conn,
			new String[] {"Subject", "Dose"}, new int[] {1, 2}, os, "\t", null, null);
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(os.toByteArray())).getSheetAt(0);
		assertEquals("Dose", sheet.getRow(0).getCell(1).getStringCellValue());
		// Row 0 is the header, so the fourth data row, the largest dose (99), is sheet row 4.
		assertEquals(99.0, sheet.getRow(4).getCell(1).getNumericCellValue(), 0);

		// the timestamp text is accepted in SQL
		ResultSet rs = conn.createStatement().executeQuery("SELECT " +
			SQLUtils.jdbcTimeStampStringFromDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-31 13:05")) + ", " +
			SQLUtils.sqlTimeStampFromDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-01")) + " FROM DUAL");
		rs.next();
		// The minutes survive with zero seconds, and a date alone becomes midnight; both sides use
		// the default time zone.
		assertEquals("2024-01-31 13:05:00.0", rs.getTimestamp(1).toString());
		assertEquals("2024-02-01 00:00:00.0", rs.getTimestamp(2).toString());
	}
}
