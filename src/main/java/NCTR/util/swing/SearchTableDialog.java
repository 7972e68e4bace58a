/*
 * Offers a Find dialog over a JTable. actionPerformed reads the search text, the case option and
 * the direction, then calls searchTable. searchTable compares each cell's text form and either
 * selects the next matching cell or adds every matching row to the selection. rowIx and colIx
 * carry the last match between Find Next presses, so the next scan resumes after it. The table's
 * selection settings are saved at construction, replaced by each search, and put back only by
 * Cancel, which also disposes the dialog.
 */
package NCTR.util.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * A dialog that allows the user to search for a string in a <b>JTable</b>.
 */

public class SearchTableDialog extends JDialog implements ActionListener {

	/**
	 * actionPerformed compares incoming commands with these constants by reference, so the buttons
	 * must use these exact constants, as doConstruction does.
	 */
	public static final String FIND_NEXT_CMD = "find next";
	public static final String FIND_ALL_CMD = "find all";
	public static final String CANCEL_CMD = "cancel";

	/* Table to search in */
	protected JTable table;

	/* User selection model when this dialog is called */
	int selectionMode;
	/**
	 * Together with selectionMode, these are captured from the table in doConstruction before any
	 * search changes them, and they are written back on Cancel.
	 */
	boolean rowSelAllowed;
	boolean colSelAllowed;

	/**
	 * Text field containing Find What string
	 */
	JTextField findTextField;

	/**
	 * Whether search up
	 */
	JRadioButton upRd;

	/**
	 * Whether search down
	 */
	JRadioButton downRd;

	/**
	 * Whether check match cases
	 */
	JCheckBox matchCaseCk;

	/**
	 * Starting row index for next search
	 */
	int rowIx = -1;

	/**
	 * Starting column index for next search
	 */
	int colIx = -1;

	public SearchTableDialog(JDialog dlg, JTable tbl) {
		super(dlg, "Find");
		table = tbl;
		doConstruction();
	} // End constructor

	public SearchTableDialog(Frame f, JTable tbl) {
		super(f, "Find");
		table = tbl;
		doConstruction();
	}

	protected void doConstruction() {
		rowSelAllowed = table.getRowSelectionAllowed();
		colSelAllowed = table.getColumnSelectionAllowed();
		selectionMode = table.getSelectionModel().getSelectionMode();

		// The close box does nothing, so Cancel is the only exit and the only path that restores
		// the table settings and resets the search position.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setLocationRelativeTo(table);

		JPanel find_what = new JPanel(new FlowLayout(FlowLayout.LEFT));
		findTextField = new JTextField(20);
		find_what.add(new JLabel("Find what: "));
		find_what.add(findTextField);

		matchCaseCk = new JCheckBox("Match case");

		JPanel cas_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		cas_panel.add(matchCaseCk);

		JPanel dir_panel = new JPanel();
		dir_panel.setLayout(new BoxLayout(dir_panel,BoxLayout.X_AXIS));
		dir_panel.setBorder(new TitledBorder(
				BorderFactory.createLineBorder(Color.lightGray), "Direction"));

		upRd = new JRadioButton("Up");
		downRd = new JRadioButton("Down", true);
		ButtonGroup bg = new ButtonGroup();
		bg.add(upRd);
		bg.add(downRd);

		dir_panel.add(upRd);
		dir_panel.add(downRd);

		JPanel cas_dir_panel = new JPanel();
		cas_dir_panel.setLayout(new BoxLayout(cas_dir_panel,BoxLayout.X_AXIS));
		cas_dir_panel.add(cas_panel);
		cas_dir_panel.add(dir_panel);

		JPanel c_panel = new JPanel();
		c_panel.setLayout(new BoxLayout(c_panel,BoxLayout.Y_AXIS));
		c_panel.add(find_what);
		c_panel.add(cas_dir_panel);

		JButton find_next_bt;
		find_next_bt = new JButton(" Find Next ");
		find_next_bt.setActionCommand(FIND_NEXT_CMD);
		find_next_bt.addActionListener(this);
		find_next_bt.setSize(100, 50);

		JButton find_all_bt;
		find_all_bt = new JButton("  Find All  ");
		find_all_bt.setActionCommand(FIND_ALL_CMD);
		find_all_bt.addActionListener(this);
		find_all_bt.setSize(100, 25);

		JButton cancel_bt;
		cancel_bt = new JButton("   Cancel   ");
		cancel_bt.setActionCommand(CANCEL_CMD);
		cancel_bt.addActionListener(this);
		cancel_bt.setSize(100, 25);

		JPanel btn_panel = new JPanel();
		btn_panel.setLayout(new BoxLayout(btn_panel,BoxLayout.Y_AXIS));
		btn_panel.add(find_next_bt);
		btn_panel.add(find_all_bt);
		btn_panel.add(cancel_bt);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(c_panel, BorderLayout.CENTER);
		getContentPane().add(btn_panel, BorderLayout.EAST);

		pack();

	} // End doConstruction

	/**
	 * With sel_all false, scans from the remembered position, selects the first matching cell,
	 * beeps and returns. With sel_all true, scans the whole table and adds each row holding a
	 * match to the row selection.
	 */
	public void searchTable(String text, boolean match_case,
			boolean forward, boolean sel_all) {
		int row_count = table.getRowCount();
		int col_count = table.getColumnCount();
		int sel_row = table.getSelectedRow();
		int sel_col = table.getSelectedColumn();

		// A first search starts at the top row going forward or the bottom row going back. Later,
		// a selection the user moved takes over, and a match in the last column (forward) or the
		// first column (backward) moves on one row. With 3 columns, a forward match at (2,2) gives
		// rowIx 3, and colIx wraps to 0 below, so the scan resumes at (3,0).
		if (rowIx == -1)
			rowIx = forward ? 0 : row_count - 1;
		else {
			if (sel_row != rowIx)
				rowIx = sel_row;
			if (sel_col == col_count - 1 && forward)
				rowIx++;
			if (sel_col == 0 && !forward)
				rowIx--;
		}

		if (colIx == -1)
			colIx = forward ? 0 : col_count - 1;
		else {
			if (sel_col != colIx)
				colIx = sel_col;
			// Step one column past the last match so the same cell is not found again, wrapping at
			// either end.
			if (forward)
				colIx = colIx == col_count - 1 ? 0 : colIx + 1;
			else
				colIx = colIx == 0 ? col_count - 1 : colIx - 1;
		}

		table.setRowSelectionAllowed(true);
		// Find All selects whole rows in multiple intervals; Find Next selects one cell.
		table.setColumnSelectionAllowed(!sel_all);
		table.setSelectionMode(sel_all ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);

		// Only the first row of a Find Next scan starts at colIx; Find All covers every cell.
		for (int i = (!sel_all ? rowIx : (forward ? 0 : row_count - 1)); (forward ? i < row_count
				: i >= 0); i = (forward ? i + 1 : i - 1)) {
			for (int j = (!sel_all ? colIx : (forward ? 0 : col_count - 1)); (forward ? j < col_count
					: j >= 0); j = (forward ? j + 1 : j - 1)) {
				Object o = table.getValueAt(i, j);
				if (o != null) {
					String s = "";
					// Array cells are joined with "; " and the leading separator is cut, so {a, b}
					// gives "a; b". JLabel elements contribute their text.
					if (o.getClass().isArray()) {
						Object[] oo = (Object[]) o;
						String val = "";
						for (int m = 0; m < oo.length; m++) {
							if (oo[m] instanceof JLabel)
								val += "; " + (((JLabel) oo[m]).getText());
							else
								val += "; " + oo[m].toString();
						}
						if (val.length() > 0)
							s = val.substring(2);
					} else if (o instanceof JLabel) {
						s = ((JLabel) o).getText();
					} else
						s = o.toString();

					if (s.length() >= text.length()
							&& (match_case ? (s.indexOf(text) != -1) : (s
									.toLowerCase().indexOf(text.toLowerCase()) != -1))) {
						if (!sel_all) {
							rowIx = i;
							colIx = j;
							table.changeSelection(i, j, false, false);
							Toolkit.getDefaultToolkit().beep();
							return;
						} else {
							table.addRowSelectionInterval(i, i);
						}
					}
				}

			} // End inner for loop

			// Later rows start at column 0 going forward. Going backward colIx is 0 here, so the
			// second branch sets the last column.
			colIx = 0;
			if (forward && colIx == col_count - 1)
				colIx = 0;
			else if (!forward && colIx == 0)
				colIx = col_count - 1;

		} // End for loop

		// The search resets and reports completion only when no row is selected after the scan.
		// For Find All, the view scrolls to the first selected row.
		int rix = table.getSelectedRow();
		if (rix == -1) {
			rowIx = -1;
			colIx = -1;
			JOptionPane.showMessageDialog(this, "Finished searching the table");
		} else if (sel_all) {
			Rectangle rect = table.getCellRect(rix, 0, true);
			table.scrollRectToVisible(rect);
		}

	} // End searchTable

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if (cmd == FIND_NEXT_CMD) {
			searchTable(findTextField.getText(), matchCaseCk.isSelected(), downRd
					.isSelected(), false);
		}
		if (cmd == FIND_ALL_CMD) {
			searchTable(findTextField.getText(), matchCaseCk.isSelected(), downRd
					.isSelected(), true);
		} else if (cmd == CANCEL_CMD) {
			rowIx = -1;
			colIx = -1;
			// Rows are captured before the selection settings are restored and re-added
			// afterwards, so the found rows stay selected.
			int[] sel_ix = table.getSelectedRows();
			table.setColumnSelectionAllowed(colSelAllowed);
			table.setRowSelectionAllowed(rowSelAllowed);
			table.setSelectionMode(selectionMode);
			for (int i = 0; i < sel_ix.length; i++)
				table.addRowSelectionInterval(sel_ix[i], sel_ix[i]);
			dispose();
		}

	}// End actionPerformed

}
