/*
 * Lists, adds and deletes the child-table rows that belong to the current parent DBRecord; child
 * rows are matched by a foreign key equal to a parent key field, and one text column is shown. A
 * null notification from the parent reloads the list, and a ParentSavedEvent with a null
 * Observable saves buffered entries. After a failed insert the panel keeps new entries only in the
 * list model until saveListEntries replays them. The SELECT and INSERT prefixes are built once and
 * truncated to their base length before each use.
 */
package NCTR.sql.swing;

import NCTR.sql.DBRecord;
import NCTR.sql.DBSession;
import NCTR.sql.DBTableDesc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class DBChildList extends JPanel implements Observer {
  private static Dimension DEFAULT_SIZE = new Dimension( 100, 60);

  private DBRecord parentRecord;
  private String childTableName;
  private String parentKeyName;
  private String foreignKeyName;
  private String descFieldName;
  /**
   * True while entries live only in the list model; addEntry and deleteSelection then skip the
   * database.
   */
  private boolean noParentFound;
  private int parentKeyFieldIndex;
  /**
   * java.sql.Types code of the parent key, used to bind key values with that SQL type.
   */
  private int parentKeyFieldType;

  private JList list;
  private JTextField entryText;

  private StringBuffer selectStringBuf;
  private StringBuffer insertStringBuf;

  /**
   * Lengths of the fixed prefixes. Calling setLength back to these drops the tail that the
   * previous call appended.
   */
  private int selectStringBaseLen;
  private int insertStringBaseLen;

 
  public DBChildList( DBRecord parent_rec,
                      String child_table,
                      String parent_key,
                      String foreign_key,
                      String child_text) {
    parentRecord= parent_rec;
    childTableName= child_table;
    parentKeyName= parent_key;
    foreignKeyName= foreign_key;
    descFieldName= child_text;
    parentRecord.addObserver( this);

      // Get the field's index and type.
    parentKeyFieldIndex= parentRecord.getDesc().getFieldIndex( parentKeyName);
    parentKeyFieldType= parentRecord.getDesc().getFieldType( parentKeyFieldIndex);

      // Prepare the SELECT and INSERT statements.
    selectStringBuf= new StringBuffer( 256);
    // With child "notes", parent "orders", key id, foreign key order_id and text column txt, the
    // base reads "SELECT txt FROM notes c, orders p WHERE p.id = c.order_id".
    selectStringBuf.append( "SELECT ");
    selectStringBuf.append( descFieldName);
    selectStringBuf.append( " FROM ");
    selectStringBuf.append( childTableName);
    selectStringBuf.append( " c, ");
    selectStringBuf.append( parent_rec.getTableName());
    selectStringBuf.append( " p WHERE p.");
    selectStringBuf.append( parentKeyName);
    selectStringBuf.append( " = c.");
    selectStringBuf.append( foreignKeyName);
    selectStringBaseLen= selectStringBuf.length();

    insertStringBuf= new StringBuffer( 256);
    insertStringBuf.append( "INSERT INTO ");
    insertStringBuf.append( childTableName);
    insertStringBuf.append( " (");
    insertStringBuf.append( foreignKeyName);
    insertStringBuf.append( ",");
    insertStringBuf.append( descFieldName);
    insertStringBuf.append( ") VALUES(");
    insertStringBaseLen= insertStringBuf.length();

      // Set up GUI.
    setLayout( new BorderLayout());
    list= new JList( new DefaultListModel()); // list model
    entryText= new JTextField( 15);
    JButton add_button= new JButton( "Add");
    JButton delete_button= new JButton( "Delete");
    JPanel button_panel= new JPanel();
    button_panel.add( add_button);
    button_panel.add( delete_button);
    JScrollPane list_scroller= new JScrollPane( list);

    JPanel add_text_panel= new JPanel();
    add_text_panel.add( entryText);
    add_text_panel.add( new JLabel( "Add (<ENTER>)"));

    add( add_text_panel, BorderLayout.NORTH);
    add( list_scroller, BorderLayout.CENTER);
    add( button_panel, BorderLayout.SOUTH);
    list_scroller.setPreferredSize( DEFAULT_SIZE);


      // ActionListener to add new entries.
    ActionListener add_listener= new ActionListener() {
	  // Shared by Enter in the text field and the Add button. The list is refilled only after a
	  // real insert, because in buffered mode a refill would wipe the entries held locally.
	  public void actionPerformed( ActionEvent ae) {
	    if ( addEntry( entryText.getText().trim()))
              fillList();
            entryText.setText( "");
	  }
    };
    entryText.addActionListener( add_listener);
    add_button.addActionListener( add_listener);

      // ActionListener to delete selected entries.
    delete_button.addActionListener( new ActionListener() {
	  public void actionPerformed( ActionEvent ae) {
	    deleteSelection();
	  }
    });

    setBorder( new EtchedBorder());
    noParentFound= false;
  }


  /**
   * Replaces the whole model, buffered entries included, with the rows for the parent's current
   * key. On an SQL error the old contents stay and the error is only printed.
   */
  public void fillList() {
    // Truncating first stops repeated calls from piling up AND clauses.
    selectStringBuf.setLength( selectStringBaseLen);
    selectStringBuf.append( " AND p.");
    selectStringBuf.append( parentKeyName);
    selectStringBuf.append( " = ?");
    Object fld_val= parentRecord.getField( parentKeyFieldIndex);

    PreparedStatement stmt= null;
    try {
      Connection conn= DBSession.getConnection();

      String sql= selectStringBuf.toString();
      DBTableDesc.logSQL(sql);

      stmt= conn.prepareStatement( sql);
      setParentKey( stmt, 1, fld_val);

      ResultSet rs= stmt.executeQuery();

      DefaultListModel list_model= (DefaultListModel)list.getModel();
      list_model.clear();
      while ( rs.next()) {
        list_model.addElement( rs.getString(1));
      }
    }
    catch( SQLException se) {
      System.err.println( se);
    }
    finally {
      try { if (stmt!=null) stmt.close(); }
      catch( SQLException e) { }
    }
  }


 
  /**
   * In buffered mode no insert is tried. Any executeUpdate failure turns buffered mode on and
   * keeps the failed entry in the list model. Connection or prepare errors are only printed.
   * Returns false whenever buffered mode is on.
   */
  protected boolean addEntry( String entry_val) {
    if ( ! noParentFound) {
      PreparedStatement stmt= null;
      try {
        Connection conn= DBSession.getConnection();

          // Obtain the parent record's key value from the
          // corresponding field of the parent record.
        Object parent_key_val= parentRecord.getField( parentKeyFieldIndex);

          // Add the values computed above to the INSERT statement, 
          // then send it to the database.

        insertStringBuf.setLength( insertStringBaseLen);
        insertStringBuf.append( "?, ?)");
        stmt= conn.prepareStatement( insertStringBuf.toString());
        setParentKey( stmt, 1, parent_key_val);
        stmt.setString( 2, entry_val);
        try {
          stmt.executeUpdate();
        } catch( SQLException se) {  // Probably because there's no parent record, but could be for
                                     // any reason at all!  We can't tell the difference.
          noParentFound= true;
        }
      }
      catch( SQLException se) {
        System.out.println( se);
      }
      finally {
        try { if (stmt!=null) stmt.close(); }
        catch( SQLException e) { }
      }
    }

    if (noParentFound) {
      DefaultListModel list_model= (DefaultListModel)list.getModel();
      list_model.addElement( entry_val);
    }

    return ( ! noParentFound);
  }


  /**
   * In buffered mode only the selected list item is removed. Otherwise the DELETE matches both the
   * parent key and the text, so every child row with that text goes, and then the list reloads.
   */
  public void deleteSelection() {
    String selected_text= (String)list.getSelectedValue();
    if ( selected_text == null)
      return;
    else if ( noParentFound)
      ((DefaultListModel)list.getModel()).removeElementAt( list.getSelectedIndex());
    else {
      PreparedStatement stmt= null;
      try {
        Connection conn= DBSession.getConnection();

          // Obtain the parent record's key value from the
          // corresponding field of the parent record.
        Object parent_key_val= parentRecord.getField( parentKeyFieldIndex);

          // Add the values computed above to the DELETE statement, 
          // then send it to the database.

        StringBuffer del_query_buf= new StringBuffer( 256);
        del_query_buf.append( "DELETE FROM ");
        del_query_buf.append( childTableName);
        del_query_buf.append( " WHERE ");
        del_query_buf.append( foreignKeyName);
        del_query_buf.append( " = ?");
        del_query_buf.append( " AND ");
        del_query_buf.append( descFieldName);
        del_query_buf.append( " = ?");

        stmt= conn.prepareStatement( del_query_buf.toString());
        setParentKey( stmt, 1, parent_key_val);
        stmt.setString( 2, selected_text);
        stmt.executeUpdate();

        fillList();
      }
      catch( SQLException se) {
        System.err.println( se);
      }
      finally {
        try { if (stmt!=null) stmt.close(); }
        catch( SQLException e) { }
      }
    }
  }

 
  /**
   * A null argument reloads the list first and then leaves buffered mode. A ParentSavedEvent is
   * acted on only when obs is null.
   */
  public void update( Observable obs, Object arg) {
      // Reload the list for the current parent record.
    if ( arg == null) {
      fillList();
      noParentFound= false;
    }
      // The parent table is trying to insert a new record.
    else if ((obs == null) && (arg instanceof ParentSavedEvent)) {
      saveListEntries();
    }
  }

  /**
   * Clears the flag first so that addEntry really inserts. Entries are replayed in list order, and
   * the loop stops at the first failure, by which point addEntry has turned buffered mode back on.
   */
  public void saveListEntries() {
      // Then the parent table has a new record
    if (noParentFound) {
      noParentFound= false;
      DefaultListModel list_model= (DefaultListModel)list.getModel();
      int num_items= list_model.getSize();

      for ( int ix= 0; ix < num_items; ++ix) {
        String entry= (String)list_model.getElementAt( ix);
        if ( ! addEntry( entry)){
                 // Current record is bad.  Don't try to save others.
          System.err.println( "DBChildList::saveListEntries() : "
                              + "Couldn't save entry \"" + entry + "\"");
          break;
        }
      }
    }
  }


    // Simple utility used by various routines in this class. 

  private void setParentKey( PreparedStatement ps, int idx, Object val)
                            throws SQLException {
    // A null key is bound as SQL NULL of the parent key's type, because setNull needs a type.
    // Other values are converted to that type by setObject.
    if ( val == null)
      ps.setNull( idx, parentKeyFieldType);
    else
      ps.setObject( idx, val, parentKeyFieldType);
  }
}
