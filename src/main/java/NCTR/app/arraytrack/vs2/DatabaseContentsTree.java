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

/**
 * A JTree that is its own action, mouse and mouse-motion listener. The constructor registers it
 * for its own events, so menu, keyboard and refresh-button commands all arrive at this same
 * instance.
 */
public class DatabaseContentsTree extends JTree implements ActionListener, MouseListener, MouseMotionListener, Scrollable {
	// Databases Root Node
	DefaultMutableTreeNode databaseTreeNode;
	
	// All experiment tree node objects, stored in a sequential list
	List<DatabaseItemTreeNode> expNodes;
	
	// File browsing directory
	String[] fileBrowsingDir;

	Map<String, Long> updateableExpIdsByName;

	List<SigGeneList> readableGeneLists;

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
	public boolean showDyeNames;
	// Order experiment nodes by name
	protected boolean orderExpsByName;
	// Order hyb nodes by name
	protected boolean orderHybsByName;

	protected JButton refreshBtn;

	private boolean treeStateFullyLoaded;

	long lastMouseClickTime, lastPressClickTime;
	DefaultTreeModel treeModel;

	static final String BARCHART_CMD = "bar chart";
	static final String DELETE_CMD = "delete";
	static final String VIEW_DATA_AS_WIDE_SPREADSHEET_CMD = "widespreadsheet";
	// Data wide format export's command name
	static final String EXPORT_DATA_WIDE_CMD = "exportwidespreadsheet";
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
	static final String EXPORT_DATA_TO_DRUGMETRIX = "exportodrugmetrix";
	static final String SCATTERPLOT_SIMPLE_CMD = "splotsimple";
	static final String SCATTERPLOT_RATIO_VS_GEOM_AVG_CMD = "splotratiovsgavg";
	static final String VIRTUAL_ARRAY_IMAGE_CMD = "varray";
	static final String ACTUAL_ARRAY_IMAGE_CMD = "actualarrayimage";
	/**
	 * Every file export command below is built on this prefix, so changing it changes all five
	 * command strings at once.
	 */
	static final String FILE_EXPORT_CMDS_PREFIX = "fileexport:";
	static final String EXPORT_DATA_FILE_CMD = FILE_EXPORT_CMDS_PREFIX + "datafile";
	static final String EXPORT_CELL_FILE_CMD = FILE_EXPORT_CMDS_PREFIX + "cellfile";
	static final String EXPORT_IMAGE_FILE_CMD = FILE_EXPORT_CMDS_PREFIX + "imagefile";
	static final String EXPORT_SETTINGS_FILE_CMD = FILE_EXPORT_CMDS_PREFIX + "settingsfile";
	static final String EXPORT_AS_MEV_CMD = FILE_EXPORT_CMDS_PREFIX + "asmev";
	static final String CONVERT_CEL_TO_PROBESET_CMD = "Convert Affy CEL files to probe sets";
	static final String QUALITY_CONTROL_CMD = "qc";
	static final String QUALITY_FILTERING_CMD = "qf";
	static final String CREATE_GENELIST_BY_DATA_FILTERING_CMD = "gl by data filtering";
	static final String NORMALIZE_CMD = "normalize";
	static final String RANK_INTENSITY_PLOT_CMD = "riplot";
	public static final String SELECT_RAW_DATASETS_CMD = "raw";
	public static final String SELECT_NORMALIZED_DATASETS_CMD = "normalized";
	public static final String SELECT_ANY_DATASETS_CMD = "any";
	static final String SHOW_POSSIBLE_FLIPDYE_PAIRS_CMD = "showpossibleflipdyepairs";
	// Show hybridizations spreadsheet
	static final String SHOW_HYBRIDIZATIONS_SPREADSHEET_CMD = "show hybs spreadsheet";
	// Show cross dataset scatterplot
	static final String CROSS_DATASET_SCATTERPLOT_CMD = "crossdatasetsplot";
	static final String STORE_STATE_CMD = "storetreestate";
	static final String EDIT_DATA_DESCR_CMD = "editdatadescr";
	static final String COPY_RAWDATA_CMD = "copyrawdata";
	static final String PASTE_RAWDATA_CMD = "pasterawdata";
	// Duplicate raw data
	static final String DUPLICATE_RAWDATA_CMD = "duplicaterawdata";
	static final String PVAL_PLOT_CMD = "pval plot";
	static final String TOXDATA_SIGTEST_CMD = "toxdata sig test";
	static final String TWOWAY_ANOVA_CMD = "Two-way ANOVA";
	static final String SAMTOXDATA_SIGTEST_CMD = "toxdata sig SAMtest";
	static final String RINTERFACE_CMD = "R interface";
	static final String TTEST_CUSTOM_SOURCE_OPTS_CMD = "ttest custom source opts";
	static final String ANOVA_CUSTOM_SOURCE_OPTS_CMD = "anova custom source opts";
	// Configure database tree panel options 
	static final String TREE_OPTIONS_DIALOG_CMD = "tree options";
	// Batch import cmd name (import selected raw files)
	static final String BATCH_IMPORT_CMD = "batch import";
	// Import selected data files into the selected experiment
	static final String BATCH_IMPORT_SEL_EXP_CMD = "batch import with selected exp";
	// Import selected data files under the selected group
	static final String BATCH_IMPORT_SEL_GRP_CMD = "batch import with selected grp";
	static final String ANAL_SEL_EXP_CMD = "import analysis results";
	// Match gene IDs between datasets
	static final String GENE_MATCHING_EXPORT_CMD = "match geneids between datasets";
	static final String RELOAD_CMD = "Reload";
	static final String FFIMPORTER_CMD = "ffimporter";
	static final String FFIMPORTER_USERGRP_CMD = "ffimporter_usrgrp";
	static final String FFIMPORTER_SEL_USERGRP_EXP_CMD = "ffimporter_usrgrp_exp";

	static final String UPDATE_ARRAYTYPE_CMD = "update arraytype";
	static final String UPDATE_SPOT_REFSEQ_CMD = "update spot_refseq for arraytype";
	static final String UPDATE_AFFY_ARRAYTYPE_CMD = "update affy arraytype";
	static final String DELETE_ARRAYTYPE_CMD = "delete arraytype";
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

	static final String SIGGENELIST_NODE_NAME = "Gene Lists";

	static final String SPLIT_FILE_CMD = "split file";
	
	// Combine multiple files into a new file
	static final String COMBINE_FILES_CMD = "combine files";
	
	// Create unique ID list
	static final String UNIQUE_ID_CMD = "get unique id list";	

	static final String FLAG_CONVERTER_CMD = "flag converter";
	
	//Export MS data
	static final String EXPORT_MS_DATA_TO_HCA = "exportmsdatatohca";
	static final String EXPORT_MS_DATA_TO_PCA = "exportmsdatatopca";
	static final String EXPORT_MS_DATA_TO_KMEANS = "exportmsdatatokmeans";
	static final String EXPORT_MS_DATA_TO_SVM = "exportmsdatatosvm";
	
	//Export NMR data
	static final String EXPORT_NMR_DATA_TO_HCA = "exportnmrdatatohca";
	static final String EXPORT_NMR_DATA_TO_PCA = "exportnmrdatatopca";
	static final String EXPORT_NMR_DATA_TO_KMEANS = "exportnmrdatatokmeans";
	static final String EXPORT_NMR_DATA_TO_SVM = "exportnmrdatatosvm";
	static final String NMR_METAB_DATA_TO_PATHWAY = "metabtopathway";
	static final String NMR_METAB_DATA_TO_TOXLIB = "metabtotoxlib";

	/**
	 * The display and ordering settings are fixed here, before loadFromDatabase, so the first
	 * build of the nodes already uses them.
	 */
	public DatabaseContentsTree()
	{
		super(); 
		setCellRenderer(createCellRenderer());
		// With the root hidden, its children appear as the top level of the tree.
		setRootVisible(false);
		setSelectionModel(new DatabaseContentsTreeSelectionModel());
		
		// Swing shows per-node tooltips from the cell renderer only when the tree is registered
		// with the shared ToolTipManager. Without this, no node tooltips appear.
		ToolTipManager.sharedInstance().registerComponent(this);
		
		addMouseListener(this);
		addMouseMotionListener(this);
		
		// The Delete key fires DELETE_CMD at this tree's own actionPerformed whenever the tree or
		// any component inside it has focus, not only when the tree itself is focused.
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
		orderHybsByName = true;
		
		refreshBtn = new JButton("", ImageIcons.getRefreshIcon());
		// The only margin is 5 pixels on the right, which keeps the icon button compact.
		refreshBtn.setMargin(new Insets(0, 0, 0, 5));
		refreshBtn.setToolTipText("Reload this tree from the database, e.g. if someone has granted you new permissions.");
		// The refresh button sends RELOAD_CMD to this tree's actionPerformed, the same path as
		// other tree commands.
		refreshBtn.setActionCommand(RELOAD_CMD);
		refreshBtn.addActionListener(this);
		// While the button is disabled, it shows the loading image in place of the refresh icon.
		refreshBtn.setDisabledIcon(TableEdit.loadIcon("loading.gif"));
		
		// The tree must be built before the saved state is restored or the root is expanded.
		// databaseTreeNode must be non-null after this call, because the read-only branch builds a
		// path from it.
		loadFromDatabase();
		
		// Restore persisted tree state only if user is not read only
		if(!ArrayTrackDesk.getSharedInstance().isReadOnlyUser())
			restoreTreeStateFromDatabaseAsync();
		else {
			// Otherwise just expand the root node
			TreePath root_path = new TreePath(databaseTreeNode.getPath());
			expandTreeNodes(root_path, true, false, false);
		}
	}

}
