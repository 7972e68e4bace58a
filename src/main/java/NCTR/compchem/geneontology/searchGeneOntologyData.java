/*
 * Runs as a background thread that builds a Gene Ontology tree in a DefaultTreeModel and scores
 * each node with a right-tailed Fisher exact test. The tree is either the whole ontology for one
 * tax id or the part reached by a user's list of identifiers. The identifiers are batched into
 * database temporary tables and joined to gene and GO tables to get locus ids and gocodes. Each
 * gocode path such as 1|5|12| is expanded into nested nodes under three top-level branches. The
 * constructor used decides which path run() takes, and the fields root, goModel, input_locus,
 * orginalProteinList and suc carry data between steps. One shared progress dialog reports progress
 * and is polled for cancel, and at the end listeners get an ActionEvent whose command names the
 * outcome.
 */
package NCTR.compchem.geneontology;
import NCTR.app.arraytrack.vs2.analysis.FisherExactTest;

import NCTR.compchem.LibraryHelper;
import NCTR.compchem.geneontology.DAL.Constant;
import NCTR.util.swing.ProgressDialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import oracle.jdbc.OracleConnection;

/**
 * Each instance serves one search: construct it, register listeners, start() it once, then read
 * getTreeModel() after the completion event. Nodes are added to the same root on every tree build
 * and nothing resets the fields between runs.
 */
public class searchGeneOntologyData extends Thread {

    /**
     * Raw list of ActionListeners in registration order; every constructor creates it, and
     * fireCompletionNotification calls each entry with the same event.
     */
    protected List completionNotificationList;

    /**
     * Orders sibling nodes by their GO term text using String.compareTo, so the order is
     * case-sensitive, with every uppercase letter before every lowercase one; treeSort uses it for
     * all non-root levels.
     */
    class NameComparator implements Comparator<treeNode> {

        public int compare(treeNode t1, treeNode t2) {
            return t1.getGoTerm().compareTo(t2.getGoTerm());
        }
    }

    /**
     * Outcome of a run, held in suc; fireCompletionNotification turns SUCCESS, CANCELLED and
     * FAILED into the action commands "true", "cancel" and "false" for the listeners.
     */
    public enum RETURN_CODE {

        SUCCESS, FAILED, CANCELLED
    };
    /**
     * Taxonomy id used when fetching background gene counts; 0 means none was given, and scoring
     * then derives an id from ARRAY_ORGANISM or genome through Constant.getTax_ID.
     */
    int Tax_ID = 0;
    /**
     * Upper-cased gene names found by searchForGeneNames, stored in the order the lookup query
     * returned them.
     */
    String[] proteins;
    int ARRAY_ID;
    /**
     * Tree root; its name "0|" is also the key under which the gene-count maps hold the
     * whole-ontology row, and its count serves as the Fisher test's found-gene total.
     */
    treeNode root = new treeNode("0|");
    DefaultTreeModel goModel = new DefaultTreeModel(root);
    /**
     * Shared outcome flag, written by nested methods as well as by run(); a cancelled count fetch
     * returns null and records CANCELLED here, so callers test suc before using its result.
     */
    RETURN_CODE suc = RETURN_CODE.SUCCESS;
    /**
     * Number of found genes: the distinct-gene total from getTotalCount for locus trees, or the
     * leaf count from setNodeCount for IPI trees.
     */
    int totalFound;
    String strConn;
    /**
     * Maps a found key (a locus id string or an upper-cased gene name) to the identifier the user
     * entered; if two inputs resolve to the same key, the one put last wins.
     */
    HashMap orginalProteinList;
    /**
     * Connection for GO queries and temporary tables; initGeneBankConnection opens it from strConn
     * when null, with auto-commit off, so rows inserted earlier in a run are visible to later
     * queries on it before any commit.
     */
    java.sql.Connection conn = null;
    /**
     * Separate connection opened from arrayconn by the two name searches for identifier-to-locus
     * lookups; it is reused once open and committed at the end of each search.
     */
    java.sql.Connection ArrayTrackConn = null;
    String arrayconn;
    /**
     * Raw identifiers from the string-input constructor; getInputData copies them and
     * getGeneNameLocus reads the first entry's prefix to pick a genome.
     */
    String[] input = null;
    /**
     * Locus ids to analyse; set by a constructor, by a name search or by getGeneNameLocus3, and
     * replaced by checkInputLocusID for array input. A non-null value sends run() down the
     * locusVersion path.
     */
    int[] input_locus = null;
    String[] IPIINPUT;
    /**
     * The three top-level branch nodes for gocodes beginning 1|, 2| and 3|; each tree-building
     * method creates them fresh and adds them to root in the order 1, 3, 2.
     */
    treeNode node1;
    treeNode node2;
    treeNode node3;
    /**
     * Organism label; the exact value "arraytype" switches counts and locus checks to per-array
     * tables, while substring tests for HUMAN or MOUSE pick per-organism tables, with any other
     * value falling to rat.
     */
    String genome;
    /**
     * Identifier type: in the switches below 11 joins on genebankacc, 12 on unigeneid, 13 on
     * numeric locus ids, 14 on the Swiss-Prot accession and 15 on gene names, while run() treats
     * 16 as IPI input.
     */
    int INPUT_SELECTION;
    String ARRAY_TYPE = null;
    String ARRAY_ORGANISM = null;
    /**
     * Distinct locus ids gathered by getGeneNameLocus3; getData reads this set, so that lookup has
     * to run first.
     */
    HashSet ALLLOCUS = null;
    int ARRAYID;
    /**
     * Column matched against gene-name input: genename_official when official is 1, genename for
     * any other value; the IPI constructor leaves it empty.
     */
    String GENENAMETYPE = "";
    /**
     * Set to true only by the whole-tree constructor; it makes run() load the complete ontology
     * for Tax_ID instead of searching a list.
     */
    boolean isWHOLE_GOTREE = false;
    /**
     * Fold values parallel to input_locus, same length and same index; null makes
     * insertLocusIntoTable store -1 as every fold.
     */
    private int[] foldSetData = null;
    private Frame myFrame = null;
    /**
     * Created on first use by getProgressDialog and shared by every step; each long loop polls its
     * cancel flag.
     */
    private ProgressDialog prog_dlg;
    /**
     * Rows per fetch round trip; also set as the Oracle default row prefetch on connections that
     * initGeneBankConnection opens.
     */
    final static int FETCH_SIZE = 1000;
    /**
     * Most loops repost progress and poll for cancel once every 100 rows or items, so a cancel is
     * noticed within about 100 rows.
     */
    final static int FETCH_SIZE_PB = 100; // for progress bar update
    /**
     * Rows per JDBC batch for the string temporary table and the gocode loads; an insert of 2500
     * rows runs as two full batches plus a final 500.
     */
    final static int BATCH_SIZE = 1000;

    /**
     * Stays 0 until getDataLocus, getData or setNodeCount has run.
     */
    public int getTotalFound() {
        return totalFound;
    }

    /**
     * Contructor for getAllDataLocusByGoterm
     */
    public searchGeneOntologyData(Connection atConn, String connection, String arrayconn, int tax_id, Frame _theFrame) {

        // Whole-tree mode: no identifier list is kept, genome is derived from the tax id,
        // INPUT_SELECTION is 0, and conn may be null here, since initGeneBankConnection opens one
        // later.
        this.arrayconn = arrayconn;
        conn = atConn;
        myFrame = _theFrame;
        Tax_ID = tax_id;

        root.setGoTerm("Gene Ontology");
        INPUT_SELECTION = 0;
        genome = Constant.getGenome(Tax_ID);
        this.strConn = connection;
        isWHOLE_GOTREE = true; //call getAllDataLocusByGoterm(Tax_ID)
        completionNotificationList = new ArrayList();
    }

    /**
     * Locus-id input with fold values: input and foldSet are read at the same index by
     * insertLocusIntoTable, so foldSet must be null or at least as long as input. An official
     * value of 1 selects the official symbol column and any other value the plain gene-name
     * column.
     */
    searchGeneOntologyData(int[] input, int[] foldSet, Connection atConn, String connection, String arrayconn, int sel, String genome, String arraytypename, int official, int arrayid, String array_organism, int _tax_id, Frame _theFrame) {
        myFrame = _theFrame;
        ARRAY_TYPE = arraytypename;
        ARRAY_ID = arrayid;
        ARRAY_ORGANISM = array_organism;
        this.input_locus = input;
        this.conn = atConn;
        this.arrayconn = arrayconn;
        this.genome = genome;
        this.foldSetData = foldSet;
        if (official == 1) {
            GENENAMETYPE = "genename_official";
        } else {
            GENENAMETYPE = "genename";
        }

        root.setGoTerm("Gene Ontology");
        INPUT_SELECTION = sel;
        this.strConn = connection;
        Tax_ID = _tax_id;
        completionNotificationList = new ArrayList();

    }

    /**
     * String-identifier input, resolved to locus ids or gene names when run() executes. Tax_ID
     * stays 0 here, so scoring later uses a tax id derived from array_organism or genome.
     */
    public searchGeneOntologyData(String[] input, Connection atConn, String connection, String arrayconn, int sel, String genome, String arraytypename, int official, int arrayid, String array_organism) {

        this.conn = atConn;
        if (official == 1) {
            GENENAMETYPE = "genename_official";
        } else {
            GENENAMETYPE = "genename";
        }
        ARRAY_TYPE = arraytypename;
        ARRAY_ORGANISM = array_organism;
        ARRAY_ID = arrayid;
        this.input = input;
        this.arrayconn = arrayconn;
        this.genome = genome;
        root.setGoTerm("Gene Ontology");
        INPUT_SELECTION = sel;
        this.strConn = connection;
        completionNotificationList = new ArrayList();

    }

    /**
     * IPI input: only IPIINPUT holds the identifiers, and run() takes the IPI path only when sel
     * is 16; Tax_ID stays 0 and GENENAMETYPE stays empty.
     */
    public searchGeneOntologyData(String[] input, Connection atConn, String connection, String arrayconn, int sel, String genome) {

        this.conn = atConn;
        this.IPIINPUT = input;
        this.arrayconn = arrayconn;
        this.genome = genome;
        root.setGoTerm("Gene Ontology");
        INPUT_SELECTION = sel;
        this.strConn = connection;
        completionNotificationList = new ArrayList();

    }

    /**
     * Add listeners before start(): the list is a plain ArrayList and is read on the event thread
     * when the run ends.
     */
    public void addCompletionActionListener(ActionListener al) {
        completionNotificationList.add(al);
    }

    /**
     * Listeners always run on the Swing event thread: directly when already there, otherwise
     * queued with invokeLater, so they may update Swing components from their handlers.
     */
    protected void notifyCompletionListenersOnDispatchThread() {
        if (SwingUtilities.isEventDispatchThread()) {
            fireCompletionNotification();
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    fireCompletionNotification();
                }
            });
        }
    }

    /**
     * Builds one ACTION_PERFORMED event with this object as source and the outcome as command,
     * then calls every listener in list order; an exception thrown by one listener stops the
     * remaining ones.
     */
    protected void fireCompletionNotification() {
        Iterator it = completionNotificationList.iterator();
        ActionEvent ae;
        String f;
        // A cancelled run reports "cancel" rather than "false", so listeners can tell a user stop
        // from a failure.
        if (suc == RETURN_CODE.SUCCESS) {
            f = "true";
        } else if (suc == RETURN_CODE.CANCELLED) {
            f = "cancel";
        } else {
            f = "false";
        }
        ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, f);

        while (it.hasNext()) {
            ActionListener al = (ActionListener) it.next();
            al.actionPerformed(ae);
        }
    }

    public DefaultTreeModel getTreeModel() {
        return goModel;
    }

    /**
     * True only for SUCCESS; both CANCELLED and FAILED read as false.
     */
    public boolean isSuccess() {
        if (suc == RETURN_CODE.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Copies input into a fresh list in the same order; input must have been set by the string
     * constructor, or reading its length throws NullPointerException.
     */
    ArrayList getInputData() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < input.length; i++) {
            list.add(input[i]);

        }
        return list;
    }

    /**
     * Resolves string input to locus ids: the identifiers go into the string temporary table on
     * ArrayTrackConn, a join against the table for INPUT_SELECTION returns locus ids, and the
     * results fill input_locus and orginalProteinList. Returns false when nothing matched; codes
     * other than 11, 12, 14 and 15 run no lookup here and so also return false.
     */
    boolean searchForGeneNamesLocus(long start) throws SQLException {

        System.out.println("searchForGeneNamesLocus...");
        ArrayList list = new ArrayList();
        ArrayList inputList = getInputData();
        ArrayList keepOld = new ArrayList();

        try {
            // Every code handled below is at most 15, so the lookup connection is opened for each
            // of them; a connection left by an earlier search is reused.
            if (INPUT_SELECTION <= 15) {
                if (ArrayTrackConn == null) {
                    ArrayTrackConn = DatabaseConnection.getNewConnection(arrayconn);
                    ArrayTrackConn.setAutoCommit(false);
                }
            }
            switch (INPUT_SELECTION) {
                case 11:
                    insertTmpTable(inputList, start);
                    getGeneNameLocus("genebankacc", list, keepOld, DatabaseConnection.TBL_GB_TMP_STRING, DatabaseConnection.TBL_AT_LOCUSALLACC, start);

                    break;
                case 12:
                    insertTmpTable(inputList, start);
                    getGeneNameLocus("unigeneid", list, keepOld, DatabaseConnection.TBL_GB_TMP_STRING, DatabaseConnection.TBL_AT_LOCUSUNIGENE, start);
                    break;
                case 14:
                    insertTmpTable(inputList, start);
                    getGeneNameLocusSwiss("SWISSPROT_ACC_NUMBER", list, keepOld, DatabaseConnection.TBL_GB_TMP_STRING, DatabaseConnection.TBL_AT_LOCUS_GN_SWISS_AC, start);
                    break;
                case 15:
                    java.util.ArrayList nameList = new java.util.ArrayList();
                    // Gene names are upper-cased before insertion, so the equality join in
                    // getGeneNameLocus2 compares upper-case input with the name column.
                    for (int i = 0; i < inputList.size(); i++) {
                        nameList.add(((String) inputList.get(i)).toUpperCase());
                    }
                    insertTmpTable(nameList, start);
                    getGeneNameLocus2(list, keepOld, DatabaseConnection.TBL_GB_TMP_STRING, start);
            }
            // Commits the lookup connection so the temporary rows inserted for this search are not
            // left in an open transaction.
            if (ArrayTrackConn != null) {
                ArrayTrackConn.commit();
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            // The driver error is wrapped with context and rethrown; run() catches it, marks the
            // run failed and shows the message.
            throw new SQLException("Error searching for Gene Names by Locus:" + sqle.getMessage());
        }
        // An empty match returns false and leaves input_locus and orginalProteinList exactly as
        // they were before the call.
        if (list.size() == 0) {
            return false;
        }
        HashSet set = new HashSet();
        for (int i = 0; i < keepOld.size(); i++) {
            set.add(keepOld.get(i));
        }


        set.clear();

        // list and keepOld grow in step, so index i pairs a locus id with the identifier that
        // produced it; rows (351, A1) and (351, A2) leave 351 mapped to A2.
        orginalProteinList = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            String listTmp = (String) list.get(i);
            orginalProteinList.put(listTmp, (String) keepOld.get(i));
        }
        input_locus = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // parseInt throws NumberFormatException for a locus id that is not numeric; that
            // exception is not an SQLException, so run() does not catch it.
            input_locus[i] = Integer.parseInt((String) list.get(i));
        }

        return true;
    }

    /**
     * Resolves string input to gene names rather than locus ids, storing upper-cased names in
     * proteins and mapping each name to its source identifier. Code 13 parses every entry as an
     * integer locus id first, and code 15 also fills ALLLOCUS and input_locus through
     * getGeneNameLocus3.
     */
    boolean searchForGeneNames(long start) throws SQLException {

        ArrayList list = new ArrayList();
        ArrayList inputList = getInputData();
        ArrayList keepOld = new ArrayList();
        try {

            if (INPUT_SELECTION <= 15) {
                if (ArrayTrackConn == null) {
                    ArrayTrackConn = DatabaseConnection.getNewConnection(arrayconn);
                    ArrayTrackConn.setAutoCommit(false);
                }
            }
            switch (INPUT_SELECTION) {
                case 11:
                    insertTmpTable(inputList, start);
                    getGeneName("genebankacc", list, keepOld, DatabaseConnection.TBL_GB_TMP_STRING, DatabaseConnection.TBL_AT_LOCUSALLACC, start);
                    break;
                case 12:
                    insertTmpTable(inputList, start);
                    getGeneNameofUnigene("unigeneid", list, keepOld, DatabaseConnection.TBL_GB_TMP_STRING, DatabaseConnection.TBL_AT_LOCUSUNIGENE, start);
                    break;
                case 13:
                    // A cancel during the numeric insert returns false before any lookup runs, so
                    // the search reports no match.
                    if (!insertTmpTable2(inputList, start)) {
                        return false;
                    }
                    getGeneName("locusid", list, keepOld, DatabaseConnection.TBL_GB_TMP_NUMBER, DatabaseConnection.TBL_AT_LOCUSGENESYMBOL_UCASE, start);


                    break;
                case 14:
                    insertTmpTable(inputList, start);
                    getGeneName("SWISSPROT_ACC_NUMBER", list, keepOld, DatabaseConnection.TBL_GB_TMP_STRING, DatabaseConnection.TBL_AT_LOCUS_GN_SWISS_AC, start);
                    break;
                case 15:
                    java.util.ArrayList nameList = new java.util.ArrayList();
                    for (int i = 0; i < inputList.size(); i++) {
                        nameList.add(((String) inputList.get(i)).toUpperCase());
                    }
                    insertTmpTable(nameList, start);
                    nameList.clear();
                    getGeneNameLocus3(list, keepOld, DatabaseConnection.TBL_GB_TMP_STRING, start);
            }

            if (ArrayTrackConn != null) {
                ArrayTrackConn.commit();
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new SQLException("Error searching for Gene Names:" + sqle.getMessage());
        }

        if (list.size() == 0) {
            return false;
        }



        orginalProteinList = new HashMap();
        // Names are upper-cased both as array entries and as map keys, so getData can find the
        // original identifier from an upper-cased query result.
        proteins = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String listTmp = (String) list.get(i);
            proteins[i] = listTmp.toUpperCase();
            orginalProteinList.put(listTmp.toUpperCase(), keepOld.get(i));
        }
        return true;
    }

    /**
     * Inserts each string as one row of the string temporary table with JDBC batching: progress
     * and cancel are checked every 100 items and the batch is flushed every BATCH_SIZE items. For
     * 2500 items the flushes follow items 1000 and 2000, and the last 500 go in the closing flush.
     */
    void insertTmpTable(ArrayList input, long start) throws SQLException {
        System.out.println("insertTmpTable");
        PreparedStatement pstmt = ArrayTrackConn.prepareStatement("Insert into " + DatabaseConnection.TBL_GB_TMP_STRING + " values(?)");
        String msg_post = "Inserting temporary string data to database";
        getProgressDialog("Inserting temporary data into database").post(createGeneOntologyInterface.getTimerStrHtml(msg_post, start));

        try {
            for (int i = 0; i < input.size(); i++) {
                pstmt.setString(1, (String) input.get(i));
                pstmt.addBatch();

                // On cancel the statement closes and the method returns normally; rows already
                // flushed stay in the table and the caller still runs its lookup.
                if (i % 100 == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        pstmt.close();
                        getProgressDialog("").postClose();
                        return;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_post, start));
                }
                // Uses i + 1 so the first flush happens after exactly BATCH_SIZE rows, not after
                // the first row.
                if ((i + 1) % BATCH_SIZE == 0) {
                    pstmt.executeBatch();
                    pstmt.clearBatch();
                }
            }
            pstmt.executeBatch();
            pstmt.clearBatch();
            pstmt.close();
        } catch (SQLException ex) {
            pstmt.close();
            getProgressDialog("").postClose();
            throw new SQLException("Error inserting temporary string data to database:" + ex.getMessage());
        }
    }

    /**
     * Numeric variant for locus ids: each string is parsed to an Integer and the batch is flushed
     * every 400 rows. Returns false on cancel; a non-numeric entry closes the statement, closes
     * the dialog and is rethrown as an SQLException.
     */
    boolean insertTmpTable2(ArrayList input, long start) throws SQLException {
        String msg_post = "Inserting temporary string data to database";
        getProgressDialog("Inserting temporary data into database").post(createGeneOntologyInterface.getTimerStrHtml(msg_post, start));

        PreparedStatement pstmt = ArrayTrackConn.prepareStatement("Insert into " + DatabaseConnection.TBL_GB_TMP_NUMBER + " values(?)");
        int batch = 400;
        try {
            for (int i = 0; i < input.size(); i++) {
                // Parsing happens before the row is added, so a bad entry stops the load with
                // earlier full batches already in the table.
                Integer iii = new Integer((String) input.get(i));

                pstmt.setInt(1, iii);
                pstmt.addBatch();

                if (i % 100 == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        pstmt.close();
                        getProgressDialog("").postClose();
                        return false;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_post, start));
                }
                if ((i + 1) % batch == 0) {
                    pstmt.executeBatch();
                    pstmt.clearBatch();
                }
            }
            pstmt.executeBatch();
            pstmt.clearBatch();
            pstmt.close();

        } catch (NumberFormatException nfe) {
            pstmt.close();
            getProgressDialog("").postClose();
            throw new SQLException("Error inserting temporary string data to database:" + nfe.getMessage());
        }

        return true;
    }

    /**
     * Maps identifiers to official gene names by joining dataTable to the temporary table on field
     * equal to KEY1; column 1 goes to list and column 2, the matched identifier, to keepOld, so
     * both lists always have the same length. A cancel returns quietly with partial lists.
     */
    void getGeneName(String field, ArrayList list, ArrayList keepOld, String table, String dataTable, long start) throws SQLException {

        String query = "Select /*+ First_ROWS */ distinct " + "genename_official" + ", " + field + "  from (" + dataTable + "  join " + table + "  on " + field + "=KEY1)";
        String msg_get_gene_name = "Get official Gene Name";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));

        java.sql.Statement pstate = ArrayTrackConn.createStatement();
        // A fixed fetch size keeps round trips to one per FETCH_SIZE rows however many names
        // match.
        pstate.setFetchSize(FETCH_SIZE);
        java.sql.ResultSet rs = pstate.executeQuery(query);
        int i = 0;
        while (rs.next()) {
            if (i % FETCH_SIZE_PB == 0) {
                if (getProgressDialog("").isCanceled()) {
                    pstate.close();
                    getProgressDialog("").postClose();
                    return;
                }
                getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            }
            list.add(rs.getString(1));
            keepOld.add(rs.getString(2));
            i++;
        }

    }

    /**
     * Same shape as getGeneName, but goes from UniGene id to locus id and then to the gene name in
     * the all-locus table. Rows whose name is blank after trimming are left out of both lists, so
     * list and keepOld stay paired.
     */
    void getGeneNameofUnigene(String field, ArrayList list, ArrayList keepOld, String table, String dataTable, long start) throws SQLException {

        String query = " select /*+ First_ROWS */ distinct b.genename,a.unigeneid  from ((" + dataTable + "  a  join " + table + "  on a." + field + "=KEY1) join " + DatabaseConnection.TBL_AT_LOCUSALL + " b on a.locusid=b.locusid)";
        String msg_get_gene_name = "Get UniGene Name";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));

        java.sql.Statement pstate = ArrayTrackConn.createStatement();
        pstate.setFetchSize(FETCH_SIZE);
        java.sql.ResultSet rs = pstate.executeQuery(query);
        int i = 0;
        while (rs.next()) {
            if (i % FETCH_SIZE_PB == 0) {
                if (getProgressDialog("").isCanceled()) {
                    pstate.close();
                    getProgressDialog("").postClose();
                    return;
                }
                getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            }

            if (rs.getString(1).trim().equals("")) {
                continue;
            }

            list.add(rs.getString(1));
            keepOld.add(rs.getString(2));
            i++;
        }

    }

    /**
     * Maps identifiers to locus ids and, when no array type is set, also chooses genome. Code 12
     * reads the organism from the first input's prefix, and every other code except 15 reads the
     * organism column of the first returned row only.
     */
    void getGeneNameLocus(String field, ArrayList list, ArrayList orgin, String table,
            String dataTable, long start) throws SQLException {
        String query = "";
        if (ARRAY_TYPE == null) {
            // Codes 15 and 12 select no organism column, because they either take the genome from
            // the input prefix or need none.
            if ((INPUT_SELECTION == 15) || (INPUT_SELECTION == 12)) {
                query = "Select /*+ First_ROWS */ distinct " + "locusid," + field + " from (" + dataTable + "  join " + table + "  on " + field + "=KEY1)";
            } else {
                query = "Select /*+ First_ROWS */ distinct " + "locusid," + field + " ,organism from (" + dataTable + "  join " + table + "  on " + field + "=KEY1)";
            }
            if (INPUT_SELECTION == 12) {
                // Only input[0] is inspected, so a mixed list takes the first entry's organism,
                // and an unknown prefix leaves genome unchanged.
                if (input[0].startsWith("Hs")) {
                    genome = "human";
                }
                if (input[0].startsWith("Mm")) {
                    genome = "mouse";
                }
                if (input[0].startsWith("Rn")) {
                    genome = "rat";
                }
            }
        } else {
            query = "Select /*+ First_ROWS */ distinct " + "locusid," + field + " from (" + dataTable + "  join " + table + "  on " + field + "=KEY1)";
        }
        String msg_get_gene_name = "Get Gene Name Locus";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));

        java.sql.Statement pstate = ArrayTrackConn.createStatement();
        pstate.setFetchSize(FETCH_SIZE);
        java.sql.ResultSet rs = pstate.executeQuery(query);

        boolean boolGeno = false;
        int i = 0;
        while (rs.next()) {
            if (i % FETCH_SIZE_PB == 0) {
                if (getProgressDialog("").isCanceled()) {
                    pstate.close();
                    getProgressDialog("").postClose();
                    return;
                }
                getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            }

            list.add(rs.getString(1));
            orgin.add(rs.getString(2));
            // boolGeno limits the organism test to the first row; for example a first row whose
            // organism starts with MUS sets mouse for the whole list.
            if (ARRAY_TYPE == null && boolGeno == false) {
                if ((INPUT_SELECTION != 15) && (INPUT_SELECTION != 12)) {
                    if (rs.getString(3).toUpperCase().startsWith("HOMO")) {
                        genome = "human";
                    } else if (rs.getString(3).toUpperCase().startsWith("MUS")) {
                        genome = "mouse";
                    } else if (rs.getString(3).toUpperCase().startsWith("RAT")) {
                        genome = "rat";
                    }
                    boolGeno = true;
                }
            }
            i++;
        }

    }

    /**
     * Maps Swiss-Prot accessions to locus ids; with no array type the first row's tax_id sets
     * genome, 9606 human, 10090 mouse, 10116 rat, and any other value leaves genome as it was.
     */
    void getGeneNameLocusSwiss(String field, ArrayList list, ArrayList orgin, String table,
            String dataTable, long start) throws SQLException {

        String query = "";
        if (ARRAY_TYPE == null) {
            // The tax_id column is selected only when no array type is set, because only then is
            // column 3 read below.
            query = "Select /*+ First_ROWS */ distinct " + "locusid," + field + ", tax_id from (" + dataTable + "  join " + table + "  on " + field + "=KEY1)";
        } else {
            query = "Select /*+ First_ROWS */ distinct " + "locusid," + field + " from (" + dataTable + "  join " + table + "  on " + field + "=KEY1)";
        }

        String msg_get_gene_name = "Get Gene Name Locus Swiss";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));

        java.sql.Statement pstate = ArrayTrackConn.createStatement();
        pstate.setFetchSize(FETCH_SIZE);
        java.sql.ResultSet rs = pstate.executeQuery(query);
        boolean boolGeno = false;
        int i = 0;
        while (rs.next()) {
            if (i % FETCH_SIZE_PB == 0) {
                if (getProgressDialog("").isCanceled()) {
                    pstate.close();
                    getProgressDialog("").postClose();
                    return;
                }
                getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            }

            list.add(rs.getString(1));
            orgin.add(rs.getString(2));
            if (ARRAY_TYPE == null && boolGeno == false) {
                if (rs.getInt(3) == 9606) {
                    genome = "human";
                } else if (rs.getInt(3) == 10090) {
                    genome = "mouse";
                } else if (rs.getInt(3) == 10116) {
                    genome = "rat";
                }
                boolGeno = true;
            }
            i++;
        }


    }

    /**
     * Maps upper-cased gene names to locus ids, matching the official or plain name column per
     * GENENAMETYPE. An organism filter is appended only when genome starts with Human, Mouse or
     * Rat, case-sensitively; any other genome, including a lower-case one, searches every
     * organism.
     */
    void getGeneNameLocus2(ArrayList list, ArrayList orginal, String table, long start) throws SQLException {

        java.sql.ResultSet rs = null;
        System.out.println("getGeneNameLocus2");
        try {

            String query = "";
            if (GENENAMETYPE.equals("genename_official")) {

                query = "Select distinct locusid, genename_official from " + DatabaseConnection.TBL_AT_LOCUSGENESYMBOL_UCASE + " a join " + DatabaseConnection.TBL_GB_TMP_STRING + " b on a.genename_official=b.key1 ";
            } else {

                query = "Select distinct locusid, genename from " + DatabaseConnection.TBL_AT_LOCUSGENESYMBOL_UCASE + " a  join " + DatabaseConnection.TBL_GB_TMP_STRING + " b on a.genename=b.key1 ";
            }
            String[] organ = {"Homo sapiens", "Mus musculus", "Rattus norvegicus"};
            String tail = "";

            if (genome.startsWith("Human")) {
                tail = " where a.organism='" + organ[0] + "'";
            } else if (genome.startsWith("Mouse")) {
                tail = " where a.organism='" + organ[1] + "'";
            } else if (genome.startsWith("Rat")) {
                tail = " where a.organism='" + organ[2] + "'";
            }


            // The filter is concatenated after the join, giving a query of the form select ...
            // join ... on ... where a.organism='...'.
            query += tail;
            System.out.println("query=" + query);

            String msg_get_gene_name = "Getting Gene Names by Locus from database";
            getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Retrieving Gene Names by LocusID", start));
            java.sql.Statement pstate = ArrayTrackConn.createStatement();
            pstate.setFetchSize(FETCH_SIZE);
            rs = pstate.executeQuery(query);
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Finish retrieving Gene Names by LocusID", start));
            int i = 0;
            while (rs.next()) {
                if (i % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        pstate.close();
                        getProgressDialog("").postClose();
                        // Cancel returns without rethrowing, leaving whatever rows were already
                        // read in the two lists.
                        return;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
                }
                list.add(rs.getString(1));
                orginal.add(rs.getString(2));
                i++;
            }

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            getProgressDialog("").postClose();
            throw new SQLException("Error loading Gene Names by Locus:" + sqle.getMessage());

        }
        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Finish loading Gene Names by LocusID", start));

    }

    /**
     * Maps gene names to locus ids through the array spot table, restricted to ARRAY_TYPE, by
     * comparing the upper-cased spot gene name with KEY1; the array type is bound as a statement
     * parameter.
     */
    void getGeneNameLocusSpot(ArrayList list, ArrayList orginal, String table, long start) throws SQLException {
        try {

            String query = "Select /*+ First_ROWS */ distinct " + "locusid, " + "genename" + " from (" + DatabaseConnection.TBL_AT_SPOT + " a  join " + table + " b  on upper(a.genename)=b.key1) where  a.arraytypename=? ";
            String msg_get_gene_name = "Getting Gene Names by Locus Spot";
            getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            PreparedStatement pstate = ArrayTrackConn.prepareStatement(query);
            pstate.setString(1, ARRAY_TYPE);
            java.sql.ResultSet rs = pstate.executeQuery();
            int i = 0;
            while (rs.next()) {
                if (i % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        pstate.close();
                        getProgressDialog("").postClose();
                        return;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
                }
                list.add(rs.getString(1));
                orginal.add(rs.getString(2));
                i++;
            }
        } catch (SQLException sqle) {
            getProgressDialog("").postClose();
            sqle.printStackTrace();
            throw new SQLException("Error get gene name:" + sqle.getMessage());
        }

    }

    /**
     * Gathers for each matched name its official name into list, the matched name into orginal,
     * and its locus id into ALLLOCUS. input_locus is then rebuilt from that set, so duplicates
     * collapse and the order follows HashSet iteration rather than the query.
     */
    void getGeneNameLocus3(ArrayList list, ArrayList orginal, String table, long start) throws SQLException {

        java.sql.ResultSet rs = null;
        String query = "Select distinct genename_official," + GENENAMETYPE + ",locusid from (" + table + " b  join " + DatabaseConnection.TBL_AT_LOCUSGENESYMBOL_UCASE + " a   on b.key1=a." + GENENAMETYPE + ")";

        String[] organ = {"Homo sapiensa", "Mus musculus", "Rattus norvegicus"};
        String tail = "";

        if (genome.startsWith("Human")) {
            tail = " where a.organism='" + organ[0] + "'";
        } else if (genome.startsWith("Mouse")) {
            tail = " where a.organism='" + organ[1] + "'";
        } else if (genome.startsWith("Rat")) {
            tail = " where a.organism='" + organ[2] + "'";
        }

        query += tail;
        System.out.println("query for all=" + query);
        // A fresh set on each call, so locus ids from an earlier search are not carried over.
        ALLLOCUS = new HashSet();

        String msg_get_gene_name = "Getting Gene Names by Locus3";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
        java.sql.Statement pstate = ArrayTrackConn.createStatement();

        pstate.setFetchSize(FETCH_SIZE);
        rs = pstate.executeQuery(query);
        int j = 0;
        while (rs.next()) {
            if (j % FETCH_SIZE_PB == 0) {
                if (getProgressDialog("").isCanceled()) {
                    pstate.close();
                    getProgressDialog("").postClose();
                    return;
                }
                getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            }
            list.add(rs.getString(1));
            orginal.add(rs.getString(2));
            ALLLOCUS.add(new Integer(rs.getInt(3)));
            j++;
        }
        // A cancel returns before this point, leaving input_locus as it was before the call.
        Object alllocus[] = ALLLOCUS.toArray();
        input_locus = new int[ALLLOCUS.size()];
        for (int i = 0; i < alllocus.length; i++) {
            input_locus[i] = ((Integer) alllocus[i]).intValue();

        }

    }

    /**
     * Path for locus-id input: each id maps to itself as its original identifier, the tree is
     * built by getDataLocus and then scored; an empty tree sets FAILED without scoring.
     */
    public void locusVersion(long start) throws SQLException {

        orginalProteinList = new HashMap();
        for (int i = 0; i < input_locus.length; i++) {
            orginalProteinList.put(String.valueOf(input_locus[i]), String.valueOf(input_locus[i]));
        }
        boolean locusData = getDataLocus(start);
        if (locusData) {
            suc = setNodeGoTermName(start);
        } else {
            suc = RETURN_CODE.FAILED;

        }
    }

    /**
     * Gene-name path for an all-organism genome: names are resolved first, and when none match suc
     * keeps its prior value, which is SUCCESS on a new object.
     */
    void findForALL(long start) throws SQLException {
        if (searchForGeneNames(start)) {
            suc = RETURN_CODE.SUCCESS;
            if (getDataLocus(start)) {
                suc = RETURN_CODE.SUCCESS;
                suc = setNodeGoTermName(start);
            } else {
                suc = RETURN_CODE.FAILED;

            }
        }
    }

    /**
     * IPI path: builds the tree from IPI symbols and then scores it; a tree with no matching rows
     * sets FAILED and skips scoring.
     */
    void findForIPI(long start) throws SQLException {
        if (getDataIPI(start)) {
            suc = RETURN_CODE.SUCCESS;
            setNodeGoTermNameIPI(start);
        } else {
            suc = RETURN_CODE.FAILED;

        }
    }

    /**
     * Scores the IPI tree: every node's numeric gocode is first batched into the number temporary
     * table, then two joins on it fetch each code's name and accession and its gene count for the
     * genome. A breadth-first pass then sets each node's label, counts, enrichment, Fisher p-value
     * and HTML display text.
     */
    void setNodeGoTermNameIPI(long start) throws SQLException {
        Enumeration enu = root.depthFirstEnumeration();
        int count = 0;
        treeNode node;
        HashMap hashMap = new HashMap();
        HashMap hashMapCount = new HashMap();

        String msg_get_gene_name = "Set NodeGoTermName IPI";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
        try {

            String sql_inst = "INSERT INTO " + DatabaseConnection.TBL_GB_TMP_NUMBER + " VALUES(?)";
            PreparedStatement ins_pstmt = conn.prepareStatement(sql_inst);
            // Depth-first order is used only to visit every node once; the order of inserted codes
            // does not matter for the joins.
            while (enu.hasMoreElements()) {
                if (count % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        ins_pstmt.close();
                        getProgressDialog("").postClose();
                        return;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
                }
                count++;
                node = (treeNode) enu.nextElement();

                ins_pstmt.setBigDecimal(1, node.getGoCodeNumber());
                ins_pstmt.addBatch();
                // Flushes every 1000 codes; the remainder goes in the flush after the loop.
                if (count % 1000 == 0) {
                    ins_pstmt.executeBatch();
                    ins_pstmt.clearBatch();
                }
            }
            ins_pstmt.executeBatch();
            ins_pstmt.clearBatch();
            ins_pstmt.close();
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            String qq = "select /*+ First_rows*/   name , gocode ,acc from (" + DatabaseConnection.TBL_GB_TMP_NUMBER + " join " + DatabaseConnection.VW_GB_GO_TERM_GOCODE + "  on gocodenum=key ) ";
            PreparedStatement pstate = conn.prepareStatement(qq);
            pstate.setFetchSize(FETCH_SIZE);
            java.sql.ResultSet rs = pstate.executeQuery();
            int i = 0;
            while (rs.next()) {
                if (i % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        ins_pstmt.close();
                        getProgressDialog("").postClose();
                        return;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
                }
                // Values are packed as name&acc and split again on & when labelling the nodes.
                hashMap.put(rs.getString(2), rs.getString(1) + "&" + rs.getString(3));

                i++;
            }
            rs.close();
            pstate.close();
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            // The gene-count table is picked from genome; its 0| row supplies the genome-wide
            // total read below.
            qq = "select /*+ FIRST_ROWS */ gocode,genecount from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " join " + this.get_Go_Genecount_IPI(genome) + " on gocodenum=key";
            pstate = conn.prepareStatement(qq);
            pstate.setFetchSize(FETCH_SIZE);
            rs = pstate.executeQuery(qq);
            i = 0;
            while (rs.next()) {
                if (i % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        ins_pstmt.close();
                        getProgressDialog("").postClose();
                        return;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
                }
                hashMapCount.put(rs.getString(1), rs.getString(2));
                i++;
            }
            rs.close();
            pstate.close();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            getProgressDialog("").postClose();
            throw new SQLException("Error Set NodeGoTermName IPI:" + sqle.getMessage());
        }

        String tmpTerm = "";
        enu = root.breadthFirstEnumeration();
        int n11 = 0;
        // The 0| row gives the genome-wide gene total; if it is missing, parseInt receives null
        // and throws NumberFormatException.
        int totalGo = Integer.parseInt((String) hashMapCount.get("0|"));
        // root.getCount() is the number of distinct symbols set by setNodeCount in getDataIPI.
        int foundSum = root.getCount();

        while (enu.hasMoreElements()) {
            node = (treeNode) enu.nextElement();

            int n21;
            tmpTerm = node.getName();
            // Nodes without a code are labelled Null and treated as having 0 genes in their term.
            if ((tmpTerm == null) || (tmpTerm.trim().length() == 0)) {
                node.setGoTerm("Null");
                node.setGoACC("Null");
                n21 = 0;
            } else {

                String t1 = (String) hashMap.get(tmpTerm);
                if (t1 != null) {
                    StringTokenizer st = new StringTokenizer(t1, "&");
                    node.setGoTerm(st.nextToken());
                    node.setGoACC(st.nextToken());
                } else {
                    node.setGoTerm("Null");
                    node.setGoACC("Null");
                    int i = 0;
                }

                if (hashMapCount.get(tmpTerm) != null) {
                    n21 = Integer.parseInt((String) hashMapCount.get(tmpTerm));
                } else {
                    n21 = 0;
                }
            }
            n11 = node.getCount();
            int n12 = foundSum - n11;
            node.setTotalCount(n21);
            // Enrichment is the found share over the background share: 10 of 50 found genes in a
            // term of 200 out of 10000 gives 0.2 / 0.02 = 10.
            double enrichFactor = ((double) n11 / (double) foundSum) / ((double) n21 / (double) totalGo);
            // A zero total or zero term size makes the ratio infinite or NaN, which is stored as
            // 0.
            if ((Double.isInfinite(enrichFactor)) || (Double.isNaN(enrichFactor))) {
                enrichFactor = 0;
            }
            node.setEnrichFactor(enrichFactor);
            node.setGeneInOneTerm(n21);
            // Fisher table: n11 found and in term, n12 found not in term, n21 in term not found,
            // n22 neither; with the numbers above that is 10, 40, 190 and 9760, summing to 10000.
            int n22 = totalGo - n21 - n12;
            n21 = n21 - n11;
            FisherExactTest fet = new FisherExactTest(n11, n12, n21, n22);
            double p = fet.getRightTail();
            node.setFisherPValue(p);

            // Rounds p to three significant digits for the label only; the node keeps the full
            // value.
            BigDecimal dec = new BigDecimal(p, new MathContext(3));
            String usrObject = "<html><body>" + node.getGoACC() + ":" + node.getGoTerm() + "(" + "<font color=red>" + String.valueOf(node.getCount()) + "/" + node.getGeneInOneTerm() + "</font>" + " <font color=green>&nbsp; P=" + dec.toString() + "</font>" + node.getEnrichString() + ")</body></html>";
            node.setUserObject(usrObject);

        }
        hashMap.clear();
        hashMapCount.clear();

    }

    /**
     * Chooses the gene-count table by case-insensitive substring of genome; any genome without
     * HUMAN or MOUSE gets the rat table.
     */
    private String get_Go_Genecount_IPI(String genome) {
        if (genome.toUpperCase().contains("HUMAN")) {
            return DatabaseConnection.TBL_GB_GO_GENECOUNT_HUMAN_IPI;
        }
        if (genome.toUpperCase().contains("MOUSE")) {
            return DatabaseConnection.TBL_GB_GO_GENECOUNT_MOUSE_IPI;
        }
        return DatabaseConnection.TBL_GB_GO_GENECOUNT_RAT_IPI;
    }

    /**
     * Builds the tree from IPI input: symbols go into the string temporary table, the three
     * branches are named, and (gocode, symbol) pairs sorted by gocode are read so each new code
     * grows its path and the symbol is attached to the path's last node. Returns false when no
     * pair matched or on cancel; each symbol also serves as its own original identifier.
     */
    boolean getDataIPI(long start) throws SQLException {

        java.sql.ResultSet rs = null;
        boolean _suc = true;
        String msg_get_gene_name = "Get data by IPI";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
        PreparedStatement pstate = null, ins_pstmt = null;
        try {
            this.initGeneBankConnection();
            String sql_inst = "INSERT INTO " + DatabaseConnection.TBL_GB_TMP_STRING + " VALUES(?)";
            ins_pstmt = conn.prepareStatement(sql_inst);
            int stmt_count = 0;
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            for (int i = 0; i < IPIINPUT.length; i++) {
                if (i % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        ins_pstmt.close();
                        getProgressDialog("").postClose();
                        return false;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
                }
                ins_pstmt.setString(1, IPIINPUT[i]);

                ins_pstmt.addBatch();
                stmt_count++;
                if (stmt_count % 1000 == 0) {
                    ins_pstmt.executeBatch();
                    ins_pstmt.clearBatch();
                }
            }
            ins_pstmt.executeBatch();
            ins_pstmt.clearBatch();
            ins_pstmt.close();
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            treeNode parentNode = null;
            // Branches are added in the order 1, 3, 2; run() relies on this order when it
            // rearranges them after sorting.
            node1 = new treeNode("1|");
            root.add(node1);
            node3 = new treeNode("3|");
            root.add(node3);
            node2 = new treeNode("2|");
            root.add(node2);

            String qqq = "select  gocode,name from " + DatabaseConnection.VW_GB_GO_TERM_GOCODE + " where gocode='1|' or gocode='2|' or gocode='3|' ";

            pstate = conn.prepareStatement(qqq);
            pstate.setFetchSize(FETCH_SIZE);
            rs = pstate.executeQuery();
            int i = 0;
            while (rs.next()) {
                if (i % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        ins_pstmt.close();
                        getProgressDialog("").postClose();
                        return false;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
                }

                // Each branch row labels the matching branch node, and nodeChanged tells the model
                // to redraw it.
                if (rs.getString(1).equals("1|")) {
                    parentNode = node1;
                } else if (rs.getString(1).equals("2|")) {
                    parentNode = node2;
                } else if (rs.getString(1).equals("3|")) {
                    parentNode = node3;
                }
                parentNode.setGoTerm(rs.getString(2));
                goModel.nodeChanged(parentNode);
                i++;
            }

            // Grouping by both columns removes duplicate pairs, and the ordering by gocode lets
            // buildTree match existing siblings by looking only at the last child.
            String query3 = "select gocode, gene_product_symbol  from " + DatabaseConnection.TBL_GB_TMP_STRING + " join " + this.get_Go_Combine_All_IPI(genome) + " on key1=gene_product_symbol  group by gocode, gene_product_symbol ";
            String ordertail = " order by gocode asc";
            query3 += ordertail;
            rs.close();
            pstate.close();
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));

            pstate = conn.prepareStatement(query3);
            pstate.setFetchSize(FETCH_SIZE);
            rs = pstate.executeQuery();
            // Starts false so an empty join returns false and findForIPI marks the run failed.
            _suc = false;
            String keepOld = "-1";
            i = 0;
            while (rs.next()) {
                _suc = true;
                if (i % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        ins_pstmt.close();
                        getProgressDialog("").postClose();
                        return false;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
                }
                String tmpName = rs.getString(1);
                String tmpProtein = rs.getString(2);
                String originalOne = tmpProtein;

                // A code equal to the previous row's reuses the node reached last time, so only
                // the symbol is attached and no path is walked again.
                if (tmpName.equals(keepOld)) {
                    parentNode.insertProtein(tmpProtein, originalOne);
                    continue;
                }

                if (tmpName.startsWith("1|")) {
                    parentNode = node1;
                } else if (tmpName.startsWith("2|")) {
                    parentNode = node2;
                } else if (tmpName.startsWith("3|")) {
                    parentNode = node3;
                }
                // For 1|5|12| the walk starts from node1 with sParent 1|, then finds or adds 1|5|
                // and under it 1|5|12|, and only that last node receives the symbol.
                StringTokenizer st = new StringTokenizer(tmpName, "|");
                String sParent = st.nextToken() + "|";
                String sChild = sParent;
                while (st.hasMoreTokens()) {
                    sChild += st.nextToken() + "|";
                    parentNode = buildTree(sParent, sChild, parentNode, 0);
                    if (sChild.equals(tmpName)) {
                        parentNode.insertProtein(tmpProtein, originalOne);
                    }
                    sParent = sChild;
                }
                keepOld = tmpName;
                i++;
            }
            // Counts are derived from attached symbols, so they can only be set after every row
            // has been placed.
            if (_suc == true) {
                goModel.reload();
                setNodeCount(); // total found is affected .

            }


            rs.close();
            pstate.close();

        } catch (SQLException sqle) {
            if (pstate != null) {
                pstate.close();
            }
            if (ins_pstmt != null) {
                ins_pstmt.close();
            }
            sqle.printStackTrace();
            getProgressDialog("").postClose();
            throw new SQLException("Error getting data by IPI:" + sqle.getMessage());
        }

        return _suc;
    }

    private String get_Go_Combine_All_IPI(String gnome) {
        if (gnome.toUpperCase().contains("HUMAN")) {
            return DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_HUMAN;
        }
        if (gnome.toUpperCase().contains("MOUSE")) {
            return DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_MOUSE;
        }
        return DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_RAT;
    }

    /**
     * Loads every GO term that has a gene-count row for tax_id into a map keyed by term id.
     * Returns null on cancel, so callers must check before use.
     */
    HashMap<Integer, GoTermNode> retreiveGoTerms(int tax_id, long start) throws SQLException {
        HashMap<Integer, GoTermNode> gotermHashMap = new HashMap<Integer, GoTermNode>();
        String q1 = "select /*+ rule */ a.id,a.name,a.acc, b.genecount  from " + DatabaseConnection.TBL_GB_GO_TERM + " a join " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " b on a.id = b.id where b.tax_id = ?";

        String msg_get_gene_name = "Get GO Terms";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));

        PreparedStatement ps1 = conn.prepareStatement(q1);
        ps1.setInt(1, tax_id);
        // A larger fetch than FETCH_SIZE, since this query reads the whole term table for the
        // organism.
        ps1.setFetchSize(3000);
        ResultSet rs1 = ps1.executeQuery();
        int i = 0;
        while (rs1.next()) {
            if (i % FETCH_SIZE_PB == 0) {
                if (getProgressDialog("").isCanceled()) {
                    ps1.close();
                    getProgressDialog("").postClose();
                    return null;
                }
                getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            }

            int tGotermID = rs1.getInt(1);
            GoTermNode gt = new GoTermNode();
            gt.setId(tGotermID);
            gt.setName(rs1.getString(2));
            gt.setAcc(rs1.getString(3));
            gt.setGeneCount(rs1.getInt(4));
            gotermHashMap.put(new Integer(tGotermID), gt);
            i++;
        }
        rs1.close();
        ps1.close();

        return gotermHashMap;
    }

    /**
     * Same as the overload above, limited to one term type, with the type bound as the second
     * parameter.
     */
    HashMap<Integer, GoTermNode> retreiveGoTerms(int tax_id, String _term_type, long start) throws SQLException {
        HashMap<Integer, GoTermNode> gotermHashMap = new HashMap<Integer, GoTermNode>();
        String q1 = "select a.id,a.name,a.acc, b.genecount  from " + DatabaseConnection.TBL_GB_GO_TERM + " a join " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " b on a.id = b.id where b.tax_id = ? and a.term_type = ?";

        String msg_get_gene_name = "Get GO Terms";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));

        PreparedStatement ps1 = conn.prepareStatement(q1);
        ps1.setInt(1, tax_id);
        ps1.setString(2, _term_type);
        ps1.setFetchSize(3000);
        ResultSet rs1 = ps1.executeQuery();
        int i = 0;
        while (rs1.next()) {
            if (i % FETCH_SIZE_PB == 0) {
                if (getProgressDialog("").isCanceled()) {
                    ps1.close();
                    getProgressDialog("").postClose();
                    return null;
                }
                getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
            }
            int tGotermID = rs1.getInt(1);
            GoTermNode gt = new GoTermNode();
            gt.setId(tGotermID);
            gt.setName(rs1.getString(2));
            gt.setAcc(rs1.getString(3));
            gt.setGeneCount(rs1.getInt(4));
            gotermHashMap.put(new Integer(tGotermID), gt);

            i++;
        }
        rs1.close();
        ps1.close();

        return gotermHashMap;
    }

    /**
     * Builds the whole ontology for tax_id from one joined query ordered by gocode, labelling each
     * node with name, accession and gene count through the string-based buildGoTermTree. The 0|
     * row sets up root and the 1|, 2| and 3| rows label the branches.
     */
    boolean getAllDataLocus(int tax_id, long start) throws SQLException {
        java.sql.ResultSet rs = null;
        boolean _suc = true;

        String msg_get_gene_name = "Get All Data by Locus";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
        try {
            this.initGeneBankConnection();
            String q3 = " select b.gocode,a.name, a.acc, c.genecount  from " + DatabaseConnection.TBL_GB_GO_TERM + " a join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b on a.id = b.id, " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " c " + " where c.id = a.id and c.tax_id = ? order by b.gocode";
            PreparedStatement pstate = conn.prepareStatement(q3);
            treeNode pParentNode = null;
            node1 = new treeNode("1|");
            root.add(node1);
            node3 = new treeNode("3|");
            root.add(node3);
            node2 = new treeNode("2|");
            root.add(node2);

            pstate.setInt(1, tax_id);
            pstate.setFetchSize(FETCH_SIZE);
            rs = pstate.executeQuery();
            String tGoCode;
            String tGoTermName = "";
            String tGOACC = "";
            String tGeneCount;
            _suc = false;
            int i = 0;
            while (rs.next()) {
                _suc = true;
                if (i % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        pstate.close();
                        getProgressDialog("").postClose();
                        return false;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
                }
                tGoCode = rs.getString(1);
                tGoTermName = rs.getString(2);
                tGOACC = rs.getString(3);
                tGeneCount = rs.getString(4);

                // The 0| row describes the root only; it is not walked as a path.
                if (tGoCode.equalsIgnoreCase("0|")) {
                    root.setGoTerm(tGoTermName);
                    root.setGoACC(tGOACC);
                    root.setNodeCount(Integer.parseInt(tGeneCount));
                    String usrObject = "<html><body>" + root.getGoACC() + ":" + root.getGoTerm() + "(" + "<font color=red>" + String.valueOf(root.getCount()) + "</font>" + " )</body></html>";
                    root.setUserObject(usrObject);
                } else {


                    if (tGoCode.equalsIgnoreCase("1|")) {
                        pParentNode = node1;
                    } else if (tGoCode.equalsIgnoreCase("2|")) {
                        pParentNode = node2;
                    } else if (tGoCode.equalsIgnoreCase("3|")) {
                        pParentNode = node3;
                    }

                    // Only the exact branch rows relabel a branch; deeper codes merely choose it
                    // as the starting parent below.
                    if (tGoCode.equals("1|") || tGoCode.equals("2|") || tGoCode.equals("3|")) {
                        pParentNode.setGoTerm(tGoTermName);
                        pParentNode.setGoACC(tGOACC);
                        pParentNode.setNodeCount(Integer.parseInt(tGeneCount));
                        String usrObject = "<html><body>" + pParentNode.getGoACC() + ":" + pParentNode.getGoTerm() + "(" + "<font color=red>" + String.valueOf(pParentNode.getCount()) + "</font>" + " )</body></html>";
                        pParentNode.setUserObject(usrObject);
                    }

                    if (tGoCode.startsWith("1|")) {
                        pParentNode = node1;
                    } else if (tGoCode.startsWith("2|")) {
                        pParentNode = node2;
                    } else if (tGoCode.startsWith("3|")) {
                        pParentNode = node3;
                    }
                    StringTokenizer st = new StringTokenizer(tGoCode, "|");
                    String sParent = st.nextToken() + "|";
                    String sChild = sParent;
                    while (st.hasMoreTokens()) {
                        sChild += st.nextToken() + "|";
                        // Nodes are created only when missing, so an ancestor made from its own
                        // earlier row keeps its label, and this row's term lands on its newly
                        // created deepest node.
                        pParentNode = buildGoTermTree(sParent, sChild, pParentNode, tGoTermName, tGOACC, tGeneCount);
                        sParent = sChild;
                    }
                    i++;
                }
            }
            if (_suc == true) {
                goModel.reload();
            }

            rs.close();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            getProgressDialog("").postClose();
            throw new SQLException("Error get all data Locus:" + sqle.getMessage());
        }

        return _suc;
    }

    /**
     * Loads only the root and the three branch rows and gives each branch a single placeholder
     * child reading Loading..., so the tree shows expand handles before any deeper level has been
     * fetched.
     */
    boolean getAllDataLocus_head(int tax_id, long start) throws SQLException {
        java.sql.ResultSet rs = null;
        boolean _suc = true;
        String msg_get_gene_name = "Get All Data by Locus";
        getProgressDialog(msg_get_gene_name).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
        try {
            this.initGeneBankConnection();
            String q3 = " select b.gocode, a.name, a.acc, c.genecount  from " + DatabaseConnection.TBL_GB_GO_TERM + " a join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b on a.id = b.id , " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " c " + " where c.id = b.id and c.tax_id = ? and gocode in ('0|','1|','2|','3|')";
            PreparedStatement pstate = conn.prepareStatement(q3);
            treeNode pParentNode = null;
            node1 = new treeNode("1|");
            root.add(node1);
            node3 = new treeNode("3|");
            root.add(node3);
            node2 = new treeNode("2|");
            root.add(node2);
            
            pstate.setInt(1, tax_id);

            rs = pstate.executeQuery();
            String tGoCode;
            String tGoTermName = "";
            String tGOACC = "";
            String tGeneCount;
            _suc = false;
            // Set on the result set after execution, so it applies to the fetches that follow the
            // first one.
            rs.setFetchSize(FETCH_SIZE);
            int i = 0;
            while (rs.next()) {
                _suc = true;
                if (i % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        pstate.close();
                        getProgressDialog("").postClose();
                        return false;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_gene_name, start));
                }
                tGoCode = rs.getString(1);
                tGoTermName = rs.getString(2);
                tGOACC = rs.getString(3);
                tGeneCount = rs.getString(4);

                if (tGoCode.equalsIgnoreCase("0|")) {
                    root.setGoTerm(tGoTermName);
                    root.setGoACC(tGOACC);
                    root.setNodeCount(Integer.parseInt(tGeneCount));
                    root.setUserObject(root.toDisplayString());

                } else {


                    if (tGoCode.equalsIgnoreCase("1|")) {
                        pParentNode = node1;
                    } else if (tGoCode.equalsIgnoreCase("2|")) {
                        pParentNode = node2;
                    } else if (tGoCode.equalsIgnoreCase("3|")) {
                        pParentNode = node3;
                    }

                    if (tGoCode.equals("1|") || tGoCode.equals("2|") || tGoCode.equals("3|")) {
                        pParentNode.setGoTerm(tGoTermName);
                        pParentNode.setGoACC(tGOACC);
                        pParentNode.setNodeCount(Integer.parseInt(tGeneCount));
                        pParentNode.setUserObject(pParentNode.toDisplayString());
                        // The placeholder is a plain node with no gocode; code that later fills a
                        // branch has to remove it first.
                        treeNode tmpNode = new treeNode();
                        tmpNode.setUserObject("Loading...");
                        pParentNode.add(tmpNode);
                    }
                    i++;
                }
            }
            if (_suc == true) {
                goModel.reload();
            }

            rs.close();
            System.out.println("build tree first level only");

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            getProgressDialog("").postClose();
            throw new SQLException("Error get all data Locus:" + sqle.getMessage());
        }

        return _suc;
    }

    /**
     * Display name used in progress messages; any id other than the four listed reads as All.
     */
    private String getTaxNameByID(int _tax_id) {
        switch (_tax_id) {
            case 9606:
                return "Human";
            case 10090:
                return "Mouse";
            case 10116:
                return "Rat";
            case 51145:
                return "Escherichia coli str. K-12 substr. MG1655";
            default:
                return "All";
        }
    }

    /**
     * Whole-tree loader used by run() in whole-tree mode: term details come from retreiveGoTerms,
     * a count query sizes the progress bar, and a second query streams (gocode, term id) pairs in
     * gocode order into the tree. Returns CANCELLED on cancel and SUCCESS otherwise, even when no
     * rows came back; a database error sets FAILED and is rethrown.
     */
    RETURN_CODE getAllDataLocusByGoterm(int tax_id, long start) throws SQLException {

        String msg_post_goterm_list = " Loading the goterm list...";
        String msg_post_done_loading_goterm_list = " Finish loading the goterm list...";
        String msg_post_loading_whole_tree = " Loading the whole tree for ";
        String msg_post_finish_loading_whole_tree = " Finish loading the whole tree...";
        java.sql.ResultSet rs = null;
        boolean _suc = true;
        String msg_title = "Getting all goterms from database";

        getProgressDialog(msg_title).post(createGeneOntologyInterface.getTimerStrHtml(msg_post_goterm_list, start));
        try {

            this.initGeneBankConnection();
            HashMap<Integer, GoTermNode> gotermHashMap = this.retreiveGoTerms(tax_id, start);
            System.out.println("gotermHashMap size=" + gotermHashMap.size());
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_post_done_loading_goterm_list, start));
            // Counts the same join that is streamed below, so the progress range matches the
            // number of rows read.
            String q3 = " select count(*) from (select b.gocode, b.id  from " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b join " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " c on c.id = b.id " + " where c.tax_id = ?)";
            PreparedStatement pstate = conn.prepareStatement(q3);
            pstate.setInt(1, tax_id);
            rs = pstate.executeQuery();
            if (rs.next()) {
                int cnt = rs.getInt(1);
                System.out.println("q3=" + q3);
                System.out.println("count=" + cnt);
                // With the range set to cnt, posting iRecCounts below moves the bar toward full as
                // rows arrive.
                getProgressDialog("").postSetRange(0, cnt);
            }
            rs.close();
            pstate.close();

            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_post_loading_whole_tree + getTaxNameByID(tax_id), start));
            q3 = " select b.gocode, b.id  from " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b join " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " c on c.id = b.id " + " where c.tax_id = ? order by b.gocode";
            pstate = conn.prepareStatement(q3);
            treeNode parentNode = null;
            node1 = new treeNode("1|");
            root.add(node1);
            node3 = new treeNode("3|");
            root.add(node3);
            node2 = new treeNode("2|");
            root.add(node2);
            pstate.setInt(1, tax_id);
            // A larger fetch size for the streamed query, which returns one row per gocode of the
            // organism.
            pstate.setFetchSize(3000);
            rs = pstate.executeQuery();
            _suc = false;
            int iRecCounts = 0;
            while (rs.next()) {
                _suc = true;

                iRecCounts++;
                // The counter is advanced before this test, so the first check comes after 100
                // rows rather than at row 0.
                if (iRecCounts % FETCH_SIZE_PB == 0) {
                    if (prog_dlg.isCanceled()) {
                        rs.close();
                        pstate.close();
                        getProgressDialog("").postClose();
                        return RETURN_CODE.CANCELLED;
                    } else {
                        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_post_loading_whole_tree + getTaxNameByID(tax_id), start), iRecCounts);
                    }
                }

                String tGoCode = rs.getString(1);
                int tGotermID = rs.getInt(2);

                // The 0| row stores the term object itself as the root's user object, in place of
                // a text label.
                if (tGoCode.equalsIgnoreCase("0|")) {
                    GoTermNode gnode = gotermHashMap.get(new Integer(tGotermID));
                    root.setUserObject(gnode);
                    root.setGoTerm(gnode.getName());
                    root.setGoACC(gnode.getAcc());
                    root.setNodeCount(gnode.getGeneCount());

                } else {
                    if (tGoCode.equalsIgnoreCase("1|")) {
                        parentNode = node1;
                    } else if (tGoCode.equalsIgnoreCase("2|")) {
                        parentNode = node2;
                    } else if (tGoCode.equalsIgnoreCase("3|")) {
                        parentNode = node3;
                    }

                    if (tGoCode.equals("1|") || tGoCode.equals("2|") || tGoCode.equals("3|")) {
                        GoTermNode gnode = gotermHashMap.get(new Integer(tGotermID));
                        parentNode.setUserObject(gnode);
                        parentNode.setGoTerm(gnode.getName());
                        parentNode.setGoACC(gnode.getAcc());
                        parentNode.setNodeCount(gnode.getGeneCount());
                    }


                    if (tGoCode.startsWith("1|")) {
                        parentNode = node1;
                    } else if (tGoCode.startsWith("2|")) {
                        parentNode = node2;
                    } else if (tGoCode.startsWith("3|")) {
                        parentNode = node3;
                    }
                    StringTokenizer st = new StringTokenizer(tGoCode, "|");
                    String sParent = st.nextToken() + "|";
                    String sChild = sParent;
                    while (st.hasMoreTokens()) {
                        sChild += st.nextToken() + "|";
                        // Each new node takes the term for this row's id; because rows are ordered
                        // by gocode and a prefix such as 1|5| sorts before 1|5|12|, every ancestor
                        // has already been created from its own row.
                        parentNode = buildGoTermTree(sParent, sChild, parentNode, tGotermID, gotermHashMap);
                        sParent = sChild;
                    }
                }
            }
            if (_suc == true) {
                goModel.reload();
            }

            rs.close();
            pstate.close();
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_post_finish_loading_whole_tree, start));

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            getProgressDialog("").postClose();
            suc = RETURN_CODE.FAILED;
            throw new SQLException("Get All Data Locus By Goterm:" + sqle.getMessage());
        }

        return RETURN_CODE.SUCCESS;
    }

    /**
     * Loads one term type under _parentNode: each gocode path is walked starting from _parentNode,
     * which stands in for the first token's level. Returns false on cancel or when no rows match.
     */
    boolean getAllDataLocusByGoterm(int tax_id, String _term_type, treeNode _parentNode, long start) throws SQLException {

        String msg_post_goterm_list = " Loading the Data Locus by goterm list";
        java.sql.ResultSet rs = null;
        boolean _suc = true;

        getProgressDialog(msg_post_goterm_list).post(createGeneOntologyInterface.getTimerStrHtml(msg_post_goterm_list, start));

        try {

            this.initGeneBankConnection();
            HashMap<Integer, GoTermNode> gotermHashMap = this.retreiveGoTerms(tax_id, _term_type, start);

            String q3 = " select b.gocode, b.id  from (select id from " + DatabaseConnection.TBL_GB_GO_TERM + " where term_type = ?) a , " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b, " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " c  " + " where a.id = b.id and c.id = b.id  and c.tax_id = ? order by b.gocode";

            PreparedStatement pstate = conn.prepareStatement(q3);
            pstate.setString(1, _term_type);
            pstate.setInt(2, tax_id);
            rs = pstate.executeQuery();
            String tGoTermName = "";
            String tGOACC = "";
            String tGeneCount = "1";
            _suc = false;
            int tGotermID;
            int i = 0;
            while (rs.next()) {
                _suc = true;
                if (i % FETCH_SIZE_PB == 0) {
                    if ((prog_dlg.isCanceled())) {
                        rs.close();
                        pstate.close();
                        getProgressDialog("").postClose();
                        return false;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_post_goterm_list, start));
                }

                String tGoCode = rs.getString(1);

                tGotermID = rs.getInt(2);
                treeNode parentNode = null;
                if (tGoCode.equals("1|") || tGoCode.equals("2|") || tGoCode.equals("3|")) {
                    GoTermNode gnode = gotermHashMap.get(new Integer(tGotermID));
                    parentNode.setUserObject(gnode);
                    parentNode.setGoTerm(gnode.getName());
                    parentNode.setGoACC(gnode.getAcc());
                    parentNode.setNodeCount(gnode.getGeneCount());
                }

                // Every path starts again from _parentNode, so codes of the chosen type are merged
                // beneath that one node.
                parentNode = _parentNode;

                StringTokenizer st = new StringTokenizer(tGoCode, "|");
                String sParent = st.nextToken() + "|";
                String sChild = sParent;
                while (st.hasMoreTokens()) {
                    sChild += st.nextToken() + "|";
                    parentNode = buildGoTermTree(sParent, sChild, parentNode, tGotermID, gotermHashMap);
                    sParent = sChild;
                }
                i++;
            }
            if (_suc == true) {
                goModel.reload();
            }

            rs.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            getProgressDialog("").postClose();
            throw new SQLException("Error Get All Data Locus By Goterm:" + sqle.getMessage());
        }

        return _suc;
    }

    /**
     * Fills the gene-count temporary table with (gocode, gene id, symbol) for each input locus
     * found in the organism's combined view; 9606, 10090 and 10116 pick per-organism views and any
     * other tax id the all-locus view.
     */
    void loadGeneListIntoTmpTable(int _taxID, long start) throws SQLException {
        String tabName = null;

        switch (_taxID) {
            case 9606:
                tabName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_HUMAN;
                break;
            case 10090:
                tabName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_MOUSE;
                break;
            case 10116:
                tabName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_RAT;
                break;
            default:
                tabName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_LOCUSALL;
                break;
        }



        String q = " insert into " + DatabaseConnection.TBL_GB_TMP_GENECOUNT + " select gocode, gene_product_id, gene_product_symbol "
                + " from " + DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " a JOIN " + tabName + " b "
                + " ON a.locusid = b.gene_product_id";
        String msg_load_gene_list = "Loading Gene List into Tmp Table";
        getProgressDialog(msg_load_gene_list).post(createGeneOntologyInterface.getTimerStrHtml(msg_load_gene_list, start));
        try {
            // The insert runs through executeQuery; the driver runs the statement and the result
            // set is discarded.
            PreparedStatement ps = conn.prepareStatement(q);
            ps.executeQuery();
        } catch (SQLException ex) {
            ex.printStackTrace();
            getProgressDialog("").postClose();
            throw new SQLException("Can not create the tmp table for tmp_geneCount:" + ex.getMessage());
        }
    }

    /**
     * Fills the gene-count temporary table by pairing each gocode already in the number temporary
     * table with the input loci annotated to its term. The left join keeps a gocode that no input
     * locus reaches as one row with a null locus. Both branches run the same statement, one naming
     * the target table literally.
     */
    void loadGeneListIntoTmpTableByTaxID(int _taxID, long start) throws SQLException {
        String msg_load_gene_list = "Loading Gene List into Tmp Table by TaxID";
        if (_taxID == 0) {
            String q = " insert into TMP_GENECOUNT select p.gocode, q.locusid, q.locusid  from  (  (  select b.gocode,b.id  from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " a join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b on b.gocodenum = a.key ) p "
                    + " left join "
                    + " ( select c.locusid, go_term_id from " + DatabaseConnection.TBL_GB_GO_GENE2GO + " c join " + DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " d on c.locusid = d.locusid ) q "
                    + " on p.id = q.go_term_id"
                    + ")";

            getProgressDialog(msg_load_gene_list).post(createGeneOntologyInterface.getTimerStrHtml(msg_load_gene_list, start));
            try {
                PreparedStatement ps = conn.prepareStatement(q);
                ps.executeQuery();
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                getProgressDialog("").postClose();
                throw new SQLException("Can not create the tmp table for tmp_geneCount:" + ex.getMessage());
            }
            LibraryHelper.pd("[loadGeneListIntoTmpTableByTaxID]SQL is \n" + q);

        } else {
            String q = " insert into " + DatabaseConnection.TBL_GB_TMP_GENECOUNT + " select  p.gocode, q.locusid, q.locusid "
                    + " from "
                    + " ( "
                    + " ( "
                    + " select b.gocode,b.id "
                    + " from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " a join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b on b.gocodenum = a.key ) p "
                    + " left join "
                    + " ( select c.locusid, go_term_id from " + DatabaseConnection.TBL_GB_GO_GENE2GO + " c join " + DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " d on c.locusid = d.locusid ) q "
                    + " on p.id = q.go_term_id"
                    + ")";

            getProgressDialog(msg_load_gene_list).post(createGeneOntologyInterface.getTimerStrHtml(msg_load_gene_list, start));
            try {
                PreparedStatement ps = conn.prepareStatement(q);
                ps.executeQuery();
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                getProgressDialog("").postClose();
                throw new SQLException("Can not create the tmp table for tmp_geneCount:" + ex.getMessage());
            }
            LibraryHelper.pd("[loadGeneListIntoTmpTableByTaxID]SQL is \n" + q);
        }
    }

    /**
     * Scores the locus tree: every node's gocode number is loaded into the number temporary table,
     * the per-term gene list is built, per-code names and counts are fetched, and a breadth-first
     * pass sets each node's label, counts, enrichment, Fisher p-value and path score. A database
     * error shows a dialog and returns FAILED rather than throwing; a cancel returns CANCELLED.
     */
    RETURN_CODE setNodeGoTermName(long start) throws SQLException {

        System.out.println("setNodeGoTermName");
        // When the shared interface selects the newer code, counts come straight from the input
        // gene list and the gocode load below is skipped.
        if (createGeneOntologyInterface.isNewCode()) {
            return setNodeGoTermName_wo_gocode(start);
        }

        String msg_load_gocode = "Loading gocode to database";
        String msg_build_tmp_genelist = "Building temporary genelist";
        String msg_retrieve_genecount = "Retrieving genecount for each gocode from DB";
        String msg_load_gene_list = "Setting Goterm Information for each node";
        Enumeration enu = root.depthFirstEnumeration();
        int count = 0;
        treeNode node;
        HashMap<String, StringPair> hashMap = null;
        
        getProgressDialog(msg_load_gene_list).post(createGeneOntologyInterface.getTimerStrHtml(msg_load_gocode, start));
        LibraryHelper.pd("[setNodeGoTermName]:" + msg_load_gocode);
        try {


            // Every node's code is loaded, so the count queries return exactly the codes present
            // in this tree.
            String sql_inst = "INSERT INTO " + DatabaseConnection.TBL_GB_TMP_NUMBER + " VALUES(?)";
            PreparedStatement ins_pstmt = conn.prepareStatement(sql_inst);

            while (enu.hasMoreElements()) {
                if (count % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        ins_pstmt.clearBatch();
                        ins_pstmt.close();
                        getProgressDialog("").postClose();
                        return RETURN_CODE.CANCELLED;
                    }
                } else {
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_load_gocode, start));
                }
                count++;
                node = (treeNode) enu.nextElement();

                ins_pstmt.setBigDecimal(1, node.getGoCodeNumber());
                ins_pstmt.addBatch();

                if (count % BATCH_SIZE == 0) {
                    ins_pstmt.executeBatch();
                    ins_pstmt.clearBatch();
                }

            }
            ins_pstmt.executeBatch(); // flush the remaining batch
            ins_pstmt.clearBatch();
            ins_pstmt.close();

            LibraryHelper.pd("[setNodeGoTermName]:Loaded gocode to database");

            // build the temporary gene list
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_build_tmp_genelist, start));
            LibraryHelper.pd("[loadGeneListIntoTmpTableByTaxID]:" + msg_build_tmp_genelist + " ...");
            // Needs the gocodes loaded just above, because the statement joins the number
            // temporary table to the term mapping.
            loadGeneListIntoTmpTableByTaxID(this.Tax_ID, start);
            LibraryHelper.pd("[loadGeneListIntoTmpTableByTaxID]:Done");

            // get the genecount for each gocode
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_retrieve_genecount, start));

            if (this.Tax_ID != 0) {
                hashMap = this.getGeneCount(genome, ARRAY_ID, Tax_ID, start);
            } else {
                // no tax id given: derive it from the array organism or the genome
                String tmpTaxID = this.ARRAY_ORGANISM;
                if (tmpTaxID == null) {
                    tmpTaxID = this.genome;
                }
                hashMap = this.getGeneCount(genome, ARRAY_ID, Constant.getTax_ID(tmpTaxID), start);
            }

            // A cancelled fetch returns a null map and records CANCELLED; returning here keeps
            // that null map from being read below.
            if (suc == RETURN_CODE.CANCELLED) {
                return suc;
            }
            LibraryHelper.pd("[GetGenecount]:Done");
            getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Finish retrieving genecount for each gocode from DB", start));


        } catch (SQLException sqle) {
            JOptionPane.showMessageDialog(null, "The query is canceled because of a database error. \n"
                    + " Please close the GOFFA window and try again. \n" + "If the database error still exists, please copy the error "
                    + "message from Java Console \nand send to support@helpdesk.example. ", "Database Error", JOptionPane.INFORMATION_MESSAGE);
            sqle.printStackTrace();
            getProgressDialog("").postClose();
            return RETURN_CODE.FAILED;
        }


        // f-test calculation
        String tmpTerm = "";
        // Breadth-first order scores every ancestor before its descendants, which the path score
        // computed below depends on.
        enu = root.breadthFirstEnumeration();
        int n11 = 0;
        System.out.println("hashMap=" + hashMap.size());
        // The 0| entry holds the background total for the whole ontology, used as the table's
        // grand total.
        int totalGo = hashMap.get("0|").getTotalGeneCount();
        int foundSum = root.getCount();
        TreeNode[] nodeArray = null;
        treeNode mnode;
        double p, pValue = 0;

        int f_test_count = 0;
        while (enu.hasMoreElements()) {

            if (f_test_count % FETCH_SIZE_PB == 0) {

                if (prog_dlg.isCanceled()) {
                    prog_dlg.postClose();
                    suc = RETURN_CODE.CANCELLED;
                    return suc;
                } else {
                    String msg_run_fisher_test = "Processing f-test calculation";
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_run_fisher_test, start));

                }
            }

            node = (treeNode) enu.nextElement();

            tmpTerm = node.getName();

            StringPair spair = hashMap.get(tmpTerm);
            if (spair != null) {
                node.setGoTerm(spair.getName());
                node.setGoACC(spair.getAcc());

                // The root keeps the found total set when the tree was built; every other node
                // takes the input-gene count for its own code.
                if (!node.isRoot()) {
                    node.setNodeCount(spair.getGeneCount());
                }

                n11 = node.getCount();
                int n12 = foundSum - n11;
                int n21 = spair.getTotalGeneCount();
                node.setTotalCount(n21);
                // For the root itself n11 equals foundSum and n21 equals totalGo, so its
                // enrichment is exactly 1.
                double enrichFactor = (n11 / (double) foundSum) / (n21 / (double) totalGo);
                if ((Double.isInfinite(enrichFactor)) || (Double.isNaN(enrichFactor))) {
                    enrichFactor = 0;
                }
                node.setEnrichFactor(enrichFactor);
                node.setGeneInOneTerm(n21);
                // Same four cells as the IPI scoring: found in term, found outside it, term genes
                // not found, and all the rest; they always sum to totalGo.
                int n22 = totalGo - n21 - n12;
                n21 = n21 - n11;
                FisherExactTest fet = new FisherExactTest(n11, n12, n21, n22);
                p = fet.getRightTail();
                node.setFisherPValue(p);
                // getPath runs from the root down to this node, so the score sums over all of its
                // ancestors and the node itself.
                nodeArray = node.getPath();
                pValue = 0;
                for (int i = 0; i < nodeArray.length; i++) {
                    mnode = (treeNode) nodeArray[i];
                    // Adds -log10 of each p on the path: root p 1 gives 0, branch p 0.01 gives 2,
                    // node p 0.001 gives 3, total 5; the 1e-100 offset caps a zero p at 100
                    // instead of infinity.
                    pValue -= Math.log(1e-100 + mnode.getFisherPValue()) / Math.log(10);
                }
                node.setRValue(pValue);
                BigDecimal dec = new BigDecimal(p, new MathContext(3));
                String usrObject = "<html><body>" + node.getGoACC() + ":" + node.getGoTerm() + "(" + "<font color=red>" + String.valueOf(node.getCount()) + "/" + node.getGeneInOneTerm() + "</font>" + " <font color=green>&nbsp; P=" + dec.toString() + "</font>" + node.getEnrichString() + ")</body></html>";
                node.setUserObject(usrObject);
                f_test_count++;
            } else {
                // A code with no count row gets a fixed label and keeps its earlier counts and
                // p-value.
                String usrObject = "<html><body>Null node</body></html>";
                node.setUserObject(usrObject);
            }


        }
        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Finish f-test calculation", start));
        hashMap.clear();
        return RETURN_CODE.SUCCESS;



    }

    /**
     * Same scoring as setNodeGoTermName, but counts come from getGeneCount_by_genelist, which
     * aggregates input loci per term directly, so no gocodes are loaded first. A term with several
     * codes gives each of its nodes the same counts.
     */
    RETURN_CODE setNodeGoTermName_wo_gocode(long start) throws SQLException {
        System.out.println("setNodeGoTermName_wo_gocode");

        String msg_retrieve_genecount = "Retrieving genecount for each gocode from DB ";
        getProgressDialog("Setting Goterm Information for each node").post(createGeneOntologyInterface.getTimerStrHtml(msg_retrieve_genecount, start));

        Enumeration<treeNode> enu = (Enumeration) root.depthFirstEnumeration();
        int count = 0;

        treeNode node;
        HashMap<String, StringPair> hashMap = null;


        getProgressDialog("").post("Retrieving genecount for each gocode from DB ");

        if (this.Tax_ID != 0) {
            hashMap = this.getGeneCount_by_genelist(genome, ARRAY_ID, Tax_ID, start);
        } else {
            // no tax id given: derive it from the array organism or the genome
            String tmpTaxID = this.ARRAY_ORGANISM;
            if (tmpTaxID == null) {
                tmpTaxID = this.genome;
            }
            hashMap = this.getGeneCount_by_genelist(genome, ARRAY_ID, Constant.getTax_ID(tmpTaxID), start);
        }

        if (suc == RETURN_CODE.CANCELLED) {
            return suc;
        }
        LibraryHelper.pd("[GetGenecount]:Done");
        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Finish retrieving genecount for each gocode from DB", start));


        // f-test calculation
        String tmpTerm = "";
        enu = (Enumeration) root.breadthFirstEnumeration();
        int n11 = 0;


        // The map must hold a 0| entry; it has one only when some input locus is annotated to the
        // root term.
        int totalGo = hashMap.get("0|").getTotalGeneCount();
        int foundSum = root.getCount();
        TreeNode[] nodeArray = null;
        treeNode mnode;
        double p, pValue = 0;

        int f_test_count = 0;
        while (enu.hasMoreElements()) {

            if (f_test_count % FETCH_SIZE_PB == 0) {

                if (getProgressDialog("").isCanceled()) {
                    getProgressDialog("").postClose();
                    suc = RETURN_CODE.CANCELLED;
                    return suc;
                } else {
                    String msg_run_fisher_test = "Processing f-test calculation...";
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_run_fisher_test, start));
                }
            }

            node = (treeNode) enu.nextElement();

            tmpTerm = node.getName();

            StringPair spair = hashMap.get(tmpTerm);
            if (spair != null) {
                node.setGoTerm(spair.getName());
                node.setGoACC(spair.getAcc());

                if (!node.isRoot()) {
                    node.setNodeCount(spair.getGeneCount());

                }

                n11 = node.getCount();
                int n12 = foundSum - n11;
                int n21 = spair.getTotalGeneCount();
                node.setTotalCount(n21);
                double enrichFactor = (n11 / (double) foundSum) / (n21 / (double) totalGo);
                if ((Double.isInfinite(enrichFactor)) || (Double.isNaN(enrichFactor))) {
                    enrichFactor = 0;
                }
                node.setEnrichFactor(enrichFactor);
                node.setGeneInOneTerm(n21);
                int n22 = totalGo - n21 - n12;
                n21 = n21 - n11;
                FisherExactTest fet = new FisherExactTest(n11, n12, n21, n22);
                p = fet.getRightTail();
                node.setFisherPValue(p);
                nodeArray = node.getPath();

                pValue = 0;
                for (int i = 0; i < nodeArray.length; i++) {

                    mnode = (treeNode) nodeArray[i];
                    pValue -= Math.log(1e-100 + mnode.getFisherPValue()) / Math.log(10);
                }

                node.setRValue(pValue);
                BigDecimal dec = new BigDecimal(p, new MathContext(3));

                String usrObject = "<html><body>" + node.getGoACC() + ":" + node.getGoTerm() + "(" + "<font color=red>" + String.valueOf(node.getCount()) + "/" + node.getGeneInOneTerm() + "</font>" + " <font color=green>&nbsp; P=" + dec.toString() + "</font>" + node.getEnrichString() + ")</body></html>";
                node.setUserObject(usrObject);
                f_test_count++;
            } else {
                String usrObject = "<html><body>Null node</body></html>";
                node.setUserObject(usrObject);
            }


        }



        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Finish f-test calculation...", start));
        hashMap.clear();
        return RETURN_CODE.SUCCESS;

    }

    /**
     * Maps each gocode in the number temporary table to its term name, accession, input-gene count
     * and background count. The input count comes from a database function called with the code
     * plus % appended and a tax id, and the background count from the per-array table for
     * arraytype, otherwise from the per-tax table. Returns null with suc CANCELLED on cancel; on
     * error sets FAILED and rethrows.
     */
    private HashMap<String, StringPair> getGeneCount(String _genome, int aRRAYID2, int _tax_ID, long start) throws SQLException {
        String msg_post_get_genecount = "Get Gene Count";
        String qq = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        HashMap<String, StringPair> _hashMapCount = new HashMap<String, StringPair>();

        int iCount = 0;

        getProgressDialog("Getting Gene Count").post(createGeneOntologyInterface.getTimerStrHtml(msg_post_get_genecount, start));
        try {
            if (_genome.equals("arraytype")) {
                // The first parameter feeds the function, as in 1|5|% with the tax id; the second
                // restricts background counts to the array.
                qq = " select c.name , b.gocode,c.acc," + DatabaseConnection.FUNC_GB_GETGENECOUNTBYGOCODE + "(b.gocode||'%',?) genecount_1, d.genecount "
                + " from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " a join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b on a.key = b.gocodenum join " + DatabaseConnection.TBL_GB_GO_TERM + " c on b.id = c.id "
                + " join " + DatabaseConnection.TBL_GB_GO_GENECOUNT4ARRAY + " d on c.id = d.id " + " where d.arrayid = ? ";

                LibraryHelper.pd("GetGenecount:" + _genome + "\n" + qq);
                ps = conn.prepareStatement(qq);
                ps.setInt(1, _tax_ID);
                ps.setInt(2, aRRAYID2);
                rs = ps.executeQuery();

                // Set after execution, so it applies to the fetches after the first one.
                rs.setFetchSize(FETCH_SIZE);
                while (rs.next()) {
                    iCount++;
                    if (iCount % FETCH_SIZE_PB == 0) {
                        if (getProgressDialog("").isCanceled()) {
                            rs.close();
                            getProgressDialog("").postClose();
                            suc = RETURN_CODE.CANCELLED;
                            return null;
                        }
                        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_post_get_genecount + ":" + iCount, start));
                    }
                    // Keyed by gocode text such as 1|5|, which is the same form as the tree node
                    // names looked up during scoring.
                    _hashMapCount.put(rs.getString(2), new StringPair(rs.getString(1), rs.getString(3), rs.getInt(4), rs.getInt(5)));
                }
                return _hashMapCount;

            }

            qq = " select c.name , b.gocode,c.acc," + DatabaseConnection.FUNC_GB_GETGENECOUNTBYGOCODE + "(b.gocode||'%',?) genecount_1, d.genecount "
                    + " from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " a join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b on a.key = b.gocodenum join " + DatabaseConnection.TBL_GB_GO_TERM + " c on b.id = c.id "
                    + " join " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " d on c.id = d.id " + " where d.tax_id = ? ";
            System.out.println("getGeneCount tax_id=" + _tax_ID + ", qq=" + qq);

            LibraryHelper.pd("GetGenecount:" + _genome + "\n" + qq);
            ps = conn.prepareStatement(qq);
            // A zero tax id falls back to the one derived from _genome, and both parameters get
            // the same value.
            if (_tax_ID != 0) {
                ps.setInt(1, _tax_ID);
                ps.setInt(2, _tax_ID);
            } else {
                ps.setInt(1, Constant.getTax_ID(_genome));
                ps.setInt(2, Constant.getTax_ID(_genome));
            }
            rs = ps.executeQuery();
            rs.setFetchSize(FETCH_SIZE);

            while (rs.next()) {
                iCount++;
                if (iCount % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        rs.close();
                        getProgressDialog("").postClose();
                        suc = RETURN_CODE.CANCELLED;
                        return null;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_post_get_genecount + ":" + iCount, start));
                }
                _hashMapCount.put(rs.getString(2), new StringPair(rs.getString(1), rs.getString(3), rs.getInt(4), rs.getInt(5)));
            }
            return _hashMapCount;
        } catch (SQLException ex) {
            System.err.println("The program can not get the total genecount for the tree. Please forward the following error message to the  support team.");
            ex.printStackTrace();
            suc = RETURN_CODE.FAILED;
            getProgressDialog("").postClose();
            throw new SQLException("Error getting the total genecount for the tree: " + ex.getMessage());
        }
    }

    /**
     * Counts distinct input loci per GO term, then joins each term's background count for the
     * array or tax id, its name and accession, and every gocode mapped to it. A term hit by 3
     * input loci with codes 1|5| and 3|7| yields two map entries, each with gene count 3. Returns
     * null on cancel and rethrows on error after setting FAILED.
     */
    private HashMap<String, StringPair> getGeneCount_by_genelist(String _genome, int aRRAYID2, int _tax_ID, long start) throws SQLException {
        String qq = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        HashMap<String, StringPair> _hashMapCount = new HashMap<String, StringPair>();

        int iCount = 0;

        String msg_get_genecount_by_genelist = "Getting Gene Count by Genelist";

        getProgressDialog(msg_get_genecount_by_genelist).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_genecount_by_genelist, start));
        try {
            if (_genome.equals("arraytype")) {

                qq = " Select z.name,m.gocode,z.acc,x.genecount1, y.genecount  from  (  select b.go_term_id, count(distinct b.locusid) genecount1  "
                        + "From " + DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " a Join " + DatabaseConnection.TBL_GB_GO_GENE2GO_2 + " b On a.Locusid = b.Locusid group by b.go_term_id "
                        + " ) x "
                        + " Join " + DatabaseConnection.TBL_GB_GO_GENECOUNT4ARRAY + " y on y.Arrayid = ? and x.Go_Term_Id=y.Id "
                        + " join " + DatabaseConnection.TBL_GB_GO_TERM + " z on z.id = y.id "
                        + " join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " m on z.id = m.id";

                LibraryHelper.pd("getGeneCount_by_genelist:" + _genome + "\n" + qq);
                ps = conn.prepareStatement(qq);
                ps.setInt(1, aRRAYID2);
                rs = ps.executeQuery();

                rs.setFetchSize(FETCH_SIZE);
                while (rs.next()) {
                    iCount++;
                    if (iCount % FETCH_SIZE_PB == 0) {
                        if (prog_dlg.isCanceled()) {
                            rs.close();
                            getProgressDialog("").postClose();
                            suc = RETURN_CODE.CANCELLED;
                            return null;
                        }
                        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_genecount_by_genelist + ":" + iCount, start));

                    }

                    // A later row with the same gocode replaces the earlier entry in the map.
                    _hashMapCount.put(rs.getString(2), new StringPair(rs.getString(1), rs.getString(3), rs.getInt(4), rs.getInt(5)));
                }
                System.out.println("iCount=" + iCount + ", ayyryID=" + aRRAYID2);

            } else {

                qq = " Select z.name,m.gocode,z.acc,x.genecount1, y.genecount  from  (  select b.go_term_id, count(distinct b.locusid) genecount1  "
                        + "From " + DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " A Join " + DatabaseConnection.TBL_GB_GO_GENE2GO_2 + " B On A.Locusid = B.Locusid group by b.go_term_id "
                        + " ) x "
                        + " Join " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " y on y.tax_id = ? and x.Go_Term_Id = y.Id "
                        + " join " + DatabaseConnection.TBL_GB_GO_TERM + " z on z.id = y.id "
                        + " join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " m on z.id = m.id";
                System.out.println("getGeneCount_by_genelist tax_id=" + _tax_ID + ", qq=" + qq);

                LibraryHelper.pd("getGeneCount_by_genelist:" + _genome + "\n" + qq);
                ps = conn.prepareStatement(qq);
                if (_tax_ID != 0) {
                    ps.setInt(1, _tax_ID);
                } else {
                    // A zero tax id falls back to the one derived from _genome.
                    ps.setInt(1, Constant.getTax_ID(_genome));
                }
                rs = ps.executeQuery();
                rs.setFetchSize(FETCH_SIZE);

                while (rs.next()) {
                    iCount++;
                    if (iCount % FETCH_SIZE_PB == 0) {
                        if (getProgressDialog("").isCanceled()) {
                            rs.close();
                            getProgressDialog("").postClose();
                            suc = RETURN_CODE.CANCELLED;
                            return null;
                        }
                        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_get_genecount_by_genelist + ":" + iCount, start));
                    }
                    _hashMapCount.put(rs.getString(2), new StringPair(rs.getString(1), rs.getString(3), rs.getInt(4), rs.getInt(5)));
                }
            }
        } catch (SQLException ex) {
            System.err.println("The program can not get the total genecount for the tree. Please forward the following error message to the  support team.");
            ex.printStackTrace();
            suc = RETURN_CODE.FAILED;
            getProgressDialog("").postClose();
            ps.close();
            throw new SQLException("Error getting the total genecount for the tree from genelist:" + ex.getMessage());

        }

        // Reached only by the non-cancelled paths; the message reports how many rows were read.
        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Finish getting Gene Count:" + iCount, start));
        return _hashMapCount;
    }

    /**
     * For genomes other than arraytype this builds the same per-code map as getGeneCount from the
     * codes in the number temporary table, binding the tax id, or one derived from _genome, to
     * both parameters.
     */
    private HashMap<String, StringPair> getRootGeneCount_by_genelist(String _genome, int aRRAYID2, int _tax_ID, long start) throws SQLException {

        String qq = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        HashMap<String, StringPair> _hashMapCount = new HashMap<String, StringPair>();

        int iCount = 0;

        String msg_get_genecount_by_genelist = "Getting Root GeneCount by Genelist";

        getProgressDialog(msg_get_genecount_by_genelist).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_genecount_by_genelist, start));
        try {
            if (_genome.equals("arraytype")) {
                qq = " select count(distinct b.locusid) genecount1  From TMP_LOCUSINPUT A Join GO_GENE2GO_2 B On A.Locusid = B.Locusid";
                LibraryHelper.pd("getGeneCount_by_genelist:" + _genome + "\n" + qq);
                ps = conn.prepareStatement(qq);
                ps.setInt(1, aRRAYID2);
                rs = ps.executeQuery();

                rs.setFetchSize(FETCH_SIZE);
                while (rs.next()) {
                    iCount++;
                    if (iCount % 1000 == 0) {
                        if (getProgressDialog("").isCanceled()) {
                            rs.close();
                            getProgressDialog("").postClose();
                            suc = RETURN_CODE.CANCELLED;
                            return null;
                        }
                        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Get count=" + iCount, start));

                    }

                    _hashMapCount.put(rs.getString(2), new StringPair(rs.getString(1), rs.getString(3), rs.getInt(4), rs.getInt(5)));
                }
                return _hashMapCount;

            }

            qq = " select c.name , b.gocode,c.acc," + DatabaseConnection.FUNC_GB_GETGENECOUNTBYGOCODE + "(b.gocode||'%',?) genecount_1, d.genecount "
                    + " from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " a join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b on a.key = b.gocodenum join " + DatabaseConnection.TBL_GB_GO_TERM + " c on b.id = c.id "
                    + " join " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " d on c.id = d.id " + " where d.tax_id = ? ";

            LibraryHelper.pd("getGeneCount_by_genelist:" + _genome + "\n" + qq);
            ps = conn.prepareStatement(qq);
            if (_tax_ID != 0) {
                ps.setInt(1, _tax_ID);
                ps.setInt(2, _tax_ID);
            } else {
                ps.setInt(1, Constant.getTax_ID(_genome));
                ps.setInt(2, Constant.getTax_ID(_genome));
            }
            rs = ps.executeQuery();
            rs.setFetchSize(FETCH_SIZE);

            while (rs.next()) {
                iCount++;
                if (iCount % 1000 == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        rs.close();
                        getProgressDialog("").postClose();
                        suc = RETURN_CODE.CANCELLED;
                        return null;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Get count=" + iCount, start));
                }
                _hashMapCount.put(rs.getString(2), new StringPair(rs.getString(1), rs.getString(3), rs.getInt(4), rs.getInt(5)));
            }
            return _hashMapCount;
        } catch (SQLException ex) {
            suc = RETURN_CODE.FAILED;
            System.err.println("The program can not get the total genecount for the tree. Please forward the following error message to the  support team.");
            ex.printStackTrace();
            getProgressDialog("").postClose();
            ps.close();
            throw new SQLException("Error getting the total genecount for the tree:" + ex.getMessage());

        }
    }

    /**
     * Same queries and map as getGeneCount, with a rule optimizer hint, polling for cancel every
     * 1000 rows instead of every 100; unlike getGeneCount it leaves suc unchanged on error.
     */
    private HashMap<String, StringPair> getGeneCount_old(String _genome, int aRRAYID2, int _tax_ID, long start) throws SQLException {

        String qq = null;
        ResultSet rs = null;
        java.sql.PreparedStatement ps = null;
        HashMap<String, StringPair> _hashMapCount = new HashMap<String, StringPair>();
        String msg_get_genecount = "Getting GeneCount";
        getProgressDialog(msg_get_genecount).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_genecount, start));
        int iCount = 0;
        try {
            if (_genome.equals("arraytype")) {
                qq = " select /*+ rule */ c.name , b.gocode,c.acc," + DatabaseConnection.FUNC_GB_GETGENECOUNTBYGOCODE + "(b.gocode||'%',?) genecount_1, d.genecount "
                        + " from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " a join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b on a.key = b.gocodenum join " + DatabaseConnection.TBL_GB_GO_TERM + " c on b.id = c.id "
                        + " join " + DatabaseConnection.TBL_GB_GO_GENECOUNT4ARRAY + " d on c.id = d.id " + " where d.arrayid = ? ";

                LibraryHelper.pd("GetGenecount:" + _genome + "\n" + qq);
                ps = conn.prepareStatement(qq);
                ps.setInt(1, _tax_ID);
                ps.setInt(2, aRRAYID2);
                rs = ps.executeQuery();

                rs.setFetchSize(FETCH_SIZE);
                while (rs.next()) {
                    iCount++;
                    if (iCount % 1000 == 0) {
                        if (getProgressDialog("").isCanceled()) {
                            rs.close();
                            getProgressDialog("").postClose();
                            suc = RETURN_CODE.CANCELLED;
                            return null;
                        }
                        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Get count=" + iCount, start));
                    }

                    _hashMapCount.put(rs.getString(2), new StringPair(rs.getString(1), rs.getString(3), rs.getInt(4), rs.getInt(5)));
                }
                return _hashMapCount;

            }

            qq = " select /*+ rule */ c.name , b.gocode,c.acc," + DatabaseConnection.FUNC_GB_GETGENECOUNTBYGOCODE + "(b.gocode||'%',?) genecount_1, d.genecount "
                    + " from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " a join " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b on a.key = b.gocodenum join " + DatabaseConnection.TBL_GB_GO_TERM + " c on b.id = c.id "
                    + " join " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " d on c.id = d.id " + " where d.tax_id = ? ";

            LibraryHelper.pd("GetGenecount:" + _genome + "\n" + qq);
            ps = conn.prepareStatement(qq);
            if (_tax_ID != 0) {
                ps.setInt(1, _tax_ID);
                ps.setInt(2, _tax_ID);
            } else {
                ps.setInt(1, Constant.getTax_ID(_genome));
                ps.setInt(2, Constant.getTax_ID(_genome));
            }
            rs = ps.executeQuery();
            rs.setFetchSize(FETCH_SIZE);
            while (rs.next()) {
                iCount++;
                if (iCount % 1000 == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        rs.close();
                        getProgressDialog("").postClose();
                        suc = RETURN_CODE.CANCELLED;
                        return null;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Get count=" + iCount, start));
                }
                _hashMapCount.put(rs.getString(2), new StringPair(rs.getString(1), rs.getString(3), rs.getInt(4), rs.getInt(5)));
            }
            return _hashMapCount;
        } catch (SQLException ex) {
            System.err.println("The program can not get the total genecount for the tree. Please forward the following error message to the  support team.");
            ex.printStackTrace();
            getProgressDialog("").postClose();
            ps.close();
            throw new SQLException("Error getting the total genecount for the tree:" + ex.getMessage());

        }
    }

    /**
     * Maps each gocode in the number temporary table to its background gene count, from the array
     * view for arraytype or from the per-tax table for the tax id derived from _genome; returns
     * null on cancel.
     */
    private HashMap<String, Integer> getTotalGeneCount(String _genome, int aRRAYID2, long start) throws SQLException {

        String qq = null;
        ResultSet rs = null;
        java.sql.PreparedStatement ps = null;
        HashMap<String, Integer> _hashMapCount = new HashMap<String, Integer>();
        String msg_get_genecount = "Getting GeneCount";
        getProgressDialog(msg_get_genecount).post(createGeneOntologyInterface.getTimerStrHtml(msg_get_genecount, start));
        int iCount = 0;

        try {
            if (_genome.equals("arraytype")) {
                qq = " select gocode,genecount from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " , " + DatabaseConnection.VW_GB_GO_GENECOUNT_ARRAYTYPE + " l where arrayid=? and key=l.gocodenum";
                ps = conn.prepareStatement(qq);
                ps.setInt(1, aRRAYID2);
                rs = ps.executeQuery();

                rs.setFetchSize(FETCH_SIZE);
                while (rs.next()) {
                    iCount++;
                    if (iCount % 1000 == 0) {
                        if (getProgressDialog("").isCanceled()) {
                            rs.close();
                            getProgressDialog("").postClose();
                            suc = RETURN_CODE.CANCELLED;
                            return null;
                        }
                        getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Get count=" + iCount, start));
                    }
                    _hashMapCount.put(rs.getString(1), rs.getInt(2));
                }
                return _hashMapCount;


            }

            qq = " select gocode,genecount from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " join " + DatabaseConnection.TBL_GB_GO_GENECOUNT + " l on key= l.gocodenum where  l.tax_id = ?";
            ps = conn.prepareStatement(qq);
            ps.setInt(1, Constant.getTax_ID(_genome));
            rs = ps.executeQuery(qq);
            rs.setFetchSize(FETCH_SIZE);
            while (rs.next()) {
                iCount++;
                if (iCount % 1000 == 0) {
                    if (getProgressDialog("").isCanceled()) {
                        rs.close();
                        getProgressDialog("").postClose();
                        suc = RETURN_CODE.CANCELLED;
                        return null;
                    }
                    getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml("Get count=" + iCount, start));
                }
                _hashMapCount.put(rs.getString(1), rs.getInt(2));
            }


            return _hashMapCount;
        } catch (SQLException ex) {
            System.err.println("The program can not get the total genecount for the tree. Please forward the following error message to the  support team.");
            ex.printStackTrace();
            getProgressDialog("").postClose();
            ps.close();
            throw new SQLException("Error getting the total genecount for the tree:" + ex.getMessage());

        }
    }

    /**
     * Sets every node's count to the number of distinct genes attached anywhere in its subtree and
     * counts the leaves into totalFound. Each node walks its own subtree, so the total work grows
     * with tree size times depth.
     */
    void setNodeCount() {
        totalFound = 0;
        Enumeration enu = root.breadthFirstEnumeration();
        treeNode node;
        while (enu.hasMoreElements()) {
            node = (treeNode) enu.nextElement();
            node.setNodeCount(countUniqueGene(node));
            // A leaf here is a node without children, so totalFound counts leaf terms, not genes.
            if (node.isLeaf()) {
                totalFound++;
            }
        }
    }

    /**
     * Union of the gene lists of mnode and all its descendants; a node with gene A whose children
     * hold A and B, and B and C, counts 3.
     */
    int countUniqueGene(treeNode mnode) {
        Enumeration enu = mnode.breadthFirstEnumeration();
        treeNode node;
        HashSet set = new HashSet();
        while (enu.hasMoreElements()) {
            node = (treeNode) enu.nextElement();
            set.addAll(node.getArrayList());
        }
        return set.size();
    }

    /**
     * Returns the child of parentNode named sChild, appending a new one with count _geneCount when
     * it is missing. Only the last child is compared, so callers must supply codes sorted: if 1|6|
     * were added after 1|5|, a later 1|5|... row would create a second 1|5| node.
     */
    treeNode buildTree(String parent, String sChild, treeNode parentNode, int _geneCount) {
        treeNode node11 = null;
        boolean exist = false;
        int child = parentNode.getChildCount();
        if (child > 0) {
            node11 = (treeNode) parentNode.getChildAt(child - 1);
            if (node11.getName().equals(sChild)) {
                exist = true;
            }
        }
        if (!exist) {
            node11 = new treeNode(sChild);
            node11.setNodeCount(_geneCount);
            // Inserting through goModel, rather than adding to the node, notifies the model's
            // listeners of the new child.
            goModel.insertNodeInto(node11, parentNode, parentNode.getChildCount());
        }
        return node11;



    }

    /**
     * Finds sChild among every child of parentNode or creates it from the term with id tGotermID,
     * inserting through goModel so listeners are notified. termMap must hold that id, since the
     * lookup result is read without a null test.
     */
    treeNode buildGoTermTree(String parent, String sChild, treeNode parentNode,
            int tGotermID, HashMap<Integer, GoTermNode> termMap) {

        treeNode node11 = null;
        boolean exist = false;
        // Scans all children, so unlike buildTree it does not depend on the order in which codes
        // arrive.
        int numOfChildren = parentNode.getChildCount();
        for (int i = 0; i < numOfChildren; i++) {
            node11 = (treeNode) parentNode.getChildAt(i);
            if (node11.getName().equals(sChild)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            node11 = new treeNode(sChild);
            GoTermNode gnode = termMap.get(new Integer(tGotermID));
            node11.setUserObject(gnode);
            node11.setGoTerm(gnode.getName());
            node11.setGoACC(gnode.getAcc());
            node11.setNodeCount(gnode.getGeneCount());

            node11.setUserObject(termMap.get(new Integer(tGotermID)));


            goModel.insertNodeInto(node11, parentNode, parentNode.getChildCount());
        }
        return node11;

    }

    /**
     * String-based variant: compares only the last child, like buildTree, and parses iGeneCount
     * with parseInt, so a non-numeric count throws NumberFormatException.
     */
    @Deprecated
    treeNode buildGoTermTree(String parent, String sChild, treeNode parentNode,
            String iGotermName, String iGoAcc, String iGeneCount) {
        treeNode node11 = null;
        boolean exist = false;
        int numOfChildren = parentNode.getChildCount();
        if (numOfChildren > 0) {
            node11 = (treeNode) parentNode.getChildAt(numOfChildren - 1);
            if (node11.getName().equals(sChild)) {
                exist = true;
            }
        }
        if (!exist) {
            node11 = new treeNode(sChild);
            node11.setGoTerm(iGotermName);
            node11.setGoACC(iGoAcc);
            node11.setNodeCount(Integer.parseInt(iGeneCount));
            String usrObject = "<html><body>" + node11.getGoACC() + ":" + node11.getGoTerm() + "(" + "<font color=red>" + String.valueOf(node11.getCount()) + "</font>" + " )</body></html>";
            node11.setUserObject(usrObject);
            goModel.insertNodeInto(node11, parentNode, parentNode.getChildCount());
        }
        return node11;

    }

    /**
     * Keeps only input loci that have a spot on ARRAY_TYPE, rebuilding input_locus and foldSetData
     * together from the matches. Returns false when none match or on cancel, leaving the old
     * arrays in place.
     */
    boolean checkInputLocusID(long start) throws SQLException {
        String sql = "select distinct b.locusid, b.fold from " + DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " b , " + DatabaseConnection.TBL_AT_SPOT + " a where a.arraytypename=? and  b.locusid=a.locusid";
        String msg_check_locusID = "Check Input Locus ID";
        getProgressDialog(msg_check_locusID).post(createGeneOntologyInterface.getTimerStrHtml(msg_check_locusID, start));
        int iCount = 0;
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, ARRAY_TYPE);
        ResultSet rs = stmt.executeQuery();
        ArrayList list = new ArrayList();
        ArrayList list1 = new ArrayList();
        rs.setFetchSize(FETCH_SIZE);
        while (rs.next()) {
            iCount++;
            if (iCount % 1000 == 0) {
                if (getProgressDialog("").isCanceled()) {
                    rs.close();
                    getProgressDialog("").postClose();
                    suc = RETURN_CODE.CANCELLED;
                    return false;
                }
                getProgressDialog("").post(createGeneOntologyInterface.getTimerStrHtml(msg_check_locusID, start));
            }
            // The two lists grow together, so index i of the new arrays still pairs a locus with
            // its fold.
            list.add(new Integer(rs.getInt(1)));
            list1.add(new Integer(rs.getInt(2)));
        }
        if (list.size() == 0) {
            return false;
        }
        input_locus = new int[list.size()];
        foldSetData = new int[list.size()];
        for (int i = 0; i < input_locus.length; i++) {
            input_locus[i] = ((Integer) list.get(i)).intValue();
            foldSetData[i] = ((Integer) list1.get(i)).intValue();

        }

        return true;
    }

    /**
     * Batches (locus id, fold) pairs into the locus input temporary table and flushes every 1000
     * rows; a cancel returns normally with earlier batches already written.
     */
    void insertLocusIntoTable(long start) throws SQLException {
        System.out.println("insertLocusIntoTable");
        String msg_post_locus_list = " Loading the locus list...";
        String msg_post_done_loading_locus_list = " Finish loading the locus list...";
        getProgressDialog("Loading Locus into database").post(createGeneOntologyInterface.getTimerStrHtml(msg_post_locus_list, start));
        String sql_inst = "INSERT INTO " + DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " VALUES(?,?)";
        PreparedStatement ins_pstmt = conn.prepareStatement(sql_inst);
        int stmt_count = 0;

        System.out.println("Size of the input list is " + input_locus.length);
        try {
            int i, f;
            for (i = 0; i < input_locus.length; i++) {

                if (stmt_count % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog(null).isCanceled()) {
                        ins_pstmt.close();
                        getProgressDialog(null).postClose();
                        return;
                    }
                    getProgressDialog(null).post(createGeneOntologyInterface.getTimerStrHtml(msg_post_locus_list, start));
                }

                // A null foldSetData stores -1 as the fold for every locus.
                f = foldSetData == null ? -1 : foldSetData[i];

                ins_pstmt.setInt(1, input_locus[i]);

                if (foldSetData == null) {
                    ins_pstmt.setInt(2, -1);
                } else {
                    ins_pstmt.setInt(2, foldSetData[i]);
                }
                ins_pstmt.addBatch();
                stmt_count++;
                if (stmt_count % 1000 == 0) {
                    ins_pstmt.executeBatch();
                    ins_pstmt.clearBatch();
                }
            }
            ins_pstmt.executeBatch();
            ins_pstmt.clearBatch();
            ins_pstmt.close();
            getProgressDialog(null).post(createGeneOntologyInterface.getTimerStrHtml(msg_post_done_loading_locus_list, start));

        } catch (SQLException ex) {
            ins_pstmt.close();
            getProgressDialog(null).postClose();
            throw new SQLException("Error loasing Locus into database:" + ex.getMessage());
        }
    }

    /**
     * Builds the locus tree: loads input loci, narrows them to the array's spots for array input
     * and loads them again after a commit, names the three branches, then adds a path for every
     * gocode whose term has at least one input locus. Node counts start at 0 and are filled in by
     * scoring; the root gets the found-gene total.
     */
    boolean getDataLocus(long start) throws SQLException {
        System.out.println("getDataLocus");
        String msg_post_locus_list = " Loading the locus list...";
        String msg_post_done_loading_locus_list = " Finish loading the locus list...";

        String title_get_data_by_locus = "Getting data by Locus from database";
        try {
            this.initGeneBankConnection();
            this.insertLocusIntoTable(start);

            // Array input is filtered against the spot table, which reads the rows just inserted.
            if (genome.equals("arraytype")) {

                if (!checkInputLocusID(start)) {
                    return false;

                }
                // The filtered list is loaded a second time after this commit, so the queries
                // below read the narrowed loci.
                conn.commit();
                this.insertLocusIntoTable(start);

            }



            getProgressDialog(title_get_data_by_locus).post(createGeneOntologyInterface.getTimerStrHtml(msg_post_locus_list, start));

            Statement sstate = conn.createStatement();


            treeNode parentNode = null;
            node1 = new treeNode("1|");
            root.add(node1);
            node3 = new treeNode("3|");
            root.add(node3);
            node2 = new treeNode("2|");
            root.add(node2);

            String qqq = "select  gocode,name from " + DatabaseConnection.VW_GB_GO_TERM_GOCODE + " where gocode='1|' or gocode='2|' or gocode='3|' ";

            java.sql.ResultSet rs = sstate.executeQuery(qqq);
            rs.setFetchSize(FETCH_SIZE);
            int stmt_count = 0;
            while (rs.next()) {
                if (stmt_count % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog(null).isCanceled()) {
                        sstate.close();
                        getProgressDialog(null).postClose();
                        return false;
                    }
                    getProgressDialog(null).post(createGeneOntologyInterface.getTimerStrHtml(msg_post_locus_list, start));
                }
                if (rs.getString(1).equals("1|")) {
                    parentNode = node1;
                } else if (rs.getString(1).equals("2|")) {
                    parentNode = node2;
                } else if (rs.getString(1).equals("3|")) {
                    parentNode = node3;
                }
                parentNode.setGoTerm(rs.getString(2));


                goModel.nodeChanged(parentNode);
                stmt_count++;
            }

            String query3 = null;
            String _taxName = null;
            if (genome.equals("arraytype")) {
                _taxName = this.ARRAY_ORGANISM;
            } else {
                _taxName = this.genome;
            }

            // The exists test returns each code once however many loci hit it, and sorting the
            // codes lets buildTree match siblings by looking only at the last child.
            query3 = "select gocode from " + DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " c where exists (select * from " + DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " a join " + DatabaseConnection.VW_GB_GO_GENE2GO_ALL + " b on a.locusid = b.locusid where go_term_id = c.id) order by 1";
            LibraryHelper.pd("[GetDataLocus] get Gotree SQL=\n" + query3);

            PreparedStatement pstate = conn.prepareStatement(query3);
            rs = pstate.executeQuery();

            String tmpName;
            int iGeneCount = 0;
            boolean _suc = false;
            rs.setFetchSize(FETCH_SIZE);
            int iNodeCount = 0;
            while (rs.next()) {
                _suc = true;
                if (iNodeCount % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog(null).isCanceled()) {
                        pstate.close();
                        getProgressDialog(null).postClose();
                        return false;
                    }
                    getProgressDialog(null).post(createGeneOntologyInterface.getTimerStrHtml(msg_post_locus_list, start));
                }
                iNodeCount++;

                tmpName = rs.getString(1);

                iGeneCount = 0;
                if (tmpName.startsWith("1|")) {
                    parentNode = node1;
                } else if (tmpName.startsWith("2|")) {
                    parentNode = node2;
                } else if (tmpName.startsWith("3|")) {
                    parentNode = node3;
                }

                // Branch rows only reset the branch count to 0 and add no node.
                if (tmpName.equals("1|") || tmpName.equals("2|") || tmpName.equals("3|")) {
                    parentNode.setNodeCount(iGeneCount);
                    continue;
                }

                StringTokenizer st = new StringTokenizer(tmpName, "|");
                String sParent = st.nextToken() + "|";
                String sChild = sParent;
                while (st.hasMoreTokens()) {
                    sChild += st.nextToken() + "|";
                    parentNode = buildTree(sParent, sChild, parentNode, iGeneCount);
                    sParent = sChild;
                }

            }
            // No rows means no tree, so the method returns false and the caller marks the run
            // failed.
            if (iNodeCount == 0) {
                _suc = false;
            }
            if (_suc == true) {
                if (Tax_ID != 0) {
                    totalFound = getTotalCount(Tax_ID);
                } else {
                    totalFound = getTotalCount(start);
                }

                ((treeNode) goModel.getRoot()).setNodeCount(totalFound);
                // Reload makes the model announce the whole structure at once after the bulk
                // build.
                goModel.reload();
            }

            rs.close();

            getProgressDialog(null).post(createGeneOntologyInterface.getTimerStrHtml(msg_post_done_loading_locus_list, start));

            return _suc;

        } catch (SQLException sqle) {

            getProgressDialog(null).postClose();
            sqle.printStackTrace();
            throw new SQLException("Error getting data by Locus: " + sqle.getMessage());

        }
    }

    /**
     * Opens conn from strConn only when no connection was passed in or run() dropped a closed one;
     * a connection passed to a constructor keeps its own auto-commit setting.
     */
    void initGeneBankConnection() throws SQLException {
        if (conn == null) {
            conn = DatabaseConnection.getNewConnection(strConn);
            conn.setAutoCommit(false);
            // Oracle connections get a default row prefetch equal to FETCH_SIZE for all their
            // statements.
            if (conn instanceof OracleConnection) {
                OracleConnection oconn = (OracleConnection) conn;
                oconn.setDefaultRowPrefetch(FETCH_SIZE);
            }
        }
    }

    /**
     * Builds a symbol-annotated tree from the loci in ALLLOCUS: they are inserted as numbers, the
     * branches are named, and (gocode, symbol) pairs from the organism's combined view, optionally
     * filtered to ARRAY_ID, are attached with their original identifiers. ALLLOCUS and
     * orginalProteinList must already be set, as searchForGeneNames with code 15 does.
     */
    boolean getData(long start) throws SQLException {
        System.out.println("getData()");

        boolean _suc = true;

        String title_get_data = "Get data";
        getProgressDialog(title_get_data).post(createGeneOntologyInterface.getTimerStrHtml(title_get_data, start));
        try {
            this.initGeneBankConnection();
            conn.commit();

            String sql_inst = "INSERT INTO " + DatabaseConnection.TBL_GB_TMP_NUMBER + " VALUES(?)";
            PreparedStatement ins_pstmt = conn.prepareStatement(sql_inst);
            int stmt_count = 0;


            Object alllocus[] = ALLLOCUS.toArray();
            for (int i = 0; i < alllocus.length; i++) {
                if (stmt_count % FETCH_SIZE_PB == 0) {

                    if (getProgressDialog(null).isCanceled()) {
                        ins_pstmt.close();
                        getProgressDialog(null).postClose();
                        return false;
                    }
                    getProgressDialog(null).post(createGeneOntologyInterface.getTimerStrHtml(title_get_data, start));
                }
                ins_pstmt.setInt(1, ((Integer) alllocus[i]).intValue());

                ins_pstmt.addBatch();
                stmt_count++;
                if (stmt_count % 1000 == 0) {
                    ins_pstmt.executeBatch();
                    ins_pstmt.clearBatch();
                }
            }
            ins_pstmt.executeBatch();

            ins_pstmt.clearBatch();
            ins_pstmt.close();

            Statement pstate = conn.createStatement();


            treeNode parentNode = null;
            node1 = new treeNode("1|");
            root.add(node1);
            node3 = new treeNode("3|");
            root.add(node3);
            node2 = new treeNode("2|");
            root.add(node2);

            // The view name is written literally here rather than taken from DatabaseConnection.
            String qqq = "select  gocode,name from GO_TERM_GOCODE where gocode='1|' or gocode='2|' or gocode='3|' ";

            java.sql.ResultSet rs = pstate.executeQuery(qqq);

            rs.setFetchSize(FETCH_SIZE);
            stmt_count = 0;

            while (rs.next()) {
                if (stmt_count % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog(null).isCanceled()) {
                        ins_pstmt.close();
                        getProgressDialog(null).postClose();
                        return false;
                    }
                    getProgressDialog(null).post(createGeneOntologyInterface.getTimerStrHtml(title_get_data, start));
                }

                if (rs.getString(1).equals("1|")) {
                    parentNode = node1;
                } else if (rs.getString(1).equals("2|")) {
                    parentNode = node2;
                } else if (rs.getString(1).equals("3|")) {
                    parentNode = node3;
                }
                parentNode.setGoTerm(rs.getString(2));
                goModel.nodeChanged(parentNode);
                stmt_count++;

            }

            String query3 = "";

            query3 = "select /*+ FIRST_ROWS  ordered*/  unique gocode, gene_product_symbol  from (" + DatabaseConnection.TBL_GB_TMP_NUMBER + " join " + this.get_Go_Combine_All_Table(this.genome) + " on key =gene_product_id) ";

            String ordertail = " order by gocode";
            if (this.ARRAY_TYPE != null) {
                // ARRAY_ID is an int, so concatenating it into the SQL text adds only digits.
                query3 += " where  arrayid=" + this.ARRAY_ID;
            }
            query3 += ordertail;
            System.out.println("quer3=" + query3);
            String tmpName;
            String tmpProtein;
            String originalOne;

            rs = pstate.executeQuery(query3);
            _suc = false;
            String keepOld = "-1";
            rs.setFetchSize(FETCH_SIZE);
            stmt_count = 0;
            while (rs.next()) {
                if (stmt_count % FETCH_SIZE_PB == 0) {
                    if (getProgressDialog(null).isCanceled()) {
                        ins_pstmt.close();
                        getProgressDialog(null).postClose();
                        return false;
                    }
                    getProgressDialog(null).post(createGeneOntologyInterface.getTimerStrHtml(title_get_data, start));
                }
                _suc = true;
                tmpName = rs.getString(1);
                tmpProtein = (String) rs.getString(2);
                // Looks up the input identifier by the upper-cased symbol, matching how
                // searchForGeneNames stored its keys; an unmatched symbol yields null.
                originalOne = (String) orginalProteinList.get((String) tmpProtein.toUpperCase());

                // Rows sorted by gocode let a repeated code reuse the node reached last time.
                if (tmpName.equals(keepOld)) {
                    parentNode.insertProtein(tmpProtein, originalOne);
                    continue;
                }


                if (tmpName.startsWith("1|")) {
                    parentNode = node1;
                } else if (tmpName.startsWith("2|")) {
                    parentNode = node2;
                } else if (tmpName.startsWith("3|")) {
                    parentNode = node3;
                }

                StringTokenizer st = new StringTokenizer(tmpName, "|");
                String sParent = st.nextToken() + "|";
                String sChild = sParent;
                while (st.hasMoreTokens()) {
                    sChild += st.nextToken() + "|";

                    parentNode = buildTree(sParent, sChild, parentNode, 0);
                    if (sChild.equals(tmpName)) {
                        parentNode.insertProtein(tmpProtein, originalOne);
                    }
                    sParent = sChild;
                }
                keepOld = tmpName;
            }
            if (_suc == true) {
                goModel.reload();
                totalFound = getTotalCount(start);

            }
            rs.close();
            // Commits after the tree is built so the temporary rows do not stay in an open
            // transaction.
            conn.commit();

        } catch (SQLException sqle) {
            getProgressDialog(null).postClose();
            sqle.printStackTrace();

            throw new SQLException("Error getting data: " + sqle.getMessage());

        }

        return _suc;
    }

    /**
     * Picks the combined view by case-insensitive substring of genome; anything without HUMAN or
     * MOUSE gets the rat view.
     */
    private String get_Go_Combine_All_Table(String genome) {
        if (genome.toUpperCase().contains("HUMAN")) {
            return DatabaseConnection.VW_GB_GO_COMBINE_ALL_HUMAN;
        }
        if (genome.toUpperCase().contains("MOUSE")) {
            return DatabaseConnection.VW_GB_GO_COMBINE_ALL_MOUSE;
        }
        return DatabaseConnection.VW_GB_GO_COMBINE_ALL_RAT;
    }

    /**
     * Counts distinct gene ids in the all-locus combined view for _taxID that match the loci in
     * the number temporary table.
     */
    int getTotalCount(int _taxID, long start) throws SQLException {
        String q = " select count(distinct b.gene_product_id) from " + DatabaseConnection.TBL_GB_TMP_NUMBER + " a join " + "GO_COMBINE_ALL_LOCUSALL" + " b on a.locusid = b.gene_product_id" + " where tax_id = ?";
        ResultSet rs = null;
        PreparedStatement pstate = null;
        int tCount = 0;

        String title_get_data = "Get total count";
        getProgressDialog(title_get_data).post(createGeneOntologyInterface.getTimerStrHtml(title_get_data, start));
        try {
            pstate = conn.prepareStatement(q);
            pstate.setInt(1, _taxID);
            rs = pstate.executeQuery();
            if (rs.next()) {
                tCount = rs.getInt(1);
            }
            getProgressDialog(null).post(createGeneOntologyInterface.getTimerStrHtml(title_get_data, start));

            return tCount;

        } catch (SQLException ex) {
            ex.printStackTrace();
            System.err.println("The database exception may cause the data lost and the result may not be consistant. Please restart another Goffa windows to continute your work.");
            getProgressDialog(null).postClose();
            throw new SQLException("Error getting data count: " + ex.getMessage());
        }
    }

    /**
     * Counts genes in the gene info table that have at least one GO annotation among the input
     * loci; getDataLocus stores this as the root count, the row total in the Fisher test.
     */
    int getTotalCount(long start) throws SQLException {
        System.out.println("getTotalCount");
        String q = " select count(*) from " + DatabaseConnection.TBL_AT_GENE_INFO + " a where exists (select * from " + DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " b join " + DatabaseConnection.VW_GB_GO_GENE2GO_ALL + " c on b.locusid = c.locusid where b.locusid = a.locusid)";
        LibraryHelper.pd("[getTotalCount]");
        ResultSet rs = null;
        java.sql.Statement pstate = null;
        int tCount = 0;

        String title_get_data = "Get total count";
        getProgressDialog(title_get_data).post(createGeneOntologyInterface.getTimerStrHtml(title_get_data, start));
        try {
            pstate = conn.createStatement();
            rs = pstate.executeQuery(q);
            if (rs.next()) {
                tCount = rs.getInt(1);
            }
            getProgressDialog(null).post(createGeneOntologyInterface.getTimerStrHtml(title_get_data, start));


        } catch (SQLException ex) {
            ex.printStackTrace();
            System.err.println("The database exception may cause the data lost and the result may not be consistant. Please restart another Goffa windows to continute your work.");
            getProgressDialog(null).postClose();
            throw new SQLException("Error getting data count: " + ex.getMessage());
        }
        LibraryHelper.pd("[getTotalCount] SQL = \n" + q);
        return tCount;
    }

    /**
     * Per-gocode record from the count queries: the term's name and accession, geneCount of input
     * genes under it and totalGeneCount of background genes; scoring uses the last two as n11 and
     * the term's row total.
     */
    class StringPair {

        String lname;
        String lacc;
        int geneCount;
        int totalGeneCount;

        public StringPair(String name, String acc, int _geneCount, int _totalCount) {
            lname = name;
            lacc = acc;
            geneCount = _geneCount;
            totalGeneCount = _totalCount;
        }

        public String getName() {
            return lname;
        }

        /**
         * @return the lacc
         */
        public String getAcc() {
            return lacc;
        }

        /**
         * @return the geneCount
         */
        public int getGeneCount() {
            return geneCount;
        }

        /**
         * @return the totalGeneCount
         */
        public int getTotalGeneCount() {
            return totalGeneCount;
        }
    }

    /**
     * Sorts the children of every non-root node by GO term and recurses down; the root's own
     * children keep their order so run() can arrange the three branches itself. Children are moved
     * directly on the nodes, so goModel sends no change events for it.
     */
    void treeSort(treeNode t1) {
        int n = t1.getChildCount();
        if (n <= 0) {
            return;
        }
        if (!t1.isRoot()) {
            // Get all of the children into an array.
            treeNode[] nn = new treeNode[n];
            for (int i = 0; i < n; i++) {
                nn[i] = (treeNode) t1.getChildAt(i);
            }

            // Sort array alphabetically
            Comparator<treeNode> byName = new NameComparator();

            // Arrays.sort is stable, so siblings with equal terms keep their earlier relative
            // order.
            Arrays.sort(nn, byName);

            // Re-add children in order

            t1.removeAllChildren();
            for (int i = 0; i < n; i++) {

                t1.add(nn[i]);
                treeSort(nn[i]);
            }

        } else {
            // The root branch only recurses, leaving the three top-level nodes in insertion order.
            for (int i = 0; i < n; i++) {
                treeSort((treeNode) t1.getChildAt(i));
            }
        }

    }

    /**
     * Returns the single shared dialog, creating and showing it on first call with the given
     * title, parented to myFrame or, when that is null, to the shared interface window. Later
     * calls change the title only when title is non-null, so "" clears it and null keeps it.
     */
    private ProgressDialog getProgressDialog(String title) {
        if (prog_dlg == null) {
            prog_dlg = new ProgressDialog((myFrame == null) ? createGeneOntologyInterface.getSharedInstance() : myFrame, title, false);
            prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350, 100));
            prog_dlg.setLocationRelativeTo((myFrame == null) ? createGeneOntologyInterface.getSharedInstance() : myFrame);
            prog_dlg.setVisible(true);
        } else {
            if (title != null) {
                prog_dlg.setTitle(title);
            }
        }
        return prog_dlg;
    }

    /**
     * Worker entry point: settles the connection, runs one search path, sorts the tree on success,
     * closes the dialog and notifies listeners on the event thread.
     */
    @Override
    public void run() {
        try {
            // A closed connection is dropped so initGeneBankConnection opens a new one; an open
            // one is committed so the run starts in a fresh transaction.
            if (conn != null) {
                if (conn.isClosed()) {
                    conn = null;
                } else {
                    conn.commit();
                }
            }
        } catch (SQLException ex) {
            System.err.println("Can not clear previous database connection correctly.");
            JOptionPane.showMessageDialog(myFrame, "Can not clear previous database connection correctly.");
            ex.printStackTrace();
        }

        // The start time is passed to every step so each progress message can show the time
        // elapsed since here.
        long curTime = System.currentTimeMillis();
        try {
            if (isWHOLE_GOTREE) {
                System.out.println("getAllDataLocusByGoterm(this.Tax_ID)");
                suc = getAllDataLocusByGoterm(Tax_ID, curTime);
            } else {
                // Paths are tried in a fixed order: whole tree, IPI with code 16, locus ids when
                // input_locus is set, names with an all-organism genome, and otherwise the
                // locus-name search.
                if (INPUT_SELECTION == 16) {
                    System.out.println("findForIPI();");
                    findForIPI(curTime);
                } else {
                    if ((input_locus != null)) {
                        System.out.println("locusVersion();");
                        locusVersion(curTime);
                    } else {
                        // indexOf must be greater than 0, so All has to appear after the first
                        // character; a genome starting with All does not match.
                        if ((genome.indexOf("All") > 0) && (INPUT_SELECTION == 15)) {
                            System.out.println("findForALL();");
                            findForALL(curTime);
                        } else {
                            // The && short-circuits, so the tree is built only when the name
                            // search found at least one locus.
                            if (searchForGeneNamesLocus(curTime) && getDataLocus(curTime)) {
                                System.out.println("searchForGeneNamesLocus();");
                                suc = setNodeGoTermName(curTime);
                            } else {
                                suc = RETURN_CODE.FAILED;
                            }
                        }
                    }
                }
                System.out.println("suc=" + suc);
            }

        } catch (SQLException ex) {
            suc = RETURN_CODE.FAILED;
            getProgressDialog("").postClose();
            JOptionPane.showMessageDialog(myFrame, "Error loading GOFFA tree searching result:\n" + ex.getMessage());
            return;
        }

        if (suc == RETURN_CODE.SUCCESS) {
            // sort tree
            System.out.println("tree sorting...");
            String msg_sort_tree = "Sorting GO Tree";
            getProgressDialog(msg_sort_tree).post(createGeneOntologyInterface.getTimerStrHtml(msg_sort_tree, curTime));
            treeSort(root);
            // The branches were added as 1|, 3|, 2|, and root must have at least three children
            // here or getChildAt throws.
            int n = 3;
            treeNode[] nn = new treeNode[n];
            for (int i = 0; i < n; i++) {
                nn[i] = (treeNode) root.getChildAt(i);
            }
            // If the first branch's term does not start with mo, the three are re-added in
            // reverse, giving the order 2|, 3|, 1|.
            if (!nn[0].getGoTerm().startsWith("mo")) {
                root.removeAllChildren();
                for (int i = 0; i < n; i++) {

                    root.add(nn[n - i - 1]);
                }
            }
            getProgressDialog(msg_sort_tree).post(createGeneOntologyInterface.getTimerStrHtml(msg_sort_tree, curTime));
        }

        getProgressDialog("").postClose();
        // Listeners are told after the dialog closes, whether the run succeeded, failed or was
        // cancelled.
        this.notifyCompletionListenersOnDispatchThread();
    }

    /**
     * Drops references so the tree, the maps and the input lists can be garbage collected; root
     * and goModel become null, so the object must not be used afterwards. Database connections are
     * left open.
     */
    public void dispose() {
        proteins = null;
        root = null;
        goModel = null;
        if (orginalProteinList != null) {
            orginalProteinList.clear();
            orginalProteinList = null;
        }
        input = null;
        input_locus = null;
        IPIINPUT = null;
        node1 = null;
        node2 = null;
        node3 = null;
        ALLLOCUS = null;
        foldSetData = null;
    }
}
