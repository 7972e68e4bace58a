/*
 * Bundles per-dataset lists of spot intensities, per-dataset lists of excluded flagged spot
 * intensities, and a set of spot ids, all held in public fields.
 */
package NCTR.app.arraytrack.vs2.normalization.methods;

import java.util.List;
import java.util.Set;

class QNormResults {
	public Set<Long> allEncounteredSpotIds;
	public List<List<SpotIntensity>> spotIntensitiesByDsetix, excludedFlaggedSpotIntensitiesByDsetix;
	
	/**
	 * Stores the passed references directly without copying, so later changes to those collections
	 * show through these fields.
	 */
	public QNormResults(List<List<SpotIntensity>> spot_intensities_by_dsetix, List<List<SpotIntensity>> excluded_flagged_spot_intensities_by_dsetix,
			Set<Long> all_spotids) {
		spotIntensitiesByDsetix = spot_intensities_by_dsetix;
		excludedFlaggedSpotIntensitiesByDsetix = excluded_flagged_spot_intensities_by_dsetix;
		allEncounteredSpotIds = all_spotids;
	}
}
