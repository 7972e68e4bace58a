package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.FileColumnSelections;

import java.util.Map;

/**
 * All of the info we use to save the user the trouble of choosing
 * the same options again with each file.
 */
class ColumnChoicesHistory {
	/** Column selections keyed by header lines. */
	public Map<String, FileColumnSelections> colSelsByHdrLines;

	// Column selections used for the remaining unrecognized files.
	public FileColumnSelections fixedColSelsForRemainingUnrecognized;
}
