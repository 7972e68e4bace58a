package NCTR.app.arraytrack.vs2.analysis;

import java.io.Serializable;

/**
 * Interface to the result of one significance test (one gene / spot).
 * Results are Serializable so that they can be stored by TempFileTestResultsStorage.
 */
public interface ISignificanceTestResult extends Serializable {

	/**
	 * The identifier of the tested item (typically a SpotGeneIds).
	 */
	public Object getTestId();

	/**
	 * The p value of the test, NaN or -1 when there is none.
	 */
	public float getPValue();

	/**
	 * The smallest false discovery rate at which this test is included in the significant tests, or null.
	 */
	public Float getMinimumInclusionFalseDiscoveryRate();

	public void setMinimumInclusionFalseDiscoveryRate(Float fdr);

	/**
	 * The data the test was run on, or null when not kept.
	 */
	public double[][] getInputData();

	public int[][] getInputDataFlags();

	public void setInputDataFlags(int[][] data_flags);

	public double getMeanChannelIntensity(int grp_ix);

	public void setMeanChannelIntensity(int grp_ix, double mean_val);

	public int getBadFlagCount(int grp_ix);

	public void setBadFlagCount(int grp_ix, int bad_flag_count);

	/**
	 * Returns the value of a named result attribute, or null when the attribute is not present.
	 */
	public Object getValue(String attr_name);

	public boolean hasAttribute(String attr_name);
}
