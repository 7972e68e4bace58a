/*
 * Transposes a tab-delimited text file. Each input line is split on tabs into a GenoTypeRow stored
 * in a GenoTypeTable. The table's Save, called with reverse set, then writes each column back out
 * as one tab-separated line. Returns true once reading finishes without an IOException and Save
 * has been called.
 */
package NCTR.app.arraytrack.vs2.SNP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class DataReader {
	public static boolean TransposeFile(String src,String dest){
		boolean result = false;
		BufferedReader breader = null;
		
		int rowNum = 0;
		GenoTypeTable gto = new GenoTypeTable();
		// Room for 200000 lines; rowCount is replaced by the real count after reading.
		gto.rowCount = 200000;
		gto.Rows = new GenoTypeRow[gto.rowCount];
		gto.type = GenoTableType.H_Sample;
		
		File input_file = new File(src);
		try {
			breader = new BufferedReader(new FileReader(input_file));
			GenoTypeRow gtr = new GenoTypeRow();
			String line_in;
			while ((line_in = breader.readLine()) != null){
				gtr = new GenoTypeRow();
				gtr.Elements = line_in.split("\t");
				gtr.colCount = gtr.Elements.length;
				gto.Rows[rowNum] = gtr;
				rowNum ++;
			}
			breader.close();
			// colCount starts at 0, so this takes the width of the last line read, and Save writes
			// only that many columns.
			if(gtr.Elements.length > gto.colCount){
				gto.colCount = gtr.Elements.length;
			}
			gto.rowCount = rowNum;
			
			gto.Save(dest, true, "\t");
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				breader.close();
			} catch (Exception e) {
				
			}
		}
	    return result;
    }
}
