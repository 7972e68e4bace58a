/*
 * Imports raw intensity data for one hybridization and checks the stored rows.
 * importsDataSetForOneHyb works through the database tree: it right-clicks the hybridization row,
 * picks Import data, fills the Select Files dialog, assigns columns with
 * HTImporterWizardTest.chooseColumns, then queries ArrayRawData and RawIntensity.
 * reportsBadNumberLine calls IntensityDataImporter.insertData directly on a connection that it
 * rolls back afterwards. The other import tests share the static helpers HDR, cols and hybId, and
 * the column indexes in cols follow the order of HDR.
 */
package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTypeImportTest;
import NCTR.app.arraytrack.vs2.DatabaseContentsTree;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.FileColumnSelections;
import NCTR.app.arraytrack.vs2.SampleData;
import NCTR.util.FileColumnsChooserDialog;

/**
 * I-1: raw intensity data for one hybridization through IntensityDataImporter, from the tree's
 * "Import data".
 */
public class IntensityDataImporterTest {
	/**
	 * Holds the files that write creates, in a fresh folder for each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Eight tab-separated columns: two spot coordinates, each channel's intensity and background,
	 * a flag and a p-value.
	 */
	static final String HDR = "Row\tCol\tCy5\tCy5_Bkg\tCy3\tCy3_Bkg\tFlag\tPValue";

	/** From the hybridization's "Import data" in the database tree: files, column choices, commit. */
	@Test
	public void importsDataSetForOneHyb() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		// The returned id is the sample experiment's, whose hybridization SD_C1 receives the new
		// data set.
		long exp_id = SampleData.load(desk);
		long hyb_id = hybId(desk.getConnection(), exp_id, "SD_C1");
		// 20 spots with Cy5 at 1100 + i and Cy3 at 900 + i; only spot 0 carries flag A, which the
		// checks below expect stored as -30 in flag and as A in flag_orig.
		StringBuilder data = new StringBuilder("Scanner output v1\nDate 01/02/2010\n" + HDR + "\n");
		for (int i = 0; i < 20; i++)
			data.append(i / 5 + 1).append('\t').append(i % 5 + 1).append('\t').append(1100 + i).append("\t50\t")
			    .append(900 + i).append("\t40\t").append(i == 0 ? "A" : "P").append("\t0.01\n");
		final File f = write("rescan.txt", data.toString());
		final File settings = write("scan.ini", "gain=600\n");

		final DatabaseContentsTree tree = ArrayTypeImportTest.find(desk.getContentPane(), DatabaseContentsTree.class);
		// Reloads the tree so that it lists the loaded sample data before rightClick searches it.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { tree.loadFromDatabase(); } });
		final JPopupMenu popup = rightClick(tree, "SD_C1");
		// Queued without waiting, since the menu item opens the Select Files dialog that is
		// awaited next.
		SwingUtilities.invokeLater(new Runnable() { public void run() { item(popup, "Import data").doClick(); } });
		final JDialog files = ArrayTypeImportTest.waitForDialog("Select Files");
		assertNotNull(files);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// textFields collects the fields depth-first in component order, which the indexes
				// below rely on; fields 1 and 2 stay empty.
				List<JTextField> fields = textFields(files, new ArrayList<JTextField>());
				fields.get(0).setText(f.getPath());     // Data File
				fields.get(3).setText(settings.getPath()); // Settings File (optional)
				fields.get(4).setText("rescan");         // Dataset Description
				ArrayTypeImportTest.button(files, "OK").doClick();
			}
		});
		final JDialog cc = ArrayTypeImportTest.waitForDialog("Choose Columns");
		assertNotNull(cc);
		HTImporterWizardTest.chooseColumns((FileColumnsChooserDialog)cc);
		final JDialog ok = ArrayTypeImportTest.waitForDialog("Success");
		assertNotNull(ok);
		HTImporterWizardTest.press(ok, "OK");

		// The description rescan picks out the new data set among any others SD_C1 already has.
		PreparedStatement ps = desk.getConnection().prepareStatement("SELECT a.arrayrawdataid, a.rawdatafilename, a.settingsfilename, "
				+ "a.hasbackground FROM ArrayRawData a, Image i WHERE a.imageid = i.imageid AND i.hybid = ? AND a.description = 'rescan'");
		ps.setLong(1, hyb_id);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		long ard_id = rs.getLong(1);
		// Only the file names are stored, not the paths, and hasbackground is Y because background
		// columns were assigned.
		assertEquals("rescan.txt", rs.getString(2));
		assertEquals("scan.ini", rs.getString(3));
		assertEquals("Y", rs.getString(4));
		ps.close();
		// Ordered by spot row and column, so the n-th row is data line n of the file.
		ps = desk.getConnection().prepareStatement("SELECT r.intensity1, r.intensity2, r.background1, r.flag, r.flag_orig, r.pvalue "
				+ "FROM RawIntensity r, Spot s WHERE r.spotid = s.spotid AND r.arrayrawdataid = ? ORDER BY s.pos_row, s.pos_col");
		ps.setLong(1, ard_id);
		rs = ps.executeQuery();
		int n = 0;
		while (rs.next()) {
			// For example, n = 3 expects intensity1 1103, intensity2 903 and background1 50.
			assertEquals(1100 + n, rs.getDouble(1), 0);
			assertEquals(900 + n, rs.getDouble(2), 0);
			assertEquals(50, rs.getDouble(3), 0);
			assertEquals(n == 0 ? -30 : 0, rs.getInt(4));
			assertEquals(n == 0 ? "A" : "P", rs.getString(5));
			assertEquals(0.01, rs.getDouble(6), 1e-6);
			n++;
		}
		// All 20 data lines are stored.
		assertEquals(20, n);
		ps.close();
	}

	/** Right-clicks the tree row of that hybridization; returns the popup menu. */
	static JPopupMenu rightClick(final DatabaseContentsTree tree, final String hyb_name) throws Exception {
		// A one-element array lets the Runnable on the event thread hand the popup back to this
		// thread.
		final JPopupMenu[] pm = new JPopupMenu[1];
		// Up to 50 tries, 100 ms apart, because the row or its popup may not be present on the
		// first try.
		for (int k = 0; k < 50 && pm[0] == null; k++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// getRowCount grows as rows expand, so this loop also reaches nested nodes.
					for (int r = 0; r < tree.getRowCount(); r++) tree.expandRow(r);
					for (int r = 0; r < tree.getRowCount(); r++) {
						// Nodes render as HTML, so the match is the name after <html><body>
						// followed by a space; the space keeps SD_C1 from matching a longer name
						// that starts with it.
						if (tree.getPathForRow(r).getLastPathComponent().toString().startsWith("<html><body>" + hyb_name + " ")) {
							Rectangle b = tree.getRowBounds(r);
							// A right-button press is sent straight to the tree's mousePressed
							// handler, 5 pixels inside the row.
							tree.mousePressed(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
									InputEvent.BUTTON3_DOWN_MASK, b.x + 5, b.y + 5, 1, true, MouseEvent.BUTTON3));
							// Looks for the popup in every window's layered pane first, then
							// inside the tree itself.
							for (Window w : Window.getWindows()) {
								if (!(w instanceof RootPaneContainer)) continue;
								JPopupMenu p = ArrayTypeImportTest.find(((RootPaneContainer)w).getLayeredPane(), JPopupMenu.class);
								if (p != null && p.isShowing()) pm[0] = p;
							}
							if (pm[0] == null) pm[0] = ArrayTypeImportTest.find(tree, JPopupMenu.class);
							// Ends the search once the row is found, even without a popup; the
							// outer loop then tries again.
							return;
						}
					}
				}
			});
		}
		assertNotNull("popup for " + hyb_name, pm[0]);
		return pm[0];
	}

	/**
	 * Searches top-level items only, and fails the test when no item has that text.
	 */
	static JMenuItem item(JPopupMenu pm, String text) {
		for (Component c : pm.getComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText())) return (JMenuItem)c;
		throw new AssertionError("no item " + text);
	}

	/**
	 * Collects depth-first into out and also returns it; a JTextField's own children are not
	 * searched.
	 */
	static List<JTextField> textFields(Container c, List<JTextField> out) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField) out.add((JTextField)k);
			else if (k instanceof Container) textFields((Container)k, out);
		}
		return out;
	}

	/** A line with a bad number is reported and skipped; the other lines go in. */
	@Test
	public void reportsBadNumberLine() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		long exp_id = SampleData.load(desk);
		// Three data lines; the second has 5x0 as Cy5, which is not a number.
		File f = write("bad.txt", HDR + "\n1\t1\t500\t50\t400\t40\tP\t0.01\n1\t2\t5x0\t50\t400\t40\tP\t0.01\n1\t3\t700\t50\t400\t40\tP\t0.01\n");
		Connection conn = desk.getNewConnection();
		try {
			// Autocommit is off and the finally block rolls back, so nothing this test inserts is
			// kept.
			conn.setAutoCommit(false);
			IntensityDataImportResults res = new IntensityDataImporter(desk).insertData(cols(f, 2), f, null, null, null, null, null, null,
					"bad", hybId(conn, exp_id, "SD_C2"), SampleData.ARRAY_TYPE,
					IntensityDataImporter.getCoordsConverter(SampleData.ARRAY_TYPE), conn, null, null);
			// One bad line is reported, and its message quotes the text it got; the other two
			// lines are stored.
			assertEquals(1, res.getBadLines().size());
			assertTrue(res.getBadLines().get(0), res.getBadLines().get(0).contains("got \"5x0\""));
			assertEquals(2, SimpleToxImportTest.count(conn, "SELECT COUNT(*) FROM RawIntensity WHERE arrayrawdataid = ?", res.getArrayRawDataId()));
		} finally {
			conn.rollback();
			conn.close();
		}
	}

	/**
	 * Column choices matching HDR; f may be null, as HTImporterWizardTest passes it.
	 */
	static FileColumnSelections cols(File f, int first_data_line) {
		FileColumnSelections s = new FileColumnSelections();
		s.textDataFile = f;
		s.fieldDelimiters = "\t";
		s.columnHeadersLine = HDR;
		s.firstDataLineNumber = first_data_line;
		s.coords1Cix = 0; s.coords2Cix = 1;
		s.channel1Cix = 2; s.background1Cix = 3; s.channel2Cix = 4; s.background2Cix = 5;
		s.flagCix = 6; s.pvalueCix = 7;
		s.channel1Label = "Cy5"; s.channel2Label = "Cy3";
		return s;
	}

	static long hybId(Connection conn, long exp_id, String name) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT hybid FROM Hybridization WHERE expid = ? AND hybname = ?");
		ps.setLong(1, exp_id);
		ps.setString(2, name);
		ResultSet rs = ps.executeQuery();
		// The result of next() is not checked, so a missing name makes getLong throw.
		rs.next();
		long id = rs.getLong(1);
		ps.close();
		return id;
	}

	File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		// Written as ISO-8859-1 bytes, one byte per character.
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		return f;
	}
}
