/*
 * Holds one spot's significance-test result for a SAM analysis of one or two groups, and answers
 * display queries through getValue. Values supplied by SAM arrive as two parallel lists through
 * setAttr_name and setAttr_value and take precedence. Every other attribute is derived on request
 * from the stored group arrays, ratio, mean intensities and bad-flag counts, and many unset or
 * non-finite numbers are reported as null. Unset values are marked by NaN (p, t, ratio, pooled
 * mean intensity) or by -1 (bad-flag counts). setAttr_name must be called before getValue, because
 * getValue checks that name list first.
 */
package NCTR.app.arraytrack.vs2.analysis.sam;

import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.util.math.Common;

import java.util.Arrays;
import java.util.List;

/**
 * Class that encapsulates the variables extracted from ArrayTrack
 * that Tusher's program needs to compare two groups of a particular spot.
 * It also stores the result after applying the SAM algorithm.
 * SAM analysis was extended to work with one group as well.
 */
public class SAMTestResult implements ISignificanceTestResult {

    // Instance variables
    Object testId; // ArrayTrack gene IDs for spotID, for ex.
    /**
     * Observed SAM score and its numerator and denominator parts, which getValue reports under
     * D_SCORE, NUMERATOR_R and DENOMINATOR_SS0.
     */
    float dscore;	 //Observed score (d = Delta)
    float numerator;//Numerator(r)
    float denominator; //Denominator(s+s0)
    
    float qVal; //q-value(%,FDR)
    float eDscore; //Expected score
    
    float pVal;
    Float fdr; // false discovery rate
    float tVal;
    /**
     * Stays NaN until setAbsFoldChange stores a value that passes Common.isFiniteNum.
     */
    float abs_fold_change = Float.NaN; //absoluteFoldChange

    /**
     * Parallel to attr_name: the value at index i belongs to the name at index i, and getValue
     * looks up a name's index with indexOf and reads the same index here.
     */
    List<Float> attr_value; //SAM attribute values
    List<String> attr_name;  //SAM attribute names
    int degreesFreedom;
    float ratioGrp1OverGrp2;

    /**
     * getValue uses this to decide whether row 1 of inputData is a second group when it pools mean
     * intensities.
     */
    int numGrps; //number of Groups; either 1(study group only) or 2
    double[][] inputData;
    int[][] inputDataFlags;

    /**
     * Group arrays used by getValue for sample counts, means and variances; grp2InputData may be
     * null for a single-group result.
     */
    double[] SAMInputData;
    double[] grp1InputData;
    double[] grp2InputData;

    /**
     * These default to 0.0, not NaN, so getValue reports 0.0 for a group mean intensity that was
     * never set. allMeanChannels starts as NaN, which signals that the pooled mean must be
     * computed.
     */
    double grp1MeanChannels;
    double grp2MeanChannels;
    double allMeanChannels = Double.NaN;

    String deltaTableFileName;

    /**
     * -1 marks a count that was never set: getValue returns null for a single group's count, and
     * the total treats -1 as zero.
     */
    int grp1BadFlagCount = -1;
    int grp2BadFlagCount = -1;
    int allBadFlagCount = -1;

    /**
     * Utility variables
     */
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
    
    public static String D_SCORE = "Observed score (d= Delta)";
    public static String NUMERATOR_R= "Numerator(r)";
    public static String DENOMINATOR_SS0="Denominator(s+s0)";
    public static String Q_VAL="q-value(%,FDR)";
    public static String E_DSCORE="Expected score";
    
    /**
     * Utility objects
     */
    public static List<String> oneGrpAttrs = Arrays.asList("Abs Fold Change","Fold Change grp1/grp2",                                                   
            "Total Bad Flags",        
            SAMPLES_1,  "Diff Means grp1-grp2",MEAN_1, SINGLE_GROUP_COMPARISON_MEAN,
            MEAN_CHANNELS_GRP1, VARIANCE_1, T_STATISTIC,DEGREES_FREEDOM);
                                                
    public static List<String> twoGrpAttrs = Arrays.asList("Abs Fold Change","Fold Change grp1/grp2",                
            "Total Bad Flags", SAMPLES_1, SAMPLES_2,                                                 
            BAD_FLAG_COUNT_GRP1,BAD_FLAG_COUNT_GRP2,  
            "Diff Means grp1-grp2",MEAN_1, MEAN_2, 
            MEAN_CHANNELS_GRP1, MEAN_CHANNELS_GRP2, "Mean All Intensities", VARIANCE_1, 
            VARIANCE_2,T_STATISTIC,DEGREES_FREEDOM);
                                                
    /**
     * Full list returned by getAttributes: the SAM score names followed by the two-group
     * statistics. hasAttribute checks names against this list whatever numGrps is.
     */
    public static List<String> SAMAttrs = Arrays.asList("Abs Fold Change", D_SCORE, NUMERATOR_R, DENOMINATOR_SS0,
             Q_VAL, E_DSCORE,
            "Fold Change grp1/grp2","Total Bad Flags", SAMPLES_1, SAMPLES_2,                                                 
            BAD_FLAG_COUNT_GRP1, BAD_FLAG_COUNT_GRP2, "Diff Means grp1-grp2",                                      
            MEAN_1, MEAN_2, MEAN_CHANNELS_GRP1, MEAN_CHANNELS_GRP2, "Mean All Intensities",                                      
            VARIANCE_1, VARIANCE_2,T_STATISTIC,DEGREES_FREEDOM);
                               
    /**
     * Constructs SAMTestResult
     *
     * @param test_id a unique test id for this array of data
     * @param grps 1 or 2 groups
     */
    public SAMTestResult(Object test_id, int grps) {
        // p and t start as NaN, so getValue reports them as null until they are set; the group
        // ratio starts as NaN as well.
        testId = test_id;
        pVal = Float.NaN;
        tVal = Float.NaN;
        numGrps = grps;
        degreesFreedom = 0;
        ratioGrp1OverGrp2 = Float.NaN;
    }

    /**
     * The test results' test id.
     *
     * @return test id (usually consists of probeset and gene info)
     */
    @Override
    public Object getTestId() {
        return testId;
    }

    @Override
    public float getPValue() {
        return pVal;
    }

    public void setRatioGrp1OverGrp2(float ratio) {
        ratioGrp1OverGrp2 = ratio;
    }

    @Override
    public Float getMinimumInclusionFalseDiscoveryRate() {
        return null;
    }

    public void setPValue(float p) {
        pVal = p;
    }

    @Override
    public void setMinimumInclusionFalseDiscoveryRate(Float fdr) {
    }

    public double[] getSAMInputData() {
        return SAMInputData;
    }

    @Override
    public double[][] getInputData() {
        return inputData;
    }

    @Override
    public int[][] getInputDataFlags() {
        return inputDataFlags;
    }

    @Override
    public void setInputDataFlags(int[][] inputDataFlags) {
        // Cloning only the outer array would leave the row arrays shared with the caller, so each
        // row is cloned too. Later edits by the caller therefore do not reach this result.
        this.inputDataFlags = (int[][])inputDataFlags.clone();
        for (int i = 0; i < inputDataFlags.length; i++) {
            this.inputDataFlags[i] = (int[])inputDataFlags[i].clone();
        }
    }

    public double[] get1InputData() {
        return grp1InputData;
    }

    public double[] get2InputData() {
        return grp2InputData;
    }

    @Override
    public double getMeanChannelIntensity(int grp_ix) {
        // 0 and 1 select a group and -1 selects the pooled value over both groups; any other index
        // throws.
        if (grp_ix != 0 && grp_ix != 1 && grp_ix != -1) {
            throw new IllegalArgumentException("Group index must be 0 or 1");
        }

        if (grp_ix == 0) {
            return grp1MeanChannels;
        } else if (grp_ix == 1) {
            return grp2MeanChannels;
        } else { // All channels for both groups
            return allMeanChannels;
        }
    }

    @Override
    public void setMeanChannelIntensity(int grp_ix, double val) {
        if (grp_ix != 0 & grp_ix != 1 & grp_ix != -1) {
            throw new IllegalArgumentException("Group index must be 0 or 1");
        }

        if (grp_ix == 0) {
            grp1MeanChannels = val;
        } else if (grp_ix == 1) {
            grp2MeanChannels = val;
        } else { // All channels for both groups
            allMeanChannels = val;
        }
    }

    @Override
    public int getBadFlagCount(int grp_ix) {
        if (grp_ix == 0) {
            return grp1BadFlagCount;
        } else if (grp_ix == 1) {
            return grp2BadFlagCount;
        } else if (grp_ix == -1) {
            return allBadFlagCount;
        } else {
            throw new IllegalArgumentException("Invalid group index");
        }
    }

    @Override
    public void setBadFlagCount(int grp_ix, int count) {
        if (grp_ix == 0) {
            grp1BadFlagCount = count;
        } else if (grp_ix == 1) {
            grp2BadFlagCount = count;
        } else if (grp_ix == -1) {
            allBadFlagCount = count;
        } else {
            throw new IllegalArgumentException("Invalid group index");
        }
    }

    public void setInputData(double[][] input_SAMData) {
        if (input_SAMData != null) {
            // A null argument clears the stored data; otherwise each row is cloned so the caller's
            // arrays stay independent of this result.
            inputData = new double[input_SAMData.length][];
            for (int i=input_SAMData.length-1; i>=0; i--) {
                inputData[i]=(double[])input_SAMData[i].clone();
            }
        } else {
            inputData = null;
        }
    }

    public void setAbsFoldChange(float fold_change) {
        // Ratios below 1 become their reciprocal so that both directions of change are on one
        // scale: 0.25 gives 4, and 3 stays 3. A result that fails Common.isFiniteNum is stored as
        // NaN.
        float sym_fc = fold_change < 1.0 ? 1 / fold_change : fold_change;
        abs_fold_change = Common.isFiniteNum(sym_fc) ? sym_fc : Float.NaN;
    }

    public void setDeltaTableFileName(String delta_file) {
        deltaTableFileName = delta_file;
    }

    public String getDeltaTableFileName(){
        return deltaTableFileName;
    }

    @Override
    public Object getValue(String attr) {
        // Names supplied by SAM override the derived attributes below, and their value is read at
        // the same index in attr_value.
        if (hasSAMAttr(attr)) {
            return attr_value.get(attr_name.indexOf(attr));
        } else {
            if (attr == "P") return Common.isFiniteNum(pVal) ? new Float(pVal) : null;
            else if (attr == T_STATISTIC) return Common.isFiniteNum(tVal) ? new Float(tVal) : null;
            else if (attr == SAMPLES_1) {
                // Counts only the entries that pass Common.isFiniteNum: if one of three values
                // fails, the count is 2.
                int valid_samples = 0;
                for (int i = grp1InputData.length - 1; i >= 0; i--) {
                    if (Common.isFiniteNum(grp1InputData[i])) valid_samples++;
                }
                return new Integer(valid_samples);
            } else if (attr == SAMPLES_2) {
                int valid_samples = 0;
                // A single-group result may have no group 2 array, so a null array counts as 0
                // samples instead of throwing.
                if (grp2InputData != null) {
                    for (int i = grp2InputData.length - 1; i >= 0; i--) {
                        if (Common.isFiniteNum(grp2InputData[i])) valid_samples++;
                    }
                }
                return new Integer(valid_samples);
            } else if (attr == DEGREES_FREEDOM) return new Integer(degreesFreedom);
            else if (attr == MEAN_1) {
                if (grp1InputData == null) return null;
                float mean = (float)Common.mean(grp1InputData);
                return Common.isFiniteNum(mean) ? new Float(mean) : null;
            }
            else if (attr == MEAN_2 || attr == SINGLE_GROUP_COMPARISON_MEAN) {
                if (grp2InputData == null) return null;
                float mean = (float)Common.mean(grp2InputData);
                return Common.isFiniteNum(mean) ? new Float(mean) : null;
            } else if (attr == "Diff Means grp1-grp2") {
                if (grp1InputData == null || grp2InputData == null) return null;
                // Both means are narrowed to float before subtracting, so the difference has float
                // precision.
                float diff_means = (float)Common.mean(grp1InputData) -
                    (float)Common.mean(grp2InputData);
                return Common.isFiniteNum(diff_means) ? new Float(diff_means) : null;
            } else if (attr == "Fold Change grp1/grp2") {
                return Common.isFiniteNum(ratioGrp1OverGrp2) ? new Float(ratioGrp1OverGrp2) : null;
            }
            else if (attr == "Abs Fold Change") {
                // Computed from ratioGrp1OverGrp2 with the same rule as setAbsFoldChange, so a
                // ratio of 0.5 reports 2. A NaN ratio fails the < 1.0 test and stays NaN.
                float sym_fc = ratioGrp1OverGrp2 < 1.0 ? 1 / ratioGrp1OverGrp2 : ratioGrp1OverGrp2;
                return Common.isFiniteNum(sym_fc) ? new Float(sym_fc) : null;
            }
            else if (attr == MEAN_CHANNELS_GRP1) return Double.isNaN(grp1MeanChannels) ? null : new Double(grp1MeanChannels);
            else if (attr == MEAN_CHANNELS_GRP2) return Double.isNaN(grp2MeanChannels) ? null : new Double(grp2MeanChannels);
            else if (attr == "Mean All Intensities") {
                double[][] test_input_data = getInputData();
                // A stored pooled mean is returned as is. Otherwise it is rebuilt from the two
                // group means, each weighted by its count of numeric entries in inputData.
                if (Double.isNaN(allMeanChannels)) {
                    if (test_input_data == null || test_input_data[0]==null) {
                        // Test data not available
                        return null;
                    } else {
                        // Row 1 is treated as a second group only for a two-group result whose row
                        // 1 holds more than one entry. In every other case only group 1's mean is
                        // reported.
                        boolean has_grp2 = numGrps == 2 &&
                            test_input_data.length >= 2 && test_input_data[1] != null &&
                            test_input_data[1].length > 1;
                        int n1 = Common.countNumbers(test_input_data[0]);
                        int n2 = has_grp2 ? Common.countNumbers(test_input_data[1]) : 0;
                        // Example: n1 = 3 with mean 10 and n2 = 1 with mean 2 give (3*10 + 1*2)/4
                        // = 8. If either group mean fails isFiniteNum, the result is null.
                        if (n2 > 0) {				
                            return Common.isFiniteNum(getMeanChannelIntensity(0)) && Common.isFiniteNum(getMeanChannelIntensity(1)) ? 
                                new Double((n1 * getMeanChannelIntensity(0) + n2 *
                                            getMeanChannelIntensity(1)) / (n1 + n2)) : null;
                        } else {
                            return Common.isFiniteNum(getMeanChannelIntensity(0)) ? new Double(getMeanChannelIntensity(0)) : null;
                        }
                    }
                } else {
                    return allMeanChannels;
                }
            }
            else if (attr == VARIANCE_1) {
                float var = (float)Common.sampleVariance(grp1InputData);
                return Common.isFiniteNum(var) ? new Float(var) : null;
            }
            else if (attr == VARIANCE_2) {
                if (grp2InputData == null) return null;
                float var = (float)Common.sampleVariance(grp2InputData);
                return Common.isFiniteNum(var) ? new Float(var) : null;
            }
            else if (attr == BAD_FLAG_COUNT_GRP1) {
                return grp1BadFlagCount != -1 ? new Integer(grp1BadFlagCount) : null;
            }
            else if (attr == "Total Bad Flags"){
                // With no stored total, the group counts are summed and an unset -1 counts as 0.
                // Group 1 = 3 with group 2 unset gives 3, and both unset gives 0 rather than null.
                if (allBadFlagCount == -1) {
                    return (grp1BadFlagCount != -1 ? grp1BadFlagCount : 0) +
                        (grp2BadFlagCount != -1 ? grp2BadFlagCount : 0);
                } else return allBadFlagCount;
            } else if (attr == BAD_FLAG_COUNT_GRP2) {
                return grp2BadFlagCount != -1 ? new Integer(grp2BadFlagCount) : null;
            }
            
            else if (attr == D_SCORE){
            	// The SAM score fields are returned boxed even when never set, so they read 0.0
            	// rather than null.
            	return dscore;            	
            }
            else if (attr == NUMERATOR_R){
            	return numerator;
            }
            else if (attr == DENOMINATOR_SS0){
            	return denominator;
            }
            else if (attr == Q_VAL){
            	return qVal;
            }
            else if (attr == E_DSCORE){
            	return eDscore;
            }else {
                throw new IllegalArgumentException("Unrecognized attribute: " + attr);
            }
        }
        
    }

    @Override
    public boolean hasAttribute(String attr_name) {
        // Checks the static SAMAttrs list, not the per-result names given to setAttr_name.
        return getAttributes().contains(attr_name);
    }


    public static List<String> getAttributes() {
        return SAMAttrs;
    }


    public List<String> getSAMAttr() {
        return attr_name;
    }

    public boolean hasSAMAttr(String attr_name) {
        // Reads the list given to setAttr_name, which must already be set.
        return getSAMAttr().contains(attr_name);
    }

    public void setAttr_name(List<String> attr_name) {
        this.attr_name = attr_name;
    }


    public void setAttr_value(List<Float> attr_value) {
        this.attr_value = attr_value;
    }

    public void setDscore(float dscore) {
		this.dscore = dscore;
	}

	public void setEDscore(float edscore) {
		this.eDscore = edscore;
	}

}
