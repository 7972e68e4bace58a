/*
 * Fills an H2 TKB compound table and runs the fingerprint tool's main to write one tab-separated
 * line per compound, then loads those lines into COMPOUND_FINGER. NCTRMolViewer then searches that
 * table for the structure last given to setModel. Substructure search returns matching ids;
 * similarity search scores every compound into COMPOUND_TANIMOTO.
 */
package NCTR.compchem.molsketch;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

import NCTR.compchem.calculateStructureParameters.tkbupdateFingerprintInDatabase;

public class NCTRMolViewerTest {

    // Structure search of a compound library: the stored fingerprints and search parameters come
    // from the fingerprint tool; the query is the structure in the viewer.
    @Test
    public void substructureAndSimilaritySearchOfALibrary() throws Exception {
        String url = "jdbc:h2:mem:molsearch;MODE=Oracle;DB_CLOSE_DELAY=-1";
        Connection c = DriverManager.getConnection(url);
        Statement s = c.createStatement();
        s.execute("create schema TKB");
        s.execute("create table TKB.COMPOUND(ID NUMBER, SMILES VARCHAR2(400))");
        s.execute("insert into TKB.COMPOUND values (1,'c1ccccc1O'), (2,'CCO'), (3,'OC(=O)Cc1ccccc1'), (4,'C1CCCCC1')");
        s.execute("create table TKB.COMPOUND_FINGER(ID VARCHAR2(20), CDK_FINGERPRINT VARCHAR2(1100), NATOM NUMBER,"
                + " NBOND NUMBER, ATOMLIST VARCHAR2(400), BOND1_ATOM VARCHAR2(400), BOND2_ATOM VARCHAR2(400),"
                + " BOND_TYPE VARCHAR2(400), TOPOINDEX NUMBER)");
        s.execute("create table TKB.COMPOUND_TANIMOTO(ID VARCHAR2(20), SCORE NUMBER)");
        File out = File.createTempFile("fingerprints", ".txt");
        out.deleteOnExit();
        tkbupdateFingerprintInDatabase.main(new String[] { url, "TKB.COMPOUND", out.getPath() });
        PreparedStatement ins = c.prepareStatement("insert into TKB.COMPOUND_FINGER values (?,?,?,?,?,?,?,?,?)");
        // Field 0 is the id; fields 2 to 9 (fingerprint, atom and bond counts, atom list, two
        // bond-atom lists, bond types, ring count) go to parameters 2 to 9, so one index serves
        // both. Field 1, the SMILES, has no column. Every SMILES here is readable, so each line
        // has all its fields.
        for (String line : Files.readAllLines(out.toPath())) {
            String[] f = line.split("\t");
            ins.setString(1, f[0]);
            for (int i = 2; i < 10; i++)
                ins.setString(i, f[i]);
            ins.execute();
        }

        NCTRMolViewer viewer = new NCTRMolViewer();
        // With no structure set, the search returns null.
        assertNull(viewer.subStructureSearch(c, "TKB", "COMPOUND_FINGER"));
        viewer.setModel("C1=CC=CC=C1");
        // A benzene ring is found in phenol (1) and phenylacetic acid (3), but not in ethanol or
        // cyclohexane.
        assertEquals(Arrays.asList("1", "3"), Arrays.asList(viewer.subStructureSearch(c, "TKB", "COMPOUND_FINGER")));
        viewer.setModel("CC(O)=O");
        // Acetic acid's carboxyl group occurs only in compound 3.
        assertEquals(Arrays.asList("3"), Arrays.asList(viewer.subStructureSearch(c, "TKB", "COMPOUND_FINGER")));

        viewer.setModel("Oc1ccccc1");
        // One score per compound (4). The best is compound 1 at 1.0, because Oc1ccccc1 is the same
        // molecule as c1ccccc1O, and the next score is below 1.
        assertEquals(4, viewer.SimilaritySearch(c, "TKB", "COMPOUND_FINGER").length);
        ResultSet rs = s.executeQuery("select ID, SCORE from TKB.COMPOUND_TANIMOTO order by SCORE desc");
        assertTrue(rs.next());
        assertEquals("1", rs.getString(1));
        assertEquals(1.0, rs.getDouble(2), 1e-9);
        assertTrue(rs.next());
        assertTrue(rs.getDouble(2) < 1.0);
        c.close();
    }
}
