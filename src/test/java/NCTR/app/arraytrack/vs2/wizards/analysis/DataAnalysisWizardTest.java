/*
 * Drives the desk's data analysis wizard end to end on the sample data and checks the numbers in
 * two of its result views. The one-time setup gives the sample experiment the microbial owner,
 * stores a four-gene list for it and reloads the contents tree, then waits until the desk reports
 * readable gene lists. wizardAtAnalysisPage finds the toolbar button by its action command and
 * clicks through the experiment and hybridization pages by selecting all rows of the showing
 * tables. The test then reads the Gene Presence table and the Gene Difference matrix and compares
 * every cell with counts worked out from the sample flags.
 */
package NCTR.app.arraytrack.vs2.wizards.analysis;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.SampleData;
import NCTR.app.arraytrack.vs2.analysis.DeskJobs;
import NCTR.database.TableEdit;

import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Gene presence and gene difference from the analysis wizard (toolbar "Analysis"): the sample
 * experiment, all six hybridizations, then "Gene List" / "Gene Diff". The wizard offers these two
 * for experiments of the microbial database, so the sample experiment is given that owner. By hand
 * from the sample flags: spot 20 (Sod1) is flagged absent everywhere, spot 19 (Cat) is flagged on
 * SD_T1, SD_T3 and SD_C2, every other spot is present in all six data sets.
 */
public class DataAnalysisWizardTest {
	/**
	 * Started once for the class and shared by the setup, the helpers and the test.
	 */
	static ArrayTrackDesk desk;

	@BeforeClass
	public static void start() throws Exception {
		desk = DeskJobs.start();
		Connection conn = desk.getNewConnection();
		// The update and both inserts run on one connection and take effect together at the
		// commit; the finally closes the connection even when the row-count assert fails.
		try {
			PreparedStatement ps = conn.prepareStatement("UPDATE Exp SET ownerid = 'MICROBIAL_DATABASE' WHERE expid = ?");
			ps.setLong(1, SampleData.expId());
			ps.executeUpdate();
			// a gene list of the experiment (Ttr, Tf, Cat, Sod1), as "Create Sig. Gene List" writes it
			ps = conn.prepareStatement("INSERT INTO Significant_genelist_file (genelist_name, expid, description, group_name) VALUES (?, ?, ?, ?)");
			ps.setString(1, "Last four");
			ps.setLong(2, SampleData.expId());
			ps.setString(3, "");
			ps.setString(4, "");
			ps.executeUpdate();
			// Copies the spots of row 4 from column 2 onwards, using the spot id as the ranking
			// order; the assert below requires exactly four, because the Gene Diff expectations
			// assume this list.
			ps = conn.prepareStatement("INSERT INTO Significant_Genelist (genelist_name, expid, spotid, genename, ranking_order) "
				+ "SELECT ?, ?, spotid, genename, spotid FROM Spot WHERE arraytypename = ? AND spotid IN "
				+ "(SELECT spotid FROM Spot WHERE arraytypename = ? AND pos_row = 4 AND pos_col >= 2)");
			ps.setString(1, "Last four");
			ps.setLong(2, SampleData.expId());
			ps.setString(3, SampleData.ARRAY_TYPE);
			ps.setString(4, SampleData.ARRAY_TYPE);
			assertEquals(4, ps.executeUpdate());
			conn.commit();
		} finally {
			conn.close();
		}
		// The tree reload runs on the event thread, but the gene lists arrive later, so the loop
		// polls up to 100 times at 100 ms (about 10 s); it does not fail if the lists never
		// appear.
		SwingUtilities.invokeAndWait(() -> desk.getDatabaseContentsTree().loadFromDatabase());
		for (int n = 0; n < 100 && (desk.getReadableGeneLists() == null || desk.getReadableGeneLists().isEmpty()); n++)
			Thread.sleep(100);
	}

	/**
	 * Depth-first search for the first button that is on screen and whose text equals text
	 * exactly; hidden buttons with the same text are skipped, and null means none yet, which
	 * callers use for polling.
	 */
	static AbstractButton showing(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && k.isShowing() && text.equals(((AbstractButton)k).getText()))
				return (AbstractButton)k;
			if (k instanceof Container) {
				AbstractButton b = showing((Container)k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Opens the wizard from the contents tree's toolbar and goes to its analysis page. */
	static JInternalFrame wizardAtAnalysisPage() throws Exception {
		// A one-element array, because the lambda below needs an effectively final holder for a
		// value assigned in the loop.
		final AbstractButton[] open = new AbstractButton[1];
		List<Component> todo = new ArrayList<Component>();
		todo.add(desk);
		// Breadth-first walk of the whole desk; the last button with the action command wins, and
		// if none is found the click below fails on null.
		while (!todo.isEmpty()) {
			Component k = todo.remove(0);
			if (k instanceof AbstractButton && "analysis wizard".equals(((AbstractButton)k).getActionCommand()))
				open[0] = (AbstractButton)k;
			if (k instanceof Container)
				for (Component x : ((Container)k).getComponents())
					todo.add(x);
		}
		SwingUtilities.invokeAndWait(() -> open[0].doClick());
		final JInternalFrame wf = DeskFixtureAccess.waitForInternalFrame("Data Analysis Wizard");
		// Two passes, one per page: wait up to 10 s for a showing TableEdit with more than one
		// row, pause 300 ms, then select every row of each showing table and press Next on the
		// event thread.
		for (int step = 0; step < 2; step++) {
			// the experiment, then its hybridizations
			for (int n = 0; n < 100; n++) {
				TableEdit te = DeskJobs.find(wf.getContentPane(), TableEdit.class);
				if (te != null && te.isShowing() && te.getRowCount() > 1)
					break;
				Thread.sleep(100);
			}
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> {
				for (TableEdit te : tables(wf.getContentPane()))
					if (te.isShowing())
						te.selectAll();
				showing(wf.getContentPane(), "Next").doClick();
			});
		}
		// Returns even if "Gene List" never appears; the test's assertNotNull reports that case.
		for (int n = 0; n < 100 && showing(wf.getContentPane(), "Gene List") == null; n++)
			Thread.sleep(100);
		return wf;
	}

	/**
	 * Collects every TableEdit at any depth, whether showing or not; the caller filters on
	 * isShowing.
	 */
	static List<TableEdit> tables(Container c) {
		List<TableEdit> l = new ArrayList<TableEdit>();
		for (Component k : c.getComponents()) {
			if (k instanceof TableEdit)
				l.add((TableEdit)k);
			if (k instanceof Container)
				l.addAll(tables((Container)k));
		}
		return l;
	}

	@Test
	public void genePresenceAndGeneDifference() throws Exception {
		final JInternalFrame wf = wizardAtAnalysisPage();
		final AbstractButton gene_list = showing(wf.getContentPane(), "Gene List");
		assertNotNull("Gene List button", gene_list);
		// invokeLater queues the click without waiting, so the test thread goes on to wait for the
		// view.
		SwingUtilities.invokeLater(() -> gene_list.doClick());
		JInternalFrame pf = DeskFixtureAccess.waitForInternalFrame("Gene Presence");
		assertNotNull("gene presence view", pf);
		JTable t = DeskJobs.find(pf.getContentPane(), JTable.class);
		assertEquals(20, t.getRowCount());
		// The last column holds the count; the other cells are joined with a trailing space each,
		// so "Cat " matches the gene Cat but not a longer name beginning with Cat. Expected: Sod1
		// 0, Cat 6 − 3 flagged sets = 3, every other spot 6.
		int count_col = t.getColumnCount() - 1;
		for (int r = 0; r < t.getRowCount(); r++) {
			String row = "";
			for (int c = 0; c < count_col; c++)
				row += t.getValueAt(r, c) + " ";
			int expected = row.contains("Sod1") ? 0 : row.contains("Cat ") ? 3 : 6;
			assertEquals(row, expected, ((Number)t.getValueAt(r, count_col)).intValue());
		}
		pf.dispose();

		final AbstractButton gene_diff = showing(wf.getContentPane(), "Gene Diff");
		assertNotNull("Gene Diff button", gene_diff);
		SwingUtilities.invokeLater(() -> gene_diff.doClick());
		final JDialog gl = DeskJobs.waitForDialog("Select Gene List");
		// Selects the item containing "Last four"; if several match, the last one wins.
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> c = DeskJobs.find(gl.getContentPane(), JComboBox.class);
			for (int i = 0; i < c.getItemCount(); i++)
				if (String.valueOf(c.getItemAt(i)).contains("Last four"))
					c.setSelectedIndex(i);
		});
		DeskJobs.press(gl, "OK");
		JInternalFrame df = DeskFixtureAccess.waitForInternalFrame("Gene Difference");
		assertNotNull("gene difference view", df);
		final JTable[] m = new JTable[1];
		// Polls up to 10 s, looking the table up again on each pass, until it has rows.
		for (int n = 0; n < 100 && (m[0] == null || m[0].getRowCount() == 0); n++) {
			m[0] = DeskJobs.find(df.getContentPane(), JTable.class);
			Thread.sleep(100);
		}
		// present in row's data set and absent in column's; the diagonal counts the present genes
		int n = m[0].getRowCount();
		// One row and one column per hybridization; column 0 holds the row's label, so matrix
		// column j is table column j + 1 and its name identifies the hybridization.
		assertEquals(6, n);
		for (int i = 0; i < n; i++) {
			String hi = String.valueOf(m[0].getValueAt(i, 0));
			// cat_i is true when Cat is present in the row's data set. Of the four listed genes,
			// Sod1 is always absent and Ttr and Tf are always present, so the diagonal is 3 or 2,
			// and only Cat can differ: an unflagged row against an SD_T1 column gives 1, the
			// reverse gives 0.
			boolean cat_i = !(hi.contains("SD_T1") || hi.contains("SD_T3") || hi.contains("SD_C2"));
			for (int j = 0; j < n; j++) {
				String hj = m[0].getColumnName(j + 1);
				boolean cat_j = !(hj.contains("SD_T1") || hj.contains("SD_T3") || hj.contains("SD_C2"));
				int expected = i == j ? (cat_i ? 3 : 2) : (cat_i && !cat_j ? 1 : 0);
				assertEquals(hi + " / " + hj, expected, ((Number)m[0].getValueAt(i, j + 1)).intValue());
			}
		}
		df.dispose();
		wf.dispose();
	}
}
