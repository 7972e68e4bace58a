/*
 * Converts four 1-based meta-grid coordinates (meta column, meta row, column, row) into an
 * absolute row and column. Each meta block is blockRows spots high and blockCols spots wide, as
 * set through setParameters or the constructor. The single-string form is not supported and
 * returns null.
 */
package NCTR.app.arraytrack.vs2.locconversion;

public class MIAMELocConverter extends ArrayTypeLocConverter {

	protected int blockRows;
	protected int blockCols;

	public MIAMELocConverter() {
	}

	public void setParameters(int block_row, int block_col) {
		blockRows = block_row;
		blockCols = block_col;

	}

	public String[] getMfrCoordsLabels() {
		return new String[] { "MetaCol", "MetaRow", "Col", "Row" };
	}

	public String[] getDataCoordsLabels() {
		return new String[] { "MetaCol", "MetaRow", "Col", "Row" };
	}

	public MIAMELocConverter(int block_row, int block_col) {
		blockRows = block_row;
		blockCols = block_col;
	}

	public int[] getRowCol(String s) {
		return null;
	}

	public int[] getRowCol(int meta_col, int meta_row, int col, int row) {
		int[] rc = new int[2];

		rc[0] = (meta_row - 1) * blockRows + row;
		rc[1] = (meta_col - 1) * blockCols + col;

		return rc;
	}

	public void getRowCol(String[] coords, int[] row_col) throws CoordsConversionException {
		if (row_col == null) {
			row_col = new int[2];
		}
		try {
			if (coords.length != 4) {
				throw new CoordsConversionException(coords, "require MetaCol, MetaRow, Col, Row");
			}

			int block_col = Integer.parseInt(coords[0].trim());
			int block_row = Integer.parseInt(coords[1].trim());
			int col = Integer.parseInt(coords[2].trim());
			int row = Integer.parseInt(coords[3].trim());

			// With blocks 20 high and 18 wide, meta column 2, meta row 3, column 5, row 4 gives
			// row 2*20+4 = 44 and column 1*18+5 = 23.
			row_col[0] = (block_row - 1) * blockRows + row;
			row_col[1] = (block_col - 1) * blockCols + col;

		} catch (Throwable t) {
			throw new CoordsConversionException(coords, "MIAMELocConverter parsing error");
		}

	}

}
