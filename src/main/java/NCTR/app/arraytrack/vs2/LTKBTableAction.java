/*
 * Runs a desktop window for browsing and searching a compound table: a structure sketcher and
 * field search form on the left, a paged result table above a single-record detail panel on the
 * right. The constructor stores the connection strings, builds the SELECT with
 * generateSqlForCmpTox, creates the table through buildSpdScroller, and only then builds the
 * button panel, because buildSpdScroller is what assigns queryButton and stopButton. Every search
 * in actionPerformed puts a SQL filter on a numbered filter level of resultSpd and relaunches its
 * query. resultSpd, currentTabNo and the per-tab column maps are shared state that all handlers
 * read and the tab listener switches.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.LTKB.ModelSelDlg;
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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import oracle.jdbc.OracleConnection;

@SuppressWarnings("serial")
public class LTKBTableAction extends AbstractAction implements ActionListener {

	private String schemaName;
	private String connStr;
	private String pathwayConnStr;
	private String pdfBaseUrl = null;

	/**
	 * Initial capacity for the per-tab column maps and the customize-table checkbox list.
	 */
	private static final int MAX_COLUMN =40;	
	private JFrame inframe;

	/**
	 * Each constructor overwrites this, so the most recently built window is the one the
	 * prediction dialog receives through getSharedInstance.
	 */
	protected static LTKBTableAction ltkbDeskInstance;
	
	private NCTRMolViewer sketch;
	
	private JCheckBox subCk, simCk;
	
	private JPanel selectPanel;	
	private LTKBSingleRecordPanel singleRecordPanel; // right side single detailed panel
	private JComboBox moreCombo, linkCombo,predictCombo;
    private String[] ekbMoreComboItems={"Detail", "Structure","Synonyms","Activity Profile","References"}; 
    private String[] ekbLinkComboItems={"DrugLabel from DailyMed", "DrugBank", "PubChem","Commercial Vendor"};
    private String[] ekbPredictComboItems={"QSAR","Xu"};
    
	private JPanel searchPanel;
	
	private JPanel bbb; // panel for query and stop buttons

	private JButton queryButton, stopButton;	
	private JComboBox nameOptCombo, molIdCombo;
	private JTextField cText, oText, hText, nameValText, weightVal2Text, weightVal1Text;
	private JTextArea cmpPostArea;
	private JCheckBox gid_inresult_ck;
	private JButton customTableButton;
	
	
	/**
	 * Rows per page for each TableEdit; set to 400 in the constructor before any table is built.
	 */
	private int pageSize;
	private TableEditScroller tableScrollerAll;
	private TableEditScroller tableScroller1;
	private TableEditScroller tableScroller2;
	

	/**
	 * The table that every search, link, export and customize action works on; TabChangeListener
	 * repoints it when the tab changes.
	 */
	private TableEdit resultSpd;

	/**
	 * Index into allColMap and hiddenColMap for the table shown in the selected tab.
	 */
	private int currentTabNo = 0;	
	
	/**
	 * Level 2 is the base filter that structure and ID searches replace; a "within result" search
	 * increments this first, so the first nested filter goes on level 3, the next on 4, and so on,
	 * stacking on the earlier ones.
	 */
	private int nextFilterLevel = 2;
	/**
	 * Per tab, the columns currently removed from view, keyed by column name; a key here means
	 * hidden.
	 */
	private Map<String,TableColumn>[] hiddenColMap = new Map[3];
	/**
	 * Per tab, every column keyed by header text, captured before any hiding, so model indices of
	 * hidden columns such as SMILES stay reachable.
	 */
	private Map<String, TableColumn>[] allColMap = new Map[3];
	private List<String> sortCols;
	
	/**
	 * One row of column names per tab; only row 0 feeds the SQL, and the joined Similarity column
	 * is inserted between its second and third names.
	 */
	private static final String[][] TOX_DEFAULT_COL = 
	{
		 {"ID", "DRUG_NAME", "BRAND_NAME", "CAS", "DILI_POTENTIAL", "DILI_LABEL_SECTIONS","DILI_DESCRIPTION_IN_LABELING",
			"DILI_SEVERITY_SCORE", "DRUGLABELREF", "THERAPEUTIC_CATEGORY","VENDOR","FDA_APPROVAL_DATE",
			"ROUTE", "DAILYDOSE", "DRUGBANKID", "CID", "FORMULA","MOLWEIGHT","MANUSCRIPTORDER"},
		 {"LTKBID", "DRUG_NAME", "BRAND_NAME", "CAS", "DILI_POTENTIAL", "DILI_LABEL_SECTIONS","DILI_DESCRIPTION_IN_LABELING",
			"DILI_SEVERITY_SCORE", "DRUGLABELREF", "THERAPEUTIC_CATEGORY","VENDOR","FDA_APPROVAL_DATE",
			"ROUTE", "DAILYDOSE", "DRUGBANKID", "CID"},
		 {"LTKBID", "DRUG_NAME", "BRAND_NAME", "CAS", "DILI_POTENTIAL", "DILI_LABEL_SECTIONS","DILI_DESCRIPTION_IN_LABELING",
			"DILI_SEVERITY_SCORE", "DRUGLABELREF", "THERAPEUTIC_CATEGORY","VENDOR","FDA_APPROVAL_DATE",
			"ROUTE", "DAILYDOSE", "DRUGBANKID", "CID", "FORMULA","MOLWEIGHT"}		 
	};
	
	/**
	 * Per tab, columns that are selected but hidden at start; SMILES is fetched so a row click can
	 * load the structure into the sketcher.
	 */
	private static final String[][] TOX_DEFAULT_HIDECOL={	{"LTKBID","SMILES"},	{"SMILES"},	{"SMILES"}};
	
	private Color dark_blue = Color.blue.darker();
	private Color dark_gray = Color.gray.darker();
	private String cmpTable;

	public static final String TOXICANT_LIB = "tox";
	public static final String PREDICTION_LIB="prediction";
	
	/**
	 * Passing EXIT_ON_CLOSE ends the JVM when the window closes; any other value only disposes the
	 * frame.
	 */
	public static final String EXIT_ON_CLOSE = "exit";
	public static final String DO_NOTHING_ON_CLOSE = "noexit";
	
	private static final long serialVersionUID = 1L;

	
	/**
	 * Delegates with EXIT_ON_CLOSE, so a window made this way ends the program when closed.
	 */
	public LTKBTableAction(String schemaName, String connStr, String pathwayConnStr, String pdfBaseUrl) {
		this(schemaName, connStr, pathwayConnStr, pdfBaseUrl, EXIT_ON_CLOSE);
	}

	public LTKBTableAction(String schemaName, String connStr, String pathwayConnStr, String pdfBaseUrl, String on_close) {
		this.schemaName = schemaName;
		this.connStr = connStr;
		this.pathwayConnStr = pathwayConnStr;
		this.pdfBaseUrl = pdfBaseUrl;
		
		ltkbDeskInstance =this;

		// Launch recording runs on its own thread, so a slow or failing database does not hold up
		// building the window.
		if (!isUserLTKBDeveloper()) {
			recordProgramLaunchAsync();
		}

		inframe = new JFrame();
		inframe.setIconImage(ImageIcons.getToxIcon().getImage());
		// Works together with DISPOSE_ON_CLOSE set below: the frame is always disposed, and
		// System.exit is added only for EXIT_ON_CLOSE; on_close must be non-null or closing
		// throws.
		inframe.addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					if (on_close.equals(EXIT_ON_CLOSE)) {
						System.exit(0);
					}
				}
			}
		);
		
		pageSize = 400;
		cmpTable="COMPOUND_TOXICANT_FINGER";
		String title="LTKB_BD Library      ";
		inframe.setTitle(title);
		// The result table is sorted on MANUSCRIPTORDER; buildSpdScroller resolves this name to a
		// column index.
		sortCols = Arrays.asList(new String[] {"MANUSCRIPTORDER"});
		// Must run before buildSelectPanel: it assigns queryButton and stopButton, and bbb is
		// still null here, so its button-swapping branch is skipped.
		tableScrollerAll = buildSpdScroller(generateSqlForCmpTox(), true, 0);

		buildSelectPanel();
		buildSearchPanel();

		// result table panel
		JPanel resultPanel = new JPanel();
		resultPanel.setLayout(new BorderLayout());
		resultPanel.add(selectPanel, BorderLayout.NORTH);
		
		JTabbedPane dataTabPane = new JTabbedPane();
		

		
		// A null scroller means the SQL failed and a dialog was shown; then no table tab is added
		// and resultSpd stays null.
		if(tableScrollerAll!=null){
			resultSpd = tableScrollerAll.getTable();
			dataTabPane.addTab("All Data", null, tableScrollerAll, "ALL LTKB-BD data ");
			dataTabPane.addChangeListener(new TabChangeListener());
			resultPanel.add(dataTabPane,BorderLayout.CENTER);
		}
		

		
		// right side: result table above the single detail record panel
		JSplitPane rightPanel = new JSplitPane();
		rightPanel.setBorder(null);
		rightPanel.setOrientation(JSplitPane.VERTICAL_SPLIT);
		rightPanel.setLeftComponent(resultPanel);
		singleRecordPanel=new LTKBSingleRecordPanel();
		JScrollPane srPane=new JScrollPane(singleRecordPanel);
		rightPanel.setRightComponent(srPane);
		// Gives the result table the top 400 pixels and the detail panel the rest.
		rightPanel.setDividerLocation(400);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, searchPanel, rightPanel);
		inframe.getContentPane().setLayout(new BorderLayout());
		inframe.getContentPane().add(splitPane,BorderLayout.CENTER);
		inframe.setLocation(100, 100);
		inframe.setSize(new Dimension(900, 700));
		inframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		inframe.setVisible(true);
		
	}
	
	public static LTKBTableAction getSharedInstance(){
		return ltkbDeskInstance;
	}
	
	public JFrame getDesktop(){
		return inframe;
	}
	

	/**
	 * Builds the row of prediction and link controls and the bbb button panel; every button sends
	 * its action command to this class except help.
	 */
	private void buildSelectPanel() {
		selectPanel=new JPanel();
		selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));  
	    
	  //==================================
		// more panel

		JLabel moreLabel = new JLabel("More Info ...");
		
		// The combo uses the same command as its Go button, so choosing an item runs the same
		// handler as pressing Go.
		moreCombo = new JComboBox();
		moreCombo.addItem("Select one --");
	    for (int i = 0; i < ekbMoreComboItems.length; ++i) { 	
	    	moreCombo.addItem(ekbMoreComboItems[i]);
	    }
	    moreCombo.setActionCommand("MoreGo");
		moreCombo.addActionListener(this);
		
		JButton moreGoButton=new JButton("Go");
		moreGoButton.setActionCommand("MoreGo");
		moreGoButton.addActionListener(this);
		
		JPanel morePanel=new JPanel();
		morePanel.add(moreLabel);
		morePanel.add(moreCombo);
		morePanel.add(moreGoButton);
		
		// link panel
		JLabel linkLabel = new JLabel("Link To  ...");
		
		// The first entry is a placeholder; the LinkGo handler matches entries by prefix, so the
		// placeholder opens nothing.
		linkCombo = new JComboBox();
		linkCombo.addItem("Select one --");
	    for (int i = 0; i < ekbLinkComboItems.length; ++i) { 	
	    	linkCombo.addItem(ekbLinkComboItems[i]);
	    }
	    linkCombo.setActionCommand("LinkGo");
	    // Selecting a link entry fires LinkGo at once, without pressing Go.
	    linkCombo.addActionListener(this);
		
		JButton linkGoButton=new JButton("Go");
		linkGoButton.setActionCommand("LinkGo");
		linkGoButton.addActionListener(this);
		
		JPanel linkPanel=new JPanel();
		linkPanel.add(linkLabel);
		linkPanel.add(linkCombo);
		linkPanel.add(linkGoButton);
		
		//==================================
		// prediction panel
		JLabel predictLabel = new JLabel("Prediction  ...");
		
		predictCombo = new JComboBox();
		predictCombo.addItem("Select Model --");
	    for (int i = 0; i < ekbPredictComboItems.length; ++i) { 	
	    	predictCombo.addItem(ekbPredictComboItems[i]);
	    }
	
		JButton predictGoButton=new JButton("Prediction");
		predictGoButton.setActionCommand("Predict");
		predictGoButton.addActionListener(this);
		
		JPanel predictPanel=new JPanel();	
		predictPanel.add(predictGoButton);
		predictPanel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray)));
		
		
		JPanel ppp =new JPanel();
		ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
		ppp.add(Box.createHorizontalStrut(10));
		ppp.add(predictPanel);
		ppp.add(Box.createHorizontalStrut(20));
		ppp.add(linkPanel);
		ppp.add(Box.createHorizontalStrut(10));
	    
		// bottom button panel
		bbb = new JPanel();
		// The toolbar's buttons are moved into bbb here; they are null only when buildSpdScroller
		// failed, and then bbb holds no query or stop button.
		if(queryButton==null){
			System.out.println(" query button is null");
		}else{
			bbb.add(queryButton);
			bbb.add(stopButton);
		}
		
		// gene
		JButton geneLibButton = new JButton("Genes ...",ImageIcons.getProteinIcon());
		geneLibButton.setActionCommand("Gene_Library");
		geneLibButton.addActionListener(this);
		
		
		// customize table
		customTableButton=new JButton("Customize Table");
		customTableButton.setActionCommand("CustomizeTable");
		customTableButton.addActionListener(this);
		bbb.add(customTableButton);
		

		// help
		JButton helpButton = new JButton("Help",ImageIcons.getHelpIcon());
		// Help has its own listener, so "ltkb_help" never reaches actionPerformed.
		HelpAction help=new HelpAction("About Library");
		helpButton.setActionCommand("ltkb_help");
		helpButton.addActionListener(help);
		bbb.add(new JSeparator(JSeparator.HORIZONTAL));
		bbb.add(new JSeparator(JSeparator.HORIZONTAL));
		bbb.add(new JSeparator(JSeparator.HORIZONTAL));
		bbb.add(new JSeparator(JSeparator.HORIZONTAL));
		bbb.add(helpButton);
		
		selectPanel.add(Box.createVerticalStrut(10));
		selectPanel.add(ppp);
		selectPanel.add(bbb);
	   
		
	}
	
	/**
	 * Builds the left search column: sketcher with substructure or similarity choice, then name,
	 * formula and ID fields plus Search and Clear; the field values are read by SearchID and by
	 * the query button's wrapper.
	 */
	private void buildSearchPanel() {
		// 1  chem structure panel 
		JPanel chem_row = new JPanel();
		chem_row.setBorder(new TitledBorder(
			BorderFactory.createLineBorder(dark_blue), 
			"Compound Structure"
		 ));
		sketch = new NCTRMolViewer();
		
		JPanel ck_panel = new JPanel();
		// button group for substr / similarity search  
		ButtonGroup bg = new ButtonGroup();		
		subCk = new JCheckBox("substructure", true);
		simCk = new JCheckBox("similarity");
		bg.add(subCk);
		bg.add(simCk);

		ck_panel.add(subCk);
		ck_panel.add(simCk);

		// searchSubstructure 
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
		chem_row.add(sketch, "Center");
		chem_row.add(ss_panel, "South");

		// 2 name panel
	
		nameOptCombo = new JComboBox(new String[] { "contains", "like", "=", "==" });
		
		nameValText = new JTextField(6);
		
		JPanel name_row = new JPanel();
		name_row.setBorder(new TitledBorder(
			BorderFactory.createLineBorder(dark_gray), 
			"Name"
		));	
		name_row.add(nameOptCombo);
		name_row.add(nameValText);
		

		// 5 mol weight panel
		weightVal1Text = new JTextField(5);
	
		weightVal2Text = new JTextField(5);
		
		JPanel weight_row = new JPanel();
		weight_row.setBorder(new TitledBorder(
			BorderFactory.createLineBorder(dark_gray), 
			"Mol. Weight Range"
		 ));
		
		weight_row.add(weightVal1Text);
		weight_row.add(new JLabel("-"));
		weight_row.add(weightVal2Text);

		// 6 formula panel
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
			BorderFactory.createLineBorder(dark_gray),
			"Formula"
		));	
		formula_row.add(formula_value_panel);
		

		// 	6 compound id panel
		molIdCombo = new JComboBox(new String[] {"CAS_Number"});
		JPanel id_cmb=new JPanel();
		id_cmb.add(molIdCombo);
	
		// Holds the ID list that SearchID splits with Utils.getSetFromString.
		cmpPostArea=new JTextArea();
		cmpPostArea.setLineWrap(true);
		cmpPostArea.setWrapStyleWord(true);
		JScrollPane postScrollPane = new JScrollPane(cmpPostArea);
		postScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		postScrollPane.setPreferredSize(new Dimension(200, 100));
		postScrollPane.setMinimumSize(new Dimension(100, 100));
		
		JPanel molecule_id_row = new JPanel();
		molecule_id_row.setLayout(new BoxLayout(molecule_id_row, BoxLayout.Y_AXIS));
		molecule_id_row.setBorder(new TitledBorder(
			BorderFactory.createLineBorder(dark_gray), 
			"Mol. ID"
		));	
		molecule_id_row.add(id_cmb);
		molecule_id_row.add(postScrollPane);
		

		// search button panel
		JButton searchIDButton = new JButton("Search");
	    searchIDButton.setBackground(UIManager.getColor("Button.background"));
	    searchIDButton.setActionCommand("SearchID");
	    searchIDButton.addActionListener(this);

		JPanel s_p = new JPanel();
		s_p.add(searchIDButton);

		// When ticked, SearchID puts its filter on a new, higher filter level instead of replacing
		// level 2.
		gid_inresult_ck = new JCheckBox(" within result");
		s_p.add(gid_inresult_ck);
		
		// clear button
		JButton clearButton = new JButton(" Clear ");
	    clearButton.setBackground(UIManager.getColor("Button.background"));
	    clearButton.setActionCommand("Clear");
	    clearButton.addActionListener(this);

		JPanel c_p = new JPanel();
		c_p.add(clearButton);

		// bottom search panel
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
		other_row.setBorder(
			new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Compound Fields")
		);
		other_row.setLayout(new BoxLayout(other_row, BoxLayout.Y_AXIS));

		other_row.add(p2);
		other_row.add(p4);
		other_row.add(p5);
		other_row.add(p8);
		other_row.add(p9);

		// The sketcher sits above the field form in a split pane, and the whole form scrolls.
		JSplitPane split_pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chem_row, other_row);
		JScrollPane jspp = new JScrollPane(split_pane);
		
		searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		searchPanel.add(jspp, BorderLayout.CENTER);

		// Width is held between 230 and 250 pixels so the horizontal split leaves most of the
		// window to the results.
		searchPanel.setMinimumSize(new Dimension(230, 200));
		searchPanel.setMaximumSize(new Dimension(250, 800));

	}

	/**
	 * Creates a TableEdit for sql_str with its own ConnectAbility, records its columns for tabNo,
	 * wraps the toolbar query button, moves the toolbar buttons into bbb, adds cursor and
	 * row-click listeners, hides the default columns, sets sort order, and optionally starts the
	 * query; an SQLException shows a dialog and returns null.
	 */
	private TableEditScroller buildSpdScroller(String sql_str, boolean launch_query, final int tabNo) {
		try {
			final TableEdit te = new TableEdit(sql_str, "LTKB-BD Lib", new ConnectAbility(null, connStr));
			final TableEditScroller table_scroller = new TableEditScroller(te);
			te.setPageSize(pageSize);
			// Asks the table to count all matching records, not just the loaded page.
			te.setShouldCountTotalRecordsInResultSet(true);
			// The map is filled once per tab, from the full column model before any column is
			// hidden.
			if (allColMap[tabNo] == null) {
				allColMap[tabNo] = new HashMap(MAX_COLUMN);
				setAllColMap(allColMap[tabNo], te);
			}
			
			// take over the toolbar's query and stop buttons; the query button
			// clears the structure filter when no search input is given
			JToolBar bar=te.getToolBar();
			// Relies on the toolbar order: component 0 is the query button and component 1 the
			// stop button.
			stopButton=(JButton)bar.getComponentAtIndex(1); 
			queryButton=(JButton)bar.getComponentAtIndex(0); 
			// Removes the first registered listener and calls te.actionPerformed directly instead,
			// so the original query behaviour still runs after the filter check below.
			ActionListener[] al=queryButton.getActionListeners();
			queryButton.removeActionListener(al[0]);
			queryButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){	
						String smiles = sketch.getSMILES();
		
						String name = nameValText.getText().trim();
						String c_val = cText.getText().trim();
						String h_val = hText.getText().trim();
						String o_val = oText.getText().trim();		
						String id_text = cmpPostArea.getText().trim();
						// Only when the sketch is empty (non-null but zero length) and every text
						// field is blank is level 2 cleared, so a plain query then drops the
						// structure or ID filter; a null SMILES keeps it.
						if (smiles != null && smiles.length() == 0 &&
							name.length() == 0 && 
							c_val.length() == 0 && 
							h_val.length() == 0 && 
							o_val.length() == 0 && 
							id_text.length() == 0 &&
							te != null
						) {
							te.setFilter(2, null);
						}
	
						te.actionPerformed(ae);		
				}
			});
			
			// Removes index 1 before index 0 so index 0 still points at a button, then inserts
			// stop and query at 0, leaving query first and stop second.
			if(bbb!=null){
				bbb.remove(1);
				bbb.remove(0);
					bbb.add(stopButton,0);
					bbb.add(queryButton,0);
				bbb.repaint();
			}

			// Shows a wait cursor for the whole frame while a query runs and restores it on
			// failure, interruption or finish.
			te.addQueryListener(
				new QueryListener() {
					public void queryStarted(QueryEvent qe) {  
						inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					}
					public void queryFailed(QueryEvent qe) {  
						inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
					}	
					public void queryInterrupted(QueryEvent qe) {
						inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	

					}
					public void queryFinished(QueryEvent qe) {
						System.out.println(" query is finished!!!");	
						inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
	
					}
					public void recordCountingFinished(QueryEvent qe) {
					}
				}
			);
	
			// A click on a data row loads its SMILES into the sketcher and fills the detail panel;
			// QBE and insert rows are ignored.
			te.addMouseListener(
				new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						int r_ix = te.getSelectedRow();
						if (r_ix != -1 && !te.isQbeRow(r_ix) && !te.isInsertRow(r_ix)) {	
							// Uses the model index from the full column map, so this works
							// although SMILES is hidden from view.
							int smile_col_ix = allColMap[currentTabNo].get("SMILES").getModelIndex();
							Object smile_o = te.getModel().getValueAt(r_ix, smile_col_ix);
							if(smile_o !=null){
								String smiles = smile_o.toString();
								sketch.setModel(smiles);
							}else{
								sketch.setModel(null);
							}
							
							singleRecordPanel.binding(getRecordByRow(te, r_ix)); 
						}
					}
				}
			);
			
			// On the first build for a tab, the default hidden columns are removed and recorded in
			// the new map.
			if (hiddenColMap[tabNo] == null) {
				hiddenColMap[tabNo] = new HashMap(MAX_COLUMN);
				for (int i = 0; i < TOX_DEFAULT_HIDECOL[tabNo].length; i++) {
					hideColumn(hiddenColMap[tabNo], TOX_DEFAULT_HIDECOL[tabNo][i], te);
				}
			} else {
				Iterator<String> it = hiddenColMap[tabNo].keySet().iterator();
				while (it.hasNext()) {
					String it_str = (String)it.next();
					hideColumn(hiddenColMap[tabNo], it_str, te);
				}
			}
			
			// sort the columns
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
			
			// Only launches when asked; the constructor passes true so the table loads at once.
			if (launch_query) {
				te.launchQuery();			
			}

			
			te.revalidate();
			te.repaint();
			return table_scroller;
		} catch (SQLException sqle) {
			JOptionPane.showMessageDialog(
				inframe,
				"sql loading error " + sqle.getMessage(), 
				"SQL Error", 
				JOptionPane.INFORMATION_MESSAGE
			);
			return null;
		}
	}	


	/**
	 * Copies one row into an LTKBRecord by looking up each named column's model index in the
	 * current tab's map; null cells are skipped, and LTKBID and DILI_SEVERITY_SCORE go through
	 * Integer.parseInt, which throws NumberFormatException on non-integer text.
	 */
	private LTKBRecord getRecordByRow(TableEdit _te, int _r_ix){
		LTKBRecord ltkbRec=new LTKBRecord();
		int  _col_ix = allColMap[currentTabNo].get("LTKBID").getModelIndex();
		Object _obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setLtkbid(Integer.parseInt(_obj.toString()));
		
		_col_ix = allColMap[currentTabNo].get("DRUG_NAME").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setDrugName(_obj.toString());
		
		_col_ix = allColMap[currentTabNo].get("BRAND_NAME").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setBrandName(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("CAS").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setCas(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("DILI_POTENTIAL").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setDiliPotential(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("DILI_LABEL_SECTIONS").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setDiliLabelSections(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("DILI_DESCRIPTION_IN_LABELING").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setDiliDescriptionInLabeling(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("DILI_SEVERITY_SCORE").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setDiliSeverityScore(Integer.parseInt(_obj.toString()));	
		
		_col_ix = allColMap[currentTabNo].get("DRUGLABELREF").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setDruglabelref(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("THERAPEUTIC_CATEGORY").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setTherapeuticCategory(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("VENDOR").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setVendor(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("FDA_APPROVAL_DATE").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setFdaApprovalDate(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("ROUTE").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setRoute(_obj.toString());	
		_col_ix = allColMap[currentTabNo].get("DAILYDOSE").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setDailydose(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("DRUGBANKID").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setDrugbankid(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("SMILES").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setSmiles(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("CID").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setCid(_obj.toString());	
		
		_col_ix = allColMap[currentTabNo].get("FORMULA").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setFormula(_obj.toString());	
		_col_ix = allColMap[currentTabNo].get("MOLWEIGHT").getModelIndex();
		_obj=_te.getModel().getValueAt(_r_ix, _col_ix);	
		if(_obj !=null)ltkbRec.setMolweight(_obj.toString());
		
		return ltkbRec;
	}
	
	
	private String generateSqlForCmpTox() {
		return generateSqlForCmpTox(null);
	}
	
	/**
	 * With row 0 this yields "SELECT c.ID, c.DRUG_NAME, t.value as Similarity, c.BRAND_NAME, …,
	 * c.MANUSCRIPTORDER, c.LTKBID, c.SMILES FROM Compound_Toxicant c LEFT OUTER JOIN
	 * COMPOUND_TANIMOTO t ON t.id = c.id", putting Similarity at column index 2.
	 */
	private String generateSqlForCmpTox(String option){
		String sql = "SELECT c." + TOX_DEFAULT_COL[0][0] + ", " + "c." + TOX_DEFAULT_COL[0][1] + ", " + "t.value as Similarity";
		for (int i = 2; i < TOX_DEFAULT_COL[0].length; i++) {
			sql += ", " + "c." + TOX_DEFAULT_COL[0][i];
		}
		
		for(int j=0;j<TOX_DEFAULT_HIDECOL[0].length;j++){
			sql +=", " + "c." + TOX_DEFAULT_HIDECOL[0][j];
		}
		
		// The outer join keeps compounds with no similarity row, which then have a null t.value;
		// similarity search filters those out.
		String join= " LEFT OUTER JOIN " + " COMPOUND_TANIMOTO t" +" ON t.id = c.id  ";
		sql += " FROM " + "Compound_Toxicant c " + join;
		return sql;
	}
	

	/**
	 * Keys each TableColumn by its header text; walking from the last index down means that, for
	 * duplicate headers, the lowest-index column is kept.
	 */
	private void setAllColMap(Map<String, TableColumn> map, TableEdit te) {
		TableColumnModel col_model = te.getColumnModel();
		for (int cix = col_model.getColumnCount() - 1; cix >= 0; cix--) {
			TableColumn tab_col = col_model.getColumn(cix);
			String col_header = col_model.getColumn(cix).getHeaderValue().toString();
			map.put(col_header, tab_col);
		}
	}
	
	/**
	 * Builds an OR chain of id tests, e.g. {"3","7"} gives "c.id=3 or c.id=7"; null gives null,
	 * and the array needs at least one element.
	 */
	public String getString(String[] ids){
		if(ids==null) return null;
		String query="c.id=" + ids[0];
		for(int i=1;i<ids.length;i++) {
			query +=" or c.id=" + ids[i];
		}
		return query;
	}


	/**
	 * Dispatches on the action command; each search branch ends by setting a filter on resultSpd
	 * and relaunching its query.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae == null) {
			return;
		}
		
		String action = ae.getActionCommand();
		
		// Clear resets the form and the sketch, then empties every filter level and reloads the
		// full table.
		if (action.equals("Clear")) {
			cText.setText("");
			oText.setText("");
			hText.setText("");			
			nameValText.setText("");
			cmpPostArea.setText("");
			sketch.setModel(null);
			clearAllFilters();
			resultSpd.launchQuery();

		} else if (action.equals("SearchStructure")) {
			// table must have ID column
			try {
				String[] ids = null;
				Connection conn = getNewConnection();
				// With auto-commit off, the scratch rows stay uncommitted within this connection's
				// transaction.
				conn.setAutoCommit(false);
				if (resultSpd.getConnectAbility().getPermanentConnection() != null) {
					tryClose(resultSpd.getConnectAbility().getPermanentConnection());
				}
				resultSpd.getConnectAbility().setPermanentConnection(conn);

				if (subCk.isSelected()) {
					inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// The returned IDs go into a scratch table, and level 2 is replaced with an IN
					// subquery over it, with a description that includes the ID count.
					ids = sketch.subStructureSearch(conn, schemaName, cmpTable);

					if (ids != null) {
						String temp_table = schemaName + ".SCRATCH_NUM_COMPOUND_IDS";
						Utils.insertIntoTempTable(temp_table, ids, conn);
						String filter = " c.id in (select id from " + temp_table + ") ";
						resultSpd.setFilter(2, filter, "structure search (" + ids.length + " id's)");
						resultSpd.launchQuery();
					} else {
						System.out.println("null ids array returned from substructure search");
					}

				} else if (simCk.isSelected()) {
					inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// The table is then ordered by column 2, the joined Similarity column, with
					// the one-element flag array left false, and is limited to rows that have a
					// similarity value.
					sketch.SimilaritySearch(conn, schemaName, cmpTable);
					// reorder table by similarity measure
					resultSpd.setOrderByColumns(new int[] { 2 }, new boolean[1]);
					resultSpd.setFilter(2,"t.value is not null", "similarity measure not null");
					resultSpd.launchQuery();

				}

				// Reached only when no SQLException was thrown.
				inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			} catch (SQLException se) {
				System.out.println("Sql Error: " + se.getMessage());
				se.printStackTrace();
			}

		} else if (action.equals("SearchID")) {
			try {
				// Same connection swap as structure search, so the scratch table for CAS IDs
				// shares the query's connection.
				Connection conn = getNewConnection();
				conn.setAutoCommit(false);
				if (resultSpd.getConnectAbility().getPermanentConnection() != null) {
					tryClose(resultSpd.getConnectAbility().getPermanentConnection());
				}
				resultSpd.getConnectAbility().setPermanentConnection(conn);
				
				String name = nameValText.getText().trim();				
				String c_val = cText.getText().trim();
				String h_val = hText.getText().trim();
				String o_val = oText.getText().trim();
				
				String id_type = molIdCombo.getSelectedItem().toString();

				// nothing to search for
				String id_text = cmpPostArea.getText().trim();
				// All fields blank means no filter is built; this return happens after the
				// connection swap.
				if (name.length() == 0 && c_val.length() == 0 && h_val.length() == 0 && o_val.length() == 0 && id_text.length() == 0) {
					return;
				}

				// Each clause is appended as " AND (...)"; later substring(4) strips the leading "
				// AND" of the first clause.
				String filter = "";

				// name search
				if(name.length()>0){
					// The name search is a case-insensitive contains match: upper-cased input
					// wrapped in % with quotes escaped.
					filter = filter +  " AND ( UPPER(c.DRUG_NAME)" + " like '%" + Utils.escapeQuotes(name.toUpperCase()) + "%' ) ";
				}
				//  mol ID 
				if (id_type.equals("CAS_Number") && id_text.length() > 0) {
						Set<String> search_set = Utils.getSetFromString(id_text);
						String tmp_table = schemaName + ".SCRATCH_CHAR_GENEIDS";
						Utils.insertIntoTempTable(tmp_table, search_set, conn);
						String in_list = " select geneid from " + tmp_table;
						filter += " AND ( c.CAS" + " in (" + in_list + ")  ) ";
				}

				// formula
				String filter_descr = null;
				// Builds a LIKE pattern from C, H and O. With C=6, H=12, O=6 it gives
				// "%C6H12%O%6"; C alone gives "%C6%", H alone "%H12%", O alone "%O%6".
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
					filter = filter + " AND " + "( " +  "UPPER(c.FORMULA) like '" + Utils.escapeQuotes(formula_like_str.toString()) + "'" + " ) ";
					// Only the formula clause sets a description; name or ID filters alone go in
					// with a null description.
					filter_descr = "formula pattern matches " + formula_like_str;
				}

				if (filter.length() > 0) {
					filter = filter.substring(4);
					// "Within result" raises the level before use, so the new filter is added to
					// the existing ones instead of replacing level 2.
					if (gid_inresult_ck.isSelected()) {
						nextFilterLevel++;
						resultSpd.setFilter(nextFilterLevel,filter,filter_descr);
					} else {
						resultSpd.setFilter(2,filter,filter_descr);
					}
					resultSpd.launchQuery();
					resultSpd.revalidate();
					resultSpd.repaint();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		} else if (action.endsWith("_Library")) {
			
		} else if (action.equals("TableToPathway")) {
			// Collects the CAS values of the current table and opens a pathway map on the pathway
			// connection; nothing opens when the list is null or empty.
			List<Object> cas_list = Utils.getListFromTableByCol("CAS", allColMap[currentTabNo], resultSpd);
			if (cas_list != null && cas_list.size() > 0) {
				String[] cas = new String[cas_list.size()];
				for (int i = 0; i < cas_list.size(); i++) {
					cas[i] = cas_list.get(i).toString();
				}	
				new CompoundPathwayMap(cas,pathwayConnStr);
			}

		} else if (action.equals("ExportTable")) {
			resultSpd.promptExportToFile();

		} else if (action.equals("CustomizeTable")) {
			customizeTable(allColMap[currentTabNo], hiddenColMap[currentTabNo], resultSpd);

		} else if(action.equals("MoreGo")){
			
		}else if(action.equals("Predict")){
			// Opens the model selection dialog later on the event thread, handing it this window
			// through the shared instance.
			String item=predictCombo.getSelectedItem().toString();
		
			System.out.println("Run Prediction model...");
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {		
						ModelSelDlg msd=new ModelSelDlg(LTKBTableAction.getSharedInstance().getDesktop(), "Choose a Model",false);
						msd.set_LTKB_BD(LTKBTableAction.getSharedInstance());
						msd.setVisible(true);
					}
				}
			);
		}else if (action.equals("LinkGo")) {
		// Maps the chosen link label to the column that holds its key: DRUGLABELREF, DRUGBANKID,
		// CID or VENDOR.
		String cmd=linkCombo.getSelectedItem().toString();
		if(cmd.startsWith("DrugLabel")){
			openWebLink(cmd, allColMap[currentTabNo], resultSpd, "DRUGLABELREF" , false);
		}else if(cmd.startsWith("DrugBank")){
			openWebLink(cmd, allColMap[currentTabNo], resultSpd, "DRUGBANKID", false);
		}else if(cmd.startsWith("PubChem")){
			openWebLink(cmd, allColMap[currentTabNo], resultSpd,"CID",false);	
		}else if(cmd.startsWith("Commercial")){
			openWebLink(cmd, allColMap[currentTabNo], resultSpd,"VENDOR",false);	
		}
				
			
		}
		
	}
	
	/**
	 * Shows one checkbox per column, checked when the column is visible. On OK, a checked hidden
	 * column is added back to the view and removed from hide_map, and an unchecked visible one is
	 * hidden; Cancel changes nothing.
	 */
	private void customizeTable(Map<String, TableColumn> all_map, Map<String, TableColumn> hide_map, TableEdit te) {
		if (all_map == null || hide_map == null) {
			System.out.println("map is null");
			return;
		}
		
		List<JCheckBox> listFieldCk = new ArrayList(MAX_COLUMN);
		JPanel fields_panel = new JPanel();
		fields_panel.setLayout(new GridLayout(0, 3));
		Iterator<String> it = all_map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Text up to the first dot is dropped from the key, and that shortened name is what
			// hide_map is checked against.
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
		int answer = JOptionPane.showConfirmDialog(
			inframe, 
			fields_panel, 
			"Select fields for display",
			JOptionPane.OK_CANCEL_OPTION
		);
	
		if (answer == JOptionPane.OK_OPTION) {
			if (listFieldCk.size() > 0) {
				Iterator<JCheckBox> cbit = listFieldCk.iterator();
				while (cbit.hasNext()) {
					JCheckBox jc = cbit.next();
					String jcname = jc.getText();
					if (jc.isSelected()) {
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
				te.revalidate();
				te.repaint();
			}
		}
	}
	
	/**
	 * Sets every filter level the model reports, from 0 up, to null.
	 */
	private void clearAllFilters() {
		DatabaseTableModel dbmodel = resultSpd.getModel();
		int num_filters = dbmodel.getNumberOfFilterLevels();
		for (int ix = 0; ix < num_filters; ix++) {
			resultSpd.setFilter(ix, null);
		}
	}

	/**
	 * The map doubles as the hidden set: a name already in it, or one the table lacks (index -1),
	 * is ignored. Otherwise the column is recorded, its QBE and insert-row cells are nulled, and
	 * it is removed from view while its model data stays.
	 */
	public void hideColumn(Map<String, TableColumn> map, String col_name, TableEdit te) {
		if (map.containsKey(col_name)) {
			return;		
		}
		int vcix = te.getColumnIndex(col_name);
		if (vcix != -1) {
			ListSelectionModel colSelModel = te.getColumnModel().getSelectionModel();
			// Clears the column selection before the column leaves the view.
			colSelModel.setSelectionInterval(-1, -1);
			TableColumn tab_col = te.getColumnModel().getColumn(vcix);
			map.put(col_name, tab_col);
			
			int fq_ix = te.getFirstQbeRowIndex();
			if (fq_ix != -1) {
				// Walks the block of QBE rows from the first one and stops at the first row that
				// is not a QBE row.
				for (int rix = fq_ix; te.isQbeRow(rix); rix++) {
					te.setValueAt(null, rix, vcix);
				}
			}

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
	 * Needs exactly one selected data row; reads col_name from it and builds a URL from the link
	 * type, and openExplore then opens it or shows a no-link message when the URL stays null.
	 */
	public void openWebLink(String cmd, Map<String, TableColumn> all_map,
			TableEdit te,String col_name,boolean isEDKBServer) {
		String url = null;
		int r_ix=-1;		
		int[] sel_ix = te.getSelectedRows();
		if (sel_ix.length > 1) {
			JOptionPane.showMessageDialog(te, "Please select only one data record");
			return;
		}
		r_ix = te.getSelectedRow();

		if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) {
			JOptionPane.showMessageDialog(null, "Please select one data record", "Select Record", JOptionPane.ERROR_MESSAGE);	
			return;
		}

		String cas = getSelectedCmp(col_name, r_ix, all_map, te);
		if (cas == null || cas.length() < 1) {
			JOptionPane.showMessageDialog(null,"No value for selected record on column " + col_name);
			return;
		}

		if (cmd.startsWith("DrugLabel")) {
			// Drug labels link only when the value ends in "pdf", by appending it to pdfBaseUrl;
			// any other value leaves the URL null.
			if (cas.endsWith("pdf")) {
				url = pdfBaseUrl+cas;
			}
		} else if (cmd.startsWith("DrugBank")) {
			// Values of length 1 or less build no URL.
			if (cas != null && cas.length() > 1) {
				url = "http://www.drugbank.ca/drugs/" + cas;
			} 
		} else if (cmd.startsWith("PubChem")) {
			if (cas != null && cas.length() > 1) {
				url = "http://pubchem.ncbi.nlm.nih.gov/summary/summary.cgi?cid=" + cas + "&loc=ec_rcs";
			}
		} else if (cmd.startsWith("Commercial")) {
			// Vendor values are matched by prefix: after the 3- or 5-character prefix, a leading
			// dash is dropped, so the prefix plus "-1234" searches for "1234"; unknown prefixes
			// and values of length 1 or less show a message instead.
			cas = cas.trim();
		
			if (cas == null || cas.length() <= 1) {
				JOptionPane.showMessageDialog(null, "Sorry that we have no Vendor information yet.");
				return;			
			}	
			if (cas.startsWith("USP")) {
				String cat_number = cas.substring(3);
				if (cat_number.startsWith("-")) {
					cat_number = cat_number.substring(1);
				}
				url = "http://store.usp.org/OA_HTML/usp_ibeCSrdSrchResults.jsp?kw=" + cat_number;
			} else if (cas.startsWith("Sigma")) {
				String cat_number = cas.substring(5);
				if (cat_number.startsWith("-")) {
					cat_number = cat_number.substring(1);
				}
				
				url = "http://www.sigmaaldrich.com/catalog/Lookup.do?N5=All&N3=mode+matchpartialmax&N4=" + cat_number + "&D7=0&D10=" + cat_number + "&N1=S_ID&ST=RS&N25=0&F=PR";
			} else {
				JOptionPane.showMessageDialog(null, "Sorry that we have no information about Vendor [" + cas + "] 's web site yet.");
				return;
			}
		}
		openExplore(url);

	}

	/**
	 * Percent-encodes the URL, then runs it through a shell start command; an os.name containing
	 * the character '9' uses the bare start form, any other uses "cmd /c". Exec failures are only
	 * printed.
	 */
	public static void openExplore(String url) {	
		if (url != null) {
			url = encodeUrlForCommandLine(url);
			String osName = System.getProperty("os.name");
			String opencmd;
			if (osName.indexOf('9') == -1) {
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
			JOptionPane.showMessageDialog(null, "No link is associated with this compound", "No Link", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Percent-encodes control characters, space, DEL and " < > ^ | ` so the URL stays one quoted
	 * shell argument; a space becomes %20 and a double quote %22, and other characters pass
	 * through unchanged.
	 */
	private static String encodeUrlForCommandLine(String url) {
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char ch = url.charAt(i);
			if (ch <= 0x20 || ch == 0x7f || "\"<>^|`".indexOf(ch) != -1) {
				sb.append('%').append(String.format("%02X", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * An r_ix of -1 means use the table's selected row; an invalid row shows a dialog and returns
	 * null, as does an unknown column, and a null cell also returns null.
	 */
	public static String getSelectedCmp(String tb_col, int r_ix, Map<String, TableColumn> all_map, TableEdit te) {

		if (r_ix == -1) {
			r_ix =  te.getSelectedRow();
		}

		if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix)) {
			JOptionPane.showMessageDialog(te, "Please select one data record", "Select Record", JOptionPane.ERROR_MESSAGE);	
			return null;
		}
		String cmp = null;
		TableColumn tc = all_map.get(tb_col);
		if (tc != null) {
			Object cmp_o = te.getModel().getValueAt(r_ix, tc.getModelIndex());	
			if (cmp_o != null) {
				 cmp = cmp_o.toString();	
			}
		}
		return cmp;
	}
	
	/**
	 * The caller owns the returned connection; in the search branches ownership passes to the
	 * table's ConnectAbility, which closes it when the next search replaces it.
	 */
	public Connection getNewConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(connStr);
		// On an Oracle connection, rows are fetched 500 at a time.
		if (conn instanceof OracleConnection) {
			((OracleConnection)conn).setDefaultRowPrefetch(500);
		}

		return conn;
	}

	public Connection getNewPathwayConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(pathwayConnStr);
		if (conn instanceof OracleConnection) {
			((OracleConnection)conn).setDefaultRowPrefetch(500);
		}
		return conn;
	}

	/**
	 * Close errors are ignored, so replacing a broken connection still goes on.
	 */
	private static void tryClose(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException se) {
		}
	}

	/**
	 * Compares the upper-cased OS user name with two fixed names; true makes the constructor skip
	 * launch recording.
	 */
	public boolean isUserLTKBDeveloper() {
		String userNameUpper = System.getProperty("user.name").toUpperCase();
		if ( !userNameUpper.equals("DEVUSER1") && 
			 !userNameUpper.equals("DEVUSER2") ) 
		{
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Inserts one history row (login name, its upper-case form, fully qualified host name, current
	 * date and module name) on a new thread and commits it explicitly; any failure is only
	 * printed, and the connection is closed in finally.
	 */
	private void recordProgramLaunchAsync() {
		new Thread() {
			public void run() {
				Connection con = null;
				try {
					String username = System.getProperty("user.name");
					con = getNewConnection();
					Statement stmt = con.createStatement();
					InetAddress users_address = InetAddress.getLocalHost();
					String fq_hostname = users_address.getCanonicalHostName(); // get host name with fully qualified domain name
					stmt.executeUpdate(
						"INSERT INTO arraytrackv2.standalone_User_history (username_true, username_arraytrack, fq_hostname, run_datetime,moduleName)\n" +
						"VALUES(" +
							"'" + Utils.escapeQuotes(username) + "'," +
							"'" + Utils.escapeQuotes(username.toUpperCase()) + "'," +
							"'" + Utils.escapeQuotes(fq_hostname) + "'," +
							Utils.sqlDateFromDateObject(new Date()) + ",'LTKB_BD')"
					);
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
	
	/**
	 * Repoints resultSpd and currentTabNo at the table of the selected tab, so later actions and
	 * column lookups use that tab's maps.
	 */
	class TabChangeListener implements ChangeListener {
		 public void stateChanged(ChangeEvent e) {
		   JTabbedPane tab = (JTabbedPane) e.getSource();
		   int id = tab.getSelectedIndex();
		   switch(id){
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
		   // Repaints the tab pane at once, without waiting for the event queue.
		   tab.paintImmediately(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
		 }
	}
	
	/**
	 * args[0] is the schema. When args[1] is a JDBC URL, args[1] and args[2] are the main and
	 * pathway connection strings; otherwise args[2] and args[3] are host and port for a thin URL
	 * with the schema as user and password, and the pathway connection uses the same string.
	 */
	public static void main(String[] args) throws Exception {
		// Loads the Oracle JDBC driver class before any DriverManager call.
		Class.forName("oracle.jdbc.OracleDriver");
		String schemaName = args[0].trim();
		String connStr;
		String pathwayConnStr;
		String pdfBaseUrl;
		
		if (args[1].startsWith("jdbc:")) { 
			int arg_ix = 1;
			connStr = args[arg_ix++];
			pathwayConnStr =  args[arg_ix++];
			pdfBaseUrl="http://weblaunch.example/arraytracktesting/PDFfile/LTKB_BD/";
		} else { 
			Pair<String,String> db_login = Pair.make(schemaName, schemaName);		
			String ora_connmgr_host = args[2];
			String ora_connmgr_port = args[3];
			pdfBaseUrl="http://"+ora_connmgr_host+"/webstart/arraytrack/PDFfile/LTKB_BD/";
		
			connStr = "jdbc:oracle:thin:" + db_login.fst() + "/" + db_login.snd() + 
				"@(description=(address_list=" +
					"(address=(protocol=tcp)(host=" + ora_connmgr_host + ")(port=" + ora_connmgr_port + "))" +
					"(address=(protocol=tcp)(host=dbhost.example)(port=1528)))" + 
					"(source_route=yes)" +
					"(connect_data=(sid=sciprod)))";

			pathwayConnStr = connStr;
		}

		// The splash window stays up while the constructor builds and loads the table on this
		// thread, and is disposed whether that succeeds or throws.
		Window splash_win = Utils.showModelessMessageWindow(null, "Starting LTKB-BD Library ...");
		try {
			new LTKBTableAction(schemaName, connStr, pathwayConnStr, pdfBaseUrl);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(
				null, 
				"Error " + e.getMessage(), 
				"Error", 
				JOptionPane.INFORMATION_MESSAGE
			);
		}
		splash_win.dispose();
	}
}
