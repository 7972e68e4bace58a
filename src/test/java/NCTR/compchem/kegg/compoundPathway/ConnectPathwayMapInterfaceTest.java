/*
 * Sets up an H2 GENEBANK schema with an empty scratch table and a human compound-pathway table,
 * then opens ConnectPathwayMapInterface for three CAS numbers and the genome "hsa". The test joins
 * the worker thread cpt, polls for pathwayFrame, and checks the lists the object keeps, with
 * mapNames, nocompound and entrysForPathway in the same order, plus the foundGene summary. The
 * @After method disposes every frame so that windows do not carry over into later tests.
 */
package NCTR.compchem.kegg.compoundPathway;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

public class ConnectPathwayMapInterfaceTest {

    @After
    public void closeWindows() {
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    // KEGG pathways of a compound list: one window per genome lists every pathway holding one of
    // the compounds (by CAS number), with the number of compounds found in it.
    @Test
    public void listsPathwaysOfCompounds() throws Exception {
        String url = "jdbc:h2:mem:kegg;MODE=Oracle;DB_CLOSE_DELAY=-1";
        Connection c = DriverManager.getConnection(url);
        Statement s = c.createStatement();
        s.execute("create schema GENEBANK");
        s.execute("create table GENEBANK.TMP_ONE_STRING(KEY1 VARCHAR2(100))");
        s.execute("create table GENEBANK.KEGG_COMPOUND_PATHWAY_AID_HSA(CAS VARCHAR2(20), NAME VARCHAR2(100),"
                + " PATHWAY VARCHAR2(20), PATHWAY_NAME VARCHAR2(100), CATEGORY VARCHAR2(100), ENTRY VARCHAR2(20))");
        // The ethanol row's CAS number is not queried, so Glycolysis counts 2 compounds, not 3;
        // "1-1-1" matches no row and becomes the one not found.
        s.execute("insert into GENEBANK.KEGG_COMPOUND_PATHWAY_AID_HSA values"
                + " ('50-99-7','D-Glucose','map00010','Glycolysis','Carbohydrate metabolism','C00031'),"
                + " ('127-17-3','Pyruvate','map00010','Glycolysis','Carbohydrate metabolism','C00022'),"
                + " ('127-17-3','Pyruvate','map00020','Citrate cycle','Carbohydrate metabolism','C00022'),"
                + " ('64-17-5','Ethanol','map00010','Glycolysis','Carbohydrate metabolism','C00469')");

        ConnectPathwayMapInterface map = new ConnectPathwayMapInterface(new String[] { "50-99-7", "127-17-3", "1-1-1" },
                "hsa", url);
        map.cpt.join();
        // The frame is polled for up to 5 s (50 × 100 ms) after the worker thread ends.
        for (int i = 0; i < 50 && map.pathwayFrame == null; i++)
            Thread.sleep(100);

        JFrame frame = map.pathwayFrame;
        assertNotNull(frame);
        assertEquals("Compound Pathway(hsa)", frame.getTitle());
        assertEquals(2, map.mapNames.size());
        // Glycolysis holds glucose and pyruvate (2); Citrate cycle holds pyruvate only (1).
        assertEquals("Glycolysis", map.mapNames.get(0));
        assertEquals(Integer.valueOf(2), map.nocompound.get(0));
        // Entries are joined with '+' and compared as sets, so their order does not matter.
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("C00031", "C00022")),
                new java.util.HashSet<String>(java.util.Arrays.asList(((String) map.entrysForPathway.get(0)).split("\\+"))));
        assertEquals(Integer.valueOf(1), map.nocompound.get(1));
        assertTrue(map.foundGene.contains("2 compounds found,  1 not found"));
        c.close();
    }
}
