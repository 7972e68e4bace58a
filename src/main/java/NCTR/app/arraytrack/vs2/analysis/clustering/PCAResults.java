package NCTR.app.arraytrack.vs2.analysis.clustering;

/**
 * Result of a principal component analysis (PCAEngine): the scores of the observations, the
 * loadings of the variables and the variance of each component.
 */
public class PCAResults
{
	/**
	 * A plain row-major matrix of doubles.
	 */
	public static class Matrix
	{
		double[][] a;

		public Matrix(double[][] a)
		{
			this.a = a;
		}

		public int getRowDimension()
		{
			return a.length;
		}

		public int getColumnDimension()
		{
			return a.length == 0 ? 0 : a[0].length;
		}

		public double get(int i, int j)
		{
			return a[i][j];
		}
	}

	Matrix scores;
	Matrix loadings;
	double[] variances;
	String[] obsNames;
	String[] varNames;

	PCAResults(double[][] scores, double[][] loadings, double[] variances, String[] obsNames, String[] varNames)
	{
		this.scores = new Matrix(scores);
		this.loadings = new Matrix(loadings);
		this.variances = variances;
		this.obsNames = obsNames;
		this.varNames = varNames;
	}

	/**
	 * Observations x components.
	 */
	public Matrix getScoresMatrix()
	{
		return scores;
	}

	/**
	 * Variables x components.
	 */
	public Matrix getLoadingsMatrix()
	{
		return loadings;
	}

	/**
	 * Variance of each component (the eigenvalues of the covariance matrix).
	 */
	public double[] getVariances()
	{
		return variances;
	}

	/**
	 * Fraction of the total variance of each component.
	 */
	public double[] getProportionsOfVariance()
	{
		double tot = 0;
		for (double v : variances)
			tot += v;
		double[] ret = new double[variances.length];
		for (int i = 0; i < ret.length; i++)
			ret[i] = tot > 0 ? variances[i] / tot : 0;
		return ret;
	}

	public String[] getObservationNames()
	{
		return obsNames;
	}

	public String[] getVariableNames()
	{
		return varNames;
	}
}
