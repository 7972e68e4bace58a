package NCTR.graph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A series of (x, y) points of a Graph2D, kept as interleaved pairs x0, y0, x1, y1, ... Each
 * point is drawn as marker number <code>marker</code> of the graph's Markers (0: none), scaled
 * by <code>markerscale</code>, in <code>markercolor</code> or in its own colour
 * (setPointsColor); with <code>linestyle</code> other than NOLINE the points are joined by lines
 * in <code>linecolor</code>. Points with a non-finite coordinate are not drawn.
 */
public class DataSet {

	public static final int NOLINE = 0;

	/** NOLINE, or any other value to join consecutive points by lines. */
	public int linestyle = 1;
	/** Line colour; null takes the marker colour. */
	public Color linecolor;
	/** Marker number in the graph's Markers; 0 draws no markers. */
	public int marker;
	public double markerscale = 1.0;
	/** Marker colour; null draws black. */
	public Color markercolor;

	protected double[] data = new double[0];
	protected int npoints;
	protected Color[] pointColors;

	Graph2D graph;
	Axis xaxis, yaxis;

	public DataSet() {
	}

	/** Takes the first <code>npoints</code> pairs of <code>xy</code> (interleaved x, y). */
	public DataSet(double[] xy, int npoints) {
		append(xy, npoints);
	}

	public int dataPoints() {
		return npoints;
	}

	public double[] getPoint(int ix) {
		double[] p = new double[2];
		getPoint(ix, p);
		return p;
	}

	public void getPoint(int ix, double[] out) {
		if (ix < 0 || ix >= npoints)
			throw new IndexOutOfBoundsException("point " + ix + " of " + npoints);
		out[0] = data[2 * ix];
		out[1] = data[2 * ix + 1];
	}

	/** Adds the first <code>n</code> pairs of <code>xy</code> after the present points. */
	public void append(double[] xy, int n) {
		if (n < 0 || 2 * n > xy.length)
			throw new IllegalArgumentException(n + " points asked for from " + xy.length + " values");
		if (2 * (npoints + n) > data.length) {
			double[] grown = new double[2 * (npoints + n)];
			System.arraycopy(data, 0, grown, 0, 2 * npoints);
			data = grown;
		}
		System.arraycopy(xy, 0, data, 2 * npoints, 2 * n);
		npoints += n;
		if (graph != null)
			graph.repaint();
	}

	public void deleteData() {
		npoints = 0;
		pointColors = null;
		if (graph != null)
			graph.repaint();
	}

	/**
	 * Gives points 0..n-1 their own marker colours (a null entry keeps markercolor).
	 * @throws Exception when there are fewer colours or points than n
	 */
	public void setPointsColor(Color[] colors, int n) throws Exception {
		if (colors == null || n > colors.length || n > npoints)
			throw new Exception("cannot colour " + n + " points with " + (colors == null ? 0 : colors.length)
					+ " colours in a data set of " + npoints + " points");
		pointColors = new Color[n];
		System.arraycopy(colors, 0, pointColors, 0, n);
	}

	/** Smallest finite value of coordinate <code>c</code> (0 x, 1 y), or +Infinity when there is none. */
	double min(int c) {
		double m = Double.POSITIVE_INFINITY;
		for (int i = 0; i < npoints; i++) {
			double v = data[2 * i + c];
			if (v < m && !Double.isInfinite(v))
				m = v;
		}
		return m;
	}

	/** Largest finite value of coordinate <code>c</code> (0 x, 1 y), or -Infinity when there is none. */
	double max(int c) {
		double m = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < npoints; i++) {
			double v = data[2 * i + c];
			if (v > m && !Double.isInfinite(v))
				m = v;
		}
		return m;
	}

	/** Draws lines and markers, mapping through the two axes onto the data rectangle <code>r</code>. */
	void draw(Graphics g, Markers m, Axis xa, Axis ya, Rectangle r) {
		int[] px = new int[npoints], py = new int[npoints];
		boolean[] ok = new boolean[npoints];
		for (int i = 0; i < npoints; i++) {
			double x = data[2 * i], y = data[2 * i + 1];
			ok[i] = !(Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y));
			if (ok[i]) {
				px[i] = xa.toPixel(x, r);
				py[i] = ya.toPixel(y, r);
			}
		}
		if (linestyle != NOLINE) {
			g.setColor(linecolor != null ? linecolor : markercolor != null ? markercolor : Color.BLACK);
			for (int i = 1; i < npoints; i++)
				if (ok[i - 1] && ok[i])
					g.drawLine(px[i - 1], py[i - 1], px[i], py[i]);
		}
		if (marker != 0 && m != null) {
			g.setColor(markercolor != null ? markercolor : Color.BLACK);
			for (int i = 0; i < npoints; i++)
				if (ok[i])
					drawMarker(g, m, px[i], py[i], i);
		}
	}

	/** Draws the marker of point <code>data_point_ix</code> at pixel (x, y), in its own colour if it has one, else in the Graphics' colour. */
	protected void drawMarker(Graphics g, Markers m, int x, int y, int data_point_ix) {
		Color own = (pointColors != null && data_point_ix < pointColors.length ? pointColors[data_point_ix] : null);
		if (own == null) {
			m.draw(g, marker, markerscale, x, y);
		} else {
			Color orig = g.getColor();
			g.setColor(own);
			m.draw(g, marker, markerscale, x, y);
			g.setColor(orig);
		}
	}
}
