package NCTR.app.arraytrack.vs2.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;

public class VolcanoPlotTest {

	/** Volcano plot: difference of means against -log2 p, split by the p and difference thresholds, x range symmetric. */
	@Test
	public void splitsTestsByThresholds() throws Exception {
		DeskFixtureAccess.start(); // the plot's menus ask the desk about the user
		List<ISignificanceTestResult> results = Arrays.asList(
				ViewerData.testResult(1, 0.001f, 2.0),   // significant both ways
				ViewerData.testResult(2, 0.5f, 0.1),     // neither
				ViewerData.testResult(3, 0.25f, -1.5));  // difference only
		VolcanoPlot plot = new VolcanoPlot(results, 2.0, 0.05, 1.0, "TESTCHIP", null, null, null);
		assertEquals(1, plot.doublySigDataSet.dataPoints());
		assertEquals(1, plot.restDataSet.dataPoints());
		assertEquals(1, plot.justDiffMeansSigDataSet.dataPoints());
		assertEquals(null, plot.justPSigDataSet);
		assertArrayEquals(new double[] { 2.0, -Math.log(0.001f) / Math.log(2) }, plot.doublySigDataSet.getPoint(0), 1e-6);
		assertArrayEquals(new double[] { -1.5, 2 }, plot.justDiffMeansSigDataSet.getPoint(0), 1e-6);
		assertEquals(-2, plot.xAxis.minimum, 0);
		assertEquals(2, plot.xAxis.maximum, 0);
		assertEquals(0, plot.yAxis.minimum, 0);

		BufferedImage img = ViewerData.render(plot, 700, 600);
		int px = plot.xyPlot.getX() + plot.xAxis.getInteger(-1.5), py = plot.xyPlot.getY() + plot.yAxis.getInteger(2);
		assertEquals(plot.justDiffMeansSigDataSet.markercolor.getRGB(), img.getRGB(px, py));
	}
}
