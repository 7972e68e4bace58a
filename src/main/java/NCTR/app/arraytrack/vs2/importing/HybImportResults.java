/*
 * Holds one hybridization's import outcome (row number, name, intensity import counts, data file
 * names and any error) and folds a list of them into a Summary. summarize sorts each entry by
 * whether it carries IntensityDataImportResults: entries that do add to the line counts, entries
 * that don't but hold an error message or exception become error strings, and entries with neither
 * are skipped.
 */
package NCTR.app.arraytrack.vs2.importing;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure to hold the importing results for a particular Hybridization.
 * 
 */
public class HybImportResults {
	
	int rowNum;
	String hybName;
	/**
	 * Null when no intensity data was imported for this hyb; summarize then looks at errorMessage
	 * and capturedException instead.
	 */
	IntensityDataImportResults dataInsRes;
	String dataFileName, data2FileName, celFileName;
	String errorMessage;
	Exception capturedException;
	
	
	/**
	 * New result from import with IntensityDataImportResults instance.
	 */
	public HybImportResults(int row_num, String hyb_name, IntensityDataImportResults data_ins_res, String data_file_name, String data2_file_name, String cel_file_name, String err_msg, Exception exception){
		rowNum = row_num;
		hybName = hyb_name;
		dataInsRes = data_ins_res;
		dataFileName = data_file_name;
		data2FileName = data2_file_name;
		celFileName = cel_file_name;
		errorMessage = err_msg;
		capturedException = exception;
	}
	
	public int getRowNum(){ return rowNum; }
	public String getHybName(){ return hybName; }
	public IntensityDataImportResults getIntensityDataImportResults(){ return dataInsRes; }
	public String getCelFileName(){ return celFileName; }
	public String getData2FileName(){ return data2FileName; }
	public String getDataFileName(){ return dataFileName; }
	public String getErrorMessage(){ return errorMessage; }
	public Exception getException(){ return capturedException; }		
	
	
	/**
	 * Summarize a List of HybImportResults into good vs. bad line(s), and vs. failed import(s).
	 */
	public static Summary summarize(List<HybImportResults> results_list){
		// Counts are summed over every entry, so an empty list yields zeros and two empty lists.
		int num_good_lines= 0, num_bad_lines = 0, num_flag_conversion_failure_lines =0;
		List<String> badlines_hyb_names = new ArrayList<String>();
		List<String> bad_dataset_errors = new ArrayList<String>();
		for(HybImportResults import_res: results_list){
			if (import_res.getIntensityDataImportResults() != null ){
				IntensityDataImportResults ins_res = import_res.getIntensityDataImportResults();
				num_good_lines += ins_res.getGoodLineCount();
				num_bad_lines += ins_res.getBadLineCount();
				num_flag_conversion_failure_lines += ins_res.getUnconvertableFlagsLineCount();
				// A hyb's name is added once per entry that reports a positive bad line count.
				if ( ins_res.getBadLineCount() > 0 )
					badlines_hyb_names.add( import_res.getHybName() );
			} else if (import_res.getException() != null || import_res.getErrorMessage() != null ){
				// The message is used when present, otherwise the exception is appended through
				// its toString, giving "name : " followed by that text.
				bad_dataset_errors.add(import_res.getHybName() + " : " + 
									   (import_res.getErrorMessage() != null ? 
											   import_res.getErrorMessage() : 
											   import_res.getException()) );
			}
		}
		// Summary stores these lists directly rather than copying them, so a caller that changes a
		// returned list changes the summary.
		return new Summary(num_good_lines, num_bad_lines, num_flag_conversion_failure_lines, badlines_hyb_names, bad_dataset_errors);
	}

	
	public static class Summary{
		int numGoodLines, numBadLines, numFlagConversionFailureLines;
		List<String> badLinesHybNames;
		List<String> failedDataSetImportErrors;
		
		public Summary( int num_good_lines, int num_bad_lines, int num_flag_conversion_failure_lines, List<String> badlines_hyb_names, List<String> failed_dset_import_errors){
			numGoodLines= num_good_lines; 
			numBadLines = num_bad_lines;
			numFlagConversionFailureLines = num_flag_conversion_failure_lines;
			badLinesHybNames = badlines_hyb_names;
			failedDataSetImportErrors = failed_dset_import_errors;
		}
		public List<String> getBadLinesHybNames(){ return badLinesHybNames; }
		public List<String> getFailedDataSetImportErrors(){ return failedDataSetImportErrors; }
		public int getNumBadLines(){ return numBadLines; }
		public int getNumFlagConversionFailureLines(){ return numFlagConversionFailureLines; }
		public int getNumGoodLines(){ return numGoodLines; }
	}

}
