/*
 * Reads spot addresses made of a capital section letter, a column number and a lowercase row
 * letter, given as one packed string or as three fields. Sections are laid three across, each 14
 * by 14 spots. Section G is taken as a global row fixed at 29 with no row letter.
 */
package NCTR.app.arraytrack.vs2.locconversion;

public class Rat12LocConverter extends ArrayTypeLocConverter {


	public String[] getMfrCoordsLabels() {
		return new String[] { "Section:Col:Row" };
	}

	public String[] getDataCoordsLabels() {
		return new String[] { "Section:Col:Row" };
	}

	public void getRowCol(String[] coords, int[] row_col) throws CoordsConversionException {
		
		if (row_col == null) {
			row_col = new int[2];
		}
		try {
			char section;
			int col;
			char row_letter = 0;
			if (coords.length == 1) {
				String s = coords[0];
				// In the packed form the first character is the section, characters 1 and 2 are
				// the column, and the rest is the row letter, so at least three characters are
				// needed.
				section = s.substring(0,1).charAt(0);
				col = Integer.parseInt(s.substring(1,3).trim());
				if (section != 'G') {
					row_letter = s.substring(3).trim().charAt(0);	
				}
			} else if (coords.length == 3) {
				
				// The three-field form is ordered section, row letter, column, which differs from
				// the order of the labels.
				section = coords[0].charAt(0);
				col = Integer.parseInt(coords[2]);
				if (section != 'G') {
					row_letter = coords[1].charAt(0);				
				}
			} else {
				throw new CoordsConversionException(coords, "Expected 1 or 3 coordinates, got " + coords.length);
			}
		
			if(section == 'G')	{		
				row_col[0] = 29;			
				row_col[1] = col;			
				return;
			}

			if (!Character.isLowerCase(row_letter)) {
				throw new CoordsConversionException(coords, "require Rat12LocConverter:" +
						" Expected lowercase letter for row in coords[1], got \"" +
						coords[1] + "\".");
			}


			// Sections count from 'A' (code 65) in rows of three. 'E' gives meta row 1 and meta
			// column 1, and row letter 'c' gives 3, so E, c, 5 maps to row 17 and column 19.
			int meta_row = (((int) section) - 65) / 3;
			int meta_col = (((int) section) - 65) % 3;

			row_col[0] = meta_row * 14 + (1 + (int) row_letter - 97);
			row_col[1] = meta_col * 14 + col;

		} catch (Throwable t) {
			throw new CoordsConversionException(coords, "Rat12LocConverter parsing error");
		}
	}

	
	public int[] getRowCol(String s) throws CoordsConversionException {
		
		String section = s.substring(0,1);
		String col = s.substring(1,3).trim();
		String row;
		
		if(section != "G") //If this is not a global spot, it has a row.
			row = s.substring(3).trim();
		else
			row = "29"; //If it is a global spot, it is on row 29 (All global spots will be on row 29)
		
		int[] rc = new int[2];
		// Splits the packed string and passes the parts in section, row, column order to the array
		// form.
		String[] coords = new String[] { section, row, col };
		this.getRowCol(coords, rc);

		return rc;

	}

}
