/*
 * Deletes one array type's rows from the gene ontology tables on a background thread and reports
 * the outcome to a listener. run opens a connection, looks up the array's id by name, and deletes
 * rows for that id only if the lookup found it. It then sends the result text as the action
 * command of an ActionEvent. getConnection must run first, because it alone sets the static
 * connection the other methods use.
 */
package NCTR.compchem.geneontology;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DeleteNewArrayData extends Thread
{
	String	ARRAY_NAME = null;
	String	STRCONN = null;
	/**
	 * Static, so every instance shares it, and each getConnection call replaces it.
	 */
	static Connection	CONN = null;
	/**
	 * The constructor puts the array name in front of this. run overwrites it only after a
	 * successful delete.
	 */
	String	RETURN_MESSAGE = " doesn't exist in GOFFA tables";
	ActionListener	LISTENER;
	int	ARRAYID ;
	
	
	public DeleteNewArrayData(String arrayname, String strconn, 	ActionListener	list)
	{	ARRAY_NAME = arrayname;
		STRCONN = strconn;
		LISTENER = list;
		RETURN_MESSAGE = arrayname + RETURN_MESSAGE;
	}
	
	//---------------------- Get connection
	void getConnection() throws SQLException 
	{	CONN = 	DatabaseConnection.getNewConnection(STRCONN);
		CONN.setAutoCommit(false);
		if(CONN instanceof oracle.jdbc.OracleConnection)
			((oracle.jdbc.OracleConnection)CONN).setDefaultRowPrefetch(500);		
	
    }

	//---------------------- CleanUp
	static synchronized void cleanUp(int arrayid) throws SQLException
	{	Statement pstate = CONN.createStatement();
		// Both deletes use the same numeric id, and each is committed on its own since auto-commit
		// is off.
		String[] query = {"delete from "+DatabaseConnection.TBL_GB_GO_ARRAY+" where arrayid="+arrayid,
						  "delete from "+DatabaseConnection.VW_GB_GO_GENECOUNT_ARRAYTYPE+" where arrayid="+arrayid};
		for(int i = 0; i<query.length; i++)
		{	pstate.executeQuery(query[i]);
			CONN.commit();
		}
		pstate.close();
	}
	
	// Get the new arrayid and if it exists return true or false if it doesn't exist
	boolean getNewArrayID() throws SQLException
	{	CONN.setAutoCommit(false);
		
		String query = "select arrayid  from "+DatabaseConnection.TBL_GB_GO_ARRAY+
						" where arraytypename=?";
		PreparedStatement pstate = CONN.prepareStatement(query);
		pstate.setString(1, ARRAY_NAME);
		ResultSet rs = pstate.executeQuery();
		int id = -1;
		boolean exist = false;
		// If several rows share the name, ARRAYID ends as the last row's id.
		while(rs.next())
		{	ARRAYID = rs.getInt(1);
			exist = true;
		}
		pstate.close();
		return exist ;
	}
	
	//---------------------------------------------- run() methods
	public void run()
	{	try{
			getConnection();
			if(getNewArrayID()){cleanUp(ARRAYID); RETURN_MESSAGE = ARRAY_NAME + " is deleted from GOFFA tables";}
			// Skipped when a SQLException is thrown, so the listener hears nothing on a database
			// error.
			fireCompletionNotification();
		 }catch(SQLException sqle){System.err.println("Database error "+sqle.getMessage());}
	}
	
	//----------------- Notify the listener of completion
	protected void fireCompletionNotification() 
	{	 ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,RETURN_MESSAGE);
	 	 if(LISTENER != null)
	  	 this.LISTENER.actionPerformed(ae);
	}
	
		
}
