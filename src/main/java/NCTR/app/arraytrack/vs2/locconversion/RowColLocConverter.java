/*
 * Passes an explicit row and column through unchanged, checking only that exactly two cells are
 * given and that both parse as integers. The single-string form returns null.
 */
package NCTR.app.arraytrack.vs2.locconversion;

public class RowColLocConverter extends ArrayTypeLocConverter {

	public String[] getMfrCoordsLabels() {
		return new String[] { "Row", "Col" };
	}	
	
	public String[] getDataCoordsLabels() {
		return new String[] { "Row", "Col" };
	}	
	
	public int[] getRowCol(String s) {
		return null;
	}		
	
	
	public int[] getRowCol(int row, int col) {
		int[] rc = new int[2];
		rc[0] = row;
		rc[1] = col;
		return rc;
	}

	public void getRowCol(String[] coords, int[] row_col)
			throws CoordsConversionException {

		if (row_col == null) {
			row_col = new int[2];
		}

		try {
			if (coords.length != 2) {
				throw new CoordsConversionException(coords, "require Row, Col");
			}

			// Padding is trimmed; any count or parse failure is rethrown with one generic parsing
			// message.
			int row 	= Integer.parseInt(coords[0].trim());
			int col 	= Integer.parseInt(coords[1].trim());
			
			row_col[0] 	= row;
			row_col[1] 	= col;

		} catch (Throwable t) {
			throw new CoordsConversionException(coords, "RowColLocConverter parsing error");
		}
	}

}
