package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Table renderer for cells whose value is itself a component: the component is shown as it is.
 * Other values are drawn as text.
 */
public class JComponentCellRenderer implements TableCellRenderer {
	DefaultTableCellRenderer textRenderer = new DefaultTableCellRenderer();

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		if (value instanceof Component)
			return (Component) value;
		return textRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
