/*
 * Plots log2 of one data set's channel-1 intensities against another's on a shared three-spot
 * array type, and checks the points, the axis ranges and the colour of one drawn marker.
 */
package NCTR.app.arraytrack.vs2.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.ArrayTypeData;

public class CrossDataSetScatterPlotTest {

	/** Mixed scatter plot: log2 of one data set's channel against the other's, spot by spot. */
	@Test
	public void plotsOneDataSetAgainstTheOther() {
		ArrayTypeData chip = ViewerData.arrayType(3);
		ArrayData x = ViewerData.arrayData(chip, new float[] { 2, 4, 8 }, null, null);
		ArrayData y = ViewerData.arrayData(chip, new float[] { 4, 16, 64 }, null, null);
		CrossDataSetScatterPlot plot = new CrossDataSetScatterPlot(x, y, null);
		assertEquals(3, plot.mainDataSet.dataPoints());
		// Spot 3 comes first as (log2 8, log2 64) = (3, 6); the x axis stays at [1, 3] and is not
		// widened to 0.
		assertArrayEquals(new double[] { 3, 6 }, plot.mainDataSet.getPoint(0), 1e-9);
		assertArrayEquals(new double[] { 1, 2 }, plot.mainDataSet.getPoint(2), 1e-9);
		assertEquals(1, plot.xAxis.minimum, 0);
		assertEquals(3, plot.xAxis.maximum, 0);
		assertEquals(6, plot.yAxis.maximum, 0);

		BufferedImage img = ViewerData.render(plot, 600, 500);
		// Spot 2's point (log2 4, log2 16) = (2, 4) converted to image pixels.
		int px = plot.xyPlot.getX() + plot.xAxis.getInteger(2), py = plot.xyPlot.getY() + plot.yAxis.getInteger(4);
		assertEquals(plot.markerColor.getRGB(), img.getRGB(px, py));
	}
}
