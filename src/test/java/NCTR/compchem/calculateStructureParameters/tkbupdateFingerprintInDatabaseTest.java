package NCTR.compchem.calculateStructureParameters;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

public class tkbupdateFingerprintInDatabaseTest {

    // The admin tool reads id and SMILES of every compound and writes one line per compound:
    // id, SMILES, fingerprint bits and the substructure search parameters.
    @Test
    public void writesFingerprintAndStructureParametersPerCompound() throws Exception {
        String url = "jdbc:h2:mem:fptool;MODE=Oracle;DB_CLOSE_DELAY=-1";
        Connection c = DriverManager.getConnection(url);
        Statement s = c.createStatement();
        s.execute("create table COMPOUND_TOXICANT(ID NUMBER, SMILES VARCHAR2(400))");
        s.execute("insert into COMPOUND_TOXICANT values (1,'c1ccccc1O'), (2,'CCO'), (3,'C1CC1)')");
        File out = File.createTempFile("fingerprints", ".txt");
        out.deleteOnExit();

        tkbupdateFingerprintInDatabase.main(new String[] { url, "COMPOUND_TOXICANT", out.getPath() });

        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals(3, lines.size());
        String[] phenol = lines.get(0).split("\t");
        assertEquals("1", phenol[0]);
        assertEquals("c1ccccc1O", phenol[1]);
        assertTrue(phenol[2].matches("[01]+") && phenol[2].contains("1"));
        // natom, nbond, atoms, bond atoms, bond types (aromatic = 4), ring count
        assertEquals("7", phenol[3]);
        assertEquals("7", phenol[4]);
        assertEquals("C,C,C,C,C,C,O", phenol[5]);
        assertEquals("4,4,4,4,4,4,1", phenol[8]);
        assertEquals("1", phenol[9]);
        assertEquals("2\tCCO", lines.get(1).substring(0, 5));
        assertEquals("0", lines.get(1).split("\t")[9]);
        // an unreadable SMILES gets no fingerprint
        assertEquals("3\tC1CC1)\t", lines.get(2));
        c.close();
    }
}
