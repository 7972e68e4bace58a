/*
 * Converts block, column and row coordinates for a fixed layout with four blocks per block row,
 * each block 21 rows by 16 columns. No parameters are needed.
 */
package NCTR.app.arraytrack.vs2.locconversion;

public class NCTR_MOUSE5K1LocConverter  extends ArrayTypeLocConverter {

	public String[] getMfrCoordsLabels() {
		return new String[] { "Block", "Col", "Row" };
	}


	public String[] getDataCoordsLabels() {
		return new String[] { "Block", "Col", "Row" };
	}

	public void getRowCol(String[] coords, int[] row_col)
			throws CoordsConversionException {

		if (row_col == null) {
			row_col = new int[1];
		}
		try {
			if (coords.length != 3) {
				throw new CoordsConversionException(coords, "require BLOCK,  COL, ROW,");
			}

			// The fields arrive as block, column, row, so the row is read from coords[2].
			int block_id = Integer.parseInt(coords[0]);
			int row_id = Integer.parseInt(coords[2]);
            int col_id = Integer.parseInt(coords[1]);
			if (row_id > 21 || col_id > 16) {
				throw new CoordsConversionException(coords, " "+row_col[0]+" "+row_col[1]+" out of range");
			}

			// Block 6, column 3, row 2 is in block row 1 and block column 1, giving row 21+2 = 23
			// and column 16+3 = 19.
			int arr_row = ((block_id-1)/4)*21 + row_id;
			int arr_col = ((block_id-1) % 4) * 16 + col_id;

			row_col[0] = arr_row;
			row_col[1] = arr_col;

		} catch (Throwable t) {
			throw new CoordsConversionException(coords, "NCTR_MOUSE5K1LocConverter parsing error");
		}
	}


	public int[] getRowCol(String s) throws CoordsConversionException {
		int[] rc = new int[2];
		String[] coords = new String[1];
		coords[0] = s;
		this.getRowCol(coords, rc);

		return rc;
	}

    /**
     * direct access
     */
	public int[] getRowCol(int block, int col, int row) {

		// Applies the same formula with no range check or parsing.
		int[] rc = new int[2];
		int arr_row = ((block-1)/4)*21 + row;
		int arr_col = ((block-1) % 4) * 16 + col;

		rc[0] = arr_row;
		rc[1] = arr_col;

		return rc;
	}

}
