package NCTR.database.schema;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface PathsFilter {

	/**
	 * Receives a set of paths that have been retrieved from the data model making use of some 
	 * algorithm, and uses the logic associated with the implementing class to filter the 
	 * result set.
	 * @param paths a set of paths from the data model
	 * @return the filtered set of paths
	 */
	public Set<List<String>> filterPaths(Set<List<String>> paths);
	
	
	// Filters just shortest path(s) from incoming collection.
	public static PathsFilter SHORTEST_PATHS_FILTER = new PathsFilter() {
		public Set<List<String>> filterPaths(Set<List<String>> paths) {
			// Always a new set, with the input left unchanged; an empty input gives an empty
			// result.
			Set<List<String>> shortest = new HashSet<List<String>>();			
			if (paths.size() > 0) {
				int min_len = Integer.MAX_VALUE;
				for (List<String> path : paths) {
					// A strictly shorter path discards every path kept so far, and ties are all
					// kept. Lengths 3, 2, 4, 2 keep both length-2 paths.
					if (path.size() < min_len) {
						shortest.clear(); // select only the shortest path(s)
					}
					if (path.size() <= min_len) {
						shortest.add(path);
						min_len = path.size();
					}
				}
			}
			return shortest;
		}
	};
	
}
