/*
 * Builds a Swing window for searching a database view of compound assay records: a left form takes
 * structure, name, formula, ID and assay criteria, and the right side shows a TableEdit result
 * grid under a VBChartPanel bar chart. Search actions turn the criteria into SQL filter text, set
 * it on the table at filter level 2 and relaunch the query. When a query finishes or is
 * interrupted, buildGAP rereads the table rows into hash tables that feed the chart, and the chart
 * and table stay linked through compound IDs and names. allColMap holds every TableColumn by
 * header and hidenColMap holds the columns removed from view; most cell lookups go through
 * allColMap to get model indexes. The static connStr, schemaName and dataType must be set, as main
 * does, before the constructor runs, because it opens the connection, loads the assay list and
 * builds the panels in a fixed order.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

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
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The frame is its own ActionListener: every button and combo box in both panels is routed through
 * actionPerformed by its action command string.
 */
public class EdkbLibrary extends JFrame implements ActionListener {
	/**
	 * Values for the constructor argument; only EXIT_ON_CLOSE makes closing the window end the
	 * JVM, any other value just closes the permanent connection.
	 */
	public static final String EXIT_ON_CLOSE = "exit";
	public static final String DO_NOTHING_ON_CLOSE = "noexit";

	/**
	 * When true, openExplore asks the JNLP BasicService to show a link instead of running a shell
	 * command.
	 */
	public static boolean useJNLP = false;
	/**
	 * Set false when a query starts and true when it finishes or is interrupted; a failed query
	 * leaves it false.
	 */
	boolean queryFinished = false;

	/**
	 * JDBC connection string from the second program argument; the constructor replaces the marker
	 * value "ext" with a built-in URL.
	 */
	protected static String connStr;
	protected static String schemaName;
	/**
	 * Shared source of connections; searches swap its permanent connection, while lookups open and
	 * close their own new connections.
	 */
	public static ConnectAbility connectAbility;
	/**
	 * View read by the default query; set in the constructor before the SQL text is built from it.
	 */
	String tableName;

	JFrame inframe;

	JSplitPane resultPane;
	NCTRMolViewer sketch;
	JCheckBox subCk;
	JCheckBox simCk;
	VBChartPanel chartPanel;
	JScrollPane chartPane;

	/**
	 * Assay names from getAssayType, in name order; buildSearchPanel fills the assay combo from
	 * it.
	 */
	String[] assayType;
	/**
	 * Filled by buildGAP: assay name maps to a Hashtable of compound name to a Vector of Float
	 * values on a log10 scale.
	 */
	Hashtable gapHash;
	/**
	 * Compound name to its Integer ID; when one name appears with several IDs the last row read
	 * wins.
	 */
	Hashtable cmpIdHash;
	/**
	 * Compound ID to the string form of its order of first appearance in the table, starting at
	 * "0".
	 */
	Hashtable codeHash;
	/**
	 * One two-element Vector per distinct ID, holding the ID and the compound name, in order of
	 * first appearance.
	 */
	Vector codeNameVecVec;

	JLabel totalhits_label = new JLabel();
	JLabel bindinghits_label = new JLabel();
	JLabel escreenhits_label = new JLabel();
	JLabel prolifhits_label = new JLabel();
	JLabel uterhits_label = new JLabel();
	JLabel genehits_label = new JLabel();
	JLabel summaryhits_label = new JLabel("SUMMARY");

	JFrame indivFrame;
	IndivPanel indivPanel;
	String indivCmpName;
	/**
	 * Stays -1 until buildIndivResult reads the ID of a selected row.
	 */
	int indivCmpCode = -1;

	JPanel rPanel;
	JPanel selectPanel;
	JComboBox moreCombo;
	JComboBox linkCombo;
	JComboBox exportCombo;
	/**
	 * Entries after the "Select one --" placeholder of the More Info combo; actionPerformed opens
	 * the single-compound view for any choice.
	 */
	String[] ekbMoreComboItems = { "Individual Compound" };
	/**
	 * Link targets; openWebLink matches these by prefix, so renaming one here must be matched
	 * there.
	 */
	String[] ekbLinkComboItems = { "ChemIDplus", "Toxline", "GeneTox", "HSDB", "Chem Finder", "Cactus", "NCI DTP",
			"ChemACX" };
	JPanel searchPanel;
	JPanel bbb;
	JButton queryButton;
	JButton stopButton;

	JComboBox nameOptCombo;
	JComboBox molIdCombo;
	JComboBox assayCombo;
	JTextField cText;
	JTextField oText;
	JTextField hText;
	JTextField nameValText;
	JTextField molIdText;
	JTextField weightVal2Text;
	JTextField weightVal1Text;
	JButton gapButton;
	JButton clearButton;
	JButton customTableButton;

	/**
	 * searchList and searchKey are read by getMissingList: the IDs searched for and the column
	 * header they are matched against.
	 */
	ArrayList searchList;
	String searchKey;
	long totalNumRecords;
	ButtonGroup andorGroup;

	ArrayList listArrayCk;
	TableEditScroller tableScroller;
	TableEdit resultSpd;

	int nextFilterLevel = -1;
	JEditorPane messageEditorPane;
	String message;
	boolean directSearch = true;

	ArrayList missingList;
	/**
	 * Columns removed from the visible table, keyed by header, so customizeTable can put the same
	 * TableColumn back.
	 */
	HashMap hidenColMap;
	/**
	 * Every column of the first table built, keyed by header; filled once by setAllColMap and used
	 * for all model-index lookups.
	 */
	HashMap allColMap;

	protected static final String[] EKB_DEFAULT_COL = { "ENDPOINT_VALUE", "ENDPOINT_NAME", "ASSAY_NAME",
			"SPECIES_STRAIN", "STRUCTURECATEGORY", "CAS_NUMBER", "MOLECULAR_WEIGHT", "PUBLICATION_DATE" };

	/**
	 * Headers hidden the first time a table is built, while hidenColMap does not exist yet.
	 */
	protected static final String[] EKB_DEFAULT_HIDECOL = { "SMILES", "NCTR_ID", "COMPOUND_CODE", "LAB_UNIVERSITY",
			"ASSAY_CLASS_NAME", "ACTIVITY_CATEGORY", "REFERENCE_CHEMICAL", "ROUTE_OF_COMPOUND" };

	/**
	 * Select-list entries in output order; getSqlColumns inserts the similarity column after the
	 * first two, so Similarity lands at column index 2.
	 */
	protected static final String[] EKB_SQL_DEFAULT_COL = { "l.ID", "l.COMPOUND_NAME", "l.ENDPOINT_VALUE",
			"l.ENDPOINT_NAME", "l.ASSAY_NAME", "l.SPECIES_STRAIN", "l.STRUCTURECATEGORY", "l.CAS_NUMBER", "l.FMLA",
			"l.MOLECULAR_WEIGHT", "l.AUTHORS", "l.TITLE", "l.JOURNAL", "l.VOLUME_NUMBER", "l.START_PAGE",
			"l.PUBLICATION_DATE as YEAR" };

	/**
	 * Appended after the visible columns so these fields are still fetched and available through
	 * allColMap, for example SMILES for the structure viewer.
	 */
	protected static final String[] EKB_SQL_DEFAULT_HIDECOL = { "l.SMILES", "l.NCTR_ID", "l.COMPOUND_CODE",
			"l.LAB_UNIVERSITY", "l.ASSAY_CLASS_NAME", "l.ACTIVITY_CATEGORY", "l.REFERENCE_CHEMICAL",
			"l.ROUTE_OF_COMPOUND" };

	protected static final String[] EKB_SMART_SIZE_COL = { "ID", "COMPOUND_NAME", "ENDPOINT_VALUE", "ENDPOINT_NAME",
			"ASSAY_NAME", "SPECIES_STRAIN", "STRUCTURECATEGORY", "CAS_NUMBER", "FMLA", "MOLECULAR_WEIGHT", "AUTHORS",
			"TITLE", "JOURNAL", "VOLUME_NUMBER", "START_PAGE", "PUBLICATION_DATE" };

	Color dark_blue = Color.blue.darker();
	protected String fileBrowsingDir;

	protected static String pathwayConnStr;
	protected static String userNameUpper;

	/**
	 * "normal" lists every assay; "ER" or "AR" restricts the assay list to matching binding assays
	 * and builds dataFilter.
	 */
	protected static String dataType = "normal";
	/**
	 * SQL condition built in buildSearchPanel for the ER and AR modes and applied at filter level
	 * 5 in buildSpdScroller.
	 */
	protected static String dataFilter = "";

	public EdkbLibrary(String on_close) {
		super("EDKB Library");

		// Stored upper-cased so isUserNctrDeveloper can compare it with a fixed upper-case name.
		userNameUpper = System.getProperty("user.name").toUpperCase();
		inframe = this;
		inframe.setIconImage(ImageIcons.getEDKBIcon().getImage());

		missingList = new ArrayList(200);
		tableName = "EKB_VIEW";

		// On close the permanent connection, which structure searches replace with their own, is
		// closed before any exit.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (connectAbility.getPermanentConnection() != null)
					close(connectAbility.getPermanentConnection());
				if (on_close.equals(EXIT_ON_CLOSE))
					System.exit(0);
			}

		});

		try {

			// The marker "ext" is swapped for a built-in connection URL, which pathwayConnStr also
			// takes; any other value is used exactly as given.
			if (connStr.equals("ext")) {
				connStr = "jdbc:oracle:thin:USERNAME/PASSWORD@(description=(address_list=(address=(protocol=tcp)(host=db-primary.example)(port=1610))(address=(protocol=tcp)(host=db-secondary.example)(port=1528)))(source_route=yes)(connect_data=(sid=sciprod)))";
				pathwayConnStr = connStr;
			}

			// Loads the Oracle JDBC driver class so DriverManager can resolve the thin URL.
			Class.forName("oracle.jdbc.OracleDriver");

			connectAbility = new ConnectAbility(null, connStr);

			// Runs on its own thread so building the window does not wait for the launch record to
			// be written.
			recordProgramLaunchAsync();

			// The left outer join keeps records with no similarity row; their Similarity column is
			// then null.
			String ekb_cols = getSqlColumns(EKB_SQL_DEFAULT_COL, EKB_SQL_DEFAULT_HIDECOL);
			String ekb_sql = " SELECT " + ekb_cols + " FROM tkb." + tableName + " l" + " LEFT OUTER JOIN "
					+ "tkb.COMPOUND_TANIMOTO t " + "ON t.id = l.id  ";

			// Order matters: the assay list must exist before buildSearchPanel fills the combo,
			// and selectPanel must exist before buildSpdScroller moves the toolbar buttons into
			// bbb.
			assayType = getAssayType();
			buildSelectPanel();
			buildSearchPanel();
			buildSpdScroller(ekb_sql, true);

		} catch (SQLException sqle) {
			// On a failed connection or missing driver the constructor returns before the layout
			// code, so no window is shown.
			sqle.printStackTrace();
			JOptionPane.showMessageDialog(null, "Connection failed...\n " + sqle.getMessage());
			return;
		} catch (ClassNotFoundException ce) {
			ce.printStackTrace();
			return;
		}
		// Placeholder on the top side of the split until the first finished query puts the chart
		// there.
		JLabel temp = new JLabel("Graphic Activity Profile . . . .", SwingConstants.CENTER);
		temp.setMinimumSize(new Dimension(300, 200));

		// getComponentCount on this split pane counts the divider too, so later code reads 3 as
		// both sides filled and 2 as only the table shown.
		resultPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, temp, tableScroller);

		rPanel = new JPanel();
		rPanel.setLayout(new BorderLayout());
		rPanel.add(selectPanel, BorderLayout.NORTH);
		if (tableScroller != null)
			rPanel.add(resultPane, BorderLayout.CENTER);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, searchPanel, rPanel);

		inframe.getContentPane().setLayout(new BorderLayout());
		inframe.getContentPane().add(splitPane, BorderLayout.CENTER);
		inframe.setLocation(100, 100);
		inframe.setSize(new Dimension(900, 800));
		inframe.setVisible(true);
	}

	/**
	 * Creates the chart panel and its click handler: a click on a bar selects every table row
	 * whose ID matches that bar's compound and scrolls to the first of them.
	 */
	public void initGAP() {
		chartPanel = new VBChartPanel();
		chartPanel.setToolTipText(
				"Graphical representation of the table. click bar to select; double-click bar to show details");
		chartPanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (resultSpd == null)
					return;

				int first_data_row_ix = resultSpd.getFirstDataRowIndex();
				int last_data_row_ix = resultSpd.getLastDataRowIndex();
				// The ID column's model index is read from allColMap so it stays correct after
				// columns are hidden or moved.
				TableColumn tc = (TableColumn) allColMap.get("ID");
				int cmpcode_col_ix = tc.getModelIndex();

				// mouseDown sets showItem to the bar under the pointer, or null when the click
				// hits no bar, which then clears the table selection.
				chartPanel.mouseDown(e, e.getX(), e.getY());

				if (chartPanel.showItem == null) {
					resultSpd.clearSelection();
					return;
				}

				String name_p = chartPanel.showItem.getCmpName();
				// Bar names map to IDs through cmpIdHash, built in buildGAP from the same rows.
				String id_p = ((Integer) cmpIdHash.get(name_p)).toString();
				int index0;
				int index1;
				index0 = index1 = -1;

				DefaultListSelectionModel dls = (DefaultListSelectionModel) resultSpd.getSelectionModel();
				dls.clearSelection();

				// s_ix starts at 6 so the view scrolls only when the first match lies below row 6;
				// for example a first match at row 40 with rows 16 pixels high moves the scroll
				// bar to 640.
				int s_ix = 6;
				int count = 0;

				for (int row_ix = first_data_row_ix; row_ix <= last_data_row_ix; row_ix++) {
					Object o = resultSpd.getModel().getValueAt(row_ix, cmpcode_col_ix);
					if (o != null) {
						String id_s = o.toString();
						if (id_p != null && id_s.equals(id_p)) {
							count++;
							if (count == 1)
								s_ix = row_ix;
							dls.addSelectionInterval(row_ix, row_ix);
						}
					}
					o = null;
				}

				if (s_ix > 6) {
					int row_h = resultSpd.getRowHeight();
					JScrollBar bar = tableScroller.getScrollPane().getVerticalScrollBar();
					bar.setValue(s_ix * row_h);
				}
			}
		});
	}

	/**
	 * Builds the top strip of the result side: the More Info and Link To combos with Go buttons,
	 * and a button bar for query control, clearing, chart toggling, column choice and export.
	 */
	protected void buildSelectPanel() {
		selectPanel = new JPanel();
		selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));

		JLabel moreLabel = new JLabel("More Info ...");
		moreCombo = new JComboBox();
		moreCombo.addItem("Select one --");
		for (int i = 0; i < ekbMoreComboItems.length; i++)
			moreCombo.addItem(ekbMoreComboItems[i]);
		// Combo and Go button share one action command, so both choosing an item and clicking Go
		// run the same branch of actionPerformed.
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
		for (int i = 0; i < ekbLinkComboItems.length; i++)
			linkCombo.addItem(ekbLinkComboItems[i]);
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
		ppp.add(morePanel);
		ppp.add(linkPanel);

		bbb = new JPanel();
		// On the constructor path these are still null; buildSpdScroller adds the table toolbar's
		// buttons at index 0 later.
		if (stopButton != null)
			bbb.add(stopButton, 0);
		if (queryButton != null)
			bbb.add(queryButton, 0);
		clearButton = new JButton("Clear");
		clearButton.setActionCommand("Clear");
		clearButton.setToolTipText("Clear all the searching filters and reload the default dataset.");
		clearButton.addActionListener(this);
		bbb.add(clearButton);

		// Starts as "Hide GAP" because the first finished query shows the chart; the GAP branch of
		// actionPerformed switches the label.
		gapButton = new JButton("Hide GAP", ImageIcons.getGAPIcon());
		gapButton.setActionCommand("GAP");
		gapButton.setToolTipText("Graphic Activity Profile");
		gapButton.addActionListener(this);
		bbb.add(gapButton);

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

		System.out.println("Exporting table for users enabled");
		bbb.add(exportGoButton);

		bbb.add(new JSeparator(SwingConstants.HORIZONTAL));
		bbb.add(new JSeparator(SwingConstants.HORIZONTAL));
		bbb.add(new JSeparator(SwingConstants.HORIZONTAL));
		bbb.add(new JSeparator(SwingConstants.HORIZONTAL));

		selectPanel.add(ppp);
		selectPanel.add(bbb);
	}

	/**
	 * Builds the scrollable search form: the structure sketch with substructure and similarity
	 * options, then name, formula, molecule ID and assay fields with Search and Clear buttons.
	 */
	protected void buildSearchPanel() {
		JPanel chem_row = new JPanel();
		chem_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Compound Structure Search"));
		sketch = new NCTRMolViewer();

		JPanel ck_panel = new JPanel();
		ButtonGroup bg = new ButtonGroup();
		// The ButtonGroup makes the two options exclusive, with substructure selected by default.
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

		JLabel chem_label = new JLabel("Specify Chemical Fields:", ImageIcons.getCircle1Icon(), SwingConstants.LEFT);
		nameOptCombo = new JComboBox(new String[] { "contains", "like", "=", "==", });
		nameValText = new JTextField(6);
		JPanel name_row = new JPanel();
		name_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Compound Name"));
		name_row.add(nameOptCombo);
		name_row.add(nameValText);

		weightVal1Text = new JTextField(5);
		weightVal2Text = new JTextField(5);
		JPanel weight_row = new JPanel();
		weight_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Mol. Weight Range"));
		weight_row.add(weightVal1Text);
		weight_row.add(new JLabel("-"));
		weight_row.add(weightVal2Text);

		// Counts for carbon, hydrogen and oxygen; SearchID turns them into a LIKE pattern on the
		// formula column.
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
		formula_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Formula"));
		formula_row.add(formula_value_panel);

		// SearchID adds a condition only for CAS_Number and NCTR_ID.
		molIdCombo = new JComboBox(new String[] { "CAS_Number", "NCTR_ID", "NCI_Number" });
		molIdText = new JTextField(6);
		JPanel molecule_id_row = new JPanel();
		molecule_id_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Mol. ID"));
		molecule_id_row.add(molIdCombo);
		molecule_id_row.add(molIdText);

		JLabel assay_label = new JLabel("Specify Assay Type:", ImageIcons.getCircle2Icon(), SwingConstants.LEFT);
		assayCombo = new JComboBox();
		// In normal mode "--Select All--" comes first, and SearchID compares the selected text
		// with it to skip the assay condition.
		if (dataType.equals("normal")) {
			assayCombo.addItem("--Select All--");
			for (int i = 0; i < assayType.length; i++) {
				assayCombo.addItem(assayType[i]);
			}
		} else {
			String author = "";
			// In the restricted modes only assay names with the matching binding prefix are listed
			// and there is no select-all entry.
			if (dataType.equals("ER")) {
				for (int i = 0; i < assayType.length; i++)
					if (assayType[i].startsWith("ER Binding"))
						assayCombo.addItem(assayType[i]);
				author = "Hale";
			} else if (dataType.equals("AR")) {
				for (int i = 0; i < assayType.length; i++)
					if (assayType[i].startsWith("AR Binding"))
						assayCombo.addItem(assayType[i]);
				author = "Moreno";
			}
			// dataFilter combines the first listed assay with an author pattern; buildSpdScroller
			// applies it at filter level 5.
			String assay_type = (assayCombo.getSelectedItem()).toString();
			dataFilter = "l.ASSAY_NAME = '" + assay_type + "' and l.AUTHORS like '%" + author + "%'";
		}
		assayCombo.setPreferredSize(new Dimension(200, 25));
		JButton searchIDButton = new JButton("Search");
		searchIDButton.setBackground(Color.pink);
		searchIDButton.setActionCommand("SearchID");
		searchIDButton.addActionListener(this);
		JPanel s_p = new JPanel(); // set alignment used FlowLayout
		s_p.add(searchIDButton);

		// A second Clear button, separate from the field of the same name, that sends the same
		// Clear command.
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
		p1.add(chem_row);
		sp.add(p1);

		sp.add(new JSeparator(SwingConstants.HORIZONTAL));
		sp.add(new JSeparator(SwingConstants.HORIZONTAL));

		JPanel p0 = new JPanel();
		p0.setLayout(new FlowLayout(FlowLayout.LEFT));
		p0.add(chem_label);
		sp.add(p0);

		JPanel p2 = new JPanel();
		p2.setLayout(new FlowLayout(FlowLayout.LEFT));
		p2.add(name_row);
		sp.add(p2);

		JPanel p4 = new JPanel();
		p4.setLayout(new FlowLayout(FlowLayout.LEFT));
		p4.add(formula_row);
		sp.add(p4);

		JPanel p5 = new JPanel();
		p5.setLayout(new FlowLayout(FlowLayout.LEFT));
		p5.add(molecule_id_row);
		sp.add(p5);

		JPanel p6 = new JPanel();
		p6.setLayout(new FlowLayout(FlowLayout.LEFT));
		p6.add(assay_label);
		sp.add(p6);

		JPanel p7 = new JPanel();
		p7.setLayout(new FlowLayout(FlowLayout.LEFT));
		p7.add(assayCombo);
		sp.add(p7);

		JPanel p8 = new JPanel();
		p8.setLayout(new FlowLayout());
		p8.add(s_p);
		sp.add(p8);

		JPanel p9 = new JPanel();
		p9.setLayout(new FlowLayout());
		p9.add(c_p);
		sp.add(p9);

		// The whole form scrolls, and the minimum size lets the split pane shrink it to 150 pixels
		// wide.
		JScrollPane jsp = new JScrollPane(sp);
		searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		searchPanel.add(jsp, BorderLayout.CENTER);
		searchPanel.setMinimumSize(new Dimension(150, 200));
	}

	/**
	 * Creates the TableEdit for sql_str, moves its query and stop buttons into the button bar,
	 * wires the query, click and selection listeners, optionally runs the query and then hides the
	 * columns recorded as hidden.
	 */
	protected void buildSpdScroller(String sql_str, boolean launch_query) throws SQLException {
		resultSpd = new TableEdit(sql_str, "EKB Query", connectAbility);
		tableScroller = new TableEditScroller(resultSpd);

		// Rows are fetched in pages of 5000.
		resultSpd.setPageSize(5000);
		resultSpd.setSmartSizeColumns(false);
		// Filter level 5 holds the ER or AR restriction; search actions use level 2, so the two
		// combine.
		if (!dataType.equals("normal"))
			resultSpd.setFilter(5, dataFilter);

		// Turns on the total count that recordCountingFinished later stores in totalNumRecords.
		resultSpd.setShouldCountTotalRecordsInResultSet(true);

		// Filled only on the first build, so later rebuilds keep the TableColumn objects of the
		// first table.
		if (allColMap == null) {
			allColMap = new HashMap(20);
			setAllColMap(allColMap, resultSpd);
		}

		JToolBar bar = resultSpd.getToolBar();
		if (bar == null)
			System.out.println("toobar is null");
		// The code expects the query button at toolbar index 0 and stop at index 1; adding each at
		// index 0 leaves query before stop at the front of bbb.
		stopButton = (JButton) bar.getComponentAtIndex(1);
		queryButton = (JButton) bar.getComponentAtIndex(0);
		if (stopButton != null)
			bbb.add(stopButton, 0);
		if (queryButton != null)
			bbb.add(queryButton, 0);
		// The query button's first action listener is removed and a mouse click runs the query
		// instead, so the button reacts to mouse clicks only.
		ActionListener[] qc = queryButton.getActionListeners();
		if (qc != null && qc.length > 0)
			queryButton.removeActionListener(qc[0]);
		queryButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				resultSpd.launchQuery();
			}
		});

		resultSpd.addQueryListener(new QueryListener() {
			public void queryStarted(QueryEvent qe) {
				queryFinished = false;
				inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}

			public void queryFailed(QueryEvent qe) {
				inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			public void queryInterrupted(QueryEvent qe) {
				queryFinished = true;
				inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				if (resultPane == null)
					return;
				// The count is read before buildGAP; a value of 3 means the top side still holds a
				// component, which is swapped for a fresh scroll pane around the chart with the
				// table below it.
				int cmp_num = resultPane.getComponentCount();
				buildGAP();
				if (gapHash != null) {
					if (cmp_num == 3) {
						int w = resultPane.getWidth();
						chartPane = new JScrollPane(chartPanel);
						chartPane.setPreferredSize(new Dimension(w, 320));
						tableScroller.setPreferredSize(new Dimension(w, 200));
						resultPane.remove(resultPane.getTopComponent());
						resultPane.remove(resultPane.getBottomComponent());
						resultPane.setTopComponent(chartPane);
						resultPane.setBottomComponent(tableScroller);
					}

					// Nothing is charted when no row had a usable relative-potency value, so
					// initChart is skipped.
					if (gapHash.size() <= 0 || cmpIdHash.size() <= 0 || chartPanel == null)
						return;
					chartPanel.initChart(gapHash, cmpIdHash);
					chartPanel.revalidate();

				}
			}

			// Same chart refresh as queryInterrupted; while the chart is hidden the count is 2 and
			// only the data is rebuilt.
			public void queryFinished(QueryEvent qe) {
				queryFinished = true;
				inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				if (resultPane == null)
					return;
				int cmp_num = resultPane.getComponentCount();
				buildGAP();
				if (gapHash != null) {
					if (cmp_num == 3) {
						int w = resultPane.getWidth();
						chartPane = new JScrollPane(chartPanel);
						chartPane.setPreferredSize(new Dimension(w, 320));
						tableScroller.setPreferredSize(new Dimension(w, 200));
						resultPane.remove(resultPane.getTopComponent());
						resultPane.remove(resultPane.getBottomComponent());
						resultPane.setTopComponent(chartPane);
						resultPane.setBottomComponent(tableScroller);
					}

					if (gapHash.size() <= 0 || cmpIdHash.size() <= 0 || chartPanel == null)
						return;
					chartPanel.initChart(gapHash, cmpIdHash);
					chartPanel.revalidate();

				}
			}

			public void recordCountingFinished(QueryEvent qe) {
				// Record counting ends separately from the query, so the total is stored here
				// rather than in queryFinished.
				totalNumRecords = tableScroller.getTable().totalRecordsInResultSet();
			}
		}); // QueryListener

		// A click on a data row loads that row's SMILES into the sketch; an empty SMILES clears
		// it, and query-by-example and insert rows are skipped.
		resultSpd.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int r_ix = resultSpd.getSelectedRow();
				if (r_ix == -1 || resultSpd.isQbeRow(r_ix) || resultSpd.isInsertRow(r_ix))
					return;
				int smile_col_ix = ((TableColumn) allColMap.get("SMILES")).getModelIndex();
				Object smile_o = resultSpd.getModel().getValueAt(r_ix, smile_col_ix);
				if (smile_o != null) {
					String smiles = smile_o.toString();
					sketch.setModel(smiles);
				} else {
					sketch.setModel(null);
				}
			}
		});

		// Same sketch update for selection changes from the keyboard or from code, such as the
		// chart click handler.
		resultSpd.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int r_ix = resultSpd.getSelectedRow();
				if (r_ix == -1 || resultSpd.isQbeRow(r_ix) || resultSpd.isInsertRow(r_ix))
					return;
				int smile_col_ix = ((TableColumn) allColMap.get("SMILES")).getModelIndex();
				Object smile_o = resultSpd.getModel().getValueAt(r_ix, smile_col_ix);
				if (smile_o != null) {
					String smiles = smile_o.toString();
					sketch.setModel(smiles);
				} else {
					sketch.setModel(null);
				}
			}
		});

		// Highlights the selected row's compound in the chart, but only while the chart side is
		// shown.
		resultSpd.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				if (chartPanel == null)
					return;
				int cmp_num = resultPane.getComponentCount();
				if (cmp_num == 2)
					return;
				int cname_col_ix = ((TableColumn) allColMap.get("COMPOUND_NAME")).getModelIndex();
				int r_ix = resultSpd.getSelectedRow();
				if (r_ix == -1 || resultSpd.isQbeRow(r_ix) || resultSpd.isInsertRow(r_ix))
					return;
				Object name = resultSpd.getModel().getValueAt(r_ix, cname_col_ix);
				if (name != null) {
					// Resets the message count and repaints any previous highlight before drawing
					// the new compound's information.
					chartPanel.msgCount = 0;
					if (chartPanel.dirtyRect != null)
						chartPanel.repaintDirtyRegion();
					String showCmpName = name.toString();
					chartPanel.drawAllInfo(chartPanel.getVBCGraphics(), showCmpName);
				}
			}
		});

		// The page size is set again after launching the query.
		if (launch_query) {
			resultSpd.launchQuery();
			resultSpd.setPageSize(5000);
		}

		// The first build hides the default columns; later builds hide again every header already
		// in the map, so a rebuilt table keeps the user's column choices.
		if (hidenColMap == null) {
			hidenColMap = new HashMap(20);
			for (int i = 0; i < EKB_DEFAULT_HIDECOL.length; i++)
				hideColumn(hidenColMap, EKB_DEFAULT_HIDECOL[i], resultSpd);
		} else {
			Iterator it = hidenColMap.keySet().iterator();
			while (it.hasNext()) {
				String it_str = (String) it.next();
				hideColumn(hidenColMap, it_str, resultSpd);
			}
		}

		resultSpd.revalidate();
		resultSpd.repaint();
	}

	/**
	 * Reads every data row of the current table into gapHash, cmpIdHash, codeHash and
	 * codeNameVecVec, replacing their previous contents.
	 */
	private void buildGAP() {
		if (chartPanel == null)
			initGAP();

		int first_data_row_ix = resultSpd.getFirstDataRowIndex();
		int last_data_row_ix = resultSpd.getLastDataRowIndex();
		// With no data rows the chart items are cleared and the method returns before the hash
		// tables are replaced.
		if (first_data_row_ix == -1 || last_data_row_ix == -1) {
			chartPanel.itemsVec = null;
			chartPanel.repaint();
			return;
		}

		gapHash = new Hashtable(20);
		cmpIdHash = new Hashtable(20);

		codeHash = new Hashtable(20);
		Vector codeNameVec = new Vector(5);
		codeNameVecVec = new Vector(5, 5);

		AbstractTableModel tm = resultSpd.getModel();

		int num_rows = resultSpd.getRowCount();

		int eval_col_ix = ((TableColumn) allColMap.get("ENDPOINT_VALUE")).getModelIndex();
		int ename_col_ix = ((TableColumn) allColMap.get("ENDPOINT_NAME")).getModelIndex();
		int assay_col_ix = ((TableColumn) allColMap.get("ASSAY_NAME")).getModelIndex();
		int cname_col_ix = ((TableColumn) allColMap.get("COMPOUND_NAME")).getModelIndex();
		int cid_col_ix = ((TableColumn) allColMap.get("ID")).getModelIndex();
		int no = 0;
		// Any of the five required columns without a model index stops the build with a dialog
		// naming the missing fields.
		if (eval_col_ix == -1 || ename_col_ix == -1 || assay_col_ix == -1 || cname_col_ix == -1 || cid_col_ix == -1) {
			StringBuffer missing_buf = new StringBuffer(30);
			if (eval_col_ix == -1)
				missing_buf.append("    ENDPOINT_VALUE\n");
			if (ename_col_ix == -1)
				missing_buf.append("    ENDPOINT_NAME\n");
			if (assay_col_ix == -1)
				missing_buf.append("    ASSAY_NAME\n");
			if (cname_col_ix == -1)
				missing_buf.append("    COMPOUND_NAME\n");
			JOptionPane
					.showMessageDialog(inframe,
							"The following fields must be selected as output columns\nin order to display an activity profile graph:\n"
									+ missing_buf.toString(),
							"Required Output Columns Missing", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Each new ID gets the next count in codeHash; for example IDs 7, 7, 3 give 7 to "0" and 3
		// to "1".
		for (int row_ix = first_data_row_ix; row_ix <= last_data_row_ix; row_ix++) {
			Object cid = tm.getValueAt(row_ix, cid_col_ix);
			String cid_str = cid.toString();
			Integer ent = new Integer(cid_str);
			if (!codeHash.containsKey(ent)) {
				String count = (new Integer(no)).toString();
				codeHash.put(ent, count);
				no++;

				String compound_name = (String) tm.getValueAt(row_ix, cname_col_ix);
				codeNameVec.addElement(ent);
				codeNameVec.addElement(compound_name);
				codeNameVecVec.addElement(codeNameVec);
				codeNameVec = new Vector(5);
			}

			// Rows with an empty value or an empty assay, endpoint or compound name are still
			// counted in codeHash but add nothing to the chart.
			Object eval = tm.getValueAt(row_ix, eval_col_ix);
			if (eval != null) {
				String eval_str = eval.toString();
				if (eval_str.length() != 0) {

					String aname = (String) tm.getValueAt(row_ix, assay_col_ix);
					if (aname == null || aname.length() == 0)
						continue;
					String ename = (String) tm.getValueAt(row_ix, ename_col_ix);
					if (ename == null || ename.length() == 0)
						continue;
					ename = ename.toUpperCase();
					String cname = (String) tm.getValueAt(row_ix, cname_col_ix);
					if (cname == null || cname.length() == 0 || cid == null)
						continue;
					cid_str = cid.toString();
					if (cid_str.length() == 0)
						continue;

					// Only relative-potency endpoints are charted; names are compared after
					// upper-casing, so "logRBA" matches "LOGRBA".
					if (ename.equals("RBA") || ename.equals("LOG(RBA)") || ename.equals("LOGRBA")
							|| ename.equals("RPP") || ename.equals("LOG(RPP)") || ename.equals("LOGRPP")
							|| ename.equals("RP") || ename.equals("LOG(RP)") || ename.equals("LOGRP")) {

						Float eval_dbl = new Float(Float.parseFloat(eval_str));
						// Raw RBA, RPP and RP values above zero become log10 values, for example
						// RBA 100 becomes 2.0; values already in log form, and raw values of zero
						// or below, are kept as read.
						if ((ename.equals("RBA") || ename.equals("RPP") || ename.equals("RP"))
								&& eval_dbl.floatValue() > 0)
							eval_dbl = new Float(java.lang.Math.log(eval_dbl.doubleValue()) / java.lang.Math.log(10));

						// Several rows for the same assay and compound append to one Vector, so a
						// compound can carry several values per assay.
						Hashtable comps_hash = (Hashtable) gapHash.get(aname);
						if (comps_hash == null) {
							gapHash.put(aname, comps_hash = new Hashtable());
							Vector values_vec = new Vector();
							comps_hash.put(cname, values_vec);
							values_vec.addElement(eval_dbl);
						} else {
							Vector values_vec = (Vector) comps_hash.get(cname);
							if (values_vec == null) {
								values_vec = new Vector();
								comps_hash.put(cname, values_vec);
								values_vec.addElement(eval_dbl);
							} else
								values_vec.addElement(eval_dbl);
						}
						cmpIdHash.put(cname, new Integer(cid_str));
					}
				}
			}
		}
	}

	/**
	 * Builds a summary panel: total hits is the number of distinct IDs in codeHash, and each assay
	 * line counts the distinct compounds charted under that exact assay name, or 0 when none;
	 * buildGAP must run first.
	 */
	private JPanel buildSummary() {
		int hash_size = 0;

		JPanel sumPane = new JPanel();
		sumPane.setToolTipText(
				"Summary of query results (\'Total hits\' is the number of compounds matching the query)");
		sumPane.setBorder(new BevelBorder(BevelBorder.RAISED));
		sumPane.setLayout(new BoxLayout(sumPane, BoxLayout.Y_AXIS));
		sumPane.setBackground(Color.white);
		new Font("Arial", Font.BOLD, 12);

		JPanel sum0 = new JPanel();
		sum0.add(new JLabel("SUMMARY"));
		sum0.setBackground(Color.lightGray);

		totalhits_label.setText("Total hits: " + codeHash.size());
		JPanel sum1 = new JPanel();
		sum1.add(totalhits_label);
		sum1.setBackground(Color.white);

		Hashtable hash = (Hashtable) gapHash.get("Binding (Receptor Binding Assay)");
		if (hash != null)
			hash_size = hash.size();
		else
			hash_size = 0;
		bindinghits_label.setText("ER Binding Assay : " + hash_size);
		JPanel sum2 = new JPanel();
		sum2.add(bindinghits_label);
		sum2.setBackground(Color.lightGray);

		hash = (Hashtable) gapHash.get("Escreen (Cell Proliferation Assay)");
		if (hash != null)
			hash_size = hash.size();
		else
			hash_size = 0;
		escreenhits_label.setText("Escreen Assay : " + hash_size);
		JPanel sum3 = new JPanel();
		sum3.add(escreenhits_label);
		sum3.setBackground(Color.white);

		hash = (Hashtable) gapHash.get("Proliferation (Cell Proliferation Assay)");
		if (hash != null)
			hash_size = hash.size();
		else
			hash_size = 0;
		prolifhits_label.setText("Proliferation Assay : " + hash_size);
		JPanel sum4 = new JPanel();
		sum4.add(prolifhits_label);
		sum4.setBackground(Color.lightGray);

		hash = (Hashtable) gapHash.get("Uterotrophic Assay");
		if (hash != null)
			hash_size = hash.size();
		else
			hash_size = 0;
		uterhits_label.setText("Uterotrophic Assay : " + hash_size);
		JPanel sum5 = new JPanel();
		sum5.add(uterhits_label);
		sum5.setBackground(Color.white);

		hash = (Hashtable) gapHash.get("Gene (Reporter Gene Assay)");
		if (hash != null)
			hash_size = hash.size();
		else
			hash_size = 0;
		genehits_label.setText("Gene Assay : " + hash_size);
		JPanel sum6 = new JPanel();
		sum6.add(genehits_label);
		sum6.setBackground(Color.lightGray);

		sumPane.add(sum0);
		sumPane.add(sum1);
		sumPane.add(sum2);
		sumPane.add(sum3);
		sumPane.add(sum4);
		sumPane.add(sum5);
		sumPane.add(sum6);

		return sumPane;
	}

	/**
	 * Maps every header to its TableColumn, looping from the last column down so that for a
	 * repeated header the leftmost column is the one kept.
	 */
	private void setAllColMap(HashMap map, TableEdit te) {
		TableColumn tab_col;
		TableColumnModel col_model = te.getColumnModel();
		int col_count = col_model.getColumnCount();

		for (int cix = col_count - 1; cix >= 0; cix--) {
			tab_col = col_model.getColumn(cix);
			String col_header = (col_model.getColumn(cix).getHeaderValue()).toString();
			map.put(col_header, tab_col);
		}
	}

	/**
	 * Returns the searched IDs that do not appear in the searchKey column of the table, reversed
	 * by Utils.getReverseList.
	 */
	private ArrayList getMissingList(HashMap all_map, TableEdit te) {
		ArrayList missing_list;
		ArrayList missing_list_opposit = null;

		missing_list = new ArrayList(searchList);
		int row_count = te.getRowCount();
		// An empty table returns a plain copy of the whole search list, not reversed.
		if (row_count == 0)
			return missing_list;
		ArrayList return_list = new ArrayList(row_count);

		if (all_map != null && searchList != null && searchList.size() > 0 && searchKey != null) {
			if (all_map.containsKey(searchKey)) {
				TableColumn tc = (TableColumn) all_map.get(searchKey);
				if (tc != null) {
					int gen_ix = tc.getModelIndex();
					if (gen_ix != -1) {
						for (int i = 0; i < row_count; i++) {
							String s = null;
							Object o = te.getModel().getValueAt(i, gen_ix);
							if (o != null)
								s = o.toString();
							if (s != null && s.length() > 0)
								return_list.add(s);
						}
					}
				}
			}
			// When the column yields no values the copy of the search list is returned as is; when
			// every ID was found the method returns null.
			if (return_list.size() <= 0)
				return missing_list;
			if (missing_list.removeAll(return_list))
				System.out.println(
						"searchlist remove returnlist = missing list size =" + missing_list.size());
		}

		if (missing_list != null && missing_list.size() > 0)
			missing_list_opposit = Utils.getReverseList(missing_list);
		return missing_list_opposit;
	}

	/**
	 * Joins IDs into an OR chain without quoting, for example {"5", "9"} gives "l.id=5 or l.id=9".
	 */
	public String getString(String[] ids) {
		if (ids == null) {
			System.out.println("get result null");
			return null;
		}
		String query = "l.id=" + ids[0];
		for (int i = 1; i < ids.length; i++) {
			query = query + " or l.id=" + ids[i];
		}
		return query;
	}

	public void clearSearchAndFilter() {
		cText.setText("");
		oText.setText("");
		hText.setText("");
		nameValText.setText("");
		molIdText.setText("");
		assayCombo.setSelectedIndex(0);
		sketch.setModel(null);

		// Clears every filter level, including the level 5 restriction of the ER and AR modes.
		clearAllFilters();
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae == null)
			return;

		String action = ae.getActionCommand();
		// Clear empties the form and sketch, drops all filters and reruns the query.
		if (action.equals("Clear")) {
			clearSearchAndFilter();
			resultSpd.launchQuery();
		} else if (action.equals("SearchStructure")) {
			String[] ids = null;
			// Substructure search runs on a new connection with auto-commit off; when IDs come
			// back, that connection replaces the permanent one and the IDs are written to a
			// scratch table on it.
			if (subCk.isSelected()) {
				Connection con = null;
				inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				try {
					con = connectAbility.getNewConnection();
					con.setAutoCommit(false);

					ids = sketch.subStructureSearch(con, "TKB", "COMPOUND");
					if (ids != null) {
						if (connectAbility.getPermanentConnection() != null)
							close(connectAbility.getPermanentConnection());
						connectAbility.setPermanentConnection(con);

						String temp_table = "TKB.SCRATCH_NUM_COMPOUND_IDS_TKB";
						Utils.insertIntoTempTable(temp_table, ids, con);

						// Filter level 2 limits the table to the IDs now in the scratch table.
						String filter = " l.id in (select id from " + temp_table + ") ";
						resultSpd.setFilter(2, filter);
						resultSpd.launchQuery();
					}
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(getParent(),
							"The database connection is down and could not make "
									+ "the requested search. Please wait for a while and "
									+ "try again. If the problem could not be solved, please send "
									+ "the following error message to the support team. \n Error Message: \n"
									+ ex.getMessage(),
							"Database connection error", JOptionPane.INFORMATION_MESSAGE);
					System.err.println(
							"Could not make the connection. Here is the stacktrace: \n" + ex.getMessage());
					// On failure the new connection is closed and the permanent one stays in
					// place.
					close(con);
				}
			} else if (simCk.isSelected()) {
				inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				Connection con = null;
				try {
					con = connectAbility.getNewConnection();
					con.setAutoCommit(false);

					// Similarity search also runs on a new connection that then replaces the
					// permanent one.
					sketch.SimilaritySearch(con, "TKB", "COMPOUND");
					if (connectAbility.getPermanentConnection() != null)
						close(connectAbility.getPermanentConnection());
					connectAbility.setPermanentConnection(con);

					// Sorts by column index 2, the Similarity column from getSqlColumns, with the
					// direction flag false, and clears the level 2 filter so every record is
					// ranked.
					int[] order_cols = { 2 };
					boolean[] order_dirs = new boolean[1];
					resultSpd.setOrderByColumns(order_cols, order_dirs);

					resultSpd.setFilter(2, (String) null);
					resultSpd.setPageSize(5000);
					resultSpd.launchQuery();
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(getParent(),
							"The database connection is down and could not make "
									+ "the requested search. Please wait for a while and "
									+ "try again. If the problem could not be solved, please send "
									+ "the following error message to the support team. \n Error Message: \n"
									+ ex.getMessage(),
							"Database connection error", JOptionPane.INFORMATION_MESSAGE);
					System.err.println(
							"Could not make the connection. Here is the stacktrace: \n" + ex.getMessage());
					close(con);
				}
			}
			// Reached after either branch, including after an error, so the wait cursor is always
			// reset.
			inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		} else if (action.equals("SearchID")) {
			// Each filled field adds an " AND ( ... )" clause; the clauses are joined and the
			// leading " AND" is removed before the filter is set.
			String name = nameValText.getText();
			String c_val = cText.getText();
			String h_val = hText.getText();
			String o_val = oText.getText();
			String id_type = (molIdCombo.getSelectedItem()).toString();
			String id_text = molIdText.getText();
			String assay_type = (assayCombo.getSelectedItem()).toString();

			// single quotes are doubled so they stay inside the SQL literals
			String filter = "";
			if (name.length() > 0)
				filter += " AND ( UPPER(l.COMPOUND_NAME) like \'%" + name.toUpperCase().replace("'", "''")
						+ "%\' ) ";

			if (id_text.length() > 0) {
				if (id_type.equals("CAS_Number"))
					filter += " AND ( l.CAS_NUMBER like \'%" + id_text.replace("'", "''") + "%\' ) ";
				else if (id_type.equals("NCTR_ID"))
					filter += " AND ( l.ID like \'%" + id_text.replace("'", "''") + "%\' ) ";
			}

			// Formula pattern traces: C 6 and H 12 give "%C6H12%", C 6 and O 2 give "%C6%O%2", H
			// 12 alone gives "%H12%".
			if (c_val.length() > 0 || h_val.length() > 0 || o_val.length() > 0) {
				StringBuffer formula_like_str = new StringBuffer();
				if (c_val.length() > 0) {
					formula_like_str.append("%C");
					formula_like_str.append(c_val);
					if (h_val.length() == 0)
						formula_like_str.append('%');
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
				filter += " AND ( UPPER(l.FMLA) like \'" + formula_like_str.toString().replace("'", "''") + "\' ) ";
			}

			// The select-all entry adds no assay condition; any other entry must match the assay
			// name exactly.
			if (!assay_type.equals("--Select All--"))
				filter += " AND ( l.ASSAY_NAME = \'" + assay_type.replace("'", "''") + "\' ) ";
			if (filter.length() > 0) {
				filter = filter.substring(4); // get rid of leading 'AND' word
				resultSpd.setFilter(2, filter);
				resultSpd.launchQuery();
			} else {
				resultSpd.setFilter(2, (String) null);
				resultSpd.launchQuery();
			}

		} else if (action.endsWith("_Library")) {
			// commands ending in "_Library" are ignored
		} else if (action.equals("ExportTable")) {
			// Export goes through TableEdit's own file prompt; exportTable in this class is a
			// separate writer.
			resultSpd.promptExportToFile();
		} else if (action.equals("CustomizeTable")) {
			customizeTable(allColMap, hidenColMap, resultSpd);
		} else if (action.equals("GAP")) {
			// Toggles the chart: with both sides filled it removes both and puts the table back
			// alone; otherwise it rebuilds the chart data and shows the chart above the table.
			if (resultPane == null)
				return;
			int cmp_num = resultPane.getComponentCount();

			if (cmp_num == 3) {
				resultPane.remove(resultPane.getTopComponent());
				resultPane.remove(resultPane.getBottomComponent());
				resultPane.setBottomComponent(tableScroller);
				gapButton.setText("GAP");
			} else {
				buildGAP();

				if (gapHash != null) {
					int w = resultPane.getWidth();
					// A new scroll pane wraps the chart each time it is shown, and the table is
					// given 200 pixels below it.
					chartPane = null;
					chartPane = new JScrollPane(chartPanel);
					chartPane.setPreferredSize(new Dimension(w, 320));
					tableScroller.setPreferredSize(new Dimension(w, 200));
					resultPane.remove(resultPane.getBottomComponent());
					resultPane.setTopComponent(chartPane);
					resultPane.setBottomComponent(tableScroller);

					gapButton.setText("Hide GAP");

					if (gapHash.size() <= 0 || cmpIdHash.size() <= 0 || chartPanel == null)
						return;
					chartPanel.initChart(gapHash, cmpIdHash);
					chartPanel.revalidate();
				}
			}
		} else if (action.equals("MoreGo")) {
			try {
				// Opens the single-compound view for the selected row; a database failure is
				// reported in a dialog.
				buildIndivResult();
			} catch (SQLException se) {
				se.printStackTrace();
				JOptionPane.showMessageDialog(getParent(),
						"The database connection is down and could not build IndivResult."
								+ " Please wait for a while and try again. "
								+ "If the problem could not be solved, please send "
								+ "the following error message to the support team. \n Error Message: \n"
								+ se.getMessage(),
						"Database connection error", JOptionPane.INFORMATION_MESSAGE);
			}
		} else if (action.equals("LinkGo")) {
			// The selected text is passed as is; the "Select one --" placeholder matches no
			// service, so openExplore shows its no-link message.
			String s = (linkCombo.getSelectedItem()).toString();
			openWebLink(s, allColMap, resultSpd);
		}

	}

	/**
	 * Shows a reused window with a new IndivPanel for the selected data row: its chart slice,
	 * synonyms, compound details and experiment rows.
	 */
	public void buildIndivResult() throws SQLException {
		if (indivFrame == null) {
			indivFrame = new JFrame();
		}

		Dimension dim = new Dimension(800, 600);
		Dimension indiv_dim = new Dimension(dim.width, dim.height);

		indivPanel = new IndivPanel(indiv_dim);
		indivPanel.setVisible(true);

		int r_ix = resultSpd.getSelectedRow();
		// With no data row selected the window still opens, with an empty panel and the previous
		// compound name as its title.
		if (r_ix != -1 && !resultSpd.isQbeRow(r_ix) && !resultSpd.isInsertRow(r_ix)) {
			int cmpname_col_ix = ((TableColumn) allColMap.get("COMPOUND_NAME")).getModelIndex();
			int cmpcode_col_ix = ((TableColumn) allColMap.get("ID")).getModelIndex();

			Object name = resultSpd.getModel().getValueAt(r_ix, cmpname_col_ix);
			if (name != null)
				indivCmpName = name.toString();
			else
				indivCmpName = null;
			// drawIndivGAP copies data from the main chart, so the main chart must have been built
			// by a finished query.
			drawIndivGAP(dim);
			Object id = resultSpd.getModel().getValueAt(r_ix, cmpcode_col_ix);
			if (id != null) {
				Integer i = new Integer(id.toString());
				int cmp_id = i.intValue();
				indivCmpCode = cmp_id;
				String ss = (String) codeHash.get(new Integer(indivCmpCode));
				int ss_int = new Integer(ss).intValue() + 1;
				// Synonym and compound lookups share one new connection, closed after the three
				// fill calls.
				Connection conn = connectAbility.getNewConnection();
				indivPanel.fillCmpSynonym(conn, cmp_id, indivCmpName);
				indivPanel.fillCmpInfo(conn, cmp_id);
				indivPanel.fillCmpExpInfo(resultSpd, allColMap, cmp_id);
				close(conn);
			}
			indivPanel.revalidate();
		}

		JScrollPane indicPane = new JScrollPane(indivPanel);
		indivFrame.setTitle(indivCmpName);
		indivFrame.getContentPane().removeAll();
		indivFrame.getContentPane().setLayout(new BorderLayout());
		indivFrame.getContentPane().add(indivPanel, BorderLayout.CENTER);
		indivFrame.setLocation(100, 100);
		indivFrame.setSize(new Dimension(900, 700));
		indivFrame.setVisible(true);
	}

	/**
	 * Sets up the compound's chart in the single-compound panel using the main chart's hash tables
	 * and a fixed 250-pixel layout.
	 */
	protected void drawIndivGAP(Dimension dim) {
		VBChartPanel vp = indivPanel.getGAPPanel();
		// With the 800 by 600 size from buildIndivResult this is 300 by 300 pixels.
		vp.setSize(new Dimension(dim.width / 8 * 3, dim.height / 2));

		vp.cmp_hash = chartPanel.cmp_hash;
		vp.cmp_id_hash = chartPanel.cmp_id_hash;
		vp.cmp_color_hash = chartPanel.cmp_color_hash;
		vp.numLabels = chartPanel.numLabels;
		vp.xLabels = chartPanel.xLabels;
		vp.xLabelFont = new Font("Arial", Font.PLAIN, 8);
		vp.xLabelMetrics = vp.getFontMetrics(vp.xLabelFont);
		vp.titleFont = new Font("Arial", Font.PLAIN, 10);
		vp.widthBar = 6;
		vp.marginX = 6;
		// Layout trace: a label font 10 pixels high gives marginY 15, zeroLine 235 and yScale
		// 22.0, so each of the 10 units spans 22 pixels.
		vp.marginY = vp.xLabelMetrics.getHeight() + 5;
		vp.zeroLine = 250 - vp.marginY;
		vp.yScale = (vp.zeroLine - vp.marginY) / 10.0f;
		vp.heightPanel = 250;
		// Bars are built only when a compound name was read and the main chart has compound IDs;
		// otherwise no bars are drawn.
		if (indivCmpName != null && vp.cmp_id_hash.size() > 0)
			vp.itemsVec = chartPanel.getIndivCmpItemsVec(indivCmpName, vp.zeroLine, vp.yScale, vp.xLabelMetrics,
					vp.marginX, vp.widthBar);
		else
			vp.itemsVec = null;

		// Width, assay positions and scale come from the main chart's indiv_ fields after the
		// items call.
		vp.widthPanel = chartPanel.indiv_widthPanel;
		vp.xAssay = chartPanel.indiv_xAssay;
		vp.xScale = chartPanel.indiv_xScale;
		vp.flag = 0;
		vp.setBackground(Color.white);
		vp.repaint();
		indivPanel.revalidate();
	}

	/**
	 * Shows one check box per column, checked when the column is visible; on OK it re-adds checked
	 * hidden columns and hides unchecked visible ones.
	 */
	private void customizeTable(HashMap all_map, HashMap hide_map, TableEdit te) {
		if (all_map == null || hide_map == null)
			return;
		ArrayList listFieldCk = new ArrayList(20);

		// show the dialog box for column selection for user
		JCheckBox ch;
		JPanel fields_panel = new JPanel();
		fields_panel.setLayout(new GridLayout(0, 3));

		Iterator it = all_map.keySet().iterator();
		while (it.hasNext()) {
			String key = (it.next()).toString();
			// Anything up to a dot is dropped, so a header such as "l.ID" is listed and matched as
			// "ID".
			int ix = key.indexOf('.');
			if (ix != -1)
				key = key.substring(ix + 1);

			ch = new JCheckBox(key);
			ch.setActionCommand(key);
			if (!hide_map.containsKey(key))
				ch.setSelected(true);
			listFieldCk.add(ch);
			fields_panel.add(ch);
		}

		int answer = JOptionPane.showConfirmDialog(inframe, fields_panel, "Select fields for display",
				JOptionPane.OK_CANCEL_OPTION);

		// Cancel or closing the dialog changes nothing.
		if (answer != JOptionPane.OK_OPTION || listFieldCk.size() <= 0)
			return;

		it = listFieldCk.iterator();
		while (it.hasNext()) {
			JCheckBox jc = (JCheckBox) it.next();
			String jcname = jc.getText();
			if (jc.isSelected()) {
				TableColumn tc = (TableColumn) hide_map.get(jcname);
				if (tc != null) {
					// The same TableColumn object stored by hideColumn is put back, and its entry
					// leaves the hidden map.
					te.addColumn(tc);
					hide_map.remove(jcname);
				}
			} else {
				if (!hide_map.containsKey(jcname))
					hideColumn(hide_map, jcname, te);
			}
		}
		te.revalidate();
		te.repaint();
	}

	/**
	 * Sets every filter level that has a filter to null; the query is not rerun here.
	 */
	protected void clearAllFilters() {
		DatabaseTableModel dbmodel = resultSpd.getModel();
		int num_filters = dbmodel.getNumberOfFilterLevels();
		for (int ix = 0; ix < num_filters; ix++) {
			if (resultSpd.getFilter(ix) != null) {
				resultSpd.setFilter(ix, (String) null);
			}
		}
	}

	/**
	 * Shows the list in a read-only 400 by 400 text area, one entry per line.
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
	 * For example ["A", "B"] gives " Missing number : 2; <DT>    Missing list of search ids:A; B;
	 * "; a null or empty list gives two spaces.
	 */
	protected String getMissingMessage(ArrayList al) {
		if (al != null && al.size() > 0) {
			StringBuffer msg = new StringBuffer(100);
			msg.append(" Missing number : " + al.size() + "; <DT>   ");
			msg.append(" Missing list of search ids:");
			Iterator it = al.iterator();
			while (it.hasNext()) {
				String s = (String) it.next();
				msg.append(s);
				msg.append("; ");
			}
			return msg.toString();
		} else
			return "  ";
	}

	/**
	 * Writes the visible columns of the data rows to a user-chosen file as tab-separated text: a
	 * header line, a blank line, then one line per row.
	 */
	protected void exportTable(TableEdit te) {
		String sql = "";
		Statement st = null;
		try {
			// The chooser starts at the file separator path the first time and at the last chosen
			// file's folder after that.
			if (fileBrowsingDir == null)
				fileBrowsingDir = System.getProperty("file.separator");
			JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
			file_dlg.setDialogTitle("Choose output file to export");
			file_dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (file_dlg.showOpenDialog(inframe) != JFileChooser.APPROVE_OPTION)
				return;
			File exportFile = file_dlg.getSelectedFile();
			fileBrowsingDir = exportFile.getParent();

			BufferedWriter w = new BufferedWriter(new FileWriter(exportFile));

			TableColumnModel tcm = te.getColumnModel();
			int col_num = tcm.getColumnCount();
			int f_ix = te.getFirstDataRowIndex();
			int l_ix = te.getLastDataRowIndex();
			int num = l_ix - f_ix + 1;
			for (int cix = 0; cix < col_num; cix++)
				if (cix == 0)
					w.write(te.getColumnName(cix));
				else
					w.write("\t" + te.getColumnName(cix));
			w.newLine();
			for (int i = f_ix; i <= l_ix; i++) {
				w.newLine();
				for (int j = 0; j < col_num; j++) {
					// Cells are read by view column position from the model, and null cells are
					// written as empty text.
					String s = (String) te.getModel().getValueAt(i, j);
					if (s == null)
						s = "";
					if (j == 0)
						w.write(s);
					else
						w.write("\t" + s);
				}
			}
			w.newLine();
			w.close();
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		}
	}

	/**
	 * Removes the named column from view after storing it in map, clearing the column selection
	 * and setting the column's cells in the query-by-example and insert rows to null; a header
	 * that is not found changes nothing.
	 */
	public void hideColumn(HashMap map, String col_name, TableEdit te) {
		TableColumn tab_col;
		int col_cix = te.getColumnIndex(col_name);
		if (col_cix != -1) {

			ListSelectionModel colSelModel = te.getColumnModel().getSelectionModel();
			colSelModel.setSelectionInterval(-1, -1);

			tab_col = te.getColumnModel().getColumn(col_cix);
			map.put(col_name, tab_col);

			int fq_ix = te.getFirstQbeRowIndex();
			if (fq_ix != -1) {
				int rix = fq_ix;
				// Query-by-example rows are taken to run in one block from the first such row
				// until the first row that is not one.
				for (; te.isQbeRow(rix); rix++) {
					te.setValueAt(null, rix, col_cix);
				}
			}

			int fi_ix = te.getFirstInsertRowIndex();
			if (fi_ix != -1) {
				int rix = fi_ix;
				for (; rix <= te.getLastInsertRowIndex(); rix++) {
					te.setValueAt(null, rix, col_cix);
				}
			}
			te.removeColumn(tab_col);
		}
	}

	/**
	 * Loads all assay names from the assay type table in name order, using a new connection that
	 * is always closed.
	 */
	protected String[] getAssayType() throws SQLException {
		String[] assay = null;

		ArrayList al = new ArrayList(10);
		Connection conn = null;
		Statement stmt = null;

		try {
			conn = connectAbility.getNewConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT assay_name FROM TKB.Assay_Type " + "ORDER BY assay_name");
			while (rs.next()) {
				String s = rs.getString(1);
				al.add(s);
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			// The database error is rethrown with a prefix so the constructor's dialog shows where
			// it failed.
			String err_msg = " --Error when loading assay type: " + sqle.getMessage();
			throw new SQLException(err_msg);
		} finally {
			close(conn);
		}

		// An empty result returns null rather than an empty array.
		if (al.size() > 0) {
			assay = new String[al.size()];
			for (int i = 0; i < al.size(); i++)
				assay[i] = al.get(i).toString();
			return assay;
		} else
			return assay;
	}

	/**
	 * Joins both arrays into a select list with the similarity column third; a1 needs at least two
	 * entries. Example: a1 {"l.ID", "l.NAME", "l.X"} and a2 {"l.S"} give " l.ID, l.NAME, t.value
	 * as Similarity, l.X, l.S".
	 */
	public String getSqlColumns(String[] a1, String[] a2) {
		String columns = "";

		columns += ", " + a1[0];
		columns += ", " + a1[1];
		columns += ", t.value as Similarity";
		for (int i = 2; i < a1.length; i++) {
			columns += ", " + a1[i];
		}
		for (int j = 0; j < a2.length; j++) {
			columns += ", " + a2[j];
		}
		if (columns.length() > 1) {
			// Drops only the first comma, leaving a leading space.
			columns = columns.substring(1);
		}
		return columns;
	}

	/**
	 * Builds a lookup URL for the selected row's compound from the chosen service name and opens
	 * it; services that need a CAS number leave the URL null when it is shorter than two
	 * characters.
	 */
	protected void openWebLink(String cmd, HashMap all_map, TableEdit te) {
		String url = null;
		String sql = "";
		Statement st = null;

		int r_ix = te.getSelectedRow();
		if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) {
			JOptionPane.showMessageDialog(inframe, "Please select one data record", "Select Record",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Both values are the first token of the cell, as returned by getSelectedCmp.
		String cas = getSelectedCmp("CAS_NUMBER", r_ix, all_map, te);
		String name = getSelectedCmp("COMPOUND_NAME", r_ix, all_map, te);
		String toxnet_url = "http://toxnet.nlm.nih.gov/cgi-bin/sis/search/r?dbs+";

		boolean with_quote_mark = name.indexOf('\"') == 0 || (name.indexOf('\"') == name.length() - 1);
		// URLEncoder turns spaces into "+" and double quotes into "%22", so a name such as
		// Bisphenol A is sent as %22Bisphenol+A%22.
		String toxnet_term = encodeUrlValue((with_quote_mark) ? name : "\"" + name + "\"");
		String cas_param = encodeUrlValue(cas);

		if (cmd.startsWith("Toxline")) {
			url = toxnet_url + "toxline:" + toxnet_term;
		} else if (cmd.startsWith("GeneTox")) {
			url = toxnet_url + "genetox:" + toxnet_term;
		} else if (cmd.startsWith("HSDB")) {
			url = toxnet_url + "hsdb:" + toxnet_term;
		} else if (cmd.startsWith("Cactus")) {
			if (cas != null && cas.length() > 1)
				url = "http://cactus.nci.nih.gov/cgi-bin/nci2.tcl?op1=cas" + "&data1=" + cas_param + "&output=table&nomsg=1";
		} else if (cmd.startsWith("NCI DTP")) {
			if (cas != null && cas.length() > 1)
				url = "http://dtp.nci.nih.gov/dtpstandard/servlet/dwindex?"
						+ "searchtype=CAS&chemnameboolean=and&outputformat=html" + "&searchlist=" + cas_param + "&Submit=Submit";
		} else if (cmd.startsWith("Chem Finder")) {
			url = "http://www.chemfinder.com/chembiofinder/Forms/Search/ContentArea/ChemBioVizSearch.aspx"
					+ "?FormGroupId=8&AppName=CHEMBIOFINDER&AllowFullSearch=true"
					+ "&KeepRecordCountSynchronized=false&SearchCriteriaId=4&SearchCriteriaValue=" + cas_param;
		} else if (cmd.startsWith("Chem3D")) {
			if (cas != null && cas.length() > 1)
				url = "http://chemfinder.cambridgesoft.com/3d.asp?mol_rel_id=" + cas_param;
		} else if (cmd.startsWith("ChemACX")) {
			url = "http://www.cambridgesoft.com/databases/login/?serviceid=10";
		} else if (cmd.startsWith("ChemIDplus")) {
			if (cas != null && cas.length() > 1)
				url = "http://chem2.sis.nlm.nih.gov/chemidplus/direct.jsp?regno=" + cas_param;
			else
				url = "http://chem.sis.nlm.nih.gov/chemidplus/chemidlite.jsp";
		} else if (cmd.startsWith("Chem Web")) {
			url = "http://chemweb.com/";
		}
		System.out.println("url=" + url);
		openExplore(url);
	}

	/**
	 * Encodes a query value as UTF-8 form data, and null stays null; every Java platform supports
	 * UTF-8, so the checked exception is rethrown unchecked.
	 */
	private static String encodeUrlValue(String value) {
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the URL through JNLP when useJNLP is set, otherwise by running a Windows start command
	 * for the browser; a null URL shows a no-link message.
	 */
	protected void openExplore(String url) {
		if (url != null) {
			if (useJNLP) {
				try {
					BasicService bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
					URL _url = new URL(url);
					bs.showDocument(_url);
				} catch (UnavailableServiceException ue) {
					System.err.println("JNLP URL opening service not available: " + ue.getMessage());
				} catch (MalformedURLException ue2) {
					System.err.println("Bad URL: " + ue2.getMessage());
				}
			} else {
				String opencmd;
				String osName = System.getProperty("os.name");
				// Double quotes are percent-encoded so the URL can be wrapped in double quotes on
				// the command line.
				url = url.replace("\"", "%22");

				// Chooses between the "cmd /c start" and plain "start" forms by a character test
				// on the os.name property.
				if (osName.indexOf(57) == -1) {
					opencmd = "cmd /c start iexplore " + "\"" + url + "\"";
				} else {
					opencmd = "start iexplore " + "\"" + url + "\"";
				}
				try {
					Runtime.getRuntime().exec(opencmd);
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		} else {
			JOptionPane.showMessageDialog(inframe, "No link associated right now, try next time", "No Link",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Collects the values of colname from the selected data rows, or from all data rows when the
	 * user agrees, in reverse row order; an empty result shows a message and returns null.
	 */
	protected ArrayList getListFromTableByCol(String colname, HashMap all_map, TableEdit te) {
		ArrayList al = null;
		if (te.getRowCount() < 1) {
			JOptionPane.showMessageDialog(inframe, "No records in the spreadsheet");
			return null;
		}
		if (all_map.containsKey(colname)) {
			TableColumn tc = (TableColumn) all_map.get(colname);
			if (tc != null) {
				int gen_ix = tc.getModelIndex();
				if (gen_ix != -1) {
					int ix = 0;
					int[] sel_rows_ix = te.getSelectedRows();
					boolean datarow = false;
					// Selected rows are used only if at least one of them is a data row; otherwise
					// the user is asked about using all records.
					for (; ix < sel_rows_ix.length; ix++) {
						if (te.isDataRow(sel_rows_ix[ix])) {
							datarow = true;
							break;
						}
					}
					if (!datarow)
						sel_rows_ix = null;
					ix = 0;
					if (sel_rows_ix != null && sel_rows_ix.length > 0) {
						al = new ArrayList(sel_rows_ix.length);
						for (int i = sel_rows_ix.length - 1; i >= 0; i--) {
							String s = null;
							Object o = te.getModel().getValueAt(sel_rows_ix[i], gen_ix);
							if (o != null)
								s = o.toString();
							if (s != null && s.length() > 0) {
								// A value with semicolons is split and each part trimmed, so "A;
								// B" adds "A" and "B".
								if (s.indexOf(";") != -1) {
									StringTokenizer tkr = new StringTokenizer(s, ";");
									while (tkr.hasMoreTokens()) {
										String d = tkr.nextToken();
										al.add(d.trim());
									}
									s = null;
								} else
									al.add(s);
							}
						}
					} else {
						int answer = JOptionPane.showConfirmDialog(inframe,
								"No records are selected, Do you want to view Library for All records on this table?",
								"View All", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
						if (answer == JOptionPane.YES_OPTION) {
							int f_ix = te.getFirstDataRowIndex();
							int l_ix = te.getLastDataRowIndex();
							int num = l_ix - f_ix + 1;
							al = new ArrayList(num);
							for (int i = l_ix; i >= f_ix; i--) {
								String s = null;
								Object o = te.getModel().getValueAt(i, gen_ix);
								if (o != null)
									s = o.toString();
								if (s != null && s.length() > 0) {
									if (s.indexOf(";") != -1) {
										StringTokenizer tkr = new StringTokenizer(s, ";");
										while (tkr.hasMoreTokens()) {
											String d = tkr.nextToken();
											al.add(d.trim());
										}
										s = null;
									} else
										al.add(s);
								}
							}
						}
					}
				}
			}
		}

		if (al != null && al.size() >= 1)
			return al;
		else
			JOptionPane.showMessageDialog(inframe, "No records for " + colname + " on the table");
		return null;
	}

	/**
	 * Reads one cell of a data row; r_ix -1 means the current selection, and the value is cut at
	 * the first space, colon, semicolon, tab or newline, so "1234-56-7; x" gives "1234-56-7".
	 */
	private String getSelectedCmp(String tb_col, int r_ix, HashMap all_map, TableEdit te) {
		if (r_ix == -1)
			r_ix = te.getSelectedRow();
		if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) {
			JOptionPane.showMessageDialog(inframe, "Please select one data record", "Select Record",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}

		String cmp = null;
		// A header missing from all_map gives null without a message.
		TableColumn tc = (TableColumn) all_map.get(tb_col);
		if (tc != null) {
			Object cmp_o = te.getModel().getValueAt(r_ix, tc.getModelIndex());
			if (cmp_o != null) {
				cmp = cmp_o.toString();
				cmp = Utils.getFirstToken(cmp, " :;\t\n");
			}
		}
		return cmp;
	}

	/**
	 * Builds an IN condition on "l." plus key, quoting each value unless the key contains LOCUSID;
	 * a null or empty list gives null.
	 */
	protected String getWhereSql(String key, List al) {
		if (al == null || al.size() < 1)
			return null;

		final int list_limit = 1000;
		String wheresql = "";
		String quote = "\'";
		if (key.indexOf("LOCUSID") != -1)
			quote = "";
		key = "l." + key;
		StringBuffer idbuff = new StringBuffer(2000);
		int len = al.size();

		// Below 1000 values one IN list is returned; for example values a and b on CAS give "l.CAS
		// IN ( 'a', 'b')".
		if (len < list_limit) {
			Iterator it = al.iterator();
			while (it.hasNext()) {
				String s = (String) it.next();
				idbuff.append(", ");
				idbuff.append(quote);
				idbuff.append(s);
				idbuff.append(quote);
			}
			wheresql = idbuff.toString();
			if (wheresql.length() > 0)
				wheresql = wheresql.substring(1); // get rid of the leading comma
			wheresql = key + " IN (" + wheresql + ")";
			return wheresql;
		}
		String idarray[] = new String[len];
		Iterator it = al.iterator();
		int ix = 0;
		while (it.hasNext()) {
			String s = (String) it.next();
			idarray[ix] = s;
			ix++;
		}

		// With 1000 or more values the list is split into blocks of 1000 joined by OR; for example
		// 2500 values give 3 blocks.
		int innum;
		if (len % list_limit == 0)
			innum = len / list_limit;
		else
			innum = len / list_limit + 1;
		int j = 0;
		int k = -1;
		int to = 1;
		for (; j <= innum - to; j++) {
			if (j == 0)
				idbuff.append(" " + key + " IN (");
			else
				idbuff.append(" OR " + key + " IN (");
			int kend = list_limit * (j + 1);
			if (j == innum - to) {
				// Only the last block can be short: for 2500 values at j 2 it ends at 1000 * 2 +
				// 500 = 2500.
				kend = (len % list_limit) == 0 ? kend : list_limit * j + len % list_limit;
			}
			for (k = list_limit * j; k < kend; k++) {
				if (k == list_limit * j) {
					idbuff.append(quote);
					idbuff.append(idarray[k]);
					idbuff.append(quote);
				} else {
					idbuff.append(", ");
					idbuff.append(quote);
					idbuff.append(idarray[k]);
					idbuff.append(quote);
				}
			}
			idbuff.append(")");
		}

		wheresql = idbuff.toString();
		// The outer parentheses keep the OR chain together when the result is joined with other
		// conditions.
		wheresql = "(" + wheresql + ")";
		return wheresql;
	}

	/**
	 * Compares the upper-cased login name with one fixed account; recordProgramLaunchAsync skips
	 * logging for that account.
	 */
	public boolean isUserNctrDeveloper() {
		return userNameUpper.equals("DEVUSER1");
	}

	protected void recordProgramLaunchAsync() {
		if (isUserNctrDeveloper())
			return;

		// Writes one launch record on a separate thread with the login name, upper-cased name,
		// canonical host name, current time and module tag; any exception is only printed.
		new Thread() {

			public void run() {
				Connection conn = null;
				try {
					conn = connectAbility.getNewConnection();
					// Auto-commit is off, so the insert is committed explicitly before the
					// connection is closed.
					conn.setAutoCommit(false);

					String username = System.getProperty("user.name");
					Statement stmt = conn.createStatement();

					InetAddress users_address = InetAddress.getLocalHost();
					String fq_hostname = users_address.getCanonicalHostName();

					stmt.executeUpdate("INSERT INTO arraytrackv2.standalone_User_history "
							+ "(username_true, username_arraytrack, fq_hostname,run_datetime,moduleName)\n"
							+ "VALUES(\'" + Utils.escapeQuotes(username) + "\'," + "\'"
							+ Utils.escapeQuotes(userNameUpper) + "\'," + "\'" + Utils.escapeQuotes(fq_hostname) + "\',"
							+ Utils.sqlDateFromDateObject(new Date()) + ",\'EDKB\'" + ")");
					conn.commit();
					stmt.close();
				} catch (Exception se) {
					System.out.println(se.getMessage());
				} finally {
					close(conn);
				}
			}
		}.start();
	}

	/**
	 * Closes a connection, doing nothing for null and ignoring any SQLException from the close.
	 */
	public static void close(Connection con) {
		try {
			if (con != null)
				con.close();
		} catch (SQLException e) {
		} // ignore
	} // close(Connection)

	/**
	 * Expects the schema name and connection string as the first two arguments and an optional
	 * data type as the third; too few arguments end in the error dialog.
	 */
	public static void main(String[] args) {
		Window splash_win = Utils.showModelessMessageWindow(null, "Starting EDKB Library ...");
		try {
			if (args.length > 2)
				dataType = args[2];
			schemaName = args[0];
			connStr = args[1];
			String[] new_args = { args[0], args[1] };
			new EdkbLibrary(EXIT_ON_CLOSE);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Sql loading error " + e.getMessage(), "SQL Error",
					JOptionPane.INFORMATION_MESSAGE);
		}
		// The splash window is disposed whether or not the frame was built.
		splash_win.dispose();
	}

}
