package NCTR.app.arraytrack.vs2.analysis;

import java.math.BigDecimal;

/**
 * One-sided (right tail) Fisher exact test of a 2x2 table
 * <pre>
 *   n11  n12
 *   n21  n22
 * </pre>
 * With the row and column sums fixed, n11 follows the hypergeometric distribution; the right
 * tail is the probability of n11 or more, small when the first row is over-represented in the
 * first column (e.g. genes of a list that fall in a pathway or GO term).
 */
public class FisherExactTest {

	private final int n11, n12, n21, n22;

	public FisherExactTest(int n11, int n12, int n21, int n22) {
		if (n11 < 0 || n12 < 0 || n21 < 0 || n22 < 0)
			throw new IllegalArgumentException("negative count in 2x2 table: " + n11 + ", " + n12 + ", " + n21 + ", " + n22);
		this.n11 = n11;
		this.n12 = n12;
		this.n21 = n21;
		this.n22 = n22;
	}

	/** P(X >= n11) for X hypergeometric with the table's margins. */
	public double getRightTail() {
		int row1 = n11 + n12, col1 = n11 + n21, n = n11 + n12 + n21 + n22;
		int kmax = Math.min(row1, col1);
		double log_denom = logChoose(n, col1);
		double p = 0;
		for (int k = n11; k <= kmax; k++)
			p += Math.exp(logChoose(row1, k) + logChoose(n - row1, col1 - k) - log_denom);
		return Math.min(1.0, p);
	}

	/** The right tail p-value as a BigDecimal. */
	public BigDecimal getPValueDec() {
		return new BigDecimal(getRightTail());
	}

	/** log(i!) for i below the table's length; grown as larger tables come. */
	private static double[] logFactorials = new double[] { 0 };

	private static double logChoose(int n, int k) {
		double[] lf = logFactorials(n);
		return lf[n] - lf[k] - lf[n - k];
	}

	private static synchronized double[] logFactorials(int n) {
		if (n >= logFactorials.length) {
			double[] lf = new double[Math.max(n + 1, 2 * logFactorials.length)];
			System.arraycopy(logFactorials, 0, lf, 0, logFactorials.length);
			for (int i = logFactorials.length; i < lf.length; i++)
				lf[i] = lf[i - 1] + Math.log(i);
			logFactorials = lf;
		}
		return logFactorials;
	}
}
