/*
 * A Swing tree node labelled by a GO code that collects the names of the proteins attached to it.
 */
package NCTR.compchem.geneontology;

import java.util.HashSet;

import javax.swing.tree.DefaultMutableTreeNode;

/*-------------------------------------------------------------------
 * tree node holding a GO code and its set of proteins
 *-------------------------------------------------------------------*/
public class TreeNodeShort extends DefaultMutableTreeNode
{
    /*-------------------------------------------------------------------
     * variable declarations
     */
	String gocode;
    /**
     * A HashSet, so adding the same protein twice keeps one copy; getSet hands out this live set,
     * not a copy.
     */
    HashSet vecProtein=new HashSet ();
/*-------------------------------------------------------------------
 * constructor
 */
    public TreeNodeShort (String gocode)
    {
        super (gocode);
        this.gocode = gocode;
    }
    public void insertProtein (String protein)
    {
        vecProtein.add (protein);
    }
    public String getName ()
    {
        return gocode;
    }
    public HashSet getSet ()
    {
        return vecProtein;
    }
}
