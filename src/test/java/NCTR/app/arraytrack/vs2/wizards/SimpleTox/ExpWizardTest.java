/*
 * Drives the SimpleTox experiment wizard page by page from the test thread. Every Swing action
 * runs on the event thread, and the test waits for the wizard to settle after each one. writeTable
 * first writes an Excel sheet naming two hybridizations, plus their two tab-separated data files.
 * The wizard reads the sheet through Browse, the data folder through MultipleFileChooserSimpleTox,
 * and the column mapping through the Choose Columns dialog. After the Success dialog closes, one
 * SQL query joins the experiment down to its raw intensities to check owner, hybridization count,
 * spot count and subject id.
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTypeImportTest;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.SampleData;
import NCTR.util.FileColumnsChooserDialog;

/**
 * The SimpleTox experiment wizard, the way a user goes through it: a new user group, a new
 * experiment, the SimpleTox Excel table, the data folder, Import; the experiment and its
 * hybridizations, samples and data end up in the database.
 */
public class ExpWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set on the event thread when the wizard is built. click, type and the other lookups search
	 * it for buttons and fields, so it must exist before the first click.
	 */
	ExpWizard wiz;

	@Test
	public void createsExperimentAndImportsSimpleToxTable() throws Exception {
		final ArrayTrackDesk desk = DeskFixtureAccess.start();
		// Loads the array type named by SampleData.ARRAY_TYPE, which the table's ArrayType column
		// refers to.
		SampleData.load(desk); // the array type
		final File dir = tmp.newFolder();
		final File xls = writeTable(dir);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				wiz = new ExpWizard(desk, null);
				wiz.pack();
				wiz.setVisible(true);
			}
		});
		click("Next");
		click("Create a new User Group");
		// type fills the first empty field that is showing. The group name and the experiment
		// title must therefore each be typed on the page just reached, before the next Next.
		type("WizGroup");
		click("Next");
		type("Wizard liver exp");
		click("Next");
		// the SimpleTox table, through Browse and the file chooser
		later(new Runnable() { public void run() { ArrayTypeImportTest.button(wiz, "Browse").doClick(); } });
		// Polls the open windows until a showing dialog holds a JFileChooser.
		final JDialog fc = waitForFileChooser();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFileChooser ch = ArrayTypeImportTest.find(fc, JFileChooser.class);
				ch.setSelectedFile(xls);
				ch.approveSelection();
			}
		});
		// Lets the chooser close and the wizard take in the table before the next page.
		idle();
		click("Next");
		// the data folder, then Import
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ArrayTypeImportTest.find(wiz, MultipleFileChooserSimpleTox.class)
					.setFilePath(MultipleFileChooserSimpleTox.DATA_FILES_DIR_LABEL, dir.getPath());
			}
		});
		click("Import");
		final JDialog cc = ArrayTypeImportTest.waitForDialog("Choose Columns");
		assertNotNull(cc);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				NCTR.util.FileColumnsChooserPanel p = ((FileColumnsChooserDialog)cc).getColumnsChooserPanel();
				String[] ids = { "Spot Location 1", "Spot Location 2", "Cy5", "Background Cy5", "Cy3", "Background Cy3", "Flag", "P Value" };
				// Name i goes to column index i. Columns 0 to 7 of each data file (Row, Col, Cy5,
				// Cy5_Bkg, Cy3, Cy3_Bkg, Flag, PValue) become the two spot locations, the two
				// channels with their backgrounds, the flag and the p-value.
				for (int i = 0; i < ids.length; i++) p.assignColumnToIndex(ids[i], i);
				ArrayTypeImportTest.button(cc, "OK").doClick();
			}
		});
		final JDialog ok = ArrayTypeImportTest.waitForDialog("Success");
		assertNotNull("the import ends in the summary", ok);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { ArrayTypeImportTest.button(ok, "Close").doClick(); } });
		idle();
		assertNotNull("the wizard offers Finish", ArrayTypeImportTest.button(wiz, "Finish"));

		// Grouping by owner gives one row per owner. COUNT(DISTINCT h.hybid) counts
		// hybridizations, and COUNT(r.spotid) counts every joined raw intensity row.
		PreparedStatement ps = desk.getConnection().prepareStatement("SELECT e.ownerid, COUNT(DISTINCT h.hybid), COUNT(r.spotid), "
				+ "MAX(s.subjectid) FROM Exp e, Hybridization h, Sample s, Image i, ArrayRawData a, RawIntensity r "
				+ "WHERE e.exptitle = ? AND h.expid = e.expid AND h.sampleid1 = s.sampleid AND i.hybid = h.hybid "
				+ "AND a.imageid = i.imageid AND r.arrayrawdataid = a.arrayrawdataid GROUP BY e.ownerid");
		ps.setString(1, "Wizard liver exp");
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		// The group was typed as WizGroup and is read back upper-cased.
		assertEquals("WIZGROUP", rs.getString(1));
		assertEquals(2, rs.getInt(2));
		// Two data files of 20 rows each give 40 raw intensities. The larger of the subject ids W1
		// and W2 is W2.
		assertEquals(40, rs.getInt(3));
		assertEquals("W2", rs.getString(4));
		ps.close();
	}

	File writeTable(File dir) throws Exception {
		// Both hybridizations share the Cy3 reference sample ref_w. DataFile names the files
		// written below, in the same folder as the sheet.
		String[][] rows = {
			{ "HybName", "ArrayType", "SampleName", "Label", "SampleName[2]", "Label[2]", "DataFile", "SubjectID", "StudyTitle", "TreatmentGroup", "Sex" },
			{ "WZ1", SampleData.ARRAY_TYPE, "liver_w1", "Cy5", "ref_w", "Cy3", "w1.txt", "W1", "Wizard study", "High", "M" },
			{ "WZ2", SampleData.ARRAY_TYPE, "liver_w2", "Cy5", "ref_w", "Cy3", "w2.txt", "W2", "Wizard study", "Control", "M" } };
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet sh = wb.createSheet("hybs");
		for (int r = 0; r < rows.length; r++) {
			Row row = sh.createRow(r);
			for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
		}
		File xls = new File(dir, "simpletox.xls");
		FileOutputStream out = new FileOutputStream(xls);
		wb.write(out);
		out.close();
		wb.close();
		for (int h = 1; h <= 2; h++) {
			// Row i goes to grid row i / 5 + 1 and column i % 5 + 1, making a 4 x 5 grid. For
			// example, i = 7 gives row 2, column 3, Cy5 607 and Cy3 507, over fixed backgrounds 30
			// and 20.
			StringBuilder data = new StringBuilder("Row\tCol\tCy5\tCy5_Bkg\tCy3\tCy3_Bkg\tFlag\tPValue\n");
			for (int i = 0; i < 20; i++)
				data.append(i / 5 + 1).append('\t').append(i % 5 + 1).append('\t').append(600 + i).append("\t30\t")
				    .append(500 + i).append("\t20\tP\t0.02\n");
			Files.write(new File(dir, "w" + h + ".txt").toPath(), data.toString().getBytes());
		}
		return xls;
	}

	void click(final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				javax.swing.AbstractButton b = ArrayTypeImportTest.button(wiz, text);
				assertNotNull("button " + text, b);
				b.doClick();
			}
		});
		idle();
	}

	void type(final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { emptyField(wiz).setText(text); } });
	}

	static void later(Runnable r) { SwingUtilities.invokeLater(r); }

	/**
	 * The sleep gives work started by the last action time to post its events. The empty
	 * invokeAndWait then returns only after every event queued ahead of it has run.
	 */
	static void idle() throws Exception {
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	/** The first showing, editable, empty text field. */
	static JTextField emptyField(Container c) {
		// Searches depth-first over showing components only, so fields on hidden pages are skipped
		// and a field already typed into no longer matches.
		for (Component k : c.getComponents()) {
			if (!k.isShowing()) continue;
			if (k instanceof JTextField && ((JTextField)k).isEditable() && k.isEnabled() && ((JTextField)k).getText().length() == 0)
				return (JTextField)k;
			if (k instanceof Container) {
				JTextField t = emptyField((Container)k);
				if (t != null) return t;
			}
		}
		return null;
	}

	static JDialog waitForFileChooser() throws InterruptedException {
		// Runs 200 rounds of 100 ms, about 20 seconds, before giving up with null.
		for (int n = 0; n < 200; n++) {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ArrayTypeImportTest.find((JDialog)w, JFileChooser.class) != null) return (JDialog)w;
			Thread.sleep(100);
		}
		return null;
	}
}
