/*
 * Extends TableEdit with a Clear button on its toolbar. The button is enabled at construction and
 * again whenever a query finishes or is interrupted. It can also keep the permanent database
 * connection alive by running a trivial query from a background thread at fixed intervals.
 */
package NCTR.app.arraytrack.vs2.EDKB;

import NCTR.compchem.LibraryHelper;
import NCTR.database.ConnectAbility;
import NCTR.database.QueryEvent;
import NCTR.database.TableEdit;

import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JButton;

public class TableEditEDKB extends TableEdit {
	
	private JButton clearButton = new JButton( " Clear ");	
	

	/**
	 * When keep_live_conn is true, the keep-alive thread starts as soon as the table is built.
	 */
	public TableEditEDKB(String qry_sql, String qry_name, ConnectAbility conn_ability, boolean keep_live_conn) throws SQLException
	{		
		super( qry_sql, qry_name, conn_ability);	
		super.getToolBar().add( clearButton );
		setClearButton(true);
		if( keep_live_conn )
			pushConnectionAlive();
	}	
	
	/**
	 * Adds the listener and sets the action command; a null title keeps the " Clear " label.
	 * Returns the button so the caller can keep a reference.
	 */
	public JButton setClearButton(ActionListener al, String act_cmd, String title){
		clearButton.setActionCommand(act_cmd);
		clearButton.addActionListener(al);		
		if (title != null)
			clearButton.setText(title);
		return clearButton;
	}
	
	public void setClearButton( boolean enable ){		
		clearButton.setEnabled(enable);		
	}

	@Override
	public void queryFinished(QueryEvent qe) {
		System.out.println("queryFinished TableEditLTKB");
		this.queryButton.setEnabled(true);
		this.stopQueryButton.setEnabled(false);
		setClearButton(true);
	}

	@Override
	public void queryInterrupted(QueryEvent qe) {
		this.queryButton.setEnabled(true);
		this.stopQueryButton.setEnabled(false);
		setClearButton(true);
		// Columns are resized only once: the flag is cleared after the first resize.
		if( smartSizeColumns) { sizeColumns(); smartSizeColumns=false;}		
	}
	
	/**
	 * The thread waits 250000 ms before its first ping. It then pings and sleeps in turn until the
	 * connection is null or closed, or 24 hours have passed since it started. Any exception ends
	 * the thread.
	 */
	protected void pushConnectionAlive()
	{		
		final long TimeInterval=250000;
		final long TimeOut=86400000;//24 hours in msecs		
		final Connection conn = this.getConnectAbility().getPermanentConnection();		
	
		Thread t = new Thread() {	
			long iStart = System.currentTimeMillis(); 
			public void run() {			
			    iStart = System.currentTimeMillis();
			    System.out.println("started.."+iStart);
			    // iEnd starts at 0, so the timeout check passes on the first pass. It is updated
			    // only after each sleep.
			    long iEnd = 0;	
			    try{			    	
				    sleep( TimeInterval );
				    while( (conn != null) && 
				           (!conn.isClosed()) && 
				           ((iEnd - iStart)<TimeOut)) {		
				
				        	Statement st = conn.createStatement();		            
				        	st.executeQuery("select sysdate from dual");           	
				            if(st!=null) st.close();
				            System.out.println("Trying to refresh the database connection for Non_FDA users. \nTimeOut is "+TimeOut
				                 + " iStart is " + iStart + " iEnd = " + iEnd  );
				            LibraryHelper.pd("Trying to refresh the database connection for Non_FDA users. \nTimeOut is "+TimeOut
				                    + " iStart is " + iStart + " iEnd = " + iEnd  );	
				            sleep( TimeInterval );   
				            iEnd = System.currentTimeMillis();
				     }
				}catch(Exception e){
				       System.out.println("DB error:" + e.getMessage() );				     
				}
			}	
		};
		t.start();	
	}
	
}
