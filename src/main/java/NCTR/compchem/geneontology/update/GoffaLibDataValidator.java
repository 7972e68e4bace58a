/*
 * Reports how many indexes and rows the UPD_GO_GENECOUNT table has in the GENEBANK schema,
 * printing each number to standard output. Each GB check takes its connection from
 * DataUpdater.initConnection, which also overwrites DataUpdater's shared schema name and
 * connection string. Each check closes that connection in finally, so the next initConnection call
 * opens a fresh one.
 */
package NCTR.compchem.geneontology.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GoffaLibDataValidator {

	static String SCHEMA_AT = "ARRAYTRACKV2";
	static String SCHEMA_GB = "GENEBANK";
	static String CONN_STR_AT = "jdbc:oracle:thin:arraytrackv2/PASSWORD_PLACEHOLDER@atdb.example:1528:sciprod";
	static String CONN_STR_GB = "jdbc:oracle:thin:genebank/PASSWORD_PLACEHOLDER@gbdb.example:1521:scidevl";
	public static void main(String[] args) {

	}

	public void checkIndexCount() {
		checkIndexCountAT();
		checkIndexCountGB();
	}

	private void checkIndexCountAT() {
		
	}

	private void checkIndexCountGB() {
		Connection dbConnection = null;
		try {
			dbConnection = DataUpdater.initConnection(SCHEMA_GB, CONN_STR_GB);
			int indexCount = getIndexCount(dbConnection, "");
			System.out.println("indexCount: "+indexCount);			
		} catch (SQLException e) {
			// The error is printed and not rethrown, so checkIndexCount returns normally either
			// way.
			System.out.println(e.getMessage());
		}
		finally {
			if (dbConnection != null) {
				try {
					dbConnection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}				
			}
		}
		
	}
	/**
	 * Joining USER_IND_COLUMNS repeats an index once per column, so COUNT(DISTINCT) counts each
	 * index once. USER_INDEXES covers only indexes owned by the connected user, and -1 remains
	 * only if no row comes back.
	 */
	private int getIndexCount(Connection conn, String table) throws SQLException {
		int count = -1;			
			
			String sql = "SELECT COUNT(DISTINCT i.INDEX_NAME) "
	 	 + " FROM "
	 	 + " USER_INDEXES i JOIN USER_IND_COLUMNS ic "
	 	 + " on  I.INDEX_NAME = IC.INDEX_NAME "
	 	 + " WHERE "
	 	 + " i.TABLE_NAME = UPPER('UPD_GO_GENECOUNT')";
			
		
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		if(rs.next())
		{
			count = rs.getInt(1);
		}
		return count;
	}

	public void checkRecordsCount() {
		checkRecordsCountAT();
		checkRecordsCountGB();
	}

	private void checkRecordsCountAT() {
		
	}

	private void checkRecordsCountGB() {
		Connection dbConnection = null;
		try {
			dbConnection = DataUpdater.initConnection(SCHEMA_GB, CONN_STR_GB);
		
			long recordCount = getRecordsCount(dbConnection, "");
			System.out.println("recordCount: "+recordCount);
		} catch (SQLException e) {	
			// The error is printed and not rethrown, so checkRecordsCount returns normally either
			// way.
			System.out.println(e.getMessage());
		}
		finally {
			if (dbConnection != null) {
				try {
					dbConnection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}				
			}
		}
		
	}

	/**
	 * The table is qualified with SCHEMA_GB rather than DataUpdater's current schema.
	 */
	private long getRecordsCount(Connection conn, String table) throws SQLException {
		long count = -1;			
			
		String sql = "SELECT COUNT(*) FROM "+SCHEMA_GB+"."+"UPD_GO_GENECOUNT";
			
		
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		if(rs.next())
		{
			count = rs.getLong(1);
		}
		return count;
	}
}
