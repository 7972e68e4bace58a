/*
 * Holds the study ids, one domain and the lists of active variable names before and after a
 * change, and gives them to listeners through plain getters.
 */
package NCTR.app.arraytrack.vs2.cdisc.sdtm;

import java.util.List;
import java.util.Set;

public class ActiveVariablesChangeEvent {
	Set<Long> studyIds;
	Domain domain;
	List<String> prevActiveVarNames;
	List<String> newActiveVarNames;
	
	/**
	 * Keeps the given set and lists by reference without copying, so later changes made by the
	 * caller show through the getters.
	 */
	public ActiveVariablesChangeEvent(Set<Long> study_ids, Domain dom, List<String> prev_active, List<String> new_active) {
		studyIds = study_ids;
		domain = dom;
		prevActiveVarNames = prev_active;
		newActiveVarNames = new_active;
	}
	
	public Set<Long> getStudyIds() {
		return studyIds;
	}
	
	public Domain getDomain() {
		return domain;
	}
	
	public List<String> getNewActiveVariableNames() {
		return newActiveVarNames;
	}

	public List<String> getPreviousActiveVariableNames() {
		return prevActiveVarNames;
	}
}
