/*
 * Lets a user assign each column of a delimited text file to at most one of a fixed set of named
 * groups, shown as a table with one row per file column and one checkbox column per group. File
 * column names come either straight from the caller or from reading a file: the delimiter is
 * guessed, the header line is located and split into names. The panel keeps a row-to-file-column
 * index map, so rows can be hidden while callers still get results as file column indexes. Hidden
 * rows that were in a group are remembered under that group, and getFileColumnIndexesForGroup
 * merges them back into its result. Name patterns registered beforehand pre-check groups every
 * time the rows are rebuilt.
 */
package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class FileColumnGroupsChooserPanel extends JPanel implements ActionListener {

	/**
	 * Thrown inside setFileColumnNamesWithFile when no header line is read, and caught there like
	 * any other read failure.
	 */
	static class NoColumnHeadersLineFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public NoColumnHeadersLineFoundException() {
			super("No column headers line found in file.");
		}
	}

	/**
	 * Model column 0 holds the element (file column) name and model column k (k ≥ 1) is group
	 * colGrpNames[k-1], so the column count follows colGrpNames as groups are added.
	 */
	class ElementsVsGrpsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		List<String> elNames;
		/**
		 * Holds -1 for "no group"; it is null only when there are no elements, in which case no
		 * row index can reach it.
		 */
		int[] elAssignedGrpIxs; // index into colGrpNames.
		List<ChangeListener> changeListeners;

		public ElementsVsGrpsTableModel() {
			changeListeners = new ArrayList<ChangeListener>(1);
			setElementNames(new ArrayList<String>());
		}

		/**
		 * Replacing the names resets every row to no group, so callers that rebuild rows lose
		 * earlier checks unless something such as the auto patterns sets them again.
		 */
		public void setElementNames(List<String> el_names) {
			this.elNames = (el_names != null ? el_names : new ArrayList<String>());
			if (elNames.size() > 0) {
				elAssignedGrpIxs = new int[elNames.size()];
				Arrays.fill(elAssignedGrpIxs, -1);
			} else {
				elAssignedGrpIxs = null;
			}
			fireTableDataChanged();
		}

		public List<String> getElementNames() {
			// Returns a copy so callers cannot change the model's rows; elNames is never left
			// null, so the result is never null either.
			return (elNames != null ? new ArrayList<String>(elNames) : null);
		}

		public void addChangeListener(ChangeListener cl) {
			changeListeners.add(cl);
		}

		/**
		 * Notifies the listeners added through the panel's addChangeListener after every cell
		 * write, including writes made by the auto-classification patterns.
		 */
		protected void fireStateChanged() {
			ChangeEvent ce = new ChangeEvent(this);
			for (Iterator it = changeListeners.iterator(); it.hasNext();) {
				ChangeListener cl = (ChangeListener) it.next();
				cl.stateChanged(ce);
			}
		}

		public int getRowCount() {
			return elNames.size();
		}

		public int getColumnCount() {
			return colGrpNames.size() + 1;
		}

		public String getColumnName(int cix) {
			return (cix == 0 ? "-" : (String) colGrpNames.get(cix - 1));
		}

		// each element belongs to at most one group.
		// The group is stored as a group index per element,
		// and shown as a Boolean in each group column.
		public Object getValueAt(int rix, int cix) {
			Object ret = elNames.get(rix);

			if (cix != 0) {
				int cell_grp_ix = cix - 1;
				int assigned_el_grp_ix = elAssignedGrpIxs[rix];
				ret = (assigned_el_grp_ix == cell_grp_ix ? Boolean.TRUE : Boolean.FALSE);
			}

			return ret;
		}

		public boolean isCellEditable(int rix, int cix) {
			boolean ret;
			if (cix != 0)
				ret = true;
			else
				ret = false;
			return ret;
		}

		/**
		 * Checking a cell moves the row to that group, so the box the row had before shows
		 * unchecked on the next paint. Unchecking clears the row only if it is the checked group:
		 * with row 3 in group index 1, unchecking model column 1 (group 0) changes nothing, while
		 * unchecking model column 2 sets it to -1.
		 */
		public void setValueAt(Object val, int rix, int cix) {
			int cell_grp_ix = cix - 1;
			// see comment above getValueAt:
			if (val != null && val.equals(Boolean.TRUE))
				elAssignedGrpIxs[rix] = cell_grp_ix;
			else {
				int el_assigned_grp_ix = elAssignedGrpIxs[rix];
				if (el_assigned_grp_ix == cell_grp_ix)
					elAssignedGrpIxs[rix] = -1;
			}
			fireTableRowsUpdated(rix, rix);
			fireStateChanged();
		}

		/**
		 * Returns null for an unassigned row, otherwise the group name looked up from the stored
		 * index.
		 */
		public String getGroupForRow(int rix) {
			String ret = null;
			if (elAssignedGrpIxs[rix] != -1)
				ret = (String) colGrpNames.get(elAssignedGrpIxs[rix]);
			return ret;
		}

		public Class<?> getColumnClass(int cix) {
			return (cix == 0 ? String.class : Boolean.class);
		}
	}

	/**
	 * Start folder for the next Browse dialog; updated to the parent of each approved file.
	 */
	File last_user_path = null;

	// this may be a dialog or a frame depending on
	// which object was passed to the constructor.
	// Both ownerDialog and ownerFrame dialog variables
	// will never be both non-null at the same time.
	Dialog ownerDialog;
	Frame ownerFrame;

	/**
	 * Zero until a delimiter is passed in, guessed from a file, or set with setDelimiter.
	 */
	char delimChar = (char) 0;

	/**
	 * Order matters: position i is model column i+1 and is the value stored in elAssignedGrpIxs,
	 * so names are only appended (addGroup), never reordered.
	 */
	List<String> colGrpNames;

	// names of file columns.
	List<String> fileColNames;

	// in case row ordering in jtable changes,
	// this stores the index of the file column
	// for the specified table row index.
	IntVector fileCixForTableRix;

	// icon for particular file columns,
	// specified by index into fileColNames vector
	Icon[] iconForFileCix;

	// Map of pattern
	// to group name that should be pre-filled for columns with names
	// that matched that pattern
	Map<Pattern, String> colNamePatternToAutoGroupName;

	// stores any file columns that are "hidden" from user
	// These are stored according the group they are normally associated with,
	// grp name to int vector of hidden file col ixs.
	Map<String, IntVector> groupToHiddenFileColumnMembers;

	// if given a file, this will attempt to infer the column names line
	// by looking for the line with a certain number of delimiters
	// specified by the minDelimsExpectedInDataRow member.
	// if lineNumberOfColHdrs = 0, then line number not yet found.
	int minDelimsExpectedInDataRow;
	/**
	 * Used to find the header line in the file; passed as the expected delimiter count to
	 * FileUtilities.readColumnHeadersLine.
	 */
	int lineNumberOfColHdrs; // first line = 1

	// group columns removed from the table view
	List<TableColumn> hiddenGroupTableColumns;

	JTable colsVsGrpsTable;
	JScrollPane tableScroller;
	/**
	 * When non-null, shows the path the user picked, which for a spreadsheet is the chosen file,
	 * not the temporary text copy that is parsed.
	 */
	JTextField filePathText; // is null if browsing disabled
	File srcFile;

	protected static final String USER_HELP_PARSE_FILE_CMD = "user-assisted file parse";
	protected static final String CHOOSE_FILE_CMD = "choose file";

	protected static final int DEFAULT_MIN_DELIMS_EXPECTED_IN_DATA_ROW = 2;
	protected static final int MAX_POSSIBLE_LINE_LENGTH = 4096;

	/**
	 * The owner may be a Dialog, a Frame or null, and null ends up as a null ownerFrame; any other
	 * object raises IllegalArgumentException before any component is built.
	 */
	public FileColumnGroupsChooserPanel(Object dlg_or_frame, List<String> col_grp_names, boolean show_file_browser) {

		if (dlg_or_frame instanceof Dialog)
			this.ownerDialog = (Dialog) dlg_or_frame;
		else if (dlg_or_frame == null || dlg_or_frame instanceof Frame)
			this.ownerFrame = (Frame) dlg_or_frame;
		else
			throw new IllegalArgumentException("Expected dialog or frame");

		this.setLayout(new BorderLayout());

		this.colGrpNames = new ArrayList<String>(col_grp_names);

		minDelimsExpectedInDataRow = DEFAULT_MIN_DELIMS_EXPECTED_IN_DATA_ROW;
		lineNumberOfColHdrs = 0;

		colNamePatternToAutoGroupName = new HashMap<Pattern, String>();
		groupToHiddenFileColumnMembers = new HashMap<String, IntVector>();
		hiddenGroupTableColumns = new ArrayList<TableColumn>();

		colsVsGrpsTable = new JTable(new ElementsVsGrpsTableModel()) {
			// Renderers are shared between cells, so an icon set for a name cell must be cleared
			// for every other cell that reuses the same label, or it would show up there too.
			public Component prepareRenderer(TableCellRenderer renderer, int rix, int table_cix) {
				Component rcomp = super.prepareRenderer(renderer, rix, table_cix);
				if (rcomp instanceof JLabel) {

					// set icon corresponding to file column
					if (table_cix == 0 && iconForFileCix != null && fileCixForTableRix != null) {
						// Rows map through fileCixForTableRix because iconForFileCix is indexed by
						// file column, not by row; after hiding, row 0 may be file column 2.
						int fcix = fileCixForTableRix.get(rix);
						((JLabel) rcomp).setIcon(iconForFileCix[fcix]);
					}
					// clear column cell icons
					else
						((JLabel) rcomp).setIcon(null);
				}
				return rcomp;
			}
		};
		colsVsGrpsTable.setCellSelectionEnabled(true);
		colsVsGrpsTable.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		colsVsGrpsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tableScroller = new JScrollPane(colsVsGrpsTable);
		tableScroller.setMinimumSize(new Dimension(200, 50));

		this.add(tableScroller, BorderLayout.CENTER);

		if (show_file_browser) {
			filePathText = new JTextField(20);
			JButton choose_file_btn = new JButton("Browse");
			choose_file_btn.setActionCommand(CHOOSE_FILE_CMD);
			choose_file_btn.addActionListener(this);

			JPanel file_choice_panel = new JPanel(new FlowLayout()); // default is centered
			file_choice_panel.add(new JLabel("Choose file:", null, SwingConstants.LEFT));
			file_choice_panel.add(filePathText);
			file_choice_panel.add(choose_file_btn);

			this.add(file_choice_panel, BorderLayout.NORTH);
		}
	}

	// use this constructor if the column names of the file are already known.
	public FileColumnGroupsChooserPanel(Object dlg_or_frame, List<String> col_group_names, List<String> col_names,
			File src_file_might_not_exist, int col_hdrs_line_num, char delim, boolean show_file_browser) {

		// The file is only recorded, never opened, so it may be absent; the header line number and
		// delimiter are taken as given.
		this(dlg_or_frame, col_group_names, show_file_browser);

		if (col_names == null)
			throw new IllegalArgumentException("Column names required in this constructor");

		srcFile = src_file_might_not_exist;
		lineNumberOfColHdrs = col_hdrs_line_num;
		delimChar = delim;
		setFileColumnNames(col_names);
	}

	/**
	 * Resets the row map to identity (row i shows file column i) and drops the hidden-column
	 * memory and icons, since both refer to the previous set of file columns. Passing null empties
	 * the table and leaves the row map null.
	 */
	protected void setFileColumnNames(List<String> file_col_names) {
		fileColNames = (file_col_names != null ? new ArrayList<String>(file_col_names) : null);
		if (fileColNames != null) {
			fileCixForTableRix = new IntVector(fileColNames.size());
			for (int i = 0; i < file_col_names.size(); i++)
				fileCixForTableRix.add(i);
		} else
			fileCixForTableRix = null;
		groupToHiddenFileColumnMembers.clear();
		iconForFileCix = null;
		setTableRows(fileColNames);
	}

	/**
	 * Any failure while reading, including a missing header line, is printed and leaves the panel
	 * with no file columns rather than propagating.
	 */
	public void setFileColumnNamesWithFile(File f) {
		srcFile = f;
		// Cleared before guessing so the header line is searched for again in the new file rather
		// than reused from an earlier one.
		lineNumberOfColHdrs = 0;

		if (srcFile == null)
			setFileColumnNames(null);
		else {
			try {
				delimChar = guessDelim();
				String delim = String.valueOf(delimChar);

				BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile), "ISO-8859-1"));

				String col_hdrs_line;
				if (lineNumberOfColHdrs > 0) {
					for (int rix = 0; rix < lineNumberOfColHdrs - 1; rix++)
						is.readLine();
					col_hdrs_line = is.readLine();
				} else {
					// The one-element array receives the header line number found by the utility.
					int[] hdr_line_num_holder = new int[1];
					int[] first_data_line_num_holder = null;
					col_hdrs_line = FileUtilities.readColumnHeadersLine(is, delim, MAX_POSSIBLE_LINE_LENGTH,
							minDelimsExpectedInDataRow, false, hdr_line_num_holder, first_data_line_num_holder);
					lineNumberOfColHdrs = hdr_line_num_holder[0];
				}

				List<String> file_col_names = new ArrayList<String>();
				if (col_hdrs_line != null) {
					// Delimiters are returned as tokens so empty fields can be counted. For "a||b"
					// with '|', the tokens are a, |, |, b: a is added, two delimiters are counted,
					// then before b one "<blank>" is inserted, giving [a, <blank>, b]. A leading
					// delimiter yields a leading "<blank>"; trailing delimiters add nothing.
					StringTokenizer tkr = new StringTokenizer(col_hdrs_line, delim, true);
					int next_cix = 0;
					int delim_count = 0;
					while (tkr.hasMoreTokens()) {
						String tok = tkr.nextToken();
						if (tok.length() == 1 && delim.indexOf(tok.charAt(0)) != -1)
							delim_count++;
						else {
							// empty fields between consecutive delimiters
							while (next_cix < delim_count) {
								file_col_names.add("<blank>");
								next_cix++;
							}
							file_col_names.add(tok);
							next_cix++;
						}
					}
					setFileColumnNames(file_col_names);
				} else
					throw new NoColumnHeadersLineFoundException();
			} catch (Exception e) {
				System.err.println("In setFileColumnNamesWithFile(): " + e);
				setFileColumnNames(null);
			}
		}
	}

	// sets only the rows of the table, NOT the fileColNames or fileCixForTableRix members.
	protected void setTableRows(List<String> file_col_names) {
		// Auto patterns run after the names are set because setElementNames has just cleared every
		// group assignment.
		ElementsVsGrpsTableModel mod = (ElementsVsGrpsTableModel) colsVsGrpsTable.getModel();
		if (file_col_names != null)
			mod.setElementNames(file_col_names);
		else
			mod.setElementNames(new ArrayList<String>());
		applyAutoClassificationPatterns();
		expandColNamesColumnToFitContents();
		colsVsGrpsTable.revalidate();
	}

	/**
	 * Measures each name through the cell renderer the table would use, so the width includes font
	 * and icon. The column is never narrower than 100 pixels, plus 5 for padding.
	 */
	protected void expandColNamesColumnToFitContents() {
		int mod_cix = 0;
		int col_name_vcix = colsVsGrpsTable.convertColumnIndexToView(mod_cix);

		int cur_max = 100;
		for (int rix = 0; rix < colsVsGrpsTable.getRowCount(); rix++) {
			Object val = colsVsGrpsTable.getModel().getValueAt(rix, mod_cix);
			Component renderer_comp = colsVsGrpsTable.getCellRenderer(rix, col_name_vcix).getTableCellRendererComponent(
					colsVsGrpsTable, val, false, false, rix, col_name_vcix);
			int pref_width = renderer_comp.getPreferredSize().width;
			if (pref_width > cur_max)
				cur_max = pref_width;
		}
		TableColumnModel col_mod = colsVsGrpsTable.getColumnModel();
		TableColumn tab_col = col_mod.getColumn(col_name_vcix);
		tab_col.setPreferredWidth(cur_max + 5);
	}

	/**
	 * Looks up the name column by its view position, so this still finds it if columns were
	 * reordered.
	 */
	public void setHeaderValueForFileColumnNames(String file_col_names_hdr_val) {
		int mod_cix = 0;
		int col_name_vcix = colsVsGrpsTable.convertColumnIndexToView(mod_cix);
		TableColumnModel col_mod = colsVsGrpsTable.getColumnModel();
		TableColumn tab_col = col_mod.getColumn(col_name_vcix);
		tab_col.setHeaderValue(file_col_names_hdr_val);
	}

	// returns the names of the file columns currently shown in the table
	public List getVisibleFileColumnNames() {
		return ((ElementsVsGrpsTableModel) colsVsGrpsTable.getModel()).getElementNames();
	}

	public List<String> getFileColumnNames() {
		return (fileColNames != null ? new ArrayList<String>(fileColNames) : null);
	}

	// returns the file column indexes of the selected table rows.
	public int[] getSelectedFileColumnIndexes() {
		// Each selected row is mapped through fileCixForTableRix, so results stay file column
		// indexes after rows are hidden.
		int[] sel_rixs = colsVsGrpsTable.getSelectedRows();
		int[] sel_fcixs = new int[sel_rixs.length];
		for (int i = 0; i < sel_rixs.length; i++)
			sel_fcixs[i] = fileCixForTableRix.get(sel_rixs[i]);
		return sel_fcixs;
	}

	/**
	 * The array is created on first use with one slot per file column, and setFileColumnNames
	 * discards it.
	 */
	public void setIconForFileColumn(int fcix, Icon icon) {
		if (iconForFileCix == null)
			iconForFileCix = new Icon[fileColNames.size()];
		iconForFileCix[fcix] = icon;
		colsVsGrpsTable.repaint();
	}

	// "removes" these columns from being viewed
	public void hideFileColumns(IntVector fcixs_to_hide) {
		// Rebuilds the row map from only the kept rows, in their current order, and stores each
		// hidden row's group, if any, so getFileColumnIndexesForGroup can still report it. Hiding
		// accumulates across calls until setFileColumnNames is called again.
		if (fileColNames == null)
			throw new RuntimeException("removeFileColumns() called when file column names have not yet been set");

		IntVector new_fcix_for_trix = new IntVector();
		List<String> remaining_col_names = new ArrayList<String>();
		for (int old_rix = 0; old_rix < fileCixForTableRix.size(); old_rix++) {
			int fcix = fileCixForTableRix.get(old_rix);
			if (!fcixs_to_hide.contains(fcix)) {
				new_fcix_for_trix.add(fcix);
				remaining_col_names.add(fileColNames.get(fcix));
			}
			// if we are hiding it and it belongs to a group,
			// remember the file col index under that group.
			else {
				String grp = ((ElementsVsGrpsTableModel) colsVsGrpsTable.getModel()).getGroupForRow(old_rix);
				if (grp != null) {
					IntVector hidden_cixs_in_grp = (IntVector) groupToHiddenFileColumnMembers.get(grp);
					if (hidden_cixs_in_grp == null)
						groupToHiddenFileColumnMembers.put(grp, hidden_cixs_in_grp = new IntVector());
					hidden_cixs_in_grp.add(fcix);
				}
			}
		}

		// Must be replaced before setTableRows, because applyAutoClassificationPatterns inside it
		// reads names through this map.
		fileCixForTableRix = new_fcix_for_trix;

		setTableRows(remaining_col_names);
	}

	/**
	 * Returns null for an unknown group name. Visible rows are scanned from last to first, so
	 * their indexes come out in reverse row order, followed by hidden members in the order they
	 * were hidden.
	 */
	public IntVector getFileColumnIndexesForGroup(String grp) {
		IntVector file_col_ixs = null;
		int grp_ix = colGrpNames.indexOf(grp);
		if (grp_ix != -1) {
			file_col_ixs = new IntVector();

			ElementsVsGrpsTableModel mod = (ElementsVsGrpsTableModel) colsVsGrpsTable.getModel();
			for (int rix = mod.getRowCount() - 1; rix >= 0; rix--) {
				if (mod.getValueAt(rix, grp_ix + 1).equals(Boolean.TRUE))
					file_col_ixs.add(fileCixForTableRix.get(rix));
			}

			// add the hidden file column choices
			// kluge: merged into and returned with visible file columns
			IntVector hidden_cixs_in_grp = (IntVector) groupToHiddenFileColumnMembers.get(grp);
			if (hidden_cixs_in_grp != null)
				file_col_ixs.addAll(hidden_cixs_in_grp);
		}
		return file_col_ixs;
	}

	// "removes" this column from view (maintains way to add back in.)
	public void hideGroup(String grp) {
		// Only the view column is removed and kept in hiddenGroupTableColumns; the model still has
		// the group, so assignments and getFileColumnIndexesForGroup are unaffected.
		for (int vcix = 0; vcix < colsVsGrpsTable.getColumnCount(); vcix++) {
			if (colsVsGrpsTable.getColumnName(vcix).equals(grp)) {
				TableColumn tab_col = colsVsGrpsTable.getColumnModel().getColumn(vcix);
				hiddenGroupTableColumns.add(tab_col);
				colsVsGrpsTable.getColumnModel().removeColumn(tab_col);
			}
		}
	}

	public void addGroup(String grp) {
		colGrpNames.add(grp);
		// After appending, the model has colGrpNames.size() + 1 columns, so the new group is the
		// last model index; with 3 groups becoming 4, that index is 4. JTable.addColumn fills in
		// the header from the model's column name.
		int new_mcix = colsVsGrpsTable.getModel().getColumnCount() - 1;
		TableColumn new_grp_col = new TableColumn(new_mcix);
		colsVsGrpsTable.addColumn(new_grp_col);
		colsVsGrpsTable.revalidate();
		colsVsGrpsTable.repaint();
	}

	/**
	 * Registering a pattern does not classify rows by itself; it takes effect the next time
	 * setTableRows runs.
	 */
	public void setColumnAutoClassificationPattern(Pattern col_name_pattern, String grp) {
		colNamePatternToAutoGroupName.put(col_name_pattern, grp);
	}

	/**
	 * Each matching row is checked for the pattern's group, and names that are not a current group
	 * are skipped. A name matching several patterns ends in whichever group the HashMap yields
	 * last, so the outcome can differ between runs. matches() requires the whole name to fit the
	 * pattern.
	 */
	public void applyAutoClassificationPatterns() {
		ElementsVsGrpsTableModel mod = (ElementsVsGrpsTableModel) colsVsGrpsTable.getModel();
		for (Iterator pattern_it = colNamePatternToAutoGroupName.keySet().iterator(); pattern_it.hasNext();) {
			Pattern col_name_pat = (Pattern) pattern_it.next();
			for (int rix = mod.getRowCount() - 1; rix >= 0; rix--) {
				String col_name = (String) fileColNames.get(fileCixForTableRix.get(rix));
				if (col_name_pat.matcher(col_name).matches()) {
					String grp = (String) colNamePatternToAutoGroupName.get(col_name_pat);
					int grp_ix = colGrpNames.indexOf(grp);
					if (grp_ix != -1)
						mod.setValueAt(Boolean.TRUE, rix, grp_ix + 1);
				}
			}
		}
	}

	/**
	 * Writes go through JTable.setValueAt, which converts the view column to the model column.
	 * vcix ≥ 1 leaves out the name column when it sits at view position 0.
	 */
	public void checkSelectedCells(boolean check) {
		int vcix = colsVsGrpsTable.getSelectedColumn();
		int[] rixs = colsVsGrpsTable.getSelectedRows();
		if (vcix >= 1 && rixs != null) {
			for (int rix : rixs)
				colsVsGrpsTable.setValueAt(Boolean.valueOf(check), rix, vcix);
		}
	}

	public void toggleSelectedCells() {
		int vcix = colsVsGrpsTable.getSelectedColumn();
		int[] rixs = colsVsGrpsTable.getSelectedRows();
		if (vcix >= 1 && rixs != null) {
			for (int rix : rixs) {
				// Group cells always hold a Boolean, so the unboxing here cannot meet a null.
				Boolean val = (Boolean) colsVsGrpsTable.getValueAt(rix, vcix);
				colsVsGrpsTable.setValueAt(Boolean.valueOf(!val.booleanValue()), rix, vcix);
			}
		}
	}

	public void setDelimiter(char delim) {
		delimChar = delim;
	}

	public File getFile() {
		return srcFile;
	}

	public char getDelimiter() {
		return delimChar;
	}

	public int getColumnHeadersLineNumber() {
		return lineNumberOfColHdrs;
	}

	public JScrollPane getTableScrollPane() {
		return tableScroller;
	}

	public void addChangeListener(javax.swing.event.ChangeListener cl) {
		ElementsVsGrpsTableModel mod = (ElementsVsGrpsTableModel) colsVsGrpsTable.getModel();
		mod.addChangeListener(cl);
	}

	/**
	 * The Browse button carries the CHOOSE_FILE_CMD constant itself, so the reference comparison
	 * matches it.
	 */
	public void actionPerformed(ActionEvent ae) {

		String acmd = ae.getActionCommand();
		if (acmd != null) {
			if (acmd == USER_HELP_PARSE_FILE_CMD) {
				if (srcFile == null) {
					Toolkit.getDefaultToolkit().beep();
				}
			} else if (acmd == CHOOSE_FILE_CMD) {
				JFileChooser file_dlg = new JFileChooser(last_user_path);
				if (file_dlg.showOpenDialog(JOptionPane.getFrameForComponent(this)) == JFileChooser.APPROVE_OPTION) {
					try {
						File sel_file = file_dlg.getSelectedFile();
						last_user_path = sel_file.getParentFile();
						// test to see if a excel file was selected.
						String sel_file_name = sel_file.getName().toLowerCase();
						File text_file;
						// Spreadsheets are first copied to a tab-delimited temporary text file,
						// and the delimiter is then guessed from that copy like any other text
						// file.
						if (sel_file_name.endsWith(".xls") || sel_file_name.endsWith(".xlsx"))
							text_file = FileUtilities.tempTextFileFromExcelFile(sel_file, '\t', true);
						else
							text_file = sel_file;

						setFileColumnNamesWithFile(text_file);
						filePathText.setText(sel_file.getPath());
					} catch (FileFormatException ifex) {
						// Format problems are shown to the user; any other error is printed and
						// the panel is reset to no file columns.
						JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), ifex.getMessage());
					} catch (Exception e) {
						System.err.println(e);
						try {
							setFileColumnNamesWithFile(null);
						} catch (Exception e2) {
						}
					}
				}
			}
		}
	}

	/**
	 * Unbounded so that layouts which honour the maximum size can stretch the panel to fill the
	 * space it is given.
	 */
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	// guesses delim by counting '|', '~' and tab characters
	// in the first 200 lines.
	protected char guessDelim() throws IOException {
		// Counts candidate characters in at most the first 200 lines. Ties favour '|' and then
		// '~', so a file with none of the three gives '|'. With 0 bars, 4 tildes and 9 tabs,
		// bar_count fails the first test and 4 ≥ 9 fails, giving tab.
		BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile), "ISO-8859-1"));

		int line_count = 0;
		int lines_to_read = 200;
		int bar_count = 0;
		int tilde_count = 0;
		int tab_count = 0;
		String line;
		while ((line = is.readLine()) != null && line_count++ < lines_to_read) {
			for (int ix = line.length() - 1; ix >= 0; ix--) {
				char ch = line.charAt(ix);
				if (ch == '|')
					bar_count++;
				else if (ch == '~')
					tilde_count++;
				else if (ch == '\t')
					tab_count++;
			}
		}
		char delim;
		if (bar_count >= Math.max(tilde_count, tab_count))
			delim = '|';
		else if (tilde_count >= tab_count)
			delim = '~';
		else
			delim = '\t';
		return delim;
	}

	/**
	 * Demo: ".ID." matches all of "GID1", so once hideFileColumns rebuilds the rows, the pattern
	 * checks that row under the hidden "Gene ID" group.
	 */
	public static void main(String[] args) throws Exception {

		JFrame fr = new JFrame();
		List<String> grp_names = Arrays.asList(new String[] { "Grp 1", "Grp 2", "Gene ID" });
		FileColumnGroupsChooserPanel grps_panel = new FileColumnGroupsChooserPanel(fr, grp_names, true);
		grps_panel.setFileColumnNames(Arrays.asList(new String[] { "GID1", "Ctrl 1", "Ctrl 2", "Treated 1" }));
		grps_panel.setColumnAutoClassificationPattern(Pattern.compile(".ID."), "Gene ID");
		grps_panel.hideGroup("Gene ID");
		grps_panel.hideFileColumns(grps_panel.getFileColumnIndexesForGroup("Gene ID"));

		fr.getContentPane().add(grps_panel);
		fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		fr.pack();
		fr.setVisible(true);
	}
}
