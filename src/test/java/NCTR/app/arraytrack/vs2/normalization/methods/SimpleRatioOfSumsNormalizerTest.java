package NCTR.app.arraytrack.vs2.normalization.methods;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.ArrayTypeData;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Ratio of sums normalization by hand: unflagged sums 100+300 = 400 (channel 1) and 50+150 = 200
 * (channel 2) give a ratio of 2, so channel 1 is divided and channel 2 multiplied by sqrt(2);
 * the flagged spot is scaled but left out of the sums.
 */
public class SimpleRatioOfSumsNormalizerTest {

	@Test
	public void channelsAreScaledByRootOfRatioOfUnflaggedSums() throws Exception {
		ArrayTypeData at = new ArrayTypeData("test", 3, -1, -1, new long[] {1, 2, 3}, null, null, null, null);
		ArrayData raw = new ArrayData(at, new float[] {100, 1000, 300}, null, null, null, null, null, null, null,
			new float[] {50, 10, 150}, null, null, null, null, null, null, null,
			new int[] {0, -50, 0}, null, null, null, null, "raw", null, "Cy5", "Cy3", "s1", "s2");
		SimpleRatioOfSumsNormalizer n = new SimpleRatioOfSumsNormalizer();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("subtract backgrounds", "No");
		n.setParams(params);
		ArrayData norm = n.normalize(raw, null);
		double r2 = Math.sqrt(2);
		assertEquals(100 / r2, norm.channel(1, 0), 1e-3);
		assertEquals(50 * r2, norm.channel(2, 0), 1e-3);
		assertEquals(1000 / r2, norm.channel(1, 1), 1e-2);
		assertEquals(norm.channel(1, 2), norm.channel(2, 2), 1e-3);
	}
}
