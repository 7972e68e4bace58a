package NCTR.compchem.geneontology.DAL;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Stack;

import javax.swing.tree.DefaultTreeModel;

public class GoTreeModel {
	
	DefaultTreeModel goModel;
	GoTermMap goTermMap;
	
	public GoTreeModel()
	{
		goModel = new DefaultTreeModel(new TreeNode(new GoTerm()) );
		goTermMap = new GoTermMap();
	}
	
	public TreeNode getRoot()
	{
		return (TreeNode) goModel.getRoot();
	}

	public void retreiveGoTermMap(int tax_id)
		{
	        goTermMap.retrieveMap(tax_id);
		}
	
	public void buildTree(int tax_id)
	{
		TreeNode parentNode, currentNode;

		// Starting at 0 sends the first row into the stack search, which finds the root.
		int preTerm2_id = 0;
		
		int parentId =0; // the term1_id is always equal to parent's term2_id
		

		
		try {
			DataAccess ds = new DataAccess();
			ResultSet rs = ds.getWholeTree();
			// The map must be loaded before any node is built, because nodes take their terms from
			// it.
			retreiveGoTermMap(tax_id);    

			parentNode = (TreeNode) goModel.getRoot();   // set parent to empty node
			// Id 1 is the root, matching "start with term1_id = 1" in getWholeTree. If id 1 was
			// not loaded, the root term is null.
			GoTerm rootTerm = goTermMap.getGoTerm(1);
			
			parentNode.setGTerm(rootTerm);    // set the root term
			
			Stack<TreeNode> parentStack = new Stack<TreeNode>(); 
			
			currentNode = parentNode;     // make currentNode = root node
			
			parentStack.push(parentNode); // add root node to the parent stack
			
			while(rs.next())
			{
				int term2_id = rs.getInt(2);
				int term1_id = rs.getInt(1);
 				
				// Same parent as the previous row, so this is a sibling and parentNode stays
				// unchanged.
				if(parentId == term1_id)    // equals to ahead element, so add the node to it's current parent
				{
				}
				else if(term1_id != preTerm2_id)   // not equal to previous child node
				{
					parentNode = parentStack.peek();   
					
					while(true)   // iterate the parent peak to find the real parent 
					{
						if(term1_id != parentNode.getGTerm().getGoTerm_id())
						{
							parentNode = parentStack.pop();
							parentNode = parentStack.peek();
						}
						else
							break;
					}
					
					parentId = term1_id;
				}
				else  // equal to previous child
				{
					// The previous child is the parent, so descend one level and record it on the
					// path.
					parentNode = currentNode;
					
					parentId = term1_id;

					parentStack.push(currentNode);
					
				}
				
				// The term is null for ids missing from the map.
				currentNode = new TreeNode(goTermMap.getGoTerm(term2_id) );
				goModel.insertNodeInto(currentNode, parentNode , parentNode.getChildCount() );

				preTerm2_id = term2_id;

			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
	}

	
	public void print(TreeNode t)
	{
		if(t==null)
			return;
		Enumeration eList = t.breadthFirstEnumeration();
		
		if(eList == null)
			return;
		
		while (eList.hasMoreElements())
		    print((TreeNode) eList.nextElement());
	}
	
	public DefaultTreeModel getTreeModel()
	{
		return goModel;
	}
	public static void main(String args[])
	{
		GoTreeModel tm = new GoTreeModel();
	}
	
	
	
}
