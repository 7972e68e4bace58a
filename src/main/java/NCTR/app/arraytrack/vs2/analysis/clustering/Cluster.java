package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hierarchical (agglomerative) clustering of the rows of a data table.
 * <p>
 * The linkage method codes are those of AppFrame.m_method: 0 single, 1 average (UPGMA),
 * 2 complete. The distance codes are those of AppFrame.m_metric: 0 Euclidean, 1 Pearson
 * correlation distance (1 - r), 2 Manhattan. When AppFrame.m_bNormalize is set each row is
 * centred and scaled to unit standard deviation first.
 * <p>
 * The tree is kept as R's hclust keeps it: merge step k (1-based) joins merge[k][0] and
 * merge[k][1], where a negative number -i is row i (1-based) and a positive number is an earlier
 * step; height[k] is the distance of the join. order is the left-to-right leaf order.
 * Only one clustering runs at a time (m_bWorking); stop() ends the running one.
 */
public class Cluster
{
	public static boolean m_bWorking = false;
	static volatile boolean m_bStop = false;

	public static final int SINGLE = 0, AVERAGE = 1, COMPLETE = 2;
	public static final int EUCLIDEAN = 0, PEARSON = 1, MANHATTAN = 2;

	int m_linkage;
	int m_distance;

	double[][] m_data = null;
	String[] m_rowLabels = null;
	String[] m_colLabels = null;

	int[][] m_merge = null;
	double[] m_height = null;
	int[] m_order = null;

	/**
	 * A clustering with the linkage and distance chosen in the clustering options.
	 */
	public Cluster()
	{
		this(AppFrame.m_method);
	}

	/**
	 * A clustering with the given linkage method code and the distance chosen in the options.
	 */
	public Cluster(int method)
	{
		m_linkage = method;
		m_distance = AppFrame.m_metric;
	}

	public static void stop()
	{
		m_bStop = true;
	}

	/**
	 * Leaf order of a clustering of items whose pairwise similarities (e.g. correlations) are
	 * given; the distance used is 1 - similarity.
	 */
	public int[] getSampleOrder(float[][] similarity)
	{
		int n = similarity.length;
		double[][] d = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				d[i][j] = 1.0 - similarity[i][j];
		if (!clusterDistances(d))
			return null;
		int[] ret = new int[n];
		for (int i = 0; i < n; i++)
			ret[i] = m_order[i] - 1;
		return ret;
	}

	/**
	 * Clusters the rows of data. Returns false when stopped.
	 */
	public boolean doCluster(double[][] data, String[] rowLabels, String[] colLabels)
	{
		m_data = data;
		m_rowLabels = rowLabels;
		m_colLabels = colLabels;
		int n = data.length;
		double[][] rows = data;
		if (AppFrame.m_bNormalize)
		{
			rows = new double[n][];
			for (int i = 0; i < n; i++)
				rows[i] = standardized(data[i]);
		}
		double[][] d = new double[n][n];
		for (int i = 0; i < n; i++)
		{
			if (m_bStop)
				return false;
			for (int j = 0; j < i; j++)
				d[i][j] = d[j][i] = distance(rows[i], rows[j]);
		}
		return clusterDistances(d);
	}

	static double[] standardized(double[] x)
	{
		double s = 0, ss = 0;
		int c = 0;
		for (double v : x)
		{
			if (!Double.isNaN(v))
			{
				s += v;
				ss += v * v;
				c++;
			}
		}
		double mean = c > 0 ? s / c : 0;
		double sd = c > 1 ? Math.sqrt((ss - c * mean * mean) / (c - 1)) : 0;
		double[] ret = new double[x.length];
		for (int i = 0; i < x.length; i++)
			ret[i] = sd > 0 ? (x[i] - mean) / sd : x[i] - mean;
		return ret;
	}

	/**
	 * Distance of two rows; NaN cells are left out pairwise.
	 */
	double distance(double[] a, double[] b)
	{
		int m = Math.min(a.length, b.length);
		if (m_distance == PEARSON)
		{
			double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
			int c = 0;
			for (int k = 0; k < m; k++)
			{
				if (Double.isNaN(a[k]) || Double.isNaN(b[k]))
					continue;
				sa += a[k];
				sb += b[k];
				saa += a[k] * a[k];
				sbb += b[k] * b[k];
				sab += a[k] * b[k];
				c++;
			}
			if (c < 2)
				return 1.0;
			double cov = sab - sa * sb / c;
			double va = saa - sa * sa / c, vb = sbb - sb * sb / c;
			if (va <= 0 || vb <= 0)
				return 1.0;
			return 1.0 - cov / Math.sqrt(va * vb);
		}
		double sum = 0;
		for (int k = 0; k < m; k++)
		{
			if (Double.isNaN(a[k]) || Double.isNaN(b[k]))
				continue;
			double diff = a[k] - b[k];
			sum += m_distance == MANHATTAN ? Math.abs(diff) : diff * diff;
		}
		return m_distance == MANHATTAN ? sum : Math.sqrt(sum);
	}

	/**
	 * Agglomerative clustering of a full symmetric distance matrix (overwritten) with nearest
	 * neighbour lists, as in R's hclust: at each step the closest pair of clusters is joined, the
	 * distances to the new cluster follow the Lance-Williams formula of the linkage.
	 */
	boolean clusterDistances(double[][] d)
	{
		m_bStop = false;
		int n = d.length;
		m_merge = new int[Math.max(n - 1, 0)][2];
		m_height = new double[Math.max(n - 1, 0)];
		m_order = new int[n];
		if (n == 1)
			m_order[0] = 1;
		if (n < 2)
			return true;
		boolean[] active = new boolean[n];
		int[] size = new int[n];
		int[] id = new int[n];
		int[] nn = new int[n];
		double[] nnDist = new double[n];
		for (int i = 0; i < n; i++)
		{
			active[i] = true;
			size[i] = 1;
			id[i] = -(i + 1);
		}
		for (int i = 0; i < n - 1; i++)
			updateNN(d, active, nn, nnDist, i, n);
		for (int step = 0; step < n - 1; step++)
		{
			if (m_bStop)
				return false;
			double best = Double.POSITIVE_INFINITY;
			int i2 = -1;
			for (int i = 0; i < n - 1; i++)
			{
				if (active[i] && nn[i] >= 0 && nnDist[i] < best)
				{
					best = nnDist[i];
					i2 = i;
				}
			}
			if (i2 < 0)
			{
				// only infinite or NaN distances remain: join the first two active clusters
				for (int i = 0; i < n - 1 && i2 < 0; i++)
					if (active[i])
						i2 = i;
				for (int j = i2 + 1; j < n; j++)
					if (active[j])
					{
						nn[i2] = j;
						break;
					}
				best = d[i2][nn[i2]];
			}
			int j2 = nn[i2];
			int a = id[i2], b = id[j2];
			// singletons first (lower row first), then earlier steps first
			if (a > 0 && b < 0 || (a < 0 && b < 0 && a < b) || (a > 0 && b > 0 && a > b))
			{
				int t = a;
				a = b;
				b = t;
			}
			m_merge[step][0] = a;
			m_merge[step][1] = b;
			m_height[step] = best;
			for (int k = 0; k < n; k++)
			{
				if (!active[k] || k == i2 || k == j2)
					continue;
				double dik = d[i2][k], djk = d[j2][k], v;
				switch (m_linkage)
				{
				case SINGLE:
					v = Math.min(dik, djk);
					break;
				case COMPLETE:
					v = Math.max(dik, djk);
					break;
				default:
					v = (size[i2] * dik + size[j2] * djk) / (size[i2] + size[j2]);
				}
				d[i2][k] = d[k][i2] = v;
			}
			size[i2] += size[j2];
			active[j2] = false;
			id[i2] = step + 1;
			for (int i = 0; i < n - 1; i++)
			{
				if (!active[i])
					continue;
				if (i == i2 || nn[i] == i2 || nn[i] == j2)
					updateNN(d, active, nn, nnDist, i, n);
				else if (i < i2 && d[i][i2] < nnDist[i])
				{
					nn[i] = i2;
					nnDist[i] = d[i][i2];
				}
			}
		}
		computeOrder(n);
		return true;
	}

	private static void updateNN(double[][] d, boolean[] active, int[] nn, double[] nnDist, int i, int n)
	{
		nn[i] = -1;
		nnDist[i] = Double.POSITIVE_INFINITY;
		for (int j = i + 1; j < n; j++)
		{
			if (active[j] && d[i][j] < nnDist[i])
			{
				nnDist[i] = d[i][j];
				nn[i] = j;
			}
		}
	}

	/**
	 * Left-to-right leaf order (1-based row numbers), expanding the last join first.
	 */
	void computeOrder(int n)
	{
		List<Integer> order = new ArrayList<Integer>(n);
		order.add(n - 1);
		boolean expanded = true;
		while (expanded)
		{
			expanded = false;
			for (int i = 0; i < order.size(); i++)
			{
				int v = order.get(i);
				if (v > 0)
				{
					order.set(i, m_merge[v - 1][0]);
					order.add(i + 1, m_merge[v - 1][1]);
					expanded = true;
				}
			}
		}
		for (int i = 0; i < n; i++)
			m_order[i] = -order.get(i);
	}

	public int[][] getMerge()
	{
		return m_merge;
	}

	public double[] getHeights()
	{
		return m_height;
	}

	/**
	 * The 1-based row numbers in leaf order.
	 */
	public int[] getOrder()
	{
		return m_order;
	}

	/**
	 * Writes the data and the tree to a .cls file (tab separated text).
	 */
	public void SaveCluster(String file) throws IOException
	{
		int n = m_data.length, m = m_colLabels.length;
		BufferedWriter out = new BufferedWriter(new FileWriter(file));
		out.write("CLUSTER\t" + n + "\t" + m + "\t" + m_linkage + "\t" + m_distance + "\n");
		out.write("LABEL");
		for (int j = 0; j < m; j++)
			out.write("\t" + m_colLabels[j]);
		out.write("\n");
		for (int i = 0; i < n; i++)
		{
			out.write(m_rowLabels[i] == null ? "" : m_rowLabels[i]);
			for (int j = 0; j < m; j++)
				out.write("\t" + m_data[i][j]);
			out.write("\n");
		}
		for (int k = 0; k < n - 1; k++)
			out.write(m_merge[k][0] + "\t" + m_merge[k][1] + "\t" + m_height[k] + "\n");
		out.close();
	}

	/**
	 * Reads a tree saved by SaveCluster; reports a failure to the user and returns false.
	 */
	public boolean LoadCluster(String file, AppFrame frame)
	{
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(new File(file)));
			String[] hdr = in.readLine().split("\t");
			if (!hdr[0].equals("CLUSTER"))
				throw new IOException("not a cluster file");
			int n = Integer.parseInt(hdr[1]), m = Integer.parseInt(hdr[2]);
			m_linkage = Integer.parseInt(hdr[3]);
			m_distance = Integer.parseInt(hdr[4]);
			String[] cols = in.readLine().split("\t", -1);
			m_colLabels = new String[m];
			System.arraycopy(cols, 1, m_colLabels, 0, m);
			m_rowLabels = new String[n];
			m_data = new double[n][m];
			for (int i = 0; i < n; i++)
			{
				String[] f = in.readLine().split("\t", -1);
				m_rowLabels[i] = f[0];
				for (int j = 0; j < m; j++)
					m_data[i][j] = Double.parseDouble(f[j + 1]);
			}
			m_merge = new int[Math.max(n - 1, 0)][2];
			m_height = new double[Math.max(n - 1, 0)];
			m_order = new int[n];
			for (int k = 0; k < n - 1; k++)
			{
				String[] f = in.readLine().split("\t");
				m_merge[k][0] = Integer.parseInt(f[0]);
				m_merge[k][1] = Integer.parseInt(f[1]);
				m_height[k] = Double.parseDouble(f[2]);
			}
			in.close();
			if (n == 1)
				m_order[0] = 1;
			else if (n > 1)
				computeOrder(n);
			return true;
		}
		catch (Exception ex)
		{
			ClUtils.ErrorMessage("Can't load cluster file " + file + ": " + ex.getMessage());
			return false;
		}
	}
}
