/*
 * Builds a Swing window for browsing and searching one library table (gene, protein, pathway, IPI,
 * orthologue, SNP or QTL) in a database, with a search form on the left and a paged result table
 * on the right. The constructor resolves the table name, and setVarByTable picks the select list,
 * menus and title. buildSelectPanel and buildSearchPanel lay out the controls, and
 * buildSpdScroller wraps the query in a TableEdit whose query listener reports missing IDs. Most
 * controls route through actionPerformed by action command. A search loads the typed IDs into a
 * scratch table on a new connection, composes a join query, and rebuildTable swaps in the new
 * table. The fields searchKey, searchSet, resultSpd and allColMap carry state between a search and
 * its report.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.compchem.genego.genegoConnection;
import NCTR.compchem.geneontology.createGeneOntologyInterface;
import NCTR.compchem.ingenuity.ingenuityConnection;
import NCTR.compchem.kegg.compoundPathway.CompoundPathwayMap;
import NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMap;
import NCTR.compchem.keymolnet.KeyMolNetAdaptor;
import NCTR.compchem.molsketch.NCTRMolViewer;
import NCTR.compchem.pathart.pathway.PathArtMap;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.DefaultDatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.IntVector;
import NCTR.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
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
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * One instance drives one library window and listens for the action commands of nearly all of its
 * own buttons, menu items and combo boxes. The static connection fields below are shared by every
 * open window, and each constructor overwrites them.
 */
public class LibraryTableAction implements ActionListener {
    public static final boolean useJNLP = true;

    /**
     * Schema-qualified table name that every per-library branch compares with the *_LIB constants
     * using exact equals. A name that matches no constant selects no branch in setVarByTable,
     * which leaves mainColumns null.
     */
    String libName;
    /**
     * Table that a GenBank accession search joins in place of the library table, under the alias
     * l. It is empty for the SNP and QTL libraries.
     */
    String geneAccTableName;
    /**
     * Window that owns every panel and dialog of this instance. The constructor creates it before
     * anything else so that early error dialogs have a parent.
     */
    JFrame inframe;
    /**
     * Base SELECT with no WHERE clause, built by setVarByTable and handed to the first TableEdit.
     * Search queries are composed separately and do not reuse it.
     */
    String sqlName;

    // default sort columns
    List<String> sortCols;
    /**
     * Comma-separated select list from getSqlColumns, with visible columns first and hidden ones
     * after. The base query and every search query place it after their own INPUT_* column, and
     * doSearchOnQTLRange rewrites it with a "q." prefix.
     */
    String mainColumns;

    // gene library sql columns and default hidden columns
    protected static final String[] LOCUSALL_SQL_DEFAULT_COL = { "l.ORGANISM as\"SPECIES\"",
            "l.LocusID as\"EntrezGeneID\"", "l.GENENAME", "l.DESCRIPTION", "l.CHROMLOCATION", "l.PATHWAYS",
            "BIOLOGICAL_PROCESS", "CELLULAR_COMPONENT", "MOLECULAR_FUNCTION", "l.SWISSPROT_ACC_NUMBER", "l.REFSEQ",
            "l.PROTEIN_REFSEQ", "l.IMAGEID" };
    /**
     * Columns that the SQL selects but setHideColumnMap removes from the view. They stay in the
     * table model, so Customize Table can put them back and getStringFromTable can still read them
     * through the model index.
     */
    protected static final String[] LOCUSALL_DEFAULT_HIDECOL = { "PRODUCT", "SWISSPROT_ENTRY_NAME", "UNIGENEID",
            "OMIM", "ECNUM", "SUMMARY" };

    // qtls default column
    protected static final String[] QTLLIB_DEFAULT_COL = {
            "TAX_ID", "SYMBOL", "QTL_NAME", "EXTERNAL_ID", "ENTREZ_GENE_ID",
            "CHROMOSOME", "CM_POSITION", "CHR_START", "CHR_END", "SYNONYMS" };
    // qtls default hide columns
    protected static final String[] QTLLIB_DEFAULT_HIDECOL = { "STRAND",
            "POS_METHOD", "PHENOTYPES", "CANDITATE_GENES" };

    // snp default columns
    protected static final String[] SNPLIB_DEFAULT_COL = { "CHROM", "NAME",
            "BP_START", "STRAND", "OBSERVED", "CLASS", "AVHET", "FUNC" };
    /**
     * SNP columns hidden at startup; SNP_LIB's select list includes them after SNPLIB_DEFAULT_COL.
     */
    protected static final String[] SNPLIB_DEFAULT_HIDECOL = { "BIN", "BP_END",
            "SCORE", "REFNCBI", "REFUCSC", "MOLTYPE", "VALID", "AVHETSE",
            "LOCTYPE", "WEIGHT" };

    // pathway default columns
    protected static final String[] PATHWAYALL_DEFAULT_COL = { "LocusID as\"EntrezGeneID\"",
            "ORGANISM as\"SPECIES\"", "GENENAME", "SOURCE", "MAPTITLE",
            "SUBCATEGORY", "CATEGORY", "PATHWAY", "DESCRIPTION",
            "SWISSPROT_ENTRY_NAME", "SWISSPROT_ACC_NUMBER", "COMPOUND_NAMES",
            "IMAGEID" };
    /**
     * Pathway library columns hidden at startup. They are prefixed with "l." in setVarByTable and
     * appended after the visible pathway columns.
     */
    protected static final String[] PATHWAYALL_DEFAULT_HIDECOL = { "CHROMLOCATION",
            "MAPID", "PRODUCT", "UNIGENEID", "OMIM", "ECNUM", "ONTOLOGY",
            "SUMMARY", "COMPOUND_CAS", "COMPOUND_FORMULAS" };

    // pathway compound columns
    protected static final String[] PATHWAY_COMPOUND_DEFAULT_COL = { "SOURCE",
            "COMPOUND_NAMES", "MAPTITLE", "SUBCATEGORY", "COMPOUND_CAS",
            "COMPOUND_FORMULAS", "MAPID", "COMPOUND_ENTRY" };
    /**
     * Select list for the compound table of the pathway library. It already carries the "l."
     * alias, so getSqlColumns receives it directly with no hidden list and produces the column
     * part of cmpSqlName against pathway_compound.
     */
    protected static final String[] PATHWAY_COMPOUND_SQL_DEFAULT_COL = {
            "l.SOURCE", "l.COMPOUND_NAMES", "l.MAPTITLE", "l.SUBCATEGORY",
            "l.COMPOUND_CAS", "l.COMPOUND_FORMULAS", "l.MAPID", "l.COMPOUND_ENTRY",
            "l.SOURCE" };

    // protein default columns
    protected static final String[] PROTEINLIB_DEFAULT_COL = {
            "LocusID as\"EntrezGeneID\"", "SWISSPROT_ENTRY_NAME",
            "SWISSPROT_ACC_NUMBER", "DESCRIPTION", "GENENAME", "FUNCTIONS",
            "SIMILARITY", "IMAGEID" };
    /**
     * Protein library columns hidden at startup.
     */
    protected static final String[] PROTEINLIB_DEFAULT_HIDECOL = { "MOLECULAR_LENGTH",
            "MOLECULAR_WEIGHT", "PATHWAY", "ALTERNATIVE_PRODUCTS",
            "DEVELOPMENTAL_STAGE", "SECONDARY_ACC_NUMBERS", "TAX_ID",
            "CHECKSUM", "SUBCELLULAR_LOCATION", "PTM", "TISSUE_SPECIFICITY",
            "INDUCTION", "SEQUENCE" };

    // IPI default column
    protected static final String[] IPILIB_DEFAULT_COL = { "IPINAME as\"IPI\"", "DESCRIPTION",
            "SWISSPROT_ACC_NUMBER", "SWISSPROT_ENTRY_NAME",
            "SUBCELLULAR_LOCATION", "FUNCTIONS", "INTERPRO", "SMART",
            "PRINTS", "PFAM", "SUPERFAMILY", "ENSEMBL", "REFSEQ_NP",
            "REFSEQ_XP", "PRODOM", "PROSITE", "TREMBL", "ORGANISM", "IMAGEID",
            "LocusID as\"EntrezGeneID\"",
            "GENENAME", "UNIGENEID" };

    // IPI default hide column
    protected static final String[] IPILIB_DEFAULT_HIDECOL = { "MGI", "TIGRFAMS",
            "PIR", "CHROMOSOME", "MOLECULAR_WEIGHT",
            "SEQUENCE_LENGTH", "CHECKSUM", "TAX_ID" };

    // IPILIB SQL DEFAULT HIDE COLUMN
    protected static final String[] IPILIB_SQL_DEFAULT_HIDECOL = { "l.HUGO as \"MGI\"", "l.TIGRFAMS",
            "l.PIR", "l.CHROMOSOME", "l.MOLECULAR_WEIGHT", "l.SEQUENCE_LENGTH",
            "l.CHECKSUM", "l.TAX_ID" };

    // HOMOLOGENE sql main columns and default columns
    protected static final String[] HOMOLIB_DEFAULT_COL = {

            "HOMOLOGENE_ID", "CAPTION",

            "HUMAN_GENENAME", "MOUSE_GENENAME", "RAT_GENENAME",

            "HUMAN_CHROMLOC", "MOUSE_CHROMLOC", "RAT_CHROMLOC",

            "HUMAN_LOCUSID as\"HUMAN_EntrezGeneID\"", "MOUSE_LOCUSID as\"MOUSE_EntrezGeneID\"",
            "RAT_LOCUSID as\"RAT_EntrezGeneID\"",

            "HUMAN_GENE_DESCRIPTION", "MOUSE_GENE_DESCRIPTION",

            "RAT_GENE_DESCRIPTION", "HUMAN_UNIGENEID",

            "MOUSE_UNIGENEID", "RAT_UNIGENEID",

            "SWISSPROT_ACC_NUMBER", "SWISSPROT_ENTRY_NAME" };

    // homolib hide columns
    protected static final String[] HOMOLIB_DEFAULT_HIDECOL = { "HUMAN_ALIASES", "HUMAN_PROTACC", "HUMAN_GENEACC",
            "HUMAN_TAX_ID", "HUMAN_UNIGENE_DESCRIPTION", "MOUSE_ALIASES", "MOUSE_PROTACC", "MOUSE_GENEACC",
            "MOUSE_TAX_ID", "MOUSE_UNIGENE_DESCRIPTION", "RAT_ALIASES", "RAT_PROTACC", "RAT_GENEACC", "RAT_TAX_ID",
            "RAT_UNIGENE_DESCRIPTION" };

    /**
     * Selecting an entry in moreCombo or linkCombo fires MORE_GO or LINK_GO at once. The "_GO"
     * branch of actionPerformed resets both combos to index 0 afterwards.
     */
    JComboBox moreCombo, linkCombo, exportCombo;
    JPanel custColPanel, searchPanel;
    /**
     * ID-type radio buttons that getSearchKey maps to a column key. Which of them appear depends
     * on the library branch in buildSearchPanel.
     */
    JRadioButton gname_ck, acc_ck, uni_ck, loc_ck, swissetname_ck, swissac_ck,
            title_ck, chrom_ck, image_ck, clon_ck, homo_ck, cas_ck, snp_ck;
    /**
     * Extended-range controls, created only for the SNP library and only for the QTL library
     * respectively. They stay null in every other library.
     */
    JCheckBox snp_range_ck, qtl_range_ck;
    /**
     * Range text, read as kilobase pairs for SNP and megabase pairs for QTL. actionPerformed
     * converts it to base pairs before calling the range searches.
     */
    JTextField snp_range, qtl_range;
    /**
     * offiCk limits gene-name matches to official symbols. The three species boxes restrict
     * gene-name searches by organism and are enabled only while GeneName is the selected type.
     */
    JCheckBox offiCk, hsCk, mmCk, rnCk, gid_inresult_ck, array_inresult_ck;
    JRadioButton ipi_ck;
    /**
     * Free text of IDs that getSearchSet splits into tokens.
     */
    JTextArea postArea;
    /**
     * IDs of the most recent search. queryFinished compares them with the result to list missing
     * IDs, so every search path sets this field before the query launches.
     */
    Set searchSet;

    long totalNumRecords;
    /**
     * Current result table. rebuildTable replaces it and allColMap on every search, so code must
     * read the field again rather than keep an older reference.
     */
    TableEdit resultSpd;
    TableEditScroller tableScroller;
    int nextFilterLevel = -1;
    /**
     * Complete query string of the last finished query, recorded by queryFinished and printed when
     * building a table fails.
     */
    String lastSql;
    /**
     * HTML pane under the search form. It shows library notes at startup and the unique-count and
     * missing-ID report after each search.
     */
    JEditorPane messageEditorPane;
    String message;
    /**
     * Set by the query listener around each query to time it.
     */
    long starttime, endtime;
    /**
     * Becomes true when any search method runs and stays true, since nothing resets it.
     * queryFinished writes the missing-ID report only while it is set, so the initial unfiltered
     * query produces no report.
     */
    boolean doSearch = false;
    /**
     * IDs from searchSet with no match in the result, recomputed by getMissingSet in
     * queryFinished.
     */
    Set missingSet;
    /**
     * Column name mapped to the TableColumn removed from the view. customizeTable re-adds columns
     * from here, and setHideColumnMap hides the same names again after each rebuild, so the user's
     * hidden columns survive new searches.
     */
    Map<String, TableColumn> hiddenColMap;
    // column name & table column map of the result tables
    HashMap allColMap, cmpAllColMap;

    // COMPOUND tableedit variable
    JTabbedPane pathwayTabbedPane;
    /**
     * Compound query for the pathway library's second table. It is null for the other libraries.
     */
    String cmpSqlName;
    /**
     * Compound result table. Filter level 2 of this table carries both the CAS search from
     * doSearch and the form search from searchCmp, so each replaces the other.
     */
    TableEdit cmpResultSpd;
    TableEditScroller cmpTableScroller;

    /**
     * Toolbar above the compound table. Its two placeholder buttons are replaced by the compound
     * table's query and stop buttons in buildSpdScroller.
     */
    JPanel cmpSelectPanel;
    Color dark_blue = Color.blue.darker();
    Color dark_gray = Color.gray.darker();
    /**
     * Element counts for carbon, oxygen and hydrogen that searchCmp turns into a LIKE pattern on
     * COMPOUND_FORMULAS.
     */
    JTextField cText, oText, hText;
    /**
     * Substring matched case-insensitively against COMPOUND_NAMES.
     */
    JTextField nameValText;
    JTextArea cmpPostArea;
    /**
     * Structure editor shown on the compound tab.
     */
    NCTRMolViewer sketch;
    /**
     * The two boxes share a ButtonGroup, so at most one of them is ticked at a time.
     */
    JCheckBox subCk, simCk;
    /**
     * molIdCombo offers only CAS_Number, the one ID type that searchCmp handles.
     */
    JComboBox nameOptCombo, molIdCombo;

    protected String fileBrowsingDir;

    /**
     * Submenu that lets the user jump to other libraries. It is appended to the table's
     * right-click menu, except in the SNP and QTL libraries.
     */
    JMenu libMenu;
    /**
     * Context-menu items reused on every right-click. Adding a Swing component to a new popup
     * moves it there from its previous parent.
     */
    JMenuItem barchartItem, customizeItem, exportItem;

    /**
     * Right-hand panel holding a toolbar at NORTH and a table scroller at CENTER. rebuildTable and
     * the pathway tab listener swap its contents.
     */
    JPanel resultPanel;
    /**
     * Gene-table toolbar area: a row of library buttons above ppp.
     */
    JPanel selectPanel;

    // set once the Homologene columns have been resized
    boolean resizeHomoLibCol = false;

    ConnectionHandler connHandler;
    /**
     * Static, so every window shares these values. Each constructor overwrites them from its own
     * ConnectionHandler.
     */
    protected static String userNameUpper, connStr, pathwayConnStr, schemaName;
    /**
     * isStandAlone is static but assigned through this in the constructor, so the latest window's
     * value applies to all of them. isSlowConnection selects small page sizes.
     */
    protected static boolean isSlowConnection, isStandAlone = false,
            useTemporaryConnectionsOnly;

    // sql query table variables

    private static String schema = "arraytrackv2";

    /**
     * Schema-qualified names. The constructor qualifies bare names with the same schema so that
     * these equals comparisons match, for example "LOCUSALL" becomes GENE_LIB.
     */
    public static final String GENE_LIB = schema + "." + "LOCUSALL";
    public static final String PROTEIN_LIB = schema + "." + "PROTEINLIB";
    public static final String PATHWAY_LIB = schema + "." + "PATHWAYALL";
    public static final String IPI_LIB = schema + "." + "IPI";
    public static final String HOMO_LIB = schema + "." + "HOMOLOGENE_HMR";
    public static final String SNP_LIB = schema + "." + "SNP";
    /**
     * Lives in a different schema from the others, so callers must pass this name already
     * qualified; otherwise the default schema would be prefixed.
     */
    public static final String QTL_LIB = "Genebank.QTLS";

    /**
     * Main toolbar row. Its slots 0 and 1 hold the current TableEdit's query and stop buttons, and
     * each rebuild swaps them.
     */
    JPanel ppp;

    // store the search id data, for missing report
    String searchKey;

    /**
     * Opens the window and runs the initial unfiltered query at once.
     */
    public LibraryTableAction(boolean stand_alone, ConnectionHandler connHandler, String t) {
        this(stand_alone, connHandler, t, true);
    }

    // the 'do_initial_query' parameter determines whether the query should be
    // immediately run once the initial TableEdit object has been created
    public LibraryTableAction(boolean stand_alone, ConnectionHandler connHandler, String t, boolean do_initial_query) {
        // The connection handler is kept for later searches, which each request a new connection
        // from it.
        this.connHandler = connHandler;
        this.isStandAlone = stand_alone;

        // A name without a dot gets the default schema. For example "PROTEINLIB" becomes
        // PROTEIN_LIB, while "Genebank.QTLS" keeps its own schema.
        if (t.indexOf(".") == -1) {
            libName = schema + "." + t;
        } else {
            libName = t;
        }

        missingSet = new HashSet(200);
        inframe = new JFrame();
        connStr = connHandler.getConnStr();

        // If no connection is available the constructor returns after the dialog, leaving the
        // frame built but never shown.
        Connection conn = null;
        try {
            conn = connHandler.getConnection();
        } catch (Exception sqle) {
            sqle.printStackTrace();
            JOptionPane.showMessageDialog(inframe, "Database Connection failed");
            return;
        }
        pathwayConnStr = connHandler.getPathwayConnectString();
        userNameUpper = connHandler.getUserNameUpper();
        isSlowConnection = connHandler.isUseTemporaryConnectionsOnly();

        // Page size is 4000 rows normally, 50 on a slow connection, and 400 for the SNP library on
        // a slow connection.
        int page_size = 4000;
        if (isSlowConnection) {
            page_size = 50;
            if (libName.equals(SNP_LIB)) {
                page_size = 400;
            }
        }

        // setVarByTable throws for the SNP and QTL libraries when the schema version is too old.
        // The message is shown and the window is never built.
        try {
            setVarByTable();
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(inframe, e.getMessage());
            return;
        }
        // Must run before buildSpdScroller because it creates ppp, whose two placeholder buttons
        // buildSpdScroller replaces.
        buildSelectPanel();
        boolean isCountDisplayOn = true;
        // Record counting is requested for the first table, though buildSpdScroller still skips it
        // for SNP.
        tableScroller = buildSpdScroller(conn, sqlName, do_initial_query, page_size, ppp, isCountDisplayOn);
        resultSpd = tableScroller.getTable();

        // The header map is built before any column is hidden, so hidden columns keep an entry and
        // can still be read by name.
        allColMap = Utils.getAllHeaderColMap(resultSpd);
        // On this first call hiddenColMap is null, so the library's default hidden columns are
        // removed, and hideColumn fills the map as it goes.
        setHideColumnMap(resultSpd);

        // Only the pathway library gets a second table, built on cmpSqlName and placed on the
        // compound tab. buildCmpSelectPanel runs first for the same placeholder reason as above.
        if (libName.equals(PATHWAY_LIB)) {
            buildCmpSelectPanel();
            cmpTableScroller = buildSpdScroller(conn, cmpSqlName, do_initial_query, page_size, cmpSelectPanel,
                    isCountDisplayOn);
            cmpResultSpd = cmpTableScroller.getTable();
            cmpAllColMap = Utils.getAllHeaderColMap(cmpResultSpd);
        }

        // For the pathway library this also builds the compound form and the tab listener that
        // switches resultPanel between the two tables created above.
        buildSearchPanel();

        resultPanel = new JPanel();

        resultPanel.setLayout(new BorderLayout());
        resultPanel.add(selectPanel, BorderLayout.NORTH);
        if (tableScroller != null) {
            resultPanel.add(tableScroller, BorderLayout.CENTER);
        }

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, searchPanel, resultPanel);

        inframe.getContentPane().setLayout(new BorderLayout());
        inframe.getContentPane().add(splitPane, BorderLayout.CENTER);
        inframe.setLocation(100, 100);
        inframe.setSize(new Dimension(1000, 700));
        // Closing disposes only this window, so other library windows and the application keep
        // running.
        inframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        inframe.setVisible(true);
    }

    /**
     * Creates the context-menu items and the library menu, then fills in title, icon, select list,
     * accession table and default sort for the matching library. Each library's menu lists only
     * the other libraries. SNP and QTL first check that the schema version reported by
     * ArrayTrackDesk is recent enough, and throw SQLException otherwise.
     */
    protected void setVarByTable() throws SQLException {
        barchartItem = new JMenuItem("Bar Chart", ImageIcons.getBarChartIcon());
        barchartItem.setActionCommand("BarChart");
        barchartItem.addActionListener(this);
        customizeItem = new JMenuItem("Customize Table");
        customizeItem.setActionCommand("CustomizeTable");
        customizeItem.addActionListener(this);
        exportItem = new JMenuItem("Export");
        exportItem.setActionCommand("ExportTable");
        exportItem.addActionListener(this);

        libMenu = new JMenu("Library");
        JMenuItem geneLibItem = new JMenuItem("Gene Library", ImageIcons.getGeneIcon());
        geneLibItem.setActionCommand("Gene_Library");
        geneLibItem.addActionListener(this);
        JMenuItem proteinLibItem = new JMenuItem("Protein Library", ImageIcons.getProteinIcon());
        proteinLibItem.setActionCommand("Protein_Library");
        proteinLibItem.addActionListener(this);
        JMenu pathwayLibMenu = new JMenu("Pathway Library");
        JMenuItem ipiLibItem = new JMenuItem("IPI Library", ImageIcons.getPathwayIcon());
        ipiLibItem.setActionCommand("IPI_Library");
        ipiLibItem.addActionListener(this);

        JMenuItem keggLibItem = new JMenuItem("KEGG", ImageIcons.getKeggIcon());
        keggLibItem.setActionCommand("TableToPathway");
        keggLibItem.addActionListener(this);
        pathwayLibMenu.add(keggLibItem);
        JMenuItem pathartLibItem = new JMenuItem("Path Art", ImageIcons.getPathartIcon());
        pathartLibItem.setActionCommand("PathArt");
        pathartLibItem.addActionListener(this);
        pathwayLibMenu.add(pathartLibItem);
        JMenuItem ingenuityLibItem = new JMenuItem("Ingenuity", ImageIcons.getIngenuityIcon());
        ingenuityLibItem.setActionCommand("Ingenuity");
        ingenuityLibItem.addActionListener(this);
        pathwayLibMenu.add(ingenuityLibItem);
        JMenuItem genegoLibItem = new JMenuItem("GeneGo MetaCore", ImageIcons.getGeneGoIcon());
        genegoLibItem.setActionCommand("Genego");
        genegoLibItem.addActionListener(this);
        pathwayLibMenu.add(genegoLibItem);

        JMenuItem kmLibItem = new JMenuItem("Keymolnet", ImageIcons.getKeymolnetIcon());
        kmLibItem.setActionCommand("Keymolnet");
        kmLibItem.addActionListener(this);

        JMenuItem goffaLibItem = new JMenuItem("GOFFA Library", ImageIcons.getGOFFAIcon());
        goffaLibItem.setActionCommand("Goffa");
        goffaLibItem.addActionListener(this);

        JMenuItem homoLibItem = new JMenuItem("Orthologene Library", ImageIcons.getHomoIcon());
        homoLibItem.setActionCommand("Orthologene_Library");
        homoLibItem.addActionListener(this);

        JMenuItem chipLibItem = new JMenuItem("Chip Library", ImageIcons.getChipCompIcon());
        chipLibItem.setActionCommand("Chip_Library");
        chipLibItem.addActionListener(this);

        // Reset so that only the gene, protein and orthologue branches supply a default sort; the
        // others leave it null.
        sortCols = null;
        String title = "";
        libMenu.add(pathwayLibMenu);

        if (libName.equals(GENE_LIB)) {
            title = "Gene Library";
            libMenu.add(proteinLibItem);
            libMenu.add(ipiLibItem);
            libMenu.add(homoLibItem);
            libMenu.add(goffaLibItem);
            libMenu.add(chipLibItem);
            inframe.setIconImage(ImageIcons.getGeneIcon().getImage());
            // LOCUSALL_SQL_DEFAULT_COL already carries "l." and its aliases, so only the hidden
            // list is prefixed here. The result is "l.ORGANISM as"SPECIES", l.LocusID
            // as"EntrezGeneID", ..., l.PRODUCT, ..., l.SUMMARY".
            mainColumns = getSqlColumns(LOCUSALL_SQL_DEFAULT_COL, withPrefix("l.", LOCUSALL_DEFAULT_HIDECOL));
            geneAccTableName = "LOCUSALLACC";
            // These are result header names (SQL aliases), which buildSpdScroller looks up with
            // getColumnIndex.
            sortCols = Arrays.asList(new String[] { "SPECIES", "EntrezGeneID" });
        } else if (libName.equals(PROTEIN_LIB)) {
            title = "Protein Library";
            libMenu.add(geneLibItem);
            libMenu.add(ipiLibItem);
            libMenu.add(homoLibItem);
            libMenu.add(goffaLibItem);
            libMenu.add(chipLibItem);
            inframe.setIconImage(ImageIcons.getProteinIcon().getImage());
            mainColumns = getSqlColumns(withPrefix("l.", PROTEINLIB_DEFAULT_COL), withPrefix("l.", PROTEINLIB_DEFAULT_HIDECOL));
            geneAccTableName = "PROTEINLIBACC";
            sortCols = Arrays.asList(new String[] { "EntrezGeneID" });
        } else if (libName.equals(PATHWAY_LIB)) {
            title = "Pathway Library";
            libMenu.add(geneLibItem);
            libMenu.add(proteinLibItem);
            libMenu.add(ipiLibItem);
            libMenu.add(homoLibItem);
            libMenu.add(goffaLibItem);
            libMenu.add(chipLibItem);
            inframe.setIconImage(ImageIcons.getPathwayIcon().getImage());
            mainColumns = getSqlColumns(withPrefix("l.", PATHWAYALL_DEFAULT_COL), withPrefix("l.", PATHWAYALL_DEFAULT_HIDECOL));
            geneAccTableName = "PATHWAYALLACC";

            // query for the compound table
            cmpSqlName = " SELECT  " + getSqlColumns(PATHWAY_COMPOUND_SQL_DEFAULT_COL, null) + " FROM pathway_compound l ";

        } else if (libName.equals(IPI_LIB)) {
            title = "IPI Library";
            libMenu.add(geneLibItem);
            libMenu.add(proteinLibItem);
            libMenu.add(homoLibItem);
            libMenu.add(goffaLibItem);
            libMenu.add(chipLibItem);
            inframe.setIconImage(ImageIcons.getIpiIcon().getImage());
            // The SQL hidden list renames l.HUGO to MGI, so the display name matches "MGI" in
            // IPILIB_DEFAULT_HIDECOL and setHideColumnMap can hide it.
            mainColumns = getSqlColumns(withPrefix("l.", IPILIB_DEFAULT_COL), IPILIB_SQL_DEFAULT_HIDECOL);
            geneAccTableName = "IPIACC";
        } else if (libName.equals(HOMO_LIB)) {
            title = "Orthologene Library";
            libMenu.add(geneLibItem);
            libMenu.add(proteinLibItem);
            libMenu.add(ipiLibItem);
            libMenu.add(goffaLibItem);
            libMenu.add(chipLibItem);
            inframe.setIconImage(ImageIcons.getHomoIcon().getImage());
            mainColumns = getSqlColumns(withPrefix("l.", HOMOLIB_DEFAULT_COL), withPrefix("l.", HOMOLIB_DEFAULT_HIDECOL));
            geneAccTableName = "HOMOLOGENE_HMR_ACC";
            sortCols = Arrays.asList(new String[] { "HOMOLOGENE_ID" });
        } else if (libName.equals(SNP_LIB)) {
            // The schema version is compared as a BigDecimal. An older schema aborts the SNP
            // window through the constructor's catch block.
            if (ArrayTrackDesk.getSharedInstance().getSchemaVersion().compareTo(new BigDecimal("16.3")) < 0) {
                throw new SQLException("SQL loading error, schema version does not match. ");
            }
            title = "SNP Library";
            System.out.println("open lib:" + title);
            inframe.setIconImage(ImageIcons.getSNPIcon().getImage());
            mainColumns = getSqlColumns(withPrefix("l.", SNPLIB_DEFAULT_COL), withPrefix("l.", SNPLIB_DEFAULT_HIDECOL));
            geneAccTableName = "";
        }

        // A separate if rather than part of the chain above, because none of those branches
        // matches QTL_LIB.
        if (libName.equals(QTL_LIB)) {
            if (ArrayTrackDesk.getSharedInstance().getSchemaVersion().compareTo(new BigDecimal("16.3")) < 0) {
                throw new SQLException("SQL loading error, schema version does not match. ");
            }

            title = "QTL Library";
            geneAccTableName = "";
            System.out.println("open lib:" + title);

            mainColumns = getSqlColumns(withPrefix("l.", QTLLIB_DEFAULT_COL), withPrefix("l.", QTLLIB_DEFAULT_HIDECOL));

            // The reference text is cut to its first 4000 characters and cast to a bounded
            // varchar2 column named PUBMED_REF.
            mainColumns = mainColumns + ", CAST (SUBSTR(l.ref_pubmed, 1, 4000) as varchar2(4000)) PUBMED_REF";

            sqlName = " SELECT " + mainColumns + " FROM " + libName + " l ";
        } else {
            // No WHERE clause here: TableEdit filters and the search methods add their own
            // conditions.
            sqlName = " SELECT " + mainColumns + " FROM " + libName + " l ";
        }
        inframe.setTitle(title);
    } // end of setVarByTable()

    /**
     * Lays out the compound tab's toolbar. The two empty buttons at the front are placeholders
     * that buildSpdScroller replaces with the compound table's query and stop buttons.
     */
    protected void buildCmpSelectPanel() {
        cmpSelectPanel = new JPanel();
        cmpSelectPanel.setLayout(new BoxLayout(cmpSelectPanel, BoxLayout.X_AXIS));
        cmpSelectPanel.add(new JButton(""));
        cmpSelectPanel.add(new JButton(""));

        String[] cmp_link_items = { "Kegg Pathway", "Toxnet", "Cactus", "ChemIDplus", "ChemACX", "Chem Finder", "NCI DTP" };
        JLabel linkLabel = new JLabel("Link To  ...");

        JComboBox cmp_linkCombo = new JComboBox();
        cmp_linkCombo.addItem("Select one --");
        for (int i = 0; i < cmp_link_items.length; i++) {
            cmp_linkCombo.addItem(cmp_link_items[i]);
        }

        // Picking a site in the combo fires CmpLinkGo at once. The handler reads the choice from
        // the event source and the COMPOUND_CAS, MAPID and COMPOUND_ENTRY columns of the compound
        // table.
        cmp_linkCombo.setActionCommand("CmpLinkGo");
        cmp_linkCombo.addActionListener(this);

        JButton linkGoButton = new JButton("Go");
        linkGoButton.setActionCommand("CmpLinkGo");
        linkGoButton.addActionListener(this);

        JPanel linkPanel = new JPanel();

        linkPanel.add(linkLabel);
        linkPanel.add(cmp_linkCombo);
        linkPanel.add(linkGoButton);
        JButton exportGoButton = new JButton("Export");
        exportGoButton.setActionCommand("CmpExportTable");
        exportGoButton.addActionListener(this);

        // Looks up the genes on the selected rows' MAPTITLE values through the CmpPathwayGene
        // branch.
        JButton geneGoButton = new JButton("Genes on Pathway");
        geneGoButton.setToolTipText("look genes for selected pathway");
        geneGoButton.setActionCommand("CmpPathwayGene");
        geneGoButton.addActionListener(this);

        JButton keggLibButton = new JButton("KEGG", ImageIcons.getKeggIcon());
        keggLibButton.setActionCommand("CmpTableToPathway");
        keggLibButton.addActionListener(this);

        cmpSelectPanel.add(exportGoButton);
        cmpSelectPanel.add(geneGoButton);
        cmpSelectPanel.add(keggLibButton);
        cmpSelectPanel.add(linkPanel);
    }

    /**
     * Builds the gene-table toolbar: a button bar of library jumps and pathway tools on top, and
     * ppp below with the query and stop slots, Customize, Export and the More/Link combos. The
     * combo contents and the bar's buttons depend on the library.
     */
    protected void buildSelectPanel() {
        selectPanel = new JPanel();
        selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));

        // More pull down situation
        JLabel moreLabel = new JLabel("More Info ...");
        moreCombo = new JComboBox();
        moreCombo.addItem("Select one --");

        // Item lists come from LibraryUtils. The orthologue, SNP and QTL libraries have their own
        // lists, and the rest share one.
        String[] moreComboItems = null;
        if (libName.equals(HOMO_LIB)) {
            moreComboItems = LibraryUtils.getHomoMoreItems();
        } else if (libName.equals(SNP_LIB)) {
            moreComboItems = LibraryUtils.getSnpMoreItems();
        } else if (libName.equals(QTL_LIB)) {
            moreComboItems = LibraryUtils.getQtlMoreItems();
        } else {
            moreComboItems = LibraryUtils.getMoreItems();
        }

        for (int i = 0; i < moreComboItems.length; i++) {
            moreCombo.addItem(moreComboItems[i]);
        }

        // Fires on every change, including the reset to "Select one --" that the handler ignores.
        moreCombo.setActionCommand("MORE_GO");
        moreCombo.addActionListener(this);
        moreCombo.setPreferredSize(new Dimension(110, 25));
        JPanel morePanel = new JPanel();
        morePanel.add(moreLabel);
        morePanel.add(moreCombo);

        // link pull down situation
        JLabel linkLabel = new JLabel("Link To  ...");
        linkCombo = new JComboBox();
        linkCombo.addItem("Select one --");

        String[] linkComboItems = null;

        if (libName.equals(HOMO_LIB)) {
            linkComboItems = LibraryUtils.getHomoLinkItems();
        } else if (libName.equals(SNP_LIB)) {
            linkComboItems = LibraryUtils.getSnpLinkItems();
        } else if (libName.equals(QTL_LIB)) {
            linkComboItems = LibraryUtils.getQtlLinkItems();
        } else {
            linkComboItems = LibraryUtils.getLinkItems();
        }

        for (int i = 0; i < linkComboItems.length; i++) {
            linkCombo.addItem(linkComboItems[i]);
        }

        linkCombo.setActionCommand("LINK_GO");
        linkCombo.addActionListener(this);
        morePanel.add(linkLabel);
        morePanel.add(linkCombo);

        // output pull down situation
        JLabel exportLabel = new JLabel("Export for ...");
        exportCombo = new JComboBox();
        exportCombo.addItem("Select one --");
        exportCombo.addItem("All");
        exportCombo.addItem("Selected Rows");

        // Customize all columns of table
        JButton customTableButton = new JButton("Customize Table");
        customTableButton.setActionCommand("CustomizeTable");
        customTableButton.addActionListener(this);

        JButton reportMissingButton = new JButton("Report Missing Record");
        reportMissingButton.setActionCommand("ReportMissing");
        reportMissingButton.addActionListener(this);

        JButton exportGoButton = new JButton("Export");
        exportGoButton.setActionCommand("ExportTable");
        exportGoButton.addActionListener(this);

        // the two placeholder buttons are replaced by the query and stop
        // buttons in buildSpdScroller
        ppp = new JPanel();
        ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
        ppp.add(new JButton(""));
        ppp.add(new JButton(""));
        ppp.add(customTableButton);
        ppp.add(exportGoButton);
        ppp.add(morePanel);
        JToolBar bbb = new JToolBar();

        // A left-aligned FlowLayout keeps the toolbar at its preferred width instead of stretching
        // it across the panel.
        JPanel b_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        b_panel.add(bbb);
        selectPanel.add(b_panel);
        selectPanel.add(ppp);

        // SNP gets only a Genes jump. QTL shows a disabled Genes button. Every other library gets
        // the pathway popup and the jumps below.
        if (libName.equals(SNP_LIB)) {
            JButton otherLibButton = new JButton("Genes", ImageIcons.getGeneIcon());
            otherLibButton.setActionCommand("Gene_Library");
            otherLibButton.addActionListener(this);
            bbb.add(otherLibButton);
        } else if (libName.equals(QTL_LIB)) {
            JButton otherLibButton = new JButton("Genes", ImageIcons.getGeneIcon());
            otherLibButton.setActionCommand("Gene_Library");
            otherLibButton.addActionListener(this);
            otherLibButton.setEnabled(false);
            bbb.add(otherLibButton);
        } else {
            JMenuItem keggButton = new JMenuItem("KEGG", ImageIcons.getKeggIcon());
            keggButton.setActionCommand("TableToPathway");
            keggButton.addActionListener(this);

            JMenuItem pathartButton = new JMenuItem("PathArt", ImageIcons.getPathartIcon());
            pathartButton.setActionCommand("PathArt");
            pathartButton.addActionListener(this);

            JMenuItem ingenuityButton = new JMenuItem("Ingenuity", ImageIcons.getIngenuityIcon());
            ingenuityButton.setActionCommand("Ingenuity");
            ingenuityButton.addActionListener(this);

            JMenuItem genegoButton = new JMenuItem("GeneGo MetaCore", ImageIcons.getGeneGoIcon());
            genegoButton.setActionCommand("Genego");
            genegoButton.addActionListener(this);

            JMenuItem kmButton = new JMenuItem("Keymolnet", ImageIcons.getKeymolnetIcon());
            kmButton.setActionCommand("Keymolnet");
            kmButton.addActionListener(this);

            // Popup of pathway tools whose entries fire their commands on this object.
            final JPopupMenu pathway_popup = new JPopupMenu("Pathway");
            pathway_popup.add(keggButton);
            pathway_popup.add(pathartButton);
            pathway_popup.add(ingenuityButton);
            pathway_popup.add(genegoButton);

            JButton pathwayButton = new JButton("Pathways", ImageIcons.getPathwayIcon());
            bbb.add(pathwayButton);

            // Narrow arrow fixed at 15 by 28 pixels that opens the same popup as the Pathways
            // button.
            JButton da_button = new JButton(ImageIcons.getDownArrowIcon());
            da_button.setPreferredSize(new Dimension(15, 28));
            da_button.setMaximumSize(new Dimension(15, 28));
            da_button.setMinimumSize(new Dimension(15, 28));
            da_button.revalidate();
            bbb.add(da_button);

            // adding the little sep between pathway and protein buttons
            JLabel sep = new JLabel("");
            sep.setPreferredSize(new Dimension(10, 28));
            sep.setMaximumSize(new Dimension(10, 28));
            sep.setMinimumSize(new Dimension(10, 28));
            sep.revalidate();
            bbb.add(sep);

            // Toggles the popup: shows it under pathwayButton at half its width, or hides it if
            // already visible. Both buttons share this listener, so either one closes what the
            // other opened.
            ActionListener popaction = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (!pathway_popup.isVisible()) {
                        pathway_popup.show(pathwayButton, (pathwayButton.getWidth() / 2), pathwayButton.getHeight());
                    } else {
                        pathway_popup.setVisible(false);
                    }
                }
            };

            da_button.addActionListener(popaction);
            pathwayButton.addActionListener(popaction);

            // Proteins is offered for every library except the protein one, Genes for every
            // library except the gene one, and Orthologene for every library except the orthologue
            // one.
            if (libName.equals(GENE_LIB) || libName.equals(PATHWAY_LIB) || libName.equals(IPI_LIB)
                    || libName.equals(HOMO_LIB)) {
                JButton otherLibButton = new JButton("Proteins", ImageIcons.getProteinIcon());
                otherLibButton.setActionCommand("Protein_Library");
                otherLibButton.addActionListener(this);
                bbb.add(otherLibButton);
            }
            if (libName.equals(PROTEIN_LIB) || libName.equals(PATHWAY_LIB) || libName.equals(IPI_LIB)
                    || libName.equals(HOMO_LIB)) {
                JButton otherLibButton = new JButton("Genes", ImageIcons.getGeneIcon());
                otherLibButton.setActionCommand("Gene_Library");
                otherLibButton.addActionListener(this);
                bbb.add(otherLibButton);
            }
            if (!libName.equals(HOMO_LIB)) {
                JButton otherLibButton = new JButton("Orthologene", ImageIcons.getHomoIcon());
                otherLibButton.setActionCommand("Orthologene_Library");
                otherLibButton.addActionListener(this);
                bbb.add(otherLibButton);
            }

            JButton goffaButton = new JButton("GOFFA", ImageIcons.getGOFFAIcon());
            goffaButton.setActionCommand("Goffa");
            goffaButton.addActionListener(this);
            bbb.add(goffaButton);

            JButton chipButton = new JButton("Chip Lib", ImageIcons.getChipCompIcon());
            chipButton.setActionCommand("Chip_Library");
            chipButton.addActionListener(this);
            bbb.add(chipButton);

            JButton helpButton = new JButton("Help", ImageIcons.getHelpIcon());
            // Help uses its own HelpAction listener, not this object's actionPerformed.
            HelpAction help = new HelpAction("About Library");
            helpButton.setActionCommand("library");
            helpButton.addActionListener(help);
            bbb.add(helpButton);
        }
    }

    /**
     * Builds the left side: ID-type choices, species boxes, the ID text area, Search/Clear
     * buttons, and the message pane below a vertical split. The rows shown and their listeners
     * differ for IPI, orthologue, SNP and QTL. For the pathway library the form becomes the first
     * of two tabs.
     */
    protected void buildSearchPanel() {
        // searchPanel with searchIDPanel on the top and messagePanel the bottom
        JLabel sid_label = new JLabel("Specify ID Type:", ImageIcons.getCircle1Icon(), SwingConstants.LEFT);

        JPanel sid_panel = new JPanel();
        sid_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        sid_panel.add(sid_label);

        gname_ck = new JRadioButton("GeneName");
        acc_ck = new JRadioButton("GenBankAcc");
        uni_ck = new JRadioButton("UnigeneID");
        loc_ck = new JRadioButton("EntrezGeneID");
        image_ck = new JRadioButton("IMAGEID");
        clon_ck = new JRadioButton("GEN_ID_MFR");

        homo_ck = new JRadioButton("HomologeneID");
        title_ck = new JRadioButton("GeneTitle");
        chrom_ck = new JRadioButton("Chomosome");
        swissac_ck = new JRadioButton("SwissProtAcc");
        swissetname_ck = new JRadioButton("SwissProtEntryName");
        ipi_ck = new JRadioButton("IPI");
        snp_ck = new JRadioButton("SNP");

        offiCk = new JCheckBox("Official name only", false);
        hsCk = new JCheckBox("Hs", true);
        mmCk = new JCheckBox("Mm");
        rnCk = new JCheckBox("Rn");

        // Since GeneName is by default unselected at startup,
        // following statement 'locks' those related checkboxes
        offiCk.setEnabled(gname_ck.isSelected());
        hsCk.setEnabled(gname_ck.isSelected());
        mmCk.setEnabled(gname_ck.isSelected());
        rnCk.setEnabled(gname_ck.isSelected());

        // In the QTL library, selecting GeneName forces the official-name box on instead of
        // toggling its enabled state. In all cases the species boxes follow the GeneName
        // selection. The SNP branch below removes this listener and installs its own.
        gname_ck.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ae) {
                if (libName.equals(QTL_LIB)) {
                    offiCk.setSelected(true);
                } else {
                    offiCk.setEnabled(gname_ck.isSelected());
                }
                hsCk.setEnabled(gname_ck.isSelected());
                mmCk.setEnabled(gname_ck.isSelected());
                rnCk.setEnabled(gname_ck.isSelected());
            }
        });

        // Grouping makes the listed ID types mutually exclusive. snp_ck is grouped separately in
        // the SNP branch.
        ButtonGroup group = new ButtonGroup();
        group.add(gname_ck);
        group.add(acc_ck);
        group.add(uni_ck);
        group.add(loc_ck);
        group.add(image_ck);
        group.add(clon_ck);
        group.add(homo_ck);
        group.add(swissac_ck);
        group.add(ipi_ck);

        // gene name radio button and official name check box in one row
        JPanel p0 = new JPanel();
        p0.setLayout(new FlowLayout(FlowLayout.LEFT));
        p0.add(gname_ck);
        p0.add(new JLabel("("));
        p0.add(offiCk);
        p0.add(new JLabel(")"));

        JPanel p1 = new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(acc_ck);

        JPanel p2 = new JPanel();
        p2.setLayout(new FlowLayout(FlowLayout.LEFT));
        p2.add(uni_ck);

        JPanel p3 = new JPanel();
        p3.setLayout(new FlowLayout(FlowLayout.LEFT));
        p3.add(loc_ck);

        JPanel p4 = new JPanel();
        p4.setLayout(new FlowLayout(FlowLayout.LEFT));
        p4.add(swissac_ck);

        JPanel p4_1 = new JPanel();
        p4_1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p4_1.add(image_ck);

        JPanel p5 = new JPanel();
        p5.setLayout(new FlowLayout(FlowLayout.LEFT));
        p5.add(clon_ck);

        // grid of search id type rows
        JPanel sidCheckPanel = new JPanel();
        sidCheckPanel.setLayout(new GridLayout(0, 1));

        JPanel species_panel = new JPanel();
        species_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JPanel species_panelRb = new JPanel();
        species_panelRb.setLayout(new FlowLayout(FlowLayout.LEFT));
        // IPI and orthologue add their own ID type above the rows common to the other libraries.
        if (libName.equals(IPI_LIB)) {
            JPanel p6 = new JPanel();
            p6.setLayout(new FlowLayout(FlowLayout.LEFT));
            p6.add(ipi_ck);
            sidCheckPanel.add(p6);
        } else if (libName.equals(HOMO_LIB)) {
            JPanel p7 = new JPanel();
            p7.setLayout(new FlowLayout(FlowLayout.LEFT));
            p7.add(homo_ck);
            sidCheckPanel.add(p7);

        }
        // The SNP library shows only SNP name, an extended range and GeneName. SNP is preselected
        // so a search works without choosing a type.
        if (libName.equals(SNP_LIB)) {
            JPanel p8 = new JPanel();
            p8.setLayout(new FlowLayout(FlowLayout.LEFT));
            p8.add(snp_ck);
            // force SNP rs# be the default search type
            snp_ck.setSelected(true);
            sidCheckPanel.add(p8);

            JPanel p9 = new JPanel();
            p9.setLayout(new FlowLayout(FlowLayout.LEFT));
            snp_range_ck = new JCheckBox("Extended search range (in kbp): ", false);
            p9.add(snp_range_ck);

            sidCheckPanel.add(p9);

            JPanel p10 = new JPanel();
            p10.setLayout(new FlowLayout(FlowLayout.CENTER));
            // The range starts at "0" kilobase pairs and stays disabled until its checkbox is
            // ticked.
            snp_range = new JTextField("0", 6);
            snp_range.setEditable(true);
            snp_range.setEnabled(false);
            p10.add(snp_range);
            sidCheckPanel.add(p10);

            snp_range_ck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ae) {
                    if (snp_range_ck.isSelected()) {
                        snp_range.setEnabled(true);
                    } else {
                        snp_range.setEnabled(false);
                    }
                }
            });

            ButtonGroup snpBtnGrp = new ButtonGroup();
            snpBtnGrp.add(snp_ck);
            snpBtnGrp.add(gname_ck);

            // Leaving the SNP type disables both range controls, because only SNP-name searches
            // take a range.
            snp_ck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ae) {
                    if (snp_ck.isSelected()) {
                        snp_range_ck.setEnabled(true);
                    } else {
                        snp_range_ck.setEnabled(false);
                        snp_range.setEnabled(false);
                    }
                }
            });
            // replace the existing GeneName listeners with an SNP specific one
            ChangeListener[] chgListeners = gname_ck.getChangeListeners();
            if (chgListeners != null && chgListeners.length > 0) {
                // Listeners are removed from the last to the first. getChangeListeners returns an
                // array copy, so removal does not disturb the loop.
                for (int k = chgListeners.length - 1; k > -1; k--) {
                    gname_ck.removeChangeListener(chgListeners[k]);
                }
            }
            gname_ck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent gae) {
                    if (gname_ck.isSelected()) {
                        offiCk.setEnabled(true);
                    } else {
                        offiCk.setEnabled(false);
                    }
                }
            });
            // Official symbols are the default for gene-name searches in the SNP library.
            offiCk.setSelected(true);
            sidCheckPanel.add(p0);
        } else if (libName.equals(QTL_LIB)) {
            // The QTL library defaults to mouse only.
            hsCk.setSelected(false);
            mmCk.setSelected(true);
            rnCk.setSelected(false);
            // only EntrezGeneID and GeneName search types for the QTL library
            sidCheckPanel.add(p3);
            sidCheckPanel.add(p0);

            JPanel p11 = new JPanel();
            p11.setLayout(new FlowLayout(FlowLayout.LEFT));
            qtl_range_ck = new JCheckBox("Extended search range (in mbp): ", false);
            p11.add(qtl_range_ck);
            qtl_range_ck.setSelected(true);

            sidCheckPanel.add(p11);

            JPanel p12 = new JPanel();
            p12.setLayout(new FlowLayout(FlowLayout.CENTER));
            // Default window of 5 megabase pairs; actionPerformed accepts 0.1 to 25.
            qtl_range = new JTextField("5", 6);
            qtl_range.setEditable(true);
            qtl_range.setEnabled(false);
            p12.add(qtl_range);
            sidCheckPanel.add(p12);

            qtl_range_ck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ae) {
                    if (qtl_range_ck.isSelected()) {
                        qtl_range.setEnabled(true);
                    } else {
                        qtl_range.setEnabled(false);
                    }
                }
            });
        } else {
            // Libraries other than IPI, orthologue, SNP and QTL show every generic ID row, with
            // GeneName last.
            sidCheckPanel.add(p1);
            sidCheckPanel.add(p2);
            sidCheckPanel.add(p3);
            sidCheckPanel.add(p4);
            sidCheckPanel.add(p4_1);
            sidCheckPanel.add(p5);
            sidCheckPanel.add(p0);
        }
        // The species row is present for every library but is enabled only while GeneName is
        // selected.
        species_panel.add(hsCk);
        species_panel.add(mmCk);
        species_panel.add(rnCk);
        sidCheckPanel.add(species_panel);
        sidCheckPanel.add(species_panelRb);

        // ---------------------------------------------------------------
        JLabel enter_label = new JLabel("Enter Searching Data:", ImageIcons.getCircle2Icon(), SwingConstants.LEFT);

        JPanel ent_panel = new JPanel();
        ent_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        ent_panel.add(enter_label);

        // --------------------------------------------------------------
        // Text Area for a list of IDs
        postArea = new JTextArea();
        postArea.setLineWrap(true);
        postArea.setWrapStyleWord(true);

        JScrollPane postScrollPane = new JScrollPane(postArea);
        postScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        postScrollPane.setPreferredSize(new Dimension(50, 100));
        postScrollPane.setMinimumSize(new Dimension(50, 50));

        JLabel searchLabel = new JLabel("", ImageIcons.getCircle3Icon(), SwingConstants.LEFT);

        // --------------------------------------------------------------
        JButton searchIDButton = new JButton("Search");
        searchIDButton.setBackground(Color.pink);
        searchIDButton.setActionCommand("SearchID");
        searchIDButton.addActionListener(this);

        JPanel s_p = new JPanel();
        s_p.add(searchLabel);
        s_p.add(searchIDButton);

        JButton clearButton = new JButton(" Clear ");
        clearButton.setBackground(Color.green);
        clearButton.setActionCommand("Clear");
        clearButton.addActionListener(this);
        s_p.add(clearButton);

        JPanel searchButtonPanel = new JPanel();
        searchButtonPanel.setLayout(new BoxLayout(searchButtonPanel, BoxLayout.Y_AXIS));
        searchButtonPanel.add(s_p);

        JPanel sp = new JPanel();
        sp.setLayout(new BoxLayout(sp, BoxLayout.Y_AXIS));
        sp.add(sid_panel);
        sp.add(sidCheckPanel);
        sp.add(ent_panel);

        JPanel searchIDPanel = new JPanel();

        searchIDPanel.setLayout(new BorderLayout());
        searchIDPanel.add(sp, BorderLayout.NORTH);
        searchIDPanel.add(postScrollPane, BorderLayout.CENTER);
        searchIDPanel.add(searchButtonPanel, BorderLayout.SOUTH);

        // --------------------------
        // adding message pane
        messageEditorPane = new JEditorPane();
        messageEditorPane.setEditable(false);
        messageEditorPane.setContentType("text/html");
        JScrollPane messageScrollPane = new JScrollPane(messageEditorPane);
        messageScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        messageScrollPane.setPreferredSize(new Dimension(50, 50));
        // Initial note shown before any search; the pathway and SNP libraries get their own fixed
        // text.
        message = "<HTML>Library Messages:  </HTML>";

        if (libName.equals(PATHWAY_LIB)) {
            message = "<HTML>Library Messages: <br><br>" + "Total 207 pathways in the database </HTML>";
        }
        if (libName.equals(SNP_LIB)) {
            message = "<HTML>Library Messages: <br><br>"
                    + "Data are extracted from dbSNP Build 131. This table contains over 26 million SNPs. </HTML>";
        }
        messageEditorPane.setText(message);

        // --------------------------
        JSplitPane split_pane;
        // The pathway library puts the gene form and the compound form on two tabs, and switching
        // tabs swaps the right-hand toolbar and table.
        if (libName.equals(PATHWAY_LIB)) {
            JPanel cmp_panel = buildCmpSearchPanel();
            pathwayTabbedPane = new JTabbedPane();
            pathwayTabbedPane.add("Gene Info", searchIDPanel);
            pathwayTabbedPane.add("Compound Info", cmp_panel);

            pathwayTabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ie) {
                    // Index 1 is the compound tab. The listener reads tableScroller and
                    // cmpTableScroller when the tab changes, so it picks up whichever table the
                    // last rebuild installed.
                    int i = pathwayTabbedPane.getSelectedIndex();
                    if (i == 1) { // compound tab
                        resultPanel.removeAll();
                        resultPanel.add(cmpSelectPanel, BorderLayout.NORTH);
                        resultPanel.add(cmpTableScroller, BorderLayout.CENTER);
                        resultPanel.repaint();
                        inframe.validate();
                        inframe.repaint();
                    } else {
                        resultPanel.removeAll();
                        resultPanel.add(selectPanel, BorderLayout.NORTH);
                        resultPanel.add(tableScroller, BorderLayout.CENTER);
                        resultPanel.repaint();
                        inframe.validate();
                        inframe.repaint();
                    }
                }
            });

            split_pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pathwayTabbedPane, messageScrollPane);
        } else {
            split_pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, searchIDPanel, messageScrollPane);
        }

        // join two panels: SearchIDPanel and messageScrollPane.
        searchPanel = new JPanel();
        searchPanel.setLayout(new BorderLayout());
        searchPanel.add(split_pane);
    }

    /**
     * Builds the compound tab: structure editor with search mode, name, formula counts and a CAS
     * list. Search and Clear fire SearchCmpID and ClearCmp, which searchCmp and actionPerformed
     * handle.
     */
    protected JPanel buildCmpSearchPanel() {
        // compound search panel for the second tab of pathwayTabbedPane
        // build chem_row
        JPanel chem_row = new JPanel();
        chem_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Compound Structure"));
        sketch = new NCTRMolViewer();

        JPanel ck_panel = new JPanel();
        // Checkboxes in a ButtonGroup behave like radio buttons, so only one structure-search mode
        // is ticked at a time.
        ButtonGroup bg = new ButtonGroup();
        subCk = new JCheckBox("substructure", true);
        simCk = new JCheckBox("similarity");
        bg.add(subCk);
        bg.add(simCk);
        ck_panel.add(subCk);
        ck_panel.add(simCk);
        JButton ss_button = new JButton("Structure Search");
        ss_button.setBackground(Color.pink);
        ss_button.setActionCommand("SearchStructure");
        ss_button.addActionListener(this);

        JPanel ss_button_panel = new JPanel();
        ss_button_panel.add(ss_button);

        JPanel ss_panel = new JPanel();
        ss_panel.setLayout(new BoxLayout(ss_panel, BoxLayout.Y_AXIS));
        ss_panel.add(ck_panel);
        ss_panel.add(ss_button_panel);

        chem_row.setLayout(new BorderLayout());
        chem_row.add(sketch, BorderLayout.CENTER);
        chem_row.add(ss_panel, BorderLayout.SOUTH);

        // build name row
        nameOptCombo = new JComboBox(new String[] { "contains", "=" });
        nameValText = new JTextField(6);
        JPanel name_row = new JPanel();
        name_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray), "Name"));
        name_row.add(nameOptCombo);
        name_row.add(nameValText);

        // build formula row
        cText = new JTextField(2);
        hText = new JTextField(2);
        oText = new JTextField(2);
        JPanel formula_value_panel = new JPanel();
        formula_value_panel.add(new JLabel("C"));
        formula_value_panel.add(cText);
        formula_value_panel.add(new JLabel("H"));
        formula_value_panel.add(hText);
        formula_value_panel.add(new JLabel("O"));
        formula_value_panel.add(oText);

        JPanel formula_row = new JPanel();
        formula_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray), "Formula"));
        formula_row.add(formula_value_panel);

        // compound fields row
        molIdCombo = new JComboBox(new String[] { "CAS_Number" });
        JPanel id_cmb = new JPanel();
        id_cmb.add(molIdCombo);

        cmpPostArea = new JTextArea();
        cmpPostArea.setLineWrap(true);
        cmpPostArea.setWrapStyleWord(true);

        JScrollPane postScrollPane = new JScrollPane(cmpPostArea);
        postScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        postScrollPane.setPreferredSize(new Dimension(150, 200));
        postScrollPane.setMinimumSize(new Dimension(50, 50));

        JPanel molecule_id_row = new JPanel();
        molecule_id_row.setLayout(new BoxLayout(molecule_id_row, BoxLayout.Y_AXIS));
        molecule_id_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray), "Mol. ID"));
        molecule_id_row.add(id_cmb);
        molecule_id_row.add(postScrollPane);

        // adding search and clear button
        JButton searchIDButton = new JButton("Search");
        searchIDButton.setBackground(Color.pink);
        searchIDButton.setActionCommand("SearchCmpID");
        searchIDButton.addActionListener(this);

        JButton clearButton = new JButton(" Clear ");
        clearButton.setBackground(Color.green);
        clearButton.setActionCommand("ClearCmp");
        clearButton.addActionListener(this);

        JPanel search_clear_panel = new JPanel();
        search_clear_panel.add(searchIDButton);
        search_clear_panel.add(clearButton);

        // adding all rows( COMPOUND FIELDS panel) into one
        JPanel sp = new JPanel();
        sp.setLayout(new BoxLayout(sp, BoxLayout.Y_AXIS));
        JPanel p1 = new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(chem_row);

        JPanel p2 = new JPanel();
        p2.setLayout(new FlowLayout(FlowLayout.LEFT));
        p2.add(name_row);

        JPanel p4 = new JPanel();
        p4.setLayout(new FlowLayout(FlowLayout.LEFT));
        p4.add(formula_row);

        JPanel p5 = new JPanel();
        p5.setLayout(new FlowLayout(FlowLayout.LEFT));
        p5.add(molecule_id_row);

        JPanel other_row = new JPanel();
        other_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Compound Fields"));
        other_row.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // Every row fills its cell horizontally with equal horizontal weight.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 0.5;

        // Layout
        // -----------------------------------------
        // | p2 |
        // -----------------------------------------
        // | p4 |
        // -----------------------------------------
        // | p5 |
        // -----------------------------------------
        c.gridx = 0;
        c.gridy = 0;
        other_row.add(p2, c);

        c.gridx = 0;
        c.gridy = 1;
        other_row.add(p4, c);

        // Only the ID row gets vertical weight, so it takes any extra height for its text area.
        c.weighty = 1.0;
        c.gridwidth = 1;
        c.gridheight = 2;
        c.gridx = 0;
        c.gridy = 2;
        other_row.add(p5, c);

        // assemble the compound search panel
        JPanel cmp_panel = new JPanel();
        cmp_panel.setLayout(new BorderLayout());
        cmp_panel.add(other_row, BorderLayout.CENTER);
        cmp_panel.add(search_clear_panel, BorderLayout.SOUTH);
        return cmp_panel;
    }

    /**
     * Turns a query's select list into display column names. It parses the fields with SQLUtils,
     * takes the first part of each pair, drops any table prefix and renames LocusID. For example,
     * a first part of "l.LocusID" becomes "EntrezGeneID" and "l.GENENAME" becomes "GENENAME". A
     * null query gives null.
     */
    protected List<String> transferDisplayColumns(String paQuery) throws ParseException {

        if (paQuery == null) {
            return null;
        }
        System.out.println(paQuery);
        List<Pair<String, String>> select_fields = SQLUtils.parseSelectFieldsFromSQL(paQuery);
        ArrayList<String> displayCols = new ArrayList<String>();
        for (int i = 0; i < select_fields.size(); i++) {
            String tmp = select_fields.get(i).fst();
            if (tmp.indexOf(".") != -1) {
                tmp = tmp.substring(tmp.indexOf(".") + 1).trim();
            }
            if (tmp.equalsIgnoreCase("LocusID")) {
                tmp = "EntrezGeneID";
            }

            displayCols.add(tmp);
        }
        return displayCols;
    }

    /**
     * Creates a TableEdit on the given SQL and connection, wraps it in a scroller, and moves its
     * query and stop buttons into qs_panel. It wires the right-click menu and the query listener,
     * applies the default sort and optionally launches the query. It returns null after an error
     * dialog when the table cannot be built.
     */
    protected TableEditScroller buildSpdScroller(Connection conn, String sql_name, boolean launch_query, int page_size,
            JPanel qs_panel, boolean countTotalRecordsInResultSet) {
        try {
            TableEdit te = new TableEdit(sql_name, "Library", new ConnectAbility(conn, this.connStr));
            TableEditScroller tableScroller = new TableEditScroller(te);
            System.out.println("SQL: " + sql_name);
            te.setPageSize(page_size);
            // SNP never counts total records, and callers such as rebuildTable can turn counting
            // off.
            if (!libName.equals(SNP_LIB) && countTotalRecordsInResultSet) {
                te.setShouldCountTotalRecordsInResultSet(true);
            }

            // move the table's query and stop buttons into the given panel
            JToolBar bar = te.getToolBar();
            // The TableEdit toolbar is expected to hold the query button at index 0 and the stop
            // button at index 1.
            JButton stopButton = (JButton) bar.getComponentAtIndex(1);
            JButton queryButton = (JButton) bar.getComponentAtIndex(0);
            if (qs_panel != null) {
                // qs_panel must hold two components in its first two slots. Index 1 is removed
                // before index 0 so the indices stay valid. Inserting stop and then query at 0
                // leaves query first. On a rebuild the two removed components are the previous
                // table's buttons.
                qs_panel.remove(1);
                qs_panel.remove(0);
                qs_panel.add(stopButton, 0);
                qs_panel.add(queryButton, 0);
                qs_panel.repaint();
            }

            te.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    // The right-click menu is the table's own context menu plus this window's
                    // items. SNP and QTL get no library menu. The bar chart is left out in
                    // standalone mode and for IPI and orthologue.
                    if (SwingUtilities.isRightMouseButton(me)) {
                        JPopupMenu popup = te.getMainContextMenu();
                        if (popup != null) {
                            if (!libName.equalsIgnoreCase(SNP_LIB) && !libName.equalsIgnoreCase(QTL_LIB)) {
                                popup.add(libMenu);
                                if (!isStandAlone && !libName.equals(IPI_LIB) && !libName.equals(HOMO_LIB)) {
                                    popup.add(barchartItem);
                                }
                            }

                            popup.add(customizeItem);
                            popup.add(exportItem);
                            popup.show((Component) me.getSource(), me.getX(), me.getY());
                        }
                    }
                }
            });

            te.addQueryListener(new QueryListener() {
                @SuppressWarnings("unchecked")
                public void queryStarted(QueryEvent qe) {
                    starttime = System.currentTimeMillis();
                    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }

                public void queryFailed(QueryEvent qe) {
                    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                public void queryInterrupted(QueryEvent qe) {
                    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                public void queryFinished(QueryEvent qe) {
                    // resize the Homologene columns once
                    if (libName.equals(HOMO_LIB)) {
                        System.out.println("reset the homo lib col size");
                        if (te.getSmartSizeColumns()) {
                            te.sizeColumns();
                            te.setSmartSizeColumns(false);
                        }
                        if (!resizeHomoLibCol) {
                            resizeHomo();
                            resizeHomoLibCol = true;
                        }
                    }

                    lastSql = ((DefaultDatabaseTableModel) te.getModel()).getCompleteQueryString();

                    // report the total search ID number and the missing IDs
                    if (doSearch && searchSet != null) {
                        String totalnum_msg = "<br> unique search ID number :" + searchSet.size() + "<br>";
                        missingSet = getMissingSet();
                        String _searchKey = searchKey;
                        // The report names LOCUSID by its display header EntrezGeneID.
                        if (_searchKey.equalsIgnoreCase("LOCUSID")) {
                            _searchKey = "EntrezGeneID";
                        }

                        if (missingSet.size() > 0) {
                            message = "<HTML>" + "Message: " + totalnum_msg + " <br> Missing number : " + missingSet.size()
                                    + "; <DT>   " + " <br> Missing list of search ids(" + _searchKey + "):"
                                    + Utils.getStringFromSet("; ", missingSet) + " </HTML>";
                        } else {
                            message = "<HTML>" + "Message: " + totalnum_msg + " <br> Missing number : " + "0"
                                    + "; <DT>   " + " <br> The Missing list of search ids(" + _searchKey + ")" + " </HTML>";
                        }

                        messageEditorPane.setText(message);
                        messageEditorPane.repaint();
                    }

                    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    endtime = System.currentTimeMillis();
                    long time = endtime - starttime;
                }

                public void recordCountingFinished(QueryEvent qe) {
                }
            });

            // default sort columns
            if (sortCols != null) {
                // Sort columns are resolved by header name. The loop stops at the first name not
                // found, keeping those already added: if SPECIES is found but EntrezGeneID is not,
                // the table sorts on SPECIES alone.
                IntVector sort_cixs = new IntVector();
                for (String scol : sortCols) {
                    int cix = te.getColumnIndex(scol);
                    if (cix == -1) {
                        break;
                    }
                    sort_cixs.add(cix);
                }
                te.setSortColumns(sort_cixs);
            }

            if (launch_query) {
                te.launchQuery();
            }

            te.revalidate();
            te.repaint();
            return tableScroller;
        } catch (SQLException sqle) {
            // Failure returns null after the dialog. lastSql here is the previous finished query,
            // not the one that failed.
            sqle.printStackTrace();
            System.out.println("Problematic sql: " + lastSql);
            JOptionPane.showMessageDialog(inframe, "sql loading error " + sqle.getMessage(), "SQL Error",
                    JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
    }

    // hides the previously hidden columns, or else the library's default hidden columns
    protected void setHideColumnMap(TableEdit te) {
        // After a rebuild the user's hidden set is reapplied by name. hideColumn only replaces
        // values of existing keys, which is not a structural change to the map, so iterating the
        // key set while it runs does not fail.
        if (hiddenColMap != null) {
            Iterator it = hiddenColMap.keySet().iterator();
            while (it.hasNext()) {
                String it_str = (String) it.next();
                hideColumn(it_str, te);
            }

        } else if (libName.equals(GENE_LIB)) {
            for (int i = 0; i < LOCUSALL_DEFAULT_HIDECOL.length; i++) {
                hideColumn(LOCUSALL_DEFAULT_HIDECOL[i], te);
            }
        } else if (libName.equals(PATHWAY_LIB)) {
            for (int i = 0; i < PATHWAYALL_DEFAULT_HIDECOL.length; i++) {
                hideColumn(PATHWAYALL_DEFAULT_HIDECOL[i], te);
            }
        } else if (libName.equals(PROTEIN_LIB)) {
            for (int i = 0; i < PROTEINLIB_DEFAULT_HIDECOL.length; i++) {
                hideColumn(PROTEINLIB_DEFAULT_HIDECOL[i], te);
            }
        } else if (libName.equals(IPI_LIB)) {
            for (int i = 0; i < IPILIB_DEFAULT_HIDECOL.length; i++) {
                hideColumn(IPILIB_DEFAULT_HIDECOL[i], te);
            }
        } else if (libName.equals(HOMO_LIB)) {
            for (int i = 0; i < HOMOLIB_DEFAULT_HIDECOL.length; i++) {
                hideColumn(HOMOLIB_DEFAULT_HIDECOL[i], te);
            }
        } else if (libName.equals(SNP_LIB)) {
            for (int i = 0; i < SNPLIB_DEFAULT_HIDECOL.length; i++) {
                hideColumn(SNPLIB_DEFAULT_HIDECOL[i], te);
            }
        } else if (libName.equals(QTL_LIB)) {
            for (int i = 0; i < QTLLIB_DEFAULT_HIDECOL.length; i++) {
                hideColumn(QTLLIB_DEFAULT_HIDECOL[i], te);
            }
        }

    } // end of setHideColumnMap

    /**
     * Returns searchSet minus the IDs found in the result, or null when there is no search. The
     * found IDs come from column 0 of the compound table for CAS searches, or from the columns
     * whose names contain the key for orthologue locus, UniGene or gene-name searches. Otherwise
     * they come from column 0 of the gene table, which holds the INPUT_* value. For example, a
     * search for {A, B, C} with A and C in column 0 gives {B}.
     */
    private Set getMissingSet() {
        if (searchSet == null || searchSet.size() < 1 || searchKey == null) {
            return null;
        }
        Set missing_set = new HashSet(searchSet);
        Set return_set;
        if (searchKey.equals("COMPOUND_CAS")) {
            return_set = Utils.getAllSetFromTableByColIx(0, cmpResultSpd);
        } else if ((libName.equals(HOMO_LIB))
                && ((searchKey.indexOf("LOCUSID") != -1) || (searchKey.indexOf("UNIGENEID") != -1) || (searchKey
                        .indexOf("GENENAME") != -1))) {
            return_set = Utils.getAllSetFromTableByContainsCol(searchKey, allColMap, resultSpd);
        } else {
            return_set = Utils.getAllSetFromTableByColIx(0, resultSpd);
        }

        // When nothing was found, every searched ID is missing.
        if (return_set == null || return_set.size() <= 0) {
            return missing_set;
        }
        Iterator itt = return_set.iterator();
        while (itt.hasNext()) {
            itt.next().toString();
        }
        // Gene names are compared upper-cased on both sides, so "Tp53" typed and "TP53" returned
        // count as a match.
        if (searchKey != null && searchKey.indexOf("GENENAME") != -1) {
            // compare gene names case-insensitively
            Iterator it;
            String ss = null;
            missing_set = null;
            missing_set = new HashSet(searchSet.size());
            it = searchSet.iterator();
            while (it.hasNext()) {
                ss = (String) it.next();
                if (ss != null) {
                    missing_set.add(ss.toUpperCase());
                }
            }

            Set r_set = new HashSet(return_set.size());
            it = return_set.iterator();
            while (it.hasNext()) {
                ss = (String) it.next();
                if (ss != null) {
                    r_set.add(ss.toUpperCase());
                }
            }

            return_set = null;
            return_set = r_set;
        }

        // return missing size
        if (missing_set.removeAll(return_set)) {
            System.out.println("missing set size =" + missing_set.size());
        }
        return missing_set;
    }

    /**
     * Removes every filter level of the table. It does not relaunch the query, so rows on screen
     * stay until the next query runs.
     */
    protected void clearAllFilters(TableEdit te) {
        DatabaseTableModel dbmodel = te.getModel();
        int num_filters = dbmodel.getNumberOfFilterLevels();
        int ix;
        for (ix = 0; ix < num_filters; ix++) {
            if (te.getFilter(ix) != null) {
                te.setFilter(ix, null);
            }
        }
    }

    /**
     * Each line overrides the one before it when its button is selected, and the result is null
     * when none is selected. In the SNP library a GeneName choice becomes GENE_TO_SNP, which
     * doSearch joins through the SNP-gene table.
     */
    protected String getSearchKey() {
        String s = null;
        s = gname_ck.isSelected() ? "GENENAME" : s;
        s = acc_ck.isSelected() ? "GENEBANKACC" : s;
        s = uni_ck.isSelected() ? "UNIGENEID" : s;
        s = loc_ck.isSelected() ? "LOCUSID" : s;
        s = clon_ck.isSelected() ? "GEN_ID_MFR" : s;
        s = image_ck.isSelected() ? "IMAGEID" : s;
        s = swissac_ck.isSelected() ? "SWISSPROT_ACC_NUMBER" : s;
        s = ipi_ck.isSelected() ? "IPINAME" : s;
        s = homo_ck.isSelected() ? "HOMOLOGENE_ID" : s;
        s = snp_ck.isSelected() ? "SNPNAME" : s;
        s = (libName.equals(SNP_LIB) && gname_ck.isSelected()) ? "GENE_TO_SNP" : s;
        if (s != null) {
            s = s.toUpperCase();
        }
        return s;

    }

    /**
     * Splits the text on spaces, colons, semicolons, commas, tabs and newlines into a set, so
     * duplicates collapse. Accessions, gene names and SwissProt accessions are upper-cased, SNP
     * names lower-cased, and EntrezGeneID or IMAGEID tokens that are not ints are dropped. For
     * example "tp53, Brca1;tp53" as GeneName gives {TP53, BRCA1}. Empty text returns null; text
     * whose tokens are all dropped returns an empty set.
     */
    protected Set getSearchSet() {
        String s = postArea.getText();
        if (s == null || s.length() < 1) {
            return null;
        }

        s = s.trim();
        Set geneid_strs = new HashSet(s.length() / 4);
        StringTokenizer tkr = new StringTokenizer(s, " :;,\t\n");
        while (tkr.hasMoreTokens()) {
            String d = tkr.nextToken();
            if (acc_ck.isSelected()) {
                d = d.toUpperCase();
            } else if (gname_ck.isSelected()) {
                d = d.toUpperCase();
            } else if (swissac_ck.isSelected()) {
                d = d.toUpperCase();
            } else if (loc_ck.isSelected() || image_ck.isSelected()) {
                try {
                    Integer.parseInt(d);
                } catch (NumberFormatException nfe) {
                    continue;
                }
            } else if (snp_ck.isSelected()) {
                d = d.toLowerCase();
            }
            geneid_strs.add(d);
        }
        return geneid_strs;
    }

    // searches the library for the given list of ids of the given type
    public void doSearch(String search_key, Set search_set) {
        String tmpSearch_key = search_key;
        tmpSearch_key = tmpSearch_key.trim();
        // Display name EntrezGeneID maps to the LOCUSID column key for branch selection. Some
        // branches below test the raw search_key instead.
        if (tmpSearch_key.equalsIgnoreCase("EntrezGeneID")) {
            tmpSearch_key = "LOCUSID";
        }
        if (tmpSearch_key == null || search_set == null || search_set.size() <= 0) {
            JOptionPane.showMessageDialog(inframe, "search list is empty");
            return;
        }
        doSearch = true;

        if (libName.equals(HOMO_LIB)) {
            doSearchOnHomo(search_key, search_set);
            return;
        }

        String sql = "";
        // setting the search criteria message
        String filter_descr = tmpSearch_key + " in list of " + search_set.size() + " alternatives";
        Connection conn = null;
        try {
            // Autocommit is off, and the same connection is passed to the new table, so the query
            // runs in the session that inserted the scratch rows.
            conn = connHandler.getNewConnection(); // to use temp table space efficiently,
            conn.setAutoCommit(false);

            // search condition database table
            searchKey = search_key;
            if (searchKey.equals("GENESYMBOL")) {
                searchKey = "GENENAME";
            }
            searchSet = search_set;
            String filter = "";
            String quote = "'";
            String temp_table = "SCRATCH_CHAR_GENEIDS";
            // Numeric IDs go into the numeric scratch table. quote is used only for the CAS IN
            // list below.
            if (tmpSearch_key.equals("LOCUSID") || search_key.equals("IMAGEID")) {
                quote = "";
                temp_table = "SCRATCH_NUM_GENEIDS";
            }

            nextFilterLevel = 0;
            Utils.insertIntoTempTable(temp_table, search_set, conn);
            // search ids with any version suffix after '.' removed
            String v_temp_table = " ( select geneid geneid_trimmed, geneid from SCRATCH_CHAR_GENEIDS "
                    + "where instr(geneid,'.') = 0 "
                    + " union  select substr(geneid, 1,instr(geneid,'.') -1 "
                    + " ) geneid_trimmed, geneid from SCRATCH_CHAR_GENEIDS where instr(geneid,'.') > 0 ) ";

            // CAS numbers go to the compound table instead: an IN list at filter level 2, then a
            // switch to the compound tab. The gene table is not rebuilt.
            if (search_key.equals("COMPOUND_CAS")) {
                cmpPostArea.setText(Utils.getStringFromSet("; ", search_set));
                cmpResultSpd.getConnectAbility().setPermanentConnection(conn);
                String in_list = Utils.getInSql(quote, search_set);
                filter = new StringBuilder().append(" l.COMPOUND_CAS in (").append(in_list).append(")").toString();
                cmpResultSpd.setFilter(2, filter);
                cmpResultSpd.launchQuery();
                pathwayTabbedPane.setSelectedIndex(1);
                return;
            } else if (tmpSearch_key.equals("SNP_NAME_TO_GENE")) {
                // Human-only lookup of genes for SNP names, reached from the SNP library's Genes
                // button: scratch names to SNP_GENE to the gene table by locus ID.
                sql = new StringBuilder().append(" SELECT  /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_SNP_NAME, ")
                        .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, ").append(schema)
                        .append(".").append(" SNP_GENE g, ").append(libName).append(" l ").toString();
                filter = new StringBuilder()
                        .append(
                                " temp.geneid = g.name " +
                                        " AND g.LOCUSID = l.LOCUSID " +
                                        " AND l.ORGANISM = 'Homo sapiens' ").toString();
            } else if (tmpSearch_key.equals("LOCUSID")) {
                // Every search query selects the typed ID first as INPUT_*, which is column 0 that
                // getMissingSet reads.
                sql = new StringBuilder().append(" SELECT  /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_EntrezGeneID, ")
                        .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, ").append(libName)
                        .append(" l ").toString();

                filter = new StringBuilder().append(" temp.geneid = l.locusid ").toString();
            } else if (tmpSearch_key.equals("SWISSPROT_ACC_NUMBER")) {
                if (libName.equals(GENE_LIB) || libName.equals(PATHWAY_LIB)) {
                    // Accession to entry name in SWISSPROT_AC, then entry name to locus ID in
                    // LOCUS_GN_SWISS_AC, then the library row, all using the trimmed accession.
                    sql = new StringBuilder()
                            .append(
                                    " SELECT  /*+ " +
                                            "ORDERED USE_NL (l) */ temp.geneid as INPUT_SWISSPROT_ACC_NUMBER, ")
                            .append(mainColumns).append(" FROM ").append(v_temp_table).append(" temp, swissprot_ac s, ")
                            .append("LOCUS_GN_SWISS_AC m, ").append(libName).append(" l ").toString();
                } else {
                    sql = new StringBuilder()
                            .append(
                                    " SELECT /*+ " +
                                            "ORDERED USE_NL (l) */ temp.geneid as INPUT_SWISSPROT_ACC_NUMBER, ")
                            .append(mainColumns).append(" FROM ").append(v_temp_table).append(" temp, SWISSPROT_AC s, ")
                            .append("LOCUS_GN_SWISS_AC m, ").append(libName).append(" l ").toString();
                }

                filter = new StringBuilder()
                        .append(
                                " temp.geneid_trimmed = s.swissprot_acc_number " +
                                        "and s.swissprot_entry_name = m.swissprot_entry_name " +
                                        " AND m.locusid = l.locusid ").toString();
            } else if (tmpSearch_key.equals("UNIGENEID")) {
                sql = new StringBuilder()
                        .append(" SELECT /*+ FIRST_ROWS ORDERED */ " + "temp.geneid as INPUT_UNIGENEID, ")
                        .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, LOCUSUNIGENE lu, ")
                        .append(libName).append(" l ").toString();

                filter = new StringBuilder().append(" temp.geneid = lu.unigeneid " +
                        " AND lu.locusid = l.locusid ").toString();
            } else if (tmpSearch_key.equals("GENENAME")) {
                // With GeneName selected, names match a distinct upper-case symbol table, which
                // lines up with the upper-cased input. Callers from other windows that pass
                // GENENAME without that selection match LOCUSGENESYMBOL as given.
                if (gname_ck.isSelected()) {
                    sql = new StringBuilder().append(" SELECT /*+ FIRST_ROWS ORDERED */ " + "temp.geneid as INPUT_GENENAME, ")
                            .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, (")
                            .append(
                                    "select distinct lgs.locusid,lgs.genename,lgs.ORGANISM from LOCUSGENESYMBOL_UCASE lgs ) m, ")
                            .append(libName).append(" l ").toString();

                    filter = new StringBuilder().append(
                            " temp.geneid =  m.genename " +
                                    " AND m.locusid = l.locusid ").toString();

                    // species filter, only when gene name is selected as search id type
                    String sp_filter = "";
                    // A species condition is added only when at least one box is clear. With Hs
                    // and Rn ticked, sp_filter is " or m.ORGANISM like 'H%'  or m.ORGANISM like
                    // 'R%' ", and substring(3) drops the leading " or". With all three ticked, or
                    // none, no species condition is added.
                    if (!hsCk.isSelected() || !(mmCk.isSelected()) || !(rnCk.isSelected())) {
                        if (hsCk.isSelected()) { // Homo sapiens
                            sp_filter = sp_filter + " or m.ORGANISM like 'H%' ";
                        }
                        if (mmCk.isSelected()) { // Mus musculus
                            sp_filter = sp_filter + " or m.ORGANISM like 'M%' ";
                        }
                        if (rnCk.isSelected()) { // Rattus norvegicus
                            sp_filter = sp_filter + " or m.ORGANISM like 'R%' ";
                        }
                    }
                    if (sp_filter.length() > 0) {
                        sp_filter = sp_filter.substring(3); // strip the leading " or"
                        filter = new StringBuilder().append(filter).append(" and (").append(sp_filter).append(")").toString();

                    }
                } else {
                    sql = new StringBuilder().append(" SELECT /*+ FIRST_ROWS ORDERED */ " + "temp.geneid as INPUT_GENENAME, ")
                            .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, LOCUSGENESYMBOL m, ")
                            .append(libName).append(" l ").toString();

                    filter = new StringBuilder().append(" temp.geneid =  m.genename " +
                            " AND m.locusid = l.locusid ").toString();

                }

                // Official-only replaces the FROM clause with symbols of status 'O' and keeps the
                // filter built above, including any species condition.
                if (offiCk.isSelected()) {
                    sql = new StringBuilder().append(" SELECT /*+ FIRST_ROWS ORDERED */ " + "temp.geneid as INPUT_GENENAME, ")
                            .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, (")
                            .append(
                                    "select distinct lgs.locusid,lgs.genename,lgs.ORGANISM from LOCUSGENESYMBOL_UCASE lgs where lgs.status = 'O' ) m, ")
                            .append(libName).append(" l ").toString();

                }

            } else if (search_key.equals("GEN_ID_MFR")) {
                // Spot is reduced to distinct locus and manufacturer ID pairs so each pairing
                // joins once.
                sql = new StringBuilder().append(
                        " SELECT /*+ FIRST_ROWS ORDERED */ " +
                                "temp.geneid as INPUT_GEN_ID_MFR, ")
                        .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, ")
                        .append("(SELECT DISTINCT sp.locusid, sp.gen_id_mfr " + "FROM Spot sp) s, ").append(libName)
                        .append(" l ").toString();

                filter = new StringBuilder().append(" temp.geneid = s.gen_id_mfr " +
                        " AND s.locusid = l.locusid ").toString();
            } else if (search_key.equals("IMAGEID")) {
                sql = new StringBuilder().append(" SELECT /*+ FIRST_ROWS ORDERED */ " + "temp.geneid as INPUT_IMAGEID, ")
                        .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, locus_clone s, ")
                        .append(libName).append(" l ").toString();

                filter = new StringBuilder().append(" temp.geneid = s.imageid " +
                        " AND s.locusid = l.locusid ").toString();
            } else if (search_key.equals("MAPID")) {
                // Pathway columns joined directly. CmpPathwayGene uses the MAPTITLE branch to list
                // genes on selected pathways.
                sql = new StringBuilder().append(" SELECT /*+ ORDERED USE_NL (l) */ " + "temp.geneid as INPUT_MAPID, ")
                        .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, ").append(libName)
                        .append(" l ").toString();

                filter = new StringBuilder().append(" temp.geneid = l.mapid ").toString();
            } else if (search_key.equals("MAPTITLE")) {
                sql = new StringBuilder().append(" SELECT /*+ ORDERED USE_NL (l) */ " + "temp.geneid as INPUT_MAPTITLE, ")
                        .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, ").append(libName)
                        .append(" l ").toString();

                filter = new StringBuilder().append(" temp.geneid = l.maptitle ").toString();
            } else if (search_key.equals("IPINAME")) {
                // IPI names match after the version suffix is stripped.
                sql = new StringBuilder().append(" SELECT /*+ ORDERED USE_NL (l) */ " + "temp.geneid as INPUT_IPINAME, ")
                        .append(mainColumns).append(" FROM ").append(v_temp_table).append(" temp, ").append(libName)
                        .append(" l ").toString();

                filter = new StringBuilder().append(" temp.geneid_trimmed = l.ipiname ").toString();
            } else if (search_key.equals("HOMOLOGENE_ID")) {
                sql = new StringBuilder().append(" SELECT /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_HOMOLOGENE_ID, ")
                        .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, ").append(libName)
                        .append(" l ").toString();

                filter = new StringBuilder().append(" temp.geneid = l.homologene_id ").toString();
            } else if (search_key.equals("COMPOUND_CAS")) {
                sql = new StringBuilder().append(" SELECT temp.geneid as INPUT_COMPOUND_CAS, ")
                        .append(mainColumns).append(" FROM ").append(libName)
                        .append(" l, pathway_compound m ").append(temp_table).append(" temp ").toString();
                filter = new StringBuilder().append(" temp.geneid = m.compound_cas " +
                        " AND m.mapid = l.mapid").toString();
            } else if (search_key.equals("GENEBANKACC")) {
                // Accession searches select from the accession table named by geneAccTableName as
                // l, which must expose the same columns as mainColumns.
                sql = new StringBuilder().append(" SELECT /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_GENEBANKACC, ")
                        .append(mainColumns).append(" FROM ").append(v_temp_table).append(" temp, ")
                        .append(geneAccTableName)
                        .append(" l ").toString();
                filter = new StringBuilder().append(" temp.geneid_trimmed = l.GENEBANKACC ").toString();
            } else if (search_key.equals("SNPNAME")) {
                sql = new StringBuilder().append(" SELECT temp.geneid as INPUT_SNP_NAME, ")
                        .append(mainColumns).append(" FROM ").append(temp_table).append(" temp, ")
                        .append(libName).append(" l ").toString();
                filter = new StringBuilder().append(" temp.geneid = l.NAME").toString();
            } else if (search_key.equals("GENE_TO_SNP")) {

                // Official-name filtering goes into the ON clause, so it narrows the symbol match
                // without removing input rows.
                String official_name_filter = offiCk.isSelected() ? "lgs.status = 'O'  AND " : "";
                // LEFT JOINs keep every typed name, including names with no symbol or no SNP, as
                // rows with empty SNP columns. The join conditions are inside the ON clauses, so
                // filter stays empty.
                sql = new StringBuilder().append(
                        " SELECT /* + rule */ m.genename as INPUT_GENE_NAME, m.genename_official as OFFICIAL_GENE_NAME, ")
                        .append(mainColumns).append(" FROM ")
                        .append("(SELECT distinct lgs.genename, lgs.locusid, lgs.genename_official from ")
                        .append(temp_table).append(" tmp LEFT JOIN ").append(schema).append(".")
                        .append("LOCUSGENESYMBOL_UCASE lgs ON").append(" (lgs.genename = tmp.geneid AND ")
                        .append(official_name_filter).append("lgs.ORGANISM = 'Homo sapiens')) m")
                        .append(" LEFT JOIN ").append(schema).append(".")
                        .append("SNP_GENE sg ON sg.LOCUSID = m.LOCUSID")
                        .append(" LEFT JOIN ").append(libName).append(" l ON l.NAME = sg.NAME ").toString();

                filter = "";
            }
            // WHERE is appended only when the branch produced a filter.
            if (filter.trim().length() > 0) {
                rebuildTable(conn, new StringBuilder().append(sql)
                        .append(" WHERE ").append(filter).toString(), ppp, filter_descr);
            } else {
                // the gene to SNP query has its join conditions built in
                rebuildTable(conn, sql, ppp, filter_descr);
            }
        } catch (SQLException se) {
            // SQL errors are printed to the console only, with no dialog.
            se.printStackTrace();
            System.out.println(se.getMessage());
        }
    } // end of doSearch()

    /**
     * Searches the orthologue table. Each branch maps the typed IDs to a homologene_id through
     * homologene_gene, homologene_unigene or direct columns, then joins the library on it. Locus
     * and homologene IDs use the numeric scratch table.
     */
    protected void doSearchOnHomo(String search_key, Set search_set) {
        String tmpSearch_key = search_key;
        tmpSearch_key = tmpSearch_key.trim();
        if (tmpSearch_key.equalsIgnoreCase("EntrezGeneID")) {
            tmpSearch_key = "LOCUSID";
        }

        doSearch = true;
        String sql = "";
        // setting the search criteria message
        String filter_descr = tmpSearch_key + " in list of "
                + search_set.size() + " alternatives for Homo Sapien";
        Connection conn = null;
        try {
            conn = connHandler.getNewConnection(); // to use temp table space efficiently,
            conn.setAutoCommit(false);

            // search condition database table
            searchKey = tmpSearch_key;
            if (searchKey.equals("GENESYMBOL")) {
                searchKey = "GENENAME";
            }
            searchSet = search_set;
            String filter = "";
            String quote = "'";
            String temp_table = "SCRATCH_CHAR_GENEIDS";
            if (tmpSearch_key.equals("LOCUSID") || tmpSearch_key.equals("HOMOLOGENE_ID")) {
                quote = "";
                temp_table = "SCRATCH_NUM_GENEIDS";
            }

            nextFilterLevel = 0;
            Utils.insertIntoTempTable(temp_table, search_set, conn);
            // Accession matching here is exact, without the version stripping doSearch applies.
            if (tmpSearch_key.equals("GENEBANKACC")) {
                sql = new StringBuilder().append(" SELECT  temp.geneid as INPUT_GENEBANKACC, ")
                        .append(mainColumns).append(" FROM ").append(geneAccTableName).append(" l, ")
                        .append(temp_table)
                        .append(" temp  ").toString();

                filter = new StringBuilder().append(" temp.geneid = l.GENEBANKACC ").toString();

            } else if (tmpSearch_key.equals("LOCUSID")) {
                sql = new StringBuilder()
                        .append(" SELECT temp.geneid as INPUT_EntrezGeneID, ").append(mainColumns)
                        .append(" FROM ").append(libName).append(" l, homologene_gene h, ").append(temp_table).append(" temp ")
                        .toString();

                filter = new StringBuilder()
                        .append(" temp.geneid = h.locusid " + "and h.homologene_id = l.homologene_id ").toString();

            } else if (tmpSearch_key.equals("IMAGEID")) {
                sql = new StringBuilder().append(" SELECT temp.geneid as INPUT_IMAGEID, ")
                        .append(mainColumns).append(" FROM ").append(libName).append(" l, homologene_gene h, locus_clone s, ")
                        .append(temp_table).append(" temp ").toString();

                // Clone ID to locus ID in locus_clone, then locus ID to homologene group.
                filter = new StringBuilder().append("temp.geneid = s.imageid  " +
                        "and s.locusid = h.locusid and h.homologene_id = l.homologene_id ").toString();
            } else if (tmpSearch_key.equals("SWISSPROT_ACC_NUMBER")) {
                sql = new StringBuilder().append(" SELECT temp.geneid as INPUT_SWISSPROT_ACC_NUMBER, ")
                        .append(mainColumns).append(" FROM ")
                        .append(libName).append(" l, homologene_gene h, LOCUS_GN_SWISS_AC s, ").append(temp_table)
                        .append(" temp ")
                        .toString();

                filter = new StringBuilder().append("temp.geneid = s.swissprot_acc_number  " +
                        "AND s.locusid = h.locusid " +
                        "AND h.homologene_id = l.homologene_id ").toString();
            } else if (tmpSearch_key.equals("UNIGENEID")) {
                sql = new StringBuilder()
                        .append(" SELECT temp.geneid as INPUT_UNIGENEID, ").append(mainColumns).append(" FROM ").append(libName)
                        .append(" l, homologene_unigene h, ").append(temp_table).append(" temp ").toString();

                filter = new StringBuilder().append("temp.geneid = h.unigeneid  " +
                        "AND h.homologene_id = l.homologene_id ").toString();
            } else if (tmpSearch_key.equals("GENENAME")) {
                sql = new StringBuilder()
                        .append(" SELECT temp.geneid as INPUT_GENENAME, ").append(mainColumns).append(" FROM ")
                        .append(libName).append(" l, homologene_gene h, ").append(temp_table).append(" temp ").toString();

                filter = new StringBuilder().append("temp.geneid = h.genename " +
                        "AND h.homologene_id = l.homologene_id ").toString();
            } else if (tmpSearch_key.equals("GEN_ID_MFR")) {
                sql = new StringBuilder()
                        .append(" SELECT temp.geneid as INPUT_GEN_ID_MFR, ").append(mainColumns).append(" FROM ").append(libName)
                        .append(" l, homologene_gene h, spot s, ").append(temp_table).append(" temp ").toString();
                filter = new StringBuilder().append(" temp.geneid = s.gen_id_mfr " +
                        " AND s.locusid = h.locusid " +
                        "AND h.homologene_id = l.homologene_id ").toString();
            } else if (tmpSearch_key.equals("HOMOLOGENE_ID")) {
                sql = new StringBuilder()
                        .append(" SELECT temp.geneid as INPUT_GEN_ID_MFR, ").append(mainColumns).append(" FROM ").append(libName)
                        .append(" l, ").append(temp_table).append(" temp ").toString();
                filter = new StringBuilder().append("temp.geneid = l.homologene_id ").toString();
            }

            rebuildTable(conn, new StringBuilder().append(sql).append(" WHERE ").append(filter).toString(),
                    ppp, filter_descr);
        } catch (SQLException se) {
            se.printStackTrace();
            System.out.println(se.getMessage());
        }
    } // end of doSearchOnHomo()

    /**
     * Finds every SNP whose BP_START lies within half of range, in base pairs, of a typed SNP on
     * the same chromosome. The inner query r locates the typed SNPs, and the outer l scans the
     * library. For range 10000 and r.BP_START 5000000, the bounds are > 4994999 and < 5005001, so
     * positions 4995000 to 5005000 qualify, the typed SNP included.
     */
    protected void doSearchOnSNPRange(String search_key, Set search_set, int range) {
        String tmpSearch_key = search_key;
        tmpSearch_key = tmpSearch_key.trim();
        if (tmpSearch_key.equalsIgnoreCase("EntrezGeneID")) {
            tmpSearch_key = "LOCUSID";
        }
        if (tmpSearch_key == null || search_set == null || search_set.size() <= 0) {
            JOptionPane.showMessageDialog(inframe, "search list is empty");
            return;
        }
        doSearch = true;

        String sql = "";
        // setting the search criteria message
        String filter_descr = tmpSearch_key + " in list of " + search_set.size() + " alternatives";
        Connection conn = null;
        try {
            conn = connHandler.getNewConnection();
            conn.setAutoCommit(false);

            // search condition database table
            searchKey = tmpSearch_key;
            if (searchKey.equals("GENESYMBOL")) {
                searchKey = "GENENAME";
            }
            searchSet = search_set;
            String filter = "";
            String quote = "'";
            String temp_table = "SCRATCH_CHAR_GENEIDS";
            if (tmpSearch_key.equals("LOCUSID") || tmpSearch_key.equals("IMAGEID")) {
                quote = "";
                temp_table = "SCRATCH_NUM_GENEIDS";
            }

            nextFilterLevel = 0;
            Utils.insertIntoTempTable(temp_table, search_set, conn);
            // Only SNP-name searches compose a query here; actionPerformed calls this method only
            // for that key.
            if (tmpSearch_key.equals("SNPNAME")) {
                // search on SNP ranges
                sql = new StringBuilder().append(" SELECT  r.INPUT_SNP_NAME, ").append(mainColumns).append(" FROM ")
                        .append(libName).append(" l, ")
                        .append("(SELECT temp.geneid as INPUT_SNP_NAME, ").append(mainColumns).append(" FROM ").append(libName)
                        .append(" l, ").append(temp_table).append(" temp " +
                                "WHERE temp.geneid = l.NAME) r")
                        .toString();

                filter = new StringBuilder().append(" l.BP_START > r.BP_START - 1 - 0.5 * ").append(range)
                        .append(" AND l.BP_START < r.BP_START + 1 + 0.5 * ").append(range)
                        .append(" AND l.CHROM = r.CHROM")
                        .toString();

            }

            rebuildTable(conn, new StringBuilder().append(sql).append(" WHERE ").append(filter).toString(), ppp,
                    filter_descr);
        } catch (SQLException se) {
            se.printStackTrace();
            System.out.println(se.getMessage());
        }
    }// end of doSearchOnSNPRange()

    /**
     * Finds QTLs near genes given by Entrez ID or gene name, within a window of range base pairs.
     * Gene positions are joined to the scratch IDs in subquery g, then matched to QTLs on taxonomy
     * and chromosome. A gene-name search with no species ticked is refused with a warning.
     */
    protected void doSearchOnQTLRange(String search_key, Set search_set, int range) {
        String tmpSearch_key = search_key;
        tmpSearch_key = tmpSearch_key.trim();
        if (tmpSearch_key.equalsIgnoreCase("EntrezGeneID")) {
            tmpSearch_key = "LOCUSID";
        }
        if (tmpSearch_key == null || search_set == null || search_set.size() <= 0) {
            JOptionPane.showMessageDialog(inframe, "Search list is empty");
            return;
        }

        if ((hsCk.isSelected() != true) && (mmCk.isSelected() != true) && (rnCk.isSelected() != true)) {
            // If no species is selected and "GeneName" is selected as search
            // type show warning and return
            if (gname_ck.isSelected() == true) {
                JOptionPane.showMessageDialog(inframe, "No species is selected. Please choose at least one!");
                return;
            }
        }
        doSearch = true;

        String sql = "";
        // setting the search criteria message
        String filter_descr = tmpSearch_key + " in list of "
                + search_set.size() + " alternatives";
        Connection conn = null;
        try {
            conn = connHandler.getNewConnection();
            conn.setAutoCommit(false);

            // search condition database table
            searchKey = tmpSearch_key;
            if (searchKey.equals("GENESYMBOL")) {
                searchKey = "GENENAME";
            }
            searchSet = search_set;
            String filter = "";
            String quote = "'";
            String temp_table = "SCRATCH_CHAR_GENEIDS";
            if (tmpSearch_key.equals("LOCUSID") || tmpSearch_key.equals("IMAGEID")) {
                quote = "";
                temp_table = "SCRATCH_NUM_GENEIDS";
            }

            nextFilterLevel = 0;
            Utils.insertIntoTempTable(temp_table, search_set, conn);
            // The typed ID is the first column, as INPUT_GENE_NAME or INPUT_GENE_ID, which
            // getMissingSet reads as column 0.
            if (searchKey.equals("GENENAME")) {
                // search of QTL ranges
                sql = "SELECT g.geneid as INPUT_GENE_NAME, ";
            } else if (searchKey.equals("LOCUSID")) {
                sql = "SELECT g.geneid as INPUT_GENE_ID, ";
            }

            // manually add pubmedref for QTL library
            mainColumns = getSqlColumns(withPrefix("q.", QTLLIB_DEFAULT_COL), withPrefix("q.", QTLLIB_DEFAULT_HIDECOL));
            mainColumns = mainColumns + ", CAST (SUBSTR(q.ref_pubmed, 1, 4000) as varchar2(4000)) PUBMED_REF";

            sql = sql + mainColumns + " FROM " + QTL_LIB + " q," + " (SELECT * FROM Genebank.NCBI_Gene_Position gg, "
                    + temp_table + " tt" + " WHERE tt.geneid=";

            if (searchKey.equals("LOCUSID")) {
                // The locus ID is taken from feature_id's text starting at its eighth character
                // and cast to a number for comparison with the numeric scratch IDs.
                sql = sql + "CAST(SUBSTR(gg.feature_id, 8, 28) as NUMBER(20)) )" + " g";
            } else if (searchKey.equals("GENENAME")) {
                sql = sql + "UPPER(gg.feature_name) ";
                // filter species for gene name search here
                if ((hsCk.isSelected() != true) || (mmCk.isSelected() != true) || (rnCk.isSelected() != true)) {
                    sql = sql + " AND" + " (";
                    if (hsCk.isSelected() == true) {
                        sql = sql + "gg.tax_id=9606" + " OR ";
                    }
                    if (mmCk.isSelected() == true) {
                        sql = sql + "gg.tax_id=10090" + " OR ";
                    }
                    if (rnCk.isSelected() == true) {
                        sql = sql + "gg.tax_id=10116" + " OR ";
                    }
                    sql = sql.substring(0, sql.length() - 3) + ")";
                }
                sql = sql + ") g";
            }

            // A QTL matches when the gene's midpoint is within half the range of the QTL start or
            // end, or the gene start lies between them in either order. For range 5000000, a gene
            // at 10000000 to 10002000 has midpoint 10001000, which is 1999000 from a QTL start at
            // 12000000, under 2500000, so it matches.
            filter = "q.tax_id=g.tax_id AND q.chromosome=g.chromosome AND "
                    + "(abs(q.chr_start-g.chr_start/2-g.chr_stop/2) < 0.5 * " + range
                    + " OR abs(q.chr_end-g.chr_start/2-g.chr_stop/2) < 0.5 * " + range
                    + " OR g.chr_start BETWEEN least(q.chr_start, q.chr_end) "
                    + "AND greatest(q.chr_start, q.chr_end)) ";

            rebuildTable(conn, new StringBuilder().append(sql).append(" WHERE ").append(filter).toString(), ppp,
                    filter_descr);
        } catch (SQLException se) {
            se.printStackTrace();
            System.out.println(se.getMessage());
        }
    }// end of doSearchOnQTLRange()

    /**
     * Adds current locus IDs for retired ones to a comma-separated IN list. For example, "1, 2"
     * with LOCUSUPDATES mapping 2 to 5 returns "1, 2, 5". On an SQL error the list is returned as
     * collected so far.
     */
    protected String checkLocusUpdates(String in_list) {
        String sql;
        try {
            sql = new StringBuilder().append("select CURRENT_LOCUSID from LOCUSUPDATES ")
                    .append(" where locusid in (").append(in_list).append(")")
                    .toString();
            Statement st = connHandler.getConnection().createStatement();
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                String s = rs.getString(1);
                if (s != null) {
                    in_list = new StringBuilder().append(in_list).append(", ").append(s).toString();
                }
            }
            rs.close();
            st.close();
        } catch (SQLException se) {
            se.printStackTrace();
            System.out.println(se.getMessage());
        }
        return in_list;
    }

    /**
     * Replaces the gene table with one built on sql over the given connection. The whole result is
     * loaded as a single page with no record counting. The user's hidden columns are reapplied,
     * and the header map is rebuilt so later lookups read the new table. For the pathway library
     * this always shows the gene view.
     */
    protected void rebuildTable(Connection conn, String sql, JPanel qs_panel, String filter_descr) {
        int cpc = resultPanel.getComponentCount();
        // Removes the old toolbar and table only when both are present.
        if (cpc > 1) {
            resultPanel.remove(1);
            resultPanel.remove(0);
        }
        tableScroller = buildSpdScroller(conn, sql, true, Integer.MAX_VALUE, qs_panel, false);
        resultSpd = tableScroller.getTable();
        allColMap = Utils.getAllHeaderColMap(resultSpd);
        setHideColumnMap(resultSpd);

        resultPanel.add(selectPanel, BorderLayout.NORTH);
        resultPanel.add(tableScroller, BorderLayout.CENTER);
        inframe.validate();
        inframe.repaint();
    }

    /**
     * Shows the given lines in a read-only, unwrapped text area inside a 400 by 400 dialog. Each
     * entry is cast to String.
     */
    protected void showMissingReport(ArrayList al) {
        JTextArea missArea = new JTextArea();
        missArea.setEditable(false);
        missArea.setLineWrap(false);

        Iterator it = al.iterator();
        while (it.hasNext()) {
            String s = (String) it.next();
            missArea.append(s);
            missArea.append("\n");
        }

        JScrollPane scrollPane = new JScrollPane(missArea);
        scrollPane.setPreferredSize(new Dimension(400, 400));
        JOptionPane.showMessageDialog(inframe, scrollPane, "Missing Report", JOptionPane.PLAIN_MESSAGE);

    }

    /**
     * Removes a column from the view by header name, and does nothing if the name is not currently
     * shown. Before removing, it stores the TableColumn in hiddenColMap and clears the column's
     * query-by-example and insert cells. A hidden column therefore keeps no invisible filter
     * value, and customizeTable can re-add the same column object.
     */
    public void hideColumn(String col_name, TableEdit te) {
        int vcix = te.getColumnIndex(col_name);
        if (vcix != -1) {
            ListSelectionModel colSelModel = te.getColumnModel().getSelectionModel();
            colSelModel.setSelectionInterval(-1, -1);
            TableColumn tab_col = (TableColumn) te.getColumnModel().getColumn(vcix);
            if (hiddenColMap == null) {
                hiddenColMap = new HashMap(20);
            }
            hiddenColMap.put(col_name, tab_col);
            int rix;
            // clear the filter values of this column
            int fq_ix = te.getFirstQbeRowIndex();
            if (fq_ix != -1) {

                // Query-by-example rows are contiguous, so the loop runs from the first one while
                // rows remain of that kind.
                for (rix = fq_ix; te.isQbeRow(rix); rix++) {
                    te.setValueAt(null, rix, vcix);
                }
            }
            // clear the insert row values of this column
            int fi_ix = te.getFirstInsertRowIndex();
            if (fi_ix != -1) {
                for (rix = fi_ix; rix <= te.getLastInsertRowIndex(); rix++) {
                    te.setValueAt(null, rix, vcix);
                }
            }

            te.removeColumn(tab_col);
        }

    }

    /**
     * Joins both arrays into one select list. {"a", "b"} with {"c"} builds ", a, b, c" and then
     * drops the first comma, leaving " a, b, c". Null hideCols is allowed; an empty result stays
     * "".
     */
    public String getSqlColumns(String[] defaultCols, String[] hideCols) {
        String columns = "";
        for (int i = 0; i < defaultCols.length; i++) {
            columns = columns + ", " + defaultCols[i];
        }
        if (hideCols != null) {
            for (int j = 0; j < hideCols.length; j++) {
                columns = columns + ", " + hideCols[j];
            }
        }
        if (columns.length() > 1) {
            columns = columns.substring(1);
        }
        return columns;
    }

    // setter method
    public void setSearchKey(String new_key) {
        // GENESYMBOL is stored under the GENENAME key so the missing-ID comparison treats it as a
        // gene name.
        searchKey = new_key;
        if (searchKey.equals("GENESYMBOL")) {
            searchKey = "GENENAME";
        }
    }

    public void setSearchSet(Set l) {
        searchSet = l;
    }

    /**
     * Shows a checkbox per column with the shown columns ticked, then re-adds ticked hidden
     * columns and hides unticked shown ones. The panel is built once per window from allColMap at
     * the first call, so later rebuilds reuse the same names. Re-added columns are appended at the
     * right end of the view.
     */
    private void customizeTable() {
        if (hiddenColMap == null) {
            hiddenColMap = new HashMap(20);
        }
        if (custColPanel == null) {
            custColPanel = new JPanel();
            custColPanel.setLayout(new GridLayout(0, 3));
            if (allColMap == null) {
                return;
            }
            Iterator it = allColMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                // Any table prefix is dropped so the checkbox text matches the keys used by
                // hiddenColMap and hideColumn.
                int ix = key.indexOf('.');
                if (ix != -1) {
                    key = key.substring(ix + 1);
                }
                JCheckBox ch = new JCheckBox(key);
                ch.setActionCommand(key);
                custColPanel.add(ch);
            }
        }

        for (int i = 0; i < custColPanel.getComponentCount(); i++) {
            JCheckBox jc = (JCheckBox) custColPanel.getComponent(i);
            String jcname = jc.getText();
            if (!hiddenColMap.containsKey(jcname)) {
                jc.setSelected(true);
            }
        }

        int answer = JOptionPane.showConfirmDialog(inframe, custColPanel, "Select fields for display",
                JOptionPane.OK_CANCEL_OPTION);
        if (answer == JOptionPane.OK_OPTION) { // deal with choosen field
            for (int i = 0; i < custColPanel.getComponentCount(); i++) {
                JCheckBox jc = (JCheckBox) custColPanel.getComponent(i);
                String jcname = jc.getText();
                if (jc.isSelected()) {
                    TableColumn tc = hiddenColMap.get(jcname);
                    if (tc != null) {
                        resultSpd.addColumn(tc);
                        hiddenColMap.remove(jcname);
                    }
                } else {
                    if (!hiddenColMap.containsKey(jcname)) {
                        hideColumn(jcname, resultSpd);
                    }
                }
            }
            resultSpd.revalidate();
            resultSpd.repaint();
        }

    }

    /**
     * Builds a filter for the compound table from the name, CAS list and formula counts. Each part
     * starts with " AND", and the first one is removed at the end. The filter is applied at level
     * 2 and the query relaunched. With every field empty the filter stays empty and nothing runs.
     */
    private void searchCmp() {
        String name = nameValText.getText().trim();
        String c_val = cText.getText().trim();
        String h_val = hText.getText().trim();
        String o_val = oText.getText().trim();
        String id_type = molIdCombo.getSelectedItem().toString();
        String id_text = cmpPostArea.getText().trim();

        if (name.length() < 0 && c_val.length() < 0 && h_val.length() < 0 && o_val.length() < 0 && id_type.length() < 0
                && id_text.length() < 0) {
            return;
        }
        String filter = "";
        if (name.length() > 0) {
            // Names match as an upper-cased substring, with single quotes doubled so they stay
            // inside the SQL literal.
            filter = new StringBuilder().append(filter).append(" AND ( UPPER(l.COMPOUND_NAMES) like '%").append(
                    name.toUpperCase().replace("'", "''"))
                    .append("%' ) ").toString();
        }

        if (id_type.equals("CAS_Number") && id_text.length() > 0) {
            try {
                // CAS numbers go into the scratch table on a new connection. That connection is
                // made permanent for the compound table so its query sees the rows. If this fails
                // the error is printed and the other filter parts still apply.
                Connection conn = connHandler.getNewConnection();
                conn.setAutoCommit(false);
                cmpResultSpd.getConnectAbility().setPermanentConnection(conn);

                Set search_set = Utils.getSetFromString(id_text);
                Utils.insertIntoTempTable("SCRATCH_CHAR_GENEIDS", search_set, conn);

                String in_list = " select geneid from SCRATCH_CHAR_GENEIDS ";
                filter = new StringBuilder().append(filter).append(" AND ( l.COMPOUND_CAS in (").append(in_list).append(") ")
                        .append(" ) ")
                        .toString();

            } catch (SQLException se) {
                se.printStackTrace();
                System.out.println(se.getMessage());
            }

        }
        if (c_val.length() > 0 || h_val.length() > 0 || o_val.length() > 0) {
            // Builds the LIKE pattern from the counts. C=6, H=12, O=6 gives "%C6H12%O%6". C alone
            // gives "%C6%", H alone "%H12%", and O alone "%O%2" for a count of 2.
            StringBuilder formula_like_str = new StringBuilder();
            if (c_val.length() > 0) {
                formula_like_str.append("%C");
                formula_like_str.append(c_val);
                if (h_val.length() == 0) {
                    formula_like_str.append('%');
                }
            } else {
                formula_like_str.append('%');
            }
            if (h_val.length() > 0) {
                formula_like_str.append('H');
                formula_like_str.append(h_val);
                formula_like_str.append('%');
            }
            if (o_val.length() > 0) {
                formula_like_str.append("O%");
                formula_like_str.append(o_val);
            }
            filter = new StringBuilder().append(filter).append(" AND ( UPPER(l.COMPOUND_FORMULAS) like '").append(
                    formula_like_str.toString().replace("'", "''")).append("' ) ")
                    .toString();
        }
        if (filter.length() > 0) {
            filter = filter.substring(4); // removes the " AND" of first item
            cmpResultSpd.setFilter(2, filter);
            cmpResultSpd.launchQuery();
        }
    }

    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent ae) {
        // A null event returns at once; the library jump below calls this with null on the new
        // window.
        if (ae == null) {
            return;
        }

        String action = ae.getActionCommand();
        // Clears the text, the table filters and the message. It neither reruns the query nor
        // resets searchSet.
        if (action.equals("Clear")) {
            postArea.setText("");
            clearAllFilters(resultSpd);
            messageEditorPane.setText("");
        } else if (action.equals("SearchID")) {
            // Key and IDs are read from the form at click time and stored in the shared fields
            // that queryFinished uses for the report.
            searchKey = getSearchKey();
            searchSet = getSearchSet();

            if (searchKey != null && searchSet != null && searchSet.size() > 0) {
                if (searchKey.equalsIgnoreCase("SNPNAME") && snp_range_ck.isSelected()) {
                    try {
                        String str = snp_range.getText().trim();
                        // A blank SNP range becomes 0 and negative values are rejected. Kilobase
                        // pairs become base pairs, so 10 becomes 10000.
                        if (str.length() == 0) {
                            str = "0";
                            snp_range.setText(str);
                        }
                        int range = Integer.parseInt(str);
                        if (range < 0) {
                            throw new NumberFormatException("negative range");
                        }
                        System.out.println("the SNP search range is " + range);
                        doSearchOnSNPRange(searchKey, searchSet, range * 1000);
                    } catch (NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(inframe, "Please correct the input for SNP search range",
                                "Double check search parameters", JOptionPane.ERROR_MESSAGE);
                    }
                }
                // QTL range search
                else if (libName.equals(QTL_LIB)) {
                    // In the QTL library every search is a range search, and the range box must be
                    // ticked. Accepted values are 0.1 to 25 megabase pairs, converted to whole
                    // base pairs, so 5 becomes 5000000 and 0.15 becomes 150000. A blank field
                    // becomes 0 and is rejected.
                    if (!qtl_range_ck.isSelected()) {
                        JOptionPane.showMessageDialog(inframe, "Please enable the input for QTL search range",
                                "Double check search parameters", JOptionPane.ERROR_MESSAGE);
                    } else {
                        try {
                            String str = qtl_range.getText().trim();
                            if (str.length() == 0) {
                                str = "0";
                                qtl_range.setText(str);
                            }
                            float range = Float.parseFloat(str);
                            if (range < 0.1f || range > 25.0f) {
                                throw new NumberFormatException("Please input a range amount between 0.1 to 25");
                            }
                            range = range * 1000000.0f;
                            System.out.println("the QTL search range is " + range);
                            doSearchOnQTLRange(searchKey, searchSet, (int)range);
                        } catch (NumberFormatException nfe) {
                            JOptionPane.showMessageDialog(inframe, "Please correct the input for QTL search range",
                                    "Double check search parameters", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }

                else {
                    doSearch(searchKey, searchSet);
                }
            } else {
                JOptionPane.showMessageDialog(inframe, "Please check the search ID's for invalid data",
                        "Double check search list", JOptionPane.ERROR_MESSAGE);
            }
        } else if (action.endsWith("_Library")) {
            // Jumps to another library using the selected rows' IDs, by EntrezGeneID by default.
            // The protein library jumps to genes by SwissProt accession, and the SNP library by
            // SNP name through SNP_NAME_TO_GENE. The orthologue library merges the human, mouse
            // and rat Entrez columns. Nothing happens when no IDs are selected.
            String col_name = "";
            String lib_name = "";

            col_name = "EntrezGeneID";
            if (action.equals("Protein_Library")) {
                lib_name = PROTEIN_LIB;
            } else if (action.equals("Gene_Library")) {
                if (libName.equals(PROTEIN_LIB)) {
                    col_name = "SWISSPROT_ACC_NUMBER";
                } else if (libName.equals(SNP_LIB)) {
                    col_name = "SNP_NAME_TO_GENE";
                }
                lib_name = GENE_LIB;
            } else if (action.equals("Pathway_Library")) {
                lib_name = PATHWAY_LIB;
            } else if (action.equals("IPI_Library")) {
                lib_name = IPI_LIB;
            } else if (action.equals("Orthologene_Library")) {
                lib_name = HOMO_LIB;
            }

            Set gene_set;
            if (col_name.equalsIgnoreCase("SNP_NAME_TO_GENE")) {
                gene_set = Utils.getSelectedSetFromTableByCol("NAME", allColMap, resultSpd);
            } else if (!libName.equals(HOMO_LIB)) {
                gene_set = Utils.getSelectedSetFromTableByCol(col_name, allColMap, resultSpd);
            } else {
                col_name = "EntrezGeneID";
                gene_set = Utils.getSelectedSetFromTableByCol("HUMAN_EntrezGeneID", allColMap, resultSpd);
                Set mouse_set = Utils.getSelectedSetFromTableByCol("MOUSE_EntrezGeneID", allColMap, resultSpd);
                Set rat_set = Utils.getSelectedSetFromTableByCol("RAT_EntrezGeneID", allColMap, resultSpd);
                // Mouse and rat IDs are merged only into a non-null human set.
                if (gene_set != null) {
                    if (mouse_set != null) {
                        gene_set.addAll(mouse_set);
                    }
                    if (rat_set != null) {
                        gene_set.addAll(rat_set);
                    }
                }
            }

            if (gene_set != null && gene_set.size() > 0) {
                // Chip_Library also ends with "_Library" but leaves lib_name empty. It passes the
                // IDs as strings to a chip library window, searched by LocusID.
                if (action.equals("Chip_Library")) {

                    ArrayList search_list = new ArrayList(gene_set.size());
                    Iterator it = gene_set.iterator();
                    while (it.hasNext()) {
                        search_list.add(it.next().toString());
                    }
                    ChipLibraryTableAction ps;
                    ps = new ChipLibraryTableAction(isStandAlone, connHandler, false);
                    col_name = "LocusID";
                    ps.doSearch(col_name, search_list);
                } else {
                    // The new window skips its initial query and runs this search directly. An
                    // EntrezGeneID key there becomes LOCUSID.
                    LibraryTableAction lta = new LibraryTableAction(isStandAlone, connHandler, lib_name, false);
                    lta.doSearch(col_name, gene_set);
                    lta.actionPerformed(null);
                }
            } // end of gene check
        } else if (action.equals("CmpExportTable")) {
            cmpResultSpd.promptExportToFile();
        } else if (action.equals("ExportTable")) {
            resultSpd.promptExportToFile();
        } else if (action.equals("PathArt") ||
                action.equals("TableToPathway") ||
                action.equals("Genego") ||
                action.equals("Keymolnet") ||
                action.equals("Goffa")) {
            // Pathway tools take int locus IDs from the selected rows' EntrezGeneID column, or
            // from all three species columns in the orthologue library. Every selected value must
            // parse as an int.
            String loc_col_name = (libName.equals(HOMO_LIB)) ? "HUMAN_EntrezGeneID" : "EntrezGeneID";
            Set loc_gene_set = Utils.getSelectedUpperSetFromTableByCol(loc_col_name, allColMap, resultSpd);
            if (libName.equals(HOMO_LIB)) {
                Set mouse_set = Utils.getSelectedUpperSetFromTableByCol("MOUSE_EntrezGeneID", allColMap, resultSpd);
                Set rat_set = Utils.getSelectedUpperSetFromTableByCol("RAT_EntrezGeneID", allColMap, resultSpd);
                if (mouse_set != null) {
                    loc_gene_set.addAll(mouse_set);
                }
                if (rat_set != null) {
                    loc_gene_set.addAll(rat_set);
                }
            }
            if (loc_gene_set != null && loc_gene_set.size() > 0) {
                int[] locusids = new int[loc_gene_set.size()];
                int j = 0;
                Iterator it = loc_gene_set.iterator();
                while (it.hasNext()) {
                    locusids[j] = Integer.parseInt(it.next().toString());
                    j++;
                }
                if (action.equals("PathArt")) {
                    new PathArtMap(locusids, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
                            ArrayTrackDesk.getSharedInstance().getPathartServerURL(), null);
                } else if (action.equals("TableToPathway")) {
                    new ConnectPathwayMap(locusids, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(), null);
                } else if (action.equals("Genego")) {
                    new genegoConnection(locusids, null, null, libName);
                } else if (action.equals("Keymolnet")) {
                    new KeyMolNetAdaptor(locusids, ArrayTrackDesk.getSharedInstance().getKeyMolNetServerURL());
                } else {
                    new createGeneOntologyInterface(locusids, pathwayConnStr, this.connStr, null, 0);
                }
            } else {
                JOptionPane.showMessageDialog(inframe, "!!! No locusid for selected records .");
            }
        } else if (action.equals("Ingenuity")) {
            // The upload helper receives the column map and table and reads the rows itself.
            ingenuityConnection.dataUpload(allColMap, resultSpd);
        } else if (action.equals("BarChart")) {
            // Opens one bar-chart frame per selected gene name, up to five. The step reminder is
            // shown only over the first frame.
            Set gene_set = Utils.getSelectedSetFromTableByCol("GENENAME", allColMap, resultSpd);
            if (gene_set == null || gene_set.size() <= 0) {
                return;
            } else if (gene_set.size() > 5) {
                JOptionPane.showMessageDialog(inframe, "Please select 5 genes at the most!");
                return;
            }

            Iterator it = gene_set.iterator();
            int i = 0;
            while (it.hasNext()) {
                String id_str = (String) it.next();
                GeneBarChartInternalFrame gcif = new GeneBarChartInternalFrame("GENENAME", id_str, "");
                if (i == 0) {
                    // reminder shown for the first chart only
                    String msg = "Please go through the following steps on the left panel"
                            + " before clicking 'Draw Barchart':\n"
                            + "(1) Specify Type of Gene ID\n" + "(2) Enter Gene ID\n" + "(3) Select Exp & Data Type\n";
                    JOptionPane.showMessageDialog(gcif, msg);
                    gcif.grabFocus();

                }
                i++;
            }
        } else if (action.equals("CustomizeTable")) {
            customizeTable();
        } else if (action.equals("SearchCmpID")) {
            searchCmp();
        } else if (action.equals("ClearCmp")) {
            cText.setText("");
            oText.setText("");
            hText.setText("");
            nameValText.setText("");
            cmpPostArea.setText("");
            clearAllFilters(cmpResultSpd);
            messageEditorPane.setText("");
        } else if (action.equals("CmpTableToPathway")) {
            // The CAS numbers come from the compound table's COMPOUND_CAS column, and the compound
            // pathway map is opened for them.
            HashMap all_col_map = Utils.getAllHeaderColMap(cmpResultSpd);
            ArrayList cas_list = Utils.getListFromTableByCol("COMPOUND_CAS", all_col_map, cmpResultSpd);
            if (cas_list == null || cas_list.size() <= 0) {
                return;
            }
            String[] cas = new String[cas_list.size()];
            for (int i = 0; i < cas_list.size(); i++) {
                cas[i] = cas_list.get(i).toString();
            }
            new CompoundPathwayMap(cas, pathwayConnStr);
        } else if (action.equals("CmpPathwayGene")) {
            // Selected pathway titles become a MAPTITLE search on the gene tab, which is selected
            // first so the rebuilt table is the one shown.
            String col_name = "MAPTITLE";
            HashMap all_col_map = Utils.getAllHeaderColMap(cmpResultSpd);
            Set map_set = Utils.getSelectedSetFromTableByCol(col_name, all_col_map, cmpResultSpd);
            if (map_set == null || map_set.size() <= 0) {
                return;
            }
            pathwayTabbedPane.setSelectedIndex(0);
            doSearch(col_name, map_set);

        } else if (action.equals("CmpLinkGo")) {
            JComboBox jcb = (JComboBox) ae.getSource();
            String link_item = jcb.getSelectedItem().toString();
            String col_name = "COMPOUND_CAS";
            HashMap all_col_map = Utils.getAllHeaderColMap(cmpResultSpd);
            // The pathway-viewer choice builds a web address from the selected row's MAPID and
            // COMPOUND_ENTRY and opens it. The other choices open the named site for the selected
            // COMPOUND_CAS values.
            if (link_item.equals("Kegg Pathway")) {
                // show the KEGG pathway drawing of the selected compound
                String entry_id = ToxPredLibTableAction.getSelectedCmp("COMPOUND_ENTRY", -1, all_col_map,
                        cmpResultSpd);
                String map_id = ToxPredLibTableAction.getSelectedCmp("MAPID", -1, all_col_map, cmpResultSpd);
                if (entry_id == null || map_id == null) {
                    JOptionPane.showMessageDialog(inframe, "mapid for selected record");
                    return;
                }
                String url = new StringBuilder().append("http://www.kegg.com/dbget-bin/show_pathway?MAP").append(map_id)
                        .append("+").append(entry_id).toString();
                ToxPredLibTableAction.openExplore(url);
            } else {
                ToxPredLibTableAction.openWebLink(link_item, all_col_map, cmpResultSpd, col_name);
            }
        } else if (action.endsWith("_GO")) {
            // MORE_GO and LINK_GO act on exactly one data row; query-by-example and insert rows do
            // not count. Identifiers are read by display header, so an ID missing from this
            // library comes back null.
            LibraryGeneIds gene = new LibraryGeneIds();
            String s = "";
            int r_ix = -1;
            int sel_ix[] = resultSpd.getSelectedRows();

            if (sel_ix.length > 1) {
                JOptionPane.showMessageDialog(inframe, "Please select one data record");
                if (linkCombo.getSelectedIndex() != 0) {
                    linkCombo.setSelectedIndex(0);
                }
                if (moreCombo.getSelectedIndex() != 0) {
                    moreCombo.setSelectedIndex(0);
                }
                return;
            } else {
                r_ix = resultSpd.getSelectedRow();
                if (r_ix == -1 || resultSpd.isQbeRow(r_ix) || resultSpd.isInsertRow(r_ix)) {
                    JOptionPane.showMessageDialog(inframe, "Please select one data record", "Select Record",
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    String genename = getStringFromTable("GENENAME", r_ix, allColMap, resultSpd);
                    String locusid = getStringFromTable("LOCUSID", r_ix, allColMap, resultSpd);
                    String genebank_acc = getStringFromTable("GENEBANKACC", r_ix, allColMap, resultSpd);
                    String unigeneid = getStringFromTable("UNIGENEID", r_ix, allColMap, resultSpd);
                    String entry_name = getStringFromTable("SWISSPROT_ENTRY_NAME", r_ix, allColMap, resultSpd);
                    String acc_number = getStringFromTable("SWISSPROT_ACC_NUMBER", r_ix, allColMap, resultSpd);
                    String hgid = getStringFromTable("HOMOLOGENE_ID", r_ix, allColMap, resultSpd);
                    String ipi = getStringFromTable("IPINAME", r_ix, allColMap, resultSpd);
                    String org = getStringFromTable("SPECIES", r_ix, allColMap, resultSpd);

                    gene.setGenename(genename);
                    gene.setLocusId(locusid);
                    gene.setGeneBankAcc(genebank_acc);
                    gene.setUnigeneId(unigeneid);
                    gene.setSwissEntryName(entry_name);
                    gene.setSwissAccNumber(acc_number);
                    gene.setHomoId(hgid);
                    gene.setIpi(ipi);
                    gene.setOrg(org);
                    gene.setDesription(getStringFromTable("DESCRIPTION", r_ix, allColMap, resultSpd));

                    if (action.equals("MORE_GO")) {
                        s = moreCombo.getSelectedItem().toString();
                        String more_title = "";
                        if ("Select one --".equals(s)) {
                            return;
                        }
                        JScrollPane scroll_pane;
                        if (libName.equals(HOMO_LIB)) {
                            scroll_pane = LibraryUtils.displayHomoMoreInfo(connHandler, s, hgid);
                            more_title = hgid;
                        } else if (libName.equals(QTL_LIB)) {
                            // The QTL details key is "EXTERNAL_ID::SYMBOL::SYNONYMS". A null cell
                            // appears as the text "null" in the joined string.
                            String qtlinfo = getStringFromTable("EXTERNAL_ID", r_ix, allColMap, resultSpd);
                            qtlinfo = qtlinfo + "::" + getStringFromTable("SYMBOL", r_ix, allColMap, resultSpd);
                            qtlinfo = qtlinfo + "::" + getStringFromTable("SYNONYMS", r_ix, allColMap, resultSpd);
                            scroll_pane = LibraryUtils.displayQtlMoreInfo(connHandler, s, qtlinfo);
                            more_title = "QTL";
                        } else {
                            scroll_pane = LibraryUtils.displayMoreInfo(connHandler, s, locusid, genename);
                            more_title = genename;
                        }
                        JOptionPane.showMessageDialog(inframe, scroll_pane, more_title,
                                JOptionPane.PLAIN_MESSAGE);
                    } else if (action.equals("LINK_GO")) {
                        s = linkCombo.getSelectedItem().toString();
                        if ("Select one --".equals(s)) {
                            return;
                        }
                        if (libName.equals(HOMO_LIB)) {
                            LibraryUtils.openHomoWebLink(connHandler, s, hgid);
                        } else if (libName.equals(SNP_LIB)) {
                            // construct snp string data for later web uses
                            String snpinfo = getStringFromTable("NAME", r_ix, allColMap, resultSpd);
                            snpinfo = snpinfo + "::" + getStringFromTable("CHROM", r_ix, allColMap, resultSpd);
                            snpinfo = snpinfo + "::" + getStringFromTable("BP_START", r_ix, allColMap, resultSpd);
                            LibraryUtils.openSNPWebLink(connHandler, s, snpinfo);
                        } else if (libName.equals(QTL_LIB)) {
                            // construct qtl string data for later web uses
                            String qtlinfo = getStringFromTable("EXTERNAL_ID", r_ix, allColMap, resultSpd);
                            qtlinfo = qtlinfo + "::" + getStringFromTable("ENTREZ_GENE_ID", r_ix, allColMap, resultSpd);
                            LibraryUtils.openQTLWebLink(connHandler, s, qtlinfo);
                        } else {
                            LibraryUtils.openWebLink(connHandler, s, gene);
                        }
                    }
                } // end of else select exactly one row

            }

            // Both combos return to "Select one --" so the same entry can be chosen again. The
            // reset fires this handler once more, and with one row selected it stops at the
            // placeholder check.
            if (linkCombo.getSelectedIndex() != 0) {
                linkCombo.setSelectedIndex(0);
            }
            if (moreCombo.getSelectedIndex() != 0) {
                moreCombo.setSelectedIndex(0);
            }
        }
    } // end of actionPerformed

    /**
     * Reads one cell by display header through the column's model index, so hidden columns still
     * return values. LOCUSID is looked up as EntrezGeneID. The result is null when the header is
     * absent or the cell is null.
     */
    public String getStringFromTable(String col_name, int r_ix, HashMap map, TableEdit te) {
        String s = null;
        String tmpCol = col_name;
        if (tmpCol.equalsIgnoreCase("LOCUSID")) {
            tmpCol = "EntrezGeneID";
        }
        if (map.containsKey(tmpCol)) {
            TableColumn tc = (TableColumn) map.get(tmpCol);
            int col_ix = tc.getModelIndex();
            if (col_ix != -1) {
                Object sid = te.getModel().getValueAt(r_ix, col_ix);
                s = (sid == null) ? null : sid.toString();
            }
        }
        return s;
    }

    /**
     * Sets every visible column's preferred width to 60 pixels so the wide orthologue table fits
     * more columns.
     */
    protected void resizeHomo() {
        TableColumnModel col_mod = resultSpd.getColumnModel();
        int vcix;
        for (vcix = col_mod.getColumnCount() - 1; vcix >= 0; vcix--) {
            TableColumn tab_col = (TableColumn) col_mod.getColumn(vcix);
            tab_col.setPreferredWidth(60);
        }
    }

    /**
     * Returns a new array with the prefix before each entry, so ("l.", {"A", "LocusID
     * as"EntrezGeneID""}) gives {"l.A", "l.LocusID as"EntrezGeneID""}. The prefix goes only in
     * front of the expression, not the alias.
     */
    protected String[] withPrefix(String prefix, String[] items) {
        String[] ret_items = new String[items.length];
        for (int i = ret_items.length - 1; i >= 0; i--) {
            ret_items[i] = prefix + items[i];
        }
        return ret_items;
    }

    /**
     * Opens a standalone pathway library window on a connection built from the command-line
     * arguments.
     */
    public static void main(String[] args) {
        try {
            ConnectionHandler con = new ConnectionHandler(args);
            LibraryTableAction ps = new LibraryTableAction(true, con, PATHWAY_LIB);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

} // end of LibraryTableAction
