/*
 * Rebalances two-channel spot data so that the geometric mean of the channel 1 to channel 2 ratio
 * becomes 1. setParams fixes the background subtraction choice and a ratio cutoff. normalize then
 * makes three passes: it collects per-spot ratios from unflagged spots, averages their logs, and
 * finally divides channel 1 and multiplies channel 2 by the square root of the mean ratio,
 * splitting the correction evenly between the channels. Batch writing is refused.
 */
package NCTR.app.arraytrack.vs2.normalization.methods;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.GeneMatchedDataProducer;
import NCTR.app.arraytrack.vs2.normalization.INormMethod;
import NCTR.app.arraytrack.vs2.normalization.NormalizationException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

/**
 * Normalizes two-channel ArrayData datasets by scaling both channels so that the geometric mean
 * of the channel 1 / channel 2 spot ratios becomes 1, splitting the correction evenly between the channels.
 */
public class GenePixNormalizer implements INormMethod {
    /**
     * Ratios outside [1/limit, limit] are left out of the average, and 0 disables the cutoff; with
     * the default 10, ratios from 0.1 to 10 count.
     */
    public double excludeRatioLimit = 10;
    boolean subtractBackgroundsIfPresent = true;

    public void setParams(Map<String, Object> param_vals) {
        // set the option regarding how to deal with backgrounds, if it was passed in
        if(param_vals.containsKey("subtract backgrounds"))
             subtractBackgroundsIfPresent =
                 ((String) param_vals.get("subtract backgrounds")).trim().toUpperCase().charAt(0) == 'Y';
        else System.err.println("Warning: didn't find background subtraction parameter in passed" +
                                " parameters map, value will remain unchanged");
        // A null limit maps to 0, which turns exclusion off rather than restoring the default of
        // 10.
        if(param_vals.containsKey("exclude ratio limit")) {
            BigDecimal limit = (BigDecimal) param_vals.get("exclude ratio limit");
            excludeRatioLimit = (limit == null)? 0 : limit.doubleValue();
        }
        else
            System.err.println("Warning: didn't find \"exclude ratios above\"" +
                               " parameter in passed parameters map, value will remain unchanged.");
        System.out.println("GenePixNormalizer param vals: subtractBackgroundsIfPresent -> " + subtractBackgroundsIfPresent);
    }

    public ArrayData normalize(ArrayData raw_data, GeneMatchedDataProducer aux_data)
    throws NormalizationException {
        if(!raw_data.hasChannel(2))
            throw new NormalizationException(raw_data, "GenePixNormalizer requires two-channel data");
        double[] ratios = new double[raw_data.numSpots()];  Arrays.fill(ratios, Double.NaN);
        // Backgrounds are subtracted only when both channels have them, and the same flag is
        // reused in the output pass so the ratios and the scaled values agree.
        final boolean sub_bgs = subtractBackgroundsIfPresent && raw_data.hasBackground(1) && raw_data.hasBackground(2);

        for(int ix = raw_data.numSpots()-1; ix >= 0; ix--) {
            // Skipped spots keep the NaN fill from above and so drop out of the log average.
            if(raw_data.flags(ix) < 0) continue; // skip flagged spots
            if(sub_bgs)
                ratios[ix] = (raw_data.channel(1, ix) - raw_data.background(1, ix)) /
                             (raw_data.channel(2, ix) - raw_data.background(2, ix));
            else ratios[ix] = raw_data.channel(1, ix)/raw_data.channel(2, ix);
            // A NaN ratio, such as 0/0, fails both comparisons and stays NaN; with limit 10, a
            // ratio of 12 or 0.05 is dropped.
            if(excludeRatioLimit != 0 && !(ratios[ix] >= 1.0/excludeRatioLimit &&
               ratios[ix] <= excludeRatioLimit))
                ratios[ix] = Double.NaN;
        }
        // get r_bar = Exp(<log spot ratios>) = geo-mean FG1/FG2 ratio
        double sum_log_ratios = 0; int num_log_ratios = 0;
        for(int ix = raw_data.numSpots()-1; ix >= 0; ix--) {
            if(Common.isFiniteNum(ratios[ix])) {
                sum_log_ratios += Math.log(ratios[ix]);  ++num_log_ratios;
            }
        }
        // If no ratio is finite this is 0/0, and every output value becomes NaN. Example: r_bar 4
        // gives sqrt 2, so a spot of 800 and 100 becomes 400 and 200, its ratio falling from 8 to
        // 2, that is, divided by r_bar.
        double avg_log_ratio = sum_log_ratios/num_log_ratios, unlog_avg_log_ratio = Math.exp(avg_log_ratio),
               sqrt_r_bar = Math.sqrt(unlog_avg_log_ratio);

        // do the normalization: divide channel 1 and multiply channel 2 by sqrt(r_bar)
        float[] normd_ch1 = new float[raw_data.numSpots()], normd_ch2 = new float[raw_data.numSpots()];
        // Flagged and excluded spots are scaled too; only the average ignored them.
        for(int ix = raw_data.numSpots()-1; ix >= 0; ix--) {
            float ch1 = raw_data.channel(1, ix), ch2 = raw_data.channel(2, ix);
            if(sub_bgs) { ch1 -= raw_data.background(1, ix);  ch2 -= raw_data.background(2, ix); }
            normd_ch1[ix] = (float) (ch1 / sqrt_r_bar);
            normd_ch2[ix] = (float) (ch2 * sqrt_r_bar);
        }
        // Flags and original flags are carried over unchanged, and the dataset name gets a prefix.
        return new ArrayData(raw_data.arrayTypeData(), normd_ch1, null, null, null, null, null, null, null, normd_ch2,
                             null, null, null, null, null, null, null, raw_data.flagsArray(), raw_data.origFlagsArray(), null, null, null,
                             "GenePix(R)-normd " + raw_data.dataSetName(), null,
                             raw_data.labelName(1), raw_data.labelName(2), raw_data.sampleDescr(1), raw_data.sampleDescr(2));
    }

    public void normalizeAndWriteBatch(GeneMatchedDataProducer batch_data_producer, String norm_method_name, String norm_method_brief_descr,
        ProgressDialog prog_dlg)
    throws NormalizationException {
        throw new NormalizationException(null, "Batch writing not supported by this normalization method.");
    }

    public boolean supportsBatchWriting() { return false; }

}
