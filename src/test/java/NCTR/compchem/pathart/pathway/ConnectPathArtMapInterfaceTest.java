/*
 * Loads PathArt locus rows for two organisms and derives per-pathway human gene counts with INSERT
 * … SELECT, then makes sure a shared ArrayTrackDesk exists. It opens ConnectPathArtMapInterface
 * for four locus ids, waits for its worker thread and result table, and checks the Apoptosis row's
 * organism and Fisher p value. The GENEBANK tables are not created here, so the database reached
 * through the URL must already provide them.
 */
package NCTR.compchem.pathart.pathway;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;

public class ConnectPathArtMapInterfaceTest {

    @After
    public void closeWindows() {
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    // PathArt pathways of a gene list: every pathway of the organism holding one of the genes is
    // listed with its genes and the right-tail Fisher p value of the overlap.
    @Test
    public void listsPathwaysWithFisherPValues() throws Exception {
        String url = "jdbc:standin:oracle:mem:pathart";
        Connection c = DriverManager.getConnection(url);
        Statement s = c.createStatement();
        s.execute("insert into GENEBANK.PATHWAY_PATHART_LOCUS (COMPONENT, IS_PHYSIOLOGY, LOCUSID, ORGANISM_NAME,"
                + " PATHWAY_NAME, PATHWAY_TYPE, PHYSIOLOGY_NAME) values"
                + " ('TP53','Disease',7157,'Homo sapiens','Apoptosis','signaling','Cancer'),"
                + " ('BAX','Disease',581,'Homo sapiens','Apoptosis','signaling','Cancer'),"
                + " ('CASP3','Disease',836,'Homo sapiens','Apoptosis','signaling','Cancer'),"
                + " ('INS','Physiology',3630,'Homo sapiens','Insulin secretion','metabolic','Endocrine'),"
                + " ('GCK','Physiology',2645,'Homo sapiens','Insulin secretion','metabolic','Endocrine'),"
                + " ('ALB','Physiology',213,'Homo sapiens','Transport','metabolic','Liver'),"
                + " ('Trp53','Disease',22059,'Mus musculus','Apoptosis','signaling','Cancer')");
        // GENECOUNT counts distinct locus ids per human pathway: Apoptosis 3, Insulin secretion 2,
        // Transport 1, which makes 6 human genes; the mouse Trp53 row is excluded.
        s.execute("insert into GENEBANK.PATHWAY_PATHART_HSA_LOCUS (PATHWAY_NAME, ORGANISM_NAME, PHYSIOLOGY_NAME, GENECOUNT)"
                + " select PATHWAY_NAME, ORGANISM_NAME, PHYSIOLOGY_NAME,"
                + " count(distinct LOCUSID) GENECOUNT from GENEBANK.PATHWAY_PATHART_LOCUS"
                + " where ORGANISM_NAME = 'Homo sapiens' group by PATHWAY_NAME, ORGANISM_NAME, PHYSIOLOGY_NAME");
        // Committed before the class under test opens its own connections with the same URL, since
        // those would not see uncommitted rows.
        c.commit();
        // the PathArt window is opened from the desk
        if (ArrayTrackDesk.getSharedInstance() == null)
            new ArrayTrackDesk("ArrayTrackTest") {
                private static final long serialVersionUID = 1L;
            };

        // 7157 and 581 are in Apoptosis and 3630 in Insulin secretion, while 99999 matches
        // nothing; so 3 genes are found, 2 pathways are hit and Transport is not listed.
        ConnectPathArtMapInterface map = new ConnectPathArtMapInterface(new int[] { 7157, 581, 3630, 99999 },
                "organism_name='Homo sapiens'", url, "http://localhost:1/", null);
        map.cpt.join();
        for (int i = 0; i < 50 && map.table == null; i++)
            Thread.sleep(100);

        assertNotNull(map.table);
        assertEquals(2, map.table.getRowCount());
        // Row order is not fixed, so the Apoptosis row is located by its name in column 1.
        int apoptosis = "Apoptosis".equals(map.table.getModel().getValueAt(0, 1)) ? 0 : 1;
        assertEquals("Homo sapiens", map.table.getModel().getValueAt(apoptosis, 2));
        // 2 of the 3 found genes in a pathway of 3 genes among 6: P(X >= 2) = (9 + 1) / 20
        assertEquals(0.5, ((BigDecimal) map.table.getModel().getValueAt(apoptosis, 6)).doubleValue(), 1e-9);
        c.close();
    }
}
