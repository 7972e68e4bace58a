/*
 * Table of GenoTypeRow objects whose Save writes it transposed to a text file: output line c holds
 * column c of every row, joined by split. rowCount and colCount bound the loops, so the caller
 * sets them and fills Rows from 0 to rowCount-1 before calling Save.
 */
package NCTR.app.arraytrack.vs2.SNP;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

class GenoTypeTable {
	GenoTableType type;
	int startCol;
	int startRow;

	int rowCount;
	int colCount;

	GenoTypeRow[] Rows;

	public boolean ReverseTable() {
		boolean result = false;
		return result;
	}

	public boolean Load(String path, GenoTableType gt) {
		boolean result = false;

		return result;
	}

	/**
	 * With reverse false the file is only created or emptied. Returns true once the writer is
	 * closed; any exception is printed and the result stays false.
	 */
	public boolean Save(String path, boolean reverse, String split) {
		boolean result = false;
		File outputFile = new File(path);
		BufferedWriter bwriter = null;
		StringBuilder line_out = new StringBuilder();
		try {
			bwriter = new BufferedWriter(new FileWriter(outputFile));
			if (reverse) {
				GenoTypeRow gtr;
				for (int col = 0; col < this.colCount; col++) {
					for (int row = 0; row < this.rowCount - 1; row++) {
						gtr = this.Rows[row];
						// A row shorter than col adds an empty field but its separator is still
						// written, so every output line keeps one field per row. Example with a
						// comma: rows [a, b] and [c] give the lines a,c and b, with the second
						// ending on the comma.
						if (col < gtr.Elements.length) {
							line_out.append(gtr.Elements[col]);
						}
						line_out.append(split);
					}
					// The last row is written outside the loop so no separator trails the line.
					gtr = this.Rows[this.rowCount - 1];
					if (col < gtr.Elements.length) {
						line_out.append(gtr.Elements[col]);
					}
					bwriter.write(line_out.toString());
					bwriter.newLine();
					line_out = new StringBuilder();
				}
			}
			bwriter.close();
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				bwriter.close();
			} catch (Exception e) {

			}
		}

		return result;
	}
}
