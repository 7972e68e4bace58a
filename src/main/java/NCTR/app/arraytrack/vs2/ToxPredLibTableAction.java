/*
 * Shows a Swing window for browsing a compound library table from an Oracle database. A structure
 * sketcher and search fields sit on the left, and a paged result table sits on the right. The
 * constructor picks the table SQL by data type, builds the table through buildSpdScroller, then
 * builds the select and search panels around it. Most controls send a command string to
 * actionPerformed, which turns the entered values into SQL filter text, sets it on a TableEdit
 * filter level (level 2, or higher levels when narrowing within the result) and relaunches the
 * query. Hidden columns are kept in hiddenColMap so they can be added back, while allColMap maps
 * every header to its TableColumn for cell lookups; static helpers open web links and new JDBC
 * connections for main.
 */
package NCTR.app.arraytrack.vs2;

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
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

/**
 * The class is its own ActionListener for the panel controls. Instance fields hold the widgets the
 * handlers read when a command arrives, and the static fields hold connection settings shared with
 * the static helpers and main.
 */
public class ToxPredLibTableAction extends AbstractAction implements ActionListener 
{
   
   /**
    * When true, openExplore asks the JNLP BasicService to show the URL; otherwise it runs a shell
    * command to open a browser.
    */
   public static boolean useJNLP = false;
   JFrame inframe;
   NCTRMolViewer sketch;    
   JCheckBox subCk, simCk;
   JPanel selectPanel;   
   JComboBox moreCombo, linkCombo, exportCombo;
   /**
    * These entries follow the "Select one --" placeholder in the More Info combo, whose "MoreGo"
    * command has no branch body in actionPerformed.
    */
   String[] ekbMoreComboItems = new String[]{"Detail", "Structure", "Synonyms", "Activity Profile", "References"};
   /**
    * These labels follow the "Select one --" placeholder in the link combo; openWebLink matches
    * the chosen label by prefix to pick the URL it opens.
    */
   String[] ekbLinkComboItems = new String[]{"ChemIDplus", "Chem Finder", "Cactus", "NCI DTP", "Toxnet",  "ChemACX"};
   JPanel searchPanel, bbb;
   JButton queryButton, stopButton;
   JComboBox nameOptCombo, molIdCombo, assayCombo;
   JTextField cText, oText, hText, nameValText, weightVal2Text, weightVal1Text;
   JTextArea cmpPostArea;
   JCheckBox gid_inresult_ck; 
   JButton customTableButton;

   /**
    * searchList holds the searched IDs that getMissingList compares with the values found in the
    * column named by searchKey; doSearch sets searchKey.
    */
   ArrayList searchList;  
   String searchKey;
   /**
    * Filled by the recordCountingFinished callback once the table has counted every row of its
    * result set.
    */
   long totalNumRecords; 
   /**
    * Rows fetched per page by the TableEdit: 4000 normally, or 50 when the connection is marked
    * slow.
    */
   int pageSize;
   
   ButtonGroup andorGroup;
   ArrayList listArrayCk; 
   TableEditScroller tableScroller;
   TableEdit resultSpd; 
   /**
    * Filter level used by "within result" searches; each such search increments it before use, so
    * the first narrowed search goes to level 3 and stacks on the level 2 filter.
    */
   int nextFilterLevel = 2;
   JEditorPane messageEditorPane;
   String message;
   boolean directSearch = true;
   ArrayList missingList;
   // Mapping column names to JTable column objects for later retrieval
   Map<String, TableColumn> hiddenColMap, allColMap;
   /**
    * Column expressions selected from the toxicant table by generateSqlForCmpTox. The first two
    * come before the Similarity column and the rest after it; entries with "as" make the alias the
    * table header, and that header becomes the key in allColMap.
    */
   protected static final String [] TOX_DEFAULT_COL = new String[]{ "ID", "CAS", "NAME", "FORMULA", "KOWLOGP",
      "ER_CLASS", "ER_LOGRBA", "AR_CLASS",  "AR_LOGRBA", "FHM_CLASS", "FHM_LC50", "CPDB_SAL", "CPDB_TD50_MOUSE", "CPDB_TD50_RAT", 
      "CPDB_LIVER_CARCI_INDEX as \"CARCI_INDEX\"", "CPDB_LIVER_SOURCE as \"SOURCE\"", "CPDB_LIVER_OVERALL as \"OVERALL\"", 
      "CPDB_LIVER_MOUSEFEMALE as \"MOUSEFEMALE\"", "CPDB_LIVER_MOUSEMALE as \"MOUSEMALE\"", "CPDB_LIVER_RATFEMALE as \"RATFEMALE\"",
      "CPDB_LIVER_RATMALE as \"RATMALE\"", "CPDB_LIVER_TD50 as \"TD50\""};

   // set of columns on table but hide from display by default 
   protected static final String [] TOX_DEFAULT_HIDECOL = new String[]{"SMILES", "MOLWEIGHT", "COMMENTS", "SYNONYMOUS"};
   /**
    * Column groups that setAssayColOnTable shows or hides together, one group for each assay
    * choice in the Assay Type combo.
    */
   protected static final String [] TOX_ER_COL = new String [] { "ER_CLASS", "ER_LOGRBA"};
   protected static final String [] TOX_AR_COL = new String [] { "AR_CLASS", "AR_LOGRBA"};
   protected static final String [] TOX_FHM_COL = new String [] { "FHM_CLASS", "FHM_LC50"};
   protected static final String [] TOX_CPDB_COL = new String [] { "CPDB_SAL", "CPDB_TD50_MOUSE", "CPDB_TD50_RAT", "CPDB_LIVER_CARCI_INDEX", 
      "CPDB_LIVER_SOURCE", "CPDB_LIVER_OVERALL", "CPDB_LIVER_MOUSEFEMALE", "CPDB_LIVER_MOUSEMALE", "CPDB_LIVER_RATFEMALE", "CPDB_LIVER_RATMALE", "CPDB_LIVER_TD50"};


   protected static final String [] PRED_DEFAULT_HIDECOL = new String [] { "MOLWEIGHT", "COMMENTS"};
   Color dark_blue = Color.blue.darker(); 
   Color dark_gray = Color.gray.darker(); 
   protected String fileBrowsingDir;
   /**
    * Set by the constructor; any value that starts with "pred", in any letter case, selects the
    * prediction library instead of the toxicant library.
    */
   protected static String dataType;
   protected static String connStr;
   /**
    * Table name passed to the sketch's substructure and similarity searches; the constructor sets
    * it for each library.
    */
   String cmpTable;
   ConnectionHandler connHandler;


   /**
    * Connection string for the database that has pathway tables.
    */
   protected static String pathwayConnStr;

   /**
    * Whether to optimize for a slow connection (smaller page size).
    */
   protected static boolean isSlowConnection;

   /**
    * Whether running as a standalone viewer.
    */
   protected static boolean isStandAlone;
   /**
    * Copied from the connection handler in the constructor, or set by main's optional last
    * argument; buildSelectPanel only adds the Export Table button when it is true.
    */
   protected static boolean useTemporaryConnectionsOnly;

   /**
    * Values for the data_type constructor argument; main always passes TOXICANT_LIB.
    */
   public static final String TOXICANT_LIB = "tox";
   public static final String PREDICTION_LIB = "prediction";
   /**
    * Values for the on_close constructor argument; only EXIT_ON_CLOSE ends the JVM when the window
    * closes.
    */
   public static final String EXIT_ON_CLOSE = "exit";
   public static final String DO_NOTHING_ON_CLOSE = "noexit";

   /**
    * Schema prefix placed before every table name in the generated SQL and in the scratch table
    * names.
    */
   String at_schema;
   
   /**
    * Loading the Oracle driver class registers it with DriverManager, so getNewConnection can
    * resolve Oracle connection strings. A missing driver only prints a stack trace here, and the
    * connection attempts fail later.
    */
   static
   {
       //Load the Oracle JDBC driver
       try {
           Class.forName("oracle.jdbc.OracleDriver");
       } catch (ClassNotFoundException e) {
           e.printStackTrace();
       }
   }

   /**
    * Delegates with DO_NOTHING_ON_CLOSE, so closing the window only disposes this frame.
    */
   public ToxPredLibTableAction(boolean stand_alone, ConnectionHandler connHandler, String data_type)
   {   
      this(stand_alone, connHandler, data_type, DO_NOTHING_ON_CLOSE);
   } 
   

   /**
    * The call order matters. buildSpdScroller must run before buildSelectPanel, because the select
    * panel adds queryButton and stopButton, which buildSpdScroller takes from the table's toolbar.
    * If the table SQL fails, buildSpdScroller returns null, so resultSpd stays null and no query
    * buttons are shown.
    */
   public ToxPredLibTableAction(boolean stand_alone, ConnectionHandler connHandler, String data_type, final String on_close)
   {   
      // at_schema must be set before generateSqlForCmpTox runs below, because the SQL text embeds
      // it.
      this.at_schema = connHandler.getSchemaName();
      isStandAlone = stand_alone;
      this.connHandler = connHandler;
      this.dataType = data_type;   
      System.out.println("data type ====" + dataType);
      useTemporaryConnectionsOnly = connHandler.isUseTemporaryConnectionsOnly();
      missingList = new ArrayList(200);
      inframe = new JFrame();
      inframe.setIconImage(ImageIcons.getToxIcon().getImage());
      // Exits the JVM only for EXIT_ON_CLOSE; in every other case the DISPOSE_ON_CLOSE set below
      // just closes this frame.
      inframe.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent we)
         {
            if (on_close.equals(EXIT_ON_CLOSE))
            {
               System.exit(0);
            }
         }
      });      

      connStr = connHandler.getConnStr();      
      pathwayConnStr = connHandler.getPathwayConnectString();
      // Slow-connection mode is derived from the same handler flag as useTemporaryConnectionsOnly.
      isSlowConnection = connHandler.isUseTemporaryConnectionsOnly();

      pageSize = 4000;
      // A smaller page keeps each fetch short on a slow link: for example, 50 rows per round trip
      // instead of 4000.
      if (isSlowConnection) pageSize = 50;

      String table_sql, title;
      
      // Defaults to the toxicant library; the prediction branch below overrides the table, the
      // title and the SQL.
      cmpTable = "COMPOUND_TOXICANT_FINGER";
      title = "ToxicantLibrary      ";
      table_sql = generateSqlForCmpTox();
   
      // Lower-casing first means "prediction", "Pred" and "PRED" all match.
      if ( dataType.toLowerCase().startsWith("pred") )
      {
         cmpTable = "PREDICTION_COMPOUND_FPRINT";
         title = "Prediction Library";
         // The left outer join keeps compounds that have no similarity row, giving them a null
         // Similarity. Similarity is the third selected column, which the similarity search relies
         // on when it sets its order.
         table_sql = " SELECT /*+first_rows ordered*/ c.ID, c.NAME, t.value as Similarity, " +
                     "c.CAS, c.FORMULA, c.MOLWEIGHT, c.SMILES, c.COMMENTS, c.SYNONYMOUS, " + 
                     " c.FPREDERCOMBINESN, c.FPROBERCOMBINESN, c.FMAXERCOMBINESN, c.FNORMERCOMBINESN, c.FCONFERCOMBINESN " +
                     " FROM " + at_schema + ".PREDICTION_COMPOUND c " +
                     " LEFT OUTER JOIN " + at_schema + ".COMPOUND_TANIMOTO t ON t.id = c.id";
         
      }
      
      inframe.setTitle(title);
      System.out.println("------" + table_sql);
   
      
      // Passing true makes the table load its first page right away.
      tableScroller = buildSpdScroller(table_sql, true);
      buildSelectPanel();
      buildSearchPanel();
      JPanel resultPanel = new JPanel();
      resultPanel.setLayout(new BorderLayout());
      resultPanel.add(selectPanel, BorderLayout.NORTH);   
      // On an SQL failure the scroller is null, so the table is left out of the panel and
      // resultSpd stays null.
      if (tableScroller != null)
      {
         resultSpd = tableScroller.getTable();
         resultPanel.add(tableScroller, BorderLayout.CENTER);      
      }
               
      // Search fields on the left, with the result table and its buttons on the right.
      JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, searchPanel, resultPanel);
      inframe.getContentPane().setLayout(new BorderLayout());
      inframe.getContentPane().add(splitPane, BorderLayout.CENTER);
         
      inframe.setLocation(100, 100);
      inframe.setSize(new Dimension(900, 700));
      // Set to DISPOSE_ON_CLOSE; the window listener above adds the exit only for EXIT_ON_CLOSE.
      inframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      inframe.setVisible(true);
      System.out.println("search ID panel preferred size = " + searchPanel.getSize().width + "; height=" + searchPanel.getSize().height);
   }
   
   /**
    * Builds the rows of buttons above the result table. It must run after buildSpdScroller,
    * because the query and stop buttons it places come from the table's toolbar.
    */
   protected void buildSelectPanel() 
   {
      selectPanel = new JPanel();   
      selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.Y_AXIS));
   
      // more info combo
      JLabel moreLabel = new JLabel("More Info ...");
      moreCombo = new JComboBox();
      moreCombo.addItem("Select one --");
      for (int i = 0; i < ekbMoreComboItems.length; i++)
      {
         moreCombo.addItem(ekbMoreComboItems[i]);
      }
      // The combo and its Go button share one command, so picking an item acts at once and Go
      // repeats the same action.
      moreCombo.setActionCommand("MoreGo");
      moreCombo.addActionListener(this);
      JButton moreGoButton = new JButton("Go");
      moreGoButton.setActionCommand("MoreGo");
      moreGoButton.addActionListener(this); 
         
      JPanel morePanel = new JPanel();
      morePanel.add(moreLabel);
      morePanel.add(moreCombo);
      morePanel.add(moreGoButton);
      
      // Link to combo
      JLabel linkLabel = new JLabel("Link To  ...");
      linkCombo = new JComboBox();
      linkCombo.addItem("Select one --");
      for (int i = 0; i < ekbLinkComboItems.length; i++)
      {
         linkCombo.addItem(ekbLinkComboItems[i]);
      }        
      // As with the More Info row, choosing a link opens it at once and Go opens it again for the
      // current selection.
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

      // queryButton is null only when buildSpdScroller failed, in which case the query and stop
      // buttons are left out.
      if (queryButton == null)
      {
         System.out.println(" query button is null");
      }
      else
      {
         // Query and stop are placed at indices 0 and 1 of bbb; buildSpdScroller depends on those
         // positions when it swaps in the buttons of a rebuilt table.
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
      // The Export Table button is only offered when useTemporaryConnectionsOnly is true.
      if (useTemporaryConnectionsOnly) 
      {
         bbb.add(exportGoButton);
      }

      JButton helpButton = new JButton("Help", ImageIcons.getHelpIcon());
      // The Help button goes to a separate HelpAction rather than to this class, with the command
      // "library".
      HelpAction help = new HelpAction("About Library");
      helpButton.setActionCommand("library");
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
    * Builds the left-hand search column, with the structure sketcher in the top half of a vertical
    * split and the field filters below it. The fields created here are read by the SearchID
    * handler and by the query button wrapper set up in buildSpdScroller.
    */
   protected void buildSearchPanel() {         
      JPanel chem_row = new JPanel();
      chem_row.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "Compound Structure"));
      sketch = new NCTRMolViewer();
      JPanel ck_panel = new JPanel();
      // Putting both boxes in a ButtonGroup lets only one be checked at a time; substructure
      // starts out selected.
      ButtonGroup bg = new ButtonGroup();
      subCk = new JCheckBox("substructure", true);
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
         
      nameOptCombo = new JComboBox(new String[]{"contains", "like", "=", "=="});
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
  

      // SearchID builds an ID filter only when CAS_Number is the selected entry.
      molIdCombo = new JComboBox(new String[]{"CAS_Number", "NCTR_ID", "NCI_Number"});
      JPanel id_cmb = new JPanel();
      id_cmb.add(molIdCombo);
      // IDs are typed here as free text and parsed into a set by Utils.getSetFromString; doSearch
      // also writes its searched set back here, joined with "; ".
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

      // "--Select--" means no assay filter. Every other entry is matched by its prefix (AR, ER,
      // FHM, CPDB) in SearchID and in setAssayColOnTable.
      assayCombo = new JComboBox(new String[] {"--Select--", "AR Class", "ER Class", "FHM Class", "CPDB Class" });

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
      // When checked, SearchID puts its filter on a new, higher filter level so it narrows the
      // current result; when unchecked, it replaces the level 2 filter.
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
         
         
      // The sketcher and the field filters share the space through a vertical split, inside a
      // scroll pane for small windows.
      JSplitPane split_pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chem_row, other_row);
      JScrollPane jspp = new JScrollPane(split_pane);
      searchPanel = new JPanel();
      searchPanel.setLayout(new BorderLayout());
      searchPanel.add(jspp, BorderLayout.CENTER);
      // The width bounds keep the search column between 230 and 250 pixels wide when the outer
      // split pane is resized.
      searchPanel.setMinimumSize(new Dimension(230, 200));
      searchPanel.setMaximumSize(new Dimension(250, 800));
   
   }
   
   /**
    * Builds a TableEdit for the given SQL, wraps it in a scroller and wires its listeners. The
    * toolbar's query button gets a wrapper that clears the level 2 filter when every search field
    * is empty before running the table's own query. On an SQLException it shows a dialog and
    * returns null, which callers treat as "no table".
    */
   protected TableEditScroller buildSpdScroller(String sql_str, boolean launch_query)
   {
      try
      {  
         TableEdit te = new TableEdit(sql_str, "Tox Pred Lib", new ConnectAbility(connHandler.getConnection(), connStr));
         final TableEditScroller table_scroller = new TableEditScroller(te);  
         te.setPageSize(pageSize);
         // Counting the total is what makes the table fire recordCountingFinished, which fills
         // totalNumRecords.
         te.setShouldCountTotalRecordsInResultSet(true);
         // allColMap is built once, from the first table, before any column is hidden, so it holds
         // every header, including columns that are hidden later.
         if (allColMap == null)
         {
            allColMap = new HashMap<String, TableColumn>(20); 
            setAllColMap(allColMap, te);
         }
         JToolBar bar = te.getToolBar();
         // This assumes the toolbar holds the query button at index 0 and the stop button at index
         // 1.
         stopButton = (JButton)bar.getComponentAtIndex(1);
         queryButton = (JButton)bar.getComponentAtIndex(0);          
         // The first listener on the query button is removed and replaced with a wrapper; the
         // wrapper still ends by calling te.actionPerformed, so the table's own query still runs.
         final java.awt.event.ActionListener [] al = queryButton.getActionListeners();
         System.out.println("==================query button has " + al.length + " action listeners ");
         queryButton.removeActionListener(al[0]);
         queryButton.addActionListener(new java.awt.event.ActionListener()
         {
            public void actionPerformed(ActionEvent ae) 
            {  
               System.out.println("about remove filter");
                  String smiles = sketch.getSMILES();
                  String name = nameValText.getText().trim();
                  String c_val = cText.getText().trim();
                  String h_val = hText.getText().trim(); 
                  String o_val = oText.getText().trim();         
                  String id_type = molIdCombo.getSelectedItem().toString();
                  String id_text = cmpPostArea.getText().trim();               
                  String assay_type = assayCombo.getSelectedItem().toString(); 

               // A null SMILES from the sketch counts as not empty, so in that case the filter is
               // left in place.
               if ((smiles != null && smiles.length() == 0 && assay_type.equals("--Select--") && name.length() == 0 && 
                              c_val.length() == 0 && h_val.length() == 0 && o_val.length() == 0  && id_text.length() == 0))
               {
                  System.out.println("about remove filter in");
                  if (te != null)
                  {
                     
                     System.out.println("remove filter");
                     // Level 2 is where the search handlers store their main filter, so clearing
                     // it brings back the unfiltered table when the query is run from an empty
                     // form.
                     te.setFilter(2, null);        
                  }
                  else
                  {
                     System.out.println("all fields are clear, set filter = null");
                  }
               }

               te.actionPerformed(ae);
            }
         });  
         
            // bbb is null on the first call, because the constructor builds the select panel
            // afterwards. On later calls, the old query and stop buttons at indices 1 and 0 are
            // replaced by this table's buttons at the same positions.
            if (bbb != null)
            {
               bbb.remove(1);        
               bbb.remove(0);        
               bbb.add(stopButton, 0);
               bbb.add(queryButton, 0);
               bbb.repaint();
            }
     
   
         // The wait cursor is shown while a query runs; every other callback except record
         // counting restores the default cursor.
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

            public void queryFinished(QueryEvent qe)
            {
                   System.out.println(" query is finished!!!");
               inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));    
            }           

            public void recordCountingFinished(QueryEvent qe) 
            { 
                    totalNumRecords = table_scroller.getTable().totalRecordsInResultSet();
            } 
            //end record query listener   
         }); 
     
         // A click on a data row loads that row's SMILES into the sketcher, or clears it when the
         // cell is null. QBE and insert rows are skipped, and the SMILES column is found through
         // allColMap by model index, so this works even while the column is hidden.
         te.addMouseListener( new MouseAdapter()
         { 
            public void mouseClicked(MouseEvent e) 
            {                  
               int r_ix = te.getSelectedRow();                    
               if (r_ix != -1 && ( ! te.isQbeRow(r_ix)) && (! te.isInsertRow(r_ix)) )
               {
                  int smile_col_ix = ((TableColumn) allColMap.get("SMILES")).getModelIndex();
                  Object smile_o = te.getModel().getValueAt(r_ix, smile_col_ix);          
                  if (smile_o != null)
                  {                          
                     String smiles = smile_o.toString();
                     sketch.setModel(smiles);
                  }
                  else
                  {
                     sketch.setModel(null);      
                  }
               }                   
            } 
         });  
     
         // Does the same SMILES load as the mouse listener, but for any selection change,
         // including keyboard moves.
         te.getSelectionModel().addListSelectionListener
         (new ListSelectionListener() 
         {  
            public void valueChanged(ListSelectionEvent e)
            {      
                  int r_ix = te.getSelectedRow();                
                  if (r_ix != -1 && (! te.isQbeRow(r_ix)) && (! te.isInsertRow(r_ix))  )
                  {
                     int smile_col_ix = ((TableColumn)allColMap.get("SMILES")).getModelIndex();
                     Object smile_o = te.getModel().getValueAt(r_ix, smile_col_ix);                            
                     if (smile_o != null)
                     {                          
                        String smiles = smile_o.toString();
                        sketch.setModel(smiles);           
                     }
                     else
                     {
                        sketch.setModel(null);                  
                     }                  
                  }   
            }
         });
         
         // The query runs before the default columns are hidden, so the table already holds its
         // columns when they are removed from view.
         if (launch_query == true)
         {
            te.launchQuery();   
         }    
   
         // On the first call this creates the hidden map and hides the default hidden columns.
         // Each hidden TableColumn is kept in the map, so customizeTable and showColumns can add
         // it back later.
         if (hiddenColMap == null)
         {   
            hiddenColMap = new HashMap<String, TableColumn>(20);             
            for (int i = 0; i < TOX_DEFAULT_HIDECOL.length; i++)
            {
               hideColumn(hiddenColMap, TOX_DEFAULT_HIDECOL[i], te);
            }
         }
         else
         {
            Iterator it = hiddenColMap.keySet().iterator();
            while (it.hasNext())
            {
               String it_str = (String)it.next(); 
               hideColumn(hiddenColMap, it_str, te);
            }                 
         }        
         te.revalidate();
         te.repaint();
      
         return table_scroller;      
      }
      catch (SQLException sqle)
      {
         // Any SQL error while building the table ends here; the null result leaves the table out
         // of the window.
         javax.swing.JOptionPane.showMessageDialog(inframe, "sql loading error " + sqle.getMessage(), "SQL Error",
                      JOptionPane.INFORMATION_MESSAGE);       
         return null;
      }       
   }  
   
   /**
    * Builds a popup menu with similarity and substructure items, both wired to this listener with
    * the SEARCH_SIM and SEARCH_SUB commands.
    */
   protected void showPopupMenu(int mouse_x, int mouse_y)
   {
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
    * Builds the toxicant library query. The result has the form "SELECT c.ID, c.CAS, t.value as
    * Similarity, c.NAME, ..., c.SMILES, c.MOLWEIGHT, ... FROM <schema>.Compound_Toxicant c LEFT
    * OUTER JOIN <schema>.COMPOUND_TANIMOTO t ON t.id = c.id", so Similarity is always the third
    * column.
    */
   protected String generateSqlForCmpTox()
   {
      String sql = "SELECT c." + TOX_DEFAULT_COL[0] + ", c." + TOX_DEFAULT_COL[1] + ", t.value as Similarity";
      for (int i = 2; i < TOX_DEFAULT_COL.length; i++)
      {
         sql += (", c." + TOX_DEFAULT_COL[i]);
      }
      // Columns that are hidden by default are still selected, so they can be shown again without
      // rebuilding the query.
      for (int j = 0; j < TOX_DEFAULT_HIDECOL.length; j++)
      {
         sql += (", c." + TOX_DEFAULT_HIDECOL[j]);
      }

      String join = " LEFT OUTER JOIN " + at_schema +
         ".COMPOUND_TANIMOTO t ON t.id = c.id ";
      
      sql += (" FROM " + at_schema + ".Compound_Toxicant c " + join);  

      System.out.println(sql);
      return sql;
   }       
 
   // setup column name to TableColumn objects 
   private void setAllColMap(Map<String, TableColumn> map, TableEdit te)
   {
      TableColumnModel col_model = te.getColumnModel();
      for (int cix = col_model.getColumnCount()-1; cix >= 0; cix--)
      {
         TableColumn tab_col = col_model.getColumn(cix);   
         String col_header = col_model.getColumn(cix).getHeaderValue().toString();
         map.put(col_header, tab_col);
      } 
   } 

   /**
    * Returns the searched IDs that do not appear in the searchKey column of the loaded rows, in
    * reversed order. For example, with searchList [A, B, C] and rows that hold only B, it returns
    * [C, A]. With no rows, or no non-empty values in that column, it returns the full copy of
    * searchList, unreversed only when there are no rows.
    */
   private ArrayList getMissingList(Map<String, TableColumn> all_map, TableEdit te)
   {
      ArrayList missing_list = new ArrayList(searchList);
      int row_count = te.getRowCount();
      if (row_count == 0)
      {
         return missing_list;
      }
      ArrayList return_list = new ArrayList(row_count);
      if (all_map != null && searchList != null && searchList.size() > 0 && searchKey != null)
      {
         // gather all results from query
         if (all_map.containsKey(searchKey))
         {      
            TableColumn tc = (TableColumn)all_map.get(searchKey);        
            if (tc != null)
            {
            // The model index is used because the column may be hidden, and then it has no view
            // index.
            int gen_ix = tc.getModelIndex(); // column index in the table model
            if (gen_ix != -1)
            {               
               for (int i = 0; i < row_count; i++)
               {  
                  String s = null;
                  Object o = te.getModel().getValueAt(i, gen_ix);        
                  if (o != null)
                  {
                     s = o.toString();
                  }
                  if (s != null && s.length() > 0)
                  {
                     return_list.add(s);
                  }            
               }
            } 
         } 
      }   
         if (return_list.size() <= 0)
         {
            return missing_list;
         }
         // missing_list will be left with only missing items  
         if ((missing_list.removeAll(return_list)) == true)
         {          
            System.out.println("searchlist remove returnlist = missing list size =" + missing_list.size());   
         }
      }  
      if (missing_list != null && missing_list.size() > 0)
      {
         // reverse the missing list; Collections.reverse operates in place.
         Collections.reverse(missing_list);
      }      
      return missing_list;
   }   
     
   /**
    * Joins the IDs into an OR chain of equality tests; for example, {"5", "9"} gives "c.id=5 or
    * c.id=9". A null array returns null.
    */
   public String getString(String [] ids)
   {
      if (ids == null)
      {
         System.out.println("get result null");
         return null;
      }
      String query = "c.id=" + ids[0];   
      for (int i = 1; i < ids.length; i++)
      {         
         query += " or c.id=" + ids[i];        
      }
      return query;
   }  
   
   /**
    * Dispatches on the command string set on each control. Commands with no matching branch do
    * nothing.
    */
   public void actionPerformed(ActionEvent ae)
   {
      
      if (ae == null)
      {
         return;
      }
      String action = ae.getActionCommand();
      System.out.println("!!! action=" + action);
      // Clear empties the text fields and the sketcher and removes every filter level, but it does
      // not rerun the query.
      if (action.equals("Clear"))
      {
         System.out.println("---clear---");
         cText.setText("");
         oText.setText("");
         hText.setText("");
         nameValText.setText("");
         cmpPostArea.setText("");              
         sketch.setModel(null);  
         // clear filter                      
         clearAllFilters();
               }
      else if (action.equals("SearchStructure"))
      {  
         try
         {
            // The table is pointed at the same connection the scratch IDs are written on, so its
            // query reads them through that connection.
            Connection conn = connHandler.getConnection();
            resultSpd.getConnectAbility().setPermanentConnection(conn);
            String [] ids = null;
            if (subCk.isSelected())
            {            
               inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               ids = sketch.subStructureSearch(conn, at_schema, cmpTable);
               if (ids != null)
               {
                  // Turning off auto-commit and committing first ends any pending transaction on
                  // the connection before the scratch table is filled.
                  conn.setAutoCommit(false);
                  conn.commit();
                  String temp_table = at_schema + ".SCRATCH_NUM_COMPOUND_IDS";
                  Utils.insertIntoTempTable(temp_table, ids, conn);
                  String filter = " c.id in (" + "select id from " + temp_table + ") ";
                  // The description records the count; for example, 12 matches give "structure
                  // search (12 ID's)".
                  resultSpd.setFilter(2, filter, "structure search (" + ids.length + " ID's)" );         
                  resultSpd.launchQuery(); 
               }
               else
               {
                  System.out.println("ids is null");
               }
            }
            else if (simCk.isSelected())
            {
               System.out.println(" search  sim");
               inframe.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               ids = sketch.SimilaritySearch(conn, at_schema, cmpTable);
               resultSpd.setOrderByColumns(new int[] {2}, new boolean[1]); 
               resultSpd.setFilter(2, "t.value is not null", "similarity measure not null" );         
               resultSpd.launchQuery();           
            }
            inframe.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));            
         }  
         catch (SQLException se)
         {
            System.out.println("Sql Error: " + se.getMessage());
         }
      }
      else if (action.equals("SearchID"))
      {                  
         String name = nameValText.getText().trim();
         String c_val = cText.getText().trim();
         String h_val = hText.getText().trim(); 
         String o_val = oText.getText().trim();         
         String id_type = molIdCombo.getSelectedItem().toString();
         String id_text = cmpPostArea.getText().trim();               
         String assay_type = assayCombo.getSelectedItem().toString(); 
         // Nothing is searched when the assay, name, formula and ID fields are all empty; the
         // weight fields are not part of this check.
         if ((assay_type.equals("--Select--") && name.length() == 0 && 
                  c_val.length() == 0 && h_val.length() == 0 && o_val.length() == 0  && id_text.length() == 0))
         {
            return;
         }
         System.out.println("ok");
         String filter = "";                
         // An assay choice keeps only compounds with a measured value for that assay; CPDB accepts
         // any one of three columns.
         if (assay_type.startsWith("AR"))
         {
            filter += (" AND AR_LOGRBA is not null ");
         }
         else if (assay_type.startsWith("ER"))
         {
            filter += (" AND ER_LOGRBA is not null ");
         }
         else if (assay_type.startsWith("FHM"))
         {
            filter += (" AND FHM_LC50 is not null ");
         }
         else if (assay_type.startsWith("CPDB"))
         {
            filter += (" AND (CPDB_TD50_MOUSE is not null or CPDB_TD50_RAT is not null or CPDB_LIVER_CARCI_INDEX is not null ) ");
         }           
      
         if (name.length() > 0)
         {
            // The name is upper-cased and its single quotes are doubled, so the value stays inside
            // the SQL string literal; the match is a substring match in any letter case.
            filter += (" AND ( UPPER(c.NAME) like '%" + name.toUpperCase().replace("'", "''") +"%' ) ");  
         }
      
         // restrict to the CAS numbers entered in the ID box, staged in a scratch table
         if (id_type.equals("CAS_Number") && id_text.length() > 0)
         {
            try
            {    
               Connection conn = connHandler.getConnection();
               conn.setAutoCommit(false);
               resultSpd.getConnectAbility().setPermanentConnection(conn);   
               // The CAS values go into a scratch table, and the filter selects them back as a
               // subquery. If an SQLException occurs, the CAS part is left out and the other parts
               // still apply.
               java.util.Set search_set = Utils.getSetFromString(id_text);   
               System.out.println("-- search id set size=" + search_set.size());  
               conn.commit();
               String tmp_table = at_schema + ".SCRATCH_CHAR_GENEIDS";   
               Utils.insertIntoTempTable(tmp_table, search_set, conn);
               String in_list = " select geneid from " + tmp_table;
               filter += (" AND ( c.CAS in (" + in_list + ") "  + " ) ");
            }
            catch (SQLException se)
            {
               System.out.println(se.getMessage());
            }
         }
         String filter_descr = null;          
         // Builds a LIKE pattern from the C, H and O counts as typed. For example, C=6, H=12, O=6
         // gives "%C6H12%O%6"; C=6 alone gives "%C6%"; O=1 alone gives "%O%1"; C=2 with O=1 gives
         // "%C2%O%1".
         if (c_val.length() > 0 || h_val.length() > 0 || o_val.length() > 0)
         {
            StringBuilder formula_like_str = new StringBuilder();  
            if (c_val.length() > 0)
            {
               formula_like_str.append("%C");
               formula_like_str.append(c_val);         
               if (h_val.length() == 0)
               {
                  formula_like_str.append('%');
               }
            }
            else
            {
               formula_like_str.append('%');
            }
            if (h_val.length() > 0)
            {
               formula_like_str.append('H');
               formula_like_str.append(h_val);
               formula_like_str.append('%');
            }
            if (o_val.length() > 0)
            {
               formula_like_str.append("O%");
               formula_like_str.append(o_val);
            }         
            filter += (" AND ( UPPER(c.FORMULA) like '" + formula_like_str.toString().replace("'", "''") + "' ) ");
            // Only the formula part sets a description; the other parts pass a null description to
            // setFilter.
            filter_descr = "formula pattern matches " + formula_like_str;
         }
         if (filter.length() > 0)
         {   
            filter = filter.substring(4);
            // With "within result" checked, each search takes the next level (3, then 4, and so
            // on) on top of the earlier filters; otherwise it replaces level 2.
            if (gid_inresult_ck.isSelected()) 
            {
               nextFilterLevel ++;
               resultSpd.setFilter(nextFilterLevel, filter, filter_descr);
            }
            else
            {
               resultSpd.setFilter(2, filter, filter_descr);
            }      
            System.out.println("$$$ $$$ filter = " + filter);
            resultSpd.launchQuery();
            // The matching assay columns are shown and the other assay groups hidden, after the
            // query has been launched.
            if ( ! assay_type.equals("--Select--"))
            {
               setAssayColOnTable(assay_type, hiddenColMap, resultSpd);
            }      
            
            resultSpd.revalidate();
            resultSpd.repaint();
         }      
      }     
      else if (action.endsWith("_Library"))
      {
      }
      else if (action.equals("TableToPathway"))
      {
       // Collects the CAS column values of the result table and passes them, with the pathway
       // connection string, to a new CompoundPathwayMap.
       ArrayList cas_list = Utils.getListFromTableByCol("CAS", allColMap, resultSpd);          
         if (cas_list != null && cas_list.size() > 0)
         {
            String [] cas = new String[cas_list.size()];
            for (int i = 0; i < cas_list.size(); i++)
            {
               cas[i] = cas_list.get(i).toString();
            }  
            CompoundPathwayMap cpmap = new CompoundPathwayMap(cas, pathwayConnStr);
            return;
         }
      }
      else if (action.equals("ExportTable"))
      {
         // Export is handed to the table, which prompts the user for the output file.
         resultSpd.promptExportToFile();
         return;
      }
      
      else if (action.equals("CustomizeTable"))
      {
         // Both maps are passed, so the dialog can show every column and check the ones that are
         // visible.
         customizeTable(allColMap, hiddenColMap, resultSpd);  
      }
      else if (action.equals("MoreGo"))
      { 
         // no action for MoreGo
      }
      else if (action.equals("LinkGo"))
      {
         // The placeholder "Select one --" matches no link label, so openWebLink ends with a null
         // URL and openExplore shows its "No Link" message.
         String s = linkCombo.getSelectedItem().toString();
         openWebLink(s, allColMap, resultSpd, "CAS");
      }
   }
   
   /**
    * Filters the table to rows whose CAS value is in the given set, loading every row in one page.
    * Sets of more than 1000 values go through a scratch table, because Oracle allows at most 1000
    * expressions in an IN list; smaller sets are inlined. Only the COMPOUND_CAS key sets a filter.
    */
   protected void doSearch(String search_key, java.util.Set search_set)
   {
      String sql = "";
      String description = search_key + " in list of " + search_set.size() + " alternatives";     
      try
      {    
         
         Connection conn = connHandler.getConnection();
         conn.setAutoCommit(false);
         resultSpd.getConnectAbility().setPermanentConnection(conn);  
         // An unlimited page size loads the whole result at once, so row-based checks such as
         // getMissingList see every matching row.
         resultSpd.setPageSize(Integer.MAX_VALUE);         
         searchKey = search_key; 
         String in_list = "";         
         if (search_set.size() > 1000)
         {
            conn.commit();
            String tmp_table = at_schema + ".SCRATCH_CHAR_GENEIDS"; 
            Utils.insertIntoTempTable(tmp_table, search_set, conn);
            in_list = " select geneid from " + tmp_table;         
         }
         else
         {
            in_list = Utils.getInSql("'", search_set );
         }         
         String filter = "";         
         if (search_key.equals("COMPOUND_CAS"))
         {
            // The searched set is written back into the ID box, so the user can see what was
            // searched.
            cmpPostArea.setText(Utils.getStringFromSet("; ", search_set));   
            filter = " c.CAS in (" + in_list + ") ";
            resultSpd.setFilter(2, filter, "compound_cas list " + search_set.size());         
            resultSpd.launchQuery(); 
         }    
      }
      catch (SQLException sqle)
      {
         System.out.println(sqle.getMessage());
      }
   }  
   
   /**
    * Shows a three-column grid of check boxes, one for each header in all_map, checked when that
    * column is not hidden. On OK, checked hidden columns are added back and dropped from the
    * hidden map, and unchecked visible columns are hidden. Cancel, or a null map, leaves the table
    * as it is.
    */
   private void customizeTable(Map<String, TableColumn> all_map, Map<String, TableColumn> hide_map, TableEdit te)
   {
      if (all_map != null && hide_map != null)
      {
         ArrayList listFieldCk = new ArrayList(20);
         JPanel fields_panel = new JPanel();
         fields_panel.setLayout(new GridLayout(0, 3));
         Iterator it = all_map.keySet().iterator();
         while (it.hasNext())
         {
            String key = it.next().toString();          
            // Any prefix up to the first dot is cut off; for example, "c.NAME" becomes "NAME",
            // which is how the hidden map keys its entries.
            int ix = key.indexOf('.');
            if (ix != -1)
            {
               key = key.substring(ix+1);
            }
            JCheckBox ch = new JCheckBox(key); 
            ch.setActionCommand(key);
            if ( ! hide_map.containsKey(key))
            {
               ch.setSelected(true);                    
            }
            listFieldCk.add(ch);                 
            fields_panel.add(ch);               
         }          
         int answer = javax.swing.JOptionPane.showConfirmDialog(inframe, fields_panel, "Select fields for display",
                      JOptionPane.OK_CANCEL_OPTION);                       
         // Only OK applies the choices; closing or cancelling the dialog changes nothing.
         if (answer == JOptionPane.OK_OPTION && listFieldCk.size() > 0)
         {
            it = listFieldCk.iterator();
            while (it.hasNext())
            { 
               JCheckBox jc = (JCheckBox)it.next();
               String jcname = jc.getText();
               if (jc.isSelected())
               {                              
                  // Only columns stored in the hidden map can be added back, because the
                  // TableColumn object is needed for addColumn.
                  TableColumn tc =  (TableColumn) hide_map.get(jcname);
                  if (tc != null)
                  {               
                     te.addColumn(tc);
                     hide_map.remove(jcname);
                  }                  
               }
               else if ( ! hide_map.containsKey(jcname)) 
               {
                  hideColumn(hide_map, jcname, te);
               }               
            } // end while                           
            te.revalidate();
            te.repaint();               
         }
      }
      else
      {
         System.out.println("map is null");
      }          
   }    
   
   /**
    * Shows the column group of the chosen assay and hides the other three groups. A name that
    * matches no prefix changes no columns but still refreshes the table.
    */
   protected void setAssayColOnTable(String assay_name, Map<String, TableColumn> hide_map, TableEdit te)
   {
      if (assay_name.startsWith("AR"))      
      {
         showColumns(TOX_AR_COL, hide_map, te);
         hideColumns(TOX_ER_COL, hide_map, te);
         hideColumns(TOX_FHM_COL, hide_map, te);
         hideColumns(TOX_CPDB_COL, hide_map, te);
      }
      else if (assay_name.startsWith("ER"))
      {
         showColumns( TOX_ER_COL, hide_map, te);
         hideColumns(TOX_AR_COL, hide_map, te);
         hideColumns(TOX_FHM_COL, hide_map, te);
         hideColumns(TOX_CPDB_COL, hide_map, te);
      }
      else if (assay_name.startsWith("FHM"))
      {
         showColumns(TOX_FHM_COL, hide_map, te);
         hideColumns(TOX_AR_COL, hide_map, te);
         hideColumns(TOX_ER_COL, hide_map, te);
         hideColumns(TOX_CPDB_COL, hide_map, te);
      }
      else if (assay_name.startsWith("CPDB"))
      {
         showColumns(TOX_CPDB_COL, hide_map, te);      
         hideColumns(TOX_AR_COL, hide_map, te);
         hideColumns(TOX_ER_COL, hide_map, te);
         hideColumns(TOX_FHM_COL, hide_map, te);
      }  
      te.revalidate();
      te.repaint();      
   }
   
   /**
    * Adds back each named column found in the hidden map and removes it from the map; names that
    * are not hidden are skipped.
    */
   protected void showColumns(String [] cols, Map<String, TableColumn> hide_map, TableEdit te)
   {  
      for (int i = 0; i < cols.length; i++)
      {      
         TableColumn tc =  (TableColumn) hide_map.get(cols[i]);
         if (tc != null)
         {               
            te.addColumn(tc);
            hide_map.remove(cols[i]);
         }     
      } 
   }
   
   /**
    * Hides each named column; hideColumn skips names that are already hidden or not present on the
    * table.
    */
   protected void hideColumns(String [] cols, Map<String, TableColumn> hide_map, TableEdit te)
   {
      for (int i = 0; i < cols.length; i++)
      {
         hideColumn(hide_map, cols[i], te);
      }  
   }  
   
   /**
    * Clears every filter level the model reports, from 0 up to the count minus one; levels that
    * are already null are left alone.
    */
   protected void clearAllFilters()
   {
      DatabaseTableModel dbmodel = resultSpd.getModel();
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
    * Lists the given IDs one per line in a read-only, 400 by 400 scrolling dialog.
    */
   protected void showMissingReport(ArrayList al)
   {
      JTextArea missArea = new JTextArea();
      missArea.setEditable(false);
      missArea.setLineWrap(false);
      Iterator it = al.iterator();
      while (it.hasNext())
      {
         String s = (String)it.next();
         missArea.append(s);
         missArea.append("\n");
      }
      JScrollPane scrollPane = new JScrollPane(missArea);
      scrollPane.setPreferredSize(new Dimension(400, 400));
      javax.swing.JOptionPane.showMessageDialog(inframe, scrollPane, "Missing Report", javax.swing.JOptionPane.PLAIN_MESSAGE);      
   }
   
   /**
    * Builds a one-line summary; for example, [A, B] gives the count 2, a "<DT>" marker, the text "
    * Missing list of search ids:" and then "A; B; ". A null or empty list returns two spaces.
    */
   protected String getMissingMessage(ArrayList al)
   {
      if (al != null && al.size() > 0)
      {
         StringBuilder msg = new StringBuilder(100);
         msg.append( new StringBuilder(" Missing number : " ).append(al.size() ).append("; <DT>   ").toString());      
         msg.append( " Missing list of search ids:" );
         Iterator it = al.iterator();
         while (it.hasNext())
         {
            String s = (String)it.next();
            msg.append(s);
            msg.append("; ");
         }
         return msg.toString();
      }
      return "  ";
   }
   

    /* Hide the given column and store its table column object for later retrieval.  
     * Also makes sure that the QBE and insert row cells in the 
     * column (if there are any) are empty.
     */
    public void hideColumn(Map<String, TableColumn> map, String col_name, TableEdit te)
    {          
        // Returning early when the name is already hidden keeps the first stored TableColumn and
        // avoids removing the column twice.
        if (map.containsKey(col_name))
        {
            return;
        }
        
        // get jtable column index of column with this name
        int vcix = te.getColumnIndex(col_name);
        // -1 means no visible column has this header, for example when it is already hidden or was
        // not selected by the SQL.
        if (vcix != -1) 
        {  
            // clear column selection
            ListSelectionModel colSelModel = te.getColumnModel().getSelectionModel();
            // Column selection is cleared before the column is removed from the column model.
            colSelModel.setSelectionInterval(-1, -1); 
            
            // store column object in hash map for later retrieval
            TableColumn tab_col = te.getColumnModel().getColumn(vcix);
            // The TableColumn is stored before removal, so showColumns and customizeTable can add
            // the same object back later.
            map.put(col_name, tab_col);           
                                
            // remove column's contents from QBE row, if there is one
            int fq_ix = te.getFirstQbeRowIndex();       
            if (fq_ix != -1)
            {
                // QBE rows are contiguous from the first QBE index; the loop stops at the first
                // row that is not a QBE row.
                for (int rix = fq_ix; te.isQbeRow(rix); rix++)
                {
                    te.setValueAt(null, rix, vcix);
                }
            }
                
            // remove column's contents from data entry row, if there is one
            int fi_ix = te.getFirstInsertRowIndex();
            if (fi_ix != -1)
            {
               // Insert rows run from the first to the last insert index, and each row's cell in
               // this column is set to null.
               for (int rix = fi_ix; rix <= te.getLastInsertRowIndex(); rix++)
               {
               te.setValueAt(null, rix, vcix);
               }
            }
                
            // hide the column
            te.removeColumn(tab_col); 
        }      
    }  
      
   /**
    * Opens a web page for the compound in the selected row, keyed by the first token of its
    * col_name cell, URL-encoded. The link label chooses the URL by prefix, and some labels need a
    * value longer than one character. With more than one row selected it prompts and returns; with
    * no value in the cell it reports that no CAS number was found.
    */
   public static void openWebLink(String cmd, Map<String, TableColumn> all_map, TableEdit te, String col_name)
   {
      String url = null;
      String sql = "";
      java.sql.Statement st = null;
      int r_ix = -1;  
      int [] sel_ix =  te.getSelectedRows();
      // With more than one selected row, only a prompt is shown, and no link is opened.
      if (sel_ix.length > 1)
      {
         JOptionPane.showMessageDialog(te, "Please select one data record" );        
         return;
      }
      else
      {
         r_ix = te.getSelectedRow();  
      }  
      if (r_ix == -1 || te.isQbeRow(r_ix) || te.isInsertRow(r_ix) )
      {
         JOptionPane.showMessageDialog(te, "Please select one data record", "Select Record", JOptionPane.ERROR_MESSAGE);         
      }
      String cas = null;
      // getSelectedCmp reads the cell through allColMap by model index, so this works even when
      // the column is hidden.
      cas = getSelectedCmp(col_name, r_ix, all_map, te);
      if (cas != null && cas.length() >= 1)
      {
         String cas_param = encodeParam(cas);
         String new_cas = cas.replaceAll("-", "");
         int mlen = 9 - (new_cas).length();
         if (mlen > 0)
         {
            String pre = "";
            for (int i = 0; i < mlen; i++)
            {
               pre = pre + "0";               
            }            
            new_cas = pre + new_cas;
         }       
         if (cmd.startsWith("Toxnet") )
         {
            url = "http://toxnet.nlm.nih.gov/";
         }
         else if (cmd.startsWith("Cactus") )
         {
            // With a one-character value this branch leaves the URL null, and openExplore then
            // shows the "No Link" message.
            if (cas != null && cas.length() > 1)
            {
               url = "http://cactus.nci.nih.gov/cgi-bin/nci2.tcl?op1=cas&data1=" + cas_param + "&output=table&nomsg=1";
            }
         }
         else if (cmd.startsWith("NCI DTP") )
         {            
            if (cas != null && cas.length() > 1)
            {
               url = "http://dtp.nci.nih.gov/dtpstandard/servlet/dwindex?searchtype=CAS&chemnameboolean=and&outputformat=html&searchlist=" 
               + cas_param + "&Submit=Submit";
            }
         }      
         else if (cmd.startsWith("Chem Finder") )
         {
            url = "http://www.chemfinder.com/chembiofinder/Forms/Search/ContentArea/ChemBioVizSearch.aspx?FormGroupId=8&AppName=CHEMBIOFINDER&AllowFullSearch=true&KeepRecordCountSynchronized=false&SearchCriteriaId=4&SearchCriteriaValue="
            + cas_param;
         }
         else if (cmd.startsWith("Chem3D") )
         {
            if (cas != null && cas.length() > 1)
            {
               url = "http://chemfinder.cambridgesoft.com/3d.asp?mol_rel_id=" + cas_param;               
            }
         }
         else if (cmd.startsWith("ChemACX") )
         {
            url = "http://www.cambridgesoft.com/databases/login/?serviceid=10";
         }
         else if (cmd.startsWith("ChemIDplus") )
         {
            if (cas != null && cas.length() > 1)
            {
               url = "http://chem2.sis.nlm.nih.gov/chemidplus/direct.jsp?regno=" + cas_param;
            }
            else
            { 
               url = "http://chem.sis.nlm.nih.gov/chemidplus/chemidlite.jsp";
            }
         }
         else if (cmd.startsWith("Chem Web") )
         {
            url = "http://chemweb.com/";
         }
         // A URL still null here, from an unmatched label or a too-short value, is reported by
         // openExplore.
         openExplore(url);
         return;
      }
      javax.swing.JOptionPane.showMessageDialog(te, "No cas number for selected record");         
   } 

   /**
    * URL-encodes the value in UTF-8; for example, "a b" becomes "a+b". Java requires UTF-8
    * support, so the checked exception is only rethrown as an IllegalStateException.
    */
   private static String encodeParam(String value)
   {
      try
      {
         return java.net.URLEncoder.encode(value, "UTF-8");
      }
      catch (java.io.UnsupportedEncodingException e)
      {
         throw new IllegalStateException(e);
      }
   }
   
   /**
    * Opens the URL through JNLP when useJNLP is set; otherwise it runs a command that starts a
    * browser with the quoted URL. A null URL shows a "No Link" dialog, and failures are only
    * printed.
    */
   public static void openExplore(String url)
   {
      if ( url != null)
      {         
         if (useJNLP) {
             try {
                 BasicService bs=(BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
                 java.net.URL _url = new java.net.URL(url);
                 bs.showDocument(_url);
             } catch (UnavailableServiceException ue) {
                 System.err.println("JNLP URL opening service not available: " + ue.getMessage());
             }
             catch (java.net.MalformedURLException ue2) {
                 System.err.println("Bad URL: " + ue2.getMessage());
             }
         } else {
             String osName = System.getProperty("os.name");
             String opencmd;
             // Replacing double quotes with %22 keeps the URL inside the quoted command argument.
             String quoted_url = url.replace("\"", "%22");
             // OS names without a '9' get the "cmd /c start" form; names containing '9' use a bare
             // "start" command.
             if (osName.indexOf('9') == -1)
             {
                opencmd = "cmd /c start iexplore \""+ quoted_url + "\"";
             }
             else
             {
                opencmd = "start iexplore \""+ quoted_url + "\"";
             }
         
             try 
             {
                Runtime.getRuntime().exec(opencmd);
             }
             catch(IOException exc) 
             {
                 exc.printStackTrace();
             }
         }
     }
     else
     {
            javax.swing.JOptionPane.showMessageDialog(null, "No link is associated with this compound", "No Link", JOptionPane.INFORMATION_MESSAGE); 
     }
  }  
  
  /**
   * Returns the selected row's value in the tb_col column, cut down by Utils.getFirstToken with
   * the delimiters space, colon, semicolon, tab and newline. If r_ix is -1, the current selection
   * is used. A non-data row shows an error and returns null; a missing column or null cell returns
   * null with no dialog.
   */
  public static String getSelectedCmp(String tb_col, int r_ix, Map<String, TableColumn> all_map, TableEdit te)
  {
     if (r_ix == -1)
     {
         r_ix = te.getSelectedRow();
     }
     if (r_ix != -1 && ( ! te.isQbeRow(r_ix)) && (! te.isInsertRow(r_ix)) ) // ensure what's returned is data
     {         
        String cmp = null;
        TableColumn tc = (TableColumn)all_map.get(tb_col);
        if ( tc != null )
        {
           Object cmp_o = te.getModel().getValueAt(r_ix, tc.getModelIndex());
           if ( cmp_o != null )
           {
              cmp = cmp_o.toString();
              cmp = Utils.getFirstToken(cmp, " :;\t\n");            
           }
        }
        return cmp;         
     } 
     JOptionPane.showMessageDialog(te, "Please select one data record", "Select Record", JOptionPane.ERROR_MESSAGE);       
     return null;  
  }  

   /**
    * Builds an IN condition on "l." plus the key, quoting each value unless the key contains
    * LOCUSID. For example, ["a", "b"] on CAS gives "l.CAS IN ( 'a', 'b')". Lists of 1000 or more
    * are split into IN groups of at most 1000, joined by OR and wrapped in parentheses. A null or
    * empty list returns null.
    */
   protected String getWhereSql(String key, List al)  
   {     
      if (al == null  || al.size() < 1)
      {
         return null;
      }
      
      int list_limit = 1000;      
      String wheresql = "";
      String quote = "'";
      if (key.indexOf("LOCUSID") != -1)
      {
         quote = "";
      }
      
      key = "l." + key;
      
      StringBuilder idbuff = new StringBuilder(2000);
      int len = al.size();
      if ( len < list_limit ) // max number
      {
         Iterator it = al.iterator();
         while ( it.hasNext() )
         {
            String s = (String)it.next();
            idbuff.append(", ");
            idbuff.append(quote);
            idbuff.append(s);
            idbuff.append(quote);
         }
         wheresql = idbuff.toString();
         if ( wheresql.length() > 0 )
         {
            // Every value was added with a leading ", ", so dropping the first character leaves a
            // leading space before the first value.
            wheresql = wheresql.substring(1);
         }
         wheresql =  key + " IN (" + wheresql + ")" ;  
         return wheresql;
      }
      // contruct a loop  query  
      String [] idarray = new String [len];
      Iterator it = al.iterator();
      int ix = 0;
      while ( it.hasNext() )
      {      
         String s = (String)it.next();
         idarray[ix] = s;
         ix++;        
      }   
      int innum;
      // The group count rounds up; for example, 2500 values give 3 groups, and exactly 1000 values
      // give 1 group.
      if ( len % list_limit == 0 )
      {
         innum = len/list_limit;
      }
      else
      {
         innum = len/list_limit + 1;
      }   
      int k = -1;
      int to = 1;  
      int kend;
      for ( int j = 0; j <= innum - to; j++  )
      {
         if ( j == 0 )
         {
            idbuff.append(" " + key + " IN (");
         }
         else
         {
            idbuff.append(" OR " + key + " IN (");
         }
         kend = (j + 1)* list_limit;
         if ( j == innum - to)
         {
            // The last group ends at the remainder; with 2500 values, group 2 covers indices 2000
            // to 2499, so kend is 2500.
            kend = len % list_limit == 0 ? kend : j*list_limit + len%list_limit;
         }
         for ( k = j*list_limit; k < kend; k++ )
         {
            if ( k == j*list_limit)
            { 
               idbuff.append(quote);
               idbuff.append(idarray[k]);
               idbuff.append(quote);
            }
            else
            {
               idbuff.append(", ");
               idbuff.append(quote);
               idbuff.append(idarray[k]);
               idbuff.append(quote);
            }
         }
         idbuff.append(")");
      }
      wheresql = idbuff.toString();
      wheresql = "(" +wheresql + ")";
      return wheresql;
    }    
    
    
   /**
    * Starts the standalone toxicant library viewer. args[0] goes to the connection handler;
    * args[1] through args[8] are connection strings, service URLs, a shared location and a table
    * name, where "none" stands for null. An optional tenth argument is either "tmp_conns_only" or
    * a title. A failure during setup shows an error dialog, and the splash window is closed in
    * every case.
    */
   public static void main(String [] args) 
   {
      Window splash_win;      
      // The splash window stays up until the viewer is built or setup fails, and is disposed at
      // the end.
      splash_win = Utils.showModelessMessageWindow (null, "Starting NCTR Liver Carcinogenicity Database (nctrlcdb) ...");
      int arg_ix = 1;
      
      // Database Connection Strings
      connStr = args[arg_ix++];
      pathwayConnStr = args[arg_ix++];
      String metabConnStr = args[arg_ix++];
      if (metabConnStr.equalsIgnoreCase("none")) metabConnStr = null;
      
      // PathArt URL
      String pathartServerURL = args[arg_ix++];
      if (pathartServerURL.equalsIgnoreCase("none")) pathartServerURL = null;
      
      // Shared biocontainer location
      String sharedBioCLocation = args[arg_ix++];
      if (sharedBioCLocation.equalsIgnoreCase("none")) sharedBioCLocation = null;
            
      // KeyMolNet URL
      String keyMolNetServerURL = args[arg_ix++];
      if (keyMolNetServerURL.equalsIgnoreCase("none")) keyMolNetServerURL = null;
      
      // IPA URL
      String ipaURL = args[arg_ix++];
      if (ipaURL.equalsIgnoreCase("none")) ipaURL = null;
      
      // Table name for user directory
      String userDirTableName = args[arg_ix++];
      if (userDirTableName.equalsIgnoreCase("none")) userDirTableName = null;
      
      String title = "NCTR Liver Carcinogenicity Database (nctrlcdb)";
      
      if (args.length > arg_ix) {
	   String arg = args[arg_ix++];
	   // "tmp_conns_only" switches on temporary connections; any other value there turns them off
	   // and is taken as the title.
	   if (arg.equals("tmp_conns_only"))
	   {
	      useTemporaryConnectionsOnly = true;
	   }
	   else
	   {
	      useTemporaryConnectionsOnly = false;
	      title = arg;
	   }
      }

      try
      {
         // Both shared connections are opened before the handler is built; a failure on either one
         // goes to the catch block below.
         Connection sharedConn = getNewConnection(connStr);
         Connection sharedPathwayConn = getNewPathwayConnection(pathwayConnStr);
         ConnectionHandler conn_handler = new ConnectionHandler(
               sharedConn, sharedPathwayConn, null, args[0], connStr, 
               pathwayConnStr, null, 
               pathartServerURL, userDirTableName,
               useTemporaryConnectionsOnly,
	       useTemporaryConnectionsOnly);

         // main always opens the toxicant library in stand-alone mode with the default close
         // behaviour.
         new ToxPredLibTableAction(true, conn_handler, TOXICANT_LIB);         
      }
      catch (Exception e)
      {
         javax.swing.JOptionPane.showMessageDialog(null, "Sql loading error " + e.getMessage(), "SQL Error", 
                        JOptionPane.INFORMATION_MESSAGE);        
         e.printStackTrace();         
      }
      splash_win.dispose();
   }
   
   /**
    * Opens a connection from the JDBC URL. For an Oracle connection it sets a default prefetch of
    * 500 rows and runs one PL/SQL block of session settings: a period as the decimal mark and a
    * comma as the group separator, plus the group-by setting.
    */
   public static Connection getNewConnection(String _connStr) throws SQLException 
   {
      System.out.println("Connection String:" + _connStr);
      Connection conn = java.sql.DriverManager.getConnection(_connStr);

      if (conn instanceof oracle.jdbc.OracleConnection)
      {
         ((oracle.jdbc.OracleConnection)conn).setDefaultRowPrefetch(500);
         
         Statement stmt = null;
         try {
             stmt = conn.createStatement();
             // Session settings: numeric format and disabling group-by hash aggregation.
             stmt.executeUpdate("begin execute immediate 'ALTER SESSION SET NLS_NUMERIC_CHARACTERS = ''.,'''; execute immediate 'ALTER SESSION SET \"_gby_hash_aggregation_enabled\" = FALSE'; end;");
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
    * Opens the pathway database connection with the same 500-row prefetch for Oracle, but without
    * changing any session settings.
    */
   public static Connection getNewPathwayConnection(String _pathwayConnStr) throws SQLException 
   {
      System.out.println("Connection String:" + _pathwayConnStr);
      Connection conn = java.sql.DriverManager.getConnection(_pathwayConnStr);
      if (conn instanceof oracle.jdbc.OracleConnection)
      {
         ((oracle.jdbc.OracleConnection)conn).setDefaultRowPrefetch(500);
      }
      return conn;
   }
}
