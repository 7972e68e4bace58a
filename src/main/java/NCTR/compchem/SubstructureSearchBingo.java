package NCTR.compchem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A class that uses Oracle Indices to search database and perform substructure
 * search.
 *
 */
public class SubstructureSearchBingo {
	private Connection conn;
	private String dest_col;
	private String table_name;
	private String smiles_col;
	private String src_smiles;

	/**
     * A class that uses Oracle Indices to search database.
     *
     * @param conn Database connection
     * @param destColumn The destination column that will be returned
     * @param tableName The table name that we will search for
     * @param SMILESColumn The SMILES column name
     * @param srcSMILES The query SMILES
     */
	public SubstructureSearchBingo(Connection conn, String destColumn, String tableName, String SMILESColumn, String srcSMILES) throws IllegalArgumentException {
		// Null or empty arguments are rejected at construction, so search() builds its SQL from
		// the stored fields without checking them.
		if(conn == null || destColumn == null || tableName== null || srcSMILES== null) {
			throw new IllegalArgumentException("The parameters should not be null or empty");
		}
		if(destColumn.length() < 1 || tableName.length() < 1 || srcSMILES.length() < 1) {
			throw new IllegalArgumentException("The parameters should not be null or empty");
		}

		// The connection is held, not opened. The caller owns it and must keep it open until
		// search() runs.
		this.conn = conn;
		this.dest_col = destColumn;
		this.table_name = tableName;
		this.smiles_col = SMILESColumn;
		this.src_smiles = srcSMILES;
	}

	/**
	 * Return an array of Object
	 *
	 * @return Array of Object
	 * @throws SQLException
	 */
	public Object[] search() throws SQLException {
		// the query SMILES is passed as a bind parameter
		String searchString = (new StringBuilder())
				.append("SELECT ").append(dest_col).append(" FROM ").append(table_name).append(" WHERE Bingo.Sub(").append("\"")
				.append(smiles_col).append("\"").append(", ")
				.append("?").append(")=1").toString();

		System.out.println((new StringBuilder())
		.append("Substructure search string:").append(searchString).toString());

		ArrayList<Object> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			// smiles_col is written as a double-quoted identifier, so Oracle matches its case
			// exactly. dest_col and table_name are left unquoted.
			stmt = conn.prepareStatement(
					searchString);
			stmt.setString(1, src_smiles);
			rset = stmt.executeQuery();
			while (rset.next()) {
				Object destObj = rset.getObject(1);
				// Null values in the destination column are dropped, so the array can be shorter
				// than the number of matched rows. No matches give an empty array.
				if (destObj != null){
					list.add(destObj);
				}
			}
		} catch (SQLException sqlex) {
			throw sqlex;
		} finally {
			// The result set is closed before its statement. A failure while closing replaces any
			// exception thrown in the try block.
			try {
				if (rset != null) {
					rset.close();
					rset = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				throw e;
			}
		}

		return list.toArray();
	}

	public String get_SMILES() {
		return src_smiles;
	}

	/**
	 * The new query takes effect on the next search() call.
	 */
	public void set_SMILES(String str_smiles) {
		this.src_smiles = str_smiles;
	}
}
