/*
 * Builds a tab-separated copy of a JTable's selected or unselected rows, headed by the column
 * titles, and puts it on the system clipboard or writes it to a file picked in a save dialog. The
 * constructor stores the table and clipboard and installs Ctrl+C bindings. actionPerformed
 * dispatches on the command string, compared by reference with the constants, so it must receive
 * the constant objects themselves. Export reads and updates VennDiagram's shared browsing
 * directory.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/*
 * handles copy and export for JTables
 */
class TableDataTransferHandler implements ActionListener {

  protected Clipboard systemClipboard;
  protected JTable table;
  public static final String CLEAR_SEL_ROWS_CMD="clear selected rows";
  public static final String COPY_SEL_ROWS_CMD="copy selected rows";
  public static final String COPY_UNSEL_ROWS_CMD="copy unselected rows";;
  public static final String EXPORT_SEL_ROWS_CMD="export selected rows";
  public static final String EXPORT_UNSEL_ROWS_CMD="export unselected rows";

  public TableDataTransferHandler(JTable t) {
    table=t;
    systemClipboard=Toolkit.getDefaultToolkit().getSystemClipboard();

    // Both strokes are Ctrl+C on key press; the second put replaces the first, so Ctrl+C resolves
    // to COPY_UNSEL_ROWS_CMD.
    KeyStroke copy_sel_ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK, false);
    KeyStroke copy_unsel_ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK, false);

    //Input map for Table
    InputMap im=new InputMap();
    im.put(copy_sel_ks, COPY_SEL_ROWS_CMD);
    im.put(copy_unsel_ks, COPY_UNSEL_ROWS_CMD);
    // A new InputMap has no parent, so the table's default focused-key bindings are replaced by
    // these entries alone.
    table.setInputMap(JComponent.WHEN_FOCUSED, im);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    String cmd=event.getActionCommand();

    // This command only changes selection settings, and only when the table uses MyTableUI; it
    // builds no text.
    if(cmd==CLEAR_SEL_ROWS_CMD) {
      if(table.getUI() instanceof MyTableUI) {
        table.setColumnSelectionAllowed(true);
        table.setRowSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      }
      return;
    }

    final StringBuilder buf=new StringBuilder();
    int num_rows=-1;
    int rixs[]=null;

    if(cmd==COPY_SEL_ROWS_CMD || cmd==EXPORT_SEL_ROWS_CMD) {
      num_rows=table.getSelectedRowCount();
      rixs=table.getSelectedRows();
    }
    else if(cmd==COPY_UNSEL_ROWS_CMD || cmd==EXPORT_UNSEL_ROWS_CMD) {
      // Unselected rows are all indices minus the selected ones, e.g. 5 rows with {1,3} selected
      // gives num_rows 3 and rixs {0,2,4}.
      num_rows=table.getRowCount()-table.getSelectedRowCount();
      List all_al=new ArrayList(table.getRowCount());
      for(int i=0; i<table.getRowCount(); i++)
        all_al.add(new Integer(i));
      int sel_rixs[]=table.getSelectedRows();
      List sel_al=new ArrayList(table.getSelectedRowCount());
      for(int g=0; g<sel_rixs.length; g++) {
        sel_al.add(new Integer(sel_rixs[g]));
      }
      all_al.removeAll(sel_al);
      if(num_rows!=all_al.size())
        System.out.println("after remove all_al size="+all_al.size()+" num_rows size="+num_rows+"WRONG size!!");
      rixs=new int[num_rows];

      for(int j=0; j<all_al.size(); j++)
        rixs[j]=((Integer)all_al.get(j)).intValue();
    }
    // Reached for any command other than the four copy or export constants.
    if(num_rows==-1 || rixs==null)
        return;

    int cixs[]=new int[table.getColumnCount()];
    for(int ix=cixs.length-1; ix>=0; ix--)
      cixs[ix]=ix;

    //get column titles
    for(int cix_ix=0; cix_ix<cixs.length; cix_ix++) {
      int cix=cixs[cix_ix];
      // A non-String header throws ClassCastException; a null header leaves an empty field.
      String col_name=(String)table.getColumnModel().getColumn(cix).getHeaderValue();
      if(col_name!=null)
        buf.append(col_name);
      if(cix_ix<cixs.length-1)
        buf.append("\t");
    }
    buf.append("\n");

    // One line per row with tab-separated cells; null cells stay empty, e.g. row (A, null, 3)
    // becomes "A\t\t3\n".
    for(int i=0; i<num_rows; i++) {
      for(int cix_ix=0; cix_ix<cixs.length; cix_ix++) {
        int cix=cixs[cix_ix];
        Object val=table.getValueAt(rixs[i], cix);
        if(val!=null)
          buf.append(val);
        if(cix_ix<cixs.length-1)
          buf.append("\t");
      }
      buf.append("\n");
    }

    //write data to clipboard
    if(cmd==COPY_SEL_ROWS_CMD || cmd==COPY_UNSEL_ROWS_CMD) {
      StringSelection str_sel=new StringSelection(buf.toString());
      systemClipboard.setContents(str_sel, str_sel);
    }
    //write data to a file selected by a file dialog
    else if(cmd==EXPORT_SEL_ROWS_CMD || cmd==EXPORT_UNSEL_ROWS_CMD) {
      JFileChooser file_dlg=new JFileChooser(VennDiagram.getFileBrowsingDir());
      if(file_dlg.showSaveDialog(table)==JFileChooser.APPROVE_OPTION) {
        try {
          File sel_file=file_dlg.getSelectedFile();
          // Remembers the chosen folder so the next dialog opens there.
          VennDiagram.fileBrowsingDir=sel_file.getParent();
          // FileWriter replaces any existing file and uses the platform default charset.
          BufferedWriter bw=new BufferedWriter(new FileWriter(sel_file));
          bw.write(buf.toString());
          bw.close();
        }
        catch(IOException ioe) {
          JOptionPane.showMessageDialog(table, "Can't write table contents to file: "+ioe.getMessage(), "Writing Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }
}
