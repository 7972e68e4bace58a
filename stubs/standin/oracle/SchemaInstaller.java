/*
 * Stands in for the Oracle server's installed schema: creates a new stand-in database from the
 * schema script shipped in the program's resources (NCTR/database/h2/schema.sql), and sets each
 * session's default schema and the schema search path that the Oracle logins gave.
 * The script's global temporary tables are made in each session as H2 local temporary tables:
 * as with Oracle's, their rows are seen only by the session that wrote them and go at commit
 * (ON COMMIT DELETE ROWS), and they are there in every session, also after a file database is reopened.
 *
 * Usage: java -cp <classes and H2> standin.oracle.SchemaInstaller <database path or stand-in URL>
 */
package standin.oracle;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

public final class SchemaInstaller {

	public static final String SCHEMA_SCRIPT = "NCTR/database/h2/schema.sql";

	/** The schemas unqualified names are looked up in, the program's main schema first. */
	static final String SEARCH_PATH = "ARRAYTRACKV2, GENEBANK, TKB, SNPTRACK, SDTM, HEPADB, CTPKB, TCKB, PUBLIC";

	private static final Pattern TEMPORARY_TABLE = Pattern.compile("(?is)CREATE\\s+GLOBAL\\s+TEMPORARY\\s+TABLE\\s+(.*?;)");

	/** The schema script without its global temporary tables, and those tables' DDL for each session. */
	private static String script;
	private static List<String> sessionTables;

	private SchemaInstaller() {}

	private static synchronized void loadScript() throws SQLException {
		if (script != null)
			return;
		String text;
		try (InputStream in = SchemaInstaller.class.getClassLoader().getResourceAsStream(SCHEMA_SCRIPT)) {
			if (in == null)
				throw new SQLException("schema script " + SCHEMA_SCRIPT + " not on the class path");
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SQLException(e);
		}
		List<String> tables = new ArrayList<>();
		Matcher m = TEMPORARY_TABLE.matcher(text);
		StringBuffer rest = new StringBuffer();
		while (m.find()) {
			// H2 keeps the rows of a temporary table over commits unless told otherwise, and has no ON COMMIT PRESERVE ROWS
			tables.add("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS "
				+ m.group(1).substring(0, m.group(1).length() - 1).replaceFirst("(?i)\\s*ON\\s+COMMIT\\s+PRESERVE\\s+ROWS\\s*$", ""));
			m.appendReplacement(rest, "");
		}
		m.appendTail(rest);
		sessionTables = tables;
		script = rest.toString();
	}

	static synchronized void ensureInstalled(Connection h2conn) throws SQLException {
		try (Statement st = h2conn.createStatement()) {
			boolean installed;
			try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES "
				+ "WHERE TABLE_SCHEMA = 'ARRAYTRACKV2' AND TABLE_NAME = 'SCHEMA_VERSION'")) {
				rs.next();
				installed = rs.getInt(1) > 0;
			}
			if (!installed) {
				boolean auto = h2conn.getAutoCommit();
				h2conn.setAutoCommit(true);
				loadScript();
				RunScript.execute(h2conn, new StringReader(script));
				h2conn.setAutoCommit(auto);
			}
			loadScript();
			for (String ddl : sessionTables)
				st.execute(ddl);
			st.execute("SET SCHEMA ARRAYTRACKV2");
			st.execute("SET SCHEMA_SEARCH_PATH " + SEARCH_PATH);
		}
	}

	public static void main(String[] args) throws SQLException {
		if (args.length != 1) {
			System.err.println("usage: java standin.oracle.SchemaInstaller <database path, e.g. /home/me/ArrayTrack/ARRAYTRACKV2>");
			System.exit(2);
		}
		String url = args[0].startsWith("jdbc:") ? args[0] : StandInDriver.PREFIX + args[0];
		try (Connection conn = DriverManager.getConnection(url)) {
			try (Statement st = conn.createStatement();
				 ResultSet rs = st.executeQuery("SELECT MAX(VNUM) FROM ARRAYTRACKV2.SCHEMA_VERSION")) {
				rs.next();
				System.out.println("Database " + url + " holds schema version " + rs.getString(1));
			}
		}
	}
}
