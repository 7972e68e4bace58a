/*
 * Root node of the classification tree, labelled "Project" and drawn with the project icon. Its
 * popup offers loading a data file or a model file, and both items report to the
 * ClassificationFrame instance.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Root node of the tree.
 */
class ProjectTreeNode extends ClassificationTreeNode {

    public ProjectTreeNode() {
        super("Project");
    }

    public ImageIcon getIcon() {
        return icon_Project;
    }

    /**
     * A new menu is built on every call, each time with the frame instance as listener.
     */
    public JPopupMenu getPopupMenu() {
        JPopupMenu jPopupMenuProject = new JPopupMenu();
        JMenuItem jMenuItemTmp = new JMenuItem("Load data file");
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
        jPopupMenuProject.add(jMenuItemTmp);
        jMenuItemTmp = new JMenuItem("Load model file");
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
        jPopupMenuProject.add(jMenuItemTmp);
        return jPopupMenuProject;
    }
}
