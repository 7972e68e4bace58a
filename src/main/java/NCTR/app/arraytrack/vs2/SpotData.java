package NCTR.app.arraytrack.vs2;

import java.util.ArrayList;
import java.util.List;

public class SpotData
{
    /** 1 or 2 */
    public int channels;

    /**
     * Measured intensity in channel 1.
     */
    public double intensity1;

    /**
     * Measured intensity in channel 2.
     */
    public double intensity2;

    /** Channel 1 background. */
    public double background1;

    /** Channel 2 background. */
    public double background2;

    /**
     * Flag cast to an int.
     */
    public int flag;

    /**
     * Original flag.
     */
    public String origFlag;

    static final double LN_2 = Math.log(2);

    static final double LN_10 = Math.log(10);

    /**
     * @param log_base
     *            value <= 0 means that raw ratio, intensity etc are returned;
     *            positive values compute the logarithm in the given base.
     */
    public double exprValue(double log_base, boolean sub_bgs)
    {
        // With two channels the value is the channel 1 / channel 2 ratio; with one channel it is
        // channel 1's intensity. For example, i1=800 and i2=200 give a ratio of 4, and log base 2
        // gives 2.
        double v;

        // Any other channel count is rejected rather than guessed.
        if (!(this.channels == 1 || this.channels == 2))
            throw new RuntimeException("Cannot compute expression value with channels = " + this.channels);

        // Subtracting background can give zero or negative intensities. The log of those gives
        // -Infinity or NaN, and a zero i2 makes the ratio Infinity or NaN.
        double i1 = sub_bgs ? (this.intensity1 - this.background1) : this.intensity1;
        double i2 = sub_bgs ? (this.intensity2 - this.background2) : this.intensity2;
        if (this.channels == 2)
        {
            v = i1 / i2;
        }
        else // 1
        {
            v = i1;
        }

        if (log_base > 0)
        {
            double ln_v = Math.log(v);
            // Bases 2 and 10 use precomputed natural logs. Any other positive base divides by
            // Math.log(log_base), which is 0 for base 1.
            if (log_base == 2)
            {
                return ln_v / LN_2;
            }
            else if (log_base == 10)
            {
                return ln_v / LN_10;
            }
            else
            {
                return ln_v / Math.log(log_base);
            }
        }
        else
        {
            return v;
        }
    }

    /**
     * The string representation is defined for debugging purposes only and the
     * format may vary any time.
     */
    public String toString()
    {
        return "SpotData(" + this.intensity1 + "," + this.intensity2 + "," + this.background1 + ", " + this.background2
                + "," + this.flag + "," + this.origFlag + ")";
    }

    /**
     * Convert the given list of lists of spot datas to per-dataset lists of
     * expression values.
     *
     * @param log_base
     *            value <= 0 means that raw ratio, intensity etc are returned;
     *            positive values compute the logarithm in the given base.
     */
    public static List<double[]> toExprValArrays(List<List<SpotData>> dset_spot_datas,
            List<DbDataSetDescr> dset_descrs,
            double log_base, boolean sub_bgs_if_avail)
    {
        List<double[]> dset_expr_vals = new ArrayList<double[]>(dset_spot_datas.size());
        // The two lists are parallel and index-aligned. dset_spot_datas must have at least as many
        // entries as dset_descrs, and output order follows dset_descrs.
        for (int dset_ix=0; dset_ix<dset_descrs.size(); dset_ix++)
        {
            List<SpotData> spot_datas = dset_spot_datas.get(dset_ix);
            DbDataSetDescr dset_descr = dset_descrs.get(dset_ix);

            // Background is subtracted only when asked for and the data set has background values.
            boolean sub_bgs = sub_bgs_if_avail && dset_descr.hasBackground;

            double[] expr_vals = new double[spot_datas.size()];
            // Each value depends only on its own spot, so filling from the end gives the same
            // array as filling from the start.
            for (int i=expr_vals.length-1; i>=0; i--)
            {
                expr_vals[i] = spot_datas.get(i).exprValue(log_base, sub_bgs);
            }

            dset_expr_vals.add(expr_vals);
        }
        return dset_expr_vals;
    }
}
