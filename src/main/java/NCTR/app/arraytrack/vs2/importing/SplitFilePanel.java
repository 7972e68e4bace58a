/*
 * Lets a user load a tab-delimited file (Excel and CSV files are first converted to tab-delimited
 * temp files), preview its top lines in a table, pick columns, and split the file into several
 * text files in a chosen folder. Clicks reach actionPerformed, which sets inputFile and calls
 * loadInputTable to fill the preview. The assign buttons copy the table's selected column into
 * dataIndex1 and dataIndex2, which the header renderer highlights. The Split button runs
 * splitFileByColumns or splitFileByRows on a worker thread, chosen by the byColumn flag that the
 * radio buttons toggle. The inner dialog changes lineNumberOfFirstRow and reloads the preview.
 */
package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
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

public class SplitFilePanel extends JPanel implements ItemListener,
		ActionListener {
	
	/**
	 * File the preview and the split read; for .xls, .xlsx and .csv input it is replaced by the
	 * converted tab-delimited temp file.
	 */
	File inputFile;
	
	/**
	 * Line whose fields become the preview's column names; null makes loadInputTable number the
	 * columns from 1.
	 */
	String colHdrsLine;

	/**
	 * When the first data row was chosen by hand, holds every line above the column header line,
	 * each followed by a newline.
	 */
	String fileHdr;

	JTable inputTable;
	
	String fileBrowsingDir;
	
	/**
	 * Set by loadInputTable, which always uses a tab.
	 */
	String fieldDelimiters;
	
	JComboBox delimCombo;
	
	JTextField dirField;
	
	JLabel assignLabel1, assignLabel2;
	
	/**
	 * View column indices taken from the table selection, with -1 meaning unassigned. In by-column
	 * mode they are the first columns of data sets 1 and 2, and their difference is the width of
	 * each output group. In by-row mode only dataIndex1 is used, as the key column.
	 */
	int dataIndex1=-1;
	int dataIndex2=-1;
	
	JPanel byColPanel;
	JPanel byRowPanel;
	
	/**
	 * Chooses which split method the worker thread runs; the radio button listener in the
	 * constructor keeps it in step.
	 */
	boolean byColumn = true;

	/**
	 * One-based line number of the first data row, with the header on the line before it. Zero or
	 * less asks FileUtilities to find the header; 1 means there is no header line, so every line
	 * is data.
	 */
	int lineNumberOfFirstRow = 0;
	
	/**
	 * These command strings are compared with == in actionPerformed, which relies on
	 * getActionCommand returning the same String object that was set on the button.
	 */
	final String SPLIT_FILE_CMD = "split col";
	
	final String OPEN_INPUFILE_CMD = "open inputfile";

	final String ASSIGN_COL_ACTIONCMD_PREFIX = "assign col";

	final String UNASSIGN_COL_ACTIONCMD_PREFIX = "unsign col";

	final String USER_SELECT_FIRST_DATA_ROW_CMD = "userselectfirstdatarow";
	
	/**
	 * Most data lines loadInputTable reads into the preview.
	 */
	protected static final int PREVIEW_LINES = 250;
	
	/**
	 * Line length and delimiter count limits handed to FileUtilities.readColumnHeadersLine when it
	 * looks for the header line.
	 */
	protected static final int MAX_POSSIBLE_LINE_LENGTH = 4096;
	
	protected static final int DEFAULT_MIN_DELIMS_EXPECTED_IN_DATA_ROW = 1;
	
	/**
	 * Builds an option row plus four stacked step panels: load and preview, column assignment,
	 * output folder, and the split button.
	 */
	public SplitFilePanel() {
		fileBrowsingDir = System.getProperty("user.home");
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	    JPanel step1_panel = new JPanel();
	    step1_panel.setLayout(new BoxLayout(step1_panel, BoxLayout.Y_AXIS));
	
	    // Begin: Add input file open buttons and preview table
    	JPanel s11_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    	s11_panel.add(new JLabel("Step1: Load Input File:", ImageIcons.getCircle1Icon(), JLabel.LEFT));
    	JPanel s12_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton open_file_btn = new JButton("Open Input File");
		open_file_btn.setActionCommand(OPEN_INPUFILE_CMD);
		open_file_btn.addActionListener(this);
		// Editable choice of field separator shown beside the open button; starts on "<tab>".
		delimCombo = new JComboBox(new Object[] {
				"<tab>", "~","|",","});
		delimCombo.setBorder(new TitledBorder("Field Separator"));
		delimCombo.setEditable(true);
		delimCombo.setSelectedIndex(0);
		delimCombo.addItemListener(this);

		JButton sel_first_data_row_btn = new JButton(
				"Manually select first data row...");
		sel_first_data_row_btn
				.setToolTipText("<html><body>If the start of the data was no identified correctly <br>"
						+ "because of header lines at the top of the file,"
						+ "then use this feature<br>"
						+ "to manually select the first data row.</body></html>");
		sel_first_data_row_btn.setActionCommand(this.USER_SELECT_FIRST_DATA_ROW_CMD);
		sel_first_data_row_btn.addActionListener(this);

		s12_panel.add(open_file_btn);
	    s12_panel.add(sel_first_data_row_btn);
		// The preview is read-only and selects whole columns, since columns are what the assign
		// buttons pick.
		inputTable = new JTable() {
			public boolean isCellEditable(int rix, int cix) {
				return false;
			}
		};
		inputTable.setColumnSelectionAllowed(true);
		inputTable.setRowSelectionAllowed(false);
		inputTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		inputTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane file_table_scroller = new JScrollPane(inputTable);
		file_table_scroller.setPreferredSize(new Dimension(150, 100));
		file_table_scroller.setMinimumSize(new Dimension(150, 100));
		step1_panel.add(s11_panel);
	    step1_panel.add(s12_panel);
		step1_panel.add(file_table_scroller);
	    // End: Add input file open buttons and preview table
		byColPanel = getByColumnPanel();
	    JPanel step2_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		step2_panel.add(byColPanel);
	    JPanel step3_panel = new JPanel();
	    step3_panel.setLayout(new BoxLayout(step3_panel, BoxLayout.Y_AXIS));
	
	    // Begin: Add Root Directory chooser
	    JPanel l3_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    l3_panel.add(new JLabel("Step3: Save to folder :", ImageIcons
				.getCircle3Icon(), JLabel.LEFT));
	    dirField = new JTextField(20);
		JButton data_dir_btn = new JButton("Browse");
		// Only directories can be picked. The choice fills the output folder field and becomes the
		// next starting folder for browsing.
		data_dir_btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
				file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				file_dlg
						.setDialogTitle("Choose Data File Root Directory for Saving");
				if (file_dlg.showOpenDialog(ArrayTrackDesk
						.getSharedInstance()) == file_dlg.APPROVE_OPTION) {
					String data_file_path = file_dlg.getSelectedFile().getPath();
					dirField.setText(data_file_path);
					fileBrowsingDir = data_file_path;
				}
			}
		});
	
		JPanel data_dir_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		data_dir_panel.add(new JLabel("DataFiles Root Directory"));
		data_dir_panel.add(dirField);
		data_dir_panel.add(data_dir_btn);
	    step3_panel.add(l3_panel);
	    step3_panel.add(data_dir_panel);
	    // End: Add Root Directory Chooser
	
	    // Begin: Add split buttons
	    JPanel step4_panel = new JPanel();
	    step4_panel.setLayout(new BoxLayout(step4_panel, BoxLayout.Y_AXIS));
	    JPanel l4_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    l4_panel.add(new JLabel("Step4: Start saving :", ImageIcons
				.getCircle4Icon(), JLabel.LEFT));
		JButton split_btn = new JButton("Split File");
		split_btn.setToolTipText("Split file.");
		split_btn.setMargin(new Insets(0, 0, 0, 0));
		split_btn.setActionCommand(SPLIT_FILE_CMD);
		split_btn.addActionListener(this);
	
		JPanel btn_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		btn_panel.add(split_btn);
	    step4_panel.add(l4_panel);
	    step4_panel.add(btn_panel);
	    // End: Add split buttons
	    
	    JRadioButton by_col = new JRadioButton("By Columns", true);
	    JRadioButton by_row = new JRadioButton("By Rows");
	    ButtonGroup bg = new ButtonGroup();
	    bg.add(by_col);
	    bg.add(by_row);
	    JPanel opt_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    opt_panel.add(by_col);
	    opt_panel.add(by_row);
	    // Swaps the step 2 panel to match the selected mode; revalidate is needed so the layout
	    // shows the new child.
	    ItemListener it = new ItemListener()
	    {

			@Override
			public void itemStateChanged(ItemEvent ie) {
				Object o = ie.getSource();
				if(o == by_col && by_col.isSelected())
				{
		    		byColumn = true;
					step2_panel.removeAll();
			    	step2_panel.add(byColPanel);
				}
				else if (o == by_row && by_row.isSelected())
				{
		    		byColumn = false;
		    		// Building this panel rebinds assignLabel1 to the by-row panel's label, so
		    		// later assign col1 clicks update that label.
		    		if(byRowPanel == null)
		    			byRowPanel = getByRowPanel();
					step2_panel.removeAll();
			    	step2_panel.add(byRowPanel);

				}
				step2_panel.revalidate();
			}
	    	
	    };
	    by_col.addItemListener(it);
	    by_row.addItemListener(it);
		this.add(opt_panel);
	    this.add(step1_panel);
	    this.add(step2_panel);
	    this.add(step3_panel);
	    this.add(step4_panel);

	}
	
	
	/**
	 * Both assign buttons and both undo buttons send their command to actionPerformed, which
	 * routes on the trailing 1 or 2.
	 */
	protected JPanel getByColumnPanel()
	{
		// Begin: Add assign panel
		/*
		 * Data Proto
		 * 
		 * row data1 data2 ... dataN
		 */
	    JPanel step2_panel = new JPanel();
	    step2_panel.setLayout(new BoxLayout(step2_panel, BoxLayout.Y_AXIS));
	
	    JPanel s21_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    s21_panel.add(new JLabel("Step2: Assign first column for the first two dataset:", ImageIcons
				.getCircle2Icon(), JLabel.LEFT));
		JPanel s22_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton data1_btn = new JButton("First Column for DataSet 1: ");
		data1_btn.setToolTipText("Assign the first file column(s) selected in the spreadsheet above");
		data1_btn.setActionCommand("assign col1");
		data1_btn.addActionListener(this);
		JButton unassign1_btn = new JButton(ImageIcons.getXxIcon());
		unassign1_btn.setToolTipText("Undo this assignment");
		unassign1_btn.setMargin(new Insets(0, 0, 0, 0));
		unassign1_btn.setActionCommand("unsign col1");
		unassign1_btn.addActionListener(this);
		assignLabel1 = new JLabel(""); 
		s22_panel.add(data1_btn);
		s22_panel.add(unassign1_btn);
		s22_panel.add(assignLabel1);
	
		JPanel s23_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton data2_btn = new JButton("First Column for DataSet 2: ");
		data2_btn.setToolTipText("Assign the first file column(s) selected in the spreadsheet above");
		data2_btn.setActionCommand("assign col2");
		data2_btn.addActionListener(this);
		JButton unassign2_btn = new JButton(ImageIcons.getXxIcon());
		unassign2_btn.setToolTipText("Undo this assignment");
		unassign2_btn.setMargin(new Insets(0, 0, 0, 0));
		unassign2_btn.setActionCommand("unsign col2");
		unassign2_btn.addActionListener(this);
		assignLabel2 = new JLabel(""); 
		s23_panel.add(data2_btn);
		s23_panel.add(unassign2_btn);
		s23_panel.add(assignLabel2);
	
	    step2_panel.add(s21_panel);
	    step2_panel.add(s22_panel);
	    step2_panel.add(s23_panel);
	    // End: Add assign panel
	    return step2_panel;
	}
	
	
	/**
	 * Reuses the "assign col1" command, so the key column lands in dataIndex1, which is the value
	 * splitFileByRows reads.
	 */
	protected JPanel getByRowPanel()
	{
		// Begin: Add assign panel

	    JPanel step2_panel = new JPanel();
	    step2_panel.setLayout(new BoxLayout(step2_panel, BoxLayout.Y_AXIS));
	
	    JPanel s21_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    s21_panel.add(new JLabel("Step2: File is splitted based on different value of the selected column:", ImageIcons
				.getCircle2Icon(), JLabel.LEFT));
		JPanel s22_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton data1_btn = new JButton("Selected Column : ");
		data1_btn.setToolTipText("File is splited based on the selected column content.");
		data1_btn.setActionCommand("assign col1");
		data1_btn.addActionListener(this);
		JButton unassign1_btn = new JButton(ImageIcons.getXxIcon());
		unassign1_btn.setToolTipText("Undo this assignment");
		unassign1_btn.setMargin(new Insets(0, 0, 0, 0));
		unassign1_btn.setActionCommand("unsign col1");
		unassign1_btn.addActionListener(this);
		assignLabel1 = new JLabel(""); 
		s22_panel.add(data1_btn);
		s22_panel.add(unassign1_btn);
		s22_panel.add(assignLabel1);
	
	    step2_panel.add(s21_panel);
	    step2_panel.add(s22_panel);
	
	    // End: Add assign panel
	    return step2_panel;
	}
	
	/**
	 * Reads inputFile as ISO-8859-1 and positions the reader past any header according to
	 * lineNumberOfFirstRow. It then tokenizes up to PREVIEW_LINES data lines on tabs and builds a
	 * new table model with one extra "<etc>..." row. It also sets header renderers and column
	 * widths. Any exception prints a message and leaves an empty table.
	 */
	public void loadInputTable() {
		try {
			
			String delims = "\t";
			fieldDelimiters = delims;
			BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile),"ISO-8859-1"));
			if(lineNumberOfFirstRow <= 0) {
				int[] first_data_line_num_holder = new int[1];
				colHdrsLine = FileUtilities.readColumnHeadersLine(is, delims, this.MAX_POSSIBLE_LINE_LENGTH, this.DEFAULT_MIN_DELIMS_EXPECTED_IN_DATA_ROW, null, first_data_line_num_holder);
				lineNumberOfFirstRow = first_data_line_num_holder[0];
			}
			else if (lineNumberOfFirstRow != 1)
			{
				StringBuilder buf = new StringBuilder();
				for (int rix = 0; rix < lineNumberOfFirstRow - 2; rix++) {
					buf.append(is.readLine());
					buf.append("\n");
				}
				fileHdr = buf.toString();
				colHdrsLine = is.readLine();
			}
			else {
				colHdrsLine = null;
			}
			List<List<String>> rows = new ArrayList<List<String>>();
			int max_col_ix = -1;
			
			for (int ix = 0; ix < this.PREVIEW_LINES; ix++) {
				String line = is.readLine();
				if (line == null)
					break;
				
				List<String> row = new ArrayList<String>();
				// Delimiters are returned as tokens so that empty fields can be counted. For
				// "a\t\tb", a goes to index 0, two tabs move cix to 2, index 1 is padded with
				// null, and b lands at index 2.
				StringTokenizer tkr = new StringTokenizer(line, delims, true);
				int cix = 0;
				while (tkr.hasMoreTokens()) {
					String tok = tkr.nextToken();
					if (tok.length() == 1
							&& delims.indexOf(tok.charAt(0)) != -1) {
						++cix;
						continue;
					}
					while (row.size() < cix) {
						row.add(null);
					}
					row.add(tok);
				}
				// max_col_ix ends as the largest delimiter count on any line, so the table gets
				// max_col_ix + 1 columns; a file with no data lines leaves it at -1 and yields
				// zero columns.
				if (max_col_ix == -1 || cix > max_col_ix) {
					max_col_ix = cix;
				}
				rows.add(row);
			}
	
			String[] col_names = new String[max_col_ix + 1];
			if (colHdrsLine == null) {
				for (int cix = 0; cix <= max_col_ix; cix++) {
					col_names[cix] = String.valueOf(cix + 1);
				}
			} else {
				// tix counts delimiters and cix counts filled names, so an empty header field
				// becomes " ". Header fields past the data width are dropped by the cix bound.
				StringTokenizer tkr = new StringTokenizer(colHdrsLine, delims,
						true);
				int cix = 0;
				
				int tix = 0;
				while (tkr.hasMoreTokens()&&cix<col_names.length) {
					String tok = tkr.nextToken();
					if (tok.length() == 1
							&& delims.indexOf(tok.charAt(0)) != -1) {
						tix++;
						continue;
					}
					while (cix < tix) {
						col_names[cix++] = " ";
					}
					col_names[cix++] = tok;
				}
			}
			// Rows shorter than the widest line keep null in their trailing cells; the last row is
			// the "<etc>..." marker showing the preview is cut off.
			Object[][] rows_array = new Object[rows.size() + 1][max_col_ix + 1];
			for (int ix = 0; ix < rows_array.length; ix++) {
				Object[] row = new Object[max_col_ix + 1];
				rows_array[ix] = row;
				if (ix == rows_array.length - 1) {
					for (int cix = 0; cix < row.length; cix++) {
						row[cix] = "<etc>...";
					}
				} else {
					int cix = 0;
					for (Iterator it = rows.get(ix).iterator(); it.hasNext();) {
						row[cix++] = it.next();
					}
				}
			}
			DefaultTableModel tbl_model = new DefaultTableModel(rows_array,
					col_names);
	
			inputTable.setModel(tbl_model);
			
			// Clicking a header cell selects that whole column.
			inputTable.getTableHeader().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					int view_cix = inputTable.getColumnModel()
							.getColumnIndexAtX(me.getX());
					inputTable.getColumnModel().getSelectionModel()
							.setSelectionInterval(view_cix, view_cix);
				}
	
			});
			TableCellRenderer header_renderer = createHeaderRenderer();
			TableColumnModel column_model = inputTable.getColumnModel();
			final int MIN_ALLOWABLE_WIDTH = 20;
			// Each column is sized to its rendered header width, at least 20 pixels, plus 20
			// pixels of padding.
			for (int vcix = inputTable.getColumnCount() - 1; vcix >= 0; vcix--) {
				TableColumn tab_col = column_model.getColumn(vcix);
				tab_col.setHeaderRenderer(header_renderer);
				Component header_comp = header_renderer
						.getTableCellRendererComponent(inputTable, tab_col
								.getHeaderValue(), false, false, -1, vcix);
				int new_width = Math.max(header_comp.getPreferredSize().width,
						MIN_ALLOWABLE_WIDTH)
						+ 20;
				tab_col.setPreferredWidth(new_width);
			}
			// Column selection changes repaint the header so the renderer's selected border
			// follows the selection.
			column_model.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent lse) {
							JTableHeader table_header = inputTable
									.getTableHeader();
							if (table_header != null)
								table_header.repaint();
						}
					});
	
			inputTable.revalidate();
		} catch (Exception e) {
			System.err
					.println("In loadinputTable(): " + e);
			clearInputTable();
		}
	}

	protected void clearInputTable() {
		inputTable.setModel(new DefaultTableModel());
	}
	
	/**
	 * Header cells of assigned columns get blue text on yellow, and the others black on light
	 * gray. Selected columns get a raised blue bevel border. The comparison uses view indices, the
	 * same kind the assign buttons store.
	 */
	protected TableCellRenderer createHeaderRenderer() {
		DefaultTableCellRenderer header_renderer = new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;
			Border selectedBorder = new BevelBorder(BevelBorder.RAISED,
					Color.blue, Color.blue.darker());
			Border regularBorder = UIManager.getBorder("TableHeader.cellBorder");
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean is_selected, boolean has_focus,
					int row, int view_cix) {
				if (view_cix < inputTable.getColumnModel().getColumnCount() &&
					(dataIndex1 == view_cix || dataIndex2 == view_cix )) {
					setForeground(Color.blue);
					setBackground(Color.yellow);
				} else {
					setForeground(Color.black);
					setBackground(Color.lightGray);
				}
				if (inputTable.getColumnModel().getSelectionModel()
						.isSelectedIndex(view_cix)) {
					setBorder(selectedBorder);
				} else {
					setBorder(regularBorder);
				}
				setText(value.toString());
				return this;
			}
		};
		header_renderer.setFont(inputTable.getTableHeader().getFont());
		header_renderer.setHorizontalAlignment(SwingConstants.CENTER);
		header_renderer.setDisabledIcon(null);
		return header_renderer;
	}
	
	/**
	 * The first line is treated as a header and written at the top of every output file. Each
	 * later line goes to a file named after its value in column dataIndex1 plus ".txt". For key
	 * values A, B, A, A.txt gets the header and two rows, and B.txt the header and one. A line
	 * shorter than dataIndex1 + 1 fields, or any line when dataIndex1 is -1, is written nowhere.
	 */
	protected void splitFileByRows() throws IOException
	{
		String dir = dirField.getText();
		if(dir ==null || dir.length() <1)
		{
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please select file folder");
			return;
		}
		
		File sel_dir = new File(dir);
    	BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
    	String headerLine = br.readLine();
    	HashMap data_map = new HashMap();
		int fix=0;        
        int line_count = 0;
        String line;
        while ((line = br.readLine()) != null)
        {
        	line_count++;
        	fix=0;        	
    		// A negative limit keeps trailing empty fields, so column positions match the tab
    		// count.
    		String[] data = line.split("\t",-2);
    		for(int cix=0;cix<data.length;cix++)
    		{
    			if(cix == dataIndex1)
    			{
            		// Open a new output file, headed by the header line, for each new value of the column
            		if(!data_map.containsKey(data[cix]))
            		{
                    		BufferedWriter bw = new BufferedWriter(new FileWriter(fileInDir(sel_dir, data[cix]+".txt")));
                        	bw.write(headerLine+"\n");
                    		data_map.put(data[cix], bw);
            		}
            		BufferedWriter bw = (BufferedWriter) data_map.get(data[cix]);
            		bw.write(line+"\n");
            		break;
    			}
    		}
        }
        Iterator it = data_map.keySet().iterator();
        while(it.hasNext())
        	((BufferedWriter) data_map.get(it.next().toString())).close();
        
	}
	/**
	 * Resolves name under dir and throws if the canonical path lands outside it, as with
	 * "../x.txt". The separator is appended so that a folder /out does not accept a path in /out2.
	 */
	private static File fileInDir(File dir, String name) throws IOException {
		File f = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		if (!f.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid output file name: " + name);
		return f;
	}

	/**
	 * The group width is dataIndex2 - dataIndex1, and the file count is (column count -
	 * dataIndex1) / width, using the preview's column count. With 10 columns, dataIndex1 = 1 and
	 * dataIndex2 = 4, the width is 3 and there are 3 files, named from the headers of columns 1, 4
	 * and 7. Column 0 is copied into every file. Columns 1–3, 4–6 and 7–9 go to files 0, 1 and 2.
	 * Every line of the input is copied, header lines included.
	 */
	protected void splitFileByColumns() throws IOException{
		
		String dir = dirField.getText();
		if(dir ==null || dir.length() <1)
		{
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please select file folder");
			return;
		}
		File sel_dir = new File(dir);
	
		int col_num = inputTable.getColumnCount();
		int interval = this.dataIndex2 - this.dataIndex1;
		// If both indices are equal the width is 0 and this division throws ArithmeticException,
		// which the worker thread reports in a message dialog.
		int file_num = (col_num - dataIndex1)/interval;
		System.out.println("divided into "+file_num+" files"+", col_num="+col_num);
		
		
		File[] files = new File[file_num];
		String[] file_names = new String[file_num];
		BufferedWriter[] bws = new BufferedWriter[file_num];		

		int ix = dataIndex1;
		for(int i = 0; i<file_num;i++)
		{
			file_names[i] = inputTable.getColumnName(ix);
			files[i] = fileInDir(sel_dir, file_names[i]+".txt");
			bws[i] = new BufferedWriter(new FileWriter(files[i]));
			ix+=interval;
		}
		
    	BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
		int fix=0;        
        int line_count = 0;
        String line;
        int f_cix = 0;
        while ((line = br.readLine()) != null)
        {
        	line_count++;
        	fix=0;
        	f_cix =0;
    		String[] data = line.split("\t",-2);
    		for(int cix=0;cix<data.length;cix++)
    		{
    			// Columns left of the first data set are shared: the first has no leading tab, and
    			// the rest are tab-prefixed. When dataIndex1 is 0 every output line therefore
    			// starts with a tab.
    			if(cix<dataIndex1) {
    				for(int i = 0; i<bws.length;i++)
    					bws[i].write(cix == 0?data[cix] : "\t"+data[cix]);
    				continue;
    			}
    			// A group boundary is reached when cix equals dataIndex1 + (fix + 1) * width,
    			// which moves output to the next file.
    			if(cix>dataIndex1 && cix == dataIndex1+(fix+1)*interval) {
    				fix++;
    				f_cix = 0;
    			}

    			// Columns past the last full group are dropped.
    			if(fix < bws.length)
    				bws[fix].write("\t"+data[cix]);
    		}
    		for(int j = 0; j<bws.length;j++)
    			bws[j].write("\n");
        }
	
        for(int i = 0; i<bws.length;i++)
			bws[i].close();

	}
	
	/**
	 * Same column grouping as the instance method, but the caller supplies the output files, the
	 * first data column and the group width. fix is not bounded here, so files must cover every
	 * column from first_col_ix to the end of the longest line. Otherwise indexing bws throws.
	 */
	public static void splitFileByColumns(File input_file, File[] files, int first_col_ix, int interval) throws IOException
	{
		String del = "\t";
		int file_num =files.length;
		
		BufferedWriter[] bws = new BufferedWriter[file_num];		

		int ix = first_col_ix;
		for(int i = 0; i<file_num;i++)
		{
			bws[i] = new BufferedWriter(new FileWriter(files[i]));
		}
		
    	BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(input_file)));
		int fix=0;        
        int line_count = 0;
        String line;
        while ((line = br.readLine()) != null)
        {
        	line_count++;
        	fix=0;
    		String[] data = line.split("\t",-2);
    		for(int cix=0;cix<data.length;cix++)
    		{
    			if(cix<first_col_ix) {
    				for(int i = 0; i<bws.length;i++)
    					bws[i].write(cix == 0?data[cix] : "\t"+data[cix]);
    				continue;
    			}
    			if(cix>first_col_ix && cix == first_col_ix+(fix+1)*interval) {
    				fix++;
    			}
    			bws[fix].write("\t"+data[cix]);
    		}
    		for(int j = 0; j<bws.length;j++)
    			bws[j].write("\n");
        }
	
        for(int i = 0; i<bws.length;i++)
			bws[i].close();
	}


	/**
	 * Routes button commands. First-row selection and file opening reload the preview; assign and
	 * undo set or clear dataIndex1 and dataIndex2 and their labels; Split starts the worker
	 * thread.
	 */
	public void actionPerformed(ActionEvent ae) {
		String acmd = ae.getActionCommand();
		if(acmd == this.USER_SELECT_FIRST_DATA_ROW_CMD)
		{
			if (inputFile != null) {
				FirstDataRowChooserDialog dlg = new FirstDataRowChooserDialog(
						ArrayTrackDesk.getSharedInstance());
				// A table row index r then maps to file line r + 1, which lets the dialog add the
				// chosen row index to get the new first-data line.
				lineNumberOfFirstRow = 1; // to get column headers to appear in column selection spreadsheet
				this.loadInputTable();
				inputTable.setColumnSelectionAllowed(false);
				inputTable.setRowSelectionAllowed(true);
				// The dialog is not modal, so this returns at once; the OK or Cancel handler
				// finishes the change and restores column selection.
				dlg.setVisible(true);
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
			
		}
		else if (acmd == this.OPEN_INPUFILE_CMD)
		{
			JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
			file_dlg.setDialogTitle("Choose Input  File for Splitting");
			if (file_dlg.showOpenDialog(ArrayTrackDesk.getSharedInstance()) == file_dlg.APPROVE_OPTION) {
				File data_file = file_dlg.getSelectedFile();
				if (data_file == null || !data_file.isFile()) {
					JOptionPane
					.showMessageDialog(
							ArrayTrackDesk.getSharedInstance(),
							"The selected file is not valid. \nThe import cannot continue.",
							"Invalid file", JOptionPane.ERROR_MESSAGE);
				} else {
					inputFile  = data_file;
					// Excel and CSV input is converted to a tab-delimited temp file, and on
					// failure the user is told and nothing else changes except inputFile.
					if (data_file.getName().toLowerCase()
							.endsWith(".xls")
							|| data_file.getName().toLowerCase().endsWith(
									".xlsx")) {
						try {
							this.inputFile = FileUtilities
									.tempTextFileFromExcelFile(data_file, '\t');
						} catch (Exception e) {
							System.err
									.println("Trying to convert Excel file to tmp text file: "
											+ e);
							JOptionPane
									.showMessageDialog(
											ArrayTrackDesk
													.getSharedInstance(),
											"Couldn't convert Excel file to text: "
													+ e.getMessage()
													+ "\nThe import cannot continue.",
											"Couldn't Convert From Excel",
											JOptionPane.ERROR_MESSAGE);
							return;
						}
					} else if (data_file.getName().toLowerCase()
							.endsWith(".csv")) {
						try {
							this.inputFile = Utils.tempTextFileFromCSVFile(
									data_file, '\t');
						} catch (Exception e) {
							System.err.println("Trying to convert CSV file to tmp txt file: "
									+ e);
							JOptionPane.showMessageDialog(ArrayTrackDesk
													.getSharedInstance(),
											"Couldn't convert CSV file to txt: "
													+ e.getMessage()
													+ "\nThe import cannot continue.",
											"Couldn't Convert From CSV",
											JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
					// The original file's folder becomes both the browse start and the default
					// output folder.
					fileBrowsingDir = data_file.getParent();
					dirField.setText(fileBrowsingDir);
					clearInputTable();
					loadInputTable();
				}
			}
		}
		else if (acmd.startsWith(this.ASSIGN_COL_ACTIONCMD_PREFIX))
		{
				// getSelectedColumn gives the lowest selected view column, so with several columns
				// selected the leftmost one is assigned.
				int sel_cix = inputTable.getSelectedColumn();
				if (acmd.endsWith("1")) {
					dataIndex1 = sel_cix;
					assignLabel1.setText(inputTable.getColumnName(sel_cix));
				} else if (acmd.endsWith("2")) {
					dataIndex2 = sel_cix;
					assignLabel2.setText(inputTable.getColumnName(sel_cix));
				} 
		}
		else
		{
			if (acmd.startsWith(this.UNASSIGN_COL_ACTIONCMD_PREFIX))
			{
					if (acmd.endsWith("1")) {
					    dataIndex1 = -1;
						assignLabel1.setText("");
					} else if (acmd.endsWith("2")) {
						dataIndex2 = -1;
						assignLabel2.setText("");
					}
			}
			else if(acmd == SPLIT_FILE_CMD)
			{
				// Splitting runs off the event thread so the UI keeps painting. The splash window
				// and result dialogs are handled through invokeLater back on the event thread.
				Thread splitThread = new Thread()
				{
					public void run() {
						final Window loading_splash_window = Utils
								.showModelessMessageWindow(ArrayTrackDesk
										.getSharedInstance().getContentPane(),
										"Splitting file ... ");
						try {
							if(byColumn)
								splitFileByColumns();
							else
								splitFileByRows();
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
								loading_splash_window.dispose();
								JOptionPane
								.showMessageDialog(
										ArrayTrackDesk
												.getSharedInstance(),
										"Job is done");
								}
							});
						} catch (Exception ioe) {
							ioe.printStackTrace();
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									loading_splash_window.dispose();
									JOptionPane
											.showMessageDialog(
													ArrayTrackDesk
															.getSharedInstance(),
													"IOException:"
															+ ioe.getMessage());
								}
							});
						}
					}
				};
				
				splitThread.start();
			}
		}
	}

	public void itemStateChanged(ItemEvent ie) {
		Object o = ie.getSource();
		if(o == delimCombo)
		{
			ie.getStateChange();
		}
	}



	/**
	 * Asks the user to pick the first data row in the preview while it shows every line as data.
	 * Closing the window does nothing, so only OK or Cancel ends it, and both restore column
	 * selection.
	 */
	class FirstDataRowChooserDialog extends JDialog implements ActionListener {
		private static final long serialVersionUID = 1L;

		public final static String OK_CMD = "ok";

		public final static String CANCEL_CMD = "cancel";

		public FirstDataRowChooserDialog() {
			finishConstruction();
		}

		public FirstDataRowChooserDialog(JDialog dlg) {
			super(dlg, "Select Top Data Row");
			finishConstruction();
		}

		public FirstDataRowChooserDialog(Frame f) {
			super(f, "Select Top Data Row");
			finishConstruction();
		}

		protected void finishConstruction() {
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			setLocationRelativeTo(SplitFilePanel.this);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(
					new JLabel(
							"Select the first data row in the table, then click OK"),
					BorderLayout.CENTER);
			JPanel btn_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
			JButton ok_btn = new JButton("OK");
			btn_pnl.add(ok_btn);
			ok_btn.setActionCommand(OK_CMD);
			ok_btn.addActionListener(this);
			JButton cancel_btn = new JButton("Cancel");
			btn_pnl.add(cancel_btn);
			cancel_btn.setActionCommand(CANCEL_CMD);
			cancel_btn.addActionListener(this);
			getContentPane().add(btn_pnl, BorderLayout.SOUTH);
			pack();
		}

		public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			if (cmd == OK_CMD) {
				inputTable.setColumnSelectionAllowed(true);
				inputTable.setRowSelectionAllowed(false);
				int sel_rix = inputTable.getSelectedRow();
				if (sel_rix != -1) {
					// actionPerformed sets lineNumberOfFirstRow to 1 before showing this dialog,
					// so a value of zero or less here breaks that order.
					if (lineNumberOfFirstRow <= 0) {
						throw new RuntimeException(
								"lineNumberOfFirstRow <= 0 at approval of selected row as first data row");
					}
					lineNumberOfFirstRow += sel_rix;
					loadInputTable();
				} else {
					Toolkit.getDefaultToolkit().beep();
				}
				this.dispose();
			} else if (cmd == CANCEL_CMD) {
				// Resetting to 0 returns to automatic header detection on the reload.
				lineNumberOfFirstRow = 0;
				if (inputFile == null) {
					clearInputTable();
				} else {
					loadInputTable();
				}
				inputTable.setColumnSelectionAllowed(true);
				inputTable.setRowSelectionAllowed(false);
				this.dispose();
			}
		}
	}
}
