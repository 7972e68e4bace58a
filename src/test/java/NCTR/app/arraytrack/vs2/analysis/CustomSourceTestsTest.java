package NCTR.app.arraytrack.vs2.analysis;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * "T-Test with custom data options" and "ANOVA with custom data options" on the six sample raw
 * data sets: the data options dialog accepted as offered, the treated hybridizations put in group
 * 1 and the controls in group 2, "Do Tests". Expected p-values from R on the exported values.
 */
public class CustomSourceTestsTest {
	static ArrayTrackDesk desk;

	@BeforeClass
	public static void start() throws Exception {
		desk = DeskJobs.start();
	}

	/** Opens the panel from the popup item, accepting the data options dialog as offered. */
	static JInternalFrame open(String item, String frame_title) throws Exception {
		DeskJobs.selectRawDataSets(desk);
		DeskJobs.clickPopupItem(desk.getDatabaseContentsTree(), item);
		JDialog opts = DeskJobs.waitForDialog("View Options");
		DeskJobs.press(opts, "OK");
		JInternalFrame fr = DeskFixtureAccess.waitForInternalFrame(frame_title);
		assertNotNull(frame_title, fr);
		return fr;
	}

	static double pValueOf(List<ISignificanceTestResult> res, String gene) {
		for (ISignificanceTestResult r : res)
			if (String.valueOf(r.getTestId()).contains(gene))
				return r.getPValue();
		throw new AssertionError("no result for " + gene);
	}

	/**
	 * R: x = log2((Cy5 - bg) / (Cy3 - bg)) per data set; Welch t.test(x[T], x[C]) statistic with the
	 * engine's rounded df, and summary(aov(x ~ group)).
	 */
	@Test
	public void tTestAndAnovaWithCustomDataOptions() throws Exception {
		JInternalFrame fr = open("T-Test with custom data options", "T Test");
		final TTestPanel tt = DeskJobs.find(fr.getContentPane(), TTestPanel.class);
		ToolTreeFileTestsTest.assignColumns(tt.fileColGrpsChooser, null, "{SD_T", "{SD_C");
		DeskJobs.onEdt(() -> tt.doTestsAndShowResultsAsync());
		SignificanceTestResultsPanel res = ToolTreeFileTestsTest.results("T-Test Results");
		assertEquals(20, res.allTestResults.size());
		assertEquals(0.000241906181098, pValueOf(res.allTestResults, "Cyp1a1"), 1e-8);
		assertEquals(0.000215096228525, pValueOf(res.allTestResults, "Scd1"), 1e-8);
		assertEquals(0.789517458102, pValueOf(res.allTestResults, "Actb"), 1e-6);
		fr.dispose();

		fr = open("ANOVA with custom data options", "ANOVA");
		final ANOVAPanel an = DeskJobs.find(fr.getContentPane(), ANOVAPanel.class);
		ToolTreeFileTestsTest.assignColumns(an.fileColGrpsChooser, null, "{SD_T", "{SD_C");
		DeskJobs.onEdt(() -> an.doTestsAndShowResultsAsync());
		res = ToolTreeFileTestsTest.results("ANOVA Results");
		assertEquals(3.1371260904e-05, pValueOf(res.allTestResults, "Cyp1a1"), 1e-9);
		assertEquals(2.68319667604e-05, pValueOf(res.allTestResults, "Scd1"), 1e-9);
		assertEquals(0.789517458102, pValueOf(res.allTestResults, "Actb"), 1e-6);
		fr.dispose();
	}
}
