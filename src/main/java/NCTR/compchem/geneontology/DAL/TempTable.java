package NCTR.compchem.geneontology.DAL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import NCTR.compchem.geneontology.DatabaseConnection;
import NCTR.compchem.LibraryConnection;

/**
 * Collects one row per GO term of a result tree (accession, level, Fisher p value, enrichment
 * factor, gene count, category) and writes them in one batch to the GENEBANK temporary term table,
 * which the GOTERMVIEW view reads.
 */
public class TempTable {
	Connection conn;
	ArrayList<Object[]> rows = new ArrayList<Object[]>();

	public TempTable(Connection atConn) {
		conn = atConn;
	}

	public void insert(String goAcc, int level, double fisherPValue, double enrichFactor, int geneCount, int cat) {
		rows.add(new Object[] { goAcc, new Integer(level), new Double(fisherPValue), new Double(enrichFactor),
				new Integer(geneCount), new Integer(cat) });
	}

	/**
	 * Replaces the earlier content of the table by the collected rows.
	 */
	public void execute() {
		String table = DatabaseConnection.getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB,
				DatabaseConnection.TBL_TMP_GOTERM, DatabaseConnection.DB_OBJECT_TYPE.TBL, "");
		try {
			Statement st = conn.createStatement();
			st.executeUpdate("delete from " + table);
			st.close();
			PreparedStatement ps = conn.prepareStatement("insert into " + table
					+ " (goid, golevel, pvalue, evalue, genecount, cat) values (?,?,?,?,?,?)");
			for (Object[] r : rows) {
				ps.setString(1, (String) r[0]);
				ps.setInt(2, ((Integer) r[1]).intValue());
				ps.setDouble(3, ((Double) r[2]).doubleValue());
				ps.setDouble(4, ((Double) r[3]).doubleValue());
				ps.setInt(5, ((Integer) r[4]).intValue());
				ps.setInt(6, ((Integer) r[5]).intValue());
				ps.addBatch();
			}
			if (!rows.isEmpty())
				ps.executeBatch();
			ps.close();
		} catch (SQLException e) {
			System.err.println("Can not write the GO terms to " + table + ": " + e.getMessage());
		}
	}

	public void clean() {
		rows.clear();
	}
}
