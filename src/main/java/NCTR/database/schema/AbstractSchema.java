/*
 * Holds a database schema's tables, their fields, display fields and foreign-key links in maps
 * that subclasses fill, and answers lookups on them. Foreign-key paths between two tables come
 * first from the specializedFkPaths map, optionally read in reverse. Otherwise they come from a
 * depth-first search that follows links in either direction through getTablesOneStepFrom and
 * getFkLinks. The maps themselves are returned to callers, so callers share and can change this
 * state.
 */
package NCTR.database.schema;

import NCTR.database.Field;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSchema implements Schema {
	
  protected String schemaName;
  /**
   * getFieldsForTable upper-cases the name before looking it up, so keys must be stored in upper
   * case for that lookup to succeed.
   */
  protected Map<String, Field[]> mapTableToFieldInfo;
	/**
	 * Keyed by a (source, target) pair; getTablesOneStepFrom queries with one side null, so it
	 * finds links only where entries exist under such half-null keys.
	 */
	protected Map<Pair<String,String>,Set<FkLink>> mapTablePairToFkLinks;
	/**
	 * Hand-picked paths per (from, to) pair; when a pair is present, its paths are returned
	 * instead of the searched ones.
	 */
	protected Map<Pair<String,String>,Set<List<String>>> specializedFkPaths;
	/**
	 * When true, a pair missing from specializedFkPaths can be served from the paths stored for
	 * the swapped pair.
	 */
	protected boolean specializedPathsAreReversible;
  protected Map<String,String[]> displayFieldsMap;
  protected String jdbcDriver;
  protected String jdbcConnectString;

    
  @Override
  public String getName() {
    return schemaName;
  }

	@Override
 	public Set<String> getTableNames() {
    // Map.keySet returns a live view of the map, so later changes to the map show through;
    // getFilteredPaths copies it before removing entries.
    return mapTableToFieldInfo.keySet();
  }

	@Override
 	public Map<String,Field[]> getTableToFieldsMap() {
    return mapTableToFieldInfo;
  }
	@Override
 	public Field[] getFieldsForTable(String table) {
    // A null table throws NullPointerException here, because the name is upper-cased before the
    // lookup.
    return mapTableToFieldInfo.get(table.toUpperCase());
  }
	@Override
 	public Map<String,String[]> getTableToDisplayFieldsMap() {
    return displayFieldsMap;
  }

  

  @Override
  public void setDisplayFields(String table, String[] display_fields) {
    // Stores the key exactly as given, unlike getFieldsForTable, which upper-cases the name it
    // looks up.
    displayFieldsMap.put(table, display_fields);
  }

  /** Returns possibly an empty set of FkLink's */
	@Override
 	public Set<FkLink> getFkLinks(String from_table, String to_table) {
    // Looks up the links stored for the (from_table, to_table) pair;
    // either table may be null.
		Set<FkLink> res_links = 
        mapTablePairToFkLinks.get(Pair.make(from_table, to_table));
		if (res_links != null) {
			return res_links;
		} else {
			// A new set is built on each miss, so adding to it does not change the schema.
			return new HashSet<FkLink>();
		}
  }

  /** Returns possibly an empty set of Paths */
	@Override
 	public Set<List<String>> getFkPaths(
			String from_table, String to_table, PathsFilter filter) {
    if (specializedFkPaths != null)
    {
        Set<List<String>> specialized_paths =
            specializedFkPaths.get(Pair.make(from_table, to_table));
        // Reversal is tried only when there is no direct entry; a direct entry, even an empty set,
        // takes precedence.
        if (specialized_paths == null && specializedPathsAreReversible)
        {
            Set<List<String>> rev_specialized_paths =
                specializedFkPaths.get(Pair.make(to_table, from_table));
            if (rev_specialized_paths != null)
            {
                // Each path stored for (to, from) is passed through ListUtilities.reverse into a
                // new set.
                specialized_paths = new HashSet<List<String>>();
                for (List<String> rev_path: rev_specialized_paths)
                    specialized_paths.add(ListUtilities.reverse(rev_path));
            }
        }

        // Specialized paths end the lookup; the search below runs only when none are found.
        if (specialized_paths != null)
            return filter != null
                       ? filter.filterPaths(specialized_paths)
                       : specialized_paths;
    }

    return getFilteredPaths(from_table, to_table, filter, getTableNames());
  }
    
    /**
     * Return a set of paths according to the specified filter.
     */
    public Set<List<String>> getFilteredPaths(
			String from_table, String to_table, PathsFilter filter,
            Set<String> choice_tables) {

        // Base case: the path from a table to itself is that single table, returned without
        // applying the filter.
        if (from_table.equals(to_table))
            return Collections.singleton(
                Collections.singletonList(from_table));

        Set<List<String>> paths = new HashSet<List<String>>();

        // Only visit tables not on the current path, i.e. exclude
        // the from_table that started this path:
        Set<String> rest_of_tables = new HashSet<String>(choice_tables);
        rest_of_tables.remove(from_table);

        // Example: with links A-B, B-C and A-C, a search from A to C sees neighbours B and C. C
        // gives [C], hence [A,C]. B recurses with only {C} left and gives [B,C], hence [A,B,C].
        // Removing from_table at each level keeps any table from repeating in a path.
        for (String nbr : getTablesOneStepFrom(from_table, rest_of_tables))
        {
            for (List<String> path_from_nbr:
                 getFilteredPaths(nbr, to_table, filter, rest_of_tables))
            {
                List<String> new_path = new ArrayList<String>(
                    path_from_nbr.size() + 1);
                new_path.add(from_table);
                new_path.addAll(path_from_nbr);
                    
                paths.add(new_path);
            }
        }

        // The filter runs at every recursion level, so it also prunes partial paths before they
        // are extended; with no neighbours leading on, the result is the empty set.
        return filter != null ? filter.filterPaths(paths) : paths;
    }

  /** Returns possibly an empty set of table names */
        public Set<String> getTablesOneStepFrom(
            String table, Set<String> choice_tables) {
            Set<String> tables = new HashSet<String>();
            // Links are followed both ways: outgoing links contribute their target tables and
            // incoming links their source tables.
            for (FkLink fk_link: getFkLinks(table,null) ) {
                String tbl = fk_link.getTargetTableName();
                if (choice_tables.contains(tbl))
                    tables.add(tbl);
            }
            for (FkLink fk_link: getFkLinks(null,table) ) {
                String tbl = fk_link.getSourceTableName();
                if (choice_tables.contains(tbl))
                    tables.add(tbl);
            }
            // Tables reached by several links appear once, and tables outside choice_tables are
            // dropped.
            return tables;
        }

}
