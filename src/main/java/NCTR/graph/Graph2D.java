package NCTR.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A 2-D plot component. Data sets (loadDataSet / attachDataSet) are drawn against a bottom and a
 * left Axis (createAxis) inside a framed data rectangle, as markers from the Markers table
 * (setMarkers) and optional joining lines; under them optional grid lines at the major ticks
 * (<code>drawgrid</code>) and lines at x = 0 and y = 0 (<code>drawzero</code>, in
 * <code>zerocolor</code>). Last comes paintLast, which subclasses extend to draw over the data in
 * pixels (through Axis.getInteger); it draws <code>lastText</code>, if set, in the middle of the
 * data rectangle: the message for a plot with no data. Data sets and paintLast are clipped to
 * the data rectangle.
 */
public class Graph2D extends JComponent {

	private static final long serialVersionUID = 1L;

	public boolean drawgrid = true;
	public boolean drawzero = true;
	public Color zerocolor = Color.ORANGE;
	/** Message drawn in the middle of the plot; callers set it when there is no data, null otherwise. */
	public TextLine lastText;

	protected Vector<DataSet> dataSets = new Vector<DataSet>();
	protected Vector<Axis> axes = new Vector<Axis>();
	protected Markers markers;

	private static final int PAD = 12;
	private static final Color GRID_COLOR = new Color(220, 220, 220);

	private Rectangle paintedRect;
	private int paintedWidth = -1, paintedHeight = -1;

	public Graph2D() {
		setOpaque(true);
		setBackground(Color.WHITE);
		setForeground(Color.BLACK);
		setFont(new Font("SansSerif", Font.PLAIN, 11));
	}

	public void setMarkers(Markers m) {
		markers = m;
		repaint();
	}

	/** Makes a new axis at Axis.BOTTOM (x values) or Axis.LEFT (y values). */
	public Axis createAxis(int position) {
		if (position != Axis.BOTTOM && position != Axis.LEFT)
			throw new IllegalArgumentException("axis position must be Axis.BOTTOM or Axis.LEFT: " + position);
		Axis a = new Axis(this, position);
		axes.add(a);
		repaint();
		return a;
	}

	/** Removes all axes; their data sets stay in the graph. */
	public void detachAxes() {
		for (Axis a : axes)
			a.detachAll();
		axes.clear();
		repaint();
	}

	/** Makes a data set of the first <code>npoints</code> pairs of <code>xy</code> (interleaved x, y) and attaches it. */
	public DataSet loadDataSet(double[] xy, int npoints) {
		DataSet ds = new DataSet(xy, npoints);
		attachDataSet(ds);
		return ds;
	}

	/** Makes a data set of the points (x[i], y[i]) and attaches it. */
	public DataSet loadDataSet(float[] x, float[] y) {
		int n = Math.min(x.length, y.length);
		double[] xy = new double[2 * n];
		for (int i = 0; i < n; i++) {
			xy[2 * i] = x[i];
			xy[2 * i + 1] = y[i];
		}
		return loadDataSet(xy, n);
	}

	public void attachDataSet(DataSet ds) {
		if (!dataSets.contains(ds))
			dataSets.add(ds);
		ds.graph = this;
		repaint();
	}

	/** Removes a data set from the graph and from its axes. */
	public void detachDataSet(DataSet ds) {
		dataSets.remove(ds);
		for (Axis a : axes)
			a.detachDataSet(ds);
		if (ds.graph == this)
			ds.graph = null;
		repaint();
	}

	public void detachDataSets() {
		for (DataSet ds : new Vector<DataSet>(dataSets))
			detachDataSet(ds);
	}

	/** The attached data sets, in drawing order (a copy). */
	public Vector<DataSet> getDataSetVec() {
		return new Vector<DataSet>(dataSets);
	}

	/**
	 * The data rectangle: as last painted while the size has not changed since, otherwise as it
	 * would be painted now.
	 */
	Rectangle dataRect() {
		if (paintedRect != null && paintedWidth == getWidth() && paintedHeight == getHeight())
			return paintedRect;
		Graphics g = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics();
		g.setFont(getFont());
		Rectangle r = layout(g);
		g.dispose();
		return r;
	}

	/** The data rectangle for the present size, axes and fonts. */
	protected Rectangle layout(Graphics g) {
		Insets in = getInsets();
		int left = in.left + PAD, top = in.top + PAD;
		int right = getWidth() - in.right - 2 * PAD, bottom = getHeight() - in.bottom - PAD;
		for (Axis a : axes) {
			if (a.position == Axis.BOTTOM)
				bottom -= a.space(g);
			else
				left += a.space(g);
		}
		return new Rectangle(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
	}

	private Axis firstAxis(int position) {
		for (Axis a : axes)
			if (a.position == position)
				return a;
		return null;
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		try {
			g.setFont(getFont());
			if (isOpaque()) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			Rectangle r = layout(g);
			paintedRect = r;
			paintedWidth = getWidth();
			paintedHeight = getHeight();

			for (Axis a : axes)
				a.paint(g, r, drawgrid, GRID_COLOR);
			Axis xa = firstAxis(Axis.BOTTOM), ya = firstAxis(Axis.LEFT);
			if (drawzero) {
				g.setColor(zerocolor);
				if (xa != null) {
					double[] lh = xa.drawnRange();
					if (lh[0] < 0 && lh[1] > 0)
						g.drawLine(xa.toPixel(0, r), r.y, xa.toPixel(0, r), r.y + r.height);
				}
				if (ya != null) {
					double[] lh = ya.drawnRange();
					if (lh[0] < 0 && lh[1] > 0)
						g.drawLine(r.x, ya.toPixel(0, r), r.x + r.width, ya.toPixel(0, r));
				}
			}
			if (!axes.isEmpty()) {
				g.setColor(getForeground());
				g.drawRect(r.x, r.y, r.width, r.height);
			}

			g.clipRect(r.x, r.y, r.width + 1, r.height + 1);
			for (DataSet ds : new Vector<DataSet>(dataSets)) {
				Axis dx = (ds.xaxis != null ? ds.xaxis : xa), dy = (ds.yaxis != null ? ds.yaxis : ya);
				if (dx != null && dy != null)
					ds.draw(g, markers, dx, dy, r);
			}
			g.setColor(getForeground());
			paintLast(g, r);
		} finally {
			g.dispose();
		}
	}

	/**
	 * Called after the data sets are drawn, with the Graphics clipped to the data rectangle
	 * <code>data_rect</code>. Draws lastText, if set, in the middle of the data rectangle.
	 */
	public void paintLast(Graphics g, Rectangle data_rect) {
		if (lastText != null) {
			g.setColor(getForeground());
			lastText.draw(g, data_rect.x + data_rect.width / 2, data_rect.y + data_rect.height / 2, TextLine.CENTER);
		}
	}
}
