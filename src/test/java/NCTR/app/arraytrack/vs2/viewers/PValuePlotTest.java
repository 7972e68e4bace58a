/*
 * Builds a PValuePlot from three stub test results, finds the graph inside it, and checks the
 * rank-against-q points. It then swaps in an empty list to see the no-data message drawn on the
 * same graph.
 */
package NCTR.app.arraytrack.vs2.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.PValuePlot;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;

public class PValuePlotTest {

	/**
	 * Searches the component tree depth-first and returns the first Graph2D met. Returns null when
	 * the tree holds none.
	 */
	static Graph2D graphOf(java.awt.Container c) {
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof Graph2D)
				return (Graph2D) k;
			if (k instanceof java.awt.Container) {
				Graph2D g = graphOf((java.awt.Container) k);
				if (g != null)
					return g;
			}
		}
		return null;
	}

	/** p-value plot: rank(q) against q = 1 - p, the smallest p at the top rank; no data shows the message instead. */
	@Test
	public void plotsRankAgainstQ() {
		PValuePlot plot = new PValuePlot(Arrays.asList(ViewerData.testResult(1, 0.5f, 0), ViewerData.testResult(2, 0.01f, 0),
				ViewerData.testResult(3, 0.2f, 0)), null, null, null, null, "TESTCHIP");
		Graph2D g = graphOf(plot);
		DataSet ds = g.getDataSetVec().get(0);
		assertEquals(3, ds.dataPoints());
		// p = 0.01 gives q = 0.99 at rank 3 as point 0, and p = 0.5 gives q = 0.5 at rank 1 as
		// point 2. The middle result, p = 0.2, has q = 0.8.
		assertEquals(0.99, ds.getPoint(0)[0], 1e-6);
		assertEquals(3, ds.getPoint(0)[1], 0);
		assertEquals(0.5, ds.getPoint(2)[0], 1e-6);
		assertEquals(1, ds.getPoint(2)[1], 0);
		// lastText stays null while there is data; the message check after setData relies on the
		// same graph object g.
		assertNull(g.lastText);
		ViewerData.render(plot, 600, 500);

		plot.setData(new ArrayList<ISignificanceTestResult>());
		assertEquals("No p-value data available for this dataset", g.lastText.getText());
	}
}
