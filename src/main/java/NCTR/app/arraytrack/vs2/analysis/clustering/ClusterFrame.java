/*
 * Shows a hierarchical clustering result as one scrollable drawing: the row dendrogram, an
 * optional column dendrogram, a heat map of each value's distance from its row mean, and the row
 * and column labels, all laid out from the cell size and fixed margin widths. The constructor
 * scans the data once for the largest deviation from a row mean, which later scales every cell
 * colour. Mouse presses and drags turn pixel rows into leaf positions and mark the matching data
 * rows in selected, which the gene search menu reads back through getSelectedGenes. Menu commands
 * change the cell size or render the same drawing into an image for saving, and SaveData writes
 * the row tree to a cluster file.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Result window of a hierarchical cluster analysis: the row (gene) dendrogram on the left, the
 * column (sample) dendrogram on top when the columns were clustered too, and the heat map of the
 * row-centred values (green low, red high) in leaf order. Rows are selected by clicking or
 * dragging over them; the selection feeds the gene library searches.
 */
public class ClusterFrame extends JInternalFrame implements GenesSelectable, ActionListener
{
	private static final long serialVersionUID = 1L;

	static final String SAVEIMAGE = "Save Image...";
	static final String SAVEHIGHRES = "Save As High Resolution Image (tiff)";
	static final String ENLARGE = "Enlarge";
	static final String REDUCE = "Reduce";

	AppFrame m_appFrame;
	Cluster m_rowTree;
	Cluster m_colTree;
	public String m_FileName = null;

	/**
	 * Side of one heat map cell in pixels; the View menu moves it in steps of 2 between 2 and 60,
	 * and labels are drawn only from 8 up.
	 */
	int cell = 12;
	int rowDendroW = 120, colDendroH = 80, labelW = 160, colLabelH = 100;
	/**
	 * One flag per data row, indexed by row number rather than by leaf position.
	 */
	boolean[] selected;
	/**
	 * Leaf position where the current press began, or -1 when no button is held.
	 */
	int dragStart = -1;
	/**
	 * Largest absolute deviation of any value from its row mean, starting from 1, so deviations
	 * are only ever scaled down to fit [-1, 1].
	 */
	double maxAbs = 1;
	Font m_Font = new Font("Arial", Font.PLAIN, 10);
	DrawPanel view = new DrawPanel();

	public ClusterFrame(AppFrame frame, Cluster rowTree, Cluster colTree)
	{
		super("Hierarchical Cluster Analysis", true, true, true, true);
		m_appFrame = frame;
		m_rowTree = rowTree;
		m_colTree = colTree;
		selected = new boolean[rowTree.m_data.length];
		// NaN cells neither count toward the row mean nor can raise maxAbs.
		for (double[] r : rowTree.m_data)
		{
			double mean = rowMean(r);
			for (double v : r)
				if (!Double.isNaN(v) && Math.abs(v - mean) > maxAbs)
					maxAbs = Math.abs(v - mean);
		}
		// Without a column tree only a 10-pixel top margin is kept instead of dendrogram room.
		if (colTree == null)
			colDendroH = 10;

		JMenuBar mb = new JMenuBar();
		JMenu file = new JMenu("File");
		addItem(file, SAVEIMAGE);
		addItem(file, SAVEHIGHRES);
		mb.add(file);
		JMenu viewMenu = new JMenu("View");
		addItem(viewMenu, ENLARGE);
		addItem(viewMenu, REDUCE);
		mb.add(viewMenu);
		mb.add(new GeneSearchMenu(this));
		setJMenuBar(mb);

		view.setBackground(Color.white);
		view.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A press starts a new selection unless Ctrl is held, in which case the pressed
				// row is added to the existing one.
				dragStart = rowAt(e.getY());
				if (!e.isControlDown())
					java.util.Arrays.fill(selected, false);
				selectRange(dragStart, dragStart);
			}
			public void mouseReleased(MouseEvent e) {
				dragStart = -1;
			}
		});
		view.addMouseMotionListener(new MouseAdapter() {
			// Dragging marks every leaf between the press and the pointer; rows passed over and
			// then left stay marked, since selectRange only sets flags.
			public void mouseDragged(MouseEvent e) {
				if (dragStart >= 0)
					selectRange(dragStart, rowAt(e.getY()));
			}
		});
		// Gives the scroll pane the full drawing size to scroll over.
		view.setViewSize();
		getContentPane().add(new JScrollPane(view), BorderLayout.CENTER);

		int[] loc = frame.getSubWindowLocaton();
		// The window takes the position and size AppFrame suggests, but at least 400 by 300
		// pixels.
		setBounds(loc[2], loc[3], Math.max(loc[0], 400), Math.max(loc[1], 300));
		frame.desktop.add(this);
		setVisible(true);
		// A vetoed selection is ignored and the frame simply stays unselected.
		try
		{
			setSelected(true);
		}
		catch (java.beans.PropertyVetoException ex)
		{
		}
	}

	private void addItem(JMenu menu, String text)
	{
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(this);
		menu.add(item);
	}

	/**
	 * Averages only the non-NaN values; a row that is empty or all NaN gets 0.
	 */
	static double rowMean(double[] r)
	{
		double s = 0;
		int c = 0;
		for (double v : r)
			if (!Double.isNaN(v))
			{
				s += v;
				c++;
			}
		return c > 0 ? s / c : 0;
	}

	/**
	 * Maps a pixel y to a leaf position: with colDendroH 80 and cell 12, y = 110 gives (110 - 80)
	 * / 12 = 2; points above the first row or below the last are clamped to 0 or the last
	 * position.
	 */
	int rowAt(int y)
	{
		int r = (y - colDendroH) / cell;
		return Math.max(0, Math.min(selected.length - 1, r));
	}

	/**
	 * a and b are leaf positions in either order; m_order holds 1-based row numbers, so each is
	 * shifted down by one to index selected.
	 */
	void selectRange(int a, int b)
	{
		for (int i = Math.min(a, b); i <= Math.max(a, b); i++)
			selected[m_rowTree.m_order[i] - 1] = true;
		view.repaint();
	}

	/**
	 * The labels of the selected rows, in leaf order.
	 */
	public String[] getSelectedGenes()
	{
		// Walks the leaf order rather than the row numbers, so labels come out top to bottom as
		// drawn.
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < m_rowTree.m_order.length; i++)
		{
			int r = m_rowTree.m_order[i] - 1;
			if (selected[r])
				ret.add(m_rowTree.m_rowLabels[r]);
		}
		return ret.toArray(new String[ret.size()]);
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (cmd.equals(ENLARGE))
			cell = Math.min(cell + 2, 60);
		else if (cmd.equals(REDUCE))
			cell = Math.max(cell - 2, 2);
		else if (cmd.equals(SAVEIMAGE) || cmd.equals(SAVEHIGHRES))
		{
			// The image covers the whole preferred drawing, not just the visible part, and is
			// painted white first because a new TYPE_INT_RGB image starts black.
			Dimension size = view.getPreferredSize();
			BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, size.width, size.height);
			view.draw(g);
			if (cmd.equals(SAVEHIGHRES))
				HighResImage.SaveHighResImage(this, img);
			else
				saveImage(img);
		}
		// Every command ends here, so after a size change the scroll pane picks up the new extent
		// and the view is redrawn.
		view.setViewSize();
		view.revalidate();
		view.repaint();
	}

	private void saveImage(BufferedImage img)
	{
		JFileChooser chooser = new JFileChooser(AppFrame.last_user_path);
		chooser.addChoosableFileFilter(FileFilters.getImageFileFilter());
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		AppFrame.last_user_path = file.getParentFile();
		// A name typed without an extension is saved as PNG; otherwise the typed extension names
		// the ImageIO format.
		if (ClUtils.getExtension(file) == null)
			file = new File(file.getPath() + ".png");
		try
		{
			ImageIO.write(img, ClUtils.getExtension(file), file);
		}
		catch (IOException ex)
		{
			ClUtils.ErrorMessage(ex.getMessage());
		}
	}

	/**
	 * Saves the row tree to its .cls file, asking for one when there is none.
	 */
	public void SaveData()
	{
		// A missing name, or one with another extension, goes through SaveAsData, which sets
		// m_FileName and calls back here to write.
		if (m_FileName == null || !ClUtils.cluster.equals(ClUtils.getExtension(m_FileName)))
		{
			SaveAsData();
			return;
		}
		try
		{
			m_rowTree.SaveCluster(m_FileName);
		}
		catch (IOException ex)
		{
			ClUtils.ErrorMessage("Cannot save cluster file: " + ex.getMessage());
		}
	}

	public void SaveAsData()
	{
		JFileChooser chooser = new JFileChooser(AppFrame.last_user_path);
		chooser.addChoosableFileFilter(FileFilters.getClusterFileFilter());
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		AppFrame.last_user_path = file.getParentFile();
		if (ClUtils.getExtension(file) == null)
			file = new File(file.getPath() + "." + ClUtils.cluster);
		// The title follows the chosen file before the write, so it changes even if saving then
		// fails.
		m_FileName = file.getPath();
		setTitle(m_FileName);
		SaveData();
	}

	/**
	 * Takes a scaled deviation, clamps it to [-1, 1] and maps positive values to red and negative
	 * ones to green of that intensity: 0.5 gives half-bright red, -0.25 dim green, 0 black, NaN
	 * gray.
	 */
	static Color valueColor(double v)
	{
		if (Double.isNaN(v))
			return Color.gray;
		float f = (float)Math.max(-1, Math.min(1, v));
		return f >= 0 ? new Color(f, 0f, 0f) : new Color(0f, -f, 0f);
	}

	/**
	 * Paints from the enclosing frame's state, so the screen and the saved images share one
	 * drawing routine.
	 */
	class DrawPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		void setViewSize()
		{
			// Width is tree room plus one cell per column plus label room, height the same with
			// column tree room and rotated labels; 50 columns at cell 12 give 120 + 600 + 160 =
			// 880 pixels.
			int w = rowDendroW + cell * m_rowTree.m_data[0].length + labelW;
			int h = colDendroH + cell * m_rowTree.m_data.length + colLabelH;
			setPreferredSize(new Dimension(w, h));
		}

		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			draw((Graphics2D)g);
		}

		void draw(Graphics2D g)
		{
			int n = m_rowTree.m_data.length, m = m_rowTree.m_data[0].length;
			// Maps screen column j to its data column; without a column tree the data order is
			// kept.
			int[] colOrder = new int[m];
			for (int j = 0; j < m; j++)
				colOrder[j] = m_colTree != null ? m_colTree.m_order[j] - 1 : j;
			g.setFont(m_Font);
			for (int i = 0; i < n; i++)
			{
				int r = m_rowTree.m_order[i] - 1;
				double mean = rowMean(m_rowTree.m_data[r]);
				// Each leaf position gets one strip of cells, coloured by the value's deviation
				// from that row's mean divided by maxAbs.
				int y = colDendroH + i * cell;
				for (int j = 0; j < m; j++)
				{
					g.setColor(valueColor((m_rowTree.m_data[r][colOrder[j]] - mean) / maxAbs));
					g.fillRect(rowDendroW + j * cell, y, cell, cell);
				}
				// A selected row's label gets a blue bar with white text beside the heat map.
				if (selected[r])
				{
					g.setColor(Color.blue);
					g.fillRect(rowDendroW + m * cell + 2, y, labelW - 4, cell);
					g.setColor(Color.white);
				}
				else
					g.setColor(Color.black);
				// Text is left out below 8 pixels per cell, where it would not fit the row height.
				if (cell >= 8 && m_rowTree.m_rowLabels[r] != null)
					g.drawString(m_rowTree.m_rowLabels[r], rowDendroW + m * cell + 4, y + cell - 2);
			}
			g.setColor(Color.black);
			if (cell >= 8)
			{
				for (int j = 0; j < m; j++)
				{
					// A copy of the context carries the translation and quarter turn, so the next
					// label and the trees are drawn unrotated.
					Graphics2D g2 = (Graphics2D)g.create();
					g2.translate(rowDendroW + j * cell + cell - 2, colDendroH + n * cell + 4);
					g2.rotate(Math.PI / 2);
					String s = m_rowTree.m_colLabels[colOrder[j]];
					if (s != null)
						g2.drawString(s, 0, 0);
					g2.dispose();
				}
			}
			// Rows hang from the left margin and columns from the top; the same routine serves
			// both by swapping axes in line.
			drawTree(g, m_rowTree, true, rowDendroW - 4, colDendroH);
			if (m_colTree != null)
				drawTree(g, m_colTree, false, colDendroH - 4, rowDendroW);
		}

		/**
		 * Draws a dendrogram whose leaves sit at the cell centres; depth is the room for the
		 * heights, start the pixel offset of the first leaf.
		 */
		void drawTree(Graphics2D g, Cluster t, boolean vertical, int depth, int start)
		{
			int n = t.m_order.length;
			if (n < 2)
				return;
			// pos is indexed by leaf number and holds that leaf's pixel centre along the leaf
			// axis; with cell 12 and start 80, the leaf in position 0 centres at 86.
			double[] pos = new double[n];
			for (int i = 0; i < n; i++)
				pos[t.m_order[i] - 1] = start + i * cell + cell / 2.0;
			double maxH = 0;
			for (double h : t.m_height)
				if (h > maxH)
					maxH = h;
			// With all heights zero, the scaling below would otherwise divide by zero.
			if (maxH <= 0)
				maxH = 1;
			double[] nodePos = new double[n - 1];
			double[] nodeH = new double[n - 1];
			// The loop relies on a positive reference v pointing to an earlier merge already
			// placed in nodePos; a negative v names leaf -v.
			for (int k = 0; k < n - 1; k++)
			{
				double[] p = new double[2], h = new double[2];
				for (int c = 0; c < 2; c++)
				{
					int v = t.m_merge[k][c];
					p[c] = v < 0 ? pos[-v - 1] : nodePos[v - 1];
					h[c] = v < 0 ? 0 : nodeH[v - 1];
				}
				nodePos[k] = (p[0] + p[1]) / 2;
				nodeH[k] = t.m_height[k];
				// Height maps linearly from maxH at pixel 0, the outer edge, to 0 at depth, next
				// to the heat map; with depth 116 a node at half of maxH sits at 58.
				int hk = (int)(depth - depth * nodeH[k] / maxH);
				for (int c = 0; c < 2; c++)
				{
					int hc = (int)(depth - depth * h[c] / maxH);
					// Each child gets a line from its own height out to the node's, and then the
					// crossbar joins both children at the node height.
					line(g, vertical, hc, (int)p[c], hk, (int)p[c]);
				}
				line(g, vertical, hk, (int)p[0], hk, (int)p[1]);
			}
		}

		/**
		 * For the column tree, heights and positions swap axes so it grows downward from the top
		 * margin.
		 */
		void line(Graphics2D g, boolean vertical, int h1, int p1, int h2, int p2)
		{
			if (vertical)
				g.drawLine(h1, p1, h2, p2);
			else
				g.drawLine(p1, h1, p2, h2);
		}
	}
}
