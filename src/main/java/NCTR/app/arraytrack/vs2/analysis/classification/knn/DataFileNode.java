/*
 * Tree node for one numeric data table, read either from a tab-delimited text file or, for ATdb
 * exports, through ClUtils using saved column indices. The table is never cached: each
 * constructor, the view, prediction and model building reload it from disk with one of the two
 * loaders. Both loaders fill caller-supplied lists, make row and column names unique, and reject
 * empty data by showing a message and removing the node from the frame's tree. The popup menu
 * sends every action to the frame singleton, and build_Model hands the per-node class map to the
 * sample assignment dialog.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import NCTR.app.arraytrack.vs2.analysis.clustering.ClUtils;
import NCTR.app.arraytrack.vs2.analysis.clustering.FileFilters;
import NCTR.tablelib.TableSorter;
import NCTR.tablelib.newSetTable;
import NCTR.util.RowColLabeledTabularData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Help class used to develop data file and to load file into the node.
 * 
 */
public class DataFileNode extends ClassificationTreeNode
{
	/**
	 * m_File becomes null when a constructor's trial load fails, and callers can check getFile for
	 * that. The two column fields are only set for ATdb files and are passed on every reload.
	 */
	private File m_File = null;
	private boolean m_FromATDB = false;
	int row_label_col_num = -1;
	int[] data_col_nums = null;
	HashMap<String, Integer> sample_class_Map = null;
	
	/**
	 * Constructor of the data file node
	 * @param file
	 */
	public DataFileNode (File file) {
		super(file.getName());
		
		m_File = file;
		ArrayList<String> rowHeaders = new ArrayList<String>();
		ArrayList<String> columnNames = new ArrayList<String>();
		ArrayList<double[]> data = new ArrayList<double[]>();
		
		// This load only checks that the file parses; the parsed lists are discarded.
		if(!loadTextData(file, rowHeaders, columnNames, data, false))
			m_File = null;
	}
	
	/**
	 * Get the file associated with the DataFile Node
	 * @return
	 */
	public File getFile() {
		return m_File;
	}
	
	/**
	 * Constructor of the data file node from datafile saved from ATdb
	 * @param file
	 */
	public DataFileNode (File file, int row_label_col_num, int[] data_col_nums) {	
		// The "ATdb_" prefix in the displayed name marks nodes built from ATdb exports.
		super("ATdb_"+file.getName());
		m_File = file;
		m_FromATDB = true;
		this.row_label_col_num = row_label_col_num;
		this.data_col_nums = data_col_nums;
				
		ArrayList<String> rowHeaders = new ArrayList<String>();
		ArrayList<String> columnNames = new ArrayList<String>();
		ArrayList<double[]> data = new ArrayList<double[]>();
		
		if(!loadTextDataArrayTrack(rowHeaders, columnNames, data, false))
			m_File = null;
	}
	
	public HashMap<String, Integer> getClassMap() {
		// The map is created lazily once and then kept, so every build of this node gets the same
		// map instance, along with anything stored in it.
		if (sample_class_Map == null) {
			sample_class_Map = new HashMap<String, Integer> ();
		}
		return sample_class_Map;
	}
	
	public JPopupMenu getPopupMenu() {
		// Each item uses the frame as its listener; by default a JMenuItem's action command is its
		// label, so renaming a label changes the command the frame receives.
		JPopupMenu jPopMenuDataFile = new JPopupMenu();		
		JMenuItem jMenuItemTmp = new JMenuItem ("Show in right panel");
		jPopMenuDataFile.add(jMenuItemTmp);
		jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
		
		jMenuItemTmp = new JMenuItem ("Build KNN");
		jPopMenuDataFile.add(jMenuItemTmp);
		jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
		
		jMenuItemTmp = new JMenuItem ("Build LDA");
		jPopMenuDataFile.add(jMenuItemTmp);
		jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
		jMenuItemTmp.setEnabled(true);
		jMenuItemTmp = new JMenuItem ("Predict ...");
		jPopMenuDataFile.add(jMenuItemTmp);
		jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
		jMenuItemTmp = new JMenuItem ("Rename");
		jPopMenuDataFile.add(jMenuItemTmp);
		jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
		
		jMenuItemTmp = new JMenuItem ("Delete");
		jPopMenuDataFile.add(jMenuItemTmp);
		jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
		return jPopMenuDataFile;
	}
	
	public ImageIcon getIcon() {
		return icon_DataFile;
	}
	
	public boolean showInfo() {
		// The view is built without NaN filling, so empty cells show as NaN, whereas predict and
		// build_Model load with filling.
		super.showInfo();
		
		ArrayList<String> rowHeaders = new ArrayList<String>();
		ArrayList<String> columnNames = new ArrayList<String>();
		ArrayList<double[]> data = new ArrayList<double[]>();
		
		boolean status=false;
		if(m_FromATDB)
			status = loadTextDataArrayTrack(rowHeaders, columnNames, data, false);
		else
			status = loadTextData(m_File, rowHeaders, columnNames, data, false);
		
		if(!status)
			return false;
		
		if (notUnique(columnNames))
	 		makeUnique(columnNames);
				
		if (notUnique(rowHeaders))
			makeUnique(rowHeaders);
		
		JScrollPane pane = setTableView(rowHeaders, columnNames, data);
		ClassificationFrame.showPane(pane);
		return true;
	}
	
	protected static DataFileNode openFile() {
		// The chooser opens in the frame's remembered folder and, on approval, stores the selected
		// file's parent folder for next time. Cancel returns null. A node is returned even if its
		// load failed; in that case getFile is null.
		JFileChooser chooser = new JFileChooser(ClassificationFrame.getUserPath());
	    chooser.setDialogTitle("Load Data");
	    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    chooser.addChoosableFileFilter(FileFilters.getDataFileFilter());
	    int returnVal = chooser.showOpenDialog(ClassificationFrame.getInstance());
		File selFile = null; 
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	       	selFile = chooser.getSelectedFile();
	       	ClassificationFrame.setUserPath(selFile.getParentFile());
	    } else {
	    	return null;
	    }
	    DataFileNode node = new DataFileNode (selFile);
	    return node;
	}
	
	/**
	 * Load data from file
	 * @param sfile
	 * @param rowHeaders
	 * @param columNames
	 * @param data
	 * @return
	 */
	protected boolean loadTextData(File sfile, ArrayList<String> rowHeaders, ArrayList<String> columNames,
			ArrayList<double[]> data, boolean fillOrNot)
	{
		try {
			BufferedReader br = new BufferedReader (new FileReader (sfile));
			String line = br.readLine();
			// The first line is the header. Its first cell is the row-label column title and is
			// dropped, so a header "id\tg1\tg2" yields columns g1, g2.
			columNames.addAll(Arrays.asList(line.split("\t")));
			columNames.remove(0);
			
			while ((line = br.readLine()) != null) {
				String strtmp[] = line.split("\t");
				rowHeaders.add(strtmp[0]);
				// Each row is sized to the header. An empty field becomes NaN, a field that is not
				// a number throws NumberFormatException, and a row longer than the header throws
				// ArrayIndexOutOfBoundsException; the catch below prints either one and returns
				// false.
				double dtmp[] =new double[columNames.size()];
				for(int i=1;i<strtmp.length;i++) {
					dtmp[i-1] = (strtmp[i].equals("") ? Double.NaN: Double.parseDouble(strtmp[i]));
				}
				data.add(dtmp);
			}
			if(fillOrNot) {
				// toArray copies the row references, not the rows, so any in-place fill changes
				// the arrays held in data.
				ClUtils.fillNaNsWithAvgDataVal(data.toArray(new double[data.size()][]));
			}
			
			if (notUnique(columNames))
		 		makeUnique(columNames);
					
			if (notUnique(rowHeaders))
				makeUnique(rowHeaders);
			
			// No rows at all reports no samples; rows with zero values report no genes. In both
			// cases the node is deleted from the tree.
			if (data.size() == 0 || data.get(0).length == 0) {
				String msg="No samples in data set";
				if(data.size()>0)
					msg = "No genes in data set";
				JOptionPane.showMessageDialog(ClassificationFrame.getInstance(),msg);
				ClassificationFrame.deleteNode(this);
				return false;
			}
			return true;
		}
		catch (Exception ex) {
			System.out.println(ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Predict test data using a selected model
	 * 
	 */
	public void predict() {
		ArrayList<String> rowHeaders = new ArrayList<String>();
		ArrayList<String> columnNames = new ArrayList<String>();
		ArrayList<double[]> data = new ArrayList<double[]>();
		
		boolean status=false;
		if(m_FromATDB)
			status = loadTextDataArrayTrack(rowHeaders, columnNames, data, true);
		else
			status = loadTextData(m_File, rowHeaders, columnNames, data, true);
		
		if(!status)			
			return;

		new PredictionDialog(ClassificationFrame.getInstance(), rowHeaders, columnNames, data);	
	}
		
	/**
	 * Build model for KNN
	 * @param cmd type command knn or lda
	 */
	protected void build_Model (String cmd) {
		ArrayList<String> rowHeaders = new ArrayList<String>();
		ArrayList<String> columnNames = new ArrayList<String>();
		ArrayList<double[]> data = new ArrayList<double[]>();
		
		boolean status=false;
		if(m_FromATDB)
			status = loadTextDataArrayTrack(rowHeaders, columnNames, data, true);
		else
			status = loadTextData(m_File, rowHeaders, columnNames, data, true);
		
		if(!status)			
			return;
		// The dialog gets the NaN-filled data, the command string (KNN or LDA) and this node's
		// class map.
		SampleAssignmentDialog.showSampleAssignmentDialog(ClassificationFrame.getInstance(), rowHeaders, columnNames, data, cmd, this.getClassMap());
	}
	
	/**
	 * Check if the list contains same string
	 * @param list
	 * @return
	 */
	private static boolean notUnique(ArrayList<String> list) {
		// A set smaller than the list means at least one name repeats; null counts as a value too.
		HashSet<String> set = new HashSet<String>(list);
		if (set.size() != list.size()) {
			return true;
		} else
			return false;
	}
	
	/**
	 * Make the list containing unique strings
	 * @param list
	 */
	public static void makeUnique(ArrayList<String> list) {
		// The first occurrence keeps its name; null or empty names become NULL_ID, and a later
		// duplicate gets the smallest "_n" suffix not already used by an earlier entry. Example:
		// ["a","a","","a_1"] becomes ["a","a_1","NULL_ID","a_1_1"].
		HashSet<String> set = new HashSet<String>();
		for (int i=0; i<list.size(); i++) {
			String str = list.get(i);
			if (str == null || str.equals("")) {
				str = "NULL_ID";
				list.set(i, str); 
			}
			if (set.contains(str)) {
				int id = 0;
				while (set.contains(str + "_" + (++id)))
					;
				list.set(i, str + "_" + id);
				set.add(str + "_" + id);
			} else {
				set.add(str);
			}
		}
	}
	
	/**
	 * Load data from file saved from ArrayTrack
	 * @param rowHeaders
	 * @param columnNames
	 * @param data
	 * @return
	 */
	private boolean loadTextDataArrayTrack(ArrayList<String> rowHeaders, ArrayList<String> columnNames, ArrayList<double[]> data, boolean fillNaN) {
		try {
			RowColLabeledTabularData tabular_data_orig; 
			// The row-label and data column indices come from the ATdb constructor; if it was
			// never used they are still -1 and null.
			tabular_data_orig = ClUtils.loadTabularData(m_File.getAbsolutePath(), row_label_col_num, data_col_nums, true);
					
			String[] orig_coord_names = tabular_data_orig.getRowLabels();
			for (int i = 0; i < orig_coord_names.length; i++) {
				rowHeaders.add(orig_coord_names[i]);
			}
			
			String[] cols_name = tabular_data_orig.getColumnLabels();
			for(int i=0;i<cols_name.length;i++) 
				columnNames.add(cols_name[i]);
			
			double[][] dd=tabular_data_orig.getData();
			if(fillNaN)
				ClUtils.fillNaNsWithAvgDataVal(dd);
			for(int i=0;i<dd.length;i++)
				data.add(dd[i]);
				
			if (notUnique(columnNames))
		 		makeUnique(columnNames);
					
			if (notUnique(rowHeaders))
				makeUnique(rowHeaders);
			
			if (data.size() == 0 || data.get(0).length == 0) {
				String msg="No samples in data set";
				if(data.size()>0)
					msg = "No genes in data set";
				JOptionPane.showMessageDialog(ClassificationFrame.getInstance(),msg);
				ClassificationFrame.deleteNode(this);
				return false;
			}
			return true;
		} catch (OutOfMemoryError oome) {
			System.out.println("out of memory="+oome.getMessage());
			return false;
		}
		catch (IOException ioe) {
			System.out.println("io error="+ioe.getMessage());
			return false;
		}
				
	}
	
	/**
	 * Set the table view of the sample data
	 * @param rows
	 * @param cols
	 * @param mdata
	 * @return table 
	 */
	JScrollPane setTableView(ArrayList<String> rows, ArrayList<String> cols, ArrayList<double[]> mdata) {
		Vector<String> name= new Vector<String> ();
		// The first column has an empty header and holds the row labels, so the table has one more
		// column than cols; rows and mdata must be the same length.
		name.addElement("");
		for(int i=0;i<cols.size();i++)
			name.addElement(cols.get(i));
		Vector<Vector<Object>> data = new Vector<Vector<Object>>();
		
		for (int i=0; i<mdata.size();i++) {
			Vector<Object> tmp= new Vector<Object>();
			tmp.addElement((Object)rows.get(i));
			double dtmp[]=mdata.get(i);
			for(int j=0;j<dtmp.length;j++)
				tmp.addElement(new Double(dtmp[j]));
			data.addElement(tmp);  
		}
	
		newSetTable mTable = new newSetTable();
		mTable.setColumnNames(name);
		mTable.setDataSet(data);
		TableSorter mpepsorter = new TableSorter(mTable);
		JTable table = new JTable(mpepsorter);
		mpepsorter.setTableHeader(table.getTableHeader());
		// Auto-resize is off and every column is set to 90 pixels, so wide tables scroll
		// horizontally instead of squeezing the columns.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		int mcols=table.getModel().getColumnCount();
	
		for (int i=0; i<mcols; i++) {
			TableColumn tcolumn = table.getColumnModel().getColumn(i);
			tcolumn.setPreferredWidth(90);
		}
		JScrollPane pScrollPane = new JScrollPane(table,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		return pScrollPane;
	}

}
