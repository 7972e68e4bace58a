/*
 * Stands in for the Oracle server's hierarchical queries (START WITH ... CONNECT BY [NOCYCLE]
 * PRIOR ...): OracleSql turns such a query into a join with this table function, which walks
 * the hierarchy level by level and returns the rows reached (their PRIOR and child values) with
 * their LEVEL. A row whose PRIOR value is already on its path is not reached again (NOCYCLE).
 */
package standin.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.SimpleResultSet;

public final class ConnectBy {

	static final int MAX_LEVEL = 100;

	private ConnectBy() {}

	private static final class Node {
		final String p, c;
		final int level;
		final Node up;
		Node(String p, String c, int level, Node up) { this.p = p; this.c = c; this.level = level; this.up = up; }
		boolean onPath(String v) {
			for (Node n = this; n != null; n = n.up)
				if (v != null && v.equals(n.p)) return true;
			return false;
		}
	}

	/**
	 * @param startSql SELECT prior-value, child-value FROM ... WHERE start condition
	 * @param stepSql  SELECT prior-value, child-value FROM ... WHERE child-value = ?
	 * @param params   the start condition's bind values
	 */
	public static ResultSet walk(Connection conn, String startSql, String stepSql, String... params) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("CB_P", Types.VARCHAR, 4000, 0);
		rs.addColumn("CB_C", Types.VARCHAR, 4000, 0);
		rs.addColumn("CB_LEVEL", Types.INTEGER, 10, 0);
		if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:"))
			return rs;
		List<Node> level = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(startSql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet r = ps.executeQuery()) {
				while (r.next())
					level.add(new Node(r.getString(1), r.getString(2), 1, null));
			}
		}
		try (PreparedStatement step = conn.prepareStatement(stepSql)) {
			while (!level.isEmpty()) {
				List<Node> next = new ArrayList<>();
				for (Node n : level) {
					rs.addRow(n.p, n.c, n.level);
					if (n.p == null || n.level >= MAX_LEVEL)
						continue;
					step.setString(1, n.p);
					try (ResultSet r = step.executeQuery()) {
						while (r.next()) {
							String p = r.getString(1);
							if (!n.onPath(p))
								next.add(new Node(p, r.getString(2), n.level + 1, n));
						}
					}
				}
				level = next;
			}
		}
		return rs;
	}
}
