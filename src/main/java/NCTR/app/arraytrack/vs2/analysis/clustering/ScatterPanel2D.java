/*
 * Draws points as a 2-D scatter plot that fills the panel inside a fixed margin, and lets the user
 * select points with the mouse. setData builds the ScatterPoint array and the data range. px and
 * py map data coordinates to pixels from that range, and both paintComponent and the mouse hit
 * test use them, so drawn positions and hits agree. A mouse release selects the points inside the
 * dragged box and passes the selected indexes to every SelectionListener. setSelectedIndex and
 * setObsColor change points from outside and only repaint.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * 2-D scatter plot of the PCA / K-means observations. Each point keeps its symbol (the index
 * of SymbolPopup_Kmeans' icons), size, colour and label state. Points are selected by clicking
 * or by dragging a rectangle (ctrl adds to the selection); listeners hear of each change.
 */
class ScatterPanel2D extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * One plotted observation.
	 */
	static class ScatterPoint
	{
		double x, y;
		String label;
		Color color = Color.blue;
		/**
		 * Code 1 is drawn by drawSymbol as a filled circle.
		 */
		int symbol = 1;
		/**
		 * Pixel width of the symbol; drawSymbol uses half of it, at least 1, as the half-width.
		 */
		int size = 6;
		boolean labelOn = false;
		boolean selected = false;

		ScatterPoint(double x, double y, String label)
		{
			this.x = x;
			this.y = y;
			this.label = label;
		}

		public int getSymbol()
		{
			return symbol;
		}

		public void setSymbol(int s)
		{
			symbol = s;
		}

		public int getSize()
		{
			return size;
		}

		public void setSize(int s)
		{
			size = s;
		}

		public void setLabelState(boolean b)
		{
			labelOn = b;
		}
	}

	interface SelectionListener
	{
		void selectionChanged(int[] selected);
	}

	ScatterPoint[] m_point;
	String xTitle, yTitle;
	double minX, maxX, minY, maxY;
	static final int MARGIN = 50;
	/**
	 * dragX is -1 when no press is pending; mouseReleased and paintComponent test it to know
	 * whether a drag box exists.
	 */
	int dragX = -1, dragY = -1, curX, curY;
	List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	ScatterPanel2D(double[] x, double[] y, String[] labels, String xTitle, String yTitle)
	{
		setBackground(Color.white);
		setData(x, y, labels, xTitle, yTitle);
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Start and current corners are both set, so a click without a drag leaves a
				// zero-size box.
				dragX = curX = e.getX();
				dragY = curY = e.getY();
			}
			public void mouseDragged(MouseEvent e) {
				curX = e.getX();
				curY = e.getY();
				repaint();
			}
			public void mouseReleased(MouseEvent e) {
				if (dragX < 0)
					return;
				// The box is widened by 3 pixels on every side, so a plain click at (100,100)
				// becomes a 6x6 box from (97,97) and can still hit a point under the cursor.
				Rectangle r = new Rectangle(Math.min(dragX, curX) - 3, Math.min(dragY, curY) - 3,
					Math.abs(curX - dragX) + 6, Math.abs(curY - dragY) + 6);
				boolean add = e.isControlDown();
				for (ScatterPoint p : m_point)
				{
					boolean in = r.contains(px(p.x), py(p.y));
					// Without ctrl the selection is replaced by the points in the box; with ctrl,
					// points in the box are added and none are ever deselected.
					p.selected = add ? p.selected || in : in;
				}
				// Reset before repainting so paintComponent stops drawing the rubber band.
				dragX = -1;
				fireSelection();
				repaint();
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}

	void setData(double[] x, double[] y, String[] labels, String xTitle, String yTitle)
	{
		ScatterPoint[] old = m_point;
		m_point = new ScatterPoint[x.length];
		for (int i = 0; i < x.length; i++)
		{
			// Without labels, points are named by 1-based position, so the first point is "1".
			m_point[i] = new ScatterPoint(x[i], y[i], labels == null ? String.valueOf(i + 1) : labels[i]);
			// Colour, symbol, size, label state and selection carry over by index from the
			// previous points; indexes past the old length keep the defaults.
			if (old != null && i < old.length)
			{
				m_point[i].color = old[i].color;
				m_point[i].symbol = old[i].symbol;
				m_point[i].size = old[i].size;
				m_point[i].labelOn = old[i].labelOn;
				m_point[i].selected = old[i].selected;
			}
		}
		this.xTitle = xTitle;
		this.yTitle = yTitle;
		// Bounds start at the opposite extremes so the first value sets both min and max.
		minX = minY = Double.MAX_VALUE;
		maxX = maxY = -Double.MAX_VALUE;
		for (int i = 0; i < x.length; i++)
		{
			minX = Math.min(minX, x[i]);
			maxX = Math.max(maxX, x[i]);
			minY = Math.min(minY, y[i]);
			maxY = Math.max(maxY, y[i]);
		}
		// A zero span (one point, or every x equal) would divide by zero in px; widening by 1 on
		// each side puts, for x all 3, the points in the middle of 2..4.
		if (maxX <= minX)
		{
			maxX += 1;
			minX -= 1;
		}
		if (maxY <= minY)
		{
			maxY += 1;
			minY -= 1;
		}
		repaint();
	}

	void addSelectionListener(SelectionListener l)
	{
		listeners.add(l);
	}

	void fireSelection()
	{
		// Computed once, and the same array is passed to every listener.
		int[] sel = getSelectedIndex();
		for (SelectionListener l : listeners)
			l.selectionChanged(sel);
	}

	public int[] getSelectedIndex()
	{
		// Two passes, first counting and then filling, give an exact-size array of indexes in
		// ascending order.
		int c = 0;
		for (ScatterPoint p : m_point)
			if (p.selected)
				c++;
		int[] ret = new int[c];
		for (int i = 0, k = 0; i < m_point.length; i++)
			if (m_point[i].selected)
				ret[k++] = i;
		return ret;
	}

	void setSelectedIndex(int[] sel)
	{
		for (ScatterPoint p : m_point)
			p.selected = false;
		// Out-of-range indexes are skipped; no listener is told of this change.
		for (int i : sel)
			if (i >= 0 && i < m_point.length)
				m_point[i].selected = true;
		repaint();
	}

	public void setObsColor(List<Integer> obs, Color c)
	{
		for (int i : obs)
			if (i >= 0 && i < m_point.length)
				m_point[i].color = c;
		repaint();
	}

	int px(double x)
	{
		// Linear map of minX..maxX onto MARGIN..width-MARGIN; with width 400 and range 0..10, x=5
		// gives 50 + 0.5*300 = 200.
		return MARGIN + (int)((x - minX) / (maxX - minX) * (getWidth() - 2 * MARGIN));
	}

	int py(double y)
	{
		// Y grows upward: minY maps to height-MARGIN at the bottom of the plot area, and maxY maps
		// to MARGIN.
		return getHeight() - MARGIN - (int)((y - minY) / (maxY - minY) * (getHeight() - 2 * MARGIN));
	}

	public void paintComponent(Graphics g1)
	{
		super.paintComponent(g1);
		Graphics2D g = (Graphics2D)g1;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.lightGray);
		g.drawRect(MARGIN, MARGIN, getWidth() - 2 * MARGIN, getHeight() - 2 * MARGIN);
		// The zero lines are drawn only when 0 lies strictly inside the data range.
		if (minX < 0 && maxX > 0)
			g.drawLine(px(0), MARGIN, px(0), getHeight() - MARGIN);
		if (minY < 0 && maxY > 0)
			g.drawLine(MARGIN, py(0), getWidth() - MARGIN, py(0));
		g.setColor(Color.black);
		g.setFont(new Font("Arial", Font.PLAIN, 11));
		g.drawString(xTitle == null ? "" : xTitle, getWidth() / 2 - 20, getHeight() - MARGIN / 3);
		g.drawString(String.format("%.3g", minX), MARGIN, getHeight() - MARGIN + 14);
		g.drawString(String.format("%.3g", maxX), getWidth() - MARGIN - 30, getHeight() - MARGIN + 14);
		g.drawString(String.format("%.3g", maxY), 2, MARGIN + 4);
		g.drawString(String.format("%.3g", minY), 2, getHeight() - MARGIN);
		// The rotation is applied to a copy so the points drawn afterwards are not rotated.
		Graphics2D gy = (Graphics2D)g.create();
		gy.translate(14, getHeight() / 2 + 20);
		gy.rotate(-Math.PI / 2);
		gy.drawString(yTitle == null ? "" : yTitle, 0, 0);
		gy.dispose();
		for (ScatterPoint p : m_point)
		{
			int x = px(p.x), y = py(p.y);
			g.setColor(p.color);
			drawSymbol(g, p.symbol, x, y, p.size);
			if (p.selected)
			{
				g.setColor(Color.red);
				g.drawRect(x - p.size / 2 - 2, y - p.size / 2 - 2, p.size + 4, p.size + 4);
			}
			// Selected points always show their label, whatever labelOn says.
			if (p.labelOn || p.selected)
			{
				g.setColor(Color.black);
				g.drawString(p.label, x + p.size / 2 + 3, y - 2);
			}
		}
		// Rubber band of a drag in progress, using the same corners that mouseReleased turns into
		// the hit box.
		if (dragX >= 0)
		{
			g.setColor(Color.gray);
			g.drawRect(Math.min(dragX, curX), Math.min(dragY, curY), Math.abs(curX - dragX), Math.abs(curY - dragY));
		}
	}

	/**
	 * Symbol codes follow the order of SymbolPopup_Kmeans' icons: even codes hollow, odd filled
	 * for the oval, rectangle and triangle families; others are drawn as a filled diamond.
	 */
	static void drawSymbol(Graphics2D g, int symbol, int x, int y, int size)
	{
		// For size 6, h is 3 and each shape fits a 6x6 box around the point.
		int h = Math.max(size / 2, 1);
		switch (symbol)
		{
		case 0:
			g.drawOval(x - h, y - h, 2 * h, 2 * h);
			break;
		case 1:
			g.fillOval(x - h, y - h, 2 * h, 2 * h);
			break;
		case 2:
			g.drawRect(x - h, y - h, 2 * h, 2 * h);
			break;
		case 3:
			g.fillRect(x - h, y - h, 2 * h, 2 * h);
			break;
		case 4:
		case 5:
			Polygon t = new Polygon(new int[] {x - h, x + h, x}, new int[] {y + h, y + h, y - h}, 3);
			if (symbol == 4)
				g.drawPolygon(t);
			else
				g.fillPolygon(t);
			break;
		// Codes 6 and above and negative codes land here: even codes draw a hollow diamond, and
		// the rest draw a filled one.
		default:
			Polygon d = new Polygon(new int[] {x - h, x, x + h, x}, new int[] {y, y - h, y, y + h}, 4);
			if (symbol % 2 == 0)
				g.drawPolygon(d);
			else
				g.fillPolygon(d);
		}
	}
}
