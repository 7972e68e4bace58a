/*
 * Builds a Swing window that looks up gene records in a library table. The left side collects an
 * ID type, a taxonomy filter and a pasted list of IDs, and the right side shows the results in a
 * paged TableEdit. The constructor wires the parts in a fixed order: setVarByTable picks the base
 * SELECT, buildSelectPanel creates the row whose two placeholder slots buildSpdScroller fills with
 * the table's query and stop buttons, and buildSearchPanel adds the search form. A search loads
 * the IDs into a scratch table on a fresh connection, and rebuildTable swaps in a table built from
 * a join against it; when that query finishes, the listener compares the returned first-column
 * values with the input set and reports the missing IDs. actionPerformed dispatches every button,
 * menu and combo command, including hand-offs of selected ids to other library windows and pathway
 * viewers.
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
import javax.swing.JList;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
* <p>Microbial gene library window: looks up gene ids by the chosen ID type
* and shows the query result in a TableEdit.</p>
*/
public class MicrobeLibraryTableAction implements ActionListener {
	public static final boolean useJNLP = true;
	
	/**
	 * Fully qualified table name. The constructor adds the shared schema when the given name has
	 * no dot, and every libName.equals check compares against the qualified constants below.
	 */
	String libName;
	String geneAccTableName;
	JFrame inframe;
	/**
	 * Base SELECT built by setVarByTable from mainColumns and libName, using the alias l that
	 * every search join and filter refers to.
	 */
	String sqlName;
	/**
	 * Header names that buildSpdScroller applies as the initial sort order; null means no sort is
	 * set.
	 */
	List<String> sortCols;
	String mainColumns; // fields in the select query for the main table
		JPanel resultPanel;
		JPanel selectPanel;
		JComboBox moreCombo,linkCombo,exportCombo;
		JPanel custColPanel;
		JPanel searchPanel;
			/**
			 * ID-type buttons. buildSearchPanel places only some of them in the panel and the
			 * button group, and getSearchKey and getSearchSet read them.
			 */
			JRadioButton gname_ck, acc_ck,uni_ck,loc_ck, swissetname_ck, swissac_ck, title_ck, chrom_ck, image_ck,clon_ck,homo_ck,cas_ck,snp_ck;
			JCheckBox snp_range_ck,qtl_range_ck;
			JTextField snp_range,qtl_range;
			JCheckBox offiCk,hsCk,mmCk,rnCk;
			JCheckBox gid_inresult_ck,array_inresult_ck;
			JRadioButton  ipi_ck;
			JTextArea postArea;
		/**
		 * Row whose first two components buildSpdScroller replaces with the current table's query
		 * and stop buttons, so it must hold at least two components before each table build.
		 */
		JPanel ppp;

	/**
	 * IDs and key of the last search. The query listener reads them, together with the doSearch
	 * flag, to list input IDs that are absent from the result.
	 */
	Set searchSet;
	String searchKey;
	long totalNumRecords;
	TableEdit resultSpd;
	TableEditScroller tableScroller;
	int nextFilterLevel = -1;
	/**
	 * Full query text of the last finished query, printed when building a table fails.
	 */
	String lastSql;

	JEditorPane messageEditorPane;
	String message;
	long starttime, endtime;
	boolean doSearch = false;
	/**
	 * Input IDs not found in the last result, recomputed by getMissingSet each time a query
	 * finishes after a search.
	 */
	Set missingSet;

	/**
	 * Hidden columns by header name. The TableColumn objects are kept so customizeTable can add
	 * them back, and setHideColumnMap hides the same names again on each rebuilt table. hideColumn
	 * or customizeTable creates the map on first use.
	 */
	Map<String,TableColumn> hiddenColMap;
	/**
	 * Header-name map from Utils.getAllHeaderColMap, refreshed each time the table is rebuilt.
	 * getStringFromTable casts its values to TableColumn and reads model indexes from them.
	 */
	HashMap allColMap;
	HashMap cmpAllColMap;

    /**
     * Select items for the gene library. The quoted aliases become the table headers, and names
     * such as SPECIES, EntrezGeneID and TAX ID are looked up by that text elsewhere for sort
     * order, hand-offs and taxonomy.
     */
    protected static final String[] LOCUSALL_SQL_DEFAULT_COL = {
		"l.TAX_ID as\"TAX ID\"",
		"l.TAX_Name as\"SPECIES\"",
		"l.LocusID as\"EntrezGeneID\"",
		"l.GENENAME",
		"l.LOCUSTAG",
		"l.Description",
		"l.SYNONYMS",
		"l.DBXREFS",
		"l.CHR as \"CHROMLOCATION\"",
		"l.GENETYPE"
	};
	/**
	 * Columns that are fetched but hidden at first. setVarByTable appends them to the select list
	 * with the l. prefix, and setHideColumnMap removes them from the view.
	 */
	protected static final String[] LOCUSALL_DEFAULT_HIDECOL = { "LOCATION"};

		/**
		 * Schema name read once from the desktop singleton when the class loads. The library
		 * constants below, and any unqualified name passed to the constructor, are built on it.
		 */
		private static String schema = ArrayTrackDesk
		.getSharedInstance().getSchemaName();

	/**
	 * Fixed qualified name that is not built on schema. setVarByTable and buildSelectPanel
	 * configure the gene library layout only when libName equals this exact string.
	 */
	public static final String GENE_LIB = "arraytrackv2.microbe_gene_info_v";
	public static final String PROTEIN_LIB = schema + "." + "PROTEINLIB";
	public static final String PATHWAY_LIB = schema + "." + "PATHWAYALL";
	public static final String IPI_LIB = schema+".IPI";
	public static final String HOMO_LIB = schema + "." + "HOMOLOGENE_HMR";
	public static final String SNP_LIB = schema + "." + "SNP";
	public static final String QTL_LIB = "Genebank.QTLS";
		JTabbedPane pathwayTabbedPane;

		/**
		 * Compound-table counterparts of sqlName, resultSpd, tableScroller and selectPanel, used
		 * by the Compound Info tab of the pathway library.
		 */
		String cmpSqlName;
		TableEdit cmpResultSpd;
		TableEditScroller cmpTableScroller;
		JPanel cmpSelectPanel;

	Color dark_blue = Color.blue.darker();
	Color dark_gray = Color.gray.darker();
		JTextField cText;
		JTextField oText;
		JTextField hText;
		JTextField nameValText;
		JTextArea cmpPostArea;
		NCTRMolViewer sketch;
		JCheckBox subCk,simCk;
		JComboBox nameOptCombo,molIdCombo;

	protected String fileBrowsingDir;

	// Library Menus
	JMenu libMenu;
		JMenuItem barchartItem;
		JMenuItem customizeItem;
		JMenuItem exportItem;
		/**
		 * Set once the first finished query on the homologene library has narrowed the columns, so
		 * later queries leave the widths alone.
		 */
		boolean resizeHomoLibCol =false;
		
		ConnectionHandler connHandler;
		/**
		 * These connection settings are static, so all windows of this class share them and each
		 * new instance overwrites them in its constructor.
		 */
		protected static String userNameUpper;
		protected static String connStr,pathwayConnStr;
		protected static String schemaName;
		protected static boolean isSlowConnection;
		private JRadioButton locusTag_ck;
		protected static boolean isStandAlone = false;
		protected static boolean useTemporaryConnectionsOnly;
	
    /**
     * Opens the window and runs the initial query at once.
     */
    public MicrobeLibraryTableAction(boolean stand_alone, ConnectionHandler connHandler, String t){
    	this(stand_alone, connHandler, t,true);
    }
    
	/**
		* Constructor
		*/
	public MicrobeLibraryTableAction(boolean stand_alone, ConnectionHandler connHandler,String t,boolean do_initial_query) {
		this.connHandler = connHandler;
		this.isStandAlone = stand_alone;
	    // A name without a dot is treated as unqualified, so "PROTEINLIB" becomes schema +
	    // ".PROTEINLIB". GENE_LIB already contains a dot and passes through unchanged.
	    if (t.indexOf(".") == -1) {
		this.libName = schema + "." + t;
	    } else {
		this.libName = t;
	    }
	    	
		missingSet = new HashSet(200);

		inframe = new JFrame();
		connStr = connHandler.getConnStr();
		Connection conn = null;
		// A connection is obtained here. On failure a dialog is shown and the constructor returns
		// before any panel is built or the frame is shown.
		try{
			conn = connHandler.getConnection();
			
			if (ArrayTrackDesk.getSharedInstance() != null) {
			    ArrayTrackDesk.getSharedInstance().recordProgramLaunchStandaloneAsync("MICROBE");
			}
		}
		catch (Exception sqle) {
		    sqle.printStackTrace();
			JOptionPane.showMessageDialog(inframe, "Database Connection failed");
			return;
		}
	    pathwayConnStr = connHandler.getPathwayConnectString();

	    userNameUpper = connHandler.getUserNameUpper();
		isSlowConnection = connHandler.isUseTemporaryConnectionsOnly();
		// Rows fetched per page: 4000, or 50 when the handler reports temporary connections only.
		int page_size = 4000;
		if (isSlowConnection) {
			page_size = 50;
		}

		// The order matters. setVarByTable fixes sqlName and libMenu, buildSelectPanel creates
		// ppp, and buildSpdScroller then replaces ppp's two placeholder buttons. resultSpd must
		// exist before setHideColumnMap runs and before the taxonomy combo can filter it.
		setVarByTable();
		buildSelectPanel();

		boolean isCountDisplayOn = true;
		tableScroller = buildSpdScroller(conn, sqlName, do_initial_query, page_size, ppp, isCountDisplayOn);
		resultSpd = tableScroller.getTable();
		allColMap = Utils.getAllHeaderColMap(resultSpd);
		setHideColumnMap(resultSpd);

		buildSearchPanel();

		resultPanel = new JPanel();
		resultPanel.setLayout(new BorderLayout());
		resultPanel.add(selectPanel, BorderLayout.NORTH);
		if (tableScroller != null)
			resultPanel.add(tableScroller, BorderLayout.CENTER);

		// Search form on the left; select panel and result table on the right.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, searchPanel, resultPanel);

		inframe.getContentPane().setLayout(new BorderLayout());
		inframe.getContentPane().add(splitPane, BorderLayout.CENTER);
		
		inframe.setLocation(100, 100);
		inframe.setSize(new Dimension(1000, 700));
		// Closing disposes only this window, so library windows opened from it stay open.
		inframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		inframe.setVisible(true);
	}


	//=====================================================================================
	protected void setVarByTable() {
		// Creates the shared right-click menu items and the Library submenu. Each item's action
		// command is what actionPerformed dispatches on; for example, commands ending in _Library
		// open another library window.
		barchartItem = new JMenuItem("Bar Chart", ImageIcons.getBarChartIcon());
		barchartItem.setActionCommand("BarChart");
		barchartItem.addActionListener(this);

		customizeItem = new JMenuItem("Customize Table");
		customizeItem.setActionCommand("CustomizeTable");
		customizeItem.addActionListener(this);

		exportItem = new JMenuItem("Export");
		exportItem.setActionCommand("ExportTable");
		exportItem.addActionListener(this);

		JMenuItem keggLibItem, pathartLibItem, ingenuityLibItem, genegoLibItem, kmLibItem, goffaLibItem, homoLibItem,proteinLibItem;
		libMenu = new JMenu("Library");
			proteinLibItem = new JMenuItem("Protein Library", ImageIcons.getProteinIcon());
			proteinLibItem.setActionCommand("Protein_Library");
			proteinLibItem.addActionListener(this);

			JMenuItem geneLibItem = new JMenuItem("Gene Library", ImageIcons.getGeneIcon());
			geneLibItem.setActionCommand("Gene_Library");
			geneLibItem.addActionListener(this);
			JMenu pathwayLibMenu = new JMenu("Pathway Library"); 

			JMenuItem ipiLibItem = new JMenuItem("IPI Library", ImageIcons.getPathwayIcon());
			ipiLibItem.setActionCommand("IPI_Library");
			ipiLibItem.addActionListener(this);

			keggLibItem = new JMenuItem("KEGG", ImageIcons.getKeggIcon());
			keggLibItem.setActionCommand("TableToPathway");
			keggLibItem.addActionListener(this);
			pathwayLibMenu.add(keggLibItem);

			pathartLibItem = new JMenuItem("Path Art", ImageIcons.getPathartIcon());
			pathartLibItem.setActionCommand("PathArt");
			pathartLibItem.addActionListener(this);
			pathwayLibMenu.add(pathartLibItem);

			ingenuityLibItem = new JMenuItem("Ingenuity", ImageIcons.getIngenuityIcon());
			ingenuityLibItem.setActionCommand("Ingenuity");
			ingenuityLibItem.addActionListener(this);
			pathwayLibMenu.add(ingenuityLibItem);

			genegoLibItem = new JMenuItem("GeneGo MetaCore", ImageIcons.getGeneGoIcon());
			genegoLibItem.setActionCommand("Genego");
			genegoLibItem.addActionListener(this);
			pathwayLibMenu.add(genegoLibItem);

			kmLibItem = new JMenuItem("Keymolnet", ImageIcons.getKeymolnetIcon());
			kmLibItem.setActionCommand("Keymolnet");
			kmLibItem.addActionListener(this);

			goffaLibItem = new JMenuItem("GOFFA Library", ImageIcons.getGOFFAIcon());
			goffaLibItem.setActionCommand("Goffa");
			goffaLibItem.addActionListener(this);

			homoLibItem = new JMenuItem("Orthologene Library", ImageIcons.getHomoIcon());
			homoLibItem.setActionCommand("Orthologene_Library");
			homoLibItem.addActionListener(this);

			JMenuItem chipLibItem = new JMenuItem("Chip Library", ImageIcons.getChipCompIcon());
			chipLibItem.setActionCommand("Chip_Library");
			chipLibItem.addActionListener(this);

		// sortCols stays null and the title stays empty unless the gene library branch below sets
		// them.
		sortCols = null;
		String title = "";

			libMenu.add(pathwayLibMenu);
		if(libName.equals(GENE_LIB)){
			title = "Microbial Library";
			libMenu.add(proteinLibItem);
			libMenu.add(ipiLibItem);
			libMenu.add(homoLibItem);
			libMenu.add(goffaLibItem);
			libMenu.add(chipLibItem);
			inframe.setIconImage(ImageIcons.getMicrobialLibIcon().getImage());
			// mainColumns is the default list plus l.LOCATION, built by getSqlColumns and
			// withPrefix; see getSqlColumns for the joined form.
			mainColumns = getSqlColumns(LOCUSALL_SQL_DEFAULT_COL, withPrefix("l.", LOCUSALL_DEFAULT_HIDECOL));
			// Table read instead of libName by GENEBANKACC searches in doSearch and
			// doSearchOnHomo.
			geneAccTableName = "LOCUSALLACC";
			// Initial sort by species, then by EntrezGeneID within a species. Both names match
			// aliases in LOCUSALL_SQL_DEFAULT_COL.
			sortCols = Arrays.asList(new String[]{"SPECIES","EntrezGeneID"});
		}

		// Base query with alias l. The search SQL in doSearch reuses mainColumns with the same
		// alias, so the column list must keep the l. prefix.
		sqlName = " SELECT " + mainColumns + " FROM " + libName + " l ";
		inframe.setTitle(title);
	}
	
	//=====================================================================================
	protected void buildCmpSelectPanel() {
		// Toolbar for the compound result. The two empty buttons are placeholder slots of the same
		// kind buildSpdScroller swaps in ppp, and the combo and the Go button share the CmpLinkGo
		// command.
		cmpSelectPanel = new JPanel();
		cmpSelectPanel.setLayout(new BoxLayout(cmpSelectPanel, BoxLayout.X_AXIS));
		cmpSelectPanel.add(new JButton(""));
		cmpSelectPanel.add(new JButton(""));

		String[] cmp_link_items = {"Kegg Pathway", "Toxnet", "Cactus", "ChemIDplus", "ChemACX", "Chem Finder", "NCI DTP"};

		JLabel linkLabel = new JLabel("Link To  ...");
		JComboBox cmp_linkCombo = new JComboBox();
		cmp_linkCombo.addItem("Select one --");
		for (int i = 0; i < cmp_link_items.length; i++) {
			cmp_linkCombo.addItem(cmp_link_items[i]);
		}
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


	//=====================================================================================
	protected void buildSelectPanel() {
		// Two rows stacked vertically: a tool bar of library buttons above ppp, which carries the
		// table buttons and the More Info and Link To combos.
		selectPanel = new JPanel();
		selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));

			JLabel moreLabel = new JLabel("More Info ...");
			moreCombo = new JComboBox();
			moreCombo.addItem("Select one --");
			// Combo entries come from LibraryUtils. Index 0 is the prompt item, which the _GO
			// handler treats as no choice and restores after each use.
			String[] moreComboItems = LibraryUtils.getMoreItems();
			for (int i = 0; i < moreComboItems.length; i++) {
				moreCombo.addItem(moreComboItems[i]);
			}
			moreCombo.setActionCommand("MORE_GO");
			moreCombo.addActionListener(this);
			moreCombo.setPreferredSize(new Dimension(110, 25));

			JPanel morePanel = new JPanel();
			morePanel.add(moreLabel);
			morePanel.add(moreCombo);

			JLabel linkLabel = new JLabel("Link To  ...");
			linkCombo = new JComboBox();
			linkCombo.addItem("Select one --");
			String[] linkComboItems = LibraryUtils.getLinkItems();
			for (int i = 0; i < linkComboItems.length; i++) {
				linkCombo.addItem(linkComboItems[i]);
			}
			linkCombo.setActionCommand("LINK_GO");
			linkCombo.addActionListener(this);

			morePanel.add(linkLabel);
			morePanel.add(linkCombo);

			JLabel exportLabel = new JLabel("Export for ...");
			exportCombo = new JComboBox();
			exportCombo.addItem("Select one --");
			exportCombo.addItem("All");
			exportCombo.addItem("Selected Rows");

		// a row of buttons
		JButton customTableButton = new JButton("Customize Table");
		customTableButton.setActionCommand("CustomizeTable");
		customTableButton.addActionListener(this);

		JButton reportMissingButton = new JButton("Report Missing Record");
		reportMissingButton.setActionCommand("ReportMissing");
		reportMissingButton.addActionListener(this);

		JButton exportGoButton = new JButton("Export");
		exportGoButton.setActionCommand("ExportTable");
		exportGoButton.addActionListener(this);

		// The two empty buttons reserve slots 0 and 1, which buildSpdScroller removes and refills
		// with the table's query and stop buttons. Anything added ahead of them would be removed
		// in their place.
		ppp = new JPanel();
	    ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
	    ppp.add(new JButton(""));
	    ppp.add(new JButton(""));

		ppp.add(customTableButton);
			ppp.add(exportGoButton);
		ppp.add(morePanel);

		JToolBar bbb = new JToolBar();
		JPanel b_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		b_panel.add(bbb);
		selectPanel.add(b_panel);
		selectPanel.add(ppp);

		// pathway button popup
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

		final JPopupMenu pathway_popup = new JPopupMenu("Pathway");
 			pathway_popup.add(keggButton);
 			pathway_popup.add(pathartButton);
 			pathway_popup.add(ingenuityButton);
 			pathway_popup.add(genegoButton);

		final JButton pathwayButton = new JButton("Pathways", ImageIcons.getPathwayIcon());
			bbb.add(pathwayButton);

		// down arrow to show the pathway button popup menu
		final JButton da_button = new JButton(ImageIcons.getDownArrowIcon());
		da_button.setPreferredSize(new Dimension(15, 28));
		da_button.setMaximumSize(new Dimension(15, 28));
		da_button.setMinimumSize(new Dimension(15, 28));
		da_button.revalidate();
			bbb.add(da_button);

		// small separation between pathway button and others
		JLabel sep = new JLabel("");
		sep.setPreferredSize(new Dimension(10, 28));
		sep.setMaximumSize(new Dimension(10, 28));
		sep.setMinimumSize(new Dimension(10, 28));
		sep.revalidate();
			bbb.add(sep);

		// attach the popup to both of the buttons
		ActionListener popaction = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (!pathway_popup.isVisible()) {
					pathway_popup.show(pathwayButton, pathwayButton.getWidth() / 2, pathwayButton.getHeight());
				}
				else {
					pathway_popup.setVisible(false);
				}
			}
		};
		da_button.addActionListener(popaction);
		pathwayButton.addActionListener(popaction);

			// buttons for other libraries
			if (libName.equals(GENE_LIB)) {
					// gene library button for protein library
					JButton otherLibButton = new JButton("Proteins", ImageIcons.getProteinIcon());
					otherLibButton.setActionCommand("Protein_Library");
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

			//buttons for help
			JButton helpButton = new JButton("Help", ImageIcons.getHelpIcon());
			// Help has its own listener, so the "library" command never reaches this class's
			// actionPerformed.
			HelpAction help = new HelpAction("About Library");
			helpButton.setActionCommand("library");
			helpButton.addActionListener(help);
			bbb.add(helpButton);
	}


	//=====================================================================================
	protected void buildSearchPanel() {
		JPanel sp;

		// search by row
		JLabel sid_label = new JLabel("Specify ID Type:", ImageIcons.getCircle1Icon(), SwingConstants.LEFT);
		JPanel sid_panel = new JPanel();
		sid_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		sid_panel.add(sid_label);

		// The buttons added to the group below are mutually exclusive. getSearchKey maps the
		// selected one to a search key.
		locusTag_ck = new JRadioButton("LocusTag");
		gname_ck = new JRadioButton("GeneName");
		acc_ck = new JRadioButton("GenBankAcc");
		uni_ck = new JRadioButton("UnigeneID");
		loc_ck = new JRadioButton("EntrezGeneID");
		clon_ck = new JRadioButton("GEN_ID_MFR");
		homo_ck = new JRadioButton("HomologeneID");
		title_ck = new JRadioButton("GeneTitle");
		chrom_ck = new JRadioButton("Chomosome");
		swissac_ck = new JRadioButton("SwissProtAcc");
		swissetname_ck = new JRadioButton("SwissProtEntryName");
		ipi_ck = new JRadioButton("IPI");
		snp_ck = new JRadioButton("SNP");
		// doSearch reads this only for GENENAME searches, where it adds a derived table of status
		// 'O' symbols to the FROM clause.
		offiCk = new JCheckBox("Official name only", false);
		// button group to deal with only one selected item
		ButtonGroup group = new ButtonGroup();
		group.add(locusTag_ck);
		group.add(gname_ck);
		group.add(acc_ck);
		group.add(uni_ck);
		group.add(loc_ck);
		group.add(clon_ck);
		group.add(homo_ck);
		group.add(swissac_ck);
		group.add(ipi_ck);

		JPanel p0 = new JPanel();
		p0.setLayout(new FlowLayout(FlowLayout.LEFT));
		p0.add(gname_ck);
		p0.add(new JLabel("("));
		p0.add(offiCk);
		p0.add(new JLabel(")"));

		JPanel pa = new JPanel();
		pa.setLayout(new FlowLayout(FlowLayout.LEFT));
		pa.add(locusTag_ck);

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
		JPanel p5 = new JPanel();
		p5.setLayout(new FlowLayout(FlowLayout.LEFT));
		p5.add(clon_ck);

		// One row per ID type in a single column, in the order added below.
		JPanel sidCheckPanel = new JPanel();
		sidCheckPanel.setLayout(new GridLayout(0, 1));

		// by species
		JPanel species_panel = new JPanel();
		species_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel species_panelRb = new JPanel();
		species_panelRb.setLayout(new FlowLayout(FlowLayout.LEFT));

		sidCheckPanel.add(pa);
		sidCheckPanel.add(p1);
		sidCheckPanel.add(p2);
		sidCheckPanel.add(p3);
		sidCheckPanel.add(p4);
		sidCheckPanel.add(p5);
		sidCheckPanel.add(p0);
		sidCheckPanel.add(species_panelRb);

		JLabel enter_label = new JLabel("Set Taxonomy Filter:", ImageIcons.getCircle2Icon(), SwingConstants.LEFT);
		// taxNameList[0] is the All species entry, so combo index i matches taxIDList.get(i - 1)
		// for any i > 0.
		taxNameList = getAvaliableTaxList();
		JComboBox comboBox = new JComboBox(taxNameList);
		comboBox.setSelectedItem(0);
		comboBox.setName("microbeLib.taxidCB");
		comboBox.setRenderer(new MyComboBoxRenderer());
		comboBox.setEnabled(true);
		// The combo is kept narrow; the renderer and the action listener put the full entry in the
		// tooltip.
		comboBox.setPreferredSize(new Dimension(20,15));
		comboBox.addActionListener(new ComboBoxAction());
		comboBox.setToolTipText(comboBox.getSelectedItem().toString());
		
		JPanel filter_panel = new JPanel();
		filter_panel.setLayout(new GridLayout(2,0));
		filter_panel.add(enter_label);
		filter_panel.add(comboBox);

		// search by conditions
		enter_label = new JLabel("Enter Searching Data:", ImageIcons.getCircle3Icon(), SwingConstants.LEFT);
		JPanel ent_panel = new JPanel();
		ent_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		ent_panel.add(enter_label);

		// Free-text ID list. getSearchSet splits it on spaces, colons, semicolons, commas, tabs
		// and newlines.
		postArea = new JTextArea();
		postArea.setLineWrap(true);
		postArea.setWrapStyleWord(true);
		JScrollPane postScrollPane = new JScrollPane(postArea);
		postScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		postScrollPane.setPreferredSize(new Dimension(20, 100));
		postScrollPane.setMinimumSize(new Dimension(20,50));

		JLabel searchLabel = new JLabel("", ImageIcons.getCircle4Icon(), SwingConstants.LEFT);
		JButton searchIDButton = new JButton("Search");
		searchIDButton.setBackground(Color.pink);
		searchIDButton.setActionCommand("SearchID");
		searchIDButton.addActionListener(this);
		JPanel s_p = new JPanel();
		s_p.add(searchLabel);
		s_p.add(searchIDButton);
		// clear the selection
		JButton clearButton = new JButton(" Clear ");
		clearButton.setBackground(Color.green);
		clearButton.setActionCommand("Clear");
		clearButton.addActionListener(this);
		s_p.add(clearButton);

		JPanel searchButtonPanel = new JPanel();
		searchButtonPanel.setLayout(new BoxLayout(searchButtonPanel, BoxLayout.Y_AXIS));
		searchButtonPanel.add(s_p);

		sp = new JPanel();
		sp.setLayout(new BoxLayout(sp, BoxLayout.Y_AXIS));
		sp.add(sid_panel);
		sp.add(sidCheckPanel);
		sp.add(filter_panel);
		sp.add(ent_panel);

		JPanel searchIDPanel = new JPanel();
		searchIDPanel.setLayout(new BorderLayout());
		searchIDPanel.add(sp, BorderLayout.NORTH);
		searchIDPanel.add(postScrollPane, BorderLayout.CENTER);
		searchIDPanel.add(searchButtonPanel, BorderLayout.SOUTH);

		// HTML pane where the query listener writes the count of unique search IDs and the missing
		// IDs after each search.
		messageEditorPane = new JEditorPane();
		messageEditorPane.setEditable(false);
		messageEditorPane.setContentType("text/html");

		JScrollPane messageScrollPane = new JScrollPane(messageEditorPane);
			messageScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			messageScrollPane.setPreferredSize(new Dimension(50, 50));

		message = "<HTML>Library Messages:  </HTML>";
		messageEditorPane.setText(message);

		JSplitPane split_pane;
		// Only the pathway library gets a second tab for compounds. The tab listener swaps the
		// right-hand panel between the gene table and the compound table, which relies on
		// cmpSelectPanel and cmpTableScroller having been built.
		if( libName.equals(PATHWAY_LIB)) {
			// Compound Info panel
			JPanel cmp_panel = buildCmpSearchPanel();

			pathwayTabbedPane = new JTabbedPane();
			pathwayTabbedPane.add("Gene Info", searchIDPanel);
			pathwayTabbedPane.add("Compound Info", cmp_panel);
			pathwayTabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ie) {
					// Index 1 is the Compound Info tab; any other index restores the gene view
					// with the current tableScroller.
					int i = pathwayTabbedPane.getSelectedIndex();
					if (i == 1) {
						resultPanel.removeAll();
						resultPanel.add(cmpSelectPanel, BorderLayout.NORTH);
						resultPanel.add(cmpTableScroller, BorderLayout.CENTER);
						resultPanel.repaint();
						inframe.validate();
						inframe.repaint();
					}
					else {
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
		}
		else {
			split_pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, searchIDPanel, messageScrollPane);
		}

		searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		searchPanel.add(split_pane);
	}

         /**
          * Reads every taxonomy row ordered by name and returns display strings with All species
          * first. It fills taxIDList in the same order, so the two line up with a shift of one.
          * Example: rows (A, 562) and (B, 1280) give {"All species", "[562]A", "[1280]B"} and
          * taxIDList {562, 1280}. On an SQL error it prints the message and returns null.
          */
         private String[] getAvaliableTaxList(){
		try {
				Connection conn = connHandler.getConnection(); 
				conn.setAutoCommit(false);
				Statement pstate = conn.createStatement();
				String sql = "select name_text, tax_id, genecount from arraytrackv2.microbe_taxlist order by name_text";
				ResultSet rs = pstate.executeQuery(sql);
				ArrayList list = new ArrayList();
				taxIDList = new ArrayList<Integer>();
				while (rs.next()) {
					taxIDList.add(new Integer(rs.getInt(2)));
					list.add("["+rs.getInt(2)+"]"+rs.getString(1));
				}
				rs.close();
				pstate.close();
				String[] array = new String[list.size()+1];
				array[0] = "All species";
				for(int i=1;i<array.length;i++) {
					array[i] = (String)list.get(i-1);
				}
				return array;
			}
			catch (SQLException sqle) {
				System.out.println("Taxonomy List error ="+sqle.getMessage());
				return null;
			}

	};
    /**
     * Parallel to taxIDList, with one extra leading entry; the renderer indexes it by list row.
     */
    String[] taxNameList = null;
	ArrayList<Integer> taxIDList = null;

	/**
	 * Renders each taxonomy entry as plain text. For the highlighted row it sets the list tooltip
	 * to the matching taxNameList string, so the full name can be read in the narrow combo.
	 */
	class MyComboBoxRenderer extends BasicComboBoxRenderer 
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, 
				boolean isSelected, boolean cellHasFocus) 
		{
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				// index is -1 when the closed combo's current value is rendered rather than a list
				// row, and taxNameList has no entry for that.
				if (-1 < index) {
					list.setToolTipText(taxNameList[index]);
				}

			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			setFont(list.getFont());
			setText((value == null) ? "" : value.toString());
			return this;
		}
	}
	
	/**
	* inner class: filters the table by the selected taxonomy
	*/
	class ComboBoxAction implements ActionListener{
	       /**
	        * Index 0 (All species) clears filter level 1 and sets a 4000-row page; any other index
	        * filters level 1 to that tax id with a 20000-row page. Example: index 2 filters on
	        * taxIDList.get(1). Both branches relaunch the query on the current resultSpd, so a
	        * table rebuilt by a search is the one that gets filtered.
	        */
	       public void actionPerformed(ActionEvent e) {
			JComboBox box = (JComboBox)e.getSource();
			int index = box.getSelectedIndex();
			// -1 means nothing is selected.
			if( index < 0) return;
			box.setToolTipText(box.getSelectedItem().toString());
			if( taxIDList != null && index != 0 ) {
										resultSpd.setPageSize(20000);
										resultSpd.setFilter(1,"tax_id = "+taxIDList.get(index-1));
										resultSpd.launchQuery();		
			} else if ( index == 0 ) {
										resultSpd.setPageSize(4000);
										resultSpd.setFilter(1,null);
										resultSpd.launchQuery();										
			}
		}
	}


	//=====================================================================================
	protected JPanel buildCmpSearchPanel() {
		// Builds the Compound Info tab: a structure sketch with a search mode, plus name, formula
		// and CAS number fields that searchCmp turns into one filter.
		JPanel chem_row = new JPanel();
		chem_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Compound Structure"));
		sketch = new NCTRMolViewer();
			JPanel ck_panel = new JPanel();
			// subCk and simCk share a ButtonGroup, so only one search mode can be checked;
			// substructure starts checked.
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

		// Name
		nameOptCombo = new JComboBox(new String[] {"contains","="});
		nameValText = new JTextField(6);

		JPanel name_row = new JPanel();
		name_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray), "Name"));
			name_row.add(nameOptCombo);
			name_row.add(nameValText);

		// Formula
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
		
		// Mol. ID
		molIdCombo = new JComboBox(new String[] {"CAS_Number"});
		JPanel id_cmb = new JPanel();
		id_cmb.add(molIdCombo);

			cmpPostArea = new JTextArea();
			cmpPostArea.setLineWrap(true);
			cmpPostArea.setWrapStyleWord(true);
			JScrollPane postScrollPane = new JScrollPane(cmpPostArea);
				postScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				postScrollPane.setPreferredSize(new Dimension(150, 200));
				postScrollPane.setMinimumSize(new Dimension(50, 50));

		JPanel molecule_id_row = new JPanel();
		molecule_id_row.setLayout(new BoxLayout(molecule_id_row, BoxLayout.Y_AXIS));
			molecule_id_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_gray), "Mol. ID"));
			molecule_id_row.add(id_cmb);
			molecule_id_row.add(postScrollPane);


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
		// GridBag rows: name at y 0, formula at y 1, and the ID area at y 2, spanning two rows
		// with vertical weight so it takes the extra height.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
			// name
			c.weightx = .5;
			c.gridx = 0;
			c.gridy = 0;
			other_row.add(p2, c);
			// formula
			c.gridx = 0;
			c.gridy = 1;
			other_row.add(p4, c);
			// molecule_id
			c.weighty = 1;
			c.gridwidth = 1;
			c.gridheight = 2;
			c.gridx = 0;
			c.gridy = 2;
			other_row.add(p5, c);

		JPanel cmp_panel = new JPanel();
			cmp_panel.setLayout(new BorderLayout());
			cmp_panel.add(other_row, BorderLayout.CENTER);
			cmp_panel.add(search_clear_panel, BorderLayout.SOUTH);

		return cmp_panel;
	}

	protected List<String> transferDisplayColumns(String paQuery) throws ParseException {
		// Turns the select list of a query into display header names. Text up to the first dot is
		// dropped, and LocusID is renamed EntrezGeneID to match the gene library's alias. Example:
		// l.LocusID gives EntrezGeneID, and l.GENENAME gives GENENAME. A null query returns null,
		// and parse errors propagate as ParseException.
		if (paQuery == null) return null;
		System.out.println(paQuery);
		List<Pair<String, String>> select_fields = SQLUtils.parseSelectFieldsFromSQL(paQuery);
		List displayCols = new ArrayList<String>();
		for (int i = 0; i < select_fields.size(); i++) {
		    String tmp = select_fields.get(i).fst();
			if( tmp.indexOf(".") != -1 ) {
			    tmp = tmp.substring( tmp.indexOf(".")+1).trim();
			}
			if( tmp.equalsIgnoreCase("LocusID")) {
			    tmp = "EntrezGeneID";
			}
		    displayCols.add(tmp);
		}
		return displayCols;
    }
	
	/**
	 *	@param launch_query: whether or not to launch query
	 *	@param page_size: either unbounded(Integer.MAX_VALUE) or limited
	 */
	protected TableEditScroller buildSpdScroller(Connection conn, String sql_name, boolean launch_query, int page_size, final JPanel qs_panel, boolean countTotalRecordsInResultSet) {
	    // Wraps the SQL in a TableEdit and scroller, wires its toolbar, context menu and query
	    // listener, applies the sort order, and runs the query if asked. Any SQLException shows a
	    // dialog and returns null.
	    try{
		TableEdit te = new TableEdit(sql_name, "Library", new ConnectAbility(conn,connStr));
		TableEditScroller tableScroller = new TableEditScroller(te);
		System.out.println("SQL: "+sql_name);
		te.setPageSize(page_size);
		// Total row counting is requested unless the library is SNP or the caller passes false, as
		// rebuildTable does.
		if (!libName.equals(SNP_LIB) && countTotalRecordsInResultSet)
			te.setShouldCountTotalRecordsInResultSet(true);
			
		JToolBar bar = te.getToolBar();
		// Toolbar index 0 holds the query button and index 1 the stop button.
		final JButton stopButton = (JButton)bar.getComponentAtIndex(1);
			final JButton queryButton = (JButton)bar.getComponentAtIndex(0);
		// replace the first two buttons of the panel with the table's query and stop buttons
		if (qs_panel != null) {
		    qs_panel.remove(1);
		    qs_panel.remove(0);
		    qs_panel.add( stopButton, 0);
		    qs_panel.add( queryButton, 0);
		    qs_panel.repaint();
		}
			te.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					if (SwingUtilities.isRightMouseButton(me)) {
						// The library menu is offered for every table except SNP and QTL; the bar
						// chart only inside the desktop and not for IPI or homologene. Customize
						// and export are added whenever the table has a context menu.
						JPopupMenu popup = te.getMainContextMenu();
						if (popup != null) {
							if( !libName.equalsIgnoreCase(SNP_LIB) && !libName.equalsIgnoreCase("Genebank.QTLS")){
								popup.add(libMenu);
								if (!isStandAlone && !libName.equals(IPI_LIB)  && !libName.equals(HOMO_LIB))
									popup.add(barchartItem);	
							}
							popup.add(customizeItem);
							popup.add(exportItem);
							popup.show((Component)me.getSource(), me.getX(), me.getY());
						}
					}
				}
			});

			te.addQueryListener(new QueryListener() {
			    // The wait cursor set here is reset to the default on failure, on interruption and
			    // on finish.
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
					// On the first finish for the homologene library, the columns are smart-sized
					// once and then all set to 60 pixels by resizeHomo. resizeHomoLibCol limits
					// the resize to once per window.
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

			    	lastSql = ((DefaultDatabaseTableModel)te.getModel()).getCompleteQueryString();
				// Once a search has set doSearch and searchSet, each finished query rebuilds the
				// message from getMissingSet: the count of unique input IDs, the missing count,
				// and the missing IDs joined with semicolons.
				if( doSearch && searchSet != null ) {
					String totalnum_msg = "<br> unique search ID number :"+searchSet.size()+"<br>";// size from searchSet
					missingSet = getMissingSet();
					String _searchKey = searchKey;
					// The key is shown under its display name, so LOCUSID is labelled
					// EntrezGeneID.
					if( _searchKey.equalsIgnoreCase("LOCUSID")) {
					    _searchKey = "EntrezGeneID";
					}
					if (missingSet.size() > 0 ) {
						message = "<HTML>Message: " + totalnum_msg
								+ " <br> Missing number : " + missingSet.size()+"; <DT>   "
								+ " <br> Missing list of search ids("+_searchKey+"):"+Utils.getStringFromSet("; ", missingSet)
								+ " </HTML>";
					}
					else {
						message = "<HTML>Message: " + totalnum_msg
							+" <br> Missing number : 0"+"; <DT>   "
								+ " <br> The Missing list of search ids("+_searchKey+")"
								+ " </HTML>";
					}
					messageEditorPane.setText(message);
					messageEditorPane.repaint();
				}
				inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				endtime = System.currentTimeMillis();
				long time = endtime - starttime;
				}
				
				public void recordCountingFinished(QueryEvent qe) {}
				});

				// Sort indexes are collected in sortCols order, and a header that is not in the
				// table ends the loop, so only the columns found before it are used. Example: if
				// SPECIES is found at index 1 but EntrezGeneID is missing, the sort is on column 1
				// alone.
				if( sortCols != null ) {
						IntVector sort_cixs = new IntVector();
						for( String scol : sortCols) {
							int cix = te.getColumnIndex(scol);
							if( cix == -1) {
								break;
							}
							sort_cixs.add(cix);
						}
						te.setSortColumns(sort_cixs);
				}

				// Callers pass false when a search will load the table right away, as for windows
				// opened from another library.
				if (launch_query) {
					te.launchQuery();
				}
				te.revalidate();
				te.repaint();
				return tableScroller;
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					System.out.println("Problematic sql: "+lastSql);
					JOptionPane.showMessageDialog(inframe, "sql loading error "+sqle.getMessage(), "SQL Error", JOptionPane.INFORMATION_MESSAGE);
					return null;
				}
		}

	protected void setHideColumnMap(TableEdit te){
		// Hides columns on a newly built table. Names already in hiddenColMap are hidden again, so
		// the user's choice survives a rebuild; when nothing has been hidden yet, the gene library
		// defaults are hidden.
		if (hiddenColMap != null) {
			Iterator it = hiddenColMap.keySet().iterator();
			while (it.hasNext() ) {
				String it_str = (String)it.next();
				hideColumn(it_str, te );
			}
		}
		else if( libName.equals(GENE_LIB)) {
			for (int i = 0; i < LOCUSALL_DEFAULT_HIDECOL.length; i++) {
				hideColumn(LOCUSALL_DEFAULT_HIDECOL[i], te );
			}
		}
	}


	//=====================================================================================
	private Set getMissingSet() {
		// Returns the input IDs that do not appear in the result, or null when there is no key or
		// set. The compared column is view column 0 of the result table, column 0 of the compound
		// table for CAS, or the key-containing column for some homologene searches. If the result
		// yields nothing, every input counts as missing.
		if( searchSet == null || searchSet.size() < 1
			|| searchKey == null ) {
			return null;
		}

		// A copy, so removing the matches does not change searchSet.
		Set missing_set = new HashSet(searchSet);
		Set return_set;
        
		if (searchKey.equals("COMPOUND_CAS")) {
			return_set = Utils.getAllSetFromTableByColIx(0, cmpResultSpd);
		}
		else if (libName.equals(HOMO_LIB) &&
				(searchKey.indexOf("LOCUSID") != -1 || searchKey.indexOf("UNIGENEID") != -1 || searchKey.indexOf("GENENAME") != -1)) {
			return_set = Utils.getAllSetFromTableByContainsCol(searchKey, allColMap, resultSpd);
		} else {
			return_set = Utils.getAllSetFromTableByColIx(0, resultSpd);
		}

		if( return_set == null || return_set.size() <= 0) {
			return missing_set ;
		}

		Iterator itt = return_set.iterator();
		while (itt.hasNext()) {
			itt.next().toString();
		}

		// compare gene names case-insensitively
		if( searchKey != null && searchKey.indexOf("GENENAME") != -1 ) {
			// Example: input {"abc1", "Xyz2"} with result {"ABC1"} gives {"ABC1", "XYZ2"} minus
			// {"ABC1"}, which is {"XYZ2"}. Missing names are therefore reported in upper case.
			String ss = null;
			missing_set=null;
			missing_set = new HashSet(searchSet.size());
			Iterator it = searchSet.iterator();
			while( it.hasNext() ) {
				ss = (String)it.next();
				if( ss != null) {
					missing_set.add(ss.toUpperCase() );
				}
			}
			Set r_set = new HashSet(return_set.size());
			it = return_set.iterator();
			while( it.hasNext() ) {
				ss = (String)it.next();
				if( ss != null)
					r_set.add(ss.toUpperCase());
			}
			return_set=null;
			return_set = r_set;
		}

		// removeAll returns true only if something was removed, and the size is printed only in
		// that case.
		if( missing_set.removeAll(return_set) ) {
			System.out.println("missing set size ="+missing_set.size());
		}
		return missing_set;
	}


	protected void clearAllFilters(TableEdit te) {
		// Resets every filter level of the model that holds a filter, including the taxonomy
		// filter at level 1 and the search filters at level 2.
		DatabaseTableModel dbmodel = te.getModel();
		int num_filters = dbmodel.getNumberOfFilterLevels();
		for (int ix = 0; ix < num_filters; ix++ ) {
			if( te.getFilter(ix) != null ) {
				te.setFilter(ix,null);
			}
		}
	}

	protected String getSearchKey(){
		// Maps the selected ID-type button to the key doSearch expects. Each later check overrides
		// the earlier ones, and null means no mapped button is selected.
		String s = null;
		s = (gname_ck.isSelected()) ? "GENENAME" : s;
		s = (acc_ck.isSelected()) ? "GENEBANKACC" : s;
		s = (uni_ck.isSelected()) ? "UNIGENEID" : s;
		s = (loc_ck.isSelected()) ? "LOCUSID" : s;
		s = (clon_ck.isSelected()) ? "GEN_ID_MFR" : s;
		s = (swissac_ck.isSelected()) ? "SWISSPROT_ACC_NUMBER" : s;
		s = (locusTag_ck.isSelected()) ? "LOCUSTAG" : s;
		s = (ipi_ck.isSelected()) ? "IPINAME" : s;
		s = (homo_ck.isSelected()) ? "HOMOLOGENE_ID" : s;
		if( s != null ) {
			s = s.toUpperCase();
		}
		return s;
	}

	protected Set getSearchSet(){
		// Splits the text area into a set of distinct IDs, with case set by type: GenBank
		// accessions, gene names and SwissProt accessions are upper-cased, SNP names are
		// lower-cased, and EntrezGeneIDs that do not parse as int are dropped. Example: "tp53,
		// brca1;TP53" as GeneName gives {"TP53", "BRCA1"}. Empty text returns null, and
		// whitespace-only text gives an empty set that doSearch rejects.
		String s = postArea.getText();
		if (s == null || s.length() < 1) {
			return null;
		}
		s = s.trim();

		// Capacity estimate of one ID per four characters of input.
		Set geneid_strs = new HashSet(s.length() / 4);
		StringTokenizer tkr = new StringTokenizer(s, " :;,\t\n");
		while( tkr.hasMoreTokens() ) {
			String d = tkr.nextToken();
			if (acc_ck.isSelected())
				d = d.toUpperCase();
			else if (gname_ck.isSelected())
				d = d.toUpperCase();
			else if (swissac_ck.isSelected())
				d=d.toUpperCase();
			else if( loc_ck.isSelected() ) {
				// skip ids that are not numeric
                try {
                    Integer n = Integer.parseInt(d);
                }catch( NumberFormatException nfe ) {
                    continue;
                }
			}  else if (snp_ck.isSelected())
				d=d.toLowerCase();

			geneid_strs.add(d);
		}

		return geneid_strs;
	}

	public void doSearch(String search_key, Set search_set){
		// Runs a list search. The IDs go into a scratch table on a new connection with auto-commit
		// off, and the result table is rebuilt from a join of that scratch table with the library
		// on the same connection, so the query sees the uncommitted rows. EntrezGeneID is accepted
		// as LOCUSID, and the homologene library and CAS searches take their own paths.
		String tmpSearch_key = search_key;
		tmpSearch_key = tmpSearch_key.trim();
		if( tmpSearch_key.equalsIgnoreCase( "EntrezGeneID")) {
		    tmpSearch_key = "LOCUSID";
		}
		
		// A null or empty set stops here with a message, before the doSearch flag or any search
		// field changes.
		if( tmpSearch_key == null || search_set == null || search_set.size() <= 0 ) {
			JOptionPane.showMessageDialog(inframe, "search list is empty");
			return;
		}
		doSearch = true; //flag for report searchSet missing number
		if (libName.equals(HOMO_LIB)) {
			doSearchOnHomo(search_key, search_set);
			return;
		}

		String sql = "";
		// Example: "LOCUSID in list of 3 alternatives".
		String filter_descr = tmpSearch_key + " in list of "+ search_set.size() + " alternatives";
		try {
			Connection conn = connHandler.getNewConnection();
		    conn.setAutoCommit(false);
		    // searchKey keeps the caller's spelling, except that GENESYMBOL becomes GENENAME, for
		    // getMissingSet; tmpSearch_key selects the SQL below.
		    searchKey = search_key;
		    if(searchKey.equals("GENESYMBOL")) 
		    	searchKey = "GENENAME";
		    searchSet=search_set;
		    
			String filter = "";
			String quote = "\'";
			String temp_table = "SCRATCH_CHAR_GENEIDS";
			// Numeric ids go into the numeric scratch table and are not quoted; everything else is
			// stored as text. Example: a LOCUSID search on {672, 7157} uses SCRATCH_NUM_GENEIDS.
			if( tmpSearch_key.equals("LOCUSID") ) {
			    quote = "";
			    temp_table = "SCRATCH_NUM_GENEIDS";
			}
			nextFilterLevel = 0;
			Utils.insertIntoTempTable(temp_table, search_set, conn);

			// CAS numbers filter the compound table at level 2 with a quoted in-list from
			// Utils.getInSql, instead of rebuilding the gene table. The Compound Info tab is then
			// selected so its listener shows that table.
			if (search_key.equals("COMPOUND_CAS")) {
				cmpPostArea.setText(Utils.getStringFromSet("; ",search_set));
				cmpResultSpd.getConnectAbility().setPermanentConnection(conn);

				String in_list = Utils.getInSql(quote, search_set);
				filter = " l.COMPOUND_CAS in ("+in_list+")";
				cmpResultSpd.setFilter(2,filter);
				cmpResultSpd.launchQuery();
				pathwayTabbedPane.setSelectedIndex(1);
				return;
			}

			// Each branch puts temp.geneid first as INPUT_<key>, so column 0 of the new result is
			// the input ID. LOCUSTAG uses the (+) outer-join marker, so inputs without a match
			// still come back as rows.
			if (tmpSearch_key.equals("LOCUSTAG")) {
				sql = " SELECT  temp.geneid as INPUT_LOCUSTAG, " + mainColumns
						+" FROM "+ temp_table+" temp , "+libName+" l ";
				filter = " temp.geneid = l.locustag (+)" ;
			} else if (tmpSearch_key.equals("LOCUSID")) {
				sql = " SELECT  temp.geneid as INPUT_EntrezGeneID, " + mainColumns
						+" FROM "+ temp_table+" temp, "+libName + " l ";
				filter = " temp.geneid = l.locusid ";
			} else if (tmpSearch_key.equals("SWISSPROT_ACC_NUMBER")) {
			    if( libName.equals(GENE_LIB) || libName.equals(PATHWAY_LIB)) {	
	
	                sql = " SELECT  /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_SWISSPROT_ACC_NUMBER, " + mainColumns
	                + " FROM "+ temp_table+ " temp, swissprot_ac s, LOCUS_GN_SWISS_AC m, " + libName + " l ";
			    }else{
			        sql = " SELECT /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_SWISSPROT_ACC_NUMBER, " + mainColumns
		                + " FROM "+temp_table+ " temp, SWISSPROT_AC s, LOCUS_GN_SWISS_AC m, " + libName + " l ";
			    }
				filter = " temp.geneid = s.swissprot_acc_number and s.swissprot_entry_name = m.swissprot_entry_name "
						+ " AND m.locusid = l.locusid ";
			} else if (tmpSearch_key.equals("UNIGENEID")) {
				sql = " SELECT /*+ FIRST_ROWS ORDERED */ temp.geneid as INPUT_UNIGENEID, " +mainColumns
						+" FROM "+temp_table+" temp, LOCUSUNIGENE lu, " + libName + " l ";
				filter = " temp.geneid = lu.unigeneid  AND lu.locusid = l.locusid ";
			} else if (tmpSearch_key.equals("GENENAME")) {
				sql = " SELECT /*+ FIRST_ROWS ORDERED */ temp.geneid as INPUT_GENENAME, " +mainColumns
						+" FROM "+temp_table+" temp, "+ libName + " l ";
				// Inputs are upper-cased by getSearchSet, so they are matched against
				// upper(l.genename).
				filter = " temp.geneid =  upper(l.genename) ";
				if( offiCk.isSelected() ) {
				    sql = " SELECT /*+ FIRST_ROWS ORDERED */ temp.geneid as INPUT_GENENAME, " + mainColumns
				            +" FROM "+temp_table+" temp, (select distinct lgs.locusid,lgs.genename,lgs.ORGANISM from LOCUSGENESYMBOL_UCASE lgs where lgs.status = 'O' ) m, " + libName + " l ";
				}
			} else if (search_key.equals("GEN_ID_MFR")) {
				sql = " SELECT /*+ FIRST_ROWS ORDERED */ temp.geneid as INPUT_GEN_ID_MFR, " +mainColumns
						+" FROM "+temp_table+" temp, (SELECT DISTINCT sp.locusid, sp.gen_id_mfr FROM Spot sp) s, " + libName + " l ";
				filter = " temp.geneid = s.gen_id_mfr  AND s.locusid = l.locusid ";
			} else if (search_key.equals("IMAGEID")) {
				sql = " SELECT /*+ FIRST_ROWS ORDERED */ temp.geneid as INPUT_IMAGEID, " +mainColumns
						+" FROM "+temp_table+" temp, locus_clone s, " + libName + " l ";
				filter = " temp.geneid = s.imageid  AND s.locusid = l.locusid ";
			} else if (search_key.equals("MAPID")) {
			    sql = " SELECT /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_MAPID, " + mainColumns
			    + " FROM "+ temp_table+ " temp, " + libName + " l ";
			    filter = " temp.geneid = l.mapid ";
			} else if (search_key.equals("MAPTITLE")) {
			    sql = " SELECT /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_MAPTITLE, " + mainColumns
			    + " FROM "+ temp_table+ " temp, " + libName + " l ";
			    filter = " temp.geneid = l.maptitle ";
			} else if (search_key.equals("IPINAME")) {
				sql = " SELECT /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_IPINAME, " + mainColumns
					+ " FROM "+ temp_table+ " temp, " + libName + " l ";
				filter = " temp.geneid = l.ipiname ";
			} else if (search_key.equals("HOMOLOGENE_ID")) {
				sql = " SELECT /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_HOMOLOGENE_ID, " + mainColumns
					+ " FROM "+ temp_table+ " temp, " + libName + " l ";
				filter = " temp.geneid = l.homologene_id ";
			} else if (search_key.equals("COMPOUND_CAS")) {
				sql = " SELECT temp.geneid as INPUT_COMPOUND_CAS, " + mainColumns
					+ " FROM " + libName + " l, pathway_compound m "+temp_table+" temp ";
				filter = " temp.geneid = m.compound_cas "
					+ " AND m.mapid = l.mapid";
			} else if (search_key.equals("GENEBANKACC")) {
					// Accession searches read geneAccTableName, aliased l, instead of libName.
					sql = " SELECT /*+ ORDERED USE_NL (l) */ temp.geneid as INPUT_GENEBANKACC, " + mainColumns
						+ " FROM "+ temp_table+ " temp, " + geneAccTableName + " l ";
					filter = " temp.geneid = l.GENEBANKACC ";
			} else if (search_key.equals("SNPNAME")) {
				sql = " SELECT temp.geneid as INPUT_SNP_NAME, " + mainColumns
				+ " FROM "+ temp_table+ " temp, " + libName + " l ";
				filter = " temp.geneid = l.NAME";
			} 

			// The joined query replaces the current table, and the connection that holds the
			// scratch rows is the one handed on.
			rebuildTable(conn, sql+" WHERE "+filter, ppp, filter_descr);

		}catch(SQLException se) {
				se.printStackTrace();
				System.out.println(se.getMessage());
		}
	}

	protected void doSearchOnHomo(String search_key, Set search_set) {
		// Homologene version of doSearch. Each ID type is mapped to a homologene_id through
		// homologene_gene, homologene_unigene, clone or spot tables, and the library row is joined
		// on l.homologene_id. HOMOLOGENE_ID and LOCUSID use the numeric scratch table, and here
		// searchKey stores the normalised key, which getMissingSet uses to pick the column.
		String tmpSearch_key = search_key;
		tmpSearch_key = tmpSearch_key.trim();
		if( tmpSearch_key.equalsIgnoreCase( "EntrezGeneID")) {
		    tmpSearch_key = "LOCUSID";
		}
		doSearch = true; //flag for report searchSet missing number
		String sql = "";
		String filter_descr = tmpSearch_key + " in list of "+ search_set.size() + " alternatives for Homo Sapien";
		try {
			Connection conn = connHandler.getNewConnection();
		    conn.setAutoCommit(false);
		    searchKey = tmpSearch_key;
		    if(searchKey.equals("GENESYMBOL")) 
		    	searchKey = "GENENAME";
		    searchSet=search_set;

			String filter = "";
			String quote = "\'";
			String temp_table = "SCRATCH_CHAR_GENEIDS";
			if( tmpSearch_key.equals("LOCUSID") || tmpSearch_key.equals("HOMOLOGENE_ID")) {
			    quote = "";
			    temp_table = "SCRATCH_NUM_GENEIDS";
			}
			nextFilterLevel = 0;
			Utils.insertIntoTempTable(temp_table, search_set, conn);

			if (tmpSearch_key.equals("GENEBANKACC")) {
				sql = " SELECT  temp.geneid as INPUT_GENEBANKACC, " + mainColumns
					+" FROM "+geneAccTableName+" l, "+ temp_table+" temp  ";
				filter = " temp.geneid = l.GENEBANKACC ";
			} else if (tmpSearch_key.equals("LOCUSID")) {
				sql = " SELECT temp.geneid as INPUT_EntrezGeneID, " + mainColumns
					+" FROM "+libName+" l, homologene_gene h, "+ temp_table+" temp ";
				filter = " temp.geneid = h.locusid " 
					+"and h.homologene_id = l.homologene_id ";
			} else if (tmpSearch_key.equals("IMAGEID")) {
				sql = " SELECT temp.geneid as INPUT_IMAGEID, " + mainColumns
					+" FROM "+libName+" l, homologene_gene h, locus_clone s, "+ temp_table+" temp ";
				filter = "temp.geneid = s.imageid "
					+" and s.locusid = h.locusid and h.homologene_id = l.homologene_id ";
			} else if (tmpSearch_key.equals("SWISSPROT_ACC_NUMBER")) {
				sql = " SELECT temp.geneid as INPUT_SWISSPROT_ACC_NUMBER, " + mainColumns
					+" FROM "+libName+" l, homologene_gene h, LOCUS_GN_SWISS_AC s, " + temp_table+" temp ";
				filter = "temp.geneid = s.swissprot_acc_number "
					+" AND s.locusid = h.locusid AND h.homologene_id = l.homologene_id ";
			} else if (tmpSearch_key.equals("UNIGENEID")) {
				sql = " SELECT temp.geneid as INPUT_UNIGENEID, " + mainColumns
					+" FROM "+libName+" l, homologene_unigene h, " +temp_table+" temp ";
				filter = "temp.geneid = h.unigeneid "
					+" AND h.homologene_id = l.homologene_id ";
			} else if (tmpSearch_key.equals("GENENAME")) {
				sql = " SELECT temp.geneid as INPUT_GENENAME, " + mainColumns
					+ " FROM "+libName+" l, homologene_gene h, "+temp_table+" temp ";
				filter = "temp.geneid = h.genename AND h.homologene_id = l.homologene_id ";
			} else if (tmpSearch_key.equals("GEN_ID_MFR")) {
				sql = " SELECT temp.geneid as INPUT_GEN_ID_MFR, " + mainColumns
					+" FROM "+libName+" l, homologene_gene h, spot s, " + temp_table+" temp ";
				filter = " temp.geneid = s.gen_id_mfr "
					+" AND s.locusid = h.locusid "
					+"AND h.homologene_id = l.homologene_id ";
			} else if (tmpSearch_key.equals("HOMOLOGENE_ID")) {
				sql = " SELECT temp.geneid as INPUT_GEN_ID_MFR, " + mainColumns
					+" FROM "+libName+" l, "+ temp_table+" temp ";
				filter = "temp.geneid = l.homologene_id ";
			} 

			rebuildTable(conn, sql+" WHERE "+filter, ppp, filter_descr);

		}catch(SQLException se) {
				se.printStackTrace();
				System.out.println(se.getMessage());
		}
	}


	//=====================================================================================
	protected String checkLocusUpdates(String in_list){
		// Extends a comma-separated id list with the current ids that LOCUSUPDATES records for any
		// listed id, skipping null ones. Example: "10, 20", where 20 has current id 25, returns
		// "10, 20, 25". On an SQL error the list is returned as far as it got.
		try{
			String sql = "select CURRENT_LOCUSID from LOCUSUPDATES "
				+ " where locusid in ("+in_list+")";
	    	Statement st=connHandler.getConnection().createStatement();
			ResultSet rs=st.executeQuery(sql);
			while( rs.next() ) {
				String s = rs.getString(1);
				if( s != null ) {
					in_list += ", "+ s;
				}
			}
			rs.close();
			st.close();
		}catch(SQLException se) {
			se.printStackTrace();
			System.out.println(se.getMessage());
		}
		return in_list;
	}

	//=====================================================================================
	protected void rebuildTable(Connection conn, String sql, JPanel qs_panel, String filter_descr) {
		// Replaces the result area with a table for sql. The old select panel and scroller are
		// removed, index 1 before index 0 so the first index stays valid. A new scroller is built
		// with unlimited page size and no total count, the column maps and hidden columns are
		// applied again, and the same select panel goes back on top.
		int cpc = resultPanel.getComponentCount();
		// if the table already exists, remove it
		if( cpc > 1 ) {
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

	//=====================================================================================
	protected void showMissingReport(ArrayList al){
		// Shows the strings one per line in a read-only, non-wrapping text area inside a 400 by
		// 400 scroll pane in a plain dialog.
		JTextArea missArea = new JTextArea();
			missArea.setEditable(false);
			missArea.setLineWrap(false);

		Iterator it = al.iterator();
		while( it.hasNext() ) {
			String s = (String)it.next();
			missArea.append(s);
			missArea.append("\n");
		}

		JScrollPane scrollPane = new JScrollPane(missArea);
			scrollPane.setPreferredSize(new Dimension(400,400));

		JOptionPane.showMessageDialog(inframe, scrollPane, "Missing Report",
			JOptionPane.PLAIN_MESSAGE);
	}


	//=====================================================================================
	public void hideColumn(String col_name, TableEdit te) {
		// Removes a column from the view but keeps its TableColumn in hiddenColMap, so
		// customizeTable can add it back; the model still holds the data, which getStringFromTable
		// reads by model index. A name that is not in the table is ignored.
		int vcix = te.getColumnIndex(col_name);

		if (vcix == -1)
			return;

		ListSelectionModel colSelModel=te.getColumnModel().getSelectionModel();
		// Clears the column selection before the column is removed.
		colSelModel.setSelectionInterval(-1, -1);

		// Remove the special column and update the table model
		TableColumn tab_col = te.getColumnModel().getColumn(vcix);

		if (hiddenColMap == null)
			hiddenColMap = new HashMap<String,TableColumn>(20);
		hiddenColMap.put(col_name,tab_col);

		// Blanks the column in query-by-example rows and pending insert rows, so those rows keep
		// no condition or value in a column that is no longer shown.
		int fq_ix = te.getFirstQbeRowIndex();
		if (fq_ix != -1) {
			int rix = fq_ix;
			while (te.isQbeRow(rix)) {
				te.setValueAt(null, rix, vcix);
				rix++;
			}
		}

		int fi_ix = te.getFirstInsertRowIndex();
		if (fi_ix != -1) {
			int rix = fi_ix;
			while (rix <= te.getLastInsertRowIndex()) {
				te.setValueAt(null, rix, vcix);
				rix++;
			}
		}
		te.removeColumn(tab_col);
	}


	//=====================================================================================
	public String getSqlColumns(String[] defaultCols, String[] hiddenCols) {
		// Joins the default and hidden select items into one list. Example: {"l.A", "l.B"} and
		// {"l.LOCATION"} build ", l.A, l.B, l.LOCATION", and dropping the first character leaves "
		// l.A, l.B, l.LOCATION" with a leading space. Empty input gives an empty string.
		String columns="";
		for (int i=0; i<defaultCols.length; i++) {
			columns += ", " +defaultCols[i];
		}
		if (hiddenCols != null) {
			for (int j=0; j<hiddenCols.length; j++) {
				columns += ", " +hiddenCols[j];
			}
		}

		// remove the first ","
		if (columns.length() > 1)
			columns = columns.substring(1);
		return columns;
	}


	//=====================================================================================
	public void setSearchKey(String new_key) {
		// GENESYMBOL is stored as GENENAME, the key that getMissingSet checks for case-insensitive
		// comparison.
		searchKey = new_key;
		if( searchKey.equals("GENESYMBOL")) {
		    searchKey = "GENENAME";
		}
	}

	public void setSearchSet(Set l) {
		searchSet = l;
	}

	//=====================================================================================
	private void customizeTable() {
		// Offers a checkbox per column and applies the choice. The panel is built on the first
		// call from allColMap, with text up to the first dot dropped from each name, and reused
		// afterwards; each call ticks the names that are not in hiddenColMap. On OK, ticked hidden
		// columns are added back at the end of the view and leave the map, and unticked visible
		// ones are hidden.
		if (hiddenColMap == null)
			hiddenColMap = new HashMap<String,TableColumn>(20);

		if (custColPanel == null) {
			custColPanel = new JPanel();
			custColPanel.setLayout(new GridLayout(0,3));
			if (allColMap == null)
				return;
			Iterator it = allColMap.keySet().iterator();
			while (it.hasNext() ) {
				//get the column name without the table name
				String key = it.next().toString();
				int ix = key.indexOf('.');
				if (ix != -1) {
					key = key.substring(ix+1);
				}
					JCheckBox ch = new JCheckBox(key);
					ch.setActionCommand(key);
					custColPanel.add(ch);
				}
		}

		// select the checkbox according to hiddenColMap
		for (int i=0; i<custColPanel.getComponentCount(); i++) {
			JCheckBox jc= (JCheckBox)custColPanel.getComponent(i);
			String jcname = jc.getText();
			if (! hiddenColMap.containsKey(jcname)) {
				jc.setSelected(true);
			}
		}

		final int answer =  JOptionPane.showConfirmDialog(inframe, custColPanel , "Select fields for display",
						JOptionPane.OK_CANCEL_OPTION);

		if (answer == JOptionPane.OK_OPTION) {
			// show the checked columns and hide the unchecked ones
			for (int i=0; i<custColPanel.getComponentCount(); i++) {
					JCheckBox jc= (JCheckBox)custColPanel.getComponent(i);
				String jcname = jc.getText();
				if (jc.isSelected()) {
					TableColumn tc = hiddenColMap.get(jcname);
							if (tc != null) {
								resultSpd.addColumn(tc);
								hiddenColMap.remove(jcname);
							}
				}
				else {
					if (! hiddenColMap.containsKey(jcname) ) {
						hideColumn(jcname, resultSpd);
					}
				}
			}
			resultSpd.revalidate();
			resultSpd.repaint();
		}
	}

	private void searchCmp() {
		// Builds one filter for the compound table from the Compound Info fields and applies it at
		// level 2. Each condition is written as " AND ( ... )", the leading AND is cut off at the
		// end, and single quotes in the name and formula are doubled for the SQL literal.
		String name = nameValText.getText().trim();
		String c_val = cText.getText().trim();
		String h_val = hText.getText().trim();
		String o_val = oText.getText().trim();
		String id_type = molIdCombo.getSelectedItem().toString();
		String id_text = cmpPostArea.getText().trim();

		if (name.length() < 0 && c_val.length() < 0 && h_val.length() < 0 && o_val.length() < 0
			&& id_type.length() < 0 && id_text.length() < 0) {
			return;
		}
		String filter = "";

		// Name
		if( name.length() > 0 ) {
			// Example: the name benz gives UPPER(l.COMPOUND_NAMES) like '%BENZ%'.
			filter += " AND ( UPPER(l.COMPOUND_NAMES) like '%" + name.toUpperCase().replace("'", "''") + "%' ) ";
		}

		// Mol. ID
		if (id_type.equals("CAS_Number") && id_text.length() > 0) {
			// CAS ids go through the scratch table on a new connection that becomes the compound
			// table's permanent connection, so the sub-select sees the inserted rows.
			try {
				Connection conn = connHandler.getNewConnection();
				conn.setAutoCommit(false);
				cmpResultSpd.getConnectAbility().setPermanentConnection(conn);

				Set search_set = Utils.getSetFromString(id_text);
				Utils.insertIntoTempTable("SCRATCH_CHAR_GENEIDS", search_set, conn);
				String in_list = " select geneid from SCRATCH_CHAR_GENEIDS ";
	
				filter += " AND ( l.COMPOUND_CAS in ("+in_list+")  ) ";

			} catch(SQLException se) {
				se.printStackTrace();
				System.out.println(se.getMessage());
			}
		}

		// Formula
		if( c_val.length() > 0 ||  h_val.length() > 0  || o_val.length() > 0) {
			StringBuilder formula_like_str = new StringBuilder();
			if( c_val.length() > 0) {
				formula_like_str.append("%C");
				formula_like_str.append(c_val);
				if( h_val.length() == 0 ) {
					formula_like_str.append('%');
				}
			} else {
				formula_like_str.append('%');
			}
			if( h_val.length() > 0) {
				formula_like_str.append('H');
				formula_like_str.append(h_val);
				formula_like_str.append('%');
			}
			if( o_val.length() > 0) {
				formula_like_str.append("O%");
				formula_like_str.append(o_val);
			}

			filter += " AND ( UPPER(l.COMPOUND_FORMULAS) like '"
					+ formula_like_str.toString().replace("'", "''") + "' ) ";
		}

		if( filter.length() > 0) {
			// drop the first and clause
			filter = filter.substring(4);
			cmpResultSpd.setFilter(2,filter);
			cmpResultSpd.launchQuery();
		}
	}

	//=====================================================================================
	public void actionPerformed(ActionEvent ae){
		// A null event returns at once, so the lta.actionPerformed(null) call after a library
		// hand-off does nothing.
		if (ae == null)
			return;

		String action = ae.getActionCommand();

		// Button connected to textArea to clear the selection
		if (action.equals("Clear")) {
			postArea.setText("");
			// Resets the taxonomy and search filters of the current table and empties the message
			// pane.
			clearAllFilters(resultSpd);
			messageEditorPane.setText("");
		}
		// Button connected to textArea for search
		else if (action.equals("SearchID")) {
			// Reads the ID type and the pasted list, then runs the search; doSearch shows a
			// message when the list is empty.
			searchKey = getSearchKey();
			searchSet = getSearchSet();
			doSearch(searchKey, searchSet);
		}

		// open the selected genes in another library
		else if (action.endsWith("_Library")) {
		String col_name = "";
		String lib_name = "";
			// Hand-offs carry EntrezGeneID values by default; from the protein library to the gene
			// library, SwissProt accessions are used instead.
			col_name = "EntrezGeneID";
            if (action.equals("Protein_Library")){
					lib_name = PROTEIN_LIB;
			}
			else if (action.equals("Gene_Library")){
					if (libName.equals(PROTEIN_LIB))
						col_name = "SWISSPROT_ACC_NUMBER";
					lib_name = GENE_LIB;
				}
			else if (action.equals("Pathway_Library")){
					lib_name = PATHWAY_LIB;
			}
			else if(action.equals("IPI_Library")){
					lib_name = IPI_LIB;
			} else if (action.equals("Orthologene_Library")) {
					lib_name = HOMO_LIB;
			}

		Set gene_set;
		if( col_name.equalsIgnoreCase("SNP_NAME_TO_GENE")){
			gene_set = Utils.getSelectedSetFromTableByCol("NAME", allColMap, resultSpd);
		} else if (!libName.equals(HOMO_LIB)) { 
			gene_set = Utils.getSelectedSetFromTableByCol(col_name, allColMap, resultSpd);
		} else {
			col_name = "EntrezGeneID";
			gene_set = Utils.getSelectedSetFromTableByCol("HUMAN_EntrezGeneID", allColMap, resultSpd);	
			Set mouse_set = Utils.getSelectedSetFromTableByCol("MOUSE_EntrezGeneID", allColMap, resultSpd);
			Set rat_set = Utils.getSelectedSetFromTableByCol("RAT_EntrezGeneID", allColMap, resultSpd);
			if (gene_set != null) {
				if (mouse_set != null) {
					gene_set.addAll(mouse_set);
				}
				if (rat_set != null) {
					gene_set.addAll(rat_set);
				}
			}
		}

		if( gene_set != null && gene_set.size() > 0) {
			// The chip library takes a list of strings keyed LocusID instead of a set.
			if (action.equals("Chip_Library")){
			    ArrayList search_list = new ArrayList(gene_set.size());
			    Iterator it = gene_set.iterator();
			    while( it.hasNext() ){
			        search_list.add( it.next().toString()); 
			    }

				ChipLibraryTableAction ps = new ChipLibraryTableAction(isStandAlone, connHandler, false);
				col_name = "LocusID";
				ps.doSearch(col_name,search_list);
			} else {
			    // The new window is created without its initial query, so only the search result
			    // is loaded into it.
			    MicrobeLibraryTableAction lta = new MicrobeLibraryTableAction(isStandAlone, connHandler, lib_name, false);
				lta.doSearch(col_name, gene_set);
				lta.actionPerformed(null);
			}
		}
	}

		//pop up menu item of Table
		else if (action.equals("CmpExportTable")) {
		cmpResultSpd.promptExportToFile();
		}
		else if (action.equals("ExportTable")) {
		resultSpd.promptExportToFile();
		}

		// pathway connection
		else if (action.equals("PathArt")
				|| action.equals("TableToPathway")
				|| action.equals("Genego")
				|| action.equals("Keymolnet")
				|| action.equals("Goffa")) {

			// Each of these commands sends the EntrezGeneIDs of the selected rows as ints. The
			// first value the selected TAX ID set yields is passed only to the gene-ontology
			// branch (Goffa) and stays 0 when none is found. Every value must parse as an int, or
			// Integer.parseInt throws NumberFormatException.
			String loc_col_name;
			loc_col_name = libName.equals(HOMO_LIB) ? "HUMAN_EntrezGeneID" : "EntrezGeneID";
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
						
			if( loc_gene_set != null && loc_gene_set.size() > 0 ) {
				int curTax_ID = 0;
				Set tax_id_set = Utils.getSelectedUpperSetFromTableByCol("TAX ID", allColMap, resultSpd);
				Iterator it1 = tax_id_set.iterator();
				if(it1.hasNext()){
					curTax_ID = Integer.parseInt(it1.next().toString());
				}
				System.out.println("Debug info: tax_ID is " + curTax_ID);

				//Next convert String set into integer set;
				int[] locusids = new int[loc_gene_set.size()];
				int j = 0;
				Iterator it = loc_gene_set.iterator();
				while(it.hasNext()){
					locusids[j] = Integer.parseInt(it.next().toString());
					j++;
				}
				if( action.equals("PathArt") ) {
					new PathArtMap(locusids, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(), ArrayTrackDesk.getSharedInstance().getPathartServerURL(), null);
				} 
				else if( action.equals("TableToPathway") ) {
					new ConnectPathwayMap(locusids, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(), null,true);
				} 
			    else if( action.equals("Genego") ) {
			        new genegoConnection(locusids, null, null, libName);
				}
				else if (action.equals("Keymolnet")) {
			        new KeyMolNetAdaptor(locusids, ArrayTrackDesk.getSharedInstance().getKeyMolNetServerURL());
				}  else {
					new createGeneOntologyInterface(locusids, pathwayConnStr, connStr, null, curTax_ID);   
				} 
			}
			else {
				JOptionPane.showMessageDialog(inframe, "!!! No locusid for selected records .");
			}
		}
		else if (action.equals("Ingenuity")) {
			// Hands the whole column map and table to the upload helper, without reading a
			// selection here.
			ingenuityConnection.dataUpload(allColMap,resultSpd);

		}
		else if (action.equals("BarChart")) {
			// Takes up to five selected gene names and opens one bar chart frame per name; the
			// instructions dialog is shown only over the first frame.
			Set gene_set = Utils.getSelectedSetFromTableByCol("GENENAME", allColMap, resultSpd);

			if (gene_set != null && gene_set.size() > 0)
			{
				if (gene_set.size() > 5) {
					JOptionPane.showMessageDialog(inframe, "Please select 5 genes at the most!");
					return;
				}
				Iterator it = gene_set.iterator();
				int i = 0;
				while (it.hasNext()) {
					String id_str = (String)it.next();
					GeneBarChartInternalFrame gcif = new GeneBarChartInternalFrame("GENENAME", id_str, "");
					if (i==0) {
						JOptionPane.showMessageDialog(gcif,"Please go through the following steps on the left panel before clicking 'Draw Barchart':\n"
								+"(1) Specify Type of Gene ID\n"
								+"(2) Enter Gene ID\n"
								+"(3) Select Exp & Data Type\n"
						);
						gcif.grabFocus();
					}
					i++;
				}
			}
		}
		else if (action.equals("CustomizeTable")) {
			customizeTable();
		}
		else if (action.equals("SearchCmpID")) {
			searchCmp();
		}
		else if (action.equals("ClearCmp")) {
			// Empties every compound search field, resets the compound table's filters and clears
			// the message pane.
			cText.setText("");
			oText.setText("");
			hText.setText("");
			nameValText.setText("");
			cmpPostArea.setText("");
			clearAllFilters(cmpResultSpd);
			messageEditorPane.setText("");
		}
		// cmp pathway button
		else if (action.equals("CmpTableToPathway")) {
			// get the selected all pathways
			HashMap all_col_map = Utils.getAllHeaderColMap(cmpResultSpd);
			// Collects COMPOUND_CAS values from the compound table into an array for the compound
			// pathway map; nothing opens when there are none.
			ArrayList cas_list = Utils.getListFromTableByCol("COMPOUND_CAS", all_col_map, cmpResultSpd);
			if (cas_list != null && cas_list.size() > 0) {
				String[] cas = new String[cas_list.size()];
					for (int i=0; i<cas_list.size(); i++) {
						cas[i] = cas_list.get(i).toString();
					}
				new CompoundPathwayMap(cas, this.pathwayConnStr);
			}
		}
		else if (action.equals("CmpPathwayGene")) {
			// Selected pathway titles are searched in the gene tab through doSearch's MAPTITLE
			// branch, which matches l.maptitle.
			String col_name = "MAPTITLE";
			HashMap all_col_map = Utils.getAllHeaderColMap(cmpResultSpd);
			Set map_set = Utils.getSelectedSetFromTableByCol(col_name, all_col_map, cmpResultSpd);
	
			if( map_set != null && map_set.size() > 0) {
					// update the gene info table and search the records
					pathwayTabbedPane.setSelectedIndex(0);
					doSearch(col_name, map_set);
			}
		}
		else if (action.equals("CmpLinkGo")) {
			JComboBox jcb = (JComboBox)ae.getSource();
			// The pathway link needs the COMPOUND_ENTRY and MAPID of the selected compound. Other
			// link names go to the shared web-link helper with the COMPOUND_CAS column.
			String link_item = jcb.getSelectedItem().toString();

			String col_name = "COMPOUND_CAS";
			HashMap all_col_map = Utils.getAllHeaderColMap(cmpResultSpd);

			if (link_item.equals("Kegg Pathway")) {
				String entry_id = ToxPredLibTableAction.getSelectedCmp(
					"COMPOUND_ENTRY", -1, all_col_map, cmpResultSpd);
				String map_id = ToxPredLibTableAction.getSelectedCmp(
					"MAPID", -1, all_col_map, cmpResultSpd);
	
				if (entry_id != null && map_id != null) {
					String url = "http://www.kegg.com/dbget-bin/show_pathway?MAP"+map_id+"+"+entry_id;
					ToxPredLibTableAction.openExplore(url);
				}
				else {
					JOptionPane.showMessageDialog(inframe, "mapid for selected record");
				}
			}
			else {
				ToxPredLibTableAction.openWebLink(link_item, all_col_map, cmpResultSpd, col_name);
			}
		
		}

		// actions of the link and more combos
		else if (action.endsWith("_GO")) {
			// Both combos require exactly one real data row. Query-by-example and insert rows are
			// rejected, and on rejection both combos go back to their prompt item.
			LibraryGeneIds gene=new LibraryGeneIds();
			String s = "";
			int r_ix = -1;
			// check the selected row
			int[] sel_ix = resultSpd.getSelectedRows();
			if( sel_ix.length > 1 ) {
				JOptionPane.showMessageDialog(inframe, "Please select one data record");
				if( linkCombo.getSelectedIndex() != 0 )
					linkCombo.setSelectedIndex(0);
				if( moreCombo.getSelectedIndex() != 0 )
					moreCombo.setSelectedIndex(0);
				return;
			}
			r_ix = resultSpd.getSelectedRow();
			if (r_ix == -1 || resultSpd.isQbeRow(r_ix) || resultSpd.isInsertRow(r_ix)) {
				JOptionPane.showMessageDialog(inframe, "Please select one data record", "Select Record", JOptionPane.ERROR_MESSAGE);
				if( linkCombo.getSelectedIndex() != 0 )
					linkCombo.setSelectedIndex(0);
				if( moreCombo.getSelectedIndex() != 0 )
					moreCombo.setSelectedIndex(0);
				return;
			}
	
			// it may be not possible to get some of the string													
			String genename = getStringFromTable("GENENAME", r_ix, allColMap, resultSpd);
			String locusid=getStringFromTable("LOCUSID", r_ix, allColMap, resultSpd);
			String genebank_acc=getStringFromTable("GENEBANKACC", r_ix, allColMap, resultSpd);
			String unigeneid=getStringFromTable("UNIGENEID", r_ix, allColMap, resultSpd);
			String entry_name=getStringFromTable("SWISSPROT_ENTRY_NAME", r_ix, allColMap, resultSpd);
			String acc_number=getStringFromTable("SWISSPROT_ACC_NUMBER", r_ix, allColMap, resultSpd);
			String hgid = getStringFromTable("HOMOLOGENE_ID", r_ix, allColMap, resultSpd);
			String ipi=getStringFromTable("IPINAME", r_ix, allColMap, resultSpd);
			String org=getStringFromTable("SPECIES", r_ix, allColMap,resultSpd);

			gene.setGenename(genename);
			gene.setLocusId(locusid);
			gene.setGeneBankAcc(genebank_acc);
			gene.setUnigeneId(unigeneid);
			gene.setSwissEntryName(entry_name);
			gene.setSwissAccNumber(acc_number);
			gene.setHomoId(hgid);
			gene.setIpi(ipi);
			gene.setOrg(org);

			if( action.equals("MORE_GO") ) {
		    	s = moreCombo.getSelectedItem().toString();
			    JScrollPane scroll_pane;

				String more_title = "";
			    // The prompt item means nothing was chosen; the reset at the end of this branch
			    // selects it again.
			    if ("Select one --".equals(s)) {
				return;
			    }
			    // Homologene rows are described by homologene id, QTL rows by
			    // EXTERNAL_ID::SYMBOL::SYNONYMS, and other rows by locus id and gene name.
			    if (libName.equals(HOMO_LIB)) {
					scroll_pane = LibraryUtils.displayHomoMoreInfo(connHandler, s, hgid);
					more_title = hgid;
			    }
				else if (libName.equals(QTL_LIB))
				{
					String qtlinfo = getStringFromTable("EXTERNAL_ID", r_ix, allColMap, resultSpd);
					qtlinfo += "::"+getStringFromTable("SYMBOL", r_ix, allColMap, resultSpd);
					qtlinfo += "::"+getStringFromTable("SYNONYMS", r_ix, allColMap, resultSpd);

					scroll_pane = LibraryUtils.displayQtlMoreInfo(connHandler, s, qtlinfo);
					more_title = "QTL";
				}
				 else {
				scroll_pane = LibraryUtils.displayMoreInfo(connHandler, s, locusid, genename);
					more_title = genename;
				}
				JOptionPane.showMessageDialog(inframe, scroll_pane, more_title, JOptionPane.PLAIN_MESSAGE);
			}
			else if( action.equals("LINK_GO") ) {
		    	s = linkCombo.getSelectedItem().toString();
				if ("Select one --".equals(s)) {
				return;
			}
				// SNP rows pass NAME::CHROM::BP_START, QTL rows EXTERNAL_ID::ENTREZ_GENE_ID,
				// homologene rows their id, and other rows the whole gene object.
				if(libName.equals(HOMO_LIB)) {
							LibraryUtils.openHomoWebLink(connHandler, s, hgid);
				}
				else if (libName.equals(SNP_LIB)) {
					String snpinfo = getStringFromTable("NAME", r_ix, allColMap, resultSpd);
					snpinfo += "::"+getStringFromTable("CHROM", r_ix, allColMap, resultSpd);
					snpinfo += "::"+getStringFromTable("BP_START", r_ix, allColMap, resultSpd);

					LibraryUtils.openSNPWebLink(connHandler, s, snpinfo);

				}
				else if (libName.equals(QTL_LIB)) {
					String qtlinfo = getStringFromTable("EXTERNAL_ID", r_ix, allColMap, resultSpd);
					qtlinfo += "::"+getStringFromTable("ENTREZ_GENE_ID", r_ix, allColMap, resultSpd);

					LibraryUtils.openQTLWebLink(connHandler, s, qtlinfo);

				}
				else {
					LibraryUtils.openWebLink(connHandler, s, gene);
				}
			}
			// Returns both combos to the prompt item after each use.
			if( linkCombo.getSelectedIndex() != 0 )
				linkCombo.setSelectedIndex(0);
			if( moreCombo.getSelectedIndex() != 0 )
				moreCombo.setSelectedIndex(0);
		}
	}


	//=====================================================================================
	public String getStringFromTable(String col_name, int r_ix, HashMap map, TableEdit te) {
		// Reads one cell as text by header name from the model, so the value is found even when
		// its column is hidden or moved; LOCUSID maps to the EntrezGeneID header. Returns null
		// when the header is absent or the cell is null.
		String s = null;
		String tmpCol = col_name;
		if( tmpCol.equalsIgnoreCase("LOCUSID")) {
		    tmpCol = "EntrezGeneID";
		}
		if (map.containsKey(tmpCol)) {
			int col_ix = ((TableColumn)map.get(tmpCol)).getModelIndex();
			if(col_ix != -1) {
				Object sid;
				sid = te.getModel().getValueAt(r_ix, col_ix);
				s = (sid == null) ? null:  sid.toString();
			}
		}
		return s;
	}

	//=====================================================================================
	protected void resizeHomo() {
		// Sets a preferred width of 60 pixels on every column currently in the view, walking from
		// the last column to the first.
		TableColumn tab_col;
		TableColumnModel col_mod = resultSpd.getColumnModel();
		int vcix;

		for (vcix = col_mod.getColumnCount()-1; vcix >= 0; vcix--) {
			tab_col = col_mod.getColumn(vcix);
			tab_col.setPreferredWidth(60);
		}
	}

	//=====================================================================================
	protected String[] withPrefix(String prefix, String[] items) {
		// Returns a new array with prefix put before each item. Example: "l." and {"LOCATION"}
		// give {"l.LOCATION"}.
		String[] ret_items = new String[items.length];
		for (int i=ret_items.length-1; i >= 0; i--) {
			ret_items[i] = prefix + items[i];
		}
		return ret_items;
	}
}
