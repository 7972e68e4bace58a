/*
 * Draws each tree row with the default look, then puts in the icon a ClassificationTreeNode
 * supplies.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows each classification tree node with the icon of its type.
 */
public class ClassificationTreeRenderer extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = 1L;

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
		boolean leaf, int row, boolean hasFocus)
	{
		// super sets text, colours and the default icon first, so a node that returns no icon
		// keeps the default one.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof ClassificationTreeNode)
		{
			ImageIcon icon = ((ClassificationTreeNode)value).getIcon();
			if (icon != null)
				setIcon(icon);
		}
		return this;
	}
}
