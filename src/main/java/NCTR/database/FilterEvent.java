package NCTR.database;

import java.util.EventObject;

/**
   Event class for adding, updating , or removing a filter
*/
public class FilterEvent extends EventObject
{
	/**
	  @param src_te source table edit
	  @param filter_lvl filter level
    */
	public FilterEvent( TableEdit src_te, int filter_lvl)
	{
	  // EventObject rejects a null source. The table edit is also stored typed, so listeners need
	  // no cast.
	  super( src_te ) ;
	  tableEdit = src_te ;
	  filterLevel = filter_lvl ;
	}
	
	/**
	  @return the source table edit
	*/
    public TableEdit getTableEdit()
	{
	  return tableEdit ;
	}               
	
	/**
	  @return the filter level
	*/
    public int getFilterLevel()
	{
	  return filterLevel ;
	}               
	
	
	protected TableEdit tableEdit ;
	protected int filterLevel ;
}
