/*
 * Parses spot addresses made of a field number, a grid letter, a row and a column into an absolute
 * row and column. The address can be one string, two strings joined together, or four separate
 * cells. Field 2 rows sit 30 below field 1 rows, and each grid letter selects a band of 12 columns
 * in which column numbers run in reverse.
 */
package NCTR.app.arraytrack.vs2.locconversion;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class ResGenLocConverter extends ArrayTypeLocConverter {

	private static Hashtable gridMap = new Hashtable<>();
	
	public String[] getMfrCoordsLabels() {
		return new String[] { "Field", "Grid", "Row", "Col" } ;
	}

	public String[] getDataCoordsLabels() {
		return new String[] {  "Field:Grid:Row:Col" };
	}

	
	 // format: field:grid:row:col
	
	public void getRowCol(String[] coords, int[] row_col) throws  CoordsConversionException {

		if (row_col == null) {
			row_col = new int[2];
		}
		
		int field = -1, r = -1, c = -1;
		String grid = null;
		
		try {
			if (coords.length == 1 || coords.length == 2) {
				if (coords.length == 2) {
					// Writes the joined pair back into the caller's array before tokenizing.
					coords[0] = coords[0] + " : " + coords[1];
				}
		
				// Colons, spaces and hyphens all separate tokens, so "2:H:r5:c3" and "2-H r5 c3"
				// parse the same way.
				StringTokenizer tkr = new StringTokenizer(coords[0],": -");
				String tok = tkr.nextToken();	// field
				field = Integer.parseInt(tok);
		
				tok = tkr.nextToken();	// grid
				grid = tok.toUpperCase();
		
				String r_str = tkr.nextToken(); // row, prefixed by r or R
				if (r_str.charAt(0) != 'r' && r_str.charAt(0) != 'R')
					throw new CoordsConversionException (coords, "wrong character, expect r or R");
				r = Integer.parseInt(r_str.substring(1));	// row
		
				String c_str = tkr.nextToken();
				// The column may carry a c or C prefix or be a bare number, while the row must
				// carry its r or R prefix.
				if (c_str.charAt(0) !=  'c' && c_str.charAt(0) != 'C') {
					c = Integer.parseInt(c_str);
				}
				else {
					c = Integer.parseInt(c_str.substring(1));
				}
			} else if (coords.length == 4) {
				field 	= Integer.parseInt(coords[0].trim());		// field
				grid 	= coords[1].trim();							// grid
				r		= Integer.parseInt(coords[2].trim());		// row
				c		= Integer.parseInt(coords[3].trim());		// col
			} else {
				throw new CoordsConversionException(coords, "Expected four " +
							"coords (F,G,R,C)");
			}
		
		
			if (field == 1) {
				row_col[0] = r;
			} else if (field == 2) {
				row_col[0] = 30 + r;
			} else {
				throw new CoordsConversionException(coords, "Field [1-2]");
			}
			
			// For "2:H:r5:c3", field 2 gives row 35, grid H gives 1, and the column is 12-3+1 =
			// 10; grid G would add 12, giving 22.
			row_col[1] = 12 - c + 1 + 12 * (gridToInt(grid) - 1);
		
		} catch (Throwable t) {
			throw new CoordsConversionException(coords, "ResGenLocConverter parsing error");
		}

	}

	
	public int[] getRowCol(String s) throws CoordsConversionException {
		int[] rc = new int[2];
		String [] coords = new String[1];
		coords[0] = s;
		getRowCol(coords, rc);

		return rc;
	}

	/**
	 * Uses only the character code of the first letter, so 'H' gives 1, 'G' gives 2 and 'A' gives
	 * 8.
	 */
	protected int gridToInt(String grid_str) {
				char grid_char = grid_str.toUpperCase().charAt(0);
				return 73 - ((int) grid_char);
	}

	public int[] getRowCol(int f, String g, int r, int c) throws CoordsConversionException {
		// Builds the four-cell form from typed arguments and reuses the array conversion.
		String[] coords = new String[] {String.valueOf(f), g, String.valueOf(r), String.valueOf(c) };
		int[] row_col = new int[2];

		getRowCol(coords, row_col);

		return row_col;
	}

}
