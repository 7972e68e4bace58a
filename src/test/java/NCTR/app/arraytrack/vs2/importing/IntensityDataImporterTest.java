package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.FileColumnSelections;
import NCTR.app.arraytrack.vs2.SampleData;

/**
 * I-1: raw intensity data for one hybridization, as the tree's "Import data" hands the chosen files
 * and column choices to IntensityDataImporter.
 */
public class IntensityDataImporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String HDR = "Row\tCol\tCy5\tCy5_Bkg\tCy3\tCy3_Bkg\tFlag\tPValue";

	@Test
	public void importsDataSetForOneHyb() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		long exp_id = SampleData.load(desk);
		long hyb_id = hybId(desk.getConnection(), exp_id, "SD_C1");
		StringBuilder data = new StringBuilder("Scanner output v1\nDate: 01/02/2010\n" + HDR + "\n");
		for (int i = 0; i < 20; i++)
			data.append(i / 5 + 1).append('\t').append(i % 5 + 1).append("\t\"1,").append(100 + i).append("\"\t50\t")
			    .append(900 + i).append("\t40\t").append(i == 0 ? "A" : "P").append("\t0.01\n");
		File f = write("rescan.txt", data.toString());
		File settings = write("scan.ini", "gain=600\n");

		IntensityDataImporter imp = new IntensityDataImporter(desk);
		long ard_id = imp.insertDataOrComplain(cols(f, 4), f, null, null, null, settings, null, null, "rescan",
				hyb_id, SampleData.ARRAY_TYPE, IntensityDataImporter.getCoordsConverter(SampleData.ARRAY_TYPE), null);
		assertTrue(ard_id > 0);
		PreparedStatement ps = desk.getConnection().prepareStatement("SELECT a.description, a.rawdatafilename, a.settingsfilename, "
				+ "a.hasbackground, i.hybid FROM ArrayRawData a, Image i WHERE a.imageid = i.imageid AND a.arrayrawdataid = ?");
		ps.setLong(1, ard_id);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("rescan", rs.getString(1));
		assertEquals("rescan.txt", rs.getString(2));
		assertEquals("scan.ini", rs.getString(3));
		assertEquals("Y", rs.getString(4));
		assertEquals(hyb_id, rs.getLong(5));
		ps.close();
		ps = desk.getConnection().prepareStatement("SELECT r.intensity1, r.intensity2, r.background1, r.flag, r.flag_orig, r.pvalue "
				+ "FROM RawIntensity r, Spot s WHERE r.spotid = s.spotid AND r.arrayrawdataid = ? ORDER BY s.pos_row, s.pos_col");
		ps.setLong(1, ard_id);
		rs = ps.executeQuery();
		int n = 0;
		while (rs.next()) {
			// thousands commas are dropped; row 1 col 1 carries the A flag
			assertEquals(1100 + n, rs.getDouble(1), 0);
			assertEquals(900 + n, rs.getDouble(2), 0);
			assertEquals(50, rs.getDouble(3), 0);
			assertEquals(n == 0 ? -30 : 0, rs.getInt(4));
			assertEquals(n == 0 ? "A" : "P", rs.getString(5));
			assertEquals(0.01, rs.getDouble(6), 1e-6);
			n++;
		}
		assertEquals(20, n);
		ps.close();
	}

	/** A line with a bad number is reported and skipped; the other lines go in. */
	@Test
	public void reportsBadNumberLine() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		long exp_id = SampleData.load(desk);
		File f = write("bad.txt", HDR + "\n1\t1\t500\t50\t400\t40\tP\t0.01\n1\t2\t5x0\t50\t400\t40\tP\t0.01\n1\t3\t700\t50\t400\t40\tP\t0.01\n");
		Connection conn = desk.getNewConnection();
		try {
			conn.setAutoCommit(false);
			IntensityDataImportResults res = new IntensityDataImporter(desk).insertData(cols(f, 2), f, null, null, null, null, null, null,
					"bad", hybId(conn, exp_id, "SD_C2"), SampleData.ARRAY_TYPE,
					IntensityDataImporter.getCoordsConverter(SampleData.ARRAY_TYPE), conn, null, null);
			assertEquals(1, res.getBadLines().size());
			assertTrue(res.getBadLines().get(0), res.getBadLines().get(0).contains("got \"5x0\""));
			assertEquals(2, SimpleToxImportTest.count(conn, "SELECT COUNT(*) FROM RawIntensity WHERE arrayrawdataid = ?", res.getArrayRawDataId()));
		} finally {
			conn.rollback();
			conn.close();
		}
	}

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
		rs.next();
		long id = rs.getLong(1);
		ps.close();
		return id;
	}

	File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		return f;
	}
}
