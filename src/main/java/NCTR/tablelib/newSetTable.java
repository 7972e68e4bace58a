/*
 * Holds rows as Object arrays copied from Vectors, with column names set separately; the column
 * count comes from the names alone, so a row shorter than the names reads as null past its end and
 * columns beyond the names are not shown.
 */
package NCTR.tablelib;

import java.util.Vector;
import javax.swing.table.AbstractTableModel;

/** A read-only table model over column names and rows given as Vectors. */
public class newSetTable extends AbstractTableModel {

    public Vector dataRows = new Vector();
    public String[] columnNames = new String[0];

    public void setColumnNames(Vector v) {
        columnNames = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            columnNames[i] = (v.elementAt(i) == null) ? null : v.elementAt(i).toString();
        }
        fireTableStructureChanged();
    }

    /** Adds the given rows (each a Vector of cell values). */
    public void setDataSet(Vector v) {
        // Rows are appended, not replaced, so calling this twice shows both sets; each element
        // must be a Vector or the cast fails.
        for (int i = 0; i < v.size(); i++) {
            Vector t = (Vector) v.elementAt(i);
            dataRows.addElement(t.toArray());
        }
        fireTableDataChanged();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return dataRows.size();
    }

    public Object getValueAt(int row, int column) {
        Object[] r = (Object[]) dataRows.elementAt(row);
        return (column < r.length) ? r[column] : null;
    }

    public String getColumnName(int column) {
        return columnNames[column] == null ? "No Name" : columnNames[column];
    }
}
