/*
 * Opens a file chooser that has an extra delimiter field and a preview table, so the user can pick
 * a delimited text file and then click columns in its first lines. A change of selected file and
 * every edit of the delimiter text both rebuild the preview through updatePreviewScroller. That
 * method parses up to PREVIEW_LINES lines into a read-only JTable with getTablePreviewOfFile and
 * puts it in the scroll pane. On approval, the selected table columns are turned into 1-based
 * column numbers inside a choice object. Cancel, approval with no file, an empty preview or no
 * selected column all give null; the last two also show an error message.
 */
package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FileUtils
//=========================
{
    /**
     * Upper bound on the lines read into the preview; a file with fewer lines shows them all.
     */
    static final int PREVIEW_LINES=10;

    /**
     * column_nums holds 1-based column numbers, matching the "1", "2", ... headers of the preview
     * table.
     */
    static public class TextFileColumnsChoice
    // can represent user choice for delimited text types
    //---------------------------------------------------
    {
        public File file;
        public String delimiter;
        public int column_nums[];
        public String[] columnMeanings; // not used
    }
    static public class TextFileColumnChoice
    {
        public File file;
        public String delimiter;
        /**
         * 1-based column number, so the first column of the file is 1.
         */
        public int column_num;
    }
    
    /**
     * Bring up a dialog where user can choose a file and columns.
     */
    static public TextFileColumnsChoice userChooseTextFileColumns(String default_delims)
    //----------------------------------------------------------------------------------
    {
        final JFileChooser file_dlg=new JFileChooser();
        final JTextField delim_text=new JTextField(2);
        // A null default delimiter becomes "~" before it is placed in the text field.
        if(default_delims==null) default_delims="~";
        delim_text.setText(default_delims);
        file_dlg.setDialogTitle("Choose File and Columns in File");
        // put preview window in the chooser
        JPanel custom_pnl=new JPanel(new BorderLayout());
        JPanel delim_panel=new JPanel(new FlowLayout());
        delim_panel.add(new JLabel("separator:"));
        delim_panel.add(delim_text);
        custom_pnl.add(delim_panel,BorderLayout.NORTH);
        final JScrollPane scroller=new JScrollPane();
        scroller.setPreferredSize(new Dimension(200,100));
        custom_pnl.add(scroller,BorderLayout.CENTER);
        file_dlg.add(custom_pnl);
        Dimension pref_size=file_dlg.getPreferredSize();
        // Makes the chooser 100 pixels wider and 150 taller than its default preferred size, to
        // leave room for the added delimiter field and preview.
        pref_size.height+=150; pref_size.width+=100;
        file_dlg.setPreferredSize(pref_size);

        file_dlg.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                String prop=e.getPropertyName();
                // Only changes of the selected file rebuild the preview; other chooser property
                // changes are ignored.
                if(prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
                    File file=(File)e.getNewValue();
                    String delim=delim_text.getText();
                    FileUtils.updatePreviewScroller(scroller,file,delim);
                }
            }
        });
        // Any insertion, removal or attribute change in the delimiter field re-parses the
        // chooser's current file with the new text, so the preview follows each keystroke.
        delim_text.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e)
            {
                File file=file_dlg.getSelectedFile();
                String delim=delim_text.getText();
                FileUtils.updatePreviewScroller(scroller,file,delim);
            }

            public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
            public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        });
        if(file_dlg.showDialog(null,"OK")==JFileChooser.APPROVE_OPTION)
        {
            TextFileColumnsChoice col_choice=new TextFileColumnsChoice();
            col_choice.file=file_dlg.getSelectedFile();
            // Approval with no selected file returns null without any message.
            if(col_choice.file==null) return null;
            col_choice.delimiter=delim_text.getText();
            if(col_choice.delimiter.length()==0) col_choice.delimiter=" ";

            // check validity of choices
            String err_msg=null;
            // The viewport view is either a preview table or null. It is null when no file was
            // loaded, the delimiter was empty or the file had no lines.
            JTable table=(JTable)scroller.getViewport().getView();
            if(table==null) err_msg="No file was selected";
            else if(table.getSelectedColumn()==-1) {
                    err_msg="No columns were selected.\nPlease select a column in the preview\n"+
                        "window by clicking on it.";
            }
            if(err_msg==null) {
                int sel_cols[]=table.getSelectedColumns();
                col_choice.column_nums=new int[sel_cols.length];
                // Turns 0-based view indexes into 1-based numbers; for example, a selection of {0,
                // 2} gives {1, 3}.
                for(int ix=0;ix<sel_cols.length;ix++) col_choice.column_nums[ix]=sel_cols[ix]+1;
                return col_choice;
            }
            else {
                JOptionPane.showMessageDialog(null,err_msg,"No Selection Was Made",JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        else return null;
    }
    /**
     * Bring up a dialog where user can choose a file and column.
     */
    static public TextFileColumnChoice userChooseTextFileColumn(String default_delims)
    //----------------------------------------------------------------------------------
    {
        // Builds the same chooser, preview and listeners as userChooseTextFileColumns, but returns
        // a single column number.
        final JFileChooser file_dlg=new JFileChooser();
        final JTextField delim_text=new JTextField(2);
        if(default_delims==null) default_delims="~";
        delim_text.setText(default_delims);
        file_dlg.setDialogTitle("Choose File and Column in File");
        // put preview window in the chooser
        JPanel custom_pnl=new JPanel(new BorderLayout());
        JPanel delim_panel=new JPanel(new FlowLayout());
        delim_panel.add(new JLabel("separator:"));
        delim_panel.add(delim_text);
        custom_pnl.add(delim_panel,BorderLayout.NORTH);
        final JScrollPane scroller=new JScrollPane();
        scroller.setPreferredSize(new Dimension(200,100));
        custom_pnl.add(scroller,BorderLayout.CENTER);
        file_dlg.add(custom_pnl);
        Dimension pref_size=file_dlg.getPreferredSize();
        pref_size.height+=150; pref_size.width+=100;
        file_dlg.setPreferredSize(pref_size);

        file_dlg.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                String prop=e.getPropertyName();
                if(prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
                    File file=(File)e.getNewValue();
                    String delim=delim_text.getText();
                    FileUtils.updatePreviewScroller(scroller,file,delim);
                }
            }
        });
        delim_text.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e)
            {
                File file=file_dlg.getSelectedFile();
                String delim=delim_text.getText();
                FileUtils.updatePreviewScroller(scroller,file,delim);
            }

            public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
            public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        });
        if(file_dlg.showDialog(null,"OK")==JFileChooser.APPROVE_OPTION)
        {
            TextFileColumnChoice col_choice=new TextFileColumnChoice();
            col_choice.file=file_dlg.getSelectedFile();
            if(col_choice.file==null) return null;
            col_choice.delimiter=delim_text.getText();
            if(col_choice.delimiter.length()==0) col_choice.delimiter=" ";

            // check validity of choices
            String err_msg=null;
            JTable table=(JTable)scroller.getViewport().getView();
            if(table==null) err_msg="No file was selected";
            else if(table.getSelectedColumn()==-1) {
                    err_msg="No column was selected.\nPlease select a column in the preview\n"+
                        "window by clicking on it.";
            }
            if(err_msg==null) {
                // Adds one to the 0-based selected index, so clicking the third preview column
                // gives 3.
                col_choice.column_num=table.getSelectedColumn()+1;
                return col_choice;
            }
            else {
                JOptionPane.showMessageDialog(null,err_msg,"No Selection Was Made",JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        else return null;
    }
    /**
     * Clears the preview when there is no file, the file does not exist or the delimiter is empty.
     * If reading or parsing throws IOException or NumberFormatException, it returns early and
     * leaves the previous view in place.
     */
    static protected void updatePreviewScroller(JScrollPane scroller,File file,String delim)
    //--------------------------------------------------------------------------------------
    {
        try {
            if(file!=null && file.exists() && delim.length()!=0) {
                JTable file_view_table=FileUtils.getTablePreviewOfFile(file,delim);
                scroller.setViewportView(file_view_table);
            }
            else scroller.setViewportView(null);
        }
        catch(IOException e) { return; }
        catch(NumberFormatException e) { return; }
    }
    static protected JTable getTablePreviewOfFile(File file,String delim) throws IOException
    //---------------------------------------------------------------------------------------
    {
        // The finally block below closes the reader even when a read fails part way.
        BufferedReader is=new BufferedReader(new FileReader(file));
        List rows=new ArrayList();
        // Ends up as the largest token count among the preview lines and sets the table's column
        // count.
        int max_col_num=-1;
        try {
            for(int ix=0;ix<PREVIEW_LINES;ix++) {
                String line=is.readLine();
                if(line==null) break;
                List row=new ArrayList();
                int col_num=1;
                // StringTokenizer treats each character of delim as a separator and merges runs of
                // separators. For example, "a,,b" with "," gives two tokens, so empty fields do
                // not count as columns.
                StringTokenizer tkr=new StringTokenizer(line,delim);
                while(tkr.hasMoreTokens()) {
                    row.add(tkr.nextToken());
                    if(max_col_num==-1 || col_num>max_col_num) max_col_num=col_num;
                    col_num++;
                }
                rows.add(row);
            }
        }
        finally { is.close(); }
        // An empty file gives null, which updatePreviewScroller sets as the view, clearing the
        // preview.
        if(rows.size()==0) return null;
        Object rows_array[][]=new Object[rows.size()][max_col_num];
        String col_names[]=new String[max_col_num];
        for(int ix=0;ix<rows_array.length;ix++) {
            // Each row array is max_col_num wide, so lines with fewer tokens keep null cells at
            // their right end.
            Object row_ix_array[]=new Object[max_col_num];
            rows_array[ix]=row_ix_array;
            int cix=0;
            for(Iterator it=((List)rows.get(ix)).iterator();it.hasNext();cix++) row_ix_array[cix]=it.next();
        }
        // Column headers are the 1-based numbers "1", "2", ..., the same numbering the choose
        // methods return.
        for(int cix=0;cix<max_col_num;cix++) col_names[cix]=String.valueOf(cix+1);
        final JTable table=new JTable(rows_array,col_names) {
            private static final long serialVersionUID = 1L;

            // Every cell is read-only, so clicks select columns instead of starting an edit.
            public boolean isCellEditable(int rix,int cix) { return false; }
        };
        table.setColumnSelectionAllowed(true);
        table.setRowSelectionAllowed(false);
        // setSelectionMode applies to both the row and column selection models, so only one column
        // can be selected at a time.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // respond to header clicks
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            // Pressing a header selects that column through the column model's selection, so the
            // user can choose a column by its header as well as by its cells.
            public void mousePressed(MouseEvent me)
            {
                Point click_point=new Point(me.getX(),me.getY());
                int cix=table.columnAtPoint(click_point);
                table.getColumnModel().getSelectionModel().setSelectionInterval(cix,cix);
            }
        });
        return table;
    }
    /**
     * Has an empty body, so running this class does nothing.
     */
    static public void main(String argv[])
    //------------------------------------
    {
    }
}
