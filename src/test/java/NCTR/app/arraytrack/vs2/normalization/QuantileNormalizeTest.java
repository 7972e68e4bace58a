package NCTR.app.arraytrack.vs2.normalization;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DatabaseContentsTree;
import NCTR.app.arraytrack.vs2.SampleData;
import NCTR.app.arraytrack.vs2.analysis.DeskJobs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * The contents tree's "Normalize" with the one-channel method QUANTILE on SampleData's eight
 * one-channel raw data sets (a batch, as the method needs).
 */
public class QuantileNormalizeTest {

	/** R: rowMeans(apply(x, 2, sort)) of the 20 x 8 one-channel intensities. */
	static final double[] R_MEANS = {127.875, 229.375, 323.5, 415, 516.5, 618, 715, 816.5, 918, 1015, 1129, 1230.5, 1327.5,
		1429, 1530.5, 1627.5, 1729, 1830.5, 1927.5, 2029};

	/** The one-channel experiment's raw data set nodes, after the tree is reloaded to show them. */
	static List<DefaultMutableTreeNode> oneChannelNodes(ArrayTrackDesk desk, long exp_id) throws Exception {
		final DatabaseContentsTree tree = desk.getDatabaseContentsTree();
		DeskJobs.onEdt(() -> tree.loadFromDatabase());
		for (int n = 0; n < 200 && DeskJobs.rawDataSetNodes(tree, exp_id).size() < 8; n++)
			Thread.sleep(100);
		return DeskJobs.rawDataSetNodes(tree, exp_id);
	}

	/**
	 * Every data set gets the same distribution: the value at rank r is the mean of the eight data
	 * sets' r-th smallest intensities (worked out by hand in R from SampleData.oneChannelIntensity:
	 * sort each column, rowMeans, put back by rank). Spot 1 of SD_Q8 ranks third there, so it gets the
	 * third mean while spot 1 of the others gets the first.
	 */
	@Test
	public void quantileGivesEveryDataSetTheMeanDistribution() throws Exception {
		ArrayTrackDesk desk = DeskJobs.start();
		long[] ards = SampleData.loadOneChannel(desk);
		long exp_id;
		Connection conn = desk.getNewConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT expid FROM Exp WHERE exptitle = ?");
			ps.setString(1, SampleData.ONE_CHANNEL_EXP_TITLE);
			ResultSet rs = ps.executeQuery();
			rs.next();
			exp_id = rs.getLong(1);
			// the experiment's owner gives the user the normalize right, as the privileges editor does
			ps = conn.prepareStatement("UPDATE Permission SET rights = 'RWNGP' WHERE expid = ?");
			ps.setLong(1, exp_id);
			ps.executeUpdate();
			conn.commit();
		} finally {
			conn.close();
		}
		List<DefaultMutableTreeNode> nodes = oneChannelNodes(desk, exp_id);
		assertEquals(8, nodes.size());
		DeskJobs.select(desk.getDatabaseContentsTree(), nodes);
		DeskJobs.clickPopupItem(desk.getDatabaseContentsTree(), "Normalize");
		final JDialog dlg = DeskJobs.waitForDialog("Select Normalization Method");
		DeskJobs.onEdt(() -> {
			JComboBox<?> methods = DeskJobs.find(dlg.getContentPane(), JComboBox.class);
			for (int i = 0; i < methods.getItemCount(); i++)
				if (((NormMethodDescr)methods.getItemAt(i)).methodName().equals("QUANTILE"))
					methods.setSelectedIndex(i);
		});
		DeskJobs.press(dlg, "OK");
		JDialog done = DeskJobs.waitForDialog("Normalizations Finished");
		String msg = String.valueOf(DeskJobs.find(done.getContentPane(), javax.swing.JOptionPane.class).getMessage());
		DeskJobs.press(done, "OK");
		assertEquals("Normalization finished successfully.", msg);
		conn = desk.getNewConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT i.intensity1 FROM Intensity i, Normalization n, Spot s WHERE i.normid = n.normid "
				+ "AND i.spotid = s.spotid AND n.arrayrawdataid = ? AND n.normmethod = 'QUANTILE' ORDER BY s.pos_row, s.pos_col");
			for (int h = 0; h < 8; h++) {
				ps.setLong(1, ards[h]);
				ResultSet rs = ps.executeQuery();
				double[] v = new double[20];
				int i = 0;
				while (rs.next())
					v[i++] = rs.getDouble(1);
				assertEquals(20, i);
				double[] want = R_MEANS.clone();
				if (h == 7) {
					want[0] = R_MEANS[2];
					want[1] = R_MEANS[0];
					want[2] = R_MEANS[1];
				}
				assertArrayEquals("SD_Q" + (h + 1), want, v, 1e-6);
			}
		} finally {
			conn.close();
		}
	}
}
