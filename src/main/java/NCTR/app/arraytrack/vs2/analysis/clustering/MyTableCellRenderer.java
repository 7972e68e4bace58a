/*
 * Draws table cells that look like header cells: the text is centred, and the background,
 * foreground and border come from the current look and feel's TableHeader entries.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a cell with the look of a table header.
 */
public class MyTableCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	public MyTableCellRenderer()
	{
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column)
	{
		// The superclass sets the text and selection colours first, and the header colours replace
		// them only on unselected cells, so a selected cell keeps its highlight.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected)
		{
			setBackground(UIManager.getColor("TableHeader.background"));
			setForeground(UIManager.getColor("TableHeader.foreground"));
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
