/*
 * Provides a one-column, read-only model whose row count follows the main table and whose cells
 * show one-based row numbers, e.g. row 0 shows "1". It listens to the main table's model and
 * re-fires each change as a full data change, so the header resizes to match.
 */
package NCTR.util.swing;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

class RowHeadersTableModel extends AbstractTableModel implements TableModelListener {
	JTable mainTable;
	public RowHeadersTableModel(JTable main_table) {
		mainTable = main_table;
		mainTable.getModel().addTableModelListener(this);
	}
	public int getRowCount() {
		return mainTable.getRowCount();
	}
	public int getColumnCount() {
		return 1;
	}
	public Object getValueAt(int row_ix, int col_ix) {
		long row_num = row_ix + 1;
		return String.valueOf(row_num);
	}
	public Class<? extends Object> getColumnClass(int col_ix) {
		return String.class;
	}
	public boolean isCellEditable(int row_ix, int col_ix) {
		return false;
	}
	@Override
	public void tableChanged(TableModelEvent tme) {
		fireTableDataChanged();
	}
	public String getColumnName(int col_ix) {
        return "Row";
    }
}
