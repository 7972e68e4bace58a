package NCTR.app.arraytrack.vs2.analysis;

/**
 * Estimates for false classification rates.
 *
 */
public class FalseClassificationRates {
	public int		dataCount;
	public double	trulyUnaffected;
	public int		numSelected;
	public double	maxSelectedPValue;
	
	// estimates:
	public double	selectedUnaffected;
	public double	unselectedAffected;
	public double	falseDiscoveryRate;
	public double	falseNonDiscoveryRate;
	public double	fractionNotSelected;
	
	/**
	 * Updates relevant fields of 'fcr' with estimates of false classification rates
	 * when selecting subsets by alpha significance levels.
	 *
	 * @param m				number of data elements (unique genes or spots)
	 * @param m0			estimated number of genes NOT truly affected (of 'm')
	 * @param k				number of genes selected
	 * @param alpha			level used for determining 'k'
	 * @param fcr			will be updated
	 */
	public static void fillEstimatesFor(int m, double m0, int k, double alpha, FalseClassificationRates fcr) {
		// Example: m=1000, m0=800, k=100, alpha=0.05 give sel_unaff=40, T0=200, X=60,
		// unsel_aff=140, fdr=0.4, fnr=140/900≈0.156 and fns=0.7.
		double sel_unaff = alpha * m0;
		if (sel_unaff > k) sel_unaff = k;	// can't exceed 'k'
		double T0 = m - m0;
		double X = k - sel_unaff;
		double unsel_aff = T0 - X;
		if (unsel_aff < 0) unsel_aff = 0;
		
		// These are floating-point divisions. k=0, m==k or m0==m give a zero divisor, so the
		// result is NaN or infinite rather than an exception.
		double fdr = sel_unaff / k;
		double fnr = unsel_aff / (m - k);
		// This is the fraction of estimated truly affected elements that were left unselected.
		double fns = unsel_aff / T0;
		
		// fill
		fcr.dataCount = m;
		fcr.trulyUnaffected = m0;
		fcr.numSelected = k;
		fcr.maxSelectedPValue = alpha;
		
		fcr.selectedUnaffected = sel_unaff;
		fcr.unselectedAffected = unsel_aff;
		fcr.falseDiscoveryRate = fdr;
		fcr.falseNonDiscoveryRate = fnr;
		fcr.fractionNotSelected = fns;
	}
	
	/** as fillEstimatesFor() but returns a new object. */
	public static FalseClassificationRates estimatesFor(int m, double m0, int k, double alpha) {
		FalseClassificationRates fcr = new FalseClassificationRates();
		fillEstimatesFor(m, m0, k, alpha, fcr);
		return fcr;
	}
	
}
