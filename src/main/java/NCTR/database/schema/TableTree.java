/*
 * Shows a tree of database table editors in one Swing panel: a top table with indented dependent
 * subtrees, each dependent being another TableTree whose rows follow the rows selected in its
 * parent. The constructor builds the grid layout and sets the top table from the root
 * "name:options" string of the given tree. It then builds one child TableTree per child tree,
 * passing the new top editor as the child's controlling editor, so related-records filtering is
 * wired up level by level. setTopTable replaces the top editor, detaches the old selection
 * listeners and reconnects the dependents along foreign-key paths before notifying replacement
 * listeners. Bar visibility and table heights are passed down the subtrees recursively, and
 * paintComponent draws a connector from the top table to each dependent.
 */
package NCTR.database.schema;

import NCTR.database.ConnectAbility;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.database.browser.SchemaBrowser;
import NCTR.util.Func;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.Tree;
import NCTR.util.UserCanceledException;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Acts as its own listener for both table combo boxes and the height commands, and as a Scrollable
 * so it can sit in a JScrollPane with fixed scroll steps and its own preferred size.
 */
public class TableTree extends JPanel implements ActionListener, Scrollable 
{
	protected Schema dbSchema;
	protected ConnectAbility connectAbility;
	protected TableEditScroller topTableEditScroller;
	/**
	 * Editor whose row selection filters this panel's top table; null for an unfiltered root. A
	 * parent's setTopTable reassigns or clears this field on its dependents.
	 */
	protected TableEdit extControllingTableEdit;
	/**
	 * When this is null and prompting is off, path lookups use PathsFilter.SHORTEST_PATHS_FILTER
	 * instead.
	 */
	protected PathsFilter fkPathsFilter;
	/**
	 * Kept in the same order as the components added to dependentTableTreesPanel; paintComponent
	 * draws one connector per entry in this order.
	 */
	protected List<TableTree> dependentTableTrees; 
	protected boolean allowArbitraryTreeStructureChanges;
	/**
	 * Keyed by table name; a value containing the 'x' option keeps that table out of the choice
	 * lists.
	 */
	protected Map<String,String> defaultTableOptions;
	protected List<TableReplacementListener> topTableReplacementListeners;
	/**
	 * Preferred pixel height of the top table scroller, and the height paintComponent uses to find
	 * a dependent's midpoint.
	 */
	protected int tableHeights = 150;
	protected JComboBox topTableChoice;
	protected JPanel topTableAccessoryHolder;
	protected JPanel topTableHolder;
	protected JComboBox addDependentCombo;
	protected JLabel addDependentLabel;
	protected JPanel addDependentPanel;
	protected JPanel dependentTableTreesPanel;
	protected int indentPixels = 50;
	protected JRadioButton promptChooseBetweenMultiplePathsRadio;
	/**
	 * When true, path lookups are asked to prompt among multiple paths, and a null fkPathsFilter
	 * is passed through as is.
	 */
	protected boolean promptChooseBetweenMultiplePaths = false;
	protected boolean showToolBarOnEachTable = true;
	protected boolean showMenuBarOnEachTable = false;
	protected Map<String,String[]> customTableToDisplayFieldsMap;
	
	/**
	 * Built once per Schema by the first createTableChoiceComboWithAllTables call; later instances
	 * reuse that list without consulting their own default options.
	 */
	protected static Map<Schema,List<TableNameAndOptsItem>> cachedTableNameItemsBySchema = new HashMap<Schema,List<TableNameAndOptsItem>>();
	/**
	 * Blank first choice in each combo; actionPerformed compares selections to it by identity so
	 * choosing it does nothing.
	 */
	protected static final TableNameAndOptsItem NO_SELECTION = new TableNameAndOptsItem("", null);
	/**
	 * Pixels added or removed per height command.
	 */
	protected static final int TABLE_HEIGHT_INCREMENT = 10;
	/**
	 * actionPerformed compares action commands to these constants with ==.
	 */
	public static final String INCREASE_TABLE_HEIGHT_CMD = "increase table height";
	public static final String DECREASE_TABLE_HEIGHT_CMD = "decrease table height";
	
	
	/** Main constructor for a TableTree. 
	 * @param schema The data Schema
	 * @param table_nameopts_tree  Tree of (tableName:optionsString) for top-level table at root with dependent child tables. May be null.
	 * @param ext_controlling_te an externally-created TableEdit that controls the top-level table via related-records filtering. May be null.   
	 * @param paths_filter Filter for arbitrating between ambiguous paths in the foreign-key graph. May be null, which means choose the shortest path
	 *                    unless prompting between multiple paths is enabled. 
	 * @param allow_arbitrary_tree_structure_changes Whether or not special GUI components to change tree structure should be displayed. 
	 * @param default_table_options Map of default table option strings by table name, used for tables whose option string is null. 
	 *                               Tables whose default options include the 'x' (hidden) option are excluded from the GUI selection lists.
	 * @param custom_table_to_displayfields_map A custom Map of table fields for display, overriding the usual database schema metadata. May be null.
	 * @param connect_ability The ConnectAbility for database retrievals. 
	 * @throws UserCanceledException If user cancels
	 * @throws PathNotFoundException If no foreign key path could be found between pairs of related table instances
	 * @throws SQLException If there is an unexpected database error.
	 */
	public TableTree(Schema schema, Tree<String> table_nameopts_tree, TableEdit ext_controlling_te, 
			         PathsFilter paths_filter, boolean allow_arbitrary_tree_structure_changes, Map<String,String> default_table_options,  
			         Map<String,String[]> custom_table_to_displayfields_map, ConnectAbility connect_ability) 
	throws UserCanceledException, PathNotFoundException, SQLException
	{
		// Grid rows: a 10x10 spacer at (0,0), the top-table combo and bar holder in row 1, the top
		// table in row 2, indented dependents in row 3 and the add-dependent controls in row 4.
		super(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		dbSchema = schema;
		connectAbility = connect_ability;
		extControllingTableEdit = ext_controlling_te;
		fkPathsFilter = paths_filter;
		allowArbitraryTreeStructureChanges = allow_arbitrary_tree_structure_changes;
		// Copied here; every child built below makes its own copy of this copy in turn.
		defaultTableOptions = default_table_options != null? new HashMap<String,String>(default_table_options) : null; 
		customTableToDisplayFieldsMap = custom_table_to_displayfields_map;
		topTableReplacementListeners = new ArrayList<TableReplacementListener>();
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		add(Box.createRigidArea(new Dimension(10,10)), gbc);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		// With structure changes allowed the combo lists all non-hidden tables; otherwise it
		// starts empty and setTopTable adds just the current item.
		if (allowArbitraryTreeStructureChanges) {
			add(topTableChoice = createTableChoiceComboWithAllTables(), gbc);
		}
		else {
			add(topTableChoice = new JComboBox(), gbc);			
		}
		topTableChoice.setForeground(Color.BLUE);
		topTableChoice.setFont(topTableChoice.getFont().deriveFont(15.0f));
		// setTopTable and setTopTableChoices detach this listener while they change the selection,
		// so programmatic changes don't re-enter actionPerformed.
		topTableChoice.addActionListener(this);
		gbc.gridx = 2;
		add(topTableAccessoryHolder = new JPanel(), gbc); // JToolBar installed here when top table is set
		
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(topTableHolder = new JPanel(new BorderLayout()), gbc); // top table TableEditScroller inserted here when top table set
		
		gbc.gridx = 1; // below the top table, indented
		gbc.gridy = 3;
		// The left inset is what indents the dependent subtrees under the top table.
		gbc.insets = new Insets(0, indentPixels, 0, 0);
		// BoxLayout needs the panel it lays out, so the panel is created first and its layout set
		// afterwards.
		dependentTableTreesPanel = new JPanel(null); // holds dependent TableTrees of top table
		dependentTableTreesPanel.setLayout(new BoxLayout(dependentTableTreesPanel, BoxLayout.Y_AXIS));
		add(dependentTableTreesPanel, gbc); 
		
		if (allowArbitraryTreeStructureChanges) {
			addDependentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT)); // to hold control for add dependent
			addDependentPanel.add(new JLabel("Add "));
			addDependentPanel.add(addDependentCombo = createTableChoiceComboWithAllTables());
			addDependentCombo.addActionListener(this);
			addDependentPanel.add(addDependentLabel = new JLabel());
			gbc.gridy = 4;
			gbc.fill = GridBagConstraints.NONE;
			add(addDependentPanel, gbc);
		} 
		
		dependentTableTrees = new ArrayList<TableTree>();
		
		// A null tree selects the blank item and builds no editor.
		if (table_nameopts_tree == null) {
			setTopTable(null, null);
		}
		else {
			// For example a root of "ORDERS:abc" gives table "ORDERS" with options "abc"; a root
			// of "ORDERS" gives null options, which the defaults then replace.
			Pair<String,String> table_and_options = splitTableAndOptions(table_nameopts_tree.getRoot());
			String top_table_name = table_and_options.fst();
			String top_table_options = table_and_options.snd();
			if (top_table_options == null && defaultTableOptions != null) {  // use default options if top table has none set
				top_table_options = defaultTableOptions.get(top_table_name);
			}
			setTopTable(top_table_name, top_table_options);
		}
		// Children are built only when a top editor exists; each child gets that editor as its
		// controlling editor, so its own setTopTable goes through createRelatedRecordsTable. An
		// exception from any child aborts the whole construction.
		if (topTableEditScroller != null && table_nameopts_tree != null) {
			List<Tree<String>> child_trees = table_nameopts_tree.getChildTrees();
			if (child_trees != null) {
				for(Tree<String> child_tree : child_trees) {
					TableTree dependent_tabletree = new TableTree(dbSchema, child_tree, 
							                                      topTableEditScroller.getTable(), 
							                                      fkPathsFilter, allowArbitraryTreeStructureChanges,
							                                      defaultTableOptions, customTableToDisplayFieldsMap,
							                                      connectAbility);
					dependentTableTrees.add(dependent_tabletree);
					dependentTableTreesPanel.add(dependent_tabletree);
				}
			}
			dependentTableTreesPanel.revalidate();
		}
	}
	
	/**
	 * Builds a combo with the blank entry plus every table name not hidden by the 'x' default
	 * option, sorted by the item ordering. The list is computed once per schema and cached
	 * statically.
	 */
	protected JComboBox createTableChoiceComboWithAllTables() {
		List<TableNameAndOptsItem> table_name_items = cachedTableNameItemsBySchema.get(dbSchema);
		if (table_name_items == null) { // not cached yet for this schema
			Set<String> table_names = dbSchema.getTableNames();
			table_name_items = new ArrayList<TableNameAndOptsItem>(1 + table_names.size());
			table_name_items.add(NO_SELECTION);
			for(String table_name : table_names) {
				if (defaultTableOptions != null && SchemaBrowser.isOptionOnInString('x', defaultTableOptions.get(table_name), false)) {
					continue; // skip if hidden
				}
				table_name_items.add(new TableNameAndOptsItem(table_name, null));
			}
			// NO_SELECTION is sorted along with the names, so its position follows
			// TableNameAndOptsItem's ordering.
			Collections.sort(table_name_items);
			cachedTableNameItemsBySchema.put(dbSchema, table_name_items);
		}
		// JComboBox copies the array into its own model, so adding items to one combo leaves the
		// cached list and the other combos unchanged.
		JComboBox table_choice_combo = new JComboBox(table_name_items.toArray());
		return table_choice_combo;
	}
	
	/**
	 * Puts a grip icon in the scroll pane's lower-right corner; dragging it sets the scroller's
	 * preferred size so the table can be resized by hand.
	 */
	protected void installResizingCornerButton(final TableEditScroller tes) {
		final JLabel resize_drag_comp = new JLabel(TableEdit.loadIcon("grip_square.gif"));
		tes.getScrollPane().setCorner(JScrollPane.LOWER_RIGHT_CORNER, resize_drag_comp);
		// An array so the anonymous listeners can share and change it. For example, with a 750x150
		// scroller and a press at (740,145), the offset is (10,5); dragging to (800,200) then sets
		// the preferred size to 810x205, keeping the corner the same distance from the pointer.
		final int[] press_offset_to_corner = new int[2]; // offset of button press to TableEditScroller lower-right corner
		resize_drag_comp.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				Point press_pt = SwingUtilities.convertPoint(resize_drag_comp, me.getX(), me.getY(), tes);
				Dimension size = tes.getSize();
				press_offset_to_corner[0] = (size.width - press_pt.x);
				press_offset_to_corner[1] = (size.height - press_pt.y);
			}
			public void mouseReleased(MouseEvent me) { 
				// Cleared on release; the next press sets the offset afresh.
				press_offset_to_corner[1] = press_offset_to_corner[0] = 0;
			}
		});
		resize_drag_comp.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent me) {
				Point tes_pt = SwingUtilities.convertPoint(resize_drag_comp, me.getX(), me.getY(), tes);
				tes.setPreferredSize(new Dimension(tes_pt.x + press_offset_to_corner[0], tes_pt.y + press_offset_to_corner[1]));
				tes.invalidate();
				TableTree.this.revalidate();
				TableTree.this.repaint();
			}
		});
	}

	/**
	 * Selects the item in the combo, tears down the old top editor and its listener links, builds
	 * the new editor (filtered when there is a controlling editor), reconnects each dependent by a
	 * foreign-key path, installs the bars and resize grip, and fires a replacement event. A null
	 * name leaves the panel with no top table.
	 */
	public void setTopTable(String table_name, String opts_str) throws PathNotFoundException, UserCanceledException, SQLException {
		TableNameAndOptsItem nameopts_item = new TableNameAndOptsItem(table_name != null? table_name : "", opts_str);
		topTableChoice.removeActionListener(this);
		// A non-editable JComboBox only selects an item equal to one in its model, so a choice
		// that wasn't there is added first and then selected.
		if (! nameopts_item.equals(topTableChoice.getSelectedItem())) {  
			topTableChoice.setSelectedItem(nameopts_item);
			if (! nameopts_item.equals(topTableChoice.getSelectedItem())) {
				topTableChoice.addItem(nameopts_item);  // item must not be already in combo box so add it and then set as selection 
				topTableChoice.setSelectedItem(nameopts_item);
			}
		}
		topTableChoice.addActionListener(this);
		// The add-dependent controls stay hidden unless a new editor is built below.
		if (addDependentPanel != null) {
			addDependentPanel.setVisible(false);
		}
		// Kept so the replacement event can report the editor being replaced.
		TableEditScroller old_top_tes = topTableEditScroller;
		if (topTableEditScroller != null) {
			topTableHolder.removeAll(); 
			topTableAccessoryHolder.removeAll();
			TableEdit old_top_te = topTableEditScroller.getTable();
			topTableEditScroller = null;
			// Removes the listeners on the controlling editor's selection that were refreshing the
			// old top editor.
			if (extControllingTableEdit != null) {
				RelatedRecordsSelectionListener.removeListenersForTarget(old_top_te, extControllingTableEdit.getSelectionModel());
			} 
			// For each dependent, drops the old top editor's listeners that targeted it and resets
			// each filter level they used, so the dependent isn't left filtered by the old table's
			// selection.
			for(TableTree dep_tabletree : dependentTableTrees) {
				TableEdit dependent_te = dep_tabletree.getTopTableEditScroller().getTable();
				List<RelatedRecordsSelectionListener> related_rcds_listeners = RelatedRecordsSelectionListener.removeListenersForTarget(dependent_te, old_top_te.getSelectionModel());
				for(RelatedRecordsSelectionListener l : related_rcds_listeners) {
					dependent_te.setFilter(l.getTargetFilterLevel(), null, null);
				}
				dep_tabletree.extControllingTableEdit = null;
			}
		}
		// With a null name the dependents stay in the list but aren't connected to any editor.
		if (table_name != null) {
			TableEdit new_top_te = 
				extControllingTableEdit != null?
				                         createRelatedRecordsTable(extControllingTableEdit, table_name, opts_str) : 
				                         createTableEditForTable(table_name, opts_str);
			new_top_te.setRequeryAfterInsertAll(true);
			// try to recreate related-row listening relationship with dependent tables if possible
			for(Iterator<TableTree> deps_it = dependentTableTrees.iterator(); deps_it.hasNext(); ) {
				TableTree dep_tabletree = deps_it.next();
				try {
					dep_tabletree.extControllingTableEdit = new_top_te;
					TableEdit dependent_te = dep_tabletree.getTopTableEditScroller().getTable();
					PathsFilter paths_filter = 
						fkPathsFilter == null && ! promptChooseBetweenMultiplePaths? PathsFilter.SHORTEST_PATHS_FILTER :
							                                                         fkPathsFilter; 
					// The path runs from the new top table to the dependent's primary table;
					// getUnusedFilterLevel gives the new link its own filter level, leaving the
					// dependent's other filters in place.
					List<String> path_to_dependent = SchemaUtils.getPath(table_name, dependent_te.getPrimaryTableName(), dbSchema, paths_filter, promptChooseBetweenMultiplePaths, this);
					RelatedRecordsSelectionListener row_sel_listener = 
						new RelatedRecordsSelectionListener(new_top_te, dependent_te, path_to_dependent, dependent_te.getUnusedFilterLevel(), dbSchema);
					new_top_te.getSelectionModel().addListSelectionListener(row_sel_listener);
					dep_tabletree.extControllingTableEdit = new_top_te;
					// Requeries the dependent right away so it matches the new top table's current
					// selection.
					row_sel_listener.launchRequeryOnTarget();					
				}
				catch(UserCanceledException ce) {
				}
				catch(PathNotFoundException pnfe) {  // just skip this table if path not found
				}
			}
			// With a controlling editor the new table is queried here only when that editor has
			// rows selected; a table without one isn't queried here and is left to launchQuery.
			if (extControllingTableEdit != null && extControllingTableEdit.getSelectedDataRowIndexes().size() > 0) {
				new_top_te.launchQuery();
			}
			
			topTableEditScroller = new TableEditScroller(new_top_te);
			topTableEditScroller.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			installResizingCornerButton(topTableEditScroller);
			JToolBar tb = new_top_te.getToolBar();
			tb.setAlignmentX(Component.LEFT_ALIGNMENT);
			tb.setMargin(new Insets(0,0,0,0));
			topTableAccessoryHolder.add(tb);
			// Visibility follows the current flags, so bars on a replaced table keep earlier
			// setToolBarsVisible and setMenuBarsVisible choices.
			tb.setVisible(showToolBarOnEachTable);
			JMenuBar mb = new_top_te.getMenuBar();
			mb.setAlignmentX(Component.LEFT_ALIGNMENT);
			topTableAccessoryHolder.add(mb);
			mb.setVisible(showMenuBarOnEachTable);
			
			topTableHolder.add(topTableEditScroller, BorderLayout.CENTER);
			topTableEditScroller.setPreferredSize(new Dimension(750, tableHeights));
			if (addDependentPanel != null) {
				addDependentPanel.setVisible(true);
				// The label shows the table name after SchemaUtils.unQualify.
				addDependentLabel.setText(new StringBuilder("as dependent of ").append(SchemaUtils.unQualify(table_name)).toString());
			}
		}	
		// Fires whenever the scroller reference changes, including to or from null; every call
		// with a name builds a new scroller, so those calls always fire.
		if (old_top_tes != topTableEditScroller) { 
			fireTopTableReplaced(old_top_tes, topTableEditScroller);
		}
		revalidate();
		repaint();
	}
	
	public TableEditScroller getTopTableEditScroller() {
		return topTableEditScroller;
	}
	
	/**
	 * The string may carry options as "name:options", which the child's constructor splits. Throws
	 * an unchecked exception when no top table is set; if building the child fails, nothing is
	 * added.
	 */
	public TableTree addDependent(String table_nameopts_str) throws PathNotFoundException, SQLException, UserCanceledException {
		if (topTableEditScroller == null) {
			throw new RuntimeException("Cannot add dependent when top table is not set");
		}
		TableTree dependent_tabletree = new TableTree(dbSchema, new Tree<String>(table_nameopts_str), 
				                                      topTableEditScroller.getTable(), 
				                                      fkPathsFilter, allowArbitraryTreeStructureChanges, 
				                                      defaultTableOptions, customTableToDisplayFieldsMap,
				                                      connectAbility);
		dependentTableTrees.add(dependent_tabletree);
		dependentTableTreesPanel.add(dependent_tabletree);
		dependent_tabletree.revalidate();
		dependent_tabletree.repaint();
		return dependent_tabletree;
	}
	
	/**
	 * Recursively mirrors the panel tree; the root value is null when this panel has no top table.
	 */
	public Tree<TableEditScroller> getTableEditScrollerTree() {
		Func<TableTree,Tree<TableEditScroller>> tbl_tree_to_tes_tree = new Func<TableTree,Tree<TableEditScroller>>() {
			public Tree<TableEditScroller> apply(TableTree ttree) { return ttree.getTableEditScrollerTree(); }
		};
		List<Tree<TableEditScroller>> dep_tes_trees = ListUtilities.map(tbl_tree_to_tes_tree, dependentTableTrees);
		return new Tree<TableEditScroller>(topTableEditScroller, dep_tes_trees);
	}
	
	public void setTopTableChoices(List<String> table_nameopts_strings) {
		topTableChoice.removeActionListener(this);
		// keep the current selection, which must be among the new choices with the same table options
		TableNameAndOptsItem sel_item = (TableNameAndOptsItem) topTableChoice.getSelectedItem();
		// Each string is split as by splitTableAndOptions, so "T:ab" becomes table "T" with
		// options "ab".
		List<TableNameAndOptsItem> table_nameopts_items = new ArrayList<TableNameAndOptsItem>(1 + table_nameopts_strings.size());
		for(String nameopts_str : table_nameopts_strings) {
			Pair<String,String> table_and_opts = splitTableAndOptions(nameopts_str);
			table_nameopts_items.add(new TableNameAndOptsItem(table_and_opts.fst(), table_and_opts.snd()));
		}
		topTableChoice.setModel(new DefaultComboBoxModel(table_nameopts_items.toArray()));
		// The current selection must equal one of the new items, options included, unless it is
		// null or the blank item.
		if (sel_item != null && sel_item != NO_SELECTION && ! table_nameopts_items.contains(sel_item)) {
			throw new IllegalArgumentException("List of table choices must include the current table with its table options"); 
		}
		topTableChoice.setSelectedItem(sel_item);
		topTableChoice.addActionListener(this);
	}
	
	/**
	 * Reverses splitTableAndOptions for each combo item: table "T" with null options gives "T",
	 * and with options "ab" gives "T:ab".
	 */
	public List<String> getTopTableChoices() { 
		List<String> table_nameopts = new ArrayList<String>();
		for(int i = 0; i < topTableChoice.getItemCount(); i++) {
			TableNameAndOptsItem tni = (TableNameAndOptsItem) topTableChoice.getItemAt(i);
			table_nameopts.add(tni.getTableName() + (tni.getTableOptions() != null? ":" + tni.getTableOptions() : ""));
		}
		return table_nameopts;
	}
	
	/**
	 * Queries only this panel's top table and does nothing when there is none.
	 */
	public void launchQuery() {
		if (topTableEditScroller != null) {
			topTableEditScroller.getTable().launchQuery();
		}
	}
	
	public JPanel getTopTableToolBarPanel() {
		return topTableAccessoryHolder;
	}
	
	/** Show or hide the menu bar at the top of each table. */
	public void setMenuBarsVisible(boolean v) {
		// Stored so bars installed by a later setTopTable get the same visibility.
		showMenuBarOnEachTable = v;
		for(Component c : topTableAccessoryHolder.getComponents()) {
			if (c instanceof JMenuBar) {
				c.setVisible(showMenuBarOnEachTable);
			}
		}
		topTableAccessoryHolder.revalidate();
		// Applied down the whole subtree.
		for(TableTree dep_tabletree : dependentTableTrees) {
			dep_tabletree.setMenuBarsVisible(v);
		}
	}
	
	/** Show or hide the tool bar at the top of each table. */
	public void setToolBarsVisible(boolean v) {
		// Stored so bars installed by a later setTopTable get the same visibility.
		showToolBarOnEachTable = v;
		for(Component c : topTableAccessoryHolder.getComponents()) {
			if (c instanceof JToolBar) {
				c.setVisible(showToolBarOnEachTable);
			}
		}
		topTableAccessoryHolder.revalidate();
		for(TableTree dep_tabletree : dependentTableTrees) {
			dep_tabletree.setToolBarsVisible(v);
		}
	}
	
	/**
	 * Expects a top table to be set, since it reads topTableEditScroller directly. Negative
	 * heights become 0 here, and each child clamps the value it receives in the same way.
	 */
	public void setTableHeights(int h) {
		tableHeights = h >= 0? h : 0;
		topTableEditScroller.setPreferredSize(new Dimension(800, tableHeights));
		topTableEditScroller.revalidate();
		for(TableTree dep_tabletree : dependentTableTrees) {
			dep_tabletree.setTableHeights(h);
			dep_tabletree.revalidate();
		}
		revalidate();
		repaint();
	}
	
	public int getTableHeights() {
		return tableHeights;
	}
	
	/**
	 * For each dependent, draws a dashed vertical line down from the previous branch point, a
	 * quarter-circle turn, a horizontal line to the dependent's left edge and a small arrowhead,
	 * all in a darker shade of the background.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		Stroke prev_stroke = g2d.getStroke();
		Color prev_color = g2d.getColor();
		g2d.setColor(getBackground().darker());
		Stroke thick_stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		Stroke thick_dashing_stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{10, 5}, 0);
		Stroke thin_stroke = new BasicStroke(1f);
		Rectangle top_table_bounds = topTableHolder.getBounds();
		// Connectors start 10 pixels right of the top table's left edge, just below its bottom
		// edge.
		int start_x = top_table_bounds.x + 10;
		int start_y = top_table_bounds.y + top_table_bounds.height;
		int last_y = start_y;
		for(Iterator<TableTree> deps_it = dependentTableTrees.iterator(); deps_it.hasNext(); ) {
		    TableTree dep_tabletree = deps_it.next();
		    // The target point is the dependent's left edge at half its tableHeights, converted
		    // into this panel's coordinates. For example, with the holder at y=40 and 150 high,
		    // the first dashed segment starts at y=190; a dependent whose midpoint maps to y=275
		    // gets a dashed line down to 255, then the arc in the 20x20 box at (start_x,255).
		    Point dep_mid_left = SwingUtilities.convertPoint(dep_tabletree, 0, dep_tabletree.getTableHeights()/2, this);
		    g2d.setStroke(thick_dashing_stroke);
		    g2d.drawLine(start_x, last_y, start_x, dep_mid_left.y - 20);
		    g2d.setStroke(thick_stroke);
		    g2d.drawArc(start_x, dep_mid_left.y - 20, 20, 20, 180, 90);
		    g2d.drawLine(start_x + 20, dep_mid_left.y, dep_mid_left.x, dep_mid_left.y);
		    g2d.setStroke(thin_stroke);
		    g2d.fillPolygon(new int[]{dep_mid_left.x, dep_mid_left.x - 10, dep_mid_left.x - 10}, new int[]{dep_mid_left.y, dep_mid_left.y - 5, dep_mid_left.y + 5}, 3);
		    // The next dependent's dashed line starts where this one's arc began, so the vertical
		    // segments join into one trunk.
		    last_y = dep_mid_left.y - 20;
		}
		// Restores the stroke and color so later painting with this Graphics isn't affected.
		g2d.setStroke(prev_stroke);
		g2d.setColor(prev_color);
	}
	
	/**
	 * Handles height commands from any source, then choices from the top-table combo and the
	 * add-dependent combo. Database and path errors are shown in dialogs, and a user cancel is
	 * ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		String acmd = ae.getActionCommand();
		if (acmd == INCREASE_TABLE_HEIGHT_CMD) {
			setTableHeights(getTableHeights() + TABLE_HEIGHT_INCREMENT);
		}
		else if (acmd == DECREASE_TABLE_HEIGHT_CMD) {
			int new_height = getTableHeights() - TABLE_HEIGHT_INCREMENT;
			// Decreasing never goes below 1 pixel; for example, a height of 5 gives -5, which
			// becomes 1.
			if (new_height <= 0) {
				new_height = 1;
			}
			setTableHeights(new_height);
		}
		else if (src == topTableChoice && topTableChoice.getSelectedItem() != NO_SELECTION) {
			try {
				String table_name = ((TableNameAndOptsItem)topTableChoice.getSelectedItem()).getTableName();
				String table_opts = ((TableNameAndOptsItem)topTableChoice.getSelectedItem()).getTableOptions();
				// Rebuilds only when no table is set or the chosen name differs from the current
				// editor's getName(); picking the same name with other options leaves the table as
				// it is.
				if (topTableEditScroller == null || ! topTableEditScroller.getTable().getName().equals(table_name)) {
					// no table set, or new table is different, then re-create
					if (table_opts == null) {// selection did not specify options, so set to default
						table_opts = defaultTableOptions != null?
								     defaultTableOptions.get(table_name) :
								     null;
					}
					setTopTable(table_name, table_opts);
				}
			}
			catch(PathNotFoundException pnfe) {
				JOptionPane.showMessageDialog(TableTree.this, 
						                      "No relationship between tables " + pnfe.getSourceTableName() + " and " + pnfe.getTargetTableName() + " could be found.", 
						                      "Tables' Relation Unknown", 
						                      JOptionPane.INFORMATION_MESSAGE);
			}
			catch(SQLException se) {
				System.err.println(se);
				JOptionPane.showMessageDialog(TableTree.this, 
						"Unexpected error creating spreadsheet with related records.\n" +
						"The specific error was:\n" + se.getMessage(), 
						"Unexpected Error", 
						JOptionPane.ERROR_MESSAGE);
			}
			catch(UserCanceledException e)  {
			} 
		}
		else if (src == addDependentCombo && addDependentCombo.getSelectedItem() != NO_SELECTION && addDependentCombo.getSelectedItem() != NO_SELECTION) {
			try {
				if (topTableEditScroller != null) {
					addDependent(((TableNameAndOptsItem)addDependentCombo.getSelectedItem()).getTableName());
				}
				else {
					// Beeps because a dependent needs a top table to attach to.
					Toolkit.getDefaultToolkit().beep();
				}
				// Resetting to the blank item fires this handler again, but the blank item is
				// ignored by the condition above.
				addDependentCombo.setSelectedItem(NO_SELECTION);
			}
			catch(PathNotFoundException pnfe) {
				JOptionPane.showMessageDialog(TableTree.this, 
						                      "No relationship between tables " + pnfe.getSourceTableName() + " and " + pnfe.getTargetTableName() + " could be found.", 
						                      "Tables' Relation Unknown", 
						                      JOptionPane.INFORMATION_MESSAGE);
			}
			catch(SQLException se) {
				System.err.println(se);
				JOptionPane.showMessageDialog(TableTree.this, 
						"Unexpected error creating spreadsheet with related records.\n" +
						"The specific error was:\n" + se.getMessage(), 
						"Unexpected Error", 
						JOptionPane.ERROR_MESSAGE);
			}
			catch(UserCanceledException e)  {
			} 
		}
	}
	
	/* Scrollable interface methods for JScrollPane */
	
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// Fixed viewport size, independent of the number of tables shown.
		return new Dimension(800,600);
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
			int direction) {
		return 250;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// Not tracking the viewport keeps the panel at its preferred size, so the enclosing scroll
		// pane shows scrollbars when needed.
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
			int direction) {
		// Fixed 50-pixel step for scroll arrows and wheel in either direction.
		return 50;
	}
	
	
	public void addTopTableReplacementListener(TableReplacementListener l) {
		topTableReplacementListeners.add(l);
	}
	
	public boolean removeTopTableReplacementListener(TableReplacementListener l) {
		return topTableReplacementListeners.remove(l);
	}
	
	/**
	 * Notifies listeners synchronously, in the order they were added; called by setTopTable after
	 * the new editor is installed.
	 */
	public void fireTopTableReplaced(TableEditScroller old_tes, TableEditScroller new_tes) {
		TableReplacementEvent e = new TableReplacementEvent(this, old_tes, new_tes);
		for (TableReplacementListener l : topTableReplacementListeners) {
			l.tableReplaced(e);
		}
	}
	
	/**
	 * Either scroller may be null when the panel goes from or to having no top table.
	 */
	public static class TableReplacementEvent {
		TableTree srcTree;
		TableEditScroller oldTableEditScroller;
		TableEditScroller newTableEditScroller;
		
		public TableReplacementEvent(TableTree src, TableEditScroller old_tes, TableEditScroller new_tes) {
			srcTree = src;
			oldTableEditScroller = old_tes;
			newTableEditScroller = new_tes;				
		}
		
		public TableTree getSourceTree() { return srcTree; }
		public TableEditScroller getOldTableEditScroller() { return oldTableEditScroller; }
		public TableEditScroller getNewTableEditScroller() { return newTableEditScroller; }			
	}
	
	public static interface TableReplacementListener {
		public void tableReplaced(TableReplacementEvent evt);				
	}
	
	/**
	 * Splits at the first colon: "A:b:c" gives ("A","b:c"), "A:" gives ("A",""), "A" gives
	 * ("A",null), and null gives (null,null).
	 */
	public static Pair<String, String> splitTableAndOptions(String table_and_maybe_options_str) {
		String table = null;
		String options = null;
		if (table_and_maybe_options_str != null) {
			int colon_ix = table_and_maybe_options_str.indexOf(':');
			if (colon_ix != -1) {
				table = table_and_maybe_options_str.substring(0, colon_ix);
				options = table_and_maybe_options_str.substring(colon_ix+1);
			}
			else {
				table = table_and_maybe_options_str;
				options = null;
			}
		}
		return Pair.make(table, options);
	}
	
	/**
	 * Finds a foreign-key path from the source editor's primary table to the new table, builds the
	 * new editor and adds a filter generated through that path using the new editor's table alias
	 * as a new filter level. It then registers a listener on the source's selection so that filter
	 * level follows the rows selected in the source.
	 */
	protected TableEdit createRelatedRecordsTable(TableEdit te_src, String new_table_name, String options_str) 
	throws PathNotFoundException, SQLException, UserCanceledException {
		PathsFilter paths_filter = 
			fkPathsFilter == null && ! promptChooseBetweenMultiplePaths? PathsFilter.SHORTEST_PATHS_FILTER :
				                                                         fkPathsFilter;
		// Uses the same paths-filter choice as setTopTable; a cancelled prompt or a missing path
		// is thrown to the caller before any editor is built.
		List<String> path = SchemaUtils.getPath(te_src.getPrimaryTableName(), new_table_name, dbSchema, paths_filter, promptChooseBetweenMultiplePaths, this); 
		RelatedRecordsFilterGenerator rrfgen = new RelatedRecordsFilterGenerator(dbSchema, fkPathsFilter);
		TableEdit te = createTableEditForTable(new_table_name, options_str);
		Pair<String,String> filter_and_descr = 
			rrfgen.generateFilterFromSourceTableThroughPath(te_src, path, 
					                                        true, 
					                                        te.getPrimaryTableAlias());
		int filter_lvl = te.addNewFilter(filter_and_descr.fst(), filter_and_descr.snd());
		te_src.getSelectionModel().addListSelectionListener(new RelatedRecordsSelectionListener(te_src, te, path, filter_lvl, dbSchema));
		return te;
	}
	
	/**
	 * Builds an editor over the schema's fields for the table with the option mask parsed from the
	 * options string; drag is turned off on every editor built here.
	 */
	protected TableEdit createTableEditForTable(String table_name, String options_str) throws SQLException {
	    TableEdit te = new TableEdit(table_name, dbSchema.getFieldsForTable(table_name), getTableToDisplayFieldsMap(), null, TableEdit.optionMaskFromString(options_str), 5000, connectAbility);
	    te.setDragEnabled(false);
	    return te;
	}
	
	/**
	 * A non-null custom map replaces the schema's display-field map entirely rather than being
	 * merged with it.
	 */
	protected Map<String,String[]> getTableToDisplayFieldsMap() {
		return customTableToDisplayFieldsMap != null? customTableToDisplayFieldsMap : dbSchema.getTableToDisplayFieldsMap();
	}
}
