package NCTR.compchem.geneontology.DAL;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of the GO tree model holding one GoTerm, which is also the node's label.
 */
public class TreeNode extends DefaultMutableTreeNode {

	public TreeNode(GoTerm term) {
		super(term);
	}

	public GoTerm getGTerm() {
		return (GoTerm) getUserObject();
	}

	public void setGTerm(GoTerm term) {
		setUserObject(term);
	}
}
