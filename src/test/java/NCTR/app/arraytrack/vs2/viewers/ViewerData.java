/*
 * Supplies the viewer tests with small ArrayData objects on a one-row grid, with stub significance
 * results, and with an off-screen render step. arrayData builds its ArrayTypeData through
 * arrayType and places the channel and flag arrays in the constructor's slots. render lays out a
 * component and paints it into an image.
 */
package NCTR.app.arraytrack.vs2.viewers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.ArrayTypeData;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;

/** Data for the viewer tests: small arrays and test results. */
class ViewerData {

	/** An array of n spots on a 1 x n grid, spot ids 1..n, gene ids G1..Gn; ch2 and flags may be null. */
	static ArrayData arrayData(float[] ch1, float[] ch2, int[] flags) {
		return arrayData(arrayType(ch1.length), ch1, ch2, flags);
	}

	/**
	 * For n = 3 this gives spot ids 1, 2, 3, coordinates "1,1" to "1,3" and genes G1 to G3, all on
	 * array type TESTCHIP.
	 */
	static ArrayTypeData arrayType(int n) {
		long[] spot_ids = new long[n];
		String[] coords = new String[n], genes = new String[n];
		for (int i = 0; i < n; i++) {
			spot_ids[i] = i + 1;
			coords[i] = "1," + (i + 1);
			genes[i] = "G" + (i + 1);
		}
		return new ArrayTypeData("TESTCHIP", n, 1, n, spot_ids, coords, genes, "GEN_ID_MFR", null);
	}

	static ArrayData arrayData(ArrayTypeData atd, float[] ch1, float[] ch2, int[] flags) {
		// ch1, ch2 and flags go into fixed positional slots, with every other slot null. The
		// second label is Cy3 only when ch2 is given, so a null ch2 also leaves that label null.
		return new ArrayData(atd, ch1, null, null, null, null, null, null, null, ch2, null, null, null, null, null, null, null,
				flags, null, null, null, null, "test set", null, "Cy5", (ch2 != null ? "Cy3" : null), null, null);
	}

	/** Lays the component out at w x h and paints it into an image. */
	static BufferedImage render(JComponent c, int w, int h) {
		c.setSize(w, h);
		// Layout runs on the component and on its direct JComponent children only; deeper levels
		// are not laid out here. printAll then paints the whole tree into the image.
		c.doLayout();
		for (java.awt.Component child : c.getComponents())
			if (child instanceof JComponent)
				((JComponent) child).doLayout();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		c.printAll(g);
		// Disposing releases the Graphics2D; the image keeps its pixels.
		g.dispose();
		return img;
	}

	/** A two-group test result for spot <code>spot_id</code>. */
	static ISignificanceTestResult testResult(long spot_id, final float p, final double diff_means) {
		// Captured by the anonymous result below and returned as its test id.
		final SpotGeneIds ids = new SpotGeneIds();
		ids.set(SpotGeneIds.SPOTID_CODE, spot_id);
		return new ISignificanceTestResult() {
			public Object getTestId() { return ids; }
			public float getPValue() { return p; }
			public Float getMinimumInclusionFalseDiscoveryRate() { return null; }
			public void setMinimumInclusionFalseDiscoveryRate(Float fdr) { }
			public double[][] getInputData() { return null; }
			public int[][] getInputDataFlags() { return null; }
			public void setInputDataFlags(int[][] data_flags) { }
			// Only the id, the p-value and the one difference-of-means attribute carry data. The
			// group statistics return NaN or 0, the FDR and input-data getters return null, and
			// the setters do nothing.
			public double getMeanChannelIntensity(int grp_ix) { return Double.NaN; }
			public void setMeanChannelIntensity(int grp_ix, double mean_val) { }
			public int getBadFlagCount(int grp_ix) { return 0; }
			public void setBadFlagCount(int grp_ix, int bad_flag_count) { }
			public Object getValue(String attr_name) {
				// Any other attribute name gives null, which matches hasAttribute below.
				return (attr_name.equals("Diff Means grp1-grp2") ? Double.valueOf(diff_means) : null);
			}
			public boolean hasAttribute(String attr_name) { return attr_name.equals("Diff Means grp1-grp2"); }
		};
	}
}
