/*
 * Shows and edits, as a Swing panel, the child records linked to the current parent record through
 * a relation table. The constructor works out key field indexes and types and builds a fixed
 * SELECT joining child, relation and parent tables. fillList adds the parent's current key values
 * to it and reloads the list, while addEntry and deleteSelection change the relation table and
 * then reload. When a relation insert fails, the panel switches to a local mode where entries live
 * only in the list model until a ParentSavedEvent makes update replay them through
 * saveListEntries. Entry text has the form "child" or "child:relation", split on sepChar.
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
import java.sql.Statement;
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

public class DBRelatedList extends JPanel implements Observer {

  /**
   * Preferred size given to the scroll pane that holds the list.
   */
  private static Dimension DEFAULT_SIZE = new Dimension(100,60);
  /**
   * Hint shown beside the entry field until setEntryLabel replaces it.
   */
  private static String DEFAULT_LABEL_TEXT = "field=value(<ENTER>)";

  private DBRecord parentRecord;
  private String parentTableName;
  private String relationTableName;
  private String childTableName;
  private String[] parentKeyNames;
  private String[] childKeyNames;
  private String childDescFieldName;
  private int childDescFieldIndex;
  private String relationDescFieldName;
  /**
   * Parallel to parentKeyNames: each key's field index and type in the parent descriptor, used
   * with FormatField to write key values into SQL as literals.
   */
  private int[] parentKeyIndexes;
  private int[] parentKeyTypes;
  /**
   * Parallel to childKeyNames, in the same way as the parent arrays.
   */
  private int[] childKeyIndexes;
  private int[] childKeyTypes;
  private JList list;
  private JTextField entryText;
  private boolean allowModifications; // If true, allow user to modify the list.
  private boolean noParentFound;      // Tells whether the current record is before or after an insert action.
                                      // After an insert, there may be an added local list,
                                      // but not in the db file. In that case this value is true;
  private StringBuffer sqlBuffer;
  private int initialSqlLength;

  private char sepChar = ':';
  private JLabel entryLabel;

  /**
   * Requires DBSession to supply a descriptor for child_table, and the relation table to use the
   * same key column names as the child and parent tables. The list is not loaded here; it fills on
   * fillList or on an update with a null argument.
   */
  public DBRelatedList(DBRecord parent_rec,
                       String relation_table,
                       String child_table,
                       String relation_text_field,
                       String child_text_field,
                       boolean allow_modifications) {

    parentRecord = parent_rec;
    parentTableName = parentRecord.getTableName();
    relationTableName = relation_table;
    childTableName = child_table;
    relationDescFieldName = relation_text_field;
    childDescFieldName = child_text_field;
    allowModifications = allow_modifications;

    // Registering makes the parent record's notifications arrive in update.
    parentRecord.addObserver(this);

    DBTableDesc parent_desc = parentRecord.getDesc();
    parentKeyNames = parent_desc.getKeys();
    parentKeyIndexes = new int[parentKeyNames.length];
    parentKeyTypes = new int[parentKeyNames.length];

    // Every key loop in this class runs from last to first, so the column order of
    // findChildKeyCondition's SELECT matches the order in which it reads the results back.
    for(int ix=parentKeyNames.length - 1; ix>=0; ix--) {
      parentKeyIndexes[ix] = parent_desc.getFieldIndex(parentKeyNames[ix]);
      parentKeyTypes[ix] = parent_desc.getFieldType(parentKeyIndexes[ix]);
    }

    DBTableDesc child_desc = DBSession.getDBTableDesc(childTableName);
    childKeyNames = child_desc.getKeys();
    childKeyIndexes = new int[childKeyNames.length];
    childKeyTypes = new int[childKeyNames.length];

    for(int ix=childKeyNames.length - 1; ix>=0; ix--) {
      childKeyIndexes[ix] = child_desc.getFieldIndex(childKeyNames[ix]);
      childKeyTypes[ix] = child_desc.getFieldType(childKeyIndexes[ix]);
    }

    // Used by addEntry to store the description text in a newly created child record.
    childDescFieldIndex = child_desc.getFieldIndex(childDescFieldName);

    sqlBuffer = new StringBuffer(512);
    // Example: child TAGS with key TAG_ID, relation ITEM_TAGS, parent ITEMS with key ITEM_ID and
    // description NAME give "SELECT c.NAME FROM TAGS c, ITEM_TAGS r, ITEMS p WHERE c.TAG_ID =
    // r.TAG_ID AND p.ITEM_ID = r.ITEM_ID".
    sqlBuffer.append( "SELECT c."+childDescFieldName+
                      (relationDescFieldName != null ? ", r."+relationDescFieldName : "") +
                      " FROM "+ childTableName + " c, " +
                      relationTableName + " r, " +
                      parentTableName + " p WHERE\n"
                    );

    boolean first_condition = true;

    // Joins child to relation on each child key column by name; the first condition gets no
    // leading AND.
    for(int ix = childKeyNames.length - 1; ix >= 0; ix--) {
      if(!first_condition)
        sqlBuffer.append(" AND\n");

      sqlBuffer.append(" c."+childKeyNames[ix] + " = " + "r." + childKeyNames[ix]);
      first_condition = false;
    }

    // Each parent condition starts with AND, relying on the child loop above having written at
    // least one condition.
    for(int ix=parentKeyNames.length - 1; ix>=0; ix--) {
      sqlBuffer.append(" AND\n");
      sqlBuffer.append(" p."+parentKeyNames[ix] + " = " + "r." + parentKeyNames[ix]);
    }

    initialSqlLength = sqlBuffer.length();

    setBorder(new EtchedBorder());
    setLayout(new BorderLayout());
    list = new JList(new DefaultListModel());
    JScrollPane scroll_pane = new JScrollPane(list);

    scroll_pane.setPreferredSize(DEFAULT_SIZE);
    add(scroll_pane, BorderLayout.CENTER);

    // The entry field, label and buttons exist only in this branch, so setEntryLabel can be used
    // only when modifications are allowed.
    if(allowModifications) {
      entryText = new JTextField(15);
      entryLabel = new JLabel(DEFAULT_LABEL_TEXT);
      JButton add_button = new JButton("Add");
      JButton delete_button = new JButton("Delete");
      // Shared by Enter in the field and the Add button. The list is reloaded only when addEntry
      // reports a stored row; the field is cleared unless an empty child name throws, in which
      // case the typed text stays.
      ActionListener add_listener = new ActionListener() {
                                             public void actionPerformed(ActionEvent ae) {
                                               boolean status;
                                               try {
                                                 status = addEntry(entryText.getText().trim());
                                                 if(status)
                                                   fillList();

                                                 entryText.setText("");
                                               }
                                               catch(NullFieldNameException e) {}
                                             }
                                           };

      entryText.addActionListener(add_listener);
      add_button.addActionListener(add_listener);
      delete_button.addActionListener
           (new ActionListener() {
                  public void actionPerformed(ActionEvent ae) {
                    deleteSelection();
                  }
           });

      JPanel button_panel = new JPanel();
      button_panel.add(add_button);
      button_panel.add(delete_button);
      JPanel add_text_panel = new JPanel();
      add_text_panel.add(entryText);
      add_text_panel.add(entryLabel);
      add(add_text_panel, BorderLayout.NORTH);
      add(button_panel, BorderLayout.SOUTH);
    }

    // Starts assuming the parent row is already in the database.
    noParentFound = false;
  }

  public void setEntryLabel(String txt) {
    entryLabel.setText(txt);
    entryLabel.invalidate();
    this.repaint();
  }

  /**
   * Appends " AND p.KEY = literal" for each parent key to the fixed query, runs it, and replaces
   * the model's contents. Each row becomes entry text; for example child "red" with relation
   * "primary" becomes "red:primary".
   */
  public void fillList() {
    sqlBuffer.setLength(initialSqlLength);
    DBTableDesc parent_desc = parentRecord.getDesc();

    for(int ix=parentKeyNames.length-1; ix>=0; ix--) {
      sqlBuffer.append(" AND p."+parentKeyNames[ix] +" = ");
      Object fld_val = parentRecord.getField(parentKeyIndexes[ix]);
      sqlBuffer.append(parent_desc.FormatField(fld_val, parentKeyTypes[ix]));
    }

    Statement stmt = null;

    try {
      Connection conn = DBSession.getConnection();
      stmt = conn.createStatement();

      String sql = sqlBuffer.toString();

      DBTableDesc.logSQL(sql);

      ResultSet rs = stmt.executeQuery(sql);

      // The model is cleared only after the query succeeded, so a failing query leaves the old
      // entries shown.
      DefaultListModel list_model = (DefaultListModel)list.getModel();
      list_model.clear();

      while(rs.next()) {
        String entry_val = null;
        // A null relation value becomes "red:" through valuesToEntry, which entryToValues reads
        // back as child text only.
        if(relationDescFieldName != null)
          entry_val = valuesToEntry(rs.getString(1), rs.getString(2));
        else
          entry_val = rs.getString(1);

        list_model.addElement(entry_val);
      }
    }
    catch(SQLException se) {
      System.err.println(se);
    }
    finally {
      // Closing the statement also closes its result set under JDBC.
      try {if(stmt != null) stmt.close();}catch(SQLException se){}
    }
  }

  /**
   * Returns false for empty text and whenever the entry ends up only in the local list; throws
   * NullFieldNameException when the child part is empty, as with ":primary". Example:
   * "red:primary" stores child "red" and relation text "primary".
   */
  public boolean addEntry(String entry_val)  throws NullFieldNameException {

    if(entry_val.length() == 0) return false;

    String child_val = null;
    String relation_val = null;

    if(relationDescFieldName != null) {
      String[] parsed_vals = entryToValues(entry_val);
      child_val = parsed_vals[0];
      relation_val = parsed_vals[1];
    }
    else
      child_val = entry_val;

    if(child_val == null || child_val.length() == 0) {
      throw(new NullFieldNameException());
    }

    try {
      DBRecord child_rcd = new DBRecord(childTableName);

      // Look for an existing child record with the given description text.
      // If none is found, add one. Otherwise use the existing one.

      String key_condition = findChildKeyCondition(child_val);
      // Matching is case-insensitive, so "Red" reuses an existing child described "red"; null
      // means no match.
      if(key_condition != null)
        child_rcd.load(key_condition);
      // The child row is inserted at once even in local mode; only the relation row waits for the
      // parent.
      if(key_condition == null || child_rcd.isEmpty()) {
        child_rcd.makeNewUniqueKeys();
        child_rcd.setField(childDescFieldIndex, child_val);
        child_rcd.insert();
        System.out.println("Child record inserted for "+child_val);
      }
      else
        System.out.println("Child record found for "+child_val);


      DBRecord rel_rcd = new DBRecord(relationTableName);

      // Add the parent keys to the new relation record.

      for(int ix=parentKeyIndexes.length - 1; ix >= 0; ix--)
        rel_rcd.setField(parentKeyNames[ix], parentRecord.getField(parentKeyIndexes[ix]));

      // Add the child keys to the new relation record.

      for(int ix=childKeyIndexes.length - 1; ix >= 0; ix--)
        rel_rcd.setField(childKeyNames[ix], child_rcd.getField(childKeyIndexes[ix]));

      // The relation row gets its own generated keys only when its descriptor has a unique key
      // handler.
      if(rel_rcd.getDesc().getNewUniqueHandler() != null) {
        rel_rcd.makeNewUniqueKeys();
      }

      if(relationDescFieldName != null)
        rel_rcd.setField(relationDescFieldName, relation_val);

       // New relation records should not be inserted into the db until a parent record is
       // saved.  It is assumed that if it is under consideration, then the parent record
       // must be valid and up-to-date, except for any inserts.

      if(!noParentFound) {
        // The first failing insert switches to local mode; later calls skip the insert until the
        // flag is cleared.
        try{rel_rcd.insert();}
        catch(SQLException se){noParentFound = true;} // If this goes wrong,
                                                      // assume that it is
                                                      // because the parent record
                                                      // is not in the db.
      }

      // Stores the raw entry text so saveListEntries can pass it back through addEntry unchanged.
      if(noParentFound) {  // Add the entry to the list, not the table.
        ((DefaultListModel)list.getModel()).addElement(entry_val);
      }
    }
    catch(SQLException se) {
      System.err.println(se);
    }

    // An SQLException from the child lookup or insert is printed and, outside local mode, still
    // returns true, so the caller reloads the list.
    return !noParentFound;
  }

  /**
   * Selects the child key columns of the first row whose lowercased description equals the
   * lowercased text, and turns their values into a condition. Example: keys {A, B} give "SELECT B,
   * A FROM ..." and a result such as "B = 5 AND A = 7"; no row gives null.
   */
  private String findChildKeyCondition(String child_val) throws SQLException {
    DBTableDesc child_desc = DBSession.getDBTableDesc(childTableName);
    StringBuffer sel_sql = new StringBuffer(256);
    sel_sql.append("SELECT ");
    for(int ix=childKeyNames.length-1; ix>=0; ix--) {
      sel_sql.append(childKeyNames[ix]);
      if(ix > 0)
        sel_sql.append(", ");
    }
    sel_sql.append(" FROM " + childTableName + " WHERE LOWER(" + childDescFieldName + ") = ?");

    PreparedStatement stmt = null;
    try {
      Connection conn = DBSession.getConnection();
      String sql = sel_sql.toString();
      DBTableDesc.logSQL(sql);
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, child_val.toLowerCase());
      ResultSet rs = stmt.executeQuery();
      if(!rs.next())
        return null;

      StringBuffer cond = new StringBuffer(128);
      int col = 1;
      for(int ix=childKeyNames.length-1; ix>=0; ix--, col++) {
        if(cond.length() > 0)
          cond.append(" AND ");
        cond.append(childKeyNames[ix] + " = ");
        cond.append(child_desc.FormatField(rs.getObject(col), childKeyTypes[ix]));
      }
      return cond.toString();
    }
    finally {
      try {if(stmt != null) stmt.close();}catch(SQLException se){}
    }
  }

  /**
   * Splits on the first separator only. Examples: "red" and "red:" give {"red", null}, "a:b:c"
   * gives {"a", "b:c"}, and "red: " gives {"red", ""} because the separator is not the last
   * character.
   */
  public String[] entryToValues(String entry) {
    String[] ret_val = new String[2];
    int sep_ix = entry.indexOf(sepChar);
    if(sep_ix == -1) { // if sep char not found, then no relation desc
      ret_val[0] = entry.trim();
    }
    else
    if(sep_ix == entry.length() - 1) { // if no rel field text, assume no rel field
      ret_val[0] = entry.substring(0, sep_ix).trim();
    }
    else {
      ret_val[0] = entry.substring(0, sep_ix).trim();
      ret_val[1] = entry.substring(sep_ix + 1, entry.length()).trim();
    }

    return ret_val;
  }

  /**
   * Builds the text fillList shows, the reverse of entryToValues; with a relation field
   * configured, a null relation gives "red:" so the entry still carries the separator.
   */
  public String valuesToEntry(String child_desc_text, String rel_desc_text) {
    if(rel_desc_text == null) {
      return (relationDescFieldName == null ? child_desc_text
                                            : child_desc_text + sepChar
             );
    }

    return child_desc_text + sepChar + rel_desc_text;
  }

  /**
   * In local mode the selection is only removed from the model. Otherwise a DELETE matches the
   * relation row by the parent key literals, by relation text, and by a child with exactly the
   * selected description, then the list is reloaded.
   */
  public void deleteSelection() {

    String entry_val;

    if((entry_val = (String)list.getSelectedValue()) == null) return;

    if(noParentFound) {
      ((DefaultListModel)list.getModel()).removeElementAt(list.getSelectedIndex());
    }
    else {
      StringBuffer del_sql = new StringBuffer(256);
      del_sql.append("DELETE FROM "+relationTableName+" r WHERE ");
      DBTableDesc parent_desc = parentRecord.getDesc();
      boolean first_field = true;

      for(int ix=parentKeyIndexes.length-1; ix>=0; ix--) {
        if(!first_field)
          del_sql.append(" AND ");
        else
          first_field = false;

        Object fld_val = parentRecord.getField(parentKeyIndexes[ix]);
        del_sql.append("r."+parentKeyNames[ix] +" = ");
        del_sql.append(parent_desc.FormatField(fld_val, parentKeyTypes[ix]));
      }

      String[] vals = entryToValues(entry_val);

      if(relationDescFieldName != null) {
        del_sql.append(" AND r.");
        del_sql.append(relationDescFieldName);
        // A missing relation part matches rows whose relation text is NULL, which is how fillList
        // renders them with a trailing separator.
        if(vals[1] == null)
          del_sql.append(" IS NULL ");
        else {
          del_sql.append(" = ?");
        }
      }

      // Ties the relation row to the child with the selected description; the selected constant is
      // never read. This match uses plain equality, unlike the lowercased lookup in
      // findChildKeyCondition.
      del_sql.append("\nAND EXISTS( SELECT 'HELLO' FROM ");
      del_sql.append(childTableName);
      del_sql.append(" c WHERE ");
      first_field = true;
      for(int ix=childKeyNames.length-1; ix>=0; ix--) {
        if(!first_field)
          del_sql.append(" AND ");
        else
          first_field = false;

        del_sql.append(" c.");
        del_sql.append(childKeyNames[ix]);
        del_sql.append(" = r.");
        del_sql.append(childKeyNames[ix]);
      }

      del_sql.append(" AND c.");
      del_sql.append(childDescFieldName);
      del_sql.append(" = ?)");

      PreparedStatement stmt = null;

      try {
        Connection conn = DBSession.getConnection();
        String del_sql_str = del_sql.toString();
        stmt = conn.prepareStatement(del_sql_str);
        int param_ix = 1;
        // Bound in placeholder order: the relation text comes first when its "= ?" was written,
        // then the child text.
        if(relationDescFieldName != null && vals[1] != null)
          stmt.setString(param_ix++, vals[1]);
        stmt.setString(param_ix, vals[0]);
        System.out.println(del_sql_str);
        DBTableDesc.logSQL(del_sql_str);
        stmt.executeUpdate();
      }
      catch(SQLException se) {
        System.err.println(se);
      }
      finally {
        try {if(stmt != null) stmt.close();}catch(SQLException se){}
      }

      // Reloading shows the rows that remain after the delete.
      fillList();
    }
  }

  public void update(Observable o, Object arg) {
    // if arg == null, we assume that a new record has been selected,
    //                 so we open a new list.
    // if o == null and arg is a ParentSavedEvent, we assume that the parent
    //               has been saved. It is the responsibility of this List to
    //               ensure that the data is saved after the parent is saved.
    if(arg == null) {
      // Reloading clears the model, so entries kept only locally are dropped before local mode is
      // left.
      fillList();
      noParentFound = false;
    }
    else
      if(o == null && (arg instanceof ParentSavedEvent)) {
        try {
          saveListEntries();
        }
        catch(NullFieldNameException nfne) {
          nfne.printStackTrace();
        }
      }
  }

  /**
   * Clears the flag first so addEntry tries real inserts, then replays each local entry. The count
   * is read once, and the loop stops at the first entry addEntry reports unsaved, which has put
   * the panel back in local mode.
   */
  public void saveListEntries()  throws NullFieldNameException {
    if(noParentFound) {
      noParentFound = false;
      DefaultListModel list_model = ((DefaultListModel)list.getModel());
      int num_items = list_model.getSize();

      for(int ix=0; ix<num_items; ix++) {
        String entry = (String)list_model.getElementAt(ix);
        if(!addEntry(entry)) {
          System.err.println("DBRelatedList::saveListEntries() : Couldn't save entry \""+ entry +"\"");
          break;
        }
      }
    }
  }

  /**
   * Changes how entryToValues splits later entry text and how valuesToEntry joins new entry text.
   */
  public void setSeparator(char sep_char) {
   sepChar = sep_char;
  }

  public char getSeparator() {
    return sepChar;
  }

  /**
   * Doubles each single quote for SQL literals; "O'Neil" becomes "O''Neil", and text without
   * quotes is returned as is.
   */
  protected static String escapeQuotes(String str) {
    int ix;
    if((ix = str.indexOf('\'')) == -1)
      return str;

    int orig_len = str.length();
    StringBuffer str_buf = new StringBuffer(orig_len);
    // Moves past the first quote so the copied prefix includes it and the next append doubles it.
    ix++;

    str_buf.append(str.substring(0, ix));
    str_buf.append('\'');

    for(;ix < orig_len; ix++) {
      char ch = str.charAt(ix);
      if(ch == '\'')
        str_buf.append("''");
      else
        str_buf.append(ch);
    }

    return str_buf.toString();
  }
}
