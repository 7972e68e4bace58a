/*
 * Builds and runs a Swing tree of the SNP study database. Below a "Database Contents" node sit
 * owners, then their experiments; each experiment holds its SNP lists, grouped in folders, and a
 * "Study Dataset" node with one node per data type and an optional "Formatted" stage node beneath
 * it. loadFromDatabase rebuilds the whole model from two queries and re-applies the earlier
 * selection, expansion and scroll position around the rebuild. Double clicks open a list or an
 * experiment form, and right clicks open context menus chosen by the kinds of nodes selected.
 * Those menu items feed actionPerformed, which re-reads the selection and runs rename, delete,
 * preview, export and external analysis commands. Write privileges come from a map filled on a
 * background thread, so a menu built before that thread finishes treats the user as having no
 * write access.
 */
package NCTR.app.arraytrack.vs2.SNP;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTrackTableManager;
import NCTR.app.arraytrack.vs2.DatabaseContentsTree;
import NCTR.app.arraytrack.vs2.DatabaseDataSelections;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.NarrowDataExporter;
import NCTR.app.arraytrack.vs2.SNP.haploview.SaveSNPList;
import NCTR.app.arraytrack.vs2.SNPTrackDesk;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.importing.IntensityDataImporter;
import NCTR.database.Field;
import NCTR.database.TableEdit;
import NCTR.util.FileUtilities;
import NCTR.util.Func;
import NCTR.util.StringUtilities;
import NCTR.util.swing.CollapsablePanel;
import NCTR.util.swing.UniqueID;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EtchedBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The tree is its own listener for menu and button actions, mouse clicks, presses and drags, and
 * it supplies its own scroll increments through Scrollable.
 */
public class SNP_DatabaseContentsTree extends JTree implements ActionListener,
		MouseListener, MouseMotionListener, Scrollable {
	/**
	 * lastMouseClickTime holds the time of the previous click. mouseClicked updates it on every
	 * click and compares against it to tell double clicks from single clicks.
	 */
	long lastMouseClickTime, lastPressClickTime;
	DefaultTreeModel treeModel;
	/**
	 * This is the visible top node under the hidden root, and owner nodes hang directly below it.
	 * Saving and restoring state, selection searches and collapsing all start from it, so it is
	 * null until the first load has begun.
	 */
	DefaultMutableTreeNode databaseTreeNode;
	/**
	 * Experiment nodes in the order the query returned them. Each reload replaces the list, and
	 * promptSelectDataSets offers it as the choice of search scope.
	 */
	List<DatabaseItemTreeNode> expNodes; // List of
											// DatabaseItemTreeNode
											// objects
	String[] fileBrowsingDir;
	/**
	 * False while the model is being rebuilt or a stored state is being read back. It becomes true
	 * again only when loadFromDatabase succeeds or the restore thread ends.
	 */
	private boolean treeStateFullyLoaded;
	/**
	 * A background thread in loadUpdatableExpIdsAsync assigns this map, and it is null until that
	 * thread first succeeds. A write-privilege check passes only when every involved experiment id
	 * is among its values.
	 */
	Map<String, Long> updateableExpIdsByName; // String expname -> Long expid map
	/**
	 * Holds one entry for each SNP list met during the last load, across all experiments the query
	 * returned; each load starts it empty.
	 */
	List<SigGeneList> readableGeneLists; // SigGeneList objects
	/**
	 * The tree options dialog sets this flag and then triggers a reload.
	 */
	protected boolean orderExpsByName;
	/**
	 * loadFromDatabase disables this button, so it shows its disabled "loading" icon while the
	 * queries run, and re-enables it in its finally block.
	 */
	protected JButton refreshBtn;

	/**
	 * These are the action commands for menu items and buttons. actionPerformed mostly compares
	 * them with ==, which matches because every item is given one of these same constants, and
	 * equal string literals are interned. SIG_SNPLIST_NODE_NAME is both the label of each
	 * experiment's list container and the marker that showPopupMenuForSelections climbs up to.
	 */
	static final String BARCHART_CMD = "bar chart", DELETE_CMD = "delete",
			VIEW_DATA_AS_WIDE_SPREADSHEET_CMD = "widespreadsheet",
			EXPORT_DATA_WIDE_CMD = "exportwidespreadsheet",
			EXPORT_DATA_NARROW_CMD = "exportdatanarrowfmt",
			EDIT_DATA_DESCR_CMD = "editdatadescr",
			TREE_OPTIONS_DIALOG_CMD = "tree options",
			BATCH_IMPORT_CMD = "batch import",
			BATCH_IMPORT_SEL_EXP_CMD = "batch import with selected exp",
			BATCH_IMPORT_SEL_GRP_CMD = "batch import with selected grp",
			ANAL_SEL_EXP_CMD = "import analysis results",
            RELOAD_CMD = "Reload",
            FFIMPORTER_CMD = "ffimporter",
            CREATE_EXP_CMD = "create exp",
            SIG_SNPLIST_NODE_NAME = "SNP Lists",
            UNIQUE_ID_CMD = "get unique id list",
            ANALYSIS_BY_PLINK = "Analysis by PLINK",
            EXPORT_TO_PLINK = "Update export to PLINK",
            TEXT_PREVIEW = "Text Preview",
            EDIT_PRIVILEGES = "Edit Privileges";
    /**
     * The background thread started for the PLINK analysis command assigns this field.
     */
    protected SaveSNPList haploviewConn = null;

	/**
	 * Hiding the root makes "Database Contents" the top row. Registering with the tooltip manager
	 * is needed for any tooltip the renderer sets to appear. The refresh button is built before
	 * loadFromDatabase so that this first, synchronous load can disable it while it runs.
	 */
	public SNP_DatabaseContentsTree() {
		setCellRenderer(createCellRenderer());
		setRootVisible(false);

		setSelectionModel(new DatabaseContentsTreeSelectionModel());
		ToolTipManager.sharedInstance().registerComponent(this);
		addMouseListener(this);
		addMouseMotionListener(this);

		orderExpsByName = true;

		refreshBtn = new JButton("", ImageIcons.getRefreshIcon());
		refreshBtn.setMargin(new Insets(0, 0, 0, 5));
		refreshBtn
				.setToolTipText("Reload this tree from the database, e.g. if someone has granted you new permissions.");
		refreshBtn.setActionCommand(RELOAD_CMD);
		refreshBtn.addActionListener(this);
		refreshBtn.setDisabledIcon(TableEdit.loadIcon("loading.gif"));

        loadFromDatabase();
	}

	/**
	 * The first query groups SNP list names by experiment id text, then by folder name. The second
	 * walks experiments and their data rows, adding a node each time the owner, experiment or data
	 * type differs from the previous row. The earlier state is captured before any new node exists
	 * and re-applied once the new model is set. On an SQLException an error dialog appears, the
	 * old model stays in place and treeStateFullyLoaded stays false.
	 */
	public void loadFromDatabase() {
		if (refreshBtn != null)
			refreshBtn.setEnabled(false);
		// This runs alongside the queries below, so until its thread finishes,
		// updateableExpIdsByName may still hold the previous map or null.
		loadUpdatableExpIdsAsync();  // run asynchronously

		// The state must be read before databaseTreeNode is replaced, because it comes from the
		// current tree. On the very first load it returns null, since databaseTreeNode is still
		// unset.
		DatabaseContentsTree.TreeState prev_state = getTreeState();
		treeStateFullyLoaded = false;
		DefaultMutableTreeNode root_node = new DefaultMutableTreeNode("root");
		databaseTreeNode = new DefaultMutableTreeNode("Database Contents");
		root_node.add(databaseTreeNode);

		Statement stmt = null;
		try {
			// One statement serves both queries. The first result set is closed before the second
			// query runs on the same statement.
			stmt = (SNP_Utils.getNewConnection()).createStatement();
			stmt.setFetchSize(1000);
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);

			// List used by SigGeneLists tool
			readableGeneLists = new ArrayList<SigGeneList>();
            // our first query to add snp list names to tree
			String genelist_qry = "SELECT EXP_ID, LIST_NAME, GROUP_NAME FROM snptrack.SNP_LIST_SUMMARY order by EXP_ID";

			ArrayList genelist = null;

			TreeMap folder_snplist_map = null;

			Map snplist_map = new HashMap(100);

			ResultSet rs = stmt.executeQuery(genelist_qry);
			// Worked example: rows (7,"A",null), (7,"B","F1") and (7,"C","F1") give snplist_map
			// {"7" → {"F1" → [B, C], "ZZZZ" → [A]}}. Within one folder, names keep the order of
			// the rows, since the query sorts only by EXP_ID.
			while (rs.next()) {
				String expid = rs.getString(1);
				String gl_name = rs.getString(2);
				String grp_name = rs.getString(3);
				// The marker key is recognised later with equals("ZZZZ"), so a group whose stored
				// name is exactly that text is also shown without a folder.
				if (grp_name == null)
					grp_name = "ZZZZ"; // will sort to end of list of folders

				// ensure snplist_map has folder map for current exp.
				if (!snplist_map.containsKey(expid)) {
					folder_snplist_map = new TreeMap();
					snplist_map.put(expid, folder_snplist_map);
				}
				// Reading the map back in both cases keeps folder_snplist_map pointing at the
				// current experiment's map, not one made for an earlier row.
				folder_snplist_map = (TreeMap) snplist_map.get(expid);

				// Now ensure inner map contains entry for current folder name,
				// all lists belonging to this folder are listed in an ArrayList...
				if (!folder_snplist_map.containsKey(grp_name)) {
					// One list per folder name is created, the first time that folder appears for
					// this experiment.
					genelist = new ArrayList();
					folder_snplist_map.put(grp_name, genelist);
				}
				genelist = (ArrayList) folder_snplist_map.get(grp_name);

				genelist.add(gl_name);
			}
			rs.close();

			stmt.setFetchSize(1000);
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
            // Second query to get expids and associated data types and stages in order to add them to tree
			expNodes = new ArrayList();
			// Rows come sorted by owner, experiment and data type. The change detection below
			// depends on this: every owner's rows and every experiment's rows form one unbroken
			// run. Rows whose type equals SNP_Data_Types[3] are left out of the tree.
			String etree_qry = "SELECT e.EXP_ID, e.EXP_TITLE, e.EXP_DESC, e.EXP_DATE, e.OWNER_ID, "
					+ " d.DATA_TYPE, d.DATA_STAGE from snptrack.SNPEXP e, snptrack.SNPEXP_DATA d where e.EXP_ID = d.EXP_ID "
					+ " and d.DATA_TYPE != '"
					+ Utils
							.escapeQuotes(SNP_InputForm.SNP_Data_Types[3])
					+ "'" + " order by e.OWNER_ID, e.EXP_ID, d.DATA_TYPE";

			String last_owner = null;
			// These hold the previous row's values, and -1 or null means there is no previous row
			// yet.
			long last_exp_id = -1, last_hyb_id = -1, last_ard_id = -1;

			DatabaseItemTreeNode owner_tree_node = null, exp_tree_node = null, gl_tree_node = null, hyb_tree_node = null, ard_tree_node = null;

			// Stays 0, so every node built in this loop is given category 0.
			int data_category = 0;

			rs = stmt.executeQuery(etree_qry);
			while (rs.next()) {
				int cnum = 1;
				long exp_id = rs.getLong(cnum++);
				String exp_title = rs.getString(cnum++);
				cnum++; // EXP_DESC is not used
				cnum++; // EXP_DATE is not used
				String exp_owner = rs.getString(cnum++);
				String raw_data_descr = rs.getString(cnum++);
				long ard_id = -1;
				// ard_id becomes the index of the matching entry in SNP_Data_Types, compared
				// without regard to case, and -1 when nothing matches. For example, a type text
				// equal to entry 2 gives ard_id 2. TEXT_PREVIEW later uses that index to recover
				// the type name.
				for (int k = 0; k < SNP_InputForm.SNP_Data_Types.length; k++) {
					if (raw_data_descr
							.equalsIgnoreCase(SNP_InputForm.SNP_Data_Types[k])) {
						ard_id = k;
					}
				}
				// a "Formatted" data stage gets its own node below the data type node
				String norm_descr = rs.getString(cnum++);
				long norm_id  = -1;
				// Only the "Formatted" stage gets norm_id 2. Any other stage keeps -1 and adds no
				// child node, so the data-type node itself stands for that row; text preview
				// treats it as the "Original" stage.
				if (norm_descr.equalsIgnoreCase("Formatted")) {
				    norm_id = 2;
				} else {
					norm_id = -1;
				}

				// Data returned in query goes by owner, so a new owner node
				// is only needed when the owner changes
				if (last_owner == null || !last_owner.equals(exp_owner)) {

					// Owner nodes carry only the owner name and exp id -1. That -1 is how
					// expandTreeNodes, handleDatabaseItemDoubleClick and the popup menu tell owner
					// nodes from experiment nodes.
					owner_tree_node = new DatabaseItemTreeNode(this, exp_owner,
							exp_owner, null, -1, null, null, -1, null, -1,
							null, null, null, null, null, -1, null, null, -1, null,
							-1, false, -1, null, -1, null, -1, null, null, null,
							null, -1, null, -1, null, null, null, null);
					databaseTreeNode.add(owner_tree_node);
				}

				// SNP lists are attached only inside this block, when an experiment id first
				// appears. So each experiment's lists are added once, however many data rows
				// follow.
				if (exp_id != last_exp_id) {
					exp_tree_node = new DatabaseItemTreeNode(this, exp_title,
							exp_owner, exp_title, exp_id, null, null, -1, null,
							-1, null, null, null, null, null, -1, null, null,
							-1, null, -1, false, -1, null, -1, null, -1, null,
							null, null, null, -1, null, -1, null, null, null,
							null);

					expNodes.add(exp_tree_node);
					owner_tree_node.add(exp_tree_node);
                   // add snp lists to tree from query above
					if (snplist_map.containsKey(String.valueOf(exp_id))) {
						// An experiment is not required to have snp lists...
						DefaultMutableTreeNode folder_tree_node = null;
						// The container node is made only for experiments that have at least one
						// list row. The lookup key must be the same text getString produced in the
						// first query; for example, exp id 7 looks up "7".
						DefaultMutableTreeNode gene_tree_node = new DefaultMutableTreeNode(
								SIG_SNPLIST_NODE_NAME);
						exp_tree_node.add(gene_tree_node);

						// This is the TreeMap built for the experiment, so its folder names come
						// out in String compareTo order.
						TreeMap folder_map = (TreeMap) snplist_map
								.get(String.valueOf(exp_id));
						// Each named folder gets a plain node under the container. Lists under the
						// marker key go straight into the container instead.
						for (Iterator it = (Iterator) folder_map.keySet()
								.iterator(); it.hasNext();) {
							String folder_name = (String) it.next();

							// "ZZZZ" stands for 'no name', we handle this
							// specially by NOT having a folder
							if (!folder_name.equals("ZZZZ")) {
								folder_tree_node = new DefaultMutableTreeNode(
										folder_name);
								gene_tree_node.add(folder_tree_node);
							}
							ArrayList gl = (ArrayList) folder_map
									.get(folder_name);
							for (int i = 0; i < gl.size(); i++) {

								String glist_name = (String) gl.get(i);
								// List nodes carry the list name. A non-null list name is what
								// marks a node as a list to the popup, double-click and expansion
								// code.
								gl_tree_node = new DatabaseItemTreeNode(this,
										glist_name, exp_owner, exp_title,
										exp_id, glist_name, null, -1, null, -1,
										null, null, null, null, null, -1, null,
										null, -1, null, -1, false, -1, null, -1,
										null, -1, null, null, null, null, -1,
										null, -1, null, null, null, null);

								if (folder_name.equals("ZZZZ"))
									// special case, no folder
									gene_tree_node.add(gl_tree_node);
								else
									folder_tree_node.add(gl_tree_node);

								// The same list is also recorded in readableGeneLists, so that
								// collection matches the list nodes built in this load.
								readableGeneLists.add(new SigGeneList(exp_id,
										exp_title, glist_name));
							} // end of snp list name loop
						} // end of folder name loop
					} // end of snplist_map.contains... if-body
				} // end of exp_id-change if-body

				// The "Study Dataset" node reuses the experiment id as its hyb id, so it is
				// rebuilt whenever the experiment changes.
				long hyb_id;
				hyb_id = exp_id; // the dataset node is linked to the exp

				if (hyb_id != last_hyb_id) {
					if (hyb_id == -1) {
						hyb_tree_node = null;
					} else {

						hyb_tree_node = new DatabaseItemTreeNode(this,
								"Study Dataset", exp_owner, exp_title, exp_id,
								null, "",
								hyb_id, null, -1, null, null, null, null, null,
								-1, null, null, -1, null, -1, false,
								data_category, null, -1, null, -1, null, null,
								null, null, -1, null, -1, null, null, null,
								null);
						exp_tree_node.add(hyb_tree_node);
					}
				}

				// A new type node is made only when the type index differs from the previous
				// row's. It goes under the current Study Dataset node and is labelled with the
				// type text, or "no-name" when that text is null.
				if (ard_id != last_ard_id) {
					if (ard_id == -1) {
						ard_tree_node = null;
					} else {
						String ard_descr_or_noname = raw_data_descr != null ? raw_data_descr
								: "no-name";
						// The type text and ard_id stored here are read back by the selection code
						// and TEXT_PREVIEW to rebuild the query for the data.
						ard_tree_node = new DatabaseItemTreeNode(this,
								ard_descr_or_noname, exp_owner, exp_title,
								exp_id, null, "", hyb_id, null, -1, null,
								null, null, null, null, -1, raw_data_descr,
								null, ard_id, null, -1, false, data_category,
								null, -1, null, -1, null, null, null, null, -1,
								null, -1, null, null, null, null);

						hyb_tree_node.add(ard_tree_node);
					}

				}

				// The Formatted node carries both ard_id and norm_id 2. Selection code therefore
				// treats it as a data node and can tell its stage from its norm id.
				if (norm_id != -1) {
					DatabaseItemTreeNode norm_node = new DatabaseItemTreeNode(
							this, norm_descr, exp_owner, exp_title, exp_id,
							null, "", hyb_id, null, -1, null, null, null, null,
							null, -1, raw_data_descr, null, ard_id, norm_descr,
							norm_id, false, data_category, null, -1, null, -1,
							null, null, null, null, -1, null, -1, null, null,
							null, null);

					ard_tree_node.add(norm_node);
				}

				last_owner = exp_owner;
				last_exp_id = exp_id;
				last_hyb_id = hyb_id;
				last_ard_id = ard_id;
			}
			rs.close();

			// The model is swapped in only after both queries have finished, so a failure part way
			// through leaves the tree as it was.
			treeModel = new DefaultTreeModel(root_node);
			setModel(treeModel);

			// With no saved state, only the database node is opened, which shows the owner nodes.
			if (prev_state != null) {
				setTreeState(prev_state);
			} else {
				TreePath root_path = new TreePath(databaseTreeNode.getPath());
				expandPath(root_path);
			}

			// Reached only on success, so callers polling getTreeStateWasFullyLoaded see true only
			// once the new model and its state are in place.
			treeStateFullyLoaded = true;
		} catch (SQLException se) {
			// The dialog below is shown on the calling thread. It reports the error and leaves the
			// previous model in the tree.
			se.printStackTrace();
			JOptionPane.showMessageDialog(
					ArrayTrackDesk.getSharedInstance(),
					"Error when trying to load the database contents tree:\n"
							+ se.getMessage(),
					"Couldn't Load Database Contents Tree",
					JOptionPane.ERROR_MESSAGE);

		} finally {
			// The button is re-enabled whether the load worked or not. Closing the statement also
			// closes its result sets.
			if (refreshBtn != null)
				refreshBtn.setEnabled(true);
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * Writes each "Formatted" data row of one experiment to disk, next to filename, with an
	 * extension chosen by the row's data type. Any exception ends the loop quietly: files already
	 * written stay, and the caller gets no error.
	 */
	private void exportFileToPlink(long expid, String filename) {
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		File fos = null;

		Blob dataBlob = null;

		try {
            
			conn = SNP_Utils.getNewConnection();
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			String query = "SELECT e.EXP_ID, e.DATA_STAGE, e.DATA_TYPE, e.DATA "
					+ "from snptrack.SNPEXP_DATA e where e.EXP_ID = "
					+ expid
					+ " AND e.DATA_STAGE='"
					+ Utils.escapeQuotes("Formatted")
					+ "'";

			rs = stmt.executeQuery(query);
			while (rs.next()) {

				// Extensions follow the order of SNP_Data_Types: index 0 gives ".map", 1 gives
				// ".phe" and 2 gives ".ped". Any other type gets no extension.
				String type = rs.getString(3);
				String fileExt = "";
				if (type
						.equalsIgnoreCase(SNP_InputForm.SNP_Data_Types[0]))
					fileExt = ".map";
				else if (type
						.equalsIgnoreCase(SNP_InputForm.SNP_Data_Types[1]))
					fileExt = ".phe";
				else if (type
						.equalsIgnoreCase(SNP_InputForm.SNP_Data_Types[2]))
					fileExt = ".ped";

				// Example: filename "/data/Study1" and a row whose type matches SNP_Data_Types[2]
				// give "/data/Study1.ped". Two rows of the same type write the same path, and the
				// later one wins.
				fos = new File(filename + fileExt);
				dataBlob = rs.getBlob(4);
				
				// The writer is chosen by SNP_Utils.compressData, the same flag textPreviewData
				// uses to decide whether the stored bytes form a zip stream.
				if (SNP_Utils.compressData)
					FileUtilities.writeBlobToFile(dataBlob, fos, false);
				else
					FileUtilities.writeBlobToFileNoZip(dataBlob, fos, false);
			}

			rs.close();
			stmt.close();
			conn.close();
			
		} catch (Exception e) {
			// Only the connection is closed here. No message is shown, so the caller's "Finished
			// exporting" dialog appears even after a failure.
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e1) {
					/* ignore */}
			}
		}
	}

	/**
	 * Shows the stored file for one experiment, type and stage in a preview frame. It needs write
	 * rights on the experiment, not just read rights, and any exception after the permission check
	 * is swallowed without a message.
	 */
	private void textPreviewData(long expid, String type, String stage) {
		
		if (!Permission.CheckPermission(
				new Permission(expid, SNPTrackDesk.getSharedInstance_2(
						).getUser().getUserNameUpper(),
						Rights.W.toString()),
				"Sorry, permission denied for display data file."))
			return;

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = SNP_Utils.getNewConnection();
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			String query = "SELECT e.EXP_ID, e.DATA_STAGE, e.DATA_TYPE, e.DATA "
					+ "from snptrack.SNPEXP_DATA e where e.EXP_ID = "
					+ expid + 
					" and e.DATA_TYPE = '" + Utils.escapeQuotes(type) + "'"
					+ " and e.DATA_STAGE = '" + Utils.escapeQuotes(stage) 
					+ "'";

			rs = stmt.executeQuery(query);
			// Only the first matching row is shown, even if the query returns more than one.
			if (rs.next()) {

				InputStream data_in;
				// When compressData is set, the stored bytes are read as a zip stream.
				// getNextEntry moves the stream to the data of the first entry before it is handed
				// to the preview.
				if (SNP_Utils.compressData) {
					data_in = new ZipInputStream(rs.getBinaryStream(4));
					((ZipInputStream) data_in).getNextEntry();
				}
				else
					data_in = rs.getBinaryStream(4);

				String title = "";
				// The title depends on the type index. The frame's last argument is true only for
				// SNP_Data_Types[2], which matches the "Truncated" wording in that title.
				if (type.equalsIgnoreCase(SNP_InputForm.SNP_Data_Types[2]))
					title = "Truncated Preview of "+stage+" Genotype Data File";
				else if (type.equalsIgnoreCase(SNP_InputForm.SNP_Data_Types[0]))
					title = "Preview of "+stage+" SNP Panel Data File";
				else 
					title = "Preview of "+stage+" Phenotype Data File";	

				TextPreviewInternalFrame tpif = new TextPreviewInternalFrame(
						ArrayTrackDesk.getSharedInstance().getDesktopPane(),
						"Text Preview",
						title,
						type.equalsIgnoreCase(SNP_InputForm.SNP_Data_Types[2]));
				// The stream is closed right after loadFile returns, so the preview must have read
				// what it needs by then.
				tpif.loadFile(data_in);
				System.out.println("done loading binary stream");

				data_in.close();
			}
			rs.close();
			conn.close();
		} catch (Exception e) {
		}
	}

	public List<SigGeneList> getReadableGeneLists() {
		return readableGeneLists;
	}

	public Map<String, Long> getUpdateableExpIdsByName() {
		return updateableExpIdsByName; // may be null if not loaded from
										// database completely yet
	}

	/**
	 * Each call starts a new thread. The map is replaced only when its query succeeds; on an
	 * SQLException the old value is kept and the error is printed.
	 */
	protected void loadUpdatableExpIdsAsync() {
		new Thread() {
			public void run() {
				try {
					updateableExpIdsByName = new SNP_Experiment(ArrayTrackDesk.getSharedInstance())
							.loadUpdateableExpIdsByName();
				} catch (SQLException se) {
					System.err
							.println("Error loading updatable exps: " + se.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Records the selected nodes, every node on an expanded path below the database node, and the
	 * viewport's scroll position. Before any load, databaseTreeNode is null and this returns null,
	 * which loadFromDatabase takes as "no earlier state".
	 */
	protected DatabaseContentsTree.TreeState getTreeState() {
		Set sel_nodes = null, exp_nodes = null;
		Point scroll_pos = null;
		if (databaseTreeNode != null) {
			// A scroll position is recorded only when the tree sits directly in a viewport, such
			// as inside a JScrollPane.
			if (getParent() instanceof JViewport) {
				JViewport vp = (JViewport) getParent();
				scroll_pos = vp.getViewPosition();
			}
			try {
				TreePath[] old_sel_paths = getSelectionPaths();
				if (old_sel_paths != null) {
					sel_nodes = new HashSet();
					// Only the last node of each selected path is kept; setTreeState finds the
					// paths again by walking the tree.
					for (int ix = 0; ix < old_sel_paths.length; ++ix) {
						TreeNode sel_leaf_node = (TreeNode) old_sel_paths[ix]
								.getLastPathComponent();
						sel_nodes.add(sel_leaf_node);
					}
				}

				// Only paths below the database node are gathered, so the database node's own
				// expansion is not recorded.
				Enumeration exp_paths_enum = getExpandedDescendants(new TreePath(
						databaseTreeNode.getPath()));
				if (exp_paths_enum != null) {
					// The set is created only when at least one path is expanded. If nothing is
					// open, exp_nodes stays null, and setTreeState then falls back to its default
					// expansion.
					if (exp_paths_enum.hasMoreElements())
						exp_nodes = new HashSet();

					while (exp_paths_enum.hasMoreElements()) {
						TreePath exp_path = (TreePath) exp_paths_enum
								.nextElement();
						Object nodes[] = exp_path.getPath();

						// every node along an expanded path is recorded
						for (int ix = 0; ix < nodes.length; ++ix) {
							exp_nodes.add(nodes[ix]);
						}
					}
				}
			} catch (Throwable t) {
				System.err
						.println("Couldn't get selection/expansion status of database contents tree: "
								+ t);
				t.printStackTrace();

				// If reading the state fails, both sets are dropped, but the scroll position
				// already read is still returned.
				sel_nodes = null;
				exp_nodes = null;
			}

			DatabaseContentsTree.TreeState tree_state = new DatabaseContentsTree.TreeState();
			tree_state.selectedNodes = sel_nodes;
			tree_state.expandedNodes = exp_nodes;
			tree_state.scrollPos = scroll_pos;
			return tree_state;
		}
		// Returned only while no tree has been built yet.
		return null;
	}

	/**
	 * Re-applies a state captured by getTreeState. Old nodes are matched to new ones through
	 * Set.contains, so a match depends on how the tree node classes define equality. A null state
	 * expands the owner level.
	 */
	protected void setTreeState(DatabaseContentsTree.TreeState state) {
		Set sel_nodes = state != null ? state.selectedNodes : null, exp_nodes = state != null ? state.expandedNodes
				: null;
		Point scroll_pos = state != null ? state.scrollPos : null;

		// databaseTreeNode must already be set, so this is only called after a model exists.
		TreePath root_path = new TreePath(databaseTreeNode.getPath());
		if (exp_nodes != null) {
			expandTreeNodes(root_path, false, false, false); // collapse
																// everything,
																// then re-apply
																// former
																// expansions
			expandTheseTreeNodes(exp_nodes, new TreePath(databaseTreeNode
					.getPath()));
		} else {
			// Example: with expand_exps false, recursion enters only item nodes with exp id -1,
			// the owners. Owners therefore open while their experiments stay closed.
			expandTreeNodes(new TreePath(((TreeNode) getModel().getRoot())),
					true, false, false);
		}

		// A null selection set leaves the current selection untouched. Otherwise matched paths are
		// added to whatever is selected already.
		if (sel_nodes != null) {
			selectTheseTreeNodes(sel_nodes, new TreePath(databaseTreeNode
					.getPath())); // this selects the NEW occurrences of
									// formerly selected nodes
		}

		// Both conditions must hold: a position was saved, and the tree is still inside a
		// viewport.
		if (scroll_pos != null) {
			if (getParent() instanceof JViewport) {
				setSize(getPreferredSize()); // can only set position after
												// resizing
				JViewport vp = (JViewport) getParent();
				vp.setViewPosition(scroll_pos);
			}
		}
	}

	/**
	 * Reads the user's stored tree state on a new thread and applies it on the event thread. While
	 * the thread runs, treeStateFullyLoaded is false.
	 */
	protected void restoreTreeStateFromDatabaseAsync() {
		treeStateFullyLoaded = false;

		new Thread() {
			public void run() {
				Connection conn = null;
				Statement stmt = null;
				try {
					conn = ArrayTrackDesk.getSharedInstance()
							.getNewConnection();
					stmt = conn.createStatement();
					// The user id is taken in upper case and passed through escapeQuotes before
					// being placed in the query text.
					ResultSet rs = stmt
							.executeQuery("SELECT tree_state FROM User_Prefs WHERE userid = '"
									+ Utils.escapeQuotes(ArrayTrackDesk
											.getSharedInstance()
											.getUserNameUpper()) + "'");
					// Only one row is read. If the user has no row, or the blob is null, the tree
					// is left unchanged.
					if (rs.next()) {
						Blob blob = rs.getBlob(1);
						if (blob != null) {
							ZipInputStream is = new ZipInputStream(blob
									.getBinaryStream());
							is.getNextEntry(); // positions the stream at the
												// stored entry
							ObjectInputStream ois = new ObjectInputStream(is) {
								protected Class<?> resolveClass(ObjectStreamClass desc)
										throws IOException, ClassNotFoundException {
									if (!isTreeStateClassName(desc.getName()))
										throw new InvalidClassException(desc.getName(),
												"class not allowed in stored tree state");
									return super.resolveClass(desc);
								}

								protected Class<?> resolveProxyClass(String[] interfaces)
										throws IOException, ClassNotFoundException {
									for (String iface : interfaces) {
										if (!isTreeStateClassName(iface))
											throw new InvalidClassException(iface,
													"class not allowed in stored tree state");
									}
									return super.resolveProxyClass(interfaces);
								}
							};
							final DatabaseContentsTree.TreeState ts = (DatabaseContentsTree.TreeState) ois.readObject();
                            // The state is applied on the event thread because it changes the
                            // selection, the expansion and the viewport.
                            SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									setTreeState(ts);
								}
							});
						}
					}
				} catch (Throwable t) {
					System.err
							.println("Error trying to restore tree state from database: "
									+ t.getMessage());
				}  finally {
					try {
						if (stmt != null)
							stmt.close();
						if (conn != null)
							conn.close();
					} catch (Exception e) {
						System.err.println(e);
					}
					// This is set true even when nothing was stored or reading failed. It marks
					// the end of the attempt, not its success.
					treeStateFullyLoaded = true;
				}
			}
		}.start();
	}

	public void storeTreeStateToDatabase() throws SQLException, IOException {
	}

	/**
	 * Accepts a class name when it begins with "java.", "javax." or "NCTR.". Leading '['
	 * characters are removed first, so "[[Ljava.lang.String;" becomes "java.lang.String;" and is
	 * accepted. A primitive array such as "[I" has no 'L' after the brackets and is accepted at
	 * once.
	 */
	private static boolean isTreeStateClassName(String name) {
		int ix = 0;
		while (ix < name.length() && name.charAt(ix) == '[')
			++ix;
		if (ix > 0) {
			if (ix < name.length() && name.charAt(ix) == 'L')
				name = name.substring(ix + 1);
			else
				return true; // array of primitives
		}
		return name.startsWith("java.") || name.startsWith("javax.")
				|| name.startsWith("NCTR.");
	}

	public boolean getTreeStateWasFullyLoaded() {
		return treeStateFullyLoaded;
	}

	/**
	 * The refresh button is the one instance held in the field. A Swing component has only one
	 * parent, so it ends up in whichever toolbar was built last. The "New Exp" button sends
	 * CREATE_EXP_CMD to actionPerformed.
	 */
	public JToolBar getToolBar() {
		JToolBar tb = new JToolBar();
		tb.add(refreshBtn);
		JButton new_exp_btn = new JButton("New Exp", ImageIcons.getCreateNewDocumentIcon());
		new_exp_btn.setMargin(new Insets(0, 0, 0, 5));
		new_exp_btn.setActionCommand(CREATE_EXP_CMD);
		new_exp_btn.addActionListener(this);
		tb.add(new_exp_btn);
        tb.revalidate();
		tb.repaint();
		// A zero minimum size lets a containing layout shrink the toolbar fully.
		tb.setMinimumSize(new Dimension(0, 0));

		return tb;
	}

	/**
	 * Returns a renderer that starts from the default look for each cell and then swaps in icons
	 * by node kind.
	 */
	protected TreeCellRenderer createCellRenderer() {
		DefaultTreeCellRenderer cell_renderer = new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree tree,
					Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded,
						leaf, row, hasFocus);
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				// The database node always gets the database icon, whatever its expanded state.
				if (node == databaseTreeNode) {
					setIcon(ImageIcons.getDatabaseIcon());
				} else if (node instanceof DatabaseItemTreeNode) {
					DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode) node;
					Icon icon = db_item_node.getIcon();

					// When a node has no icon of its own, the default leaf or folder icon chosen
					// by super stays.
					if (icon != null) {
						setIcon(icon);
					}
				} else
					setToolTipText("");
				return this;
			}
		};
		return cell_renderer;
	}

	/**
	 * Opens what a double-clicked item node stands for. Owner nodes, which have exp id -1, and
	 * data-type or Formatted nodes, which carry a raw data id, do nothing.
	 */
	protected void handleDatabaseItemDoubleClick(
			DatabaseItemTreeNode db_item_node) {
		if (db_item_node.getExpId() != -1) {
			if (db_item_node.getArrayRawDataId() != -1) {
				return;
            }
                // A list node opens that list, but only after a read-permission check names the
                // list.
                if (db_item_node.getSNPListName() != null) {
                	SNP_List_Data sig = new SNP_List_Data();
                	
                	if (!Permission.CheckPermission(
        					new Permission(db_item_node.getExpId(), SNPTrackDesk.getSharedInstance_2(
        							).getUser().getUserNameUpper(), 
        							Rights.R.toString()),"Sorry, permission denied for display the SNP list: " + db_item_node.getSNPListName()))
        				return;
                	
					sig.displaySNPList(
							db_item_node.getExpId(),
							db_item_node.getSNPListName());
				}
                else {
				// Experiment and Study Dataset nodes open the input form. The splash window covers
				// the time the form takes to build and is closed before the experiment is loaded
				// into it.
				Window loading_splash_window = Utils
						.showModelessMessageWindow(
								ArrayTrackDesk.getSharedInstance()
										.getContentPane(),
								"Loading form...");
				 SNP_InputForm form = new SNP_InputForm(ArrayTrackDesk.getSharedInstance(), true);
				 
				loading_splash_window.dispose();
				long exp_id = db_item_node.getExpId();
				form.loadExp(exp_id);
				db_item_node.getHybName();
			}

		}
	}
	
	/**
	 * Fills and shows the menu for selected SNP lists. Every list action loops over all selected
	 * lists and checks permission for each one, skipping any that are refused so the others still
	 * go ahead. Open needs read rights; export, rename, delete and moving out of a folder need
	 * write rights.
	 */
	protected void handleSignificantGeneListPopup(final JPopupMenu popup_menu,
			final List<SigGeneList> snplist, final List<String> genelist_folders,
			int pos_x, int pos_y) {
		Utils.escapeQuotes(ArrayTrackDesk.getSharedInstance()
				.getUserNameUpper());
		JMenuItem view_mi = new JMenuItem("Open");
		JMenuItem export_mi = new JMenuItem("Export");
		JMenuItem saveAs_mi = new JMenuItem("Rename");
		JMenuItem delete_mi = new JMenuItem("Delete");
		JMenuItem folder_out_mi = new JMenuItem("Move Out Folder");
		JMenuItem copy_mi = new JMenuItem("Copy SNP List For Pasting Elsewhere");
		JMenu venn_menu = new JMenu("VennDiagram");
		JMenu venn_id_menu = new JMenu("By CommonID");
		JMenuItem venn_snpid_mi = new JMenuItem("SNP ID");
		 venn_snpid_mi.setActionCommand("SNP_ID");
		JMenuItem venn_locus_mi = new JMenuItem("Locus ID");
		 venn_locus_mi.setActionCommand("LOCUS_ID");
		JMenuItem venn_genename_mi = new JMenuItem("Gene Name");
		 venn_genename_mi.setActionCommand("GENE_NAME");
		JMenu venn_pathway_menu = new JMenu("By Pathway");
		JMenuItem venn_kegg_mi = new JMenuItem("By KEGG");
		 venn_kegg_mi.setActionCommand("By KEGG");
		JMenuItem venn_pathart_mi = new JMenuItem("By PATHART");
		 venn_pathart_mi.setActionCommand("By PATHART");
		venn_pathway_menu.add(venn_kegg_mi);
		venn_pathway_menu.add(venn_pathart_mi);
		JMenuItem venn_go_mi = new JMenuItem("By GeneOntology");
		 venn_go_mi.setActionCommand("By GeneOntology");
		 
		 venn_id_menu.add(venn_snpid_mi);
		 venn_id_menu.add(venn_locus_mi);
		 venn_id_menu.add(venn_genename_mi);
			
		 venn_menu.add(venn_id_menu);
		 venn_menu.add(venn_pathway_menu);
		 venn_menu.add(venn_go_mi);
		
		popup_menu.add(view_mi);
		popup_menu.add(export_mi);
		  
		//view file
		final SNP_List_Data sgi = new SNP_List_Data();
		
		popup_menu.add(saveAs_mi);
		popup_menu.add(delete_mi);
		popup_menu.add(folder_out_mi);
		popup_menu.add(copy_mi);
		// The Venn diagram menu is offered only when exactly two or three lists are selected.
		if (snplist.size() == 2 || snplist.size() == 3)
			popup_menu.add(venn_menu);
	
		// The menu is shown before the listeners below are attached. That is fine, since an item
		// can only be chosen after this method returns.
		popup_menu.show(this, pos_x, pos_y);
		view_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The SNP_List_Data instance made above is shared by Open and the Venn listeners.
				for (SigGeneList gl : snplist)
				{
					
					if (!Permission.CheckPermission(
							new Permission( (gl.expId()), SNPTrackDesk.getSharedInstance_2(
									).getUser().getUserNameUpper(), 
									Rights.R.toString()),"Sorry, permission denied for display the SNPList:" + gl.name()))
						continue;
						
					
					sgi.displaySNPList(gl.expId(), gl.name());
				
				}
			}
		});
		export_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				for (SigGeneList gl : snplist)
				{
					if (!Permission.CheckPermission(
							new Permission( (gl.expId()), SNPTrackDesk.getSharedInstance_2(
									).getUser().getUserNameUpper(), 
									Rights.W.toString()),"Sorry, permission denied for exporting the SNPList:" + gl.name()))
						continue;
					SNP_List_Data.userExport(gl.expId(), gl.name());
				}
			}
		});
		saveAs_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				for (SigGeneList gl : snplist) {
					
					if (!Permission.CheckPermission(new Permission(
							(gl.expId()), SNPTrackDesk.getSharedInstance_2()
									.getUser().getUserNameUpper(),
							Rights.W.toString()),
							"Sorry, permission denied for renaming the SNPList:"
									+ gl.name()))
						continue;
					
					// A dialog is shown for each permitted list, seeded with its current name.
					String new_name = JOptionPane.showInputDialog(
							ArrayTrackDesk.getSharedInstance(),
							"New SNP list name: ", gl.name());
					// Cancelling, or entering only spaces, leaves that list as it is.
					if (new_name != null && new_name.trim().length() > 0)
						SNP_List_Data.userSaveAsNewList(gl.expId(), gl.name(),
								new_name, "rename snplist");
				}
			}
		});
		delete_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				
				for (SigGeneList gl : snplist)
				{
					if (!Permission.CheckPermission(
							new Permission( (gl.expId()), SNPTrackDesk.getSharedInstance_2(
									).getUser().getUserNameUpper(), 
									Rights.W.toString()),"Sorry, permission denied for deleting the SNP list: " + gl.name()))
						continue;
				
					// Each permitted list is confirmed on its own, so deleting three lists asks
					// three times.
					int answer = JOptionPane
							.showConfirmDialog(
									ArrayTrackDesk.getSharedInstance(),
									"Delete the SNP list [" + gl.name()
											+ "] from the database permantly?",
									"SNP List Deletion Confirmation",
									JOptionPane.YES_NO_OPTION);
					if (answer == JOptionPane.YES_OPTION)
						SNP_List_Data.userDelete(gl.expId(), gl.name());
				}
			}
		});
		copy_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The whole selection is kept on the desk. A later click on a folder node in
				// mouseClicked can paste it into another experiment.
				if (snplist.size() > 0)
					ArrayTrackDesk.getSharedInstance().setSigGeneListToCopy(
							snplist);
				else
					JOptionPane
							.showMessageDialog(
									ArrayTrackDesk.getSharedInstance(),
									"First choose one or more genelist in the tree on the left!",
									"Choose Gene List Data",
									JOptionPane.INFORMATION_MESSAGE);
			}
		});
		// Sends an empty folder name for each list the user may write to. A refused list shows
		// this code's own dialog instead of a message passed to CheckPermission.
		folder_out_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				for (SigGeneList gl : snplist)
				{
					if (!Permission.CheckPermission(
							new Permission( (gl.expId()), SNPTrackDesk.getSharedInstance_2(
							).getUser().getUserNameUpper(), 
							Rights.W.toString())))
				{
					JOptionPane
					.showMessageDialog(
							ArrayTrackDesk.getSharedInstance()
									.getContentPane(),
							"You don't have authority to move with this experiment.\n"
									+ "You must ask the experiment owner to be able to change the permissions.",
							"No authority", JOptionPane.ERROR_MESSAGE);
					continue;
				}
					SNP_List_Data.userMoveToFolder(gl.expId(), gl.name(),
							"");
				}
			
			}
		});
		
		// One listener serves every Venn item. The item's action command, such as "SNP_ID", tells
		// displayVennDiagram which comparison to draw.
		ActionListener venn_action = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				sgi.displayVennDiagram(ae.getActionCommand(), snplist);
			}
		};
		venn_snpid_mi.addActionListener(venn_action);
		venn_locus_mi.addActionListener(venn_action);
		venn_genename_mi.addActionListener(venn_action);
		venn_kegg_mi.addActionListener(venn_action);
		venn_pathart_mi.addActionListener(venn_action);
		venn_go_mi.addActionListener(venn_action);
		
		// only the venn diagram by SNP ID is enabled
		venn_locus_mi.setEnabled(false);
		venn_genename_mi.setEnabled(false);
		venn_pathway_menu.setEnabled(false);
		venn_go_mi.setEnabled(false);
	}
	
	/**
	 * Sorts each selected item node into exactly one list by its most specific id, then builds a
	 * menu from the mix. Selections without data nodes get experiment, list, dataset, renaming or
	 * owner menus plus expand/collapse. Selections with data nodes get rename and text preview. A
	 * tree options item is always added at the end.
	 */
	protected void showPopupMenuForSelections(int mouse_x, int mouse_y) {
		final TreePath[] sel_paths = getSelectionPaths();
		JPopupMenu popup_menu = new JPopupMenu();

		// This ends up holding the exp id of the last selected item node. The privileges editor
		// uses it, so with several experiments selected it follows the last one.
		long involved_exp_id = -1;
		if (sel_paths != null && sel_paths.length > 0) {
			
			List<String> sel_gl_folders = new ArrayList<String>();
			List<SigGeneList> sel_snplist_names = new ArrayList<SigGeneList>();
			
			List<Long> sel_ms_ids = new ArrayList<Long>();
			List<Long> sel_ms_data_ids = new ArrayList<Long>();
			List<Long> sel_nmr_ids = new ArrayList<Long>();
			List<Long> sel_nmr_data_ids = new ArrayList<Long>();
			List<String> sel_nmr_metab_data_names = new ArrayList<String>();

			List<Long> sel_ard_ids = new ArrayList<Long>();
			List<Long> sel_norm_ids = new ArrayList<Long>();
			List<Long> sel_hyb_ids = new ArrayList<Long>();
			List<Long> sel_exp_ids = new ArrayList<Long>();
			List<Long> involved_exp_ids = new ArrayList();

			Set<String> involved_dset_arraytypes = new HashSet<String>();
			Set<Integer> involved_dset_num_chs = new HashSet<Integer>();
            
			boolean non_gpr_dataset_encountered = false;

			// The order of the checks sets the priority. For example, a Formatted node has a list
			// name of null, norm id 2, a raw data id and hyb id = exp id, so it goes only to
			// sel_norm_ids. A type node has norm id -1 and goes to sel_ard_ids. A Study Dataset
			// node goes to sel_hyb_ids, and an experiment node to sel_exp_ids.
			for (int ix = 0; ix < sel_paths.length; ++ix) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) sel_paths[ix]
						.getLastPathComponent();
				if (node instanceof DatabaseItemTreeNode) {
					DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode) node;
					// Owner nodes have exp id -1, so they add nothing to involved_exp_ids and fall
					// through every branch below.
					involved_exp_id = db_item_node.getExpId();
					String involved_exp_name = db_item_node.getExpName();
					if (involved_exp_id != -1)
						involved_exp_ids.add(new Long(involved_exp_id));

					if (db_item_node.getSNPListName() != null) {
						// collect the folder names of the snp lists node
						TreeNode tn = db_item_node.getParent();
						// The climb stops at the container labelled SIG_SNPLIST_NODE_NAME, which
						// loadFromDatabase places above every list node. Its non-leaf children are
						// the folders, and each folder name is collected once.
						while (!tn.toString().equals(SIG_SNPLIST_NODE_NAME))
							tn = tn.getParent();
						Enumeration e = tn.children();
						while (e.hasMoreElements()) {
							TreeNode n = (TreeNode) e.nextElement();
							if (n.isLeaf())
								continue;
							else if (!sel_gl_folders.contains(n.toString()))
								sel_gl_folders.add(n.toString());
						}

						sel_snplist_names.add(new SigGeneList(involved_exp_id,
								involved_exp_name,
								(String) db_item_node.getSNPListName()));
					} else if (db_item_node.getNormId() != -1) {
						// Array type and channel count are gathered from data nodes; export_mi is
						// added to the Export menu only when the set holds exactly one array type.
						sel_norm_ids.add(new Long(db_item_node.getNormId()));
						involved_dset_arraytypes.add(db_item_node
								.getArrayType());
						involved_dset_num_chs
								.add(db_item_node.getNumChannels());
					} else if (db_item_node.getArrayRawDataId() != -1) {
						sel_ard_ids.add(new Long(db_item_node
								.getArrayRawDataId()));
						if (db_item_node.getRawDataFilename() == null
								|| db_item_node.getRawDataFilename()
										.toLowerCase().indexOf(".gpr") == -1) {
							non_gpr_dataset_encountered = true;
						}
						involved_dset_arraytypes.add(db_item_node
								.getArrayType());
						involved_dset_num_chs
								.add(db_item_node.getNumChannels());
					} else if (db_item_node.getHybId() != -1) {
						sel_hyb_ids.add(new Long(db_item_node.getHybId()));		
					}else if (db_item_node.getNmrDataId() != -1) {
						sel_nmr_data_ids.add(new Long(db_item_node.getNmrDataId()));
						if (db_item_node.getNmrMetabName() != null)
							sel_nmr_metab_data_names.add(db_item_node.getNmrMetabName());
					}
					else if (db_item_node.getNmrId() != -1) {
						sel_nmr_ids.add(new Long(db_item_node.getNmrId()));
					} else if (db_item_node.getMsDataId() != -1) {
						sel_ms_data_ids.add(new Long(db_item_node.getMsDataId()));
					}
					else if (db_item_node.getMsId() != -1) {
						sel_ms_ids.add(new Long(db_item_node.getMsId()));
					}	
					else if (db_item_node.getExpId() != -1) {
						sel_exp_ids.add(new Long(db_item_node.getExpId()));
					}
				}
			} // for-loop over nodes selected
			
			// If the map is not loaded yet, or any involved experiment is missing from it, every
			// write-only item below is left out.
			boolean have_write_privs = updateableExpIdsByName != null
					&& updateableExpIdsByName.values().containsAll(involved_exp_ids);

			// This branch covers selections with no data-type, Formatted, NMR-data or MS-data
			// nodes.
			if (sel_ard_ids.size() == 0 && sel_norm_ids.size() == 0
					&& sel_ms_data_ids.size() == 0
					&& sel_nmr_data_ids.size() == 0) {
				// Exactly one experiment node, and nothing of the other kinds listed in this
				// condition, gives the full experiment menu.
				if (sel_hyb_ids.size() == 0 && sel_nmr_ids.size() == 0
						&& sel_snplist_names.size() == 0
						&& sel_exp_ids.size() == 1) { // just selecting an exp.
					final long exp_id = sel_exp_ids.get(0);

					// The batch import and rename items appear only with write rights on the
					// experiment.
					if (have_write_privs) {
						JMenuItem bulk_import_mi = new JMenuItem(
								"Batch Import Data");
						bulk_import_mi
								.setActionCommand(BATCH_IMPORT_SEL_EXP_CMD);
						bulk_import_mi.addActionListener(this);
						popup_menu.add(bulk_import_mi);
						JMenuItem ff_import_mi = new JMenuItem(
								"Batch Import Data - SimpleTox");
						ff_import_mi.setActionCommand(FFIMPORTER_CMD);						
						ff_import_mi.addActionListener(this);
						popup_menu.add(ff_import_mi);

						JMenuItem edit_expname_node_mi = new JMenuItem(
								"Rename");

						// Read-only users do not see Rename, even when they have write rights.
						if (!ArrayTrackDesk.getSharedInstance()
								.isReadOnlyUser())
							popup_menu.add(edit_expname_node_mi);
						DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode) getSelectionPath()
								.getLastPathComponent();
						final String exp_name = ((DatabaseItemTreeNode) exp_node)
								.getExpName();
						List ards_to_copy = ArrayTrackDesk.getSharedInstance()
								.getRawDataSetsToCopy();
						if (ards_to_copy != null) {
							String s = ards_to_copy.size() > 1 ? "s" : "";
						}
						edit_expname_node_mi.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								String new_name = JOptionPane
										.showInputDialog(ArrayTrackDesk
												.getSharedInstance(),
												"New Experiment Name: ",
												exp_name);
								// The tree reloads only if the database update succeeded;
								// updateName has already reported any failure.
								if (new_name != null
										&& new_name.trim().length() > 0
										&& updateName(exp_id, new_name, "exp"))
									loadFromDatabase();
							}
						});
					}

					// The PLINK items are always offered. actionPerformed checks write permission
					// before doing anything.
					JMenuItem analysis_by_plink = new JMenuItem("Analysis by PLINK");
					analysis_by_plink.setActionCommand(ANALYSIS_BY_PLINK);
					analysis_by_plink.addActionListener(this);
					popup_menu.add(analysis_by_plink);
					JMenuItem export_to_plink = new JMenuItem("Update export to PLINK");
					export_to_plink.setActionCommand(EXPORT_TO_PLINK);
					export_to_plink.addActionListener(this);
					popup_menu.add(export_to_plink);
					
					JMenuItem anal_import_mi = new JMenuItem(
					"Analysis Result Files");
					// Added but disabled, so it is visible and cannot be chosen.
					anal_import_mi.setEnabled(false);
					anal_import_mi.setActionCommand(ANAL_SEL_EXP_CMD);
					anal_import_mi.addActionListener(this);
					popup_menu.add(anal_import_mi);

					// snp list menu
					JMenu sig_snp_menu = new JMenu("SNP Lists");					
					sig_snp_menu.setEnabled(true);
					JMenuItem sig_snp_import_mi = new JMenuItem("Import");
					JMenuItem sig_snp_export_mi = new JMenuItem("Export");
					JMenuItem sig_snp_delete_mi = new JMenuItem("Delete");						
					JMenuItem sig_snp_display_mi = new JMenuItem("Display");
					
					sig_snp_menu.add(sig_snp_display_mi);
					sig_snp_menu.add(sig_snp_import_mi);
					sig_snp_menu.add(sig_snp_export_mi);
					sig_snp_menu.add(sig_snp_delete_mi);
					popup_menu.add(sig_snp_menu);
					
					//view SNP list
					final SNP_List_Data sgi = new SNP_List_Data();
					// Each SNP-list submenu action checks permission itself when chosen, since the
					// menu is built no matter what rights the user has.
					if (sig_snp_import_mi != null)
					sig_snp_import_mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							if (!Permission.CheckPermission(
									new Permission( exp_id, SNPTrackDesk.getSharedInstance_2(
											).getUser().getUserNameUpper(), 
											Rights.W.toString()),"Sorry, permission denied for importing."))
								return;
						SNP_List_Data.importFromUser(exp_id);								
						}
					});
					sig_snp_export_mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							if (!Permission.CheckPermission(
									new Permission( exp_id, SNPTrackDesk.getSharedInstance_2(
											).getUser().getUserNameUpper(), 
											Rights.W.toString()),"Sorry, permission denied for exporting."))
								return;
							SNP_List_Data.userExport(exp_id, null);
							
						}
					});
					sig_snp_delete_mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							if (!Permission.CheckPermission(
									new Permission( exp_id, SNPTrackDesk.getSharedInstance_2(
											).getUser().getUserNameUpper(), 
											Rights.W.toString()),"Sorry, permission denied for deleting."))
								return;
							SNP_List_Data.userDelete(exp_id,null);
							
						}
					});
					sig_snp_display_mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							if (!Permission.CheckPermission(
									new Permission( exp_id, SNPTrackDesk.getSharedInstance_2(
											).getUser().getUserNameUpper(), 
											Rights.R.toString()),"Sorry, permission denied for display."))
								return;
							sgi.displaySNPList(exp_id,null);
							
						}
					});
										
					JMenuItem del_exp = new JMenuItem("Delete Exp");
					del_exp.addActionListener(new ActionListener(){
					  public void actionPerformed(ActionEvent e){
					    // The experiment is read again from the current selection when the item is
					    // chosen, not captured when the menu was built.
					    DefaultMutableTreeNode exp_node = 
                            (DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
					    final long exp_id = ((DatabaseItemTreeNode)exp_node).getExpId();
					    ((DatabaseItemTreeNode)exp_node).getExpOwner();
					    // Deleting an experiment needs the P right, not write rights.
					    if (!Permission.CheckPermission(
							new Permission(exp_id,
								SNPTrackDesk.getSharedInstance_2().getUser().getUserNameUpper(),
								Rights.P.toString()))) {						    	
					      JOptionPane.showMessageDialog(SNPTrackDesk.getSharedInstance_2(),
					                                    "Sorry, deletion permission denied.");							      
					    } else {
					      int answer = JOptionPane.showConfirmDialog(
							SNPTrackDesk.getSharedInstance_2(),
						    "PERMANENTLY DELETE this Exp record\n and the assoicated all Samples records\n"
							+" including rawdata file, setting files, and\n normalized data if it has from Database?",
							"Confirm deletion",
							JOptionPane.YES_NO_OPTION);
					      if (answer == JOptionPane.YES_OPTION) {
					      		Window loading_splash_window 
							= Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
								"Deleting experiment....");
						// The three statements are built in this order and run as one transaction
						// by ExecuteTrans. A failure is only printed, and the tree refresh is
						// still posted.
						String []delTrans = new String[3];
						delTrans[0] = Permission.DeletePermissionByExpID(exp_id);
						delTrans[1] = SNP_Experiment.DeleteSNPExpData(exp_id);
						delTrans[2] = SNP_Experiment.DeleteSNPExp(exp_id);
						try{
							SQLHelper.getInstance().ExecuteTrans(delTrans);
						} catch (Exception ex) {
							System.err.println("trans prepared error:");
							ex.printStackTrace();
						}
						System.out.println("Deleting done.");
						// The refresh goes through the desk instead of a direct loadFromDatabase
						// call on this tree.
						SNPTrackDesk.getSharedInstance_2().postUpdateDatabaseContentsTree();								
						loading_splash_window.dispose();
						
					      } //yes option branch						    
					    } //delete permission branch
					  } //actionPerformed
					});
					popup_menu.add(del_exp);
					JMenuItem privs_mgmt = new JMenuItem("Edit Privileges");
					privs_mgmt.setActionCommand(EDIT_PRIVILEGES);
					// The editor is given the operating-system user name in upper case and
					// involved_exp_id, the exp id of the last selected item node.
					privs_mgmt.setAction(new PrivilegesEditor(
							System.getProperty("user.name")
									.toUpperCase(), involved_exp_id));
					popup_menu.add(privs_mgmt);
				}
				else if (sel_snplist_names.size() > 0) {
					// Reached when lists are selected but no data nodes, and the selection is not
					// exactly one lone experiment.
					handleSignificantGeneListPopup(popup_menu, sel_snplist_names, sel_gl_folders,
							mouse_x, mouse_y);
				}		
				else if (sel_hyb_ids.size() == 1) {
					// A single Study Dataset node gets Import and Rename, but only with write
					// rights.
					if (have_write_privs) {
						final long hyb_id = sel_hyb_ids.get(0);
						JMenuItem edit_node_mi = new JMenuItem("Rename");
						JMenuItem import_node_mi;
						import_node_mi = new JMenuItem("Import data");
						popup_menu.add(import_node_mi);
						popup_menu.add(edit_node_mi);
						DefaultMutableTreeNode hyb_node = (DefaultMutableTreeNode) getSelectionPath()
								.getLastPathComponent();
						final String hyb_name = ((DatabaseItemTreeNode) hyb_node).getHybName();
						final String array_name = ((DatabaseItemTreeNode) hyb_node).getArrayType();
						import_node_mi.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent ae) {
								// The importer is given the hyb id and array type read from the
								// selected node when the menu was built.
								IntensityDataImporter dataImporter = new IntensityDataImporter(null);
								dataImporter.importFromUser(hyb_id, array_name);
							}
						});
									
						edit_node_mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							String new_name = JOptionPane
									.showInputDialog(ArrayTrackDesk
											.getSharedInstance(),
											"New Hybridization Name: ",
											hyb_name);
							if (new_name != null
									&& new_name.trim().length() > 0
									&& updateName(hyb_id, new_name, "hybridization"))
								loadFromDatabase();
							}
						});
						
					}
					
				}
				else if (sel_nmr_ids.size() == 1) {
					// NMR and MS nodes are offered Rename whatever the write rights; updateName
					// sends those to the metabolomics connection.
					final long nmr_id = sel_nmr_ids.get(0);
					DefaultMutableTreeNode nmr_node = (DefaultMutableTreeNode) getSelectionPath()
							.getLastPathComponent();
					final String nmr_name = ((DatabaseItemTreeNode) nmr_node).getNmrName();
					
					JMenuItem edit_nmrname_node_mi = new JMenuItem(
							"Rename");
					popup_menu.add(edit_nmrname_node_mi);
					edit_nmrname_node_mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							String new_name = JOptionPane.showInputDialog(
									ArrayTrackDesk.getSharedInstance(),
									"New NMR Name: ", nmr_name);
							if (new_name != null && new_name.trim().length() > 0
									&& updateName(nmr_id, new_name, "nmr"))
								loadFromDatabase();
						}
					});
				}
				else if (sel_ms_ids.size() == 1) {
					final long ms_id = sel_ms_ids.get(0);
					DefaultMutableTreeNode ms_node = (DefaultMutableTreeNode) getSelectionPath()
							.getLastPathComponent();
					final String ms_name = ((DatabaseItemTreeNode) ms_node).getMsName();
					
					JMenuItem edit_msname_node_mi = new JMenuItem(
							"Rename");
					popup_menu.add(edit_msname_node_mi);
					edit_msname_node_mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							String new_name = JOptionPane.showInputDialog(
									ArrayTrackDesk.getSharedInstance(),
									"New MS Name: ", ms_name);
							if (new_name != null && new_name.trim().length() > 0
									&& updateName(ms_id, new_name, "ms"))
								loadFromDatabase();
						}
					});
				}	
				else {
					// The fallback covers owner nodes and any other selection that matched none of
					// the cases above. The last selected node is read as an item node, and its
					// owner becomes the owner of the new experiment.
					JMenuItem new_exp_mi = new JMenuItem("Create an Experiment");
					JMenuItem batch_exp_mi = new JMenuItem("Batch Import an Experiment");
					batch_exp_mi.setEnabled(false);				
					popup_menu.add(new_exp_mi);
					popup_menu.add(batch_exp_mi);
					DefaultMutableTreeNode owner_node = (DefaultMutableTreeNode) getSelectionPath()
							.getLastPathComponent();
					// For an owner node, the stored owner is the owner name shown on the node.
					final String user_grp_name = ((DatabaseItemTreeNode) owner_node).getExpOwner();
					
					batch_exp_mi.addActionListener(this);
					batch_exp_mi.setActionCommand(BATCH_IMPORT_SEL_GRP_CMD);
					new_exp_mi.addActionListener(new ActionListener(){
					  public void actionPerformed(ActionEvent ae) {
						// The "DEMO" user gets the read-only message in place of the input form.
						if ("DEMO".equals(SNPTrackDesk.getSharedInstance_2().getUserNameUpper()))
								showReadOnlyUserMessage();
						else {
							 Window loading_splash_window = Utils.showModelessMessageWindow
							(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading input form...");
							SNP_InputForm form = new SNP_InputForm(ArrayTrackDesk.getSharedInstance());
							form.setOwnerName(user_grp_name);
							loading_splash_window.dispose();
							form.setNewExpForm();
							
						}
							      
					  }
					 });
				}
				
				// Expand and collapse are added for every selection without data nodes, after
				// whichever menu was built above.
				final JMenuItem expand_node_mi = new JMenuItem("Expand completely");
				JMenuItem collapse_node_mi = new JMenuItem("Collapse completely");
				popup_menu.add(expand_node_mi);
				popup_menu.add(collapse_node_mi);
				ActionListener expand_collapse_al = new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						// Passing true for experiments and hybridizations walks each selected
						// subtree completely.
						for (int ix = 0; ix < sel_paths.length; ++ix)
							expandTreeNodes(sel_paths[ix],
									ae.getSource() == expand_node_mi, true, true);
					}
				};
				expand_node_mi.addActionListener(expand_collapse_al);
				collapse_node_mi.addActionListener(expand_collapse_al);
			}
			else {
				// Data-node selections offer Rename only with write rights and exactly one data
				// node, counting type and Formatted nodes together.
				JMenuItem edit_descr_mi = null;
				if (have_write_privs
						&& (sel_ard_ids.size() + sel_norm_ids.size()) == 1) {
					edit_descr_mi = new JMenuItem("Rename");
					edit_descr_mi.setActionCommand(EDIT_DATA_DESCR_CMD);
					edit_descr_mi.addActionListener(this);
				}

				String maybe_s = sel_paths.length > 1 ? "s" : "";
				JMenuItem spreadsheet_mi = new JMenuItem(
						"View data set(s) as wide spreadsheet - datasets side by side",
								ImageIcons.getSpreadsheetDataIcon());
						spreadsheet_mi
						.setActionCommand(VIEW_DATA_AS_WIDE_SPREADSHEET_CMD);
						spreadsheet_mi.addActionListener(this);

				JMenu export_menu = new JMenu("Export");
				JMenuItem export_mi = new JMenuItem(
						"Export single-platform data as spreadsheet",
						ImageIcons.getSpreadsheetDataIcon());
				export_mi.setActionCommand(EXPORT_DATA_WIDE_CMD);
				export_mi.addActionListener(this);
				JMenuItem narrow_spreadsheet_mi = new JMenuItem(
						"Export data in narrow format - datasets one after another",
						ImageIcons.getSpreadsheetDataIcon());
				narrow_spreadsheet_mi.setActionCommand(EXPORT_DATA_NARROW_CMD);
				narrow_spreadsheet_mi.addActionListener(this);
				if (involved_dset_arraytypes.size() == 1)
					export_menu.add(export_mi);
				export_menu.add(narrow_spreadsheet_mi);

				JMenuItem simple_scatterplots_mi = null, ratio_vs_gavg_scatterplots_mi = null;
            	
				JMenu qc_menu = new JMenu("Quality Control");
                    
				JMenuItem quality_filtering_mi = sel_norm_ids.size() > 0
						|| non_gpr_dataset_encountered ? null : new JMenuItem(
						"Quality filtering",
								ImageIcons.getQualityFilteringIcon());

				 JMenuItem text_preview = new JMenuItem(TEXT_PREVIEW);						
				 text_preview.setActionCommand(TEXT_PREVIEW);
				 text_preview.addActionListener(this); 
				 text_preview.setEnabled(true);
				
				if (simple_scatterplots_mi != null)
					popup_menu.add(simple_scatterplots_mi);
				if (ratio_vs_gavg_scatterplots_mi != null)
					popup_menu.add(ratio_vs_gavg_scatterplots_mi);

				if (qc_menu.getItemCount() > 0)
					popup_menu.add(qc_menu);

				if (edit_descr_mi != null)
					popup_menu.add(edit_descr_mi);

				if (text_preview != null)
					popup_menu.add(text_preview);
			}
		} // non-empty paths selection

		// Tree options is the one item added for every selection, empty ones included.
		JMenuItem options_dlg_mi = new JMenuItem("Tree options...");
		popup_menu.add(options_dlg_mi);
		options_dlg_mi.setActionCommand(TREE_OPTIONS_DIALOG_CMD);
		options_dlg_mi.addActionListener(this);

		// The menu is shown at the press location with every item added so far.
		popup_menu.show(this, mouse_x, mouse_y);
	}

	protected void selectDataSetTreeNodes(TreePath tree_path,
			String select_raw_or_normd_cmd, Pattern descr_pat) {
		TreeNode node = (TreeNode) tree_path.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = tree_path.pathByAddingChild(n);

				selectDataSetTreeNodes(path, select_raw_or_normd_cmd,
						descr_pat);
			}
		}
		if (node instanceof DatabaseItemTreeNode) {
			DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode) node;

			db_item_node.getNormId();
			db_item_node.getArrayRawDataId();
		}
	}

	/**
	 * Children are handled before the node itself, so deeper paths open or close before their
	 * parents do. Item nodes are entered when expand_exps is true or when they are owners with exp
	 * id -1. Other nodes are entered unless their first child is a list node. Collapsing never
	 * closes databaseTreeNode, so the owners stay in view.
	 */
	protected void expandTreeNodes(TreePath tree_path, boolean expand,
			boolean expand_exps, boolean expand_hybs) {
		TreeNode node = (TreeNode) tree_path.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = tree_path.pathByAddingChild(n);

				if (n instanceof DatabaseItemTreeNode) {
					if (expand_exps
							|| ((DatabaseItemTreeNode) n).getExpId() == -1) { // doesn't
																				// skip
																				// non-exp
																				// nodes
						expandTreeNodes(path, expand, expand_exps,
								expand_hybs);
					} else if (expand_exps
							&& (expand_hybs || ((DatabaseItemTreeNode) n)
									.getHybId() == -1)) {
						expandTreeNodes(path, expand, expand_exps,
								expand_hybs);
					}
				} else {
					// skip populated snp list folders -- a child of type
					// DatabaseItemTreeNode with a list name marks them
					TreeNode n_child = n.getChildCount() > 0 ? n.getChildAt(0)
							: null;
					// Example: a folder whose children are list nodes is skipped and left as it
					// is. An "SNP Lists" container whose first child is an unfoldered list is
					// skipped too, while one that starts with a folder is entered.
					boolean is_populated_genelist_folder;
					if (n_child instanceof DatabaseItemTreeNode
							&& ((DatabaseItemTreeNode) n_child)
									.getSNPListName() != null)
						is_populated_genelist_folder = true;
					else
						is_populated_genelist_folder = false;
					if (!is_populated_genelist_folder)
						expandTreeNodes(path, expand, expand_exps, expand_hybs);
				}
			}
		}
		// With expand false, every visited node except the database node is collapsed.
		if (expand)
			expandPath(tree_path);
		else if (node != databaseTreeNode)
			collapsePath(tree_path);
	}

	/**
	 * Opens every node in the saved set, visiting children first. expandPath also opens the
	 * ancestors of each node it reaches.
	 */
	protected void expandTheseTreeNodes(Set prev_exp_nodes,
			TreePath tree_path) {
		TreeNode node = (TreeNode) tree_path.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = tree_path.pathByAddingChild(n);

				expandTheseTreeNodes(prev_exp_nodes, path);
			}
		}
		if (prev_exp_nodes.contains(node))
			expandPath(tree_path);
	}

	/**
	 * Adds each node found in the set to the current selection. It clears nothing, so earlier
	 * selections remain.
	 */
	protected void selectTheseTreeNodes(Set prev_selected_nodes,
			TreePath tree_path) {
		TreeNode node = (TreeNode) tree_path.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = tree_path.pathByAddingChild(n);

				selectTheseTreeNodes(prev_selected_nodes, path);
			}
		}
		// Matching goes through the set's contains, the same way as in expandTheseTreeNodes.
		if (prev_selected_nodes.contains(node))
			addSelectionPath(tree_path);
	}

	/**
	 * Selects every item node belonging to the given experiments. Example: with exp_ids {42},
	 * experiment 42's node, its Study Dataset, type, Formatted and list nodes are all added to the
	 * selection.
	 */
	public void selectDataSetsInExps(final Set<Long> exp_ids,
			String select_raw_or_normd_cmd) {
		Func<DatabaseItemTreeNode, Boolean> sel_fun = new Func<DatabaseItemTreeNode, Boolean>() {
			// getExpId returns a long, which is boxed to Long for the lookup in the Long set.
			public Boolean apply(DatabaseItemTreeNode node) {
				if (exp_ids.contains(node.getExpId())) {
					node.getNormId();
					node.getArrayRawDataId();
					return true;
				} else
					return false;
			}
		};
		selectDatabaseItems(sel_fun);
	}

	/**
	 * Walks the whole tree from the database node and adds every node the predicate accepts. The
	 * current selection is not cleared first.
	 */
	protected void selectDatabaseItems(
			Func<DatabaseItemTreeNode, Boolean> sel_fun) {
		selectDatabaseItemTreeNodes(new HashSet(), new TreePath(
				databaseTreeNode.getPath()), sel_fun);
		// Scrolls to the first selected path, so at least the first match is visible.
		if (getSelectionPath() != null)
			scrollPathToVisible(getSelectionPath());
	}

	protected void selectDatabaseItemTreeNodes(Set<TreeNode> prev_selected_nodes,
			TreePath tree_path, Func<DatabaseItemTreeNode, Boolean> sel_fun) {
		TreeNode node = (TreeNode) tree_path.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = tree_path.pathByAddingChild(n);

				selectDatabaseItemTreeNodes(prev_selected_nodes, path, sel_fun);
			}
		}
		if (node instanceof DatabaseItemTreeNode && sel_fun.apply((DatabaseItemTreeNode) node))
			addSelectionPath(tree_path);
	}

	/**
	 * Setting the toggle count to three keeps a double click from opening or closing a node,
	 * leaving it to handleDatabaseItemDoubleClick; a triple click toggles.
	 */
	public int getToggleClickCount() {
		return 3;
	}

	/**
	 * The table key picks one UPDATE statement; unknown keys return false without touching the
	 * database. The name goes through escapeQuotes, and the id is appended as a number. Returns
	 * true only when the update ran without an SQLException.
	 */
	public boolean updateName(long id, String name, String table_name) {
		Connection conn = null;
		Statement stmt = null;
		boolean update = false;
		String sql = "";

		// Example: ("exp", 7, "Liver") gives UPDATE snptrack.SNPEXP SET exp_title = 'Liver' WHERE
		// exp_id =7.
		if (table_name.equals("exp"))
			sql = "UPDATE snptrack.SNPEXP SET exp_title = '" + Utils.escapeQuotes(name)
					+ "' " + "WHERE exp_id =" + id;
		else if (table_name.equals("hybridization"))
			sql = "UPDATE hybridization SET hybname = '"
					+ Utils.escapeQuotes(name) + "' " + "WHERE hybid=" + id;
		else if (table_name.equals("arrayrawdata"))
			sql = "UPDATE arrayrawdata SET description = '"
					+ Utils.escapeQuotes(name) + "' " + "WHERE arrayrawdataid="
					+ id;
		else if (table_name.equals("nmr"))
			sql = "UPDATE nmr SET nmrname = '" + Utils.escapeQuotes(name)
					+ "' " + "WHERE nmrid =" + id;
                else if (table_name.equals("ms"))
                sql = "UPDATE nmr SET msname = '" + Utils.escapeQuotes(name)
                                + "' " + "WHERE msid =" + id;
		else 
			return false;
		try {
			// The "nmr" and "ms" keys use the desk's metabolomics connection; every other key uses
			// its main connection.
			if (table_name.equals("nmr")||table_name.equals("ms"))
			conn = ArrayTrackDesk.getSharedInstance().getNewMetabConnection();
			else
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			update = true;
		} catch (SQLException sqle) {
			// Every SQLException is reported as a duplicate name, with the driver's message
			// appended to the dialog text.
			update = false;
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"Can't assign duplicate " + table_name
							+ sqle.getMessage(), "Duplicate " + table_name
							+ " Name", JOptionPane.ERROR_MESSAGE);
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sq) {
				System.err.println(sq);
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
	 * Returns null until the background load has first filled the map.
	 */
	public Collection<Long> getUpdateableExpIds() {
		return updateableExpIdsByName != null ? updateableExpIdsByName.values()
				: null; // might not have name => id associations loaded from
						// database at this time
	}

	/**
	 * Shared by the delete command when write rights are missing.
	 */
	protected static void noWritePrivsMsg() {
		JOptionPane
				.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(),
						"Insufficient privileges for operation:\n"
								+ "You must ask the experiment owner to grant you\n"
								+ "write permissions to the experiment.",
						"No Update Privileges",
						JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Handles menu and button commands, re-reading the selection at each call. Unlike the popup
	 * code, it sorts data nodes into both the raw and the norm lists side by side, and any other
	 * item node with an exp id into the experiment list.
	 */
	public void actionPerformed(ActionEvent ae) {
		String action = ae.getActionCommand();

		// Commands can arrive when nothing is selected, as from the toolbar buttons; the lists
		// below then stay empty.
		TreePath[] sel_paths = getSelectionPaths();
		long involved_exp_id = -1;
		String involved_exp_title = "", involved_exp_owner = "";
		List<Long> sel_exp_ids = new ArrayList<Long>();
		List<Long> sel_hyb_ids = new ArrayList<Long>();
		List<Long> sel_ard_ids = new ArrayList<Long>();
		List<Long> sel_norm_ids = new ArrayList<Long>();
		List<DbDataSetDescr> sel_dset_descrs = new ArrayList<DbDataSetDescr>();
		List<Long> involved_exp_ids = new ArrayList();
		List<SigGeneList> sel_gl_names = new ArrayList<SigGeneList>();

		if (sel_paths != null) {

			for (int ix = 0; ix < sel_paths.length; ++ix) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) sel_paths[ix]
						.getLastPathComponent();
				if (node instanceof DatabaseItemTreeNode) { // assume there is
															// one exp for all
															// nodes selected
					DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode) node;
					// When several nodes are selected, the values of the last one win, as the
					// existing comment assumes.
					involved_exp_id = db_item_node.getExpId();
					involved_exp_title = db_item_node.getExpName();
					if (involved_exp_id != -1)
						involved_exp_ids.add(new Long(involved_exp_id));

					involved_exp_owner = db_item_node.getExpOwner();
					if (db_item_node.getSNPListName() != null)
						sel_gl_names.add(new SigGeneList(involved_exp_id,
								involved_exp_title, db_item_node
										.getSNPListName()));
					else if (db_item_node.getArrayRawDataId() != -1) {
						sel_ard_ids.add(new Long(db_item_node
								.getArrayRawDataId()));
						// Raw and norm ids are added together, so index 0 in both lists refers to
						// the same node. Example: a Formatted node under type 2 adds 2 and 2,
						// while the type node alone adds 2 and -1.
						sel_norm_ids.add(new Long(db_item_node.getNormId()));
					} else if (involved_exp_id != -1)
						sel_exp_ids.add(new Long(involved_exp_id));
				}
			}
		}

		if (action == RELOAD_CMD)
			loadFromDatabase();
			else if (action == EXPORT_TO_PLINK) {
			// Exporting needs write rights on the last selected node's experiment.
			if (!Permission.CheckPermission(
					new Permission(involved_exp_id, SNPTrackDesk.getSharedInstance_2(
							).getUser().getUserNameUpper(), 
							Rights.W.toString()),"Sorry, permission denied for exporting."))
				return;
			// The folder is built from the owner and the experiment title and created when
			// missing; failures while creating it are ignored.
			String dataFolder = SNP_Utils.getPlinkDataPath(involved_exp_owner,
					involved_exp_title);
			
			try {
				File test = new File(dataFolder);
				if (!test.exists())
					test.mkdirs();
			} catch (Exception e) {
			}
			
		
		Window exporting_splash_window = Utils.showModelessMessageWindow(
				ArrayTrackDesk.getSharedInstance().getContentPane(),
		"Exporting study dataset to PLINK ...");
		// The export base name is the folder plus the experiment title, to which exportFileToPlink
		// appends each type's extension.
		String fileName = dataFolder + File.separator + involved_exp_title;
		exportFileToPlink(involved_exp_id, fileName);
		exporting_splash_window.dispose();
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"Finished exporting " + involved_exp_title + " to PLINK.",
				"Export_To_PLINK", JOptionPane.PLAIN_MESSAGE);
			}
			
			else if (action == ANALYSIS_BY_PLINK) {
				// Analysis also needs write rights before anything is written or launched.
				if (!Permission.CheckPermission(
						new Permission(involved_exp_id, SNPTrackDesk.getSharedInstance_2(
								).getUser().getUserNameUpper(), 
								Rights.W.toString()),"Sorry, permission denied for analysis."))
					return;
				final String dataFolder = SNP_Utils.getPlinkDataPath(involved_exp_owner,
						involved_exp_title);
				File test = new File(dataFolder);
				// When the folder is missing, the export command runs first as a nested,
				// synchronous call, including its own permission check and completion dialog, so
				// the files exist before the launch.
				if (!test.exists())
				   actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, EXPORT_TO_PLINK));
			 	// The connection for saving SNP lists is set up on its own thread; the launch
			 	// below does not wait for it.
			 	Thread thread = new Thread() {
					public void run() {
						try {						  
							haploviewConn = SaveSNPList.initialize();						    
							
						} catch (Exception ssle) {
							ssle.printStackTrace();
						}
					}
				};
				thread.start();
				// The launcher folder comes from the desk's settings and is given a trailing
				// separator, so the file names below can be appended directly.
				final String gplinkFolder = SNPTrackDesk.getSharedInstance_2().getPLinkCLocation()+File.separator; 
				ArrayTrackDesk.Platform os_platform = SNPTrackDesk
				.getSharedInstance_2().getPlatform();

				String plinkcmd = "plink";

				// The PLINK executable name gets ".exe" only on Windows.
				if (os_platform == ArrayTrackDesk.Platform.Windows) {
					plinkcmd += ".exe";
				}

				final String finalPlinkcmd = plinkcmd;

				// Entries on a Java class path are joined with the platform path separator.
				final String java_cp_separator = File.pathSeparator;
				
				// The java command line
				String execStr = "java -cp \"" + gplinkFolder +
				"gPlink2.jar\"" + java_cp_separator + "\"" + gplinkFolder +
				"commons-logging-1.1.jar\"" + java_cp_separator + "\"" + gplinkFolder +
				"log4j-1.2.14.jar\" " + 
				"edu.harvard.mgh.purcell.gPLINK2.GPLINK " + "\"" + dataFolder + "\"" + 
				" \"" + gplinkFolder + "Haploview.jar\"" + " \"" + gplinkFolder + finalPlinkcmd + "\"";
				
				// execute the exec operation on event-dispatching thread
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						// Runs on the event thread after the current event has been handled.
						try {
							
							// the command is passed as an argument array
							String [] 
							              cmdarray = {
								   "java",
								   "-cp",
								   gplinkFolder + "gPlink2.jar"
											+ java_cp_separator + gplinkFolder
											+ "commons-logging-1.1.jar"
											+ java_cp_separator + gplinkFolder
											+ "log4j-1.2.14.jar",
											"edu.harvard.mgh.purcell.gPLINK2.GPLINK",
											dataFolder,
											gplinkFolder+"Haploview.jar",
											gplinkFolder+finalPlinkcmd
							};
							String[] envp = {};// no environment for this child

							Runtime rt = Runtime.getRuntime();
							// The array form gives each path to the new process as one argument,
							// so paths with spaces need no quotes. Example with folder
							// "/opt/gplink/" and separator ":": the class path becomes
							// "/opt/gplink/gPlink2.jar:/opt/gplink/commons-logging-1.1.jar:/opt/gplink/log4j-1.2.14.jar".
							// The process is started and not waited for.
							rt.exec(cmdarray);
						} catch (Exception e) {
							System.out.println("Error in starting gPLINK");
							e.printStackTrace();

						}
					}
				});
			}
			else if (action == CREATE_EXP_CMD) {
				// Same read-only rule as the owner menu's "Create an Experiment".
				if ("DEMO".equals(SNPTrackDesk.getSharedInstance_2().getUserNameUpper()))
						showReadOnlyUserMessage();
				else {
					Window loading_splash_window = Utils.showModelessMessageWindow(
										ArrayTrackDesk.getSharedInstance().getContentPane(),
										"Loading input form...");
					SNP_InputForm form = new SNP_InputForm(ArrayTrackDesk.getSharedInstance());
					loading_splash_window.dispose();
					form.setNewExpForm();
				}
			}
			else if (action == TEXT_PREVIEW) {
				// The preview works on exactly one selected node; more than one is refused before
				// the splash window appears.
				if(sel_paths.length > 1){
				JOptionPane
				.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Please select only one data node for preview! ",
						"Text Preview", JOptionPane.ERROR_MESSAGE);
				return;
				}
				Window loading_splash_window 
				= Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
				"Loading data for text preview...");	
				// A norm id of -1 means the type node itself was chosen, giving stage "Original";
				// the Formatted node's 2 gives "Formatted".
				long isFormatted = sel_norm_ids.get(0);
				String stage = "";
				String type = "";
				if (isFormatted == -1)
					stage = "Original";
				else
					stage = "Formatted";
				// The raw data id stored on the node is the type's index in SNP_Data_Types, so
				// indexing that array gives back the type text used when the tree was built.
				type = SNP_InputForm.SNP_Data_Types[sel_ard_ids.get(0).intValue()];
				textPreviewData(involved_exp_id, type, stage);
				loading_splash_window.dispose();
			
			}
			else if (action == BARCHART_CMD) {

				// Collects data ids, data types and experiment names from the dataset
				// descriptions.
				DatabaseDataSelections db_data_sels 
				= new DatabaseDataSelections(sel_dset_descrs);
				int data_type =   0;
				ArrayList data_id_list 
				=  new ArrayList();
				Set data_type_set = new HashSet();
				List<DbDataSetDescr> data_list = db_data_sels.dbDataSetDescrs();
				Iterator it =  data_list.iterator();
				DbDataSetDescr dsd;
				Set<String> data_exp_names =  new HashSet<String>();
				
				while(it.hasNext())	{
					dsd = (DbDataSetDescr) it.next();
					
					data_id_list.add ( Long.valueOf(dsd.dataId()));
					data_type = dsd.dataType();
					data_type_set .add(data_type);
					data_exp_names.add(dsd.expName());
				}
				
				// The chart opens only when all selected datasets share one type; data_type then
				// holds that shared value.
				if(data_type_set.size() == 1)
				{
					GeneBarChartInternalFrame gcif = new GeneBarChartInternalFrame();
					
					gcif.selectDataType(data_type );
					gcif.selectExpList(data_exp_names);						
					gcif.setDataIdList(data_type, data_id_list);
					JOptionPane.showMessageDialog(gcif, "Please select Gene type and id from the left search panel");					
				}
				else
				{
					JOptionPane
					.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"The barchart does not support mixed raw and normalized datasets");
				}
     
			} else if (action == VIEW_DATA_AS_WIDE_SPREADSHEET_CMD
					|| action == EXPORT_DATA_WIDE_CMD
					|| action == EXPORT_DATA_NARROW_CMD) {
				// All three dataset commands need at least one dataset description, and otherwise
				// show the same hint.
				if (sel_dset_descrs.size() > 0) {
					if (action == VIEW_DATA_AS_WIDE_SPREADSHEET_CMD) {
						ArrayTrackDesk.getSharedInstance().showWideDataViewer(
								sel_dset_descrs);
					} else if (action == EXPORT_DATA_WIDE_CMD) {
						ArrayTrackDesk.getSharedInstance().userExportWideData(
								sel_dset_descrs);
					} else if (action == EXPORT_DATA_NARROW_CMD) {
						new NarrowDataExporter()
								.promptAndExportData(sel_dset_descrs);
					}
				} else
					JOptionPane
							.showMessageDialog(
									ArrayTrackDesk.getSharedInstance(),
									"First choose one or more datasets in the tree on the left!",
									"Choose Data Sets",
									JOptionPane.INFORMATION_MESSAGE);

			} else if (action == EDIT_DATA_DESCR_CMD) {
				// Renaming a data description needs exactly one raw data id; a null reply from the
				// dialog leaves it unchanged.
				if (sel_ard_ids.size() != 1) {
					JOptionPane
							.showMessageDialog(
									ArrayTrackDesk.getSharedInstance(),
									"First choose one raw datasets in the tree on the left!",
									"Choose Data Sets",
									JOptionPane.INFORMATION_MESSAGE);
				} else {
					String new_name = JOptionPane.showInputDialog(
							ArrayTrackDesk.getSharedInstance(),
							"New Data Description: ");
					// The description is written through the "arrayrawdata" key of updateName, and
					// the tree reloads on success.
					if (new_name != null
							&& updateName((Long) sel_ard_ids.get(0),
									new_name, "arrayrawdata"))
						loadFromDatabase();
				}
			}

			else if (action == DELETE_CMD) {

				// Deletion has two checks: the permission check here, then the loaded
				// write-privilege map below.
				if (!Permission.CheckPermission(
						new Permission(involved_exp_id, SNPTrackDesk.getSharedInstance_2(
								).getUser().getUserNameUpper(), 
								Rights.W.toString()),"Sorry, permission denied for deleting."))
					return;

				// After the privilege check, deleting more than one hybridization or experiment is
				// refused, and so is combining either with data sets. For example, one experiment
				// plus one data set is refused, while two data sets are allowed.
				boolean have_write_privs = updateableExpIdsByName != null
						&& updateableExpIdsByName.values().containsAll(
								involved_exp_ids); // duplicates can occur in
													// case of overlapping
													// selected nodes and
													// discontiguous ranges...
				if (!have_write_privs)
					noWritePrivsMsg();
				else if (sel_hyb_ids.size() + sel_exp_ids.size() > 1
						|| (sel_hyb_ids.size() + sel_exp_ids.size() > 0 && sel_norm_ids
								.size()
								+ sel_ard_ids.size() > 0))
					JOptionPane
							.showMessageDialog(
									ArrayTrackDesk.getSharedInstance(),
									"For safety's sake, hybridizations and experiments must be deleted\n"
											+ "one at a time, and not together with any datasets.",
									"Multiple Delete Disallowed",
									JOptionPane.INFORMATION_MESSAGE);
				else {
					// Normalized sets are confirmed and deleted before raw ones, each batch with
					// one confirmation, and the tree reloads after each batch.
					if (sel_norm_ids.size() > 0) {
						String maybe_s = sel_norm_ids.size() == 1 ? "" : "s";
						int answer = JOptionPane
								.showConfirmDialog(ArrayTrackDesk
										.getSharedInstance(),
										"PERMANENTLY DELETE the "
												+ sel_norm_ids.size()
												+ " normalized data set"
												+ maybe_s + " from the database?");
						if (answer == JOptionPane.YES_OPTION) {
							// Each delete call handles its own failures; the loop goes on with the
							// next id.
							for (Iterator it = sel_norm_ids.iterator(); it
									.hasNext();) {
								ArrayTrackDesk
										.getSharedInstance()
										.deleteNormDataSetOrComplain(
												(Long) it.next());
							}
							loadFromDatabase();
						}
					}
					if (sel_ard_ids.size() > 0) {
						String maybe_s = sel_ard_ids.size() == 1 ? "" : "s";
						int answer = JOptionPane
								.showConfirmDialog(
										ArrayTrackDesk.getSharedInstance(),
										"PERMANENTLY DELETE the "
												+ sel_ard_ids.size()
												+ " raw data set" + maybe_s
												+ " from the database,\n"
												+ "along with any associated normalized data?");
						if (answer == JOptionPane.YES_OPTION) {
							for (Iterator it = sel_ard_ids.iterator(); it
									.hasNext();) {
								ArrayTrackDesk
										.getSharedInstance()
										.deleteRawDataSetOrComplain(
												(Long) it.next());
							}
							loadFromDatabase();
						}
					}
					// A single hybridization is confirmed and deleted on its own. The list and
					// experiment cases only show messages.
					if (sel_hyb_ids.size() == 1) {
						int answer = JOptionPane
								.showConfirmDialog(
										ArrayTrackDesk.getSharedInstance(),
										"PERMANENTLY DELETE the hybridization from the database and any assoicated Image,\n"
												+ "data (raw and normalized), and settings file also?");
						if (answer == JOptionPane.YES_OPTION) {
							ArrayTrackDesk.getSharedInstance()
									.deleteHybOrComplain(sel_hyb_ids.get(0));
							loadFromDatabase();
						}
					} else if (sel_gl_names.size() > 0) {
						JOptionPane
								.showMessageDialog(
										ArrayTrackDesk.getSharedInstance(),
										"To launch delete genelist function, right mouse click to get popup menu.",
										"Delete Disallowed Using Keyboard",
										JOptionPane.INFORMATION_MESSAGE);
					} else if (sel_exp_ids.size() == 1) {
						JOptionPane
								.showMessageDialog(
										ArrayTrackDesk.getSharedInstance(),
										"For safety's sake, deletion of experiments is currently disabled.",
										"Delete Disallowed",
										JOptionPane.INFORMATION_MESSAGE);
					}
				}
			} else if (action == TREE_OPTIONS_DIALOG_CMD) {
				// Builds a small dialog of two radio buttons whose grouping makes them mutually
				// exclusive, seeded from orderExpsByName.
				JPanel opts_pnl = new JPanel();
				opts_pnl.setLayout(new BoxLayout(opts_pnl, BoxLayout.Y_AXIS));

				JRadioButton order_exps_by_name_radio = new JRadioButton(
						"Order experiments by name");
				JRadioButton order_exps_by_expid_radio = new JRadioButton(
						"Order experiments by creation date/time");
				JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
				flow_pnl.add(order_exps_by_name_radio);
				flow_pnl.add(order_exps_by_expid_radio);
				flow_pnl.setBorder(new EtchedBorder());
				ButtonGroup bg = new ButtonGroup();
				bg.add(order_exps_by_name_radio);
				bg.add(order_exps_by_expid_radio);
				order_exps_by_name_radio.setSelected(orderExpsByName);
				order_exps_by_expid_radio.setSelected(!orderExpsByName);
				opts_pnl.add(flow_pnl);

				int choice = JOptionPane.showConfirmDialog(ArrayTrackDesk
						.getSharedInstance(), opts_pnl, "Tree Options",
						JOptionPane.OK_CANCEL_OPTION);
				if (choice == JOptionPane.OK_OPTION) {
					// The flag changes only on OK, and the tree is then rebuilt.
					orderExpsByName = order_exps_by_name_radio.isSelected();

					loadFromDatabase();
				}
			} else if (action.equals(ANAL_SEL_EXP_CMD)) {
				if (sel_exp_ids.size() == 1) {
					// The table is opened only for a single experiment. Without write rights, a
					// restricted option string is passed to the table manager.
					boolean have_write_privs = updateableExpIdsByName != null
							&& updateableExpIdsByName.values().containsAll(
									involved_exp_ids); // duplicates can occur
														// in case of
														// overlapping selected
														// nodes and
														// discontiguous
														// ranges...
					String opts = have_write_privs ? "" : "-i-u-d";
					final long expid = sel_exp_ids.get(0);

					if (!Permission.CheckPermission(
							new Permission( expid, SNPTrackDesk.getSharedInstance_2(
							).getUser().getUserNameUpper(), 
							Rights.W.toString()),"Sorry, permission denied for exporting."))
						return;
					
					TableEdit tbl = null;
					ArrayTrackTableManager tblMgr = ArrayTrackDesk
							.getSharedInstance().getTableManager();
					String schema_name = ArrayTrackDesk.getSharedInstance()
							.getSchemaName();
					// Opens the EXTERNAL_ANALYSIS table of the desk's schema through the shared
					// table manager.
					tbl = tblMgr.addTable(
							schema_name + ".EXTERNAL_ANALYSIS", opts, true)
							.getTable();
					tbl.setUpdateModeActive(true);

					// The filter limits the rows to the chosen experiment.
					String filter = "main.expid=" + expid;
					tbl.setFilter(0, filter, filter);
					// New rows get the experiment id, the current user and today's date as
					// defaults.
					for (int vcix = 0; vcix < tbl.getColumnCount(); ++vcix) {
						Field f = tbl.getField(vcix);
						if (f.fieldName().equals("EXPID"))
							tbl
									.setInsertRowDefaultValue(vcix,
											new BigDecimal(expid));
						else if (f.fieldName().equals("USERID"))
							tbl
									.setInsertRowDefaultValue(
											vcix,
											Utils
													.escapeQuotes(ArrayTrackDesk
															.getSharedInstance()
															.getUserNameUpper()));
						else if (f.fieldName().equals("CREATION_DATE")) {
							// Formatting to MM/dd/yyyy and parsing back drops the time of day, so
							// 3:45 PM becomes midnight of the same local day.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"MM/dd/yyyy");
							String today = sdf.format(new Date());
							java.sql.Date date = new java.sql.Date(Date
									.parse(today));
							tbl.setInsertRowDefaultValue(vcix, date);
						}
					}
					// Visiting from the last column down means any index shift caused by hiding
					// one column can only affect columns already visited.
					for (int cix = tbl.getColumnCount() - 1; cix >= 0; --cix) { // go
																				// from
																				// right
																				// to
																				// left
						Field f = tbl.getField(cix);
						if (f.fieldName().equals("ANALYSISID"))
							tbl.hideColumn(cix);
						else if (f.fieldName().equals("EXPID"))
							tbl.hideColumn(cix);
					}

					// The query runs once the filter, defaults and hidden columns are in place.
					tbl.launchQuery();
				}
			} else if (!action.startsWith(BATCH_IMPORT_CMD) && action == UNIQUE_ID_CMD) {
				// The frame is added to the desk's desktop pane before UniqueID fills it.
				JInternalFrame uniFrame = new JInternalFrame(
						"UniqueID ", true, true, true, true);
				ArrayTrackDesk.getSharedInstance().getDesktopPane().add(
						uniFrame);
			
				new UniqueID(uniFrame);
				
			}
	}

	/**
	 * JOptionPane draws the message as HTML because it starts with "<html>", so the <br> tags
	 * break lines.
	 */
	public void showReadOnlyUserMessage() {
				String msg = "<html><body>The user currently logged on has no privileges to create an experiment.<br>" +
					     "Please contact customer support:<br>  <a href='mailto:jane.roe@mail.example'>team-support@mail.example</a><br>" +
					     "</body></html>";
				JOptionPane.
					showMessageDialog(SNPTrackDesk.getSharedInstance_2(), msg);
			}
	
	/**
	 * Asks for a pattern and a set of experiments, then clears the selection and, for each chosen
	 * experiment, expands it fully and hands its subtree to selectDataSetTreeNodes. A glob is
	 * turned into a regular expression, an empty pattern becomes null, and an invalid pattern
	 * produces a message instead of a search.
	 */
	private void promptSelectDataSets(final String action) {
		final JTextField pattern_text = new JTextField(20);

		JRadioButton simple_pattern_radio = new JRadioButton(
				"simple pattern (with * wildcard)");
		JRadioButton regexp_radio = new JRadioButton(
				"regular expression (complete match required)");
		ButtonGroup bg = new ButtonGroup();
		bg.add(simple_pattern_radio);
		bg.add(regexp_radio);
		simple_pattern_radio.setSelected(true);

		JPanel pattern_pnl = new JPanel(null);
		pattern_pnl.setLayout(new BoxLayout(pattern_pnl, BoxLayout.Y_AXIS)); // vertical
																				// box
																				// keeps
																				// the
																				// rows
																				// short
		pattern_pnl.setBorder(BorderFactory
				.createTitledBorder("Search Pattern"));
		pattern_pnl.add(pattern_text);
		JPanel pattern_style_pnl = new JPanel(new FlowLayout());
		pattern_style_pnl.setBorder(BorderFactory
				.createTitledBorder("Pattern Style"));
		pattern_style_pnl.add(simple_pattern_radio);
		pattern_style_pnl.add(regexp_radio);
		pattern_pnl.add(pattern_style_pnl);
		JPanel case_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JCheckBox case_sensitive_check = new JCheckBox("case sensitive");
		case_pnl.add(case_sensitive_check);
		pattern_pnl.add(case_pnl);

		JPanel exp_sel_pnl = new JPanel(new BorderLayout());
		// The list shows the experiment nodes from the last load, in query order.
		final JList exp_jlist = new JList(expNodes.toArray());
		JScrollPane exp_list_sp = new JScrollPane(exp_jlist);
		exp_list_sp.setPreferredSize(new Dimension(450, 500));
		exp_sel_pnl.add(exp_list_sp, BorderLayout.CENTER);
		// The tree's current selection is preselected in the list when it is one of the experiment
		// nodes.
		TreePath sel_path = getSelectionPath(); // the most recently selected tree node
		if (sel_path != null) {
			exp_jlist.setSelectedValue(sel_path.getLastPathComponent(), true);
			int sel_ix = exp_jlist.getSelectedIndex();
			if (sel_ix != -1) {
				Rectangle item_bounds = exp_jlist.getCellBounds(sel_ix, sel_ix);
				if (item_bounds != null) {
					item_bounds.height += 200;
					scrollRectToVisible(item_bounds);
				}
			}
		}
		exp_sel_pnl.add(new JLabel(
				"Choose experiments in which to select datasets:"),
				BorderLayout.NORTH);

		final String title = "Select Datasets";
		JPanel main_pnl = new JPanel(new BorderLayout());
		main_pnl.add(pattern_pnl, BorderLayout.NORTH);
		main_pnl.add(Box.createVerticalStrut(30));
		final CollapsablePanel collapsable_pnl = new CollapsablePanel(
				exp_sel_pnl, "Advanced");
		collapsable_pnl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JDialog top_lvl_dlg = (JDialog) collapsable_pnl
						.getTopLevelAncestor();
				Dimension d = top_lvl_dlg.getSize();
				// As the existing comment notes, the dialog is still collapsed while this runs.
				// Opening doubles its height and closing halves it, so 300 pixels becomes 600 and
				// then 300 again.
				if (collapsable_pnl.isCollapsed()) { // state not flipped until
														// all ActionListeners
														// are called
					d.height *= 2;
				} else
					d.height /= 2;
				top_lvl_dlg.setSize(d);
				top_lvl_dlg.setPreferredSize(d);
				top_lvl_dlg.repaint();
			}
		});
		main_pnl.add(collapsable_pnl, BorderLayout.CENTER);

		int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk
				.getSharedInstance(), main_pnl, title,
				JOptionPane.OK_CANCEL_OPTION);
		if (answer == JOptionPane.OK_OPTION) {
			// Pressing OK with no experiment chosen shows a hint and changes nothing.
			Object[] sel_exp_nodes = exp_jlist.getSelectedValues();
			if (sel_exp_nodes == null || sel_exp_nodes.length == 0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"You must select one or more experiments to determine the scope of the search.",
						"Select Experiment(s)", JOptionPane.INFORMATION_MESSAGE);
			} else {
				// Surrounding spaces are trimmed, so a pattern of only spaces is treated as empty.
				String pattern_str = pattern_text.getText().trim();
				boolean is_regexp = regexp_radio.isSelected();
				String descr_regexp;
				if (pattern_str == null || pattern_str.length() == 0)
					descr_regexp = null;
				else {
					descr_regexp = is_regexp ? pattern_str : StringUtilities
							.globPatternToRegexp(pattern_str, true);
				}
				// Case-sensitive matching uses no flags; otherwise the pattern is compiled with
				// CASE_INSENSITIVE.
				int case_sensitivity = case_sensitive_check.isSelected() ? 0
						: java.util.regex.Pattern.CASE_INSENSITIVE;
				try {
					Pattern pattern = descr_regexp != null ? Pattern.compile(
							descr_regexp, case_sensitivity) : null;
					// The selection is cleared only after the pattern compiles, so an illegal
					// pattern leaves it untouched.
					clearSelection();
					for (Object exp_node_obj : sel_exp_nodes) {
						DatabaseItemTreeNode exp_node = (DatabaseItemTreeNode) exp_node_obj;
						TreePath exp_path = new TreePath(exp_node.getPath());

						// Each experiment is expanded fully before its nodes are visited.
						expandTreeNodes(exp_path, true, true, true);
						selectDataSetTreeNodes(exp_path, action, pattern);
					}
					if (getSelectionPath() != null)
						scrollPathToVisible(getSelectionPath());
				} catch (PatternSyntaxException pse) {
					JOptionPane
							.showMessageDialog(
									ArrayTrackDesk.getSharedInstance(),
									"The pattern entered could not be interpreted, try eliminating\n"
											+ "some of the special non-alpha/numeric characters and try again.",
									"Illegal Pattern",
									JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}

	/**
	 * Paging the scroll pane moves the tree by 400 pixels at a time.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 400;
	}

	/**
	 * Each arrow step moves the tree by 50 pixels.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 50;
	}

	/**
	 * A second click within 500 ms that Swing counts as a double click opens the item. Any other
	 * click on a folder-like node offers to paste a copied list into that experiment.
	 */
	public void mouseClicked(MouseEvent me) {
		int row_no = getRowForLocation(me.getX(), me.getY());
		TreePath sel_path = getPathForLocation(me.getX(), me.getY());
		DefaultMutableTreeNode node = null;
		if (row_no != -1
				&& (node = (DefaultMutableTreeNode) sel_path
						.getLastPathComponent()) != null) {

			// Both tests must pass: under 500 ms since the last click, and a click count of
			// exactly two.
			if (me.getWhen() - lastMouseClickTime < 500) { // we assume a double
															// click if there are
															// two sequential click
															// events in under 1/2
															// second...
				if (me.getClickCount() == 2
						&& node instanceof DatabaseItemTreeNode) {
					System.out.println("lev:" + node.getLevel() + " depth:"
							+ node.getDepth());
					handleDatabaseItemDoubleClick((DatabaseItemTreeNode) node);
				}
			} else {
				// A single click is handled here. Only nodes that are neither the database node
				// nor item nodes, and that have children, can offer a paste.
				if (node == null) {
					System.err.println("null node clicked in SNP_DatabaseContentsTree (?)");
				} else if (node != databaseTreeNode
						&& !(node instanceof DatabaseItemTreeNode) && !node.isLeaf()) {
					// a folder node: offer pasting when a list was copied
					final List glist_to_copy = ArrayTrackDesk.getSharedInstance()
							.getSigGeneListToCopy();
					// The paste menu appears only while a copied selection with at least one list
					// is waiting on the desk.
					if (glist_to_copy != null && glist_to_copy.size() > 0) {
						int levels_beneath_exp = 0;
						DefaultMutableTreeNode db_node = node;
						// Climbs to the nearest item node, which is the experiment, counting the
						// steps. A named folder is two steps below it (experiment, "SNP Lists",
						// folder), and the container itself is one.
						while (!(db_node instanceof DatabaseItemTreeNode)) {
							db_node = (DefaultMutableTreeNode) db_node.getParent();
							++levels_beneath_exp;
						}
						final long paste_exp_id = ((DatabaseItemTreeNode) db_node).getExpId();
						final String folder_name;
						// Pasting onto a folder keeps its name. Pasting onto the container uses
						// the folder "pasted genelists".
						if (levels_beneath_exp == 2)
							folder_name = node.toString();
						else
							folder_name = "pasted genelists";

						JPopupMenu popup_menu = new JPopupMenu();
						JMenuItem paste_mi = new JMenuItem("Paste Sig. Gene List");
						popup_menu.add(paste_mi);
						paste_mi.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								// The copied lists are saved as new lists in the target experiment
								// and folder by an asynchronous call.
								SNP_List_Data.userSaveBatchAsNewListAsync(glist_to_copy, paste_exp_id, folder_name, SNP_List_Data.NEW_SNPLIST);
							}
						});
						popup_menu.show(this, me.getX(), me.getY());
					}
				}
			}
		}
		// Updated on every click, including clicks outside any row, so the next click is always
		// timed against this one.
		lastMouseClickTime = me.getWhen();
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	/**
	 * With zero or one node selected, a right press first selects the row under the pointer. A
	 * larger selection is kept, so the menu applies to all of it.
	 */
	public void mousePressed(MouseEvent me) {
		if (SwingUtilities.isRightMouseButton(me) || me.isPopupTrigger()) {
			if (getSelectionCount() <= 1) {
				clearSelection();
				int row = getRowForLocation(me.getX(), me.getY());
				addSelectionRow(row);
			}
			showPopupMenuForSelections(me.getX(), me.getY());
		}
	}

	public void mouseReleased(MouseEvent me) {
	}

	/**
	 * Dragging adds each row passed under the pointer to the selection.
	 */
	public void mouseDragged(MouseEvent me) {
		int row = getRowForLocation(me.getX(), me.getY());
		addSelectionRow(row);
	}

	public void mouseMoved(MouseEvent me) {
	}
}
