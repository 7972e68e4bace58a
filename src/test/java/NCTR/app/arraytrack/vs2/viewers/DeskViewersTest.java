package NCTR.app.arraytrack.vs2.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DatabaseContentsTree;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.SampleData;
import NCTR.app.arraytrack.vs2.viewers.imgviewer.ActualArrayImagePanel;
import NCTR.graph.Graph2D;

/**
 * The viewers as a user opens them on the desk: data sets chosen in the contents tree (popup commands) or
 * through the tool tree's data source dialog, loaded from the stand-in database, each viewer showing the
 * data set's spots.
 */
public class DeskViewersTest {
	static ArrayTrackDesk desk;
	static DatabaseContentsTree tree;
	/** the raw data set nodes of the sample experiment, and their ids */
	static List<DefaultMutableTreeNode> rawNodes = new ArrayList<DefaultMutableTreeNode>();
	static List<Long> rawIds = new ArrayList<Long>();

	@BeforeClass
	public static void startDeskWithData() throws Exception {
		desk = DeskFixtureAccess.start();
		SampleData.load(desk);
		tree = find(desk.getContentPane(), DatabaseContentsTree.class);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { tree.loadFromDatabase(); } });
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		for (Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (n.getClass().getSimpleName().equals("DatabaseItemTreeNode") && id(n, "getArrayRawDataId") != -1 && id(n, "getNormId") == -1) {
				rawNodes.add(n);
				rawIds.add(id(n, "getArrayRawDataId"));
			}
		}
		assertTrue("two raw data sets in the tree", rawNodes.size() >= 2);
	}

	@After
	public void closeViewers() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (JInternalFrame f : desk.getDesktopPane().getAllFrames())
					f.dispose();
			}
		});
	}

	static long id(DefaultMutableTreeNode n, String getter) throws Exception {
		Method m = n.getClass().getMethod(getter);
		m.setAccessible(true);
		return (Long) m.invoke(n);
	}

	static <T> T find(Container c, Class<T> cls) {
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k))
				return cls.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, cls);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** count(*) of a query with one id parameter */
	static int count(String sql, long id) throws Exception {
		PreparedStatement ps = desk.getConnection().prepareStatement(sql);
		ps.setLong(1, id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		int n = rs.getInt(1);
		ps.close();
		return n;
	}

	static int spotsWithBothChannels(long ard_id) throws Exception {
		return count("SELECT COUNT(*) FROM RawIntensity WHERE arrayrawdataid = ? AND intensity1 > 0 AND intensity2 > 0", ard_id);
	}

	static String hybName(long ard_id) throws Exception {
		PreparedStatement ps = desk.getConnection().prepareStatement("SELECT h.hybname FROM Hybridization h, Image i, ArrayRawData ard"
				+ " WHERE ard.arrayrawdataid = ? AND ard.imageid = i.imageid AND i.hybid = h.hybid");
		ps.setLong(1, ard_id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		String s = rs.getString(1);
		ps.close();
		return s;
	}

	static String dataSetName(long ard_id) throws Exception {
		PreparedStatement ps = desk.getConnection().prepareStatement("SELECT h.hybname||' '||ard.description FROM Hybridization h, Image i, ArrayRawData ard"
				+ " WHERE ard.arrayrawdataid = ? AND ard.imageid = i.imageid AND i.hybid = h.hybid");
		ps.setLong(1, ard_id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		String s = rs.getString(1);
		ps.close();
		return s;
	}

	/** Selects the nodes, right-clicks the first and chooses the popup item with this action command. */
	static void treePopup(final String cmd, final DefaultMutableTreeNode... nodes) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TreePath[] paths = new TreePath[nodes.length];
				for (int i = 0; i < nodes.length; i++)
					paths[i] = new TreePath(nodes[i].getPath());
				tree.setSelectionPaths(paths);
				tree.scrollPathToVisible(paths[0]);
				Rectangle r = tree.getPathBounds(paths[0]);
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
						r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
			}
		});
		final AbstractButton item = popupItem(cmd);
		assertNotNull("popup item " + cmd, item);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick();
				MenuHider.hide(item);
			}
		});
	}

	static class MenuHider {
		static void hide(Component c) {
			javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
			for (Component p = c; p != null; p = p.getParent())
				if (p instanceof JPopupMenu)
					((JPopupMenu) p).setVisible(false);
		}
	}

	static AbstractButton popupItem(String cmd) throws Exception {
		for (int n = 0; n < 100; n++) {
			for (Window w : Window.getWindows())
				for (JPopupMenu pm : all(w, JPopupMenu.class))
					if (pm.isVisible())
						for (AbstractButton b : all(pm, AbstractButton.class))
							if (cmd.equals(b.getActionCommand()))
								return b;
			Thread.sleep(100);
		}
		return null;
	}

	static <T> List<T> all(Container c, Class<T> cls) {
		List<T> l = new ArrayList<T>();
		if (cls.isInstance(c))
			l.add(cls.cast(c));
		for (Component k : (c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents()))
			if (k instanceof Container)
				l.addAll(all((Container) k, cls));
		return l;
	}

	/** Waits for the viewer component inside a desktop frame whose title starts with title_prefix. */
	static <T> T viewer(String title_prefix, Class<T> cls) throws Exception {
		return find(frame(title_prefix, cls).getContentPane(), cls);
	}

	/** Waits for a shown desktop frame whose title starts with title_prefix, holding a cls (or being one). */
	static JInternalFrame frame(String title_prefix, Class<?> cls) throws Exception {
		for (int n = 0; n < 200; n++) {
			for (JInternalFrame fr : desk.getDesktopPane().getAllFrames())
				if (fr.isVisible() && fr.getTitle() != null && fr.getTitle().startsWith(title_prefix)
						&& (cls.isInstance(fr) || find(fr.getContentPane(), cls) != null))
					return fr;
			Thread.sleep(100);
		}
		throw new AssertionError("no frame " + title_prefix + " with a " + cls.getSimpleName());
	}

	/** Presses the first button of the next message box that shows up (on a background thread). */
	static void answerNextMessage() {
		new Thread() {
			public void run() {
				for (int n = 0; n < 200; n++) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							final JOptionPane op = find(((JDialog) w).getContentPane(), JOptionPane.class);
							if (op != null) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() { all(op, javax.swing.JButton.class).get(0).doClick(); }
								});
								return;
							}
						}
					}
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		}.start();
	}

	/** Tree "Scatterplot for data" and "MA plot for data": one plot per selected data set, of all its two-channel spots. */
	@Test
	public void scatterAndMAPlotsFromTree() throws Exception {
		treePopup("splotsimple", rawNodes.get(0), rawNodes.get(1));
		for (int i = 0; i < 2; i++) {
			ArrayDataScatterPlot plot = viewer("Scatter Plot for " + dataSetName(rawIds.get(i)), ArrayDataScatterPlot.class);
			int flagged = plot.flaggedDataSet == null ? 0 : plot.flaggedDataSet.dataPoints();
			assertEquals(spotsWithBothChannels(rawIds.get(i)), plot.mainDataSet.dataPoints() + flagged);
			assertEquals(count("SELECT COUNT(*) FROM RawIntensity WHERE arrayrawdataid = ? AND flag < 0 AND intensity1 > 0 AND intensity2 > 0",
					rawIds.get(i)), flagged);
		}
		closeViewers();
		treePopup("splotratiovsgavg", rawNodes.get(0));
		ArrayDataScatterPlot ma = viewer("Scatter Plot for " + dataSetName(rawIds.get(0)), ArrayDataScatterPlot.class);
		// MA plot's y axis is held at [-10, 10]
		assertEquals(10, ma.yAxis.maximum, 0);
		assertTrue(ma.mainDataSet.dataPoints() > 0);
	}

	/** Tree "Mixed scatterplot" on two data sets of one array type: one data set's spots against the other's. */
	@Test
	public void mixedScatterPlotFromTree() throws Exception {
		treePopup("crossdatasetsplot", rawNodes.get(0), rawNodes.get(1));
		CrossDataSetScatterPlot plot = viewer(dataSetName(rawIds.get(0)) + " vs. ", CrossDataSetScatterPlot.class);
		assertNotNull(plot);
		assertEquals(count("SELECT COUNT(*) FROM RawIntensity a, RawIntensity b WHERE a.arrayrawdataid = ? AND b.arrayrawdataid = "
				+ rawIds.get(1) + " AND a.spotid = b.spotid AND a.intensity1 > 0 AND b.intensity1 > 0", rawIds.get(0)),
				plot.mainDataSet.dataPoints() + (plot.flaggedDataSet == null ? 0 : plot.flaggedDataSet.dataPoints()));
	}

	/** Tree "Virtual array image" and "Rank intensity plot": the data set's spots on its array grid, and ranked. */
	@Test
	public void virtualArrayAndRankIntensityFromTree() throws Exception {
		treePopup("varray", rawNodes.get(0));
		VirtualArrayImage va = viewer("Virtual Array Image for " + dataSetName(rawIds.get(0)), VirtualArrayImage.class);
		assertEquals(count("SELECT COUNT(*) FROM RawIntensity WHERE arrayrawdataid = ?", rawIds.get(0)), va.arrayData().numSpots());

		treePopup("riplot", rawNodes.get(0));
		RankIntensityPlotPanel ri = viewer("Rank-Intensity Plot for " + dataSetName(rawIds.get(0)), RankIntensityPlotPanel.class);
		Graph2D g = find(ri, Graph2D.class);
		assertEquals(2, g.getDataSetVec().size());
		assertEquals(count("SELECT COUNT(*) FROM RawIntensity WHERE arrayrawdataid = ? AND intensity1 > 0 AND NOT flag < 0", rawIds.get(0)),
				g.getDataSetVec().get(0).dataPoints());
	}

	/** Tree "Actual array image": the scan stored with the data set, its two TIFF pages merged. */
	@Test
	public void actualArrayImageFromTree() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tree.setSelectionPath(new TreePath(rawNodes.get(0).getPath()));
				tree.actionPerformed(new java.awt.event.ActionEvent(tree, 0, "actualarrayimage"));
			}
		});
		// titled "<hyb> : <image file>" once the image is loaded
		JInternalFrame fr = frame(hybName(rawIds.get(0)) + " : ", ActualArrayImagePanel.class);
		ActualArrayImagePanel panel = find(fr.getContentPane(), ActualArrayImagePanel.class);
		assertTrue(fr.getTitle().toLowerCase().endsWith(".tif"));
		assertNotNull("image shown", find(panel, NCTR.app.arraytrack.vs2.viewers.imgviewer.PrimaryImageDisplayPane.class));
	}

	/** Tree "BarChart" on raw data sets: the bar chart frame opens with their experiment and data type chosen. */
	@Test
	public void barChartFromTree() throws Exception {
		answerNextMessage();
		treePopup("bar chart", rawNodes.get(0), rawNodes.get(1));
		GeneBarChartInternalFrame bc = (GeneBarChartInternalFrame) frame("Gene Expression Bar Chart", GeneBarChartInternalFrame.class);
		assertNotNull(bc);
		assertEquals("raw", bc.getDataType());
	}

	/** Tool tree "Virtual Array Viewer": the data source dialog lists the raw data sets; the chosen one is shown. */
	@Test
	public void toolTreeViewerOnDataSetChosenFromDatabase() throws Exception {
		clickToolNode("Virtual Array Viewer");
		final Window dlg = waitForDialog("Choose Data Source");
		assertNotNull(dlg);
		final JTable table = find((Container) dlg, JTable.class);
		final int row = waitForDataRow(table);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				table.setRowSelectionInterval(row, row);
				for (AbstractButton b : all((Container) dlg, AbstractButton.class))
					if ("OK".equals(b.getText()))
						b.doClick();
			}
		});
		VirtualArrayImage va = viewer("Virtual Array Image for ", VirtualArrayImage.class);
		assertTrue(va.arrayData().numSpots() > 0);
	}

	/** Tool tree "BarChart": one gene's bars across the hybridizations of the chosen experiment. */
	@Test
	public void barChartOfOneGeneFromToolTree() throws Exception {
		answerNextMessage();
		clickToolNode("BarChart");
		final GeneBarChartInternalFrame bc = (GeneBarChartInternalFrame) frame("Gene Expression Bar Chart", GeneBarChartInternalFrame.class);
		assertNotNull(bc);
		// the first gene of the first data set, in the experiment of that data set
		final String[] gene_exp = new String[2];
		PreparedStatement ps = desk.getConnection().prepareStatement("SELECT MIN(s.gen_id_mfr), MIN(e.exptitle) FROM Spot s, RawIntensity r,"
				+ " ArrayRawData a, Image i, Hybridization h, Exp e WHERE r.spotid = s.spotid AND r.arrayrawdataid = ? AND a.arrayrawdataid = r.arrayrawdataid"
				+ " AND i.imageid = a.imageid AND h.hybid = i.hybid AND e.expid = h.expid");
		ps.setLong(1, rawIds.get(0));
		ResultSet rs = ps.executeQuery();
		rs.next();
		gene_exp[0] = rs.getString(1);
		gene_exp[1] = rs.getString(2);
		ps.close();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (AbstractButton b : all(bc.getContentPane(), AbstractButton.class))
					if ("GEN_ID_MFR".equals(b.getText()))
						b.doClick();
				for (javax.swing.JTextField f : all(bc.getContentPane(), javax.swing.JTextField.class))
					if (f.getColumns() == 10 && f.isEditable()) {
						f.setText(gene_exp[0]);
						break;
					}
				find(bc.getContentPane(), javax.swing.JList.class).setSelectedValue(gene_exp[1], true);
				for (AbstractButton b : all(bc.getContentPane(), AbstractButton.class))
					if ("Draw Barchart".equals(b.getText()))
						b.doClick();
			}
		});
		for (int n = 0; n < 100 && (bc.getButtonBars() == null || bc.getButtonBars().length == 0); n++)
			Thread.sleep(100);
		// one bar per raw data set of the experiment with a spot of the gene
		ps = desk.getConnection().prepareStatement("SELECT COUNT(*) FROM Spot s, RawIntensity r, ArrayRawData a, Image i, Hybridization h, Exp e"
				+ " WHERE s.gen_id_mfr = ? AND r.spotid = s.spotid AND a.arrayrawdataid = r.arrayrawdataid AND i.imageid = a.imageid AND h.hybid = i.hybid"
				+ " AND e.expid = h.expid AND e.exptitle = ?");
		ps.setString(1, gene_exp[0]);
		ps.setString(2, gene_exp[1]);
		rs = ps.executeQuery();
		rs.next();
		assertEquals(rs.getInt(1), bc.getButtonBars().length);
		ps.close();
	}

	/** Tool tree "P-Value Plot" on a data file: the file's genes and p-values, ranked. */
	@Test
	public void pValuePlotOfDataFileFromToolTree() throws Exception {
		final java.io.File f = java.io.File.createTempFile("pvals", ".txt");
		f.deleteOnExit();
		java.nio.file.Files.write(f.toPath(), "Gene\tP\tSignal\nG1\t0.5\t100\nG2\t0.01\t200\nG3\t0.2\t300\nG4\t0.04\t400\n".getBytes());
		clickToolNode("P-Value Plot");
		final Window dlg = waitForDialog("Choose Data Source");
		assertNotNull(dlg);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (javax.swing.JTextField t : all((Container) dlg, javax.swing.JTextField.class))
					if (t.getColumns() == 20)
						t.setText(f.getPath());
				// as the Browse button does with the chosen file; then the user assigns the columns
				NCTR.util.FileColumnsChooserPanel cols = find((Container) dlg, NCTR.util.FileColumnsChooserPanel.class);
				cols.setFile(f);
				cols.assignColumnToIndex("Gene", 0);
				cols.assignColumnToIndex("P value", 1);
				cols.assignColumnToIndex("ch 1", 2);
				for (AbstractButton b : all((Container) dlg, AbstractButton.class))
					if ("OK".equals(b.getText()))
						b.doClick();
			}
		});
		NCTR.app.arraytrack.vs2.analysis.PValuePlot plot = viewer("P-Value Plot for ", NCTR.app.arraytrack.vs2.analysis.PValuePlot.class);
		NCTR.graph.DataSet ds = find(plot, Graph2D.class).getDataSetVec().get(0);
		assertEquals(4, ds.dataPoints());
		// rank 4 (top) at the smallest p: q = 1 - 0.01
		assertEquals(0.99, ds.getPoint(0)[0], 1e-6);
		assertEquals(4, ds.getPoint(0)[1], 0);
	}

	/** Tool tree "T-Test" on a data file, then the results' "Volcano Plot" and "P-Value Plot": one point per gene tested. */
	@Test
	public void volcanoAndPValuePlotsFromTTestResults() throws Exception {
		final java.io.File f = java.io.File.createTempFile("ttest", ".txt");
		f.deleteOnExit();
		// genes G1-G3 higher in T1-T3 than in C1-C3, the other five alike
		StringBuilder sb = new StringBuilder("Gene\tT1\tT2\tT3\tC1\tC2\tC3\n");
		for (int g = 1; g <= 8; g++) {
			sb.append("G" + g);
			for (int k = 0; k < 6; k++)
				sb.append('\t').append(k < 3 && g <= 3 ? 10 + g + 0.1 * k : 8 + 0.1 * k + 0.05 * (g % 2));
			sb.append('\n');
		}
		java.nio.file.Files.write(f.toPath(), sb.toString().getBytes());
		clickToolNode("T-Test");
		final JInternalFrame fr = frame("T Test", NCTR.util.FileColumnGroupsChooserPanel.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// as Browse does with the chosen file; then the user ticks each column's group
				NCTR.util.FileColumnGroupsChooserPanel grps = find(fr.getContentPane(), NCTR.util.FileColumnGroupsChooserPanel.class);
				grps.setFileColumnNamesWithFile(f);
				javax.swing.table.TableModel m = find(grps, JTable.class).getModel();
				m.setValueAt(Boolean.TRUE, 0, 3); // Gene: gene or other identifiers
				for (int r = 1; r <= 6; r++)
					m.setValueAt(Boolean.TRUE, r, r <= 3 ? 1 : 2);
				clickButton(fr.getContentPane(), "Do Tests");
			}
		});
		final JInternalFrame res = frame("T-Test Results", NCTR.app.arraytrack.vs2.analysis.SignificanceTestResultsPanel.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { clickButton(res.getContentPane(), "Volcano Plot"); }
		});
		VolcanoPlot volcano = viewer("Volcano Plot", VolcanoPlot.class);
		int n = 0;
		for (NCTR.graph.DataSet ds : new NCTR.graph.DataSet[] { volcano.doublySigDataSet, volcano.justPSigDataSet, volcano.justDiffMeansSigDataSet, volcano.restDataSet })
			n += ds == null ? 0 : ds.dataPoints();
		assertEquals(8, n);
		// G1-G3: a difference of about 3 to 5 at a small p
		assertEquals(3, volcano.doublySigDataSet.dataPoints());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { clickButton(res.getContentPane(), "P-Value Plot"); }
		});
		NCTR.app.arraytrack.vs2.analysis.PValuePlot pv = viewer("P-Value Plot", NCTR.app.arraytrack.vs2.analysis.PValuePlot.class);
		assertEquals(8, find(pv, Graph2D.class).getDataSetVec().get(0).dataPoints());
	}

	static void clickButton(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		throw new AssertionError("no button " + text);
	}

	static void clickToolNode(final String label) throws Exception {
		final JTree tools = toolTree();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				TreePath p = pathOf(tools, label);
				tools.scrollPathToVisible(p);
				Rectangle r = tools.getPathBounds(p);
				tools.dispatchEvent(new MouseEvent(tools, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 5, r.y + r.height / 2, 1, false,
						MouseEvent.BUTTON1));
			}
		});
	}

	static JTree toolTree() {
		for (JTree t : all(desk.getContentPane(), JTree.class))
			if (pathOf(t, "Virtual Array Viewer") != null)
				return t;
		return null;
	}

	static TreePath pathOf(JTree t, String label) {
		for (Enumeration<?> e = ((DefaultMutableTreeNode) t.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (label.equals(n.toString()))
				return new TreePath(n.getPath());
		}
		return null;
	}

	static Window waitForDialog(String title) throws Exception {
		for (int n = 0; n < 100; n++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return w;
			Thread.sleep(100);
		}
		return null;
	}

	/** The first data row of the dialog's data set table, once loaded (row 0 is the table's query-by-example row). */
	static int waitForDataRow(JTable t) throws Exception {
		for (int n = 0; n < 100; n++) {
			for (int r = 0; r < t.getRowCount(); r++)
				if (t.getModel().getValueAt(r, t.getModel().getColumnCount() - 1) != null)
					return r;
			Thread.sleep(100);
		}
		throw new AssertionError("no data set rows in the dialog");
	}
}
