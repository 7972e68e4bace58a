package NCTR.database;

/**
	Interface for receiving a <tt>FilterEvent</tt>
*/
public interface FilterListener 
{	
  /**
     invoked when a new filter  is added
	*/
    public void filterAdded( FilterEvent ev ) ;           
	
	/**
     invoked when an existing filter  is removed
	*/
    public void filterRemoved( FilterEvent ev ) ;           
	
	/**
     invoked when an existing filter  is changed
	*/
    public void filterChanged( FilterEvent ev ) ;           
}
