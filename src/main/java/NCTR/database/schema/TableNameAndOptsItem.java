package NCTR.database.schema;

import NCTR.util.StringUtilities;

/**
 * This is a class for dealing with a String that represents a table name and a String that
 * represents options pertaining to that table name. It is useful in order to map a series
 * of Strings which represent an unqualified table name and the desired DB table name
 * options that will be passed to <SchemaParser> into a SortedMap.
 * <P>
 * For example, could have a mapping of "ParentTable" -> "GAIA.ParentTable", then another
 * mapping of "ParentTable=<predicate>" -> "GAIA.OtherParentTable" (or another dbmodule). The
 * SortedMap thus formed would sort in the following way:
 * <P>
 * <pre>
 * ParentTable
 * ParentTable=cat_id=1000000
 * ParentTable=cat_id>1000000
 * </pre>
 * Objects of this type do a case-sensitive sort.
 */

class TableNameAndOptsItem implements Comparable<TableNameAndOptsItem>
{
	protected String tableName;
	protected String tableOptions;

	public TableNameAndOptsItem(String table_name, String opts)
	{
            if (table_name == null) {
                throw new IllegalArgumentException(
                    "Null table name not allowed for TableNameAndOptsItem");
            }
            // An empty options string is turned into null, so "" and null compare, hash and test
            // equal alike.
            if (opts != null && opts.length() == 0) {
                opts = null;
            }

            tableName = table_name;
            tableOptions = opts;
	}

	public String getTableName() {
            return tableName;
        }

	public String getTableOptions() {
            return tableOptions;
        }

	// Implements the Comparable interface


        /** Note: the comparison is entirely case sensitive, so GAIA.Compound
         * sorts after GAIA.COMPOUND
         */
	@Override
	public int compareTo(TableNameAndOptsItem tni)
	{
            // A null argument sorts before this item.
            if (tni == null) {
                return 1;
            }

            // Items sort by table name, then an item without options comes before one with
            // options, then options compare as strings. For example, "T" sorts before "T" with
            // "cat_id=1".
            int name_cmp = tableName.compareTo(tni.tableName);
            if (name_cmp == 0 && ((tableOptions != null) ||
                (tni.tableOptions != null))) {
                if (tableOptions == null) {
                    return -1;
                } else if (tni.tableOptions == null) {
                    return 1;
                } else {
                    return tableOptions.compareTo(tni.tableOptions);
                }
            } else {
                return name_cmp;
            }
	}

        /** This is useful for displaying in a tree model, where it looks a little redundant for the user
         * if the options are displayed in the node too.
         */
	@Override
	public String toString()
	{
            // Only the unqualified name is shown, so items that differ only in schema or options
            // look the same.
            return SchemaUtils.unQualify(tableName);
	}

	@Override
	public boolean equals(Object o)
	{
            if (o == null) {
                return false;
            }

            TableNameAndOptsItem otni = (TableNameAndOptsItem)o;

            if (tableName.equals(otni.tableName) &&
                StringUtilities.stringsEqualOrBothNull(tableOptions,otni.tableOptions)) {
                return true;
            } else {
                return false;
            }
	}

	@Override
	public int hashCode()
	{
            // Items that are equal by name and options always get the same hash, so this agrees
            // with equals.
            return tableName.hashCode() + (tableOptions != null ?
                tableOptions.hashCode() : 0);
	}
}
