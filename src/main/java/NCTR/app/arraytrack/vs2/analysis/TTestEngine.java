package NCTR.app.arraytrack.vs2.analysis;

import JSci.maths.statistics.TDistribution;

import NCTR.util.math.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A two- or one-group t-test significance testing engine. Computes the significance 
 * of the test, and finally the fold-change ratio of group1 over group2 (from the
 * difference of means if a log base is given). If the second group holds a single
 * value, a one-group t-test of group1 against that value as the comparison mean is done.
 * Note that in the single-group case, only the 
 * {@link PValueMethod#THEORETICAL_TDIST} p-generation method is supported, otherwise
 * a RuntimeException is thrown immediately.
 * <br>
 * <br><br>The {@link #OPT_PVALMETHOD} option.
 * <br><u>THEORETICAL_TDIST</u>
 * <br> Uses the t-distribution with the degrees of freedom of the chosen test method.
 * <br><u>PERMUTATIONS</u> 
 * <br>The permutations method re-samples all values, then computes the 
 * <br>empirical p-value as the fraction of re-samples whose absolute t value
 * <br>exceeds the absolute test statistic:
 * <br><u>PERMUTATIONS</u> and <i>OPT_PERMS_LIMIT&le;0</i> or <i>OPT_PERMS_LIMIT=Long.MAX_VALUE</i>
 * <br> 	all <i>n1+n2 choose n1</i> re-samples of sample-group sizes (<i>n1</i>, <i>n2</i>).
 * <br><u>PERMUTATIONS</u> and <i>0&lt;OPT_PERMS_LIMIT&lt;Long.MAX_VALUE</i>
 * <br> 	<i>OPT_PERMS_LIMIT</i> random shuffles of the combined pool, split into
 * <br> 	sizes (<i>n1</i>, <i>n2</i>).
 * @see ISignificanceTestEngine 
 */
public class TTestEngine implements ISignificanceTestEngine
{
	/**
	 * The P-value generation method.
	 */
	public enum PValueMethod
	{
		/** 
		 * Uses theoretical t-distribution to compute p values
		 * given the test statistic, t.
		 */
		THEORETICAL_TDIST,
		
		/**
		 * Uses permutation distributions to compute p values
		 * given the test statistic, t.
		 */
		PERMUTATIONS
	}
	
	/**
	 * The test method, such as a Welch test.
	 */
	public enum TestMethod
	{
		/** A t-test with pooled errors. */
		SIMPLE_POOLED_VARIANCES,
		
		/** A Welch t-test. */
		WELCH
	}
	
	private PValueMethod pValueMethod = PValueMethod.THEORETICAL_TDIST;
	private TestMethod testMethod = TestMethod.SIMPLE_POOLED_VARIANCES;
	private long numPerms = 100;
	
	/**
	 * Name of the option to set the p-value generation method, as
	 * one of {@link PValueMethod#THEORETICAL_TDIST} 
	 * or {@link PValueMethod#PERMUTATIONS} (default is the
	 * former).
	 * @see #setOptions(Map)
	 */
	public static String OPT_PVALMETHOD = "pval method";
	
	/**
	 * Name of the option to set the test method, as
	 * one of {@link TestMethod#WELCH} 
	 * or {@link TestMethod#SIMPLE_POOLED_VARIANCES} (default is the
	 * latter).
	 * @see #setOptions(Map)
	 */
	public static String OPT_TESTMETHOD = "test method";
	
	/**
	 * Name of the option to set the permutations limit for t-test
	 * p-value generation. A positive non-<i>Long.MAX_VALUE</i> value
	 * indicates the number of re-samples to generate, while
	 * <i>Long.MAX_VALUE</i> indicates that the complete set of
	 * <i>n1+n2 choose n1</i> combinations is to be used. Non-positive values are
	 * treated like <i>Long.MAX_VALUE</i>.
	 * The default number of permutations is 100.
	 * Only used if {@link #getPValueMethod}<i>=PValueMethod.PERMUTATIONS</i>, otherwise
	 * ignored.
	 * @see #setOptions(Map)
	 */
	public static String OPT_PERMS_LIMIT = "perms limit";
	
	/**
	 * Name of an option for the true mean to compare against when
	 * doing a one-group comparison. It is not read by {@link #setOptions};
	 * the comparison mean is given as the single value of group2.
	 */
	public static String OPT_SINGLE_GROUP_COMPARISON_MEAN = "single grp comparison mean";
	
	/**
	 * Sets the recognized options.
	 */
	@Override
	public void setOptions(Map<String, Object> opts) 
	{
		// Values are cast directly, so a wrong type throws ClassCastException. A present key with
		// a null value stores null, which later makes doTest throw IllegalArgumentException.
		if (opts.containsKey(OPT_PVALMETHOD)) pValueMethod = (PValueMethod)opts.get(OPT_PVALMETHOD);
		if (opts.containsKey(OPT_TESTMETHOD)) testMethod = (TestMethod)opts.get(OPT_TESTMETHOD);
		// Must be a Long: an Integer throws ClassCastException, and null throws
		// NullPointerException on unboxing.
		if (opts.containsKey(OPT_PERMS_LIMIT)) numPerms = (Long)opts.get(OPT_PERMS_LIMIT);
	}
	
	/**
	 * Sets the p value generation method to use when computing p values.
	 * @see #doTest
	 * @see PValueMethod
	 */
	public void setPValueMethod(PValueMethod pvals_method)
	{
		pValueMethod = pvals_method;
	}
	
	/**
	 * Returns the p value generation method.
	 */
	public PValueMethod getPValueMethod()
	{
		return pValueMethod;
	}
	
	/**
	 * Sets the test-statistic generation method to use when computing t-tests.
	 */
	public void setTestMethod(TestMethod test_method)
	{
		testMethod = test_method;
	}
	
	/**
	 * Returns the test-statistic generation method.
	 */
	public TestMethod getTestMethod()
	{
		return testMethod;
	}
	
	/**
	 * Sets the number of resamples (positive number), or 
	 * <i>Long.MAX_VALUE</i> for all choices. Only needs to
	 * be called if {@link #getPValueMethod}<i>=
	 * PValueMethod.PERMUTATIONS</i>.
	 * @see #doTest
	 */
	public void setNumberOfPermutations(long num_perms)
	{
		numPerms = num_perms;
	}
	
	/**
	 * @see #setNumberOfPermutations
	 */
	public long getNumberOfPermutations()
	{
		return numPerms;
	}
	
	/**
	 * Returns a set of attributes: p value and test statistic.
	 * Only implemented for a two-group <i>grp_datas</i>, or
	 * for a one-group <i>grp_datas</i> where group2 comprises
	 * a single value representing the true mean. Both groups
	 * should contain at least two non-<i>NaN</i> datapoints. If
	 * less than two are found in one of the groups, the returned 
	 * results are essentially empty objects holding just the input data.
	 * @param grp_datas the groups' values
	 * @param test_id a test identifier (may be <i>null</i>)
	 * @param log_base if not <i>null</i> and a finite number, the data is
	 * taken as log values with this base when computing the group ratio
	 * @see ISignificanceTestEngine#doTest
	 */
	@Override
	public TTestResult doTest(double[][] grp_datas, Object test_id, Double log_base) 
	{
		if (grp_datas.length != 2 || grp_datas[0] == null || grp_datas[0].length == 0 ||
			grp_datas[1] == null || grp_datas[1].length == 0)
		{
			throw new IllegalArgumentException("Two groups or group and comparison mean expected");
		}
		
		double grp2_mean;
		TTestResult test_res;
		// A one-element group2 is always taken as the comparison mean, never as a sample.
		if (grp_datas[1].length == 1)
		{
			grp2_mean = grp_datas[1][0];
			test_res = doTest(grp_datas[0], grp2_mean, test_id);
		}
		else
		{
			test_res = doTest(grp_datas[0], grp_datas[1], test_id);
			grp2_mean = Common.mean(grp_datas[1]);
		}
		if (log_base == null || !Common.isFiniteNum(log_base.doubleValue())) 
		{
			// Plain ratio of means, e.g. means 6 and 3 give 2.0. A group2 mean of 0 gives an
			// infinite or NaN ratio.
			test_res.ratioGrp1OverGrp2 = (float)(Common.mean(grp_datas[0]) / grp2_mean);
		}
		else
		{
			double diff_means = Common.mean(grp_datas[0]) - grp2_mean;
			test_res.ratioGrp1OverGrp2 = 
				(float)SignificanceTestResults.groupRatioFromDiffMeans(diff_means, log_base);
		}
		
		return test_res;
	}
	
	protected TTestResult doTest(double[] grp1, double[] grp2, Object test_id)
	{
		if (pValueMethod == PValueMethod.THEORETICAL_TDIST) return tDistributionTest(grp1, grp2, test_id);
		else if (pValueMethod == PValueMethod.PERMUTATIONS) return permutationsTest(grp1, grp2, test_id);
		else throw new IllegalArgumentException("Unrecognized pvalue-generation method code: " + pValueMethod);
	}
	
	/** One-group version, for which PValueMethod.PERMUTATIONS is not implemented. */
	protected TTestResult doTest(double[] grp, double comparison_mean, Object test_id)
	{
		if (pValueMethod == PValueMethod.THEORETICAL_TDIST) return tDistributionTest(grp, comparison_mean, test_id);
		else if (pValueMethod == PValueMethod.PERMUTATIONS) throw new RuntimeException("One-group t-test does not support permutations option");
		else throw new IllegalArgumentException("Unrecognized pvalue-generation method code: " + pValueMethod);
	}
	
	protected TTestResult tDistributionTest(double[] grp1, double[] grp2, Object test_id)
	{
		TTestResult tr = new TTestResult(test_id, 2);
		tr.grp1InputData = grp1.clone();
		tr.grp2InputData = grp2.clone();
		
		// With fewer than two numbers in either group, the result holds only the input data; t and
		// p are never computed.
		if (Common.countNumbers(grp1) < 2 || Common.countNumbers(grp2) < 2) return tr;
		
		double t = tValue(grp1, grp2);
		
		tr.tVal = (float)t;
		double abs_t = Math.abs(t);
		tr.degreesFreedom = degreesFreedom(grp1, grp2);
		
		// A non-finite t or zero degrees of freedom leaves p unset.
		if (Common.isFiniteNum(abs_t) && tr.degreesFreedom > 0)
		{
			JSci.maths.statistics.TDistribution tdist = new JSci.maths.statistics.TDistribution(tr.degreesFreedom);
			
			double cumulative_to_right_tail = tdist.cumulative(abs_t);
			// Two-sided p value: if cumulative(|t|) is 0.975, p is 0.05. Values at or above 1 are
			// stored as 1.
			double p = 2 * (1.0 - cumulative_to_right_tail);
							
			tr.pVal = p < 1.0 ? (float)p : 1.0f;
		}
		
		return tr;
	}
	
	protected TTestResult tDistributionTest(double[] single_grp, double comparison_mean, Object test_id)
	{
		TTestResult tr = new TTestResult(test_id, 1);
		tr.grp1InputData = single_grp.clone();
		tr.grp2InputData = new double[] { comparison_mean };
		
		// No p method check is needed here; the one-group doTest already rejects PERMUTATIONS.
		if (Common.countNumbers(single_grp) < 2) return tr;
		
		// tValue has no count check of its own, so the check above must stay first.
		double t = tValue(single_grp, comparison_mean);
		
		tr.tVal = (float)t;
		double abs_t = Math.abs(t);
		tr.degreesFreedom = degreesFreedom(single_grp);
		
		if (Common.isFiniteNum(abs_t) && tr.degreesFreedom > 0)
		{
			JSci.maths.statistics.TDistribution tdist = new JSci.maths.statistics.TDistribution(tr.degreesFreedom);
			
			double cumulative_to_right_tail = tdist.cumulative(abs_t);
			double p = 2 * (1.0 - cumulative_to_right_tail);
							
			tr.pVal = p < 1.0 ? (float)p : 1.0f;
		}
		
		return tr;
	}
	
	/**
	 * @see #tDistributionTest
	 */
	protected TTestResult permutationsTest(double[] grp1, double[] grp2, Object test_id)
	{
		TTestResult tr = new TTestResult(test_id, 2);
		tr.grp1InputData = grp1.clone();
		tr.grp2InputData = grp2.clone();
		
		if (Common.countNumbers(grp1) < 2 || Common.countNumbers(grp2) < 2) return tr;
		
		double t = tValue(grp1, grp2);
		tr.tVal = (float)t;
		double abs_t = Math.abs(t);
		// Resampling is skipped when the observed t is not finite, leaving p unset.
		if (!Common.isFiniteNum(abs_t)) return tr;

		// NaN values are pooled too, so a resample may leave a group with fewer than two numbers.
		// Its t is then NaN, and it never counts as exceeding the observed t.
		List<Double> all_vals = new ArrayList<Double>();
		for (int i=0; i<grp1.length; i++) all_vals.add(new Double(grp1[i]));
		for (int i=0; i<grp2.length; i++) all_vals.add(new Double(grp2[i]));
		
		// Exhaustive enumeration of every split, e.g. groups of 5 and 5 give 10 choose 5 = 252
		// resamples.
		if (numPerms <= 0 || numPerms == Long.MAX_VALUE)
		{
			int less_sig_than_resamp_t_count = 0;
			int choices_count = 0;
			int[] grp1_ixs = new int[grp1.length];
			int[] grp2_ixs = new int[grp2.length];
			// A negative first index tells nextFromFirstChooseSecond to start at the first
			// combination 0..k-1.
			Arrays.fill(grp1_ixs, -1);
			boolean[] is_grp1_ix = new boolean[grp1.length+grp2.length];
			double[] resamp_grp1 = new double[grp1.length];
			double[] resamp_grp2 = new double[grp2.length];
			// The observed split is one of the enumerated combinations.
			while (nextFromFirstChooseSecond(grp1.length+grp2.length, grp1.length, grp1_ixs))
			{
				Arrays.fill(is_grp1_ix, false);
				for (int i=grp1_ixs.length-1; i>=0; i--) is_grp1_ix[grp1_ixs[i]] = true;
				
				int grp2_count = 0;
				for (int i=is_grp1_ix.length-1; i>=0; i--) if (!is_grp1_ix[i]) grp2_ixs[grp2_count++] = i;
				// Every pooled index must land in exactly one group.
				if (grp2_count != grp2.length) throw new RuntimeException("Bug: expected grp2_count == grp2.length");
				
				for (int i=0; i<grp1_ixs.length; i++) resamp_grp1[i] = all_vals.get(grp1_ixs[i]);
				for (int i=0; i<grp2_ixs.length; i++) resamp_grp2[i] = all_vals.get(grp2_ixs[i]);
				
				double resamp_t = Math.abs(tValue(resamp_grp1, resamp_grp2));
				// Strict comparison: ties with the observed t are not counted, so the observed
				// split itself never counts and p may be 0.
				if (abs_t < resamp_t) less_sig_than_resamp_t_count++;
				choices_count++;
			}
			
			tr.pVal = (float)(less_sig_than_resamp_t_count / (double)choices_count);
		}
		else
		{
			int less_sig_than_resamp_t_count = 0;
			double[] resamp_grp1 = new double[grp1.length];
			double[] resamp_grp2 = new double[grp2.length];
			// Runs numPerms independent shuffles. The same split may repeat, and results vary
			// between runs.
			for (long count=numPerms-1; count>=0; count--)
			{
				Collections.shuffle(all_vals);
				for (int i=0; i<grp1.length; i++) resamp_grp1[i] = all_vals.get(i);
				for (int i=0; i<grp2.length; i++) resamp_grp2[i] = all_vals.get(grp1.length+i);
				
				double resamp_t = Math.abs(tValue(resamp_grp1, resamp_grp2));
				if (abs_t < resamp_t) less_sig_than_resamp_t_count++;
			}
			
			// E.g. 7 exceeding resamples out of 100 give p = 0.07.
			tr.pVal = (float)(less_sig_than_resamp_t_count / (double)numPerms);
		}
		
		return tr;
	}
	
	protected double tValue(double[] grp1, double[] grp2)
	{
		int count1 = Common.countNumbers(grp1);
		int count2 = Common.countNumbers(grp2);
		
		// Each group needs at least two numbers for a variance.
		if (count1 <= 1 || count2 <= 1) return Double.NaN;

		double t;
		double diff_means = Common.mean(grp1) - Common.mean(grp2);

		if (testMethod == TestMethod.WELCH)
		{
			double s2_1 = Common.sampleVariance(grp1);
			double s2_2 = Common.sampleVariance(grp2);
			// Welch statistic: diff / sqrt(s1²/n1 + s2²/n2).
			t = diff_means / Math.sqrt(s2_1/count1 + s2_2/count2);

		}
		else if (testMethod == TestMethod.SIMPLE_POOLED_VARIANCES)
		{
			double ss1 = Common.sumSquareDeviationsFromMean(grp1);
			double ss2 = Common.sumSquareDeviationsFromMean(grp2);
			int df = count1+count2-2;
			// Pooled variance, e.g. ss1=4, ss2=6, n1=n2=3 gives 10/4 = 2.5.
			double s2 = (ss1+ss2) / df;
			double s = Math.sqrt(s2);
			t = diff_means / (s * Math.sqrt(1.0/count1 + 1.0/count2));
		}
		else throw new IllegalArgumentException("Unrecognized test method: " + testMethod);
		
		// An infinite t, such as from zero variance with differing means, becomes NaN so no p
		// value is computed from it.
		return !Double.isInfinite(t) ? t : Double.NaN;
	}
	
	/**
	 * Uses one-group t-test:
	 * <i>t = (grp_mean - true_mean) / (SD(grp)/sqrt(n))</i>.
	 */
	protected double tValue(double[] single_grp, double comparison_mean)
	{
		double grp_mean = Common.mean(single_grp);
		double s = Math.sqrt(Common.sampleVariance(single_grp));
		// Zero variance gives an infinite or NaN t, which the finite check in tDistributionTest
		// then skips.
		double std_err = s / Math.sqrt(Common.countNumbers(single_grp));
		
		return (grp_mean - comparison_mean) / std_err;
	}
	
	protected int degreesFreedom(double[] grp1, double[] grp2)
	{
		int count1 = Common.countNumbers(grp1);
		int count2 = Common.countNumbers(grp2);
		
		if (testMethod == TestMethod.WELCH)
		{
			double var1 = Common.sampleVariance(grp1);
			double var2 = Common.sampleVariance(grp2);
			// Welch–Satterthwaite df, rounded to an int. E.g. var1=4, n1=4 and var2=9, n2=9 give 4
			// / (1/3 + 1/8) ≈ 8.73, which rounds to 9.
			return (int)Math.round
			(
				Common.sq(var1/count1 + var2/count2)
				/ (Common.sq(var1/count1) / (count1-1) + Common.sq(var2/count2) / (count2-1))
			);
		}
		else if (testMethod == TestMethod.SIMPLE_POOLED_VARIANCES)
		{
			int df = count1+count2-2;
			// Clamped to 0 so callers skip the p value rather than build a distribution with
			// negative df.
			return df < 0 ? 0 : df;
		}
		else throw new IllegalArgumentException("unrecognized df method");
	}
	
	/**
	 * Number of df for a one-group t-test.
	 */
	protected int degreesFreedom(double[] single_grp)
	{
		return Common.countNumbers(single_grp)-1; 
	}
	
	/**
	 * To initialize to the first combination of <i>n</i> items choosen 
	 * <i>k</i> at a time set <i>j[0]</i>=-1.
	 * 
	 * @return <i>false</i> if there is no next combination.
	 */
	protected static boolean nextFromFirstChooseSecond(int n, int k, int[] j)
	{
		// First call: fills j with 0..k-1.
		if (j[0] < 0)
		{
			for (int i=k-1; i>=0; i--) j[i] = i;
			return true;
		}
		
		int i;
		// Finds the rightmost index not yet at its maximum n-k+i. For n=4, k=2 the order is
		// {0,1},{0,2},{0,3},{1,2},{1,3},{2,3}.
		for (i=k-1; i>=0 && j[i]>=n-k+i; i--);
		
		if (i>=0)
		{
			j[i]++;
			// Indexes after the one advanced restart consecutively, keeping j strictly increasing.
			for (int m=i+1; m<k; m++) j[m] = j[m-1]+1;
			return true;
		}
		else
		{
			return false;
		}
	}
}
