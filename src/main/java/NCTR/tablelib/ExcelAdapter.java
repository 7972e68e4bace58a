/*
 * Binds Ctrl-C and Ctrl-V on a JTable to copy and paste through the system clipboard; both
 * keystrokes reach actionPerformed, which picks copyData or pasteData by the command string given
 * at registration. Copy writes the selected rows and columns; paste writes the clipboard's lines
 * from the anchor cell down and right, stopping at the table's edges.
 */
package NCTR.tablelib;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/** Adds spreadsheet-style clipboard use to a JTable: Ctrl-C copies the selected
 *  cells as tab separated lines, Ctrl-V pastes tab separated lines at the
 *  selected cell (into editable cells only). */
public class ExcelAdapter implements ActionListener {

    private final JTable table;

    public ExcelAdapter(JTable table) {
        this.table = table;
        // The false argument makes the keystrokes fire on press; WHEN_FOCUSED makes them act only
        // while the table itself has focus.
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, false);
        KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, false);
        table.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, "Paste", paste, JComponent.WHEN_FOCUSED);
    }

    public void actionPerformed(ActionEvent e) {
        // These strings must match those registered in the constructor; any other command does
        // nothing.
        if ("Copy".equals(e.getActionCommand()))
            copyData();
        else if ("Paste".equals(e.getActionCommand()))
            pasteData();
    }

    /** Copies the selected cells (tab between columns, newline after each row)
     *  to the system clipboard. */
    public void copyData() {
        int[] rows = table.getSelectedRows();
        // Selected columns are view indices, as JTable.getValueAt expects, so the copy follows the
        // on-screen column order.
        int[] cols = table.getSelectedColumns();
        if (rows.length == 0 || cols.length == 0)
            return;
        StringBuilder buf = new StringBuilder();
        for (int r : rows) {
            for (int c = 0; c < cols.length; c++) {
                if (c > 0)
                    buf.append('\t');
                Object val = table.getValueAt(r, cols[c]);
                if (val != null)
                    buf.append(val.toString());
            }
            buf.append('\n');
        }
        StringSelection sel = new StringSelection(buf.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
    }

    /** Pastes tab separated lines from the system clipboard, starting at the
     *  first selected cell. */
    public void pasteData() {
        int start_row = table.getSelectedRow();
        int start_col = table.getSelectedColumn();
        if (start_row == -1 || start_col == -1)
            return;
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            String text = (String) cb.getData(DataFlavor.stringFlavor);
            // Windows and Unix line ends both split here; a trailing newline adds no empty last
            // line, since split drops trailing empty strings.
            String[] lines = text.split("\r?\n");
            for (int i = 0; i < lines.length && start_row + i < table.getRowCount(); i++) {
                // Limit -1 keeps trailing empty fields: "a\t\t" gives "a", "" and "", so the two
                // cells after the first are set to empty strings.
                String[] vals = lines[i].split("\t", -1);
                for (int j = 0; j < vals.length && start_col + j < table.getColumnCount(); j++) {
                    // Non-editable cells are skipped but still use up their value, so later values
                    // stay in their own columns.
                    if (table.isCellEditable(start_row + i, start_col + j))
                        table.setValueAt(vals[j], start_row + i, start_col + j);
                }
            }
        }
        catch (Exception ex) {
            // Missing string data or any other failure stops the paste, leaving cells already set
            // as changed.
            System.err.println("Could not paste: " + ex);
        }
    }
}
