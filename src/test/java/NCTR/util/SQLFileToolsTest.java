/*
 * Runs the SQL file tools against an in-memory H2 database in Oracle mode holding a two-row GENE
 * table. Each test writes a script into a fresh temporary directory. It then runs a tool's main
 * method, or SQLUpdatesFileProcessor.process, on that script. Finally it checks the printed output
 * or reads the table back. The named database outlives its connections, so the table is created
 * before each test and must be dropped after it, or the next CREATE TABLE fails.
 */
package NCTR.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SQL file tools run as their command lines give them (ProcessSqlQueryFile,
 * SQLUpdatesFileProcessor) on an H2 database, and the update processing that
 * schema patches reuse.
 */
public class SQLFileToolsTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database open with no connection attached, so
	 * the tools' own connections to this URL see the same GENE table as conn.
	 */
	static final String URL = "jdbc:h2:mem:sqlfiles;MODE=Oracle;DB_CLOSE_DELAY=-1";
	Connection conn;
	File dir;

	@Before
	public void createTable() throws Exception
	{
		conn = DriverManager.getConnection(URL, "sa", "sa");
		conn.createStatement().execute("CREATE TABLE GENE (ID NUMBER(5) PRIMARY KEY, SYMBOL VARCHAR2(20))");
		conn.createStatement().execute("INSERT INTO GENE VALUES (1, 'TP53'), (2, 'BRCA1')");
		dir = java.nio.file.Files.createTempDirectory("sqlfiles").toFile();
	}

	@After
	public void dropTable() throws Exception
	{
		conn.createStatement().execute("DROP TABLE GENE");
		conn.close();
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	private File file(String name, String text) throws Exception
	{
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * Returns the symbols in ID order joined by single spaces, with the trailing space trimmed
	 * off.
	 */
	private String geneSymbols() throws Exception
	{
		ResultSet rs = conn.createStatement().executeQuery("SELECT SYMBOL FROM GENE ORDER BY ID");
		StringBuilder buf = new StringBuilder();
		while (rs.next())
			buf.append(rs.getString(1)).append(' ');
		return buf.toString().trim();
	}

	@Test
	public void queryFileRowsArePrintedWithConfigAtTopOfFile() throws Exception
	{
		// The script opens with a comment line, the driver class and a URL carrying user and
		// password. The first query spans two lines and ends at its semicolon, and the second
		// names a missing table.
		File f = file("q.sql", "# connection\norg.h2.Driver\n" + URL + ";USER=sa;PASSWORD=sa\n" +
			"SELECT ID, SYMBOL\n FROM GENE ORDER BY ID;\nSELECT * FROM NO_SUCH_TABLE;\n");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The tool writes to System.out, so output is captured here and the old stream restored in
		// finally even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			ProcessSqlQueryFile.main(new String[] {f.getPath()});
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed, printed.contains("1 TP53 \n2 BRCA1 \n--- 2 rcds returned ---"));
		// The failing query's error is printed along with the rows of the query before it.
		assertTrue(printed, printed.contains("Error: Table \"NO_SUCH_TABLE\" not found"));
	}

	@Test
	public void updatesAreRolledBackOnErrorOrCapturedPerStatement() throws Exception
	{
		File f = file("u.sql", "UPDATE GENE SET SYMBOL = 'TP53-a'\n WHERE ID = 1;\nINSERT INTO GENE VALUES (1, 'DUP');\n" +
			"INSERT INTO GENE VALUES (3, 'EGFR');\n");
		// The duplicate key on ID 1 makes the second statement fail. With -rollback_on_error,
		// nothing from the file remains afterwards, not even the UPDATE that ran first or the EGFR
		// row.
		SQLUpdatesFileProcessor.main(new String[] {"-rollback_on_error", f.getPath(), "org.h2.Driver", URL, "sa", "sa"});
		assertEquals("TP53 BRCA1", geneSymbols());

		// This time each statement gets its own result; the failed insert does not stop the third
		// one, and the changes stay visible on conn.
		List<SQLUpdatesFileProcessor.SQLUpdateResults> results = SQLUpdatesFileProcessor.process(f, false, conn);
		assertEquals(3, results.size());
		// The executed text keeps the line break but loses the continuation line's leading space
		// and the closing semicolon.
		assertEquals("UPDATE GENE SET SYMBOL = 'TP53-a'\nWHERE ID = 1", results.get(0).getExecutedSQL());
		assertEquals(1, results.get(0).getAffectedRecordCount());
		assertNotNull(results.get(1).getSQLException());
		assertNull(results.get(2).getSQLException());
		assertEquals("TP53-a BRCA1 EGFR", geneSymbols());
	}
}
