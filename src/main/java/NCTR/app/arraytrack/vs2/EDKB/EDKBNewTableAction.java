/*
 * Builds a Swing window for searching and browsing compound assay records in an Oracle schema: a
 * left panel of search inputs (structure sketch, name, formula, CAS numbers, assay and species)
 * and a right paged result table. Every button and combo routes its action command into
 * actionPerformed. Each search opens a fresh connection, rebuilds the result table through
 * rebuildSpdScroller and buildSpdScroller, applies SQL filter fragments at numbered filter levels
 * and launches the query. Column lookup and display order rely on two shared structures, allColMap
 * (header to TableColumn) and allColVisMap (ordered visibility list), which formatColHeadersVis
 * and customizeTable read. The constructor must build the result table before buildSelectPanel,
 * because that panel reuses the query, stop and clear buttons taken from the table's toolbar.
 */
package NCTR.app.arraytrack.vs2.EDKB;

import NCTR.app.arraytrack.vs2.HelpAction;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.utilities.EDKBCompoundXML;
import NCTR.app.arraytrack.vs2.utilities.ResultViewerWeb;
import NCTR.app.arraytrack.vs2.utilities.SingleClickButtonMouseAdapter;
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
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import oracle.jdbc.OracleConnection;

/**
 * Acts as both the window builder and the one listener for its controls; actionPerformed
 * dispatches on the action-command string, so a new control needs a matching branch there.
 */
public class EDKBNewTableAction extends AbstractAction implements ActionListener {

	private String schemaName;
	private String connStr;

	/**
	 * Connection opened by each search or clear command and handed to the rebuilt table as its
	 * permanent connection; it is closed and replaced at the start of the next such command.
	 */
	private Connection conn;

	/**
	 * Fetch size for the full scan in insert_TMP_CAS_TABLE; BATCH_SIZE sets how many CAS inserts
	 * are sent per batch, and MAX_COLUMN is only an initial capacity for the column map and
	 * checkbox list.
	 */
	private static final int FETCH_SIZE = 2000;
	private static final int BATCH_SIZE = 1000;
	private static final int MAX_COLUMN = 128;

	private JFrame inframe;
	/**
	 * Detail window reused across "Show" clicks; its content is replaced on each call to
	 * buildIndivResult, and indivCmpCode stays -1 until a row with a compound code has been shown.
	 */
	JFrame indivFrame;
	IndivPanel indivPanel;
	String indivCmpName;
	int indivCmpCode = -1;

	/**
	 * Set by the constructor to the most recently built instance and returned by
	 * getSharedInstance.
	 */
	public static EDKBNewTableAction ltkbDeskInstance;

	/**
	 * Replaced by the optional third command-line argument in main.
	 */
	protected static String dataType = "normal";

    private NCTRMolViewer sketch;

    private JCheckBox subCk;
    private JCheckBox simCk;

    private JPanel selectPanel;

    private JComboBox EADBCombo = new JComboBox();
    private JComboBox linkCombo;

    /**
     * Each entry must match one of the startsWith branches under "LinkGo" in actionPerformed; an
     * entry with no branch does nothing when chosen.
     */
    private String[] ekbLinkComboItems = new String[] { "ChemIDplus", "Toxline",
    	"GeneTox", "HSDB", "NCI DTP"  };

    private JPanel searchPanel;
    private JPanel bbb;
    private JButton queryButton;
    private JButton stopButton;
    private JButton clearButton;

    private JComboBox nameOptCombo;
    private JComboBox molIdCombo;
    private JComboBox assayCombo;
    private JComboBox speciesCombo;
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
     * Rows per page handed to each TableEditEDKB built in buildSpdScroller.
     */
    private int pageSize = 2000;

	JTabbedPane dataTabPane = new JTabbedPane();
	private TableEditScroller tableScrollerAll;
	private TableEditEDKB resultSpd;
	/**
	 * Filter level for "within result" searches; it starts at the level that normal searches use
	 * (2) and is only increased, so the first within-result search uses level 3 and leaves the
	 * level-2 filter in place.
	 */
	private int nextFilterLevel = 2;
	/**
	 * SQL fragments built by set_Assay_Filter and set_Species_Filter; they hold "" when "--Select
	 * All--" is chosen, and the length>1 checks elsewhere treat "" as no filter.
	 */
	private String assay_filter;
	private String species_filter;


	/**
	 * Built only once, from the first table created; later tables use it to find columns by header
	 * text and read their model indexes, which lets hidden columns such as SMILES still be read.
	 */
	private Map<String,TableColumn> allColMap = null;//record all column which is shown in TableEdit
	/**
	 * Its order follows COMPOUND_DEFAULT_COL, and formatColHeadersVis uses that order as the
	 * left-to-right display order of visible columns.
	 */
	private LinkedList<Pair<String,Boolean>> allColVisMap = null;//for field filtering, Boolean indicate visibility
	private List<String> sortCols;

	private static final String COMMAND_CLEAR_TE = "Clear_te";
    private static final String COMPOUND_TABLE = "EKB_VIEW_NEW";
    private static final String COMPOUND_FINGERPRINT_TABLE = "COMPOUND_FINGER_NEW";
    private static final String COMPOUND_TANIMOTO_TABLE = "COMPOUND_TANIMOTO";
    private static final String COMPOUND_TANIMOTO_TABLE_DEAC = "COMPOUND_TANIMOTO_DEAC";
    private static final String SCRATCH_NUM_COMPOUND_IDS_TABLE = "SCRATCH_NUM_COMPOUND_IDS_TKB";
    private static final String SCRATCH_CHAR_GENEIDS_TABLE = "SCRATCH_CHAR_GENEIDS_TKB";
    private static final String TMP_CAS_NUMBER_TABLE = "TMP_CAS_NUMBER";

    /**
     * generateSqlForCmpTox selects the first four of these, then the joined similarity value, then
     * the rest from index 4 on, so model column 4 is the similarity and model column 0 is the
     * compound code.
     */
    private static final String[] COMPOUND_DEFAULT_COL =   {"COMPOUND_CODE", "COMPOUND_NAME", "ENDPOINT_VALUE", "ENDPOINT_NAME","ASSAY_NAME",
																"ASSAY_CLASS_NAME", "SPECIES_STRAIN","STRUCTURECATEGORY","CAS_NUMBER",
																"FMLA","MOLECULAR_WEIGHT","ROUTE_OF_COMPOUND", "AUTHORS", "TITLE", "JOURNAL",
																"VOLUME_NUMBER", "START_PAGE", "PUBLICATION_DATE", "LAB_UNIVERSITY", "SOURCE_URL",
																"ACTIVITY_CATEGORY", "REFERENCE_CHEMICAL", "EDKB_ID", "SMILES" };


    /**
     * Hidden at start; SMILES stays hidden yet is still read by the row-click listener through its
     * model index.
     */
    private static final String[] COMPOUND_DEFAULT_HIDECOL = {"STRUCTURECATEGORY" , "TITLE",  "LAB_UNIVERSITY",
    															"ACTIVITY_CATEGORY", "REFERENCE_CHEMICAL", "EDKB_ID", "SMILES"};
    /**
     * Columns whose checkboxes are disabled in customizeTable; the position of SIMILARITY here
     * (index 4) is where formatColHeadersVis places that column.
     */
    private static final String[] COMPOUND_IDENTIFIER_COL =  {"COMPOUND_CODE", "COMPOUND_NAME", "ENDPOINT_VALUE", "ENDPOINT_NAME", "SIMILARITY"  };

    /**
     * Combo labels that go verbatim into SQL comparisons by set_Assay_Filter and
     * set_Species_Filter; the species entry "Unknown" is turned into an IS NULL test instead.
     */
    private static final String[] ASSAY_TYPE = {"Binding", "Reporter Gene", "Cell Proliferation", "In Vivo"};
    private static final String[] SPECIES_TYPE = {"Human", "Rat", "Cattle", "Mouse", "Sheep", "Rabbit", "Trout",
    												"Lizard","Chicken", "Escherichia coli", "Monkey", "Unknown"};

    private final Color dark_blue = Color.blue.darker();
	private final Color dark_gray = Color.gray.darker();
	private final Color light_gray = Color.gray.brighter();

	/**
	 * One shared progress dialog, created lazily by getProgressDialog.
	 */
	public static ProgressDialog prog_dlg;
	private ResultViewerWeb tobaco_resultPanel_web;
	public static final String TOXICANT_LIB = "tox";
	public static final String PREDICTION_LIB = "prediction";

	/**
	 * Values for the on_close constructor argument; only EXIT_ON_CLOSE ends the JVM when the
	 * window closes.
	 */
	public static final String EXIT_ON_CLOSE = "exit";
	public static final String DO_NOTHING_ON_CLOSE = "noexit";

	private static final long serialVersionUID = 1L;


	/**
	 * Uses an empty base URL and exits the JVM when the window closes.
	 */
	public EDKBNewTableAction(String schemaName, String connStr, String pathwayConnstr) {
		this(schemaName,connStr,pathwayConnstr,"",EXIT_ON_CLOSE);
	}

	/**
	 * Order matters: buildSpdScroller runs before buildSelectPanel so the toolbar buttons it
	 * captures can be placed in the select panel, and before buildSearchPanel, so the assay and
	 * species filters are still null and the first query runs unfiltered.
	 */
	public EDKBNewTableAction(final String schemaName, final String connStr, final String pathwayConnStr, final String pdfBaseUrl, final String on_close) {
		this.schemaName = schemaName;
		this.connStr = connStr;
		EDKBNewTableAction.ltkbDeskInstance = this;
		// Launch logging runs for every user not matched by isUserEDKBDeveloper.
		if (!isUserEDKBDeveloper())
			recordProgramLaunchAsync();//log who is running this module

		this.inframe = new JFrame();
		inframe.setIconImage(ImageIcons.getToxIcon().getImage());
		// Closing the frame disposes it (set below); this listener also ends the JVM when the
		// caller asked for EXIT_ON_CLOSE.
		inframe.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we){
					if (on_close.equals(EXIT_ON_CLOSE)) {
						System.exit(0);
					}
			}
		});

		String title = "EADB Library";
		this.inframe.setTitle(title);

		this.sortCols = Arrays.asList("COMPOUND_NAME");

		// Runs the first query at once, sorted by compound name, with no filters.
		tableScrollerAll = buildSpdScroller(null,generateSqlForCmpTox(),true);
		buildSelectPanel();
		buildSearchPanel();

		JPanel resultPanel = new JPanel();
		resultPanel.setLayout(new BorderLayout());

		resultPanel.add(this.selectPanel, "North");
		JSplitPane rightPanel = new JSplitPane();
		rightPanel.setBorder(null);
		rightPanel.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		rightPanel.setLeftComponent(resultPanel);
		rightPanel.setRightComponent(null);

		// A null scroller means the SQL error dialog has already been shown; the result area then
		// stays empty and resultSpd stays null.
		if (tableScrollerAll != null) {
			dataTabPane.addTab("All Data", null, tableScrollerAll, "ALL EADB data ");
			resultPanel.add(dataTabPane, "Center");
			resultSpd = (TableEditEDKB)tableScrollerAll.getTable();
		}

		// Search inputs on the left; on the right a vertical split whose top holds the select
		// strip and result tabs and whose bottom is empty.
		JSplitPane splitPane = new JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT,searchPanel, rightPanel);
		inframe.getContentPane().setLayout(new BorderLayout());
		inframe.getContentPane().add(splitPane, "Center");
		inframe.setLocation(100, 100);
		inframe.setSize(new Dimension(1024, 768));
		inframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		inframe.setVisible(true);

	}

	public static EDKBNewTableAction getSharedInstance() {
		return ltkbDeskInstance;
	}


	public JFrame getDesktop() {
		return inframe;
	}

	/**
	 * Builds the top strip: download choices, the individual-compound button, web links, and a
	 * toolbar row bbb whose first three children must be the query, stop and clear buttons,
	 * because buildSpdScroller swaps out indices 0 to 2 on every rebuild.
	 */
	private void buildSelectPanel() {

		selectPanel = new JPanel();
        selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));

        JLabel indivCmpLabel = new JLabel("Individual Compound:");
        JButton indivCmpBtn = new JButton("Show");
        // Clicks go to actionPerformed with command "MoreGo", which opens the detail window for
        // the selected row.
        indivCmpBtn.addMouseListener(
				new SingleClickButtonMouseAdapter(indivCmpBtn,this, "MoreGo", 500));

        JPanel indivCmpPanel = new JPanel();

    	indivCmpPanel.setBorder(new TitledBorder(BorderFactory.createLineBorder(light_gray)));

    	indivCmpPanel.add(indivCmpLabel);
    	indivCmpPanel.add(indivCmpBtn);

    	JLabel linkLabel = new JLabel("Link To  ...");

 	    linkCombo = new JComboBox();
 	    linkCombo.addItem("Select one --");

	 	for (int i = 0; i < ekbLinkComboItems.length; i++) {
			linkCombo.addItem(ekbLinkComboItems[i]);
		}
		// The combo itself also fires "LinkGo", so choosing an entry opens its link right away;
		// the Go button repeats the same action for the current entry.
		linkCombo.setActionCommand("LinkGo");
		linkCombo.addActionListener(this);

		JButton linkGoButton = new JButton("Go");
		linkGoButton.addMouseListener(new SingleClickButtonMouseAdapter(
				linkGoButton, this, "LinkGo", 500));

    	JPanel linkPanel = new JPanel();

    	linkPanel.setBorder(new TitledBorder(BorderFactory.createLineBorder(light_gray)));
    	linkPanel.add(linkLabel);
    	linkPanel.add(linkCombo);
    	linkPanel.add(linkGoButton);
        JLabel deacLabel = new JLabel("EADB:");

        // Index 0 is a prompt; index 1 maps to the user-manual package and index 2 to the
        // application package in the "EADB_Download" branch.
        EADBCombo.addItem("Select File --");
        EADBCombo.addItem("User Manual");
        EADBCombo.addItem("EADB.zip");

		JButton downloadEADBButton = new JButton("Download");
		downloadEADBButton.addMouseListener(new SingleClickButtonMouseAdapter(
				downloadEADBButton, this, "EADB_Download", 200));

    	JPanel deacPanel = new JPanel();

    	deacPanel.setBorder(new TitledBorder(BorderFactory.createLineBorder(light_gray)));

    	deacPanel.add(deacLabel);
    	deacPanel.add(EADBCombo);
    	deacPanel.add(downloadEADBButton);

    	JPanel ppp = new JPanel();
    	ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
    	ppp.add(Box.createHorizontalStrut(10));
    	ppp.add(deacPanel);
    	ppp.add(Box.createHorizontalStrut(10));
    	ppp.add(indivCmpPanel);
    	ppp.add(Box.createHorizontalStrut(20));
    	ppp.add(linkPanel);
    	ppp.add(Box.createHorizontalStrut(10));
	    //query button
		bbb = new JPanel();

		// The query and stop buttons are the ones buildSpdScroller took from the table toolbar;
		// they are null only when that table failed to build.
		if (this.queryButton == null)
        	System.out.println(" query button is null");
        else {
        	bbb.add(queryButton);
             bbb.add(stopButton);
        }

		bbb.add(clearButton);

		customTableButton = new JButton("Customize Table");

		customTableButton.addMouseListener(new SingleClickButtonMouseAdapter(
				customTableButton, this, "CustomizeTable", 500));
		bbb.add(customTableButton);


		JButton helpButton = new JButton("Help", ImageIcons.getHelpIcon());
		HelpAction help = new HelpAction("About Library");
		// Help is handled by a separate HelpAction with its own command, not by actionPerformed.
		helpButton.addMouseListener(new SingleClickButtonMouseAdapter(helpButton, help, "eadb_help", 500));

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
	 * Builds the left search panel: the structure sketch with substructure or similarity search
	 * above, and below it the name, weight, formula, CAS, assay and species inputs with Search and
	 * Clear buttons.
	 */
	private void buildSearchPanel() {

		JPanel chem_row = new JPanel();
		chem_row.setBorder(new TitledBorder(
				BorderFactory.createLineBorder(dark_blue),
				"Compound Structure"));

		this.sketch = new NCTRMolViewer();

		JPanel ck_panel = new JPanel();
		// The button group keeps substructure and similarity mutually exclusive, with substructure
		// chosen by default.
		ButtonGroup bg = new ButtonGroup();
		this.subCk = new JCheckBox("substructure", true);
		this.simCk = new JCheckBox("similarity");
		bg.add(subCk);
		bg.add(simCk);
		ck_panel.add(subCk);
		ck_panel.add(simCk);


    	JButton ss_button = new JButton("Structure Search");
		ss_button.setBackground(UIManager.getColor("Button.background"));

		ss_button.addMouseListener(new SingleClickButtonMouseAdapter(ss_button, this, "SearchStructure", 1000));


		JPanel ss_button_panel = new JPanel();
		ss_button_panel.add(ss_button);


        JPanel ss_panel = new JPanel();
        ss_panel.setLayout(new BoxLayout(ss_panel, BoxLayout.Y_AXIS));

        ss_panel.add(ck_panel);
        ss_panel.add(ss_button_panel);

		chem_row.setLayout(new BorderLayout());

    	chem_row.add(this.sketch, BorderLayout.CENTER);
    	chem_row.add(ss_panel, BorderLayout.SOUTH);


		String[] nameOptions = { "contains", "like", "=", "==" };
		nameOptCombo = new JComboBox(nameOptions);// option combo
		nameValText = new JTextField(6);

		JPanel name_row = new JPanel();
		name_row.setBorder(new TitledBorder(
				BorderFactory.createLineBorder(dark_gray), "Name"));
		name_row.add(nameOptCombo);
		name_row.add(nameValText);

		//molecule weight range
		weightVal1Text = new JTextField(5);
		weightVal2Text = new JTextField(5);

		JPanel weight_row = new JPanel();
		weight_row.setBorder(new TitledBorder(
				BorderFactory.createLineBorder(dark_gray),
				"Mol. Weight Range"));
		weight_row.add(weightVal1Text);
		weight_row.add(new JLabel("-"));
		weight_row.add(weightVal2Text);

		//formula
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
		formula_row.setBorder(new TitledBorder(
				BorderFactory.createLineBorder(dark_gray), "Formula"));
		formula_row.add(formula_value_panel);

		// The only identifier type offered; the "SearchID" branch acts on the text area only while
		// this item is selected.
		String[] id_array = {"CAS_Number"};
		molIdCombo = new JComboBox(id_array);
        JPanel id_cmb =new JPanel();
        id_cmb.add(molIdCombo);

        // Accepts a list of CAS numbers that Utils.getSetFromString turns into a set for the
        // scratch table.
        cmpPostArea = new JTextArea();
        cmpPostArea.setLineWrap(true);
        cmpPostArea.setWrapStyleWord(true);
    	JScrollPane postScrollPane = new JScrollPane(cmpPostArea);
    	postScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    	postScrollPane.setPreferredSize(new Dimension(200,100));
    	postScrollPane.setMinimumSize(new Dimension(100, 100));


		JPanel molecule_id_row = new JPanel();
		molecule_id_row.setLayout(new BoxLayout(molecule_id_row,BoxLayout.Y_AXIS));
		molecule_id_row.setBorder(new TitledBorder(
				BorderFactory.createLineBorder(dark_gray), "Mol. ID"));
		molecule_id_row.add(id_cmb);
		molecule_id_row.add(postScrollPane);

		assayCombo = new JComboBox();
		assayCombo.addItem("--Select All--");
		for (int i = 0; i < ASSAY_TYPE.length; i++) {
			assayCombo.addItem(ASSAY_TYPE[i]);
		}

		// Each selection recomputes assay_filter, but the change reaches the table only at the
		// next rebuild or "SearchID".
		assayCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				set_Assay_Filter();
			}
		});

		// Called once here so that both filter fields start as "" rather than null.
		set_Assay_Filter();

		JPanel assay_panel = new JPanel();
		assay_panel.setLayout(new BoxLayout(assay_panel,BoxLayout.Y_AXIS));
		assay_panel.setBorder(new TitledBorder(
				BorderFactory.createLineBorder(dark_gray), "Assay Type"));
		assay_panel.add(assayCombo);

		speciesCombo = new JComboBox();
		speciesCombo.addItem("--Select All--");
		for (int i = 0; i < SPECIES_TYPE.length; i++) {
			speciesCombo.addItem(SPECIES_TYPE[i]);
		}

		speciesCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				set_Species_Filter();
			}
		});
		set_Species_Filter();

		JPanel species_panel = new JPanel();
		species_panel.setLayout(new BoxLayout(species_panel,BoxLayout.Y_AXIS));

		species_panel.setBorder(new TitledBorder(
				BorderFactory.createLineBorder(dark_gray), "Species"));
		species_panel.add(speciesCombo);

		JButton searchIDButton = new JButton("Search");
		searchIDButton.setBackground(UIManager.getColor("Button.background"));
		searchIDButton.addMouseListener(new SingleClickButtonMouseAdapter(searchIDButton, this, "SearchID", 1000));

		JPanel s_p = new JPanel();
		s_p.add(searchIDButton);

		// When checked, "SearchID" puts its filter on a new, higher filter level instead of
		// replacing level 2, narrowing the current result.
		gid_inresult_ck = new JCheckBox(" within result");
		s_p.add(gid_inresult_ck);


		JButton clear_Button = new JButton(" Clear ");
		clear_Button.setBackground(UIManager.getColor("Button.background"));
		// Uses the same command as the toolbar clear button, so both reset the form and reload all
		// data.
		clear_Button.addMouseListener(new SingleClickButtonMouseAdapter(clear_Button,this, COMMAND_CLEAR_TE, 1000));

		JPanel c_p = new JPanel();
		c_p.add(clear_Button);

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
		other_row
				.setBorder(new TitledBorder(
						BorderFactory.createLineBorder(dark_blue),
						"Compound Fields"));
		other_row.setLayout(new BoxLayout(other_row, BoxLayout.Y_AXIS));
		other_row.add(p2);
		other_row.add(p4);
		other_row.add(p5);
		other_row.add(Box.createVerticalStrut(20));
		other_row.add(assay_panel);
		other_row.add(Box.createVerticalStrut(20));
		other_row.add(species_panel);
		other_row.add(Box.createVerticalStrut(20));
		other_row.add(p8);
		other_row.add(p9);

		// Sketch on top, fields below; the scroll pane keeps the fields reachable when the window
		// is short.
		JSplitPane split_pane =new JSplitPane(JSplitPane.VERTICAL_SPLIT, chem_row, other_row);

		JScrollPane jspp = new JScrollPane(split_pane);
		searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		searchPanel.add(jspp, BorderLayout.CENTER);
		searchPanel.setMinimumSize(new Dimension(230, 200));
		searchPanel.setMaximumSize(new Dimension(250, 800));

	}

	/**
	 * Builds a result table for sql_str over a ConnectAbility of conn and connStr, sets paging,
	 * counting and capped column widths, reapplies the assay and species filters at levels 5 and
	 * 6, fills the column maps on first use, takes over the toolbar buttons, registers query and
	 * click listeners, sets sorting and optionally launches the query. On SQLException it shows a
	 * dialog and returns null.
	 */
	private TableEditScroller buildSpdScroller(Connection conn,String sql_str, boolean launch_query) {

		System.out.println("sql_str="+sql_str);
		TableEditScroller table_scroller = null;
		try {
			final TableEditEDKB te = new TableEditEDKB(sql_str,"EADB Lib", new ConnectAbility(conn,connStr), true);

			table_scroller = new TableEditScroller(te);
			te.setPageSize(this.pageSize);
			te.setShouldCountTotalRecordsInResultSet(true);
			te.setColumnSizer(new FixWidthColumnSizer());
			te.setSmartSizeColumns(true);


			System.out.println("assay_filter="+this.assay_filter);
			System.out.println("species_filter="+this.species_filter);


			// The length>1 test skips the "" value used for "--Select All--".
			if ( this.assay_filter != null && this.assay_filter.length()>1)
				te.setFilter(5, this.assay_filter);
			if ( this.species_filter != null && this.species_filter.length()>1)
				te.setFilter(6, this.species_filter);

			if ( this.allColMap == null ) {
				allColMap = new HashMap<String,TableColumn>(MAX_COLUMN);//record all column which is shown in TableEdit
				setAllColMap(allColMap, te);
			}
			if ( this.allColVisMap == null ) {
				allColVisMap = new LinkedList<Pair<String,Boolean>>();//for field filtering, Boolean indicate visibility
				List<String> hide_cols = new ArrayList<String>();
				for(String col : EDKBNewTableAction.COMPOUND_DEFAULT_HIDECOL) hide_cols.add(col);
				setAllColVisMap(allColVisMap, hide_cols);
			}

			// Toolbar components 0 and 1 are taken to be the query and stop buttons.
			JToolBar bar = te.getToolBar();//here get the ToolBar
			this.stopButton = (JButton)bar.getComponentAtIndex(1);
			this.queryButton = (JButton)bar.getComponentAtIndex(0);
			this.clearButton = te.setClearButton(this, COMMAND_CLEAR_TE, "Clear");
			// The table's first action listener on its query button is replaced by a wrapper that
			// still calls te.actionPerformed but first clears the level-2 filter when every search
			// input is empty, so pressing Query on an empty form shows all rows; the level 5 and 6
			// filters remain.
			ActionListener[] al = this.queryButton.getActionListeners();
			this.queryButton.removeActionListener(al[0]);
			this.queryButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					String smiles = sketch.getSMILES();
					String name = nameValText.getText().trim();
					String c_val = cText.getText().trim();
					String h_val = hText.getText().trim();
					String o_val = oText.getText().trim();
					String id_text = cmpPostArea.getText().trim();
					// A null SMILES from the sketch makes this test false, so the level-2 filter
					// is then kept.
					if (smiles != null && smiles.length() == 0 && name.length() == 0 &&
							c_val.length() == 0 && h_val.length() == 0 && o_val.length() == 0  &&
							id_text.length() == 0 && te!=null) {
						te.setFilter(2, null);
					}
					te.actionPerformed(ae);
				}
			});

			// bbb is null during the constructor's first build and set on later rebuilds; removing
			// indices 2, 1, 0 from the highest down avoids index shifting, and inserting clear,
			// stop, query each at 0 leaves them in query, stop, clear order.
			if ( this.bbb != null ) {
				bbb.remove(2);
				bbb.remove(1);
				bbb.remove(0);
				bbb.add(this.clearButton,0);
				bbb.add(this.stopButton,0);
				bbb.add(this.queryButton,0);
				// Stays disabled until the query listener below re-enables it on finish, failure
				// or interruption.
				clearButton.setEnabled(false);//first accessed
				bbb.repaint();
			}


		// Shows a wait cursor while a query runs and keeps the clear button disabled until it
		// ends.
		te.addQueryListener(new QueryListener(){
    		public void queryStarted(QueryEvent qe) {
    			inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    			clearButton.setEnabled(false);
    		}

    		public void queryFailed(QueryEvent qe){
    			inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    			clearButton.setEnabled(true);
    		}

    		public void queryInterrupted(QueryEvent qe) {
    			inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    			clearButton.setEnabled(true);
    		}

    		// On finish, the rest runs later on the event thread: this table becomes resultSpd,
    		// column visibility and order are reapplied, and the second row is selected.
    		public void queryFinished(QueryEvent qe){
    			System.out.println(" query is finished!!!");
    			inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    			clearButton.setEnabled(true);
    			SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						resultSpd = te;

						formatColHeadersVis();
						// If there is a data row, select it and notify the mouse listeners
						if ( te.getRowCount()>1 ) {
							// Row index 1 is selected and a synthetic click at its cell is sent to
							// every mouse listener, so the structure listener below loads that
							// row's SMILES; each listener is called only when cell (1,1) holds a
							// value, and any exception is printed and ignored.
							Rectangle rec = te.getCellRect(1, 1, false);
							try {
								te.setRowSelectionInterval(1, 1);
								MouseEvent me  = new MouseEvent(te,0,0,0,rec.x+1,rec.y+1,1,false);
								for (MouseListener ml : te.getMouseListeners()) {
									System.out.println(" mouse click called!!!");
									if (te.getRawValueAt(1,1) != null) {
										ml.mouseClicked(me);
									}
								}
							}
							catch (Exception e){
								System.out.println("First row selected but no focus there.");
							}
						}
					}
    			});
    		}

			public void recordCountingFinished(QueryEvent qe) {
			}

    	});

    	// Loads the clicked row's SMILES into the sketch, or clears it when the cell is null;
    	// query-by-example and insert rows are skipped.
    	te.addMouseListener(new MouseAdapter(){
    		public void mouseClicked (MouseEvent e) {
				int r_ix = te.getSelectedRow();
				if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) return;
				// Model indexes from allColMap make this work even while SMILES is a hidden
				// column.
				int smile_col_ix = allColMap.get("SMILES").getModelIndex();
				int cmpcode_col_ix = allColMap.get("COMPOUND_CODE").getModelIndex();

				Object smile_o = te.getModel().getValueAt(r_ix,smile_col_ix);
				Object epkb_o = te.getModel().getValueAt(r_ix,cmpcode_col_ix);

				if (smile_o != null) {
					String smiles = smile_o.toString();
					sketch.setModel(smiles);
				} else sketch.setModel(null);

    		}
    	});


		if ( this.sortCols != null ) {
				// The default single compound-name sort goes through setSortingForColumn with -1;
				// any other list becomes an ordered set of sort columns.
				if ( sortCols.size() == 1 && sortCols.get(0).equalsIgnoreCase("COMPOUND_NAME")) {
					int cix = te.getColumnIndex("COMPOUND_NAME");
					if ( cix != -1 )
						te.setSortingForColumn(cix,-1);
				}
				else {
					IntVector sort_cixs = new IntVector();
					for(String scol : sortCols) {
						int cix = te.getColumnIndex(scol);
						// Stops at the first name not found, so for ["A", "missing", "B"] only A
						// is sorted on.
						if ( cix == -1 ) break;
						sort_cixs.add(cix);
					}
					te.setSortColumns(sort_cixs);
				}
			}

    	// Rebuilds pass false so the caller can set filters before the first query.
    	if ( launch_query )
    		te.launchQuery();


		} catch (SQLException sqle) {

			JOptionPane.showMessageDialog(
					this.inframe,
					"sql loading error "
							+ sqle.getMessage(), "SQL Error",
					JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		return table_scroller;
	}


	/**
	 * Replaces the result tab with a freshly built table that uses conn: the old table's permanent
	 * connection is closed, the new table gets conn as its permanent connection, and resultSpd is
	 * switched. Filters from the old table are not carried over, apart from the assay and species
	 * levels that buildSpdScroller reapplies. Requires resultSpd to be non-null.
	 */
	private void rebuildSpdScroller(Connection conn) {

		if (resultSpd.getConnectAbility().getPermanentConnection() != null )
			tryClose(resultSpd.getConnectAbility().getPermanentConnection());
		dataTabPane.remove(tableScrollerAll);
		tableScrollerAll = buildSpdScroller(conn, generateSqlForCmpTox(),false);
		if (tableScrollerAll != null) {
			dataTabPane.addTab("All Data", null, tableScrollerAll, "ALL EDKB data ");
			resultSpd = (TableEditEDKB)tableScrollerAll.getTable();
			resultSpd.getConnectAbility().setPermanentConnection(conn);
		}
	}


	/**
	 * Fills and shows the detail window for the selected row of resultSpd: name and code are read
	 * through allColMap model indexes, the code is parsed as an integer, and a separate connection
	 * is opened for the synonym and info lookups and then closed. With no data row selected, an
	 * empty panel is shown under the last stored name.
	 */
	public void buildIndivResult() throws SQLException {
		if (this.indivFrame == null) indivFrame = new JFrame();
		Dimension dim = new Dimension(800, 600);
		Dimension indiv_dim = new Dimension(dim.width , dim.height );

		this.indivPanel = new IndivPanel(indiv_dim);
		indivPanel.setVisible(true);

		int r_ix = this.resultSpd.getSelectedRow();

		if (r_ix != -1 && !this.resultSpd.isQbeRow(r_ix) && !this.resultSpd.isInsertRow(r_ix)){

			int cmpname_col_ix = allColMap.get("COMPOUND_NAME").getModelIndex();
			int cmpcode_col_ix = allColMap.get("COMPOUND_CODE").getModelIndex();

			Object name = this.resultSpd.getModel().getValueAt(r_ix,cmpname_col_ix);
			if (name != null) {
				this.indivCmpName = name.toString();
			} else {
				this.indivCmpName = null;
			}

			Object id = this.resultSpd.getModel().getValueAt(r_ix,cmpcode_col_ix);
			if (id != null) {
				// A non-numeric compound code throws NumberFormatException here.
				Integer i = new Integer(id.toString() ) ;
				int cmp_id = i.intValue();
				this.indivCmpCode = cmp_id;

				Connection conn = this.getNewConnection();
				conn.setAutoCommit(false);

				indivPanel.fillCmpSynonym(conn,cmp_id,indivCmpName);
				indivPanel.fillCmpInfo(conn,cmp_id);
				indivPanel.fillCmpExpInfo(resultSpd,allColMap,cmp_id);


				tryClose(conn);
			}
			indivPanel.revalidate();
		}


		JScrollPane scrollPane = new JScrollPane(indivPanel);

		// indivCmpName may be from an earlier call, or null, when no valid row is selected.
		indivFrame.setTitle(indivCmpName);
		indivFrame.getContentPane().removeAll();
		indivFrame.getContentPane().setLayout(new BorderLayout());
		indivFrame.getContentPane().add(scrollPane, BorderLayout.CENTER);
		indivFrame.setLocation(100, 100);
		indivFrame.setSize(new Dimension(900,700));
		indivFrame.setVisible(true);


	}

	private String generateSqlForCmpTox() { return generateSqlForCmpTox(null);}

	private String generateSqlForCmpTox(String option){
		// Produces, for example, "SELECT c.COMPOUND_CODE, c.COMPOUND_NAME, c.ENDPOINT_VALUE,
		// c.ENDPOINT_NAME, t.value as Similarity, c.ASSAY_NAME, ..." so the similarity column sits
		// at model index 4; the aliases c and t are what all filter fragments refer to.
		String sql = "SELECT c." + COMPOUND_DEFAULT_COL[0] +", c."+COMPOUND_DEFAULT_COL[1]+", c."+COMPOUND_DEFAULT_COL[2]+", c."+COMPOUND_DEFAULT_COL[3]+", t.value as Similarity";
		for (int i=4; i<COMPOUND_DEFAULT_COL.length;i++) sql +=", c."+COMPOUND_DEFAULT_COL[i];
		// A left outer join keeps compounds with no similarity row, which then show a null
		// similarity.
		String join=" LEFT OUTER JOIN "+this.schemaName+"."+COMPOUND_TANIMOTO_TABLE+" t ON t.id = c.compound_code ";
		sql +=" FROM "+this.schemaName+"."+COMPOUND_TABLE + " c "+ join ;
		return sql;
	}

	private void set_Assay_Filter() {
		String assay_type = null;
		// Index 0 is "--Select All--"; choosing "Binding" gives "(c.ASSAY_CLASS_NAME =
		// 'Binding')".
		if (assayCombo.getSelectedIndex() > 0) {
			assay_type = assayCombo.getSelectedItem().toString();
			this.assay_filter = "(c.ASSAY_CLASS_NAME = '" + assay_type  + "')";
		}
		else this.assay_filter = "";
	}

	private void set_Species_Filter() {
		String sp_type = null;
		if (speciesCombo.getSelectedIndex() > 0) {
			sp_type = speciesCombo.getSelectedItem().toString();
			// "Unknown" matches rows whose species is NULL rather than the literal text; any other
			// choice, such as "Rat", gives "(c.SPECIES_STRAIN = 'Rat')".
			if (sp_type.equalsIgnoreCase("Unknown")) {
				this.species_filter = "(c.SPECIES_STRAIN is NULL)";
			} else this.species_filter = "(c.SPECIES_STRAIN = '" + sp_type  + "')";
		}
		else this.species_filter = "";
	}

	/**
	 * Reads every EDKB_ID and CAS_NUMBER from the compound view, splits each CAS field on ';' into
	 * one pair per number (a field "A;B" yields two pairs), and appends the pairs to the temporary
	 * CAS table in batches. The "SearchID" CAS filter joins that table against the scratch table
	 * of typed CAS numbers.
	 */
	private void insert_TMP_CAS_TABLE(Connection conn) throws SQLException {


		List<Pair<Integer, String>> cas_list = new ArrayList<Pair<Integer, String>>();

		String sql_sel="SELECT " + "EDKB_ID, CAS_NUMBER"
		+ " FROM " + this.schemaName + "." + COMPOUND_TABLE ;

		String sql_inst="INSERT INTO "
		 + this.schemaName + "." + TMP_CAS_NUMBER_TABLE + " VALUES(?,?)";


		PreparedStatement pstmt = conn.prepareStatement(sql_sel);
		pstmt.setFetchSize(FETCH_SIZE);
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			Integer edkb_id = rs.getInt(1);
			String cas_str = rs.getString(2);
				if ( cas_str != null && cas_str.length()>0) {
				   List<String> cas_split = Arrays.asList(cas_str.split(";"));
				   for(String cas : cas_split) cas_list.add(new Pair<Integer, String>(edkb_id, cas));
				}
		}
		pstmt.close();

		// Pieces whose trimmed text is one character or less are not inserted.
		if ( cas_list.size()>0 ) {
	    	long stmt_count = 0;

			pstmt = conn.prepareStatement(sql_inst);
	    	for (Pair<Integer, String> item : cas_list) {
				String casText = item.snd();
				if (casText!= null && casText.trim().length()>1) {

					pstmt.setInt(1, item.fst().intValue());
					pstmt.setString(2, casText.trim());
					pstmt.addBatch();
					stmt_count++;
					if ( item.fst().intValue() < 11 ) System.out.println("(edkb_id,cas)="+"("+item.fst()+","+casText.trim()+")");
					}
	    		// Sends the batch whenever the running count is a multiple of BATCH_SIZE, for
	    		// example after the 1000th and 2000th inserted row; the last partial batch is sent
	    		// after the loop.
	    		if (stmt_count % BATCH_SIZE == 0) {
	    			pstmt.executeBatch();
	    			pstmt.clearBatch();
	    		}
	    	}

	    	pstmt.executeBatch();
			pstmt.clearBatch();
			pstmt.close();
			}

	}

	/**
	 * Keys are header texts; walking from the last column to the first means that, when two
	 * columns share a header, the lower-index column is the one kept.
	 */
	private void setAllColMap(Map<String,TableColumn> map, TableEdit te) {


			TableColumnModel col_model = te.getColumnModel();
			for(int cix = col_model.getColumnCount()-1; cix >= 0; cix--) {
			    TableColumn tab_col = col_model.getColumn(cix);
			    String col_header = col_model.getColumn(cix).getHeaderValue().toString();
			    map.put(col_header, tab_col);
			}

	}

	/**
	 * Rebuilds the list in COMPOUND_DEFAULT_COL order, marking a column hidden when any hideCols
	 * entry matches it ignoring case; SIMILARITY is not in that array and is positioned separately
	 * by formatColHeadersVis.
	 */
	private void setAllColVisMap(LinkedList<Pair<String,Boolean>> map, List<String> hideCols) {

		map.clear();
		for (int i=0; i<COMPOUND_DEFAULT_COL.length;i++) {// Default visibility for all columns
			String col_name = COMPOUND_DEFAULT_COL[i] ;

			boolean vis =true;
			for (String col_hide : hideCols) {
				if ( col_name.equalsIgnoreCase(col_hide) ) vis =false;
			}
			map.add(new Pair<String, Boolean>(col_name, vis));
		}
	}

	public SortedMap<String,TableColumn> sortAllColMap(Map<String,TableColumn> map) {
			// A TreeMap orders the headers by case-sensitive natural string order; customizeTable
			// lays out its checkboxes in this order.
			SortedMap<String,TableColumn> smap = new TreeMap<String,TableColumn> ();
			smap.putAll(map);
			return smap;
	}

	private boolean isIdentifierCol(String col_name) {
			for (String name : EDKBNewTableAction.COMPOUND_IDENTIFIER_COL) {
				if (col_name.equalsIgnoreCase(name)) {
					return true;
				}
			}
			return false;
	}


	public String getString(String[] ids) {

		if (ids == null) return null;
		// Builds an OR chain, for example {"3","7"} gives "c.edkb_id=3 or c.edkb_id=7"; a null
		// array returns null and an empty array throws ArrayIndexOutOfBoundsException at ids[0].
		String query = "c.edkb_id=" + ids[0];

		for (int i = 1; i < ids.length; i++) {
			query += " or c.edkb_id=" + ids[i];
		}
		return query;
	}

	public void actionPerformed(ActionEvent ae) {

		if (ae == null) return;

		String action = ae.getActionCommand();

		// Clear resets every input; resetting the combos fires their listeners, which set both
		// filters to "" before the rebuild, so the new table comes back without assay or species
		// filters and reloads all rows.
		if ( action.equals(COMMAND_CLEAR_TE) ) {

				this.resultSpd.setClearButton(false);

				this.cText.setText("");
				this.oText.setText("");
				this.hText.setText("");
				this.nameValText.setText("");
				this.cmpPostArea.setText("");
				this.sketch.setModel(null);
				this.assayCombo.setSelectedIndex(0);
				this.speciesCombo.setSelectedIndex(0);
				// Release the original connection
			try {
				// The old connection is closed before a new one is made for the rebuilt table.
				if (conn != null) {
					conn.close();
				}
				conn = this.getNewConnection();
				conn.setAutoCommit(false);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			this.rebuildSpdScroller(conn);

			this.sortCols = Arrays.asList("COMPOUND_NAME");
			this.resultSpd.launchQuery();
		} else if (action.equals("SearchStructure")) {
			// structure search
			Window splash_win = Utils.showModelessMessageWindow(inframe,"Search in progress ...");
			// Structure search: replaces the connection and rebuilds the table, then runs the
			// substructure or similarity branch.
			try {
				//Release original connection
				if (conn != null) {
					conn.close();
				}
				conn = this.getNewConnection();
				conn.setAutoCommit(false);
				String[] ids = null;
				rebuildSpdScroller(conn);
				if (subCk.isSelected()) {
					inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					ids = this.sketch.subStructureSearch(conn, this.schemaName, COMPOUND_FINGERPRINT_TABLE);
					// When no match is found, the single id "-1" is used so the scratch table and
					// IN filter are still built and the query still runs.
					if (ids == null || ids.length < 1) {
						ids = new String[1];
						ids[0] = "-1";
					}
					if (ids != null) {
						String temp_table = this.schemaName + "." + SCRATCH_NUM_COMPOUND_IDS_TABLE;
						Utils.insertIntoTempTable(temp_table, ids, conn);
						String filter = " c.compound_code in (select id from "+ temp_table + ") ";
						// new int[1] holds {0}, so rows are ordered by model column 0, the
						// compound code.
						resultSpd.setOrderByColumns(new int[1], new boolean[] {true});
						// The description records the id count, for example "structure search (12
						// id's)".
						resultSpd.setFilter(2, filter,"structure search (" +ids.length +" id's)");
						resultSpd.launchQuery();
					}
					else {
					    System.out.println("null ids array returned from substructure search");
					}
				} else if (simCk.isSelected()) {
					// Similarity search needs a drawn structure; without SMILES it shows a prompt
					// and throws SQLException to reach the catch block, which closes the splash
					// window.
					inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					String smiles = sketch.getSMILES();
					if (smiles == null || smiles.length() == 0) {
						JOptionPane.showMessageDialog(inframe, "Please select a compound.");
						throw new SQLException("No SMILES detected.");
					}
					// A non-negative id means the structure is already in the fingerprint table
					// and PreCalculateSimilarity computes from it; otherwise the sketch runs its
					// own similarity search.
					long compound_id = PreCalculateSimilarity.is_SMILES_in_DB(this.getNewConnection(),schemaName,COMPOUND_FINGERPRINT_TABLE,smiles);
					if (compound_id >= 0) {
						PreCalculateSimilarity pcs = new PreCalculateSimilarity(conn, this.schemaName,
								COMPOUND_FINGERPRINT_TABLE, COMPOUND_TANIMOTO_TABLE,COMPOUND_TANIMOTO_TABLE_DEAC, smiles);
						pcs.similaritySearch(compound_id);
					}
					else {
					sketch.SimilaritySearch(conn, this.schemaName,COMPOUND_FINGERPRINT_TABLE);
					}
					// Orders by model column 4, the similarity, with flag false, then by compound
					// code with flag true.
					resultSpd.setOrderByColumns(
							new int[] {4, 0},
							new boolean[] {false,true});
					// The joined similarity value is non-null only for compounds that have a
					// similarity row, so only those remain.
					this.resultSpd.setFilter(2,
							"t.value is not null",
							"similarity measure not null");
					this.resultSpd.launchQuery();
				}
				inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				splash_win.dispose();
			} catch (SQLException se) {
				splash_win.dispose();
				System.out.println("Sql Error: " + se.getMessage());
				se.printStackTrace();
			}
		} else if (action.equals("SearchID")) {
				// Field search: every filled input adds a clause of the form " AND ( ... ) ", and
				// the leading " AND" is cut off before use.
				try {
				//Release original connection
				if (conn != null) {
					conn.close();
				}
				conn = this.getNewConnection();
				conn.setAutoCommit(false);

				rebuildSpdScroller(conn);

				String name = nameValText.getText().trim();
				String c_val = cText.getText().trim();
				String h_val = hText.getText().trim();
				String o_val = oText.getText().trim();
				// Get the selected ID
				String id_type = this.molIdCombo.getSelectedItem().toString();
				String id_text = this.cmpPostArea.getText().trim();
				String filter="";
				if (name.length() > 0) {
					// Case-insensitive substring match with single quotes doubled; entering "estr"
					// gives " AND ( UPPER(c.COMPOUND_NAME) like '%ESTR%' ) ".
					filter += " AND ( UPPER(c.COMPOUND_NAME) like '%"+ name.toUpperCase().replace("'", "''") + "%' ) ";
				}
				if (id_type.equals("CAS_Number") && id_text.length()>0  ) {

						// Typed CAS numbers go into the scratch table, the temporary CAS table is
						// filled from every compound, and the filter keeps compounds whose split
						// CAS values join to a typed number.
						Set<String> search_set = Utils.getSetFromString(id_text);
						String tmp_table = this.schemaName + "." + SCRATCH_CHAR_GENEIDS_TABLE;
						String tmp_cas_table = this.schemaName + "." + TMP_CAS_NUMBER_TABLE;
						Utils.insertIntoTempTable(tmp_table, search_set, conn);
						String in_list = " select geneid from " + tmp_table;
						System.out.println("cas list="+in_list);

						insert_TMP_CAS_TABLE(conn);

						filter += " AND ( c.EDKB_ID in (SELECT DISTINCT tmpc."
							+ "EDKB_ID"
							+ " FROM " +tmp_cas_table + " tmpc JOIN " + tmp_table
							+ " tmp ON tmpc.CAS=tmp.GENEID)" + " ) ";

				}

				String filter_descr = null;

				if (c_val.length()>0 || h_val.length()>0 || o_val.length()>0) {
					StringBuilder formula_c_like_str = new StringBuilder();
					StringBuilder formula_h_like_str = new StringBuilder();
					StringBuilder formula_o_like_str = new StringBuilder();

					// Each element count becomes its own LIKE test on the formula; C "18" gives
					// '%C18%', and all three tests must pass.
					if (c_val.length()>0) {
						formula_c_like_str.append("%C");
						formula_c_like_str.append(c_val.replace("'", "''"));
						formula_c_like_str.append('%');
						filter += " AND ( UPPER(c.FMLA) like '" + formula_c_like_str + "' ) ";
					}
					if (h_val.length()>0) {
						formula_h_like_str.append("%H");
						formula_h_like_str.append(h_val.replace("'", "''"));
						formula_h_like_str.append('%');
						filter += " AND ( UPPER(c.FMLA) like '" + formula_h_like_str + "' ) ";
					}
					if (o_val.length()>0) {
						formula_o_like_str.append("%O");
						formula_o_like_str.append(o_val.replace("'", "''"));
						formula_o_like_str.append('%');
						filter += " AND ( UPPER(c.FMLA) like '" + formula_o_like_str + "' ) ";
					}
					// Set only when a formula value was given; otherwise the filter has a null
					// description.
					filter_descr = "formula pattern matches "+ formula_c_like_str + formula_h_like_str + formula_o_like_str;
				}

				// The assay and species fragments are added to this filter as well as being on
				// levels 5 and 6.
				if ( this.assay_filter != null && this.assay_filter.length()>1)
					filter += " AND " + this.assay_filter;
				if ( this.species_filter != null && this.species_filter.length()>1)
					filter += " AND " + this.species_filter;


				System.out.println("filter="+filter);

				if (filter.length() > 0) {
					// substring(4) drops the leading " AND", leaving the first clause starting
					// with a space.
					filter = filter.substring(4);
					if (this.gid_inresult_ck.isSelected()) {
							this.nextFilterLevel += 1;
							this.resultSpd.setFilter(this.nextFilterLevel, filter, filter_descr);
					} else {
						this.resultSpd.setFilter(2, filter, filter_descr);
					}
					this.resultSpd.setOrderByColumns(new int[1], new boolean[] {true});
					this.resultSpd.launchQuery();

				} else {
					// With nothing filled in, the level-2 filter is cleared and all rows are
					// queried.
					this.resultSpd.setFilter(2,null);
					this.resultSpd.launchQuery();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (action.endsWith("_Library")) {
			// library commands are not handled here

		} else if (action.equals("TableToPathway")) {

			// Collects the CASN column of the result table into a string array.
			List<Object> cas_list = Utils.getListFromTableByCol("CASN", this.allColMap, this.resultSpd);
			if (cas_list != null && cas_list.size()>0) {
				String[] cas = new String[cas_list.size()];
				for (int i=0; i<cas_list.size(); i++)
					cas[i] = cas_list.get(i).toString();
			}
		} else if (action.equals("ExportTable")) {
			this.resultSpd.promptExportToFile();
		} else if (action.equals("CustomizeTable")) {
			customizeTable(this.allColMap, this.resultSpd);
		}  else if (action.equals("MoreGo")) {
			try{
				buildIndivResult();
			} catch (SQLException se) {
				se.printStackTrace();
				JOptionPane.showMessageDialog(inframe,"The database connection is down and could not build IndivResult. Please wait for a while and try again. " +
						"If the problem could not be solved, please send the following error message to the support team. \n Error Message: \n" + se.getMessage(),
						"Database connection error",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} else if (action.equals("EADB_Download")) {
			if ( EADBCombo.getSelectedIndex() > 0 ){
				// Index 1 installs the user manual and index 2 the application; index 0 is the
				// prompt and does nothing.
				String str_app = ( EADBCombo.getSelectedIndex() > 1 ) ? "EADB_APP" : "EADB_USER_MANUAL";
				try {
					LocalAppInstaller installer = new LocalAppInstaller(str_app, "1.0",this.getNewConnection());
					installer.launchInstaller(getDesktop(),"Download "+str_app);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} else if (action.equals("LinkGo")) {
			String cmd = linkCombo.getSelectedItem().toString();

			// ChemIDplus, Toxline and NCI DTP look up the CAS number; GeneTox and HSDB look up the
			// compound name.
			if ( cmd.startsWith("ChemIDplus") ) openWebLink (cmd, this.allColMap, this.resultSpd, "CAS_NUMBER", false);
			else if ( cmd.startsWith("Toxline") ) openWebLink(cmd, this.allColMap, this.resultSpd, "CAS_NUMBER", false);
			else if ( cmd.startsWith("GeneTox") ) openWebLink(cmd, this.allColMap, this.resultSpd, "COMPOUND_NAME", false);
			else if ( cmd.startsWith("HSDB") ) openWebLink(cmd, this.allColMap, this.resultSpd, "COMPOUND_NAME", false);
			else if ( cmd.startsWith("Chem Finder") ) openWebLink(cmd, this.allColMap, this.resultSpd, "CAS_NUMBER", false);
			else if ( cmd.startsWith("Cactus") ) openWebLink(cmd, this.allColMap, this.resultSpd, "CAS_NUMBER", false);
			else if ( cmd.startsWith("NCI DTP") ) openWebLink(cmd, this.allColMap, this.resultSpd, "CAS_NUMBER", false);
			else if ( cmd.startsWith("ChemACX") ) openWebLink(cmd, this.allColMap, this.resultSpd, "CAS_NUMBER", false);

		}
	}

	/**
	 * Shows one checkbox per column header, in sorted order, checked when the column is currently
	 * visible and disabled for identifier columns; on OK every unchecked name is hidden, the
	 * visibility list is rebuilt and column order and visibility are reapplied.
	 */
	private void customizeTable(Map<String,TableColumn> all_map, TableEdit te) {
		List<JCheckBox> listFieldCk = new ArrayList<JCheckBox>(MAX_COLUMN);

		JPanel fields_panel = new JPanel();
		fields_panel.setLayout(new GridLayout(0,3));

		for (Iterator<String> it = sortAllColMap(all_map).keySet().iterator(); it.hasNext();){
			String key = it.next();
			// Drops any prefix up to the first dot, so "c.CAS_NUMBER" would become "CAS_NUMBER".
			int ix = key.indexOf('.');
			if (ix != -1) key = key.substring(ix + 1);
			JCheckBox ch = new JCheckBox(key);
			ch.setActionCommand(key);
			ch.setSelected(te.getColumnIndex(key) >= 0);
			ch.setEnabled(! isIdentifierCol(key));
			listFieldCk.add(ch);
			fields_panel.add(ch);
		}

		int answer = JOptionPane.showConfirmDialog(inframe,
				fields_panel, "Select fields for display",
				JOptionPane.OK_CANCEL_OPTION);

		// Cancel or an empty list leaves visibility unchanged.
		if (answer == JOptionPane.OK_OPTION && listFieldCk.size()>0) {
			List<String> hide_cols = new ArrayList<String>();
			for (Iterator<JCheckBox> cbit = listFieldCk.iterator(); cbit.hasNext();){
				JCheckBox jc = cbit.next();
				String jcname = jc.getText();
				if ( ! jc.isSelected() ) hide_cols.add(jcname);
			}
			setAllColVisMap(allColVisMap, hide_cols);
			formatColHeadersVis();
		}
	}

	/**
	 * Clears every filter level, from 0 up to the model's count of levels.
	 */
	private void clearAllFilters() {
		DatabaseTableModel dbmodel = this.resultSpd.getModel();
		int num_filters = dbmodel.getNumberOfFilterLevels();
		for (int ix = 0; ix < num_filters; ix++) {
			this.resultSpd.setFilter(ix, null);
		}
	}

	public void setHideColumn(Map<String,TableColumn> map, String col_name,TableEdit te, boolean hideIt){
		int vcix = te.getColumnIndex(col_name);
		if (vcix != -1 ) {
			// Clears the column selection before the column set changes.
			ListSelectionModel colSelModel = te.getColumnModel().getSelectionModel();
			colSelModel.setSelectionInterval(-1,-1);
			TableColumn tab_col = te.getColumnModel().getColumn(vcix);
			// With hideIt true the column's presence in map is toggled; with hideIt false only the
			// selection is cleared.
			if (hideIt){
				if ( ! map.containsKey(col_name) ) {
					 map.put(col_name, tab_col);
				}
				else map.remove(col_name);
			}
		}
	}

	public void hideColumns(Map<String,TableColumn> map, TableEdit te) {
		// map holds the columns to hide: hidden columns not in it are shown again at the end, then
		// each column in it that is not yet hidden is hidden.
		for(TableColumn tab_col : (List<TableColumn>)te.getHiddenColumns()) {

			if (!map.containsValue(tab_col)){
				te.unhideColumn(tab_col,te.getColumnCount());
			}
		}

		for (String col_name : map.keySet()) {
			TableColumn col = map.get(col_name);
			if (!te.getHiddenColumns().contains(col))
				te.hideColumn(col);
		}
		te.revalidate();
		te.repaint();
	}

	private TableColumn getHiddenCol(String col_name, TableEdit te) {

		TableColumn tab_col = null;

		// Returns the last hidden column whose header matches ignoring case, or null when none
		// does.
		for(TableColumn hide_col : (List<TableColumn>)te.getHiddenColumns()) {
			if ( col_name.equalsIgnoreCase(hide_col.getHeaderValue().toString()) )
				tab_col = hide_col;
		}

		return tab_col;

	}

	/**
	 * Applies allColVisMap to resultSpd: visible entries are moved, or unhidden, into consecutive
	 * positions from 0 in list order, and the others are hidden; then SIMILARITY is moved to its
	 * index in COMPOUND_IDENTIFIER_COL. With the defaults, code, name, value and endpoint name
	 * fill positions 0 to 3, SIMILARITY goes to 4 and ASSAY_NAME shifts to 5.
	 */
	public void formatColHeadersVis() {

		System.out.println(" formatColHeadersVis called!!!");

		ListSelectionModel colSelModel = this.resultSpd.getColumnModel().getSelectionModel();
		colSelModel.setSelectionInterval(-1,-1);
		int idx=0;

		for (Pair<String,Boolean> col : allColVisMap){
			int vcix = this.resultSpd.getColumnIndex(col.fst());
			if (col.snd()) {
				if (vcix >= 0) {
					this.resultSpd.moveColumn(vcix,idx++);
				}
				else {
					// A wanted column that is not visible is looked up among the hidden columns
					// and inserted at the next position.
					resultSpd.unhideColumn(getHiddenCol(col.fst(), resultSpd),idx++);
				}
			} else {
			   if (vcix >= 0)
				this.resultSpd.hideColumn(vcix);
			}
		}
		for (int i=0; i<COMPOUND_IDENTIFIER_COL.length; i++) {
			if ( COMPOUND_IDENTIFIER_COL[i].equalsIgnoreCase("SIMILARITY") ) {
			int vcix = this.resultSpd.getColumnIndex("SIMILARITY");
				if (vcix >= 0) {
					this.resultSpd.moveColumn(vcix,i);
				}
			}
		}
		this.resultSpd.revalidate();
		this.resultSpd.repaint();
	}

	public void openWebLink(String cmd, Map<String,TableColumn> all_map, TableEdit te, String col_name, boolean isEDKBServer) {

		String url = null;
		int r_ix = -1;

		int[] sel_ix = te.getSelectedRows();
		// More than one selected row stops here with a message.
		if (sel_ix.length>1) {
			JOptionPane.showMessageDialog(te,"Please select only one data record");
			return;
		}
		r_ix = te.getSelectedRow();

		// With no usable row an error is shown, but the method goes on; getSelectedCmp then
		// returns null and the "No value" message ends it.
		if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix))
			JOptionPane.showMessageDialog(null,"Please select one data record", "Select Record", JOptionPane.ERROR_MESSAGE);

		String str_id = getSelectedCmp(col_name, r_ix, all_map,te);

		if (str_id == null || str_id.length()<1) {
			JOptionPane.showMessageDialog(null,"No value for selected record on column "+col_name);
			return;
		}

		// A CAS field may hold several numbers separated by ';'; only the first is used, so "A;B"
		// links on "A".
		if (col_name.equalsIgnoreCase("CAS_NUMBER") || col_name.equalsIgnoreCase("CAS") ) {
			String [] str_cas = str_id.trim().split(";");
			str_id = str_cas[0];

		}

		String toxnet_url="http://toxnet.nlm.nih.gov/cgi-bin/sis/search/r?dbs+";
		// True when the first quote is at position 0 or is the last character; for x"y the quote
		// is at 1 of length 3, so the id gets wrapped in quotes.
		boolean with_quote_mark = (str_id.indexOf('\"')==0||str_id.indexOf('\"')==str_id.length()-1);
		// The quoted form feeds the exact-phrase search links and the plain encoded form the
		// others; abc becomes %22abc%22.
		String quoted_id = encodeUrlValue(with_quote_mark?str_id:"\""+str_id+"\"");
		String enc_id = encodeUrlValue(str_id);

		if ( cmd.startsWith("Toxline") ) {
			url = toxnet_url+"toxline:" + quoted_id;
		}
		else if ( cmd.startsWith("GeneTox") ) {
			url = toxnet_url+"genetox:" + quoted_id;
		}
		else if ( cmd.startsWith("HSDB") ) {
			url = toxnet_url+"hsdb:" + quoted_id;
		}
		else if ( cmd.startsWith("Cactus")) {
			if ( str_id != null && str_id.length()>1 )
				url ="http://cactus.nci.nih.gov/cgi-bin/nci2.tcl?op1=str_id&data1="+enc_id+"&output=table&nomsg=1";
		}
		else if ( cmd.startsWith("NCI DTP")) {
			if ( str_id != null && str_id.length()>1 )
				url ="http://dtp.nci.nih.gov/dtpstandard/servlet/dwindex?searchtype=CAS&chemnameboolean=and&outputformat=html&searchlist="+enc_id+"&Submit=Submit";
		}
		else if ( cmd.startsWith("Chem Finder")) {
			url ="http://www.chemfinder.com/chembiofinder/Forms/Search/ContentArea/ChemBioVizSearch.aspx?FormGroupId=8&AppName=CHEMBIOFINDER&AllowFullSearch=true&KeepRecordCountSynchronized=false&SearchCriteriaId=4&SearchCriteriaValue=" + enc_id;
		}
		else if ( cmd.startsWith("Chem3D") ) {
			if ( str_id != null && str_id.length()>1 )
				url = "http://chemfinder.cambridgesoft.com/3d.asp?mol_rel_id="+enc_id;
		}
		else if ( cmd.startsWith("ChemACX")) {
			url = "http://www.cambridgesoft.com/databases/login/?serviceid=10";
		}
		else if ( cmd.startsWith("ChemIDplus")) {
			if ( str_id != null && str_id.length()>1 )
				url = "http://chem2.sis.nlm.nih.gov/chemidplus/direct.jsp?regno="+enc_id;
			else
				url = "http://chem.sis.nlm.nih.gov/chemidplus/chemidlite.jsp";
		}
		else if ( cmd.startsWith("Chem Web") ) {
			url = "http://chemweb.com/";
		}

		System.out.println("url="+url);
		openExplore(url);
	}

	private static String encodeUrlValue(String value) {
		try {
			// URLEncoder form-encodes spaces as '+', which are turned into %20; a literal '+' is
			// already %2B and is not affected, and UTF-8 support is required by Java, so the catch
			// does not occur.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}



	/**
	 * Fetches the compound XSLT package through LocalAppInstaller over a new connection.
	 */
	private void loadXSLT(){
		 try {
			LocalAppInstaller installer = new LocalAppInstaller("EDKB_COMPOUND_XSLT", "1.0",this.getNewConnection());
			installer.launchInstaller();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the compound's data for cid, renders it as HTML with the inline table styles below
	 * into the web result panel, then disposes the shared XML helper.
	 */
	private void openSingleCompoundHTML(String cid) throws SQLException{

		ArrayList<String> cssList = new ArrayList<String>();
		String css_str;

		css_str = "table.standard{empty-cells:show;clear:both;background:white;margin:10em auto;" +
				"padding:1px;font-size:default;font-family:System;width:100%;border-collapse:collapse}" +
				"table.standard th.divider{text-align:left;background-color:#7F7F7F;color:white;border:1px solid #4F4F4F !important}" +
				"table.standard span.namespan{font-weight:normal;padding-right:0.5em !important}" +
				"table.standard table.innertable td{max-width:300px;min-width:100px;padding:0.2em;border:none;background:transparent;white-space:nowrap}" +
				"table.standard table.innertable td.tdspace{width:30px;padding:0em}" +
				"table.standard table.innertable td.longtxt{width:500px;padding:0.2em;border:none;background:transparent;white-space:normal;word-wrap:break-word !important}" +
				"table.standard td{text-align:left;border:1px solid #444444;padding:5px}" +
				"table.standard td.titlenode{font-weight:bold;width:15%;background-color:#B8CFE5}";
		cssList.add(css_str);

		// load_data must run before getResultHTMLStr, and dispose comes last because both calls
		// use the shared instance.
		EDKBCompoundXML.getInstance().load_data(cid,this.getNewConnection());
		this.tobaco_resultPanel_web.setContent("text/html", EDKBCompoundXML.getInstance().getResultHTMLStr(cid), cssList);
		EDKBCompoundXML.dispose();

	}

	public static void openExplore (String url){
		if ( url != null ) {
			// Percent-encodes quotes, spaces, tabs and line breaks so the URL stays one quoted
			// argument of the shell command.
			url = url.replace("\"", "%22").replace(" ", "%20").replace("\t", "%09")
					.replace("\r", "%0D").replace("\n", "%0A");
			String osName = System.getProperty("os.name");
		    String opencmd;
		    // Operating-system names containing '9' use a bare start command; all others go
		    // through "cmd /c".
		    if (osName.indexOf('9') == -1)
		    	opencmd = "cmd /c start iexplore \"" + url +"\"";
		    else
		    	opencmd = "start iexplore \"" + url +"\"";//win 95
			try{
				Runtime.getRuntime().exec(opencmd);
			} catch (IOException exc){
				exc.printStackTrace();
			}
		}
		else
			JOptionPane.showMessageDialog(null,"No link is associated with this compound","No Link", JOptionPane.INFORMATION_MESSAGE);
	}

	public static String getSelectedCmp(String tb_col, int r_ix,  Map<String,TableColumn> all_map, TableEdit te) {

		// A row index of -1 falls back to the table's selected row.
		if (r_ix == -1 ) r_ix = te.getSelectedRow();

		if (r_ix != -1 && !te.isQbeRow(r_ix) && !te.isInsertRow(r_ix)){

			String cmp = null;

			// Reads by model index, so hidden columns work; returns null when the header is not in
			// the map or the cell is null.
			TableColumn tc = all_map.get(tb_col);

			if ( tc != null ) {

				 Object cmp_o = te.getModel().getValueAt(r_ix,tc.getModelIndex());
				 if (cmp_o != null) {
					 cmp = cmp_o.toString();
				 }

			}
			return cmp;

		} else JOptionPane.showMessageDialog(te,"Please select one data record", "Select Record", JOptionPane.ERROR_MESSAGE);

		return null;
	}


	public Connection getNewConnection() throws SQLException{
		Connection conn = DriverManager.getConnection(this.connStr);
		// For Oracle connections, row prefetch is set to 1000 and the connection properties and
		// client info are printed; other drivers get the connection unchanged.
		if (conn instanceof OracleConnection) {
		    ((OracleConnection)conn).setDefaultRowPrefetch(1000);
		    Properties pros=((OracleConnection)conn).getProperties();
		    for (Object key : pros.keySet()){
		    	System.out.println("Key="+key+", val="+pros.get(key));
		    }
		    Properties prosc=((OracleConnection)conn).getClientInfo();
		    for (Object keyc : prosc.keySet()){
		    	System.out.println("Keyc="+keyc+", val="+prosc.get(keyc));
		    }
		    return conn;
		}
		return conn;
	}


	private static void tryClose(Connection conn) {
		// Close failures are ignored.
		try {if (conn != null) conn.close();} catch (SQLException e){}
	}

	/**
	 * Returns true if the current OS user is one of the developers.
	 */
	public boolean isUserEDKBDeveloper(){
		// Upper-casing user.name makes the check ignore case.
		String userNameUpper = System.getProperty("user.name").toUpperCase();
		if ( !userNameUpper.equals("DEVUSER1") && !userNameUpper.equals("DEVUSER2") )
			return false;
		return true;
	}

	/**
	 * Records in the database, on a background thread, who launched this module
	 * and from which host.
	 */
	private void recordProgramLaunchAsync() {
		// Runs on its own thread so opening the window does not wait for the database; any
		// exception is only printed, and the connection is closed in finally.
		new Thread() {
			public void run() {
				Connection con = null;
				try {
					String username = System.getProperty("user.name");
					con = EDKBNewTableAction.this.getNewConnection();
					Statement stmt = con.createStatement();
					InetAddress users_address = InetAddress.getLocalHost();
					String fq_hostname = users_address.getCanonicalHostName();
					// Names and host are quote-escaped before being placed in the SQL text; the
					// timestamp comes from Utils.sqlDateFromDateObject.
					stmt.executeUpdate("INSERT INTO arraytrackv2.standalone_User_history (username_true, username_arraytrack, fq_hostname, run_datetime,moduleName)\n" +
										"VALUES('"+ Utils.escapeQuotes(username) +"'," +
										"'" +Utils.escapeQuotes(username.toUpperCase())+ "'," +
										"'" +Utils.escapeQuotes(fq_hostname)+ "'," +
										Utils.sqlDateFromDateObject(new Date()) +
										",'EDKB_New')");
					con.commit();
					stmt.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally {
					tryClose(con);
				}
			}
		}.start();
	}

	static class FixWidthColumnSizer implements TableEdit.ColumnSizer {

		/**
		 * Caps the default width at 100: a computed 180 becomes 100, while 60 stays 60.
		 */
		public Integer sizeColumn(int vcix, TableEdit te) {

			TableEdit.DefaultColumnSizer dcs = new TableEdit.DefaultColumnSizer();

			int width = dcs.sizeColumn(vcix,te);

			return (width > 100) ? 100 : width;
		}
	}


	public static String getTimerStrHtml(String message, long start) {

		// A start of zero or less gives just the message; otherwise elapsed whole seconds are
		// added, so a start 2500 ms ago shows 2 s.
		if (start <= 0) return "<html><body>" +message+" ...." + "</body></html>";

		return "<html><body>" +message+" ...."
			+ "<br> Time elapsed: ["
			+ (System.currentTimeMillis() - start) / 1000
			+ " s]</body></html>";
	}

	public static ProgressDialog getProgressDialog(Window parent, String title) {
		// The first call creates, sizes, centres and shows one shared non-modal dialog; later
		// calls only change its title, and their parent argument is not used.
		if (prog_dlg == null) {
			prog_dlg = new ProgressDialog(parent, title, false);
			prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350, 100));

	        prog_dlg.setLocationRelativeTo(parent);
	        prog_dlg.setVisible(true);
		}
		else {
			prog_dlg.setTitle(title);
		}
		return prog_dlg;
	}

	public static void main(String[] args) throws Exception {

        // Loads the Oracle JDBC driver before any connection is requested.
        Class.forName("oracle.jdbc.OracleDriver");

        String pathwayConnStr = null;
		// args[0] is the schema and args[1] the connection string; fewer than two arguments throws
		// ArrayIndexOutOfBoundsException.
		String schemaName = args[0].trim();
		String connStr = args[1].trim();
		if ( args.length>2 ) {
			dataType = args[2];
		}
		// When the second argument is not a JDBC URL, a fixed connection string is used and also
		// passed as the pathway connection string.
		if (!args[1].startsWith("jdbc:")) {
			connStr = "jdbc:oracle:thin:USER/PASSWORD@(description=(address_list=(address=(protocol=tcp)(host=db1.example)(port=1610))(address=(protocol=tcp)(host=db2.example)(port=1528)))(source_route=yes)(connect_data=(sid=sciprod)))";
			pathwayConnStr = connStr;
		}
		// The splash window is closed after construction whether or not construction failed.
		Window splash_win = Utils.showModelessMessageWindow(null,"Starting EADB Library ...");
		try {
			new EDKBNewTableAction(schemaName, connStr, pathwayConnStr);
		}
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Error " + e.getMessage(), "Error",
											JOptionPane.INFORMATION_MESSAGE);
		}
		splash_win.dispose();
	}
}
