/*
 * Holds counters of spots that are not absent and spots that are perfect, each keyed by a
 * flag-count threshold, plus a total spot count; the constructor seeds both maps with zero for
 * every threshold.
 */
package NCTR.app.arraytrack.vs2.analysis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content type for counts of 'flags': not absent, perfect.
 *
 */
class FlagCounts {
	public Map<Integer, Integer>	notAbsentAtLeast;
	public Map<Integer, Integer>	perfectAtLeast;
	public int						totalSpotCount = 0;
	
	public FlagCounts(List<Integer> flagcount_thresholds) {
		this.notAbsentAtLeast = new HashMap<Integer, Integer>();
		this.perfectAtLeast = new HashMap<Integer, Integer>();
		// Duplicate thresholds map to one key, so each map gets one zero entry per distinct value.
		for (int thresh_ix = 0; thresh_ix < flagcount_thresholds.size(); thresh_ix++) {
			int n = flagcount_thresholds.get(thresh_ix);
			this.notAbsentAtLeast.put(n, 0);
			this.perfectAtLeast.put(n, 0);
		}
	}
	
} // end class FlagCounts
