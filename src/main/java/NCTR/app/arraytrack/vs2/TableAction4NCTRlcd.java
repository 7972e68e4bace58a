/*
 * Builds and runs a Swing window for searching a compound database, either the toxicant library or
 * the prediction library depending on the data type string. The constructor reads connection
 * settings from a ConnectionHandler, picks the compound table and SELECT text, wraps the query in
 * a TableEdit via buildSpdScroller, and lays out a search form beside the paged result table.
 * Search actions all end in actionPerformed, which turns form input into SQL filter text at
 * numbered filter levels of the TableEdit and relaunches the query. Hidden columns are kept as
 * TableColumn objects in hiddenColMap, while allColMap maps every header to its column, so model
 * indexes stay reachable whatever the view shows. Static helpers open external lookup pages for a
 * selected CAS value and create Oracle JDBC connections for the stand-alone entry point.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.compchem.LibraryConnection;
import NCTR.compchem.kegg.compoundPathway.CompoundPathwayMap;
import NCTR.compchem.molsketch.NCTRMolViewer;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;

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
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import oracle.jdbc.OracleConnection;

/**
 * Serves as the single ActionListener for most buttons and combos: each control carries an action
 * command string, and actionPerformed dispatches on that string.
 */
public class TableAction4NCTRlcd extends AbstractAction implements ActionListener {

    /**
     * When true, openExplore opens pages through the JNLP BasicService; otherwise it runs a shell
     * command.
     */
    public static boolean useJNLP = false;
    JFrame inframe;

    /**
     * Set only by main in the shown code and read by the launch-recording thread; queries use the
     * instance field connHandler instead.
     */
    static ConnectionHandler conn_handler = null;

    NCTRMolViewer sketch;
    JCheckBox subCk, simCk; 
    JPanel selectPanel;
    JComboBox moreCombo, linkCombo, exportCombo;
    /**
     * Items of the More Info combo, which are added after a "Select one --" prompt at index 0.
     */
    String ekbMoreComboItems[] = { "Detail", "Structure", "Synonyms",
	    "Activity Profile", "References" };
    /**
     * Labels for the link combo; openWebLink matches the selected label by prefix, so each label
     * must begin with the text it tests.
     */
    String ekbLinkComboItems[] = { "ChemIDplus", "Chem Finder", "Cactus",
	    "NCI DTP", "Toxnet", "ChemACX" };
    JPanel searchPanel;
    JPanel bbb;
    JButton queryButton, stopButton;
    JComboBox nameOptCombo, molIdCombo, assayCombo;
    JTextField cText , oText , hText , nameValText , weightVal2Text;
    JTextField weightVal1Text;
    JTextArea cmpPostArea;
    JCheckBox gid_inresult_ck;
    JButton customTableButton;

    /**
     * searchList and searchKey feed getMissingList: the requested values, and the allColMap key of
     * the column they are compared against; doSearch sets searchKey.
     */
    ArrayList searchList;
    String searchKey;
    /**
     * Filled when the TableEdit reports that it has finished counting the rows of the result set.
     */
    long totalNumRecords;

    /**
     * Rows per fetched page: 400 by default, 50 on slow connections, and doSearch raises it to
     * Integer.MAX_VALUE.
     */
    int pageSize;
    ButtonGroup andorGroup;

    ArrayList listArrayCk;
    TableEditScroller tableScroller;
    TableEdit resultSpd;
    /**
     * Level 2 holds the main search filter. Each "within result" search increments this value
     * first, so the first such search uses level 3 and later ones stack at 4, 5 and so on.
     */
    int nextFilterLevel = 2;

    JEditorPane messageEditorPane;
    String message;
    boolean directSearch = true;
    ArrayList missingList;

    /**
     * Columns removed from the view, keyed by name; keeping the TableColumn object lets
     * showColumns and customizeTable put the same column back.
     */
    Map<String, TableColumn> hiddenColMap ;
    /**
     * Every column keyed by header text, captured once before any column is hidden.
     */
    Map<String,TableColumn> allColMap;

    /**
     * Visible select items for the toxicant query; entries with "as" show the aliased name.
     * generateSqlForCmpTox puts the first two before the Similarity column and the rest after it.
     */
    protected static final String[] TOX_DEFAULT_COL = { "ID", "CAS", "NAME", 
	"CPDB_LIVER_OVERALL as \"OVERALL\"", "CPDB_LIVER_MOUSEFEMALE as \"MOUSEFEMALE\"",
	"CPDB_LIVER_MOUSEMALE as \"MOUSEMALE\"", "CPDB_LIVER_RATFEMALE as \"RATFEMALE\"", 
	"CPDB_LIVER_RATMALE as \"RATMALE\"", "CPDB_LIVER_SOURCE as \"SOURCE\"",
	"FORMULA",  "KOWLOGP", "CPDB_SAL", "CPDB_TD50_MOUSE", "CPDB_TD50_RAT",
	"CPDB_LIVER_CARCI_INDEX as \"CARCI_INDEX\"", "CPDB_LIVER_TD50 as \"TD50\""
    };

    /**
     * Columns that the toxicant query still selects but that are removed from the view after
     * loading, so their values, such as SMILES, stay readable in the model.
     */
    protected static final String[] TOX_DEFAULT_HIDECOL = {
	"ER_CLASS", "ER_LOGRBA", "AR_CLASS", "AR_LOGRBA","FHM_CLASS", "FHM_LC50",
	"SMILES", "MOLWEIGHT", "COMMENTS", "SYNONYMOUS" 
    };
    /**
     * Column groups per assay; setAssayColOnTable shows one group and hides the other three.
     */
    protected static final String[] TOX_ER_COL = {"ER_CLASS", "ER_LOGRBA"};
    protected static final String[] TOX_AR_COL ={"AR_CLASS", "AR_LOGRBA"};
    protected static final String[] TOX_FHM_COL = {"FHM_CLASS", "FHM_LC50"};
    protected static final String[] TOX_CPDB_COL ={"CPDB_SAL", "CPDB_TD50_MOUSE", 
	    "CPDB_TD50_RAT","CPDB_LIVER_CARCI_INDEX","CPDB_LIVER_SOURCE", "CPDB_LIVER_OVERALL",
	    "CPDB_LIVER_MOUSEFEMALE", "CPDB_LIVER_MOUSEMALE", "CPDB_LIVER_RATFEMALE","CPDB_LIVER_RATMALE",
	"CPDB_LIVER_TD50"};        

    protected static final String[] PRED_DEFAULT_HIDECOL = {"MOLWEIGHT", "COMMENTS"};

    Color dark_blue = Color.blue.darker();
    Color dark_gray = Color.gray.darker();
    protected String fileBrowsingDir;
     /**
      * These are static: each construction overwrites them, so every instance in one JVM sees the
      * values of the last one built.
      */
     protected  static String dataType;
    protected  static String connStr;
    String cmpTable;
    ConnectionHandler connHandler;

    protected static String pathwayConnStr;
    protected static boolean isSlowConnection;
    protected static boolean isStandAlone;
    protected static boolean useTemporaryConnectionsOnly = false;
    /**
     * Values for the data type and close-behavior constructor arguments. Any data type that starts
     * with "pred", in any case, selects the prediction library.
     */
    public static final String TOXICANT_LIB = "tox";
    public static final String PREDICTION_LIB = "prediction";
    public static final String EXIT_ON_CLOSE = "exit";
    public static final String DO_NOTHING_ON_CLOSE = "noexit";
    String at_schema;

    /**
     * Uses EXIT_ON_CLOSE, so closing this window ends the JVM.
     */
    public TableAction4NCTRlcd(boolean stand_alone, ConnectionHandler connHandler, 
	    String data_type) {
	this(stand_alone,connHandler,data_type, EXIT_ON_CLOSE);
    }

    /**
     * Builds and shows the whole window. The order matters: settings and page size come first,
     * buildSpdScroller then creates the query and stop buttons that buildSelectPanel places, and
     * resultSpd is set only when the scroller loaded. Later actions therefore depend on a
     * successful load.
     */
    public TableAction4NCTRlcd(boolean stand_alone, ConnectionHandler connhandler, 
	    String data_type, String on_close) {
	at_schema = connhandler.getSchemaName();
	isStandAlone = stand_alone;
	this.connHandler = connhandler;
	this.dataType = data_type;
	// The same handler setting also drives isSlowConnection below and decides whether the export
	// button is shown.
	this.useTemporaryConnectionsOnly = connhandler.isUseTemporaryConnectionsOnly();
	missingList = new ArrayList(200);
	inframe = new JFrame();
	 inframe.setIconImage(ImageIcons.getToxIcon().getImage());


 // Runs on its own thread, so building the window does not wait for the history insert.
 recordProgramLaunchAsync();
	inframe.addWindowListener(new WindowAdapter() {

	    public void windowClosing(WindowEvent we) {
		// For any other on_close value the window is only disposed, through the default close
		// operation set further down.
		if (on_close.equals(EXIT_ON_CLOSE)) {
		    System.exit(0);
		}
	    }
	});



	connStr = connhandler.getConnStr();
	pathwayConnStr = connhandler.getPathwayConnectString();

	// Temporary-connection mode is treated as a slow link, which shrinks the page size to 50 rows.
	isSlowConnection = connhandler.isUseTemporaryConnectionsOnly();

	pageSize = 400;
	if (isSlowConnection) {
	    pageSize = 50;
	}


	// These are the toxicant library defaults; the prediction branch below replaces the table,
	// title and SQL.
	cmpTable = "COMPOUND_TOXICANT_FINGER";
	String title = "NCTR Liver Cancer Database      ";
        String table_sql =  generateSqlForCmpTox();
	if(dataType.toLowerCase().startsWith("pred")){
	    cmpTable = "PREDICTION_COMPOUND_FPRINT";
	    title = "Prediction Library";
	    // The prediction query qualifies both tables with the schema name. Like the toxicant
	    // query, it left-joins COMPOUND_TANIMOTO, so compounds without a similarity value still
	    // appear with a null in column index 2.
	    table_sql = " SELECT /*+first_rows ordered*/ c.ID, c.NAME, t.value as Similarity, c.CAS, c.FORMULA, c.MOLWEIGHT, c.SMILES," +
	    " c.COMMENTS, c.SYNONYMOUS,  c.FPREDERCOMBINESN, c.FPROBERCOMBINESN, c.FMAXERCOMBINESN, c.FNORMERCOMBINESN, c.FCONFERCOMBINESN " +
	    " FROM "+at_schema+".PREDICTION_COMPOUND c " +
	    " LEFT OUTER JOIN "+at_schema+".COMPOUND_TANIMOTO t ON t.id = c.id";
	}
	inframe.setTitle(title);
	 
	// Passing true runs the first query at once.
	tableScroller = buildSpdScroller(table_sql,true);

	// have to define(not null) the selectPanel and searchPanel first
	buildSelectPanel();
	buildSearchPanel();

	JPanel resultPanel = new JPanel();
	resultPanel.setLayout(new BorderLayout());
	resultPanel.add(selectPanel, BorderLayout.NORTH);
	// tableScroller is null when loading the table failed
	if (tableScroller != null) {
	    resultSpd = tableScroller.getTable();
	    resultPanel.add(tableScroller, BorderLayout.CENTER);

	}
	JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
		searchPanel, resultPanel);

	inframe.getContentPane().setLayout(new BorderLayout());
	inframe.getContentPane().add(splitPane, BorderLayout.CENTER);
	inframe.setLocation(100, 100);
	inframe.setSize(new Dimension(900, 700));
	inframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	inframe.setVisible(true);
    }

    /**
     * Builds the panel above the result table. It holds a row with the link chooser and a button
     * row containing the toolbar's query and stop buttons, the pathway, customize and help
     * buttons, and the export button in temporary-connection mode.
     */
    protected void buildSelectPanel() {
	selectPanel = new JPanel();
	selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));
	JLabel moreLabel = new JLabel("More Info ...");
	moreCombo = new JComboBox();
	moreCombo.addItem("Select one --");
	for (int i = 0; i < ekbMoreComboItems.length; i++) {
	    moreCombo.addItem(ekbMoreComboItems[i]);
	}
	// The combo and its Go button share one action command, so picking an item and pressing Go
	// both reach the same branch.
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

	JLabel exportLabel = new JLabel("Export for ...");
	exportCombo = new JComboBox();
	exportCombo.addItem("Select one --");
	exportCombo.addItem("All");
	exportCombo.addItem("Selected Rows");

	JPanel ppp = new JPanel();
	ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
	ppp.add(linkPanel);

	bbb = new JPanel();
	// queryButton comes from buildSpdScroller; if the table failed to load it is null, and the row
	// gets no query controls.
	if (queryButton == null) {
	    System.out.println(" query button is null");
	} else {
	    bbb.add(queryButton);
	    bbb.add(stopButton);
	}

	JButton geneLibButton = new JButton("Genes ...", ImageIcons.getProteinIcon());
	geneLibButton.setActionCommand("Gene_Library");
	geneLibButton.addActionListener(this);

	JButton pathwayButton = new JButton("Pathways ...", ImageIcons.getKeggIcon());
	pathwayButton.setActionCommand("TableToPathway");
	pathwayButton.addActionListener(this);
	bbb.add(pathwayButton);

	JButton otherLibButton = new JButton("Proteins ...", ImageIcons.getProteinIcon());
	otherLibButton.setActionCommand("Protein_Library");
	otherLibButton.addActionListener(this);

	customTableButton = new JButton("Customize Table");
	customTableButton.setActionCommand("CustomizeTable");
	customTableButton.addActionListener(this);
	bbb.add(customTableButton);


	JButton reportMissingButton = new JButton("Report Missing Record");
	reportMissingButton.setActionCommand("ReportMissing");
	reportMissingButton.addActionListener(this);


	JButton exportGoButton = new JButton("Export Table");
	exportGoButton.setActionCommand("ExportTable");
	exportGoButton.addActionListener(this);

	// Export is offered only in temporary-connection mode.
	if (useTemporaryConnectionsOnly) {
	    bbb.add(exportGoButton);
	}

	JButton helpButton = new JButton("Help", ImageIcons.getHelpIcon());
	// Help clicks go to a HelpAction rather than to this class.
	HelpAction help = new HelpAction("About Library");
	helpButton.setActionCommand("library");
	helpButton.addActionListener(help);
	// The separators only add spacing before the help button in the flow layout.
	bbb.add(new JSeparator(JSeparator.HORIZONTAL));
	bbb.add(new JSeparator(JSeparator.HORIZONTAL));
	bbb.add(new JSeparator(JSeparator.HORIZONTAL));
	bbb.add(new JSeparator(JSeparator.HORIZONTAL));
	bbb.add(helpButton);

	selectPanel.add(ppp);
	selectPanel.add(bbb);
    }

    /**
     * Builds the left search form. The structure sketcher with its substructure or similarity
     * choice sits on top; name, formula, ID list and assay fields sit below, in a vertical split
     * inside a scroll pane. Field values are read only when a search action fires.
     */
    protected void buildSearchPanel() {
	JPanel chem_row = new JPanel();
	chem_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Compound Structure"));

	sketch = new NCTRMolViewer();

	JPanel ck_panel = new JPanel();
	// The button group makes the two check boxes mutually exclusive, with substructure selected at
	// start.
	ButtonGroup bg = new ButtonGroup();
	subCk = new JCheckBox("substructure",true);
	simCk = new JCheckBox("similarity");
	bg.add(subCk);
	bg.add(simCk);
	ck_panel.add(subCk);
	ck_panel.add(simCk);

	JButton ss_button = new JButton("Structure Search");
	ss_button.setEnabled(true);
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

	nameOptCombo = new JComboBox(new String[] { "contains", "like", "=", "==" });
	nameValText = new JTextField(6);
	JPanel name_row = new JPanel();
	name_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray), "Name"));
	name_row.add(nameOptCombo);
	name_row.add(nameValText);

	weightVal1Text = new JTextField(5);
	weightVal2Text = new JTextField(5);

	JPanel weight_row = new JPanel();
	weight_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray), "Mol. Weight Range"));
	weight_row.add(weightVal1Text);
	weight_row.add(new JLabel("-"));
	weight_row.add(weightVal2Text);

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

	// SearchID turns the ID text into a filter only when CAS_Number is selected.
	molIdCombo = new JComboBox(new String[] { "CAS_Number", "NCTR_ID", "NCI_Number" });
	JPanel id_cmb = new JPanel();
	id_cmb.add(molIdCombo);

	// The ID text is later split into a set of values by Utils.getSetFromString, so it can hold
	// many values.
	cmpPostArea = new JTextArea();
	cmpPostArea.setLineWrap(true);
	cmpPostArea.setWrapStyleWord(true);
	JScrollPane postScrollPane = new JScrollPane(cmpPostArea);
	postScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	postScrollPane.setPreferredSize(new Dimension(200, 100));
	postScrollPane.setMinimumSize(new Dimension(100, 100));

	JPanel molecule_id_row = new JPanel();
	molecule_id_row.setLayout(new BoxLayout(molecule_id_row, BoxLayout.Y_AXIS));
	molecule_id_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray), "Mol. ID"));
	molecule_id_row.add(id_cmb);
	molecule_id_row.add(postScrollPane);

	// The first item is the "no assay" marker; the search code compares against it by exact text.
	assayCombo = new JComboBox(new String[] { "--Select--", 
	    "AR Class", "ER Class", "FHM Class", "CPDB Class"     });
	JPanel assay_row = new JPanel();
	assay_row.setLayout(new BoxLayout(assay_row, BoxLayout.Y_AXIS));
	assay_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray), "Assay Type"));
	assay_row.add(assayCombo);

	JButton searchIDButton = new JButton("Search");
	searchIDButton.setBackground(Color.pink);
	searchIDButton.setActionCommand("SearchID");
	searchIDButton.addActionListener(this);

	JPanel s_p = new JPanel();
	s_p.add(searchIDButton);
	// When checked, SearchID adds its filter at a new, higher filter level instead of replacing
	// level 2.
	gid_inresult_ck = new JCheckBox(" within result");
	s_p.add(gid_inresult_ck);

	JButton clearButton = new JButton(" Clear ");
	clearButton.setBackground(Color.green);
	clearButton.setActionCommand("Clear");
	clearButton.addActionListener(this);
	JPanel c_p = new JPanel();
	c_p.add(clearButton);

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

	JPanel p6 = new JPanel();
	p6.setLayout(new FlowLayout(FlowLayout.LEFT));
	p6.add(assay_row);

	JPanel p8 = new JPanel();
	p8.setLayout(new FlowLayout());
	p8.add(s_p);

	JPanel p9 = new JPanel();
	p9.setLayout(new FlowLayout());
	p9.add(c_p);


	JPanel other_row = new JPanel();
	other_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Compound Fields"));
	other_row.setLayout(new BoxLayout(other_row, BoxLayout.Y_AXIS));
	other_row.add(p2);
	other_row.add(p4);
	other_row.add(p5);
	other_row.add(p6);
	other_row.add(p8);
	other_row.add(p9);

	JSplitPane split_pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
		chem_row, other_row);
	JScrollPane jspp = new JScrollPane(split_pane);
	searchPanel = new JPanel();
	searchPanel.setLayout(new BorderLayout());
	searchPanel.add(jspp, BorderLayout.CENTER);

	// The size limits keep the form narrow beside the result table in the outer split pane.
	searchPanel.setMinimumSize(new Dimension(230, 200));
	searchPanel.setMaximumSize(new Dimension(250, 800));
    }

    /**
     * Creates the TableEdit for the SQL, wires it to the search form and the sketcher, optionally
     * runs the query, and then hides columns. If loading fails it shows a dialog and returns null,
     * so callers must check the result.
     */
    protected TableEditScroller buildSpdScroller(String sql_str, boolean launch_query) {
	try {
	    TableEdit te = new TableEdit(sql_str,"Tox Pred Lib", 
		    new ConnectAbility(connHandler.getConnection(), connStr));
	    final TableEditScroller table_scroller = new TableEditScroller(te);



	    // Counting total rows lets recordCountingFinished report the size of the result.
	    te.setPageSize(pageSize);
	    te.setShouldCountTotalRecordsInResultSet(true);
	    te.setSmartSizeColumns(false);


	    // allColMap is filled once, from the full column set, before any column is hidden; filling
	    // it later would miss the hidden columns.
	    if(allColMap == null){
		allColMap = new HashMap<String, TableColumn>(20);
		setAllColMap(allColMap,te);
	    }

	    // This assumes a NAME column exists; both library queries select one.
	    TableColumn tab_col = allColMap.get("NAME");
	    tab_col.setPreferredWidth(100);

	    JToolBar bar = te.getToolBar();
	    // Relies on the toolbar order: index 0 is the query button and index 1 is the stop button.
	    stopButton = (JButton) bar.getComponentAtIndex(1);
	    queryButton = (JButton) bar.getComponentAtIndex(0);
	    ActionListener[] al = queryButton.getActionListeners();
	    // The toolbar's own first listener is replaced by the wrapper below, which forwards the
	    // event to the TableEdit itself.
	    queryButton.removeActionListener(al[0]);
	    queryButton.addActionListener(new ActionListener() {

		public void actionPerformed(ActionEvent ae) {
		    String smiles = sketch.getSMILES();
		    String name = nameValText.getText().trim();
		    String c_val = cText.getText().trim();
		    String h_val = hText.getText().trim();
		    String o_val = oText.getText().trim();
		    String id_type = molIdCombo.getSelectedItem().toString();

		    String id_text = cmpPostArea.getText().trim();
		    String assay_type = assayCombo.getSelectedItem().toString();


		    // When every form field is empty, the level-2 search filter is removed, so the query
		    // returns the unfiltered list; other filter levels stay. A null SMILES string skips
		    // this step.
		    if( smiles !=null && smiles.length() == 0 && assay_type.equals("--Select--")  
			    && name.length() == 0
			    && c_val.length() == 0
			    && h_val.length() == 0
			    && o_val.length() == 0
			    && id_text.length() == 0){
			if(te != null){
			    System.out.println("remove filter");
			 te.setFilter(2, null);
		     }

			else{
			    System.out.println("all fields are clear, set filter = null");
			}
		    }

		    // Forwarding the original event makes the TableEdit run its normal query.
		    te.actionPerformed(ae);
		}




	    });



	    // When the button row already exists, its first two components are swapped for the new
	    // buttons. Both are inserted at index 0, so the query button ends up before the stop
	    // button.
	    if(bbb !=null){
		bbb.remove(1);
		bbb.remove(0);
		bbb.add(stopButton,0);
		bbb.add(queryButton,0);

		bbb.repaint();

	    }
	    // to change the cursor
	    te.addQueryListener(new QueryListener() {

		// cursors seems to be in a frame, not in a component
		public void queryStarted(QueryEvent qe) {
		    // The cursor is set on the frame, so the wait cursor shows over the whole window
		    // during the query.
		    inframe.setCursor(Cursor
			    .getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		public void queryFailed(QueryEvent qe) {
		    inframe.setCursor(Cursor
			    .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		public void queryInterrupted(QueryEvent qe) {
		    inframe.setCursor(Cursor
			    .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		public void queryFinished(QueryEvent qe) {
		    System.out.println(" query is finished!!!");
		    inframe.setCursor(Cursor
			    .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		public void recordCountingFinished(QueryEvent qe) {
		    totalNumRecords = table_scroller.getTable()
			    .totalRecordsInResultSet();
		}
	    });

	    // Clicking a data row loads its SMILES into the sketcher; QBE and insert rows are skipped.
	    te.addMouseListener(new MouseAdapter() {

		public void mouseClicked(MouseEvent e) {
		    int r_ix = te.getSelectedRow();
		    if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) {
			return;
		    }
		    // Uses the model index from allColMap because SMILES is hidden from the view but still
		    // present in the model.
		    int smile_col_ix = allColMap.get("SMILES").getModelIndex();
		    Object smile_o = te.getModel().getValueAt(r_ix,
			    smile_col_ix);
		    if (smile_o != null) {
			String smiles = smile_o.toString();
			sketch.setModel(smiles);
		    } else {
			sketch.setModel((String)null);
		    }

		}
	    });

	    // Selection changes made with the keyboard trigger the same SMILES load as a mouse click.
	    te.getSelectionModel().addListSelectionListener(
		    new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
			    int r_ix = te.getSelectedRow();
			    if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) {
				return;
			    }
			    int smile_col_ix = allColMap.get("SMILES").getModelIndex();
			    Object smile_o = te.getModel().getValueAt(r_ix,
				    smile_col_ix);
			    if (smile_o != null) {
				String smiles = smile_o.toString();
				sketch.setModel(smiles);
			    } else {
				sketch.setModel((String)null);
			    }

			}
		    });





	    if (launch_query) {
		te.launchQuery();
	    }

	    // The first build creates the map and hides the default columns.
	    if(hiddenColMap == null){
		hiddenColMap = new HashMap<String, TableColumn>(20);

		for(int i=0; i < TOX_DEFAULT_HIDECOL.length; i++){
		    hideColumn(hiddenColMap, TOX_DEFAULT_HIDECOL[i], te);
		}
	    }
	    else{
		Iterator it = hiddenColMap.keySet().iterator();
		while(it.hasNext()){
		    String it_str = (String)it.next();
		    hideColumn(hiddenColMap,it_str, te);
		}

	    }

	    te.revalidate();
	    te.repaint();


	    return table_scroller;
	} catch (SQLException sqle) {
	    // Any SQL failure while building the table ends here with a dialog and a null result.
	    JOptionPane.showMessageDialog(inframe, "sql loading error "
		    + sqle.getMessage(), "SQL Error", JOptionPane.INFORMATION_MESSAGE);
	    return null;
	}
    }

    // Mouse right click
    protected void showPopupMenu(int mouse_x, int mouse_y) {
	// Builds a two-item menu whose items send the SEARCH_SIM and SEARCH_SUB commands to this
	// listener.
	JPopupMenu popup = new JPopupMenu();
	JMenuItem sim_mi = new JMenuItem("Search Similarity in Compound Table");
	sim_mi.setActionCommand("SEARCH_SIM");
	sim_mi.addActionListener(this);
	popup.add(sim_mi);

	JMenuItem sub_mi = new JMenuItem("Search SubSturcture in Compound Table");
	sub_mi.setActionCommand("SEARCH_SUB");
	sub_mi.addActionListener(this);
	popup.add(sub_mi);
    }

 
    /**
     * Builds the toxicant SELECT: ID, CAS, the similarity value, the remaining default columns,
     * then the hidden ones. The result starts "SELECT c.ID, c.CAS, t.value as Similarity, c.NAME,
     * c.CPDB_LIVER_OVERALL as "OVERALL"", which puts Similarity at index 2, the column the
     * similarity search sorts on.
     */
    protected String generateSqlForCmpTox() {
	String sql = "SELECT c."+TOX_DEFAULT_COL[0]+", c."
		+ TOX_DEFAULT_COL[1] +", t.value as Similarity";
	for (int i = 2; i < TOX_DEFAULT_COL.length; i++) {
	    sql += ", c."+TOX_DEFAULT_COL[i];
	}
	for(int j=0; j < TOX_DEFAULT_HIDECOL.length; j++){
	    sql += ", c." +TOX_DEFAULT_HIDECOL[j];
	}
	// The outer join keeps compounds without a similarity row, and rows with a null NCTR_id are
	// excluded.
	String join = " LEFT OUTER JOIN "+" COMPOUND_TANIMOTO t ON t.id = c.id"+
                      " where c.NCTR_id is not null ";
	sql += " FROM Compound_Toxicant c "+join;
	System.out.println(sql);

	return sql;
    }

    /**
     * Keys each column by its header text. Because the loop walks from the last column to the
     * first, the lower-index column is the one kept when two headers match.
     */
    private void setAllColMap(Map<String,TableColumn> map, TableEdit te){
	TableColumn tab_col;
	TableColumnModel col_model=te.getColumnModel();
	    for(int cix=col_model.getColumnCount() -1 ; cix >= 0;cix--) {
		tab_col=col_model.getColumn(cix);		
		String col_header = col_model.getColumn(cix).getHeaderValue().toString();
		map.put(col_header, tab_col);
	    }
    }


    /**
     * Returns the searched values that no table row holds in the searchKey column, in reverse
     * order. Example: searchList [A, B, C] with rows holding only B gives [C, A]. With no rows, or
     * when no row has a non-empty value, the copy of searchList is returned unreversed.
     */
    private ArrayList getMissingList(Map<String,TableColumn> all_map, TableEdit te){
	ArrayList missing_list = new ArrayList(searchList);
	int row_count = te.getRowCount();
	if(row_count == 0) return missing_list;
	ArrayList return_list = new ArrayList(row_count);

	if(all_map != null && searchList != null && searchList.size() > 0 &&  searchKey != null){
	    if (all_map.containsKey(searchKey)) {
		TableColumn tc = all_map.get(searchKey);

		if (tc != null) {
		    int gen_ix = tc.getModelIndex();
		    if( gen_ix != -1){
			for(int i = 0; i< row_count; i++){
			    String s = null;
			    Object o = te.getModel().getValueAt(i,gen_ix);
			    if(o != null){
				s = o.toString();
			    }
			    if( s != null && s.length() > 0 ){
				return_list.add(s);
			    }
			}
		    }
		}
	    }
	    if(return_list.size() <= 0) {
		return missing_list;
	    }
	    // removeAll drops every occurrence, so duplicate searched values vanish together.
	    if(missing_list.removeAll(return_list)){
		System.out.println("searchlist remove returnlist = missing list size ="+missing_list.size());
	    }
	}
	if(missing_list != null && missing_list.size()>0){
	    Collections.reverse(missing_list);
	}
	return missing_list;	       

    }

    /**
     * Joins ids into an OR chain on c.id; for example, {"5","9"} gives "c.id=5 or c.id=9". Values
     * are inserted unquoted, so they must be numeric text.
     */
    public String getString(String[] ids){
	// joins the ids into an OR condition on c.id
	if(ids == null) {
	    System.out.println("get result null");
	    return null;
	}

	String query = "c.id="+ ids[0];

	for(int i = 1; i < ids.length; i++){
	    query = query + " or c.id=" +ids[i];
	}
	return query;

    }
	

	
    /**
     * Dispatches on the action command. The search branches build SQL filter text, place it at a
     * filter level of resultSpd and relaunch the query; filter levels are how successive searches
     * combine.
     */
    public void actionPerformed(ActionEvent ae) {
	if (ae == null) {
	    return;
	}
	String action = ae.getActionCommand();

	// Clear empties the text fields and the sketcher and removes the filter at every level, not
	// only at the search level.
	if(action.equals("Clear")){
	    System.out.println("---clear---");
	    cText.setText("");
	    oText.setText("");
	    hText.setText("");
	    nameValText.setText("");
	    cmpPostArea.setText("");
	     sketch.setModel((String)null);
	     clearAllFilters();  
	}

	else 
	if (action.equals("SearchStructure")){
	    Connection conn = null;
	    try {
		// This connection is also made resultSpd's permanent connection, so the scratch-table rows
		// inserted here and the relaunched query use the same connection.
		conn = connHandler.getConnection();
		resultSpd.getConnectAbility().setPermanentConnection(conn);
	    String ids[] = null;
	    if(subCk.isSelected()){
		inframe.setCursor(Cursor
			    .getPredefinedCursor(Cursor.WAIT_CURSOR));

	      ids  = sketch.subStructureSearch(conn,at_schema, cmpTable);
	      if (ids != null){
	  	    // The commit ends any open transaction on the connection before the scratch-table
	  	    // insert.
	  	    conn.setAutoCommit(false);
		    conn.commit();
		    String temp_table = "SCRATCH_NUM_COMPOUND_IDS";
  
	 	    Utils.insertIntoTempTable(temp_table, ids, conn);
		   // Level 2 holds the structure result as a subquery over the scratch table, so the
		   // number of IDs does not lengthen the SQL; the description shows the count.
		   String filter = " c.id in (select id from "+
		                   temp_table +") ";
		   resultSpd.setFilter(2, filter,
			  "structure search ("+ids.length+" ID's)");
			resultSpd.launchQuery();		   
	      }
	      else{
	  	System.out.println("ids is null");
	      }
	    }

	    else if(simCk.isSelected()) {
	    	  conn.setAutoCommit(false);
		  conn.commit();

		    inframe.setCursor(Cursor
			    .getPredefinedCursor(Cursor.WAIT_CURSOR));

	      ids = sketch.SimilaritySearch(conn, at_schema, cmpTable);
	      // Sorts on column index 2, the Similarity column in both library queries, with a false
	      // direction flag, and keeps only rows that have a joined similarity value.
	      resultSpd.setOrderByColumns(new int[]{2}, new boolean[1]);
		       resultSpd.setFilter(2, "t.value is not null", "similarity measure not null");
			     resultSpd.launchQuery();
	    }
 	     // The cursor is reset here only on success; an SQLException skips this line and prints
 	     // the message.
 	     inframe.setCursor(Cursor
		    .getPredefinedCursor(Cursor.DEFAULT_CURSOR));

	    } catch(SQLException se){
		System.out.println("Sql Error: "+ se.getMessage());
	    }
	}

	else if (action.equals("SearchID")) {
	    String name = nameValText.getText().trim();
	    String c_val = cText.getText().trim();
	    String h_val = hText.getText().trim();
	    String o_val = oText.getText().trim();
	    String id_type = molIdCombo.getSelectedItem().toString();
	    String id_text = cmpPostArea.getText().trim();
	    String assay_type = assayCombo.getSelectedItem().toString();

	    // With every field empty and no assay chosen, nothing is searched.
	    if ((assay_type.equals("--Select--")) && name.length() == 0 
		    && c_val.length() == 0 
		    && h_val.length() == 0 
		    && o_val.length() == 0
		    && id_text.length() == 0) {
		return;
	    }
	    System.out.println("ok");
	    String filter = "";
	    // Each part is prefixed with " AND "; the leading one is cut off once all parts are built.
	    if (assay_type.startsWith("AR")) {
		filter += " AND AR_LOGRBA is not null ";
	    } 
	    else if (assay_type.startsWith("ER")) {
		filter += " AND ER_LOGRBA is not null ";
	    } 
	    else if (assay_type.startsWith("FHM")) {
		filter += " AND FHM_LC50 is not null ";
	    } 
	    else if (assay_type.startsWith("CPDB")) {
		filter += " AND (CPDB_TD50_MOUSE is not null or CPDB_TD50_RAT is not null or CPDB_LIVER_CARCI_INDEX is not null ) ";
	    }
	    if (name.length() > 0) {
		// Case-insensitive contains match; single quotes are doubled so the name stays one SQL
		// string literal. Example: O'Neil becomes like '%O''NEIL%'.
		filter += " AND ( UPPER(c.NAME) like '%"
			+ name.toUpperCase().replace("'", "''") + "%' ) ";
	    }

	    if (id_type.equals("CAS_Number")
		    && id_text.length() > 0) {
		// The CAS list goes through a scratch table and a subquery on a connection that resultSpd
		// also uses. On an SQLException the CAS part is dropped and the other parts still apply.
		try {
		    Connection conn = connHandler.getConnection();
		    conn.setAutoCommit(false);
			resultSpd.getConnectAbility().setPermanentConnection(conn);

		    // Building a set means repeated CAS values in the text count only once.
		    Set search_set = Utils.getSetFromString(id_text);
		    System.out.println("-- search id set size="
			    + search_set.size());
		    conn.commit();
		    String tmp_table = "SCRATCH_CHAR_GENEIDS";
		    Utils.insertIntoTempTable(tmp_table, search_set, conn);
		    String in_list = " select geneid from " + tmp_table;
		    filter += " AND ( c.CAS in (" + in_list + ")  ) ";

		} catch (SQLException se) {
		    System.out.println(se.getMessage());
		}
	    } 
	    String filter_descr = null;
	    // Builds a LIKE pattern on the uppercased FORMULA column. Example: C=6, H=12, O=6 gives
	    // "%C6H12%O%6"; C=6 alone gives "%C6%"; H=12 alone gives "%H12%"; C=6 with O=6 gives
	    // "%C6%O%6".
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
		filter += " AND ( UPPER(c.FORMULA) like '"
			+ formula_like_str.toString().replace("'", "''") + "' ) ";
		filter_descr = "formula pattern matches " + formula_like_str;
	    }
	    if (filter.length() > 0) {
		// substring(4) removes the leading " AND" of the first part; for example, " AND ( x )"
		// becomes " ( x )".
		filter = filter.substring(4);

		// "Within result" stacks the filter at a new level above the previous ones; otherwise
		// level 2 is replaced.
		if (gid_inresult_ck.isSelected()) {
		    // Let the Find within the result set where GID in( SELECT GENEID FROM ...)
		    nextFilterLevel++;
		    resultSpd.setFilter(nextFilterLevel,filter,filter_descr);
		} else {
		    resultSpd.setFilter(2,filter,filter_descr);
		}
		resultSpd.launchQuery();
		// After an assay is chosen, that assay's columns are shown and the other assays' columns
		// are hidden.
		if(!assay_type.equals("--Select--")){
		    setAssayColOnTable(assay_type, hiddenColMap, resultSpd);
		}
		resultSpd.revalidate();
		resultSpd.repaint();

	    }
	} else if (action.endsWith("_Library")) {
	    // library buttons are not handled here
        }
	else if(action.equals("TableToPathway")){
	    // Collects the CAS column of the current result through Utils and opens a pathway map for
	    // those numbers; nothing opens for an empty result.
	    ArrayList cas_list = Utils.getListFromTableByCol("CAS", allColMap, resultSpd);
	    if (cas_list != null && cas_list.size() > 0) {
		String[] cas = new String[cas_list.size()];
		for(int i =0; i < cas_list.size(); i++){
		    cas[i] = cas_list.get(i).toString();
		}
		new CompoundPathwayMap(cas,pathwayConnStr);
	    }
	}
	else if(action.equals("ExportTable")){
	    resultSpd.promptExportToFile();
	}
	else if (action.equals("CustomizeTable")) {
	    customizeTable(allColMap, hiddenColMap, resultSpd);
	} else if (action.equals("LinkGo")) {
	    String s = linkCombo.getSelectedItem().toString();
	    // Opens the chosen site for the CAS value of the selected row.
	    openWebLink(s, allColMap, resultSpd, "CAS");
	}

    }


    /**
     * Filters the table to rows whose CAS is in search_set, for the COMPOUND_CAS key only; other
     * keys only set up the connection, page size and searchKey. The page size goes to
     * Integer.MAX_VALUE, so the whole result fits on one page.
     */
    protected void doSearch(String search_key, Set search_set) {
	String sql = "";
	String crit_descr = search_key + " in list of " + search_set.size()
		+ " alternatives";
	try {
	    Connection conn = connHandler.getConnection();
	    conn.setAutoCommit(false);
			resultSpd.getConnectAbility().setPermanentConnection(conn);

	    resultSpd.setPageSize(Integer.MAX_VALUE);
	    searchKey = search_key;

	    String in_list = "";
	    // Above 1000 values, the set goes into a schema-qualified scratch table read through a
	    // subquery; at 1000 or fewer, the values are inlined by Utils.getInSql.
	    if (search_set.size() > 1000) {
		conn.commit();
		String tmp_table = at_schema+".SCRATCH_CHAR_GENEIDS";
		Utils.insertIntoTempTable(tmp_table, search_set, conn);
		in_list = " select geneid from " + tmp_table;
	    } else {
		in_list = Utils.getInSql("'", search_set);
	    }

	    // check to see what kind of search it is: gene or others
	    String filter = "";
	    if (search_key.equals("COMPOUND_CAS")) {
		// Shows the searched CAS values in the ID box, separated by "; ".
		cmpPostArea.setText(Utils.getStringFromSet("; ", search_set));
		filter = " c.CAS in (" + in_list + ") ";
		resultSpd.setFilter(2,filter,
			"compound_cas list " + search_set.size());
		resultSpd.launchQuery();
	    } 
	    
	    


	    } catch (SQLException sqle) {
		    System.out.println(sqle.getMessage());
		}
	    }



	/**
	 * Shows one check box per column, checked when the column is not hidden, and applies the
	 * changes on OK: checked hidden columns are added back and unchecked shown ones are hidden.
	 * Cancel changes nothing.
	 */
	private void customizeTable(Map<String, TableColumn> all_map, Map<String, TableColumn> hide_map, TableEdit te) {
	    if (all_map == null || hide_map == null) {
		System.out.println("map is null");
		return;
	    }

	    ArrayList listFieldCk = new ArrayList(20);

	    JPanel fields_panel = new JPanel();
	    fields_panel.setLayout(new GridLayout(0,3));
	    JCheckBox ch;
	    Iterator it = all_map.keySet().iterator();
	    while (it.hasNext()) {
		String key = it.next().toString();
		// Labels drop any prefix up to the first dot, so "c.NAME" becomes "NAME"; hide_map is then
		// looked up by the shortened name.
		int ix = key.indexOf('.');
		if (ix != -1) {
		    key = key.substring(ix + 1);
		}
		ch = new JCheckBox(key);
		ch.setActionCommand(key);
		if (!hide_map.containsKey(key)) {
		    ch.setSelected(true);
		} 
		listFieldCk.add(ch);
		fields_panel.add(ch);
	    }
	    // The dialog uses the frame as parent and blocks until the user answers.
	    int answer = JOptionPane.showConfirmDialog(inframe, fields_panel,
		    "Select fields for display", JOptionPane.OK_CANCEL_OPTION);
	    if (answer == JOptionPane.OK_OPTION) {
		if (listFieldCk.size() > 0) {
		    it = listFieldCk.iterator();
		    JCheckBox jc;
		    while (it.hasNext()) {
			jc = (JCheckBox) it.next();
			String jcname = jc.getText();
			if (jc.isSelected()) {
			    TableColumn tc = hide_map.get(jcname);
			    if (tc != null) {
			 	// The same TableColumn object stored when the column was hidden is added back, and
			 	// its entry is removed so the column counts as shown.
			 	te.addColumn(tc);
				hide_map.remove(jcname);
			    }
			 }
			else {
			     if (!hide_map.containsKey(jcname))
				    hideColumn(hide_map,jcname, te);
			}
		    }
		    te.revalidate();
		    te.repaint();
		}
	    

	    }

	}


	/**
	 * Shows the column group of the assay whose label prefix matches and hides the other three
	 * groups. A name that matches no prefix changes no columns, but the table is still
	 * revalidated.
	 */
	protected void setAssayColOnTable(String assay_name, 
		Map<String, TableColumn> hide_map, TableEdit te
	) {

	    if (assay_name.startsWith("AR")) {
		showColumns(TOX_AR_COL, hide_map, te);
		hideColumns(TOX_ER_COL, hide_map, te);
		hideColumns(TOX_FHM_COL, hide_map, te);
		hideColumns(TOX_CPDB_COL,hide_map, te);
	    } 
	    else if (assay_name.startsWith("ER")) {
		showColumns(TOX_ER_COL, hide_map, te);
		hideColumns(TOX_AR_COL,hide_map, te);
		hideColumns(TOX_FHM_COL,hide_map, te);
		hideColumns(TOX_CPDB_COL,hide_map, te);
	    } 
	    else if (assay_name.startsWith("FHM")) {
		showColumns(TOX_FHM_COL, hide_map, te);
		hideColumns(TOX_AR_COL,hide_map, te);
		hideColumns(TOX_ER_COL,hide_map, te);
		hideColumns(TOX_CPDB_COL,hide_map, te);
	    } 
	    else if (assay_name.startsWith("CPDB")) {
		showColumns(TOX_CPDB_COL, hide_map, te);
		hideColumns(TOX_AR_COL,hide_map, te);
		hideColumns(TOX_ER_COL,hide_map, te);
		hideColumns(TOX_FHM_COL,hide_map, te);
	    }
	    te.revalidate();
	    te.repaint();

	}

	/**
	 * Re-adds each listed column found in hide_map and removes its entry; names that are not
	 * hidden are skipped.
	 */
	protected void showColumns(String[] cols,  Map<String, TableColumn> hide_map, TableEdit te) {
	    for (int i = 0; i < cols.length; i++) {
		TableColumn tc = hide_map.get(cols[i]);
		if (tc != null) {
		    te.addColumn(tc);
		    hide_map.remove(cols[i]);
		}
	    }

	}


	/**
	 * Hides each listed name; hideColumn skips names that are already hidden or not in the view.
	 */
	protected void hideColumns(String[] cols,  Map<String, TableColumn> hide_map, TableEdit te) {
	    for (int i = 0; i < cols.length; i++) {
		hideColumn(hide_map, cols[i], te);
	    }
	}

	/**
	 * Sets every non-null filter level of the table to null, from level 0 up to the model's level
	 * count. It does not launch a query itself.
	 */
	protected void clearAllFilters() {
	    DatabaseTableModel dbmodel = resultSpd.getModel();
	    int num_filters = dbmodel.getNumberOfFilterLevels();
	    for (int ix = 0; ix < num_filters; ix++) {
		if (resultSpd.getFilter(ix) != null) {
		    resultSpd.setFilter(ix, null);
		}
	    }
	}

	/**
	 * Shows the values one per line in a read-only, scrolled dialog.
	 */
	protected void showMissingReport(ArrayList al) {
	    JTextArea missArea = new JTextArea();
	    missArea.setEditable(false);
	    missArea.setLineWrap(false);
	    for(Iterator it=al.iterator(); it.hasNext();){
		String s = (String) it.next();
		missArea.append(s);
		missArea.append("\n");
	    }
	    JScrollPane scrollPane = new JScrollPane(missArea);
	    scrollPane.setPreferredSize(new Dimension(400, 400));
	    JOptionPane.showMessageDialog(inframe, scrollPane,
		    "Missing Report", JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Example: [A, B] gives " Missing number : 2; <DT>    Missing list of search ids:A; B; ".
	 * Empty or null input gives two spaces.
	 */
	protected String getMissingMessage(ArrayList al){
	    if (al != null && al.size() > 0) {
		StringBuilder msg = new StringBuilder(100);
		msg.append(" Missing number : " + al.size()
			+ "; <DT>   ");
		msg.append(" Missing list of search ids:");
		Iterator it = al.iterator();
		while (it.hasNext()) {
		    String s = (String) it.next();
		    msg.append(s);
		    msg.append("; ");
		}
		return msg.toString();
	    } else {
		return "  ";
	    }

	}


	/**
	 * Removes a column from the view and keeps it in map so it can be re-added later. Names
	 * already in map, or not found in the view, are left alone. Before removal, the column
	 * selection is reset and the column's cells in the QBE and insert rows are set to null.
	 */
	public void hideColumn(Map<String, TableColumn> map, String col_name, TableEdit te) {
	    if(map.containsKey(col_name)){
	    return;
	    }
	    int vcix = te.getColumnIndex(col_name);
	    if(vcix != -1){
		ListSelectionModel colSelModel = te.getColumnModel().getSelectionModel();
	    	    colSelModel.setSelectionInterval(-1, -1);
		    
			TableColumn tab_col=te.getColumnModel().getColumn(vcix);
       			map.put(col_name, tab_col);
       			
		    // clear the hidden column's values in the QBE rows
		    int fq_ix = te.getFirstQbeRowIndex();
		    if(fq_ix != -1){
		    	int rix = fq_ix;
		    	// Walks down from the first QBE row for as long as the rows are still QBE rows.
		    	while(te.isQbeRow(rix)){
		    	    te.setValueAt(null,rix,vcix);
		        rix++;
		    }
		}
		    // and in the insert rows
		    int fi_ix = te.getFirstInsertRowIndex();
		    if(fi_ix != -1){
			for(int rix=fi_ix; rix <= te.getLastInsertRowIndex(); rix++){
			    te.setValueAt(null,rix,vcix);
			}
		    }
				
			te.removeColumn( tab_col);
		}
	}
	
    /**
     * Resolves the selected row's CAS value, URL-encodes it and maps the command label to an
     * address by prefix. Labels that match nothing, or sites that need a CAS value of more than
     * one character, leave the address null, and openExplore reports a null address as no link.
     */
    public static void openWebLink(String cmd, Map<String, TableColumn> all_map, TableEdit te, String col_name) {
	String url = null;
	String sql = "";
	Statement st = null;

	int r_ix = -1;
	int[] sel_ix = te.getSelectedRows();
	// More than one selected row stops here with a message.
	if (sel_ix.length > 1) {
	    JOptionPane.showMessageDialog(te,
		    "Please select one data record");
	    return;
	}
	r_ix = te.getSelectedRow();
	if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) {
	    JOptionPane.showMessageDialog(te,
		    "Please select one data record", "Select Record",
		    JOptionPane.ERROR_MESSAGE);
	}

	// Passing r_ix lets getSelectedCmp reuse the row already read here.
	String cas = getSelectedCmp(col_name, r_ix,all_map,te);
	if (cas == null || cas.length() < 1) {
	    JOptionPane.showMessageDialog(te,
		    "No cas number for selected record");
	    return;
	}
	cas = encodeUrlParam(cas);
	String new_cas = cas.replaceAll("-", "");
	int mlen = 9 - new_cas.length();
	if (mlen > 0) {
	    String pre = "";
	    for (int i = 0; i < mlen; i++) {
		pre += "0";
	    }
	    new_cas = pre + new_cas;
	}

	// Some labels map to a fixed start page that does not use the CAS value.
	if (cmd.startsWith("Toxnet")) {
	    url = "http://toxnet.nlm.nih.gov/";
	} else if (cmd.startsWith("Cactus")) {
	    if (cas != null && cas.length() > 1) {
		url = "http://cactus.nci.nih.gov/cgi-bin/nci2.tcl?op1=cas&data1="
			+ cas + "&output=table&nomsg=1";
	    }
	} else if (cmd.startsWith("NCI DTP")) {
	    if (cas != null && cas.length() > 1) {
		url = "http://dtp.nci.nih.gov/dtpstandard/servlet/dwindex?searchtype=CAS&chemnameboolean=and&outputformat=html&searchlist="
			+ cas + "&Submit=Submit";
	    }
	} else if (cmd.startsWith("Chem Finder")) {
	    url = "http://www.chemfinder.com/chembiofinder/Forms/Search/ContentArea/ChemBioVizSearch.aspx?FormGroupId=8&AppName=CHEMBIOFINDER&AllowFullSearch=true&KeepRecordCountSynchronized=false&SearchCriteriaId=4&SearchCriteriaValue="
		    + cas;
	} else if (cmd.startsWith("Chem3D")) {
	    if (cas != null && cas.length() > 1) {
		url = "http://chemfinder.cambridgesoft.com/3d.asp?mol_rel_id="
				+ cas;
	    }
	} else if (cmd.startsWith("ChemACX")) {
	    url = "http://www.cambridgesoft.com/databases/login/?serviceid=10";
	} else if (cmd.startsWith("ChemIDplus")) {
	    // This label falls back to a general lookup page when there is no usable CAS value.
	    if (cas != null && cas.length() > 1) {

		url = "http://chem2.sis.nlm.nih.gov/chemidplus/direct.jsp?regno="
			+ cas;
	    } else {
		url = "http://chem.sis.nlm.nih.gov/chemidplus/chemidlite.jsp";
	    }
	} else if (cmd.startsWith("Chem Web")) {
	    url = "http://chemweb.com/";
	}
	openExplore(url);
    }

    /**
     * The Java platform always supports UTF-8, so the fallback to the raw string is not expected
     * to run. Digits and hyphens pass through unchanged, so "50-00-0" stays the same.
     */
    private static String encodeUrlParam(String s) {
	try {
	    return URLEncoder.encode(s, "UTF-8");
	} catch (UnsupportedEncodingException e) {
	    return s;
	}
    }

	/**
	 * With JNLP, asks the BasicService to show the page; otherwise starts a Windows shell command.
	 * A null url shows a "No Link" dialog.
	 */
	public static void openExplore(String url) {
	    if(url != null){
		if (useJNLP) {
		    // use JNLP basicservice. Won't work without
		    BasicService bs;
		    try {
			bs = (BasicService) ServiceManager
				.lookup("javax.jnlp.BasicService");
			// A malformed address is reported on standard error, and nothing opens.
			URL _url = new URL(url);
			bs.showDocument(_url);
		    } catch (UnavailableServiceException ue) {
			System.err
				.println("JNLP URL opening service not available: "
					+ ue.getMessage());
		    } catch (MalformedURLException ue2) {
			System.err.println("Bad URL: " + ue2.getMessage());
		    }
		} else {
		    String osName = System.getProperty("os.name");
		    String opencmd;
		    // Double quotes become %22, so the url cannot end the quoted command argument early.
		    String cmd_url = url.replace("\"", "%22");
		    // An OS name containing '9' gets a bare start command; all other names go through cmd
		    // /c.
		    if (osName.indexOf('9') == -1) {
			opencmd = "cmd /c start iexplore \"" + cmd_url + "\"";
		    } else {
			opencmd = "start iexplore \"" + cmd_url + "\"";
		    }

		    try {
			// exec does not wait for the browser; failures to start are only printed.
			Runtime.getRuntime().exec(opencmd);
		    } catch (IOException exc) {
			exc.printStackTrace();
		    }
		}
	    }
	    else{
		JOptionPane.showMessageDialog(null,
                "No link is associated with this compound","No Link",
			JOptionPane.INFORMATION_MESSAGE);
	    }
	}

    /**
     * Reads one cell by the column's model index, so it also works for hidden columns. With r_ix
     * -1 it uses the current selection, and QBE or insert rows give a dialog and null. The value
     * is passed through Utils.getFirstToken with space, colon, semicolon, tab and newline as
     * delimiters.
     */
    public static String getSelectedCmp(String tb_col,int r_ix, Map<String, TableColumn> all_map, TableEdit te) {
	if (r_ix == -1) {
	    r_ix = te.getSelectedRow();
	}
	if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) {
	    JOptionPane.showMessageDialog(te,"Please select one data record",
		    "Select Record",JOptionPane.ERROR_MESSAGE);
	    return null;
	}
	String cmp= null;
	TableColumn tc = all_map.get(tb_col);
	if( tc != null){
	    Object cmp_o = te.getModel().getValueAt(r_ix,tc.getModelIndex());
	    if(cmp_o != null){
		cmp = cmp_o.toString();
		cmp = Utils.getFirstToken(cmp, " :;\t\n");
	    }
	}

	return cmp;
    }


    /**
     * Builds an IN condition on "l." plus the key. Keys containing LOCUSID get unquoted values;
     * all others get quoted values. A null or empty list gives null. Under 1000 values, one IN
     * list is built; at 1000 or more, the values are split into IN lists of at most 1000, joined
     * by OR and wrapped in parentheses.
     */
    protected  String getWhereSql(String key,List al){
	if(al == null || al.size() < 1) {
	    return null;

	}
	int list_limit =1000;
	String wheresql ="";
	String quote = "'";
	if(key.indexOf("LOCUSID") !=-1){ quote = "";}
	key = "l." +key;
	StringBuilder idbuff = new StringBuilder(2000);
	int len = al.size();
	// Example: [a, b] with key NAME gives "l.NAME IN ( 'a', 'b')", because substring(1) drops only
	// the comma of the first separator.
	if( len < list_limit){
	    Iterator it = al.iterator();
	    while(it.hasNext()){
		String s = (String) it.next();
		idbuff.append(", ");
		idbuff.append(quote);
		idbuff.append(s);
		idbuff.append(quote);
	    }
	    wheresql = idbuff.toString();
	    if(wheresql.length() > 0){
		wheresql = wheresql.substring(1);
	    }
	    wheresql = key + " IN (" + wheresql + ")";
	    return wheresql;
	}
	// >list_limit
	String[] idarray = new String[len];
	Iterator it = al.iterator();
	int ix = 0;
	while(it.hasNext()){
	    String s = (String) it.next();    
	    idarray[ix]=s;
	    ix++;
	}
	int innum ;

	// count divides evenly into innum 	     
	if(len%list_limit == 0){
	    innum = len/list_limit;
	}
	else{
	    // count has a remainder, so increment inum by 1 
	    // to print out enough rows 
	    // for remaining items 
	    innum = (len/list_limit) + 1; 
	}
	int k = -1;// for list index 
	int to = 1;
	// j runs from 0 to innum-1; the first group opens with the key, and later groups open with OR.
	for (int j=0; j<=innum-to; j++) {
		if(j==0)  {   
		    // First time through inner for loop. 
		    idbuff.append(" "+key+" IN (");
		}
		else  {   
		    // second time through so + OR; for MULTIPLE NOTES  
		    idbuff .append(" OR "+key+" IN (");
		}
		// the last group ends at the remainder
		int kend;
		kend = list_limit*(j+1);
		// Only the last group can be short: for 2500 values, j=2 gives kend = 2000 + 500 = 2500.
		// When the count divides evenly, kend stays 1000*(j+1).
		if(j==innum-to){
		    kend = (len%list_limit == 0) ? 
			   kend:list_limit*j + len%list_limit;
		}
		for (k=list_limit*j; k<kend; k++) {
		    if (k==list_limit*j) {
			idbuff.append(quote);
			idbuff.append(idarray[k]);
			idbuff.append(quote);
		    } 
		    else  {  
			idbuff.append(", ");   
			idbuff.append(quote);  
			idbuff.append(idarray[k]);
			idbuff.append(quote);  
		    }  
		} //k loop

		idbuff.append(")");
	    }//for j
	    wheresql = idbuff.toString(); 
	    wheresql = "("+wheresql+")";
	    return wheresql;       
	}

	/**
	 * Stand-alone entry point. Shows a splash window, opens the main and pathway connections from
	 * the parsed arguments, builds the shared ConnectionHandler with temporary-connection mode on,
	 * and opens the toxicant library window, which exits the JVM on close. Any failure is shown in
	 * a dialog, and the splash window closes either way.
	 */
	public static void main(String args[]) {
	    Window splash_win = Utils.showModelessMessageWindow(null,"Starting NCTR Liver Cancer  Database (NCTRlcdb) ...");

	    LibraryConnection libCon = new LibraryConnection(args);
	    // Set before the handler is built, because it is passed in twice and the constructor reads
	    // it back from the handler.
	    useTemporaryConnectionsOnly = true;
	    try { 
		Connection sharedConn = getNewConnection(libCon.getConnStr());
		Connection sharedPathwayConn = getNewPathwayConnection(libCon.getPathwayConnStr());

		conn_handler = new ConnectionHandler(sharedConn, sharedPathwayConn,
			null, args[0], libCon.getConnStr(), libCon.getPathwayConnStr(),
			null, libCon.getPathartServerURL(),LibraryConnection.getUserDirTableName()
			,useTemporaryConnectionsOnly, useTemporaryConnectionsOnly);

		new TableAction4NCTRlcd(true, conn_handler,TableAction4NCTRlcd.TOXICANT_LIB);
	    } catch (Exception e) {
		    JOptionPane.showMessageDialog(null,
                    "Sql loading error " + e.getMessage(), "SQL Error",
                    JOptionPane.INFORMATION_MESSAGE);
		    e.printStackTrace();
	    }
	    splash_win.dispose();	
	}	

	/**
	 * For Oracle connections, prefetches 500 rows per round trip and runs one PL/SQL block. The
	 * block sets the numeric characters to ".," (dot as decimal, comma as group) and turns off the
	 * hash group-by parameter named in the printed message. Other drivers get the plain
	 * connection.
	 */
	public static Connection getNewConnection(String _connStr)
	throws SQLException {
	    Connection conn = DriverManager.getConnection(_connStr);
	    if (conn instanceof OracleConnection) {
		OracleConnection oconn = (OracleConnection) conn;
		oconn.setDefaultRowPrefetch(500);
		Statement stmt = null;
		try {
		    stmt = conn.createStatement();
		    stmt.executeUpdate("begin "
		    +"execute immediate 'ALTER SESSION SET NLS_NUMERIC_CHARACTERS = ''.,'''; "          
		    +"execute immediate 'ALTER SESSION SET \"_gby_hash_aggregation_enabled\" = FALSE'; "
		    + "end;");
		    System.out.println("Set session param disabling group by hash aggregation.");
		    stmt.close();
		} finally {
		    if (stmt != null)
			stmt.close();
		}
	    }
	    return conn;
	}
    
	/**
	 * Applies the same row prefetch as getNewConnection but no session settings.
	 */
	public static Connection getNewPathwayConnection(String _pathwayConnStr)
	throws SQLException {
	    Connection conn = DriverManager.getConnection(_pathwayConnStr);
	    if (conn instanceof OracleConnection) {
		OracleConnection oconn = (OracleConnection) conn;
		oconn.setDefaultRowPrefetch(500);
	    }
	    return conn;
	}



 /**
  * On a background thread, inserts one usage-history row and commits. The row holds the login
  * name, its upper-case form, the host's canonical name, the current time and the module name. It
  * uses the static conn_handler, not this instance's handler, and any exception is printed and
  * ignored.
  */
 protected void recordProgramLaunchAsync() {

     new Thread() {
       public void run() {
	      try {
		  String username = System.getProperty("user.name");
	          Connection con = conn_handler.getConnection();
		  Statement stmt = con.createStatement();
		  InetAddress users_address = InetAddress.getLocalHost();
		  String fq_hostname = users_address.getCanonicalHostName();  

	       // Text values are quote-escaped through Utils and concatenated into the statement; the
	       // timestamp is SQL text produced by Utils.sqlDateFromDateObject.
	       stmt.executeUpdate("INSERT INTO arraytrackv2.standalone_User_history"+
		    " (username_true, username_arraytrack, fq_hostname,run_datetime,moduleName)\n"+
 		    "VALUES('"
		    + Utils.escapeQuotes(username)
		    + "',"+"'"
		    + Utils.escapeQuotes(username.toUpperCase())
		    + "',"+"'"
		    + Utils.escapeQuotes(fq_hostname)
		    + "',"
		    + Utils.sqlDateFromDateObject(new java.util.Date())
		    +",'NCTRlcd')");		    
		  stmt.close();
		  con.commit();
	      }catch (Exception e) {
                  System.out.println(e.getMessage());
              }
	   } 
       }.start();

   
	}    

}
