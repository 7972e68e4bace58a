/*
 * Tree node holding one object and an array of child subtrees, both stored as passed and publicly
 * writable.
 */
package NCTR.util;

public class ObjectTree
{
	public Object root;
	public ObjectTree[] childTrees;
	
	public ObjectTree (Object obj, ObjectTree[] child_trees)
	{
		root = obj;
		childTrees = child_trees;
	}
	
	public Object getRoot()
	{
		return root;
	}
	
	public ObjectTree[] getChildTrees()
	{
		return childTrees;
	}
}
