package NCTR.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

/**
 * An axis of a Graph2D, made by Graph2D.createAxis: the bottom axis carries x values, the left
 * axis y values. Its range is the public <code>minimum</code> and <code>maximum</code>: attaching
 * a data set widens the range to take in the data set's finite values, resetRange sets it to the
 * attached data's range, and callers may assign it directly. A new axis has an empty range
 * (minimum +Infinity, maximum -Infinity). getInteger and getDouble map between values and pixels
 * of the graph as it was last painted.
 */
public class Axis {

	public static final int LEFT = 2;
	public static final int BOTTOM = 5;

	public double minimum = Double.POSITIVE_INFINITY;
	public double maximum = Double.NEGATIVE_INFINITY;
	/** Length in pixels of the major tick marks (minor ones are half as long). */
	public int major_tic_size = 6;
	/** Number of minor tick marks between two major ones. */
	public int minor_tic_count = 1;

	protected final Graph2D graph;
	protected final int position;
	protected final Vector<DataSet> dataSets = new Vector<DataSet>();
	protected final RTextLine title = new RTextLine(null);
	protected Font labelFont;

	private static final int GAP = 4;

	Axis(Graph2D graph, int position) {
		this.graph = graph;
		this.position = position;
		if (position == LEFT)
			title.setAngle(90);
	}

	private int coord() {
		return (position == BOTTOM ? 0 : 1);
	}

	public void attachDataSet(DataSet ds) {
		if (!dataSets.contains(ds))
			dataSets.add(ds);
		if (position == BOTTOM)
			ds.xaxis = this;
		else
			ds.yaxis = this;
		minimum = Math.min(minimum, ds.min(coord()));
		maximum = Math.max(maximum, ds.max(coord()));
		graph.repaint();
	}

	void detachDataSet(DataSet ds) {
		dataSets.remove(ds);
		if (ds.xaxis == this)
			ds.xaxis = null;
		if (ds.yaxis == this)
			ds.yaxis = null;
	}

	void detachAll() {
		for (DataSet ds : new Vector<DataSet>(dataSets))
			detachDataSet(ds);
	}

	/** Smallest finite value of the attached data sets, +Infinity if they have none. */
	public double getDataMin() {
		double m = Double.POSITIVE_INFINITY;
		for (DataSet ds : dataSets)
			m = Math.min(m, ds.min(coord()));
		return m;
	}

	/** Largest finite value of the attached data sets, -Infinity if they have none. */
	public double getDataMax() {
		double m = Double.NEGATIVE_INFINITY;
		for (DataSet ds : dataSets)
			m = Math.max(m, ds.max(coord()));
		return m;
	}

	/** Sets the range to that of the attached data. */
	public void resetRange() {
		minimum = getDataMin();
		maximum = getDataMax();
		graph.repaint();
	}

	public void setTitleText(String text) {
		title.setText(text);
		graph.repaint();
	}

	public void setTitleFont(Font font) {
		title.setFont(font);
		graph.repaint();
	}

	public void setLabelFont(Font font) {
		labelFont = font;
		graph.repaint();
	}

	/** Pixel position of a value (x pixel for the bottom axis, y pixel for the left axis). */
	public int getInteger(double value) {
		return toPixel(value, graph.dataRect());
	}

	/** Value at a pixel position (x pixel for the bottom axis, y pixel for the left axis). */
	public double getDouble(int pixel) {
		Rectangle r = graph.dataRect();
		double[] lh = drawnRange();
		if (position == BOTTOM)
			return lh[0] + (pixel - r.x) * (lh[1] - lh[0]) / Math.max(1, r.width);
		return lh[0] + (r.y + r.height - pixel) * (lh[1] - lh[0]) / Math.max(1, r.height);
	}

	int toPixel(double value, Rectangle r) {
		double[] lh = drawnRange();
		double f = (value - lh[0]) / (lh[1] - lh[0]);
		double p = (position == BOTTOM ? r.x + f * r.width : r.y + r.height - f * r.height);
		// far-off values still give a usable end point for lines and clipping
		return (int) Math.round(Math.max(-1e6, Math.min(1e6, p)));
	}

	/**
	 * The range that is drawn: minimum..maximum when that is a finite, non-empty interval; a
	 * unit interval around a single value; 0..1 otherwise.
	 */
	double[] drawnRange() {
		double lo = minimum, hi = maximum;
		if (Double.isNaN(lo) || Double.isNaN(hi) || Double.isInfinite(lo) || Double.isInfinite(hi))
			return new double[] { 0, 1 };
		if (lo > hi) {
			double t = lo;
			lo = hi;
			hi = t;
		}
		if (lo == hi)
			return new double[] { lo - 0.5, hi + 0.5 };
		return new double[] { lo, hi };
	}

	/** Values of the major tick marks: about six round numbers (1, 2 or 5 times a power of ten) in the drawn range. */
	double[] ticks() {
		double[] lh = drawnRange();
		double step = tickStep(lh);
		double first = Math.ceil(lh[0] / step - 1e-9) * step;
		int n = (int) Math.floor((lh[1] - first) / step + 1e-9) + 1;
		n = Math.max(0, Math.min(n, 100));
		double[] t = new double[n];
		for (int i = 0; i < n; i++)
			t[i] = (Math.abs(first + i * step) < step * 1e-9 ? 0 : first + i * step);
		return t;
	}

	private static double tickStep(double[] lh) {
		double raw = (lh[1] - lh[0]) / 6;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double norm = raw / mag;
		return (norm < 1.5 ? 1 : norm < 3 ? 2 : norm < 7 ? 5 : 10) * mag;
	}

	String label(double v) {
		double[] lh = drawnRange();
		double step = tickStep(lh);
		double big = Math.max(Math.abs(lh[0]), Math.abs(lh[1]));
		DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(Locale.US);
		if (big >= 1e7 || step < 1e-5)
			return new DecimalFormat("0.##E0", sym).format(v);
		int decimals = Math.max(0, (int) -Math.floor(Math.log10(step) + 1e-9));
		DecimalFormat f = new DecimalFormat(decimals == 0 ? "0" : "0." + "0".repeat(decimals), sym);
		return f.format(v);
	}

	private Font labelFont(Graphics g) {
		return (labelFont != null ? labelFont : g.getFont());
	}

	/** Pixels taken beside the data rectangle by tick marks, labels and title. */
	int space(Graphics g) {
		FontMetrics lfm = g.getFontMetrics(labelFont(g));
		FontMetrics tfm = g.getFontMetrics(title.effectiveFont(g.getFont()));
		int title_h = (title.getText() == null || title.getText().length() == 0 ? 0 : tfm.getHeight() + GAP);
		if (position == BOTTOM)
			return Math.max(0, major_tic_size) + GAP + lfm.getHeight() + title_h;
		int w = 0;
		for (double t : ticks())
			w = Math.max(w, lfm.stringWidth(label(t)));
		return Math.max(0, major_tic_size) + GAP + w + GAP + title_h;
	}

	/** Draws tick marks, labels, grid lines (if asked) and title beside the data rectangle <code>r</code>. */
	void paint(Graphics g, Rectangle r, boolean grid, Color grid_color) {
		Font base_font = g.getFont();
		double[] t = ticks();
		Font lf = labelFont(g);
		FontMetrics lfm = g.getFontMetrics(lf);
		Color fg = Color.BLACK;
		int bottom = r.y + r.height;
		int minor_size = major_tic_size / 2;
		double step = (t.length > 1 ? t[1] - t[0] : tickStep(drawnRange()));
		for (int i = -1; i < t.length; i++) {
			// minor ticks after each major one (and before the first)
			double base = (i == -1 ? (t.length > 0 ? t[0] - step : 0) : t[i]);
			for (int k = 1; k <= minor_tic_count && minor_size > 0; k++) {
				double v = base + k * step / (minor_tic_count + 1);
				double[] lh = drawnRange();
				if (v < lh[0] || v > lh[1])
					continue;
				int p = toPixel(v, r);
				g.setColor(fg);
				if (position == BOTTOM)
					g.drawLine(p, bottom, p, bottom + minor_size);
				else
					g.drawLine(r.x - minor_size, p, r.x, p);
			}
			if (i == -1)
				continue;
			int p = toPixel(t[i], r);
			if (grid) {
				g.setColor(grid_color);
				if (position == BOTTOM)
					g.drawLine(p, r.y, p, bottom);
				else
					g.drawLine(r.x, p, r.x + r.width, p);
			}
			g.setColor(fg);
			g.setFont(lf);
			String s = label(t[i]);
			if (position == BOTTOM) {
				if (major_tic_size > 0)
					g.drawLine(p, bottom, p, bottom + major_tic_size);
				g.drawString(s, p - lfm.stringWidth(s) / 2, bottom + Math.max(0, major_tic_size) + GAP + lfm.getAscent());
			} else {
				if (major_tic_size > 0)
					g.drawLine(r.x - major_tic_size, p, r.x, p);
				g.drawString(s, r.x - Math.max(0, major_tic_size) - GAP - lfm.stringWidth(s), p + lfm.getAscent() / 2);
			}
		}
		g.setColor(fg);
		g.setFont(base_font);
		FontMetrics tfm = g.getFontMetrics(title.effectiveFont(base_font));
		if (position == BOTTOM) {
			int y = bottom + Math.max(0, major_tic_size) + GAP + lfm.getHeight() + GAP + tfm.getAscent();
			title.draw(g, r.x + r.width / 2, y, TextLine.CENTER);
		} else {
			int x = r.x - space(g) + tfm.getAscent();
			title.draw(g, x, r.y + r.height / 2, TextLine.CENTER);
		}
	}
}
