package NCTR.database;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Ctrl+C copies every column and Ctrl+Shift+C only the selected columns of the selected rows, as
 * tab-separated text under a header line.
 */
class ClipboardHandler implements ActionListener
{
    public static final String COPY_SEL_ROWS_CMD = "copy entire rows";
    public static final String COPY_SEL_ROWS_COL_CMD = "copy col on sel rows";

    protected Clipboard systemClipboard;

    protected TableEdit tableEdit;

    // registers the copy key bindings on the table
    public ClipboardHandler (TableEdit te)
    {
	tableEdit = te;

	// false makes the binding fire on key press rather than release.
	KeyStroke copy_keystroke = KeyStroke.getKeyStroke (KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
	KeyStroke copy_col_keystroke = KeyStroke.getKeyStroke (KeyEvent.VK_C, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK, false);

	// when copying entire rows
	tableEdit.registerKeyboardAction (this, COPY_SEL_ROWS_CMD, copy_keystroke, JComponent.WHEN_FOCUSED);
	// when copying a single column over the selected row set
	tableEdit.registerKeyboardAction (this, COPY_SEL_ROWS_COL_CMD, copy_col_keystroke, JComponent.WHEN_FOCUSED);

	systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    }

    public Clipboard getClipboard() { return systemClipboard; }

    public void actionPerformed (ActionEvent ae)
    {
	String cmd = ae.getActionCommand();
	// Reference comparison relies on the event carrying the exact constant strings registered in
	// the constructor.
	if (cmd == COPY_SEL_ROWS_CMD || cmd == COPY_SEL_ROWS_COL_CMD)
	{
	    // we will copy whatever the selected column set is at this time...
	    // system clipboard is a very public access thing... more than one
	    // person may be trying to put stuff in/out of this thing.

	    StringBuilder buf = new StringBuilder();
	    int num_rows = tableEdit.getSelectedRowCount();
	    int[] sel_rixs = tableEdit.getSelectedRows();

	    // if this is the entire row copy operation, get all the columns,
	    // otherwise, just work with the selected columns.
	    int[] cixs;
	    if (cmd == COPY_SEL_ROWS_CMD)
	    {
		// These are view column indices 0..n-1, the same order that getColumnModel and getValueAt
		// use.
		cixs = new int [tableEdit.getColumnCount()];
		for (int ix = cixs.length - 1; ix >= 0; ix--)
		    cixs[ix] = ix;
	    }
	    else
	    {
		cixs = tableEdit.getSelectedColumns();
	    }

	    for (int cix_ix = 0; cix_ix < cixs.length; cix_ix++)
	    {
		// put the names of the columns on as the header
		int cix = cixs[cix_ix];
		Object oval = tableEdit.getColumnModel().getColumn (cix).getHeaderValue();
		// Header values must be Strings; any other type throws ClassCastException here.
		String col_name = (String)oval;
		if (col_name != null) buf.append (col_name);
		// Tabs go only between fields and every line ends in "\n", e.g. headers A,B and one row
		// 1,2 give "A\tB\n1\t2\n".
		if (cix_ix < cixs.length - 1) buf.append ("\t");
	    }
	    buf.append ("\n");

	    for (int i = 0; i < num_rows; i++)
	    {
		for (int cix_ix = 0; cix_ix < cixs.length; cix_ix++)
		{
		    int cix = cixs[cix_ix];
		    Object val = tableEdit.getValueAt (sel_rixs[i], cix);
		    // A null cell becomes an empty field, so the column positions stay aligned.
		    if (val != null) buf.append (val);
		    if (cix_ix < cixs.length - 1) buf.append ("\t");
		}
		buf.append ("\n");
	    }

	    StringSelection str_sel = new StringSelection (buf.toString());
	    systemClipboard.setContents (str_sel, str_sel);
	}
    }

}
