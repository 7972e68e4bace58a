/*
 * Checks the clustering and PCA classes against fixed reference numbers from R. It covers the
 * average-linkage merge table, heights and leaf order on a nine-point set, and a save-and-load
 * round trip of a complete-linkage tree through a temporary .cls file. It also covers the sample
 * order taken from a small correlation matrix, and PCA variances and first-component scores with
 * and without autoscaling.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import static org.junit.Assert.*;

import org.junit.Test;

/** Hierarchical clustering and PCA against R (hclust(dist(x), "average"), prcomp). */
public class ClusterTest {

	/**
	 * Nine points in two columns. Two well-separated groups sit near (1, 1) and (9, 2), plus two
	 * high points, so the expected joins are easy to follow by hand.
	 */
	static final double[][] X = {{1, 2}, {1.5, 1.8}, {5, 8}, {8, 8}, {1, 0.6}, {9, 11}, {8, 2}, {10, 2}, {9, 3}};

	@Test
	public void averageLinkageMatchesHclust() {
		// AppFrame.m_metric is static state shared with other tests, so its value is saved here
		// and put back in the finally block.
		int metric = AppFrame.m_metric;
		AppFrame.m_metric = Cluster.EUCLIDEAN;
		try {
			Cluster c = new Cluster(Cluster.AVERAGE);
			assertTrue(c.doCluster(X, null, null));
			// The merge table uses R's encoding. A negative number is a single row, 1-based: -1 is
			// X[0]. A positive number is the cluster formed at that earlier step, so {-5, 1} joins
			// X[4] with the pair from step 1.
			int[][] merge = {{-1, -2}, {-5, 1}, {-7, -9}, {-8, 3}, {-3, -4}, {-6, 5}, {4, 6}, {2, 7}};
			assertArrayEquals(merge, c.getMerge());
			// Each height is the average distance at that join. The first is |(1,2) - (1.5,1.8)| =
			// sqrt(0.25 + 0.04) = 0.5385165.
			double[] heights = {0.5385165, 1.35, 1.4142136, 1.7071068, 3.0, 4.0811388, 7.1617692, 8.8569850};
			assertArrayEquals(heights, c.getHeights(), 1e-6);
			assertArrayEquals(new int[] {5, 1, 2, 8, 7, 9, 6, 3, 4}, c.getOrder());
		} finally {
			AppFrame.m_metric = metric;
		}
	}

	/** A tree saved to a .cls file opens again with the same joins and leaf order. */
	@Test
	public void clusterFileRoundTrip() throws Exception {
		Cluster c = new Cluster(Cluster.COMPLETE);
		String[] rows = {"a", "b", "c", "d", "e", "f", "g", "h", "i"};
		c.doCluster(X, rows, new String[] {"x", "y"});
		java.io.File f = java.io.File.createTempFile("tree", ".cls");
		f.deleteOnExit();
		c.SaveCluster(f.getPath());
		Cluster l = new Cluster();
		assertTrue(l.LoadCluster(f.getPath(), null));
		assertArrayEquals(c.getMerge(), l.getMerge());
		// A delta of 0 requires the heights read back from the file to equal the computed ones
		// exactly.
		assertArrayEquals(c.getHeights(), l.getHeights(), 0);
		assertArrayEquals(c.getOrder(), l.getOrder());
		assertEquals("e", l.m_rowLabels[4]);
		assertEquals(X[5][1], l.m_data[5][1], 0);
	}

	/** The correlation matrix view orders data sets so that correlated ones sit together. */
	@Test
	public void sampleOrderKeepsCorrelatedItemsTogether() {
		float[][] r = {{1f, 0.1f, 0.9f, 0.2f}, {0.1f, 1f, 0.15f, 0.8f}, {0.9f, 0.15f, 1f, 0.05f}, {0.2f, 0.8f, 0.05f, 1f}};
		// Items 0 and 2 (r = 0.9) and items 1 and 3 (r = 0.8) are the closest pairs under 1 - r.
		// Each pair therefore ends up adjacent, and the returned indices are 0-based.
		int[] order = new Cluster(1).getSampleOrder(r);
		// R: hclust(as.dist(1 - r), "average")$order - 1
		assertArrayEquals(new int[] {0, 2, 1, 3}, order);
	}

	@Test
	public void pcaMatchesPrcomp() {
		double[][] m = {{2.5, 2.4, 0.5}, {0.5, 0.7, 1.1}, {2.2, 2.9, 0.9}, {1.9, 2.2, 1.8}, {3.1, 3.0, 0.2}, {2.3, 2.7, 1.0}};
		PCAResults res = new PCAEngine().doPCA(m, null, null, false);
		assertArrayEquals(new double[] {1.51565458286, 0.23453885500, 0.03080656214}, res.getVariances(), 1e-9);
		double[] pc1 = {-0.4534780017, 2.2339277826, -0.4745569054, 0.4303335959, -1.3500701001, -0.3861563713};
		for (int i = 0; i < pc1.length; i++)
			assertEquals(Math.abs(pc1[i]), Math.abs(res.getScoresMatrix().get(i, 0)), 1e-8);
		// With autoscaling each column has unit variance, so the variances sum to the column
		// count: 2.2861 + 0.6706 + 0.0433 = 3.0.
		PCAResults scaled = new PCAEngine().doPCA(m, null, null, true);
		assertArrayEquals(new double[] {2.28610486843, 0.67057393890, 0.04332119267}, scaled.getVariances(), 1e-9);
	}
}
