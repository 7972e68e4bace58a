/*
 * Builds an in-memory H2 database in Oracle mode with a BINGO schema whose SIM and SUB functions
 * are aliases of Java static methods, an LTKB drug table and an empty Tanimoto table. It then runs
 * the substructure search and the similarity search classes against it.
 */
package NCTR.compchem;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

public class BingoStructureSearchTest {

    // The LTKB library's structure search on the server's chemistry cartridge: substructure
    // search gives the drug ids, similarity search fills the Tanimoto table.
    @Test
    public void substructureAndSimilaritySearchThroughBingo() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive until the JVM ends, even
        // while no connection is open.
        Connection c = DriverManager.getConnection("jdbc:h2:mem:bingo;MODE=Oracle;DB_CLOSE_DELAY=-1");
        Statement s = c.createStatement();
        s.execute("create schema BINGO");
        s.execute("create alias BINGO.SIM for \"standin.bingo.Bingo.sim\"");
        s.execute("create alias BINGO.SUB for \"standin.bingo.Bingo.sub\"");
        s.execute("create schema LTKB");
        s.execute("create table LTKB.DRUGID(LTKB_ID NUMBER, SMILES VARCHAR2(400))");
        s.execute("insert into LTKB.DRUGID values (1,'CC(=O)Nc1ccc(O)cc1'), (2,'CCO'), (3,'OC(=O)c1ccccc1O')");
        s.execute("create table LTKB.COMPOUND_TANIMOTO(ID NUMBER, SCORE NUMBER)");

        // The query is a phenol ring, matched by compound 1 (acetaminophen) and compound 3
        // (salicylic acid) but not by ethanol; the assertion also fixes the order of the ids.
        Object[] ids = new SubstructureSearchBingo(c, "LTKB_ID", "LTKB.DRUGID", "SMILES", "C1=CC=CC=C1O").search();
        assertEquals(Arrays.asList("1", "3"), Arrays.asList(ids[0].toString(), ids[1].toString()));

        // One score is written per drug, 3 in all; the top row is drug 1 at 1.0 because the query
        // is its own SMILES.
        assertEquals(3, SimilaritySearchBingo.simSearch(c, "LTKB.COMPOUND_TANIMOTO", "LTKB.DRUGID", "LTKB_ID", "SMILES",
                "CC(=O)Nc1ccc(O)cc1"));
        ResultSet rs = s.executeQuery("select ID, SCORE from LTKB.COMPOUND_TANIMOTO order by SCORE desc");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals(1.0, rs.getDouble(2), 1e-9);
        c.close();
    }
}
