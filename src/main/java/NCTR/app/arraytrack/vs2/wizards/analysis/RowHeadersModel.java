package NCTR.app.arraytrack.vs2.wizards.analysis;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * This class derives from AbstractTableModel and provides all necessary methods from a row
 * headers table to function properly
 *
 */
class RowHeadersModel extends AbstractTableModel {
  JTable mainTable;
  
  // constructor - retrieves reference to the main table instance
  public RowHeadersModel(JTable main_table) {
    mainTable = main_table;
  }
  
  /**
   * Mirrors the main table's row count so header rows stay aligned with data rows.
   */
  public int getRowCount() {
    return mainTable.getRowCount();
  }
  
  public int getColumnCount() {
    return 1;
  }
  
  /**
   * Always null; this model holds no header text.
   */
  public Object getValueAt(int row_ix, int col_ix) {
    return null;
  }
  
  public void setValueAt(Object val, int row_ix, int col_ix) {
    // row headers cannot be changed
  }
  
  public Class<?> getColumnClass(int col_ix) {
    return String.class;
  }
  
  public boolean isCellEditable(int row_ix, int col_ix) {
    return false;  // row headers are not editable
  }
  
  public String getColumnName(int col_ix) {
    return "Row";
  }
}
