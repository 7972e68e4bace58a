/*
 * Shows which KEGG pathways contain a set of input genes or compounds. A constructor turns
 * optional fold changes into an up/down flag per id, hands the ids to a PathwayGetData worker and
 * starts it. The worker's completion event then builds a window around a sortable table of
 * pathway, category and Fisher p-value rows. Double-clicking rows or choosing Show pathway builds
 * a map URL that lists each row's entries, coloured by flag, and opens it in the browser, while
 * the Save menu exports the table as text. The init-based constructors only record state and do
 * not create or start a worker, and cpt, table and popup exist only after the worker reports
 * success.
 */
package NCTR.compchem.kegg;
import NCTR.tablelib.ExcelAdapter;
import NCTR.tablelib.SetTable;
import NCTR.tablelib.TableSorter;
import NCTR.tablelib.newSetTable;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PathwayMapInterface {
	/**
	 * Editor for column 0: shows the cell's array of labels in one JList that is reused for every
	 * edited cell.
	 */
	class MyListEditor extends AbstractCellEditor implements TableCellEditor
	{
		JList mlist = new JList();
	    public MyListEditor() {}
        public Object[] getCellEditorValue() {
    		DefaultListModel lm = (DefaultListModel) mlist.getModel();
    		Object[] arrayList = lm.toArray();
    		return arrayList;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The value must be an Object[]; any other type fails the cast.
            mlist.setListData((Object[])value);
            return mlist;
        }
	}
	/**
	 * Read-only status line at the bottom of the frame; buildupFrame fills it with the worker's
	 * found-gene summary.
	 */
	JTextField statusbar = new JTextField(" ");
    
    String genome;	
    PathwayGetData cpt;
    JFrame pathwayFrame;
    /**
     * Summary prefix; each constructor and init append the input count and a comma, e.g. 3 ids
     * give "Input compounds = 3,", and buildupFrame later replaces it with the worker's own text.
     */
    String foundGene="Input compounds = ";
    String connectionString;
    /**
     * Instance-level counter; the deprecated constructor and init use it as their loop variable
     * instead of a local.
     */
    int i;
    boolean bLocus = false;
    String columnTitle = null;
    boolean
    isMicrobeDB = false;
       /**
        * Maps each input id, as text, to "1" (at or above the threshold), "0" (below) or "N"; it
        * stays null when no fold changes are given, which turns off colouring in clickOnTable.
        */
       HashMap<String, String>
    foldMap = null;
    /**
     * Optional connection, used here only to look up the taxon name for the frame title.
     */
    java.sql.Connection curConn = null;
    /**
     * Picks the split point for up/down flags: 0.0 as soon as any value is negative, otherwise
     * 1.0. For {2.0, 0.5} it returns 1.0, so 0.5 counts as down; for {-1.2, 0.3} it returns 0.0,
     * so 0.3 counts as up. An empty array returns 1.0, and NaN never counts as negative.
     */
    double detectFoldChange(double[] foldChange) {
	for(int i = 0; i < foldChange.length; i++) {
	    if(foldChange[i] < 0.0) {
		return 0.0;
	    }
	}
	return 1.0;
    }
    /**
     * Compound constructor; foldChange, when given, must be at least as long as ids because it is
     * indexed by the same position.
     */
    public PathwayMapInterface(String[] ids, String geno, String connstr, double[] foldChange) {
	genome = geno;
	connectionString = connstr;
	columnTitle = "Compound name";
	String sf = "";
	if(foldChange != null) {
	    this.foldMap = new HashMap<String, String>(ids.length);
	    double ret = this.detectFoldChange(foldChange);
	    for(int i = 0; i < ids.length; i++) {
		// NaN fails both comparisons and falls through to "N".
		if(foldChange[i] >= ret) {
		    sf = "1";
		} else if(foldChange[i] < ret){
		    sf = "0";
		} else {
		    sf = "N";
		}
		// Duplicate ids keep the flag of their last occurrence.
		this.foldMap.put(ids[i], sf);
	    }
	}
	foundGene=foundGene + ids.length +",";
	this.totalGene = ids.length;
	// The worker receives this same foldMap, so it sees the flags built above.
	cpt = new PathwayGetData(genome,ids,foundGene, this.totalGene, 
		connstr, foldMap);
	cpt.addCompletionActionListener(threadDone);
	cpt.start();
    }
    /**
     * Gene-name constructor; foldMap stays null, so no up/down colouring is applied.
     */
    public PathwayMapInterface(String[] gene_names, String geno, String connstr) {
	this.genome=geno;
	this.connectionString = connstr;
	this.columnTitle = "Gene name";
	foundGene=foundGene + gene_names.length +",";
	this.totalGene = gene_names.length;
	cpt=new PathwayGetData(genome,gene_names,foundGene, this.totalGene, 
		connstr, foldMap);
	cpt.addCompletionActionListener(threadDone);
	cpt.start();
    }
    /**
     * Numeric-id variant that builds the same flags keyed by String.valueOf of each id and starts
     * the worker at once.
     */
    @Deprecated
    public PathwayMapInterface(int[] gene_names, String geno, String connstr, double[] foldChange) {
	this.genome=geno;
	this.connectionString = connstr;
	this.columnTitle = "Gene name(EntrezGeneID)";
	this.bLocus = true;
	String sf = "";
	if(foldChange != null) {
	    this.foldMap = new HashMap<String, String>(gene_names.length);
	    double ret = this.detectFoldChange(foldChange);
	    for(i = 0; i < gene_names.length; i++) {
		if(foldChange[i] >= ret) {
		    sf = "1";
		} else if(foldChange[i] < ret){
		    sf = "0";
		} else {
		    sf = "N";
		}
		this.foldMap.put(String.valueOf(gene_names[i]), sf);
	    }
	}
	foundGene=foundGene + gene_names.length +",";
	this.totalGene = gene_names.length;
	cpt = new PathwayGetData(genome,gene_names,foundGene, this.totalGene, 
		connstr, this.foldMap);
	cpt.addCompletionActionListener(threadDone);
	cpt.start();
    }
    /**
     * Records ids, title and flags like the constructors but creates no worker and starts nothing,
     * so cpt stays unset. foldMap is reset first, so a second call never keeps flags from the
     * first; an empty foldChange array is treated like null, and foundGene is appended to rather
     * than reset.
     */
    public void init(int[] gene_names, String geno, String connstr, double[] foldChange, java.sql.Connection conn) {
	this.genome=geno;
	this.foldMap = null;
	this.connectionString = connstr;
	this.curConn = conn;
	if(isMicrobeDB) {
		this.columnTitle = "Gene name(EntrezGeneID:LocusTag)";
	} else {
		this.columnTitle = "Gene name(EntrezGeneID)";
	}
	this.bLocus = true;
	String sf = "";
	if(foldChange != null && foldChange.length > 0) {
	    this.foldMap = new HashMap<String, String>(gene_names.length);
	    double ret = this.detectFoldChange(foldChange);
	    for(i = 0; i < gene_names.length; i++) {
		if(foldChange[i] >= ret) {
		    sf = "1";
		} else if(foldChange[i] < ret){
		    sf = "0";
		} else {
		    sf = "N";
		}
		this.foldMap.put(String.valueOf(gene_names[i]), sf);
	    }
	}
	foundGene=foundGene + gene_names.length +",";
	this.totalGene = gene_names.length;
    }
    public PathwayMapInterface(int[] gene_names, String geno, String connstr, double[] foldChange, java.sql.Connection conn) {
    	init(gene_names, geno, connstr, foldChange, conn);
   }
    public PathwayMapInterface(int[] geneids, String geno, String connstr, double[] foldChange, java.sql.Connection conn, boolean _isMicrobeDB) {
    	// Assigned before init because init reads it to choose the column title.
    	isMicrobeDB = _isMicrobeDB;
    	init(geneids, geno, connstr, foldChange, conn);
   }
    
    /**
     * Menu action whose behaviour is chosen by its Name value, so the text given to the
     * constructor must match one of the strings tested in actionPerformed exactly.
     */
    class FileAction extends AbstractAction {
		FileAction(String s)
		{
				super(s);
	            // In the one-argument form the name doubles as a classpath resource path for the
	            // icon; an empty name skips the lookup.
	            if(s.equals("")){return;}
	            ClassLoader classloader = getClass().getClassLoader();
	            ImageIcon imageicon = new ImageIcon(classloader.getResource(s));
	            putValue("SmallIcon", imageicon);
		}
		FileAction(String s, String tooltip)
		{
			super(s);
	        if(tooltip != null) {
	        	putValue(javax.swing.Action.SHORT_DESCRIPTION, tooltip);
	        }
		}
		public void actionPerformed(ActionEvent e){
	            String s = (String)getValue("Name");
	            if(s.equals("Export pathway data")){
	            	SaveActionPerformed();
	            } else if ( s.equals("Create significant gene list...")) {
	            	CreateSignificantGeneListFromPathway.promptCreateSignificantGeneListAsync(pathwayFrame, (AbstractTableModel) table.getModel());	            	
	            } 
	            else if ( s.equals("Statistics on pathway")) {
	            	// Writes one tab-separated line per pathway row to a fixed path, then a
	            	// summary line of found, not-found and total counts; I/O errors are only
	            	// printed.
	            	AbstractTableModel atm = (AbstractTableModel) table.getModel();
	            	// The loop bound comes from the worker's category table while values come from
	            	// the displayed model, so both must hold the same rows.
	            	int nPathway = cpt.cat.getRowCount();
	            	int nFound = cpt.nfoundGene;
	            	int nNotFound = totalGene -nFound;
	            	double ratio = 0;
	            	String mapID, catName, pV;
	            	try {
	            		BufferedWriter br = new BufferedWriter(new FileWriter("d:\\pathway.txt"));
	            		br.write("ratio" + "\t" + "Number of genes" + "\t" + "Map" +"\t"+ "Category" +"\t"+ "p values"+ "\n");
	            		for(int i=0; i<nPathway; i++)
	            		{
	            			mapID = atm.getValueAt(i, 1).toString();
	            			catName = atm.getValueAt(i, 2).toString();
	            			pV = atm.getValueAt(i, 3).toString();
	            			Object[] obj = (Object[])atm.getValueAt(i, 0);
	        				int nGenes = obj.length;
	        				 // Share of found genes that fall in this pathway, e.g. 4 genes of 20
	        				 // found gives 0.2; with nFound 0 the double division yields Infinity
	        				 // or NaN rather than throwing.
	        				 ratio = (double)nGenes/(double)nFound;
	            			br.write(String.valueOf(ratio) + "\t");
	            			br.write(String.valueOf(nGenes) + "\t");
	            			br.write(mapID + "\t");
	            			br.write(catName + "\t");
	            			br.write(pV + "\n");
	            		}
	            		br.write(String.valueOf(nFound) + "\t" + String.valueOf(nNotFound) + "\t" + String.valueOf(totalGene));
	            		br.close();
	            	}catch(IOException er) {
	            		System.out.println(er.getMessage());
	            	}
	            }
	}
	}
    /**
     * Adds the action to the menu, then sets the classpath icon on the action and binds the
     * accelerator; the created item follows the action's property changes.
     */
    private JMenuItem addMenuItem(JMenu menu, Action action, KeyStroke keystroke, String icon)
    {
    	ClassLoader classloader = getClass().getClassLoader();
        ImageIcon micon = new ImageIcon(classloader.getResource(icon));
        JMenuItem item = menu.add(action);
        action.putValue("SmallIcon", micon);
        item.setAccelerator(keystroke);
        return item;
    }
    /**
     * Fills the frame made by the completion listener: 30 px in from the left, top and right and
     * 400 px shorter than the screen, then adds the popup, Save menu, table and status bar. popup
     * must exist before SetupTable, which registers the table as its invoker.
     */
    public void buildupFrame() {
	int inset=30;
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	pathwayFrame.setBounds(inset, inset,
	    	    screenSize.width - inset*2, screenSize.height - 400);
	// Replaces the input summary with the worker's result text for the status bar.
	foundGene=cpt.getFoundGene();
	popup=new JPopupMenu();
	JMenuItem menuItem=new JMenuItem("Show pathway");
	menuItem.addMouseListener(new popupHandler());
	popup.add(menuItem);

	JMenuBar menuBar = new JMenuBar(); 
        JMenu savemenu=new JMenu("Save");
        savemenu.setMnemonic('S');
        
        saveAction = new FileAction("Export pathway data", "Export pathway data to tab delimited text file");
        addMenuItem(savemenu, saveAction, KeyStroke.getKeyStroke(KeyEvent.VK_E, Event.CTRL_MASK),
                "NCTR/compchem/kegg/newconnectpathway/disk.gif");
        
        menuBar.add(savemenu);
	pathwayFrame.setJMenuBar(menuBar);
	SetupTable();
	//Add the scroll pane to this window.
	pathwayFrame.getContentPane().add(new JScrollPane(table),
	                                   BorderLayout.CENTER);
	// Status text is shown in red on white and cannot be edited.
	statusbar.setText(foundGene);
	statusbar.setBackground(Color.white);
	statusbar.setForeground(Color.red);
	statusbar.setEditable(false);

	pathwayFrame.getContentPane().add(statusbar,BorderLayout.SOUTH);
	pathwayFrame.setVisible(true);
	
    }  
    public boolean getResult()
    {
	return success;
    }
    /**
     * Receives the worker's completion event; a command beginning with "true" means data was found
     * and the window is built, otherwise only MicrobeDB mode informs the user and other modes show
     * nothing.
     */
    class threadActionListener implements ActionListener{
	public void actionPerformed(ActionEvent ae){
	    String s=ae.getActionCommand();
	    if(s.startsWith("true"))
	    {
	    	// The title uses the genome code reported by the worker.
	    	genome = cpt.getGenome();
		if(curConn != null) {
			pathwayFrame=new JFrame("KEGG Pathway(" + genome+":" + PathwayMap.getTaxName_by_KeggSpecies(curConn, genome) + ")");
		} else {
			pathwayFrame=new JFrame("KEGG Pathway(" + genome + ")");
		}
            ClassLoader classloader = getClass().getClassLoader();
            ImageIcon foresticon = new ImageIcon(classloader.getResource("NCTR/compchem/kegg/newconnectpathway/pathway.gif"));
            pathwayFrame.setIconImage(foresticon.getImage());

            pathwayFrame.addWindowListener(new newWindowClosing());
	    buildupFrame();
	    }
	    else if (isMicrobeDB) {
    	JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "There is no matching pathway information in the database for selected Genes.", 
    		"About Searching Result",JOptionPane.INFORMATION_MESSAGE);
      }
	}
    }
    /**
     * Field initializers run before constructor bodies regardless of their place in the class, so
     * this listener exists when the constructors register it; it is added before start so the
     * worker cannot finish unobserved.
     */
    ActionListener threadDone=new threadActionListener();

    JPanel panel=new JPanel();
    JScrollPane bigPane;
    boolean success;
    SetTable model;
    newSetTable headername;
    SetTable model1;
    SetTable cat;
    SetTable tableComp;
    JTable table;
    JTable header;
    Vector mapNames;
    Vector mapNo;
    Vector mapCat;
    Vector nocompound;
    Vector nctrCompound;
    Box box1=Box.createVerticalBox();
    Color select;
    Box maps=Box.createVerticalBox();
    Box mapnumber=Box.createVerticalBox();
    Box compound=Box.createVerticalBox();		
    Box compound_nctr=Box.createVerticalBox();
    JPopupMenu popup;
    String genes;

    /**
     * One chooser shared by all exports, starting in the user's home directory, so it keeps the
     * last folder between saves.
     */
    JFileChooser files = new JFileChooser(System.getProperty("user.home"));
    
    int whichID;
    String tail="&default=yellow";
    FileAction saveAction;
    int totalGene;
    /**
     * Base address of the map-marking service; clickOnTable appends the map id and entries to it.
     */
    String pathway="http://www.genome.jp/kegg-bin/mark_pathway_www?@";

    /**
     * Returns each list element itself as the renderer, so every element of a column-0 cell must
     * already be a JLabel, and list selection colours are not applied to it.
     */
    class myListCellRenderer extends DefaultListCellRenderer {

	    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

 	        JLabel comp = (JLabel) value;
	        return comp;
	    }
	}
    /**
     * Column-0 renderer: a JList of the cell's labels, with the row height grown to fit them.
     */
    class MyCellRenderer extends JList implements TableCellRenderer{
	public MyCellRenderer(){
	}
	public Component getTableCellRendererComponent(JTable mtable, Object value, boolean isSelected,
	 		 boolean hasFocus, int rowIndex, int vColIndex){
	    if(isSelected){
		    	setBackground(mtable.getSelectionBackground());
	    	}
	    else{
	    		setBackground(Color.white);
	    	}
    	// Height of one list line, e.g. row height 16 and margin 1 give 18, so a cell with 3
    	// labels makes its row 54 high.
    	int rowHight=mtable.getRowHeight()+mtable.getRowMargin()+1;

    	Object[] mlist = (Object[])value;
    	int fold = mlist.length;
    	// Resetting only when the height differs avoids a resize and repaint on every render.
    	if(mtable.getRowHeight(rowIndex) != fold*rowHight)
    		mtable.setRowHeight(rowIndex, fold*rowHight);

    	this.setListData((Object[])value);
    	this.setCellRenderer(new myListCellRenderer());
    
	    return this;
	}
    }
   /**
    * Builds the four-column table over the worker's data, wraps it in a TableSorter so headers
    * sort, attaches the list renderer and editor to column 0 and a left-aligned renderer to the
    * p-value column, and starts sorted on that column. cpt must have finished and popup must exist
    * first.
    */
   void SetupTable(){
	   Vector name=new Vector(6);
	   name.addElement(columnTitle);
	   name.addElement("Map");
	   name.addElement("Category");
	   name.addElement("Fisher P Value");
	   
	   newSetTable mTable = new newSetTable();
	   mTable.setColumnNames(name);	//set column name
	   Vector data = cpt.getDATA();
	   mTable.setDataSet(data);

       TableSorter mpepsorter = new TableSorter(mTable);
       table=new JTable(mpepsorter);
       TableColumn column = table.getColumnModel().getColumn(0);
       MyListEditor area = new MyListEditor();
       column.setCellEditor(area);
       TableCellRenderer renderer= new MyCellRenderer();
       column.setCellRenderer(renderer);
       column = table.getColumnModel().getColumn(3);
       CenterRenderer centerRenderer = new CenterRenderer();
       column.setCellRenderer(centerRenderer);
       mpepsorter.setTableHeader(table.getTableHeader());
       mpepsorter.setSortingStatus(3, 1);
		
	   // Constructed for its effect on the table; the instance is not stored.
	   new ExcelAdapter(table);
	   table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	   table.setRowSelectionAllowed(true);
	   popup.setInvoker(table);
	   table.addMouseListener(new HandleAction());
	   table.addMouseListener(new PopupListener());
   }

   private void showPathway(String q){
	LaunchBrowser.showURLByDesktop(q);
	System.out.println( "After  lauch browser="+q);  
   }
   /**
    * Builds and opens one map URL per selected row. Selected indices come from the table field
    * while values come from mtable's model; both callers pass that same table.
    */
   void clickOnTable( JTable mtable){
	    int[] arrayRow = table.getSelectedRows();
	    AbstractTableModel atm = (AbstractTableModel)mtable.getModel();
	     for(int i=0; i< arrayRow.length; i++){
		     int row=arrayRow[i];		  
		     String mapid = (String) atm.getValueAt(row, 1);
		     Utils.println_debug("mapid="+mapid);
		     // Takes the eight characters after the last '(' as the map id, e.g. "Glycolysis
		     // (map00010)" gives "map00010"; with no '(' the slice starts at index 0.
		     int index = mapid.lastIndexOf("(");
		     mapid = mapid.substring(index+1, index+9);
		     Object[] mdata = (Object[])atm.getValueAt(row, 0);
		 	 JLabel label;
		 	 String color_lightBlue = "00FFFF";
		 	 String color_downColor = "00FFFF";
		 	String color_upColor = "FF20A0";
		 	 //% 09 = tab ;FF0000 --red; 00FFFF - Light blue ; 00FF00 - green

			     String q=mapid+"/default%3d%23"+ "FF20A0";		     //FF20A0 is pink-red
			     // Each entry is followed by a tab (%09) and a '#' (%23) colour: light blue for a
			     // "0" flag, pink-red for any other flag including "N".
			     String downColor = "%09%2300FFFF,black";
		         String upColor = "%09%23FF20A0,black";
		     for(int j=0; j< mdata.length; j++){
			      label=(JLabel)mdata[j];
			      String stmp = label.getText();
			      Utils.println_debug("stmp["+j+"]="+stmp );
			      // Only the first C-plus-five-digits code in the label is sent; when none is
			      // found, the text "null" is appended.
			      String loc = getEntryFromStr(stmp); 
			      q = q+"/"+loc;
			      if(foldMap != null){
			    	  System.out.println("foldMap size  = " + foldMap.size());
			    	  // foldMap is keyed by input ids, so the entry is translated back through the
			    	  // worker before lookup; entries without a flag get no colour.
			    	  String ts = this.foldMap.get(cpt.getCasByEntry(loc));
				      if(ts != null){	    	      
					      if(ts.equals("0")) {
					    	  q = q + downColor;
					      } else {
					    	  q = q + upColor;
					      }
				      }
				    
			      }
		     }
		     q=pathway+ q;
		     	showPathway(q);

	     }
   }
   /**
    * Returns the first substring made of C and five digits, e.g. "C00031 D-Glucose" gives
    * "C00031", or null when none occurs; the pattern is compiled again on each call.
    */
   public String getEntryFromStr(CharSequence compoundStr) {

		String text = null;
		Pattern patt = Pattern.compile("C[0-9]{5}");
		Matcher m = patt.matcher(compoundStr);

		if (m.find()) {
			text = m.group();
			System.out.println( "text="+text);		
		}

		return text;
	}
   /**
    * Opens the maps for the selected rows on a left double-click.
    */
   class HandleAction extends MouseAdapter {
	   public void mouseClicked(MouseEvent e) {			
		   if (e.getClickCount()==2 && SwingUtilities.isLeftMouseButton(e)) {
			    JTable mtable=(JTable)e.getSource();
			   clickOnTable(mtable);
	     }
	   }

   }

    /**
     * Sets up the shared chooser for files only, preselects file and returns the chosen file, or
     * null on cancel or close.
     */
    private File showDialog(String dialogTitle, String approveButtonText, String approveButtonTooltip, char approveButtonMnemonic, File file) {
		files.setDialogTitle(dialogTitle);
		files.setApproveButtonText(approveButtonText);
		files.setApproveButtonToolTipText(approveButtonTooltip);
			files.setApproveButtonMnemonic(approveButtonMnemonic);
		files.setFileSelectionMode(JFileChooser.FILES_ONLY);
		files.setSelectedFile(file);
		int result = files.showDialog(null, null);
		return (result == JFileChooser.APPROVE_OPTION) ? files.getSelectedFile() : null;
    }
    
    
    /**
     * Handles the popup's Show pathway item: walks from the item to its popup and then to the
     * invoking table, and stops with a message when no row is selected.
     */
    class popupHandler extends MouseAdapter{
	public void mouseReleased(MouseEvent e){
	    JMenuItem mi=(JMenuItem)e.getSource();
	    JPopupMenu pm=(JPopupMenu)mi.getParent();
	    JTable table=(JTable)pm.getInvoker();

	    int[] rows=table.getSelectedRows();
	    if(rows.length==0)
				{
					JOptionPane.showMessageDialog(null,
						    "Please select compounds.",
						    "About filter",
						    JOptionPane.INFORMATION_MESSAGE);
					return;
				}
 		clickOnTable(table);
	}
    }

	/**
	 * Asks for a target file and writes the table to it. An existing file is overwritten only
	 * after Yes; a new name gets .txt appended, e.g. "results" becomes "results.txt".
	 */
	public void SaveActionPerformed() {
		File file = showDialog("Export data", "Save", "Save pathway data", 's', null);
		if(file == null) {
			return;
		}
		if(file.exists()) {
			// 1 is JOptionPane.NO_OPTION; closing the dialog returns -1 and goes on to save.
			if(1 == JOptionPane.showConfirmDialog(null, file.getName() + " exists. Overwrite?", "Confirm Save as", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
				return;
			}
		} else {
			file = new File(file.getAbsolutePath() + ".txt");
		}
		saveData(file);
	}

	/**
	 * Writes a header, then one line per label per row, so a pathway with three genes gives three
	 * lines repeating its map, category and p-value. I/O errors are printed and a partly written
	 * file is left.
	 */
	private void saveData(File f) {
		AbstractTableModel atm;
    	try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
            bw.write("Gene name \tMap title\tCategory\tFisher P value\n");
            atm = (AbstractTableModel)table.getModel();
        	for(int i=0; i<atm.getRowCount(); i++){
        		Object[] mdata;
        		mdata = (Object[])atm.getValueAt(i, 0);
        		for(int k = 0; k < mdata.length; k++ ) {
        			JLabel lb = ((JLabel)mdata[k]);
            	    bw.write(lb.getText());
            	    for(int j=1; j<atm.getColumnCount(); j++){
            		    bw.write("\t"+atm.getValueAt(i, j).toString());
            	    }
            	    bw.write("\n");
        		}
        	}
            bw.close();
        }
        catch (IOException e) {
	    System.out.println("File error: "+"\n"+e);
        }
	}
/**
 * Text-area cell editor that returns the edited text; the value must be a String.
 */
class MyTextAreaEditor extends AbstractCellEditor implements TableCellEditor
{
	JTextArea _textArea = new JTextArea();
    public MyTextAreaEditor() {}
    public Object getCellEditorValue() {
		return _textArea.getText();
    }

    public Component getTableCellEditorComponent(
        JTable table, Object value, boolean isSelected, int row, int column)
    {
        _textArea.setText((String)value);
        return _textArea;
    }
}

    /**
     * Checks both press and release because platforms differ in which event is the popup trigger.
     */
    class PopupListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
    	     popup.show(e.getComponent(),
                       e.getX(), e.getY());
    		}
        }
    }

   /**
    * Disposes only the pathway window, leaving the rest of the application running.
    */
   class newWindowClosing extends WindowAdapter{
      public void windowClosing(WindowEvent e) {
	  		pathwayFrame.dispose();
       	}
   }
    /**
     * Left-aligns the cells it renders; the override only returns the default rendering.
     */
    class CenterRenderer extends DefaultTableCellRenderer {

   	public CenterRenderer() {
   		setHorizontalAlignment(SwingConstants.LEFT);
   	}

   	public Component getTableCellRendererComponent(JTable table, Object value,
   			boolean isSelected, boolean hasFocus, int row, int column) {
   		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
   				row, column);
   		return this;
   	}

   }
}
