/*
 * Drives the desk's T-Test and ANOVA tools end to end on one temporary tab file. A click on a tool
 * node opens that tool's panel. The file's columns are then ticked into groups by name prefix, the
 * tests run, and the results panel is pulled from the frame that appears. Each swing step runs
 * through invokeAndWait so that it happens on the event thread, while the waits for frames run on
 * the test thread.
 */
package NCTR.app.arraytrack.vs2.analysis;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.util.FileColumnGroupsChooserPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * T-Test and ANOVA from the desk's tool tree on a tab file: the node opens the panel, the user
 * picks the file and assigns its columns to groups, "Do Tests" shows the results. P-values from R:
 * Welch t.test(a, b) statistic with its df rounded as the engine does, 2*pt(-|t|, round(df)), and
 * summary(aov(y ~ f)).
 */
public class ToolTreeFileTestsTest {

	/**
	 * Two spots, each with three replicates under the prefixes A, B and C. The first column holds
	 * the spot id that pValueOf later matches against the test ids.
	 */
	static final String DATA = "SPOTID\tA1\tA2\tA3\tB1\tB2\tB3\tC1\tC2\tC3\n"
		+ "1\t2.1\t2.5\t2.3\t3.0\t3.4\t3.9\t2.2\t2.9\t2.6\n"
		+ "2\t5\t6\t7\t5.5\t6.5\t7.4\t9.1\t8.7\t9.9\n";

	/** Clicks the tool tree node of that label as the user does. */
	public static void clickToolNode(ArrayTrackDesk desk, final String label) throws Exception {
		final JTree tree = findToolTree(desk);
		assertNotNull("tool tree", tree);
		Thread.sleep(600); // the tree ignores a click within 500 ms of the last one
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int row = 0; row < tree.getRowCount(); row++) {
					TreePath p = tree.getPathForRow(row);
					if (p.getLastPathComponent().toString().equals(label)) {
						Rectangle r = tree.getPathBounds(p);
						// The point sits 2 pixels inside the node's bounds, so the listeners see a
						// single click that lands on that node.
						final MouseEvent me = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
							r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1);
						// later: the node may open a modal dialog
						SwingUtilities.invokeLater(() -> {
							// The listeners are called directly rather than through the event
							// queue. They run in a later event so that a modal dialog opened by
							// the node does not block invokeAndWait.
							for (java.awt.event.MouseListener ml : tree.getMouseListeners())
								ml.mouseClicked(me);
						});
						return;
					}
				}
				// This is reached only when no row's label matches. The AssertionError is thrown
				// on the event thread, and invokeAndWait passes it back wrapped in an
				// InvocationTargetException.
				fail("no tool node " + label);
			}
		});
	}

	/**
	 * Searches depth-first and takes the first JTree whose root has a direct child with user
	 * object "Analysis". A JTree that does not match is not searched inside. The root's children
	 * must be DefaultMutableTreeNode for the casts to hold.
	 */
	static JTree findToolTree(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTree) {
				TreeNode root = (TreeNode)((JTree)k).getModel().getRoot();
				for (int i = 0; i < root.getChildCount(); i++)
					if ("Analysis".equals(((DefaultMutableTreeNode)root.getChildAt(i)).getUserObject()))
						return (JTree)k;
			} else if (k instanceof Container) {
				JTree t = findToolTree((Container)k);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * Searches the children depth-first and checks each component before its descendants, so the
	 * outermost match in child order wins. Returns null when nothing matches.
	 */
	static <T> T find(Container c, Class<T> cls) {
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

	/** Chooses the file (unless null) and ticks, for each column whose name starts with a prefix, "group n" (n = prefix's position + 1). */
	static void assignColumns(final FileColumnGroupsChooserPanel chooser, final File f, final String... prefixes) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (f != null)
					chooser.setFileColumnNamesWithFile(f);
				// Column 0 holds the file's column names, and the later columns are titled "group
				// n". With prefixes "A" and "B", the row "B2" is ticked under "group 2".
				JTable t = (JTable)chooser.getTableScrollPane().getViewport().getView();
				for (int row = 0; row < t.getRowCount(); row++)
					for (int g = 0; g < prefixes.length; g++)
						if (String.valueOf(t.getValueAt(row, 0)).startsWith(prefixes[g]))
							for (int c = 1; c < t.getColumnCount(); c++)
								if (t.getColumnName(c).equals("group " + (g + 1)))
									t.setValueAt(Boolean.TRUE, row, c);
			}
		});
	}

	static File dataFile() throws Exception {
		File f = File.createTempFile("tooltree", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(DATA);
		w.close();
		return f;
	}

	/**
	 * Returns the first result whose id contains the text. It throws instead of returning a
	 * default, so a missing spot fails the test.
	 */
	static double pValueOf(List<ISignificanceTestResult> res, String spot) {
		for (ISignificanceTestResult r : res)
			if (String.valueOf(r.getTestId()).contains(spot))
				return r.getPValue();
		throw new AssertionError("no result for " + spot + " in " + res);
	}

	/**
	 * The frame is disposed before the panel is returned. The panel's results list is still read
	 * afterwards.
	 */
	static SignificanceTestResultsPanel results(String title) throws Exception {
		JInternalFrame fr = DeskFixtureAccess.waitForInternalFrame(title);
		assertNotNull(title, fr);
		SignificanceTestResultsPanel p = find(fr.getContentPane(), SignificanceTestResultsPanel.class);
		fr.dispose();
		return p;
	}

	@Test
	public void tTestAndAnovaOnAFileMatchR() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		File f = dataFile();

		clickToolNode(desk, "T-Test");
		JInternalFrame fr = DeskFixtureAccess.waitForInternalFrame("T Test");
		final TTestPanel tt = find(fr.getContentPane(), TTestPanel.class);
		// A becomes group 1 and B group 2. The C columns stay unassigned, so the t-test sees only
		// two groups.
		assignColumns(tt.fileColGrpsChooser, f, "A", "B");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tt.doTestsAndShowResultsAsync();
			}
		});
		SignificanceTestResultsPanel tres = results("T-Test Results");
		// One result per spot, for the file's two data rows.
		assertEquals(2, tres.allTestResults.size());
		assertEquals(0.028389302549, pValueOf(tres.allTestResults, "1"), 1e-6);
		assertEquals(0.589418893851, pValueOf(tres.allTestResults, "2"), 1e-6);
		fr.dispose();

		clickToolNode(desk, "ANOVA");
		fr = DeskFixtureAccess.waitForInternalFrame("ANOVA Test");
		final ANOVAPanel an = find(fr.getContentPane(), ANOVAPanel.class);
		// With three prefixes, every data column gets a group, which gives a three-group ANOVA.
		assignColumns(an.fileColGrpsChooser, f, "A", "B", "C");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				an.doTestsAndShowResultsAsync();
			}
		});
		SignificanceTestResultsPanel ares = results("ANOVA Results");
		assertEquals(0.0172166740811, pValueOf(ares.allTestResults, "1"), 1e-6);
		assertEquals(0.00788170677218, pValueOf(ares.allTestResults, "2"), 1e-6);
		fr.dispose();
	}
}
