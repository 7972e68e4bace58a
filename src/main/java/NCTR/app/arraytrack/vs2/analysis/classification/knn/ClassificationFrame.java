/*
 * Keeps one classification window whose project tree holds a data folder and a model folder under
 * a shared root. The nodes and the tree model are static, so static helpers can add, refresh and
 * remove nodes without holding a window. Every tree and view change goes through runOnEDT, which
 * runs the work at once on the Swing event thread or queues it there. Menu commands are matched by
 * their text in actionPerformed and passed to the selected node by its type. startTask and endTask
 * count running jobs, so the busy status stays on until the last job ends.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import NCTR.app.arraytrack.vs2.analysis.classification.SVMAnalysisInterface;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The KNN / LDA classification window: a project tree of data files, models and their
 * predictions on the left and the selected item's view on the right. Node popup menus send
 * their item texts here. There is one window, reached through getInstance().
 */
public class ClassificationFrame extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Built lazily by getInstance; many static helpers call getInstance, so using one of them
	 * first builds the window.
	 */
	private static ClassificationFrame m_instance = null;
	private static File m_userPath = null;
	/**
	 * Cleared by the Delete command when the right panel is reset to an empty panel.
	 */
	private static String m_currentView = null;

	/**
	 * Static so the tree exists before any window does; the static initializer adds the data
	 * folder before the model folder, which fixes their order under the root.
	 */
	static DefaultMutableTreeNode jtree_project_Node = new ProjectTreeNode();
	static DefaultMutableTreeNode jtree_data_Node = new DataTreeFolder();
	public static DefaultMutableTreeNode jtree_model_Node = new ModelTreeFolder();
	/**
	 * Inserts and removals go through this model rather than the nodes, so the JTree receives the
	 * change events.
	 */
	static DefaultTreeModel m_treeModel;
	static {
		jtree_project_Node.add(jtree_data_Node);
		jtree_project_Node.add(jtree_model_Node);
		m_treeModel = new DefaultTreeModel(jtree_project_Node);
	}

	JTree jTree = new JTree(m_treeModel);
	JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	JLabel statusBar = new JLabel(" Ready");
	JProgressBar progress = new JProgressBar();
	/**
	 * Number of startTask calls not yet matched by endTask; both change it only on the event
	 * thread.
	 */
	int m_tasks = 0;
	/**
	 * The model last passed to addNewModelNode, removed by createModelFailed; a second build
	 * started before the first one fails overwrites it.
	 */
	Model m_buildingModel = null;

	private ClassificationFrame()
	{
		super("Classification (KNN / LDA)");
		jTree.setCellRenderer(new ClassificationTreeRenderer());
		jTree.setShowsRootHandles(true);
		// Popups are checked on both press and release because Swing platforms differ on which of
		// the two events is the popup trigger.
		jTree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				popup(e);
			}
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
			public void mouseClicked(MouseEvent e) {
				// A double click shows the selected node's view in the right panel.
				if (e.getClickCount() == 2 && getSelectedNode() != null)
					getSelectedNode().showInfo();
			}
		});
		jSplitPane.setLeftComponent(new JScrollPane(jTree));
		jSplitPane.setRightComponent(new JScrollPane(new JPanel()));
		jSplitPane.setDividerLocation(220);

		JMenuBar mb = new JMenuBar();
		JMenu file = new JMenu("File");
		addItem(file, "Load data file");
		addItem(file, "Load model file");
		file.addSeparator();
		// Close only hides the window, like HIDE_ON_CLOSE, so the single instance and its tree
		// stay for the next start.
		JMenuItem close = new JMenuItem("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		file.add(close);
		mb.add(file);
		setJMenuBar(mb);

		JPanel status = new JPanel(new BorderLayout());
		status.add(statusBar, BorderLayout.CENTER);
		status.add(progress, BorderLayout.EAST);
		getContentPane().add(jSplitPane, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Three quarters of the screen, e.g. 1440 x 810 on a 1920 x 1080 screen.
		setSize(screen.width * 3 / 4, screen.height * 3 / 4);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// Opens the root so both folders show at once.
		expand(jtree_project_Node);
	}

	private void addItem(JMenu menu, String text)
	{
		JMenuItem item = new JMenuItem(text);
		// Each item's text is its action command, which actionPerformed compares against.
		item.addActionListener(this);
		menu.add(item);
	}

	public static ClassificationFrame getInstance()
	{
		// Builds the window on the first call; later calls return the same instance.
		if (m_instance == null)
			m_instance = new ClassificationFrame();
		return m_instance;
	}

	/**
	 * Shows the window and, for "Build KNN" / "Build LDA", asks for a data file to build the
	 * model on.
	 */
	public static void start(String cmd)
	{
		ClassificationFrame f = getInstance();
		f.setVisible(true);
		f.setState(Frame.NORMAL);
		f.toFront();
		// Only the two build commands open a file chooser; any other command just brings the
		// window forward.
		if ("Build KNN".equals(cmd) || "Build LDA".equals(cmd))
		{
			DataFileNode node = DataFileNode.openFile();
			// A cancelled chooser (null node) or a node without a file adds nothing to the tree.
			if (node != null && node.getFile() != null)
			{
				insertIntoTree(node, jtree_data_Node);
				node.build_Model(cmd);
			}
		}
	}

	/**
	 * Adds a data file exported from the database (row label column and data columns are
	 * 1-based) and starts the command on it.
	 */
	public static void dataFromArrayTrack(File f, int row_label_col_num, int[] data_col_nums, String cmd)
	{
		// This command hands the data to the SVM tool and never shows this window.
		if ("SVM_HSUN".equals(cmd))
		{
			SVMAnalysisInterface.setModelDataFromArrayTrack(f, row_label_col_num, data_col_nums);
			return;
		}
		ClassificationFrame fr = getInstance();
		fr.setVisible(true);
		fr.setState(Frame.NORMAL);
		fr.toFront();
		DataFileNode node = new DataFileNode(f, row_label_col_num, data_col_nums);
		// A node that could not set up its file is dropped without a message.
		if (node.getFile() == null)
			return;
		insertIntoTree(node, jtree_data_Node);
		// Any other command still leaves the data node in the project and only tells the user.
		if ("Build KNN".equals(cmd) || "Build LDA".equals(cmd))
			node.build_Model(cmd);
		else
			JOptionPane.showMessageDialog(fr, "\"" + cmd + "\" is not available; the data were added to the project.");
	}

	public static File getUserPath()
	{
		return m_userPath;
	}

	public static void setUserPath(File f)
	{
		m_userPath = f;
	}

	public static String getCurrentView()
	{
		return m_currentView;
	}

	public static void setCurrentView(String v)
	{
		m_currentView = v;
	}

	/**
	 * Shows a view in the right panel.
	 */
	public static void showPane(final JComponent c)
	{
		runOnEDT(new Runnable() {
			public void run() {
				ClassificationFrame f = getInstance();
				// The divider position is read before the swap and set again after it, so showing
				// a new view doesn't move the divider.
				int loc = f.jSplitPane.getDividerLocation();
				f.jSplitPane.setRightComponent(c);
				f.jSplitPane.setDividerLocation(loc);
				// validate lays out the new component; repaint draws it.
				f.validate();
				f.repaint();
			}
		});
	}

	public static void treeNodeChanged(final ClassificationTreeNode node)
	{
		runOnEDT(new Runnable() {
			public void run() {
				// Redraws the node's row, e.g. after a rename or an icon change.
				m_treeModel.nodeChanged(node);
			}
		});
	}

	public static void insertIntoTree(final ClassificationTreeNode child, final ClassificationTreeNode parent)
	{
		// Forwards to the package overload, which also takes the static folder nodes.
		insertIntoTree(child, (DefaultMutableTreeNode)parent);
	}

	static void insertIntoTree(final ClassificationTreeNode child, final DefaultMutableTreeNode parent)
	{
		runOnEDT(new Runnable() {
			public void run() {
				// Appends the child as the parent's last child, then selects it and scrolls to it
				// so the new node is visible.
				m_treeModel.insertNodeInto(child, parent, parent.getChildCount());
				TreePath path = new TreePath(child.getPath());
				getInstance().jTree.scrollPathToVisible(path);
				getInstance().jTree.setSelectionPath(path);
			}
		});
	}

	public static void deleteNode(final ClassificationTreeNode node)
	{
		runOnEDT(new Runnable() {
			public void run() {
				// A node already removed has no parent, so deleting it a second time does nothing.
				if (node.getParent() != null)
					m_treeModel.removeNodeFromParent(node);
			}
		});
	}

	/**
	 * Adds a model that is being built under the Model folder.
	 */
	public static void addNewModelNode(Model model)
	{
		// Remembered so createModelFailed can take this node out again.
		getInstance().m_buildingModel = model;
		insertIntoTree(model, jtree_model_Node);
	}

	/**
	 * Removes the model whose building failed.
	 */
	public static void createModelFailed()
	{
		Model m = getInstance().m_buildingModel;
		if (m != null)
			deleteNode(m);
		getInstance().m_buildingModel = null;
	}

	public static void startTask()
	{
		final ClassificationFrame f = getInstance();
		runOnEDT(new Runnable() {
			public void run() {
				f.m_tasks++;
				f.statusBar.setText(" Running R ...");
				f.progress.setIndeterminate(true);
				f.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		});
	}

	public static void endTask()
	{
		final ClassificationFrame f = getInstance();
		runOnEDT(new Runnable() {
			public void run() {
				// Clamped at zero: after a stray endTask (count 0), the next startTask gives 1 and
				// its endTask gives 0, so Ready comes back; unclamped it would stay at -1 and the
				// window would stay busy.
				f.m_tasks = Math.max(0, f.m_tasks - 1);
				if (f.m_tasks == 0)
				{
					f.statusBar.setText(" Ready");
					f.progress.setIndeterminate(false);
					f.setCursor(Cursor.getDefaultCursor());
				}
			}
		});
	}

	private static void runOnEDT(Runnable r)
	{
		// Already on the event thread the work runs at once, in order with the caller; otherwise
		// it is queued.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	private void expand(DefaultMutableTreeNode node)
	{
		jTree.expandPath(new TreePath(node.getPath()));
	}

	ClassificationTreeNode getSelectedNode()
	{
		TreePath p = jTree.getSelectionPath();
		// Gives null when nothing is selected or when the selection isn't a
		// ClassificationTreeNode.
		if (p == null || !(p.getLastPathComponent() instanceof ClassificationTreeNode))
			return null;
		return (ClassificationTreeNode)p.getLastPathComponent();
	}

	private void popup(MouseEvent e)
	{
		if (!e.isPopupTrigger())
			return;
		TreePath p = jTree.getPathForLocation(e.getX(), e.getY());
		if (p == null)
			return;
		// The row under the mouse is selected first because actionPerformed acts on the selection,
		// not on the row that was clicked.
		jTree.setSelectionPath(p);
		ClassificationTreeNode node = getSelectedNode();
		JPopupMenu menu = node == null ? null : node.getPopupMenu();
		if (menu != null)
			menu.show(jTree, e.getX(), e.getY());
	}

	/**
	 * Loads a saved model file into the Model folder.
	 */
	public void loadModel()
	{
		try
		{
			Model m = Model.load();
			// A null result adds nothing.
			if (m != null)
				insertIntoTree(m, jtree_model_Node);
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(this, "Can't load the model: " + ex.getMessage());
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// The two load commands are checked before the node test because they need no selection;
		// every later command returns early when nothing is selected.
		String cmd = e.getActionCommand();
		ClassificationTreeNode node = getSelectedNode();
		if (cmd.equals("Load data file"))
		{
			DataFileNode dn = DataFileNode.openFile();
			if (dn != null && dn.getFile() != null)
			{
				insertIntoTree(dn, jtree_data_Node);
				dn.showInfo();
			}
		}
		else if (cmd.equals("Load model file"))
			loadModel();
		else if (node == null)
			return;
		else if (cmd.equals("Show in right panel"))
			node.showInfo();
		else if (cmd.equals("Rename"))
			node.rename();
		else if (cmd.equals("Delete"))
		{
			// Only an unsaved model asks for confirmation; any answer other than Yes keeps it.
			if (node instanceof Model && !((Model)node).isSaved())
			{
				int ret = JOptionPane.showConfirmDialog(this, "The model is not saved. Delete it anyway?", "Delete", JOptionPane.YES_NO_OPTION);
				if (ret != JOptionPane.YES_OPTION)
					return;
			}
			// The model is told to delete itself before its node leaves the tree and the right
			// panel is emptied.
			if (node instanceof Model)
				((Model)node).delete();
			deleteNode(node);
			showPane(new JScrollPane(new JPanel()));
			setCurrentView(null);
		}
		else if (node instanceof DataFileNode && (cmd.equals("Build KNN") || cmd.equals("Build LDA")))
			((DataFileNode)node).build_Model(cmd);
		else if (node instanceof DataFileNode && cmd.equals("Predict ..."))
			((DataFileNode)node).predict();
		else if (node instanceof Model && cmd.equals("Load data & predict"))
			((Model)node).loadPredict();
		else if (node instanceof Model && cmd.equals("Save"))
			((Model)node).save();
		else if (node instanceof Predictions && cmd.equals("Calculate performance..."))
			((Predictions)node).calculatePerformance();
	}
}
