package NCTR.tablelib;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.table.AbstractTableModel;

/** A read-only table model holding all rows of a query result, each value as
 *  its String form (null for SQL NULL). */
public class SetTable extends AbstractTableModel {

    protected String[] columnNames = new String[0];
    protected Vector<String[]> rows = new Vector<String[]>();

    /** Loads every row of the result set (replacing any rows held) and closes it. */
    public void setResultSet(ResultSet rs) throws SQLException {
        try {
            ResultSetMetaData md = rs.getMetaData();
            int ncols = md.getColumnCount();
            columnNames = new String[ncols];
            for (int cix = 0; cix < ncols; cix++)
                columnNames[cix] = md.getColumnLabel(cix + 1);
            rows = new Vector<String[]>();
            while (rs.next()) {
                String[] row = new String[ncols];
                for (int cix = 0; cix < ncols; cix++)
                    row[cix] = rs.getString(cix + 1);
                rows.addElement(row);
            }
        }
        finally {
            rs.close();
        }
        fireTableStructureChanged();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** The value in return_col of the first row whose match_col value equals
     *  the given value, or null if no row matches. */
    public String getValueByMatchedValue(int match_col, int return_col, String value) {
        for (String[] row : rows) {
            if (value == null ? row[match_col] == null : value.equals(row[match_col]))
                return row[return_col];
        }
        return null;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Object getValueAt(int row, int column) {
        return rows.elementAt(row)[column];
    }
}
