/*
 * Builds and maintains a Swing tree of database contents and acts on the nodes the user selects.
 * The tree holds owner groups, experiments, gene lists, hybridizations, raw datasets and
 * normalizations, plus NMR and MS analyses read over a second connection. loadFromDatabase reads
 * one ordered joined query and turns runs of consecutive rows into nested nodes by comparing each
 * row's ids with the previous row's, attaching gene lists and metabolomics nodes as each
 * experiment node is created. Selection, expansion, scroll position and display flags are captured
 * before a reload and reapplied after, and can be saved to and restored from a zipped serialized
 * blob in the user's preferences row. Right-clicks build context menus from the kinds of selected
 * nodes and from write privileges in updateableExpIdsByName, which a background thread fills; most
 * menu items route back to actionPerformed by command string, which collects the selection again
 * into id and descriptor lists before dispatching.
 */
package NCTR.app.arraytrack.vs2;
import NCTR.database.TableEdit;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.util.Pair;
import java.awt.Point;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JOptionPane;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import oracle.sql.BLOB;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;
import NCTR.app.arraytrack.vs2.cdisc.StudiesPanel;
import NCTR.app.arraytrack.vs2.importing.IntensityDataImporter;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.ExpPrivilegesEditorSimpleTox;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.Experiment;
import java.awt.Font;
import javax.swing.ImageIcon;
import NCTR.database.SQLUtils;
import NCTR.database.TableEditScroller;
import NCTR.util.Func;
import java.util.Collection;
import java.util.regex.Pattern;
import NCTR.app.arraytrack.vs2.analysis.ANOVAPanel;
import NCTR.app.arraytrack.vs2.analysis.CorrelationMatrixLaunchPanel;
import NCTR.app.arraytrack.vs2.analysis.MAQC;
import NCTR.app.arraytrack.vs2.analysis.RInterfaceLaunchPanel;
import NCTR.app.arraytrack.vs2.analysis.ToxDataSignificanceTestLaunchPanel;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.analysis.clustering.CelFrame;
import NCTR.app.arraytrack.vs2.analysis.sam.SAMToxDataSignificanceTestLaunchPanel;
import NCTR.app.arraytrack.vs2.cdisc.GEToxCorrelation;
import NCTR.app.arraytrack.vs2.cdisc.HybObsMatcher;
import NCTR.app.arraytrack.vs2.importing.CombineAgilentFlag;
import NCTR.app.arraytrack.vs2.importing.CombineFiles;
import NCTR.app.arraytrack.vs2.importing.HTImporterWizard;
import NCTR.app.arraytrack.vs2.importing.SplitFilePanel;
import NCTR.app.arraytrack.vs2.normalization.Normalizations;
import NCTR.app.arraytrack.vs2.viewers.GeneMatchedScatterPlot;
import NCTR.app.arraytrack.vs2.viewers.imgviewer.ActualArrayImagePanel;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.ExpWizard;
import NCTR.app.arraytrack.vs2.wizards.analysis.DataAnalysisWizard;
import NCTR.database.Field;
import NCTR.util.swing.UniqueID;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import NCTR.app.arraytrack.vs2.bioc.ClientRCelProcessor;
import NCTR.app.arraytrack.vs2.importing.FFImporter;
import NCTR.util.MultipleFileChooser;
import NCTR.util.StringUtilities;
import NCTR.util.swing.CollapsablePanel;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.regex.PatternSyntaxException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The tree is its own ActionListener and mouse listener. Toolbar buttons, popup items and the
 * Delete key binding all register this object, so every command string arrives in actionPerformed
 * and every click in mouseClicked or mousePressed. The Scrollable methods near the end return
 * fixed scroll steps instead of JTree's row-based ones.
 */
public class DatabaseContentsTree extends JTree implements ActionListener, MouseListener, MouseMotionListener, Scrollable {
	// Databases Root Node
	DefaultMutableTreeNode databaseTreeNode;
	
	// All experiment tree node objects, stored in a sequential list
	List<DatabaseItemTreeNode> expNodes;
	
	// File browsing directory
	String[] fileBrowsingDir;

	/**
	 * Maps experiment names to the ids of experiments the user may update, and is written by the
	 * thread started in loadUpdatableExpIdsAsync. It stays null until that thread first succeeds,
	 * and every privilege check in this class treats null as no write access. The checks read only
	 * values(), so only the ids matter here.
	 */
	Map<String, Long> updateableExpIdsByName;

	/**
	 * Rebuilt by each loadFromDatabase, with one SigGeneList per gene list node it creates, in the
	 * order the nodes are created; getReadableGeneLists hands out this list itself rather than a
	 * copy.
	 */
	List<SigGeneList> readableGeneLists;

	/**
	 * Passed unchanged to Normalizations.promptNormalizeData by the normalize command; it stays
	 * null until setDefaultNormMethodName is called.
	 */
	String defaultNormMethodName;

	// Settings
	
	// Display sample and dye info on the hybridization tree nodes
	public boolean displaySampleAndDyeInfoOnHybs = true;
	// Display sample and dye info on the gene expression dataset tree nodes
	public boolean displaySampleAndDyeInfoOnDatasets;
	// Display hyb name in addition to other dataset info on gene expression dataset tree nodes
	public boolean displayHybNameOnDatasets;
	// Display filename in addition to other raw data description info 
	public boolean displayFilenameInRawDataDescriptions;
	/**
	 * Saved in TreeState and set from the tree options dialog; the constructor starts it false.
	 */
	public boolean showDyeNames;
	// Order experiment nodes by name
	protected boolean orderExpsByName;
	// Order hyb nodes by name
	protected boolean orderHybsByName;

	/**
	 * One refresh button, shared by every toolbar that getToolBar builds. loadFromDatabase
	 * disables it while loading and enables it again in its finally block, and its disabled icon
	 * is the loading image.
	 */
	protected JButton refreshBtn;

	/**
	 * Set false while loadFromDatabase or the asynchronous restore is working and true when they
	 * end, and exposed through getTreeStateWasFullyLoaded. loadFromDatabase sets it true only on
	 * its success path, so a failed query leaves it false until a later load or restore finishes.
	 */
	private boolean treeStateFullyLoaded;

	/**
	 * mouseClicked stores each click's event time in lastMouseClickTime and treats a second click
	 * within 500 ms of it as a possible double-click.
	 */
	long lastMouseClickTime, lastPressClickTime;
	/**
	 * Replaced by a new DefaultTreeModel on every successful load, so node objects from an earlier
	 * load are no longer part of the model.
	 */
	DefaultTreeModel treeModel;

	/**
	 * Command strings. actionPerformed compares commands with ==, which matches only because every
	 * command it receives comes from a string literal or a constant expression like these, and
	 * Java interns both. A command string built at run time would fall through every branch. The
	 * popup menus pass the same literal text rather than these names, so a change has to be made
	 * in both places.
	 */
	static final String BARCHART_CMD = "bar chart";
	/**
	 * Bound to the Delete key in the constructor. actionPerformed checks write access, refuses to
	 * delete several hybridizations or experiments at once or to mix them with datasets, then asks
	 * before each group of deletions.
	 */
	static final String DELETE_CMD = "delete";
	/**
	 * Opens the selected datasets side by side in the wide data viewer; the popup labels the item
	 * differently for one or several selected paths.
	 */
	static final String VIEW_DATA_AS_WIDE_SPREADSHEET_CMD = "widespreadsheet";
	// Data wide format export's command name
	static final String EXPORT_DATA_WIDE_CMD = "exportwidespreadsheet";
	/**
	 * Each EXPORT_DATA_TO_* command passes the selected dataset descriptors to
	 * userExportWideDataDoCmd together with a method name: HCA, PCA and k-means use
	 * AppFrame.NameOfMethod values, and the model-building commands use fixed strings.
	 */
	static final String EXPORT_DATA_TO_HCA = "exportdatatohca";
	static final String EXPORT_DATA_TO_PCA = "exportdatatopca";
	static final String EXPORT_DATA_TO_SVM = "exportdatatosvm";
	static final String EXPORT_DATA_TO_KNN = "exportdatatoknn";
	static final String EXPORT_DATA_TO_LDA = "exportdatatolda";
	static final String EXPORT_DATA_TO_NMC = "exportdatatonmc";
	static final String EXPORT_DATA_TO_MYSVM = "exportdatatomysvm";
	static final String EXPORT_DATA_TO_KMEANS = "exportdatatokmeans";
	// Data narrow format export's command name
	static final String EXPORT_DATA_NARROW_CMD = "exportdatanarrowfmt";
	static final String EXPORT_DATA_TO_JMP = "exportojmp";
	/**
	 * This export needs at least one raw dataset and rejects a selection that also holds a
	 * normalized one.
	 */
	static final String EXPORT_DATA_TO_DRUGMETRIX = "exportodrugmetrix";
	/**
	 * Both scatterplot commands load the selected datasets in the background and pass the loaded
	 * arrays to showScatterPlotsForData with the plot kind "scatterplot" or "MA plot". The popup
	 * offers them only when no selected dataset has one channel.
	 */
	static final String SCATTERPLOT_SIMPLE_CMD = "splotsimple";
	static final String SCATTERPLOT_RATIO_VS_GEOM_AVG_CMD = "splotratiovsgavg";
	/**
	 * Loads the selected datasets in the background and passes the arrays to
	 * showVirtualArrayImagesForData.
	 */
	static final String VIRTUAL_ARRAY_IMAGE_CMD = "varray";
	/**
	 * Opens one internal frame per selected dataset descriptor and retitles it with the
	 * hybridization and image file names once the image has loaded.
	 */
	static final String ACTUAL_ARRAY_IMAGE_CMD = "actualarrayimage";
	/**
	 * actionPerformed catches every command with this prefix through startsWith, then derives four
	 * flags by comparing the command with the four specific constants. For example
	 * fileexport:imagefile yields data false, image true, settings false and cell false, and
	 * EXPORT_AS_MEV_CMD, which shares the prefix, would yield all four false.
	 */
	static final String FILE_EXPORT_CMDS_PREFIX = "fileexport:";
	static final String EXPORT_DATA_FILE_CMD = FILE_EXPORT_CMDS_PREFIX + "datafile";
	static final String EXPORT_CELL_FILE_CMD = FILE_EXPORT_CMDS_PREFIX + "cellfile";
	static final String EXPORT_IMAGE_FILE_CMD = FILE_EXPORT_CMDS_PREFIX + "imagefile";
	static final String EXPORT_SETTINGS_FILE_CMD = FILE_EXPORT_CMDS_PREFIX + "settingsfile";
	static final String EXPORT_AS_MEV_CMD = FILE_EXPORT_CMDS_PREFIX + "asmev";
	/**
	 * This text is also the label of the popup item. That item sets no action command, so Swing
	 * reports its label as the command; the label equals this constant and reaches the conversion
	 * branch.
	 */
	static final String CONVERT_CEL_TO_PROBESET_CMD = "Convert Affy CEL files to probe sets";
	/**
	 * Quality control and quality filtering are offered only when no normalized dataset and no
	 * non-.gpr raw dataset is selected; the handlers still announce and skip any normalized ids
	 * they find.
	 */
	static final String QUALITY_CONTROL_CMD = "qc";
	static final String QUALITY_FILTERING_CMD = "qf";
	/**
	 * Hands every selected descriptor, raw or normalized, to DataFilteringGeneListCreationPanel.
	 */
	static final String CREATE_GENELIST_BY_DATA_FILTERING_CMD = "gl by data filtering";
	static final String NORMALIZE_CMD = "normalize";
	static final String RANK_INTENSITY_PLOT_CMD = "riplot";
	/**
	 * The three SELECT_* values are public because selectDataSetsInExps and selectDataSetTreeNodes
	 * compare their argument with == against these literals. Callers must pass these constants or
	 * the same literal text, otherwise nothing is selected.
	 */
	public static final String SELECT_RAW_DATASETS_CMD = "raw";
	public static final String SELECT_NORMALIZED_DATASETS_CMD = "normalized";
	public static final String SELECT_ANY_DATASETS_CMD = "any";
	/**
	 * Queries the hybridization pairs in the selected experiments whose samples or dyes are
	 * swapped, and also the hybridizations that have no such partner.
	 */
	static final String SHOW_POSSIBLE_FLIPDYE_PAIRS_CMD = "showpossibleflipdyepairs";
	// Show hybridizations spreadsheet
	static final String SHOW_HYBRIDIZATIONS_SPREADSHEET_CMD = "show hybs spreadsheet";
	// Show cross dataset scatterplot
	static final String CROSS_DATASET_SCATTERPLOT_CMD = "crossdatasetsplot";
	/**
	 * Runs storeTreeStateToDatabase; any Throwable it raises is printed and shown in an error
	 * dialog.
	 */
	static final String STORE_STATE_CMD = "storetreestate";
	/**
	 * Renames exactly one raw dataset through updateName with table arrayrawdata, then reloads the
	 * tree on success.
	 */
	static final String EDIT_DATA_DESCR_CMD = "editdatadescr";
	/**
	 * Copy stores the selected raw dataset ids on the desk as a clipboard. Paste is offered on a
	 * single writable experiment, sends them with the target id to
	 * copyRawDataSetsWithHybsToExpAsync, and leaves the clipboard set.
	 */
	static final String COPY_RAWDATA_CMD = "copyrawdata";
	static final String PASTE_RAWDATA_CMD = "pasterawdata";
	// Duplicate raw data
	static final String DUPLICATE_RAWDATA_CMD = "duplicaterawdata";
	static final String PVAL_PLOT_CMD = "pval plot";
	/**
	 * The t-test, SAM, R-interface and correlation-matrix commands each warn when two selected
	 * datasets share a hybridization, because groups are assigned by hybridization; any answer but
	 * Yes cancels.
	 */
	static final String TOXDATA_SIGTEST_CMD = "toxdata sig test";
	/**
	 * Shows a loading window while doTwowayANOVA runs on the event thread with every selected
	 * descriptor; an empty selection is passed on as an empty list.
	 */
	static final String TWOWAY_ANOVA_CMD = "Two-way ANOVA";
	static final String SAMTOXDATA_SIGTEST_CMD = "toxdata sig SAMtest";
	static final String RINTERFACE_CMD = "R interface";
	/**
	 * Passes the descriptors to doTTest with a true flag; with no datasets selected the user gets
	 * a message instead.
	 */
	static final String TTEST_CUSTOM_SOURCE_OPTS_CMD = "ttest custom source opts";
	/**
	 * Computes default output options for the descriptors, lets the user adjust datasets and
	 * options, then opens an ANOVA panel. Cancelling the prompt returns null and nothing opens.
	 */
	static final String ANOVA_CUSTOM_SOURCE_OPTS_CMD = "anova custom source opts";
	// Configure database tree panel options 
	static final String TREE_OPTIONS_DIALOG_CMD = "tree options";
	// Batch import cmd name (import selected raw files)
	static final String BATCH_IMPORT_CMD = "batch import";
	// Import selected data files into the selected experiment
	static final String BATCH_IMPORT_SEL_EXP_CMD = "batch import with selected exp";
	// Import selected data files under the selected group
	static final String BATCH_IMPORT_SEL_GRP_CMD = "batch import with selected grp";
	/**
	 * Opens the external analysis table filtered to one selected experiment; this command is
	 * compared with equals rather than ==.
	 */
	static final String ANAL_SEL_EXP_CMD = "import analysis results";
	// Match gene IDs between datasets
	static final String GENE_MATCHING_EXPORT_CMD = "match geneids between datasets";
	/**
	 * Command of the refresh button; it rebuilds the whole tree through loadFromDatabase.
	 */
	static final String RELOAD_CMD = "Reload";
	/**
	 * The three FFIMPORTER commands end in promptDoFFImport. The first needs exactly one selected
	 * experiment; the others ask HTImporterWizard for an experiment id, for the selected owner
	 * group or for no group.
	 */
	static final String FFIMPORTER_CMD = "ffimporter";
	static final String FFIMPORTER_USERGRP_CMD = "ffimporter_usrgrp";
	static final String FFIMPORTER_SEL_USERGRP_EXP_CMD = "ffimporter_usrgrp_exp";

	/**
	 * The update and delete array type commands ask for text and go ahead only when its upper-case
	 * form equals the upper-case user name, for example abc for user ABC.
	 */
	static final String UPDATE_ARRAYTYPE_CMD = "update arraytype";
	/**
	 * Creates an ArrayTypeImport and runs refseqUpdate without any prompt.
	 */
	static final String UPDATE_SPOT_REFSEQ_CMD = "update spot_refseq for arraytype";
	static final String UPDATE_AFFY_ARRAYTYPE_CMD = "update affy arraytype";
	static final String DELETE_ARRAYTYPE_CMD = "delete arraytype";
	/**
	 * Opens ArrayTypeImportWizard with no arguments.
	 */
	static final String CREATE_ARRAYTYPE_CMD = "create arraytype";
	// Show new experiment wizard
	static final String GOWIZARD_EXP_CMD = "new exp wizard";
	// Create a new experiment
	public static final String CREATE_EXP_CMD = "create exp";
	// Show new analysis wizard
	static final String GOWIZARD_ANALYSIS_CMD = "analysis wizard";

	// View SDTM studies
	static final String VIEW_SDTM_STUDIES_CMD = "view sdtm studies";
	// View SDTM studies associated with the selected experiment
	static final String VIEW_SDTM_STUDIES_FOR_EXP_CMD = "view sdtm studies for selected experiment";
	// View SDTM study observations associated with the selected experiment
	static final String VIEW_SDTM_STUDIES_OBS_FOR_EXP_CMD = "view sdtm studies obs for selected experiment";

	// MAQC experiment spot presence counts by sample report
	static final String MAQC_EXP_SPOT_PRESENCE_COUNTS_BY_SAMPLE_REPORT_CMD = "maqc presence by sample report";

	// MAQC pair-wise t-test combinations
	static final String MAQC_PAIRWISE_TTEST_COMBINATIONS_CMD = "maqc pairwise t-test combinations";

	// Correlation matrix report generation
	static final String CORRELATION_MATRIX_CMD = "corr matrix";

	// Toxicology project correlation analysis
	static final String TOX_CORRELATION_CMD = "tox correlation";

	/**
	 * Label of the node that groups an experiment's gene lists. loadFromDatabase, the popup's walk
	 * up from a gene list, the right-click check for this node and the folder test in
	 * expandTreeNodes all use the literal text rather than this constant, so a change has to be
	 * made in each of them.
	 */
	static final String SIGGENELIST_NODE_NAME = "Gene Lists";

	/**
	 * The split file, combine files, unique id and flag converter commands each open a tool in a
	 * new internal frame on the desktop.
	 */
	static final String SPLIT_FILE_CMD = "split file";
	
	// Combine multiple files into a new file
	static final String COMBINE_FILES_CMD = "combine files";
	
	// Create unique ID list
	static final String UNIQUE_ID_CMD = "get unique id list";	

	static final String FLAG_CONVERTER_CMD = "flag converter";
	
	//Export MS data
	static final String EXPORT_MS_DATA_TO_HCA = "exportmsdatatohca";
	/**
	 * The MS commands run doHCA, doPCA or doKmeans once per selected MS data URL. Each URL goes
	 * through new URL, and a malformed one stops the loop with an error dialog.
	 */
	static final String EXPORT_MS_DATA_TO_PCA = "exportmsdatatopca";
	static final String EXPORT_MS_DATA_TO_KMEANS = "exportmsdatatokmeans";
	static final String EXPORT_MS_DATA_TO_SVM = "exportmsdatatosvm";
	
	//Export NMR data
	static final String EXPORT_NMR_DATA_TO_HCA = "exportnmrdatatohca";
	/**
	 * The NMR commands run the chosen analysis first for every selected spectral URL, then for
	 * every selected metabolite URL.
	 */
	static final String EXPORT_NMR_DATA_TO_PCA = "exportnmrdatatopca";
	static final String EXPORT_NMR_DATA_TO_KMEANS = "exportnmrdatatokmeans";
	static final String EXPORT_NMR_DATA_TO_SVM = "exportnmrdatatosvm";
	/**
	 * The pathway and toxicant library commands read compound names from the first selected
	 * metabolite file only, and search the chosen library by the matching compound_cas values.
	 */
	static final String NMR_METAB_DATA_TO_PATHWAY = "metabtopathway";
	static final String NMR_METAB_DATA_TO_TOXLIB = "metabtotoxlib";

	/**
	 * Order matters here: the renderer and selection model are set before any data exists, the
	 * refresh button exists before loadFromDatabase disables it, and the ordering flags are set
	 * before the load builds its ORDER BY clause. The load runs synchronously on the constructing
	 * thread; only restoring the saved state is handed to a background thread.
	 */
	public DatabaseContentsTree()
	{
		super(); 
		// The renderer reads icons and tooltips from the item nodes, so it has to be installed
		// before the first model is painted.
		setCellRenderer(createCellRenderer());
		// The hidden root holds only the Database Contents node, so that node shows as the single
		// top entry.
		setRootVisible(false);
		setSelectionModel(new DatabaseContentsTreeSelectionModel());
		
		// Registering with the shared ToolTipManager is what makes JTree ask the renderer for
		// per-row tooltips; without it the tooltip text set in createCellRenderer would never
		// appear.
		ToolTipManager.sharedInstance().registerComponent(this);
		
		// Mouse and motion events come back to this object: clicks open nodes, presses show popups
		// and drags extend the selection.
		addMouseListener(this);
		addMouseMotionListener(this);
		
		// registerKeyboardAction delivers DELETE_CMD as the event's command, so the Delete key
		// reaches the delete branch of actionPerformed whenever the tree or a component inside it
		// has focus.
		registerKeyboardAction(this, DELETE_CMD, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		// Display sample and dye info on hybs by default
		displaySampleAndDyeInfoOnHybs = true;
		// Display sample and dye info on datasets by default
		displaySampleAndDyeInfoOnDatasets = true;
		// Display hyb name on datasets by default
		displayHybNameOnDatasets = true;
		// Do not display filename by default
		displayFilenameInRawDataDescriptions = false;
		// Don't show dye names by default
		showDyeNames = false;
		
		// Order experiments, hybs by name
		orderExpsByName = true;
		// Both ordering flags feed the ORDER BY clause of the main query, so they must be set
		// before loadFromDatabase runs below.
		orderHybsByName = true;
		
		refreshBtn = new JButton("", ImageIcons.getRefreshIcon());
		refreshBtn.setMargin(new Insets(0, 0, 0, 5));
		refreshBtn.setToolTipText("Reload this tree from the database, e.g. if someone has granted you new permissions.");
		refreshBtn.setActionCommand(RELOAD_CMD);
		refreshBtn.addActionListener(this);
		// While loadFromDatabase keeps the button disabled, Swing paints this loading image in
		// place of the refresh icon.
		refreshBtn.setDisabledIcon(TableEdit.loadIcon("loading.gif"));
		
		// On this first load getTreeState returns null, because databaseTreeNode does not exist
		// yet, so loadFromDatabase opens only the Database Contents node.
		loadFromDatabase();
		
		// Restore persisted tree state only if user is not read only
		if(!ArrayTrackDesk.getSharedInstance().isReadOnlyUser())
			restoreTreeStateFromDatabaseAsync();
		else {
			// Otherwise just expand the root node
			TreePath root_path = new TreePath(databaseTreeNode.getPath());
			// With include_exps false, expandTreeNodes descends through owner nodes but not into
			// experiment nodes, so a read-only user starts with Database Contents and every owner
			// group open and every experiment closed.
			expandTreeNodes(root_path, true, false, false);
		}
	}


    
	/**
	 * Snapshot written to and read from the user's preferences blob by Java serialization. The
	 * sets hold the node objects themselves, and setTreeState looks them up in a rebuilt tree with
	 * Set.contains. Matching therefore depends on how the node classes define equals and hashCode;
	 * plain DefaultMutableTreeNode folders match only by identity.
	 */
	public static class TreeState implements Serializable {
		/**
		 * A fixed serialVersionUID lets a stored TreeState still deserialize after compatible
		 * changes such as added fields.
		 */
		private static final long serialVersionUID = 1296978302494777930L;
		
		/**
		 * Last path components of the selection paths, or null when nothing was selected or
		 * reading the selection failed.
		 */
		public Set selectedNodes; 
		/**
		 * Every node on every expanded path below Database Contents, ancestors included; null when
		 * nothing was expanded.
		 */
		public Set expandedNodes;
		/**
		 * Viewport position when the tree sits in a JViewport, otherwise null.
		 */
		public Point scrollPos;
		/**
		 * The hybridization flag is stored negated, so a field that was never set (false) still
		 * means showing sample and dye info, which matches the constructor's default of true.
		 * displayHybNameOnDatasets and the two ordering flags are not stored and keep their
		 * current values across a restore.
		 */
		public boolean noDisplaySampleAndDyeInfoOnHybs,
					   displaySampleAndDyeInfoOnDatasets,
					   includeFilenameInRawDataDescriptions;
		public boolean showDyeNames;
	 }
	
	/**
	 * Rebuilds the whole model from the database on the calling thread, which for menu commands is
	 * the event thread. It captures the current tree state, reads gene lists into a map,
	 * optionally loads metabolomics nodes, walks the main query once to build owner, experiment,
	 * hybridization, raw and normalization nodes, installs a new model and reapplies the captured
	 * state.
	 */
	public void loadFromDatabase() {
		// The button is enabled again in the finally block whatever happens below.
		if (refreshBtn != null) 
			refreshBtn.setEnabled(false);
		
		System.out.println("load from DB:");
		// The privilege map reloads in parallel. Menus opened before that thread finishes still
		// see the previous map, or null on the very first load.
		loadUpdatableExpIdsAsync();  // run asynchronously

		// Captured before databaseTreeNode is replaced, because getTreeState reads the current
		// nodes; on the first call databaseTreeNode is still null and the result is null.
		TreeState prev_state = getTreeState();
		treeStateFullyLoaded = false;  // disable saving state until this method is finished
		
		// The root and the Database Contents node are plain DefaultMutableTreeNodes, so the
		// instanceof tests for item nodes elsewhere skip them.
		DefaultMutableTreeNode root_node = new DefaultMutableTreeNode("root");
		DatabaseItemTreeNode hyb_tree_node = null, gl_tree_node = null, exp_tree_node = null, ard_tree_node = null, owner_tree_node = null;
		// the top tree node to hold all the others: Database Contents
		databaseTreeNode = new DefaultMutableTreeNode("Database Contents");
		root_node.add(databaseTreeNode);
		
		Statement stmt = null;
		ResultSet rs;
		PreparedStatement etree_stmt = null;
		
		try {
			// first off, load NMR analyses:
			HashMap metab_map = null;			
			// metab_map stays null unless the user is a metabolomics user with an open
			// metabolomics connection; the experiment loop below checks for null before using it.
			if (ArrayTrackDesk.getSharedInstance().isMetabUser() && ArrayTrackDesk.getSharedInstance().getMetabConnection() != null) {				
				// metab_map: exp_id (Long) => List of DatabaseItemTreeNodes
				metab_map = loadMetabDataFromDatabase();
				System.out.println("load from DB metab="+metab_map);
			}
			
			// load readable gene lists
			readableGeneLists = new ArrayList<SigGeneList>();
			
			// load the entire database (experiments, hybridizations, array raw data, normalizations)
			expNodes = new ArrayList<DatabaseItemTreeNode>();
			
			// 1) first, load gene lists, grouping them by gene list folder (use ZZZZ for "no folder" genelists):
			String genelist_qry = 
				"SELECT expid, genelist_name, group_name FROM SIGNIFICANT_GENELIST_FILE order by expid, group_name, genelist_name";
			// genelist holds the names in one folder, and folder_genelist_map maps one
			// experiment's folder names to those lists in sorted order.
			ArrayList genelist = null;
			TreeMap folder_genelist_map = null;
			// Keys are the expid column read with getString, so the lookups below turn the long
			// experiment id into text with String.valueOf or + "". They match as long as the
			// column's text form is the plain integer, for example 42 and "42".
			Map genelist_map = new HashMap(100);  // exp_id => map of folder name => list of genelist names
			
			// This Statement is closed in the finally block; its ResultSet is closed explicitly
			// before rs is reused for the main query.
			stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			rs = stmt.executeQuery(genelist_qry);
			// The query orders by experiment, folder and name, so each folder's list is filled in
			// name order; the order of the folders themselves comes from the TreeMap.
			while (rs.next()) {	
				int cnum = 1;			
				String expid = rs.getString(cnum++);
				String gl_name = rs.getString(cnum++);
				String grp_name = rs.getString(cnum++);
				// TreeMap sorts with String.compareTo, so ZZZZ follows every folder name that
				// starts with an upper-case letter or a digit. A real folder named ZZZZ would
				// merge with the folderless lists.
				if (grp_name == null)
					grp_name = "ZZZZ";  // the last folder alphabetically
				
				// Get-or-create: the first row of an experiment adds its folder map, and the first
				// row of a folder adds its list, before the name is appended.
				if (!genelist_map.containsKey(expid)) {
					folder_genelist_map = new TreeMap();
					genelist_map.put(expid, folder_genelist_map);
				}
				
				folder_genelist_map = (TreeMap) genelist_map.get(expid);
				if (!folder_genelist_map.containsKey(grp_name)) {
					genelist = new ArrayList();
					folder_genelist_map.put(grp_name, genelist);
				}
				
				genelist = (ArrayList) folder_genelist_map.get(grp_name);
				genelist.add(gl_name);
			}       
			rs.close(); 
				
			// 2) expts, hybridizations, their data files, normalizations:
			String qry = "WITH expids as (" + 
			             ArrayTrackDesk.getSharedInstance().getUserParameterizedReadableExpIdsQuery() + ")\n" +
			
				"SELECT e.ownerid, e.exptitle, e.expid, h.hybname, h.hybid, at.arraytypename, at.channels, " +
				    "s1.samplename, s2.samplename, h.labelname1, h.labelname2," +
				    "i.image1filename, i.image2filename, i.imageid, ard.rawdatafilename, ard.description, ard.hasBackground, " + 
				    "ard.arrayrawdataid, n.normByWho, n.normDescr, n.normid," +
				    "s1.sdtmStudyID, s1.sdtmSubjectIDVar, s1.subjectID, s2.sdtmStudyID, s2.sdtmSubjectIDVar, s2.subjectID, at.vendorname \n" +
				"FROM Exp e\n" +
				"LEFT JOIN Hybridization h on h.expid = e.expid\n" +
				"LEFT JOIN ArrayType at on h.arraytypename = at.arraytypename\n" +
				"LEFT JOIN Sample s1 on h.sampleid1 = s1.sampleid\n" +
				"LEFT JOIN Sample s2 on h.sampleid2 = s2.sampleid\n" +
				"LEFT JOIN Image i on h.hybid = i.hybid\n" +
				"LEFT JOIN ArrayRawData ard on i.imageid = ard.imageid\n" +
				"LEFT JOIN Normalization n on ard.arrayrawdataid = n.arrayrawdataid\n" +
				"WHERE e.expid IN (select * from expids)\n" +
				"ORDER BY e.ownerid, " + (orderExpsByName ? "e.exptitle" : "e.expid") + "," + (orderHybsByName ? "h.hybname" : "h.hybid") 
				                                + ", ard.arrayrawdataid, n.normid";

			// The main query returns one row per combination of experiment, hybridization, image,
			// raw dataset and normalization. The LEFT JOINs keep an experiment with no
			// hybridizations as a single row whose later columns are null. The loop below relies
			// on the ORDER BY putting all rows of one owner, experiment, hybridization and raw
			// dataset next to each other.
			int cnum;
			int num_ch;
			long exp_id,hyb_id,img_id,ard_id,norm_id;
			
			// The only ? placeholder comes from the readable-experiments subquery, and it is bound
			// to the upper-case user name.
			etree_stmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(qry);
			etree_stmt.setString(1, ArrayTrackDesk.getSharedInstance().getUserNameUpper());
			// Asks the driver for 1000 rows per round trip, since the query can return one row for
			// every normalization in every readable experiment.
			etree_stmt.setFetchSize(1000);
			
			rs = etree_stmt.executeQuery();
			
			String last_owner = null;
			// Starting values that no real row carries, so the first row always creates an owner
			// node and an experiment node.
			long last_exp_id = -1, last_hyb_id = -1, last_ard_id = -1;
			String exp_owner, exp_title, hyb_name, atype, sample1, sample2, label1, label2,
			   img1_filename, img2_filename, raw_data_file_name, raw_data_descr, n_descr;
			String arraytype_vendorname;
			// Array nodes get data category 0 and metabolomics nodes get 1;
			// handleDatabaseItemDoubleClick opens a URL only for category 1.
			int data_category = 0;
			
			while (rs.next()) {
				cnum = 1;
				exp_owner = rs.getString(cnum++);
				exp_title = rs.getString(cnum++);
				exp_id = rs.getLong(cnum++);
				hyb_name = rs.getString(cnum++);
				hyb_id = rs.getLong(cnum++);
				// getLong returns 0 for SQL NULL, so wasNull turns a missing hybridization into
				// -1, the value every other method reads as "no such level"; the image, raw
				// dataset and normalization ids are handled the same way.
				if (rs.wasNull())
					hyb_id = -1;
				atype = rs.getString(cnum++);
				// getInt likewise returns 0 for a NULL channel count on rows that have no
				// hybridization.
				num_ch = rs.getInt(cnum++);
				sample1 = rs.getString(cnum++);
				sample2 = rs.getString(cnum++);
				label1 = rs.getString(cnum++);
				label2 = rs.getString(cnum++);
				img1_filename = rs.getString(cnum++);
				img2_filename = rs.getString(cnum++);
				img_id = rs.getLong(cnum++);
				if (rs.wasNull())
					img_id = -1;
				raw_data_file_name = rs.getString(cnum++);
				raw_data_descr = rs.getString(cnum++);
				String ard_has_bg_str = rs.getString(cnum++);
				// Only the text Y, in either case, marks a raw dataset as having background.
				boolean ard_has_bg = ard_has_bg_str != null && ard_has_bg_str.toUpperCase().equals("Y");
				ard_id = rs.getLong(cnum++);
				if (rs.wasNull())
					ard_id = -1;
				
				// Read and discarded so that cnum stays aligned with the SELECT list.
				rs.getString(cnum++);  // normByWho is not used
				n_descr = rs.getString(cnum++);
				norm_id = rs.getLong(cnum++);
				if (rs.wasNull())
					norm_id = -1;
				MultiLevelId ch1_sdtm_subjid = null, ch2_sdtm_subjid = null;
				// Reads three columns per channel in SELECT order: study id, subject id variable
				// and subject id value. A subject id is built only when all three are present; for
				// example study 7 with variable V and value S1 gives a MultiLevelId of 7 holding
				// the single pair (V, S1). Otherwise that channel's id stays null.
				for (int ch = 1; ch <= 2; ch++) { // load channel 1/2 SDTM subject IDs
					long ch_studyid = rs.getLong(cnum++);
					// wasNull is checked right after getLong because a NULL study id would
					// otherwise read as 0.
					boolean ch_studyid_present = !rs.wasNull();
					String subjid_var = rs.getString(cnum++);
					String subjid_val = rs.getString(cnum++);
					if (ch_studyid_present && subjid_var != null && subjid_val != null) {
						MultiLevelId subj_id = 
							new MultiLevelId(ch_studyid, 
									            Collections.singletonList(Pair.make(subjid_var, subjid_val)));
						if (ch == 1)
							ch1_sdtm_subjid = subj_id;
						else
							ch2_sdtm_subjid = subj_id;
					}
				}
				arraytype_vendorname = rs.getString(cnum++);
				
				// A new owner node starts whenever the owner text differs from the previous row's;
				// rows are ordered by owner first, so each owner normally appears once.
				if (last_owner == null || !last_owner.equals(exp_owner)) {
					// The owner node carries only the owner name and all its ids are -1, which
					// sends it to the owner branches of the popup and of actionPerformed.
					owner_tree_node = new DatabaseItemTreeNode(this, exp_owner,exp_owner,null,-1,null,null,-1, null,-1,null,null,null,null,null,-1,null,null,-1,null,-1,false, -1,null,-1,null,-1,null,null,null,null,-1,null,-1,null, null, null, null);
					databaseTreeNode.add(owner_tree_node);
				}
				
				// expNodes keeps the experiments in query order; promptSelectDataSets lists them
				// when the user picks the scope of a search.
				if (exp_id != last_exp_id) {
					exp_tree_node = new DatabaseItemTreeNode(this, exp_title,exp_owner,exp_title,exp_id,null,null, -1, null,-1,null,null,null,null,null,-1,null,null,-1,null,-1,false, -1,null,-1,null,-1,null,null,null,null,-1,null,-1,null, null,null, null);
					expNodes.add(exp_tree_node);
					owner_tree_node.add(exp_tree_node);
					
					// add loaded NMR analyses as subnodes to Exp:
					if (metab_map != null && metab_map.containsKey(exp_id)) {
						// metab_map keys are Long values boxed in loadMetabDataFromDatabase, and
						// containsKey boxes exp_id the same way, so the lookup compares numbers.
						// The NMR and MS nodes built earlier are attached here, before gene lists
						// and hybridizations, so they appear first under the experiment.
						for (Iterator it = ((List) metab_map.get(exp_id)).iterator(); it.hasNext(); ) {
							DatabaseItemTreeNode nmr_node = (DatabaseItemTreeNode) it.next();
							exp_tree_node.add(nmr_node);
						}
					}
					
					// add loaded gene lists to this experiment's tree node:
					if (genelist_map.containsKey(String.valueOf(exp_id))) {
						DefaultMutableTreeNode folder_tree_node = null;
						// Created only when the experiment has gene lists; its label must stay
						// Gene Lists because other methods find it by text.
						DefaultMutableTreeNode gene_tree_node = new DefaultMutableTreeNode("Gene Lists");
						exp_tree_node.add(gene_tree_node);

						// Looked up with the same text key; exp_id + "" gives the same string as
						// String.valueOf above.
						TreeMap folder_map = (TreeMap) genelist_map.get(exp_id + "");  // folder name => list of gene list names
						for (Iterator it = folder_map.keySet().iterator(); it.hasNext(); ) {
							String folder_name = (String) it.next();
	
							// create a tree node for this "folder" - except for the implied one for gene lists with no folder (name ZZZZ)
							if (!folder_name.equals("ZZZZ")) {
								// folder_tree_node is assigned only for real folders. The ZZZZ
								// lists go directly under Gene Lists through the branch below, so
								// they never use a folder node.
								folder_tree_node = new DefaultMutableTreeNode(folder_name);
								gene_tree_node.add(folder_tree_node);
							}

							ArrayList gl = (ArrayList) folder_map.get(folder_name);
							for (int i = 0; i < gl.size(); i++) {
								String glist_name = (String) gl.get(i);
								// Gene list nodes carry owner, experiment and list name but no
								// hybridization, so their hybridization and dataset ids are -1.
								gl_tree_node = 
									new DatabaseItemTreeNode(this, 
															glist_name,
															exp_owner,exp_title,exp_id,glist_name,null,-1,null,-1,
															null,null,null,null,null,-1,null,null,-1,null,-1,false, -1,
															null,-1,null,-1,null,null,null,null,-1,null,-1,null, null, null, null);
								
								// ZZZZ lists attach to Gene Lists itself and all others to their
								// folder.
								if (folder_name.equals("ZZZZ")) 
									gene_tree_node.add(gl_tree_node);
								else
									folder_tree_node.add(gl_tree_node);
								
								// add to readable gene list collection:
								readableGeneLists.add(new SigGeneList(exp_id, exp_title, glist_name));
							}
						}
					}
				}
				
				// no hyb node when there is no hybridization (hyb_id == -1)
				if (hyb_id != last_hyb_id) {
					// -1 means the experiment has no hybridizations, so hyb_tree_node becomes
					// null. Image and raw data are joined through the hybridization, so such a row
					// has no raw dataset or normalization either, and no later step on this row
					// needs the null parent.
					if (hyb_id == -1)
						hyb_tree_node = null;
					else {
						hyb_tree_node = new DatabaseItemTreeNode(this, 
								hyb_name,
								exp_owner,exp_title,exp_id, null, hyb_name, hyb_id, atype,num_ch,
								sample1,sample2,label1,label2,null,-1,null,null,-1,
								null,-1, false, 
								data_category,
                            null,-1,null,-1,null,null,null, null, -1,null,-1,null, null, ch1_sdtm_subjid, ch2_sdtm_subjid);
						// The array vendor name is set after construction rather than passed to
						// the constructor.
						hyb_tree_node.setArrayVendorName(arraytype_vendorname);
						exp_tree_node.add(hyb_tree_node);					
					}
				}
				
				// One raw dataset node per raw dataset id. hyb_tree_node is set here, because a
				// raw dataset row can only be reached through an existing hybridization.
				if (ard_id != last_ard_id) {
					if (ard_id == -1)
						ard_tree_node = null;  // no ards
					else {
						// when there's no description, the node is labeled "no-name"
						String ard_descr_or_noname = (raw_data_descr != null ? raw_data_descr : "no-name"); 
						// Joins the two image file names with a comma, for example a.tif and b.tif
						// give a.tif,b.tif. A missing second name leaves only the first, and a
						// missing first name is concatenated as the text null.
						String img_descr = img1_filename + (img2_filename != null ? ("," + img2_filename) : "");
						ard_tree_node = new DatabaseItemTreeNode(this, 
								ard_descr_or_noname, 
								exp_owner, exp_title, exp_id, null, hyb_name, hyb_id, atype,num_ch,
								sample1, sample2, label1, label2, img_descr, img_id, raw_data_descr, raw_data_file_name, ard_id,
								null, -1, ard_has_bg, data_category,
                            null,-1,null,-1,null,null,null, null, -1,null,-1,null, null, ch1_sdtm_subjid, ch2_sdtm_subjid);
						hyb_tree_node.add(ard_tree_node);
					}
				}
				
				// Unlike the other levels there is no comparison with the previous row's id here:
				// every row with a normalization id adds one normalization node under the current
				// raw dataset node.
				if (norm_id != -1) {
					// add Normalization tree node:
					String img_descr = img1_filename + (img2_filename != null ? ("," + img2_filename) : "");
					String norm_descr = n_descr;
					// Normalization nodes repeat the raw dataset's ids and descriptions and add
					// the normalization id and description; the description is also the node's
					// label.
					DatabaseItemTreeNode norm_node = new DatabaseItemTreeNode(this, 
							norm_descr, 
							exp_owner, exp_title, exp_id, null, hyb_name, hyb_id, atype,num_ch,
							sample1, sample2, label1, label2, img_descr, img_id, raw_data_descr, raw_data_file_name, ard_id,
							norm_descr, norm_id, false, data_category,
                            null,-1,null,-1,null,null,null, null, -1,null,-1,null, null, ch1_sdtm_subjid, ch2_sdtm_subjid);
					ard_tree_node.add(norm_node);
				}
				
				// Remember this row's ids so the next row can tell which levels have changed.
				last_owner = exp_owner;
				last_exp_id = exp_id;
				last_hyb_id = hyb_id;
				last_ard_id = ard_id;
			}
					
			// Only at this point does the new tree replace the old one. If a query throws earlier,
			// the previous model stays on screen while databaseTreeNode, expNodes and
			// readableGeneLists already refer to the partly built data.
			treeModel = new DefaultTreeModel(root_node);
			setModel(treeModel);
			
        	// restore a previously saved tree state, if any:
         	if (prev_state != null) 
         		setTreeState(prev_state);
         	else {
         		// expand the topmost node: 
         		TreePath root_path = new TreePath(databaseTreeNode.getPath());
         		// With no earlier state only the Database Contents node is opened.
         		this.expandPath(root_path);
         	}
         	
         	// Reached only when every step above succeeded.
         	treeStateFullyLoaded = true;
            
	    } catch (SQLException se) {
	        	 se.printStackTrace();
	        	 // The dialog quotes the driver's error text.
	        	 JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Error when trying to load the database contents tree:\n" + se.getMessage(), "Couldn't Load Database Contents Tree", JOptionPane.ERROR_MESSAGE);
	    } finally {
	            if (refreshBtn != null)
	            	refreshBtn.setEnabled(true);
	            
	            // Closing each Statement also closes any ResultSet still open on it; a failure
	            // while closing is only printed.
	            try {
	            	if (stmt != null) 
	            		stmt.close();
	            
	            	if (etree_stmt != null)
	            		etree_stmt.close();
	            } catch (Exception e) {
	                    System.err.println(e);
	            }
	    }
		
	}
	
	public List<SigGeneList> getReadableGeneLists() { return readableGeneLists; }

    /**
     * May return null until the background load in loadUpdatableExpIdsAsync first succeeds.
     */
    public Map<String, Long> getUpdateableExpIdsByName() { return updateableExpIdsByName; }

	  /**
	   * Loads the updatable experiment ids by name using a background thread.
	   */
	  protected void loadUpdatableExpIdsAsync() {
		  // Runs loadUpdateableExpIdsByName on a plain thread and assigns the result to the field.
		  // Nothing signals completion, so code on the event thread uses whichever map has been
		  // assigned when it reads the field.
		  new Thread() {
			  public void run() {
				  try {
					  updateableExpIdsByName = ArrayTrackDesk.getSharedInstance()
					  .loadUpdateableExpIdsByName();
				  } catch (SQLException se) {
					  // On failure the field keeps its previous value, so the earlier privileges
					  // stay in use.
					  System.err.println("Error loading updatable exps: "+se.getMessage());
				  }	
			  }
		  }.start();    
	  }

//	 load NMR data - METABOLOMICS - START
		public HashMap loadMetabDataFromDatabase() throws SQLException
		{
			// Maps each experiment id, boxed as Long, to an ArrayList of top-level NMR and MS
			// nodes with their data nodes already attached. Two queries run on the metabolomics
			// connection; the Exp table is reached through the main schema's name and filtered by
			// the readable-experiments query inserted as text.
			HashMap metab_map = new HashMap();
			
			// One Statement serves both queries and is closed at the end; each query's rows are
			// read forward only, 1000 at a time.
			Statement stmt = ArrayTrackDesk.getSharedInstance().getMetabConnection().createStatement();
			stmt.setFetchSize(1000);
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
			
			String at_schema = ArrayTrackDesk.getSharedInstance().getSchemaName();

			// The (+) markers are Oracle outer-join syntax: sample and data rows are optional,
			// while every NMR row must belong to an experiment.
			String nmr_qry = 
				"SELECT e.ownerid,e.exptitle,e.expid,s.samplename,n.nmrid,n.nmrname,nd.nmrdataid,nd.spectral_data_name, " +
				"nd.spectral_data_url, nd.metabolite_data_name, nd.metabolite_data_url " +
				"FROM " + at_schema + ".exp e, msample s, nmr n, nmrdata nd " +
				"WHERE n.expid = e.expid AND s.sampleid = n.sampleid (+) AND n.nmrid = nd.nmrid (+)\n" +
				"AND e.expid IN (" + ArrayTrackDesk.getSharedInstance().getReadableExpIdsQuery() + ")\n" +
				"ORDER BY e.ownerid, e.expid ";

			String ms_qry = 
				"SELECT e.ownerid,e.exptitle,e.expid,s.samplename, m.msid,m.msname,md.msdataid,md.ms_data_name, md.ms_data_url " +
				"FROM " + at_schema + ".exp e, msample s, ms m, msdata md " +
				"WHERE m.expid = e.expid AND s.sampleid = m.sampleid (+) AND m.msid = md.msid (+)\n" +
				"AND e.expid IN (" + ArrayTrackDesk.getSharedInstance().getReadableExpIdsQuery() + ")\n" +
				"ORDER BY e.ownerid, e.expid ";
								
			//... NMR query
			ResultSet rs = stmt.executeQuery(nmr_qry);
			// The loop groups by comparing each row with the previous one, so all rows of one
			// experiment, and of one NMR within it, must arrive together.
			long last_exp_id = -1;
			long last_nmr_id = -1;
			long last_nmr_data_id = -1;
			DatabaseItemTreeNode nmr_tree_node = null;
			DatabaseItemTreeNode nmr_data_tree_node = null;
			ArrayList nmr_node_list = null;
			// Category 1 marks every node built here as metabolomics data.
			final int data_category = 1; 
			while (rs.next()) {
				int cnum = 1;
				String exp_owner = rs.getString(cnum++);
				String exp_title = rs.getString(cnum++);
				long exp_id = rs.getLong(cnum++);
				String msample_name = rs.getString(cnum++);
				long nmr_id = rs.getLong(cnum++);
				String nmr_name = rs.getString(cnum++);
				long nmr_data_id = rs.getLong(cnum++);
				// A NULL data id, from an NMR that has no data rows, becomes -1.
				if (rs.wasNull()) nmr_data_id = -1;
				String nmr_spect_name = rs.getString(cnum++);
				String nmr_spect_url = rs.getString(cnum++);
				String nmr_metab_name = rs.getString(cnum++);
				String nmr_metab_url = rs.getString(cnum++);
				// When the experiment changes, the previous experiment's finished list is stored
				// and a new list starts; the last experiment's list is stored after the loop.
				if (exp_id != last_exp_id) {
					if (last_exp_id != -1 && exp_id != -1) {
						// insert all NMRs added for this exp to metab_map
						metab_map.put(last_exp_id, nmr_node_list);
					}
					nmr_node_list = new ArrayList();				
				}
				// A new NMR node goes into the experiment's list; its data nodes become its
				// children and are not put into the list.
				if (nmr_id != last_nmr_id) {
					// create new NMR node
					nmr_tree_node = new DatabaseItemTreeNode(
		                    this, nmr_name, exp_owner, exp_title, exp_id,
		                    null, null, -1, null, -1, // plate info
		                    null, null, null, null, // hyb info
		                    null, -1, // dye info
		                    null, // maval data info
		                    null, -1, null, -1,
		                    false, data_category, msample_name, 
		                    nmr_id, nmr_name, -1, null, null, null, null, -1, null, -1,          
		                    null, null, null, null);
					// add NMR node plus its data nodes to nmr_node_list
					nmr_node_list.add(nmr_tree_node);
				}
				// One data row can yield two children, a spectral node and a metabolite node, each
				// only when its name is present. For example a row with spectral name S and no
				// metabolite name adds a single child.
				if (nmr_data_id != last_nmr_data_id) {
					if (nmr_data_id == -1) {
						nmr_data_tree_node = null;
					}
					else {
						// create new NMR data node
						if (nmr_spect_name != null) {
							nmr_data_tree_node = new DatabaseItemTreeNode(
				                    this, nmr_spect_name, exp_owner, exp_title, exp_id,
				                    null, null, -1, null, -1, // plate info
				                    null, null, null, null, // hyb info
				                    null, -1, // dye info
				                    null, // maval data info
				                    null, -1, null, -1,
				                    false, data_category, msample_name,    
				                    nmr_id, nmr_name, nmr_data_id, 
				                    nmr_spect_name, nmr_spect_url, 
				                    null, null, -1, null, -1,
				                    null, null, null, null);
							nmr_tree_node.add(nmr_data_tree_node);
						}
						if (nmr_metab_name != null) {
							nmr_data_tree_node = new DatabaseItemTreeNode(
				                    this, nmr_metab_name, exp_owner, exp_title, exp_id,
				                    null, null, -1, null, -1, // plate info
				                    null, null, null, null, // hyb info
				                    null, -1, // dye info
				                    null, // maval data info
				                    null, -1, null, -1,
				                    false, data_category, msample_name,
				                    nmr_id, nmr_name, nmr_data_id, 
				                    null, null, 
				                    nmr_metab_name, nmr_metab_url, -1, null, -1,
				                    null, null, null, null);
							nmr_tree_node.add(nmr_data_tree_node);
						}
					}
				}
				last_exp_id = exp_id;
				last_nmr_id = nmr_id;
				last_nmr_data_id = nmr_data_id;
			}
			// Stores the last experiment's list, which the store inside the loop never reaches.
			if (last_exp_id != -1 && nmr_node_list != null) {
				metab_map.put(last_exp_id, nmr_node_list);
			}
			rs.close();
			
			//... MS query
			rs = stmt.executeQuery(ms_qry);
			// The MS pass repeats the grouping; last_exp_id is reset so the first MS row starts a
			// new list.
			last_exp_id = -1;
			long last_ms_id = -1;
			long last_ms_data_id = -1;
			DatabaseItemTreeNode ms_tree_node = null;
			DatabaseItemTreeNode ms_data_tree_node = null;
			ArrayList ms_node_list = null;
			while (rs.next()) {
				int cnum = 1;
				String exp_owner = rs.getString(cnum++);
				String exp_title = rs.getString(cnum++);
				long exp_id = rs.getLong(cnum++);
				String msample_name = rs.getString(cnum++);
				long ms_id = rs.getLong(cnum++);
				String ms_name = rs.getString(cnum++);
				long ms_data_id = rs.getLong(cnum++);
				if (rs.wasNull()) ms_data_id = -1;
				String ms_data_name = rs.getString(cnum++);
				String ms_data_url = rs.getString(cnum++);
				if (exp_id != last_exp_id) {
					if (last_exp_id != -1 && exp_id != -1) {
						// When the experiment already has NMR nodes, its MS nodes are appended to
						// the same list, so NMR nodes come before MS nodes under the experiment.
						if (metab_map.containsKey(last_exp_id))
							((List) metab_map.get(last_exp_id)).addAll(ms_node_list);
						else
							// insert all MSs, added for this exp, to metab_map
							metab_map.put(last_exp_id, ms_node_list);
					}
					ms_node_list = new ArrayList();				
				}
				// MS nodes leave the NMR fields empty or -1 and fill the MS id and name further
				// along the constructor's argument list.
				if (ms_id != last_ms_id) {
					// create new MS node
					ms_tree_node = new DatabaseItemTreeNode(
		                    this, ms_name, exp_owner, exp_title, exp_id,
		                    null, null, -1, null, -1, // plate info
		                    null, null, null, null, // hyb info
		                    null, -1, // dye info
		                    null, // maval data info
		                    null, -1, null, -1,
		                    false, data_category, msample_name, 
		                    -1, null, -1, null, null, null, null, 
		                    ms_id, ms_name, -1, null, 
		                    null, null, null);
					// add MS node plus its data nodes to ms_node_list
					ms_node_list.add(ms_tree_node);
				}
				// An MS data node is added only for a non-null data id that also has a non-null
				// name.
				if (ms_data_id != last_ms_data_id) {
					if (ms_data_id == -1) {
						ms_data_tree_node = null;
					}
					else {
						// create new MS data node
						if (ms_data_name != null) {
							ms_data_tree_node = new DatabaseItemTreeNode(
				                    this, ms_data_name, exp_owner, exp_title, exp_id,
				                    null, null, -1, null, -1, // plate info
				                    null, null, null, null, // hyb info
				                    null, -1, // dye info
				                    null, // maval data info
				                    null, -1, null, -1,
				                    false, data_category, msample_name, 
				                    -1, null, -1, null, null, null, null, 
				                    ms_id, ms_name, ms_data_id, ms_data_name, 
				                    ms_data_url, null, null);
				  
							ms_tree_node.add(ms_data_tree_node);
						}
					}
				}
				last_exp_id = exp_id;
				last_ms_id = ms_id;
				last_ms_data_id = ms_data_id;
			}
			// Stores the last experiment's MS nodes, merging them with its NMR nodes as above.
			if (last_exp_id != -1 && ms_node_list != null) {
				if (metab_map.containsKey(last_exp_id))
					((List) metab_map.get(last_exp_id)).addAll(ms_node_list);
				else
					metab_map.put(last_exp_id, ms_node_list);
			}
			rs.close();
			stmt.close();
			return metab_map;
		}
		
//	 load NMR data - METABOLOMICS - END

		    /**
		     * Returns the current selection and expansion state (as a TreeState object).
		     */
		    protected TreeState getTreeState() {
		        // Returns null before the first load, while databaseTreeNode is still null;
		        // loadFromDatabase relies on this to open only the top node on first display.
		        Set	 sel_nodes = null;
		        Set exp_nodes = null;
		        Point scroll_pos = null;
		        if (this.databaseTreeNode != null) {
			        // Save viewport scroll position:
			        if (getParent() instanceof JViewport) {
			            // Saved only when the tree sits directly in a JViewport, as it does inside
			            // a JScrollPane.
			            scroll_pos = ((JViewport)getParent()).getViewPosition();
			        }
			        // Save tree node selections and expansions:
			        try {
				        // Only the last node of each selected path is kept; selecting a raw
				        // dataset stores that dataset node alone.
				        TreePath[] old_sel_paths = getSelectionPaths();
				        if (old_sel_paths != null) {
				            sel_nodes = new HashSet();            
				            for (int ix=0; ix < old_sel_paths.length; ix++) {
				                TreeNode sel_leaf_node = (TreeNode)old_sel_paths[ix].getLastPathComponent();
				                sel_nodes.add(sel_leaf_node);
				            }
				        }
			            // getExpandedDescendants returns null when the Database Contents path
			            // itself is not expanded.
			            Enumeration exp_paths_enum =
			                getExpandedDescendants(new TreePath(this.databaseTreeNode.getPath()));
			            if (exp_paths_enum != null) {
				            // The set is created only when at least one path is expanded, so an
				            // all-collapsed tree stores null and a later restore falls back to the
				            // default expansion.
				            if (exp_paths_enum.hasMoreElements())
				            	exp_nodes = new HashSet();     
				            while (exp_paths_enum.hasMoreElements()) {
				                TreePath exp_path = (TreePath)exp_paths_enum.nextElement();
				                Object[] nodes = exp_path.getPath();
				                // Every node of the path is added, so an expanded path root,
				                // Database Contents, owner, experiment puts all four nodes into
				                // the set, and restoring expands each of them.
				                for (int ix=0; ix < nodes.length; ix++) {
				                	exp_nodes.add(nodes[ix]);				                
				                }
				            }
			            }
			        }
			        catch (Throwable t) {
			            System.err.println("Couldn't get selection/expansion status of database contents tree: "+t);
			            t.printStackTrace();
			            // Any failure discards both sets but keeps the scroll position and the
			            // display flags.
			            sel_nodes = null;
			            exp_nodes = null;
			        }
			        // Save any other settings which affect the items displayed in the tree control:
			        TreeState tree_state = new TreeState();
			        tree_state.selectedNodes = sel_nodes;
			        tree_state.expandedNodes = exp_nodes;
			        tree_state.scrollPos = scroll_pos;
			        tree_state.noDisplaySampleAndDyeInfoOnHybs = !displaySampleAndDyeInfoOnHybs;
			        tree_state.displaySampleAndDyeInfoOnDatasets = displaySampleAndDyeInfoOnDatasets;
			        tree_state.includeFilenameInRawDataDescriptions = displayFilenameInRawDataDescriptions;
			        tree_state.showDyeNames = showDyeNames;
			        return tree_state;
		        }
		        return null;
		    }
		    
		    /**
		     * Sets the current selection and expansion state via a TreeState object.
		     */
		    protected void setTreeState(TreeState state) {
		        // A null state resets the flags: sample and dye info on hybridizations on, on
		        // datasets off, filenames off, dye names off. The constructor starts dataset info
		        // on, so a null state gives a different look than a fresh tree.
		        Set	 sel_nodes = state != null? state.selectedNodes : null;
		        Set exp_nodes = state != null? state.expandedNodes : null;
		        Point scroll_pos = state != null? state.scrollPos : null;
		        displaySampleAndDyeInfoOnHybs = state != null? !state.noDisplaySampleAndDyeInfoOnHybs : true;
		        displaySampleAndDyeInfoOnDatasets = state != null? state.displaySampleAndDyeInfoOnDatasets : false;
		        displayFilenameInRawDataDescriptions = state != null? state.includeFilenameInRawDataDescriptions : false;
		        showDyeNames = state != null? state.showDyeNames : false;
		        // Restore old expansions/selections/scroll position:
		        final TreePath root_path = new TreePath(this.databaseTreeNode.getPath());
		        // With saved expansions, everything below Database Contents is collapsed first and
		        // only the saved nodes are reopened. Without them, expandTreeNodes opens the root,
		        // Database Contents and the owner groups but not the experiments.
		        if (exp_nodes != null) {
		            // Collapse all nodes first:
		            expandTreeNodes(root_path, /*expand=*/false, /*expand_exps=*/false, /*expand_hybs=*/false);
		            // Expand previously-expanded nodes:
		            expandTheseTreeNodes(exp_nodes, new TreePath(this.databaseTreeNode.getPath()));
		        }
		        else // no previously expanded nodes, so expand everything:      
		        	expandTreeNodes(new TreePath((TreeNode)getModel().getRoot()), true, false/*exp's*/, false/*hyb's*/);
		        // addSelectionPath adds to the current selection; saved nodes that are no longer
		        // found in the tree are skipped.
		        if (sel_nodes != null) {
		            // Now re-select previously-selected nodes, assuming they're still shown:
		            selectTheseTreeNodes(sel_nodes, new TreePath(this.databaseTreeNode.getPath()));
		        }
		        // The tree is sized to its preferred size first, so its bounds already cover the
		        // newly expanded rows when the saved position is applied.
		        if (scroll_pos != null && getParent() instanceof JViewport) {
		            setSize(getPreferredSize());
		            // Now restore old scroll pos:
		            ((JViewport)getParent()).setViewPosition(scroll_pos);
		        }
		    }
		    /**
		     * Restores the tree state from the preferences in the database, iff available.
		     * Uses a background thread.
		     */
		    protected void restoreTreeStateFromDatabaseAsync() {
		    	// The flag goes false on the calling thread before the worker starts, so
		    	// getTreeStateWasFullyLoaded reports false from this moment on.
		    	treeStateFullyLoaded = false;
		        new Thread() {
		            public void run() {
		                Connection conn = null;
		                Statement stmt = null;
		                try {
		                    // The worker opens its own connection and closes it in finally,
		                    // keeping this query off the main connection.
		                    conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
		                    stmt = conn.createStatement();
		                    // The user name is escaped with Utils.escapeQuotes before being placed
		                    // between quotes.
		                    ResultSet rs = stmt.executeQuery("SELECT tree_state FROM User_Prefs WHERE userid = '"
		                    		+Utils.escapeQuotes(ArrayTrackDesk.getSharedInstance().getUserNameUpper())+"'");
		                    if (rs.next()) {
		                    	Blob blob = rs.getBlob(1);
		                    	// A user with no preferences row, or with a NULL blob, has nothing
		                    	// stored, and the tree keeps its current state.
		                    	if (blob != null) {
		                    		// the serialized TreeState is the first entry of a zip stream
		                    		ZipInputStream is = new ZipInputStream(blob.getBinaryStream());
		                    		// Moves to the first entry, which storeTreeStateToDatabase
		                    		// names serialized_TreeState; the name is not checked here.
		                    		is.getNextEntry();
		                    		ObjectInputStream ois = new ObjectInputStream(is);
		                    		final TreeState ts = (TreeState) ois.readObject();
		                    		// setTreeState changes Swing components, so it is queued on
		                    		// the event thread instead of running on this worker.
		                    		SwingUtilities.invokeLater(new Runnable() {
		                    			public void run() {
		                    				setTreeState(ts);
		                    			}
		                    		});
		                    	}
		                    }
		                } catch (final Throwable t) {
		                    // Any failure, including a missing class or an incompatible serialized
		                    // form, is only printed.
		                    System.err.println("Error trying to restore tree state from database: "+t.getMessage());
		                } finally {
		                	try {
		                		if (stmt != null)
		                			stmt.close();
		                		if (conn != null)
		                			conn.close();
		                	}
		                	catch(final Exception e) {
		                		System.err.println(e);
		                	}
		                	// Set in finally on the worker thread, so the flag turns true even
		                	// after an error, and it may do so before the queued setTreeState has
		                	// run.
		                	treeStateFullyLoaded = true;
		                }
		            }
		        }.start();
		    }

		    /**
		     * Stores the current tree-selection/expansion state to the user's
		     * preferences in the database.
		     */
		    public void storeTreeStateToDatabase()
		        throws SQLException, IOException
		    {
		        // Captures the state on the calling thread before any database work; a null state,
		        // from a tree not yet loaded, is still serialized.
		        TreeState state = getTreeState();
		    
			    Connection conn = null;
			    Statement stmt = null;
			    ObjectOutputStream oos = null;
			    try {
				    final String uuser = Utils.escapeQuotes(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
				    conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
				    // Auto-commit is off so that the row lock taken by SELECT ... FOR UPDATE lasts
				    // until the commit below.
				    conn.setAutoCommit(false);
				    stmt = conn.createStatement();
				    Blob blob = null;
				    // Locks the user's preferences row, if it exists, for the rest of the
				    // transaction.
				    ResultSet rs = stmt.executeQuery("SELECT tree_state FROM User_Prefs WHERE userid = '"+uuser+"' FOR UPDATE");
				    if (rs.next()) {
				    	blob = rs.getBlob(1);
				    	// A row with a NULL blob gets an empty blob first, because bytes can only
				    	// be written into an existing LOB.
				    	if (blob == null) {
						    // create empty blob for user in db
						    stmt.executeUpdate("UPDATE User_prefs SET tree_state = EMPTY_BLOB() WHERE userid = '"+uuser+"'");
				    	}
				    }
				    else {
				    	// create empty blob for user in db
					    stmt.executeUpdate("INSERT INTO User_prefs (userid, tree_state) VALUES('"+uuser+"', EMPTY_BLOB())");
				    }
				    // After the update or insert, the row is selected again to obtain the new LOB
				    // locator.
				    if (blob == null) {
					    // now blob should be available
				    	rs = stmt.executeQuery("SELECT tree_state FROM User_Prefs WHERE userid = '"+uuser+"' FOR UPDATE");
				    	rs.next();
				    	blob = rs.getBlob(1);
				    }
				    // The cast to the Oracle driver's BLOB class supplies getBinaryOutputStream,
				    // so this method works only with that driver's Blob objects.
				    OutputStream blob_os = ((BLOB) blob).getBinaryOutputStream();
				    final ZipOutputStream	zip_os = new ZipOutputStream(blob_os);
				    // A single entry named serialized_TreeState; restoreTreeStateFromDatabaseAsync
				    // reads the first entry without checking its name.
				    ZipEntry	ze = new ZipEntry("serialized_TreeState");
				    zip_os.putNextEntry(ze);
				    oos = new ObjectOutputStream(zip_os);
				    oos.writeObject(state);
	                // Closing the ObjectOutputStream flushes it and closes the zip stream, which
	                // writes the zip trailer into the blob; this has to happen before the commit
	                // so that the complete bytes are committed.
	                if (oos != null)
	                	oos.close();
	                blob_os.close();
	                // If anything throws before this commit, nothing is committed; the exception
	                // reaches the caller after the finally block closes the statement and
	                // connection.
	                conn.commit();
			    } finally {
			    	try {
			    		if (stmt != null)
			    			stmt.close();
			    		if (conn != null)
			    			conn.close();
			    	}
			    	catch(Exception e) {
			    		System.err.println(e);
			    	}
			    }
		    }

	public boolean getTreeStateWasFullyLoaded() { return treeStateFullyLoaded; }
    /**
     * Builds a new toolbar on every call, but all of them share the one refreshBtn. A Swing
     * component has only one parent, so adding the button here removes it from any toolbar built
     * earlier.
     */
    public JToolBar getToolBar() 
    {
	JToolBar tb = new JToolBar();	// create tool bar	
	tb.add(refreshBtn);	// refresh tree button

	JButton new_exp_btn = new JButton("New Exp", ImageIcons.getCreateNewDocumentIcon());
	new_exp_btn.setMargin(new Insets(0, 0, 0, 5));
	new_exp_btn.setActionCommand("create exp");
	new_exp_btn.addActionListener(this);

	JButton exp_wizard_btn = new JButton("New Exp", ImageIcons.getCreateNewDocumentIcon());
	exp_wizard_btn.setMargin(new Insets(0, 0, 0, 5));
	// These literals equal GOWIZARD_EXP_CMD, GOWIZARD_ANALYSIS_CMD and VIEW_SDTM_STUDIES_CMD, so
	// the identity checks in actionPerformed match them.
	exp_wizard_btn.setActionCommand("new exp wizard");
	exp_wizard_btn.addActionListener(this);
	exp_wizard_btn.setToolTipText("The Experiment Wizard for SimpleTox");
	tb.add(exp_wizard_btn);

	JButton analysis_wizard_btn = new JButton("Analysis", ImageIcons.getAnalysisWizardIcon());
	analysis_wizard_btn.setActionCommand("analysis wizard");
	analysis_wizard_btn.addActionListener(this);
	analysis_wizard_btn.setToolTipText("The Data Analysis Wizard");
	tb.add(analysis_wizard_btn);

	JButton view_tox_studies_btn = new JButton("Studies");
        // With no datasets selected, this command collects an empty set of study ids and passes it
        // on.
        view_tox_studies_btn.setActionCommand("view sdtm studies"); // view sdtm studies
        view_tox_studies_btn.addActionListener(this);
        tb.add(view_tox_studies_btn);
	
	tb.revalidate();
	tb.repaint();
	// A zero minimum size lets a containing layout shrink the toolbar below its preferred size.
	tb.setMinimumSize(new Dimension(0,0));
	
	return tb;
    }


    /**
     * The renderer first lets DefaultTreeCellRenderer set text, colours and the default icon, then
     * replaces the icon for the Database Contents node and for item nodes that supply one.
     */
    protected TreeCellRenderer createCellRenderer() {
        DefaultTreeCellRenderer cell_renderer = new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree,
                Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {

                super.getTreeCellRendererComponent(tree, value, sel, expanded,
                    leaf, row, hasFocus);

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                if (node == databaseTreeNode) {
                    setIcon(ImageIcons.getDatabaseIcon());
                } else if (node instanceof DatabaseItemTreeNode) {
                    DatabaseItemTreeNode db_item_node =
                        (DatabaseItemTreeNode) node;
                    Icon icon = db_item_node.getIcon();
                    if (icon != null) setIcon(icon);
		    // One renderer component paints every row, so the tooltip is set on each call; folder
		    // nodes clear it so they do not show the previous row's text.
		    setToolTipText(db_item_node.getTooltipText());
                } else {
		    setToolTipText("");
		}

                return this;
            }
        };

        return cell_renderer;
    }

    /**
     * Chooses what to open from the node's ids, in this order: nothing for nodes without an
     * experiment (owners), the wide data viewer for raw and normalized datasets, a browser for
     * metabolomics URLs, the gene list viewer, and a hybridization table for experiment nodes.
     */
    protected void handleDatabaseItemDoubleClick(DatabaseItemTreeNode db_item_node) {
        // sanity check
        if (db_item_node.getExpId() == -1) return;

        if (db_item_node.getArrayRawDataId() != -1) {
             List dataset_descrs = new ArrayList(1);
             // Normalization nodes also carry their raw dataset id, so the normalization id is
             // tested first. The second argument of DbDataSetDescr is 1 for normalized data and 0
             // for raw, the same convention actionPerformed uses.
             if (db_item_node.getNormId() != -1) {
                 dataset_descrs.add(new DbDataSetDescr(
                     db_item_node.getNormId(),
                     1,
                     db_item_node.getArrayRawDataDescription(),
                     db_item_node.getNormDescription(),
                     db_item_node.getExpId(), db_item_node.getExpName(),
                     db_item_node.getHybId(), db_item_node.getHybName(),
                     db_item_node.getLabelName(1), db_item_node.getLabelName(2),
                     db_item_node.getSampleName(1), db_item_node.getSampleName(2),
                     db_item_node.getSDTMSampleId(1), db_item_node.getSDTMSampleId(2),
                     db_item_node.getArrayType(),
                     db_item_node.getNumChannels(), db_item_node.getHasBackground()));
             } else if (db_item_node.getArrayRawDataId() != -1) {
                 dataset_descrs.add(new DbDataSetDescr(
                     db_item_node.getArrayRawDataId(),
                     0,
                     db_item_node.getArrayRawDataDescription(), null,
                     db_item_node.getExpId(), db_item_node.getExpName(),
                     db_item_node.getHybId(), db_item_node.getHybName(),
                     db_item_node.getLabelName(1), db_item_node.getLabelName(2),
                     db_item_node.getSampleName(1), db_item_node.getSampleName(2),
                     db_item_node.getSDTMSampleId(1), db_item_node.getSDTMSampleId(2),
                     db_item_node.getArrayType(),
                     db_item_node.getNumChannels(), db_item_node.getHasBackground()));
             }
             // wide data viewer
             ArrayTrackDesk.getSharedInstance().showWideDataViewer(dataset_descrs);
        } else if (db_item_node.getDataCategory() == 1) {
            // open url in browser
            String url;
            // Takes the first non-null of the spectral, metabolite and MS data URLs; an NMR or MS
            // node without any URL opens nothing.
            if ((url = db_item_node.getNmrSpectUrl()) == null) {
                if ((url = db_item_node.getNmrMetabUrl()) == null) {
                    url = db_item_node.getMsDataUrl();
                }
            }
            if (url != null) {
                Utils.openBrowser(url);
            }
        } else if (db_item_node.getGeneListName() != null) {
            // The loading window stays up while displayGeneList runs on the event thread and is
            // disposed after it returns.
            SignificantGeneData sig = new SignificantGeneData();
            Window loading_splash_window =
		Utils.showModelessMessageWindow(
		  ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading data....");
	    sig.displayGeneList(db_item_node.getExpId(), db_item_node.getGeneListName());
            loading_splash_window.dispose(); 
        } else if (db_item_node.getHybId() < 0 && db_item_node.getExpId() > 0) {
            // generate internal frame with hybridizations in it
            try {
                // Reached for experiment nodes: datasets and gene lists were handled above, owners
                // returned at the start, and hybridization nodes fail the hybridization test.
                ArrayList<Long> sel_exps = new ArrayList<Long>();
                sel_exps.add(Long.valueOf(db_item_node.getExpId()));
                HybToxDataPanel hybs_pnl = HybToxDataPanel.createForExps(sel_exps);
                JInternalFrame ifr = new JInternalFrame(
                    "Hybridizations", true, true, true, true);
                ifr.getContentPane().add(hybs_pnl, BorderLayout.CENTER);
                // The hybridization table's own menu bar is moved into the frame's root pane.
                JMenuBar mb =
		  hybs_pnl.getTableScroller().getTable().getMenuBar();
                ifr.getRootPane().setJMenuBar(mb);
                // The frame opens at the desktop's origin with a fixed 600 by 500 size.
                ifr.setBounds(0, 0, 600, 500);
                ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
                ifr.setVisible(true);
            } catch (SQLException se) {
                se.printStackTrace();
                JOptionPane.showMessageDialog(
                    ArrayTrackDesk.getSharedInstance(),
                    "Error querying for hybridization information:\n" +
		    se.getMessage(), "Error During Query",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    /**
     * Adds the gene list items to the given popup, shows it, and only then attaches the listeners;
     * show does not block, so the listeners are in place before any item can be chosen. genelist
     * holds the selected lists and genelist_folders the folder names offered by Move To.
     */
    protected void handleSignificantGeneListPopup(
        JPopupMenu popup_menu, final List<SigGeneList> genelist, final List<String> genelist_folders, int pos_x, int pos_y)
	{
	 	// Escaping quotes leaves the text ANONYMOUS unchanged, so the comparison below still works
	 	// on the escaped name.
	 	String userNameUpper = Utils.escapeQuotes(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
		 // create popup menu
	    JMenuItem view_mi = new JMenuItem("Open");
	    JMenuItem export_mi = new JMenuItem("Export");
	    JMenuItem saveAs_mi = new JMenuItem("Rename");
	    JMenuItem delete_mi = new JMenuItem("Delete");
	    JMenuItem folder_in_mi = new JMenuItem("Move To (New) Folder");
	    JMenuItem folder_out_mi = new JMenuItem("Move Out Folder");
	    JMenuItem copy_mi = new JMenuItem("Copy Genelist For Pasting Elsewhere");

	    JMenu venn_menu = new JMenu("VennDiagram");
	    
	    JMenu venn_id_menu = new JMenu("By CommonID");
    	JMenuItem venn_mfr_mi = new JMenuItem("Manufacture ID");
    	// The Venn items' command strings are passed unchanged to displayVennDiagram as the
    	// comparison mode.
    	venn_mfr_mi.setActionCommand("GEN_ID_MFR");
    	
    	JMenuItem venn_locus_mi = new JMenuItem("Locus ID");
    	venn_locus_mi.setActionCommand("LOCUSID");
    	
    	JMenuItem venn_acc_mi = new JMenuItem("GeneBankAcc");
    	venn_acc_mi.setActionCommand("GENEBANKACC");
    	
    	JMenuItem venn_refseq_mi = new JMenuItem("REFSEQ");
    	venn_refseq_mi.setActionCommand("REFSEQ");
    	
    	JMenuItem venn_genename_mi = new JMenuItem("GeneName");
    	venn_genename_mi.setActionCommand("GENENAME");
    	
    	JMenuItem venn_spot_mi = new JMenuItem("Spot ID");
    	venn_spot_mi.setActionCommand("SPOTID");
    	
    	JMenu venn_pathway_menu = new JMenu("By Pathway");
    	JMenuItem venn_kegg_mi = new JMenuItem("By KEGG");
    	venn_kegg_mi.setActionCommand("By KEGG");
    	
    	JMenuItem venn_pathart_mi = new JMenuItem("By PATHART");
    	venn_pathart_mi.setActionCommand("By PATHART");
    	
    	venn_pathway_menu.add(venn_kegg_mi);
    	venn_pathway_menu.add(venn_pathart_mi);
    	
    	JMenuItem venn_go_mi = new JMenuItem("By GeneOntology");
    	venn_go_mi.setActionCommand("By GeneOntology");
    	
    	venn_id_menu.add(venn_mfr_mi);
    	venn_id_menu.add(venn_locus_mi);
    	venn_id_menu.add(venn_genename_mi);
    	venn_id_menu.add(venn_acc_mi);
    	venn_id_menu.add(venn_refseq_mi);
    	venn_id_menu.add(venn_spot_mi);
    	
    	venn_menu.add(venn_id_menu);
    	venn_menu.add(venn_pathway_menu);
    	venn_menu.add(venn_go_mi);
    	
	    popup_menu.add(view_mi);
	    popup_menu.add(export_mi);
    	
	    final SignificantGeneData sgi = new SignificantGeneData();	
	    // The editing items appear when the user is not ANONYMOUS and at least one selected list
	    // belongs to an updatable experiment. Adding the same items again for a second such list
	    // just moves them to the end of the popup, because a Swing component has only one parent,
	    // so each appears once.
	    if(!userNameUpper.equals("ANONYMOUS"))
    	{
    		for (SigGeneList gl : genelist)
	    	{
	    		if(updateableExpIdsByName != null && updateableExpIdsByName.values().contains(gl.expId()))
		    	{
	    	    	    popup_menu.add(saveAs_mi);
	    	    	    popup_menu.add(delete_mi);
	    	    	    popup_menu.add(folder_in_mi);
	    	    	    popup_menu.add(folder_out_mi);
	    	    	    popup_menu.add(copy_mi);
		    	}
	    	}
    	}
    		
	    // Venn diagrams only for two or three gene lists
	    if (genelist.size() == 2 || genelist.size() == 3)
	    {
	    	// Only a selection of two or three lists gets the Venn submenu.
	    	popup_menu.add(venn_menu);
	    }
	
	    popup_menu.show(this, pos_x, pos_y);

	    // functionality
        view_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { 
            Window loading_splash_window =
		Utils.showModelessMessageWindow(
		  ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading data....");
			// A single loading window covers displaying every selected list in turn.
			for (SigGeneList gl : genelist){
	    			sgi.displayGeneList(gl.expId(), gl.name());
			}
            loading_splash_window.dispose(); 
        }});

        export_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { 
            for (SigGeneList gl : genelist){
		    	SignificantGeneData.userExport(gl.expId(), gl.name());
		    }
        }});

	    delete_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
        // One confirmation covers all selected lists; only Yes deletes, while No, Cancel or
        // closing the dialog do nothing.
        int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
            "Delete significant gene list from the database permanently?");
        if (answer == JOptionPane.YES_OPTION) {
    	    for (SigGeneList gl : genelist) {
    		    SignificantGeneData.userDelete(gl.expId(), gl.name());
    	    }
        }
        }});

        saveAs_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { 
    	    // Each list gets its own prompt prefilled with its current name; cancel or a blank
    	    // entry skips that list, and a non-blank entry is passed untrimmed.
    	    for (SigGeneList gl : genelist) {	
        	    String new_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(),
        		"New significant gene list name: ", gl.name());
        	    if (new_name != null && new_name.trim().length() > 0) {
        		SignificantGeneData.userSaveAsNewSig(gl.expId(), gl.name(), new_name, "rename genelist");
        	    }
    	    } 
        }});

	    copy_mi.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
			  if (genelist.size() > 0) {
				  // Stores the selected lists on the desk; a later paste on an experiment or
				  // folder reads them back from there.
				  ArrayTrackDesk.getSharedInstance().setSigGeneListToCopy(genelist);
			  } else {
				  JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					  "First choose one or more genelists from the tree on the left!", "Choose Gene List Data",
					  JOptionPane.INFORMATION_MESSAGE);
			  }
	      }
	    });


	    folder_out_mi.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            // An empty folder name moves the lists out of any folder.
            SignificantGeneData.userMoveToFolder(genelist,"");
          }
        });

        folder_in_mi.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            // The combo starts with two placeholders, followed by the folder names collected from
            // the Gene Lists nodes of the selected lists.
            final JComboBox grpBox = new JComboBox();
			grpBox.addItem("--Select--");
			grpBox.addItem("--New");
			for(String s:genelist_folders){
		        grpBox.addItem(s);
		    }
            grpBox.addActionListener(new ActionListener(){
               public void actionPerformed(ActionEvent ae) {
	            	JComboBox o = (JComboBox)ae.getSource();
	                String s = (String)o.getSelectedItem();
	                // Choosing --New prompts for a name. A non-blank name is added and selected,
	                // which fires this listener again with that name rather than --New; a blank or
	                // cancelled prompt resets the combo to --Select--.
	                if(s!=null && s.equals("--New")){
		                String newItem = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(),
		               	    "New Folder Name:");
		                   if(newItem!=null && newItem.trim().length()>0){
		                	   grpBox.addItem(newItem.trim());
		                	   grpBox.setSelectedItem(newItem.trim());
		                   }else{
		                       o.setSelectedIndex(0);
		                   }
	                }
               }
            });
            JPanel grp_panel = new JPanel();
            grp_panel.add(new JLabel("Select Folder:"));
            grp_panel.add(grpBox);
            int answer = JOptionPane.showConfirmDialog(
              	    ArrayTrackDesk.getSharedInstance(),
              	    grp_panel,
              	    "Select Folder for Significant GeneList",
              	    JOptionPane.OK_CANCEL_OPTION);
            if (answer == JOptionPane.OK_OPTION) {
                 String folder = grpBox.getSelectedItem().toString().trim();
                 // Both placeholders are rejected, so OK with --Select-- still showing moves
                 // nothing.
                 if(folder!=null && !folder.equals("--Select--") && !folder.equals("--New")){
                	SignificantGeneData.userMoveToFolder(genelist,folder);
                 }
            }
          }
        });
	    
	    // One listener serves every Venn item; the command string tells displayVennDiagram which
	    // comparison to run.
	    ActionListener venn_action = new ActionListener() 
        {
	        public void actionPerformed(ActionEvent ae) 
	            { 
	            Window loading_splash_window =
		                Utils.showModelessMessageWindow(
		                        ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading data....");
	    		
	            sgi.displayVennDiagram(ae.getActionCommand(), genelist);
		        
	            loading_splash_window.dispose();        	
	            }
        };
        
        venn_mfr_mi.addActionListener(venn_action);
        venn_locus_mi.addActionListener(venn_action);
        venn_acc_mi.addActionListener(venn_action);
        venn_refseq_mi.addActionListener(venn_action);
        venn_genename_mi.addActionListener(venn_action);
        venn_spot_mi.addActionListener(venn_action);
        venn_kegg_mi.addActionListener(venn_action);
        venn_pathart_mi.addActionListener(venn_action);
        venn_go_mi.addActionListener(venn_action);
        
    }

  
    /**
     * popup menu for tree selections
     * @param mouse_x
     * @param mouse_y
     */
    protected void showPopupMenuForSelections(final int mouse_x, final int mouse_y) {
        // Classifies each selected node by the first id it carries, in this order: gene list name,
        // normalization, raw dataset, hybridization, NMR data, NMR, MS data, MS, experiment. The
        // resulting lists pick one menu: datasets first, then a single experiment, gene lists, a
        // single hybridization, NMR, MS, and otherwise the owner menu. Items for a Gene Lists node
        // under the mouse and a Tree options item are added last, and the popup appears at the
        // mouse position.
        final TreePath[] sel_paths = getSelectionPaths();
        final JPopupMenu popup_menu = new JPopupMenu();
        
        // With nothing selected, only the Gene Lists items under the mouse and Tree options can be
        // added.
        if (sel_paths != null && sel_paths.length > 0) {   
            // collected ids for paths for possible easy handling below
            final List<String> sel_gl_folders = new ArrayList<String>();
            final List<SigGeneList> sel_gl_names = new ArrayList<SigGeneList>();
            final List<Long> sel_ms_ids = new ArrayList<Long>();
            
            final List<Long> sel_ms_data_ids = new ArrayList<Long>();
            final List<Long> sel_nmr_ids = new ArrayList<Long>();
            
            final List<Long> sel_nmr_data_ids = new ArrayList<Long>();
            final List<String> sel_nmr_metab_data_names = new ArrayList<String>();
            final List<Long> sel_ard_ids = new ArrayList<Long>();
            final List<Long> sel_norm_ids = new ArrayList<Long>();
            final List<Long> sel_hyb_ids = new ArrayList<Long>(); 
            final List<Long> sel_exp_ids = new ArrayList<Long>();
            final List<Long> involved_exp_ids = new ArrayList<Long>();
            final Set<String> involved_dset_arraytypes = new HashSet<String>();
            final Set<Integer> involved_dset_num_chs = new HashSet<Integer>();

            // set when a selected raw dataset is not a .gpr file
            boolean non_gpr_dataset_encountered = false;
            for (int ix = 0; ix < sel_paths.length; ++ix) {
                final DefaultMutableTreeNode node = (DefaultMutableTreeNode) sel_paths[ix].getLastPathComponent();
                if (node instanceof DatabaseItemTreeNode) {
                    final DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode)node;
                    long involved_exp_id = db_item_node.getExpId();
                    final String involved_exp_name = db_item_node.getExpName();
                    // Every item node with an experiment id adds it here, duplicates included and
                    // whatever its kind; owner nodes add nothing. An owner-only selection
                    // therefore leaves this list empty, and containsAll on an empty list gives
                    // write access whenever the privilege map is loaded.
                    if (involved_exp_id != -1) involved_exp_ids.add(new Long(involved_exp_id));
                    // Special case!  For gene lists, gather up the FOLDERS and NAMES
                    // of all selected gene lists
                    if (db_item_node.getGeneListName() != null) {
                        // walk up to the "Gene Lists" node and collect its top-level folder names
                        TreeNode tn = db_item_node.getParent();
                        // Walks up by label until it reaches the Gene Lists node; gene list nodes
                        // sit below it, either directly or inside one folder.
                        while (!tn.toString().equals("Gene Lists"))
                            tn = tn.getParent();
                        // folder
                        for (Enumeration e = tn.children(); e.hasMoreElements();) {
                            final TreeNode n = (TreeNode)e.nextElement();
                            // Non-leaf children of Gene Lists are folders and leaf children are
                            // folderless lists, so for folders A and B plus a list x the names A
                            // and B are collected, each once.
                            if (!n.isLeaf() && !sel_gl_folders.contains(n.toString()))
                                sel_gl_folders.add(n.toString());
                        }
                        // name
                        sel_gl_names.add(new SigGeneList(involved_exp_id, involved_exp_name, db_item_node.getGeneListName()));
                    }
                    else if (db_item_node.getNormId() != -1) {
                        sel_norm_ids.add(new Long(db_item_node.getNormId()));
                        involved_dset_arraytypes.add(db_item_node.getArrayType());
                        involved_dset_num_chs.add(db_item_node.getNumChannels());
                    }
                    else if (db_item_node.getArrayRawDataId() != -1) {
                        sel_ard_ids.add(new Long(db_item_node.getArrayRawDataId()));
                        // A raw dataset counts as non-.gpr when it has no filename or when .gpr
                        // occurs nowhere in its lower-cased name; run.GPR and run.gpr.txt both
                        // count as .gpr files.
                        if (db_item_node.getRawDataFilename() == null 
                            || db_item_node.getRawDataFilename().toLowerCase().indexOf(".gpr") == -1) 
                                non_gpr_dataset_encountered = true;
                        involved_dset_arraytypes.add(db_item_node.getArrayType());
                        involved_dset_num_chs.add(db_item_node.getNumChannels());
                    }
                    else if (db_item_node.getHybId() != -1) {
                        sel_hyb_ids.add(new Long(db_item_node.getHybId()));
                    }
                    else if (db_item_node.getNmrDataId() != -1) {
                        sel_nmr_data_ids.add(new Long(db_item_node.getNmrDataId()));
                        if (db_item_node.getNmrMetabName() != null) 
                            sel_nmr_metab_data_names.add(db_item_node.getNmrMetabName());
                    }
                    else if (db_item_node.getNmrId() != -1) {
                        sel_nmr_ids.add(new Long(db_item_node.getNmrId()));
                    }
                    else if (db_item_node.getMsDataId() != -1) {
                        sel_ms_data_ids.add(new Long(db_item_node.getMsDataId()));
                    }
                    else if (db_item_node.getMsId() != -1) {
                        sel_ms_ids.add(new Long(db_item_node.getMsId()));
                    }
                    else if (db_item_node.getExpId() != -1) {
                        sel_exp_ids.add(new Long(db_item_node.getExpId()));
                    }
                }
            }//for
            
            // write access to every involved experiment?
            final boolean have_write_privs;
            // The labeled block assigns the final flag exactly once; a null privilege map means no
            // write access.
            check : {
                if (updateableExpIdsByName == null) {
                    have_write_privs = false;
                    break check;
                }
                have_write_privs = updateableExpIdsByName.values().containsAll(involved_exp_ids);
                break check;
            }
             
            // NMR data takes precedence over MS data, and both over array datasets, so a selection
            // mixing NMR data and raw datasets shows only the NMR menu.
            if (sel_ard_ids.size() != 0 || sel_norm_ids.size() != 0 || sel_ms_data_ids.size()!=0 || sel_nmr_data_ids.size()!=0) 
            {
                if(sel_nmr_data_ids.size()>0){
                    // The library items need at least one selected metabolite node; their handler
                    // reads only the first metabolite URL.
                    if(sel_nmr_metab_data_names.size()>0){
                        JMenuItem pathway_mi = new JMenuItem("Pathway Library", 
                                ImageIcons.getPathwayIcon());
                        pathway_mi.setActionCommand("metabtopathway");                    
                        pathway_mi.addActionListener(this);
                        JMenuItem toxlib_mi = new JMenuItem("Toxicant Library",
                                ImageIcons.getToxLibIcon());
                        toxlib_mi.setActionCommand("metabtotoxlib");
                        toxlib_mi.addActionListener(this);
                        popup_menu.add(pathway_mi);
                        popup_menu.add(toxlib_mi);
                    }
                    
                    // add analysis menu
                    JMenu analysis_menu = new JMenu("Analysis");
                    final JMenuItem export_hca = new JMenuItem("Hierarchical Cluster Analysis", 
                                ImageIcons.getHCAIcon());
                    export_hca.setActionCommand("exportnmrdatatohca");
                    export_hca.addActionListener(this);
                    analysis_menu.add(export_hca);
         
                    final JMenuItem export_pca = new JMenuItem("Principal Component Analysis",
                                ImageIcons.getPCAIcon());
                    export_pca.setActionCommand("exportnmrdatatopca");
                    export_pca.addActionListener(this);
                    analysis_menu.add(export_pca); 
                    
                    JMenuItem export_svm = new JMenuItem("Support Vector Machine"); 
                    export_svm.setActionCommand("exportnmrdatatosvm");
                    export_svm.addActionListener(this);
                    analysis_menu.add(export_svm);
                    
                    JMenuItem export_kmeans = new JMenuItem("K-Means", ImageIcons.getKmeansIcon());
                    export_kmeans.setActionCommand("exportnmrdatatokmeans");
                    export_kmeans.addActionListener(this);
                    analysis_menu.add(export_kmeans);
                    
                    popup_menu.add(analysis_menu);
                }
                
                else if(sel_ms_data_ids.size()>0){
                    // add analysis menu for MS
                    JMenu analysis_menu = new JMenu("Analysis");
                    final JMenuItem export_hca = new JMenuItem("Hierarchical Cluster Analysis", 
                                ImageIcons.getHCAIcon());
                    export_hca.setActionCommand("exportmsdatatohca");
                    export_hca.addActionListener(this);
                    analysis_menu.add(export_hca);
              
                    final JMenuItem export_pca = new JMenuItem("Principal Component Analysis",
                                ImageIcons.getPCAIcon());
                    export_pca.setActionCommand("exportmsdatatopca");
                    export_pca.addActionListener(this);
                    analysis_menu.add(export_pca);
                    
                    final JMenuItem export_kmeans = new JMenuItem("K-Means", ImageIcons.getKmeansIcon());
                    export_kmeans.setActionCommand("exportmsdatatokmeans");
                    export_kmeans.addActionListener(this);
                    analysis_menu.add(export_kmeans);
                    
                    final JMenuItem export_svm = new JMenuItem("Support Vector Machine");
                    export_svm.setActionCommand("exportmsdatatosvm");
                    export_svm.addActionListener(this);
                    analysis_menu.add(export_svm);
                    
                    popup_menu.add(analysis_menu);
                }
                else{
                    // rename is permitted even on normalized datasets
                    JMenuItem edit_descr_mi = null;
                    // Rename is offered only with write access and exactly one selected raw or
                    // normalized dataset.
                    if (have_write_privs && sel_ard_ids.size() + sel_norm_ids.size() == 1) {
                        edit_descr_mi = new JMenuItem("Rename");
                        edit_descr_mi.setActionCommand("editdatadescr");
                        edit_descr_mi.addActionListener(this);
                    }   
                    // view data spreadsheet item
                    final String maybe_s = (sel_paths.length > 1 ? "s" : "");
                    final JMenuItem spreadsheet_mi;
                    // The label depends on how many paths are selected, not on how many of them
                    // are datasets.
                    if (sel_paths.length > 1) {
                        spreadsheet_mi = new JMenuItem("View data sets as wide spreadsheet (datasets side by side)", ImageIcons.getSpreadsheetDataIcon());  
                    }  
                    else {
                        spreadsheet_mi = new JMenuItem("View data set as spreadsheet", ImageIcons.getSpreadsheetDataIcon());
                    }
                    spreadsheet_mi.setActionCommand("widespreadsheet");
                    spreadsheet_mi.addActionListener(this);
                    
                    // 'export' menu
                    final JMenu export_menu = new JMenu("Export");
                    final JMenuItem export_mi = new JMenuItem("Single-platform data as spreadsheet", 
                                ImageIcons.getSpreadsheetDataIcon());
                    export_mi.setActionCommand("exportwidespreadsheet");
                    export_mi.addActionListener(this);
                    // export datasets together as spreadsheet (by gene matching )
                    final JMenuItem export_genematched_data_mi = new JMenuItem("Gene-matched data as spreadsheet (multi-platform OK)", 
                            ImageIcons.getSpreadsheetDataIcon());
                    export_genematched_data_mi.setActionCommand("match geneids between datasets");
                    export_genematched_data_mi.addActionListener(this);
                    // maybe_s adds an s to each label when more than one path is selected.
                    JMenuItem export_data_file_mi = new JMenuItem("Original data file" + maybe_s + " or Affy probe-set file" + maybe_s);
                    export_data_file_mi.setActionCommand("fileexport:datafile");
                    export_data_file_mi.addActionListener(this);
                    JMenuItem export_cell_file_mi = new JMenuItem("Affy CEL file" + maybe_s);
                    export_cell_file_mi.setActionCommand("fileexport:cellfile");
                    export_cell_file_mi.addActionListener(this);
                    JMenuItem export_image_file_mi = new JMenuItem("Image file" + maybe_s);
                    export_image_file_mi.setActionCommand("fileexport:imagefile");
                    export_image_file_mi.addActionListener(this);
                    JMenuItem export_settings_file_mi = new JMenuItem("Settings file" + maybe_s);
                    export_settings_file_mi.setActionCommand("fileexport:settingsfile");
                    export_settings_file_mi.addActionListener(this);
                    // export to similar narrow-format spreadsheet
                    JMenuItem narrow_spreadsheet_mi = new JMenuItem("Data in narrow format (datasets one after another)",
                            ImageIcons.getSpreadsheetDataIcon());
                    narrow_spreadsheet_mi.setActionCommand("exportdatanarrowfmt");
                    narrow_spreadsheet_mi.addActionListener(this);
                        
                    // Export JMP Genomics
                    JMenuItem export_jmp_mi = new JMenuItem("JMP/Genomics");
                    export_jmp_mi.setActionCommand("exportojmp");
                    export_jmp_mi.addActionListener(this);
                        
                    // Export Drug            
                    JMenuItem export_drug_mi = new JMenuItem("DrugMatrix");
                    export_drug_mi.setActionCommand("exportodrugmetrix");
                    export_drug_mi.addActionListener(this);
                        
                    // R-interface
                    JMenuItem export_r_interface_mi = new JMenuItem("R-Interface",ImageIcons.getRInterfaceIcon());
                    export_r_interface_mi.setActionCommand("R interface");
                    export_r_interface_mi.addActionListener(this);
                    
                    // Single-platform export is offered only when all selected datasets share one
                    // array type.
                    if (involved_dset_arraytypes.size() == 1) {
                        export_menu.add(export_mi);
                    }                
                    export_menu.add(export_genematched_data_mi);
                    export_menu.add(export_data_file_mi);
                    export_menu.add(narrow_spreadsheet_mi);
                    export_menu.add(export_cell_file_mi);
                    export_menu.add(export_image_file_mi);
                    export_menu.add(export_settings_file_mi);

                    export_menu.add(export_jmp_mi);
                    export_menu.add(export_drug_mi);
                    export_menu.add(export_r_interface_mi);


                    // correlations menu            
                    final JMenu correlation_menu = new JMenu("Correlations");
                    JMenuItem correlate_mi = null;
                         
                    // correlation matrix
                    final JMenuItem corr_matrix_mi = new JMenuItem("Correlation matrix");
                    corr_matrix_mi.setActionCommand("corr matrix");
                    corr_matrix_mi.addActionListener(this);
                    correlation_menu.add(corr_matrix_mi);
                    
                    // perform correlation analysis between study data / gene expression data 
                    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {    
                            // Developer users get the correlation item in the Correlations menu,
                            // and the same command again in their Studies submenu.
                            correlate_mi = new JMenuItem("Correlate study data vs. gene expression data");
                            correlate_mi.setActionCommand("tox correlation");
                            correlate_mi.addActionListener(this);                
                            correlation_menu.add(correlate_mi);                            
                    }                
              
                        // add cross-dataset scatter plot selections
                    final JMenuItem cross_dataset_scatterplot_mi = new JMenuItem("Mixed scatterplot", 
                            ImageIcons.getScatterPlotIcon());
                    if (cross_dataset_scatterplot_mi != null) {
                            cross_dataset_scatterplot_mi.setActionCommand("crossdatasetsplot");
                            cross_dataset_scatterplot_mi.addActionListener(this);
                            correlation_menu.add(cross_dataset_scatterplot_mi);
                    }
                    
                    JMenuItem simple_scatterplots_mi = null;
                    JMenuItem ratio_vs_gavg_scatterplots_mi = null;
                    // Scatter and MA plots need every selected dataset's channel count to differ
                    // from 1; for example counts {2} offer them and {1, 2} do not.
                    if (involved_dset_num_chs.size() > 0 && !involved_dset_num_chs.contains(1)) {
                        simple_scatterplots_mi = new JMenuItem("Scatterplot" + maybe_s + " for data", 
                                ImageIcons.getScatterPlotIcon());
                        simple_scatterplots_mi.setActionCommand("splotsimple");
                        simple_scatterplots_mi.addActionListener(this);                    
                        ratio_vs_gavg_scatterplots_mi = new JMenuItem("MA plot" + maybe_s + " for data", 
                                ImageIcons.getMAPlotIcon());
                        ratio_vs_gavg_scatterplots_mi.setActionCommand("splotratiovsgavg");
                        ratio_vs_gavg_scatterplots_mi.addActionListener(this);                    
                    }
                        
                    JMenuItem barchart_mi = new JMenuItem("BarChart", 
                            ImageIcons.getBarChartIcon());
                    barchart_mi.setActionCommand("bar chart");
                    barchart_mi.addActionListener(this);
                                        
                    JMenuItem varray_mi = new JMenuItem("Virtual array image" + maybe_s + " for data",
                            ImageIcons.getArrayIcon());
                    varray_mi.setActionCommand("varray");
                    varray_mi.addActionListener(this);
                    
                    // add RankIntensityPlot
                    JMenuItem rank_intensity_plot_mi = new JMenuItem("Rank intensity plot" + maybe_s + " for data", 
                            ImageIcons.getRankIcon());
                    rank_intensity_plot_mi.setActionCommand("riplot");
                    rank_intensity_plot_mi.addActionListener(this);
                    
                    // actual array image, developers only
                    JMenuItem actual_array_img_mi = null;
                    // Developer-only items are built only for developer users; the null checks
                    // below leave them out for everyone else.
                    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
                        actual_array_img_mi = new JMenuItem("Actual array image" + maybe_s + " for data <<Dev. Only>>",  
                                ImageIcons.getArrayIcon());
                    }
                    if (actual_array_img_mi != null) {
                        actual_array_img_mi.setActionCommand("actualarrayimage");
                        actual_array_img_mi.addActionListener(this);                    
                    }
                    
                    // cross-dataset filter and list creation
                    final JMenuItem data_filtering_genelist_creation_mi = new JMenuItem("Create gene list by data filtering");
                    data_filtering_genelist_creation_mi.setActionCommand("gl by data filtering");
                    data_filtering_genelist_creation_mi.addActionListener(this);
                    
                    // quality control panel and filtering only when no normalized
                    // and no non-.gpr raw data are in the selection
                    final JMenu qc_menu = new JMenu("Quality control");
                    // The quality control items are dropped when any normalized dataset or any
                    // non-.gpr raw dataset is selected. The spot presence report below is added
                    // regardless, so the QC menu is never empty.
                    final JMenuItem qc_pnl_mi = (sel_norm_ids.size() > 0 || non_gpr_dataset_encountered) ? 
                        null : new JMenuItem("Quality control panel");
                    if (qc_pnl_mi != null) {
                        qc_pnl_mi.setActionCommand("qc");
                        qc_pnl_mi.addActionListener(this);
                        qc_menu.add(qc_pnl_mi);
                    }
                    
                    final JMenuItem quality_filtering_mi = (sel_norm_ids.size() > 0 || non_gpr_dataset_encountered) ? 
                        null : new JMenuItem("Quality filtering", 
                                ImageIcons.getQualityFilteringIcon());
                    if (quality_filtering_mi != null) {
                        quality_filtering_mi.setActionCommand("qf");
                        quality_filtering_mi.addActionListener(this);
                        qc_menu.add(quality_filtering_mi);
                    }                    
                    // add spot presence report to QC menu
                    JMenuItem spot_presence_counts_report_mi = new JMenuItem("Spot presence counts by sample");  
                    spot_presence_counts_report_mi.setActionCommand("maqc presence by sample report");
                    spot_presence_counts_report_mi.addActionListener(this);
                    qc_menu.add(spot_presence_counts_report_mi);
                                               
                    JMenu studies_menu = null;
                    
                    // add 'viewer/edit SDTM studies' menu item
                    JMenuItem show_sdtm_obs_mi = new JMenuItem("View/Edit studies");
                    show_sdtm_obs_mi.setActionCommand("view sdtm studies");
                    show_sdtm_obs_mi.addActionListener(this);
                    
                    // Developers get a Studies submenu holding view/edit and correlation; other
                    // users get the single view/edit item at the end of the popup.
                    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
                        studies_menu = new JMenu("Studies");
                        
                        // perform correlation analysis between study data / gene expression data                       
                        correlate_mi = new JMenuItem("Correlate study data vs. gene expression data");
                        correlate_mi.setActionCommand("tox correlation");
                        correlate_mi.addActionListener(this);
                        
                        studies_menu.add(show_sdtm_obs_mi);
                        studies_menu.add(correlate_mi);
                    }
                    
                    // analysis menu
                    final JMenu analysis_menu = new JMenu("Analysis");
                                        
                    //Statistics Tests
                    JMenuItem stat_test_header = new JMenuItem("Statistics Tests");
                   
                    // Section headers are disabled items in a larger bold font, so they label
                    // groups without being selectable.
                    Font headerFont = new Font("Arial", Font.BOLD, 14);
                    stat_test_header.setFont(headerFont);
                    stat_test_header.setEnabled(false);
                    analysis_menu.add(stat_test_header);
                    analysis_menu.addSeparator();
                    
                    //t-Test ANOVA
                    final JMenuItem ttest_toxsel_mi = new JMenuItem("T-Test/ANOVA",
                            ImageIcons.getANOVA3MeansIcon());
                    analysis_menu.add(ttest_toxsel_mi);
                    ttest_toxsel_mi.setActionCommand("toxdata sig test");
                    ttest_toxsel_mi.addActionListener(this);
                    //t-Test SAM        
                    final JMenuItem samtest_toxsel_mi = new JMenuItem("SAM-Test",
                            ImageIcons.getSAMTestIcon());
                    
                    analysis_menu.add(samtest_toxsel_mi);
                    samtest_toxsel_mi.setActionCommand("toxdata sig SAMtest");
                    samtest_toxsel_mi.addActionListener(this); 
                    // two-way ANOVA
                    final JMenuItem twowayANOVA = new JMenuItem("Two-way ANOVA",
                           new ImageIcon(getClass().getResource("analysis/twowayANOVA/images/twowayANOVA.gif")));
                    // The icon is loaded from a resource path relative to this class's package.
                    if (twowayANOVA != null) {
                        twowayANOVA.setActionCommand("Two-way ANOVA");
                        twowayANOVA.addActionListener(this);
                        analysis_menu.add(twowayANOVA);
                        
                    }
                    
                    //t-Test with customized options
                    final JMenuItem ttest_customized_mi = new JMenuItem("T-Test with custom data options",
                            ImageIcons.getTTestIcon());
                    analysis_menu.add(ttest_customized_mi);
                    ttest_customized_mi.setActionCommand("ttest custom source opts");
                    ttest_customized_mi.addActionListener(this);
          
                    // customized ANOVA
                    
                    final JMenuItem anova_cust_mi = new JMenuItem("ANOVA with custom data options",
                            ImageIcons.getANOVAIcon());
                    analysis_menu.add(anova_cust_mi);
                    anova_cust_mi.setActionCommand("anova custom source opts");
                    anova_cust_mi.addActionListener(this);
                            
                    // experimental elements
                    JMenuItem maqc_pairwise_ttests_mi = null;
                    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
                        maqc_pairwise_ttests_mi = new JMenuItem("Do pairwise t-test combinations <<Dev. Only>>");
                    }
                    if (maqc_pairwise_ttests_mi != null) {
                        maqc_pairwise_ttests_mi.setActionCommand("maqc pairwise t-test combinations");
                        maqc_pairwise_ttests_mi.addActionListener(this);                    
                        analysis_menu.add(maqc_pairwise_ttests_mi);
                    }
                    
                    analysis_menu.addSeparator();
                    
                    //pattern discovery
                    JMenuItem pattern_disc_header = new JMenuItem("Pattern Discovery");
                   
                    pattern_disc_header.setFont(headerFont);
                    pattern_disc_header.setEnabled(false);
                    analysis_menu.add(pattern_disc_header);
                    
                    analysis_menu.addSeparator();
                    
                    // HCA
                    final JMenuItem export_hca = new JMenuItem("Hierarchical Cluster Analysis", 
                                ImageIcons.getHCAIcon());
                    export_hca.setActionCommand("exportdatatohca");
                    export_hca.addActionListener(this);
                    analysis_menu.add(export_hca);
              
                    // PCA
                    final JMenuItem export_pca = new JMenuItem("Principal Component Analysis",
                                ImageIcons.getPCAIcon());
                    export_pca.setActionCommand("exportdatatopca");
                    export_pca.addActionListener(this);
                    analysis_menu.add(export_pca);
                   
                    // model-building / prediciton menu options
                    JMenuItem svm_mi  = null;
                    JMenuItem knn_mi  = null;
                    JMenuItem lda_mi  = null;
                    JMenuItem nmc_mi  = null;
                    JMenuItem mysvm_mi = null;
                    
                    // K-Means
                    JMenuItem export_kmeans = new JMenuItem("K-Means", ImageIcons.getKmeansIcon());
                    if (export_kmeans != null) {
                        export_kmeans.setActionCommand("exportdatatokmeans");
                        export_kmeans.addActionListener(this);
                        analysis_menu.add(export_kmeans);                    
                    }                                     
                    analysis_menu.addSeparator();
                                        
                    
                    JMenuItem model_header = new JMenuItem("Model Prediction");   
                    model_header.setFont(headerFont);
                    model_header.setEnabled(false);
                    analysis_menu.add(model_header);
                    
                    analysis_menu.addSeparator();
                    
                    // KNN
                    knn_mi  = new JMenuItem("K-Nearest Neighbors", ImageIcons.getKnnIcon());
                    knn_mi.setActionCommand("exportdatatoknn");
                    knn_mi.addActionListener(this);
                    analysis_menu.add(knn_mi);
                    // LDA
                    lda_mi  = new JMenuItem("Linear Discriminant Analysis", ImageIcons.getLdaIcon());
                    lda_mi.setActionCommand("exportdatatolda");
                    lda_mi.addActionListener(this);
                    analysis_menu.add(lda_mi);
                    
                    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
                        svm_mi  = new JMenuItem("Support Vector Machine <dev. only>",
                                ImageIcons.getImageIcon("svmicon.gif"));
                        svm_mi.setActionCommand("exportdatatosvm");
                        svm_mi.addActionListener(this);
                        analysis_menu.add(svm_mi);
                    
                        nmc_mi = new JMenuItem("Nearest Mean Centroids", ImageIcons.getKnnIcon()); // same icon
                        nmc_mi.setActionCommand("exportdatatonmc");
                        nmc_mi.addActionListener(this);
                        // The nearest-mean item is added to the menu only for one specific
                        // upper-case user name; for other developers it is built but not shown.
                        if(ArrayTrackDesk.getSharedInstance().getUserNameUpper().equals("JDOE")){
                            analysis_menu.add(nmc_mi);
                        }
                        

                        // The second SVM item is built only when BioCInstaller reports the named
                        // local library as installed, and shown only for that same single user
                        // name.
                        if(BioCInstaller.isLocalLibraryInstalled("kernlab")){
                            mysvm_mi = new JMenuItem("Support Vector Machine", ImageIcons.getKnnIcon());
                            mysvm_mi.setActionCommand("exportdatatomysvm");
                            mysvm_mi.addActionListener(this);
                            if(ArrayTrackDesk.getSharedInstance().getUserNameUpper().equals("JDOE")){
                                analysis_menu.add(mysvm_mi);
                            }
                        }
                    }
                    
                    // Normalizing, copying and duplicating need raw datasets with no normalized
                    // ones selected; duplicating also needs write access.
                    final boolean can_normalize = (sel_ard_ids.size() > 0 && sel_norm_ids.size() == 0);
                    final JMenuItem normalize_mi = !can_normalize ? null : 
                        new JMenuItem("Normalize", ImageIcons.getNormIcon());
                    if (normalize_mi != null) {
                        normalize_mi.setActionCommand("normalize");
                        normalize_mi.addActionListener(this);
                    }
                    
                    final JMenuItem copy_rawdata_mi = (sel_ard_ids.size() > 0 && sel_norm_ids.size() == 0) ? 
                        new JMenuItem("Copy data set" + maybe_s + " for pasting elsewhere") : null;
                    if (copy_rawdata_mi != null) {
                        copy_rawdata_mi.setActionCommand("copyrawdata");
                        copy_rawdata_mi.addActionListener(this);
                    }
                    final JMenuItem dup_rawdata_mi = (have_write_privs && sel_ard_ids.size() > 0 && sel_norm_ids.size() == 0) ? 
                        new JMenuItem("Create duplicate data set" + maybe_s) : null;
                    if (dup_rawdata_mi != null) {
                        dup_rawdata_mi.setActionCommand("duplicaterawdata");
                        dup_rawdata_mi.addActionListener(this);
                    }
                    final JMenu visualizations_menu = new JMenu("Visualizations");

                    popup_menu.add(spreadsheet_mi);
                    popup_menu.add(export_menu);
                    if(analysis_menu!=null){
                        popup_menu.add(analysis_menu);
                    }
                    popup_menu.add(visualizations_menu);
                    // The visualization items are added twice, and each repeated add moves an item
                    // to the end. For a developer the final order is virtual array, actual image,
                    // rank intensity, bar chart; for other users virtual array, rank intensity,
                    // bar chart.
                    visualizations_menu.add(varray_mi);    
                    if (actual_array_img_mi != null)
                        visualizations_menu.add(actual_array_img_mi);
                    visualizations_menu.add(rank_intensity_plot_mi);
                    
                    if(barchart_mi != null)
                        visualizations_menu.add(barchart_mi);
                    
                    if (actual_array_img_mi != null)
                        visualizations_menu.add(actual_array_img_mi);
                    visualizations_menu.add(rank_intensity_plot_mi);
                    if(barchart_mi != null)
                        visualizations_menu.add(barchart_mi);
                    
                    popup_menu.add(correlation_menu);
                    if (simple_scatterplots_mi != null)
                        correlation_menu.add(simple_scatterplots_mi);
                    if (ratio_vs_gavg_scatterplots_mi != null)
                        correlation_menu.add(ratio_vs_gavg_scatterplots_mi);
                    
                    popup_menu.addSeparator();
                    // The conversion item needs raw datasets only, all of a single array type that
                    // the importer's array-type test accepts.
                    if (sel_ard_ids.size() > 0 && sel_norm_ids.size() == 0
                        && involved_dset_arraytypes.size() == 1
                        && IntensityDataImporter.isAffyArrayType(involved_dset_arraytypes.iterator().next())) {
                        final JMenuItem convert_cels_to_probesets = new JMenuItem("Convert Affy CEL files to probe sets");
                        // No action command is set, so the label text, which equals
                        // CONVERT_CEL_TO_PROBESET_CMD, is delivered as the command.
                        convert_cels_to_probesets.addActionListener(this);
                        popup_menu.add(convert_cels_to_probesets);
                    }
                                   
                    popup_menu.add(data_filtering_genelist_creation_mi);
                    if (normalize_mi != null) popup_menu.add(normalize_mi);
                    if (qc_menu.getItemCount() > 0) popup_menu.add(qc_menu);
                    popup_menu.addSeparator();
                    if (edit_descr_mi != null) popup_menu.add(edit_descr_mi);
                    if (dup_rawdata_mi != null) popup_menu.add(dup_rawdata_mi);
                    if (copy_rawdata_mi != null) popup_menu.add(copy_rawdata_mi);
                    if(studies_menu != null)
                        popup_menu.add(studies_menu);
                    else
                        popup_menu.add(show_sdtm_obs_mi);
                }
            }
            else {
                // A single experiment, with no hybridization, NMR or gene list also selected;
                // dataset selections never get here because the branch above already took them.
                if (sel_hyb_ids.size() == 0 && sel_nmr_ids.size() == 0 && sel_gl_names.size() == 0
                        && sel_exp_ids.size() == 1) {
                    // single experiment node
                    final long exp_id = sel_exp_ids.get(0).longValue();
                    // The import items need write access to the experiment.
                    if (have_write_privs) {
                        JMenuItem ff_import_mi = new JMenuItem("Batch Import Data - SimpleTox");
                        ff_import_mi.setActionCommand("ffimporter");
                        ff_import_mi.addActionListener(this);
                        popup_menu.add(ff_import_mi);
                        JMenuItem bulk_import_mi = new JMenuItem("Batch Import Data");
                        bulk_import_mi.setActionCommand("batch import with selected exp");
                        bulk_import_mi.addActionListener(this);
                        popup_menu.add(bulk_import_mi);
                        popup_menu.addSeparator();
                    }
                    
                    // dataset selection
                    JMenu select_dsets_menu = new JMenu("Select datasets");
                    popup_menu.add(select_dsets_menu);
                    JMenuItem select_all_raw_mi = new JMenuItem("Select raw datasets");
                    select_all_raw_mi.setActionCommand("raw");
                    select_all_raw_mi.addActionListener(this);
                    select_dsets_menu.add(select_all_raw_mi);
                    JMenuItem select_all_normalized_mi = new JMenuItem("Select normalized datasets");
                    select_all_normalized_mi.setActionCommand("normalized");
                    select_all_normalized_mi.addActionListener(this);
                    select_dsets_menu.add(select_all_normalized_mi);
                    JMenuItem select_any_mi = new JMenuItem("Select any datasets");
                    select_any_mi.setActionCommand("any");
                    select_any_mi.addActionListener(this);
                    select_dsets_menu.add(select_any_mi);
                    
                    // gene lists
                    JMenu sig_gene_menu = new JMenu("Gene Lists");
                    JMenuItem sig_gene_import_mi = new JMenuItem("Import");
                    JMenuItem sig_gene_export_mi = new JMenuItem("Export");
                    JMenuItem sig_gene_delete_mi = new JMenuItem("Delete");
                    JMenuItem sig_gene_display_mi = new JMenuItem("Display");
                    sig_gene_menu.add(sig_gene_display_mi);
                    sig_gene_menu.add(sig_gene_import_mi);
                    sig_gene_menu.add(sig_gene_export_mi);
                    if (have_write_privs) {
                        sig_gene_menu.add(sig_gene_delete_mi);
                    }
                    // The gene list clipboard is read when the popup is built, and write access is
                    // checked again when paste is chosen.
                    final List glist_to_copy = ArrayTrackDesk.getSharedInstance().getSigGeneListToCopy();
                    if (glist_to_copy != null && glist_to_copy.size() > 0) {
                        JMenuItem paste_mi = new JMenuItem("Paste Sig. Gene List");
                        sig_gene_menu.add(paste_mi);
                        paste_mi.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                if (updateableExpIdsByName != null &&
                                   updateableExpIdsByName.values().contains(exp_id)) {
                                    SignificantGeneData.userSaveBatchAsNewSigAsync(glist_to_copy, exp_id, "", "new genelist");
                                    ArrayTrackDesk.getSharedInstance().setSigGeneListToCopy(null);
                                }
                                else noWritePrivsMsg();
                            }
                        });
                    }
                    popup_menu.add(sig_gene_menu);
                    final SignificantGeneData sgi = new SignificantGeneData();
                    if (sig_gene_import_mi != null) {
                        sig_gene_import_mi.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                SignificantGeneData.importFromUser(exp_id);
                            }
                        });
                    }
                    sig_gene_export_mi.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            SignificantGeneData.userExport(exp_id, null);
                        }
                    });
                    // Delete is added to the submenu only with write access.
                    sig_gene_delete_mi.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            SignificantGeneData.userDelete(exp_id, null);
                        }
                    });
                    sig_gene_display_mi.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            sgi.displayGeneList(exp_id, null);
                        }
                    });
                    
                    JMenuItem show_hybs_info_mi = new JMenuItem("Show experiment design");
                    show_hybs_info_mi.setActionCommand("show hybs spreadsheet");
                    show_hybs_info_mi.addActionListener(this);
                    popup_menu.add(show_hybs_info_mi);
                    JMenuItem match_flip_dye_hyb_pairs_mi = new JMenuItem("Show dye-flip pairs");
                    match_flip_dye_hyb_pairs_mi.setActionCommand("showpossibleflipdyepairs");
                    match_flip_dye_hyb_pairs_mi.addActionListener(this);
                    popup_menu.add(match_flip_dye_hyb_pairs_mi);
                    popup_menu.addSeparator();
                    
                    // studies of this experiment
                    JMenu open_study_for_exp_mi = new JMenu("Open Study");
                    popup_menu.add(open_study_for_exp_mi);
                    JMenuItem view_edit_study_for_exp_mi = new JMenuItem("View/Eidt Study Info");
                    // The two study items differ only in their command; for both, actionPerformed
                    // collects study ids from the experiment's direct children.
                    view_edit_study_for_exp_mi.setActionCommand("view sdtm studies for selected experiment");
                    view_edit_study_for_exp_mi.addActionListener(this);
                    open_study_for_exp_mi.add(view_edit_study_for_exp_mi);
                    JMenuItem study_obs_for_exp_mi = new JMenuItem("View Experiment Observations");
                    study_obs_for_exp_mi.setActionCommand("view sdtm studies obs for selected experiment");
                    study_obs_for_exp_mi.addActionListener(this);
                    open_study_for_exp_mi.add(study_obs_for_exp_mi);
                    
                    JMenuItem property_exp_node_mi = new JMenuItem("View/Edit Experiment Info");
                    popup_menu.add(property_exp_node_mi);
                    property_exp_node_mi.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // The experiment is read from the first selected path when the
                                    // item is chosen, not when the popup was built.
                                    final DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode)
                                            getSelectionPath().getLastPathComponent();
                                    final long exp_id = ((DatabaseItemTreeNode)exp_node).getExpId();
                                    final String hyb_name = ((DatabaseItemTreeNode)exp_node).getHybName();
                                    Window loading_splash_window = Utils.showModelessMessageWindow(
                                            ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading form....");
                                    final InputForm form = new InputForm(ArrayTrackDesk.getSharedInstance(), true, false);
                                    loading_splash_window.dispose();
                                    form.loadExp(exp_id);
                                    if (hyb_name != null) {
                                        form.hybNameCombo.setSelectedItem(hyb_name);
                                    }
                                }
                            });
                    
                    if (have_write_privs) {
                        JMenuItem edit_expname_node_mi = new JMenuItem("Rename");
                        // Read-only users never see Rename, even with write access.
                        if (!ArrayTrackDesk.getSharedInstance().isReadOnlyUser()) {
                            popup_menu.add(edit_expname_node_mi);
                        }
                        final DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode)
                                getSelectionPath().getLastPathComponent();
                        final String exp_name = ((DatabaseItemTreeNode)exp_node).getExpName();
                        
                        // paste previously copied raw data sets
                        final List ards_to_copy = ArrayTrackDesk.getSharedInstance().getRawDataSetsToCopy();
                        // The label counts the raw datasets on the clipboard, for example Paste 3
                        // raw data sets; actionPerformed checks write access again before copying.
                        if (ards_to_copy != null) {
                            final String maybe_s = (ards_to_copy.size() > 1 ? "s" : "");
                            JMenuItem paste_rawdata_mi = new JMenuItem("Paste " + ards_to_copy.size() + " raw data set" + maybe_s);
                            paste_rawdata_mi.setActionCommand("pasterawdata");
                            paste_rawdata_mi.addActionListener(this);
                            popup_menu.add(paste_rawdata_mi);
                        }
                        
                        if (ArrayTrackDesk.getSharedInstance().getSigGeneListToCopy() != null) {
                            JMenuItem paste_gl_mi = new JMenuItem("paste gene list");
                            paste_gl_mi.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    // Pasted lists go into a folder named pasted genelists, and
                                    // the clipboard is cleared afterwards.
                                    final String folder_name = "pasted genelists";
                                    new SignificantGeneData();
                                    SignificantGeneData.userSaveBatchAsNewSigAsync(
                                            ArrayTrackDesk.getSharedInstance().getSigGeneListToCopy(), exp_id, folder_name, "new genelist");
                                    ArrayTrackDesk.getSharedInstance().setSigGeneListToCopy(null);
                                }
                            });
                            popup_menu.add(paste_gl_mi);
                        }
                        
                        edit_expname_node_mi.addActionListener(
                                new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent ae) {
                                        // prompt for new name - and if one is provided, update
                                        final String new_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(), "New Experiment Name: ", exp_name);
                                        // A successful rename rebuilds the whole tree, which
                                        // reapplies the captured expansion and selection.
                                        if (new_name != null && new_name.trim().length() > 0 &&
                                                updateName(exp_id, new_name, "exp")) loadFromDatabase();
                                    }
                                });
                    }
                    
                    JMenuItem del_exp_node_mi = new JMenuItem("Delete Experiment");
                    JMenuItem edit_privileges_node_mi = new JMenuItem("Edit Privileges");
                    popup_menu.add(del_exp_node_mi);
                    popup_menu.add(edit_privileges_node_mi);
                    
                    del_exp_node_mi.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // Delete Experiment is always shown; write access is checked
                                    // only once it is chosen.
                                    if (!have_write_privs) {
                                        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                                "Sorry, you do not have permission to delete this experiment");
                                    }
                                    else {
                                        int n = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
                                                "<html><body>Are you sure to delete the experiment and all of its related data? <br><font color=blue>PERMANENTLY DELETE this experiment record will delete all of its assoicated Samples and Hybridization records from Database<br> including Image files, rawdata files, setting files, and normalized data if it has </font></body></html>",
                                                "Delete Experiment", JOptionPane.YES_NO_CANCEL_OPTION);
                                        if (n == JOptionPane.YES_OPTION) {
                                            Window loading_splash_window = Utils.showModelessMessageWindow(
                                                    ArrayTrackDesk.getSharedInstance().getContentPane(), "Deleting experiment....");
                                            try {
                                                final DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode)
                                                        getSelectionPath().getLastPathComponent();
                                                final long exp_id = ((DatabaseItemTreeNode)exp_node).getExpId();
                                                final String exp_name = ((DatabaseItemTreeNode)exp_node).getExpName();
                                                final String exp_owner = ((DatabaseItemTreeNode)exp_node).getExpOwner();
                                                Experiment exp_del = new Experiment(exp_id, exp_name, exp_owner);
                                                // The referenced studies are read before deleteExp
                                                // runs; after the deletion, if exactly one study was
                                                // referenced, the user is asked whether to delete it
                                                // too.
                                                Set<Long> refd_studies = exp_del.getReferencedStudies();
                                                if (exp_del != null) {
                                                    exp_del.deleteExp();
                                                    // The desk is asked to refresh the tree instead of
                                                    // calling loadFromDatabase here.
                                                    ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
                                                    loading_splash_window.dispose();
                                                    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                                            "Experiment " + exp_del.getEXPTITLE() + " has been deleted");
                                                    // offer to delete a study only this experiment referenced
                                                    if (refd_studies.size() == 1) {
                                                        StudiesPanel.promptDeleteStudies(refd_studies);
                                                    }
                                                }
                                            }
                                            catch (Exception ex) {
                                                // Any exception closes the progress window and
                                                // reports its message; the tree is not reloaded.
                                                loading_splash_window.dispose();
                                                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                                        "Error deleting the experiment:\r\n" + ex.getMessage());
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                    
                    edit_privileges_node_mi.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    final DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode)
                                            getSelectionPath().getLastPathComponent();
                                    final long exp_id = ((DatabaseItemTreeNode)exp_node).getExpId();
                                    final String exp_name = ((DatabaseItemTreeNode)exp_node).getExpName();
                                    final String exp_owner = ((DatabaseItemTreeNode)exp_node).getExpOwner();
                                    Experiment exp_admin = new Experiment(exp_id, exp_name, exp_owner);
                                    // The editor is started by calling its actionPerformed with a
                                    // null event.
                                    ExpPrivilegesEditorSimpleTox epest = new ExpPrivilegesEditorSimpleTox(exp_admin);
                                    epest.actionPerformed(null);
                                }
                            });
                }
                
                else if (sel_gl_names.size() > 0) {
                    // The handler shows its own popup with the gene list items; the code below
                    // still adds expand, collapse and Tree options to the same popup and shows it
                    // again.
                    handleSignificantGeneListPopup(popup_menu, sel_gl_names, sel_gl_folders, mouse_x, mouse_y);
                }
                else if (sel_hyb_ids.size() == 1 ) 
                {    
                    // Hybridization items appear only with write access; without it the popup
                    // holds only the shared items added below.
                    if (have_write_privs)
                    {
                        final long hyb_id = sel_hyb_ids.get(0).longValue();  // allow only when unique
                   
                        JMenuItem edit_node_mi = new JMenuItem("Rename");
                        JMenuItem import_node_mi = new JMenuItem("Import data");
                        JMenuItem hyb_node_mi = new JMenuItem("View/Edit Hybridization Info");
                        JMenuItem sample_node_mi = new JMenuItem("View/Edit Sample Info");                  
                        
                        popup_menu.add(import_node_mi);
                        popup_menu.add(edit_node_mi);
                        popup_menu.add(hyb_node_mi);
                        popup_menu.add(sample_node_mi);
                        
                        final DefaultMutableTreeNode hyb_node = (DefaultMutableTreeNode)
                                getSelectionPath().getLastPathComponent();
                        final String hyb_name = ((DatabaseItemTreeNode)hyb_node).getHybName();
                        final String array_name = ((DatabaseItemTreeNode)hyb_node).getArrayType();
                        final String exp_name = ((DatabaseItemTreeNode)hyb_node).getExpName();  
                        final long exp_id = ((DatabaseItemTreeNode)hyb_node).getExpId(); 

                         // add import data item for the selected hybridization
                            import_node_mi.addActionListener(
                                    new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {
                                         
                                            IntensityDataImporter dataImporter;
                                            
                                            dataImporter = 
                                                new IntensityDataImporter(ArrayTrackDesk.getSharedInstance());
                                             
                                            // The importer receives the hybridization id and its
                                            // array type.
                                            dataImporter.importFromUser(hyb_id, array_name);
                                        }
                                });
                            
                     
                            hyb_node_mi.addActionListener(
                                    new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {
                                            // open the input form on this experiment and select the hybridization
                                            java.awt.Window loading_splash_window = Utils.showModelessMessageWindow(
                                                    ArrayTrackDesk.getSharedInstance().getContentPane(), 
                                                    "Loading data....");
                                            try {
                                                final InputForm form = new InputForm(ArrayTrackDesk.getSharedInstance(), 
                                                    false, true);

                                                // The form loads the whole experiment first, then
                                                // selects this hybridization by name.
                                                form.loadExp(exp_id);
                                                
                                                loading_splash_window.dispose();
                                                if (hyb_name != null) {
                                                    form.hybNameCombo.setSelectedItem(hyb_name);
                                                }
                                            }
                                            catch (Exception ex) {
                                                // Any exception only closes the loading window,
                                                // without a message.
                                                if (loading_splash_window != null)
                                                    loading_splash_window.dispose();
                                            }
                                        }
                                    });
                           
                        sample_node_mi.addActionListener(
                                    new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {                                       
                                            // The sample frame receives the experiment name and id
                                            // and this hybridization id, with null as its second
                                            // argument.
                                            new SampleInternalFrame(ArrayTrackDesk.getSharedInstance(), null, exp_name, exp_id, hyb_id);    
                                        }// action performed
                                    });

                        edit_node_mi.addActionListener(
                                new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {
                                        // prompt for new name - and if one is provided, update
                                        final String new_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(), "New Hybridization Name: " , hyb_name);
                                        if (new_name != null && new_name.trim().length() > 0 &&
                                                updateName(hyb_id, new_name, "hybridization")) loadFromDatabase();
                                    }
                                });
                    } //have_write_privs

                }
                
                else if (sel_nmr_ids.size()==1){
                    // Exactly one NMR node; the rename goes through updateName with table nmr,
                    // which opens a new metabolomics connection.
                    final long nmr_id = sel_nmr_ids.get(0).longValue(); 
                    final DefaultMutableTreeNode nmr_node = (DefaultMutableTreeNode)
                            getSelectionPath().getLastPathComponent();
                    final String nmr_name = ((DatabaseItemTreeNode)nmr_node).getNmrName();
                    JMenuItem edit_nmrname_node_mi = new JMenuItem("Rename");
                    popup_menu.add(edit_nmrname_node_mi);
                    edit_nmrname_node_mi.addActionListener(
                            new ActionListener(){
                                @Override
                                public void actionPerformed(ActionEvent ae){
                                    final String new_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(), "New NMR Name: ", nmr_name);
                                    if (new_name != null && new_name.trim().length() > 0 &&
                                            updateName(nmr_id, new_name, "nmr")) loadFromDatabase();
                                }
                            });
                 }
                
                 else if (sel_ms_ids.size()==1){
                    // Exactly one MS node; the rename goes through updateName with table ms on a
                    // new metabolomics connection.
                    final long ms_id = sel_ms_ids.get(0).longValue(); 
                    final DefaultMutableTreeNode ms_node = (DefaultMutableTreeNode)
                            getSelectionPath().getLastPathComponent();
                    final String ms_name = ((DatabaseItemTreeNode)ms_node).getMsName();
                    JMenuItem edit_msname_node_mi = new JMenuItem("Rename");
                    popup_menu.add(edit_msname_node_mi);
                    edit_msname_node_mi.addActionListener(
                            new ActionListener(){
                                @Override
                                public void actionPerformed(ActionEvent ae){
                                    final String new_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(), "New MS Name: ", ms_name);
                                    if (new_name != null && new_name.trim().length() > 0 &&
                                            updateName(ms_id, new_name, "ms")) loadFromDatabase();
                                }
                            });
                 }
                 
                else {
                    // owner (user group) node
                    DefaultMutableTreeNode owner_node = (DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
                    // Reached when none of the earlier cases matched, typically for an owner node;
                    // the owner name comes from the first selected path.
                    final String user_grp_name = ((DatabaseItemTreeNode)owner_node).getExpOwner();
                    // add new experiment item
                    final JMenuItem new_exp_mi = new JMenuItem("Create a Blank Experiment");
                    popup_menu.add(new_exp_mi);

                    final JMenuItem ff_import_mi = new JMenuItem("Batch Import Data - SimpleTox");
                    ff_import_mi.setActionCommand("ffimporter_usrgrp");
                    ff_import_mi.addActionListener(this);
                    popup_menu.add(ff_import_mi);
                    final JMenuItem batch_exp_mi = new JMenuItem("Batch Import Data");
                    batch_exp_mi.setActionCommand("batch import with selected grp");
                    batch_exp_mi.addActionListener(this);
                    popup_menu.add(batch_exp_mi);
                    
                    
                     popup_menu.addSeparator();
                    

                    new_exp_mi.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {          

                                // open a new blank experiment form for this owner
                                java.awt.Window loading_splash_window = 
                                    Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading input form...");
                                
                                final InputForm form = new InputForm(ArrayTrackDesk.getSharedInstance(), true, false);
                                form.setOwnerName(user_grp_name);
                                loading_splash_window.dispose();
                                // setOwnerName runs before setNewExpForm, so the new form starts
                                // with this owner.
                                form.setNewExpForm();
                            }// action performed
                        });
                }// owner node popup menu
                
                final JMenuItem expand_node_mi = new JMenuItem("Expand completely");
                final JMenuItem collapse_node_mi = new JMenuItem("Collapse completely");
                popup_menu.add(expand_node_mi);
                popup_menu.add(collapse_node_mi);
                
                // One listener serves both items and tells them apart by event source; both act on
                // every selected path with experiments and hybridizations included.
                final ActionListener expand_collapse_al = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        for (int ix = 0; ix < sel_paths.length; ++ix)
                            expandTreeNodes(sel_paths[ix], (ae.getSource() == expand_node_mi), true, true);
                    }
                };
                expand_node_mi.addActionListener(expand_collapse_al);
                collapse_node_mi.addActionListener(expand_collapse_al);
            }
            
        }// if sel paths != null
        
        {
            // These items depend on the node under the mouse, not on the selection, and are added
            // even when nothing is selected.
            final TreePath selPath = getPathForLocation(mouse_x, mouse_y);
            if(selPath != null) {
                final DefaultMutableTreeNode node = (DefaultMutableTreeNode) selPath.getLastPathComponent();
                if (node.toString().equals("Gene Lists")) {  // the "Gene Lists" folder node
                                        
                    if (!ArrayTrackDesk.getSharedInstance().isReadOnlyUser()) {
                        final JMenuItem import_mi = new JMenuItem("Import Sig. Gene List");
                        import_mi.addActionListener(
                            new ActionListener() {
                                // These field initializers run when the listener is created, so
                                // the experiment id is taken from the Gene Lists node's parent at
                                // popup time.
                                DatabaseItemTreeNode db_node = (DatabaseItemTreeNode)node.getParent();
                                final long exp_id = db_node.getExpId();
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    SignificantGeneData.importFromUser(exp_id);
                                }// action performed
                            });
                        popup_menu.add(import_mi);
                    }
                    
                    // offer pasting a previously copied gene list
                    final List glist_to_copy = ArrayTrackDesk.getSharedInstance().getSigGeneListToCopy();
                    if (glist_to_copy != null && glist_to_copy.size() > 0) {
                        JMenuItem paste_mi = new JMenuItem("Paste Sig. Gene List");
                        popup_menu.add(paste_mi);
                        final DatabaseItemTreeNode db_node = (DatabaseItemTreeNode)node.getParent();
                        final long exp_id = db_node.getExpId();
                        paste_mi.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                if (updateableExpIdsByName != null &&
                                   updateableExpIdsByName.values().contains(exp_id)) {
                                    // An empty folder name pastes the lists directly under Gene
                                    // Lists; the clipboard is cleared only when write access
                                    // allows the paste.
                                    SignificantGeneData.userSaveBatchAsNewSigAsync(glist_to_copy, exp_id, "","new genelist");
                                    ArrayTrackDesk.getSharedInstance().setSigGeneListToCopy(null);
                                }
                                else noWritePrivsMsg();
                            }
                        });
                    }  
                    
                }
            }
        }
        // Added to every popup; its command opens the tree options dialog.
        final JMenuItem options_dlg_mi = new JMenuItem("Tree options");
        popup_menu.add(options_dlg_mi);
        options_dlg_mi.setActionCommand("tree options");
        options_dlg_mi.addActionListener(DatabaseContentsTree.this);
        // When the gene list handler already showed the popup, this shows it again with the items
        // added since.
        popup_menu.show(this, mouse_x, mouse_y);
    }

    /**
     * Cycles through the database tree, selecting nodes.
     *
     @param select_raw_or_normd_cmd must be "raw" or else "normalized" or else "any"
     *
     @param descr_pat when non-null, selects only those nodes whose descriptions satisfy
     *				the given Pattern.
     */
    protected void selectDataSetTreeNodes( TreePath tree_path, // the path to us

        String select_raw_or_normd_cmd,	// "raw" || "normalized" || "any"

        Pattern descr_pat )

    {   TreeNode node =(TreeNode)tree_path.getLastPathComponent();

        // Depth-first, children before the node itself. Matches are added to the current
        // selection, so callers clear it first when they want only the matches.
        if( node.getChildCount() >= 0 )
        {   for( Enumeration e = node.children(); e.hasMoreElements(); )
            {   TreeNode n = (TreeNode)e.nextElement();
                TreePath path = tree_path.pathByAddingChild(n);
                selectDataSetTreeNodes( path, select_raw_or_normd_cmd, descr_pat );
            }
        }
        if( node instanceof DatabaseItemTreeNode )
        {   DatabaseItemTreeNode db_item_node =(DatabaseItemTreeNode)node;
            long norm_id = db_item_node.getNormId();
            long ard_id = db_item_node.getArrayRawDataId();

            // The command is compared with ==, so callers pass the literal constants. A normalized
            // node matches when there is no pattern or when the pattern matches the whole of
            // toString(false); a partial match is not enough.
            if( ( select_raw_or_normd_cmd == "normalized" ||
                  select_raw_or_normd_cmd == "any" ) &&
                  norm_id != -1 &&	// i.e.  is a normalized hyb, and
                  ( descr_pat == null ||
                    db_item_node.toString() != null &&
                        descr_pat.matcher( db_item_node.toString(false) ).matches() ) )
            {   addSelectionPath( tree_path );
            }
            // Raw dataset nodes have a raw dataset id but no normalization id; normalization nodes
            // carry the raw id too, which is why norm_id == -1 is tested.
            if( ( select_raw_or_normd_cmd == "raw" ||
                  select_raw_or_normd_cmd == "any" ) &&
                  norm_id == -1 &&		// i.e. is plain old raw ard node, and
                  ard_id != -1 && 	// via a check for an id field
                  ( descr_pat == null ||
                    db_item_node.toString() != null &&
                        descr_pat.matcher( db_item_node.toString(false) ).matches() ) )
            {   addSelectionPath( tree_path );
            }
        }
    }
    /**
     *	Cycles through the database tree, expanding nodes.
     *
     *  @param expand true for expanding nodes, false for collapsing nodes.
     *  @param include_exps expands experiment nodes
     *  @param include_hybs expands hyb nodes
     */
    protected void expandTreeNodes( TreePath tree_path,	// the path to us

        boolean expand,

        boolean include_exps,
        boolean include_hybs )
    {   TreeNode node = (TreeNode)tree_path.getLastPathComponent();

        // Children are handled before the node itself, and expandPath also opens any collapsed
        // ancestors, so the result does not depend on visiting order.
        if( node.getChildCount() >= 0 )
        {   for (Enumeration e=node.children(); e.hasMoreElements(); )
            {   TreeNode n = (TreeNode)e.nextElement();
                // For item-node children: with include_exps false, nodes carrying an experiment id
                // are skipped entirely, because the inner test needs include_exps; owner nodes
                // carry no experiment id and are always descended into. With include_exps true
                // every item node is descended into, whatever include_hybs says.
                TreePath path = tree_path.pathByAddingChild(n);

                // Plain DefaultMutableTreeNode children are the Gene Lists node and gene list
                // folders.
                if( ! (n instanceof DatabaseItemTreeNode) )
                {   // is folder node. Only recurse if not a populated genelist folder.

                    // check if is a populated genelist folder

                    TreeNode n_child = n.getChildCount() > 0? n.getChildAt(0) : null;
                    boolean is_populated_genelist_folder;

                    // A folder whose first child is a gene list node is neither descended into nor
                    // expanded or collapsed here. A Gene Lists node holding only folderless lists
                    // is therefore left as it is, while one whose first child is a folder is
                    // descended into.
                    if( n_child instanceof DatabaseItemTreeNode &&
                        ((DatabaseItemTreeNode)n_child).getGeneListName() != null )
                    {
                        is_populated_genelist_folder = true;
                    }
                    else
                    {
                        is_populated_genelist_folder = false;
                    }
                    if( ! is_populated_genelist_folder )
                    {
                        expandTreeNodes( path, expand, include_exps, include_hybs );
                    }
                }
                else if( ! include_exps &&
                         ( (DatabaseItemTreeNode)n ).getExpId() != -1 )
                {   if( include_exps && ( include_hybs ||
                            ((DatabaseItemTreeNode)n).getHybId() == -1 ) )
                    {   expandTreeNodes( path, expand, include_exps, include_hybs );
                    }
                }
                else
                {   expandTreeNodes( path, expand, include_exps, include_hybs );
                }
            }
        }
        // Expanding opens this path after its children. Collapsing closes every visited path
        // except Database Contents, so collapsing from the top never hides the whole tree.
        if( expand )
        {
            expandPath( tree_path );
        }
        else if( node != databaseTreeNode )
        {
            collapsePath( tree_path );
        }
    }

    /**
     *	Recursively expands tree nodes contained in the given set.
     *
     */
    protected void expandTheseTreeNodes( Set prev_exp_nodes, TreePath tree_path )
    {   TreeNode node = (TreeNode)tree_path.getLastPathComponent();

        // Reopens every node of the subtree that is found in prev_exp_nodes, matched with
        // Set.contains.
        if (node.getChildCount() >= 0)
        {   for( Enumeration e = node.children(); e.hasMoreElements(); )
            {   TreeNode n = (TreeNode)e.nextElement();
                TreePath path = tree_path.pathByAddingChild(n);
                expandTheseTreeNodes( prev_exp_nodes, path );
            }
        }
        if( prev_exp_nodes.contains( node ) )
        {   expandPath( tree_path );
        }
    }

    /**
     *	Recursively selects tree nodes contained in the given set.
     */
    protected void selectTheseTreeNodes( Set prev_selected_nodes, TreePath tree_path )
    {   TreeNode node = (TreeNode)tree_path.getLastPathComponent();

        // Adds every node found in prev_selected_nodes to the selection without clearing it first.
        if (node.getChildCount() >= 0)
        {   for (Enumeration e=node.children(); e.hasMoreElements(); )
            {   TreeNode n = (TreeNode)e.nextElement();
                TreePath path = tree_path.pathByAddingChild(n);
                selectTheseTreeNodes( prev_selected_nodes, path );
            }
        }
        if( prev_selected_nodes.contains( node ) )
        {   addSelectionPath( tree_path );
        }
    }

    /**
     *  Selects the DataSets in the given experiments.
     */
    public void selectDataSetsInExps( final Set<Long> exp_ids,
                                      final String select_raw_or_normd_cmd )
    {
        // Selects, anywhere in the tree, the normalized or raw dataset nodes of the given
        // experiments; like selectDataSetTreeNodes it compares the command by identity and adds to
        // the existing selection.
        Func<DatabaseItemTreeNode,Boolean> sel_fun =
            new Func<DatabaseItemTreeNode,Boolean>() {
                public Boolean apply( DatabaseItemTreeNode node ) {
                    if( exp_ids.contains( node.getExpId() ) )
                    {
                        long norm_id = node.getNormId();
                        long ard_id = node.getArrayRawDataId();

                        if( ( select_raw_or_normd_cmd == "normalized" ||
                              select_raw_or_normd_cmd == "any" ) &&
                            norm_id != -1 )	// i.e. is a normalized hyb
                        {
                            return true;
                        }
                        else
                        if( ( select_raw_or_normd_cmd == "raw" ||
                              select_raw_or_normd_cmd == "any" ) &&
                            norm_id == -1 &&	// i.e. is plain old raw ard node, and
                            ard_id != -1 ) 	// via a check for an id field
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
            };

        // selectDatabaseItems walks from Database Contents and scrolls to the first selected path.
        selectDatabaseItems( sel_fun );
    }

    /**
     *  Selects the hybs in the given experiments.
     */
    public void selectHybsInExps( final Set<Long> exp_ids )
    {
        Func<DatabaseItemTreeNode,Boolean> sel_fun =
            new Func<DatabaseItemTreeNode,Boolean>() {
                public Boolean apply( DatabaseItemTreeNode node ) {
                    if( exp_ids.contains( node.getExpId() ) )
                    {
                        long hyb_id = node.getHybId();

                        // Raw dataset and normalization nodes carry their hybridization's id too,
                        // so this selects each hybridization node together with its datasets.
                        if( hyb_id != -1 )	// i.e. is a hyb
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
            };

        selectDatabaseItems( sel_fun );
    }

    /**
     *  Selects the raw data in the given hybs.
     */
    public void selectRawDataInHybs( final Set<Long> hyb_ids )
    {
        Func<DatabaseItemTreeNode,Boolean> sel_fun =
            new Func<DatabaseItemTreeNode,Boolean>() {
                public Boolean apply( DatabaseItemTreeNode node ) {
                    // Normalization nodes also carry a positive raw dataset id, so they are
                    // selected along with the raw nodes; the debug line prints for every node of
                    // the given hybridizations.
                    if( hyb_ids.contains( node.getHybId() ) )
                    {
                        long data_id = node.getArrayRawDataId();

                        System.out.println( "node.dataCategory=" + node.getDataCategory() );

                        if( data_id > 0 )	// i.e. is a raw data tree node
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
            };

        selectDatabaseItems( sel_fun );
    }

    /**
     *  Selects the exp
     */
    public void selectExp( final Set<Long> exp_ids )
    {
        Func<DatabaseItemTreeNode,Boolean> sel_fun =
            new Func<DatabaseItemTreeNode,Boolean>() {
                public Boolean apply( DatabaseItemTreeNode node ) {
                    // Every node with the experiment id matches, so the experiment node and all of
                    // its gene list, hybridization, dataset and metabolomics descendants are
                    // selected.
                    if( exp_ids.contains( node.getExpId() ) )
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            };

        selectDatabaseItems( sel_fun );
    }

    /**
     * Walks from Database Contents and scrolls to the first selected path when anything was
     * selected.
     */
    protected void selectDatabaseItems( Func<DatabaseItemTreeNode,Boolean> sel_fun )
    {
        selectDatabaseItemTreeNodes( new HashSet(), // prev_selected_nodes,

            new TreePath( databaseTreeNode.getPath() ),

            sel_fun);
        if (getSelectionPath() != null)
        {
            scrollPathToVisible(getSelectionPath());
        }
    }

    /**
     *  Recursively selects the database item tree nodes accepted by sel_fun.
     */
    protected void selectDatabaseItemTreeNodes( Set<TreeNode> prev_selected_nodes,
                                                TreePath tree_path,
                                                Func<DatabaseItemTreeNode,Boolean> sel_fun )
    {
        TreeNode node = (TreeNode)tree_path.getLastPathComponent();

        if (node.getChildCount() >= 0)
        {   for (Enumeration e=node.children(); e.hasMoreElements(); )
            {
                TreeNode n = (TreeNode)e.nextElement();
                TreePath path = tree_path.pathByAddingChild(n);
                selectDatabaseItemTreeNodes( prev_selected_nodes, path, sel_fun );
            }
        }
        // The root, Database Contents and folder nodes are plain nodes and are never passed to
        // sel_fun.
        if( node instanceof DatabaseItemTreeNode &&
            sel_fun.apply( (DatabaseItemTreeNode)node ).booleanValue() )
        {
            addSelectionPath( tree_path );
        }
    }

    // /////////////////////////////////////////////////////////
    //
    //	Database tree handling methods
    //
    // ////////////////////////////////////////////////////////

    /** Sets the tree to three-click expand */
    public int getToggleClickCount()
    {   return 3;
    }

    /**
     * Process name changes
     */
    public boolean updateName(long id, String name, String table_name)
    {
        // Builds one UPDATE statement from table_name; any other name returns false without
        // touching the database. The new name is quote-escaped and the id is appended as a number.
        Connection conn = null;
        Statement stmt = null;
        boolean update = false;
        String sql = "";

        if (table_name.equals("exp")) {
            sql = "UPDATE exp SET exptitle = '" + Utils.escapeQuotes(name) + "' "
                + "WHERE expid =" + id;
        } else if (table_name.equals("hybridization")) {
            sql = "UPDATE hybridization SET hybname = '" + Utils.escapeQuotes(name) + "' "
                + "WHERE hybid=" + id;
        } else if (table_name.equals("arrayrawdata")) {
            sql = "UPDATE arrayrawdata SET description = '" + Utils.escapeQuotes(name) + "' "
                + "WHERE arrayrawdataid=" + id;
        } else if (table_name.equals("nmr")) {
            sql = "UPDATE nmr SET nmrname = '" + Utils.escapeQuotes(name) + "' "
                + "WHERE nmrid =" + id;
        } else if (table_name.equals("ms")) {
            sql = "UPDATE ms SET msname = '" + Utils.escapeQuotes(name) + "' "
                + "WHERE msid =" + id;
        } else {
           return false;
        }
        try {
            try {
                // NMR and MS names live behind the metabolomics connection and the other tables
                // behind a new main connection; either connection is closed in finally.
                if (table_name.equals("nmr") || table_name.equals("ms")) {
                    conn = ArrayTrackDesk.getSharedInstance().getNewMetabConnection();
                } else {
                    conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
                }

                stmt = conn.createStatement();
                // Success means executeUpdate returned without error; an id that matches no row
                // still returns true, and the callers then reload the tree.
                stmt.executeUpdate(sql);
                stmt.close();
                update = true;
            } catch (SQLException sqle) {
                update = false;
                // Every SQLException is reported as a duplicate name, with the driver message
                // appended directly after the table name.
                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                              "Can't assign duplicate " + table_name +
                                              sqle.getMessage(),
                                              "Duplicate " + table_name + " Name",
                                              JOptionPane.ERROR_MESSAGE);
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException sq) {
                    System.err.println(sq);
                }
                return update;
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException se) {
                    System.err.println(se);
                }
            }
        }
        return update;
    }

    /**
     * Find possible flip dye pairs and complain about hybs without flip dye pairs.
     @param sel_exp_ids	list of exp ids to process
     */
    void showFlipDyePairsOrComplain( List sel_exp_ids )
    {   StringBuffer matches_query_buf = new StringBuffer(
            "SELECT h1.hybname, h2.hybname, h1.labelname1 \"label\", h1.labelname2 \"label\", " +
                "s1.samplename \"sample\", s2.samplename \"sample\" " +
            "FROM Hybridization h1 " +
                "INNER JOIN Sample s1 ON (h1.sampleid1 = s1.sampleid ) " +
                "INNER JOIN Sample s2 ON (h1.sampleid2 = s2.sampleid ) " +
                "INNER JOIN Hybridization h2 ON  ( h1.expid = h2.expid AND h1.hybname < h2.hybname AND " +
                "    ( h1.sampleid1 = h2.sampleid1 AND h1.sampleid2 = h2.sampleid2 AND " +
                "      h1.labelname1 = h2.labelname2 AND h1.labelname2 = h2.labelname1 " +
                "      OR " +
                "      h1.sampleid1 = h2.sampleid2 AND h1.sampleid2 = h2.sampleid1 AND " +
                "      h1.labelname1 = h2.labelname1 AND h1.labelname2 = h2.labelname2 " +
                "   ) ) " +
            " WHERE "
        );
        // The matches query pairs hybridizations of one experiment whose samples are the same with
        // the two labels swapped, or whose samples are swapped with the labels the same.
        // h1.hybname < h2.hybname lists each pair once and never pairs a hybridization with
        // itself, and AND binding tighter than OR makes each alternative a group of four
        // equalities. For example sample A with label x and sample B with label y pairs with
        // sample A with label y and sample B with label x.
        StringBuffer nonmatches_query_buf = new StringBuffer(
            "SELECT h.hybname, h.labelname1 \"label 1\", s1.samplename \"sample 1\", " +
            "h.labelname2 \"label 2\", " +
                "s2.samplename \"sample 2\" " +
            "FROM Hybridization h " +
                "INNER JOIN Sample s1 ON (h.sampleid1 = s1.sampleid ) " +
                "INNER JOIN Sample s2 ON (h.sampleid2 = s2.sampleid ) " +
                "WHERE (" );

        // complete the where clauses

        matches_query_buf.append(
            SQLUtils.sqlInList(
                "h1.expid",
                sel_exp_ids ) );

        // The non-match list sits inside parentheses so the NOT EXISTS clause applies to every
        // listed experiment; hybridizations missing either sample drop out of both queries through
        // the inner joins.
        nonmatches_query_buf.append(
            SQLUtils.sqlInList(
                "h.expid",
                sel_exp_ids ) );

        // NOT EXISTS uses the same two alternatives, with hybid <> h2.hybid instead of the name
        // ordering, so a hybridization appears here only when no other one in its experiment
        // completes a pair.
        nonmatches_query_buf.append(
            ") AND NOT EXISTS " +
            "  ( SELECT h2.hybid FROM Hybridization h2 WHERE " +
            "   h.expid = h2.expid AND h.hybid <> h2.hybid AND " +
            "   (h.sampleid1 = h2.sampleid1 AND h.sampleid2 = h2.sampleid2 AND " +
            "    h.labelname1 = h2.labelname2 AND h.labelname2 = h2.labelname1 " +
            "    OR " +
            "    h.sampleid1 = h2.sampleid2 AND h.sampleid2 = h2.sampleid1 AND " +
            "    h.labelname1 = h2.labelname1 AND h.labelname2 = h2.labelname2 " +
            "    )" +
            "  )" );

        // build internal frames for the results and show them

        try
        {   String matches_query_str = matches_query_buf.toString();
            String nonmatches_query_str = nonmatches_query_buf.toString();

            final TableEditScroller matches_tes = new TableEditScroller( matches_query_str, "Matches",
                ArrayTrackDesk.getSharedInstance().getConnectAbility() );

            final TableEditScroller nonmatches_tes = new TableEditScroller( nonmatches_query_str, "Non-Matches",
                ArrayTrackDesk.getSharedInstance().getConnectAbility() );

            // show the nonmatches window

            nonmatches_tes.getTable().setOrderByColumns( new int[1], new boolean[] { true } );
            // new int[1] is the array {0}, so each table is ordered by its first column, the
            // hybridization name, before its query is launched.
            nonmatches_tes.getTable().launchQuery();

            JInternalFrame nonmatches_ifr = new JInternalFrame( "Hybridizations Without Flip-Dye Matches",
                true, // resizable
                true, // closable
                true, // maximizable
                true
            );
            nonmatches_tes.embedIn( nonmatches_ifr );
            nonmatches_ifr.setBounds(100, 100, 600, 500);
            ArrayTrackDesk.getSharedInstance().getDesktopPane().add( nonmatches_ifr );
            nonmatches_ifr.setVisible( true );

            // show the matches window

            matches_tes.getTable().setOrderByColumns( new int[1], new boolean[] { true } );
            matches_tes.getTable().launchQuery();

            JInternalFrame matches_ifr = new JInternalFrame(
                "Possible Flip-Dye Pairs",
                true, // resizable
                true, // closable
                true, // maximizable
                true
            );
            matches_tes.embedIn( matches_ifr );
            matches_ifr.setBounds( 0, 0, 600, 500 );
            ArrayTrackDesk.getSharedInstance().getDesktopPane().add( matches_ifr );
            // The matches frame is added after the non-match frame and placed at the origin, so it
            // opens on top of it.
            matches_ifr.setVisible( true );
        }
        catch (SQLException se)
        {   se.printStackTrace();
            // An SQLException from either table is printed and shown; a frame already added before
            // the failure stays open.
            JOptionPane.showMessageDialog(
                ArrayTrackDesk.getSharedInstance(),

                "Error trying to query for possible flip-dye pairs:\n" + se.getMessage(),

                "Error During Query",
                JOptionPane.ERROR_MESSAGE );
        }
    }

    public void setDefaultNormMethodName( String method_name )
    {   defaultNormMethodName = method_name;
    }

    public boolean getDisplaySampleAndDyeInfoOnHybs()
    {   return displaySampleAndDyeInfoOnHybs;
    }
    public boolean getDisplayHybNameOnDatasets()
    {   return displayHybNameOnDatasets;
    }
    public boolean getDisplaySampleAndDyeInfoOnDatasets()
    {   return displaySampleAndDyeInfoOnDatasets;
    }
    public boolean getDisplayFilenameInRawDataDescriptions()
    {   return displayFilenameInRawDataDescriptions;
    }
    public boolean getShowDyeNames()
    {   return showDyeNames;
    }
    /**
     *  Returns the ids of the exps that can be updated by the current
     *  database user, or null when no such ids are recorded.
     */
    public Collection<Long> getUpdateableExpIds()
    {
        // values() of a Map is a view backed by that map, so the collection returned follows later
        // changes to the same map object.
        return updateableExpIdsByName != null? updateableExpIdsByName.values(): null;
    }

    /**
     *  A convenience method that alerts the user that an insufficient privilege
     *	situation exists.
     */
    protected static void noWritePrivsMsg()
    {   JOptionPane.showMessageDialog(
            ArrayTrackDesk.getSharedInstance(),

            "Insufficient privileges for operation:\n" +
            "You must ask the experiment owner to grant you\n" +
            "write permissions to the experiment.",

            "No Update Privileges",
            JOptionPane.INFORMATION_MESSAGE );
    }

	/**
	 * Joins the values as single-quoted SQL literals separated by commas, doubling embedded
	 * quotes; for example acetone and it's give 'acetone','it''s'. A null value becomes 'null',
	 * and an empty list gives an empty string.
	 */
	private static String quotedSqlStringList(List<?> values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (sb.length()>0) sb.append(",");
			sb.append("'").append(String.valueOf(value).replace("'", "''")).append("'");
		}
		return sb.toString();
	}
	
	
	/**
	 * Collects the selection again into id lists and dataset descriptors, then dispatches on the
	 * command string, mostly with ==. Classification differs slightly from the popup: after
	 * hybridizations it tests the NMR spectral, NMR metabolite and MS data URLs, then the
	 * experiment id, then the owner name. Each branch validates the selection itself, since
	 * commands also arrive from toolbar buttons and the Delete key.
	 */
	public void actionPerformed(ActionEvent ae) {
		String action = ae.getActionCommand();

		TreePath[] sel_paths = getSelectionPaths();
		List<String> sel_owner_names = new ArrayList<String>();
		List<Long> sel_exp_ids = new ArrayList<Long>();
		List<Long> sel_hyb_ids = new ArrayList<Long>();
		List<Long> sel_ard_ids = new ArrayList<Long>();
		List<Long> sel_norm_ids = new ArrayList<Long>();
		// Descriptors are created for both raw (type 0) and normalized (type 1) datasets, in
		// selection order; most commands pass this list on.
		List<DbDataSetDescr> sel_dset_descrs = new ArrayList<DbDataSetDescr>();
		List<Long> involved_exp_ids = new ArrayList<Long>();
		Set<String> involved_arraytypes = new HashSet<String>();
		List<String> sel_nmr_spect_urls = new ArrayList<String>();
		List<String> sel_nmr_metab_urls = new ArrayList<String>();
		List<String> sel_ms_data_urls = new ArrayList<String>();
		List<SigGeneList> sel_gl_names = new ArrayList<SigGeneList>();
		if (sel_paths!=null) {
			for (int ix=0; ix<sel_paths.length; ix++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)sel_paths[ix].getLastPathComponent();
				if (node instanceof DatabaseItemTreeNode) {
					DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode)node;
					long involved_exp_id = db_item_node.getExpId();
					if (involved_exp_id!=-1) involved_exp_ids.add( new Long(involved_exp_id));
					// Array types come from any node that has one, hybridization nodes included.
					String arraytype = db_item_node.getArrayType();
					if (arraytype!=null) involved_arraytypes.add(arraytype);
					if (db_item_node.getGeneListName()!=null) {
						sel_gl_names.add(
								new SigGeneList(
										involved_exp_id,
										db_item_node.getExpName(),
										db_item_node.getGeneListName()));
					}
					else if (db_item_node.getNormId()!=-1) {
						sel_norm_ids.add(new Long(db_item_node.getNormId()));
						sel_dset_descrs.add(new DbDataSetDescr(
								db_item_node.getNormId(),
								1,
								db_item_node.getArrayRawDataDescription(),
								db_item_node.getNormDescription(),
								db_item_node.getExpId(),
								db_item_node.getExpName(),
								db_item_node.getHybId(),
								db_item_node.getHybName(),
								db_item_node.getLabelName(1),
								db_item_node.getLabelName(2),
								db_item_node.getSampleName(1),
								db_item_node.getSampleName(2),
								db_item_node.getSDTMSampleId(1),
								db_item_node.getSDTMSampleId(2),
								db_item_node.getArrayType(),
								db_item_node.getNumChannels(),
								db_item_node.getHasBackground()));
					}
					else if (db_item_node.getArrayRawDataId()!=-1) {
						sel_ard_ids.add(new Long(db_item_node.getArrayRawDataId()));
						sel_dset_descrs.add(new DbDataSetDescr(
								db_item_node.getArrayRawDataId(),
								0,
								db_item_node.getArrayRawDataDescription(),
								null,
								db_item_node.getExpId(),
								db_item_node.getExpName(),
								db_item_node.getHybId(),
								db_item_node.getHybName(),
								db_item_node.getLabelName(1),
								db_item_node.getLabelName(2),
								db_item_node.getSampleName(1),
								db_item_node.getSampleName(2),
								db_item_node.getSDTMSampleId(1),
								db_item_node.getSDTMSampleId(2),
								db_item_node.getArrayType(),
								db_item_node.getNumChannels(),
								db_item_node.getHasBackground()));
					}
					else if (db_item_node.getHybId()!=-1) {
						sel_hyb_ids.add(new Long(db_item_node.getHybId()));
					}
					else if (db_item_node.getNmrSpectUrl()!=null) {
						sel_nmr_spect_urls.add(db_item_node.getNmrSpectUrl());
					}
					else if (db_item_node.getNmrMetabUrl()!=null) {
						sel_nmr_metab_urls.add(db_item_node.getNmrMetabUrl());
					}
					else if (db_item_node.getMsDataUrl()!=null) {
						sel_ms_data_urls.add(db_item_node.getMsDataUrl());
					}
					else if (db_item_node.getExpId()!=-1) {
						sel_exp_ids.add(new Long(db_item_node.getExpId()));
					}
					else if (db_item_node.getExpOwner()!=null) {
						sel_owner_names.add(db_item_node.getExpOwner());
					}
				}
			}
		}

		if (action=="Reload") {
			loadFromDatabase();
		}
		else if (action=="create arraytype") {
			new ArrayTypeImportWizard();
		}
		else if (action=="update arraytype") {
			String pwd = JOptionPane.showInputDialog(
					ArrayTrackDesk.getSharedInstance(),"Password:");
			if (pwd!=null && pwd.trim().length()>0 && pwd.toUpperCase().equals(
					ArrayTrackDesk.getSharedInstance().getUserNameUpper())) {
				new ArrayTypeImportWizard("Update ArrayType");
			} else {
				JOptionPane.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(),
						"Wrong password.");
			}
			
		}
		else if (action=="update spot_refseq for arraytype") {
			ArrayTypeImport ati = new ArrayTypeImport();
			ati.refseqUpdate();
		}
		else if (action=="update affy arraytype") {
			ArrayTypeImport ati = new ArrayTypeImport();
			ati.updateAffy();
		}
		else if (action=="delete arraytype") {
			String pwd = JOptionPane.showInputDialog(
					ArrayTrackDesk.getSharedInstance(),"Password:");
			if (pwd!=null && pwd.trim().length()>0 && pwd.toUpperCase().equals(
					ArrayTrackDesk.getSharedInstance().getUserNameUpper())) {
				ArrayTypeImport ati = new ArrayTypeImport();
				ati.arrayTypeDelete();
			} else {
				JOptionPane.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(),
						"Wrong password.");
			}
			
		}
		else if (action=="create exp") {
			Window loading_splash_window =
				Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
						"Loading input form...");
			// The owner comes from the first selected path, and the form opens with that owner.
			DefaultMutableTreeNode owner_node =
				(DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
			String user_grp_name = ((DatabaseItemTreeNode)owner_node).getExpOwner();
			InputForm form = new InputForm(ArrayTrackDesk.getSharedInstance(),
					true,
					false);
			form.setOwnerName(user_grp_name);
			loading_splash_window.dispose();
			form.setNewExpForm();
		}
		else if (action=="new exp wizard") {
			System.out.println("Go wizard");
			if (ArrayTrackDesk.getSharedInstance().isReadOnlyUser()) {
				ExpWizard wizard = new ExpWizard(ArrayTrackDesk.getSharedInstance(),ExpWizard.WizardSectionsType.CoverPageOnly);    	
				wizard.pack();
				wizard.setVisible(true);
				ExpWizard.showReadOnlyUserMessage(wizard);
			}
			else {
				Window loading_splash_window =
						Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
								"Loading new experiment wizard...");
				ExpWizard wizard = new ExpWizard(ArrayTrackDesk.getSharedInstance(),null);    	
				loading_splash_window.dispose();
				wizard.pack();
				wizard.setVisible(true);
			}
		}
		else if (action=="analysis wizard") {
			Window loading_splash_window =
					Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
							"Loading data analysis wizard...");
			DataAnalysisWizard wizard = new DataAnalysisWizard();    	
			loading_splash_window.dispose();
			JDesktopPane jdp = ArrayTrackDesk.getSharedInstance().getDesktopPane();
			System.out.println("jdp=("+jdp.getWidth()+","+jdp.getHeight()+")");
			Utils.println_debug("Analysis wizard = "+wizard.getClass().getName());
			jdp.add(wizard);
			wizard.setVisible(true);
			wizard.setLocation(0,0);
			if (jdp.getHeight()<=DataAnalysisWizard.DIALOG_HEIGHT) {
				wizard.setPreferredSize(new Dimension(DataAnalysisWizard.DIALOG_WIDTH,jdp.getHeight()-10));
			} else {
				wizard.setPreferredSize(new Dimension(DataAnalysisWizard.DIALOG_WIDTH,DataAnalysisWizard.DIALOG_HEIGHT));
			}
			wizard.repaint();
			wizard.pack();
			System.out.println("wizard.setPreferredSize=("+wizard.getPreferredSize().getWidth()+","+
					wizard.getPreferredSize().getHeight()+")");
		}
		else if (action=="view sdtm studies") {
			Set<Long> involved_studies = new HashSet<Long>();
			for (DbDataSetDescr dset : sel_dset_descrs) {
				for (int chnum=1; chnum<=2; chnum++) {
					if (dset.sdtmSubjectId(chnum)!=null) {
						involved_studies.add(dset.sdtmSubjectId(chnum).getStudyId());
					}
				}
			}

			Window loading_splash_window =
				Utils.showModelessMessageWindow(
						ArrayTrackDesk.getSharedInstance().getContentPane(),
				"Loading Studies...");
			StudiesPanel.showNewStudiesPanelWindow(involved_studies);
			loading_splash_window.dispose();
			return;
		}
		else if (action=="view sdtm studies for selected experiment" ||
				action=="view sdtm studies obs for selected experiment") {
			DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
			DatabaseItemTreeNode exp_item = (DatabaseItemTreeNode)exp_node;
			
			Set<Long> involved_studies = new HashSet<Long>();
			for (int c_ix=0; c_ix<exp_item.getChildCount(); c_ix++) {
				DefaultMutableTreeNode exp_children = (DefaultMutableTreeNode)exp_item.getChildAt(c_ix);
				if ( exp_children instanceof DatabaseItemTreeNode ) {
					DatabaseItemTreeNode exp_child = (DatabaseItemTreeNode) exp_children;
					MultiLevelId subj_id1 = exp_child.ch1SDTMSampleId;
					if (subj_id1!=null && subj_id1.getStudyId()>0) involved_studies.add(subj_id1.getStudyId());
					MultiLevelId subj_id2 = exp_child.ch2SDTMSampleId;
					if (subj_id2!=null && subj_id2.getStudyId()>0) involved_studies.add(subj_id2.getStudyId());
					Utils.println_debug("subj_id1="+subj_id1);
					Utils.println_debug("subj_id2="+subj_id2);
				}
			}
			
			if (involved_studies==null || involved_studies.size()<1) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"There is no study associated with the selected experiment","No Study Data Found",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			Window loading_splash_window =
				Utils.showModelessMessageWindow(
						ArrayTrackDesk.getSharedInstance().getContentPane(),
				"Loading Studies...");
			if (action=="view sdtm studies for selected experiment") {
				StudiesPanel.showNewStudiesPanelWindow(involved_studies,false,true);
			} else {
				StudiesPanel.showNewStudiesPanelWindow(involved_studies,true,false);					
			}
			loading_splash_window.dispose();
			return;
		}
		else if (action=="splotsimple" ||
				action=="splotratiovsgavg" ||
				action=="crossdatasetsplot" ||
				action=="varray" ||
				action=="riplot" ||
				action=="bar chart") {
			DatabaseDataSelections db_data_sels = new DatabaseDataSelections(sel_dset_descrs);

			if (db_data_sels.numDataSets()==0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				        "First choose one or more datasets in the tree on the left!","Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
			else if (action=="crossdatasetsplot" &&
					sel_dset_descrs.size()>2) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"The mixed scatterplot requires no more than one or two datasets to be selected.",
						"Choose One Or Two Data Sets",
						JOptionPane.INFORMATION_MESSAGE);
			}
			else if (action=="crossdatasetsplot" &&
					involved_arraytypes.size()>1) {
				GeneMatchedScatterPlot.promptShowScatterPlot(sel_dset_descrs);
			}
			else if (action=="bar chart") {
				int data_type = 0;
				ArrayList data_id_list = new ArrayList();
				Set data_type_set = new HashSet();
				List<DbDataSetDescr> data_list = db_data_sels.dbDataSetDescrs();
				Iterator it = data_list.iterator();
				Set<String> data_exp_names = new HashSet<String>();
				while(it.hasNext()){
					DbDataSetDescr dsd = (DbDataSetDescr)it.next();
					data_id_list.add( Long.valueOf(dsd.dataId()) );
					data_type = dsd.dataType();
					data_type_set.add(data_type);
					data_exp_names.add(dsd.expName());
				}
				// The bar chart needs all selected datasets to be of one data type
				if(data_type_set.size() ==1){
					GeneBarChartInternalFrame gcif = new GeneBarChartInternalFrame();
					gcif.selectDataType(data_type);
					gcif.selectExpList(data_exp_names);
					gcif.setDataIdList(data_type, data_id_list);
					JOptionPane.showMessageDialog(gcif,
							"Please select Gene type and id from the left search panel");
				}else{
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"The barchart does not support mixed raw and normalized datasets");
						
				}
			}else{
				db_data_sels.loadArrayDatasAsync
				(new DataSetsLoadingListener() {
					public void dataLoadingFinished(Object src, ArrayData[] array_datas) {
						if (array_datas != null) {
							if (action=="splotsimple") {
								ArrayTrackDesk.getSharedInstance().showScatterPlotsForData(array_datas,"scatterplot");
							}
							else if (action=="splotratiovsgavg") {
								ArrayTrackDesk.getSharedInstance().showScatterPlotsForData(array_datas,"MA plot");
							}
							else if (action=="varray") {
								ArrayTrackDesk.getSharedInstance().showVirtualArrayImagesForData(array_datas);
							}
							else if (action=="riplot") {
								ArrayTrackDesk.getSharedInstance().showRankIntensityPlotsForData(array_datas);
							}
							else if (action=="crossdatasetsplot") {
								if (array_datas.length==1) {
									array_datas = new ArrayData[] {array_datas[0],array_datas[0]};
								}
								ArrayTrackDesk.getSharedInstance().showCrossDataSetScatterPlot(array_datas);
							}
						}
					}
				}, "Loading data...");
			}
		}
		else if (action=="qc") {
			if (sel_norm_ids.size()>0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Note: quality control can only be done on raw data sets.\n"+
						"The normalized data sets selected will be ignored.",
						"Normalized Data Sets Ignored",
						JOptionPane.INFORMATION_MESSAGE);
			}
			if (sel_ard_ids.size()>0) {
				ArrayTrackDesk.getSharedInstance().showQualityControlPanelsForRawDataSets(
						sel_ard_ids,false);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="qf") {
			if (sel_norm_ids.size()>0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Note: quality filtering can only be done on raw data sets.\n"+
						"The normalized data sets selected will be ignored.",
						"Normalized Data Sets Ignored",
						JOptionPane.INFORMATION_MESSAGE);
			}
			if (sel_ard_ids.size()>0) {
				ArrayTrackDesk.getSharedInstance().showQualityFilteringPanelsForRawDataSets(
						sel_ard_ids);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="gl by data filtering") {
			if (sel_dset_descrs.size()>0) {
				DataFilteringGeneListCreationPanel.promptCreateGeneList(sel_dset_descrs);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);					
			}
		}
		else if (action=="ttest custom source opts") {
			if (sel_dset_descrs.size()==0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose datasets from the tree on the left!","Choose Datasets",
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				ArrayTrackDesk.getSharedInstance().doTTest(
							sel_dset_descrs, (action=="ttest custom source opts")
				);
			}
		}	
		else if (action=="Two-way ANOVA") {
			Window loading_splash_window =
				Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
						"Loading Data...");
			ArrayTrackDesk.getSharedInstance().doTwowayANOVA(sel_dset_descrs);
			loading_splash_window.dispose();
		}
		else if (action=="toxdata sig test") {
			if (sel_dset_descrs.size()!=0) {
				try {
					boolean common_hyb_found = false;

					Set<Long> hyb_ids = new HashSet<Long>();
					for (DbDataSetDescr dset : sel_dset_descrs) {
						if (hyb_ids.contains(dset.hybId())) {
							common_hyb_found = true;
							break;
						}
						hyb_ids.add(dset.hybId());
					}
					if (common_hyb_found) {
						int proceed=
							JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
							"Two or more of the selected datasets have the same hybridization.\n"+
							"If this was on purpose, be aware that the current groups chooser\n"+
							"must assign these into the same group (if any), since selections\n"+
							"are done based on the hybridization information alone.\n"+
							"Do you want to proceed?",
							"Common Hybridization Found",JOptionPane.YES_NO_CANCEL_OPTION);
						if (proceed != JOptionPane.YES_OPTION) return;
					}


					Window loading_splash_window =
						Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
								"Loading Data...");
					ToxDataSignificanceTestLaunchPanel ttest_pnl = new ToxDataSignificanceTestLaunchPanel(sel_dset_descrs);
					
					JInternalFrame ifr = new JInternalFrame(
							"Select Dataset Group Assignments for T-Test / ANOVA / Pairwise Tests",
							true,true,true,true);
					ifr.getContentPane().add(ttest_pnl,BorderLayout.CENTER);
					JMenuBar mb = ttest_pnl.getMenuBar();
					ifr.getRootPane().setJMenuBar(mb);
					
					ifr.pack();
					ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
					ifr.setVisible(true);
					loading_splash_window.dispose();
					try {
						ifr.setMaximum(true);
					} catch (PropertyVetoException pve) {
						System.err.println(pve);
						loading_splash_window.dispose();
					}
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error querying for hybridization information:\n"+se.getMessage(),
							"Error During Query",JOptionPane.ERROR_MESSAGE);
				} catch (HybObsMatcher.NoSampleIdFoundException nsife) {
					nsife.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"No sample identifiers were found for the selected hybridizations.",
							"No Sample Id's",JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose datasets from the tree on the left!","Choose Datasets",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}	
		else if (action=="toxdata sig SAMtest") {
			if (sel_dset_descrs.size()!=0) {
				try {
					boolean common_hyb_found = false;

					Set<Long> hyb_ids = new HashSet<Long>();
					for (DbDataSetDescr dset : sel_dset_descrs) {
						if (hyb_ids.contains(dset.hybId())) {
							common_hyb_found = true;
							break;
						}
						hyb_ids.add(dset.hybId());
					}
					if (common_hyb_found) {
						int proceed=
							JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
							"Two or more of the selected datasets have the same hybridization.\n"+
							"If this was on purpose, be aware that the current groups chooser\n"+
							"must assign these into the same group (if any), since selections\n"+
							"are done based on the hybridization information alone.\n"+
							"Do you want to proceed?",
							"Common Hybridization Found",JOptionPane.YES_NO_CANCEL_OPTION);
						if (proceed != JOptionPane.YES_OPTION) return;
					}


					Window loading_splash_window =
						Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
								"Loading Data...");
					SAMToxDataSignificanceTestLaunchPanel ttest_pnl = new SAMToxDataSignificanceTestLaunchPanel(sel_dset_descrs);
					
					JInternalFrame ifr = new JInternalFrame(
							"Select Dataset Group Assignments for SAM Tests",
							true,true,true,true);
					ifr.getContentPane().add(ttest_pnl,BorderLayout.CENTER);
					JMenuBar mb = ttest_pnl.getMenuBar();
					ifr.getRootPane().setJMenuBar(mb);
					
					ifr.pack();
					ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
					ifr.setVisible(true);
					loading_splash_window.dispose();
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error querying for hybridization information:\n"+se.getMessage(),
							"Error During Query",JOptionPane.ERROR_MESSAGE);
				} catch (HybObsMatcher.NoSampleIdFoundException nsife) {
					nsife.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"No sample identifiers were found for the selected hybridizations.",
							"No Sample Id's",JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose datasets from the tree on the left!","Choose Datasets",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="R interface") {
			if (sel_dset_descrs.size()!=0) {
				try {
					boolean common_hyb_found = false;

					Set<Long> hyb_ids = new HashSet<Long>();
					for (DbDataSetDescr dset : sel_dset_descrs) {
						if (hyb_ids.contains(dset.hybId())) {
							common_hyb_found = true;
							break;
						}
						hyb_ids.add(dset.hybId());
					}
					if (common_hyb_found) {
						int proceed=
							JOptionPane.showConfirmDialog(
									ArrayTrackDesk.getSharedInstance(),
									(
											"Two or more of the selected datasets have the same hybridization.\n"+
											"If this was on purpose, be aware that the current groups chooser\n"+
											"must assign these into the same group (if any), since selections\n"+
											"are done based on the hybridization information alone.\n"+
									"Do you want to proceed?"),
									"Common Hybridization Found",JOptionPane.YES_NO_CANCEL_OPTION);
						if (proceed != JOptionPane.YES_OPTION) return;
					}

					RInterfaceLaunchPanel ttest_pnl = new RInterfaceLaunchPanel(sel_dset_descrs);
					
					JInternalFrame ifr = new JInternalFrame(
							"R-Interface",
							true,true,true,true);
					ifr.getContentPane().add(ttest_pnl,BorderLayout.CENTER);
					JMenuBar mb = ttest_pnl.getMenuBar();
					ifr.getRootPane().setJMenuBar(mb);

					ifr.pack();
					ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
					ifr.setVisible(true);
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error querying for hybridization information:\n"+se.getMessage(),
							"Error During Query",JOptionPane.ERROR_MESSAGE);
				} catch (HybObsMatcher.NoSampleIdFoundException nsife) {
					nsife.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"No sample identifiers were found for the selected hybridizations.",
							"No Sample Id's",JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose datasets from the tree on the left!","Choose Datasets",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}	
		else if (action=="corr matrix") {
			if (sel_dset_descrs.size()!=0) {
				try {
					boolean common_hyb_found = false;

					Set<Long> hyb_ids = new HashSet<Long>();
					for (DbDataSetDescr dset : sel_dset_descrs) {
						if (hyb_ids.contains(dset.hybId())) {
							common_hyb_found = true;
							break;
						}
						hyb_ids.add(dset.hybId());
					}
					if (common_hyb_found) {
						int proceed=
							JOptionPane.showConfirmDialog(
									ArrayTrackDesk.getSharedInstance(),
									(
											"Two or more of the selected datasets have the same hybridization.\n"+
											"If this was on purpose, be aware that the current groups chooser\n"+
											"must assign these into the same group (if any), since selections\n"+
											"are done based on the hybridization information alone.\n"+
									"Do you want to proceed?"),
									"Common Hybridization Found",JOptionPane.YES_NO_CANCEL_OPTION);
						if (proceed != JOptionPane.YES_OPTION) return;
					}
					CorrelationMatrixLaunchPanel
					cm_pnl = new CorrelationMatrixLaunchPanel(
							sel_dset_descrs);
					JInternalFrame ifr = new JInternalFrame(
							"Create Correlation Matrix",
							true,
							true,
							true,
							true);
					ifr.getContentPane().add(cm_pnl,BorderLayout.CENTER);
					JMenuBar mb = cm_pnl.getMenuBar();
					ifr.getRootPane().setJMenuBar(mb); // below the frame title bar
					ifr.setBounds(0,0,600,600);
					ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
					ifr.setVisible(true);
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error querying for hybridization information:\n"+se.getMessage(),
							"Error During Query",JOptionPane.ERROR_MESSAGE);
				}
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose datasets from the tree on the left!","Choose Datasets",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="anova custom source opts") {
			ArrayTrackDesk app = ArrayTrackDesk.getSharedInstance();
			try {

				Map<String,Object> default_opts = WideDataSQLFactory.getSimpleExpressionDataOutputOptions(
						sel_dset_descrs);
				Pair<List<DbDataSetDescr>, Map<String, Object>>
						dsets_and_opts;
				if (action=="anova custom source opts") {
					dsets_and_opts = WideDataSQLFactory.promptGetDataSetsAndOptions(
						default_opts,sel_dset_descrs,
						false
						);
				} else {
					dsets_and_opts = Pair.make(sel_dset_descrs, default_opts);
				}

				if (dsets_and_opts!=null) {

				ANOVAPanel anova_pnl = new ANOVAPanel(
						app,
						dsets_and_opts.fst(),
						dsets_and_opts.snd()
						);
				app.showComponentInFrame(anova_pnl,"ANOVA");

				}
			} catch (MixedArrayTypesException mae) {
				JOptionPane.showMessageDialog(app,
"Note: Currently the datasets must share a common array type for ANOVA.",
						"Mixed Array Types",JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception  e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(app,
"Error creating ANOVA panel: "+e,
						"Error Creating ANOVA",JOptionPane.ERROR_MESSAGE);
			}
			
		}
		else if (action=="duplicaterawdata") {
			if (sel_norm_ids.size()>0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Note: currently dataset copying can only be done on raw data sets.\n"+
						"The normalized data sets selected will be ignored.",
						"Normalized Data Sets Ignored",
						JOptionPane.INFORMATION_MESSAGE);
			}
			if (sel_ard_ids.size()>0) {
				ArrayTrackDesk.getSharedInstance().copyRawDataSetsAsync(sel_ard_ids);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="copyrawdata") {
			if (sel_norm_ids.size()>0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Note: currently dataset copying can only be done on raw data sets.\n"+
						"The normalized data sets selected will be ignored.",
						"Normalized Data Sets Ignored",
						JOptionPane.INFORMATION_MESSAGE);
			}
			if (sel_ard_ids.size()>0) {
				ArrayTrackDesk.getSharedInstance().setRawDataSetsToCopy(sel_ard_ids);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="pasterawdata") {
			List ards_to_copy = ArrayTrackDesk.getSharedInstance().getRawDataSetsToCopy();
			if (ards_to_copy!=null && ards_to_copy.size()>0) {
				if (sel_exp_ids.size()==1) {
					long exp_id = sel_exp_ids.get(0);
					if (updateableExpIdsByName!=null &&
						updateableExpIdsByName.values().contains(exp_id)) {
						ArrayTrackDesk.getSharedInstance().copyRawDataSetsWithHybsToExpAsync(
								ards_to_copy,exp_id);
					}
					else {
						noWritePrivsMsg();
					}
				}
				else {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"First choose an experiment to paste the datasets into, in the tree on the left.",
							"Choose Experiment",JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		else if (action=="Convert Affy CEL files to probe sets") {
			if(sel_ard_ids.size()<1){
				JOptionPane.showMessageDialog(null,
				"This function requires Affymetrix raw datasets to be selected.");

				return;
			}else{
				CelFrame.ConvertCelFilestoProbesets(sel_ard_ids,sel_dset_descrs);
			}
		}
		else if (action.startsWith("fileexport:")) {
			if (sel_ard_ids.size()>0) {
				OriginalFilesExporter.promptExportAsync(sel_dset_descrs,
						action=="fileexport:datafile",
						action=="fileexport:imagefile",
						action=="fileexport:settingsfile",
						action=="fileexport:cellfile"
						);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="widespreadsheet" ||
				action=="exportwidespreadsheet" ||
				action=="exportdatanarrowfmt" ||
				action=="exportdatatohca" ||
				action=="exportdatatosvm" ||
				action=="exportdatatopca" ||
				action=="exportdatatokmeans" ||
				action=="exportojmp" ||
				action=="exportodrugmetrix" ||
				action=="exportojmp" ||
				action=="exportodrugmetrix" ||
				action=="exportdatatoknn" ||
				action=="exportdatatolda" ||
				action=="exportdatatonmc" ||
				action=="exportdatatomysvm" ) {
			if (sel_dset_descrs.size()>0) {
				if (action=="widespreadsheet") {
					ArrayTrackDesk.getSharedInstance().showWideDataViewer(sel_dset_descrs);
				}
				else if (action=="exportwidespreadsheet") {
					ArrayTrackDesk.getSharedInstance().userExportWideData(sel_dset_descrs);
				}
				else if (action=="exportdatatohca") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							AppFrame.NameOfMethod.HCA_BY_DATASETS.toString());
				}
				else if (action=="exportdatatopca") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							AppFrame.NameOfMethod.PCA.toString());
				}
				else if (action=="exportdatatokmeans") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							AppFrame.NameOfMethod.KMEANS.toString());
				}
				else if (action=="exportdatatosvm") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							"SVM_HSUN");
				}
				else if (action=="exportdatatoknn") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							"Build KNN");
				}
				else if (action=="exportdatatolda") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							"Build LDA");
				}
				else if (action=="exportdatatonmc") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							"Build NMC");
				}
				else if (action=="exportdatatomysvm") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							"Build SVM");
				}
				else if (action=="exportojmp") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataToJMP(sel_dset_descrs);
				}
				else if (action=="exportodrugmetrix") {
					if (sel_ard_ids.size()==0) {
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"First choose one or more raw datasets in the tree on the left!",
								"Choose Raw Data Sets",JOptionPane.INFORMATION_MESSAGE);
					}
					else if (sel_norm_ids.size()>0) {
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"This function supports raw datasets only.",
								"Choose Raw Data Sets",JOptionPane.INFORMATION_MESSAGE);						
					}
					else {
						ArrayTrackDesk.getSharedInstance().userExportDataToDrugMetrix(sel_dset_descrs);
					}
				}
				else if (action=="exportdatanarrowfmt") {
					new NarrowDataExporter().promptAndExportData(sel_dset_descrs);
				}
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="match geneids between datasets") {
			if (sel_dset_descrs.size()>0) {
				GeneMatchedDataProducer.promptExportGeneMatchedDataAsync(sel_dset_descrs);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="editdatadescr") {
			if (sel_ard_ids.size()!=1) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			} else {
				String new_name =
					JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(),
							"New Data Description: ");
				if (new_name!=null) {
					if (updateName(sel_ard_ids.get(0).longValue(), new_name,
							"arrayrawdata")) {
						loadFromDatabase();
					}
				}
			}
		}
		else if (action=="normalize") {
			if (sel_ard_ids.size()==0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				Normalizations.promptNormalizeData(sel_dset_descrs, defaultNormMethodName);
			}
		}
		else if (action=="actualarrayimage") {
			Iterator datasets_it = sel_dset_descrs.iterator();
			while(datasets_it.hasNext()) {
				final DbDataSetDescr dataset_descr = (DbDataSetDescr)datasets_it.next();
				// Create image panel
				final ActualArrayImagePanel img_panel =
					new ActualArrayImagePanel(dataset_descr.dbDataSetId());
				final JInternalFrame ifr =
					new JInternalFrame("Array Image",
							true,true,true,true);
				img_panel.loadImageAsync(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						ifr.setTitle(img_panel.getHybName()+" : "+img_panel.getImageFileName());
					}
				});
				ifr.getContentPane().add(img_panel);
				ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
				ifr.setSize(new Dimension(800,600));
				ifr.setVisible(true);
			}
		}
		else if (action=="normalized" ||
				action=="raw" ||
				action=="any") {
			promptSelectDataSets(action);
		}
		else if (action=="maqc presence by sample report") {
			if (sel_dset_descrs.size()>=1) {
				MAQC.promptGenerateSpotPresenceCountsBySampleReport(sel_dset_descrs);
			} else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="maqc pairwise t-test combinations") {
			if (sel_dset_descrs.size()>=1) {
				MAQC.promptGenerateSamplePairwiseTTestFilesByExpAndNormMethod(sel_dset_descrs);
			} else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="delete") {
			boolean have_write_privs =
				updateableExpIdsByName!=null && updateableExpIdsByName.values().containsAll(
						involved_exp_ids);
			if (!have_write_privs) {
				noWritePrivsMsg();
			} else if ( sel_hyb_ids.size() + sel_exp_ids.size() > 1 ||
					( ( sel_hyb_ids.size()+sel_exp_ids.size() > 0 ) &&
							( sel_norm_ids.size()+sel_ard_ids.size() > 0 ) ) ) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"For safety's sake, hybridizations and experiments must be deleted\n"+
						"one at a time, and not together with any datasets.",
						"Multiple Delete Disallowed",JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				if (sel_norm_ids.size()>0) {
					String maybe_s = sel_norm_ids.size()==1 ? "" : "s";
					int answer =
						JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
								"PERMANENTLY DELETE the "+sel_norm_ids.size()+
								" normalized data set"+maybe_s+
								" from the database?");
					if (answer==JOptionPane.YES_OPTION) {
						Iterator it = sel_norm_ids.iterator();
						while(it.hasNext()) {
							ArrayTrackDesk.getSharedInstance().
								deleteNormDataSetOrComplain((Long)it.next());
						}
						loadFromDatabase();
					}
				}
				if (sel_ard_ids.size()>0) {
					String maybe_s = sel_ard_ids.size()==1 ? "" : "s";
					int answer =
						JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
								"PERMANENTLY DELETE the "+sel_ard_ids.size()+
								" raw data set"+maybe_s+" from the database,\n"+
								"along with any associated normalized data?");
					if (answer==JOptionPane.YES_OPTION) {
						Iterator it = sel_ard_ids.iterator();
						while(it.hasNext()) {
							ArrayTrackDesk.getSharedInstance().
								deleteRawDataSetOrComplain((Long)it.next());
						}
						loadFromDatabase();
					}
				}
				if (sel_hyb_ids.size()==1) {
					int answer =
						JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
								"PERMANENTLY DELETE the hybridization from the database and any assoicated Image,\n"+
								"data (raw and normalized), and settings file also?");
					if (answer==JOptionPane.YES_OPTION) {
						ArrayTrackDesk.getSharedInstance().
						    deleteHybOrComplain(sel_hyb_ids.get(0).longValue());
						loadFromDatabase();
					}
				} else if (sel_gl_names.size()>0) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"To launch delete genelist function, right mouse click to get popup menu.",
							"Delete Disallowed Using Keyboard",JOptionPane.INFORMATION_MESSAGE);
				} else if (sel_exp_ids.size()==1) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"To delete an experiment, right click and select \"Delete Experiment\"",
							"Delete Experiment ?",JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		else if (action=="show hybs spreadsheet") {
			if (sel_exp_ids.size()==0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose an experiment (folder icon) in the tree on the left!",
						"Choose Experiment",JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				try {
					HybToxDataPanel hybs_pnl = HybToxDataPanel.createForExps(sel_exp_ids);
					JInternalFrame ifr = new JInternalFrame(
							"Hybridizations",
							true,
							true,
							true,
							true);
					ifr.getContentPane().add(hybs_pnl,BorderLayout.CENTER);
					JMenuBar mb = hybs_pnl.getTableScroller().getTable().getMenuBar();
					ifr.getRootPane().setJMenuBar(mb); // below the frame title bar
					ifr.setBounds(0,0,600,500);
					ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
					ifr.setVisible(true);
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error querying for hybridization information:\n"+se.getMessage(),
							"Error During Query",JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (action=="tox correlation") {
			if (sel_dset_descrs.size()>0) {
				GEToxCorrelation.promptCorrelateVersusStudyData(sel_dset_descrs);
			} else {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"First choose one or more datasets in the tree on the left!",
					"Choose Datasets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="showpossibleflipdyepairs") {
			if (sel_exp_ids.size()==0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose an experiment (folder icon) in the tree on the left!",
						"Choose Experiment",JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				showFlipDyePairsOrComplain(sel_exp_ids);
			}
		}
		else if (action=="storetreestate") {
			try {
				storeTreeStateToDatabase();
			} catch (Throwable t) {
				t.printStackTrace();
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Error trying to save tree state:\n"+t.getMessage(),
						"Error Saving Tree Preferences",JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (action=="tree options") {
			JPanel opts_pnl = new JPanel();
			opts_pnl.setLayout(new BoxLayout(opts_pnl,BoxLayout.Y_AXIS));
			JCheckBox samples_on_hybs =
				new JCheckBox("Show sample names on hybridizations");
			samples_on_hybs.setSelected(getDisplaySampleAndDyeInfoOnHybs());
			JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(samples_on_hybs);
			flow_pnl.setBorder(new EtchedBorder());
			opts_pnl.add(flow_pnl);
			JCheckBox hybs_on_dsets =
				new JCheckBox("Show hybridization names on datasets");
			hybs_on_dsets.setSelected(getDisplayHybNameOnDatasets());
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(hybs_on_dsets);
			flow_pnl.setBorder(new EtchedBorder());
			opts_pnl.add(flow_pnl);
			JCheckBox samples_on_dsets =
				new JCheckBox("Show samples on datasets");
			samples_on_dsets.setSelected(getDisplaySampleAndDyeInfoOnDatasets());
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(samples_on_dsets);
			flow_pnl.setBorder(new EtchedBorder());
			opts_pnl.add(flow_pnl);
			JCheckBox files_on_dsets =
				new JCheckBox("Show original data filename on raw datasets");
			files_on_dsets.setSelected(getDisplayFilenameInRawDataDescriptions());
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(files_on_dsets);
			flow_pnl.setBorder(new EtchedBorder());
			opts_pnl.add(flow_pnl);
			JCheckBox show_dye_names =
				new JCheckBox("Show label names (cy3,cy5 etc)");
			show_dye_names.setSelected(getShowDyeNames());
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(show_dye_names);
			flow_pnl.setBorder(new EtchedBorder());
			opts_pnl.add(flow_pnl);
			// Experiment ordering options
			JRadioButton order_exps_by_name_radio =  new JRadioButton("Order experiments by name");
			JRadioButton order_exps_by_expid_radio =  new JRadioButton("Order experiments by creation date/time");
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(order_exps_by_name_radio);
			flow_pnl.add(order_exps_by_expid_radio);
			flow_pnl.setBorder(new EtchedBorder());
			ButtonGroup bg = new ButtonGroup();
			bg.add(order_exps_by_name_radio);
			bg.add(order_exps_by_expid_radio);
			order_exps_by_name_radio.setSelected(orderExpsByName);
			order_exps_by_expid_radio.setSelected(!orderExpsByName);
			opts_pnl.add(flow_pnl);
			// Hyb ordering options
			JRadioButton order_hybs_by_name_radio =  new JRadioButton("Order hybridizations by name");
			JRadioButton order_hybs_by_hybid_radio =  new JRadioButton("Order hybridizations by creation date/time");
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(order_hybs_by_name_radio);
			flow_pnl.add(order_hybs_by_hybid_radio);
			flow_pnl.setBorder(new EtchedBorder());
			bg = new ButtonGroup();
			bg.add(order_hybs_by_name_radio);
			bg.add(order_hybs_by_hybid_radio);
			order_hybs_by_name_radio.setSelected(orderHybsByName);
			order_hybs_by_hybid_radio.setSelected(!orderHybsByName);
			opts_pnl.add(flow_pnl);

			int choice =
				JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), opts_pnl,
						"Tree Options",JOptionPane.OK_CANCEL_OPTION);
			if (choice==JOptionPane.OK_OPTION) {
				displaySampleAndDyeInfoOnHybs = samples_on_hybs.isSelected();
				displayHybNameOnDatasets = hybs_on_dsets.isSelected();
				displaySampleAndDyeInfoOnDatasets = samples_on_dsets.isSelected();
				displayFilenameInRawDataDescriptions = files_on_dsets.isSelected();
				showDyeNames = show_dye_names.isSelected();
				orderExpsByName = order_exps_by_name_radio.isSelected();
				orderHybsByName = order_hybs_by_name_radio.isSelected();
				loadFromDatabase();
			}
		}
		else if (action=="ffimporter") {
			if (sel_exp_ids.size()==1) {
			long expid = sel_exp_ids.get(0);
			promptDoFFImport(expid);
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
		else if (action=="ffimporter_usrgrp" || action=="ffimporter_usrgrp_exp") {
			DefaultMutableTreeNode owner_node =
				(DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
			String user_grp_name = ((DatabaseItemTreeNode)owner_node).getExpOwner();

			long expid =
				(action=="ffimporter_usrgrp_exp") ? 
					HTImporterWizard.getExpIdByUserGroup(null) :
				HTImporterWizard.getExpIdByUserGroup(user_grp_name);
			if(expid>=0){
				promptDoFFImport(expid);
			} else if (expid!= Integer.MIN_VALUE) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please select a valid experiment !");
			}
		}
		// Open the external analysis table of the selected experiment for editing
		else if (action.equals("import analysis results")) {
			if (sel_exp_ids.size()==1) {
				boolean have_write_privs =
					updateableExpIdsByName!=null && updateableExpIdsByName.values().containsAll(
							involved_exp_ids);
				String opts=have_write_privs ? "" : "-i-u-d";
				long expid = sel_exp_ids.get(0).longValue();
				TableEdit tbl = null;
				ArrayTrackTableManager tblMgr =
					ArrayTrackDesk.getSharedInstance().getTableManager();
				String schema_name = ArrayTrackDesk.getSharedInstance().getSchemaName();
				tbl = tblMgr.addTable(schema_name+".EXTERNAL_ANALYSIS",opts,true).getTable();
				tbl.setUpdateModeActive(true);

				String filter = "main.expid="+expid;
				tbl.setFilter(0,filter,filter);

				// Set default values of expid, userid and creation date columns
				for (int vcix=0; vcix<tbl.getColumnCount(); vcix++) {
					Field f = tbl.getField(vcix);
					if (f.fieldName().equals("EXPID")) {
						tbl.setInsertRowDefaultValue(vcix, new BigDecimal(expid));
					}
					else if (f.fieldName().equals("USERID")) {
						tbl.setInsertRowDefaultValue(vcix, Utils.escapeQuotes(
								ArrayTrackDesk.getSharedInstance().getUserNameUpper()));
					}
					else if (f.fieldName().equals("CREATION_DATE")) {
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
						String today = sdf.format(new Date());
						java.sql.Date date = new java.sql.Date(Date.parse(today));
						tbl.setInsertRowDefaultValue(vcix, date);						
					}
				}
				
				// Hide the ANALYSISID and EXPID columns.
				// Iterate down the fields so as to get the highest-numbered one first, since
				// subsequent hiding will shift the column indices on columns to the right.
				
				for (int cix=tbl.getColumnCount()-1; cix>=0; cix--) {
					Field f = tbl.getField(cix);
					
					if (f.fieldName().equals("ANALYSISID")) {
						tbl.hideColumn(cix);
					}
					else if (f.fieldName().equals("EXPID")) {
						tbl.hideColumn(cix);
					}
				}
				
				
				tbl.launchQuery();
			}
		}
		else if (action.startsWith("batch import")) {
			if ( action.equals("batch import with selected grp")) {
				DefaultMutableTreeNode owner_node =
					(DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
				String user_grp_name = ((DatabaseItemTreeNode)owner_node).getExpOwner();
				
				new HTImporterWizard(user_grp_name,-1L);
			}
			else if ( action.equals("batch import with selected exp") ) {
				if (sel_exp_ids.size()==1) {
					long expid = sel_exp_ids.get(0).longValue();
					new HTImporterWizard(null,expid);
				}
			}
			else {
				new HTImporterWizard();
			}
		}
		else if (
			action=="metabtopathway" ||
				action=="metabtotoxlib" ) {
			if (sel_nmr_metab_urls.size()<1) return;
			try {
				URL metab_url = new URL(sel_nmr_metab_urls.get(0));
				BufferedReader br = new BufferedReader(new InputStreamReader(
						metab_url.openConnection().getInputStream()));
				ArrayList cmp_name_list = new ArrayList();
				String line = null;
				String tok = null;
				String delims = sel_nmr_metab_urls.get(0).endsWith(".csv") ?
						"," : "\t";
				while ( (line=br.readLine())!=null ) {
					line = line.trim();
					tok = null;
					if (line.startsWith("\"")) {
						line = line.substring(1);
						tok = line.substring(0,line.indexOf("\""));
					} else {
						StringTokenizer tkr = new StringTokenizer(line,delims);
						if (tkr.hasMoreTokens())  {
							tok = tkr.nextToken();
						}
					}
					if (tok==null) continue; // no compound name on this line
					tok = tok.trim();
					if (tok.endsWith("*")) { // change cpd name to remove trailing *
						tok = tok.substring(0,tok.length()-1);
					}
					cmp_name_list.add(tok);
				}
				String sql = "select compound_cas from compound_chenomx where compound_name in ("+
					quotedSqlStringList(cmp_name_list)+")";
				if (ArrayTrackDesk.getSharedInstance().getMetabConnection()!=null) {
					Set cas_set = Utils.getStringSetFromSql(sql, 500,
							ArrayTrackDesk.getSharedInstance().getMetabConnection());
					if (action=="metabtopathway") {
						LibraryTableAction lta =
							new LibraryTableAction(
									false,
									ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
									LibraryTableAction.PATHWAY_LIB,
									false);
						lta.doSearch("COMPOUND_CAS", cas_set);
					} else {
						ToxPredLibTableAction ps = new ToxPredLibTableAction(false,
								ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
								"tox");
						ps.doSearch("COMPOUND_CAS", cas_set);
					}
				}
			} catch (MalformedURLException mue) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"URL Error:\n"+mue.getMessage(),"URL Error",JOptionPane.ERROR_MESSAGE);			
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Reading file error:\n"+ioe.getMessage(),"Reading Error",JOptionPane.ERROR_MESSAGE);			
			} catch (SQLException sqle) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Metab Connection error:\n"+sqle.getMessage(),"Metab Connection Error",JOptionPane.ERROR_MESSAGE);			
			}
		}
		else if (
				action=="exportnmrdatatohca" ||
				action=="exportnmrdatatopca" ||					
				action=="exportnmrdatatokmeans") {
			if (sel_nmr_spect_urls.size()<1 && sel_nmr_metab_urls.size()<1) return;
			try {
				for (int i=0; i<sel_nmr_spect_urls.size(); i++) {
					if (action=="exportnmrdatatohca") {
						ArrayTrackDesk.getSharedInstance().doHCA(new URL(sel_nmr_spect_urls.get(i)));
					}
					else if (action=="exportnmrdatatopca"){
						ArrayTrackDesk.getSharedInstance().doPCA(new URL(sel_nmr_spect_urls.get(i)));
					} 
					else if (action=="exportnmrdatatokmeans"){
						ArrayTrackDesk.getSharedInstance().doKmeans(new URL(sel_nmr_spect_urls.get(i)));
					}
				}
				for (int i=0; i<sel_nmr_metab_urls.size(); i++) {
					if (action=="exportnmrdatatohca") {
						ArrayTrackDesk.getSharedInstance().doHCA(new URL(sel_nmr_metab_urls.get(i)));
					}
					else if (action=="exportnmrdatatopca"){
						ArrayTrackDesk.getSharedInstance().doPCA(new URL(sel_nmr_metab_urls.get(i)));
					}
					else if (action=="exportnmrdatatokmeans"){
						ArrayTrackDesk.getSharedInstance().doKmeans(new URL(sel_nmr_metab_urls.get(i)));
					}
				}
			} catch (MalformedURLException mue) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"URL Error:\n"+mue.getMessage(),"URL Error",JOptionPane.ERROR_MESSAGE);			
			}
		}
		else if (
				action=="exportmsdatatohca" ||
				action=="exportmsdatatopca" ||					
				action=="exportmsdatatokmeans") {
			if (sel_ms_data_urls.size()<1 && sel_ms_data_urls.size()<1) return;
			try {
				for (int i=0; i<sel_ms_data_urls.size(); i++) {
					if (action=="exportmsdatatohca") {
						ArrayTrackDesk.getSharedInstance().doHCA(new URL(sel_ms_data_urls.get(i)));
					}
					else if (action=="exportmsdatatopca"){
						ArrayTrackDesk.getSharedInstance().doPCA(new URL(sel_ms_data_urls.get(i)));
					} 
					else if (action=="exportmsdatatokmeans"){
						ArrayTrackDesk.getSharedInstance().doKmeans(new URL(sel_ms_data_urls.get(i)));
					}
				}
			} catch (MalformedURLException mue) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"URL Error:\n"+mue.getMessage(),"URL Error",JOptionPane.ERROR_MESSAGE);			
			}
		}
		else if (action=="get unique id list") {
			JInternalFrame uniFrame = new JInternalFrame(
					"UniqueID ",
					true,
					true,
					true,
					true);
			ArrayTrackDesk.getSharedInstance().getDesktopPane().add(uniFrame);
			new UniqueID(uniFrame);
			
		}
		else if (action=="flag converter"){
			JInternalFrame sfFrame = new JInternalFrame(
					"Convert Agilent Flag ",
					true,
					true,
					true,
					true);
			 ArrayTrackDesk.getSharedInstance().getDesktopPane().add(sfFrame);
			 ArrayTrackDesk.getSharedInstance().toFront();
			 new CombineAgilentFlag(sfFrame);
		}
		else if (action=="split file") {
			SplitFilePanel sfp = new SplitFilePanel();
			JInternalFrame sfFrame = new JInternalFrame(
					"Split File ",
					true,
					true,
					true,
					true);
			ArrayTrackDesk.getSharedInstance().getDesktopPane().add(sfFrame);
			sfFrame.getContentPane().setLayout(new BorderLayout());
			sfFrame.getContentPane().add(sfp, BorderLayout.CENTER);
			sfFrame.setSize(new Dimension(500,500));
			sfFrame.setVisible(true);
			sfFrame.validate();
			sfFrame.show();
		}
		else if (action=="combine files") {
			JInternalFrame combineFrame = new JInternalFrame(
					"Merge Tables ",
					true,
					true,
					true,
					true);
			ArrayTrackDesk.getSharedInstance().getDesktopPane().add(combineFrame);
			ArrayTrackDesk.getSharedInstance().toFront();
			new CombineFiles(combineFrame);
			
		}
	}

	
//  ======================================
//		Import / Selection Prompts
//  ======================================

	private void promptDoFFImport(long expid) {
		final String HYBS_FILE_LABEL = "Hybridizations File";
		final String DATA_FILES_DIR_LABEL = "Data Files Directory";
		String[] files_to_choose = {HYBS_FILE_LABEL, DATA_FILES_DIR_LABEL};
		final MultipleFileChooser files_dlg = new MultipleFileChooser(ArrayTrackDesk.getSharedInstance(), 
				"Select Files for Data Import", files_to_choose, new String[]{"xls", null}, null);
		files_dlg.setRequired(HYBS_FILE_LABEL, true);
		// default the data files directory to the folder holding the hybridizations file
		files_dlg.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				String hybs_file_path = files_dlg.getFilePath(HYBS_FILE_LABEL);
				String data_files_dir_path = files_dlg.getFilePath(DATA_FILES_DIR_LABEL);
				if(hybs_file_path!=null && data_files_dir_path==null)
					files_dlg.setFilePath(DATA_FILES_DIR_LABEL, new File(hybs_file_path).getParent());
			}
		});
		files_dlg.setFileSelectionMode(DATA_FILES_DIR_LABEL, JFileChooser.DIRECTORIES_ONLY);
		files_dlg.pack();
		files_dlg.setLocationRelativeTo(null);
		files_dlg.setVisible(true);
		if(!files_dlg.wasCancelled()) {
			String hybs_file_path = files_dlg.getFilePath(HYBS_FILE_LABEL);
			String data_files_dir_path = files_dlg.getFilePath(DATA_FILES_DIR_LABEL);
			File hybs_file = new File(hybs_file_path);
			File data_files_dir = new File(data_files_dir_path);
			FFImporter.promptLaunchFFImporter(ArrayTrackDesk.getSharedInstance(), expid, hybs_file, data_files_dir, 
					ClientRCelProcessor.getNormalScalingTarget(), null);
		}
	}

	private void promptSelectDataSets(String action) {
		JTextField pattern_text = new JTextField(20);
		JRadioButton simple_pattern_radio = new JRadioButton("simple pattern (with * wildcard)");
		JRadioButton regexp_radio = new JRadioButton("regular expression (complete match required)");
		ButtonGroup bg = new ButtonGroup();
		bg.add(simple_pattern_radio);
		bg.add(regexp_radio);
		simple_pattern_radio.setSelected(true);
		JPanel pattern_pnl = new JPanel(null);
		pattern_pnl.setLayout(new BoxLayout(pattern_pnl, BoxLayout.Y_AXIS));
		pattern_pnl.setBorder(BorderFactory.createTitledBorder("Search Pattern"));
		pattern_pnl.add(pattern_text);
		JPanel pattern_style_pnl = new JPanel(new FlowLayout());
		pattern_style_pnl.setBorder(BorderFactory.createTitledBorder("Pattern Style"));
		pattern_style_pnl.add(simple_pattern_radio);
		pattern_style_pnl.add(regexp_radio);
		pattern_pnl.add(pattern_style_pnl);
		JPanel case_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JCheckBox case_sensitive_check = new JCheckBox("case sensitive");
		case_pnl.add(case_sensitive_check);
		pattern_pnl.add(case_pnl);
		JPanel exp_sel_pnl = new JPanel(new BorderLayout());
		JList exp_jlist = new JList(expNodes.toArray());
		JScrollPane exp_list_sp = new JScrollPane(exp_jlist);
		exp_list_sp.setPreferredSize(new Dimension(450, 500));
		exp_sel_pnl.add(exp_list_sp, BorderLayout.CENTER);
		// preselect the currently selected experiment and scroll it into view
		TreePath sel_path = getSelectionPath();
		if(sel_path!=null) {
			exp_jlist.setSelectedValue(sel_path.getLastPathComponent(), true);
			int sel_ix = exp_jlist.getSelectedIndex();
			if(sel_ix!=-1) {
				Rectangle item_bounds = exp_jlist.getCellBounds(sel_ix, sel_ix);
				if(item_bounds!=null) {
					item_bounds.height += 200;
					exp_jlist.scrollRectToVisible(item_bounds);
				}
			}
		}
		exp_sel_pnl.add(new JLabel("Choose experiments in which to select datasets:"), BorderLayout.NORTH);
		JPanel main_pnl = new JPanel(new BorderLayout());
		main_pnl.add(pattern_pnl, BorderLayout.NORTH);
		main_pnl.add(Box.createVerticalStrut(30));
		final CollapsablePanel collapsable_pnl = new CollapsablePanel(exp_sel_pnl, "Advanced");
		collapsable_pnl.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				JDialog top_lvl_dlg = (JDialog)collapsable_pnl.getTopLevelAncestor();
				Dimension d = top_lvl_dlg.getSize();
				if(collapsable_pnl.isCollapsed()) d.height *= 2;
				else d.height /= 2;
				top_lvl_dlg.setSize(d);
				top_lvl_dlg.setPreferredSize(d);
				top_lvl_dlg.repaint();
			}
		});
		main_pnl.add(collapsable_pnl, BorderLayout.CENTER);
		int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), main_pnl, "Select Datasets", 
				JOptionPane.OK_CANCEL_OPTION);
		if(answer!=JOptionPane.OK_OPTION) return;
		Object[] sel_exp_nodes = exp_jlist.getSelectedValues();
		if(sel_exp_nodes==null || sel_exp_nodes.length==0) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
					"You must select one or more experiments to determine the scope of the search.", 
					"Select Experiment(s)", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		String pattern_str = pattern_text.getText().trim();
		boolean is_regexp = regexp_radio.isSelected();
		String descr_regexp = (pattern_str!=null && pattern_str.length()!=0) ? 
				(is_regexp ? pattern_str : StringUtilities.globPatternToRegexp(pattern_str, true)) : null;
		int case_sensitivity = case_sensitive_check.isSelected() ? 0 : Pattern.CASE_INSENSITIVE;
		try {
			Pattern pattern = descr_regexp!=null ? Pattern.compile(descr_regexp, case_sensitivity) : null;
			clearSelection();
			for(int i=0; i<sel_exp_nodes.length; i++) {
				DatabaseItemTreeNode exp_node = (DatabaseItemTreeNode)sel_exp_nodes[i];
				TreePath exp_path = new TreePath(exp_node.getPath());
				expandTreeNodes(exp_path, true, true, true);
				selectDataSetTreeNodes(exp_path, action, pattern);
			}
			if(getSelectionPath()!=null) scrollPathToVisible(getSelectionPath());
		} catch(PatternSyntaxException pse) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
					"The pattern entered could not be interpreted, try eliminating\nsome of the special non-alpha/numeric characters and try again.", 
					"Illegal Pattern", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
//  ======================================
//		Scrolling Methods
//  ======================================

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 400;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 50;
	}

// =======================================================
//	MouseListener Methods
// =======================================================

	public void mouseClicked(MouseEvent e) {
		int selRow = getRowForLocation(e.getX(), e.getY());
		TreePath selPath = getPathForLocation(e.getX(), e.getY());
		DefaultMutableTreeNode node = null;
		if(selRow!= -1 && (node = (DefaultMutableTreeNode)selPath.getLastPathComponent()) != null) {
			if(e.getWhen()-lastMouseClickTime < 500) {
	            if(e.getClickCount() == 2 && node instanceof DatabaseItemTreeNode)
	            		handleDatabaseItemDoubleClick((DatabaseItemTreeNode)node);
			} else {
				if(node==null)
					System.err.println("null node clicked in DatabaseContentsTree (?)");
				else if(node==databaseTreeNode || 
									node instanceof DatabaseItemTreeNode || node.isLeaf()) ;
				else {
					final List glist_to_copy = ArrayTrackDesk.getSharedInstance().getSigGeneListToCopy();
					if(glist_to_copy!=null && glist_to_copy.size()>0) {
						int levels_beneath_exp = 0;
						TreeNode db_node = node;
						while(!(db_node instanceof DatabaseItemTreeNode)) {
							db_node = db_node.getParent();
							levels_beneath_exp++;
						}
						final long exp_id = ((DatabaseItemTreeNode) db_node).getExpId();
						final String folder_name = (levels_beneath_exp==2 ? node.toString() : "pasted genelists");
						// special handling, make popup with paste command
						JPopupMenu popup_menu = new JPopupMenu();
						JMenuItem  paste_mi = new JMenuItem("Paste Sig. Gene List");
						popup_menu.add(paste_mi);
						popup_menu.show(this, e.getX(), e.getY());
						paste_mi.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent ae) {
								if(updateableExpIdsByName !=null && updateableExpIdsByName.values().contains(exp_id)) {
									new SignificantGeneData();SignificantGeneData.userSaveBatchAsNewSigAsync(glist_to_copy, exp_id, folder_name, "new genelist");
									ArrayTrackDesk.getSharedInstance().setSigGeneListToCopy(null);
								} else
									noWritePrivsMsg();
							}
						});
					}
				}
			}
		}
		lastMouseClickTime = e.getWhen();
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mousePressed(MouseEvent me) {
		if(SwingUtilities.isRightMouseButton(me) || me.isPopupTrigger()) {
			if(getSelectionCount() <=1) {
				clearSelection();
				int row = getRowForLocation(me.getX(), me.getY());
				addSelectionRow(row);
			}
			showPopupMenuForSelections(me.getX(), me.getY());
		}
	}

	public void mouseReleased(MouseEvent me) {
	}

	public void mouseDragged(MouseEvent me) {
		int row = getRowForLocation(me.getX(), me.getY());
		addSelectionRow(row);
	}
	
	public void mouseMoved(MouseEvent me) {
	}
}
