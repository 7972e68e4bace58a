/*
 * Hyb-only import step: for each row it reads the raw data, second raw data and CEL file paths by
 * field name and returns just their file names in a HybImportResults, without opening any file or
 * inserting intensity data. The returned result has no intensity results and no error, so
 * HybImportResults.summarize adds nothing for it.
 */
package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.analysis.clustering.CallRServerException;
import NCTR.util.FileFormatException;
import NCTR.util.Func;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 	Version of HTImporter that only creates hybs.
 * </p>
 * 
 *
 */
class HybsOnlyFFImporter extends HTImporter{

	/**
	 * Arguments are reordered for the superclass, which takes fixed_vals before the hybs file, and
	 * null is passed as its sixth argument.
	 */
	public HybsOnlyFFImporter(long exp_id, File hybs_file, Map<String, Object> fixed_vals,
			Map<String, List<String>> field_val_src_components, Map<String, Func<Object, Object>> val_storage_prep_funcs,
			Map<String, Object> opts, Window owning_window) throws IOException, FileFormatException {
		super(exp_id, fixed_vals, hybs_file, field_val_src_components, val_storage_prep_funcs, null, opts, owning_window);
	}
	
	
	/**
	 * The row number reported is rix + 1, so row index 0 is reported as row 1. The hyb id, array
	 * type, labels, column history, connection and progress dialog go unused.
	 */
	@Override
	protected HybImportResults insertIntensityDataForHyb(List<String> row_str_vals, int rix, long hyb_id,
			String hyb_name, String array_type, String lbl1, String lbl2, ColumnChoicesHistory col_choices_hist,
			Connection conn, ProgressDialog prog_dlg) throws SQLException, IOException,
			ColumnFieldAssociationException, CallRServerException, InterruptedException, InvocationTargetException, 
			ColumnFieldAssociationException, NoSuitableCoordsConverterException, UserCanceledException {
		// A null path for any of the three fields leaves the matching File null.
		String data_file_rpath = (String)getFieldValue("ARRAYRAWDATA.RAWDATAFILENAME", null, row_str_vals, rix);
		File data_file = data_file_rpath != null ?  new File(data_file_rpath) : null;		
		String data_file_2_rpath = (String)getFieldValue("ARRAYRAWDATA.RAWDATAFILENAME2", null, row_str_vals, rix);
		File data_file_2 = data_file_2_rpath != null ?  new File(data_file_2_rpath) : null;		
		String cel_file_rpath = (String)getFieldValue("ARRAYRAWDATA.CELLDATAFILENAME", null, row_str_vals, rix);
		File cel_file = cel_file_rpath != null ?  new File(cel_file_rpath) : null;
		
		// Without a raw data file or a CEL file every name is returned null, even when a second
		// raw data path is present.
		if (data_file == null && cel_file == null)
			return new HybImportResults(rix + 1, hyb_name, null, null, null, null, null, null);	
		
		// Only the last path component is kept, so the path dir/sample1.txt gives sample1.txt.
		String data_file_name = data_file != null ? data_file.getName() : null;
		String data_file_2_name = data_file_2 != null ? data_file_2.getName() : null;
		String cel_file_name = cel_file != null ? cel_file.getName() : null;
		return new HybImportResults(rix + 1, hyb_name, null, data_file_name, data_file_2_name, cel_file_name, null, null);	// only the file names, not the files
	}

}
