package NCTR.tablelib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/** A table model that shows the rows of another table model in sorted order.
 *  Used as the model of a JTable; once its table header is set, a click on a
 *  column header sorts by that column (ascending, descending, unsorted in turn;
 *  with Ctrl held, descending first).  Registered SortListeners are told when a
 *  sort has been done.
 */
public class TableSorter extends AbstractTableModel {

    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    protected TableModel tableModel;
    private JTableHeader tableHeader;
    private final MouseAdapter headerMouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            int vcix = tableHeader.columnAtPoint(e.getPoint());
            if (vcix == -1)
                return;
            int cix = tableHeader.getColumnModel().getColumn(vcix).getModelIndex();
            int status = getSortingStatus(cix);
            // cycle NOT_SORTED -> ASCENDING -> DESCENDING -> NOT_SORTED (reversed with Ctrl)
            status = status + (e.isControlDown() ? -1 : 1);
            status = (status + 4) % 3 - 1;
            setSortingStatus(cix, status);
        }
    };
    private final TableModelListener tableModelListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            // the rows may have changed in any way, so the ordering is rebuilt on next use
            viewToModel = null;
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
                fireTableStructureChanged();
            else
                fireTableDataChanged();
        }
    };
    /** the column sorted by, and its direction */
    private int sortColumn = -1, sortStatus = NOT_SORTED;
    /** model row index for each view row, null when it has to be rebuilt */
    private Integer[] viewToModel;
    private final EventListenerList sortListeners = new EventListenerList();

    public TableSorter(TableModel tableModel) {
        this.tableModel = tableModel;
        tableModel.addTableModelListener(tableModelListener);
    }

    public void setTableHeader(JTableHeader tableHeader) {
        if (this.tableHeader != null)
            this.tableHeader.removeMouseListener(headerMouseListener);
        this.tableHeader = tableHeader;
        if (tableHeader != null)
            tableHeader.addMouseListener(headerMouseListener);
    }

    private int getSortingStatus(int column) {
        return (column == sortColumn) ? sortStatus : NOT_SORTED;
    }

    /** Sorts by the given column only, in the given direction (ASCENDING,
     *  DESCENDING or NOT_SORTED). */
    public void setSortingStatus(int column, int status) {
        sortColumn = column;
        sortStatus = status;
        viewToModel = null;
        fireTableDataChanged();
        if (tableHeader != null)
            tableHeader.repaint();
        fireSortFinished();
    }

    public void addSortListener(SortListener l) {
        sortListeners.add(SortListener.class, l);
    }

    protected void fireSortFinished() {
        SortEvent ev = new SortEvent(this);
        for (SortListener l : sortListeners.getListeners(SortListener.class))
            l.sortFinished(ev);
    }

    /** The model row index of the given view row. */
    private int modelIndex(int viewIndex) {
        return getViewToModel()[viewIndex];
    }

    private Integer[] getViewToModel() {
        if (viewToModel == null) {
            int n = tableModel.getRowCount();
            Integer[] v2m = new Integer[n];
            for (int i = 0; i < n; i++)
                v2m[i] = i;
            if (sortStatus != NOT_SORTED)
                Arrays.sort(v2m, rowComparator);
            viewToModel = v2m;
        }
        return viewToModel;
    }

    private final Comparator<Integer> rowComparator = new Comparator<Integer>() {
        public int compare(Integer r1, Integer r2) {
            int cmp = compareValues(tableModel.getValueAt(r1, sortColumn), tableModel.getValueAt(r2, sortColumn));
            if (cmp != 0)
                return sortStatus == DESCENDING ? -cmp : cmp;
            return r1 - r2;
        }
    };

    /** nulls first; Comparables of one class by their own order, numbers by value,
     *  anything else by its text */
    @SuppressWarnings("unchecked")
    protected int compareValues(Object o1, Object o2) {
        if (o1 == o2)
            return 0;
        if (o1 == null)
            return -1;
        if (o2 == null)
            return 1;
        if (o1 instanceof Number && o2 instanceof Number)
            return Double.compare(((Number)o1).doubleValue(), ((Number)o2).doubleValue());
        if (o1 instanceof Comparable && o1.getClass() == o2.getClass() && !(o1 instanceof String))
            return ((Comparable<Object>)o1).compareTo(o2);
        return Collator.getInstance().compare(o1.toString(), o2.toString());
    }

    // TableModel interface

    public int getRowCount() {
        return (tableModel == null) ? 0 : tableModel.getRowCount();
    }

    public int getColumnCount() {
        return (tableModel == null) ? 0 : tableModel.getColumnCount();
    }

    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object aValue, int row, int column) {
        tableModel.setValueAt(aValue, modelIndex(row), column);
    }
}
