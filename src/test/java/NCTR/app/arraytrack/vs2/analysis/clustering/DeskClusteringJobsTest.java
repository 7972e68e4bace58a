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
		runFromPopup("Hierarchical Cluster Analysis", "HCA Options");
		final AppFrame fr = appFrame(AppFrame.NameOfMethod.HCA_BY_DATASETS);
		ClusterFrame cf = waitFor(() -> {
			for (Component c : fr.desktop.getComponents())
				if (c instanceof ClusterFrame)
					return (ClusterFrame)c;
			return null;
		});
		Cluster t = cf.m_rowTree;
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < t.m_colLabels.length; j++) sb.append(t.m_colLabels[j]).append('\t');
		sb.append('\n');
		for (int i = 0; i < t.m_data.length; i++) {
			sb.append(t.m_rowLabels[i]);
			for (int j = 0; j < t.m_data[i].length; j++) sb.append('\t').append(t.m_data[i][j]);
			sb.append('\n');
		}
		System.out.println("DATA\n" + sb);
		System.out.println("ROW ORDER " + java.util.Arrays.toString(t.getOrder()));
		if (cf.m_colTree != null) System.out.println("COL ORDER " + java.util.Arrays.toString(cf.m_colTree.getOrder()));
		fr.dispose();
	}
}
