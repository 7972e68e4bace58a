/*
 * Checks Graph2D plots by drawing them into an offscreen image and reading pixel colours at the
 * positions its axes compute. markers loads marker shapes from the classpath, and render sizes the
 * graph and paints it. The tests cover a scatter plot with axis ranges taken from the data, a
 * message shown when there is no data, per-point colours, and a marker file that is rejected.
 */
package NCTR.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

public class Graph2DTest {

	static Markers markers() throws IOException {
		// NCTR/graph/marker.txt must be on the test classpath; the tests draw with marker 8 from
		// it.
		return new Markers(Graph2DTest.class.getClassLoader().getResource("NCTR/graph/marker.txt"));
	}

	static BufferedImage render(Graph2D g, int w, int h) {
		// The size is set before painting so that the axes map values onto this width and height.
		g.setSize(w, h);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = img.createGraphics();
		g.paint(gr);
		gr.dispose();
		return img;
	}

	/** Scatter plot as the viewers build it: ranges from the data, points drawn where getInteger puts them, overlay after the data. */
	@Test
	public void scatterPlotDrawsPointsWhereTheAxesMapThem() throws Exception {
		final Rectangle[] overlay_rect = new Rectangle[1];
		// Records the rectangle passed to paintLast so it can be compared with axis pixel
		// positions.
		Graph2D g = new Graph2D() {
			public void paintLast(Graphics gr, Rectangle r) {
				super.paintLast(gr, r);
				overlay_rect[0] = r;
			}
		};
		g.setMarkers(markers());
		g.drawgrid = false;
		Axis x = g.createAxis(Axis.BOTTOM), y = g.createAxis(Axis.LEFT);
		// Values are x,y pairs and only 3 points are loaded: (1,10), (3,20) and (5,40). The
		// trailing 99,99 is left out, which the ranges below confirm.
		DataSet main = g.loadDataSet(new double[] { 1, 10, 3, 20, 5, 40, 99, 99 }, 3);
		main.linestyle = DataSet.NOLINE;
		main.marker = 8;
		main.markercolor = Color.RED;
		x.attachDataSet(main);
		y.attachDataSet(main);
		assertEquals(3, main.dataPoints());
		assertEquals(1, x.minimum, 0);
		assertEquals(5, x.maximum, 0);
		assertEquals(10, y.minimum, 0);
		assertEquals(40, y.maximum, 0);

		// callers widen the range by hand; resetRange goes back to the data
		y.minimum = 0;
		BufferedImage img = render(g, 400, 300);
		// The red marker is expected at the pixel for (3,20). getDouble maps the pixel back within
		// rounding tolerance.
		int px = x.getInteger(3), py = y.getInteger(20);
		assertEquals(Color.RED.getRGB(), img.getRGB(px, py));
		assertEquals(3, x.getDouble(px), 0.05);
		assertEquals(20, y.getDouble(py), 0.5);
		assertTrue("y grows upward", y.getInteger(40) < y.getInteger(0));
		// The overlay rectangle's bottom edge sits at y = 0, the lowered minimum, and its left
		// edge at x = 1.
		assertEquals(y.getInteger(0), overlay_rect[0].y + overlay_rect[0].height);
		assertEquals(x.getInteger(1), overlay_rect[0].x);
		y.resetRange();
		assertEquals(10, y.minimum, 0);

		// a data set detached from the graph leaves its axes too
		g.detachDataSet(main);
		assertEquals(0, g.getDataSetVec().size());
		// An axis with no data reports +infinity as its data minimum.
		assertEquals(Double.POSITIVE_INFINITY, x.getDataMin(), 0);
	}

	/** With no data the plot shows lastText; points with a per-point colour take it. */
	@Test
	public void lastTextAndPointColours() throws Exception {
		Graph2D g = new Graph2D();
		g.lastText = new TextLine("No p-value data available for this dataset");
		BufferedImage img = render(g, 400, 300);
		boolean dark = false;
		// Looks for any pure black pixel in a 200 by 40 block around the centre.
		for (int xx = 100; xx < 300; xx++)
			for (int yy = 130; yy < 170; yy++)
				dark |= (img.getRGB(xx, yy) & 0xffffff) == 0;
		assertTrue("message drawn", dark);

		g.lastText = null;
		g.setMarkers(markers());
		Axis x = g.createAxis(5), y = g.createAxis(2);
		DataSet ds = g.loadDataSet(new double[] { 0, 0, 1, 1 }, 2);
		ds.linestyle = 0;
		ds.marker = 8;
		ds.markercolor = Color.BLACK;
		// One colour for each of the two points. The null entry falls back to markercolor, which
		// is why point (1,1) is black.
		ds.setPointsColor(new Color[] { Color.BLUE, null }, 2);
		x.attachDataSet(ds);
		y.attachDataSet(ds);
		// The -1 to 2 range keeps both points inside the plot rather than on its edge.
		x.minimum = y.minimum = -1;
		x.maximum = y.maximum = 2;
		img = render(g, 400, 300);
		assertEquals(Color.BLUE.getRGB(), img.getRGB(x.getInteger(0), y.getInteger(0)));
		assertEquals(Color.BLACK.getRGB(), img.getRGB(x.getInteger(1), y.getInteger(1)));
		try {
			// One colour for two points is expected to throw.
			ds.setPointsColor(new Color[] { Color.BLUE }, 2);
			fail("fewer colours than points");
		} catch (Exception expected) {
		}
	}

	@Test
	public void badMarkerFileIsRefused() throws Exception {
		File f = File.createTempFile("marker", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("marker 1\nline 0 0 1\n");
		w.close();
		try {
			new Markers(f.toURI().toURL());
			fail("odd number of coordinates accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line 2"));
		}
	}
}
