/*
 * Markers reads a text file of numbered marker definitions into lists of drawing steps, then draws
 * a marker's steps scaled around a pixel. The constructor reads the file line by line and drops
 * text after '#'. Each "marker N" line starts a new list, and later shape lines are checked and
 * appended to it. Any bad line becomes an IOException naming the file and line; draw then renders
 * a marker's steps in the Graphics' current colour.
 */
package NCTR.graph;

import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Marker shapes by number, read from a text file (see NCTR/graph/marker.txt for the format).
 * A marker is drawn centred on a pixel position, its coordinates multiplied by a scale.
 */
public class Markers {

	/** One drawing step of a marker: kind and its numbers. */
	static class Shape {
		String kind;
		double[] v;
		Shape(String kind, double[] v) {
			this.kind = kind;
			this.v = v;
		}
	}

	/**
	 * A later "marker" line with the same number replaces the earlier list.
	 */
	protected Map<Integer, List<Shape>> markers = new HashMap<Integer, List<Shape>>();

	public Markers(URL marker_file) throws IOException {
		if (marker_file == null)
			throw new IOException("no marker file");
		BufferedReader in = new BufferedReader(new InputStreamReader(marker_file.openStream(), "UTF-8"));
		try {
			List<Shape> current = null;
			String line;
			int line_no = 0;
			while ((line = in.readLine()) != null) {
				line_no++;
				int hash = line.indexOf('#');
				if (hash != -1)
					line = line.substring(0, hash);
				// A blank or comment-only line trims to "", which split returns as one empty
				// token, so the check below skips it.
				String[] tok = line.trim().split("\\s+");
				if (tok[0].length() == 0)
					continue;
				try {
					if (tok[0].equals("marker")) {
						current = new ArrayList<Shape>();
						// A missing or non-integer number throws a RuntimeException, which is
						// reported below with the line number; tokens after the number are
						// ignored.
						markers.put(Integer.valueOf(tok[1]), current);
						continue;
					}
					if (current == null)
						throw new IOException("shape before the first marker line");
					// need is the exact count of values; -1 asks for an even count of at least 4,
					// that is two or more x, y points.
					int need;
					if (tok[0].equals("dot"))
						need = 0;
					else if (tok[0].equals("circle") || tok[0].equals("disc"))
						need = 1;
					else if (tok[0].equals("line") || tok[0].equals("polygon") || tok[0].equals("fill"))
						need = -1;
					else
						throw new IOException("unknown shape '" + tok[0] + "'");
					double[] v = new double[tok.length - 1];
					for (int i = 0; i < v.length; i++)
						v[i] = Double.parseDouble(tok[i + 1]);
					if ((need >= 0 && v.length != need) || (need < 0 && (v.length < 4 || v.length % 2 != 0)))
						throw new IOException("wrong number of values for '" + tok[0] + "'");
					current.add(new Shape(tok[0], v));
				} catch (IOException e) {
					throw new IOException(marker_file + " line " + line_no + ": " + e.getMessage());
				} catch (RuntimeException e) {
					throw new IOException(marker_file + " line " + line_no + ": " + e);
				}
			}
		} finally {
			in.close();
		}
	}

	/** Draws marker number <code>marker</code> centred on (x, y) in the Graphics' current colour; an undefined number draws nothing. */
	public void draw(Graphics g, int marker, double scale, int x, int y) {
		List<Shape> shapes = markers.get(marker);
		if (shapes == null)
			return;
		for (Shape s : shapes) {
			double[] v = s.v;
			if (s.kind.equals("dot")) {
				// A dot uses no values; its size is the rounded scale, at least 1, so scale 2.4
				// gives a 2 by 2 square at (x-1, y-1).
				int d = Math.max(1, (int) Math.round(scale));
				g.fillRect(x - d / 2, y - d / 2, d, d);
			} else if (s.kind.equals("circle") || s.kind.equals("disc")) {
				// With radius 2.5 and scale 2, r is 5; a circle's box is 10 pixels, a disc's 11.
				int r = (int) Math.round(v[0] * scale);
				if (s.kind.equals("circle"))
					g.drawOval(x - r, y - r, 2 * r, 2 * r);
				else
					g.fillOval(x - r, y - r, 2 * r + 1, 2 * r + 1);
			} else {
				int n = v.length / 2;
				int[] xs = new int[n], ys = new int[n];
				for (int i = 0; i < n; i++) {
					// Offsets are added to the centre in pixels, so a positive y offset points
					// down the screen.
					xs[i] = x + (int) Math.round(v[2 * i] * scale);
					ys[i] = y + (int) Math.round(v[2 * i + 1] * scale);
				}
				if (s.kind.equals("line"))
					g.drawPolyline(xs, ys, n);
				else if (s.kind.equals("polygon"))
					g.drawPolygon(xs, ys, n);
				else
					g.fillPolygon(xs, ys, n);
			}
		}
	}
}
