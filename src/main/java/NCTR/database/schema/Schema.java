/*
 * Describes a database schema: its name, its tables and their fields, display fields per table,
 * foreign-key links between tables, and the table paths connecting two tables, as selected by a
 * PathsFilter.
 */
package NCTR.database.schema;

import NCTR.database.Field;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Schema
{
	public String getName();
	public Set<String> getTableNames();
	public Field[] getFieldsForTable( String table_name );
	public Map<String, String[]> getTableToDisplayFieldsMap();
	
	public void setDisplayFields( String table, String[] display_fields );
	public Map<String, Field[]> getTableToFieldsMap();
	public Set<FkLink> getFkLinks( String table_1, String table_2 );
	public Set<List<String>> getFkPaths( String from_table, String to_table, PathsFilter paths_filter );
}
