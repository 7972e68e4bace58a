package NCTR.graph.SciGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A 3-D scene of coordinate-plane grids and spheres, drawn in perspective from a fixed
 * viewpoint. Spheres are drawn far to near, so translucent ones show those behind.
 * autoScaleData fits the view and the grids to the spheres' extent. The type parameters are the
 * caller's point id and label types; the scene does not use them.
 */
public class SciGraph<X, Y> extends JComponent {

	private static final long serialVersionUID = 1L;

	private final List<SgGrid> grids = new ArrayList<SgGrid>();
	private final List<SgSphere> spheres = new ArrayList<SgSphere>();
	/** Half the side of the grids and of the fitted view, in data units. */
	private double extent = 10;
	private double sphereRadius = 0.5;
	private final double yaw = Math.toRadians(35), pitch = Math.toRadians(25);

	public SciGraph() {
		setPreferredSize(new Dimension(600, 600));
		setOpaque(true);
		setBackground(Color.WHITE);
	}

	/** Shows the scene in a window of its own. */
	public void runApplication() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame f = new JFrame("SciGraph");
				f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				f.getContentPane().add(SciGraph.this);
				f.pack();
				f.setVisible(true);
			}
		});
	}

	public synchronized void add(SgGrid grid) {
		grids.add(grid);
		repaint();
	}

	public synchronized void add(SgSphere sphere) {
		spheres.add(sphere);
		repaint();
	}

	/** Sets the grids' and view's extent to the largest sphere coordinate, and the sphere size to match. */
	public synchronized void autoScaleData() {
		double m = 0;
		for (SgSphere s : spheres)
			m = Math.max(m, Math.max(Math.abs(s.x), Math.max(Math.abs(s.y), Math.abs(s.z))));
		extent = (m > 0 ? m : 10);
		sphereRadius = extent / 25;
		repaint();
	}

	/** View coordinates (x right, y up, z toward the viewer) of a scene point. */
	private double[] view(double x, double y, double z) {
		double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch), sp = Math.sin(pitch);
		double x1 = cy * x - sy * y, y1 = sy * x + cy * y;
		return new double[] { x1, cp * z - sp * y1, sp * z + cp * y1 };
	}

	/** Screen x, y and scale factor of a view point. */
	private double[] project(double[] v) {
		double dist = 4 * extent;
		double f = Math.min(getWidth(), getHeight()) * 0.45 * 3 / (dist - v[2]);
		return new double[] { getWidth() / 2.0 + v[0] * f, getHeight() / 2.0 - v[1] * f, f };
	}

	protected synchronized void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setStroke(new BasicStroke(0.5f));
		int lines = 10;
		for (SgGrid grid : grids) {
			g.setColor(new Color(150, 150, 150));
			for (int i = 0; i <= lines; i++) {
				double a = -extent + 2 * extent * i / lines;
				drawLine(g, gridPoint(grid.plane, a, -extent), gridPoint(grid.plane, a, extent));
				drawLine(g, gridPoint(grid.plane, -extent, a), gridPoint(grid.plane, extent, a));
			}
		}
		List<double[]> placed = new ArrayList<double[]>();
		for (int i = 0; i < spheres.size(); i++) {
			SgSphere s = spheres.get(i);
			double[] v = view(s.x, s.y, s.z);
			placed.add(new double[] { v[0], v[1], v[2], i });
		}
		Collections.sort(placed, new Comparator<double[]>() {
			public int compare(double[] a, double[] b) {
				return Double.compare(a[2], b[2]);
			}
		});
		for (double[] v : placed) {
			double[] p = project(v);
			double r = sphereRadius * p[2];
			g.setColor(spheres.get((int) v[3]).color);
			g.fillOval((int) Math.round(p[0] - r), (int) Math.round(p[1] - r), (int) Math.round(2 * r), (int) Math.round(2 * r));
		}
		g.dispose();
	}

	private double[] gridPoint(int plane, double a, double b) {
		return (plane == 0 ? new double[] { 0, a, b } : plane == 1 ? new double[] { a, 0, b } : new double[] { a, b, 0 });
	}

	private void drawLine(Graphics2D g, double[] p1, double[] p2) {
		double[] s1 = project(view(p1[0], p1[1], p1[2])), s2 = project(view(p2[0], p2[1], p2[2]));
		g.drawLine((int) Math.round(s1[0]), (int) Math.round(s1[1]), (int) Math.round(s2[0]), (int) Math.round(s2[1]));
	}
}
