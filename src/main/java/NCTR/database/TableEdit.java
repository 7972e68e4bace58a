/*
 * Presents a DatabaseTableModel as an editable Swing grid whose rows are filter rows on top,
 * result rows in the middle and insert rows below, and turns user actions into model calls. Edits
 * to result rows pass through setValueAt(), which either saves each cell at once or marks the row
 * pending; the pending row is saved when the row selection changes or before a query or page move,
 * and failed saves are kept in failedUpdateRowIxs, which FastCellRenderer paints red.
 * tableChanged() shifts these row indexes as the model inserts or deletes rows, and resets them on
 * new results or column changes. Menus, tool bar buttons and key bindings all send single-letter
 * command strings to actionPerformed(), and the table listens to its own model's query events to
 * switch buttons and to size or hide columns. File import reads lines into insert rows in batches
 * posted to the event thread, while a full export reruns the last query on a worker thread.
 */
package NCTR.database;

import NCTR.util.FileBrowsingDirectoryAgent;
import NCTR.util.IntVector;
import NCTR.util.Pair;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * A JTable for querying, inserting, updating and deleting database records
 * through a {@link DatabaseTableModel}.
 *<ul><li>
 * Filter (query-by-example) rows at the top hold query criteria.
 *</li><li>
 * Insert rows at the bottom hold data to be inserted.
 *</li><li>
 * Data rows in between show query results, which may be updated or deleted.
 *</li><li>
 * Printing, export to text or Excel files and import from text files are supported.
 *</li></ul>
 */
public class TableEdit extends JTable 
                       implements Printable, ActionListener, QueryListener, MouseListener {
	
	/**
	 * Constructs a TableEdit for a single database table.
	 *
	 * @param  tablename the table to query and edit
	 * @param  field_info a Field for each column to be queried.
	 * @param  table_to_display_fields display fields for lookup tables.
	 * @param  dyn_fields_locator entity that will supply dynamic field names for this table.  See 
	 * 		{@link DynamicFieldsLocator} for more info.
	 * @param  options an int bitmask of options, as named as fields in this class.
	 *
	 * @see		#getOptions()
	 * @see 	#optionMaskFromString(java.lang.String)
	 */
	public TableEdit(String tablename, Field[] field_info, Map<String,String[]> table_to_display_fields, DynamicFieldsLocator dyn_fields_locator, int options, int page_size, ConnectAbility conn_ability) throws SQLException {
		// Builds a DefaultDatabaseTableModel for one named table and hands it to the model-based
		// constructor, using the table name as this component's name; the option bits decide which
		// menus, keys and edit paths that constructor enables.
		this(new DefaultDatabaseTableModel(tablename,field_info,table_to_display_fields,dyn_fields_locator,options,page_size,conn_ability), tablename);
	}
	
	public TableEdit(String qry_sql,
					 List<String> col_names,
					 String qry_name, // display name for this data
					 String primary_table,
					 String primary_table_alias_in_qry,
					 int options,
					 int page_size,
					 ConnectAbility conn_ability
					) throws SQLException {
		// Wraps a free-form SQL query; the primary table and its alias inside the query go to the
		// model with the column names, and qry_name becomes the component name returned by
		// getName().
		this(new DefaultDatabaseTableModel(qry_sql,col_names,primary_table,primary_table_alias_in_qry,options,page_size,conn_ability),
			 qry_name
			);
	}
	
	public TableEdit(String qry_sql,
					 String qry_name, // display name for this data
					 ConnectAbility conn_ability
					) throws SQLException {
		// Shortest form for a free-form query: it passes nulls for the column names, primary table
		// and alias, and uses DEFAULT_OPTIONS and DEFAULT_PAGE_SIZE.
		this(new DefaultDatabaseTableModel(qry_sql,
										   (List) null,
										   (String) null,
										   (String) null,
										   DEFAULT_OPTIONS, 
										   DEFAULT_PAGE_SIZE, 
										   conn_ability
										  ), 
			 qry_name
			);
	}
	
    /**
     * Constructs a TableEdit with a custom DatabaseTableModel.
     *
     * @param  te_name the name of this TableEdit (might be null)
     */  
	public TableEdit(DatabaseTableModel model, String te_name) throws SQLException { 
		// JTable's constructor runs createDefaultRenderers(), createDefaultEditors() and
		// tableChanged() inside this call, before any field below is set, which is why those
		// overrides use only static state or check constructionComplete.
		super(model);
		setName(te_name);
		
		// Option bits are copied into boolean fields once, here; later changes to the model's mask
		// do not reach these fields, while isOptionOn() reads the mask afresh on each call.
		int options = model.getOptions();
		fillFkCombosAutomatically = (options & FILL_FKCOMBOS_AUTOMATICALLY) != 0;
        smartSizeColumns = (options & SMARTSIZE_COLUMNS) != 0;
		requeryAfterInsertAll = (options & REQUERY_AFTER_INSERTING_ALL) != 0;
		requeryAfterUserSortingChanges = (options & IMMEDIATE_USER_COL_SORTING) != 0;
		dittosMode = false;
		updateForEachCellChange = (options & CELL_BY_CELL_DB_UPDATES) != 0;
		updateModeActive = false;
        selectExistingTextWhenEditingStarts = true;
        rowNeedingUpdateIx = -1; // data row with changes not yet saved, -1 if none
		// Indexes of data rows whose last database save failed; the renderer paints them red, and
		// tableChanged() shifts them when rows are inserted or deleted.
		failedUpdateRowIxs = new IntVector(3);
        clipboardHandler = new ClipboardHandler(this);
        filterListeners = new ArrayList<FilterListener>();
        // Filter levels held back from getUnusedFilterLevel(); see reserveFilterLevel().
        reservedFilterLevels = new HashSet<Integer>();
        tableDataChangeListeners = new ArrayList<TableDataChangeListener>();
		
        userSorting = true;
        // hiddenCols holds every column removed by hideColumn(); autoHiddenCols is the subset
        // removed by hideEmptyColumns(), kept apart so queryFinished() can bring them back before
        // judging the new results.
        hiddenCols = new ArrayList<TableColumn>();
        autoHiddenCols = new HashSet<TableColumn>();
		
        // Header renderers, cell renderers and cell editors are installed per column, because
        // createDefaultRenderers() and createDefaultEditors() leave JTable's class-based defaults
        // empty; tableChanged() repeats these three calls after a structure change.
        initColumnHeaders();
        setCellRenderers();
        setCellEditors();
		
		// Only one column can be selected at a time; copy, paste and column hiding all work from a
		// single selected column index.
		getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setRowSelectionAllowed(true);
		setColumnSelectionAllowed(false);
		// Typing into a cell hands focus to the editor; processKeyBinding() then puts the typed
		// character into filter-row editors.
		setSurrendersFocusOnKeystroke(true);
		// Columns keep their own widths, so the preferred widths from sizeColumns() hold and the
		// table scrolls sideways instead of squeezing columns.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		// Rows are made 20% taller than the look-and-feel default, truncated; e.g. 16 pixels
		// become 19.
		setRowHeight((int)(1.2*getRowHeight()));
		setBackground(Color.lightGray);
		
		// Gather basic font metrics for column resizes
		JComponent rend_comp = (JComponent) regularCellRenderer;
		// regularCellRenderer must already exist here, so setCellRenderers() has to run before
		// this measurement.
		FontMetrics fm = rend_comp.getFontMetrics(rend_comp.getFont());
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		// Average glyph width over the 62 letters and digits, by integer division; e.g. a total of
		// 434 pixels gives 7. getMaxDataSize() multiplies string lengths by this value.
		avgWidthPerChar = fm.stringWidth(alphabet)/62;
		
		if (smartSizeColumns) {
			// sizeColumns() depends on avgWidthPerChar, so it can only run after the width is
			// measured.
			sizeColumns();
		}
        registerKeyboardCommands(this);
        
        setupMouseListeners();
		
        // Column selection changes reach valueChanged(), which repaints the header so the selected
        // column's blue border follows; row selection changes already reach it through JTable's
        // own registration on the row selection model.
        getColumnModel().getSelectionModel().addListSelectionListener(this);
		// The table listens to its own model's query events to enable and disable the query and
		// stop buttons and to size and hide columns after results arrive.
		addQueryListener(this);
		
        // Initialize tool bar buttons and the unhide menus
        queryButton = new JButton(textInToolBarButtons ? "Query" : null);
		// A running query disables the query button, so its disabled icon serves as the loading
		// indicator.
		queryButton.setDisabledIcon(loadIcon("loading.gif"));
        stopQueryButton = new JButton(textInToolBarButtons ? "Stop" : null);
		autoHiddenColsMenu = new JMenu("auto-hidden columns");
		hiddenColsMenu = new JMenu("Unhide column");
		
		if (isOptionOn(LOAD_INITIALLY)) {
			// With LOAD_INITIALLY the first query starts during construction; otherwise the stop
			// button begins disabled because nothing is running.
			launchQuery();
		} else {
            stopQueryButton.setEnabled(false);

        }
		
        // Tool tips are switched off for both the table body and its header.
        ToolTipManager.sharedInstance().unregisterComponent(this);
        ToolTipManager.sharedInstance().unregisterComponent(getTableHeader());
		
		// From here on tableChanged() and valueChanged() do their row-tracking work; before this
		// point they only pass events on to JTable.
		constructionComplete = true;
		// Static creation listeners hear of each TableEdit once it is fully built.
		fireTableEditCreated(this);
	}
	
	//######################################  Basic Initialization #####################
	
	/**
	 * Sets up column header renderers.
	 */ 
	protected void initColumnHeaders() {
        // One shared renderer object serves every header cell; it reads the column index passed on
        // each call instead of keeping per-column state.
        TableCellRenderer header_renderer = createHeaderRenderer();
        TableColumnModel  column_model    = getColumnModel();
          
        for (int vcix=getColumnCount()-1; vcix>=0; vcix--) {
            TableColumn tab_col = column_model.getColumn(vcix);
			
			tab_col.setHeaderRenderer(header_renderer);
		}
	}
	
	/**
	 * Sets up cell renderers, with a separate renderer for lookup columns.
	 */
	protected void setCellRenderers() {
        TableCellRenderer fk_cell_renderer;
		
		// The two renderer instances differ only in whether text from the last colon on is
		// dropped; lookup columns get the stripping one, every other column the regular one.
		regularCellRenderer  = new FastCellRenderer(this,FastCellRenderer.NO_REMOVE_FK_VALS);
		fk_cell_renderer     = new FastCellRenderer(this,FastCellRenderer.REMOVE_FK_VALS);
		
        TableColumnModel  col_mod = getColumnModel();
		
        for (int vcix=getColumnCount()-1; vcix >= 0; vcix--) {
            TableColumn tab_col = col_mod.getColumn(vcix);
            
			if (getModel().isLookupColumn(tab_col.getModelIndex())) {
				tab_col.setCellRenderer(fk_cell_renderer);
			} else {
				tab_col.setCellRenderer(regularCellRenderer);
			}
			
        }
    }
	
	/**
	 * Sets up cell editors according to each column's type.
	 */
	 protected void setCellEditors() {
        TableColumnModel col_mod;
        Class     col_class;
        
        // Filter rows use this single editor in every column; getCellEditor(int,int) returns it
        // before a column's own editor is consulted.
        filterCellEditor     = new FilterCellEditor(this,selectExistingTextWhenEditingStarts,getDateFormats());
        // Text and numeric editors are kept in fields so the 'typing overwrites' menu item can
        // change their select-on-start behaviour later.
        textCellEditor       = new TextCellEditor(true,selectExistingTextWhenEditingStarts);
        
        // Date and blob editors are created lazily, at most once per call, and shared by every
        // column of that class.
        DateCellEditor date_editor = null;
        BlobCellEditor blob_editor = null;
		
        col_mod = getColumnModel();
        
        for (int vcix=getColumnCount()-1; vcix >= 0; vcix--) {
            TableColumn tab_col = col_mod.getColumn(vcix);
			int mod_cix = tab_col.getModelIndex();
			
			if (getModel().isLookupColumn(mod_cix)) {
				FkCellEditor fk_combo;
				
				// Each lookup column gets its own FkCellEditor bound to its model index; whether
				// it fills its choices automatically follows FILL_FKCOMBOS_AUTOMATICALLY.
				fk_combo    = new FkCellEditor(this,mod_cix,getAutoLoadsForeignValues(vcix));
				tab_col.setCellEditor(fk_combo);
			} else {
			  
				// The class is tested in the order Date, String, any Number subclass,
				// BlobCellValue; a column of another class gets no editor, only a console message.
				col_class = getModel().getColumnClass(mod_cix);
				
				if (Date.class == col_class) {
					if (date_editor == null) {
						date_editor = new DateCellEditor(getDateFormats(),getConnectAbility().isOracleDriver());
					}
					tab_col.setCellEditor(date_editor);
				} else if (String.class == col_class) {
					tab_col.setCellEditor(textCellEditor);
				} else if (Number.class.isAssignableFrom(col_class)) {
					// numCellEditor is a field, so the instance made on the first call is reused
					// after later structure changes.
					if (numCellEditor == null) {
						numCellEditor = new NumericCellEditor(selectExistingTextWhenEditingStarts);
					}
					tab_col.setCellEditor(numCellEditor);
				} else if (col_class == BlobCellValue.class) {
					if (blob_editor == null) {
						blob_editor = new BlobCellEditor();
					}
					tab_col.setCellEditor(blob_editor);
				} else {
					System.err.println("TableEdit.createEditors(): Don't know what kind of editor to install for column " + mod_cix + 
									   " which has class type " + col_class);
				}
			}
			
        }
    }
	
	
	/**
	 * Creates the column header renderer, showing sorting direction and rank,
	 * the selected column, and an asterisk on non-nullable columns.
	 */
	protected TableCellRenderer createHeaderRenderer() {
		DatabaseTableModel model = getModel();
		ListSelectionModel col_sel_model = getColumnModel().getSelectionModel();
		
        // Anonymous renderer: its instance initializer builds the two borders once, and each call
        // picks one by the column selection state.
        final DefaultTableCellRenderer header_renderer = new DefaultTableCellRenderer() {
            Border selectedBorder = null;
            Border regularBorder  = null;
            
            {
                selectedBorder = new BevelBorder(BevelBorder.RAISED,Color.blue,Color.blue.darker());
                regularBorder  = UIManager.getBorder("TableHeader.cellBorder");
            }		
			
            public Component getTableCellRendererComponent(JTable table,
														   Object value, 
														   boolean is_selected,
														   boolean has_focus,
														   int row, 
														   int vcix
														  ) {
                // Mark non-nullable columns with an asterisk
				if (vcix < getColumnModel().getColumnCount() && 
					model.getField(convertColumnIndexToModel(vcix)).isKnownToBeNotNullable()) {
					// The asterisk is added only to String header values of columns known to be
					// not nullable, e.g. NAME becomes 'NAME *'.
					if (value instanceof String) {
						value = (String) value + " *";
					}
				} else {
                    setForeground(Color.black);
				}
				
                // Set border if selected column
                if (col_sel_model.isSelectedIndex(vcix)) {
                    // The selected column's header cell gets a blue raised bevel; others get the
                    // look-and-feel header border.
                    setBorder(selectedBorder);
                } else {
                    setBorder(regularBorder);
                }
				
				// Set up sorting icon and header text
				int mod_cix = convertColumnIndexToModel(vcix);
                // Sort direction from the model: positive shows the up arrow, negative the down
                // arrow, zero no icon.
                int sort_dir = model.getSortingForColumn(mod_cix);
				
				setIcon(sort_dir >  0 ? getUpIcon() :
						sort_dir <  0 ? getDownIcon() :
						null
					   );
				
                int sort_rank = 0;
                if (sort_dir != 0) {
                    sort_rank = model.getSortRankForColumn(mod_cix);
				}
                // The rank prefix appears only when more than one column is sorted, e.g. the
                // second sort key reads '(2)  NAME'.
                if (sort_rank != 0 && model.getNumberOfSortColumns() > 1) {
                    setText("(" + sort_rank + ")  " + value.toString());
                } else {
					setText(value.toString());
                }
               
                return this;
			}
			
        };
		
        // The header may be missing when this runs, so its font is copied only when it exists.
        if ( getTableHeader() != null ) {
            header_renderer.setFont(getTableHeader().getFont());
		}
        header_renderer.setHorizontalAlignment(SwingConstants.CENTER);
        header_renderer.setDisabledIcon(null);
		
		return header_renderer;
	}
	
	
	
	protected void registerKeyboardCommands(JComponent top_component) {
        // Bindings on top_component fire while it or any descendant has focus; Enter runs the
        // query only from a filter row or with no row selected, so Enter on data and insert rows
        // keeps its JTable meaning.
        top_component.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				int sel_rix = getSelectedRow();
				// Enter runs the query when nothing or a filter row is selected
				if (sel_rix == -1 || isQbeRow(sel_rix)) {
					launchQuery();
				}
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
        // The string 'a' equals QUERY_CMD, so Ctrl-Q reaches actionPerformed() as a query command;
        // 'f' and 'g' below likewise equal DELETE_ROWS_CMD and DUPLICATE_ROWS_CMD.
        top_component.registerKeyboardAction(this,"a",KeyStroke.getKeyStroke(KeyEvent.VK_Q,KeyEvent.CTRL_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); // query
		
		if (isOptionOn(DELETES_ALLOWED)) {
			// Ctrl-Delete is bound only when the option mask allows deletes.
			top_component.registerKeyboardAction(this,"f",KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,KeyEvent.CTRL_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);  // delete
		}
		
        // Ctrl-C and Ctrl-V go into the table's own focused input map, which is consulted before
        // JTable's ancestor-level copy and paste bindings while the table itself has focus.
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK), "copycell");
        getActionMap().put("copycell", new AbstractAction("Copy Cell",getCopyIcon()) {
			public void actionPerformed(ActionEvent ae) {
				copyCellValue();
			}
		});
        
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK), "pastecell");
        getActionMap().put("pastecell", new AbstractAction("Paste Cell",getPasteIcon()) {
			public void actionPerformed(ActionEvent ae) {
				paste();
			}
		});
        
		if (isOptionOn(INSERTS_ALLOWED)) {
			// Ctrl-D, which copies selected rows into new insert rows, is bound only when inserts
			// are allowed.
			top_component.registerKeyboardAction(this,"g",KeyStroke.getKeyStroke(KeyEvent.VK_D,KeyEvent.CTRL_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); //duplicate row
		}
	}
	
	protected void setupMouseListeners() {
        // The same listener handles clicks on the header and on the body; mouseClicked() tells
        // them apart by event source.
        getTableHeader().addMouseListener(this);
        addMouseListener(this);
	}
	
	protected JMenuBar createMenuBar() {
		JMenuBar menu_bar;
		JMenu     edit_menu;
		JMenuItem import_mi;
		JMenuItem pagesize_mi;
		JMenuItem show_qry_mi;
		
		boolean inserts_allowed = isOptionOn(INSERTS_ALLOWED);
		
		menu_bar = new JMenuBar();
		
		// The Edit Menu.
		edit_menu = createEditMenu();
		menu_bar.add(edit_menu);
		
		// The View Menu.
		JMenu view_menu = new JMenu("View");
		menu_bar.add(view_menu);
		
		// Hiding acts on the lowest selected column index; see the HIDE_COLUMN_CMD branch of
		// actionPerformed().
		JMenuItem hide_col_mi = new JMenuItem("Hide selected column");
		hide_col_mi.setActionCommand(HIDE_COLUMN_CMD);
		hide_col_mi.addActionListener(this);
		view_menu.add(hide_col_mi);
		
		// Auto-hidden columns get their own submenu nested inside the unhide menu, mirroring
		// autoHiddenCols as a subset of hiddenCols.
		view_menu.add(hiddenColsMenu);
		hiddenColsMenu.add(autoHiddenColsMenu);
		
		// Create dittos mode toggler
		dittosModeCheck = new JCheckBoxMenuItem("Use dittos (\") for repeated values");
		// The check item's state is read back in actionPerformed() and passed to setDittosMode().
		dittosModeCheck.setActionCommand(TOGGLE_DITTO_MODE_CMD);
		dittosModeCheck.setSelected(dittosMode);
		dittosModeCheck.addActionListener(this);
		view_menu.add(dittosModeCheck);
		
		// Create "Move single-val columns to end" action
		JMenuItem move_single_val_cols_to_end_mi = new JMenuItem("Move columns with single repeating value to end");
		move_single_val_cols_to_end_mi.setActionCommand(MOVE_SINGLE_VALUE_COLUMNS_TO_END_CMD);
		move_single_val_cols_to_end_mi.addActionListener(this);
		view_menu.add(move_single_val_cols_to_end_mi);
		
		// Create page size settings prompt
		pagesize_mi = new JMenuItem("Adjust # records per page...");
		pagesize_mi.setActionCommand(ADJUST_PAGE_SIZE_CMD);
		pagesize_mi.addActionListener(this);
		view_menu.add(pagesize_mi);
		
		// Create record-counting toggler		
		countTotalResultsCheck = new JCheckBoxMenuItem("Count total results (slower queries)");
		countTotalResultsCheck.setActionCommand(TOGGLE_COUNT_TOTAL_RESULTS_CMD);
		// The initial check state comes from the model, so the item matches the model's counting
		// setting.
		countTotalResultsCheck.setSelected(getShouldCountTotalRecordsInResultSet());
		countTotalResultsCheck.addActionListener(this);
		view_menu.add(countTotalResultsCheck);
		
		// Create col-resize action
		JMenuItem size_cols_mi = new JMenuItem("Resize columns to fit data");
		size_cols_mi.setActionCommand(SIZE_COLS_TO_FIT_DATA_CMD);
		size_cols_mi.addActionListener(this);
		view_menu.add(size_cols_mi);
		
		// Create "Show query string" action for certain users only
		String user = System.getProperty("user.name").toUpperCase();
		// The console query item is added only for a few fixed login names, compared after
		// upper-casing the user.name system property.
		if ("DEVADMIN".equals(user) || "QUERYADMIN".equals(user) || "SUPPORTUSER".equals(user)) { 
			show_qry_mi = new JMenuItem("Show Query String on Console");
			show_qry_mi.setActionCommand(SHOW_QUERY_CMD);
			show_qry_mi.addActionListener(this);
			view_menu.add(show_qry_mi);
		}
		
		//----- Create Input/Output Menu ------
		JMenu io_menu = new JMenu(IO_MENU_NAME);
		menu_bar.add(io_menu);
		
		JMenuItem print_mi = new JMenuItem("Print"); 
		print_mi.setActionCommand(PRINT_CMD);
		print_mi.addActionListener(this);
		io_menu.add(print_mi);
		
		//------ Create Import/Export menu items ------
		JMenuItem export_mi = new JMenuItem("Export to file",getExportIcon());
		export_mi.setActionCommand(EXPORT_CMD);  
		export_mi.addActionListener(this);    
		io_menu.add(export_mi);
		// Import is offered only when inserts are allowed, since it creates insert rows.
		if (inserts_allowed) {
			import_mi = new JMenuItem("Import from file"); 
			import_mi.setActionCommand(IMPORT_FROM_FILE_CMD);
			import_mi.addActionListener(this);
			io_menu.add(import_mi); 
		}
		
		return menu_bar;
	}
	
	/**
	 * Creates the Edit menu.
	 */
    public JMenu createEditMenu() {
        JMenu    edit_menu;
        
        edit_menu = new JMenu("Edit");
        boolean inserts_allowed = isOptionOn(INSERTS_ALLOWED);
        boolean deletes_allowed = isOptionOn(DELETES_ALLOWED);
        boolean updates_allowed = isOptionOn(UPDATES_ALLOWED);
        
        
        // copy and paste
        if (updates_allowed || inserts_allowed) {
            // Cell copy and paste, the paste options and the overwrite toggle exist only when
            // updates or inserts are allowed.
            JMenuItem copy_mi = new JMenuItem("Copy cell value",getCopyIcon());
            copy_mi.setActionCommand(COPY_CMD);
            copy_mi.addActionListener(this);
            copy_mi.setAccelerator(KeyStroke.getKeyStroke("ctrl pressed C"));
            edit_menu.add(copy_mi);
            JMenuItem paste_mi = new JMenuItem("Paste cell value",getPasteIcon());
            paste_mi.setActionCommand(PASTE_CMD);
            paste_mi.addActionListener(this);
            paste_mi.setAccelerator(KeyStroke.getKeyStroke("ctrl pressed V"));
            edit_menu.add(paste_mi);
            
            JMenu paste_options_menu = new JMenu("Paste options");
            edit_menu.add(paste_options_menu);
            paste_options_menu.add(pasteAppendRadioButton = new JRadioButtonMenuItem("append"));
            paste_options_menu.add(pastePrependRadioButton = new JRadioButtonMenuItem("prepend"));
            // The three paste modes share one button group with replace selected at start; paste()
            // reads their state at paste time and treats missing items as replace.
            paste_options_menu.add(pasteReplaceRadioButton = new JRadioButtonMenuItem("replace", null, true));
            ButtonGroup bg = new ButtonGroup();
            bg.add(pasteAppendRadioButton);
            bg.add(pastePrependRadioButton);
            bg.add(pasteReplaceRadioButton);
            
            paste_options_menu.addSeparator();
            
            // Auto-increment finds the first run of digits in the copied value and counts it
            // across the pasted rows; see paste().
            paste_options_menu.add(pasteAutoIncrementNumbersCheck = new JCheckBoxMenuItem("auto-increment contained numbers", false));
            
            edit_menu.addSeparator();
            
            final JCheckBoxMenuItem typing_overwrites_mi = new JCheckBoxMenuItem("typing overwrites previous cell contents");
            typing_overwrites_mi.setSelected(selectExistingTextWhenEditingStarts);
            // Applies the select-on-start setting to the text, filter and numeric editors
            // together; the numeric one may not exist yet if no numeric column has been seen.
            typing_overwrites_mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    TableEdit.this.selectExistingTextWhenEditingStarts = typing_overwrites_mi.isSelected();
                    TableEdit.this.textCellEditor.setSelectContentsInitially(TableEdit.this.selectExistingTextWhenEditingStarts);
                    TableEdit.this.filterCellEditor.setSelectContentsInitially(TableEdit.this.selectExistingTextWhenEditingStarts);
					if (TableEdit.this.numCellEditor != null) {
						TableEdit.this.numCellEditor.setSelectContentsInitially(typing_overwrites_mi.isSelected());
					}
                }
            });
            edit_menu.add(typing_overwrites_mi);
        }
        
        
        
        // copy rows to clipboard as text
        JMenuItem copy_rows_mi = new JMenuItem("Copy selected rows",getCopyIcon());
        // Row copies go straight to ClipboardHandler, which receives the 'copy entire rows' and
        // 'copy col on sel rows' commands itself, not through actionPerformed().
        copy_rows_mi.setActionCommand("copy entire rows");
        copy_rows_mi.addActionListener(clipboardHandler);
        edit_menu.add(copy_rows_mi);
        
        // copy the selected column of the selected rows as text
        JMenuItem copy_rows_col_mi = new JMenuItem("Copy selected column on selected rows",getCopyIcon());
        copy_rows_col_mi.setActionCommand("copy col on sel rows");
        copy_rows_col_mi.addActionListener(clipboardHandler);
        edit_menu.add(copy_rows_col_mi);
        
        
		
        edit_menu.addSeparator();

		// Add new QBE row 		
		JMenuItem add_qbe_row_mi = new JMenuItem("add new filter row", getNewFilterRowIcon());
		add_qbe_row_mi.setToolTipText("Add a new filter row for specifying query information");
		add_qbe_row_mi.setActionCommand(ADD_QBE_ROW_CMD);
		add_qbe_row_mi.addActionListener(this);
		edit_menu.add(add_qbe_row_mi);
        
		if (inserts_allowed) {
			// "Add new insert row"
			JMenuItem add_insert_row_mi = new JMenuItem("Add new insert row", getNewInsertRowIcon());
			add_insert_row_mi.setToolTipText("Add a new row at the bottom for entering data to insert");
			add_insert_row_mi.setActionCommand(ADD_INSERT_ROW_CMD);
			add_insert_row_mi.addActionListener(this);
			edit_menu.add(add_insert_row_mi);
			
			// Turn selected rows into new insert rows
			JMenuItem dup_mi = new JMenuItem("Make new insert rows from selected rows");
			dup_mi.setActionCommand(DUPLICATE_ROWS_CMD);
			dup_mi.addActionListener(this);
			edit_menu.add(dup_mi);
			
			edit_menu.addSeparator();
			
		}
		if (inserts_allowed) {
			// "Insert all insert rows"
			JMenuItem ins_all_mi = new JMenuItem("Insert all insert rows", getInsertAllIcon());
			ins_all_mi.setActionCommand(INSERT_ALL_CMD);  
			ins_all_mi.addActionListener(this);   
			edit_menu.add(ins_all_mi); 
		}
		// The update mode toggle is listed when updates or inserts are allowed; actionPerformed()
		// flips the mode only when UPDATES_ALLOWED is on.
		if (updates_allowed || inserts_allowed) {
			// "Toggle Update Mode"
			JMenuItem toggle_update_mode_mi = new JMenuItem("Toggle Update Mode");
			toggle_update_mode_mi.setActionCommand(TOGGLE_UPDATE_MODE_CMD);
			toggle_update_mode_mi.addActionListener(this); 
			edit_menu.add(toggle_update_mode_mi);
			
			edit_menu.addSeparator();
		}
		if (deletes_allowed) {
			// "Delete selected rows"
			JMenuItem del_mi = new JMenuItem("Delete selected rows (Ctrl-Del)",getDeleteRowsIcon());
			del_mi.setActionCommand(DELETE_ROWS_CMD);
			del_mi.addActionListener(this);
			edit_menu.add(del_mi);
		}
		return edit_menu;
    }
	
	protected JToolBar createToolBar() {
		JToolBar tool_bar;
		JButton insert_btn;
		JButton del_btn;
		boolean inserts_allowed = isOptionOn(INSERTS_ALLOWED);
		boolean deletes_allowed = isOptionOn(DELETES_ALLOWED);
		boolean updates_allowed = isOptionOn(UPDATES_ALLOWED);
		
		tool_bar  = new JToolBar();
		
		// ------- Query Buttons ------
		queryButton.setIcon(getQueryIcon());
		queryButton.setToolTipText("execute query / reload (ctrl-Q)");
		queryButton.setActionCommand(QUERY_CMD);
		queryButton.addActionListener(this);
		tool_bar.add(queryButton);
		
		stopQueryButton.setIcon(getStopQueryIcon());
		stopQueryButton.setToolTipText("stop query execution");
		stopQueryButton.setActionCommand(STOP_QUERY_CMD);
		stopQueryButton.addActionListener(this);
		tool_bar.add(stopQueryButton);
		tool_bar.addSeparator();
		
		//------ Create update mode toggle button ------
		if (updates_allowed || deletes_allowed) {
			// The toggle's label and icon reflect the mode at creation time; setUpdateModeActive()
			// keeps them in step afterwards.
			toggleUpdateModeButton=new JButton(textInToolBarButtons ?
												(updateModeActive ? "Disable Changes" : "Enable Changes") :
												null,
											   (updateModeActive ? 
												 getDisableChangesIcon() :
												 getEnableChangesIcon() 
											   )
											  ); 
			toggleUpdateModeButton.setToolTipText("toggle ability to update cell values and delete records");
			toggleUpdateModeButton.setActionCommand(TOGGLE_UPDATE_MODE_CMD);
			toggleUpdateModeButton.addActionListener(this);
			tool_bar.add(toggleUpdateModeButton);    
			tool_bar.addSeparator();
		}
		if (updates_allowed || inserts_allowed) {
			//------ Create Insert and Delete buttons ------
			if (inserts_allowed) {
				insert_btn = new JButton(textInToolBarButtons ? "Insert" : null, getInsertAllIcon());
				insert_btn.setToolTipText("insert all insert rows");
				insert_btn.setActionCommand(INSERT_ALL_CMD);
				insert_btn.addActionListener(this);
				tool_bar.add(insert_btn);
			}
			
			if (deletes_allowed) {
				del_btn = new JButton(textInToolBarButtons ? "Delete" : null, getDeleteRowsIcon());
				del_btn.setToolTipText("Delete the selected rows");
				del_btn.setActionCommand(DELETE_ROWS_CMD);
				del_btn.addActionListener(this);
				tool_bar.add(del_btn);
			}
		}
		
		tool_bar.setFloatable(false);
		
		return tool_bar;
	}
	
	
	//######################################  Getting/Setting Table Values ################
	
	/**
	 * Reinitializes the model with a new query and column names.
	 */
	public void reInitializeWithQuery(String new_qry_sql, List<String> col_names) 
	throws QueryInProgressException, SQLException {
		getModel().reInitializeWithQuery(new_qry_sql,col_names);
	}
	
	public JToolBar getToolBar() {
		if (toolBar==null) { 
			toolBar = createToolBar(); 
		}
		return toolBar;
	}
	
	/**
	 * A panel containing our tool bars
	 */
	public JPanel getToolBarsPanel() {
		// The panel is built once and emptied on each later call before the tool bar is put at its
		// south edge, so repeated calls return the same panel.
		if (toolBarsPanel == null) {
			toolBarsPanel = new JPanel(new BorderLayout());
		} else {
			toolBarsPanel.removeAll();
		}
		if (getToolBar()!=null) { 
			getToolBar().setFloatable(false);
			toolBarsPanel.add(getToolBar(), BorderLayout.SOUTH);
		}
		return toolBarsPanel;
	}
	
	public JMenuBar getMenuBar() {
		if (menuBar==null) { menuBar=createMenuBar(); }
		return menuBar;
	}
	
	
	public JPopupMenu getMainContextMenu() {
		JPopupMenu popup=new JPopupMenu();
		JMenuItem menu_item;
		int[] sel_rixs = getSelectedRows();
		
		// Each selected row is classified as filter, data or insert row to decide which items to
		// offer.
		boolean qbe_rows=false;
		boolean data_rows=false;
		boolean insert_rows=false;
		for (int i = 0; i < sel_rixs.length; i++) {
			if (isQbeRow(sel_rixs[i])) {	
				qbe_rows = true;
			} else if (isDataRow(sel_rixs[i])) {	
				data_rows = true;
			} else if (isInsertRow(sel_rixs[i])) {
				insert_rows = true;
			}
		}
		// Only offer a menu when exactly one kind of row is selected
		if ((qbe_rows || data_rows || insert_rows) 
			&& !(qbe_rows && data_rows) 
			&& !(qbe_rows && insert_rows) 
			&& !(data_rows && insert_rows)
			) { 
			// Items are added only when the selection holds exactly one kind of row; a mixed or
			// empty selection returns an empty popup.
			if (qbe_rows) {
				menu_item = new JMenuItem("add new filter row", getNewFilterRowIcon());
				menu_item.setToolTipText("Add a new filter row for specifying query information");
				menu_item.setActionCommand(ADD_QBE_ROW_CMD);
				menu_item.addActionListener(this);
				popup.add(menu_item);
				
				JMenuItem remove_selected_qbe_rows_mi; 
				remove_selected_qbe_rows_mi=new JMenuItem(sel_rixs.length > 1
														  ?"remove these filter rows"
														  :"remove this filter row"
														 );
				// Removing filter rows goes through DELETE_ROWS_CMD;
				// deleteSelectedRowsOrComplain() removes filter and insert rows without database
				// work or confirmation.
				remove_selected_qbe_rows_mi.setActionCommand(DELETE_ROWS_CMD);
				remove_selected_qbe_rows_mi.addActionListener(this);
				popup.add(remove_selected_qbe_rows_mi);
			} else if (insert_rows) {
				menu_item = new JMenuItem("add new insert row", getNewInsertRowIcon());
				menu_item.setToolTipText("Add a new row at the bottom for entering data to insert");
				menu_item.setActionCommand(ADD_INSERT_ROW_CMD);
				menu_item.addActionListener(this);
				popup.add(menu_item);
				
				JMenuItem remove_these_insert_rows_mi; 
				remove_these_insert_rows_mi=new JMenuItem(sel_rixs.length > 1
														  ?"remove these insert rows"
														  :"remove this insert row"
														 );
				remove_these_insert_rows_mi.setActionCommand(DELETE_ROWS_CMD);
				remove_these_insert_rows_mi.addActionListener(this);
				popup.add(remove_these_insert_rows_mi);
			} else if (data_rows) {
				//copy to clipboard
				menu_item = new JMenuItem("Copy selected rows to clipboard",getCopyIcon());
				menu_item.setActionCommand("copy entire rows");
				menu_item.addActionListener(clipboardHandler);
				popup.add(menu_item);
				
				JMenuItem copy_rows_col_mi = new JMenuItem("Copy selected column on selected rows to clipboard",getCopyIcon());
				copy_rows_col_mi.setActionCommand("copy col on sel rows");
				copy_rows_col_mi.addActionListener(clipboardHandler);
				popup.add(copy_rows_col_mi);
				
				if (isOptionOn(UPDATES_ALLOWED)) {
					popup.add(new JSeparator());
					
					if (sel_rixs.length == 1) {
						menu_item = new JMenuItem("Copy cell value (Ctrl-C)",getCopyIcon());
						menu_item.setActionCommand(COPY_CMD);
						menu_item.addActionListener(this);
						popup.add(menu_item);
					}
					ListSelectionModel col_sel_model = getColumnModel().getSelectionModel();
					
					// Paste is offered when the selected column is the one last copied from, or no
					// column is selected; copiedFromColumnIndex is -1 after a structure change,
					// leaving only the empty-selection case.
					if (col_sel_model.isSelectedIndex(copiedFromColumnIndex) || 
						col_sel_model.isSelectionEmpty()
					) {
						menu_item = new JMenuItem("Paste cell value (Ctrl-V)",getPasteIcon());
						menu_item.setActionCommand(PASTE_CMD);
						menu_item.addActionListener(this);
						popup.add(menu_item);
					}
				}
			}
		}
		return popup;
	}
	
	/**
	* The popup menu given when the user right clicks the table header.
	*/
	protected JPopupMenu getColumnHeaderContextMenu(int vcix) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem menu_item;
		
		menu_item	= new JMenuItem("Hide column");
		menu_item.setActionCommand(HIDE_COLUMN_CMD);
		menu_item.addActionListener(this);
		popup.add(menu_item);
		
		// Offer to unhide each hidden column at this position
		if (hiddenCols.size() > 0) {
			// Each hidden column gets an unhide entry that restores it at the clicked column's
			// index; auto-hidden ones go into the nested submenu.
			JMenu unhide_here_menu = new JMenu("Unhide Column Here");
			JMenu unhide_autohidden_here_menu = new JMenu("Auto-Hidden Columns");
			
			unhide_here_menu.add(unhide_autohidden_here_menu);
			popup.add(unhide_here_menu);
			
			for (TableColumn tab_col : hiddenCols) {
				JMenu unhide_menu = autoHiddenCols.contains(tab_col) ? 
									 unhide_autohidden_here_menu :
									 unhide_here_menu;
				
				unhide_menu.add( createUnhideAction(tab_col,vcix) );
			}
		}
		
		
		// Sort items carry commands such as 'sortcol:3:-1' (view column 3, descending), which
		// actionPerformed() splits at the colon; blob columns get no sort menu.
		if (userSorting && getColumnClass(vcix) != BlobCellValue.class) {
			JMenu sort_menu = new JMenu("sort");
			popup.add(sort_menu);
			JMenuItem sort_asc_mi = new JMenuItem("ascending");
			sort_asc_mi.setActionCommand(SORT_COL_CMD_PREFIX+vcix+":1");
			sort_asc_mi.addActionListener(this);
			sort_menu.add(sort_asc_mi);
			
			JMenuItem sort_desc_mi = new JMenuItem("descending");
			sort_menu.add(sort_desc_mi);
			sort_desc_mi.addActionListener(this);
			sort_desc_mi.setActionCommand(SORT_COL_CMD_PREFIX+vcix+":-1");
			
			JMenuItem sort_none_mi = new JMenuItem("none");
			sort_menu.add(sort_none_mi);
			sort_none_mi.addActionListener(this);
			sort_none_mi.setActionCommand(SORT_COL_CMD_PREFIX+vcix+":0");
		}
		return popup;
	}
	
	public String getName() {
		String name = super.getName();
		// Free-form queries created without a name report DEFAULT_QUERY_TABLE_NAME; other tables
		// keep the name given at construction, which may be null.
		if (name == null && getModel().getDataSourceType() == DatabaseTableModel.DataSourceType.FREEFORM_QUERY_DATASOURCE) {
			name = DEFAULT_QUERY_TABLE_NAME;
		}
		return name;
	}
	
	public String getPrimaryTableName() {
		return getModel().getPrimaryTableName();
	}
	
	public String getPrimaryTableAlias() {
		return getModel().getPrimaryTableAlias();
	}
	
	/**
	 * Returns the model's raw value for the cell.
	 */
	public Object getRawValueAt(int rix, int cix) {
		// View column indexes differ from model indexes once columns are moved or hidden, so each
		// delegating accessor here converts before asking the model.
		return getModel().getRawValueAt(rix,convertColumnIndexToModel(cix));
	}
	
	public String getSQLStringValueAt(int rix, int cix) {
		return getModel().getSQLStringValueAt(rix,convertColumnIndexToModel(cix));
	}
	
	public String getSQLExpression(int cix) {
		return getModel().getSQLExpression(convertColumnIndexToModel(cix));
	}
	
	public ConnectAbility getConnectAbility() {
		return getModel().getConnectAbility();
	}
	
	public int getOptions() {
		return getModel().getOptions();
	}
	
	public boolean isOptionOn(int op) {
		// True if any bit of op is set in the model's mask; e.g. isOptionOn(UPDATES_ALLOWED |
		// DELETES_ALLOWED) is true when either option is on.
		if ((op & getModel().getOptions()) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean userSortingEnabled() {
		return userSorting;
	}
	
	public void setUserSortingEnabled(boolean allow_user_sorting) {
		userSorting = allow_user_sorting;
	}
	
	public void setDittosMode(boolean quote_mode) {
		dittosMode = quote_mode;
		if (dittosModeCheck != null) { 
			dittosModeCheck.setSelected(dittosMode); 
		}
		repaint();
	}
	
	public DateFormats getDateFormats() {
		// One DateFormats instance is made lazily and shared by the filter and date editors and
		// the export formatter.
		if (dateFormats == null) {
			dateFormats = new DateFormats();
		}
		return dateFormats;
	}
	
	public SimpleDateFormat getDateTimeFormatter() {
		// Each call builds a new SimpleDateFormat from the date-time pattern, so callers such as
		// the export worker thread get their own instance; SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(getDateFormats().getDateTimeFormat());
	}
	
	public void setFileBrowsingDirectoryAgent(FileBrowsingDirectoryAgent fbda) {
		fileBrowsingDirAgent = fbda;
	}
	
	public FileBrowsingDirectoryAgent getFileBrowsingDirectoryAgent() {
		return fileBrowsingDirAgent;
	}
	
	public Field getField(int vcix) {
		return getModel().getField(convertColumnIndexToModel(vcix));
	}
	
	/**
	 * Takes a model column index.
	 */
	public String getColumnSQLExpression(int cix) {
		return getModel().getColumnSQLExpression(cix);
	}
	
	public int getColumnIndex(String col_name) {
		int vcix;
		// Scans from the rightmost view column, so with duplicate names the rightmost match wins;
		// hidden columns are not searched and give -1.
		for (vcix=getColumnCount()-1; vcix>=0; vcix--) {
			if (getColumnName(vcix).equals(col_name)) {
				return vcix;
			}
		}
		return -1;
	}
	
	public int getColumnIndexIgnoreCase(String col_name) {
		int vcix;
		for (vcix=getColumnCount()-1; vcix>=0; vcix--) {
			if (getColumnName(vcix).equalsIgnoreCase(col_name)) {
				return vcix;
			}
		}
		return -1;
	}
	
	/**
	 * The (maximum) column length from our model.
	 */
	public int getFieldLength(int col_ix) {
		return getModel().getField(convertColumnIndexToModel(col_ix)).length();
	}
	
	/**
	 * The JDBC type of column data; a key to {@link java.sql.Types}.
	 */
	public int getJdbcColumnType(int cix) {
		return getModel().getField(convertColumnIndexToModel(cix)).jdbcType();
	}
	
	/**
	 * Whether the view column takes its values from a lookup (foreign key) table.
	 */
	public boolean isLookupColumn(int vcix) {
		return getModel().isLookupColumn(convertColumnIndexToModel(vcix));
	}
	
	public boolean isNumericStringValued(int vcix) {
		return getModel().isNumericStringValued(convertColumnIndexToModel(vcix));
	}
	
	public boolean getAutoLoadsForeignValues(int vcix) {
		if (isLookupColumn(vcix) &&
			fillFkCombosAutomatically) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean getSmartSizeColumns() {
		return smartSizeColumns;
	}
	public void setSmartSizeColumns(boolean smartsize_cols) {
		smartSizeColumns = smartsize_cols;
	}
	
	
	
	
	/**
	 *	Resize columns to fit labels and data
	 */
	public void sizeColumns() { 
		ColumnSizer col_sizer;
		// Without a custom sizer a new DefaultColumnSizer is made per call; it returns
		// getMaxDataSize() plus 5 pixels.
		col_sizer=(columnSizer!=null ? columnSizer : new DefaultColumnSizer());
		Integer  new_size;
		
		TableColumnModel col_mod = getColumnModel();
		
		for (int vcix=col_mod.getColumnCount()-1; vcix>= 0; vcix--) {
			new_size = col_sizer.sizeColumn(vcix,this);
			TableColumn tab_col  = col_mod.getColumn(vcix);
			tab_col.setPreferredWidth(new_size.intValue());
		}
	}
	
	/**
	 * Replaces the previous column sizer.
	 */
	public void setColumnSizer(ColumnSizer sizer) {
		columnSizer = sizer;
	}
	
	/**
	 * The column sizer used to size the columns.
	 * May be null, meaning that a {@link DefaultColumnSizer} 
	 * is used.
	 */
	public ColumnSizer getColumnSizer() {
		return columnSizer;
	}
	
	/**
	 * Sets columns for sorting, in ascending order.
	 * A null or empty argument clears the sorting.  For descending order
	 * use {@link #setOrderByColumns(int[],boolean[])}.
	 */
	public void setSortColumns(IntVector sort_vcixs) {
		if (sort_vcixs == null || sort_vcixs.size() == 0) {
			getModel().setOrderByColumns(null,null);
		} else {
			// View indexes become model indexes, each with direction 1 (ascending); e.g. view
			// columns {2,0} over unmoved columns give model columns {2,0}, both ascending.
			IntVector sort_mcixs = new IntVector(sort_vcixs.size());
			IntVector sort_dirs  = new IntVector(sort_vcixs.size());
			for (int vcix : sort_vcixs) {
				sort_mcixs.add(convertColumnIndexToModel(vcix));
				sort_dirs.add(1);
			}
			getModel().setOrderByColumns(sort_mcixs,sort_dirs);
		}
	}
	
	public void setOrderByColumns(int[] view_col_ixs, boolean[] asc) {
		IntVector sort_cixs = new IntVector(view_col_ixs.length);
		IntVector sort_dirs = new IntVector(view_col_ixs.length);
		
		// Blob columns are dropped rather than sorted, so the model may receive fewer keys than
		// asked for; a null asc array makes every key ascending.
		for (int ix=0; ix < view_col_ixs.length; ix++) { 
			int mod_cix = convertColumnIndexToModel(view_col_ixs[ix]);
			if (getModel().getColumnClass(mod_cix) != BlobCellValue.class) {
				sort_cixs.add(mod_cix);
				sort_dirs.add((asc == null || asc[ix]) ? 1 : -1);
			}
		}
		getModel().setOrderByColumns(sort_cixs,sort_dirs);
	}
    
	public int getSortingForColumn(int vcix) {
        return getModel().getSortingForColumn(convertColumnIndexToModel(vcix));
    }
	
	
	public void setSortingForColumn(int vcix, int sorting) {
        getModel().setSortingForColumn(convertColumnIndexToModel(vcix),sorting);
        // Only the clicked header cell is repainted, immediately, so the arrow updates at once;
        // rerunning the query is left to the caller.
        getTableHeader().paintImmediately(getTableHeader().getHeaderRect(vcix)); 
    }
	
	
	
	/**
	 * Cycles the column's sorting through none, ascending and descending.
	 */
	public void advanceColumnSorting(int vcix) {
		if (getColumnClass(vcix) == BlobCellValue.class) {
			throw new IllegalArgumentException("Can't sort by blob columns");
		}
		
        int cur_sorting = getSortingForColumn(vcix);
        // (s+2)%3-1 cycles none, ascending, descending: 0 gives 2%3-1 = 1, 1 gives 3%3-1 = -1, and
        // -1 gives 1%3-1 = 0.
        int new_sorting = (cur_sorting + 2) % 3 - 1;
        
        setSortingForColumn(vcix,new_sorting); 
	}
	
	public List<TableColumn> getHiddenColumns() {
		// Callers get a copy, so changing it does not change which columns count as hidden.
		return hiddenCols != null ? new ArrayList<TableColumn>(hiddenCols) : null;
	}
	
	
	/**
	 * Removes the view column at the given view index from the table, without
	 * removing the model column.  Clears the column selection.
	 * You can use {@link #unhideColumn(TableColumn,int)} to undo a
	 * hide operation.
	 */
	public TableColumn hideColumn(int cix) {
		ListSelectionModel col_sel_model = getColumnModel().getSelectionModel();
		// Column selection is cleared first so no selected index is left pointing at the removed
		// column or past the new last column.
		col_sel_model.setSelectionInterval(-1,-1);
		TableColumn tab_col = getColumnModel().getColumn(cix);
		hideColumn(tab_col);
		
		return tab_col;
	}
	
	/**
	 * Removes the given view column from the table, without removing the
	 * model column.
	 * You can use {@link #unhideColumn(TableColumn,int)} to undo a
	 * hide operation.
	 */
	public void hideColumn(TableColumn tab_col) {
		// removeColumn() only drops the TableColumn from the column model; the model column and
		// its data stay, so unhideColumn() can add the same object back.
		removeColumn(tab_col);
		hiddenCols.add(tab_col);
		
		// When the flag is set, the hidden column's values are cleared in filter and insert rows,
		// so neither criteria nor inserted data come from a column that is not shown.
		if (clearColumnQBEAndInsertRowValuesWhenHidingColumn) {
			int model_cix = tab_col.getModelIndex();
			
			if (getModel().getNumberOfQbeRows() > 0) {
				// Clear the QBE row values in the hidden column
				for (int rix=0; isQbeRow(rix); rix++) {
					// Filter rows sit at the top, so the loop starts at row 0 and stops at the
					// first row that is not a filter row.
					getModel().setValueAt(null,rix,model_cix);
				}
			}
			// Clear the insert row values in the hidden column	
			if (getModel().getNumberOfInsertRows() > 0) { 
				for (int rix=getModel().getFirstInsertRowIndex(); rix<=getModel().getLastInsertRowIndex(); rix++) {
					getModel().setValueAt(null,rix,model_cix);
				}
			}
		}
	}
	
	/**
	 * Shows a hidden column again at the given view index, and removes
	 * its entry from the unhide menu.
	 */
	public void unhideColumn(TableColumn tab_col, int at_cix) {
		
		
		// Read before the removal below; it decides which menu holds the entry to delete.
		boolean was_autohidden_col = autoHiddenCols.contains(tab_col);
		autoHiddenCols.remove(tab_col);
		hiddenCols.remove(tab_col);
		
		// addColumn() appends at the right end, and the column moves left only when at_cix is a
		// valid earlier position: with 5 columns showing, adding makes 6 and at_cix 2 moves it
		// from 5 to 2, while at_cix 7 leaves it last.
		addColumn(tab_col);
		if (at_cix >= 0 && at_cix < getColumnCount()-1) {
			moveColumn(getColumnCount()-1,at_cix);
		}
		
		JMenu unhide_menu = was_autohidden_col ? autoHiddenColsMenu : hiddenColsMenu;
		
		if (unhide_menu != null) {
			Object col_hdr_val = tab_col.getHeaderValue();
			
			// Menu entries are matched by text equal to the column's header value, so every entry
			// with that text is removed.
			for (int i=unhide_menu.getItemCount()-1; i>=0; i--) {
				if (unhide_menu.getItem(i).getText().equals(col_hdr_val)) {
					unhide_menu.remove(i);
				}			
			}
		}
	}
	
	public boolean getHideEmptyColumnsAfterQueries() {
		return autoHideEmptyCols;
	}
	
	public void setHideEmptyColumnsAfterQueries(boolean hide_empty_cols) {
		autoHideEmptyCols = hide_empty_cols;
	}
	
	/**
	 * Hides columns with null in all rows of the current page, marking them
	 * as auto-hidden.
	 */
	public void hideEmptyColumns() {
		TableColumn  hidden_col;
		
		// Runs right to left so hiding a column does not shift the indexes still to be checked;
		// each unhide entry remembers the index the column had. isColumnEmpty() counts filter and
		// insert rows too, so a column holding a filter value stays visible.
		for (int vcix=getColumnCount()-1; vcix>=0; vcix--) {
			if (isColumnEmpty(vcix)) {
				hidden_col = hideColumn(vcix);
				autoHiddenCols.add(hidden_col);
				autoHiddenColsMenu.add( createUnhideAction(hidden_col, vcix) );
			}
		}
	}
	
	/**
	 * Shows all auto-hidden columns again, placing each before the first
	 * showing column with a higher model index.
	 */
	public void unhideAutoHiddenColumns() {
		// Copied first because unhideColumn() removes entries from autoHiddenCols while this loop
		// runs.
		Set<TableColumn> autohidden_cols = new HashSet<TableColumn>(autoHiddenCols);
		
		TableColumnModel  col_mod = getColumnModel();
		
		for (TableColumn ins_col : autohidden_cols) {
			int ins_mcix = ins_col.getModelIndex();
			int ins_vcix=-1;
			// Inserts before the first showing column with a larger model index, keeping model
			// order: showing model columns [0,2,5] and hidden model column 3 give view index 2; if
			// none is larger, the column goes last.
			for (int showing_vcix=0; showing_vcix<col_mod.getColumnCount(); showing_vcix++) {
				if (ins_mcix < col_mod.getColumn(showing_vcix).getModelIndex()) {
					ins_vcix = showing_vcix;
					break;
				}
			}
			if (ins_vcix == -1) {
				ins_vcix = col_mod.getColumnCount();
			}
			
			unhideColumn(ins_col,ins_vcix);
		}
	}
	
	/**
	 * Creates an action that unhides the column at the given view index.
	 */
	protected Action createUnhideAction(final TableColumn tab_col,
										final int restore_at_vcix) {
		// The header value is cast to String for the menu text; unhideColumn() later finds and
		// removes the entry by this same text.
		return new AbstractAction((String) tab_col.getHeaderValue()) {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent ae) {
				unhideColumn(tab_col,restore_at_vcix);
			}
		};
	}
	
	/**
	 * Whether every row has a null value in the column.
	 */ 
	public boolean isColumnEmpty(int vcix) {
		for (int rix=getRowCount()-1; rix>=0; rix--) {
			if (getValueAt(rix,vcix) != null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Moves the columns whose data rows all hold the same value to the end of the table.
	 */
	public void moveSingleRepeatedValueColumnsToEnd() {
		if (getFirstDataRowIndex()!=-1) {
			List<TableColumn> single_val_cols = new ArrayList<TableColumn>();
			// Each column's data-row values go into a set, and a size of 1 means one repeated
			// value, null included, so an all-null column moves too; removing and re-adding keeps
			// the moved columns in their original left-to-right order at the end.
			for (int cix=0; cix < getColumnCount(); cix++) {
				Set<Object> col_vals = new HashSet<Object>();
				for (int rix=getFirstDataRowIndex(); rix<=getLastDataRowIndex(); rix++) {
					col_vals.add(getValueAt(rix,cix));
				}
				if (col_vals.size() == 1) {
					single_val_cols.add (getColumnModel().getColumn(cix) );
				}
			}		
			for (TableColumn col : single_val_cols) {
				this.removeColumn(col);
				this.addColumn(col);
			}
		}
	}
	
	/**
	 * Adds a String-valued calculated column.
	 *
	 * @param  display_name the name to be displayed for the calculated column.
	 * @param  value_expression an SQL expression, suitable for a SELECT clause.
	 * @return the new column's view index.
	 */
	public int addCalculatedStringValuedColumn(String value_expression, String display_name) throws QueryInProgressException {
		return addCalculatedColumn(value_expression,display_name,Types.VARCHAR);
	}
	
	/**
	 * Adds a calculated column.
	 *
	 * @param  java_sql_typecode a key to {@link java.sql.Types}.
	 * @param  display_name the name to be displayed for the calculated column.
	 * @param  value_expression an SQL expression, suitable for a SELECT clause.
	 * @return the new column's view index.
	 */
	public int addCalculatedColumn(String value_expression, String display_name, int java_sql_typecode) throws QueryInProgressException {
		int mcix = getModel().addCalculatedColumn(value_expression,display_name,java_sql_typecode);
		
		// The model returns a model index, converted here to a view index;
		// convertColumnIndexToView() gives -1 if that column is not in the view.
		return convertColumnIndexToView(mcix);
	}
	
	/**
	 * Adds dynamic field columns.
	 *
	 * @param col_names the names of the dynamic fields to add.
	 * @return the view column index of each column added.
	 */
	public IntVector addDynamicFieldColumns(List<String> col_names) throws DynamicFieldException, QueryInProgressException {
		IntVector mcixs = getModel().addDynamicFieldColumns(col_names);
		IntVector vcixs = new IntVector(mcixs.size());
		for (int mcix : mcixs) {
			vcixs.add(convertColumnIndexToView(mcix));
		}
		return vcixs;
	}
	
	/**
	 * Adds the dynamic field columns that are active but not yet in this table.
	 *
	 * @return the view column indexes of the dynamic columns that were added.
	 */
	public IntVector addNewActiveDynamicFieldColumns() 
	throws DynamicFieldException, QueryInProgressException {
		// Both checks run before any model call: a dynamic fields locator must exist and no query
		// may be running.
		if (getDynamicFieldsLocator() == null) {
			throw new DynamicFieldException("Dynamic fields locator is required for dynamic field operations.");
		}
		if (isQueryInProgress()) {
			throw new QueryInProgressException("Cannot add dynamic field while query is in progress.");
		}
		
		List<String> active_dynfield_names = getDynamicFieldsLocator().getActiveDynamicFields();
		if (active_dynfield_names != null) {
			List<String> newly_active_dynfield_names = new ArrayList<String>(active_dynfield_names);
			// Removing the names already present leaves only fields not yet in the table; if none
			// remain, an empty vector is returned rather than null.
			newly_active_dynfield_names.removeAll(getDynamicFieldNames());
			
			if (newly_active_dynfield_names.size() > 0) {
				return addDynamicFieldColumns(newly_active_dynfield_names);
			}
		}
		
		return new IntVector();
	}
	
	/**
	 * Rebuilds the dynamic field columns in the model.
	 */
	public void rebuildDynamicFieldColumns() 
	throws DynamicFieldException, QueryInProgressException {
		getModel().rebuildDynamicFieldColumns();
	}
	
	/**
	 * Adds a single dynamic field column.
	 *
	 * @return the view column index of the added column.
	 */
	public int addDynamicFieldColumn(String column_name) 
	throws DynamicFieldException, QueryInProgressException {
		IntVector mcixs = addDynamicFieldColumns(Collections.singletonList(column_name));
		// The single added column is the first entry of the returned vector.
		return convertColumnIndexToView(mcixs.get(0));
	}
	
	
	/**
	 * Returns the names of all dynamic fields currently in the table.
	 */
	public List<String> getDynamicFieldNames() {
		return getModel().getDynamicFieldNames();
	}
	
	/**
	 * Returns the view index of the column for the named dynamic field, or -1.
	 */
	public int findDynamicFieldColumnIndex(String dynfield_name) {
		int vcix;
		Field f;
		for (vcix=getColumnCount()-1; vcix >= 0; vcix--) {
			f = getField(vcix);
			// Only showing columns are searched, so a hidden dynamic column gives -1.
			if (f.isDynamic() && f.dynamicFieldName().equals(dynfield_name)) {
				return vcix;
			}
		}
		return -1;
	}
	
	public DynamicFieldsLocator getDynamicFieldsLocator() {
		return getModel().getDynamicFieldsLocator();
	}
	
	/**
	 * Returns the filter at the given level, if it has been set.
	 *
	 * A convenience method, returns <code>getModel().getFilter(level)</code>.
	 */
	public String getFilter(int level) {
		return getModel().getFilter(level);
	}
	
	public String getFilterDescription(int level) {
		return getModel().getFilterDescription(level);
	}
	
	/**
	 * Sets a model filter in the given filter slot, with no description,
	 * calling filter listeners.
	 *
	 * @param  filter a WHERE-able-clause filtering our results
	 */
	public final void setFilter(int level, String filter) {
		setFilter(level,filter,null);
	}
	
	/**
	 * Sets a model filter in the given filter slot, calling filter listeners.
	 *
	 * @param  filter a WHERE-able-clause filtering our results
	 */
	public void setFilter(int level, String filter, String descr) {
		// The old filter is read before the model changes so the right event fires: null to
		// non-null fires added, non-null to null fires removed, non-null to non-null fires changed
		// even for identical text, and null to null fires nothing.
		String old_filter = getFilter(level);
		
		getModel().setFilter(level,filter,descr);
		
		if (filter != null && old_filter == null) {
			fireFilterAdded(level);
		} else if (filter == null && old_filter != null) {
			fireFilterRemoved(level);
		} else if (filter != null && old_filter != null) {  
			fireFilterChanged(level);
		}  //no announcement if filter went nothing->nothing
	} 
	
	/**
	 * Adds a model filter in a free filter slot, calling filter listeners.
	 *
	 * @return the filter level that was used
	 */
	public int addNewFilter(String filter, String filter_descr) {
		int filter_level = getUnusedFilterLevel();
		setFilter(filter_level,filter,filter_descr);
		return filter_level;
	}
	
	/**
	 * Adds a model filter in a free filter slot, with no description.
	 *
	 * @param  filter a WHERE-able-clause filtering your results.
	 * @return the filter level that was used
	 */
	public int addNewFilter(String filter) {
		return addNewFilter(filter, (String) null);
	}
	
	/**
	 * Finds a filter level that is neither used nor reserved, starting at
	 * {@link #MIN_UNUSED_FILTER_LVL_RETVAL}.
	 *
	 * @return the filter level
	 */
	public int getUnusedFilterLevel() {
		int num_mod_filter_lvls = getModel().getNumberOfFilterLevels();
		int fix;
		// Levels below MIN_UNUSED_FILTER_LVL_RETVAL (10) are never returned here; a level is free
		// when it holds no filter and is not reserved.
		for (fix=MIN_UNUSED_FILTER_LVL_RETVAL; fix < num_mod_filter_lvls; fix++) {
			if (getFilter(fix) == null && !reservedFilterLevels.contains(fix) ) {
				return fix;
			}
		}
		// Beyond the model's levels, create a new empty level in the model
		while (true) {
			// Past the model's levels, the first unreserved level is taken and created in the
			// model with a null filter; e.g. with 12 model levels, 10 in use and 11 reserved, the
			// search reaches 12 and level 12 is created.
			if (!reservedFilterLevels.contains(fix)) {
				getModel().setFilter(fix,null,null);
				return fix;
			}
			fix++;		
		}
	}
	
	/**
	 * Reserves a filter level so that {@link #getUnusedFilterLevel()} won't return it.
	 */
	public void reserveFilterLevel(int lvl) {
		// Reserving a level twice throws, so each reservation pairs with one
		// unreserveFilterLevel(); a reserved level that already holds a filter keeps it.
		if (isFilterLevelReserved(lvl)) {
			throw new RuntimeException("Filter level " + lvl + " is already reserved.");
		}
		reservedFilterLevels.add(lvl);
	}
	
	public void unreserveFilterLevel(int lvl) {
		reservedFilterLevels.remove(lvl);
	}
	
	public boolean isFilterLevelReserved(int lvl) {
		return reservedFilterLevels.contains(lvl);
	}
	
	
	/**
	 * Creates a filter matching any of the given values in the column.
	 */
	public String createAlternativesFilter(int cix, Set<String> alternative_vals, boolean fold_case) throws SQLException {
		return getModel().createAlternativesFilter(convertColumnIndexToModel(cix),alternative_vals,fold_case);
	}
	
	public void addFilterListener(FilterListener fl) {
		filterListeners.add(fl);
	}
	public void removeFilterListener(FilterListener fl) {
		filterListeners.remove(fl);
	}
	
	protected void fireFilterAdded(int lvl) {  
		// One event object is shared by all listeners, called in the order they were added on the
		// calling thread.
		FilterEvent fe = new FilterEvent(this,lvl);
		for (FilterListener fl : filterListeners) {
			fl.filterAdded(fe);
		}
	}
	protected void fireFilterRemoved(int lvl) {
		FilterEvent fe = new FilterEvent(this,lvl);
		for (FilterListener fl : filterListeners) {
			fl.filterRemoved(fe);
		}
	}
	protected void fireFilterChanged(int lvl) {
		FilterEvent fe = new FilterEvent(this,lvl);
		for (FilterListener fl : filterListeners) {
			fl.filterChanged(fe);
		}
	}
	
	//############################# Query and Page Management ################################
	
	/**
	 * Saves any pending row update, then launches the model's query.
	 */
	public void launchQuery() {
		// Editing is committed, or cancelled if the editor rejects its value, so a half-typed
		// filter value either takes part in the query or is dropped.
		completeOrCancelCellEditing();
		// Checked before any database work, so a bad set of filter operators stops the query
		// without saving anything.
		if (areParensMismatchedInQueryRows()) {
			JOptionPane.showMessageDialog(this,
										  "In the row headings for the query rows, " +
											  "the chosen operators\ncontain mismatched parentheses.\n" + 
											  "Please change one or more operators and try again.\n" +
											  "Operators on empty rows ( greyed-out ) do not count.",
										  "Mismatched Parentheses",
										  JOptionPane.ERROR_MESSAGE);
		} else {
            try {
                // The pending row is saved first; if saving fails the query is not launched and
                // the row is marked failed instead.
                doDatabaseRowUpdateIfNeeded();
                getModel().launchQuery();
            } catch (SQLException se) {
                addFailedUpdateRowAndComplain(rowNeedingUpdateIx,se.getMessage());
            }
		}
	}
	
	public void doQueryAndWaitForCompletion() {
		getModel().doQueryAndWaitForCompletion();
	}
	
	public void stopQuery(boolean immediate) {
		getModel().stopQuery(immediate);
	}
	
	public boolean isQueryInProgress() {
		return getModel().isQueryInProgress();
	}
	public void addQueryListener(QueryListener ql) {
		getModel().addQueryListener(ql);
	}
	public void removeQueryListener(QueryListener ql) {
		getModel().removeQueryListener(ql);
	}
	
	
	/**
	 * Goes to the next page of data, beeping if there is none.
	 */
	public void nextPage() { 
		completeOrCancelCellEditing();
        try {
            doDatabaseRowUpdateIfNeeded();
            // The model returns false when there is no page in that direction, which gives a beep
            // rather than a dialog.
            if (!getModel().nextPage()) {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (SQLException se) {
            addFailedUpdateRowAndComplain(rowNeedingUpdateIx,se.getMessage());
        }
	}
	
	/**
	 * Goes to the previous page of data, beeping if there is none.
	 */
	public void previousPage() {
		completeOrCancelCellEditing();
        try {
            doDatabaseRowUpdateIfNeeded();
            if (!getModel().previousPage()) {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (SQLException se) {
            addFailedUpdateRowAndComplain(rowNeedingUpdateIx,se.getMessage());
        }
	}
	
	/**
	 * Pops up a dialog to set the page size.  An empty entry means no limit.
	 */
	public void promptAdjustPageSize() {
		String msg;
		String current_setting;

		current_setting=(getModel().getPageSize()==INFINITE_PAGE_SIZE ?
						 "Currently query result records are fetched and displayed all at once, no matter how many there are." :
						 "Currently only the first "
						 + getModel().getPageSize()
						 + " query result records are fetched initially."
						);
		msg = current_setting + "\n"
			+ "Here you can enter a new limit for the number of result rows to fetch initially during a query,\n"
			+ "or leave the field empty for no limit.  Further results can then by fetched at any time by using\n"
			+ "the down arrow at the bottom left of the spreadsheet.";
		
		// The field starts empty for INFINITE_PAGE_SIZE, otherwise with the current size.
		String page_size_str = getModel().getPageSize() == INFINITE_PAGE_SIZE ? ""
															:
															String.valueOf(getModel().getPageSize());
		page_size_str = (String) JOptionPane.showInputDialog(this,
															 msg,
															 "Limit Results",
															 JOptionPane.QUESTION_MESSAGE,
															 null,
															 null,
															 page_size_str
															);
		
		if (page_size_str != null) { // null means cancelled
			try {
				// Input is trimmed: empty means no limit, a number goes to setPageSize(), and
				// non-numeric text leaves the page size as it was.
				page_size_str = page_size_str.trim();
				if (page_size_str.length() > 0) {
					int page_size = Integer.parseInt(page_size_str);
					setPageSize(page_size);
				} else {
					setPageSize(INFINITE_PAGE_SIZE);
				}
				
			} catch (NumberFormatException e) {
				// leave the page size unchanged
			}
		} 
	}

	public void setHint(String _hint){
			getModel().setHint(_hint);
	}
	
	public void setPageSize(int page_size) {
		if (page_size == 500) {
			System.out.println ("Page size 500 detected: ");
			Thread.dumpStack();
		}
		// Sizes of zero or less become DEFAULT_PAGE_SIZE (5000), so the model never receives a
		// non-positive size.
		if (page_size > 0) {
			getModel().setPageSize(page_size);
		} else {
			getModel().setPageSize(DEFAULT_PAGE_SIZE);
		}
	}
	
	/**
	 * Returns the last completed SQL query, or null if none.
	 */
	public String getLastCompletedSQLQuery() {
		return getModel().getLastCompletedSQLQuery();
	}
	
	
	//#######################  Row Insertion ###########################
	
	/**
	 * Inserts all non-empty insert rows.
	 */
	public final void insertAll() throws SQLException {
		insertAll(null);
	}
	
	/**
	 * Inserts all non-empty insert rows, using the given connection if not null.
	 */
	public void insertAll(Connection conn) throws SQLException {
		// With inserts disabled this throws an unchecked exception; the menu path in
		// actionPerformed() checks the option first and shows a dialog instead.
		if (!isOptionOn(INSERTS_ALLOWED)) { throw new RuntimeException("Inserts not allowed."); }
		
		completeOrCancelCellEditing();
		
		if (getModel().getNumberOfInsertRows() > 0) {
            // Only insert the rows that are not empty.
			int[] ins_rixs = getNonEmptyInsertRowIndexes();
			// If doInserts() throws, nothing after it runs, so the insert rows stay in place for
			// correction and no requery happens.
			insertRows(ins_rixs,conn,true);
			
			if (getFirstInsertRowIndex() == -1) {
				// Keep at least one insert row available
				addInsertRow();
			}
			
			if (requeryAfterInsertAll) {
				launchQuery();
			}
		}
	}
	
	/**
	 * Inserts just the insert rows with the given indexes.
	 */
	public final void insertRows(int[] sel_rixs) throws SQLException {
        insertRows(sel_rixs,null);
	}
	
	public final void insertRows(int[] sel_rixs, Connection conn) throws SQLException {
		insertRows(sel_rixs, conn, true);
	}
	
	public void insertRows(	int[] sel_rixs, 
							Connection conn,
							boolean remove_inserted_rows
						  ) throws SQLException {
		// The model inserts every given row first; the rows are removed from the table only when
		// doInserts() returns normally.
		getModel().doInserts(sel_rixs,conn);
		
		if (remove_inserted_rows) {
			// A sorted copy is removed from the highest index down, so each removal leaves the
			// lower indexes still to remove unchanged, and the caller's array keeps its order;
			// e.g. {7,5,6} removes 7, then 6, then 5.
			int[] sel_rixs_asc = (int[]) sel_rixs.clone();
			Arrays.sort(sel_rixs_asc);
			
			for (int ix=sel_rixs_asc.length-1; ix >= 0; ix--) {
				int row_ix = sel_rixs_asc[ix];
				removeRowSelectionInterval(row_ix,row_ix);
				removeInsertRow(row_ix);
			}
		}
	}
	
	public void setRequeryAfterInsertAll(boolean requery) {
		requeryAfterInsertAll = requery;
	}
	
	public void setNotifyUserOfSuccessfulInserts(boolean notify) {
		notifyUserOfSuccessfulInserts = notify;
	}
	
	//######################################  Database Row Updating and Deleting ########################
	
    protected void doDatabaseRowUpdate(int rix) throws SQLException {
		// After a successful update the row stops counting as pending or failed; the whole row
		// width is repainted because getCellRect() covers column 0 only and the row's background
		// depends on these states.
		getModel().doUpdate(rix);
		
        boolean repaint = false;
        if (rix == rowNeedingUpdateIx) {
            rowNeedingUpdateIx = -1;
            repaint = true;
        }
		
		if (failedUpdateRowIxs.contains(rix)) {
			failedUpdateRowIxs.remove(rix);
			repaint = true;
		}
		
        if (repaint) { 
            Rectangle row_rect = getCellRect(rix,0,true);
            row_rect.width = getWidth();
            repaint(row_rect);
           }
	}
	
	/**
	 * Saves the row with unsaved changes, if any.
	 */
	protected void doDatabaseRowUpdateIfNeeded() throws SQLException {
		// If the pending row is the one being edited, the editor is stopped first so the typed
		// value reaches the model before the update; an editor that rejects its value aborts with
		// an SQLException carrying a message for the user.
		if (isEditing() && getEditingRow()==rowNeedingUpdateIx) {
			if (!getCellEditor().stopCellEditing()) {
				throw new SQLException("An invalid value was left in the cell that was being edited.\nPlease correct the current cell's value and try the operation again.");
			}
		}
		if (rowNeedingUpdateIx!=-1) {
			doDatabaseRowUpdate(rowNeedingUpdateIx);
		}
	}
	
    /**
     * Completes editing and saves pending changes before closing.
     *
     * @return true if success, false otherwise
     */
    public boolean saveForClosing() {
        // A rejected edit shows a dialog and returns false before any database work; a failed save
        // marks the row red and also returns false.
        if (!completeCellEditingOrComplain()) {
            return false;
        }
        
        try {
            doDatabaseRowUpdateIfNeeded();
            return true;
        } catch (SQLException se) {
            addFailedUpdateRowAndComplain(rowNeedingUpdateIx,se.getMessage());
            return false;
        } 
    }
	
	protected void addFailedUpdateRowAndComplain(int rix, String details) {
		// A row marked failed no longer counts as pending; its red background comes from
		// failedUpdateRowIxs.
		if (rix==rowNeedingUpdateIx) {
			rowNeedingUpdateIx=-1;
		}
		
		// Repeated failures of the same row add it only once.
		if (!failedUpdateRowIxs.contains(rix)) {
			failedUpdateRowIxs.add(rix);
			Rectangle row_rect = getCellRect(rix,0,true);
			row_rect.width = getWidth();
			repaint(row_rect);
		}
		
		// The row number shown counts from the first data row, starting at 1: row index 7 with the
		// first data row at 3 reads as data row 5. A null details string marks the row without a
		// dialog.
		if (details != null) {
			complain("Row Update Failed",
					 "An attempt to store data row " + (((rix-getFirstDataRowIndex())+1)) + " failed.\n"
					 + "Changes to that row are not yet saved to the database.\n"
					 + "Make sure the row contains valid data."
					 + " The specific error message was:\n"
					 + details
					);
		}
	}
	
	public final void deleteSelectedRowsOrComplain() {
		deleteSelectedRowsOrComplain(null);
	}
	
	public void deleteSelectedRowsOrComplain(Connection conn) {
		// Start by making sure there is no cell modification in progress. 
		if (!completeCellEditingOrComplain()) {
			return;
		}
		
		int[] sel_rixs = getSelectedRows();
		int data_row_count = 0;
		int non_data_row_count = 0;
		
		// Counting data rows and others decides the checks below; a selection of only filter and
		// insert rows needs no confirmation, update mode or delete option.
		for (int ix=sel_rixs.length-1; ix>=0; ix--) {
			if (getModel().isDataRow(sel_rixs[ix])) {
				data_row_count++;
			} else {
				non_data_row_count++;
			}
		}	
		
		// Now make sure that the user really wants to proceed with the deletion.
		int confirmation = JOptionPane.YES_OPTION; // the default.
		if (data_row_count > 0) {
			if (!isOptionOn(DELETES_ALLOWED)) {
				complain("Deletes Not Allowed",
						 "Record deletes are not allowed on this table."
						);
				return;
			}	else if (!updateModeActive){
				complain("Not in Update Mode",
						 "You must unlock the table by clicking the lock icon before records can be deleted."
						);
				return;
			}	else if (non_data_row_count > 0) {
				complain("Deletes Prevented",
						 "Please delete data rows and non data rows separately, if that was really intended.");
				return;
			} else {
				confirmation = JOptionPane.showConfirmDialog(null,
															 "Do you want to PERMANENTLY DELETE the " + data_row_count + " selected data rows?\n"
															 + "This will delete the rows in the actual database."
				);
			}
		}
		
		// Any answer other than Yes, including closing the dialog, deletes nothing. Rows are
		// handled from the highest index down so removals do not shift the indexes still to be
		// processed.
		if (confirmation == JOptionPane.YES_OPTION) {
			// Delete from the bottom up so the remaining indexes stay valid.
			Arrays.sort(sel_rixs);
			int successes=0;
			
			// Whether cascade deletes are to be done: decided on the first child record error, if a handler is available.
			final int YES=1;
			final int NO=-1;
			final int UNCONFIRMED=0;
			// Cascading starts UNCONFIRMED only when a handler is set and KASCADE_DELETES_ALLOWED
			// is on; otherwise it is NO and a child-record error ends the loop.
			int cascade_deletes = cascadeDeleteHandler != null && isOptionOn(KASCADE_DELETES_ALLOWED) ? UNCONFIRMED : NO;
			
			for (int ix=sel_rixs.length-1; ix >= 0; ix--) {
				int del_rix = sel_rixs[ix];
				
				try {
					if (isQbeRow(del_rix)) {
						removeQbeRow(del_rix);
					} else if (isInsertRow(del_rix)) {
						removeInsertRow(del_rix);
					} else {
						switch (cascade_deletes) {
							case NO: 
										doDatabaseRowDelete(del_rix,conn);    
										break;
							// On the first error whose message contains 'child record' the handler
							// asks once; the answer fixes the mode for the remaining rows, YES
							// cascading each later delete directly.
							case UNCONFIRMED:
										try {
											doDatabaseRowDelete(del_rix, conn);
										} catch (SQLException se) {
											if (se.getMessage().toLowerCase().indexOf("child record") != -1) {
												if (cascadeDeleteHandler.confirmCascadeDeletes(this) ) {
													cascade_deletes = YES;
													doDatabaseRowDeleteWithCascade(del_rix,conn);
												} else {
													cascade_deletes = NO;
													throw se;
												}
											} else {
												throw se;
											}
										}
										break;
							case YES:
										doDatabaseRowDeleteWithCascade(del_rix,conn);
										break;
						}
					}
					// Any open editor is cancelled after each removal, since its row index may now
					// point at a different row.
					if (isEditing()) {
						getCellEditor().cancelCellEditing();
					}
					successes++;
				} catch (SQLException se) {
					// Errors not mentioning 'child record' stop at once, select the failing row
					// and report how many rows were deleted before it.
					if (se.getMessage().toLowerCase().indexOf("child record") == -1) {
						setRowSelectionInterval(del_rix,del_rix);
						complain("Delete Failed",
								 "The selected row could not be deleted.\n"
								 + "The specific error was:\n"
								 + se.getMessage() + "\n"
								 + successes + " rows were successfully deleted before the error occurred."
								);
						return;
					} else if (cascade_deletes == NO) {
						// With cascading refused or unavailable, a child-record error stops the
						// loop and tells the user that referencing records must go first.
						setRowSelectionInterval(del_rix,del_rix);
						complain("Delete Failed",
								 "The selected record has data attached to it, and so cannot\n" 
								 + "be deleted until records which reference it are removed.\n"
								 + "[" + se.getMessage() + "]"
								);
						return;
					} else if (cascade_deletes == YES) {
						// With cascading confirmed, a failure here came from the handler or the
						// delete inside the cascade.
						setRowSelectionInterval(del_rix,del_rix);
						complain("Cannot Delete Related Records",
								 "Records which refer to the selected record could not be deleted.\n"
								 + "Before the failed delete, " + successes + " rows were successfully deleted."
								);
						return;
					} 
					
				}
			}
			
		}
	}
	
	protected void doDatabaseRowDelete(int dta_rix, Connection conn) throws SQLException {
		getModel().doDelete(dta_rix, conn);
	}
	
	protected void doDatabaseRowDeleteWithCascade(int dta_rix, Connection conn) throws SQLException {
		// Without a caller connection a new one is opened with auto-commit off, so the dependent
		// deletes and the row delete commit or roll back together, and it is closed in finally;
		// with a caller connection, commit, rollback and closing are left to the caller.
		boolean conn_created_here = (conn == null);
		try {
			// Without a given connection, do the deletes in a transaction of our own
			if (conn_created_here)   {
				conn=getConnectAbility().getNewConnection();
				conn.setAutoCommit(false);
			}
			
			if (cascadeDeleteHandler != null) {
				// Dependent records are removed through the handler before the row itself, on the
				// same connection.
				cascadeDeleteHandler.cascadeDeleteFor(this,dta_rix,conn);
			}    
			
			getModel().doDelete(dta_rix,conn);
			if (conn_created_here)   { conn.commit(); }
		} catch (SQLException se) {
			if (conn_created_here && conn != null)   { conn.rollback(); }
			throw se;
		} finally {
			if (conn_created_here && conn != null) {
				try {
					conn.close();
				} catch (SQLException se2) {
					// A failure to close is printed rather than thrown, so it cannot replace the
					// delete's own outcome.
					System.err.println(se2);
				}
			}
		}
	}
	
	/**
	 * Sets the handler used for cascade deletes, which are done only
	 * if the KASCADE_DELETES_ALLOWED option is on.
	 */
	public void setCascadeDeleteHandler(CascadeDeleteHandler cdh) { cascadeDeleteHandler=cdh; }
	
	//######################################  Query rows ###############################
	
	public int addQbeRow() {
		// Editing is finished first because adding a filter row moves the rows below it.
		completeOrCancelCellEditing();
		return getModel().addQbeRow();
	}
	
	public void removeQbeRow(int qbe_rix) {
		getModel().removeQbeRow(qbe_rix);
	}
	
	public boolean isQbeRow(int rix) {
		return getModel().isQbeRow(rix);
	}
	
	/**
	 * convenience method
	 */
	public int getFirstQbeRowIndex() {
		return getModel().getFirstQbeRowIndex();
	}
	
	/**
	 * convenience method
	 */
	public int getLastQbeRowIndex() {
		return getModel().getLastQbeRowIndex();
	}
	
	public String getQbeRowOperator(int rix) {
		return getModel().getQbeRowOperator(rix);
	}
	
	public void setQbeRowOperator(int rix, String val) {
		getModel().setQbeRowOperator(rix,val);
	}
	
	public String[] getPossibleQbeRowOperators() {
		return getModel().getPossibleQbeRowOperators();
	}
	
	protected boolean areParensMismatchedInQueryRows() {
		int left_paren_count=0;
		int right_paren_count=0;
		
		// Filter rows are taken to start at row 0; empty rows are skipped, matching the dialog's
		// note that greyed-out operators do not count.
		int num_qbe_rows = getModel().getNumberOfQbeRows();
		for (int rix=0; rix < num_qbe_rows; rix++) {
			if (!isRowEmpty(rix)) {
				String op = getQbeRowOperator(rix);
				// Each operator counts at most once per kind, even if it holds two parentheses of
				// that kind.
				if (op.indexOf('(') != -1) { left_paren_count++; }
				if (op.indexOf(')') != -1) { right_paren_count++; }
				// Returns true as soon as closes outnumber opens; e.g. operators '(', ')', ')'
				// give 1 open and 2 closes at the third row. More opens than closes is not
				// reported.
				if (right_paren_count > left_paren_count) {
					return true;
				}
			}
		}
		if (right_paren_count > left_paren_count) {
			return true;
		}
		return false;
	}
	
	
	//######################################  Insert Rows ###############################
	
	/**
	 * Adds a new insert row.
     *
     * @return the table index of the new row 
	 */
	public int addInsertRow() {
		return getModel().addInsertRow();
	}
	
	/**
	 * Sets a default value for this column in new insert rows.
	 *
	 * @param cix the view column index.
	 */
	public void setInsertRowDefaultValue(int cix, Object val) {
		getModel().setInsertRowDefaultValue(convertColumnIndexToModel(cix),val);
	}
	
	
	
	/**
	 * convenience method
	 */
	public void removeInsertRow(int ins_rix) {
		getModel().removeInsertRow(ins_rix);
	}
	
	public void removeInsertRows() {
		// Removes from the bottom until the model reports no insert rows.
		while (getLastInsertRowIndex() != -1) {
			removeInsertRow(getLastInsertRowIndex());
		}
	}
	
	public boolean isInsertRow(int rix) {
		return getModel().isInsertRow(rix);
	}
	
	public int getFirstInsertRowIndex() {
		return getModel().getFirstInsertRowIndex();
	}
	
	public int getLastInsertRowIndex() {
		return getModel().getLastInsertRowIndex();
	}
	
	public int[] getNonEmptyInsertRowIndexes() {
		IntVector ins_rixs_vec = new IntVector(getModel().getNumberOfInsertRows());
		
		int first_ins_rix = getFirstInsertRowIndex();
		int last_ins_rix = getLastInsertRowIndex();
		// Scans from the first to the last insert row in ascending order, so the result is sorted;
		// callers such as insertAll() first check that insert rows exist.
		for (int rix=first_ins_rix; rix <= last_ins_rix; rix++) {
			if (!isRowEmpty(rix)) {
				ins_rixs_vec.add(rix);
			}
		}
		
		return ins_rixs_vec.toArray();
	}
	
	
	/**
	 * Copies each selected row into a new insert row.
	 */
	public void duplicateSelectedRowsToNewInsertRows() {
		int[] sel_rixs;
		int cpy_rix;
		
		if (!completeCellEditingOrComplain()) {
			return;
		}
		
		if (!isOptionOn(INSERTS_ALLOWED)) {
			complain("Inserts Not Allowed",
					 "Inserts are not enabled, so there is\n"
					 + "no sense in making insert rows.");
			return;
		}
		
		sel_rixs = getSelectedRows();
		
		// Rows are copied in selection order; the first failure stops the loop, leaving earlier
		// copies in place.
		for (int ix=0; ix < sel_rixs.length; ix++) {
			cpy_rix = sel_rixs[ix];
			
			if (duplicateRowToInsertRow(cpy_rix) == -1) {
				complain("Failure","Insert rows cannot be created now (is a query in progress?");
				break;
			}
		}
		
		// Scrolls so the last insert row, where copies land, is visible.
		if (getLastInsertRowIndex() != -1) {
			scrollRectToVisible(getCellRect(getLastInsertRowIndex(),0,false));
		}
	}
	
	/**
	 * Copies a row into an insert row, reusing the last insert row if it is
	 * empty and the copied row is a data row.  Sequence-generated keys and
	 * calculated columns are left empty.
	 *
	 * @return the insert row index, or -1 if no insert row could be created.
	 */
	public int duplicateRowToInsertRow(int cpy_rix) {
        int last_ins_rix = getLastInsertRowIndex();
        int ins_rix;
		
        // A new insert row is added unless the last insert row exists, is empty and the source is
        // a data row; copying a filter or insert row always adds a row.
        if (last_ins_rix == -1 || 
			!isRowEmpty(last_ins_rix) ||
			!isDataRow(cpy_rix)
           ) {
            ins_rix = addInsertRow();
        } else {    
			// reuse the last (empty) insert row
            ins_rix = last_ins_rix;
            
            // Must manually force repaint because we modify the data model directly.
            Rectangle row_rect = getCellRect(ins_rix,0,true);
            row_rect.width = getWidth();
            repaint(row_rect);
        }
		// addInsertRow() gives -1 when no row can be made, which the caller reports.
		if (ins_rix == -1) {
			return ins_rix;
		}
		// Writes use super.setValueAt(), skipping this class's equality check and pending-update
		// tracking, which concern data rows only.
		for (int cix=getColumnCount()-1; cix >= 0; cix--) {
            int mod_cix = convertColumnIndexToModel(cix);
            // Sequence-generated key columns are left null so the new row gets a fresh key; the
            // renderer shows '<auto>' there.
            if (getModel().getField(mod_cix).isKey() &&
				getModel().getField(mod_cix).generatingSequence() != null
			   ) {
                super.setValueAt(null,ins_rix,cix);
            } else if (!getModel().getField(convertColumnIndexToModel(cix)).isCalculated()) {
                super.setValueAt(getValueAt(cpy_rix,cix),ins_rix,cix);
            } else {
				// Do not copy calculated columns
                super.setValueAt(null,ins_rix,cix);
            }
		}
		return ins_rix;
	}
	
	
	public final void promptImportFromFile() {
		File initial_dir;
		
		// The starting folder comes from the agent if one is set, otherwise from the folder of the
		// last file chosen here, which is null the first time.
		initial_dir=(fileBrowsingDirAgent != null 
					 ? fileBrowsingDirAgent.getFileBrowsingDirectory()
					 : lastFileBrowsingDir
					);
		
		JFileChooser file_dlg = new JFileChooser((File) initial_dir);
		
		file_dlg.setDialogTitle("Import From File");
		
		// Build and install the accessory panel used to get info from user.
		final JPanel options_panel 					= new JPanel();
		options_panel.setLayout(new BoxLayout(options_panel,BoxLayout.Y_AXIS));
		
		final JCheckBox first_row_is_col_names_chk	= new JCheckBox("First Row is Column Names");
		first_row_is_col_names_chk.setSelected(false);
		options_panel.add(first_row_is_col_names_chk);
		
		final JCheckBox preview_first_check	= new JCheckBox("Preview as insert rows first");
		preview_first_check.setSelected(true);
		options_panel.add(preview_first_check);
		
		// Add a field for specifying the separator
		final JPanel sep_panel 	= new JPanel(new FlowLayout());
		final JTextField separator_text		= new JTextField(5);
		// The separator field starts with a tab character.
		separator_text.setText("\t");
		sep_panel.add( new JLabel(" Field Separator (empty for TAB)") );
		sep_panel.add( separator_text );
		options_panel.add(sep_panel);
		
		// Set the accessory
		file_dlg.setAccessory(options_panel);
		
		// Show the dialog window
		if (file_dlg.showOpenDialog(this) ==  JFileChooser.APPROVE_OPTION) {
			File sel_file = file_dlg.getSelectedFile();
			lastFileBrowsingDir = sel_file.getParentFile();
			if (fileBrowsingDirAgent != null) {
				fileBrowsingDirAgent.fileSelected(sel_file);
			}
			
			BufferedReader br;
			int[] file_cix_to_vcix;
			char sep_char;
			
			// A single character, even a space or tab, is used as is; longer input is trimmed and
			// its first character used, and blank input means tab. E.g. ' ; ' gives ';'.
			if (separator_text.getText().length() == 1) {
				sep_char=separator_text.getText().charAt(0);
			} else {
				String sep_str_trimmed=separator_text.getText().trim();
				if (sep_str_trimmed.length() == 0) {
					sep_char='\t';
				} else if (sep_str_trimmed.length() > 0) {
					sep_char=sep_str_trimmed.charAt(0);
				} else {
					sep_char = (char) 0;
				}
			}
			
			// Parse the file into insert rows
			try {
				br = new BufferedReader(new FileReader(sel_file));
				
				// Assume that the columns of the file parallel the
				// columns of this spreadsheet.
				file_cix_to_vcix = new int[getColumnCount()];
				// Identity mapping: file column i feeds view column i in the current view order.
				for (int ix=getColumnCount()-1; ix >= 0; ix--) {
					file_cix_to_vcix[ix] = ix;
				}
				
				if (first_row_is_col_names_chk.isSelected()) {
					// The header line is read and discarded.
					br.readLine();
				}
				
				if (preview_first_check.isSelected()) {
					// Preview reads at most MAX_NUM_INSERT_ROWS lines into insert rows without
					// inserting them, leaving the user to review them and insert.
					FileParseStatus status=streamToInsertRows(br,sep_char,MAX_NUM_INSERT_ROWS,file_cix_to_vcix);
					repaint();
					
					if (status.errors_text != null) {
						reportMessageNonModal(status.errors_text,"Parse Errors");
					}
					
					// eof is false when the line limit was reached, so the rest of the file is not
					// read.
					if (!status.eof) {
						JOptionPane.showMessageDialog(this,
													  "There are more rows in the file than can be previewed,\n" +
													  "the rest of the rows will be ignored.\n" + 
													  "To insert all the rows, you should choose not to preview the rows in\n the file selection dialog.",
													  "Too Many Rows For Previewing",
													  JOptionPane.INFORMATION_MESSAGE
													 );
					}
					br.close();
				
				} else {
					// Read and insert the rows in batches on the event thread.
					ProgressDialog prog_dlg = new ProgressDialog(null,"Importing Data",false);
					prog_dlg.setVisible(true);
					
					prog_dlg.setShowLogPanel(true);
					long batch_size = 100;
					
					ImportListener import_listener = new ImportListener() {
						public void importFinished(ImportEvent ie) {
							String log_txt=(ie.getImportLog()!= null && ie.getImportLog().length()>0 ? 
											ie.getImportLog() : null
										   );
							String line_counts_msg=""+ie.getSuccessfulInsertsCount()+" sucessful inserts, " + ie.getFailedInsertsCount() + " failed inserts";
							if (log_txt != null) {
								reportMessageNonModal(log_txt,"Import Log");
							}
							JOptionPane.showMessageDialog(TableEdit.this,
														  "The import process has finished, with\n" + line_counts_msg + 
														  (log_txt != null ? "\nPlease examine the Import Log window to review file parsing errors."
														   : ""),
														  "Import From File Finished",
														  JOptionPane.INFORMATION_MESSAGE
														 );
						}
						public void importStoppedWithError(ImportEvent ie) {
							JOptionPane.showMessageDialog(TableEdit.this,
														  "An error stopped the importing: " + ie.getStopError().getMessage() +
														  "\nAround "+ ie.getSuccessfulInsertsCount() +" successful inserts were made, and around "+ie.getFailedInsertsCount()+" rows had failed to insert so far.",
														  "Import Stopped with Error",
														  JOptionPane.ERROR_MESSAGE
														 );
						}
						public void importCancelled(ImportEvent ie) {
						}
					};
					
					// Starts the batch chain with zero counts, no stop on parse errors and no
					// caller connection.
					postDataImportJob(br,sep_char,batch_size,file_cix_to_vcix,false,null,0L,0L,prog_dlg,import_listener);
				}
			} catch (Exception e) {
				// Errors opening or reading the file, including during preview, show as one dialog
				// with the exception message.
				JOptionPane.showMessageDialog(this,
											  e.getMessage(), 
											  "Error",
											  JOptionPane.ERROR_MESSAGE
											 );
			}
		}
	}
	
	/**
	 * Posts a job on the event thread that reads the next batch of lines into
	 * insert rows and inserts them, then posts itself again until the end of
	 * the input is reached, an error occurs or the progress dialog is cancelled.
	 * The line counts are totals over the batches done so far.
	 */
	public void postDataImportJob(	final BufferedReader br, 
									final char sep, 
									final long batch_size,
									final int[] file_cix_to_vcix,
									final boolean stop_on_parse_error,
									final Connection conn,
									final long good_line_count,
									final long bad_line_count,
									final ProgressDialog prog_dlg,
									final ImportListener import_listener 
								 ) {
		// Once the log holds this many characters, no further parse errors are appended.
		final int ERRLOG_SUPPRESSION_THRESHOLD_CHARS = 5000;
		// Each batch runs on the event thread because it changes the table model; the next batch
		// is posted rather than looped, so repaints and the cancel button are handled between
		// batches.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Cancel is checked before reading; the event carries the counts from batches
				// already done.
				if (prog_dlg != null && prog_dlg.isCanceled()) {
					if (import_listener != null) {
						String log_txt=(prog_dlg != null ? prog_dlg.getLogText() : null);
						ImportEvent ie = 
							new ImportEvent(TableEdit.this,good_line_count,bad_line_count,log_txt,null);
						import_listener.importCancelled(ie);
					}
				} else {
					try {
						// The insert-row state before reading tells which rows this batch created
						// and, after inserting, how many it left behind.
						int prev_last_ins_rix=getLastInsertRowIndex();
						int prev_num_ins_rows=getModel().getNumberOfInsertRows();
						FileParseStatus status=streamToInsertRows(br,sep,batch_size,file_cix_to_vcix);
						
						// Append parse errors to the error log if the error log doesn't yet contain much text:
						if (status.errors_text != null) {
							if (prog_dlg != null) {
								int errlog_size = prog_dlg.getLogText().length();
								if (errlog_size < ERRLOG_SUPPRESSION_THRESHOLD_CHARS) {
									long first_batch_line_num=good_line_count + bad_line_count + 1;
									StringBuilder errs_buf = new StringBuilder();
									errs_buf.append("\nBatch from line " + first_batch_line_num + " to line " + (first_batch_line_num+batch_size-1));
									errs_buf.append("\n--------------------------------------------------------------------\n");
									errs_buf.append("Parsing errors when reading from file: \n");
									errs_buf.append(status.errors_text);
									errs_buf.append("\n");
									prog_dlg.appendToLog(errs_buf.toString());
									// The suppression note is written once, by the batch whose
									// text crosses the threshold.
									if (errlog_size+errs_buf.toString().length() >= ERRLOG_SUPPRESSION_THRESHOLD_CHARS) {
										prog_dlg.appendToLog("\n\n << Further error output suppressed >>\n\n");
									}
								}
							}
							// With stop_on_parse_error, this exception is caught below and
							// reported through importStoppedWithError().
							if (stop_on_parse_error) {
								throw new IllegalArgumentException("Errors encountered parsing file contents:\n" + status.errors_text);
							}
						}
						
						int total_ins_rows_before_trying_inserts = getModel().getNumberOfInsertRows();
						
						// Insert the newly read rows which are not empty
						IntVector new_ins_rixs = new IntVector();
						int first_ins_rix = getFirstInsertRowIndex();
						int last_ins_rix = getLastInsertRowIndex();
						if (last_ins_rix != -1) {
							// Walks down from the last insert row to just above the previous last
							// one, keeping non-empty rows; when there were no insert rows before
							// (-1), it stops at the first insert row.
							for (int rix=last_ins_rix; rix > prev_last_ins_rix && rix >= first_ins_rix; rix--) {
								if (!isRowEmpty(rix)) {
									new_ins_rixs.add(rix);
								}
							}
							if (new_ins_rixs.size() > 0) {
								insertRows(new_ins_rixs.toArray(), conn);
							}
						}
						
						int final_num_insert_rows=getModel().getNumberOfInsertRows();
						// Rows removed by insertRows() count as successes; rows this batch added
						// that are still present count as failures. E.g. 1 insert row before, 101
						// after reading and 3 after inserting give 98 successes and 2 failures.
						int successfull_inserts_delta=total_ins_rows_before_trying_inserts - final_num_insert_rows;
						int failed_inserts_delta=final_num_insert_rows - prev_num_ins_rows;
						
						long total_good_lines=good_line_count + successfull_inserts_delta;
						long total_bad_lines=bad_line_count + failed_inserts_delta;
						
						String line_counts_msg=""+total_good_lines+" sucessful inserts, " + total_bad_lines + " failed inserts";
						
						if (prog_dlg != null) { 
							prog_dlg.post(line_counts_msg);
						}
						
						// At end of input the dialog closes and the listener gets the totals;
						// otherwise the next batch is posted with the running totals unless the
						// dialog was cancelled.
						if (status.eof) {
							String log_txt=(prog_dlg != null ? prog_dlg.getLogText() : null);
							if (prog_dlg != null) { prog_dlg.dispose(); }    
							if (import_listener != null) {
								ImportEvent ie = 
									new ImportEvent(TableEdit.this,total_good_lines,total_bad_lines,log_txt,null);
								import_listener.importFinished(ie);
							} 
						} else if (prog_dlg==null || !prog_dlg.isCanceled()) {
							postDataImportJob(br,sep,batch_size,file_cix_to_vcix,stop_on_parse_error,conn,total_good_lines,total_bad_lines,prog_dlg,import_listener);
						}
					} catch (Exception e) {
						// Any exception, including an SQLException from the inserts, ends the
						// chain; the event carries the counts from before this batch.
						String log_txt=(prog_dlg != null ? prog_dlg.getLogText() : null);
						if (prog_dlg != null) { prog_dlg.dispose(); }
						
						if (import_listener != null) {
							ImportEvent ie =
								new ImportEvent(TableEdit.this,good_line_count,bad_line_count,log_txt,e);
							import_listener.importStoppedWithError(ie);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Reads delimited lines into new insert rows, up to max_num_rows_to_read lines.
	 * A delimiter of '\0' means it is guessed from the first line.
	 *
	 * @return the parse status, or null if inserts are not allowed.
	 */
	public FileParseStatus streamToInsertRows(BufferedReader is, char delim, long max_num_rows_to_read, int[] file_cix_to_vcix) throws IOException {
		// Returns null without reading anything when inserts are disabled.
		if (!isOptionOn(INSERTS_ALLOWED)) {
			return null;
		}
		FileParseStatus parse_status = new FileParseStatus();
		
		String line;
		
		// By default, the columns of the file parallel the columns of this spreadsheet.
		if (file_cix_to_vcix == null) {
			// A null mapping means file column i goes to view column i.
			file_cix_to_vcix = new int[getColumnCount()];
			for (int ix=getColumnCount()-1; ix >= 0; ix--) {
				file_cix_to_vcix[ix] = ix;
			}
		}
		
		// Converted lookup values are cached under 'view column:token', e.g. '3:Red', so each
		// distinct lookup text is converted once per call.
		Map<String, Object> fk_vals_cache = null;
		int ins_rix=-1;
		int ins_row_num=-1;
		int file_cix;
		int vcix;
		String tok;
		StringBuilder err_buf=null;
		// Error text is kept only for the first 100 lines with errors.
		int max_bad_lines_to_report_errors_for = 100;
		
		String delim_str=null;
		int line_count=0;
		
		int bar_count;
		int tilde_count;
		int tab_count;
		char ch;
		Object converted_val;
		
		while ((line = is.readLine()) != null) { 
			boolean any_parse_errors_on_this_line;
			
			any_parse_errors_on_this_line=false;
			
			// Guess the delimiter from the first line if none was given
			if (delim_str == null) {
				// With '\0' the first line picks the delimiter by counting bars, tildes and tabs,
				// ties going to bar, then tilde; e.g. 'a|b' followed by a tab and 'c' has one bar
				// and one tab, so '|' wins, and a line with none of them also gives '|'.
				if (delim == '\0') {
					bar_count=0;
					tilde_count=0;
					tab_count=0;
					for (int ix=0; ix < line.length(); ix++) {
						ch=line.charAt(ix);
						if (ch == '|') { 
							bar_count++; 
						} else if (ch == '~') { 
							tilde_count++;
						} else if (ch == '\t') { 
							tab_count++ ; 
						}
					}
					if (bar_count >= Math.max(tilde_count,tab_count)) {
						delim = '|';
					} else if (tilde_count >= tab_count) {
						delim = '~';
					} else {
						delim = '\t';
					}
				}
				// The delimiter chosen on the first line holds for the rest of this call.
				delim_str = String.valueOf(delim);
			}			
			
			// Every line gets a new insert row, even if none of its values convert.
			ins_rix=addInsertRow();
			ins_row_num++;
			
			// Delimiters come back as tokens, so empty fields still advance the column: 'a||c'
			// puts c in file column 2.
			StringTokenizer tkr = new StringTokenizer(line,delim_str,true);
			
			file_cix = 0;
			while (tkr.hasMoreTokens()) {
				tok = tkr.nextToken();
				
				// Delimiters advance to the next file column
				if (tok.charAt(0) == delim) {
					file_cix++;
					continue;
				}
				
				// Values beyond the expected columns are errors
				if (file_cix >= file_cix_to_vcix.length) {
					// Values beyond the mapping are reported and dropped; the line counts as
					// failed but keeps its other values.
					if (err_buf==null) { err_buf = new StringBuilder(); }
					
					if (parse_status.failed_line_count < max_bad_lines_to_report_errors_for) {
						err_buf.append("[Insert Row #");
						err_buf.append(ins_row_num);
						err_buf.append("] Line in input file has too many columns.\n" +
									   "First unexpected column contained \""
									   + tok + "\".\n"
									  );
					}
					
					any_parse_errors_on_this_line=true;
					continue;
				}
				
				// Skip file columns not mapped to a view column
				if ((vcix = file_cix_to_vcix[file_cix]) == -1) {
					// A -1 in the mapping skips that file column.
					continue;
				}
				
				
				converted_val = null;
				
				// Converted values of lookup columns are cached for the rest of this call
				boolean cached_column = isLookupColumn(vcix);
				if (cached_column) {
					if (fk_vals_cache != null) {
						converted_val = fk_vals_cache.get(vcix + ":" +tok);
					} else {
						fk_vals_cache = new HashMap<String, Object>();
					}
				} 
				
				// Not cached, so convert with the cell editor
				if (converted_val == null) {
					// Conversion uses the editor the cell itself would use, so file values are
					// parsed like typed input; editors that do not implement
					// StringToCellValueConverter cannot convert and leave the cell null.
					final TableCellEditor ed = getCellEditor(ins_rix,vcix);
					if (ed instanceof StringToCellValueConverter) {
						StringToCellValueConverter converter = (StringToCellValueConverter) ed;
						
						try {
							converter.setConversionContext(this, ins_rix, vcix);
							converted_val = converter.cellValueFromString(tok);
							
							if (cached_column) {
								fk_vals_cache.put(vcix + ":" + tok, converted_val);
							}
						} catch (IllegalArgumentException iae) {
							// A rejected value is logged and the cell left null; the line counts
							// as failed.
							if (err_buf==null) { err_buf = new StringBuilder(); }
							if (parse_status.failed_line_count < max_bad_lines_to_report_errors_for) {
								err_buf.append("[Insert Row #");
								err_buf.append(ins_row_num);
								err_buf.append("] Bad cell value \""
											   + tok
											   + "\" for column "
											   + getColumnName(vcix)
											   + " will be ignored: "
											   + iae.getMessage()
											   + ".\n"
											  );
							}						
							any_parse_errors_on_this_line=true;
							converted_val = null;
						}
					} else {
						if (err_buf==null) { err_buf = new StringBuilder(); }
						if (parse_status.failed_line_count < max_bad_lines_to_report_errors_for) {
							err_buf.append("[Insert Row #");
							err_buf.append(ins_row_num);
							err_buf.append("] Not setup to convert values for column "
										   + getColumnName(vcix)
										  );
						}
						
						converted_val = null;
						
						any_parse_errors_on_this_line=true;
					}
				} 
				
				// String values for the same column are joined with a space
				Object final_val;
				// For String columns a value already in the cell, such as an insert-row default or
				// an earlier file column mapped to the same view column, is kept and the new value
				// appended after a space.
				if (getColumnClass(vcix) == String.class) {
					String existing_val = (String) getValueAt(ins_rix,vcix);
					if (existing_val != null) {
						if (converted_val != null) {
							final_val = existing_val + " " + converted_val;
						} else {
							final_val = existing_val;
						}
					} else {
						final_val = converted_val;
					}
				} else {
					final_val = converted_val;
				}
				
				// super.setValueAt() writes without this class's pending-update tracking, which
				// insert rows do not need.
				super.setValueAt(final_val,ins_rix,vcix);
			}

			
			if (any_parse_errors_on_this_line) {
				parse_status.failed_line_count++;
				// At exactly the 100th failed line a suppression note is added; err_buf exists by
				// then because every error path creates it.
				if (parse_status.failed_line_count == max_bad_lines_to_report_errors_for) {
					err_buf.append("\n -- Further error reporting will be suppressed -- \n");
				}
			} else {
				parse_status.success_line_count++;
			}
			
			line_count++;
			// Reading stops after max_num_rows_to_read lines, and eof below is false whenever that
			// limit was reached; in a batch chain, a file ending exactly at the limit gives one
			// more batch that reads nothing and reports eof.
			if (line_count==max_num_rows_to_read) {
				break;
			} 
		} //while()
		
		if (line_count==max_num_rows_to_read) {
			parse_status.eof=false;
		} else {
			parse_status.eof=true;
		}
		parse_status.errors_text=(err_buf != null ? err_buf.toString() : null);
		
		return parse_status;
	}
	
	private void reportMessageNonModal(String msg, String title) {
		// Shows read-only text in a modeless 400 by 200 dialog with no owner, so work in the table
		// can continue while it is open.
		JTextArea text_area = new JTextArea(msg);
		text_area.setEditable(false);
		JScrollPane sp = new JScrollPane(text_area);
		Dimension pr_size = new Dimension(400,200);
		sp.setPreferredSize(pr_size);
		JDialog dlg = new JDialog((Frame) null,title,false);
		dlg.setContentPane(sp);
		dlg.setSize(pr_size);
		dlg.setVisible(true);
	}
	
	public boolean isDataRow(int rix) {
		return getModel().isDataRow(rix);
	}
	
	public IntVector getSelectedDataRowIndexes() {
		int[] sel_rixs = getSelectedRows();
		IntVector data_rixs = new IntVector(sel_rixs.length);
		
		for (int i=0; i < sel_rixs.length; i++) {
			if (isDataRow(sel_rixs[i])) {
				data_rixs.add(sel_rixs[i]);
			}
		}
		
		return data_rixs;
	}
	
	public int getFirstDataRowIndex() {
		return getModel().getFirstDataRowIndex();
	}
	
	/**
	 * Returns last data row
	 */
	public int getLastDataRowIndex() {
		return getModel().getLastDataRowIndex();
	}
	
	/**
	 * Returns the data row range as first index and one past the last index,
	 * or (-1,-1) if there are no data rows.
	 */
	public Pair<Integer,Integer> getDataRowsRange() {
		if (getFirstDataRowIndex() != -1) {
			// The upper bound is exclusive: data rows 3 through 9 give (3,10).
			return Pair.make(getFirstDataRowIndex(),getLastDataRowIndex()+1);
		}
		return Pair.make(-1,-1);
	}
	
	public long getFirstRowNumberInResultSet() {
		return getModel().getFirstRowNumberInResultSet();
	}
	
	public void setUpdateModeActive(boolean update_mode_active) {
		this.updateModeActive=update_mode_active;
		if (toggleUpdateModeButton != null) {
			// Active mode shows the 'disable' (unlocked) icon and inactive the 'enable' (locked)
			// one; isCellEditable() reads this flag for data rows.
			if (updateModeActive) {
				toggleUpdateModeButton.setIcon(getDisableChangesIcon());
				if (textInToolBarButtons) { toggleUpdateModeButton.setText("Disable Changes");}
			} else {
				toggleUpdateModeButton.setIcon(getEnableChangesIcon());
				if (textInToolBarButtons) { toggleUpdateModeButton.setText("Enable Changes");}
			}
		}
	}
	
	
	//###########################################  Cell Value Copy/Paste ############
	
	
	/**
	 * Copies the single selected cell's value to the clipboard, and remembers
	 * it for pasting within this table.
	 */
	public void copyCellValue() {
		// Requires finished editing and exactly one selected cell; anything else just beeps.
		if (completeCellEditingOrComplain() && 
			getSelectedColumnCount() == 1 &&
			getSelectedRowCount() == 1
		   ) {
			int sel_rix = getSelectedRow();
			int sel_cix = getSelectedColumn();
			boolean is_qbe=getModel().isQbeRow(sel_rix);
			Object val=getValueAt(sel_rix,sel_cix);
			// The system clipboard gets the text form; the object kept in copiedCellValue is what
			// paste() uses inside this table.
			if (val != null) {
                StringSelection str_sel = new StringSelection(val.toString());
                clipboardHandler.getClipboard().setContents(str_sel,str_sel);
            }
				
			// From filter rows only plain non-lookup String values are kept, and from calculated
			// columns nothing; in those cases copiedCellValue becomes null while
			// copiedFromColumnIndex keeps its old value.
			if (is_qbe && (getColumnClass(sel_cix)!=String.class || isLookupColumn(sel_cix)) ) {
				// only plain string values are copied from filter rows
				copiedCellValue = null;
			} else if (getModel().getField(convertColumnIndexToModel(sel_cix)).isCalculated()) {
				copiedCellValue = null;
			} else {
				copiedCellValue = getValueAt(sel_rix,sel_cix);
				copiedFromColumnIndex = sel_cix;
			}
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}
	
	public void paste() {
		boolean updates_allowed = isOptionOn(UPDATES_ALLOWED);
		if (completeCellEditingOrComplain()) {
			ListSelectionModel col_sel_model;
			
			col_sel_model = getColumnModel().getSelectionModel();
			
			// Paste writes to the column copied from, in every selected row; the column selection
			// must be that column or empty.
			if (col_sel_model.isSelectedIndex(copiedFromColumnIndex) || 
				col_sel_model.isSelectionEmpty()
			) {
				
				// Get the current paste options
				boolean append = (pasteAppendRadioButton != null ?
								  pasteAppendRadioButton.isSelected() :
								  false
								 );
				boolean prepend = (pastePrependRadioButton != null ?
								   pastePrependRadioButton.isSelected() :
								   false
								  );
				boolean replace = (pasteReplaceRadioButton != null ? 
								   pasteReplaceRadioButton.isSelected() : 
								   true
								  );
				boolean auto_incr_nums = (pasteAutoIncrementNumbersCheck != null ? 
										  pasteAutoIncrementNumbersCheck.isSelected() : 
										  false
										 );
				
				// The column class decides the allowed options: String columns accept append,
				// prepend and auto-increment, while BigDecimal columns accept auto-increment only
				// together with replace.
				Class col_class = getColumnClass(copiedFromColumnIndex);
				boolean is_string_column = col_class == String.class;
				boolean is_numeric_column = col_class == BigDecimal.class;
				
				int[] sel_rixs = getSelectedRows();
				boolean uneditable_cell_involved = false;
				boolean data_row_involved = false;
				boolean other_row_involved = false;
				// Every selected row is checked for editability in that column and sorted into
				// data rows versus other rows.
				for (int ix=sel_rixs.length-1; ix >= 0; ix--) { 
					if (!isCellEditable(sel_rixs[ix],copiedFromColumnIndex)) { 
						uneditable_cell_involved = true;
					}
					if (isDataRow(sel_rixs[ix])) {
						data_row_involved = true;
					} else {
						other_row_involved = true;
					}
				}
				if (data_row_involved && other_row_involved) {
					complain("Paste Prevented",
							 "To prevent accidents, it is not allowed to paste to data rows\n"
							 + "and other types of rows (insert rows or search rows) at the same\n"
							 + "time.  Please do two separate pastes if this was intended.");
					return;
				} else if (uneditable_cell_involved) {
					complain("Not Allowed",
							 "At least one of the pasted-to cells cannot be modified." +
								 (updates_allowed && !updateModeActive ?
									"\nYou need to enable updates (toolbar button) before pasting." :
									""
								 )
							);
					return;
				} else if ((append || prepend || auto_incr_nums) && 
						   (!is_string_column || isLookupColumn(copiedFromColumnIndex)) &&
						   !(is_numeric_column && replace && auto_incr_nums)  
						) {
					// A non-replace mode is named if one is chosen; otherwise the rejected option
					// is auto-increment.
					String bad_option;
					if (!replace) {
						bad_option = (append ? "append" : "prepend");
					} else {
						bad_option = "auto increment";
					}
					complain("Bad Paste Option",
							 "The \"" + bad_option + "\" paste option is not allowed\n" +
								 "for this type of column, only \"replace\" pastes\n" +
								 "are valid here."
							);
					return;
				}
				
				// Set up auto-incrementation if requested.
				int auto_incr_num=-1;
				String auto_incr_pre_str=null;
				String auto_incr_post_str=null;
				
				// Auto-increment starts at the copied number plus the number of selected rows and
				// counts down as rows are filled from the last selected one up; e.g. 'AB12cd'
				// pasted to 3 rows gives 'AB15cd', 'AB14cd', 'AB13cd', and a numeric 7 pasted to 2
				// rows gives 9 then 8.
				if (auto_incr_nums && copiedCellValue != null) {  
					// Find number in copied cell value
					if (is_string_column) {
						String copied_str = (String) copiedCellValue;
						for (int ix1=0; ix1<copied_str.length(); ix1++) {
							if (Character.isDigit(copied_str.charAt(ix1))) {
								int beg_ix=ix1;
								// Splits the value around its first run of digits into prefix,
								// number and suffix.
								auto_incr_pre_str=copied_str.substring(0,ix1);
								while (ix1<copied_str.length() && 
									   Character.isDigit(copied_str.charAt(ix1)) 
									  ) {
									ix1++;
								}
								int past_digits_ix=ix1;
								if (past_digits_ix < copied_str.length()) {
									auto_incr_post_str=copied_str.substring(past_digits_ix);
								} else {
									auto_incr_post_str="";
								}
								try {
									// A digit run too long for an int leaves auto_incr_num at -1,
									// so the copied value is pasted unchanged.
									auto_incr_num=Integer.parseInt(copied_str.substring(beg_ix,past_digits_ix)) + sel_rixs.length;
								} catch (NumberFormatException nfe) {
									System.err.println("Bad number format extracted during paste: " + nfe);
								}
								break;
							}
						}
					} else {
						// Numeric column
						auto_incr_num=((BigDecimal) copiedCellValue).intValue() + sel_rixs.length;
					}
				}
				
				for (int ix=sel_rixs.length-1; ix >= 0; ix--) {  
					int rix = sel_rixs[ix];  
					Object value_to_paste;
					
					// Set up this cell value
					if (auto_incr_num != -1) {
						if (is_numeric_column) {
							value_to_paste=new BigDecimal(auto_incr_num);
						} else {
							value_to_paste=auto_incr_pre_str+auto_incr_num+auto_incr_post_str;
						}
						auto_incr_num--;
					} else {
						value_to_paste=copiedCellValue;
					}
					
					// Put the value in the desired place
					if (replace) {
						// super.setValueAt() writes without this class's pending-row tracking;
						// data rows are saved explicitly below.
						super.setValueAt(value_to_paste,rix,copiedFromColumnIndex);
					} else {
						// Append and prepend treat a null cell as empty text.
						String curr_val_str=(String) getValueAt(rix,copiedFromColumnIndex);
						if (curr_val_str == null) {
							curr_val_str = "";
						}
						if (prepend) {
							super.setValueAt(((String) value_to_paste)+curr_val_str,rix,copiedFromColumnIndex);
						} else {
							super.setValueAt(curr_val_str+((String) value_to_paste),rix,copiedFromColumnIndex);
						}
					}
					Rectangle row_rect=getCellRect(rix,copiedFromColumnIndex,true);
					repaint(row_rect);
					
					// Pasted data rows are saved one by one and deselected as each succeeds; the
					// first failure marks that row and stops, so rows above it in the selection
					// keep their old values.
					if (data_row_involved) {
						try {
							doDatabaseRowUpdate(rix);
							removeRowSelectionInterval(rix,rix);
						} catch (SQLException se) {
							addFailedUpdateRowAndComplain(rix,se.getMessage());
							break;
						}
					}
				}
			} else {
				complain("Pastes To Other Columns Not Allowed",
						 "You must paste to cells in the same column copied from."
						);
			}
		}
	}
	
	/**
	 * Same as {@link #promptExportToFile(java.io.File)} with no initial directory.
	 * @return the target file selected by the user, or null if none was selected.
	 */
	public File promptExportToFile() {
		return promptExportToFile((File) null);
	}
	
	/**
	 * Prompts user for file and format, and exports the data.
	 *
	 * @param initial_dir the directory which the file dialog starts in,
	 *        null if no specific value is desired.
	 * @return the target file selected by the user, or null if none was selected.
	 */
	public File promptExportToFile(File initial_dir) {
		// An explicit initial_dir wins over the agent's directory.
		if (initial_dir == null && fileBrowsingDirAgent!=null) {
			initial_dir = fileBrowsingDirAgent.getFileBrowsingDirectory();
		}
		JFileChooser file_dlg = new JFileChooser(initial_dir);
		
		file_dlg.setDialogTitle("Export to File");
		
		// Build and install the accessory panel used to get info from user.
		final JPanel options_panel 					= new JPanel();
		options_panel.setLayout(new BoxLayout(options_panel,BoxLayout.Y_AXIS));
		
		
		JRadioButton sel_rows_only_radio	= new JRadioButton("Selected rows only");
		options_panel.add(sel_rows_only_radio);
		sel_rows_only_radio.setAlignmentX(0f);
		JRadioButton current_page_rows_only_radio = new JRadioButton("All rows currently displayed (there may be more)");
		options_panel.add(current_page_rows_only_radio);
		current_page_rows_only_radio.setAlignmentX(0f);
		JRadioButton all_rows_even_unfetched_radio = new JRadioButton("All rows, even those not fetched yet");
		options_panel.add(all_rows_even_unfetched_radio);
		all_rows_even_unfetched_radio.setAlignmentX(0f);
		
		final JCheckBox col_names_as_first_row_chk	= new JCheckBox("Write Col Names As First Row");
		col_names_as_first_row_chk.setSelected(true);
		options_panel.add(col_names_as_first_row_chk);
		col_names_as_first_row_chk.setAlignmentX(0f);
		
		ButtonGroup bg;
		bg = new ButtonGroup();
		bg.add(sel_rows_only_radio);
		bg.add(current_page_rows_only_radio);
		bg.add(all_rows_even_unfetched_radio);
		// 'All rows' is selected at start, which reruns the last query instead of writing the rows
		// shown.
		all_rows_even_unfetched_radio.setSelected(true);
		
		final JPanel sep_panel 	= new JPanel(new FlowLayout(FlowLayout.LEFT));
		final JTextField separator_text		= new JTextField(5);
		separator_text.setText("\t");
		sep_panel.add( new JLabel(" Field Separator") );
		sep_panel.add( separator_text );
		options_panel.add(sep_panel);
		sep_panel.setAlignmentX(0f);
		
		final JPanel format_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bg = new ButtonGroup();
		JRadioButton excel_radio = new JRadioButton("Excel Spreadsheet");
		bg.add(excel_radio);
		format_panel.add(excel_radio);
		
		JRadioButton plaintext_radio = new JRadioButton("Plain Text");
		bg.add(plaintext_radio);
		format_panel.add(plaintext_radio);
		plaintext_radio.setSelected(true);
		format_panel.setAlignmentX(0f);
		
		options_panel.add(format_panel);
		
		
		file_dlg.setAccessory(options_panel);
		
		// Show the dialog window
		if (file_dlg.showSaveDialog(this) ==  JFileChooser.APPROVE_OPTION) {
			File sel_file = file_dlg.getSelectedFile();
			
			// Append appropriate file extension according to chosen format
			if (plaintext_radio.isSelected()) {
				// A .txt or .xls extension is appended unless the name already ends with it,
				// ignoring case.
				if (!sel_file.getName().toUpperCase().endsWith(".TXT")) {
					sel_file = new File(sel_file.getAbsolutePath() + ".txt");
				}
			} else {
				if (!sel_file.getName().toUpperCase().endsWith(".XLS")) {
					sel_file = new File(sel_file.getAbsolutePath() + ".xls");
				}
			}
			
			lastFileBrowsingDir = sel_file.getParentFile();
			if (fileBrowsingDirAgent != null) {
				fileBrowsingDirAgent.fileSelected(sel_file);
			}
			
			try {
				int output_format = (plaintext_radio.isSelected() ?
									 PLAINTEXT_OUTPUT_FORMAT : 
									 EXCEL_OUTPUT_FORMAT
									);
				// A full export runs on a background thread and this method returns at once, so
				// the file returned may still be being written.
				if (all_rows_even_unfetched_radio.isSelected()) {
					exportAllDataAsync(sel_file,
									   output_format,
									   separator_text.getText(),
									   col_names_as_first_row_chk.isSelected()
									  );
				} else {
					// Write out the data
					if (output_format == PLAINTEXT_OUTPUT_FORMAT) {
						// Current-page text export formats Date values with the date-time pattern.
						BufferedWriter bw = new BufferedWriter(new FileWriter(sel_file));
						exportCurrentPagePlainText(bw,
												   separator_text.getText(),
												   sel_rows_only_radio.isSelected(),
												   col_names_as_first_row_chk.isSelected(),
												   getDateTimeFormatter()
												  );
						bw.close();
					} else {
						if (!sel_file.getName().toLowerCase().endsWith(".xls")) {
							sel_file = new File(sel_file.getPath() + ".xls");
						}
						OutputStream os = new FileOutputStream(sel_file);
						exportCurrentPageToExcelFile(os,sel_rows_only_radio.isSelected(),true);
						os.close();
					}
				}
				
				return sel_file;
			} catch (Throwable t) {
				// Any failure, including a missing Excel writer class, shows one dialog and
				// returns null.
				JOptionPane.showMessageDialog(this,
											  "There was an error writing to the file:\n" +
												  t.getMessage(),
											  "Error Writing File",
											  JOptionPane.ERROR_MESSAGE
											 );
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Writes the data rows of the current page as delimited text.
	 */
	public void exportCurrentPagePlainText(Writer os, 
										   String separator_str, 
										   boolean sel_rows_only, 
										   boolean write_col_names_first, 
										   DateFormat dfmt
										  ) throws IOException {
		// If requested, write a header row of column names
		if (write_col_names_first) {
            TableColumnModel col_model = getColumnModel();
			boolean first_col=true;
			for (int vcix=0; vcix < getColumnCount(); vcix++) {
				if (first_col) {
					first_col = false;
				} else {
					os.write(separator_str);
				}
				// Header values are cast to String, one per showing column, in view order.
				os.write((String)col_model.getColumn(vcix).getHeaderValue());
			}
			os.write('\n');
		}
		
		// Write out the data, starting after the query rows.
		int first_data_rix = getFirstDataRowIndex();
		int last_row_ix;
		
		// With sel_rows_only the scan runs to the last table row, so selected insert rows are
		// written too; without it only data rows are written.
		if (sel_rows_only) {
			last_row_ix = getRowCount() - 1;
		} else {
			last_row_ix = getLastDataRowIndex();
		}
		
		// With no data rows only the header, if requested, is written.
		if (first_data_rix != -1) {
			for (int rix=first_data_rix; rix <= last_row_ix; rix++) {
				if ((!sel_rows_only) || isRowSelected(rix)) {
					outputRowAsText(rix,separator_str,dfmt,os);
					os.write('\n');
				}
			}
		}
	}
	
	/**
	 * Writes the current page as an Excel spreadsheet, through a delegate class loaded by name.
	 */
	public void exportCurrentPageToExcelFile(OutputStream os, boolean sel_rows_only, boolean write_col_names_first) 
	throws IOException,
			ClassNotFoundException,
			InstantiationException,
			IllegalAccessException,
			SecurityException,
			NoSuchMethodException,
			InvocationTargetException {
		// The writer class is looked up by name at run time, so its absence surfaces here as
		// ClassNotFoundException rather than when this class loads.
		Class<?> xl_writer_class = Class.forName("NCTR.database.ExcelWriterDelegate");
		Object xl_writer=xl_writer_class.newInstance();		
		
		Class[] param_types = {TableEdit.class,OutputStream.class,boolean.class,boolean.class};
		Method write_method = xl_writer_class.getMethod("writeExcelOutput",param_types);
		// Arguments follow the declared parameter order: the column-names flag before the
		// selected-rows flag.
		Object[] args = {this,os,Boolean.valueOf(write_col_names_first),Boolean.valueOf(sel_rows_only)};
		write_method.invoke(xl_writer,args);
	}
	
	/**
	 * Reruns the last completed query in a background thread and writes all
	 * of its results to the file.
	 */
	public void exportAllDataAsync(		final File file, 
										final int output_format, 
										final String separator_str, 
										final boolean write_col_names_first
										) throws IOException {
		// Reruns the last completed query text; with none, the export is skipped with only a
		// console message.
		final String sql_query = getLastCompletedSQLQuery();
		if (sql_query == null) {
			System.err.println("TableEdit.exportAllDataPlainTextAsync() called but there is no last completed query");
			return;
		}
		
		TableColumnModel column_model = getColumnModel();
		int num_view_cols = column_model.getColumnCount();
		
		// The viewed columns, as 1-based model column numbers, and their header names.
		int[] model_col_nums = new int[num_view_cols];
		String[] col_names = new String[num_view_cols];
		
		// Column numbers, names and the formatter are captured on the calling thread, so the
		// worker needs nothing from Swing except the connection ability.
		final DateFormat dfmt = getDateTimeFormatter();
		
		for (int vcix=model_col_nums.length-1; vcix >= 0; vcix--) {
			TableColumn col = column_model.getColumn(vcix); 
			// JDBC result columns are numbered from 1, so model index 0 becomes column 1.
			model_col_nums[vcix] = col.getModelIndex()+1;
			col_names[vcix] = (String) col.getHeaderValue();
		}
		
		final ProgressDialog prog_dlg = new ProgressDialog(JOptionPane.getFrameForComponent(this),"Loading Data",false);
		prog_dlg.setLocationRelativeTo(this);
		prog_dlg.setVisible(true);
		
		// The worker thread writes the file; errors are shown through a dialog posted to the event
		// thread, and the progress dialog is closed in finally in every case.
		new Thread() {
			public void run() {
				try {
					if (output_format == PLAINTEXT_OUTPUT_FORMAT) {
						BufferedWriter bw;
						bw = new BufferedWriter(new FileWriter(file)); 
						SQLUtils.exportSQLResultsPlainText(sql_query,
														   getConnectAbility().getConnection(),
														   Arrays.asList(col_names),
														   model_col_nums,
														   bw,
														   separator_str,
														   dfmt,
														   null,
														   prog_dlg
														  );
						bw.close();
					} else {
						OutputStream os = new FileOutputStream(file);
						SQLUtils.exportSQLResultsToExcel(sql_query,
														 getConnectAbility().getConnection(),
														 col_names,
														 model_col_nums,
														 os,
														 separator_str,
														 dfmt,
														 prog_dlg
														);
						os.close();
					}
				} catch (Throwable t) {
					t.printStackTrace();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(TableEdit.this,
														  "There was an error during export:\n" + t.getMessage(),
														  "Error During Export",
														  JOptionPane.ERROR_MESSAGE
														 );
						}
					});
				} finally {
					prog_dlg.postClose();
				}
			}
		}.start();
	}
	
	public void outputRowAsText(int rix, String separator_str, DateFormat dfmt, Writer os) throws IOException {
		// Only the first separator character is replaced inside values, while the whole separator
		// string is written between columns.
		char sep_ch = separator_str.charAt(0);
		if (separator_str.length()>1) { 
			System.err.println("TableEdit.outputRowAsText(): Warning, separators of length > 1 not fully supported.");
		}

		boolean first=true;
		int cols = getColumnCount();
		for (int vcix = 0; vcix < cols; vcix++) {
			if (first) {
				first = false;
			} else {
				os.write(separator_str);
			}
			Object val = getValueAt(rix,vcix);
			if (val != null) {
				String str_val=null;
				// Lookup values keep only the text before the last colon: 'Red:42' becomes 'Red',
				// and ':42' becomes empty.
				if (isLookupColumn(vcix)) {
					// Write only the text before the last colon
					str_val = (String) val;
					int colon_ix=str_val.lastIndexOf(':');
					if (colon_ix!=-1) { 
						if (colon_ix==0) { 
							str_val="";
						} else {
							str_val = str_val.substring(0,colon_ix);
						}
					}
				} else if (val instanceof Date) {
					str_val = dfmt.format((Date) val);
				} else { 
					str_val=val.toString();
				}
				// Null and empty values write nothing, leaving two separators side by side.
				if (str_val.length() > 0) {
					if (str_val.indexOf(sep_ch) != -1) {
						// separators inside values are replaced by spaces
						str_val = str_val.replace(sep_ch,' ');  
					}
					os.write(str_val);
				}
			}
		}
	}
	
		
	public boolean getShouldCountTotalRecordsInResultSet() {
		return getModel().getShouldCountTotalRecordsInResultSet();
	}
	
	public void setShouldCountTotalRecordsInResultSet(boolean should_count) {
		getModel().setShouldCountTotalRecordsInResultSet(should_count);
	}
	
	/**
	 * @return the model's total number of records matching the current query.
	 */
	public long totalRecordsInResultSet() {
		return getModel().totalRecordsInResultSet();
	}
	
	public void launchResultsCountingQueryAsync() throws QueryInProgressException {
		getModel().launchResultsCountingQueryAsync();
	}
	
	public boolean moreRecordsMaybeAvailableOnNextPage() {
		return getModel().moreRecordsMaybeAvailableOnNextPage();
	}
	
    public boolean isRowEmpty(int rix) {
        return getModel().isRowEmpty(rix);
    }
	
	
    /**
	 * Adds a listener, unless it is already registered.
	 */
	public void addTableDataChangeListener(TableDataChangeListener l) {
        // Adding the same listener twice registers it once.
        if (!tableDataChangeListeners.contains(l)) {
            tableDataChangeListeners.add(l);
        }
	}
	
	public void removeTableDataChangeListener(TableDataChangeListener l) {
        tableDataChangeListeners.remove(l);
	}
	
	public void fireTableDataChanged(TableDataChangeEvent tdce) {
		for (TableDataChangeListener l : tableDataChangeListeners) {
			l.tableEditDataChanged(tdce);
		}
	}
	
	//################ GUI Utilities ############
	
	protected void complain(String title, String msg) {
		JOptionPane.showMessageDialog(this,
									  msg,
									  title,
									  JOptionPane.ERROR_MESSAGE
									 );
	}
	
	public final static JWindow showModelessMessageWindow(Component parent, JLabel label) {
		Window  parent_win;
		JWindow msg_window;
		Dimension dim;
		
		parent_win = SwingUtilities.windowForComponent(parent);
		msg_window = new JWindow(parent_win);
		msg_window.setBackground(Color.yellow);
		label.setBackground(Color.yellow);
		label.setForeground(Color.blue);
		
			
		msg_window.getContentPane().add(label);
		label.setBorder(new EtchedBorder(12));
		dim = label.getPreferredSize();  
		// Center on the parent if there is one
		if (parent != null) { 
			Rectangle parent_bounds=parent.getBounds();
			// Centers the label over the parent, making the window 30 pixels wider and taller than
			// the label; e.g. a parent at (100,100) sized 600 by 400 and a 200 by 50 label give
			// origin (300,275) and size 230 by 80.
			msg_window.setBounds(	parent_bounds.x + (parent_bounds.width/2) - (dim.width/2),
									parent_bounds.y + (parent_bounds.height/2) - (dim.height/2),
									dim.width + 30,dim.height + 30
								);
		} else {
			msg_window.setBounds(new Rectangle(300,300,dim.width + 30, dim.height + 30));
		}
		msg_window.setVisible(true);
		msg_window.repaint(0L);
		// Paints the label right away so the window shows its text without waiting for the event
		// queue.
		label.paintImmediately(0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
		
		return msg_window; 
	}
	
	/**
	 * Shows the print dialog and prints this table.
	 */
	public void doPrint() {
		PrinterJob	pj  = PrinterJob.getPrinterJob();
		pj.setPrintable(this);
        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
		// Printing happens only when the dialog is confirmed, and the choices made there are
		// passed on through attrs.
		if (pj.printDialog(attrs)) {
			try{
				pj.print(attrs);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this,e.getMessage(),"Printing Error",JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	
	public JMenu getMenuByName(String menu_name) {
		JMenuBar menu_bar = getMenuBar();
		// Names match ignoring case; the menu bar is built on first use if needed.
		for (int ix=menu_bar.getMenuCount()-1; ix >= 0; ix--) {
			JMenu menu=menu_bar.getMenu(ix);
			if ( menu.getText().equalsIgnoreCase(menu_name) ) {
				return menu;
			}
		}
		return null;
	}	
	
	//#################### Default Option Handling ##############
	
	/**
	 * Builds an option mask from a string of option letters
	 * (see {@link #OPTION_CHARS}), starting from {@link #DEFAULT_OPTIONS}.
	 * A letter turns its option on; a letter preceded by '-' turns it off.
	 *
	 * @return the option bit mask.
	 */
	public static int optionMaskFromString(String opt_str) {
		int options = DEFAULT_OPTIONS;
		if (opt_str != null) {
			char op;
			boolean negate;
			// Walks the string from the end so a '-' can be seen as the character before a letter,
			// and then skips it; e.g. '-ur' sets REQUERY_AFTER_INSERTING_ALL and clears
			// UPDATES_ALLOWED, turning 1423 into 1421 | 16384 = 17805.
			for (int ix=opt_str.length()-1; ix >= 0; ix--) {
				op=opt_str.charAt(ix);
				
				if (ix!=0 && opt_str.charAt(ix-1)=='-') {
					negate=true;
					ix--;
				} else {
					negate=false;
				}
				
				// A letter's position in OPTION_CHARS picks the mask at the same position in
				// OPTION_MASKS.
				int op_ix=OPTION_CHARS.indexOf(op);
				if (op_ix == -1) {
					// Unknown letters throw; a null string returns DEFAULT_OPTIONS unchanged.
					throw new IllegalArgumentException("Unknown option '" + op + "'");
				}
				
				int op_mask=OPTION_MASKS[op_ix];
				if (negate) {
					options &= ~op_mask;
				} else {
					options |=  op_mask;
				}
			}
			return options;
		} else {
			return options;
		}
	}
	
	/**
	 * Returns the record identifiers of the selected data rows, or of all data rows.
	 */
	public TableRecordIdentifiers getRecordIdentifiers(boolean sel_rows_only) {
		IntVector rixs = new IntVector();
		if (sel_rows_only) {
			int[] sel_rixs = getSelectedRows();
			rixs.ensureCapacity(sel_rixs.length);
			
			for (int rix : sel_rixs) {
				if (isDataRow(rix)) {
					rixs.add(rix);
				}
			}
		} else {
			Pair<Integer,Integer> rows_range=getDataRowsRange();
			rixs.ensureCapacity(rows_range.snd() - rows_range.fst());
			for (int rix=rows_range.fst(); rix < rows_range.snd(); rix++) {
				rixs.add(rix);
			}
		}
		return getModel().getRecordIdentifiers(rixs);
	}
	
	public boolean completeCellEditingOrComplain() {
		if (isEditing() && !getCellEditor().stopCellEditing()) {
			complain("Invalid Cell Value",
					 "The current cell's value was rejected by the cell's editor.\n"
					 + "Please correct the value and try the operation again.");
			return false;
		}
		return true;
	}
	
	public void completeOrCancelCellEditing() {
		// Unlike completeCellEditingOrComplain(), a rejected value is silently discarded.
		if (isEditing() && !getCellEditor().stopCellEditing()) {
			getCellEditor().cancelCellEditing();
		}
	}
	
	/**
	 * Estimates a column's width from its header and the string lengths of its values,
	 * between MIN_COLUMN_WIDTH and MAX_COLUMN_WIDTH.
	 */
	protected int getMaxDataSize(int vcix) {
		int mod_cix = convertColumnIndexToModel(vcix);
		TableColumn tab_col = getColumnModel().getColumn(vcix);
		TableCellRenderer header_renderer = tab_col.getHeaderRenderer();
		// Starts at MIN_COLUMN_WIDTH (50), then grows to the header's preferred width and to each
		// value's length times avgWidthPerChar; e.g. a 30-character value at 7 pixels gives 210,
		// and a 70-character one returns MAX_COLUMN_WIDTH (400) at once.
		int cur_max=MIN_COLUMN_WIDTH;
		
		if (tab_col != null &&
			header_renderer != null 
		) {
			Component header_comp = header_renderer.getTableCellRendererComponent(this,tab_col.getHeaderValue(),false,false,-1,vcix);
			cur_max=Math.max(header_comp.getPreferredSize().width,MIN_COLUMN_WIDTH);
			
			int past_last_row=getRowCount();
			
			for (int rix=0; rix<past_last_row; rix++) {
				// Reads the model directly across all rows, filter and insert rows included, using
				// toString() for every value.
				Object val = getModel().getValueAt(rix,mod_cix);    
				if (val != null) {
					String val_str=val.toString();
               
					int pref_width = val_str.length() * avgWidthPerChar; 
                
                
					if (pref_width > cur_max) {
						cur_max = pref_width;
                    
						// No column width is larger than MAX_COLUMN_WIDTH.
						if ( cur_max > MAX_COLUMN_WIDTH ) {
							return MAX_COLUMN_WIDTH;
						}
					}
				}
			}
		}
		return cur_max;
	}
	
	public ImageIcon getFilterRowIcon() {
		// Icons are static and loaded on first use, so all TableEdit instances share them.
		if (filterRowIcon == null) {
			filterRowIcon=loadIcon("filter.gif");
		}
		return filterRowIcon;
	}
	
	public ImageIcon getNewFilterRowIcon() {
		if (newFilterRowIcon == null) {
			newFilterRowIcon=loadIcon("new_filter.gif");
		}
		return newFilterRowIcon;
	}
	
	
	public ImageIcon getNewInsertRowIcon() {
		if (newInsertRowIcon == null) {
			newInsertRowIcon=loadIcon("new_plus.gif");
		}
		return newInsertRowIcon;
	}
	
	public ImageIcon getInsertRowIcon() {
		if (insertRowIcon== null) {
			insertRowIcon=loadIcon("plus.gif");
		}
		return insertRowIcon;
		
	}
	
	public ImageIcon getNextPageIcon() { return getDownIcon(); }
	public ImageIcon getDownIcon() {
		if (downIcon == null) {
			downIcon=loadIcon("down_arrow.gif");
		}
		return downIcon;
	}
	
	public ImageIcon getUpIcon() {
		if (upIcon == null) {
			upIcon=loadIcon("up_arrow.gif");
		}
		return upIcon;	
	}
	
	public ImageIcon getPrevPageIcon() { return getUpIcon();   }
	
	public ImageIcon getQueryIcon() {
		if (queryIcon == null) {
			queryIcon=loadIcon("refresh.gif");
		}
		return queryIcon;
	}
	
	public ImageIcon getStopQueryIcon() {
		if (stopQueryIcon == null) {
			stopQueryIcon=loadIcon("redlight.gif");
		}
		return stopQueryIcon;
	}
	
	public ImageIcon getEnableChangesIcon() {
		// The enable button shows the locked image and the disable button the unlocked one, so the
		// icon matches the current state.
		if (lockedIcon == null) {
			lockedIcon=loadIcon("locked.gif");
		}
		return lockedIcon;
	}
	
	public ImageIcon getDisableChangesIcon() {
		if (unlockedIcon== null) {
			unlockedIcon=loadIcon("unlocked.gif");
		}
		return unlockedIcon;
	}
	
	
	public ImageIcon getInsertAllIcon() { return getInsertRowIcon(); }
	
	public ImageIcon getDeleteRowsIcon() {
		if (deleteRowsIcon == null) {
			deleteRowsIcon=loadIcon("delete_row.gif");
		}
		return deleteRowsIcon;
	}
	
	public ImageIcon getCopyIcon() {
		if (copyIcon == null) {
			copyIcon=loadIcon("copy.gif");
		}
		return copyIcon;
	}
	
	public ImageIcon getPasteIcon() {
		if (pasteIcon== null) {
			pasteIcon=loadIcon("paste.gif");
		}
		return pasteIcon;
	}
    
	
	
	public ImageIcon getExportIcon() {
		return null;
	}
	
	/**
	 * Loads an icon from the NCTR/database/icons resource directory.
	 */
    public static ImageIcon loadIcon(String name) {
        return new ImageIcon(TableEdit.classLoader.getResource("NCTR/database/icons/" + name));
    }
    
    
    //################# Special Actions ##################
    
    
    
	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		// Whether editing was already on is recorded before JTable handles the key, so the block
		// below runs only for the key that started editing.
		boolean was_editing = isEditing();
		boolean ret_val = super.processKeyBinding(ks,e,condition,pressed);
		
		// When typing starts editing a filter cell, put the typed character into the editor
        if (isEditing() && 
			!was_editing && 
			!e.isActionKey() && 
			getCellEditor() instanceof FilterCellEditor && 
			Character.getType(e.getKeyChar()) != Character.CONTROL
		) {
			// The typed character is put in explicitly: it replaces the text when the editor
			// selects its contents on start, otherwise it is appended.
			FilterCellEditor fce = (FilterCellEditor) getCellEditor();
			JTextComponent text_comp = fce.getTextComponent();
			if (fce.getSelectContentsInitially()) { 
				text_comp.setText(String.valueOf(e.getKeyChar()) );
			} else {
				text_comp.setText(text_comp.getText() + e.getKeyChar());
			}
		}
		return ret_val;
	}
	
    public boolean isFocusCycleRoot() {
        return isEditing() ? true : super.isFocusCycleRoot();
    }
	
    /**
     * Overridden to repaint the editor component when editing starts.
     */
    public boolean editCellAt(int row, int col, EventObject event) {
		boolean is_editing = super.editCellAt(row,col,event);
        if (is_editing) {
            ((JComponent)getEditorComponent()).repaint();
        }
        return is_editing;
    }
	
	
	protected void processKeyEvent(KeyEvent ke) {
		// After normal key handling, Enter with a filter row selected runs the query.
		super.processKeyEvent(ke);
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            int sel_rix = getSelectedRow();
            if (isQbeRow(sel_rix)) {
                launchQuery();
            }
        }
    }
	
    
    //############## Cell Rendering ###############
    
    /**
     * Shows dittos for values repeated from the row above, if dittos mode is on.
     */
    public Component prepareRenderer(TableCellRenderer renderer, int rix, int vcix) {
		Object value = getValueAt(rix,vcix);
        boolean is_selected = isCellSelected(rix,vcix);
		
        // In dittos mode a data row shows a ditto mark where its value equals the row above; the
        // first data row and a lone selected cell always show the real value. E.g. values A, A, B
        // show A, ditto, B.
        if (dittosMode && 
			(!is_selected || getSelectedRowCount() > 1) &&
			isDataRow(rix) &&
			rix != getFirstDataRowIndex() &&
			value != null && 
			value.equals(getValueAt(rix-1,vcix))
		) {
            value = "  \"";
        }

        // The focus mark goes only to the cell at both selection anchors, and only while the table
        // has focus.
        boolean row_is_anchor=(selectionModel.getAnchorSelectionIndex() == rix);
		boolean col_is_anchor=(columnModel.getSelectionModel().getAnchorSelectionIndex() == vcix);

        boolean has_focus  = row_is_anchor && col_is_anchor && hasFocus();

        return renderer.getTableCellRendererComponent(this,value,is_selected,has_focus,rix,vcix); 
	}
	
	public boolean isCellEditable(int rix, int cix) {
		// Data rows are editable only in update mode; filter and insert rows fall through to
		// JTable's own check.
		if (!updateModeActive && !isQbeRow(rix) && !isInsertRow(rix)) {
			return false;
		}
		return super.isCellEditable(rix,cix);
	}
    
	
    //################# Internal TableModelListener  ##################
    
    
	/**
	 * Keeps row-tracking state in step with model changes, and fires our TableDataChangeEvents.
	 */
	public void tableChanged(TableModelEvent tme) {
        // Before construction completes, events pass straight to JTable, since the fields used
        // below may not exist yet.
        if ( constructionComplete) {
			if (tme == null ||
				tme.getFirstRow() == -1 
			   ) {
				// Structure changed
				rowNeedingUpdateIx=-1;
				if (failedUpdateRowIxs != null) { failedUpdateRowIxs.clear(); }
				copiedCellValue=null;
				copiedFromColumnIndex=-1;
				if (isEditing()) { getCellEditor().cancelCellEditing(); }
				
				// JTable rebuilds the columns here, which is why headers, renderers and editors
				// are installed again right after.
				super.tableChanged(tme);
				
				initColumnHeaders();
				setCellRenderers();
				setCellEditors();
				
				if (hiddenColsMenu != null) { hiddenColsMenu.removeAll(); }    
				if (autoHiddenColsMenu != null) { autoHiddenColsMenu.removeAll(); }
				// Previously hidden columns are matched to the new ones by identifier and hidden
				// again.
				List<TableColumn> prev_hidden_cols = new ArrayList<TableColumn>(hiddenCols);
				hiddenCols.clear();
				autoHiddenCols.clear();
				
				// Hide again the new columns matching previously hidden ones
				Map<Object,TableColumn> new_cols_by_colid = new HashMap<Object,TableColumn>();
				for (int cix=getColumnCount()-1; cix >= 0; cix--) { 
					TableColumn new_col = getColumnModel().getColumn(cix);
					new_cols_by_colid.put(new_col.getIdentifier(), new_col);
				}
				for (TableColumn prev_hidden_col : prev_hidden_cols) {
					TableColumn matching_new_col = new_cols_by_colid.get(prev_hidden_col.getIdentifier());
					if (matching_new_col != null) {
						hideColumn(matching_new_col);
					}
				}
			} else {
				super.tableChanged(tme);
				
				switch (tme.getType()) { 
					case TableModelEvent.UPDATE: 
								// All rows changed: new query results
								if (tme.getColumn() == TableModelEvent.ALL_COLUMNS &&
									tme.getFirstRow() == 0 &&
									tme.getLastRow() == Integer.MAX_VALUE
								) {
									// Only an update covering all columns from row 0 to
									// Integer.MAX_VALUE counts as new query results; it cancels
									// editing, drops pending and failed rows and clears the
									// selection.
									if (isEditing()) { getCellEditor().cancelCellEditing(); }
									
									if (rowNeedingUpdateIx != -1) {
										System.err.println("Warning!  New query arriving but there was a row needing update!?");
										rowNeedingUpdateIx=-1;
									}
									failedUpdateRowIxs.clear();
									
									clearSelection();
								}
								break;
					
					case TableModelEvent.DELETE:
								if (isEditing()) { getCellEditor().cancelCellEditing(); }
								
								int last_row   = tme.getLastRow();
								int first_row  = tme.getFirstRow();
								// Deleted rows lose their failed marks and later marks move up:
								// deleting rows 5 to 7 (3 rows) turns 10 into 7. A pending row
								// inside the range is forgotten, and one after it moves the same
								// way.
								int rows_deleted    = last_row - first_row + 1;
								
								// Remove all pending failed updates for the rows that have been deleted
								for ( int del_rix=first_row;del_rix<=last_row;del_rix++)
								{
								  failedUpdateRowIxs.remove(del_rix);
								} 
								// Shift the failed update row indexes after the deleted rows
								for ( int ix=failedUpdateRowIxs.getSize()-1;ix>=0;ix--)
								{
								  int failed_update_rix=failedUpdateRowIxs.get(ix);
								  if (failed_update_rix>last_row) 
								    {
								    failedUpdateRowIxs.set(ix,failed_update_rix-rows_deleted);
								    }
								};
								
								if (rowNeedingUpdateIx != -1) {
									if (rowNeedingUpdateIx >= first_row && rowNeedingUpdateIx <= last_row) {
										rowNeedingUpdateIx = -1;
									} else if ( rowNeedingUpdateIx > last_row) {
										rowNeedingUpdateIx=rowNeedingUpdateIx-rows_deleted;
									}
								}
								break;
								
					case TableModelEvent.INSERT: 
								if (isEditing()) { getCellEditor().cancelCellEditing(); }
								
								// Inserted rows push later indexes down: adding rows 3 and 4 turns
								// a pending row 3 into 5, and a pending index of -1 stays -1.
								int rows_added    = tme.getLastRow() - tme.getFirstRow() + 1;
								first_row = tme.getFirstRow();
								if (rowNeedingUpdateIx >= first_row) {
									rowNeedingUpdateIx += rows_added;
								}
								for (int ix=failedUpdateRowIxs.getSize()-1; ix>=0; ix--) {
									int failed_update_rix=failedUpdateRowIxs.get(ix);
									if (failed_update_rix >= first_row) {
										failedUpdateRowIxs.set(ix,failed_update_rix+rows_added);
									}
								}
								break;
				}
			}
			// Data-change listeners hear every event after construction, structure changes
			// included, once this table's own state is updated.
			fireTableDataChanged(new TableDataChangeEvent(this,tme));
		} else {
            super.tableChanged(tme);         
        }
    }
    
    
    //##################### Internal Cell Editing ################
    
    
	public TableCellEditor getCellEditor(int rix, int vcix) {
		// Filter rows use the shared FilterCellEditor in every column, ignoring the column's own
		// editor.
		if (getModel().isQbeRow(rix))                           { return filterCellEditor; } 
		else                                                    { return super.getCellEditor(rix,vcix); }
	}
	
	
	/**
	 * Repaints the area the editor occupied after removing it.
	 */
	 public void removeEditor() {
		// The bounds are taken before removal, since the component is gone afterwards.
		Component editor_comp = getEditorComponent();
		if (editor_comp!=null) {
			Rectangle bounds=editor_comp.getBounds();
			super.removeEditor();
			repaint(bounds);
		}
	}

	
    /**
     * Like super.setValueAt(), but handles database updates of data rows,
     * either immediately or when the row is left.
     */    
	public void setValueAt(Object obj, int edited_rix, int cix) {
        int mod_cix = convertColumnIndexToModel(cix);
        Object cur_val = getModel().getValueAt(edited_rix,mod_cix);
		
        // Writing a value equal to the current one, or null over null, does nothing, so an edit
        // that changes nothing does not mark the row pending.
        if (
				(cur_val == null && obj == null)
			||  
				(cur_val != null && obj != null && cur_val.equals(obj))
            )   { return; }
		
		super.setValueAt(obj,edited_rix,cix);
        
		boolean is_qbe_row=getModel().isQbeRow(edited_rix);
		boolean is_insert_row=getModel().isInsertRow(edited_rix);
		boolean is_data_row=(!is_qbe_row && !is_insert_row);
		
        // Only data rows are written to the database; filter and insert rows just hold values.
        if ( is_data_row )  {    
            if (updateForEachCellChange) {
				try { 
					// A row that failed before is sent again with -1 in place of the column index
					// and loses its failed mark on success; otherwise only the edited model column
					// is passed.
					if (failedUpdateRowIxs.contains(edited_rix)) {    
						getModel().doUpdate(edited_rix,-1); 
						failedUpdateRowIxs.remove(edited_rix);
                        Rectangle row_rect = getCellRect(edited_rix,0,true);
                        row_rect.width = getWidth();
                        repaint(row_rect);
					} else {
						getModel().doUpdate(edited_rix,mod_cix);  
					}
                } catch (SQLException se) {
					// Note: The invalid value is left in the cell.
                    addFailedUpdateRowAndComplain(edited_rix,"The cell that was being edited contained an invalid value,\n"
                                                             + "which was rejected by the database.\n\n"
                                                             + "The specific error message was:\n"
                                                             + se.getMessage()
                                                 );
                    // On failure the rejected value stays in the cell and the row is marked red.
                    return;
                }
            } else if (rowNeedingUpdateIx != edited_rix ) {
                if (rowNeedingUpdateIx != -1) {
                    System.err.println("WARNING: in TableEdit.setValueAt(), evidence of a neglected row update on row " + rowNeedingUpdateIx);
				}
                rowNeedingUpdateIx = edited_rix;
            	Rectangle row_rect = getCellRect(rowNeedingUpdateIx,0,true);
            	row_rect.width = getWidth();
            	repaint(row_rect);
			}
        }
	}
	
	protected void createDefaultRenderers() {  
		// Called from JTable's constructor; the empty shared table leaves rendering and editing to
		// the per-column renderers and editors installed by this class.
		defaultRenderersByColumnClass=EMPTY_HASHTABLE;
	}
	protected void createDefaultEditors()
	{
		defaultEditorsByColumnClass=EMPTY_HASHTABLE;
	}

	/**
	 * Repaints the header on column selection changes; on row selection changes,
	 * saves any pending row update.
	 */
	public void valueChanged(ListSelectionEvent lse) {
		if (constructionComplete) {
			if (lse.getSource() == getColumnModel().getSelectionModel() ) {
				// Column selection changed: repaint the header to show the selected column's border.
				JTableHeader table_header = getTableHeader();
				if (table_header != null) {
					table_header.repaint();
				}
			} else {
				// Row selection changed
				if (dittosMode && getSelectedRowCount() > 0) {
					// In dittos mode the selected row is repainted so its ditto marks turn into
					// real values.
					int anchor_sel_rix = getSelectedRow();
					
					Rectangle row_rect = getCellRect(anchor_sel_rix,0,true);
					row_rect.width = getWidth();
					repaint(row_rect);
				}
				// In row-at-a-time mode any row selection change saves the pending row; a failure
				// marks it red and shows the error.
				if (isOptionOn(UPDATES_ALLOWED) && !updateForEachCellChange) {
					try {
						doDatabaseRowUpdateIfNeeded();
					} catch (SQLException se) {
						addFailedUpdateRowAndComplain(rowNeedingUpdateIx,se.getMessage());
					}
				}
			}
		}
		// JTable's own handling runs in every case, also during construction.
		super.valueChanged(lse);	
	}

	public void selectAll() {
		// Ignored while a query runs; otherwise only data rows end up selected, since filter and
		// insert rows are removed from the selection afterwards.
		if (!isQueryInProgress()) {
			super.selectAll();
			int first_qbe_rix = getFirstQbeRowIndex();
			if (first_qbe_rix != -1) {
				removeRowSelectionInterval(first_qbe_rix,getLastQbeRowIndex());
			}
			int first_ins_rix = getFirstInsertRowIndex();
			if (first_ins_rix != -1) {
				removeRowSelectionInterval(first_ins_rix,getLastInsertRowIndex());
			}
		}
	}

	public DatabaseTableModel getModel() {
		return (DatabaseTableModel) super.getModel();
	}
	
    
    //######################### Interaction ####################
	
	/**
	 * Handles the menu, toolbar and keyboard commands.
	 */
	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		
		// Commands are compared with ==, which matches the shared constants and equal string
		// literals because Java interns literals; the sort prefix is matched with startsWith().
		if (cmd == QUERY_CMD) {
			launchQuery();
		} else if (cmd == DELETE_ROWS_CMD) {
			deleteSelectedRowsOrComplain();
		} else if (cmd == DUPLICATE_ROWS_CMD) {
			duplicateSelectedRowsToNewInsertRows();
		} else if (cmd == INSERT_ALL_CMD) {
			try {
				if (!isOptionOn(INSERTS_ALLOWED)) { 
					complain("Inserts Not Allowed",
							 "Inserts are not allowed."
							);
				} else {
					insertAll();
					
					if (notifyUserOfSuccessfulInserts) {
						JOptionPane.showMessageDialog(this,
													  "All insert rows were inserted successfully.",
													  "Inserts Succeeded",
													  JOptionPane.INFORMATION_MESSAGE
													 );
					}
				}
			} catch (BatchUpdateException bue) {
				// The first negative update count is printed to the console as a 1-based row
				// number; the dialog states that no rows were inserted.
				int[] counts;
				counts=bue.getUpdateCounts();
				for (int i=0; i < counts.length; i++) {
					if (counts[i]<0) {
						System.out.println("First failed row is "+(i+1));
						break;
					}
				}
				JOptionPane.showMessageDialog(this,
											   "No rows were inserted:\n" +
												   bue.getMessage(),
											  "Inserts failed",
											  JOptionPane.ERROR_MESSAGE
											 );
			} catch (SQLException se) {
				JOptionPane.showMessageDialog(this,
											  "No rows were inserted:\n" +
												  se.getMessage(),
											  "Inserts failed",
											  JOptionPane.ERROR_MESSAGE
											 );
			}
		} else if (cmd == HIDE_COLUMN_CMD) {
			// The lowest selected column is hidden and an unhide entry added that restores it at
			// the same index.
			int sel_cix = getColumnModel().getSelectionModel().getMinSelectionIndex();
			if (sel_cix != -1) {
				TableColumn hidden_col = hideColumn(sel_cix);
				hiddenColsMenu.add(createUnhideAction(hidden_col,sel_cix));
			}
		} else if (cmd == STOP_QUERY_CMD) {
			stopQuery(false);
		} else if (cmd == ADD_QBE_ROW_CMD) {
			addQbeRow();
		} else if (cmd == ADD_INSERT_ROW_CMD) {
			addInsertRow();
		} else if (cmd == PRINT_CMD) {
			doPrint();
		} else if (cmd == COPY_CMD) { 
			copyCellValue();
		} else if (cmd == PASTE_CMD) {  
			paste();
		} else if (cmd == ADJUST_PAGE_SIZE_CMD) {
			promptAdjustPageSize();
		} else if (cmd == SIZE_COLS_TO_FIT_DATA_CMD) { 
			sizeColumns();
		} else if (cmd == SHOW_QUERY_CMD) {
			System.out.println(getModel().getCompleteQueryString());
		} else if (cmd == EXPORT_CMD) {
			promptExportToFile();
		} else if (cmd == IMPORT_FROM_FILE_CMD) {
			promptImportFromFile();
		} else if (cmd == TOGGLE_UPDATE_MODE_CMD) {
			// Update mode flips only when UPDATES_ALLOWED is on; the same flag also gates data-row
			// deletes in deleteSelectedRowsOrComplain().
			if (isOptionOn(UPDATES_ALLOWED)) {
				setUpdateModeActive(!updateModeActive);
			}
		} else if (cmd == TOGGLE_DITTO_MODE_CMD) {
			setDittosMode(dittosModeCheck.isSelected());
		} else if (cmd == MOVE_SINGLE_VALUE_COLUMNS_TO_END_CMD) {
			moveSingleRepeatedValueColumnsToEnd();
		}  else if (cmd == TOGGLE_COUNT_TOTAL_RESULTS_CMD) {
			setShouldCountTotalRecordsInResultSet(countTotalResultsCheck.isSelected());
		} else if (cmd != null && cmd.startsWith(SORT_COL_CMD_PREFIX) && userSorting) {
			// 'sortcol:3:-1' leaves '3:-1', split at the first colon into view column 3 and
			// direction -1.
			String col_and_dir = cmd.substring(SORT_COL_CMD_PREFIX.length());
			int sep_ix = col_and_dir.indexOf(":");
			int vcix = Integer.parseInt(col_and_dir.substring(0,sep_ix));
			int dir = Integer.parseInt(col_and_dir.substring(sep_ix+1));
			setSortingForColumn(vcix,dir);
		}
	}
	
	
	//##################### QueryListening ###########################################
	
	public void queryStarted(QueryEvent qe) {
		queryButton.setEnabled(false);
		stopQueryButton.setEnabled(true);
	}
	
	public void queryFinished(QueryEvent qe) {
        // Smart sizing runs after the first finished query only and is then switched off, so later
        // queries keep the user's widths.
        if (smartSizeColumns) { 
			sizeColumns();
			smartSizeColumns = false; // size only once
		}
		// Auto-hidden columns come back first, so emptiness is judged afresh on the new results.
		unhideAutoHiddenColumns();
		if (autoHideEmptyCols) {
			hideEmptyColumns();
		}
		
		queryButton.setEnabled(true);
		stopQueryButton.setEnabled(false);
	}
	
	public void queryInterrupted(QueryEvent qe) {
		queryButton.setEnabled(true);
		stopQueryButton.setEnabled(false);
        if (smartSizeColumns) {
            sizeColumns();
			smartSizeColumns = false;
        }
    }
	
	public void queryFailed(QueryEvent qe) {
		queryButton.setEnabled(true);
		stopQueryButton.setEnabled(false);
		
		JOptionPane.showMessageDialog(this,
									  qe.getDescription(),
									   "Query Failed",
									   JOptionPane.ERROR_MESSAGE
									 );
	}
    
    public void recordCountingFinished(QueryEvent qe) {
    }
    
	
	
	//##################### MouseListening ###########################
	
	
	public void mouseClicked(MouseEvent me) {
		if (me.getSource() == getTableHeader()) {
            ListSelectionModel col_sel_model = getColumnModel().getSelectionModel();
			// The clicked view column comes from the x position of the click.
			int vcix = getColumnModel().getColumnIndexAtX(me.getX() );
            
			// A first left click selects the column; a click on an already selected column
			// advances its sorting, and with IMMEDIATE_USER_COL_SORTING the query reruns.
			if (!SwingUtilities.isRightMouseButton(me)) {
                if (!col_sel_model.isSelectedIndex(vcix)) {
                    // the first click selects the column, further clicks change its sorting
                    col_sel_model.setSelectionInterval(vcix,vcix);  
                } else if (userSorting && getColumnClass(vcix) != BlobCellValue.class) {
                    advanceColumnSorting(vcix);
                    if (requeryAfterUserSortingChanges) {
                        launchQuery();
                    }
                }
			} else {
                // A right click selects the column and shows the header menu for it.
                JPopupMenu col_hdr_popup = getColumnHeaderContextMenu(vcix);
                col_sel_model.setSelectionInterval(vcix,vcix);
                if (col_hdr_popup != null) {
                    col_hdr_popup.show((Component)me.getSource(),me.getX(),me.getY());
                }
			}
		} else if (SwingUtilities.isRightMouseButton(me)) {
            JPopupMenu popup = getMainContextMenu();
            if (popup != null) {
                popup.show((Component)me.getSource(),me.getX(),me.getY());
            }
        }
	}
	
	
	public void mouseEntered(MouseEvent me) {
	}
	
	public void mouseExited(MouseEvent me) {
	}
	public void mousePressed(MouseEvent me) {
	}
	public void mouseReleased(MouseEvent me) {
	}
	
	
	
	//################# Printing ##################
	
	
	/**
	 * Implements java.awt.print.Printable, scaling the table to the page width
	 * and printing the header on each page.
	 */
	public int print(Graphics g, PageFormat page_format, int page_ix) throws PrinterException {
		Graphics2D g2 = (Graphics2D) g;
		AffineTransform save_transform=g2.getTransform();
		Color save_color=g2.getColor();
		
		// Make sure we always restore Graphics2D to its initial state 
		// before returning.
		try {
			g2.setColor(Color.black);
			boolean fit_page_horizontally = true;
			int dev_page_w = (int) page_format.getImageableWidth();
			int comp_w = getColumnModel().getTotalColumnWidth();
			// The scale fits the full column width to the page width: 1080 pixels of columns on a
			// 540-point page give 0.5.
			float scale = (float) dev_page_w/comp_w;
			int comp_section_w = (int)(dev_page_w / scale );
			int h_pages = 1;
			if (scale != 1.0f) {
				g2.scale(scale,scale);
			}
			
			int dev_page_h = (int) page_format.getImageableHeight();
			int header_h = getTableHeader().getHeight();
			int row_h = getRowHeight();
			// Rows per page use the page height in table units minus the header: 720 points at
			// scale 0.5 is 1440, less a 20-pixel header is 1420, over 20-pixel rows gives 71 rows.
			int rows_per_page = ((int) (dev_page_h/scale) - header_h)/row_h;
			int comp_section_h = rows_per_page * row_h;
			// Page count rounds up: 150 rows at 71 per page give 2 with remainder 8, so 3 pages.
			int v_pages = getRowCount()/rows_per_page;
			if (getRowCount() % rows_per_page != 0) { v_pages++; }
			
			int h_page_offset = page_ix % h_pages;
			int v_page_offset = page_ix / h_pages;
			
			if (v_page_offset >= v_pages) {
				// Past the last page the printer is told there is none, which ends the job.
				return NO_SUCH_PAGE; 
			}
			
			int trans_x = (int)((page_format.getImageableX()-(h_page_offset*comp_section_w))/scale);
			// The table is shifted so this page's rows begin just below the space left for the
			// header.
			int trans_y = (int)((page_format.getImageableY()-(v_page_offset*comp_section_h)+header_h)/scale);
			g2.translate(trans_x,trans_y);
			
			paint(g2);
			
			// The header is then painted at the top of the page, above the rows.
			g2.translate(0,v_page_offset*comp_section_h-header_h);
			getTableHeader().paint(g2);
		} finally {
			g2.setColor(save_color);
			g2.setTransform(save_transform);
		}
		return Printable.PAGE_EXISTS;
	}
	
	
	//################## Scrolling ################################
	
	
	/**
	 * Scrolls vertically by one row.
	 */
	public int getScrollableUnitIncrement(Rectangle vis_rect,int orient,int dir) {
		if (orient == SwingConstants.VERTICAL) {
			// Arrow scrolling moves one row vertically and a whole visible width horizontally.
			return getRowHeight();
		}
		return vis_rect.width; }
	
	public int getScrollableBlockIncrement(Rectangle vis_rect,int orient,int dir) {
		if (orient == SwingConstants.VERTICAL) {
			return vis_rect.height;
		}
		
		return vis_rect.width;
	}
	
    
	/**
	 * Tracks the viewport height when the viewport is taller than the table.
	 */
	public boolean getScrollableTracksViewportHeight() {
		Component parent=getParent();
		
		if ( parent instanceof JViewport) {
			// When the viewport is taller than the rows need, the table stretches to fill it, so
			// the table paints the area below the last row.
			if (parent.getHeight() > getPreferredSize().height) {
				return true;
			}
		}
		
		return false; 
	}
	
	public boolean getScrollableTracksViewportWidth() {
		return trackEnclosingScrollPaneWidth;
	}
	
	public void setTrackEnclosingScrollPaneWidth(boolean track) {  
		trackEnclosingScrollPaneWidth = track;
	}
	
	
	//###################### Classes and Global Resources ##############
	
	static ClassLoader classLoader = TableEdit.class.getClassLoader();
	/**
	 * Icons are shared by every instance and loaded on first use through their getters.
	 */
	private static ImageIcon queryIcon;
	private static ImageIcon stopQueryIcon;
	private static ImageIcon upIcon;
	private static ImageIcon downIcon;
	private static ImageIcon copyIcon;
	private static ImageIcon pasteIcon;
	private static ImageIcon deleteRowsIcon;
	
	private static ImageIcon lockedIcon;
	private static ImageIcon unlockedIcon;
	
	private static ImageIcon newFilterRowIcon;
	private static ImageIcon newInsertRowIcon;
	private static ImageIcon filterRowIcon;
	private static ImageIcon insertRowIcon;

	/**
	 * Shared empty table installed as JTable's class-based renderer and editor defaults.
	 */
	protected static Hashtable<Object, Object> EMPTY_HASHTABLE = new Hashtable<Object, Object>(0);
	

	
	//############ Action Commands ###################
	
	
	public static final String QUERY_CMD = "a";
	/**
	 * The single-letter commands must stay distinct; registerKeyboardCommands() uses the literals
	 * 'a', 'f' and 'g' for the query, delete and duplicate commands.
	 */
	public static final String STOP_QUERY_CMD = "b";
	public static final String ADD_QBE_ROW_CMD = "c";
	public static final String HIDE_COLUMN_CMD = "d";
	public static final String ADD_INSERT_ROW_CMD = "e";
	public static final String DELETE_ROWS_CMD = "f";
	public static final String DUPLICATE_ROWS_CMD = "g";    
	public static final String PRINT_CMD = "i";
	public static final String COPY_CMD = "j";
	public static final String PASTE_CMD = "k";
	public static final String QUERY_FOR_INSERTED_ROWS_CMD = "l";
	public static final String ADJUST_PAGE_SIZE_CMD = "m";
	public static final String EXPORT_CMD = "n";
	public static final String IMPORT_FROM_FILE_CMD = "o";
	public static final String INSERT_ALL_CMD = "p";
	public static final String TOGGLE_UPDATE_MODE_CMD = "r";
	public static final String TOGGLE_DITTO_MODE_CMD = "s";
	public static final String TOGGLE_COUNT_TOTAL_RESULTS_CMD = "t";
	public static final String SIZE_COLS_TO_FIT_DATA_CMD = "u";
	public static final String MOVE_SINGLE_VALUE_COLUMNS_TO_END_CMD = "v";
	public static final String SHOW_QUERY_CMD = "w";
	/**
	 * Followed by 'view column:direction', as built in getColumnHeaderContextMenu().
	 */
	public static final String SORT_COL_CMD_PREFIX = "sortcol:";
	
	/**
	 * Marks no page limit; promptAdjustPageSize() shows it as an empty field.
	 */
	public static final int INFINITE_PAGE_SIZE = Integer.MAX_VALUE;
	public static final int DEFAULT_PAGE_SIZE = 5000;
	protected static final int FIRST_AVAILABLE_FILTER_LEVEL = 1;
	/**
	 * Upper and lower bounds used by getMaxDataSize() when estimating column widths.
	 */
	protected static final int MAX_COLUMN_WIDTH = 400;
	protected static final int MIN_COLUMN_WIDTH = 50;
	
	protected static final int PLAINTEXT_OUTPUT_FORMAT = 0;
	protected static final int EXCEL_OUTPUT_FORMAT = 1;
    
	
	protected static final long MAX_NUM_INSERT_ROWS=5000; // maximum rows read for an import preview
	
    public static String IO_MENU_NAME = "Input/Output";

	
	// Bit masks for TableEdit options
	public final static int QUERIES_ALLOWED = 1;
	/**
	 * Each option is its own bit, so masks combine with | and isOptionOn() tests for any overlap.
	 */
	public final static int UPDATES_ALLOWED = 2;
	public final static int INSERTS_ALLOWED = 4;
	public final static int DELETES_ALLOWED     = 8;
	public final static int CELL_BY_CELL_DB_UPDATES = 16;
	public final static int LOAD_INITIALLY = 32;
    public final static int SMARTSIZE_COLUMNS = 128;
	public final static int PAGE_SIZE_ADJUSTABLE = 256;
	public final static int TRACK_INSERTED_ROWS = 512;
	public final static int FILL_FKCOMBOS_AUTOMATICALLY			= 1024;
	public final static int KASCADE_DELETES_ALLOWED		= 2048;
	public final static int NEW_TABLE_MENU		= 4096;

	public final static int REQUERY_AFTER_INSERTING_ALL	= 16384;	
	public final static int COUNT_TOTAL_RESULTS           = 32768;
	public final static int BACK_PAGING_ENABLED = 65536;
	public final static int EMPTY_COLUMNS_AUTO_HIDDEN = 131072;
	public final static int IMMEDIATE_USER_COL_SORTING = 524288;
	
	/**
	 * Totals 1423: queries, updates, inserts, deletes, smart sizing, adjustable page size and
	 * automatic lookup filling.
	 */
	public final static int DEFAULT_OPTIONS = QUERIES_ALLOWED | 
												UPDATES_ALLOWED | 
												INSERTS_ALLOWED | 
												DELETES_ALLOWED | 
												SMARTSIZE_COLUMNS | 
												PAGE_SIZE_ADJUSTABLE | 
												FILL_FKCOMBOS_AUTOMATICALLY;
	
	/**
	 * The option characters, as read by {@link #optionMaskFromString}, in the order of {@link #OPTION_MASKS}.
	 */ 
	public final static String OPTION_CHARS = "quidlsptfknrcbeam";
	/**
	 * Entries follow the order of the letters in OPTION_CHARS.
	 */
	public final static int[] OPTION_MASKS = {
		QUERIES_ALLOWED,  //q 
		UPDATES_ALLOWED,  //u
		INSERTS_ALLOWED,  //i
		DELETES_ALLOWED,   //d
		LOAD_INITIALLY, 	  //l
		SMARTSIZE_COLUMNS,  //s
		PAGE_SIZE_ADJUSTABLE,	//p
		TRACK_INSERTED_ROWS,      //t
		FILL_FKCOMBOS_AUTOMATICALLY,          //f
		KASCADE_DELETES_ALLOWED,  //k  
		NEW_TABLE_MENU,           //n
		REQUERY_AFTER_INSERTING_ALL,     //r
		COUNT_TOTAL_RESULTS,     //c
		BACK_PAGING_ENABLED,      //b
		EMPTY_COLUMNS_AUTO_HIDDEN,        //e
		IMMEDIATE_USER_COL_SORTING      //a
	};
	
	public static final String DEFAULT_QUERY_TABLE_NAME = "SQL Query";
	/**
	 * The lowest level getUnusedFilterLevel() will return.
	 */
	public static final int MIN_UNUSED_FILTER_LVL_RETVAL = 10;
	
    /**
     * Shared by all instances; fireTableEditCreated() notifies them at the end of every
     * constructor.
     */
    public static List<CreationListener> creationListeners = new ArrayList<CreationListener>();
    
    
    //############ Instance Variables ################
	
    protected boolean               constructionComplete;
	/**
	 * Used for cascade deletes only when KASCADE_DELETES_ALLOWED is on; null means child-record
	 * errors just stop the delete.
	 */
	protected CascadeDeleteHandler cascadeDeleteHandler;
														  
	protected boolean               updateForEachCellChange;
    protected int                   rowNeedingUpdateIx;   // data row with unsaved changes, if updateForEachCellChange is false
	
    /**
     * Data rows whose last save failed, painted red; kept in step with inserts and deletes by
     * tableChanged().
     */
    protected IntVector failedUpdateRowIxs;

    /**
     * When true, queryFinished() hides the columns that are empty in every row.
     */
    protected boolean               autoHideEmptyCols;
    
    /**
     * Cleared after the first sizing in queryFinished() or queryInterrupted().
     */
    protected boolean               smartSizeColumns;
    
	protected boolean				requeryAfterInsertAll;
	protected boolean				requeryAfterUserSortingChanges;
    private boolean         fillFkCombosAutomatically;
	protected boolean				dittosMode;
	protected boolean				selectExistingTextWhenEditingStarts;
	protected boolean				notifyUserOfSuccessfulInserts;
	protected boolean                 updateModeActive;
	
    protected boolean               textInToolBarButtons;    
    protected boolean               clearColumnQBEAndInsertRowValuesWhenHidingColumn;
	/**
	 * Value kept by copyCellValue() for paste(); null after a structure change or after copying
	 * from a filtered-out or calculated cell.
	 */
	protected Object                copiedCellValue;
    /**
     * View column last copied from; paste() writes only to this column, and it is -1 after a
     * structure change.
     */
    protected int copiedFromColumnIndex;
	
	protected List<TableColumn>  hiddenCols;
	protected Set<TableColumn> autoHiddenCols;  // Subset of hiddenCols
	protected JMenu hiddenColsMenu;
	protected JMenu autoHiddenColsMenu;  // Submenu of hiddenColsMenu

    protected TableCellRenderer cellRenderer;
    /**
     * Average pixel width of one character in the renderer font, measured in the constructor.
     */
    protected int avgWidthPerChar;    
    protected SimpleDateFormat dateFormat;
    
    protected TextCellEditor            textCellEditor;
    protected NumericCellEditor          numCellEditor;
    protected FilterCellEditor         filterCellEditor;
    
    protected TableCellRenderer  regularCellRenderer;
	
	protected File lastFileBrowsingDir;  // used when there is no fileBrowsingDirAgent
	protected FileBrowsingDirectoryAgent fileBrowsingDirAgent;
   
	/**
	 * When true the table is sized to the scroll pane width instead of scrolling sideways.
	 */
	protected boolean trackEnclosingScrollPaneWidth;
	
	protected ClipboardHandler clipboardHandler;
    
    protected ColumnSizer columnSizer;
    
    protected DateFormats dateFormats;
    
	protected List<FilterListener> filterListeners;
	/**
	 * Filter levels that getUnusedFilterLevel() must skip.
	 */
	protected Set<Integer> reservedFilterLevels;
	protected List<TableDataChangeListener> tableDataChangeListeners;
    protected boolean isOracleDriver;
    protected boolean userSorting;
	
	/**
	 * Tool bar and menu bar are built on first request and cached.
	 */
	protected JToolBar                  toolBar;
    protected JPanel                    toolBarsPanel;
	protected JMenuBar                  menuBar;
    protected JPopupMenu                qbeRowsPopupMenu;
    protected JPopupMenu                dataRowsPopupMenu;
    protected JPopupMenu                insertRowsPopupMenu;
    
	protected JButton                   queryButton;
	protected JButton                   stopQueryButton;
	protected JButton                   toggleUpdateModeButton;
    
    protected JRadioButtonMenuItem      pasteAppendRadioButton;
    protected JRadioButtonMenuItem      pastePrependRadioButton;
    protected JRadioButtonMenuItem      pasteReplaceRadioButton;
    protected JCheckBoxMenuItem			pasteAutoIncrementNumbersCheck;
    protected JCheckBoxMenuItem			dittosModeCheck;
	protected JCheckBoxMenuItem          countTotalResultsCheck;
	
	
    public static class DefaultColumnSizer implements ColumnSizer {
        public Integer sizeColumn(int vcix, TableEdit table_edit) { 
			int new_width;
			// Adds 5 pixels of padding to getMaxDataSize(), so the result lies between 55 and 405.
			new_width=table_edit.getMaxDataSize(vcix) + 5;
			return new_width;
        }
	}

    public interface ColumnSizer {
        /**
         * Returns a preferred width for the view column; sizeColumns() calls it once per showing
         * column.
         */
        public Integer sizeColumn(int cix, TableEdit table_edit);
	}
    
    
	public interface ImportListener extends EventListener {
        /**
         * Called on the event thread when a batch import chain from postDataImportJob() ends.
         */
        public void importFinished(ImportEvent ie);
        public void importCancelled(ImportEvent ie);
        public void importStoppedWithError(ImportEvent ie);
	}
	
    
    /**
     * Reports the progress and outcome of a file import.
     */
    public static class ImportEvent extends EventObject {
		private static final long serialVersionUID = 1L;
        /**
         * Running totals at the time the event was made, not per batch.
         */
        long successInsCount;
        long failInsCount;
        String logText; 
        Throwable stopError;
        
        public ImportEvent(TableEdit te, long success_ins_count, long fail_ins_count, String import_log_text, Throwable stop_err) {
            super(te);
            successInsCount=success_ins_count;
            failInsCount=fail_ins_count;
            logText=import_log_text;
            stopError=stop_err;
        }
        
        public TableEdit getTableEdit()        { return (TableEdit) getSource(); }
        public long getSuccessfulInsertsCount()     { return successInsCount; }
        public long getFailedInsertsCount()         { return failInsCount; }
        public String getImportLog()                     { return logText; }
        public Throwable getStopError()                { return stopError; }
    }
	
	public static interface CreationListener extends EventListener {
		public void tableEditCreated(CreationEvent ce);
	}
	
	public static void addCreationListener(CreationListener cl) {
		creationListeners.add(cl);
	}
	public static void removeCreationListener(CreationListener cl) {
		creationListeners.remove(cl);
	}
	public static void fireTableEditCreated(TableEdit te) {
		// One event object is shared by all creation listeners.
		CreationEvent ce = new CreationEvent(te);
		for (CreationListener cl : creationListeners) {
			cl.tableEditCreated(ce);
		}
	}
	
	public static class CreationEvent extends EventObject {
		private static final long serialVersionUID = 1L;

		TableEdit tableEdit;
		public CreationEvent(TableEdit te) {
			super(te);
			tableEdit = te;
		}
		public TableEdit getTableEdit() { return tableEdit; }
	}
	
    
    //############## FastCellRenderer inner class ################
    
    /**
     * A lightweight cell renderer that paints the cell text directly,
     * coloring cells by row kind and update state.
     */
    public static class FastCellRenderer extends JComponent implements TableCellRenderer {
		private static final long serialVersionUID = 1L;
		
        /**
         * Background for blob cells in filter rows and calculated cells in insert rows.
         */
        protected static final Color DARK_GRAY = Color.darkGray.brighter().brighter();
        /**
         * One buffer shared by every instance, used when drawing the text before a colon.
         */
        protected static final char[] charBuf = new char[500];
        /**
         * Color for lookup values whose text before the colon is blank.
         */
        protected Color BLANK_FK_DISPLAY_VALUE_COLOR = Color.pink;
        protected static ImageIcon blobIcon;
        
        
        public static final int NO_REMOVE_FK_VALS = 0;
        public static final int REMOVE_FK_VALS    = 1;
        
        protected String cellText;
        /**
         * Measured on the first paint from the table's metrics for the graphics font, then reused.
         */
        protected int fontDescent=-1;
        protected final Color focusCellBackground;
        protected final Color focusCellForeground;
        protected final Color selectionForeground;
        protected final Color selectionBackground;
        protected final DateFormat dateFormatter;
        protected final TableEdit tableEdit;
		protected final boolean removeFkVals;
		
		protected boolean qbeRow;
		protected boolean blobCol;
		protected boolean hasFocus;
        
        public FastCellRenderer(TableEdit table, int remove_fk_vals) {
            setFont(new Font("SansSerif",Font.PLAIN,12));
            tableEdit=table;
			this.removeFkVals=(remove_fk_vals == REMOVE_FK_VALS);
            // The formatter and selection colors are fixed when the renderer is built.
            dateFormatter=tableEdit.getDateTimeFormatter();
            focusCellForeground=UIManager.getColor("Table.focusCellForeground");
            focusCellBackground=UIManager.getColor("Table.focusCellBackground");
            selectionForeground=tableEdit.getSelectionForeground();
            selectionBackground=tableEdit.getSelectionBackground();
	}
        
        
        public Component getTableCellRendererComponent(JTable table,Object value, boolean is_selected,boolean has_focus,int rix, int view_cix) {
            Color fg = null;
            Color bg = null;
			this.hasFocus=has_focus;
			this.qbeRow=tableEdit.isQbeRow(rix);
			// Blob columns are recognized by JDBC type BLOB.
			this.blobCol=tableEdit.getJdbcColumnType(view_cix) == Types.BLOB;   
            // A cell counts as selected only if its whole row is selected.
            is_selected=is_selected && tableEdit.isRowSelected(rix);  
			
            if (qbeRow) {
				// Query row
                fg = (is_selected ? selectionForeground : Color.black);
				// Filter rows are light gray, or darker gray in blob columns.
				bg = (blobCol ? DARK_GRAY : (is_selected ? selectionBackground : Color.lightGray) );
			} else if (tableEdit.isInsertRow(rix)) {
				// Insert row
                fg = (is_selected ? selectionForeground : Color.blue);
				bg = (is_selected ? selectionBackground : Color.lightGray);
				
				// Mark sequence-generated values and calculated columns.
				DatabaseTableModel mdl = tableEdit.getModel();
				int mcix = tableEdit.convertColumnIndexToModel(view_cix);
				// Insert rows show '<auto>' in empty sequence-generated columns and a darker
				// background in calculated columns.
				if (mdl.getField(mcix).generatingSequence() != null) {
					if (value == null) {
						value = "<auto>";
					}
				} else if (mdl.getField(mcix).isCalculated()) {
					bg = DARK_GRAY;
				}
			} else {
				// Data row
                fg = (is_selected ? selectionForeground : Color.black);
				
				// Data row background: red if its last save failed, yellow if it has unsaved
				// changes, otherwise white or the selection color.
				if (tableEdit.failedUpdateRowIxs.contains(rix)) {
					bg = Color.red;
				} else if (rix == tableEdit.rowNeedingUpdateIx) {
					bg = Color.yellow; 
				} else {
                    bg = (is_selected ? selectionBackground : Color.white);
                }
            }
            super.setForeground(fg);
            super.setBackground(bg);
            
			if (value == null) {
				// Empty blob cells outside filter rows read '<empty>'.
				setText(blobCol && !qbeRow ? "<empty>" : null);
			} else if (value instanceof Date) {
				setText(dateFormatter.format(value));
			} else {
				setText(value.toString());
			}           
			
            return this;
        }
		
        public void setText(String cell_text)
        {
            // Only stores the text; no repaint is needed because JTable paints the renderer right
            // after configuring it.
            this.cellText = cell_text;
		}
        
        public boolean isOpaque()        { return true; }
        public void paint(Graphics g)
        {
            // The descent positions the text baseline at h minus descent.
            if (fontDescent == -1) {    
                fontDescent = tableEdit.getFontMetrics(g.getFont()).getDescent();
            }
            int h = getHeight();
            int w = getWidth();
            
            // Blob data cells draw the blob icon at the left edge and shift their text right by
            // its width.
            ImageIcon icon = (blobCol && !qbeRow ? getBlobIcon() : null);
            int text_x_pos = 2 + (icon != null ? icon.getIconWidth() : 0);
            
            g.setColor(getBackground());
            g.fillRect(0,0,w,h);
            // The focus rectangle is drawn only when there is room inside the cell.
            if (hasFocus && w > 2 && h > 2) {
                g.setColor(Color.blue);
                g.drawRect(1,1,w-1,h-1);
            }
            g.setColor(getForeground());
			
			if (cellText != null)
			{
				// Lookup text is drawn up to its last colon, 'Red:42' drawing 'Red'; text ending
				// in the colon draws nothing, and blank text before the colon draws the whole
				// value in pink.
				if (removeFkVals && !qbeRow)
				{
					int colon_ix = cellText.lastIndexOf(':');
					if (colon_ix == -1)
					{
						// No colon, so print the whole thing
                        g.drawString(cellText,2,h-fontDescent);
					}
                    else if (colon_ix != cellText.length()-1)
					{
						// Nothing is drawn if the text ends with the colon
						boolean blank_descr = true;
						for (int ix=0; ix <colon_ix; ix++)
						{
							if (cellText.charAt(ix) != ' ')
							{
								blank_descr = false;
								break;
							}
						}
						if (blank_descr)
						{
							// Blank text before the colon: show the whole value in a different color
							g.setColor(BLANK_FK_DISPLAY_VALUE_COLOR);
                            g.drawString(cellText,text_x_pos,h-fontDescent);
						}
						else
						{
							// Show only the text before the last colon, limited to the buffer size
							if (colon_ix > charBuf.length) {
								colon_ix = charBuf.length - 1;
							}
                            // At most 500 characters fit the shared buffer, so longer prefixes are
                            // cut to 499.
                            cellText.getChars(0,colon_ix,charBuf,0);
                            g.drawChars(charBuf,0,colon_ix,2,h-fontDescent);
						}
					}
				}
				else
				{
                    g.drawString(cellText,text_x_pos,h-fontDescent);
				}
			}
			
            if (icon != null) {
                g.drawImage(icon.getImage(),2,0,null);
            }
        }
        
        public ImageIcon getBlobIcon() {
            if (blobIcon == null) {
                blobIcon = TableEdit.loadIcon("blob.gif");
            }
            return blobIcon;
        }
        
        // The following are overridden to do nothing, for speed.
        public void validate() {} 
        public void revalidate() {} 
        public void repaint(long tm, int x, int y, int width, int height) {} 
        public void repaint(Rectangle r) { } 
        protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
        {
            // Only 'text' property changes are passed on, compared by identity with the literal.
            if (propertyName == "text")  {
                super.firePropertyChange(propertyName, oldValue, newValue);
            }
        }
        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
        {
        }
    }
	
	
	public static class FileParseStatus {
		/**
		 * eof is false when reading stopped at its line limit; the counts cover only the lines
		 * read in that call.
		 */
		public boolean eof;
		public int success_line_count;
		public int failed_line_count;
		public String errors_text;
	}
}
