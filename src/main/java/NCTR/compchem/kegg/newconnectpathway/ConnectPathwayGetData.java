/*
 * Runs in the background to match a list of genes, given as gene names or numeric locus ids,
 * against KEGG pathway tables and to score each matched pathway with a Fisher exact test. The
 * input keys go into a database scratch table. Joins then fill four tables that must stay
 * row-aligned by map id: model (gene rows), model1 (map id and matched-gene count), cat (map id,
 * title, category) and FihserSetTable (map id and the pathway's total gene count). From these the
 * class builds per-map gene labels, map names, categories and p-values, and packs them into the
 * DATA rows. run() picks one of three paths from how the object was built; each path ends by
 * telling the registered ActionListeners, on the Swing event thread, whether it succeeded. Getters
 * are meant to be read only after that notification.
 */
package NCTR.compchem.kegg.newconnectpathway;
import NCTR.app.arraytrack.vs2.analysis.FisherExactTest;
import NCTR.compchem.kegg.DatabaseConnection;
import NCTR.tablelib.SetTable;

import NCTR.compchem.LibraryHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ConnectPathwayGetData extends Thread {

  /**
   * ActionListeners told when a run ends; register them before start() so that the single
   * notification reaches them.
   */
  protected List completionNotificationList;
  String genome;
  /**
   * One Object[] of JLabels per pathway, in map id order; element i lines up with mapNames, mapCat
   * and fisherPValue at i.
   */
  Vector genenames = new Vector();
  /**
   * BigDecimal p-values, one per model1 row, in the same map id order.
   */
  Vector fisherPValue;
  /**
   * Only one of genes and locus is used: genes by the gene-name path in run(), locus by the two
   * locus-id paths.
   */
  String genes[] = null;
  int locus[] = null;
  /**
   * Turned into the "true" or "false" prefix of the completion event; any early exit on missing
   * data or an SQLException clears it.
   */
  boolean success = true;
  /**
   * Gene rows from the main join, ordered by map id: name and locus id, plus map id (and locus tag
   * on the species-filtered path).
   */
  SetTable model;
  /**
   * Column 0 is the map id and column 1 the number of input genes found in that map, as a decimal
   * string that is parsed with Integer.parseInt.
   */
  SetTable model1;
  /**
   * Map id, title and category for each matched map; read by setMapNames.
   */
  SetTable cat;
  /**
   * Map id and the map's total gene count for the species; must have exactly as many rows as
   * model1, and the run fails when it does not.
   */
  SetTable FihserSetTable;
  /**
   * Starts as the caller's text; each run appends the found and not-found counts and then the map
   * count, for example "X" with 40 of 50 found and 7 maps becomes "X 40 genes found,  10 not
   * found,  Total 7 pathway maps.".
   */
  String foundGene;
  int totalGene;
  String connstr;
  int nfoundGene;
  int FACTORIALCUTOFF = 12;
  /**
   * Result rows: each element is a Vector of gene label array, map name, category and p-value.
   */
  Vector DATA = new Vector();
  /**
   * Keys map to "1" (up icon) or "0" (down icon); any other value gets the empty icon, and null
   * turns icons off completely.
   */
  HashMap foldMap = null; // for t-test color
  /**
   * Sent after the "|" in every completion event, on success as well as failure, unless the
   * gene-name path swaps in the database-mismatch text.
   */
  String MESSENGER = "No KEGG pathway found";
  /**
   * Supplied by the caller for the species-filtered locus path; run() neither opens nor closes it.
   */
  Connection keggConn = null;
  /**
   * When true, labels on the species-filtered path also show the locus tag.
   */
  private boolean isMicrobeDB = false;
  /**
   * Set only by the deprecated constructor and sends run() to locusVersion.
   */
  private boolean isBackwardCompatible = false;

  Vector mapNames; //name of maps, 032: carbohydrate catalysis..
  Vector mapNo; // number of maps, e.g. 00300
  Vector mapCat; // category
  Vector nocompound;
  Vector nctrCompound;
  HashMap queryParas;

  /**
   * Builds the object for the older per-genome locus path; run() opens its own connection from
   * connstr and keggConn stays null.
   */
  @Deprecated
  public ConnectPathwayGetData(String genome, int genes[], String foundGene,
                               int totalGene, String connstr, HashMap foldMap) {
    isBackwardCompatible = true;
    this.genome = genome;
    locus = genes;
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
   * Writes each locus id into genebank.tmp_one_number in batches of 500, on the connection that
   * the later joins use.
   */
  @Deprecated
  void insertTmpDataLocus(Connection conn) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement(
        "Insert /*append */  into genebank.tmp_one_number  values(?)");
    int batch = 500;

    for (int i = 0; i < locus.length; i++) {
      pstmt.setInt(1, locus[i]);
      pstmt.addBatch();
      // Flushes every 500 rows, and flushes the remainder at the last index; for 1200 ids the
      // flushes come after indexes 499, 999 and 1199, and for exactly 1000 the second flush comes
      // from the modulo test alone.
      if ( (i + 1) % batch == 0) {
        pstmt.executeBatch();
        pstmt.clearBatch();
      }
      else if (i == locus.length - 1) {
        pstmt.executeBatch();
        pstmt.clearBatch();
      }
    }

    pstmt.close();
  }

  /**
   * Same 2x2 table as getFisherTest(Connection, String), except that N is the count of distinct
   * locus ids in the per-genome table genebank.kegg_pathway_<genome>.
   */
  @Deprecated
  void getFisherTest(Connection conn) throws SQLException {
    String query = "select count(distinct locusid) from genebank.kegg_pathway_" +
        genome;

    Statement stmt = conn.createStatement();
    ResultSet rs = stmt.executeQuery(query);
    rs.next();
    int N = rs.getInt(1);
    int row = model1.getRowCount();
    String tmpMap[] = new String[row];
    fisherPValue = new Vector();
    int n11, n21, n22, n12;

    for (int i = 0; i < model1.getRowCount(); i++) {
      n11 = Integer.parseInt( (String) model1.getValueAt(i, 1));
      n21 = Integer.parseInt( (String) FihserSetTable.getValueAt(i, 1));
      n22 = N - n21 - (nfoundGene - n11);
      n21 = n21 - n11;
      n12 = nfoundGene - n11;
      FisherExactTest fet = new FisherExactTest(n11, n12, n21, n22);
      BigDecimal tmp = fet.getPValueDec();
      fisherPValue.addElement(tmp);
    }

  }

  /**
   * Older locus-id path: loads the ids, joins them against the per-genome pathway table, groups
   * genes by map, looks up titles and pathway sizes, then scores and packs the results. It opens
   * its own connection and closes it on every path except the first empty-result exit.
   */
  @Deprecated
  void locusVersion() {
    String muniqure = "select /*+first_rows ordered*/ distinct " + genome +
        ".locusid as gene from  genebank.tmp_one_number tmp " +
        "join genebank.kegg_pathway_" + genome + " " + genome +
        "  on " + genome + ".locusid = tmp.key ";

    String query = "select   " + genome + ".genename as gene, " + genome +
        ".locusid, " + genome + ".mapid" +
        "  from  genebank.tmp_one_number tmp," +
        "  genebank.kegg_pathway_" + genome + " " + genome +
        "  where   tmp.key =" + genome + ".locusid " +
        " order by " + genome + ".mapid";

    String query1 = "select /*+first_rows Ordered*/  " + genome + ".mapid," +
        "count(unique " + genome + ".locusid) as no" +
        " from    genebank.tmp_one_number tmp join" +
        " genebank.kegg_pathway_" + genome + " " + genome +
        " on " + genome + ".locusid = tmp.key " +
        "  group by " + genome + ".mapid order by " + genome + ".mapid";

    // genome is spliced into table names and SQL text, so anything other than letters, digits and
    // _ $ # stops the run before a connection is opened.
    if (!isIdentifierPart(genome)) {
      success = false;
      notifyCompletionListenersOnDispatchThread();
      return;
    }

    Connection conn = null;
    Statement stmt = null;
    try {

      conn = DatabaseConnection.getNewConnection(connstr);
      conn.setAutoCommit(false);
      insertTmpDataLocus(conn);
      stmt = conn.createStatement();

      System.out.println("query=" + query);
      model.setResultSet(stmt.executeQuery(query)); //gene name, gene id, mapid
      if (model.getRowCount() == 0) {
        success = false;
        notifyCompletionListenersOnDispatchThread();
        return;
      }

      ArrayList<String> MAPID = new ArrayList<String> ();
      ArrayList GeneLocusPair = new ArrayList();
      String oldID = "-1";
      HashSet<String> set = new HashSet<String> ();

      int i;

      // Rows arrive ordered by map id, so each run of equal map ids becomes one set of
      // "name:locus" strings. The "-1" starting id makes the first row count as a change while the
      // set is still empty, so nothing is added for it.
      for (i = 0; i < model.getRowCount(); i++) {

        if (! ( (String) model.getValueAt(i, 2)).equals(oldID)) {
          oldID = (String) model.getValueAt(i, 2);
          if (set.size() != 0) {
            GeneLocusPair.add(set);
            MAPID.add(oldID);
            set = new HashSet<String> ();
          }
        }
        set.add( (String) model.getValueAt(i, 0) +
                ":" + (String) model.getValueAt(i, 1));
      }
      // Adds the set for the last map, which the loop never closes because no later row changes
      // the id.
      if (set.size() != 0) {

        GeneLocusPair.add(set);
        MAPID.add(oldID);
      }

      System.out.println("query1=" + query1);
      model1.setResultSet(stmt.executeQuery(query1)); //mapid,no
      if (model1.getRowCount() == 0) {
        success = false;
        stmt.close();
        conn.close();
        notifyCompletionListenersOnDispatchThread();
        return;
      }
      SetTable tuni = new SetTable();
      tuni.setResultSet(stmt.executeQuery(muniqure));
      nfoundGene = tuni.getRowCount();

      // nfoundGene counts distinct matched locus ids, not joined rows; getFisherTest uses it as
      // the row total of the input genes.
      foundGene = foundGene + " " + tuni.getRowCount() + " genes found, " +
          " " + (totalGene - tuni.getRowCount()) + " not found, ";
      conn.commit();
      String mArray[] = new String[model1.getRowCount()];
      System.out.println("array = " + mArray.length);
      System.out.println("array = " + MAPID.size());
      for (i = 0; i < model1.getRowCount(); i++) {
        mArray[i] = (String) model1.getValueAt(i, 0);
      } //mapid
      insertTmpData(conn, mArray);
      System.out.println("insert lenght=" + mArray.length);
      String query3 = "select /*+first_rows ordered*/ distinct mapid,maptitle, category " +
          "from genebank.kegg_pathway_maptitle " +
          "join  genebank.tmp_one_string on mapid=key1  " +
          "order by mapid";

      String queryFisher = "select /*+first_rows ordered*/  mapid,count " +
          "from genebank.kegg_pathway_" + genome + "_countgenes " +
          "join genebank.tmp_one_string " +
          "on mapid=key1 order by mapid";

      cat.setResultSet(stmt.executeQuery(query3));
      if (cat.getRowCount() == 0) {
        success = false;
        stmt.close();
        conn.close();
        notifyCompletionListenersOnDispatchThread();
        return;
      }
      FihserSetTable = new SetTable();
      FihserSetTable.setResultSet(stmt.executeQuery(queryFisher));
      // p-values are paired with model1 by row index, so a count mismatch between the two tables
      // aborts the run instead of misaligning them.
      if (FihserSetTable.getRowCount() != model1.getRowCount()) {
        System.out.println("Database Error. Please update data base");
        success = false;
        stmt.close();
        conn.close();
        notifyCompletionListenersOnDispatchThread();
        return;
      }

      // This order matters: setMapNames fills mapNames and mapCat, getFisherTest fills
      // fisherPValue and setGeneNamesLocus fills genenames; setDATA then reads all four by the
      // same index.
      setMapNames(cat);
      getFisherTest(conn);
      foundGene = foundGene + " Total " + cat.getRowCount() +
          " pathway maps.";
      setGeneNamesLocus(MAPID, GeneLocusPair);
      setDATA();

      notifyCompletionListenersOnDispatchThread();

      conn.close();
    }
    catch (SQLException sqle) {
      System.err.println(sqle);
      success = false;
      try {
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (SQLException e) {}
      notifyCompletionListenersOnDispatchThread();
    }

  }

  /**
   *
   * @param genome String
   * @param genes String[]
   * @param foundGene String
   * @param totalGene int
   * @param connstr String
   * @param foldMap HashMap
   */
  public ConnectPathwayGetData(String genome, String genes[], String foundGene,
                               int totalGene, String connstr, HashMap foldMap) {
    // Builds the object for the gene-name path of run(), which opens its own connection from
    // connstr; locus stays null, so run() does not take the locus branch.
    isBackwardCompatible = false;
    this.genome = genome;
    this.genes = genes;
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
   * Shared setup for the two constructors that take a connection. locus becomes non-null, so run()
   * sends these objects to locusVersionWithoutGenome with conn.
   */
  private void init(String genome, int genes[], String foundGene,
                    int totalGene, String connstr, HashMap foldMap,
                    Connection conn) {
    isBackwardCompatible = false;
    this.genome = genome;
    locus = genes;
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

  /**
   * isMicrobeDB keeps its default false, so labels omit the locus tag.
   */
  public ConnectPathwayGetData(String genome, int genes[], String foundGene,
                               int totalGene, String connstr, HashMap foldMap,
                               Connection conn) {
    init(genome, genes, foundGene, totalGene, connstr, foldMap, conn);

  }

  /**
   * _isMicrobeDB only switches locus tags on or off in the gene labels; it does not change which
   * queries are run.
   */
  public ConnectPathwayGetData(String genome, int genes[], String foundGene,
                               int totalGene, String connstr, HashMap foldMap,
                               Connection conn, boolean _isMicrobeDB) {
    this.isMicrobeDB = _isMicrobeDB;
    init(genome, genes, foundGene, totalGene, connstr, foldMap, conn);

  }

  public Vector getNoCompound() {
    return nocompound;
  }

  public Vector getNctrCompound() {
    return nctrCompound;
  }

  /**
   * Number of matched pathway maps, which is the model1 row count.
   */
  public int getArray() {
    return model1.getRowCount();
  }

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
   * Same batching as insertTmpDataLocus, into genebank.tmp_one_string; an empty array sends no
   * batch.
   */
  void insertTmpData(Connection conn, String[] msString) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement(
        "Insert /*append */  into genebank.tmp_one_string values(?)");
    int batch = 500;

    for (int i = 0; i < msString.length; i++) {
      pstmt.setString(1, msString[i]);
      pstmt.addBatch();

      // A full batch of 500 is flushed here, and any remainder is flushed at the last index.
      if ( (i + 1) % batch == 0) {
        pstmt.executeBatch();
        pstmt.clearBatch();
      }
      else if (i == msString.length - 1) {
        pstmt.executeBatch();
        pstmt.clearBatch();
      }
    }

    pstmt.close();
  }

  /**
   * Species-filtered locus path: the same steps as locusVersion, but against the shared
   * genebank.kegg_pathway tables with genome bound as the species parameter, so no identifier
   * check is needed. The method writes nothing to genebank.tmp_one_number itself; it joins
   * whatever keys that table holds on conn. conn is never closed here.
   */
  void locusVersionWithoutGenome(Connection conn) {
    String muniqure = "select distinct  a.locusid as gene"
        + " from genebank.tmp_one_number tmp "
        + "join ( select * from genebank.kegg_pathway where species = ?)"
        + " a on a.locusid = tmp.key";

    String query = "select    a.genename as gene,  a.locusid,  a.mapid,  a.locustag "
        + " from  genebank.tmp_one_number tmp,"
        + " ( select * from genebank.kegg_pathway where species = ?) a"
        + " where   tmp.key = a.locusid  "
        + " order by a.mapid";

    String query1 = " select  a.mapid,  count(unique a.locusid) as no "
        + " from  genebank.tmp_one_number tmp join ( select * from genebank.kegg_pathway where species = ?) a on a.locusid = tmp.key " +
        " group by a.mapid  order by a.mapid";

    // One reference is reused for four prepared statements; only the last one is closed in the
    // exit branches and the catch.
    PreparedStatement stmt = null;
    try {
      stmt = conn.prepareStatement(query);
      stmt.setString(1, genome);
      LibraryHelper.pd("query= \n" + query);

      model.setResultSet(stmt.executeQuery()); //gene name, gene id, mapid, locus tag
      if (model.getRowCount() == 0) {
        success = false;
        notifyCompletionListenersOnDispatchThread();
        return;
      }

      ArrayList<String> uniqueMAPIDList = new ArrayList<String> ();
      ArrayList<HashSet<String>> GeneLocusPair = new ArrayList<HashSet<String>>();
      String preMapID = "-1";
      HashSet<String> geneNameandIDPairs = new HashSet<String> ();

      int i;

      //model contains the following columns:
      //0 genename
      //1 locusid
      //2 mapid
      //3 locustag
      for (i = 0; i < model.getRowCount(); i++) {
        // Groups rows by map id as in locusVersion; each entry is "name:locus:tag", which
        // getLabelString splits on ':'.
        if (!( (String) model.getValueAt(i, 2)).equals(preMapID)) {
          preMapID = (String) model.getValueAt(i, 2);
          if (geneNameandIDPairs.size() != 0) {
            GeneLocusPair.add(geneNameandIDPairs);
            uniqueMAPIDList.add(preMapID);
            geneNameandIDPairs = new HashSet<String> ();
          }
        }
        // getValueAt(i, 3) is the locus tag column, included so that microbe labels can show it.
        geneNameandIDPairs.add( (String) model.getValueAt(i, 0) +
                               ":" + (String) model.getValueAt(i, 1) +
                               ":" +
                               (String) model.getValueAt(i, 3));
      }

      if (geneNameandIDPairs.size() != 0) {

        GeneLocusPair.add(geneNameandIDPairs);
        uniqueMAPIDList.add(preMapID);
      }

      LibraryHelper.pd("query1=\n" + query1);

      stmt = conn.prepareStatement(query1);
      stmt.setString(1, genome);
      model1.setResultSet(stmt.executeQuery());
      // No map counts means there is nothing to score, so the run is reported as failed.
      if (model1.isEmpty()) { //mapid,no
        success = false;
        stmt.close();
        notifyCompletionListenersOnDispatchThread();
        return;
      }

      SetTable tuni = new SetTable();
      stmt = conn.prepareStatement(muniqure);
      stmt.setString(1, genome);
      tuni.setResultSet(stmt.executeQuery());
      nfoundGene = tuni.getRowCount();

      foundGene = foundGene + " " + tuni.getRowCount() + " genes found, " +
          " " + (totalGene - tuni.getRowCount()) + " not found, ";

      // mArray and the insert log remain from the older path; this path does not insert map ids
      // and finds maps through subqueries instead.
      String mArray[] = new String[model1.getRowCount()];
      System.out.println("array = " + mArray.length);
      System.out.println("array = " + uniqueMAPIDList.size());

      for (i = 0; i < model1.getRowCount(); i++) {
        mArray[i] = (String) model1.getValueAt(i, 0);
      } //mapid

      System.out.println("insert lenght=" + mArray.length);

      String query3 = " select distinct a.mapid, maptitle, category "
          + " from genebank.kegg_pathway_maptitle a join "
          + " ( select distinct mapid as theMapid from genebank.tmp_one_number e"
          + " join (select * from kegg_pathway where species = ?) f on e.key = f.locusid " +
          " ) b  on a.mapid= b.theMapid " +
          " order by a.mapid";

      String queryFisher = "select a.mapid,count  from "
          + "(select * from genebank.kegg_pathway_countgenes where species = ?)"
          + "a join  ( select distinct mapid from genebank.tmp_one_number e"
          + " join (select * from kegg_pathway where species = ?) f on e.key = f.locusid " +
          ") b  on a.mapid= b.mapid " +
          " order by a.mapid";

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
      stmt.setString(2, genome);
      FihserSetTable.setResultSet(stmt.executeQuery());

      LibraryHelper.pd("QueryFisher is done");

      //model1 is the number of gene to each pathway
      if (FihserSetTable.getRowCount() != model1.getRowCount()) {
        // Both counts are printed to help find which species table is out of date before the run
        // fails.
        System.err.println("FisherSetTable count = "
                           + FihserSetTable.getRowCount());
        System.err.println("model1 count = " + model1.getRowCount());
        System.out.println("Database Error. Please update data base");
        success = false;
        stmt.close();
        notifyCompletionListenersOnDispatchThread();
        return;
      }

      // The species-aware getFisherTest overload takes its background N from genebank.kegg_pathway
      // rows for this species.
      setMapNames(cat);
      getFisherTest(conn, genome);
      foundGene = foundGene + " Total " + cat.getRowCount() +
          " pathway maps.";
      setGeneNamesLocus(uniqueMAPIDList, GeneLocusPair);

      setDATA();

      notifyCompletionListenersOnDispatchThread();
    }
    catch (SQLException sqle) {
      sqle.printStackTrace();
      success = false;
      try {
        if (stmt != null) {
          stmt.close();
        }
      }
      catch (SQLException se) {
        se.printStackTrace();
      }
      notifyCompletionListenersOnDispatchThread();
    }

  }

  /**
   * Shows a modeless busy window, then takes one of three branches: the deprecated locus path, the
   * locus path on keggConn, or the gene-name path written out below. Each branch disposes the
   * window when it finishes normally.
   */
  public void run() {
    //display a message that the app is busy now
    java.awt.Window loading_splash_window = null;
    loading_splash_window = NCTR.app.arraytrack.vs2.Utils.
        showModelessMessageWindow(
        NCTR.app.arraytrack.vs2.ArrayTrackDesk.getSharedInstance().
        getContentPane(), "Calculating Pathway data ..");

    // Checked before locus, because the deprecated constructor also sets locus.
    if (isBackwardCompatible) {
      locusVersion();
      loading_splash_window.dispose(); //done

      return;
    }

    if (locus != null) {
      locusVersionWithoutGenome(this.keggConn);
      loading_splash_window.dispose(); //done
      return;
    }

    // The gene-name path also puts genome into table names, so it is checked the same way as in
    // locusVersion.
    if (!isIdentifierPart(genome)) {
      loading_splash_window.dispose(); //done
      success = false;
      notifyCompletionListenersOnDispatchThread();
      return;
    }

    String muniqure = "select distinct " + genome + ".genename as gene " +
        "from genebank.kegg_pathway_" + genome + " " + genome + " " +
        "join genebank.tmp_one_string tmp on " + genome + ".genename = tmp.key1 ";

    String query = "select /*+First_rows Ordered */" + genome +
        ".genename as gene, " + genome +
        ".locusid  from genebank.tmp_one_string tmp join " +
        "genebank.kegg_pathway_" + genome + "  " + genome + "   on " + genome +
        ".genename = tmp.key1 " +
        " order by " + genome + ".mapid," + genome + ".genename";

    String query1 = "select /*+First_rows Ordered */ " + genome + ".mapid," +
        "count(*) as no " +
        "from genebank.tmp_one_string tmp join " +
        "genebank.kegg_pathway_" + genome + " " + genome + "   on " + genome +
        ".genename = tmp.key1 " +
        "  group by " + genome + ".mapid order by " + genome + ".mapid";

    Connection conn = null;
    Statement stmt = null;
    try {
      conn = DatabaseConnection.getNewConnection(connstr);
      conn.setAutoCommit(false);
      // Gene names go into tmp_one_string; map ids are inserted into the same table later, after
      // the commit.
      insertTmpData(conn, genes);
      stmt = conn.createStatement();

      // Ordered by map id and then gene name; setGeneNames walks these rows in order using the
      // per-map counts from model1.
      model.setResultSet(stmt.executeQuery(query)); //gene name, gene id
      if (model.getRowCount() == 0) {
        success = false;
        notifyCompletionListenersOnDispatchThread();
        return;
      }

      // count(*) uses the same join as query, so each map's count equals the number of model rows
      // it owns.
      model1.setResultSet(stmt.executeQuery(query1)); //mapid,no
      if (model1.getRowCount() == 0) {
        success = false;
        stmt.close();
        conn.close();
        notifyCompletionListenersOnDispatchThread();
        return;
      }
      SetTable tuni = new SetTable();
      tuni.setResultSet(stmt.executeQuery(muniqure));
      nfoundGene = tuni.getRowCount();

      foundGene = foundGene + " " + tuni.getRowCount() + " genes found, " +
          " " + (totalGene - tuni.getRowCount()) + " not found, ";
      conn.commit();
      String mArray[] = new String[model1.getRowCount()];
      for (int i = 0; i < model1.getRowCount(); i++) {
        mArray[i] = (String) model1.getValueAt(i, 0);
      } //mapid

      // Adds the matched map ids to tmp_one_string so that query3 and queryFisher can join on
      // key1.
      insertTmpData(conn, mArray);

      String query3 = "select /*+ORDERED USE_NL (l)*/ distinct mapid,maptitle, category " +
          "from genebank.tmp_one_string  " +
          "join genebank.kegg_pathway_maptitle l   " +
          "on mapid=key1  " +
          "order by mapid";

      String queryFisher = "select /*+ORDERED USE_NL (l)*/mapid,count from " +
          "genebank.tmp_one_string join genebank.kegg_pathway_" + genome +
          "_countgenes l  " +
          "on mapid=key1 order by mapid";

      cat.setResultSet(stmt.executeQuery(query3));
      System.out.println("cat " + cat.getRowCount());

      if (cat.getRowCount() == 0) {
        success = false;
        stmt.close();
        conn.close();
        notifyCompletionListenersOnDispatchThread();
        return;
      }
      FihserSetTable = new SetTable();
      FihserSetTable.setResultSet(stmt.executeQuery(queryFisher));
      System.out.println("fisher " + FihserSetTable.getRowCount());
      // Unlike the locus paths, this branch replaces MESSENGER so that listeners can show a
      // mismatch message.
      if (FihserSetTable.getRowCount() != model1.getRowCount()) {
        MESSENGER = "Database mismatch. Please update KEGG database";
        System.out.println("Database mismatch. Please update KEGG database");
        success = false;
        stmt.close();
        conn.close();
        notifyCompletionListenersOnDispatchThread();
        return;
      }
      foundGene = foundGene + " Total " + cat.getRowCount() +
          " pathway maps.";
      setMapNames(cat);
      // Must run after FihserSetTable and nfoundGene are set, because it reads both.
      getFisherTest(conn, genome);
      // setGeneNames here, not setGeneNamesLocus, because this path builds no per-map sets and
      // reads model rows in place.
      setGeneNames();
      setDATA();

      notifyCompletionListenersOnDispatchThread();

      conn.close();
      loading_splash_window.dispose(); //done
    }
    catch (SQLException sqle) {
      loading_splash_window.dispose(); //done
      System.err.println(sqle);
      success = false;
      try {
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (SQLException e) {}
      notifyCompletionListenersOnDispatchThread();
    }
  }

  /**
   * Builds one 2x2 contingency table per model1 row and stores its Fisher p-value. Rows are input
   * gene or not, and columns are in the pathway or not. N is the number of distinct species locus
   * ids in any pathway.
   */
  void getFisherTest(Connection conn, String _kegg_species) throws SQLException {
    String query = " select count(distinct locusid) from genebank.kegg_pathway "
        + " where species = ? ";
    PreparedStatement stmt = conn.prepareCall(query);
    stmt.setString(1, _kegg_species);
    ResultSet rs = stmt.executeQuery();
    rs.next();
    int N = rs.getInt(1);
    int row = model1.getRowCount();
    String tmpMap[] = new String[row];
    fisherPValue = new Vector();
    int n11, n21, n22, n12;

    for (int i = 0; i < model1.getRowCount(); i++) {
      n11 = Integer.parseInt( (String) model1.getValueAt(i, 1));
      n21 = Integer.parseInt( (String) FihserSetTable.getValueAt(i, 1));
      // Example: N=1000, nfoundGene=50, a pathway with 40 genes of which 5 are input genes gives
      // n11=5, n12=45, n21=35 and n22=915, which sum to 1000.
      n22 = N - n21 - (nfoundGene - n11);
      // n21 holds the pathway's total count until n22 has been computed from it, then becomes the
      // count of pathway genes that are not input genes.
      n21 = n21 - n11;
      n12 = nfoundGene - n11;
      FisherExactTest fet = new FisherExactTest(n11, n12, n21, n22);
      BigDecimal tmp = fet.getPValueDec();
      fisherPValue.addElement(tmp);
    }

  }

  /**
   * Only complete after the success notification; it stays empty when a run fails.
   */
  Vector getDATA() {
    return DATA;
  }

  /**
   * Builds one four-field row per pathway by index. If genenames were longer than the other
   * vectors, elementAt would throw ArrayIndexOutOfBoundsException.
   */
  void setDATA() {
    System.out.println("gene size=" + genenames.size());
    System.out.println("map name size=" + mapNames.size());
    System.out.println("cat size=" + mapCat.size());
    System.out.println("f size=" + mapNames.size());
    for (int i = 0; i < genenames.size(); i++) {
      java.util.Vector tmp = new java.util.Vector();
      tmp.addElement(genenames.elementAt(i));
      tmp.addElement(mapNames.elementAt(i));
      tmp.addElement(mapCat.elementAt(i));
      tmp.addElement(fisherPValue.elementAt(i));
      DATA.addElement(tmp);
    }
  }

  /**
   * Turns each set of gene strings into a label array, sorted lexicographically so labels appear
   * in a stable order. Only the size of mapid is read; the id values themselves are not used.
   */
  void setGeneNamesLocus(ArrayList<String> mapid, ArrayList genelocuspair) {
    int row = 0;
    System.out.println("model1=" + model1.getRowCount());

    for (int i = 0; i < mapid.size(); i++) {
      ArrayList<JLabel> geneList = new ArrayList<JLabel> ();
      HashSet<String> set = (HashSet<String>) genelocuspair.get(i);
      Object[] obgenelocus =
          set.toArray();
      String genelocus[] = new String[obgenelocus.length];
      int j;
      for (j = 0; j < obgenelocus.length; j++) {
        genelocus[j] = (String) obgenelocus[j];
      }

      // HashSet order is arbitrary, so sorting is what makes the label order repeatable.
      Arrays.sort(genelocus);
      for (j = 0; j < genelocus.length; j++) {
        geneList.add(getLabelString(genelocus[j], isMicrobeDB, foldMap));
        row++;
      }

      genenames.addElement(geneList.toArray());

    }

  }

  /**
   * _useLocusTag = false (ux_kegg) true (microbes)
   * @param _instr String
   * @param _useLocusTag boolean
   * @param _foldMap HashMap
   * @return JLabel
   */
  private JLabel getLabelString(String _instr, boolean _useLocusTag,
                                HashMap _foldMap) {
    //values are up and down.
    ImageIcon upicon = null;
    ImageIcon downicon = null;
    ImageIcon empty = null;
    // Icons load only when the field foldMap exists; with no fold data, plain labels are built and
    // the icons are not needed.
    if (this.foldMap != null) {
      ClassLoader classloader = this.getClass().getClassLoader();
      upicon = new ImageIcon(classloader.getResource(
          "NCTR/compchem/kegg/newconnectpathway/up.gif"));
      downicon = new ImageIcon(classloader.getResource(
          "NCTR/compchem/kegg/newconnectpathway/down.gif"));
      empty = new ImageIcon(classloader.getResource(
          "NCTR/compchem/kegg/newconnectpathway/empty.gif"));
    }

    // Expects "name:locus" or "name:locus:tag"; fewer than two tokens makes nextToken throw
    // NoSuchElementException.
    StringTokenizer st = new StringTokenizer(_instr, ":");
    String mname = st.nextToken();
    String mloc = st.nextToken();
    String mlocustag;
    if (st.hasMoreTokens()) {
      mlocustag = st.nextToken();
    }
    else {
      mlocustag = "";
    }

    String _labelText = "";
    // For example "ABC:123:T1" gives "ABC(123:T1)" with locus tags and "ABC(123)" without.
    if (_useLocusTag) {
      _labelText += mname + "(" + mloc + ":" + mlocustag + ")";
    } else {
      _labelText += mname + "(" + mloc + ")";
    }

    //Validate foldMap
    if (_foldMap != null) {
      // Fold values are looked up by locus id here, whereas setGeneNames looks them up by gene
      // name.
      String fold_str = (String) this.foldMap.get(mloc);

      if ("1".equals(fold_str) ) {
        return new JLabel(_labelText, upicon, SwingConstants.LEFT);
      } else if ("0".equals(fold_str)) {
        return new JLabel(_labelText, downicon, SwingConstants.LEFT);
      } else{
        return new JLabel(_labelText, empty, SwingConstants.LEFT);
      }
    }
    else{//_foldMap == null
      return new JLabel(_labelText);
    }

  }

  /**
   * For map i it takes the next count rows of model, where count is model1 column 1, using row as
   * a cursor that carries across maps. For counts 3 and 2, rows 0–2 go to the first map and rows
   * 3–4 to the second.
   */
  void setGeneNames() {
    int row = 0;
    System.out.println("model1=" + model1.getRowCount());

    ImageIcon upicon = null;
    ImageIcon downicon = null;
    ImageIcon empty = null;
    if (this.foldMap != null) {
      ClassLoader classloader = this.getClass().getClassLoader();
      upicon = new ImageIcon(classloader.getResource(
          "NCTR/compchem/kegg/newconnectpathway/up.gif"));
      downicon = new ImageIcon(classloader.getResource(
          "NCTR/compchem/kegg/newconnectpathway/down.gif"));
      empty = new ImageIcon(classloader.getResource(
          "NCTR/compchem/kegg/newconnectpathway/empty.gif"));
    }

    // The first row of each map is handled before the inner loop, so a count of 1 adds exactly one
    // label.
    for (int i = 0; i < model1.getRowCount(); i++) {
      ArrayList<JLabel> geneList = new ArrayList<JLabel> ();
      if (foldMap != null) {
        if ("1".equals( (String) foldMap.get( (String) model.getValueAt(row, 0)))) {
          geneList.add(new JLabel( (String) model.getValueAt(row, 0) + "(" +
                                   (String) model.getValueAt(row, 1) + ")", upicon,
                                   SwingConstants.LEFT));
        }
        else if ("0".equals( (String) foldMap.get( (String) model.getValueAt(row, 0)))) {
          geneList.add(new JLabel( (String) model.getValueAt(row, 0) + "(" +
                                   (String) model.getValueAt(row, 1) + ")", downicon,
                                   SwingConstants.LEFT));
        }

        else {
          geneList.add(new JLabel( (String) model.getValueAt(row, 0) + "(" +
                                   (String) model.getValueAt(row, 1) + ")", empty,
                                   SwingConstants.LEFT));
        }
      }
      else {
        geneList.add(new JLabel( (String) model.getValueAt(row, 0) + "(" +
                                 (String) model.getValueAt(row, 1) + ")"));

      }

      row++;
      // Starts at 1 because the first gene of this map is already added; the cursor is advanced
      // after every label.
      for (int j = 1; j < Integer.parseInt( (String) model1.getValueAt(i, 1));
           j++) {
        if (foldMap != null) {
          if ("1".equals( (String) foldMap.get( (String) model.getValueAt(row, 0)))) {
            geneList.add(new JLabel( (String) model.getValueAt(row, 0) + "(" +
                                     (String) model.getValueAt(row, 1) + ")",
                                     upicon, SwingConstants.LEFT));

          }
          else if ("0".equals( (String) foldMap.get( (String) model.getValueAt(row, 0)))) {
            geneList.add(new JLabel( (String) model.getValueAt(row, 0) + "(" +
                                     (String) model.getValueAt(row, 1) + ")",
                                     downicon, SwingConstants.LEFT));
          }

          else {
            geneList.add(new JLabel( (String) model.getValueAt(row, 0) + "(" +
                                     (String) model.getValueAt(row, 1) + ")",
                                     empty, SwingConstants.LEFT));
          }
        }
        else {
          geneList.add(new JLabel( (String) model.getValueAt(row, 0) + "(" +
                                   (String) model.getValueAt(row, 1) + ")"));
        }
        row++;
      }
      genenames.addElement(geneList.toArray());
    }

  }

  /**
   * Linear search of model1 column 0; returns -1 when the map id is absent.
   */
  int getIDfromModel1(String ss) {
    for (int i = 0; i < model1.getRowCount(); i++) {
      if (ss.equals( (String) model1.getValueAt(i, 0))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Recreates the three vectors from the table given, in its row order; with cat as input, that is
   * map id order.
   */
  public void setMapNames(SetTable mheader) {
    mapNames = new Vector();
    mapNo = new Vector();
    mapCat = new Vector();
    int rows = mheader.getRowCount();
    for (int i = 0; i < rows; i++) {
      mapCat.addElement( (String) mheader.getValueAt(i, 2));
      // For example, title "T", genome "abc" and map id "00010" give "T(abc00010)".
      mapNames.addElement( (String) (mheader.getValueAt(i, 1)) + "(" + genome
                          + (String) (mheader.getValueAt(i, 0)) + ")");
      mapNo.addElement( (String) (mheader.getValueAt(i, 0)));
    }
  }

  /**
   * Inserts the current map ids, counts distinct compounds per pathway and stores each count at
   * its model1 row index, so maps with no compounds stay 0. Any SQLException leaves nocompound
   * empty or partial and is only printed.
   */
  private void setCompoundCount() {

    int i;
    nocompound = new Vector();
    String tmp = "'";
    Statement stmt = null;

    String q =
        "select pathway, count( distinct entry) from genebank.kegg_compound_pathway "
        + "join genebank.tmp_one_string on pathway=key1 group by pathway ";
    Connection conn = null;
    try {
      conn = DatabaseConnection.getNewConnection(connstr);
      conn.setAutoCommit(false);
      String mArray[] = new String[model1.getRowCount()];
      for (i = 0; i < mArray.length; i++) {
        mArray[i] = (String) model1.getValueAt(i, 0);
      }
      insertTmpData(conn, mArray);
      stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(q);
      int mID[] = new int[model1.getRowCount()];
      int ret;

      // Rows come back grouped by pathway in any order, so each one is placed by looking up its
      // index in model1.
      while (rs.next()) {
        ret = getIDfromModel1(rs.getString(1));
        mID[ret] = (int) rs.getInt(2);
      }
      for (i = 0; i < mID.length; i++) {
        nocompound.addElement(String.valueOf(mID[i]));

      }
      stmt.close();
      conn.close();

    }
    catch (SQLException sqle) {
      try {
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      }
      catch (SQLException e) {}
      System.err.println(sqle.getMessage());
      return;
    }
  }

  /**
   * The list is a plain ArrayList, so listeners are best added from one thread before start().
   */
  public void addCompletionActionListener(ActionListener al) {
    completionNotificationList.add(al);
  }

  /**
   * Listeners may touch Swing components, so they always run on the event dispatch thread:
   * directly when already there, otherwise queued with invokeLater.
   */
  protected void notifyCompletionListenersOnDispatchThread() {
    if (SwingUtilities.isEventDispatchThread()) {
      fireCompletionNotification();
    }
    else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          fireCompletionNotification();
        }
      });
    }
  }

  protected void fireCompletionNotification() {
    Iterator it = completionNotificationList.iterator();
    String f = new String();
    // The event command is "true|" or "false|" followed by MESSENGER, for example "false|Database
    // mismatch. Please update KEGG database"; listeners split it on '|'.
    if (success) {
      f = "true";
    }
    else {
      f = "false";
    }

    // mini-message format to be parsed by listener
    ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_FIRST,
                                     f + "|" +
                                     MESSENGER);
    while (it.hasNext()) {
      ActionListener al = (ActionListener) it.next();
      al.actionPerformed(ae);
    }
  }

  public String getGenome() {
    return this.genome;
  }

  /**
   * genome is only ever checked with this; null, and any character other than a letter, digit, _,
   * $ or #, makes it return false.
   */
  private static boolean isIdentifierPart(String s) {
    return s != null && s.matches("[A-Za-z0-9_$#]+");
  }

}
