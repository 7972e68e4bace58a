/*
 * Provides a Swing window that previews two tab-delimited tables and writes a third file that
 * combines them. It combines either row by row through Utils.merge, or by joining rows whose
 * selected key columns hold equal values. Opening a file fills a preview JTable and records, in
 * per-table fields, the file, its detected header line and its first data line number; Excel and
 * CSV files are first turned into temporary tab-delimited text. The combine button reads the
 * column selected in each preview, builds a map from the merge table's key values to its lines
 * with getSelColMap, then streams the main table through combineFileWithMap, appending the matched
 * lines. Both combining paths run on a background thread and report back on the Swing event
 * thread, and the join can repeat over every same-named file pair in the two tables' directories.
 */
package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.Utils;
import NCTR.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Combines two tab-delimited tables, either side by side or by matching a selected column.
 */
public class CombineFiles implements ActionListener {

    /**
     * Host window used as parent for dialogs and cursor changes; the input panel is added to its
     * content pane only when it is a JInternalFrame or JFrame.
     */
    Component frame;
    JPanel inputPanel;

    JTable aTable;
    JTable bTable;
    
    JTextField a_tf;
    JTextField b_tf;

    JScrollPane aScroller;
    JScrollPane bScroller;

    /**
     * Files the combine step reads; for Excel or CSV input these are the temporary tab-delimited
     * copies, not the files the user picked.
     */
    File aFile;
    File bFile;
    
    /**
     * Zero-based column indexes read from the previews when the join starts, used as tab-field
     * positions in the files.
     */
    int aTableSelColIndex;
    int bTableSelColIndex;
    /**
     * Line number of the first data row and the header line for each table, copied from the
     * scratch fields below right after that table's preview loads.
     */
    int aLineNumberOfFirstRow;
    int bLineNumberOfFirstRow;
    String aColHdrsLine;
    String bColHdrsLine;

    /**
     * Scratch outputs of loadPreviewTable(JTable, File); each open action must copy them into the
     * a or b fields straight after loading, since the next load overwrites them.
     */
    String colHdrsLine;
    int lineNumberOfFirstRow;

    JButton combineButton;

    JCheckBox fullCk;
    JCheckBox matchCaseCk;
    JCheckBox applyAll;

    /**
     * Shared by all instances: reset to the user's home directory on each construction and moved
     * to the folder of each file opened, so every file chooser starts there.
     */
    static String fileBrowsingDir;

    public static final String MERGE_FILES_CMD = "Merge files side by side";
    public static final String COMBINE_FILES_CMD = "Join files By CommonID";
    public static final String CLEAR_INPUT_CMD = "clear input";
    static final String A_INPUT_CMD = "input a table";
    static final String B_INPUT_CMD = "input b table";
    
    /**
     * Upper bound on data rows read into a preview; the preview's column count, which later pads
     * the output, comes only from these rows.
     */
    protected static final int PREVIEW_LINES = 250;
    /**
     * Passed to FileUtilities.readColumnHeadersLine when the header line is detected.
     */
    protected static final int MAX_POSSIBLE_LINE_LENGTH = 4096;


    /**
     * Installs CombineFiles in a JInternalFrame.
     */
    public CombineFiles (JInternalFrame jif) {
        frame = jif;

        doConstruction ();
    }

    /**
     * Installs CombineFiles in a JFrame.
     */
    public CombineFiles (JFrame jf) {
        frame = jf;

        doConstruction ();
    }

    /**
     * This constructor takes a component.
     */
    public CombineFiles (Component comp) {
        frame = comp;

        doConstruction ();
    }

    /**
     * Installs CombineFiles in a new JFrame.
     */
    public CombineFiles () {
        frame = new JFrame ("Merge Tables");

        doConstruction ();
    }

    /**
     * Builds the input panel, places it in the host's content pane when the host is a
     * JInternalFrame or JFrame, then sizes and shows the host; every constructor ends here after
     * setting frame.
     */
    protected void doConstruction () {
        fileBrowsingDir = System.getProperty ("user.home");

        inputPanel = setInputPanel ();

        if (frame instanceof JInternalFrame) {
          ((JInternalFrame)frame).getContentPane ().setLayout (new BorderLayout ());
            ((JInternalFrame)frame).getContentPane ().add (inputPanel, BorderLayout.CENTER);
        }
        else if (frame instanceof JFrame) {
            ((JFrame)frame).getContentPane ().setLayout (new BorderLayout ());
            ((JFrame)frame).getContentPane ().add (inputPanel, BorderLayout.CENTER);
        }

        frame.setSize (new Dimension (600, 600));
        frame.setVisible (true);
        frame.validate ();
        frame.show ();
    }

    /**
     * Builds the whole input UI: file rows with preview tables, mode radio buttons with their
     * options, and the combine and clear buttons, and wires the listeners that load files and
     * switch modes.
     */
    public JPanel setInputPanel()
    {
    	JPanel a_panel=new JPanel(new FlowLayout(FlowLayout.LEFT)),
    			b_panel=new JPanel(new FlowLayout(FlowLayout.LEFT));
    	a_tf=new JTextField(20);
    	JButton a_bbt=new JButton("Open File");
    	a_panel.add(new JLabel("Main Table :"));
    	a_panel.add(a_tf);
    	a_panel.add(a_bbt);
    	b_tf=new JTextField(20);
    	JButton b_bbt=new JButton("Open File");
    	b_panel.add(new JLabel("Merge Table :"));
    	b_panel.add(b_tf);
    	b_panel.add(b_bbt);
    	
        aTable = this.setPreviewTable ("Set A");
        aScroller = new JScrollPane(aTable);
        aScroller.setPreferredSize (new Dimension (150, 100));
        aScroller.setMinimumSize (new Dimension (150, 100));
        bTable = this.setPreviewTable ("Set B");
        bScroller = new JScrollPane(bTable);
        bScroller.setPreferredSize (new Dimension (150, 100));
        bScroller.setMinimumSize (new Dimension (150, 100));
        
    	JPanel input_panel = new JPanel ();
        input_panel.setLayout (new BoxLayout (input_panel, BoxLayout.Y_AXIS));
        input_panel.add (new JSeparator (SwingConstants.HORIZONTAL));
        input_panel.add (a_panel);
        input_panel.add (aScroller);
        input_panel.add (b_panel);
        input_panel.add (bScroller);
     
        // Starts with the join command because the join radio button is selected initially;
        // oc_listener swaps this command when the mode changes.
        combineButton = new JButton("Merge Tables");
        combineButton.setActionCommand(COMBINE_FILES_CMD);
        combineButton.addActionListener(this);
        
        JButton clear_button = new JButton("Clear Input");
        clear_button.setActionCommand(CLEAR_INPUT_CMD);
        clear_button.addActionListener(this);

        JPanel input_south_panel = new JPanel();
        input_south_panel.setLayout (new FlowLayout (FlowLayout.LEFT));

        // Checked means keys compare exactly; unchecked makes both getSelColMap and
        // combineFileWithMap upper-case keys, so the same flag must reach both calls.
        matchCaseCk=new JCheckBox("Match case",true);
        // When unchecked, getSelColMap keeps only the first merge-table line per key, so each main
        // row gets at most one match.
        fullCk=new JCheckBox( "If found multiple matched items in Merged Table, repeat Main Table records");
        input_south_panel.add (new JLabel ("<html>"+"<font color=blue><strong>"+
				"Select column for each table, then</strong></font>"+"</html>"));
        input_south_panel.add (combineButton);
        input_south_panel.add (clear_button);

        JPanel data_input_panel = new JPanel ();
        data_input_panel.setLayout (new BorderLayout());
        data_input_panel.add (input_panel, BorderLayout.CENTER);
        data_input_panel.add (input_south_panel, BorderLayout.SOUTH);

        // When checked, the save dialog picks a directory and the join runs on each file in the
        // merge table's folder that has a same-named file in the main table's folder.
        applyAll=new JCheckBox("Apply all files under merged table directory, file name must be same for pair of matching files, combined file should be saved in different directory.");
        
        JPanel opt_panel=new JPanel();
        opt_panel.setLayout(new BoxLayout(opt_panel,BoxLayout.Y_AXIS));
        JPanel case_panel=new JPanel(new FlowLayout(FlowLayout.LEFT)),full_panel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        case_panel.add(matchCaseCk);
        full_panel.add(fullCk);
        opt_panel.add(full_panel);
        opt_panel.add(case_panel);

        JRadioButton merge_rb = new JRadioButton("Side By Side (match by row number)");
        JRadioButton join_rb = new JRadioButton("Match Table By Selected Column", true);
        ButtonGroup group = new ButtonGroup ();
        group.add (merge_rb);
        group.add (join_rb);
        JPanel m_p = new JPanel(new FlowLayout (FlowLayout.LEFT));
        m_p.add(merge_rb);
        JPanel j_p = new JPanel(new FlowLayout (FlowLayout.LEFT));
        j_p.add(join_rb);
        JPanel o_panel = new JPanel();
        o_panel.setLayout(new BoxLayout (o_panel, BoxLayout.Y_AXIS));
        o_panel.add(m_p);
        o_panel.add(j_p);
        
        Box o_box=new Box(BoxLayout.X_AXIS);
        o_box.add(Box.createHorizontalStrut(30));
        o_box.add(opt_panel);
        o_panel.add(o_box);
	data_input_panel.add(o_panel, BorderLayout.NORTH);
        
        // Keeps the option boxes and the combine button's command in step with the selected mode;
        // the case and repeat options have no effect on a side-by-side merge, so they are disabled
        // there.
        ActionListener oc_listener=new ActionListener()
        {
        	public void actionPerformed (ActionEvent ae) {
        		if(merge_rb.isSelected())
                {
                	matchCaseCk.setEnabled(false);
                	fullCk.setEnabled(false);
                    combineButton.setActionCommand (MERGE_FILES_CMD);
                }
                else
                {
                	matchCaseCk.setEnabled(true);
                	fullCk.setEnabled(true);
                    combineButton.setActionCommand (COMBINE_FILES_CMD);
                }	
        	}
        } ;
        merge_rb.addActionListener(oc_listener);
        join_rb.addActionListener(oc_listener);
        
        // Shared by both Open File buttons; the button's action command, A_OPEN or B_OPEN, tells
        // it which table to fill.
        ActionListener open_action=new ActionListener()
        {
        	public void actionPerformed (ActionEvent ae)
        	{
        		File data_text_file = null;

                JFileChooser file_dlg = new JFileChooser (fileBrowsingDir);
                file_dlg.setDialogTitle ("Choose Data File for Importing");

                 if (file_dlg.showOpenDialog (frame) == JFileChooser.APPROVE_OPTION) {
                    File data_file = file_dlg.getSelectedFile();
                    if (data_file == null || !data_file.isFile()) {
                        JOptionPane.showMessageDialog (frame, "The selected file is not valid. \nThe import cannot continue.",
                            "Invalid file", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // Excel and CSV files are converted to temporary tab-delimited text because
                    // the preview and join code split only on tabs; any conversion failure aborts
                    // the open with an error dialog.
                    if(data_file.getName().toLowerCase().endsWith(".xls")||data_file.getName().toLowerCase().endsWith(".xlsx")){
                        try {
                            data_text_file = FileUtilities.tempTextFileFromExcelFile (data_file, '\t');
                        }
                        catch (Exception e) {
                             System.err.println ("Trying to convert Excel file to tmp text file: "+e);
                             JOptionPane.showMessageDialog (frame, "Couldn't convert Excel file to text: "+
                                e.getMessage()+"\nThe import cannot continue.", "Couldn't Convert From Excel", JOptionPane.ERROR_MESSAGE);
                             return;
                        }
        		    }
                     else if(data_file.getName().toLowerCase().endsWith(".csv")){
                         try {
                             data_text_file =Utils.tempTextFileFromCSVFile(data_file,'\t');
                         }
                         catch (Exception e) {
                             System.err.println ("Trying to convert CSV file to tmp txt file: "+e);
                             JOptionPane.showMessageDialog (frame, "Couldn't convert CSV file to txt: "+
                                e.getMessage()+"\nThe import cannot continue.", "Couldn't Convert From CSV", JOptionPane.ERROR_MESSAGE);
                             return;
                           }
                     }
        		    else{
                         data_text_file = data_file;
        		    }
        		    fileBrowsingDir = data_file.getParent();
                    String cmd = ae.getActionCommand();
                    // The text field and table name show the original file name, while aFile or
                    // bFile hold the file actually read, which may be a temporary copy.
                    if (cmd.startsWith ("A")) {
                        aTable.setName (data_file.getName());
                        aFile = data_text_file;
        		        a_tf.setText(data_file.getName());
                        clearPreviewTable(aTable);
                        loadPreviewTable (aTable, aFile);
                        // Must follow the load, which sets these scratch fields; reading them
                        // earlier would pick up the previous table's values.
                        aColHdrsLine = colHdrsLine;
                        aLineNumberOfFirstRow=lineNumberOfFirstRow;
                    }
                    else if (cmd.startsWith ("B")) {
                        bTable.setName (data_file.getName());
                        bFile = data_text_file;
        		        b_tf.setText(data_file.getName());
                        clearPreviewTable(bTable);
                        loadPreviewTable (bTable, bFile);
                        bColHdrsLine = colHdrsLine;
                        bLineNumberOfFirstRow=lineNumberOfFirstRow;
                    }
        	    }
        	}
        };
        a_bbt.addActionListener(open_action);
        // The handler checks only the first letter of these commands.
        a_bbt.setActionCommand("A_OPEN");
        b_bbt.addActionListener(open_action);
        b_bbt.setActionCommand("B_OPEN");
        
        return data_input_panel;
    }

    /**
     * Creates a read-only preview in which only whole columns can be selected, one at a time, so a
     * click picks the key column for the join; auto-resize is off so wide files scroll
     * horizontally.
     */
    protected JTable setPreviewTable (String name) {
        JTable a_table = new JTable () {
            public boolean isCellEditable (int rix, int cix) {
                return false;
            }
        };
        a_table.setName (name);
        a_table.setColumnSelectionAllowed (true);
        a_table.setRowSelectionAllowed (false);
        a_table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        a_table.setAutoResizeMode (JTable.AUTO_RESIZE_OFF);
        
        return a_table;
    }

    /**
     * Installs an existing model together with the same header-click column selection used by the
     * file-loading overload.
     */
    public void loadPreviewTable (final JTable table, TableModel tbl_model) {
        table.setModel (tbl_model);
        // Clicking a header cell selects the column under the pointer, letting the user pick the
        // key column from the header.
        table.getTableHeader().addMouseListener(
            new MouseAdapter () {
                public void mouseClicked (MouseEvent me) {
                    int view_cix = table.getColumnModel().getColumnIndexAtX(me.getX());
                    table.getColumnModel().getSelectionModel().setSelectionInterval (
                        view_cix, view_cix);
                }//mouseClicked
            }//MouseAdapter
        );
        table.revalidate();
     }

    /**
     * Reads the column headers line and the first PREVIEW_LINES non-blank lines
     * from the file, gets the maximum number of columns over all the lines and
     * shows them in the table through a DefaultTableModel.
     */
    protected void loadPreviewTable (final JTable table, File file) {
        try { // to get the header info and first n lines
            colHdrsLine = null;
            String delims = "\t";
            // Reset to 0, so the branch below that detects the header line is the one taken on
            // every call.
            lineNumberOfFirstRow = 0;
            BufferedReader is = new BufferedReader (new InputStreamReader (new FileInputStream (file), "ISO-8859-1"));

            if (lineNumberOfFirstRow <= 0) {
                // One-element array used as an out parameter: readColumnHeadersLine returns the
                // header line and stores the first data row's line number here.
                int[] first_data_line_num_holder = new int[1];
                colHdrsLine = FileUtilities.readColumnHeadersLine (is, delims, MAX_POSSIBLE_LINE_LENGTH, 0, null, first_data_line_num_holder);
                lineNumberOfFirstRow = first_data_line_num_holder[0];
            }
            else if (lineNumberOfFirstRow != 1) { // only use the hdrs on line number n-1
                for (int rix = 0; rix < lineNumberOfFirstRow - 2; rix++) {
                    is.readLine();
                }
                colHdrsLine = is.readLine();
            }
            else { /* do nothing, i.e., only provide row and column numbers */
                colHdrsLine = null;
            }

            List<List<String>> rows = new ArrayList<List<String>> ();
            int max_col_ix = -1, cix, ix = 0;
            String line;
            // Stops at end of file or after PREVIEW_LINES rows; lines returned by
            // nextNonBlankLineFrom are the ones counted.
            while ((line = FileUtilities.nextNonBlankLineFrom (is)) != null && ix < PREVIEW_LINES) {
                ix++;
                List<String> row = new ArrayList<String> ();
                // Tabs come back as tokens so empty fields can be counted: for a\t\tc the tokens
                // are a, tab, tab, c, giving cix 2 and row [a, null, c].
                StringTokenizer tkr = new StringTokenizer (line, delims, true);
                for (cix = 0; tkr.hasMoreTokens(); ) {
                    String tok = tkr.nextToken();
                    if (tok.length() == 1 && delims.indexOf (tok.charAt (0)) != -1) {
                        cix++;
                        continue;
                    }
                    // Pads skipped empty fields with null so each value lands at its column index.
                    while (row.size() < cix) {
                        row.add (null);
                    }
                    row.add (tok);
                }
                // cix ends as the number of tabs in the line, which is the last column index; a
                // line a\t gives 1, so two columns, even though the row list holds only one value.
                if (max_col_ix == -1 || cix > max_col_ix) {
                    max_col_ix = cix;
                }
                rows.add (row);
            }
            is.close();
            // With no data rows max_col_ix stays -1, so the arrays have zero columns.
            String[] col_names = new String[max_col_ix + 1];
            if (colHdrsLine == null) {
                for ( cix = 0; cix <= max_col_ix; cix++) {
                    col_names[cix] = String.valueOf (cix + 1); // 1-based
                }
            }
            else {
                StringTokenizer tkr = new StringTokenizer (colHdrsLine, delims, true);
                // Header names use the same tab counting as data rows; an empty header field
                // becomes a single space, header fields beyond the widest data row are dropped,
                // and data columns past the header's end keep a null name.
                for (cix = 0, ix = 0; tkr.hasMoreTokens() && cix < col_names.length; ) {
                    String tok = tkr.nextToken();
                    if (tok.length() == 1 && delims.indexOf (tok.charAt (0)) != -1) {
                        ix++;
                        continue;
                    }
                    while (cix < ix) {
                        col_names[cix++] = " ";
                    }
                    col_names[cix++] = tok;
                }
            }
            // Rows shorter than the widest one are left null on the right.
            Object[][] rows_array = new Object[rows.size()][max_col_ix + 1];
            for (ix = 0; ix < rows_array.length; ix++) {
                Object[] row_array = new Object[max_col_ix + 1];
                rows_array[ix] = row_array;
                cix = 0;
                for (Iterator it = rows.get (ix).iterator(); it.hasNext(); ) {
                    row_array[cix++] = it.next();
                }
            }

            // The model's column count becomes the table column count that combineFileWithMap
            // later uses to pad unmatched rows and missing headers.
            DefaultTableModel tbl_model = new DefaultTableModel (rows_array, col_names);
            table.setModel (tbl_model);
            table.getTableHeader().addMouseListener(
                new MouseAdapter () {
                    public void mouseClicked (MouseEvent me) {
                        int view_cix = table.getColumnModel().getColumnIndexAtX(me.getX());
                        table.getColumnModel().getSelectionModel().setSelectionInterval (
                            view_cix, view_cix);
                    }//mouseClicked
                }//MouseAdapter
            );
			table.revalidate();
        }
        catch (Exception e) {
            // Any read or parse failure leaves an empty table instead of a partial or old preview;
            // the error goes only to standard error.
            System.err.println ("In loadPreviewTable(): "+e);
            clearPreviewTable(table);
        }
    }

    /**
     * Replaces the model with an empty one, removing all rows and columns from the preview.
     */
    protected void clearPreviewTable (JTable table) {
        table.setModel (new DefaultTableModel());
    }

    /**
     * Maps each non-empty value of the selected column to the lines that contain it.
     */
    public HashMap getSelColMap (File file, int sel_col_ix, int first_row_num, boolean upper_case, boolean select_first_one) throws IOException {
        // Each value is a list of whole lines, so a key found on lines L1 and L3 maps to [L1, L3]
        // in file order.
        HashMap map = new HashMap ();

        String delims = "\t";
        BufferedReader is = new BufferedReader (new InputStreamReader (new FileInputStream (file), "ISO-8859-1"));
		// skip the rows that contain metadata or column headers
        for (int rix = 0; rix < first_row_num - 1; rix++) {
            is.readLine();
        }

        String line;
        // Only lines from the first data row on are read; readLine above skips raw lines, blank
        // ones included, so first_row_num counts physical lines.
        while ((line = FileUtilities.nextNonBlankLineFrom (is)) != null) {
            StringTokenizer tkr = new StringTokenizer (line, delims, true);
            for (int cix = 0; tkr.hasMoreTokens(); ) {
                String tok = tkr.nextToken();
                if (tok.length() == 1 && delims.indexOf (tok.charAt (0)) != -1) {
                    cix++;
                    continue;
                }
                // Values are trimmed, so a cell holding only spaces counts as empty and is not
                // keyed.
                tok=tok.trim();
                if(cix==sel_col_ix){
					if(tok!=null&&tok.length()>0)
					{
						// With upper_case set, keys differing only in case share one list;
						// combineFileWithMap must upper-case its lookups the same way.
						if(upper_case)
							tok=tok.toUpperCase();
						if(!map.containsKey(tok))
						map.put(tok,new ArrayList());
						// When select_first_one is set, a key that already has a line keeps it and
						// later lines with that key are ignored; the break ends the scan of this
						// line only.
						if(select_first_one)
							if(((ArrayList)map.get(tok)).size()>0)
								break;
						((ArrayList)map.get(tok)).add(line);
					}
				}
            }
        }
        is.close();
        return map;
    }

    /**
     * Writes a header row joining both headers, then every data line of the main file with the
     * merge lines whose key matches its selected column appended after a tab. It closes bw when
     * done, so the caller hands over the writer. The upper_case flag must be the one used to build
     * map, or keys will not match.
     */
    public void combineFileWithMap (BufferedWriter bw, File file, int sel_col_ix, String file_header, int file_col_count, int first_row_num, String map_header, int map_col_count, boolean upper_case, HashMap map) throws IOException
	{
		String delims = "\t";
		
		// Without a header line, col_count-1 tabs give that many plus one empty names, keeping the
		// merge header aligned; for 3 columns that is two tabs, giving three empty fields.
		if(file_header==null){
			file_header="";
			for(int cix=0;cix<file_col_count-1;cix++)
				file_header+="\t";
		}
		if(map_header==null){
			map_header="";
			for(int cix=0;cix<map_col_count-1;cix++)
				map_header+="\t";
		}
		bw.write(file_header+"\t"+map_header+"\n");
		
        BufferedReader is = new BufferedReader (new InputStreamReader (new FileInputStream (file), "ISO-8859-1"));
        
        // Skips physical lines the same way getSelColMap does for the merge file, so the output
        // starts at the main file's first data row.
        for (int rix = 0; rix < first_row_num - 1; rix++) {
            is.readLine();
        }
        String line;
        while ((line = FileUtilities.nextNonBlankLineFrom (is)) != null) {
			// Every main line is written first; what follows depends on the key lookup below, and
			// each branch there ends the output line.
			bw.write(line);
			// A negative limit keeps trailing empty fields, so a line ending in tabs still yields
			// an entry for each column.
			String[] toks=line.split(delims,-2);
			
			for(int t=0;t<toks.length;t++){
				if(t==sel_col_ix){
					String tok=toks[t].trim();
					if(upper_case)
						tok=tok.toUpperCase();
					if(tok.length()>0&&map.containsKey(tok)){
						ArrayList al=(ArrayList)map.get(tok);
						// A single match is appended on the same output line.
						if(al.size()==1){							
							bw.write("\t"+al.get(0).toString()+"\n");
							break;
						}
						// Several matches repeat the main line: for matches [r1, r2] the output is
						// line\tr1 then line\tr2, with the first iteration writing nothing before
						// the tab because the line is already out.
						for(int i=0;i<al.size();i++){
							bw.write((i==0?"":line)+"\t"+al.get(i).toString()+"\n");
						}
						break;
					}
					else{
						// No match writes map_col_count tabs, giving empty merge fields so the row
						// has the same column count as matched rows.
						for(int i=0;i<map_col_count;i++)
							bw.write("\t");
						bw.write("\n");
					}
				}
			}
        }
        is.close();
        bw.close();
    }
	/**
	 * Dispatches the three commands. The side-by-side merge asks for an output file and runs
	 * Utils.merge on a background thread. The join checks that a column is selected in each
	 * preview, asks for an output file or directory, then builds the key map from the merge table
	 * and streams the main table through combineFileWithMap off the event thread. Clear empties
	 * both name fields and previews. Dialogs and cursor resets after the work go through
	 * SwingUtilities.invokeLater because Swing components must be touched on the event thread.
	 */
	public void actionPerformed (ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd.equals (MERGE_FILES_CMD)) {
            System.out.println (MERGE_FILES_CMD);
            final JFileChooser file_dlg = new JFileChooser (fileBrowsingDir);
            file_dlg.setFileSelectionMode (JFileChooser.FILES_ONLY);
            if (file_dlg.showSaveDialog (frame) == JFileChooser.APPROVE_OPTION) {
				// The work runs on a new thread so the window stays responsive while large files
				// are processed.
				frame.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                new Thread() {
					public void run () {
						try{
							File sel_file = file_dlg.getSelectedFile();
							Utils.merge(aFile,bFile,sel_file);
							SwingUtilities.invokeLater (
								new Runnable () {
									public void run () {
										frame.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
										JOptionPane.showMessageDialog(frame,"Merged File is created.");
									}
								}
							);
						}
						catch(Exception e){
							System.out.println("Exception:"+e.getMessage());
						}
						
					}
				}.start();
            }

        }
        else if (cmd.equals (COMBINE_FILES_CMD)) {
            System.out.println (COMBINE_FILES_CMD);

            // Selected column indexes are used as zero-based field positions in the files; -1
            // means no column is highlighted.
            aTableSelColIndex = aTable.getSelectedColumn();
            bTableSelColIndex = bTable.getSelectedColumn();
            if(aTableSelColIndex == -1 || bTableSelColIndex == -1){
                JOptionPane.showMessageDialog(frame, "Please highlight column as input id on the table A and B. ","Highlight Column", JOptionPane.ERROR_MESSAGE);
                return;
            }
            final JFileChooser file_dlg = new JFileChooser (fileBrowsingDir);
             // Apply-all mode needs an output directory, single mode an output file.
             file_dlg.setFileSelectionMode (applyAll.isSelected()?JFileChooser.DIRECTORIES_ONLY:JFileChooser.FILES_ONLY);

            if (file_dlg.showSaveDialog (frame) == JFileChooser.APPROVE_OPTION) {
				frame.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                new Thread() {
					public void run () {						
						try{
							File sel_file = file_dlg.getSelectedFile();		
							if(!applyAll.isSelected()){								
								// The output file is opened before the merge file is read;
								// combineFileWithMap closes it.
								BufferedWriter bw=new BufferedWriter(new FileWriter(sel_file));
								// Match case unchecked becomes upper_case true for both calls, and
								// repeat unchecked becomes select_first_one true.
								HashMap map=getSelColMap(bFile,bTableSelColIndex,bLineNumberOfFirstRow,!matchCaseCk.isSelected(),!fullCk.isSelected());
								System.out.println("get map start to combine file");
								// Column counts come from the previews, so they reflect at most
								// PREVIEW_LINES rows of each file.
								combineFileWithMap(bw,aFile,aTableSelColIndex,aColHdrsLine, aTable.getColumnCount(),aLineNumberOfFirstRow,bColHdrsLine, bTable.getColumnCount(),!matchCaseCk.isSelected(),map);							
								SwingUtilities.invokeLater (
									new Runnable () {
										public void run () {
											frame.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
											JOptionPane.showMessageDialog(frame,"Combined File is created.");
										}
									}
								);
							}
							else if(sel_file.isDirectory()){
								StringBuilder msg=new StringBuilder();
								// Each entry of the merge table's folder is paired with the same
								// name in the main table's folder; the header lines, first-row
								// numbers and column indexes found for the previewed pair are
								// reused for every file.
								File[] bfiles=bFile.getParentFile().listFiles();
								for(int i=0;i<bfiles.length;i++){
									System.out.println(bfiles[i].getName());
									File afile=new File(aFile.getParentFile(),bfiles[i].getName());
									if(afile.exists()){
										// Each output keeps the pair's file name inside the chosen
										// directory.
										File cmb_file=new File(sel_file,bfiles[i].getName());
										BufferedWriter bw=new BufferedWriter(new FileWriter(cmb_file));
										HashMap map=getSelColMap(bfiles[i],bTableSelColIndex,bLineNumberOfFirstRow,!matchCaseCk.isSelected(),!fullCk.isSelected());
										combineFileWithMap(bw,afile,aTableSelColIndex,aColHdrsLine,aTable.getColumnCount(),aLineNumberOfFirstRow,bColHdrsLine,bTable.getColumnCount(),!matchCaseCk.isSelected(),map);
									}else
										msg.append(bfiles[i].getName()+" can't be found in main table directory; ");
								}
								SwingUtilities.invokeLater (
									new Runnable () {
										public void run () {
											frame.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
											// Names of unpaired files are shown once the loop
											// ends; the message is empty when every file was
											// paired.
											JOptionPane.showMessageDialog(frame,msg.toString(),"Combined File is created.",JOptionPane.ERROR_MESSAGE);
										}
									}	
								);
							}
						}
						catch(Exception e){
							System.out.println("Exception:"+e.getMessage());
						}
					}
				}.start();
            }
        }
        else if (cmd.equals (CLEAR_INPUT_CMD)) {
        	// Clearing resets only the visible names and previews.
        	a_tf.setText("");
        	b_tf.setText("");
            clearPreviewTable(aTable);
            clearPreviewTable(bTable);
        }
    }
}
