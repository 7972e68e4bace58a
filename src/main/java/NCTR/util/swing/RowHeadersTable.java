package NCTR.util.swing;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;

/**
 * Row header column with row numbers for a JTable.
 * Useful for adding a column displaying row number (index) to an associated table.
 * <br/><br/>
 * Use addToScroller to place this table in the row header of the scrollpane holding the table of interest.
 */
public class RowHeadersTable extends JTable {
	private JTable mainTable;
	
	public RowHeadersTable(JTable main_table) {
		mainTable = main_table;
		setModel(new RowHeadersTableModel(main_table));
		// Sharing the selection model keeps the selected rows in step with the main table.
		setSelectionModel(main_table.getSelectionModel());

		setBackground(Color.lightGray);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setFont(getFont().deriveFont(10f));
		// Same row height as the main table so the numbers line up. Later changes to the main
		// table's height are not followed.
		setRowHeight(mainTable.getRowHeight());
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	}
	
	public void addToScroller(JScrollPane scroller) {
		JViewport rhvp = new JViewport();
        rhvp.setView(this);
        // Fixed 50 px width. The height is left to the scroll pane.
        rhvp.setPreferredSize(new Dimension(50, Integer.MAX_VALUE));
        scroller.setRowHeader(rhvp);
	}
	
	public JTable getMainTable() {
		return mainTable;
	}
}
