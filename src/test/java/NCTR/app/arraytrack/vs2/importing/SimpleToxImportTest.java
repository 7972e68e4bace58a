package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.SampleData;

/**
 * I-3: the SimpleTox batch import (FFImporter) of a hybridizations file and its data files stores
 * samples, hybridizations, raw data sets with their intensities, and the SDTM study with one
 * subject observation per animal.
 */
public class SimpleToxImportTest {
	@Test
	public void importsHybsDataAndStudySubjects() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		long exp_id = SampleData.load(desk);
		Connection conn = desk.getConnection();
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
		assertTrue(rs.getDouble(1) > 3 * rs.getDouble(2));
		ps.setString(2, "Sod1");
		rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("A", rs.getString(3));
		ps.close();
	}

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
