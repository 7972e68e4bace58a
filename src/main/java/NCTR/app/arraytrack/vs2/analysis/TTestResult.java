/*
 * Holds the outcome of a one- or two-group t-test for one test id and serves it as named
 * attributes. Setters and package-visible fields supply p, t, the group input values, flag counts
 * and mean channel intensities. getValue derives each named figure on demand from those stored
 * values, and returns null wherever the figure is not a finite number or is still unset. The
 * static lists give the attribute names that apply to a one-group or a two-group result, and
 * hasAttribute checks against the list chosen by numGrps.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.util.math.Common;

import java.util.Arrays;
import java.util.List;

public class TTestResult implements ISignificanceTestResult {

    Object testId;
    float pVal, tVal;
    int degreesFreedom;
    int numGrps;
    /**
     * NaN until set; both fold-change attributes in getValue are read from this ratio.
     */
    float ratioGrp1OverGrp2;
    // group input data to t job
    double[] grp1InputData, grp2InputData;
    /**
     * Kept as a deep copy made by setInputDataFlags.
     */
    int[][] inputDataFlags;
    // These are always 1 value per group
    double grp1MeanChannels, grp2MeanChannels;
    // -1 marks an unset count
    int grp1BadFlagCount = -1;
    int grp2BadFlagCount = -1;
    // Invalid FDR value represented as null.  Otherwise, this value is
    // the FDR value required to have been designated significant.
    Float fdr;

    public static String DEGREES_FREEDOM = "Degs Freedom";
    public static String SAMPLES_1 = "Grp 1 Size";
    public static String SAMPLES_2 = "Grp 2 Size";
    public static String T_STATISTIC = "t";
    public static String MEAN_1 = "Mean Grp 1";
    public static String MEAN_2 = "Mean Grp 2";
    public static String SINGLE_GROUP_COMPARISON_MEAN = "Comparison Mean";
    public static String VARIANCE_1 = "Var Grp 1";
    public static String VARIANCE_2 = "Var Grp 2";
    public static String MEAN_CHANNELS_GRP1 = "Mean Intensities Grp 1";
    public static String MEAN_CHANNELS_GRP2 = "Mean Intensities Grp 2";
    public static String BAD_FLAG_COUNT_GRP1 = "Bad Flags Grp 1";
    public static String BAD_FLAG_COUNT_GRP2 = "Bad Flags Grp 2";

    /**
     * getValue reads the comparison mean from grp2InputData, so a one-group result still keeps
     * comparison values there, and the fold change and mean difference can be listed for it. "P"
     * is in neither list, so hasAttribute("P") is false even though getValue answers it.
     */
    public static List<String> oneGrpAttrs = Arrays.asList(new String[] {
        "FDR",
        "Abs Fold Change",
        "Fold Change grp1/grp2",
        "Total Bad Flags",
        SAMPLES_1,
        "Diff Means grp1-grp2",
        MEAN_1,
        SINGLE_GROUP_COMPARISON_MEAN,
        MEAN_CHANNELS_GRP1,
        VARIANCE_1,
        T_STATISTIC,
        DEGREES_FREEDOM
    });
    
    public static List<String> twoGrpAttrs = Arrays.asList(new String[] {
        "FDR",
        "Abs Fold Change",
        "Fold Change grp1/grp2",
        "Total Bad Flags",
        SAMPLES_1,
        SAMPLES_2,
        BAD_FLAG_COUNT_GRP1,
        BAD_FLAG_COUNT_GRP2,
        "Diff Means grp1-grp2",
        MEAN_1,
        MEAN_2,
        MEAN_CHANNELS_GRP1,
        MEAN_CHANNELS_GRP2,
        "Mean All Intensities",
        VARIANCE_1,
        VARIANCE_2,
        T_STATISTIC,
        DEGREES_FREEDOM
    });
    
    /**
     * NaN p, t and ratio, zero degrees of freedom and a null FDR mark values not yet computed;
     * getValue reports the NaNs as null.
     */
    public TTestResult(Object test_id, int grps) {
    	testId = test_id;
    	pVal = Float.NaN;
    	tVal = Float.NaN;
    	numGrps = grps;
    	degreesFreedom = 0;
    	ratioGrp1OverGrp2 = Float.NaN;
        fdr = null;
    }

    public Object getTestId() {
        return testId;
    }

    public float getPValue() {
        return pVal;
    }
    
    public Float getMinimumInclusionFalseDiscoveryRate() {
        return fdr;
    }
    
    public void setMinimumInclusionFalseDiscoveryRate(Float f) {
        fdr = f;
    }
    
    /**
     * Always a new two-element outer array, with index 0 for group 1 and index 1 for group 2;
     * either element may be null.
     */
    public double[][] getInputData() {
        return new double[][] { grp1InputData, grp2InputData };
    }
    
    public int[][] getInputDataFlags() {
        return inputDataFlags;
    }
    
    /**
     * Copies the outer array and each row, so later edits by the caller leave this result
     * unchanged; a null argument or null row throws NullPointerException.
     */
    public void setInputDataFlags(int[][] inputDataFlags) {
        this.inputDataFlags = (int[][]) inputDataFlags.clone();
        for (int i = 0; i < inputDataFlags.length; i++) {
            this.inputDataFlags[i] = (int[]) inputDataFlags[i].clone();
        }
    }
    
    /**
     * Index 0 is group 1 and 1 is group 2, matching getInputData; any other index is rejected.
     */
    public double getMeanChannelIntensity(int grp_ix) {
        if (grp_ix != 0 && grp_ix != 1) {
            throw new IllegalArgumentException("Group index must be 0 or 1");
        }
        
        return grp_ix == 0 ? grp1MeanChannels : grp2MeanChannels;
    }

    public void setMeanChannelIntensity(int grp_ix, double val) {
        if (grp_ix != 0 && grp_ix != 1) {
            throw new IllegalArgumentException("Group index must be 0 or 1");
        }
        
        if (grp_ix == 0) {
            grp1MeanChannels = val;
        }
        else {
            grp2MeanChannels = val;
        }
    }
    
    /**
     * Uses the same 0/1 index rule; -1 comes back while a count is unset.
     */
    public int getBadFlagCount(int grp_ix) {
        if (grp_ix == 0) {
            return grp1BadFlagCount;
        }
        else if (grp_ix == 1) {
            return grp2BadFlagCount;
        }
        else {
            throw new IllegalArgumentException("Invalid group index");
        }
    }
    
    public void setBadFlagCount(int grp_ix, int count) {
        if (grp_ix == 0) {
            grp1BadFlagCount = count;
        }
        else if (grp_ix == 1) {
            grp2BadFlagCount = count;
        }
        else {
            throw new IllegalArgumentException("Invalid group index");
        }
    }

    /**
     * Names are compared with ==, so only the same String instance matches: the public constants,
     * or a literal with the same text, since Java interns literals. An unknown name throws
     * IllegalArgumentException rather than returning null.
     */
    public Object getValue(String attr) {
    	if (attr == "P") {
    		return Common.isFiniteNum(pVal) ? new Float(pVal) : null;
    	}
        else if (attr == "FDR") {
        	return fdr;
        }
    	else if (attr == T_STATISTIC) {
    		return Common.isFiniteNum(tVal) ? new Float(tVal) : null;
    	}
        else if (attr == SAMPLES_1) {
        	// Only finite entries are counted, so NaN or infinite values are left out; for
        	// example, {1.0, NaN, 3.0} gives 2.
        	int valid_samples = 0;
            for (int i = grp1InputData.length - 1; i >= 0; i--) {
                if (Common.isFiniteNum(grp1InputData[i])) {
                    valid_samples++;
                }
            }
        	return new Integer(valid_samples);
        }
        else if (attr == SAMPLES_2) {
        	int valid_samples = 0;
            // With no group 2 array, as in a one-group result, the size is 0.
            if (grp2InputData != null) {
                for (int i = grp2InputData.length - 1; i >= 0; i--) {
                    if (Common.isFiniteNum(grp2InputData[i])) {
                    		valid_samples++;
                	}
                }
            }
        	return new Integer(valid_samples);
        }
    	else if (attr == DEGREES_FREEDOM) {
        	return new Integer(degreesFreedom);
        }
        else if (attr == MEAN_1) {
        	if (grp1InputData == null) return null;
            float mean = (float) Common.mean(grp1InputData);
            return Common.isFiniteNum(mean) ? new Float(mean) : null;
        }
        else if (attr == MEAN_2 || attr == SINGLE_GROUP_COMPARISON_MEAN) {
        	if (grp2InputData == null) return null;
            float mean = (float) Common.mean(grp2InputData);
            return Common.isFiniteNum(mean) ? new Float(mean) : null;
        }
        else if (attr == "Diff Means grp1-grp2") {
        	if (grp1InputData == null || grp2InputData == null) return null;
            // Each mean is narrowed to float before subtracting, so the difference has float
            // precision.
            float diff_means = (float) Common.mean(grp1InputData) - (float) Common.mean(grp2InputData);
            return Common.isFiniteNum(diff_means) ? new Float(diff_means) : null;
        }
        else if (attr == "Fold Change grp1/grp2") {
            return Common.isFiniteNum(ratioGrp1OverGrp2) ? new Float(ratioGrp1OverGrp2) : null;
        }
        
        else if (attr == "Abs Fold Change") {
        	// Ratios below 1 are folded to their reciprocal so that equal-sized changes in either
        	// direction compare alike: 0.25 and 4 both give 4. A ratio of 0 gives infinity, and
        	// NaN stays NaN because NaN < 1 is false, so both cases return null.
        	float sym_fc = ratioGrp1OverGrp2 < 1 ? (1 / ratioGrp1OverGrp2) :  ratioGrp1OverGrp2;
            return Common.isFiniteNum(sym_fc) ? new Float(sym_fc) : null;
        }
        else if (attr == MEAN_CHANNELS_GRP1) {
            // Only NaN maps to null here, while the float attributes also reject infinities.
            return Double.isNaN(grp1MeanChannels) ? null : new Double(grp1MeanChannels);
        }
        else if (attr == MEAN_CHANNELS_GRP2) {
            return Double.isNaN(grp2MeanChannels) ? null : new Double(grp2MeanChannels);
        }
        else if (attr == "Mean All Intensities") { // grp1, grp2
            double[][] test_input_data = getInputData();
            if (test_input_data == null || test_input_data[0] == null) {
                return null;
            }
            // Group 2 counts only for a two-group result whose group 2 array has more than one
            // element; otherwise the group 1 mean intensity is returned alone.
            boolean has_grp2 = numGrps == 2 && test_input_data.length >= 2 && test_input_data[1] != null && test_input_data[1].length > 1;

            int n1 = Common.countNumbers(test_input_data[0]);
            int n2 = has_grp2 ? Common.countNumbers(test_input_data[1]) : 0;

            // Weights each group's mean intensity by its count. For example, n1 = 3 at 10.0 and n2
            // = 1 at 20.0 gives (30 + 20) / 4 = 12.5. If either mean is not finite, the result is
            // null.
            if (n2 > 0) {
                return Common.isFiniteNum(getMeanChannelIntensity(0)) && Common.isFiniteNum(getMeanChannelIntensity(1)) ? new Double((n1 * getMeanChannelIntensity(0) + n2 * getMeanChannelIntensity(1)) / (n1 + n2)) : null;
            }
            else {
                return Common.isFiniteNum(getMeanChannelIntensity(0)) ? new Double(getMeanChannelIntensity(0)) : null;
            }
        }
        else if (attr == VARIANCE_1) {
            float var = (float) Common.sampleVariance(grp1InputData);
            return Common.isFiniteNum(var) ? new Float(var) : null;
        }
        else if (attr == VARIANCE_2) {
            if (grp2InputData == null) {
                return null;
            }
            float var = (float) Common.sampleVariance(grp2InputData);
            return Common.isFiniteNum(var) ? new Float(var) : null;
        }
        else if (attr == BAD_FLAG_COUNT_GRP1) {
        	return grp1BadFlagCount != -1 ? new Integer(grp1BadFlagCount) : null;
        }
        else if (attr == "Total Bad Flags") {
        	// An unset count adds as 0, so -1 and 3 give 3; the sum is autoboxed to an Integer and
        	// is never null.
        	return (grp1BadFlagCount != -1 ? grp1BadFlagCount : 0) + (grp2BadFlagCount != -1 ? grp2BadFlagCount : 0);
        }
        else if (attr == BAD_FLAG_COUNT_GRP2) {
        	return grp2BadFlagCount != -1 ? new Integer(grp2BadFlagCount) : null;
        }
    	else {
        throw new IllegalArgumentException("Unrecognized attribute: " + attr);
    	}
    }

    public boolean hasAttribute(String attr_name) {
        return getAttributes(numGrps).contains(attr_name);
    }

    /**
     * Any count other than 1, including 0, selects the two-group list.
     */
    public static List<String> getAttributes(int grps) {
    	return grps == 1 ? oneGrpAttrs : twoGrpAttrs;
    }
}
