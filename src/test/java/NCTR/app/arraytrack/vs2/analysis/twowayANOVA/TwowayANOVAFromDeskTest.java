/*
 * Runs the two-way ANOVA job end to end through the desk. It loads the one-channel sample data and
 * reads the experiment's eight hybridization ids in name order. It then selects their raw-data
 * nodes in the contents tree and opens the assignment frame from the popup. Levels of both factors
 * are assigned through the level dialog, and the tests are run. The test finds the result panel in
 * a newly opened frame and compares three genes' p-values with R's.
 */
package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DatabaseContentsTree;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.SampleData;
import NCTR.app.arraytrack.vs2.analysis.DeskJobs;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.database.TableEdit;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * The contents tree's "Two-way ANOVA" on SampleData's eight one-channel data sets in a 2 x 2 design
 * with two data sets per cell: A = SD_Q1-4 / SD_Q5-8, B = SD_Q1,2,5,6 / SD_Q3,4,7,8.
 */
public class TwowayANOVAFromDeskTest {

	/** Selects the rows of these hybridizations and assigns them that level of the factor, answering the level dialog. */
	static void assign(final TwowayANOVAOldToxDataSelectionPanel sel, final List<Long> hyb_ids, final boolean factor_a, final int level)
			throws Exception {
		// The level dialog comes up while the assign action runs on the event thread, so it is
		// answered from this separate thread. The thread is started before the action.
		Thread answer = new Thread(() -> {
			try {
				final JDialog dlg = DeskJobs.waitForDialog("Input");
				// The level number goes into the first text field found in the dialog.
				DeskJobs.onEdt(() -> DeskJobs.find(dlg.getContentPane(), JTextField.class).setText(String.valueOf(level)));
				DeskJobs.press(dlg, "OK");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		answer.start();
		DeskJobs.onEdt(() -> {
			TableEdit te = sel.hybsSelectionPanel.getTableScroller().getTable();
			te.clearSelection();
			// The previous call's selection is cleared first. Then only data rows whose first
			// column holds one of the given hybridization ids are added; the id is read as a
			// BigDecimal.
			for (int r = 0; r < te.getRowCount(); r++)
				if (te.isDataRow(r) && hyb_ids.contains(((BigDecimal)te.getModel().getValueAt(r, 0)).longValue()))
					te.addRowSelectionInterval(r, r);
			(factor_a ? sel.factorA : sel.factorB).setSelected(true);
			sel.getAssignToGroupAction().actionPerformed(null);
		});
		// This waits at most 30 seconds for the answering thread. The test goes on even if the
		// dialog never showed.
		answer.join(30000);
	}

	/** p-values of R's anova(lm(log2(x) ~ g1 + g2 + g1 * g2)) on SampleData.oneChannelIntensity of each gene. */
	@Test
	public void twoByTwoDesignFromTreePopup() throws Exception {
		ArrayTrackDesk desk = DeskJobs.start();
		SampleData.loadOneChannel(desk);
		long exp_id;
		List<Long> hybs = new ArrayList<Long>();
		// Ordering by hybridization name fixes which ids land in each sublist used for the factor
		// levels below.
		PreparedStatement ps = desk.getConnection().prepareStatement("SELECT h.expid, h.hybid FROM Hybridization h, Exp e "
			+ "WHERE h.expid = e.expid AND e.exptitle = ? ORDER BY h.hybname");
		ps.setString(1, SampleData.ONE_CHANNEL_EXP_TITLE);
		ResultSet rs = ps.executeQuery();
		// It stays -1 if the query returns no rows. Otherwise it holds the expid of the last row,
		// and every row belongs to the same titled experiment.
		exp_id = -1;
		while (rs.next()) {
			exp_id = rs.getLong(1);
			hybs.add(rs.getLong(2));
		}
		ps.close();
		assertEquals(8, hybs.size());
		final DatabaseContentsTree tree = desk.getDatabaseContentsTree();
		DeskJobs.onEdt(() -> tree.loadFromDatabase());
		// Polls every 100 ms, up to 20 seconds, until the reloaded tree shows all eight raw-data
		// nodes.
		for (int n = 0; n < 200 && DeskJobs.rawDataSetNodes(tree, exp_id).size() < 8; n++)
			Thread.sleep(100);
		List<DefaultMutableTreeNode> nodes = DeskJobs.rawDataSetNodes(tree, exp_id);
		assertEquals(8, nodes.size());
		DeskJobs.select(tree, nodes);
		DeskJobs.clickPopupItem(tree, "Two-way ANOVA");
		JInternalFrame fr = DeskFixtureAccess.waitForInternalFrame("Select Dataset Group Assignments for Two-way ANOVA");
		assertNotNull(fr);
		TwowayANOVAOldToxDataSelectionPanel sel = DeskJobs.find(fr.getContentPane(), TwowayANOVAOldToxDataSelectionPanel.class);
		assertNotNull(sel);
		TableEdit te = sel.hybsSelectionPanel.getTableScroller().getTable();
		for (int n = 0; n < 200 && te.getRowCount() < 8; n++)
			Thread.sleep(100);
		// Factor A splits the list into the first four and the last four ids. Factor B takes
		// indices 0, 1, 4, 5 against 2, 3, 6, 7. Each A-B cell gets two data sets; for example,
		// A1B1 holds indices 0 and 1.
		assign(sel, hybs.subList(0, 4), true, 1);
		assign(sel, hybs.subList(4, 8), true, 2);
		assign(sel, List.of(hybs.get(0), hybs.get(1), hybs.get(4), hybs.get(5)), false, 1);
		assign(sel, List.of(hybs.get(2), hybs.get(3), hybs.get(6), hybs.get(7)), false, 2);
		DeskJobs.press(fr.getContentPane(), "Next >");
		// A short pause before pressing Do Tests on the page that Next > brings up.
		Thread.sleep(500);
		DeskJobs.press(fr.getContentPane(), "Do Tests");
		TwowayANOVAResultPanel res = null;
		// Polls up to 40 seconds through every frame except the assignment frame for a result
		// panel.
		for (int n = 0; n < 400 && res == null; n++) {
			for (JInternalFrame f : desk.getDesktopPane().getAllFrames())
				if (f != fr && res == null)
					res = DeskJobs.find(f.getContentPane(), TwowayANOVAResultPanel.class);
			Thread.sleep(100);
		}
		assertNotNull("two-way ANOVA results", res);
		assertEquals(20, res.allTestResults.size());
		// p (A), p (B), p (A*B); R's script writes them with formatC(format = "g"), 4 significant digits
		assertP(res.allTestResults, "Cyp1a1", 0.4086737, 0.2024873, 0.4086737);
		assertP(res.allTestResults, "Cyp1a2", 0.58111819, 0.01624635, 0.97921109);
		assertP(res.allTestResults, "Actb", 0.5809091812, 0.0008452969, 0.9910334727);
	}

	static void assertP(List<ISignificanceTestResult> res, String gene, double pa, double pb, double pab) {
		for (ISignificanceTestResult r : res)
			if (String.valueOf(r.getTestId()).contains("gn=" + gene + ",")) {
				// The tolerance is relative, 0.1% of the expected value. So 0.0008452969 allows
				// about ±8.5e-7, in line with R printing 4 significant digits.
				assertEquals(gene, pa, ((Number)r.getValue(TwowayANOVAResult.PVA)).doubleValue(), pa * 1e-3);
				assertEquals(gene, pb, ((Number)r.getValue(TwowayANOVAResult.PVB)).doubleValue(), pb * 1e-3);
				assertEquals(gene, pab, ((Number)r.getValue(TwowayANOVAResult.PVAB)).doubleValue(), pab * 1e-3);
				return;
			}
		fail("no result for " + gene);
	}
}
