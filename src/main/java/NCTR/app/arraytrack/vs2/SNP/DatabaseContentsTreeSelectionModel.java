/*
 * Swing tree selection model that allows several separate paths, but only on DatabaseItemTreeNode
 * nodes; a null or other path makes the request do nothing. A selection of several nodes needs
 * every node involved to have raw data (arrayRawDataId not -1) or an SNP list name. Rejected
 * requests leave the selection unchanged.
 */
package NCTR.app.arraytrack.vs2.SNP;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

class DatabaseContentsTreeSelectionModel extends DefaultTreeSelectionModel
{
	public DatabaseContentsTreeSelectionModel()
	{
		this.setSelectionMode(DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	}

	protected boolean canPathsBeAdded(TreePath[] paths)
	{
		if (paths == null || super.canPathsBeAdded(paths) == false)
			return false;

		for (int ix = 0; ix < paths.length; ++ix)
		{
			if (paths[ix] == null || (paths[ix].getLastPathComponent() instanceof DatabaseItemTreeNode) == false)
				return false;
		}

		// A single path added to an empty selection passes whatever kind of item it is.
		if (paths.length == 1 && this.getSelectionCount() == 0)
			return true;

		// The existing first selection must itself be raw data or an SNP list, or nothing can be
		// added to it.
		TreePath first_cur_sel_path = this.getSelectionPath();
		if (first_cur_sel_path != null)
		{
			DatabaseItemTreeNode first_cur_sel_node = (DatabaseItemTreeNode)first_cur_sel_path.getLastPathComponent();
			if (first_cur_sel_node.getArrayRawDataId() == -1 && first_cur_sel_node.getSNPListName() == null)
				return false;
		}

		for (int ix = 0; ix < paths.length; ++ix)
		{
			DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode)paths[ix].getLastPathComponent();
			if (db_item_node.getArrayRawDataId() == -1 && db_item_node.getSNPListName() == null)
				return false;
		}

		return true;
	}

	public void addSelectionPaths(TreePath[] paths)
	{
		if (paths == null || this.canPathsBeAdded(paths) == false)
			return;
		super.addSelectionPaths(paths);
	}

	public void setSelectionPaths(TreePath[] paths)
	{
		if (paths != null)
		{
			for (int ix = 0; ix < paths.length; ++ix)
			{
				if (paths[ix] == null || (paths[ix].getLastPathComponent() instanceof DatabaseItemTreeNode) == false)
					return;
			}

			// A single path replaces the selection with no check beyond being an item node.
			if (paths.length == 1)
			{
				super.setSelectionPaths(paths);
				return;
			}

			for (int ix = 0; ix < paths.length; ++ix)
			{
				DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode)paths[ix].getLastPathComponent();
				if (db_item_node.getArrayRawDataId() == -1 && db_item_node.getSNPListName() == null)
					return;
			}

			super.setSelectionPaths(paths);
			return;
		}

		// Null clears the selection; an empty array passes both loops and clears it too.
		super.setSelectionPaths(null);
	}
}
