package NCTR.app.arraytrack.vs2;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

class DatabaseContentsTreeSelectionModel extends DefaultTreeSelectionModel {
  // Only database item nodes can be selected; multiple selections must be data sets or gene lists
  
  public DatabaseContentsTreeSelectionModel() {
    // Discontiguous mode is needed so that several data sets or gene lists can be selected
    // together.
    this.setSelectionMode(DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
  }

  /**
   * The whole batch is rejected if any path is null or does not end in a DatabaseItemTreeNode.
   */
  protected boolean canPathsBeAdded(TreePath[] paths) {
    if (paths != null && super.canPathsBeAdded(paths)) {
      for (int ix = 0; ix < paths.length; ix++) {
        if (paths[ix] == null || !(paths[ix].getLastPathComponent() instanceof DatabaseItemTreeNode)) {
          return false;
        }
      }
  
      // A single item added to an empty selection may be of any kind.
      if (paths.length == 1 && getSelectionCount() == 0) {
        return true;
      }

      // Don't add to a current selection that is neither a data set nor a gene list.
      TreePath first_cur_sel_path = getSelectionPath();
      if (first_cur_sel_path != null) {
        DatabaseItemTreeNode first_cur_sel_node = (DatabaseItemTreeNode) first_cur_sel_path.getLastPathComponent();      
        if (first_cur_sel_node.getArrayRawDataId() == -1 && first_cur_sel_node.getGeneListName() == null) {  // then is neither data set nor gene list
          return false;
        }
      }

      for (int ix = 0; ix < paths.length; ix++) {
        DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode) paths[ix].getLastPathComponent();
        if (db_item_node.getArrayRawDataId() == -1 && db_item_node.getGeneListName() == null) {  // then is neither data set nor gene list
          return false;
        }
      }
  
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Additions go through canPathsBeAdded, so a rejected batch leaves the selection unchanged.
   */
  public void addSelectionPaths(TreePath[] paths) {
    if (paths != null && canPathsBeAdded(paths)) {
      super.addSelectionPaths(paths);
    }
  }

  /** A single database item path is always set; multiple paths are set only if all are data sets or gene lists.
   */
  public void setSelectionPaths(TreePath[] paths) {
    // Any invalid path makes the call a no-op, so the old selection is kept.
    if (paths != null) {
      for (int ix = 0; ix < paths.length; ix++) {
        if (paths[ix] == null || !(paths[ix].getLastPathComponent() instanceof DatabaseItemTreeNode)) {
          return;
        }
      }

      if (paths.length == 1) {
        super.setSelectionPaths(paths);
        return;
      }

      for (int ix = 0; ix < paths.length; ix++) {
        DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode) paths[ix].getLastPathComponent();
        if (db_item_node.getArrayRawDataId() == -1 && db_item_node.getGeneListName() == null) {  // then is neither data set nor gene list
          return;
        }
      }

      super.setSelectionPaths(paths);
    }
    else {
      // Null clears the selection.
      super.setSelectionPaths(null);
    }
  }

}
