/*
 * Swing front end that takes a list of gene or protein identifiers, runs a background
 * searchGeneOntologyData job against the GO database, and shows the result as a GO term tree with
 * side gene tables, a p-value path plot and a pruned tree. Each search entry point resets the lazy
 * tab flags, disposes the previous job and tree, and starts a new job whose completion event
 * reaches threadActionListener, which calls updateGoTree to rebuild the tabs. Other tabs fill on
 * first selection through myChangeListener. Tree searches rewrite node labels and collect
 * TreePaths in rowList for expandTree, and every query shares the single atConn connection.
 */
package NCTR.compchem.geneontology;
import NCTR.tablelib.ExcelAdapter;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.compchem.LibraryConnection;
import NCTR.compchem.LibraryHelper;
import NCTR.compchem.geneontology.DAL.Constant;
import NCTR.compchem.geneontology.DAL.TempTable;
import NCTR.compchem.geneontology.view.GeneTableView;
import NCTR.tablelib.TableSorter;
import NCTR.tablelib.newSetTable;
import NCTR.util.Pair;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import oracle.jdbc.OracleConnection;

import org.jfree.chart.ChartPanel;

/**
 * The frame is both view and controller: listeners are inner classes that read and write its
 * fields directly, so the fields below are shared state carried from one search to the next.
 * WindowListener is implemented only to catch windowClosing, which stops the keep-alive thread;
 * the other window callbacks are empty.
 */
public class createGeneOntologyInterface extends JFrame implements WindowListener{
    /**
     * Launch switches read once from system properties when the class loads, so changing a
     * property later has no effect. With libdataupd equal to "true" (any case),
     * setLibDataUpdProfile applies the dbprefix value, default "UPD", as the DatabaseConnection
     * object-name prefix; otherwise the prefix is the empty string.
     */
    public static final String GOFFA_LIB_DATA_UPDATING_KEY = "jnlp.goffa.libdataupd";
    public static String GOFFA_LIB_DATA_UPD = System.getProperty(GOFFA_LIB_DATA_UPDATING_KEY, "false");
    public static final String GOFFA_STANDALONE_APP_KEY = "jnlp.goffa.standalone";
    public static String GOFFA_STANDALONE_APP = System.getProperty(GOFFA_STANDALONE_APP_KEY, "true");
    public static final String GOFFA_LIB_UPD_DB_PREFIX_KEY = "jnlp.goffa.dbprefix";
    public static String GOFFA_LIB_UPD_DB_PREFIX = System.getProperty(GOFFA_LIB_UPD_DB_PREFIX_KEY, "UPD");

    boolean isWindowsClosing = false;
    /**
     * findBottomClusterTerm stops descending at any node whose getCount() is at most this value.
     */
    int MINIMUMNODE=5;
    double MINPERCENT=0.01;

    String[] proteins;
    String genome="Human";
    String ipigenome = "Human";
    int foundProtens;
    String directory=null;

    double CUTOFF=0.05;

    JTree goTree;

    /**
     * Maps each EntrezGeneID, as a string, to "1" for a fold at or above the threshold, "0" below
     * it, or "N"; foldList holds the same flags as ints in input order. Only the fold-change
     * constructor builds them. The tree Clear button and Ctrl+V in the input area set FOLDSET to
     * null, which turns off the coloured name column in build_GeneSideTable.
     */
    HashMap FOLDSET=null;
    int[] foldList = null;
    HashMap LOCUSNAME=null;
    final int INSET=50;
    /**
     * 1 while the "Offical name only" box is ticked, 2 otherwise; gene-name searches hand it to
     * the job, except that a chosen array type makes doSearch pass 2 instead.
     */
    int OFFICIAL=1;
    /**
     * Divider positions set by buildupFrame from the screen width: BIGDIVIDE is the width of the
     * left input panel and DIVIDE the tree area's width inside the right split pane.
     */
    int DIVIDE;
    int BIGDIVIDE;
    /**
     * The sentinel "Don't know array type" means no array platform is chosen. Code tests it with
     * startsWith("Don't"), and some paths replace it with null, so null and the sentinel mean the
     * same thing everywhere.
     */
    String ARRAY_TYPE="Don't know array type";
    String ARRAYSELECTED="arraytype";

    JTextField searchInput;
    JPanel scrollTabPane;
    JPopupMenu POPUPMENU=new JPopupMenu();
    ActionListener threadDone= new threadActionListener();
    JTextArea proteinTextArea= new JTextArea();
    String[] arrayGenome={"Human","Mouse","Rat","LocusAll"};

    Vector dataForTerm,dataForTerm_BP,dataForTerm_CC,dataForTerm_MF;
    Vector dataForGene_BP,dataForGene_MF,dataForGene_CC;
    JTabbedPane tabPane;
    ArrayList keepTreePath;
    JCheckBox rbuttonSyno,rbuttonOfficial;
    ArrayList rowList=new ArrayList();
    /**
     * Lazy-build flags: TABONE (Terms), TABGRAPH (GO Path) and TABTREE (Prune) turn true once a
     * tab is built, CALCULATEFOR2TABLE once the tree's terms are posted to the temp table,
     * CALCULATE once node coordinates exist. Every search resets them so each tab is rebuilt for
     * the new tree on its first visit. TABTWO true keeps the Genes tab out of updateFrame.
     */
    boolean TABONE=false,//init the tab panel 1
            CALCULATEFOR2TABLE=false,
            TABTWO=true,
            TABGRAPH=false,
            TABTREE=false,
            CALCULATE=false;

    /**
     * Set by buildupFrame, so it refers to the most recently built window; getProgressDialog and
     * isSchemaVersionAtLeast reach the frame through it and need it to be non-null.
     */
    protected static createGeneOntologyInterface GOFrame;
    int TOPTEN=10;


    int ARRAY_ID=-1;
    /**
     * Filled by getArrayType: ARRAYIDMAP maps an array type name to its id, ARRAYORGANISMMAP maps
     * that id, as a string, to the type's category, which searches pass on as ARRAY_ORGANISM.
     * Neither map is ever cleared, so reloads only add or overwrite entries.
     */
    HashMap ARRAYIDMAP=new HashMap();
    HashMap ARRAYORGANISMMAP=new HashMap();
    String ARRAY_ORGANISM=null;

    JSplitPane SplitPane;
    JScrollPane scrollTable;
    JScrollPane scrollTree,
                scrollTreeContainer;

    JScrollPane scrollALLTERM_MF,
                    scrollALLTERM_BP,
                    scrollALLTERM_CC,
                scrollALLGENE_BP,
                    scrollALLGENE_MF,
                    scrollALLGENE_CC,
                    scrollALLGENE,
                    scrollTREECLUSTER,
                    scrollPPlot;
    animatedButton searchButton;
    /**
     * RADIO_SELECTION is the tree search mode 1-6 chosen under the tree; INPUT_SELECTION is the
     * input identifier type, 11 GenBankAcc up to 16 IPI, set by radioListenerSel and by the
     * constructors.
     */
    int RADIO_SELECTION=1;
    int INPUT_SELECTION=15;
    String STR_INPUT_SELECTION="Gene Name";
    searchGeneOntologyData searchGO=null;
    String connection;
    String arrayconn;
    int ORIGINALELEN;
    ArrayList LINKLIST=new ArrayList();
    ArrayList LINKLIST2=new ArrayList();
    JLabel mylabel;
    JComboBox comboBox;
    JPanel pgenome,ipipgenome;
    JTextField statusBar;

    /**
     * isWHOLE_GOTREE is true while a full species tree from the Human/Mouse/Rat buttons is shown;
     * it changes node labels, gene queries and which search modes are allowed. isIPISearch sends
     * tree clicks to the IPI tables.
     */
    boolean isWHOLE_GOTREE=false,
                isIPISearch=false;

    /**
     * One connection for the whole frame, opened lazily with auto-commit off and reused by every
     * query and GeneTableView; the keep-alive thread closes it once the window is closing.
     */
    Connection atConn=null;
    /**
     * Row prefetch given to Oracle connections, so large result sets arrive in batches of 5000
     * rows instead of the driver default.
     */
    int DEFAULT_FETCH_SIZE = 5000;
    protected BigDecimal schemaVersion;

    /**
     * False for whole-tree loads and after a cancel; updateFrame then leaves out the GO Path and
     * GO Tree Prune tabs, which rely on per-term p-values.
     */
    private boolean TABGRAPH_VISIBLE = true;
    private boolean TABTREE_VISIBLE = true;
    private int TAX_ID = 0;
    private GeneTableView gv =null;

    private ProgressDialog prog_dlg;

    /**
     * idGreen is 1, 2 or 3 for the Human, Mouse or Rat full-tree button currently painted green, 0
     * for none; buttonColor is the normal background captured in buildupFrame so each new search
     * can restore it.
     */
    Color buttonColor = null;
    int idGreen = 0;
    JButton[] buttonFull = {new JButton("Human"), new JButton("Mouse"), new JButton("Rat")};

    /**
     * Runs a search on text identifiers such as gene names. It releases the previous job, leaves
     * whole-tree mode, restores any green species button, resets the tab flags and starts the
     * button animation. When ARRAY_TYPE holds a real array name, genome becomes "arraytype",
     * ARRAY_ORGANISM is looked up through ARRAY_ID and the job gets OFFICIAL fixed at 2; otherwise
     * the sentinel is replaced by null and the user's OFFICIAL choice is passed. The old tree is
     * disposed before the job starts.
     */
    void doSearch(String[] input) {
        disposeSearchGO();
        isWHOLE_GOTREE = false;
        if(idGreen>0) {
            buttonFull[idGreen-1].setBackground(buttonColor);
            idGreen = 0;
        }
        isIPISearch = false;
        TABGRAPH_VISIBLE = true;
        TABTREE_VISIBLE = true;
        TABONE=false;TABTWO=true;TABGRAPH=false;TABTREE=false;CALCULATE=false;CALCULATEFOR2TABLE=false;

        searchButton.start();
        // Number of submitted entries, blank lines already removed by getInputData; updateGoTree
        // shows it beside the found total.
        ORIGINALELEN=input.length;

        if(ARRAY_TYPE != null) {
            if(!ARRAY_TYPE.startsWith("Don't")) {
                genome="arraytype";
            } else {
                ARRAY_TYPE=null;
            }
        }
        // This test sees ARRAY_TYPE after the sentinel was replaced by null, so the organism
        // lookup runs only for a real array name.
        if((ARRAY_TYPE != null) && (!ARRAY_TYPE.startsWith("Don't"))) {
            ARRAY_ORGANISM=(String)ARRAYORGANISMMAP.get(String.valueOf(ARRAY_ID));
        }

        if(ARRAY_TYPE != null) {
            searchGO=new searchGeneOntologyData(input,atConn,connection,arrayconn,INPUT_SELECTION,genome,ARRAY_TYPE,2,ARRAY_ID,ARRAY_ORGANISM);
        } else {
            searchGO=new searchGeneOntologyData(input,atConn,connection,arrayconn,INPUT_SELECTION,genome,ARRAY_TYPE,OFFICIAL,ARRAY_ID,ARRAY_ORGANISM);
        }
        // The completion listener is attached before start() so it is in place before the job can
        // run.
        searchGO.addCompletionActionListener(threadDone);
        disposeGOTree();
        searchGO.start();
    }

    /**
     * IPI protein search with the same reset sequence as the other searches. It sets isIPISearch
     * so tree clicks query the IPI tables, clears ARRAY_ORGANISM, and passes ipigenome instead of
     * genome, with no array type or OFFICIAL flag.
     */
    void doSearchIPI(String[] input) {
        disposeSearchGO();
        isWHOLE_GOTREE = false;
        if(idGreen>0) {
            buttonFull[idGreen-1].setBackground(buttonColor);
            idGreen = 0;
        }
        isIPISearch=true;
        ARRAY_ORGANISM=null;
        TABGRAPH_VISIBLE = true;
        TABTREE_VISIBLE = true;
        TABONE=false;TABTWO=true;TABGRAPH=false;TABTREE=false;CALCULATE=false;CALCULATEFOR2TABLE=false;

        searchButton.start();
        ORIGINALELEN=input.length;

        searchGO=new searchGeneOntologyData(input,atConn,connection,arrayconn,INPUT_SELECTION,ipigenome);
        searchGO.addCompletionActionListener(threadDone);
        disposeGOTree();
        searchGO.start();
    }

    /**
     * Returns the frame's shared connection, opening it only while atConn is null, so later calls
     * with a different string still get the first connection. A new connection has auto-commit
     * off, which is why recordProgramLaunchAsync commits explicitly. On SQLException it prints the
     * trace and returns null, leaving atConn as it was. When the lower-cased string contains a
     * particular host fragment after position 0, each such call starts a keep-alive thread.
     */
    private Connection initDBConnection(String constr) {
        try {
            if (atConn == null) {
                atConn = DriverManager.getConnection(constr);
                atConn.setAutoCommit(false);
                System.out.println("DEFAULT_FETCH_SIZE=" + DEFAULT_FETCH_SIZE);
                // Oracle-specific setting; other JDBC drivers keep their own prefetch.
                if (atConn instanceof OracleConnection) {
                    ((OracleConnection) atConn).setDefaultRowPrefetch(DEFAULT_FETCH_SIZE);
                }
            }
            if(constr.toLowerCase().indexOf("dbhost.example")>0) pushConnectionAlive();

        } catch (SQLException ex) {
            System.err.println("Can not make the database connection");
            ex.printStackTrace();
            return null;
        }

        return atConn;
    }

    /**
     * Opens a fresh connection on every call, independent of atConn, with the same auto-commit and
     * prefetch settings; the caller owns it and must close it, as getSchemaVersion does. Returns
     * null on SQLException.
     */
    private Connection initDBConnectionAT(String constr) {
        Connection at_conn = null;
        try {
            at_conn = DriverManager.getConnection(constr);
            at_conn.setAutoCommit(false);
            if (at_conn instanceof OracleConnection) {
                ((OracleConnection) at_conn).setDefaultRowPrefetch(DEFAULT_FETCH_SIZE);
            }
            if(constr.toLowerCase().indexOf("dbhost.example")>0) pushConnectionAlive();
            return at_conn;
        } catch (SQLException ex) {
            System.err.println("Can not make the database connection");
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * EntrezGeneID search, optionally with up/down flags parallel to input, or null when there is
     * no fold data. genome defaults to "locusall"; a real array type switches it to "arraytype"
     * and resolves ARRAY_ORGANISM. TAX_ID from the taxonomy constructor is handed to the job once
     * and then reset to 0, so later searches from the Search button run without it. Unlike the
     * text variant, this one makes sure atConn is open before building the job.
     */
    void doSearch(int[] input, int[] _foldList) {
        disposeSearchGO();
        isWHOLE_GOTREE = false;
        if(idGreen>0) {
            buttonFull[idGreen-1].setBackground(buttonColor);
            idGreen = 0;
        }
        isIPISearch=false;
        TABGRAPH_VISIBLE = true;
        TABTREE_VISIBLE = true;
        TABONE=false;TABTWO=true;TABGRAPH=false;TABTREE=false;CALCULATE=false;CALCULATEFOR2TABLE=false;
        searchButton.start();
        ORIGINALELEN=input.length;

        genome = "locusall";
        ARRAY_ORGANISM=null;
        if(ARRAY_TYPE != null) {
            if(!ARRAY_TYPE.startsWith("Don't")) {
                genome="arraytype";
                ARRAY_ORGANISM=(String)ARRAYORGANISMMAP.get(String.valueOf(ARRAY_ID));
            } else {
                ARRAY_TYPE=null;
            }
        } else genome="locusall";

        atConn = initDBConnection(connection);
        searchGO=new searchGeneOntologyData(input,_foldList,atConn,connection,arrayconn,INPUT_SELECTION,genome,
                                            ARRAY_TYPE,OFFICIAL,ARRAY_ID,ARRAY_ORGANISM,TAX_ID,this);
        TAX_ID = 0;
        searchGO.addCompletionActionListener(threadDone);
        disposeGOTree();
        searchGO.start();
    }

    /**
     * Appends each entry on its own line without clearing earlier text. Constructors call it
     * before buildupFrame, which works because proteinTextArea is created with the field.
     */
    void fillTextArea(String[] mproteins) {
        for(int i=0;i<mproteins.length;i++) {
            proteinTextArea.append(mproteins[i]+"\n");
        }
    }

    void fillTextArea(int[] mproteins) {
        for(int i=0;i<mproteins.length;i++) {
            proteinTextArea.append(String.valueOf(mproteins[i])+"\n");
        }
    }

    /**
     * Start-up used by main. The name prefix is set first so every table name used by
     * buildupFrame's first query carries it. buildupFrame opens atConn inside getArrayType, so the
     * initDBConnection call here returns that same connection. Launch recording runs on its own
     * thread for every account except the developer names. With is_FDA true the full human tree
     * (tax id 9606) is loaded at once.
     */
    public createGeneOntologyInterface(String connection, String arrayconn,boolean is_FDA) {
        setLibDataUpdProfile();
        INPUT_SELECTION = 15;
        genome = "Human";

        this.connection=connection;
        this.arrayconn=arrayconn;

        buildupFrame();
        this.addWindowListener(this);

        atConn = initDBConnection(this.connection);
        if (!isUserGOFFADeveloper()) recordProgramLaunchAsync();

        if(is_FDA) doSearch(9606);
    }

    /**
     * Loads the complete GO tree of one species instead of an input list. 9606, 10090 and 10116
     * select Human, Mouse or Rat and paint the matching button green (idGreen 1-3); any other id
     * leaves genome and the buttons unchanged. Whole-tree results have no p-values, so GO Path and
     * Prune tabs are hidden and updateFrame disables the P and E value searches. atConn is used as
     * it is, without initDBConnection.
     */
    void doSearch(int tax_id) {
        disposeSearchGO();
        isWHOLE_GOTREE = true;
        if(idGreen>0) {
            buttonFull[idGreen-1].setBackground(buttonColor);
            idGreen = 0;
        }
        // Three separate tests rather than else-if; at most one can match because tax_id holds one
        // value.
        if(tax_id ==9606) {
            idGreen = 1;
            genome = "Human";
        } if(tax_id ==10090) {
            idGreen = 2;
            genome = "Mouse";
        }if(tax_id ==10116) {
            idGreen = 3;
            genome = "Rat";
        }
        if(idGreen>0) buttonFull[idGreen-1].setBackground(Color.green.darker());
        isIPISearch=false;
        TABONE=false;TABTWO=true;TABGRAPH=false;TABTREE=false;CALCULATE=false;CALCULATEFOR2TABLE=false;
        searchButton.start();

        TABGRAPH_VISIBLE = false;
        TABTREE_VISIBLE = false;

        if((ARRAY_TYPE != null) && (!ARRAY_TYPE.startsWith("Don't"))) {
            ARRAY_ORGANISM=(String)ARRAYORGANISMMAP.get(String.valueOf(ARRAY_ID));
        }

        int[] input = null;
        searchGO=new searchGeneOntologyData(atConn,connection,arrayconn, tax_id, this);
        searchGO.addCompletionActionListener(threadDone);
        disposeGOTree();
        searchGO.start();
    }

    /**
     * Entry for an EntrezGeneID list from a host program. An array name must be in ARRAYIDMAP,
     * which buildupFrame loads, so the check has to follow it; an unknown name shows an error and
     * no search runs. Without an array name the caller's tax id is kept in TAX_ID for the first
     * search. The search runs only when locusid is non-null.
     */
    public createGeneOntologyInterface(int[] locusid, String connection, String arrayconn,
                                       String arrayname,int _taxID) {
        setLibDataUpdProfile();
        INPUT_SELECTION = 13;
        STR_INPUT_SELECTION = "EntrezGeneID";
        this.connection=connection;
        this.arrayconn=arrayconn;
        ARRAY_TYPE = arrayname;

        if(locusid != null) fillTextArea(locusid);
        System.out.println("arrayname="+arrayname);

        buildupFrame();

        if(arrayname != null) {
            if(!checkArrayName()) {
                showErrorMessage();
                ARRAY_TYPE="Don't know array type";
                genome="locusall";
                return;
            } else genome="arraytype";
        } else {
            ARRAY_TYPE="Don't know array type";
            TAX_ID=_taxID;
            genome="locusall";
        }

        if(locusid != null) doSearch(locusid,null);
    }

    /**
     * Picks the up/down threshold from the sign convention of the data: any negative value means
     * signed changes split at 0.0, all non-negative values mean ratios split at 1.0. Example:
     * {2.0, 0.5, 1.3} gives 1.0, so 0.5 counts as down; {1.2, -0.4} gives 0.0. An empty array
     * gives 1.0.
     */
    double detectFoldChange(double[] foldChange) {
        for(int i=0;i<foldChange.length;i++) {
            if(foldChange[i]<0) {
                return 0.0;
            }
        }
        return 1.0;
    }

    /**
     * Entry for EntrezGeneIDs with fold changes, fold being parallel to locusid. Each gene is
     * classed against detectFoldChange's threshold into FOLDSET and foldList, and foldList goes to
     * doSearch. The "N" branch is reached only for NaN, since both comparisons are false for it;
     * its foldList slot keeps the int default 0. A null arrayname leaves TAX_ID at 0.
     */
    public createGeneOntologyInterface(int[] locusid, String connection, String arrayconn,String arrayname,double[] fold) {
        setLibDataUpdProfile();
        INPUT_SELECTION = 13;
        FOLDSET = new HashMap();
        foldList=new int[locusid.length];
        double ret = detectFoldChange(fold);

        for(int i=0;i<locusid.length;i++) {
            if(fold[i]>=ret) {
                FOLDSET.put(String.valueOf(locusid[i]),"1");
                foldList[i] =1;
            } else if(fold[i]<ret) {
                FOLDSET.put(String.valueOf(locusid[i]),"0");
                foldList[i] =0;
            } else FOLDSET.put(String.valueOf(locusid[i]),"N");
        }

        STR_INPUT_SELECTION = "EntrezGeneID";
        this.connection=connection;
        this.arrayconn=arrayconn;
        ARRAY_TYPE = arrayname;

        if(locusid != null) fillTextArea(locusid);

        buildupFrame();

        if(arrayname != null) {
            if(!checkArrayName()) {
                showErrorMessage();
                ARRAY_TYPE="Don't know array type";
                genome="locusall";
                return;
            } else genome="arraytype";
        }

        if(locusid != null) doSearch(locusid,foldList);
    }

    /**
     * Resolves ARRAY_TYPE to its numeric id through ARRAYIDMAP; returns false, leaving ARRAY_ID
     * untouched, when the name is not among the loaded array types.
     */
    boolean checkArrayName() {
        if(ARRAYIDMAP.get(ARRAY_TYPE) != null) {
            ARRAY_ID=Integer.parseInt((String)ARRAYIDMAP.get(ARRAY_TYPE));
            return true;
        }
        return false;
    }

    void showErrorMessage() {
        JOptionPane.showMessageDialog(getParent(), ARRAY_TYPE+" is not found", "No input", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Entry for IPI protein accessions. The species dialog runs before buildupFrame, so cancelling
     * it returns before any window is built or shown. The chosen species becomes ipigenome, and
     * the search runs only when ipi is non-null.
     */
    public createGeneOntologyInterface(String [] ipi, String connection, String arrayconn) {
        setLibDataUpdProfile();
        INPUT_SELECTION = 16;
        STR_INPUT_SELECTION = "IPI";
        this.connection=connection;
        this.arrayconn=arrayconn;
        if(ipi != null) fillTextArea(ipi);

        genomeDialogIPI gd = new genomeDialogIPI();
        if(gd.isCancel()) return;
        ipigenome = gd.getSelections();

        buildupFrame();

        if(ipi != null) {
            atConn = initDBConnection(this.connection);
            doSearchIPI(ipi);
        }
     }

    /**
     * Entry for gene names. Without an array name the user first picks a species, and cancelling
     * leaves the frame unbuilt; with one, genome is "arraytype" and the name is checked only after
     * buildupFrame has loaded the array list. An unknown name shows an error and falls back to the
     * sentinel without searching.
     */
    public createGeneOntologyInterface(String[] mproteins, String connection, String arrayconn,String arrayname) {
        setLibDataUpdProfile();
        INPUT_SELECTION = 15;
        STR_INPUT_SELECTION = "Gene Name";
        ARRAY_TYPE=arrayname;
        this.connection=connection;
        this.arrayconn=arrayconn;
        if(mproteins != null) fillTextArea(mproteins);
        if(arrayname == null)
        {
            genomeDialog gd = new genomeDialog();
            if(gd.isCancel()) return;
            genome = gd.getSelections();
        }
        else {
            genome="arraytype";
        }

        buildupFrame();

        if(arrayname !=null) {
            if(!checkArrayName()) {
                showErrorMessage();
                ARRAY_TYPE="Don't know array type";
                return;
            }
        }

        if(mproteins != null) {
            atConn = initDBConnection(this.connection);
            doSearch(mproteins);
        }
    }

    /**
     * Rebuilds the whole results area for a new tree: a fresh tree scroll pane, the search-in-tree
     * panel and a new tab set. Tab order matters because myChangeListener and PopupListener
     * address tabs by index: Tree, Terms, the optional Genes tab, then GO Path and GO Tree Prune
     * when their visibility flags allow.
     */
    void updateFrame() {
        scrollTabPane.removeAll();
        scrollTree=new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED ,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        scrollTree.setWheelScrollingEnabled(false);

        JPanel pTmp=new JPanel(new BorderLayout());
        pTmp.add(scrollTree,BorderLayout.CENTER);

        //for search in tree
        JPanel treesearchP=new JPanel(new BorderLayout());
        treesearchP.setBorder(new TitledBorder(new EtchedBorder(),"Search inTree"));

        JPanel txtP=new JPanel(new BorderLayout());
        mylabel= new JLabel("Find terms containing ");
        txtP.add(mylabel,BorderLayout.WEST);
        searchInput= new JTextField("",30);
        searchInput.addKeyListener(new newKeyListener());
        txtP.add(searchInput,BorderLayout.CENTER);

        treesearchP.add(txtP,BorderLayout.NORTH);

        // Tree search modes use radioListenerSel ids 1-6; ids below 10 set RADIO_SELECTION rather
        // than INPUT_SELECTION, and searchInTree switches on the same numbers.
        ButtonGroup radioGroupSel= new ButtonGroup();
        JPanel radioP=new JPanel();
        JRadioButton rbutton=new JRadioButton("GO term",true);
        radioGroupSel.add(rbutton);
        rbutton.addActionListener(new radioListenerSel(1));
        radioP.add(rbutton);
        rbutton =new JRadioButton("GO ID");
        radioGroupSel.add(rbutton);
        rbutton.addActionListener(new radioListenerSel(5));
        radioP.add(rbutton);
        rbutton =new JRadioButton("Gene Name");
        radioGroupSel.add(rbutton);
        rbutton.addActionListener(new radioListenerSel(6));
        radioP.add(rbutton);
        rbutton =new JRadioButton("EntrezGeneID");
        radioGroupSel.add(rbutton);
        rbutton.addActionListener(new radioListenerSel(2));
        radioP.add(rbutton);
        rbutton =new JRadioButton("P Value");
        radioGroupSel.add(rbutton);
        // P and E value searches need enrichment statistics, which a whole-tree load lacks, so
        // both are disabled then.
        if(isWHOLE_GOTREE) rbutton.setEnabled(false);
        else rbutton.setEnabled(true);
        rbutton.addActionListener(new radioListenerSel(3));
        radioP.add(rbutton);
        rbutton =new JRadioButton("E Value");
        radioGroupSel.add(rbutton);
        if(isWHOLE_GOTREE) rbutton.setEnabled(false);
        else rbutton.setEnabled(true);
        rbutton.addActionListener(new radioListenerSel(4));
        radioP.add(rbutton);

        treesearchP.add(radioP,BorderLayout.CENTER);

        // Button ids go to newsearchListener: 4 runs the tree search, 5 clears highlights and
        // FOLDSET, 11 opens the advanced search dialog.
        JPanel butP= new JPanel();
        JButton SearchTreebut=new JButton("Search");
        SearchTreebut.addActionListener(new newsearchListener(4));
        butP.add(SearchTreebut);
        SearchTreebut=new JButton("Clear");
        SearchTreebut.addActionListener(new newsearchListener(5));
        butP.add(SearchTreebut);
        butP.add(Box.createHorizontalStrut(30));

        SearchTreebut = new JButton("Advance Search");
        SearchTreebut.addActionListener(new newsearchListener(11));
        butP.add(SearchTreebut);

        JPanel bottomP=new JPanel(new BorderLayout());
        bottomP.add(treesearchP,BorderLayout.CENTER);
        bottomP.add(butP,BorderLayout.SOUTH);

        pTmp.add(bottomP,BorderLayout.SOUTH);

        scrollALLGENE=new JScrollPane();
        scrollTREECLUSTER=new JScrollPane();
        scrollPPlot=new JScrollPane();

        tabPane=new JTabbedPane();
        tabPane.addTab("Tree",null,pTmp,"GO term tree structure");

        scrollALLTERM_BP = new JScrollPane();
        scrollALLTERM_CC = new JScrollPane();
        scrollALLTERM_MF = new JScrollPane();

        JTabbedPane term3CatTabPane = new JTabbedPane();
        term3CatTabPane.addTab("Molecular function",null, scrollALLTERM_MF,"Molecular function terms ");
        term3CatTabPane.addTab("Biological process",null, scrollALLTERM_BP,"Biological process terms ");
        term3CatTabPane.addTab("Cellular component",null, scrollALLTERM_CC,"Cellular component terms ");
        tabPane.addTab("Terms", null, term3CatTabPane, "All term table");


        // Added only while TABTWO is false; every search start sets it true, so the usual tab set
        // is Tree, Terms, GO Path and GO Tree Prune.
        if(!TABTWO) {
            scrollALLGENE_BP = new JScrollPane();
            scrollALLGENE_CC = new JScrollPane();
            scrollALLGENE_MF = new JScrollPane();

            JTabbedPane gene3CatTabPane = new JTabbedPane();
            gene3CatTabPane.addTab("Molecular function", null, scrollALLGENE_MF,"Genes in molecular function terms ");
            gene3CatTabPane.addTab("Biological process", null, scrollALLGENE_BP,"Genes in biological process terms ");
            gene3CatTabPane.addTab("Cellular component", null, scrollALLGENE_CC,"Genes in cellular component terms ");
            tabPane.addTab("Genes", null, gene3CatTabPane,"All genes table");
        }

        if(TABGRAPH_VISIBLE) tabPane.addTab("GO Path",null,scrollPPlot,"P value versus level plot");
        if(TABTREE_VISIBLE) tabPane.addTab("GO Tree Prune",null,scrollTREECLUSTER,"Prune tree based on P and node size");
        tabPane.addChangeListener(new myChangeListener());

        scrollTabPane.add(tabPane,BorderLayout.CENTER);
        scrollTabPane.revalidate();
    }

    /**
     * Returns the frame most recently built by buildupFrame, or null before any frame exists.
     */
    public static createGeneOntologyInterface getSharedInstance() {
        return(GOFrame);
    }

    /**
     * Builds the window once per constructor and registers it as GOFrame first, because later
     * static helpers reach the frame through getSharedInstance. Radio buttons start selected and
     * enabled according to INPUT_SELECTION, genome and ipigenome as the constructor set them. The
     * array combo box is filled by getArrayType, which also opens atConn and fills ARRAYIDMAP, so
     * checkArrayName works only after this method. The window becomes visible at the end.
     */
    void buildupFrame() {
        GOFrame = this;
        ImageIcon icon=null;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The frame fills the screen less 50 pixels; the left panel is 260 wide and DIVIDE leaves
        // about 278 pixels for the side table. Example: a 1920-pixel screen gives DIVIDE = 1920 -
        // 260 - 278 = 1382.
        this.setBounds(0, 0,screenSize.width, screenSize.height-50);
        BIGDIVIDE=260;
        DIVIDE=screenSize.width-BIGDIVIDE-278;

        this.getClass().getClassLoader();

        JPanel selectionPanel=new JPanel();
        selectionPanel.setLayout(new BoxLayout(selectionPanel, BoxLayout.Y_AXIS));
        selectionPanel.setBorder(new TitledBorder(new EtchedBorder(), "Select data type"));
        ButtonGroup radioGroupSel= new ButtonGroup();
        // Input type radios use ids 11-16; radioListenerSel stores ids of 10 and above in
        // INPUT_SELECTION.
        JRadioButton rbutton= new JRadioButton("GenBankAcc",(INPUT_SELECTION==11));
        radioGroupSel.add(rbutton);
        rbutton.addActionListener(new radioListenerSel(11));
        JPanel p1=new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(rbutton);
        selectionPanel.add(p1);

        rbutton= new JRadioButton("UnigeneID",(INPUT_SELECTION==12));
        rbutton.addActionListener(new radioListenerSel(12));
        radioGroupSel.add(rbutton);
        p1=new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(rbutton);
        selectionPanel.add(p1);

        rbutton= new JRadioButton("EntrezGeneID",(INPUT_SELECTION==13));
        rbutton.setName("goffa.rdEntrezGeneID");
        rbutton.addActionListener(new radioListenerSel(13));
        radioGroupSel.add(rbutton);
        p1=new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(rbutton);
        selectionPanel.add(p1);

        rbutton= new JRadioButton("SwissProtAcc",(INPUT_SELECTION==14));
        rbutton.addActionListener(new radioListenerSel(14));
        radioGroupSel.add(rbutton);
        p1=new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(rbutton);
        selectionPanel.add(p1);

        rbutton= new JRadioButton("Gene name",(INPUT_SELECTION==15));
        rbutton.addActionListener(new radioListenerSel(15));
        radioGroupSel.add(rbutton);
        // The change listener maps the box straight to OFFICIAL: ticked gives 1, unticked gives 2.
        rbuttonOfficial=new JCheckBox( "Offical name only",true);
        rbuttonOfficial.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ae) {
                  if (rbuttonOfficial.isSelected()) {
                      OFFICIAL = 1;
                  } else {
                      OFFICIAL = 2;
                  }
            }
        });
        p1=new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(rbutton);
        p1.add(new JLabel("("));
        p1.add(rbuttonOfficial);
        p1.add(new JLabel(")"));
        selectionPanel.add(p1);
        p1.setEnabled(INPUT_SELECTION==15);

        // Component 0 of pgenome and of ipipgenome is a horizontal strut, so setHumanMouseRatAll
        // and ComboBoxAction start at index 1 and cast every later component to JRadioButton; any
        // other component added here would break those casts.
        pgenome=new JPanel(new FlowLayout(FlowLayout.LEADING));
        pgenome.setEnabled(INPUT_SELECTION==15);
        ButtonGroup genomeGroupSel= new ButtonGroup();
        pgenome.add(Box.createHorizontalStrut(10));
        rbutton= new JRadioButton("Human",genome.equals("Human"));
        rbutton.addActionListener(new radioListenerSelGenome(0));
        rbutton.setEnabled(INPUT_SELECTION==15);
        genomeGroupSel.add(rbutton);
        pgenome.add(rbutton);
        rbutton= new JRadioButton("Mouse",genome.equals("Mouse"));
        rbutton.addActionListener(new radioListenerSelGenome(1));
        rbutton.setEnabled(INPUT_SELECTION==15);
        genomeGroupSel.add(rbutton);
        pgenome.add(rbutton);
        rbutton= new JRadioButton("Rat",genome.equals("Rat"));
        rbutton.addActionListener(new radioListenerSelGenome(2));
        rbutton.setEnabled(INPUT_SELECTION==15);
        genomeGroupSel.add(rbutton);
        pgenome.add(rbutton);
        selectionPanel.add(pgenome);
        //ipi
        rbutton= new JRadioButton("IPI protein",(INPUT_SELECTION==16));
        rbutton.addActionListener(new radioListenerSel(16));
        radioGroupSel.add(rbutton);
        p1=new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(rbutton);
        selectionPanel.add(p1);

        ipipgenome=new JPanel(new FlowLayout(FlowLayout.LEADING));
        ipipgenome.setEnabled(INPUT_SELECTION==16);
        ButtonGroup ipigenomeGroupSel= new ButtonGroup();
        ipipgenome.add(Box.createHorizontalStrut(20));
        rbutton= new JRadioButton("Human",ipigenome.equals("Human"));
        rbutton.addActionListener(new ipiradioListenerSelGenome(0));
        rbutton.setEnabled(INPUT_SELECTION==16);
        ipigenomeGroupSel.add(rbutton);
        ipipgenome.add(rbutton);

        rbutton= new JRadioButton("Mouse",ipigenome.equals("Mouse"));
        rbutton.addActionListener(new ipiradioListenerSelGenome(1));
        rbutton.setEnabled(INPUT_SELECTION==16);
        ipigenomeGroupSel.add(rbutton);
        ipipgenome.add(rbutton);
        rbutton= new JRadioButton("Rat",ipigenome.equals("Rat"));
        rbutton.addActionListener(new ipiradioListenerSelGenome(2));
        rbutton.setEnabled(INPUT_SELECTION==16);
        ipigenomeGroupSel.add(rbutton);
        ipipgenome.add(rbutton);
        selectionPanel.add(ipipgenome);


        JLabel tree1 = new JLabel("Display full tree");
        tree1.setForeground(Color.green.darker());
        p1=new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(tree1);
        selectionPanel.add(p1);

        JPanel ptree1=new JPanel(new FlowLayout(FlowLayout.LEADING));
        ptree1.add(Box.createHorizontalStrut(10));
        JButton button_hu = buttonFull[0];
        // The normal background is taken from the Human button before any button is painted green,
        // so later resets restore the look-and-feel colour.
        buttonColor = button_hu.getBackground();
        // Ids 17-19 make radioListenerSelGenome ask for confirmation and then forward to
        // newsearchListener, which loads the full Human, Mouse or Rat tree.
        button_hu.addActionListener(new radioListenerSelGenome(17));
        ptree1.add(button_hu);
        JButton button_mo = buttonFull[1];
        button_mo.addActionListener(new radioListenerSelGenome(18));
        ptree1.add(button_mo);
        JButton button_rt = buttonFull[2];
        button_rt.addActionListener(new radioListenerSelGenome(19));
        ptree1.add(button_rt);

        p1=new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(ptree1);
        selectionPanel.add(p1);

        // getArrayType opens atConn when needed and returns the array names with the sentinel
        // first; the box is disabled for IPI input, which does not use arrays.
        comboBox = new JComboBox(getArrayType());
        comboBox.setName("goffa.arrayTypeCB");
        comboBox.setEnabled(INPUT_SELECTION!=16);

        JPanel panelDataSource=new JPanel();
        panelDataSource.setBorder(new TitledBorder(new EtchedBorder(),"Select array type"));
        JPanel panelCombo=new JPanel();

        // Preselects the constructor's array name; a name not in the list leaves the selection
        // where it was. The action listener is added afterwards so this initial selection does not
        // run ComboBoxAction.
        comboBox.setSelectedItem(ARRAY_TYPE);
        comboBox.addActionListener(new ComboBoxAction());
        panelCombo.add(comboBox);
        panelDataSource.add(panelCombo);

        JPanel pSelection=new JPanel(new BorderLayout());
        pSelection.add(selectionPanel,BorderLayout.CENTER);
        pSelection.add(panelDataSource,BorderLayout.SOUTH);

        JPanel proteinPanel=new JPanel(new java.awt.BorderLayout());
        proteinPanel.setBorder(new TitledBorder(new EtchedBorder(),"Input Data"));
        proteinTextArea.setName("goffa.inputTA");
        proteinTextArea.addKeyListener(new TextAreaKeyListener());
        JScrollPane protenscroll = new JScrollPane(proteinTextArea);
        proteinPanel.add(protenscroll);

        JPanel buttonPanel=new JPanel();
        // button search
        icon = ImageIcons.getIcon("planet_2.gif");

        // The button animates from each search start until threadActionListener stops it when the
        // job reports back.
        searchButton= new animatedButton("Search GO","Searching ...",icon,new Dimension(140,30));
        JButton proteinBut=searchButton.getButton();
        proteinBut.addActionListener(new newsearchListener(1));
        buttonPanel.add(searchButton);
        //End button search

        JButton deleteBut = new JButton("Clear");
        deleteBut.addActionListener(new newsearchListener(2));
        buttonPanel.add(deleteBut);

        JPanel LEFTPANEL=new JPanel(new BorderLayout());
        LEFTPANEL.add(pSelection,BorderLayout.NORTH);
        LEFTPANEL.add(proteinPanel,BorderLayout.CENTER);
        LEFTPANEL.add(buttonPanel,BorderLayout.SOUTH);

        scrollTabPane=new JPanel(new BorderLayout());
        scrollTable=new JScrollPane();
        SplitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true,scrollTabPane,scrollTable);

        SplitPane.setDividerLocation(DIVIDE);
        SplitPane.setOneTouchExpandable(true);

        //JPanel Big SplitPane
        JSplitPane BIGSPLITPANE=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true,LEFTPANEL,SplitPane);
        BIGSPLITPANE.setDividerLocation(BIGDIVIDE);
        BIGSPLITPANE.setOneTouchExpandable(true);

        String title = "";
        // With no ArrayTrackDesk instance the frame is titled as the standalone version, otherwise
        // as running inside the host.
        if(ArrayTrackDesk.getSharedInstance() == null) title = "GOFFA Standalone Version";
        else title = "GOFFA in Arraytrack";
        this.setTitle(title);

        statusBar=new JTextField();
        statusBar.setEditable(false);
        statusBar.setBackground(Color.white);
        this.getContentPane().add(BIGSPLITPANE,BorderLayout.CENTER);
        this.getContentPane().add(statusBar,BorderLayout.SOUTH);

        Dimension d1=comboBox.getPreferredSize();
        d1.width=BIGDIVIDE-20;
        comboBox.setPreferredSize(d1);
        LEFTPANEL.setMinimumSize(d1);

        JMenuBar menuBar = new JMenuBar();

        JMenu optionMenu = new JMenu("Update");
        optionMenu.setMnemonic(KeyEvent.VK_U);
        menuBar.add(optionMenu);

        JMenuItem scoreItem = new JMenuItem("Insert/update array GOFFA info");
        scoreItem.addActionListener(new MenuItemListener());
        optionMenu.add(scoreItem);

        JMenu aboutMenu = new JMenu("About");
        aboutMenu.setMnemonic(KeyEvent.VK_A);
        System.out.println("Add menu about....");
        menuBar.add(aboutMenu);

        JMenuItem about_at_mi = new JMenuItem("About GOFFA");
        about_at_mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(createGeneOntologyInterface.getSharedInstance(),
                        "Version: 3.5.0\n", "GOFFA", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        aboutMenu.add(about_at_mi);

        setJMenuBar(menuBar);

        ImageIcon faceicon = ImageIcons.getIcon("GOthumbnail.gif");
        this.setIconImage(faceicon.getImage());

        // When LibraryHelper.isGOFFAONLY is set, closing the window ends the JVM; embedded in a
        // host it only disposes this frame.
        if (LibraryHelper.isGOFFAONLY) this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        else this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        this.setVisible(true);
    }

    /**
     * Loads every array type that has GO data, joined with its category. It adds name-to-id pairs
     * to ARRAYIDMAP and id-to-category pairs to ARRAYORGANISMMAP, then returns the names sorted
     * with the sentinel "Don't know array type" inserted at index 0, so combo index 0 always means
     * no array. Example: names {"B", "A"} come back as {sentinel, "A", "B"}. Returns null when the
     * query fails.
     */
    String[] getArrayType() {
        try {
        if (atConn == null) {
            atConn=DatabaseConnection.getNewConnection(connection);
            atConn.setAutoCommit(false);
        }
        Statement pstate = atConn.createStatement();
        //Get array type
        String sql_get_arraytype = "select  a.arraytypename,a.arrayid,b.category from " +
              DatabaseConnection.TBL_GB_GO_ARRAY + " a, " +
              DatabaseConnection.TBL_AT_ARRAYTYPE + " b " +
              "where a.arraytypename =b.arraytypename";

        System.out.println("sql_get_arraytype="+sql_get_arraytype);
        ResultSet rs = pstate.executeQuery(sql_get_arraytype);
        ArrayList list = new ArrayList();
        while (rs.next()) {
              list.add(rs.getString(1));
              ARRAYIDMAP.put(rs.getString(1),rs.getString(2));
              ARRAYORGANISMMAP.put(rs.getString(2),rs.getString(3));
        }
        String[] array = new String[list.size()];
        int i;
        for(i=0;i<array.length;i++) {
              array[i] = (String)list.get(i);
        }
        rs.close();
        pstate.close();
        Arrays.sort(array);
        String[] newarray = new String[array.length+1];
        newarray[0] = "Don't know array type";
        for(i=1;i<newarray.length;i++) {
              newarray[i] = (String)array[i-1];
        }
        return newarray;
        } catch  (SQLException sqle) {
            System.err.println("Arraytype error ="+sqle.getMessage());
        }
        return null;
    }

    /**
     * Runs on the event thread when threadActionListener gets a successful completion. It rebuilds
     * the tab set, empties the tree viewport and reports counts in the status bar; if the job
     * reports no success it stops there with the tree area empty. Otherwise a new JTree is built
     * on the job's model with single selection, so treeNodeSelected always reads exactly one path.
     */
    void updateGoTree() {
        System.out.println("update go tree...");
        ProgressDialog prog_dlg = getProgressDialog("Updating GO Tree");
        prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350,100));
        prog_dlg.setLocationRelativeTo(getSharedInstance());
        prog_dlg.setVisible(true);
        prog_dlg.post(getTimerStrHtml("Updating GO Tree", -1));
        updateFrame();
        JViewport vp = scrollTree.getViewport();

        if (vp.getComponentCount() > 0) vp.remove(vp.getComponent(0));
        vp.revalidate();
        SplitPane.updateUI();

        statusBar.setText("Total original submit  ="+ORIGINALELEN+", Found ="+searchGO.getTotalFound()+" GO term");

        if(!searchGO.isSuccess()) {
            return;
        }

        DefaultTreeModel goModel=searchGO.getTreeModel();
        goTree=new JTree(goModel);
        goTree.setName("goffa.goTree");
        goTree.setRootVisible(true);
        goTree.setShowsRootHandles(true);
        goTree.addTreeSelectionListener(new treeNodeSelected());
        goTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        vp.add(goTree);
        scrollTree.revalidate();
        prog_dlg.postClose();
    }

    /**
     * Shows locus ids with official names in the right-hand table, list and genename being
     * parallel. Rows get a numbered row header whose cell height follows the table's row height,
     * and the sorter starts with status 1 on column 0. In EntrezGeneID mode with fold data, column
     * 1 uses MyCellRenderer, which needs JLabel cell values.
     */
    void build_GeneSideTable(ArrayList list, ArrayList genename) {
        Vector data=new Vector();
        Vector name = new Vector();

        int i;
        for(i=0;i<list.size();i++) {
            Vector vecTmp=new Vector();
            vecTmp.addElement((String)list.get(i));
            vecTmp.addElement((String)genename.get(i));
            data.addElement(vecTmp);
        }
        name.addElement("EntrezGeneID");
        name.addElement("Gene Name(official)");

        newSetTable mTable = new newSetTable();
        mTable.setDataSet(data);
        mTable.setColumnNames(name);

        TableSorter mpepsorter = new TableSorter(mTable);
        JTable table = new JTable(mpepsorter);

        //color change
        if(INPUT_SELECTION == 13 && FOLDSET!=null) {
            TableColumn column=table.getColumnModel().getColumn(1);
            column.setCellRenderer(new MyCellRenderer());
        }

        mpepsorter.setTableHeader(table.getTableHeader());
        new ExcelAdapter(table);
        table.setRowSelectionAllowed(true);

        table.addMouseListener(new PopupListener());
        POPUPMENU.setInvoker(table);

        mpepsorter.setSortingStatus(0, 1);
        String[] strHeader = new String[data.size()];
        for (i = 0; i < strHeader.length; i++) strHeader[i] = String.valueOf( (i+1));
        JList headerList = new JList(strHeader);
        headerList.setFixedCellWidth(50);
        headerList.setFixedCellHeight(table.getRowHeight());
        headerList.setCellRenderer(new RowHeaderRenderer(table));
        String[] cor = {
            "No"
        };
        JList listCor = new JList(cor);
        listCor.setCellRenderer(new RowHeaderRenderer(table));
        JViewport vp = scrollTable.getViewport();
        if (vp.getComponentCount() > 0) vp.remove(vp.getComponent(0));
        scrollTable.setRowHeaderView(headerList);
        scrollTable.setCorner(JScrollPane.UPPER_LEFT_CORNER,listCor);

        vp.add(table);
    } //build_GeneSideTable end

    /**
     * Fills the side gene table for the clicked GO node. The query depends on the search mode: a
     * whole tree asks the GO tables for every gene of the term, an IPI search uses the IPI tables
     * of ipigenome, and list searches show genes from the uploaded temp list.
     */
    class treeNodeSelected implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            treeNode node=null;
            TreePath paths=goTree.getSelectionPath();
            if(paths==null) return;
            int count=paths.getPathCount();
            node =(treeNode)paths.getPathComponent(count-1);
            // A node whose getCount() is 0 has nothing to list, so the side table keeps its
            // previous content.
            if(node.getCount()==0) return;

            if(isWHOLE_GOTREE) buildUpGeneListByDBQuery(node);
            else if(isIPISearch) buildUpIPIListByDBQuery(node,ipigenome);
            else buildUpGeneListByDBQuery(node,ARRAY_ORGANISM);
        }
    }

    /**
     * Whole-tree gene list for one node. When isNewCode is true, the join-based query on the newer
     * gene2go table matches the exact gocode; the other branch matches by gocode prefix, so genes
     * of descendant terms are included. The root selects every annotated gene. A species filter by
     * tax id is added unless genome is null or LocusAll.
     */
    void buildUpGeneListByDBQuery(treeNode node) {
        String tGoCode=node.getName();
        boolean is_root_node = node.isRoot();
        boolean is_new_code = isNewCode();
        String str_go_gene2go = is_new_code?DatabaseConnection.TBL_GB_GO_GENE2GO_2:DatabaseConnection.TBL_GB_GO_GENE2GO;
        String sqlName = "";

        if(is_new_code) {
            sqlName = is_root_node?
            "SELECT DISTINCT c.genename AS symbol,c.locusid AS entrezgeneid FROM "+
            DatabaseConnection.TBL_AT_GENE_INFO+" c "+
            "JOIN "+str_go_gene2go+" b ON c.locusid=b.locusid "+
            "JOIN "+DatabaseConnection.TBL_GB_GO_TERM2GOCODE+" t on b.go_term_id=t.id "
            :
            "SELECT DISTINCT c.genename AS symbol,c.locusid AS entrezgeneid FROM "+
            DatabaseConnection.TBL_AT_GENE_INFO+" c "+
            "JOIN "+str_go_gene2go+" b ON c.locusid=b.locusid "+
            "JOIN "+DatabaseConnection.TBL_GB_GO_TERM2GOCODE+" t ON b.go_term_id=t.id "+
            "WHERE t.gocode='"+tGoCode+"' ";
            if(genome!=null && !genome.equalsIgnoreCase("LocusAll")) {
                // The root query has no WHERE clause yet, so the filter opens with WHERE there and
                // with AND elsewhere. Example: a non-root node ends "WHERE t.gocode='X' AND
                // c.tax_id=<id>", the root "... WHERE c.tax_id=<id>".
                sqlName += is_root_node?"WHERE":" AND ";
                sqlName += " c.tax_id="+Constant.getTax_ID(genome);
            }
        }else {
            if(is_root_node) {
                sqlName = " select c.genename as Symbol,c.locusid as EntrezGeneID  from " +
                DatabaseConnection.TBL_AT_GENE_INFO + " c " +
                " where locusid in ( select locusid from "+DatabaseConnection.TBL_GB_GO_GENE2GO+" a, " +
                DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b where a.go_term_id = b.id) ";

                if(genome!=null && !genome.equalsIgnoreCase("LocusAll")) sqlName +=  " and c.tax_id =" + Constant.getTax_ID(genome);
            }
            else {
                sqlName = " select c.genename as Symbol,c.locusid as EntrezGeneID  from " +
                DatabaseConnection.TBL_AT_GENE_INFO + " c " +
                " where locusid in ( select locusid from "+DatabaseConnection.TBL_GB_GO_GENE2GO+" a, " +
                DatabaseConnection.TBL_GB_GO_TERM2GOCODE + " b where a.go_term_id = b.id and b.gocode like '" +
                tGoCode + "%') ";
                if(genome!=null && !genome.equalsIgnoreCase("LocusAll")) sqlName +=  " and c.tax_id =" + Constant.getTax_ID(genome);
            }
        }
        System.out.println("is_new_code="+is_new_code+", sqlName="+sqlName);

        // Only this variant stores its view in the gv field, so a query still running from a
        // previous click is stopped before the new one starts.
        if(gv != null) {
            gv.stopQuery();
        }
        gv = new GeneTableView();
        gv.addSortField("SYMBOL");
        gv.setPreferredSize(100,800);
        gv.setDefaultColumnWidth(0,70);
        gv.setDefaultColumnWidth(1,70);
        gv.DeployTableEdit(scrollTable,connection,sqlName,atConn);
    }

    /**
     * List-search gene table: joins the annotation table with TBL_GB_TMP_LOCUSINPUT so only
     * submitted genes appear, each with its fold value. Non-root nodes take genes annotated to any
     * gocode that starts with this node's code, comparing substr of the code's length; for a
     * 4-character code the first 4 characters of each gocode are compared. The tax_type argument
     * is not part of the query.
     */
    void buildUpGeneListByDBQuery(treeNode node,String tax_type) {
        String tGoCode=node.getName();
        String sqlName = null;
        if(node.isRoot()) {
            sqlName = "select distinct b.fold as FOLD, gene_product_symbol as Symbol,gene_product_id as EntrezGeneID  from "+
                  DatabaseConnection.TBL_GB_GO_COMBINE_ALL_LOCUSALL+" a join "+
                  DatabaseConnection.TBL_GB_TMP_LOCUSINPUT+" b on b.locusid=a.gene_product_id ";
        } else {
             sqlName = "select distinct b.fold as FOLD, gene_product_symbol as Symbol,gene_product_id as EntrezGeneID  from "+
                   DatabaseConnection.TBL_GB_GO_COMBINE_ALL_LOCUSALL+" a join "+
                   DatabaseConnection.TBL_GB_TMP_LOCUSINPUT+" b on b.locusid=a.gene_product_id "+
                  " where substr(gocode,1,"+tGoCode.length()+")="+"'"+tGoCode+"'";
        }

        GeneTableView gv=new GeneTableView();
        gv.setPreferredSize(100,800);
        gv.addSortField("SYMBOL");
        gv.setDefaultColumnWidth(0,10);
        gv.setDefaultColumnWidth(1,70);
        gv.setDefaultColumnWidth(2,70);
        gv.DeployTableEdit(scrollTable,connection,sqlName,atConn);
    }

    /**
     * IPI gene table: the species annotation table is chosen from tax_type's tax id and joined
     * with the temp string table on the symbol. It returns without touching the table when
     * tax_type is null or LocusAll. Non-root nodes use a LIKE prefix on gocode, the root takes
     * every match, and an unrecognised tax id falls back to the human table.
     */
    void buildUpIPIListByDBQuery(treeNode node,String tax_type) {
        String tGoCode=node.getName();
        String sqlName = null;

        int iTax_ID=0;
        if(tax_type != null && !tax_type.equalsIgnoreCase("LocusAll")) {
            iTax_ID=Constant.getTax_ID(tax_type);
        } else return;

        switch(iTax_ID) {
            case 9606:

                if(node.isRoot()) sqlName = "select distinct gene_product_symbol as Symbol  from "+
                    DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_HUMAN+" a join "+
                    DatabaseConnection.TBL_GB_TMP_STRING+" b on b.key1=a.gene_product_symbol ";
                else sqlName = "select distinct gene_product_symbol as Symbol  from "+
                    DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_HUMAN+" a join "+
                    DatabaseConnection.TBL_GB_TMP_STRING+" b on b.key1=a.gene_product_symbol "+
                    " where gocode like "+"'"+tGoCode+"%'";

                break;

            case 10090:
                if(node.isRoot()) sqlName = "select distinct gene_product_symbol as Symbol  from "+
                    DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_MOUSE+" a join "+
                    DatabaseConnection.TBL_GB_TMP_STRING+" b on b.key1=a.gene_product_symbol ";
                else sqlName = "select distinct gene_product_symbol as Symbol  from "+
                    DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_MOUSE+" a join "+
                    DatabaseConnection.TBL_GB_TMP_STRING+" b on b.key1=a.gene_product_symbol "+
                    " where gocode like "+"'"+tGoCode+"%'";

                break;

            case 10116:
                if(node.isRoot()) sqlName = "select distinct gene_product_symbol as Symbol  from "+
                    DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_RAT+" a join "+
                    DatabaseConnection.TBL_GB_TMP_STRING+" b on b.key1=a.gene_product_symbol ";
                else  sqlName = "select distinct gene_product_symbol as Symbol  from "+
                    DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_RAT+" a join "+
                    DatabaseConnection.TBL_GB_TMP_STRING+" b on b.key1=a.gene_product_symbol "+
                    " where gocode like "+"'"+tGoCode+"%'";

                break;
            default:
                if(node.isRoot()) sqlName = "select distinct gene_product_symbol as Symbol  from "+
                    DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_HUMAN+" a join "+
                    DatabaseConnection.TBL_GB_TMP_STRING+" b on b.key1=a.gene_product_symbol ";
                else  sqlName = "select distinct gene_product_symbol as Symbol  from "+
                    DatabaseConnection.TBL_GB_GO_COMBINE_ALL_IPI_HUMAN+" a join "+
                    DatabaseConnection.TBL_GB_TMP_STRING+" b on b.key1=a.gene_product_symbol "+
                    " where gocode like "+"'"+tGoCode+"%'";

        }

        GeneTableView gv=new GeneTableView();
        gv.setPreferredSize(100,800);
        gv.addSortField("SYMBOL");
        gv.DeployTableEdit(scrollTable,connection,sqlName,atConn);
    }

    /**
     * Collects unique locus ids from the node's subtree in depth-first order, appending each new
     * id's gene name and original input to the caller's lists so all three stay index-aligned.
     * Nodes without locus ids are skipped. Example: a child with ids {1, 2} and its parent with
     * {2, 3} give [1, 2, 3], with names taken from the first node that listed each id.
     */
    ArrayList getHashSet(treeNode node,ArrayList genename,ArrayList origin) {
        Enumeration enu=node.depthFirstEnumeration();
        HashSet set=new HashSet();
        String sTmp;
        ArrayList locus=new ArrayList();
        while(enu.hasMoreElements()) {
            treeNode mnode =(treeNode)enu.nextElement();
            ArrayList tmpSet = mnode.getLocusIDArray();
            if(tmpSet.size() == 0) continue;
            ArrayList tmpArr = mnode.getGeneNameArray();
            ArrayList tmpOrigin = mnode.getOriginalInputArray();
            for(int i=0;i<tmpSet.size();i++)
            {
                sTmp = (String)tmpSet.get(i);
                if(set.add(sTmp))
                {
                    locus.add(sTmp);
                    genename.add(tmpArr.get(i));
                    origin.add(tmpOrigin.get(i));
                }
            }
        }
        set.clear();
        return locus;
    }

    /**
     * Same depth-first walk but unique by gene name, for results without locus ids; genename and
     * origin stay index-aligned.
     */
    void getHashSetForAll(treeNode node,ArrayList genename,ArrayList origin) {
        Enumeration enu=node.depthFirstEnumeration();
        HashSet set=new HashSet();
        String sTmp;
        while(enu.hasMoreElements()) {
            treeNode mnode =(treeNode)enu.nextElement();
            ArrayList tmpArr = mnode.getGeneNameArray();
            if(tmpArr.size() == 0) continue;
            ArrayList tmpOrigin = mnode.getOriginalInputArray();
            for(int i=0;i<tmpArr.size();i++) {
                sTmp = (String)tmpArr.get(i);
                if(set.add(sTmp)) {
                    genename.add(sTmp);
                    origin.add(tmpOrigin.get(i));
                }
            }
        }
        set.clear();
    }

    /**
     * Union of the getArrayList values of every node in the subtree.
     */
    HashSet getHashSet(treeNode node) {
        Enumeration enu=node.depthFirstEnumeration();
        HashSet set=new HashSet();
        while(enu.hasMoreElements()) {
            treeNode mnode =(treeNode)enu.nextElement();
            set.addAll(mnode.getArrayList());
        }
        return set;
    }

    /**
     * Makes every collected path visible. For a leaf it expands the parent instead, since
     * JTree.expandPath has no effect on a leaf; the root path at level 0 is expanded as it is.
     * Paths already expanded are left alone.
     */
    void expandTree(ArrayList<TreePath> rowList) {
        DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
        for(int i=0;i<rowList.size();i++) {
            TreePath path=(TreePath)rowList.get(i);
            treeNode node = (treeNode) path.getLastPathComponent();
            if(node.getLevel()>0) {
                if(node.isLeaf()) {
                    node=(treeNode)node.getParent();
                }
               path =new TreePath(node.getPath());
            }
            if(!goTree.isExpanded(path)) {
                goTree.expandPath(path);
            }
        }
    }

   /**
    * Collapses children before their parent, post-order, so nested expanded state is cleared as
    * well; the root at level 0 stays expanded so its children remain visible.
    */
   public void collapse_tree(treeNode root) {
        Enumeration e = root.children();

        while (e.hasMoreElements()) {
            treeNode key = (treeNode)e.nextElement();
            collapse_tree(key);
        }
        if(root.getLevel()>0) {
            goTree.collapsePath(new TreePath(root.getPath()));
        }
    }

    /**
     * Counts nodes in the subtree with the root included; a lone leaf gives 1.
     */
    private int getNodeCount(treeNode root) {
        int i=0;
        Enumeration e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            e.nextElement();
            i++;
        }
        return i;
    }

    /**
     * Applies every advanced filter at once. values holds, in order: 0 term text, 1 gene symbol, 2
     * maximum Fisher p, 3 minimum enrichment, 4 minimum getCount(), 5 minimum level; an empty
     * string switches a filter off. Each node starts as a match, and the first failing filter
     * clears it so later filters are skipped. Matches get highlighted labels and their paths go to
     * expandTree; the rest get plain labels. Numeric fields are parsed per node, so they must hold
     * valid numbers.
     */
    void advanceSearchCombine(String[] values) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
        model.reload();
        treeNode root=(treeNode)model.getRoot();
        Enumeration enu=root.depthFirstEnumeration();
        rowList.clear();
        ArrayList al1=null;
        boolean isRightNode=true;

        // The gene filter needs a single query for all GO codes of the symbol; each node's name is
        // then looked up in that list.
        if (values[1].length() > 0) al1=getGoCodeListByGeneName(values[1]);

        int recFound=0,index=0,len=0;
        String qTerm= (values[0]!=null)?values[0].trim().toUpperCase():"";
        while(enu.hasMoreElements()) {
            index=0;
            len=0;
            treeNode node =(treeNode)enu.nextElement();
            isRightNode=true;
            String stmp=node.getGoTerm();
            if(stmp==null) continue;
            if (values[5].length() > 0) {
                if (node.getLevel()<Integer.parseInt(values[5])) isRightNode = false;
            }
            if (values[4].length() > 0 && isRightNode) {
                if (node.getCount()<Integer.parseInt(values[4])) isRightNode = false;
            }
            if (qTerm.length() > 0 && isRightNode) {
                index=stmp.toUpperCase().indexOf(qTerm);
                len=qTerm.length();
                if(index==-1) isRightNode=false;
            }
            if (values[2].length() > 0 && isRightNode) {
                double vv=node.getFisherPValue();
                if(vv>Double.parseDouble(values[2])) isRightNode=false;
            }
            if (values[3].length() > 0 && isRightNode) {
                double vv=node.getEnrichFactor();
                if(vv<Double.parseDouble(values[3])) isRightNode=false;
            }

            if (values[1].length() > 0 && isRightNode) {
                  boolean isGeneIn=
                      ((((al1.indexOf(node.name)) >= 0)));
                  isRightNode= isRightNode && isGeneIn;
            }

            // getDecimalPValue supplies the P value shown in the label; matched text is
            // lower-cased before the highlight tags are inserted.
            BigDecimal dec=new BigDecimal(node.getDecimalPValue());
            if(isRightNode) {
                    stmp=stmp.toLowerCase();
                    // With no term filter index stays 0 and len 0, so the tags wrap an empty
                    // string and the visible text is the lower-cased term. Example: term "Kinase
                    // activity" with filter "KIN" gives index 0, len 3 and "<font
                    // color=blue><b>kin</b></font>ase activity".
                    if(index>=0) {
                        stmp=stmp.toLowerCase();
                        node.setUserObject(true,isWHOLE_GOTREE,
                                           stmp.substring(0,index)+
                                           "<font color=blue><b>"+
                                           stmp.substring(index,index+len)+
                                           "</b></font>"+
                                           stmp.substring(index+len),dec);
                    }
                    else node.setUserObject(true,isWHOLE_GOTREE,stmp,dec);
                    TreePath path=new TreePath(node.getPath());
                    rowList.add(path);
                    recFound++;
             }else {
                 node.setUserObject(false,isWHOLE_GOTREE,stmp,dec);
                }
        }

        if(rowList.size()>0) expandTree(rowList);
        scrollTabPane.revalidate();
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        if(recFound==0) {
            JOptionPane.showMessageDialog(getParent(),"There is no record found.","Reports" ,JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(getParent(),"<HTML>Totally  <font color=red> "+recFound+
                                    " </font>  Record(s) found.</HTML>","Report",
                                                            JOptionPane.INFORMATION_MESSAGE);
        }
        statusBar.setText("Total Record Found="+recFound);
    }

    /**
     * Case-insensitive substring search over GO term names. A match is relabelled with its first
     * occurrence in bold blue and the rest lower-cased; a non-match gets its original term back,
     * which undoes highlights from earlier searches. Nodes without a term are skipped. Example:
     * "binding" in "Protein Binding" gives index 8 and len 7.
     */
    void searchTermInTree(String sss) {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
         model.reload();
         String s=sss.toUpperCase();
         treeNode root=(treeNode)model.getRoot();
         Enumeration enu=root.depthFirstEnumeration();
         rowList.clear();
         int len=s.length();
         int recFound=0;
         while(enu.hasMoreElements()) {
           treeNode node =(treeNode)enu.nextElement();
           String stmp=node.getGoTerm();
             if(stmp==null) continue;
            stmp=stmp.toUpperCase();
            int index=stmp.indexOf(s);
            BigDecimal dec=new BigDecimal(node.getDecimalPValue());
            if(index>=0) {
              stmp=stmp.toLowerCase();
              node.setUserObject(true,isWHOLE_GOTREE,
                                 stmp.substring(0,index)+
                                 "<font color=blue><b>"+
                                 stmp.substring(index,index+len)+
                                 "</b></font>"+
                                 stmp.substring(index+len),dec);
              TreePath path=new TreePath(node.getPath());
              rowList.add(path);
              recFound++;
            }else {
                node.setUserObject(false,isWHOLE_GOTREE,node.getGoTerm(),dec);
            }
         }
         if(rowList.size()>0) expandTree(rowList);
         scrollTabPane.revalidate();
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

         JOptionPane.showMessageDialog(getParent(),"<HTML>Totally  <font color=red> "+recFound+
                                   " </font>  Record(s) found.</HTML>","Report",
                                                           JOptionPane.INFORMATION_MESSAGE);
         statusBar.setText("Total Record Found="+recFound);
    }

    /**
     * Finds terms annotated to a gene symbol: the database supplies the symbol's GO codes, and a
     * node matches when its name equals one of them exactly.
     */
    void searchNameInTree(String sss) {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
         model.reload();
         treeNode root=(treeNode)model.getRoot();
         Enumeration enu=root.depthFirstEnumeration();
         rowList.clear();
         ArrayList al1 = getGoCodeListByGeneName(sss);
         int recFound=0;
         while(enu.hasMoreElements()) {
             treeNode node =(treeNode)enu.nextElement();
             BigDecimal dec=new BigDecimal(node.getDecimalPValue());
             if(al1.indexOf(node.name)>=0) {
                 node.setUserObject(true,isWHOLE_GOTREE,node.getGoTerm(),dec);
                 TreePath path=new TreePath(node.getPath());
                 rowList.add(path);
                 recFound++;
            } else node.setUserObject(false,isWHOLE_GOTREE,node.getGoTerm(),dec);
         }

         if(rowList.size()>0) expandTree(rowList);
         scrollTabPane.revalidate();
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         JOptionPane.showMessageDialog(getParent(),"<HTML>Totally  <font color=red> "+recFound+
                                   " </font>  Record(s) found.</HTML>","Report",
                                                           JOptionPane.INFORMATION_MESSAGE);
         statusBar.setText("Total Record Found="+recFound);
    }

    /**
     * Exact match of the input against "accession:term", both compared in upper case. Example:
     * input "go:1:abc" matches a node with accession "GO:1" and term "ABC". No report dialog or
     * status text follows this search.
     */
    void searchTermInTreeExactMatch(String sss) {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
         model.reload();
         String s=sss.toUpperCase();
         treeNode root=(treeNode)model.getRoot();
         Enumeration enu=root.depthFirstEnumeration();
         rowList.clear();
         int len=s.length();
         while(enu.hasMoreElements()) {
           treeNode node =(treeNode)enu.nextElement();
           String stmp=node.getGoTerm();
             if(stmp==null) continue;
            stmp=node.getGoACC()+":"+stmp;
            stmp=stmp.toUpperCase();
            BigDecimal dec=new BigDecimal(node.getDecimalPValue());
            if(stmp.equals(s)) {
               stmp=stmp.toLowerCase();
               node.setUserObject(true,isWHOLE_GOTREE,stmp,dec);
               TreePath path=new TreePath(node.getPath());
               rowList.add(path);
            }else {
                node.setUserObject(false,isWHOLE_GOTREE,stmp,dec);
            }
         }
         if(rowList.size()>0) expandTree(rowList);
         scrollTabPane.revalidate();
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Returns the distinct GO codes annotated to one Entrez gene id, bound as a statement
     * parameter. The id must parse as an int, which searchInTree checks first. Returns null on
     * SQLException; the result set and statement are closed in every case.
     */
    ArrayList<String> getGoCodeListByGeneID(String _geneID){
        ArrayList<String> gocodeList = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select distinct gocode from "+
                DatabaseConnection.TBL_GB_GO_COMBINE_ALL_LOCUSALL+
                                     " where gene_product_id = ?";
        try {
            ps = atConn.prepareStatement(sql);
            ps.setInt(1, Integer.parseInt(_geneID));
            rs = ps.executeQuery();
            while (rs.next()) {
                gocodeList.add(rs.getString(1));
            }
            return gocodeList;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if(rs != null) rs.close();
                if(ps != null) ps.close();
            } catch (SQLException ex) {ex.printStackTrace();}
        }
    }

    /**
     * Same lookup by gene symbol. initDBConnection keeps an existing connection, so arrayconn is
     * used only while atConn is still null. Any failure is printed and the list gathered so far is
     * returned rather than null.
     */
    ArrayList<String> getGoCodeListByGeneName(String _geneName){
        ArrayList<String> gocodeList = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select distinct gocode from "+
                DatabaseConnection.TBL_GB_GO_COMBINE_ALL_LOCUSALL+
                        " where gene_product_symbol = ? ";

        try {
           initDBConnection(arrayconn);
           ps = atConn.prepareStatement(sql);
           ps.setString(1, _geneName);
           rs = ps.executeQuery();
           while (rs.next()) gocodeList.add(rs.getString(1));
           return gocodeList;
        } catch(Exception ex) {
           System.err.println("sql="+sql);
           System.err.println("Exception="+ex);
        }
        return gocodeList;
    }

    /**
     * Marks every node whose code is among the gene's GO codes. The first nextElement skips the
     * root in breadth-first order. With no codes it reports zero and returns before touching
     * labels, leaving them as resetTree in searchInTree left them.
     */
    void searchGeneInTree(String sss) {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
         treeNode root=(treeNode)model.getRoot();
         Enumeration enu=root.breadthFirstEnumeration();
         enu.nextElement();
         initDBConnection(arrayconn);
         rowList.clear();
         ArrayList<String> foundGoCodeList = getGoCodeListByGeneID(sss);
         if(foundGoCodeList.size()==0) {
             setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
             JOptionPane.showMessageDialog(getParent(),"<HTML>Totally  <font color=red> 0 </font>  Record(s) found.</HTML>","Report",
                  JOptionPane.INFORMATION_MESSAGE);
             statusBar.setText("Total Record Found = 0");
             return;
         }
         int recFound=0;
         while(enu.hasMoreElements()) {
             treeNode node =(treeNode)enu.nextElement();
             String tmpGocode =node.getName();
             String stmp=node.getGoTerm();
             if(stmp==null) continue;
             stmp=node.getGoACC()+":"+stmp;
             BigDecimal dec=new BigDecimal(node.getDecimalPValue());
             if(foundGoCodeList.contains(tmpGocode)) {
                 node.setUserObject(true,isWHOLE_GOTREE,stmp,dec);
                 TreePath path=new TreePath(node.getPath());
                 rowList.add(path);
                 recFound++;
            }else {
                node.setUserObject(false,isWHOLE_GOTREE,stmp,dec);
            }
         }
         if(rowList.size()>0) expandTree(rowList);
         scrollTabPane.revalidate();
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         JOptionPane.showMessageDialog(getParent(),"<HTML>Totally  <font color=red> "+recFound+
                                   " </font>  Record(s) found.</HTML>","Report",
                                                           JOptionPane.INFORMATION_MESSAGE);
        statusBar.setText("Total Record Found="+recFound);
    }


    /**
     * Dispatches the tree search box by mode after resetTree removes earlier highlights. Empty
     * input is refused. Mode 2 refuses text that is not an int; modes 3 and 4 check the number's
     * range first and then parse the field text again.
     */
    void searchInTree(int RADIO_SELECTION) {
      resetTree(isWHOLE_GOTREE);
      String s=searchInput.getText().trim();
      if(s.equals("")) {
          JOptionPane.showMessageDialog(getParent(), "No input", "No input", JOptionPane.INFORMATION_MESSAGE);
          return;
      }
      switch(RADIO_SELECTION) {
          case 1:
              searchTermInTree(s);
              break;
          case 2:
             try {
                Integer.parseInt(s);
              }catch(NumberFormatException ex) {
                  JOptionPane.showMessageDialog(getParent(),"Your input is not a valid EntrezGeneID. Please check it."
                      ,"Check input",JOptionPane.INFORMATION_MESSAGE);
                  return;
              }
              searchGeneInTree(s);
              break;
           case 3:
                      if(!checkInput()) return;
                      searchPValueInTree(Double.parseDouble(searchInput.getText().trim()));
                      return;
            case 4:
                      if(!checkInputEvalue()) return;
                      searchEValueInTree(Double.parseDouble(searchInput.getText().trim()));
                      return ;
              case 5:
              {
                  searchGoIDInTree(s);
                  return;
              }
              case 6:
              searchNameInTree(s);
              break;
      }
    }

    /**
     * Splits the input area into lines, trims each and drops blank ones. Example: "A\n\n B \n"
     * gives {"A", "B"}. Returns null, not an empty array, when the area is empty or whitespace
     * only.
     */
    String[] getInputData() {
         String tmp=proteinTextArea.getText();
         if(tmp==null || tmp.trim().length()==0) return null;
         StringTokenizer st=new StringTokenizer(tmp,"\n");
         int tokens=st.countTokens();
         ArrayList inputs=new ArrayList();
         for(int i=0;i<tokens;i++) {
             String stmp=st.nextToken().trim();
             if(!stmp.equals("")) inputs.add(stmp);
         }
         String[] input=new String[inputs.size()];
         for(int i=0;i<input.length;i++) input[i]=(String)inputs.get(i);
         return input;
    }

    /**
     * Adds the non-blank lines that parse as int and drops the rest; it returns true in every
     * case. Example: "7157\nTP53\n 1017" adds "7157" and "1017".
     */
    boolean getInputDataLocus(ArrayList array) {
        String tmp=proteinTextArea.getText();
        StringTokenizer st=new StringTokenizer(tmp,"\n");
        ArrayList input=new ArrayList();
        int tokens=st.countTokens();

        for(int i=0;i<tokens;i++) {
             String stmp=st.nextToken().trim();
             if(!stmp.equals("")) input.add(stmp);
        }
            // non-numeric entries are skipped
            for(int i=0;i<input.size();i++) {
             try {
                 Integer.parseInt((String)input.get(i));
              } catch(NumberFormatException nfe) {
                continue;
              }
              array.add(input.get(i));

           }
        return true;
    }

    /**
     * One listener class for many buttons, told apart by the id given at construction: 1 Search
     * GO, 2 clear input, 4 tree search, 5 clear tree search, 11 advanced search, 17-19 full trees.
     * Other ids do nothing.
     */
    class newsearchListener implements ActionListener {
        int id;
        public newsearchListener(int sel) {
            id=sel;
        }
        public void actionPerformed(ActionEvent e) {
            switch(id) {
                case 1:
                    if(proteinTextArea.getText().trim().equals("")) {
                        isWHOLE_GOTREE=false;
                        JOptionPane.showMessageDialog(getParent(), "No gene product list", "No input", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    if(genome.equals("")) {
                        JOptionPane.showMessageDialog(getParent(), "Please select specie type", "No specie", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    // EntrezGeneID input is converted to ints before searching and is passed with
                    // a null fold list.
                    if(INPUT_SELECTION ==13) {
                        ArrayList list=new ArrayList();
                        //Check input
                        if(getInputDataLocus(list)) {
                            int[] array=new int[list.size()];
                            for(int i=0;i<array.length;i++) {
                                  array[i]=Integer.parseInt((String)list.get(i));
                            }
                            doSearch(array,null);
                        }
                    }else if(INPUT_SELECTION == 16) {
                          doSearchIPI(getInputData());
                    } else {
                        doSearch(getInputData());
                    }
                    break;
                case 2:
                    proteinTextArea.setText("");
                    comboBox.setSelectedIndex(0);
                    break;
               case 4:
                      searchInTree(RADIO_SELECTION);
                      break;
                case 5:
                      FOLDSET = null;
                      searchInput.setText("");
                      resetTree(isWHOLE_GOTREE);
                      scrollTabPane.revalidate();
                      break;
               case 11:
                      advanceSearch();
                      break;
               case 17 :
                      doSearch(9606);
                      break;
               case 18 :
                      doSearch(10090);
                      break;
               case 19 :
                      doSearch(10116);
                      break;
            }
        }
    }

    /**
     * Gathers the dialog fields into the six-slot array that advanceSearchCombine expects. In
     * whole-tree mode the p-value and enrichment slots are forced empty, switching those filters
     * off. Nothing happens when the dialog closes without a search.
     */
    void advanceSearch() {
        AdvanceSearchDialog ad=new AdvanceSearchDialog(this,isWHOLE_GOTREE);
        ad.setLocationRelativeTo(this);
        if(!ad.getSearch()) return;
        String[] values=new String[6];
        values[0]=ad.getGOTerm();
        values[1]=ad.getGeneName();
        if(isWHOLE_GOTREE) {
            values[2]="";
            values[3]="";
        } else {
            values[2]=ad.getPValue();
            values[3]=ad.getEValue();
        }
        values[4]=ad.getNumberOfGene();
        values[5]=ad.getNodeLevel();
        advanceSearchCombine(values);
    }

    /**
     * Number of distinct getArrayList values across the node and all its descendants.
     */
    int countUniqueGene(treeNode mnode) {
        Enumeration enu=mnode.breadthFirstEnumeration();
        int count=0;
        treeNode node =null;
        HashSet set=new HashSet();
        while(enu.hasMoreElements()) {
            node=(treeNode)enu.nextElement();
            set.addAll(node.getArrayList());
        }
        return set.size();
    }

    /**
     * Adds every gene name in the subtree to the caller's set and returns the set's new size, so a
     * set shared across calls yields a running count of distinct names.
     */
    int countUniqueGeneSet(treeNode mnode,HashSet set) {
        Enumeration enu=mnode.breadthFirstEnumeration();
        int count=0;
        ArrayList tmpgene;
        while(enu.hasMoreElements()) {
            treeNode node=(treeNode)enu.nextElement();
            tmpgene=node.getGeneNameArray();
            for(int i=0;i<tmpgene.size();i++) set.add(tmpgene.get(i));
        }
        return set.size();
    }

    /**
     * Copies one row per distinct GO accession into a TempTable through atConn before the Terms
     * and Genes tables are built. Breadth-first order means the shallowest node for each accession
     * is kept; the root is skipped. The category is the first character of the node's code read as
     * a digit, so a code beginning "2|" stores 2. CALCULATEFOR2TABLE then stops later tab builds
     * from posting the same tree again.
     */
    void post2TempTermTable() {
        treeNode root=(treeNode)goTree.getModel().getRoot();
        Enumeration enu=root.breadthFirstEnumeration();
        enu.nextElement();
        // keep one node per distinct GO accession
        int count=0;
        HashMap<String,treeNode>  gotermNode=new HashMap<String,treeNode>();
        while(enu.hasMoreElements()) {
            treeNode node =(treeNode)enu.nextElement();
            // Keyed by accession: the first node met for an accession wins and later duplicates
            // elsewhere in the tree are ignored.
            if(!gotermNode.containsKey(((treeNode)node).getGoACC())) {
                gotermNode.put(((treeNode)node).getGoACC(),node);
            }
        }
        TempTable tmpGoTerm=new TempTable(atConn);
        Set keySet=gotermNode.entrySet();
        Iterator i=keySet.iterator();
        while(i.hasNext()){
            Map.Entry me=(Map.Entry)i.next();
            treeNode tnode=(treeNode)me.getValue();
            tmpGoTerm.insert(tnode.getGoACC(),tnode.getLevel(),tnode.getFisherPValue(),tnode.getEnrichFactor(),tnode.getCount(),
                     Integer.parseInt(String.valueOf(tnode.getName().charAt(0))));
        }
        tmpGoTerm.execute();
        tmpGoTerm.clean();
        CALCULATEFOR2TABLE=true;
    }

    /**
     * Term table for one category from the results view: id, term, level rounded to 2 places,
     * p-value, enrichment and gene hits, first sorted by PVALUE. setSideScrollTable links row
     * clicks to the right-hand gene table. _genome is not used in the query.
     */
    void set3TermCategoryTable(int catID, JScrollPane scroll, String _genome) {
       String sqlName = " select goid,goterm, round(golevel,2) as \"Level\", " +
                                                "pvalue, evalue as \"E Value\",geneCount as \"GeneHits\" from " +
                                                DatabaseConnection.VW_GB_GOTERMVIEW+
                                                " where cat = "+ catID;

       GeneTableView gv=new GeneTableView();
       gv.setGeneListReady(true);
       gv.setMainFrame(this);
       gv.addSortField("PVALUE");
       gv.DeployTableEdit(scroll,connection,sqlName,atConn);
       gv.setSideScrollTable(scrollTable);
       gv.enableTempTable();
   }

    /**
     * Whole-tree term table: categories 1, 2 and 3 select the molecular_function,
     * biological_process and cellular_component term types, and gene counts come from the species'
     * tax id.
     */
    void set3AllTermCategoryTable(int catID, JScrollPane scroll, String _genome) {
       String go_Pattern = null;
       switch(catID) {
           case 1 : go_Pattern = "molecular_function";break;
           case 2 : go_Pattern = "biological_process";break;
           case 3 : go_Pattern = "cellular_component";break;
       }

       String sqlName = "Select Term,GOID,b.genecount  from "+
       DatabaseConnection.VW_GB_GO_TERM_ALL + " a join "+
               DatabaseConnection.TBL_GB_GO_GENECOUNT + " b  on a.id = b.id"+
               " where term_type = '"+go_Pattern+"' and b.tax_id = "+Constant.getTax_ID(_genome);

       GeneTableView gv=new GeneTableView();
       gv.setMainFrame(this);
       gv.DeployTableEdit(scroll,connection,sqlName,atConn);
       gv.setSideScrollTable(scrollTable);
   }

    /**
     * Fills the three Terms sub-tabs on first visit. A whole tree reads the static term tables by
     * species; a list search first posts the tree's terms to the temp table unless that was
     * already done. Category ids here pair 1 with the MF tab, 3 with BP and 2 with CC.
     */
    void buildALLTERM(String _genome) {
        Constant.getTax_ID(_genome);
        if(isWHOLE_GOTREE) {
            set3AllTermCategoryTable(1,scrollALLTERM_MF,_genome);
            set3AllTermCategoryTable(2,scrollALLTERM_BP,_genome);
            set3AllTermCategoryTable(3,scrollALLTERM_CC,_genome);
        } else {
            if(!CALCULATEFOR2TABLE) post2TempTermTable();
            //for hierachy table
            set3TermCategoryTable(1,scrollALLTERM_MF,_genome);
            set3TermCategoryTable(3,scrollALLTERM_BP,_genome);
            set3TermCategoryTable(2,scrollALLTERM_CC,_genome);
        }
        TABONE=true;
    }

    /**
     * Genes-by-term table for the submitted genes: catID 1, 2 and 3 select codes starting "3|",
     * "2|" and "1|". The species view comes from the tax id, any unknown id falling back to the
     * all-species view, and the join with TBL_GB_TMP_LOCUSINPUT limits rows to the input list.
     */
    void set3GeneCategoryTable(int catID, JScrollPane scroll, String _genome) {
       String go_Pattern=null,go_tableName=null;
       switch(catID) {
           case 1 : go_Pattern = "3|%";break;
           case 2 : go_Pattern = "2|%";break;
           case 3 : go_Pattern = "1|%";break;
       }

       int tax_id = Constant.getTax_ID(_genome);

       switch(tax_id) {
           case 9606 :  go_tableName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_HUMAN;break;
           case 10090 : go_tableName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_MOUSE;break;
           case 10116 : go_tableName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_RAT;break;
           default: go_tableName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_LOCUSALL;
       }
       String sqlName = " select distinct gene_product_symbol as gene,goterm_name as term,acc as goid  from "+
               go_tableName + " a join "+
               DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " b on a.gene_product_id = b.locusid "+
               " where gocode like '"+ go_Pattern+"'";

       GeneTableView gv=new GeneTableView();
       gv.setMainFrame(this);
       gv.DeployTableEdit(scroll,connection,sqlName,atConn);
       gv.setSideScrollTable(scrollTable);
       gv.enableTempTable();
   }

    /**
     * Whole-tree form of the same table, read straight from the species view with no join to the
     * input list.
     */
    void set3AllGeneCategoryTable(int catID, JScrollPane scroll, String _genome) {
       String go_Pattern=null,go_tableName=null;
       switch(catID) {
           case 1 : go_Pattern = "3|%";break;
           case 2 : go_Pattern = "2|%";break;
           case 3 : go_Pattern = "1|%";break;
       }
       int tax_id = Constant.getTax_ID(_genome);
       switch(tax_id) {
           case 9606 :  go_tableName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_HUMAN;break;
           case 10090 : go_tableName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_MOUSE;break;
           case 10116 : go_tableName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_RAT;break;
           default: go_tableName = DatabaseConnection.VW_GB_GO_COMBINE_ALL_LOCUSALL;
       }

       String sqlName = "select gene_product_symbol as gene,goterm_name as term,acc as goid  from "+
               go_tableName + " where gocode like '"+ go_Pattern+"'";
       GeneTableView gv=new GeneTableView();
       gv.setMainFrame(this);
       gv.DeployTableEdit(scroll,connection,sqlName,atConn);
       gv.setSideScrollTable(scrollTable);
   }

    /**
     * Fills the three Genes sub-tabs, posting the tree's terms first for list searches, and marks
     * TABTWO.
     */
    void buildALLGENE (String _genome) {
       Constant.getTax_ID(_genome);
        if(isWHOLE_GOTREE) {
            set3AllGeneCategoryTable(1,scrollALLGENE_BP,_genome);
            set3AllGeneCategoryTable(2,scrollALLGENE_CC,_genome);
            set3AllGeneCategoryTable(3,scrollALLGENE_MF,_genome);
        } else {
            if(!CALCULATEFOR2TABLE) {
                post2TempTermTable();
            }
            set3GeneCategoryTable(1,scrollALLGENE_BP,_genome);
            set3GeneCategoryTable(2,scrollALLGENE_CC,_genome);
            set3GeneCategoryTable(3,scrollALLGENE_MF,_genome);
        }
        TABTWO=true;
    }

    /**
     * Builds the pruned-tree tab. Node coordinates are calculated only once per search, guarded by
     * CALCULATE, since they depend only on the tree's shape. BuildTreeCluster gets a
     * treeNodeListener so clicking a node fills the side gene table. Returns the cluster's leaf
     * count.
     */
    int buildTABTREE() {
        System.currentTimeMillis();
        if(!CALCULATE)  {
            calculateNodeXYPosition();
            CALCULATE=true;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        BuildTreeCluster btc=new BuildTreeCluster((treeNode)goTree.getModel().getRoot(),new treeNodeListener(),this );
        JViewport vp=scrollTREECLUSTER.getViewport();
        if(vp.getComponentCount()>0) vp.remove(vp.getComponent(0));
        vp.add(btc.getTabbedPane());
        TABTREE=true;
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return btc.getLeafCount();
    }

    /**
     * Mean x of the direct children. postOrderTraversTree calls it only for non-leaf nodes after
     * their children, so count is at least 1 and every child's x is set. Example: children at 35,
     * 70 and 105 give 70.
     */
    double getNode_X(treeNode node) {
        Enumeration enu=node.children();
        treeNode mnode=null;
        int count=0;
        double x=0;
        while(enu.hasMoreElements()) {
            mnode =(treeNode)enu.nextElement();
            x+=mnode.getX();
            count++;
        }
        x=x/count;
        return x;
    }

    /**
     * Lays out one subtree. Post-order visits children before parents, so leaves get x from left
     * to right, 35 pixels apart starting at 35, and each parent is centred over its children. y is
     * 60 pixels per level below a top margin of 30, so a level-2 node sits at 150. LEAFCOUNT
     * starts at 0 on each call, so every top-level subtree begins at x = 35.
     */
    void postOrderTraversTree(treeNode node) {
        Enumeration enu=node.postorderEnumeration();
        treeNode mnode;
        final int X_GAP=35,
                 X_X=35 ,
                 Y_GAP=60,
                 Y_TOP=30;
        int       LEAFCOUNT=0;
        double x,y;
        while(enu.hasMoreElements()) {
           mnode=(treeNode)enu.nextElement();
           if(mnode.isLeaf()) {
               x=X_GAP+LEAFCOUNT*X_X;
               y=mnode.getLevel()*Y_GAP+Y_TOP;
               mnode.setX(x);
               mnode.setY(y);
               LEAFCOUNT++;
           } else {
               mnode.setX(getNode_X(mnode));
               mnode.setY(mnode.getLevel()*Y_GAP+Y_TOP);
           }
       }
    }

    //Tree layout to build tree cluster
    void calculateNodeXYPosition() {
        // Each child of the root is laid out separately; the root itself gets no coordinates.
        treeNode root=(treeNode)goTree.getModel().getRoot();
        Enumeration enu=root.children();
        while(enu.hasMoreElements()) {
            treeNode mnode=(treeNode)enu.nextElement();
            postOrderTraversTree(mnode);
        }
    }

    /**
     * Builds the GO Path plots. For each top-level branch every leaf is scored by summing -log10
     * of the Fisher p-values along its path from the root; scores are sorted ascending and the
     * paths of the highest-scoring leaves, at most TOPTEN, go to keepTreePath. Example: p-values
     * 1, 0.01 and 0.001 on a path score 0 + 2 + 3 = 5. PPlotGraph draws the kept paths, and
     * GraphClick maps a click back through the same keepTreePath index. Returns the leaf count of
     * the last branch.
     */
    int buildTABGraph() {
        treeNode root=(treeNode)goTree.getModel().getRoot();
        ArrayList list=new ArrayList();
        int i=0;
        double pValue=0,ncount;
        Enumeration enu,children =root.children();
        keepTreePath=new ArrayList();
        ArrayList treepath=new ArrayList();
        int size=0;
        while(children.hasMoreElements()) {
            treeNode node=null;
            treeNode tmpNode=(treeNode)children.nextElement();
            enu=tmpNode.depthFirstEnumeration();
            list=new ArrayList();
            while(enu.hasMoreElements()) {
                node =(treeNode)enu.nextElement();
                if(!node.isLeaf()) continue;
                // treepath is filled in the same order as list, so the sort's original indices
                // recover each leaf's path; it is cleared after each branch.
                TreeNode[] nodeArray=(TreeNode[])node.getPath();
                TreePath path=new TreePath(nodeArray);
                treepath.add(path);
                int count=node.getArrayList().size();
                pValue=0.0;
                ncount=0;
                treeNode mnode =null;
                for(i=0;i<nodeArray.length;i++) {
                    mnode=(treeNode)nodeArray[i];
                    // A zero p-value is skipped because log10(0) would make the score infinite.
                    if(mnode.getFisherPValue()!=0)
                        pValue-=Math.log(mnode.getFisherPValue())/(Math.log(10));
                }
                list.add(String.valueOf(pValue));
            }
            size = list.size();
            List<Pair<Double, Integer>> val_ix_pairs = new ArrayList<Pair<Double, Integer>>(size);
            for (int j = 0; j < size; j++) {
                 val_ix_pairs.add(Pair.<Double, Integer>make(Double.parseDouble((String)list.get(j)), j));
             }
             // Orders pairs by score, ascending; equal scores compare as 0, and Collections.sort
             // is stable, so ties keep leaf order.
             Comparator<Pair<Double, Integer>> compare_first =
                 new Comparator<Pair<Double, Integer>>() {
                 public int compare(Pair<Double, Integer> p1,
                                    Pair<Double, Integer> p2) {
                   return p1.fst().equals(p2.fst()) ? 0
                                                   : (p1.fst() - p2.fst() < 0.0) ? -1 : 1;
                 }

                 public boolean equals(Object o) {
                   if (this == o) return true;
                   return false;
                 }
             };
             Collections.sort(val_ix_pairs, compare_first);
             double sorting[] = new double[size];
             int    sortIndex[] = new int[size];
             for (i = 0; i < size; i++) {
                 Pair<Double, Integer> p = val_ix_pairs.get(i);
                 sorting[i]          = p.fst();
                 sortIndex[i]        = p.snd();
             }

             if(size < 10) {
               for(i = size-1;i > 0;i--) {
                  keepTreePath.add(treepath.get(sortIndex[i]));
              }
             } else {
                 // With 10 or more leaves the loop walks down from the highest score and stops
                 // after TOPTEN paths.
                 for(i = size-1; i > (size-TOPTEN-1);i--){
                     keepTreePath.add(treepath.get(sortIndex[i]));
                 }
            }

            treepath.clear();
        }
        JViewport vp=scrollPPlot.getViewport();
        if(vp.getComponentCount()>0) vp.remove(vp.getComponent(0));
        JTabbedPane gopathTab=new JTabbedPane();
        PPlotGraph ppg=new PPlotGraph(keepTreePath);
        ppg.addCompletionActionListener(new GraphClick());
        ChartPanel chart[]=ppg.getChart();
        for(i=0;i<chart.length;i++){
            JPanel p1=new JPanel();
            p1.setLayout(new BorderLayout());
            p1.add("Center",chart[i]);
            p1.add("South",new JLabel("(click the above to go to Tree display)",JLabel.CENTER));
            String title = chart[i].getChart().getTitle().getText();
            gopathTab.addTab(title,null,p1,title+" GO Path");
        }
        gopathTab.setSelectedIndex(0);
        vp.add(gopathTab);
        // Forces the new charts to paint at once instead of waiting for the next repaint.
        vp.paintImmediately(0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
        TABGRAPH=true;
        return size;
    }

    /**
     * Marks cluster terms from the leaves upwards, adding their paths to rowList. Leaves above
     * level 4 qualify with getCount() of at least 5 and Fisher p at most 0.05. Deeper leaves
     * climb: a significant child whose getCount() equals its parent's is taken and the climb goes
     * on; otherwise the parent is taken when its own -p*log10(p) is at least the sum of its
     * children's. Example: parent p = 0.01 gives 0.02; children 0.001 and 0.5 give 0.003 + 0.1505,
     * so the parent is not taken.
     */
    void findLeafEntropy(treeNode root) {
        Enumeration enu=root.depthFirstEnumeration();
        double pvalue=0,
               entropy;
        HashMap map=new HashMap();
        HashMap mapleaf=new HashMap();
        while(enu.hasMoreElements()) {
            treeNode node =(treeNode)enu.nextElement();
            if(!node.isLeaf()) continue;
            treeNode mnode;
            String leafTerm=node.getGoTerm();
            if(node.getLevel()<4) {
                if(node.getCount()>=5 && node.getFisherPValue()<=0.05) {
                    treeNode oldkey =(treeNode)map.put(node.getName(),node);
                    TreePath path=new TreePath(node.getPath());
                    rowList.add(path);
                }
            } else  {
                 while(node.getLevel()>=4) {
                     mnode=node;
                     int nchild=node.getCount();
                     node=(treeNode)node.getParent();
                     if(nchild==node.getCount() && node.getCount()>=5 && mnode.getFisherPValue()<=0.05) {
                         treeNode oldkey =(treeNode)map.put(mnode.getName(),mnode);
                         TreePath path=new TreePath(mnode.getPath());
                         rowList.add(path);
                         continue;
                     }
                     Enumeration children =node.children();
                     pvalue=0;
                     while(children.hasMoreElements()) {
                         mnode=(treeNode)children.nextElement();
                         // Children with p at or below 1e-20 are left out, keeping log10 of zero
                         // or near-zero values out of the sum.
                         if(mnode.getFisherPValue()<=Math.pow(10,-20)) continue;
                         pvalue-=mnode.getFisherPValue()*Math.log(mnode.getFisherPValue())/Math.log(10);
                     }
                     entropy=-(node.getFisherPValue()*Math.log(node.getFisherPValue()))/Math.log(10);
                     if(node.getLevel()>=4 && entropy>=pvalue && node.getCount()>=5 && node.getFisherPValue()<=0.05) {
                         TreePath path=new TreePath(node.getPath());
                         rowList.add(path);
                         treeNode oldkey =(treeNode)mapleaf.put(leafTerm,node);
                         treeNode oldkey2 =(treeNode)map.put(node.getName(),node);
                    }
                }
            }
        }

        Collection  collection = map.values();
        Object []obj=collection.toArray();
        treeNode node=null;
        for(int i=0;i<obj.length;i++) {
            node=(treeNode)obj[i];
        }
    }

    /**
     * Distinct getArrayList values across a node's descendants, without the node itself; a leaf
     * returns its own list size instead.
     */
    int findChildrenGeneCountSum(treeNode mnode) {
        if(mnode.isLeaf()) return mnode.getArrayList().size();
        Enumeration enu=mnode.breadthFirstEnumeration();
        enu.nextElement();
        HashSet set=new HashSet();
        while(enu.hasMoreElements()) {
          treeNode node =(treeNode)enu.nextElement();
          set.addAll(node.getArrayList());
        }
        return set.size();
    }

    /**
     * Recursive search for the lowest significant term of a cluster, adding its path to rowList; p
     * is the parent's weighted entropy. A node with getCount() at most MINIMUMNODE ends the
     * search. A child with the same getCount() and p at most 0.05 is followed instead of this
     * node. Otherwise children's weights -p*log10(p)/level are summed: if the sum does not exceed
     * p and this node is at level 4 or deeper, or a leaf, it is taken; else each child is searched
     * with its own weight. Example: child p = 0.01 at level 4 weighs 0.02 / 4 = 0.005.
     */
    void findBottomClusterTerm(treeNode node,double p) {
         if(node.getCount()<=MINIMUMNODE) return;

         double pvalue=0,
                entropy;

         treeNode mnode=null;
         Enumeration enu=node.children();
         boolean exist=false;
         while(enu.hasMoreElements()) {
             pvalue=0;
             mnode=(treeNode)enu.nextElement();
             if(mnode.getCount() == node.getCount() && mnode.getFisherPValue()<=0.05) {
                 exist=true;
                 if(mnode.getFisherPValue()<=Math.pow(10,-20)) {
                     pvalue=0;
                 } else {
                     pvalue=-(mnode.getFisherPValue()*Math.log(mnode.getFisherPValue())/Math.log(10))/
                         (mnode.getLevel());
                 }
                 findBottomClusterTerm(mnode,pvalue);
             }
        }
        // When a same-size significant child exists the search has moved down into it, so this
        // node is not considered.
        if(exist) return;
        enu=node.children();
        while(enu.hasMoreElements()) {
            mnode=(treeNode)enu.nextElement();
            if(mnode.getFisherPValue()<=Math.pow(10,-20)) continue;
            pvalue-=mnode.getFisherPValue()*Math.log(mnode.getFisherPValue())/Math.log(10)/(mnode.getLevel());
        }

        if(pvalue<=p && (node.getLevel()>=4 || node.isLeaf())) {
            TreePath path=new TreePath(node.getPath());
            rowList.add(path);
            return;
        }

        pvalue=0;
        enu=node.children();
        while(enu.hasMoreElements()) {
            mnode=(treeNode)enu.nextElement();
            if(!(mnode.getFisherPValue()<=Math.pow(10,-20))) {
                pvalue=-mnode.getFisherPValue()*Math.log(mnode.getFisherPValue())/Math.log(10)/(mnode.getLevel());
            }
            findBottomClusterTerm(mnode,pvalue);
        }
    }

    /**
     * Builds a tab's contents the first time it is selected after a search, guarded by the lazy
     * flags. Indices follow updateFrame without the Genes tab: 1 Terms, 2 GO Path, 3 GO Tree
     * Prune; index 0, the tree, is already built. A modeless loading window stays up during the
     * build and is closed afterwards.
     */
    class myChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            JTabbedPane tab=(JTabbedPane)e.getSource();
            int id=tab.getSelectedIndex();

            Window splash_win = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance(), "Loading data ...");

            switch (id) {
                case 1: if(!TABONE) buildALLTERM(genome); break;
                case 2: if(!TABGRAPH) buildTABGraph();break;
                case 3: if(!TABTREE) {
                     String s1 = statusBar.getText();
                     // The status bar explains the pruning while the cluster is built, then gets
                     // its earlier text back.
                     statusBar.setText("The tree has been pruned with the default values. Please reset tree "+
                                       "if you would like to have a full tree. " +
                                       "The prune time depends on size of the gene list.");
                     buildTABTREE(); statusBar.setText(s1);}
                     break;
            }
             splash_win.dispose();
          tab.paintImmediately(0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
       }
    }

    /**
     * Double-click handler for the term category tabs: before the temp table exists it builds the
     * Terms tables and stops; afterwards it dispatches on the clicked tab's title.
     */
    class SwitchChangeListener extends MouseAdapter {
         public void mouseReleased(MouseEvent e) {
                    if(e.getClickCount()<2) return;
                    JTabbedPane tab=(JTabbedPane)e.getSource();
                    int id=tab.getSelectedIndex();
                    String title=tab.getTitleAt(id);
                    if(!CALCULATEFOR2TABLE) {
                        buildALLTERM(genome);
                        return;
                    }

                    Window splash_win = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance(), "Loading data ...");

                    if(title.equals("")) switchTermTabTable(title,dataForTerm_MF, scrollALLTERM_MF);
                    else if(title.equals("Biological process")) switchTermTabTable(title,dataForTerm_BP,scrollALLTERM_BP);
                    else if(title.equals("Cellular component")) switchTermTabTable(title,dataForTerm_CC,scrollALLTERM_CC);

                    splash_win.dispose();
        }
    }

    void switchTermTabTable(String scategory,Vector data, JScrollPane scroll) {
    }

    /**
     * Ids 0-2 only set genome to Human, Mouse or Rat from arrayGenome. Ids 17-19 come from the
     * full-tree buttons: the user confirms the species named by arrayGenome[id-17], and the same
     * id is forwarded to newsearchListener, which maps it to tax id 9606, 10090 or 10116. A null
     * event is passed because that listener does not read it.
     */
    class radioListenerSelGenome implements ActionListener {
        int id;
        public radioListenerSelGenome(int idd) {
            id=idd;
        }
        public void actionPerformed(ActionEvent e) {
            if(id<3) {
                genome=arrayGenome[id];
                return;
            }
            if(id>16 && id<19) genome=arrayGenome[id-17];
            int rc=JOptionPane.showConfirmDialog(null,"Display "+arrayGenome[id-17]+" full tree?","Confirm",
                                                 JOptionPane.YES_NO_OPTION);
            if(rc==JOptionPane.YES_OPTION) {
                newsearchListener n1=new newsearchListener(id);
                n1.actionPerformed(null);
            }
        }
    }

    /**
     * Sets the species for IPI searches; ids 0-2 index arrayGenome.
     */
    class ipiradioListenerSelGenome implements ActionListener {
        int id;
        public ipiradioListenerSelGenome(int idd) {
            id=idd;
        }
        public void actionPerformed(ActionEvent e) {
            ipigenome=arrayGenome[id];
        }
    }

    /**
     * Keeps ARRAY_TYPE and ARRAY_ID in step with the array combo box. Index 0, the sentinel entry,
     * clears the array and restores genome from whichever species radio is selected; any other
     * entry resolves its id through ARRAYIDMAP. A negative index is ignored. Species controls are
     * then enabled or disabled through setHumanMouseRatAll.
     */
    class ComboBoxAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JComboBox box=(JComboBox)e.getSource();
            int index=box.getSelectedIndex();
            if(index<0) return;
            if(index==0) {
                ARRAY_TYPE="Don't know array type";
                ARRAY_ID=-1;
                // component 0 of pgenome is the strut, radio buttons follow
                for(int i=1;i<pgenome.getComponentCount();i++) {
                    JRadioButton bb=(JRadioButton)pgenome.getComponent(i);
                    if(bb.isSelected()) {
                        genome=arrayGenome[i-1];
                        break;
                    }
                }
            } else {
                ARRAY_TYPE=(String)box.getSelectedItem();
                ARRAY_ID=Integer.parseInt((String)ARRAYIDMAP.get(ARRAY_TYPE));
            }
            setHumanMouseRatAll(index,0);
        }
    }

    /**
     * Shared by the tree search modes and the input type radios. Ids below 10 set RADIO_SELECTION
     * and change the prompt beside the search box. Ids 11-16 set INPUT_SELECTION and its display
     * name, then update the species controls; 21 and 22 only set OFFICIAL.
     */
    class radioListenerSel implements ActionListener {
        int id;
        public radioListenerSel(int idd) {
            id=idd;
        }
        public void actionPerformed(ActionEvent e) {
            if(id<10) {
                RADIO_SELECTION=id;
                switch(RADIO_SELECTION) {
                    case 1: mylabel.setText("Find terms containing "); break;
                    case 2: mylabel.setText("Find EntrezGeneID in tree "); break;
                    case 3: mylabel.setText("P value <= "); break;
                    case 4: mylabel.setText("E value >= "); break;
                    case 5: mylabel.setText("Find GO ID in the tree "); break;
                    case 6: mylabel.setText("Find gene name in tree "); break;
                }
            } else {
                if(id<21) INPUT_SELECTION=id;
                switch(id) {
                    case 11: STR_INPUT_SELECTION="GeneBankAcc"; break;
                    case 12: STR_INPUT_SELECTION="UnigeneID"; break;
                    case 13: STR_INPUT_SELECTION="EntrezGeneID"; break;
                    case 14: STR_INPUT_SELECTION="SwissProACC"; break;
                    case 15: STR_INPUT_SELECTION="Gene Name"; break;
                    case 16: STR_INPUT_SELECTION="IPI"; break;
                    case 21: OFFICIAL=1; break;
                    case 22: OFFICIAL=2; break;
                }
                if(id<21) setHumanMouseRatAll(id,1);
            }
        }
    }

    /**
     * Enables the species controls that suit the current input; function is 1 when called for an
     * input type radio and 0 for the array combo box. IPI input (16) enables the IPI species
     * radios and disables the combo box; every other call disables the IPI radios and enables the
     * combo. The gene-name species radios and the official-name box are enabled only for gene-name
     * input without an array, or when the combo returns to the sentinel while gene-name input is
     * selected.
     */
    void setHumanMouseRatAll(int id, int function) {
        if(id==16 && function==1) {
            for(int i=1;i<ipipgenome.getComponentCount();i++) {
                JRadioButton bb=(JRadioButton)ipipgenome.getComponent(i);
                bb.setEnabled(true);
            }
            comboBox.setEnabled(false);
            return;
        }
        comboBox.setEnabled(true);
        int i;
        for(i=1;i<ipipgenome.getComponentCount();i++) {
            JRadioButton bb=(JRadioButton)ipipgenome.getComponent(i);
            bb.setEnabled(false);
        }
        if((id==15 && function==1 && (ARRAY_TYPE==null || ARRAY_TYPE.startsWith("Don't")))
                || (id==0 && function==0 && INPUT_SELECTION==15)) {
            pgenome.setEnabled(true);
            for(i=1;i<pgenome.getComponentCount();i++) {
                JRadioButton bb=(JRadioButton)pgenome.getComponent(i);
                bb.setEnabled(true);
            }
            rbuttonOfficial.setEnabled(true);
        } else {
            pgenome.setEnabled(false);
            for(i=1;i<pgenome.getComponentCount();i++) {
                JRadioButton bb=(JRadioButton)pgenome.getComponent(i);
                bb.setEnabled(false);
            }
            rbuttonOfficial.setEnabled(false);
        }
    }

    /**
     * Finds nodes by GO accession, ignoring case. Input without a leading "GO" gets "GO:"
     * prepended, so "0001234" becomes "GO:0001234". Labels show the Fisher p rounded to 3
     * significant digits, 0.0012345 becoming 0.00123. When there are matches the model is reloaded
     * a second time before expandTree.
     */
    public void searchGoIDInTree(String _GOID) {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
         model.reload();
         treeNode root=(treeNode)model.getRoot();
         Enumeration enu=root.depthFirstEnumeration();
         rowList.clear();
         String lookupID=_GOID;
         if(!lookupID.startsWith("GO")) lookupID="GO:"+_GOID;
         int recFound=0;
         while(enu.hasMoreElements()) {
             treeNode node =(treeNode)enu.nextElement();
             String stmp=node.getGoTerm();
             if(stmp==null) continue;
             double pfisher=node.getFisherPValue();
             String goID=node.getGoACC();
             BigDecimal dec=new BigDecimal(pfisher);
             dec=dec.round(new MathContext(3));
             if(goID!=null && goID.equalsIgnoreCase(lookupID)) {
                 node.setUserObject(true,isWHOLE_GOTREE,stmp,dec);
                 TreePath path=new TreePath(node.getPath());
                 rowList.add(path);
                 recFound++;
             } else {
                 node.setUserObject(false,isWHOLE_GOTREE,stmp,dec);
             }
         }
         if(rowList.size()>0) {
             model.reload();
             expandTree(rowList);
         }
         scrollTabPane.revalidate();
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         JOptionPane.showMessageDialog(getParent(),"<HTML>Totally  <font color=red> "+recFound+
                                   " </font>  Record(s) found.</HTML>","Report",
                                                           JOptionPane.INFORMATION_MESSAGE);
         statusBar.setText("Total Record Found="+recFound);
    }

    /**
     * Highlights nodes whose enrichment factor is at least value; checkInputEvalue has already
     * refused negatives. Labels use "accession:term" with p rounded to 3 significant digits.
     */
    void searchEValueInTree(double value) {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
         model.reload();
         treeNode root=(treeNode)model.getRoot();
         Enumeration enu=root.depthFirstEnumeration();
         rowList.clear();
         int recFound=0;
         while(enu.hasMoreElements()) {
             treeNode node =(treeNode)enu.nextElement();
             String stmp=node.getGoTerm();
             if(stmp==null) continue;
             stmp=node.getGoACC()+":"+stmp;
             double pfisher=node.getFisherPValue();
             double evalue=node.getEnrichFactor();
             BigDecimal dec=new BigDecimal(pfisher);
             dec=dec.round(new MathContext(3));
             if(evalue>=value) {
                 node.setUserObject(true,isWHOLE_GOTREE,stmp,dec);
                 TreePath path=new TreePath(node.getPath());
                 rowList.add(path);
                 recFound++;
             } else {
                 node.setUserObject(false,isWHOLE_GOTREE,stmp,dec);
             }
         }
         if(rowList.size()>0) expandTree(rowList);
         scrollTabPane.revalidate();
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         JOptionPane.showMessageDialog(getParent(),"<HTML>Totally  <font color=red> "+recFound+
                                   " </font>  Record(s) found.</HTML>","Report",
                                                           JOptionPane.INFORMATION_MESSAGE);
         statusBar.setText("Total Record Found="+recFound);
    }

    /**
     * Highlights nodes whose Fisher p is at most value, inclusive, so 0.05 keeps a term with p
     * exactly 0.05. Like the other tree searches it reloads the model first and rebuilds rowList
     * from scratch.
     */
    void searchPValueInTree(double value) {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
         model.reload();
         treeNode root=(treeNode)model.getRoot();
         Enumeration enu=root.depthFirstEnumeration();
         rowList.clear();
         int recFound=0;
         while(enu.hasMoreElements()) {
             treeNode node =(treeNode)enu.nextElement();
             String stmp=node.getGoTerm();
             if(stmp==null) continue;
             stmp=node.getGoACC()+":"+stmp;
             double pfisher=node.getFisherPValue();
             BigDecimal dec=new BigDecimal(pfisher);
             dec=dec.round(new MathContext(3));
             if(pfisher<=value) {
                 node.setUserObject(true,isWHOLE_GOTREE,stmp,dec);
                 TreePath path=new TreePath(node.getPath());
                 rowList.add(path);
                 recFound++;
             } else {
                 node.setUserObject(false,isWHOLE_GOTREE,stmp,dec);
             }
         }
         if(rowList.size()>0) expandTree(rowList);
         scrollTabPane.revalidate();
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         JOptionPane.showMessageDialog(getParent(),"<HTML>Totally  <font color=red> "+recFound+
                                   " </font>  Record(s) found.</HTML>","Report",
                                                           JOptionPane.INFORMATION_MESSAGE);
         statusBar.setText("Total Record Found="+recFound);
    }

    /**
     * Accepts a number from 0 to 1 inclusive for the P value search; out-of-range or non-numeric
     * input shows a message and returns false.
     */
    boolean checkInput() {
        String input=searchInput.getText().trim();
        try {
            double v=Double.parseDouble(input);
            if(v>1 || v<0) {
                JOptionPane.showMessageDialog(this,"Please input value between 0 to 1","No input",JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            return true;
        } catch(NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this,"Please input digit","No input",JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
    }

    /**
     * Accepts any non-negative number, 0 included, for the E value search.
     */
    boolean checkInputEvalue() {
        String input=searchInput.getText().trim();
        try {
            double v=Double.parseDouble(input);
            if(v<0) {
                JOptionPane.showMessageDialog(this,"Please input positive value","No input",JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            return true;
        } catch(NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this,"Please input digit","No input",JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
    }

    /**
     * Renderer that sets left alignment once in its constructor and otherwise defers to
     * DefaultTableCellRenderer.
     */
    class CenterRenderer extends DefaultTableCellRenderer {
        public CenterRenderer() {
            setHorizontalAlignment(LEFT);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
            return this;
        }
    }

    /**
     * Makes row-header list cells look like table header cells by copying the header's font and
     * colours and the look-and-feel header border; a null value shows as empty text.
     */
    class RowHeaderRenderer extends JLabel implements ListCellRenderer {
         RowHeaderRenderer(JTable table) {
              JTableHeader header = table.getTableHeader();
              setOpaque(true);
              setBorder(UIManager.getBorder("TableHeader.cellBorder"));
              setHorizontalAlignment(CENTER);
              setForeground(header.getForeground());
              setBackground(header.getBackground());
              setFont(header.getFont());
         }

       public Component getListCellRendererComponent(JList list,
                                                     Object value,
                                                     int index,
                                                     boolean isSelected,
                                                     boolean cellHasFocus) {
            setText((value == null) ? "" : value.toString());
            return this;
        }
    }

    /**
     * Renders a cell by putting its value into this single-item list and drawing it with
     * myListCellRenderer, which returns the value itself, so values in the column must be JLabel
     * components. The background follows the table's selection colour or white.
     */
    class MyCellRenderer extends JList implements TableCellRenderer {

       public MyCellRenderer() {
       }

       public Component getTableCellRendererComponent(JTable mtable, Object value, boolean isSelected,
             boolean hasFocus, int rowIndex, int vColIndex) {

           if (isSelected) {
                 setBackground(mtable.getSelectionBackground());
           } else {
                 setBackground(Color.white);
           }
           JList list=new JList();
           Object[] obj2=new Object[1];
           obj2[0]=value;
           this.setListData(obj2);
           setCellRenderer(new myListCellRenderer());
           return this;
       }
    }

    /**
     * Returns the list value itself as the cell component; a value that is not a JLabel throws
     * ClassCastException.
     */
    class myListCellRenderer extends DefaultListCellRenderer {
         public Component getListCellRendererComponent(JList list,
                   Object value, int index, boolean isSelected,
                   boolean cellHasFocus) {
            return (JLabel)value;
        }
      }

     /**
      * Pasting with Ctrl+V drops fold data, so a pasted list is not coloured with another list's
      * up/down flags. The modifier test is an exact match, so Ctrl+Shift+V does not clear it.
      */
     class TextAreaKeyListener extends KeyAdapter {
           public void keyPressed(KeyEvent e) {
               if ((e.getModifiers() == KeyEvent.CTRL_MASK) &&(e.getKeyCode() == KeyEvent.VK_V)) {
                    FOLDSET = null;
               }
        }
     }

    /**
     * Update menu action: refused in standalone mode; otherwise opens UpdateArrayFrame with
     * insertListener, so a finished update reloads the array list.
     */
    class MenuItemListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
          if(LibraryHelper.isGOFFAONLY) {
                JOptionPane.showMessageDialog(
                          createGeneOntologyInterface.this.getParent(),
                          "The Create/Update ArrayType function is not available "+
                          "for GOFFA standalone version. Please use ArrayTrack for this function.",
                          "Not Available",
                          JOptionPane.INFORMATION_MESSAGE);
              return;
          }
          new UpdateArrayFrame(connection, new insertListener());
      }
    }

    /**
     * Reloads the array names from the database and replaces the combo box items; getArrayType
     * also adds the new names to both id maps.
     */
    void updateComboBox() {
        String[] mlist=getArrayType();
        comboBox.removeAllItems();
        for(int i=0;i<mlist.length;i++) comboBox.addItem(mlist[i]);
        comboBox.revalidate();
    }

    class insertListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            ae.getActionCommand();
            updateComboBox();
        }
    }

    public void switchTab(int i) {
        tabPane.setSelectedIndex(i);
    }

    /**
     * Receives the job's completion event, whose action command carries the outcome. "false" means
     * no GO term matched and reports which input type was used; "cancel" resets every tab flag,
     * hides both optional tabs, empties the tab pane and restores the green button; any other
     * command rebuilds the display through updateGoTree. The animation stops in every case.
     */
    class threadActionListener implements ActionListener {
        public void actionPerformed(ActionEvent ae){
            searchButton.stop();
            String s = ae.getActionCommand();
            if (s.equals("false")) {
                String errMsg = " No Gene Ontology Term Found. ";
                switch (INPUT_SELECTION) {
                    case 11:errMsg += "\n You current input option is [GenBankAcc] ";
                            break;
                    case 12:errMsg += "\n You current input option is [UnigeneID] ";
                            break;
                    case 13:errMsg += "\n You current input option is [EntrezGeneID] ";
                            break;
                    case 14:errMsg += "\n You current input option is [SwissProtAcc] ";
                            break;
                    case 15:errMsg += "\n You current input option is [Gene Name] ";
                            break;
                    case 16:errMsg += "\n You current input option is [IPI Protein] ";
                            break;
                }
                errMsg += "\n Please check your input ID.";
                JOptionPane.showMessageDialog(getParent(), errMsg , "Not found",JOptionPane.INFORMATION_MESSAGE);
                return;
            } else
                if(s.equalsIgnoreCase("cancel")) {
                     TABONE=false;TABTWO=false;TABGRAPH=false;TABTREE=false;CALCULATE=false;CALCULATEFOR2TABLE=false;
                     TABGRAPH_VISIBLE = false;
                     TABTREE_VISIBLE = false;
                    if(tabPane != null) tabPane.removeAll();
                    if(idGreen>0) {
                         buttonFull[idGreen-1].setBackground(buttonColor);
                         idGreen = 0;
                     }
                    JOptionPane.showMessageDialog(getParent(), "The search process has been cancelled.", "Cancellation", JOptionPane.INFORMATION_MESSAGE);
                    return;
                } else {
                updateGoTree();
            }
        }
    }

    /**
     * Click handler for the pruned tree: the action command is a node name, found by breadth-first
     * search from the root, and that node's genes load the same way as in treeNodeSelected.
     */
    class treeNodeListener implements ActionListener {
          public treeNodeListener() {

          }
         public void actionPerformed(ActionEvent ae) {
              String s=ae.getActionCommand();
              DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
              treeNode root=(treeNode)model.getRoot();
              Enumeration enu=root.breadthFirstEnumeration();
              treeNode node=null;
              while(enu.hasMoreElements()) {
                  node =(treeNode)enu.nextElement();
                  if(node.getName().equals(s)) {
                      break;
                  }
              }
              if(isWHOLE_GOTREE) buildUpGeneListByDBQuery(node);
              else {
                  if(isIPISearch) buildUpIPIListByDBQuery(node,ipigenome);
                  else buildUpGeneListByDBQuery(node,ARRAY_ORGANISM);
              }
        }
    }

    /**
     * Rewrites every node label to its unhighlighted form. In whole-tree mode the label is the
     * plain term; otherwise it is HTML: accession:term, then in red getCount()/getGeneInOneTerm(),
     * in green P= the exact decimal of getDecimalPValue, then the enrichment text. Example:
     * "GO:1:binding(4/120 P=0.003...)". Nodes without a term are skipped.
     */
    void resetTree(boolean _isWHOLETREE) {
        DefaultTreeModel model=(DefaultTreeModel)goTree.getModel();
        model.reload();
        treeNode root=(treeNode)model.getRoot();
        Enumeration enu=root.breadthFirstEnumeration();
        while(enu.hasMoreElements()) {
          treeNode node =(treeNode)enu.nextElement();
          String stmp=node.getGoTerm();
          if(stmp==null) continue;
          stmp=node.getGoACC()+":"+stmp;
          BigDecimal dec=new BigDecimal(node.getDecimalPValue());
          if(_isWHOLETREE) node.setUserObject(false,_isWHOLETREE,node.getGoTerm(),dec);
          else node.setUserObject("<html><body>"+
                                  stmp+"("+
                                  "<font color=red>"+
                                  String.valueOf(node.getCount())+
                                  "/"+
                                  node.getGeneInOneTerm()+
                                  "</font>"+
                                  "<font color=green>&nbsp; P="+
                                  dec.toString()+
                                  "</font>"+
                                  node.getEnrichString()+")</body></html>");
        }
    }

    /**
     * Clears TABTREE so the prune tab is rebuilt the next time it is selected.
     */
    class pruneTree implements ActionListener {
         public void actionPerformed(ActionEvent ae) {
             TABTREE=false;
         }
   }

   /**
    * Chart click handler: the action command is an index into keepTreePath as built by
    * buildTABGraph. After resetTree clears older highlights, every non-root node on that path gets
    * a bold blue label with its counts and p-value, the path is expanded and the Tree tab at index
    * 0 is shown.
    */
   class GraphClick implements ActionListener {
          public void actionPerformed(ActionEvent ae) {
              String s=ae.getActionCommand();
              rowList.clear();
              resetTree(isWHOLE_GOTREE);
              Object[] obj=keepTreePath.toArray();
              TreePath path=(TreePath)obj[Integer.parseInt(s)];
              rowList.add(path);
              for(int i=0;i<path.getPathCount();i++) {
                  treeNode node=(treeNode)path.getPathComponent(i);
                  if(node.getLevel()==0) continue;
                  else {
                      BigDecimal dec=new BigDecimal(node.getDecimalPValue());
                      if(isWHOLE_GOTREE) node.setUserObject(false,isWHOLE_GOTREE,node.getGoTerm(),dec);
                      else {
                       node.setUserObject("<html><body><font color=blue><b>"+
                                             node.getGoACC()+":"+node.getGoTerm()+"</b></font>(" +
                                             "<font color=red>"+
                                             String.valueOf(node.getCount())+
                                             "/"+
                                             node.getGeneInOneTerm()+
                                             "</font>"+
                                             "<font color=green>&nbsp; P="+
                                             dec.toString()+
                                             "</font>"+
                                             node.getEnrichString() +
                                             ")</body></html>");
                     }
                 }
              }
             expandTree(rowList);
             tabPane.setSelectedIndex(0);
             tabPane.paintImmediately(0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
          }
    }

    /**
     * Enter in the tree search box runs the current mode. P value mode is handled here straight
     * after checkInput, without the resetTree step that searchInTree performs; other modes go
     * through searchInTree.
     */
    class newKeyListener implements KeyListener {
         public void keyPressed(KeyEvent e) {
             if(e.getKeyCode() != KeyEvent.VK_ENTER) return;
              if(RADIO_SELECTION == 3) {
                      if(!checkInput()) return;
                      searchPValueInTree(Double.parseDouble(searchInput.getText().trim()));
                      return;
              }
             searchInTree(RADIO_SELECTION);
         }
         public void keyReleased(KeyEvent e) {}
         public void keyTyped(KeyEvent e) {}
    }

    /**
     * The popup trigger is checked on both press and release because platforms differ on which
     * event carries it. The menu's fourth item is visible only while tab index 2 is selected.
     */
    class PopupListener extends MouseAdapter {
         public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }
          public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                  POPUPMENU.getComponent(3)
                        .setVisible(tabPane.getSelectedIndex()==2);
                  POPUPMENU.show(e.getComponent(),  e.getX(), e.getY());
                }
            }
     }

    /**
     * Only verifies that rows are selected, warning and returning false when none are.
     */
    boolean copyData(JTable mtable) {
        int[] rows=mtable.getSelectedRows();
        if(rows.length==0) {
            JOptionPane.showMessageDialog(null, "No selected data","Error", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
     }

    /**
     * Writes the table model as tab-separated text: a header row of column names, then one line
     * per row. Column 0 may hold a JLabel, whose text is written; the other cells are written with
     * toString.
     */
    void saveData(File file, JTable mtable) {
        AbstractTableModel atm=(AbstractTableModel)mtable.getModel();
        BufferedWriter bw;
        int col=mtable.getColumnCount(),row=mtable.getRowCount();
        try {
            bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            for(int i=0;i<col;i++) {
                if(i>0) bw.write("\t"+atm.getColumnName(i));
                else bw.write(atm.getColumnName(i));
            }
            bw.write("\n");
            for (int i=0;i<row;i++) {
                    Object obj=atm.getValueAt(i,0);
                    //Check if it's class jlabel
                    if(obj.getClass().getName().indexOf("JLabel") > 0) {
                        JLabel l=(JLabel)obj;
                        bw.write(l.getText());
                    }
                    else {
                        bw.write(atm.getValueAt(i,0).toString());
                    }
                    for(int j=1;j<col;j++) {
                        if(j>0) bw.write("\t"+atm.getValueAt(i,j).toString());
                        else bw.write(atm.getValueAt(i,j).toString());
                    }
                bw.write("\n");
            }
            bw.close();
            return;
        }catch(IOException e){
        }
    }

    /**
     * Save handler for the table that opened the popup menu. The chooser starts in the last folder
     * used, or the working directory. An existing file is overwritten only after confirmation; a
     * new name gets ".txt" added, so "genes" is saved as "genes.txt".
     */
    void SaveActionPerformed() {
        if(directory==null) directory=System.getProperty("user.dir").toString();
        JFileChooser filechooser = new JFileChooser(directory);
        int ret = filechooser.showSaveDialog(this);
        if (ret == JFileChooser.CANCEL_OPTION) {
              return;
        }
        File file = filechooser.getSelectedFile();
        if (filechooser.getSelectedFile().exists()){
            if (JOptionPane.NO_OPTION==JOptionPane.showConfirmDialog(null, file.getName()+" exists. Overwrite?", "Confirm Save as", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)){
                  return;
            }
        }else{
              if (file == null) return;
              file = new File(filechooser.
                    getSelectedFile().getAbsolutePath() + ".txt");
        }
        directory = filechooser.getCurrentDirectory().getAbsolutePath();
        saveData(file,(JTable)POPUPMENU.getInvoker());
    }

    /**
     * Standalone launcher: LibraryConnection builds the connection strings from args. args[1]
     * equal to "ext", in any case, starts with an empty window, while any other value opens the
     * full human tree at start. The splash window closes once the frame is built.
     */
    public static void main(String[] args) {
        System.out.println("Starting standalone GOFFA...");
        Window splash_win = Utils.showModelessMessageWindow(null, "Starting GOFFA Standalone ...");

        LibraryConnection libCon = new LibraryConnection(args);
        boolean is_standalone = (args[1].toLowerCase().equals("ext"));
        if(is_standalone) new createGeneOntologyInterface(libCon.getConnStr(),libCon.getPathwayConnStr(), false);
        else new createGeneOntologyInterface(libCon.getConnStr(),libCon.getPathwayConnStr(), true);
        splash_win.dispose();
    }

    /**
     * Starts a background thread that runs a trivial query on atConn every 250 seconds to keep the
     * session active. It stops after one day, or once windowClosing sets isWindowsClosing, in
     * which case it also closes atConn. The flag is read only between sleeps, so closing can take
     * up to one interval to take effect. Any exception ends the thread with a printed message.
     */
    protected void pushConnectionAlive() {
        final long TimeInterval = 250000; // milliseconds
        final long TimeOut = 86400000;  // 1 day
        java.lang.Thread t = new java.lang.Thread() {
            long iStart = System.currentTimeMillis();
            public void run() {
                iStart = System.currentTimeMillis();
                long iEnd =0;
                try {
                    while (((iEnd - iStart) < TimeOut) && (!isWindowsClosing)) {
                        java.lang.Thread.sleep(TimeInterval);
                        Statement st = atConn.createStatement();
                        ResultSet rs = st.executeQuery("select sysdate from dual");
                        if (st != null) st.close();
                        iEnd = System.currentTimeMillis();
                        LibraryHelper.pd("Trying to refresh the database connection for Non_FDA users. \n"+
                           "TimeOut is "+TimeOut+" iStart is "+iStart+" iEnd = "+iEnd);
                    }
                    if(isWindowsClosing) {
                        LibraryHelper.pd("GOFFA database connection will be closed since the windows will be closed.");
                        atConn.close();
                   }
              } catch(Exception e) {
                System.out.println("DB error:"+e.getMessage());
              }
            }
          };
          t.start();
    }

    /**
     * True for two fixed developer account names, compared against the upper-cased user.name
     * property; launch recording is skipped for them.
     */
    public boolean isUserGOFFADeveloper() {
      String userNameUpper = System.getProperty("user.name").toUpperCase();
      if(userNameUpper.equals("GODEV1") || userNameUpper.equals("GODEV2")) return true;
      else return false;
    }

    /**
     * Inserts one usage row (login name, its upper-cased form, canonical host name, current date
     * and a fixed module tag) on atConn from a background thread, so the host lookup and insert do
     * not hold up the window. Quotes in the text values are escaped before concatenation. The
     * explicit commit is needed because atConn has auto-commit off. Failures are only printed.
     */
    protected void recordProgramLaunchAsync() {
      java.lang.Thread t = new java.lang.Thread() {
          public void run() {
              try {
                  String username = System.getProperty("user.name"); //user login account
                  Statement stmt = atConn.createStatement();

                  // get stats on who is using GOFFA and platform
                  InetAddress users_address = InetAddress.getLocalHost();
                  String fq_hostname = users_address.getCanonicalHostName();
                  stmt.executeUpdate("INSERT INTO "+
                      DatabaseConnection.getDBObjectNameQualified(
                        LibraryConnection.DB_INSTANCE.AT,
                        "STANDALONE_USER_HISTORY",
                        DatabaseConnection.DB_OBJECT_TYPE.TBL,
                        "")+ "(username_true, username_arraytrack, fq_hostname,"
                        +"run_datetime,moduleName)\n"
                        +"VALUES("
                        +"'"+Utils.escapeQuotes(username)+"',"
                        +"'"+Utils.escapeQuotes(username.toUpperCase())+"',"
                        +"'"+Utils.escapeQuotes(fq_hostname)+"',"
                        +Utils.sqlDateFromDateObject(new Date())
                        +",'GOFFAALONE')");
                  stmt.close();
                  atConn.commit();
              } catch (Exception e) {
                  System.out.println("User history recording error :"+e.getMessage());
              }
          }
      };
      t.start(); // run history insert as a separate thread
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Read by the keep-alive thread as its stop signal.
     */
    public void windowClosing(WindowEvent e) {
        isWindowsClosing=true;
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

   /**
    * Prints every NLS session parameter of atConn with its value to standard error.
    */
   private void getNLS_Session_Parameters() {
        try {
           Statement st = atConn.createStatement();

           ResultSet rs = st.executeQuery("Select parameter,value From Nls_Session_Parameters");
           while(rs.next()) {
               System.err.println(rs.getString(1)+"="+rs.getString(2));
           }
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decides which gene-list query buildUpGeneListByDBQuery uses. Both branches and the catch
     * return true, so the join-based query is always chosen; the schema check still runs, and its
     * failure, for instance when no SCHEMA_VERSION table is reachable, is only printed.
     */
    public static boolean isNewCode() {
        try {
            if(!isSchemaVersionAtLeast(new BigDecimal(17.4)))  return true;
            return true;
        } catch (Exception ex) {
            System.err.println("This is the standalone version, which could not find the Schema_version table "
                    + "By default, the program will use the new method to get GeneCounts.");
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Reads the launch switch and sets the DatabaseConnection object-name prefix, the empty string
     * when the switch is off.
     */
    private void setLibDataUpdProfile() {
      if (GOFFA_LIB_DATA_UPD.equalsIgnoreCase("true")) {
          String prefix = GOFFA_LIB_UPD_DB_PREFIX;
          DatabaseConnection.setDBObjectNamePrefix(prefix);
      } else {
          DatabaseConnection.setDBObjectNamePrefix("");
      }
    }

    /**
     * Reads the highest vnum from SCHEMA_VERSION once and caches it. The query uses its own
     * connection from initDBConnectionAT on arrayconn and closes it, leaving atConn alone. On
     * failure schemaVersion stays null, so the next call tries again.
     */
    public BigDecimal getSchemaVersion() {
        if (schemaVersion == null) {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;

            try {
                conn = initDBConnectionAT(arrayconn);
                stmt = conn.createStatement();
                rs = stmt.executeQuery("SELECT MAX(vnum) FROM "+
                          DatabaseConnection.getDBObjectNameQualified(
                              LibraryConnection.DB_INSTANCE.AT,
                             "SCHEMA_VERSION", DatabaseConnection.DB_OBJECT_TYPE.TBL,""));

                rs.next();
                schemaVersion = rs.getBigDecimal(1);
                System.out.println("Schema version for GOFFA standalone is "+schemaVersion);
                conn.close();
            } catch (SQLException se) {
                System.err.println("Couldn't fetch schema version: "+se);
            } finally {
                try{
                  if(conn!=null) conn.close();
                }catch(SQLException se){System.err.println(se);}
            }
        }
        return schemaVersion;
    }

    /**
     * Without an ArrayTrackDesk instance the check uses this frame's own schema version, so a
     * frame must already exist through buildupFrame; inside a host the desk answers. Example:
     * version 18 against 17.4 gives true.
     */
    public static boolean isSchemaVersionAtLeast(BigDecimal v) {
        boolean z;
        if(ArrayTrackDesk.getSharedInstance() == null) {
            BigDecimal schema_version = getSharedInstance().getSchemaVersion();
            z = schema_version.compareTo(v) >= 0;
        }
        else z = ArrayTrackDesk.getSharedInstance().isSchemaVersionAtLeast(v);
        return z;
    }

    /**
     * HTML text for the progress dialog. A start of 0 or less omits the timer; otherwise elapsed
     * whole seconds are added, 65400 ms showing as 65 s.
     */
    public static String getTimerStrHtml(String message, long start) {
        if (start <= 0) return "<html><body>" + message + " ....</body></html>";
        return "<html><body>" + message + " ...." + "<br> Time elapsed: [" + (System.currentTimeMillis() - start) /1000 + " s]</body></html>";
    }

    /**
     * One progress dialog per frame, created on first use and only retitled afterwards.
     */
    private ProgressDialog getProgressDialog(String title) {
        if (prog_dlg == null) {
            prog_dlg = new ProgressDialog(getSharedInstance(), title, false);
        } else {
            prog_dlg.setTitle(title);
        }
        return prog_dlg;
    }

    /**
     * Detaches the model from the previous tree before a new search, so the old tree no longer
     * holds the old nodes.
     */
    private void disposeGOTree() {
        System.out.println("Clear GO Tree...");
        if(goTree!=null) {
            goTree.setModel(null);
            goTree = null;
        }
    }

    /**
     * Disposes the previous search job, running or finished, before the next one is created.
     */
    private void disposeSearchGO() {
        System.out.println("Clear Search GO...");
        if(searchGO!=null) {
            searchGO.dispose();
            searchGO = null;
        }
    }
}
