/*
 * Checks the SimpleTox batch import, FFImporter, in three ways: the rows SampleData.load leaves, a
 * prompted import run through its dialogs, and a canceled one. The prompted tests call
 * FFImporter.promptLaunchFFImporter on the event thread without waiting. They then answer its
 * Translate ArrayType Names, Choose Columns and Success dialogs from the test thread, and keep the
 * launch and listener results in AtomicBooleans. hybsFile writes the hybridizations file and its
 * two data files, and count is the SQL counter that IntensityDataImporterTest also uses.
 */
package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.ArrayTypeImportTest;
import NCTR.app.arraytrack.vs2.SampleData;
import NCTR.util.FileColumnsChooserDialog;

/**
 * I-3: the SimpleTox batch import (FFImporter) of a hybridizations file and its data files stores
 * samples, hybridizations, raw data sets with their intensities, and the SDTM study with one
 * subject observation per animal.
 */
public class SimpleToxImportTest {
	/**
	 * Holds the hybridizations file and data files for each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void importsHybsDataAndStudySubjects() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		long exp_id = SampleData.load(desk);
		Connection conn = desk.getConnection();
		// The sample data has 6 hybridizations, each with one raw data set of 20 intensities,
		// hence 6 * 20 below.
		assertEquals(6, count(conn, "SELECT COUNT(*) FROM Hybridization WHERE expid = ?", exp_id));
		assertEquals(6, count(conn, "SELECT COUNT(*) FROM ArrayRawData a, Image i, Hybridization h "
				+ "WHERE a.imageid = i.imageid AND i.hybid = h.hybid AND h.expid = ?", exp_id));
		assertEquals(6 * 20, count(conn, "SELECT COUNT(*) FROM RawIntensity r, ArrayRawData a, Image i, Hybridization h "
				+ "WHERE r.arrayrawdataid = a.arrayrawdataid AND a.imageid = i.imageid AND i.hybid = h.hybid AND h.expid = ?", exp_id));
		// six liver samples with their subjects, plus the shared reference
		assertEquals(7, count(conn, "SELECT COUNT(*) FROM Sample WHERE expid = ?", exp_id));
		assertEquals(6, count(conn, "SELECT COUNT(*) FROM Sample WHERE expid = ? AND subjectid IS NOT NULL AND sdtmstudyid IS NOT NULL", exp_id));
		// treated spot 1 (up 4-fold) against the reference; the last spot's A flag is stored as given
		PreparedStatement ps = conn.prepareStatement("SELECT r.intensity1, r.intensity2, r.flag_orig FROM RawIntensity r, ArrayRawData a, Image i, Hybridization h, Spot s "
				+ "WHERE r.arrayrawdataid = a.arrayrawdataid AND a.imageid = i.imageid AND i.hybid = h.hybid AND r.spotid = s.spotid "
				+ "AND h.expid = ? AND h.hybname = 'SD_T1' AND s.genename = ?");
		ps.setLong(1, exp_id);
		ps.setString(2, "Cyp1a1");
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		// Requiring more than 3 times channel 2 for the 4-fold spot leaves room around the exact
		// ratio.
		assertTrue(rs.getDouble(1) > 3 * rs.getDouble(2));
		ps.setString(2, "Sod1");
		rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("A", rs.getString(3));
		ps.close();
	}

	/**
	 * The tree's "Batch Import Data - SimpleTox" (and the experiment wizard's last step): an array type
	 * name the database does not know is translated by the user, the data columns are chosen in
	 * the column chooser, and the import commits.
	 */
	@Test
	public void promptedImportTranslatesUnknownArrayType() throws Exception {
		final ArrayTrackDesk desk = DeskFixtureAccess.start();
		SampleData.load(desk);
		final long exp_id = newExp(desk, "SimpleTox prompted");
		// RatLiver20 is a name the database lacks, which brings up the translation dialog.
		final File hybs = hybsFile("RatLiver20");
		// The event thread sets these flags and the test thread reads them, so atomic flags carry
		// the results between threads.
		final AtomicBoolean launched = new AtomicBoolean();
		final AtomicBoolean succeeded = new AtomicBoolean();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The return value is kept to check later that the import launched, and the
				// listener records success.
				launched.set(FFImporter.promptLaunchFFImporter(desk, exp_id, hybs, hybs.getParentFile(), null,
						new FFImporter.ImportEvent.Listener() {
							public void importSucceeded() { succeeded.set(true); }
							public void importFailed() { }
							public void importCanceled() { }
						}));
			}
		});
		final JDialog tr = ArrayTypeImportTest.waitForDialog("Translate ArrayType Names");
		assertNotNull(tr);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Maps the unknown name to the sample array type; the count below checks that
				// hybridizations were stored under that name.
				ArrayTypeImportTest.find(tr, JComboBox.class).setSelectedItem(SampleData.ARRAY_TYPE);
				ArrayTypeImportTest.button(tr, "OK").doClick();
			}
		});
		final JDialog cc = ArrayTypeImportTest.waitForDialog("Choose Columns");
		assertNotNull(cc);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Same eight column assignments as in HTImporterWizardTest.chooseColumns.
				NCTR.util.FileColumnsChooserPanel p = ((FileColumnsChooserDialog)cc).getColumnsChooserPanel();
				String[] ids = { "Spot Location 1", "Spot Location 2", "Cy5", "Background Cy5", "Cy3", "Background Cy3", "Flag", "P Value" };
				for (int i = 0; i < ids.length; i++) p.assignColumnToIndex(ids[i], i);
				ArrayTypeImportTest.button(cc, "OK").doClick();
			}
		});
		final JDialog ok = ArrayTypeImportTest.waitForDialog("Success");
		assertNotNull("the import ends in the summary", ok);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { ArrayTypeImportTest.button(ok, "Close").doClick(); } });
		// Drains the event queue, so events queued before it have run before the flags are read.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		assertTrue(launched.get());
		assertTrue(succeeded.get());
		Connection conn = desk.getConnection();
		// Two hybridizations, P1 and P2, under the translated name, with 2 * 20 intensities.
		assertEquals(2, count(conn, "SELECT COUNT(*) FROM Hybridization WHERE expid = ? AND arraytypename = '" + SampleData.ARRAY_TYPE + "'", exp_id));
		assertEquals(40, count(conn, "SELECT COUNT(*) FROM RawIntensity r, ArrayRawData a, Image i, Hybridization h "
				+ "WHERE r.arrayrawdataid = a.arrayrawdataid AND a.imageid = i.imageid AND i.hybid = h.hybid AND h.expid = ?", exp_id));
	}

	/** Canceling the array type translation leaves the database as it was. */
	@Test
	public void unknownArrayTypeNotTranslatedImportsNothing() throws Exception {
		final ArrayTrackDesk desk = DeskFixtureAccess.start();
		final long exp_id = newExp(desk, "SimpleTox canceled");
		final File hybs = hybsFile("RatLiver20");
		// Starts true, so a false after Cancel can only come from the value promptLaunchFFImporter
		// returned.
		final AtomicBoolean launched = new AtomicBoolean(true);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// With a null listener, only the return value is checked.
				launched.set(FFImporter.promptLaunchFFImporter(desk, exp_id, hybs, hybs.getParentFile(), null, null));
			}
		});
		final JDialog tr = ArrayTypeImportTest.waitForDialog("Translate ArrayType Names");
		assertNotNull(tr);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { ArrayTypeImportTest.button(tr, "Cancel").doClick(); } });
		// Waits until the queued launch call has returned and stored its result.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		assertFalse(launched.get());
		assertEquals(0, count(desk.getConnection(), "SELECT COUNT(*) FROM Hybridization WHERE expid = ?", exp_id));
	}

	/** A row's subject may be on either channel; an empty channel-1 cell leaves it to channel 2. */
	@Test
	public void subjectComesFromWhicheverChannelHasIt() throws Exception {
		// The importer is only constructed from the file and asked for subject ids; this test runs
		// no import.
		DeskFixtureAccess.start();
		File f = tmp.newFile("subjects.txt");
		// H1 has RAT1 in SubjectID[1] and an empty SubjectID[2]; H2 is the reverse.
		Files.write(f.toPath(), ("HybName\tArrayType\tSampleName[1]\tLabel[1]\tSampleName[2]\tLabel[2]\tSubjectID[1]\tSubjectID[2]\n"
				+ "H1\tA\ts1\tCy5\tr\tCy3\tRAT1\t\n"
				+ "H2\tA\tr\tCy5\ts2\tCy3\t\tRAT2\n").getBytes());
		FFImporter ffi = new FFImporter(1, f, tmp.getRoot(), new java.util.HashMap<String, Object>(), null);
		// Row indexes start at 0 for the first line after the header.
		assertEquals("RAT1", ffi.getSubjectId(0));
		assertEquals("RAT2", ffi.getSubjectId(1));
	}

	File hybsFile(String array_type) throws Exception {
		File dir = tmp.newFolder();
		StringBuilder hybs = new StringBuilder("HybName\tArrayType\tSampleName\tLabel\tSampleName[2]\tLabel[2]\tDataFile\tSubjectID\tStudyTitle\tTreatmentGroup\n");
		for (int h = 1; h <= 2; h++) {
			// P1 (High) and P2 (Control) share the reference ref_p and the study title, and each
			// names its own data file, p1.txt or p2.txt.
			hybs.append("P" + h + "\t" + array_type + "\tliver_p" + h + "\tCy5\tref_p\tCy3\tp" + h + ".txt\tS" + h + "\tPrompted study\t"
					+ (h == 1 ? "High" : "Control") + "\n");
			StringBuilder data = new StringBuilder(IntensityDataImporterTest.HDR + "\n");
			// 20 spots; for example, i = 6 gives row 2, column 2, Cy5 506 and Cy3 406.
			for (int i = 0; i < 20; i++)
				data.append(i / 5 + 1).append('\t').append(i % 5 + 1).append('\t').append(500 + i).append("\t30\t")
				    .append(400 + i).append("\t20\tP\t0.02\n");
			Files.write(new File(dir, "p" + h + ".txt").toPath(), data.toString().getBytes());
		}
		File f = new File(dir, "hybs.txt");
		Files.write(f.toPath(), hybs.toString().getBytes());
		return f;
	}

	static long newExp(ArrayTrackDesk desk, String title) throws Exception {
		return HTImporterTest.newExp(desk, title);
	}

	/**
	 * Runs a query with one long parameter and returns the first column of its first row; the
	 * statement is closed even when the query fails.
	 */
	static int count(Connection conn, String sql, long id) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			ps.close();
		}
	}
}
