/*
 * Drives the batch import wizard through its Swing dialogs, then checks with SQL the rows it
 * wrote. Each test starts the desk fixture, loads sample data, adds the Cy5 and Cy3 label items
 * and makes a new experiment. bconf then writes a temp folder holding a hybridization spreadsheet,
 * two intensity files and a .bconf. openWizard opens the wizard on the event thread, picks the
 * .bconf in the file chooser and steps to the last page, and finish presses Finish and declines to
 * save again. The other import tests reuse the helpers later and press: later only queues a click,
 * while press also waits for the event queue to drain.
 */
package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTypeImportTest;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.SampleData;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.util.FileColumnsChooserDialog;

/**
 * I-2 / I-4 through the "Batch Import" wizard as the user runs it: step 1 loads a saved .bconf
 * (experiment, array type, species, assay, hybridization spreadsheet, data folder and the field
 * mapping), steps 2 and 3 show the mapping and the preview, Finish imports (insert mode) or
 * updates the existing hybridizations (update mode).
 */
public class HTImporterWizardTest {
	/**
	 * Gives each test its own folder for the spreadsheet, the data files and the .bconf; JUnit
	 * deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void insertsFromSavedConfiguration() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		SampleData.load(desk);
		// labels a user added before through the label combo's "--New"
		Utils.addComboItem("label", "Cy5");
		Utils.addComboItem("label", "Cy3");
		// The experiment id goes both into the .bconf as EXPID and into the final query, so the
		// rows checked are those imported into this experiment.
		long exp_id = HTImporterTest.newExp(desk, "Wizard batch");
		// Two rows, BW1 and BW2, share the reference sample ref_bw and name b1.txt and b2.txt,
		// which bconf writes with 20 data lines each.
		File bconf = bconf(exp_id, "BW1\tliver_bw1\tref_bw\tPhenobarbital\t80\tb1.txt\nBW2\tliver_bw2\tref_bw\tSaline\t0\tb2.txt\n");

		// false selects insert mode, so Finish creates hybridizations, samples and intensities.
		JDialog wiz = openWizard(exp_id, bconf, false);
		finish(wiz);
		// Insert mode reads the data files, so the column chooser appears; chooseColumns assigns
		// the eight file columns in order.
		JDialog cc = ArrayTypeImportTest.waitForDialog("Choose Columns");
		assertNotNull(cc);
		chooseColumns((FileColumnsChooserDialog)cc);
		press(ArrayTypeImportTest.waitForDialog("Success"), "Close");

		// Returns one row per hybridization of the experiment, joined to its channel-1 sample and
		// that sample's in vivo treatment and dose, plus a subquery that counts the raw
		// intensities under its images.
		PreparedStatement ps = desk.getConnection().prepareStatement("SELECT h.hybname, h.labelname1, h.labelname2, s.samplename, s.species, "
				+ "d.compoundname, (SELECT COUNT(*) FROM RawIntensity r, ArrayRawData a, Image i WHERE r.arrayrawdataid = a.arrayrawdataid "
				+ "AND a.imageid = i.imageid AND i.hybid = h.hybid) FROM Hybridization h, Sample s, VivoTrt t, VivoDose d "
				+ "WHERE h.sampleid1 = s.sampleid AND t.sampleid = s.sampleid AND d.vivotrtid = t.vivotrtid AND h.expid = ? ORDER BY h.hybname");
		ps.setLong(1, exp_id);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		// BW1 traced: labels Cy5 and Cy3 from the mapping, sample liver_bw1, species Rat from
		// SPECIES, compound from the Compound column, and 20 intensities from the 20 data lines of
		// b1.txt.
		assertEquals("BW1|Cy5|Cy3|liver_bw1|Rat|Phenobarbital|20", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|"
				+ rs.getString(4) + "|" + rs.getString(5) + "|" + rs.getString(6) + "|" + rs.getInt(7));
		assertTrue(rs.next());
		assertEquals("BW2", rs.getString(1));
		// Only BW2 may follow; a third row would mean an extra hybridization or an extra treatment
		// or dose match in the join.
		assertFalse(rs.next());
		ps.close();
	}

	@Test
	public void updatesExistingHybsInUpdateMode() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		SampleData.load(desk);
		Utils.addComboItem("label", "Cy5");
		Utils.addComboItem("label", "Cy3");
		long exp_id = HTImporterTest.newExp(desk, "Wizard update");
		// One hybridization, which HTImporter imports directly below so that update mode has
		// something to update.
		File bconf = bconf(exp_id, "BU1\tliver_bu1\tref_bu\tPhenobarbital\t80\tb1.txt\n");
		// A separate connection with autocommit off; the commit makes the rows visible to the
		// connection the wizard uses.
		java.sql.Connection conn = desk.getNewConnection();
		conn.setAutoCommit(false);
		HTImporter imp = new HTImporter(exp_id, null, new File(bconf.getParentFile(), "hybs.txt"), HTImporterTest.mapping(SampleData.ARRAY_TYPE),
				null, bconf.getParentFile(), null, null);
		imp.setDataFileColumnSelections(IntensityDataImporterTest.cols(null, 2));
		imp.doImports(conn, null);
		conn.commit();
		conn.close();
		// the corrected spreadsheet: BU1's sample renamed, dose changed
		Files.write(new File(bconf.getParentFile(), "hybs.txt").toPath(),
				"Hyb\tSample\tRef\tCompound\tDose\tFile\nBU1\tliver_bu1_fixed\tref_bu\tPhenobarbital\t40\tb1.txt\n".getBytes());

		// true checks the wizard's update-only option, so the images and intensity data already
		// stored are left as they are.
		JDialog wiz = openWizard(exp_id, bconf, true);
		finish(wiz);
		// Update mode shows a Continue? prompt instead of the column chooser; Yes lets the update
		// go on.
		press(ArrayTypeImportTest.waitForDialog("Continue?"), "Yes");
		// No Success dialog is awaited in this mode, so the test sleeps and then drains the event
		// queue before it queries.
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

		// Expected: the renamed sample and the new dose 40, while the count stays at the 20
		// intensities of the first import.
		assertEquals("liver_bu1_fixed|40|20", ArrayTypeImportTest.query(desk, "SELECT s.samplename || '|' || d.doseamount || '|' || "
				+ "(SELECT COUNT(*) FROM RawIntensity r, ArrayRawData a, Image i WHERE r.arrayrawdataid = a.arrayrawdataid "
				+ "AND a.imageid = i.imageid AND i.hybid = h.hybid) FROM Hybridization h, Sample s, VivoTrt t, VivoDose d "
				+ "WHERE h.sampleid1 = s.sampleid AND t.sampleid = s.sampleid AND d.vivotrtid = t.vivotrtid AND h.hybname = ?", "BU1"));
	}

	/** Opens the wizard for the experiment as the tree does, loads the configuration, goes to step 3. */
	JDialog openWizard(final long exp_id, File bconf, boolean update_mode) throws Exception {
		// Constructed with invokeLater so the test thread is not held while the wizard shows;
		// waitForDialog then finds it by its title.
		SwingUtilities.invokeLater(new Runnable() { public void run() { new HTImporterWizard(null, exp_id); } });
		JDialog wiz = ArrayTypeImportTest.waitForDialog("Batch Import");
		assertNotNull(wiz);
		// The update-only option is set on step 1, before the configuration is loaded.
		if (update_mode) press(wiz, "Only update existing hybridizations and samples, ignoring intensity datas and images");
		// Queued without waiting; the loop below searches for the file chooser dialog this click
		// opens.
		later(wiz, "Open Configuration");
		JDialog fc = null;
		// Polls up to 100 times, 100 ms apart (about 10 s), for a showing JDialog that holds a
		// JFileChooser; fc stays null if none appears.
		for (int n = 0; n < 100 && fc == null; n++) {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ArrayTypeImportTest.find((JDialog)w, JFileChooser.class) != null) fc = (JDialog)w;
			Thread.sleep(100);
		}
		final JFileChooser ch = ArrayTypeImportTest.find(fc, JFileChooser.class);
		final File f = bconf;
		// Selecting and approving on the event thread, as a user's Open would, makes the wizard
		// load the .bconf.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { ch.setSelectedFile(f); ch.approveSelection(); } });
		// Gives the wizard time to read the configuration before the steps advance.
		Thread.sleep(300);
		// Two Next presses move from step 1 past the mapping page to step 3, the preview.
		press(wiz, "Next >");
		press(wiz, "Next >");
		return wiz;
	}

	/** Finish, then "No" to saving the configuration again. */
	void finish(JDialog wiz) throws Exception {
		// Queued without waiting, because Finish first shows the Select an Option question that
		// the next line answers.
		later(wiz, "Finish");
		press(ArrayTypeImportTest.waitForDialog("Select an Option"), "No");
	}

	/**
	 * Assigns the file columns in header order: 0 and 1 to the spot locations; 2 to 5 to Cy5, its
	 * background, Cy3 and its background; 6 to Flag; 7 to P Value. This matches
	 * IntensityDataImporterTest.HDR. It then presses OK, all on the event thread, and waits for
	 * it.
	 */
	static void chooseColumns(final FileColumnsChooserDialog cc) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				NCTR.util.FileColumnsChooserPanel p = cc.getColumnsChooserPanel();
				String[] ids = { "Spot Location 1", "Spot Location 2", "Cy5", "Background Cy5", "Cy3", "Background Cy3", "Flag", "P Value" };
				for (int i = 0; i < ids.length; i++) p.assignColumnToIndex(ids[i], i);
				ArrayTypeImportTest.button(cc, "OK").doClick();
			}
		});
	}

	static void later(final JDialog dlg, final String button) {
		SwingUtilities.invokeLater(new Runnable() { public void run() { ArrayTypeImportTest.button(dlg, button).doClick(); } });
	}

	/**
	 * Fails with the button's text if the dialog was not found. Otherwise it clicks, waits 300 ms,
	 * then runs an empty task with invokeAndWait, so every event queued before it, the click
	 * included, has been handled.
	 */
	static void press(final JDialog dlg, final String button) throws Exception {
		assertNotNull("dialog for " + button, dlg);
		later(dlg, button);
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	/** The spreadsheet, two data files and the .bconf the wizard saved for them. */
	File bconf(long exp_id, String rows) throws Exception {
		// A new folder on each call keeps the two tests' files apart.
		File dir = tmp.newFolder();
		Files.write(new File(dir, "hybs.txt").toPath(), ("Hyb\tSample\tRef\tCompound\tDose\tFile\n" + rows).getBytes());
		// Both b1.txt and b2.txt are written even when the spreadsheet names only b1.txt.
		for (int n = 1; n <= 2; n++) {
			StringBuilder data = new StringBuilder(IntensityDataImporterTest.HDR + "\n");
			// 20 spots on a 4 x 5 grid. For example, i = 7 gives row 7/5+1 = 2, column 7%5+1 = 3,
			// Cy5 370, background 30, Cy3 320, background 20, flag P and p-value 0.02.
			for (int i = 0; i < 20; i++)
				data.append(i / 5 + 1).append('\t').append(i % 5 + 1).append('\t').append(300 + 10 * i).append("\t30\t")
				    .append(250 + 10 * i).append("\t20\tP\t0.02\n");
			Files.write(new File(dir, "b" + n + ".txt").toPath(), data.toString().getBytes());
		}
		File f = new File(dir, "run.bconf");
		// Key=value lines: EXPID, the two paths, fixed species, assay and array type, then
		// TABLE.column=value mappings whose right side mostly names a spreadsheet header such as
		// Hyb or Dose, with <1> and <2> marking the channel.
		Files.write(f.toPath(), ("EXPID=" + exp_id + "\nHYB_FILE_PATH=" + new File(dir, "hybs.txt").getPath() + "\nDATA_ROOT_PATH=" + dir.getPath()
				+ "\nSPECIES=Rat\nASSAY=In Vivo\nARRAYTYPENAME=" + SampleData.ARRAY_TYPE + "\nHYBRIDIZATION.hybname=Hyb\n"
				+ "SAMPLE.samplename<1>=Sample\nHYBRIDIZATION.labelname1=Cy5\nSAMPLE.samplename<2>=Ref\nHYBRIDIZATION.labelname2=Cy3\n"
				+ "VIVODOSE.compoundname<1>=Compound\nVIVODOSE.doseamount<1>=Dose\nARRAYRAWDATA.rawdatafilename=File\n"
				+ "ARRAYRAWDATA.description='raw'\n").getBytes());
		return f;
	}
}
