/*
 * Converts meta column, meta row, column and row into an absolute row and column for blocks fixed
 * at 14 spots in both directions. The single-string form returns null.
 */
package NCTR.app.arraytrack.vs2.locconversion;

public class Phase1Rat700LocConverter  extends ArrayTypeLocConverter {

	public Phase1Rat700LocConverter () {
	}
	
	public int[] getRowCol (String s) {
		return null;
	}		
	
	public String[] getMfrCoordsLabels() {
		return new String[] { "MetaCol", "MetaRow", "Col", "Row" };		
	}

	public String[] getDataCoordsLabels() {
		return new String[] { "MetaCol", "MetaRow", "Col", "Row" };		
	}	

	public int[] getRowCol (int meta_col, int meta_row, int col, int row) {
		int[] rc = new int[2];
		int block_width = 14;
		rc[0] = (meta_row-1)*block_width + row;
		rc[1] = (meta_col-1)*block_width + col;
		
		return rc;
	}
	
	public void getRowCol (String[] coords, int[] row_col) throws  CoordsConversionException {
		if (row_col == null) {
			row_col = new int[2];
		}	
		try {
			if (coords.length !=4) {
				throw new CoordsConversionException (coords, "require meta-col, meta-row, col, row");
			}
			
			// Cells are trimmed so that padded values parse; a count or parse failure becomes one
			// generic exception.
			int meta_col = Integer.parseInt(coords[0].trim());
			int meta_row = Integer.parseInt(coords[1].trim());
			int col = Integer.parseInt(coords[2].trim());
			int row = Integer.parseInt(coords[3].trim());
			
			int block_width = 14;
			// Meta column 2, meta row 1, column 3, row 4 gives row 0*14+4 = 4 and column 14+3 =
			// 17.
			row_col[0] = (meta_row-1)*block_width + row;
			row_col[1] = (meta_col-1)*block_width + col;
			
		} catch (Throwable t) {
			throw new CoordsConversionException(coords, "Phase1Rat700LocConverter parsing error");
		}		
	}	

}
