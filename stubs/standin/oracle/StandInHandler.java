/*
 * Stands in for the Oracle server: the JDBC objects the program gets from StandInDriver.
 * They hand every call on to H2 and add what the Oracle server does and H2 does not:
 * Oracle SQL rewritten by OracleSql, session settings blocks (ALTER SESSION) accepted,
 * ALTER USER ... IDENTIFIED BY ... REPLACE, and Blobs of a SELECT ... FOR UPDATE that
 * write their bytes back into the row (oracle.sql.BLOB, as the Oracle driver returns). Result sets
 * are oracle.jdbc.OracleResultSet objects, for the program's getBLOB calls. Closing a connection with
 * auto-commit off commits its open transaction, as the Oracle driver does (H2 would roll it back).
 * executeQuery of an INSERT, UPDATE or DELETE runs it and gives an empty result set, and a prepared
 * statement's executeQuery(sql) / execute(sql) / executeUpdate(sql) runs that SQL, as with Oracle.
 * Connections are oracle.jdbc.OracleConnection objects (setDefaultRowPrefetch gives the fetch size of
 * the statements made afterwards), and a column that is an untyped NULL is described as VARCHAR, as
 * Oracle describes it.
 */
package standin.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;

final class StandInHandler implements InvocationHandler {

	private static final Pattern SESSION_BLOCK = Pattern.compile(
		"(?is)\\s*(BEGIN\\s+(EXECUTE\\s+IMMEDIATE\\s+'ALTER\\s+SESSION\\s+([^']|'')*'\\s*;\\s*)+END\\s*;?|ALTER\\s+SESSION\\s+SET\\s+.*)\\s*");
	private static final Pattern ALTER_USER = Pattern.compile(
		"(?is)\\s*ALTER\\s+USER\\s+(\\S+)\\s+IDENTIFIED\\s+BY\\s+\"([^\"]*)\"\\s+REPLACE\\s+\"([^\"]*)\"\\s*");
	private static final Pattern FOR_UPDATE = Pattern.compile(
		"(?is)\\s*SELECT\\s+.+?\\s+FROM\\s+(\\S+)\\s+WHERE\\s+(.+?)\\s+FOR\\s+UPDATE\\s*");

	/** H2's error for executeQuery of a statement that is no query (Oracle runs it and returns no rows). */
	private static final int NOT_A_QUERY_ERROR = 90002;

	private final Object target;
	private final Connection h2conn;
	private final String h2url;
	private final Properties props;
	private Object self;
	private Object parent;              // the proxy of the connection or statement this came from
	private String sql;                 // a prepared statement's SQL as the program sent it
	private int[] paramMap;             // new parameter index -> original index, when the rewrite moved them
	private final List<Object[]> params = new ArrayList<>(); // setXxx calls (method, args) of a prepared statement
	private String forUpdateSql;        // a result set's SELECT ... FOR UPDATE
	private List<Object[]> forUpdateParams;
	private int rowPrefetch;            // a connection's default row prefetch, 0 when not set

	private StandInHandler(Object target, Connection h2conn, String h2url, Properties props) {
		this.target = target;
		this.h2conn = h2conn;
		this.h2url = h2url;
		this.props = props;
	}

	static Connection wrapConnection(Connection h2conn, String h2url, Properties props) {
		return (Connection)wrap(new StandInHandler(h2conn, h2conn, h2url, props), OracleConnection.class);
	}

	private static Object wrap(StandInHandler h, Class<?> iface) {
		h.self = Proxy.newProxyInstance(StandInHandler.class.getClassLoader(), new Class<?>[] { iface }, h);
		return h.self;
	}

	private StandInHandler child(Object target) {
		StandInHandler h = new StandInHandler(target, h2conn, h2url, props);
		h.parent = self;
		return h;
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		String name = m.getName();
		if (name.equals("equals") && args != null && args.length == 1)
			return proxy == args[0];
		if (name.equals("hashCode") && args == null)
			return System.identityHashCode(proxy);
		if (name.equals("unwrap") || name.equals("isWrapperFor")) {
			Class<?> c = (Class<?>)args[0];
			if (c.isInstance(proxy))
				return name.equals("unwrap") ? proxy : Boolean.TRUE;
		}
		if (target instanceof ResultSetMetaData && args != null && args.length == 1 && args[0] instanceof Integer
			&& ((ResultSetMetaData)target).getColumnType((Integer)args[0]) == Types.NULL) {
			if (name.equals("getColumnType"))
				return Types.VARCHAR;
			if (name.equals("getColumnTypeName"))
				return "VARCHAR2";
			if (name.equals("getColumnClassName"))
				return String.class.getName();
		}
		if (name.equals("getMetaData") && (target instanceof ResultSet || target instanceof PreparedStatement)) {
			ResultSetMetaData md = (ResultSetMetaData)call(m, args);
			return md == null ? null : wrap(child(md), ResultSetMetaData.class);
		}
		if (target instanceof Connection) {
			if (name.equals("setDefaultRowPrefetch") && args.length == 1) {
				rowPrefetch = (Integer)args[0];
				return null;
			}
			if (name.equals("getDefaultRowPrefetch") && args == null)
				return rowPrefetch;
			if ((name.equals("prepareStatement") || name.equals("prepareCall")) && args[0] instanceof String) {
				OracleSql.Rewritten rw = OracleSql.rewrite((String)args[0]);
				Object[] a = args.clone();
				a[0] = rw.sql;
				Object ps;
				try {
					ps = call(m, a);
				} catch (SQLException e) {
					String count = e.getErrorCode() == OracleSql.DUPLICATE_COLUMN_ERROR ? OracleSql.countWithoutColumnNames((String)args[0]) : null;
					if (e.getErrorCode() != OracleSql.TEXT_AGGREGATE_ERROR && count == null)
						throw e;
					rw = count != null ? OracleSql.rewrite(count) : OracleSql.rewrite((String)args[0], true);
					a[0] = rw.sql;
					ps = call(m, a);
				}
				if (rowPrefetch > 0)
					((Statement)ps).setFetchSize(rowPrefetch);
				StandInHandler h = child(ps);
				h.sql = (String)args[0];
				h.paramMap = rw.paramMap;
				return wrap(h, name.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class);
			}
			if (name.equals("createStatement")) {
				Statement st = (Statement)call(m, args);
				if (rowPrefetch > 0)
					st.setFetchSize(rowPrefetch);
				return wrap(child(st), Statement.class);
			}
			if (name.equals("nativeSQL"))
				return OracleSql.rewrite((String)args[0]).sql;
			if (name.equals("close") && !h2conn.isClosed() && !h2conn.getAutoCommit())
				h2conn.commit();
		}
		if (target instanceof Statement) {
			if (name.equals("getConnection"))
				return parent;
			if (args != null && args.length > 0 && args[0] instanceof String
				&& (name.startsWith("execute") || name.equals("addBatch"))) {
				String s = (String)args[0];
				if (SESSION_BLOCK.matcher(s).matches())
					return name.equals("execute") ? Boolean.FALSE : name.equals("addBatch") ? null
						: name.equals("executeLargeUpdate") ? (Object)0L : (Object)0;
				Matcher au = ALTER_USER.matcher(s);
				if (au.matches()) {
					alterUserPassword(au.group(1), au.group(2), au.group(3));
					return name.equals("execute") ? Boolean.FALSE : name.equals("executeLargeUpdate") ? (Object)0L : (Object)0;
				}
				Object[] a = args.clone();
				a[0] = OracleSql.rewrite(s).sql;
				if (target instanceof PreparedStatement && !name.equals("addBatch"))
					return plainStatement(m, a, s);
				Object r;
				try {
					r = call(m, a);
				} catch (SQLException e) {
					if (e.getErrorCode() == NOT_A_QUERY_ERROR && name.equals("executeQuery")) {
						((Statement)target).executeUpdate((String)a[0]);
						return wrapResultSet(new SimpleResultSet(), s, null);
					}
					String count = e.getErrorCode() == OracleSql.DUPLICATE_COLUMN_ERROR ? OracleSql.countWithoutColumnNames(s) : null;
					if (e.getErrorCode() != OracleSql.TEXT_AGGREGATE_ERROR && count == null)
						throw e;
					a[0] = count != null ? OracleSql.rewrite(count).sql : OracleSql.rewrite(s, true).sql;
					r = call(m, a);
				}
				if (r instanceof ResultSet)
					return wrapResultSet((ResultSet)r, s, null);
				return r;
			}
			if (target instanceof PreparedStatement && name.startsWith("set") && args != null && args.length >= 2
				&& args[0] instanceof Integer && m.getDeclaringClass() != Statement.class) {
				params.add(new Object[] { m, args.clone() });
				if (paramMap != null) {
					int orig = (Integer)args[0];
					Object r = null;
					for (int i = 0; i < paramMap.length; i++) {
						if (paramMap[i] != orig) continue;
						Object[] a = args.clone();
						a[0] = i + 1;
						r = call(m, a);
					}
					return r;
				}
			}
			if (name.equals("clearParameters"))
				params.clear();
			Object r;
			try {
				r = call(m, args);
			} catch (SQLException e) {
				if (e.getErrorCode() != NOT_A_QUERY_ERROR || !name.equals("executeQuery") || args != null)
					throw e;
				((PreparedStatement)target).executeUpdate();
				r = new SimpleResultSet();
			}
			if (r instanceof ResultSet)
				return wrapResultSet((ResultSet)r, sql, params);
			return r;
		}
		if (target instanceof ResultSet) {
			if (name.equals("getStatement"))
				return parent;
			if (name.equals("getBlob") && forUpdateSql != null || name.equals("getBLOB"))
				return forUpdateBlob(args[0]);
		}
		return call(m, args);
	}

	/**
	 * executeXxx(sql) of a prepared statement: the Oracle driver runs the given SQL as a plain statement
	 * would (H2 refuses), so it runs on a plain statement of the same connection.
	 */
	private Object plainStatement(Method m, Object[] args, String sqlText) throws Throwable {
		Statement st = h2conn.createStatement();
		Object r;
		try {
			r = Statement.class.getMethod(m.getName(), m.getParameterTypes()).invoke(st, args);
		} catch (InvocationTargetException e) {
			st.close();
			throw e.getCause();
		}
		if (r instanceof ResultSet) {
			st.closeOnCompletion();
			return wrapResultSet((ResultSet)r, sqlText, null);
		}
		st.close();
		return r;
	}

	private Object call(Method m, Object[] args) throws Throwable {
		if (!m.getDeclaringClass().isInstance(target)) {
			// a method of an Oracle interface: the same method of the H2 object, where it has one
			try {
				m = target.getClass().getMethod(m.getName(), m.getParameterTypes());
			} catch (NoSuchMethodException e) {
				String what = m.getDeclaringClass().getSimpleName() + "." + m.getName();
				if (java.util.Arrays.asList(m.getExceptionTypes()).contains(SQLException.class))
					throw new SQLFeatureNotSupportedException(what);
				throw new UnsupportedOperationException(what);
			}
		}
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private Object wrapResultSet(ResultSet rs, String query, List<Object[]> queryParams) {
		StandInHandler h = child(rs);
		if (query != null && FOR_UPDATE.matcher(query).matches()) {
			h.forUpdateSql = query;
			h.forUpdateParams = queryParams == null ? new ArrayList<>() : new ArrayList<>(queryParams);
		}
		return wrap(h, OracleResultSet.class);
	}

	/**
	 * A Blob of the current row. Of a SELECT ... FOR UPDATE, it writes what is put into it back into
	 * that row, as an Oracle LOB locator does; else it only reads.
	 */
	private Object forUpdateBlob(Object col) throws SQLException {
		ResultSet rs = (ResultSet)target;
		String column = col instanceof Integer ? rs.getMetaData().getColumnName((Integer)col) : (String)col;
		java.sql.Blob b = col instanceof Integer ? rs.getBlob((Integer)col) : rs.getBlob((String)col);
		if (b == null && forUpdateSql == null)
			return null;
		byte[] data = b == null ? new byte[0] : b.getBytes(1, (int)b.length());
		if (forUpdateSql == null)
			return new StandInBlob(h2conn, null, null, data);
		Matcher fm = FOR_UPDATE.matcher(forUpdateSql);
		fm.matches();
		String upd = "UPDATE " + fm.group(1) + " SET " + column + " = ? WHERE " + fm.group(2);
		return new StandInBlob(h2conn, upd, forUpdateParams, data);
	}

	/** ALTER USER u IDENTIFIED BY "new" REPLACE "old": the old password must open the database. */
	private void alterUserPassword(String user, String newPassword, String oldPassword) throws SQLException {
		Properties p = new Properties();
		p.putAll(props);
		p.setProperty("user", user);
		p.setProperty("password", oldPassword);
		try (Connection check = new org.h2.Driver().connect(h2url.replaceAll("(?i);(USER|PASSWORD)=[^;]*", ""), p)) {
			// the old password is right
		} catch (SQLException e) {
			throw new SQLException("ORA-28008: invalid old password", "99999", 28008, e);
		}
		try (Statement st = h2conn.createStatement()) {
			st.executeUpdate("ALTER USER \"" + user.toUpperCase().replace("\"", "") + "\" SET PASSWORD '" + newPassword.replace("'", "''") + "'");
		}
	}
}
