/*
 * Opens a window for browsing chip annotation data in three spreadsheets: array types, spots of
 * one chip or of an id search, and gene records common to several arrays. buildSpdScroller turns
 * each SELECT string into a TableEdit with its listeners, and the tab listener swaps which of the
 * three sits in resultPanel, keeping tableName and the query and stop buttons in ppp in step.
 * actionPerformed dispatches the button, menu and combo commands and builds SQL from the widget
 * state. Id searches first load ids into a scratch table on a new connection with auto-commit off,
 * and the result table then keeps that connection. Maps from header to TableColumn record the
 * columns and the hidden columns of each table, so hidden columns stay hidden when a table is
 * rebuilt.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.SignificanceTestResults;
import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.app.arraytrack.vs2.viewers.IArrayDataView;
import NCTR.app.arraytrack.vs2.viewers.venn.VennDiagram;
import NCTR.app.arraytrack.vs2.viewers.venn.VennDiagramPanel;
import NCTR.compchem.genego.genegoConnection;
import NCTR.compchem.geneontology.createGeneOntologyInterface;
import NCTR.compchem.ingenuity.ingenuityConnection;
import NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMap;
import NCTR.compchem.keymolnet.KeyMolNetAdaptor;
import NCTR.compchem.pathart.pathway.PathArtMap;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.DefaultDatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.IntVector;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * The constructor does all of the setup and shows the frame, so creating an instance is what opens
 * the window. The instance is the ActionListener for nearly all of its own widgets and menu items,
 * and it tells them apart by action command.
 */
public class ChipLibraryTableAction
    extends AbstractAction
    implements ActionListener
{
  /**
   * Names the table in resultPanel: "ARRAYTYPE", "SPOT" or "LOCUSALL". Export, customize, bar
   * chart and the missing-id check all branch on it, so it must change whenever the center
   * component of resultPanel is swapped. The tab listener compares it with the selected tab to
   * decide whether a swap is needed.
   */
  String tableName;
  /**
   * Set by the LoadChip command: true when the combo holds the select-all entry and the spot query
   * has no array filter, false when one array type was chosen.
   */
  boolean loadAll = true;
  JFrame inframe;
  JPanel resultPanel;
  /**
   * Button row beneath the tool bar. Positions 0 and 1 hold the query and stop buttons of the
   * table on screen. Each table swap removes those two and inserts the pair that belongs to the
   * new table.
   */
  JPanel ppp;
  /**
   * Tool bar of library and chart buttons. The tab listener enables each JButton in it on the chip
   * and comparison tabs and disables them on the summary tab.
   */
  JToolBar bbb;
  JPanel selectPanel;
  JComboBox moreCombo, linkCombo, exportCombo;
  JTabbedPane chipTabbedPane;
  JPanel searchPanel;
  JComboBox arrayCombo, compareArrayCombo;
  /**
   * Id-type choices for the chip search. getSearchKey maps the selected choice to a SPOT column
   * name, and getSearchList and getSearchSet use it to decide how to normalise the typed ids.
   */
  JRadioButton gname_ck, acc_ck, ref_ck, uni_ck, loc_ck, swissetname_ck, swissac_ck, title_ck, clon_ck, spotid_ck;
  /**
   * hsCk, mmCk and rnCk are species boxes, enabled only while the gene-name choice is selected.
   * The two within-result boxes sit beside the chip and comparison search buttons.
   */
  JCheckBox offiCk, hsCk, mmCk, rnCk, gid_inresult_ck, array_inresult_ck;
  JTextArea postArea;
  JSplitPane splitPane;
  /**
   * Ids of the last search. getSearchList stores them in reverse of the typed order, and
   * getMissingList later copies this list and removes every id found in the result column named by
   * searchKey.
   */
  ArrayList<String> searchList;
  /**
   * Column that the last search matched on, such as GENENAME_UPPER, LOCUSID or SPOTID. It is also
   * the key into the all-column maps when the ids missing from the result are worked out.
   */
  String searchKey;
  long totalNumRecords;
  /**
   * Rows per page for every TableEdit built here, set once in the constructor from the connection
   * mode. Id searches raise it to Integer.MAX_VALUE while launching their query and then set it
   * back to this value.
   */
  int pageSize;
  /**
   * Array type names in name order. The chip combo and the comparison check boxes are both filled
   * from this list, so buildSearchPanel needs it to be loaded first.
   */
  List<String> arrayNameList;
  /**
   * Maps each array type name to its platform type. LoadChip uses it to pick the spot column list;
   * a name with no entry, such as the select-all item, falls back to the default list.
   */
  HashMap<String , String> arrayNameTypeList;
  ButtonGroup andorGroup;
  /**
   * One check box per array type on the comparison tab. Each box's action command is the array
   * name, which the comparison, Venn and chip-type lookup code read back to build their queries.
   */
  List<JCheckBox> listArrayCk;
  /**
   * Pairs of scroller and table: the unnumbered pair holds spots, pair 2 the comparison or locus
   * rows, pair 3 the array types. Each rebuild replaces the scroller, so the table field has to be
   * reread from the new scroller right after it.
   */
  TableEditScroller tableScroller;
  TableEdit resultSpd;
  TableEditScroller tableScroller2;
  TableEdit resultSpd2;
  TableEditScroller tableScroller3;
  TableEdit resultSpd3;

  int nextFilterLevel = -1;

  JEditorPane messageEditorPane;
  String message;

  /**
   * Gate for computing missing ids when a spot or locus query finishes. Nothing in this class sets
   * it to false.
   */
  boolean directSearch = true;

  /**
   * Ids of the last search that no result row contained, shown in the message pane after each spot
   * or locus query finishes.
   */
  ArrayList missingList;

  /**
   * For each table, one map from column header to TableColumn for all of its columns (the all
   * maps) and one for its hidden columns (the hiden maps). The hidden maps outlive table rebuilds,
   * and setHideColMap rehides their keys in every new table.
   */
  HashMap hidenColMap, allColMap,
         hidenLocusColMap, allLocusColMap,
         hidenArrayColMap, allArrayColMap;

  /**
   * Query and stop buttons taken from each table's tool bar at indices 0 and 1, so that the tab
   * listener and the rebuild code can show the right pair in ppp.
   */
  JButton spotQueryButton, locusQueryButton, arrayQueryButton;
  JButton spotStopButton, locusStopButton, arrayStopButton;

  /**
   * Action command shared by the context menu item and the Export button's menu item. Both lead to
   * promptExportArrayTypeInfoAsync.
   */
  public final static String EXPORT_ARRAYTYPE_INFO = "export arraytype info";

  /**
   * Columns shown in the array type table. getSqlColumns appends the hidden list after these, so
   * both sets are selected by the query and the hidden ones are only removed from view.
   */
  protected final static String[] ARRAYTYPE_DEFAULT_COLS =
                                  {
                                  "ARRAYTYPENAME", "NUMBEROFSPOTS", "VENDORNAME", "CATEGORY",
                                  "DESCRIPTION", "CHANNELS", "BACKGROUND_CHANNELS", "PLATFORMTYPE",
                                  "IMPORTBY"};

  /**
   * Array type columns that are selected but hidden when the array type table is first built. A
   * user can bring them back through customizeTable.
   */
  protected final static String[] ARRAYTYPE_DEFAULT_HIDECOL =
                                  {
                                  "PLATFORMTYPE",  "POSITIONFORMAT", "NUMBERROWS", "NUMBERCOLUMNS", "SURFACETYPE", "IMPORTDESC", "GENEIDTYPE",
                                  "ARRAYTYPEFILE", "ROWBLOCKS", "COLBLOCKS", "ROWSPERBLOCK", "COLSPERBLOCK", "CONVERTERNAME"};

  /**
   * Spot columns shown by default. An entry with an alias sets the header that the maps are keyed
   * by, so LOCUSID appears as EntrezGeneID, which is the header the library actions look up. The
   * array is not final because the constructor replaces it for newer schemas.
   */
  protected static String[] SPOT_DEFAULT_COLS =
                            {
                            "ARRAYTYPENAME", "SPOTID", "POS_DESCR_MFR", "GEN_ID_MFR", "GENEBANKACC",
                            "GENENAME", "GEN_DESCR_MFR", "LOCUSID as\"EntrezGeneID\"", "CONTROL_TYPE",
                            "DESCRIPTION", "SWISSPROT_ACC_NUMBER", "CURRENT_UNIGENEID", "LOCUSID_MFR_CHAR",
                            "CLASSIFICATION AS GO_FUNCTION", "CLASSIFICATION2 AS GO_PROCESS",
                            "CLASSIFICATION3 AS GO_COMPONENT", "ANNOTATION", "REFSEQ", "REFSEQ_MFR",
                            "CHROM_LOC", "PATHWAY", "BP_START", "BP_STOP", "STRAND", "ENSEMBL",
                            "PROTEIN_REFSEQ"
                            };

  /**
   * Spot column order that LoadChip uses when the chosen array's platform type equals the
   * proteomics platform name. Until the schema check replaces it, it matches the default list.
   */
  protected static String[] SPOT_DEFAULT_COLS_Proteomics =
                            {
                            "ARRAYTYPENAME", "SPOTID", "POS_DESCR_MFR", "GEN_ID_MFR", "GENEBANKACC",
                            "GENENAME", "GEN_DESCR_MFR", "LOCUSID as\"EntrezGeneID\"", "CONTROL_TYPE",
                            "DESCRIPTION", "SWISSPROT_ACC_NUMBER", "CURRENT_UNIGENEID", "LOCUSID_MFR_CHAR",
                            "CLASSIFICATION AS GO_FUNCTION", "CLASSIFICATION2 AS GO_PROCESS",
                            "CLASSIFICATION3 AS GO_COMPONENT", "ANNOTATION", "REFSEQ", "REFSEQ_MFR",
                            "CHROM_LOC", "PATHWAY", "BP_START", "BP_STOP", "STRAND", "ENSEMBL",
                            "PROTEIN_REFSEQ"
                            };

  /**
   * Spot column order that LoadChip uses for metabolomics arrays. Until the schema check replaces
   * it, it matches the default list.
   */
  protected static String[] SPOT_DEFAULT_COLS_Metabolomics =
                            {
                            "ARRAYTYPENAME", "SPOTID", "POS_DESCR_MFR", "GEN_ID_MFR", "GENEBANKACC",
                            "GENENAME", "GEN_DESCR_MFR", "LOCUSID as\"EntrezGeneID\"", "CONTROL_TYPE",
                            "DESCRIPTION", "SWISSPROT_ACC_NUMBER", "CURRENT_UNIGENEID", "LOCUSID_MFR_CHAR",
                            "CLASSIFICATION AS GO_FUNCTION", "CLASSIFICATION2 AS GO_PROCESS",
                            "CLASSIFICATION3 AS GO_COMPONENT", "ANNOTATION", "REFSEQ", "REFSEQ_MFR",
                            "CHROM_LOC", "PATHWAY", "BP_START", "BP_STOP", "STRAND", "ENSEMBL",
                            "PROTEIN_REFSEQ"
                            };

  /**
   * Spot columns that are selected but hidden. setHideColMap hides this list only when the spot
   * hidden map is first created; every later spot build reuses that map's keys instead of reading
   * this array.
   */
  protected static String[] SPOT_DEFAULT_HIDECOL =
                            {
                            "POS_ROW", "POS_COL", "POS_COL_ALT", "DESIGNATION", "BIOSEQUENCE_TYPE",
                            "CLONEID", "REPORTER_USAGE", "SEQUENCE", "REPORTER_ID", "UNIGENEID", "GENENAME_UPPER", "CLASSID"
                            };

  /**
   * Columns shown in the comparison table, which reads LOCUSALL or LOCUSALLACC. The alias gives
   * LOCUSID the header EntrezGeneID, as in the spot list.
   */
  protected final static String[] LOCUSALL_DEFAULT_COLS =
                                  {
                                  "GENENAME", "DESCRIPTION", "CHROMLOCATION", "LOCUSID as\"EntrezGeneID\"",
                                  "PATHWAYS", "ONTOLOGY", "SWISSPROT_ACC_NUMBER", "ORGANISM"
                                  };

  protected final static String[] LOCUSALL_DEFAULT_HIDECOL =
                                  {"PRODUCT", "SWISSPROT_ENTRY_NAME", "UNIGENEID", "OMIM", "ECNUM", "SUMMARY"};

  /**
   * First combo entry. Choosing it means no array type filter: LoadChip uses the filter 1=1 and
   * doSearch turns it into a null array name.
   */
  public final static String SELECT_ALL = "--Select All--";

  // stringized column lists used in the spreadsheet queries
  String spotCols;
  /**
   * locusallCols stays fixed after the constructor and is reused by searchArrays. spotCols is
   * rebuilt by LoadChip from the platform list, so a later doSearch selects the columns of the
   * last loaded chip.
   */
  String locusallCols;

  /**
   * Field is declared here but read nowhere in this class; the export code stores its folder
   * through ArrayTrackDesk instead.
   */
  protected String fileBrowsingDir;

  // popup menu
  JMenu libMenu;
  /**
   * Items built once and added to a table's context menu each time the right-click handler opens
   * that menu.
   */
  JMenuItem spotItem, barchartItem, customizeItem, exportItem;

  ConnectionHandler connHandler;

  /**
   * These are static, so each new instance overwrites them for every other instance. The
   * constructor sets them from its ConnectionHandler before any query string is built.
   */
  protected static String userNameUpper;
  protected static String connStr;
  protected static String pathwayConnStr;
  protected static String schemaName;

  /**
   * Static like the connection settings; the newest instance decides whether Venn frames and
   * library windows open as separate frames or inside the desktop.
   */
  protected static boolean isStandAlone = false;
  protected static boolean isSlowConnection;
  protected static boolean useTemporaryConnectionsOnly;

  /**
   * Delegates to the main constructor, passing true for the initial-query flag.
   */
  public ChipLibraryTableAction(boolean stand_alone, ConnectionHandler connHandler)
  {
    this(stand_alone, connHandler, true);
  }

  /**
   * Builds the window in a fixed order: connection settings and page size, menus, array name
   * lookups, column lists (possibly widened for the schema version), the three scrollers, and then
   * the select and search panels. The order matters because buildSelectPanel takes the query
   * buttons from tableScroller3 and buildSearchPanel fills its widgets from arrayNameList. Only
   * the array type table runs a query straight away.
   */
  public ChipLibraryTableAction(boolean stand_alone, ConnectionHandler connHandler, boolean do_initial_query)
  {
    this.connHandler = connHandler;
    this.isStandAlone = stand_alone;
    this.tableName = "ARRAYTYPE";
    this.missingList = new ArrayList(200);

    String title = "Chip Library";
    inframe = new JFrame(title);
    inframe.setIconImage(ImageIcons.getChipCompIcon().getImage());

    connStr = connHandler.getConnStr();
    pathwayConnStr = connHandler.getPathwayConnectString();
    userNameUpper = connHandler.getUserNameUpper();
    isSlowConnection = connHandler.isUseTemporaryConnectionsOnly();
    // A connection in temporary-connections-only mode is treated as slow and fetches 100 rows per
    // page; otherwise a page holds 4000 rows.
    pageSize = isSlowConnection ? 100 : 4000;

    setPopupMenu();

    arrayNameList = null;
    String secure_seq_users = "";
    Connection conn = null;
    // SQL errors from these lookups are swallowed. The lists then stay null, and buildSearchPanel,
    // which iterates arrayNameList, requires this query to have succeeded.
    try
    {
      conn = connHandler.getConnection();
      String sql = "SELECT arraytypename, platformtype from arraytype order by arraytypename";
      // The same SQL is read twice, once as a map from name to platform type and once as the
      // ordered list of names.
      arrayNameTypeList = Utils.getHashMapFromSql(sql, 30, conn);
      arrayNameList = Utils.getArrayListFromSql(sql, 30, conn);
      // The import description of one fixed array type holds the user names allowed to see the
      // secure sequence column; resetSpotSecureSeqColumn tests the current user against it.
      sql = "select IMPORTDESC from arraytype where arraytypename = 'NCTR_MWG_Mouse 20K'";
      secure_seq_users = Utils.getStringFromSql(sql, conn);
    }
    catch(SQLException e){}

    // Only a non-null result triggers the check. A failed lookup leaves the empty string set
    // above, and that still reaches resetSpotSecureSeqColumn.
    if (secure_seq_users != null)
    {
      resetSpotSecureSeqColumn(secure_seq_users);
    }

    // For schemas at or above the version in this test, the spot lists are replaced with wider
    // ones that add LOCUSTAG and the protein and compound columns. This replaces any hidden list
    // set by resetSpotSecureSeqColumn just above, because it runs afterwards.
    if (ArrayTrackDesk.getSharedInstance().getSchemaVersion().compareTo(new BigDecimal("16.2")) >= 0)
    {
      SPOT_DEFAULT_COLS =  new String[]
                           {
                           "ARRAYTYPENAME", "SPOTID", "POS_DESCR_MFR", "GEN_ID_MFR", "GENEBANKACC",
                           "GENENAME", "GEN_DESCR_MFR", "LOCUSID as\"EntrezGeneID\"", "LOCUSTAG", "CONTROL_TYPE",
                           "DESCRIPTION", "SWISSPROT_ACC_NUMBER", "CURRENT_UNIGENEID", "LOCUSID_MFR_CHAR",
                           "CLASSIFICATION AS GO_FUNCTION", "CLASSIFICATION2 AS GO_PROCESS",
                           "CLASSIFICATION3 AS GO_COMPONENT", "ANNOTATION", "REFSEQ", "REFSEQ_MFR",
                           "CHROM_LOC", "PATHWAY", "BP_START", "BP_STOP", "STRAND", "ENSEMBL",
                           "PROTEIN_REFSEQ","IPINAME AS \"IPI\"","COMPOUND_CAS","COMPOUND_NAME","MOLECULAR_WEIGHT", "MOLECULAR_WEIGHT_FORMULA",
                           "SMILES","INCHI","TAX_ID"
                           };

      SPOT_DEFAULT_HIDECOL =  new String[]
                              {
                              "POS_ROW", "POS_COL", "POS_COL_ALT", "DESIGNATION", "BIOSEQUENCE_TYPE",
                              "CLONEID", "REPORTER_USAGE", "SEQUENCE", "REPORTER_ID", "UNIGENEID", "GENENAME_UPPER", "CLASSID",
                              "GI_NUMBER","IPI_DESCRIPTION"
                              };

      // Proteomics order puts the protein identifiers, weight and formula right after the array
      // name and spot id.
      SPOT_DEFAULT_COLS_Proteomics =  new String[]
                           {
                           "ARRAYTYPENAME", "SPOTID","IPINAME AS \"IPI\"","IPI_DESCRIPTION", "MOLECULAR_WEIGHT","MOLECULAR_WEIGHT_FORMULA", "SWISSPROT_ACC_NUMBER",
                           "POS_DESCR_MFR", "GEN_ID_MFR", "GENEBANKACC", "GENENAME","LOCUSID as\"EntrezGeneID\"", "ENSEMBL",
                           "PROTEIN_REFSEQ","GEN_DESCR_MFR", "CONTROL_TYPE", "DESCRIPTION","CURRENT_UNIGENEID", "LOCUSID_MFR_CHAR",
                           "CLASSIFICATION AS GO_FUNCTION", "CLASSIFICATION2 AS GO_PROCESS", "CLASSIFICATION3 AS GO_COMPONENT",
                           "ANNOTATION", "REFSEQ", "REFSEQ_MFR", "CHROM_LOC", "PATHWAY", "BP_START", "BP_STOP", "STRAND",
                           "COMPOUND_CAS","COMPOUND_NAME","SMILES","INCHI"
                           };

      // Metabolomics order puts the compound identifiers, weight, formula and structure strings
      // right after the array name and spot id.
      SPOT_DEFAULT_COLS_Metabolomics =  new String[]
                            {
                            "ARRAYTYPENAME", "SPOTID", "COMPOUND_CAS","COMPOUND_NAME","MOLECULAR_WEIGHT","MOLECULAR_WEIGHT_FORMULA", "SMILES", "INCHI", "SWISSPROT_ACC_NUMBER", "POS_DESCR_MFR", "GEN_ID_MFR",
                            "GENEBANKACC", "GENENAME", "LOCUSID as\"EntrezGeneID\"", "ENSEMBL",
                            "PROTEIN_REFSEQ","GEN_DESCR_MFR", "CONTROL_TYPE", "DESCRIPTION",
                            "CURRENT_UNIGENEID", "LOCUSID_MFR_CHAR", "CLASSIFICATION AS GO_FUNCTION",
                            "CLASSIFICATION2 AS GO_PROCESS", "CLASSIFICATION3 AS GO_COMPONENT", "ANNOTATION",
                            "REFSEQ", "REFSEQ_MFR","CHROM_LOC", "PATHWAY", "BP_START", "BP_STOP", "STRAND",
                            "IPINAME AS \"IPI\"","IPI_DESCRIPTION"
                           };
    }

    // Qualifies every column with alias l to match FROM SPOT l, so "SPOTID" becomes "l.SPOTID" and
    // "LOCUSID as\"EntrezGeneID\"" becomes "l.LOCUSID as\"EntrezGeneID\"".
    spotCols = getSqlColumns(qualifyFields("l", SPOT_DEFAULT_COLS), qualifyFields("l", SPOT_DEFAULT_HIDECOL));
    String spot_sql = new StringBuilder(" SELECT ")
                               .append(spotCols)
                               .append(" FROM SPOT l ").toString();

    // Not launched here: the spot table stays empty until a chip is loaded or a search is run, and
    // both of those rebuild the scroller.
    tableScroller = buildSpdScroller(spot_sql, false);
    resultSpd = tableScroller.getTable();

    // resultSpd2

    locusallCols = getSqlColumns(qualifyFields("l", LOCUSALL_DEFAULT_COLS ),
                         qualifyFields("l", LOCUSALL_DEFAULT_HIDECOL));

    String locusall_sql = new StringBuilder(" SELECT ")
                               .append(locusallCols)
                               .append(" FROM LOCUSALL l ").toString();

    // Built unlaunched on the whole LOCUSALL table; searchArrays replaces it with a query that
    // joins a scratch table.
    tableScroller2 = buildSpdScroller(locusall_sql, false);
    resultSpd2 = tableScroller2.getTable();

    // arraytype

    String arraytype_cols = getSqlColumns(qualifyFields("l", ARRAYTYPE_DEFAULT_COLS ),
                         qualifyFields("l", ARRAYTYPE_DEFAULT_HIDECOL));
    String arraytype_sql  = new StringBuilder(" SELECT ")
                               .append(arraytype_cols)
                                                                  .append(" FROM ARRAYTYPE l ").toString();
    tableScroller3 = buildSpdScroller(arraytype_sql, true); // only the array type table is loaded right away
    resultSpd3 = tableScroller3.getTable();

    // Must run after the scrollers are built, because buildSelectPanel moves tableScroller3's
    // query and stop buttons into ppp.
    buildSelectPanel();
    buildSearchPanel();

    // 1. resultPanel  ->  selectPanel + array type table
    resultPanel = new JPanel();
    // Component 0 is selectPanel and component 1 is the current table scroller. Each swap
    // elsewhere calls remove(1) and relies on this order.
    resultPanel.setLayout(new BorderLayout());
    resultPanel.add(selectPanel, BorderLayout.NORTH);
    if (tableScroller3 != null)
      resultPanel.add(tableScroller3, BorderLayout.CENTER);

    // 2. splitPane -> searchPanel + resultPanel
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, searchPanel, resultPanel);

    inframe.getContentPane().setLayout(new BorderLayout());
    inframe.getContentPane().add(splitPane, BorderLayout.CENTER);
    inframe.setLocation(100, 100);

    inframe.setSize(new Dimension(1100, 760));
    inframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    inframe.setVisible(true);
  }

  /**
   * Adds SECURE_SEQUENCE to the hidden spot columns, so the column is selected but kept out of
   * view, when the user is in the developer list or the upper-case user name occurs anywhere in
   * user_list. The test is a plain substring search, so a name that is part of a longer name in
   * the list also matches.
   */
  protected void resetSpotSecureSeqColumn(String user_list)
  {
    if (isUserNctrDeveloper() || (user_list.indexOf(userNameUpper) != -1))
    {
      SPOT_DEFAULT_HIDECOL = new String[]
                             {
                             "POS_ROW", "POS_COL", "POS_COL_ALT", "DESIGNATION", "BIOSEQUENCE_TYPE",
                             "CLONEID", "REPORTER_USAGE", "SEQUENCE", "SECURE_SEQUENCE", "REPORTER_ID", "UNIGENEID", "GENENAME_UPPER", "CLASSID"
                             };
    }
  }

  /**
   * Builds the context menu items once. buildSpdScroller's right-click handler adds the chosen
   * ones to a table's popup. Each item sends its action command to this class's actionPerformed.
   */
  protected void setPopupMenu()
  {
    spotItem =  new JMenuItem("Spots Info for selected chip");
    spotItem.setActionCommand("ARRAYSPOTS");
    spotItem.addActionListener(this);

    barchartItem = new JMenuItem("Bar Chart", ImageIcons.getBarChartIcon());
    barchartItem.setActionCommand("BarChart");
    barchartItem.addActionListener(this);

    customizeItem = new JMenuItem("Customize Table");
    customizeItem.setActionCommand("CustomizeTable");
    customizeItem.addActionListener(this);

    exportItem = new JMenuItem("Export Spreadsheet Contents");
    exportItem.setActionCommand("ExportTable");
    exportItem.addActionListener(this);

    JMenuItem export_array_files_mi = new JMenuItem("Export Array Information Files");
    export_array_files_mi.setActionCommand(EXPORT_ARRAYTYPE_INFO);
    export_array_files_mi.addActionListener(this);

    // Submenu offered on the spot and comparison tables. Its items send the same commands as the
    // library buttons on the tool bar.
    libMenu = new JMenu("Library");  // popup menu
    JMenuItem geneLibItem =  new JMenuItem("Gene Library", ImageIcons.getGeneIcon());
    geneLibItem.setActionCommand("Gene_Library");
    geneLibItem.addActionListener(this);

    JMenuItem proteinLibItem =  new JMenuItem("Protein Library", ImageIcons.getProteinIcon());
    proteinLibItem.setActionCommand("Protein_Library");
    proteinLibItem.addActionListener(this);

    JMenu pathwayLibMenu= new JMenu("Pathway Library");
    JMenuItem keggLibItem =  new JMenuItem("KEGG", ImageIcons.getKeggIcon());
    keggLibItem.setActionCommand("TableToPathway");
    keggLibItem.addActionListener(this);

    JMenuItem pathartLibItem =  new JMenuItem("Path Art", ImageIcons.getPathartIcon());
    pathartLibItem.setActionCommand("PathArt");
    pathartLibItem.addActionListener(this);

    JMenuItem ingenuityLibItem =  new JMenuItem("Ingenuity", ImageIcons.getIngenuityIcon());
    ingenuityLibItem.setActionCommand("Ingenuity");
    ingenuityLibItem.addActionListener(this);

    JMenuItem genegoLibItem =  new JMenuItem("GeneGo MetaCore", ImageIcons.getGeneGoIcon());
    genegoLibItem.setActionCommand("Genego");
    genegoLibItem.addActionListener(this);

    JMenuItem kmLibItem =  new JMenuItem("Keymolnet", ImageIcons.getKeymolnetIcon());
    kmLibItem.setActionCommand("Keymolnet");
    kmLibItem.addActionListener(this);

    pathwayLibMenu.add(keggLibItem);
    pathwayLibMenu.add(pathartLibItem);
    pathwayLibMenu.add(ingenuityLibItem);
    pathwayLibMenu.add(genegoLibItem);

    JMenuItem goffaLibItem =  new JMenuItem("GOFFA Library", ImageIcons.getGOFFAIcon());
    goffaLibItem.setActionCommand("Goffa");
    goffaLibItem.addActionListener(this);

    JMenuItem homoLibItem =  new JMenuItem("Orthologene Library", ImageIcons.getHomoIcon());
    homoLibItem.setActionCommand("Orthologene_Library");
    homoLibItem.addActionListener(this);

    libMenu.add(geneLibItem);
    libMenu.add(proteinLibItem);
    libMenu.add(pathwayLibMenu);
    libMenu.add(homoLibItem);
    libMenu.add(goffaLibItem);
  }

  /**
   * Builds the area above the results: a tool bar of library buttons, all disabled because the
   * window opens on the summary tab, and a row with the array table's query and stop buttons,
   * customize, export, and the More Info and Link To combos. Requires tableScroller3 to be built
   * already.
   */
  protected void buildSelectPanel()
  {
    selectPanel = new JPanel();
    selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));

    JLabel moreLabel = new JLabel("More Info ...");
    moreCombo = new JComboBox();
    moreCombo.addItem("Select one --");
    String[] moreComboItems = LibraryUtils.getMoreItems();
    for (int i =0; i<moreComboItems.length; i++)
      moreCombo.addItem( moreComboItems[i]);
    // Both combos send their selection through actionPerformed. Commands ending in _GO work on the
    // single selected row of the spot or comparison table.
    moreCombo.setActionCommand("MORE_GO");
    moreCombo.addActionListener(this);
    moreCombo.setPreferredSize(new Dimension(110,25));
    // Disabled until the chip or comparison tab is chosen, because the array type table has no
    // gene columns to link from.
    moreCombo.setEnabled(false);

    JPanel morePanel = new JPanel();
    morePanel.add(moreLabel);
    morePanel.add(moreCombo);

    JLabel linkLabel = new JLabel("Link To  ...");
    linkCombo = new JComboBox();
    linkCombo.addItem("Select one --");

    String [] linkComboItems= LibraryUtils.getLinkItems();
    for (int i =0; i<linkComboItems.length; i++)
      linkCombo.addItem(linkComboItems[i]);
    linkCombo.setActionCommand("LINK_GO");
    linkCombo.addActionListener(this);
    linkCombo.setEnabled(false);

    morePanel.add(linkLabel);
    morePanel.add(linkCombo);

     JLabel exportLabel = new JLabel("Export for ...");
     exportCombo = new JComboBox();
     exportCombo.addItem("Select one --");
     exportCombo.addItem("All");
     exportCombo.addItem("Selected Rows");

    JButton customTableButton = new JButton("Customize Table");
    customTableButton.setActionCommand("CustomizeTable");
    customTableButton.addActionListener(this);

    JButton  reportMissingButton = new JButton("Report Missing Record");
    reportMissingButton.setActionCommand("ReportMissing");
    reportMissingButton.addActionListener(this);

    JButton export_btn = new JButton("Export");
    final JPopupMenu export_popup = new JPopupMenu("Export");

    // The popup toggles: a click while it is showing hides it instead of opening it again.
    export_btn.addActionListener(new ActionListener()
                                 {
                                   public void actionPerformed(ActionEvent ae)
                                   {
                                     if (!export_popup.isVisible())
                                       export_popup.show(export_btn, export_btn.getWidth() / 2, export_btn.getHeight());
                                     else
                                       export_popup.setVisible(false);
                                     }
                                   });

    JMenuItem export_spreadsheet_mi = new JMenuItem("Export Spreadsheet Contents...");
    export_spreadsheet_mi.setActionCommand("ExportTable");
    export_spreadsheet_mi.addActionListener(this);
    export_popup.add(export_spreadsheet_mi);

    // Add to the popup for this button
    JMenuItem export_arraytype_info_mi = new JMenuItem("Export Array Type Information...");
    export_arraytype_info_mi.setActionCommand(EXPORT_ARRAYTYPE_INFO);
    export_arraytype_info_mi.addActionListener(this);
    export_popup.add(export_arraytype_info_mi);

    JButton helpButton = new JButton("Help", ImageIcons.getHelpIcon());
    HelpAction help =  new HelpAction("About Library");
    helpButton.setActionCommand("library");
    helpButton.addActionListener(help);

    ppp = new JPanel();
    ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
    ppp.add(customTableButton);
    ppp.add(export_btn);
    ppp.add(morePanel);

    bbb = new JToolBar();
    if (tableScroller3 != null)
    {
      // move the query and stop buttons of the array type table to the front of the panel
      JToolBar bar = tableScroller3.getTable().getToolBar();

      // Adding a component to ppp takes it out of the tool bar. The stop button (index 1) is
      // inserted first and the query button (index 0) second, both at position 0, which leaves
      // query at 0 and stop at 1 as the swap code expects.
      ppp.add((JButton) bar.getComponentAtIndex(1), 0);
      ppp.add((JButton) bar.getComponentAtIndex(0), 0);
    }

    JButton geneLibButton = new JButton("Genes", ImageIcons.getGeneIcon());
    geneLibButton.setActionCommand("Gene_Library");
    geneLibButton.addActionListener(this);
    geneLibButton.setEnabled(false);

    JButton pathwayButton = new JButton("Pathways", ImageIcons.getPathwayIcon());
    pathwayButton.setEnabled(false);
    // Narrow arrow button that opens the same pathway popup as the Pathways button.
    JButton da_button = new JButton(ImageIcons.getDownArrowIcon());
    da_button.setPreferredSize(new Dimension(15, 28));
    da_button.setMaximumSize(new Dimension(15, 28));
    da_button.setMinimumSize(new Dimension(15, 28));
    da_button.revalidate();
    da_button.setEnabled(false);

    JLabel sep = new JLabel("");
    sep.setPreferredSize(new Dimension(10, 28));
    sep.setMaximumSize(new Dimension(10, 28));
    sep.setMinimumSize(new Dimension(10, 28));
    sep.revalidate();

    final JPopupMenu pathway_popup = new JPopupMenu("Pathway");
    // One listener shared by the Pathways and arrow buttons; it always anchors the popup under the
    // Pathways button.
    ActionListener popaction = new ActionListener()
                               {
                                 public void actionPerformed(ActionEvent ae)
                                 {
                                   if (!pathway_popup.isVisible())
                                     pathway_popup.show(pathwayButton, pathwayButton.getWidth() / 2, pathwayButton.getHeight());
                                   else
                                     pathway_popup.setVisible(false);
                                   }
                                 };

    da_button.addActionListener(popaction);
    pathwayButton.addActionListener(popaction);

    JMenuItem keggButton = new JMenuItem("KEGG", ImageIcons.getKeggIcon());
    keggButton.setActionCommand("TableToPathway");
    keggButton.addActionListener(this);
    pathway_popup.add(keggButton);

    JMenuItem pathartButton = new JMenuItem("PathArt", ImageIcons.getPathartIcon());
    pathartButton.setActionCommand("PathArt");
    pathartButton.addActionListener(this);
    pathway_popup.add(pathartButton);

    JMenuItem ingenuityButton = new JMenuItem("Ingenuity", ImageIcons.getIngenuityIcon());
    ingenuityButton.setActionCommand("Ingenuity");
    ingenuityButton.addActionListener(this);
    pathway_popup.add(ingenuityButton);

    JMenuItem genegoButton = new JMenuItem("GeneGo MetaCore", ImageIcons.getGeneGoIcon());
    genegoButton.setActionCommand("Genego");
    genegoButton.addActionListener(this);
    pathway_popup.add(genegoButton);

    JMenuItem kmButton = new JMenuItem("Keymolnet", ImageIcons.getKeymolnetIcon());
    kmButton.setActionCommand("Keymolnet");
    kmButton.addActionListener(this);

    JButton proteinLibButton = new JButton("Proteins", ImageIcons.getProteinIcon());
    proteinLibButton.setActionCommand("Protein_Library");
    proteinLibButton.addActionListener(this);
    proteinLibButton.setEnabled(false);

    JButton otherLibButton = new JButton("Orthologene", ImageIcons.getHomoIcon());
    otherLibButton.setActionCommand("Orthologene_Library");
    otherLibButton.addActionListener(this);
    otherLibButton.setEnabled(false);

    JButton goffaButton = new JButton("GOFFA", ImageIcons.getGOFFAIcon());
    goffaButton.setActionCommand("Goffa");
    goffaButton.addActionListener(this);
    goffaButton.setEnabled(false);

    JButton barchartButton = new JButton("BarChart", ImageIcons.getBarChartIcon());
    barchartButton.setActionCommand("BarChart");
    barchartButton.addActionListener(this);
    barchartButton.setEnabled(false);

    // Each JButton added here is switched on and off by the tab listener, which walks all of the
    // tool bar's components.
    bbb.add(geneLibButton);
    bbb.add(proteinLibButton);
    bbb.add(pathwayButton);
    bbb.add(da_button);
    bbb.add(sep);
    bbb.add(otherLibButton);
    bbb.add(goffaButton);

    bbb.add(barchartButton);
    bbb.add(helpButton);

    // set selectPanel

    JPanel b_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    b_panel.add(bbb);

    selectPanel.add(b_panel);
    selectPanel.add(ppp);
  }

  /**
   * Builds the left-hand tabs: Chip (pick an array, an id type and paste ids), Comparison (check
   * several arrays and compare them by an id type or draw a Venn diagram) and Summary (category
   * filters for the array type table), plus the message pane for missing ids. Reads arrayNameList
   * to fill the combo and the check boxes.
   */
  protected void buildSearchPanel()
  {
    JLabel chip_label = new JLabel("Load Chip Type:", ImageIcons.getCircle1Icon(), SwingConstants.LEFT);
    arrayCombo = new JComboBox();
    arrayCombo.addItem(SELECT_ALL);

    Iterator itt = arrayNameList.iterator();
    while (itt.hasNext())
    {
      String s = (String) itt.next();
      arrayCombo.addItem(s);
    }
    arrayCombo.setActionCommand("LoadChip");
    // The listener is added after the combo is filled, so the addItem calls do not fire LoadChip
    // while the window is being built.
    arrayCombo.addActionListener(this);

    JLabel sidLabel = new JLabel("Specify ID Type:", ImageIcons.getCircle2Icon(), SwingConstants.LEFT);
    gname_ck = new JRadioButton("GeneName");
    acc_ck = new JRadioButton("GenBankAcc");
    ref_ck = new JRadioButton("RefSeq");
    uni_ck = new JRadioButton("UnigeneID");
    loc_ck = new JRadioButton("EntrezGeneID");
    clon_ck = new JRadioButton("GEN_ID_MFR");
    spotid_ck = new JRadioButton("SpotID");
    title_ck = new JRadioButton("GeneTitle");
    swissac_ck = new JRadioButton("SwissProtAcc");
    swissetname_ck = new JRadioButton("SwissProtEntryName");
    offiCk = new JCheckBox("Official name only", true);

    // species check boxes for gene name searches
     hsCk = new JCheckBox("Hs", true);
     mmCk = new JCheckBox("Mm");
     rnCk = new JCheckBox("Rn");

    hsCk.setEnabled(false);
    mmCk.setEnabled(false);
    rnCk.setEnabled(false);
    offiCk.setEnabled(false);
    // Keeps the species boxes enabled only while gene name is the chosen id type; leaving gene
    // name also disables the official-name box.
    gname_ck.addChangeListener(new ChangeListener()
                               {
                                 public void stateChanged(ChangeEvent ae)
                                 {
                                   if (gname_ck.isSelected())
                                   {
                                     hsCk.setEnabled(true);
                                     mmCk.setEnabled(true);
                                     rnCk.setEnabled(true);
                                   }
                                   else
                                   {
                                     hsCk.setEnabled(false);
                                     mmCk.setEnabled(false);
                                     rnCk.setEnabled(false);
                                     offiCk.setEnabled(false);
                                   }
                                 }
                               });

     // Eight of the id choices share this group, so selecting one clears the others and
     // getSearchKey sees at most one of them selected.
     ButtonGroup group = new ButtonGroup();
     group.add(gname_ck);
     group.add(acc_ck);
     group.add(ref_ck);
     group.add(uni_ck);
     group.add(loc_ck);
     group.add(clon_ck);
     group.add(spotid_ck);
     group.add(swissac_ck);

     JPanel sidCheckPanel = new JPanel();
     sidCheckPanel.setLayout(new BoxLayout(sidCheckPanel, BoxLayout.Y_AXIS));

     JPanel s0 = new JPanel();
     s0.setLayout(new FlowLayout(FlowLayout.LEFT));
     s0.add(acc_ck);
     sidCheckPanel.add(s0);

     JPanel s00 = new JPanel();
     s00.setLayout(new FlowLayout(FlowLayout.LEFT));
     s00.add(ref_ck);
     sidCheckPanel.add(s00);


     JPanel s1 = new JPanel();
     s1.setLayout(new FlowLayout(FlowLayout.LEFT));
     s1.add(uni_ck);
     sidCheckPanel.add(s1);

     JPanel s2 = new JPanel();
     s2.setLayout(new FlowLayout(FlowLayout.LEFT));
     s2.add(loc_ck);
     sidCheckPanel.add(s2);

     JPanel s3 = new JPanel();
     s3.setLayout(new FlowLayout(FlowLayout.LEFT));
     s3.add(swissac_ck);
     sidCheckPanel.add(s3);

    JPanel s4 = new JPanel();
    s4.setLayout(new FlowLayout(FlowLayout.LEFT));
    s4.add(clon_ck);
    sidCheckPanel.add(s4);

    JPanel s41 = new JPanel();
    s41.setLayout(new FlowLayout(FlowLayout.LEFT));
    s41.add(spotid_ck);
    sidCheckPanel.add(s41);

    JPanel s5 = new JPanel();
    s5.setLayout(new FlowLayout(FlowLayout.LEFT));
    s5.add(gname_ck);
    s5.add(new JLabel("("));
    s5.add(offiCk);
    s5.add(new JLabel(")"));

    sidCheckPanel.add(s5);

    JPanel species_panel = new JPanel();
    species_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    species_panel.add(hsCk);
    species_panel.add(mmCk);
    species_panel.add(rnCk);

    sidCheckPanel.add(species_panel);

    JLabel enterLabel = new JLabel("Enter Searching Data:", ImageIcons.getCircle3Icon(), SwingConstants.LEFT);
    postArea = new JTextArea();
    postArea.setLineWrap(true);
    postArea.setWrapStyleWord(true);
    JScrollPane postScrollPane = new JScrollPane(postArea);
    postScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    postScrollPane.setPreferredSize(new Dimension(50, 250));
    postScrollPane.setMinimumSize(new Dimension(50, 100));
    JPanel postPanel = new JPanel();
    postPanel.setLayout(new BorderLayout());

    postPanel.add(postScrollPane, BorderLayout.CENTER);

    JButton searchIDButton = new JButton("Search");
    searchIDButton.setBackground(Color.pink);
    searchIDButton.setActionCommand("SearchID");
    searchIDButton.addActionListener(this);
    JPanel s_p = new JPanel();
    s_p.add(searchIDButton);

    gid_inresult_ck = new JCheckBox(" within result");
    s_p.add(gid_inresult_ck);

    JButton clearButton = new JButton(" Clear ");
    clearButton.setBackground(Color.green);
    clearButton.setActionCommand("Clear");
    clearButton.addActionListener(this);
    JPanel c_p = new JPanel();
    c_p.add(clearButton);

    JPanel searchButtonPanel = new JPanel();
    searchButtonPanel.setLayout(new BoxLayout(searchButtonPanel, BoxLayout.Y_AXIS));
    searchButtonPanel.add(s_p);
    searchButtonPanel.add(c_p);

    JPanel sp = new JPanel();
    sp.setLayout(new BoxLayout(sp, BoxLayout.Y_AXIS));

    JPanel p1 = new JPanel();
    p1.setLayout(new FlowLayout(FlowLayout.LEFT));
    p1.add(chip_label);
    sp.add(p1);

    JPanel p2 = new JPanel();
    p2.setLayout(new FlowLayout(FlowLayout.LEFT));
    p2.add(arrayCombo);
    sp.add(p2);

    JPanel p3 = new JPanel();
    p3.setLayout(new FlowLayout(FlowLayout.LEFT));
    p3.add(sidLabel);
    sp.add(p3);

    JPanel p0 = new JPanel();
    p0.setLayout(new FlowLayout(FlowLayout.LEFT));
    p0.add(sidCheckPanel);
    sp.add(p0);

    JPanel p4 = new JPanel();
    p4.setLayout(new FlowLayout(FlowLayout.LEFT));
    p4.add(enterLabel);
    sp.add(p4);

    sp.add(postPanel);

    JPanel searchIDPanel = new JPanel();
    searchIDPanel.setLayout(new BorderLayout());

    searchIDPanel.add(sp, BorderLayout.CENTER);
    searchIDPanel.add(searchButtonPanel, BorderLayout.SOUTH);

    //search array field
    JLabel arraylabel = new JLabel("Specify Array Type:", ImageIcons.getCircle1Icon(), SwingConstants.LEFT);
    JPanel arraylabel_panel = new JPanel();
    arraylabel_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    arraylabel_panel.add(arraylabel);

    // Each array name becomes a check box whose action command is the name itself; the comparison
    // commands later read the selected ones back in list order.
    listArrayCk = new ArrayList(arrayNameList.size());
    JPanel acp = new JPanel();
    acp.setLayout(new BoxLayout(acp, BoxLayout.Y_AXIS));
    Iterator it = arrayNameList.iterator();
    while (it.hasNext())
    {
      String s = (String) it.next();
      JCheckBox ch = new JCheckBox(s);
      ch.setActionCommand(s);
      ch.setAlignmentX(JInternalFrame.LEFT_ALIGNMENT);
      listArrayCk.add(ch);
      acp.add(ch);
    }

    JScrollPane acp_pane = new JScrollPane(acp);

    JLabel qo_label = new JLabel("Query Option: ", ImageIcons.getCircle2Icon(), SwingConstants.LEFT);
    JPanel qo_label_panel = new JPanel();
    qo_label_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    qo_label_panel.add(qo_label);

    JRadioButton andCh = new JRadioButton("AND", true);
    andCh.setActionCommand("AND");
    JRadioButton orCh = new JRadioButton("OR");
    orCh.setActionCommand("OR");

    // searchArrays reads the selected button's command and turns AND into SQL INTERSECT and OR
    // into UNION.
    andorGroup = new ButtonGroup();
    andorGroup.add(andCh);
    andorGroup.add(orCh);

    JPanel logicalPanel = new JPanel();
    logicalPanel.add(andCh);
    logicalPanel.add(orCh);

    JPanel arrayCheckPanel = new JPanel();
    arrayCheckPanel.setLayout(new BoxLayout(arrayCheckPanel, BoxLayout.Y_AXIS));
    arrayCheckPanel.add(arraylabel_panel);
    arrayCheckPanel.add(acp_pane);

    arrayCheckPanel.add(qo_label_panel);
    arrayCheckPanel.add(logicalPanel);

    arraylabel.setAlignmentX(0.75f);
    acp.setAlignmentX(0.75f);
    qo_label.setAlignmentX(0.9f);
    logicalPanel.setAlignmentX(0.5f);

    final JButton searchArrayButton = new JButton("Search");
    searchArrayButton.setBackground(Color.pink);
    searchArrayButton.addActionListener(this);

    final JPopupMenu search_popup = new JPopupMenu("Compare");
    // The button's press only shows the comparison popup; the popup items carry the SearchArrays_
    // commands that run the comparison.
    searchArrayButton.addActionListener(new ActionListener()
                                        {
                                          public void actionPerformed(ActionEvent ae)
                                          {
                                            if (!search_popup.isVisible())
                                              search_popup.show(searchArrayButton, searchArrayButton.getWidth() / 2, searchArrayButton.getHeight());
                                            else
                                              search_popup.setVisible(false);
                                            }
                                          });

    // The command text after the first underscore names the id column to compare on;
    // SearchArrays_refseq yields refseq, which searchArrays uppercases to REFSEQ.
    JMenuItem refseq_select_mi = new JMenuItem("By RefSeq");
    refseq_select_mi.setActionCommand("SearchArrays_refseq");
    refseq_select_mi.addActionListener(this);
    search_popup.add(refseq_select_mi);

    JMenuItem genebank_select_mi = new JMenuItem("By GeneBank(original) ");
    genebank_select_mi.setActionCommand("SearchArrays_genebankacc");
    genebank_select_mi.addActionListener(this);
    search_popup.add(genebank_select_mi);

    JMenuItem locus_select_mi = new JMenuItem("By EntrezGeneID");
    locus_select_mi.setActionCommand("SearchArrays_EntrezGeneID");
    locus_select_mi.addActionListener(this);
    search_popup.add(locus_select_mi);

    JMenuItem unigene_select_mi = new JMenuItem("By UnigeneId");

    unigene_select_mi.setActionCommand("SearchArrays_current_unigeneid");
    unigene_select_mi.addActionListener(this);
    search_popup.add(unigene_select_mi);

    array_inresult_ck = new JCheckBox(" within result");
    array_inresult_ck.setEnabled(false);
    JPanel bpanel = new JPanel();
    bpanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    bpanel.add(new JLabel("", ImageIcons.getCircle3Icon(), SwingConstants.LEFT));
    bpanel.add(array_inresult_ck);

    JButton vennButton = new JButton("VennDiagram");
    vennButton.setBackground(Color.yellow);
    final JPopupMenu venn_popup = new JPopupMenu("Compare");
    vennButton.addActionListener(new ActionListener()
                                 {
                                   public void actionPerformed(ActionEvent ae)
                                   {
                                     if (!venn_popup.isVisible())
                                       venn_popup.show(vennButton, vennButton.getWidth() / 2, vennButton.getHeight());
                                     else
                                       venn_popup.setVisible(false);
                                     }
                                   });


    // The text after the first underscore is uppercased to become the spot column of the diagram;
    // this item gives GEN_ID_MFR, which also requires the arrays to come from one vendor.
    JMenuItem mfrid_venn_mi = new JMenuItem("By Manufacture ID");
    mfrid_venn_mi.setActionCommand("VennDiagram_gen_id_mfr");
    mfrid_venn_mi.addActionListener(this);
    venn_popup.add(mfrid_venn_mi);

    JMenuItem refseq_venn_mi = new JMenuItem("By RefSeq");
    refseq_venn_mi.setActionCommand("VennDiagram_refseq");
    refseq_venn_mi.addActionListener(this);
    venn_popup.add(refseq_venn_mi);

    JMenuItem genebank_venn_mi = new JMenuItem("By GeneBank(original) ");
    genebank_venn_mi.setActionCommand("VennDiagram_genebankacc");
    genebank_venn_mi.addActionListener(this);
    venn_popup.add(genebank_venn_mi);

    JMenuItem locus_venn_mi = new JMenuItem("By EntrezGeneID");
    locus_venn_mi.setActionCommand("VennDiagram_EntrezGeneID");
    locus_venn_mi.addActionListener(this);
    venn_popup.add(locus_venn_mi);

    JMenuItem unigene_venn_mi = new JMenuItem("By UnigeneId");
    unigene_venn_mi.setActionCommand("VennDiagram_current_unigeneid");
    unigene_venn_mi.addActionListener(this);
    venn_popup.add(unigene_venn_mi);

    JButton clearArrayButton = new JButton(" Clear ");
    clearArrayButton.setBackground(Color.green);
    clearArrayButton.setActionCommand("ClearArray");
    clearArrayButton.addActionListener(this);
    JPanel ca_p = new JPanel();
    ca_p.add(clearArrayButton);

    ca_p.add(vennButton);
    JPanel searchArrayButtonPanel = new JPanel();
    searchArrayButtonPanel.setLayout(new BoxLayout(searchArrayButtonPanel, BoxLayout.Y_AXIS));
    searchArrayButtonPanel.add(bpanel);
    searchArrayButtonPanel.add(ca_p);

    JPanel searchArrayPanel = new JPanel();
    searchArrayPanel.setLayout(new BorderLayout());
    searchArrayPanel.add(arrayCheckPanel, BorderLayout.CENTER);
    searchArrayPanel.add(searchArrayButtonPanel, BorderLayout.SOUTH);

    JPanel summaryPanel = new JPanel();
    summaryPanel.setLayout(new BorderLayout());

     JPanel mfr_p = new JPanel();
     mfr_p.setLayout(new BoxLayout(mfr_p, BoxLayout.Y_AXIS));
     mfr_p.setBorder(new TitledBorder(BorderFactory.createLineBorder(Color.gray), "Manufature"));

     JRadioButton abi_ck = new JRadioButton("ABI                      ");
     JRadioButton affy_ck = new JRadioButton("Affymetrix                      ");
     JRadioButton agilent_ck = new JRadioButton("Agilent                      ");
     JRadioButton clone_ck = new JRadioButton("CloneTech");
     JRadioButton gehc_ck = new JRadioButton("GEHC");
     JRadioButton mwg_ck = new JRadioButton("MWG");
     JRadioButton resgen_ck = new JRadioButton("ResGen");
     JRadioButton other_mfr_ck = new JRadioButton("Others");

     mfr_p.add(abi_ck);
     mfr_p.add(affy_ck);
     mfr_p.add(agilent_ck);
     mfr_p.add(clone_ck);
     mfr_p.add(gehc_ck);
     mfr_p.add(mwg_ck);
     mfr_p.add(resgen_ck);
     mfr_p.add(other_mfr_ck);

     JPanel species_p = new JPanel();
     species_p.setLayout(new BoxLayout(species_p, BoxLayout.Y_AXIS));
     species_p.setBorder(new TitledBorder(BorderFactory.createLineBorder(Color.gray), "Species"));

     JRadioButton human_ck = new JRadioButton("Human                           ");
     JRadioButton mouse_ck = new JRadioButton("Mouse");
     JRadioButton rat_ck = new JRadioButton("Rat");
     JRadioButton bact_ck = new JRadioButton("Bacteria");
     JRadioButton others_ck = new JRadioButton("Others");

     species_p.add(human_ck);
     species_p.add(mouse_ck);
     species_p.add(rat_ck);
     species_p.add(bact_ck);
     species_p.add(others_ck);

     JPanel channel_p = new JPanel();
     channel_p.setLayout(new BoxLayout(channel_p, BoxLayout.Y_AXIS));
     channel_p.setBorder(new TitledBorder(BorderFactory.createLineBorder(Color.gray), "Channels"));

     JRadioButton one_ck = new JRadioButton("One channel                 ");
     JRadioButton two_ck = new JRadioButton("Two channels");

     channel_p.add(one_ck);
     channel_p.add(two_ck);

     JRadioButton all_ck = new JRadioButton("All", true);
     JRadioButton nctr_ck = new JRadioButton("NCTR customized");

     JPanel co_p = new JPanel();
     co_p.setLayout(new BoxLayout(co_p, BoxLayout.Y_AXIS));
     co_p.setBorder(new TitledBorder(BorderFactory.createLineBorder(Color.gray), "ArrayType"));

     JRadioButton o_ck = new JRadioButton("Oligo array                   ");
     JRadioButton c_ck = new JRadioButton("cDNA array");
     co_p.add(o_ck);
     co_p.add(c_ck);

     JPanel platform_p = new JPanel();
     platform_p.setLayout(new BoxLayout(platform_p, BoxLayout.Y_AXIS));
     platform_p.setBorder(new TitledBorder(BorderFactory.createLineBorder(Color.gray), "Platform"));

     JRadioButton micro_array_ck = new JRadioButton("MicroArray                  ");
     JRadioButton ipi_array_ck = new JRadioButton("Proteomics");
     JRadioButton metab_array_ck = new JRadioButton("Metabolomics");

     platform_p.add(micro_array_ck);
     platform_p.add(ipi_array_ck);
     platform_p.add(metab_array_ck);

     // All category radio buttons across the sub-panels share one group, so only one category
     // filter can be active; each sends a CATEGORY_ command that sets filter level 1 of the array
     // type table.
     ButtonGroup cbg = new ButtonGroup();
     cbg.add(micro_array_ck);
     cbg.add(ipi_array_ck);
     cbg.add(metab_array_ck);
     cbg.add(o_ck);
     cbg.add(c_ck);
     cbg.add(all_ck);
     cbg.add(nctr_ck);
     cbg.add(one_ck);
     cbg.add(two_ck);
     cbg.add(human_ck);
     cbg.add(mouse_ck);
     cbg.add(rat_ck);
     cbg.add(bact_ck);
     cbg.add(others_ck);
     cbg.add(abi_ck);
     cbg.add(affy_ck);
     cbg.add(agilent_ck);
     cbg.add(clone_ck);
     cbg.add(gehc_ck);
     cbg.add(resgen_ck);
     cbg.add(mwg_ck);
     cbg.add(other_mfr_ck);

     micro_array_ck.setActionCommand("CATEGORY_MICROARRAY");
     micro_array_ck.addActionListener(this);
     ipi_array_ck.setActionCommand("CATEGORY_IPIPROTEIN");
     ipi_array_ck.addActionListener(this);
     metab_array_ck.setActionCommand("CATEGORY_METABOLITE");
     metab_array_ck.addActionListener(this);

     o_ck.setActionCommand("CATEGORY_OLIGO");
     o_ck.addActionListener(this);
     c_ck.setActionCommand("CATEGORY_CDNA");
     c_ck.addActionListener(this);

     all_ck.setActionCommand("CATEGORY_ALL");
     all_ck.addActionListener(this);
     nctr_ck.setActionCommand("CATEGORY_NCTR");
     nctr_ck.addActionListener(this);

     one_ck.setActionCommand("CATEGORY_ONE");
     one_ck.addActionListener(this);
     two_ck.setActionCommand("CATEGORY_TWO");
     two_ck.addActionListener(this);

     human_ck.setActionCommand("CATEGORY_HUMAN");
     human_ck.addActionListener(this);
     mouse_ck.setActionCommand("CATEGORY_MOUSE");
     mouse_ck.addActionListener(this);
     rat_ck.setActionCommand("CATEGORY_RAT");
     rat_ck.addActionListener(this);
     others_ck.setActionCommand("CATEGORY_OTHERS");

     bact_ck.setActionCommand("CATEGORY_BACTERIA");
     bact_ck.addActionListener(this);
     others_ck.addActionListener(this);

     abi_ck.setActionCommand("CATEGORY_ABI");
     abi_ck.addActionListener(this);
     affy_ck.setActionCommand("CATEGORY_AFFY");
     affy_ck.addActionListener(this);
     agilent_ck.setActionCommand("CATEGORY_AGILENT");
     agilent_ck.addActionListener(this);

     gehc_ck.setActionCommand("CATEGORY_GEHC");
     gehc_ck.addActionListener(this);
     clone_ck.setActionCommand("CATEGORY_CLONETECH");
     clone_ck.addActionListener(this);
     resgen_ck.setActionCommand("CATEGORY_RESGEN");
     resgen_ck.addActionListener(this);
     mwg_ck.setActionCommand("CATEGORY_MWG");
     mwg_ck.addActionListener(this);
     other_mfr_ck.setActionCommand("CATEGORY_OTHER_MFR");
     other_mfr_ck.addActionListener(this);

     JPanel category_p = new JPanel();
     category_p.setLayout(new BoxLayout(category_p, BoxLayout.Y_AXIS));
     category_p.add(all_ck);
     category_p.add(nctr_ck);
     category_p.add(platform_p);
     category_p.add(mfr_p);
     category_p.add(species_p);
     category_p.add(channel_p);
     category_p.add(co_p);

    JLabel catelabel = new JLabel("Specify Category for Array Type:", ImageIcons.getCircle1Icon(), SwingConstants.LEFT);
    JPanel cate_panel = new JPanel();
    cate_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
    cate_panel.add(catelabel);
    summaryPanel.add(cate_panel, BorderLayout.NORTH);
    summaryPanel.add(category_p, BorderLayout.CENTER);

    chipTabbedPane = new JTabbedPane();
    chipTabbedPane.add("Chip", searchIDPanel);
    chipTabbedPane.add("Comparison", searchArrayPanel);
    chipTabbedPane.add("Summary",summaryPanel);
    // Selected before the change listener is attached, so the listener does not fire now.
    // tableName already starts as ARRAYTYPE to match this tab.
    chipTabbedPane.setSelectedIndex(2); // start with the summary (array type) tab

    chipTabbedPane.addChangeListener(new ChangeListener()
                                     {
                                       public void stateChanged(ChangeEvent ie)
                                       {
                                         // Tab 0 shows the SPOT table, tab 1 the LOCUSALL
                                         // comparison table and tab 2 the ARRAYTYPE table. A swap
                                         // happens only when tableName names a different table, so
                                         // selecting the same tab again changes nothing.
                                         int i = chipTabbedPane.getSelectedIndex();
                                         // switch the result table to the one belonging to the selected tab
                                         Component[] comps = bbb.getComponents();
                                         if (i == 0)
                                         {
                                           if (tableName.equals("LOCUSALL") || tableName.equals("ARRAYTYPE"))
                                           {
                                             // Takes out the table scroller at index 1 before the
                                             // spot scroller is added, keeping selectPanel at
                                             // index 0.
                                             resultPanel.remove(1);
                                             resultPanel.add(tableScroller, BorderLayout.CENTER);
                                             tableName = "SPOT";
                                             resultPanel.revalidate();
                                             resultPanel.repaint();
                                             if (ppp != null)
                                             {
                                               // Index 1 is removed before index 0 so that the
                                               // second removal still reaches the first button; in
                                               // the other order the second call would remove a
                                               // different component.
                                               ppp.remove(1);
                                               ppp.remove(0);
                                               ppp.add(spotStopButton, 0);
                                               ppp.add(spotQueryButton, 0);
                                               ppp.repaint();
                                             }
                                           }

                                           // turn on 'More Info' and 'Link To'
                                           moreCombo.setEnabled(true);
                                           linkCombo.setEnabled(true);
                                           for (int j = 0; j < comps.length; j++)
                                             if (comps[j] instanceof JButton)
                                               ( (JButton) comps[j]).setEnabled(true);
                                           }
                                         else if (i == 1)
                                         {
                                           if (tableName.equals("SPOT") || tableName.equals("ARRAYTYPE"))
                                           {
                                             resultPanel.remove(1);
                                             resultPanel.add(tableScroller2, BorderLayout.CENTER);
                                             tableName = "LOCUSALL";
                                             resultSpd2.revalidate();
                                             if (ppp != null)
                                             {
                                               ppp.remove(1);
                                               ppp.remove(0);
                                               ppp.add(locusStopButton, 0);
                                               ppp.add(locusQueryButton, 0);
                                               ppp.repaint();
                                             }
                                           }
                                           moreCombo.setEnabled(true);
                                           linkCombo.setEnabled(true);
                                           for (int j = 0; j < comps.length; j++)
                                             if (comps[j] instanceof JButton)
                                               ( (JButton) comps[j]).setEnabled(true);
                                           }
                                         else if (i == 2)
                                         {
                                           if (tableName.equals("SPOT") || tableName.equals("LOCUSALL"))
                                           {
                                             resultPanel.remove(1);
                                             resultPanel.add(tableScroller3, BorderLayout.CENTER);
                                             tableName = "ARRAYTYPE";
                                             resultSpd3.revalidate();
                                             if (ppp != null)
                                             {
                                               ppp.remove(1);
                                               ppp.remove(0);
                                               ppp.add(arrayStopButton, 0);
                                               ppp.add(arrayQueryButton, 0);
                                               ppp.repaint();
                                             }
                                           }
                                           // turn off 'More Info' and 'Link To'
                                           moreCombo.setEnabled(false);
                                           linkCombo.setEnabled(false);
                                           for (int j = 0; j < comps.length; j++)
                                             if (comps[j] instanceof JButton)
                                               ( (JButton) comps[j]).setEnabled(false);
                                         }

                                         // Revalidates from the button row up to the frame so that
                                         // the swapped components are laid out and painted.
                                         ppp.revalidate();
                                         ppp.repaint();
                                         resultPanel.revalidate();
                                         resultPanel.repaint();
                                         splitPane.revalidate();
                                         splitPane.repaint();
                                         inframe.validate();
                                         inframe.repaint();

                                         }
                                       });

    // message pane, lists the search ids that were not found
    messageEditorPane = new JEditorPane();
    // Rendered as HTML; queryFinished replaces its text with the missing-id message after each
    // spot or locus query.
    messageEditorPane.setEditable(false);
    messageEditorPane.setContentType("text/html");
    JScrollPane messageScrollPane = new JScrollPane(messageEditorPane);
    messageScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    messageScrollPane.setPreferredSize(new Dimension(50, 50));

    message = "<HTML>Library Messages:  </HTML>";
    messageEditorPane.setText(message);

    searchPanel = new JPanel();
    searchPanel.setLayout(new BorderLayout());

    JSplitPane split_pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                           chipTabbedPane, messageScrollPane);
    
    searchPanel.add(split_pane);
  }

  /**
   * Wraps a SELECT in a TableEdit on a connection from connHandler and sorts it into LOCUSALL,
   * ARRAYTYPE or SPOT by substrings of the SQL. It records the columns and the query and stop
   * buttons, adds mouse and query listeners, and then hides columns. On an SQL error it shows a
   * dialog and returns null, so callers that chain getTable() need it to succeed.
   */
  protected TableEditScroller buildSpdScroller(String sql_name,
      boolean launch_query)
  {
    try
    {
      TableEdit te = new TableEdit(sql_name, "Chip Library" ,
                                   new ConnectAbility(connHandler.getConnection()
          , connStr));
      TableEditScroller tableScroller = new TableEditScroller(te);
      
      te.setPageSize(pageSize);

      // Asks the table to count all rows of its result set as well as fetching the first page.
      te.setShouldCountTotalRecordsInResultSet(true);

      JToolBar bar = te.getToolBar();

      String sql_table = "";

      // The trailing space matches a table name followed by an alias. Comparison queries that join
      // a scratch table to LOCUSALL or LOCUSALLACC land here too. Any other SQL, including every
      // spot search, is treated as SPOT.
      if ( (sql_name.indexOf("LOCUSALL ") != -1) || (sql_name.indexOf("LOCUSALLACC ") != -1))
      {
        sql_table = "LOCUSALL";

        if (allLocusColMap == null)
        {
          allLocusColMap = new HashMap(20);
        }
        // The locus map is refilled on each build and so also picks up the extra leading Common_
        // column of comparison queries. Hidden columns are still present at this point, because
        // setHideColMap runs at the end.
        setAllColMap(allLocusColMap, te);
        // Tool bar index 0 holds the query button and index 1 the stop button; the tab and rebuild
        // code moves these pairs into ppp.
        locusStopButton = (JButton) bar.getComponentAtIndex(1);
        locusQueryButton = (JButton) bar.getComponentAtIndex(0);
      }
      else if (sql_name.indexOf("FROM ARRAYTYPE") != -1)
      {
        sql_table = "ARRAYTYPE";

        if (allArrayColMap == null)
        {
          allArrayColMap = new HashMap(20);
          // Filled only when the map is first created; later array type builds keep the entries
          // from the first table.
          setAllColMap(allArrayColMap, te);
        }
        arrayStopButton = (JButton) bar.getComponentAtIndex(1);
        arrayQueryButton = (JButton) bar.getComponentAtIndex(0);
      }
      else //should be   SPOT
      {
        sql_table = "SPOT";

        if (allColMap == null)
        {
          allColMap = new HashMap(20);
          // Filled only when the map is first created; rebuilt spot tables are then read through
          // these entries' model indexes.
          setAllColMap(allColMap, te);
        }
        spotStopButton = (JButton) bar.getComponentAtIndex(1);
        spotQueryButton = (JButton) bar.getComponentAtIndex(0);
      }

      te.addMouseListener(new MouseAdapter()
                          {
        public void mouseClicked(MouseEvent me)
        {
          if (SwingUtilities.isRightMouseButton(me))
          {
            JPopupMenu popup = te.getMainContextMenu();
            if (popup != null)
            {
              // The array type table's popup gets the item that loads spots. The other two get the
              // library menu and, outside stand-alone mode, the bar chart, plus viewer marking and
              // gene list creation when the chip tab is selected. Customize and export are added
              // in every case.
              if (sql_name.indexOf("FROM ARRAYTYPE") != -1)
              {
                popup.add(spotItem);
              }
              else
              {
                popup.add(libMenu);
                if (!isStandAlone)
                {
                  popup.add(barchartItem);
                  int i = chipTabbedPane.getSelectedIndex();
                  if (i == 0)
                  {
                    JMenuItem viewer_item = new JMenuItem("Mark selected spots in open viewers",
                                                          ImageIcons.getViewerIcon());
                    viewer_item.setActionCommand("MarkInViewer");
                    viewer_item.addActionListener(ChipLibraryTableAction.this);
                    popup.add(viewer_item);

                    JMenuItem save_genelist_item = new JMenuItem("Create Gene List with Selections");
                    save_genelist_item.setActionCommand("CreateGeneList");
                    save_genelist_item.addActionListener(ChipLibraryTableAction.this);
                    popup.add(save_genelist_item);
                  }
                }
              }

              popup.add(customizeItem);
              popup.add(exportItem);

              popup.show( (Component)
                         me.getSource(), me.getX(), me.getY());
            }
          }
          else if (me.getClickCount() == 2)
          {
            // A double-click on any of the three tables calls loadArray, which reads the selection
            // of the array type table.
            loadArray();
          }
        }
      });

      te.addQueryListener(new QueryListener()
                       {
        public void queryStarted(QueryEvent qe)
        {
          inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        public void queryFailed(QueryEvent qe)
        {
          inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        public void queryInterrupted(QueryEvent qe)
        {
          inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        // Restores the cursor. For spot and locus results it works out which searched ids were not
        // returned and shows them in the message pane. The array type table stops right after the
        // cursor is reset.
        public void queryFinished(QueryEvent qe)
        {
          String sqll = ( (DefaultDatabaseTableModel) te.getModel()).getCompleteQueryString();

          inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          if (sql_name.indexOf("FROM ARRAYTYPE") != -1)
            return;

          String totalnum_msg = "";

          // searchList stays null until the first search, so plain chip loads before any search
          // show whatever missingList held from before.
          if (directSearch && (searchList != null))
          {
            if (tableName.equals("SPOT"))
            {
              missingList = getMissingList(allColMap, tableScroller.getTable());
            }
            else if (tableName.equals("LOCUSALL"))
            {
              missingList = getMissingList(allLocusColMap, tableScroller2.getTable());
            }
          }

          message = getMissingMessage(missingList);
          message = "<HTML>Message: " + totalnum_msg + message + " </HTML>";

          messageEditorPane.setText(message);

          messageEditorPane.repaint();

          // Only a query text containing FROM LOCUSALL prints the first row's gene name to the
          // console; comparison queries start their FROM clause with a scratch table and skip
          // this.
          if ( (sql_name.indexOf("FROM LOCUSALL") != -1) && allLocusColMap.containsKey("GENENAME"))
          {
            TableColumn tc = (TableColumn) allLocusColMap.get("GENENAME");

            if (tc != null)
            {
              int gen_ix = tc.getModelIndex();
              if (gen_ix != -1)
              {
                Object o = te.getModel().getValueAt(te.getFirstDataRowIndex(), gen_ix);
                if (o != null)
                  System.out.println(" the first data row genenmae = " + o.toString());
              }
            }
          }
        }

        public void recordCountingFinished(QueryEvent qe)
        {
        }

                       });

      // Only the initial array type table passes true; the other callers add the scroller to the
      // panel first and launch the query afterwards.
      if (launch_query)
      {
        te.launchQuery();
      }

      // hide the default (or previously hidden) columns of this table
      setHideColMap(sql_table, te);

      te.revalidate();
      te.repaint();

      return tableScroller;
    }
    catch (SQLException sqle)
    {
      JOptionPane.showMessageDialog(inframe,
                                    "sql loading error " + sqle.getMessage(),
                                    "SQL Error",
                                    JOptionPane.INFORMATION_MESSAGE);
      return null;
    }
  }

  /**
   * The first call for a table hides its default list and creates its map. Later calls rehide
   * every name already in the map, including columns the user hid in customizeTable. hideColumn
   * stores the new table's TableColumn under the same key, and put on an existing key does not
   * invalidate the key-set iterator. LOCUSALLACC shares the LOCUSALL map.
   */
  protected void setHideColMap(String table_name, TableEdit te)
  {
    if (table_name.equals("SPOT"))
    {
      if (hidenColMap == null)
      {
        hidenColMap = new HashMap(20);
        for (int i = 0; i < SPOT_DEFAULT_HIDECOL.length; i++)
          hideColumn(hidenColMap, SPOT_DEFAULT_HIDECOL[i], te);
      }
      else // hide the columns hidden before
      {
        Iterator it = hidenColMap.keySet().iterator();
        while (it.hasNext())
        {
          String it_str = (String) it.next();
          hideColumn(hidenColMap, it_str, te);
        }
      }
    }
    else if (table_name.equals("LOCUSALL") || table_name.equals("LOCUSALLACC"))
    {
      if (hidenLocusColMap == null)
      {
        hidenLocusColMap = new HashMap(20);
        for (int i = 0; i < LOCUSALL_DEFAULT_HIDECOL.length; i++)
          hideColumn(hidenLocusColMap, LOCUSALL_DEFAULT_HIDECOL[i], te);
      }
      else
      {
        Iterator it = hidenLocusColMap.keySet().iterator();
        while (it.hasNext())
        {
          String it_str = (String) it.next();
          hideColumn(hidenLocusColMap, it_str, te);
        }
      }
    }
    else if (table_name.equals("ARRAYTYPE"))
    {
      if (hidenArrayColMap == null)
      {
        hidenArrayColMap = new HashMap(20);
        for (int i = 0; i < ARRAYTYPE_DEFAULT_HIDECOL.length; i++)
          hideColumn(hidenArrayColMap, ARRAYTYPE_DEFAULT_HIDECOL[i], te);
      }
      else
      {
        Iterator it = hidenArrayColMap.keySet().iterator();
        while (it.hasNext())
        {
          String it_str = (String) it.next();
          hideColumn(hidenArrayColMap, it_str, te);
        }
      }
    }
  }

  /**
   * Maps each column's header text to its TableColumn, walking the column model from the last
   * index down to the first. With duplicate headers the lowest index wins, because it is written
   * last.
   */
  private void setAllColMap(HashMap map, TableEdit te)
  {
    TableColumnModel col_model = te.getColumnModel();
    for (int cix = col_model.getColumnCount() - 1; cix >= 0; cix--)
    {
      TableColumn tab_col = col_model.getColumn(cix);
      String col_header = col_model.getColumn(cix).getHeaderValue().toString();
      map.put(col_header, tab_col);
    }
  }

  /**
   * Starts from a copy of searchList and removes every value found in the searchKey column,
   * compared as strings. With no result rows, an unknown key column or an empty column, every
   * searched id counts as missing. Example: typed A B C is stored as [C, B, A]; rows holding A and
   * C leave [B]. The final reverse restores typed order, but the zero-row return skips it.
   */
  private ArrayList getMissingList(HashMap all_map, TableEdit te)
  {
    ArrayList missing_list = new ArrayList(searchList);
    int row_count = te.getRowCount();
    if (row_count == 0)
    {
      return missing_list;
    }

    ArrayList return_list = new ArrayList(row_count);

    if ( (all_map != null) && (searchList != null) && (searchList.size() > 0) && (searchKey != null))
    {
      if (all_map.containsKey(searchKey))
      {
        TableColumn tc = (TableColumn) all_map.get(searchKey);

        if (tc != null)
        {
          int gen_ix = tc.getModelIndex();
          if (gen_ix != -1)
          {
            for (int i = 0; i < row_count; i++)
            {
              String s = null;
              Object o = te.getModel().getValueAt(i, gen_ix);
              if (o != null)
                s = o.toString();

              if ( (s != null) && (s.length() > 0))
              {
                return_list.add(s);
              }
            }
          }
        }
      }

      if (return_list.size() <= 0)
        return missing_list;

      // removeAll drops every copy of a found id, so an id typed twice and found once is not
      // reported at all.
      if (missing_list.removeAll(return_list)) // keep only the ids not found
      {
        System.out.println("searchlist remove returnlist = missing list size =" + missing_list.size());
      }
    }

    if ( (missing_list != null) && (missing_list.size() > 0))
      Collections.reverse(missing_list);

    return missing_list;
  }

  /**
   * Lists each searched id in searchList order with a red cross if it is in missing_list and a
   * green check otherwise, and shows the list in a modal dialog. Does nothing when no search has
   * been made.
   */
  private void popupMissingList(ArrayList missing_list)
  {
    if ( (searchList == null) || (searchList.size() < 1))
    {
      return;
    }

    JTextPane geneIdsInputArea = new JTextPane();
    Document doc = geneIdsInputArea.getDocument();
    try
    {
      doc.remove(0, doc.getLength());
      Iterator it = searchList.iterator();
      while (it.hasNext())
      {
        String gene = (String) it.next();
        if (missing_list.contains(gene))
        {
          // Moves the caret to the end before each icon, because insertIcon places the icon at the
          // caret rather than at the end of the document.
          geneIdsInputArea.setCaretPosition(doc.getLength());
          geneIdsInputArea.insertIcon(ImageIcons.getSmallRedXIcon());
          doc.insertString(doc.getLength(), "  ", null);
          doc.insertString(doc.getLength(), gene, null);
        }
        else
        {
          geneIdsInputArea.setCaretPosition(doc.getLength());
          geneIdsInputArea.insertIcon(ImageIcons.getSmallGreenCheckIcon());
          doc.insertString(doc.getLength(), "  ", null);
          doc.insertString(doc.getLength(), gene, null);
        }
        doc.insertString(doc.getLength(), "\n", null);
      }
    }
    catch (BadLocationException ble)
    {
      System.err.println(ble);
    }

    JScrollPane scrollPane = new JScrollPane(geneIdsInputArea);
    scrollPane.setBorder( (BorderFactory.createTitledBorder(
        BorderFactory.createEtchedBorder(), "List of genes for comparing result",
        TitledBorder.CENTER, TitledBorder.TOP)));
    scrollPane.setPreferredSize(new Dimension(300, 500));

    JLabel found_label = new JLabel(" found in GeneLibrary ",
                                    ImageIcons.getSmallGreenCheckIcon(),
                                    SwingConstants.LEFT);
    JLabel notfound_label = new JLabel(" not found in GeneLibrary ",
                                       ImageIcons.getSmallRedXIcon(),
                                       SwingConstants.LEFT);

    JPanel lp = new JPanel();
    lp.setLayout(new BoxLayout(lp, BoxLayout.Y_AXIS));
    lp.add(found_label);
    lp.add(notfound_label);

    JPanel p = new JPanel();
    p.setLayout(new BorderLayout());
    p.add(scrollPane, BorderLayout.CENTER);
    p.add(lp, BorderLayout.SOUTH);

    JOptionPane.showMessageDialog(inframe, p, "Comparing result",
                                  JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * Dispatches on the action command. The branches are tested in order and the first match wins,
   * so the startsWith and endsWith tests must not catch commands meant for a later branch. A null
   * event returns at once.
   */
  public void actionPerformed(ActionEvent ae)
  {
    if (ae == null)
    {
      return;
    }

    String action = ae.getActionCommand();
    System.out.println("actionPerformed:" + action);

    if (action.equals("Clear"))
    {
      postArea.setText("");
      messageEditorPane.setText("");
    }

    else if (action.equals("ClearArray"))
    {
      // Unchecks every array box on the comparison tab and clears the message pane; the comparison
      // table itself is left as it is.
      Iterator it = listArrayCk.iterator();
      while (it.hasNext())
      {
        JCheckBox ck = (JCheckBox) it.next();
        if (ck.isSelected())
          ck.setSelected(false);
        ck.revalidate();
        ck.repaint();
      }
      messageEditorPane.setText("");
    }

    else if (action.equals("LoadChip"))
    {
      // Reached from the combo and from loadArray; it rebuilds the spot table for the chosen array
      // and launches its query.
      String array_name = arrayCombo.getSelectedItem().toString();
      String sPlatform=(String)arrayNameTypeList.get(array_name);

    spotCols = getSqlColumns(qualifyFields("l", SPOT_DEFAULT_COLS), qualifyFields("l", SPOT_DEFAULT_HIDECOL));

    // A platform other than proteomics or metabolomics, or a name missing from the map such as the
    // select-all entry, keeps the default spot list.
    if(sPlatform!=null)
    {
    	if(sPlatform.equalsIgnoreCase(ArrayTypeImportWizard.PLATFORM.Proteomics.toString()))
    	{
        spotCols = getSqlColumns(qualifyFields("l", SPOT_DEFAULT_COLS_Proteomics), qualifyFields("l", SPOT_DEFAULT_HIDECOL));
    	}
    	else if(sPlatform.equalsIgnoreCase(ArrayTypeImportWizard.PLATFORM.Metabolomics.toString()))
    	{
        spotCols = getSqlColumns(qualifyFields("l", SPOT_DEFAULT_COLS_Metabolomics), qualifyFields("l", SPOT_DEFAULT_HIDECOL));
    	}
    }
      String filter = "";
      if (array_name.equals(SELECT_ALL))
      {
        filter = " 1=1 ";
        this.loadAll = true;
      }
      else
      {
        // Single quotes in the name are doubled for the SQL literal, so a'b becomes 'a''b' in the
        // filter.
        filter = new StringBuilder(" l.arraytypename='")
            .append(array_name.replace("'", "''"))
            .append("' ").toString();
        this.loadAll = false;
      }

      String sql = new StringBuilder(" SELECT ")
          .append(spotCols)
          .append(" FROM SPOT l WHERE ")
          .append(filter)
          .toString();

      // The old scroller leaves index 1 and the new one is added back in the center; the new
      // table's query and stop buttons then replace the pair in ppp.
      resultPanel.remove(1);
      tableScroller = buildSpdScroller(sql, false);
      resultSpd = tableScroller.getTable();
      resultPanel.add(tableScroller, BorderLayout.CENTER);
      resultPanel.revalidate();
      resultPanel.repaint();
      resultSpd.revalidate();

      if (ppp != null)
      {
        ppp.remove(1);
        ppp.remove(0);
        ppp.add(spotStopButton, 0);
        ppp.add(spotQueryButton, 0);
        ppp.repaint();
      }

      System.out.println("launch query on resultspd");
      resultSpd.launchQuery();
    }
    else if (action.equals("SearchID"))
    {
      // searchKey and searchList are set before doSearch so that the query listener can work out
      // the missing ids when the results arrive.
      searchKey = getSearchKey();
      searchList = getSearchList();
      doSearch(searchKey, searchList);
    }
    else if (action.startsWith("SearchArrays"))
    {
      // Takes the text after the first underscore; SearchArrays_current_unigeneid gives
      // current_unigeneid, which searchArrays uppercases to CURRENT_UNIGENEID.
      String by_id = action.substring(action.indexOf("_") + 1);

      String arrays = "";
      Iterator it = listArrayCk.iterator();
      ArrayList sel_arrays = new ArrayList();
      while (it.hasNext())
      {
        JCheckBox ck = (JCheckBox) it.next();
        if (ck.isSelected())
        {
          arrays = arrays + ", " + ck.getActionCommand();
          sel_arrays.add(ck.getActionCommand());
        }
      }
      // A comparison needs at least two checked arrays; fewer gives a message and nothing else.
      if (sel_arrays.size() < 2)
      {
        JOptionPane.showMessageDialog(inframe, "Please selected two arraytypes at least for comparision.");
        return;
      }

      // Drops the leading comma, so ", A, B" becomes " A, B" in the confirm prompt.
      arrays = arrays.substring(1);
      int answer = JOptionPane.showConfirmDialog(inframe,
                                                 new StringBuilder("Compare among ")
                                                 .append(arrays)
                                                 .append(" ?")
                                                 .toString()
          );

      if (answer == JOptionPane.YES_OPTION)
        searchArrays(by_id);
    }

    else if (action.startsWith("VennDiagram"))
    {

      // VennDiagram_current_unigeneid gives CURRENT_UNIGENEID, and VennDiagram_EntrezGeneID gives
      // ENTREZGENEID, which is then turned into the column name LOCUSID.
      String by_id = action.substring(action.indexOf("_") + 1).toUpperCase();
      if (by_id.equalsIgnoreCase("entrezGeneid"))
        by_id = "LOCUSID";

      showVennDiagram(by_id);
    }
    // exports the array type information files on a background thread
    else if (action == EXPORT_ARRAYTYPE_INFO)
    {
      promptExportArrayTypeInfoAsync();
    }
    else if (action.equals("ExportTable"))
    {
      // Exports whichever table tableName names, so the tab on screen decides what is written.
      if (tableName.equals("SPOT"))
        resultSpd.promptExportToFile();
      else if (tableName.equals("LOCUSALL"))
        resultSpd2.promptExportToFile();
      else if (tableName.equals("ARRAYTYPE"))
        resultSpd3.promptExportToFile();
    }
    else if (action.equals("BarChart"))
    {
      // Any tableName other than SPOT selects the comparison table, including ARRAYTYPE.
      TableEdit te = tableName.equals("SPOT") ? resultSpd : resultSpd2;

      int[] sel_rows_ix = te.getSelectedRows();
      // More than five selected rows are refused; each remaining row opens its own chart frame.
      if ( (sel_rows_ix != null) && (sel_rows_ix.length > 5))
      {
        JOptionPane.showMessageDialog(inframe, "Please select 5 genes at the most");
        return;
      }

      for (int i = 0; i < sel_rows_ix.length; i++)
      {
        String array_type = getSelectedCol("ARRAYTYPENAME", sel_rows_ix[i],
                                           tableName.equals("SPOT") ? allColMap : allLocusColMap,
                                           tableName.equals("SPOT") ? resultSpd : resultSpd2);

        String gene_name = getSelectedCol("GENENAME", sel_rows_ix[i],
                                          tableName.equals("SPOT") ? allColMap : allLocusColMap,
                                          tableName.equals("SPOT") ? resultSpd : resultSpd2);

        if (array_type == null)
          array_type = "";

        GeneBarChartInternalFrame gcif = null;
        if (gene_name != null)
        {
          gcif = new GeneBarChartInternalFrame("GENENAME", gene_name, array_type);
        }
        else // no gene name, try the genebank accession, then the spot id
        {
          // The fallback columns are always read through the spot map and the spot table,
          // whichever table the row came from.
          String gene_bank = getSelectedCol("GENEBANKACC", sel_rows_ix[i], allColMap, resultSpd);
          if (gene_bank != null)
          {
            gcif = new GeneBarChartInternalFrame("GENEBANKACC", gene_bank, array_type);
          }
          else
          {
            String spot_id = getSelectedCol("SPOTID", sel_rows_ix[i], allColMap, resultSpd);
            if (spot_id != null)
              gcif = new GeneBarChartInternalFrame("SPOTID", spot_id, array_type);
          }
        }

        // display info dialog on first in selected
        if ( (i == 0) && gcif != null)
        {
          String meg_warn = (
              "Please go through the following steps on the left panel before clicking 'Draw Barchart':\n" +
              "(1) Specify Type of Gene ID\n" +
              "(2) Enter Gene ID\n" +
              "(3) Select Exp & Data Type\n"
              );
          JOptionPane.showMessageDialog(gcif, meg_warn);
        }
      }
    }
    else if (action.equals("CreateGeneList"))
    {
      // Works on the spot table only. Each selected data row becomes a SpotGeneIds record and then
      // a significance test result, so the rows can be handed to the gene list creator with the
      // experiments that used this array.
      IntVector data_rixs = resultSpd.getSelectedDataRowIndexes();

      if (data_rixs.size() == 0)
      {
        Utils.postDialog("You must select some data rows for this function.",
            "Select Rows", JOptionPane.INFORMATION_MESSAGE);
        return;
      }

      DatabaseTableModel mdl = resultSpd.getModel();

      // The array name is taken from the first selected row and used for every row in the
      // experiment lookup.
      String array_name = (String)
          mdl.getValueAt(data_rixs.get(0),
                         mdl.getColumnIndexIgnoreCase("ARRAYTYPENAME"));

      // Each index is -1 when the model lacks that column; the matching fields are then left null,
      // and spot and locus ids keep their defaults.
      int spot_mcix = mdl.getColumnIndexIgnoreCase("SPOTID");
      int genbankacc_mcix = mdl.getColumnIndexIgnoreCase("GENEBANKACC");
      int mfrid_mcix = mdl.getColumnIndexIgnoreCase("GEN_ID_MFR");
      int locus_mcix = mdl.getColumnIndexIgnoreCase("LOCUSID");
      int unigene_mcix = mdl.getColumnIndexIgnoreCase("UNIGENEID");
      int genename_mcix = mdl.getColumnIndexIgnoreCase("GENENAME");
      int clone_mcix = mdl.getColumnIndexIgnoreCase("CLONEID");
      int mfrdescr_mcix = mdl.getColumnIndexIgnoreCase("GEN_DESCR_MFR");
      int refseq_mcix = mdl.getColumnIndexIgnoreCase("REFSEQ");

      List<ISignificanceTestResult> geneids_as_test_res = new ArrayList<ISignificanceTestResult>();
      // Rows are walked from the last selected to the first, so the list holds them in reverse
      // selection order.
      for (int i = data_rixs.size() - 1; i >= 0; i--)
      {
        SpotGeneIds gene_ids = new SpotGeneIds();

        // Numeric id columns arrive as BigDecimal and are stored as long.
        BigDecimal spot_id = (BigDecimal)
            mdl.getValueAt(data_rixs.get(i), spot_mcix);
        if (spot_id != null)
          gene_ids.spotId = spot_id.longValue();

        gene_ids.genBankAcc = genbankacc_mcix != -1 ?
                              (String)mdl.getValueAt(data_rixs.get(i),
            genbankacc_mcix) : null;
        gene_ids.geneIdMfr = mfrid_mcix != -1 ?
            (String)mdl.getValueAt(data_rixs.get(i),
            mfrid_mcix) : null;
        gene_ids.unigeneId = unigene_mcix != -1 ?
                             (String)mdl.getValueAt(data_rixs.get(i),
            unigene_mcix) : null;
        gene_ids.genename = genename_mcix != -1 ?
                            (String)mdl.getValueAt(data_rixs.get(i),
            genename_mcix) : null;
        gene_ids.cloneId = clone_mcix != -1 ?
                           (String)mdl.getValueAt(data_rixs.get(i),
            clone_mcix) : null;
        gene_ids.geneDescrMfr = mfrdescr_mcix != -1 ?
                                (String)mdl.getValueAt(data_rixs.get(i),
            mfrdescr_mcix) : null;
        gene_ids.refSeq = refseq_mcix != -1 ?
                          (String)mdl.getValueAt(data_rixs.get(i),
            refseq_mcix) : null;

        BigDecimal locusid = locus_mcix != -1 ?
                             (BigDecimal)mdl.getValueAt(data_rixs.get(i),
            locus_mcix) : null;
        if (locusid != null)
          gene_ids.locusId = locusid.longValue();

        geneids_as_test_res.add(gene_ids.asSignificanceTestResult());
      }

      Map<String, Long> pref_expids_by_name = new HashMap<String, Long>();
      try
      {
        Connection conn = connHandler.getConnection();
        // Parameter 1 receives the user name and parameter 2 the array type name, in the order
        // their placeholders appear in the assembled text.
        PreparedStatement stmt = conn.prepareStatement("SELECT exptitle, expid FROM Exp WHERE expid IN (" +
            ArrayTrackDesk.getSharedInstance().getUserParameterizedReadableExpIdsQuery() + ")\n" +
            "AND expid IN (SELECT h.expid from Hybridization h " +
            " WHERE h.arraytypename = ?)\n" +
            "ORDER BY exptitle");
        stmt.setString(1, ArrayTrackDesk.getSharedInstance().getUserNameUpper());
        stmt.setString(2, array_name);
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
        {
          // Experiment ids are keyed by title, so two experiments with the same title keep only
          // the later row in title order.
          pref_expids_by_name.put(rs.getString(1), new Long(rs.getString(2)));
        }
        rs.close();
        stmt.close();
        // The gene list dialog opens only when at least one row was turned into a result; an SQL
        // error prints a stack trace and opens nothing.
        if (geneids_as_test_res.size() > 0)
        {
          SignificanceTestResults.promptCreateSignificantGeneListAsync(geneids_as_test_res, pref_expids_by_name);
        }
      }
      catch (SQLException sqle)
      {
        sqle.printStackTrace();
      }

    }
    else if (action.equals("MarkInViewer"))
    {
      // Spot ids are read as strings from the selected rows and converted to Long; every open data
      // viewer is given the same set to highlight.
      String col_name = "SPOTID";
      Set spot_ids = Utils.getSelectedSetFromTableByCol(col_name, allColMap, resultSpd);

      if ( (spot_ids != null) && spot_ids.size() > 0)
      {
        Set spotids_longset = new HashSet(spot_ids.size());
        Iterator itt = spot_ids.iterator();
        while (itt.hasNext())
        {
          spotids_longset.add(new Long( (String) itt.next()));
        }

        List vwrs = ArrayTrackDesk.getSharedInstance().getOpenArrayDataViewers(null);
        Iterator it = vwrs.iterator();
        while (it.hasNext())
        {
          IArrayDataView vwr = (IArrayDataView) it.next();
          vwr.hilightSpotIds(spotids_longset);
        }
      }
    }
    else if (action.equals("CustomizeTable"))
    {
      // Uses the map pair of the table on screen, so changes apply to that table and are
      // remembered in its hidden map.
      if (tableName.equals("SPOT"))
      {
        customizeTable(allColMap, hidenColMap, resultSpd);
      }
      else if (tableName.equals("LOCUSALL"))
      {
        customizeTable(allLocusColMap, hidenLocusColMap, resultSpd2);
      }
      else if (tableName.equals("ARRAYTYPE"))
      {
        customizeTable(allArrayColMap, hidenArrayColMap, resultSpd3);
      }
    }
    // 'More Info' and 'Link To' for the selected record
    else if (action.endsWith("_GO"))
    {
      // Not available on the summary tab. On the other tabs exactly one selected data row is
      // needed; query-by-example and insert rows are ignored.
      int i = chipTabbedPane.getSelectedIndex();
      if (i == 2)
        return;

      HashMap map = null;
      TableEdit te = null;
      if (tableName.equals("SPOT"))
      {
        map = allColMap;
        te = resultSpd;
      }
      else if (tableName.equals("LOCUSALL"))
      {
        map = allLocusColMap;
        te = resultSpd2;
      }

      int[] sel_ix = te.getSelectedRows();
      int r_ix = -1;
      if (sel_ix.length > 1)
      {
        JOptionPane.showMessageDialog(inframe, "Please select one data record");
        return;
      }

      r_ix = te.getSelectedRow();

      if ( (r_ix == -1) || te.isQbeRow(r_ix) || te.isInsertRow(r_ix))
      {
        return;
      }

      // Columns missing from the current table's map give null, so a comparison row yields only
      // the ids its locus columns contain.
      String genename = getStringFromTable("GENENAME", r_ix, map, te);
      String locusid = getStringFromTable("LOCUSID", r_ix, map, te);
      String genebank_acc = getStringFromTable("GENEBANKACC", r_ix, map, te);
      String unigeneid = getStringFromTable("UNIGENEID", r_ix, map, te);
      String entry_name = getStringFromTable("SWISSPROT_ENTRY_NAME", r_ix, map, te);
      String hgid = getStringFromTable("HOMOLOGENE_ID", r_ix, map, te);
      String ipi = getStringFromTable("IPINAME", r_ix, map, te);

      LibraryGeneIds gene = new LibraryGeneIds();
      gene.setGenename(genename);
      gene.setLocusId(locusid);
      gene.setGeneBankAcc(genebank_acc);
      gene.setUnigeneId(unigeneid);
      gene.setSwissEntryName(entry_name);
      gene.setHomoId(hgid);
      gene.setIpi(ipi);

      // A locus id of one character, such as "7", fails this length test and gives the
      // no-information message.
      if ( (locusid != null) && (locusid.length() > 1))
      {
        if (action.equals("MORE_GO"))
        {
          String s = moreCombo.getSelectedItem().toString();
          JScrollPane scroll_pane = LibraryUtils.displayMoreInfo(connHandler, s, locusid, genename);
          JOptionPane.showMessageDialog(inframe, scroll_pane, genename, JOptionPane.PLAIN_MESSAGE);
        }
        else if (action.equals("LINK_GO"))
        {
          String s = linkCombo.getSelectedItem().toString();
          LibraryUtils.openWebLink(connHandler, s, gene);
        }
      }
      else
      {
        JOptionPane.showMessageDialog(inframe, "No information right now");
      }

    }
    else if (action.equals("ARRAYSPOTS"))
    {
      loadArray();
    }

    else if (action.startsWith("CATEGORY"))
    {
      // The tests run in order and use substring matches, so their order matters. For example,
      // CATEGORY_MOUSE passes the earlier tests and filters on l.category = 'MOUSE', and
      // CATEGORY_OTHERS is tested before OTHER_MFR. A command that matches no test leaves the
      // filter empty.
      String filter = "";
      if (action.indexOf("ALL") != -1)
      {
        filter = " 1=1";
      }
      else if (action.indexOf("NCTR") != -1)
      {
        filter = "l.arraytypename like '%NCTR%'";
      }
      else if (action.indexOf("CATEGORY_OLIGO") != -1)
      {
        filter = "UPPER(l.description) like 'OLIGO%'";
      }
      else if (action.indexOf("CATEGORY_CDNA") != -1)
      {
        filter = "UPPER(l.description) like 'CDNA%'";
      }
      else if (action.indexOf("CATEGORY_ONE") != -1)
      {
        filter = "l.channels = 1";
      }
      else if (action.indexOf("CATEGORY_TWO") != -1)
      {
        filter = "l.channels = 2";
      }
      else if (action.indexOf("HUMAN") != -1)
      {
        filter = "l.category = 'HUMAN'";
      }
      else if (action.indexOf("MOUSE") != -1)
      {
        filter = "l.category = 'MOUSE'";
      }
      else if (action.indexOf("RAT") != -1)
      {
        filter = "l.category = 'RAT'";
      }
      else if (action.indexOf("BACTERIA") != -1)
      {
        filter = "l.category = 'BACTERIA'";
      }
      else if (action.indexOf("CATEGORY_OTHERS") != -1)
      {
        filter = "upper(l.category) not in ('HUMAN', 'MOUSE', 'RAT', 'BACTERIA')";
      }
      else if (action.indexOf("ABI") != -1)
      {
        filter = "UPPER(l.vendorname) like 'ABI%'";
      }
      else if (action.indexOf("AFFY") != -1)
      {
        filter = "UPPER(l.vendorname) like '%AFFY%'";
      }
      else if (action.indexOf("AGILENT") != -1)
      {
        filter = "UPPER(l.vendorname) like '%AGILENT%'";
      }
      else if (action.indexOf("CLONETECH") != -1)
      {
        filter = "UPPER(l.vendorname) like '%CLONETECH%'";
      }
      else if (action.indexOf("RESGEN") != -1)
      {
        filter = "UPPER(l.vendorname) like '%RESGEN%'";
      }
       else if (action.indexOf("MWG") != -1)
      {
        filter = "UPPER(l.vendorname) like '%MWG%'";
      }
      else if (action.indexOf("GEHC") != -1)
      {
        filter = "UPPER(l.vendorname) like '%GEHC%'";
      }
      else if (action.indexOf("OTHER_MFR") != -1)
      {
        filter = "UPPER(l.vendorname) not like 'AFFY%'  and UPPER(l.vendorname) not like 'AGILENT%' and UPPER(l.vendorname) not like 'CLONETECH%'"        + " and UPPER(l.vendorname) not like 'RESGEN%' and UPPER(l.vendorname) not like 'MWG%'";
      }
      else if (action.indexOf("MICROARRAY") != -1)
      {
        filter = "UPPER(l.PLATFORMTYPE) is null or (UPPER(l.PLATFORMTYPE) not like '%PROTEOMICS%'  and UPPER(l.PLATFORMTYPE) not like '%METABOLOMICS%' )";
      }
      else if (action.indexOf("IPIPROTEIN") != -1)
      {
        filter = "UPPER(l.PLATFORMTYPE) like '%PROTEOMICS%'";
      }
      else if (action.indexOf("METABOLITE") != -1)
      {
        filter = "UPPER(l.PLATFORMTYPE) like '%METABOLOMICS%'";
      }      
      
      // Description is the command after CATEGORY, e.g. "_MOUSE"; a bare CATEGORY would give
      // "empty".
      final String category = action.length() > "CATEGORY".length() ?
                        action.substring("CATEGORY".length()) : "empty";
      // Replaces filter level 1 of the array type table and runs the query again, so only one
      // category filter applies at a time.
      resultSpd3.setFilter(1, filter, "category is " + category);
      resultSpd3.launchQuery();
    }
    // library and pathway tools for the EntrezGeneIDs of the selected rows
    else if (action.endsWith("_Library") || action.equals("PathArt") || action.equals("Goffa")
             || action.equals("Ingenuity") || action.equals("TableToPathway")
             || action.equals("Keymolnet") || action.equals("Genego"))
    {
      // Not available on the summary tab. Tab 0 reads the spot table and tab 1 the comparison
      // table, using the EntrezGeneID header that the LOCUSID alias produces.
      int i = chipTabbedPane.getSelectedIndex();
      if (i == 2)
        return;

      String col_name = "EntrezGeneID";
      String lib_name = "";
      if (action.equals("Protein_Library"))
      {
        lib_name = LibraryTableAction.PROTEIN_LIB;
      }
      else if (action.equals("Gene_Library"))
        lib_name = LibraryTableAction.GENE_LIB;
      else if (action.equals("Pathway_Library"))
      {
        lib_name = LibraryTableAction.PATHWAY_LIB;
      }
      else if (action.equals("Orthologene_Library"))
      {
        lib_name = LibraryTableAction.HOMO_LIB;
      }

      // Collects the EntrezGeneID values of the selected rows of the table on screen into a set,
      // so duplicate ids are passed on once.
      Set gene_set = Utils.getSelectedSetFromTableByCol(col_name, (i == 0) ? allColMap : allLocusColMap, (i == 0) ? resultSpd : resultSpd2);

      if ( (gene_set == null) || (gene_set.size() < 1))
      {
        JOptionPane.showMessageDialog(inframe, new StringBuilder("!!! No ")
                                                   .append(col_name)
                                                   .append(" for selected records .")
                                                   .toString()
            );
        return;
      }
      else if (action.equals("Ingenuity"))
      {
        // The upload command is given the whole column map and table rather than the id set, and
        // does its own reading.
        ingenuityConnection.dataUpload( (i == 0) ? allColMap : allLocusColMap,
                                       (i == 0) ? resultSpd : resultSpd2);
      }
      else if (action.equals("PathArt") || action.equals("TableToPathway") || action.equals("Genego")
               || action.equals("Goffa") || action.equals("Keymolnet"))

      {
        // Each id is parsed as an int for the pathway and ontology tools.
        int[] locusids = new int [gene_set.size()];
        int j = 0;
        Iterator it = gene_set.iterator();
        while (it.hasNext())
        {
          locusids[j] = Integer.parseInt(it.next().toString());
          j++;
        }
        if (action.equals("PathArt"))
        {
          new PathArtMap(locusids,
                         ArrayTrackDesk.getSharedInstance()
                         .getPathwayConnectString(),
                         ArrayTrackDesk.getSharedInstance().getPathartServerURL(),
                         null);
        }
        else if (action.equals("TableToPathway"))
        {
          new ConnectPathwayMap(locusids,
                                ArrayTrackDesk.getSharedInstance()
                                .getPathwayConnectString(), null);
        }
        else if (action.equals("Goffa"))
        {
          // The ontology tool is given the chip chosen in the combo, or null when all chips are
          // selected.
          String sel_array_name = arrayCombo.getSelectedItem().toString();
          if (sel_array_name.equals(SELECT_ALL))
          {
            new createGeneOntologyInterface(locusids, pathwayConnStr, connStr,
                                            null, 0);
          }
          else
          {
            new createGeneOntologyInterface(locusids, pathwayConnStr, connStr,
                                            sel_array_name, 0);
          }

        }
        else if (action.equals("Genego"))
        {
          new genegoConnection(locusids, null, null, "ChipLibrary");
        }
        else
        {
          new KeyMolNetAdaptor(locusids,
                               ArrayTrackDesk.getSharedInstance().
                               getKeyMolNetServerURL()
                               );
        }
      }
      else
      {
        // The other library commands open a library window and search it by the same EntrezGeneID
        // set.
        LibraryTableAction lta = new LibraryTableAction(
                        isStandAlone, connHandler, lib_name, false);
        lta.doSearch(col_name, gene_set);
      }
    }
  }

  // Exports the information files of the selected array types. The export runs on a
  // background thread; the user is notified with a dialog when it has finished or failed.
  protected void promptExportArrayTypeInfoAsync()
  {
    // Tab 1 is refused; tab 0 reads the spot table and tab 2 the array type table.
    int tab_ix = chipTabbedPane.getSelectedIndex();
    if (tab_ix == 1)
    { // the comparison table has no array types to select
      JOptionPane.showMessageDialog(inframe,
                                    "This function is only available on the other spreadsheets,\n" +
                                    "where array types can be selected.",
                                    "Function Not Available Here",
                                    JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    // Grab objects that describe the table, cells, and current selection
    final HashMap col_map = tab_ix == 0 ? allColMap : allArrayColMap;
    final TableEdit te = tab_ix == 0 ? resultSpd : resultSpd3;
    final int[] sel_rixs = te.getSelectedRows();
    // Continues when rows are selected, or on the chip tab when a single array is chosen in the
    // combo even with no row selected.
    if ((sel_rixs != null && sel_rixs.length > 0) ||
        (chipTabbedPane.getSelectedIndex() == 0 && !arrayCombo.getSelectedItem().toString().equals(SELECT_ALL)))
    {

      StatefulFileChooser file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory);
      // Several rows ask for a folder. One row, or none on the chip tab, asks for a file whose
      // default name is the array name plus ".txt" in the current folder.
      if (sel_rixs.length > 1)
      {
        file_dlg.setDialogTitle("Select Folder for Exporting Array Information Into");
        file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      }
      else
      {
        file_dlg.setDialogTitle("Input File Name for Exporting Array Information With");
        file_dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);

        try
        {
          if (chipTabbedPane.getSelectedIndex() == 0)
            file_dlg.setSelectedFile(new File(file_dlg.getCurrentDirectory().getAbsolutePath() +
                                              File.separator + arrayCombo.getSelectedItem().toString() + ".txt"));
          else
            file_dlg.setSelectedFile(new File(file_dlg.getCurrentDirectory().getAbsolutePath() +
                File.separator + getSelectedCol("ARRAYTYPENAME", sel_rixs[0], col_map, te) + ".txt"));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      int answer = file_dlg.showSaveDialog(inframe);

      if (answer == JFileChooser.APPROVE_OPTION)
      {
        // The chosen folder is saved as the desktop's browsing folder before the export thread
        // starts.
        ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(file_dlg.getCurrentDirectory());
        final File sel_dir = file_dlg.getSelectedFile();

        final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(),
                                                          "Exporting Array Information...", false);
        // The range runs from 0 to the number of selected rows, and each exported row posts its
        // own index as progress.
        prog_dlg.postSetRange(0, sel_rixs.length);
        prog_dlg.setVisible(true);

        new Thread()
        {
          public void run()
          {
            // several selected rows may share an array type; export each array type only once
            Set prev_array_types = new HashSet();

            ArrayTypeImport ati = new ArrayTypeImport();
            String array_type = null;
            try
            {
              int export_count = 0; // this is used for the post-export message to the user.
              // Only the summary tab walks the selected rows. On the chip tab the combo's array is
              // exported even when spot rows are selected.
              if (sel_rixs != null && sel_rixs.length > 0 && chipTabbedPane.getSelectedIndex() != 0)
              {
                for (int i = 0; i < sel_rixs.length; i++)
                {
                  // Cancelling returns from run; the finally block still closes the dialog, but no
                  // completion message is shown.
                  if (prog_dlg.isCanceled())
                    return;
                  array_type = getSelectedCol("ARRAYTYPENAME", sel_rixs[i], col_map, te);
                  // Array types already exported are skipped. For rows A, A, B, A is written at
                  // row 0, row 1 is skipped and B is written at row 2, so progress posts 0 and 2
                  // and the count is at most 2.
                  if (!prev_array_types.contains(array_type))
                  {
                    prog_dlg.post("Exporting " + array_type + " information file...");

                    boolean data_present; // tells whether an information file existed for the array type
                    // A single row writes to the chosen file; several rows write one file per
                    // array type into the chosen folder.
                    if (sel_rixs.length == 1)
                      data_present = ati.exportArrayTypeInfoToFile(array_type, sel_dir);
                    else
                      data_present = ati.exportArrayTypeInfoToDir(array_type, sel_dir);

                    prog_dlg.post(i);
                    if (data_present)
                      export_count++;
                    prev_array_types.add(array_type);
                  }
                }
              }
              else // export the array type selected in the combobox
              {
                array_type = arrayCombo.getSelectedItem().toString();
                prog_dlg.post("Exporting " + array_type + " information file...");

                boolean data_present = false;
                if (chipTabbedPane.getSelectedIndex() == 0)
                 data_present = ati.exportArrayTypeInfoToFile(array_type, sel_dir);
                else
                  data_present = ati.exportArrayTypeInfoToDir(array_type, sel_dir);
                prog_dlg.post(0);
                if (data_present)
                  export_count++;
              }

              // Copied into a final local so that the event-thread runnable can read it.
              final int totalExported = export_count;
              SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  if (totalExported > 0)
                  {
                    JOptionPane.showMessageDialog(inframe,
                                                  "Exported " + totalExported + " array information files.",
                                                  "Export Complete",
                                                  JOptionPane.INFORMATION_MESSAGE);
                  }
                  else
                  {
                    JOptionPane.showMessageDialog(inframe,
                                                  "No array information files were available for the selected array type(s).",
                                                  "Nothing To Export",
                                                  JOptionPane.INFORMATION_MESSAGE);
                  }
                }
              });
            }
            catch (final Exception e)
            {
              // Holds the array type being exported when the failure happened, or null if it came
              // before the first one.
              final String failedArrayType = array_type;
              SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  JOptionPane.showMessageDialog(inframe,
                                                "Error exporting information for array type " + failedArrayType + "\n" + e.getMessage(),
                                                "Export error",
                                                JOptionPane.ERROR_MESSAGE);
                }
              });
            }
            finally
            {
              if (prog_dlg != null)
              {
                prog_dlg.postClose();
              }
            }
          }
        }.start();
      }
    }
    else
    { // No rows selected but we need at least one to know what array type(s) to export
      JOptionPane.showMessageDialog(inframe,
                                    "Please select at least one array type row for exporting.");
    }
  }

  /**
   * Builds one SQL set query over the checked arrays and inserts its ids into a scratch table on a
   * new connection with auto-commit off. The comparison table then shows the matching LOCUSALL or
   * LOCUSALLACC rows through that same connection. The insert runs on a background thread and the
   * table rebuild on the event thread.
   */
  protected void searchArrays(String s_key)
  {
    final String search_key = s_key.toUpperCase();

    try
    {
      Connection conn = connHandler.getNewConnection();
      conn.setAutoCommit(false);

      // Set before anything runs, so the query listener treats the comparison table as current and
      // checks missing ids on LOCUSID.
      tableName = "LOCUSALL";
      searchKey = "LOCUSID";

      inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      ButtonModel bm = andorGroup.getSelection();
      String cmd = bm.getActionCommand();
      String logical;
      if (cmd.equals("AND"))
      {
        logical = "INTERSECT";
      }
      else
      {
        logical = "UNION";
      }

      StringBuilder sql = new StringBuilder(200);
      Iterator it = listArrayCk.iterator();
      int count = 0;
      StringBuilder filter_descr =
          new StringBuilder(
          new StringBuilder("spots in ")
          .append(listArrayCk.size() > 1 ?
                  (cmd.equals("AND") ? "all of " : "any one of ") : "")
          .append("the arrays: ")
          .toString());

      while (it.hasNext())
      {
        JCheckBox ck = (JCheckBox) it.next();
        if (ck.isSelected())
        {
          // With arrays A and B under AND and key REFSEQ, the text becomes SELECT REFSEQ from spot
          // where arraytypename = 'A' and REFSEQ is not null INTERSECT SELECT REFSEQ from spot
          // where arraytypename = 'B' and REFSEQ is not null.
          if (++count == 1)
          {
            sql.append(new StringBuilder("SELECT ")
                       .append(search_key)
                       .append(" from spot where arraytypename = '")
                       .toString());
          }
          else //count>=2
          {
            sql.append(new StringBuilder(" ").append(logical).append(" ").toString());
            sql.append(new StringBuilder("SELECT ")
                       .append(search_key)
                       .append(" from spot where arraytypename = '")
                       .toString());

            filter_descr.append(',');
          }
          // The array name is the box's action command, with single quotes doubled for the
          // literal.
          sql.append(ck.getActionCommand().replace("'", "''"));

          sql.append(new StringBuilder("' and ")
                     .append(search_key)
                     .append(" is not null ")
                     .toString());

          filter_descr.append(ck.getActionCommand());
        }
      }

      String sqll = (new StringBuilder(" ").append(sql.toString())).toString();
      // LOCUSID ids go to the numeric scratch table and every other key to the character one.
      String temp_table_name = search_key.equals("LOCUSID") ?
                               "SCRATCH_NUM_GENEIDS" : "SCRATCH_CHAR_GENEIDS";
      // Accession keys are matched in LOCUSALLACC; a REFSEQ value is compared with that table's
      // GENEBANKACC column.
      String search_table =
          (search_key.equals("GENEBANKACC") || search_key.equals("REFSEQ")) ?
          "LOCUSALLACC" : "LOCUSALL";

      // fill the scratch table in the background, then query it on the event thread
      new Thread()
      {
        public void run()
        {
          Statement stmt = null;
          try
          {
            stmt = conn.createStatement();
            // insert ... select: the scratch table receives the rows of the set query directly, on
            // the connection the result table will later keep.
            stmt.executeUpdate(new StringBuilder("insert /*append*/ into ")
                               .append(temp_table_name)
                               .append(sqll)
                               .toString()
                               );
          }
          catch (final Exception e)
          {
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                JOptionPane.showMessageDialog(inframe,
                                              "Error when insert search list to temparary table "
                                              + e.getMessage(),
                                              "Search error",
                                              JOptionPane.ERROR_MESSAGE);
              }
            });
          }
          finally
          {
            try
            {
              if (stmt != null)
              {
                stmt.close();
              }
            }
            catch (SQLException se)
            {
              System.err.println(se);
            }
          }

          // Queued whether or not the insert succeeded, after any error dialog that was queued
          // before it.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              // Result columns are the matched id as Common_ plus the key name, followed by the
              // locus columns, joined on l.<key> = g.geneid.
              String a_sql = new StringBuilder(" SELECT /*+ ORDERED USE_NL (l) */ g.geneid as Common_")
                  .append(search_key).append(", ")
                  .append(locusallCols).append(" FROM ")
                  .append(temp_table_name).append(" g, ")
                  .append(search_table).append(" l WHERE l.")
                  .append((search_key.equals("REFSEQ") ? "GENEBANKACC" : search_key))
                  .append("=g.geneid")
                  .toString();

              // Unigene ids are resolved to locus ids through the locusunigene link table instead
              // of a direct column match.
              if (search_key.equals("CURRENT_UNIGENEID"))
              {
                a_sql =
                    new StringBuilder(" SELECT g.geneid as Common_UnigeneId, ")
                    .append(locusallCols)
                    .append(" FROM LOCUSALL l, locusunigene lu, ")
                    .append(temp_table_name)
                    .append(" g WHERE g.geneid = lu.unigeneid and lu.locusid = l.locusid")
                    .toString();
              }

              resultPanel.remove(1);
              tableScroller2 = buildSpdScroller(a_sql, false);
              resultSpd2 = tableScroller2.getTable();

              // the scratch table rows are only visible on this connection
              resultSpd2.getConnectAbility().setPermanentConnection(conn);

              // Raised while the query is launched and set back to pageSize afterwards, so later
              // queries on this table use the normal page size.
              resultSpd2.setPageSize(Integer.MAX_VALUE);

              resultPanel.add(tableScroller2, BorderLayout.CENTER);
              resultPanel.revalidate();
              resultPanel.repaint();
              resultSpd2.revalidate();

              if (ppp != null)
              {
                ppp.remove(1);
                ppp.remove(0);
                ppp.add(locusStopButton, 0);
                ppp.add(locusQueryButton, 0);
                ppp.repaint();
              }

              resultSpd2.launchQuery();

              resultSpd2.setPageSize(pageSize); // restore the default page size
              inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
          });
        }
      }.start();
    }
    catch (SQLException sqle)
    {
      JOptionPane.showMessageDialog(inframe, "SQL error" + sqle.getMessage());
      inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  /**
   * Switches to the chip tab, which makes SPOT the current table, and selects the array named in
   * the selected array type row. setSelectedItem always fires the combo's action event, so the
   * LoadChip branch then loads the spots. More than one selected row is refused.
   */
  protected void loadArray()
  {
    String filter = "";
    String selectedArray ="";
    int[] sel_rows_ix = resultSpd3.getSelectedRows();
    if (sel_rows_ix.length> 1 ){
      JOptionPane.showMessageDialog(inframe, "Please select a single array type");
      return;
    }
    chipTabbedPane.setSelectedIndex(0); // show the spots of the array type on the chip tab
    String array_type = getSelectedCol("ARRAYTYPENAME", sel_rows_ix[0], allArrayColMap, resultSpd3);
    arrayCombo.setSelectedItem(array_type);
  }

  public void loadArray(String array_type)
  {
    // setSelectedItem fires the combo's LoadChip action, which rebuilds and queries the spot
    // table; this overload leaves the selected tab as it is.
    arrayCombo.setSelectedItem(array_type);
  }

  /**
   * Returns the gene id type shared by all checked arrays, or LOCUSID when they report zero or
   * several distinct types or the query fails. At least one box must be checked for the clause to
   * be built.
   */
  protected String getSearchKeyForChips()
  {
    String key = null;

    String sql = "select unique(geneidtype) from arraytype where ";
    String arrays = "";
    List<String> array_names = new ArrayList<String>();
    Iterator it = listArrayCk.iterator();
    while (it.hasNext())
    {
      JCheckBox ck = (JCheckBox) it.next();
      if (ck.isSelected())
      {
        arrays = arrays + " or  arraytypename = ?";
        array_names.add(ck.getActionCommand());
      }
    }
    // Drops the leading " or", so two checked arrays give "  arraytypename = ? or  arraytypename =
    // ?", and each ? is bound to a name in list order.
    arrays = arrays.substring(3);
    sql = sql + arrays;
    int count = 0;
    try
    {
      Connection conn = connHandler.getConnection();
      PreparedStatement stmt = conn.prepareStatement(sql);
      for (int i = 0; i < array_names.size(); i++)
        stmt.setString(i + 1, array_names.get(i));
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
      {
        key = rs.getString(1);
        count++;
      }
      rs.close();
      stmt.close();
    }
    catch (SQLException sqle)
    {
      System.out.println("********* getSearchKeyForChips() " + sqle.getMessage());
    }
    if (count == 1)
      return key;
    else return "LOCUSID";
  }

  /**
   * Shows one check box per known column, in sorted order, checked when the column is not hidden.
   * On OK, checked boxes for hidden columns are added back to the view and removed from the hidden
   * map, and unchecked visible ones are hidden through hideColumn. Cancel changes nothing.
   */
  private void customizeTable(HashMap all_map, HashMap hide_map, TableEdit te)
  {
    if ( (all_map == null) || (hide_map == null))
    {
      System.out.println("map is null");
      return;
    }

    ArrayList listFieldCk = new ArrayList(20);
    JPanel fields_panel = new JPanel();
    fields_panel.setLayout(new GridLayout(0, 3)); // rows, cols grid
    List all_map_key_list = new ArrayList(all_map.keySet());
    Collections.sort(all_map_key_list);

    Iterator key_it = all_map_key_list.iterator();
    while (key_it.hasNext())
    {
      String key = key_it.next().toString();
      // Any text up to the first dot is dropped, so a header l.SPOTID would show as SPOTID and
      // match the keys of the hidden map.
      int ix = key.indexOf('.');
      if (ix != -1)
      {
        key = key.substring(ix + 1);
      }

      JCheckBox ch = new JCheckBox(key);
      ch.setActionCommand(key);
      if (!hide_map.containsKey(key))
      {
        ch.setSelected(true);
      }
      listFieldCk.add(ch);
      fields_panel.add(ch);
    }

    int answer = JOptionPane.showConfirmDialog(inframe,
                                               fields_panel,
                                               "Select fields for display",
                                               JOptionPane.OK_CANCEL_OPTION);

    if ( (answer != JOptionPane.OK_OPTION) || (listFieldCk.size() <= 0))
    {
      return;
    }

    Iterator it = listFieldCk.iterator();
    while (it.hasNext())
    {
      JCheckBox jc = (JCheckBox) it.next();
      String jcname = jc.getText();
      if (jc.isSelected())
      {
        TableColumn tc = (TableColumn) hide_map.get(jcname);
        if (tc != null)
        {
          // addColumn appends, so a restored column appears at the right edge rather than where it
          // used to be.
          te.addColumn(tc);
          hide_map.remove(jcname);
        }
      }
      else
      {
        if (!hide_map.containsKey(jcname))
        {
          hideColumn(hide_map, jcname, te);
        }
      }
    }

    te.revalidate();
    te.repaint();
  }

  /**
   * Clears each filter level of the spot table that holds a filter. It does not run the query
   * again.
   */
  public void clearAllFilters()
  {
    DatabaseTableModel  dbmodel = resultSpd.getModel();
    int num_filters = dbmodel.getNumberOfFilterLevels();

    for (int ix = 0; ix < num_filters; ix++)
    {
      if (resultSpd.getFilter(ix) != null)
      {
        resultSpd.setFilter(ix, null);
      }
    }
  }

  /**
   * Each test overwrites s, so the last selected choice in this order wins; with the shared group
   * at most one is selected. Returns null when none is, which doSearch reports as an invalid
   * search.
   */
  protected String getSearchKey()
  {
    String s = null;
    s = gname_ck.isSelected() ? "GENENAME" : s;
    s = acc_ck.isSelected() ? "GENEBANKACC" : s;
    s = ref_ck.isSelected() ? "REFSEQ" : s;
    s = uni_ck.isSelected() ? "UNIGENEID" : s;
    s = loc_ck.isSelected() ? "LOCUSID" : s;
    s = clon_ck.isSelected() ? "GEN_ID_MFR" : s;
    s = spotid_ck.isSelected() ? "SPOTID" : s;
    s = swissac_ck.isSelected() ? "SWISSPROT_ACC_NUMBER" : s;

    if (s != null)
      s = s.toUpperCase();
    return s;
  }


  /**
   * Splits the text on space, colon, semicolon, tab and newline into a set without duplicates.
   * Accessions and gene names are uppercased. For EntrezGeneID or SpotID, tokens that
   * Integer.parseInt rejects are dropped, including numbers above 2147483647. Returns null for
   * empty text.
   */
  protected Set getSearchSet()
  {
    String s = postArea.getText();
    if ( (s == null) || (s.length() < 1))
      return null;

    s= s.trim();
    Set geneid_strs = new HashSet(s.length()/4);

    StringTokenizer tkr = new StringTokenizer(s, " :;\t\n");
    while (tkr.hasMoreTokens())
    {
      String d = tkr.nextToken();

      if (acc_ck.isSelected())
      {
        d = d.toUpperCase();
      }
      else if (ref_ck.isSelected())
      {
        d = d.toUpperCase();
      }
      else if (gname_ck.isSelected())
      {
        d = d.toUpperCase();
      }
      else if (swissac_ck.isSelected())
      {
        d = d.toUpperCase();
      }
      // locus ids and spot ids must be numeric
      else if (loc_ck.isSelected() || spotid_ck.isSelected())
      {
        try
        {
          Integer.parseInt(d);
        }
        catch (NumberFormatException nfe)
        {
          continue;
        }
      }

      geneid_strs.add(d);
    }
    return geneid_strs;
  }


  /**
   * Tokenises like getSearchSet but keeps duplicates and returns the ids reversed; text "a b c"
   * with GenBankAcc chosen gives [C, B, A]. For EntrezGeneID and SpotID a non-integer token is
   * skipped; other id types keep the token as typed.
   */
  protected ArrayList getSearchList()
  {
    ArrayList al = new ArrayList(20);
    String s = postArea.getText();
    StringTokenizer tkr = new StringTokenizer(s, " :;\t\n");
    while (tkr.hasMoreTokens())
    {
      String d = tkr.nextToken();
      if (acc_ck.isSelected() || ref_ck.isSelected())
        d = d.toUpperCase();
      else if (swissac_ck.isSelected())
        d = d.toUpperCase();
      else if (loc_ck.isSelected() || spotid_ck.isSelected()) // skip non-numeric ids
        try
      {
        Integer.parseInt(d);
      }
      catch (NumberFormatException nfe)
      {
        continue;
      }

      else if (gname_ck.isSelected())
      {
        d = d.toUpperCase();
      }
      al.add(d);
    }

    // return the ids in reverse order
    int lsize = al.size();
    ArrayList al_opposit = new ArrayList(lsize);
    Object[] o = al.toArray();
    for (int i = lsize - 1; i >= 0; i--)
      al_opposit.add(o[i].toString());
    return al_opposit;
  }


  /**
   * Stores the list as searchList so missing ids can be reported, then searches with a set built
   * from it; the array name is taken from the combo.
   */
  protected void doSearch(String search_key, ArrayList<String> search_list)
  {
    this.searchList = search_list;

    Set search_set = new HashSet();
    for (String key : searchList)
      search_set.add(key);

    doSearch(search_key, search_set);
  }

  protected void doSearch(String search_key, Set<String> search_set)
  {
    doSearch(search_key, search_set, null);
  }

  /**
   * Entry point for other code: searches spot ids across all arrays and replaces searchList with
   * the set's ids in its iteration order.
   */
  public void doSearch(Set<String> search_set)
  {
    if (searchList == null)
    {
      searchList  = new ArrayList<String>();
    }
    searchList.clear();

    for (String key : search_set)
    {
      searchList.add(key);
    }

    doSearch("SPOTID", search_set, SELECT_ALL);
  }

  /**
   * Inserts the ids into a scratch table on a new connection with auto-commit off, joins that
   * table to SPOT, limited to one array when a name is given, and rebuilds the spot table on that
   * connection. A null key or an empty set gives a dialog instead of a query.
   */
  protected void doSearch(String search_key, Set<String> search_set, String array_name)
  {
    try
    {
      Connection conn = connHandler.getNewConnection();
      conn.setAutoCommit(false);

          if ( (search_key == null) || (search_set == null) || (search_set.size() <= 0))
          {
            JOptionPane.showMessageDialog(inframe, "Please check searching ID or paste valid data", "Double check search list", JOptionPane.ERROR_MESSAGE);
            return;
          }

          if (array_name == null)
            array_name = arrayCombo.getSelectedItem().toString();

          if (array_name.equals(SELECT_ALL))
            array_name = null;

          // Gene name searches match the uppercase copy column, so names uppercased by
          // getSearchList compare without regard to case.
          if (search_key.equals("GENESYMBOL") || search_key.equals("GENENAME"))
            search_key = "GENENAME_UPPER";

          searchKey = search_key;

          String temp_table = "SCRATCH_CHAR_GENEIDS";
          if (search_key.equals("LOCUSID") || search_key.equals("SPOTID"))
            temp_table = "SCRATCH_NUM_GENEIDS";

          // The ids go to the numeric scratch table for LOCUSID and SPOTID and to the character
          // one otherwise, on the connection the table keeps.
          Utils.insertIntoTempTable(temp_table, search_set, conn);

          String sql = null;

          if (search_key.equals("GENEBANKACC") || search_key.equals("SWISSPROT_ACC_NUMBER"))
          {
            // match the accessions both with and without their version suffix
            String v_temp_table = " ( select geneid geneid_trimmed, geneid from SCRATCH_CHAR_GENEIDS where instr(geneid,'.') = 0  union  select substr(geneid, 1,instr(geneid,'.') -1  ) geneid_trimmed, geneid from SCRATCH_CHAR_GENEIDS where instr(geneid,'.') > 0 ) ";
            sql = new StringBuilder(" SELECT /*+ ORDERED USE_NL (l) */")
                            .append(spotCols)
                      .append(" FROM ").append(v_temp_table).append(" t, SPOT l WHERE  t.geneid_trimmed = l.").append(search_key)
                      .append(" ")
                      .append(
                              array_name == null ? "" :
                              new StringBuilder(" and l.arraytypename='")
                              .append(array_name.replace("'", "''"))
                              .append("'")
                              .toString()
                           )
                      .toString();
          }

          else
          {
            sql = new StringBuilder(" SELECT /*+ ORDERED USE_NL (l) */")
                            .append(spotCols)
                      .append(" FROM ").append(temp_table).append(" t, SPOT l WHERE  t.geneid = l.").append(search_key)
                      .append(" ")
                      .append(
                              array_name == null ? "" :
                              new StringBuilder(" and l.arraytypename='")
                              .append(array_name.replace("'", "''"))
                              .append("'")
                              .toString()
                           )
                      .toString();
          }

      System.out.println(new StringBuilder("2)-----").append(sql).toString());

      resultPanel.remove(1);
      tableScroller = buildSpdScroller(sql, false);
      resultSpd = tableScroller.getTable();

      // Keeps the connection that holds the uncommitted scratch rows, so the table's query sees
      // the inserted ids.
      resultSpd.getConnectAbility().setPermanentConnection(conn);
      resultSpd.setPageSize(Integer.MAX_VALUE);

      resultPanel.add(tableScroller, BorderLayout.CENTER);
      resultPanel.revalidate();
      resultPanel.repaint();
      resultSpd.revalidate();

      // update the spot query buttons
      if (ppp != null)
      {
        ppp.remove(1);
        ppp.remove(0);
        ppp.add(spotStopButton, 0);
        ppp.add(spotQueryButton, 0);
        ppp.repaint();
      }

      // Launched with the raised page size; the default is restored right after the launch for the
      // table's later queries.
      resultSpd.launchQuery();

      resultSpd.setPageSize(pageSize); // restore the default page size
      // tableName is not set in this method. Switching to tab 0 lets the tab listener set it to
      // SPOT when another table was on screen.
      this.chipTabbedPane.setSelectedIndex(0);
    }
    catch (SQLException sqle)
    {
      JOptionPane.showMessageDialog(inframe,
          new StringBuilder("sql error when insert temp table:")
          .append(sqle.getMessage())
          .toString(),
          "SQL Error",
          JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Draws a Venn diagram of the ids in two or three checked arrays, read with one query. The menu
   * added to its popup loads the ids of a highlighted area into a scratch table and shows them
   * either alone or as spot searches on the matching arrays.
   */
  protected void showVennDiagram(String by_id)
  {
    String temp_table = by_id.equals("LOCUSID") ? "SCRATCH_NUM_GENEIDS" : "SCRATCH_CHAR_GENEIDS";

    ArrayList sel_arrays = new ArrayList();

    Iterator it = listArrayCk.iterator();
    while (it.hasNext())
    {
      JCheckBox ck = (JCheckBox) it.next();
      if (ck.isSelected())
      {
        sel_arrays.add(ck.getActionCommand());
      }
    }
    if ( (sel_arrays.size() != 2) && (sel_arrays.size() != 3))
    {
      JOptionPane.showMessageDialog(inframe, "Please selected 2 or 3 arraytypes for Venn Diagram.");
      return;
    }

    // Manufacturer ids are only compared when every selected array has the same vendor name.
    if (by_id.equals("GEN_ID_MFR"))
    {
      if (!isSameVendor(sel_arrays))
      {
        JOptionPane.showMessageDialog(inframe,
                                      "The selected arrays are not from the same manufacture.");
        return;
      }
    }

    Component vennFrame = null;
    if (isStandAlone)
    {
      vennFrame = new JFrame("Venn Diagram on " + by_id);
    }
    else
    {
      vennFrame = new JInternalFrame("Venn Diagram on " + by_id,
                                     true, true, true, true);
      ArrayTrackDesk.getSharedInstance().getDesktopPane().add(vennFrame);
      ArrayTrackDesk.getSharedInstance().toFront();
    }

    Window loading_splash_window = Utils.showModelessMessageWindow(inframe,
        "Loading data....");

    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // An array with no non-null ids gets no entry in the map, so its set here is null.
    HashMap map = getSetsForArrays(by_id, sel_arrays);

    Set a = (Set) map.get(sel_arrays.get(0));
    Set b = (Set) map.get(sel_arrays.get(1));
    Set c = null;
    if (sel_arrays.size() == 3)
      c = (Set) map.get(sel_arrays.get(2));

    VennDiagram vd = new VennDiagram(vennFrame);
    System.out.println(new StringBuilder("ChipLibraryTableAction VennDiagram:")
                       .append(vennFrame.toString()).toString());
    // keep only the first tab
    JTabbedPane jtp = vd.getTabbedPane();
    // Tabs are removed from the end down to index 1, so each removal leaves the earlier indexes
    // unchanged and only the first tab remains.
    for (int i = jtp.getTabCount() - 1; i > 0; i--)
    {
      jtp.remove(i);
    }
    final VennDiagramPanel vdp = vd.getVennPanel();
    vdp.setA(a, sel_arrays.get(0).toString());
    vdp.setB(b, sel_arrays.get(1).toString());
    if (c != null)
      vdp.setC(c, sel_arrays.get(2).toString());
    vdp.drawVenn();

    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    JPopupMenu popup = vdp.getVennPopupMenu();
    JMenu data_view_menu = new JMenu("Highlighted Data View");
    JMenuItem id_mi = new JMenuItem("ID only");
    JMenuItem data_mi = new JMenuItem("Original data");
    id_mi.setActionCommand("ID");
    data_mi.setActionCommand("DATA");
    data_view_menu.add(id_mi);
    data_view_menu.add(data_mi);

    loading_splash_window.dispose();

    final String temp_table_f = temp_table, by_id_f = by_id;
    final ArrayList sel_arrays_f = sel_arrays;

    ActionListener data_view = new ActionListener()
                               {
      // Inserts the highlighted ids into the scratch table on a new connection. For "ID" it shows
      // the table's contents on that connection; otherwise it opens one chip window per selected
      // area (A, B or C) and searches that area's ids in the matching array.
      public void actionPerformed(ActionEvent ae)
      {
        String sql = "";
        Set set = vdp.getSelectedSet();
        Set<String> field = vdp.getSelectedFields();

                          if (set == null)
                          {
                            JOptionPane.showMessageDialog(vdp, "Need to highlight area first by mouse click.");
                            return;
                          }
                          try
                          {
                            Connection conn = connHandler.getNewConnection();
                            conn.setAutoCommit(false);
                            Utils.insertIntoTempTable(temp_table_f, set, conn);

                            String cmd = ae.getActionCommand();

                            if (!cmd.equals("ID"))
                            {
                              System.out.println("actionCommand = DATA....");
                              for (String c : field)
                              {
                                ChipLibraryTableAction ps = new ChipLibraryTableAction(false,
                                    connHandler, false);
                                ps.actionPerformed(null);

                                // Each new window's doSearch opens its own connection and inserts
                                // the set again, so it does not rely on the rows inserted above.
                                if (c.equals("A"))
                                  ps.doSearch(by_id_f, set, sel_arrays_f.get(0).toString());
                                else if (c.equals("B"))
                                  ps.doSearch(by_id_f, set, sel_arrays_f.get(1).toString());
                                else if (c.equals("C"))
                                  ps.doSearch(by_id_f, set, sel_arrays_f.get(2).toString());
                              }
                              return;
                            }

                            Utils.displaySqlTable(new StringBuilder("select * from ")
                                .append(temp_table_f).toString(),
                                by_id_f,
                                conn,
                                connHandler.getConnStr()
                                );
                          }
                          catch (SQLException se)
                          {
                            System.out.println(new StringBuilder("SQL error:").append(se.getMessage()).toString());
                          }
      }
    };
    id_mi.addActionListener(data_view);
    data_mi.addActionListener(data_view);
    popup.add(data_view_menu);
  }

  /**
   * Shows the given ids one per line in a read-only text area inside a modal dialog.
   */
  protected void showMissingReport(ArrayList al)
  {
    JTextArea missArea = new JTextArea();
    missArea.setEditable(false);
    missArea.setLineWrap(false);
    Iterator it = al.iterator();
    while (it.hasNext())
    {
      String s = (String) it.next();
      missArea.append(s);
      missArea.append("\n");
    }
    JScrollPane scrollPane = new JScrollPane(missArea);
    scrollPane.setPreferredSize(new Dimension(400, 400));
    JOptionPane.showMessageDialog(inframe, scrollPane,
                                  "Missing Report", JOptionPane.PLAIN_MESSAGE
        );
  }

  /**
   * Builds the message text for the pane; with missing [X, Y] and key LOCUSID it reads " Missing
   * number : 2; <DT>    Missing list of search ids(EntrezGeneID):X; Y; ". An empty or null list
   * gives two spaces.
   */
  protected String getMissingMessage(ArrayList al)
  {
    String msg = "  ";
    if ( (al != null) && (al.size() > 0))
    {
      String _searchKey = searchKey;
      if (_searchKey.equalsIgnoreCase("LOCUSID"))
        _searchKey = "EntrezGeneID";

      StringBuilder msg2 = new StringBuilder(100);
      msg2.append(new StringBuilder(" Missing number : ").append(al.size()).append("; <DT>   ").toString());
      msg2.append(new StringBuilder(" Missing list of search ids(").append(_searchKey).append("):").toString());
      Iterator it = al.iterator();
      while (it.hasNext())
      {
        String s = (String) it.next();
        msg2.append(s);
        msg2.append("; ");
      }

      msg = msg2.toString();
    }
    return msg;
  }

  /**
   * Does nothing if col_name is not a visible column. Otherwise it clears the column selection,
   * stores the TableColumn in map under col_name, blanks the column in the query-by-example and
   * insert rows, and removes the column from the view. The model keeps the data, so customizeTable
   * can add the column back.
   */
  public void hideColumn(HashMap map, String col_name, TableEdit te)
  {
    int vcix = te.getColumnIndex(col_name);

    if (vcix != -1)
    {
      ListSelectionModel colSelModel = te.getColumnModel().getSelectionModel();
      colSelModel.setSelectionInterval( -1, -1);

      TableColumn tab_col = te.getColumnModel().getColumn(vcix);
      map.put(col_name, tab_col);

      // clear the column's values in the query-by-example and insert rows
      int fq_ix = te.getFirstQbeRowIndex();
      if (fq_ix != -1)
      {
        // Walks forward from the first query-by-example row for as long as rows stay
        // query-by-example rows.
        for (int rix = fq_ix; te.isQbeRow(rix); rix++)
        {
          te.setValueAt(null, rix, vcix);
        }
      }

      int fi_ix = te.getFirstInsertRowIndex();
      if (fi_ix != -1)
      {
        for (int rix = fi_ix; rix <= te.getLastInsertRowIndex(); rix++)
        {
          te.setValueAt(null, rix, vcix);
        }
      }

      te.removeColumn(tab_col);
    }
  }

  /**
   * Appends every array type name in name order to the given combo; SQL errors are only printed.
   */
  protected void loadArrayToCombo(JComboBox combo)
  {
    try
    {
      Connection conn = connHandler.getConnection();
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT arraytypename FROM Arraytype ORDER BY arraytypename");
      while (rs.next())
      {
        String s = rs.getString(1);
        combo.addItem(s);
      }
      rs.close();
      stmt.close();
    }
    catch (SQLException sqle)
    {
      System.out.println(new StringBuilder("error when load array type").append(sqle.getMessage()).toString());
    }
  }

  /**
   * Joins both arrays with ", " in order. {"l.A","l.B"} and {"l.C"} give ", l.A, l.B, l.C", and
   * dropping the first character leaves " l.A, l.B, l.C". Two empty arrays give "".
   */
  public String getSqlColumns(String[] a1, String[] a2)
  {
    String columns = "";
    for (int i = 0; i < a1.length; i++)
      columns = columns + ", " + a1[i];
    for (int j = 0; j < a2.length; j++)
      columns = columns + ", " + a2[j];

    if (columns.length() > 1)
      columns = columns.substring(1);

    return columns;
  }

  public void setSearchKey(String new_key)
  {
    searchKey = new_key;
  }

  public void setSearchList(ArrayList l)
  {
    searchList = l;
  }

  /**
   * Returns the values of one column for the selected data rows, or for all data rows if the user
   * agrees when none are selected. Rows are read from last to first, and a value holding ';' is
   * split into trimmed parts, so "A; B" adds A and B. Shows a message and returns null when
   * nothing is found.
   */
  protected ArrayList getListFromTableByCol(String colname, HashMap all_map, TableEdit te)
  {
    ArrayList al = null;
    if (te.getRowCount() < 1)
    {
      JOptionPane.showMessageDialog(inframe, "No records in the spreadsheet");
      return null;
    }

    if (all_map.containsKey(colname))
    {
      TableColumn tc = (TableColumn) all_map.get(colname);

      if (tc != null)
      {
        int gen_ix = tc.getModelIndex();
        if (gen_ix != -1)
        {
          int ix = 0;
          int[] sel_rows_ix = te.getSelectedRows();
          boolean datarow = false;
          while (ix < sel_rows_ix.length)
          {
            // If no selected row is a data row, the selection is treated as empty and the user is
            // asked about using all rows.
            if (te.isDataRow(sel_rows_ix[ix]))
              datarow = true;
            ix++;
          }

          if (!datarow)
            sel_rows_ix = null;

          ix = 0;
          if ( (sel_rows_ix == null) || (sel_rows_ix.length <= 0))
          {
            int answer = JOptionPane.showConfirmDialog(inframe,
                "No records are selected, Do you want to view Library for All records on this table?",
                "View All",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE);

            if (answer == JOptionPane.YES_OPTION)
            {
              int f_ix = te.getFirstDataRowIndex();
              int l_ix = te.getLastDataRowIndex();
              int num = l_ix - f_ix + 1;
              al = new ArrayList(num);
              for (int i = l_ix; i >= f_ix; i--)
              {
                String s = null;
                Object o = te.getModel().getValueAt(i, gen_ix);
                if (o != null)
                  s = o.toString();

                if ( (s != null) && (s.length() > 0))
                {
                  if (s.indexOf(";") != -1)
                  {
                    StringTokenizer tkr = new StringTokenizer(s, ";");
                    while (tkr.hasMoreTokens())
                    {
                      String d = tkr.nextToken();
                      al.add(d.trim());
                    }
                  }
                  else al.add(s);
                }
              }
            }
          }
          else
          {
            al = new ArrayList(sel_rows_ix.length);
            for (int i = sel_rows_ix.length - 1; i >= 0; i--)
            {
              String s = null;
              Object o = te.getModel().getValueAt(sel_rows_ix[i], gen_ix);
              if (o != null)
                s = o.toString();

              if ( (s != null) && (s.length() > 0))
              {
                if (s.indexOf(";") != -1)
                {
                  StringTokenizer tkr = new StringTokenizer(s, ";");
                  while (tkr.hasMoreTokens())
                  {
                    String d = tkr.nextToken();
                    al.add(d.trim());
                  }
                }
                else al.add(s);
              }
            }
          }
        }
      }
    }

    if ( (al == null) || (al.size() < 1))
    {
      JOptionPane.showMessageDialog(inframe, new StringBuilder("No records for ")
                                    .append(colname)
                                    .append(" on the table")
                                    .toString()
          );
      return null;
    }
    return al;
  }

  /**
   * A row index of -1 means the table's selected row. A query-by-example or insert row, or no
   * selection, shows an error dialog and gives null; a column missing from the map also gives
   * null.
   */
  private String getSelectedCol(String tb_col, int r_ix, HashMap all_map, TableEdit te)
  {
    if (r_ix == -1)
      r_ix = te.getSelectedRow();

    if ( (r_ix == -1) || te.isQbeRow(r_ix) || te.isInsertRow(r_ix))
    {
      JOptionPane.showMessageDialog(inframe, "Please select one data record", "Select Record", JOptionPane.ERROR_MESSAGE);
      return null;
    }

    String gene = null;

    TableColumn tc = (TableColumn) all_map.get(tb_col);
    if (tc != null)
    {
      Object gene_o = te.getModel().getValueAt(r_ix, tc.getModelIndex());
      if (gene_o != null)
        gene = gene_o.toString();
    }

    return gene;
  }

  /**
   * Like getSelectedCol, but an empty value is looked up in LOCUSALLACC, first by the row's locus
   * id and then by the first GENEBANKACC value before any ';'. The result is cut to its first
   * token, so "AB123;CD456" gives "AB123".
   */
  private String getSelectedGene(String tb_col, int r_ix, HashMap all_map, TableEdit te)
  {
    Connection conn = null;
    try
   {
     conn = connHandler.getConnection();
   }
   catch (SQLException sqle)
   {
   }

    if (r_ix == -1)
      r_ix = te.getSelectedRow();

    if ( (r_ix == -1) || te.isQbeRow(r_ix) || te.isInsertRow(r_ix))
    {
      JOptionPane.showMessageDialog(inframe, "Please select one data record", "Select Record", JOptionPane.ERROR_MESSAGE);
      return null;
    }

    String gene = null;

    TableColumn tc = (TableColumn) all_map.get(tb_col);
    if (tc != null)
    {
      Object gene_o = te.getModel().getValueAt(r_ix, tc.getModelIndex());
      if (gene_o != null)
        gene = gene_o.toString();

      // value missing: look it up through the locus id, then the genebank accession
      if ( (gene == null) || (gene.length() < 1))
      {
        TableColumn lookup_tc = null;
        String lookup_gene = null;

        if (!tb_col.toUpperCase().equals("LOCUSID"))
        {
          lookup_tc = (TableColumn) all_map.get("LOCUSID");
          if (lookup_tc != null)
          {
            Object lookup_gene_o = te.getModel().getValueAt(r_ix,
                lookup_tc.getModelIndex());
            if (lookup_gene_o != null)
              lookup_gene = lookup_gene_o.toString();

            // Lookup values of one character are skipped, so neither query runs for them.
            if ( (lookup_gene != null) && (lookup_gene.length() > 1))
            {
              String sql = new StringBuilder("SELECT ")
                           .append(tb_col)
                           .append(" FROM LOCUSALLACC where locusid = ")
                           .append(lookup_gene)
                           .toString();
              gene = Utils.getStringFromSql(sql, conn);
            }
          }
        }

        if ( (gene == null || gene.length() < 1) &&
             !tb_col.toUpperCase().equals("GENEBANKACC"))
        {
          lookup_tc = (TableColumn) all_map.get("GENEBANKACC");

          if (lookup_tc != null)
          {
            Object lookup_gene_o = te.getModel().getValueAt(r_ix,
                lookup_tc.getModelIndex());
            if (lookup_gene_o != null)
              lookup_gene = lookup_gene_o.toString();

            if ( (lookup_gene != null) && (lookup_gene.length() > 1))
            {
              if (lookup_gene.indexOf(";") != -1)
                lookup_gene = lookup_gene.substring(0, lookup_gene.indexOf(";"));

              String sql =
                  new StringBuilder("SELECT ")
                  .append(tb_col)
                  .append(" FROM LOCUSALLACC where genebankacc = '")
                  .append(lookup_gene.replace("'", "''"))
                  .append("'")
                  .toString();

              gene = Utils.getStringFromSql(sql, conn);
            }
          }
        }
      }
    }

    gene = Utils.getFirstToken(gene, " :;\t\n");

    return gene;
  }


  /**
   * True when the upper-case user name equals one of seven fixed names; resetSpotSecureSeqColumn
   * uses it.
   */
  public boolean isUserNctrDeveloper()
  {
    if (userNameUpper.equals("DEV_USER1") ||
         userNameUpper.equals("DEV_USER2") ||
         userNameUpper.equals("DEV_USER3") ||
         userNameUpper.equals("DEV_USER4") ||
         userNameUpper.equals("DEV_USER5") ||
         userNameUpper.equals("DEV_USER6") ||
         userNameUpper.equals("DEV_USER7"))
    return true;
else
    return false;
  }

  /**
   * Gives null when the column is not in the map or the cell is null. Unlike getSelectedCol it
   * checks neither the row index nor the row kind.
   */
  public String getStringFromTable(String col_name, int r_ix, HashMap map, TableEdit te)
  {
    String s = null;

    if (map.containsKey(col_name))
    {
      int col_ix = ( (TableColumn) map.get(col_name)).getModelIndex();
      if (col_ix != -1)
      {
        Object sid = te.getModel().getValueAt(r_ix, col_ix);
        s = (sid == null) ? null : sid.toString();
      }
    }
    return s;
  }

  /**
   * Selecting a tab fires the tab listener, which swaps the table and the query buttons to match.
   */
  public void setTabbedIndex(int i)
  {
    chipTabbedPane.setSelectedIndex(i);
  }

  public TableEdit getTableEdit()
  {
    return resultSpd;
  }

  /**
   * True only when the selected arrays yield exactly one distinct vendor name; no rows or several
   * names give false.
   */
  public boolean isSameVendor(ArrayList sel_arrays)
  {
    boolean same = true;
    Set mfr_set = Utils.getStringSetFromSql(new StringBuilder("select vendorname from arraytype where arraytypename in (")
        .append(Utils.getInSql("'", sel_arrays))
        .append(")").toString(),
        3);

    return (mfr_set.size() == 1);
  }

  /**
   * Reads the chosen id column and the array name for every spot of the given arrays and groups
   * the non-null ids into one set per array. Returns null on an SQL error.
   */
  public HashMap getSetsForArrays(String gene_id, ArrayList sel_arrays)
  {
    try
    {
      HashMap map = new HashMap(sel_arrays.size());

      String sql = new StringBuilder("select ")
                       .append(gene_id)
                       .append(  ", arraytypename from spot where arraytypename in (")
                       .append(Utils.getInSql("'", sel_arrays))
                       .append(")")
                       .toString();

      Connection conn = connHandler.getConnection();
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next())
      {
        String s = rs.getString(1);
        String array_name = rs.getString(2);
        if (s != null)
        {
          Set set = (Set) map.get(array_name);
          if (set == null)
          {
            set = new HashSet();
            map.put(array_name, set);
          }

          set.add(s);
        }
      }

      rs.close();
      stmt.close();
      return map;
    }
    catch (SQLException sqle)
    {
      System.out.println(new StringBuilder("getSetsForArrays has sql error:").append(sqle.getMessage()).toString());
      return null;
    }
  }


  /**
   * Prefixes each name with the alias and a dot: "l" and {"SPOTID", "GENENAME"} give {"l.SPOTID",
   * "l.GENENAME"}. An alias clause stays after the qualified name.
   */
  protected static String[] qualifyFields(String table_alias, String[] field_names)
  {
    String[] qfields = new String[field_names.length];
    for (int i = field_names.length - 1; i >= 0; i--)
      qfields[i] = new StringBuilder(String.valueOf(table_alias))
          .append(".")
          .append(field_names[i])
          .toString();
    return qfields;
  }
}
