/*
 * Builds small data sets with ViewerData, opens each as an ArrayDataScatterPlot in the MA or the
 * log-channel plot type, and checks the points, their split into main and flagged sets, the axis
 * ranges and where a point lands in a rendered image.
 */
package NCTR.app.arraytrack.vs2.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.ArrayData;

public class ArrayDataScatterPlotTest {

	/** MA plot: A = log2 of the geometric mean, M = log2 ratio; flagged spots apart; drawn where the axes put them. */
	@Test
	public void maPlotOfTwoChannelData() {
		// Spot 3 has flag -1, so it goes to the flagged set; spot 1 gives A = log2(sqrt(8*2)) = 2
		// and M = log2(8/2) = 2.
		ArrayData ad = ViewerData.arrayData(new float[] { 8, 2, 4, 16 }, new float[] { 2, 2, 4, 4 }, new int[] { 0, 0, -1, 0 });
		ArrayDataScatterPlot plot = new ArrayDataScatterPlot(ad, ArrayDataScatterPlot.LOG_RATIO_VS_LOG_GEOM_AVG_PLOTTYPE, null);
		assertEquals(3, plot.mainDataSet.dataPoints());
		assertEquals(1, plot.flaggedDataSet.dataPoints());
		// spots are taken from the last: spot 4 (16, 4), spot 2 (2, 2), spot 1 (8, 2)
		assertArrayEquals(new double[] { 3, 2 }, plot.mainDataSet.getPoint(0), 1e-9);
		assertArrayEquals(new double[] { 1, 0 }, plot.mainDataSet.getPoint(1), 1e-9);
		assertArrayEquals(new double[] { 2, 2 }, plot.mainDataSet.getPoint(2), 1e-9);
		assertArrayEquals(new double[] { 2, 0 }, plot.flaggedDataSet.getPoint(0), 1e-9);
		// x widened to take in the origin; MA y axis held at [-10, 10]
		assertEquals(0, plot.xAxis.minimum, 0);
		assertEquals(3, plot.xAxis.maximum, 0);
		assertEquals(-10, plot.yAxis.minimum, 0);
		assertEquals(10, plot.yAxis.maximum, 0);

		BufferedImage img = ViewerData.render(plot, 600, 500);
		// Spot 4 at (A 3, M 2) is mapped through both axes and offset by the plot area's position
		// to a pixel of the image.
		int x = plot.xyPlot.getX() + plot.xAxis.getInteger(3), y = plot.xyPlot.getY() + plot.yAxis.getInteger(2);
		assertEquals(Color.BLACK.getRGB(), img.getRGB(x, y));
		assertEquals(3, plot.xAxis.getDouble(x - plot.xyPlot.getX()), 0.05);
	}

	@Test
	public void scatterPlotOfLogChannels() {
		ArrayData ad = ViewerData.arrayData(new float[] { 8, 2, 16 }, new float[] { 2, 2, 4 }, null);
		ArrayDataScatterPlot plot = new ArrayDataScatterPlot(ad, ArrayDataScatterPlot.LOG_CHANNELS_PLOTTYPE, null);
		// No flag array is passed, so no flagged set is built; spot 3 (16, 4) comes first as (log2
		// 16, log2 4) = (4, 2).
		assertEquals(null, plot.flaggedDataSet);
		assertArrayEquals(new double[] { 4, 2 }, plot.mainDataSet.getPoint(0), 1e-9);
		assertArrayEquals(new double[] { 3, 1 }, plot.mainDataSet.getPoint(2), 1e-9);
		// The log2 channel-2 values run from 1 to 2, yet y starts at 0, so this range also reaches
		// down to the origin.
		assertEquals(0, plot.yAxis.minimum, 0);
		assertEquals(2, plot.yAxis.maximum, 0);
	}
}
