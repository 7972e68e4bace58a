package NCTR.app.arraytrack.vs2.analysis.clustering;

/**
 * Principal component analysis of a table of observations (rows) by variables (columns), as R's
 * prcomp: the variables are centred (and scaled to unit variance when autoscale is set), and the
 * components are the eigenvectors of the covariance matrix. The eigen problem is solved on the
 * smaller of X'X and XX', so that thousands of genes with a few samples stay cheap. NaN cells
 * are replaced by their variable's mean. The sign of each component is arbitrary.
 */
public class PCAEngine
{
	static final double EPS = 1e-10;

	public PCAResults doPCA(double[][] data, String[] obsNames, String[] varNames, boolean autoscale)
	{
		int n = data.length, p = data[0].length;
		double[][] x = new double[n][p];
		for (int j = 0; j < p; j++)
		{
			double s = 0;
			int c = 0;
			for (int i = 0; i < n; i++)
				if (!Double.isNaN(data[i][j]) && !Double.isInfinite(data[i][j]))
				{
					s += data[i][j];
					c++;
				}
			double mean = c > 0 ? s / c : 0;
			double ss = 0;
			for (int i = 0; i < n; i++)
			{
				double v = data[i][j];
				x[i][j] = (Double.isNaN(v) || Double.isInfinite(v)) ? 0 : v - mean;
				ss += x[i][j] * x[i][j];
			}
			if (autoscale)
			{
				double sd = n > 1 ? Math.sqrt(ss / (n - 1)) : 0;
				for (int i = 0; i < n; i++)
					x[i][j] = sd > 0 ? x[i][j] / sd : 0;
			}
		}
		boolean gram = n <= p;
		int m = gram ? n : p;
		double[][] a = new double[m][m];
		for (int r = 0; r < m; r++)
			for (int c = 0; c <= r; c++)
			{
				double s = 0;
				if (gram)
					for (int k = 0; k < p; k++)
						s += x[r][k] * x[c][k];
				else
					for (int k = 0; k < n; k++)
						s += x[k][r] * x[k][c];
				a[r][c] = a[c][r] = s;
			}
		double[][] vec = new double[m][m];
		double[] val = jacobi(a, vec);
		// components sorted by decreasing eigenvalue; only those with a non-zero variance
		Integer[] idx = new Integer[m];
		for (int i = 0; i < m; i++)
			idx[i] = i;
		java.util.Arrays.sort(idx, (i1, i2) -> Double.compare(val[i2], val[i1]));
		double tol = EPS * Math.max(1.0, Math.abs(val[idx[0]]));
		int k = 0;
		while (k < m && val[idx[k]] > tol)
			k++;
		k = Math.max(k, 1);
		double[][] scores = new double[n][k];
		double[][] loadings = new double[p][k];
		double[] variances = new double[k];
		for (int c = 0; c < k; c++)
		{
			int e = idx[c];
			double lambda = Math.max(val[e], 0);
			variances[c] = n > 1 ? lambda / (n - 1) : lambda;
			double sq = Math.sqrt(lambda);
			if (gram)
			{
				// XX' u = l u: scores = u sqrt(l), loadings = X'u / sqrt(l)
				for (int i = 0; i < n; i++)
					scores[i][c] = vec[i][e] * sq;
				for (int j = 0; j < p; j++)
				{
					double s = 0;
					for (int i = 0; i < n; i++)
						s += x[i][j] * vec[i][e];
					loadings[j][c] = sq > 0 ? s / sq : 0;
				}
			}
			else
			{
				// X'X v = l v: loadings = v, scores = X v
				for (int j = 0; j < p; j++)
					loadings[j][c] = vec[j][e];
				for (int i = 0; i < n; i++)
				{
					double s = 0;
					for (int j = 0; j < p; j++)
						s += x[i][j] * vec[j][e];
					scores[i][c] = s;
				}
			}
		}
		return new PCAResults(scores, loadings, variances, obsNames, varNames);
	}

	/**
	 * Cyclic Jacobi eigen decomposition of a symmetric matrix (destroyed); the eigenvectors go
	 * into the columns of v, the eigenvalues are returned.
	 */
	static double[] jacobi(double[][] a, double[][] v)
	{
		int m = a.length;
		for (int i = 0; i < m; i++)
		{
			java.util.Arrays.fill(v[i], 0);
			v[i][i] = 1;
		}
		for (int sweep = 0; sweep < 100; sweep++)
		{
			double off = 0, diag = 0;
			for (int i = 0; i < m; i++)
			{
				diag += a[i][i] * a[i][i];
				for (int j = i + 1; j < m; j++)
					off += a[i][j] * a[i][j];
			}
			if (off <= 1e-30 * Math.max(diag, 1e-300))
				break;
			for (int pp = 0; pp < m - 1; pp++)
			{
				for (int q = pp + 1; q < m; q++)
				{
					if (a[pp][q] == 0)
						continue;
					double theta = (a[q][q] - a[pp][pp]) / (2 * a[pp][q]);
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					if (theta == 0)
						t = 1;
					double c = 1 / Math.sqrt(t * t + 1), s = t * c;
					for (int k = 0; k < m; k++)
					{
						double akp = a[k][pp], akq = a[k][q];
						a[k][pp] = c * akp - s * akq;
						a[k][q] = s * akp + c * akq;
					}
					for (int k = 0; k < m; k++)
					{
						double apk = a[pp][k], aqk = a[q][k];
						a[pp][k] = c * apk - s * aqk;
						a[q][k] = s * apk + c * aqk;
					}
					for (int k = 0; k < m; k++)
					{
						double vkp = v[k][pp], vkq = v[k][q];
						v[k][pp] = c * vkp - s * vkq;
						v[k][q] = s * vkp + c * vkq;
					}
				}
			}
		}
		double[] d = new double[m];
		for (int i = 0; i < m; i++)
			d[i] = a[i][i];
		return d;
	}
}
