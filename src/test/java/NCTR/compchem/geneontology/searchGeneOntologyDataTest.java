/*
 * Builds three GENEBANK tables in H2 (GO terms, per-taxon gene counts, and each term's GO code
 * path), runs searchGeneOntologyData for one taxon and walks the resulting tree. run() is called
 * directly on the test thread, so the model is ready when it returns. The tree is expected to nest
 * terms by their code paths, and each node carries the term's accession, name and gene count for
 * that taxon.
 */
package NCTR.compchem.geneontology;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

public class searchGeneOntologyDataTest {

    // GOFFA whole tree: the GO terms of one species are arranged by their GO codes under the
    // three ontologies, each node labelled with accession, name and gene count.
    @Test
    public void buildsWholeGoTreeOfASpecies() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:h2:mem:goffa;MODE=Oracle;DB_CLOSE_DELAY=-1");
        Statement s = c.createStatement();
        s.execute("create schema GENEBANK");
        s.execute("create table GENEBANK.GO_TERM(ID NUMBER, NAME VARCHAR2(200), ACC VARCHAR2(20), TERM_TYPE VARCHAR2(40))");
        s.execute("create table GENEBANK.GO_GENECOUNT(ID NUMBER, TAX_ID NUMBER, GENECOUNT NUMBER)");
        s.execute("create table GENEBANK.GO_TERM2GOCODE(GOCODE VARCHAR2(100), ID NUMBER)");
        s.execute("insert into GENEBANK.GO_TERM values (1,'all','all','universal'),"
                + " (2,'molecular_function','GO:0003674','molecular_function'),"
                + " (3,'cellular_component','GO:0005575','cellular_component'),"
                + " (4,'biological_process','GO:0008150','biological_process'),"
                + " (5,'catalytic activity','GO:0003824','molecular_function'),"
                + " (6,'hydrolase activity','GO:0016787','molecular_function'),"
                + " (7,'metabolic process','GO:0008152','biological_process')");
        // Term 5 also has a count under taxon 10090; the expected count of 12 shows that only rows
        // of the requested taxon are used.
        s.execute("insert into GENEBANK.GO_GENECOUNT values (1,9606,40),(2,9606,20),(3,9606,10),(4,9606,30),"
                + " (5,9606,12),(6,9606,5),(7,9606,25),(5,10090,3)");
        // Codes are pipe-terminated paths, and a term's parent is the code without its last
        // segment: '1|1|1|' (hydrolase) lies under '1|1|' (catalytic), which lies under '1|'
        // (molecular function).
        s.execute("insert into GENEBANK.GO_TERM2GOCODE values ('0|',1),('1|',2),('2|',3),('3|',4),('1|1|',5),"
                + " ('1|1|1|',6),('3|1|',7)");

        searchGeneOntologyData search = new searchGeneOntologyData(c, null, null, 9606, null);
        search.run();

        assertTrue(search.isSuccess());
        DefaultTreeModel model = search.getTreeModel();
        treeNode root = (treeNode) model.getRoot();
        // The three top-level codes '1|', '2|' and '3|' are the root's children, with molecular
        // function first.
        assertEquals(3, root.getChildCount());
        treeNode mf = (treeNode) root.getChildAt(0);
        assertEquals("GO:0003674", mf.getGoACC());
        treeNode catalytic = (treeNode) mf.getChildAt(0);
        assertEquals("catalytic activity", catalytic.getGoTerm());
        assertEquals(12, catalytic.getCount());
        treeNode hydrolase = (treeNode) catalytic.getChildAt(0);
        // The display label is HTML: accession, a colon, the name, then the count in a red font.
        assertEquals("<html><body>GO:0016787:hydrolase activity(<font color=red>5</font> )</body></html>",
                hydrolase.getUserObject().toString());
        c.close();
    }
}
