/*
 * Lets record-editing components be configured through one call after construction.
 */
package NCTR.sql.swing;

import NCTR.sql.DBRecord;

public interface DBField
{
	/**
	 * In DBChoice, sql picks the choice list's source and alt is the fallback selection.
	 */
	public void setArgs(DBRecord rec, String fieldName, String sql, String alt);
}
