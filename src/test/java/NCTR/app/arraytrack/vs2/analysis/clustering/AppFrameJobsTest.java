/*
 * Runs HCA, PCA and K-means on small temporary tab files through AppFrame.LoadDataFile. Each test
 * waits for the result window the job adds, then compares that window's results with values from
 * R. The method options are static fields on AppFrame, so each test sets the ones it relies on
 * before building its frame, and values carry over to later tests.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.deskSubMgr.UserManager;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HCA, PCA and K-means of an exported data file, the way ToolsManager.doHCA / doPCA / doKmeans
 * start them (AppFrame.LoadDataFile); results checked against R (hclust, prcomp, kmeans).
 * Needs a display (Xvfb) and, for K-means, R.
 */
public class AppFrameJobsTest {

	/**
	 * Six genes over four samples. g1, g2 and g5 mostly rise across the samples, while g3, g4 and
	 * g6 fall.
	 */
	static final String[][] GENES = {{"g1", "1", "2", "3", "4"}, {"g2", "2", "4", "6", "8.5"}, {"g3", "4", "3", "2", "1"},
		{"g4", "8", "6", "4.2", "2"}, {"g5", "1", "3", "2", "4"}, {"g6", "5", "5.5", "1", "1"}};

	@BeforeClass
	public static void desk() {
		if (ArrayTrackDesk.getSharedInstance() == null)
			new ArrayTrackDesk("ArrayTrackTest") {
				private static final long serialVersionUID = 1L;
				{
					myUserMgr = new UserManager("TESTUSER", true, getAppConfigDir());
				}
			};
	}

	/**
	 * The header is "Gene" followed by S1..Sn, where n is one less than the first row's length.
	 * All rows are assumed to have that length, and at least one row must exist.
	 */
	static File writeData(String[][] rows) throws IOException {
		File f = File.createTempFile("clusterdata", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("Gene");
		for (int j = 1; j < rows[0].length; j++)
			w.write("\tS" + j);
		w.write("\n");
		for (String[] r : rows)
			w.write(String.join("\t", r) + "\n");
		w.close();
		return f;
	}

	/**
	 * Calls the probe up to 300 times, 100 ms apart (about 30 seconds). It fails if every call
	 * returns null.
	 */
	static <T> T waitFor(java.util.concurrent.Callable<T> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = c.call();
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		fail("no result window");
		return null;
	}

	@Test
	public void hcaOfGenesAndSamplesMatchesHclust() throws Exception {
		AppFrame.m_method = Cluster.AVERAGE;
		AppFrame.m_metric = Cluster.PEARSON;
		AppFrame.m_bNormalize = false;
		AppFrame.m_bUseFlagData = false;
		final AppFrame fr = new AppFrame(null, AppFrame.NameOfMethod.HCA_BY_DATASETS);
		// The written file has five columns, Gene then S1-S4, which matches the arguments 1 and
		// 2-5.
		fr.LoadDataFile(writeData(GENES).getPath(), 1, new int[] {2, 3, 4, 5});
		ClusterFrame cf = waitFor(() -> {
			for (Component c : fr.desktop.getComponents())
				if (c instanceof ClusterFrame)
					return (ClusterFrame)c;
			return null;
		});
		// R: hclust(as.dist(1 - cor(t(x))), "average")$order, and the same of cor(x)
		assertArrayEquals(new int[] {6, 3, 4, 5, 1, 2}, cf.m_rowTree.getOrder());
		assertArrayEquals(new int[] {1, 2, 3, 4}, cf.m_colTree.getOrder());
		// The labels stay in file order even though the row tree's order starts at g6.
		assertEquals("g6", cf.m_rowTree.m_rowLabels[5]);
		fr.dispose();
	}

	@Test
	public void pcaOfSamplesMatchesPrcomp() throws Exception {
		AppFrame.m_bAutoscale = false;
		final AppFrame fr = new AppFrame(null, AppFrame.NameOfMethod.PCA);
		fr.LoadDataFile(writeData(GENES).getPath(), 1, new int[] {2, 3, 4, 5}, null, (java.util.List<NCTR.app.arraytrack.vs2.DbDataSetDescr>)null);
		PcaFrame pf = waitFor(() -> fr.m_pcaFrameList.isEmpty() ? null : fr.m_pcaFrameList.get(0));
		// R: prcomp(t(x))$sdev^2; the fourth component has no variance
		assertArrayEquals(new double[] {23.30518481, 2.022437568, 0.007377620907}, pf.m_results.getVariances(), 1e-7);
		assertEquals("S1", pf.m_obsNames[0]);
		pf.dispose();
		fr.dispose();
	}

	@Test
	public void kmeansThroughRMatchesKmeans() throws Exception {
		String[][] pts = {{"a", "1", "1.2"}, {"b", "0.8", "1"}, {"c", "1.1", "0.9"}, {"d", "9", "9.5"}, {"e", "10", "9"},
			{"f", "9.4", "10.2"}, {"g", "1.3", "1.1"}, {"h", "9.8", "9.9"}};
		AppFrame.m_Kmeans_numCenters = 2;
		AppFrame.m_Kmeans_Method = "Hartigan-Wong";
		final AppFrame fr = new AppFrame(null, AppFrame.NameOfMethod.KMEANS);
		fr.LoadDataFile(writeData(pts).getPath(), 1, new int[] {2, 3}, null);
		KmeansFrame kf = waitFor(() -> fr.m_pcaKmeansFrameList.isEmpty() ? null : fr.m_pcaKmeansFrameList.get(0));
		// R: set.seed(1); kmeans(x, 2)$cluster, clusters numbered by ascending mean
		assertArrayEquals(new int[] {1, 1, 1, 2, 2, 2, 1, 2}, kf.m_results.clusters);
		assertArrayEquals(new int[] {4, 4}, kf.m_results.size);
		// Worked by hand: cluster 1 has mean (1.05, 1.05) with squared deviations 0.13 in x and
		// 0.05 in y, for 0.18. Cluster 2 has mean (9.55, 9.65) with 0.59 in x and 0.81 in y, for
		// 1.40.
		assertArrayEquals(new double[] {0.18, 1.40}, kf.m_results.withinss, 1e-9);
		kf.dispose();
		fr.dispose();
	}
}
