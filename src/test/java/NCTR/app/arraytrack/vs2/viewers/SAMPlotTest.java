/*
 * Builds three SAM results with chosen observed and expected scores, passes them to SAMPlot with a
 * three-row delta table, and checks which data set each test lands in.
 */
package NCTR.app.arraytrack.vs2.viewers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.sam.SAMTestResult;

public class SAMPlotTest {

	/**
	 * Makes one result per spot with p fixed at 0.01. The D_SCORE and E_DSCORE attributes are set,
	 * in that order, to the observed and expected scores.
	 */
	static SAMTestResult samResult(long spot_id, float observed, float expected) {
		SpotGeneIds ids = new SpotGeneIds();
		ids.set(SpotGeneIds.SPOTID_CODE, spot_id);
		SAMTestResult r = new SAMTestResult(ids, 2);
		r.setPValue(0.01f);
		r.setAttr_name(Arrays.asList(SAMTestResult.D_SCORE, SAMTestResult.E_DSCORE));
		r.setAttr_value(Arrays.asList(observed, expected));
		return r;
	}

	/** SAM plot: observed against expected score; tests far enough from the diagonal are up or down significant. */
	@Test
	public void plotsObservedAgainstExpectedScore() {
		List<ISignificanceTestResult> results = new ArrayList<ISignificanceTestResult>(Arrays.asList(
				samResult(1, 5f, 1f), samResult(2, 0.1f, 0.1f), samResult(3, -4f, -1f)));
		List<double[]> delta_table = Arrays.asList(new double[] { 0, 0.5, 0.2 }, new double[] { 0, 1, 0.1 }, new double[] { 0, 2, 0.05 });
		SAMPlot plot = new SAMPlot(results, results, 2.0, 0.05, 1.0, 1.0, delta_table, "TESTCHIP", null, null, null, false);
		// Test 2 lies on the diagonal at (0.1, 0.1) and stays in the rest set. Test 1 sits 4 above
		// the diagonal and test 3 sits 3 below it, one in each significant set.
		assertEquals(1, plot.restDataSet.dataPoints());
		assertEquals(1, plot.dsUpSigDataSet.dataPoints());
		assertEquals(1, plot.dsDownSigDataSet.dataPoints());
		// A point is (expected, observed), so test 1 plots at x = 1, y = 5.
		assertEquals(1, plot.dsUpSigDataSet.getPoint(0)[0], 1e-6);
		assertEquals(5, plot.dsUpSigDataSet.getPoint(0)[1], 1e-6);
		ViewerData.render(plot, 700, 600);
	}
}
