package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class DataTreeFolder extends ClassificationTreeNode {

	/**
	 * Constructor.
	 */
	public DataTreeFolder () {
		// "Data" is the label shown. No ID is given, so getID returns -1.
		super ("Data");
	}
	
	public ImageIcon getIcon(){
		return icon_DataFolder;
	}
	
	/** Prepare a popup menu for data view
	 * @return a JPopuMenu for data node
	 */
	public JPopupMenu getPopupMenu() {
		JPopupMenu jPopMenuDataNode = new JPopupMenu ();
		JMenuItem jMenuItemTmp = new JMenuItem ("Load data file");
		// The menu action is handled by the shared frame instance.
		jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
		jPopMenuDataNode.add(jMenuItemTmp);
		return jPopMenuDataNode;
	}
}
