package NCTR.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
	Deletes the child records of a TableEdit data row before the row itself is
	deleted, once the user has agreed to cascading deletes.
*/
public interface CascadeDeleteHandler
{
	/**
	 Asks whether child records are to be deleted along with the rows being deleted.
	*/
	public boolean confirmCascadeDeletes( TableEdit te ) ;

	/**
	 Deletes the records depending on the given data row, using the given connection.
	*/
	public void cascadeDeleteFor( TableEdit te, int data_row_ix, Connection conn ) throws SQLException ;
}
