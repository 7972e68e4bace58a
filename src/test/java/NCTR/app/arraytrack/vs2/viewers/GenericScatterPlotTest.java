/*
 * Checks that GenericScatterPlot puts every point in its unselected set and widens each axis by a
 * tenth of the data span on both sides.
 */
package NCTR.app.arraytrack.vs2.viewers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GenericScatterPlotTest {

	/** Generic scatter plot: the data's range widened by a tenth on each side. */
	@Test
	public void rangesTakeInTheDataWithAMargin() {
		GenericScatterPlot<String> plot = new GenericScatterPlot<String>(new double[] { 1, 2, 3 }, "dose",
				new double[] { 10, 20, 40 }, "weight", Arrays.asList("s1", "s2", "s3"));
		assertEquals(3, plot.unselDataSet.dataPoints());
		// x spans 1 to 3, so the margin is 0.2, giving 0.8 to 3.2. y spans 10 to 40, so the margin
		// is 3, giving 7 to 43.
		assertEquals(0.8, plot.xAxis.minimum, 1e-9);
		assertEquals(3.2, plot.xAxis.maximum, 1e-9);
		assertEquals(7, plot.yAxis.minimum, 1e-9);
		assertEquals(43, plot.yAxis.maximum, 1e-9);
	}
}
