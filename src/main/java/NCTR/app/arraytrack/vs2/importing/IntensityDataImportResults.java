package NCTR.app.arraytrack.vs2.importing;

import java.util.List;
import java.util.Set;

/**
 * Structure to hold results of importing data for an individual
 * sample, obtained at the end of insertIntensityDataForHyb().
 * 
 *
 */
public class IntensityDataImportResults{

	long arrayRawDataId;
	/**
	 * The constructor never sets this, so it stays null until setDataIdentifier() is called.
	 */
	String dataIdentifier;
	int goodLineCount;
	List<String> badLines;
	int badLineCount;
	boolean ignoredUnconvertableFlags;
	Set<String> unconvertableFlagVals;
	/**
	 * This is kept as passed and is not derived from the size of unconvertableFlagVals.
	 */
	int unconvertableFlagsLineCount;
	
	
	/**
	 *  
	 * @param array_raw_data_id     id of newly-created RawMicroarrayData
	 * @param good_line_count       number of good lines (ARRAYRAWDATASPOTS)
	 * @param bad_lines             lines that could not be inserted
	 * @param ignored_unconvertable_flags  whether any unconvertable flags were ignored; drives display of conditional message
	 * @param unconvertable_flag_vals  which values for flag could not be converted into a resolution flag.
	 * @param unconvertable_flags_linecount  number of flag values that were unconvertable
	 */
	public IntensityDataImportResults(long array_raw_data_id, int good_line_count, List<String> bad_lines, boolean ignored_unconvertable_flags, Set<String> unconvertable_flag_vals, int unconvertable_flags_linecount ){
		goodLineCount = good_line_count;
		badLines = bad_lines;
		// The count is fixed here, and a null list counts as zero. disposeBadLines() drops the
		// list but keeps this count, so summaries still work after disposal.
		badLineCount = (bad_lines != null ? bad_lines.size() : 0);
		arrayRawDataId = array_raw_data_id;
		ignoredUnconvertableFlags = ignored_unconvertable_flags;
		unconvertableFlagVals = unconvertable_flag_vals;
		unconvertableFlagsLineCount =  unconvertable_flags_linecount;
	}
	
	
	public long getArrayRawDataId(){ return arrayRawDataId; }
	public int getGoodLineCount(){ return goodLineCount; }
	public int getBadLineCount(){ return badLineCount; }
	public List<String> getBadLines(){ return badLines; }
	public void disposeBadLines(){ badLines = null; }
	public boolean getIgnoredUnconvertableFlags(){ return ignoredUnconvertableFlags; }
	public Set<String> getUnconvertableFlags(){ return unconvertableFlagVals; }
	public int getUnconvertableFlagsLineCount(){ return unconvertableFlagsLineCount; }
	
	public String getDataIdentifier(){ return dataIdentifier; }
	public void setDataIdentifier( String identifier ){ dataIdentifier = identifier; }

}
