/*
 * Scales two-channel data so that both channels end with the same total. A first pass sums
 * background-adjusted intensities per channel over unflagged spots only. Those sums give two scale
 * factors, and a second pass applies them to every spot. The only state is the background option,
 * which is true from the constructor unless setParams changes it.
 */
package NCTR.app.arraytrack.vs2.normalization.methods;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.GeneMatchedDataProducer;
import NCTR.app.arraytrack.vs2.normalization.INormMethod;
import NCTR.app.arraytrack.vs2.normalization.NormalizationException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.util.Map;

/**
 * Scales both channels of two-channel data by the ratio of the channel sums.
 * Uses raw intensity data, optionally background subtracted.
 * Calculates scale factors for each channel, then scales both.
 * That is, for channel 1 and channel 2 intensities
 *
 *   F = Sum(Ch1) / Sum(Ch2)
 *   Sc1 = 1/(sqrt(F))
 *   Sc2 = sqrt(F)
 *   X(Ch1) = Ch1 * Sc1        (output1)
 *   X(Ch2) = Ch2 * Sc2        (output2)
 */
public class SimpleRatioOfSumsNormalizer implements INormMethod {

    /**
     * Package-private and true by default. Subtraction happens only if both channel backgrounds
     * exist.
     */
    boolean subtractBackgroundsIfPresent;

    public SimpleRatioOfSumsNormalizer() {
        subtractBackgroundsIfPresent = true;
    }

    @Override
    public void setParams(Map<String, Object> param_vals) {
        if (param_vals.containsKey("subtract backgrounds")) {
            // Only the first non-blank character counts, in either case: "yes" gives true, "n"
            // gives false.
            subtractBackgroundsIfPresent = ((String)param_vals.get("subtract backgrounds")).trim().toUpperCase().charAt(0) == 'Y';
        } else {
            // A missing key keeps the current value, which is true unless changed.
            System.err.println("Warning: didn't find background subtraction parameter in passed parameters map, value will default");
        }

        // Echoes the resulting setting to standard output.
        System.out.println("SimpleRatioOfSumsNormalizer param vals: "
                        + "subtractBackgroundsIfPresent -> " + subtractBackgroundsIfPresent);
    }

    @Override
    public ArrayData normalize(ArrayData raw_data, GeneMatchedDataProducer aux_data) throws NormalizationException {
        if (!raw_data.hasChannel(2)) {
            throw new NormalizationException(raw_data, "SimpleRatioOfSumsNormalizer.java requires two-channel data");
        }

        //Step 1: build sum of channel 1 values and sum of channel 2 values; include non-flagged data only
        double ch1_sum = 0d;
        double ch2_sum = 0d;
        double ch1_val, ch2_val;
        // Unlike the reference method, both backgrounds are required here because both channels
        // always exist.
        boolean sub_bgs = subtractBackgroundsIfPresent
                            && raw_data.hasBackground(1) && raw_data.hasBackground(2);
        for (int ix = raw_data.numSpots() - 1 ; ix >= 0 ; ix--) {
            // Flagged spots (negative flags) add nothing to the sums but are still scaled in step
            // 3.
            if (raw_data.flags(ix) >= 0) {
                if (sub_bgs) {
                    ch1_val = raw_data.channel(1,ix) - raw_data.background(1,ix);
                    ch2_val = raw_data.channel(2,ix) - raw_data.background(2,ix);
                } else {
                    ch1_val = raw_data.channel(1,ix);
                    ch2_val = raw_data.channel(2,ix);
                }
                // A spot counts only if both its channel values pass, which keeps the two sums
                // over the same spots.
                if (Common.isFiniteNum(ch1_val) && Common.isFiniteNum(ch2_val)) {
                    ch1_sum += ch1_val;
                    ch2_sum += ch2_val;
                }
            }
        }
        // Example: sums of 2000 and 500 give a ratio of 4, a channel 2 factor of 2 and a channel 1
        // factor of 0.5. Both scaled sums then equal 1000.
        double ratio_sums = ch1_sum/ch2_sum;

        //Step 2: set ch1 and ch2 scale factors to reflect adjustment
        double ch2_scale_factor = Math.sqrt(ratio_sums);
        double ch1_scale_factor = 1d/ ch2_scale_factor;

        //Step 3: adjust each spot by its channel's scale factor
        float[] normd_ch1 = new float[raw_data.numSpots()];
        float[] normd_ch2 = new float[raw_data.numSpots()];
        // Every spot is scaled, including flagged and non-finite ones, which were left out of the
        // sums.
        for (int ix = raw_data.numSpots() - 1 ; ix >= 0 ; ix--) {
            if (sub_bgs) {
                normd_ch1[ix] = (float)((raw_data.channel(1, ix) - raw_data.background(1, ix)) * ch1_scale_factor);
                normd_ch2[ix] = (float)((raw_data.channel(2, ix) - raw_data.background(2, ix)) * ch2_scale_factor);
            } else {
                normd_ch1[ix] = (float)(raw_data.channel(1,ix) * ch1_scale_factor);
                normd_ch2[ix] = (float)(raw_data.channel(2,ix) * ch2_scale_factor);
            }
        }

        // Flags carry over from the raw data, so flagged spots stay marked in the scaled output.
        return new ArrayData(raw_data.arrayTypeData(), normd_ch1,
                                                       null, null, null, null, null, null, null,
                                                       normd_ch2,
                                                       null, null, null, null, null, null, null,
                                                       raw_data.flagsArray(), raw_data.origFlagsArray(),
                                                       null, null, null,
                                                       "Ratio of channel sums normalized " + raw_data.dataSetName(),
                                                       null,
                                                       raw_data.labelName(1), raw_data.labelName(2),
                                                       raw_data.sampleDescr(1), raw_data.sampleDescr(2));
    }

    /**
     * No batch path exists; normalizeAndWriteBatch below always throws.
     */
    @Override
    public boolean supportsBatchWriting() {
        return false;
    }

    @Override
    public void normalizeAndWriteBatch(GeneMatchedDataProducer batch_data_producer, String norm_method_name, String norm_method_brief_descr, ProgressDialog prog_dlg) throws NormalizationException {
        throw new NormalizationException(null, "Batch writing not supported by this normalization method.");
    }
}//end SimpleRatioOfSumsNormalizer
