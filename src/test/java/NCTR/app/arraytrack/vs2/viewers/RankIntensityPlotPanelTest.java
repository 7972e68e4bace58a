/*
 * Feeds one two-channel array of four spots, the last flagged -1, to RankIntensityPlotPanel. It
 * checks each channel's (rank, log10 intensity) points and then renders the panel.
 */
package NCTR.app.arraytrack.vs2.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;

public class RankIntensityPlotPanelTest {

	/** Each channel's log10 intensities against their rank, highest intensity rank 1; flagged spots left out. */
	@Test
	public void plotsLogIntensityAgainstRank() {
		ArrayData ad = ViewerData.arrayData(new float[] { 10, 1000, 100, 5 }, new float[] { 100, 10, 1, 5 }, new int[] { 0, 0, 0, -1 });
		RankIntensityPlotPanel panel = new RankIntensityPlotPanel();
		panel.setData(new ArrayData[] { ad }, null, null);
		Graph2D graph = null;
		// Keeps the last direct child that is a Graph2D; nested containers are not searched.
		for (Component c : panel.getComponents())
			if (c instanceof Graph2D)
				graph = (Graph2D) c;
		assertEquals(2, graph.getDataSetVec().size());
		DataSet ch1 = graph.getDataSetVec().get(0), ch2 = graph.getDataSetVec().get(1);
		assertEquals(3, ch1.dataPoints());
		// Points run from the lowest unflagged intensity upward. Channel 1's values 10, 100, 1000
		// give (3, 1) first and (1, 3) last. Channel 2's lowest value is 1, at rank 3 with log10 1
		// = 0.
		assertArrayEquals(new double[] { 3, 1 }, ch1.getPoint(0), 1e-6);
		assertArrayEquals(new double[] { 1, 3 }, ch1.getPoint(2), 1e-6);
		assertArrayEquals(new double[] { 3, 0 }, ch2.getPoint(0), 1e-6);
		ViewerData.render(panel, 500, 400);
	}
}
