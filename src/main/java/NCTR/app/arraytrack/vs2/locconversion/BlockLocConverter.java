/*
 * Turns a 1-based block number plus a column and row inside that block into an absolute row and
 * column on the whole array. Blocks are numbered row by row, colBlocks to a block row, and each is
 * rowsPerBlock by colsPerBlock spots. These three numbers come from setParameters or the
 * three-argument constructor and must be set before any conversion.
 */
package NCTR.app.arraytrack.vs2.locconversion;

/**
 * converts three-coordinate (block, col, row) info to row/col (NOT array number)
 */
public class BlockLocConverter extends ArrayTypeLocConverter {

	/**
	 * Number of blocks side by side in one block row; if it is zero, every conversion fails with a
	 * divide by zero.
	 */
	private int colBlocks;
	private int rowsPerBlock;
	private int colsPerBlock;

	public BlockLocConverter() {
	}

	public void setParameters(int cb, int rpb, int cpb) {
		colBlocks = cb;
		rowsPerBlock = rpb;
		colsPerBlock = cpb;

		System.out.println("colblocks=" + cb + "rows/block=" + rpb + "cols/block=" + cpb);
	}

	public String[] getMfrCoordsLabels() {
		return new String[] { "Block", "Col", "Row" };
	}

	public String[] getDataCoordsLabels() {
		return new String[] { "Block", "Col", "Row" };
	}

	public BlockLocConverter(int cb, int rpb, int cpb) {
		colBlocks = cb;
		rowsPerBlock = rpb;
		colsPerBlock = cpb;
	}

	/**
	 * multicoord conversion
	 * 
	 */
	public void getRowCol(String[] coords, int[] row_col) throws CoordsConversionException {

		if (row_col == null) {
			row_col = new int[2];
		}
		try {
			// Coordinates are read in the order block, column, row, matching the labels.
			if (coords.length != 3) {
				throw new CoordsConversionException(coords, "require BLOCK, ROW, COLUMN,");
			}

			int block_id = Integer.parseInt(coords[0]);
			int col_id = Integer.parseInt(coords[1]);
			int row_id = Integer.parseInt(coords[2]);
			// Only upper bounds are checked, so zero or negative rows and columns pass through
			// into the result.
			if (row_id > rowsPerBlock) {
				throw new CoordsConversionException(
						coords,
						"row number exceeded rows-per-block in the array type definition");
			}
			if (col_id > colsPerBlock) {
				throw new CoordsConversionException(
						coords,
						"column number exceeded columns-per-block in the array type definition");
			}
			// With 4 block columns and blocks of 10 rows by 12 columns, block 6, column 3, row 2
			// is in block row 1 and block column 1, giving row 12 and column 15.
			int arr_row = ((block_id - 1) / colBlocks) * rowsPerBlock + row_id;
			int arr_col = ((block_id - 1) % colBlocks) * colsPerBlock + col_id;
			row_col[0] = arr_row;
			row_col[1] = arr_col;

		} catch (Throwable t) {
			// Any failure, including the checks above, is printed and then rethrown with the inner
			// message appended after the parsing-error prefix.
			t.printStackTrace();
			throw new CoordsConversionException(coords, "BlockLocConverter parsing error: "
					+ t.getMessage());
		}

	}

	public int[] getRowCol(String address_string) throws CoordsConversionException {
		int[] row_col = new int[2];
		String[] coords = new String[1];
		coords[0] = address_string;
		this.getRowCol(coords, row_col);

		return row_col;
	}

	public int[] getRowCol(int block, int col, int row) throws CoordsConversionException {

		// Uses the same arithmetic on ints. Range failures are thrown directly, while a zero
		// colBlocks surfaces as an unchecked ArithmeticException.
		if (row > rowsPerBlock) {
			throw new CoordsConversionException(
					new String[] { String.valueOf(block), String.valueOf(col), String.valueOf(row) }, "row number exceeded rows-per-block in the array type definition");
		}
		if (col > colsPerBlock) {
			throw new CoordsConversionException(
					new String[] { String.valueOf(block), String.valueOf(col), String.valueOf(row) }, "column number exceeded columns-per-block in the array type definition");
		}

		int[] row_col = new int[2];
		int arr_row = ((block - 1) / colBlocks) * rowsPerBlock + row;
		int arr_col = ((block - 1) % colBlocks) * colsPerBlock + col;
		row_col[0] = arr_row;
		row_col[1] = arr_col;
		return row_col;
	}
}
