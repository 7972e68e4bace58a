package NCTR.app.arraytrack.vs2.analysis;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.cdisc.SubjectAggregatesDataSetSelectionPanel;
import NCTR.database.TableEdit;

import NCTR.app.arraytrack.vs2.SampleData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contents tree's "T-Test/ANOVA" on the six sample raw data sets, grouped by the study's
 * TreatmentGroup column (Control, High) as the user does with "Group By Column".
 */
public class ToxGroupsTestsTest {
	static ArrayTrackDesk desk;

	@BeforeClass
	public static void start() throws Exception {
		desk = DeskJobs.start();
	}

	/** Opens the group assignment frame of the popup item and groups the data sets by that study column. */
	static JInternalFrame groupBy(String item, String frame_title, final String column) throws Exception {
		DeskJobs.selectRawDataSets(desk);
		DeskJobs.clickPopupItem(desk.getDatabaseContentsTree(), item);
		final JInternalFrame fr = DeskFixtureAccess.waitForInternalFrame(frame_title);
		assertNotNull(frame_title, fr);
		final SubjectAggregatesDataSetSelectionPanel sel = DeskJobs.find(fr.getContentPane(), SubjectAggregatesDataSetSelectionPanel.class);
		final TableEdit te = sel.getSubjectAggregatesViewer().getTableEditScroller().getTable();
		for (int n = 0; n < 200 && te.getRowCount() < 7; n++)
			Thread.sleep(100);
		DeskJobs.onEdt(() -> {
			int col = -1;
			for (int c = 0; c < te.getColumnCount(); c++)
				if (te.getColumnName(c).equals(column))
					col = c;
			assertTrue(column, col >= 0);
			te.setColumnSelectionInterval(col, col);
			te.setRowSelectionInterval(1, 1);
			sel.getAssignGroupByColumnAction().actionPerformed(null);
		});
		return fr;
	}

	/** Presses "Next >", then "Do Tests", and waits for the results frame. */
	static SignificanceTestResultsPanel doTests(JInternalFrame fr) throws Exception {
		DeskJobs.press(fr.getContentPane(), "Next >");
		Thread.sleep(500);
		DeskJobs.press(fr.getContentPane(), "Do Tests");
		for (int n = 0; n < 300; n++) {
			for (JInternalFrame f : desk.getDesktopPane().getAllFrames()) {
				SignificanceTestResultsPanel p = f == fr ? null : DeskJobs.find(f.getContentPane(), SignificanceTestResultsPanel.class);
				if (p != null) {
					f.dispose();
					fr.dispose();
					return p;
				}
			}
			Thread.sleep(100);
		}
		fail("no results");
		return null;
	}

	static double pValueOf(List<ISignificanceTestResult> res, String gene) {
		for (ISignificanceTestResult r : res)
			if (String.valueOf(r.getTestId()).contains("gn=" + gene + ","))
				return r.getPValue();
		throw new AssertionError("no result for " + gene);
	}

	/**
	 * Welch t-test of Control against High on x = log2((Cy5 - bg) / (Cy3 - bg)), from R: the t
	 * statistic of t.test with the engine's rounded df, 2*pt(-|t|, round(df)). Then the user's filter
	 * p < 0.001 keeps seven genes (1-4 and 6-8; gene 5 has p = 0.0017) and "Create Sig. Gene List"
	 * writes them into the experiment.
	 */
	@Test
	public void tTestOfTreatmentGroupsAndGeneList() throws Exception {
		Connection conn = desk.getNewConnection();
		try {
			// the experiment's owner gives the user the gene list right, as the privileges editor does
			PreparedStatement ps = conn.prepareStatement("UPDATE Permission SET rights = 'RWNGP' WHERE expid = ?");
			ps.setLong(1, SampleData.expId());
			ps.executeUpdate();
			conn.commit();
		} finally {
			conn.close();
		}
		final SignificanceTestResultsPanel res = doTests(groupBy("T-Test/ANOVA", "Select Dataset Group Assignments for T-Test", "TreatmentGroup"));
		assertEquals(20, res.allTestResults.size());
		assertEquals(0.000241906181098, pValueOf(res.allTestResults, "Cyp1a1"), 1e-8);
		assertEquals(0.000215096228525, pValueOf(res.allTestResults, "Scd1"), 1e-8);
		assertEquals(0.789517458102, pValueOf(res.allTestResults, "Actb"), 1e-6);

		DeskJobs.onEdt(() -> {
			res.alphaRadio.setSelected(true);
			res.alphaText.setText("0.001");
			DeskJobs.button(res, "Apply Filters").doClick();
		});
		assertEquals(7, res.getCurrentTestResults().size());
		DeskJobs.press(res, "Create Sig. Gene List");
		// the table may ask whether its order is the list's rank order
		JDialog dlg = DeskJobs.waitForDialog("");
		if ("Sort Order OK?".equals(dlg.getTitle()))
			DeskJobs.press(dlg, "Yes");
		final JDialog gl = DeskJobs.waitForDialog("Create Gene List");
		DeskJobs.onEdt(() -> DeskJobs.find(gl.getContentPane(), JTextField.class).setText("Treated vs control"));
		DeskJobs.press(gl, "OK");
		DeskJobs.press(DeskJobs.waitForDialog("Success"), "OK");
		conn = desk.getNewConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT genename FROM Significant_Genelist WHERE expid = ? AND genelist_name = ? ORDER BY ranking_order");
			ps.setLong(1, SampleData.expId());
			ps.setString(2, "Treated vs control");
			ResultSet rs = ps.executeQuery();
			List<String> genes = new ArrayList<String>();
			while (rs.next())
				genes.add(rs.getString(1));
			assertEquals(new HashSet<String>(Arrays.asList("Cyp1a1", "Cyp1a2", "Nqo1", "Gsta2", "Scd1", "Fasn", "Acaca")), new HashSet<String>(genes));
			assertEquals(7, genes.size());
		} finally {
			conn.close();
		}
	}

	/** One-way ANOVA of three groups assigned by hand, {C1, C2}, {C3, T1}, {T2, T3}; R: summary(aov(x ~ g)). */
	@Test
	public void anovaOfThreeGroups() throws Exception {
		DeskJobs.selectRawDataSets(desk);
		DeskJobs.clickPopupItem(desk.getDatabaseContentsTree(), "T-Test/ANOVA");
		JInternalFrame fr = DeskFixtureAccess.waitForInternalFrame("Select Dataset Group Assignments for T-Test");
		final SubjectAggregatesDataSetSelectionPanel sel = DeskJobs.find(fr.getContentPane(), SubjectAggregatesDataSetSelectionPanel.class);
		final TableEdit te = sel.getSubjectAggregatesViewer().getTableEditScroller().getTable();
		for (int n = 0; n < 200 && te.getRowCount() < 7; n++)
			Thread.sleep(100);
		DeskJobs.onEdt(() -> {
			// rows 1-6 hold SD_C1, SD_C2, SD_C3, SD_T1, SD_T2, SD_T3
			for (int g = 0; g < 3; g++) {
				te.setRowSelectionInterval(1 + 2 * g, 2 + 2 * g);
				sel.getAssignToNewGroupAction().actionPerformed(null);
			}
		});
		SignificanceTestResultsPanel res = doTests(fr);
		assertEquals(0.238869476149, pValueOf(res.allTestResults, "Cyp1a1"), 1e-7);
		assertEquals(0.132512164121, pValueOf(res.allTestResults, "Scd1"), 1e-7);
		assertEquals(0.343129751695, pValueOf(res.allTestResults, "Actb"), 1e-7);
	}
}
