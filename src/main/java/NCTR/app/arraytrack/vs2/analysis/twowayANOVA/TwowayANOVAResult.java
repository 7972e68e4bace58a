package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class used to encode the results of a two-way ANOVA associated with a gene 
 * (test id) in a two factor analysis.
 * 
 */
public class TwowayANOVAResult implements ISignificanceTestResult {
   
    Object testId;
    
    /**
     * These are indexes into pfDfs. The first four also select the active p value. Their order
     * matches the attribute list, so the table's p-value column (ID type count + ID) lines up.
     */
    public static final int pAID = 0;
    public static final int pBID = 1;
    public static final int pABID = 2;
    public static final int pMODELID = 3;
    static final int fAID = 4;
    static final int fBID = 5;
    static final int fABID = 6;
    static final int dfAID = 7;
    static final int dfBID = 8;
    static final int dfABID = 9;
    static final int dfEID = 10;
    static final int msAID = 11;
    static final int msBID = 12;
    static final int msABID = 13;
    static final int msErID = 14;
    
    /**
     * Static, so one setActiveP call changes getPValue for every result at once.
     */
    static int selectedPID = 0;
    
    // gene attribute names (p values, F test values, DF and mean squares for
    // all model parts)
    
    public static final String PVA = "p (A)";
    public static final String PVB = "p (B)";
    public static final String PVAB = "p (A*B)";
    public static final String PVMODEL = "p (Model)";
    
    public static final String FA = "F (A)";
    public static final String FB = "F (B)";
    public static final String FAB = "F (A*B)";
    
    public static final String DFA = "Df (A)";
    public static final String DFB = "Df (B)";
    public static final String DFAB = "Df (A*B)";
    public static final String DFE = "Df (E)";
    
    public static final String MSA = "MS (A)";
    public static final String MSB = "MS (B)";
    public static final String MSAB = "MS (A*B)";
    public static final String MSER = "MS (E)";
    
    // bad array channel flag counts for each group
    ArrayList<Integer> badFlagCount;
    
    // channel intensity means for the groups
    ArrayList<Float> meanIntensity;
    
    // input data for each group
    private double[][] data;
    
    // data quality flags
    int[][] inputDataFlags;
    
    // ANOVA p, F, DF and mean square values
    private double[] pfDfs;
    
    /**
     * Leaves out p (A) and the mean squares, so hasAttribute is false for them even though
     * getValue returns them. The first three entries must stay in pBID to pMODELID order for the
     * table's p-value column.
     */
    public static List<String> Attrs = Arrays.asList(new String[]{ "p (B)", 
        "p (A*B)", "p (Model)", "F (A)", "F (B)", "F (A*B)", "Df (A)", 
        "Df (B)", "Df (A*B)","Df (E)"
    });
    
    public TwowayANOVAResult(Object id, double[][] dat) {
        badFlagCount = new ArrayList<Integer>();
        meanIntensity = new ArrayList<Float>();
        // Copied two levels deep so later changes to the caller's array don't reach this result. A
        // null array or a null row throws NullPointerException.
        this.data = dat.clone();
        for(int i = 0; i < dat.length; i++){
            this.data[i] = dat[i].clone();
        }
        this.testId = id;
    }
    
    // class methods
    
    /**
     * Sets the currently chosen p value
     * 
     * @param pID the index of the new chosen  p value 
     */
    public static void setActiveP(int pID){
        TwowayANOVAResult.selectedPID=pID;
    }
    
    /**
     * @param grp_ix the index of the group
     * @return the count of bad data flags in the group given by the group 
     * index
     */
    @Override
    public int getBadFlagCount(int grp_ix) {
        // Throws IndexOutOfBoundsException for a group that was never set.
        return badFlagCount.get(grp_ix);
    }
    
    /**
     * @return the array of input data for each sample in each group in
     * the analysis, where row index is the group index and column index the 
     * sample index in this group, provides ISignificanceTestResult interface
     * implementation
     */
    @Override
    public double[][] getInputData() {
        // Returns the internal array, not a copy, so changes by the caller are seen here.
        return data;
    }
    
    /**
     * Returns the data quality flags for each input data item for each group
     * in the analysis. Row index is group index and column index is the
     * sample index in this group.
     * 
     * @return the data quality flags 
     */
    @Override
    public int[][] getInputDataFlags() {
        return inputDataFlags;
    }
    
    /**
     * Sets a copy of the data quality flags for each input data item for each
     * group in the analysis. Row index is group index and column index is the
     * sample index in this group.
     * 
     * @param dataFlags 2D array with data quality flags in individual array 
     * cells.
     */
    @Override
    public void setInputDataFlags(int[][] dataFlags) {
        // Copied two levels deep, like the input data in the constructor.
        this.inputDataFlags = dataFlags.clone();
        for(int i = 0; i < dataFlags.length; i++){
            this.inputDataFlags[i] = dataFlags[i].clone();
        }
    }

    
    /**
     * @param grp_ix the index of the group in the analysis
     * @return the mean channel intensity of the group specified by the given
     * index
     */
    @Override
    public double getMeanChannelIntensity(int grp_ix) {
            return meanIntensity.get(grp_ix);
    }
    
    /**
     * @return the active p value of the gene, used in the test result viewer
     * and filtering
     */
    @Override
    public float getPValue() {
        // Any ID outside 0 to 3 falls back to p (A). Before setValue has run, pfDfs is null and
        // this throws.
        switch(selectedPID){
            case pAID: return (float)pfDfs[pAID]; 
            case pBID: return (float)pfDfs[pBID]; 
            case pABID: return (float)pfDfs[pABID];
            case pMODELID: return (float)pfDfs[pMODELID];
            default: return (float)pfDfs[pAID];
        }
    }
    
    /**
     * @return the value object that is used to identify the test, a list of 
     * spot gene IDs, for this test result
     */
    @Override
    public Object getTestId() {
        return testId;
    }

    /**
     * Set the two-way ANOVA p, F, DF and mean square values
     * 
     * @param pA p value of factor A in the description
     * @param pB p value of factor B in the description
     * @param pAB p value of interaction of factor A and B
     * @param pModel p value of the model
     * @param fA F test value of factor A
     * @param fB F test value of factor B
     * @param fAB F test value of interaction of factor A and B
     * @param dfA Degrees of freedom of factor A
     * @param dfB Degrees of freedom of factor B
     * @param dfAB Degrees of freedom of interaction of factor A and B
     * @param dfE Error degrees of freedom
     * @param msA Factor A mean square
     * @param msB Factor B mean square
     * @param msAB Factor A:B interaction mean square
     * @param msEr Error mean square
     */
    public void setValue(float pA, float pB, float pAB, float pModel, float fA, float fB, float fAB,
            float dfA, float dfB, float dfAB, float dfE, float msA, float msB, float msAB, float msEr) { 
        // A fresh array is made on each call. Values are widened from float, so they carry only
        // float precision.
        pfDfs = new double[15];
        pfDfs[pAID]=pA;
        pfDfs[pBID]=pB;
        pfDfs[pABID]=pAB;
        pfDfs[pMODELID]=pModel;
        pfDfs[fAID]=fA;
        pfDfs[fBID]=fB;
        pfDfs[fABID]=fAB;
        pfDfs[dfAID]=dfA;
        pfDfs[dfBID]=dfB;
        pfDfs[dfABID]=dfAB;
        pfDfs[dfEID]=dfE;
        pfDfs[msAID]=msA;
        pfDfs[msBID]=msB;
        pfDfs[msABID]=msAB;
        pfDfs[msErID]=msEr;
    }
    
    @Override
    public Object getValue(String attr_name) {
        // Names are compared by identity. Only the constants above, or equal compile-time literals
        // (which are interned), match; an equal String built at runtime gives null.
        if (attr_name == PVA) {
            return pfDfs[0];
        } else if (attr_name == PVB){
            return pfDfs[1];
        } else if (attr_name == PVAB){
            return pfDfs[2];
        } else if (attr_name == PVMODEL){
            return pfDfs[3];
        } else if (attr_name == FA) {
            return pfDfs[4];
        } else if (attr_name == FB){
            return pfDfs[5];
        } else if (attr_name == FAB){
            return pfDfs[6];
        } else if (attr_name == DFA){
            return pfDfs[7];
        } else if (attr_name == DFB){
            return pfDfs[8];
        } else if (attr_name == DFAB){
            return pfDfs[9];
        } else if (attr_name == DFE){
            return pfDfs[10];
        } else if (attr_name == MSA) {
            return pfDfs[11];
        } else if (attr_name == MSB){
            return pfDfs[12];
        } else if (attr_name == MSAB){
            return pfDfs[13];
        } else if (attr_name == MSER){
            return pfDfs[14];
        }
        return null;
    }

    @Override
    public boolean hasAttribute(String attr_name) {
        return Attrs.contains(attr_name);
    }

    /**
     * @param grp_ix the index of the group
     * @param count the number of bad data flags for this group
     */
    @Override
    public void setBadFlagCount(int grp_ix, int count) {
        // Missing groups are padded with 0. For example, setting group 2 on an empty list gives
        // [0, 0, count].
        while (grp_ix >= badFlagCount.size()) {
            badFlagCount.add(0);
        }
        badFlagCount.set(grp_ix, count);
    }
    
    /**
     * Sets the mean channel intensity of the group given by the group index,
     * extending the list with zeros as needed
     * 
     * @param grp_ix the index of the group in the analysis
     * @param val the mean channel intensity of the group specified by the given
     * index
     */
    @Override
    public void setMeanChannelIntensity(int grp_ix, double val) {
        while (grp_ix >= meanIntensity.size()) {
            meanIntensity.add(0f);
        }
        // Stored as float, so the double value loses precision.
        meanIntensity.set(grp_ix, (float)val);
    }

    public static List<String> getAttributes() {
        return Attrs;
    }

    @Override
    public Float getMinimumInclusionFalseDiscoveryRate() {
        // No FDR is kept: this always returns null and the setter ignores its argument.
        return null;
    }

    @Override
    public void setMinimumInclusionFalseDiscoveryRate(Float minimumInclusionFDR) {
    }
}
