/*
 * Holds the outcome of one ANOVA test and answers attribute queries by name. The constructor
 * stores the F ratio and p-value as floats and finds the pair of groups whose means differ most,
 * which drives the fold-change and difference attributes. Per-group mean channel values and
 * bad-flag counts are filled in later through setters and read back as NaN or -1 until set.
 * getAttributes lists the queryable names, and getValue computes each one on demand from the
 * stored groups.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.util.math.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the data regarding an ANOVA test
 */
public class ANOVAResult implements ISignificanceTestResult {
    Object testId;
    double[][] inputData;           // The data we were given to calculate the results.  INCLUDES bad flagged values.
    /**
     * Null until setInputDataFlags is called; stored as a deep copy.
     */
    int[][] inputDataFlags;
    float pVal;
    /**
     * Null until setMinimumInclusionFalseDiscoveryRate is called.
     */
    Float fdr;
    float fRatio;
    double[] grpMeanChannelVals;    // Mean channel values of the original data
    /**
     * Allocated on the first setBadFlagCount call, with -1 for every group not yet set.
     */
    int[] grpBadFlagCounts;
    float widestDiffMeans;
    /**
     * Indices of the pair whose means differ most; both stay 0 when fewer than two groups exist.
     */
    int widestDiffGrp1Ix, widestDiffGrp2Ix;
    Double logBase;

    public static String F_RATIO = "F Ratio";
    public static String NUM_GROUPS = "Num Groups";
    public static String GRPATTR_SIZE = "Size";
    public static String GRPATTR_MEAN = "Mean";
    public static String GRPATTR_MEAN_CHANNEL_VALS = "Mean Channel Values";
    public static String GRPATTR_VARIANCE = "Variance";
    public static String GRPATTR_BADFLAGS = "Bad Flags";

    public ANOVAResult (Object test_id_, double[][] input_data, double f_ratio, double p_val, Double log_base) {
        testId = test_id_;
        inputData = input_data;
        fRatio = (float)f_ratio;
        pVal = (float)p_val;
        logBase = log_base;

        double[] grp_means = new double[inputData.length];
        for (int grp_ix=grp_means.length-1; grp_ix>=0; --grp_ix) {
            grp_means[grp_ix] = Common.mean(inputData[grp_ix]);
        }

        widestDiffMeans = Float.NaN;
        // Compares every pair once and keeps the signed difference with the largest magnitude;
        // ties keep the earlier pair because the test is strict. Example: means {2,5,3} give
        // differences -3, -1 and 2, so the result is -3 for groups 0 and 1. With fewer than two
        // groups it stays NaN.
        for (int grp1_ix=0; grp1_ix<grp_means.length; ++grp1_ix) {
            for (int grp2_ix=grp1_ix+1; grp2_ix<grp_means.length; ++grp2_ix) {
                double diff_means = grp_means[grp1_ix] - grp_means[grp2_ix];
                if (Float.isNaN(widestDiffMeans) ||
                    Math.abs(diff_means) > Math.abs(widestDiffMeans))
                {
                    widestDiffMeans = (float)diff_means;
                    widestDiffGrp1Ix = grp1_ix;
                    widestDiffGrp2Ix = grp2_ix;
                }
            }
        }
    }

    /**
     * @see ISignificanceTestResult.getTestId
     */
    public Object getTestId()
    {
        return testId;
    }

    public float getPValue() {
        return pVal;
    }

    /**
     * @see ISignificanceTestResult.getMinimumInclusionFalseDiscoveryRate
     */
    public Float getMinimumInclusionFalseDiscoveryRate()
    {
        return fdr;
    }

    public void setMinimumInclusionFalseDiscoveryRate (Float f)
    {
        fdr = f;
    }

    /**
     * Returns the data that was used in the calculation of the significance test, INCLUDING bad flagged values.
     */
    public double[][] getInputData()
    {
        return inputData;
    }

    public int[][] getInputDataFlags()
    {
        return inputDataFlags;
    }

    public void setInputDataFlags (int[][] inputDataFlags)
    {
        // Copies both levels so later changes to the caller's arrays do not reach this result.
        this.inputDataFlags = (int[][]) inputDataFlags.clone();
        for (int i=0; i < inputDataFlags.length; ++i) {
            this.inputDataFlags[i] = (int[])inputDataFlags[i].clone();
        }
    }

    public double getMeanChannelIntensity (int grp_ix)
    {
        if (grpMeanChannelVals == null) {
            return Double.NaN;
        }
        if (grp_ix >= inputData.length) {
            throw new IllegalArgumentException("Invalid group index");
        }

        return grpMeanChannelVals[grp_ix];
    }

    public void setMeanChannelIntensity (int grp_ix, double val)
    {
        if (grpMeanChannelVals == null) {
            grpMeanChannelVals = new double[inputData.length];
            // Pre-filled with NaN so groups never set read back as NaN.
            Arrays.fill(grpMeanChannelVals, Double.NaN);
        }
        if (grp_ix >= inputData.length) {
            throw new IllegalArgumentException("Invalid group index");
        }

        grpMeanChannelVals[grp_ix] = val;
    }

    /**
     * Returns -1 for groups whose count has not been set with setBadFlagCount.
     */
    public int getBadFlagCount (int grp_ix)
    {
        if (grpBadFlagCounts == null) {
            return -1;
        }
        if (grp_ix >= inputData.length) {
            throw new IllegalArgumentException("Invalid group index");
        }

        return grpBadFlagCounts[grp_ix];
    }

    public void setBadFlagCount (int grp_ix, int count)
    {
        if (grpBadFlagCounts == null) {
            grpBadFlagCounts = new int[inputData.length];
            Arrays.fill(grpBadFlagCounts, -1);
        }
        // No range check here: an index past the group count fails with
        // ArrayIndexOutOfBoundsException from the array access.
        grpBadFlagCounts[grp_ix] = count;
    }

    /**
     * @see ISignificanceTestResult.getValue
     */
    public Object getValue (String attr)
    {
        // The named attributes in this chain are matched with ==, by reference, so a caller must
        // pass the same String objects, such as the literals and constants returned by
        // getAttributes; an equal string built at run time falls through to the per-group parsing
        // and is rejected there.
        if (attr == "P") {
            return Common.isFiniteNum(pVal) ? new Float(pVal) : null;
        } else if (attr == "FDR") {
            return fdr;
        } else if (attr == F_RATIO) {
            return Common.isFiniteNum(fRatio) ? new Float(fRatio) : null;
        } else if (attr == NUM_GROUPS) {
            return new Integer(inputData.length);
        } else if (attr == "Total Bad Flags") {
            int total_bad_flags = 0;
            for (int grp_ix=0; grp_ix<inputData.length; ++grp_ix) {
                int bad_flags = getBadFlagCount(grp_ix);
                // Groups still at -1 (unset) add nothing, so the total is 0 when no count was set.
                if (bad_flags > 0) {
                    total_bad_flags += bad_flags;
                }
            }
            return total_bad_flags;
        } else if (attr == "Fold Change grp1/grp2") {
            double ratio = getUnloggedRatioForWidestGroupDifference();
            return Common.isFiniteNum(ratio) ? new Float((float)ratio) : null;
        } else if (attr == "Diff Means grp1-grp2") {
            return Common.isFiniteNum(widestDiffMeans) ? new Float(widestDiffMeans) : null;
        } else if (attr == "Abs Fold Change") {
            double ratio = getUnloggedRatioForWidestGroupDifference();
            // Folds ratios below 1 to their reciprocal, so 0.125 and 8 both give 8.
            double sym_fc = (ratio < 1) ? (1/ratio) : ratio;
            return Common.isFiniteNum(sym_fc) ? new Float(sym_fc) : null;
        } else {
            // Per-group attributes have the form "<word> <number> <name>"; for example "Grp 2
            // Mean" gives group number 2 (index 1) and name "Mean". The first word is not checked.
            int first_space_ix = attr.indexOf(' ');
            if (first_space_ix == -1) {
                throw new IllegalArgumentException("Unrecognized attribute: " + attr);
            }

            int snd_space_ix = attr.indexOf(' ', first_space_ix+1);
            if (snd_space_ix == -1) {
                throw new IllegalArgumentException("Unrecognized attribute: " + attr);
            }

            String grp_num_str = attr.substring(first_space_ix+1, snd_space_ix);
            try {
                int grp_ix = Integer.parseInt(grp_num_str) - 1;
                if (grp_ix >= inputData.length) {
                    throw new IllegalArgumentException("Bad group number in attribute: " + attr);
                }

                // Takes the whole rest after the second space, so multi-word names like "Mean
                // Channel Values" match.
                String grp_attr = attr.substring(snd_space_ix+1);
                if (grp_attr.equals(GRPATTR_SIZE)) {
                    return new Integer(Common.countNumbers(inputData[grp_ix]));
                } else if (grp_attr.equals(GRPATTR_MEAN)) {
                    float mean = (float)Common.mean(inputData[grp_ix]);
                    return Common.isFiniteNum(mean) ? new Float(mean) : null;
                } else if (grp_attr.equals(GRPATTR_VARIANCE)) {
                    float var = (float)Common.sampleVariance(inputData[grp_ix]);
                    return Common.isFiniteNum(var) ? new Float(var) : null;
                } else if (grp_attr.equals(GRPATTR_MEAN_CHANNEL_VALS)) {
                    float mean_ch_vals = (float)getMeanChannelIntensity(grp_ix);
                    return Common.isFiniteNum(mean_ch_vals) ? new Float(mean_ch_vals) : null;
                } else if (grp_attr.equals(GRPATTR_BADFLAGS)) {
                    int bad_flags = getBadFlagCount(grp_ix);
                    return (bad_flags != -1) ? new Integer(bad_flags) : null;
                } else {
                    throw new IllegalArgumentException("Unrecognized attribute: " + attr);
                }
            } catch (NumberFormatException nfe) {
                // A non-numeric group number is reported as an unrecognized attribute.
                throw new IllegalArgumentException("Unrecognized attribute: " + attr);
            }
        }
    }

    /**
     * The unlogged ratio between the two groups whose means differ the most; computed from
     * the difference of means when a log base is given.
     * @return NaN if unavailable.
     */
    public double getUnloggedRatioForWidestGroupDifference()
    {
        if (widestDiffGrp1Ix == -1 || Float.isNaN(widestDiffMeans)) {
            return Double.NaN;
        }

        if (logBase == null || !Common.isFiniteNum(logBase.doubleValue())) {
            // Without a usable log base, calculate it as the ratio of the group means.
            return (Common.mean(inputData[widestDiffGrp1Ix]) /
                    Common.mean(inputData[widestDiffGrp2Ix]));
        } else {
            // With a log base the means are logs, so the ratio is the base raised to their
            // difference; for example base 2 and a difference of -3 give 0.125.
            return Math.pow(logBase.doubleValue(), widestDiffMeans);
        }
    }

    public static List<String> getAttributes (int num_grps)
    {
        // "P" is not in this list, so hasAttribute("P") is false even though getValue answers it.
        // The list has 7 + 5 * num_grps entries, and the group names are built by concatenation,
        // so getValue reaches them through the parsing branch.
        List<String> attrs = new ArrayList<String>();
        attrs.add("FDR");
        attrs.add(F_RATIO);
        attrs.add(NUM_GROUPS);
        attrs.add("Total Bad Flags");
        attrs.add("Abs Fold Change");
        attrs.add("Fold Change grp1/grp2");
        attrs.add("Diff Means grp1-grp2");
        for (int n=1; n<=num_grps; ++n) {
            String grp_name = "Grp " + n + " ";
            attrs.add(grp_name + GRPATTR_SIZE);
            attrs.add(grp_name + GRPATTR_BADFLAGS);
            attrs.add(grp_name + GRPATTR_MEAN);
            attrs.add(grp_name + GRPATTR_MEAN_CHANNEL_VALS);
            attrs.add(grp_name + GRPATTR_VARIANCE);
        }
        return attrs;
    }

    /**
     * @see ISignificanceTestResult.hasAttribute
     */
    public boolean hasAttribute (String attr)
    {
        // Rebuilds the list on each call; contains uses equals, so unlike getValue's top-level
        // checks this matches by content.
        return getAttributes(inputData.length).contains(attr);
    }
}
