package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Shows a part of an input data file in a table, and prompts the user to indicate which
 * file columns are used for various purposes (mostly to help read in microarray data).
 * In the lower part of the panel is a layout where the user can assign one or more table
 * columns (file columns) to one or more column descriptions.  The user can select the
 * necessary column(s) in the table then click on a button to assign them for one of the
 * needed columns.<br>
 * <br>
 * Example use:
 * <pre>
 *   //FileColumnsChooserPanel inherits JPanel so create a dialog or use a panel within another panel
 *  FileColumnsChooserPanel cols_panel = new FileColumnsChooserPanel(jdlg, allow_extra_cols);
 *
 *   //use any combination of methods "addColumnForUserToIdentify()"
 *  cols_panel.addColumnForUserToIdentify("ColumnA", true, false, regexps, null, null);
 *  cols_panel.addColumnForUserToIdentify("ColumnB", false, initial_col_ix, more_info_comp);
 *        .
 *        .
 *        .
 *   {optional:  set the min number of delimiters expected in the part of file holding the data lines}
 *   cols_panel.setMinDelimsExpectedInDataRow(13);
 *
 *    //load up your data
 *  cols_panel.setFile(your_file);
 *
 *    //optional:  look for common case variations of column names and set the corresponding assignments automatically
 *   cols_panel.autoIdentifyColumns();
 *
 *    //you can also clear out the assignments and start all over again
 *  cols_panel.clearColumnAssignments();
 *
 *    //get the user's chosen column indexes (0-based)
 *  int colA_ix = cols_panel.getAssignedIndexForColumn("ColumnA");
 *  IntVector colB_ixs = cols_panel.getAssignedIndexesForColumn("ColumnB");
 *        .
 *        .
 *        .
 *
 *    //get the file column headers if the file had lines containing the original file column headers
 *  String[] col_names = cols_panel.getFileColumnNames();
 *
 *    //determine where the data starts and what the delimeter is between fields in the
 *    //data lines within the file
 *  int first_data_line_num = cols_panel.getFirstDataLineNumber();   //the 0 indicates start of data is uncertain
 *  String field_delimiters = cols_panel.getFieldDelimiterString();
 *
 * </pre>
 */
public class FileColumnsChooserPanel extends JPanel
        implements ItemListener, ActionListener {
	
	private static final long serialVersionUID = 1L;
	
	File srcFile;
    String colHdrsLine;
    String[] fileColNames;
    JComboBox delimCombo;
    int minDelimsExpectedInDataRow; //used to recognize the start of the data in "srcFile"
    int lineNumberOfFirstRow; //before starting processing the data, this indicates the first data row or 0 if not sure; after processing the data, this indicates the data start line

    JButton extraColBtn;

    JTable previewTable;

    JPanel upperPanel;

    JPanel colsToChooseGrid;
    JLabel instructionsLabel;
    JScrollPane colsToChooseScroller;

    Map<String,ColumnToIdentify> colsToIdentify; // mapped columnID keys to corresponding ColumnToIdentify object
    Map<String,Integer> extraColMap;	// maps name of an extra column to the actual column index; key=name as shown to user, value=column index

    Icon checkIcon;
    Icon xIcon;
    Icon requiredArrowIcon;
    Icon downarrowIcon;

    JDialog parentDialog;
    JFrame parentFrame;


    //  actions that will get treated by this class's "actionPerformed()"
    protected static final String ASSIGN_COL_ACTIONCMD_PREFIX = "assigncol:";	//command to assign currently selected column(s) to an identifiedcol:  "assigncol:column name"
    protected static final String UNASSIGN_COL_ACTIONCMD_PREFIX = "unassigncol";	//command to unassign a column that has been identified;  "unassigncol column name"
    protected static final String USER_SELECT_FIRST_DATA_ROW_CMD = "sel first data row";	//command to let user manually select first row of data
    protected static final String EXTRA_COL_CMD = "extra column";	//command to assign currently selected column as an extra column

    /**
     * This counts lines read after the header position, not lines from the top of the file.
     */
    protected static final int PREVIEW_LINES = 250;  //max number of data lines shown in the preview table
    protected static final int DEFAULT_MIN_DELIMS_EXPECTED_IN_DATA_ROW = 2;
    protected static final int MAX_POSSIBLE_LINE_LENGTH = 4096;	//will consider lines of up to this many characters when evaluating delimiters in header

    //-----------------------------------------------------------------------------------------------
    //  construction
    //

    /**
     * Constructor
     */
    public FileColumnsChooserPanel(JFrame parent_frame, boolean allow_extra_cols) {
        this.parentFrame = parent_frame;
        doConstruction(allow_extra_cols);
    }
    public FileColumnsChooserPanel(JDialog parent_dlg, boolean allow_extra_cols) {
        this.parentDialog = parent_dlg;
        doConstruction(allow_extra_cols);
    }

    protected void doConstruction(boolean allow_extra_cols) {
        setLayout(new BorderLayout());

        minDelimsExpectedInDataRow = DEFAULT_MIN_DELIMS_EXPECTED_IN_DATA_ROW;
        lineNumberOfFirstRow = 0;

        colsToIdentify = new HashMap<String,ColumnToIdentify>();
        extraColMap = new HashMap<String,Integer>();

        checkIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new XImageSource(CHECK_XPM)));
        xIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new XImageSource(X_XPM)));
        requiredArrowIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new XImageSource(RIGHT_ARROW_XPM)));
        downarrowIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new XImageSource(DOWN_XPM)));

        //  upper section has a scroller holding a table showing a preview of top rows in the chosen data file
        previewTable =  new JTable() {
        	/** overriding "isCellEditable()" to disallow editing */
			private static final long serialVersionUID = 1L;
            // Cells are read-only. The table is only used for picking columns and rows.
            public boolean isCellEditable(int rix, int cix) {	return false;  }
        };
        // By default one whole column is selected per click. Rows are never selected outside the
        // first-row chooser.
        previewTable.setColumnSelectionAllowed(true);
        previewTable.setRowSelectionAllowed(false);
        previewTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Auto-resize is off so the preferred widths set after loading are kept, and wide files
        // scroll sideways.
        previewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JScrollPane preview_scroller = new JScrollPane(previewTable);
        preview_scroller.setPreferredSize(new Dimension(700, 150));
        preview_scroller.setMinimumSize(new Dimension(700, 150));
        add(preview_scroller, BorderLayout.CENTER);

        upperPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        delimCombo = new JComboBox(new Object[] {"<tab>", "~", "|", ","});
        delimCombo.setBorder(new TitledBorder("Field Separator"));
        delimCombo.setEditable(true);  //allow user to enter custom delimiter
        delimCombo.setSelectedIndex(0);
        delimCombo.addItemListener(this);
        upperPanel.add(delimCombo);
        JButton sel_first_data_row_btn =  new JButton("Manually select first data row...");
        sel_first_data_row_btn.setToolTipText("<html><body>If the start of the data was no identified correctly <br>"
                + "because of header lines at the top of the file, then use this feature<br>"
                + "to manually select the first data row.</body></html>");
        sel_first_data_row_btn.setActionCommand(USER_SELECT_FIRST_DATA_ROW_CMD);
        sel_first_data_row_btn.addActionListener(this);
        upperPanel.add(sel_first_data_row_btn);
        if (allow_extra_cols) {
            upperPanel.add(extraColBtn =  new JButton("Add extra-col as"));
            extraColBtn.addActionListener(this);
            extraColBtn.setActionCommand(EXTRA_COL_CMD);
        }
        add(upperPanel, BorderLayout.NORTH);


        //  the lower portion is a layout with a headerpanel listing the identified columns an assignment buttons
        JPanel lower_panel =  new JPanel(new BorderLayout());
        instructionsLabel = new JLabel("<html><body>For each column description below, select a table column above and click the description" +
                "<br>button to make the assignment.</body></html>");
        JPanel instruction_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        instruction_panel.add(new JLabel(downarrowIcon));
        instruction_panel.add(instructionsLabel);
        lower_panel.add(instruction_panel, BorderLayout.NORTH);
        add(lower_panel, BorderLayout.SOUTH);

        colsToChooseGrid = new JPanel(new GridBagLayout());  //grid panel, each row is a single ColumnToIdentify and its assignments
        colsToChooseScroller = new JScrollPane(colsToChooseGrid);
        lower_panel.add(colsToChooseScroller, BorderLayout.CENTER);
    }


    /** returns a component into which parent dialogs can add other info */
    public JPanel getColsToChooseGrid() {
        return colsToChooseGrid;
    }
    
    /** 
     * Removes all column rows from the "choose col grid" and clears the contents of colsToIdentify and extraColMap;
     * this also deletes extra columns added by the user.
     */
    public void clearColsToChooseGrid() {
    	// This drops every id and extra column along with its assignment. The preview table and
    	// data start are kept.
    	colsToChooseGrid.removeAll();
    	colsToChooseGrid.repaint();
    	
    	colsToIdentify = new HashMap<String,ColumnToIdentify>();
    	extraColMap = new HashMap<String,Integer>();
    	
    }
    
    //-----------------------------------------------------------------------------------------------
    //  bean stuff
    //


    public void setMinDelimsExpectedInDataRow(int min) {
        this.minDelimsExpectedInDataRow = min;
        // Reloading via setFile resets the data start to unknown and clears assignments. With no
        // file set, it only clears.
        setFile(getFile());
    }

    public int getMinDelimsExpectedInDataRow() { return minDelimsExpectedInDataRow; }

    public JScrollPane getColumnChoicesScroller() { return colsToChooseScroller; }

    /** set the file to read columns from, call this only after doing the construction and introducing the columns to identify */
    public void setFile(File f) {
        this.srcFile = f;
        // Resetting to 0 makes loadPreviewTable detect the header and data start again for the new
        // file.
        lineNumberOfFirstRow = 0;
        if (srcFile == null) clearPreviewTable();
        else loadPreviewTable();
        clearColumnAssignments();
    }

    public File getFile() { return srcFile; }
    public int getFirstDataLineNumber() { return lineNumberOfFirstRow; }

    /**
     * Adds a column that the user is to identify.
     * <br>This will add GUI components to enable the user to make the assignment.
     * After first calling method "setFile()", you can do assignments later using methods "assignColumnToIndex(ColumnToIdentify,int)" or
     * "assignColumnToIndexes(ColumnToIdentify,IntVector)".
     *
     * @param col_id_str the display name for the column
     * @param is_required true if user needs to provide the value
     * @param allow_multiple_selection true if user can select and assign more than one column at a time to the corresponding column identifier
     * @param regexps_for_auto_recognition regular expressions that might match actual column name, used when calling "autoIdentifyColumns()" to make assignments automatically
     * @param initial_cixs starting indexes to assign (may be null to allow the user to choose from scratch)
     * @param more_info_comp component to go in the panel to the right of the columnID (allows user to supply additional info, such as channel number if there is a choice); or null if there is nothing else to add
     */
    public void addColumnForUserToIdentify(String col_id_str, boolean is_required, boolean allow_multiple_selection, String[] regexps_for_auto_recognition, IntVector initial_cixs, JComponent more_info_comp) {
        // The selection mode belongs to the whole table. Once any column allows multiple
        // selection, every assign button can receive several columns. Single-selection columns
        // then reject them with a beep and are unassigned. This is set before the duplicate check,
        // so a repeated id still switches the mode.
        if (allow_multiple_selection) previewTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A repeated id is ignored, so the first registration and its initial indexes stay.
        if (colsToIdentify.containsKey(col_id_str)) return;
        //  create the components that appear on the row
        JLabel icon_status_label =  new JLabel();  //shows an icon indicating column assignment status (right arrow for required and unassigned, green-check for assigned)
        JPanel status_panel =  new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The button text starts as the id, and the action command also carries the id, so later
        // label changes do not affect lookups.
        JButton assign_btn =  new JButton(col_id_str);
        assign_btn.setToolTipText("Assign this meaning to the actual file column(s) selected in the spreadsheet above");
        assign_btn.setActionCommand(ASSIGN_COL_ACTIONCMD_PREFIX + col_id_str);
        assign_btn.addActionListener(this);
        JButton unassign_btn =  new JButton(xIcon);
        unassign_btn.setToolTipText("Undo this assignment");
        unassign_btn.setMargin(new Insets(0,0,0,0));
        unassign_btn.setActionCommand(UNASSIGN_COL_ACTIONCMD_PREFIX + col_id_str);
        unassign_btn.addActionListener(this);
        ColumnToIdentify col =  new ColumnToIdentify(col_id_str, is_required, allow_multiple_selection, regexps_for_auto_recognition, more_info_comp, status_panel, icon_status_label, assign_btn);
        colsToIdentify.put(col_id_str, col);

        GridBagConstraints gbc =  new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        // gridy is the map size after the put, so rows stack in the order they are added, starting
        // at 1. They start at 1 again after clearColsToChooseGrid.
        gbc.gridx = 0; gbc.gridy = colsToIdentify.size();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        colsToChooseGrid.add(icon_status_label, gbc);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 10;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        colsToChooseGrid.add(assign_btn, gbc);
        gbc.gridx = 11;
        colsToChooseGrid.add(unassign_btn, gbc);
        if (more_info_comp != null) {
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridx = 20;
            colsToChooseGrid.add(more_info_comp, gbc);
        }
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 40;
        gbc.anchor = GridBagConstraints.WEST;
        // Only the status panel takes the spare width, so the label, buttons and extra component
        // keep their preferred sizes.
        gbc.weightx = 1.0;
        colsToChooseGrid.add(status_panel, gbc);
        // setFile and delimiter changes clear every assignment. Initial indexes given here only
        // last if the column is added after the file is loaded.
        if (initial_cixs != null && initial_cixs.size() > 0)
            assignColumnToIndexes(col, initial_cixs);
        updateColumnStatus(col);  //this sets the initial contents of the status panel to either nothing or an arrow indicating it is required
    }

    /** 
     * Adds a column that the user is to identify.
     * <br>This will add GUI components to enable the user to make the assignment.
     * After first calling method "setFile()", you can do assignments later using methods "assignColumnToIndex(ColumnToIdentify,int)" or
     * "assignColumnToIndexes(ColumnToIdentify,IntVector)".
     *
     * @param col_id_str the display name for the column
     * @param is_required true if user needs to provide the value
     * @param initial_cix initial index to assign (may be -1 to allow the user to choose from scratch)
     * @param more_info_comp component to go in the panel to the right of the columnID (allows user to supply additional info, such as channel number if there is a choice)
     */
    public void addColumnForUserToIdentify(String col_id_str, boolean is_required, int initial_cix, JComponent more_info_comp) {
        addColumnForUserToIdentify(col_id_str, is_required, false, null, IntVector.singleton(initial_cix), more_info_comp);
    }

    /** for each column identifier currently in the table awaiting identification, tries to match the column header text to
     * the corresponding list of regular expressions given to "addColumnForUserToIdentify()",
     * and assigns each matching table column in turn, so the last hit ends up as the assignment.
     */
    public void autoIdentifyColumns() {
        Iterator<ColumnToIdentify> col_it = colsToIdentify.values().iterator();
        while (col_it.hasNext()) {
            ColumnToIdentify col = col_it.next();
            String[] regexs = col.getRegexpsForAutoIdentification();
            if (regexs != null) {
                // Names come from the preview table. Without a header line they are "1", "2" and
                // so on, so only digit-matching patterns can hit.
                int col_count = previewTable.getColumnCount();
                for (int cix = 0; cix < col_count; cix++) {
                    String table_col_name = previewTable.getColumnName(cix);
                    if (table_col_name != null) {
                        for (int re_ix = 0; re_ix < regexs.length; re_ix++) {
                            // String.matches needs the whole header name to match, which is why
                            // patterns are wrapped in ".*". A pattern of "row" matches only the
                            // exact, case-sensitive name "row". Each hit reassigns, so the highest
                            // matching column index wins. One file column may also end up assigned
                            // to several ids.
                            if (table_col_name.matches(regexs[re_ix])) {
                                assignColumnToIndex(col, cix);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This is the live map, and it is replaced by clearColsToChooseGrid.
     */
    public Map<String,Integer> getUserAddedColumnsMap() {	return extraColMap; }

    /**
     * @param col_id_str the display name for the column
     * @return the column's assigned index or -1 if the column is unassigned
     */
    public int getAssignedIndexForColumn(String col_id_str) {
        ColumnToIdentify col = colsToIdentify.get(col_id_str);
        return col == null ? -1 : col.getAssignedIndex();
    }

    /**
     * Gets all of the column indexes for assigned columns.
     * @param id_str the assigned column id
     * @return a new IntVector containing column indexes (0-based), null if not identified
     */
    public IntVector getAssignedIndexesForColumn(String id_str) {
        ColumnToIdentify col = colsToIdentify.get(id_str);
        return col == null ? null : (IntVector)col.getAssignedIndexes().clone();
    }

    public JPanel getUpperPanel() { return upperPanel; }
    public JLabel getInstructionsLabel() { return instructionsLabel; }

    /**
     * Only the first assigned index is checked, so a multi-column assignment counts as long as its
     * first index is set.
     */
    public boolean areRequiredFieldsAssigned() {
        Iterator<ColumnToIdentify> col_it = colsToIdentify.values().iterator();
        while (col_it.hasNext()) {
            ColumnToIdentify col = col_it.next();
            if (col.isRequired() && (col.getAssignedIndex() == -1)) return false;
        }
        return true;
    }

    /**
     * Allows the display label to be changed.  This might be useful if the caller wants to add text indicating what
     * assignments were made.
     * @param col_id_str the column ID whose associated button label (before addition of assigned file column)
     *                                      is to be changed
     * @param display_label the new label text for display
     * @return true if successful
     */
    public boolean setDisplayLabelForColumn(String col_id_str, String display_label) {
        // Only the button text changes. The action command still carries the original id, so
        // assignment keeps working.
        boolean ret = false;
        ColumnToIdentify col = colsToIdentify.get(col_id_str);
        if (col != null) {
            col.getAssignmentButton().setText(display_label);
            col.getAssignmentButton().revalidate();
            ret = true;
        }
        return ret;
    }

    /**
     * Gets information about the delimiters that were used.
     * @return a String containing the delimiters used to separate each field, or "\t" if the
     *                    items are tab-delimited
     */
    public String getFieldDelimiterString() {
        // The editable combo returns the typed text. Blank text, or any entry containing "tab",
        // means a tab. Otherwise every character of the entry is a separate delimiter.
        String delims = delimCombo.getSelectedItem().toString();
        if (delims == null || delims.trim().length() == 0 ||
                delims.indexOf("tab") != -1)
            delims = "\t";
        return delims;
    }

    /**
     * Returns what appeared to be the header line for columns in the input file.
     * @return the header line for the columns if it could be identified
     */
    public String getColumnHeadersLine() { 	return colHdrsLine; }

    /**
     * Returns the column names read from the column headers line.  This can be used if the
     * end-user wants to add arbitrary columns in addition to the ones they specifically
     * identify in this panel.
     * @return the names for all available data columns extracted from the column headers line, or null if no header line was read
     */
    public String[] getFileColumnNames() { return fileColNames; }

    //----------------------------------------------------------------------------------------------
    //  ItemListener methods
    //


    public void itemStateChanged(ItemEvent ie) {
        // Combo boxes also fire DESELECTED, so only SELECTED triggers the reload, which then runs
        // once per change.
        if (ie.getSource() == delimCombo && ie.getStateChange() == ie.SELECTED) {
            //   reload the preview using the new delimiter
            if (srcFile == null) clearPreviewTable();
            else loadPreviewTable();
            clearColumnAssignments();
        }
    }



    //----------------------------------------------------------------------------------------------
    //  ActionListener methods
    //


    public void actionPerformed(ActionEvent ae) {
        String acmd = ae.getActionCommand();
        if (acmd == null) return;
        // Compared by reference, so the command must be the USER_SELECT_FIRST_DATA_ROW_CMD
        // constant object itself, as set on the button.
        if (acmd == USER_SELECT_FIRST_DATA_ROW_CMD) {
            if (srcFile != null) {
                // Only one of the two parents is set, depending on the constructor used. The
                // dialog takes whichever one it is.
                FirstDataRowChooserDialog dlg =  parentDialog != null ?  new FirstDataRowChooserDialog(parentDialog) :  new FirstDataRowChooserDialog(parentFrame);
                // Reloading from line 1 with no header makes table row index + 1 equal the file
                // line number. The dialog's OK handler relies on this when it adds the selected
                // row index.
                lineNumberOfFirstRow = 1;
                loadPreviewTable();
                // While the chooser is open, the table selects rows instead of columns. Both
                // dialog buttons switch this back.
                previewTable.setColumnSelectionAllowed(false);
                previewTable.setRowSelectionAllowed(true);
                // The dialog is modeless, so this returns at once. The new data start is applied
                // later by the dialog's OK or Cancel handler, which also restores column
                // selection.
                dlg.setVisible(true);
            } else Toolkit.getDefaultToolkit().beep();
        } else if (acmd.startsWith(ASSIGN_COL_ACTIONCMD_PREFIX)) {
            String col_id_str = acmd.substring(ASSIGN_COL_ACTIONCMD_PREFIX.length());
            ColumnToIdentify col = colsToIdentify.get(col_id_str);
            int[] sel_cixs = previewTable.getSelectedColumns();
            // With no column selected, clicking an assign button unassigns that id.
            if (sel_cixs == null || sel_cixs.length == 0) assignColumnToIndex(col, -1);
            else if (sel_cixs.length == 1) assignColumnToIndex(col, sel_cixs[0]);
            else {  //user selected multiple columns to assign to the column, see if this is allowed
                if (col.allowsMultipleSelections()) {
                    IntVector ixs =  new IntVector(sel_cixs.length);
                    for (int ix = 0; ix < sel_cixs.length; ix++) ixs.add(sel_cixs[ix]);
                    assignColumnToIndexes(col, ixs);
                } else {
                    // Several columns were selected for an id that allows only one, so the id is
                    // left unassigned.
                    Toolkit.getDefaultToolkit().beep();
                    assignColumnToIndex(col, -1);
                }
            }
        } else if (acmd.startsWith(UNASSIGN_COL_ACTIONCMD_PREFIX)) {
            // The prefix has no separator, so everything after "unassigncol" is the id.
            String col_id_str = acmd.substring(UNASSIGN_COL_ACTIONCMD_PREFIX.length());
            ColumnToIdentify col = colsToIdentify.get(col_id_str);
            assignColumnToIndex(col,  -1);
        } else if (acmd.equals(EXTRA_COL_CMD)) {
            // This is the lowest selected column index, so only one column is added per click.
            int sel_cix = previewTable.getSelectedColumn();
            if (sel_cix != -1) {
                String extra_col_name = previewTable.getColumnName(sel_cix);
                // The header name becomes the new id, and its single initial index is assigned
                // immediately.
                addColumnForUserToIdentify(extra_col_name, false, sel_cix, new JLabel("<html><font color=blue><strong>   extra col  </strong></font></html>"));
                // This map entry is written even when the name was already registered, because the
                // add above silently ignores duplicate ids.
                extraColMap.put(extra_col_name, new Integer(sel_cix));
            } else Toolkit.getDefaultToolkit().beep();
        }
    }



    //----------------------------------------------------------------------------------------------
    //  other methods
    //


    /** sets the column assignment (may be -1) for the column */
    public final void assignColumnToIndex(String col_id_str, int ix) {
        assignColumnToIndex(colsToIdentify.get(col_id_str), ix);
    }

    /** sets the column assignment (may be -1) for the column */
    public void assignColumnToIndex(ColumnToIdentify col, int ix) {
        col.setAssignedIndex(ix);
        updateColumnStatus(col);
    }

    /**
     * Convenience method for assigning more than one column at a time to the corresponding column identifier.
     */
    public final boolean assignColumnToIndexes(String col_id_str, IntVector ixs) {
        ColumnToIdentify col = colsToIdentify.get(col_id_str);
        return assignColumnToIndexes(col, ixs);
    }

    /** sets the column assignments for the column */
    public boolean assignColumnToIndexes(ColumnToIdentify col, IntVector ixs) {
        boolean success;
        // Null or empty lists pass through and clear the assignment. Lists of two or more are
        // rejected for single-selection ids.
        if (ixs != null && ixs.size() > 1 && !col.allowsMultipleSelections()) {
            Toolkit.getDefaultToolkit().beep();
            assignColumnToIndex(col,  -1);
            success = false;
        } else {
            col.setAssignedIndexes(ixs);
            success = true;
        }
        updateColumnStatus(col);
        return success;
    }

    /**
     * Checks the assigned indexes and updates the status icon and text of the column accordingly,
     * depending on whether the column is assigned, required or optional.
     */
    public void updateColumnStatus(ColumnToIdentify col) {
        IntVector assigned_cixs = col.getAssignedIndexes();
        if (assigned_cixs != null && assigned_cixs.size() > 0) {
            StringBuffer assigned_to_buf =  new StringBuffer(100);
            for (int i = 0; i < assigned_cixs.size(); i++) {
                int cix = assigned_cixs.get(i);
                // Indexes at or past the current column count end the list. After a reload that
                // shrank the table, the label may show fewer columns than are assigned.
                if (cix < previewTable.getColumnCount()) {
                    String col_name_in_data = previewTable.getColumnName(cix);
                    if (col_name_in_data == null) col_name_in_data = "";
                    else {  //skip column name if user set header line to a line that does not actually contain the column names for the data
                        try {
                            int col_num_in_data = Integer.parseInt(col_name_in_data);
                            // When the header is just the 1-based column number, as in a file
                            // without headers, only the number is shown. Index 2 named "3" shows
                            // "(3)", while index 2 named "Gene" shows "Gene (3)".
                            if (col_num_in_data == cix+1) col_name_in_data = "";  //we just display the column number in parentheses below
                        } catch (NumberFormatException e) { }
                    }
                    if (col_name_in_data.length() > 0) col_name_in_data = (i != 0 ? ", " : "") + col_name_in_data + " (" + (cix+1) + ")";
                    else col_name_in_data = (i != 0 ? ", " : "") + "(" + (cix+1) + ")";
                    assigned_to_buf.append(col_name_in_data);
                } else break;
            }
            String col_status = "Assigned to " + assigned_to_buf.toString();
            setColumnStatus(col, col_status, checkIcon);
        } else if (col.isRequired()) {
            setColumnStatus(col, "Required", requiredArrowIcon);
        } else {
            setColumnStatus(col, "", null);
        }
        // The header renderer colors assigned columns, so the header must repaint after any
        // assignment change.
        previewTable.getTableHeader().repaint();
    }

    protected void setColumnStatus(ColumnToIdentify col, String status, Icon icon) {
        JLabel icon_status_label = col.getIconStatusLabel();
        icon_status_label.setIcon(icon);
        icon_status_label.revalidate();
        icon_status_label.repaint();
        JPanel col_status_panel = col.getStatusPanel();
        col_status_panel.removeAll();
        col_status_panel.add(new JLabel(status, null, JLabel.LEFT));
        col_status_panel.revalidate();
        col_status_panel.repaint();
    }


    /** sets all columns identifiers to unassigned */
    public void clearColumnAssignments() {
        Iterator<String> col_id_str_it = colsToIdentify.keySet().iterator();
        while (col_id_str_it.hasNext()) {
            String col_id_str = col_id_str_it.next();
            ColumnToIdentify col = colsToIdentify.get(col_id_str);
            col.setAssignedIndex( -1);
            updateColumnStatus(col);
        }
    }

    /** assumes the column delimiters have been set, loads preview table; if first row number is not 1, then it sets the
     column header line to be to first row minus 1 */
    public void loadPreviewTable() {
        try {
            // These rules must match getFieldDelimiterString so that callers split lines the same
            // way the preview did.
            String delims = (String) delimCombo.getSelectedItem();
            if (delims == null || delims.trim().length() == 0 ||
                    delims.indexOf("tab") != -1)
                delims = "\t";
            // ISO-8859-1 maps every byte to a character, so decoding cannot fail on any file
            // content.
            BufferedReader is =  new BufferedReader(new InputStreamReader(new FileInputStream(srcFile), "ISO-8859-1"));
            // A value of 0 or less means the data start is unknown. In that case the header line
            // and the first data line number both come from FileUtilities.readColumnHeadersLine,
            // and the number it puts in the holder becomes lineNumberOfFirstRow.
            if (lineNumberOfFirstRow <= 0) {  //<- this should only happen at the first call after a new data file is loaded and we haven't started lookin at it
                //  skip lines before we get to the part we are interested in using the header line identification method
                int[] first_data_line_num_holder =  new int[1];
                colHdrsLine = FileUtilities.readColumnHeadersLine(is, delims, MAX_POSSIBLE_LINE_LENGTH, minDelimsExpectedInDataRow, null, first_data_line_num_holder);
                lineNumberOfFirstRow = first_data_line_num_holder[0];
            } else if (lineNumberOfFirstRow != 1) {  //advance to the column header line
                //  skip the lines before the column names line
                for (int rix = 0; rix < lineNumberOfFirstRow - 2; rix++) is.readLine();
                colHdrsLine = is.readLine();
            } else {
                //  case where start of data was set to the first line, so assume no column headers present
                colHdrsLine = null;
            }
            List<List<String>> rows =  new ArrayList<List<String>>();	//each successive List is a row of the data in the preview table, where each String represents a column value
            int max_col_ix =  -1;
            for (int ix = 0; ix < PREVIEW_LINES; ix++) {
                String line = is.readLine();
                if (line == null) break;
                List<String> row =  new ArrayList<String>();
                StringTokenizer tkr =  new StringTokenizer(line, delims, true);
                int cix = 0;
                while (tkr.hasMoreTokens()) {
                    String tok = tkr.nextToken();
                    // Each delimiter token advances the field index, and a value token is placed
                    // at the current index after padding with nulls. So empty fields stay empty
                    // and later fields keep their positions. For "a<tab><tab>c" the row becomes
                    // [a, null, c] and cix ends at 2. StringTokenizer treats every character of
                    // delims as a separate delimiter, so ",;" splits on either one.
                    if (tok.length() == 1 && delims.indexOf(tok.charAt(0)) != -1) cix++;
                    else {
                        while (row.size() < cix) row.add(null);
                        row.add(tok);
                    }
                }
                // cix counts delimiters, so max_col_ix is the largest delimiter count among
                // preview lines and the table gets max_col_ix + 1 columns. A line "a,b," gives cix
                // 2, so three columns. If the file has no lines after the header, this stays -1
                // and the table has zero columns.
                if (max_col_ix == -1 || cix > max_col_ix) max_col_ix = cix;
                rows.add(row);
            }
            is.close();

            //  create a TableModel for the Table to display our preview set of data rows
            String[] col_names =  new String[max_col_ix + 1];
            if (colHdrsLine == null) {
                for (int cix = 0; cix <= max_col_ix; cix++) col_names[cix] = String.valueOf(cix + 1);
            } else {
                StringTokenizer tkr =  new StringTokenizer(colHdrsLine, delims, true);
                int cix = 0, tix = 0;
                while (tkr.hasMoreTokens() && cix < col_names.length) {
                    String tok = tkr.nextToken();
                    if (tok.length() == 1 && delims.indexOf(tok.charAt(0)) != -1)
                        tix++;
                    else {
                        while (cix < tix) col_names[cix++] =  " ";
                        col_names[cix++] = tok;
                    }
                }
                // fileColNames is only written when a header line exists.
                fileColNames = (String[])col_names.clone();
            }
            // The closing "<etc>..." row is always appended, even when the file is shorter than
            // PREVIEW_LINES.
            Object[][] rows_array =  new Object[rows.size() + 1][max_col_ix + 1];  //add additional row showing the continuation "<etc>..."
            for (int ix = 0; ix < rows_array.length; ix++) {
                Object[] row =  new Object[max_col_ix + 1];
                rows_array[ix] = row;
                if (ix == rows_array.length - 1) for (int cix = 0; cix < row.length; cix++) row[cix] = "<etc>...";
                else {
                    int cix = 0;
                    for (Iterator it = rows.get(ix).iterator(); it.hasNext(); )
                        row[cix++] = it.next();
                }
            }
            DefaultTableModel tbl_model =  new DefaultTableModel(rows_array, col_names);
            previewTable.setModel(tbl_model);
            // Clicking a header selects the single view column under the pointer, because cell
            // selection here is column-only.
            previewTable.getTableHeader().addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    int view_cix = previewTable.getColumnModel().getColumnIndexAtX(me.getX());
                    previewTable.getColumnModel().getSelectionModel().setSelectionInterval(view_cix, view_cix);
                }
            });

            TableCellRenderer header_renderer = createHeaderRenderer();

            //  set column widths in the headers
            TableColumnModel column_model = previewTable.getColumnModel();
            final int MIN_ALLOWABLE_WIDTH = 20;
            // A column's width is its header text width, but at least 20, plus 20 padding. A
            // header needing 45 px gets 65, and one needing 10 px gets 40.
            for (int vcix = previewTable.getColumnCount() - 1; vcix >= 0; vcix--) {
                TableColumn tab_col = column_model.getColumn(vcix);
                tab_col.setHeaderRenderer(header_renderer);
                // Row -1 asks the renderer for the header cell only, to measure its preferred
                // size.
                Component header_comp = header_renderer.getTableCellRendererComponent(previewTable, tab_col.getHeaderValue(), false, false,  -1, vcix);
                int new_width = Math.max(header_comp.getPreferredSize().width, MIN_ALLOWABLE_WIDTH) + MIN_ALLOWABLE_WIDTH;  //try to make the col width the maximum of what's needed for heading text versus our minimum size
                tab_col.setPreferredWidth(new_width);
            }
            // The header renderer draws the selection border, so any change in column selection
            // has to repaint the header.
            column_model.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent lse) {
                    JTableHeader table_header = previewTable.getTableHeader();
                    if (table_header != null) table_header.repaint();
                }

            });
            previewTable.revalidate();

            return;
        } catch (Exception e) {
            System.err.println("In loadPreviewTable(): " + e);
            clearPreviewTable();
            return;
        }
    }

    protected void clearPreviewTable() {
        previewTable.setModel(new DefaultTableModel());
        clearColumnAssignments();
    }

    protected TableCellRenderer createHeaderRenderer() {
        //  override "getTableCellRendererComponent()" to set the background color depending on whether the view column is assigned or not
        DefaultTableCellRenderer header_renderer = new DefaultTableCellRenderer()  {				
        	
			private static final long serialVersionUID = 1L;

			Border selectedBorder =  new BevelBorder(BevelBorder.RAISED, Color.blue, Color.blue.darker());
            Border regularBorder = UIManager.getBorder("TableHeader.cellBorder");

            /** 
             * colors the header of assigned columns blue on yellow and gives the selected column a blue bevel border
             */
            public Component getTableCellRendererComponent(JTable table, Object value, boolean is_selected, boolean has_focus,  int row,  int view_cix) {
                // The index is checked against the column count first, because assignments can
                // point past the current columns after a reload.
                if (view_cix < previewTable.getColumnModel().getColumnCount() && previewColumnIsAssigned(view_cix)) {
                    setForeground(Color.blue);
                    setBackground(Color.yellow);
                } else {
                    setForeground(Color.black);
                    setBackground(Color.lightGray);
                }
                // The selected column gets the bevel border. Others use the look-and-feel's normal
                // header border.
                if (previewTable.getColumnModel().getSelectionModel().isSelectedIndex(view_cix))
                    setBorder(selectedBorder);
                else
                    setBorder(regularBorder);
                setText(value.toString());
                return this;
            }
        };
        //  other settings for the renderer
        header_renderer.setFont(previewTable.getTableHeader().getFont());
        header_renderer.setHorizontalAlignment(JLabel.CENTER);
        header_renderer.setDisabledIcon(null);
        return header_renderer;
    }

    public boolean previewColumnIsAssigned(int preview_table_cix) {
        Iterator<ColumnToIdentify> col_it = colsToIdentify.values().iterator();
        while (col_it.hasNext()) {
            ColumnToIdentify col = col_it.next();
            IntVector assigned_cixs = col.getAssignedIndexes();
            // assignedIndexes is created in the constructor and is only cleared or added to, never
            // set to null.
            if (assigned_cixs.contains(preview_table_cix)) return true;
        }
        return false;
    }




    //----------------------------------------------------------------------------------------------
    //  internal classes
    //


    /**
     * Used by programs that use the parent dialog containing a column-chooser to allow
     * the user to select the first data row.
     */
    class FirstDataRowChooserDialog extends JDialog
            implements ActionListener {
    	
		private static final long serialVersionUID = 1L;
		
		public static final String OK_CMD = "ok";
        public static final String CANCEL_CMD = "cancel";

        public FirstDataRowChooserDialog(JDialog dlg) {
            super(dlg, "Select Top Data Row");
            finishConstruction();
        }

        public FirstDataRowChooserDialog(Frame f) {
            super(f, "Select Top Data Row");
            finishConstruction();
        }

        protected void finishConstruction() {
            // The window close button does nothing. Only OK or Cancel restore column selection and
            // dispose the dialog.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            setLocationRelativeTo(FileColumnsChooserPanel.this);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(new JLabel("Select the first data row in the table, then click OK"), BorderLayout.CENTER);
            JPanel btn_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
            JButton ok_btn =  new JButton("OK");
            btn_pnl.add(ok_btn);
            ok_btn.setActionCommand(OK_CMD);
            ok_btn.addActionListener(this);
            JButton cancel_btn =  new JButton("Cancel");
            btn_pnl.add(cancel_btn);
            cancel_btn.setActionCommand(CANCEL_CMD);
            cancel_btn.addActionListener(this);
            getContentPane().add(btn_pnl, BorderLayout.SOUTH);
            pack();
        }

        public void actionPerformed(ActionEvent ae) {
            String cmd = ae.getActionCommand();
            // Compared by reference, so the command must be the same constant object that was set
            // on the button.
            if (cmd == OK_CMD) {
                previewTable.setColumnSelectionAllowed(true);
                previewTable.setRowSelectionAllowed(false);
                int sel_rix = previewTable.getSelectedRow();
                if (sel_rix != -1) {
                    //  updated start of data line number
                    if (lineNumberOfFirstRow <= 0) throw  new RuntimeException("lineNumberOfFirstRow <= 0 at approval of selected row as first data row");  //logic error but just in case
                    // This relies on lineNumberOfFirstRow having been set to 1 when the dialog
                    // opened. Picking table row 3 gives line 4, and the reload then reads line 3
                    // as the header.
                    lineNumberOfFirstRow += sel_rix;
                    loadPreviewTable();
                } else Toolkit.getDefaultToolkit().beep();
                dispose();
            } else if (cmd == CANCEL_CMD) {
                // Returning to 0 makes the reload detect the header and data start automatically
                // again, as it does for a new file.
                lineNumberOfFirstRow = 0;
                if (srcFile == null) clearPreviewTable();
                else loadPreviewTable();
                previewTable.setColumnSelectionAllowed(true);
                previewTable.setRowSelectionAllowed(false);
                dispose();
            }
        }
    }


    /**
     * Holds one id's assignment state and widgets. assignedIndexes holds the assigned file column
     * indexes, and assignedIndex is normally the first of them or -1.
     */
    static class ColumnToIdentify {
        String colId;
        boolean isRequired;
        boolean allowsMultipleSelections;
        String[] regexpsForAutoIdentification;	//list of regular expressions that might match the column, used when doing automatic column identification
        JComponent moreInfoEntryComponent;
        JLabel iconStatusLabel;		//shows an icon indicating assignment status (right arrow for unassigned, green-check for assigned)
        JPanel statusPanel;
        int assignedIndex;		//actual column index to assigned to this column, -1 if not assigned
        IntVector assignedIndexes;	//actual column indexes that could get used to form this column
        JButton assignmentButton;


        public ColumnToIdentify(String col_id_str, boolean is_required, boolean allows_multiple_selections, String[] regexps_for_autorecognition, JComponent more_info_entry_component, JPanel status_panel, JLabel icon_status_label, JButton assign_btn) {
            this.colId = col_id_str;
            this.isRequired = is_required;
            this.allowsMultipleSelections = allows_multiple_selections;
            this.regexpsForAutoIdentification = regexps_for_autorecognition;
            this.moreInfoEntryComponent = more_info_entry_component;
            this.statusPanel = status_panel;
            this.iconStatusLabel = icon_status_label;
            this.assignmentButton = assign_btn;
            this.assignedIndex = -1;
            this.assignedIndexes =  new IntVector();
        }

        public String getId() { return colId; }
        public boolean isRequired() { return isRequired; }
        public boolean allowsMultipleSelections() { return allowsMultipleSelections; }
        /** sets the single column index (or -1) assigned to this column; resets multiple column selection accordingly */
        public void setAssignedIndex(int ix) {
            assignedIndex = ix;
            assignedIndexes.clear();
            if (ix != -1) assignedIndexes.add(ix);
        }

        public void setAssignedIndexes(IntVector ixs) {
            assignedIndexes.clear();
            if (ixs != null) {
                for (int i = 0; i < ixs.size(); i++)
                    if (ixs.get(i) != -1) assignedIndexes.add(ixs.get(i));
                // assignedIndex takes the first entry exactly as given, even when it is -1. The
                // list keeps only entries other than -1. A singleton of -1 therefore leaves the
                // column unassigned.
                assignedIndex = ixs.size() > 0 ? ixs.get(0) : -1;
            } else assignedIndexes.clear();
        }

        public int getAssignedIndex() { return assignedIndex; }
        public IntVector getAssignedIndexes() { return assignedIndexes; }
        public JPanel getStatusPanel() { return statusPanel; }
        public JLabel getIconStatusLabel() { return iconStatusLabel; }
        public String[] getRegexpsForAutoIdentification() { return regexpsForAutoIdentification; }
        public JButton getAssignmentButton() { return assignmentButton; }
    }


    // For Testing
    public static void main (String [] args){

        //select a file to open
        JFileChooser file_dlg = new JFileChooser();
        if (file_dlg.showDialog(null,"Select Data File") == JFileChooser.APPROVE_OPTION){
            JFrame fr = new JFrame();
            File f = file_dlg.getSelectedFile();

            JComboBox genetype_combo =  new JComboBox(new String[] {"UNIGENE", "GENEBANK", "LOCUS"});
            JPanel gene_panel =  new JPanel(new FlowLayout());
            gene_panel.add( new JLabel("type"));
            gene_panel.add(genetype_combo);
            String[] gene_regexs = { ".*[gG]ene.*", ".*[bB][aA][nN][kK].*", ".*[lL]ocus.*"};

            String[] channel1_regexps = {".*[fF]532 [mM]edian.*"};
            String[] channel2_regexps = {".*[fF]635 [mM]edian.*"};


            FileColumnsChooserPanel cols_panel =  new FileColumnsChooserPanel( fr, false);

            cols_panel.addColumnForUserToIdentify("Coords Cols", true, true, null, null, null);
            cols_panel.addColumnForUserToIdentify("Gene", true, false, gene_regexs, null, gene_panel);

            // String.matches is exact and case-sensitive, so these hit only headers named exactly
            // "row" or "r".
            cols_panel.addColumnForUserToIdentify("Row", true, false, new String[] {"row", "r"}, null, null);
            cols_panel.addColumnForUserToIdentify("Column", true, false, null, null, null);
            cols_panel.addColumnForUserToIdentify("Channel 1", true, false, channel1_regexps, null, null);
            cols_panel.addColumnForUserToIdentify("Channel 2", false, false, channel2_regexps,  null, null);

            cols_panel.setFile(f);

            cols_panel.autoIdentifyColumns();


            fr.getContentPane().add(cols_panel);
            fr.setDefaultCloseOperation(fr.EXIT_ON_CLOSE);
            fr.pack();
            fr.setVisible(true);
        } else System.out.println("Dialog was not accepted");
    }




    /****************************************************************
     * various string arrays xpm's for icons
     ****************************************************************/
    public static final String Circle_1_xpm[] =
            {
                    "20 20 15 1",
                    "  c #000000",
                    ". c #323232",
                    "X c #505000",
                    "o c #737300",
                    "O c #515151",
                    "+ c #434343",
                    "@ c None",
                    "# c #969600",
                    "$ c #b9b900",
                    "% c #dcdc00",
                    "& c #fefe00",
                    "* c #ffff25",
                    "= c #ffff6b",
                    "- c #868686",
                    "; c #b4b4b4",
                    "@@@@@;;;-++-;;;@@@@@",
                    "@@@@;-O. XX .O-;@@@@",
                    "@@@;O o$%%%%$o O;@@@",
                    "@@;O %**====**% O;@@",
                    "@;O %*========*% O;@",
                    ";- %*=====X %==*% -;",
                    ";Oo*====#   %===*oO;",
                    ";.$*===    X====*$.;",
                    "- %====    X=====% -",
                    "+X%=====%  #=====%X+",
                    "+X%=====%  %=====%X+",
                    "- %=====#  ======% -",
                    ";.$*====X X=====*$.;",
                    ";Oo*====X #=====*oO;",
                    ";- %*===  %====*% -;",
                    "@;O %*========*% O;@",
                    "@@;O %*&====&*% O;@@",
                    "@@@;O o$%%%%$o O;@@@",
                    "@@@@;-O. XX .O-;@@@@",
                    "@@@@@;;;-++-;;;@@@@@"
            };

    public static final String Circle_2_xpm[] =
            {
                    "20 20 15 1",
                    "  c #000000",
                    ". c #323232",
                    "X c #505000",
                    "o c #737300",
                    "O c #515151",
                    "+ c #434343",
                    "@ c None",
                    "# c #969600",
                    "$ c #b9b900",
                    "% c #dcdc00",
                    "& c #fefe00",
                    "* c #ffff25",
                    "= c #ffff6b",
                    "- c #868686",
                    "; c #b4b4b4",
                    "@@@@@;;;-++-;;;@@@@@",
                    "@@@@;-O. XX .O-;@@@@",
                    "@@@;O o$%%%%$o O;@@@",
                    "@@;O %**====**% O;@@",
                    "@;O %=========*% O;@",
                    ";- %*==%X  X%==*% -;",
                    ";Oo*===X     ===*oO;",
                    ";.$*===  ##  ===*$.;",
                    "- %========  ====% -",
                    "+X%=======X #====%X+",
                    "+X%======X #=====%X+",
                    "- %=====  #======% -",
                    ";.$*==%  #%=====*$.;",
                    ";Oo*==X     ====*oO;",
                    ";- %*=      ===*% -;",
                    "@;O %=========*% O;@",
                    "@@;O %*&====&*% O;@@",
                    "@@@;O o$%%%%$o O;@@@",
                    "@@@@;-O. XX .O-;@@@@",
                    "@@@@@;;;-++-;;;@@@@@"
            };

    protected static String RIGHT_ARROW_XPM[] =
            {
                    "20 20 13 1",
                    "  c black",
                    ". c #626262",
                    "X c #007ab9",
                    "o c #0092dc",
                    "O c #25aaff",
                    "+ c #48b8ff",
                    "@ c #6bc6ff",
                    "# c #800000",
                    "$ c #b6b6b6",
                    "% c #8ed4ff",
                    "& c #b1e2ff",
                    "* c white",
                    "= c None",
                    "====================",
                    "====================",
                    "============$$======",
                    "===========$..$=====",
                    "==========$.  .$====",
                    "=$$$$$$$$$$. % .$===",
                    "$........... @% .$==",
                    ".            +@% .$=",
                    ". **&&%%%%%%%++@% .$",
                    ". &+++++++++++++@% .",
                    ". %+++++++++++++OX .",
                    ". OooooooooooO+OX .$",
                    ".            OOX .$=",
                    "$........... OX .$==",
                    "=$$$$$$$$$$. X .$===",
                    "==========$.  .$====",
                    "===========$..$=====",
                    "============$$======",
                    "====================",
                    "===================="
            };

    protected static String[] CHECK_XPM =
            {
                    "20 20 12 1",
                    "  c black",
                    ". c #007325",
                    "X c #325000",
                    "o c #505050",
                    "O c #626262",
                    "+ c #009631",
                    "@ c #00b900",
                    "# c #00dc49",
                    "$ c #25ff57",
                    "% c #800000",
                    "& c #868686",
                    "* c None",
                    "********************",
                    "********************",
                    "***************O o**",
                    "**************o + o*",
                    "*************o #@. o",
                    "************o #@++. ",
                    "*&o O******o #@++. O",
                    "&o $ o****o #@++. o*",
                    "o @@# o**o #@++. o**",
                    " .++@# oo #@++. o***",
                    "O .++@#XX#@++. o****",
                    "*o .++@##@++. o*****",
                    "**o .++@@++. o******",
                    "***o .++++. o*******",
                    "****o .++. o********",
                    "*****o .. o*********",
                    "******o  o**********",
                    "*******OO***********",
                    "********************",
                    "********************"
            };

    protected static String[] X_XPM =
            {
                    "14 13 15 1",
                    "       c None",
                    ".      c #B4B6B4",
                    "+      c #6A6D6A",
                    "@      c #FFFFFF",
                    "#      c #EEEAEE",
                    "$      c #E6E6E6",
                    "%      c #000000",
                    "&      c #DEDEDE",
                    "*      c #DEDADE",
                    "=      c #D5D6D5",
                    "-      c #CDCECD",
                    ";      c #CDCACD",
                    ">      c #C5C2C5",
                    ",      c #BDBEBD",
                    "'      c #BDBABD",
                    ".+++++++++++++",
                    ".+@@@@@@@@@@@.",
                    ".+@##########.",
                    ".+@$$%$$$$%$$.",
                    ".+@&%%%&&%%%&.",
                    ".+@**%%%%%%**.",
                    ".+@===%%%%===.",
                    ".+@---%%%%---.",
                    ".+@;;%%%%%%;;.",
                    ".+@>%%%>>%%%>.",
                    ".+@,,%,,,,%,,.",
                    ".+@''''''''''.",
                    ".+............",
            };

    protected static String[] DOWN_XPM =
            {
                    "32 32 3 1",
                    ". c None",
                    "# c #000000",
                    "a c #ff0000",
                    "................................",
                    "................................",
                    "................................",
                    "...........##########...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    "...........#aaaaaaaa#...........",
                    ".....####..#aaaaaaaa#..####.....",
                    ".....#aaa#.#aaaaaaaa#.#aaa#.....",
                    ".....##aaa##aaaaaaaa##aaa##.....",
                    "......##aaaaaaaaaaaaaaaaa#......",
                    ".......##aaaaaaaaaaaaaa##.......",
                    "........##aaaaaaaaaaaa##........",
                    ".........##aaaaaaaaaa##.........",
                    "..........##aaaaaaaa##..........",
                    "...........##aaaaaa##...........",
                    "............##aaaa##............",
                    ".............##aa##.............",
                    "..............####..............",
                    "................................"
            };
}
