/*
 * Checks that GeneMatchedScatterPlot pairs each gene's log2 channel-1 value on one array type with
 * the same gene's value on a second array type, building the input spot lists per gene, and then
 * renders the plot off screen.
 */
package NCTR.app.arraytrack.vs2.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.SpotData;

public class GeneMatchedScatterPlotTest {

	/**
	 * Builds one single-channel SpotData per value, in the given order, so a gene given two values
	 * gets two duplicate spots.
	 */
	static List<SpotData> spots(double... ch1) {
		List<SpotData> l = new ArrayList<SpotData>();
		for (double v : ch1) {
			SpotData sd = new SpotData();
			sd.channels = 1;
			sd.intensity1 = v;
			l.add(sd);
		}
		return l;
	}

	/**
	 * The id is reused in the "raw" and "hyb" names, and array_type is passed through unchanged,
	 * so the two descriptors differ only by id and chip.
	 */
	static DbDataSetDescr descr(long id, String array_type) {
		return new DbDataSetDescr(id, 0, "raw " + id, null, 1, "exp", id, "hyb" + id, "Cy5", null, null, null, null, null, array_type, 1, false);
	}

	/** Gene-matched scatter plot across array types: log2 channel 1 per gene, duplicate spots of a gene averaged. */
	@Test
	public void plotsGenesMatchedAcrossArrayTypes() {
		List<Object> genes = Arrays.<Object>asList("g1", "g2", "g3");
		GeneMatchedScatterPlot plot = new GeneMatchedScatterPlot("GENENAME", genes,
				descr(1, "CHIP_A"), Arrays.asList(spots(4), spots(8), spots(2, 8)),
				descr(2, "CHIP_B"), Arrays.asList(spots(16), spots(64), spots(4)), false, null);
		assertEquals(3, plot.mainDataSet.dataPoints());
		// points are taken from the last gene
		assertArrayEquals(new double[] { 2, 2 }, plot.mainDataSet.getPoint(0), 1e-9);
		assertArrayEquals(new double[] { 3, 6 }, plot.mainDataSet.getPoint(1), 1e-9);
		assertArrayEquals(new double[] { 2, 4 }, plot.mainDataSet.getPoint(2), 1e-9);
		// These axis limits sit exactly on the extreme data values, x minimum 2 and y maximum 6,
		// with no margin added.
		assertEquals(2, plot.xAxis.minimum, 0);
		assertEquals(6, plot.yAxis.maximum, 0);
		ViewerData.render(plot, 600, 500);
	}
}
