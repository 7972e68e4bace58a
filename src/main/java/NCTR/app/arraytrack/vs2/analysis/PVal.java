package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.SpotGeneIds;

/**
 * A p value result wrapper.
 */
public class PVal implements ISignificanceTestResult
{
	float pVal;
	SpotGeneIds spotGeneIds;
	/**
	 * Stays null until setMinimumInclusionFalseDiscoveryRate is called.
	 */
	Float fdr;
	
	/**
	 * Creates a new p value result.
	 */
	public PVal(float p_val, SpotGeneIds spot_gene_ids)
	{
		pVal = p_val;
		spotGeneIds = spot_gene_ids;
	}
	
	/** Not supported. */
	@Override
	public double[][] getInputData()
	{
		return null;
	}

	/** Not supported. */
	@Override
	public double getMeanChannelIntensity(int grp_ix) 
	{
		return Double.NaN;
	}

	/** Not supported. */
	@Override
	public void setMeanChannelIntensity(int grp_ix, double val) 
	{
		// This setter throws, while setInputDataFlags is silently ignored.
		throw new IllegalArgumentException("Can't set mean ch intensity on a PVal");
	}
	
	/** Not supported. */
	@Override
	public int getBadFlagCount(int grp_ix) 
	{
		return -1;
	}

	/** Not supported. */
	@Override
	public void setBadFlagCount(int grp_ix, int count) 
	{
		throw new IllegalArgumentException("Can't set bad flag count on a PVal");
	}
	
	/**
	 * Returns the underlying gene spot id.
	 */
	@Override
	public Object getTestId() 
	{
		return spotGeneIds;
	}

	/**
	 * A PVal has no attributes. So a PFATestResultFilter with an absolute fold-change cut, or a
	 * ratio12 threshold, rejects it.
	 */
	@Override
	public Object getValue(String attr_name) 
	{
		return null;
	}

	@Override
	public boolean hasAttribute(String attr_name) 
	{
		return false;
	}

	/** Not supported. */
	@Override
	public int[][] getInputDataFlags() 
	{
		return null;
	}

	/** Not supported. */
	@Override
	public void setInputDataFlags(int[][] inputDataFlags) {}

	/**
	 * Returns the p value.
	 */
	@Override
	public float getPValue() 
	{
		return pVal;
	}
	
	/**
	 * Returns the false discovery rate for this p value (possibly <i>null</i>).
	 */
	@Override
	public Float getMinimumInclusionFalseDiscoveryRate() 
	{
		return fdr;
	}

	/**
	 * Sets the false discovery rate for this p value. 
	 */
	@Override
	public void setMinimumInclusionFalseDiscoveryRate(Float d) 
	{
		fdr = d;
	}
	
	@Override
	public String toString()
	{
		// Only the p value is printed; the spot ids are left out.
		return String.valueOf(pVal);
	}
}
