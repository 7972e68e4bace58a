/*
 * Copies selected rows of a TestResultsTable to the system clipboard as tab-separated text headed
 * by the column names. The constructor binds Ctrl+C to copying every column of the selected rows
 * and Ctrl+Shift+C to copying only the selected columns. Both bindings are active while the table
 * has focus and report to this object.
 */
package NCTR.app.arraytrack.vs2.analysis;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

class ClipboardHandler implements ActionListener {
	
	protected Clipboard systemClipboard;
    protected TestResultsTable tableEdit;
    
    /**
     * actionPerformed compares commands with ==, so it matches only these exact instances as
     * passed at registration.
     */
    public final static String COPY_SEL_ROWS_CMD = "copy entire rows";
    public final static String COPY_SEL_ROWS_COL_CMD = "copy col on sel rows";
    
    
    public ClipboardHandler (TestResultsTable te) {
        tableEdit = te;
        // The false argument fires the binding on key press rather than on release.
        KeyStroke copy_keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK,false);
        KeyStroke copy_col_keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK,false);
        tableEdit.registerKeyboardAction(this,COPY_SEL_ROWS_CMD, copy_keystroke, JComponent.WHEN_FOCUSED);
        tableEdit.registerKeyboardAction(this,COPY_SEL_ROWS_COL_CMD, copy_col_keystroke, JComponent.WHEN_FOCUSED);

        systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    }
    
    public Clipboard getClipboard() {
        return systemClipboard;
    }
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();

        if (cmd == COPY_SEL_ROWS_CMD ||        // copy contens of sel rows
            cmd == COPY_SEL_ROWS_COL_CMD) {    // copy contents of sel cols on sel rows
            StringBuilder buf = new StringBuilder();
            int num_rows = tableEdit.getSelectedRowCount();
            int[] sel_rixs = tableEdit.getSelectedRows();
            int[] cixs;
            if (cmd == COPY_SEL_ROWS_CMD) {
                // All column indexes 0..n-1 in order, filled from the end.
                cixs = new int[tableEdit.getColumnCount()];
                for (int ix=cixs.length-1; ix>=0; ix--)
                    cixs[ix] = ix;
            }
            else { // COPY_SEL_ROWS_COL_CMD
                cixs = tableEdit.getSelectedColumns();
            }
            for (int cix_ix=0; cix_ix<cixs.length; cix_ix++) {
                int cix = cixs[cix_ix];
                System.out.println (",sel cixs="+cixs);
                // The header is cast to String; a null header leaves that cell empty.
                String col_name = (String)tableEdit.getColumnModel().getColumn(cix).getHeaderValue();
                if (col_name != null) 
                	buf.append(col_name);
                // Tabs go between cells with no trailing tab, so two columns give "Gene\tP\n".
                if (cix_ix < cixs.length-1) 
                	buf.append("\t");
            }
            buf.append("\n");
            for (int i=0; i < num_rows; i++) {
                for (int cix_ix=0; cix_ix<cixs.length; cix_ix++) {
                    int cix = cixs[cix_ix];
                    // Null cells stay empty; other values are appended through String.valueOf.
                    Object val = tableEdit.getValueAt(sel_rixs[i], cix);
                    if(val != null) 
                    	buf.append(val);
                    if (cix_ix < cixs.length-1) 
                    	buf.append("\t");
                }
                buf.append("\n");
            }
            StringSelection str_sel = new StringSelection(buf.toString());
            // The selection serves as both the contents and the clipboard owner.
            systemClipboard.setContents(str_sel, str_sel);
        }
    }    
}
