package NCTR.app.arraytrack.vs2.normalization;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.SampleData;
import NCTR.app.arraytrack.vs2.analysis.DeskJobs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contents tree's "Normalize" on a sample raw data set with each two-channel method of
 * NORMMETHOD (its parameters as the table gives them), written into the database; each result
 * checked against the method's definition worked out by hand from the raw rows.
 */
public class NormalizeFromDeskTest {
	static ArrayTrackDesk desk;
	static long[] ardIds;

	@BeforeClass
	public static void start() throws Exception {
		desk = DeskJobs.start();
		ardIds = SampleData.rawDataSetIds(desk);
		// the experiment's owner gives the user the normalize right, as the privileges editor does
		Connection conn = desk.getNewConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("UPDATE Permission SET rights = 'RWNGP' WHERE expid = ?");
			ps.setLong(1, SampleData.expId());
			ps.executeUpdate();
			conn.commit();
		} finally {
			conn.close();
		}
	}

	/** Spot id -> {intensity1, intensity2, background1, background2, flag}. */
	static TreeMap<Long, double[]> rows(String sql, long id) throws Exception {
		TreeMap<Long, double[]> m = new TreeMap<Long, double[]>();
		Connection conn = desk.getNewConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				m.put(rs.getLong(1), new double[] {rs.getDouble(2), rs.getDouble(3), rs.getDouble(4), rs.getDouble(5), rs.getDouble(6)});
		} finally {
			conn.close();
		}
		return m;
	}

	static TreeMap<Long, double[]> raw(int hyb_ix) throws Exception {
		return rows("SELECT spotid, intensity1, intensity2, background1, background2, flag FROM RawIntensity WHERE arrayrawdataid = ?", ardIds[hyb_ix]);
	}

	/** Normalizes the raw data set of that hybridization from the tree popup; returns the INTENSITY rows written. */
	static TreeMap<Long, double[]> normalize(int hyb_ix, final String method_name, int... ref_hyb_ixs) throws Exception {
		// the data set and any reference data sets are selected in the tree; the references are then
		// highlighted in the method dialog and left out of the normalization
		List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
		for (DefaultMutableTreeNode n : DeskJobs.rawDataSetNodes(desk.getDatabaseContentsTree(), SampleData.expId())) {
			long ard = DeskJobs.call(n, "getArrayRawDataId");
			if (ard == ardIds[hyb_ix])
				nodes.add(n);
			for (int r : ref_hyb_ixs)
				if (ard == ardIds[r])
					nodes.add(n);
		}
		DeskJobs.select(desk.getDatabaseContentsTree(), nodes);
		DeskJobs.clickPopupItem(desk.getDatabaseContentsTree(), "Normalize");
		final JDialog dlg = DeskJobs.waitForDialog("Select Normalization Method");
		final List<String> refs = new ArrayList<String>();
		for (int r : ref_hyb_ixs)
			refs.add(SampleData.HYB_NAMES[r]);
		DeskJobs.onEdt(() -> {
			JComboBox<?> methods = DeskJobs.find(dlg.getContentPane(), JComboBox.class);
			for (int i = 0; i < methods.getItemCount(); i++)
				if (((NormMethodDescr)methods.getItemAt(i)).methodName().equals(method_name))
					methods.setSelectedIndex(i);
			assertEquals(method_name, ((NormMethodDescr)methods.getSelectedItem()).methodName());
			JList<?> aux = DeskJobs.find(dlg.getContentPane(), JList.class);
			List<Integer> sel = new ArrayList<Integer>();
			for (int i = 0; i < aux.getModel().getSize(); i++)
				for (String h : refs)
					if (aux.getModel().getElementAt(i).toString().contains(h))
						sel.add(i);
			aux.setSelectedIndices(sel.stream().mapToInt(Integer::intValue).toArray());
			if (!refs.isEmpty())
				DeskJobs.button(dlg.getContentPane(), "Exclude reference datasets from being normalized").setSelected(true);
		});
		DeskJobs.press(dlg, "OK");
		JDialog done = DeskJobs.waitForDialog("Normalizations Finished");
		String msg = String.valueOf(DeskJobs.find(done.getContentPane(), javax.swing.JOptionPane.class).getMessage());
		DeskJobs.press(done, "OK");
		assertTrue(msg, msg.startsWith("1 successes, no errors"));
		Connection conn = desk.getNewConnection();
		long norm_id;
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT MAX(normid) FROM Normalization WHERE arrayrawdataid = ? AND normmethod = ?");
			ps.setLong(1, ardIds[hyb_ix]);
			ps.setString(2, method_name);
			ResultSet rs = ps.executeQuery();
			rs.next();
			norm_id = rs.getLong(1);
		} finally {
			conn.close();
		}
		return rows("SELECT spotid, intensity1, intensity2, background1, background2, flag FROM Intensity WHERE normid = ?", norm_id);
	}

	static double median(List<Double> v) {
		Collections.sort(v);
		int n = v.size();
		return n % 2 == 1 ? v.get(n / 2) : (v.get(n / 2 - 1) + v.get(n / 2)) / 2;
	}

	static List<Double> unflagged(TreeMap<Long, double[]> m, int col) {
		List<Double> v = new ArrayList<Double>();
		for (double[] r : m.values())
			if (r[4] >= 0)
				v.add(r[col]);
		return v;
	}

	/** Unflagged spots' ln(ch1/ch2) after bg subtraction minus R's lowess(A, M, f = 0.3, iter = 3) fit, SD_T1 spots 1-18. */
	static final double[] R_LOWESS_RESIDUALS = {1.476517991, 0, 0, 0, 1.426061144, -8.074456688e-05, 5.383505505e-04, -4.485475550e-04,
		0, 0, 0, 4.099586765e-02, -4.450823489e-02, 3.904645689e-02, -4.533333739e-02, 7.524026818e-02, 1.030310067e-02, -3.528071862e-02};

	@Test
	public void channelScalingBringsMedianOfUnflaggedSpotsToTarget() throws Exception {
		TreeMap<Long, double[]> n = normalize(0, "CHANNEL_SCALING");
		assertEquals(raw(0).size(), n.size());
		assertEquals(1000, median(unflagged(n, 0)), 1e-3);
		assertEquals(1000, median(unflagged(n, 1)), 1e-3);
	}

	@Test
	public void ratioOfSumsAndGenePixBalanceTheChannels() throws Exception {
		// ratio of sums: the unflagged channel sums become equal
		TreeMap<Long, double[]> n = normalize(1, "RATIO_OF_SUMS");
		double s1 = 0, s2 = 0;
		for (double v : unflagged(n, 0)) s1 += v;
		for (double v : unflagged(n, 1)) s2 += v;
		assertEquals(s1, s2, 1e-3);
		// GenePix: the geometric mean of the unflagged ratios becomes 1
		n = normalize(1, "GENEPIX");
		double log_sum = 0;
		int k = 0;
		for (double[] r : n.values())
			if (r[4] >= 0) {
				log_sum += Math.log(r[0] / r[1]);
				k++;
			}
		assertEquals(0, log_sum / k, 1e-6);
	}

	@Test
	public void lowessRemovesTheFitOfRsLowess() throws Exception {
		TreeMap<Long, double[]> n = normalize(0, "LOWESS");
		List<double[]> un = new ArrayList<double[]>();
		for (double[] r : n.values())
			if (r[4] >= 0)
				un.add(r);
		assertEquals(R_LOWESS_RESIDUALS.length, un.size());
		for (int i = 0; i < un.size(); i++)
			assertEquals("spot " + (i + 1), R_LOWESS_RESIDUALS[i], Math.log(un.get(i)[0] / un.get(i)[1]), 1e-4);
		// channel scaling first changes M and A by constants only, so the residuals stay R's
		n = normalize(0, "LINEAR_AND_LOWESS");
		int i = 0;
		for (double[] r : n.values())
			if (r[4] >= 0)
				assertEquals(R_LOWESS_RESIDUALS[i++], Math.log(r[0] / r[1]), 1e-4);
	}

	@Test
	public void referenceAverageDividesByGeometricMeanOfReferences() throws Exception {
		TreeMap<Long, double[]> n = normalize(0, "REFERENCE_AVERAGE", 3, 4, 5);
		TreeMap<Long, double[]> t = raw(0), c1 = raw(3), c2 = raw(4), c3 = raw(5);
		for (long spot : new long[] {1, 6, 12}) {
			for (int ch = 0; ch < 2; ch++) {
				double ref = Math.cbrt((c1.get(spot)[ch] - c1.get(spot)[ch + 2]) * (c2.get(spot)[ch] - c2.get(spot)[ch + 2])
					* (c3.get(spot)[ch] - c3.get(spot)[ch + 2]));
				assertEquals((t.get(spot)[ch] - t.get(spot)[ch + 2]) / ref, n.get(spot)[ch], 1e-5);
			}
		}
	}

	/**
	 * The tool tree's "Ratio of sums" node: the user picks the raw data set SD_C1 in the data source
	 * dialog and accepts the method; the unflagged channel sums of the written data are equal.
	 */
	@Test
	public void toolTreeMethodNodeNormalizesChosenDataSet() throws Exception {
		NCTR.app.arraytrack.vs2.analysis.ToolTreeFileTestsTest.clickToolNode(desk, "Ratio of sums");
		final JDialog src = DeskJobs.waitForDialog("Choose Data Source");
		NCTR.database.TableEdit te = null;
		for (int n = 0; n < 100; n++) {
			te = DeskJobs.find(src.getContentPane(), NCTR.database.TableEdit.class);
			if (te != null && te.getRowCount() > 6)
				break;
			Thread.sleep(100);
		}
		final NCTR.database.TableEdit table = te;
		DeskJobs.onEdt(() -> {
			for (int r = 0; r < table.getRowCount(); r++)
				for (int c = 0; c < table.getColumnCount(); c++)
					if ("SD_C1".equals(String.valueOf(table.getValueAt(r, c))))
						table.setRowSelectionInterval(r, r);
		});
		DeskJobs.press(src, "OK");
		JDialog dlg = DeskJobs.waitForDialog("Select Normalization Method");
		DeskJobs.press(dlg, "OK");
		JDialog done = DeskJobs.waitForDialog("Normalizations Finished");
		String msg = String.valueOf(DeskJobs.find(done.getContentPane(), javax.swing.JOptionPane.class).getMessage());
		DeskJobs.press(done, "OK");
		assertTrue(msg, msg.startsWith("1 successes, no errors"));
		Connection conn = desk.getNewConnection();
		long norm_id;
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT MAX(normid) FROM Normalization WHERE arrayrawdataid = ? AND normmethod = ?");
			ps.setLong(1, ardIds[3]);
			ps.setString(2, "RATIO_OF_SUMS");
			ResultSet rs = ps.executeQuery();
			rs.next();
			norm_id = rs.getLong(1);
		} finally {
			conn.close();
		}
		TreeMap<Long, double[]> n = rows("SELECT spotid, intensity1, intensity2, background1, background2, flag FROM Intensity WHERE normid = ?", norm_id);
		double s1 = 0, s2 = 0;
		for (double v : unflagged(n, 0)) s1 += v;
		for (double v : unflagged(n, 1)) s2 += v;
		assertEquals(20, n.size());
		assertEquals(s1, s2, 1e-3);
	}
}
