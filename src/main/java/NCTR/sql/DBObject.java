package NCTR.sql;

import NCTR.swing.table.Column;

import java.sql.ResultSetMetaData;

/**
 * This interface defines uniform access to an object which represents a view of a set of data.
 * 
 */
public interface DBObject
{
    /**
     * Select a row of data for display by relation observations with some another spreadsheet.
     * @param row: row to be displayed
     * @param target: component related to the selection.
     */
    void selectObs(int row, DBObject target);

    /**
     * select a new item to be the main focus of the appearance. Associates this selected column with the data in a
     * target object.
     */
    void selectColumn(int col, DBObject target);

    /**
     * Display a new data. In the case of a table, a cell display would be appropriate.
     * @param row the row of interest
     * @param col the column of interest
     * @param target the component which requested the selection, use may differ in the case of Spreadsheet and Table
     *        sizes.
     */
    void selectElement(int row, int col, DBObject target);

    /**
     * Request the column stored at the specified index. Purpose: Allows object access to each column independent of
     * the access order of the rows.
     */
    Column getColumn(int col) throws RuntimeException;

    /**
     * Get the value at the given row and column.
     */
    Object getElement(int row, int col);

    /**
     * Set the value at the given row and column.
     */
    void setElement(int row, int col, Object value);

    /**
     * Set a column within this instances data table.  Holds the information for the column
     * data and its width.
     * @param col: the column to be created/updated.
     * @param column: The new column, or the updated one for col;
     *
     */
    void setColumn(int col, Column column);

    /**
     * Pairs with setColumn: names a row where setColumn supplies a column.
     */
    void setRowName(int row, String name);

    ResultSetMetaData getRSMetaData();

    void setRSMetaData(ResultSetMetaData rsmd);

    void setActualWidthFlag(boolean isTrue);

    void refresh();

    /**
     * Make the object displayed in this object's view.
     */
    void show();

    /**
     * Hide (i.e. minimize) or otherwise remove this object from its views.
     */
    void hide();

}
