package NCTR.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of objects with modification done functionally.
 */
public class Tree<E> {
	/**
	 * addChildTree changes this tree in place, and withChild shares subtrees with the original, so
	 * trees are not fully independent.
	 */
	private E rootEl;
	private List<Tree<E>> childTrees;

	/**
	 * Constructor.
	 * @param el	The root element of the new tree
	 */
	public Tree(E el) {
		rootEl = el;
		childTrees = new ArrayList<Tree<E>>();
	}
	
	/**
	 * Constructor.
	 * @param el	The root element of the new tree
	 * @param child_trees The root trees of each child tree.  The list of child
	 * 				trees is copied.
	 */
	public Tree(E el, List<Tree<E>> child_trees) {
		rootEl = el;
		// Copying means later changes to the caller's list don't reach this tree; null gives no
		// children.
		childTrees = (child_trees != null ? new ArrayList<Tree<E>>(child_trees) : new ArrayList<Tree<E>>());
	}
	
	/**
	 * @return The root of the tree
	 */
	public E getRoot() {
		return rootEl;
	}
	
	/**
	 * @return The list of all child trees (subtrees).  These are not cloned.
	 */
	public List<Tree<E>> getChildTrees() {
		// Returns the live list, so changes made through it change this tree.
		return childTrees;
	}
	
	/**
	 * Adds a child tree to this tree in place
	 * @param child_tree The child tree to add
	 */
	public void addChildTree(Tree<E> child_tree) {
		childTrees.add(child_tree);
	}
	
	/**
	 * Functionally envoked to add a child tree and return a new Tree with the
	 * new child.
	 * @param child_el The child to add
	 * @return A new Tree containing all the current Tree's children plus the
	 * 				new child tree.  Subtrees are not cloned but referenced by
	 * 				pointer.
	 */
	public Tree<E> withChild(Tree<E> child_el) {
		// Copied so this tree's children stay as they were; the constructor then copies the list
		// once more.
		List<Tree<E>> child_trees = new ArrayList<Tree<E>>(childTrees);
		child_trees.add(child_el);
		return new Tree<E>(rootEl, child_trees);
	}
}
