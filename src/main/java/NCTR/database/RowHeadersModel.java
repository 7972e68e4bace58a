package NCTR.database;

import javax.swing.table.AbstractTableModel;

/**
 * Single-column model for the row header beside a TableEdit, always with the same row count as
 * that table.
 */
class RowHeadersModel extends AbstractTableModel
{
	TableEdit mainTable;
	
	public RowHeadersModel(TableEdit main_table)
	{
		mainTable = main_table;
	} // constructor
	
	public int getRowCount()
	{
	 return mainTable.getRowCount();
	} // getRowCount()
	
	public int getColumnCount()
	{
		return 1;
	} // getColumnCount()
	
	public Object getValueAt(int row_ix, int col_ix)
	{
		// QBE rows show their operator; row 0 shows "Filter->" while its operator is null or
		// empty.
		if (mainTable.isQbeRow(row_ix))
		{
			String operator = mainTable.getQbeRowOperator(row_ix);
			
			if (row_ix == 0 && (operator == null || operator.length() == 0))
			{
				return "Filter->";
			} // if row is filter shortcut display
			else
			{
				return operator;
			} // else, just return operator
		} // if row is a qbe row
		else if (mainTable.isInsertRow(row_ix)) // displaying an insert row?
		{
			// Insert rows are numbered from 1 within the insert block.
			return String.valueOf(row_ix - mainTable.getFirstInsertRowIndex() + 1);
		} // else it's an insert row
		else
		{
			// Data rows show their position in the whole result set. With first data row index 2
			// and first row number 101, row 2 shows "101" and row 5 shows "104". A trailing "..."
			// on the last data row means the result set holds more records; a total of -1 means
			// unknown and adds nothing.
			long row_num = row_ix - mainTable.getFirstDataRowIndex() + mainTable.getFirstRowNumberInResultSet();
			
			// if last row and there are more results than in view
			if (row_ix == mainTable.getLastDataRowIndex() && mainTable.totalRecordsInResultSet() != -1
					&& row_num < mainTable.totalRecordsInResultSet())
			{
				return String.valueOf(row_num) + "...";
			} // if there are invisible rows that can be fetch
			else
			{
				return String.valueOf(row_num);
			} // provide row number
		} // display row number for other rows
	} // getValueAt()
	
	public void setValueAt(Object val, int row_ix, int col_ix)
	{
	  // Only QBE rows after the first are editable, so only those rows receive operator strings
	  // here.
	  mainTable.setQbeRowOperator(row_ix, (String) val);
	} // setValueAt()
	
	public Class<?> getColumnClass(int col_ix)
	{
		return String.class;
	} // getColumnClass()
	
	public boolean isCellEditable(int row_ix, int col_ix)
	{
		// only allow editing the operator of QBE rows after the first one
		if (mainTable.isQbeRow(row_ix) && row_ix != mainTable.getFirstQbeRowIndex())
		{
			return true;
		}
		else
		{
			return false;
		}
	} // isCellEditable()
	
	public String getColumnName(int col_ix)
	{
		return "Row";
	} // getColumnName()
	
} // end class RowHeadersModel
