package NCTR.app.arraytrack.vs2.importing;

import java.util.List;

/**
 * Structure that holds results of a merge operation
 * on hybs. Includes List of names of old hybs that were
 * updated from the new, the list of names of which new hybs
 * were not matched to old hyb names in DB, and the list
 * of names of which old hybs were not matched to new
 * hyb names from provided File.
 * 
 *
 */
class MergeResults{
	
	/**
	 * The lists are stored as passed and not copied. The getters return the same instances, so
	 * later changes to them are visible to every holder.
	 */
	List<String> updatedHybsNames, unmatchedNewHybsNames, unmatchedOldHybsNames;
	
	public MergeResults(List<String> updated_hybs_names, List<String> unmatched_new_hybs_names, List<String> unmatched_old_hybs_names){
		updatedHybsNames = updated_hybs_names;
		unmatchedNewHybsNames = unmatched_new_hybs_names;
		unmatchedOldHybsNames = unmatched_old_hybs_names;
	}
	
	public List<String> getUpdatedHybsNames(){ return updatedHybsNames; }
	public List<String> getUnmatchedNewHybsNames(){ return unmatchedNewHybsNames; }
	public List<String> getUnmatchedOldHybsNames(){ return unmatchedOldHybsNames; }

}
