/*
 * Maps one running probe index onto a 1-based row and column in a grid that is width columns wide
 * and filled row by row. setParameters must supply the width first; with the default of zero the
 * division fails and is rethrown as a CoordsConversionException.
 */
package NCTR.app.arraytrack.vs2.locconversion;

public class AffyLocConverter extends ArrayTypeLocConverter {

	protected int width;

	public AffyLocConverter() {
	}

	public void setParameters(int w) {
		width = w;
		System.out.println("$$$$$ AffyLocConverter width = " + w);
	}

	public String[] getMfrCoordsLabels() {
		return new String[0];
	}

	public String[] getDataCoordsLabels() {
		return new String[] { "Prob_ID" };
	}

	public int[] getRowCol(String index_id) throws CoordsConversionException {

		try {

			int id = Integer.parseInt(index_id);
			int[] rc = new int[2];
			// With width 10, id 25 gives n 2 and m 5, so row 3, column 5; id 20 leaves m 0, so it
			// stays on row 2 at column 10.
			int n = id / width;
			int m = id % width;
			if (m == 0) {
				rc[0] = n;
				rc[1] = m + width;
			} else {
				rc[0] = n + 1;
				rc[1] = m;
			}

			return rc;
		} catch (Throwable t) {
			throw new CoordsConversionException(index_id, "AffyLocConverter parsing error");
		}
	}

	public void getRowCol(String[] coords, int[] row_col) throws CoordsConversionException {

		if (row_col == null) {
			row_col = new int[2];
		}
		try {
			if (coords.length != 1) {
				throw new CoordsConversionException(coords, "require index_id,");
			}

			int id = Integer.parseInt(coords[0]);
			int n = id / width;
			int m = id % width;

			if (m == 0) {
				row_col[0] = n;
				row_col[1] = m + width;
			} else {
				row_col[0] = n + 1;
				row_col[1] = m;
			}

		} catch (Throwable t) {
			throw new CoordsConversionException(coords, "AffyLocConverter parsing error");
		}
	}

}
