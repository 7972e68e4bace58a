package NCTR.app.arraytrack.vs2.analysis;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DatabaseContentsTree;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.SampleData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * For the analysis tests that start from the desk's contents tree: the desk as main starts it,
 * the sample experiment imported, its raw data sets selected in the tree and a popup item clicked.
 */
public class DeskJobs {

	/** The desk with the sample experiment loaded and shown in its contents tree. */
	public static ArrayTrackDesk start() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		long exp_id = SampleData.load(desk);
		final DatabaseContentsTree tree = desk.getDatabaseContentsTree();
		if (rawDataSetNodes(tree, exp_id).size() < SampleData.HYB_NAMES.length) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					tree.loadFromDatabase();
				}
			});
			for (int n = 0; n < 200 && rawDataSetNodes(tree, exp_id).size() < SampleData.HYB_NAMES.length; n++)
				Thread.sleep(100);
		}
		assertEquals(SampleData.HYB_NAMES.length, rawDataSetNodes(tree, exp_id).size());
		return desk;
	}

	/** A getter of the tree node (its class is the tree's own). */
	public static long call(Object node, String getter) {
		try {
			Method m = node.getClass().getMethod(getter);
			m.setAccessible(true);
			return ((Number)m.invoke(node)).longValue();
		} catch (NoSuchMethodException e) {
			return -1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The tree nodes of the sample experiment's raw data sets (none normalized). */
	public static List<DefaultMutableTreeNode> rawDataSetNodes(DatabaseContentsTree tree, long exp_id) {
		List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
		Enumeration<?> en = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration();
		while (en.hasMoreElements()) {
			Object n = en.nextElement();
			if (n.getClass().getSimpleName().equals("DatabaseItemTreeNode") && call(n, "getExpId") == exp_id
				&& call(n, "getArrayRawDataId") != -1 && call(n, "getNormId") == -1)
				nodes.add((DefaultMutableTreeNode)n);
		}
		return nodes;
	}

	/** The tree nodes of the data sets normalized from the sample experiment's raw data. */
	public static List<DefaultMutableTreeNode> normalizedDataSetNodes(DatabaseContentsTree tree, long exp_id) {
		List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
		Enumeration<?> en = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration();
		while (en.hasMoreElements()) {
			Object n = en.nextElement();
			if (n.getClass().getSimpleName().equals("DatabaseItemTreeNode") && call(n, "getExpId") == exp_id
				&& call(n, "getNormId") != -1)
				nodes.add((DefaultMutableTreeNode)n);
		}
		return nodes;
	}

	/** Selects these nodes in the tree, as the user does with ctrl-clicks. */
	public static void select(final DatabaseContentsTree tree, final List<DefaultMutableTreeNode> nodes) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TreePath[] paths = new TreePath[nodes.size()];
				for (int i = 0; i < paths.length; i++) {
					paths[i] = new TreePath(nodes.get(i).getPath());
					tree.makeVisible(paths[i]);
				}
				tree.setSelectionPaths(paths);
			}
		});
	}

	/** Selects the sample raw data sets. */
	public static void selectRawDataSets(ArrayTrackDesk desk) throws Exception {
		select(desk.getDatabaseContentsTree(), rawDataSetNodes(desk.getDatabaseContentsTree(), SampleData.expId()));
	}

	/** Builds the popup the tree shows for its selection and clicks the item of that text. */
	public static void clickPopupItem(final DatabaseContentsTree tree, final String item_text) throws Exception {
		final JMenuItem[] item = new JMenuItem[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Method m = DatabaseContentsTree.class.getDeclaredMethod("showPopupMenuForSelections", int.class, int.class);
					m.setAccessible(true);
					m.invoke(tree, 5, 5);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
				item[0] = findItem((JPopupMenu)path[0], item_text);
				MenuSelectionManager.defaultManager().clearSelectedPath();
			}
		});
		assertNotNull("popup item " + item_text, item[0]);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item[0].doClick();
			}
		});
	}

	static JMenuItem findItem(Container menu, String text) {
		Component[] comps = menu instanceof JMenu ? ((JMenu)menu).getMenuComponents() : menu.getComponents();
		for (Component c : comps) {
			if (c instanceof JMenu) {
				JMenuItem mi = findItem((JMenu)c, text);
				if (mi != null)
					return mi;
			} else if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText()))
				return (JMenuItem)c;
		}
		return null;
	}

	/** The first component of that class under c, or null. */
	public static <T> T find(Container c, Class<T> cls) {
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k))
				return cls.cast(k);
			if (k instanceof Container) {
				T t = find((Container)k, cls);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** The button of that text under c, or null. */
	public static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton)k).getText()))
				return (AbstractButton)k;
			if (k instanceof Container) {
				AbstractButton b = button((Container)k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Waits up to 30 s for a showing dialog whose title starts with title_prefix. */
	public static JDialog waitForDialog(String title_prefix) throws InterruptedException {
		for (int n = 0; n < 300; n++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle() != null
					&& ((JDialog)w).getTitle().startsWith(title_prefix))
					return (JDialog)w;
			Thread.sleep(100);
		}
		fail("no dialog " + title_prefix);
		return null;
	}

	/** Presses the button of that text in the dialog, on the event thread, without waiting. */
	public static void press(final Container dlg, final String text) {
		final AbstractButton b = button(dlg, text);
		assertNotNull("button " + text, b);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Runs r on the event thread and waits for it. */
	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}
}
