package NCTR.app.arraytrack.vs2.viewers;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.ArrayData;

public class VirtualArrayImageTest {

	/** Virtual array image: spots on the array grid, the stronger channel's colour showing. */
	@Test
	public void spotColourFollowsTheChannelRatio() {
		ArrayData ad = ViewerData.arrayData(new float[] { 1000, 10, 500 }, new float[] { 10, 1000, 500 }, null);
		VirtualArrayImage va = new VirtualArrayImage(ad);
		int cell = va.getCellSize();
		BufferedImage img = ViewerData.render(va, 3 * cell, cell);
		int centre = cell / 2; // spot of cell - 3 pixels, 1 pixel in from the cell corner
		int s0 = img.getRGB(centre, centre), s1 = img.getRGB(cell + centre, centre), s2 = img.getRGB(2 * cell + centre, centre);
		int d0 = red(s0) - green(s0), d1 = red(s1) - green(s1);
		assertTrue("channel 1 and channel 2 spots in different colours: " + d0 + ", " + d1, d0 * d1 < 0);
		assertTrue("equal channels: " + Integer.toHexString(s2), Math.abs(red(s2) - green(s2)) < 10 && red(s2) > 0);
	}

	static int red(int rgb) { return (rgb >> 16) & 0xff; }
	static int green(int rgb) { return (rgb >> 8) & 0xff; }
}
