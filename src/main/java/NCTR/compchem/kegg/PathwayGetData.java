/*
 * Runs a KEGG pathway enrichment lookup on a background thread. It loads the caller's gene locus
 * ids or compound ids into a database scratch table, joins them to pathway tables, and builds one
 * result row per pathway: the matched gene or compound labels, a display name, a category and a
 * right-tailed Fisher exact p-value. The constructor sets the mode fields, and run() uses them to
 * choose one of three query paths. Each path fills model, model1, cat and FihserSetTable in
 * pathway-id order, then calls setMapNames, getFisherTest, a label builder and setDATA in that
 * order, because each step indexes vectors that the earlier steps filled. Each handled exit
 * (success, an empty result or an SQLException) sets success and notifies the registered
 * ActionListeners on the Swing event thread, so the getters should be read after that event.
 */
package NCTR.compchem.kegg;
import NCTR.app.arraytrack.vs2.analysis.FisherExactTest;
import NCTR.tablelib.SetTable;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.compchem.LibraryHelper;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class PathwayGetData extends Thread {

    /**
     * ActionListeners added through addCompletionActionListener; fireCompletionNotification walks
     * this list in the order the listeners were added.
     */
    protected List completionNotificationList;

    String genome;
    /**
     * One entry per pathway, appended by setGeneNamesLocus or setCompoundNames, each an Object[]
     * of JLabels. setDATA pairs entry i with map name i, category i and p-value i, so the label
     * builders must emit pathways in the same map-id order as cat and model1.
     */
    Vector genenames = new Vector();
    Vector mapNames; //mapname+"("+genome+mapid+")";
    Vector mapNo;    //mapid;
    Vector mapCat;   //category
    Vector nocompound;
    Vector nctrCompound;
    HashMap queryParas;
    /**
     * BigDecimal p-values at scale 8, one per model1 row and in model1 order; each getFisherTest
     * call builds a new vector.
     */
    Vector fisherPValue;
    /**
     * Each public constructor fills one of these two inputs and leaves the other null: ids_list
     * for compound ids, locus for gene locus ids.
     */
    String[] ids_list = null;
    int[] locus = null;
    /**
     * Starts true and is set false on each handled failure (an empty query, a row-count mismatch
     * or an SQLException). fireCompletionNotification turns it into the true or false prefix of
     * the event command.
     */
    boolean success = true;

    SetTable model; // for gene name and map no
    /**
     * Column 0 is the map or pathway id and column 1 its matched-item count as text. Its row count
     * sets how many Fisher p-values are computed.
     */
    SetTable model1; //number for map occurrence
    SetTable cat; //save category and mapname
    /**
     * Column 1 holds each pathway's total size. getFisherTest reads it by row index, so its rows
     * must line up with model1; each path compares the two row counts before use.
     */
    SetTable FihserSetTable; /* save number for fisher exact test */

    /**
     * Starts as the caller's prefix and is extended twice during a run. For example, prefix X with
     * 12 of 15 genes found ends as "X 12 genes found,  3 not found,  Total 5 pathway maps."
     */
    String foundGene; //no of foundgene information
    int totalGene;
    String connstr;
    /**
     * Number of distinct input ids found in any pathway; it is the found-items total (n11 + n12)
     * of every Fisher table.
     */
    int nfoundGene;
    int FACTORIALCUTOFF = 12;
    /**
     * Result rows built by setDATA, each a Vector of labels, map name, category and p-value; it is
     * created once and only appended to.
     */
    Vector DATA = new Vector();

    /**
     * Maps a locus id (gene paths) or a CAS number (compound path) to "1" for up or "0" for down.
     * Any other value or a missing key gets the empty icon, and a null map gives labels with no
     * icon.
     */
    HashMap foldMap = null;

    /**
     * Static, so the mismatch text written in run() is shared by all instances and stays for later
     * runs in the same JVM. It is sent with every completion event, whether or not the run
     * succeeded.
     */
    static String MSG_NO_PATHWAY_FOUND = "No KEGG pathway found";
    /**
     * Caller-supplied connection used by locusVersionWithoutGenome, which closes its statements
     * but not this connection.
     */
    Connection keggConn = null;

    /**
     * Passed to getLabelString as the switch that adds the locus tag to each gene label.
     */
    private boolean isMicrobeDB = false;
    /**
     * True only after the int[] constructor; run() then takes the locusVersion path and ignores
     * the other input fields.
     */
    private boolean isBackwardCompatible = false;

    /**
     * Gene mode: genes are locus ids that locusVersion inserts into the numeric scratch table. The
     * genome code is spliced into table names, and connstr opens a new connection inside the
     * thread.
     */
    public PathwayGetData(String genome, int[] genes, String foundGene, int totalGene, String connstr, HashMap foldMap) {
        isBackwardCompatible = true;
        this.genome = genome;
        this.locus = genes;
        this.connstr = connstr;
        this.foldMap = foldMap;
        completionNotificationList = new ArrayList();
        mapNames = new Vector();
        mapNo = new Vector();
        mapCat = new Vector();
        model = new SetTable();
        model1 = new SetTable();
        nocompound = new Vector();
        cat = new SetTable();
        nctrCompound = new Vector();
        queryParas = new HashMap();
        this.foundGene = foundGene;
        this.totalGene = totalGene;
    }

    /**
     * Compound mode: ids are inserted into the string scratch table and matched against the cas
     * column of the genome's compound-pathway table in run().
     */
    public PathwayGetData(String genome, String[] ids, String foundGene, int totalGene, String connstr, HashMap foldMap) {
        isBackwardCompatible = false;
        this.genome = genome;
        this.ids_list = ids;
        this.connstr = connstr;
        this.foldMap = foldMap;
        completionNotificationList = new ArrayList();
        mapNames = new Vector();
        mapNo = new Vector();
        mapCat = new Vector();
        model = new SetTable();
        model1 = new SetTable();
        nocompound = new Vector();
        cat = new SetTable();
        nctrCompound = new Vector();
        queryParas = new HashMap();
        this.foundGene = foundGene;
        this.totalGene = totalGene;
    }

    /**
     * Loads every locus id into genebank.tmp_one_number in batches of 500, executing when a batch
     * fills or at the last element. For 1201 ids the batches run at i = 499, 999 and 1200; an
     * empty array executes nothing.
     */
    void insertTmpDataLocus(Connection conn) throws SQLException {
        String q = "Insert /*append */  into genebank.tmp_one_number  values(?)";
        PreparedStatement pstmt = conn.prepareStatement(q);
        int batch = 500;
        for (int i = 0; i < locus.length; i++) {
            pstmt.setInt(1, locus[i]);
            pstmt.addBatch();
            if ((i + 1) % batch == 0) {
                pstmt.executeBatch();
                pstmt.clearBatch();
            } else if (i == (locus.length - 1)) {
                pstmt.executeBatch();
                pstmt.clearBatch();
            }
        }
        pstmt.close();

    }

    /**
     * Builds a 2x2 table for each pathway row and stores its right-tail Fisher p-value. Row i of
     * model1 and row i of FihserSetTable must describe the same pathway, which is why both queries
     * order by map id. N is the distinct CAS count of the genome's compound-pathway table,
     * whichever mode is running.
     */
    void getFisherTest(Connection conn) throws SQLException {
        //get total number of distinct compounds of this genome from database.
        String query = "select count(distinct cas) from genebank.kegg_compound_pathway_aid_" + genome;

        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(query);
        rs.next();
        int N = rs.getInt(1);

        int row = model1.getRowCount();
        String[] tmpMap = new String[row];
        fisherPValue = new Vector();

        for (int i = 0; i < model1.getRowCount(); i++) {
            int n11 = Integer.parseInt((String) model1.getValueAt(i, 1));
            int n21 = Integer.parseInt((String) FihserSetTable.getValueAt(i, 1));
            // Cells: n11 is found and in the pathway, n12 is found elsewhere, n21 is pathway
            // members not found, and n22 is the rest; n22 is computed before n21 is reduced.
            // Example: N=1000, nfoundGene=50, pathway size 40 and 10 hits give 10, 40, 30 and 920,
            // which sum to N.
            int n22 = N - n21 - (nfoundGene - n11);
            n21 = n21 - n11;
            int n12 = nfoundGene - n11;
            FisherExactTest fet = new FisherExactTest(n11, n12, n21, n22);
            double pValue = fet.getRightTail();
            BigDecimal tmp = new BigDecimal(pValue);
            // Rounds half-even to 8 decimal places, so p-values under 5E-9 come out as zero.
            tmp = tmp.setScale(8, BigDecimal.ROUND_HALF_EVEN);
            fisherPValue.addElement(tmp);
        }
    }

    /**
     * Gene-mode pipeline on its own connection. It loads the locus ids and fetches per-map gene
     * rows (model), per-map distinct-gene counts (model1) and the distinct genes found. It then
     * loads the map ids into the string scratch table to fetch titles and categories (cat) and
     * pathway sizes (FihserSetTable), and finally computes p-values and labels.
     */
    void locusVersion() {
        int str_mapid_idx = 2;
        int str_gene_idx = 0;

        // Distinct input loci present in any map; its row count becomes nfoundGene.
        String muniqure = "select /*+first_rows ordered*/ distinct " + genome + ".locusid as gene from  genebank.tmp_one_number tmp join genebank.kegg_pathway_" + genome + " " + genome + "  on " + genome + ".locusid = tmp.key ";
        // Columns are gene name, locus id and map id, ordered by map id so the loop below can
        // group consecutive rows by map.
        String query = "select   " + genome + ".genename as gene, " + genome + ".locusid, " + genome + ".mapid  from  genebank.tmp_one_number tmp,  genebank.kegg_pathway_" + genome + " " + genome + "  where   tmp.key =" + genome + ".locusid " + " order by " + genome + ".mapid";
        // One row per map with its distinct matched-locus count, in the same map-id order as
        // query.
        String query1 = "select /*+first_rows Ordered*/  " + genome + ".mapid,count(unique " + genome + ".locusid) as no from    genebank.tmp_one_number tmp join genebank.kegg_pathway_" + genome + " " + genome + " on " + genome + ".locusid = tmp.key " + "  group by " + genome + ".mapid order by " + genome + ".mapid";
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DatabaseConnection.getNewConnection(connstr);
            // With auto-commit off, the scratch-table inserts and the reads below run in one
            // transaction until commit().
            conn.setAutoCommit(false);
            insertTmpDataLocus(conn);
            stmt = conn.createStatement();
            System.out.println("query=" + query);
            model.setResultSet(stmt.executeQuery(query));
            if (model.getRowCount() == 0) {
                success = false;
                notifyCompletionListenersOnDispatchThread();
                return;
            }
            //hold mapid
            ArrayList<String> MAPID = new ArrayList();
            ArrayList GeneLocusPair = new ArrayList();

            // Sentinel so the first row starts a new group (as long as no map id equals -1); the
            // still-empty set is not stored at that point.
            String oldID = "-1";
            HashSet<String> set = new HashSet();

            for (int i = 0; i < model.getRowCount(); i++) {
                if (!((String) model.getValueAt(i, str_mapid_idx)).equals(oldID)) {
                    oldID = (String) model.getValueAt(i, str_mapid_idx);
                    // A set is stored each time the map id changes, so each run of equal map ids
                    // yields one set of name:locus strings, and the last set is stored after the
                    // loop. MAPID gets one entry per stored set, and later only its size is read.
                    if (set.size() != 0) {
                        GeneLocusPair.add(set);
                        MAPID.add(oldID);
                        set = new HashSet();
                    }
                }
                // The HashSet drops duplicate name:locus pairs within one map.
                set.add((String) model.
                        getValueAt(i, str_gene_idx) + ":" + (String) model.getValueAt(i, 1));
            }
            if (set.size() != 0) {
                GeneLocusPair.add(set);
                MAPID.add(oldID);
            }

            System.out.println("query1=" + query1);
            model1.setResultSet(stmt.executeQuery(query1));
            if (model1.getRowCount() == 0) {
                success = false;
                stmt.close();
                conn.close();
                notifyCompletionListenersOnDispatchThread();
                return;
            }

            //get Genes
            SetTable tuni = new SetTable();
            tuni.setResultSet(stmt.executeQuery(muniqure));
            // nfoundGene feeds the Fisher tables. The message counts found and not-found ids
            // against totalGene, e.g. prefix X with 12 found of 15 gives "X 12 genes found,  3 not
            // found, ".
            nfoundGene = tuni.getRowCount();
            this.foundGene = foundGene + " " + tuni.getRowCount() + " genes found, "
                    + " " + (totalGene - tuni.getRowCount()) + " not found, ";
            conn.commit();

            // model1's map ids go into tmp_one_string so that query3 and queryFisher can join on
            // key1.
            String[] mArray = new String[model1.getRowCount()];
            System.out.println("array = " + mArray.length);
            System.out.println("array = " + MAPID.size());
            for (int i = 0; i < model1.getRowCount(); i++) {
                mArray[i] = (String) model1.getValueAt(i, 0);
            }
            insertTmpData(conn, mArray);
            System.out.println("insert lenght=" + mArray.length);
            //get category name
            String query3 = "select /*+first_rows ordered*/ distinct mapid,maptitle, category from genebank.kegg_pathway_maptitle join  genebank.tmp_one_string on mapid=key1  order by mapid";

            //get number for fisher exact test
            String queryFisher = "select /*+first_rows ordered*/  mapid,count from genebank.kegg_pathway_" + genome + "_countgenes join genebank.tmp_one_string on mapid=key1 order by mapid";

            cat.setResultSet(stmt.executeQuery(query3));
            // When no matched map has a title row, the run ends as a failure with the default
            // message.
            if (cat.getRowCount() == 0) {
                success = false;
                stmt.close();
                conn.close();
                notifyCompletionListenersOnDispatchThread();
                return;
            }

            FihserSetTable = new SetTable();
            FihserSetTable.setResultSet(stmt.executeQuery(queryFisher));
            // getFisherTest reads pathway sizes by row index, so a map missing from the counts
            // table would shift every later row; a count mismatch ends the run as a failure
            // instead.
            if (FihserSetTable.getRowCount() != model1.getRowCount()) {
                System.out.println("Database Error. Please update data base");
                success = false;
                stmt.close();
                conn.close();
                notifyCompletionListenersOnDispatchThread();
                return;
            }

            // setMapNames must run before setDATA, and getFisherTest needs nfoundGene and
            // FihserSetTable, which are set above.
            setMapNames(cat);

            getFisherTest(conn);

            //update found information
            this.foundGene = foundGene + " Total " + (cat.getRowCount()) + " pathway maps.";

            setGeneNamesLocus(MAPID, GeneLocusPair);
            setDATA();
            // Listeners are queued before the connection closes; when called from this thread they
            // run later on the event thread.
            notifyCompletionListenersOnDispatchThread();
           conn.close();
        } catch (SQLException sqle) {
            System.err.println(sqle);

            success = false;
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException se) {
            }
            notifyCompletionListenersOnDispatchThread();
        }
    }

    /**
     * Sets up the locus mode that uses a caller-supplied connection. It does the same field setup
     * as the constructors, also stores keggConn, and sets isBackwardCompatible to false so that
     * run() reaches locusVersionWithoutGenome.
     */
    private void init(String genome, int[] genes, String foundGene, int totalGene, String connstr, HashMap foldMap, Connection conn) {
        isBackwardCompatible = false;
        this.genome = genome;
        this.locus = genes;
        this.connstr = connstr;
        this.foldMap = foldMap;
        completionNotificationList = new ArrayList();
        mapNames = new Vector();
        mapNo = new Vector();
        mapCat = new Vector();
        model = new SetTable();
        model1 = new SetTable();
        nocompound = new Vector();
        cat = new SetTable();
        nctrCompound = new Vector();
        queryParas = new HashMap();
        this.foundGene = foundGene;
        this.totalGene = totalGene;
        keggConn = conn;
    }

    public Vector getNoCompound() {
        return nocompound;
    }

    public Vector getNctrCompound() {
        return nctrCompound;
    }

    /**
     * Number of matched pathways, which is the row count of model1.
     */
    public int getArray() {
        return model1.getRowCount();
    }

    /**
     * setMapNames replaces this vector, so a reference taken before the run finishes still points
     * at the earlier, empty vector.
     */
    public Vector getMapNames() {
        return mapNames;
    }

    public Vector getMapNo() {
        return mapNo;
    }

    public Vector getMapCat() {
        return mapCat;
    }

    public SetTable getModel() {
        return model;
    }

    public SetTable getModel1() {
        return model1;
    }

    public String getFoundGene() {
        return foundGene;
    }

    /**
     * String counterpart of insertTmpDataLocus for genebank.tmp_one_string, with the same 500-row
     * batching; it also logs every inserted id through Utils.println_debug.
     */
    void insertTmpData(Connection conn, String[] input) throws SQLException {
        String q = "Insert /*append */  into genebank.tmp_one_string values(?)";

        PreparedStatement pstmt = conn.prepareStatement(q);
        Utils.println_debug("insertTmpData=" + q);
        StringBuilder strbld = new StringBuilder("imsertTmpData ids=");

        int batch = 500;
        for (int i = 0; i < input.length; i++) {
            pstmt.setString(1, input[i]);
            strbld.append(input[i] + ",");
            pstmt.addBatch();
            if ((i + 1) % batch == 0) {
                pstmt.executeBatch();
                pstmt.clearBatch();
            } else if (i == (input.length - 1)) {
                pstmt.executeBatch();
                pstmt.clearBatch();
            }
        }
        pstmt.close();
        Utils.println_debug("input.length=" + input.length + "\n" + strbld.toString());

    }

    /**
     * Locus pipeline against the shared kegg_pathway tables on the caller's connection. The genome
     * code is bound as the species parameter instead of being spliced into table names. It inserts
     * nothing itself, so tmp_one_number must already hold the locus ids, and query3 and
     * queryFisher get the map ids by joining that table again.
     */
    void locusVersionWithoutGenome(Connection conn) {
        int str_mapid_idx = 2;
        int str_gene_idx = 0;
        int str_locid_idx = 1;
        // Column 3 is the locus tag, so each stored string has the form name:locusid:locustag,
        // which getLabelString splits.
        int str_locus_idx = 3;
        String muniqure = "select distinct  a.locusid as gene from genebank.tmp_one_number tmp join ( select * from genebank.kegg_pathway where species = ?) a on a.locusid = tmp.key";
        String query = "select    a.genename as gene,  a.locusid,  a.mapid,  a.locustag  from  genebank.tmp_one_number tmp, ( select * from genebank.kegg_pathway where species = ?) a where   tmp.key = a.locusid   order by a.mapid";
        String query1 = " select  a.mapid,  count(unique a.locusid) as no  from  genebank.tmp_one_number tmp join ( select * from genebank.kegg_pathway where species = ?) a on a.locusid = tmp.key  group by a.mapid  order by a.mapid";

        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(query);
            stmt.setString(1, genome);
            LibraryHelper.pd("query= \n" + query);
            model.setResultSet(stmt.executeQuery());

            if (model.getRowCount() == 0) {
                success = false;
                notifyCompletionListenersOnDispatchThread();
                return;
            }
            //hold mapid
            ArrayList<String> uniqueMAPIDList = new ArrayList();
            ArrayList<HashSet<String>> GeneLocusPair = new ArrayList();

            String preMapID = "-1";
            HashSet<String> geneNameandIDPairs = new HashSet();

            for (int i = 0; i < model.getRowCount(); i++) {
                if (!((String) model.getValueAt(i, str_mapid_idx)).equals(preMapID)) {
                    preMapID = (String) model.getValueAt(i, str_mapid_idx);
                    if (geneNameandIDPairs.size() != 0) {
                        GeneLocusPair.add(geneNameandIDPairs);
                        uniqueMAPIDList.add(preMapID);
                        geneNameandIDPairs = new HashSet();
                    }
                }
                geneNameandIDPairs.add((String) model.getValueAt(i, str_gene_idx)
                        + ":" + (String) model.getValueAt(i, str_locid_idx) + ":"
                        + (String) model.getValueAt(i, str_locus_idx));
            }
            //add the last geneid and mapid
            if (geneNameandIDPairs.size() != 0) {
                GeneLocusPair.add(geneNameandIDPairs);
                uniqueMAPIDList.add(preMapID);
            }
            LibraryHelper.pd("query1=\n" + query1);
            stmt = conn.prepareStatement(query1);
            stmt.setString(1, genome);
            model1.setResultSet(stmt.executeQuery());
            if (model1.isEmpty()) {
                success = false;
                stmt.close();                
                notifyCompletionListenersOnDispatchThread();
                return;
            }

            //get Genes
            SetTable tuni = new SetTable();
            stmt = conn.prepareStatement(muniqure);
            stmt.setString(1, genome);
            tuni.setResultSet(stmt.executeQuery());

            nfoundGene = tuni.getRowCount();
            this.foundGene = foundGene + " " + tuni.getRowCount() + " genes found, "
                    + " " + (totalGene - tuni.getRowCount()) + " not found, ";

            String[] mArray = new String[model1.getRowCount()];
            System.out.println("array = " + mArray.length);
            System.out.println("array = " + uniqueMAPIDList.size());
            for (int i = 0; i < model1.getRowCount(); i++) {
                mArray[i] = (String) model1.getValueAt(i, 0);
            }

            System.out.println("insert lenght=" + mArray.length);
            //get category name
            String query3 = " select distinct a.mapid, maptitle, category  from genebank.kegg_pathway_maptitle a join  ( select distinct mapid as theMapid from genebank.tmp_one_number e join (select * from kegg_pathway where species = ?) f on e.key = f.locusid  ) b  on a.mapid= b.theMapid  order by a.mapid";
            //get number for fisher exact test
            String queryFisher = "select a.mapid,count  from (select * from genebank.kegg_pathway_countgenes where species = ?)a join  ( select distinct mapid from genebank.tmp_one_number e join (select * from kegg_pathway where species = ?) f on e.key = f.locusid ) b  on a.mapid= b.mapid  order by a.mapid";

            stmt = conn.prepareStatement(query3);
            LibraryHelper.pd("Query3 is \n" + query3);
            stmt.setString(1, genome);
            cat.setResultSet(stmt.executeQuery());
            LibraryHelper.pd("Query3 is done");
            if (cat.getRowCount() == 0) {
                success = false;
                stmt.close();
                notifyCompletionListenersOnDispatchThread();
                return;
            }

            FihserSetTable = new SetTable();
            LibraryHelper.pd("QueryFisher is \n" + queryFisher);
            stmt = conn.prepareStatement(queryFisher);
            stmt.setString(1, genome);
            // queryFisher has two species placeholders, one per subquery.
            stmt.setString(2, genome);
            FihserSetTable.setResultSet(stmt.executeQuery());
            LibraryHelper.pd("QueryFisher is done");
            if (FihserSetTable.getRowCount() != model1.getRowCount()) {
                System.err.println("FisherSetTable count = " + FihserSetTable.getRowCount());
                System.err.println("model1 count = " + model1.getRowCount());
                System.out.println("Database Error. Please update data base");
                success = false;
                stmt.close();
                notifyCompletionListenersOnDispatchThread();
                return;
            }

            setMapNames(cat);

            // Same Fisher computation as in the other paths, with each table logged; N still comes
            // from the compound table named by genome.
            getFisherTest(conn, genome);

            //update found information
            this.foundGene = foundGene + " Total " + (cat.getRowCount()) + " pathway maps.";

            setGeneNamesLocus(uniqueMAPIDList, GeneLocusPair);
            setDATA();
            notifyCompletionListenersOnDispatchThread();
        } catch (SQLException sqle) {
            sqle.printStackTrace();

            success = false;
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
            notifyCompletionListenersOnDispatchThread();
        }
    }

    /**
     * Shows a modeless progress window, then dispatches on the mode fields: the int[] constructor
     * goes to locusVersion, a set locus array goes to the caller-connection variant, and otherwise
     * the compound path below runs. Each exit disposes the window.
     */
    @Override
    public void run() {
        //show loading message
        Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Calculating Pathway data ..");

        if (isBackwardCompatible) {

            System.out.println("locusVersion()....");
            locusVersion();
            loading_splash_window.dispose();

            return;
        }

        if (locus != null) {
            System.out.println("locusVersionWithoutGenome()....");
            locusVersionWithoutGenome(keggConn);
            loading_splash_window.dispose();
            return;
        }

        System.out.println("NormalVersion()....");
        // Distinct input CAS numbers that occur in the genome's compound table; its row count
        // becomes nfoundGene.
        String muniqure = "select distinct cas from genebank.KEGG_COMPOUND_PATHWAY_AID_"
                + genome + " join genebank.tmp_one_string on cas=key1 ";

        // Columns are pathway, pathway_name, name, entry, cas and category, ordered by pathway.
        // setCompoundNames and getCasByEntry read them by position.
        String query = "select /*+First_rows Ordered */ pathway, pathway_name, name, entry, cas, category from genebank.tmp_one_string "
                + " join  genebank.KEGG_COMPOUND_PATHWAY_AID_"
                + genome + " on cas=key1"
                + " order by pathway";

        // Distinct matched CAS count per pathway, in the same pathway order as query.
        String query1 =
                "select /*+First_rows Ordered */ " + genome + ".pathway,count(unique cas) as no "
                + "from genebank.tmp_one_string tmp"
                + " join genebank.KEGG_COMPOUND_PATHWAY_AID_" + genome + " " + genome + " on "
                + genome + ".cas = tmp.key1 " +
                " group by " + genome + ".pathway order by " + genome + ".pathway";

        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DatabaseConnection.getNewConnection(connstr);
            conn.setAutoCommit(false);
            insertTmpData(conn, ids_list);
            stmt = conn.createStatement();
            Utils.println_debug("model.setResultSet(stmt.executeQuery(query))=" + query);
            model.setResultSet(stmt.executeQuery(query));

            // When no input id matches any compound, the run ends as a failure with the default
            // message.
            if (model.getRowCount() == 0) {
                success = false;
                notifyCompletionListenersOnDispatchThread();
                loading_splash_window.dispose();
                return;
            }

            Utils.println_debug("model1.setResultSet(stmt.executeQuery(query1))=" + query1);
            model1.setResultSet(stmt.executeQuery(query1));
            if (model1.getRowCount() == 0) {
                success = false;
                stmt.close();
                conn.close();
                notifyCompletionListenersOnDispatchThread();
                loading_splash_window.dispose();
                return;
            }
            //get Compounds
            SetTable tuni = new SetTable();
            Utils.println_debug("tuni.setResultSet(stmt.executeQuery(muniqure))=" + muniqure);
            tuni.setResultSet(stmt.executeQuery(muniqure));

            nfoundGene = tuni.getRowCount();
            this.foundGene =
                    foundGene + " " + tuni.getRowCount() + " compounds found, "
                    + " " + (totalGene - tuni.getRowCount()) + " not found, ";
            // The commit comes after the compound-id queries and before the pathway ids are
            // inserted into the same scratch table.
            conn.commit();

            String[] mArray = new String[model1.getRowCount()];
            for (int i = 0; i < model1.getRowCount(); i++) {
                mArray[i] = (String) model1.getValueAt(i, 0);
            }
            insertTmpData(conn, mArray);
            //get category name
            String query3 = "select /*+ORDERED USE_NL (l)*/ distinct pathway, pathway_name, category from genebank.KEGG_COMPOUND_PATHWAY_AID_"
                    + genome + " l join genebank.tmp_one_string on pathway=key1"
                    + " order by pathway";
            //get number for fisher exact test
            String queryFisher = "select /*+ORDERED USE_NL (l)*/ pathway, count from genebank.tmp_one_string join ( select distinct pathway, count(*) as count from kegg_compound_pathway_aid_"
                    + genome + " group by pathway"
                    + ") l on pathway=key1 order by pathway";

            Utils.println_debug("cat.setResultSet(stmt.executeQuery(query3))=" + query3);
            cat.setResultSet(stmt.executeQuery(query3));
            System.out.println("cat row count = " + cat.getRowCount());
            if (cat.getRowCount() == 0) {
                success = false;
                stmt.close();
                conn.close();
                notifyCompletionListenersOnDispatchThread();
                loading_splash_window.dispose();
                return;
            }

            FihserSetTable = new SetTable();
            Utils.println_debug("FihserSetTable.setResultSet(stmt.executeQuery(queryFisher))=" + queryFisher);
            FihserSetTable.setResultSet(stmt.executeQuery(queryFisher));
            System.out.println("fisher " + FihserSetTable.getRowCount());
            if (FihserSetTable.getRowCount() != model1.getRowCount()) {
                // Overwrites the shared static message, so this text goes out with this and every
                // later completion event.
                MSG_NO_PATHWAY_FOUND = "Database mismatch. Please update KEGG database";
                System.out.println("Database mismatch. Please update KEGG database");
                success = false;
                stmt.close();
                conn.close();
                notifyCompletionListenersOnDispatchThread();
                loading_splash_window.dispose();
                return;
            }

            //update found information
            this.foundGene = foundGene + " Total " + (cat.getRowCount()) + " pathway maps.";
            setMapNames(cat);
            getFisherTest(conn, genome);
             Utils.println_debug("End getFisherTest=" + Calendar.getInstance().get(Calendar.MINUTE) + ":" + Calendar.getInstance().get(Calendar.SECOND));
            // setCompoundNames walks model and model1 together in pathway order, so both must
            // already be filled.
            setCompoundNames();
             Utils.println_debug("End setCompoundNames=" + Calendar.getInstance().get(Calendar.MINUTE) + ":" + Calendar.getInstance().get(Calendar.SECOND));
            setDATA();
             Utils.println_debug("End setData=" + Calendar.getInstance().get(Calendar.MINUTE) + ":" + Calendar.getInstance().get(Calendar.SECOND));
            notifyCompletionListenersOnDispatchThread();
            conn.close();
            loading_splash_window.dispose();
        } catch (SQLException sqle) {
            loading_splash_window.dispose();
            System.err.println(sqle);

            success = false;
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException se) {
            }
            notifyCompletionListenersOnDispatchThread();
        }
    }

    /**
     * Matches on model's entry column (3) and returns the cas column (4), the positions in the
     * compound query's select list. The lookup only makes sense after the compound path has filled
     * model.
     */
    public String getCasByEntry(String entry) {
        int cas_ix = 4;
        int entry_ix = 3;
        return model.getValueByMatchedValue(entry_ix, cas_ix, entry);
    }

    /**
     * Same computation as getFisherTest(Connection), with each contingency table and its p-value
     * logged through Utils.println_debug.
     */
    void getFisherTest(Connection conn, String _kegg_species) throws SQLException {
        //get total number of distinct compounds of this genome from database.
        String query = " select count(distinct cas) from genebank.kegg_compound_pathway_aid_" + genome;
          Utils.println_debug("getFisherTest=" + query);
        PreparedStatement stmt = conn.prepareCall(query);
        ResultSet rs = stmt.executeQuery();
        rs.next();
        int N = rs.getInt(1);

        int row = model1.getRowCount();
        String[] tmpMap = new String[row];
        fisherPValue = new Vector();

        for (int i = 0; i < model1.getRowCount(); i++) {
            int n11 = Integer.parseInt((String) model1.getValueAt(i, 1));
            int n21 = Integer.parseInt((String) FihserSetTable.getValueAt(i, 1));
            int n22 = N - n21 - (nfoundGene - n11);
            n21 = n21 - n11;
            int n12 = nfoundGene - n11;
            FisherExactTest fet = new FisherExactTest(n11, n12, n21, n22);
            double pValue = fet.getRightTail();
               Utils.println_debug("N="+N+", nfoundGene ="+nfoundGene+", Start FisherExactTest(n11, n12, n21, n22)="+n11+","+n12+","+n21+","+n22 +"--pvalue="+pValue);
            BigDecimal tmp = new BigDecimal(pValue);
            tmp = tmp.setScale(8, BigDecimal.ROUND_HALF_EVEN);
            fisherPValue.addElement(tmp);
        }
    }

    Vector getDATA() {
        return DATA;
    }

    /**
     * Zips the four per-pathway vectors by index into DATA rows. The loop runs genenames.size()
     * times, so mapNames, mapCat and fisherPValue must be at least that long. A row gets the right
     * category and p-value only when all four vectors follow the same map-id order.
     */
    void setDATA() {
        System.out.println("gene size=" + genenames.size());
        System.out.println("map name size=" + mapNames.size());
        System.out.println("cat size=" + mapCat.size());
        System.out.println("f size=" + mapNames.size());

        for (int i = 0; i < genenames.size(); i++) {
            Vector tmp = new Vector();
            tmp.addElement(genenames.elementAt(i));
            tmp.addElement(mapNames.elementAt(i));
            tmp.addElement(mapCat.elementAt(i));
            tmp.addElement(fisherPValue.elementAt(i));
            DATA.addElement(tmp);
        }
    }

    /**
     * For each of mapid.size() groups, takes set i from genelocuspair and sorts its name:locus
     * strings lexicographically, so labels appear in gene-name order. It then appends one Object[]
     * of JLabels to genenames; only the size of mapid is read.
     */
    void setGeneNamesLocus(ArrayList<String> mapid, ArrayList genelocuspair) {
        int row = 0;
        System.out.println("model1=" + model1.getRowCount());
        for (int i = 0; i < mapid.size(); i++) {
            ArrayList<JLabel> geneList = new ArrayList<JLabel>();

            HashSet<String> set = (HashSet) genelocuspair.get(i);
            Object[] obgenelocus = set.toArray();

            String[] genelocus = new String[obgenelocus.length];
            for (int j = 0; j < obgenelocus.length; j++) {
                genelocus[j] = (String) obgenelocus[j];
            }
            java.util.Arrays.sort(genelocus);

            for (int j = 0; j < genelocus.length; j++) {
                geneList.add(getLabelString(genelocus[j], isMicrobeDB, foldMap));
                row++;
            }

            genenames.addElement(geneList.toArray());
        }
    }

    /**
     * Splits "name:locus" or "name:locus:tag" on colons into the label text "name(locus)", or
     * "name(locus:tag)" when _useLocusTag is set; "ABC:123:t1" without the flag gives "ABC(123)".
     * A gene name containing a colon would shift the fields. With a fold map, the locus id selects
     * the up, down or empty icon, and the icons are loaded from the kegg package resources on each
     * call.
     */
    private JLabel getLabelString(String _instr, boolean _useLocusTag, HashMap _foldMap) {
        ImageIcon upicon = null;
        ImageIcon downicon = null;
        ImageIcon empty = null;
        if (foldMap != null) {
            ClassLoader classloader = this.getClass().getClassLoader();
            upicon = new ImageIcon(classloader.getResource("NCTR/compchem/kegg/up.gif"));
            downicon = new ImageIcon(classloader.getResource("NCTR/compchem/kegg/down.gif"));
            empty = new ImageIcon(classloader.getResource("NCTR/compchem/kegg/empty.gif"));
        }

        StringTokenizer st = new StringTokenizer(_instr, ":");
        String mname = st.nextToken();
        String mloc = st.nextToken();
        String mlocustag;
        if (st.hasMoreTokens()) {
            mlocustag = st.nextToken();
        } else {
            mlocustag = "";
        }
        String _labelText = "";
        if (_useLocusTag) {
            _labelText = mname + "(" + mloc + ":" + mlocustag + ")";
        } else {
            _labelText = mname + "(" + mloc + ")";
        }
        if (_foldMap != null) {
            String fold_str = (String) foldMap.get(mloc);
            if ("1".equals(fold_str)) {
                return new JLabel(_labelText, upicon, SwingUtilities.LEFT);
            } else if ("0".equals(fold_str)) {
                return new JLabel(_labelText, downicon, SwingUtilities.LEFT);
            } else {
                return new JLabel(_labelText, empty, SwingUtilities.LEFT);
            }
        } else {
            return new JLabel(_labelText);
        }
    }

    /**
     * Builds compound labels per pathway with one cursor over model that only moves forward. For
     * each model1 pathway it skips model rows until the pathway matches (ignoring case), then
     * takes the next n rows, where n is model1's distinct-CAS count. This relies on both tables
     * sharing pathway order and on model holding exactly one row per distinct CAS in each pathway;
     * a pathway never found runs the cursor past the end of model.
     */
    void setCompoundNames() {
        int row = 0;
        int cas_ix = 4;
        int compound_name_ix = 2;
        int entry_ix = 3;
        int pathway_ix = 0;
        System.out.println("model1=" + model1.getRowCount());
        ImageIcon upicon = null;
        ImageIcon downicon = null;
        ImageIcon empty = null;
        if (foldMap != null) {
            ClassLoader classloader = this.getClass().getClassLoader();
            upicon = new ImageIcon(classloader.getResource("NCTR/compchem/kegg/newconnectpathway/up.gif"));
            downicon = new ImageIcon(classloader.getResource("NCTR/compchem/kegg/newconnectpathway/down.gif"));
            empty = new ImageIcon(classloader.getResource("NCTR/compchem/kegg/newconnectpathway/empty.gif"));
        }

        for (int i = 0; i < model1.getRowCount(); i++) {
            String str_pathway_m1 = (String) (model1.getValueAt(i, pathway_ix)); //mapid here

            System.out.println("\t\n");
            System.out.println("model1 mapid=" + str_pathway_m1);
            String str_pathway_m = (String) (model.getValueAt(row, pathway_ix));

            ArrayList<JLabel> geneList = new ArrayList<JLabel>();

            while (!str_pathway_m1.equalsIgnoreCase(str_pathway_m)) {
                row++;
                str_pathway_m = (String) (model.getValueAt(row, pathway_ix));
            }

            for (int j = 0; j < Integer.parseInt((String) model1.getValueAt(i, 1)); j++) {
                String str_cas = (String) (model.getValueAt(row, cas_ix));
                String str_compound_name = (String) (model.getValueAt(row, compound_name_ix));
                String str_entry = (String) (model.getValueAt(row, entry_ix));
                str_pathway_m = (String) (model.getValueAt(row, pathway_ix));
                System.out.println("model mapid=" + str_pathway_m);
                // Here the fold status is keyed by CAS number, the label text is name(entry), and
                // the icons come from the newconnectpathway resources.
                if (foldMap != null) {
                    if ("1".equals((String) foldMap.get(str_cas))) {
                        geneList.add(new JLabel(str_compound_name + "(" + str_entry + ")", upicon, SwingUtilities.LEFT));
                    } else if ("0".equals((String) foldMap.get(str_cas))) {
                        geneList.add(new JLabel(str_compound_name + "(" + str_entry + ")", downicon, SwingUtilities.LEFT));
                    } else {
                        geneList.add(new JLabel(str_compound_name + "(" + str_entry + ")", empty, SwingUtilities.LEFT));
                    }
                } else {
                    geneList.add(new JLabel(str_compound_name + "(" + str_entry + ")"));
                }
                row++;
            }

            genenames.addElement(geneList.toArray());
        }
    }

    /**
     * Linear search of model1's first column; returns the row index, or -1 when the id is absent.
     */
    int getIDfromModel1(String ss) {
        for (int i = 0; i < model1.getRowCount(); i++) {
            if (ss.equals((String) model1.getValueAt(i, 0))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds mapCat, mapNames and mapNo from a table whose columns are map id, title and
     * category. Names read title(genome + id), e.g. title "Pathway X", genome "abc" and id "00010"
     * give "Pathway X(abc00010)".
     */
    public void setMapNames(SetTable mheader) {
        int pathway_ix = 0;
        int name_ix = 1;
        int cat_ix = 2;
        mapNames = new Vector();
        mapNo = new Vector();
        mapCat = new Vector();
        int rows = mheader.getRowCount();
        for (int i = 0; i < rows; i++) {
            mapCat.addElement((String) (mheader.getValueAt(i, cat_ix)));
            mapNames.addElement((String) (mheader.getValueAt(i, name_ix)) + "(" + genome + (String) (mheader.getValueAt(i, pathway_ix)) + ")");
            mapNo.addElement((String) (mheader.getValueAt(i, pathway_ix)));
            System.out.println("mapid=" + (String) (mheader.getValueAt(i, pathway_ix)));
        }
    }

    /**
     * Fills nocompound with the distinct entry count of each model1 pathway from
     * kegg_compound_pathway, in model1 row order. Pathway ids go into the scratch table first, and
     * each result row is stored at its model1 index, so pathways missing from the result stay 0. A
     * returned pathway that is not in model1 yields index -1 and an
     * ArrayIndexOutOfBoundsException, which the SQLException handler does not catch.
     */
    private void setCompoundCount() {
        int i = 0;
        nocompound = new Vector();
        String tmp = "'";
        Statement stmt = null;
        String q = "select pathway, count( distinct entry) from genebank.kegg_compound_pathway join genebank.tmp_one_string on pathway=key1 group by pathway ";
        Connection conn = null;
        try {
            conn = DatabaseConnection.getNewConnection(connstr);
            conn.setAutoCommit(false);

            String[] mArray = new String[model1.getRowCount()];
            for (i = 0; i < mArray.length; i++) {
                mArray[i] = (String) model1.getValueAt(i, 0);
            }

            insertTmpData(conn, mArray);
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(q);

            int[] mID = new int[model1.getRowCount()];
            while (rs.next()) {
                int ret = getIDfromModel1(rs.getString(1));
                mID[ret] = rs.getInt(2);
            }

            for (i = 0; i < mID.length; i++) {
                nocompound.addElement(String.valueOf(mID[i]));
            }
            stmt.close();
            conn.close();
            return;
        } catch (SQLException sqle) {
            try {
            if (stmt != null)
                stmt.close();
            if (conn != null)
                conn.close();
             }
            catch (SQLException ee) {
            }
            System.err.println(sqle.getMessage());
            return;
        }
    }

    public void addCompletionActionListener(ActionListener al) {
        completionNotificationList.add(al);
    }

    /**
     * Calls the listeners directly when already on the event thread; otherwise it queues them with
     * invokeLater and does not wait for them.
     */
    protected void notifyCompletionListenersOnDispatchThread() {
        if (SwingUtilities.isEventDispatchThread()) {
            fireCompletionNotification();
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    fireCompletionNotification();
                }
            });
        }
    }

    /**
     * Sends one ActionEvent with id 1001 and the command "<success>|<message>", e.g. "false|No
     * KEGG pathway found", which listeners can split on "|". The message part is included even on
     * success.
     */
    protected void fireCompletionNotification() {
        Iterator it = completionNotificationList.iterator();
        String f;
        if (success == true) {
            f = "true";
        } else {
            f = "false";
        }

        ActionEvent ae = new ActionEvent(this, 1001, f + "|" + MSG_NO_PATHWAY_FOUND);
        while (it.hasNext()) {
            ActionListener al = (ActionListener) it.next();
            al.actionPerformed(ae);
        }
    }

    public String getGenome() {
        return genome;
    }
}
