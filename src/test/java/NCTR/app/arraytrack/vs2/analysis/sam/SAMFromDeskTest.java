package NCTR.app.arraytrack.vs2.analysis.sam;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.analysis.DeskJobs;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.database.TableEdit;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The contents tree's "SAM-Test" on the six sample raw data sets as a two class paired SAM:
 * control SD_C1-3 "Before" and treated SD_T1-3 "After", entered through the class-input dialogs.
 */
public class SAMFromDeskTest {

	/** Selects the rows and adds them to a new group, answering the class-input dialog with that radio. */
	static void addGroup(final SAMSubjectAggregatesDataSetSelectionPanel sel, final TableEdit te, final int from, final int to,
			final boolean before) throws Exception {
		Thread answer = new Thread(() -> {
			try {
				final JDialog dlg = DeskJobs.waitForDialog("Two class paired");
				DeskJobs.onEdt(() -> (before ? SAMClassInputFrame.beforeRadio : SAMClassInputFrame.afterRadio).setSelected(true));
				DeskJobs.press(dlg, "OK");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		answer.start();
		DeskJobs.onEdt(() -> {
			te.setRowSelectionInterval(from, to);
			sel.getAssignToNewGroupAction().actionPerformed(null);
		});
		answer.join(30000);
	}

	/**
	 * d-scores (samr.obj$tt) of R's samr(resp.type = "Two class paired") on x = log2((Cy5 - bg) / (Cy3 - bg))
	 * with y = -1, -2, -3 for SD_C1-3 and 1, 2, 3 for SD_T1-3.
	 */
	@Test
	public void pairedSAMFromTreePopup() throws Exception {
		ArrayTrackDesk desk = DeskJobs.start();
		DeskJobs.selectRawDataSets(desk);
		DeskJobs.clickPopupItem(desk.getDatabaseContentsTree(), "SAM-Test");
		final JInternalFrame fr = DeskFixtureAccess.waitForInternalFrame("Select Dataset Group Assignments for SAM Tests");
		assertNotNull(fr);
		final SAMToxDataSignificanceTestLaunchPanel launch = DeskJobs.find(fr.getContentPane(), SAMToxDataSignificanceTestLaunchPanel.class);
		DeskJobs.onEdt(() -> launch.samMethodsChoice.setSelectedItem(SAMToxDataSignificanceTestLaunchPanel.TWO_CLASS_PAIRED));
		SAMSubjectAggregatesDataSetSelectionPanel sel = DeskJobs.find(fr.getContentPane(), SAMSubjectAggregatesDataSetSelectionPanel.class);
		assertNotNull(sel);
		TableEdit te = sel.getSubjectAggregatesViewer().getTableEditScroller().getTable();
		for (int n = 0; n < 200 && te.getRowCount() < 7; n++)
			Thread.sleep(100);
		// rows 1-6 hold SD_C1, SD_C2, SD_C3, SD_T1, SD_T2, SD_T3
		addGroup(sel, te, 1, 3, true);
		addGroup(sel, te, 4, 6, false);
		DeskJobs.press(fr.getContentPane(), "Next >");
		Thread.sleep(500);
		DeskJobs.press(fr.getContentPane(), "Do Tests");
		SAMSignificanceTestResultsPanel res = null;
		for (int n = 0; n < 400 && res == null; n++) {
			for (JInternalFrame f : desk.getDesktopPane().getAllFrames())
				if (f != fr && res == null)
					res = DeskJobs.find(f.getContentPane(), SAMSignificanceTestResultsPanel.class);
			Thread.sleep(100);
		}
		assertNotNull("SAM results", res);
		List<ISignificanceTestResult> all = res.allTestResults;
		assertEquals(20, all.size());
		assertEquals(16.57098, dScore(all, "Cyp1a1"), 1e-4);
		assertEquals(-57.48090, dScore(all, "Fasn"), 1e-4);
		assertEquals(-0.10271, dScore(all, "Actb"), 1e-4);
	}

	static double dScore(List<ISignificanceTestResult> res, String gene) {
		for (ISignificanceTestResult r : res)
			if (String.valueOf(r.getTestId()).contains("gn=" + gene + ","))
				return ((Number)r.getValue(SAMTestResult.D_SCORE)).doubleValue();
		throw new AssertionError("no result for " + gene);
	}
}
