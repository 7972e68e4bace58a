package NCTR.compchem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A class that uses Bingo_Oracle to perform similarity search.
 *
 */
public class SimilaritySearchBingo {

	/**
	 * Only static methods are used, so no instances are created.
	 */
	private SimilaritySearchBingo() {
		
	}

	/**
	 * Search the database, using SMILES as query.
	 * 
	 * @param conn
	 *            Database connection
	 * @param tanimotoTableName
	 *            A table name
	 * @param srcTableName
	 *            The table name that we will search for similarity using
	 *            Tanimoto Indices
	 * @param idColumn
	 *            The ID column name
	 * @param SMILESColumn
	 *            The SMILES column name
	 * @param srcSMILES
	 *            The query SMILES
	 * @return The number of rows inserted into the Tanimoto table
	 */
	public static long simSearch(Connection conn, String tanimotoTableName, String srcTableName, String idColumn,
			String SMILESColumn, String srcSMILES) throws IllegalArgumentException, SQLException {
		// Null or empty arguments are rejected before any SQL is built. Both checks throw the same
		// message.
		if (conn == null || tanimotoTableName == null || idColumn == null || srcTableName == null || srcSMILES == null) {
			throw new IllegalArgumentException("The parameters should not be null or empty");
		}
		if (tanimotoTableName.length() < 1 || idColumn.length() < 1 || srcTableName.length() < 1 || srcSMILES.length() < 1) {
			throw new IllegalArgumentException("The parameters should not be null or empty");
		}
		// the query SMILES is passed as a bind parameter
		String searchString = (new StringBuilder()).append("INSERT INTO ").append(tanimotoTableName).append("( SELECT ")
				.append(idColumn).append(", TO_CHAR(BINGO.SIM(").append(SMILESColumn).append(", ?), ")
				.append("'9.99'").append(")").append(" AS SIM FROM ").append(srcTableName).append(")").toString();
		// Only the statement text is logged. The query SMILES is bound afterwards, so it never
		// appears in this output.
		System.out.println((new StringBuilder()).append("SIM search string:").append(searchString).toString());

		PreparedStatement stmt = null;
		try {
			// Every row of srcTableName yields one inserted row holding its ID and its BINGO.SIM
			// score, formatted as text by TO_CHAR with '9.99' to two decimals.
			stmt = conn.prepareStatement(searchString);
			stmt.setString(1, srcSMILES);
			long rows = stmt.executeUpdate();
			return rows;
		} finally {
			// The statement is closed even when executeUpdate throws. The connection stays open
			// and remains the caller's.
			if (null != stmt) {
				stmt.close();
			}
		}
	}
	public static void main(String[] args) {
	}
}
