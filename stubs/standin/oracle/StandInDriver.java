/*
 * Stands in for the Oracle server: a JDBC driver for URLs "jdbc:standin:oracle:<H2 database>"
 * that opens an embedded H2 database in Oracle mode, creates it from the shipped schema when
 * it is new, and hands every statement on to H2 through the OracleSql rewriting layer.
 */
package standin.oracle;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public class StandInDriver implements Driver {

	public static final String PREFIX = "jdbc:standin:oracle:";

	/** Settings H2 needs to read the program's Oracle SQL; a URL may override each. */
	private static final String[][] DEFAULTS = {
		{ "MODE", "Oracle" },
		{ "DEFAULT_NULL_ORDERING", "HIGH" },
		{ "NON_KEYWORDS", "KEY,VALUE,YEAR" },
	};

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The H2 URL a stand-in URL stands for. */
	static String h2Url(String url) {
		String rest = url.substring(PREFIX.length());
		String upper = rest.toUpperCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder("jdbc:h2:").append(rest);
		for (String[] kv : DEFAULTS)
			if (!upper.contains(";" + kv[0] + "="))
				sb.append(';').append(kv[0]).append('=').append(kv[1]);
		return sb.toString();
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String h2 = h2Url(url);
		Properties p = new Properties();
		if (info != null)
			p.putAll(info);
		String upper = h2.toUpperCase(Locale.ROOT);
		if (p.getProperty("user") == null && !upper.contains(";USER="))
			p.setProperty("user", "SA");
		if (p.getProperty("password") == null && !upper.contains(";PASSWORD="))
			p.setProperty("password", "");
		Connection h2conn = new org.h2.Driver().connect(h2, p);
		SchemaInstaller.ensureInstalled(h2conn);
		return StandInHandler.wrapConnection(h2conn, h2, p);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() { return 1; }

	@Override
	public int getMinorVersion() { return 0; }

	@Override
	public boolean jdbcCompliant() { return false; }

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
