/*
 * Wraps a table column with its view index, so a JList shows the header text and hands the index
 * back on selection.
 */
package NCTR.database.schema;

import javax.swing.table.TableColumn;

class ColumnItem {
	TableColumn tblCol;
	int viewCix;

	public ColumnItem(TableColumn tc, int vcix) {
		tblCol = tc;
		viewCix = vcix;
	}
	@Override
  public String toString() {
		return tblCol.getHeaderValue().toString();
	}

	public TableColumn getTableColumn() {
		return tblCol;
	}
	public int getViewCix() {
		return viewCix;
	}
}
