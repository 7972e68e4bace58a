package NCTR.app.arraytrack.vs2.normalization.methods;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.GeneMatchedDataProducer;
import NCTR.app.arraytrack.vs2.normalization.INormMethod;
import NCTR.app.arraytrack.vs2.normalization.NormalizationException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Normalizes an ArrayData object via LOWESS with optional robustness iterations and optional A-value parameter binning (i.e. 'delta', on log_base(A)).
 * M and A values are defined by: A=1/2*(log_base(R)+log_base(G)), M=log_base(R)-log_base(G).
 */
public class LowessNormalizer implements INormMethod {
	/**
	 * Defaults used for any key that setParams does not find.
	 */
	boolean subtractBackgroundsIfPresent = true;
	int robustnessIters = 3;
	double smoothingParam = 0.33;
	BigDecimal deltaParam = null;
	double deltaRangeFraction = 0.01;

	/**
     * Sets method variables based on contents of map, returning void.
     */
	@Override public void setParams(Map<String,Object> param_vals) {
		// expect these three values as BigDecimals in the param map...
		try {
			if (param_vals.containsKey("subtract backgrounds")) {
				// Only the first non-blank character counts, case-insensitively: "yes" or "Y"
				// turns subtraction on, anything else turns it off. The value must be a String,
				// and an empty one fails on charAt and is reported below.
				subtractBackgroundsIfPresent = ((String)param_vals.get("subtract backgrounds")).trim().toUpperCase().charAt(0) == 'Y';
			}
			else System.err.println("Warning: didn't find background subtraction parameter in passed parameters map, value will default");
			if (param_vals.containsKey("robustness iterations")) robustnessIters = ((BigDecimal)param_vals.get("robustness iterations")).intValue();
			else System.err.println("Warning: didn't find robustness iters parameter in passed parameters map, value will default");
			if (param_vals.containsKey("smoothing factor")) smoothingParam = ((BigDecimal)param_vals.get("smoothing factor")).doubleValue();
			else System.err.println("Warning: didn't find smoothing factor parameter in passed parameters map, value will default");
			if (param_vals.containsKey("delta")) deltaParam = (BigDecimal)param_vals.get("delta");
			else System.err.println("Warning: didn't find delta parameter in passed parameters map, value will default");
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("Param values passed in were: ");
			// Any cast or read failure surfaces as IllegalArgumentException, and fields assigned
			// before the failing key keep their new values.
			throw new IllegalArgumentException("Error setting params: "+t.getMessage());
		}
		return;
    }
    
    /**
     * Performs per-array normalization and returns a NEW ArrayData object with normalized values.
     * Ignores 'aux_data' since it is not needed for this normalization.
     */
	@Override public ArrayData normalize(ArrayData raw_data, GeneMatchedDataProducer aux_data) throws NormalizationException {
		if (!raw_data.hasChannel(2))
			throw new NormalizationException(raw_data, "LowessNormalizer accepts only two channel data");
		int[] sorted_ix_for_array_ix = new int[raw_data.numSpots()];
		// The natural-log base lets Math.exp below undo M exactly. The index map gives each spot
		// its position in the A-sorted arrays.
		double[][] a_m_arrays = getAMArraysSortedByA(raw_data, sorted_ix_for_array_ix, Math.E);
		double[] as = a_m_arrays[0];
		double[] ms = a_m_arrays[1];
		// Counts only spots kept after flag, background and positivity filtering, not numSpots.
		if (as.length < 2)
			throw new NormalizationException(raw_data, "LowessNormalizer requires 2 or more data points at least");
		System.out.println("as => "+Arrays.toString(as));
		System.out.println("ms => "+Arrays.toString(ms));
		double[] ms_fitted = lowessFit(as, ms)[0]; // do lowess regression and retrieve 'fitted y' values
		float[] normd_ch1_data = new float[raw_data.numSpots()];
		float[] normd_ch2_data = new float[raw_data.numSpots()];
		boolean sub_bgs = subtractBackgroundsIfPresent && raw_data.hasBackground(1) && raw_data.hasBackground(2);
		int mismatched_a_val_count = 0, zero_ch_count = 0;
		for (int ix = raw_data.numSpots()-1; ix >= 0; --ix) {
			if (raw_data.flags(ix) < 0) { // flagged spots get NaN values
				normd_ch2_data[ix] = normd_ch1_data[ix] = Float.NaN;
				continue;
			}
			double ch1 = raw_data.channel(1, ix), ch2 = raw_data.channel(2, ix);
			if (sub_bgs) {
				ch1 -= raw_data.background(1, ix);
				ch2 -= raw_data.background(2, ix);
            }
			// This is the same filtering as getAMArraysSortedByA, so every spot reaching the
			// look-up below has a sorted index rather than -1.
			if (!(ch1 > 0 && ch2 > 0)) { // ### could check here for saturated data as well: ch1 >= 65535 ...
				++zero_ch_count;
				normd_ch2_data[ix] = normd_ch1_data[ix] = Float.NaN;
				continue;
			}
			int s_ix = sorted_ix_for_array_ix[ix]; // index into sorted A's and corresponding fitted M's
			double a = 0.5D*(Math.log(ch1) + Math.log(ch2));
			// A is recomputed with the same expression as the base-e branch there, so an exact
			// comparison is expected to hold.
			if (a != as[s_ix]) { // found non-identical a-value - makes the fitted value look-up tricky
				++mismatched_a_val_count;
				normd_ch2_data[ix] = normd_ch1_data[ix] = Float.NaN;
				continue;
			}
			double m_fitted = ms_fitted[s_ix];
			// Dividing ch1 and multiplying ch2 by sqrt(e^m_fitted) shifts M by -m_fitted and
			// leaves A unchanged. For example, m_fitted = ln 4 gives a divider of 2, so 800/100
			// becomes 400/200 and M drops from ln 8 to ln 2.
			double sqrt_ratio_divider = Math.sqrt(Math.exp(m_fitted));
			normd_ch1_data[ix] = (float)(ch1/sqrt_ratio_divider);
			normd_ch2_data[ix] = (float)(ch2*sqrt_ratio_divider);
		}
		if (mismatched_a_val_count > 0)
			System.err.println("Warning: "+mismatched_a_val_count+" spots had a-values that didn't match those in the fitted data.");
		if (zero_ch_count > 0)
			System.err.println("Warning: "+zero_ch_count+" spots had a 0 channel value (can't compute M) and had to be set to NaN.");
		// Only the two normalized channels, flags, name and labels carry over; backgrounds and
		// other per-spot arrays are dropped.
		return new ArrayData(raw_data.arrayTypeData(), normd_ch1_data, null, null, null, null, null, null,
				null, normd_ch2_data, null, null, null, null, null, null,
				null, raw_data.flagsArray(), raw_data.origFlagsArray(), null, null,
				null, "Lowess-Normd "+raw_data.dataSetName(), null,
				raw_data.labelName(1), raw_data.labelName(2), raw_data.sampleDescr(1), raw_data.sampleDescr(2));
    }
    
	//
	//----------------- VARIOUS LOWESS FIT-RELATED METHODS ---------------
	//
	
    /**
     * Creates a lowess-fitted regression (weighted w/ robustness iterations) for the passed data and returns {ys_fitted}, {robw} for
     * ease of classification via residuals.
     */
    public double[][] lowessFit(double[] as, double[] ms) {
    	int n = as.length;
    	double[] yfitted = new double[n];
    	double[] robw = new double[n];
    	// The window is floor(f*n), clamped to [2, n], and the tiny addend keeps a product just
    	// under a whole number from truncating one low. For example, f = 0.25 and n = 20 give 5
    	// points.
    	int win_size = Math.max(2, Math.min(n, (int)((smoothingParam * n) + 1.0E-07)));
        boolean use_robw = false;
        // Runs one unweighted pass plus robustnessIters reweighted passes; robw is ignored on the
        // first pass.
        robustnessIter(robustnessIters+1, as, ms, win_size, yfitted, robw, use_robw);
        return new double[][] {yfitted, robw};
    }

    /**
     * @param rob_iters Total number of robustness iters to use (loop count)
     */
	protected void robustnessIter(int rob_iters, double[] x, double[] y, int win_size, double[] yout, double[] robw, boolean use_robw) {
		int n = x.length;
        // The window holds win_size consecutive points of x, which must be sorted ascending, and
        // it only ever slides right.
        int lix = 0, rix = win_size - 1;           // initial window indices (inclusive)
        int last_i = -1;
        for (int i = 0; ; ) { // i is advanced inside the loop body
            // Shift right while the next outside point is strictly closer to x[i] than the current
            // left edge.
            while (rix+1 < n && (x[i] - x[lix] > x[rix+1] - x[i])) { // if moving window right will better center current pt, do so
                ++lix; ++rix;
            }
            // The bandwidth is the distance to the farther window edge.
            double max_side_dx = Math.max(x[i] - x[lix], x[rix] - x[i]);
            double yval = regressionEstimateAt(x[i], x, y, lix, max_side_dx, use_robw, robw); // ...performs regression on pts from {lix...rix}
            // A window with no positive weight yields NaN, and the raw y is kept instead.
            yout[i] = (Common.isFiniteNum(yval) ? yval : y[i]);
            for (int j = last_i + 1; j < i; ++j) { // ## could presumably be made more efficient
                // Points skipped within delta get a linear interpolation between the two fitted
                // neighbours.
                double fract_deltax = (x[j] - x[last_i]) / (x[i] - x[last_i]);
                yout[j] = yout[last_i] + fract_deltax * (yout[i] - yout[last_i]); // use a linear fit to estimate intervening vals
            }
            last_i = i;
            // Uses the explicit delta, else 1% of the x range; for example, x from 1 to 50 gives
            // 0.49. A delta of 0 skips only exact duplicates.
            double delta = (deltaParam != null ? deltaParam.doubleValue() : deltaRangeFraction*(x[n-1]-x[0]));
            double next_x_threshold = x[last_i] + delta;
            for (i = last_i + 1; i < n && x[i] <= next_x_threshold; ++i) {
                // Ties copy the fit and advance last_i, so skipped points lie strictly right of
                // x[last_i] and the interpolation gap is non-zero.
                if (x[i] == x[last_i]) { // yout for x-dupes equal to x-val for 'last_i'
                    yout[i] = yout[last_i]; last_i = i;
                }
            }
            // The next fitted point is the last one within delta, but always past last_i.
            --i; // back i up (should have i > last_i now; the point is to skip any points within delta distance of current)
            if (i < last_i + 1) i = last_i + 1;
            if (last_i >= n - 1) break;
        } // loop to next i
        double[] residual = new double[n];
        for (int i = 0; i < n; ++i) residual[i] = y[i] - yout[i];
        if (rob_iters > 1) {
            // compute new weights based on the residuals (so outliers get smaller weight)
            // then do regression again using these new weights
            for (int i = 0; i < n; ++i) robw[i] = Math.abs(residual[i]);
            // Bisquare weights are scaled by six times the median absolute residual. Near-zero
            // residuals weigh 1, and those beyond 99.9% of the scale weigh 0. If the median is 0,
            // every nonzero residual gets weight 0.
            double six_med = 6*median(robw);
            for (int i = 0; i < n; ++i) {
                double r = Math.abs(residual[i]);
                if (r <= 0.001 * six_med) robw[i] = 1;
                else if (r <= 0.999 * six_med) robw[i] = sq(1 - sq(r/six_med));
                else robw[i] = 0;
            }
            // Recursion depth equals rob_iters, and each level overwrites yout and robw in place.
            robustnessIter(rob_iters-1, x, y, win_size, yout, robw, true); // call ourselves recursively
        }
    }

    /**
     * Performs weighted linear regression between x-values in window starting at left index {lix} and all the x-values up to the window half-width
     * (specified by {max_side_dx}) and returns result.  If {use_robw} is set, the passed robustness weights are also applied to each point in
     * the window (using {robw}).  Returns NaN if no point in the window received positive weight.
     */
	public double regressionEstimateAt(double xval, double[] x, double[] y, int lix, double max_side_dx, boolean use_robw, double[] robw) {
		int n = x.length;
		double[] w = new double[n];
        double sumws = 0;
        int rightmost_ix_reached = -1;
        // The scan stops at the first point beyond the bandwidth on the right. Far points on the
        // left get weight 0 but do not stop it.
        for (int j = lix; j <= n-1; ++j) {
            w[j] = 0;
            double r = Math.abs(x[j] - xval);
            if (r <= 0.999 * max_side_dx) {
                // Tricube weight: points within 0.1% of the bandwidth count fully, and points
                // beyond 99.9% count not at all.
                w[j] = (r > .001 * max_side_dx ? cube(1 - cube(r/max_side_dx)) : 1);
                if (use_robw) w[j] *= robw[j];
                sumws += w[j];
            }
            else if (x[j] > xval)
                break;
            rightmost_ix_reached = j;
        }
        if (rightmost_ix_reached == -1 || sumws <= 0) return Double.NaN;  // all values are too far away from the point; no information
        for (int j = lix; j <= rightmost_ix_reached; ++j)
            w[j] /= sumws;
        // Folds a weighted least-squares line into the weights so the sum below gives the line's
        // value at xval. With zero bandwidth it stays a weighted mean.
        if (max_side_dx > 0) { // compute a weighted linear regression around {point x-value} and use estimate at this point instead
			// ### Weighted average of x
			double weighted_center_x = 0;
			for (int j = lix; j <= rightmost_ix_reached; ++j)
				weighted_center_x += w[j]*x[j];
            // ### Find second weighted central moment of x
			double s = 0;
			for (int j = lix; j <= rightmost_ix_reached; ++j)
				s += w[j]*sq(x[j]-weighted_center_x);
            // A spread below 0.1% of the whole x range is treated as having no slope, giving a
            // weighted mean.
            if (Math.sqrt(s) > 0.001*(x[n-1]-x[0])) { // if x-vals not all the same
                double b = (xval-weighted_center_x)/s;
                for (int j = lix; j <= rightmost_ix_reached; ++j)
                    w[j] *= b*(x[j]-weighted_center_x)+1 ;
            }
        }
		double yval = 0;
        for (int j = lix; j <= rightmost_ix_reached; ++j)
            yval += w[j]*y[j];
        return yval;
    }

    //--------------------------------------------------------------------------------------------------------------------
    // for sorting by 'a' values...

    /**
     * Obtains the a-value [0.5*(log(R)+log(G))] and m-value [log(R)-log(G)] pairs for each spot in the array, sorts so as increases and optionally returns
     * an array of sort-indices that will be filled in if non-null was supplied as {sorted_ix_for_array_ix}.
     * @param log_base	base to use for computing a/m-values, e.g. 2 for log_2(ch val)
     */
	public double[][] getAMArraysSortedByA(ArrayData raw_data, int[] sorted_ix_for_array_ix, double log_base) {
		// Exact comparison: only Math.E itself takes the plain natural-log path.
		boolean base_e = (log_base == Math.E); // just a normal natural log
		final double ln_base = base_e ? 1 : Math.log(log_base);
		// -1 marks spots left out as flagged or non-positive.
		if (sorted_ix_for_array_ix != null) Arrays.fill(sorted_ix_for_array_ix, -1);
		List<AMI> am_vals = new ArrayList<AMI>(raw_data.numSpots());
		boolean sub_bgs = subtractBackgroundsIfPresent && raw_data.hasBackground(1) && raw_data.hasBackground(2);
		for (int ix = raw_data.numSpots()-1; ix >= 0; --ix) {
			if (raw_data.flags(ix) < 0) continue; // ignore flagged spots
			double ch1 = raw_data.channel(1, ix), ch2 = raw_data.channel(2, ix);
			if (sub_bgs) {
				ch1 -= raw_data.background(1, ix);
				ch2 -= raw_data.background(2, ix);
            }
			if (!(ch1 > 0 && ch2 > 0)) continue; // ### could check here for saturated data as well: ch1 >= 65535 ...
			double a = (base_e ? 0.5D*(Math.log(ch1) + Math.log(ch2)) : 0.5*(Math.log(ch1) + Math.log(ch2)) / ln_base);
			double m = (base_e ?      (Math.log(ch1) - Math.log(ch2)) :      (Math.log(ch1) - Math.log(ch2)) / ln_base);
			am_vals.add(new AMI(a, m, ix));
		}
		// Collections.sort is stable, so equal A values stay in insertion order, which is
		// descending array index.
		Collections.sort(am_vals, new Comparator<AMI>() {
			@Override public int compare(AMI o1, AMI o2) {
				double diff = o1.a - o2.a;
				if (diff < 0) return -1;
				if (diff > 0) return 1;
				return 0;
			}
			@Override public boolean equals(Object obj) {
				if (this == obj) return true;
				return false;
			}});
		int n = am_vals.size();
		double[] as = new double[n], ms = new double[n];
		for (int ix = 0; ix < n; ++ix) {
			AMI ami = am_vals.get(ix);
			as[ix] = ami.a;
			ms[ix] = ami.m;
			if (sorted_ix_for_array_ix != null) sorted_ix_for_array_ix[ami.arrayIx] = ix;
		}
		return new double[][] {as, ms};
	}
	
    //--------------------------------------------------------------------------------------------------------------------
	// some utility functions used above...
	
    public static double sq(double d)   { return d*d; }                                      // square
    public static double cube(double d) { return d*d*d; }                                    // cube

    /**
     * Empty input throws ArrayIndexOutOfBoundsException.
     */
    public static double median(double[] d_wont_modify) { // returns median of double array {d} (doesn't disturb sort of original vector)
    	double[] data = d_wont_modify.clone();
    	Arrays.sort(data);
    	int half_len = data.length/2;
    	if (data.length%2 == 0) return (data[half_len-1] + data[half_len])/2;
    	else return data[half_len];
        
    }

    public static void main(String[] ss) {
		// Ten tied x values and a far point at 50 exercise the tie and window-sliding paths.
		double[] x = {1, 2, 3, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 10, 12, 14, 50};
		double[] y = {18, 2, 15, 6, 10, 4, 16, 11, 7, 3, 14, 17, 20, 12, 9, 13, 1, 8, 5, 19};
		LowessNormalizer lowess = new LowessNormalizer();
		lowess.smoothingParam = 0.25; lowess.deltaParam = new BigDecimal("0.0"); lowess.robustnessIters = 0;
		System.out.println("lowess.smoothingParam = 0.25; lowess.deltaParam = 0.0; lowess.robustnessIters = 0;");
		double[] ys_fitted = lowess.lowessFit(x, y)[0];
		for (int ix = 0; ix < ys_fitted.length; ++ix)
			System.out.println(String.valueOf(ys_fitted[ix]));
		lowess.smoothingParam = 0.25; lowess.deltaParam = new BigDecimal("3.0"); lowess.robustnessIters = 0;
		System.out.println("\n\n\nlowess.smoothingParam = 0.25; lowess.deltaParam = 3.0; lowess.robustnessIters = 0;");
		ys_fitted = lowess.lowessFit(x, y)[0];
		for (int ix = 0; ix < ys_fitted.length; ++ix)
			System.out.println(String.valueOf(ys_fitted[ix]));
		lowess.smoothingParam = 0.25; lowess.deltaParam = new BigDecimal("0.0"); lowess.robustnessIters = 2;
		System.out.println("\n\n\nlowess.smoothingParam = 0.25; lowess.deltaParam = 0.0; lowess.robustnessIters = 2;");
		ys_fitted = lowess.lowessFit(x, y)[0];
		for (int ix = 0; ix < ys_fitted.length; ++ix)
			System.out.println(String.valueOf(ys_fitted[ix]));
	}

    //--------------------------------------------------------------------------------------------------------------------
	// methods not needed
	
    /**
     * Since batch writing is not implemented, throws exception.
     */
	@Override public void normalizeAndWriteBatch(GeneMatchedDataProducer batch_data_producer, String norm_method_name, String norm_method_brief_descr,
			ProgressDialog prog_dlg) throws NormalizationException {
		// No array data exists here, so null is passed as the array.
		throw new NormalizationException(null, "Batch writing not supported by this normalization method.");
    }
	
	@Override public boolean supportsBatchWriting() { return false; }
}
