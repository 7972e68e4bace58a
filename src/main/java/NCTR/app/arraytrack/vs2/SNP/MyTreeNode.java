/*
 * Tree node pairing a display object with a numeric id.
 */
package NCTR.app.arraytrack.vs2.SNP;

import javax.swing.tree.DefaultMutableTreeNode;

class MyTreeNode extends DefaultMutableTreeNode
{	
	long id;
	
	public MyTreeNode(Object o, long i)
	{
		super(o);
		this.id = i;
	}
}
