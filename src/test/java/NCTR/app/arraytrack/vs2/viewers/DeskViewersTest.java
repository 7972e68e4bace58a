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
	/** the raw data set nodes of the sample experiment's main array type, and their ids */
	static List<DefaultMutableTreeNode> rawNodes = new ArrayList<DefaultMutableTreeNode>();
	static List<Long> rawIds = new ArrayList<Long>();
	/** the raw data set on the sample's second array type */
	static DefaultMutableTreeNode mouseNode;

	@BeforeClass
	public static void startDeskWithData() throws Exception {
		desk = DeskFixtureAccess.start();
		SampleData.loadSecondArrayType(desk);
		tree = find(desk.getContentPane(), DatabaseContentsTree.class);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { tree.loadFromDatabase(); } });
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		for (Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (n.getClass().getSimpleName().equals("DatabaseItemTreeNode") && (Long) get(n, "getArrayRawDataId") != -1 && (Long) get(n, "getNormId") == -1) {
				if (SampleData.MOUSE_ARRAY_TYPE.equals(get(n, "getArrayType"))) {
					mouseNode = n;
				} else {
					rawNodes.add(n);
					rawIds.add((Long) get(n, "getArrayRawDataId"));
				}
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

	/** a getter of the tree's (package-private) data set node */
	static Object get(DefaultMutableTreeNode n, String getter) throws Exception {
		Method m = n.getClass().getMethod(getter);
		m.setAccessible(true);
		return m.invoke(n);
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

	/** count(*) of a query */
	static int count(String sql, Object... params) throws Exception {
		return Integer.parseInt(string(sql, params));
	}

	static int spotsWithBothChannels(long ard_id) throws Exception {
		return count("SELECT COUNT(*) FROM RawIntensity WHERE arrayrawdataid = ? AND intensity1 > 0 AND intensity2 > 0", ard_id);
	}

	/** the first value of a query */
	static String string(String sql, Object... params) throws Exception {
		PreparedStatement ps = desk.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		ResultSet rs = ps.executeQuery();
		rs.next();
		String s = rs.getString(1);
		ps.close();
		return s;
	}

	static String hybName(long ard_id) throws Exception {
		return string("SELECT h.hybname FROM Hybridization h, Image i, ArrayRawData ard"
				+ " WHERE ard.arrayrawdataid = ? AND ard.imageid = i.imageid AND i.hybid = h.hybid", ard_id);
	}

	/** as the viewers' titles name a raw data set */
	static String dataSetName(long ard_id) throws Exception {
		return hybName(ard_id) + " " + string("SELECT description FROM ArrayRawData WHERE arrayrawdataid = ?", ard_id);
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
				// as a click on the item: the menu closes, then the item acts
				javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
				item.doClick(0);
			}
		});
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

	/** Presses OK in the next message box that shows up (on a background thread). */
	static void answerNextMessage() {
		new Thread() {
			public void run() {
				for (int n = 0; n < 200; n++) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							final JOptionPane op = find(((JDialog) w).getContentPane(), JOptionPane.class);
							if (op != null) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() { clickButton(op, "OK"); }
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
		assertEquals(spotsWithBothChannels(rawIds.get(0)), ma.mainDataSet.dataPoints() + (ma.flaggedDataSet == null ? 0 : ma.flaggedDataSet.dataPoints()));
	}

	/** Tree "Mixed scatterplot" on two data sets of one array type: one data set's spots against the other's. */
	@Test
	public void mixedScatterPlotFromTree() throws Exception {
		treePopup("crossdatasetsplot", rawNodes.get(0), rawNodes.get(1));
		CrossDataSetScatterPlot plot = viewer(dataSetName(rawIds.get(0)) + " vs. ", CrossDataSetScatterPlot.class);
		assertNotNull(plot);
		assertEquals(count("SELECT COUNT(*) FROM RawIntensity a, RawIntensity b WHERE a.arrayrawdataid = ? AND b.arrayrawdataid = ?"
				+ " AND a.spotid = b.spotid AND a.intensity1 > 0 AND b.intensity1 > 0", rawIds.get(0), rawIds.get(1)),
				plot.mainDataSet.dataPoints() + (plot.flaggedDataSet == null ? 0 : plot.flaggedDataSet.dataPoints()));
	}

	/** Tree "Mixed scatterplot" on data sets of two array types: after the matching options, the genes both arrays carry. */
	@Test
	public void geneMatchedScatterPlotFromTree() throws Exception {
		answerNextMessage(); // the options (match by REFSEQ): OK
		treePopup("crossdatasetsplot", rawNodes.get(0), mouseNode);
		GeneMatchedScatterPlot plot = viewer(hybName(rawIds.get(0)) + " vs. ", GeneMatchedScatterPlot.class);
		assertEquals(count("SELECT COUNT(DISTINCT r.refseq) FROM Spot r, Spot m WHERE r.arraytypename = ? AND m.arraytypename = ? AND r.refseq = m.refseq",
				SampleData.ARRAY_TYPE, SampleData.MOUSE_ARRAY_TYPE),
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

	/** Tree "BarChart" on raw data sets: the bar chart opens with their experiment and data type chosen, and draws those data sets. */
	@Test
	public void barChartFromTree() throws Exception {
		answerNextMessage();
		treePopup("bar chart", rawNodes.get(0), rawNodes.get(1));
		GeneBarChartInternalFrame bc = (GeneBarChartInternalFrame) frame("Gene Expression Bar Chart", GeneBarChartInternalFrame.class);
		String exp_title = string("SELECT exptitle FROM Exp WHERE expid = ?", SampleData.expId());
		assertEquals("raw", bc.getDataType());
		assertEquals(exp_title, find(bc.getContentPane(), javax.swing.JList.class).getSelectedValue());
		// bars for the two selected data sets only
		drawBars(bc, string("SELECT MIN(s.gen_id_mfr) FROM Spot s, RawIntensity r WHERE r.spotid = s.spotid AND r.arrayrawdataid = ?",
				rawIds.get(0)), exp_title);
		assertEquals(2, bc.getButtonBars().length);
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
				clickButton((Container) dlg, "OK");
			}
		});
		VirtualArrayImage va = viewer("Virtual Array Image for ", VirtualArrayImage.class);
		Object ard_id = table.getModel().getValueAt(row, ((javax.swing.table.AbstractTableModel) table.getModel()).findColumn("Raw Data Id"));
		assertEquals(count("SELECT COUNT(*) FROM RawIntensity WHERE arrayrawdataid = ?", ard_id), va.arrayData().numSpots());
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
		String from = " FROM Spot s, RawIntensity r, ArrayRawData a, Image i, Hybridization h, Exp e WHERE r.spotid = s.spotid"
				+ " AND a.arrayrawdataid = r.arrayrawdataid AND i.imageid = a.imageid AND h.hybid = i.hybid AND e.expid = h.expid";
		gene_exp[0] = string("SELECT MIN(s.gen_id_mfr)" + from + " AND r.arrayrawdataid = ?", rawIds.get(0));
		gene_exp[1] = string("SELECT MIN(e.exptitle)" + from + " AND r.arrayrawdataid = ?", rawIds.get(0));
		drawBars(bc, gene_exp[0], gene_exp[1]);
		// one bar per raw data set of the experiment with a spot of the gene
		assertEquals(count("SELECT COUNT(*)" + from + " AND s.gen_id_mfr = ? AND e.exptitle = ?", gene_exp[0], gene_exp[1]), bc.getButtonBars().length);

		// a bar's data set in the scatter plot, with the gene's spot selected
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTable t = bc.getTableScroller().getTable();
				t.setRowSelectionInterval(t.getRowCount() - 1, t.getRowCount() - 1);
				clickButton(bc.getContentPane(), "Scatterplot");
			}
		});
		ArrayDataScatterPlot plot = viewer("Scatter Plot for ", ArrayDataScatterPlot.class);
		assertEquals(java.util.Collections.singleton(Long.valueOf(string("SELECT spotid FROM Spot WHERE gen_id_mfr = ?", gene_exp[0]))),
				plot.getSelectedSpotIds());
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
				clickButton((Container) dlg, "OK");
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
				sb.append('\t').append((k < 3 && g <= 3 ? 10 + g : 8) + 0.1 * (k % 3) + 0.05 * (g % 2));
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
		// G1-G3: a difference of 2 to 5 at a small p; the others no difference
		assertEquals(3, volcano.doublySigDataSet.dataPoints());
		assertEquals(5, volcano.restDataSet.dataPoints());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { clickButton(res.getContentPane(), "P-Value Plot"); }
		});
		NCTR.app.arraytrack.vs2.analysis.PValuePlot pv = viewer("P-Value Plot", NCTR.app.arraytrack.vs2.analysis.PValuePlot.class);
		assertEquals(8, find(pv, Graph2D.class).getDataSetVec().get(0).dataPoints());
	}

	/** Tree "SAM-Test" on the treated and control data sets (two class unpaired), then the results' "SAM Plot": one point per gene. */
	@Test
	public void samPlotFromTreeSAMTest() throws Exception {
		treePopup("toxdata sig SAMtest", rawNodes.toArray(new DefaultMutableTreeNode[0]));
		final JInternalFrame fr = frame("Select Dataset Group Assignments for SAM", NCTR.database.TableEdit.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (javax.swing.JComboBox<?> c : all(fr.getContentPane(), javax.swing.JComboBox.class))
					c.setSelectedItem("Two class unpaired");
			}
		});
		// the group chooser for that problem type: one row per data set (after the query-by-example row)
		final NCTR.database.TableEdit te = find(fr.getContentPane(), NCTR.database.TableEdit.class);
		for (int n = 0; n < 100 && (te.getRowCount() <= rawNodes.size() || te.getModel().getValueAt(rawNodes.size(), 1) == null); n++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// SampleData's control hybridizations (SD_C*) in one group, the treated (SD_T*) in the other
				int hyb_cix = ((javax.swing.table.AbstractTableModel) te.getModel()).findColumn("Hybridization");
				for (String prefix : new String[] { "SD_C", "SD_T" }) {
					te.clearSelection();
					for (int r = 0; r < te.getRowCount(); r++)
						if (String.valueOf(te.getModel().getValueAt(r, hyb_cix)).startsWith(prefix))
							te.addRowSelectionInterval(r, r);
					clickButton(fr.getContentPane(), "Assign to New Group");
				}
				clickButton(fr.getContentPane(), "Next >");
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { clickButton(fr.getContentPane(), "Do Tests"); }
		});
		final JInternalFrame res = frame("SAM-Tests Results", NCTR.app.arraytrack.vs2.analysis.sam.SAMSignificanceTestResultsPanel.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { clickButton(res.getContentPane(), "SAM Plot"); }
		});
		SAMPlot sam = viewer("SAM Plot", SAMPlot.class);
		int n = 0;
		for (NCTR.graph.DataSet ds : new NCTR.graph.DataSet[] { sam.dsUpSigDataSet, sam.dsDownSigDataSet, sam.restDataSet })
			n += ds == null ? 0 : ds.dataPoints();
		assertEquals(count("SELECT COUNT(*) FROM RawIntensity WHERE arrayrawdataid = ?", rawIds.get(0)), n);
	}

	static void clickButton(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		throw new AssertionError("no button " + text);
	}

	/** Chooses GEN_ID_MFR, enters the gene, picks the experiment and presses "Draw Barchart"; waits for the bars. */
	static void drawBars(final GeneBarChartInternalFrame bc, final String gene, final String exp_title) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				clickButton(bc.getContentPane(), "GEN_ID_MFR");
				for (javax.swing.JTextField f : all(bc.getContentPane(), javax.swing.JTextField.class))
					if (f.getColumns() == 10 && f.isEditable()) {
						f.setText(gene);
						break;
					}
				find(bc.getContentPane(), javax.swing.JList.class).setSelectedValue(exp_title, true);
				clickButton(bc.getContentPane(), "Draw Barchart");
			}
		});
		for (int n = 0; n < 100 && (bc.getButtonBars() == null || bc.getButtonBars().length == 0); n++)
			Thread.sleep(100);
	}

	static long lastToolClick;

	/** Clicks the tool tree node (the tree takes a click within 500 ms of the last as part of a double click). */
	static void clickToolNode(final String label) throws Exception {
		Thread.sleep(Math.max(0, lastToolClick + 600 - System.currentTimeMillis()));
		lastToolClick = System.currentTimeMillis();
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
