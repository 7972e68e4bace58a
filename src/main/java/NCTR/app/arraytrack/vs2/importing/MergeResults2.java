/*
 * Holds three name lists from a hyb merge: updated hybs, new hybs without an old match and old
 * hybs without a new match.
 */
package NCTR.app.arraytrack.vs2.importing;

import java.util.List;

/**
 * Second version of MergeResults.
 *
 */
class MergeResults2{
	
	List<String> updatedHybsNames, unmatchedNewHybsNames, unmatchedOldHybsNames;
	
	/**
	 * The lists are kept as given, not copied, so later changes by the caller show through the
	 * getters.
	 */
	public MergeResults2(List<String> updated_hybs_names, List<String> unmatched_new_hybs_names, List<String> unmatched_old_hybs_names){
		updatedHybsNames = updated_hybs_names;
		unmatchedNewHybsNames = unmatched_new_hybs_names;
		unmatchedOldHybsNames = unmatched_old_hybs_names;
	}
	
	public List<String> getUpdatedHybsNames(){ return updatedHybsNames; }
	public List<String> getUnmatchedNewHybsNames(){ return unmatchedNewHybsNames; }
	public List<String> getUnmatchedOldHybsNames(){ return unmatchedOldHybsNames; }

}
