/*
 * Shows a modal dialog that collects JDBC connection settings (driver class, database, schema,
 * user, password, host, port) and can fill them from a history file with one pipe-separated record
 * per line. The constructor reads every line into fieldsHistory and shows the last one, while the
 * Prev and Next buttons step through the others. Connect marks the dialog accepted and disposes
 * it; getLoginInfo then turns the fields into a LoginInfo with blanks as null. writeHistoryToFile
 * rewrites the whole file with the current fields as its last record.
 */
package NCTR.database.browser;

import NCTR.util.SpringLayoutUtilities;
import NCTR.util.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * Specialized dialog for connection parameters/login information.
 */
public class SchemaLoginDialog extends JDialog implements ActionListener{
  JTextField databaseText, schemaText, userText, hostText, portText;
  JPasswordField passwordText;
  JComboBox driverClassCombo;
  JButton okButton, prevHistoryButton, nextHistoryButton;
  /**
   * Set only by the Connect button; closing the window any other way leaves it false, so
   * getLoginInfo returns null.
   */
  boolean wasAccepted=false;
  /**
   * Lines of the history file in file order; stays null when the constructor gets no history file.
   */
  List<String> fieldsHistory;
  /**
   * Position of the record now shown; a value equal to fieldsHistory.size() means no record is
   * shown yet.
   */
  int historyItemIndex;


  public SchemaLoginDialog(Frame fr, String title, File historyFile) throws IOException{
    super(fr,title,true);
    Container content_pane=getContentPane();
    content_pane.setLayout(new BorderLayout());
    JPanel login_form_panel=new JPanel(new SpringLayout());
    content_pane.add(login_form_panel, BorderLayout.CENTER);
    // Editable, so the selected item may be a class name typed by the user rather than one of
    // these two entries.
    driverClassCombo=new JComboBox(new String[]{"oracle.jdbc.OracleDriver", "org.postgresql.Driver"});
    driverClassCombo.setEditable(true);
    JLabel driver_label;
    login_form_panel.add((driver_label=new JLabel("JDBC Driver:   ",SwingConstants.TRAILING)));
    driver_label.setLabelFor(driverClassCombo);
    login_form_panel.add(driverClassCombo);
    JLabel database_label;
    login_form_panel.add((database_label=new JLabel("Database:   ",SwingConstants.TRAILING)));
    login_form_panel.add(databaseText=new JTextField(10));
    database_label.setLabelFor(databaseText);
    JLabel schema_label;
    login_form_panel.add((schema_label=new JLabel("Schema:   ",SwingConstants.TRAILING)));
    login_form_panel.add(schemaText=new JTextField(20));
    schema_label.setLabelFor(schemaText);
    JLabel user_label;
    login_form_panel.add((user_label=new JLabel("User:   ",SwingConstants.TRAILING)));
    login_form_panel.add(userText=new JTextField(20));
    user_label.setLabelFor(userText);
    JLabel password_label;
    login_form_panel.add((password_label=new JLabel("Password:   ",SwingConstants.RIGHT)));
    login_form_panel.add(passwordText=new JPasswordField(10));
    password_label.setLabelFor(passwordText);
    JLabel host_label;
    login_form_panel.add((host_label=new JLabel("Host:   ",SwingConstants.RIGHT)));
    login_form_panel.add(hostText=new JTextField(10));
    host_label.setLabelFor(hostText);
    JLabel port_label;
    login_form_panel.add((port_label=new JLabel("Port:   ",SwingConstants.RIGHT)));
    login_form_panel.add(portText=new JTextField(10));
    port_label.setLabelFor(portText);
    // Seven rows by two columns matches the seven label and field pairs added above, so adding a
    // field means changing the row count.
    SpringLayoutUtilities.makeCompactGrid(login_form_panel, 7,2, 6,6, 6,6);
    JPanel buttons_panel=new JPanel(new FlowLayout());
    buttons_panel.add(okButton=new JButton("Connect"));
    okButton.addActionListener(this);
    buttons_panel.add(prevHistoryButton=new JButton("<-Prev"));
    buttons_panel.add(nextHistoryButton=new JButton("Next->"));
    prevHistoryButton.addActionListener(this);
    nextHistoryButton.addActionListener(this);
    JPanel lower_panel=new JPanel(new BorderLayout());
    lower_panel.add(buttons_panel);
    content_pane.add(lower_panel, BorderLayout.SOUTH);
    if(historyFile!=null){
      fieldsHistory=getFieldsHistoryListFromFile(historyFile);
      // Starting one past the end makes the following loadPreviousHistoryItem show the last line,
      // which is the most recently written record.
      historyItemIndex=fieldsHistory.size();
      if(fieldsHistory.size()>0)
        loadPreviousHistoryItem();
    }
  }


  /**
   * Tests if dialog was accepted (i.e. user wants to log in).
   * @return boolean
   */
  public boolean wasAccepted(){
    return(wasAccepted);
  }


  /**
   * Returns connection information, if accepted. Otherwise null is returned.
   * @return LoginInfo
   */
  public LoginInfo getLoginInfo(){
    if(!wasAccepted)
      return(null);
    // Each blank or all-space field becomes null rather than an empty string, and the other fields
    // are trimmed.
    String database=(databaseText.getText().trim().length()>0)? databaseText.getText().trim() : null;
    String schema=(schemaText.getText().trim().length()>0)? schemaText.getText().trim() : null;
    String user=(userText.getText().trim().length()>0)? userText.getText().trim() : null;
    String password=new String(passwordText.getPassword()).trim();
    if(password.length()==0)
      password=null;
    String host=(hostText.getText().trim().length()>0)? hostText.getText().trim() : null;
    String port=(portText.getText().trim().length()>0)? portText.getText().trim() : null;
    return(new LoginInfo(((String.class.cast(driverClassCombo.getSelectedItem())).trim()), database, schema, user, password, host, port));
  }


  /**
   * Returns a List of String records from the given file.
   * @param historyFile File
   * @return List
   */
  protected static List<String> getFieldsHistoryListFromFile(File historyFile) throws IOException{
    List<String> hist_list=new ArrayList<String>(20);
    if(historyFile!=null){
      // The reader is closed in the finally block even if readLine throws, and the IOException
      // goes on to the caller.
      BufferedReader r=new BufferedReader(new FileReader(historyFile));
      try{
        String line;
        while((line=r.readLine())!=null)
          hist_list.add(line);
      }
      finally{
        r.close();
      }
      return(hist_list);
    }
    else
      return(hist_list);
  }


  /**
   * Loads the "previous" item.
   */
  protected void loadPreviousHistoryItem(){
    // At the first record, or with no records, the dialog only beeps and the index is left
    // unchanged.
    if(historyItemIndex==0){
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    historyItemIndex--;
    if(historyItemIndex>=0 && historyItemIndex<fieldsHistory.size())
      setFieldValuesFromHistoryItem(fieldsHistory.get(historyItemIndex));
    else
      historyItemIndex=fieldsHistory.size();
  }


  /**
   * Loads the "next" item.
   */
  protected void loadNextHistoryItem(){
    // Beeps at the last record and also right after construction, when the index is still size(),
    // because size() is not below size()-1.
    if(fieldsHistory==null || historyItemIndex>=fieldsHistory.size()-1){
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    historyItemIndex++;
    if(historyItemIndex>=0 && historyItemIndex<fieldsHistory.size())
      setFieldValuesFromHistoryItem(fieldsHistory.get(historyItemIndex));
    else
      historyItemIndex=fieldsHistory.size();
  }


  /**
   * Sets field values from a String history record.
   * @param histItem String
   */
  protected void setFieldValuesFromHistoryItem(String histItem){
    JTextField text_fields[];
    // Returning the delimiters as tokens lets an empty field show up as two "|" in a row: "a||c"
    // gives "a", "|", "|", "c".
    StringTokenizer tkr=new StringTokenizer(histItem, "|", true);
    // The separator count picks the format: six for seven fields, four for the older five-field
    // layout, and an empty line clears everything.
    int num_seps=StringUtilities.countOccurrences('|', histItem);
    String tok;
    int i;
    if(num_seps==6){
      tok=tkr.nextToken();
      if(!tok.equals("|")){
        driverClassCombo.setSelectedItem(tok);
        // Skips the separator after a non-empty field, so the next token starts the next field.
        tkr.nextToken();
      }
      else
        driverClassCombo.setSelectedItem("");
      // "org.postgresql.Driver|db|s|u|pw|h|5432" fills these six fields in this order with db, s,
      // u, pw, h and 5432.
      text_fields=new JTextField[]{databaseText, schemaText, userText, passwordText, hostText, portText};
      for(i=0; i<text_fields.length; i++)
        if(tkr.hasMoreTokens()){
          if(!(tok=tkr.nextToken()).equals("|")){
            text_fields[i].setText(tok);
            if(tkr.hasMoreTokens())
              tkr.nextToken();
          }
          else
            text_fields[i].setText("");
        }
        else
          text_fields[i].setText("");
    }
    else if(num_seps==4){ //five-field format without driver and user
      // This format has no driver or user, so the first driver entry is selected and the user
      // field is cleared.
      driverClassCombo.setSelectedIndex(0);
      userText.setText("");
      // The older layout stores database last: "s|pw|h|5432|db" puts db into databaseText.
      text_fields=new JTextField[]{schemaText, passwordText, hostText, portText, databaseText};
      for(i=0; i<text_fields.length; i++){
        tok=tkr.nextToken();
        if(!tok.equals("|")){
          text_fields[i].setText(tok);
          if(tkr.hasMoreTokens())
            tkr.nextToken();
        }
        else
          text_fields[i].setText("");
      }
    }
    else if(histItem.equals("")){
      // Sets the editable combo to an empty driver, and the loop below blanks every text field.
      driverClassCombo.setSelectedItem("");
      text_fields=new JTextField[]{databaseText, schemaText, userText, passwordText, hostText, portText};
      for(i=0; i<text_fields.length; i++)
        text_fields[i].setText("");
    }
    else
      throw(new IllegalArgumentException("Unexpected number of separators in history item \""+histItem+"\""));
  }


  /**
   * Writes history information to a specified file.
   */
  protected void writeHistoryToFile(File historyFile) throws IOException{
    if(historyFile!=null){
      // The file is created first so its permissions can be restricted before any content is
      // written to it.
      if(!historyFile.exists())
        historyFile.createNewFile();
      restrictToOwner(historyFile);
      // FileWriter truncates the file, so the old records are written back from fieldsHistory,
      // which must have been loaded in the constructor.
      BufferedWriter w=new BufferedWriter(new FileWriter(historyFile));
      StringBuffer new_item_buf=new StringBuffer(50);
      new_item_buf.append((String.class.cast(driverClassCombo.getSelectedItem())));
      new_item_buf.append('|');
      new_item_buf.append(databaseText.getText().trim());
      new_item_buf.append('|');
      new_item_buf.append(schemaText.getText().trim());
      new_item_buf.append('|');
      new_item_buf.append(userText.getText().trim());
      new_item_buf.append('|');
      new_item_buf.append(new String(passwordText.getPassword()).trim());
      new_item_buf.append('|');
      new_item_buf.append(hostText.getText().trim());
      new_item_buf.append('|');
      new_item_buf.append(portText.getText().trim());
      String new_hist_item=new_item_buf.toString();
      // Records equal to the new one are dropped and the new one goes last. With history A, B, C
      // and current fields B, the file becomes A, C, B.
      Iterator<String> hist_it=fieldsHistory.iterator();
      String hist_item;
      while(hist_it.hasNext()){
        hist_item=hist_it.next();
        if(!hist_item.equals(new_hist_item)){
          w.write(hist_item);
          w.write('\n');
        }
      }
      w.write(new_hist_item);
      w.write('\n');
      w.close();
    }
  }


  /**
   * Limits read and write access of the given file to its owner.
   * @param file File
   */
  private static void restrictToOwner(File file){
    // Clearing the bits for everyone before granting them to the owner leaves only the owner's
    // bits set. Reversing the order would clear the owner's bits too.
    file.setReadable(false, false);
    file.setReadable(true, true);
    file.setWritable(false, false);
    file.setWritable(true, true);
  }


  /**
   * Connect disposes the modal dialog, which returns control to the caller's setVisible(true);
   * Prev and Next only reload the fields.
   */
  public void actionPerformed(ActionEvent ae){
    Object src=ae.getSource();
    if(src==okButton){
      wasAccepted=true;
      dispose();
    }
    else if(src==prevHistoryButton)
      loadPreviousHistoryItem();
    else if(src==nextHistoryButton)
      loadNextHistoryItem();
  }


  public void setVisible(boolean vis){
    if(vis){
      // Packing happens on each show. A false argument does nothing here, because the dialog
      // closes by dispose.
      pack();
      super.setVisible(true);
    }
  }
}
