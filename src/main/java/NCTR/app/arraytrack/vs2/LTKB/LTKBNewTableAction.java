/*
 * Builds a Swing window for browsing a database compound table and works through it. A search
 * panel on the left holds a structure sketch and name, formula and CAS fields, and these set
 * filter levels on a paged result table. Selecting a row loads that compound's structure into the
 * sketch and an HTML detail view below the table. Every button and combo routes to actionPerformed
 * by its action-command string. Structure and ID searches open a fresh connection, make it the
 * table's permanent connection, write ids into a scratch table and filter on that table. Column
 * order and visibility come from an ordered name/visibility list, which formatColHeadersVis
 * applies after each query, and the constructor stores itself in a static field that the dialogs
 * and the sketch reach through getSharedInstance.
 */
package NCTR.app.arraytrack.vs2.LTKB;

import NCTR.app.arraytrack.vs2.HelpAction;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.utilities.LTKBCompoundXML;
import NCTR.app.arraytrack.vs2.utilities.ResultViewerWeb;
import NCTR.compchem.SimilaritySearchBingo;
import NCTR.compchem.SubstructureSearchBingo;
import NCTR.compchem.kegg.compoundPathway.CompoundPathwayMap;
import NCTR.compchem.molsketch.ChemMolViewer;
import NCTR.compchem.molsketch.SMILESException;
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
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import oracle.jdbc.OracleConnection;

/**
 * Action class for prototype table app.
 */
@SuppressWarnings("serial")
public class LTKBNewTableAction extends AbstractAction implements
		ActionListener {
	/**
	 * Name of the system property read once, when the class loads, to set LTKB_APP_PROD.
	 */
	public static final String LTKB_APP_PROD_KEY = "LTKB.App.Prod";
	/**
	 * Defaults to "true" and is compared case-insensitively in three places with different tests.
	 * The substructure branch uses Bingo unless the value is "false". The similarity branch uses
	 * the sketch only when the value is "false". getDBObjectNameQualified adds the LTKB_ prefix
	 * unless the value is "true". A value such as "yes" therefore selects Bingo and also gets
	 * prefixed table names.
	 */
	public static String LTKB_APP_PROD = System.getProperty(LTKB_APP_PROD_KEY,
			"true");
	/**
	 * main reads this property only to print it; COMPOUND_TABLE reads the same literal key on its
	 * own.
	 */
	private static final String LTKB_DATABASE_MAINVIEW_KEY = "jnlp.ltkb.mainview";
	/**
	 * Set once by the constructor; connStr is handed to DriverManager on every getNewConnection
	 * call and to the table's ConnectAbility.
	 */
	private String schemaName;
	private String connStr;
    /**
     * Used for getNewPathwayConnection and passed to CompoundPathwayMap for the TableToPathway
     * action.
     */
    private String pathwayConnStr;
    private String pdfBaseUrl = null;
	/**
	 * Initial capacity for the column map and the check-box list in customizeTable; it does not
	 * limit the number of columns.
	 */
	private final static int MAX_COLUMN = 128;

	private JFrame inframe;
	/**
	 * Overwritten by every constructor call, so getSharedInstance returns the most recently built
	 * window, or null before any is built.
	 */
	private static LTKBNewTableAction ltkbDeskInstance = null;

	/**
	 * Obtained from ChemMolViewer.getChemMolViewer in buildSearchPanel; it holds the structure
	 * that searches read and that row selection writes.
	 */
	private ChemMolViewer sketch;

	/**
	 * Both boxes go into one ButtonGroup, so at most one is selected; subCk starts selected, which
	 * makes substructure the default structure search.
	 */
	private JCheckBox subCk;
	private JCheckBox simCk;

	private JPanel selectPanel;
	private JComboBox linkCombo;
	/**
	 * set_Linkto and openWebLink choose a branch by startsWith on these labels, so a renamed label
	 * must be renamed in both places.
	 */
	private String[] ltkbLinkComboItems = { "Wiki", "PubMed", "FDA Drug Label",
			"LiverTox", "UNII", "ATC", "DrugBank", "PubChem", "TGP", "KEGG",
			"MESH" };

	private JPanel searchPanel;
	/**
	 * After buildSpdScroller swaps them in, index 0 holds the current table's query button and
	 * index 1 its stop button.
	 */
	private JPanel bbb;// button
	private JButton queryButton;
	private JButton stopButton;
	private JComboBox nameOptCombo;
	private JComboBox molIdCombo;
	private JTextField cText;
	private JTextField oText;
	private JTextField hText;
	private JTextField nameValText;
	private JTextField weightVal2Text;
	private JTextField weightVal1Text;
	private JTextArea cmpPostArea;
	private JCheckBox gid_inresult_ck;
	private JButton customTableButton;

	/**
	 * Rows per page for the result table; the constructor sets it to 400 before buildSpdScroller
	 * reads it.
	 */
	private int pageSize;

	private TableEditScroller tableScrollerAll;
	/**
	 * The table that every search filters and relaunches; the queryFinished handler reassigns it
	 * to the table that has just finished querying.
	 */
	private TableEditLTKB resultSpd;
	/**
	 * Filter level used by "within result" ID searches. Each such search increments it first, so
	 * the first uses level 3, the next level 4, and so on, each stacking on the earlier levels.
	 * Clear empties every level but does not lower this counter.
	 */
	private int nextFilterLevel = 2;
	/**
	 * Maps header text to TableColumn and is filled once from the first table built. Its model
	 * indices let the row listeners read SMILES and LTKB_ID even while those columns are hidden.
	 */
	private Map<String, TableColumn> allColMap = null;
	/**
	 * Ordered (column, visible) pairs in COMPOUND_DEFAULT_COL order; formatColHeadersVis lays the
	 * columns out in this order.
	 */
	private LinkedList<Pair<String, Boolean>> allColVisMap = null;
	/**
	 * Columns to sort by initially, resolved to view indices in buildSpdScroller.
	 */
	private List<String> sortCols;

	/**
	 * The main view name; a value containing "NONFDA", as the default does, makes isNonFDAVersion
	 * true, which hides the prediction and customize controls.
	 */
	private static String COMPOUND_TABLE = System.getProperty(
			"jnlp.ltkb.mainview", "VW_COMPOUND_LTKB_NONFDA");
	private static final String COMPOUND_FINGERPRINT_TABLE = "COMPOUND_TOXICANT_FINGER_NEW";
	/**
	 * Similarity search writes scores here. The main query left-joins it on t.id = c.ltkb_id, so
	 * Similarity is null for any compound without a score.
	 */
	private static final String COMPOUND_TANIMOTO_TABLE = "COMPOUND_TANIMOTO";
	/**
	 * Scratch table that holds substructure hit ids; the filter selects its id column.
	 */
	private static final String SCRATCH_NUM_COMPOUND_IDS_TABLE = "SCRATCH_NUM_COMPOUND_IDS";
	/**
	 * Scratch table that holds the CAS numbers typed by the user; the CAS filter selects its
	 * geneid column.
	 */
	private static final String SCRATCH_CHAR_GENEIDS_TABLE = "SCRATCH_CHAR_GENEIDS";
	/**
	 * Table searched by the Bingo classes, using its LTKB_ID and SMILES columns.
	 */
	private static final String IDENTIFICATION_TABLE = "DRUGID";

    private final static String TGP_BASE_URL       ="http://toxico.nibio.go.jp/open-tggates/english/compound_search/screen2/compound?compound_id=";
    private final static String WIKI_BASE_URL      ="http://en.wikipedia.org/wiki/";
    /**
     * The ###COMPOUND_NAME### marker is swapped for the trimmed compound name by replaceFirst in
     * openWebLink.
     */
    private final static String PUBMED_BASE_URL    ="http://www.ncbi.nlm.nih.gov/pubmed/?term=###COMPOUND_NAME###+hepatotxicity";
	private final static String DAILYMED_BASE_URL  ="http://dailymed.nlm.nih.gov/dailymed/lookup.cfm?setid=";
	
	/**
	 * openWebLink replaces REPLACETERM with the trimmed MESH_ID value.
	 */
	private final static String MESH_BASE_URL      ="http://www.nlm.nih.gov/cgi/mesh/2014/MB_cgi?mode=&term=REPLACETERM&field=uid&exact=Find+Exact+Term";
	private final static String UNII_BASE_URL      ="http://fdasis.nlm.nih.gov/srs/srsdirect.jsp?regno=";
	private final static String KEGG_BASE_URL      ="http://www.kegg.jp/entry/";
	/**
	 * openWebLink replaces REPLACECODE with the first space-separated token of ATC_CODE.
	 */
	private final static String ATC_BASE_URL      ="http://www.whocc.no/atc_ddd_index/?code=REPLACECODE";

	/**
	 * The first four names are selected before "t.value as Similarity" and the rest after it, so
	 * the query's column order is LTKB_ID, COMPOUND_NAME, MOL_FORMULA, CASN, Similarity,
	 * DRUGBANK_ID, and so on. This order is also the display order kept in allColVisMap.
	 */
	private final static String[] COMPOUND_DEFAULT_COL = { "LTKB_ID",
		"COMPOUND_NAME", "MOL_FORMULA", "CASN", "DRUGBANK_ID", "ATC_CODE",  
		"VERIFIED_DILI_CONCERN", "DILI_CONCERN", "LABEL_SECTION",
		"SEVERITY_CLASS", "DILI_DESCRIPTION", "GREENE_ANNOTATION",
		"XU_ANNOTATION", "OBRIEN_ANNOTATION", "SUZUKI_ANNOTATION",
		"GUO_ANNOTATION", "SAKATIS_ANNOTATION", "PUBCHEM_CID", "MESH_ID",
		"UNII_ID", "KEGG_ID", "SMILES", "VER_DISP",  "BIOCHEM_PATTERN",
		"ALOGP", "MOL_WEIGHT", "TOXCASTII_960", "TOX21_ID",
		"HUMANHEPEXP_JIE", "CELLUMEN_ALL", "HISTOTERMS_PUBMEDID", "CMAPII", 
		"TGP_ID", "TGP_VIVOLIVER", "TGP_VITROLIVER", "ICONIX_VIVOLIVER",
		"ICONIX_VITROLIVER", "DILIPS_SCORES", "DILIPS_STATUS",
		"DAILYDOSE_MG_PRD", "LOGP_PRED", "LOGP_AD", "QSAR_PRED", "QSAR_STATUS",
		"QSAR_AD", "LTKBBD_INDEX", "DRUGLABEL_SET_ID", "ALTER_VENDOR",
		"VENDOR_ID" };

	/**
	 * Hidden until the user changes them in customizeTable; names are matched case-insensitively
	 * against COMPOUND_DEFAULT_COL.
	 */
	private final static String[] COMPOUND_DEFAULT_HIDECOL = {
		"PUBCHEM_CID", "MESH_ID", "UNII_ID",
		"KEGG_ID", "SMILES", "BIOCHEM_PATTERN", "ALOGP", "MOL_WEIGHT",
		"TOXCASTII_960", "TOX21_ID", "HUMANHEPEXP_JIE", "CELLUMEN_ALL",
		"HISTOTERMS_PUBMEDID", "CMAPII", "TGP_ID", "TGP_VIVOLIVER",
		"TGP_VITROLIVER", "ICONIX_VIVOLIVER", "ICONIX_VITROLIVER",
		"DILIPS_SCORES", "DILIPS_STATUS", "DAILYDOSE_MG_PRD", "LOGP_PRED",
		"LOGP_AD", "QSAR_PRED", "QSAR_STATUS", "QSAR_AD", "LTKBBD_INDEX",
		"DRUGLABEL_SET_ID", "ALTER_VENDOR", "VENDOR_ID" };

	/**
	 * These columns cannot be unchecked in customizeTable. SIMILARITY's position here, index 3, is
	 * where formatColHeadersVis places that column.
	 */
	private final static String[] COMPOUND_IDENTIFIER_COL = { "LTKB_ID",
	"COMPOUND_NAME", "LTKBBD_INDEX", "SIMILARITY" };

	private final Color dark_blue = Color.blue.darker();
	private final Color dark_gray = Color.gray.darker();
	private final Color light_gray = Color.gray.brighter();

	/**
	 * Created lazily by getProgressDialog and kept for reuse.
	 */
	private ProgressDialog prog_dlg;

	/**
	 * HTML view under the table, filled by openSingleCompoundHTML whenever a row is released.
	 */
	private ResultViewerWeb ltkb_resultPanel_web;

	public static final String TOXICANT_LIB     = "tox";
	public static final String PREDICTION_LIB   = "prediction";
	/**
	 * Also the action command of the DILIScore button, matched as the literal "DILIScore" in
	 * actionPerformed.
	 */
	public static final String DILISCORE_LIB    = "DILIScore";

	// Exit mode
	public static final String EXIT_ON_CLOSE         = "exit";
	/**
	 * Only EXIT_ON_CLOSE is compared in the close handler; any other string leaves just the
	 * frame's DISPOSE_ON_CLOSE behaviour.
	 */
	public static final String DO_NOTHING_ON_CLOSE   = "noexit";
	private static final long serialVersionUID 		 = 1;

	/**
	 * Convenience constructor whose window ends the JVM when it is closed.
	 */
	public LTKBNewTableAction(String schemaName, String connStr,
			String pathwayConnStr, String pdfBaseUrl) {
		this(schemaName, connStr, pathwayConnStr, pdfBaseUrl, EXIT_ON_CLOSE);
	}

	/**
	 * Builds and shows the whole window. The order matters: the table is built before the select
	 * panel, so the query and stop buttons already exist when buildSelectPanel adds them.
	 */
	public LTKBNewTableAction(String schemaName, String connStr,
			String pathwayConnStr, String pdfBaseUrl, final String on_close) {

		super();
		this.schemaName = schemaName;
		this.connStr = connStr;
		this.pathwayConnStr = pathwayConnStr;
		this.pdfBaseUrl = pdfBaseUrl;
		// Set before buildSearchPanel runs, because that method registers getSharedInstance() as
		// the sketch's listener.
		ltkbDeskInstance = this;
		System.out.println("this.connStr=" + this.connStr);

		// if not developer launch, record program launch to database table
		// arraytrackv2.standalone_User_history

		if (!isUserLTKBDeveloper()) {
			// Runs on its own thread, so building the window does not wait for the insert.
			recordProgramLaunchAsync();
		}

		inframe = new JFrame();
		inframe.setIconImage(ImageIcons.getToxIcon().getImage());
		// With EXIT_ON_CLOSE, closing the window calls System.exit; otherwise only
		// DISPOSE_ON_CLOSE, set below, applies.
		inframe.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				if (on_close.equals(EXIT_ON_CLOSE)) {
					System.exit(0);
				}
			}
		});

		String title;

		title = "LTKB New Library";
		// Must be set before buildSpdScroller, which passes it to setPageSize.
		pageSize = 400;

		inframe.setTitle(title);
		// Default sort by LTKB_ID, resolved to a column index inside buildSpdScroller.
		sortCols = Arrays.asList(new String[] { "LTKB_ID" });

		// Passing true starts the first query immediately; while this runs bbb is still null, so
		// the button swap inside is skipped.
		tableScrollerAll = buildSpdScroller(generateSqlForCmpTox(), true);
		buildSelectPanel();
		buildSearchPanel();

		JPanel resultPanel = new JPanel();
		resultPanel.setLayout(new BorderLayout());
		resultPanel.add(selectPanel, BorderLayout.NORTH);

		JTabbedPane dataTabPane = new JTabbedPane();
		JSplitPane rightPanel = new JSplitPane();
		rightPanel.setBorder(null);
		rightPanel.setOrientation(JSplitPane.VERTICAL_SPLIT);
		rightPanel.setLeftComponent(resultPanel);
		ltkb_resultPanel_web = new ResultViewerWeb("text/html", null);
		rightPanel.setRightComponent(ltkb_resultPanel_web);
		rightPanel.setDividerLocation(400);

		// tableScrollerAll is null after an SQLException in buildSpdScroller; in that case no tab
		// is added and resultSpd stays null.
		if (tableScrollerAll != null) {
			dataTabPane.addTab("All Data", null, tableScrollerAll,
					"ALL LTKB data ");
			dataTabPane.addChangeListener(new TabChangeListener());
			resultPanel.add(dataTabPane, BorderLayout.CENTER);
			// The initial result table; the queryFinished handler may reassign it later.
			resultSpd = (TableEditLTKB) tableScrollerAll.getTable();
		}

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				searchPanel, rightPanel);

		inframe.getContentPane().setLayout(new BorderLayout());
		inframe.getContentPane().add(splitPane, BorderLayout.CENTER);
		inframe.setLocation(100, 100);
		inframe.setSize(new Dimension(900, 700));
		inframe.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		inframe.setVisible(true);
	}

	/**
	 * Returns the most recently constructed instance, or null if none has been constructed yet.
	 */
	public static LTKBNewTableAction getSharedInstance() {
		return ltkbDeskInstance;
	}

	public JFrame getDesktop() {
		return inframe;
	}

	/**
	 * Builds the upper strip above the table: the More Info, Prediction, DILIScore and link
	 * controls, then the table's query and stop buttons, the Customize button and Help.
	 */
	private void buildSelectPanel() {

		
	    selectPanel = new JPanel();
		selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));
		
		
		// make more button
		JButton moreinfoGoButton = new JButton("More Info...");
		moreinfoGoButton.setActionCommand("MoreGo");
		moreinfoGoButton.addActionListener(this);
		JPanel morePanel = new JPanel();
		morePanel.setBorder(new TitledBorder(BorderFactory
				.createLineBorder(light_gray)));
		morePanel.add(moreinfoGoButton);

		JLabel linkLabel = new JLabel("Link To  ...");
		linkCombo = new JComboBox();
		// The placeholder at index 0 matches no branch in set_Linkto, so choosing it opens
		// nothing.
		linkCombo.addItem("Select one --");
		for (int i = 0; i < ltkbLinkComboItems.length; i++) {
			linkCombo.addItem(ltkbLinkComboItems[i]);
		}

		// The combo and the Go button share the LinkGo command, so picking an entry opens its link
		// at once and Go opens it again.
		linkCombo.setActionCommand("LinkGo");
		linkCombo.addActionListener(this);

		JButton linkGoButton = new JButton("Go");
		linkGoButton.setActionCommand("LinkGo");
		linkGoButton.addActionListener(this);

		JPanel linkPanel = new JPanel();
		linkPanel.setBorder(new TitledBorder(BorderFactory
				.createLineBorder(light_gray)));

		linkPanel.add(linkLabel);
		linkPanel.add(linkCombo);
		linkPanel.add(linkGoButton);

		
		//Make predict button
		JButton predictGoButton = new JButton("Prediction");
		predictGoButton.setActionCommand("Predict");
		predictGoButton.addActionListener(this);
		JPanel predictPanel = new JPanel();
		predictPanel.setBorder(new TitledBorder(BorderFactory
				.createLineBorder(light_gray)));
		predictPanel.add(predictGoButton);

		
		//Make DILIScore button
		JButton diliScoreGoButton = new JButton("DILIScore");
		diliScoreGoButton.setActionCommand(DILISCORE_LIB);
		diliScoreGoButton.addActionListener(this);
		JPanel diliScorePanel = new JPanel();
		diliScorePanel.setBorder(new TitledBorder(BorderFactory
				.createLineBorder(light_gray)));
		diliScorePanel.add(diliScoreGoButton);

		JPanel ppp = new JPanel();
		ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
		ppp.add(Box.createHorizontalStrut(10));
		
		// The Prediction panel is shown only when the main view name lacks "NONFDA".
		if(!isNonFDAVersion()) {
			ppp.add(predictPanel);
			ppp.add(Box.createHorizontalStrut(20));
		}		
		
		ppp.add(diliScorePanel);
		ppp.add(Box.createHorizontalStrut(10));
		ppp.add(linkPanel);
		ppp.add(Box.createHorizontalStrut(10));

		bbb = new JPanel();
		// queryButton is set by the earlier buildSpdScroller call; it stays null only when that
		// call failed.
		if (queryButton == null) {
			System.out.println(" query button is null");
		} else {
			bbb.add(queryButton);
			bbb.add(stopButton);
		}

		JButton geneLibButton = new JButton("Genes ...",
				ImageIcons.getProteinIcon());
		geneLibButton.setActionCommand("Gene_Library");
		geneLibButton.addActionListener(this);

		customTableButton = new JButton("Customize Table");
		customTableButton.setActionCommand("CustomizeTable");
		customTableButton.addActionListener(this);

		if(!isNonFDAVersion()) 
			bbb.add(customTableButton);

		
		// help
		JButton helpButton = new JButton("Help", ImageIcons.getHelpIcon());
		// The help button is handled by HelpAction directly and never reaches actionPerformed.
		HelpAction help = new HelpAction("About Library");
		helpButton.setActionCommand("ltkb_help");
		helpButton.addActionListener(help);
		bbb.add(new JSeparator(SwingConstants.HORIZONTAL));
		bbb.add(new JSeparator(SwingConstants.HORIZONTAL));
		bbb.add(new JSeparator(SwingConstants.HORIZONTAL));
		bbb.add(new JSeparator(SwingConstants.HORIZONTAL));
		bbb.add(helpButton);

		selectPanel.add(Box.createVerticalStrut(10));
		selectPanel.add(ppp);
		selectPanel.add(bbb);
	}

	/**
	 * Builds the left search column: the sketch with its substructure/similarity choice and
	 * Structure Search button, then the name, formula and CAS-id fields with the Search and Clear
	 * buttons.
	 */
	private void buildSearchPanel() {
		final JPanel chem_row = new JPanel();
		chem_row.setBorder(new TitledBorder(BorderFactory
				.createLineBorder(dark_blue), "Compound Structure"));
		sketch = ChemMolViewer.getChemMolViewer();
		// Action events from the sketch, such as Reset_Structure, are sent to this class's
		// actionPerformed.
		sketch.set_ActionListener(LTKBNewTableAction.getSharedInstance());

		JPanel ck_panel = new JPanel();
		ButtonGroup bg = new ButtonGroup();
		subCk = new JCheckBox("substructure", true);
		simCk = new JCheckBox("similarity");
		bg.add(subCk);
		bg.add(simCk);
		ck_panel.add(subCk);
		ck_panel.add(simCk);

		JButton ss_button = new JButton("Structure Search");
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

		nameOptCombo = new JComboBox(new String[] { "contains", "like", "=",
				"==" });
		nameValText = new JTextField(6);
		JPanel name_row = new JPanel();
		name_row.setBorder(new TitledBorder(BorderFactory
				.createLineBorder(dark_gray), "Name"));
		name_row.add(nameOptCombo);
		name_row.add(nameValText);

		weightVal1Text = new JTextField(5);
		weightVal2Text = new JTextField(5);
		JPanel weight_row = new JPanel();
		weight_row.setBorder(new TitledBorder(BorderFactory
				.createLineBorder(dark_gray), "Mol. Weight Range"));
		weight_row.add(weightVal1Text);
		weight_row.add(new JLabel("-"));
		weight_row.add(weightVal2Text);

		// Element counts used by SearchID; each count becomes a LIKE pattern on MOL_FORMULA.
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
		formula_row.setBorder(new TitledBorder(BorderFactory
				.createLineBorder(dark_gray), "Formula"));
		formula_row.add(formula_value_panel);

		// The only option; SearchID builds a CAS filter only when this item is selected.
		molIdCombo = new JComboBox(new String[] { "CAS_Number" });
		JPanel id_cmb = new JPanel();
		id_cmb.add(molIdCombo);
		// Free text of CAS numbers, split into a set by Utils.getSetFromString during SearchID.
		cmpPostArea = new JTextArea();
		cmpPostArea.setLineWrap(true);
		cmpPostArea.setWrapStyleWord(true);

		JScrollPane postScrollPane = new JScrollPane(cmpPostArea);
		postScrollPane
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		postScrollPane.setPreferredSize(new Dimension(200, 100));
		postScrollPane.setMinimumSize(new Dimension(100, 100));

		JPanel molecule_id_row = new JPanel();
		molecule_id_row.setLayout(new BoxLayout(molecule_id_row,
				BoxLayout.Y_AXIS));
		molecule_id_row.setBorder(new TitledBorder(BorderFactory
				.createLineBorder(dark_gray), "Mol. ID"));
		molecule_id_row.add(id_cmb);
		molecule_id_row.add(postScrollPane);

		JButton searchIDButton = new JButton("Search");
		searchIDButton.setBackground(UIManager.getColor("Button.background"));
		searchIDButton.setActionCommand("SearchID");
		searchIDButton.addActionListener(this);
		JPanel s_p = new JPanel();
		s_p.add(searchIDButton);
		// When checked, an ID search stacks a new filter level instead of replacing level 2.
		gid_inresult_ck = new JCheckBox(" within result");
		s_p.add(gid_inresult_ck);
		JButton clearButton = new JButton(" Clear ");
		clearButton.setBackground(UIManager.getColor("Button.background"));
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

		JPanel p8 = new JPanel();
		p8.setLayout(new FlowLayout());
		p8.add(s_p);
		JPanel p9 = new JPanel();
		p9.setLayout(new FlowLayout());
		p9.add(c_p);

		JPanel other_row = new JPanel();
		other_row.setBorder(new TitledBorder(BorderFactory
				.createLineBorder(dark_blue), "Compound Fields"));
		other_row.setLayout(new BoxLayout(other_row, BoxLayout.Y_AXIS));
		other_row.add(p2);
		other_row.add(p4);
		other_row.add(p5);
		other_row.add(p8);
		other_row.add(p9);

		JSplitPane split_pane = new JSplitPane(SwingConstants.HORIZONTAL,
				chem_row, other_row);
		final JScrollPane jspp = new JScrollPane(split_pane);
		searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		searchPanel.add(jspp, BorderLayout.CENTER);

		searchPanel.setMinimumSize(new Dimension(230, 200));
		searchPanel.setMaximumSize(new Dimension(250, 800));

	}

	/**
	 * Builds a paged TableEditLTKB for sql_str and wires it to this window. The steps are:
	 * replacing the query button handler, setting cursor and auto-select listeners, setting the
	 * row-release listener that loads the sketch and HTML, setting the sort, and optionally
	 * launching the query. On SQLException it shows a dialog and returns null.
	 */
	private TableEditScroller buildSpdScroller(String sql_str,
			boolean launch_query) {
		System.out.println("sql_str=" + sql_str);
		System.out.println("conn_str=" + this.connStr);

		try {

			final TableEditLTKB te = new TableEditLTKB(sql_str, "LTKB New Lib",
					new ConnectAbility(null, this.connStr));
			
			final TableEditScroller table_scroller = new TableEditScroller(te);
			te.setPageSize(pageSize);
			te.setShouldCountTotalRecordsInResultSet(true);
			te.setColumnSizer(new FixWidthColumnSizer());
			te.setSmartSizeColumns(true);

			// Filled only once, so tables built later reuse the TableColumn objects and model
			// indices of the first table.
			if (allColMap == null) {
				allColMap = new HashMap<String, TableColumn>(MAX_COLUMN);
				setAllColMap(allColMap, te);
			}
			// Built once with the default hidden columns; customizeTable rebuilds it in place
			// later.
			if (allColVisMap == null) {
				allColVisMap = new LinkedList<Pair<String, Boolean>>();
				List<String> hide_cols = new ArrayList<String>();
				for (String col : COMPOUND_DEFAULT_HIDECOL) {
					hide_cols.add(col);
				}
				setAllColVisMap(allColVisMap, hide_cols);
			}

			// The toolbar's first component is taken as the query button and its second as the
			// stop button.
			JToolBar bar = te.getToolBar();
			stopButton = (JButton) bar.getComponentAtIndex(1);
			queryButton = (JButton) bar.getComponentAtIndex(0);
			// Replaces the first listener with a wrapper. When the sketch gives an empty
			// (non-null) SMILES and every text field is blank, it clears filter level 2 before
			// delegating to the table's own handler, so the query returns rows without the last
			// structure or ID filter. Filters on other levels stay in place, and a null SMILES
			// skips the clearing.
			ActionListener[] al = queryButton.getActionListeners();
			queryButton.removeActionListener(al[0]);
			queryButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					String smiles = sketch.getSMILES();
					String name = nameValText.getText().trim();
					String c_val = cText.getText().trim();
					String h_val = hText.getText().trim();
					String o_val = oText.getText().trim();
					String id_text = cmpPostArea.getText().trim();
					if (smiles != null && smiles.length() == 0
							&& name.length() == 0 && c_val.length() == 0
							&& h_val.length() == 0 && o_val.length() == 0
							&& id_text.length() == 0) {
						if (te != null) {
							te.setFilter(2, null);
						}
					}
					te.actionPerformed(ae);
				}
			});

			// Null on the first call. On later calls the previous table's buttons at positions 0
			// and 1 are removed and this table's query and stop buttons are put back in the same
			// order.
			if (bbb != null) {
				bbb.remove(1);
				bbb.remove(0);
				bbb.add(stopButton, 0);
				bbb.add(queryButton, 0);
				bbb.repaint();
			}

			te.addQueryListener(new QueryListener() {
				public void queryStarted(QueryEvent qe) {
					// The wait cursor set here is reset in the failed, interrupted and finished
					// callbacks.
					inframe.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}

				public void queryFailed(QueryEvent qe) {
					inframe.setCursor(Cursor.getDefaultCursor());
				}

				public void queryInterrupted(QueryEvent qe) {
					inframe.setCursor(Cursor.getDefaultCursor());
				}

				public void queryFinished(QueryEvent qe) {
					System.out.println(" query is finished!!!");
					inframe.setCursor(Cursor.getDefaultCursor());
					// Deferred to the event thread, where it applies the column layout to the
					// finished table and auto-selects row index 1.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							resultSpd = (TableEditLTKB) te;
							formatColHeadersVis();
							// Row index 1 is used, so this needs at least two rows; otherwise the
							// sketch is cleared so it does not show a structure from an older
							// result.
							if (te.getRowCount() > 1) {
								Rectangle rec = te.getCellRect(1, 1, false);
								try {
									te.setRowSelectionInterval(1, 1);

									// synthetic release so the listeners show the selected compound
									MouseEvent me = new MouseEvent(te,
											0, 0, 0,
											rec.x + 1, rec.y + 1, 1, false);
									// The synthetic release also reaches the row listener added
									// below, which loads that row's structure and HTML; it is
									// skipped while cell (1,1) has no raw value.
									for (MouseListener ml : te
											.getMouseListeners()) {
										System.out.println(" mouse click called!!!");
										if (te.getRawValueAt(1, 1) != null) {
											ml.mouseReleased(me);
										}
									}
								} catch (Exception e) {
									System.out
											.println("First row selected but no focus there.");
								}
							} else {
								try {
									sketch.setSMILES(null);
									sketch.setModel();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});

				}

				public void recordCountingFinished(QueryEvent qe) {

				}
			});
			// Loads the released row's structure into the sketch and its HTML into the lower
			// panel. Columns are read by model index from allColMap, so it works even when SMILES
			// is hidden. Query-by-example rows, insert rows and the no-selection case (-1) are
			// ignored.
			te.addMouseListener(
							new MouseAdapter(){
							    @Override
							    public void mouseReleased(MouseEvent e) {
							    	int r_ix = te.getSelectedRow();
									if (r_ix!=-1 && !te.isQbeRow(r_ix) && !te.isInsertRow(r_ix)) {										
										int smile_col_ix = allColMap.get ( "SMILES" ).getModelIndex();
									    int ltkbid_col_ix = allColMap.get ( "LTKB_ID" ).getModelIndex();
										Object smile_o = te.getModel().getValueAt(r_ix, smile_col_ix);
										Object ltkbid_o = te.getModel().getValueAt(r_ix, ltkbid_col_ix);
										String smiles = smile_o == null ? null : smile_o.toString();
										String ltkbid = ltkbid_o.toString();
										try {
										    // A null SMILES empties the sketch, but the HTML for
										    // the LTKB_ID is still shown.
										    if ( smile_o != null ) {
												sketch.setSMILES( ltkbid, smiles ) ;
												sketch.setModel();										
										    } else {
												sketch.setSMILES( null ) ;
												sketch.setModel();
										    }
											// Show the single compound HTML in the result panel
											openSingleCompoundHTML( ltkbid_o == null ? null : ltkbid_o.toString());
										} catch (SQLException e1) {
											e1.printStackTrace();
										} catch (SMILESException smex) {
											smex.printStackTrace();
											System.out.println("The SMILES " + smex.SMILES
													+ " cannot be loaded correctly. \n"
													+ smex.source_exception.getMessage()) ;
											try {
												sketch.setSMILES(null);
												sketch.setModel();
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									}
								}
							}
			);

			

			// Columns are added in order until the first name missing from the table; with the
			// default ["LTKB_ID"] this gives one sort index.
			if (sortCols != null) {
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

			return table_scroller;
		} catch (SQLException sqle) {
			JOptionPane.showMessageDialog(inframe,
					"sql loading error " + sqle.getMessage(), "SQL Error",
					JOptionPane.INFORMATION_MESSAGE);
		}
		return null;
	}

	/**
	 * Builds the default query with no option.
	 */
	private String generateSqlForCmpTox() {
		return generateSqlForCmpTox(null);
	}

	/**
	 * Builds the select over the main view joined to the similarity table. For example it produces
	 * "SELECT c.LTKB_ID, c.COMPOUND_NAME, c.MOL_FORMULA, c.CASN, t.value as Similarity,
	 * c.DRUGBANK_ID, … FROM <schema>.<view> c LEFT OUTER JOIN <schema>.COMPOUND_TANIMOTO t ON t.id
	 * = c.ltkb_id". The aliases c and t are relied on by every filter string in actionPerformed.
	 */
	private String generateSqlForCmpTox(String option) {
		String sql = "SELECT c." + COMPOUND_DEFAULT_COL[0] + ", c."
				+ COMPOUND_DEFAULT_COL[1] + ", c." + COMPOUND_DEFAULT_COL[2]
				+ ", c." + COMPOUND_DEFAULT_COL[3]
				+ ", t.value as Similarity";

		for (int i = 4; i < COMPOUND_DEFAULT_COL.length; i++) {
			sql += ", c." + COMPOUND_DEFAULT_COL[i];
		}
		String join = " LEFT OUTER JOIN " + getDBObjectNameQualified ( COMPOUND_TANIMOTO_TABLE )
				+ " t ON t.id = c.ltkb_id ";

		sql += " FROM " + getDBObjectNameQualified ( COMPOUND_TABLE )  + " c " + join;
		System.out.println("COMPOUND_TABLE=" + COMPOUND_TABLE);
		return sql;
	}

	/**
	 * Keys each column by its header text. It walks from the last view column down, so if two
	 * headers are equal the column with the lower index is kept.
	 */
	private void setAllColMap(Map<String, TableColumn> map, TableEdit te) {
		TableColumnModel col_model = (TableColumnModel) te.getColumnModel();
		for (int cix = col_model.getColumnCount() - 1; cix >= 0; cix--) {
			TableColumn tab_col = (TableColumn) col_model.getColumn(cix);
			String col_header = col_model.getColumn(cix).getHeaderValue()
					.toString();
			map.put(col_header, tab_col);
		}
	}

	/**
	 * Clears the list and refills it in COMPOUND_DEFAULT_COL order. A column is hidden when any
	 * entry of hideCols equals it ignoring case. SIMILARITY is not in that array, so this list
	 * never hides it.
	 */
	private void setAllColVisMap(LinkedList<Pair<String, Boolean>> map,
			List<String> hideCols) {
		map.clear();
		for (int i = 0; i < COMPOUND_DEFAULT_COL.length; i++) {
			String col_name = COMPOUND_DEFAULT_COL[i];
			boolean vis = true;
			for (String col_hide : hideCols) {
				if (col_name.equalsIgnoreCase(col_hide)) {
					vis = false;
				}
			}
			map.add(new Pair<String, Boolean>(col_name, vis));
		}
	}

	/** For specific order of column display */
	public SortedMap<String, TableColumn> sortAllColMap(
			Map<String, TableColumn> map) {
		// TreeMap orders keys by case-sensitive String order, which gives the alphabetical
		// check-box grid in customizeTable.
		SortedMap<String, TableColumn> smap = new TreeMap<String, TableColumn>();
		smap.putAll(map);
		return smap;
	}

	/**
	 * Case-insensitive match against COMPOUND_IDENTIFIER_COL.
	 */
	private boolean isIdentifierCol(String col_name) {
		for (String s : COMPOUND_IDENTIFIER_COL) {
			if (col_name.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/** Return a string like "c.ltkb_id=23 or c.ltkb_id=11" */
	public String getString(String[] ids) {
		// A null array gives null; an empty array throws ArrayIndexOutOfBoundsException at ids[0].
		// Ids are concatenated as given.
		if (ids == null) {
			return null;
		}
		String query = "c.ltkb_id=" + ids[0];
		for (int i = 1; i < ids.length; i++) {
			query += " or c.ltkb_id=" + ids[i];
		}
		return query;
	}

	/**
	 * actionPerformed
	 * 
	 * @param ActionEvent
	 *            ae
	 * @return void
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Dispatches on the action command string; unknown commands fall through every branch and
		// do nothing.
		if (ae == null) {
			return;
		}
		String action = ae.getActionCommand();
		// Clear empties the search fields and the sketch (the weight fields are untouched),
		// removes every filter level, and requeries so the full table shows.
		if (action.equals("Clear")) {
			cText.setText("");
			oText.setText("");
			hText.setText("");
			nameValText.setText("");
			cmpPostArea.setText("");
			try {
				sketch.setSMILES(null);
				sketch.setModel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			clearAllFilters ();
			resultSpd.launchQuery();
		} else if (action.equals("SearchStructure")) {
			// Structure search. The new connection becomes the table's permanent connection, and
			// the old one is closed first. Scratch rows inserted through conn with autocommit off
			// are therefore visible to the table's query, which runs on the same connection.
			try {
				Connection conn = getNewConnection();
				conn.setAutoCommit(false);
				if (resultSpd.getConnectAbility().getPermanentConnection() != null) {
					tryClose (resultSpd.getConnectAbility()
							.getPermanentConnection());
				}
				resultSpd.getConnectAbility().setPermanentConnection(conn);
				String[] ids = null;
				// Goes through getColumnValue, so it throws unless exactly one data row is
				// selected; the catch below shows that message in a dialog.
				String smiles = getSMILES_for_Viewer();
				if (subCk.isSelected()) {
					inframe.setCursor(Cursor
							.getPredefinedCursor (Cursor.WAIT_CURSOR));
					// Any value of LTKB_APP_PROD except "false" uses the Bingo search against the
					// identification table.
					if (!LTKB_APP_PROD.equalsIgnoreCase("false")) {
						SubstructureSearchBingo subbingo = new SubstructureSearchBingo(
								conn, "LTKB_ID",
								getDBObjectNameQualified ( IDENTIFICATION_TABLE ), "SMILES",
								smiles);
						Object[] objects = subbingo.search();

						ids = new String[objects.length];
						for (int i = 0; i < objects.length; i++) {
							ids[i] = objects[i].toString();
						}
					} else {
						ids = sketch.subStructureSearch(conn, schemaName,
								"COMPOUND_TOXICANT_FINGER_NEW");
					}

					// The hits replace filter level 2. For example, 3 hits are labelled "structure
					// search (3 id's)".
					if (ids != null) {
						String temp_table = getDBObjectNameQualified ( SCRATCH_NUM_COMPOUND_IDS_TABLE );
						Utils.insertIntoTempTable(temp_table, ids, conn);
						String filter = " c.ltkb_id in (select id from "
								+ temp_table + " )";
						resultSpd.setFilter(2, filter, "structure search ("
								+ ids.length + " id's)");
						resultSpd.launchQuery();
					} else {

						System.out
								.println("null ids array returned from substructure search");
					}
				} else if (simCk.isSelected()) {
					inframe.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					if (LTKB_APP_PROD.equalsIgnoreCase("false")) {
						sketch.SimilaritySearch(conn, schemaName,
								"COMPOUND_TOXICANT_FINGER_NEW");
					} else {

						SimilaritySearchBingo
								.simSearch(
										conn,
										getDBObjectNameQualified ( COMPOUND_TANIMOTO_TABLE ),
										getDBObjectNameQualified ( IDENTIFICATION_TABLE ),
										"LTKB_ID", "SMILES", smiles);
					}
					resultSpd.setOrderByColumns (new int[] { 3 },
							new boolean[1]);
					resultSpd.setFilter(2, "t.value is not null",
							"similarity measure not null");
					resultSpd.launchQuery();
				}
				inframe.setCursor(Cursor
						.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			} catch (SQLException se) {
				System.out.println("Sql Error: " + se.getMessage());
				se.printStackTrace();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(inframe, e.getMessage(),
						"Select Record", JOptionPane.OK_OPTION);
			}
		} else if (action.equals("Reset_Structure")){
			System.out.println("ChemMolViewer clear.....");
			TableEditLTKB te = this.resultSpd;
			int r_ix = te.getSelectedRow();
			if (r_ix!=-1 && !te.isQbeRow(r_ix) && !te.isInsertRow(r_ix)) {										
				int smile_col_ix = allColMap.get ( "SMILES" ).getModelIndex();
			    int ltkbid_col_ix = allColMap.get ( "LTKB_ID" ).getModelIndex();
				Object smile_o = te.getModel().getValueAt(r_ix, smile_col_ix);
				Object ltkbid_o = te.getModel().getValueAt(r_ix, ltkbid_col_ix);
				String smiles = smile_o.toString();
				String ltkbid = ltkbid_o.toString();
				try {
					sketch.reset_SMILES ( ltkbid, smiles ) ;
					sketch.setModel();										
				} catch (SMILESException smex) {
					smex.printStackTrace();
					System.out.println("The SMILES " + smex.SMILES
							+ " cannot be loaded correctly. \n"
							+ smex.source_exception.getMessage()) ;
					try {
						sketch.setSMILES(null);
						sketch.setModel();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {

			// ID and field search. A new permanent connection is installed as in the structure
			// search, even when the early return below then skips the search.
			if (action.equals("SearchID")) {
				try {
					Connection conn = getNewConnection();
					conn.setAutoCommit(false);
					if (resultSpd.getConnectAbility().getPermanentConnection() != null) {
						tryClose (resultSpd.getConnectAbility()
								.getPermanentConnection());
					}
					resultSpd.getConnectAbility().setPermanentConnection(conn);

					String name = nameValText.getText().trim();
					String c_val = cText.getText().trim();
					String h_val = hText.getText().trim();
					String o_val = oText.getText().trim();
					String id_type = molIdCombo.getSelectedItem().toString();
					String id_text = cmpPostArea.getText().trim();
					if (name.length() == 0 && c_val.length() == 0
							&& h_val.length() == 0 && o_val.length() == 0
							&& id_text.length() == 0) {
						return;
					}

					// Every condition starts with " AND ", and the first four characters are cut
					// off later.
					String filter = "";
					if (name.length() > 0) {
						// Single quotes are doubled before the name goes into the literal. For
						// example "asp" gives " AND ( UPPER(c.COMPOUND_NAME) like '%ASP%' ) ".
						filter += " AND ( UPPER(c.COMPOUND_NAME) like '%"
								+ name.toUpperCase().replace("'", "''") + "%' ) ";
					}
					if (id_type.equals("CAS_Number") && id_text.length() > 0) {
						// The CAS set goes into the scratch table through conn, and the filter
						// tests c.CASN against its geneid column.
						Set<String> search_set = Utils.getSetFromString(id_text);
						String tmp_table = getDBObjectNameQualified ( SCRATCH_CHAR_GENEIDS_TABLE );
						Utils.insertIntoTempTable(tmp_table, search_set, conn);
						String in_list = " select geneid from " + tmp_table;
						filter += " AND ( c.CASN in (" + in_list + ")  ) ";
					}
					// Only the formula part sets a description; name and CAS filters are passed
					// with a null description.
					String filter_descr = null;
					if (c_val.length() > 0 || h_val.length() > 0
							|| o_val.length() > 0) {
						StringBuilder formula_c_like_str = new StringBuilder();
						StringBuilder formula_h_like_str = new StringBuilder();
						StringBuilder formula_o_like_str = new StringBuilder();
						// Each count becomes a substring test. For example C=6 gives '%C6%', which
						// also matches formulas containing C16 or C60.
						if (c_val.length() > 0) {
							formula_c_like_str.append("%C");
							formula_c_like_str.append(c_val);
							formula_c_like_str.append('%');
							filter += " AND ( UPPER(c.MOL_FORMULA) like '"
									+ formula_c_like_str.toString().replace("'", "''") + "' ) ";
						}
						if (h_val.length() > 0) {
							formula_h_like_str.append("%H");
							formula_h_like_str.append(h_val);
							formula_h_like_str.append('%');
							filter += " AND ( UPPER(c.MOL_FORMULA) like '"
									+ formula_h_like_str.toString().replace("'", "''") + "' ) ";
						}
						if (o_val.length() > 0) {
							formula_o_like_str.append("%O");
							formula_o_like_str.append(o_val);
							formula_o_like_str.append('%');
							filter += " AND ( UPPER(c.MOL_FORMULA) like '"
									+ formula_o_like_str.toString().replace("'", "''") + "' ) ";
						}
						// For example C=6 and O=2 give "formula pattern matches %C6%%O2%", because
						// the empty H builder adds nothing.
						filter_descr = "formula pattern matches "
								+ formula_c_like_str.toString()
								+ formula_h_like_str.toString()
								+ formula_o_like_str.toString();
					}
					if (filter.length() > 0) {
						filter = filter.substring(4); // remove the leading
														// 'AND'

						if (gid_inresult_ck.isSelected()) {
							nextFilterLevel++;
							resultSpd.setFilter(nextFilterLevel, filter,
									filter_descr);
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
			} else {
				if (action.endsWith("_Library")) {
					// library actions are not handled here
				} else if (action.equals("TableToPathway")) {
					// Collects the CASN values through Utils.getListFromTableByCol and opens a
					// CompoundPathwayMap on the pathway connection when there is at least one.
					List<Object> cas_list = Utils.getListFromTableByCol("CASN",
							allColMap, resultSpd);
					if (cas_list != null && cas_list.size() > 0) {
						String[] cas = new String[cas_list.size()];
						for (int i = 0; i < cas_list.size(); i++) {
							cas[i] = cas_list.get(i).toString();
						}
						@SuppressWarnings("unused")
						CompoundPathwayMap cpmap = new CompoundPathwayMap(cas,
								pathwayConnStr);
					}
				} else if (action.equals("ExportTable")) {
					resultSpd.promptExportToFile();
				} else if (action.equals("CustomizeTable")) {
					customizeTable(allColMap, resultSpd);
				}
				// Others action
				else {
					if (action.equals("MoreGo")){
						
						// The More Info, Prediction and DILIScore dialogs are non-modal, owned by
						// the shared instance's frame, and given that instance.
						MoreInfoDlg mid = new MoreInfoDlg(getSharedInstance().getDesktop(), MoreInfoDlg.compound_title, false);
					    mid.set_LTKB_New(getSharedInstance());
						mid.setVisible(true);
					} else if (action.equals("Predict")){
						ModelSelDlg msd = new ModelSelDlg(getSharedInstance().getDesktop(), "Choose a Model", false);
					    msd.set_LTKB_New(getSharedInstance());
						msd.setVisible(true);
					}else if (action.equals("DILIScore")){
						
						DILIScoreDlg dsd = new DILIScoreDlg(getSharedInstance().getDesktop(), "DILIScore", false);
					    dsd.set_LTKB_New(getSharedInstance());
						dsd.setVisible(true);
					}else if (action.equals("LinkGo")) {
						set_Linkto();
					}

				}

			}

		}
	}

	/**
	 * Maps the chosen link label to the column whose selected-row value builds the URL;
	 * exceptions, such as no row or several rows selected, appear in a dialog.
	 */
	private void set_Linkto() {
		String cmd = this.linkCombo.getSelectedItem().toString();
		try {
			if (cmd.startsWith("Wiki")) {
				openWebLink(cmd, allColMap, resultSpd, "COMPOUND_NAME", false);
			} else if (cmd.startsWith("PubMed")) {
				openWebLink(cmd, allColMap, resultSpd, "COMPOUND_NAME", false);
			} else if (cmd.startsWith("FDA Drug Label")) {
				openWebLink(cmd, allColMap, resultSpd, "DRUGLABEL_SET_ID", false);
			} else if (cmd.startsWith("DrugBank")) {
				openWebLink(cmd, allColMap, resultSpd, "DRUGBANK_ID", false);
			} else if (cmd.startsWith("PubChem")) {
				openWebLink(cmd, allColMap, resultSpd, "PUBCHEM_CID", false);
			} else if (cmd.startsWith("LiverTox")) {
				openWebLink(cmd, allColMap, resultSpd, "COMPOUND_NAME", false);
			} else if (cmd.startsWith("Commercial")) {
				openWebLink(cmd, allColMap, resultSpd, "VENDOR_ID", false);
			} else if (cmd.startsWith("TGP")) {
				openWebLink(cmd, allColMap, resultSpd, "TGP_ID", false);
			} else if (cmd.startsWith("MESH")) {
				openWebLink(cmd, allColMap, resultSpd, "MESH_ID", false);
			} else if (cmd.startsWith("UNII")) {
				openWebLink(cmd, allColMap, resultSpd, "UNII_ID", false);
			} else if (cmd.startsWith("KEGG")) {
				openWebLink(cmd, allColMap, resultSpd, "KEGG_ID", false);
			} else if (cmd.startsWith("ATC")) {
				openWebLink(cmd, allColMap, resultSpd, "ATC_CODE", false);
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(inframe, ex.getMessage(),
					"Select Record", JOptionPane.OK_OPTION);
		}
	}

	/**
	 * Tries in order the sketch's SMILES stored for the selected LTKB_ID, then the sketch's
	 * current SMILES, then the row's SMILES column. Both getColumnValue calls require exactly one
	 * selected data row.
	 */
	private String getSMILES_for_Viewer() throws Exception {
		String chem_id = getColumnValue (allColMap, resultSpd , "LTKB_ID" );
		@SuppressWarnings("static-access")
		String smiles = sketch.getSMILES_By_ID ( chem_id ) == null?sketch.getSMILES():sketch.getSMILES_By_ID ( chem_id )	;
		if (smiles != null)
			return smiles;
				
		return getColumnValue (allColMap, resultSpd , "SMILES" );
	}

	/** Lets the user choose which columns are displayed */
	private void customizeTable(Map<String, TableColumn> all_map, TableEdit te) {
		// Shows one check box per known column, checked when the column is visible now; on OK the
		// unchecked names become the hidden set.
		final List<JCheckBox> listFieldCk = new ArrayList<JCheckBox>(MAX_COLUMN);
		final JPanel fields_panel = new JPanel();
		fields_panel.setLayout(new GridLayout(0, 3));

		Iterator<String> it = sortAllColMap(all_map).keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			// Any prefix up to the first '.' is dropped, so a key like "c.NAME" appears and is
			// looked up as "NAME".
			int ix = key.indexOf('.');
			if (ix != -1) {
				key = key.substring(ix + 1);
			}
			JCheckBox ch = new JCheckBox(key);
			ch.setActionCommand(key);
			ch.setSelected(te.getColumnIndex(key) >= 0);
			ch.setEnabled(!isIdentifierCol(key)); // //cannot de-select
													// Identifier column
			listFieldCk.add(ch);
			fields_panel.add(ch);
		}
		int answer = JOptionPane.showConfirmDialog(inframe, fields_panel,
				"Select fields for display", JOptionPane.OK_CANCEL_OPTION);
		// Rebuilding allColVisMap and reapplying it makes the change take effect at once; Cancel
		// leaves the layout untouched.
		if (answer == JOptionPane.OK_OPTION && listFieldCk.size() > 0) {
			ArrayList<String> hide_cols = new ArrayList<String>();
			Iterator<JCheckBox> cbit = listFieldCk.iterator();
			while (cbit.hasNext()) {
				JCheckBox jc = cbit.next();
				String jcname = jc.getText();
				if (!jc.isSelected()) {
					hide_cols.add(jcname);
				}
			}
			setAllColVisMap(allColVisMap, hide_cols);
			formatColHeadersVis();
		}
	}
	
	private void clearAllFilters() {
		// Walks levels 0 up to the model's level count; this does not lower nextFilterLevel.
		DatabaseTableModel dbmodel = (DatabaseTableModel) (resultSpd
				.getModel());
		int num_filters = dbmodel.getNumberOfFilterLevels();
		for (int ix = 0; ix < num_filters; ix++) {
			resultSpd.setFilter(ix, null); // clears every filter level,
											// including "within result" ones
		}
	}

	/**
	 * Does not hide anything itself. When hideIt is true and the column is visible, it toggles the
	 * column's entry in map, adding it if absent and removing it if present; hideColumns then
	 * applies map.
	 */
	public void setHideColumn(Map<String, TableColumn> map, String col_name,
			TableEdit te, boolean hideIt) {
		System.out.println("Set Hide col=" + col_name + ", hideIt=" + hideIt);
		int vcix = te.getColumnIndex(col_name);
		if (vcix != -1) {
			ListSelectionModel colSelModel = te.getColumnModel()
					.getSelectionModel();
			colSelModel.setSelectionInterval(-1, -1);
			TableColumn tab_col = (TableColumn) te.getColumnModel().getColumn(
					vcix);
			if (hideIt == true) {
				if (!map.containsKey(col_name)) {
					map.put(col_name, tab_col);
				} else {
					map.remove(col_name);
				}
			}
		}

	}

	/**
	 * Treats map as the set of columns to hide. It first unhides, at the end of the view, each
	 * hidden column not in map, then hides each map column not yet hidden.
	 */
	public void hideColumns(Map<String, TableColumn> map, TableEdit te) {
		System.out.println(" hideColumns called!!!");
		for (TableColumn tab_col : te.getHiddenColumns()) {
			System.out
					.println("hidden col te=" + tab_col.getHeaderValue());
			if (!map.containsValue(tab_col)) {
				System.out.println("UnHide col="
						+ tab_col.getHeaderValue());
				te.unhideColumn(tab_col, te.getColumnCount());
			}
		}
		for (String col_name : map.keySet()) {
			TableColumn col = map.get(col_name);
			if (!te.getHiddenColumns().contains(col)) {
				System.out.println("Hide col="
						+ map.get(col_name).getHeaderValue());
				te.hideColumn(col);
			}
		}
		te.revalidate();
		te.repaint();
	}

	/**
	 * Matches header text ignoring case; if several hidden columns match, the last one wins, and
	 * null means the column is not hidden.
	 */
	private TableColumn getHiddenCol(String col_name, TableEdit te) {
		TableColumn tab_col = null;
		for (TableColumn hide_col : te.getHiddenColumns()) {
			if (col_name.equalsIgnoreCase(hide_col.getHeaderValue().toString())) {
				tab_col = hide_col;
			}
		}
		return tab_col;
	}

	/**
	 * Lays out columns in allColVisMap order. Each visible entry is moved or unhidden to the next
	 * position from 0, so LTKB_ID goes to 0 and COMPOUND_NAME to 1, and each hidden entry is
	 * removed from view. SIMILARITY is then moved to index 3, its place in
	 * COMPOUND_IDENTIFIER_COL.
	 */
	public void formatColHeadersVis() {
		System.out.println(" formatColHeadersVis called!!!");
		ListSelectionModel colSelModel = resultSpd.getColumnModel()
				.getSelectionModel();
		colSelModel.setSelectionInterval(-1, -1);
		int idx = 0;
		for (Pair<String, Boolean> col : allColVisMap) {
			int vcix = resultSpd.getColumnIndex(col.fst());
			if (col.snd()) {
				if (vcix >= 0) {
					resultSpd.moveColumn(vcix, idx++);
					System.out.println("Move col " + col.fst() + ":" + vcix
							+ " --> " + idx);
				} else {
					resultSpd.unhideColumn(
							getHiddenCol(col.fst(), resultSpd), idx++);
				}
			} else {
				if (vcix >= 0) {
					resultSpd.hideColumn(vcix);
					System.out.println("Del col:" + col.fst());
				}
			}
		}
		// Similarity column moved to its place among the identifier columns
		for (int i = 0; i < COMPOUND_IDENTIFIER_COL.length; i++) {
			if (COMPOUND_IDENTIFIER_COL[i].equalsIgnoreCase("SIMILARITY")) {
				int vcix = resultSpd.getColumnIndex("SIMILARITY");
				if (vcix >= 0) {
					resultSpd.moveColumn(vcix, i);
				}
			}
		}
		resultSpd.revalidate();
		resultSpd.repaint();
	}

	/**
	 * Returns the named column's value in the single selected data row, or null when the column is
	 * not in all_map or the cell is null. It throws when several rows are selected or the
	 * selection is none, a query-by-example row or an insert row.
	 */
	private String getColumnValue(Map<String, TableColumn> all_map, TableEdit te, String col_name)
			throws Exception {

		int r_ix = -1;
		int[] sel_ix = te.getSelectedRows();

		
		if (sel_ix.length > 1) {
			throw new Exception("Please select only one data record");
		} else {
			r_ix = te.getSelectedRow();
			if (r_ix != -1 && !te.isQbeRow(r_ix) && !te.isInsertRow(r_ix)) {
				return getSelectedCmp( col_name , r_ix, all_map, te);
			} else {
				throw new Exception("Please select one data record");
			}
		}
	}

	/**
	 * Get the selected compound and start the web browse for compound
	 */
	public void openWebLink(String cmd, Map<String, TableColumn> all_map,
			TableEdit te, String col_name, boolean isEDKBServer)
			throws Exception {

		String url = null;
		// The value comes from whichever column the caller names, not only CAS; a null or empty
		// value shows a message and opens nothing.
		String cas = getColumnValue(all_map, te, col_name);
		if (cas != null && cas.length() >= 1) {
			if (cmd.startsWith("Wiki")) {
				String cname = cas.trim();
				if (cname == null || cname.length() <= 0) {
					url = null;
				} else {
					url = WIKI_BASE_URL + cname;
				}
			} else if (cmd.startsWith ( "PubMed")) {
				String cname = cas.trim();
				if (cname == null || cname.length() <= 0) {
					url = null;
				} else {
					url = PUBMED_BASE_URL.replaceFirst("###COMPOUND_NAME###", cname);
				}
			} else if (cmd.startsWith ( "FDA Drug Label")) {
				String set_id = cas.trim();
				if (set_id == null || set_id.length() <= 0) {
					url = null;
				} else {
					url = DAILYMED_BASE_URL + set_id;
				}
			} else if (cmd.startsWith("DrugBank")) {
				// DrugBank and PubChem need at least two characters; a one-character value leaves
				// url null, and openExplore then shows its "No link" message.
				if (cas == null || cas.length() <= 1) {
					url = null;
				} else {
					url = "http://www.drugbank.ca/drugs/" + cas;
				}
			} else if (cmd.startsWith("PubChem")) {
				if (cas == null || cas.length() <= 1) {
					url = null;
				} else {
					url = "http://pubchem.ncbi.nlm.nih.gov/summary/summary.cgi?cid="
							+ cas + "&loc=ec_rcs";
				}
			} else if (cmd.startsWith("LiverTox")) {
				
				// Capitalises only the first letter, for example "aspirin" becomes "Aspirin"; a
				// single character is left as it is.
				if (cas != null && cas.length() > 1 && cas.length() > 1) {
					//When request the livertox file, the first letter should be upper case
					cas = new StringBuilder(cas.substring(0, 1).toUpperCase()).append(cas.substring(1,cas.length())).toString();
				}	
				url = "http://livertox.nlm.nih.gov/" + cas + ".htm";
			} else if (cmd.startsWith("Commercial")) {
				cas = cas.trim();
				if (cas == null || cas.length() <= 1) {
					JOptionPane.showMessageDialog(null,
							"Sorry that we have no Vendor information yet.");
					return;
				} else if(cas.startsWith("USP")) {
					String cat_number = cas.substring(3);
					if(cat_number.startsWith("-")) {
						cat_number = cat_number.substring(1);
					}
					url = "http://store.usp.org/OA_HTML/usp_ibeCSrdSrchResults.jsp?kw=" + cat_number; 
				} else if(cas.startsWith("Sigma")) {
					String cat_number = cas.substring(5);
					if(cat_number.startsWith("-")) {
						cat_number = cat_number.substring(1);
					}
					url = "http://www.sigmaaldrich.com/catalog/Lookup.do?N5=All&N3=mode+matchpartialmax&N4=" +
								  cat_number + "&D7=0&D10=" + cat_number + "&N1=S_ID&ST=RS&N25=0&F=PR";  
				}else {
					JOptionPane.showMessageDialog(null,
							"Sorry that we have no information about Vendor ["
									+ cas + "] 's web site yet.");
					return;
				}
			} else if (cmd.startsWith("MESH")) {
				String meshUID = cas.trim();
				if (meshUID == null || meshUID.length() <= 0) {
					url = null;
				} else {
					url = MESH_BASE_URL.replace("REPLACETERM", meshUID); 
				}
			} else if (cmd.startsWith("UNII")) {
				String unii = cas.trim();
				if (unii == null || unii.length() <= 0) {
					url = null;
				} else {
					url = UNII_BASE_URL + unii;
				}
			} else if (cmd.startsWith("KEGG")) {
				// Only the first space-separated token is used, for example "C01405 D00109"
				// becomes "C01405".
				String kegg = cas.trim().split(" ")[0];
				if (kegg == null || kegg.length() <= 0) {
					url = null;
				} else {
					url = KEGG_BASE_URL + kegg;
				}
			} else if (cmd.startsWith("ATC")) {
				String atc = cas.trim().split(" ")[0];
				if (atc == null || atc.length() <= 0) {
					url = null;
				} else {
					url = ATC_BASE_URL.replace("REPLACECODE", atc);
				}
				
			} else if (cmd.startsWith("TGP")) {
				String strID = cas.trim();
				if (strID == null || strID.length() <= 0) {
					url = null;
				} else {
					url = TGP_BASE_URL + strID;
				}
			}

			// Every branch ends here; a null url gives the "No link" dialog inside openExplore.
			openExplore(url);
		} else {
			JOptionPane.showMessageDialog(null,
					"No value for selected record on column " + col_name);
		}
	}

	
	/**
	 * Renders the compound's HTML, built by LTKBCompoundXML from the current table, into the lower
	 * web panel with one inline stylesheet.
	 */
	private void openSingleCompoundHTML(String cid) throws SQLException {
		LTKBCompoundXML html_content = new LTKBCompoundXML ( cid , resultSpd );
		ArrayList <String > cssList = new ArrayList<String>();
		String css_str = "table.standard{empty-cells:show;clear:both;background:white;margin:10em auto;padding:1px;font-size:default;font-family:System;width:100%;border-collapse:collapse}"
					 		+ "table.standard th.divider{text-align:left;background-color:#7F7F7F;color:white;border:1px solid #4F4F4F !important}"
					 		+ "table.standard span.namespan{font-weight:normal;padding-right:0.5em !important}"
					 		+ "table.standard table.innertable td{max-width:300px;min-width:100px;padding:0.2em;border:none;background:transparent;white-space:nowrap}"
  					 		+ "table.standard table.innertable td.tdspace{width:30px;padding:0em}"
  					 		+ "table.standard table.innertable td.longtxt{width:500px;padding:0.2em;border:none;background:transparent;white-space:normal;word-wrap:break-word !important}"
					 		+ "table.standard td{text-align:left;border:1px solid #444444;padding:5px}"
					 		+ "table.standard td.titlenode{font-weight:bold;width:10%;background-color:#C0FFC0}";
		cssList.add (css_str);
		ltkb_resultPanel_web.setContent ( "text/html", html_content.getResultHTMLStr ( cid ), cssList );

	}

	/**
	 * Opens url through java.awt.Desktop when that class loads and supports BROWSE. If browsing
	 * fails it falls back by OS name: a start or rundll32 command on Windows, reflection on
	 * FileManager.openURL on Mac OS, and otherwise the first browser from the list that `which`
	 * finds.
	 */
	private static void openExplorer(String url) {
		if (url == null || url.length() == 0) {
			JOptionPane.showMessageDialog(null,
					"No link is associated with this compound", "No Link",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		boolean suc = true;
		try {
			Class.forName("java.awt.Desktop", false, null);
			Desktop desktop = (Desktop.isDesktopSupported() ? Desktop
					.getDesktop() : null);
			if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
				try {
					desktop.browse(new URI(url));
				} catch (Exception e) {
					suc = false;
				}
			}
		} catch (ClassNotFoundException cnfe) {
			suc = false;
		}
		if (!suc) {
			String osName = System.getProperty("os.name");
			String opencmd = null;
			suc = true;
			try {
				if (osName.startsWith("Windows")) {
					if (osName.indexOf('9') != -1) {
						opencmd = "start iexplore " + "\"" + percentEncodeCommandChars(url) + "\"";
					} else
						opencmd = "rundll32 url.dll,FileProtocolHandler " + url;
					Runtime.getRuntime().exec(opencmd);
				} else if (osName.startsWith("Mac OS")) {
					Class<?> fileManager = Class
							.forName("com.apple.eio.FileManager");
					Method openURL = fileManager.getDeclaredMethod("openURL",
							new Class[] { String.class });
					openURL.invoke(null, new Object[] { url });
				} else {
					String[] browsers = { "firefox", "netscape", "opera",
							"konqueror", "epiphany", "mozilla" };
					String browser = null;
					for (int count = 0; count < browsers.length; count++) {
						if (Runtime
								.getRuntime()
								.exec(new String[] { "which", browsers[count] })
								.waitFor() == 0) {
							browser = browsers[count];
							break;
						}
					}
					if (browser == null) {
						suc = false;
					} else
						Runtime.getRuntime().exec(new String[] { browser, url });
				}
			} catch (Exception e) {
				e.printStackTrace();
				suc = false;
			}
		}
		if (!suc) {
			JOptionPane.showMessageDialog(null, "No default browser found",
					"No Browser", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	// Opens the URL in Internet Explorer through the Windows command shell.
	public static void openExplore(String url) {
		// The URL is encoded first. Runtime.exec(String) splits its command on whitespace, so
		// encoding blanks and quotes keeps the URL one quoted token; OS names without a '9' go
		// through "cmd /c".
		if (url != null) {
			url = percentEncodeCommandChars(url);
			String osName = System.getProperty("os.name");
			String opencmd;
			if (osName.indexOf('9') == -1) {
				opencmd = "cmd /c start iexplore " + "\"" + url + "\"";
			} else {
				opencmd = "start iexplore " + "\"" + url + "\"";
			}
			try {
				Runtime.getRuntime().exec(opencmd);
			} catch (IOException exc) {
			exc.printStackTrace();
			
			}
		} else {
			JOptionPane.showMessageDialog(null,
					"No link is associated with this compound", "No Link",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/** Percent-encodes quotes, percent signs, blanks and control characters of a URL for the command line */
	private static String percentEncodeCommandChars(String url) {
		// Other characters, including non-ASCII ones, pass through unchanged. For example, a b"c
		// becomes a%20b%22c, and an existing %41 becomes %2541 because '%' itself is encoded.
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char ch = url.charAt(i);
			if (ch == '"' || ch == '%' || ch <= ' ' || ch == 0x7F) {
				sb.append('%').append(String.format("%02X", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** Get the value of the given column in the selected row */
	public static String getSelectedCmp(String tb_col, int r_ix, Map<String, TableColumn> all_map,
			TableEdit te) {
		// An r_ix of -1 means the current selection is used; a column missing from all_map gives
		// null, and an invalid row shows a dialog and returns null.
		if (r_ix == -1) {
			r_ix = te.getSelectedRow();
		}
		if (r_ix != -1 && !te.isQbeRow(r_ix) && !te.isInsertRow(r_ix)) {
			String cmp = null;
			TableColumn tc = all_map.get(tb_col);
			if (tc != null) {
				Object cmp_o = te
						.getModel()
						.getValueAt(r_ix, tc.getModelIndex());
				if (cmp_o != null) {
					cmp = cmp_o.toString();
				}
			}
			return cmp;
		} else {
			JOptionPane.showMessageDialog(te,
					"Please select one data record", "Select Record",
					JOptionPane.OK_OPTION);
			return null;
		}
	}
	
	/**
	 * Each call opens a new connection that the caller owns and must close; Oracle connections
	 * prefetch 500 rows per round trip.
	 */
	public Connection getNewConnection() throws SQLException {
		System.out.println("connStr=" + connStr);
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
	 * Ignores null and swallows any SQLException from close.
	 */
	private static void tryClose(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
		}
	}

	/**
	 * For example, with schema "S" this gives "S.DRUGID" when LTKB_APP_PROD is "true", and
	 * "S.LTKB_DRUGID" for any other value.
	 */
	protected String getDBObjectNameQualified(String tbl_name) {
		String tb="";
		if(LTKB_APP_PROD.equalsIgnoreCase("true")) {
			tb = schemaName + "." + tbl_name;
		}else{
			
			tb = new StringBuilder(schemaName).append(".").append("LTKB_").append(tbl_name).toString();		
		}	
		System.out.println("db_name=" + schemaName  + ", table=" + tb);
		return tb;		
	}

	/**
	 * The first call creates and shows the dialog, owned by inframe or else the shared instance's
	 * frame; later calls only retitle it when the title is non-null.
	 */
	private ProgressDialog getProgressDialog(String title) {
		if (prog_dlg == null) {
			prog_dlg = new ProgressDialog((inframe == null ? getSharedInstance().getDesktop() : inframe),
					title, false);
					prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350, 100));
			prog_dlg.setLocationRelativeTo(inframe == null ? getSharedInstance().getDesktop()
					: inframe);
			prog_dlg.setVisible(true);

		} else if (title != null) {
			prog_dlg.setTitle(title);
		}
		return prog_dlg;
	}

	/**
	 * Compares the uppercased user.name with two fixed names.
	 */
	public boolean isUserLTKBDeveloper() {
		String userNameUpper = System.getProperty("user.name").toUpperCase();
		if ((userNameUpper.equals("DEVUSER_A") || userNameUpper
				.equals("DEVUSER_B"))) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNonFDAVersion() {
		if (COMPOUND_TABLE.contains("NONFDA"))
			return true;
		else
			return false;
	}

	/**
	 * Inserts one launch row (OS user name, its uppercase form, canonical host name, current date
	 * and module name) on a background thread. Errors are only printed, and the connection is
	 * closed in finally whatever happens.
	 */
	private void recordProgramLaunchAsync() {
		new Thread() {
			public void run() {
				Connection con = null;
				String query = null;
				try {
					String username = System.getProperty("user.name");
					con = getNewConnection(); 
					Statement stmt = con.createStatement();					
					InetAddress users_address = InetAddress.getLocalHost();
					String fq_hostname = users_address.getCanonicalHostName();
					query = "INSERT INTO arraytrackv2.standalone_User_history (username_true, username_arraytrack, fq_hostname, run_datetime,moduleName)\n"
							+ "VALUES("+"'"+Utils.escapeQuotes(username)+"',"
									   +"'"+Utils.escapeQuotes(username.toUpperCase())+"',"+"'"
									   +Utils.escapeQuotes(fq_hostname)+"',"
									   +Utils.sqlDateFromDateObject(new Date())+",'LTKB_BD_New')";

					stmt.executeUpdate(query);
					con.commit();
					stmt.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally {
					tryClose (con);
				}
			}
		}.start();
	}

	/**
	 * Registered on the tab pane but reacts to nothing.
	 */
	class TabChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) { // a tab with table has been
													// re-selected
		}
	}

	/**
	 * Uses the default width but caps it at 100, so 140 becomes 100 and 80 stays 80.
	 */
	static class FixWidthColumnSizer implements TableEdit.ColumnSizer {
		@Override
		public Integer sizeColumn(int vcix, TableEdit te) {
			TableEdit.DefaultColumnSizer dcs = new TableEdit.DefaultColumnSizer();
			int width = dcs.sizeColumn(vcix, te);
			return width > 100 ? 100 : width;
		}
	}
	
	/**
	 * Expects args[0] as the schema. Then either args[1] and args[2] are the main and pathway JDBC
	 * URLs, or args[2] and args[3] are a host and port used to build one connection string for
	 * both. The splash window is disposed after the constructor returns or fails.
	 */
	public static void main(String[] args) throws Exception {
		
		
		
		// Loads the Oracle JDBC driver so DriverManager can resolve the jdbc:oracle URLs.
		Class.forName("oracle.jdbc.OracleDriver");
		
		
		String schemaName;
		String connStr;
		String pathwayConnStr;
		String pdfBaseUrl;
		String main_view = System.getProperty(LTKB_DATABASE_MAINVIEW_KEY);
		System.out.println("main_view=" + main_view);
		Properties prop = System.getProperties();
		System.out.println("prop=" + prop);


		schemaName = args[0].trim();
		
		// A value starting "jdbc:" selects the URL form of the arguments; anything else is read as
		// the host/port form.
		if (args[1].startsWith("jdbc:")) {
			int arg_ix = 1;

			connStr = args[arg_ix++];
			pathwayConnStr = args[arg_ix++];
			
			pdfBaseUrl = "http://weblaunch.example/arraytracktesting/PDFfile/LTKB_BD/";
			
		} else {
			
			// old style
			Pair <String, String > db_login = Pair.make ( schemaName, schemaName );

			String ora_connmgr_host = args[2];
			String ora_connmgr_port = args[3];
			
			pdfBaseUrl = new StringBuilder("http://").append(ora_connmgr_host).append("/webstart/arraytrack/PDFfile/LTKB_BD/").toString();
			connStr = new StringBuilder("jdbc:oracle:thin:").append(db_login.fst()).append("/").append(db_login.snd()).append("@(description=(address_list=(address=(protocol=tcp)(host=")
								.append(ora_connmgr_host).append(")(port=").append(ora_connmgr_port)
								.append("))(address=(protocol=tcp)(host=dbhost.example)(port=1528)))(source_route=yes)(connect_data=(sid=sciprod)))").toString();
			pathwayConnStr = connStr;
		}
		
		Window splash_win = Utils.showModelessMessageWindow(null, "Starting LTKB New Library ...");
		try {
			LTKBNewTableAction lta = new LTKBNewTableAction(schemaName, connStr, pathwayConnStr, pdfBaseUrl); 
		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Error " + e.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
		}
		splash_win.dispose();
	}
}
