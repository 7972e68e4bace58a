package NCTR.app.arraytrack.vs2.normalization.methods;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.GeneMatchedDataProducer;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.normalization.INormMethod;
import NCTR.app.arraytrack.vs2.normalization.NormalizationException;
import NCTR.util.Pair;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Map;

/**
 * Normalizes the channels by scaling them so that the mean, geometric mean, median or percentile
 * of each channel is brought to the same target value (1000.0 is the default target value), or by
 * multiplying both channels directly by the target value.
 */
public class ChannelScalingNormalizer implements INormMethod {
    /**
     * Used when the "target value" entry is present but null.
     */
    public static final double DEFAULT_TARGET_VALUE  =  1000.0;

    /** Which method is used to generate the two channel scaling factors? */
    protected enum Method {
        mean_geometric,  mean_arithmetic, median, direct_factor, percentile
    };

    private Method     method;
    private double     targetValue;
    private Double     sourceQuantile;
    private boolean    includeFlaggedSpots;
    private boolean    subtractBackgroundsIfPresent;


    /**
     * Yes/no options are read from the first letter of the trimmed string, case-insensitively, so
     * "yes", "Y" and "y" all mean true. Numeric options arrive as BigDecimal. When "scaling" is
     * absent, percentile mode is chosen.
     */
    public void setParams(Map<String, Object> param_vals) {
        // set the option regarding how to deal with backgrounds, if it was passed in
        if(param_vals.containsKey("subtract backgrounds"))
            subtractBackgroundsIfPresent =
                ((String) param_vals.get("subtract backgrounds")).trim().
                    toUpperCase().charAt(0) == 'Y';
        else System.err.println("Warning: didn't find background subtraction parameter in passed" +
                " parameters map, value will default");

        if(param_vals.containsKey("target value")) { // set target value per passed-in argument
            BigDecimal target_val = (BigDecimal) param_vals.get("target value");
            if(target_val != null)
                 targetValue = target_val.doubleValue();
            else targetValue = DEFAULT_TARGET_VALUE;
        }

        // decide whether or not flagged spots participate in generating the channel scaling factors
        if(param_vals.containsKey("include flagged spots"))
             includeFlaggedSpots = ((String) param_vals.get("include flagged spots")).trim().
                toUpperCase().charAt(0) == 'Y';
        else includeFlaggedSpots = false;

        // get the method for determining how the two channel scaling factors are found (by what we scale the two data channels)
        if(param_vals.containsKey("scaling")) {
            String scaling_type = (String) param_vals.get("scaling");
            // A scaling name not matched here leaves the method as it was before this call.
            if(scaling_type.equals("Geometric Mean")) method = Method.mean_geometric;
            else if(scaling_type.equals("Mean"))      method = Method.mean_arithmetic;
            else if(scaling_type.equals("Median"))    method = Method.median;
            else if(scaling_type.equals("Direct Factor")) method = Method.direct_factor;
        }
        else method = Method.percentile;

        // if in percentile/median mode, get the percentile (or median) to use for
        // generating the channel scaling factors
        if(method == Method.median || method == Method.percentile) {
            BigDecimal pct_val = (BigDecimal) param_vals.get("percentile");
            // A missing percentile and exactly 50 both give the median. Any other value is a
            // percent turned into a fraction, for example 75 gives 0.75.
            if(pct_val == null || pct_val.equals(new BigDecimal(50)))
                sourceQuantile = 0.5; // default percentile (or median) for scaling by
            else sourceQuantile = pct_val.doubleValue()/100;
        }
    }

    /**
     * Sets whether or not the flagged spots on the slide participate <b>in the generation of the channel scaling
     * factors</b>.
     *
     * @param   include_flagged  true if so.
     */
    public void setIncludeFlaggedSpots(boolean include_flagged) {
        includeFlaggedSpots = include_flagged;
    }

    public ArrayData normalize(ArrayData raw_data, GeneMatchedDataProducer aux_data)
    throws NormalizationException
    {
        // Channel 1 must have a background. Channel 2 must have one too unless there is no channel
        // 2, so single-channel data can still be background-corrected.
        final boolean sub_bgs = subtractBackgroundsIfPresent &&
                            raw_data.hasBackground(1) &&
                (raw_data.hasBackground(2) || !raw_data.hasChannel(2));
        // The factors are computed below from these arrays after subtraction, so they reflect net
        // signal.
        float[] ch1_data = raw_data.channelArray(1), ch2_data = raw_data.channelArray(2);
        if(sub_bgs) {
            for(int ix = raw_data.numSpots()-1; ix >= 0; ix--) {
                ch1_data[ix] -= raw_data.background(1, ix);
                if(ch2_data != null)
                    ch2_data[ix] -= raw_data.background(2, ix);
            }
        }

        // now, get the scaling factors of channels 1 and 2.
        Pair<Double, Double> ch_factors = computeChannelFactors(raw_data, ch1_data, ch2_data);
        // For single-channel data f2 is NaN, but it is never applied because normd_ch2_data is
        // null.
        final double f1 = ch_factors.fst(), f2 = ch_factors.snd() != null? ch_factors.snd() : Double.NaN;

        // now normalize the channel values by these factors
        String scaling_descr =
            (method == Method.mean_arithmetic || method == Method.mean_geometric) ? "Mean-Scaled" :
            (method == Method.median  || (method == Method.percentile && sourceQuantile == .5))? "Median-Scaled" :
            (method == Method.percentile)? NumberFormat.getPercentInstance().format(sourceQuantile) + "-Percentile-Scaled" :
            /* method == Method.direct_factor */ "Direct-Factor-Scaled";
        float[] normd_ch1_data = new float[raw_data.numSpots()], normd_ch2_data =
            (ch2_data != null)? new float[raw_data.numSpots()] : null;
        // Each value is multiplied by its channel factor. For example, a target of 1000 and a
        // channel median of 250 give a factor of 4.
        for(int ix = raw_data.numSpots()-1; ix >= 0; ix--) {
            normd_ch1_data[ix] = (float) (f1 * ch1_data[ix]);
            if(normd_ch2_data != null)
                normd_ch2_data[ix] = (float) (f2 * ch2_data[ix]);
        }

        // construct a new ArrayData class that contains the normalized signal data
        return new ArrayData(raw_data.arrayTypeData(), normd_ch1_data, null, null, null, null,
            null, null, null,  normd_ch2_data, null, null, null, null,
            null, null, null,  raw_data.flagsArray(), raw_data.origFlagsArray(), null,
            null, null, scaling_descr + " " + raw_data.dataSetName(), null,
            raw_data.labelName(1), raw_data.labelName(2), raw_data.sampleDescr(1), raw_data.sampleDescr(2));
    }

    /**
     * Implements the calculation of the channel scaling factors.
     *
     * @param   raw_data  the RAW ArrayData object, with reference to which the calculation will be done.
     * @param   ch1_data  the array of values for the main channel of the given dataset (may be a patched copy, i.e.
     *                    with backgrounds subtracted).
     * @param   ch2_data  the array of values for the second channel of the given dataset (may be a patched copy, i.e.
     *                    with backgrounds subtracted).
     *
     * @return the scaling factors with which to multiply ch1_data and ch2_data elements to get the main and second-channel normalized
     * data, respectively.
     * @throws  NormalizationException  if a non-finite mean, median or percentile value is found.
     */
    public Pair<Double, Double> computeChannelFactors(ArrayData raw_data, float[] ch1_data, float[] ch2_data)
    throws NormalizationException {
        // Flags only affect which spots feed the statistic. Every spot is still scaled by the
        // resulting factor.
        final boolean exclude_flagged = !includeFlaggedSpots;

        // No statistic is computed. Both channels are multiplied by the target value itself.
        if(method == Method.direct_factor) // directly use 'targetValue' as the channel normalization factors
            return Pair.make(targetValue, targetValue);
        // load the ch1 and ch2 scaling values - the means, the geometric means, the medians, or the percentiles, per options
        double m1 = (method == Method.mean_arithmetic) ? Utils.calculateMean(ch1_data, null, exclude_flagged, raw_data) :
                          (method == Method.mean_geometric) ?
                Utils.calculateGeometricMean(ch1_data, exclude_flagged, raw_data) :
                Utils.calculateQuantile(sourceQuantile, ch1_data, raw_data, null, exclude_flagged);
        // NaN marks a missing second channel. Because NaN <= 0 is false, it passes through the
        // fallback below unchanged and is ignored by the finiteness test.
        double m2 = (ch2_data == null) ? Double.NaN :
                          (method == Method.mean_arithmetic) ? Utils.calculateMean(ch2_data, null, exclude_flagged, raw_data) :
                          (method == Method.mean_geometric) ?
                Utils.calculateGeometricMean(ch2_data, exclude_flagged, raw_data) :
                Utils.calculateQuantile(sourceQuantile, ch2_data, raw_data, null, exclude_flagged);
        // non-positive values fall back on a divisor of 1
        if(m1 <= 0)
            m1 = 1;
        if(m2 <= 0)
            m2 = 1;
        // For example, a target of 1000 and m1 = 500 give a factor of 2. A NaN or infinite
        // statistic for a present channel throws instead.
        if(Common.isFiniteNum(m1) && (ch2_data == null || Common.isFiniteNum(m2)))
            return Pair.make(targetValue/m1, (ch2_data != null)? Double.valueOf(targetValue/m2) : null);
        throw new NormalizationException(raw_data, "Mean or median/percentile value is not a number");
    }

    public void normalizeAndWriteBatch(GeneMatchedDataProducer batch_data_producer, String norm_method_name, String norm_method_brief_descr,
        ProgressDialog prog_dlg)
    throws NormalizationException {
        // Always throws. supportsBatchWriting returns false to match.
        throw new NormalizationException(null, "Batch writing not supported by this normalization method.");
    }

    public boolean supportsBatchWriting() { return false; }
}
