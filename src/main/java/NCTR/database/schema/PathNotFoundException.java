/*
 * Signals that no path joins two tables, offering the superclass's source and target names under
 * table-named getters.
 */
package NCTR.database.schema;

public class PathNotFoundException extends RelationshipNotFoundException {
	
	public PathNotFoundException(String from_table, String to_table) {
		super(from_table, to_table);
	}
	
	public String getSourceTableName() {
		return getSourceName();
	}
	
	public String getTargetTableName() {
		return getTargetName();
	}
	
}
