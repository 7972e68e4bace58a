/*
 * Reads the taxa of the three preferred tax ids into a list once, in the constructor; a database
 * error is printed and leaves whatever rows were read.
 */
package NCTR.compchem.geneontology.DAL;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The taxa offered first (human, mouse, rat), read from the taxonomy tables.
 */
public class TaxTree {
	static final int[] PREFERRED_TAX_IDS = { Constant.HUMAN_TAXID, Constant.MOUSE_TAXID, Constant.RAT_TAXID };

	ArrayList<Taxonomy> preferredList = new ArrayList<Taxonomy>();

	public TaxTree() {
		try {
			DataAccess da = new DataAccess();
			ResultSet rs = da.getPreferredTaxList(PREFERRED_TAX_IDS);
			while (rs != null && rs.next())
				preferredList.add(new Taxonomy(rs.getInt(1), rs.getString(2)));
			da.Close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	public ArrayList<Taxonomy> getPreferredTaxList() {
		return preferredList;
	}
}
