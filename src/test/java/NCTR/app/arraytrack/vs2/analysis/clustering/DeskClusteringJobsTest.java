package NCTR.app.arraytrack.vs2.analysis.clustering;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.analysis.DeskJobs;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JDialog;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HCA, PCA and K-means as the user reaches them: the six sample raw data sets selected in the
 * contents tree, the popup's Pattern Discovery item, OK in the options dialog; the data are
 * exported and the AppFrame shows the result. Expected values from R on the exported matrix
 * (the Cy5/Cy3 ratios of the 20 sample genes): hclust(as.dist(1 - cor(x)), "average"),
 * prcomp(t(x)), set.seed(1); kmeans(x, 2).
 */
public class DeskClusteringJobsTest {
	static ArrayTrackDesk desk;

	@BeforeClass
	public static void start() throws Exception {
		desk = DeskJobs.start();
	}

	static <T> T waitFor(Callable<T> c) throws Exception {
		for (int i = 0; i < 400; i++) {
			T t = c.call();
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		fail("no result window");
		return null;
	}

	static AppFrame appFrame(final AppFrame.NameOfMethod m) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof AppFrame && w.isShowing() && ((AppFrame)w).m_Algorithm == m)
					return (AppFrame)w;
			return null;
		});
	}

	static void runFromPopup(String item, String options_title) throws Exception {
		DeskJobs.selectRawDataSets(desk);
		DeskJobs.clickPopupItem(desk.getDatabaseContentsTree(), item);
		JDialog dlg = DeskJobs.waitForDialog(options_title);
		DeskJobs.press(dlg, "OK");
	}

	@Test
	public void hcaOfSampleDataSetsFromPopup() throws Exception {
		AppFrame.m_method = Cluster.AVERAGE;
		AppFrame.m_metric = Cluster.PEARSON;
		runFromPopup("Hierarchical Cluster Analysis", "HCA Options");
		final AppFrame fr = appFrame(AppFrame.NameOfMethod.HCA_BY_DATASETS);
		ClusterFrame cf = waitFor(() -> {
			for (Component c : fr.desktop.getComponents())
				if (c instanceof ClusterFrame)
					return (ClusterFrame)c;
			return null;
		});
		// R: x = log2((Cy5 - bg) / (Cy3 - bg)), genes by data sets
		assertEquals(20, cf.m_rowTree.m_data.length);
		assertEquals(2.1137005, cf.m_rowTree.m_data[0][0], 1e-6);
		assertArrayEquals(new int[] {18, 20, 13, 17, 4, 5, 3, 1, 2, 15, 9, 14, 7, 6, 8, 10, 12, 11, 16, 19}, cf.m_rowTree.getOrder());
		assertArrayEquals(new int[] {5, 4, 6, 1, 2, 3}, cf.m_colTree.getOrder());
		fr.dispose();
	}

	@Test
	public void pcaOfSampleDataSetsFromPopup() throws Exception {
		AppFrame.m_bAutoscale = false;
		runFromPopup("Principal Component Analysis", "PCA Options");
		final AppFrame fr = appFrame(AppFrame.NameOfMethod.PCA);
		PcaFrame pf = waitFor(() -> fr.m_pcaFrameList.isEmpty() ? null : fr.m_pcaFrameList.get(0));
		// R: prcomp(t(x))$sdev^2
		double[] v = pf.m_results.getVariances();
		assertEquals(10.75617412, v[0], 1e-6);
		assertEquals(0.07497986429, v[1], 1e-8);
		assertEquals(0.05880996028, v[2], 1e-8);
		pf.dispose();
		fr.dispose();
	}

	@Test
	public void kmeansOfSampleGenesFromPopup() throws Exception {
		AppFrame.m_Kmeans_numCenters = 2;
		AppFrame.m_Kmeans_Method = "Hartigan-Wong";
		runFromPopup("K-Means", "K-Means Options");
		final AppFrame fr = appFrame(AppFrame.NameOfMethod.KMEANS);
		KmeansFrame kf = waitFor(() -> fr.m_pcaKmeansFrameList.isEmpty() ? null : fr.m_pcaKmeansFrameList.get(0));
		// R: set.seed(1); kmeans(x, 2): the five up-regulated genes against the other fifteen
		int[] size = kf.m_results.size.clone();
		double[] wss = kf.m_results.withinss.clone();
		java.util.Arrays.sort(size);
		java.util.Arrays.sort(wss);
		assertArrayEquals(new int[] {5, 15}, size);
		assertArrayEquals(new double[] {0.2826622533, 35.1050446694}, wss, 1e-6);
		for (int g = 1; g < 5; g++)
			assertEquals(kf.m_results.clusters[0], kf.m_results.clusters[g]);
		assertNotEquals(kf.m_results.clusters[0], kf.m_results.clusters[5]);
		kf.dispose();
		fr.dispose();
	}
}
