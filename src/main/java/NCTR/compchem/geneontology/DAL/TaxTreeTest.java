/*
 * Shows the taxonomy as a Swing tree built lazily: the root's children are loaded at construction
 * and, as a node is about to expand, its children's children are loaded, keeping one level ahead
 * so nodes with children show an expand handle. One DataAccess is shared by all loads.
 */
package NCTR.compchem.geneontology.DAL;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Browser of the whole taxonomy tree, starting at the root taxon (tax id 1); the children of a
 * taxon are read when it is expanded.
 */
public class TaxTreeTest extends JPanel {
	DataAccess da;
	DefaultTreeModel model;

	public TaxTreeTest() {
		super(new BorderLayout());
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Taxonomy(1, "root"));
		model = new DefaultTreeModel(root);
		JTree tree = new JTree(model);
		try {
			da = new DataAccess();
			loadChildren(root);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
				for (int i = 0; i < node.getChildCount(); i++) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
					// A child already filled is skipped; one with no taxa below is queried again
					// on each expansion.
					if (child.getChildCount() == 0)
						loadChildren(child);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		JScrollPane scroll = new JScrollPane(tree);
		scroll.setPreferredSize(new Dimension(400, 500));
		add(scroll, BorderLayout.CENTER);
	}

	void loadChildren(DefaultMutableTreeNode node) {
		// Null when the connection failed in the constructor, leaving the tree with only the root.
		if (da == null)
			return;
		Taxonomy tax = (Taxonomy) node.getUserObject();
		try {
			ResultSet rs = da.loadCurrentChildrenByTaxID(tax.getTaxID());
			while (rs != null && rs.next()) {
				// A row naming the node's own taxon is skipped so it is not added under itself.
				if (rs.getInt(1) != tax.getTaxID())
					model.insertNodeInto(new DefaultMutableTreeNode(new Taxonomy(rs.getInt(1), rs.getString(2))), node,
							node.getChildCount());
			}
			if (rs != null)
				rs.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
