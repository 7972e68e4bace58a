/*
 * Displays one K-means result in a top-level window: a heat map pane of the rows, a read-only
 * table of each row and its cluster, and, once an action with command SCATTER_OK arrives, 2-D and
 * 3-D scatter tabs built from the result's scores. Heat map position i is the shared row index; it
 * picks objNames[i] and, through rowIndexMap, the cluster and the database row id. Selections from
 * the table or the 2-D plot go through selectRows so the other views mirror them, and the
 * Selection menu acts on selectedRows.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.DefaultTableModel;

/**
 * K-means results: the heat map of the rows grouped by cluster (HeatmapPane), the membership
 * table "U", and 2-D / 3-D scatter plots of the rows and the cluster centres on their first
 * principal components. Selections in the table and the scatter plots are shared; the selected
 * rows can be shown as gene bar charts or branched into a new K-means view.
 */
public class KmeansFrame extends JFrame implements ActionListener, GenesSelectable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Command that triggers building the scatter plots; no menu item in this window carries it.
	 */
	static final String SCATTER_OK = "Scatter data is ok";
	static final String PLOTDETAILS = "Plot Details...";
	static final String BARCHART = "Gene Bar Chart...";
	static final String BRANCH = "K-Means on Selected Rows";
	static final String EXPORT = "Save Cluster Memberships...";

	/**
	 * Cluster c gets colour c modulo 15, so from the sixteenth cluster on the colours repeat.
	 */
	static final Color[] CLUSTER_COLORS = {Color.blue, Color.red, new Color(0, 160, 0), Color.magenta, Color.orange,
		Color.cyan, Color.black, Color.pink, new Color(0.0f, 0.5f, 0.5f), new Color(0.5f, 0.0f, 0.5f),
		new Color(1.0f, 0.0f, 0.5f), new Color(0.0f, 0.75f, 1.0f), new Color(0.0f, 0.75f, 0.25f), Color.gray, Color.yellow};

	AppFrame m_appFrame;
	KmeansResults m_results;
	HeatmapPane heatmap;
	JColorChooser colorChooser = ClUtils.createColorChooser();
	Color selectedColor = null;
	ScatterPanel2D jPanel_2D = null;
	ScatterPanel3D jPanel_3D = null;
	JTable jTable_U = new JTable();
	DefaultTableModel m_U;
	JTabbedPane tabs = new JTabbedPane();
	JPopupMenu scatterPopup = new JPopupMenu();
	int dragAnchor = -1;

	public KmeansFrame(AppFrame frame, KmeansResults results)
	{
		super("K-Means: " + results.numberOfCenters + " clusters (" + results.methodName + ")");
		m_appFrame = frame;
		m_results = results;
		heatmap = new HeatmapPane(frame, results, this);

		// Cells are read-only; the table only mirrors the results and drives selection.
		m_U = new DefaultTableModel(new Object[] {"Row", "Cluster"}, 0) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int r, int c) {
				return false;
			}
		};
		jTable_U.setModel(m_U);
		jTable_U.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jTable_U.addMouseListener(new KmeansFrame_jTable_U_mouseAdapter(this));
		jTable_U.addMouseMotionListener(new KmeansFrame_jTable_U_mouseMotionAdapter(this));
		updateJTable_U();

		tabs.addTab("Members", new JScrollPane(jTable_U));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, heatmap, tabs);
		split.setResizeWeight(0.6);
		getContentPane().add(split, BorderLayout.CENTER);

		JMenuBar mb = new JMenuBar();
		JMenu m = new JMenu("Selection");
		addItem(m, BARCHART);
		addItem(m, BRANCH);
		addItem(m, EXPORT);
		mb.add(m);
		mb.add(new GeneSearchMenu(this));
		setJMenuBar(mb);
		JMenuItem pd = new JMenuItem(PLOTDETAILS);
		pd.addActionListener(this);
		scatterPopup.add(pd);

		addComponentListener(new KmeansFrame_this_componentAdapter(this));
		addWindowListener(new KmeansFrame_this_windowAdapter(this));
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Two thirds of the screen, centred on the application frame.
		setSize(screen.width * 2 / 3, screen.height * 2 / 3);
		setLocationRelativeTo(frame);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	private void addItem(JMenu menu, String text)
	{
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(this);
		menu.add(item);
	}

	int rowCount()
	{
		return m_results.rowIndex.length;
	}

	/**
	 * Refills the membership table from the result's (possibly renamed) row names.
	 */
	void updateJTable_U()
	{
		// Table row i must stay aligned with heat map position i, because selections are passed
		// between the views as plain indices.
		m_U.setRowCount(0);
		for (int i = 0; i < rowCount(); i++)
			m_U.addRow(new Object[] {m_results.objNames[i], m_results.clusters[m_results.rowIndexMap[i]]});
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (SCATTER_OK.equals(cmd))
		{
			// Building is deferred to the event thread because it changes the tab pane.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					createScatterPlots();
				}
			});
		}
		else if (PLOTDETAILS.equals(cmd))
		{
			// Plot details work on the 2-D selection, so a scatter plot with at least one selected
			// point is required.
			if (jPanel_2D == null || jPanel_2D.getSelectedIndex().length == 0)
			{
				ClUtils.Message("Select some points first.");
				return;
			}
			DlgSymbol_Kmeans dlg = new DlgSymbol_Kmeans(this);
			dlg.pack();
			dlg.setLocationRelativeTo(this);
			dlg.setVisible(true);
		}
		else if (BARCHART.equals(cmd))
		{
			if (m_results.dataForBarchart == null || m_results.dataForBarchart.isSpotGeneIdsNull())
			{
				ClUtils.Message("Gene bar charts need data exported from the database.");
				return;
			}
			ArrayList<Integer> rowIDs = new ArrayList<Integer>();
			// Each heat map position is mapped through rowIndexMap to the result row, and then to
			// that row's database id.
			for (int i : selectedRows())
				rowIDs.add(m_results.rowIndex[m_results.rowIndexMap[i]]);
			m_results.dataForBarchart.launchBarchart(rowIDs);
		}
		else if (BRANCH.equals(cmd))
		{
			int[] sel = selectedRows();
			// Branching needs at least 3 rows and finished scores.
			if (sel.length < 3)
			{
				ClUtils.Message("Select at least 3 rows first.");
				return;
			}
			if (m_results.scores == null)
			{
				ClUtils.Message("Please wait until the scatter plots are ready.");
				return;
			}
			heatmap.branchKmeans(sel);
		}
		else if (EXPORT.equals(cmd))
		{
			// Row 0 holds the header, so the array is one longer than the table.
			Object[][] data = new Object[m_U.getRowCount() + 1][2];
			data[0][0] = "Row";
			data[0][1] = "Cluster";
			for (int i = 0; i < m_U.getRowCount(); i++)
			{
				data[i + 1][0] = m_U.getValueAt(i, 0);
				data[i + 1][1] = m_U.getValueAt(i, 1);
			}
			new MyTableModel(data, null, new String[] {"C1", "C2"}).saveAsTable();
		}
	}

	/**
	 * Builds the scatter plots once KmeansResults has computed the coordinates (scores): the rows
	 * coloured by cluster, the centres drawn as large squares.
	 */
	void createScatterPlots()
	{
		double[][] xyz = m_results.scores;
		if (xyz == null)
			return;
		// scores holds the data rows first and then, when present, one point per cluster centre at
		// index rowCount + c.
		int n = xyz.length;
		double[] x = new double[n], y = new double[n];
		for (int i = 0; i < n; i++)
		{
			x[i] = xyz[i][0];
			y[i] = xyz[i][1];
		}
		if (jPanel_2D != null)
			tabs.remove(jPanel_2D);
		if (jPanel_3D != null)
			tabs.remove(jPanel_3D);
		jPanel_2D = new ScatterPanel2D(x, y, m_results.objNames, "Component 1", "Component 2");
		jPanel_3D = new ScatterPanel3D(xyz, m_results.objNames);
		int rows = rowCount();
		for (int c = 0; c < m_results.numberOfCenters; c++)
		{
			List<Integer> obs = new ArrayList<Integer>();
			for (int i = 0; i < rows; i++)
				if (m_results.clusters[m_results.rowIndexMap[i]] == c + 1)
					obs.add(i);
			// A centre is marked only when the scores include it, and it is set apart with a
			// larger symbol and a visible label.
			if (rows + c < n)
			{
				obs.add(rows + c);
				jPanel_2D.m_point[rows + c].setSymbol(3);
				jPanel_2D.m_point[rows + c].setSize(10);
				jPanel_2D.m_point[rows + c].setLabelState(true);
			}
			Color col = CLUSTER_COLORS[c % CLUSTER_COLORS.length];
			jPanel_2D.setObsColor(obs, col);
			jPanel_3D.setObsColor(obs, col);
		}
		jPanel_2D.addSelectionListener(new ScatterPanel2D.SelectionListener() {
			public void selectionChanged(int[] sel) {
				selectRows(sel, jPanel_2D);
			}
		});
		jPanel_2D.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					scatterPopup.show(jPanel_2D, e.getX(), e.getY());
			}
			// Popups trigger on press on some platforms and on release on others, so both events
			// are checked.
			public void mousePressed(MouseEvent e) {
				mouseReleased(e);
			}
		});
		tabs.addTab("2D Scatter", jPanel_2D);
		tabs.addTab("3D Scatter", jPanel_3D);
	}

	/**
	 * The selected rows (heat map order, centres excluded).
	 */
	int[] selectedRows()
	{
		// Table selection wins; the 2-D plot is consulted only when the table has none.
		int[] sel = jTable_U.getSelectedRows();
		if (sel.length == 0 && jPanel_2D != null)
			sel = jPanel_2D.getSelectedIndex();
		// Indices at or past rowCount are centres and are dropped; with rowCount 100, the
		// selection {3, 100, 101} gives {3}, and counting first sizes the array exactly.
		int c = 0;
		for (int i : sel)
			if (i < rowCount())
				c++;
		int[] ret = new int[c];
		for (int i = 0, k = 0; i < sel.length; i++)
			if (sel[i] < rowCount())
				ret[k++] = sel[i];
		return ret;
	}

	/**
	 * Shows a selection made in one view in the others.
	 */
	void selectRows(int[] sel, Object source)
	{
		// The heat map always follows; the source view is skipped so its own selection is not
		// reset while the user is making it.
		heatmap.setSelected(sel);
		if (source != jPanel_2D && jPanel_2D != null)
			jPanel_2D.setSelectedIndex(sel);
		if (source != jTable_U)
		{
			jTable_U.clearSelection();
			for (int i : sel)
				if (i < jTable_U.getRowCount())
					jTable_U.addRowSelectionInterval(i, i);
		}
	}

	void jTable_U_mouseClicked(MouseEvent e)
	{
		selectRows(jTable_U.getSelectedRows(), jTable_U);
	}

	void jTable_U_mouseDragged(MouseEvent e)
	{
		selectRows(jTable_U.getSelectedRows(), jTable_U);
	}

	void this_componentResized(ComponentEvent e)
	{
		validate();
		repaint();
	}

	void this_internalFrameActivated(InternalFrameEvent e)
	{
		heatmap.repaint();
	}

	void this_windowActivated(WindowEvent e)
	{
		heatmap.repaint();
	}

	public String[] getSelectedGenes()
	{
		// Names are taken from objNames by heat map position, in selection order.
		int[] sel = selectedRows();
		String[] ret = new String[sel.length];
		for (int i = 0; i < sel.length; i++)
			ret[i] = m_results.objNames[sel[i]];
		return ret;
	}
}
