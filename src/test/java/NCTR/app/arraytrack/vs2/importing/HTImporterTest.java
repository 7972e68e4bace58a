/*
 * Runs HTImporter and HTUpdater against the desk's database with a fixed field mapping and
 * generated data files, then reads the stored rows back with SQL. Each test starts the desk
 * fixture, creates its own experiment through newExp, writes a hybridizations sheet plus two
 * 20-line data files with hybsFile, and builds the importer through importer(), which also sets
 * the data-file column selections. Imports run on a fresh connection with auto-commit off and are
 * committed or rolled back by the test; the checks go through the desk's shared connection.
 */
package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTypeImportTest;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.SampleData;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.Experiment;

/**
 * I-2 and I-4: the batch import wizard's two tasks, HTImporter (insert mode) and HTUpdater (update
 * mode), run on a hybridizations spreadsheet with the field-to-column mapping the wizard's step 2
 * makes (TABLE.FIELD&lt;channel&gt; to file columns or quoted values).
 */
public class HTImporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void insertsHybsSamplesDosesAndData() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		SampleData.load(desk); // for the array type
		long exp_id = newExp(desk, "HT insert");
		// an empty cell (B2's Image) is no value
		File hybs = hybsFile("Hyb\tSample\tRef\tCompound\tDose\tFile\tImage\n"
				+ "B1\tliver_b1\tref\tPhenobarbital\t80\tb1.txt\tb1.tif\n"
				+ "B2\tliver_b2\tref\tSaline\t0\tb2.txt\t\n");
		// Writes a four-byte file named b1.tif beside the sheet, so the file named in B1's Image
		// cell exists.
		Files.write(new File(hybs.getParentFile(), "b1.tif").toPath(), new byte[] { 'I', 'I', 42, 0 });
		Connection conn = desk.getNewConnection();
		try {
			conn.setAutoCommit(false);
			HTImporter imp = importer(exp_id, hybs, SampleData.ARRAY_TYPE);
			// IMAGE.IMAGE1FILENAME is not in mapping(), so only this test maps the Image column.
			imp.getFieldValueSourceComponents().put("IMAGE.IMAGE1FILENAME", Arrays.asList("Image"));
			List<HybImportResults> res = imp.doImports(conn, null);
			assertEquals(0, HybImportResults.summarize(res).getNumBadLines());
			assertEquals(0, HybImportResults.summarize(res).getFailedDataSetImportErrors().size());
			conn.commit();
		} finally {
			conn.close();
		}
		conn = desk.getConnection();
		// B1's image file name is stored as given; B2's empty Image cell stores no name, so MAX
		// gives null.
		assertEquals("b1.tif", ArrayTypeImportTest.query(desk, "SELECT MAX(i.image1filename) FROM Image i, Hybridization h WHERE i.hybid = h.hybid AND h.hybname = ?", "B1"));
		assertNull(ArrayTypeImportTest.query(desk, "SELECT MAX(i.image1filename) FROM Image i, Hybridization h WHERE i.hybid = h.hybid AND h.hybname = ?", "B2"));
		// Joins each hyb's channel-1 sample to its in-vivo treatment and dose; the subquery counts
		// the raw intensity rows stored through the hyb's images.
		PreparedStatement ps = conn.prepareStatement("SELECT s.samplename, s.species, d.compoundname, d.doseamount, h.labelname1, h.arraytypename, "
				+ "(SELECT COUNT(*) FROM RawIntensity r, ArrayRawData a, Image i WHERE r.arrayrawdataid = a.arrayrawdataid AND a.imageid = i.imageid AND i.hybid = h.hybid) "
				+ "FROM Hybridization h, Sample s, VivoTrt t, VivoDose d WHERE h.sampleid1 = s.sampleid AND t.sampleid = s.sampleid "
				+ "AND d.vivotrtid = t.vivotrtid AND h.expid = ? ORDER BY h.hybname");
		ps.setLong(1, exp_id);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("liver_b1", rs.getString(1));
		assertEquals("Rat", rs.getString(2));
		assertEquals("Phenobarbital", rs.getString(3));
		assertEquals("80", rs.getString(4));
		assertEquals("Cy5", rs.getString(5));
		assertEquals(SampleData.ARRAY_TYPE, rs.getString(6));
		// hybsFile writes 20 data lines per data file, so each hyb gets 20 intensity rows.
		assertEquals(20, rs.getInt(7));
		assertTrue(rs.next());
		assertEquals("Saline", rs.getString(3));
		assertFalse(rs.next());
		ps.close();
		// both hybs share one reference sample
		assertEquals(3, SimpleToxImportTest.count(conn, "SELECT COUNT(*) FROM Sample WHERE expid = ?", exp_id));
	}

	@Test
	public void updatesExistingHybsByName() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		SampleData.load(desk);
		long exp_id = newExp(desk, "HT update");
		File hybs = hybsFile("Hyb\tSample\tRef\tCompound\tDose\tFile\n"
				+ "U1\tliver_u1\tref\tPhenobarbital\t80\tb1.txt\n"
				+ "U2\tliver_u2\tref\tSaline\t0\tb2.txt\n");
		Connection conn = desk.getNewConnection();
		conn.setAutoCommit(false);
		// Loads U1 and U2 first so the update has hybs to match by name.
		importer(exp_id, hybs, SampleData.ARRAY_TYPE).doImports(conn, null);
		conn.commit();

		// the update file renames U1's sample and corrects its dose; U3 is not in the experiment
		File upd = tmp.newFile("update.txt");
		Files.write(upd.toPath(), ("Hyb\tSample\tRef\tCompound\tDose\tFile\n"
				+ "U1\tliver_u1b\tref\tPhenobarbital\t40\tb1.txt\n"
				+ "U3\tliver_u3\tref\tSaline\t0\tb3.txt\n").getBytes());
		HTUpdater updater = new HTUpdater(exp_id, upd, null, mapping(SampleData.ARRAY_TYPE), null, new HashMap<String, Object>());
		// The update runs in two steps: the file is first imported into a temporary experiment,
		// which is then merged into the original by hyb name.
		long tmp_exp = HTUpdater.createTempExp(conn);
		MergeResults mr = updater.mergeTempExpIntoOrig(tmp_exp, updater.doTempHybImports(tmp_exp, conn, null), conn, null);
		conn.commit();
		conn.close();
		// U1 is in both, U3 is only in the update file, and U2 is only in the experiment.
		assertEquals(Arrays.asList("U1"), mr.getUpdatedHybsNames());
		assertEquals(Arrays.asList("U3"), mr.getUnmatchedNewHybsNames());
		assertEquals(Arrays.asList("U2"), mr.getUnmatchedOldHybsNames());

		conn = desk.getConnection();
		PreparedStatement ps = conn.prepareStatement("SELECT s.samplename, d.doseamount, "
				+ "(SELECT COUNT(*) FROM RawIntensity r, ArrayRawData a, Image i WHERE r.arrayrawdataid = a.arrayrawdataid AND a.imageid = i.imageid AND i.hybid = h.hybid) "
				+ "FROM Hybridization h, Sample s, VivoTrt t, VivoDose d WHERE h.sampleid1 = s.sampleid AND t.sampleid = s.sampleid "
				+ "AND d.vivotrtid = t.vivotrtid AND h.expid = ? AND h.hybname = 'U1'");
		ps.setLong(1, exp_id);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("liver_u1b", rs.getString(1));
		assertEquals("40", rs.getString(2));
		assertEquals("the old data set moves to the updated hyb", 20, rs.getInt(3));
		assertFalse(rs.next());
		ps.close();
		// U1 and U2 remain; the unmatched U3 is not added.
		assertEquals(2, SimpleToxImportTest.count(conn, "SELECT COUNT(*) FROM Hybridization WHERE expid = ?", exp_id));
		// The temporary experiment is gone after the merge.
		assertEquals(0, SimpleToxImportTest.count(conn, "SELECT COUNT(*) FROM Exp WHERE expid = ?", tmp_exp));
	}

	/** A row naming an array type the database does not know is not imported. */
	@Test
	public void rejectsUnknownArrayType() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		long exp_id = newExp(desk, "HT unknown array");
		File hybs = hybsFile("Hyb\tSample\tRef\tCompound\tDose\tFile\nX1\tliver_x1\tref\tSaline\t0\tb1.txt\n");
		Connection conn = desk.getNewConnection();
		try {
			conn.setAutoCommit(false);
			// The mapping quotes this name as a constant, so the row names an array type absent
			// from the database.
			List<HybImportResults> res = importer(exp_id, hybs, "No Such Array 9000").doImports(conn, null);
			assertEquals(1, HybImportResults.summarize(res).getFailedDataSetImportErrors().size());
			assertNotNull(res.get(0).getException());
			// The failed row leaves no hybridization behind, as seen on the same uncommitted
			// connection.
			assertEquals(0, SimpleToxImportTest.count(conn, "SELECT COUNT(*) FROM Hybridization WHERE expid = ?", exp_id));
		} finally {
			// Rolled back whatever the outcome, so nothing from this test is committed.
			conn.rollback();
			conn.close();
		}
	}

	/**
	 * Builds an HTImporter on the sheet and its directory, where the data files lie, and selects
	 * the data-file columns through IntensityDataImporterTest.cols.
	 */
	HTImporter importer(long exp_id, File hybs, String array_type) throws Exception {
		HTImporter imp = new HTImporter(exp_id, null, hybs, mapping(array_type), null, hybs.getParentFile(),
				new HashMap<String, Object>(), null);
		imp.setDataFileColumnSelections(IntensityDataImporterTest.cols(null, 2));
		return imp;
	}

	/** What readColumnFieldAssociations gives for this spreadsheet on a two-channel rat array. */
	static Map<String, List<String>> mapping(String array_type) {
		// Keys are TABLE.FIELD with an optional channel in angle brackets; values are file column
		// names, or constants when single-quoted, such as the label Cy5 on channel 1.
		Map<String, List<String>> m = new HashMap<String, List<String>>();
		m.put("HYBRIDIZATION.HYBNAME", Arrays.asList("Hyb"));
		m.put("SAMPLE.SAMPLENAME<1>", Arrays.asList("Sample"));
		m.put("SAMPLE.SAMPLENAME<2>", Arrays.asList("Ref"));
		m.put("HYBRIDIZATION.LABELNAME1", Arrays.asList("'Cy5'"));
		m.put("HYBRIDIZATION.LABELNAME2", Arrays.asList("'Cy3'"));
		m.put("VIVODOSE.COMPOUNDNAME<1>", Arrays.asList("Compound"));
		m.put("VIVODOSE.DOSEAMOUNT<1>", Arrays.asList("Dose"));
		m.put("ARRAYRAWDATA.RAWDATAFILENAME", Arrays.asList("File"));
		m.put("ARRAYRAWDATA.DESCRIPTION", Arrays.asList("'raw'"));
		m.put("SAMPLE.SPECIES<1>", Arrays.asList("'Rat'"));
		m.put("SAMPLE.SPECIES<2>", Arrays.asList("'Rat'"));
		m.put("SAMPLE.ASSAY<1>", Arrays.asList("'In Vivo'"));
		m.put("SAMPLE.ASSAY<2>", Arrays.asList("'In Vivo'"));
		m.put("HYBRIDIZATION.ARRAYTYPENAME", Arrays.asList("'" + array_type + "'"));
		return m;
	}

	/**
	 * Each call makes its own folder holding b1.txt and b2.txt, each starting with the HDR header
	 * line, plus the sheet, whose File column names them.
	 */
	File hybsFile(String text) throws Exception {
		File dir = tmp.newFolder();
		for (String name : new String[] { "b1.txt", "b2.txt" }) {
			StringBuilder data = new StringBuilder(IntensityDataImporterTest.HDR + "\n");
			// Twenty lines whose first two fields run 1..4 and 1..5: i = 7 gives 2 and 3, then 370
			// and 320 in the third and fifth fields.
			for (int i = 0; i < 20; i++)
				data.append(i / 5 + 1).append('\t').append(i % 5 + 1).append('\t').append(300 + 10 * i).append("\t30\t")
				    .append(250 + 10 * i).append("\t20\tP\t0.02\n");
			Files.write(new File(dir, name).toPath(), data.toString().getBytes());
		}
		File f = new File(dir, "hybs.txt");
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/**
	 * Saves a new experiment on its own committed connection so that the import's connection can
	 * see it, and returns the id read back after saveExpNewToDB.
	 */
	static long newExp(ArrayTrackDesk desk, String title) throws Exception {
		Experiment exp = new Experiment(Experiment.NEW_EXP_ID, title, desk.getUserNameUpper());
		Connection conn = desk.getNewConnection();
		try {
			conn.setAutoCommit(false);
			exp.saveExpNewToDB(conn);
			conn.commit();
		} finally {
			conn.close();
		}
		return exp.getEXPID();
	}
}
