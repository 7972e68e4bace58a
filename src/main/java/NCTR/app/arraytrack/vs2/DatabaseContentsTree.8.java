package NCTR.app.arraytrack.vs2;
import NCTR.app.arraytrack.vs2.bioc.ClientRCelProcessor;
import NCTR.app.arraytrack.vs2.importing.FFImporter;
import NCTR.util.MultipleFileChooser;
import NCTR.util.StringUtilities;
import NCTR.util.swing.CollapsablePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DatabaseContentsTree extends JTree implements ActionListener, MouseListener, 
		MouseMotionListener, Scrollable {
	
	long lastMouseClickTime;
	DefaultMutableTreeNode databaseTreeNode;
	List<DatabaseItemTreeNode> expNodes;
	Map<String, Long> updateableExpIdsByName;
	
//  ======================================
//		Import / Selection Prompts
//  ======================================

	private void promptDoFFImport(long expid) {
		final String HYBS_FILE_LABEL = "Hybridizations File";
		final String DATA_FILES_DIR_LABEL = "Data Files Directory";
		String[] files_to_choose = {HYBS_FILE_LABEL, DATA_FILES_DIR_LABEL};
		// The extension filters line up with files_to_choose: "xls" for the hybridizations file
		// and none for the directory.
		final MultipleFileChooser files_dlg = new MultipleFileChooser(ArrayTrackDesk.getSharedInstance(), 
				"Select Files for Data Import", files_to_choose, new String[]{"xls", null}, null);
		files_dlg.setRequired(HYBS_FILE_LABEL, true);
		// default the data files directory to the folder holding the hybridizations file
		files_dlg.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				String hybs_file_path = files_dlg.getFilePath(HYBS_FILE_LABEL);
				String data_files_dir_path = files_dlg.getFilePath(DATA_FILES_DIR_LABEL);
				// The directory is filled in only while it is still empty, so a directory the user
				// picked is never overwritten.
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
					// The bounds are padded by 200 pixels so that rows below the preselected
					// experiment also scroll into view.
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
				// The cast relies on showConfirmDialog hosting the panel in a JDialog. The dialog
				// height is doubled or halved with the collapsed state, for example 400 to 800
				// pixels.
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
		// Each chosen experiment sets the scope of the search, so at least one is required.
		if(sel_exp_nodes==null || sel_exp_nodes.length==0) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
					"You must select one or more experiments to determine the scope of the search.", 
					"Select Experiment(s)", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		String pattern_str = pattern_text.getText().trim();
		boolean is_regexp = regexp_radio.isSelected();
		// A simple pattern is converted from glob form (* wildcard) to a regular expression. A
		// regular expression entered by the user is used as typed.
		String descr_regexp = (pattern_str!=null && pattern_str.length()!=0) ? 
				(is_regexp ? pattern_str : StringUtilities.globPatternToRegexp(pattern_str, true)) : null;
		// A flag value of 0 means a case-sensitive match.
		int case_sensitivity = case_sensitive_check.isSelected() ? 0 : Pattern.CASE_INSENSITIVE;
		try {
			// The pattern is compiled before clearSelection(), so an invalid pattern leaves the
			// current tree selection untouched. A blank pattern yields a null pattern.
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
		// Scroll steps are fixed pixel amounts, whatever the orientation or direction.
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
			// A click counts as a double-click only when it lands within 500 ms of the previous
			// click and Swing reports a click count of 2. lastMouseClickTime is updated at the end
			// of every click, including clicks outside any row.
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
						// The walk expects the clicked node to sit beneath an experiment node.
						// levels_beneath_exp counts the steps up to it. For example, with
						// experiment > category > folder, clicking the folder gives 2, so its name
						// becomes the target folder.
						while(!(db_node instanceof DatabaseItemTreeNode)) {
							db_node = db_node.getParent();
							levels_beneath_exp++;
						}
						final long exp_id = ((DatabaseItemTreeNode) db_node).getExpId();
						// Only a node exactly two levels below the experiment is used as the
						// folder name. Shallower nodes paste into "pasted genelists".
						final String folder_name = (levels_beneath_exp==2 ? node.toString() : "pasted genelists");
						// special handling, make popup with paste command
						JPopupMenu popup_menu = new JPopupMenu();
						JMenuItem  paste_mi = new JMenuItem("Paste Sig. Gene List");
						popup_menu.add(paste_mi);
						popup_menu.show(this, e.getX(), e.getY());
						paste_mi.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent ae) {
								// exp_id is autoboxed to a Long, so contains() compares by value.
								// Pasting is allowed only into experiments the user may update.
								if(updateableExpIdsByName !=null && updateableExpIdsByName.values().contains(exp_id)) {
									new SignificantGeneData();SignificantGeneData.userSaveBatchAsNewSigAsync(glist_to_copy, exp_id, folder_name, "new genelist");
									// The pending list is cleared only after a successful paste
									// request, so a refused paste leaves it available for another
									// experiment.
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
			// With at most one row selected, a right-click first selects the row under the
			// pointer. With several rows selected, the selection is kept so the popup applies to
			// all of them.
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

	/**
	 * Dragging adds each row passed over to the selection and never removes any.
	 */
	public void mouseDragged(MouseEvent me) {
		int row = getRowForLocation(me.getX(), me.getY());
		addSelectionRow(row);
	}
	
	public void mouseMoved(MouseEvent me) {
	}
	
	//  ---------------------------
	//		PICKLE HANDLING
	public static class TreeState implements java.io.Serializable {
		/**
		 * The fixed serialVersionUID keeps previously saved tree states readable while the field
		 * layout stays compatible.
		 */
		private static final long serialVersionUID = 1296978302494777930L;
		public java.util.Set selectedNodes, expandedNodes; 
	    public java.awt.Point scrollPos;
	    public boolean noDisplaySampleAndDyeInfoOnHybs;
	    public boolean displaySampleAndDyeInfoOnDatasets;
	    public boolean includeFilenameInRawDataDescriptions;
	    public boolean showDyeNames;
	}
	
}
