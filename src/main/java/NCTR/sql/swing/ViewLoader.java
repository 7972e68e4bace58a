/*
 * Runs a SQL query on its own thread, copies the result set into a StringMatrix and then tells an
 * ActionListener on the Swing event thread. run calls loadMatrix, which takes a shared or a
 * private connection and sets the column names, widths and hidden names. It then fills the rows,
 * with a serial number in column 0 and the search column moved to column 1. The thread's interrupt
 * flag is checked between steps and on every row; if set, the load ends through StopException and
 * run returns without notifying.
 */
package NCTR.sql.swing;

import NCTR.sql.DBSession;
import NCTR.sql.DBTableDesc;
import NCTR.swing.table.StringMatrix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.SwingUtilities;

/**
 * Load a view in a background thread so the user can still work on the interface.
 * ActionListener is informed when the load is complete.
 */
public class ViewLoader extends Thread
{
 String theQuery;
 StringMatrix stringMatrix;
 ActionListener notifyMe;
 String[] hideCols;
 String searchColumn="";
 /**
  * Maximum rows to load; 0 loads every row.
  */
 int limit;
 /**
  * Set only after a full load to one more than the number of rows stored, e.g. 41 for 40 rows;
  * stays 0 when the load fails or is stopped.
  */
 int recsRead;

 boolean useCommonConnection;
 /**
  * Cleared in loadMatrix's finally block once the shared connection is no longer used; a private
  * connection makes it false from the start.
  */
 boolean stillUsingCommonConnection;

 private final static String[] NO_COLUMN_NAMES = new String[0];

 /**
  * Query and listener stay null here, so run prints a message and returns without loading.
  */
 ViewLoader()
 {
  init(null,null,null,null,"",0,true);
 }

 /**
  * @param query_string complete query string.
  * @param search_col Name of column to show first.
  * @param limit maximum number of rows to load, 0 = no limiting.
  */
 ViewLoader(String query_string, StringMatrix string_matrix, ActionListener notify, String[] hideArr, String search_col, int limit)
 {
  init(query_string, string_matrix, notify, hideArr, search_col, limit,true);
 }
 public ViewLoader(String query_string, StringMatrix string_matrix, ActionListener notify, String[] hideArr, String search_col, int limit, boolean common_connection)
 {
  init(query_string, string_matrix, notify, hideArr, search_col, limit,common_connection);
 }

 private void init(String query_string, StringMatrix string_matrix, ActionListener notify, String[] hide)
 {
  init(query_string, string_matrix, notify, hide, "",100,true);
 }

 /**
  * A null search column is turned into "" so getLimitMsg never prints "null".
  */
 private void init(String query_string, StringMatrix string_matrix, ActionListener notify, String[] hide, String sortColumn, int limit, boolean common_connection)
 {
  theQuery = query_string;
  notifyMe = notify;
  hideCols = hide;
  searchColumn = sortColumn;
  this.limit = limit;
  recsRead = 0;

  stringMatrix = string_matrix;

  useCommonConnection = common_connection;

  stillUsingCommonConnection = common_connection;

  if (searchColumn==null)
  {
   searchColumn = "";
  }
 }
 public void run()
 {
  // Both values are required, because loadMatrix executes the query and the result is handed to
  // the listener.
  if ( theQuery==null || notifyMe == null )
  {
   System.out.println("Viewloader.run() aborted query or Action Listener not set");
   return;
  }

  loadMatrix();

  // A stopped load sends no event, so the listener hears only about finished or failed loads.
  if (isInterrupted())
  {
   System.out.println("Interrupted Viewloader returning from run()");
   return;
  }

  // The listener is called on the Swing event thread; the event source is this loader when no
  // matrix exists, otherwise the filled matrix.
  SwingUtilities.invokeLater(new Runnable()
  {
   public void run()
   {
    if (stringMatrix==null)
    {
     notifyMe.actionPerformed(new ActionEvent(ViewLoader.this,ActionEvent.ACTION_PERFORMED,"ViewLoader Error"));
    }
    else
    {
     notifyMe.actionPerformed(new ActionEvent(stringMatrix,ActionEvent.ACTION_PERFORMED,"ViewLoader Done"));
    }
   }
  });
 }
 public String getLimitMsg(String view)
 {
  String msg = "Searching " + searchColumn +" in " + view ;
  // With limit 100 and 150 rows the loop stops at i = 101, so recsRead 101 > 100 adds the note.
  if (limit!=0 && limit < recsRead)
  {
   msg += " (first "+ limit + " records)";
  }
  return msg;
 }
 private long timeStart;
 public void measureTime(String msg)
 {
  long spent = (System.currentTimeMillis()-timeStart);
  System.out.println("Thread: ViewLoader --- ---- " + spent + " -- "+ msg );
  
 }
 private void loadMatrix()
 {
  Connection load_connection = null;
  Statement load_statement = null;

  try
  {
   timeStart = System.currentTimeMillis();
   measureTime("ViewLoader getting connection.");

   // get a DBSession connection
   if (useCommonConnection)
    load_connection = DBSession.getConnection(notifyMe);
   else
    load_connection = DBSession.getNewConnection();

   // Each interrupt check throws StopException, which loadMatrix catches so the finally block
   // still closes the statement.
   if (this.isInterrupted())
   {
    System.out.println("Interrupted in ViewLoader::loadData()");
    throw new StopException();
   }

   if (load_connection == null)
   {
    throw new SQLException("Failed to getConnection() in ViewLoader::loadMatrix()");
   }
   measureTime("ViewLoader creating statement");
   load_statement = load_connection.createStatement();

   if (this.isInterrupted())
   {
    System.out.println("Interrupted in ViewLoader::loadData()");
    throw new StopException();
   }
   measureTime("ViewLoader query start");
   DBTableDesc.logSQL(theQuery);
   load_statement.executeQuery(theQuery);
   if (this.isInterrupted())
   {
    System.out.println("Interrupted in ViewLoader::loadData()");
    throw new StopException();
   }
   ResultSet result_set = load_statement.getResultSet();
   ResultSetMetaData meta_data = result_set.getMetaData();
   int num_cols = meta_data.getColumnCount();

   // A supplied matrix is emptied and reused; otherwise one is built from limit+1 (or 1000 when
   // limit is 0) and num_cols+1, the extra column being the row number.
   if (stringMatrix != null)
   {
    stringMatrix.removeRows();
   }
   else
   {
    stringMatrix = new StringMatrix(limit>0?limit+1:1000,num_cols+1);
   }

   int i,sort_index=1;

   // Get name of each column
   String[] col_names = new String[num_cols+1];
   for (i=1;i<=num_cols;i++)
   {
    col_names[i] = meta_data.getColumnName(i);
    // If several columns match, the last one wins; with no match sort_index stays 1 and the order
    // is unchanged.
    if ( col_names[i].equals(searchColumn) )
    {
     sort_index=i;
    }
   }

   // rearrange columns so that search_column is the first column.
   int[] col_order = new int[num_cols+1];
   // With 4 columns and sort_index 3, col_order becomes [_,3,1,2,4]: columns before the search
   // column shift right by one and later ones keep their place.
   col_order[1]=sort_index;
   for (i=1;i<sort_index;i++)
   {
    col_order[i+1]=i;
   }
   for (i=sort_index+1;i<num_cols+1;i++)
   {
    col_order[i]=i;
   }

   if (this.isInterrupted())
   {
    System.out.println("Interrupted in ViewLoader::loadData()");
    throw new StopException();
   }

   int j;
   stringMatrix.setColumnName(0, "");
   stringMatrix.setColumnWidth(0,6);

   for (i=1;i<=num_cols;i++)
   {
    // A failure on one column is printed and the loop goes on with the next column.
    try
    {
     stringMatrix.setColumnName(i, col_names[col_order[i]]);
     stringMatrix.setColumnWidth(i, meta_data.getColumnDisplaySize(col_order[i]));
    }
    catch(RuntimeException e)
    {
     System.out.println(e);
    }
   }
   if ( hideCols != null)
   {
    stringMatrix.setHiddenColumnNames(hideCols);
   }
   else
   {
    stringMatrix.setHiddenColumnNames(NO_COLUMN_NAMES);
   }

   measureTime("ViewLoader metadata done.");

   // column 0 holds the serial number of the row
   i = 1;
   while ( result_set.next() )
   {
    if (this.isInterrupted())
    {
     System.out.println("Interrupted in ViewLoader::loadData()");
     throw new StopException();
    }
    // Once i passes the limit the loop breaks, leaving the remaining rows unread.
    if ( (limit==0) || i <= limit )
    {
     stringMatrix.setElement(i,0,String.valueOf(i));
     for (j=1;j<=num_cols;j++)
     {
      String val = result_set.getString(col_order[j]);
      if ( val == null) val = "";
      stringMatrix.setElement(i,j,val);
     }
     i++;
    }
    else
    {
     break;
    }
   }
   result_set.close();
   recsRead = i;
  }
  catch(StopException se){ System.out.println(">>>>Stopping ViewLoader::loadMatrix() voluntarily."); }
  catch(Exception e)
  {
   System.out.println("Error ViewLoader::loadMatrix() " + e);
   e.printStackTrace();
   System.out.println("\n Query was :"+theQuery);
  }
  finally
  {
   measureTime("ViewLoader loadMatrix() complete.");
   try
   {
    if (load_statement != null)load_statement.close();
    // A shared connection is left open for other users; only the flag is cleared.
    if (!useCommonConnection)
    {
     if (load_connection != null)load_connection.close();
    }
    else
    {
     stillUsingCommonConnection = false;
    }
   }
   catch(Exception e){ }
  }
 }

 public boolean stillUsingCommonConnection()
 {
  return stillUsingCommonConnection;
 }
}
