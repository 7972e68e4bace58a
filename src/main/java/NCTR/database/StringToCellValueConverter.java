package NCTR.database;

import javax.swing.JTable;

/**
	Implemented by cell editors that can turn text (pasted or imported) into a
	value for a cell of the table they edit.
*/
public interface StringToCellValueConverter
{
	/**
	 Sets the table cell for which the following conversions are done.
	*/
	public void setConversionContext( JTable table, int rix, int view_col_ix ) ;

	/**
	 Returns the cell value for the given text.
	 @exception IllegalArgumentException when the text is not a valid value for the cell
	*/
	public Object cellValueFromString( String s ) throws IllegalArgumentException ;
}
