/*
 * Builds and runs a Swing browser for the compound toxicity table: a left panel takes a drawn
 * structure, a name, a formula and a CAS list, and a right panel shows a paged, sortable query
 * result above an HTML view of the clicked compound. The constructor builds the main TableEdit
 * through buildSpdScroller, then the row-operation and search panels, and starts the first query.
 * Each search action opens a fresh connection, makes it the table's permanent connection, fills
 * scratch tables on it where needed and sets a filter level on resultSpd before relaunching the
 * query. The column maps, resultSpd and currentTabNo are shared state that the tab listener
 * switches and that the click handler, link actions and column customizer read.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.utilities.CTPCompoundXML;
import NCTR.app.arraytrack.vs2.utilities.ResultViewerWeb;
import NCTR.compchem.geneontology.createGeneOntologyInterface;
import NCTR.compchem.kegg.compoundPathway.CompoundPathwayMap;
import NCTR.compchem.molsketch.NCTRMolViewer;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.IntVector;
import NCTR.util.Pair;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import oracle.jdbc.OracleConnection;

/**
 *
 * Purpose: Create a GUI interface to CTPKBTABLE and provide querying and data
 * manipulation capabilities to the user.
 */
public class CTPKBTableAction extends AbstractAction implements ActionListener {

    /**
     * Qualifies the scratch table names and is handed to the sketch's structure searches; main
     * also uses it as the login.
     */
    private String schemaName;
    /**
     * JDBC URL for the table's ConnectAbility and for every connection made by getNewConnection.
     */
    private String connStr;
    /**
     * Separate JDBC URL passed to the pathway map and used by getNewPathwayConnection; main sets
     * it equal to connStr when it builds the URL itself.
     */
    private String pathwayConnStr;
    /**
     * Prefix joined directly to a drug-label file name ending in "pdf", so it must end with a path
     * separator.
     */
    private String pdfBaseUrl = null;

    /**
     * Initial capacity for the column maps and the checkbox list, sized for the column count of
     * the default select list.
     */
    private static final int MAX_COLUMN = 80;
    private JFrame inframe;

    private NCTRMolViewer sketch;
    /**
     * Both boxes share a ButtonGroup, so at most one is selected, and substructure starts
     * selected; SearchStructure tests substructure first.
     */
    private JCheckBox subCk, simCk;
    private JPanel selectPanel; // panel for row operations
    /**
     * Offers a placeholder entry followed by ekbMoreComboItems; both the combo and its Go button
     * send "MoreGo".
     */
    private JComboBox moreCombo;
    /**
     * Offers a placeholder entry followed by ekbLinkComboItems; both the combo and its Go button
     * send "LinkGo".
     */
    private JComboBox linkCombo;
    
    // for ekbSelectPanel
    private String[] ekbMoreComboItems = {"Detail", "Structure", "Synonyms", "Activity Profile", "References"};
    /**
     * The LinkGo handler and openWebLink pick a target by the first word of each entry, so
     * renaming an entry changes which branch runs.
     */
    private String[] ekbLinkComboItems = {"DrugLabel from DailyMed", "DrugBank", "PubChem", "Commercial Vendor"};


    /**
     * Left-hand panel built by buildSearchPanel, placed in the frame's horizontal split.
     */
    private JPanel searchPanel;
    /**
     * Button row that takes the query and stop buttons lifted off the TableEdit toolbar, followed
     * by the customize and help buttons; buildSpdScroller swaps new ones into slots 0 and 1.
     */
    private JPanel bbb;
    /**
     * Set by each buildSpdScroller call from slot 0 of the table toolbar; its original listener is
     * replaced by the quick-search wrapper.
     */
    private JButton queryButton;
    private JButton stopButton;
    private JComboBox nameOptCombo;
    private JComboBox molIdCombo;
    /**
     * The C, H and O fields hold counts typed by the user and feed the MFORMULA LIKE pattern built
     * in SearchID.
     */
    private JTextField cText;
    private JTextField oText;
    private JTextField hText;
    private JTextField nameValText;
    private JTextField weightVal2Text;
    private JTextField weightVal1Text;
    /**
     * Holds identifiers split by Utils.getSetFromString; with the CAS_Number choice they go into
     * the scratch table and become an IN subquery on CHEM_CAS.
     */
    private JTextArea cmpPostArea;
    /**
     * When checked, SearchID stacks its filter on a new higher filter level instead of replacing
     * level 2.
     */
    private JCheckBox gid_inresult_ck;
    private JButton customTableButton;

    // scroller for sortable and editable table
    private int pageSize;
    /**
     * Scroller for tab 0 ("All Data"); null if building its TableEdit threw SQLException, in which
     * case no tab is added.
     */
    private TableEditScroller tableScrollerAll;
    /**
     * The TabChangeListener reads these two scrollers for tabs 1 and 2.
     */
    private TableEditScroller tableScroller1;
    private TableEditScroller tableScroller2;
    
    /**
     * Table of the visible tab; every action and filter in this class targets it, so it must stay
     * in step with currentTabNo.
     */
    private TableEdit resultSpd;

    // control current tab, used for switching tabs
    private int currentTabNo = 0;
    /**
     * Starts at 2, the level plain searches use; each within-result search increments it first, so
     * the first stacked filter lands on level 3 and earlier levels stay in force.
     */
    private int nextFilterLevel = 2; // used for filtering results within result

    /**
     * Per tab, columns removed from view keyed by header, kept so customizeTable can add the same
     * TableColumn back.
     */
    private Map<String, TableColumn> hiddenColMap[] = new Map[3];
    /**
     * Per tab, every column of the TableEdit keyed by header, filled once when that tab's table is
     * first built; click, link and record code look up model indexes here.
     */
    private Map<String, TableColumn> allColMap[] = new Map[3];
    // used for the sorting capability of the TableEdit
    private List<String> sortCols;

    /**
     * Main view queried with alias c in generateSqlForCmpTox.
     */
    private static final String COMPOUND_TABLE = "VIEW_COMPOUND_CTPKB";
    /**
     * Fingerprint table passed to the sketch for both substructure and similarity search.
     */
    private static final String Compound_Fingerprint_Table = "COMPOUND_FINGERPRINT";
    /**
     * Left-joined as alias t on t.id = c.ctpkb_id; its value column appears as Similarity.
     */
    private static final String COMPOUND_TANIMOTO_TABLE = "COMPOUND_TANIMOTO";
    /**
     * Receives the numeric ids returned by substructure search; the filter selects c.ctpkb_id from
     * it.
     */
    private static final String SCRATCH_NUM_COMPOUND_IDS_TABLE = "SCRATCH_NUM_COMPOUND_IDS_TKB";
    /**
     * Receives the CAS strings from the Mol. ID area; the filter reads its geneid column.
     */
    private static final String SCRATCH_CHAR_GENEIDS_TABLE = "SCRATCH_CHAR_GENEIDS";   //used by search by CAS.
    /**
     * One select list per tab; generateSqlForCmpTox reads only row 0, placing Similarity after the
     * first two entries.
     */
    private static final String[][] COMPOUND_DEFAULT_COL = {{"CTPKB_ID", "CHEM_NAME", "CHEM_CAS",
        "SMILES", "MFORMULA", "MW", "LOG_KOW", "MELTING_POINT", "BOILING_POINT",
        "CHEMISTRY_REFS", "CONCMPM_TOB_OR_SMOKE", "CONCMPM_METHOD", "CONCMPM_VALUE",
        "CONCMPM_UNITS", "CONCMPM_CIGFILTERTYPE", "CONCMPM_ANTECH", "CONCMPM_CHEM_COMMENTS",
        "CONCMPN_TOB_OR_SMOKE", "CONCMPN_METHOD", "CONCMPN_VALUE",
        "CONCMPN_UNITS", "CONCMPN_CIGFILTERTYPE", "CONCMPN_ANTECH", "CONCMPN_CHEM_COMMENTS",
        "CONCMPC_TOB_OR_SMOKE", "CONCMPC_METHOD", "CONCMPC_VALUE",
        "CONCMPC_UNITS", "CONCMPC_CIGFILTERTYPE", "CONCMPC_ANTECH", "CONCMPC_CHEM_COMMENTS",
        "REFS", "CARC_WOE", "CARC_EV_IN_HUMANS", "CARC_EV_IN_ANIMALS",
        "CARC_GENOTOXICITY_ASSAYS", "CARC_COMMENTS", "CARC_SRC_INTERP", "CARC_CONFIDENCE",
        "REPDEV_HUMAN", "REPDEV_ANIMAL", "REPDEV_INVITRO", "REPDEV_COMMENTS", "REPDEV_SRC_INTERP",
        "REPDEV_CONFIDENCE", "DEV_HUMAN", "DEV_ANIMAL", "DEV_INVITRO", "DEV_COMMENTS",
        "DEV_SRC_INTERP", "DEV_CONFIDENCE", "RESPULM_HUMAN", "RESPULM_ANIMAL", "RESPULM_INVITRO",
        "RESPULM_COMMENTS", "RESPULM_SRC_INTERP", "RESPULM_CONFIDENCE", "CARD_HUMAN", "CARD_ANIMAL",
        "CARD_INVITRO", "CARD_COMMENTS", "CARD_SRC_INTERP", "CARD_CONFIDENCE",
        "ADDIC_HUMAN", "ADDIC_ANIMAL", "ADDIC_INVITRO", "ADDIC_COMMENTS",
        "ADDIC_SRC_INTERP", "ADDIC_CONFIDENCE",
        "OTHER_HUMAN", "OTHER_ANIMAL", "OTHER_INVITRO", "OTHER_COMMENTS",
        "TOXICITY_REFS"}, {"LTKBID", "CTPKB_ID", "CHEM_NAME", "NAME",
        "CHEM_CAS", "SMILES", "MFORMULA", "MW", "LOG_KOW"}, {"CTPKB_ID", "CHEM_NAME", "NAME",
        "CHEM_CAS", "SMILES", "MFORMULA", "MW", "LOG_KOW"}};  // 3rd tab

    /**
     * Columns hidden on first build of each tab; row 0 lists the same names generateSqlForCmpTox
     * appends a second time to the select list.
     */
    private static final String[][] COMPOUND_DEFAULT_HIDECOL = {{"CTPKB_ID", "LOG_KOW", "SMILES"}, {"LOG_KOW"}, {"LOG_KOW"}};

    private final Color dark_blue = Color.blue.darker();
    private final Color dark_gray = Color.gray.darker();
    /**
     * Created lazily by getProgressDialog and reused afterwards.
     */
    private ProgressDialog prog_dlg;
    /**
     * Lower half of the right split; openSingleCompoundHTML writes the clicked compound's HTML
     * into it.
     */
    private ResultViewerWeb tobaco_resultPanel_web;

    /**
     * Public library keys; the code here does not read them.
     */
    public static final String TOXICANT_LIB = "tox";
    public static final String PREDICTION_LIB = "prediction";

    /**
     * Passed as on_close: only this value makes closing the window end the JVM; any other value
     * leaves the frame to DISPOSE_ON_CLOSE.
     */
    public static final String EXIT_ON_CLOSE = "exit";
    public static final String DO_NOTHING_ON_CLOSE = "noexit";

    private static final long serialVersionUID = 1L;

    /**
     * Opens the browser with EXIT_ON_CLOSE, so closing the frame exits the process.
     */
    public CTPKBTableAction(String _schemaName, String _connStr,
            String _pathwayConnStr, String _pdfBaseUrl) {
        this(_schemaName, _connStr, _pathwayConnStr, _pdfBaseUrl, EXIT_ON_CLOSE);
    }

    /**
     * Stores the connection settings, builds the main table before the select panel so the
     * toolbar's query and stop buttons exist when bbb is filled, lays out the frame and shows it
     * with the first query running. on_close must be non-null because windowClosing calls equals
     * on it.
     */
    @SuppressWarnings("unchecked")
    public CTPKBTableAction(String _schemaName, String _connStr,
            String _pathwayConnStr, String _pdfBaseUrl,
            String on_close) {

        schemaName = _schemaName;
        connStr = _connStr;
        pathwayConnStr = _pathwayConnStr;
        pdfBaseUrl = _pdfBaseUrl;

        inframe = new JFrame();
        inframe.setIconImage(ImageIcons.getToxIcon().getImage());

        inframe.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                if (on_close.equals(EXIT_ON_CLOSE)) {
                    System.exit(0);
                }
            }
        });

        // Rows fetched per page by each TableEdit built afterwards; must be set before
        // buildSpdScroller.
        pageSize = 400;
        String title = "CTPKB_BD Library      ";

        inframe.setTitle(title);

        // Default sort on the id column; buildSpdScroller converts these names to column indexes.
        sortCols = Arrays.asList("CTPKB_ID");
        
        // create main data table
        tableScrollerAll = buildSpdScroller(generateSqlForCmpTox(), false, 0);
        
        buildSelectPanel();
        buildSearchPanel();

        // start up tobaco library
        JPanel resultPanel = new JPanel();
        resultPanel.setLayout(new BorderLayout());
        resultPanel.add(selectPanel, BorderLayout.NORTH);

        JTabbedPane dataTabPane = new JTabbedPane();

        JSplitPane rightPanel = new JSplitPane();
        rightPanel.setBorder(null);
	    rightPanel.setOrientation(JSplitPane.VERTICAL_SPLIT);
	    rightPanel.setLeftComponent(resultPanel);
	    tobaco_resultPanel_web = new ResultViewerWeb("text/html", null);

	    rightPanel.setRightComponent(tobaco_resultPanel_web);
	    rightPanel.setDividerLocation(400);
	    
        if (tableScrollerAll != null) {
            // Makes the tab-0 table the target of all actions until the tab listener switches it.
            resultSpd = ((TableEditScroller) tableScrollerAll).getTable();
            dataTabPane.addTab("All Data", null, tableScrollerAll, "ALL CTPKB-BD data ");
            // change tab listener is used for controlling type of data you are seeing
            dataTabPane.addChangeListener(new TabChangeListener());

            resultPanel.add(dataTabPane, BorderLayout.CENTER);

            resultSpd.launchQuery();
            resultSpd.revalidate();
            resultSpd.repaint();
        }

        // Search form on the left, results and detail view on the right.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, searchPanel, rightPanel);

        inframe.getContentPane().setLayout(new BorderLayout());
        inframe.getContentPane().add(splitPane, BorderLayout.CENTER);
        inframe.setLocation(100, 100);
        inframe.setSize(new Dimension(900, 700));
        inframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        inframe.setVisible(true);

    }

    /**
     * Builds the row-operation strip: the "Link To" combo, then the bbb button row. Depends on
     * queryButton and stopButton already set by buildSpdScroller; otherwise it only prints a note
     * and bbb lacks them.
     */
    private void buildSelectPanel() {
        selectPanel = new JPanel();
        selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));

        JLabel moreLabel = new JLabel("More Info ...");
        moreCombo = new JComboBox();
        moreCombo.addItem("Select one --");

        for (int i = 0; i < ekbMoreComboItems.length; i++) {
            moreCombo.addItem(ekbMoreComboItems[i]);
        }

        // Both the combo and the Go button share this command, so choosing an entry fires the
        // action at once and the button repeats it.
        moreCombo.setActionCommand("MoreGo");
        moreCombo.addActionListener(this);

        JButton moreGoButton = new JButton("Go");
        moreGoButton.setActionCommand("MoreGo");
        moreGoButton.addActionListener(this);
        JPanel morePanel = new JPanel();
        morePanel.add(moreLabel);
        morePanel.add(moreCombo);
        morePanel.add(moreGoButton);

        JLabel linkLabel = new JLabel("Link To  ...");
        linkCombo = new JComboBox();
        linkCombo.addItem("Select one --");

        for (int i = 0; i < ekbLinkComboItems.length; i++) {
        	linkCombo.addItem(ekbLinkComboItems[i]);
        }

        linkCombo.setActionCommand("LinkGo");
        linkCombo.addActionListener(this);

        JButton linkGoButton = new JButton("Go");
        linkGoButton.setActionCommand("LinkGo");
        linkGoButton.addActionListener(this);
        JPanel linkPanel = new JPanel();

        linkPanel.add(linkLabel);
        linkPanel.add(linkCombo);
        linkPanel.add(linkGoButton);

        JPanel ppp = new JPanel();

        ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
        ppp.add(linkPanel);
        bbb = new JPanel();

        if (queryButton == null) {
            System.out.println(" query button is null");
        } else {
            // Adding these buttons to bbb takes them off the TableEdit toolbar, since a Swing
            // component has one parent; bbb's first two slots are then the query and stop buttons
            // that buildSpdScroller replaces.
            bbb.add(queryButton);
            bbb.add(stopButton);
        }

        JButton geneLibButton = new JButton("Genes ...", ImageIcons.getProteinIcon());
        geneLibButton.setActionCommand("Gene_Library");
        geneLibButton.addActionListener(this);

        customTableButton = new JButton("Customize Table");
        customTableButton.setActionCommand("CustomizeTable");
        customTableButton.addActionListener(this);

        bbb.add(customTableButton);

        JButton helpButton = new JButton("Help", ImageIcons.getHelpIcon());
        // The help button gets its own HelpAction listener rather than this class's
        // actionPerformed.
        HelpAction help = new HelpAction("About Library");

        helpButton.setActionCommand("ltkb_help");
        helpButton.addActionListener(help);

        bbb.add(new JSeparator(JSeparator.HORIZONTAL));
        bbb.add(new JSeparator(JSeparator.HORIZONTAL));
        bbb.add(new JSeparator(JSeparator.HORIZONTAL));
        bbb.add(new JSeparator(JSeparator.HORIZONTAL));
        bbb.add(helpButton);

        selectPanel.add(ppp);
        selectPanel.add(bbb);
    }

    /**
     * Builds the left search form: sketch with substructure/similarity choice and its own search
     * button, then the Name, Formula and Mol. ID fields with Search, "within result" and Clear.
     * The weight fields and the name operator combo are created, but the weight row is not placed
     * on the form and SearchID does not read the combo.
     */
    private void buildSearchPanel() {

        // sketch
        JPanel chem_row = new JPanel();
        chem_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                "Compound Structure"));

        sketch = new NCTRMolViewer();

        // substructure & similarity, search button
        JPanel ck_panel = new JPanel();

        ButtonGroup bg = new ButtonGroup();

        subCk = new JCheckBox("substructure", true);
        simCk = new JCheckBox("similarity");
        bg.add(subCk);
        bg.add(simCk);

        ck_panel.add(subCk);
        ck_panel.add(simCk);

        // Fires "SearchStructure", which reads the sketch through substructure or similarity
        // search.
        JButton ss_button = new JButton("Structure Search");

        //make structure-search button look like Search Button
        ss_button.setBackground(UIManager.getColor("Button.background"));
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

        // name textfield
        nameOptCombo = new JComboBox(new String[]{"contains", "like", "=", "=="});
        nameValText = new JTextField(6);

        JPanel name_row = new JPanel();
        name_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray), "Name"));
        name_row.add(nameOptCombo);
        name_row.add(nameValText);

        // Mol. Weight
        weightVal1Text = new JTextField(5);
        weightVal2Text = new JTextField(5);

        JPanel weight_row = new JPanel();
        weight_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray),
                "Mol. Weight Range"));
        weight_row.add(weightVal1Text);
        weight_row.add(new JLabel("-"));
        weight_row.add(weightVal2Text);

        // formula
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

        // molecule ID
        molIdCombo = new JComboBox(new String[]{"CAS_Number"});
        JPanel id_cmb = new JPanel();
        id_cmb.add(molIdCombo);

        // molecule ID text area
        cmpPostArea = new JTextArea();
        cmpPostArea.setLineWrap(true);
        cmpPostArea.setWrapStyleWord(true);
        JScrollPane postScrollPane = new JScrollPane(cmpPostArea);

        postScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        postScrollPane.setPreferredSize(new Dimension(200, 100));
        postScrollPane.setMinimumSize(new Dimension(100, 100));

        JPanel molecule_id_row = new JPanel();
        molecule_id_row.setLayout(new BoxLayout(molecule_id_row, BoxLayout.Y_AXIS));
        molecule_id_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray),
                "Mol. ID"));
        molecule_id_row.add(id_cmb);
        molecule_id_row.add(postScrollPane);

        // search buttons
        JButton searchIDButton = new JButton("Search");
        
        searchIDButton.setBackground(UIManager.getColor("Button.background"));
        // Fires "SearchID", which combines name, CAS list and formula into one filter.
        searchIDButton.setActionCommand("SearchID");
        
        searchIDButton.addActionListener(this);

        // panel combining search button and checkbox
        JPanel s_p = new JPanel();
        s_p.add(searchIDButton);
        gid_inresult_ck = new JCheckBox(" within result");
        s_p.add(gid_inresult_ck);
        
        JButton clearButton = new JButton(" Clear ");
        clearButton.setBackground(UIManager.getColor("Button.background"));
        // Fires "Clear", which empties the form and sketch and drops all filters.
        clearButton.setActionCommand("Clear");
        clearButton.addActionListener(this);

        // panel holding the clear button
        JPanel c_p = new JPanel();
        c_p.add(clearButton);
        
        // place components

        JPanel sp = new JPanel(); //all in a column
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

        JPanel p8 = new JPanel();
        p8.setLayout(new FlowLayout());
        p8.add(s_p);
        
        JPanel p9 = new JPanel();
        p9.setLayout(new FlowLayout());
        p9.add(c_p);

        JPanel other_row = new JPanel();
        other_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                "Compound Fields"));

        // single boxlayout holds all the bars
        other_row.setLayout(new BoxLayout(other_row, BoxLayout.Y_AXIS));

        other_row.add(p2);//Name
        other_row.add(p4);//Formula
        other_row.add(p5);//Mol.ID
        other_row.add(p8);//Search
        other_row.add(p9);//Clear
        
        JSplitPane split_pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chem_row, other_row);

        JScrollPane jspp = new JScrollPane(split_pane);

        searchPanel = new JPanel();
        searchPanel.setLayout(new BorderLayout());
        searchPanel.add(jspp, BorderLayout.CENTER);
        searchPanel.setMinimumSize(new Dimension(230, 200));
        searchPanel.setMaximumSize(new Dimension(250, 800));

    }

    @SuppressWarnings("unchecked")
    private TableEditScroller buildSpdScroller(String sql_str, boolean launch_query, final int tabNo) {

        System.out.println("sql_str=" + sql_str);

        try {
            final TableEdit te = new TableEdit(sql_str, "CTPKB-BD Lib",
                    new ConnectAbility(null, connStr));
            TableEditScroller table_scroller = new TableEditScroller(te);
            te.setPageSize(pageSize);
            // Asks the table to count the full result so paging can show a total.
            te.setShouldCountTotalRecordsInResultSet(true);

            // set all column map
            if (allColMap[tabNo] == null) {
                // Filled once per tab; later builds for the same tab reuse the first table's
                // column objects.
                allColMap[tabNo] = new HashMap<String, TableColumn>(MAX_COLUMN);
                setAllColMap(allColMap[tabNo], te);
            }

            // change the default querybutton functionality to be able to handle
            // "quick search"
            JToolBar bar = te.getToolBar();

            // Assumes the toolbar holds the query button at index 0 and the stop button at index
            // 1.
            stopButton = (JButton) bar.getComponentAtIndex(1);
            queryButton = (JButton) bar.getComponentAtIndex(0);

            ActionListener[] al = queryButton.getActionListeners();
            //al.length should be 1
            queryButton.removeActionListener(al[0]);
            queryButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    //  if all our query criteria are "null", let's do a regular query
                    String smiles = sketch.getSMILES();
                    String name = nameValText.getText().trim();
                    String c_val = cText.getText().trim();
                    String h_val = hText.getText().trim();
                    String o_val = oText.getText().trim();
                    String id_text = cmpPostArea.getText().trim();

                    if (smiles != null
                            && smiles.length() == 0
                            && name.length() == 0
                            && c_val.length() == 0
                            && h_val.length() == 0
                            && o_val.length() == 0
                            && id_text.length() == 0) {

                        if (te != null) {
                            te.setFilter(2, null);
                        }
                    }

                    //now launch the query
                    te.actionPerformed(ae);
                }
            });

            // Only true on later builds; bbb was filled with the previous buttons at slots 0 and
            // 1, which are removed in reverse order before the new pair is inserted, query first.
            if (bbb != null) {
                    bbb.remove(1);
                    bbb.remove(0);
                    bbb.add(stopButton, 0);
                    bbb.add(queryButton, 0);
                    bbb.repaint();
            }
           
            // Shows a wait cursor while a query runs and restores the default cursor when it
            // finishes, fails or is interrupted.
            te.addQueryListener(new QueryListener() {

                public void queryStarted(QueryEvent qe) {
                    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }

                public void queryFailed(QueryEvent qe) {
                    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                public void queryFinished(QueryEvent qe) {

                    System.out.println(" query is finished!!!");
                    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                public void queryInterrupted(QueryEvent se) {
                    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                
                public void recordCountingFinished(QueryEvent qe) {
                }
            });

            te.addMouseListener(new MouseAdapter() {

                // Ignores clicks with no selection or on query-by-example and insert rows. Column
                // indexes come from the map of the current tab, so the table must contain SMILES
                // and CTPKB_ID headers. A null SMILES cell clears the sketch; the HTML panel is
                // then refreshed for the row's id.
                public void mouseClicked(MouseEvent e) {

                    
                    int r_ix = te.getSelectedRow();
                    if (r_ix != -1 && !te.isQbeRow(r_ix) && !te.isInsertRow(r_ix)) {

                        int smile_col_ix = allColMap[currentTabNo].get("SMILES").getModelIndex();
                        int ctpkbid_col_ix = allColMap[currentTabNo].get("CTPKB_ID").getModelIndex();
                        Object smile_o = te.getModel().getValueAt(r_ix, smile_col_ix);
                        Object ctpkbid_o = te.getModel().getValueAt(r_ix, ctpkbid_col_ix);

                        if (smile_o != null) {
                            String smiles = smile_o.toString();
                            sketch.setModel(smiles);
                        } else {
                            sketch.setModel(null);
                        }

                        //get data for a single compound
                        try {
                            openSingleCompoundHTML(ctpkbid_o == null ? null : ctpkbid_o.toString());
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                        }
                    }

                }
            });

            // put default hidden columns
            if (hiddenColMap[tabNo] == null) {
                hiddenColMap[tabNo] = new HashMap<String, TableColumn>(MAX_COLUMN);
                for (int i = 0; i < COMPOUND_DEFAULT_HIDECOL[tabNo].length; i++) {
                    hideColumn(hiddenColMap[tabNo], COMPOUND_DEFAULT_HIDECOL[tabNo][i], te);
                }
            } else {
                // hide them per last time's settings
                Iterator<String> it = hiddenColMap[tabNo].keySet().iterator();
                while (it.hasNext()) {
                    String it_str = it.next();
                    hideColumn(hiddenColMap[tabNo], it_str, te);
                }
            }

            if (sortCols != null) {
                // Column names become view indexes in order; the loop stops at the first name not
                // found, keeping earlier ones. With sortCols ["CTPKB_ID"] and that column visible,
                // one index is set.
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
            // launch the query
            if (launch_query) {
                te.launchQuery();
            }

            te.revalidate();
            te.repaint();

            return table_scroller;
        } catch (SQLException sqle) {
            JOptionPane.showMessageDialog(inframe, "sql loading error " + sqle.getMessage(),
                    "SQL Error", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
    }

    /**
     * Copies one model row into an LTKBRecord by looking up each header in the current tab's
     * column map. Each header must be a key in that map, and the id and severity cells must parse
     * as integers when non-null; null cells leave the record's field unset.
     */
    private LTKBRecord getRecordByRow(TableEdit _te, int _r_ix) {

        LTKBRecord ltkbRec = new LTKBRecord();

        Object _obj;
        int _col_ix;
        _col_ix = allColMap[currentTabNo].get("CTPKB_ID").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setLtkbid(Integer.parseInt(_obj.toString()));
        }

        _col_ix = allColMap[currentTabNo].get("CHEM_NAME").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setDrugName(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("BRAND_NAME").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setBrandName(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("CAS").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setCas(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("DILI_POTENTIAL").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setDiliPotential(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("DILI_LABEL_SECTIONS").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setDiliLabelSections(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("DILI_DESCRIPTION_IN_LABELING").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setDiliDescriptionInLabeling(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("DILI_SEVERITY_SCORE").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setDiliSeverityScore(Integer.parseInt(_obj.toString()));
        }

        _col_ix = allColMap[currentTabNo].get("DRUGLABELREF").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setDruglabelref(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("THERAPEUTIC_CATEGORY").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setTherapeuticCategory(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("VENDOR").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setVendor(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("FDA_APPROVAL_DATE").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setFdaApprovalDate(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("ROUTE").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setRoute(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("DAILYDOSE").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setDailydose(_obj.toString());
        }

        _col_ix = allColMap[currentTabNo].get("DRUGBANKID").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setDrugbankid(_obj.toString());
        }

        
        _col_ix = allColMap[currentTabNo].get("SMILES").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setSmiles(_obj.toString());
        }
        _col_ix = allColMap[currentTabNo].get("CHEM_CAS").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setCid(_obj.toString());
        }
        _col_ix = allColMap[currentTabNo].get("MFORMULA").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setFormula(_obj.toString());
        }
        _col_ix = allColMap[currentTabNo].get("MW").getModelIndex();
        _obj = _te.getModel().getValueAt(_r_ix, _col_ix);
        if (_obj != null) {
            ltkbRec.setMolweight(_obj.toString());
        }

        return ltkbRec;
    }

    /**
     * Builds the tab-0 query with no option.
     */
    private String generateSqlForCmpTox() {
        return generateSqlForCmpTox(null);
    }

    /**
     * Produces SELECT c.CTPKB_ID, c.CHEM_NAME, t.value as Similarity, then c. plus every later
     * default column, then the hidden defaults again, from the view left-joined to the Tanimoto
     * table. The outer join keeps compounds with no similarity row, giving them a null Similarity,
     * which the similarity search filters on. The option argument does not change the SQL.
     */
    private String generateSqlForCmpTox(String option) {
        String sql = "SELECT c." + COMPOUND_DEFAULT_COL[0][0] + ", c." + COMPOUND_DEFAULT_COL[0][1]
                + ", t.value as Similarity";
        for (int i = 2; i < COMPOUND_DEFAULT_COL[0].length; i++) {
            sql = sql + ", c." + COMPOUND_DEFAULT_COL[0][i];
        }
        // add columns in "hidden" mode
        for (int j = 0; j < COMPOUND_DEFAULT_HIDECOL[0].length; j++) {
            sql = sql + ", c." + COMPOUND_DEFAULT_HIDECOL[0][j];
        }

        String join = " LEFT OUTER JOIN " + COMPOUND_TANIMOTO_TABLE + " t ON t.id = c.ctpkb_id  ";

        sql = sql + " FROM " + COMPOUND_TABLE + " c " + join;

        return sql;
    }

    /**
     * Walks columns from last to first, keying each by its header text; when two columns share a
     * header, the lower index is written last and wins. For example, a header present at positions
     * 0 and 76 maps to column 0.
     */
    private void setAllColMap(Map<String, TableColumn> map, TableEdit te) {
        TableColumn tab_col;
        String col_header;
        TableColumnModel col_model = te.getColumnModel();
        for (int cix = col_model.getColumnCount() - 1; cix >= 0; cix--) {
            tab_col = col_model.getColumn(cix);
            col_header = col_model.getColumn(cix).getHeaderValue().toString();
            map.put(col_header, tab_col);
        }
    }

    /**
     * Joins ids into an OR clause on the alias c; {"5","9"} gives "c.ctpkb_id=5 or c.ctpkb_id=9".
     * Null returns null, and at least one id is expected.
     */
    public String getString(String[] ids) {
        if (ids == null) {
            return null;
        }
        String query = "c.ctpkb_id=" + ids[0];
        for (int i = 1; i < ids.length; i++) {
            query = query + " or c.ctpkb_id=" + ids[i];
        }
        return query;
    }

    /**
     * Dispatches by action command. The search branches swap in a new permanent connection on
     * resultSpd before using it, so scratch-table rows written on that connection are seen by the
     * table's next query on the same session even though autocommit is off. The LinkGo,
     * CustomizeTable and TableToPathway branches act on the current tab's maps and resultSpd.
     */
    public void actionPerformed(ActionEvent ae) {

        if (ae == null) {
            return;
        }
        String action = ae.getActionCommand();
        // The weight fields are not part of this reset.
        if (action.equals("Clear")) {

            // clear the text fields, clear the structure, and clear all filters
            cText.setText("");
            oText.setText("");
            hText.setText("");
            nameValText.setText("");
            cmpPostArea.setText("");

            sketch.setModel(null);

            // Drops every filter level, so the relaunched query shows the whole view.
            clearAllFilters();
            resultSpd.launchQuery();

        } else if (action.equals("SearchStructure")) {
            try {
                Connection conn = getNewConnection();
                // Autocommit off keeps the scratch-table inserts uncommitted and visible only on
                // this session, which the table then queries.
                conn.setAutoCommit(false);
                //always recycle the permanent connection
                if (resultSpd.getConnectAbility().getPermanentConnection() != null) {
                    tryClose(resultSpd.getConnectAbility().getPermanentConnection());
                }
                resultSpd.getConnectAbility().setPermanentConnection(conn);

                String[] ids = null;
                if (subCk.isSelected()) {
                    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // Returns the matching ids, or null; a non-null array is written to the
                    // scratch table and the level-2 filter selects through it, with a description
                    // counting the ids.
                    ids = sketch.subStructureSearch(conn, schemaName, Compound_Fingerprint_Table);
                    if (ids != null) {
                        String temp_table = schemaName + "."
                                + SCRATCH_NUM_COMPOUND_IDS_TABLE;
                        Utils.insertIntoTempTable(temp_table, ids, conn);
                        String filter = " c.ctpkb_id in (select id from "
                                + temp_table
                                + ") ";

                        resultSpd.setFilter(2, filter, "structure search (" + ids.length + " id's)");
                        resultSpd.launchQuery();
                    } else {
                        System.out.println("null ids array returned from substructure search");
                    }
                } else if (simCk.isSelected()) {
                    inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // Runs on the same connection; the query then orders by view column 2, the
                    // Similarity column, and keeps only rows whose joined similarity value is not
                    // null.
                    sketch.SimilaritySearch(conn, schemaName, Compound_Fingerprint_Table);
                    resultSpd.setOrderByColumns(new int[]{2}, new boolean[1]);
                    resultSpd.setFilter(2, "t.value is not null", "similarity measure not null");
                    resultSpd.launchQuery();
                }

                // Reached only when no SQLException is thrown; the wait cursor set above stays on
                // after a failure.
                inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            } catch (SQLException se) {
                System.out.println("Sql Error: " + se.getMessage());
                se.printStackTrace();
            }

        } else if (action.equals("SearchID")) {

            // search by name, formula or molecule ID
            // Create filter and send it to TableEdit
            // can be within results

            try {
                Connection conn = getNewConnection();
                conn.setAutoCommit(false);
                //always recycle the permanent connection
                if (resultSpd.getConnectAbility().getPermanentConnection() != null) {
                    tryClose(resultSpd.getConnectAbility().getPermanentConnection());
                }
                // The old permanent connection is closed before the empty-criteria check, so even
                // an empty search replaces the connection.
                resultSpd.getConnectAbility().setPermanentConnection(conn);

                String name = nameValText.getText().trim();
                String c_val = cText.getText().trim();
                String h_val = hText.getText().trim();
                String o_val = oText.getText().trim();
                String id_type = molIdCombo.getSelectedItem().toString();
                String id_text = cmpPostArea.getText().trim();

                if (name.length() == 0 && c_val.length() == 0 && h_val.length() == 0
                        && o_val.length() == 0 && id_text.length() == 0) {
                    return;
                }

                String filter = "";
                // Name search
                if (name.length() > 0) {
                    // Case-insensitive contains match; single quotes in the name are doubled so
                    // they stay inside the SQL literal.
                    String cond = " AND ( UPPER(c.CHEM_NAME) like '%" + name.toUpperCase().replace("'", "''") + "%' ) ";
                    filter += cond;
                }

                // handle molecular ID text field
                if (id_type.equals("CAS_Number") && id_text.length() > 0) {
                    // The parsed set is written to the scratch table on this session's connection,
                    // and the condition reads it back as a subquery instead of inlining each
                    // value.
                    Set<String> search_set = Utils.getSetFromString(id_text);
                    String tmp_table = schemaName + "."
                            + SCRATCH_CHAR_GENEIDS_TABLE;
                    Utils.insertIntoTempTable(tmp_table, search_set, conn);
                    String in_list = " select geneid from " + tmp_table;

                    String cond = " AND ( c.CHEM_CAS in (" + in_list + ")  ) ";
                    filter += cond;

                }

                // handle formula
                String filter_descr = null;
                // Builds a LIKE pattern from the C, H and O counts. Example: C=6, H=12, O=6 gives
                // "%C6", then "H12%", then "O%6", so the pattern is "%C6H12%O%6". With only H=12
                // it is "%H12%". The description for the filter is set only here, so name or CAS
                // searches pass null.
                if (c_val.length() > 0 || h_val.length() > 0 || o_val.length() > 0) {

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
                    String cond = " AND ( UPPER(c.MFORMULA) like '" + formula_like_str.toString().replace("'", "''") + "' ) ";
                    filter += cond;
                    filter_descr = "formula pattern matches " + formula_like_str;
                }

                // strip the leading " AND" from the combined conditions
                if (filter.length() > 0) {
                    // Drops the leading " AND" (space plus three letters) of the first condition;
                    // " AND ( x ) " becomes " ( x ) ".
                    filter = filter.substring(4);

                    // within results or not
                    if (gid_inresult_ck.isSelected()) {
                        nextFilterLevel++;
                        resultSpd.setFilter(nextFilterLevel, filter, filter_descr);
                    } else {
                        resultSpd.setFilter(2, filter, filter_descr);
                    }

                    resultSpd.launchQuery();

                    resultSpd.revalidate();
                    resultSpd.repaint();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action.endsWith("_Library")) {
            // nothing to do for library buttons
       } else if (action.equals("TableToPathway")) {

            // Collects the CAS column values of the current result and opens a pathway map on
            // them; nothing happens if there are none.
            List<Object> cas_list = Utils.getListFromTableByCol("CAS", allColMap[currentTabNo], resultSpd);
            if (cas_list != null && cas_list.size() > 0) {
                String[] cas = new String[cas_list.size()];
                for (int i = 0; i < cas_list.size(); i++) {
                    cas[i] = cas_list.get(i).toString();
                }
                new CompoundPathwayMap(cas, pathwayConnStr);
            }
        } else if (action.equals("LinkGo")) {
             // The placeholder entry matches no branch, so choosing it does nothing.
             String cmd = linkCombo.getSelectedItem().toString();
             if(cmd.startsWith("DrugLabel")){
            	openWebLink(cmd, allColMap[currentTabNo], resultSpd, "DRUGLABELREF", false);
             }else if(cmd.startsWith("DrugBank")){          	 
            	openWebLink(cmd, allColMap[currentTabNo], resultSpd, "DRUGBANKID", false);
             }else if(cmd.startsWith("PubChem")){          	 
              	openWebLink(cmd, allColMap[currentTabNo], resultSpd, "CHEM_CAS", false);
             }else if(cmd.startsWith("Commercial")){             
              	openWebLink(cmd, allColMap[currentTabNo], resultSpd, "VENDOR", false);
             }
        } else if (action.equals("ExportTable")) {
            // Not bound to any button built here; only an event with this command reaches it.
            resultSpd.promptExportToFile();
        } else if (action.equals("CustomizeTable")) {
            customizeTable(allColMap[currentTabNo], hiddenColMap[currentTabNo], resultSpd);
        }
    }

    /**
     * customizeTable(..) allows for the user to customize the columns in the
     * table by choosing which columns are shown and which are hidden.
     */
    private void customizeTable(Map<String, TableColumn> all_map, Map<String, TableColumn> hide_map,
            TableEdit te) {

        // Lists every known column as a checkbox, checked unless hidden, in a three-column grid.
        // On OK, checked columns found in hide_map are re-added to the table and dropped from the
        // map; unchecked ones not yet hidden are hidden. Cancel changes nothing.
        if (all_map != null && hide_map != null) {
            List<JCheckBox> listFieldCk = new ArrayList<JCheckBox>(MAX_COLUMN);

            JPanel fields_panel = new JPanel();
            fields_panel.setLayout(new GridLayout(0, 3));

            for (Iterator<String> it = all_map.keySet().iterator(); it.hasNext();) {
                String key = it.next();
                // Keeps only the part after the first dot, so "c.MW" becomes "MW"; that short name
                // must match the hide_map key for the checkbox state to be right.
                int ix = key.indexOf('.');
                if (ix != -1) {
                    key = key.substring(ix + 1);
                }
                JCheckBox ch = new JCheckBox(key);
                ch.setActionCommand(key);
                if (!hide_map.containsKey(key)) {
                    ch.setSelected(true);
                }
                listFieldCk.add(ch);
                fields_panel.add(ch);
            }

            int answer = JOptionPane.showConfirmDialog(inframe, fields_panel, "Select fields for display", JOptionPane.OK_CANCEL_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                // manually hide all checkbutton fieldnames that user did not select
                if (listFieldCk.size() > 0) {
                    for (Iterator<JCheckBox> cbit = listFieldCk.iterator(); cbit.hasNext();) {
                        JCheckBox jc = cbit.next();
                        String jcname = jc.getText();
                        if (jc.isSelected()) {
                            // show the column
                            TableColumn tc = hide_map.get(jcname);
                            if (tc != null) {
                                te.addColumn(tc);
                                hide_map.remove(jcname);
                            }
                        } else {
                            if (!hide_map.containsKey(jcname)) {
                                hideColumn(hide_map, jcname, te);
                            }
                        }
                    }
                }
                te.revalidate();
                te.repaint();
            }
        } else {
            System.out.println("map is null");
        }
    }

    /**
     * Sets every level the model reports to null, from level 0 upward, including the stacked
     * within-result levels.
     */
    private void clearAllFilters() {
        DatabaseTableModel dbmodel = resultSpd.getModel();

        int num_filters = dbmodel.getNumberOfFilterLevels();
        for (int ix = 0; ix < num_filters; ix++) {
            resultSpd.setFilter(ix, null);
        }
    }

    /**
     * Removes the named column from the view and records it in map so it can be restored. Does
     * nothing if the name is already in map or not a visible column. Query-by-example and
     * insert-row cells in that column are cleared first, so a hidden column carries no search
     * criteria or pending input.
     */
    public void hideColumn(Map<String, TableColumn> map, String col_name, TableEdit te) {

        if (map.containsKey(col_name)) {
            return;
        }
        TableColumn tab_col;
        int vcix = te.getColumnIndex(col_name);
        if (vcix != -1) {

            ListSelectionModel colSelModel = te.getColumnModel().getSelectionModel();
            // Clears the column selection so removing the column does not leave a stale selected
            // index.
            colSelModel.setSelectionInterval(-1, -1);

            tab_col = te.getColumnModel().getColumn(vcix);

            map.put(col_name, tab_col);
            int fq_ix = te.getFirstQbeRowIndex();
            if (fq_ix != -1) {
                // Walks forward from the first QBE row while rows remain QBE rows.
                for (int rix = fq_ix; te.isQbeRow(rix); rix++) {
                    te.setValueAt(null, rix, vcix);
                }
            }

            // also blank out any row that is currently in insert row mode
            int fi_ix = te.getFirstInsertRowIndex();
            if (fi_ix != -1) {
                for (int rix = fi_ix; rix <= te.getLastInsertRowIndex(); rix++) {
                    te.setValueAt(null, rix, vcix);
                }
            }
            te.removeColumn(tab_col);
        }
    }

    /**
     * Requires exactly one selected data row, reads its value in col_name, and turns it into a web
     * address by menu choice. A drug-label value is used only when it ends in "pdf"; otherwise url
     * stays null and openExplore shows its "No link" message. isEDKBServer is not read.
     */
    public void openWebLink(String cmd, Map<String, TableColumn> all_map, TableEdit te, String col_name, boolean isEDKBServer) {

        String url = null;
        int r_ix = -1;
        int[] sel_ix = te.getSelectedRows();
        if (sel_ix.length > 1) {
            JOptionPane.showMessageDialog(te, "Please select only one data record");
            return;
        } else {
            r_ix = te.getSelectedRow();
            if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) {
                JOptionPane.showMessageDialog(null, "Please select one data record", "Select Record", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        String cas = getSelectedCmp(col_name, r_ix, all_map, te);

        if (cas == null || cas.length() < 1) {
            JOptionPane.showMessageDialog(null, "No value for selected record on column " + col_name);
        } else {
        	if(cmd.startsWith("DrugLabel")){
        		if(cas.endsWith("pdf")){
        			url = pdfBaseUrl+cas;
        		}
           } else if(cmd.startsWith("DrugBank")){
                 if (cas != null && cas.length() > 1){
                     url="http://www.drugbank.ca/drugs/"+cas;
                 }
            }else if(cmd.startsWith("PubChem")){
               if (cas != null && cas.length() > 1){
            	   url="http://pubchem.ncbi.nlm.nih.gov/summary/summary.cgi?cid="+cas+"&loc=ec_rcs";
               }
           }else if(cmd.startsWith("Commercial")){
               // Vendor values carry a vendor prefix before a catalog number; each known prefix is
               // cut off along with one following hyphen. For the three-letter prefix, a value of
               // the form prefix-1234 gives catalog number 1234. Unknown prefixes and values of
               // one character or less show a message and open nothing.
               cas=cas.trim();
               if(cas!=null && cas.length()>1){
            	  if(cas.startsWith("USP")){
                     String cat_number=cas.substring(3);
                     if(cat_number.startsWith("-")){
                        	cat_number=cat_number.substring(1);
                     }
            		 url="http://store.usp.org/OA_HTML/usp_ibeCSrdSrchResults.jsp?kw="+cat_number;

                  }else if(cas.startsWith("Sigma")){
                     String cat_number=cas.substring(5);
                     if(cat_number.startsWith("-")){
                        	cat_number=cat_number.substring(1);
                     }
                     url="http://www.sigmaaldrich.com/catalog/Lookup.do?N5=All&N3=mode+matchpartialmax&N4="+cat_number+"&D7=0&D10="+cat_number+"&N1=S_ID&ST=RS&N25=0&F=PR";

                  }else{
            	    JOptionPane.showMessageDialog(null,"Sorry that we have no information about Vendor [" + cas + "] 's web site yet.");
                    return;
                  }
               }else{
            	  JOptionPane.showMessageDialog(null,"Sorry that we have no Vendor information yet.");
                  return;
               }
            }
            openExplore(url);
        }
    }
    
    /**
     * Opens a new connection on each call and hands it to CTPCompoundXML, which produces the HTML
     * shown in the lower panel; cid may be null when the row has no id.
     */
    private void openSingleCompoundHTML(String cid) throws SQLException {
		
    	    CTPCompoundXML html_content = new CTPCompoundXML(cid, getNewConnection());
	        tobaco_resultPanel_web.setContent( "text/html", html_content.getResultHTMLStr(cid));
			
		
	}

    /**
     * Percent-encodes the address and asks the Windows shell to open it through the start command;
     * a null url shows an information dialog instead. Any os.name containing '9' takes the branch
     * without "cmd /c".
     */
    public static void openExplore(String url) {
        if (url != null) {
            String opencmd;
            url = encodeUrlChars(url);
            String osName = System.getProperty("os.name");
            if (osName.indexOf('9') == -1) { // not Windows 9x
                opencmd = "cmd /c start iexplore \"" + url + "\"";
            } else {
                opencmd = "start iexplore \"" + url + "\"";
            }
            try {
                Runtime.getRuntime().exec(opencmd);
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(null, "No link is associated with this compound",
                    "No Link", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * percent-encode every character that is not allowed in a URI
     */
    private static String encodeUrlChars(String url) {
        // Works on the UTF-8 bytes, so a non-ASCII character becomes one escape per byte: a space
        // becomes %20 and é becomes %C3%A9. Letters, digits, URI reserved marks and '%' pass
        // unchanged, so text already percent-encoded is not encoded twice.
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // Masking turns a negative signed byte into its 0-255 value, as needed for the range
            // tests and the two-digit hex format.
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~:/?#[]@!$&'()*+,;=%".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }

    /**
     *
     * given a column name for compound id, a row in tableedit and a map of
     * column headers to their corresponding columns in the model, return the
     * compound that is selected. null is returned if none is selected
     */
    public static String getSelectedCmp(String tb_col, int r_ix, Map<String, TableColumn> all_map, TableEdit te) {
        // A row index of -1 falls back to the table's current selection; a missing column in
        // all_map also yields null.
        if (r_ix == -1) {
            r_ix = te.getSelectedRow();
        }
        if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) {
            JOptionPane.showMessageDialog(te, "Please select one data record", "Select Record",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        } else {
            Object cmp_o;
            String cmp = null;
            TableColumn tc = (TableColumn) all_map.get(tb_col);
            if (tc != null) {
                cmp_o = te.getModel().getValueAt(r_ix, tc.getModelIndex());
                if (cmp_o != null) {
                    cmp = cmp_o.toString();
                }
            }
            return cmp;
        }
    }

    /**
     * create a new connection.
     */
    public Connection getNewConnection() throws SQLException {

        // On a JDBC Oracle connection, row prefetch is raised to 500 so large result pages need
        // fewer round trips.
        Connection conn = DriverManager.getConnection(connStr);
        if (conn instanceof OracleConnection) {
            ((OracleConnection) conn).setDefaultRowPrefetch(500);
        }
        return conn;
    }

    public Connection getNewPathwayConnection() throws SQLException {

        Connection conn = DriverManager.getConnection(pathwayConnStr);
        if (conn instanceof OracleConnection) {
            ((OracleConnection) conn).setDefaultRowPrefetch(500);
        }
        return conn;
    }

    /**
     * Closes quietly: a null connection is skipped and a close failure is ignored.
     */
    private static void tryClose(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
        }
    }

    /*
     * get and show the progress dialog
     */
    private ProgressDialog getProgressDialog(String title) {
        // Creates the dialog once, owned by this frame or, if there is none, by the shared gene
        // ontology window, and shows it; later calls only change the title when one is given.
        if (prog_dlg == null) {
            prog_dlg = new ProgressDialog((inframe == null ? createGeneOntologyInterface.getSharedInstance()
                    : inframe), title, false);
            prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350, 100));

            prog_dlg.setLocationRelativeTo(inframe == null ? createGeneOntologyInterface.getSharedInstance() : inframe);
            prog_dlg.setVisible(true);
        } else {
            if (title != null) {
                prog_dlg.setTitle(title);
            }
        }
        return prog_dlg;
    }

    /**
     * Writes one usage row (login name, its upper-case form, host name, current date, module name)
     * on a background thread so the GUI does not wait on the database. Text values go through
     * Utils.escapeQuotes before being placed in the SQL. Any exception is printed and the
     * connection is closed in the finally block.
     */
    private void recordProgramLaunchAsync() {
        new Thread() {

            Connection con = null;

            public void run() {
                try {
                    String username = System.getProperty("user.name");
                    con = getNewConnection();
                    Statement stmt = con.createStatement();
                    InetAddress users_address = InetAddress.getLocalHost();
                    String fq_hostname = users_address.getCanonicalHostName();
                    stmt.executeUpdate(
                            "INSERT INTO arraytrackv2.standalone_User_history (username_true, username_arraytrack, fq_hostname, run_datetime,moduleName)\n"
                                    + "VALUES('" +
                                    Utils.escapeQuotes(username)+"','"+
                                    Utils.escapeQuotes(username.toUpperCase())+"','"+
                                    Utils.escapeQuotes(fq_hostname)+"'," +
                                    Utils.sqlDateFromDateObject(new Date())+ ",'CTPKB_BD')");
                    con.commit();
                    stmt.close();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    return;
                } finally {
                    tryClose(con);
                }
            }
        }.start();
    }

    /**
     * Keeps resultSpd and currentTabNo matched to the selected tab so every action and map lookup
     * targets the visible table; an index outside 0 to 2 changes neither.
     */
    class TabChangeListener implements ChangeListener {

        public void stateChanged(ChangeEvent e) {
            JTabbedPane tab = (JTabbedPane) e.getSource();
            int i = tab.getSelectedIndex();
            switch (i) {
                case 0:
                    resultSpd = tableScrollerAll.getTable();
                    currentTabNo = 0;
                    break;
                case 1:
                    resultSpd = tableScroller1.getTable();
                    currentTabNo = 1;
                    break;
                case 2:
                    resultSpd = tableScroller2.getTable();
                    currentTabNo = 2;
                    break;
            }

            // Repaints the whole tab pane at once so the newly selected table shows before other
            // events are handled.
            tab.paintImmediately(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
    }

    /**
     * Expects the schema name first. If the second argument starts with "jdbc:", it and the third
     * are the main and pathway URLs; otherwise the third and fourth arguments are a connection
     * manager host and port, from which the thin URL and PDF base address are built, with the
     * schema name as both user and password. A splash window shows while the frame is built and is
     * disposed even if construction fails.
     */
    public static void main(String[] args) throws Exception {

        // Loads the Oracle driver so DriverManager can resolve the jdbc:oracle URLs.
        Class.forName("oracle.jdbc.OracleDriver");
        String schemaName = args[0].trim();

        String connStr, pathwayConnStr;
        String pdfBaseUrl;

        if (args[1].startsWith("jdbc:")) {
            // passed in full connection string
            int arg_ix = 1;
            connStr = args[arg_ix++];
            pathwayConnStr = args[arg_ix++];
           pdfBaseUrl = "http://pdfserver.example/arraytracktesting/PDFfile/LTKB_BD/";
        } else {

            Pair<String, String> db_login = Pair.make(schemaName, schemaName);

            String ora_connmgr_host = args[2];
            String ora_connmgr_port = args[3];

            pdfBaseUrl = "http://" + ora_connmgr_host + "/webstart/arraytrack/"
                    + "PDFfile/LTKB_BD/";

            // constructing a string that we will use to connect to DB through Oracle Connection Manager
            connStr = "jdbc:oracle:thin:"
                    + db_login.fst()
                    + "/"
                    + db_login.snd()
                    + "@(description=(address_list=(address=(protocol=tcp)(host="
                    + ora_connmgr_host
                    + ")(port="
                    + ora_connmgr_port
                    + "))(address=(protocol=tcp)(host=dbserver.example)(port=1521)))(source_route=yes)"
                    + "(connect_data=(sid=scidevl)))";

            // In this branch both connection strings point to the same database.
            pathwayConnStr = connStr;
        }
        Window splash_win = Utils.showModelessMessageWindow(null, "Starting " + "CTPKB-BD Library"
                + " ...");
        try {
            new CTPKBTableAction(schemaName, connStr, pathwayConnStr, pdfBaseUrl);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Error " + e.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
        }
        splash_win.dispose();
    }
}
