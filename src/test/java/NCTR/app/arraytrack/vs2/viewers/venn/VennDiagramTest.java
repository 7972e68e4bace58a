/*
 * Gives VennDiagram three ID sets and checks the seven region counts. It then paints the panel off
 * screen and presses the mouse inside the A-only region to check which IDs get selected.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.DeskFixtureAccess;

public class VennDiagramTest {

	static Set<String> set(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	/** Three ID lists: the seven region counts, and a click on a region selects its IDs. */
	@Test
	public void threeListsGiveSevenRegions() throws Exception {
		DeskFixtureAccess.start();
		VennDiagram vd = new VennDiagram(new JFrame());
		// With A = {a,b,c,d}, B = {c,d,e} and C = {d,e,f,g}: a and b are A only, c is A and B
		// only, d is in all three, e is B and C only, and f and g are C only. The B-only and
		// A-and-C-only regions stay empty.
		vd.setA(set("a", "b", "c", "d"), "A");
		vd.setB(set("c", "d", "e"), "B");
		vd.setC(set("d", "e", "f", "g"), "C");
		vd.drawVenn();
		VennDiagramPanel p = vd.getVennPanel();
		// A only, A&B only, B only, A&C only, A&B&C, B&C only, C only
		assertEquals(Arrays.asList(2, 1, 0, 0, 1, 1, 2), Arrays.asList(p.num1, p.num2, p.num3, p.num4, p.num5, p.num6, p.num7));
		assertEquals(3, vd.getSetNum());

		p.setSize(500, 500);
		// The panel is painted before area1 is searched. pointIn fails with "region not drawn"
		// when no sampled point lies inside area1.
		p.paint(new java.awt.image.BufferedImage(500, 500, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics());
		int[] xy = pointIn(p.area1);
		p.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, xy[0], xy[1], 1, false, MouseEvent.BUTTON1));
		assertEquals(set("a", "b"), vd.getSelectedSet());
	}

	/**
	 * Scans the 500 x 500 panel at every second pixel, row by row from the top, and returns the
	 * first point inside the shape.
	 */
	static int[] pointIn(java.awt.Shape s) {
		for (int y = 0; y < 500; y += 2)
			for (int x = 0; x < 500; x += 2)
				if (s.contains(x, y))
					return new int[] { x, y };
		throw new AssertionError("region not drawn");
	}
}
