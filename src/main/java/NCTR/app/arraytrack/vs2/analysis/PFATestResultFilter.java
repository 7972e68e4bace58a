package NCTR.app.arraytrack.vs2.analysis;

import NCTR.util.Filter;

/**
 * A significance test result filter based on common cut-off families.
 */
public class PFATestResultFilter implements Filter<ISignificanceTestResult>
{
	/**
	 * Settings for a ratio12 cut-off. Either or both of ratio12 lower and upper thresholds
	 * can be provided:
	 * <ul>
	 * 	<li> Both supplied: a value passes if it is above the lower and/or below the upper
	 * 	threshold, as given by the logical operation.
	 * 	<li> One is <i>null</i>: only the other threshold is checked.
	 * 	<li> Both <i>null</i>: all values pass.
	 * </ul>
	 */
	public static class Ratio12Requirement
	{
		/**
		 * How two ratio12 cutoffs should be combined.
		 */
		public enum LogicalOp
		{
			/** Both cutoffs should be satisfied */
			AND,
			
			/** Only one cutoff should be satisfied */
			OR
		}
		
		Number ratio12LowerThreshold;
		Number ratio12UpperThreshold;
		
		LogicalOp logicalOp;
		
		/**
		 * Creates a new ratio12 cut-off requirement with the given endpoints and logical
		 * operation (ignored if <i>lower_thresh</i> or <i>upper_thresh</i> is <i>null</i>).
		 */
		public Ratio12Requirement(Number lower_thresh, Number upper_thresh, LogicalOp op)
		{
			ratio12LowerThreshold = lower_thresh;
			ratio12UpperThreshold = upper_thresh;
			logicalOp = op;
		}
		
		/**
		 * Returns the lower endpoint of this cut-off (possibly <i>null</i>).
		 */
		public Number getLowerThreshold()
		{
			return ratio12LowerThreshold;
		}
		
		/**
		 * Returns the upper endpoint of this cut-off (possibly <i>null</i>).
		 */
		public Number getUpperThreshold()
		{
			return ratio12UpperThreshold;
		}
		
		/**
		 * Returns the logical operation used to combine the two cut-off points.
		 */
		public LogicalOp getLogicalOp()
		{
			return logicalOp;
		}
		
		/**
		 * Returns <i>true</i> if the given ratio passes this cut-off.
		 */
		public boolean passes(Number r12)
		{
			// A null ratio fails any threshold that is set. Comparisons are strict and done in
			// float, so a ratio equal to a threshold fails it.
			boolean passes_ratio12_lower = getLowerThreshold() == null ? 
				true : (r12 != null && r12.floatValue() > getLowerThreshold().floatValue());
			boolean passes_ratio12_upper = getUpperThreshold() == null ? 
				true : (r12 != null && r12.floatValue() < getUpperThreshold().floatValue());
			
			// A missing threshold's flag is always true, so only the other flag is returned. Under
			// OR that true flag would otherwise let every ratio pass.
			if (getLowerThreshold() == null) return passes_ratio12_upper;
			else if (getUpperThreshold() == null) return passes_ratio12_lower;
			else
			{
				// Any operation other than AND, including null, combines by OR. For example, with
				// lower 2, upper 0.5 and OR, ratios 3 and 0.4 pass but 1 fails.
				return logicalOp == LogicalOp.AND ? 
					passes_ratio12_lower && passes_ratio12_upper : 
						passes_ratio12_lower || passes_ratio12_upper;
			}
		}
	}
	
	Number pThreshold;
	Number absFoldChangeThreshold;
	Ratio12Requirement ratio12Req;
	Number avgChsThreshold;
	
	/**
	 * Creates a new filter with the given parameters. 
	 * <ul>
	 *  <li> <i>p_threshold</i>: requires passing results to have a lesser p, or
	 *  if <i>null</i>, imposes no constraint on p
	 *  <li> <i>abs_fc_threshold</i>: requires passing results to have a higher absolute
	 *  fold-change (result attribute "Abs Fold Change"), or if <i>null</i>, imposes 
	 *  no such constraint
	 *  <li> <i>ratio12_req</i>: requires passing results to pass this ratio12 requirement, 
	 *  or if <i>null</i>, imposes no such constraint
	 *  <li> <i>avg_chs_threshold</i>: requires the passing results to have an average ch intensity
	 *  greater than this threshold, or if <i>null</i>, imposes no such constraint
	 * </ul>
	 */
	public PFATestResultFilter(Number p_threshold, Number abs_fc_threshold, Ratio12Requirement ratio12_req, 
		Number avg_chs_threshold)
	{
		pThreshold = p_threshold;
		absFoldChangeThreshold = abs_fc_threshold;
		avgChsThreshold = avg_chs_threshold;
		ratio12Req = ratio12_req;
	}
	
	/** @see PFATestResultFilter */
	@Override
	public boolean passes(ISignificanceTestResult tr)
	{
		float p = tr.getPValue();
		// With a threshold set, a NaN p fails, and so does a p equal to the threshold.
		boolean passes_p = pThreshold == null || (!Float.isNaN(p) && p < pThreshold.floatValue());
		
		boolean passes_abs_fc;
		if (absFoldChangeThreshold != null)
		{
			// A missing attribute fails this cut. A value that is not a Number throws
			// ClassCastException.
			Number fc = (Number)tr.getValue("Abs Fold Change");
			passes_abs_fc = fc != null && fc.floatValue() > absFoldChangeThreshold.floatValue();
		}
		else passes_abs_fc = true;
		
		boolean passes_ratio12;
		// A null requirement passes everything. Otherwise a missing ratio attribute fails any
		// threshold that is set.
		passes_ratio12 = ratio12Req == null ? 
			true : ratio12Req.passes((Number)tr.getValue("Fold Change grp1/grp2"));
		
		boolean passes_avg;
		if (avgChsThreshold != null)
		{
			double ch_avg = SignificanceTestResults.meanChannelIntensity(tr, 0);
			// A NaN mean fails, since any comparison with NaN is false.
			passes_avg = ch_avg > avgChsThreshold.doubleValue();
		}
		else passes_avg = true;
		
		// A result passes only if all four cuts pass; an unset cut counts as passed.
		if (passes_p && passes_abs_fc && passes_ratio12 && passes_avg) return true;
		
		return false;
	}
	
	/** 
	 * Returns the average channel intensity threshold (possibly <i>null</i>). 
	 * @see PFATestResultFilter 
	 */
	public Number getAverageChannelIntensityThreshold()
	{
		return avgChsThreshold;
	}
	
	/** @see #getAverageChannelIntensityThreshold */
	public void setAverageChannelIntensityThreshold(Number avg_chs_thresh)
	{
		avgChsThreshold = avg_chs_thresh;
	}
	
	/** 
	 * Returns the absolute fold-change threshold (possibly <i>null</i>). 
	 * @see PFATestResultFilter 
	 */
	public Number getAbsFoldChangeThreshold()
	{
		return absFoldChangeThreshold;
	}
	
	/** @see #getAbsFoldChangeThreshold */
	public void setAbsFoldChangeThreshold(Number fc_thresh)
	{
		absFoldChangeThreshold = fc_thresh;
	}
	
	/** 
	 * Returns the ratio12 requirement (possibly <i>null</i>). 
	 * @see PFATestResultFilter 
	 */
	public Ratio12Requirement getRatio12Requirement()
	{
		return ratio12Req;
	}
	
	/** @see #getRatio12Requirement */
	public void setRatio12Requirement(Ratio12Requirement ratio12_req)
	{
		ratio12Req = ratio12_req;
	}
	
	/** 
	 * Returns the maximum p threshold (possibly <i>null</i>) for 
	 * passing results. 
	 * @see PFATestResultFilter 
	 * @see ISignificanceTestResult#getPValue
	 */
	public Number getPThreshold()
	{
		return pThreshold;
	}
	
	/** @see #getPThreshold */
	public void setPThreshold(Number p_thresh)
	{
		pThreshold = p_thresh;
	}
}
