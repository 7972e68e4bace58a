/*
 * Tree folder node labelled "Model" that shows the model-folder icon and a one-item popup menu for
 * loading a model file.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class ModelTreeFolder extends ClassificationTreeNode {

	public ModelTreeFolder() {
		super("Model");
	}

	@Override
	public ImageIcon getIcon() {

		return icon_ModelFolder;
	}

	@Override
	public JPopupMenu getPopupMenu() {

		JPopupMenu jPopMenuModelNode = new JPopupMenu();
		JMenuItem jMenuItemTmp = new JMenuItem("Load model file");
		// The item's action command defaults to its text, "Load model file", which the frame
		// singleton receives.
		jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
		jPopMenuModelNode.add(jMenuItemTmp);

		return jPopMenuModelNode;
	}

}
