package NCTR.util.swing;

import NCTR.util.IntVector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A TableModel that presents a filtered view of another TableModel. Derive from this class providing an implementation
 * of applyFilters() that decides which rows to show.
 */
public class FilterTableModel extends AbstractTableModel implements TableModelListener {
    TableModel origModel;
    /**
     * One entry per column of origModel; null means no filter text for that column.
     */
    String[] filterRow;
    /**
     * Row r > 0 of this view maps to filteredOrigRixs[r-1]; row 0 is the filter row.
     */
    IntVector filteredOrigRixs; // contains a list of ints (indexes into origModel)

    public FilterTableModel(TableModel orig_model) {
        this.origModel = orig_model;
        // Any change in origModel causes the filters to be reapplied.
        origModel.addTableModelListener(this);
        // initialise data structures
        tableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
    }

    /**
     * Return the row indexes for the filtered view. The element returned at row index i is the original row index,
     * which can be useful for subtypes. Note that the returned vector is a clone of the actual internal data structure.
     */
    public IntVector getFilteredOriginalRowIndexes() {
        return (IntVector)filteredOrigRixs.clone();
    }

    /**
     * Use user input to filter the table. Subclasses must implement this.
     */
    public void applyFilters() {
    }

    @Override
    public int getRowCount() {
        // Row 0 is the filter row, so an empty filter result still gives one row.
        return filteredOrigRixs.size()+1; // +1 to allow for filter row
    }

    @Override
    public int getColumnCount() {
        return origModel.getColumnCount();
    }

    @Override
    public Class<?> getColumnClass(int cix) {
        return origModel.getColumnClass(cix);
    }
    
    @Override
    public String getColumnName(int cix) {
        return origModel.getColumnName(cix);
    }

    @Override
    public Object getValueAt(int rix, int cix) {
        if (rix == 0) {
            return filterRow[cix];
        }
        return origModel.getValueAt(originalRowIndexForRow(rix), cix);
    }

    @Override
    public void setValueAt(Object val, int rix, int cix) {
        if (rix == 0) {
            // Only stores the text; this does not reapply filters or fire events.
            filterRow[cix] = (val != null? val.toString(): null);
        }
        else {
            origModel.setValueAt(val, originalRowIndexForRow(rix), cix);
        }
    }
    
    @Override
    public boolean isCellEditable(int rix, int cix) {
        if (rix == 0) {
            return true;
        }
        return origModel.isCellEditable(originalRowIndexForRow(rix), cix);
    }

    @Override
    public void tableChanged(TableModelEvent tme) {
        // A header-row event signals a structure change, so the filter row is rebuilt to the new
        // column count, discarding typed filter text. The constructor uses this to initialise.
        if (tme.getFirstRow() == TableModelEvent.HEADER_ROW)  {
            filterRow = new String[origModel.getColumnCount()];
        }
        applyFilters();
    }

    /**
     * Return the original row index given the row index in this filtered view .
     */
    public int originalRowIndexForRow(int rix) {
        if (rix == 0) {
            throw new IllegalArgumentException("Row index should be > 0 when seeking original row index");
        }
        // For example, view row 3 maps to the original index at filteredOrigRixs position 2.
        return filteredOrigRixs.get(rix-1);
    }
    
}
