/*
 * Builds a Swing window with a "Diagram" tab holding a VennDiagramPanel and a "DataInput" tab
 * where up to three ID sets, A, B and C, are loaded into preview tables from tab-delimited text or
 * Excel files, or from pasted ID lists. The user picks one column per table. "Draw Venn" then
 * reads that column's non-blank values, split at ';', into sets, hands them to the panel with each
 * table's name as the label, and switches to the diagram tab. After a draw, the panel's popup
 * gains entries that either list the highlighted region's IDs in an "ID View" tab or select the
 * matching rows in the preview tables. The column indices captured at draw time are the ones the
 * later data view searches. The static fileBrowsingDir is shared by every instance's file dialogs.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import NCTR.util.FileUtilities;
import NCTR.util.swing.UserPostIDPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * VennDiagram
 * This class is the controller of the Venn diagram panel, its data input tab and its menu/buttons.
 */
public class VennDiagram implements ActionListener {

	// panel
	VennDiagramPanel vennPanel;
	/**
	 * Sits above the Venn panel in the Diagram tab; nothing is added to it here, and callers reach
	 * it through getNorthVennPanel.
	 */
	JPanel northPanel;
	/**
	 * Host window set by each constructor before doConstruction runs; it is also the parent of
	 * every dialog shown here.
	 */
	Component vennFrame;
	JTabbedPane vennTabbedPane;
	JPanel inputPanel;
	/**
	 * Empty left-aligned panel appended to the end of each set's input row and exposed through its
	 * getter.
	 */
	JPanel aPanel;
	JPanel bPanel;
	JPanel cPanel;

	// Label
	JLabel inputALabel;
	JLabel inputBLabel;
	JLabel inputCLabel;

	// Jtable
	JTable aTable;
	JTable bTable;
	JTable cTable;
	/**
	 * Shows the loaded file's name; the paste handler reuses any non-empty text here as the table
	 * name.
	 */
	JTextField a_tf;
	JTextField b_tf;
	JTextField c_tf;

	// JScrollPane
	JScrollPane aScroller;
	JScrollPane bScroller;
	JScrollPane cScroller;

	/**
	 * Text file actually read for the preview; for Excel input it is the converted temporary text
	 * file, not the file the user picked.
	 */
	File aFile;
	File bFile;
	File cFile;

	/**
	 * View column indices recorded when Draw Venn is pressed; the data view searches these columns
	 * later.
	 */
	int aTableSelColIndex;
	int bTableSelColIndex;
	int cTableSelColIndex;


	// other JComponent
	JButton drawButton;

	// Variable
	boolean ignoreCase = false;
	/**
	 * Static, so all instances share it; doConstruction resets it to the file separator, and each
	 * chosen file's parent directory replaces it.
	 */
	static String fileBrowsingDir;

	// for the action command to process the Venn panel
	public static final String MATCH_ID_VENN_CMD = "By CommonID";
	public static final String CLEAR_INPUT_CMD = "clear input";
	final static String A_INPUT_CMD = "input a table";
	final static String B_INPUT_CMD = "input b table";
	final static String C_INPUT_CMD = "input c table";
	/**
	 * Tab titles are used both when tabs are added and when they are found again with indexOfTab,
	 * so the two uses stay in step.
	 */
	final static String TAB_TITLE_DIAGRAM = "Diagram";
	final static String TAB_TITLE_DATAINPUT = "DataInput";
	final static String TAB_TITLE_IDVIEW = "ID View";
	public static final String DATA_VIEW_CMD = "view data";
	public static final String ID_VIEW_CMD = "view id";
	protected static final int PREVIEW_LINES = 250;
	/**
	 * Passed to FileUtilities.readColumnHeadersLine as its line-length limit when the preview
	 * file's header is read.
	 */
	protected static final int MAX_POSSIBLE_LINE_LENGTH = 4096;

	/**
	 * Hosts the tabs in an internal frame; doConstruction replaces its content pane layout with a
	 * BorderLayout.
	 */
	public VennDiagram(JInternalFrame jif) {
		System.out.println(" use internal frame");
		vennFrame = jif;
		doConstruction();
	}

	public VennDiagram(JFrame jf) {
		System.out.println(" use frame");
		vennFrame = jf;
		doConstruction();
	}

	/**
	 * For a component that is neither a JInternalFrame nor a JFrame, doConstruction only sizes and
	 * shows it; the tabbed pane is not added and can be placed by the caller through
	 * getTabbedPane.
	 */
	public VennDiagram(Component comp) {
		vennFrame = comp;
		doConstruction();
	}

	/**
	 * Creates its own titled JFrame, which doConstruction sets to dispose on close.
	 */
	public VennDiagram() {
		vennFrame = new JFrame("Venn Diagram");
		doConstruction();
	}


	/**
	 * Builds both tabs before installing them, so the Diagram tab is index 0; actionPerformed
	 * relies on that when it switches back after drawing.
	 */
	protected void doConstruction() {
		System.out.println("construct venn diagram");

		// The initial browsing directory is the file separator string; on Unix-like systems that
		// is the root directory.
		fileBrowsingDir = System.getProperty("file.separator");
		vennTabbedPane = new JTabbedPane();
		vennPanel = new VennDiagramPanel(); // instantiate the venn panel
		northPanel = new JPanel();
		JPanel vp = new JPanel();
		vp.setLayout(new BorderLayout());
		vp.add(northPanel, BorderLayout.NORTH);
		vp.add(vennPanel, BorderLayout.CENTER);
		// Also creates the tables, name fields and drawButton that the action handlers use, so it
		// must run before any event can arrive.
		inputPanel = setInputPanel(); // input panel for a,b,c tab

		// add venn and input panel to tabbedPane
		vennTabbedPane.add(TAB_TITLE_DIAGRAM, vp);
		// Diagram was added first and keeps index 0; later ID View tabs are appended after
		// DataInput.
		vennTabbedPane.add(TAB_TITLE_DATAINPUT, inputPanel);
		// determine kind of frame
		if (vennFrame instanceof JInternalFrame) {
			((JInternalFrame)vennFrame).getContentPane().setLayout(new BorderLayout());
			((JInternalFrame)vennFrame).getContentPane().add(vennTabbedPane, BorderLayout.CENTER);
		} else if (vennFrame instanceof JFrame) {
			((JFrame)vennFrame).getContentPane().setLayout(new BorderLayout());
			((JFrame)vennFrame).getContentPane().add(vennTabbedPane, BorderLayout.CENTER);
			((JFrame)vennFrame).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		}
		// render them
		vennFrame.setSize(new Dimension(800, 600));
		vennFrame.setVisible(true);
		vennFrame.validate();
		vennFrame.show();
	}

	/**
	 * setInputPanel - set A, B, C input panel and data panel
	 * @return this JPanel
	 */

	public JPanel setInputPanel() {
		// GUI setting
		JPanel a_panel =  new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Each set row holds a label, a name field, Open File and Paste ID buttons and an empty
		// extension panel; the B and C rows repeat this pattern with their own fields.
		inputALabel = new JLabel("Set A:");
		a_tf = new JTextField(20);
		JButton a_bbt = new JButton("Open File");
		JButton a_pbt = new JButton("Paste ID");
		aPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		a_panel.add(inputALabel);
		a_panel.add(a_tf);
		a_panel.add(a_bbt);
		a_panel.add(new JLabel(" or "));
		a_panel.add(a_pbt);
		a_panel.add(aPanel);

		JPanel b_panel=  new JPanel(new FlowLayout(FlowLayout.LEFT));
		inputBLabel = new JLabel("Set B:");
		b_tf = new JTextField(20);
		JButton b_bbt = new JButton("Open File");
		JButton b_pbt = new JButton("Paste ID");
		bPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		b_panel.add(inputBLabel);
		b_panel.add(b_tf);
		b_panel.add(b_bbt);
		b_panel.add(new JLabel(" or "));
		b_panel.add(b_pbt);
		b_panel.add(bPanel);


		JPanel c_panel =  new JPanel(new FlowLayout(FlowLayout.LEFT));
		inputCLabel = new JLabel("Set C : ");
		c_tf = new JTextField(20);
		JButton c_bbt = new JButton("Open File");
		JButton c_pbt = new JButton("Paste ID");
		cPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		c_panel.add(inputCLabel);
		c_panel.add(c_tf);
		c_panel.add(c_bbt);
		c_panel.add(new JLabel(" or "));
		c_panel.add(c_pbt);
		c_panel.add(cPanel);

		// the table for preview
		aTable = setPreviewTable("Set A");
		// Each preview table scrolls in a 150x100 pane; the minimum size keeps the vertical
		// BoxLayout from squeezing the panes away.
		aScroller = new JScrollPane(aTable);
		aScroller.setPreferredSize(new Dimension(150, 100));
		aScroller.setMinimumSize(new Dimension(150, 100));
		bTable = setPreviewTable("Set B");
		bScroller = new JScrollPane(bTable);
		bScroller.setPreferredSize(new Dimension(150, 100));
		bScroller.setMinimumSize(new Dimension(150, 100));
		cTable = setPreviewTable("Set C");
		cScroller = new JScrollPane(cTable);
		cScroller.setPreferredSize(new Dimension(150, 100));
		cScroller.setMinimumSize(new Dimension(150, 100));


		// put set a,b,c in this panel together
		JPanel input_panel = new JPanel();
		input_panel.setLayout(new BoxLayout(input_panel, BoxLayout.Y_AXIS));
		input_panel.add(new JSeparator(SwingConstants.HORIZONTAL));
		input_panel.add(a_panel);
		input_panel.add(aScroller);
		input_panel.add(b_panel);
		input_panel.add(bScroller);
		input_panel.add(c_panel);
		input_panel.add(cScroller);

		drawButton = new JButton("Draw Venn");
		// This literal matches MATCH_ID_VENN_CMD, which is how actionPerformed recognizes the draw
		// request.
		drawButton.setActionCommand("By CommonID");
		drawButton.addActionListener(this);
		JButton clear_button = new JButton("Clear Input");
		clear_button.setActionCommand(CLEAR_INPUT_CMD);
		clear_button.addActionListener(this);
		JPanel input_south_panel =  new JPanel(new FlowLayout(FlowLayout.LEFT));
		// html label to show the hint in blue bold font
		input_south_panel.add(new JLabel("<html><font color=blue><strong>Select column for each table, then</strong></font></html>"));
		input_south_panel.add(drawButton);
		input_south_panel.add(clear_button);

		// input panel for the wrap (using border)
		JPanel data_input_panel = new JPanel();
		// The three set rows fill the centre and the hint and buttons sit at the bottom.
		data_input_panel.setLayout(new BorderLayout());
		data_input_panel.add(input_panel, BorderLayout.CENTER);
		data_input_panel.add(input_south_panel, BorderLayout.SOUTH);

		// open a data file for one of the three sets
		ActionListener open_action = new ActionListener() {
			// Shared by all three Open File buttons. It runs a file dialog, validates the choice,
			// converts Excel if needed and then reloads the matching preview table, choosing A, B
			// or C from the first letter of the action command.
			public void actionPerformed(ActionEvent ae) {
				File data_text_file = null;
				// Opens in the shared directory, so the last folder used by any set or instance
				// comes up first.
				JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
				file_dlg.setDialogTitle("Choose Data File for Importing");
				if (file_dlg.showOpenDialog(vennFrame) == JFileChooser.APPROVE_OPTION) {
					File data_file = file_dlg.getSelectedFile();
					// getSelectedFile can be null, and a typed path may name a directory or
					// nothing at all; isFile rejects all of these before any reading starts.
					if (data_file == null || !data_file.isFile()) {
						JOptionPane.showMessageDialog(vennFrame, "The selected file is not valid. \nThe import cannot continue.", "Invalid file", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// The extension test is case-insensitive: "Data.XLSX" lowercases to
					// "data.xlsx", so it goes through FileUtilities for conversion to a temporary
					// tab-delimited file. Any other file is read directly as tab-delimited text.
					if (data_file.getName().toLowerCase().endsWith(".xls") || data_file.getName().toLowerCase().endsWith(".xlsx")) {
						try {
							data_text_file = FileUtilities.tempTextFileFromExcelFile(data_file, '\t');
						} catch (Exception e) {
							System.err.println("Trying to convert Excel file to tmp text file: " + e);
							JOptionPane.showMessageDialog(vennFrame, "Couldn't convert Excel file to text: " + e.getMessage() + "\nThe import cannot continue.", "Couldn't Convert From Excel", JOptionPane.ERROR_MESSAGE);
							return;
						}
					} else {
						data_text_file = data_file;
					}

					// Updated only after the file passed validation and any conversion, and taken
					// from the chosen file rather than the temporary one.
					fileBrowsingDir = data_file.getParent();
					String cmd = ae.getActionCommand();
					// The commands "A_OPEN", "B_OPEN" and "C_OPEN" are set below; only their first
					// letter is tested.
					if (cmd.startsWith("A")) {
						// Restores column selection if an earlier data view switched this table to
						// row highlighting. The file name set next becomes the set's label when
						// the diagram is drawn.
						resetTableSetting(aTable);
						aTable.setName(data_file.getName());
						aFile = data_text_file;
						a_tf.setText(data_file.getName());
						clearPreviewTable(aTable);
						loadPreviewTable(aTable, aFile);

					} else if (cmd.startsWith("B")) {
						resetTableSetting(bTable);
						bTable.setName(data_file.getName());
						bFile = data_text_file;
						b_tf.setText(data_file.getName());
						clearPreviewTable(bTable);
						loadPreviewTable(bTable, bFile);
					} else if (cmd.startsWith("C")) {
						resetTableSetting(cTable);
						cTable.setName(data_file.getName());
						cFile = data_text_file;
						c_tf.setText(data_file.getName());
						clearPreviewTable(cTable);
						loadPreviewTable(cTable, cFile);
					}
				}
			}
		};

		// The command is read when the event fires, so setting it after registering the listener
		// still works.
		a_bbt.addActionListener(open_action);
		a_bbt.setActionCommand("A_OPEN");
		b_bbt.addActionListener(open_action);
		b_bbt.setActionCommand("B_OPEN");
		c_bbt.addActionListener(open_action);
		c_bbt.setActionCommand("C_OPEN");

		// import the fields data by typing
		ActionListener paste_action = new ActionListener() {
			// Shared by the three Paste ID buttons. After OK in the ID dialog it parses the text
			// on a worker thread, then updates the target table through invokeLater because Swing
			// components are touched on the event dispatch thread.
			public void actionPerformed(final ActionEvent ae) {
				final String cmd = ae.getActionCommand();
				final UserPostIDPanel upi = new UserPostIDPanel();
				int answer = JOptionPane.showConfirmDialog(vennFrame, upi, "Post List Of ID", JOptionPane.OK_CANCEL_OPTION);
				if (answer == JOptionPane.OK_OPTION) {
					vennFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// Parsing off the event thread keeps the window responsive for long lists
					// while the wait cursor is shown.
					final Thread import_thread = new Thread() {
						public void run() {
							// Null comes back for empty input; in that case only the cursor is
							// restored and the table is left as it was.
							final ArrayList set = getUniqueListFromString(upi.getText(), upi.getDelimiters());
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									vennFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									if (set != null) {
										// Wraps the parsed IDs in a one-column model headed "ID".
										DefaultTableModel dtm = getTableModel(set);
										// get the table
										if (cmd.startsWith("A")) {
											resetTableSetting(aTable);
											// Keeps a name already in the field, such as an
											// earlier file name; otherwise the table keeps its
											// current name, initially "Set A" from
											// setPreviewTable.
											if(a_tf.getText().length() > 0) {
												aTable.setName(a_tf.getText());
											}
											loadPreviewTable(aTable, dtm);
											// There is only one column, so it is pre-selected and
											// Draw Venn can be pressed straight away.
											aTable.addColumnSelectionInterval(0, 0);
										} else if (cmd.startsWith("B")) {
											resetTableSetting(bTable);
											if(b_tf.getText().length() > 0) {
												bTable.setName(b_tf.getText());
											}
											loadPreviewTable(bTable, dtm);
											bTable.addColumnSelectionInterval(0, 0);
										} else if (cmd.startsWith("C")) {
											resetTableSetting(cTable);
											if(c_tf.getText().length() > 0) {
												cTable.setName(c_tf.getText());
											}
											loadPreviewTable(cTable, dtm);
											cTable.addColumnSelectionInterval(0, 0);
										}
									}
								}
							});
						}
					};
					import_thread.start();
				}
			}
		};

		a_pbt.addActionListener(paste_action);
		a_pbt.setActionCommand("A_PASTE");
		b_pbt.addActionListener(paste_action);
		b_pbt.setActionCommand("B_PASTE");
		c_pbt.addActionListener(paste_action);
		c_pbt.setActionCommand("C_PASTE");

		// return this data input panel
		return data_input_panel;
	}

	/**
	   * resetTableSetting -- reset back to allow the table to select column and show highlight color.
	   * @param table - the jtable that is reseted
	   */

	protected void resetTableSetting(JTable table) {
		// Acts only after highlightPreviewTable has installed a MyTableUI. It puts back the
		// single-column selection that highlighting replaced with multi-row selection, while
		// leaving the installed UI in place.
		if (table.getUI() instanceof MyTableUI) {
			table.setColumnSelectionAllowed(true);
			table.setRowSelectionAllowed(false);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		}
	}

	/**
	 * Replaces the "Set A:", "Set B:" and "Set C : " captions on the input rows.
	 */
	public void setInputLabel(String a, String b, String c) {
		inputALabel.setText(a);
		inputBLabel.setText(b);
		inputCLabel.setText(c);
	}

	/**
	   * setPreviewTable - setting parameter to JTable
	   * @param name - name of the JTable that can be identifiable
	   * @return the JTable after setting
	   */

	protected JTable setPreviewTable(String name) {
		// Cells are read-only, and only one column can be selected, so the selection always names
		// a single ID column. Turning auto-resize off lets wide files scroll sideways instead of
		// squeezing every column.
		JTable a_table = new JTable() {
			public boolean isCellEditable(int rix, int cix) {
				return false;
			}
		};
		// This name is the set label until a file or a pasted name replaces it.
		a_table.setName(name);
		a_table.setColumnSelectionAllowed(true);
		a_table.setRowSelectionAllowed(false);
		a_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		a_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		return a_table;
	}

	/**
	   * loadPreviewTable - load the given table model into the preview table
	   * @param table
	   * @param tbl_model
	   */

	public void loadPreviewTable(final JTable table, TableModel tbl_model) {
		// Used for pasted ID lists; the same header-click selection and empty-column ordering
		// apply as for files.
		table.setModel(tbl_model);

		// select the whole column when its header is clicked
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			// Converts the click's x position into a view column index and makes that column the
			// only one selected.
			public void mouseClicked(MouseEvent me) {
				int view_cix = table.getColumnModel().getColumnIndexAtX(me.getX());
				table.getColumnModel().getSelectionModel().setSelectionInterval(view_cix, view_cix);
			}
		});
		moveEmptyColumnsToEnd(table);
		table.revalidate();
	}

	/**
	   * loadPreviewTable - load a tab-delimited file into the preview table for column selection
	   * @param table 	an empty table
	   * @param file    input file table
	   */

	public void loadPreviewTable(final JTable table, File file) {
		// ISO-8859-1 maps every byte to a character, so decoding cannot fail on unusual bytes.
		try {
			// using the StringTokenizer.
			String colHdrsLine = null;
			// Only tab separates fields; commas or spaces stay inside a cell.
			String delims = "\t";
			// Starting at 0 always takes the first branch: FileUtilities.readColumnHeadersLine
			// returns the header text, null being treated below as no header, and stores the first
			// data line's number in the one-element holder.
			int lineNumberOfFirstRow = 0;
			BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
			if (lineNumberOfFirstRow <= 0) {
				int[] first_data_line_num_holder = new int[1];
				colHdrsLine = FileUtilities.readColumnHeadersLine(is, delims, MAX_POSSIBLE_LINE_LENGTH, 0, null, first_data_line_num_holder);
				lineNumberOfFirstRow = first_data_line_num_holder[0];
			} else if (lineNumberOfFirstRow == 1) {
				colHdrsLine = null;
			} else {
				for (int rix = 0; rix < lineNumberOfFirstRow - 2; rix++) {
					is.readLine();
				}
				colHdrsLine = is.readLine();
			}

			// Each row stores tokens by column position, padding skipped fields with null.
			List<List<String>> rows = new ArrayList<List<String>>();

			int max_col_ix = -1;
			String line = null;
			// Blank lines are skipped, so they never become empty rows.
			while ((line = FileUtilities.nextNonBlankLineFrom(is)) != null) {
				List<String> row = new ArrayList<String>();
				// Returning delimiters as tokens lets consecutive tabs count as empty fields:
				// "x\t\tz" yields x, tab, tab, z, so cix reaches 2 and the row becomes [x, null,
				// z]. A trailing tab raises cix without adding a cell, which leaves that row
				// shorter than the table width.
				StringTokenizer tkr = new StringTokenizer(line, delims, true);
				int cix = 0;
				while (tkr.hasMoreTokens()) {
					String tok = tkr.nextToken();
					if (tok.length() == 1 && delims.indexOf(tok.charAt(0)) != -1) {
						++cix;
					} else {
						while (row.size() < cix) {
							row.add(null);
						}
						row.add(tok);
					}
				}
				// Tracks the largest tab count, so the table is max_col_ix + 1 columns wide. With
				// no data rows it stays -1, and the model ends up with no columns.
				if (max_col_ix == -1 || cix > max_col_ix) {
					max_col_ix = cix;
				}
				rows.add(row);
			}

			String[] col_names = new String[max_col_ix + 1];
			if (colHdrsLine == null) {
				// Without a header, columns are numbered from "1", so three columns are named "1",
				// "2" and "3".
				for (int cix = 0; cix <= max_col_ix; ++cix) {
					col_names[cix] = String.valueOf(cix + 1);
				}
			} else {
				// tix counts tabs, and any gap before a token is filled with " " so names stay
				// aligned with the data: "ID\t\tName" gives ["ID", " ", "Name"]. Names beyond the
				// data width are dropped, and missing trailing names stay null.
				StringTokenizer tkr = new StringTokenizer(colHdrsLine, delims, true);
				int cix = 0;
				int tix = 0;
				while (tkr.hasMoreTokens() && cix < col_names.length) {
					String tok = tkr.nextToken();
					if (tok.length() == 1 && delims.indexOf(tok.charAt(0)) != -1) {
						++tix;
					} else {
						while (cix < tix) {
							col_names[cix++] = " ";
						}
						col_names[cix++] = tok;
					}
				}
			}

			// Copies the ragged rows into a rectangular array; short rows leave null in their last
			// cells.
			Object[][] rows_array = new Object[rows.size()][max_col_ix + 1];
			for (int ix = 0; ix < rows_array.length; ++ix) {
				Object[] row = new Object[max_col_ix + 1];
				rows_array[ix] = row;
				int cix = 0;
				for (Iterator it = rows.get(ix).iterator(); it.hasNext();) {
					row[cix++] = it.next();
				}
			}
			DefaultTableModel tbl_model = new DefaultTableModel(rows_array, col_names);
			table.setModel(tbl_model);

			// select the whole column when its header is clicked
			table.getTableHeader().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					int view_cix = table.getColumnModel().getColumnIndexAtX(me.getX());
					table.getColumnModel().getSelectionModel().setSelectionInterval(view_cix, view_cix);
				}
			});

			moveEmptyColumnsToEnd(table);
			table.revalidate();
		} catch (Exception e) {
			System.err.println("In loadPreviewTable(): " + e);
			clearPreviewTable(table);
		}
	}

	/**
	 * An empty model removes both rows and columns, so any earlier column selection is gone as
	 * well.
	 */
	protected void clearPreviewTable(JTable table) {
		table.setModel(new DefaultTableModel());
	}

	/**
	 * Moves every column that has only null or whitespace cells to the end, so ID columns come
	 * first. It collects columns first and moves them afterwards, so the view indices stay stable
	 * during the scan. Because the scan runs right to left, empty columns 1 and 3 of five end up
	 * in the order 0, 2, 4, 3, 1. With no rows every column counts as empty.
	 */
	public void moveEmptyColumnsToEnd(JTable table) {
		List<TableColumn> empty_cols = new ArrayList<TableColumn>();
		for (int vcix = table.getColumnCount() - 1; vcix >= 0; vcix--) {
			Set<Object> col_vals = new HashSet<Object>();
			for (int rix = table.getRowCount() - 1; rix >= 0; rix--) {
				Object val = table.getValueAt(rix, vcix);
				if (val == null || val.toString().trim().length() == 0) {
					continue;
				}
				col_vals.add(table.getValueAt(rix, vcix));
			}
			if (col_vals.size() == 0) {
				empty_cols.add(table.getColumnModel().getColumn(vcix));
			}
		}
		for (TableColumn col : empty_cols) {
			table.removeColumn(col);
			table.addColumn(col);
		}
	}

	/**
	    * highlightPreviewTable - highlight the associated field in the preview table of venn diagram
	   * @param table - input JTable to highlight
	   * @param sel_col_ix - specifying which column to search among a lot
	   * @param set - the selected collection from venn diagram
	   * @param ignore_case - whether to ignore the case or not
	   */

	protected void highlightPreviewTable(final JTable table, int sel_col_ix, Set set, boolean ignore_case) {
		// clean the highlight
		table.clearSelection();
		// Switches to multi-row selection so each matching row can be selected; resetTableSetting
		// reverses this when a new file or paste is loaded.
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Holds the first match found in set iteration order, which is not necessarily the topmost
		// matching row.
		int f_sel_ix = -1;
		int sel_count = 0;
		String s = "";
		// For a null or empty set the selection is cleared and the mode switched, but there is no
		// scrolling, UI change or popup.
		if (set != null && set.size() > 0) {
			for (Iterator it = set.iterator(); it.hasNext();) {
				s = (String) it.next();
				// Every set element is compared against every row, so the work is set size times
				// row count, and repeated values in the column are all selected. Cell values are
				// trimmed before comparing.
				for(int i = 0; i < table.getRowCount(); i++) {
					Object o = table.getValueAt(i, sel_col_ix);
					if (o == null) {
						continue;
					}
					// Both sides are upper-cased, so "abc1" matches a cell holding " ABC1 ".
					if (ignore_case) {
						if (s.toUpperCase().equals(o.toString().trim().toUpperCase())) {
							table.addRowSelectionInterval(i, i);
							if (++sel_count == 1) {
								f_sel_ix = i;
							}
						}
					} else {
						if (s.equals(o.toString().trim())) {
							table.addRowSelectionInterval(i, i);
							if (++sel_count == 1) {
								f_sel_ix = i;
							}
						}
					}
				}
			}
			// scroll to the first selected index
			int row_h = table.getRowHeight();
			// Assumes the table sits directly in a JScrollPane, as the preview tables do, so its
			// parent is the JViewport. Scrolling puts the first match at the top: row 12 with
			// 16-pixel rows gives y = 192.
			Point scroll_pos = ((JViewport)table.getParent()).getViewPosition();
			((JViewport)table.getParent()).setViewPosition(new Point(scroll_pos.x, f_sel_ix * row_h));

			// replace the table UI
			MyTableUI my_table_ui = new MyTableUI();
			// Set new UI
			table.setUI(my_table_ui);
			my_table_ui.removeMouseInputListener();

			// popup menu in table
			table.addMouseListener(new MouseAdapter() {
				// On a right click or popup trigger it builds a fresh menu whose five items send
				// their action commands to a new TableDataTransferHandler for this table. The
				// listeners are attached after show, before any item can be clicked.
				public void mousePressed(MouseEvent me) {
					if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me)) {
						TableDataTransferHandler tdt = new TableDataTransferHandler(table);
						JPopupMenu popup = new JPopupMenu();

						// create clear_mi
						JMenuItem clear_mi = new JMenuItem("Clear Selection");

						// create two items for menu copy, add them into copy_menu
						JMenu copy_menu = new JMenu("Copy ");
						JMenuItem copy_sel_mi = new JMenuItem("Selected Rows");
						JMenuItem copy_unsel_mi = new JMenuItem("Unselected Rows");
						copy_menu.add(copy_sel_mi);
						copy_menu.add(copy_unsel_mi);

						// create two items for export, add them into export menu
						JMenu export_menu = new JMenu("Export");
						JMenuItem export_sel_mi = new JMenuItem("Selected Rows");
						JMenuItem export_unsel_mi = new JMenuItem("Unselected Rows");
						export_menu.add(export_sel_mi);
						export_menu.add(export_unsel_mi);

						popup.add(clear_mi);
						popup.add(copy_menu);
						popup.add(export_menu);

						// render them
						popup.show(table, me.getX(), me.getY());

						// add the action listener
						clear_mi.setActionCommand("clear selected rows");
						clear_mi.addActionListener(tdt);
						copy_sel_mi.setActionCommand("copy selected rows");
						copy_sel_mi.addActionListener(tdt);
						copy_unsel_mi.setActionCommand("copy unselected rows");
						copy_unsel_mi.addActionListener(tdt);
						export_sel_mi.setActionCommand("export selected rows");
						export_sel_mi.addActionListener(tdt);
						export_unsel_mi.setActionCommand("export unselected rows");
						export_unsel_mi.addActionListener(tdt);
					}
				}
			});
		}
	}

	/**
	 * Shows a save dialog on the table; on approval it only updates the shared browsing directory
	 * to the chosen file's parent.
	 */
	protected void exportDataFromTable(JTable table, boolean sel) {
		JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
		if (file_dlg.showSaveDialog(table) == JFileChooser.APPROVE_OPTION) {
			File sel_dir = file_dlg.getSelectedFile();
			fileBrowsingDir = sel_dir.getParent();
		}
	}

	/**
	  * This utility will retain all the repetitive element in list.
	  * @param table - selected table
	  * @param ix - select column of the table
	  * @return return data list in array form
	  */

	protected ArrayList getSelColDataList(JTable table, int ix) {
		// Returns one entry per row in row order, duplicates and blanks included; null cells
		// become "" and other values are trimmed.
		int row_count = table.getRowCount();
		ArrayList all_set = new ArrayList(row_count);
		for (int i = 0; i < row_count; i++) {
			String s = "";
			Object o = table.getValueAt(i, ix);
			if (o != null) {
				s = o.toString().trim();
			}
			all_set.add(s);
		}
		return all_set;
	}

	/**
	   * getSelColDataSet - retrieve the selected column from table and return it as a set
	   * @param table - input jtable for getting the selection of column
	   * @param ix - number of selected column to grab data
	   * @return Set - the data of the selected col, split at ';', or null if it has none
	   */

    protected Set getSelColDataSet(JTable table, int ix) {
		// Returns null when the column has no non-blank cell. Otherwise cells holding ';' are
		// split and trimmed: " g1; g2 ;g1" gives {g1, g2}. A whitespace-only piece, as in "a; ;b",
		// is added as an empty string. Matching is case-sensitive.
		HashSet all_set = null;
		int row_count = table.getRowCount();
		for (int i = 0; i < row_count; ++i) {
			String s = null;
			Object o = table.getValueAt(i, ix);
			if (o != null) {
				s = o.toString().trim();
			}

			if (s == null || s.length() <= 0) {
				continue;
			}

			if (all_set == null) {
				all_set = new HashSet();
			}

			if (s.indexOf(";") != -1) {
				StringTokenizer tkr = new StringTokenizer(s, ";");
				while (tkr.hasMoreTokens()) {
					String d = tkr.nextToken();
					all_set.add(d.trim());
				}
			} else {
				all_set.add(s);
			}
		}
		return all_set;
	}


	/**
	 * Builds a read-only, one-column "Common ID" table in the set's iteration order. A null set
	 * throws inside the try block and yields an empty table.
	 */
	protected JTable loadIdTable(Set set) {
		JTable table = new JTable() {
			public boolean isCellEditable(int rix, int cix) {
				return false;
			}
		};
		table.setColumnSelectionAllowed(true);
		table.setRowSelectionAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		try {
			String col_header = "Common ID";

			List<String> rows = new ArrayList(set);
			String[] col_names = new String[1];
			col_names[0] = col_header;
			Object[][] rows_array = new Object[rows.size()][1];
			for (int ix = 0; ix < rows_array.length; ix++) {
				Object[] row = new Object[1];
				row[0] = rows.get(ix);
				rows_array[ix] = row;
			}
			DefaultTableModel tbl_model = new DefaultTableModel(rows_array, col_names);

			table.setModel(tbl_model);
			table.revalidate();
		} catch (Exception e) {
			System.err.println("In loadIdTable(): " + e);
			clearPreviewTable(table);
		}
		return table;
	}

	/**
	 * Builds a one-column "ID" model in list order; it returns null only if building fails.
	 */
	protected DefaultTableModel getTableModel(ArrayList<String> rows) {
		DefaultTableModel dtm = null;
		try {
			String col_header = "ID";
			String[] col_names = new String[1];
			col_names[0] = col_header;
			Object[][] rows_array = new Object[rows.size()][1];
			for (int ix = 0; ix < rows_array.length; ix++) {
				Object[] row = new Object[1];
				row[0] = rows.get(ix);
				rows_array[ix] = row;
			}
			dtm = new DefaultTableModel(rows_array, col_names);
		} catch (Exception e) {
			System.err.println("In loadIdTable(): " + e);
		}
		return dtm;
	}

	/**
	   * getUniqueListFromString - return unique element from string list
	   * @param s 	String containing a lot of string
	   * @param del	delimiter of the string, which is getted from the user_id_panel
	   * @return the unique list (non-repetitive)
	   */


	public static ArrayList getUniqueListFromString(String s, String del) {
		// Returns null for null or empty text. Whitespace-only text returns an empty list instead.
		// Duplicates are dropped after trimming, keeping first occurrences: "a, b,a" with ","
		// gives [a, b]. The contains check makes this quadratic in the number of IDs.
		if (s == null || s.length() < 1) {
			return null;
		}

		s = s.trim();

		ArrayList id_set = new ArrayList(s.length() / 4);
		StringTokenizer tkr = new StringTokenizer(s, del);
		while (tkr.hasMoreTokens()) {
			String d = tkr.nextToken();
			if (d != null && d.length() > 0 && !id_set.contains(d.trim())) {
				id_set.add(d.trim());
			}
		}
		return id_set;
	}



	/**
	 * Called after every draw; the component-count check keeps repeated draws from appending the
	 * menu again, and the threshold depends on how many items the VennDiagramPanel popup starts
	 * with.
	 */
	public void addDataViewPopup() {
		JPopupMenu popup = getVennPopupMenu();
		// with 5 or more components the data view menu is already added,
		// so we do not want to add it again
		System.out.println("popup has components:" + popup.getComponentCount());
		if(popup.getComponentCount() < 5) {
            JMenu data_view_menu = new JMenu("Highlighted Data View");
			JMenuItem id_mi = new JMenuItem("ID only");
			JMenuItem data_mi = new JMenuItem("Original data");
			// Both items send their commands back to this class's actionPerformed.
			id_mi.setActionCommand(ID_VIEW_CMD);
			id_mi.addActionListener(this);

			data_mi.setActionCommand(DATA_VIEW_CMD);
			data_mi.addActionListener(this);
			data_view_menu.add(id_mi);
			data_view_menu.add(data_mi);
			popup.add(data_view_menu);
		}
	}

  /**
   * setA, setB and setC pass through to the panel; actionPerformed supplies each selected column's
   * set with its table name as the label.
   */
  public void setA(Set a, String name) {
    vennPanel.setA(a, name);
  }

  public void setB(Set b, String name) {
    vennPanel.setB(b, name);
  }

  public void setC(Set c, String name) {
    vennPanel.setC(c, name);
  }

  /**
   * Draws from whatever sets the panel currently holds, so the setters must be called first.
   */
  public void drawVenn() {
    vennPanel.drawVenn();
  }

  public Color getSelectedColor() {
    return vennPanel.getSelectedColor();
  }

  public Set getSelectedSet() {
    return vennPanel.getSelectedSet();
  }

  /**
   * Reports 3 only when all three sets are non-null, otherwise 2.
   */
  public int getSetNum() {
    if(vennPanel.getSetA() == null || vennPanel.getSetB() == null || vennPanel.getSetC() == null) {
      return 2;
    } else {
      return 3;
    }
  }

  public Set getSetA() {
    return vennPanel.getSetA();
  }

  public Set getSetB() {
    return vennPanel.getSetB();
  }

  public Set getSetC() {
    return vennPanel.getSetC();
  }

  /**
   * Delegates to the panel's reset, leaving the input tables and name fields unchanged.
   */
  public void reset() {
    vennPanel.reset();
  }

  /**
   * actionPerformed matches the returned labels against "A", "B" and "C" to choose which tables to
   * highlight.
   */
  public Set<String> getSelectedFields() {
    return vennPanel.getSelectedFields();
  }


  /**
	   * getter and setter
	   *
	   */

	public ActionListener getActionListener() {
		// Returns this instance so outside buttons or menus can send the command constants here.
		return this;
	}

	public JTable getATable() {return aTable;}
	public JTable getBTable() {return bTable;}
	public JTable getCTable() {return cTable;}
	public JTextField getATextField() {return a_tf;}
	public JTextField getBTextField() {return b_tf;}
	public JTextField getCTextField() {return c_tf;}
	public JButton getDrawButton() {return drawButton;}
	public Component getContainer() {return vennFrame;}
	public JPanel getInputPanel() {return inputPanel;}
	public JPanel getAPanel() {return aPanel;}
	public JPanel getBPanel() {return bPanel;}
	public JPanel getCPanel() {return cPanel;}

	public JTabbedPane getTabbedPane() {return vennTabbedPane;}
	public VennDiagramPanel getVennPanel() {return vennPanel;}
	public JPanel getNorthVennPanel() {return northPanel;}
	public JPopupMenu getVennPopupMenu() {return vennPanel.getVennPopupMenu();}


	/**
	 * Static, so reading or changing it affects every instance's file dialogs.
	 */
	public static String getFileBrowsingDir() {return fileBrowsingDir;}
	public static void setFileBrowsingDir(String s) {fileBrowsingDir = s;}
	public boolean isIgnorCase() {return ignoreCase;}
	/**
	 * Takes effect on the next data view highlighting only.
	 */
	public void setIgnoreCase(boolean ig) {System.out.println("000");ignoreCase = ig;}


	/**
	 * ActionListener for the buttons and the popup menu
	 */


	public void actionPerformed(ActionEvent ae) {
		// Handles four commands: draw, clear input, ID view and data view; any other command does
		// nothing.
		String cmd = ae.getActionCommand();
		if (cmd.equals(MATCH_ID_VENN_CMD)) {
			// These are view column indices, the same kind getValueAt expects; -1 means no column
			// is selected. C is optional, while A and B are required.
			aTableSelColIndex = aTable.getSelectedColumn();
			bTableSelColIndex = bTable.getSelectedColumn();
			cTableSelColIndex = cTable.getSelectedColumn();
			if (aTableSelColIndex == -1 || bTableSelColIndex == -1) {
				JOptionPane.showMessageDialog(vennFrame, "Please highlight column as input id on the table A and B. ", "Highlight Column", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// This is for venn digram
			Set a_set = getSelColDataSet(aTable, aTableSelColIndex);
			// A set is null if its column has no non-blank cell, and it is passed to the panel as
			// is.
			Set b_set = getSelColDataSet(bTable, bTableSelColIndex);

			// Table names, which are file names, pasted names or the default "Set A"/"Set B",
			// become the set labels.
			setA(a_set, aTable.getName());
			setB(b_set, bTable.getName());
			// prepare c for venn diagram
			if(cTableSelColIndex != -1) {
				Set c_set = getSelColDataSet(cTable, cTableSelColIndex);
				setC(c_set, cTable.getName());
			}
			// Drawn only after the sets are assigned, and the popup menu is extended only after
			// drawing.
			drawVenn();
			// move to diagram tab
			vennTabbedPane.setSelectedIndex(0);

			// add view data popup here to avoid blank popup menu
			addDataViewPopup();

		}
		else if(cmd.equals(CLEAR_INPUT_CMD)) {
			// Clears the name fields, the preview tables and the drawn diagram.
			a_tf.setText("");
			b_tf.setText("");
			c_tf.setText("");
			clearPreviewTable(aTable);
			clearPreviewTable(bTable);
			clearPreviewTable(cTable);
          	vennPanel.clearPanel();
		}
		else if (cmd.equals(ID_VIEW_CMD)) {
			// check highlight data
			Set sel_set = getSelectedSet();
			// Null means no region of the diagram is highlighted.
			if (sel_set == null) {
				JOptionPane.showMessageDialog(vennFrame, "There are no highlighted areas for data view. Please highlight area first.");
				return;
			}

			// The IDs are shown in the set's own iteration order.
			JTable id_table = loadIdTable(sel_set);
			JScrollPane id_table_scroller = new JScrollPane(id_table);
			id_table_scroller.setPreferredSize(new Dimension(500, 400));
			JPanel id_table_pnl = new JPanel(new BorderLayout());
			id_table_pnl.add(id_table_scroller, BorderLayout.CENTER);

			// Removing and re-adding replaces any previous ID tab's content; the new tab goes to
			// the end.
			int ix = vennTabbedPane.indexOfTab(TAB_TITLE_IDVIEW);
			// if the id tab is present, remove it and add it again so it shows the current selection
			if(ix !=  -1) {
				 vennTabbedPane.remove(ix);
			}
			vennTabbedPane.add(TAB_TITLE_IDVIEW, id_table_pnl);
			vennTabbedPane.setSelectedComponent(id_table_pnl);
		}
		else if (cmd.equals(DATA_VIEW_CMD)) {
			// check highlight data
			Set sel_set = getSelectedSet();
			if (sel_set == null) {
				JOptionPane.showMessageDialog(vennFrame, "There are no highlighted areas for data view. Please highlight area first.");
				return;
			}

			// Switches to the input tab so the highlighted rows are visible.
			int ix = vennTabbedPane.indexOfTab(TAB_TITLE_DATAINPUT);
			if(ix !=  -1) {
				 vennTabbedPane.setSelectedIndex(ix);
			}

	        // Each selected label highlights its table using the column recorded at the last draw,
	        // the column its set was built from.
	        Set<String> field = getSelectedFields();
	        for (String f : field) {
	          if(f.equals("A")) {
	             highlightPreviewTable(aTable, aTableSelColIndex, sel_set, isIgnorCase());
	          } else if (f.equals("B")) {
	          	 highlightPreviewTable(bTable, bTableSelColIndex, sel_set, isIgnorCase());
	          } else if (f.equals("C")) {
	          	 highlightPreviewTable(cTable, cTableSelColIndex, sel_set, isIgnorCase());
	          }
	        }
		}
	}
}
