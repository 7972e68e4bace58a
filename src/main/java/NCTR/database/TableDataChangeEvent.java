package NCTR.database;

import java.util.EventObject;

import javax.swing.event.TableModelEvent;

/**
 * Wraps a TableModelEvent raised by a TableEdit and reports the changed column as a view index.
 */
public class TableDataChangeEvent extends EventObject
{
	protected TableModelEvent tblModEvent;
	protected int viewCix;
	
	/**
	 * These values match the corresponding TableModelEvent constants, so getType and the row
	 * getters pass the wrapped event's values straight through.
	 */
	public static final int INSERT = 1;
	public static final int UPDATE = 0;
	public static final int DELETE = -1;
	public static final int HEADER_ROW = -1;
	public static final int ALL_COLUMNS = -1;
	
	public TableDataChangeEvent(TableEdit src_te, TableModelEvent tme)
	{
	  super(src_te);
	  tblModEvent = tme;
	  // Converted at construction, so getColumn reflects the column order when the event was
	  // created. A model column that isn't shown converts to -1, the same value as ALL_COLUMNS.
	  if (tblModEvent.getColumn() != ALL_COLUMNS)
	  {
			// convert column to view index in case columns are rearranged
			viewCix = src_te.convertColumnIndexToView(tblModEvent.getColumn());
	  } // if event refers to a single column
		else
		{
			viewCix = ALL_COLUMNS;
		} // else all columns are affected
	} // constuctor
	
	/** Gets index of first row of the range of rows that changed
	*	@return Index of first model row data changed, or HEADER_ROW (-1) when the table
	*		header has changed
	*/
	public int getFirstRow() { return tblModEvent.getFirstRow(); }

	/** Gets index of last row of the range of rows that changed
	*	@return Index of last model row data changed, or HEADER_ROW (-1) when the table
	*		header has changed
	*/
	public int getLastRow() { return tblModEvent.getLastRow(); }
	
	/** Gets column index of column that was potentially updated, or ALL_COLUMNS (-1)
	*	if all columns were updated.  Note that this column index is a view index,
	*	valid for the TableEdit in its current state, and not a model index.
	*/
	public int getColumn() { return viewCix; }

	/** Returns the type of modification that has happened in the model.  The
	*	 types are INSERT, UPDATE, and DELETE.
	*/
	public int getType() { return tblModEvent.getType(); }
	
} // end class TableDataChangeEvent
