/*
 * Plots observations as points in a 3-D view that the mouse can turn. The constructor rescales
 * each of the first three columns separately into -1..1 and colours every point blue. Dragging
 * changes the two rotation angles. Each time paintComponent draws the axes and points, project
 * applies those rotations and a perspective divide.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JPanel;

/**
 * 3-D scatter plot of the first three coordinates of the observations, drawn in perspective;
 * dragging the mouse turns it.
 */
class ScatterPanel3D extends JPanel
{
	private static final long serialVersionUID = 1L;

	double[][] xyz;
	String[] labels;
	Color[] colors;
	double rotX = 0.5, rotY = 0.6;
	int lastX, lastY;

	ScatterPanel3D(double[][] xyz, String[] labels)
	{
		setBackground(Color.white);
		this.labels = labels;
		// centred and scaled into the unit cube
		int n = xyz.length;
		this.xyz = new double[n][3];
		colors = new Color[n];
		for (int c = 0; c < 3; c++)
		{
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (int i = 0; i < n; i++)
			{
				min = Math.min(min, xyz[i][c]);
				max = Math.max(max, xyz[i][c]);
			}
			// half is floored at 1e-12 so a constant column doesn't divide by zero, and its points
			// all land on 0. For example, values 2..6 give mid 4 and half 2, so 6 maps to 1 and 2
			// maps to -1.
			double half = Math.max((max - min) / 2, 1e-12), mid = (max + min) / 2;
			for (int i = 0; i < n; i++)
				this.xyz[i][c] = (xyz[i][c] - mid) / half;
		}
		for (int i = 0; i < n; i++)
			colors[i] = Color.blue;
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				lastX = e.getX();
				lastY = e.getY();
			}
			public void mouseDragged(MouseEvent e) {
				// Each pixel of drag turns 0.01 radian: horizontal drags turn about the vertical
				// axis, vertical drags about the horizontal one.
				rotY += (e.getX() - lastX) * 0.01;
				rotX += (e.getY() - lastY) * 0.01;
				lastX = e.getX();
				lastY = e.getY();
				repaint();
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}

	public void setObsColor(List<Integer> obs, Color c)
	{
		for (int i : obs)
			if (i >= 0 && i < colors.length)
				colors[i] = c;
		repaint();
	}

	double[] project(double x, double y, double z)
	{
		double cy = Math.cos(rotY), sy = Math.sin(rotY), cx = Math.cos(rotX), sx = Math.sin(rotX);
		// Rotation about the y axis by rotY first, then about the x axis by rotX; the second step
		// uses the z from the first.
		double x1 = cy * x + sy * z, z1 = -sy * x + cy * z;
		double y1 = cx * y - sx * z1, z2 = sx * y + cx * z1;
		// A coordinate of 1 lies min(width, height)/3.5 pixels from the centre before perspective.
		double scale = Math.min(getWidth(), getHeight()) / 3.5;
		// The viewer sits at distance 4: z2 = 1 shrinks a point to 4/5 and z2 = -1 enlarges it to
		// 4/3. Rotated cube corners stay within about 1.73 of the centre, so the divisor stays
		// positive.
		double f = 4 / (4 + z2);
		return new double[] {getWidth() / 2 + x1 * scale * f, getHeight() / 2 - y1 * scale * f};
	}

	public void paintComponent(Graphics g1)
	{
		super.paintComponent(g1);
		Graphics2D g = (Graphics2D)g1;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		String[] axes = {"1", "2", "3"};
		for (int c = 0; c < 3; c++)
		{
			double[] e = new double[3];
			// Axes reach 1.2, just past the data cube.
			e[c] = 1.2;
			double[] o = project(0, 0, 0), p = project(e[0], e[1], e[2]);
			g.setColor(Color.gray);
			g.drawLine((int)o[0], (int)o[1], (int)p[0], (int)p[1]);
			g.drawString(axes[c], (int)p[0], (int)p[1]);
		}
		for (int i = 0; i < xyz.length; i++)
		{
			double[] p = project(xyz[i][0], xyz[i][1], xyz[i][2]);
			g.setColor(colors[i]);
			g.fillOval((int)p[0] - 3, (int)p[1] - 3, 7, 7);
		}
	}
}
