package NCTR.app.arraytrack.vs2.EDKB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import NCTR.app.arraytrack.vs2.EDKB.ekb.endNotes.RISput2;
import NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile.Import;

/**
 * The EDKB data maintenance tools run as their README commands give them, on a stand-in database.
 * The loaders find the database through the session's connect string (system property
 * db.jdbcString).
 */
public class EdkbDataToolsTest {
   static final String URL = "jdbc:standin:oracle:mem:edkbload;DB_CLOSE_DELAY=-1";
   static File dir;

   @BeforeClass
   public static void setUp() throws Exception {
      System.setProperty("db.jdbcString", URL);
      dir = Files.createTempDirectory("edkbload").toFile();
   }

   static String first(String sql) throws Exception {
      Connection c = DriverManager.getConnection(URL);
      try {
         ResultSet rs = c.createStatement().executeQuery(sql);
         return rs.next() ? rs.getString(1) : null;
      } finally {
         c.close();
      }
   }

   // An SD file entry becomes a treatment of its species with the endpoint value of its assay.
   @Test
   public void sdFileEntriesBecomeTreatmentsWithEndpointValues() throws Exception {
      File sdf = new File(dir, "er.sdf");
      Files.write(sdf.toPath(), ("Estradiol\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n"
            + "> <refnum>\n1\n\n> <corpid>\nE2\n\n> <activity>\n12.5\n\n> <assay>\nER binding\n\n"
            + "> <condition>\nreceptor\n\n> <units>\nRBA\n\n> <species>\nrat\n\n> <strain>\nSD\n\n$$$$\n").getBytes());
      File missing = new File("MissingProperties.txt");
      long before = missing.lastModified();
      Import.main(new String[] { sdf.getPath(), "localhost", "TKB" });
      // the loader's report of the field names it had no mapping for, written to the working folder
      if (missing.lastModified() != before) missing.delete();
      assertEquals("E2 applied to rat(SD)", first("SELECT TREATMENT_NAME FROM TKB.TREATMENT"));
      assertEquals("rat(SD)", first("SELECT SPECIES_STRAIN_LONG_TEXT FROM TKB.SPECIES_STRAIN"));
      assertEquals("12.5", first("SELECT v.ENDPOINT_VALUE FROM TKB.ENDPOINT_VALUE v JOIN TKB.ASSAY_TYPE a ON a.ASSAY_ID = v.ASSAY_ID"
            + " JOIN TKB.ENDPOINT_TYPE e ON e.ENDPOINT_CODE = v.ENDPOINT_CODE WHERE a.ASSAY_NAME = 'ER binding' AND e.ENDPOINT_NAME = 'RBA'"));
   }

   // The pre-computation stores the Tanimoto similarity of every pair of stored fingerprints.
   @Test
   public void similaritiesOfAllFingerprintPairs() throws Exception {
      Connection c = DriverManager.getConnection(URL);
      java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO TKB.COMPOUND_FINGER_NEW (ID, CDK_FINGERPRINT) VALUES (?,?)");
      ps.setInt(1, 1);
      ps.setString(2, "1110");
      ps.executeUpdate();
      ps.setInt(1, 2);
      ps.setString(2, "1100");
      ps.executeUpdate();
      if (!c.getAutoCommit()) c.commit();
      c.close();
      PreCalculateSimilarity.main(new String[] { "TKB", URL, "COMPOUND_FINGER_NEW", "COMPOUND_TANIMOTO_DEAC", "1", "2", dir.getPath() });
      assertEquals("3", first("SELECT COUNT(*) FROM TKB.COMPOUND_TANIMOTO_DEAC"));
      // two shared bits of three set in either
      assertEquals(2.0 / 3, Double.parseDouble(first("SELECT VALUE FROM TKB.COMPOUND_TANIMOTO_DEAC WHERE ID <> ID2")), 1e-9);
      assertEquals(1.0, Double.parseDouble(first("SELECT MIN(VALUE) FROM TKB.COMPOUND_TANIMOTO_DEAC WHERE ID = ID2")), 1e-9);
   }

   // An EndNote RIS record becomes a bibliography entry with its keywords.
   @Test
   public void risRecordsBecomeBibliographyEntries() throws Exception {
      File ris = new File(dir, "refs.ris");
      Files.write(ris.toPath(), ("TY  - JOUR\nID  - 77\nAU  - Smith, J\nTI  - Estrogen receptor binding of test chemicals\n"
            + "JO  - Toxicol Sci\nVL  - 54\nSP  - 138-145\nPY  - 2000\nKW  - estrogen\nER  - \n").getBytes());
      RISput2.main(new String[] { ris.getPath() });
      // the loader runs on its own thread
      String title = null;
      for (int i = 0; i < 100 && title == null; i++) {
         Thread.sleep(100);
         title = first("SELECT TITLE FROM TKB.BIBLIOGRAPHY");
      }
      assertEquals("Estrogen receptor binding of test chemicals", title);
      assertEquals("145", first("SELECT END_PAGE FROM TKB.BIBLIOGRAPHY"));
      assertTrue("estrogen".equals(first("SELECT k.KEYWORD FROM TKB.KEYWORDS k JOIN TKB.BIBLIOGRAPHY b ON b.REFERENCE_NUMBER = k.REFERENCE_NUMBER")));
   }
}
