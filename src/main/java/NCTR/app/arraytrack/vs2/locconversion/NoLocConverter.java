/*
 * Maps one running spot index onto a 1-based row and column in a grid that is width columns wide
 * and filled row by row. The width must be set through setParameters first; with zero, every
 * conversion fails and is rethrown as a CoordsConversionException.
 */
package NCTR.app.arraytrack.vs2.locconversion;

public class NoLocConverter extends ArrayTypeLocConverter {

	protected int width;

	public NoLocConverter() {
	}

	public void setParameters(int w) {
		width = w;
		System.out.println("$$$$$ NoLocConverter width = " + w);
	}

	public String[] getMfrCoordsLabels() {
		return new String[] { "External_Spot_ID" };
	}

	public String[] getDataCoordsLabels() {
		return new String[] { "External SpotID" };
	}

	public int[] getRowCol(String index_id)
			throws CoordsConversionException {

		try {

			int id = Integer.parseInt(index_id);
			int[] rc = new int[2];
			// With width 12, id 13 gives n 1 and m 1, so row 2, column 1; id 24 leaves m 0, so it
			// stays on row 2 at column 12.
			int n = id/width; 
			int m = id % width;
			if (m==0) {
				rc[0] = n; 
				rc[1] = m+width;
			} else {
				rc[0] = n+1;
				rc[1] = m;
			}
			
			return rc;
		} catch (Throwable t) {
			throw new CoordsConversionException(index_id, "NoLocConverter parsing error");
		}
	}
	
	public void getRowCol (String[] coords, int[] row_col)
			throws CoordsConversionException {
		
		if (row_col == null) {
			row_col = new int[2];
		}
		try {
			if (coords.length != 1) {
				throw new CoordsConversionException(coords, "require index_id,");
			}

			int id = Integer.parseInt(coords[0]);
			int n = id/width; 
			int m = id % width;
			
			
			if (m==0) {
				row_col[0] = n; 
				row_col[1] = m+width;
			} else {
				row_col[0] = n+1;
				row_col[1] = m;
			}
			
		} catch (Throwable t) {
			throw new CoordsConversionException(coords, "NoLocConverter parsing error");
		}
	}

}
