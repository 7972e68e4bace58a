/*
 * Tree node that carries a long id, set once at construction, alongside its user object.
 */
package NCTR.app.arraytrack.vs2;

import javax.swing.tree.DefaultMutableTreeNode;

class MyTreeNode extends DefaultMutableTreeNode
{
    long id;

    public MyTreeNode(Object o, long i)
    {
	super(o);
	id = i;
    }
}
