/*
 * Stands in for the Oracle server's rank correlation aggregates CORR_S (Spearman's rho) and
 * CORR_K (Kendall's tau-b): CORR_x(expr1, expr2 [, 'COEFFICIENT' | 'ONE_SIDED_SIG' |
 * 'ONE_SIDED_SIG_POS' | 'ONE_SIDED_SIG_NEG' | 'TWO_SIDED_SIG']), rows where either value is
 * NULL left out. The schema script registers them with CREATE AGGREGATE; the statistics are
 * handed on to Apache Commons Math.
 */
package standin.oracle;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.correlation.KendallsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

import org.h2.api.AggregateFunction;

public abstract class RankCorrelation implements AggregateFunction {

	private final List<double[]> pairs = new ArrayList<>();
	private String returnValue = "COEFFICIENT";

	/** CORR_S: Spearman's rank correlation; its significance from Student's t with n - 2 degrees of freedom. */
	public static final class Spearman extends RankCorrelation {
		@Override
		double coefficient(double[] x, double[] y) {
			return new SpearmansCorrelation().correlation(x, y);
		}

		@Override
		double upperTail(double r, int n) {
			if (n < 3) return Double.NaN;
			if (Math.abs(r) >= 1) return r > 0 ? 0 : 1;
			double t = r * Math.sqrt((n - 2) / (1 - r * r));
			return 1 - new TDistribution(n - 2).cumulativeProbability(t);
		}
	}

	/** CORR_K: Kendall's tau-b; its significance from the normal approximation of tau. */
	public static final class Kendall extends RankCorrelation {
		@Override
		double coefficient(double[] x, double[] y) {
			return new KendallsCorrelation().correlation(x, y);
		}

		@Override
		double upperTail(double tau, int n) {
			if (n < 2) return Double.NaN;
			double z = 3 * tau * Math.sqrt(n * (n - 1.0)) / Math.sqrt(2 * (2 * n + 5.0));
			return 1 - new NormalDistribution().cumulativeProbability(z);
		}
	}

	abstract double coefficient(double[] x, double[] y);

	/** The probability of a coefficient at least r when the values are independent. */
	abstract double upperTail(double r, int n);

	@Override
	public void init(Connection conn) {}

	@Override
	public int getType(int[] inputTypes) throws SQLException {
		if (inputTypes.length < 2 || inputTypes.length > 3)
			throw new SQLException("ORA-00909: invalid number of arguments");
		return Types.DOUBLE;
	}

	@Override
	public void add(Object value) throws SQLException {
		Object[] v = (Object[])value;
		if (v.length > 2 && v[2] != null)
			returnValue = v[2].toString().trim().toUpperCase();
		if (v[0] == null || v[1] == null)
			return;
		pairs.add(new double[] { ((Number)v[0]).doubleValue(), ((Number)v[1]).doubleValue() });
	}

	@Override
	public Object getResult() throws SQLException {
		int n = pairs.size();
		if (n < 2)
			return null;
		double[] x = new double[n], y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = pairs.get(i)[0];
			y[i] = pairs.get(i)[1];
		}
		double r = coefficient(x, y);
		if (Double.isNaN(r))
			return null;
		double p;
		switch (returnValue) {
		case "COEFFICIENT": return r;
		case "ONE_SIDED_SIG":
		case "ONE_SIDED_SIG_POS": p = upperTail(r, n); break;
		case "ONE_SIDED_SIG_NEG": p = upperTail(-r, n); break;
		case "TWO_SIDED_SIG": p = Math.min(1, 2 * upperTail(Math.abs(r), n)); break;
		default: throw new SQLException("ORA-00907: invalid return value " + returnValue);
		}
		return Double.isNaN(p) ? null : p;
	}
}
